/*
 * Edits an over-speed setting held in status, which is either SystemSetting.EXCEED_SPEED_OFF or a
 * level from EXCEED_SPEED_MIN upward, displayed times ten. The switch turns the setting on or off
 * and shows or hides the seek bar row, and the seek bar picks the level. Changes stay in status
 * and reach the SETTING preferences under "exceed_speed" only when a back click reaches onClick.
 */
package com.galrovel.gcd3000.galrovel.canny.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.galrovel.setting.SystemSetting;

public class ExceedSpeedActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    private final String TAG = this.getClass().getSimpleName();

    private SharedPreferences prefSetting;
    private Switch swExceedSpeed;
    private TextView tvExceedSpeedVolumeValue;
    private LinearLayout layout;
    private SeekBar sbExceedSpeed;
    private int status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exceed_speed);
        initUI();
        // Listeners are attached before initValue, so restoring the saved state in initValue also
        // runs through the switch and seek bar callbacks.
        setListener();
        initValue();
    }

    private void initUI() {
        layout = findViewById(R.id.layout2);
        prefSetting = getSharedPreferences("SETTING", Context.MODE_PRIVATE);
        tvExceedSpeedVolumeValue = findViewById(R.id.tvExceedSpeedVolumeValue);
        swExceedSpeed = findViewById(R.id.swExceedSpeed);
        sbExceedSpeed = findViewById(R.id.sbExceedSpeedVolume);
        // Progress runs from 0 to 19, giving 20 levels from EXCEED_SPEED_MIN to EXCEED_SPEED_MIN +
        // 19.
        sbExceedSpeed.setMax(19); // 5~24
    }

    private void setListener() {
        swExceedSpeed.setOnCheckedChangeListener(this);
        sbExceedSpeed.setOnSeekBarChangeListener(this);
    }

    private void initValue() {
        // status is read before setChecked, so onCheckedChanged, fired by setChecked, sees a saved
        // level and keeps it instead of resetting it to the minimum.
        status = prefSetting.getInt("exceed_speed", SystemSetting.EXCEED_SPEED_OFF);
        if (status != SystemSetting.EXCEED_SPEED_OFF) { // on
            swExceedSpeed.setChecked(true);
            layout.setVisibility(View.VISIBLE);
            sbExceedSpeed.setProgress(status - SystemSetting.EXCEED_SPEED_MIN);
            tvExceedSpeedVolumeValue.setText(String.valueOf(status * 10));
        } else {
            swExceedSpeed.setChecked(false);
            // INVISIBLE hides the row but keeps its space in the layout.
            layout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                prefSetting.edit().putInt("exceed_speed", status).apply();
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) { // on
            layout.setVisibility(View.VISIBLE);
            if (status == SystemSetting.EXCEED_SPEED_OFF) {
                // Turning the setting on from off starts at the lowest level, progress 0; a level
                // kept from before is restored instead.
                status = SystemSetting.EXCEED_SPEED_MIN;
            }
            sbExceedSpeed.setProgress(status - SystemSetting.EXCEED_SPEED_MIN);
            tvExceedSpeedVolumeValue.setText(String.valueOf(status * 10));

        } else { // off
            // The seek bar keeps its position, but status drops the level, so switching on again
            // starts from the minimum.
            status = SystemSetting.EXCEED_SPEED_OFF;
            layout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.sbExceedSpeedVolume:
                // For example, progress 3 gives status EXCEED_SPEED_MIN + 3, and a status of 7 is
                // shown as "70".
                status = SystemSetting.EXCEED_SPEED_MIN + progress;
                tvExceedSpeedVolumeValue.setText(String.valueOf(status * 10));
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
