/*
 * Lets the user set a new password in one of two modes, chosen by the "IsLogin" flag in the
 * "AccountInfo" preferences. When logged in, the old password must be typed and replaces the
 * password in the SendData passed by the intent. When not logged in, that field is hidden and the
 * intent's password becomes the default password. Confirm validates the inputs and sends the
 * SendData through LoginTask. Backing out while not logged in, or tapping the previous icon at any
 * time, opens a dialog that can log in directly with the default password.
 */
package com.galrovel.gcd3000.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.asynctask.LoginTask;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.listener.OnTaskCompleted;
import com.galrovel.gcd3000.util.AlertStation;
import com.galrovel.gcd3000.util.Tool;

public class ModifyPwdActivity extends MyActivity implements OnTaskCompleted {

	private Context mContext;

	private ProgressBar mProgressBar;
	private EditText mOldPassword;
	private EditText mConfirmPassword;
	private EditText mPassword;
	private Button mConfirm;

	private SendData mSendData;
	private String sDefaultPwd;
	private boolean mIsLogin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pwd);

		mContext = this;

		// This extra must be present: the not-logged-in branch, the confirm path and the dialog
		// all read from it.
		mSendData = (SendData) getIntent().getSerializableExtra("ModifyPwdSendData");
		final SharedPreferences accountInfo = getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
		mIsLogin = accountInfo.getBoolean("IsLogin", false);
		Log.i("DEV_DEBUG", "Is Login = " + mIsLogin);
		
		setToolBarIconOnClickListener();
		
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
		mOldPassword = (EditText) findViewById(R.id.et_oldPwd);
		mConfirmPassword = (EditText) findViewById(R.id.et_ConfirmPwd);
		mPassword = (EditText) findViewById(R.id.et_Pwd);
		mConfirm = (Button) findViewById(R.id.btn_Confirm);

		if (mIsLogin) {
			mOldPassword.setVisibility(View.VISIBLE);
			sDefaultPwd = accountInfo.getString("password", "");
		} else {
			mOldPassword.setVisibility(View.GONE);
			sDefaultPwd = mSendData.Password;
		}

		mConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each failure path below enables the button again; after a request starts,
				// onTaskCompleted does it.
				v.setEnabled(false);
				if (Tool.checkNetworkStatus(mContext)) {
					String sOldPwd = mOldPassword.getText().toString().trim();
					String sNewPwd = mPassword.getText().toString().trim();
					String sConfirmPwd = mConfirmPassword.getText().toString().trim();
					
					/* Check password data. */
					if (sNewPwd.isEmpty() || sConfirmPwd.isEmpty() || (mIsLogin && sOldPwd.isEmpty())) {
						AlertStation.setAlertDialog(mContext, 12);
						v.setEnabled(true);
					} else if (!sNewPwd.equals(sConfirmPwd)) {
						AlertStation.setAlertDialog(mContext, 5);
						v.setEnabled(true);
					} else if (sNewPwd.length() < 4) {
						AlertStation.setAlertDialog(mContext, 4);
						v.setEnabled(true);
					} else {
						// This changes the object taken from the intent. When not logged in, it
						// keeps the password the intent brought.
						if (mIsLogin) {
							mSendData.Password = sOldPwd;
						}
						mSendData.NewPassword = sNewPwd;
						
						LoginTask modifyPwdTask = new LoginTask(mContext, mProgressBar, 10);
						modifyPwdTask.setListener((OnTaskCompleted) mContext);
						modifyPwdTask.execute(mSendData);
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
		getMenuInflater().inflate(R.menu.modify_pwd, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// When logged in, back behaves normally. Otherwise the dialog appears, and its negative
		// button, having no listener, only closes it and leaves the user on this screen.
		if (!mIsLogin) {
			/* Pop up the dialog for choice. */
			showDialog();
		} else {
			super.onBackPressed();
		}
	}
	
	/** Set the listener to the buttons of the header.
	 * In this activity, we have one button: previous button. */
	private void setToolBarIconOnClickListener() {
		/* Set the listener to the previous button in the header. */
		ImageView imgPrevious = (ImageView) findViewById(R.id.img_previous);
		// Unlike onBackPressed, the previous icon shows the dialog whatever the login state.
		imgPrevious.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/* Pop up the dialog for choice. */
				showDialog();
			}
		});
	}
	
	/** Show the dialog. */
	private void showDialog() {
		// The message is the string resource followed by the default password.
		String sMessage = mContext.getResources().getString(R.string.dialog_cancel_modify_pwd) + sDefaultPwd;
		
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.dialog_title_cancel_modify_pwd)
				.setMessage(sMessage)
				.setPositiveButton(R.string.btn_login_directly, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i("Icon Click", "直接登入");
						/* Save the default password. */
						SharedPreferences accountInfo = mContext.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = accountInfo.edit();
						// The default password is stored as the account password before the login
						// request starts; apply writes it in the background.
						editor.putString("password", sDefaultPwd);
						editor.apply();
						
						/* Send login information to server. */
						SendData sendData = new SendData();
						sendData.Action = "Login";
						sendData.V = Tool.getTodayMd5Code();
						sendData.Password = sDefaultPwd;
						// A fresh SendData is built, so only the phone comes from the intent's
						// data and no NewPassword is sent.
						sendData.Phone = mSendData.Phone;
						sendData.Modify = "0";
						sendData.DeviceId = Tool.getDeviceId();
						
						LoginTask loginTask = new LoginTask(mContext, mProgressBar, 10);
						loginTask.setListener((OnTaskCompleted) mContext);
						loginTask.execute(sendData);
					}
				})
				.setNegativeButton(R.string.btn_dialog_no, null)
				.show();
	}

	@Override
	public void onTaskCompleted(ReceiveData receiveData) {
		// Only the confirm button is enabled again; the received data is not used here.
		mConfirm.setEnabled(true);
	}

}
