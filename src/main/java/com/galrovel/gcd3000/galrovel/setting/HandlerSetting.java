/*
 * Integer codes grouped by feature: connection and Bluetooth state, command progress, database and
 * firmware version checks, downloads and uploads, cover device events, and compression and
 * file-type flags. Values are unique only within a group: BLUETOOTH_DISABLE, FILE_TYPE_DB and
 * NOT_SUPPORT_COMPRESSION are all 0; BLUETOOTH_ENABLE, FILE_TYPE_FW and SUPPORT_COMPRESSION are
 * all 1; TIMEOUT_CONNECT and FILE_TYPE_DB_COMPRESS are both 3. A receiver can read a value's
 * meaning only if it knows which group the value came from.
 */
package com.galrovel.gcd3000.galrovel.setting;

public class HandlerSetting {
	
	// ================================== Handler Setting START===============================
	public final static int LOST_CONNECT = 2;
	public final static int TIMEOUT_CONNECT = 3;
	public final static int BLUETOOTH_ENABLE = 1;
	public final static int BLUETOOTH_DISABLE = 0;
	public static final int UPDATE_COMMAND_SEND = 7;
	public static final int FINISH_COMMAND = 4;
	public static final int FAIL_COMMAND = 5;
	public static final int TIMEOUT_COMMAND = 6;
	public static final int GET_SOCKET_CONNECT_MSG = 8;
	public static final int GET_SOCKET_CONNECT = 9;
	public static final int WRITE_COMMAND = 10;
	/**
	 * Database codes run from 18 to 24 and the matching firmware codes from 29 to 34, so each
	 * firmware step is its database counterpart plus 10 or 11 and the two ranges never overlap.
	 */
	public static final int TRY_DEVICE_DB_VERSION = 18;
	public static final int GET_DEVICE_DB_VERSION = 19;
	public static final int GET_WEB_DB_VERSION = 20;
	public static final int DOWNLOAD_DB = 21;
	public static final int UPLOAD_DB = 22;
	public static final int UPLOAD_UPGRADE_DB = 23;
	public static final int UPLOAD_DB_COMPLETED = 24;
	/**
	 * File-type codes; the compressed database type below is 3, which leaves 2 unused between
	 * them.
	 */
	public static final int FILE_TYPE_DB = 0;
	public static final int FILE_TYPE_FW = 1;
	public static final int GET_DEVICE_FW_VERSION = 29;
	public static final int GET_WEB_FW_VERSION = 30;
	public static final int DOWNLOAD_FW = 31;
	public static final int UPLOAD_FW = 32;
	public static final int UPLOAD_UPGRADE_FW = 33;
	public static final int UPLOAD_FW_COMPLETED = 34;
	public final static int COVER_TIMEOUT_DISCOVERY = 40;
	public final static int COVER_TIMEOUT_VERSION_INFO = 41;
	public static final int COVER_VERSION_INFO = 42;
	/**
	 * 421 and 422 begin with the digits of COVER_VERSION_INFO (42) and match no other value in
	 * this class.
	 */
	public static final int COVER_VERSION_INFO_SERVER_VERSION = 421;
	public static final int COVER_VERSION_INFO_DEVICE_VERSION = 422;
	public static final int COVER_LOST_CONNECT = 43;
	public static final int COVER_EOT_RESULT_COMPLETE = 44;
	public static final int COVER_EOT_RESULT_FAILED = 45;
	public static final int COVER_ACK_RESULT = 46;
	public static final int COVER_NAK_RESULT = 47;
	public static final int COVER_STATUS_MSG = 48;

	/**
	 * 8888 and 6666 stand apart from every feature range, so they cannot be mistaken for a command
	 * or cover code.
	 */
	public static final int CHECK_VERSION_COMPLETED = 8888;

	public static final int REFRESH_VIEW = 6666;

	public static final int SUPPORT_COMPRESSION = 1; //支援壓縮
	public static final int NOT_SUPPORT_COMPRESSION = 0; //不支援壓縮
	public static final int FILE_TYPE_DB_COMPRESS = 3;

	/**
	 * Same value, 9999, as BluetoothSetting.PERMISSION.
	 */
	public static final int BLUETOOTH_CHECK_PERMISSION=9999;

	// ================================== Handler Setting E N D===============================

}
