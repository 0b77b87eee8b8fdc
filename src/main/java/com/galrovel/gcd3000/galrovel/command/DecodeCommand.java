/*
 * Wraps one received frame and reads its fields at fixed byte offsets. checkCRC validates the
 * frame first: the length at bytes 2-3 counts 4 CRC bytes plus the payload that starts at offset
 * 8, and bytes 4-7 must hold that payload's CRC, low byte first. The payload opens with command
 * type, subtype and message type at offsets 8-12, in the order Payload writes them. The remaining
 * getters read message-specific fields from offset 13 on, and several groups reuse the same
 * offsets, so the caller picks the getters that match the command type. Most getters turn an
 * out-of-range index into a default value instead of throwing.
 */
package com.galrovel.gcd3000.galrovel.command;

import com.galrovel.gcd3000.galrovel.command.method.CRCCal;
import com.galrovel.gcd3000.galrovel.command.method.CommandMethod;
import com.galrovel.gcd3000.galrovel.widgets.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.Arrays;

public class DecodeCommand {
	
	private String TAG = getClass().getSimpleName();
	/**
	 * The whole received frame, kept by reference; every getter indexes into it directly.
	 */
	private byte[] commandBytes;
	
	public DecodeCommand(byte[] commandBytes){
		this.commandBytes = commandBytes;
	}
	

	/**
	 * Copies payloadSize bytes starting at offset 8, just after the CRC field. Only checkCRC calls
	 * it, after bounding the size, so it does no range check of its own.
	 */
	private byte[] getPayloadBytes(int payloadSize){
		byte[] data = new byte[payloadSize];
		System.arraycopy(commandBytes, 8, data, 0, payloadSize);
		return data;
	}
	
	public byte[] getCommandBytes(){
		return commandBytes;
	}
	
	public boolean checkCRC(){
		// The frame length counts the 4 CRC bytes plus the payload, so the payload is length-4
		// bytes long.
		short length = CommandMethod.bytesToShort(commandBytes[2], commandBytes[3]);
		Log.v(TAG, "length: " + length);
		// Rejects lengths below 4 (no room for the CRC) or above 148, and frames shorter than
		// length+4 bytes; for example, length 20 needs at least 24 bytes, a 16-byte payload at
		// offsets 8-23.
		if (length < 4 || length > 148 || length + 4 > commandBytes.length){
			return false;
		}
		long crc = CRCCal.CalculateCRC(getPayloadBytes(length-4), length-4);
		// The 32-bit CRC is stored low byte first at offsets 4-7, and each stored byte is compared
		// with the matching 8-bit slice of the computed value.
		if (commandBytes[4] == (byte)(crc & 0x000000ff) && commandBytes[5] == (byte)((crc >> 8) & 0x000000ff) &&
			commandBytes[6] == (byte)((crc >> 16) & 0x000000ff) && commandBytes[7] == (byte)((crc >> 24) & 0x000000ff)){
			return true;
		}
		return false;
	}
	
	/**
	 * The payload starts with command type (8-9), subtype (10-11) and message type (12), the same
	 * field order that Payload.getBytes writes.
	 */
	public short getCommandType(){
		return 	CommandMethod.bytesToShort(commandBytes[8], commandBytes[9]);
	}
	
	public short getCommandSubType(){
		return 	CommandMethod.bytesToShort(commandBytes[10], commandBytes[11]);
	}
	
	public byte getMessageType(){
		return 	commandBytes[12];
	}
	
	
	/**
	 * Serial Number
	 */
	
	
	private int getSerialNumberLength(){
		return CommandMethod.bytesToInt(commandBytes[13], commandBytes[14], commandBytes[15], commandBytes[16]);
	}
	
	/**
	 * Reads the length from bytes 13-16 and the text from offset 24. The bound check keeps
	 * 24+length within the frame, so a 40-byte frame allows at most 16 bytes, and any other length
	 * throws instead of returning a default. The bytes are decoded with the platform default
	 * charset.
	 */
	public String getSerialNumber(){
		int length = getSerialNumberLength();
		if (length < 0 || length > commandBytes.length - 24) {
			throw new ArrayIndexOutOfBoundsException("serial number length: " + length);
		}
		byte[] serialNumber = new byte[length];
		System.arraycopy(commandBytes, 24, serialNumber, 0, length);
		return new String(serialNumber);
	}
	
