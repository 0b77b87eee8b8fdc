/*
 * Callbacks through which BluetoothController reports discovery, bonding, SPP link and adapter
 * on/off events, permission requests and connect or bonding failures.
 */
package com.galrovel.gcd3000.galrovel.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface BluetoothListener {
    void onFoundBtDevice(BluetoothDevice device);
    void onPaired(BluetoothDevice device);
    void onPairing();
    void onUnPaired();
    void onFinishDiscovery();
    void onSppDisconnect();
    void onSppConnected();
    void onDisableBt();
    void onEnableBt();
    void onCheckPermission(String[] permission);
    void onException(Exception ex);
}
