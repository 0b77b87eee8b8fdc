/*
 * Marker bytes, with A0 A2 opening and B0 B3 closing a frame, plus timing values; UPDATE_DELAY is
 * the milliseconds slept between update-mode sends.
 */
package com.galrovel.gcd3000.galrovel.command;

public class CommandSetting {
    public static final byte HEADER_A0 = (byte) 0xA0;

    public static final byte HEADER_A2 = (byte) 0xA2;

    public static final byte TRAILER_B0 = (byte) 0xB0;

    public static final byte TRAILER_B3 = (byte) 0xB3;

    public static final int COMMAND_TIMEOUT = 200;

    public static final int UPDATE_DELAY = 100;
}
