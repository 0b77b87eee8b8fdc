/*
 * Runs one group-related request against the server on a background thread, choosing the request
 * by the mode passed to the constructor. doInBackground hands off to a per-mode builder. That
 * builder puts form fields into a HashMap, posts them through Tool.sendHttpPostAndGetData to
 * GlobalResource.ApiUrl, and parses the JSON reply into a ReceiveData, writing members, groups or
 * account details to the local database or preferences along the way. onPostExecute then routes
 * that result on the UI thread: null means no reply or a parse failure, a nonzero Error goes to
 * the per-mode error handler, and zero goes to the success handler, which notifies the listener,
 * sends a broadcast or starts an activity. setListener, setIsDeleteFromGroupList and
 * setIsAddNewGroupMode must be called before execute, because the UI-thread handlers read the
 * fields they set.
 */
package com.galrovel.gcd3000.asynctask;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.galrovel.gcd3000.activity.GroupListActivity;
import com.galrovel.gcd3000.activity.InviteContactActivity;
import com.galrovel.gcd3000.activity.MapActivity;
import com.galrovel.gcd3000.data.GlobalResource;
import com.galrovel.gcd3000.data.Group;
import com.galrovel.gcd3000.data.Member;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.db.DbOperator;
import com.galrovel.gcd3000.listener.OnTaskCompleted;
import com.galrovel.gcd3000.util.AlertStation;
import com.galrovel.gcd3000.util.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupInfoTask extends AsyncTask<SendData, Void, ReceiveData>{
	
	/**
	 * Request codes held in nMode; doInBackground and the post-execution handlers both switch on
	 * them. ModeGetGroupInfo and ModeGetGroupInfoPeriodically send the same request and differ
	 * only in how success is delivered. ModeUpdateMyLocation has no branch in doInBackground, so a
	 * task in that mode returns null.
	 */
	public final static int ModeSwitchShowLocation 			= 1;
	public final static int ModeUpdateMyLocation 			= 2;
	public final static int ModeGetGroupInfo 				= 3;
	public final static int ModeDeleteGroup 				= 4;
	public final static int ModeInviteContacts 				= 5;
	public final static int ModeGetGroupInfoPeriodically 	= 6;
	public final static int ModeUpdateWaypoint 				= 7;
	public final static int ModeUpdateDestination 			= 8;
	public final static int ModeGetGroupList 				= 9;
	
	private Context mContext;
	private ProgressBar mProgressBar;
	
	private OnTaskCompleted mListener;
	
	/**
	 * Set only by the three-argument constructor; the other constructors leave it at 0, which
	 * matches no mode, so doInBackground returns null and onPostExecute only hides the progress
	 * bar.
	 */
	private int nMode;
	/**
	 * Group id stored in the background by getGroupInfo and deleteGroup, and read later on the UI
	 * thread by showGroupInfoError; AsyncTask runs onPostExecute after doInBackground, so the
	 * value written there is visible.
	 */
	private String sGid;
	
	/**
	 * When true, a successful delete notifies the listener instead of returning to
	 * GroupListActivity.
	 */
	private boolean mIsDeleteFromGroupList 	= false;
	/**
	 * When true, a successful invitation opens MapActivity with mGroup instead of finishing the
	 * calling InviteContactActivity.
	 */
	private boolean mIsAddNewGroupMode 		= false;
	
	private Group mGroup;
	
	public GroupInfoTask(Context context) {
		mContext = context;
	}
	
	public GroupInfoTask(Context context, ProgressBar progressbar) {
		mContext = context;
		mProgressBar = progressbar;
	}
	
	public GroupInfoTask(Context context, ProgressBar progressbar, int mode) {
		mContext = context;
		mProgressBar = progressbar;
		nMode = mode;
	}
	
	/**
	 * ModeGetGroupInfo and ModeUpdateDestination call the listener on success without a null
	 * check, so those modes need it set before execute; the other modes check for null first.
	 */
	public void setListener(OnTaskCompleted listener) {
		mListener = listener;
	}
	
	public void setIsDeleteFromGroupList() {
		mIsDeleteFromGroupList = true;
	}
	
	/**
	 * Both values are read only in the ModeInviteContacts success branch.
	 */
	public void setIsAddNewGroupMode(Group group) {
		mIsAddNewGroupMode 	= true;
		mGroup 				= group;
	}
	
	@Override
	protected void onPreExecute() {
		// Shown before the request starts; onPostExecute hides it again only for null or error
		// results.
		if (mProgressBar!=null) mProgressBar.setVisibility(View.VISIBLE);
		super.onPreExecute();
	}
	
	@Override
	protected ReceiveData doInBackground(SendData... params) {
		// Only the first SendData is used; each builder returns null when the reply is missing or
		// is not valid JSON with the expected keys.
		if (params!=null) {
			switch (nMode) {
				case ModeSwitchShowLocation: return switchShowLocationStatus(params[0]);
				case ModeGetGroupInfo: return getGroupInfo(params[0]);
				case ModeDeleteGroup: return deleteGroup(params[0]);
				case ModeInviteContacts: return inviteContacts(params[0]);
				case ModeGetGroupInfoPeriodically: return getGroupInfo(params[0]);
				case ModeUpdateWaypoint: return updateWaypoint(params[0]);
				case ModeUpdateDestination: return updateDestination(params[0]);
				case ModeGetGroupList: return getGroupListData(params[0]);
				default: break;
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(ReceiveData receive) {
		// A null result means the post returned nothing or a JSONException was caught. Only the
		// periodic group fetch and the group list fetch tell the listener, passing null so the
		// caller can react; the other modes stay silent.
		if (receive==null) {
			if (mProgressBar!=null) mProgressBar.setVisibility(View.INVISIBLE);
			if (mListener!=null) {
				switch (nMode) {
					case ModeGetGroupInfoPeriodically:
					case ModeGetGroupList: mListener.onTaskCompleted(null); break;
					default: break;
				}
			}
			super.onPostExecute(receive);
			return;
		}
		
		// The server's error code picks the branch: for example, Error 0 in ModeGetGroupList
		// stores the groups and calls the listener, while a nonzero Error in ModeGetGroupInfo
		// shows an alert.
		if (receive.Error!=0) {
			setFailTask(receive);
		} else {
			setSuccessTask(receive);
		}
		
		// The progress bar is hidden only on failure; on success it is left as is, for the
		// listener or the next screen to deal with.
		if (receive.Error!=0) {
			if (mProgressBar!=null) mProgressBar.setVisibility(View.INVISIBLE);
		}
		
		super.onPostExecute(receive);
	}
	
	private void setSuccessTask(ReceiveData receive) {
		Intent intent;
		switch (nMode) {
			// Delivered as a broadcast with action GetGetGroupInfo instead of through the
			// listener, carrying the parsed group and member list as extras; a receiver must
			// register for that exact action string.
			case ModeGetGroupInfoPeriodically: 
				intent = new Intent();
				intent.putExtra("GroupData", receive.GroupData);
				intent.putExtra("MemberListData", receive.MemberList);
				intent.setAction("GetGetGroupInfo");
				mContext.sendBroadcast(intent);
				break;
			case ModeGetGroupInfo: mListener.onTaskCompleted(receive); break;
			case ModeDeleteGroup:
				if (!mIsDeleteFromGroupList) {
					intent = new Intent(mContext, GroupListActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP brings an existing GroupListActivity to the front
					// and closes the screens above it, so the deleted group's screens do not stay
					// on the back stack.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(intent);
				} else if (mListener!=null) {
					mListener.onTaskCompleted(receive);
				}
				break;
			case ModeInviteContacts:
				// With mIsAddNewGroupMode set, the new group goes to MapActivity under GroupData.
				// Otherwise the context is cast to InviteContactActivity and finished, so in that
				// case the task must be created with that activity as its context.
				if (mIsAddNewGroupMode) {
					intent = new Intent(mContext, MapActivity.class);
					intent.putExtra("GroupData", mGroup);
					mContext.startActivity(intent);
				} else {
					((InviteContactActivity)mContext).finish();
				}
				break;
			case ModeUpdateDestination: mListener.onTaskCompleted(receive); break;				
			case ModeGetGroupList:
				// Writes the parsed groups to the local database on the UI thread before notifying
				// the listener.
				DbOperator db = new DbOperator(mContext);
				db.addNewGroups(receive.GroupList);
				if (mListener!=null) mListener.onTaskCompleted(receive);
				break;
			default: break;
		}
	}
	
	/**
	 * Only the group-info and invite modes react to a server error; in the other modes
	 * onPostExecute just hides the progress bar.
	 */
	private void setFailTask(ReceiveData receive) {
		switch (nMode) {
			case ModeGetGroupInfo: showGroupInfoError(receive); break;
			case ModeInviteContacts: inviteContactsError(receive); break;
			default: break;
		}
	}
	
//1. GroupInfoTask for setting the location sharing status in the group
	private ReceiveData switchShowLocationStatus(SendData data) {
		HashMap<String, String> dataPost = new HashMap<String, String>();
		dataPost.put("action", data.Action);
		dataPost.put("v", data.V);
		dataPost.put("gid", data.Gid);
		dataPost.put("mid", data.Mid);
		dataPost.put("token", data.SmsToken);
		
		//send the HTTP request to the server and get the result
		String result = Tool.sendHttpPostAndGetData(dataPost, GlobalResource.ApiUrl);
		// A null result from the post means no reply; the method then returns null, and
		// onPostExecute treats that as a failed request.
		if (result!=null) {
			try {
				//transfer to data
				JSONObject jObject = new JSONObject(result);
				ReceiveData receive = new ReceiveData();
				
				// getString throws JSONException when status, message or error is absent, which
				// makes the method return null. The error field arrives as a string and is parsed
				// to an int, so "0" becomes 0, meaning success.
				receive.Status 			= jObject.getString("status");
				receive.Message 		= jObject.getString("message");
				receive.Error 			= Integer.valueOf(jObject.getString("error"));
				
				// The info object is optional; when it is missing, GroupData is not filled here,
				// but MemberList is still created.
				if (jObject.has("info")) {
					JSONObject jInfo = jObject.getJSONObject("info");
					receive.GroupData = new Group();
					receive.GroupData.GID = jInfo.getString("gID");
					receive.GroupData.Latitude = jInfo.getString("gLatitude");
					receive.GroupData.Longtitude = jInfo.getString("gLongitude");
					receive.GroupData.DestName = jInfo.getString("gDestName");
					receive.GroupData.Name = jInfo.getString("gName");
					receive.GroupData.LastDateTime = jInfo.getString("gLastDateTime");
				}
				
				// MemberList is always created after a successful parse, so callers get an empty
				// list instead of null when the reply has no member array.
				receive.MemberList = new ArrayList<Member>();
				if (jObject.has("member")) {
					JSONArray jMembers = jObject.getJSONArray("member");
					for (int i = 0; i < jMembers.length(); i++) {
						Member member = new Member();
						
						JSONObject jMember = jMembers.getJSONObject(i);
						// Member keys in this reply are mid and name, unlike the mID and mName
						// keys read by getGroupInfo.
						member.Mid = jMember.getString("mid");
						member.Name = jMember.getString("name");
						member.Latitude = jMember.getString("mLatitude");
						member.Longitude = jMember.getString("mLongitude");
						member.LocationName = jMember.getString("mLocationName");
						member.Message = jMember.getString("mMessage");
						member.LastUpdateTime = jMember.getString("mLastUpdateTime");
						
						receive.MemberList.add(member);
					}
				}
				return receive;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
//2. GroupInfoTask for getting the group data
	private ReceiveData getGroupInfo(SendData data) {
		// Stored so that showGroupInfoError can delete this group locally if the server reports
		// that it no longer exists.
		sGid = data.Gid;
		
		HashMap<String, String> dataPost = new HashMap<String, String>();
		dataPost.put("action", data.Action);
		dataPost.put("gid", data.Gid);
		dataPost.put("mid", data.Mid);
		dataPost.put("token", data.SmsToken);
		
		String result = Tool.sendHttpPostAndGetData(dataPost, GlobalResource.ApiUrl);
		
		if (result!=null) {
			try {
				JSONObject jObject = new JSONObject(result);
				ReceiveData receive = new ReceiveData();
				
				receive.Status = jObject.getString("status");
				receive.Message = jObject.getString("message");
				receive.Error = Integer.valueOf(jObject.getString("error"));
				
				if (jObject.has("info")) {
					JSONObject jInfo = jObject.getJSONObject("info");
					receive.GroupData = new Group();
					receive.GroupData.GID = jInfo.getString("gID");
					receive.GroupData.Latitude = jInfo.getString("gLatitude");
					receive.GroupData.Longtitude = jInfo.getString("gLongitude");
					receive.GroupData.DestName = jInfo.getString("gDestName");
					receive.GroupData.Name = jInfo.getString("gName");
					receive.GroupData.Owner = jInfo.getString("gOwner");
					receive.GroupData.LastDateTime = jInfo.getString("gLastDateTime");
					receive.GroupData.WeatherIcon = jInfo.getString("gWeatherIcon");
					// A degree suffix and a trailing space are appended for display; for example,
					// a gWeatherTemperature of 23 becomes "23°C ".
					receive.GroupData.WeatherTemperature = jInfo.getString("gWeatherTemperature") + "°C ";
				}
				
				receive.MemberList = new ArrayList<Member>();
				if (jObject.has("member")) {
					JSONArray jMemberList = jObject.getJSONArray("member");
					for (int i = 0; i < jMemberList.length(); i++) {
						JSONObject jMemberInfo = jMemberList.getJSONObject(i);
						
						// Unlike updateDestination, every member is kept whatever its mStatus.
						final String status = jMemberInfo.getString("mStatus");
						
						Member member = new Member();
						member.Mid = jMemberInfo.getString("mID");
						member.Name = jMemberInfo.getString("mName");
						member.Phone = jMemberInfo.getString("mPhone");
						member.Status = status;
						member.Latitude = jMemberInfo.getString("mLatitude");
						member.Longitude = jMemberInfo.getString("mLongitude");
						member.CurrentLatitude = jMemberInfo.getString("mCurrentLatitude");
						member.CurrentLongitude = jMemberInfo.getString("mCurrentLongitude");
						member.LocationName = jMemberInfo.getString("mLocationName");
						member.Message = jMemberInfo.getString("mMessage");
						member.LastUpdateTime = jMemberInfo.getString("mLastUpdateTime");
						
						receive.MemberList.add(member);
					}
					// The parsed members are saved under sGid only when the reply has a member
					// array; if the array is absent, the stored members are left untouched.
					DbOperator db = new DbOperator(mContext);
					db.addNewMembers(sGid, receive.MemberList);
				}
				
				return receive;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
//3. GroupInfoTask for deleting the group
	private ReceiveData deleteGroup(SendData data) {
		sGid = data.Gid;
		String deletePhone = data.Phone;
		
		// Compares the phone to remove with the account phone that getGroupListData saved. If they
		// match, isOwner becomes true; if nothing has been saved, the empty default does not match
		// a real phone.
		SharedPreferences sharedPrefs = mContext.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
		String myPhone 	= sharedPrefs.getString("phone", "");
		boolean isOwner = false;
		if (data.Phone.equals(myPhone)) isOwner = true;
		
		HashMap<String, String> dataPost = new HashMap<String, String>();
		dataPost.put("action", data.Action);
		dataPost.put("v", data.V);
		dataPost.put("gid", data.Gid);
		dataPost.put("mid", data.Mid);
		// The phone is placed into a one-element JSON array; for example, 0912345678 gives
		// {"killMember":["0912345678"]}.
		dataPost.put("killMember", "{\"killMember\":[\"" + deletePhone + "\"]}");
		dataPost.put("token", data.SmsToken);
		
		String result = Tool.sendHttpPostAndGetData(dataPost, GlobalResource.ApiUrl);
		
		if (result!=null) {
			try {
				JSONObject jObject = new JSONObject(result);
				ReceiveData receive = new ReceiveData();
				
				receive.Status = jObject.getString("status");
				receive.Message = jObject.getString("message");
				receive.Error = Integer.valueOf(jObject.getString("error"));
				
				receive.MemberList = new ArrayList<Member>();
				if (jObject.has("member")) {
					JSONArray jMemberList = jObject.getJSONArray("member");
					for (int i=0; i<jMemberList.length(); i++) {
						JSONObject jMemberInfo = jMemberList.getJSONObject(i);
						
						final String status 	= jMemberInfo.getString("mStatus");
						Member member 			= new Member();
						member.Mid 				= jMemberInfo.getString("mID");
						member.Name 			= jMemberInfo.getString("mName");
						member.Phone 			= jMemberInfo.getString("mPhone");
						member.Status 			= status;
						member.Latitude 		= jMemberInfo.getString("mLatitude");
						member.Longitude 		= jMemberInfo.getString("mLongitude");
						member.CurrentLatitude 	= jMemberInfo.getString("mCurrentLatitude");
						member.CurrentLongitude = jMemberInfo.getString("mCurrentLongitude");
						member.LocationName 	= jMemberInfo.getString("mLocationName");
						member.Message 			= jMemberInfo.getString("mMessage");
						member.LastUpdateTime 	= jMemberInfo.getString("mLastUpdateTime");
						
						receive.MemberList.add(member);
					}
					DbOperator db = new DbOperator(mContext);
					db.addNewMembers(sGid, receive.MemberList);
				} 
				
				// Runs after any member refresh above. When the removed phone is the user's own,
				// all members and the group row are deleted locally; otherwise only that member's
				// row under sGid is removed. This happens whatever the server's Error value, as
				// long as the reply parsed.
				DbOperator db = new DbOperator(mContext);
				if (isOwner) {
					db.deleteMembers(sGid);
					db.deleteGroup(sGid);
				} else {
					db.deleteMember(sGid, data.Phone);
				}
				
				return receive;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
//4. GroupInfoTask for inviting contacts to the group
	private ReceiveData inviteContacts(SendData data) {
		// Builds a JSON array of phone strings by hand, with spaces and hyphens stripped; "0912
		// 345-678" and "0922-111222" give ["0912345678","0922111222"]. The count check puts a
		// separator between entries but not after the last one, and an empty list yields [""].
		StringBuilder sb = new StringBuilder();
		sb.append("[\"");
		int count = 0;
		ArrayList<Member> invitationList =  data.MemberList;
		Iterator<Member> it = invitationList.iterator();
		while(it.hasNext()) {
			count++;
			Member member = it.next();
			sb.append(member.Phone.replace(" ", "").replace("-", ""));
			if (count!=invitationList.size()) {
				sb.append("\",\"");
			}
		}
		sb.append("\"]");
		
		HashMap<String, String> dataPost = new HashMap<String, String>();
		dataPost.put("action", data.Action);
		dataPost.put("gid", data.Gid);
		dataPost.put("mid", data.Mid);
		dataPost.put("invitation", sb.toString());
		dataPost.put("token", data.SmsToken);
		
		String result = Tool.sendHttpPostAndGetData(dataPost, GlobalResource.ApiUrl);
		
		if (result!=null) {
			try {
				JSONObject jObject = new JSONObject(result);
				// Only status, message and error are read; nothing else from the reply is copied
				// into ReceiveData.
				ReceiveData receive = new ReceiveData();
				
				receive.Status = jObject.getString("status");
				receive.Message = jObject.getString("message");
				receive.Error = Integer.valueOf(jObject.getString("error"));
				
				return receive;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
//5. GroupInfoTask for updating my waypoint
	private ReceiveData updateWaypoint(SendData data) {
		// An empty location name sends both coordinates as a quoted blank string instead of
		// numbers.
		boolean isNullLocation 	= data.MInfo.LocationName.isEmpty();
		
		StringBuilder sb = new StringBuilder();
		// Coordinates go through Double.valueOf, so they are sent as JSON numbers in Java's
		// format: "25" becomes 25.0. Name and message go through JSONObject.quote, which adds
		// quotes and escapes. With Latitude "25", Longtitude "121.5", LocationName "Park" and
		// Message "hi", the field is
		// {"mInfo":[{"mLatitude":25.0,"mLongitude":121.5,"mLocationName":"Park","mMessage":"hi"}]}.
		sb.append("{\"mInfo\":[{\"mLatitude\":")
		  .append( (isNullLocation) ? "\" \"" : Double.valueOf(data.MInfo.Latitude) ).append(",\"mLongitude\":")
		  .append( (isNullLocation) ? "\" \"" : Double.valueOf(data.MInfo.Longtitude) ).append(",\"mLocationName\":")
		  .append(JSONObject.quote(data.MInfo.LocationName)).append(",\"mMessage\":")
		  .append(JSONObject.quote(data.MInfo.Message)).append("}]}");
		
		HashMap<String, String> dataPost = new HashMap<String, String>();
		dataPost.put("action", data.Action);
		dataPost.put("v", data.V);
		dataPost.put("gid", data.Gid);
		dataPost.put("mid", data.Mid);
		dataPost.put("mInfo", sb.toString());
		dataPost.put("token", data.SmsToken);
		
		String result = Tool.sendHttpPostAndGetData(dataPost, GlobalResource.ApiUrl);
		
		if (result!=null) {
			try {
				JSONObject jObject = new JSONObject(result);
				ReceiveData receive = new ReceiveData();
				
				receive.Status = jObject.getString("status");
				receive.Message = jObject.getString("message");
				receive.Error = Integer.valueOf(jObject.getString("error"));
				
				return receive;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

//6. GroupInfoTask for modifying group information
	private ReceiveData updateDestination(SendData data) {
		String Latitude = data.ModifyGroup.Latitude;
		String Longitude = data.ModifyGroup.Longtitude;
		String DestName = data.ModifyGroup.DestName;
		
		HashMap<String, String> dataPost = new HashMap<String, String>();
		dataPost.put("action", data.Action);
		dataPost.put("v", data.V);
		dataPost.put("gid", data.Gid);
		dataPost.put("mid", data.Mid);
		// Latitude and longitude are inserted as raw text, so they must already be valid JSON
		// numbers; only the destination name is quoted. For example, 25.03, 121.56 and Station
		// give {"modify":[{"mLatitude":25.03,"mLongitude":121.56,"gDestName":"Station"}]}.
		dataPost.put("modify", "{\"modify\":[{\"mLatitude\":" + Latitude + ",\"mLongitude\":" + Longitude + ",\"gDestName\":" + JSONObject.quote(DestName) + "}]}");
		dataPost.put("token", data.SmsToken);
		
		String result = Tool.sendHttpPostAndGetData(dataPost, GlobalResource.ApiUrl);
		
		if (result!=null) {
			try {
				JSONObject jObject = new JSONObject(result);
				ReceiveData receive = new ReceiveData();
				
				receive.Status = jObject.getString("status");
				receive.Message = jObject.getString("message");
				receive.Error = Integer.valueOf(jObject.getString("error"));
				
				if (jObject.has("info")) {
					JSONObject jInfo = jObject.getJSONObject("info");
					
					receive.GroupData = new Group();
					receive.GroupData.GID = jInfo.getString("gID");
					receive.GroupData.Latitude = jInfo.getString("gLatitude");
					receive.GroupData.Longtitude = jInfo.getString("gLongitude");
					receive.GroupData.DestName = jInfo.getString("gDestName");
					receive.GroupData.Name = jInfo.getString("gName");
					receive.GroupData.LastDateTime = jInfo.getString("gLastDateTime");
					receive.GroupData.WeatherIcon = jInfo.getString("gWeatherIcon");
					receive.GroupData.WeatherTemperature = jInfo.getString("gWeatherTemperature") + "°C ";
				}
				
				receive.MemberList = new ArrayList<Member>();
				if (jObject.has("member")) {
					JSONArray jMemberList = jObject.getJSONArray("member");
					for (int i = 0; i < jMemberList.length(); i++) {
						JSONObject jMemberInfo = jMemberList.getJSONObject(i);
						
						final String status = jMemberInfo.getString("mStatus");
						// Only members whose mStatus is "1" are kept, so MemberList can be shorter
						// than the server's array.
						if (status.equals("1")) {
							Member member = new Member();
							member.Mid = jMemberInfo.getString("mID");
							member.Name = jMemberInfo.getString("mName");
							member.Phone = jMemberInfo.getString("mPhone");
							member.Status = status;
							member.Latitude = jMemberInfo.getString("mLatitude");
							member.Longitude = jMemberInfo.getString("mLongitude");
							member.CurrentLatitude = jMemberInfo.getString("mCurrentLatitude");
							member.CurrentLongitude = jMemberInfo.getString("mCurrentLongitude");
							member.LocationName = jMemberInfo.getString("mLocationName");
							member.Message = jMemberInfo.getString("mMessage");
							member.LastUpdateTime = jMemberInfo.getString("mLastUpdateTime");
							receive.MemberList.add(member);
						}
					}
				}
				return receive;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Sends the account phone, password, device id and modify field, and reads back the user's own
	 * member record and group list; used by ModeGetGroupList.
	 */
	private ReceiveData getGroupListData(SendData data) {
		HashMap<String, String> dataPost = new HashMap<String, String>();
		dataPost.put("action", data.Action);
		dataPost.put("v", data.V);
		dataPost.put("password", data.Password);
		dataPost.put("phone", data.Phone);
		dataPost.put("deviceID", data.DeviceId);
		dataPost.put("modify", data.Modify);
		dataPost.put("token", data.SmsToken);
		
		String result = Tool.sendHttpPostAndGetData(dataPost, GlobalResource.ApiUrl);
		
		if (result!=null) {
			try {
				JSONObject jObject = new JSONObject(result);
				ReceiveData receive = new ReceiveData();
				
				receive.Status = jObject.getString("status");
				receive.Message = jObject.getString("message");
				receive.Error = Integer.valueOf(jObject.getString("error"));
				
				// Token, member and group data are read only when status equals
				// ReceiveData.StatusSuccess and Error is 0; any other reply is returned with just
				// status, message and error filled in.
				if (receive.Status.equals(ReceiveData.StatusSuccess) && receive.Error==0) {
					receive.SmsToken = jObject.getString("token");
					
					JSONObject jSelfInfo = jObject.getJSONObject("member");
					receive.MemberData = new Member();
					receive.MemberData.Mid = jSelfInfo.getString("mid");
					receive.MemberData.Name = jSelfInfo.getString("name");
					receive.MemberData.LastTime = jSelfInfo.getString("lasttime");
					
					JSONArray jArray = jObject.getJSONArray("group");
					
					receive.GroupList = new ArrayList<Group>();
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jInfo = jArray.getJSONObject(i);
						
						Group group = new Group();
						group.GID = jInfo.getString("gID");
						group.Name = jInfo.getString("gName");
						group.LastDateTime = jInfo.getString("gLastDateTime");
						group.Owner = jInfo.getString("gOwner");
						group.ShareLocation = jInfo.getString("gShareLocation");
						// gNumber arrives as a string and is parsed to an int; a gOwner of "1"
						// sets IsOwner to true, and any other value sets it to false.
						group.Number = Integer.valueOf(jInfo.getString("gNumber"));
						group.IsOwner = (group.Owner.equals("1")) ? true : false;
						group.Status = jInfo.getString("gStatus");
						
						receive.GroupList.add(group);
					}
					
					//Save the logon account data to the local
					SharedPreferences sharedPrefs = mContext.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putBoolean("IsLogin", true);
					editor.putString("mid", receive.MemberData.Mid);
					editor.putString("phone", data.Phone);
					editor.putString("name", receive.MemberData.Name);
					editor.putString("password", data.Password);
					editor.putString("lasttime", receive.MemberData.LastTime);
					editor.putString("token", receive.SmsToken);
					editor.apply();
					
					DbOperator db = new DbOperator(mContext);
					db.addNewGroups(receive.GroupList);
				}
				return receive;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	//Show the error message of the reason of the task of getting group info failed
	private void showGroupInfoError(ReceiveData receive) {
		// A token failure only shows an alert. A missing group is also deleted from the local
		// database using the sGid saved in the background. Any other error code is ignored.
		switch (receive.Error) {		
			case ReceiveData.ErrToken: AlertStation.setAlertDialog(mContext, GlobalResource.AlertCode_TokenFail); break;
			case ReceiveData.ErrGroupDoesNotExist: 
				DbOperator db = new DbOperator(mContext);
				db.deleteGroup(sGid);
				AlertStation.setAlertDialog(mContext, GlobalResource.AlertCode_GroupDoesNotExist);
				break;
			default: break;
		}
	}
	
	//Show the error message of the reason of the task of inviting contacts failed
	private void inviteContactsError(ReceiveData receive) {
		// Invitation errors get the same handling as group-info errors.
		showGroupInfoError(receive);
	}
	
}
