/*
 * Lets the user choose between highway and urban driving warnings, stored under "drive_warn" in
 * the SETTING preferences as 1 and 2. The saved value, default 1 (highway), is highlighted when
 * the screen opens. Each click highlights and stores the new choice immediately.
 */
package com.galrovel.gcd3000.galrovel.canny.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galrovel.gcd3000.R;

public class DriveWarnActivity extends Activity implements View.OnClickListener {

    private Button btnHighway, btnUrban;

    SharedPreferences prefSetting;
    int status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive_warn);
        findUI();
    }

    private void findUI () {
        prefSetting = getSharedPreferences("SETTING", Context.MODE_PRIVATE);

        btnHighway = findViewById(R.id.btnHighway);
        btnHighway.setOnClickListener(this);
        btnUrban = findViewById(R.id.btnUrban);
        btnUrban.setOnClickListener(this);

        // This field is read once here; setMode does not change it afterwards.
        status = prefSetting.getInt("drive_warn", 1);
        setMode(status);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnHighway:
                setMode(1);
                break;
            case R.id.btnUrban:
                setMode(2);
                break;
        }
    }

    /**
     * Highlights the chosen button, resets the other to list_bk and saves the value. A stored 0,
     * or any value besides 1 and 2, highlights nothing and writes nothing. For example, tapping
     * Urban calls setMode(2), which stores 2.
     */
    private void setMode (int state) {
        switch (state){
            case 1:  // Highway
                btnHighway.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                btnUrban.setBackgroundColor(getResources().getColor(R.color.list_bk));
                prefSetting.edit().putInt("drive_warn", 1). apply();
                break;
            case 2:
                btnUrban.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                btnHighway.setBackgroundColor(getResources().getColor(R.color.list_bk));
                prefSetting.edit().putInt("drive_warn", 2). apply();
                break;
        }
    }
}
