package com.galrovel.gcd3000.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.adapter.ContactAdapter;
import com.galrovel.gcd3000.asynctask.GroupInfoTask;
import com.galrovel.gcd3000.data.Group;
import com.galrovel.gcd3000.data.Member;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.listener.IconOnClickListener;
import com.galrovel.gcd3000.listener.OnTaskCompleted;
import com.galrovel.gcd3000.util.AlertStation;
import com.galrovel.gcd3000.util.Tool;

import java.util.ArrayList;

public class InviteContactActivity extends MyActivity implements OnTaskCompleted {

	private Context mContext;
	private TextView mTitle;
	private EditText mNewContact;
	private ImageView mAddContact;
	private ListView mListView;
	private Button mComplete;
	private Button mSendInvitation;
	private Button mLeaveGroup;
	
	private ProgressBar mProgressBar;

	private ArrayList<Member> mMemberList;
	private String sMyPhone;
	private String sToken;

	private Group mGroup;
	private String sMid;
	private int nMode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_contact);
		
		mContext = this;
		
		setToolBarIconOnClickListener();

		SharedPreferences accountInfo = getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
		sMyPhone = accountInfo.getString("phone", "");
		sToken = accountInfo.getString("token", "");
		
		mNewContact = (EditText) findViewById(R.id.et_Phone);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
		mAddContact = (ImageView) findViewById(R.id.img_addContact);
		mListView = (ListView) findViewById(R.id.listView_NewContact);
		mTitle = (TextView) findViewById(R.id.tv_title);
		
		/* Add phone to contact list for invitation. */
		mAddContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				addNewPhoneToList();
				v.setEnabled(true);
			}
		});
		
		/* Add phone to contact list for invitation, when key enter or search is pressed. */
		mNewContact.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH))) {
					Log.i("Change Status", "Enter!");
					
					v.setEnabled(false);
					addNewPhoneToList();
					v.setEnabled(true);
				}
				return false;
			}
		});

		/* Show the members of this group.
		 * Get the group data and get the information of this group from server. */
		nMode = getIntent().getIntExtra("FromWhichGroupMode", 0);
		mGroup = (Group) getIntent().getSerializableExtra("GroupData");
		mTitle.setText(mGroup.Name);
		
		sMid = accountInfo.getString("mid", "");
		if (Tool.checkNetworkStatus(mContext)) {
			SendData sendData = new SendData();
			sendData.Action = "Group";
			sendData.V = Tool.getTodayMd5Code();
			sendData.Gid = mGroup.GID;
			sendData.Mid = sMid;
			sendData.SmsToken = sToken;
			
			GroupInfoTask groupInfoTask = new GroupInfoTask(mContext, mProgressBar, 3);
			groupInfoTask.setListener(InviteContactActivity.this);
			groupInfoTask.execute(sendData);
		} else {
			AlertStation.setAlertDialog(mContext, 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.invite_contact, menu);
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
	
	/** Set the listener to the buttons of the header.
	 * In this activity, we have one button: previous button.*/
	private void setToolBarIconOnClickListener() {
		/* Set the listener to the previous button in the header. */
		ImageView imgPrevious = (ImageView) findViewById(R.id.img_previous);
		imgPrevious.setOnClickListener(new IconOnClickListener(
				R.id.img_previous, InviteContactActivity.this));
	}
	
	/** Add a new phone to the mListView using ContactAdapter. */
	private void addNewPhoneToList() {
		String sNewContact = mNewContact.getText().toString().trim();
		if (mListView.getAdapter() != null) {
			if (sNewContact.isEmpty()){
				AlertStation.setAlertDialog(mContext, 12);
			} else if (sNewContact.startsWith("09") && sNewContact.length() == 10) {
				if (sNewContact.equals(sMyPhone)) {
					AlertStation.setAlertDialog(mContext, 25);					
				} else {
					ContactAdapter adapter = (ContactAdapter) mListView.getAdapter();
					mMemberList = adapter.getMemberList();
	
					/* Add this new phone number into mMemberList. */
					Member member = new Member();
					member.Name = sNewContact;
					member.Phone = sNewContact;
					/* This member is in the group. */
					member.IsGroupMember = true;
					/* This member is a new member. Using 1. */
					member.Status = "1";
					mMemberList.add(0, member);
	
					/* Notify the adapter to update. */
					adapter.notifyDataSetChanged();
					/* Clean up the content of EditText to prepare the next adding action. */
					mNewContact.setText("");
				}
			} else {
				AlertStation.setAlertDialog(mContext, 3);
			}
		}
	}
	
	private void setButtonsEnabled() {
		/* Set the corresponding buttons to be enabled. */
		if (mComplete != null) {
			mComplete.setEnabled(true);
		}
		if (mSendInvitation != null) {
			mSendInvitation.setEnabled(true);
		}
		if (mLeaveGroup != null) {
			mLeaveGroup.setEnabled(true);
		}
	}

	@Override
	public void onTaskCompleted(ReceiveData receiveData) {
		mGroup = receiveData.GroupData;
		if (mMemberList == null) {
			mMemberList = new ArrayList<Member>();
			
			ContentResolver cr = getContentResolver();
			String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
									ContactsContract.CommonDataKinds.Phone.NUMBER};
			Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					projection, null, null, null);
			
			if(cursor != null){
				int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					do {
						/* Build the member from the phone contact. */
						Member member = new Member();
						member.Name = cursor.getString(nameIndex);
						member.Phone = cursor.getString(numberIndex);
						member.Status = "0";

						/* Check if this new contact is not in the group
						 * data first. If not, add it into the new group
						 * contact list. */
						boolean isNotInTheGroup = true;
						for (Member groupMember : receiveData.MemberList) {
							if (member.Phone.equals(groupMember.Phone)) {
								isNotInTheGroup = false;
								break;
							}
						}
						if (isNotInTheGroup) {
							mMemberList.add(member);
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		}

		/* Using mContext and mMemberList to set the adapter for the listview. */
		ContactAdapter adapter = new ContactAdapter(mContext, mMemberList);
		mListView.setAdapter(adapter);

		mSendInvitation = (Button) findViewById(R.id.btn_SendInvitation);
		mSendInvitation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				if (Tool.checkNetworkStatus(mContext)) {
					/* Get the member list. */
					if (mListView != null) {
						ContactAdapter adapter = (ContactAdapter) mListView.getAdapter();
						mMemberList = adapter.getMemberList();
						
						/* Take the member who is a group member. */
						ArrayList<Member> inviteList = new ArrayList<Member>();
						for (Member groupMember : mMemberList) {
							if (groupMember.IsGroupMember) {
								inviteList.add(groupMember);
							}
						}
						if (inviteList.size() == 0) {
							AlertStation.setAlertDialog(mContext, 23);
							v.setEnabled(true);
						} else {
							SendData sendData = new SendData();
							sendData.Action = "Group_Invite";
							sendData.V = Tool.getTodayMd5Code();
							sendData.Gid = mGroup.GID;
							sendData.Mid = sMid;
							sendData.MemberList = inviteList;
							sendData.SmsToken = sToken;
							
							GroupInfoTask groupInfoTask = new GroupInfoTask(mContext, mProgressBar, 5);
							if (nMode == 0) {
								groupInfoTask.setIsAddNewGroupMode(mGroup);
							}
							groupInfoTask.execute(sendData);
						}
					}
				} else {
					AlertStation.setAlertDialog(mContext, 0);
					v.setEnabled(true);
				}
			}
		});
        
        setButtonsEnabled();
		mProgressBar.setVisibility(View.INVISIBLE);
	}
	
}
