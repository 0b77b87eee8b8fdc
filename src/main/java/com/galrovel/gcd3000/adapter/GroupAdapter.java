/*
 * Binds a list of groups to list rows, each showing a date, name and member count, an owner icon,
 * and either a location-sharing switch or an invitation label. Turning the switch saves the new
 * flag for that group in the local database, then posts the current location along with the group
 * id list from that database. Tapping an invitation opens a dialog whose accept or reject button
 * sends the answer in a background task; on success the task writes the new relation status
 * locally and reloads the list from the database. The list reference is shared by the setter and
 * that task, the member id is read from the "AccountInfo" preferences once at construction, and
 * the token is re-read on each request.
 */
package com.galrovel.gcd3000.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.asynctask.SendCurrentLocation;
import com.galrovel.gcd3000.data.GlobalResource;
import com.galrovel.gcd3000.data.Group;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.db.DbOperator;
import com.galrovel.gcd3000.util.Tool;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupAdapter extends BaseAdapter{
	private ArrayList<Group> mGroupList;
	private Context mContext;
	/**
	 * The member id is cached when the adapter is built, and is empty if the preference is absent,
	 * so a later change to the preference is not seen here.
	 */
	private String sMid,sPeopleCountingUnit;
	/**
	 * Holds the row's child views, looked up once when a row is inflated and then stored as the
	 * row's tag so recycled rows skip the lookups.
	 */
	class ViewTag {
		public TextView GroupName;
		public TextView NewInvite;
		public Switch ShowLocation;
		public ImageView Owner;
	}
	
	public GroupAdapter(Context c, ArrayList<Group> list) {
		mContext = c;
		mGroupList = list;
		SharedPreferences settings = mContext.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
		sMid = settings.getString("mid", "");
		sPeopleCountingUnit = mContext.getResources().getString(R.string.people_count_unit);
	}
	public void setGroupListAndNotifyDataSetChanged(ArrayList<Group> list) {
		// Only the reference is replaced and the rows redrawn; a null list gives a count of zero.
		mGroupList = list;
		GroupAdapter.this.notifyDataSetChanged();
	}
	
	public int getCount() {
		return mGroupList != null ? mGroupList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// With a non-null list, a position outside the list throws from ArrayList.
		return mGroupList != null ? mGroupList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewTag tag;
		final Group g = mGroupList.get(position);
		if (convertView == null) {
			// Casting the context to Activity is how the inflater is obtained, so the adapter must
			// be built with an Activity context.
			vi = ((Activity) mContext).getLayoutInflater().inflate(
					R.layout.listview_item_groups, parent, false);
			tag = new ViewTag();
			tag.GroupName = (TextView) vi.findViewById(R.id.tv_GroupName);
			tag.ShowLocation = (Switch) vi.findViewById(R.id.switch_ShowLocation);
			tag.NewInvite = (TextView) vi.findViewById(R.id.tv_invitation);
			// Keeps the switch from taking focus, so the list row itself can still be selected.
			tag.ShowLocation.setFocusable(false);
			tag.Owner = (ImageView) vi.findViewById(R.id.img_head);
			vi.setTag(tag);
		} else {
			tag = (ViewTag) vi.getTag();
		}
		//組合status的內容
		String sGroupName = g.Name;
		// Takes characters 4–5 and 6–7 of the timestamp and joins them with a slash, so a value
		// beginning "ABCDEFGH" gives "EF/GH"; the value needs at least 8 characters.
		StringBuilder sb = new StringBuilder(g.LastDateTime.substring(4, 6)).append("/").append(g.LastDateTime.substring(6, 8));
		sb.append("  ").append(sGroupName).append("  ").append(g.Number).append(sPeopleCountingUnit);
		tag.GroupName.setText(sb.toString());
		// detach the listener of a recycled row so setting the state does not update the previous group
		tag.ShowLocation.setOnCheckedChangeListener(null);
		tag.ShowLocation.setChecked(g.isShareLocation());
		if(g.isOwner()){
			tag.Owner.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE rather than GONE keeps the icon's space, so text in rows with and without
			// the icon lines up.
			tag.Owner.setVisibility(View.INVISIBLE);
		}
		// A status of "0" shows the invitation label in place of the switch; any other value shows
		// the switch.
		if(g.Status.equals("0")){
			tag.ShowLocation.setVisibility(View.GONE);
			tag.NewInvite.setVisibility(View.VISIBLE);
		}else{
			tag.NewInvite.setVisibility(View.GONE);
			tag.ShowLocation.setVisibility(View.VISIBLE);
		}
		// The group rides on the views' tags, so the listeners attached below find it without
		// needing the position.
		tag.ShowLocation.setTag(g);
		// Attached only after setChecked, so the listener fires for user toggles and not for
		// binding.
		tag.ShowLocation.setOnCheckedChangeListener(new OnChangeStatusListener());
		
		tag.NewInvite.setTag(g);
		tag.NewInvite.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				setInviteAnswer(v);
			}});
		return vi;
	}

	/**
	 * The view passed in must carry a Group tag; the "later" button has no listener and just
	 * closes the dialog.
	 */
	public void setInviteAnswer(View v) {
		Group g = (Group)v.getTag();
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		StringBuilder sbMsg = new StringBuilder(g.Name).append(mContext.getResources().getString(R.string.dialog_invitation_msg));
		StringBuilder sbTitle = new StringBuilder(g.Name).append(mContext.getResources().getString(R.string.dialog_invitation_title));
		builder.setMessage(sbMsg)
			   .setTitle(sbTitle)
			   .setNeutralButton(R.string.btn_dialog_later, null)
			   .setPositiveButton(R.string.btn_dialog_yes, new OnChangeRelationStatus(OnChangeRelationStatus.ModeAccept, g))
			   .setNegativeButton(R.string.btn_dialog_reject_invitation, new OnChangeRelationStatus(OnChangeRelationStatus.ModeReject, g))
			   .show();
	}
	
	class OnChangeStatusListener implements CompoundButton.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The database update comes before the group id list is read from the same database
			// for the request.
			Group g = (Group)buttonView.getTag();
			DbOperator db = new DbOperator(mContext);
			db.updateShowLocationStatus(g.GID, isChecked);
			
			SharedPreferences settings = mContext.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
			// An absent token is sent as an empty string.
			String sToken = settings.getString("token", "");
			
			SendData sendData = new SendData();
			sendData.Action = "Current_Location";
			sendData.V = Tool.getTodayMd5Code();
			sendData.Mid = sMid;
			sendData.SendGidListStr = db.getGroupIdJsonStr();
			// Coordinates come from shared static fields holding the last known position.
			sendData.GLatitude = GlobalResource.LastLat;
			sendData.GLongitude = GlobalResource.LastLong;
			sendData.SmsToken = sToken;
			new SendCurrentLocation(mContext).execute(sendData);
		}
		
	}
	
	public class OnChangeRelationStatus implements DialogInterface.OnClickListener{
		/**
		 * The mode value goes to the server unchanged as the "agree" field, so reject sends 0 and
		 * accept sends 1.
		 */
		public static final int ModeReject = 0;
		public static final int ModeAccept = 1;
		private int nMode;
		private Group mGroup;
		
		public OnChangeRelationStatus(int mode, Group group){
			this.nMode = mode;
			this.mGroup = group;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			SharedPreferences settings = mContext.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
			String sToken = settings.getString("token", "");
			
			SendData sendData = new SendData();
			sendData.Action = "Group_Invite_Answer";
			sendData.V = Tool.getTodayMd5Code();
			sendData.Agree = nMode;
			sendData.Gid = mGroup.GID;
			sendData.Mid = sMid;
			sendData.SmsToken = sToken;
			new AnswerInvitationTask().execute(sendData);
		}

		public class AnswerInvitationTask extends AsyncTask<SendData, Void, ReceiveData> {

			@Override
			protected ReceiveData doInBackground(SendData... params) {
				// Stays null when there is no response or the JSON cannot be parsed, which
				// onPostExecute treats as a failure.
				ReceiveData recData = null;
				HashMap<String, String> postValues = new HashMap<String, String>();
				postValues.put("action", params[0].Action);
				postValues.put("v", params[0].V);
				postValues.put("gid", params[0].Gid);
				postValues.put("mid", params[0].Mid);
				postValues.put("agree", String.valueOf(params[0].Agree));
				postValues.put("token", params[0].SmsToken);
				String sReturn = Tool.sendHttpPostAndGetData(postValues,
						"http://203.0.113.10/api/api.php");
				if (sReturn != null) {
					try {
						JSONObject jobj = new JSONObject(sReturn);
						recData = new ReceiveData();
						recData.Status = jobj.getString("status");
						recData.Message = jobj.getString("message");
						recData.Error = Integer.valueOf(jobj.getString("error"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return recData;
			}

			@Override
			protected void onPostExecute(ReceiveData recData) {
				// Only an error code of 0 changes local state: accept stores relation status "1"
				// and reject stores "2".
				if(recData != null && recData.Error == 0){
					DbOperator db = new DbOperator(mContext);
					db.updateMemberGroupRelationStatus(mGroup.GID, nMode == ModeAccept ? "1" : "2");
					//對mGroupList更新
					mGroupList = db.getGroupList();
					GroupAdapter.this.notifyDataSetChanged();
				}
				
				super.onPostExecute(recData);
			}
			
		}
	}
}
