/*
 * Shows the user's groups in a swipe-to-refresh list. When the network is up it refreshes through
 * a GroupInfoTask login request; otherwise it reads the groups straight from the local database.
 * Both paths rebuild a fresh GroupAdapter from DbOperator and reset the progress bar and refresh
 * spinner. Tapping a group opens the map, or for a pending invitation asks to accept or reject it;
 * long-pressing asks to delete the group. onResume reloads the list unless a notification extra
 * sends the user on to the map.
 */
package com.galrovel.gcd3000.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.adapter.GroupAdapter;
import com.galrovel.gcd3000.asynctask.GroupInfoTask;
import com.galrovel.gcd3000.data.Group;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.db.DbOperator;
import com.galrovel.gcd3000.listener.IconOnClickListener;
import com.galrovel.gcd3000.listener.OnTaskCompleted;
import com.galrovel.gcd3000.util.AlertStation;
import com.galrovel.gcd3000.util.Tool;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the OnTaskCompleted listener of every GroupInfoTask it starts, so all task
 * results come back to onTaskCompleted on this instance.
 */
public class GroupListActivity extends MyActivity implements OnTaskCompleted{


    /**
     * Lets the anonymous listeners and the inner OnChangeRelationStatus reach this activity. It is
     * set in onCreate and read in onResume, so onCreate must run before any of them.
     */
    private Context mContext;
    private ProgressBar mProgressBar;
    private GroupAdapter mGroupAdapter;
    private SwipeMenuListView mGroupListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Account values read once in onCreate, with empty-string defaults when nothing is stored.
     * getGroupList and OnChangeRelationStatus.onClick re-read the token from preferences instead
     * of using these.
     */
    private String sPhone, sToken, sMid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_list);

        mContext = this;

        SharedPreferences sp = getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
        sPhone = sp.getString("phone", "");
        sToken = sp.getString("token", "");
        sMid = sp.getString("mid", "");

        setToolBarIconOnClickListener();

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);

        mGroupListView = (SwipeMenuListView) findViewById(R.id.listView_Group);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        mGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("Icon Click", "Go to map");
                // getItemAtPosition returns the object the adapter holds at that row, so the cast
                // assumes the list is always backed by a GroupAdapter of Group objects.
                final Group groupData = (Group)mGroupListView.getItemAtPosition(position);
                // Only a Status of "0" brings up the invitation prompt. Any other value, such as
                // the "1" or "2" written after answering, goes straight to the map.
                if(groupData.Status.equals("0")) {
                    AlertDialog.Builder mDialog = new AlertDialog.Builder(mContext);
                    StringBuilder sbMsg = new StringBuilder(groupData.Name)
                            .append(mContext.getResources().getString(R.string.dialog_invitation_msg));
                    StringBuilder sbTitle = new StringBuilder(groupData.Name)
                            .append(mContext.getResources().getString(R.string.dialog_invitation_title));
                    // The neutral button has a null listener, so it only dismisses the dialog and
                    // leaves Status at "0"; the prompt therefore returns on the next tap. Accept
                    // and reject each get their own OnChangeRelationStatus carrying the mode and
                    // the tapped group.
                    mDialog.setMessage(sbMsg)
                            .setTitle(sbTitle)
                            .setNeutralButton(R.string.btn_dialog_later, null)
                            .setPositiveButton(R.string.btn_dialog_yes,
                                    new OnChangeRelationStatus(OnChangeRelationStatus.ModeAccept, groupData))
                            .setNegativeButton(R.string.btn_dialog_reject_invitation,
                                    new OnChangeRelationStatus(OnChangeRelationStatus.ModeReject, groupData))
                            .show();
                } else{
                    Intent mapIntent = new Intent(mContext, MapActivity.class);
                    mapIntent.putExtra("GroupData", groupData);
                    mContext.startActivity(mapIntent);
                }
            }
        });

        mGroupListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Final so that the positive-button listener below can send this group's GID once
                // the user confirms.
                final Group group = (Group)mGroupListView.getItemAtPosition(position);
                Log.i("Icon Click", "Delete Group");
                new AlertDialog.Builder(mContext)
                        .setMessage(R.string.dialog_delete_group)
                        .setPositiveButton(R.string.btn_dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Without a network nothing is sent and AlertStation shows an
                                // alert instead, leaving the list unchanged.
                                if (Tool.checkNetworkStatus(mContext)) {
                                    SendData data = new SendData();
                                    data.Action = "Group";
                                    data.V = Tool.getTodayMd5Code();
                                    data.Gid = group.GID;
                                    data.Mid = sMid;
                                    data.Phone = sPhone;
                                    data.SmsToken = sToken;

                                    // The task shares the screen's progress bar and is flagged
                                    // with setIsDeleteFromGroupList before execute. Its callback,
                                    // onTaskCompleted, reloads the list from the database.
                                    GroupInfoTask task = new GroupInfoTask(mContext, mProgressBar, 4);
                                    task.setIsDeleteFromGroupList();
                                    task.setListener((GroupListActivity)mContext);
                                    task.execute(data);
                                } else {
                                    AlertStation.setAlertDialog(mContext, 0);
                                }
                            }
                        }).setNegativeButton(R.string.btn_dialog_no, null)
                        .show();
                // Returning true consumes the long press, so the short-click handler above does
                // not also run for the same touch.
                return true;
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // getGroupList does not start the spinner itself, so it is turned on here;
                // whichever branch finishes the load turns it off.
                mSwipeRefreshLayout.setRefreshing(true);
                getGroupList();
            }
        });
	}

    @Override
    protected void onResume() {
        // Reads the Intent that started this activity. The extra is removed after forwarding, so
        // later resumes with the same Intent take the normal reload path.
        String sNotificationStatus = getIntent().getStringExtra("NotificationStatus");
        if(sNotificationStatus != null) {
            if(sNotificationStatus.equals("2") || sNotificationStatus.equals("1")) {//回應了加入群組的邀請
                Group groupData = (Group)getIntent().getSerializableExtra("GroupData");
                String sNotificationMsg = getIntent().getStringExtra("NotificationMsg");
                // In this branch the list is not reloaded; the group, notification status and
                // message are handed to MapActivity unchanged.
                Intent mapIntent = new Intent(mContext, MapActivity.class);
                mapIntent.putExtra("GroupData", groupData);
                mapIntent.putExtra("NotificationStatus", sNotificationStatus);
                mapIntent.putExtra("NotificationMsg", sNotificationMsg);
                startActivity(mapIntent);
                getIntent().removeExtra("NotificationStatus");
            } else {
                getGroupList();
            }
        } else {
            getGroupList();
        }
        super.onResume();
    }

    /**
     * Shows the progress bar, then either asks the server through GroupInfoTask or falls back to
     * the database copy. Online, onTaskCompleted hides the indicators; offline, the else branch
     * does it.
     */
    private void getGroupList(){
        if(mProgressBar != null)
            mProgressBar.setVisibility(View.VISIBLE);

        if(Tool.checkNetworkStatus(mContext)) {
            // Phone, password and token are read fresh here and shadow the fields set in onCreate,
            // so any value changed since onCreate is the one sent.
            SharedPreferences sp = getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
            String sPhone = sp.getString("phone", "");
            String sPassword = sp.getString("password", "");
            String sToken = sp.getString("token", "");

            GroupInfoTask task = new GroupInfoTask(mContext, mProgressBar, 9);
            task.setListener(this);
            SendData sendData = new SendData();
            // The refresh sends a Login request with Modify "0", today's V code and the device id.
            // The list shown afterwards comes from the database in onTaskCompleted, not from the
            // response.
            sendData.Action = "Login";
            sendData.V = Tool.getTodayMd5Code();
            sendData.Password = sPassword;
            sendData.Phone = sPhone;
            sendData.Modify = "0";
            sendData.DeviceId = Tool.getDeviceId(mContext);
            sendData.SmsToken = sToken;
            task.execute(sendData);
        } else{
            // Offline fallback: shows whatever groups the database already holds, possibly none,
            // and resets both indicators because no task will call back.
            DbOperator dbOperator = new DbOperator(mContext);
            ArrayList<Group> groupList = dbOperator.getGroupList();
            mGroupAdapter = new GroupAdapter(mContext, groupList);
            mGroupListView.setAdapter(mGroupAdapter);

            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.INVISIBLE);
            }
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown on this screen.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

    private void setToolBarIconOnClickListener() {
        ImageView imgBackBtn = (ImageView) findViewById(R.id.img_previous);
        // Both toolbar icons go through IconOnClickListener, keyed by the icon's view id.
        imgBackBtn.setOnClickListener(new IconOnClickListener(R.id.img_previous, this));

        ImageView imgInviteBtn = (ImageView) findViewById(R.id.img_invite);
        imgInviteBtn.setOnClickListener(new IconOnClickListener(R.id.img_invite, this));
	}

    @Override
    public void onTaskCompleted(ReceiveData data) {
        DbOperator dbOperator = new DbOperator(mContext);
        ArrayList<Group> groupList = dbOperator.getGroupList();
        mGroupAdapter = new GroupAdapter(mContext, groupList);
        mGroupListView.setAdapter(mGroupAdapter);

        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Handles the invitation dialog's accept and reject buttons. It holds the chosen mode and
     * group and sends the answer; its AnswerInvitationTask updates the stored relation status when
     * the server reports success.
     */
    public class OnChangeRelationStatus implements DialogInterface.OnClickListener{

        /**
         * These values double as the Agree value sent to the server: rejecting sends 0 and
         * accepting sends 1.
         */
        public final static int ModeReject = 0;
        public final static int ModeAccept = 1;

        private int nMode;
        private Group mGroup;

        public OnChangeRelationStatus(int nMode, Group mGroup){
            this.nMode = nMode;
            this.mGroup = mGroup;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the token is re-read here. Mid comes from the field loaded in onCreate, and no
            // Phone is set on this request.
            SharedPreferences sp = mContext.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
            String sToken = sp.getString("token", "");
            SendData sendData = new SendData();
            sendData.Action = "Group_Invite_Answer";
            sendData.V = Tool.getTodayMd5Code();
            sendData.Agree = nMode;
            sendData.Gid = mGroup.GID;
            sendData.Mid = sMid;
            sendData.SmsToken = sToken;
            new AnswerInvitationTask().execute(sendData);
        }

        public class AnswerInvitationTask extends AsyncTask<SendData, Void, ReceiveData>{

            @Override
            protected ReceiveData doInBackground(SendData... params) {
                ReceiveData receiveData = null;
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("action", params[0].Action);
                param.put("v", params[0].V);
                param.put("gid", params[0].Gid);
                param.put("mid", params[0].Mid);
                param.put("agree", String.valueOf(params[0].Agree));
                param.put("token", params[0].SmsToken);
                String url = "http://203.0.113.10/api/api.php";
                String jsonMsg = Tool.sendHttpPostAndGetData(param, url);

                if (jsonMsg != null) {
                    try {
                        JSONObject obj = new JSONObject(jsonMsg);
                        receiveData = new ReceiveData();
                        receiveData.Status = obj.getString("status");
                        receiveData.Message = obj.getString("message");
                        // The error field arrives as a string and is converted to an int; a reply
                        // of "0" becomes Error 0, the only value onPostExecute treats as success.
                        receiveData.Error = Integer.valueOf(obj.getString("error"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return receiveData;
            }

            @Override
            protected void onPostExecute(ReceiveData data) {
                if(data != null && data.Error == 0){
                    String sRelationStatus;
                    // Maps the answer to the stored relation status: ModeAccept (1) writes "1",
                    // ModeReject (0) writes "2", and any other mode writes "0", which keeps the
                    // invitation prompt.
                    if(nMode == OnChangeRelationStatus.ModeAccept){
                        sRelationStatus = "1";
                    } else if(nMode == OnChangeRelationStatus.ModeReject){
                        sRelationStatus = "2";
                    } else{
                        sRelationStatus = "0";
                    }
                    // The database is updated first and then reread, so the adapter shows the new
                    // status. On a null reply or a non-zero Error nothing changes and Status stays
                    // "0".
                    DbOperator dbOperator = new DbOperator(mContext);
                    dbOperator.updateMemberGroupRelationStatus(mGroup.GID, sRelationStatus);
                    ArrayList<Group> groupList = dbOperator.getGroupList();
                    mGroupAdapter.setGroupListAndNotifyDataSetChanged(groupList);
                }
                super.onPostExecute(data);
            }
        }
    }

}
