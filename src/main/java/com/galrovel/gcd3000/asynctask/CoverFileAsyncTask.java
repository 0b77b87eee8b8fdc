/*
 * Downloads one URL into a byte array on a background thread and passes it, along with the action
 * string given at construction, to a listener on the UI thread. The isCertificate flag picks the
 * path. One path is an HTTPS POST whose TLS trust comes only from a certificate bundled in the
 * app's assets. The other is a plain GET with the platform's default settings. Both paths read the
 * body the same way and accept it only when its size matches the Content-Length, or when no length
 * was sent and some bytes arrived. Any exception or non-200 status yields null.
 */
package com.galrovel.gcd3000.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galrovel.gcd3000.listener.CoverFileAsyncTaskListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CoverFileAsyncTask extends AsyncTask<String, Integer, byte[]>{
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Not used for the request. It is only handed back to the listener together with the result.
     */
    private final String action;
    private final boolean isCertificate;
    private final Context context;
    private final CoverFileAsyncTaskListener coverFileAsyncTaskListener;

    public CoverFileAsyncTask(String action, boolean isCertificate, Context context, CoverFileAsyncTaskListener coverFileAsyncTaskListener) {
        this.action = action;
        this.isCertificate = isCertificate;
        this.context = context;
        this.coverFileAsyncTaskListener = coverFileAsyncTaskListener;
    }

    @Override
    protected byte[] doInBackground(String... url) {
        HttpURLConnection httpUrlConnection = null;
        HttpsURLConnection httpsUrlConnection = null;
        InputStream is  = null;
        InputStream cis  = null;

        byte[] data = null;
        int responseCode = -1;
        // Stays -1 unless a 200 reply arrives. getContentLength also returns -1 when the server
        // sends no length, and the acceptance check treats that as an unknown size.
        int fileSize = -1;

        if(isCertificate){
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // The certificate asset must exist. If the file is missing, the exception is
                // caught below and the result is null.
                cis  = new BufferedInputStream(context.getAssets().open("southstar.com.tw.crt"));
                Certificate ca = cf.generateCertificate(cis);

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null creates an empty key store, which must happen before
                // setCertificateEntry can add the certificate.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                // These trust managers accept only chains that lead to this single certificate,
                // not the system's list of CAs.
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext sslContext = SSLContext.getInstance("TLS", "AndroidOpenSSL");
                sslContext.init(null, tmf.getTrustManagers(), null);

                // Tell the URLConnection to use a SocketFactory from our SSLContext
                httpsUrlConnection = (HttpsURLConnection)new URL(url[0]).openConnection();
                httpsUrlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                httpsUrlConnection.setRequestMethod("POST");
                // The 20000 ms limits apply separately to connecting and to each read.
                httpsUrlConnection.setConnectTimeout(20000);
                httpsUrlConnection.setReadTimeout(20000);
                httpsUrlConnection.setDoInput(true);
                httpsUrlConnection.setDoOutput(true);
                // getResponseCode opens the connection and sends the request, so this path needs
                // no explicit connect.
                responseCode = httpsUrlConnection.getResponseCode();
                Log.v(TAG, "doInBackground responseCode: "+responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    fileSize = httpsUrlConnection.getContentLength();
                    is = httpsUrlConnection.getInputStream();
                    // A Content-Length of zero skips reading entirely, so null is returned.
                    if(fileSize!=0){
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int readBytes = 0;
                        // Copies the stream in 1024-byte chunks until read returns -1 at the end
                        // of the stream.
                        while((readBytes = is.read(buffer))>0) {
                            body.write(buffer,0,readBytes);
                        }
                        // Example: a Content-Length of 5000 with 4096 bytes read rejects the data.
                        // A length of -1 with 300 bytes read accepts them, and a length of -1 with
                        // nothing read returns null.
                        if(body.size()==fileSize || (fileSize<0 && body.size()>0)) {
                            data = body.toByteArray();
                        }
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }finally{
                // Streams are closed and the connection dropped whether or not the download
                // succeeded. A close failure is only logged.
                if (cis   != null)
                    try { cis.close(); Log.i(TAG, "doInBackground Certificate InputStream close"); } catch (IOException e) { e.printStackTrace(); }
                if (is   != null)
                    try { is.close(); Log.i(TAG, "doInBackground InputStream close"); } catch (IOException e) { e.printStackTrace(); }
                if (httpsUrlConnection != null) {
                    httpsUrlConnection.disconnect();
                    Log.i(TAG, "doInBackground Post connect close");
                }
            }
        }else{
            try {
                // Uses the same timeouts and the same read-and-check steps as the HTTPS path. With
                // default trust and no request method set, the request is a GET.
                httpUrlConnection = (HttpURLConnection) new URL(url[0]).openConnection();
                httpUrlConnection.setConnectTimeout(20000);
                httpUrlConnection.setReadTimeout(20000);
                httpUrlConnection.connect();
                responseCode = httpUrlConnection.getResponseCode();
                Log.v(TAG, "doInBackground responseCode: "+responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    fileSize = httpUrlConnection.getContentLength();
                    is = httpUrlConnection.getInputStream();
                    if(fileSize!=0){
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int readBytes = 0;
                        while((readBytes = is.read(buffer))>0) {
                            body.write(buffer,0,readBytes);
                        }
                        if(body.size()==fileSize || (fileSize<0 && body.size()>0)) {
                            data = body.toByteArray();
                        }
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }finally{
                if (is   != null)
                    try { is.close(); Log.i(TAG, "doInBackground InputStream close"); } catch (IOException e) { e.printStackTrace(); }
                if (httpUrlConnection != null) {
                    httpUrlConnection.disconnect();
                    Log.i(TAG, "doInBackground Post connect close");
                }
            }
        }
        return data;
    }

    @Override
    protected void onPostExecute(byte[] result) {
        super.onPostExecute(result);
        // The listener is called even when result is null, so it must handle a failed download.
        coverFileAsyncTaskListener.result(action, result);
    }
}
