/*
 * Shows and edits the settings of a connected device, keeping one int field per setting as the
 * shared state between the views, the device command and the "SETTING" SharedPreferences. onCreate
 * reads the device mode and firmware number, then hides or disables rows to suit them. It fills
 * every field with defaults and then asks the device for its current values, which the handler
 * writes back through the same setters. Seek bars and switches update the fields directly, and the
 * buttons open other screens. Those screens' results come back from preferences in onRestart.
 * Saving sends all fields as one command, and preferences are written only when the device
 * acknowledges it.
 */
package com.galrovel.gcd3000.galrovel.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.activity.MyActivity;
import com.galrovel.gcd3000.galrovel.canny.activity.DisplayInterfaceActivity;
import com.galrovel.gcd3000.galrovel.canny.activity.DistanceShowActivity;
import com.galrovel.gcd3000.galrovel.canny.activity.DriveWarnActivity;
import com.galrovel.gcd3000.galrovel.canny.activity.ExceedSpeedActivity;
import com.galrovel.gcd3000.galrovel.canny.activity.FunNoticeActivity;
import com.galrovel.gcd3000.galrovel.canny.activity.RadarSensorActivity;
import com.galrovel.gcd3000.galrovel.canny.activity.RadarSpeedActivity;
import com.galrovel.gcd3000.galrovel.canny.activity.RadarWarnActivity;
import com.galrovel.gcd3000.galrovel.canny.activity.RoadStatusActivity;
import com.galrovel.gcd3000.galrovel.command.CommandPool;
import com.galrovel.gcd3000.galrovel.command.DecodeCommand;
import com.galrovel.gcd3000.galrovel.command.Parameters;
import com.galrovel.gcd3000.galrovel.command.Payload;
import com.galrovel.gcd3000.galrovel.command.method.CommandMethod;
import com.galrovel.gcd3000.galrovel.setting.HandlerSetting;
import com.galrovel.gcd3000.galrovel.setting.SystemSetting;
import com.galrovel.gcd3000.galrovel.widgets.Log;

import java.util.Arrays;

/**
 * Acts as its own listener for clicks, seek bars and switches, so each callback dispatches on the
 * view id.
 */
