/*
 * Runs a screen that searches for a matching cover over Bluetooth, pairs with it, connects to it
 * and shows update progress until a result dialog ends the page. Each onResume calls
 * checkPermission, which either asks for the Bluetooth runtime permissions or starts the discovery
 * timer, auto mode, the broadcast receiver and a search. System Bluetooth broadcasts reach the
 * BluetoothListener callbacks, which claim one device per search, pair it and then open the SPP
 * connection. Messages reaching the Handler given to CoverControl either update the status and
 * progress views or close communication and show a dialog. onStop undoes what checkPermission set
 * up.
 */
package com.galrovel.gcd3000.galrovel.cover.activity;

import android.Manifest;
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
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.galrovel.bluetooth.BluetoothListener;
import com.galrovel.gcd3000.galrovel.cover.bluetooth.CoverControl;
import com.galrovel.gcd3000.galrovel.setting.HandlerSetting;

import java.util.Locale;

/**
 * 保護套韌體更新頁面
 * */
public class CoverUpdateActivity extends AppCompatActivity implements View.OnClickListener, BluetoothListener {

    /**
     * 日誌頁簽
     * */
    private final String TAG = getClass().getSimpleName();



    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, so only this
     * page's request is handled there.
     */
    private static final int REQUEST_CODE = 1001;

    /**
     * 控制層
     * */
    private CoverControl coverControl;

    private ImageButton cu_ib_back;
    private TextView cu_tv_status;
    private ProgressBar cu_pb_progress;
    private TextView cu_tv_progress;
    private Button cu_btn_confirm;


    /**
     * 通知更新結果對話框
     * */
    private AlertDialog notify;


    /**
     * Set when the first matching device is claimed and cleared by start(). While it is set,
     * further scan results are ignored and onFinishDiscovery does not search again.
     */
    private boolean isFoundDevice = false;

    /**
     * Address of the claimed device. Bond and ACL disconnect broadcasts are compared with it.
     * Until a device is claimed it is null, so equals() is false and those broadcasts are ignored.
     */
    private String deviceAddress;

    /**
     * True from the moment a permission request is sent. It stops onResume and onCheckPermission
     * from asking again while the request is open. A denial leaves it set while the denial dialog
     * is showing.
     */
    private boolean isPermissionsFlow = false;

