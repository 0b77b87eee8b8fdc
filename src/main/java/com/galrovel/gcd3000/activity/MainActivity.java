/*
 * Main screen that checks the saved login, then connects to a saved Bluetooth device and opens the
 * feature screens that need that link. onResume sends logged-out users to the welcome screen and
 * notification launches to the group list. Otherwise it runs checkPermission, which leads to
 * initBluetoothConnect and connectToBluetoothDevice, whose worker thread reports to
 * bluetoothHandler on the main thread. A new socket triggers checkDeviceVersion, and only its
 * status reply sets isWriteDevice, mode and fwVersionLastNumber, which gate Menu1, Menu3, Menu6
 * and the settings and clear-coordinate actions. Lost links are retried while isLoopConnect holds,
 * until a 10000 ms timer posts TIMEOUT_CONNECT. onPause stops the worker, timer and queued
 * messages.
 */
package com.galrovel.gcd3000.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.baoyz.actionsheet.ActionSheet;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.asynctask.DownTimerTask;
import com.galrovel.gcd3000.asynctask.LoginTask;
import com.galrovel.gcd3000.data.Group;
import com.galrovel.gcd3000.data.ReceiveData;
import com.galrovel.gcd3000.data.SendData;
import com.galrovel.gcd3000.listener.OnTaskCompleted;
import com.galrovel.gcd3000.galrovel.activity.BTUpload;
import com.galrovel.gcd3000.galrovel.activity.DeviceInfoActivity;
import com.galrovel.gcd3000.galrovel.activity.MapsActivity;
import com.galrovel.gcd3000.galrovel.activity.SettingsActivity;
import com.galrovel.gcd3000.galrovel.bluetooth.BluetoothController;
import com.galrovel.gcd3000.galrovel.command.CommandPool;
import com.galrovel.gcd3000.galrovel.command.DecodeCommand;
import com.galrovel.gcd3000.galrovel.command.Parameters;
import com.galrovel.gcd3000.galrovel.command.Payload;
import com.galrovel.gcd3000.galrovel.command.method.CommandMethod;
import com.galrovel.gcd3000.galrovel.setting.HandlerSetting;
import com.galrovel.gcd3000.galrovel.widgets.BluetoothDialog;
import com.galrovel.gcd3000.galrovel.widgets.Log;
import com.galrovel.gcd3000.util.AlertStation;
import com.galrovel.gcd3000.util.Tool;

import java.util.Arrays;
import java.util.Timer;

/**
 * Taps on the overlay and the six menu images arrive in onClick, and choices from the settings
 * sheet arrive in onOtherButtonClick.
 */
