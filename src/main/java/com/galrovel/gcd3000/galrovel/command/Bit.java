/*
 * Builds one byte from booleans appended most significant bit first. It collects '1' and '0'
 * characters and parses them in base 2 when getResult is called.
 */
package com.galrovel.gcd3000.galrovel.command;

import com.galrovel.gcd3000.galrovel.widgets.Log;

public class Bit {
    String TAG = this.getClass().getSimpleName();
    StringBuilder byteStringBuilder;

    public Bit() {
        byteStringBuilder = new StringBuilder();
    }

    public Bit add(boolean bit) {
        if (bit) {// 是1
            byteStringBuilder.append("1");
        } else {// 是0
            byteStringBuilder.append("0");
        }

        return this;
    }

    public byte getResult() {
        return getByte(byteStringBuilder.toString());
    }

    /**
     * Only 8 or 4 characters are parsed, and any other count returns 0. An 8-character string
     * starting with '1' is read as two's complement: "10000001" parses to 129, and minus 256 gives
     * -127. Four bits stay unsigned, so "1010" gives 10.
     */
    private byte getByte(String byteString) {
        if (byteString == null) {
            return 0;
        } else {
            int length = byteString.length();

            if (length == 8 || length == 4) {
                int result;

                if (length == 8) {
                    if (byteString.charAt(0) == '0') {   // 正數
                        result = Integer.parseInt(byteString, 2);
                    } else {  // 負數
                        result = Integer.parseInt(byteString, 2) - 256;
                    }
                } else {
                    result = Integer.parseInt(byteString, 2);
                }

                Log.v(TAG, "bitToByte: " + result);

                return (byte) result;
            }
        }

        return 0;
    }
}
