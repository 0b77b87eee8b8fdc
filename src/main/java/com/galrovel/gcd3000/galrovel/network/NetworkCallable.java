/*
 * Performs one blocking HTTP request and returns the response body as a String, for use on an
 * executor thread. With no parameter map it sends a GET; with a map it sends a multipart/form-data
 * POST that carries each entry as a text field and then each image byte array as a PNG file part.
 * Only a 200 response gives text: lines are read as UTF-8 and joined without their line breaks.
 * Any other status, or any exception, gives an empty string.
 */
package com.galrovel.gcd3000.galrovel.network;

import android.text.Html;
import android.text.Spanned;

import com.galrovel.gcd3000.galrovel.widgets.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class NetworkCallable implements Callable<Object> {

    private String TAG = this.getClass().getSimpleName();
    private String urlString;
    private HashMap<String, String> paramData = null;
    private List<byte[]> imgByteList = null;
    /**
     * Appended to line by line and not reset at the start of call, so one instance serves a single
     * call; a second call would keep the earlier body in front.
     */
    private String result = "";

    public NetworkCallable(String urlString) {
        this.urlString = urlString;
    }

    public NetworkCallable(String urlString, HashMap<String, String> paramData, List<byte[]> imgByteList) {
        this.urlString = urlString;
        this.paramData = paramData;
        this.imgByteList = imgByteList;
    }

    @Override
    public Object call() throws Exception {
        try {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            //設定等待時間
            conn.setReadTimeout(NetworkSetting.NETWORK_TIMEOUT);
            // Same 20000 ms that NetworkThread waits on the Future, so a slow connect or read and
            // the outer wait expire together.
            conn.setConnectTimeout(NetworkSetting.NETWORK_TIMEOUT);//ms

            //傳送資料
            if (paramData != null) {
                // Each part opens with "--" plus this value, and the body closes with "--" +
                // BOUNDARY + "--", so the value must not occur inside any field value or image
                // bytes.
                final String BOUNDARY = "--------------et567z";
                final String PREFIX = "--";
                final String END = "\r\n";
                final String CONTENT_TYPE = "Multipart/form-data";

                conn.setDoInput(true);
                // Output has to be enabled, and the method and headers set, before getOutputStream
                // is called, because the request line and headers are committed once the body
                // starts being written.
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);

                StringBuilder sb = new StringBuilder();
                // Each text field becomes a boundary line, a Content-Disposition header naming the
                // key, a blank line, the raw value and CRLF; keys and values are not escaped, and
                // HashMap iteration decides the field order.
                for (Map.Entry<String, String> entry : paramData.entrySet()) {
                    sb.append(PREFIX);
                    sb.append(BOUNDARY);
                    sb.append(END);
                    sb.append("Content-Disposition: form-data;name=\"" + entry.getKey() + "\"" + END + END);
                    sb.append(entry.getValue());
                    sb.append(END);
                }

                OutputStream os = conn.getOutputStream();
                DataOutputStream dos = new DataOutputStream(os);
                // getBytes() with no charset uses the platform default, which is UTF-8 on Android.
                dos.write(sb.toString().getBytes());
                if (imgByteList != null) {

                    // Every image goes out under the field name images[] with file name
                    // picture.png and type image/png, whatever its bytes hold; a null entry throws
                    // and the call returns an empty string.
                    for (int i = 0; i < imgByteList.size(); i++) {
                        byte[] imgBytes = imgByteList.get(i);

                        StringBuilder sb1 = new StringBuilder();

                        sb1.append(PREFIX);
                        sb1.append(BOUNDARY);
                        sb1.append(END);
                        sb1.append("Content-Disposition: form-data;name=\"images[]\";filename=\"picture.png\"" + END);
                        sb1.append("Content-Type: image/png" + END + END);

                        dos.write(sb1.toString().getBytes());
                        dos.write(imgBytes, 0, imgBytes.length);
                        dos.write(END.getBytes());

                    }
                }

                // For a boundary B this writes "--B--" plus CRLF, the delimiter that ends a
                // multipart body after its last part.
                String endData = PREFIX + BOUNDARY + PREFIX + END;
                dos.write(endData.getBytes());
                dos.flush();
                dos.close();
                os.close();

            } else {
                conn.setRequestMethod("GET");
            }

            // In the POST branch getOutputStream has already opened the connection, so connect()
            // does nothing more; in the GET branch this is where the connection opens.
            conn.connect();

            //取得回應
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The body is decoded as UTF-8 whatever charset the server declares, and readLine
                // drops line terminators, so a body of "a", newline, "b" becomes "ab".
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    result += line;
                }
                br.close();
            } else {
                // Any status other than 200, including other 2xx codes such as 201 or 204, leaves
                // the result empty.
                result = "";
                //網路連接錯誤狀態碼
                Log.v(TAG, "網路錯誤狀態碼: " + conn.getResponseCode());
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception returns "", which NetworkThread reports as FAIL, instead of a part of
            // the body read so far.
            return "";
        }
        Log.v(TAG, "Response結果: " + result);
        return result;
    }

    /**
     * Builds a URL-encoded form string: each key and value is encoded as UTF-8 and the pairs are
     * joined with "&", so {a=1, b=x y} gives "a=1&b=x+y", in HashMap order.
     */
    private String getPostData(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    private String decodeUnicode(String theString) {
        Spanned str = Html.fromHtml(theString);
        // The regex matches a literal backslash followed by u, so piece 0 is the text before the
        // first escape and every later piece begins with that escape's hex digits; a piece shorter
        // than four characters, or one that is not hex, makes substring or parseInt throw.
        String[] arrStr = str.toString().split("\\\\u");
        StringBuilder decodeStr = new StringBuilder(arrStr[0]);

        for (int i = 1; i < arrStr.length; i++) {
            String tailStr = "";
            if (arrStr[i].length() > 4) tailStr = arrStr[i].substring(4, arrStr[i].length());
            decodeStr.append((char) Integer.parseInt(arrStr[i].substring(0, 4), 16)).append(tailStr);
        }

        return decodeStr.toString();
    }
}
