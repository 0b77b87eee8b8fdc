/*
 * Collects phone, name and password for a new account and starts SignUpTask, unless a recent SMS
 * token already exists, in which case it goes straight to the SMS code screen. The country spinner
 * is preselected at the first code entry containing "TW". The sign-up button disables itself on
 * each click; validation failures and the no-network case re-enable it at once, while a started
 * request is re-enabled by onTaskCompleted, and onResume re-enables it whenever the screen
 * returns.
 */
package com.galrovel.gcd3000.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.asynctask.SignUpTask;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.listener.IconOnClickListener;
import com.galrovel.gcd3000.listener.OnTaskCompleted;
import com.galrovel.gcd3000.util.AlertStation;
import com.galrovel.gcd3000.util.Tool;

public class SignUpActivity extends MyActivity implements OnTaskCompleted {

	private EditText mPhone;
	private EditText mName;
	private EditText mPwd;
	private EditText mConfirmPwd;
	private CheckBox mAgree;
	private Button mSignUp;
	private Spinner mSpinner;
	private ProgressBar mProgressBar;

	/**
	 * Parallel to the country_name array shown in the spinner, so an index found here selects the
	 * matching name.
	 */
	private String[] mCountryCodeArray;

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);

		mContext = this;

		setToolBarIconOnClickListener();

		mPhone = (EditText) findViewById(R.id.et_Phone);
		mName = (EditText) findViewById(R.id.et_Name);
		mPwd = (EditText) findViewById(R.id.et_Pwd);
		mConfirmPwd = (EditText) findViewById(R.id.et_ConfirmPwd);

		mAgree = (CheckBox) findViewById(R.id.cb_Agree);

		mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);

		mSpinner = (Spinner) findViewById(R.id.spinner_Country);

		// 取得xml當中定義好的國際電話識別碼
		mCountryCodeArray = getResources().getStringArray(R.array.country_value);

		// 尋找與現在的國家一樣的清單
		int countryIndex = -1;
		// Stops on the first code containing "TW"; if none does, the loop ends with the last index
		// selected.
		for (String code : mCountryCodeArray) {
			++countryIndex;
			// 尋找字串中有沒有包含國家代號(TW)
			int twIndex = code.indexOf("TW");
			// 如果有包含
			if (twIndex >= 0)
				break;
		}

		// Adapter裝 xml中國家名稱的清單
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mContext, R.array.country_name,
				android.R.layout.simple_spinner_item);
		// 設定下拉選單的樣式
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// spinner載入adapter
		mSpinner.setAdapter(adapter);
		// 在spinner顯示從上面得到的countryIndex(現在國家代號的清單位置)
		mSpinner.setSelection(countryIndex);

		mSignUp = (Button) findViewById(R.id.btn_SignUp);
		mSignUp.setOnClickListener(new SignUpButtonClick());
	}

	@Override
	protected void onResume() {
		// Re-enables the button whenever the screen comes back, for example from the SMS code
		// screen, which leaves it enabled anyway.
		mSignUp.setEnabled(true);
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sign_up, menu);

		// The menu is inflated but false keeps it from being shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 設定 Toolbar 圖示監聽事件
	 */
	private void setToolBarIconOnClickListener() {
		ImageView iconPrevious = (ImageView) findViewById(R.id.img_previous);
		iconPrevious.setOnClickListener(new IconOnClickListener(R.id.img_previous, this));
	}

	@Override
	public void onTaskCompleted(ReceiveData results) {
		// Runs for any result, so the user can retry after a failed sign-up.
		mSignUp.setEnabled(true);
	}

	class SignUpButtonClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			v.setEnabled(false);

			// The token and the time it was received are read from the "SmsCert" preferences; a
			// missing time reads as 0, which always counts as expired.
			SharedPreferences sp = mContext.getSharedPreferences("SmsCert", MODE_PRIVATE);
			String smsToken = sp.getString("sms_token", "");
			long getSmsTokenTime = sp.getLong("GetSmsTokenTime", 0);

			// 沒有 SmsToken || SmsToken 到期
			if (smsToken.isEmpty() || System.currentTimeMillis() - getSmsTokenTime >= 1200000L) {

				String name = mName.getText().toString().trim();
				// Spaces and dashes are removed before checking, so "0912-345 678" becomes
				// "0912345678".
				String phone = mPhone.getText().toString().trim().replace(" ", "").replace("-", "");
				String password = mPwd.getText().toString().trim();
				String confirmPassword = mConfirmPwd.getText().toString().trim();

				if (Tool.checkNetworkStatus(mContext)) {

					// Checks run in order and only the first failure is reported: empty fields,
					// phone format, mismatch, length, then agreement.
					if (name.isEmpty() || phone.isEmpty() || password.isEmpty() || confirmPassword.isEmpty()) {

						AlertStation.setAlertDialog(mContext, 12);
						v.setEnabled(true);

					} else if (!phone.startsWith("09") || phone.length() != 10) {

						AlertStation.setAlertDialog(mContext, 3);
						v.setEnabled(true);

					} else if (!password.equals(confirmPassword)) {

						AlertStation.setAlertDialog(mContext, 5);
						v.setEnabled(true);

					} else if (password.length() < 4) {

						AlertStation.setAlertDialog(mContext, 4);
						v.setEnabled(true);

					} else if (!mAgree.isChecked()) {

						AlertStation.setAlertDialog(mContext, 6);
						v.setEnabled(true);

					} else {

						SendData data = new SendData();
						data.Action = "Signup";
						data.Phone = phone;
						data.Password = password;
						// Country is sent as "TW" whatever the spinner shows.
						data.Country = "TW";
						data.V = Tool.getTodayMd5Code();
						data.Name = name;
						data.Sms = "0";

						// 透過AsyncTask進行連線
						SignUpTask task = new SignUpTask(mContext, mProgressBar);
						// The activity gets the outcome in onTaskCompleted, which re-enables the
						// button.
						task.setListener((SignUpActivity) mContext);
						task.execute(data);
					}
				} else {
					// 顯示 Alert 彈跳視窗
					AlertStation.setAlertDialog(mContext, 0);
					v.setEnabled(true);
				}
			} else {
				// 有 SmsToken 則直接跳去輸入認證碼
				Intent intent = new Intent(mContext, SmsCerificationActivity.class);
				Bundle bundle = new Bundle();
				intent.putExtras(bundle);
				mContext.startActivity(intent);

				v.setEnabled(true);
			}
		}
	}
}
