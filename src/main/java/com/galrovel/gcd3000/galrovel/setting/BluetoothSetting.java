/*
 * Single constant PERMISSION, 9999, the same value as HandlerSetting.BLUETOOTH_CHECK_PERMISSION.
 */
package com.galrovel.gcd3000.galrovel.setting;

/**
 * 藍芽服務設定檔
 */
public class BluetoothSetting {

    public final static int PERMISSION = 9999;
}
