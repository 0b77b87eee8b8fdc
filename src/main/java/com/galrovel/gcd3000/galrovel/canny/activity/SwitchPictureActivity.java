/*
 * Settings screen choosing between two modes stored under "picture_mode" in the private "SETTING"
 * preferences: 1 for the colour button and 0 for the text button, with 1 as the default. Creation
 * shows the stored mode, and each click repaints both buttons and saves the new mode through
 * setMode.
 */
package com.galrovel.gcd3000.galrovel.canny.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galrovel.gcd3000.R;

public class SwitchPictureActivity extends Activity implements View.OnClickListener {
    private Button btnColorMode, btnTextMode;

    int status;

    SharedPreferences prefSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_picture);
        findUI();
    }

    private void findUI() {
        prefSetting = getSharedPreferences("SETTING", MODE_PRIVATE);

        btnColorMode = findViewById(R.id.btnColorMode);
        btnColorMode.setOnClickListener(this);
        btnTextMode = findViewById(R.id.btnTextMode);
        btnTextMode.setOnClickListener(this);

        // With no stored key, the default 1 highlights btnColorMode, and setMode writes it, so the
        // key exists after the first visit.
        status = prefSetting.getInt("picture_mode", 1);

        setMode(status);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnColorMode:
                setMode(1);
                break;
            case R.id.btnTextMode:
                setMode(0);
                break;
        }
    }

    /**
     * Only 1 and 0 are handled; any other int leaves both buttons and the preference unchanged.
     */
    private void setMode(int status) {
        switch (status) {
            case 1: //color mode
                btnColorMode.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                btnTextMode.setBackgroundColor(getResources().getColor(R.color.list_bk));

                prefSetting.edit().putInt("picture_mode", 1).apply();
                break;
            case 0: //text mode
                btnTextMode.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                btnColorMode.setBackgroundColor(getResources().getColor(R.color.list_bk));

                prefSetting.edit().putInt("picture_mode", 0).apply();
                break;
        }
    }
}
