/*
 * Drives a firmware update of a cover device over a Bluetooth serial link, from discovery and
 * pairing through to the device's final report. After connectSppDevice opens an RFCOMM socket, a
 * receive thread reads the device's version tag and compares it with a version fetched from the
 * server. If the server's is newer, the binary is downloaded, checked and split into packets. Each
 * byte the device then sends back, read as ready, acknowledge or reject, lets the loop write the
 * next packet or end the transfer. Progress, status text and results go to the caller's Handler as
 * message codes, and two timers cover a silent device.
 */
package com.galrovel.gcd3000.galrovel.cover.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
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
import com.galrovel.gcd3000.galrovel.setting.ServerSetting;
import com.galrovel.gcd3000.util.PacketTool;
import com.galrovel.gcd3000.util.Tool;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own CoverFileAsyncTask downloads, so the version and binary
 * downloads come back through result().
 */
public class CoverHP9Control implements CoverFileAsyncTaskListener {
    //Handler訊息代碼
    private static final int MSG_VERSION_INFO_TIMEOUT = 41;
    private static final int MSG_VERSION_CHECK_FINISH_NO_UPDATE = 42;
    private static final int MSG_CONNECTION_FAIL = 43;
    private static final int MSG_UPDATE_SUCCESS = 44;
    private static final int MSG_UPDATE_FAIL = 45;
    private static final int MSG_UPDATE_PROGRESS = 46;
    private static final int MSG_STATUS = 48;
    private static final int MSG_SERVER_VERSION_INFO = 421;
    private static final int MSG_COVER_CURRENT_VERSION_INFO = 422;

    //接收資料的解析方式
    private static final String COVER_RECEIVE_TYPE_ASCII = "cover_receive_type_ascii";
    /**
     * These two keys choose how checkReceive reads the buffer: as text that carries the version
     * tag or the final report, or as a single control byte during the packet transfer.
     */
    private static final String COVER_RECEIVE_TYPE_MSG = "cover_receive_type_msg";

    private final String TAG = getClass().getSimpleName();

    private final Context context;
    private final BluetoothListener bluetoothListener;
    /**
     * Standard Serial Port Profile service UUID, passed to createRfcommSocketToServiceRecord so
     * the socket opens the device's serial channel.
     */
    private final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket bluetoothSocket = null;
    private final Handler handler;
    private Thread connectSppThread = null;
    private Thread receiveMessageThread = null;
    /**
     * Synchronized because result() appends packets while the receive thread reads them. Neither
     * initVariable nor close clears it, so a later connection in the same instance reuses the
     * packets already downloaded.
     */
    private final List<PacketInfo> packetInfoList;//更新Packet數據
    /**
     * Index of the next packet to write, which is also the count of packets the device has
     * acknowledged; only an ACK moves it forward.
     */
    private int pktCount;//目前已更新Packet數據的數量
    /**
     * Rejections since the last ACK; an ACK sets it back to zero, so it counts consecutive
     * failures of the same packet.
     */
    private int nakCount;//失敗次數
    private boolean isUpdateReady;
    private boolean isEOT;//是否已發送EOT
    /**
     * Holds the 13-character tag cut from the device's text; while it is null, incoming data is
     * read as text.
     */
    private String deviceVersionInfo;
    private Timer versionInfoTimer = null;
    private Timer receiveInfoTimer = null;
    private boolean isAuto = false;
    /**
     * Both come from the server's JSON and outlive a connection, so a reconnect can compare
     * versions without downloading the JSON again.
     */
    private String serverVersionInfo;
    private String url;

    public CoverHP9Control(Context context, Handler handler) {
        this.context = context;
        // The context must itself implement BluetoothListener, or this cast throws
        // ClassCastException.
        this.bluetoothListener = (BluetoothListener) context;
        this.handler = handler;
        packetInfoList = Collections.synchronizedList(new ArrayList<>());
    }

