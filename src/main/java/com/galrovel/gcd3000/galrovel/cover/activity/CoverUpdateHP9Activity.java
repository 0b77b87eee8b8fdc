/*
 * Shows the progress of an update that CoverHP9Control runs against one Bluetooth device, whose
 * MAC address comes from the launching intent. Each onResume checks the Bluetooth scan and connect
 * permissions on Android 12 and later, then turns auto mode on, registers a receiver for adapter
 * and device broadcasts, and calls start(), which resets the control and pairs with the device.
 * Bond broadcasts lead to onPaired, which opens an SPP connection. The control then reports
 * progress, versions and results through the handler, which updates the views and ends with a
 * dialog whose button finishes the screen. onStop unregisters the receiver, closes the control and
 * dismisses that dialog.
 */
package com.galrovel.gcd3000.galrovel.cover.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.galrovel.bluetooth.BluetoothListener;
import com.galrovel.gcd3000.galrovel.cover.bluetooth.CoverHP9Control;
import com.galrovel.gcd3000.galrovel.setting.HandlerSetting;
import com.galrovel.gcd3000.galrovel.setting.IntentSetting;

import java.util.Locale;

public class CoverUpdateHP9Activity extends AppCompatActivity implements View.OnClickListener, BluetoothListener {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Ties the request made in checkPermission to its result; onRequestPermissionsResult ignores
     * any other code.
     */
    private static final int REQUEST_CODE = 1001;

    private ImageButton cu_ib_back;
    private TextView cu_tv_status, cu_tv_progress, cu_tv_server_version, cu_tv_device_version;
    private ProgressBar cu_pb_progress;
    private Button cu_btn_confirm;

    private AlertDialog notify, permissionNotify;

    /**
     * Null or empty makes start() show an error and turn auto mode off. It is also compared with
     * the address of ACL-disconnect and bond broadcasts, so that only this device's events are
     * acted on.
     */
    private String deviceAddress;

