/* Stand-in for Google Play services' Marker (not served by any registry here): a marker on an in-memory GoogleMap; remove() takes it off that map. */
package com.google.android.gms.maps.model;

public final class Marker {

	/** Called by remove(); set by the map that owns the marker. */
	public interface Owner {
		void removeMarker(Marker marker);
	}

	private final Owner mOwner;
	private final LatLng mPosition;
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
