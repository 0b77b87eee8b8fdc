/*
 * Collects a phone number and password and sends a login request through LoginTask, but first
 * checks the SMS token saved in the "SmsCert" preferences: a token saved less than 20 minutes ago
 * sends the user to SmsCerificationActivity instead. The forgot-password link applies the same
 * 20-minute test to choose between SmsCerificationActivity and ForgetPwdActivity. The login button
 * is disabled on each click and enabled again either at once, on any path that starts no task, or
 * by onTaskCompleted once LoginTask reports back to this activity as its listener.
 */
package com.galrovel.gcd3000.activity;

import android.content.Context;
import android.content.Intent;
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
import com.galrovel.gcd3000.asynctask.LoginTask;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.listener.IconOnClickListener;
import com.galrovel.gcd3000.listener.OnTaskCompleted;
import com.galrovel.gcd3000.util.AlertStation;
import com.galrovel.gcd3000.util.Tool;

public class LoginActivity extends MyActivity implements OnTaskCompleted {
	
	private Context mContext;

	private ProgressBar mProgressBar;
	private EditText mPhone;
	private EditText mPassword;
	private Button mLogin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		mContext = this;
		
		setToolBarIconOnClickListener();
		
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
		mPhone = (EditText) findViewById(R.id.et_Phone);
		mPassword = (EditText) findViewById(R.id.et_Pwd);
		mLogin = (Button) findViewById(R.id.btn_Login);
		
		TextView forgetPwd = (TextView) findViewById(R.id.tv_ForgetPwd);
		// Declared final so both anonymous listeners can use it; the token and its time are read
		// on every click, not here, so a token saved after this screen opened is still seen.
		final SharedPreferences sp = getSharedPreferences("SmsCert", Context.MODE_PRIVATE);
		forgetPwd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/* Get GetSmsTokenTime and token. */
				String smsToken = sp.getString("sms_token", "");
				long getSmsTokenTime = sp.getLong("GetSmsTokenTime", 0L);
				
				if (!smsToken.isEmpty()) {
					// 1200000 ms is 20 minutes. A token saved 15 minutes ago gives 900000 and
					// opens SmsCerificationActivity; one saved 25 minutes ago gives 1500000 and
					// falls through. A missing time defaults to 0, so the difference is the whole
					// current epoch time and always exceeds the limit.
					long diffSmstime = System.currentTimeMillis() - getSmsTokenTime;
					if (diffSmstime < 1200000L) {
						Intent intent = new Intent(mContext, SmsCerificationActivity.class);
						// The bundle is empty, so the started activity receives no extras from
						// here.
						Bundle bundle = new Bundle();
						intent.putExtras(bundle);
						mContext.startActivity(intent);
					} else {
						Intent intent = new Intent(LoginActivity.this, ForgetPwdActivity.class);
						// With FLAG_ACTIVITY_NO_HISTORY, ForgetPwdActivity is not kept on the back
						// stack once the user leaves it.
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivity(intent);
					}
				} else {
					Intent intent = new Intent(LoginActivity.this, ForgetPwdActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
				}
			}
		});
		
		mLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabling the button blocks a double submit while a request may be running; each
				// branch that starts no task enables it again itself.
				v.setEnabled(false);
				
				/* Get GetSmsTokenTime and token. */
				String smsToken = sp.getString("sms_token", "");
				long getSmsTokenTime = sp.getLong("GetSmsTokenTime", 0L);
				
				if (!smsToken.isEmpty()) {
					long diffSmstime = System.currentTimeMillis() - getSmsTokenTime;
					if (diffSmstime < 1200000L) {
						Intent intent = new Intent(mContext, SmsCerificationActivity.class);
						Bundle bundle = new Bundle();
						intent.putExtras(bundle);
						mContext.startActivity(intent);
						v.setEnabled(true);
					} else {
						if (Tool.checkNetworkStatus(mContext)) {
							String sPhone = mPhone.getText().toString().trim();
							String sPwd = mPassword.getText().toString().trim();
							
							/* Check phone and password data. */
							if (sPhone.isEmpty() || sPwd.isEmpty()) {
								AlertStation.setAlertDialog(mContext, 12);
								v.setEnabled(true);
							} else if (!(sPhone.startsWith("09") && sPhone.length() == 10)) {
								AlertStation.setAlertDialog(mContext, 3);
								v.setEnabled(true);
							} else {
								SendData sendData = new SendData();
								sendData.Action = "Login";
								sendData.V = Tool.getTodayMd5Code();
								sendData.Password = sPwd;
								sendData.Phone = sPhone;
								sendData.Modify = "0";
								sendData.DeviceId = Tool.getDeviceId();
								
								LoginTask loginTask = new LoginTask(mContext, mProgressBar, 11);
								// The cast holds because mContext is this activity, which
								// implements OnTaskCompleted, so the result arrives in
								// onTaskCompleted below.
								loginTask.setListener((OnTaskCompleted) mContext);
								loginTask.execute(sendData);
							}
						} else {
							AlertStation.setAlertDialog(mContext, 0);
							v.setEnabled(true);
						}
					}
				} else if (Tool.checkNetworkStatus(mContext)) {
					String sPhone = mPhone.getText().toString().trim();
					String sPwd = mPassword.getText().toString().trim();
					
					/* Check phone and password data. */
					if (sPhone.isEmpty() || sPwd.isEmpty()) {
						AlertStation.setAlertDialog(mContext, 12);
						v.setEnabled(true);
					} else if (!(sPhone.startsWith("09") && sPhone.length() == 10)) {
						AlertStation.setAlertDialog(mContext, 3);
						v.setEnabled(true);
					} else {
						SendData sendData = new SendData();
						sendData.Action = "Login";
						sendData.V = Tool.getTodayMd5Code();
						sendData.Password = sPwd;
						sendData.Phone = sPhone;
						sendData.Modify = "0";
						sendData.DeviceId = Tool.getDeviceId();
						
						LoginTask loginTask = new LoginTask(mContext, mProgressBar, 11);
						loginTask.setListener((OnTaskCompleted) mContext);
						loginTask.execute(sendData);
					}
				} else {
					AlertStation.setAlertDialog(mContext, 0);
					v.setEnabled(true);
				}
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		// Returning false means the inflated menu is not displayed.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/** Set the listener to the buttons of the header.
	 * In this activity, we have one button: previous button. */
	private void setToolBarIconOnClickListener() {
		/* Set the listener to the previous button in the header. */
		ImageView imgPrevious = (ImageView) findViewById(R.id.img_previous);
		imgPrevious.setOnClickListener(new IconOnClickListener(
				R.id.img_previous, LoginActivity.this));
	}

	@Override
	public void onTaskCompleted(ReceiveData receiveData) {
		// Only enables the login button again; the received data is not examined here.
		mLogin.setEnabled(true);
	}

}
