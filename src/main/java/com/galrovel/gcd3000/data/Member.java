/*
 * Holds one member as a serializable record. Identity, status, message and both stored and current
 * coordinates are all kept as strings. The Key constants come in two sets: m-prefixed names and
 * plain ones such as "phone" and "password". IsGroupMember and WillInvited start false.
 */
package com.galrovel.gcd3000.data;

import java.io.Serializable;

public class Member implements Serializable {

	private static final long serialVersionUID = 5182514705531462244L;
	
	public static final String KeyMPhone = "mPhone";
	public static final String KeyMStatus = "mStatus";
	public static final String KeyMessage = "mMessage";
	public static final String KeyMID = "mID";
	public static final String KeyLatitude = "mLatitude";
	public static final String KeyLongitude = "mLongitude";
	public static final String KeyCurrentLatitude = "mCurrentLatitude";
	public static final String KeyCurrentLongitude = "mCurrentLongitude";
	public static final String KeyLocationName = "mLocationName";
	public static final String KeyLastTime = "lasttime";
	public static final String KeyMName = "mName";
	public static final String KeyLastUpdateTime = "mLastUpdateTime";
	public static final String KeyName = "name";
	public static final String KeyPhone = "phone";
	public static final String KeyPwd = "password";
	public static final String KeyMid = "mid";
	public static final String KeyGid = "gid";
	
	public String Mid;
	public String Name;
	public String Phone;
	public String Status;
	public String Message;
	public String LastUpdateTime; 
	public String Latitude;
	public String Longitude;
	public String CurrentLatitude;
	public String CurrentLongitude;
	public String LocationName;
	public String LastTime;
	/**
	 * No constructor sets this field, so it keeps Java's default of false.
	 */
	public boolean IsGroupMember;
	public boolean WillInvited;
	
	public Member()
	{
		WillInvited = false;
	}
}
