package com.galrovel.gcd3000.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.asynctask.AddGroupTask;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.listener.IconOnClickListener;
import com.galrovel.gcd3000.util.AlertStation;
import com.galrovel.gcd3000.util.Tool;

/**
 * Creates a group from a name and an optional destination. AddGroupTask looks up the destination,
 * adds the group and then opens InviteContactActivity.
 */
public class AddNewGroupActivity extends MyActivity {

	private Context mContext;
	private EditText mGroupName, mDestName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_new_group);
		mContext = this;

		mGroupName = (EditText) findViewById(R.id.et_GroupName);
		mDestName = (EditText) findViewById(R.id.tv_AddNewPosition);

		/*上一頁*/
		ImageView imgPrevious = (ImageView) findViewById(R.id.img_previous);
		imgPrevious.setOnClickListener(new IconOnClickListener(R.id.img_previous, this));

		TextView tvSubmit = (TextView) findViewById(R.id.tv_submit);
		tvSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addGroup();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_new_group, menu);
		return true;
	}

	private void addGroup() {
		String sName = mGroupName.getText().toString().trim();
		if (sName.isEmpty()) {
			// 群組名稱未輸入
			AlertStation.setAlertDialog(mContext, 17);
		} else if (!Tool.checkNetworkStatus(mContext)) {
			AlertStation.setAlertDialog(mContext, 0);
		} else {
			SharedPreferences sp = getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
			SendData sendData = new SendData();
			sendData.Action = SendData.ActionGroupAdd;
			sendData.GName = sName;
			// AddGroupTask calls isEmpty() on it, so an empty destination is sent as "".
			sendData.GDestName = mDestName.getText().toString().trim();
			sendData.Mid = sp.getString("mid", "");
			sendData.SmsToken = sp.getString("token", "");
			new AddGroupTask(mContext) {
				@Override
				public void onError() {
					// The task has already shown alert 18; the form stays open for another try.
				}
			}.execute(sendData);
		}
	}
}
