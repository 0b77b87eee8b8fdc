/*
 * Lets the user choose one of five radar sensor levels, whose buttons are named Auto, Strong, Mid,
 * Weak and Low, stored under "radar_sensor" in the SETTING preferences as 0 through 4 in that
 * order. On start the saved value, default 0 (Auto), is highlighted. Each level click highlights
 * its button and stores the value at once, and the back case closes the screen.
 */
package com.galrovel.gcd3000.galrovel.canny.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galrovel.gcd3000.R;

public class RadarSensorActivity extends Activity implements View.OnClickListener {

    /**
     * Each button maps to one stored value: Auto 0, Strong 1, Mid 2, Weak 3, Low 4. onClick and
     * setMode must keep this mapping in step.
     */
    private Button btnSensAuto, btnSensStrong, btnSensMid, btnSensWeak, btnSensLow;

    SharedPreferences prefSetting;
    int status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar_sensor);
        findUI();
    }
    private void findUI () {
        prefSetting = getSharedPreferences("SETTING", Context.MODE_PRIVATE);

        btnSensAuto = findViewById(R.id.btnSensAuto);
        btnSensAuto.setOnClickListener(this);
        btnSensStrong = findViewById(R.id.btnSensStrong);
        btnSensStrong.setOnClickListener(this);
        btnSensMid = findViewById(R.id.btnSensMid);
        btnSensMid.setOnClickListener(this);
        btnSensWeak = findViewById(R.id.btnSensWeak);
        btnSensWeak.setOnClickListener(this);
        btnSensLow = findViewById(R.id.btnSensLow);
        btnSensLow.setOnClickListener(this);

        // This field is read once at start; setMode does not update it.
        status = prefSetting.getInt("radar_sensor", 0);
        setMode(status);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                finish();
                // Nothing needs saving here, because every level was stored when it was clicked.
                break;

            case R.id.btnSensAuto:
                setMode(0);
                break;

            case R.id.btnSensStrong:
                setMode(1);
                break;
            case R.id.btnSensMid:
                setMode(2);
                break;
            case R.id.btnSensWeak:
                setMode(3);
                break;
            case R.id.btnSensLow:
                setMode(4);
                break;
        }
    }

    /**
     * Each case sets all five backgrounds, giving btn_sel_bk to the chosen button and list_bk to
     * the other four, so exactly one button is highlighted after any call with 0 to 4. Values
     * outside 0 to 4 match no case, leaving the colours and the stored value unchanged.
     */
    private void setMode (int state) {
        switch (state){
            case 0:  // Auto
                btnSensAuto.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                btnSensStrong.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnSensMid.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnSensWeak.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnSensLow.setBackgroundColor(getResources().getColor(R.color.list_bk));
                // apply updates the in-memory preferences at once and writes to disk
                // asynchronously. When called from findUI, this rewrites the value just read.
                prefSetting.edit().putInt("radar_sensor", 0). apply();
                break;

            // For example, tapping Strong calls setMode(1), which highlights btnSensStrong and
            // stores 1.
            case 1:
                btnSensAuto.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnSensStrong.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                btnSensMid.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnSensWeak.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnSensLow.setBackgroundColor(getResources().getColor(R.color.list_bk));
                prefSetting.edit().putInt("radar_sensor", 1). apply();
                break;
            case 2:
                btnSensAuto.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnSensStrong.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnSensMid.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                btnSensWeak.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnSensLow.setBackgroundColor(getResources().getColor(R.color.list_bk));
                prefSetting.edit().putInt("radar_sensor", 2). apply();
                break;
            case 3:
                btnSensAuto.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnSensStrong.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnSensMid.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnSensWeak.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                btnSensLow.setBackgroundColor(getResources().getColor(R.color.list_bk));
                prefSetting.edit().putInt("radar_sensor", 3). apply();
                break;
            // 4 is the highest value any click can store; a larger saved value would highlight
            // nothing.
            case 4:
                btnSensAuto.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnSensStrong.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnSensMid.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnSensWeak.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnSensLow.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                prefSetting.edit().putInt("radar_sensor", 4). apply();
                break;
        }
    }
}
