/*
 * Lets the user pick one of three display interfaces and stores the choice under
 * "display_interface" in the private SETTING preferences as 0, 1 or 2. onCreate finds the buttons,
 * wires them to this activity and highlights the saved choice. Each later click on a choice button
 * highlights that button and saves its value at once, and the back button closes the screen.
 */
package com.galrovel.gcd3000.galrovel.canny.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.galrovel.gcd3000.R;

public class DisplayInterfaceActivity extends Activity implements View.OnClickListener {

    private ImageButton di_ib_back;
    private Button di_btn_interfaceOne;
    private Button di_btn_interfaceTwo;
    private Button di_btn_interfaceThree;

    private SharedPreferences prefSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_interface);
        prefSetting = getSharedPreferences("SETTING", Context.MODE_PRIVATE);
        // Views must be looked up before listeners are attached and before setMode colours them.
        initView();
        initHandler();
        // Shows the choice saved earlier; 0 is the default, as on the settings screen.
        setMode(prefSetting.getInt("display_interface", 0));
    }

    private void initView() {
        di_ib_back = findViewById(R.id.di_ib_back);
        di_btn_interfaceOne = findViewById(R.id.di_btn_interfaceOne);
        di_btn_interfaceTwo = findViewById(R.id.di_btn_interfaceTwo);
        di_btn_interfaceThree = findViewById(R.id.di_btn_interfaceThree);
    }

    private void initHandler() {
        di_ib_back.setOnClickListener(this);
        di_btn_interfaceOne.setOnClickListener(this);
        di_btn_interfaceTwo.setOnClickListener(this);
        di_btn_interfaceThree.setOnClickListener(this);
    }

    /**
     * Marks the chosen button with btn_sel_bk, resets the other two to list_bk and writes the
     * value with apply. For example, setMode(2) colours the third button, resets the first two and
     * stores 2. A value other than 0, 1 or 2 changes nothing and writes nothing.
     */
    private void setMode(int status) {
        switch (status) {
            case 0:
                di_btn_interfaceOne.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                di_btn_interfaceTwo.setBackgroundColor(getResources().getColor(R.color.list_bk));
                di_btn_interfaceThree.setBackgroundColor(getResources().getColor(R.color.list_bk));
                // setMode is also called from onCreate, so there the value just read is written
                // back unchanged.
                prefSetting.edit().putInt("display_interface", 0).apply();
                break;
            case 1:
                di_btn_interfaceTwo.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                di_btn_interfaceOne.setBackgroundColor(getResources().getColor(R.color.list_bk));
                di_btn_interfaceThree.setBackgroundColor(getResources().getColor(R.color.list_bk));
                prefSetting.edit().putInt("display_interface", 1).apply();
                break;
            case 2:
                di_btn_interfaceThree.setBackgroundColor(getResources().getColor(R.color.btn_sel_bk));
                di_btn_interfaceOne.setBackgroundColor(getResources().getColor(R.color.list_bk));
                di_btn_interfaceTwo.setBackgroundColor(getResources().getColor(R.color.list_bk));
                prefSetting.edit().putInt("display_interface", 2).apply();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.di_ib_back:
                // No save is needed when leaving, because each choice was stored when it was
                // clicked.
                finish();
                break;
            case R.id.di_btn_interfaceOne:
                setMode(0);
                break;
            case R.id.di_btn_interfaceTwo:
                setMode(1);
                break;
            case R.id.di_btn_interfaceThree:
                setMode(2);
                break;
        }
    }

}
