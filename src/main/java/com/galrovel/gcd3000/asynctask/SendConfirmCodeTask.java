/*
 * Checks an SMS confirmation code by posting the stored sms_token and the entered sms_pass, and
 * parses status, message, error and an optional server-issued password. On success it clears the
 * "SmsCert" preferences. In forgot-password mode it then opens ModifyPwdActivity with prepared
 * login data; otherwise it chains a force-login LoginTask. Failures go through setAlertDialog,
 * which builds a dialog, notifies the listener and shows the dialog; its Yes buttons start a
 * SignUpTask again. The request data is kept in mSendData so that these later retries can reuse
 * the phone and password.
 */
package com.galrovel.gcd3000.asynctask;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.activity.LoginActivity;
import com.galrovel.gcd3000.activity.ModifyPwdActivity;
import com.galrovel.gcd3000.activity.SmsCerificationActivity;
import com.galrovel.gcd3000.data.GlobalResource;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.listener.OnTaskCompleted;
import com.galrovel.gcd3000.util.Tool;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SendConfirmCodeTask extends AsyncTask<SendData, Void, ReceiveData> {

    private Context mContext;
    private ProgressBar mProgressBar;
    private OnTaskCompleted mListener;
    private SendData mSendData;
    /**
     * Only the three-argument constructor can set this; it selects the forgot-password path on
     * success.
     */
    private boolean mIsForget = false;

    /**
     * Without a progress bar, the pre- and post-execute steps skip the visibility changes because
     * the bar is null.
     */
    public SendConfirmCodeTask(Context context) {
        mContext = context;
    }

    public SendConfirmCodeTask(Context context, ProgressBar pb) {
        mContext = context;
        mProgressBar = pb;
    }

    public SendConfirmCodeTask(Context context, ProgressBar pb, boolean isForget) {
        mContext = context;
        mProgressBar = pb;
        mIsForget = isForget;
    }

    public void setListener(OnTaskCompleted listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.VISIBLE);
        super.onPreExecute();
    }

    @Override
    protected ReceiveData doInBackground(SendData... params) {
        ReceiveData receiveData = null;
        if (params != null) {
            mSendData = params[0];

            HashMap<String, String> pairs = new HashMap<>();
            pairs.put("action", params[0].Action);
            pairs.put("v", params[0].V);
            pairs.put("sms_token", params[0].SmsToken);
            pairs.put("sms_pass", params[0].SmsPass);

            String resultStr = Tool.sendHttpPostAndGetData(pairs, GlobalResource.ApiUrl);

            if (resultStr != null) {
                try {
                    JSONObject jo = new JSONObject(resultStr);
                    receiveData = new ReceiveData();
                    receiveData.Status = jo.getString("status");
                    receiveData.Message = jo.getString("message");
                    receiveData.Error = Integer.valueOf(jo.getString("error"));
                    // sysPass is read only when present, because getString would throw for a
                    // missing key.
                    if (jo.has("sysPass"))
                        receiveData.SysPass = jo.getString("sysPass");


                } catch (JSONException e) {
                    e.printStackTrace();
                    receiveData = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    receiveData = null;
                }
            }
        }
        return receiveData;
    }

    @Override
    protected void onPostExecute(ReceiveData receiveData) {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.INVISIBLE);

        if (receiveData == null) {
            Log.e("Error", "Error msg : return data is null");
            // Shows the sign-up-failure dialog with null data, so the listener receives null.
            setAlertDialog(GlobalResource.AlertCode_SendSignUpFail, null);

        } else {
            // A fail status with error 0 is treated as a failed send rather than a success. For
            // example, status StatusFail with error "0" shows the sign-up-failure dialog.
            if (receiveData.Status.equals(ReceiveData.StatusFail) && receiveData.Error == 0) {
                Log.e("Error", "Error msg : " + receiveData.Message);
                setAlertDialog(GlobalResource.AlertCode_SendSignUpFail, receiveData);

            } else {
                // Error codes other than these three match no case, so no dialog appears and the
                // listener is not called.
                switch (receiveData.Error) {
                    case ReceiveData.NoErr:
                        /**
                         * Error : 0   Success
                         */
                        // Clear data in preference.
                        SharedPreferences sPrefs = mContext.getSharedPreferences("SmsCert", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sPrefs.edit();
                        editor.clear();
                        editor.apply();

                        // Start login/modify password.
                        SendData sendData = new SendData();
                        sendData.Action = "Login";
                        sendData.V = Tool.getTodayMd5Code();
                        // In forgot mode the login uses the password returned by the server, not
                        // the one the user entered.
                        sendData.Password = (mIsForget) ? receiveData.SysPass : mSendData.Password;
                        sendData.Phone = mSendData.Phone;
                        sendData.DeviceId = Tool.getDeviceId();

                        // The forgot path hands the prepared login to ModifyPwdActivity instead of
                        // logging in. NO_HISTORY keeps that screen off the back stack once it is
                        // left, and the listener is not called on this path.
                        if (mIsForget) {
                            sendData.Modify = SendData.ModifyPassword;
                            sendData.SmsToken = mSendData.SmsToken;
                            Intent intent = new Intent(mContext, ModifyPwdActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.putExtra("ModifyPwdSendData", sendData);
                            mContext.startActivity(intent);

                        } else {
                            // A normal confirmation logs in at once with force login, and the
                            // existing listener is passed on to the LoginTask.
                            sendData.Modify = SendData.ModifyForceLogin;
                            LoginTask task = new LoginTask(mContext, mProgressBar, LoginTask.FromLogin);
                            task.setListener(mListener);
                            task.execute(sendData);
                        }
                        break;

                    case ReceiveData.ErrSmsTokenLoseEfficacy:
                        setAlertDialog(GlobalResource.AlertCode_LoseEfficacy, receiveData);
                        break;

                    case ReceiveData.ErrWrongCode:
                        setAlertDialog(GlobalResource.AlertCode_WrongCertCode, receiveData);
                        break;
                }
            }
        }
        super.onPostExecute(receiveData);
    }


    /**
     * Sets a Yes action and a message according to alertCode, notifies the listener with
     * receiveData before the user answers, and then shows the dialog. An unknown code shows a
     * dialog with no message or buttons.
     */
    private void setAlertDialog(int alertCode, final ReceiveData receiveData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        switch (alertCode) {
            case GlobalResource.AlertCode_HasBeenSignedUp:
                builder.setPositiveButton(R.string.btn_dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mContext.startActivity(intent);
                    }
                });
                builder.setMessage(R.string.dialog_has_benn_signed_up);
                if (mListener != null)
                    mListener.onTaskCompleted(receiveData);
                break;

            case GlobalResource.AlertCode_SendSignUpFail:
                builder.setPositiveButton(R.string.btn_dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirm-code request data is sent again as a sign-up, after its V
                        // field is refreshed with a new value from Tool.getTodayMd5Code.
                        mSendData.V = Tool.getTodayMd5Code();
                        SignUpTask signUpTask = new SignUpTask(mContext, mProgressBar, true);
                        if (mListener != null)
                            signUpTask.setListener(mListener);
                        signUpTask.execute(mSendData);
                    }
                });
                builder.setNegativeButton(R.string.btn_dialog_no, null);
                builder.setMessage(R.string.dialog_send_signup_fail);
                if (mListener != null)
                    mListener.onTaskCompleted(receiveData);
                break;

            case GlobalResource.AlertCode_WrongCertCode:
                builder.setPositiveButton(R.string.btn_dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Builds a new sign-up request that resends the SMS, using the phone
                        // number as the name.
                        SendData signupData = new SendData();
                        signupData.Action = "Signup";
                        signupData.V = Tool.getTodayMd5Code();
                        signupData.Password = mSendData.Password;
                        signupData.Phone = mSendData.Phone;
                        signupData.Name = mSendData.Phone;
                        signupData.Sms = SendData.SmsResend;
                        signupData.Country = "TW";

                        SignUpTask signUpTask = new SignUpTask(mContext, mProgressBar, true);
                        // The cast requires mContext to be an SmsCerificationActivity; the stored
                        // mListener is not used on this path.
                        signUpTask.setListener((SmsCerificationActivity) mContext);
                        signUpTask.execute(signupData);
                    }
                });
                // The No button only closes the dialog.
                builder.setNegativeButton(R.string.btn_dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setMessage(R.string.dialog_wrong_cert_code);
                if (mListener != null)
                    mListener.onTaskCompleted(receiveData);
                break;

            case GlobalResource.AlertCode_SendOver3Times:
                builder.setPositiveButton(R.string.btn_dialog_yes, null);
                builder.setMessage(R.string.dialog_send_3_times);
                if (mListener != null)
                    mListener.onTaskCompleted(receiveData);
                // Falls through to the expired-code dialog setup.

            case GlobalResource.AlertCode_LoseEfficacy:
                // Yes requests a new code with a fresh sign-up resend, and the listener is
                // forwarded only if one was set.
                builder.setPositiveButton(R.string.btn_dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        SendData signupData = new SendData();
                        signupData.Action = "Signup";
                        signupData.V = Tool.getTodayMd5Code();
                        signupData.Password = mSendData.Password;
                        signupData.Phone = mSendData.Phone;
                        signupData.Name = mSendData.Phone;
                        signupData.Sms = SendData.SmsResend;
                        signupData.Country = "TW";

                        SignUpTask signUpTask = new SignUpTask(mContext, mProgressBar, true);
                        if (mListener != null)
                            signUpTask.setListener(mListener);
                        signUpTask.execute(signupData);
                    }
                });
                builder.setMessage(R.string.dialog_cert_code_lose_efficacy);
                if (mListener != null)
                    mListener.onTaskCompleted(receiveData);
                break;

            default:
                builder.show();
                return;
        }
        builder.show();
    }

}
