/*
 * Shows an array of setting labels, one per row, and opens the profile settings screen when the
 * first row is tapped; taps on any other row do nothing.
 */
package com.galrovel.gcd3000.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.activity.ProfileSettingActivity;

public class SettingAdapter extends BaseAdapter{
	private Context mContext;
	private String[] mSettingList;
	
	public SettingAdapter(Context c, String[] list) {
		mContext = c;
		mSettingList = list;
	}

	class ViewTag {
		public TextView Setting;
	}
	
	@Override
	public int getCount() {
		// A null array yields no rows.
		return mSettingList != null ? mSettingList.length :0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewTag tag;
		if (convertView == null) {
			// The context must be an Activity, because the inflater is taken from it.
			vi = ((Activity) mContext).getLayoutInflater().inflate(
					R.layout.listview_item_settings, parent, false);
			tag = new ViewTag();
			tag.Setting= (TextView) vi.findViewById(R.id.tv_setting);
			vi.setTag(tag);
		} else {
			tag = (ViewTag) vi.getTag();
		}
		String sSetting = mSettingList[position];
		tag.Setting.setText(sSetting);
		// A fresh listener is set on each bind and captures the current position, so a recycled
		// row acts on the row it now shows.
		vi.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Position 0 is the only one with an action, so the profile entry must come first
				// in the array.
				if(position == 0){
					Intent profileIntent = new Intent(mContext, ProfileSettingActivity.class);
					mContext.startActivity(profileIntent);
				}
			}});
		return vi;
	}

}
