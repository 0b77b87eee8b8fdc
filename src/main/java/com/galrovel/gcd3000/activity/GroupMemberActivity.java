/*
 * Lists the members of the group passed in as the "GroupData" extra. The user can call a member,
 * show a member on the map, leave the group, or, as owner, remove another member. Members load
 * through a GroupInfoTask that reports to onTaskCompleted when online, or from the local database
 * otherwise. mMemberList backs both the adapter and the click handlers. A tap stores the member in
 * mSelectedMember and opens an ActionSheet whose button index onOtherButtonClick handles.
 */
package com.galrovel.gcd3000.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.baoyz.actionsheet.ActionSheet;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.adapter.MemberAdapter;
import com.galrovel.gcd3000.asynctask.GroupInfoTask;
import com.galrovel.gcd3000.data.Group;
import com.galrovel.gcd3000.data.Member;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.db.DbOperator;
import com.galrovel.gcd3000.listener.IconOnClickListener;
import com.galrovel.gcd3000.listener.OnTaskCompleted;
import com.galrovel.gcd3000.util.AlertStation;
import com.galrovel.gcd3000.util.Tool;

import java.util.ArrayList;

public class GroupMemberActivity extends MyActivity implements OnTaskCompleted, ActionSheet.ActionSheetListener{

	/**
	 * Taken from the starting Intent in onCreate. Its GID goes with every request, and it is
	 * forwarded to the invite and map screens.
	 */
	private Group mGroup;
	private Context mContext;
	/**
	 * Set by a row tap and read later in onOtherButtonClick, so the ActionSheet callback acts on
	 * the last row tapped.
	 */
	private Member mSelectedMember;
	private ProgressBar mProgressBar;
	private SwipeMenuListView mListView;
	/**
	 * Backs the adapter on screen, and row positions index into it directly. Every load path
	 * therefore replaces it together with the adapter.
	 */
	private ArrayList<Member> mMemberList;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private String sPhone, sMid, sToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_contact);

        mContext = this;
        Intent intent = getIntent();
        mGroup = (Group)intent.getSerializableExtra("GroupData");

        SharedPreferences sp = getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
        sMid = sp.getString("mid", "");
        sToken = sp.getString("token", "");
        sPhone = sp.getString("phone", "");

        setToolBarIconOnClickListener();
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar1);
        mListView = (SwipeMenuListView)findViewById(R.id.listView_Contact);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mMemberList directly. This holds because the adapter on screen
                // was built from this same list.
                mSelectedMember = mMemberList.get(position);
                String memberName = mSelectedMember.Name;
                //use ActionSheet
                ActionSheet.createBuilder(mContext, getSupportFragmentManager())
                        .setCancelButtonTitle(mContext.getResources().getString(R.string.tv_cancel))
                        .setOtherButtonTitles(mContext.getResources().getString(R.string.action_call) + memberName,
                                mContext.getResources().getString(R.string.action_show_location))
                        .setCancelableOnTouchOutside(true)
                        .setListener((ActionSheet.ActionSheetListener)mContext).show();
            }
        });

        //delete self or others
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                final Member member = mMemberList.get(position);
                // The row's Mid is compared with the signed-in mid. The user's own row offers
                // leaving; another row offers removal only when mGroup.isOwner() is true.
                // Otherwise the long press does nothing but is still consumed.
                if(member.Mid.equals(sMid)){
                    Log.i("Icon Click", "Leave Group");
                    new AlertDialog.Builder(mContext)
                            .setMessage(R.string.dialog_leave_group)
                            .setPositiveButton(R.string.btn_dialog_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Tool.checkNetworkStatus(mContext)) {
                                        SendData sendData = new SendData();
                                        sendData.Action = "Group";
                                        sendData.V = Tool.getTodayMd5Code();
                                        sendData.Gid = mGroup.GID;
                                        sendData.Mid = sMid;
                                        // Leaving sends the user's own phone together with their
                                        // own mid.
                                        sendData.Phone = sPhone;
                                        sendData.SmsToken = sToken;
                                        GroupInfoTask task = new GroupInfoTask(mContext, mProgressBar, 4);
                                        task.setListener((GroupMemberActivity)mContext);
                                        task.execute(sendData);
                                    } else {
                                        AlertStation.setAlertDialog(mContext, 0);
                                    }
                                }
                            }).setNegativeButton(R.string.btn_dialog_no, null)
                            .show();
                } else if(mGroup.isOwner()){
                    Log.i("Icon Click", "Delete someone in this Group");
                    new AlertDialog.Builder(mContext)
                            .setMessage(R.string.dialog_delete_member)
                            .setPositiveButton(R.string.btn_dialog_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Tool.checkNetworkStatus(mContext)) {
                                        SendData sendData = new SendData();
                                        sendData.Action = "Group";
                                        sendData.V = Tool.getTodayMd5Code();
                                        sendData.Gid = mGroup.GID;
                                        // Removal still sends the owner's mid but the target
                                        // member's phone. Unlike the leave request, it also sets
                                        // setIsDeleteFromGroupList.
                                        sendData.Mid = sMid;
                                        sendData.Phone = member.Phone;
                                        sendData.SmsToken = sToken;
                                        GroupInfoTask task = new GroupInfoTask(mContext, mProgressBar, 4);
                                        task.setIsDeleteFromGroupList();
                                        task.setListener((GroupMemberActivity)mContext);
                                        task.execute(sendData);
                                    } else {
                                        AlertStation.setAlertDialog(mContext, 0);
                                    }
                                }
                            }).setNegativeButton(R.string.btn_dialog_no, null)
                            .show();
                }
                return true;
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeRefreshLayout.setRefreshing(true);
                getGroupContactList();
            }
        });
    }

    @Override
    protected void onResume() {
        // Reloading on every resume refreshes the list on first show and after returning from the
        // invite or map screens.
        getGroupContactList();
        super.onResume();
    }

    /**
     * Shows the progress bar, then asks the server when online or reads this group's members from
     * the database. The offline branch resets both indicators itself because no callback follows.
     */
    private void getGroupContactList(){
        mProgressBar.setVisibility(View.VISIBLE);
        if(Tool.checkNetworkStatus(mContext)) {
            GroupInfoTask task = new GroupInfoTask(this, mProgressBar, 3);
            task.setListener(this);

            SendData data = new SendData();
            data.Action = "Group";
            data.V = Tool.getTodayMd5Code();
            data.Gid = mGroup.GID;
            data.Mid = sMid;
            data.SmsToken = sToken;
            task.execute(data);
        } else {
            DbOperator dbOperator = new DbOperator(mContext);
            mMemberList = dbOperator.getMemberList(mGroup.GID);
            MemberAdapter memberAdapter = new MemberAdapter(mContext, mMemberList);
            mListView.setAdapter(memberAdapter);
            mProgressBar.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.group_contact, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setToolBarIconOnClickListener() {
        ImageView imgBackBtn = (ImageView)findViewById(R.id.img_previous);
        imgBackBtn.setOnClickListener(new IconOnClickListener(R.id.img_previous, this));

        ImageView imgInviteBtn = (ImageView)findViewById(R.id.img_inviteMember);
        imgInviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the invite screen for this group. When the user comes back, onResume
                // reloads the member list.
                Intent intent = new Intent(mContext, InviteContactActivity.class);
                intent.putExtra("GroupData", mGroup);
                intent.putExtra("FromWhichGroupMode", 1);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public void onTaskCompleted(ReceiveData data) {
    	// A null result falls back to the database copy for this GID. Otherwise the returned
    	// MemberList replaces the list; leave and removal tasks report here too.
    	if (data != null) {
    		mMemberList = data.MemberList;
    	} else {
    		DbOperator dbOperator = new DbOperator(mContext);
            mMemberList = dbOperator.getMemberList(mGroup.GID);
    	}
        // A new MemberAdapter is built each time, keeping mMemberList and the adapter in step for
        // the position lookups.
        MemberAdapter memberAdapter = new MemberAdapter(mContext, mMemberList);
        mListView.setAdapter(memberAdapter);
        mProgressBar.setVisibility(View.INVISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        // The index follows the order given to setOtherButtonTitles: 0 is call and 1 is location.
        // Any other index does nothing.
        switch (index){
            case 0:
                Log.i("Icon Click","點擊打電話");
                String phone = mSelectedMember.Phone;
                // ACTION_CALL places the call directly instead of opening the dialer, so the
                // platform requires the CALL_PHONE permission to be granted.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phone));
                mContext.startActivity(intent);
                break;
            case 1:
                Log.i("Icon Click","點擊顯示地圖位置");
                Intent mapIntent = new Intent(mContext, MapActivity.class);
                mapIntent.putExtra("MemberId", mSelectedMember.Mid);
                mapIntent.putExtra("GroupData", mGroup);
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing MapActivity in the task forward and
                // clears the activities above it, instead of stacking another copy. MemberId
                // carries the selected member's id.
                mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(mapIntent);
                break;
            default:
                break;
        }
    }
}
