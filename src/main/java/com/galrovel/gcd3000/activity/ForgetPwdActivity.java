/*
 * Lets a user request a password-reset SMS by phone number, or go straight to the SMS verification
 * screen when a token saved in the "SmsCert" preferences is recent. The send button is disabled on
 * each click and re-enabled by every branch, either directly or through the task's onComplete.
 */
package com.galrovel.gcd3000.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.asynctask.ForgetPwdTask;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.listener.IconOnClickListener;
import com.galrovel.gcd3000.util.AlertStation;
import com.galrovel.gcd3000.util.Tool;

public class ForgetPwdActivity extends MyActivity {

    private Context mContext;
    private EditText mPhone;
    private ProgressBar mProgressBar;
    private Button mSendCert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        mContext = this;
        final SharedPreferences sp = getSharedPreferences("SmsCert", Context.MODE_PRIVATE);
        setToolBarIconOnClickListener();

        mPhone = (EditText) findViewById(R.id.et_Phone);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);

        mSendCert = (Button) findViewById(R.id.btn_SendCert);
        mSendCert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabling first stops repeated taps from sending several requests while one is
                // running.
                v.setEnabled(false);

                String sToken = sp.getString("sms_token", "");
                long getSmsTokenTime = sp.getLong("GetSmsTokenTime", 0);

                // A saved token counts as recent for 20*60*1000 = 1,200,000 ms. A token saved 15
                // minutes earlier (900,000 ms) skips the request and opens verification.
                if (!sToken.isEmpty() && ((System.currentTimeMillis()-getSmsTokenTime) < 20*60*1000)){
                    Intent intent = new Intent(mContext, SmsCerificationActivity.class);
                    mContext.startActivity(intent);
                    v.setEnabled(true);
                }
                else if (Tool.checkNetworkStatus(mContext)) {

                    String sTel = mPhone.getText().toString().trim();

                    if (sTel.isEmpty()) {
                        AlertStation.setAlertDialog(mContext, 1);
                        v.setEnabled(true);
                    } else {
                        SendData sendData = new SendData();
                        sendData.Action = "Forget";
                        // V carries the day-based MD5 code from Tool.
                        sendData.V = Tool.getTodayMd5Code();
                        sendData.Phone = sTel;
                        // Here the token is either empty or older than 20 minutes, and it is sent
                        // as stored.
                        sendData.SmsToken = sp.getString("sms_token", "");

                        new ForgetPwdTask(mContext, mProgressBar) {
                            @Override
                            public void onComplete() {
                                v.setEnabled(true);
                            }
                        }.execute(sendData);
                    }
                } else {
                    AlertStation.setAlertDialog(mContext, 0);
                    v.setEnabled(true);
                }
            }
        });

        Button btn_Delete = (Button) findViewById(R.id.btn_delete);
        // INVISIBLE hides the shared layout's delete button while keeping its space.
        btn_Delete.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        // Re-enables the button when the user returns, for example from the verification screen.
        mSendCert.setEnabled(true);
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.forget_pwd, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void setToolBarIconOnClickListener() {
        ImageView imageView_Previous = (ImageView) findViewById(R.id.img_previous);
        imageView_Previous.setOnClickListener(new IconOnClickListener(R.id.img_previous, this));
    }
}