    public CoverHP9Control(Context context, BluetoothListener bluetoothListener, Handler handler) {
        this.context = context;
        this.bluetoothListener = bluetoothListener;
        this.handler = handler;
        packetInfoList = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * Clears the per-connection transfer state before each receive session, so a new session
     * starts again from the first packet.
     */
    private void initVariable() {
        pktCount = 0;
        nakCount = 0;
        deviceVersionInfo = null;
        isUpdateReady = false;
        isEOT = false;
    }

    protected void sendHandler(int what, Object obj) {
        // The message is delivered on the Handler's own thread, so callers may post from the
        // connect and receive threads.
        Message message = handler.obtainMessage();
        message.what = what;
        message.obj = obj;
        message.sendToTarget();
    }

    public boolean isEnabled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    public boolean enableBluetooth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            bluetoothListener.onCheckPermission(new String[]{Manifest.permission.BLUETOOTH_CONNECT});
            return false;
        }

        // Returns the state from before any enable request, so the result is true only when
        // Bluetooth was already on; enable() only starts switching it on.
        boolean enabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
        if (!enabled) {
            BluetoothAdapter.getDefaultAdapter().enable();
        }
        return enabled;
    }

    public boolean isAuto() {
        return isAuto;
    }

    public void setAuto(boolean auto) {
        isAuto = auto;
    }

    public boolean isDiscovery() {
        // Gives false both when no scan is running and when the scan permission is missing, after
        // asking the listener for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            bluetoothListener.onCheckPermission(new String[]{Manifest.permission.BLUETOOTH_SCAN});
            return false;
        }
        return BluetoothAdapter.getDefaultAdapter().isDiscovering();
    }

    //開始搜尋設備
    @SuppressLint("MissingPermission")
    public void startDiscovery() {
        // On Android 12 and later, a missing scan permission is handed to the listener to request
        // and nothing else happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            bluetoothListener.onCheckPermission(new String[]{Manifest.permission.BLUETOOTH_SCAN});
            return;
        }
        // Starting only when no scan is running keeps repeated calls from restarting it and
        // reposting the status and zero-progress messages.
        if (!BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            Log.i(TAG, "startDiscovery");
            sendHandler(MSG_STATUS, context.getString(R.string.string_cu_hp9_status_start_discovery));
            sendHandler(MSG_UPDATE_PROGRESS, 0);
            BluetoothAdapter.getDefaultAdapter().startDiscovery();
        }
    }

    //停止搜尋設備
    @SuppressLint("MissingPermission")
    private void stopDiscovery(boolean isClose) {
        // isClose is true from close(), which then skips the permission request so shutting down
        // never prompts the user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            if (!isClose) {
                bluetoothListener.onCheckPermission(new String[]{Manifest.permission.BLUETOOTH_SCAN});
            }
            return;
        }
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            Log.i(TAG, "stopDiscovery");
            sendHandler(MSG_STATUS, context.getString(R.string.string_cu_hp9_status_stop_discovery));
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
    }

    //建立設備位址
    @SuppressLint("MissingPermission")
    public BluetoothDevice createBluetoothDevice(String address) {
        // getRemoteDevice throws IllegalArgumentException for an address that is not a valid
        // Bluetooth address.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /**
     * Scanning is cancelled before bonding. A device already bonded is reported to the listener at
     * once; otherwise createBond is called through reflection, and only a failure of that call is
     * reported here, through onException.
     */
    @SuppressLint("MissingPermission")
    public void pairDevice(BluetoothDevice device) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            bluetoothListener.onCheckPermission(new String[]{Manifest.permission.BLUETOOTH_CONNECT});
            return;
        }

        stopDiscovery(false);
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            Log.i(TAG, "pairDevice: 已配對過");
            bluetoothListener.onPaired(device);
        } else {
            try {
                Method createBond = device.getClass().getMethod("createBond");
                createBond.invoke(device);
            } catch (Exception e) {
                e.printStackTrace();
                bluetoothListener.onException(e);
            }
        }
    }

    @SuppressLint("MissingPermission")
    public void connectSppDevice(BluetoothDevice device) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            bluetoothListener.onCheckPermission(new String[]{Manifest.permission.BLUETOOTH_CONNECT});
            return;
        }

        sendHandler(MSG_STATUS, context.getString(R.string.string_cu_hp9_status_start_connection));
        // Connecting blocks, so it runs on its own thread. The interrupt checks let
        // closeConnectThread stop an attempt before connect() starts and keep a cancelled attempt
        // from posting MSG_CONNECTION_FAIL.
        connectSppThread = new Thread(() -> {
            try {
                bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
                Log.v(TAG, "connectSppDevice: 建立Socket");

                if (bluetoothSocket != null) {
                    if (!connectSppThread.isInterrupted()) {
                        bluetoothSocket.connect();
                        Log.v(TAG, "connectSppDevice: 嘗試連線");
                        // Called on the connect thread after connect() returns, and starts the
                        // separate receive thread.
                        receiveDeviceMessage();
                    }
                } else {
                    Log.v(TAG, "connectSppDevice: 未取得Socket");

                    // Connection failures are posted only in auto mode; otherwise they are just
                    // logged.
                    if (isAuto) {
                        if (!connectSppThread.isInterrupted()) {
                            sendHandler(MSG_CONNECTION_FAIL, null);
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

                if (isAuto) {
                    if (!connectSppThread.isInterrupted()) {
                        sendHandler(MSG_CONNECTION_FAIL, null);
                    }
                }
            }
        });
        connectSppThread.start();
    }

    private void receiveDeviceMessage() {
        // The state is reset and the 30-second version timer armed before reading starts, so a
        // device that never sends its tag still ends in MSG_VERSION_INFO_TIMEOUT.
        initVariable();
        startVersionInfoTimer();
        sendHandler(MSG_STATUS, context.getString(R.string.string_cu_hp9_status_start_receive_msg));
        receiveMessageThread = new Thread(() -> {
            InputStream is = null;
            OutputStream os = null;
            ByteArrayOutputStream bos = null;

            try {
                // Reads collect in bos until checkReceive has a complete unit. It resets bos after
                // each control byte, but keeps a partial version tag so later reads can finish it.
                bos = new ByteArrayOutputStream();
                is = bluetoothSocket.getInputStream();
                os = bluetoothSocket.getOutputStream();

                int byteCount;
                byte[] buff = new byte[1024];
                // read() blocks, so an interrupt is noticed only after the next read returns; the
                // loop also ends at end of stream or once the socket is no longer connected.
                while (bluetoothSocket != null && bluetoothSocket.isConnected() && (byteCount = is.read(buff)) != -1 && !receiveMessageThread.isInterrupted()) {
                    if (byteCount > 0) {
                        bos.write(buff, 0, byteCount);
                        bos.flush();

                        // Text parsing is used until the version tag is known and again after EOT,
                        // when the device's final report is expected; in between, data is read as
                        // control bytes.
                        if (deviceVersionInfo == null || isEOT) {
                            checkReceive(COVER_RECEIVE_TYPE_MSG, bos);
                        } else {
                            checkReceive(COVER_RECEIVE_TYPE_ASCII, bos);

                            if (deviceVersionInfo != null) {
                                if (isUpdateReady) {
                                    // Nothing is written until the binary download has filled the
                                    // packet list, so early ready bytes get no reply.
                                    if (packetInfoList.size() != 0) {
                                        // Each write answers one received control byte and waits
                                        // 100 ms first. After a NAK, pktCount has not moved, so
                                        // the same packet is written again.
                                        delayTime(100);//延遲100ms

                                        // After 10 consecutive NAKs the transfer is abandoned: EOT
                                        // is sent and the 3-second timer is armed with the failure
                                        // code.
                                        if (nakCount < 10) {
                                            if (pktCount < packetInfoList.size()) {
                                                os.write(packetInfoList.get(pktCount).getPacketInfo());
                                            } else {
                                                // All packets are acknowledged, so EOT ends the
                                                // transfer and a 3-second timer is armed with the
                                                // success code, in case the device sends no report.
                                                byte[] asciiBytes = new byte[]{CoverSetting.EOT};//發送EOT
                                                os.write(asciiBytes);
                                                isEOT = true;
                                                startReceiveInfoTimer(false);
                                            }
                                        } else {
                                            byte[] asciiBytes = new byte[]{CoverSetting.EOT};//發送EOT
                                            os.write(asciiBytes);
                                            isEOT = true;
                                            startReceiveInfoTimer(true);
                                        }
                                        // Flushes whatever this pass wrote, whether a packet or
                                        // the EOT byte.
                                        os.flush();
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An interrupt from closeReceiveThread comes before close() closes the socket,
                // which makes the blocked read throw. The interrupt check then keeps a deliberate
                // shutdown from being reported as a connection failure.
                if (isAuto) {
                    if (!receiveMessageThread.isInterrupted()) {
                        sendHandler(MSG_CONNECTION_FAIL, null);
                    }
                }
            } finally {
                // Each stream is closed in its own try block, so a failure closing one still lets
                // the others close.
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
        });
        receiveMessageThread.start();
    }

    /**
     * Called on the receive thread for each read. It parses the whole accumulated buffer in the
     * given mode and updates the shared transfer state that the read loop checks right after it
     * returns.
     */
    private void checkReceive(String coverReceiveType, ByteArrayOutputStream bos) {
        byte[] byteMsg = bos.toByteArray();
        // Decoded with the platform default charset; only the ASCII text "LDTW" and the report
        // phrases are looked for.
        String receiveMsg = new String(byteMsg);
        Log.v(TAG, "receiveMsg: " + receiveMsg);

        switch (coverReceiveType) {
            case COVER_RECEIVE_TYPE_MSG:
                if (!isEOT) {
                    if (receiveMsg.contains("LDTW")) {
                        int index = receiveMsg.indexOf("LDTW");
                        String tempStr = receiveMsg.substring(index);

                        // The tag needs 13 characters starting from "LDTW". For example, buffer
                        // "xxLDTW-12345607" gives index 2 and the substring from 2 to 15,
                        // "LDTW-12345607": 5 characters of prefix and dash plus the 8 digits
                        // checkVersionInfo requires.
                        if (tempStr.length() >= 13) {
                            stopVersionInfoTimer();
                            deviceVersionInfo = receiveMsg.substring(index, index + 13);
                            // If the server data is already known from an earlier download,
                            // versions are compared here; otherwise getVersionInfo fetches it, and
                            // result() does the same comparison.
                            if (serverVersionInfo != null && url != null) {
                                sendHandler(MSG_SERVER_VERSION_INFO, serverVersionInfo);
                                sendHandler(MSG_COVER_CURRENT_VERSION_INFO, deviceVersionInfo);

                                if (deviceVersionInfo.equals(serverVersionInfo)) {
                                    Log.v(TAG, "checkReceive versionInfo相同");
                                    sendHandler(MSG_VERSION_CHECK_FINISH_NO_UPDATE, null);
                                } else {
                                    Log.v(TAG, "checkReceive versionInfo不相同:");
                                    String[] serverVersionInfoArray = serverVersionInfo.split("-");
                                    String[] deviceVersionInfoArray = deviceVersionInfo.split("-");

                                    if (checkVersionInfo(serverVersionInfoArray, deviceVersionInfoArray)) {
                                        // The empty check avoids a second download that would
                                        // append a duplicate set of packets to the list.
                                        if (packetInfoList.isEmpty()) {
                                            getBinaryFile(url);
                                        }
                                        return;
                                    } else {
                                        sendHandler(MSG_VERSION_CHECK_FINISH_NO_UPDATE, null);
                                    }
                                }
                            } else {
                                getVersionInfo();
                            }
                        }
                    }
                } else {
                    // Once EOT has been sent, auto mode is turned off, so a later connection
                    // failure no longer posts MSG_CONNECTION_FAIL.
                    isAuto = false;
                    if (receiveMsg.contains("Updated successfully")) {
                        // The device's own report cancels the 3-second timer so its outcome is
                        // posted only once, even if it disagrees with the outcome armed at EOT.
                        stopReceiveInfoTimer();
                        Log.i(TAG, "checkReceive msg isEnd: " + receiveMsg);
                        sendHandler(MSG_UPDATE_SUCCESS, null);
                    } else if (receiveMsg.contains("Update failed")) {
                        stopReceiveInfoTimer();
                        Log.i(TAG, "checkReceive msg isEnd: " + receiveMsg);
                        sendHandler(MSG_UPDATE_FAIL, null);
                    }
                }
                // A version not yet whole stays in the buffer until the rest of it arrives.
                if (deviceVersionInfo != null || isEOT) {
                    bos.reset();
                }
                break;
            case COVER_RECEIVE_TYPE_ASCII:
                // The buffer's hex text, if PacketTool.isInteger accepts it, is parsed base 16 and
                // narrowed to one byte, then matched against the CoverSetting control bytes.
                if (PacketTool.isInteger(PacketTool.bytesToHex(byteMsg))) {
                    byte checkByte = (byte) Integer.parseInt(PacketTool.bytesToHex(byteMsg), 16);

                    if (checkByte == CoverSetting.C) {//C(43) 準備更新
                        sendHandler(MSG_STATUS, context.getString(R.string.string_cu_hp9_status_update));
                        isUpdateReady = true;
                    } else if (checkByte == CoverSetting.ACK) {//ACK(06) 更新正確
                        nakCount = 0;
                        pktCount++;
                        // Integer progress percentage. For example, with 50 packets, the 10th ACK
                        // gives 10 * 100 / 50 = 20.
                        int progress = pktCount * 100 / packetInfoList.size();
                        sendHandler(MSG_UPDATE_PROGRESS, progress);
                    } else if (checkByte == CoverSetting.NAK) {//NAK(15) 更新錯誤
                        nakCount++;
                    }
                }
                // Reset after every control unit, whether or not it matched, so each reply is read
                // on its own.
                bos.reset();
                break;
        }
    }

    //比較版本資訊
    private boolean checkVersionInfo(String[] serverVersionInfoArray, String[] deviceVersionInfoArray) {
        // Returns true only when both tags have the form LDTW-dddddddd. The first six digits go
        // through Tool.getTime and must give positive values for both; a later server value means
        // update, and equal values fall back to the last two digits. For example, LDTW-12345607
        // against LDTW-12345605 gives 7 > 5, so it returns true.
        boolean isUpdate = false;
        if (serverVersionInfoArray.length == 2 && deviceVersionInfoArray.length == 2 && serverVersionInfoArray[0].equals(deviceVersionInfoArray[0]) && serverVersionInfoArray[0].equals("LDTW") && Tool.isInteger(serverVersionInfoArray[1]) && Tool.isInteger(deviceVersionInfoArray[1]) && serverVersionInfoArray[1].length() == 8 && deviceVersionInfoArray[1].length() == 8) {
            long serverDate = Tool.getTime(serverVersionInfoArray[1].substring(0, 6));
            long deviceDate = Tool.getTime(deviceVersionInfoArray[1].substring(0, 6));
            if (serverDate > 0 && deviceDate > 0) {
                /*
                 * 1、先比對LDTW到時間的資訊
                 * 2、如果LDTW到時間的資訊相同,比對後2碼版本編號!
                 * 3、不相同時,以LDTW-XXXXXXXX, YYYYYYYY:XX格式的時間較晚的為主!
                 */
                if (serverDate > deviceDate) {
                    isUpdate = true;
                } else if (serverDate == deviceDate) {
                    // Parsed as integers, so a leading zero does not matter: "07" and "7" would
                    // compare equal.
                    int serverSubVersion = Integer.parseInt(serverVersionInfoArray[1].substring(6, 8));
                    int deviceSubVersion = Integer.parseInt(deviceVersionInfoArray[1].substring(6, 8));

                    if (serverSubVersion > deviceSubVersion) {
                        isUpdate = true;
                    }
                }
            }
        }
        return isUpdate;
    }

    //取得版本資訊
    private void getVersionInfo() {
        // The "version_info" name routes the download's bytes back into the matching branch of
        // result().
        Log.v(TAG, "getVersionInfo");
        sendHandler(MSG_STATUS, context.getString(R.string.string_cu_hp9_status_download_cover_fw_version_file));
        new CoverFileAsyncTask("version_info", true, context, this).execute(ServerSetting.URL_COVER_HP9_VERSION_INFO);
    }

    //取得二進制檔
    private void getBinaryFile(String url) {
        // The "binary_file" name sends the downloaded bytes to the checksum branch of result().
        Log.v(TAG, "getBinaryFile");
        sendHandler(MSG_STATUS, context.getString(R.string.string_cu_hp9_status_download_cover_fw_file));
        new CoverFileAsyncTask("binary_file", true, context, this).execute(url);
    }

    /**
     * Runs on the receive thread, so this pause holds off both the next write and the next read.
     */
    private void delayTime(int time) {
        try {
            Log.v(TAG, "延遲" + time + "ms");
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for both downloads, selected by the name given to CoverFileAsyncTask. A null
     * result, bad JSON or a failed checksum each end the check with
     * MSG_VERSION_CHECK_FINISH_NO_UPDATE.
     */
    @Override
    public void result(String name, byte[] result) {
        switch (name) {
            case "version_info":
                sendHandler(MSG_STATUS, context.getString(R.string.string_cu_hp9_status_check));

                if (result == null) {
                    sendHandler(MSG_VERSION_CHECK_FINISH_NO_UPDATE, null);
                } else {
                    try {
                        // The body is trimmed and must be a JSON object with string fields
                        // "version" and "url"; a missing field throws JSONException and ends the
                        // check.
                        JSONObject jsonObject = new JSONObject(new String(result).trim());
                        serverVersionInfo = jsonObject.getString("version");
                        url = jsonObject.getString("url");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendHandler(MSG_VERSION_CHECK_FINISH_NO_UPDATE, null);
                        return;
                    }

                    sendHandler(MSG_SERVER_VERSION_INFO, serverVersionInfo);
                    sendHandler(MSG_COVER_CURRENT_VERSION_INFO, deviceVersionInfo);

                    // Matching tags mean no update, without any further parsing.
                    if (deviceVersionInfo.equals(serverVersionInfo)) {
                        Log.v(TAG, "result versionInfo相同");
                        sendHandler(MSG_VERSION_CHECK_FINISH_NO_UPDATE, null);
                    } else {
                        Log.v(TAG, "result versionInfo不相同:");
                        String[] serverVersionInfoArray = serverVersionInfo.split("-");
                        String[] deviceVersionInfoArray = deviceVersionInfo.split("-");

                        if (checkVersionInfo(serverVersionInfoArray, deviceVersionInfoArray)) {
                            if (packetInfoList.isEmpty()) {
                                getBinaryFile(url);
                            }
                        } else {
                            sendHandler(MSG_VERSION_CHECK_FINISH_NO_UPDATE, null);
                        }
                    }
                }
                break;
            case "binary_file":
                if (result == null) {
                    sendHandler(MSG_VERSION_CHECK_FINISH_NO_UPDATE, null);
                } else {
                    // The value read by getCRC1021 must equal the one computed by CRC_XModem, both
                    // called with 2; only then is the file split into packets.
                    int checkSum = PacketTool.getCRC1021(result, 2);
                    int calculatedCheckSum = PacketTool.CRC_XModem(result, 2);

                    if (checkSum == calculatedCheckSum) {
                        // Appending here is what later lets the receive loop start writing, on the
                        // next control byte from the device.
                        packetInfoList.addAll(PacketTool.getPacketsForHP9(result));
                    } else {
                        Log.i(TAG, "result: 檔案校驗結果不相同");
                        sendHandler(MSG_VERSION_CHECK_FINISH_NO_UPDATE, null);
                    }
                }
                break;
            default:
                Log.v(TAG, "result: No Action");
                break;
        }
    }

    /**
     * The null check keeps at most one version timer. The daemon Timer runs a DownTimerTask built
     * with the handler and the timeout code after 30 000 ms, unless stopVersionInfoTimer cancels
     * it first.
     */
    private void startVersionInfoTimer() {
        if (versionInfoTimer == null) {
            Log.v(TAG, "startVersionInfoTimer");
            versionInfoTimer = new Timer(true);
            versionInfoTimer.schedule(new DownTimerTask(handler, MSG_VERSION_INFO_TIMEOUT), 30 * 1000);
        }
    }

    /**
     * Setting the field back to null lets the next receive session arm a new timer.
     */
    private void stopVersionInfoTimer() {
        if (versionInfoTimer != null) {
            Log.v(TAG, "stopVersionInfoTimer");
            versionInfoTimer.cancel();
            versionInfoTimer = null;
        }
    }

    /**
     * Armed once at EOT; the flag picks the code the task is built with after 3000 ms, failure
     * after too many NAKs and success otherwise.
     */
    private void startReceiveInfoTimer(boolean isFail) {
        if (receiveInfoTimer == null) {
            Log.v(TAG, "startReceiveInfoTimer");
            receiveInfoTimer = new Timer(true);
            receiveInfoTimer.schedule(new DownTimerTask(handler, isFail ? MSG_UPDATE_FAIL : MSG_UPDATE_SUCCESS), 3 * 1000);
        }
    }

    /**
     * Cancels the EOT timer once the device reports; setting the field to null allows a new timer
     * on the next transfer.
     */
    private void stopReceiveInfoTimer() {
        if (receiveInfoTimer != null) {
            Log.v(TAG, "stopReceiveInfoTimer");
            receiveInfoTimer.cancel();
            receiveInfoTimer = null;
        }
    }

    /**
     * Closing the socket makes a read blocked on the receive thread throw, which ends that thread.
     */
    private void closeBluetoothSocket() {
        if (bluetoothSocket != null) {
            if (bluetoothSocket.isConnected()) {
                Log.v(TAG, "closeBluetoothSocket");
                try {
                    bluetoothSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only sets the thread's interrupt flag; a connect() already running is not cut short by it.
     */
    private void closeConnectThread() {
        if (connectSppThread != null) {
            if (connectSppThread.isAlive()) {
                connectSppThread.interrupt();
                Log.i(TAG, "closeConnectThread");
            }
        }
    }

    private void closeReceiveThread() {
        if (receiveMessageThread != null) {
            if (receiveMessageThread.isAlive()) {
                receiveMessageThread.interrupt();
                Log.i(TAG, "closeReceiveThread");
            }
        }
    }

    /**
     * Unlike close(), this can ask for the scan permission and leaves the version timer running;
     * the threads are interrupted before the socket is closed, so their catch blocks stay silent.
     */
    public void reset() {
        stopDiscovery(false);
        stopReceiveInfoTimer();

        closeConnectThread();
        closeReceiveThread();
        closeBluetoothSocket();
    }

    /**
     * Full shutdown: permission prompts are suppressed and both timers are cancelled, so no
     * timeout message arrives afterwards. The threads are then interrupted and the socket is
     * closed.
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
