/* Stand-in for Google Play services' Api (not served by any registry here): names a service a GoogleApiClient is built with. */
package com.google.android.gms.common.api;

public final class Api {

	private final String mName;

	public Api(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
