/* Stand-in for Google Play services' PolylineOptions (not served by any registry here): the points and colour of a line to add. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	private final List<LatLng> mPoints = new ArrayList<>();
	private int mColor = 0xff000000;

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) {
			mPoints.add(point);
		}
		return this;
	}

	public PolylineOptions color(int color) {
		mColor = color;
		return this;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public int getColor() {
		return mColor;
	}
}
