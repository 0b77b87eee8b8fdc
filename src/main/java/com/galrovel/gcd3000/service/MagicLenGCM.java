package com.galrovel.gcd3000.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class MagicLenGCM {

	public static enum PlayServicesState {
		SUPPROT, NEED_PLAY_SERVICE, UNSUPPORT
	}

	public static enum GCMState {
		PLAY_SERVICES_NEED_PLAY_SERVICE, PLAY_SERVICES_UNSUPPORT, NEED_REGISTER, AVAILABLE
	}

	public interface MagicLenGCMListener {
		public void gcmRegistered(boolean isRegisterSuccess,
				String registrationId);

		public boolean gcmSendRegistrationIdToAppServer(String registrationId);

	}

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private MagicLenGCMListener listener;

	private Activity activity;

	public static void sendLocalNotification(Context context,
			int notificationId, int iconId, String title, String text,
			String info, boolean autoClean, PendingIntent intent) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// 在Android進行通知處理，首先需要重系統哪裡獲得通知管理器NotificationManager，它是一個系統Service。
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context).setSmallIcon(iconId).setContentTitle(title)
				.setContentText(text).setAutoCancel(autoClean)
				.setContentInfo(info).setDefaults(Notification.DEFAULT_ALL);
		if (text.length() > 10) {
			builder.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(text));
		}
		builder.setContentIntent(intent);
		manager.notify(notificationId, builder.build());
	}

	public MagicLenGCM(Activity activity) {
		this(activity, null);
	}

	public MagicLenGCM(Activity activity, MagicLenGCMListener listener) {
		this.activity = activity;
		setMagicLenGCMListener(listener);
	}

	public Activity getActivity() {
		return activity;
	}

	public void setMagicLenGCMListener(MagicLenGCMListener listener) {
		this.listener = listener;
	}

	public GCMState startGCM() {
		return openGCM();
	}

	public GCMState openGCM() {
		switch (checkPlayServices()) {
		case SUPPROT:
			if (getRegistrationId().isEmpty()) {
				registerInBackground();
				return GCMState.NEED_REGISTER;
			} else {
				return GCMState.AVAILABLE;
			}
		case NEED_PLAY_SERVICE:
			return GCMState.PLAY_SERVICES_NEED_PLAY_SERVICE;
		default:
			return GCMState.PLAY_SERVICES_UNSUPPORT;
		}
	}

	/**
	 * 取得目前 Registration Id。 App 與 GCM 註冊成功後會有一個 Registration Id 供日後 GCM
	 * 發送推播使用，App 重開後可以從暫存直接取出來使用。
	 * 
	 * @return regId, if not found return empty string
	 */
	public String getRegistrationId() {
		final SharedPreferences prefs = getGCMPreferences();
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");

		if (registrationId.isEmpty())
			return "";

		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,Integer.MIN_VALUE);
		int currentVersion = getAppVersion();
		if (registeredVersion != currentVersion) {
			return "";
		}

		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	public int getAppVersion() {
		try {
			PackageInfo packageInfo = activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * @return the {@code SharedPreferences} named after the activity's class.
	 */
	private SharedPreferences getGCMPreferences() {
		return activity.getSharedPreferences(activity.getClass()
				.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	public PlayServicesState checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
				return PlayServicesState.NEED_PLAY_SERVICE;
			} else {
				return PlayServicesState.UNSUPPORT;
			}
		} else {
			return PlayServicesState.SUPPROT;
		}
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		new AsyncTaskRegister().execute();
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(String regId) {
		final SharedPreferences prefs = getGCMPreferences();
		int appVersion = getAppVersion();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.apply();
	}

	private final class AsyncTaskRegister extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String msg = "";
			try {
				GoogleCloudMessaging gcm = GoogleCloudMessaging
						.getInstance(activity);
				String regid = gcm.register(SENDER_ID);
				if (regid == null || regid.isEmpty()) {
					return "";
				}
				msg = regid;

				// Persist the regID - no need to register again.
				storeRegistrationId(regid);

				// Drop the regID again if the app server did not accept it.
				if (listener != null
						&& !listener.gcmSendRegistrationIdToAppServer(regid)) {
					storeRegistrationId("");
					msg = "";
				}
			} catch (IOException ex) {
				msg = "";
			}
			return msg;
		}

		@Override
		protected void onPostExecute(String result) {
			if (listener != null)
				listener.gcmRegistered(!result.isEmpty(), result);
		}

	}

}
