/*
 * Downloads the body at the URL given as the first parameter on a background thread and reports
 * the result to the handler from setNetworkHandler, which must be set before execute because both
 * doInBackground and onPostExecute use it. doInBackground opens the connection and stores conn and
 * is, and getDataFromUrl then reads from those shared fields and disconnects. A success message
 * carries the bytes as obj and an arg1 chosen by FILE_TYPE; every failure path sends
 * NetworkCode.FAIL instead.
 */
package com.galrovel.gcd3000.galrovel.widgets;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.galrovel.gcd3000.galrovel.network.NetworkCode;
import com.galrovel.gcd3000.galrovel.network.NetworkSetting;
import com.galrovel.gcd3000.galrovel.setting.HandlerSetting;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class FileAsyncTask extends AsyncTask<String, Integer, byte[]> {

    private final String TAG = this.getClass().getSimpleName();
    private Handler handler;
    private HttpURLConnection conn;
    private InputStream is;
    /**
     * Set only after getDataFromUrl finishes reading without an exception; onPostExecute requires
     * it together with non-null bytes.
     */
    private boolean isGetData = false;
    /**
     * Compared with HandlerSetting.FILE_TYPE_DB to choose the arg1 of the success message.
     */
    private final int FILE_TYPE;

    public FileAsyncTask(int FILE_TYPE) {
        this.FILE_TYPE = FILE_TYPE;
    }

    @Override
    protected byte[] doInBackground(String... params) {
        try {
            URL url = new URL(params[0]);
            conn = (HttpURLConnection) url.openConnection();
            // The same timeout applies to connecting and to each read.
            conn.setConnectTimeout(NetworkSetting.NETWORK_TIMEOUT);
            conn.setReadTimeout(NetworkSetting.NETWORK_TIMEOUT);
            conn.connect();
            int responseCode = conn.getResponseCode();
            Log.v(TAG, "responseCode : " + responseCode);
            is = conn.getInputStream();
            // A non-200 status posts 400 here; the body is not read and onPostExecute does not run.
            if(responseCode != HttpURLConnection.HTTP_OK) {
                Log.v(TAG, "訪問失敗: " + responseCode);
                Message temp = this.handler.obtainMessage();
                temp.what = NetworkCode.FAIL;
                temp.sendToTarget();
                conn.disconnect();
                cancel(false);
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // If opening the connection threw, execution still falls through to here; getDataFromUrl
        // then fails inside its own catch and returns null, so onPostExecute reports FAIL.
        return getDataFromUrl();
    }

    @Override
    protected void onPostExecute(byte[] bs) {
        super.onPostExecute(bs);
        // isGetData stays false if reading threw. bs is null when the body is empty. A success
        // message carries arg1 22 when FILE_TYPE is 0 and 32 otherwise.
        if(bs != null && isGetData) {
            Message temp = this.handler.obtainMessage();
            temp.what = NetworkCode.SUCCESS;
            temp.arg1 = (FILE_TYPE == HandlerSetting.FILE_TYPE_DB ? HandlerSetting.UPLOAD_DB : HandlerSetting.UPLOAD_FW);
            temp.obj = bs;
            temp.sendToTarget();
        } else {
            Message temp = this.handler.obtainMessage();
            temp.what = NetworkCode.FAIL;
            temp.sendToTarget();
        }
    }

    public void setNetworkHandler(Handler handler) {
        this.handler = handler;
    }

    private byte[] getDataFromUrl() {

        byte[] bytes = null;
        try {
            int contentLength = conn.getContentLength();
            // getContentLength() returns -1 when the server sends no length, for example with
            // chunked transfer or a decompressed body. Such a body is read to the end of the stream.
            if(contentLength < 0) contentLength = Integer.MAX_VALUE;
            // A declared length of 0 skips reading, leaving bytes null, so even with isGetData set
            // the result is reported as FAIL.
            if(contentLength > 0) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] bs = new byte[1024];
                int len;
                int offset = 0;
                // Each read asks for at most the bytes still owed. For example, a length of 2500
                // is read as 1024, 1024 and 452, and offset reaching 2500 ends the loop. A read
                // returning 0 or -1 also stops it early.
                while(offset < contentLength && (len = is.read(bs, 0, Math.min(bs.length, contentLength - offset))) > 0) {
                    out.write(bs, 0, len);
                    offset = offset + len;
                }
                if(offset > 0) bytes = out.toByteArray();
            }
            isGetData = true;
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The connection is released in finally, whether or not reading succeeded.
            if(conn != null) conn.disconnect();
        }
        return bytes;
    }
}
