/*
 * Posts an account-deletion request for a phone number, with the value of Tool.getTodayMd5Code
 * sent as v, and parses the JSON reply into a ReceiveData. Null comes back when no arguments are
 * passed, no reply arrives or the reply lacks a required field. sms_token is read only when status
 * is success and error is 0.
 */
package com.galrovel.gcd3000.asynctask;

import android.os.AsyncTask;

import com.galrovel.gcd3000.data.GlobalResource;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.util.Tool;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteAccountTask extends AsyncTask<String, Void, ReceiveData>{

    @Override
    protected ReceiveData doInBackground(String... params) {
        ReceiveData data = null;

        if(params!=null){
            String responseString = null;
            HashMap<String, String> postData = new HashMap<>();
            postData.put("action", "DELETE_ACCOUNT");
            // Only params[0] is sent, so the phone number must be the first argument.
            postData.put("phone",params[0]);
            postData.put("v",Tool.getTodayMd5Code());
            responseString = Tool.sendHttpPostAndGetData(postData, GlobalResource.ApiUrl);
            if(responseString!=null){
                try {
                    JSONObject response = new JSONObject(responseString);
                    data = new ReceiveData();
                    data.Status = response.getString("status");
                    data.Message= response.getString("message");
                    data.Error = Integer.valueOf(response.getString("error"));
                    if(data.Status.equals(ReceiveData.StatusSuccess) && data.Error==0){
                        // On any other outcome SmsToken stays unset, while status, message and
                        // error are still filled in.
                        data.SmsToken = response.getString("sms_token");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    data = null;
                }
            }
        }
        return data;
    }
}