	public String getDBVersion(){
		String DBVersionString;
		try {
			
			// Year combines bytes 14 and 13 in that order, the reverse of the argument order used
			// for the other shorts. Month and day are raw signed bytes, so values 0x80 and up
			// print as negative numbers.
			int year = CommandMethod.bytesToShort(commandBytes[14], commandBytes[13]);			
			int month = commandBytes[15];			
			int day = commandBytes[16];			
			DBVersionString = year + "/" + month + "/" + day;
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			DBVersionString = "0/0/0";
		}
		
		return DBVersionString;
	}
	
	public String getDBVersionNumber(){
		String DBVersionNumberString;
		try {
			
			int DBVersion = CommandMethod.bytesToShort(commandBytes[17], commandBytes[18]);
			DBVersionNumberString = String.valueOf(DBVersion);
			
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			DBVersionNumberString = "0";
		}
		return DBVersionNumberString;
	}
	
	public String getFWVersion(){
		String fwVersionString;
		try {
			int FW0 = (commandBytes[55] & 0x000000FF);
			int FW1 = (commandBytes[54] & 0x000000FF);
			int FW2 = (commandBytes[53] & 0x000000FF);
			int FW3 = (commandBytes[52] & 0x000000FF);
			fwVersionString = FW0 + "." + FW1 + "." + FW2 + "." + FW3;
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			fwVersionString = "0.0.0.0";
		}

		return fwVersionString;
	}
	
	/**
	 * Reads the same byte as the first number of getFWVersion but has no catch, so a frame shorter
	 * than 56 bytes throws here.
	 */
	public int getFWVersionFirstNumber(){
		return (commandBytes[55] & 0x000000FF);
	}
	
