/*
 * Drives firmware and database updates for a Bluetooth-connected device and launches the separate
 * update screens for cover devices. A version check sends one command to the device through
 * `CommandPool`/`CommandMethod`, and `handlerCallback` reads the decoded reply according to
 * `checkVersionType`. For database or firmware checks it then starts a `NetworkThread` whose reply
 * lands in `networkHandler`, which either opens an `UploadDialog` or shows an "already latest"
 * dialog. Confirming the database dialog can chain into a firmware check, so an automatic run goes
 * database then firmware. `isCheckVersionFlow` stays true across the device and web steps and
 * blocks the cover-device buttons until some path clears it.
 */
package com.galrovel.gcd3000.galrovel.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.activity.MyActivity;
import com.galrovel.gcd3000.galrovel.bluetooth.BluetoothController;
import com.galrovel.gcd3000.galrovel.command.CommandPool;
import com.galrovel.gcd3000.galrovel.command.DecodeCommand;
import com.galrovel.gcd3000.galrovel.command.Parameters;
import com.galrovel.gcd3000.galrovel.command.Payload;
import com.galrovel.gcd3000.galrovel.command.method.CommandMethod;
import com.galrovel.gcd3000.galrovel.cover.activity.CoverSearchHP9Activity;
import com.galrovel.gcd3000.galrovel.cover.activity.NetworkStatusActivity;
import com.galrovel.gcd3000.galrovel.network.NetworkCode;
import com.galrovel.gcd3000.galrovel.network.NetworkThread;
import com.galrovel.gcd3000.galrovel.setting.HandlerSetting;
import com.galrovel.gcd3000.galrovel.widgets.Log;
import com.galrovel.gcd3000.galrovel.widgets.UploadDialog;
import com.galrovel.gcd3000.util.Tool;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class BTUpload extends MyActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private final String TAG = this.getClass().getSimpleName();
    private LinearLayout btu_ll_updateDB_mainDevice; // 更新設備
    private Switch btu_sw_autoUpdateDB;

    private LinearLayout btu_ll_updateFW_mainDevice; // 更新設備
    private Switch btu_sw_autoUpdateFW;

    private LinearLayout btu_ll_updateFW_coverDevice; // 更新配件顯示面板
    private LinearLayout btu_ll_updateFW_coverDeviceHP9; // 更新配件顯示面板(HP9)
    
    private UploadDialog uploadDialog = null;
    private AlertDialog notifyDB = null;
    private AlertDialog notifyFW = null;
    private AlertDialog notify = null;
    /**
     * Taken from the launching intent and cleared when a cover-device update starts; it decides
     * whether a lost connection closes this screen or shows a dialog first.
     */
    private boolean isSouthStarConnect = false;
    private boolean isUpdateDB;
    private boolean isUpdateFW;
    /**
     * True when opened for an automatic update at startup; in that mode, "no update needed" or a
     * confirmed dialog closes the screen instead of leaving it open.
     */
    private boolean isFirstCreate = false;
    /**
     * Set by `checkDeviceVersion` and cleared on every end of the flow: command failure or
     * timeout, web failure, a parse error, or confirming a result dialog.
     */
    private boolean isCheckVersionFlow = false;
    /**
     * Set only while a cover-device screen is being launched, so the socket close it causes does
     * not trigger the lost-connection handling; reset in `onRestart`.
     */
    private boolean isCoverUpdate = false;
    /**
     * Remembers which check started the pending command, because every reply arrives through the
     * same FINISH_COMMAND message and this value picks how to read it.
     */
    private int checkVersionType;
    /**
     * Holds 1 when the device reports compression support and 0 otherwise; passed to the database
     * `UploadDialog` so the download format matches the device.
     */
    private int isCompress;
    /**
     * Stored as the date part and number joined by a space, the same shape `checkVersionInfo`
     * splits on when comparing with the web version.
     */
    private String dbVersion = "";
    private String fwVersion = "";
    private String mode = "";
    private String type = "";
    private int fwVersionLastNumber;
    private SharedPreferences prefSetting;
    
    //----------------------------------------------------------------------------------------------------------------//
    //  onCreate
    //----------------------------------------------------------------------------------------------------------------//
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        initIntent();
        initPreferences();
        initUI();
        initValue();
        initHandler();

        // Picks at most one automatic check: database when `auto_upload_db` is set (firmware
        // follows later through the dialog chain), else firmware, else the TRY check, which only
        // logs the reply.
        if(this.isSouthStarConnect) {
            if (isUpdateDB) checkDeviceVersion(HandlerSetting.GET_DEVICE_DB_VERSION);
            else if (isUpdateFW) checkDeviceVersion(HandlerSetting.GET_DEVICE_FW_VERSION);
            else checkDeviceVersion(HandlerSetting.TRY_DEVICE_DB_VERSION);
        }
    }

    protected void onRestart() {
        super.onRestart();
        // Coming back from a cover-device screen re-enables normal lost-connection handling;
        // `isSouthStarConnect` stays false, so a later loss shows the notice dialog instead of
        // finishing at once.
        isCoverUpdate = false;
    }

    private void initIntent() {
        this.isSouthStarConnect = getIntent().getBooleanExtra("main_south_star_connect", false);
        this.isFirstCreate = getIntent().getBooleanExtra("main_first_create_auto_update", false);
        isUpdateDB = getIntent().getBooleanExtra("auto_upload_db", false);
        isUpdateFW = getIntent().getBooleanExtra("auto_upload_fw", false);
    }

    private void initPreferences() {
        this.prefSetting = getSharedPreferences("SETTING", MODE_PRIVATE);
    }

    private void initUI() {
        btu_ll_updateDB_mainDevice = this.findViewById(R.id.btu_ll_updateDB_mainDevice);
        btu_sw_autoUpdateDB = this.findViewById(R.id.btu_sw_autoUpdateDB);
        btu_ll_updateFW_mainDevice = this.findViewById(R.id.btu_ll_updateFW_mainDevice);
        btu_sw_autoUpdateFW = this.findViewById(R.id.btu_sw_autoUpdateFW);
        btu_ll_updateFW_coverDevice = this.findViewById(R.id.btu_ll_updateFW_coverDevice);
        btu_ll_updateFW_coverDeviceHP9 = this.findViewById(R.id.btu_ll_updateFW_coverDeviceHP9);
    }

    private void initValue() {
        // Runs before `initHandler` attaches the listeners, so seeding the switches from the
        // intent does not fire `onCheckedChanged` and rewrite the preferences.
        this.btu_sw_autoUpdateDB.setChecked(isUpdateDB);
        this.btu_sw_autoUpdateFW.setChecked(isUpdateFW);
    }

    private void initHandler() {
        this.btu_ll_updateDB_mainDevice.setOnClickListener(this);
        this.btu_sw_autoUpdateDB.setOnCheckedChangeListener(this);

        this.btu_ll_updateFW_mainDevice.setOnClickListener(this);
        this.btu_sw_autoUpdateFW.setOnCheckedChangeListener(this);

        this.btu_ll_updateFW_coverDevice.setOnClickListener(this);
        this.btu_ll_updateFW_coverDeviceHP9.setOnClickListener(this);
    }

    /**
     * Must be initialized before the `handler` field that wraps it; Java runs field initializers
     * in textual order, and the handler is declared further down.
     */
    private final Handler.Callback handlerCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HandlerSetting.LOST_CONNECT: // LOST_SOCKET
                    Log.v(TAG, "收到LOST_SOCKET");
                    // Pending commands are dropped because they can no longer be answered over the
                    // lost link.
                    CommandPool.getInstance().clearCommand();
                    if(!isCoverUpdate) {
                        if(isSouthStarConnect)
                            finish();
                        else
                            displayDialogOfNotify(getString(R.string.string_btu_dialog_title_app_name), getString(R.string.string_btu_dialog_msg_confirm_bluetooth_status_or_device_connected), getString(R.string.string_btu_dialog_btn_confirm));
                    }
                    break;
                case HandlerSetting.FINISH_COMMAND: // 指令處理成功
                    Log.v(TAG, "Command處理成功");
                    DecodeCommand decodeCommand = (DecodeCommand) msg.obj;
                    Log.v(TAG, "BT回覆指令內容為: " + Arrays.toString(decodeCommand.getCommandBytes()));
                    // Type 6, subtype 0 matches the payload built in `checkDeviceVersion`, so only
                    // version replies are read here; any other finished command just clears the
                    // flow flag below.
                    if (decodeCommand.getCommandType() == 6) {
                        if (decodeCommand.getCommandSubType() == 0) {
                            switch(checkVersionType){
                                case HandlerSetting.TRY_DEVICE_DB_VERSION: // 0x12
                                    Log.v(TAG, "dbVersion: " + decodeCommand.getDBVersion() + " " + decodeCommand.getDBVersionNumber());
                                    Log.v(TAG, "fwVersion: " + decodeCommand.getFWVersion());
                                    Log.v(TAG, "isCompress: " + (decodeCommand.getSupportCompress() > 0 ? 1 : 0));

                                    // The TRY check only logs the reported versions and falls
                                    // through to clearing the flow flag, so nothing is updated or
                                    // stored.
                                    break;
                                case HandlerSetting.GET_DEVICE_DB_VERSION: // 0x13
                                    dbVersion = decodeCommand.getDBVersion() + " " + decodeCommand.getDBVersionNumber();
                                    Log.v(TAG, "dbVersion: " + dbVersion);

                                    fwVersion = decodeCommand.getFWVersion();
                                    Log.v(TAG, "fwVersion: " + fwVersion);

                                    isCompress = decodeCommand.getSupportCompress() > 0 ? 1 : 0;
                                    Log.v(TAG, "isCompress: " + isCompress);

                                    if (!fwVersion.equals("0.0.0.0")) {
                                        getWebDBVersion(fwVersion);
                                        return false;
                                    }
                                    break;
                                case HandlerSetting.GET_DEVICE_FW_VERSION: // 0x1d
                                    // This local shadows the `fwVersion` field, so a firmware
                                    // check leaves the field holding the value from the last
                                    // database check.
                                    String fwVersion = decodeCommand.getFWVersion();
                                    Log.v(TAG, "fwVersion: " + fwVersion);

                                    if (!fwVersion.equals("0.0.0.0")) {
                                        // These three values outlive the reply: mode and type
                                        // build the web query and are passed on to the firmware
                                        // download, and the last number is compared with the web
                                        // version.
                                        fwVersionLastNumber = decodeCommand.getFWVersionLastNumber();
                                        mode = decodeCommand.getMode();
                                        type = decodeCommand.getType();

                                        Log.v(TAG, "FW LastNumber: " + fwVersionLastNumber);
                                        Log.v(TAG, "Mode: " + mode);
                                        Log.v(TAG, "Type: " + type);

                                        getWebFWVersion(mode, type);
                                        return false;
                                    } else {
                                        Toast.makeText(BTUpload.this, R.string.error_message_not_support_auto_update_mcu_fw, Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                            }
                        }
                    }

                    isCheckVersionFlow = false;
                    break;
                case HandlerSetting.FAIL_COMMAND: // 指令處理失敗
                    Log.v(TAG, "Command處理失敗");
                    Toast.makeText(BTUpload.this, getString(R.string.bluetooth_command_fail), Toast.LENGTH_SHORT).show();
                    isCheckVersionFlow = false;
                    break;
                case HandlerSetting.TIMEOUT_COMMAND: // 指令處理超時
                    Log.v(TAG, "Command處理超時");
                    Toast.makeText(BTUpload.this, getString(R.string.bluetooth_command_timeout), Toast.LENGTH_SHORT).show();
                    isCheckVersionFlow = false;
                    break;
                case HandlerSetting.UPLOAD_DB_COMPLETED: // 資料庫更新完成
                    displayDialogOfNotifyDB(getString(R.string.string_btu_dialog_title_db_uploading), getString(R.string.string_btu_dialog_msg_db_update_completed), getString(R.string.string_btu_dialog_btn_confirm));
                    break;
                case HandlerSetting.UPLOAD_FW_COMPLETED: // 韌體更新完成
                    displayDialogOfNotifyFW(getString(R.string.string_btu_dialog_title_fw_uploading), getString(R.string.string_btu_dialog_msg_fw_update_completed), getString(R.string.string_btu_dialog_btn_confirm));
                    break;
                case HandlerSetting.CHECK_VERSION_COMPLETED:
                    isCheckVersionFlow = false;
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    private final Handler networkHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A reply that arrives after the user has left this screen shows nothing.
            if (isFinishing()) return false;

            switch (msg.what) {
                case NetworkCode.SUCCESS: // 網路要求成功
                    Log.v(TAG, "NetworkCode SUCCESS");
                    int requestType = msg.arg1;
                    if (requestType == HandlerSetting.GET_WEB_DB_VERSION) { // 資料庫版本
                        try {
                            // The body arrives as `msg.obj` and is parsed as JSON; a parse error
                            // is printed and falls through to clearing the flow flag at the end of
                            // this case.
                            JSONObject jsonObject = new JSONObject(msg.obj.toString());
                            String webDbVersion = jsonObject.getString("version");

                            Log.v(TAG, "機器DB Version為: " + dbVersion);
                            Log.v(TAG, "網路DB Version為: " + webDbVersion);

                            // Both version strings are split on the single space into a date part
                            // and a number, which `checkVersionInfo` compares.
                            if (checkVersionInfo(webDbVersion.split(" "), dbVersion.split(" "))) {
                                /*顯示UPLOAD DB進度視窗*/
                                Log.v(TAG, "DB需要更新");
                                // Created once and reused for later uploads; it is given the
                                // activity's `handler`, whose callback shows the completion
                                // dialogs for UPLOAD_DB_COMPLETED and UPLOAD_FW_COMPLETED.
                                if (uploadDialog == null) uploadDialog = new UploadDialog(BTUpload.this, handler);
                                uploadDialog.setType(getString(R.string.bt_upload_title_db), HandlerSetting.FILE_TYPE_DB, isCompress);
                                uploadDialog.displayProgressOfDownloadDB(fwVersion);

                            } else {
                                Log.v(TAG, "DB不用更新");
                                displayDialogOfNotifyDB(getString(R.string.string_btu_dialog_title_db_uploading), getString(R.string.string_btu_dialog_msg_db_latest_version), getString(R.string.string_btu_dialog_btn_confirm));
                            }
                            return false;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (requestType == HandlerSetting.GET_WEB_FW_VERSION) { // 韌體版本
                        try {
                            JSONObject jsonObject = new JSONObject(msg.obj.toString());
                            int status = jsonObject.getInt("status");
                            Log.v(TAG, "GET_FW_VERSION status: " + status);
                            // A status of 0 means the server returned an error; its `error` field
                            // is turned into a message by `Tool.webErrorMessage` and no update
                            // runs.
                            if (status == 0) {
                                Toast.makeText(BTUpload.this, Tool.webErrorMessage(BTUpload.this, jsonObject.getString("error")), Toast.LENGTH_SHORT).show();
                            } else {
                                String webFwVersion = jsonObject.getString("version");
                                Log.v(TAG, "網路FW資料為: " + webFwVersion);

                                // Whether the web firmware is newer than the device is decided by
                                // `Tool.checkVersionNumber`, using only the last number taken from
                                // the device reply.
                                if (Tool.checkVersionNumber(webFwVersion, fwVersionLastNumber)) {
                                    /*顯示UPLOAD FW進度視窗*/
                                    Log.v(TAG, "FW需要更新");
                                    if (uploadDialog == null) uploadDialog = new UploadDialog(BTUpload.this, handler);
                                    // Firmware uploads always pass NOT_SUPPORT_COMPRESSION, unlike
                                    // database uploads, which pass the device-reported
                                    // `isCompress`.
                                    uploadDialog.setType(getString(R.string.bt_upload_title_fw), HandlerSetting.FILE_TYPE_FW, HandlerSetting.NOT_SUPPORT_COMPRESSION);
                                    uploadDialog.displayProgressOfDownloadFW("", mode, type);
                                } else {
                                    Log.v(TAG, "FW不用更新");
                                    if (isFirstCreate)
                                        finish();
                                    else
                                        displayDialogOfNotifyFW(getString(R.string.string_btu_dialog_title_fw_uploading), getString(R.string.string_btu_dialog_msg_fw_latest_version), getString(R.string.string_btu_dialog_btn_confirm));
                                }

                            }
                            return false;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    // Reached after a JSON parse error or an unrecognized request type; clearing
                    // the flag lets the cover-device buttons work again.
                    isCheckVersionFlow = false;
                    break;
                case NetworkCode.FAIL: // 網路要求失敗
                    Log.v(TAG, "NetworkCode FAIL");
                    Toast.makeText(BTUpload.this, R.string.error_message_network_timeout, Toast.LENGTH_SHORT).show();
                    isCheckVersionFlow = false;
                    break;
            }
            return false;
        }
    });

    private void checkDeviceVersion(int type) {
        // Set before sending so the cover-device buttons are blocked for the whole command round
        // trip.
        isCheckVersionFlow = true;
        this.checkVersionType = type;
        // The activity's `handler` is handed to the command, so the outcome comes back to
        // `handlerCallback` as FINISH_COMMAND, FAIL_COMMAND, TIMEOUT_COMMAND or LOST_CONNECT.
        CommandMethod.sendCommand(new Payload((short) 6, (short) 0, (byte) 1, new Parameters().add(new byte[11])), handler);
    }

    private boolean checkVersionInfo(String[] array, String[] machineArray) {
        // Any string that did not split into exactly two parts on both sides counts as "no update
        // needed".
        if (array.length == 2 && machineArray.length == 2) { // data size check
            long time1 = Tool.getTime("yyyy/MM/dd", array[0]);
            long time2 = Tool.getTime("yyyy/MM/dd", machineArray[0]);

            // The newer date wins; with equal dates the numbers decide. For example, equal dates
            // with web number 3 and device number 2 give true, while 2 against 2, or a non-integer
            // on either side, gives false.
            return time1 > time2 || (time1 == time2 && Tool.isInteger(array[1]) && Tool.isInteger(machineArray[1]) && Integer.parseInt(array[1]) > Integer.parseInt(machineArray[1]));
        }
        return false;
    }

    private void getWebDBVersion(String nowDbVersion) {
        Log.v(TAG, "向網路要求資料庫檔案版本");
        // The message comes from `networkHandler`, so the thread's reply is delivered there;
        // `arg1` tags the request so the SUCCESS case knows which JSON fields to read.
        final Message msg = networkHandler.obtainMessage();
        msg.arg1 = HandlerSetting.GET_WEB_DB_VERSION;
        String url = "http://203.0.113.10/upgrade/new_get_version" + "?version=" + nowDbVersion;
        NetworkThread networkThread = new NetworkThread(url, msg);
        networkThread.start();
    }

    private void getWebFWVersion(String mode, String type) {
        Log.v(TAG, "向網路要求韌體檔案版本");
        final Message msg = networkHandler.obtainMessage();
        // Tagged as a firmware request so `networkHandler` reads `status` and `version` from the
        // reply instead of the database fields.
        msg.arg1 = HandlerSetting.GET_WEB_FW_VERSION;
        String url = "http://203.0.113.10/upgrade_mcu/get_version" + "?model=" + mode + "&type=" + type;
        NetworkThread networkThread = new NetworkThread(url, msg);
        networkThread.start();
    }

    public void displayDialogOfNotifyDB(String title, String msg, String btnMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        // Confirming continues the chain: if `auto_upload_fw` is on, a firmware check starts next;
        // otherwise a startup run closes the screen and a manual run stays here.
        builder.setPositiveButton(btnMsg, (dialogInterface, which) -> {
            isCheckVersionFlow = false;
            dialogInterface.dismiss();
            if (isFirstCreate) {
                if (isUpdateFW)
                    checkDeviceVersion(HandlerSetting.GET_DEVICE_FW_VERSION);
                else
                    finish();
            } else
                if (isUpdateFW) checkDeviceVersion(HandlerSetting.GET_DEVICE_FW_VERSION);
        });

        // Any earlier dialog of this kind is dismissed before the field is replaced, so at most
        // one built here is on screen and `dismiss()` can still reach it on destroy.
        if(this.notifyDB != null && this.notifyDB.isShowing()) {
            this.notifyDB.dismiss();
        }
        this.notifyDB = builder.create();
        this.notifyDB.show();
    }

    public void displayDialogOfNotifyFW(String title, String msg, String btnMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(btnMsg, (dialogInterface, which) -> {
            isCheckVersionFlow = false;
            dialogInterface.dismiss();
            // Firmware is the last step of the chain, so confirming only closes the screen in the
            // startup flow.
            if (isFirstCreate) finish();
        });

        if(this.notifyFW != null && this.notifyFW.isShowing()) {
            this.notifyFW.dismiss();
        }
        this.notifyFW = builder.create();
        this.notifyFW.show();
    }

    private void displayDialogOfNotify(String title, String msg, String btnMsg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(btnMsg, (dialogInterface, which) -> {
            dialogInterface.dismiss();
            // Used only when the connection drops outside a cover-device launch; confirming always
            // closes this screen.
            finish();
        });

        if(this.notify != null && this.notify.isShowing()) {
            this.notify.dismiss();
        }
        this.notify = builder.create();
        this.notify.show();
    }

    public boolean isSouthStarConnect(){
        return this.isSouthStarConnect;
    }

    /*OnClickListener*/
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btu_ll_updateDB_mainDevice:
                checkDeviceVersion(HandlerSetting.GET_DEVICE_DB_VERSION);
                break;

            case R.id.btu_ll_updateFW_mainDevice:
                checkDeviceVersion(HandlerSetting.GET_DEVICE_FW_VERSION);
                break;

            case R.id.btu_ll_updateFW_coverDevice: {
                // A cover update closes the Bluetooth socket, so it is refused while a version
                // check still waits on the device or the web.
                if(isCheckVersionFlow) return;

                isCoverUpdate = true;
                isSouthStarConnect = false;

                // The flags are set first so the lost-connection message that can follow this
                // close neither finishes this screen nor shows the notice dialog.
                BluetoothController.bluetoothSocketClose();

                // The cover screen can close this activity by broadcasting this action; the
                // receiver is unregistered in `onDestroy` whenever `finishFilter` is set.
                finishFilter = new IntentFilter("cover_action_activity_finish");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(finishBroadcastReceiver, finishFilter, RECEIVER_EXPORTED);
                } else {
                    registerReceiver(finishBroadcastReceiver, finishFilter);
                }

                Intent intent = new Intent();
                intent.setClass(BTUpload.this, NetworkStatusActivity.class);
                startActivity(intent);
                break;
            }

            case R.id.btu_ll_updateFW_coverDeviceHP9: {
                // Same steps as the other cover-device button, with a different broadcast action
                // and target screen.
                if(isCheckVersionFlow) return;

                isCoverUpdate = true;
                isSouthStarConnect = false;

                BluetoothController.bluetoothSocketClose();

                finishFilter = new IntentFilter("cover_hp9_action_activity_finish");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(finishBroadcastReceiver, finishFilter, RECEIVER_EXPORTED);
                } else {
                    registerReceiver(finishBroadcastReceiver, finishFilter);
                }

                Intent intent = new Intent();
                intent.setClass(BTUpload.this, CoverSearchHP9Activity.class);
                startActivity(intent);
                break;
            }

            case R.id.btnBack:
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.btu_sw_autoUpdateDB:
                // Uses the same keys as the intent extras and also updates the in-memory flag, so
                // the DB-then-FW chain sees the new value during this visit.
                this.prefSetting.edit().putBoolean("auto_upload_db", isChecked).apply();
                this.isUpdateDB = isChecked;
                break;

            case R.id.btu_sw_autoUpdateFW:
                this.prefSetting.edit().putBoolean("auto_upload_fw", isChecked).apply();
                this.isUpdateFW = isChecked;
                break;
        }
    }
    
    /**
     * Closes every dialog this activity may still be showing so none stays attached to a destroyed
     * window.
     */
    private void dismiss(){
        if(this.uploadDialog != null && this.uploadDialog.isShowing()) {
            this.uploadDialog.dismiss();
        }

        if(this.notifyDB != null && this.notifyDB.isShowing()) {
            this.notifyDB.dismiss();
        }

        if(this.notifyFW != null && this.notifyFW.isShowing()) {
            this.notifyFW.dismiss();
        }

        if(this.notify != null && this.notify.isShowing()) {
            this.notify.dismiss();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        dismiss();

        // `finishFilter` is only set when a receiver was registered, so it guards the unregister
        // call.
        if (this.finishFilter != null) unregisterReceiver(finishBroadcastReceiver);
    }

    //本Activity Handler
    private final Handler handler = new Handler(handlerCallback);
    private IntentFilter finishFilter;
    private final BroadcastReceiver finishBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cast is guarded because the receiver may be called with a context that is not
            // this activity, and then nothing is finished.
            if (context instanceof BTUpload)
                ((BTUpload) context).finish();
        }
    };
}
