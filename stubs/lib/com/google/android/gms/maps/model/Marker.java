/* Stand-in for Google Play services' Marker (not served by any registry here): a marker on an in-memory GoogleMap; remove() takes it off that map, setPosition() moves it. */
package com.google.android.gms.maps.model;

public final class Marker {

	/** Called by remove(); set by the map that owns the marker. */
	public interface Owner {
		void removeMarker(Marker marker);
	}

	private final Owner mOwner;
	private LatLng mPosition;
	private final BitmapDescriptor mIcon;
	private final String mTitle;
	private final String mSnippet;

	public Marker(Owner owner, MarkerOptions options) {
		mOwner = owner;
		mPosition = options.getPosition();
		mIcon = options.getIcon();
		mTitle = options.getTitle();
		mSnippet = options.getSnippet();
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void remove() {
		if (mOwner != null) {
			mOwner.removeMarker(this);
		}
	}
}
