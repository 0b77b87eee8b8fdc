/*
 * Carries the data for one API request. The Key constants are the form field names, the Action
 * constants choose the operation, and the other constants are the fixed values some fields take.
 * SignUpTask copies Action, Phone, Password, Country, Sms, V and Name into a map under these keys
 * and posts it. The same object is reused for resends and retries, which overwrite Sms and V on
 * it.
 */
package com.galrovel.gcd3000.data;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class SendData implements Serializable {

	private static final long serialVersionUID = -5695255885957777956L;
	
	/**
	 * Some names differ only by case, such as "lat" and "Lat", so the matching constant must be
	 * chosen for each endpoint.
	 */
	public static final String KeyApiKey = "api_key";
	public static final String KeyPhone = "phone";
	public static final String KeyPassword = "password";
	public static final String KeyCountry = "country";
	public static final String KeySms = "sms";
	public static final String KeySmsPass = "sms_pass";
	public static final String KeySmsToken = "sms_token";
	public static final String KeyV = "v";
	public static final String KeySearch = "Search";
	public static final String KeyInvitation = "invitation";
	public static final String KeyToken = "token";
	public static final String KeyName = "name";
	public static final String KeyMInfo = "mInfo";
	public static final String KeyMessage = "message";
	public static final String Keylat = "lat";
	public static final String Keylng = "lng";
	public static final String KeyGroup = "group";
	public static final String KeyModify = "modify";
	public static final String KeyGName = "gName";
	public static final String KeyGLatitude = "gLatitude";
	public static final String KeyGLongitude = "gLongitude";
	public static final String KeyGDestName = "gDestName";
	public static final String KeyGid = "gid";
	public static final String KeyDel = "del";
	public static final String KeyPost = "post";
	public static final String KeyLat = "Lat";
	public static final String KeyLong = "Long";
	public static final String KeyDName = "dName";
	public static final String KeyPhoto = "photo";
	public static final String KeyAction = "action";
	public static final String KeyType = "Type";
	public static final String KeyStatus = "status";
	public static final String KeyKey = "key";
	public static final String KeyAgree = "agree";
	public static final String KeyMid = "mid";
	public static final String KeyPostID = "postID";
	public static final String KeyNewName = "newName";
	public static final String KeyNewPassword = "newPass";
	public static final String KeyKillMember = "killMember";
	public static final String KeyDeviceId = "deviceID";
	public static final String KeyAppId = "app_id";
	public static final String KeyDeviceType = "deviceType";
	public static final String KeyDuring = "during";
	public static final String KeyDuration = "duration";
	
	/**
	 * Value for the Country field.
	 */
	public static final String CountryTw = "TW";
	
	/**
	 * Values for the Sms field. SignUpTask writes SmsResend in resend mode.
	 */
	public static final String SmsDefault = "0";
	public static final String SmsResend = "1";
	
	/**
	 * Values for Action; the sign-up flow sends ActionSignUp's value.
	 */
	public static final String ActionSignUp = "Signup";
	public static final String ActionLogin = "Login";
	public static final String ActionForget = "Forget";
	public static final String ActionGroup = "Group";
	public static final String ActionSms = "SMS";
	public static final String ActionFeed = "feed";
	public static final String ActionFeedSearch = "feed_search";
	public static final String ActionDeleteAccount = "DELETE_ACCOUNT";
	public static final String ActionCurrentLocation = "Current_Location";
	public static final String ActionAddToGEO = "AddtoGEO";
	public static final String ActionGroupAdd = "Group_Add";
	public static final String ActionGroupInvite = "Group_Invite";
	public static final String ActionGroupInviteAnswer = "Group_Invite_Answer";
	public static final String ActionCheckIn = "checkIn";
	public static final String ActionFeedModify = "feed_modify";
	public static final String ActionPush = "push_android";
	
	/**
	 * Values "0" to "3" for the Modify field.
	 */
	public static final String ModifyLogin = "0";
	public static final String ModifyName = "1";
	public static final String ModifyPassword = "2";
	
	public static final String ModifyForceLogin = "3";
	
	public String DeviceId;
	public String ApiKey;
	public String Phone;
	public String Password;
	public String Country;
	/**
	 * Overwritten with SmsResend when SignUpTask runs in resend mode.
	 */
	public String Sms;
	public String AppId;
	public String SmsPass;
	public String SmsToken;
	/**
	 * A retry in SignUpTask replaces this with Tool.getTodayMd5Code() before sending again.
	 */
	public String V;
	public String NewName;
	public String NewPassword;
	public String KeyWords;
	public String Message;
	public ArrayList<Member> MemberList;
	public Info PostFeedInfo;
	public String GName;
	public String GLatitude;
	public String GLongitude;
	public String GDestName;
	public String Del;
	public String SendGidListStr;
	public String PostId; 
	public String Name;
	public String Mid;
	public String Gid;
	public String PictureName;
	public Bitmap Picture;
	public Info MInfo;
	public String Action;
	public String Duration;
	public String Modify;
	public Group ModifyGroup;
	
	/**
	 * An int rather than a string, so it defaults to 0 when unset.
	 */
	public int Agree;

}
