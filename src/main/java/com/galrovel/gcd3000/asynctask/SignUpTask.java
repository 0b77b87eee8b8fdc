/*
 * Sends a sign-up request in the background and reacts to the server's reply on the UI thread.
 * doInBackground turns the first SendData into a form, posts it to GlobalResource.ApiUrl and
 * parses status, message and error from the JSON reply. When the reply carries an sms token, it
 * also stores the phone, password, name, country, token and the current time in the SmsCert
 * preferences. onPostExecute hides the progress bar and branches on the result: a retry dialog,
 * the SMS certification screen, a login prompt, a resend task or an alert. The retry and resend
 * paths reuse mSendData, which is set only inside doInBackground.
 */
package com.galrovel.gcd3000.asynctask;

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
import com.galrovel.gcd3000.data.LogTag;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.listener.OnTaskCompleted;
import com.galrovel.gcd3000.util.AlertStation;
import com.galrovel.gcd3000.util.Tool;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpTask extends AsyncTask<SendData, Void, ReceiveData> {
	
	/**
	 * Used to open the preferences, build dialogs and start activities.
	 */
	private Context mContext;
	/**
	 * Optional; shown while the request runs and handed on to any follow-up task.
	 */
	private ProgressBar mProgressBar;
	/**
	 * The request that was last sent. The retry and resend tasks execute this same object again.
	 */
	private SendData mSendData;
	/**
	 * Optional callback. It is copied onto every follow-up task, so the same listener sees the
	 * final outcome.
	 */
	private OnTaskCompleted mListener;
	/**
	 * In resend mode the request's Sms field is forced to SmsResend. On success the certification
	 * screen opens only when no listener is set.
	 */
	private boolean mIsResend = false;
	
	public SignUpTask( Context context )
	{
		mContext = context ;
	}
	
	public SignUpTask( Context context, ProgressBar progressBar )
	{
		mContext = context ;
		mProgressBar = progressBar;
	}
	
	/**
	 * Used for follow-up tasks, which always pass true so that the server is asked to resend.
	 */
	public SignUpTask( Context context, ProgressBar progressBar, boolean isResend )
	{
		mContext = context ;
		mProgressBar = progressBar;
		mIsResend = isResend;
	}
	
	/**
	 * Read in onPostExecute and in the dialog buttons, so it must be set before the task finishes.
	 */
	public void setListener( OnTaskCompleted listener )
	{
		mListener = listener;
	}
	
	@Override
	protected void onPreExecute ()
	{
		// Both task types accept a null bar, so every use of it is guarded.
		if( mProgressBar != null )
			mProgressBar.setVisibility( View.VISIBLE );
			
		super.onPreExecute();
	}

	@Override
	protected ReceiveData doInBackground(SendData... params) {
		
		// Stays null unless a reply arrives and parses fully; onPostExecute treats null as a
		// failed send.
		ReceiveData result = null;
		
		if( params != null )
		{
			// This writes to the caller's own object, which is also kept in mSendData. Later
			// retries from this task therefore stay in resend mode.
			if( mIsResend )
				params[0].Sms = SendData.SmsResend;
			
			mSendData = params[0];
			// Only params[0] is read. Its fields are sent under the SendData key names, for
			// example Phone under "phone".
			HashMap<String, String> postData = new HashMap<String, String>();
			postData.put(SendData.KeyAction, params[0].Action);
			postData.put(SendData.KeyPhone, params[0].Phone);
			postData.put(SendData.KeyPassword, params[0].Password);
			postData.put(SendData.KeyCountry, params[0].Country);
			postData.put(SendData.KeySms, params[0].Sms);
			postData.put(SendData.KeyV, params[0].V);
			postData.put(SendData.KeyName, params[0].Name);

			// A null reply skips parsing and leaves result null.
			String queryResult = Tool.sendHttpPostAndGetData( postData, GlobalResource.ApiUrl );
			
			if( queryResult != null )
			{
				try {
					// The editor is opened before parsing but written only when a token is
					// present.
					SharedPreferences.Editor editor = mContext.getSharedPreferences( GlobalResource.KeySmsCert, Context.MODE_PRIVATE ).edit();
					
					JSONObject jsonData = new JSONObject( queryResult );
					
					ReceiveData receiveData = new ReceiveData();
					receiveData.Status = jsonData.getString( ReceiveData.KeyStatus );
					receiveData.Message = jsonData.getString( ReceiveData.KeyMessage );
					// The error code arrives as a string and is converted, so "3" becomes 3.
					receiveData.Error = Integer.valueOf( jsonData.getString( ReceiveData.KeyError ) );
					
					// A token means the server sent an SMS. The credentials and the token are
					// saved alongside the time of receipt in milliseconds.
					if( jsonData.has(ReceiveData.KeySmsToken) )
					{
						receiveData.SmsToken = jsonData.getString( ReceiveData.KeySmsToken );
						
						editor.putString( SendData.KeyPhone, params[0].Phone );
						editor.putString( SendData.KeyPassword, params[0].Password );
						editor.putString( SendData.KeyName, params[0].Name );
						editor.putString( SendData.KeyCountry, params[0].Country );
						editor.putString( ReceiveData.KeySmsToken, receiveData.SmsToken );
						editor.putLong( GlobalResource.KeyGetSmsTokenTime, System.currentTimeMillis() );
						// apply writes asynchronously, so the background thread does not wait on
						// disk.
						editor.apply();
					}
					
					// Only hand back a result once it has been parsed completely
					result = receiveData;
				} catch (JSONException e) {
					// Malformed JSON leaves result null, which leads to the failure dialog.
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute ( ReceiveData result )
	{
		if( mProgressBar != null )
			mProgressBar.setVisibility(View.INVISIBLE);
		
		if( result == null )
		{
			// No reply or an unparsable reply: the user is offered a retry, and the negative
			// button passes null to the listener.
			Log.e( LogTag.ErrorTag , "Error msg : return data is null" );
			setAlertDialog( GlobalResource.AlertCode_SendSignUpFail, null );
		}
		else if( result.Status.equals(ReceiveData.StatusFail) && result.Error == 0 )
		{
			// Reached only when the status is fail and the error is 0. A fail status with a
			// nonzero code goes to the switch instead.
			Log.e( LogTag.ErrorTag , "Error msg : " + result.Message );
			setAlertDialog( GlobalResource.AlertCode_SendSignUpFail, result );
		}
		else 
		{
			// Codes share numbers across requests, so each case uses the sign-up name for its
			// value. For example, error 3 is ErrHasBeenSignedUpButNotCert and starts a resend.
			// Codes without a case only hide the progress bar.
			switch( result.Error )
			{
				case ReceiveData.NoErr:
					// On a resend the listener, when present, replaces navigation. On a first
					// sign-up the listener is told and the certification screen always opens.
					if( mIsResend )
					{
						if( mListener == null )
						{
							Intent intentToCert = new Intent( mContext , SmsCerificationActivity.class );
						    // The bundle is empty; the intent carries no extras.
						    Bundle bundle = new Bundle();
						    intentToCert.putExtras( bundle );
						    mContext.startActivity( intentToCert );
						}
						else
							mListener.onTaskCompleted( result );
					}
					else
					{
						if( mListener != null )
							mListener.onTaskCompleted( result );
						Intent intentToCert = new Intent( mContext , SmsCerificationActivity.class );
					    Bundle bundle = new Bundle();
					    intentToCert.putExtras( bundle );
					    mContext.startActivity( intentToCert );
					}
					
					break;
					
				case ReceiveData.ErrHasBeenSignedUpAndHasBeenCert:
					setAlertDialog( GlobalResource.AlertCode_HasBeenSignedUp, result );
					break;
					
				case ReceiveData.ErrHasBeenSignedUpButNotCert:
					// Sends the same request again with Sms set to SmsResend. It shares this
					// task's progress bar and listener.
					SignUpTask resendTask = new SignUpTask( mContext, mProgressBar, true );
					if( mListener != null )
						resendTask.setListener( mListener );
					resendTask.execute( mSendData );
					break;
					
				case ReceiveData.ErrSendOver3Times:
					// Uses the shared AlertStation helper rather than the local dialog builder.
					AlertStation.setAlertDialog( mContext, GlobalResource.AlertCode_SendOver3Times );
					if( mListener != null )
						mListener.onTaskCompleted( result );
					break;
			}
		}
		
		super.onPostExecute(result);
	}
	
	/**
	 * Only the two codes below add a message and buttons. receiveData is final so the button
	 * listener can pass it on, and it may be null.
	 */
	private void setAlertDialog( int alertCode, final ReceiveData receiveData )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
		switch( alertCode )
		{
			case GlobalResource.AlertCode_HasBeenSignedUp:
				builder.setPositiveButton( R.string.btn_dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intentToLogInPage = new Intent(mContext , LoginActivity.class);
						// CLEAR_TOP reuses a login activity already on the stack by closing the
						// activities above it.
						intentToLogInPage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mContext.startActivity(intentToLogInPage);
					}
				});
				builder.setMessage( R.string.dialog_has_benn_signed_up );
				break;
				
			case GlobalResource.AlertCode_SendSignUpFail:
				builder.setPositiveButton( R.string.btn_dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// V is regenerated before the retry. The retry runs in resend mode on the
						// same request object.
						mSendData.V = Tool.getTodayMd5Code();
						SignUpTask retryTask = new SignUpTask( mContext, mProgressBar, true );
						if( mListener != null )
							retryTask.setListener( mListener );
						retryTask.execute( mSendData );
					}
				});
				builder.setNegativeButton( R.string.btn_dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Declining ends the flow by handing the original result, possibly null,
						// to the listener.
						if( mListener != null )
							mListener.onTaskCompleted( receiveData );
					}
				});
				builder.setMessage( R.string.dialog_send_signup_fail );
				break;
		}
		
		builder.show();
	}
}
