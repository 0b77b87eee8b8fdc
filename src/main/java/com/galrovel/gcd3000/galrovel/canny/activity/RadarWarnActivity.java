/*
 * Settings screen with two choices, 2 and 0, for the "radar_warn" key in the private "SETTING"
 * preferences. The stored value, defaulting to 0, is shown on creation, and each button click
 * repaints both buttons and saves the new value through setMode.
 */
package com.galrovel.gcd3000.galrovel.canny.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galrovel.gcd3000.R;

public class RadarWarnActivity extends Activity implements View.OnClickListener {
    SharedPreferences prefSetting;

    private Button btnFull, btnSample;

    int status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar_warn);
        findUI();
    }

    private void findUI() {
        prefSetting = getSharedPreferences("SETTING", MODE_PRIVATE);

        btnFull = findViewById(R.id.btnFull);
        btnFull.setOnClickListener(this);
        btnSample = findViewById(R.id.btnSample);
        btnSample.setOnClickListener(this);

        // A stored value other than 0 or 2, such as 1, matches no case in setMode, so neither
        // button is highlighted.
        status = prefSetting.getInt("radar_warn", 0);

        setMode(status);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnFull:
                setMode(2);
                break;
            case R.id.btnSample:
                setMode(0);
                break;
        }
    }

    /**
     * Writes the value back even when it was just read, so opening the screen stores the default 0
     * if the key was absent.
     */
    private void setMode(int status) {
        switch (status) {
            case 2: //full
                btnFull.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                btnSample.setBackgroundColor(getResources().getColor(R.color.list_bk));

                prefSetting.edit().putInt("radar_warn", 2).apply();
                break;
            case 0: //sample
                btnSample.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                btnFull.setBackgroundColor(getResources().getColor(R.color.list_bk));

                prefSetting.edit().putInt("radar_warn", 0).apply();
                break;
        }
    }
}
