/*
 * Stores five byte-array sections of a packet and joins them in a fixed order: header, packet
 * number, packetReverse, data and CRC.
 */
package com.galrovel.gcd3000.galrovel.item;

import java.io.ByteArrayOutputStream;

public class PacketInfo {
	private byte[] header;
	private byte[] packetNumber;
	private byte[] packetReverse;
	private byte[] packetData;
	private byte[] CRC;

	/**
	 * The arrays are kept by reference rather than copied, so changes the caller makes to them
	 * after construction show up in getPacketInfo.
	 */
	public PacketInfo(byte[] header, byte[] packetNumber, byte[] packetReverse, byte[] packetData, byte[] CRC) {
		this.header = header;
		this.packetNumber = packetNumber;
		this.packetReverse = packetReverse;
		this.packetData = packetData;
		this.CRC = CRC;
	}

	/**
	 * Concatenates the sections with no separators; for example a 2-byte header, 1-byte number,
	 * 1-byte packetReverse, 128 data bytes and 2-byte CRC give 134 bytes, and a null section
	 * throws NullPointerException when its length is read.
	 */
	public byte[] getPacketInfo(){
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		bao.write(header,0,header.length);
		bao.write(packetNumber,0,packetNumber.length);
		bao.write(packetReverse,0,packetReverse.length);
		bao.write(packetData,0,packetData.length);
		bao.write(CRC,0,CRC.length);
		return bao.toByteArray();
	}
}
