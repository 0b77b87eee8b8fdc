/*
 * Constants for the cover feature: single control bytes whose values are the ASCII codes of the
 * characters they are named after, with C being 67, the letter C; strings grouped under two
 * four-character version titles; and two keys that name whether received data is handled as ASCII
 * or as a message.
 */
package com.galrovel.gcd3000.galrovel.setting;

public class CoverSetting {

    // ================================== Cover Jammer Setting START===============================
    public static final byte NUL = 0;
    public static final byte SOH = 1;
    public static final byte EOT = 4;
    public static final byte ACK = 6;
    public static final byte CAN = 24;
    public static final byte NAK = 21;
    public static final byte C = 67;

    //JMGB
    public static final String COVER_RECEIVE_MSG_VERSION_TITLE = "JMGB";
    /**
     * Holds the same letter as the C byte above, as text, for comparisons made on strings rather
     * than bytes.
     */
    public static final String COVER_RECEIVE_MSG_C = "C";
    public static final String COVER_RECEIVE_MSG_EOT_VERIFICATION = "Verification";
    public static final String COVER_RECEIVE_MSG_EOT_UPDATED_SUCCESSFULLY = "Updated successfully";
    public static final String COVER_RECEIVE_MSG_EOT_UPDATE_FAILED = "Update failed";

    //LDTW
    public static final String COVER_HP9_RECEIVE_MSG_VERSION_TITLE = "LDTW";
    /**
     * The OK and Failed strings are grouped under the second title, LDTW, while the Verification
     * and update strings sit under JMGB; all of them are case-sensitive when compared as Java
     * strings.
     */
    public static final String  COVER_RECEIVE_MSG_EOT_OK = "OK";
    public static final String  COVER_RECEIVE_MSG_EOT_FAILED = "Failed";

    public static final String COVER_RECEIVE_TYPE_ASCII = "cover_receive_type_ascii";
    public static final String COVER_RECEIVE_TYPE_MSG = "cover_receive_type_msg";
    // ================================== Cover Jammer Setting E N D===============================
}
