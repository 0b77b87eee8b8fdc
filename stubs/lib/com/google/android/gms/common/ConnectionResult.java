/* Stand-in for Google Play services' ConnectionResult (not served by any registry here): an error code, SUCCESS = 0. */
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;

	private final int mErrorCode;

	public ConnectionResult(int errorCode) {
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public boolean isSuccess() {
		return mErrorCode == SUCCESS;
	}
}
