/*
 * Shows whether the phone has a network connection, checked again on every resume, with a matching
 * image and instruction text. When connected, only the next button shows, and it opens
 * CoverPowerActivity; otherwise only the previous button shows, and it closes the screen. A
 * receiver for "cover_action_activity_finish", registered in onCreate and unregistered in
 * onDestroy, finishes this screen when that broadcast arrives.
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.util.Tool;

public class NetworkStatusActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView nw_iv_networkImage;
    private TextView nw_tv_instruct;
    private Button nw_btn_nextStep, nw_btn_previous;
    private ImageButton nw_ib_back;

    /**
     * The placeholder is shown while loading, for an empty URI and on failure; results are cached
     * in memory and on disk.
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
        setContentView(R.layout.activity_network_status);

        initView();
        initHandler();
        initIntentActivityFinish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checking on each resume means that coming back to this screen reflects the current
        // connection, not the one seen at creation.
        checkNetworkStatus();
    }

    private void initView() {
        nw_iv_networkImage = findViewById(R.id.nw_iv_networkImage);
        nw_tv_instruct = findViewById(R.id.nw_tv_instruct);
        nw_btn_nextStep = findViewById(R.id.nw_btn_nextStep);
        nw_btn_previous = findViewById(R.id.nw_btn_previous);
        nw_ib_back = findViewById(R.id.nw_ib_back);
    }

    private void initHandler() {
        nw_btn_nextStep.setOnClickListener(this);
        nw_btn_previous.setOnClickListener(this);
        nw_ib_back.setOnClickListener(this);
    }

    private void initIntentActivityFinish() {
        IntentFilter finishFilter = new IntentFilter("cover_action_activity_finish");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) // Android 13
            registerReceiver(finishBroadcastReceiver, finishFilter, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(finishBroadcastReceiver, finishFilter);
    }

    private void checkNetworkStatus() {
        boolean status = Tool.checkNetworkStatus(this);

        // Universal Image Loader ignores a second init and only logs a warning, so repeating this
        // on each resume leaves the first configuration in place.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        if (status) {
            nw_tv_instruct.setText(getString(R.string.string_nw_check_network_status_connect_ok));
            String uri = "drawable://" + R.drawable.cover_network_on;
            ImageLoader.getInstance().displayImage(uri, nw_iv_networkImage, options);
            // Exactly one of the two buttons is visible. INVISIBLE keeps the hidden button's
            // layout space, so the layout doesn't shift between states.
            nw_btn_nextStep.setVisibility(View.VISIBLE);
            nw_btn_previous.setVisibility(View.INVISIBLE);
        } else {
            nw_tv_instruct.setText(getString(R.string.string_nw_check_network_status_connect_failed));
            String uri = "drawable://" + R.drawable.cover_network_off;
            ImageLoader.getInstance().displayImage(uri, nw_iv_networkImage, options);
            nw_btn_nextStep.setVisibility(View.INVISIBLE);
            nw_btn_previous.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nw_btn_nextStep: {
                Intent intent = new Intent();
                intent.setClass(this, CoverPowerActivity.class);
                startActivity(intent);
                break;
            }
            // Previous and back share one branch; both just close this screen.
            case R.id.nw_btn_previous:
            case R.id.nw_ib_back:
                finish();
                break;
            default:
                break;
        }
    }

    private final BroadcastReceiver finishBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For a receiver registered by an activity, this context is that activity, so the
            // check matches and this screen finishes.
            if (context instanceof NetworkStatusActivity) {
                ((NetworkStatusActivity) context).finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver stays active while the screen
        // is stopped in the back stack.
        unregisterReceiver(finishBroadcastReceiver);
    }
}
