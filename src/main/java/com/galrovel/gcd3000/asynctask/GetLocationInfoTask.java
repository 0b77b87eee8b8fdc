/*
 * Asks the API to geocode a destination name and writes the returned coordinates back into the
 * caller's SendData. The request carries today's MD5 code, the member id and the destination name.
 * The reply's status, message and error fill the ReceiveData that is returned.
 */
package com.galrovel.gcd3000.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.galrovel.gcd3000.data.GlobalResource;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.util.Tool;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLocationInfoTask extends AsyncTask<SendData, Void, ReceiveData>
{
	private Context mContext;

	public GetLocationInfoTask(Context context)
	{
		this.mContext = context;
	}

	@Override
	protected ReceiveData doInBackground(SendData... params)
	{
		String uri = GlobalResource.ApiUrl;
		HashMap<String, String> queryMap = new HashMap<String, String>();
		queryMap.put("v", Tool.getTodayMd5Code());
		queryMap.put("mid", params[0].Mid);
		queryMap.put("Search", params[0].GDestName);
		queryMap.put("Type", "1");
		queryMap.put("action", "AddtoGEO");
		
		String queryResult = Tool.sendHttpPostAndGetData(queryMap, uri);	
		ReceiveData resultData = null;		
		if (queryResult != null)
		{	
			try {	
				JSONObject jobj = new JSONObject(queryResult);
				
				resultData = new ReceiveData();
        		resultData.Status = jobj.getString("status");
        		resultData.Message = jobj.getString("message");
        		resultData.Error = Integer.valueOf(jobj.getString("error"));
    			
        		// Coordinates are copied only on a success status with error 0, into params[0]
        		// itself, so the caller reads them from the same SendData it passed to execute.
        		if (resultData.Status.equals(ReceiveData.StatusSuccess) && resultData.Error == 0)
        		{
        			params[0].GLatitude = jobj.getString("Lat");
        			params[0].GLongitude = jobj.getString("Long");
        		}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Null when there was no reply; if parsing fails after ReceiveData was created, the partly
		// filled object is returned instead of null.
		return resultData;
	}
	
	@Override
	protected void onPostExecute(ReceiveData resultData)
	{		
		super.onPostExecute(resultData);
	}
}
