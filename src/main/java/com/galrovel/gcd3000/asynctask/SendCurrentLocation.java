/*
 * Reports the member's current latitude and longitude, together with a group list string and the
 * token, to GlobalResource.ApiUrl on a background thread. Only status and message are read from
 * the reply, and no reply or invalid JSON gives null. onPostExecute skips a null result, and none
 * of the cases in its switch takes any action, so the result reaches no listener or screen.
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

public class SendCurrentLocation extends AsyncTask<SendData, Void, ReceiveData> {

    public Context mContext;

    public SendCurrentLocation(Context context) {
        mContext = context;
    }

    @Override
    protected ReceiveData doInBackground(SendData... params) {

        HashMap<String, String> pairs = new HashMap<>();
        // Every value is read from params[0], so execute must be given at least one SendData.
        pairs.put("action", params[0].Action);
        pairs.put("v", params[0].V);
        pairs.put("mid", params[0].Mid);
        pairs.put("Lat", params[0].GLatitude);
        pairs.put("Long", params[0].GLongitude);
        // The groups arrive already joined into one string in SendGidListStr and are sent as-is
        // under the "group" key.
        pairs.put("group", params[0].SendGidListStr);
        pairs.put("token", params[0].SmsToken);

        ReceiveData receiveData = null;

        String resultStr = Tool.sendHttpPostAndGetData(pairs, GlobalResource.ApiUrl);

        if (resultStr != null) {
            try {
                JSONObject jo = new JSONObject(resultStr);
                receiveData = new ReceiveData();
                receiveData.Status = jo.getString("status");
                receiveData.Message = jo.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
                receiveData = null;
            }
        }
        return receiveData;
    }

    @Override
    protected void onPostExecute(ReceiveData receiveData) {
        // A null result, from no reply or unparsable JSON, skips the switch.
        if (receiveData != null) {
            switch (receiveData.Error) {
                case 0:

                    break;

                case 1:

                    break;

                case 2:

                    break;
            }
        }
        super.onPostExecute(receiveData);
    }
}
