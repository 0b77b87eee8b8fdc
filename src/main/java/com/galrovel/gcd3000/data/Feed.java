/*
 * Holds one feed post as a serializable record. The Key constants name each post's data fields,
 * and the public fields hold their values. A new Feed starts with Name "A" and UnixTime 0; its
 * other fields start null.
 */
package com.galrovel.gcd3000.data;

import java.io.Serializable;

public class Feed implements Serializable {
	
	/**
	 * A fixed serialVersionUID keeps stored or passed instances readable after the class is
	 * recompiled.
	 */
	private static final long serialVersionUID = -5280979354830858779L;
	
	public static final String KeyPostId = "postID";
	public static final String KeyMID = "mid";
	public static final String KeyDateTime = "dateTime";
	public static final String KeyMName = "mName";
	public static final String KeyDName = "dName";
	public static final String KeyName = "name";
	public static final String KeyMessage = "message";
	public static final String KeyLat = "Lat";
	public static final String KeyLong = "Long";
	public static final String KeyPhoto = "photo";
	
	public String PostId;
	public String Mid;
	public String Name;
	
	public String Message;
	
	public String DateTime;
	/**
	 * Kept separately from the DateTime string. It stays 0 until it is set.
	 */
	public long UnixTime;
	public String Latitude;
	public String Longitude;
	public String PhotoUrl;
	public String Destination;
	
	public Feed()
	{
		Name = "A";
		UnixTime = 0;
	}
}
