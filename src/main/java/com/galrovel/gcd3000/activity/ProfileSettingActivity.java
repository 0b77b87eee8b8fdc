/*
 * Lets a signed-in user rename themselves, open the password change screen, and delete their
 * groups or account. Account data is read from the "AccountInfo" preferences into one SendData
 * that both the rename request and the password screen reuse, with Modify telling them apart.
 * Renaming runs LoginTask and ends in onTaskCompleted, which refreshes the hint and re-enables the
 * controls. The two delete buttons post the member id with DeleteInfoAsyncTask; result parses the
 * JSON reply, clears the stored account after a successful account deletion, and shows a dialog
 * that sends the user to sign-up in that case.
 */
package com.galrovel.gcd3000.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.asynctask.DeleteInfoAsyncTask;
import com.galrovel.gcd3000.asynctask.LoginTask;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.listener.DeleteInfoAsyncTaskListener;
import com.galrovel.gcd3000.listener.IconOnClickListener;
import com.galrovel.gcd3000.listener.OnTaskCompleted;
import com.galrovel.gcd3000.util.AlertStation;
import com.galrovel.gcd3000.util.Tool;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSettingActivity extends MyActivity implements OnTaskCompleted, DeleteInfoAsyncTaskListener {
	
	private Context mContext;
	
	private EditText mChangeName;
	private Button mChangePwd;
	private Button mSubmit;
	private TextView mHint;
	private ProgressBar mProgressBar;
	
	/**
	 * Shared request template: filled once from stored credentials, then mutated by each button,
	 * so Modify and NewName keep their last values between clicks.
	 */
	private SendData mSendData;
	
	private RelativeLayout cu_rl_connect;
	private Button cu_btn_deleteGroup;
	private Button cu_btn_deleteAccount;
	
	/**
	 * At most one notification dialog is tracked; a new one dismisses the previous one first.
	 */
	private AlertDialog mNotifyDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_setting);
		
		mContext = this;

		setToolBarIconOnClickListener();

		mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);

		mChangeName = (EditText) findViewById(R.id.et_Name);
		mChangePwd = (Button) findViewById(R.id.btn_ChangePwd);
		mSubmit = (Button) findViewById(R.id.btn_SaveSetting);
		mHint = (TextView) findViewById(R.id.tv_hint);
		
		cu_rl_connect = (RelativeLayout) findViewById(R.id.cu_rl_connect);
		cu_btn_deleteGroup = (Button) findViewById(R.id.cu_btn_deleteGroup);
		cu_btn_deleteAccount = (Button) findViewById(R.id.cu_btn_deleteAccount);

		// 讀取儲存在手機裡的帳號資料
		SharedPreferences sp = getSharedPreferences("AccountInfo", MODE_PRIVATE);
		String name = sp.getString("name", "");
		String pwd = sp.getString("password", "");
		String phone = sp.getString("phone", "");
		String token = sp.getString("token", "");
		// Final so the delete button listeners can capture the member id; it is "" when no account
		// is stored.
		final String mid = sp.getString("mid", "");
		
		setNameOnHint(name);
		
		// 準備要送的資料
		mSendData = new SendData();
		mSendData.Action = "Login";
		mSendData.Password = pwd;
		mSendData.V = Tool.getTodayMd5Code();
		mSendData.Phone = phone;
		mSendData.SmsToken = token;

		// 變更暱稱
		mSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All three inputs are locked while a rename is pending; every branch that does
				// not start a request unlocks them again, and onTaskCompleted unlocks them after
				// one.
				v.setEnabled(false);
				mChangePwd.setEnabled(false);
				mChangeName.setEnabled(false);
				if (Tool.checkNetworkStatus(mContext)) {
					String name = mChangeName.getText().toString().trim();
					// Trimmed first, so a name of only spaces counts as empty and no request is
					// sent.
					if (name.isEmpty()) {
						// 顯示 Alert 彈跳視窗
						AlertStation.setAlertDialog(mContext, 12);
						v.setEnabled(true);
						mChangePwd.setEnabled(true);
						mChangeName.setEnabled(true);
					} else {
						// 加入要送出的資料
						mSendData.Modify = "1";
						mSendData.NewName = name;
						LoginTask task = new LoginTask(mContext, mProgressBar, 12);
						// The activity receives the result in onTaskCompleted.
						task.setListener((ProfileSettingActivity) mContext);
						task.execute(mSendData);
					}
				} else {
					// 顯示 Alert 彈跳視窗
					AlertStation.setAlertDialog(mContext, 0);
					v.setEnabled(true);
					mChangePwd.setEnabled(true);
					mChangeName.setEnabled(true);
				}
			}
		});

		// 變更密碼
		mChangePwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				mSubmit.setEnabled(false);
				mChangeName.setEnabled(false);
				mSendData.Modify = "2";
				Intent intent = new Intent(mContext, ModifyPwdActivity.class);
				intent.putExtra("ModifyPwdSendData", mSendData);
				startActivity(intent);
				
				// startActivity returns at once, so the controls are unlocked right away rather
				// than when the password screen closes.
				v.setEnabled(true);
				mSubmit.setEnabled(true);
				mChangeName.setEnabled(true);
			}
		});
		
		// 刪除群組
		cu_btn_deleteGroup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The progress overlay stays up until result runs and hides it.
				checkProgressBar(true);
				HashMap<String, String> params = new HashMap<>();
				params.put("user_id", mid);
				
				new DeleteInfoAsyncTask("actionDeleteGroup", params, ProfileSettingActivity.this)
						.execute(new String[] { "http://203.0.113.10/delete/info" });
			}
		});
		
		// 刪除帳號
		cu_btn_deleteAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override	
			public void onClick(View v) {
				checkProgressBar(true);
				HashMap<String, String> params = new HashMap<>();
				params.put("user_id", mid);
				
				new DeleteInfoAsyncTask("actionDeleteAccount", params, ProfileSettingActivity.this)
						.execute(new String[] { "http://203.0.113.10/delete/account" });
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.profile_setting, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			// The settings item is consumed without doing anything.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 設定 Toolbar 圖示監聽事件
	 */
	private void setToolBarIconOnClickListener() {
		ImageView iconPrevious = (ImageView) findViewById(R.id.img_previous);
		iconPrevious.setOnClickListener(new IconOnClickListener(R.id.img_previous, this));
	}

	private void setNameOnHint(String toName) {
		StringBuilder sb = new StringBuilder();
		sb.append("Hello, ");
		sb.append(toName);
		sb.append(" 是否修改暱稱呢?");

		// For example, with the stored name "Amy" the hint reads "Hello, Amy 是否修改暱稱呢?".
		mHint.setText(sb);
	}

	@Override
	public void onTaskCompleted(ReceiveData results) {
		// 更新個人資料顯示要重現到頁面上
		SharedPreferences sp = getSharedPreferences("AccountInfo", MODE_PRIVATE);
		String name = sp.getString("name", "");
		setNameOnHint(name);
		// EditText 來清空
		mChangeName.setText("");
		// 重新啟用按鈕
		mSubmit.setEnabled(true);
		mChangePwd.setEnabled(true);
		mChangeName.setEnabled(true);
	}
	
	/**
	 * 刪除網路請求結果
	 */
	@Override
	public void result(String action, String content) {
		
		// Hidden first, so the overlay clears on every outcome, including failures.
		checkProgressBar(false);
		
		if (content != null) {
			try {
				JSONObject jsObj = new JSONObject(content);
				// Only a reply with "status" equal to "1" counts as success; a null body,
				// unparsable JSON, a missing field or any other status all fall through to the
				// failure dialog below.
				if (jsObj.getString("status").equals("1")) { // 成功
					if(action.equals("actionDeleteAccount")) {
						SharedPreferences.Editor editor = getSharedPreferences("AccountInfo", MODE_PRIVATE).edit();
						// Removes every stored account value, including mid and token, before the
						// dialog offers to leave.
						editor.clear();
						editor.apply();
					}

					displayDialogOfNotify(action
										, getString(R.string.string_ps_dialog_title_app_name)
										, getString(R.string.string_ps_dialog_msg_delete_done)
										, getString(R.string.string_ps_dialog_btn_confirm));
					
					// Returns so the failure dialog below is not also shown.
					return;
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		displayDialogOfNotify(getString(R.string.string_ps_dialog_title_app_name)
							, getString(R.string.string_ps_dialog_msg_delete_undone)
							, getString(R.string.string_ps_dialog_btn_confirm));
	}
	
	/**
	 * Toggles only between VISIBLE and INVISIBLE; a view set to GONE is left unchanged.
	 */
	private void checkProgressBar(boolean open) {
		if(open) {
			if(cu_rl_connect.getVisibility() == View.INVISIBLE) {
				cu_rl_connect.setVisibility(View.VISIBLE);
			}	
		}else {
			if(cu_rl_connect.getVisibility() == View.VISIBLE) {
				cu_rl_connect.setVisibility(View.INVISIBLE);
			}	
		}
	}
	
	private void displayDialogOfNotify(final String action, String title, String message, String button) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		// Not cancelable, so the button is the only way out and the deleted-account redirect
		// cannot be skipped.
		builder.setCancelable(false);
		builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// After an account deletion the user is sent to sign-up and this screen is closed
				// so Back cannot return to it.
				if(action.equals("actionDeleteAccount")) {
					startActivity(new Intent(ProfileSettingActivity.this, SignUpActivity.class));
					finish();
				}
			}
		});

		if (mNotifyDialog != null && mNotifyDialog.isShowing()) {
			mNotifyDialog.dismiss();
		}

		mNotifyDialog = builder.create();
		mNotifyDialog.show();
	}
	
	/**
	 * Same dialog without an action, so its button only closes it.
	 */
	private void displayDialogOfNotify(String title, String message, String button) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		if (mNotifyDialog != null && mNotifyDialog.isShowing()) {
			mNotifyDialog.dismiss();
		}

		mNotifyDialog = builder.create();
		mNotifyDialog.show();
	}
	
	/**
	 * 捨棄警告訊息
	 */
	private void dismiss() {
		if (mNotifyDialog != null) {
			if (mNotifyDialog.isShowing()) {
				mNotifyDialog.dismiss();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a still-showing dialog from leaking the destroyed activity's
		// window.
		dismiss();
	}
}
