/*
 * Shows a dialog that lists paired and discovered Bluetooth devices whose names contain one of
 * three fixed markers, and lets the user pick one to pair and connect over SPP.
 * BluetoothController reports discovery, bonding and connection events through the listener
 * callbacks, which update the two lists and the two status texts. Picking a device stops discovery
 * and asks manualPairDevice to pair it. Once the device is bonded, either at once or later through
 * onPaired, createBluetoothSocket saves its MAC, connects on a background thread, posts the result
 * to bluetoothHandler and dismisses the dialog. On Android 12 and later, a missing
 * BLUETOOTH_CONNECT permission sends a permission message to the handler instead of going on.
 */
package com.galrovel.gcd3000.galrovel.widgets;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.activity.MainActivity;
import com.galrovel.gcd3000.galrovel.adapter.BluetoothItemAdapter;
import com.galrovel.gcd3000.galrovel.bluetooth.BluetoothController;
import com.galrovel.gcd3000.galrovel.bluetooth.BluetoothListener;
import com.galrovel.gcd3000.galrovel.item.BluetoothItemInfo;
import com.galrovel.gcd3000.galrovel.setting.BluetoothSetting;
import com.galrovel.gcd3000.galrovel.setting.HandlerSetting;
import com.galrovel.gcd3000.util.Tool;

import java.util.ArrayList;
import java.util.Set;

public class BluetoothDialog extends AlertDialog implements BluetoothListener, AdapterView.OnItemClickListener, View.OnClickListener {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Kept as MainActivity rather than a plain Context because show and dismiss toggle its
     * loop-connect flag.
     */
    private final MainActivity context;
    /**
     * Receives the permission request and connection-result messages; each is posted with
     * obtainMessage and sendToTarget, so it runs on this handler's thread, including the ones sent
     * from connectBtThread.
     */
    private final Handler bluetoothHandler;
    /**
     * Opened in initUI from the "BLUETOOTH" file. Its "bluetooth_mac" key holds the address last
     * chosen in createBluetoothSocket, and show reads it to fill the status texts.
     */
    private SharedPreferences prefBluetooth = null;
    private final BluetoothController bluetoothController;
    /**
     * The two lists back the adapters built in initUI; each change must be followed by
     * notifyDataSetChanged on the matching adapter.
     */
    private final ArrayList<BluetoothItemInfo> bluetoothBondedArrayList = new ArrayList<>();
    private final ArrayList<BluetoothItemInfo> bluetoothSearchArrayList = new ArrayList<>();
    private BluetoothItemAdapter bluetoothBondedAdapter;
    private BluetoothItemAdapter bluetoothSearchAdapter;
    /**
     * The single running connection attempt. While it is alive, the scan and confirm buttons do
     * nothing and createBluetoothSocket starts no second thread.
     */
    private Thread connectBtThread;

    private ListView bluetooth_bonded_listView;
    private ListView bluetooth_search_listView;
    private TextView bluetooth_now_connect_textView;
    private TextView bluetooth_connection_state_textView;
    private Button bluetooth_scan_button;
    private Button btnConfirm;

    /**
     * Set when the user picks a device. While true, further list clicks are ignored. A failed
     * pairing, a permission request, unpairing, an exception, an SPP disconnect or dismissing the
     * dialog clears it.
     */
    private boolean isItemClick = false;
    /**
     * True from a show that passed the permission check until dismiss; exposed through
     * isManualFlow() so other code can tell the dialog is driving the connection.
     */
    private boolean isManualFlow = false;

    public BluetoothDialog(MainActivity context, BluetoothController bluetoothController, Handler bluetoothHandler) {
        super(context);
        this.context = context;
        this.bluetoothHandler = bluetoothHandler;
        this.bluetoothController = bluetoothController;
        // Registered before the views exist, so controller callbacks reach this dialog from
        // construction on; initUI must run before setListener, which uses the views and adapters
        // it creates.
        bluetoothController.setBluetoothListener(this);

        initUI();
        setListener();
    }

