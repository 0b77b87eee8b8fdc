/*
 * Runs a firmware update of a cover device over Bluetooth, from discovery and bonding through an
 * RFCOMM connection to a version check and a packet transfer. Once connected, a reader thread
 * collects text until a 10-character version string starting with "JMGB" appears. It compares that
 * string with a version file fetched through CoverFileAsyncTask, and if they differ it downloads
 * the binary and splits it into packets. After the device sends CoverSetting.C, every chunk read
 * causes the packet at the current index to be written. This goes on until all packets are
 * acknowledged or ten NAKs occur in a row, and then EOT is sent. Status text, progress, timeouts
 * and results all reach the shared Handler as messages, and reset or close tear down the threads,
 * timers and socket.
 */
package com.galrovel.gcd3000.galrovel.cover.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.asynctask.CoverFileAsyncTask;
import com.galrovel.gcd3000.asynctask.DownTimerTask;
import com.galrovel.gcd3000.listener.CoverFileAsyncTaskListener;
import com.galrovel.gcd3000.galrovel.bluetooth.BluetoothListener;
import com.galrovel.gcd3000.galrovel.item.PacketInfo;
import com.galrovel.gcd3000.galrovel.setting.CoverSetting;
import com.galrovel.gcd3000.galrovel.setting.HandlerSetting;
import com.galrovel.gcd3000.galrovel.setting.ServerSetting;
import com.galrovel.gcd3000.util.PacketTool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

/**
 * Implements CoverFileAsyncTaskListener so both downloads report back through result(), which
 * feeds the version comparison and the packet list the reader thread uses.
 */
public class CoverControl implements CoverFileAsyncTaskListener {
    private final String TAG = getClass().getSimpleName();
    /**
     * Service UUID for the RFCOMM socket; it is the well-known Serial Port Profile UUID.
     */
    private final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final Context context;
    private final Handler handler;
    private final BluetoothListener bluetoothListener;
    /**
     * Written by the connect thread and read by the reader thread and closeBluetoothSocket; it
     * stays set after a close, so the loops and closeBluetoothSocket test isConnected rather than
     * null alone.
     */
    private BluetoothSocket bluetoothSocket = null;
    private Thread connectSppThread = null;
    private Thread receiveMessageThread = null;
    private Timer discoveryTimer = null;
    private Timer versionInfoTimer = null;
    private Timer receiveInfoTimer = null;
    /**
     * Index of the next packet to write; it advances only on ACK, so after a NAK the same packet
     * goes out again.
     */
    private int pktCount;
    /**
     * NAKs since the last ACK; once it reaches 10 the transfer ends with EOT and a failure timer.
     */
    private int nakCount;
    /**
     * Version string read from the device; while it is null the reader stays in text mode, and
     * once it is set the reader switches to byte-reply mode.
     */
    private String deviceVersionInfo;
    /**
     * Version fetched from the server; initVariable does not clear it, so on a later connection
     * the device version is compared against it directly without downloading again.
     */
    private String serverVersionInfo;
    /**
     * Packets of the downloaded binary; synchronized because result() adds to it while the reader
     * thread reads it. It is never cleared here, so a later connection reuses it and skips
     * getBinaryFile.
     */
    private final List<PacketInfo> packetInfoList;
    /**
     * Set when the device sends CoverSetting.C; no packet is written before that.
     */
    private boolean crcRequested;
    /**
     * Set once EOT is written, which sends the reader back to text mode to watch for the
     * verification message.
     */
    private boolean isEOT;
    /**
     * When true, socket failures are posted as COVER_LOST_CONNECT; it is cleared as soon as any
     * text arrives after EOT.
     */
    private boolean isAuto = false;

