/* Stand-in for Google Play services' LocationRequest (not served by any registry here): interval, fastest interval and priority of location updates. */
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private long mInterval = 60000;
	private long mFastestInterval = 10000;
	private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		mFastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		mPriority = priority;
		return this;
	}

	public long getInterval() {
		return mInterval;
	}

	public long getFastestInterval() {
		return mFastestInterval;
	}

	public int getPriority() {
		return mPriority;
	}
}
