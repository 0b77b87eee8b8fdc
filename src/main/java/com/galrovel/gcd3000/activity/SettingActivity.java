/*
 * Shows the settings screen: a list whose rows come from the "setting" string array, rendered by
 * SettingAdapter, plus a back icon in the toolbar handled by IconOnClickListener.
 */
package com.galrovel.gcd3000.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.adapter.SettingAdapter;
import com.galrovel.gcd3000.listener.IconOnClickListener;

public class SettingActivity extends MyActivity {
	
	private Context mContext;
	
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		mContext = this;
		
		mListView = (ListView) findViewById(R.id.listView1);
		
		String[] settingList = getResources().getStringArray(R.array.setting);
		
		SettingAdapter adapter = new SettingAdapter(mContext, settingList );
		
		mListView.setAdapter(adapter);
		
		setToolBarIconOnClickListener();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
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
}