    /**
     * The context must also implement BluetoothListener, or the cast throws ClassCastException;
     * permission requests, pairing results and exceptions go to it.
     */
    public CoverControl(Context context, Handler handler) {
        this.context = context;
        this.bluetoothListener = (BluetoothListener) context;
        this.handler = handler;
        this.packetInfoList = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * Clears per-connection transfer state before reading starts; serverVersionInfo and
     * packetInfoList are deliberately kept.
     */
    private void initVariable() {
        pktCount = 0;
        nakCount = 0;
        deviceVersionInfo = null;
        crcRequested = false;
        isEOT = false;
    }

    /**
     * Queues a message with the given code and payload on the handler, so worker threads can reach
     * the handler's thread.
     */
    private void sendHandler(int what, Object obj) {
        Message message = handler.obtainMessage();
        message.what = what;
        message.obj = obj;
        message.sendToTarget();
    }

    public boolean isEnabled() {
        return  BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * Returns the state before the call. It is false when BLUETOOTH_CONNECT is missing on Android
     * 12 and above (a permission request is raised instead) or when the adapter was off and
     * enable() was just requested, and true only when it was already on.
     */
    public boolean enableBluetooth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                bluetoothListener.onCheckPermission(new String[]{android.Manifest.permission.BLUETOOTH_CONNECT});
                return false;
            }
        }
        boolean isEnabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
        if (!isEnabled) {
            BluetoothAdapter.getDefaultAdapter().enable();
        }
        return isEnabled;
    }

    public boolean isAuto() {
        return isAuto;
    }

    public void setAuto(boolean auto) {
        isAuto = auto;
    }

    /**
     * Starts a scan only if none is running, first posting a status text and a progress value of
     * 0. On Android 12 and above it requests BLUETOOTH_SCAN and returns if that permission is
     * missing.
     */
    public void startDiscovery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                bluetoothListener.onCheckPermission(new String[]{android.Manifest.permission.BLUETOOTH_SCAN});
                return;
            }
        }
        if (!BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            Log.i(TAG, "startDiscovery");
            sendHandler(HandlerSetting.COVER_STATUS_MSG, context.getString(R.string.string_cu_status_start_discovery));
            sendHandler(HandlerSetting.COVER_ACK_RESULT, 0);
            BluetoothAdapter.getDefaultAdapter().startDiscovery();
        }
    }

    /**
     * isOnResume suppresses the permission request when BLUETOOTH_SCAN is missing, so close(),
     * which passes true, just returns, while reset() and pairDevice pass false and ask for it.
     */
    private void stopDiscovery(boolean isOnResume) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                if (!isOnResume) {
                    bluetoothListener.onCheckPermission(new String[]{android.Manifest.permission.BLUETOOTH_SCAN});
                }
                return;
            }
        }
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            Log.i(TAG, "stopDiscovery");
            sendHandler(HandlerSetting.COVER_STATUS_MSG, context.getString(R.string.string_cu_status_stop_discovery));
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
    }

    /**
     * getRemoteDevice builds a device object for the address without connecting, and throws
     * IllegalArgumentException for a malformed address.
     */
    public BluetoothDevice createBluetoothDevice(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /**
     * A device that is already bonded is reported through onPaired at once; otherwise createBond
     * is invoked by reflection and any failure goes to onException, while the bond outcome itself
     * is not handled in this method.
     */
    public void pairDevice(BluetoothDevice bluetoothDevice) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                bluetoothListener.onCheckPermission(new String[]{android.Manifest.permission.BLUETOOTH_CONNECT});
                return;
            }
        }
        // Stopping the timer first keeps the 60-second discovery timeout from firing after a
        // device has been chosen.
        stopDiscoveryTimer();
        stopDiscovery(false);
        if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            Log.i(TAG, "pairDevice: 已配對過");
            bluetoothListener.onPaired(bluetoothDevice);
            return;
        }
        try {
            Method method = bluetoothDevice.getClass().getMethod("createBond");
            method.invoke(bluetoothDevice, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
            bluetoothListener.onException(e);
        }
    }

    /**
     * Connects on a new thread because BluetoothSocket.connect blocks; on success
     * receiveDeviceMessage runs on that same thread and starts the reader.
     */
    public void connectSppDevice(BluetoothDevice bluetoothDevice) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                bluetoothListener.onCheckPermission(new String[]{android.Manifest.permission.BLUETOOTH_CONNECT});
                return;
            }
        }
        sendHandler(HandlerSetting.COVER_STATUS_MSG, context.getString(R.string.string_cu_status_start_connection));
        connectSppThread = new Thread(() -> {
            try {
                bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
                Log.v(TAG, "connectSppDevice: 建立Socket");
                if (bluetoothSocket != null) {
                    // An interrupt from closeConnectThread that arrives before this point skips
                    // the blocking connect.
                    if (!connectSppThread.isInterrupted()) {
                        bluetoothSocket.connect();
                        Log.v(TAG, "connectSppDevice: 嘗試連線");
                        // Reached only after connect returns, so the reader always starts on a
                        // connected socket.
                        receiveDeviceMessage();
                    }
                } else {
                    Log.v(TAG, "connectSppDevice: 未取得Socket");
                    if (isAuto) {
                        if (!connectSppThread.isInterrupted()) {
                            sendHandler(HandlerSetting.COVER_LOST_CONNECT, null);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.v(TAG, "connectSppDevice: 建立Socket錯誤");
                // closeBluetoothSocket skips a socket that never connected, so it is closed here.
                if (bluetoothSocket != null) {
                    try {
                        bluetoothSocket.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                }
                // In auto mode a failed connect is posted as COVER_LOST_CONNECT unless reset or
                // close has interrupted this thread, so a deliberate teardown is not reported as a
                // lost link.
                if (isAuto) {
                    if (!connectSppThread.isInterrupted()) {
                        sendHandler(HandlerSetting.COVER_LOST_CONNECT, null);
                    }
                }
            }
        });
        connectSppThread.start();
    }

    /**
     * Runs on the connect thread right after connect. It clears transfer state, arms the 30-second
     * version timeout and starts the reader thread that carries the whole version check and
     * transfer.
     */
    private void receiveDeviceMessage() {
        initVariable();
        startVersionInfoTimer();
        sendHandler(HandlerSetting.COVER_STATUS_MSG, context.getString(R.string.string_cu_status_start_receive_msg));
        receiveMessageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                OutputStream os = null;
                ByteArrayOutputStream bos = null;
                try {
                    // Each read takes up to 1024 bytes, and bos gathers them across reads until
                    // checkReceive resets it.
                    byte[] buffer = new byte[1024];
                    int len;
                    bos = new ByteArrayOutputStream();
                    is = bluetoothSocket.getInputStream();
                    os = bluetoothSocket.getOutputStream();
                    while (bluetoothSocket != null && bluetoothSocket.isConnected()) {
                        // read blocks until data arrives; -1 means the stream ended and leaves the
                        // loop without posting anything.
                        if ((len = is.read(buffer)) == -1) break;
                        // Checked only after read returns, so an interrupt takes effect once data
                        // arrives or the socket is closed.
                        if (receiveMessageThread.isInterrupted()) break;
                        if (len > 0) {
                            bos.write(buffer, 0, len);
                            bos.flush();
                            // Text mode applies until the version is known and again after EOT,
                            // with byte-reply mode in between.
                            if (deviceVersionInfo != null && !isEOT) {
                                checkReceive("cover_receive_type_ascii", bos);
                                // Once CoverSetting.C was seen and packets are loaded, every chunk
                                // read, a NAK included, leads to a write here. Before the download
                                // finishes nothing is sent, and when packets appear the next chunk
                                // triggers the send.
                                if (deviceVersionInfo != null && crcRequested && packetInfoList.size() != 0) {
                                    // Give up with EOT after 10 consecutive NAKs
                                    if (nakCount < 10) {
                                        // Example with 12 packets: after 11 ACKs pktCount is 11
                                        // and the last packet goes out; after the 12th ACK
                                        // pktCount is 12, so EOT is sent with a 3-second
                                        // completion timer.
                                        if (pktCount < packetInfoList.size()) {
                                            os.write(packetInfoList.get(pktCount).getPacketInfo());
                                        } else {
                                            os.write(new byte[]{CoverSetting.EOT});
                                            isEOT = true;
                                            // The timer posts completion after 3 seconds unless a
                                            // verification message stops it first.
                                            startReceiveInfoTimer(false);
                                        }
                                    } else {
                                        os.write(new byte[]{CoverSetting.EOT});
                                        isEOT = true;
                                        // Same 3-second timer, but it posts failure because the
                                        // transfer was abandoned after ten NAKs.
                                        startReceiveInfoTimer(true);
                                    }
                                    os.flush();
                                }
                            } else {
                                // Before the version is known this looks for the version string,
                                // and after EOT it looks for the verification result.
                                checkReceive("cover_receive_type_msg", bos);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // reset and close interrupt this thread before closing the socket, so a read
                    // that fails because of that close finds the flag set and is not posted as a
                    // lost connection.
                    if (isAuto) {
                        if (!receiveMessageThread.isInterrupted()) {
                            sendHandler(HandlerSetting.COVER_LOST_CONNECT, null);
                        }
                    }
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Log.i(TAG, "receiveDeviceMessage is close");
                    }
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Log.i(TAG, "receiveDeviceMessage os close");
                    }
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Log.i(TAG, "receiveDeviceMessage bos close");
                    }
                }
            }
        });
        receiveMessageThread.start();
    }

    /**
     * Judges what bos holds for the given mode and resets bos once a chunk is consumed; incomplete
     * text stays in bos and grows with the next read.
     */
    private void checkReceive(String type, ByteArrayOutputStream bos) {
        byte[] resultByte = bos.toByteArray();
        String resultString = new String(resultByte);
        Log.v(TAG, "receiveMsg: " + resultString);
        switch (type) {
            case "cover_receive_type_ascii":
                // The whole buffer becomes hex and is parsed as one base-16 number, and the byte
                // cast keeps only its low 8 bits for comparison with the control bytes; anything
                // failing PacketTool.isInteger is ignored.
                String hex = PacketTool.bytesToHex(resultByte);
                if (PacketTool.isInteger(hex)) {
                    byte checkByte = (byte) Integer.parseInt(PacketTool.bytesToHex(resultByte), 16);
                    // 'C' starts the transfer, ACK advances to the next packet, NAK counts a retry
                    if (checkByte == CoverSetting.C) {
                        sendHandler(HandlerSetting.COVER_STATUS_MSG, context.getString(R.string.string_cu_status_update_cover_fw));
                        crcRequested = true;
                    } else if (checkByte == CoverSetting.ACK) {
                        pktCount++;
                        nakCount = 0;
                        // Whole-percent progress; for example 3 ACKs of 12 packets gives 3 * 100 /
                        // 12 = 25, and multiplying before dividing keeps integer division from
                        // yielding 0.
                        sendHandler(HandlerSetting.COVER_ACK_RESULT, pktCount * 100 / packetInfoList.size());
                    } else if (checkByte == CoverSetting.NAK) {
                        nakCount++;
                    }
                }
                // In this mode the buffer is always cleared, so each read is judged on its own.
                bos.reset();
                break;
            case "cover_receive_type_msg":
                if (!isEOT) {
                    // Waits until at least 10 characters from the first "JMGB" are buffered; a
                    // shorter tail stays in bos and is checked again after the next read.
                    if (resultString.contains("JMGB")) {
                        int index = resultString.indexOf("JMGB");
                        if (resultString.substring(index).length() >= 10) {
                            stopVersionInfoTimer();
                            // Once this is set, the reader switches to byte-reply mode on its next
                            // read.
                            deviceVersionInfo = resultString.substring(index, index + 10);
                            // On the first connection the server version is downloaded and
                            // compared in result(); on later ones it is compared here with the
                            // cached value. A match posts COVER_VERSION_INFO with no payload, and
                            // a mismatch downloads the binary only if no packets are held.
                            if (serverVersionInfo == null) {
                                getVersionInfo();
                            } else {
                                if (deviceVersionInfo.equals(serverVersionInfo)) {
                                    Log.v(TAG, "checkReceive versionInfo相同");
                                    sendHandler(HandlerSetting.COVER_VERSION_INFO, null);
                                } else {
                                    Log.v(TAG, "checkReceive versionInfo不相同:");
                                    if (packetInfoList.isEmpty()) {
                                        getBinaryFile();
                                    }
                                }
                            }
                            bos.reset();
                        }
                    }
                } else {
                    // Any text after EOT ends auto mode, so a disconnect after the transfer is no
                    // longer posted as lost.
                    isAuto = false;
                    // "Verification" plus "OK" or "Failed" must be in the buffer; until then text
                    // keeps accumulating and the 3-second timer posts its default outcome.
                    // Stopping the timer first keeps the result from being posted twice.
                    if (resultString.contains("Verification")) {
                        if (resultString.contains("OK")) {
                            stopReceiveInfoTimer();
                            Log.i(TAG, "checkReceive msg isEnd: " + resultString);
                            sendHandler(HandlerSetting.COVER_EOT_RESULT_COMPLETE, null);
                            bos.reset();
                        } else if (resultString.contains("Failed")) {
                            stopReceiveInfoTimer();
                            Log.i(TAG, "checkReceive msg isEnd: " + resultString);
                            sendHandler(HandlerSetting.COVER_EOT_RESULT_FAILED, null);
                            bos.reset();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Runs through CoverFileAsyncTask and answers through result() with the key "version_info".
     */
    private void getVersionInfo() {
        Log.v(TAG, "getVersionInfo");
        sendHandler(HandlerSetting.COVER_STATUS_MSG, context.getString(R.string.string_cu_status_download_cover_fw_version_file));
        new CoverFileAsyncTask("version_info", true, context, this).execute(new String[]{ServerSetting.URL_COVER_VERSION_INFO});
    }

    /**
     * Answers through result() with the key "binary_file"; the packets it yields are what the
     * reader writes.
     */
    private void getBinaryFile() {
        Log.v(TAG, "getBinaryFile");
        sendHandler(HandlerSetting.COVER_STATUS_MSG, context.getString(R.string.string_cu_status_download_cover_fw_file));
        new CoverFileAsyncTask("binary_file", true, context, this).execute(new String[]{ServerSetting.URL_COVER_BINARY_FILE});
    }

    /**
     * Callback for both downloads. A null resource for either key posts COVER_VERSION_INFO with no
     * payload, the same message as a version match, and leaves the packet list unchanged.
     */
    @Override
    public void result(String key, byte[] resource) {
        switch (key) {
            case "version_info":
                if (resource == null) {
                    sendHandler(HandlerSetting.COVER_VERSION_INFO, null);
                } else {
                    // trim strips surrounding whitespace such as a trailing newline so the text
                    // can equal the 10-character device string.
                    serverVersionInfo = new String(resource).trim();
                    Log.v(TAG, "result serverVersionInfo: " + serverVersionInfo);
                    Log.v(TAG, "result deviceVersionInfo: " + deviceVersionInfo);
                    if (deviceVersionInfo.equals(serverVersionInfo)) {
                        Log.v(TAG, "result versionInfo相同");
                        sendHandler(HandlerSetting.COVER_VERSION_INFO, null);
                    } else {
                        Log.v(TAG, "result versionInfo不相同:");
                        if (packetInfoList.isEmpty()) {
                            getBinaryFile();
                        }
                    }
                }
                break;
            case "binary_file":
                if (resource == null) {
                    sendHandler(HandlerSetting.COVER_VERSION_INFO, null);
                } else {
                    // The file is accepted only when PacketTool's two CRC routines agree over it;
                    // on a mismatch nothing is loaded and COVER_VERSION_INFO is posted.
                    if (PacketTool.getCRC1021(resource, 2) != PacketTool.CRC_XModem(resource, 2)) {
                        Log.i(TAG, "result: 檔案校驗結果不相同");
                        sendHandler(HandlerSetting.COVER_VERSION_INFO, null);
                    } else {
                        // Once packets are here, the reader starts writing on the next chunk it
                        // reads after CoverSetting.C.
                        packetInfoList.addAll(PacketTool.getPackets(resource));
                    }
                }
                break;
            default:
                Log.v(TAG, "result: No Action");
        }
    }

    /**
     * Schedules a DownTimerTask for COVER_TIMEOUT_DISCOVERY after 60 seconds on a daemon timer. A
     * second call while the timer is set is ignored, and only stopDiscoveryTimer clears it so it
     * can be armed again.
     */
    public void startDiscoveryTimer() {
        if (discoveryTimer == null) {
            Log.v(TAG, "startDiscoveryTimer");
            discoveryTimer = new Timer(true);
            discoveryTimer.schedule(new DownTimerTask(handler, HandlerSetting.COVER_TIMEOUT_DISCOVERY), 60 * 1000);
        }
    }

    public void stopDiscoveryTimer() {
        if (discoveryTimer != null) {
            Log.v(TAG, "stopDiscoveryTimer");
            discoveryTimer.cancel();
            discoveryTimer = null;
        }
    }

    /**
     * Gives the device 30 seconds to send its version string; checkReceive stops it as soon as the
     * version is read.
     */
    private void startVersionInfoTimer() {
        if (versionInfoTimer == null) {
            Log.v(TAG, "startVersionInfoTimer");
            versionInfoTimer = new Timer(true);
            versionInfoTimer.schedule(new DownTimerTask(handler, HandlerSetting.COVER_TIMEOUT_VERSION_INFO), 30 * 1000);
        }
    }

    private void stopVersionInfoTimer() {
        if (versionInfoTimer != null) {
            Log.v(TAG, "stopVersionInfoTimer");
            versionInfoTimer.cancel();
            versionInfoTimer = null;
        }
    }

    /**
     * Schedules a DownTimerTask carrying COVER_EOT_RESULT_FAILED or COVER_EOT_RESULT_COMPLETE,
     * chosen by isFailed, 3 seconds after EOT; a verification message that arrives sooner stops
     * it.
     */
    private void startReceiveInfoTimer(boolean isFailed) {
        if (receiveInfoTimer == null) {
            Log.v(TAG, "startReceiveInfoTimer");
            receiveInfoTimer = new Timer(true);
            receiveInfoTimer.schedule(new DownTimerTask(handler, isFailed ? HandlerSetting.COVER_EOT_RESULT_FAILED : HandlerSetting.COVER_EOT_RESULT_COMPLETE), 3 * 1000);
        }
    }

    private void stopReceiveInfoTimer() {
        if (receiveInfoTimer != null) {
            Log.v(TAG, "stopReceiveInfoTimer");
            receiveInfoTimer.cancel();
            receiveInfoTimer = null;
        }
    }

    /**
     * Closing the socket unblocks a pending read on the reader thread, which then leaves its loop
     * through the IOException path.
     */
    private void closeBluetoothSocket() {
        if (bluetoothSocket != null && bluetoothSocket.isConnected()) {
            Log.v(TAG, "closeBluetoothSocket");
            try {
                bluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Interrupting only sets the flag, which the connect thread checks before connecting and
     * before posting a failure.
     */
    private void closeConnectThread() {
        if (connectSppThread != null) {
            if (connectSppThread.isAlive()) {
                connectSppThread.interrupt();
                Log.i(TAG, "closeConnectThread");
            }
        }
    }

    /**
     * Sets the flag that the reader loop and its catch block check; the read itself ends only when
     * data arrives or the socket is closed.
     */
    private void closeReceiveThread() {
        if (receiveMessageThread != null) {
            if (receiveMessageThread.isAlive()) {
                receiveMessageThread.interrupt();
                Log.i(TAG, "closeReceiveThread");
            }
        }
    }

    /**
     * Threads are interrupted before the socket is closed so the resulting read failure is not
     * posted as a lost connection. Unlike close(), it requests BLUETOOTH_SCAN if that permission
     * is missing.
     */
    public void reset() {
        stopDiscovery(false);
        stopVersionInfoTimer();
        stopReceiveInfoTimer();
        closeConnectThread();
        closeReceiveThread();
        closeBluetoothSocket();
    }

    /**
     * Same teardown as reset(), but stopDiscovery(true) never raises a permission request.
     */
    public void close() {
        stopDiscovery(true);
        stopVersionInfoTimer();
        stopReceiveInfoTimer();
        closeConnectThread();
        closeReceiveThread();
        closeBluetoothSocket();
    }
}
