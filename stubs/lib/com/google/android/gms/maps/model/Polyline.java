/* Stand-in for Google Play services' Polyline (not served by any registry here): a line kept by an in-memory GoogleMap. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {

	private final List<LatLng> mPoints;
	private final int mColor;

	public Polyline(PolylineOptions options) {
		mPoints = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
		mColor = options.getColor();
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public int getColor() {
		return mColor;
	}
}
