/*
 * Drives the default Bluetooth adapter for one activity: radio on/off, discovery, bonding and a
 * blocking RFCOMM connect, reporting events to a BluetoothListener and adapter on/off changes to a
 * Handler. On Android 12+ most calls check the scan or connect permission first and, if it is
 * missing, call onCheckPermission and return early. setBluetoothListener must be given a
 * BluetoothDialog before registerStart, because the receiver casts the listener to that type. The
 * socket is a static field shared by every instance.
 */
package com.galrovel.gcd3000.galrovel.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.ActivityCompat;

import com.galrovel.gcd3000.activity.MainActivity;
import com.galrovel.gcd3000.galrovel.command.CommandPool;
import com.galrovel.gcd3000.galrovel.setting.BluetoothSetting;
import com.galrovel.gcd3000.galrovel.setting.HandlerSetting;
import com.galrovel.gcd3000.galrovel.widgets.BluetoothDialog;
import com.galrovel.gcd3000.galrovel.widgets.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

public class BluetoothController {

    private final String TAG = getClass().getSimpleName();
    private final MainActivity context;
    private final Handler bluetoothHandler;
    /**
     * The standard Serial Port Profile service UUID, used on the first connect attempt to look up
     * the RFCOMM channel through SDP.
     */
    private final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Static, so every instance and the static helpers see the same socket. Each connect closes
     * the previous socket before replacing it.
     */
    private static BluetoothSocket bluetoothSocket;
    /**
     * Non-null exactly while the receiver is registered, so it also serves as the registration
     * flag for registerStart and registerStop.
     */
    private IntentFilter bluetoothFilter = null;
    private BluetoothListener bluetoothListener = null;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.v(TAG, "收到廣播通知: " + intent.getAction());

