package com.galrovel.gcd3000.util;

import com.galrovel.gcd3000.galrovel.item.PacketInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * XMODEM-CRC helpers for the cover firmware. A firmware file is the image followed by a 2-byte
 * trailer holding the CRC-16/XMODEM of the image, high byte first.
 */
public class PacketTool {

	/** XMODEM start of a 128-byte packet. */
	private static final byte SOH = 0x01;
	/** XMODEM start of a 1024-byte packet (XMODEM-1K). */
	private static final byte STX = 0x02;
	/** Fills the last packet (CP/M end of file). */
	private static final byte PAD = 0x1A;
	/** Bytes of CRC after the image in a firmware file. */
	private static final int FILE_TRAILER = 2;

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private PacketTool() {
	}

	/**
	 * Upper-case hex without separators: {0x06} gives "06", {0x1A, 0xFF} gives "1AFF". A null
	 * array gives "".
	 */
	public static String bytesToHex(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			int v = bytes[i] & 0xff;
			chars[i * 2] = HEX[v >>> 4];
			chars[i * 2 + 1] = HEX[v & 0x0f];
		}
		return new String(chars);
	}

	/**
	 * True if Integer.parseInt accepts the text (decimal, optional sign).
	 */
	public static boolean isInteger(String text) {
		return Tool.isInteger(text);
	}

	/**
	 * The CRC stored in the last trailer bytes of bin, read high byte first. Returns -1 when bin
	 * is null or shorter than the trailer, so it never equals a computed CRC.
	 */
	public static int getCRC1021(byte[] bin, int trailer) {
		if (bin == null || trailer <= 0 || bin.length < trailer) {
			return -1;
		}
		int value = 0;
		for (int i = bin.length - trailer; i < bin.length; i++) {
			value = (value << 8) | (bin[i] & 0xff);
		}
		return value;
	}

	/**
	 * CRC-16/XMODEM (poly 0x1021, init 0, no reflection, no final xor) over bin without its last
	 * trailer bytes. A null array gives 0.
	 */
	public static int CRC_XModem(byte[] bin, int trailer) {
		if (bin == null) {
			return 0;
		}
		int length = Math.max(0, bin.length - Math.max(0, trailer));
		return crc16(bin, 0, length);
	}

	/**
	 * XMODEM packets (SOH, 128 data bytes) of the image in bin, i.e. bin without its 2-byte CRC
	 * trailer.
	 */
	public static List<PacketInfo> getPackets(byte[] bin) {
		return buildPackets(bin, 128, SOH);
	}

	/**
	 * XMODEM-1K packets (STX, 1024 data bytes) of the image in bin, i.e. bin without its 2-byte
	 * CRC trailer.
	 */
	public static List<PacketInfo> getPacketsForHP9(byte[] bin) {
		return buildPackets(bin, 1024, STX);
	}

	/**
	 * Splits the image into blocks of blockSize, the last one padded with 0x1A. Each packet is
	 * header, number (1, 2, … wrapping at 256), 255 - number, data, CRC-16/XMODEM of the data
	 * high byte first.
	 */
	private static List<PacketInfo> buildPackets(byte[] bin, int blockSize, byte header) {
		List<PacketInfo> packets = new ArrayList<>();
		if (bin == null || bin.length <= FILE_TRAILER) {
			return packets;
		}
		int imageLength = bin.length - FILE_TRAILER;
		int number = 1;
		for (int offset = 0; offset < imageLength; offset += blockSize) {
			byte[] data = new byte[blockSize];
			int count = Math.min(blockSize, imageLength - offset);
			System.arraycopy(bin, offset, data, 0, count);
			for (int i = count; i < blockSize; i++) {
				data[i] = PAD;
			}
			int crc = crc16(data, 0, data.length);
			packets.add(new PacketInfo(new byte[] { header }, new byte[] { (byte) number },
					new byte[] { (byte) (~number & 0xff) }, data,
					new byte[] { (byte) ((crc >> 8) & 0xff), (byte) (crc & 0xff) }));
			number = (number + 1) & 0xff;
		}
		return packets;
	}

	private static int crc16(byte[] data, int offset, int length) {
		int crc = 0;
		for (int i = offset; i < offset + length; i++) {
			crc ^= (data[i] & 0xff) << 8;
			for (int bit = 0; bit < 8; bit++) {
				if ((crc & 0x8000) != 0) {
					crc = (crc << 1) ^ 0x1021;
				} else {
					crc <<= 1;
				}
				crc &= 0xffff;
			}
		}
		return crc;
	}
}
