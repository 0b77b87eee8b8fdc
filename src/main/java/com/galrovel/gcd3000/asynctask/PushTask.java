/*
 * Sends a message request with an app id and API key to GlobalResource.ApiUrl on a background
 * thread, and parses the reply's status, message and error into a ReceiveData. It returns null
 * when there is no reply or the JSON cannot be parsed. The task has no listener or UI hooks, so
 * the result is only the return value of doInBackground.
 */
package com.galrovel.gcd3000.asynctask;

import android.os.AsyncTask;

import com.galrovel.gcd3000.data.GlobalResource;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.util.Tool;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PushTask extends AsyncTask<SendData, Void, ReceiveData> {

    @Override
    protected ReceiveData doInBackground(SendData... params) {
        ReceiveData receiveData = null;
        String msg = params[0].Message;

        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("action", params[0].Action);
        pairs.put("v", params[0].V);
        pairs.put("app_id", params[0].AppId);
        pairs.put("api_key", params[0].ApiKey);
        // The text is wrapped as a JSON object string, and JSONObject.quote escapes it. For
        // example, Hi "A" is sent as {"message":"Hi \"A\""}.
        pairs.put("message", "{\"message\":" + JSONObject.quote(msg) + "}");

        String resultStr = Tool.sendHttpPostAndGetData(pairs, GlobalResource.ApiUrl);

        if (resultStr != null) {
            try {
                JSONObject jo = new JSONObject(resultStr);
                receiveData = new ReceiveData();
                receiveData.Status = jo.getString("status");
                receiveData.Message = jo.getString("message");
                receiveData.Error = Integer.valueOf(jo.getString("error"));

            } catch (JSONException e) {
                e.printStackTrace();
                receiveData = null;
            }
        }
        return receiveData;
    }
}
