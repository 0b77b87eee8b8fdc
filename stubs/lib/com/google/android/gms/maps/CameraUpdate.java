/* Stand-in for Google Play services' CameraUpdate (not served by any registry here): a camera move, kept as a target and zoom or as bounds with padding. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final LatLng mTarget;
	private final float mZoom;
	private final LatLngBounds mBounds;
	private final int mPadding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		mTarget = target;
		mZoom = zoom;
		mBounds = bounds;
		mPadding = padding;
	}

	/** The point to centre on: the given target, or the centre of the bounds. */
	public LatLng getTarget() {
		return mTarget != null ? mTarget : mBounds.getCenter();
	}

	/** The zoom of a newLatLngZoom update; NaN for a bounds update. */
	public float getZoom() {
		return mZoom;
	}

	/** The bounds of a newLatLngBounds update; null otherwise. */
	public LatLngBounds getBounds() {
		return mBounds;
	}

	public int getPadding() {
		return mPadding;
	}
}
