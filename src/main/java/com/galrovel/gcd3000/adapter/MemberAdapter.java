/*
 * Renders a group's members as rows showing name and phone, a join status label, and a location
 * line that is visible only for members who have joined. The two text resources used in that
 * location line are loaded once when the adapter is built.
 */
package com.galrovel.gcd3000.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.data.Member;

import java.util.ArrayList;

public class MemberAdapter extends BaseAdapter{
	private Context mContext;
	private ArrayList<Member> mMemberList;
	/**
	 * Loaded once in the constructor and reused for every row.
	 */
	private String sSharedLocationStatus, sGoing;
	class ViewTag {
		public TextView NamePhone;
		public TextView ShareLocationStatus;
		public TextView Status;
	}
	
	public MemberAdapter(Context c, ArrayList<Member> list) {
		mContext = c;
		mMemberList = list;
		sSharedLocationStatus = mContext.getResources().getString(R.string.tv_shared_location_status_default);
		sGoing = mContext.getResources().getString(R.string.tv_going);
	}
	
	public int getCount() {
		return mMemberList != null ? mMemberList.size() : 0;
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
					R.layout.listview_item_members, parent, false);
			tag = new ViewTag();
			tag.NamePhone = (TextView) vi.findViewById(R.id.tv_NamePhone);
			tag.ShareLocationStatus = (TextView) vi.findViewById(R.id.tv_ShareLocationStatus);
			tag.Status = (TextView) vi.findViewById(R.id.tv_Status);
			vi.setTag(tag);
		} else {
			tag = (ViewTag) vi.getTag();
		}
		final Member m = mMemberList.get(position);
		// An empty name shows the phone alone; otherwise name and phone are joined by one space,
		// so "A" and "123" give "A 123".
		String sNamePhone = m.Name.isEmpty() ? m.Phone : m.Name+" "+m.Phone;
		tag.NamePhone.setText(sNamePhone);
		// Status "1" means joined: the location line shows the default text when LocationName is
		// empty, else the "going" text, a space and the location name.
		if(m.Status.equals("1")){
			tag.Status.setText(R.string.has_joined);
			tag.Status.setBackgroundColor(mContext.getResources().getColor(R.color.new_invite_background));
			if(m.LocationName.isEmpty()){
				tag.ShareLocationStatus.setText(sSharedLocationStatus);	
			}else{
				StringBuilder sb = new StringBuilder(sGoing).append(" ").append(m.LocationName);
				tag.ShareLocationStatus.setText(sb.toString());
			}
			tag.ShareLocationStatus.setVisibility(View.VISIBLE);
		}else if(m.Status.equals("2")){
			tag.Status.setText(R.string.has_rejected);
			tag.ShareLocationStatus.setVisibility(View.INVISIBLE);
		}else{
			// Any status other than "1" or "2" is shown as not yet joined.
			tag.Status.setText(R.string.has_not_joined_yet);
			tag.Status.setBackgroundColor(mContext.getResources().getColor(R.color.new_invite_background));
			tag.ShareLocationStatus.setVisibility(View.INVISIBLE);
		}
		
		return vi;
	}

}
