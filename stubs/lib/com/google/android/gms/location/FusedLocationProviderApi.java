/* Stand-in for Google Play services' FusedLocationProviderApi (not served by any registry here): hands requests to the platform LocationManager's gps, network and fused providers (those that exist). Updates end at removeLocationUpdates or when the client disconnects. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

	private static final String[] PROVIDERS = {
			LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused"};

	private final Map<LocationListener, android.location.LocationListener> mForwarders =
			new IdentityHashMap<>();

	FusedLocationProviderApi() {
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
			final LocationListener listener) {
		LocationManager manager = manager(client);
		if (manager == null || listener == null) {
			return;
		}
		removeLocationUpdates(client, listener);
		android.location.LocationListener forwarder = listener::onLocationChanged;
		mForwarders.put(listener, forwarder);
		List<String> existing = manager.getAllProviders();
		for (String provider : PROVIDERS) {
			if (existing.contains(provider)) {
				try {
					manager.requestLocationUpdates(provider, request.getInterval(), 0f, forwarder,
							Looper.getMainLooper());
				} catch (SecurityException | IllegalArgumentException e) {
					// no permission, or provider unusable: skip it
				}
			}
		}
		client.runOnDisconnect(() -> removeLocationUpdates(client, listener));
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener forwarder = mForwarders.remove(listener);
		LocationManager manager = manager(client);
		if (forwarder != null && manager != null) {
			manager.removeUpdates(forwarder);
		}
	}

	/** The newest last-known fix of the providers; null when there is none or no permission. */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager manager = manager(client);
		if (manager == null) {
			return null;
		}
		Location newest = null;
		List<String> existing = manager.getAllProviders();
		for (String provider : PROVIDERS) {
			if (!existing.contains(provider)) {
				continue;
			}
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			} catch (SecurityException | IllegalArgumentException e) {
				// no permission, or provider unusable: skip it
			}
		}
		return newest;
	}

	private static LocationManager manager(GoogleApiClient client) {
		Context context = client == null ? null : client.getContext();
		return context == null ? null
				: (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
}
