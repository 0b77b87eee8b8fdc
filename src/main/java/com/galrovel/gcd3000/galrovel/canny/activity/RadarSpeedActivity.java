/*
 * Settings screen for the "radar_speed" key in the private "SETTING" preferences, with three
 * choices: 2, 1 and 0. On creation the stored value is read and passed to setMode. Each button
 * click also calls setMode, with that button's own value. setMode highlights the matching button
 * and saves the value, so the highlight and the stored preference change together.
 */
package com.galrovel.gcd3000.galrovel.canny.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galrovel.gcd3000.R;

public class RadarSpeedActivity extends Activity implements View.OnClickListener {
    SharedPreferences prefSetting;

    private Button btnFull, btnMain, btnSample;

    /**
     * Holds only the value read at startup; clicks pass their value straight to setMode and leave
     * this field unchanged.
     */
    int status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar_speed);
        findUI();
    }

    private void findUI() {
        prefSetting = getSharedPreferences("SETTING", MODE_PRIVATE);

        btnFull = findViewById(R.id.btnFull);
        btnFull.setOnClickListener(this);
        btnMain = findViewById(R.id.btnMain);
        btnMain.setOnClickListener(this);
        btnSample = findViewById(R.id.btnSample);
        btnSample.setOnClickListener(this);

        // The default 1 applies when the key has never been written, so a first visit shows
        // btnMain selected, and setMode then stores that 1.
        status = prefSetting.getInt("radar_speed", 1);

        setMode(status);
    }

    @Override
    public void onClick(View v) {
        // Each button id maps to a fixed value: btnFull 2, btnMain 1, btnSample 0.
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnFull:
                setMode(2);
                break;
            case R.id.btnMain:
                setMode(1);
                break;
            case R.id.btnSample:
                setMode(0);
                break;
        }
    }

    /**
     * Paints the chosen button with btn_sel_bk and the other two with list_bk, then saves with
     * apply(), which updates memory at once and writes to disk in the background; a value other
     * than 0, 1 or 2 matches no case and changes nothing.
     */
    private void setMode(int status) {
        switch (status) {
            case 2: //full
                btnFull.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                btnMain.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnSample.setBackgroundColor(getResources().getColor(R.color.list_bk));

                prefSetting.edit().putInt("radar_speed", 2).apply();
                break;
            case 1: //main
                btnMain.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                btnFull.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnSample.setBackgroundColor(getResources().getColor(R.color.list_bk));

                prefSetting.edit().putInt("radar_speed", 1).apply();
                break;
            case 0: //sample
                btnSample.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                btnMain.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnFull.setBackgroundColor(getResources().getColor(R.color.list_bk));

                prefSetting.edit().putInt("radar_speed", 0).apply();
                break;
        }
    }
}