	public int getFWVersionLastNumber(){
		int FW3 = 0;
		try {
			FW3 = (commandBytes[52] & 0x000000FF);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		
		return FW3;
	}
	
	/**
	 * Shares bytes 86-87 with getModeOfInt; this one returns text and gives an empty string on a
	 * short frame, while getModeOfInt gives 0.
	 */
	public String getMode(){
		String modeString;
		try {
			modeString=  String.valueOf(CommandMethod.bytesToShort(commandBytes[86], commandBytes[87]));
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			modeString = "";
		}

		return modeString;
	}
	
	public String getType(){
		String typeString;
		try {
			typeString=  String.valueOf(CommandMethod.bytesToShort(commandBytes[118], commandBytes[119]));
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			typeString = "";
		}

		return typeString;
	}
	
	public int getSupportCompress(){
		int supportCompress = 0;
		try {
			supportCompress=  (commandBytes[120] & 0x000000ff);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		return supportCompress;
	}
	
	public int getModeOfInt(){
		int modeInt;
		
		try {
			modeInt = CommandMethod.bytesToShort(commandBytes[86], commandBytes[87]);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			modeInt = 0;
		}
		
		return modeInt;
	}
	
	/**
	 * Location Information
	 */
	
	public int getLatitude(){
		// Latitude, longitude and height are 4-byte ints at 25, 29 and 33, the satellite count is
		// the byte at 37, and distance (38) and speed (42) are 4-byte floats.
		int latitude;
		try {
			latitude = CommandMethod.bytesToInt(commandBytes[25], commandBytes[26], commandBytes[27], commandBytes[28]);
		} catch (Exception e) {
			e.printStackTrace();
			latitude = 0;
		}
		return latitude;
	}
	
	public int getLongitude(){
		int longitude;
		try {
			longitude = CommandMethod.bytesToInt(commandBytes[29], commandBytes[30], commandBytes[31], commandBytes[32]);
		} catch (Exception e) {
			e.printStackTrace();
			longitude = 0;
		}
		return longitude;
	}
	
	public int getHeight(){
		int height;
		try {
			height = CommandMethod.bytesToInt(commandBytes[33], commandBytes[34], commandBytes[35], commandBytes[36]);
		} catch (Exception e) {
			e.printStackTrace();
			height = 0;
		}
		return height;
	}
	
	public byte getSatelliteNumber(){
		byte number;
		try {
			number = commandBytes[37];
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			number = 0;
		}
		return number;
	}
	
	public float getArrivalDistance(){
		float distance;
		try {
			distance = CommandMethod.bytesToFloat(commandBytes[38], commandBytes[39], commandBytes[40], commandBytes[41]);
		} catch (Exception e) {
			e.printStackTrace();
			distance = 0f;
		}
		return distance;
	}
	
	public float getKmHr(){
		float kmhr;
		try {
			kmhr = CommandMethod.bytesToFloat(commandBytes[42], commandBytes[43], commandBytes[44], commandBytes[45]);
		} catch (Exception e) {
			e.printStackTrace();
			kmhr = 0f;
		}
		return kmhr;
	}
	
	public String getArriveTime(){
		String timeString;
		// The "00" pattern pads each part to two digits, so hour 9, minute 5 and second 7, read as
		// shorts at 46, 48 and 50, give "09 : 05 : 07".
		DecimalFormat df = new DecimalFormat("00");
		try {
			short hour = CommandMethod.bytesToShort(commandBytes[46], commandBytes[47]);
			short min = CommandMethod.bytesToShort(commandBytes[48], commandBytes[49]);
			short sec = CommandMethod.bytesToShort(commandBytes[50], commandBytes[51]);
			timeString = df.format(hour) + " : " + df.format(min) + " : " + df.format(sec);
		} catch (Exception e) {
			e.printStackTrace();
			timeString = "";
		}
		
		return timeString;
	}
	
	/**
	 * The single-byte getters from here through getAlertMute read offsets 24-43, which overlap the
	 * serial-number and location fields above, so which set applies depends on the message being
	 * decoded.
	 */
	public byte getRadarSensor(){
		byte sensor;
		try {
			sensor = commandBytes[24];
		} catch (Exception e) {
			e.printStackTrace();
			sensor = 0;
		}
		return sensor;
	}
	
	public byte getRadarWarn(){
		byte warn;
		try {
			warn = commandBytes[25];
		} catch (Exception e) {
			e.printStackTrace();
			warn = 0;
		}
		return warn;
	}
	
	public byte getDistance(){
		byte distance;
		try {
			distance= commandBytes[26];
		} catch (Exception e) {
			e.printStackTrace();
			distance = 0;
		}
		return distance;
	}
	
	public byte getRoadStatus(){
		byte roadStatus;
		try {
			roadStatus = commandBytes[27];
		} catch (Exception e) {
			e.printStackTrace();
			roadStatus = 0;
		}
		return roadStatus;
	}
	
	public byte getLight(){
		byte light;
		try {
			light = commandBytes[28];
		} catch (Exception e) {
			e.printStackTrace();
			light = 0;
		}
		return light;
	}
	
	public byte getRadarSpeed(){
		byte radarSpeed;
		try {
			radarSpeed = commandBytes[29];
		} catch (Exception e) {
			e.printStackTrace();
			radarSpeed = 0;
		}
		return radarSpeed;
	}
	
	public byte getFunctionNotice(){
		byte functionNotice;
		try {
			functionNotice = commandBytes[30];
		} catch (Exception e) {
			e.printStackTrace();
			functionNotice = 0;
		}
		return functionNotice;
	}
	
	public byte getSpeedDiff(){
		byte speedDiff;
		try {
			speedDiff = commandBytes[31];
		} catch (Exception e) {
			e.printStackTrace();
			speedDiff = 0;
		}
		return speedDiff;
	}
	
	public byte getDriveWarn(){
		byte driveWarn;
		try {
			driveWarn = commandBytes[33];
		} catch (Exception e) {
			e.printStackTrace();
			driveWarn = 0;
		}
		return driveWarn;
	}
	
	public byte getRadarSilent(){
		byte radarSilent;
		try {
			radarSilent = commandBytes[34];
		} catch (Exception e) {
			e.printStackTrace();
			radarSilent = 0;
		}
		return radarSilent;
	}
	
	public short getExceedSpeedStatus(){
		short exceedSpeedStatus;
		byte exceedSpeedBytes[] = new byte[2];
		try {
			// Byte 35 goes into the low half of a zero-filled two-byte buffer read little-endian,
			// so the short equals the unsigned byte: 0xC8 gives 200 rather than -56. A short frame
			// yields 25.
			exceedSpeedBytes[0] = commandBytes[35];
			ByteBuffer bb = ByteBuffer.wrap(exceedSpeedBytes);
	        // read the single byte as an unsigned value
	        bb.order(ByteOrder.LITTLE_ENDIAN);
	        exceedSpeedStatus = bb.getShort();
		} catch (Exception e) {
			e.printStackTrace();
			exceedSpeedStatus = 25;
		}
		return exceedSpeedStatus;
	}
	
	public byte getVolume(){
		byte volume;
		try {
			volume = commandBytes[36];
		} catch (Exception e) {
			e.printStackTrace();
			volume = 0;
		}
		return volume;
	}
	
	public byte getPictureMode(){
		byte pictureMode;
		try {
			pictureMode = commandBytes[37];
		} catch (Exception e) {
			e.printStackTrace();
			pictureMode = 0;
		}
		return pictureMode;
	}
	
	public byte getVolumeAdjust(){
		byte volumeAdjust;
		try {
			// Offsets 32 and 38 are read by none of the single-byte status getters, which jump
			// from 31 to 33 and from 37 to 39.
			volumeAdjust = commandBytes[39];
		} catch (Exception e) {
			e.printStackTrace();
			volumeAdjust = 0;
		}
		return volumeAdjust;
	}
	
	public byte getOverSpeedAdjust(){
		byte speedAdjust;
		try {
			speedAdjust = commandBytes[40];
		} catch (Exception e) {
			e.printStackTrace();
			speedAdjust = 0;
		}
		return speedAdjust;
	}
	
	public byte getWarnDistanceAlert(){
		byte warnDistanceAlert;
		try {
			warnDistanceAlert = commandBytes[41];
		} catch (Exception e) {
			e.printStackTrace();
			warnDistanceAlert = 0;
		}
		return warnDistanceAlert;
	}
	
	public byte getDisplayInterface(){
		byte interfaceByte;
		try {
			interfaceByte = commandBytes[42];
		} catch (Exception e) {
			e.printStackTrace();
			interfaceByte = 0;
		}
		return interfaceByte;
	}
	
	public byte getAlertMute(){
		byte alertMute;
		try {
			alertMute = commandBytes[43];
		} catch (Exception e) {
			e.printStackTrace();
			alertMute = 0;
		}
		return alertMute;
	}
	
	public short getAction(){
		short action;
		try {
			// getAction and getNACKInfo read the same short at 13-14 and both return -1 when the
			// frame is too short.
			action = CommandMethod.bytesToShort(commandBytes[13], commandBytes[14]);
		} catch (Exception e) {
			e.printStackTrace();
			action = -1;
		}
		return action;
	}
	
	// NACK information
	public short getNACKInfo(){
		short info;
		try {
			info = CommandMethod.bytesToShort(commandBytes[13], commandBytes[14]);
		} catch (Exception e) {
			e.printStackTrace();
			info = -1;
		}
		return info;
	}
	/**
	 * Update information
	 */
	
	public int getFilePoint(){
		int filePoint;
		try {
			// The file point is the 4-byte int at 15-18, just after the short at 13-14; it is 0 on
			// a short frame.
			filePoint = CommandMethod.bytesToInt(commandBytes[15], commandBytes[16], commandBytes[17], commandBytes[18]);
		} catch (Exception e) {
			e.printStackTrace();
			filePoint = 0;
		}
		return filePoint;
	}
	
	private short getDataLength(){
		short length;
		
		try {
			// Bytes 19-20 give how many version bytes follow at offset 24; the result is 0 on a
			// short frame.
			length = CommandMethod.bytesToShort(commandBytes[19], commandBytes[20]);
		} catch (Exception e) {
			e.printStackTrace();
			length = 0;
		}
		return length;
		
	}
	
	private byte[] getNowUpdateVersion(){
		short length = getDataLength();
		// A negative length becomes an empty array. If the frame ends before 24+length, arraycopy
		// throws before copying anything, leaving a zero-filled array of the requested size.
		byte[] version = new byte[Math.max(length, 0)];
		try {
			System.arraycopy(commandBytes, 24, version, 0, version.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return version;
	}
	
	/**
	 * Compares the first length bytes of the given array with the frame's version bytes. A
	 * negative length returns false. A given array shorter than length makes the copy fail and
	 * leaves version all zeros, so it then matches only a zero-filled frame version.
	 */
	public boolean checkNowUpdateVersion(byte[] nowUpdateVersion){
		short length = getDataLength();
		if (length < 0)
			return false;
		byte[] version = new byte[length];
		try {
			System.arraycopy(nowUpdateVersion, 0, version, 0, length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Comparing the Arrays.toString forms of both arrays is an element-by-element equality
		// check, the same result Arrays.equals would give here.
		if (Arrays.toString(version).equals(Arrays.toString(getNowUpdateVersion())))
			return true;
		else
			return false;
	}
	
}