    private void initUI() {
        // Inflated with no parent because setView hands the view to the dialog, which supplies the
        // container.
        @SuppressLint("InflateParams") View view = View.inflate(context, R.layout.dialog_bluetooth, null);
        setView(view);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        getWindow().setWindowAnimations(R.style.DialogBluetoothStyle);

        bluetooth_bonded_listView = view.findViewById(R.id.bluetooth_bonded_listView);
        bluetooth_bonded_listView.setBackgroundColor(0xFFDDDDDD);
        bluetoothBondedAdapter = new BluetoothItemAdapter(context, bluetoothBondedArrayList);

        bluetooth_search_listView = view.findViewById(R.id.bluetooth_search_listView);
        bluetooth_search_listView.setBackgroundColor(0xFFDDDDDD);
        bluetoothSearchAdapter = new BluetoothItemAdapter(context, bluetoothSearchArrayList);

        bluetooth_now_connect_textView = view.findViewById(R.id.bluetooth_now_connect_textView);
        bluetooth_connection_state_textView = view.findViewById(R.id.bluetooth_connection_state_textView);
        prefBluetooth = context.getSharedPreferences("BLUETOOTH", Context.MODE_PRIVATE);

        bluetooth_scan_button = view.findViewById(R.id.bluetooth_scan_button);
        btnConfirm = view.findViewById(R.id.btnConfirm);
    }

    private void setListener() {
        bluetooth_bonded_listView.setAdapter(bluetoothBondedAdapter);
        bluetooth_bonded_listView.setOnItemClickListener(this);
        bluetooth_search_listView.setAdapter(bluetoothSearchAdapter);
        bluetooth_search_listView.setOnItemClickListener(this);

        bluetooth_scan_button.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
    }

