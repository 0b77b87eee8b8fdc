package com.galrovel.gcd3000.galrovel.cover.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.activity.ApiCompatHelper;

/**
 * Asks the user to power the cover on and check that its light is on, then leads on to
 * UpdateModeActivity. It finishes together with the other cover screens when the finish broadcast
 * arrives.
 */
public class CoverPowerActivity extends AppCompatActivity implements View.OnClickListener {

    private Button cp_btn_nextStep;
    private ImageView cp_iv_deviceImage;
    private ImageButton cp_ib_back;
    private TextView cp_tv_instruct;

    private final DisplayImageOptions options = new DisplayImageOptions
            .Builder()
            .showImageOnLoading(R.drawable.placeholder)
            .showImageForEmptyUri(R.drawable.placeholder)
            .showImageOnFail(R.drawable.placeholder)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover_power);

        initView();
        initHandler();
        initIntentActivityFinish();

        cp_tv_instruct.setText(getString(R.string.string_cp_open_cover_power) + "\n"
                + getString(R.string.string_cp_check_cover_power_is_light));

        // The loader must be initialised before displayImage. The image is loaded once, in
        // onCreate.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        String uri = "drawable://" + R.drawable.cover_device_power_check;
        ImageLoader.getInstance().displayImage(uri, cp_iv_deviceImage, options);
    }

    private void initView() {
        cp_btn_nextStep = findViewById(R.id.cp_btn_nextStep);
        cp_iv_deviceImage = findViewById(R.id.cp_iv_deviceImage);
        cp_ib_back = findViewById(R.id.cp_ib_back);
        cp_tv_instruct = findViewById(R.id.cp_tv_instruct);
    }

    private void initHandler() {
        cp_btn_nextStep.setOnClickListener(this);
        cp_ib_back.setOnClickListener(this);
    }

    private void initIntentActivityFinish() {
        // Same action as NetworkStatusActivity and UpdateModeActivity, so a single broadcast
        // closes all of them.
        IntentFilter finishFilter = new IntentFilter("cover_action_activity_finish");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) // Android 13
            ApiCompatHelper.registerReceiver(this, finishBroadcastReceiver, finishFilter, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(finishBroadcastReceiver, finishFilter);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cp_btn_nextStep: {
                Intent intent = new Intent();
                intent.setClass(this, UpdateModeActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.cp_ib_back:
                finish();
                break;
            default:
                break;
        }
    }

    private final BroadcastReceiver finishBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // context is the registering activity; the check keeps the cast from failing.
            if (context instanceof CoverPowerActivity) {
                ((CoverPowerActivity) context).finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the single registration in onCreate.
        unregisterReceiver(finishBroadcastReceiver);
    }
}