    /**
     * 權限確認
     * */
    private AlertDialog permissionNotify;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for the whole search and update.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_cover_update);

        // Views must exist before initHandler attaches click listeners to them. The handler field
        // is set when the object is built, so initControl can pass it on.
        initView();
        initHandler();
        initControl();
    }

    /**
     * 初始化畫面
     * */
    private void initView() {
        cu_ib_back = findViewById(R.id.cu_ib_back);
        cu_tv_status = findViewById(R.id.cu_tv_status);
        cu_pb_progress = findViewById(R.id.cu_pb_progress);
        cu_tv_progress = findViewById(R.id.cu_tv_progress);
        cu_btn_confirm = findViewById(R.id.cu_btn_confirm);
    }

    /**
     * 初始化事件
     * */
    private void initHandler() {
        cu_ib_back.setOnClickListener(this);
        cu_btn_confirm.setOnClickListener(this);
    }

    /**
     * 初始化控制層
     * */
    private void initControl() {
        // The Handler passed here is the field defined below, which is already initialised because
        // field initialisers run before onCreate.
        coverControl = new CoverControl(this, handler);
    }

    /**
     * 註冊廣播
     *
     * */
    private IntentFilter bluetoothFilter;
    /**
     * bluetoothFilter also marks whether the receiver is registered. checkPermission runs on every
     * resume, and this check keeps it from registering the same receiver twice. From Android 13
     * the overload with a flag is used, with RECEIVER_EXPORTED.
     */
    private void  registerStart() {
        if (bluetoothFilter == null) {
            Log.v(TAG, "registerStart");
            //Register BroadcastReceiver with bluetoothFilter.
            bluetoothFilter = new IntentFilter();
            bluetoothFilter.addAction(BluetoothDevice.ACTION_FOUND);
            bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            bluetoothFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            bluetoothFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(broadcastReceiver, bluetoothFilter, RECEIVER_EXPORTED);
            else registerReceiver(broadcastReceiver, bluetoothFilter);//註冊廣播
        }
    }

    /**
     * Unregister BroadcastReceiver
     * */
    private void registerStop() {
        // Only unregisters when registered, because unregistering a receiver that is not
        // registered throws IllegalArgumentException. Clearing the filter lets the next
        // registerStart register again.
        if (bluetoothFilter != null) {
            Log.i(TAG, "registerStop");
            unregisterReceiver(broadcastReceiver);
            bluetoothFilter = null;
        }
    }

    /**
     * 更新UI
     *
     * @param view 目標元件
     * @param object 資料
     * */
    private void refreshUI(View view, Object object) {
        // Picks the update by view id, so object must match that view: a String for the status
        // text, an Integer for the bar and the percent text. For example, 42 sets the bar to 42
        // and the text to "42%", since %% prints a literal percent sign.
        int id = view.getId();
        if (id == R.id.cu_tv_status) {//更新中狀態
            cu_tv_status.setText((String) object);
        }
        else if (id == R.id.cu_pb_progress) {//直線式進度條
            cu_pb_progress.setProgress((int) object);
        }
        else if (id == R.id.cu_tv_progress) {//百分比
            cu_tv_progress.setText(String.format(Locale.getDefault(), "%d%%", (int) object));
        }
    }


    /**
     * 管理事件群組
     * */
    @Override
    public void onClick(View view) {

        // Only the back button id is handled here.
        if (view.getId() == R.id.cu_ib_back) {//上一頁
            finish();//回上一頁
        }
    }

    /**
     * 執行
     * */
    private void start() {
        // Clearing the flag first lets the next scan result be claimed again. When the adapter is
        // enabled, discovery starts only while auto mode is on. When it is disabled, the dialog
        // below is shown, and its button ends the page.
        isFoundDevice = false;

        coverControl.reset();


        if (coverControl.isEnabled()) {//如果硬體有開啟

            if (coverControl.isAuto()) {
                coverControl.startDiscovery();
            }
        }
        else {
            displayDialogOfNotify(
                getString(R.string.string_cu_dialog_title_app_name),
                getString(R.string.string_cu_dialog_msg_confirm_bluetooth_status),
                getString(R.string.string_cu_dialog_btn_confirm)
            );
        }

    }

    /**
     * 關閉所有通訊服務
     * */
    private void close() {
        // Auto mode is turned off before closing, so a later start() from a callback does not
        // begin a new discovery.
        coverControl.setAuto(false);
        coverControl.close();
    }

    /**
     * 顯示通知
     *
     * @param title 標題
     * @param info 訊息
     * @param btn 按鈕
     * */
    private void displayDialogOfNotify(String title, String info, String btn) {
        // The dialog cannot be cancelled, so its button is the only way out: it broadcasts the
        // finish action and closes this page. Any dialog already showing is dismissed before the
        // field is replaced, so no visible dialog is left without a reference.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(info);
        dialog.setCancelable(false);
        dialog.setPositiveButton(btn, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            finishOfRelatedActivities();//結束相關頁面
            finish();//關閉自己頁面;
        });

        if (notify != null && notify.isShowing()) {
            notify.dismiss();
        }

        notify = dialog.create();
        notify.show();
    }

    /**
     * 關閉訊息通知元件
     * */
    private void dismiss() {
        if (notify != null && notify.isShowing()) {
            notify.dismiss();
        }
    }



    /**
     * 顯示權限通知對話框
     *
     * @param title 標題
     * @param info 訊息
     * @param btn 按鈕
     * */
    private void displayDialogOfPermissionNotify(String title, String info, String btn) {
        // Works the same way as displayDialogOfNotify, but uses its own field. onStop's dismiss()
        // therefore leaves a permission dialog open until onDestroy.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(info);
        dialog.setCancelable(false);
        dialog.setPositiveButton(btn, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            finishOfRelatedActivities();//結束相關頁面
            finish();//關閉自己頁面
        });

        if (permissionNotify != null && permissionNotify.isShowing()) {
            permissionNotify.dismiss();
        }

        permissionNotify = dialog.create();
        permissionNotify.show();
    }

    /**
     * 關閉權限通知元件
     * */
    private void dismissPermissionNotify() {
        if (permissionNotify != null && permissionNotify.isShowing()) {
            permissionNotify.dismiss();
        }
    }

    /**
     * 結束相關頁面
     * */
    private void finishOfRelatedActivities() {
        // Sends a broadcast with the action "cover_action_activity_finish" to any receiver
        // registered for it.
        Intent intent = new Intent();
        intent.setAction("cover_action_activity_finish");
        sendBroadcast(intent);//結束相關頁面
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Setup runs again on every resume, because onStop tears down the timer, the receiver and
        // the connection.
        if (!isPermissionsFlow) {
            checkPermission();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Undoes what checkPermission started: discovery timer, broadcast receiver, communication
        // and auto mode, then the result dialog.
        coverControl.stopDiscoveryTimer();
        registerStop();
        close();
        dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The permission dialog is dismissed only here, not in onStop.
        dismissPermissionNotify();//關閉權限的對話框
    }


    @Override
    public void onCheckPermission(String[] permissions) {
        if (!isPermissionsFlow) {
            checkPermission();
        }
    }

    @Override
    public void onFoundBtDevice(BluetoothDevice device) {


        /* 檢查權限 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // On Android 12 and later, reading the device name needs BLUETOOTH_CONNECT, so a
            // missing grant sends the flow to the permission check instead.
            onCheckPermission(new String[]{Manifest.permission.BLUETOOTH_CONNECT});
            return;
        }

        if (device.getName() == null || device.getAddress() == null) {//防null
            return;
        }


        Log.i(TAG, "onFoundBtDevice: " + device.getName() + " , " + device.getAddress());
        String name = device.getName();
        String address = device.getAddress();


        // A device matches when its name contains "LD" and the second octet of its address is
        // "03". For example, "00:03:AA:BB:CC:DD" splits into six parts, and part 1 is "03".
        if (name.contains("LD") && !address.isEmpty()) {


            String[] mac = address.split(":");

            if (mac.length >= 2 && mac[1].equals("03")) {

                // Only the first match in a search is paired. Later matches are ignored until
                // start() clears the flag.
                if (!isFoundDevice) {
                    isFoundDevice = true;//表示，有找到一台設備
                    deviceAddress = address;

                    refreshUI(cu_tv_status, getString(R.string.string_cu_status_start_pair));
                    coverControl.pairDevice(device);

                }

            }

        }


    }



    @Override
    public void onFinishDiscovery() {
        // When nothing was claimed, start() searches again. This repeats until a device is claimed
        // or COVER_TIMEOUT_DISCOVERY arrives at the handler, which closes communication and shows
        // a dialog.
        Log.i(TAG, "onFinishDiscovery");
        if (isFoundDevice) {//查到設備
            return;
        }

        start();//重複搜尋藍芽設備
    }

    @Override
    public void onPaired(BluetoothDevice device) {

        Log.i(TAG, "onPaired");
        refreshUI(cu_tv_status, getString(R.string.string_cu_status_paired));
        // The SPP connection is opened only after the bond to the claimed device is complete.
        coverControl.connectSppDevice(device);
    }

    @Override
    public void onPairing() {
        Log.i(TAG, "onPairing");
        refreshUI(cu_tv_status, getString(R.string.string_cu_status_pairing));
    }

    @Override
    public void onUnPaired() {
        Log.i(TAG, "onUnPaired");
        refreshUI(cu_tv_status, getString(R.string.string_cu_status_unpaired));
    }

    @Override
    public void onSppConnected() {
        // ACL connects of any device arrive here, and this only logs them.
        Log.i(TAG, "onSppConnected");
    }

    @Override
    public void onSppDisconnect() {
        Log.i(TAG, "onSppDisconnect");
        // start() clears isFoundDevice, so the disconnected cover can be claimed again on the next
        // scan.
        start();//重複搜尋藍芽設備
    }

    @Override
    public void onEnableBt() {
        // Closes the dialog that start() shows when the adapter is off, turns auto mode back on
        // and searches again.
        Log.i(TAG, "onEnableBt");
        dismiss();
        coverControl.setAuto(true);
        start();//重複搜尋藍芽設備
    }

    @Override
    public void onDisableBt() {
        Log.i(TAG, "onDisableBt");
        // With auto mode off, start() will not begin discovery. If the adapter reports disabled,
        // start() shows the Bluetooth status dialog.
        coverControl.setAuto(false);
        start();//重複搜尋藍芽設備
    }

    @Override
    public void onException(Exception message) {
        Log.i(TAG, "onException: " + message);
    }



    /**
     * 因應 Android 12
     * 使用者檢查和需求權限項目
     * */
    private void checkPermission() {
        // From Android 12, both SCAN and CONNECT must be granted before setup runs. Below that, no
        // runtime check is made here, and setup starts at once with the same four steps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {//Android 12


            if (
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
            ) {
                isPermissionsFlow = true;

                ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_CODE
                );
            }
            else {
                // The order is timer, auto mode, receiver, then search. Auto mode must be on
                // before start(), or start() will not discover.
                coverControl.startDiscoveryTimer();
                coverControl.setAuto(true);
                registerStart();
                start();//重複搜尋藍芽設備
            }

        }
        else {

            coverControl.startDiscoveryTimer();
            coverControl.setAuto(true);
            registerStart();
            start();//重複搜尋藍芽設備
        }
    }

    /**
     * 處理權限請求結果
     *
     * 請求的權限
     * 1.BLUETOOTH_SCAN
     * 2.BLUETOOTH_CONNECT
     * */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any single denial shows a dialog that ends the page and returns, leaving
        // isPermissionsFlow set. On a full grant, only the flag is cleared here. The resume that
        // follows calls checkPermission, which now finds both permissions and starts setup.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE:

                Log.v(TAG, "REQUEST_CODE: " + REQUEST_CODE + " ,權限長度: " + grantResults.length);
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {

                        Log.v(TAG, "權限名稱: " + permissions[i]);
                        Log.v(TAG, "同意狀態: " + grantResults[i]);

                        if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {//不同意
                            displayDialogOfPermissionNotify(
                                getString(R.string.string_cu_dialog_title_app_name),
                                getString(R.string.string_cu_dialog_msg_not_bluetooth_permission),
                                getString(R.string.string_cu_dialog_btn_confirm)
                            );
                            return;
                        }

                    }
                }

                // Also an interrupted request (empty arrays) clears the flag, so the next resume
                // requests again.
                isPermissionsFlow = false;
                break;
        }
    }




    /**
     * 管理輔助發送訊息處理器
     * */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {

            // Codes with no case fall through untouched. Returning false also lets the Handler's
            // own handleMessage run.
            switch (message.what) {
                case HandlerSetting.COVER_TIMEOUT_DISCOVERY://超過搜尋時間
                    Log.v(TAG, "COVER_TIMEOUT_DISCOVERY");
                    close();
                    displayDialogOfNotify(
                        getString(R.string.string_cu_dialog_title_app_name),
                        getString(R.string.string_cu_dialog_msg_no_discovery),
                        getString(R.string.string_cu_dialog_btn_confirm)
                    );
                    break;
                case HandlerSetting.COVER_TIMEOUT_VERSION_INFO://超過版本訊息取得時間
                    Log.v(TAG, "COVER_TIMEOUT_VERSION_INFO");
                    // A version-info timeout and a received version info both close communication
                    // and show the "latest" message.
                    close();
                    displayDialogOfNotify(
                        getString(R.string.string_cu_dialog_title_app_name),
                        getString(R.string.string_cu_dialog_msg_latest),
                        getString(R.string.string_cu_dialog_btn_confirm)
                    );
                    break;
                case HandlerSetting.COVER_VERSION_INFO://版本訊息
                    Log.v(TAG, "COVER_VERSION_INFO");

                    close();
                    displayDialogOfNotify(
                        getString(R.string.string_cu_dialog_title_app_name),
                        getString(R.string.string_cu_dialog_msg_latest),
                        getString(R.string.string_cu_dialog_btn_confirm)
                    );
                    break;
                case HandlerSetting.COVER_LOST_CONNECT://通訊中斷
                    Log.v(TAG, "COVER_LOST_CONNECT");

                    // Communication is not closed here, so start() searches again while auto mode
                    // is still on.
                    refreshUI(cu_tv_status, getString(R.string.string_cu_status_reconnect));
                    start();
                    break;
                case HandlerSetting.COVER_EOT_RESULT_COMPLETE://更新完成
                    Log.v(TAG, "COVER_EOT_RESULT_COMPLETE");
                    close();
                    displayDialogOfNotify(
                        getString(R.string.string_cu_dialog_title_app_name),
                        getString(R.string.string_cu_dialog_msg_complete),
                        getString(R.string.string_cu_dialog_btn_confirm)
                    );
                    break;
                case HandlerSetting.COVER_EOT_RESULT_FAILED://更新失敗
                    Log.v(TAG, "COVER_EOT_RESULT_FAILED");
                    close();
                    displayDialogOfNotify(
                        getString(R.string.string_cu_dialog_title_app_name),
                        getString(R.string.string_cu_dialog_msg_failed),
                        getString(R.string.string_cu_dialog_btn_confirm)
                    );
                    break;
                case HandlerSetting.COVER_ACK_RESULT://更新進度(佔比，資料型態Integer)
                    Log.v(TAG, "COVER_ACK_RESULT");
                    // obj must be an Integer percentage, because refreshUI casts it for both the
                    // bar and the text.
                    refreshUI(cu_pb_progress, message.obj);
                    refreshUI(cu_tv_progress, message.obj);
                    break;
                case HandlerSetting.COVER_NAK_RESULT://更新失敗訊息
                    Log.v(TAG, "COVER_NAK_RESULT");

                    break;
                case HandlerSetting.COVER_STATUS_MSG://系統流程訊息(資料型態String)
                    Log.v(TAG, "COVER_STATUS_MSG");
                    // obj must be a String, because refreshUI casts it for the status text.
                    refreshUI(cu_tv_status, message.obj);
                    break;
            }

            return false;
        }
    });

    /**
     * 監聽藍芽
     * */
    @SuppressLint("MissingPermission")
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.i(TAG, "onReceive action : " + action);

            assert action != null;
            // The adapter actions STATE_CHANGED and DISCOVERY_FINISHED are handled without
            // touching device.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    onFoundBtDevice(device);
                    break;
                //訊號連接狀態
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    // Only the bond of the cover being updated counts, not that of another device.
                    if (!device.getAddress().equals(deviceAddress)) {
                        break;
                    }
                    // With ERROR as the default, a missing extra matches none of the three bond
                    // states and changes nothing.
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    if (bondState == BluetoothDevice.BOND_BONDED) {//已經配對
                        onPaired(device);
                    }
                    else if (bondState == BluetoothDevice.BOND_BONDING) {//配對中
                        onPairing();
                    }
                    else if (bondState == BluetoothDevice.BOND_NONE) {//未配對
                        onUnPaired();
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    // Passed on for any device, with no address check.
                    onSppConnected();
                    break;
                // An ACL disconnect of the cover being updated restarts the search.
                case BluetoothDevice.ACTION_ACL_DISCONNECTED://連線中斷
                    if (device.getAddress().equals(deviceAddress)) {
                        onSppDisconnect();
                    }
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // With -1 as the default, a missing state extra is ignored like the
                    // transitional states.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    // Only STATE_ON counts as enabled and STATE_OFF as disabled; the turning-on
                    // and turning-off states in between are ignored.
                    if (state == BluetoothAdapter.STATE_ON) {
                        onEnableBt();
                    }
                    else if (state == BluetoothAdapter.STATE_OFF) {
                        onDisableBt();
                    }
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    // Fires for every finished scan, and onFinishDiscovery decides whether to
                    // search again.
                    onFinishDiscovery();
                    break;
            }

        }

    };





}
