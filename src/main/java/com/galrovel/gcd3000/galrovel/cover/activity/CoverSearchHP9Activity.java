package com.galrovel.gcd3000.galrovel.cover.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.activity.ApiCompatHelper;
import com.galrovel.gcd3000.galrovel.adapter.BluetoothItemAdapter;
import com.galrovel.gcd3000.galrovel.bluetooth.BluetoothListener;
import com.galrovel.gcd3000.galrovel.cover.bluetooth.CoverHP9Control;
import com.galrovel.gcd3000.galrovel.item.BluetoothItemInfo;
import com.galrovel.gcd3000.galrovel.setting.IntentSetting;
import com.galrovel.gcd3000.util.Tool;
import com.galrovel.gcd3000.galrovel.setting.HandlerSetting;

import java.util.ArrayList;

/**
 * Searches for HP9 covers over Bluetooth and lists them. Tapping one opens CoverUpdateHP9Activity
 * for its address. It finishes together with the other HP9 screens when the finish broadcast
 * arrives.
 */
public class CoverSearchHP9Activity extends AppCompatActivity implements View.OnClickListener, BluetoothListener {
    private static final int REQUEST_CODE = 1001;

    private ImageButton cs_ib_back;
    private TextView cs_tv_status;
    private ListView cs_lv_list;
    private Button cs_btn_rescan;

    private final ArrayList<BluetoothItemInfo> deviceList = new ArrayList<>();
    private BluetoothItemAdapter deviceAdapter;
    private CoverHP9Control coverHP9Control;
    private AlertDialog notify;
    /**
     * True while a runtime permission request is pending, so onResume and onCheckPermission do not
     * ask again. It is cleared only when every requested permission is granted.
     */
    private boolean isPermissionsFlow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover_search_hp9);

        cs_ib_back = findViewById(R.id.cs_ib_back);
        cs_tv_status = findViewById(R.id.cs_tv_status);
        cs_lv_list = findViewById(R.id.cs_lv_list);
        cs_btn_rescan = findViewById(R.id.cs_btn_rescan);

        cs_ib_back.setOnClickListener(this);
        cs_btn_rescan.setOnClickListener(this);
        deviceAdapter = new BluetoothItemAdapter(this, deviceList);
        cs_lv_list.setAdapter(deviceAdapter);
        cs_lv_list.setOnItemClickListener((parent, view, position, id) -> {
            // Discovery is stopped first; it slows down the connection CoverUpdateHP9Activity opens.
            coverHP9Control.close();
            Intent intent = new Intent(this, CoverUpdateHP9Activity.class);
            intent.putExtra(IntentSetting.COVER_DEVICE_ADDRESS, deviceList.get(position).getBluetooth_item_mac());
            startActivity(intent);
        });

        // The control reports the discovery status through handler; found devices and the end of
        // discovery come from the receiver below.
        coverHP9Control = new CoverHP9Control(this, handler);

        IntentFilter filter = new IntentFilter("cover_hp9_action_activity_finish");
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) // Android 13
            ApiCompatHelper.registerReceiver(this, broadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isPermissionsFlow)
            checkPermission();
    }

    @Override
    protected void onStop() {
        super.onStop();
        coverHP9Control.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (notify != null && notify.isShowing())
            notify.dismiss();
        unregisterReceiver(broadcastReceiver);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cs_ib_back:
                finish();
                break;
            case R.id.cs_btn_rescan:
                start();
                break;
            default:
                break;
        }
    }

    private void checkPermission() {
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from API 31; on older
        // versions the search starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ApiCompatHelper.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                    ApiCompatHelper.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                isPermissionsFlow = true;
                ApiCompatHelper.requestPermissions(this, new String[]{
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_CODE);
                return;
            }
        }
        start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    displayDialogOfNotify(getString(R.string.string_cs_hp9_dialog_msg_not_bluetooth_permission));
                    return;
                }
            }
            // The search starts from the onResume that follows the permission prompt, also after
            // an interrupted request (empty arrays).
            isPermissionsFlow = false;
        }
    }

    /**
     * Clears the list and searches again. With Bluetooth off, the dialog asking to check Bluetooth
     * is shown instead.
     */
    private void start() {
        coverHP9Control.reset();
        if (coverHP9Control.isEnabled()) {
            deviceList.clear();
            deviceAdapter.notifyDataSetChanged();
            coverHP9Control.startDiscovery();
        } else {
            displayDialogOfNotify(getString(R.string.string_cs_hp9_dialog_msg_confirm_bluetooth_status));
        }
    }

    /**
     * Its button sends the finish broadcast, which closes this screen and BTUpload.
     */
    private void displayDialogOfNotify(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.string_cs_hp9_dialog_title_app_name));
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.string_cs_hp9_dialog_btn_confirm), (dialog, which) -> {
            dialog.dismiss();
            sendBroadcast(new Intent("cover_hp9_action_activity_finish"));
            finish();
        });

        if (notify != null && notify.isShowing()) {
            notify.dismiss();
        }
        notify = builder.create();
        notify.show();
    }

    //<-- BluetoothListener Start -->
    @Override
    public void onCheckPermission(String[] permissions) {
        if (!isPermissionsFlow)
            checkPermission();
    }

    /**
     * Discovery starts only after the permissions are granted. Devices without a name are skipped;
     * HP9 covers have "LD" in their name.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onFoundBtDevice(BluetoothDevice device) {
        if (device == null || device.getName() == null || !device.getName().contains("LD"))
            return;
        BluetoothItemInfo info = new BluetoothItemInfo(device.getName(), device.getAddress());
        // Discovery can report the same device more than once.
        if (!Tool.filterBluetoothItemInfoList(deviceList, info)) {
            deviceList.add(info);
            deviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFinishDiscovery() {
        cs_tv_status.setText(getString(R.string.string_cu_hp9_status_stop_discovery));
    }

    @Override
    public void onPaired(BluetoothDevice device) {
    }

    @Override
    public void onPairing() {
    }

    @Override
    public void onUnPaired() {
    }

    @Override
    public void onSppDisconnect() {
    }

    @Override
    public void onSppConnected() {
    }

    @Override
    public void onDisableBt() {
    }

    @Override
    public void onEnableBt() {
    }

    @Override
    public void onException(Exception ex) {
    }
    //<-- BluetoothListener End -->

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                onFoundBtDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                onFinishDiscovery();
            } else if ("cover_hp9_action_activity_finish".equals(action)) {
                finish();
            }
        }
    };

    // Message codes are the ones sent by CoverHP9Control; during a search only 48 (status text,
    // a String) matters.
    private final Handler handler = new Handler(msg -> {
        if (msg.what == HandlerSetting.COVER_STATUS_MSG) {
            cs_tv_status.setText((String) msg.obj);
        }
        return false;
    });
}
