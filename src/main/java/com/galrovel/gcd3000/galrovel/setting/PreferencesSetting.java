/*
 * Names for two preference stores, PREF_BLUETOOTH and PREF_SETTING, each followed by the keys
 * grouped under it.
 */
package com.galrovel.gcd3000.galrovel.setting;

public class PreferencesSetting {


    // ================================== Bluetooth Preference Setting START===============================
    public static final String PREF_BLUETOOTH = "BLUETOOTH";
    public final static String BLUETOOTH_MAC_KEY = "bluetooth_mac";
    // ================================== Bluetooth Preference Setting E N D===============================

    // ================================== Common Preference Setting START===============================
    public static final String PREF_SETTING = "SETTING";
    /**
     * Most keys here have the same text as the like-named keys in SystemSetting, for example
     * volume, light and radar_sensor, so either constant names the same entry; RADAR_SILENT,
     * DISTANCE and the auto-upload keys have no SystemSetting counterpart, and SystemSetting's
     * DISTANCE_DISPLAY uses different text from DISTANCE.
     */
    public static final String VOLUME = "volume";
    public static final String LIGHT = "light";
    public static final String RADAR_WARN = "radar_warn";
    public static final String DRIVE_WARN = "drive_warn";
    public static final String RADAR_SENSOR = "radar_sensor";
    public static final String ALERT_MUTE = "alert_mute";
    public static final String RADAR_SILENT = "radar_silent";
    public static final String EXCEED_SPEED = "exceed_speed";
    public static final String WARN_DISTANCE_ALERT = "warn_distance_alert";
    /**
     * The text is mixed case, overSpeed_adjust; keys are matched exactly, so it must be written
     * exactly this way.
     */
    public static final String OVERSPEED_ADJUST = "overSpeed_adjust";
    public static final String DIFF_SPEED = "diff_speed";
    public static final String ROAD_STATUS = "road_status";
    public static final String RADAR_SPEED = "radar_speed";
    /**
     * Stores under the text distance, not distance_display.
     */
    public static final String DISTANCE = "distance";

    public static final String AUTO_UPLOAD_DB = "auto_upload_db";
    public static final String AUTO_UPLOAD_FW = "auto_upload_fw";
    public static final String PICTURE_MODE = "picture_mode";
    public static final String DISPLAY_INTERFACE = "display_interface";
    public static final String VOLUME_ADJUST = "volume_adjust";
    public static final String FUNCTION_NOTICE = "function_notice";
    // ================================== Common Preference Setting E N D===============================

}