public class MainActivity extends MyActivity implements
		View.OnClickListener, OnTaskCompleted, ActionSheet.ActionSheetListener {
    private final String TAG = getClass().getSimpleName();

	private ImageView imgBluetooth = null;
	private ProgressBar mProgressBar = null;
	/**
	 * Overlay that checkProgressBar shows during connect and command work; tapping it cancels the
	 * connect attempt in onClick.
	 */
	private RelativeLayout main_rl_connect = null;
	private ImageView imgMenu1 = null;
	private ImageView imgMenu2 = null;
	private ImageView imgMenu3 = null;
	private ImageView imgMenu4 = null;
	private ImageView imgMenu5 = null;
	private ImageView imgMenu6 = null;
	/**
	 * Holds "bluetooth_mac"; an empty value means no device was saved, which sends every connect
	 * path to the device dialog instead.
	 */
	private SharedPreferences prefBluetooth = null;
	/**
	 * Holds the auto_upload_db and auto_upload_fw flags, both read with a default of true.
	 */
	private SharedPreferences prefSetting = null;

	/**
	 * Built with bluetoothHandler so controller events reach the same switch as worker and command
	 * messages; the socket itself is read through the static
	 * BluetoothController.getBluetoothSocket().
	 */
	private BluetoothController bluetoothController = null;

	/**
	 * At most one live worker: connectToBluetoothDevice makes a new thread only when this is null
	 * or has finished.
	 */
	private Thread connectBtThread = null;
	private BluetoothDialog bluetoothDialog = null;
	/**
	 * Built once and reused; later calls only swap its message.
	 */
	private AlertDialog poiDialog = null;
	/**
	 * Rebuilt on every call, after any shown copy is dismissed, so only the latest notice is on
	 * screen.
	 */
	private AlertDialog notifyDialog = null;
	
	// 權限提示
	private AlertDialog permissionNotify = null;
	/**
	 * Matched in onRequestPermissionsResult; results under other codes are ignored there.
	 */
	private static final int REQUEST_CODE = 1001;
    /**
     * Non-null while a TIMEOUT_CONNECT deadline is pending; stopConnectTimer nulls it so the next
     * LOST_CONNECT can start a fresh 10000 ms window.
     */
    private Timer connectTimer = null;
	
	/**
	 * True from onCreate until onRestart, or until the first status reply finds both auto-upload
	 * settings off; while true, that reply opens the upload screen by itself.
	 */
	private boolean isFirstCreate = false;
	// 設備回傳Command純直使用布林
	private boolean isWriteDevice = false;
	/**
	 * While true, each LOST_CONNECT starts another attempt; cleared by the overlay tap, onPause,
	 * timeouts, command failures and Bluetooth being switched off.
	 */
	private boolean isLoopConnect = false;
	/**
	 * -100 means not yet known; checkDeviceVersion resets both to -100 and the status reply fills
	 * them, and settings need both known.
	 */
	private int mode = -100;
	private int fwVersionLastNumber = -100;
	
	// 權限要求流程進行中
	private boolean isPermissionsFlow = false;
	
	/**
	 * initView must run before initHandler, which attaches listeners to the views it finds.
	 * isFirstCreate is set last, so the first status reply after launch can open the upload
	 * screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		initView();
		initHandler();
		initPreferences();
		initController();
		Tool.setImageLoader(this);
		checkLoginStatus();

		isFirstCreate = true;
	} // end onCreate

	private void initView() {
		mProgressBar = findViewById(R.id.mProgressBar);
		main_rl_connect = findViewById(R.id.main_rl_connect);
		imgBluetooth = findViewById(R.id.img_bt);
		imgMenu1 = findViewById(R.id.img_Menu1);
		imgMenu2 = findViewById(R.id.img_Menu2);
		imgMenu3 = findViewById(R.id.img_Menu3);
		imgMenu4 = findViewById(R.id.img_Menu4);
		imgMenu5 = findViewById(R.id.img_Menu5);
		imgMenu6 = findViewById(R.id.img_Menu6);
    }

	private void initHandler() {
		main_rl_connect.setOnClickListener(this);
		imgMenu1.setOnClickListener(this);
		imgMenu2.setOnClickListener(this);
		imgMenu3.setOnClickListener(this);
		imgMenu4.setOnClickListener(this);
		imgMenu5.setOnClickListener(this);
		imgMenu6.setOnClickListener(this);
	}

	private void initPreferences() {
		prefBluetooth = getSharedPreferences(
				"BLUETOOTH", Context.MODE_PRIVATE);
		prefSetting = getSharedPreferences("SETTING",
				Context.MODE_PRIVATE);
	}

	private void initController() {
		bluetoothController = new BluetoothController(this, bluetoothHandler);
		bluetoothDialog = new BluetoothDialog(this, bluetoothController,
				bluetoothHandler);
	}

	/**
	 * Acts only when IsLogin is stored as true. Without network it shows alert 0. With network and
	 * a non-empty phone and password it runs LoginTask, unless the activity was opened from
	 * LoginActivity. An empty phone or password shows alert 12 instead. The task reports back to
	 * this activity through setListener.
	 */
	private void checkLoginStatus() {
		SharedPreferences userData = getSharedPreferences(
				"AccountInfo", Context.MODE_PRIVATE);
		boolean isLogin = userData.getBoolean("IsLogin", false);
		if (isLogin) {
			if (Tool.checkNetworkStatus(this)) {
				String phone = userData.getString("phone", "");
				String password = userData.getString("password", "");
				boolean isFromLoginActivity = getIntent().getBooleanExtra(
						"IsFromLoginActivity", false);

				if (!phone.isEmpty() && !password.isEmpty()) {
					// 回到MainActivity時就不再呼叫API
					if (!isFromLoginActivity) {
						SendData send = new SendData();
						send.Action = "Login";
						send.V = Tool.getTodayMd5Code();
						send.Password = password;
						send.Phone = phone;
						send.Modify = "0";

						LoginTask login = new LoginTask(this, mProgressBar);
						login.setListener(this);
						login.execute(send);
					} // end if
				} else {
					AlertStation.setAlertDialog(this, 12);
				}
			} else {
				AlertStation.setAlertDialog(this, 0);
			}
		}
	} // end checkLoginStatus()

	/**
	 * Clearing the flag here means that returning from another screen, such as BTUpload, never
	 * reopens the upload screen automatically.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		isFirstCreate = false;
    }

	@Override
	protected void onStart() {
		super.onStart();
    }

	/**
	 * Checks run in this order: an unlogged user who came from the welcome screen closes this
	 * activity. Any other unlogged user is sent to WelcomeActivity without connecting. A
	 * notification launch is forwarded to the group list. Only after these does the permission
	 * check that leads to connecting run.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		SharedPreferences userData = getSharedPreferences(
				"AccountInfo", Context.MODE_PRIVATE);
		boolean isLogin = userData.getBoolean("IsLogin", false);
		boolean isFromWelcomeActivity = getIntent().getBooleanExtra(
				"IsFromWelcomeActivity", false);

		if (isFromWelcomeActivity && !isLogin) {
			// 未登入時回到MainActivity則關閉
			finish();
			return;
		}

		if (!isLogin) {
			// 反之直接起動Welcome Activity
			Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
			startActivity(welcomeIntent);
			return;
		}

		String pushStatus = getIntent().getStringExtra("NotificationStatus");

		if(pushStatus != null)
		{
			Group inviteGroup = (Group)getIntent().getSerializableExtra("GroupData");
			String message = getIntent().getStringExtra("NotificationMsg");

			Intent intent = new Intent(MainActivity.this, GroupListActivity.class);
			intent.putExtra("GroupData", inviteGroup);
			intent.putExtra("NotificationStatus", pushStatus);
			intent.putExtra("NotificationMsg", message);
			startActivity(intent);
			// Removing only NotificationStatus is enough, because the forwarding branch keys on
			// it; without this the next resume would forward again.
			getIntent().removeExtra("NotificationStatus");
			return;
		}

		// onPause cleared the retry flag, so it is re-armed here. isWriteDevice is cleared so the
		// menus stay locked until a fresh status reply arrives.
		isLoopConnect = true;
		isWriteDevice = false;
		
		// 權限檢查
		 if (!isPermissionsFlow) {
			checkPermission();
		}
	} // end onResume()

	/**
	 * Without Bluetooth hardware the notice is built with finishActivity true, so confirming it
	 * closes this activity. Otherwise it calls registerStart, which is paired with registerStop in
	 * onPause. It then auto-connects to the saved MAC, or opens the device dialog when none is
	 * saved.
	 */
	private void initBluetoothConnect() {
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH)) {
			displayDialogOfNotify(getString(R.string.string_m_dialog_title_app_name),
					getString(R.string.string_m_dialog_msg_bluetooth_not_support),
					getString(R.string.string_m_dialog_btn_confirm), true);
		} else {
			bluetoothController.registerStart();
			refreshUI(R.id.img_bt);
			
			// While the dialog's manual flow is under way, no automatic attempt is started against
			// the saved address.
			if(bluetoothDialog.isManualFlow()) {
				return;
			}
			
			String btMacAddress = prefBluetooth.getString(
					"bluetooth_mac", "");

			if (btMacAddress.equals("")) {
				Log.v(TAG, "手動連線");
				displayDialogOfBluetooth();
			} else {
				Log.v(TAG, "自動連線");
				connectToBluetoothDevice(btMacAddress);
			}
		}
	}

	/**
	 * Starts MyLocationService only when checkServiceRunning does not list it; onDestroy stops it
	 * with the same check.
	 */
	private void initService() {
		if (!checkServiceRunning(MyLocationService.class.getName())) {
			Intent locationIntent = new Intent(this, MyLocationService.class);
			startService(locationIntent);
		}
	}

	/**
	 * Only R.id.img_bt is handled; any other id leaves the screen unchanged.
	 */
	public void refreshUI(int resId) {
		if (resId == R.id.img_bt) {
			if (bluetoothController.isEnabled()) {
				imgBluetooth.setImageResource(R.drawable.bt_on);
			} else {
				imgBluetooth.setImageResource(R.drawable.bt_off);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch ( v.getId() ) {
		// Cancels an attempt in four steps. Clearing the flag stops a later LOST_CONNECT from
		// retrying. The interrupt stops the worker from posting. The pending 10000 ms deadline is
		// cancelled, and the overlay is hidden.
		case R.id.main_rl_connect:
			isLoopConnect = false;
			interruptConnectBtThread();
			stopConnectTimer();
			checkProgressBar(false);
			break;
		case R.id.img_Menu1:
			// BTUpload
			boolean isConnected = false;
			boolean isAutoUpdate = false;

			// 確認裝置是否連線
			if (BluetoothController.getBluetoothSocket() != null && BluetoothController.getBluetoothSocket().isConnected() && isWriteDevice) {
				isConnected = true;
				// 開啟App第一次進入MainActivity時自動更新
				isAutoUpdate = isFirstCreate;
			}

			Intent intent = new Intent(this, BTUpload.class);
			intent.putExtra("main_south_star_connect", isConnected);
			intent.putExtra("main_first_create_auto_update", isAutoUpdate);
			// These defaults match the ones FINISH_COMMAND reads, so an unset preference counts as
			// enabled in both places.
			intent.putExtra("auto_upload_db", prefSetting.getBoolean("auto_upload_db", true));
			intent.putExtra("auto_upload_fw", prefSetting.getBoolean("auto_upload_fw", true));
			startActivity(intent);
			break;
		case R.id.img_Menu2:
			// Maps
			startActivity(new Intent(this, MapsActivity.class));
			break;
		case R.id.img_Menu3:
			// GroupList

			// 確認裝置是否連線
			if (BluetoothController.getBluetoothSocket() != null && BluetoothController.getBluetoothSocket().isConnected() && isWriteDevice) {
				startActivity(new Intent(this, GroupListActivity.class));
			} else {
				displayDialogOfNotify(getString(R.string.string_m_dialog_title_app_name),
						getString(R.string.string_m_dialog_msg_confirm_bluetooth_status_or_device_connected),
						getString(R.string.string_m_dialog_btn_confirm), false);
            }
            break;
		case R.id.img_Menu4:
			// Feed
			Intent feedIntent = new Intent(this, FeedActivity.class);
			feedIntent.putExtra("IsMyFeeds", false);
			startActivity(feedIntent);
            break;
		case R.id.img_Menu5:
			// Settings
			ActionSheet.createBuilder(this, getSupportFragmentManager())
					.setCancelButtonTitle(
							getResources().getString(R.string.tv_cancel))
					.setOtherButtonTitles(
							getResources().getString(R.string.user_info_set),
							getResources().getString(R.string.action_settings),
							getResources().getString(R.string.action_bluetooth),
							getResources().getString(
									R.string.action_delete_selfBuilt_coordinates),
							getResources().getString(R.string.action_about),
							getResources().getString(R.string.action_logout))
					.setCancelableOnTouchOutside(true).setListener(this)
					.show();
			break;
		case R.id.img_Menu6:
			// DeviceInfoActivity

			if (BluetoothController.getBluetoothSocket() != null && BluetoothController.getBluetoothSocket().isConnected() && isWriteDevice) {
				startActivity(new Intent(this, DeviceInfoActivity.class));
			} else {
				displayDialogOfNotify(getString(R.string.string_m_dialog_title_app_name),
						getString(R.string.string_m_dialog_msg_confirm_bluetooth_status_or_device_connected),
						getString(R.string.string_m_dialog_btn_confirm), false);
			}
			break;
		} // end switch
	}

	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {
		switch (index) {
		case 0:
			startActivity(new Intent(this, ProfileSettingActivity.class));
			break;

		case 1:

			// Maps the device state to a mode string. mode 3 with fwVersionLastNumber 90 gives
			// "GCD/EDG_NEW", and with 80 gives "GCD/EDG_OLD". mode 5 gives "M05" and mode 7 gives
			// "6688_ADD_New_BT". mode 6, or 8 and above, keeps "M18_AND_6888".
			if (mode != -100 && fwVersionLastNumber != -100) {
				String deviceMode = "M18_AND_6888";
				if (mode < 5) {
					deviceMode = (fwVersionLastNumber >= 85) ? "GCD/EDG_NEW" : "GCD/EDG_OLD";

				} else if (mode == 5) {
					deviceMode = "M05";
				} else if (mode == 7) {
					deviceMode = "6688_ADD_New_BT";
				}

				// The link is checked again because mode and fwVersionLastNumber keep their last
				// values after a disconnect; only checkDeviceVersion resets them.
				if (BluetoothController.getBluetoothSocket() != null && BluetoothController.getBluetoothSocket().isConnected() && isWriteDevice) {
					Intent intent = new Intent(this, SettingsActivity.class);
					intent.putExtra("device_mode", deviceMode);
					intent.putExtra("device_fw_version_last_number", fwVersionLastNumber);
					startActivity(intent);
				} else {
					displayDialogOfNotify(getString(R.string.string_m_dialog_title_app_name),
							getString(R.string.string_m_dialog_msg_confirm_bluetooth_status_or_device_connected),
							getString(R.string.string_m_dialog_btn_confirm), false);
                }

            } else {
				displayDialogOfNotify(getString(R.string.string_m_dialog_title_app_name),
						getString(R.string.string_m_dialog_msg_confirm_bluetooth_status_or_device_connected),
						getString(R.string.string_m_dialog_btn_confirm), false);
            }
            break;
		case 2:
			displayDialogOfBluetooth();
			break;
		// Clearing coordinates needs the same verified link. The outcome comes back as
		// FINISH_COMMAND or FAIL_COMMAND, and each shows the reused POI dialog.
		case 3:

			// clear POI

			if (BluetoothController.getBluetoothSocket() != null && BluetoothController.getBluetoothSocket().isConnected() && isWriteDevice) {

				// 清除自建座標
				clearPOI();
			} else {
				displayDialogOfNotify(getString(R.string.string_m_dialog_title_app_name),
						getString(R.string.string_m_dialog_msg_confirm_bluetooth_status_or_device_connected),
						getString(R.string.string_m_dialog_btn_confirm), false);
            }
			break;
		case 4:
			break;
		// Clearing every AccountInfo key makes IsLogin read false, so onResume then treats the
		// user as logged out.
		case 5:
			// Logout動作

			SharedPreferences userData = getSharedPreferences(
					"AccountInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = userData.edit();
			editor.clear(); // 將資料清空
			editor.apply(); // 資料提交到手機

			// 起動welcome Activity
			startActivity(new Intent(this, WelcomeActivity.class));

			break;
		} // end switch
	}

	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

	}

	@Override
	public void onTaskCompleted(ReceiveData data) {

	}

	/**
	 * Only writes the flag; no attempt is started or stopped, and the value is read when the next
	 * LOST_CONNECT arrives.
	 */
	public void setLoopConnect(boolean isLoopConnect) {
		this.isLoopConnect = isLoopConnect;
	}

	/**
	 * Does not wait for the thread to end. A sleeping worker wakes at once because
	 * connectionDelayTime restores the flag. A worker past its sleep runs on to its checks, where
	 * the set flag stops it posting.
	 */
	public void interruptConnectBtThread() {
		if (connectBtThread != null && !connectBtThread.isInterrupted()) {
			connectBtThread.interrupt();
		}
	}

	/**
	 * Shows the progress overlay, then starts a worker only if none is alive, so a call during an
	 * attempt adds no second thread. The worker waits 1000 ms, then posts GET_SOCKET_CONNECT if a
	 * socket is already connected or once pair and SPP connect succeed; otherwise it posts
	 * LOST_CONNECT. It posts nothing once interrupted.
	 */
	private void connectToBluetoothDevice(final String btMacAddress) {
		// With Bluetooth off nothing is posted, so a LOST_CONNECT retry chain stops here; a timer
		// it already started still fires TIMEOUT_CONNECT.
		if (!bluetoothController.isEnabled()) {
			displayDialogOfNotify(getString(R.string.string_m_dialog_title_app_name),
					getString(R.string.string_m_dialog_msg_confirm_bluetooth_status),
					getString(R.string.string_m_dialog_btn_confirm), false);
		} else {
            Log.v(TAG, "開始連線");
			checkProgressBar(true);
			
			if (connectBtThread == null || !connectBtThread.isAlive()) {
                Log.v(TAG, "啟動連線執行緒");
				connectBtThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// An interrupt during this sleep returns early with the flag still set, so
						// the checks below skip posting.
						connectionDelayTime(1000);
						//第一次進入Socket已經成功建立連線
						if (BluetoothController.getBluetoothSocket() != null && BluetoothController.getBluetoothSocket().isConnected()) {
                            Log.v(TAG, "目前Socket為連線狀態");
							if (!connectBtThread.isInterrupted()) {
								Message message = bluetoothHandler.obtainMessage();
					    		message.what = HandlerSetting.GET_SOCKET_CONNECT;
					    		message.sendToTarget();
							}
                            else
                                Log.v(TAG, "連線執行緒中斷");
                            return;
						} // end if

						if (!btMacAddress.isEmpty()) {
							//開啟Socket連線
							BluetoothDevice device = bluetoothController
									.createBluetoothDevice(btMacAddress);

							// Short-circuit order: the device must be created, pairing must report
							// true, the SPP connect must return non-null, and the static socket
							// must be connected. Any false step falls through to LOST_CONNECT.
							if (device != null
									&& bluetoothController.pairDevice(device) //是否已配對
									&& bluetoothController
											.connectSppDevice(device) != null
									&& BluetoothController.getBluetoothSocket().isConnected()) {
                                Log.v(TAG, "取得Socket連線");
								if (!connectBtThread.isInterrupted()) {
									Message message = bluetoothHandler.obtainMessage();
						    		message.what = HandlerSetting.GET_SOCKET_CONNECT;
						    		message.sendToTarget();
								}
                                else
                                    Log.v(TAG, "連線執行緒中斷");
                                return;
							} // end if
						} // end if

						//皆失敗回報上一層
                        Log.v(TAG, "持續連線時斷線");
                        // connectBtThread is this same worker here, because the main thread
                        // replaces the field only after the worker has finished.
                        if (!connectBtThread.isInterrupted()) {
                            Message message = bluetoothHandler.obtainMessage();
                            message.what = HandlerSetting.LOST_CONNECT;
                            message.sendToTarget();
                        } else
                            Log.v(TAG, "連線執行緒中斷");
                    } // end run()
                });

				connectBtThread.start();

			} // end if
		} // end if
	}

	/**
	 * Passes TIMEOUT_CONNECT to bluetoothHandler with a 10000 ms delay. It
	 * makes a daemon timer only when none exists, so repeated calls keep the first deadline.
	 */
	private void startConnectTimer() {
		// 建立計時器
		if (connectTimer == null) {
			Log.v(TAG, "startConnectTimer");
			connectTimer = new Timer(true);
			connectTimer.schedule(new DownTimerTask(bluetoothHandler,
					HandlerSetting.TIMEOUT_CONNECT), 10000);
		}
	}

	/**
	 * Cancelling drops the scheduled task if it has not run. For example, LOST_CONNECT at 0 s arms
	 * the deadline, and losses at 2 s and 4 s keep it. GET_SOCKET_CONNECT at 6 s cancels it,
	 * otherwise TIMEOUT_CONNECT fires at 10 s.
	 */
	private void stopConnectTimer() {
		if (connectTimer != null) {
			// 停止計時器
			connectTimer.cancel();
			connectTimer = null;
			Log.v(TAG, "stopConnectTimer");
		}
	}

	/**
	 * Called only from the connect worker, so the sleep never blocks the main thread.
	 */
	private void connectionDelayTime(int delayMs) {
		try {
			Log.v(TAG, "延遲"+delayMs+"ms");
			Thread.sleep(delayMs);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// 保留中斷狀態供連線執行緒判斷
			Thread.currentThread().interrupt();
		}
	}

	/* handler for Bluetooth connection */
	private final Handler bluetoothHandler = new Handler(new Handler.Callback() {
		// Runs on the main thread's looper, since the handler is created while the activity is
		// constructed. This is why it can change views and the shared flags. Returning false lets
		// Handler call its own empty handleMessage.
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				// Full reset with no retry: no worker, no deadline, menus locked.
				case HandlerSetting.BLUETOOTH_DISABLE:
					// 停止連線並回置初始狀態
					isLoopConnect = false;
					isWriteDevice = false;
					interruptConnectBtThread();
					stopConnectTimer();
					checkProgressBar(false);
					break;

				// dismiss() closes all three dialogs, including the notice asking to turn
				// Bluetooth on, before reconnecting with the saved MAC or opening the device
				// dialog.
				case HandlerSetting.BLUETOOTH_ENABLE:
					// 關閉對話框後以儲存的MAC連線
					dismiss();
					isLoopConnect = true;
					isWriteDevice = false;

					String savedMacAddress = prefBluetooth.getString("bluetooth_mac", "");

					if (savedMacAddress.equals("")) {
						displayDialogOfBluetooth();
					} else {
						connectToBluetoothDevice(savedMacAddress);
					}
					break;

				case HandlerSetting.REFRESH_VIEW:
					// 藍牙狀態改變
					refreshUI(R.id.img_bt);
					break;

				case HandlerSetting.GET_SOCKET_CONNECT_MSG:
					// 連線失敗提示
					Toast.makeText(MainActivity.this, getResources().getString(R.string.string_m_toast_msg_bluetooth_connection_failed), Toast.LENGTH_SHORT).show();
					break;

				// Stopping the loop keeps an in-flight failure from retrying. Once the request is
				// granted, the next onResume connects again.
				case HandlerSetting.BLUETOOTH_CHECK_PERMISSION:
					// 停止連線並重新檢查權限
					isLoopConnect = false;

					if (bluetoothDialog.isShowing()) {
						bluetoothDialog.dismiss();
					}

					if (!isPermissionsFlow) {
						checkPermission();
					}
					break;

				// An empty saved MAC opens the device dialog whatever the loop flag says.
				// Otherwise each loss starts another attempt and arms the deadline if none is
				// pending. Every attempt sleeps at least 1000 ms, so at most about ten failed
				// attempts fit in the 10000 ms window.
				case HandlerSetting.LOST_CONNECT:
					Log.v(TAG, "收到LOST_CONNECT");
					isWriteDevice = false;

					String btMacAddress = prefBluetooth.getString("bluetooth_mac", "");

					if (btMacAddress.equals("")) {
						displayDialogOfBluetooth();
					} else {
						if (isLoopConnect) {
							startConnectTimer();
							connectToBluetoothDevice(btMacAddress);
						}
					}
					break;

				// Ends the retry loop started by LOST_CONNECT. Setting isLoopConnect to false makes any
				// later LOST_CONNECT do nothing.
				case HandlerSetting.TIMEOUT_CONNECT:
                    Log.v(TAG, "TIMEOUT_CONNECT");
                    //置初始狀態
					isLoopConnect = false;
					isWriteDevice = false;
					// The worker is not interrupted here, so an attempt in flight can still post
					// GET_SOCKET_CONNECT, which is handled normally, or LOST_CONNECT, which now
					// does nothing.
					stopConnectTimer();

					checkProgressBar(false);

					Toast.makeText(MainActivity.this, getResources().getString(R.string.string_m_toast_msg_bluetooth_connection_failed), Toast.LENGTH_SHORT).show();
					break;

				case HandlerSetting.GET_SOCKET_CONNECT:
                    Log.v(TAG, "GET_SOCKET_CONNECT");
                    //由前一狀態知取得連線第一次進入會到此
					stopConnectTimer();

					//清除Queue當有多餘指令時會影響開啟時指令傳送的狀態
					CommandPool.getInstance().clearCommand();
					// The socket is up, but isWriteDevice stays false until this query is
					// answered; the query also shows the overlay and resets mode and
					// fwVersionLastNumber.
					checkDeviceVersion();

					break;
					
				case HandlerSetting.FINISH_COMMAND:
					// Command處理成功
					Log.v(TAG, "Command處理成功");
				    // msg.obj must be a DecodeCommand for both FINISH_COMMAND and FAIL_COMMAND, or
				    // the cast fails.
				    DecodeCommand response = (DecodeCommand) msg.obj;
				    Log.v(TAG, "BT回覆指令內容為: " + Arrays.toString(response.getCommandBytes()));
					
					// This pair matches the 6 and 0 that checkDeviceVersion puts in its Payload;
					// the 0x06 and 0x04 pair below matches clearPOI.
					if( response.getCommandType() == 0x06 &&  response.getCommandSubType() == 0x00 ) {
						// 處理裝置狀態
						mode = response.getModeOfInt();
						Log.v(TAG, "Mode: " + mode);
						fwVersionLastNumber = response.getFWVersionLastNumber();
						Log.v(TAG, "FW LastNumber: " + fwVersionLastNumber);
						isWriteDevice = true;
						// A verified link re-arms retrying, so a later loss starts reconnecting.
						isLoopConnect = true;

						// performClick runs onClick on Menu1 while isFirstCreate is still true, so
						// BTUpload gets auto update true. When both settings are off, the flag is
						// cleared and no automatic opening happens later.
						if (isFirstCreate) {
							if (!prefSetting.getBoolean("auto_upload_db", true) && !prefSetting.getBoolean("auto_upload_fw", true)) {
								isFirstCreate = false;
							} else {
								imgMenu1.performClick();
							} // end if
						} // end if
					} 
					
					else if( response.getCommandType() == 0x06 &&  response.getCommandSubType() == 0x04 ) {
						Log.v(TAG, "刪除自建座標完成");

						// delete success
						displayDialogOfPOI(getString(R.string.string_m_dialog_title_app_name),
								getString(R.string.string_m_dialog_msg_cleared),
								getString(R.string.string_m_dialog_btn_confirm));
					}

					// Runs for every FINISH_COMMAND, including replies that match neither pair.
					checkProgressBar(false);
					break;

				case HandlerSetting.FAIL_COMMAND:
					// Command處理失敗
					Log.v(TAG, "Command處理失敗");
				    DecodeCommand failedCommand = (DecodeCommand) msg.obj;

					//不支援
                    // REPLY NACK : Command Unsupport
					   if(failedCommand.getCommandType() == 0x06 &&failedCommand.getCommandSubType() == 0x04 && (failedCommand.getMessageType() == 0x03) &&   failedCommand.getNACKInfo() == 0x05) {
						   Log.v(TAG, "刪除自建座標失敗");
						   displayDialogOfPOI(getString(R.string.string_m_dialog_title_app_name),
								   getString(R.string.string_m_dialog_msg_notSupport),
								   getString(R.string.string_m_dialog_btn_confirm));
						   
						   //免指令流程完成 UI
						   checkProgressBar(false);
					   }
					   else {
				    	isLoopConnect = false;
						isWriteDevice = false;
						checkProgressBar(false);
				    }
					break;

				// Same reset as a generic failure; the socket is left as is and no reconnect
				// starts.
				case HandlerSetting.TIMEOUT_COMMAND:
					// Command處理超時
					Log.v(TAG, "Command處理超時");
					isLoopConnect = false;
					isWriteDevice = false;
					checkProgressBar(false);
					break;
			} // end switch
	
			return false;
	}}); // end bluetoothHandler

	// 查詢裝置模式與韌體版本
	private void checkDeviceVersion() {
		checkProgressBar(true);
		// Reset before sending, so the settings action refuses until the new reply fills both
		// values again.
		mode = -100;
		fwVersionLastNumber= -100;
		// The result is handled in bluetoothHandler: FINISH_COMMAND unlocks the menus, while
		// FAIL_COMMAND and TIMEOUT_COMMAND hide the overlay and lock them.
		CommandMethod.sendCommand(
				new Payload((short) 6, (short) 0, (byte) 0x01,
						new Parameters().add(new byte[11])),
				bluetoothHandler);
	}

	// 清除自建座標
	private void clearPOI() {
		checkProgressBar(true);
		// Differs from the status query only in the second Payload value (4 instead of 0), which
		// the FINISH_COMMAND and FAIL_COMMAND checks read back as subtype 0x04.
		CommandMethod.sendCommand(
				new Payload((short) 6, (short) 4, (byte) 0x01,
						new Parameters().add(new byte[11])),
				bluetoothHandler);
	}

	/**
	 * A null ActivityManager gives false, so initService would start the service and onDestroy
	 * would skip stopping it. Integer.MAX_VALUE asks for the whole running-service list.
	 */
	private boolean checkServiceRunning(String className) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null) {
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (className.equals(service.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	} // end checkServiceRunning()

	/**
	 * Title and button are fixed by the first call; later calls only replace the message. If the
	 * dialog is already showing, the new text appears in place.
	 */
	private void displayDialogOfPOI(String title, String message, String button) {

		if (poiDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			poiDialog = builder.create();
		} // end if
		poiDialog.setMessage(message);

		if (!poiDialog.isShowing()) {
			poiDialog.show();
		} // end if
	}

	/**
	 * The finishActivity flag is captured by the button lambda; only the no-Bluetooth-hardware
	 * path passes true.
	 */
	private void displayDialogOfNotify(String title, String message, String button,
			final boolean finishActivity) {

		if (notifyDialog != null && notifyDialog.isShowing()) {
			notifyDialog.dismiss();
		} // end if

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(button, (dialog, which) -> {
			dialog.dismiss();

			if (finishActivity) {
				finish();
			} // end if
		});

		notifyDialog = builder.create();
		notifyDialog.show();
	}

	/**
	 * Does nothing while the device dialog is open; with Bluetooth off it shows the notice instead
	 * of the dialog.
	 */
	private void displayDialogOfBluetooth() {

		if (bluetoothDialog.isShowing()) {
			return;
		} // end if

		if (!bluetoothController.isEnabled()) {
			displayDialogOfNotify(getString(R.string.string_m_dialog_title_app_name),
					getString(R.string.string_m_dialog_msg_confirm_bluetooth_status),
					getString(R.string.string_m_dialog_btn_confirm), false);
		} else {
			bluetoothDialog.show();
		} // end if
	}

	/**
	 * poiDialog and notifyDialog are created only on first use, so each may still be null here.
	 */
	private void dismiss() {
		if (bluetoothDialog != null && bluetoothDialog.isShowing()) {
			bluetoothDialog.dismiss();
		} // end if

		if (poiDialog != null && poiDialog.isShowing()) {
			poiDialog.dismiss();
		} // end if
		
		if (notifyDialog != null && notifyDialog.isShowing()) {
			notifyDialog.dismiss();
		}
	}
	
	/**
	 * Confirming always finishes the activity; shown when any requested permission was denied.
	 */
	private void displayDialogOfPermissionNotify(String title, String message, String button) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(button, (dialog, which) -> {
			dialog.dismiss();
			finish();
		});

		if (permissionNotify != null && permissionNotify.isShowing()) {
			permissionNotify.dismiss();
		}

		permissionNotify = builder.create();
		permissionNotify.show();
	}
	
	private void dismissPermissionNotify() {
		if (permissionNotify != null && permissionNotify.isShowing()) {
			permissionNotify.dismiss();
		}
	}

	/**
	 * Switches only between VISIBLE and INVISIBLE; a GONE overlay is left unchanged by both
	 * branches.
	 */
	private void checkProgressBar(boolean isShow) {
		if (isShow) {
			if (main_rl_connect.getVisibility() == View.INVISIBLE) {
				main_rl_connect.setVisibility(View.VISIBLE);
			}
		} else {
			if (main_rl_connect.getVisibility() == View.VISIBLE) {
				main_rl_connect.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Picks one permission set by API level. Missing any entry requests the whole set and returns,
	 * so connecting and the location service start only when the set is already fully granted. For
	 * example, an API 33 device missing only CAMERA gets all thirteen requested and no connect.
	 * Below M the checks are skipped.
	 */
	private void checkPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// From API 33 the set asks for READ_MEDIA_IMAGES and READ_MEDIA_VIDEO and leaves
				// out WRITE_EXTERNAL_STORAGE; the API 31–32 set keeps it.
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED
				) {
					isPermissionsFlow = true;
					ActivityCompat.requestPermissions(this, new String[]{
							Manifest.permission.BLUETOOTH,
							Manifest.permission.BLUETOOTH_ADMIN,
							Manifest.permission.BLUETOOTH_SCAN,
							Manifest.permission.BLUETOOTH_CONNECT,
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.ACCESS_NETWORK_STATE,
							Manifest.permission.INTERNET,
							Manifest.permission.CAMERA,
							Manifest.permission.CALL_PHONE,
							Manifest.permission.READ_CONTACTS,
							Manifest.permission.READ_MEDIA_IMAGES,
							Manifest.permission.READ_MEDIA_VIDEO
					}, REQUEST_CODE);
					//NOTE 是否繼續執行在onRequestPermissionsResult做後續動作
					return;
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
				) {
					isPermissionsFlow = true;
					ActivityCompat.requestPermissions(this, new String[]{
							Manifest.permission.BLUETOOTH,
							Manifest.permission.BLUETOOTH_ADMIN,
							Manifest.permission.BLUETOOTH_SCAN,
							Manifest.permission.BLUETOOTH_CONNECT,
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.ACCESS_NETWORK_STATE,
							Manifest.permission.INTERNET,
							Manifest.permission.CAMERA,
							Manifest.permission.CALL_PHONE,
							Manifest.permission.READ_CONTACTS
					}, REQUEST_CODE);
					//NOTE 是否繼續執行在onRequestPermissionsResult做後續動作
					return;
				}
			} else {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
				) {
					isPermissionsFlow = true;
					ActivityCompat.requestPermissions(this, new String[]{
							Manifest.permission.BLUETOOTH,
							Manifest.permission.BLUETOOTH_ADMIN,
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.ACCESS_NETWORK_STATE,
							Manifest.permission.INTERNET,
							Manifest.permission.CAMERA,
							Manifest.permission.CALL_PHONE,
							Manifest.permission.READ_CONTACTS
					}, REQUEST_CODE);
					//NOTE 是否繼續執行在onRequestPermissionsResult做後續動作
					return;
				}
			}
		}

		// Reached only when no request was made on this call.
		initBluetoothConnect();
		initService();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		switch (requestCode) {
		case REQUEST_CODE:
			Log.v(TAG, "REQUEST_CODE: 1001" +" ,"+ "權限長度: " + grantResults.length);
			
			// The first denied entry shows the notice that finishes the activity and returns
			// before the flag is cleared, so onResume does not request again while the notice is
			// up.
			if (grantResults.length > 0) {
				for (int i = 0; i < grantResults.length; i++) {
					Log.v(TAG, "權限名稱: " + permissions[i]);
					Log.v(TAG, "同意狀態: " + grantResults[i]);
					
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						displayDialogOfPermissionNotify(getString(R.string.string_m_dialog_title_app_name),
								getString(R.string.string_m_dialog_msg_not_user_permission),
								getString(R.string.string_m_dialog_btn_confirm));
						return;
					} // end if
				} // end for
			} // end if

			// A result with every permission granted, or an interrupted request (empty arrays),
			// clears the flag. Connecting then starts from the onResume that follows, because
			// this callback does not call initBluetoothConnect.
			isPermissionsFlow = false;
			break;
		} // end switch
		
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Cleared first, so any LOST_CONNECT still being handled or sent cannot start a new
		// attempt.
		isLoopConnect = false;

		// Drops queued messages from the worker, controller and commands. An interrupted worker
		// also skips its own later posts.
		bluetoothHandler.removeCallbacksAndMessages(null);
		interruptConnectBtThread();
		stopConnectTimer();
		checkProgressBar(false);
		// Paired with registerStart in initBluetoothConnect, which runs again on the next resume
		// once permissions pass.
		bluetoothController.registerStop();
    }

	@Override
	protected void onStop() {
		super.onStop();
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	} // end onBackPressed()

	/**
	 * Undoes initService, closes the controller and the ImageLoader singleton, and dismisses every
	 * dialog, all before super.onDestroy so no dialog window outlives the activity.
	 */
	@Override
	protected void onDestroy() {

		// stop service
		if (checkServiceRunning(MyLocationService.class.getName())) {
			Intent locationIntent = new Intent(this, MyLocationService.class);
			stopService(locationIntent);
		} // end if

		if (bluetoothController != null) {
			bluetoothController.close();
		} // end if

		ImageLoader.getInstance().destroy();

		dismiss();
		dismissPermissionNotify();

		super.onDestroy();
	}

	// Create Context Menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Inflates the same menu resource as the options menu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Same logout as sheet index 5: every AccountInfo key is cleared and the welcome screen
		// starts, so both paths must change together.
		if (item.getItemId() == R.id.action_logout) {
			SharedPreferences userData = getSharedPreferences(
					"AccountInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = userData.edit();
			editor.clear(); // 將資料清空
			editor.apply(); // 資料提交到手機

			startActivity(new Intent(this, WelcomeActivity.class));
		}
		return super.onOptionsItemSelected(item);
	}
	
} // end MainActivity
