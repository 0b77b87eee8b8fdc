/*
 * Logs a user in, or changes their password or name, by posting the SendData fields to
 * GlobalResource.ApiUrl on a background thread and parsing the JSON reply into a ReceiveData. On
 * success it stores the account fields in the "AccountInfo" preferences and saves the returned
 * groups through DbOperator before returning. onPostExecute then branches on the error code, and
 * for success on mFrom: it may open MainActivity, show an alert, chain a SignUpTask, or re-run a
 * new LoginTask with force login. The progress bar is shown before the request and hidden after
 * it. Call setListener before execute so that the later branches can report to the caller.
 */
package com.galrovel.gcd3000.asynctask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.activity.LoginActivity;
import com.galrovel.gcd3000.activity.MainActivity;
import com.galrovel.gcd3000.activity.SmsCerificationActivity;
import com.galrovel.gcd3000.data.GlobalResource;
import com.galrovel.gcd3000.data.Group;
import com.galrovel.gcd3000.data.Member;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.db.DbOperator;
import com.galrovel.gcd3000.listener.OnTaskCompleted;
import com.galrovel.gcd3000.util.AlertStation;
import com.galrovel.gcd3000.util.Tool;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<SendData, Void, ReceiveData> {

    /**
     * Receives the result on most branches; the same listener is handed on to any SignUpTask or
     * LoginTask this task starts.
     */
    private OnTaskCompleted mListener;
    private Context mContext;
    private ProgressBar mProgressBar;
    /**
     * Kept from doInBackground so onPostExecute can reuse the phone and password when it signs up
     * again or retries the login.
     */
    private SendData mSendData;

    public static final int FromModifyPwd = 10;
    public static final int FromLogin = 11;
    public static final int FromModifyName = 12;
    public static final int FromMain = 13;

    /**
     * Stays 0 when the two-argument constructor is used, and 0 matches none of the From constants,
     * so a success result then goes to the default branch of the mFrom switch.
     */
    private int mFrom;

    public LoginTask(Context context, ProgressBar pb) {
        mContext = context;
        mProgressBar = pb;
    }

    public LoginTask(Context context, ProgressBar pb, int from) {
        mContext = context;
        mProgressBar = pb;
        mFrom = from;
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
        // Nothing is sent when params is null, and the method returns null, which onPostExecute
        // reports as an internet error.
        if (params != null) {
            try {
                //refresh account info.
                SharedPreferences prefs = mContext.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // The stored registration id is blanked before the request is sent, so it stays
                // cleared even if the login later fails; a failure here is only printed and the
                // login still goes ahead.
                editor.putString("KeyRegistrationId", "");
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mSendData = params[0];

            HashMap<String, String> pairs = new HashMap<>();
            pairs.put("action", params[0].Action);
            pairs.put("v", params[0].V);
            pairs.put("password", params[0].Password);
            pairs.put("phone", params[0].Phone);
            // The device id is always sent empty and the device type as the fixed string "0".
            pairs.put("deviceID", "");
            pairs.put("modify", params[0].Modify);
            pairs.put("deviceType", "0");

            // Modify must be non-null because equals is called on it. Only the matching extra
            // field is added: newPass for a password change, newName for a name change, and
            // neither for other modes.
            if (params[0].Modify.equals(SendData.ModifyPassword))
                pairs.put("newPass", params[0].NewPassword);
            else if (params[0].Modify.equals(SendData.ModifyName))
                pairs.put("newName", params[0].NewName);

            // A null reply means the request got no response body; receiveData then stays null.
            String resultStr = Tool.sendHttpPostAndGetData(pairs, GlobalResource.ApiUrl);

            if (resultStr != null) {
                try {
                    JSONObject jo = new JSONObject(resultStr);
                    receiveData = new ReceiveData();
                    receiveData.Status = jo.getString("status");
                    receiveData.Message = jo.getString("message");
                    // The server sends the error code as a string, so it is parsed into an int
                    // here.
                    receiveData.Error = Integer.valueOf(jo.getString("error"));

                    // The token, member and group fields are read only for a successful status
                    // with error 0. Any other reply returns with just Status, Message and Error
                    // filled in.
                    if (receiveData.Status.equals(ReceiveData.StatusSuccess) && receiveData.Error == 0) {
                        receiveData.SmsToken = jo.getString("token");

                        JSONObject memberJo = jo.getJSONObject("member");
                        Member member = new Member();

                        member.Mid = memberJo.getString("mid");
                        member.Name = memberJo.getString("name");
                        member.LastTime = memberJo.getString("lasttime");

                        receiveData.MemberData = member;

                        JSONArray groupJa = jo.getJSONArray("group");
                        final ArrayList<Group> groupList = new ArrayList<>();

                        for (int i = 0; i < groupJa.length(); i++) {
                            JSONObject groupJo = groupJa.getJSONObject(i);
                            Group groupData = new Group();

                            groupData.GID = groupJo.getString("gID");
                            groupData.Name = groupJo.getString("gName");
                            groupData.LastDateTime = groupJo.getString("gLastDateTime");
                            groupData.Owner = groupJo.getString("gOwner");
                            groupData.ShareLocation = groupJo.getString("gShareLocation");
                            groupData.Number = Integer.valueOf(groupJo.getString("gNumber"));
                            // Ownership is true only when gOwner is exactly "1". For example, "1"
                            // gives true, while "0" or " 1" give false.
                            groupData.IsOwner = groupData.Owner.equals("1");
                            groupData.Status = groupJo.getString("gStatus");

                            groupList.add(groupData);
                        }

                        receiveData.GroupList = groupList;

                        // The preferences are written only after every member and group field has
                        // parsed. A missing key earlier in the reply therefore leaves the stored
                        // account untouched.
                        SharedPreferences prefs = mContext.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("IsLogin", true);
                        editor.putString("mid", member.Mid);
                        editor.putString("phone", mSendData.Phone);
                        editor.putString("name", member.Name);
                        // After a password change the new password is stored. For example, with
                        // Modify set to ModifyPassword, Password "a" and NewPassword "b", the
                        // value "b" is saved.
                        editor.putString("password", mSendData.Modify.equals(SendData.ModifyPassword) ? mSendData.NewPassword : mSendData.Password);
                        editor.putString("lasttime", member.LastTime);
                        editor.putString("token", receiveData.SmsToken);
                        editor.apply();

                        DbOperator db = new DbOperator(mContext);
                        // The groups are written to the local database from the background thread,
                        // before onPostExecute runs.
                        db.addNewGroups(receiveData.GroupList);
                    }
                } catch (JSONException e) {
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

        // A null result means no reply or an unparsable one; the internet-error alert is shown and
        // the listener gets null.
        if (receiveData == null) {
            AlertStation.setAlertDialog(mContext, GlobalResource.AlertCode_InternetError);
            if (mListener != null)
                mListener.onTaskCompleted(null);

        } else {
            switch (receiveData.Error) {
                case ReceiveData.NoErr:
                    /**
                     * Error : 0   Success
                     */
                    switch (mFrom) {
                        // A login from the login screen, or a password change, opens MainActivity
                        // with CLEAR_TOP and the IsFromLoginActivity extra. The listener is not
                        // called on these two paths.
                        case LoginTask.FromLogin:
                            Intent intentFromLoginActivity = new Intent(mContext, MainActivity.class);
                            intentFromLoginActivity.putExtra("IsFromLoginActivity", true);
                            intentFromLoginActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mContext.startActivity(intentFromLoginActivity);
                            break;

                        // A refresh from MainActivity needs no navigation, and the listener is not
                        // called.
                        case LoginTask.FromMain:
                            break;

                        case LoginTask.FromModifyPwd:
                            Intent intent = new Intent(mContext, MainActivity.class);
                            intent.putExtra("IsFromLoginActivity", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mContext.startActivity(intent);
                            break;

                        // Covers FromModifyName and the unset value 0; these are the only success
                        // paths that pass the result to the listener.
                        default:
                            mListener.onTaskCompleted(receiveData);
                            break;
                    }
                    break;

                case ReceiveData.ErrNoThisPhoneOrPwd:
                    AlertStation.setAlertDialog(mContext, GlobalResource.AlertCode_WrongAccountOrPwdToLogin);
                    if (mListener != null)
                        mListener.onTaskCompleted(receiveData);
                    break;

                // Codes 2, 4 and 5 show nothing here and only pass the result to the listener.
                case 2:
                    if (mListener != null)
                        mListener.onTaskCompleted(receiveData);
                    break;

                case ReceiveData.ErrAccountNotCert:
                    // The "SmsCert" preferences are cleared by SendConfirmCodeTask after a code is
                    // confirmed. That leaves an empty token and a time of 0, and both make the
                    // check below fail.
                    SharedPreferences prefs = mContext.getSharedPreferences("SmsCert", Context.MODE_PRIVATE);
                    String smsToken = prefs.getString("sms_token", "");
                    long getTokenTime = prefs.getLong("GetSmsTokenTime", 0);

                    // A recent SMS token goes to the certification screen, otherwise sign up again.
                    if (!smsToken.isEmpty() && System.currentTimeMillis() - getTokenTime < GlobalResource.TwentyMinutesInMillisecond) {
                        Intent intentToSmsActivity = new Intent(mContext, SmsCerificationActivity.class);
                        Bundle bundle = new Bundle();
                        intentToSmsActivity.putExtras(bundle);
                        mContext.startActivity(intentToSmsActivity);

                        if (mListener != null)
                            mListener.onTaskCompleted(receiveData);

                    } else {
                        // Builds a sign-up request that resends the SMS. The phone number is also
                        // used as the name, and the original password is reused.
                        SendData sendData = new SendData();
                        sendData.Action = "Signup";
                        sendData.V = Tool.getTodayMd5Code();
                        sendData.Name = mSendData.Phone;
                        sendData.Phone = mSendData.Phone;
                        sendData.Password = mSendData.Password;
                        sendData.Country = "TW";
                        sendData.Sms = SendData.SmsResend;

                        // On this path the listener is not called by this task; the caller hears
                        // from the SignUpTask instead.
                        SignUpTask addTask = new SignUpTask(mContext, mProgressBar);
                        if (mListener != null)
                            addTask.setListener(mListener);

                        addTask.execute(sendData);
                    }
                    break;

                case 4:
                    if (mListener != null)
                        mListener.onTaskCompleted(receiveData);
                    break;

                case 5:
                    if (mListener != null)
                        mListener.onTaskCompleted(receiveData);
                    break;

                case ReceiveData.ErrDiffDevice:
                    /**
                     * Error : 6   This account is authorized by other device.
                     */
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(R.string.dialog_different_device)
                            .setPositiveButton(R.string.btn_dialog_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // This changes the same SendData object that was
                                            // passed to execute, so that object now carries the
                                            // force-login mode for the retry.
                                            mSendData.Modify = SendData.ModifyForceLogin;

                                            // The retry uses the flag that matches the host
                                            // screen. In any other Context, choosing Yes starts no
                                            // task.
                                            if (mContext instanceof LoginActivity) {
                                                LoginTask task = new LoginTask(mContext, mProgressBar, FromLogin);
                                                task.setListener(mListener);
                                                task.execute(mSendData);

                                            } else if (mContext instanceof MainActivity) {
                                                LoginTask task = new LoginTask(mContext, mProgressBar, FromMain);
                                                task.setListener(mListener);
                                                task.execute(mSendData);
                                            }
                                        }
                                    })
                            .setNegativeButton(R.string.btn_dialog_no, null)
                            .show();

                    // The listener is called as soon as the dialog is shown, before the user
                    // answers. If the user then retries, the new LoginTask calls the listener a
                    // second time.
                    if (mListener != null)
                        mListener.onTaskCompleted(receiveData);
                    break;

                default:
                    if (mListener != null)
                        mListener.onTaskCompleted(receiveData);
                    break;
            }
        }
        super.onPostExecute(receiveData);
    }
}
