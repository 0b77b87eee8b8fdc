package com.galrovel.gcd3000.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Receives push messages and hands them to GcmIntentService while holding a wake lock. The
 * service releases it with completeWakefulIntent(intent) when it is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly target GcmIntentService; the received extras travel with the copy.
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		Intent service = new Intent(intent);
		service.setComponent(comp);
		startWakefulService(context, service);
		setResultCode(Activity.RESULT_OK);
	}
}
