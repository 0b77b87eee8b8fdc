package com.galrovel.gcd3000.galrovel.command.method;

import java.util.zip.CRC32;

/**
 * 32-bit CRC of command payloads and uploaded files (the zlib CRC-32, as java.util.zip.CRC32).
 */
public class CRCCal {

	private CRCCal() {
	}

	/**
	 * CRC-32 over data[0 .. length), returned as an unsigned value (0 .. 0xFFFFFFFF) in a long.
	 * A null array gives the CRC of no bytes (0); length is clamped to the array size.
	 */
	public static long CalculateCRC(byte[] data, int length) {
		CRC32 crc32 = new CRC32();
		if (data != null) {
			int count = Math.max(0, Math.min(length, data.length));
			crc32.update(data, 0, count);
		}
		return crc32.getValue() & 0xFFFFFFFFL;
	}
}
