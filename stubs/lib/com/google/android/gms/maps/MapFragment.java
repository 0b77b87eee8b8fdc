/* Stand-in for Google Play services' MapFragment (not served by any registry here): a platform Fragment showing an empty FrameLayout and owning one in-memory GoogleMap. */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

	private final GoogleMap mMap = new GoogleMap();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	/** Calls back with the map on the main thread, after the current message. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		mHandler.post(() -> callback.onMapReady(mMap));
	}

	public GoogleMap getMap() {
		return mMap;
	}
}
