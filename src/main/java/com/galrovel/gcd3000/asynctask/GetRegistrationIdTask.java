/*
 * Registers the device with Google Cloud Messaging in the background, saves the returned id in the
 * private AccountInfo preferences, then notifies the optional listener on the UI thread.
 */
package com.galrovel.gcd3000.asynctask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galrovel.gcd3000.listener.OnTaskCompleted;

public class GetRegistrationIdTask extends AsyncTask<Void, Void, String>
{
	private Context mContext;
	private GoogleCloudMessaging mGCM;
	private OnTaskCompleted mListener;
	
	public GetRegistrationIdTask(Context context) {
		this.mContext = context;
	}
	
	public void setListener(OnTaskCompleted listener) {
		this.mListener = listener;
	}
	
	@Override
	protected String doInBackground(Void... params)
	{	
		String registrationId = "";
		try {
	        // Kept in mGCM, so the instance is fetched at most once per task object.
	        if (mGCM == null) {
	        	mGCM = GoogleCloudMessaging.getInstance(mContext);
	        }

	        registrationId = mGCM.register("YOUR_GCM_SENDER_ID");
	        storeRegistrationId(registrationId);
	        
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return registrationId;
	}
	
	@Override
	protected void onPostExecute(String registrationId) {
		
		if (mListener != null)
			mListener.onTaskCompleted(null);
		
		super.onPostExecute(registrationId);
	}
	
	private void storeRegistrationId(String registrationId) {
		final SharedPreferences prefs = mContext.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KeyRegistrationId", registrationId);
		// apply commits to memory at once and writes to disk asynchronously, so the method returns
		// before the value is persisted.
		editor.apply();
	}
}
