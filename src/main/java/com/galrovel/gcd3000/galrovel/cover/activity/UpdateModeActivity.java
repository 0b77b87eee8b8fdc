/*
 * Shows a fixed image of the device in update mode, loaded once in onCreate, with a next button
 * that opens CoverUpdateActivity and a back button that closes the screen. A receiver for
 * "cover_action_activity_finish", registered in onCreate and removed in onDestroy, finishes the
 * screen on that broadcast, even while it sits in the back stack.
 */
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

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.galrovel.gcd3000.R;

public class UpdateModeActivity extends AppCompatActivity implements View.OnClickListener {

    private Button um_btn_nextStep;
    private ImageView um_iv_deviceImage;
    private ImageButton um_ib_back;

    /**
     * The placeholder covers loading, empty-URI and failure cases; results are cached in memory
     * and on disk.
     */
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
        setContentView(R.layout.activity_update_mode);

        initView();
        initHandler();
        initIntentActivityFinish();

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        String uri = "drawable://" + R.drawable.cover_device_update_mode;
        ImageLoader.getInstance().displayImage(uri, um_iv_deviceImage, options);
    }

    private void initView() {
        um_btn_nextStep = findViewById(R.id.um_btn_nextStep);
        um_iv_deviceImage = findViewById(R.id.um_iv_deviceImage);
        um_ib_back = findViewById(R.id.um_ib_back);
    }

    private void initHandler() {
        um_btn_nextStep.setOnClickListener(this);
        um_ib_back.setOnClickListener(this);
    }

    private void initIntentActivityFinish() {
        IntentFilter finishFilter = new IntentFilter("cover_action_activity_finish");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) // Android 13
            registerReceiver(finishBroadcastReceiver, finishFilter, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(finishBroadcastReceiver, finishFilter);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.um_btn_nextStep: {
                Intent intent = new Intent();
                // The next screen is pushed on top, so this one stays in the back stack until it
                // is finished directly or by the finish broadcast.
                intent.setClass(this, CoverUpdateActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.um_ib_back: {
                finish();
                break;
            }
            default:
                break;
        }
    }

    private final BroadcastReceiver finishBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For an activity-registered receiver this context is the activity itself, so the cast
            // succeeds.
            if (context instanceof UpdateModeActivity) {
                ((UpdateModeActivity) context).finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; removing it any earlier would stop the broadcast
        // from finishing this screen while it is in the back stack.
        unregisterReceiver(finishBroadcastReceiver);
    }
}
