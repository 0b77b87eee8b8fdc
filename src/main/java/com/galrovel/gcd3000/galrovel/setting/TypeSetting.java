/*
 * Two string tags, picture and clear, naming dialog types.
 */
package com.galrovel.gcd3000.galrovel.setting;

public class TypeSetting {
    public final static String DIALOG_TYPE_PICTURE = "picture";
    public final static String DIALOG_TYPE_CLEAR   = "clear";
}
