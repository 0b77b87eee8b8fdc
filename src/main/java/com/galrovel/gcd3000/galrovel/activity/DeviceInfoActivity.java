/*
 * Shows device information. The app version name comes from the package manager when the screen is
 * created. On each resume, two queries of type 6 go out through CommandMethod: subtype 0 for the
 * database version and subtype 3 for the serial number. One shared handler tells the replies apart
 * by type and subtype and fills the matching text view. Failures and timeouts are only logged, and
 * a lost connection clears the command pool and closes the screen. Tapping the car info row opens
 * CarInfoActivity.
 */
package com.galrovel.gcd3000.galrovel.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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

import java.util.Arrays;

public class DeviceInfoActivity extends MyActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    private TextView di_tv_dbVersion, di_tv_appVersion, di_tv_serialNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);

        findUI();

        try {
            // Reads the versionName of this app's own package. If the lookup throws, the exception
            // is printed and the text view keeps its layout value.
            String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            di_tv_appVersion.setText(appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void findUI() {
        LinearLayout di_ll_carInfo = findViewById(R.id.di_ll_carInfo);
        di_ll_carInfo.setOnClickListener(this);

        ImageButton di_ib_back = findViewById(R.id.di_ib_back);
        di_ib_back.setOnClickListener(this);

        di_tv_dbVersion = findViewById(R.id.di_tv_dbVersion);
        di_tv_appVersion = findViewById(R.id.di_tv_appVersion);
        di_tv_serialNumber = findViewById(R.id.di_tv_serialNumber);
    }

    private void checkDeviceVersion() {
        // Same shape as the other requests, with eleven zero parameter bytes; subtype 0 asks for
        // the database version.
        Payload p = new Payload((short) 6, (short) 0, (byte) 0x01, new Parameters().add(new byte[11]));
        CommandMethod.sendCommand(p, handler);
    }

    private void checkDeviceSerialNumber() {
        // Subtype 3 asks for the serial number. Its reply is matched by that subtype in the
        // handler.
        Payload p = new Payload((short) 6, (short) 3, (byte) 0x01, new Parameters().add(new byte[11]));
        CommandMethod.sendCommand(p, handler);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.di_ll_carInfo: {
                startActivity(new Intent(this, CarInfoActivity.class));
                break;
            }
            case R.id.di_ib_back: {
                finish();
                break;
            }
        }
    }

    /**
     * Both queries share this handler, so their replies may come in either order. Each reply is
     * routed only by its type and subtype, and one with any other pair updates nothing.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case HandlerSetting.FINISH_COMMAND: {
                    Log.v(TAG, "Command處理成功");
                    DecodeCommand decodeCommand = (DecodeCommand) message.obj;
                    Log.v(TAG, "BT回覆指令內容為: " + Arrays.toString(decodeCommand.getCommandBytes()));
                    //查詢db版本
                    if (decodeCommand.getCommandType() == 6 && decodeCommand.getCommandSubType() == 0) {
                        String dbVersionString = decodeCommand.getDBVersion();
                        Log.v(TAG, "DB版本為: " + dbVersionString);
                        di_tv_dbVersion.setText(dbVersionString);
                    }
                    //查詢序號
                    if (decodeCommand.getCommandType() == 6 && decodeCommand.getCommandSubType() == 3) {
                        String serialNumberString = decodeCommand.getSerialNumber();
                        Log.v(TAG, "序號為: " + serialNumberString);
                        di_tv_serialNumber.setText(serialNumberString);
                    }
                    break;
                }
                case HandlerSetting.FAIL_COMMAND: {
                    Log.v(TAG, "Command處理失敗");
                    break;
                }
                case HandlerSetting.TIMEOUT_COMMAND: {
                    Log.v(TAG, "Command處理超時");
                    break;
                }
                case HandlerSetting.LOST_CONNECT: {
                    Log.v(TAG, "收到LOST_SOCKET");
                    // Drops pending commands before closing, so none remain queued after this
                    // screen has gone.
                    CommandPool.getInstance().clearCommand();
                    finish();
                    break;
                }
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    @Override
    public void onResume() {
        super.onResume();
        // Both queries are sent back to back on every resume, so returning from CarInfoActivity
        // refreshes both values.
        checkDeviceVersion();
        checkDeviceSerialNumber();
    }
}
