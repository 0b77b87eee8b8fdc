/*
 * Landing screen with sign-in and sign-up buttons. Both buttons first check the "SmsCert"
 * preferences: if an SMS token is stored and its saved time is under 20 minutes old, either button
 * opens SmsCerificationActivity instead of the login or sign-up screen. Pressing back sends a user
 * who is not logged in, according to the "AccountInfo" preferences, to MainActivity instead of
 * leaving.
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

import com.galrovel.gcd3000.R;

public class WelcomeActivity extends MyActivity {

	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		mContext = this;
		
		final SharedPreferences sp = getSharedPreferences("SmsCert", Context.MODE_PRIVATE);
		/**
		 * set sign in OnClickListener
		 */
		Button btnSignIn = (Button) findViewById(R.id.btn_SignIn);
		btnSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				String token = sp.getString("sms_token", "");
				long time = sp.getLong("GetSmsTokenTime", 0);
				long diffTime = System.currentTimeMillis() - time;
				// 1200000 ms is 20 minutes. With no stored time, the default of 0 makes the
				// difference huge, so the check fails and the login screen opens. A non-empty
				// token alone is not enough.
				if (!token.isEmpty() && diffTime < 1200000){ // jump to sms certification page
					Intent intent = new Intent(mContext, SmsCerificationActivity.class);
					Bundle bundle = new Bundle();
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				}else{
					Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
					// FLAG_ACTIVITY_NO_HISTORY keeps the login screen out of the back stack once
					// the user leaves it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
				}
				v.setEnabled(true);
			}
		});
		
		/**
		 * set sign up OnClickListener
		 */
		Button btnSignUp = (Button) findViewById(R.id.btn_SignUp);
		btnSignUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				String token = sp.getString("sms_token", "");
				long time = sp.getLong("GetSmsTokenTime", 0);
				long diffTime = System.currentTimeMillis() - time;
				// This is the same 20-minute token check as for sign-in, so a pending verification
				// resumes whichever button is pressed.
				if (!token.isEmpty() && diffTime < 1200000){// jump to sms certification page	
					Intent intent = new Intent(mContext, SmsCerificationActivity.class);
					Bundle bundle = new Bundle();
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				}else{
					Intent intent = new Intent(WelcomeActivity.this, SignUpActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
				}
				v.setEnabled(true);
			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.welcome, menu);
		// Returning false means the inflated menu is not shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		return super.onOptionsItemSelected(item);
	}
	
	@Override 
    public void onBackPressed() { 
		SharedPreferences preference = getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
	    boolean isLogin = preference.getBoolean("IsLogin", false);
	    
	    // jump to main activity when not logged
	    if (!isLogin){
	    	Intent intentMain = new Intent(this, MainActivity.class);
			intentMain.putExtra("IsFromWelcomeActivity", true);
			// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainActivity in
			// the task. The IsFromWelcomeActivity extra marks where the launch came from.
			intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentMain);
	    }else{
	    	super.onBackPressed(); 
	    }
	}
}
