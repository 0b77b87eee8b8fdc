/*
 * Holds the isTest flag; as a compile-time constant, its value is inlined into every class that
 * reads it.
 */
package com.galrovel.gcd3000.galrovel.setting;

/**
 * 產品共用參數設定檔
 */
public class CommonSetting {

    public final static boolean isTest = true;
}
