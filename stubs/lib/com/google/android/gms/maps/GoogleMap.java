/* Stand-in for Google Play services' GoogleMap (not served by any registry here): keeps markers, polylines, camera and listeners in memory; draws nothing. The perform* methods play a user's taps. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	private final List<Marker> mMarkers = new ArrayList<>();
	private final List<Polyline> mPolylines = new ArrayList<>();
	private final Marker.Owner mOwner = mMarkers::remove;
	private CameraUpdate mCamera;
	private boolean mMyLocationEnabled;
	private OnMapClickListener mMapClickListener;
	private OnMarkerClickListener mMarkerClickListener;
	private OnMyLocationButtonClickListener mMyLocationButtonClickListener;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(mOwner, options);
		mMarkers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		mPolylines.add(polyline);
		return polyline;
	}

	public void clear() {
		mMarkers.clear();
		mPolylines.clear();
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update;
	}

	public void animateCamera(CameraUpdate update) {
		mCamera = update;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		mMyLocationButtonClickListener = listener;
	}

	// Read accessors and simulated taps, for tests and the host.

	/** The markers now on the map, oldest first. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<>(mMarkers));
	}

	/** The polylines now on the map, oldest first. */
	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(new ArrayList<>(mPolylines));
	}

	/** The last update given to moveCamera or animateCamera; null before any. */
	public CameraUpdate getLastCameraUpdate() {
		return mCamera;
	}

	/** Where the camera points after the last update; null before any. */
	public LatLng getCameraTarget() {
		return mCamera == null ? null : mCamera.getTarget();
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	/** A tap on the map at point: calls the map click listener, if any. */
	public void performMapClick(LatLng point) {
		if (mMapClickListener != null) {
			mMapClickListener.onMapClick(point);
		}
	}

	/** A tap on marker: calls the marker click listener; returns its result, false without one. */
	public boolean performMarkerClick(Marker marker) {
		return mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker);
	}

	/** A tap on the my-location button: calls its listener; returns its result, false without one. */
	public boolean performMyLocationButtonClick() {
		return mMyLocationButtonClickListener != null
				&& mMyLocationButtonClickListener.onMyLocationButtonClick();
	}
}
