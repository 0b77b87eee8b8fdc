/*
 * Creates a group on the server in the background and, when the server accepts it, saves the group
 * locally and opens the contact-invitation screen. If the request names a destination,
 * doInBackground first posts a lookup for that name and copies the returned latitude and longitude
 * into the same SendData. It then posts the group-creation request, which carries those
 * coordinates. The parsed reply reaches onPostExecute on the UI thread, which hides the optional
 * progress bar and branches on the error code. Subclasses supply onError, which runs only for the
 * certificate-error code.
 */
package com.galrovel.gcd3000.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.galrovel.gcd3000.activity.InviteContactActivity;
import com.galrovel.gcd3000.data.GlobalResource;
import com.galrovel.gcd3000.data.Group;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.db.DbOperator;
import com.galrovel.gcd3000.util.AlertStation;
import com.galrovel.gcd3000.util.Tool;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AddGroupTask extends AsyncTask<SendData, Void, ReceiveData> {
    private Context mContext;
    private ProgressBar mProgressBar;

    /**
     * The context is used later for the database, the alert dialog and the activity launch. With
     * this constructor the progress bar stays null, so onPreExecute and onPostExecute skip it.
     */
    public AddGroupTask(Context context) {
        this.mContext = context;
    }

    public AddGroupTask(Context context, ProgressBar mProgressBar) {
        this.mContext = context;
        this.mProgressBar = mProgressBar;
    }

    @Override
    protected void onPreExecute() {
        if(mProgressBar!=null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        super.onPreExecute();
    }

    @Override
    protected ReceiveData doInBackground(SendData... params) {
        // Holds the last reply that was parsed. If the group request gets no reply at all, the
        // ReceiveData from the destination lookup is what gets returned.
        ReceiveData data = null;

        // Only params[0] is read, so at least one SendData must be passed. Its GDestName must be
        // non-null, because isEmpty is called on it.
        if(params!=null) {
            String returndata  = null;
            HashMap<String,String> postData;
            // Turns false only when the lookup reply fails to parse, and then the group request is
            // skipped. A lookup with no reply leaves it true, so the group request still goes out.
            boolean isJSONDataUseful = true;
            //檢查有Dest時才取經緯度
            if(!params[0].GDestName.isEmpty()){
                //get lat,lng
                postData = new HashMap<>();
                postData.put("mid",params[0].Mid);
                postData.put("Search",params[0].GDestName);
                postData.put("Type","1");
                postData.put("action","AddtoGEO");
                postData.put("token",params[0].SmsToken);
                returndata = Tool.sendHttpPostAndGetData(postData,GlobalResource.ApiUrl);
                if(returndata!=null){
                    try {
                        JSONObject response = new JSONObject(returndata);
                        data = new ReceiveData();
                        data.Status = response.getString("status");
                        data.Message= response.getString("message");
                        data.Error = Integer.valueOf(response.getString("error"));
                        // Coordinates are copied only on success with error 0. Otherwise GLatitude
                        // and GLongitude keep whatever the caller set, and those values are still
                        // sent below.
                        if(data.Status.equals(ReceiveData.StatusSuccess) && data.Error==0){
                            //非空的JSON，取出latitude,longitude
                            params[0].GLatitude   = response.getString("Lat");
                            params[0].GLongitude  = response.getString("Long");
                        }
                    } catch (JSONException e) {
                        isJSONDataUseful = false;
                        e.printStackTrace();
                    }
                }
            }

            if(isJSONDataUseful){
                //get gID
                postData = new HashMap<>();
                postData.put("action",params[0].Action);
                postData.put("gName",params[0].GName);
                postData.put("mid",params[0].Mid);
                postData.put("token",params[0].SmsToken);
                // This is the same test as the lookup, so the coordinate fields are posted only
                // when there is a destination.
                if(!params[0].GDestName.isEmpty()){
                    postData.put("gDestName",params[0].GDestName);
                    postData.put("gLongitude",params[0].GLongitude);
                    postData.put("gLatitude",params[0].GLatitude);
                }
                returndata = Tool.sendHttpPostAndGetData(postData,GlobalResource.ApiUrl);

                if(returndata!=null){
                    try {
                        JSONObject response = new JSONObject(returndata);
                        data = new ReceiveData();
                        data.Status  = response.getString("status");
                        data.Message = response.getString("message");
                        data.Error   = Integer.valueOf(response.getString("error"));
                        if(data.Status.equals(ReceiveData.StatusSuccess) && data.Error==0){
                            JSONObject group = response.getJSONObject("group");
                            Group genData = new Group();
                            genData.GID	  	   = group.getString("gID");
                            genData.Name	   = group.getString("gName");
                            genData.LastDateTime = group.getString("gLastDateTime");
                            genData.Owner = group.getString("gOwner");
                            genData.ShareLocation   = group.getString("gShareLocation");
                            genData.Number =  Integer.valueOf(group.getString("gNumber"));
                            // IsOwner is true only when gOwner is exactly "1". Status is set to
                            // "1" here rather than read from the reply.
                            genData.IsOwner = genData.Owner.equals("1");
                            genData.Status =  "1";
                            data.GroupData = genData;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure here discards the whole reply, so onPostExecute only
                        // hides the progress bar.
                        data = null;
                    }
                }}
        }
        return data;
    }

    @Override
    protected void onPostExecute(ReceiveData data) {
        if(mProgressBar!=null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        if(data!=null){
            // Only NoErr and ErrAddGroupCertErr are handled. Any other code shows nothing and does
            // not call onError.
            switch(data.Error){
                case ReceiveData.NoErr:
                    // The group is stored in the local database before the invitation screen
                    // opens. The same Group is then passed as the GroupData extra, with
                    // FromAddNewGroup as the mode.
                    DbOperator mDbOperator = new DbOperator(mContext);
                    mDbOperator.addNewGroup(data.GroupData);

                    Intent intent = new Intent(mContext, InviteContactActivity.class);
                    intent.putExtra("GroupData", data.GroupData);
                    intent.putExtra("FromWhichGroupMode", GlobalResource.FromAddNewGroup);
                    // FLAG_ACTIVITY_NO_HISTORY keeps the invitation screen off the back stack once
                    // the user leaves it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    mContext.startActivity(intent);
                    break;
                case ReceiveData.ErrAddGroupCertErr: AlertStation.setAlertDialog(mContext, GlobalResource.AlertCode_AddGroupCertErr);
                    this.onError();
                    break;
            }
        }
        super.onPostExecute(data);
    }

    /**
     * Runs on the UI thread right after the certificate-error alert is set up.
     */
    public abstract void onError();

}
