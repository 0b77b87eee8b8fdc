/*
 * Endpoint addresses the app requests: one for posting reports and three for the cover version
 * text and binary file. They are public static but not final, so they can be reassigned at run
 * time and, unlike the constants elsewhere, are not inlined into the classes that read them.
 */
package com.galrovel.gcd3000.galrovel.setting;

public class ServerSetting {

    // ================================== Version Setting START===============================

    public static String URL_NEW_REPORT_POI = "http://203.0.113.10/new_report/poi";

    public static String URL_COVER_VERSION_INFO = "https://www.vendor.example:443/ftp/jammer/ALGOVER.txt";
    public static String URL_COVER_BINARY_FILE = "https://www.vendor.example:443/ftp/jammer/ALGO.BIN";
    public static String URL_COVER_HP9_VERSION_INFO = "https://www.vendor.example/ftp/jammer/hp9/version.txt";
    // ================================== Version Setting E N D===============================
}
