/*
 * Fetches one group's details and member list from the API in the background and reports the
 * outcome on the UI thread. onPreExecute shows the optional progress bar. doInBackground posts the
 * fields of the first SendData and parses the JSON reply into a ReceiveData holding a Group and a
 * list of Members, returning null if there was no reply or parsing failed. onPostExecute then
 * shows an alert or hands the result to the listener given through setListener.
 */
package com.galrovel.gcd3000.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.galrovel.gcd3000.data.GlobalResource;
import com.galrovel.gcd3000.data.Group;
import com.galrovel.gcd3000.data.Member;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.listener.OnTaskCompleted;
import com.galrovel.gcd3000.util.AlertStation;
import com.galrovel.gcd3000.util.Tool;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGroupTask extends AsyncTask<SendData, Void, ReceiveData> 
{
	private Context mContext;
	private ProgressBar mProgressBar;
	/**
	 * Invoked only when the server reports error 0, and called without a null check, so
	 * setListener must be called before execute.
	 */
	private OnTaskCompleted mListener;
	
	public GetGroupTask(Context context) {
        this.mContext = context;
	}
	
	public GetGroupTask(Context context, ProgressBar progressBar) {
        this.mContext = context;
        this.mProgressBar = progressBar;
	}
	
	public void setListener(OnTaskCompleted listener) {
		this.mListener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		
		if (mProgressBar != null)
			mProgressBar.setVisibility(View.VISIBLE);
		
		super.onPreExecute();
	}
	
	@Override
	protected ReceiveData doInBackground(SendData... params) {
		
		ReceiveData resultData = null;
				
		// Only the first element of params is read; any further SendData passed to execute is
		// ignored.
		if (params != null)
		{
			String uri = GlobalResource.ApiUrl;
			HashMap<String, String> queryMap = new HashMap<String, String>();
			
			queryMap.put("action", params[0].Action);
			queryMap.put("v", params[0].V);
			queryMap.put("gid", params[0].Gid);
			queryMap.put("mid", params[0].Mid);
		
			// A null reply leaves resultData null, which makes onPostExecute show the internet
			// error alert.
			String queryResult = Tool.sendHttpPostAndGetData(queryMap, uri);				
			if (queryResult != null)
			{	
				try {
					
					JSONObject jobj = new JSONObject(queryResult);
					
					ReceiveData data = new ReceiveData();
					data.Status = jobj.getString("status");
	        		data.Message = jobj.getString("message");
	        		// The server sends the error code as a string, so it is parsed into an int
	        		// here for the switch in onPostExecute.
	        		data.Error = Integer.valueOf(jobj.getString("error"));
	        		
	        		// Group info is optional; when the reply has no info object, GroupData stays
	        		// unset.
	        		if (jobj.has("info"))
	        		{
	        			data.GroupData = new Group();
	        			JSONObject infoObj = jobj.getJSONObject("info");
	        			data.GroupData.GID = infoObj.getString("gID");
	        			data.GroupData.Latitude = infoObj.getString("gLatitude");
	        			data.GroupData.Longtitude = infoObj.getString("gLongitude");
	        			data.GroupData.DestName = infoObj.getString("gDestName");
	        			data.GroupData.Name = infoObj.getString("gName");
	        			data.GroupData.LastDateTime = infoObj.getString("gLastDateTime");
	        		}
	        			        		
	        		// The list is created before checking for members, so a parsed reply always
	        		// carries a non-null, possibly empty MemberList.
	        		data.MemberList = new ArrayList<Member>();
	        		if (jobj.has("member"))
	        		{
	        			JSONArray jMembers = jobj.getJSONArray("member");
	        			for (int i = 0; i < jMembers.length(); i++)
	        			{
	        				Member memberData;
	        				memberData = new Member();
		        			                			
	        				JSONObject insideObj = jMembers.getJSONObject(i);
	        				memberData.Mid = insideObj.getString("mID");
	        				memberData.Name = insideObj.getString("mName");
	        				memberData.Phone = insideObj.getString("mPhone");
	        				memberData.Status = insideObj.getString("mStatus");
	        				memberData.Latitude = insideObj.getString("mLatitude");
	        				memberData.Longitude = insideObj.getString("mLongitude");
	        				memberData.LocationName = insideObj.getString("mLocationName");
	        				memberData.Message = insideObj.getString("mMessage");
	        				memberData.LastUpdateTime = insideObj.getString("mLastUpdateTime");
	        				
	        				data.MemberList.add(memberData);
	        			}
	        		}
	    			
	    			// Assigned only after every field has parsed, so a JSONException above, such
	    			// as one member lacking a key, discards the whole reply and the task returns
	    			// null.
	    			resultData = data;
	        		
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return resultData;
	}
	
	@Override
	protected void onPostExecute(ReceiveData resultData) { 
		
		if (resultData == null)
		{
		AlertStation.setAlertDialog(mContext, GlobalResource.AlertCode_InternetError);
		if (mProgressBar != null)
			mProgressBar.setVisibility(View.INVISIBLE);
		} else {
			
			// Error 0 goes to the listener and error 1 shows the group certificate alert; any
			// other code shows no alert and only hides the progress bar.
			switch(resultData.Error)
			{
				case 0:
					mListener.onTaskCompleted(resultData);
					break;
					
				case 1:
					AlertStation.setAlertDialog(mContext, GlobalResource.AlertCode_AddGroupCertErr);
					break;
			}
			
			// On success the bar is left visible here.
			if (resultData.Error != 0 && mProgressBar != null)
			{		
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		}
		
		super.onPostExecute(resultData);
	}
}
