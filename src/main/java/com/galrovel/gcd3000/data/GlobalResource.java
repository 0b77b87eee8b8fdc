/*
 * Holds app-wide constants: preference and extra keys, API endpoints, action names, numbered alert
 * codes and a few limits. Three non-final static strings hold the current group id and last
 * coordinates. They are shared by the whole process and start empty.
 */
package com.galrovel.gcd3000.data;

public class GlobalResource {

	public static final String KeySignUpSendData = "SignUpSendData";
	public static final String KeySignUpReceiveData = "SignUpReceiveData";
	public static final String KeyModifyPwdSendData = "ModifyPwdSendData";
	public static final String KeyIsFromWelcomeActivity = "IsFromWelcomeActivity";
	public static final String KeyIsFromForgetTask = "IsFromForgetTask";
	public static final String KeyIsLogin = "IsLogin";
	public static final String KeyIsFromLoginActivity = "IsFromLoginActivity";
	public static final String KeyMemberListData = "MemberListData";
	public static final String KeyRegistrationId = "KeyRegistrationId";
	public static final String KeyGroupListCount = "GroupListCount";
	/**
	 * SignUpTask uses this name for the preferences file holding sign-up credentials and the sms
	 * token.
	 */
	public static final String KeySmsCert = "SmsCert";
	/**
	 * The key under which SignUpTask stores the time the token arrived, in milliseconds.
	 */
	public static final String KeyGetSmsTokenTime = "GetSmsTokenTime";
	public static final String KeyDeviceId = "DeviceId";
	public static final String KeyGroupId = "Gid";
	public static final String KeyMemberId = "MemberId";
	public static final String KeyGroupData = "GroupData";
	public static final String KeyPhone = "Phone";
	public static final String KeyAccountInfo = "AccountInfo";
	public static final String KeyLastLocation = "LastLocation";
	public static final String KeyNotificationMsg = "NotificationMsg";
	public static final String KeyNotificationStatus = "NotificationStatus";
	public static final String KeyFeedArray = "FeedArray";
	public static final String KeyFeed = "Feed";
	public static final String KeyFromGroupMode = "FromWhichGroupMode";
	public static final String KeyIsMyFeeds = "IsMyFeeds";
	
	/**
	 * 20 × 60 × 1000 = 1,200,000 ms.
	 */
	public static final long TwentyMinutesInMillisecond = 20 * 60 * 1000;
	
	public static final long TagNumber = 0l;
	
	public static final String ProjectNumber = "YOUR_PROJECT_NUMBER";
	
	public static final String TrustDomain = "trusted.example";
	
	// api Urls
	public static final String ApiHost = "http://203.0.113.10";
	/**
	 * SignUpTask posts its form to this endpoint.
	 */
	public static final String ApiUrl = "http://203.0.113.10/api/api.php";
	public static final String ApiUrl_test = "http://203.0.113.20:81/api/api.php";
	
	public static final String URL_DELETE_GROUP = "http://203.0.113.10/delete/info";
	public static final String URL_DELETE_ACCOUNT = "http://203.0.113.10/delete/account";
	
	public static final String WeatherIconUrl = "http://openweathermap.org/img/w/";
	
	public static final String ActionGetLastLocation = "GetLastLocation";
	public static final String ActionGetGroupInfo = "GetGetGroupInfo";
	public static final String ActionGetMemberList = "GetMemberList";
	public static final String ActionGetDestinationOrWayPointChangeInfo = "GetDestinationOrWayPointChangeInfo";
	
	/**
	 * Mutable process-wide state. Any class can read or overwrite these values, and they reset
	 * when the process restarts.
	 */
	public static String CurrentGid = "";
	public static String LastLat = "";
	public static String LastLong = "";
	
	/**
	 * AlertDialog Codes start.
	 */
	public static final int AlertCode_NoNetwork = 0;
	/**
	 * The codes run from 0 to 30 with no repeats. They are final compile-time constants so they
	 * can serve as case labels, as in SignUpTask.setAlertDialog. That task uses 7, 8 and 9.
	 */
	public static final int AlertCode_PhoneNoIsEmpty = 1;
	public static final int AlertCode_PwdIsEmpty = 2;
	public static final int AlertCode_WrongPhoneNo = 3;
	public static final int AlertCode_PwdLength = 4;
	public static final int AlertCode_PwdNotConsist = 5;
	public static final int AlertCode_NotAgree = 6;
	public static final int AlertCode_SendSignUpFail = 7;
	public static final int AlertCode_HasBeenSignedUp = 8;
	public static final int AlertCode_SendOver3Times = 9;
	public static final int AlertCode_ConfirmCodeIsEmpty = 10;
	public static final int AlertCode_SendConfirmCodeFail = 11;
	public static final int AlertCode_InfoIsNotComplete = 12;
	public static final int AlertCode_WrongAccountOrPwdToLogin = 13;
	public static final int AlertCode_LoseEfficacy = 14;
	public static final int AlertCode_WrongCertCode = 15;
	public static final int AlertCode_NoPhoneData = 16;
	public static final int AlertCode_GroupNameIsEmpty = 17;
	public static final int AlertCode_AddGroupCertErr = 18;
	public static final int AlertCode_NoDestination = 19;
	public static final int AlertCode_LocationIsEmpty = 20;
	public static final int AlertCode_OpenInvitationDialog = 21;
	public static final int AlertCode_InviteSuccessfully = 22;
	public static final int AlertCode_PickAtLeastOnePhoneNumber = 23;
	public static final int AlertCode_ConfirmCodeLengthIsNot4 = 24;
	public static final int AlertCode_CannotAddMyPhone = 25;
	public static final int AlertCode_TokenFail = 26;
	public static final int AlertCode_GroupDoesNotExist = 27;
	public static final int AlertCode_InternetError = 28;
	public static final int AlertCode_FeedMessageEmpty = 29;
	public static final int AlertCode_NoLocationInfo = 30;
	/**
	 * AlertDialog Codes end.
	 */
	
	
	
	public static final int Phone_Length =10;
	
	/**
	 * Plain integer limits: a phone length of 10 and a password length of 4.
	 */
	public static final int Pwd_Length = 4;
	
	/**
	 * Two distinct values, 0 and 1, for telling the add-group path from the edit-group path.
	 */
	public static final int FromAddNewGroup = 0;
	public static final int FromEditGroup = 1;
	
	/**
	 * Fixed count of 50 feed items.
	 */
	public static final int FeedLoadingNumber = 50;
}
