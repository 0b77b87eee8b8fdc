/*
 * Sends a form-encoded POST to a URL on a background thread and returns the response body as text
 * to a listener on the UI thread. The text is tagged with the action string given at construction.
 * The request body is built from the constructor's parameter map by Tool.getDataString. A non-200
 * status or any exception yields null, and that null is still passed to the listener.
 */
package com.galrovel.gcd3000.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.galrovel.gcd3000.listener.DeleteInfoAsyncTaskListener;
import com.galrovel.gcd3000.util.Tool;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class DeleteInfoAsyncTask extends AsyncTask<String, Void, String> {
    private final String TAG = this.getClass().getSimpleName();
    private final String action;
    private final HashMap<String, String> sendParams;
    private final DeleteInfoAsyncTaskListener deleteInfoAsyncTaskListener;

    public DeleteInfoAsyncTask(String action, HashMap<String, String> sendParams, DeleteInfoAsyncTaskListener deleteInfoAsyncTaskListener) {
        this.action = action;
        this.sendParams = sendParams;
        this.deleteInfoAsyncTaskListener = deleteInfoAsyncTaskListener;
    }

    @Override
    protected String doInBackground(String... url) {
        String result = null;
        HttpURLConnection conn = null;
        DataOutputStream os = null;
        InputStream is = null;
        BufferedReader reader = null;
        StringBuilder sb = null;
        String readResult = null;
        int responseCode = -1;
        try {
            // Only url[0] is used, so at least one URL must be passed.
            conn = (HttpURLConnection) new URL(url[0]).openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Both connecting and each read give up after 10 seconds, and the exception is caught
            // below, giving null.
            conn.setConnectTimeout(10*1000);
            conn.setReadTimeout(10*1000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.connect();

            os = new DataOutputStream(conn.getOutputStream());
            // The form body is written to the stream here. It has gone out by the time
            // getResponseCode reads the status line.
            os.write(Tool.getDataString(sendParams).getBytes());

            responseCode = conn.getResponseCode();
            Log.v(TAG, "doInBackground responseCode: "+responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                sb = new StringBuilder();
                is = conn.getInputStream();
                reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                // readLine drops line terminators, so a reply of several lines is joined into one
                // string with no separators. An empty 200 body gives an empty string, not null.
                while ((readResult = reader.readLine()) != null) {
                    sb.append(readResult);
                }
                result = sb.toString();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }finally{
            // Closed in reverse order of opening. Each close failure is only logged, so the
            // remaining closes and the disconnect still run.
            if (reader != null)
                try { reader.close(); Log.i(TAG, "doInBackground BufferedReader close"); } catch (IOException e) { e.printStackTrace(); }
            if (is   != null)
                try { is.close(); Log.i(TAG, "doInBackground InputStream close"); } catch (IOException e) { e.printStackTrace(); }
            if (os   != null)
                try { os.close(); Log.i(TAG, "doInBackground DataOutputStream close"); } catch (IOException e) { e.printStackTrace(); }
            if (conn != null) {
                conn.disconnect();
                Log.i(TAG, "doInBackground Post connect close");
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Called with null on failure, so the listener must check for it before using the text.
        deleteInfoAsyncTaskListener.result(action, result);
    }
}
