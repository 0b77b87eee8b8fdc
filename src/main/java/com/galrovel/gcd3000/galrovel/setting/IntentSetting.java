/*
 * Named string constants, most of them spelled as the lower-case form of their own names. The
 * DEVICE_MODE_VALUE_ strings are mixed-case labels, some containing a slash, listed under
 * DEVICE_MODE_KEY; code matching them must use the exact text, because Java string comparison is
 * case-sensitive.
 */
package com.galrovel.gcd3000.galrovel.setting;

public class IntentSetting {

    // ================================== Intent Setting START===============================
    public static final String MAIN_FIRST_CREATE_AUTO_UPDATE = "main_first_create_auto_update";
    public static final String MAIN_SOUTH_STAR_CONNECT = "main_south_star_connect";
    /**
     * These two have the same text as the like-named keys in PreferencesSetting.
     */
    public static final String AUTO_UPLOAD_DB = "auto_upload_db";
    public static final String AUTO_UPLOAD_FW = "auto_upload_fw";
    public static final String COVER_IS_UPDATE_FW = "cover_is_update_fw";
    public static final String COVER_DEVICE_ADDRESS = "cover_device_address";
    public static final String COVER_ACTION_ACTIVITY_FINISH = "cover_action_activity_finish";
    public static final String COVER_HP9_ACTION_ACTIVITY_FINISH = "cover_hp9_action_activity_finish";

   //GCD3000設備狀態
    public static final String DEVICE_MODE_KEY = "device_mode";
    public static final String DEVICE_MODE_VALUE_6688_ADD_NEW_BT = "6688_ADD_New_BT";
    public static final String DEVICE_MODE_VALUE_GCD_EDG_OLD = "GCD/EDG_OLD";
    public static final String DEVICE_MODE_VALUE_GCD_EDG_NEW = "GCD/EDG_NEW";
    public static final String DEVICE_MODE_VALUE_M18_AND_6888 = "M18_AND_6888";
    public static final String DEVICE_MODE_VALUE_M05 = "M05";
    public static final String DEVICE_FW_VERSION_LAST_NUMBER_KEY = "device_fw_version_last_number";
    // ================================== Intent Setting E N D===============================
}
