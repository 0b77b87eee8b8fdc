/*
 * Pairs a command byte array with an Android Handler; the bytes can be set only through the
 * constructor because their setter is private, while the handler can be replaced later.
 */
package com.galrovel.gcd3000.galrovel.item;

import android.os.Handler;

public class CommandItemInfo {
	private byte[] commandBytes;
	private Handler handler;

	public CommandItemInfo(byte[] commandBytes, Handler handler) {
		setCommandBytes(commandBytes);
		setHandler(handler);
	}

	public byte[] getCommandBytes() {
		return commandBytes;
	}

	private void setCommandBytes(byte[] commandBytes) {
		this.commandBytes = commandBytes;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
