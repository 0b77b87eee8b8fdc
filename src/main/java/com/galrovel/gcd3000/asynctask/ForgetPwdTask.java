/*
 * Requests a verification SMS for a phone number in the background. On success, it stores the
 * phone, the returned sms_token and the fetch time in the "SmsCert" shared preferences. On the UI
 * thread the result is routed in one of several ways: a null result, or a failure without an error
 * code, opens a retry dialog. Success either goes to the listener (resend mode) or starts
 * SmsCerificationActivity. Two known error codes show an alert and call the subclass's onComplete.
 * mSendData is captured in doInBackground and reused by onPostExecute and the retry button.
 */
package com.galrovel.gcd3000.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.activity.LoginActivity;
import com.galrovel.gcd3000.activity.SmsCerificationActivity;
import com.galrovel.gcd3000.data.GlobalResource;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.listener.OnTaskCompleted;
import com.galrovel.gcd3000.util.AlertStation;
import com.galrovel.gcd3000.util.Tool;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ForgetPwdTask extends AsyncTask<SendData, Void, ReceiveData>{

	private Context mContext;
	private OnTaskCompleted mListener;
	private ProgressBar mProgressBar;
	/**
	 * False unless the three-argument constructor sets it; it decides between the listener
	 * callback and starting the activity.
	 */
	private boolean mIsResend = false;
	/**
	 * Assigned in doInBackground before onPostExecute runs. The retry dialog mutates and resends
	 * this same object.
	 */
	private SendData mSendData;
	
	public ForgetPwdTask(Context context) {
		this.mContext = context;
	}
	
	public ForgetPwdTask(Context context,ProgressBar progressBar) {
		this.mContext = context;
		this.mProgressBar = progressBar;
	}
	
	public ForgetPwdTask(Context context,ProgressBar progressBar, boolean isResend) {
		this.mContext = context;
		this.mProgressBar = progressBar;
		this.mIsResend = isResend;
	}
	
	public void setListener(OnTaskCompleted listener) {
		this.mListener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		if(mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
		super.onPreExecute();
	}

	@Override
	protected ReceiveData doInBackground(SendData... params) {
		ReceiveData receiveData = null;
		if(params != null) {
			SharedPreferences smsCert = mContext.getSharedPreferences("SmsCert",Activity.MODE_PRIVATE);
			// The editor is created on every call, but apply is reached only on success, so
			// failures leave the stored token unchanged.
			SharedPreferences.Editor editor = smsCert.edit();
			mSendData = params[0];
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("action", params[0].Action);
			parameters.put("phone", params[0].Phone);
			parameters.put("v", params[0].V);
			parameters.put("token", params[0].SmsToken);
			
			String responseStr = Tool.sendHttpPostAndGetData(parameters, GlobalResource.ApiUrl);
			if(responseStr != null) {
				try {
					JSONObject response = new JSONObject(responseStr);
					ReceiveData parsed = new ReceiveData();
					parsed.Status = response.getString("status");
					parsed.Message = response.getString("message");
					// The error code arrives as a string and is parsed to an int, for example "0"
					// becomes 0, which is NoErr.
					parsed.Error = Integer.valueOf(response.getString("error"));
					if(parsed.Status.equals(ReceiveData.StatusSuccess) && parsed.Error == 0){
						parsed.SmsToken = response.getString("sms_token");
						editor.putString("phone", params[0].Phone);
						editor.putString("sms_token", parsed.SmsToken);
						// Milliseconds since the epoch, recording when this token was obtained.
						editor.putLong("GetSmsTokenTime", System.currentTimeMillis());
						editor.apply();
					}
					// Assigned only after every field parses, so a JSONException leaves the result
					// null and triggers the retry dialog.
					receiveData = parsed;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return receiveData;
	}

	@Override
	protected void onPostExecute(ReceiveData result) {
		if(mProgressBar != null) {
			mProgressBar.setVisibility(View.INVISIBLE);
		}
		if(result == null){
			Log.e("Error", "Error msg : return data is null");
			setAlertDialog(GlobalResource.AlertCode_SendSignUpFail);
		}
		else if(result.Status.equals(ReceiveData.StatusFail) && result.Error == 0){
			Log.e("Error", "Error msg : "+result.Message);
			setAlertDialog(GlobalResource.AlertCode_SendSignUpFail);
		}
		else {
			// Error codes other than the three listed fall to default and show nothing.
			switch (result.Error) {
			case ReceiveData.NoErr:
				if(mIsResend){
					// Resend mode requires setListener to have been called first.
					mListener.onTaskCompleted(result);
				}
				else{
					SharedPreferences smsCert = mContext.getSharedPreferences("SmsCert",Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = smsCert.edit();
					// Written to the same "SmsCert" preferences before the activity starts, so the
					// flag is in place when the activity reads them.
					editor.putBoolean("IsFromForgetTask", true);
					editor.apply();
					Intent i = new Intent(mContext,SmsCerificationActivity.class);
					Bundle b = new Bundle();
					b.putSerializable("SignUpReceiveData", result);
					b.putSerializable("SignUpSendData", mSendData);
					i.putExtras(b);
					mContext.startActivity(i);
				}
				break;
				
			case ReceiveData.ErrNoPhoneData:
				AlertStation.setAlertDialog(mContext, GlobalResource.AlertCode_NoPhoneData);
				// onComplete is called only for these two error alerts, not on success or retry.
				onComplete();
				break;
			
			case ReceiveData.ErrSendOver3Times:
				AlertStation.setAlertDialog(mContext, GlobalResource.AlertCode_SendOver3Times);
				onComplete();
				break;

			default:
				break;
			}
		}
		super.onPostExecute(result);
	}

	public abstract void onComplete();
	
	private void setAlertDialog(int type) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		switch (type) {
		case GlobalResource.AlertCode_SendSignUpFail:
			dialog.setPositiveButton(R.string.btn_dialog_yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Refreshes V with today's code before resending the same SendData.
					mSendData.V = Tool.getTodayMd5Code();
					// A fresh task is needed because an AsyncTask instance can execute only once.
					// Its onComplete forwards to this instance's, so the subclass still receives
					// the callback.
					ForgetPwdTask retryTask = new ForgetPwdTask(mContext, mProgressBar, mIsResend) {
						@Override
						public void onComplete() {
							ForgetPwdTask.this.onComplete();
						}
					};
					retryTask.setListener(mListener);
					retryTask.execute(mSendData);
				}
			});
			dialog.setNegativeButton(R.string.btn_dialog_no, null);
			dialog.setMessage(R.string.dialog_send_signup_fail);
			break;
		
		case GlobalResource.AlertCode_HasBeenSignedUp:
			dialog.setPositiveButton(R.string.btn_dialog_yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(mContext,LoginActivity.class);
					// CLEAR_TOP reuses an existing LoginActivity in the back stack and closes the
					// activities above it.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(i);
				}
			});
			dialog.setMessage(R.string.dialog_has_benn_signed_up);
			break;
		}
		
		dialog.show();
	}
}
