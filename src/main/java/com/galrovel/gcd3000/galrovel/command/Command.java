/*
 * Wraps a payload in a device frame made of an 8-byte start block, the payload and a 2-byte
 * trailer. The constructor first takes the CRC value from CRCCal over the payload. It then fills
 * the start block with the marker bytes, the length and the CRC, and sets the trailer. getBytes
 * joins the three arrays.
 */
package com.galrovel.gcd3000.galrovel.command;

import com.galrovel.gcd3000.galrovel.command.method.CRCCal;
import com.galrovel.gcd3000.galrovel.command.method.CommandMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Command {
    String TAG = this.getClass().getSimpleName();

    byte[] startBytes = new byte[8];
    byte[] payloadBytes = new byte[0];
    byte[] endBytes = new byte[2];
    short length;
    long crc;

    public Command(Payload payload) {
        payloadBytes = payload.getBytes();
        crc = CRCCal.CalculateCRC(payloadBytes, payloadBytes.length);

        header();
        length();
        crc();
        trailer();
    }

    public byte[] getBytes() {
        // If writing throws IOException, an empty array is returned instead of a partial frame.
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] result = new byte[0];

        try {
            output.write(startBytes);
            output.write(payloadBytes);
            output.write(endBytes);

            result = output.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    private void header() {
        startBytes[0] = CommandSetting.HEADER_A0;
        startBytes[1] = CommandSetting.HEADER_A2;
    }

    private void length() {
        // The length counts the payload plus 4. A 10-byte payload gives 14, while the whole frame
        // is the payload plus 10 bytes.
        length = (short) (payloadBytes.length + 4);
        byte[] lengthBytes = CommandMethod.shortToBytes(length);

        startBytes[2] = lengthBytes[0];
        startBytes[3] = lengthBytes[1];
    }

    private void trailer() {
        endBytes[0] = CommandSetting.TRAILER_B0;
        endBytes[1] = CommandSetting.TRAILER_B3;
    }

    /**
     * Stores the CRC low byte first: 0x12345678 becomes 78 56 34 12 in startBytes[4] to [7].
     */
    private void crc() {
        startBytes[4] = (byte) (crc & 0xff);
        startBytes[5] = (byte) ((crc >> 8) & 0xff);
        startBytes[6] = (byte) ((crc >> 16) & 0xff);
        startBytes[7] = (byte) ((crc >> 24) & 0xff);
    }
}
