/*
 * Shows live GPS readings from the connected device and keeps polling for them. onCreate sends one
 * request (type 6, subtype 2, eleven zero parameter bytes) through CommandMethod. The handler
 * receives the outcome. A decoded reply fills the seven text views. A reply, a failure or a
 * timeout each call sendCarInfoCommand, which sends the same request again after 8 seconds on a
 * worker thread. A lost connection stops that thread, clears the command pool and closes the
 * screen. onDestroy also interrupts the worker thread.
 */
package com.galrovel.gcd3000.galrovel.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.activity.MyActivity;
import com.galrovel.gcd3000.galrovel.command.CommandPool;
import com.galrovel.gcd3000.galrovel.command.DecodeCommand;
import com.galrovel.gcd3000.galrovel.command.Parameters;
import com.galrovel.gcd3000.galrovel.command.Payload;
import com.galrovel.gcd3000.galrovel.command.method.CommandMethod;
import com.galrovel.gcd3000.galrovel.setting.HandlerSetting;
import com.galrovel.gcd3000.galrovel.widgets.Log;

import java.text.DecimalFormat;
import java.util.Arrays;

public class CarInfoActivity extends MyActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();

    private ImageButton btnBack;
    private TextView tvLatitude, tvLongitude, tvAltitude
            , tvSatellites, tvArrivalDistance, tvSpeed
            , tvTime;
    /**
     * Used for minutes and seconds. It pads to two integer digits and two decimals, so 5.3 becomes
     * "05.30".
     */
    private DecimalFormat df = new DecimalFormat("00.00");
    /**
     * Used for degrees. It prints no decimals; degrees already holds only the integer part of the
     * value.
     */
    private DecimalFormat df1 = new DecimalFormat("#");
    /**
     * Prints at most two decimals and drops trailing zeros, so 2.50 prints as "2.5".
     */
    private DecimalFormat df2 = new DecimalFormat("#.##");
    /**
     * The single pending resend thread. A new one is created only when this is null or no longer
     * alive.
     */
    private Thread sendCarInfoThread;
    private Payload payload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_info);

        initUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        threadStop();
    }

    private void initUI() {
        tvLatitude = findViewById(R.id.tvLatitude);
        tvLongitude = findViewById(R.id.tvLongitude);
        tvAltitude = findViewById(R.id.tvAltitude);
        tvSatellites = findViewById(R.id.tvSatellites);
        tvArrivalDistance = findViewById(R.id.tvArrivalDistance);
        tvSpeed = findViewById(R.id.tvSpeed);
        tvTime = findViewById(R.id.tvTime);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // The first request goes out at once. Every later one is sent from sendCarInfoCommand
        // after the previous outcome arrives.
        this.payload = new Payload((short) 6, (short) 2, (byte) 0x01, new Parameters().add(new byte[11]));
        CommandMethod.sendCommand(payload, handler);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack: {
                finish();
                break;
            }
        }
    }

    private void threadStop() {
        // An interrupt that lands during the 8-second sleep ends in the catch block, so that
        // pending request is never sent.
        if(sendCarInfoThread != null && sendCarInfoThread.isAlive()){
            sendCarInfoThread.interrupt();
            sendCarInfoThread = null;
        }
    }

    private void sendCarInfoCommand() {
        // Once the activity is finishing, no further poll is scheduled.
        if(!isFinishing()){
            // Stops polls from stacking up: an outcome that arrives while a thread still sleeps
            // adds no second thread.
            if(sendCarInfoThread == null || !sendCarInfoThread.isAlive()){
                sendCarInfoThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The next request goes out 8 seconds after the last outcome, so the
                            // real period is 8 s plus the round trip.
                            Thread.sleep(8000);
                            payload = new Payload((short) 6, (short) 2, (byte) 0x01, new Parameters().add(new byte[11]));
                            CommandMethod.sendCommand(payload, handler);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
                sendCarInfoThread.start();
            }
        }
    }

    /**
     * Built while the activity is constructed, so the handler uses that thread's looper. Replies
     * to requests sent from the worker thread are therefore still handled where the views can be
     * updated.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case HandlerSetting.FINISH_COMMAND: {
                    Log.v(TAG, "Command處理成功");
                    DecodeCommand decodeCommand = (DecodeCommand) message.obj;
                    Log.v(TAG, "BT回覆指令內容為: " + Arrays.toString(decodeCommand.getCommandBytes()));
                    tvLatitude.setText(changeLatLngToGPS(decodeCommand.getLatitude()));
                    tvLongitude.setText(changeLatLngToGPS(decodeCommand.getLongitude()));
                    // Height is taken in hundredths of a metre, so 12345 is shown as "123.45 M".
                    tvAltitude.setText(df2.format(decodeCommand.getHeight() * 0.01) + " M");
                    tvSatellites.setText(String.valueOf(decodeCommand.getSatelliteNumber()));
                    tvArrivalDistance.setText(df2.format(decodeCommand.getArrivalDistance()) + " M");
                    tvSpeed.setText(df2.format(decodeCommand.getKmHr()) + " km / hr");
                    tvTime.setText(decodeCommand.getArriveTime());
                    sendCarInfoCommand();
                    break;
                }
                case HandlerSetting.FAIL_COMMAND: {
                    Log.v(TAG, "Command處理失敗");
                    sendCarInfoCommand();
                    break;
                }
                case HandlerSetting.TIMEOUT_COMMAND: {
                    Log.v(TAG, "Command處理超時");
                    sendCarInfoCommand();
                    break;
                }
                case HandlerSetting.LOST_CONNECT: {
                    Log.v(TAG, "收到LOST_SOCKET");
                    // Cancels any pending resend first, so no request is queued after the pool has
                    // been cleared.
                    threadStop();
                    CommandPool.getInstance().clearCommand();
                    finish();
                    break;
                }
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    /**
     * Turns an integer in millionths of a degree into a degrees-minutes-seconds string. It works
     * on the decimal text of the double. If String.valueOf gives "25.5", degrees is 25 and the
     * fraction is 0.5. That makes 30.0 minutes and 0 seconds, shown as 25°30'00.00". Text without
     * exactly one dot, or with parts that fail to parse, is returned as the plain decimal string.
     */
    private String changeLatLngToGPS(int latOrLng) {
        double value = latOrLng * 0.000001;
        String valueString = String.valueOf(value);
        String[] valueArray = valueString.trim().split("\\.");
        if (valueArray.length == 2) {
            try {
                double degrees = Double.parseDouble(valueArray[0]);
                // Reads the digits after the point as a fraction: "5" becomes 5 / 10^1 = 0.5, and
                // "033964" becomes 0.033964.
                double decimal = Double.parseDouble(valueArray[1]) / Math.pow(10, valueArray[1].length());
                double minutes = decimal * 60;
                // minutes2 keeps the whole minutes. The next line leaves only the leftover
                // fraction in minutes, which is then scaled to seconds.
                double minutes2 = Math.floor(minutes);
                minutes = minutes - Math.floor(minutes);
                double seconds = minutes * 60;

                valueString = df1.format(degrees) + "°" + df.format(minutes2) + "'" + df.format(seconds) + "\"";
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return valueString;
    }
}
