/*
 * Defines action strings for deleting an account and deleting a group.
 */
package com.galrovel.gcd3000.setting;

public class ProfileSetting {
	
	public static final String ACTION_DELETE_ACCOUNT = "actionDeleteAccount";
	
	public static final String ACTION_DELETE_GROUP = "actionDeleteGroup";

}
