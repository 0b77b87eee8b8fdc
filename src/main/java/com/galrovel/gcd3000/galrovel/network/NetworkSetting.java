package com.galrovel.gcd3000.galrovel.network;

/**
 * NETWORK_TIMEOUT is in milliseconds; it is used both for the connect timeout and for
 * NetworkThread's wait for the result.
 */
public class NetworkSetting {
	
	// ================================== NetWork Setting START===============================
	public static final int NETWORK_TIMEOUT = 20000;

	public static final String VERSION_INFO = "version_info";
	public static final String BINARY_FILE = "binary_file";
	// ================================== NetWork Setting E N D===============================
}
