/*
 * Accumulates a command's parameter bytes in order. Each add overload appends its value's encoding
 * to the end of the buffer and returns the same object, so calls can be chained; getBytes then
 * hands the result to Payload. The constants are one-byte direction codes.
 */
package com.galrovel.gcd3000.galrovel.command;

import com.galrovel.gcd3000.galrovel.command.method.CommandMethod;

import java.io.ByteArrayOutputStream;

public class Parameters {

	/**
	 * Drive Direction Parameter
	 */
	public static final byte UNKNOWN = 0x00;
	
	public static final byte KEEP_MIDDLE = 0x0C;
	public static final byte KEEP_LEFT = 0x1F;
	public static final byte KEEP_RIGHT = 0x1E;
	public static final byte STRAIGHT = 0x15;
	public static final byte TURN_LEFT = 0x17;
	public static final byte TURN_RIGHT = 0x16;
	
	public static final byte TURN_SHARP_LEFT = 0x23;
	public static final byte TURN_SHARP_RIGHT = 0x22;
	
	public static final byte TURN_SLIGHT_LEFT = 0x25;
	public static final byte TURN_SLIGHT_RIGHT = 0x24;
	
	public static final byte RETURN_LEFT = 0x21;
	public static final byte RETURN_RIGHT = 0x20;
	
	public static final byte END = 0x47;

	
	/**
	 * Roundabout codes run consecutively, so ROUNDABOUT_n is 0x28 + n (0x29 for 1, 0x34 for 12),
	 * and the LH set continues as 0x34 + n.
	 */
	public static final byte ROUNDABOUT_1 = 0x29;
	public static final byte ROUNDABOUT_2 = 0x2A;
	public static final byte ROUNDABOUT_3 = 0x2B;
	public static final byte ROUNDABOUT_4 = 0x2C;
	public static final byte ROUNDABOUT_5 = 0x2D;
	public static final byte ROUNDABOUT_6 = 0x2E;
	public static final byte ROUNDABOUT_7 = 0x2F;
	public static final byte ROUNDABOUT_8 = 0x30;
	public static final byte ROUNDABOUT_9 = 0x31;
	public static final byte ROUNDABOUT_10 = 0x32;
	public static final byte ROUNDABOUT_11 = 0x33;
	public static final byte ROUNDABOUT_12 = 0x34;
	
	public static final byte ROUNDABOUT_1_LH = 0x35;
	public static final byte ROUNDABOUT_2_LH = 0x36;
	public static final byte ROUNDABOUT_3_LH = 0x37;
	public static final byte ROUNDABOUT_4_LH = 0x38;
	public static final byte ROUNDABOUT_5_LH = 0x39;
	public static final byte ROUNDABOUT_6_LH = 0x3A;
	public static final byte ROUNDABOUT_7_LH = 0x3B;
	public static final byte ROUNDABOUT_8_LH = 0x3C;
	public static final byte ROUNDABOUT_9_LH = 0x3D;
	public static final byte ROUNDABOUT_10_LH = 0x3E;
	public static final byte ROUNDABOUT_11_LH = 0x3F;
	public static final byte ROUNDABOUT_12_LH = 0x40;
	
	
	
	public static final byte ENTER_HIGHWAY_RIGHT_LANE = 0x41;
	public static final byte ENTER_HIGHWAY_LEFT_LANE = 0x42;
	public static final byte LEAVE_HIGHWAY_RIGHT_LANE = 0x43;
	
	public static final byte LEAVE_HIGHWAY_LEFT_LANE = 0x44;
	public static final byte HIGHWAY_KEEP_RIGHT = 0x45;
	public static final byte HIGHWAY_KEEP_LEFT = 0x46;
	
	
	 
	private String TAG = getClass().getSimpleName();
	/**
	 * Starts empty and is replaced by a new, longer array on every successful add; getBytes
	 * returns this array itself, not a copy.
	 */
	private byte[] parameters;
	
	public Parameters(){
		parameters = new byte[]{};
	}
	
	/**
	 * Writes the current bytes and the new ones into a fresh stream, so each add costs time
	 * proportional to the total length. A null or empty array leaves the content unchanged, and if
	 * a write throws, the old array is kept.
	 */
	public Parameters add(byte[] newBytes){
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			bos.write(parameters);
			if (newBytes != null && newBytes.length > 0)
				bos.write(newBytes);
			parameters = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return this;
	}
	
	/**
	 * Appends exactly one byte. Java picks this overload only for byte-typed arguments such as the
	 * constants above; an int literal like add(5) resolves to add(int) and appends the
	 * intToByteArray encoding instead.
	 */
	public Parameters add(byte newBytes){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			bos.write(parameters);
			bos.write(newBytes);
			parameters = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return this;
	}
	
	/**
	 * Appends whatever CommandMethod.shortToBytes produces, so the byte order follows that helper.
	 */
	public Parameters add(short newBytes){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			bos.write(parameters);
			bos.write(CommandMethod.shortToBytes(newBytes));
			parameters = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return this;
	}
	
	public Parameters add(int newBytes){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			bos.write(parameters);
			bos.write(CommandMethod.intToByteArray(newBytes));
			parameters = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return this;
	}
	
	public byte[] getBytes(){
		return parameters;
	}
	
}
