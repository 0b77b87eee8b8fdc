/*
 * Holds the parsed server reply: a status string, a message, an integer error code and optional
 * ids, tokens, nested records and lists. Only the parts a given reply fills are set, so the rest
 * stay null or 0. SignUpTask fills Status, Message, Error and, when sent, SmsToken.
 */
package com.galrovel.gcd3000.data;

import java.io.Serializable;
import java.util.ArrayList;

public class ReceiveData implements Serializable {
	
	private static final long serialVersionUID = 3114102406144067100L;
	
	public static final String KeyStatus = "status";
	public static final String KeyMessage = "message";
	public static final String KeyError = "error";
	public static final String KeySysPass = "sysPass";
	public static final String KeyGroup = "group";
	public static final String KeyData = "data";
	public static final String KeyMid = "mid";
	public static final String KeyGid = "gid";
	public static final String KeyToken = "token";
	public static final String KeyMember = "member";
	public static final String KeyPost = "post";
	public static final String KeyInfo = "info";
	public static final String KeyWeather = "Weather";
	public static final String KeyLat = "Lat";
	public static final String KeyLong = "Long";
	public static final String KeySmsToken = "sms_token";
	

	/**
	 * Status values are compared as strings with equals. "1" appears under two names, so its
	 * meaning depends on the request.
	 */
	public static final String StatusSuccess = "1";
	public static final String StatusFail = "0";
	public static final String StatusChangeDestination = "1";
	public static final String StatusChangeWayPoint = "2";
	public static final String StatusInviteMember = "3";
	
	/**
	 * Error numbers are reused across requests, so one value carries several names. A single
	 * switch can use only one name per value, since duplicate case labels do not compile.
	 */
	public static final int ErrToken = 1;
	public static final int ErrNoData = 1;
	public static final int ErrNoPhoneData = 1;
	public static final int ErrNoThisPhoneOrPwd = 1;
	public static final int ErrSmsTokenLoseEfficacy = 1;
	public static final int ErrHasBeenSignedUpAndHasBeenCert = 1;
	public static final int ErrAddGroupCertErr = 1;
	
	public static final int ErrGroupDoesNotExist = 2;
	public static final int ErrSendOver3Times = 2;
	public static final int ErrAccountHasBeenDeleted = 2;
	public static final int ErrWrongCode = 2;
	public static final int ErrNotGroupMember = 3;
	public static final int ErrCodeReused = 3;
	public static final int ErrHasBeenSignedUpButNotCert = 3;
	public static final int ErrAccountNotCert = 3;
	public static final int ErrNotProvideName = 4;
	public static final int ErrUpdateFail = 4;
	public static final int ErrNotProvidePwd = 5;
	public static final int ErrDiffDevice = 6;
	public static final int ErrNoDeviceId = 7;
	
	/**
	 * With a fail status, SignUpTask treats 0 as a plain failure rather than success.
	 */
	public static final int NoErr = 0;
	
	public String Status;
	public String Message;
	public String Mid;
	public String Gid;
	/**
	 * Defaults to 0 (NoErr) when never set.
	 */
	public int Error;
	public String SysPass;
	public String SmsToken;
	public Member MemberData;
	public Group GroupData;
	/**
	 * The list fields stay null unless a parser fills them.
	 */
	public ArrayList<Member> MemberList;
	public ArrayList<Info> InfoList;
	public ArrayList<Feed> FeedList;
	public ArrayList<Group> GroupList;
}
