/*
 * Settings screen for the "road_status" key in the private "SETTING" preferences, offering 2, 1
 * and 0, with 2 as the default. Creation shows the stored value through setMode. Each button click
 * passes its own value to setMode, which repaints all three buttons and saves that value.
 */
package com.galrovel.gcd3000.galrovel.canny.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galrovel.gcd3000.R;

public class RoadStatusActivity extends Activity implements View.OnClickListener  {
    private String TAG = this.getClass().getSimpleName();
    private SharedPreferences prefSetting;
    private Button btnFull, btnMain, btnSample;

    /**
     * Keeps only the startup value; setMode gets clicked values through a parameter of the same
     * name that shadows this field.
     */
    private int status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_road_status);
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

        // Default 2 selects btnFull when the key has never been written, and setMode then stores
        // that 2.
        status = prefSetting.getInt("road_status", 2);

        setMode(status);
    }


    @Override
    public void onClick(View v) {
        // btnFull maps to 2, btnMain to 1 and btnSample to 0, the same numbers setMode switches
        // on.
        switch(v.getId()){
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
     * Exactly one button gets btn_sel_bk and the others list_bk, then the value is saved with
     * apply(), which returns at once and writes to disk in the background; values outside 0 to 2
     * are ignored.
     */
    private void setMode(int status){
        switch (status) {
            case 2: //full
                btnFull.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                btnMain.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnSample.setBackgroundColor(getResources().getColor(R.color.list_bk));

                prefSetting.edit().putInt("road_status", 2).apply();
                break;
            case 1: //main
                btnMain.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                btnFull.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnSample.setBackgroundColor(getResources().getColor(R.color.list_bk));

                prefSetting.edit().putInt("road_status", 1).apply();
                break;
            case 0: //sample
                btnSample.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                btnMain.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnFull.setBackgroundColor(getResources().getColor(R.color.list_bk));

                prefSetting.edit().putInt("road_status", 0).apply();
                break;
        }
    }
}
