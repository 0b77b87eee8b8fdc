/*
 * A background task typed to take SendData and yield ReceiveData; its doInBackground returns null
 * without doing anything.
 */
package com.galrovel.gcd3000.asynctask;

import android.os.AsyncTask;

import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;

public class AnswerInvitationTask extends AsyncTask<SendData, Void, ReceiveData>{

    @Override
    protected ReceiveData doInBackground(SendData... params) {
        return null;
    }
}
