/*
 * Runs the SMS verification screen for either sign-up or password reset, choosing between them by
 * the IsFromForgetTask flag stored in the "SmsCert" preferences together with the phone, name,
 * password and current SMS token. Resend rebuilds a Forget or Signup request and runs the matching
 * async task. Confirm sends the typed code with the token as an "SMS" request through
 * SendConfirmCodeTask. Both buttons stay disabled while a request runs, and onTaskCompleted
 * re-enables them and keeps any new token the server returns.
 */
package com.galrovel.gcd3000.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.asynctask.ForgetPwdTask;
import com.galrovel.gcd3000.asynctask.SendConfirmCodeTask;
import com.galrovel.gcd3000.asynctask.SignUpTask;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.listener.IconOnClickListener;
import com.galrovel.gcd3000.listener.OnTaskCompleted;
import com.galrovel.gcd3000.util.AlertStation;
import com.galrovel.gcd3000.util.Tool;

public class SmsCerificationActivity extends MyActivity implements OnTaskCompleted{

	private Context mContext;
	private EditText mCode;
	private TextView mHint;
	private Button mResend;
	private Button mConfirm;
	private ProgressBar mProgressBar;
	
	/**
	 * Sent with each confirm request. It starts from the preferences and is replaced in
	 * onTaskCompleted whenever a response carries a token.
	 */
	private String sSmsToken = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_cerification);
		
		mContext = this;
		// These values are read once, when the activity is created. The click listeners capture
		// them as finals, so later changes to the preferences are not seen here, except for the
		// token, which is kept in a field.
		SharedPreferences sp = getSharedPreferences("SmsCert", Context.MODE_PRIVATE);
		sSmsToken = sp.getString("sms_token", "");
		final String phone = sp.getString("phone", "");
		final String name = sp.getString("name", "");
		final String pwd = sp.getString("password", "");
		final boolean isFromForget = sp.getBoolean("IsFromForgetTask", false);
		
		// set tool bar
		setToolBarIconOnClickListener();
		
		mCode = (EditText) findViewById(R.id.et_Code);
		mHint = (TextView) findViewById(R.id.tv_Hint);
		mResend = (Button) findViewById(R.id.btn_ResendCert);
		mConfirm = (Button) findViewById(R.id.btn_Confirm);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
		
		// set hint
		String str = getResources().getString(R.string.tv_has_send_to_phone);
		// String.replace works on literal text, not a regex, so the ^ and $ are part of the
		// placeholder text and are not anchors. Every occurrence of that text is swapped for the
		// phone number.
		str = str.replace("^phone$", phone);
		mHint.setText(str);
		
		/**
		 * set resend sms certification OnClickListener
		 */
		mResend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Both buttons are disabled so that a resend and a confirm cannot overlap. On a
				// network failure they are re-enabled below; otherwise the task callbacks
				// re-enable them.
				v.setEnabled(false);
				mConfirm.setEnabled(false);
				
				SendData sendData = new SendData();
				if (isFromForget){ // forget password task
					sendData.Action = "Forget";
					sendData.V = Tool.getTodayMd5Code();
					sendData.Phone = phone;
				}else{ // signup task
					sendData.Action = "Signup";
					sendData.V = Tool.getTodayMd5Code();
					sendData.Sms = "1";
					sendData.Phone = phone;
					sendData.Name = name;
					sendData.Password = pwd;
					sendData.Country = "TW";
				}
				
				if(Tool.checkNetworkStatus(mContext)) {
					if (isFromForget){
						// Only the forget branch also overrides onComplete to re-enable the
						// buttons. The sign-up branch relies on the onTaskCompleted listener
						// alone.
						ForgetPwdTask fpTask = new ForgetPwdTask(mContext, mProgressBar, true){
							@Override
							public void onComplete(){
								v.setEnabled(true);
								mConfirm.setEnabled(true);
							}
						};
						fpTask.setListener((SmsCerificationActivity) mContext);
						fpTask.execute(sendData);
					}else{
						SignUpTask suTask  = new SignUpTask(mContext, mProgressBar, true);
						suTask.setListener((SmsCerificationActivity) mContext);
						suTask.execute(sendData);
					}
				}else
				{
					AlertStation.setAlertDialog(mContext, 0);
					v.setEnabled(true);
					mConfirm.setEnabled(true);
				}
			}
		});
		
		/**
		 * set confirm OnClickListener
		 */
		mConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				mResend.setEnabled(false);
				
				if(Tool.checkNetworkStatus(mContext)) {
					
					String code = mCode.getText().toString().trim();
					
					// Only codes of exactly four characters after trimming are sent. For example,
					// " 1234 " becomes "1234" and passes, while "123" or "12345" raise an alert
					// and re-enable both buttons.
					if (code.isEmpty() || code.length() != 4){
						AlertStation.setAlertDialog(mContext, 24);
						v.setEnabled(true);
						mResend.setEnabled(true);
					}
					else{
						
						// The input box is cleared before the request goes out, so another attempt
						// needs the code typed again.
						mCode.setText("");
						SendData sendData = new SendData();
						sendData.Action = "SMS";
						sendData.V = Tool.getTodayMd5Code();
						sendData.SmsToken = sSmsToken;
						sendData.SmsPass = code;
						sendData.Password = pwd;
						sendData.Phone = phone;
						
						// isFromForget is passed through so the task is told whether this is a
						// reset or a sign-up.
						SendConfirmCodeTask scTask = new SendConfirmCodeTask(mContext, mProgressBar, isFromForget);
						scTask.setListener((SmsCerificationActivity) mContext);		
						scTask.execute(sendData);
					}
				}else
				{
					AlertStation.setAlertDialog(mContext, 0);
					v.setEnabled(true);
					mResend.setEnabled(true);
				}
			}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sms_cerification, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTaskCompleted(ReceiveData receiveData) {
		// A null result still reaches the re-enabling below. The token is replaced only when the
		// response carries one.
		if (receiveData != null){ // resend sms token
			if(receiveData.SmsToken != null){
				sSmsToken = receiveData.SmsToken;
			}
		}
		mResend.setEnabled(true);
		mConfirm.setEnabled(true);
	}
	
	/**
	 * set tool bar icon OnClickListener (previous)
	 */
	private void setToolBarIconOnClickListener(){
		ImageView imgPrevious = (ImageView) findViewById(R.id.img_previous);
		imgPrevious.setOnClickListener(new IconOnClickListener(R.id.img_previous, this));
	}
	
	@Override
	protected void onResume() {
		// Both buttons are re-enabled on every return to the screen, which clears any disabled
		// state left over from before the user left.
		mResend.setEnabled(true);
		mConfirm.setEnabled(true);
		super.onResume();
	}
}