            // The device calls below need connect permission on Android 12+. Without it the
            // receiver asks the listener for it and drops this broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    bluetoothListener.onCheckPermission(new String[] {Manifest.permission.BLUETOOTH_CONNECT});
                    return;
                }
            }

            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // Found devices are passed on only while the dialog is showing; otherwise they are
                // dropped.
                if (((BluetoothDialog) bluetoothListener).isShowing()) {
                    // 收到一台藍牙裝置
                    BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    bluetoothListener.onFoundBtDevice(foundDevice);
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // 藍牙搜尋完成
                if (((BluetoothDialog) bluetoothListener).isShowing()) {
                    bluetoothListener.onFinishDiscovery();
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                // SPP連線成功
                if (((BluetoothDialog) bluetoothListener).isShowing()) {
                    bluetoothListener.onSppConnected();
                }

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                // SPP斷開
                if (((BluetoothDialog) bluetoothListener).isShowing()) {
                    bluetoothListener.onSppDisconnect();
                }


            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                // 配對狀態改變
                if (((BluetoothDialog) bluetoothListener).isShowing()) {
                    // Both extras fall back to ERROR when absent. ERROR matches none of the state
                    // pairs checked below, so the device's current bond state then decides the
                    // branch.
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    int lastBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                    BluetoothDevice pairDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // Example: a finished bond arrives as bondState BONDED with lastBondState
                    // BONDING and goes to onPaired. A device that already reports BONDED also
                    // counts as paired, whatever the extras say.
                    if ((bondState == BluetoothDevice.BOND_BONDED && lastBondState == BluetoothDevice.BOND_BONDING) ||
                            pairDevice.getBondState() == (BluetoothDevice.BOND_BONDED)) {
                        bluetoothListener.onPaired(pairDevice);
                    } else if (pairDevice.getBondState() == (BluetoothDevice.BOND_BONDING)) {
                        bluetoothListener.onPairing();
                    } else if ((bondState == BluetoothDevice.BOND_NONE && lastBondState == BluetoothDevice.BOND_BONDED) ||
                            pairDevice.getBondState() == (BluetoothDevice.BOND_NONE)) {
                        bluetoothListener.onUnPaired();
                    }
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // 藍牙狀態改變
                Message message = bluetoothHandler.obtainMessage();
                message.what = HandlerSetting.REFRESH_VIEW;
                message.sendToTarget();

                // The fallback is -1. Every value other than STATE_ON, including the turning-on
                // and turning-off steps, takes the disabled branch below.
                int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (btState == BluetoothAdapter.STATE_ON) {
                    // With the dialog open the listener handles the change; otherwise it goes to
                    // the handler as a BLUETOOTH_ENABLE message.
                    if (((BluetoothDialog) bluetoothListener).isShowing()) {
                        bluetoothListener.onEnableBt();
                    } else {
                        Message msg = bluetoothHandler.obtainMessage();
                        msg.what = HandlerSetting.BLUETOOTH_ENABLE;
                        msg.sendToTarget();
                    }
                } else {
                    if (((BluetoothDialog) bluetoothListener).isShowing()) {
                        bluetoothListener.onDisableBt();
                    } else {
                        Message msg = bluetoothHandler.obtainMessage();
                        msg.what = HandlerSetting.BLUETOOTH_DISABLE;
                        msg.sendToTarget();
                    }
                }
            }
        }
    };

    /**
     * Only stores references; no broadcasts arrive until registerStart runs.
     */
    public BluetoothController(MainActivity context, Handler bluetoothHandler) {
        this.context = context;
        this.bluetoothHandler = bluetoothHandler;
    }

    public void setBluetoothListener(BluetoothListener bluetoothListener) {
        this.bluetoothListener = bluetoothListener;
    }

    /**
     * Builds a device object straight from a MAC string, without discovery; getRemoteDevice throws
     * IllegalArgumentException for a malformed address.
     */
    public BluetoothDevice createBluetoothDevice(String bluetoothAddress) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bluetoothAddress);
    }

    /**
     * connect blocks until the link is up or fails. The method first tries the SDP-based socket,
     * and on IOException falls back to createRfcommSocket on channel 1. It returns the shared
     * field, which after a double failure is a closed socket rather than null, so callers must
     * check isConnected. On missing permission it returns null.
     */
    public BluetoothSocket connectSppDevice(BluetoothDevice bluetoothDevice) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                bluetoothListener.onCheckPermission(new String[] {Manifest.permission.BLUETOOTH_CONNECT});
                return null;
            }
        }

        try {
            // Closing the earlier socket first keeps only one RFCOMM link held through the shared
            // field.
            if (bluetoothSocket != null) {
                Log.v(TAG, "關閉Socket");
                bluetoothSocket.close();
            }
            Log.v(TAG, "第一次建立Socket");
            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            if (bluetoothSocket != null) {
                Log.v(TAG, "第一次嘗試連線");
                bluetoothSocket.connect();  // 連接
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.v(TAG, "第一次建立Socket錯誤");
            try {
                if (bluetoothSocket != null) {
                    Log.v(TAG, "關閉Socket");
                    bluetoothSocket.close();
                }
                Log.v(TAG, "第二次建立Socket");
                // 改用反射取得的 createRfcommSocket(channel 1) 再試一次
                Method method = bluetoothDevice.getClass().getMethod("createRfcommSocket", int.class);
                bluetoothSocket = (BluetoothSocket) method.invoke(bluetoothDevice, 1);
                if (bluetoothSocket != null) {
                    Log.v(TAG, "第二次嘗試連線");
                    bluetoothSocket.connect(); // 連接
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                Log.v(TAG, "第二次建立Socket錯誤");
                // Releases the socket from the second attempt. The field still refers to it when
                // the method returns.
                try {
                    if (bluetoothSocket != null) {
                        Log.v(TAG, "關閉Socket");
                        bluetoothSocket.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return bluetoothSocket;
    }

    /**
     * Same two-step connect as connectSppDevice. The difference: when both attempts fail, the
     * listener is told through onException instead of the caller having to inspect the returned
     * socket.
     */
    public BluetoothSocket connectSppDeviceOfManual(BluetoothDevice bluetoothDevice) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                bluetoothListener.onCheckPermission(new String[] {Manifest.permission.BLUETOOTH_CONNECT});
                return null;
            }
        }

        try {
            if (bluetoothSocket != null) {
                Log.v(TAG, "關閉Socket");
                bluetoothSocket.close();
            }
            Log.v(TAG, "第一次建立Socket");
            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            if (bluetoothSocket != null) {
                Log.v(TAG, "第一次嘗試連線");
                bluetoothSocket.connect();  // 連接
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.v(TAG, "第一次建立Socket錯誤");
            try {
                if (bluetoothSocket != null) {
                    Log.v(TAG, "關閉Socket");
                    bluetoothSocket.close();
                }
                Log.v(TAG, "第二次建立Socket");
                // 改用反射取得的 createRfcommSocket(channel 1) 再試一次
                Method method = bluetoothDevice.getClass().getMethod("createRfcommSocket", int.class);
                bluetoothSocket = (BluetoothSocket) method.invoke(bluetoothDevice, 1);
                if (bluetoothSocket != null) {
                    Log.v(TAG, "第二次嘗試連線");
                    bluetoothSocket.connect(); // 連接
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                Log.v(TAG, "第二次建立Socket錯誤");
                try {
                    if (bluetoothSocket != null) {
                        Log.v(TAG, "關閉Socket");
                        bluetoothSocket.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                // Reports e, the first attempt's IOException, not the exception from the fallback.
                bluetoothListener.onException(e);
            }
        }
        return bluetoothSocket;
    }

    public boolean isEnabled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * Only asks the radio to turn on. The new state arrives later as an ACTION_STATE_CHANGED
     * broadcast to the receiver.
     */
    public void enableBluetooth() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                bluetoothListener.onCheckPermission(new String[] {Manifest.permission.BLUETOOTH_CONNECT});
                return;
            }
        }

        // 還沒開啟藍牙
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            BluetoothAdapter.getDefaultAdapter().enable();
        }
    }

    public void disableBluetooth() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                bluetoothListener.onCheckPermission(new String[] {Manifest.permission.BLUETOOTH_CONNECT});
                return;
            }
        }

        // 藍牙尚未關閉
        if(BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            BluetoothAdapter.getDefaultAdapter().disable();
        }
    }

    /**
     * Returns false both when idle and when scan permission is missing, so false alone does not
     * mean no scan is running.
     */
    public boolean isDiscovery() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                bluetoothListener.onCheckPermission(new String[] {Manifest.permission.BLUETOOTH_SCAN});
                return false;
            }
        }

        return BluetoothAdapter.getDefaultAdapter().isDiscovering();
    }

    /**
     * Does nothing while a scan is running, so an active scan is not restarted. Results come back
     * as ACTION_FOUND and ACTION_DISCOVERY_FINISHED broadcasts.
     */
    public void startDiscovery() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                bluetoothListener.onCheckPermission(new String[] {Manifest.permission.BLUETOOTH_SCAN});
                return;
            }
        }

        if(!BluetoothAdapter.getDefaultAdapter().isDiscovering()){
            BluetoothAdapter.getDefaultAdapter().startDiscovery();
        }
    }

    public void stopDiscovery() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                bluetoothListener.onCheckPermission(new String[] {Manifest.permission.BLUETOOTH_SCAN});
                return;
            }
        }

        if(BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
    }

    /**
     * Registering a second time does nothing, because a non-null filter means the receiver is
     * already registered.
     */
    public void registerStart() {
        if (bluetoothFilter == null) {
            Log.v(TAG, "開始註冊監聽");
            bluetoothFilter = new IntentFilter();
            bluetoothFilter.addAction(BluetoothDevice.ACTION_FOUND);
            bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            bluetoothFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            bluetoothFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");

                // From Android 13 the registration takes an export flag; older versions use the
                // overload without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(mReceiver, bluetoothFilter, Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(mReceiver, bluetoothFilter);
                }
            }
    }

    /**
     * Clearing the filter lets registerStart register again. Exceptions from unregisterReceiver
     * are printed, not rethrown.
     */
    public void registerStop() {
        try {
            if (bluetoothFilter != null) {
                Log.v(TAG, "解除註冊監聽");
                context.unregisterReceiver(mReceiver);
                bluetoothFilter = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts bonding through the reflected createBond, then reads the bond state at once. A bond
     * that has just started reports BONDING, so this returns false, and the final result arrives
     * later as ACTION_BOND_STATE_CHANGED.
     */
    public boolean pairDevice(BluetoothDevice selectDevice) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                bluetoothListener.onCheckPermission(new String[] {Manifest.permission.BLUETOOTH_CONNECT});
                return false;
            }
        }

        // 配對綁定該裝置
        if (selectDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            try {
                Method method = selectDevice.getClass().getMethod("createBond", (Class[]) null);
                method.invoke(selectDevice, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return selectDevice.getBondState() == BluetoothDevice.BOND_BONDED;    // 判斷是否配對綁定成功
    }

    /**
     * Returns a state code instead of a boolean: BOND_BONDED if the device is already bonded,
     * BOND_BONDING once createBond has been invoked, and BOND_NONE if the reflective call threw,
     * after onException. It returns BluetoothSetting.PERMISSION when connect permission is
     * missing, without calling onCheckPermission.
     */
    public int manualPairDevice(BluetoothDevice selectDevice) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return BluetoothSetting.PERMISSION;
            }
        }

        // 配對綁定該裝置
        if(selectDevice.getBondState() != BluetoothDevice.BOND_BONDED){

            try {
                Method method = selectDevice.getClass().getMethod("createBond", (Class[]) null);
                method.invoke(selectDevice, (Object[]) null);
                return BluetoothDevice.BOND_BONDING;
            } catch (Exception e) {
                e.printStackTrace();
                bluetoothListener.onException(e);
            }

        } else {
            return BluetoothDevice.BOND_BONDED;
        }
        return BluetoothDevice.BOND_NONE;
    }

    public BluetoothAdapter getBluetoothAdapter(){
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Null before any connect; after a failed connect or a close it returns the closed socket.
     */
    public static BluetoothSocket getBluetoothSocket() {
        return bluetoothSocket;
    }

    /**
     * Closes the socket but leaves the field set, so getBluetoothSocket still returns the closed
     * socket afterwards.
     */
    public static void bluetoothSocketClose(){
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the CommandPool singleton first, then the shared socket. The field stays set, as in
     * bluetoothSocketClose.
     */
    public void close(){
        CommandPool.getInstance().close();
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null, not an empty set, when connect permission is missing on Android 12+.
     */
    public Set<BluetoothDevice> getPairedDevices(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                bluetoothListener.onCheckPermission(new String[] {Manifest.permission.BLUETOOTH_CONNECT});
                return null;
            }
        }

        return BluetoothAdapter.getDefaultAdapter().getBondedDevices();
    }
}
