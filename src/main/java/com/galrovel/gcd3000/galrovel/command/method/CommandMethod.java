package com.galrovel.gcd3000.galrovel.command.method;

import android.os.Handler;

import com.galrovel.gcd3000.galrovel.command.Command;
import com.galrovel.gcd3000.galrovel.command.CommandPool;
import com.galrovel.gcd3000.galrovel.command.Payload;
import com.galrovel.gcd3000.galrovel.item.CommandItemInfo;

/**
 * Sends commands to the device and converts numbers to and from frame bytes. All multi-byte
 * values are big-endian: the first byte is the most significant.
 */
public class CommandMethod {

	private CommandMethod() {
	}

	/**
	 * Frames the payload, queues it in the CommandPool with the handler that gets the reply, and
	 * asks the pool to send. The first call must come from a thread with a Looper (see
	 * CommandPool.getInstance).
	 */
	public static void sendCommand(Payload payload, Handler handler) {
		CommandItemInfo commandItemInfo = new CommandItemInfo(new Command(payload).getBytes(), handler);
		CommandPool.getInstance().add(commandItemInfo);
		CommandPool.getInstance().execute();
	}

	/**
	 * Two bytes, high byte first, to a short: (0x12, 0x34) gives 0x1234.
	 */
	public static short bytesToShort(byte high, byte low) {
		return (short) (((high & 0xff) << 8) | (low & 0xff));
	}

	/**
	 * Four bytes, b0 most significant, to an int.
	 */
	public static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
		return ((b0 & 0xff) << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
	}

	/**
	 * Four bytes in bytesToInt order read as an IEEE-754 single.
	 */
	public static float bytesToFloat(byte b0, byte b1, byte b2, byte b3) {
		return Float.intBitsToFloat(bytesToInt(b0, b1, b2, b3));
	}

	/**
	 * A short to 2 bytes, high byte first: 0x1234 gives {0x12, 0x34}.
	 */
	public static byte[] shortToBytes(short value) {
		return new byte[] { (byte) ((value >> 8) & 0xff), (byte) (value & 0xff) };
	}

	/**
	 * An int to 4 bytes, most significant first: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
	 */
	public static byte[] intToByteArray(int value) {
		return new byte[] { (byte) ((value >> 24) & 0xff), (byte) ((value >> 16) & 0xff),
				(byte) ((value >> 8) & 0xff), (byte) (value & 0xff) };
	}

	/**
	 * The low 32 bits of a long (e.g. an unsigned CRC-32) as 4 bytes in intToByteArray order.
	 */
	public static byte[] longToIntBytes(long value) {
		return intToByteArray((int) value);
	}
}
