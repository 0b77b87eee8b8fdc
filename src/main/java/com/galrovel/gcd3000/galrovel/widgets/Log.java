package com.galrovel.gcd3000.galrovel.widgets;

/**
 * Debug log used across the app; forwards to android.util.Log.v.
 */
public class Log {

	private Log() {
	}

	/**
	 * Logs msg at verbose level under tag. A null tag or message is printed as "null" instead of
	 * throwing.
	 */
	public static void v(String tag, String msg) {
		android.util.Log.v(String.valueOf(tag), String.valueOf(msg));
	}
}
