/*
 * Queues commands for a Bluetooth device and sends them to its socket. execute posts WRITE_COMMAND
 * to a Handler, whose callback starts a send thread; that thread writes the queue head and ensures
 * one reader thread is running. The reader gathers bytes until a full A0 A2 to B0 B3 frame
 * arrives, removes the head, reports to that item's own Handler and posts WRITE_COMMAND again to
 * send the next item. In update mode the send thread instead streams queued items at a fixed delay
 * without waiting for responses.
 */
package com.galrovel.gcd3000.galrovel.command;

import android.os.Handler;
import android.os.Message;

import com.galrovel.gcd3000.galrovel.bluetooth.BluetoothController;
import com.galrovel.gcd3000.galrovel.item.CommandItemInfo;
import com.galrovel.gcd3000.galrovel.setting.HandlerSetting;
import com.galrovel.gcd3000.galrovel.widgets.Log;
import com.galrovel.gcd3000.galrovel.widgets.UploadDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CommandPool {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Touched by callers, the send thread and the reader thread; the synchronized wrapper makes
     * each single call atomic. Index 0 is the item next to send or awaiting its response, and it
     * is removed after a response or, in update mode, right after its send.
     */
    private final List<CommandItemInfo> commandArrayList = Collections.synchronizedList(new ArrayList<>());
    /**
     * The item most recently taken from the head for sending. Its Handler receives the result
     * messages, and comparing it with the head tells the WRITE_COMMAND check whether that head is
     * already in flight.
     */
    private CommandItemInfo commandItemInfo;

    private Thread executeThread = null;
    private Thread receiveCommandThread;
    private OutputStream outputStream;

    /**
     * An 8 KiB read buffer reused by the reader thread for each socket read.
     */
    private final byte buffer[] = new byte[1024 * 8];
    private byte[] commandBytes = new byte[0];

    private static CommandPool instance = null;

    /**
     * Lazily creates the shared pool on first call; after close, the next call builds a fresh one.
     */
    public static CommandPool getInstance() {
        if (instance == null) {
            instance = new CommandPool();
        }

        return instance;
    }

    public void clearCommand() {
        if (!commandArrayList.isEmpty()) {
            commandArrayList.clear();
        }
    }

    /**
     * Interrupts both threads, empties the queue and drops the singleton. The reader loop checks
     * only the socket state, not the interrupt flag. A send thread sleeping in its update loop
     * gets an InterruptedException, which its catch logs.
     */
    public void close() {
        if (executeThread != null) {
            executeThread.interrupt();
        }

        if (receiveCommandThread != null) {
            receiveCommandThread.interrupt();
        }

        if (!commandArrayList.isEmpty()) {
            commandArrayList.clear();
        }

        instance = null;
    }

    public boolean isEmpty() {
        return commandArrayList.isEmpty();
    }

    public int getLength() {
        return commandArrayList.size();
    }

    public void add(CommandItemInfo commandItemInfo) {
        this.commandArrayList.add(commandItemInfo);
    }

    /**
     * Posts WRITE_COMMAND rather than sending directly, so the queue checks and the thread start
     * happen on the handler's Looper thread.
     */
    public void execute() {
        Message message = handler.obtainMessage();
        message.what = HandlerSetting.WRITE_COMMAND;
        message.sendToTarget();
    }

    /**
     * Returns true once an A0 A2 pair is seen and a later B0 B3 pair follows it. For example, A0
     * A2 05 B0 B3 passes. A0 A2 01 B0 fails until the next read adds B3. B0 B3 A0 A2 fails because
     * a trailer before any header is ignored.
     */
    private boolean checkResponseCommandData(byte[] bytes) {
        boolean containsHeader = false;
        boolean containsTrailer = false;

        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == CommandSetting.HEADER_A0) {
                if ((i + 1) < bytes.length && bytes[i + 1] == CommandSetting.HEADER_A2) {
                    containsHeader = true;
                }
            } else if (containsHeader && bytes[i] == CommandSetting.TRAILER_B0) {
                if ((i + 1) < bytes.length && bytes[i + 1] == CommandSetting.TRAILER_B3) {
                    containsTrailer = true;
                    break;
                }
            }
        }

        return containsTrailer;
    }

    private void receiveCommandMessage() {
        // Starts a reader only when none exists or the last one has ended, so sends made while a
        // reader is running share it.
        if (receiveCommandThread == null || !receiveCommandThread.isAlive()) {
            receiveCommandThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                        while (BluetoothController.getBluetoothSocket() != null && BluetoothController.getBluetoothSocket().isConnected()) {
                            // read blocks until data arrives and returns the byte count, or -1 at
                            // end of stream, which ends the loop without notifying anyone.
                            int size = BluetoothController.getBluetoothSocket().getInputStream().read(buffer);

                            if (size != -1) {
                                if (size > 0) {
                                    // A read may hold part of a frame, so bytes are appended to
                                    // one growing stream and the whole accumulated array is
                                    // checked each time.
                                    byteArrayOutputStream.write(buffer, 0, size);
                                    byteArrayOutputStream.flush();

                                    commandBytes = byteArrayOutputStream.toByteArray();

                                    if (checkResponseCommandData(commandBytes)) {

                                        Log.v(TAG, "組合結果: " + Arrays.toString(commandBytes));

                                        // The answered item leaves the queue only here, before the
                                        // next send is requested.
                                        if (commandArrayList.size() > 0) {
                                            commandArrayList.remove(0);
                                        }

                                        // 收到指令回應，解析指令
                                        if (checkResponseCommandData(commandBytes)) {
                                            // DecodeCommand parses the accumulated frame.
                                            // commandItemInfo still refers to the item last sent,
                                            // so its Handler gets the outcome.
                                            DecodeCommand decodeCommand = new DecodeCommand(commandBytes);

                                            // 檢查 CRC 並且 Message Type 為 2，表示接收到 ACK, 回傳給UI顯示成功
                                            if (decodeCommand.checkCRC() && decodeCommand.getMessageType() == 2) {
                                                // 開始傳送下一筆資料
                                                if (commandItemInfo != null) {
                                                    // FINISH_COMMAND goes to the item's own Handler with
                                                    // the decoded response as obj. The WRITE_COMMAND
                                                    // that follows, sent to this pool's handler, sends
                                                    // the next queued item.
                                                    Message message = commandItemInfo.getHandler().obtainMessage();
                                                    message.what = HandlerSetting.FINISH_COMMAND;
                                                    message.obj = decodeCommand;
                                                    message.sendToTarget();
                                                }

                                                Message message = handler.obtainMessage();
                                                message.what = HandlerSetting.WRITE_COMMAND;
                                                message.sendToTarget();
                                            } else {
                                                // 如果CRC有錯或是Message Type不為2，表示傳送失敗，NACK
                                                if (commandItemInfo != null) {
                                                    // A bad CRC or another message type reports
                                                    // FAIL_COMMAND instead. The item has already left
                                                    // the queue, and the next one is sent without
                                                    // resending it.
                                                    Message message = commandItemInfo.getHandler().obtainMessage();
                                                    message.what = HandlerSetting.FAIL_COMMAND;
                                                    message.obj = decodeCommand;
                                                    message.sendToTarget();
                                                }

                                                Message message = handler.obtainMessage();
                                                message.what = HandlerSetting.WRITE_COMMAND;
                                                message.sendToTarget();
                                            }

                                        } else {
                                            // 沒有收到指令回應
                                            if (commandItemInfo != null) {
                                                Message message = commandItemInfo.getHandler().obtainMessage();
                                                message.what = HandlerSetting.TIMEOUT_COMMAND;
                                                message.sendToTarget();
                                            }

                                            Message message = handler.obtainMessage();
                                            message.what = HandlerSetting.WRITE_COMMAND;
                                            message.sendToTarget();
                                        }

                                        // The buffer is reset so the next frame starts empty, which
                                        // also drops any bytes after the trailer in the same read.
                                        byteArrayOutputStream.reset();
                                    }
                                }
                            } else {
                                // At end of stream this thread exits, and a later send starts a
                                // new reader since this one is no longer alive.
                                break;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.v(TAG, "接收資料時斷線");

                        // A read failure is treated as a lost link: the socket is closed through
                        // BluetoothController and the current item's Handler gets LOST_CONNECT,
                        // while the queue is left as it is.
                        BluetoothController.bluetoothSocketClose();

                        if (commandItemInfo != null) {
                            Message message = commandItemInfo.getHandler().obtainMessage();
                            message.what = HandlerSetting.LOST_CONNECT;
                            message.sendToTarget();
                        }
                    }
                }
            });

            receiveCommandThread.start();
        }
    }

    /**
     * Built with the Callback-only constructor, so it binds to the Looper of the thread that
     * constructs the pool, and handleMessage runs there. Returning false lets Handler's own empty
     * handleMessage run as well.
     */
    private final Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                // A request is dropped when there is no connected socket, a send thread is still
                // alive, the queue is empty or its head was sent and awaits its response. The
                // receive thread posts 10 again after each response, so queued items are still sent.
                case HandlerSetting.WRITE_COMMAND:// 接收從餘個Thread回應訊息命令，讓練線執行緒起動執行下一筆指令
                    // 開始編碼指令並且傳遞給裝置
                    if ((BluetoothController.getBluetoothSocket() == null
                            || !BluetoothController.getBluetoothSocket().isConnected())
                            || (executeThread != null && executeThread.isAlive())
                            || commandArrayList.isEmpty() || commandArrayList.get(0) == commandItemInfo) {
                        Log.v(TAG, "執行緒仍然存活");
                        break;
                    }

                    // Socket writes run off the handler's thread. The alive check above means a
                    // new send thread starts only after the previous one has ended.
                    executeThread = new Thread(new Runnable() {
                        public void run() {
                            if (!commandArrayList.isEmpty()) {
                                try {
                                    // Recording the head before writing lets the WRITE_COMMAND
                                    // check drop repeated requests while this item waits for its
                                    // response.
                                    commandItemInfo = commandArrayList.get(0);

                                    if (commandItemInfo != null) {
                                        receiveCommandMessage();

                                        Log.v(TAG, "開始寫入Command資料");
                                        Log.v(TAG, "送出的Command為: " + commandItemInfo.getHandler().toString()
                                                + Arrays.toString(commandItemInfo.getCommandBytes()));

                                        outputStream = BluetoothController.getBluetoothSocket().getOutputStream();
                                        outputStream.write(commandItemInfo.getCommandBytes());
                                        outputStream.flush();

                                        // In update mode, each queued item is reported with
                                        // UPDATE_COMMAND_SEND, removed, and followed 100 ms later
                                        // by the next write, with no wait for responses. With A, B
                                        // and C queued, A is written above. The loop then reports
                                        // and removes A, sleeps, writes B, and so on until C is
                                        // removed and the queue is empty.
                                        while (UploadDialog.isUpdate && commandArrayList.size() > 0) {
                                            Message message1 = commandItemInfo.getHandler().obtainMessage();
                                            message1.what = HandlerSetting.UPDATE_COMMAND_SEND;
                                            message1.obj = commandItemInfo.getCommandBytes();
                                            message1.sendToTarget();

                                            commandArrayList.remove(0);

                                            Thread.sleep(CommandSetting.UPDATE_DELAY);

                                            if (commandArrayList.size() > 0) {
                                                commandItemInfo = commandArrayList.get(0);

                                                if (commandArrayList.get(0) != null) {
                                                    Log.v(TAG, "送出的Command為: " + commandItemInfo.getHandler().toString()
                                                            + Arrays.toString(commandItemInfo.getCommandBytes()));

                                                    outputStream.write(commandItemInfo.getCommandBytes());
                                                    outputStream.flush();

                                                    Log.v(TAG, "訊息長度為: " + getLength());
                                                }
                                            }
                                        }

                                        Log.v(TAG, "寫入Command資料結束");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.v(TAG, "Socket write error");
                                }
                            }
                        }
                    });
                    executeThread.start();

                    break;
                default:
                    break;
            }

            return false;
        }
    });
}
