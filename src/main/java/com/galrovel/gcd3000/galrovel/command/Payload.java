/*
 * Builds a payload body: command type and subtype as shorts, one message-type byte, then the
 * parameter bytes, in the order DecodeCommand reads them back from offset 8.
 */
package com.galrovel.gcd3000.galrovel.command;

import com.galrovel.gcd3000.galrovel.command.method.CommandMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Payload {
	
	private byte[] commandType;
	private byte[] commandSubType;
	private byte messageType;
	private Parameters parameters;
	
	/**
	 * action becomes the command type and command becomes the subtype.
	 */
	public Payload(short action, short command, byte messageType, Parameters parameters){
		commandType = CommandMethod.shortToBytes(action);
		commandSubType = CommandMethod.shortToBytes(command);
		this.messageType = messageType;
		this.parameters = parameters;
	}
	
	public byte[] getBytes(){
		byte[] payload = new byte[]{};
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			bos.write(commandType);
			bos.write(commandSubType);
			bos.write(messageType);
			// parameters must be non-null; the NullPointerException from a null one is not caught
			// by the IOException handler.
			bos.write(parameters.getBytes());
			payload = bos.toByteArray();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return payload;
	}
}
