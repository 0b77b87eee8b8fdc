/* Stand-in for Google Play services' GoogleApiClient (not served by any registry here): connect() reports onConnected(null) on the main looper; keeps the Context that the location stand-ins use. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context mContext;
	private final List<ConnectionCallbacks> mCallbacks;
	private final List<Runnable> mOnDisconnect = new ArrayList<>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mConnected;
	private boolean mConnecting;

	GoogleApiClient(Builder builder) {
		mContext = builder.mContext;
		mCallbacks = new ArrayList<>(builder.mCallbacks);
	}

	public void connect() {
		if (mConnected || mConnecting) {
			return;
		}
		mConnecting = true;
		mHandler.post(() -> {
			if (!mConnecting) {
				return; // disconnected before the connection came up
			}
			mConnecting = false;
			mConnected = true;
			for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks)) {
				callbacks.onConnected(null);
			}
		});
	}

	/** Ends the connection and everything registered through it (e.g. location updates). */
	public void disconnect() {
		mConnecting = false;
		mConnected = false;
		List<Runnable> actions = new ArrayList<>(mOnDisconnect);
		mOnDisconnect.clear();
		for (Runnable action : actions) {
			action.run();
		}
	}

	public boolean isConnected() {
		return mConnected;
	}

	/** The Context the client was built with (used by the location stand-ins). */
	public Context getContext() {
		return mContext;
	}

	/** Runs action once at the next disconnect() (used by the location stand-ins). */
	public void runOnDisconnect(Runnable action) {
		mOnDisconnect.add(action);
	}

	public static final class Builder {
		private final Context mContext;
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

		public Builder(Context context) {
			mContext = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		/** Kept for the API; this client never fails to connect. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