    private CoverHP9Control coverHP9Control;
    /**
     * Doubles as the "receiver registered" flag: it is non-null only between registerStart and
     * registerStop. Repeated onResume calls therefore don't register twice, and registerStop never
     * unregisters a receiver that isn't registered, which would throw IllegalArgumentException.
     */
    private IntentFilter bluetoothFilter;
    /**
     * True while a permission request is pending. It stops onResume and onCheckPermission from
     * requesting again while the system prompt pauses and resumes this activity. It stays true
     * after a denial, so the flow never restarts behind the permission dialog.
     */
    private boolean isPermissionsFlow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_cover_update_hp9);

        // initIntent runs first because start() reads deviceAddress, and initView runs before
        // initHandler because listeners go on the found views. No Bluetooth work starts here; it
        // waits for checkPermission in onResume.
        initIntent();
        initView();
        initHandler();
        initControl();
    }

    private void initIntent() {
        Intent intent = getIntent();

        deviceAddress = intent.getStringExtra(IntentSetting.COVER_DEVICE_ADDRESS);
    }

    //<-- UI Start -->
    private void initView() {
        cu_ib_back = findViewById(R.id.cu_ib_back);
        cu_tv_status = findViewById(R.id.cu_tv_status);
        cu_pb_progress = findViewById(R.id.cu_pb_progress);
        cu_tv_progress = findViewById(R.id.cu_tv_progress);
        cu_tv_server_version = findViewById(R.id.cu_tv_server_version);
        cu_tv_device_version = findViewById(R.id.cu_tv_device_version);
        cu_btn_confirm = findViewById(R.id.cu_btn_confirm);
    }
    //<-- UI End -->

    //<-- Listener Start -->
    private void initHandler() {
        cu_ib_back.setOnClickListener(this);
        cu_btn_confirm.setOnClickListener(this);
    }
    //<-- Listener End -->

    //<-- Bluetooth Start -->
    private void initControl() {
        // handler is a field initializer, so it already exists when onCreate runs. The activity
        // passes itself both as context and as the BluetoothListener that receives the control's
        // callbacks.
        coverHP9Control = new CoverHP9Control(this, this, handler);
    }

    private void registerStart() {
        if (bluetoothFilter == null) {
            Log.v(TAG, "registerStart");
            bluetoothFilter = new IntentFilter();
            // onReceive acts only on ACL connect/disconnect, bond-state and adapter-state actions;
            // any other action registered here reaches its default branch and is dropped.
            bluetoothFilter.addAction(BluetoothDevice.ACTION_FOUND);
            bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            bluetoothFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            bluetoothFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            // Android 13 added the flags overload; here the receiver is marked exported. Older
            // versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) // Android 13
                registerReceiver(broadcastReceiver, bluetoothFilter, Context.RECEIVER_EXPORTED);
            else
                registerReceiver(broadcastReceiver, bluetoothFilter);
        }
    }

    private void registerStop() {
        if (bluetoothFilter != null) {
            Log.i(TAG, "registerStop");
            this.unregisterReceiver(broadcastReceiver);
            // Cleared only after unregistering, so a later registerStart registers again.
            bluetoothFilter = null;
        }
    }

    /**
     * Picks the view by id. obj must be a String for the status and version texts and an Integer
     * for the two progress views, or the cast throws; a null Integer fails on unboxing. Views not
     * listed are ignored.
     */
    private void refreshUI(View view, Object obj) {
        switch (view.getId()) {
            case R.id.cu_tv_status:
                cu_tv_status.setText((String) obj);
                break;
            case R.id.cu_tv_progress:
                // An obj of 42 is shown as "42%"; "%%" is the escaped percent sign.
                cu_tv_progress.setText(String.format(Locale.getDefault(), "%d%%", (int) obj));
                break;
            case R.id.cu_pb_progress:
                cu_pb_progress.setProgress((int) obj);
                break;
            case R.id.cu_tv_server_version:
                cu_tv_server_version.setText((String) obj);
                break;
            case R.id.cu_tv_device_version:
                cu_tv_device_version.setText((String) obj);
                break;
            default:
                break;
        }
    }
    //<-- Bluetooth End -->

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Only the back button acts here; a click on any other view reaches default and does
        // nothing.
        switch (view.getId()) {
            case R.id.cu_ib_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Every call resets the control first. Pairing is attempted only when the control is enabled
     * and auto mode is on; with auto off, start() only resets, and a disabled control shows the
     * Bluetooth-status dialog. It is called from checkPermission, onSppDisconnect, onEnableBt,
     * onDisableBt and COVER_LOST_CONNECT.
     */
    private void start() {
        coverHP9Control.reset();

        if (coverHP9Control.isEnabled()) {
            if (coverHP9Control.isAuto()) {
                // Clears both version lines before a new attempt, so values from an earlier run
                // are not shown.
                refreshUI(cu_tv_server_version, "");
                refreshUI(cu_tv_device_version, "");

                if (deviceAddress == null || deviceAddress.isEmpty()) {
                    refreshUI(cu_tv_status, "未取得裝置資訊(Mac Address)");
                    // Turning auto off makes later start() calls only reset, until onEnableBt or
                    // checkPermission sets it again.
                    coverHP9Control.setAuto(false);
                } else {
                    BluetoothDevice device = coverHP9Control.createBluetoothDevice(deviceAddress);
                    if (device == null) {
                        refreshUI(cu_tv_status, "未取得裝置(Bluetooth Device)");
                        coverHP9Control.setAuto(false);
                    } else {
                        // The outcome arrives as bond-state broadcasts for this address, which
                        // call onPairing, onPaired or onUnPaired.
                        coverHP9Control.pairDevice(device);
                    }
                }
            }
        } else {
            displayDialogOfNotify(getString(R.string.string_cu_hp9_dialog_msg_confirm_bluetooth_status), getString(R.string.string_cu_hp9_dialog_btn_confirm));
        }
    }

    /**
     * Auto is turned off before closing. A disconnect broadcast or COVER_LOST_CONNECT after this
     * then reaches start() and only resets, without pairing again.
     */
    private void close() {
        coverHP9Control.setAuto(false);
        coverHP9Control.close();
    }

    /**
     * The dialog can't be cancelled, so its button is the only way out, and that button finishes
     * the screen. Any notify dialog still showing is dismissed first, so at most one is shown at a
     * time.
     */
    private void displayDialogOfNotify(String msg, String btn) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(btn, (dialog, which) -> {
            dialog.dismiss();
            finishOfRelatedActivities();
            finish();
        });

        if (notify != null && notify.isShowing()) {
            notify.dismiss();
        }
        notify = builder.create();
        notify.show();
    }

    private void dismiss() {
        if (notify != null && notify.isShowing()) {
            notify.dismiss();
        }
    }

    /**
     * Uses its own field so that notify dialogs never replace it, and onStop's dismiss() leaves it
     * showing; it is dismissed only in onDestroy.
     */
    private void displayDialogOfPermissionNotify(String title, String msg, String btn) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(btn, (dialog, which) -> {
            dialog.dismiss();
            finishOfRelatedActivities();
            finish();
        });

        if (permissionNotify != null && permissionNotify.isShowing()) {
            permissionNotify.dismiss();
        }
        permissionNotify = builder.create();
        permissionNotify.show();
    }

    private void dismissPermissionNotify() {
        if (permissionNotify != null && permissionNotify.isShowing()) {
            permissionNotify.dismiss();
        }
    }

    /**
     * Sends an implicit broadcast with no extras; any receiver registered for this action receives
     * it.
     */
    private void finishOfRelatedActivities() {
        Intent intent = new Intent();
        intent.setAction("cover_hp9_action_activity_finish");
        sendBroadcast(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no request pending, every resume reruns checkPermission. That turns auto back on,
        // registers the receiver again and restarts the flow that onStop closed.
        if (!isPermissionsFlow)
            checkPermission();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The receiver is removed before close(), so disconnect broadcasts caused by closing no
        // longer reach onSppDisconnect.
        registerStop();
        close();
        dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the permission dialog is dismissed here; onStop has already handled the notify
        // dialog.
        dismissPermissionNotify();
    }

    //<-- BluetoothListener Start -->
    @Override
    public void onCheckPermission(String[] permissions) {
        // The permissions array is ignored; the same fixed check as onResume runs, and only when
        // no request is pending.
        if (!isPermissionsFlow)
            checkPermission();
    }

    @Override
    public void onFoundBtDevice(BluetoothDevice device) {
        Log.i(TAG, "onFoundBtDevice");
    }

    @Override
    public void onFinishDiscovery() {
        Log.i(TAG, "onFinishDiscovery");
    }

    @Override
    public void onPaired(BluetoothDevice device) {
        Log.i(TAG, "onPaired");
        refreshUI(cu_tv_status, getString(R.string.string_cu_hp9_status_paired));
        // A completed bond leads straight to the SPP connection.
        coverHP9Control.connectSppDevice(device);
    }

    @Override
    public void onPairing() {
        Log.i(TAG, "onPairing");
        refreshUI(cu_tv_status, getString(R.string.string_cu_hp9_status_pairing));
    }

    @Override
    public void onUnPaired() {
        Log.i(TAG, "onUnPaired");
        refreshUI(cu_tv_status, getString(R.string.string_cu_hp9_status_unpaired));
    }

    @Override
    public void onSppConnected() {
        Log.i(TAG, "onSppConnected");
    }

    @Override
    public void onSppDisconnect() {
        Log.i(TAG, "onSppDisconnect");
        // With auto still on, start() resets and pairs again; after close() it only resets.
        start();
    }

    /**
     * Reached for STATE_ON only; the turning-on and turning-off states are ignored.
     */
    @Override
    public void onEnableBt() {
        Log.i(TAG, "onEnableBt");
        // Removes the Bluetooth-status dialog that start() may have shown while the control was
        // disabled.
        dismiss();
        coverHP9Control.setAuto(true);
        start();
    }

    @Override
    public void onDisableBt() {
        Log.i(TAG, "onDisableBt");
        // Auto goes off before start(), so start() only resets and, if the control now reports
        // disabled, shows the Bluetooth-status dialog.
        coverHP9Control.setAuto(false);
        start();
    }

    @Override
    public void onException(Exception e) {
        Log.i(TAG, "onException: " + e);
    }
    //<-- BluetoothListener End -->

    private void checkPermission() {
        // Below Android 12 no runtime check is made here, and the flow starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // Set before requesting, so the onResume that follows the prompt doesn't request
                // again.
                isPermissionsFlow = true;
                String[] permissions = new String[2];
                permissions[0] = android.Manifest.permission.BLUETOOTH_SCAN;
                permissions[1] = android.Manifest.permission.BLUETOOTH_CONNECT;
                requestPermissions(permissions, REQUEST_CODE);
                // The flow waits for onRequestPermissionsResult and the next onResume.
                return;
            }
        }
        // Auto is set first so start() will pair, and the receiver is registered before pairing so
        // that bond broadcasts are not missed.
        coverHP9Control.setAuto(true);
        registerStart();
        start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            Log.v(TAG, "REQUEST_CODE: " + REQUEST_CODE + " ,權限長度: " + grantResults.length);
            // When everything is granted, or the request was interrupted (empty arrays), only the
            // flag is cleared; the flow starts from the onResume that follows the permission prompt.
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    Log.v(TAG, "權限名稱: " + permissions[i]);
                    Log.v(TAG, "同意狀態: " + grantResults[i]);
                    // On the first denied entry the permission dialog is shown and the method
                    // returns with isPermissionsFlow still true; that dialog's button finishes the
                    // screen.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        displayDialogOfPermissionNotify(getString(R.string.string_cu_hp9_dialog_title_app_name), getString(R.string.string_cu_hp9_dialog_msg_not_bluetooth_permission), getString(R.string.string_cu_hp9_dialog_btn_confirm));
                        return;
                    }
                }
            }
            // Clearing the flag lets the next onResume run checkPermission, which now passes.
            isPermissionsFlow = false;
        }
    }

    //<-- BroadcastReceiver Start -->
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive action : " + action);

            // The device extra is absent for ACTION_STATE_CHANGED, so device is dereferenced only
            // in the cases that carry it.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            switch (action) {
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    // Not filtered by address: an ACL link to any device calls onSppConnected,
                    // which only logs.
                    onSppConnected();
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    // Only the cover's own link counts, not that of another device.
                    if (device.getAddress().equals(deviceAddress))
                        onSppDisconnect();
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    // Only the cover's own bond counts, not that of another device.
                    if (!device.getAddress().equals(deviceAddress))
                        break;
                    // ERROR is the fallback when the extra is missing, and it matches none of the
                    // three branches.
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    if (state == BluetoothDevice.BOND_BONDED) {
                        onPaired(device);
                    } else if (state == BluetoothDevice.BOND_BONDING) {
                        onPairing();
                    } else if (state == BluetoothDevice.BOND_NONE) {
                        onUnPaired();
                    }
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The -1 fallback matches neither STATE_OFF nor STATE_ON.
                    if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                        onDisableBt();
                    } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                        onEnableBt();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    //<-- BroadcastReceiver End -->

    //<-- Handler Start -->
    // Message codes are the ones sent by CoverHP9Control
    private final Handler handler = new Handler(msg -> {
        // The Handler is built while the activity is constructed, so it uses the main looper and
        // may update views directly.
        switch (msg.what) {
            case HandlerSetting.COVER_VERSION_INFO:
                Log.v(TAG, "COVER_VERSION_INFO");
                // The control is closed before the dialog opens, so nothing more runs while the
                // user reads the result.
                close();
                refreshUI(cu_tv_status, getString(R.string.string_cu_hp9_status_latest));
                displayDialogOfNotify(getString(R.string.string_cu_hp9_dialog_msg_latest), getString(R.string.string_cu_hp9_dialog_btn_confirm));
                break;
            case HandlerSetting.COVER_ACK_RESULT:
                Log.v(TAG, "COVER_ACK_RESULT");
                // msg.obj must be an Integer percentage; it feeds both the bar and the text, so 75
                // fills the bar to 75 and shows "75%".
                refreshUI(cu_pb_progress, msg.obj);
                refreshUI(cu_tv_progress, msg.obj);
                break;
            case HandlerSetting.COVER_NAK_RESULT:
                Log.v(TAG, "COVER_NAK_RESULT");
                break;
            case HandlerSetting.COVER_EOT_RESULT_COMPLETE:
                Log.v(TAG, "COVER_EOT_RESULT_COMPLETE");
                close();
                refreshUI(cu_tv_status, getString(R.string.string_cu_hp9_status_complete));
                displayDialogOfNotify(getString(R.string.string_cu_hp9_dialog_msg_complete), getString(R.string.string_cu_hp9_dialog_btn_confirm));
                break;
            case HandlerSetting.COVER_EOT_RESULT_FAILED:
                Log.v(TAG, "COVER_EOT_RESULT_FAILED");
                close();
                // Unlike the complete case, the status text is left as it was; only the failure
                // dialog appears.
                displayDialogOfNotify(getString(R.string.string_cu_hp9_dialog_msg_failed), getString(R.string.string_cu_hp9_dialog_btn_confirm));
                break;
            case HandlerSetting.COVER_VERSION_INFO_SERVER_VERSION:
                Log.v(TAG, "COVER_SERVER_VERSION: " + msg.obj);
                // Shows the label, a space and msg.obj; a null obj would appear as "null".
                refreshUI(cu_tv_server_version, getString(R.string.string_cu_hp9_info_server_version) + " " + msg.obj);
                break;
            case HandlerSetting.COVER_VERSION_INFO_DEVICE_VERSION:
                Log.v(TAG, "COVER_DEVICE_VERSION: " + msg.obj);
                refreshUI(cu_tv_device_version, getString(R.string.string_cu_hp9_info_device_version) + " " + msg.obj);
                break;
            case HandlerSetting.COVER_LOST_CONNECT:
                Log.v(TAG, "COVER_LOST_CONNECT");
                refreshUI(cu_tv_status, getString(R.string.string_cu_hp9_status_reconnect));
                // With auto still on, start() pairs again; otherwise it only resets.
                start();
                break;
            case HandlerSetting.COVER_STATUS_MSG:
                Log.v(TAG, "COVER_STATUS_MSG");
                // msg.obj must be a String, or the cast in refreshUI throws.
                refreshUI(cu_tv_status, msg.obj);
                break;
            case HandlerSetting.COVER_TIMEOUT_DISCOVERY:
                Log.v(TAG, "COVER_TIMEOUT_DISCOVERY");
                break;
            // A timeout while waiting for version info is handled the same way as
            // COVER_VERSION_INFO: the device is reported as up to date.
            case HandlerSetting.COVER_TIMEOUT_VERSION_INFO:
                Log.v(TAG, "COVER_TIMEOUT_VERSION_INFO");
                close();
                refreshUI(cu_tv_status, getString(R.string.string_cu_hp9_status_latest));
                displayDialogOfNotify(getString(R.string.string_cu_hp9_dialog_msg_latest), getString(R.string.string_cu_hp9_dialog_btn_confirm));
                break;
        }
        // Returning false lets Handler.handleMessage run after this; the base Handler's version
        // does nothing.
        return false;
    });
    //<-- Handler End -->
}
