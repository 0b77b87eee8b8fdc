/*
 * Binds a list of Member entries to contact rows. Each row shows the name, or the phone when the
 * name is empty, and a checkbox that mirrors IsGroupMember. Ticking a box writes straight into the
 * Member object, so the caller reads the selections back through getMemberList.
 */
package com.galrovel.gcd3000.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.data.Member;

import java.util.ArrayList;

public class ContactAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<Member> mMemberList;
	
	public ContactAdapter(Context context, ArrayList<Member> memberList){
		mContext = context;
		mMemberList = memberList;
	}

	public ArrayList<Member> getMemberList() {
		return mMemberList;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows instead of failing.
		return (mMemberList != null ? mMemberList.size() : 0);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewTag tag;
		
		if(convertView == null){
			// The cast requires the context passed to the constructor to be an Activity.
			convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.listview_item_contacts, parent, false);
			tag = new ViewTag();
			tag.EditPhone = (TextView) convertView.findViewById(R.id.et_Phone);
			tag.CheckPhone = (CheckBox) convertView.findViewById(R.id.cb); 
			convertView.setTag(tag);
		}
		else
		{
			tag = (ViewTag) convertView.getTag();
		}

		// set listView item data
		Member member = mMemberList.get(position);
		String contact = member.Name.isEmpty()? member.Phone : member.Name;
		tag.EditPhone.setText(contact);
		tag.CheckPhone.setChecked(member.IsGroupMember);
		// The Member is stored on the checkbox and read back in the click handler. A recycled row
		// therefore edits the member it currently shows, not the one it was first created for.
		tag.CheckPhone.setTag(member);
		
		tag.CheckPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb_Phone = (CheckBox) v;
				Member item = (Member) v.getTag();
				item.IsGroupMember = cb_Phone.isChecked();
			}
		});

		return convertView;
	}

	class ViewTag{ 
		public TextView EditPhone;
		public CheckBox CheckPhone;
	}
}
