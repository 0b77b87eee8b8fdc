/*
 * Preference key names, each paired with the numeric range, default or option codes its setting
 * may take. Switch-style settings use 1 for open and 0 for close, and option lists are numbered
 * from 0, except road status, which starts at 1.
 */
package com.galrovel.gcd3000.galrovel.setting;

public class SystemSetting {

    // ================================== System Setting START===============================
    public static final String VOLUME_ADJUST = "volume_adjust";
    public static final int VOLUME_ADJUST_CLOSE = 0;
    public static final int VOLUME_ADJUST_OPEN = 1;


    public static final String DISTANCE_DISPLAY = "distance_display";
    public static final String WARN_DISTANCE_ALERT = "warn_distance_alert";
    public static final int WARN_DISTANCE_ALERT_CLOSE = 0;
    public static final int WARN_DISTANCE_ALERT_OPEN = 1;

    public static final String VOLUME = "volume";
    /**
     * Volume has a maximum of 15 and a default of 7 but no minimum constant.
     */
    public static final int VOLUME_MAX = 15;
    public static final int VOLUME_DEFAULT = 7;

    public static final String LIGHT = "light";
    /**
     * Light runs from 1 to 10 inclusive, ten levels, with a default of 6.
     */
    public static final int LIGHT_MAX = 10;
    public static final int LIGHT_MIN = 1;
    public static final int LIGHT_DEFAULT = 6;


    /**
     * These two keys have no range or option constants here.
     */
    public static final String RADAR_WARN = "radar_warn";
    public static final String DRIVE_WARN = "drive_warn";


    public static final String RADAR_SENSOR = "radar_sensor";
    /**
     * Five sensitivity codes from 0 to 4, with automatic as 0.
     */
    public static final int SENSITIVITY_AUTO = 0;
    public static final int SENSITIVITY_STRONG = 1;
    public static final int SENSITIVITY_MID = 2;
    public static final int SENSITIVITY_WEAK = 3;
    public static final int SENSITIVITY_LOW = 4;

    public static final String RADAR_SPEED = "radar_speed";
    /**
     * Radar speed has a maximum of 12 and a default of 5, with no minimum constant.
     */
    public static final int RADAR_MAX = 12;
    public static final int RADAR_DEFAULT = 5;

    public static final String EXCEED_SPEED = "exceed_speed";
    /**
     * Exceed speed runs from 5 to 24, and 25, one above the maximum, marks it off, so the values 5
     * through 25 cover every choice.
     */
    public static final int EXCEED_SPEED_MAX = 24;
    public static final int EXCEED_SPEED_MIN = 5;
    public static final int EXCEED_SPEED_OFF = 25;

    public static final String OVERSPEED_ADJUST = "overSpeed_adjust";
    /**
     * Ranges up to 10 and defaults to 0, with no minimum constant.
     */
    public static final int OVERSPEED_ADJUST_MAX = 10;
    public static final int OVERSPEED_ADJUST_DEFAULT = 0;

    public static final String DIFF_SPEED = "diff_speed";
    /**
     * Signed range from -20 to 20 with a default of 0, 41 values in all; an offset from the
     * minimum maps as 0 → -20 and 20 → 0.
     */
    public static final int SPEED_DIFF_MAX = 20;
    public static final int SPEED_DIFF_MIN = -20;
    public static final int SPEED_DIFF_DEFAULT = 0;


    public static final String ROAD_STATUS = "road_status";
    /**
     * Road status codes start at 1, so 0 matches neither road type.
     */
    public static final int HIGHWAY_ROAD = 1;
    public static final int URBAN_ROAD = 2;


    public static final String PICTURE_MODE = "picture_mode";
    public static final int PIC_WORD = 0;
    public static final int PIC_COLOR = 1;


    public static final String DISPLAY_INTERFACE = "display_interface";
    /**
     * Three interface codes numbered from 0, so INTERFACE_THREE is 2.
     */
    public static final int INTERFACE_ONE = 0;
    public static final int INTERFACE_TWO = 1;
    public static final int INTERFACE_THREE = 2;


    public static final String ALERT_MUTE = "alert_mute";
    /**
     * Uses the same 1-for-open, 0-for-close encoding as VOLUME_ADJUST and WARN_DISTANCE_ALERT.
     */
    public static final int ALERT_MUTE_OPEN = 1;
    public static final int ALERT_MUTE_CLOSE = 0;

    public static final String FUNCTION_NOTICE = "function_notice";
    /**
     * Three notice levels from 0 to 2, ordered simple, main, full.
     */
    public static final int SIMPLE_FUN = 0;
    public static final int MAIN_FUN = 1;
    public static final int FULL_FUN = 2;
    // ================================== System Setting END===============================

}