public class SettingsActivity extends MyActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
    private final String TAG = getClass().getSimpleName();
    /**
     * Built on first use by displayDialogOfOriginalSettings and reused after that. onDestroy
     * closes it if it is still showing.
     */
    private AlertDialog originalSettings = null;

    /**
     * Selects which rows are visible and which byte layout setDeviceSettings sends. It must be
     * non-null by the time initUI runs, because setVisibleOfItem switches on it.
     */
    private String deviceMode;
    /**
     * Defaults to 0 when the intent has no such extra, which hides the firmware-gated
     * warn-distance row.
     */
    private int fwVersionLastNumber;

    private LinearLayout llVolumeAdjust;
    private Switch swVolumeAdjust;
    private SeekBar sbVolume;
    private SeekBar sbLight;
    private SeekBar sbAdjustSpeed;
    private SeekBar sbRadarSilent;
    private SeekBar sbOverSpeedAdjust;
    private TextView tvVolume;
    private TextView tvLight;
    private TextView tvSpeedDiff;
    private TextView tvRadarSilent;
    private TextView tvOverSpeedAdjust;
    private Button btnFunNotice;
    private Button btnExceedSpeed;
    private Button btnRoadStatus;
    private Button btnDriveWarn;
    private Button btnRadarSensor;
    private Button btnRadarSpeed;
    private Button btnRadarWarn;
    private Button btnDisplayInterface;
    private Button btnDistanceDisplay;
    private LinearLayout llAlertMute;
    private Switch swAlertMute;
    private LinearLayout llOverSpeedAdjust;
    private LinearLayout llWarnDistanceAlert;
    private Switch swWarnDistanceAlert;
    private LinearLayout llRadarWarnMode;
    private LinearLayout llDistanceDisplay;
    private LinearLayout llPictureMode;
    private Switch swPictureMode;
    private LinearLayout llDisplayInterface;

    /**
     * Several fields are stored in scaled units. light runs 1..10, diff_speed runs -20..20, and
     * radar_silent and exceed_speed are held in tens.
     */
    private int volume; // 音量
    private int volume_adjust; // 音量設定
    private int light; // 螢幕亮度
    private int function_notice; // 地圖功能顯示
    private int radar_silent; // 雷達安靜時間
    private int alert_mute; // 警告音靜音
    private int diff_speed; // 差速提醒
    private int exceed_speed; // 超速提醒
    private int road_status; // 路況顯示
    private int overSpeed_adjust; // 超速音量
    private int warn_distance_alert; // 停車距離警示
    private int drive_warn; // 行車模式
    private int radar_sensor; // 雷達靈敏度
    private int radar_speed; // 雷達測速功能
    private int radar_warn; // 雷達提醒模式
    private int distance_display; // 車距顯示
    private int picture_mode; // 鬼門影像
    private int display_interface; // 顯示介面

    private SharedPreferences prefSetting;

    private Payload payload;
    /**
     * Created with the no-Looper constructor, so it binds to the thread that constructs the
     * activity. CommandMethod reports results to it through msg.what and msg.obj.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // 回覆指令成功
                case HandlerSetting.FINISH_COMMAND:
                    Log.v(TAG, "Command處理成功");
                    DecodeCommand decodeCommand = (DecodeCommand) msg.obj;
                    Log.v(TAG, "BT回覆指令內容為: " + Arrays.toString(decodeCommand.getCommandBytes()));
                    // A type 7, subtype 1 reply acknowledges the write from setDeviceSettings.
                    // Only then are the values currently in the fields persisted, so a failed or
                    // timed-out write leaves the stored preferences unchanged.
                    if (decodeCommand.getCommandType() == 7 && decodeCommand.getCommandSubType() == 1) {
                        Log.v(TAG, "裝置設定成功");
                        saveSettings();
                    }
                    // A type 6, subtype 1 reply carries the device's current values. They are
                    // applied in the same order setDeviceSettings packs them, each through
                    // initValue, which skips rows that are not shown.
                    if (decodeCommand.getCommandType() == 6 && decodeCommand.getCommandSubType() == 1) {
                        Log.v(TAG, "取得裝置設定");
                        initValue("radar_sensor", decodeCommand.getRadarSensor());
                        initValue("radar_warn", decodeCommand.getRadarWarn());
                        initValue("distance_display", decodeCommand.getDistance());
                        initValue("road_status", decodeCommand.getRoadStatus());
                        initValue("light", decodeCommand.getLight());
                        initValue("radar_speed", decodeCommand.getRadarSpeed());
                        initValue("function_notice", decodeCommand.getFunctionNotice());
                        initValue("diff_speed", decodeCommand.getSpeedDiff());
                        initValue("drive_warn", decodeCommand.getDriveWarn());
                        initValue("radar_silent", decodeCommand.getRadarSilent());
                        initValue("exceed_speed", decodeCommand.getExceedSpeedStatus());
                        initValue("volume", decodeCommand.getVolume());
                        initValue("picture_mode", decodeCommand.getPictureMode());
                        initValue("volume_adjust", decodeCommand.getVolumeAdjust());
                        initValue("overSpeed_adjust", decodeCommand.getOverSpeedAdjust());
                        initValue("warn_distance_alert", decodeCommand.getWarnDistanceAlert());
                        initValue("display_interface", decodeCommand.getDisplayInterface());
                        // Only M18_AND_6888 replies are read with getAlertMute. Other modes take
                        // the value from the display-interface getter, which mirrors
                        // setDeviceSettings, where those modes put alert_mute in the slot
                        // M18_AND_6888 uses for display_interface.
                        initValue("alert_mute", deviceMode.equals("M18_AND_6888") ? decodeCommand.getAlertMute() : decodeCommand.getDisplayInterface());
                        saveSettings();
                    }
                    break;
                // 回覆指令失敗
                case HandlerSetting.FAIL_COMMAND:
                    Log.v(TAG, "Command處理失敗");
                    break;
                // 回覆指令超時
                case HandlerSetting.TIMEOUT_COMMAND:
                    Log.v(TAG, "Command處理超時");
                    break;
                // 連線中斷
                case HandlerSetting.LOST_CONNECT:
                    Log.v(TAG, "收到LOST_SOCKET");
                    // Pending commands are dropped before closing, so none is left waiting on a
                    // link that is gone.
                    CommandPool.getInstance().clearCommand();
                    finish();
                    break;
                default:
                    break;
            }
            // Returning false leaves the message unmarked as handled, so Handler.handleMessage is
            // also invoked.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The order matters. initIntent supplies deviceMode to initUI, initUI must resolve the
        // views before listeners attach, and defaults are set after listeners so the callbacks see
        // them. The device request comes last so its reply overwrites the defaults.
        initIntent();
        initUI();
        setListener();
        initOriginalSetting();
        getDeviceSettings();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from one of the child screens reloads the button-backed settings from
        // preferences. A key that is missing falls back to the default passed to getInt.
        changeValue();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // Closes the reset dialog before the window goes away, so a dialog that is still showing
        // does not outlive the activity.
        dismiss();
        super.onDestroy();
    }

    private void initIntent(){
        deviceMode = getIntent().getStringExtra("device_mode");
        fwVersionLastNumber = getIntent().getIntExtra("device_fw_version_last_number", 0);
    }

    private void initUI() {
        prefSetting = getSharedPreferences("SETTING", Context.MODE_PRIVATE);

        sbVolume = findViewById(R.id.sbVolume);
        // The volume progress is used as the value without any offset, so its range is
        // 0..SystemSetting.VOLUME_MAX.
        sbVolume.setMax(SystemSetting.VOLUME_MAX);
        tvVolume = findViewById(R.id.tvVolume);
        llVolumeAdjust = findViewById(R.id.llVolumeAdjust);
        swVolumeAdjust = findViewById(R.id.swVolumeAdjust);
        setVisibleOfItem(llVolumeAdjust, R.id.llVolumeAdjust);
        
        sbLight = findViewById(R.id.sbLight);
        // A progress of 0..9 maps to brightness 1..10 through the +1 in onProgressChanged and the
        // -1 in setLight.
        sbLight.setMax(9);
        tvLight = findViewById(R.id.tvLight);
        
        btnFunNotice = findViewById(R.id.btnFunNotice);
        
        sbRadarSilent = findViewById(R.id.sbRadarSilent);
        // Progress counts radar silence in tens, so progress 3 is shown as 30 and sent to the
        // device as 30.
        sbRadarSilent.setMax(SystemSetting.RADAR_MAX);
        tvRadarSilent = findViewById(R.id.tvRadarSilent);
        
        llAlertMute = findViewById(R.id.llAlertMute);
        swAlertMute = findViewById(R.id.swAlertMute);
        setVisibleOfItem(llAlertMute, R.id.llAlertMute);
        
        sbAdjustSpeed = findViewById(R.id.sbAdjustSpeed);
        // A progress of 0..40 maps to a speed difference of -20..20. For example, progress 25
        // gives 5.
        sbAdjustSpeed.setMax(40);
        tvSpeedDiff = findViewById(R.id.tvSpeedDiff);
        
        btnExceedSpeed = findViewById(R.id.btnExceedSpeed);
        btnRoadStatus = findViewById(R.id.btnRoadStatus);

        llOverSpeedAdjust = findViewById(R.id.llOverSpeedAdjust);
        sbOverSpeedAdjust = findViewById(R.id.sbOverSpeedAdjust);
        sbOverSpeedAdjust.setMax(SystemSetting.OVERSPEED_ADJUST_MAX);
        tvOverSpeedAdjust = findViewById(R.id.tvOverSpeedAdjust);
        setVisibleOfItem(llOverSpeedAdjust, R.id.llOverSpeedAdjust);

        llWarnDistanceAlert = findViewById(R.id.llWarnDistanceAlert);
        swWarnDistanceAlert = findViewById(R.id.swWarnDistanceAlert);
        setVisibleOfItem(llWarnDistanceAlert, R.id.llWarnDistanceAlert);

        btnDriveWarn = findViewById(R.id.btnDriveWarn);
        btnRadarSensor = findViewById(R.id.btnRadarSensor);
        btnRadarSpeed = findViewById(R.id.btnRadarSpeed);
        llRadarWarnMode = findViewById(R.id.llRadarWarnMode);
        btnRadarWarn = findViewById(R.id.btnRadarWarn);
        setVisibleOfItem(llRadarWarnMode, R.id.llRadarWarnMode);

        llDistanceDisplay = findViewById(R.id.llDistanceDisplay);
        btnDistanceDisplay = findViewById(R.id.btnDistanceDisplay);
        setVisibleOfItem(llDistanceDisplay, R.id.llDistanceDisplay);

        llPictureMode = findViewById(R.id.llPictureMode);
        swPictureMode = findViewById(R.id.swPictureMode);
        setVisibleOfItem(llPictureMode, R.id.llPictureMode);

        llDisplayInterface = findViewById(R.id.llDisplayInterface);
        btnDisplayInterface = findViewById(R.id.btnDisplayInterface);
        setVisibleOfItem(llDisplayInterface, R.id.llDisplayInterface);
    }

    /** 判斷特定項目是否需要 **/
    private void setVisibleOfItem(ViewGroup viewGroup, int id) {
        // Visibility depends only on deviceMode, plus fwVersionLastNumber for the warn-distance
        // row. Unknown modes hide every gated row, and ids not listed are left untouched.
        switch (id) {
            case R.id.llAlertMute:
                switch (deviceMode){
                    case "M18_AND_6888":
                    case "GCD/EDG_NEW":
                    case "6688_ADD_New_BT":
                    case "M05":
                        viewGroup.setVisibility(View.VISIBLE);
                        break;
                    default:
                        viewGroup.setVisibility(View.GONE);
                        break;
                }
                break;
            
            case R.id.llRadarWarnMode:
            case R.id.llDistanceDisplay:
            case R.id.llPictureMode:
                switch (deviceMode) {
                    case "6688_ADD_New_BT":
                    case "GCD/EDG_NEW":
                    case "GCD/EDG_OLD":
                        viewGroup.setVisibility(View.VISIBLE);
                        break;
                    default:
                        viewGroup.setVisibility(View.GONE);
                        break;
                }
                break;
            
            case R.id.llOverSpeedAdjust:
            case R.id.llVolumeAdjust:
                switch (deviceMode) {
                    case "M18_AND_6888":
                    case "M05":
                        viewGroup.setVisibility(View.VISIBLE);
                        break;
                    default:
                        viewGroup.setVisibility(View.GONE);
                        break;
                }
                break;

            case R.id.llDisplayInterface:
                if (deviceMode.equals("M18_AND_6888")) {
                    viewGroup.setVisibility(View.VISIBLE);
                } else {
                    viewGroup.setVisibility(View.GONE);
                }
                break;

            case R.id.llWarnDistanceAlert:
                switch (deviceMode) {
                    case "6688_ADD_New_BT":
                        // For 6688_ADD_New_BT, 0x61 or higher shows the row enabled, 0x55 up to
                        // 0x60 shows it greyed out, and anything lower hides it. For example, 0x58
                        // gives a visible but disabled row.
                        if (fwVersionLastNumber >= 0x61) {
                            viewGroup.setVisibility(View.VISIBLE);
                            setEnabledOfView(viewGroup, true);
                        } else if (fwVersionLastNumber >= 0x55) {
                            viewGroup.setVisibility(View.VISIBLE);
                            setEnabledOfView(viewGroup, false);
                        } else {
                            viewGroup.setVisibility(View.GONE);
                        }
                        break;
                    case "M18_AND_6888":
                    case "M05":
                        // No firmware check is made here and setEnabledOfView is not called, so
                        // the row keeps its default enabled state.
                        viewGroup.setVisibility(View.VISIBLE);
                        break;
                    case "GCD/EDG_NEW":
                        // Same firmware thresholds as the 6688_ADD_New_BT case above.
                        if (fwVersionLastNumber >= 0x61) {
                            viewGroup.setVisibility(View.VISIBLE);
                            setEnabledOfView(viewGroup, true);
                        } else if (fwVersionLastNumber >= 0x55) {
                            viewGroup.setVisibility(View.VISIBLE);
                            setEnabledOfView(viewGroup, false);
                        } else {
                            viewGroup.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        viewGroup.setVisibility(View.GONE);
                        break;
                }
                break;
            
            default:
                break;
        }
    }

    /**
     * Walks the whole subtree. Nested groups recurse, and leaf views get enabled and clickable set
     * together. Text views also switch to the enabled or disabled colour so the greyed state is
     * visible.
     */
    private void setEnabledOfView(ViewGroup viewGroup, boolean enabled) {
        viewGroup.setEnabled(enabled);
        viewGroup.setClickable(enabled);
        for(int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if(child instanceof ViewGroup) {
                setEnabledOfView((ViewGroup) child, enabled);
            } else {
                child.setEnabled(enabled);
                child.setClickable(enabled);
                if (child instanceof TextView) {
                    if (enabled) {
                        ((TextView) child).setTextColor(getResources().getColor(R.color.list_text_enabled));
                    } else {
                        ((TextView) child).setTextColor(getResources().getColor(R.color.list_text_disabled));
                    }
                }
            }
        }
    }
    
    private void setListener() {
        sbVolume.setOnSeekBarChangeListener(this);
        sbLight.setOnSeekBarChangeListener(this);
        sbAdjustSpeed.setOnSeekBarChangeListener(this);
        sbRadarSilent.setOnSeekBarChangeListener(this);
        sbOverSpeedAdjust.setOnSeekBarChangeListener(this);
        swVolumeAdjust.setOnCheckedChangeListener(this);
        swAlertMute.setOnCheckedChangeListener(this);
        swWarnDistanceAlert.setOnCheckedChangeListener(this);
        swPictureMode.setOnCheckedChangeListener(this);
    }
    
    /**
     * Applies one device-reported value through its setter. Rows gated by setVisibleOfItem are
     * applied only when isShown() is true, so a hidden row keeps the default from
     * initOriginalSetting, and that default is what a later save sends.
     */
    private void initValue(String key, int value) {
        switch (key) {
            case "radar_sensor":
                setRadarSensor(value);
                break;
            case "radar_warn":
                if (llRadarWarnMode.isShown()) {
                    setRadarWarn(value);
                }
                break;
            case "diff_speed":
                setSpeedDiff(value);
                break;
            case "road_status":
                setRoadStatus(value);
                break;
            case "distance_display":
                if (llDistanceDisplay.isShown()) {
                    setDistanceDisplay(value);
                }
                break;
            case "light":
                setLight(value);
                break;
            case "radar_speed":
                setRadarSpeed(value);
                break;
            case "function_notice":
                setFunctionNotice(value);
                break;
            case "drive_warn":
                setDriveWarn(value);
                break;
            case "radar_silent":
                // The device reports this in plain units and the field holds tens, so integer
                // division truncates. For example, 35 becomes 3, which is shown and later sent
                // back as 30.
                setRadarSilent(value / 10);
                break;
            case "exceed_speed":
                // Scaled the same way as radar silence. setExceedSpeedStatus multiplies it back by
                // 10 for display.
                setExceedSpeedStatus(value / 10);
                break;
            case "volume":
                setVolume(value);
                break;
            case "picture_mode":
                if (llPictureMode.isShown()) {
                    setPictureMode(value);
                }
                break;
            case "volume_adjust":
                if (llVolumeAdjust.isShown()) {
                    setVolumeAdjust(value);
                }
                break;
            case "overSpeed_adjust":
                if (llOverSpeedAdjust.isShown()) {
                    setOverSpeedAdjust(value);
                }
                break;
            case "warn_distance_alert":
                if (llWarnDistanceAlert.isShown()) {
                    // A row that is shown but disabled, because of firmware between 0x55 and 0x60,
                    // is forced to 0 whatever the device reported.
                    if (llWarnDistanceAlert.isEnabled()) {
                        setWarnDistanceAlert(value);
                    } else {
                        setWarnDistanceAlert(0);
                    }
                }
                break;
            case "display_interface":
                if (llDisplayInterface.isShown()) {
                    setDisplayInterface(value);
                }
                break;
            case "alert_mute":
                if (llAlertMute.isShown()) {
                    setAlertMute(value);
                }
                break;
            default:
                break;
        }
    }
    
    private void changeValue() {
        // These are only the settings changed on other screens. The seek bar and switch values are
        // not reloaded here.
        function_notice = prefSetting.getInt("function_notice", 2);
        setFunctionNotice(function_notice);
        exceed_speed = prefSetting.getInt("exceed_speed", SystemSetting.EXCEED_SPEED_OFF);
        setExceedSpeedStatus(exceed_speed);
        road_status = prefSetting.getInt("road_status", 2);
        setRoadStatus(road_status);
        drive_warn = prefSetting.getInt("drive_warn", 1);
        setDriveWarn(drive_warn);
        radar_sensor = prefSetting.getInt("radar_sensor", 0);
        setRadarSensor(radar_sensor);
        radar_speed = prefSetting.getInt("radar_speed", 1);
        setRadarSpeed(radar_speed);
        radar_warn = prefSetting.getInt("radar_warn", 0);
        setRadarWarn(radar_warn);
        // This setting is stored under "distance", not "distance_display", which matches the key
        // saveSettings writes.
        distance_display = prefSetting.getInt("distance", 0);
        setDistanceDisplay(distance_display);
        display_interface = prefSetting.getInt("display_interface", 0);
        setDisplayInterface(display_interface);
    }
    
    /**
     * Resets every field and control through the setters, which also fire the seek bar and switch
     * listeners. It does not persist anything: the values reach the device only through the
     * setDeviceSettings call made by the reset dialog.
     */
    private void initOriginalSetting() {
        setVolume(SystemSetting.VOLUME_DEFAULT); // 音量
        setVolumeAdjust(SystemSetting.VOLUME_ADJUST_CLOSE); // 音量調整
        setLight(SystemSetting.LIGHT_DEFAULT); // 螢幕亮度
        setFunctionNotice(SystemSetting.FULL_FUN); // 地圖功能顯示
        setRadarSilent(SystemSetting.RADAR_DEFAULT); // 雷達安靜時間
        setAlertMute(SystemSetting.ALERT_MUTE_OPEN); // 警告音mute
        setSpeedDiff(SystemSetting.SPEED_DIFF_DEFAULT); // 差速提醒
        setExceedSpeedStatus(SystemSetting.EXCEED_SPEED_OFF); // 超速提醒, 25 為關閉
        setRoadStatus(2); // 路況警告
        setOverSpeedAdjust(SystemSetting.OVERSPEED_ADJUST_DEFAULT); // 超速警示
        // Depends on initUI having already run setVisibleOfItem, which disables this row for
        // firmware between 0x55 and 0x60.
        if (llWarnDistanceAlert.isEnabled()) {
            setWarnDistanceAlert(SystemSetting.WARN_DISTANCE_ALERT_OPEN); // 停車距離警示
        } else {
            setWarnDistanceAlert(SystemSetting.WARN_DISTANCE_ALERT_CLOSE); // 停車距離警示
        }
        setDriveWarn(1); // 行車模式
        setRadarSensor(SystemSetting.SENSITIVITY_AUTO); // 雷達靈敏度
        setRadarSpeed(1); // 雷達測速功能
        setRadarWarn(0); // 雷達提醒模式
        setDistanceDisplay(0); // 車距顯示
        setPictureMode(SystemSetting.PIC_COLOR); // 鬼門影像
        setDisplayInterface(SystemSetting.INTERFACE_ONE); // 顯示介面
    }
    
    /**
     * Each key is written by its own editor and apply call. The stored values are the field
     * values, so radar_silent and exceed_speed are saved in tens.
     */
    private void saveSettings() {
        prefSetting.edit().putInt("volume", volume).apply(); // 音量
        prefSetting.edit().putInt("volume_adjust", volume_adjust).apply(); // 音量調整
        prefSetting.edit().putInt("light", light).apply(); // 螢幕亮度
        prefSetting.edit().putInt("function_notice", function_notice).apply(); // 地圖功能顯示
        prefSetting.edit().putInt("radar_silent", radar_silent).apply(); // 雷達安靜時間
        prefSetting.edit().putInt("alert_mute", alert_mute).apply(); // 警告音mute
        prefSetting.edit().putInt("diff_speed", diff_speed).apply(); // 差速提醒
        prefSetting.edit().putInt("exceed_speed", exceed_speed).apply(); // 超速提醒, 25 為關閉
        prefSetting.edit().putInt("road_status", road_status).apply(); // 路況警告
        prefSetting.edit().putInt("overSpeed_adjust", overSpeed_adjust).apply(); // 超速警示
        prefSetting.edit().putInt("warn_distance_alert", warn_distance_alert).apply(); // 停車距離警示
        prefSetting.edit().putInt("drive_warn", drive_warn).apply(); // 行車模式
        prefSetting.edit().putInt("radar_sensor", radar_sensor).apply(); // 雷達靈敏度
        prefSetting.edit().putInt("radar_speed", radar_speed).apply(); // 雷達測速功能
        prefSetting.edit().putInt("radar_warn", radar_warn).apply(); // 雷達提醒模式
        prefSetting.edit().putInt("distance", distance_display).apply(); // 車距顯示
        prefSetting.edit().putInt("picture_mode", picture_mode).apply(); // 鬼門影像
        prefSetting.edit().putInt("display_interface", display_interface).apply(); // 顯示介面
    }
    
    private void getDeviceSettings() {
        // The request carries eleven zero bytes as its parameters. The answer arrives
        // asynchronously in the handler's type 6 branch.
        Parameters getSettings = new Parameters().add(new byte[11]);
        payload = new Payload((short) 6, (short) 1, (byte) 1, getSettings);
        CommandMethod.sendCommand(payload, handler);
    }

    /**
     * Packs the fields after eleven zero bytes, in the same order the handler reads a type 6
     * reply. The two layouts differ only in their final two slots.
     */
    private void setDeviceSettings() {
        Parameters settings;
        if(deviceMode.equals("M18_AND_6888")) {
            settings = new Parameters().add(new byte[11])
                    .add((byte) radar_sensor)
                    .add((byte) radar_warn)
                    .add((byte) distance_display)
                    .add((byte) road_status)
                    .add((byte) light)
                    .add((byte) radar_speed)
                    .add((byte) function_notice)
                    .add((byte) diff_speed)
                    .add((byte) 16)
                    .add((byte) drive_warn)
                    .add((byte) (radar_silent * 10))
                    .add((byte) (exceed_speed * 10))
                    .add((byte) volume)
                    .add((byte) picture_mode)
                    .add((byte) 1)
                    .add((byte) volume_adjust)
                    .add((byte) overSpeed_adjust)
                    .add((byte) warn_distance_alert)
                    .add((byte) display_interface)
                    .add((byte) alert_mute);
            payload = new Payload((short) 7, (short) 1, (byte) 1, settings);
        }else{
            settings = new Parameters().add(new byte[11])
                    .add((byte) radar_sensor)
                    .add((byte) radar_warn)
                    .add((byte) distance_display)
                    .add((byte) road_status)
                    .add((byte) light)
                    .add((byte) radar_speed)
                    .add((byte) function_notice)
                    .add((byte) diff_speed)
                    .add((byte) 16)
                    .add((byte) drive_warn)
                    .add((byte) (radar_silent * 10))
                    .add((byte) (exceed_speed * 10))
                    .add((byte) volume)
                    .add((byte) picture_mode)
                    .add((byte) 1)
                    .add((byte) volume_adjust)
                    .add((byte) overSpeed_adjust)
                    .add((byte) warn_distance_alert)
                    .add((byte) alert_mute)
                    .add(new byte[1]);
            payload = new Payload((short) 7, (short) 1, (byte) 1, settings);
        }
        // Reuses the shared payload field. preferences are saved later, in the handler, only on a
        // type 7 acknowledgment.
        CommandMethod.sendCommand(payload, handler);
    }
    
    /**************************************************** 以下觸發事件函式 **************************************************/
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnDistanceDisplay:
                startActivity(new Intent(this, DistanceShowActivity.class));
                break;
            case R.id.btnRadarSpeed:
                startActivity(new Intent(this, RadarSpeedActivity.class));
                break;
            case R.id.btnFunNotice:
                startActivity(new Intent(this, FunNoticeActivity.class));
                break;
            case R.id.btnOriginalSetting:
                displayDialogOfOriginalSettings(getString(R.string.string_set_dialog_title_app_name), getString(R.string.string_set_dialog_msg_confirm_the_original_settings));
                break;
            case R.id.btnSaveSetting:
                // Sends the current field values to the device without saving them locally.
                // saveSettings runs only if the device confirms the write.
                setDeviceSettings();
                break;
            case R.id.btnExceedSpeed:
                startActivity(new Intent(this, ExceedSpeedActivity.class));
                break;
            case R.id.btnRadarWarn:
                startActivity(new Intent(this, RadarWarnActivity.class));
                break;
            case R.id.btnRoadStatus:
                startActivity(new Intent(this, RoadStatusActivity.class));
                break;
            case R.id.btnRadarSensor:
                startActivity(new Intent(this, RadarSensorActivity.class));
                break;
            case R.id.btnDisplayInterface:
                startActivity(new Intent(this, DisplayInterfaceActivity.class));
                break;
            case R.id.btnDriveWarn:
                startActivity(new Intent(this, DriveWarnActivity.class));
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This also fires for programmatic setProgress calls, where fromUser is false, so the
        // setters and this listener compute the same field value from the progress.
        switch (seekBar.getId()) {
            case R.id.sbVolume:
                volume = progress;
                tvVolume.setText(String.valueOf(progress));
                break;
            case R.id.sbOverSpeedAdjust:
                overSpeed_adjust = progress;
                tvOverSpeedAdjust.setText(String.valueOf(progress));
                break;
            case R.id.sbLight:
                // For example, progress 4 stores and shows brightness 5.
                light = progress + 1;
                tvLight.setText(String.valueOf(light));
                break;
            case R.id.sbRadarSilent:
                radar_silent = progress;
                // The field keeps the tens count, and only the label is multiplied.
                tvRadarSilent.setText(String.valueOf(radar_silent * 10));
                break;
            case R.id.sbAdjustSpeed:
                // For example, progress 15 stores -5.
                diff_speed = progress - 20;
                tvSpeedDiff.setText(String.valueOf(diff_speed));
                break;
            default:
                break;
        }

    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }
    
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch stores 1 when checked and 0 otherwise, the same encoding the corresponding
        // setters test for.
        switch (buttonView.getId()) {
            case R.id.swVolumeAdjust:
                volume_adjust = isChecked ? 1 : 0;
                break;
            case R.id.swWarnDistanceAlert:
                warn_distance_alert = isChecked ? 1 : 0;
                break;
            case R.id.swAlertMute:
                alert_mute = isChecked ? 1 : 0;
                break;
            case R.id.swPictureMode:
                picture_mode = isChecked ? 1 : 0;
                break;
            default:
                break;
        }
    }
    
    /**************************************************** 以下賦值函式 **************************************************/

    private void displayDialogOfOriginalSettings(String title, String message) {
        // The dialog is built only once. If it is already on screen, a second tap returns early
        // instead of showing it again.
        if (originalSettings == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Resets the fields and controls first so that setDeviceSettings sends the
                    // defaults. They are saved locally only when the device acknowledges the
                    // write.
                    initOriginalSetting();
                    setDeviceSettings();
                    dialog.dismiss();
                }
            });

            originalSettings = builder.create();
        } else {
            if (originalSettings.isShowing()) {
                return;
            }
        }
        originalSettings.show();
    }

    private void dismiss() {
        if (originalSettings != null && originalSettings.isShowing()) {
            originalSettings.dismiss();
        }
    }
    
    private void setVolume(int volume) {
        this.volume = volume;
        sbVolume.setProgress(this.volume);
        tvVolume.setText(String.valueOf(this.volume));
    }
    
    private void setVolumeAdjust(int volume_adjust) {
        this.volume_adjust = volume_adjust;
        swVolumeAdjust.setChecked(this.volume_adjust == 1);
    }
    
    private void setLight(int light) {
        this.light = light;
        // Converts the 1..10 brightness back to the 0..9 progress range. The seek bar clamps
        // anything outside that range.
        sbLight.setProgress(this.light - 1);
        tvLight.setText(String.valueOf(this.light));
    }
    
    private void setFunctionNotice(int function_notice) {
        // Only 0, 1 and 2 are accepted. Any other value leaves both the field and the label
        // unchanged.
        switch (function_notice) {
            case 0:
                this.function_notice = function_notice;
                btnFunNotice.setText(getString(R.string.sample_fun));
                break;
            case 1:
                this.function_notice = function_notice;
                btnFunNotice.setText(getString(R.string.main_fun));
                break;
            case 2:
                this.function_notice = function_notice;
                btnFunNotice.setText(getString(R.string.full_fun));
                break;
            default:
                break;
        }
    }
    
    private void setRadarSilent(int time) {
        radar_silent = time;
        sbRadarSilent.setProgress(radar_silent);
        tvRadarSilent.setText(String.valueOf(radar_silent * 10));
    }
    
    private void setAlertMute(int alert_mute) {
        this.alert_mute = alert_mute;
        // Only 1 checks the switch. Any other value, including 2, shows it unchecked while the
        // field keeps the raw value.
        swAlertMute.setChecked((this.alert_mute == 1) ? true : false);
    }
    
    private void setSpeedDiff(int diff_speed) {
        this.diff_speed = diff_speed;
        // Offsets by 20 to reach the bar's 0..40 range. For example, -5 becomes progress 15.
        sbAdjustSpeed.setProgress(this.diff_speed + 20);
        tvSpeedDiff.setText(String.valueOf(this.diff_speed));
    }
    
    private void setExceedSpeedStatus(int status) {
        // The off constant shows the close text instead of a speed. Any other value is shown times
        // ten, so 8 gives "80 km/hr".
        if (status == SystemSetting.EXCEED_SPEED_OFF) {
            exceed_speed = status;
            btnExceedSpeed.setText(getString(R.string.close));
        } else {
            exceed_speed = status;
            String str = (exceed_speed * 10) + " km/hr";
            btnExceedSpeed.setText(str);
        }
    }
    
    private void setRoadStatus(int road_status) {
        // Only 0, 1 and 2 are accepted. Other values keep the previous field value and label.
        switch (road_status) {
            case 0:
                this.road_status = road_status;
                btnRoadStatus.setText(getString(R.string.sample_fun));
                break;
            case 1:
                this.road_status = road_status;
                btnRoadStatus.setText(getString(R.string.main_fun));
                break;
            case 2:
                this.road_status = road_status;
                btnRoadStatus.setText(getString(R.string.full_fun));
                break;
            default:
                break;
        }
    }
    
    private void setOverSpeedAdjust(int overSpeed_adjust) {
        this.overSpeed_adjust = overSpeed_adjust;
        sbOverSpeedAdjust.setProgress(this.overSpeed_adjust);
        tvOverSpeedAdjust.setText(String.valueOf(this.overSpeed_adjust));
    }

    private void setWarnDistanceAlert(int warn_distance_alert) {
        this.warn_distance_alert = warn_distance_alert;
        swWarnDistanceAlert.setChecked(this.warn_distance_alert == 1);
    }
    
    private void setDriveWarn(int mode) {
        // Only modes 1 and 2 are accepted. Any other value is ignored and the previous mode stays.
        switch (mode) {
            case 1:
                drive_warn = mode;
                btnDriveWarn.setText(getString(R.string.highway_mode));
                break;
            case 2:
                drive_warn = mode;
                btnDriveWarn.setText(getString(R.string.urban_mode));
                break;
            default:
                break;
        }
    }
    
    private void setRadarSensor(int radar_sensor) {
        // Only 0 through 4 are accepted. Any other value keeps the previous sensitivity and label.
        switch (radar_sensor) {
            case 0:
                this.radar_sensor = radar_sensor;
                btnRadarSensor.setText(getString(R.string.auto));
                break;
            case 1:
                this.radar_sensor = radar_sensor;
                btnRadarSensor.setText(getString(R.string.sens_strong));
                break;
            case 2:
                this.radar_sensor = radar_sensor;
                btnRadarSensor.setText(getString(R.string.sens_mid));
                break;
            case 3:
                this.radar_sensor = radar_sensor;
                btnRadarSensor.setText(getString(R.string.sens_weak));
                break;
            case 4:
                this.radar_sensor = radar_sensor;
                btnRadarSensor.setText(getString(R.string.sens_low));
                break;
            default:
                break;
        }
    }
    
    private void setRadarSpeed(int radar_speed) {
        switch (radar_speed) {
            case 0:
                this.radar_speed = radar_speed;
                btnRadarSpeed.setText(getString(R.string.sample_fun));
                break;
            case 1:
                this.radar_speed = radar_speed;
                btnRadarSpeed.setText(getString(R.string.main_fun));
                break;
            case 2:
                this.radar_speed = radar_speed;
                btnRadarSpeed.setText(getString(R.string.full_fun));
                break;
            default:
                break;
        }
    }
    
    private void setRadarWarn(int radar_warn) {
        // Only 0 and 2 are accepted. A reported 1, or any other value, is ignored and the previous
        // mode stays.
        switch (radar_warn) {
            case 0:
                this.radar_warn = radar_warn;
                btnRadarWarn.setText(getString(R.string.sample_fun));
                break;
            case 2:
                this.radar_warn = radar_warn;
                btnRadarWarn.setText(getString(R.string.full_fun));
                break;
            default:
                break;
        }
    }
    
    private void setDistanceDisplay(int distance) {
        // Only 0, 1 and 2 are accepted. Other values keep the previous field value and label.
        switch (distance) {
            case 0:
                distance_display = distance;
                btnDistanceDisplay.setText(getString(R.string.sample_fun));
                break;
            case 1:
                distance_display = distance;
                btnDistanceDisplay.setText(getString(R.string.main_fun));
                break;
            case 2:
                distance_display = distance;
                btnDistanceDisplay.setText(getString(R.string.full_fun));
                break;
            default:
                break;
        }
    }

    private void setPictureMode(int picture_mode) {
        this.picture_mode = picture_mode;
        swPictureMode.setChecked(this.picture_mode == 1);
    }
    
    private void setDisplayInterface(int interface_type) {
        // Only 0, 1 and 2 are accepted. Other values keep the previous interface type and label.
        switch (interface_type) {
            case 0:
                this.display_interface = interface_type;
                btnDisplayInterface.setText(getString(R.string.interface_one));
                break;
            case 1:
                this.display_interface = interface_type;
                btnDisplayInterface.setText(getString(R.string.interface_two));
                break;
            case 2:
                this.display_interface = interface_type;
                btnDisplayInterface.setText(getString(R.string.interface_three));
                break;
            default:
                break;
        }

    }
}
