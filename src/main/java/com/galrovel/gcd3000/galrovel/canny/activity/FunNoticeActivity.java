/*
 * Lets the user pick one of three function notice options, whose buttons are named Sample, Main
 * and Full, stored under "function_notice" in the SETTING preferences as 0, 1 and 2. The saved
 * value, default 2 (Full), is highlighted when the screen opens. Each choice click highlights its
 * button and stores the value at once, and the back case closes the screen.
 */
package com.galrovel.gcd3000.galrovel.canny.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galrovel.gcd3000.R;

public class FunNoticeActivity extends Activity implements View.OnClickListener {

    private Button btnFull, btnMain, btnSample;

    SharedPreferences prefSetting;
    int status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fun_notice);
        findUI();
    }

    private void findUI () {
        prefSetting = getSharedPreferences("SETTING", Context.MODE_PRIVATE);

        btnFull = findViewById(R.id.btnFull);
        btnFull.setOnClickListener(this);
        btnMain = findViewById(R.id.btnMain);
        btnMain.setOnClickListener(this);
        btnSample = findViewById(R.id.btnSample);
        btnSample.setOnClickListener(this);

        // This field is read once; later clicks go straight to setMode and leave it as read.
        status = prefSetting.getInt("function_notice", 2);
        setMode(status);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnBack:
                // Nothing needs saving on leaving, since each choice was already stored when it
                // was clicked.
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
     * Marks the chosen button with btn_sel_bk, resets the other two to list_bk and writes the
     * value with apply. For example, tapping Main calls setMode(1), which highlights btnMain and
     * stores 1. Values outside 0 to 2 change nothing and store nothing.
     */
    private void setMode (int state) {
        switch (state){
            case 0:  // Sample
                btnSample.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                btnMain.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnFull.setBackgroundColor(getResources().getColor(R.color.list_bk));
                prefSetting.edit().putInt("function_notice", 0). apply();
                break;
            case 1:
                btnMain.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                btnFull.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnSample.setBackgroundColor(getResources().getColor(R.color.list_bk));
                prefSetting.edit().putInt("function_notice", 1). apply();
                break;
            case 2:
                btnFull.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                btnMain.setBackgroundColor(getResources().getColor(R.color.list_bk));
                btnSample.setBackgroundColor(getResources().getColor(R.color.list_bk));
                prefSetting.edit().putInt("function_notice", 2). apply();
                break;
        }
    }


}
