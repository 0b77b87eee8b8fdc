/*
 * Runs one HTTP request away from the caller's thread and reports the result through an Android
 * Message. run() wraps the URL, along with any form fields and images, in a NetworkCallable,
 * submits it to this instance's own one-thread pool and waits up to NETWORK_TIMEOUT ms. It then
 * sends the message with what set to SUCCESS and obj holding the body, or with FAIL when the body
 * is empty, the wait times out or anything throws. The pool is shut down afterwards.
 */
package com.galrovel.gcd3000.galrovel.network;

import android.os.Message;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class NetworkThread extends Thread {

    private String TAG = this.getClass().getSimpleName();
    private String url;
    private Message resultMessage;
    private HashMap<String, String> paramData = null;
    private List<byte[]> imgByteList = null;
    private ExecutorService threadPool = Executors.newFixedThreadPool(1);

    public NetworkThread(String url, Message resultMessage) {
        this.url = url;
        this.resultMessage = resultMessage;
    }

    /**
     * imgByteList is used only when paramData is non-null; with a null map the request is a GET
     * and any images are ignored.
     */
    public NetworkThread(String url, HashMap<String, String> paramData, List<byte[]> imgByteList, Message resultMessage) {
        this.url = url;
        this.resultMessage = resultMessage;
        this.paramData = paramData;
        this.imgByteList = imgByteList;
    }

    @Override
    public void run() {
        try {
            Callable<Object> call;
            if (paramData != null)
                call = new NetworkCallable(url, paramData, imgByteList);
            else
                call = new NetworkCallable(url);
            Future<Object> future = threadPool.submit(call);
            // On timeout, get throws TimeoutException and FAIL is sent, but the task is not
            // cancelled; shutdown still lets it run to completion in the background.
            String result = future.get(NetworkSetting.NETWORK_TIMEOUT, TimeUnit.MILLISECONDS).toString();
            if (result != null && !result.isEmpty()) {
                resultMessage.what = NetworkCode.SUCCESS;
                resultMessage.obj = result;
                resultMessage.sendToTarget();
            } else {
                resultMessage.what = NetworkCode.FAIL;
                resultMessage.sendToTarget();
            }
        } catch (Exception e) {
            //網路連接失敗代碼
            resultMessage.what = NetworkCode.FAIL;
            resultMessage.sendToTarget();
            e.printStackTrace();
        } finally {
            threadPool.shutdown();
        }
    }
}
