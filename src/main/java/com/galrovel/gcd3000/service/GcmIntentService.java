/*
 * Handles incoming push messages: onHandleIntent logs send-error and deleted types, and for
 * regular messages either posts a notification straight from the title and content extras or hands
 * the bundle to sendNotification. sendNotification reads message, status and gid from the bundle's
 * text, looks up the group with DbOperator, broadcasts the change, then calls showNotification,
 * which builds and posts a notification that opens MainActivity. The wake lock from
 * GcmBroadcastReceiver is released at the end of onHandleIntent, after the try block.
 */
package com.galrovel.gcd3000.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.activity.MainActivity;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.db.DbOperator;
import com.galrovel.gcd3000.galrovel.widgets.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    String TAG = getClass().getSimpleName();

	/**
	 * The name passed to IntentService labels its worker thread, where intents are handled one at
	 * a time.
	 */
	public GcmIntentService() {
		super("YOUR_GCM_PROJECT_NUMBER");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			// Any exception below, including JSON parse failures from sendNotification, is caught
			// here so the wake lock release after this block still runs.
			try {
				Log.v(TAG, "收到推播");
				/**
				 * Filter messages based on message type; any message type
				 * not handled here is ignored.
				 **/
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
						.equals(messageType)) {
					Log.v(TAG, "Send error: " + extras.toString());
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
						.equals(messageType)) {
					Log.v(TAG, "Deleted messages on server: "
							+ extras.toString());
					// If it's a regular GCM message, do some work.
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
						.equals(messageType)) {
					Log.v(TAG, "Received: " + extras.toString());
					// Post notification of received message.

					if (extras.getString("title") != null
							&& extras.getString("content") != null) {
						String msgTitle = extras.getString("title");
						Log.v(TAG, "title: " + msgTitle);
						String msgContent = extras.getString("content");
						Log.v(TAG, "content: " + msgContent);

						Intent i = new Intent(getApplicationContext(),
								MainActivity.class);
						// The intent is later wrapped in a PendingIntent, and this flag lets
						// MainActivity start from outside an existing activity task.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						showNotification(i, msgTitle, msgContent);
					} else {
						// Messages without both title and content are treated as status updates; a
						// bundle lacking message, status or gid makes parsing throw JSONException.
						sendNotification(extras);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Parse the pushed data, broadcast the change and post a notification.
	private void sendNotification(Bundle extras) throws JSONException,
			UnknownHostException, UnsupportedEncodingException {

		// Strips the word Bundle from the bundle's string form so the remaining bracketed text is
		// read as a JSON array; only its first element is used.
		JSONArray jsonArr = new JSONArray(extras.toString().replaceAll("Bundle", ""));
		JSONObject jsonObject = (JSONObject) jsonArr.get(0);

		ReceiveData rd = new ReceiveData();
		// The message is URL-decoded as UTF-8, so for example a%20b becomes "a b" and a plus sign
		// becomes a space.
		rd.Message = URLDecoder.decode(jsonObject.getString("message"),"UTF-8");
		rd.Status = jsonObject.getString("status");
		rd.Gid = jsonObject.getString("gid");

		Intent i = new Intent();
		Intent intent = null;
		DbOperator dbop = new DbOperator(this);
		// Only statuses 1, 2 and 3 broadcast the change and post a notification; any other status
		// leaves intent null and returns without doing either.
		if (rd.Status.equals("1") || rd.Status.equals("2")
				|| rd.Status.equals("3")) {
			intent = new Intent(this, MainActivity.class);
			intent.putExtra("GroupData", dbop.getGroup(rd.Gid));
			intent.putExtra("NotificationStatus", rd.Status);
			intent.putExtra("NotificationMsg", rd.Message);

			i.putExtra("Gid", rd.Gid);
			i.putExtra("NotificationStatus", rd.Status);
			i.putExtra("NotificationMsg", rd.Message);
			// Receivers of this action get the gid, while the notification's intent carries the
			// full group read from the database.
			i.setAction("GetDestinationOrWayPointChangeInfo");
			this.sendBroadcast(i);
		}
		if (intent == null)
			return;
		showNotification(intent, rd.Message, "");
	}

	private void showNotification(Intent intent, String title, String text) {
		Bitmap bigIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher);
		// Request code 0 with FLAG_UPDATE_CURRENT means each new notification replaces the extras
		// of the previous pending intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26; creating the push channel id again on each call does
		// not add a duplicate channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotificationManager.createNotificationChannel(new NotificationChannel("push",
					getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this, "push");
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setLargeIcon(bigIcon);
		builder.setTicker("new message");
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setAutoCancel(true);
		builder.setContentIntent(pendingIntent);
		// The pattern in milliseconds alternates wait and vibrate: wait 1000, vibrate 1000, wait
		// 1000, vibrate 1000, wait 1000.
		builder.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 });
		// Because the id is fixed at 1, a newer notification replaces an older one that is still
		// shown.
		mNotificationManager.notify(NOTIFICATION_ID, builder.build());
	}
}
