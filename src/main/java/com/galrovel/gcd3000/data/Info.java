/*
 * Holds a named point with a message. The name and message start empty, and the coordinates start
 * at 0.0 as doubles.
 */
package com.galrovel.gcd3000.data;

import java.io.Serializable;

public class Info implements Serializable  {

	private static final long serialVersionUID = 5776984405641121410L;
	
	public static final String Keylat = "lat";
	public static final String Keylng = "lng";
	public static final String KeyName = "name";
	
	public String LocationName;
	public double Latitude;
	public double Longtitude;
	public String Message;
	
	public Info()
	{
		LocationName = "";
		Message = "";
	}
}
