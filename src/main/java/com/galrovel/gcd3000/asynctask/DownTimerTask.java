/*
 * Each time the timer fires, sends the handler a message whose what field is the configured code,
 * so the tick is handled on the handler's thread.
 */
package com.galrovel.gcd3000.asynctask;

import android.os.Handler;
import android.os.Message;

import java.util.TimerTask;

public class DownTimerTask extends TimerTask {
	private final Handler handler;
	private final int handlerSetting;

	public DownTimerTask(Handler handler, int handlerSetting) {
		this.handler = handler;
		this.handlerSetting = handlerSetting;
	}

	@Override
	public void run() {
		Message message = handler.obtainMessage();
		message.what = handlerSetting;
		message.sendToTarget();
	}
}