    @Override
    public void show() {
        // The dialog is shown before the permission check, so without the permission it still
        // appears, but the loop-connect flag, click guard and status texts are left as they were.
        super.show();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            onCheckPermission(new String[] {Manifest.permission.BLUETOOTH_CONNECT});
            return;
        }
        context.setLoopConnect(false);
        isItemClick = false;
        isManualFlow = true;
        // An empty stored address means no device has been chosen yet, so the name line is blanked
        // and the state reads not connected.
        if(prefBluetooth.getString("bluetooth_mac", "").isEmpty()) {
            refreshConnectionStatus(R.id.bluetooth_now_connect_textView, "");
            refreshConnectionStatus(R.id.bluetooth_connection_state_textView, context.getString(R.string.string_m_dialog_msg_bluetooth_not_connected));
        } else {
            refreshConnectionStatus(R.id.bluetooth_now_connect_textView, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(prefBluetooth.getString("bluetooth_mac", "")).getName());
            // The connected state is read from the controller's static socket, so a stale saved
            // address with no live socket shows as disconnected.
            if(BluetoothController.getBluetoothSocket() != null && BluetoothController.getBluetoothSocket().isConnected()) {
                refreshConnectionStatus(R.id.bluetooth_connection_state_textView, context.getString(R.string.string_m_dialog_msg_bluetooth_connected));
            } else {
                refreshConnectionStatus(R.id.bluetooth_connection_state_textView, context.getString(R.string.string_m_dialog_msg_bluetooth_disconnect));
            }
        }
        showBondedBluetooth();
    }

    @Override
    public void dismiss() {
        // Stopping discovery here also ends a scan the user left running; the flags are reset so
        // the next show starts clean and the activity's loop connect resumes.
        bluetoothController.stopDiscovery();
        isItemClick = false;
        isManualFlow = false;
        context.setLoopConnect(true);
        super.dismiss();
    }

    @Override
    public void onCheckPermission(String[] permissions) {
        // The permission array travels as obj under BLUETOOTH_CHECK_PERMISSION; the handler side
        // makes the actual request.
        Message temp = bluetoothHandler.obtainMessage();
        temp.what = HandlerSetting.BLUETOOTH_CHECK_PERMISSION;
        temp.obj = permissions;
        temp.sendToTarget();
    }

    @Override
    public void onFoundBtDevice(BluetoothDevice device) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            onCheckPermission(new String[] {Manifest.permission.BLUETOOTH_CONNECT});
            return;
        }
        Log.v(TAG, "onFoundBtDevice: " + device.getName() + " , " + device.getAddress());
        // A device must have a non-empty name and address. For example, a device named "WBTDS-01"
        // passes the name test below, while one whose name is null is dropped here.
        if(device.getName() != null && !device.getName().isEmpty() && device.getAddress() != null && !device.getAddress().isEmpty()) {

            BluetoothItemInfo bluetoothItemInfo = new BluetoothItemInfo(device.getName(), device.getAddress());
            // contains is case-sensitive, so the markers must appear exactly as written.
            if(bluetoothItemInfo.getBluetooth_item_name().contains("Southstar-GPS") || bluetoothItemInfo.getBluetooth_item_name().contains("WBTDS")
                    || bluetoothItemInfo.getBluetooth_item_name().contains("EDG-GPS")) {
                // Tool.filterBluetoothItemInfoList returning true skips the add, which keeps
                // repeated discovery reports from listing a device twice.
                if(!Tool.filterBluetoothItemInfoList(bluetoothSearchArrayList, bluetoothItemInfo)) {
                    bluetoothSearchArrayList.add(bluetoothItemInfo);
                    bluetoothSearchAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onFinishDiscovery() {
        Log.v(TAG, "onFinishDiscovery");
    }

    @Override
    public void onPaired(BluetoothDevice device) {
        Log.v(TAG, "onPaired");
        // Reached after a BOND_BONDING result from createBonded; the bonded list is rebuilt to
        // include the new device, and the connection follows the same path as an already-bonded
        // pick.
        refreshConnectionStatus(R.id.bluetooth_connection_state_textView, context.getString(R.string.bluetooth_bonded));
        showBondedBluetooth();
        createBluetoothSocket(device);
    }

    @Override
    public void onPairing() {
        Log.v(TAG, "onPairing");
        refreshConnectionStatus(R.id.bluetooth_connection_state_textView, context.getString(R.string.bluetooth_bonding));
    }

    @Override
    public void onUnPaired() {
        Log.v(TAG, "onUnPaired");
        refreshConnectionStatus(R.id.bluetooth_connection_state_textView, context.getString(R.string.bluetooth_bond_none));
        // Clearing the guard lets the user pick another device after a bond is removed or refused.
        isItemClick = false;
    }

    @Override
    public void onException(Exception e) {
        Log.v(TAG, "onException");
        refreshConnectionStatus(R.id.bluetooth_connection_state_textView, context.getString(R.string.string_m_dialog_msg_bluetooth_disconnect));
        isItemClick = false;
    }

    @Override
    public void onSppConnected() {
        Log.v(TAG, "onSppConnected");
        refreshConnectionStatus(R.id.bluetooth_connection_state_textView, context.getString(R.string.string_m_dialog_msg_bluetooth_connected));
    }

    @Override
    public void onSppDisconnect() {
        Log.v(TAG, "onSppDisconnect");
        refreshConnectionStatus(R.id.bluetooth_connection_state_textView, context.getString(R.string.string_m_dialog_msg_bluetooth_disconnect));
        isItemClick = false;
    }

    @Override
    public void onEnableBt() {
        Log.v(TAG, "onEnableBt");
        // Only the bonded list is rebuilt; the search list stays empty until the user scans again.
        showBondedBluetooth();
    }

    @Override
    public void onDisableBt() {
        Log.v(TAG, "onDisableBt");
        refreshConnectionStatus(R.id.bluetooth_connection_state_textView, context.getString(R.string.string_m_dialog_msg_bluetooth_disconnect));
        // Both lists are emptied when Bluetooth is turned off, since their entries can no longer
        // be paired or connected.
        bluetoothSearchArrayList.clear();
        bluetoothSearchAdapter.notifyDataSetChanged();
        bluetoothBondedArrayList.clear();
        bluetoothBondedAdapter.notifyDataSetChanged();
    }

    public boolean isManualFlow() {
        return isManualFlow;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
        // Clicks are dropped while a pick is being paired or connected, so one tap cannot start
        // two attempts.
        if(isItemClick) return;
        // The parent's id tells which list was tapped; position then indexes that list's own
        // backing array.
        switch(parent.getId()) {
            case R.id.bluetooth_bonded_listView:
                createBonded(bluetoothBondedArrayList.get(position).getBluetooth_item_mac());
                break;

            case R.id.bluetooth_search_listView:
                createBonded(bluetoothSearchArrayList.get(position).getBluetooth_item_mac());
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.bluetooth_scan_button:
                //scan button
                if(connectBtThread == null || !connectBtThread.isAlive()) {
                    refreshConnectionStatus(R.id.bluetooth_connection_state_textView, context.getString(R.string.string_m_dialog_msg_bluetooth_discovery));
                    scanSearchBluetooth();
                }
                break;

            case R.id.btnConfirm:
                // While a connection thread runs, confirm is ignored; that thread dismisses the
                // dialog itself when it finishes.
                if(connectBtThread == null || !connectBtThread.isAlive()) {
                    dismiss();
                }
                break;
        }
    }

    private void scanSearchBluetooth() {
        // The search list is cleared only when a new discovery actually starts, so pressing scan
        // during a scan keeps the found devices.
        if(!bluetoothController.isDiscovery()) {
            bluetoothSearchArrayList.clear();
            bluetoothSearchAdapter.notifyDataSetChanged();
            bluetoothController.startDiscovery();
        }
    }

    private void showBondedBluetooth() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            onCheckPermission(new String[] {Manifest.permission.BLUETOOTH_CONNECT});
            return;
        }
        // The bonded list is rebuilt from scratch on each call, so devices that were unpaired
        // since the last call disappear.
        bluetoothBondedArrayList.clear();
        bluetoothBondedAdapter.notifyDataSetChanged();

        Set<BluetoothDevice> bluetoothDevices = bluetoothController.getPairedDevices();
        if(bluetoothDevices != null && !bluetoothDevices.isEmpty()) {

            for (BluetoothDevice device : bluetoothDevices) {

                if(device.getName() != null && !device.getName().isEmpty() && device.getAddress() != null && !device.getAddress().isEmpty()) {

                    BluetoothItemInfo bluetoothItemInfo = new BluetoothItemInfo(device.getName(), device.getAddress());
                    if(bluetoothItemInfo.getBluetooth_item_name().contains("Southstar-GPS") || bluetoothItemInfo.getBluetooth_item_name().contains("WBTDS")
                            || bluetoothItemInfo.getBluetooth_item_name().contains("EDG-GPS")) {
                        bluetoothBondedArrayList.add(bluetoothItemInfo);
                        bluetoothBondedAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
        // The list height is capped at three rows, and the rest scroll. With rows 120 px tall,
        // five devices give 360 px, two give 240 px, and none give 0, which collapses the list.
        if(bluetoothBondedArrayList.size() > 3) {
            ViewGroup.LayoutParams params = bluetooth_bonded_listView.getLayoutParams();
            params.height = getListViewItemHeight(bluetooth_bonded_listView) * 3;
            bluetooth_bonded_listView.setLayoutParams(params);
        } else {
            ViewGroup.LayoutParams params = bluetooth_bonded_listView.getLayoutParams();
            params.height = getListViewItemHeight(bluetooth_bonded_listView) * bluetoothBondedArrayList.size();
            bluetooth_bonded_listView.setLayoutParams(params);
        }
    }

    private int getListViewItemHeight(ListView lv) {
        // Returns 0 for a missing list, a missing adapter or an empty adapter; otherwise it
        // measures the first row with no size limit and assumes every row has that height.
        if(lv == null || lv.getAdapter() == null || lv.getAdapter().isEmpty()) return 0;
        @SuppressLint("InflateParams") View itemView = lv.getAdapter().getView(0, null, lv);
        itemView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return itemView.getMeasuredHeight();
    }

    private void createBonded(String mac) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            onCheckPermission(new String[] {Manifest.permission.BLUETOOTH_CONNECT});
            return;
        }
        // The guard is set before pairing starts. If the adapter is off or createBluetoothDevice
        // returns null, nothing further runs and the guard stays set until a callback or dismiss
        // clears it.
        isItemClick = true;
        // Discovery is stopped before pairing or connecting to the chosen device.
        bluetoothController.stopDiscovery();
        if(bluetoothController.getBluetoothAdapter().isEnabled()) {
            BluetoothDevice device = bluetoothController.createBluetoothDevice(mac);
            if(device != null) {
                refreshConnectionStatus(R.id.bluetooth_now_connect_textView, device.getName());
                // The result is either a bond state or BluetoothSetting.PERMISSION. BONDED
                // connects at once, BONDING waits for onPaired, and NONE and PERMISSION clear the
                // guard.
                int pairState = bluetoothController.manualPairDevice(device);
                if (pairState == BluetoothDevice.BOND_BONDED) {
                    //已配對過
                    Log.v(TAG, "已配對過");
                    createBluetoothSocket(device);
                } else if (pairState == BluetoothDevice.BOND_BONDING) {
                    //要求配對
                    Log.v(TAG, "要求配對");
                } else if (pairState == BluetoothDevice.BOND_NONE) {
                    //配對失敗
                    Log.v(TAG, "配對失敗");
                    isItemClick = false;
                } else if (pairState == BluetoothSetting.PERMISSION) {
                    Log.v(TAG, "要求權限");
                    isItemClick = false;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) onCheckPermission(new String[] {Manifest.permission.BLUETOOTH_CONNECT});
                }
            }
        }
    }

    private void createBluetoothSocket(final BluetoothDevice device) {
        // The address is saved before the outcome is known, so a later show names this device even
        // if the connection fails.
        refreshConnectionStatus(R.id.bluetooth_connection_state_textView, context.getString(R.string.string_m_dialog_msg_bluetooth_connecting));
        prefBluetooth.edit().putString("bluetooth_mac", device.getAddress()).apply();

        // A call made while a thread is alive still updates the status and the saved address but
        // starts no second attempt.
        if(connectBtThread == null || !connectBtThread.isAlive()) {
            Log.v(TAG, "手動連線執行緒");
            connectBtThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Success needs both a non-null result and a connected static socket. Either
                    // way one result message is posted, GET_SOCKET_CONNECT on success or
                    // GET_SOCKET_CONNECT_MSG otherwise.
                    if(bluetoothController.connectSppDeviceOfManual(device) != null && BluetoothController.getBluetoothSocket().isConnected()) {
                        Log.v(TAG, "取得Socket連線");
                        Message temp = bluetoothHandler.obtainMessage();
                        temp.what = HandlerSetting.GET_SOCKET_CONNECT;
                        temp.sendToTarget();
                    } else {
                        Log.v(TAG, "Socket連線失敗");
                        Message temp = bluetoothHandler.obtainMessage();
                        temp.what = HandlerSetting.GET_SOCKET_CONNECT_MSG;
                        temp.sendToTarget();
                    }
                    // The dialog is dismissed after every attempt, which also turns the activity's
                    // loop connect back on.
                    dismiss();
                }
            });
            connectBtThread.start();
        }


    }

    private void refreshConnectionStatus(int resId, String text) {
        // Only the two status ids are handled; text for any other id is ignored.
        switch(resId) {
            case R.id.bluetooth_now_connect_textView:
                bluetooth_now_connect_textView.setText(text);
                break;

            case R.id.bluetooth_connection_state_textView:
                bluetooth_connection_state_textView.setText(text);
                break;
        }
    }
}
