/*
 * Supplies tag strings for android.util.Log; SignUpTask logs its failures under ErrorTag.
 */
package com.galrovel.gcd3000.data;

public class LogTag {

	public final static String ClickTag = "Icon Click";
	public final static String ChangeStatusTag = "Change Status";
	public final static String NetworkTag = "Network Status";
	public final static String LocationTag = "Location Status";
	
	public final static String ErrorTag = "Error";
	public final static String WarningTag = "Warning";
}
