/*
 * Holds one group as a serializable record. ShareLocation and Owner are string flags that
 * isShareLocation and isOwner read. A new group has ShareLocation "1" and Owner "0", so it counts
 * as sharing location and not owned. Its coordinates start as empty strings rather than null.
 */
package com.galrovel.gcd3000.data;

import java.io.Serializable;

public class Group implements Serializable {
	
	private static final long serialVersionUID = 8089564390026474029L;
	
	public static final String KeyGroupData = "GroupData";
	public static final String KeyName = "gName";
	public static final String KeyLatitude = "gLatitude";
	public static final String KeyLongitude = "gLongitude";
	public static final String KeyLastDateTime = "gLastDateTime";
	public static final String KeyGID = "gID";
	public static final String KeyDestName = "gDestName";
	public static final String KeyNumber = "gNumber";
	public static final String KeyStatus = "gStatus";
	public static final String KeyShareLocation = "gShareLocation";
	public static final String KeyOwner = "gOwner";
	public static final String KeyWeatherIcon = "gWeatherIcon";
	public static final String KeyWeatherTemperature = "gWeatherTemperature";
	
	/**
	 * Three relation states carried as strings "0", "1" and "2".
	 */
	public static final String RelationNotJoinedYet = "0";
	public static final String RelationHasJoined = "1";
	public static final String RelationReject = "2";
	
	private static final String _IsShowLocation = "1";
	private static final String _IsNotOwner = "0";

	public String WeatherIcon;
	public String WeatherTemperature;
	public String Name;
	public String Latitude;
	public String Longtitude;
	public String LastDateTime;
	public String GID;  // group id
	public String DestName;
	public int Number;
	public String Status;
	public String Weather;
	public String ShareLocation;
	
	/**
	 * Holds the result of the last isShareLocation call and is set nowhere else.
	 */
	private boolean IsShareLocation;
	public String Owner;
	/**
	 * Set false at construction, but isOwner() reads Owner, not this field.
	 */
	public boolean IsOwner;
	
	public Group()
	{
		ShareLocation = _IsShowLocation;
		Owner = _IsNotOwner;
		IsShareLocation = false;
		IsOwner = false;
		
		Latitude = "";
		Longtitude = "";
	}
	
	/**
	 * True only when ShareLocation is exactly "1", so "0" or "" gives false. The answer is also
	 * cached in IsShareLocation.
	 */
	public boolean isShareLocation()
	{
		IsShareLocation = ShareLocation.equals( _IsShowLocation );
		return IsShareLocation;
	}
	
	/**
	 * Any value other than "0" counts as owner, so both "1" and "2" give true.
	 */
	public boolean isOwner()
	{
		return !Owner.equals( _IsNotOwner );
	}
}
