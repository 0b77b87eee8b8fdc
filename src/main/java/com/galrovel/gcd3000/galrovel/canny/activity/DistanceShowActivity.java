/*
 * Lets the user choose between a sample and a full distance display, stored under "distance" in
 * the SETTING preferences as 0 and 2. The saved value, default 0, is highlighted on start, and
 * each click highlights and stores the new choice at once.
 */
package com.galrovel.gcd3000.galrovel.canny.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galrovel.gcd3000.R;

public class DistanceShowActivity extends Activity implements View.OnClickListener {

    private Button btnFull, btnSample;

    SharedPreferences prefSetting;
    int status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distance_show);
        findUI();
    }

    private void findUI () {
        prefSetting = getSharedPreferences("SETTING", Context.MODE_PRIVATE);

        btnFull = findViewById(R.id.btnFull);
        btnFull.setOnClickListener(this);
        btnSample = findViewById(R.id.btnSample);
        btnSample.setOnClickListener(this);

        // This field holds only the value read here; setMode does not update it.
        status = prefSetting.getInt("distance", 0);
        setMode(status);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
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
     * Highlights one button, resets the other and saves the matching value. A value of 1, or any
     * value other than 0 and 2, leaves the colours as laid out and stores nothing. For example,
     * tapping Full calls setMode(2), which stores 2.
     */
    private void setMode (int state) {
        switch (state){
            case 0:  // sample
                btnSample.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                btnFull.setBackgroundColor(getResources().getColor(R.color.list_bk));
                prefSetting.edit().putInt("distance", 0). apply();
                break;
            case 2:
                btnFull.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                btnSample.setBackgroundColor(getResources().getColor(R.color.list_bk));
                prefSetting.edit().putInt("distance", 2). apply();

                break;
        }
    }
}
