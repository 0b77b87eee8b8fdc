/*
 * Robolectric tests of the Bluetooth device jobs reached from MainActivity's menus: pairing and
 * reconnecting, device settings, device and car info, and clearing self-built POIs. setUp
 * registers an account on the ApiServer and writes it to AccountInfo, so the app starts logged in,
 * with automatic updates turned off. Each test attaches a DeviceStandIn, shaped through its
 * builder calls, and waits with connected(n) until the device has answered the n-th status query
 * and MainActivity has unlocked its menus. The counters answered(6, 0) and answered(7, 1) tell the
 * tests when a status query or a settings save has reached the device. press clicks views directly
 * where the screen does its work on the click.
 */
package com.galrovel.gcd3000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.CompoundButton;
import android.widget.TextView;
import com.galrovel.gcd3000.activity.MainActivity;
import com.galrovel.gcd3000.galrovel.activity.CarInfoActivity;
import com.galrovel.gcd3000.galrovel.activity.DeviceInfoActivity;
import com.galrovel.gcd3000.galrovel.activity.SettingsActivity;
import com.galrovel.gcd3000.galrovel.canny.activity.SwitchPictureActivity;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import standin.ApiServer;
import standin.DeviceStandIn;
import standin.Host;

/** The Bluetooth device's jobs: connect, settings, device info and car info, clearing self-built POIs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceStandIn.Link.class)
public class DeviceJobsTest {
	ApiServer server;
	Host host = new Host();
	Application app = RuntimeEnvironment.getApplication();
	DeviceStandIn device;

	@Before
	public void setUp() throws Exception {
		server = new ApiServer().start().useAsHttpProxy();
		// addAccount returns the account's mid, which is saved with the phone, password and name
		// so the app treats the user as logged in.
		String mid = server.addAccount("0912345678", "1234", "Amy");
		app.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE).edit().putBoolean("IsLogin", true)
				.putString("phone", "0912345678").putString("password", "1234").putString("mid", mid).putString("name", "Amy").commit();
		// the user has turned automatic device updates off
		app.getSharedPreferences("SETTING", Context.MODE_PRIVATE).edit().putBoolean("auto_upload_db", false)
				.putBoolean("auto_upload_fw", false).commit();
	}

	@After
	public void tearDown() throws Exception {
		host.end();
		if (device != null) {
			device.detach();
		}
		server.stop();
	}

	@Test
	public void connectByScanAndPairingThenReconnectWithTheSavedDeviceOnResume() throws Exception {
		// With these arguments the device's address is not listed until a scan finds it.
		device = DeviceStandIn.attach(false, false);
		host.launch(MainActivity.class);
		assertNull(host.find(DeviceStandIn.ADDRESS)); // not bonded yet
		host.tap("bluetooth_scan_button");
		assertTrue(host.until(() -> host.find(DeviceStandIn.ADDRESS) != null, 5000));
		host.tap(DeviceStandIn.ADDRESS);
		assertTrue(connected(1));
		// The tapped device's address is saved under BLUETOOTH/bluetooth_mac, which the relaunch
		// below uses to reconnect without a scan.
		assertEquals(DeviceStandIn.ADDRESS, app.getSharedPreferences("BLUETOOTH", Context.MODE_PRIVATE).getString("bluetooth_mac", ""));
		host.tap("img_Menu6");
		assertTrue(host.until(() -> !text("di_tv_serialNumber").isEmpty(), 10000));

		backToMain();
		host.top().finish();
		host.until(() -> host.top() == null, 5000);
		// Counts the status answers before the relaunch; one more answer proves MainActivity
		// reconnected by itself to the saved device.
		int before = device.answered(6, 0);
		host.launch(MainActivity.class);
		assertTrue(connected(before + 1));
		host.tap("img_Menu5");
		host.tap(str(R.string.action_bluetooth));
		assertNotNull(host.find(DeviceStandIn.ADDRESS)); // bonded
		assertNotNull(host.find(str(R.string.string_m_dialog_msg_bluetooth_connected)));
	}

	@Test
	public void aLostLinkClosesTheDeviceScreenAndReconnectingFailsWhileTheDeviceIsGone() throws Exception {
		device = DeviceStandIn.attach(true, true);
		host.launch(MainActivity.class);
		assertTrue(connected(1));
		host.tap("img_Menu6");
		assertTrue(host.top() instanceof DeviceInfoActivity);
		// Cutting the link must close DeviceInfoActivity, then show the connection-failed toast,
		// and later menu taps must show the check-the-connection dialog.
		device.drop();
		assertTrue(host.until(() -> host.top() instanceof MainActivity, 10000));
		assertTrue(host.until(() -> str(R.string.string_m_toast_msg_bluetooth_connection_failed).equals(ShadowToast.getTextOfLatestToast()), 30000));
		host.tap("img_Menu6");
		assertNotNull(host.find(str(R.string.string_m_dialog_msg_confirm_bluetooth_status_or_device_connected)));
	}

	@Test
	public void settingsReadChangedOnEachScreenSavedAndRestoredToTheOriginal() throws Exception {
		// Values preloaded into the device's settings by index; the screen must show them as mid
		// sensitivity, full function and 120 km/hr with alert mute off.
		device = DeviceStandIn.attach(true, true).setting(24, 2).setting(25, 2).setting(26, 2).setting(35, 120).setting(42, 0);
		host.launch(MainActivity.class);
		assertTrue(connected(1));
		openSettings(() -> str(R.string.sens_mid).equals(text("btnRadarSensor")));
		assertEquals(str(R.string.full_fun), text("btnRadarWarn"));
		assertEquals(str(R.string.full_fun), text("btnDistanceDisplay"));
		assertEquals("120 km/hr", text("btnExceedSpeed"));
		assertFalse(((CompoundButton) host.find("swAlertMute")).isChecked());
		// Each pair is the button that opens a sub-screen on SettingsActivity and the choice
		// tapped there before btnBack returns.
		String[][] screens = { { "btnFunNotice", "btnSample" }, { "btnRoadStatus", "btnMain" }, { "btnDriveWarn", "btnUrban" },
				{ "btnRadarSensor", "btnSensLow" }, { "btnRadarSpeed", "btnFull" }, { "btnRadarWarn", "btnSample" },
				{ "btnDistanceDisplay", "btnSample" }, { "btnExceedSpeed", "swExceedSpeed" } };
		for (String[] s : screens) {
			press(s[0]);
			assertTrue(host.until(() -> !(host.top() instanceof SettingsActivity), 5000));
			press(s[1]);
			press("btnBack");
			assertTrue(host.until(() -> host.top() instanceof SettingsActivity, 5000));
		}
		press("swAlertMute");
		press("btnSaveSetting");
		// answered(7, 1) counts the device's answers to a settings save, so 1 means the first save
		// has landed.
		assertTrue(host.until(() -> device.answered(7, 1) == 1, 10000));
		// The whole settings block the device holds after the first save, including every choice
		// made on the sub-screens above.
		assertArrayEquals(new byte[] { 4, 0, 0, 1, 6, 2, 0, 0, 16, 2, 50, (byte) 250, 7, 1, 1, 0, 0, 1, 1, 0 }, device.settings());

		backToMain();
		// Reopening reads the saved values back from the device, so the controls now show the
		// choices made before, not the preloaded ones.
		openSettings(() -> str(R.string.sens_low).equals(text("btnRadarSensor")));
		assertEquals(str(R.string.close), text("btnExceedSpeed"));
		assertTrue(((CompoundButton) host.find("swAlertMute")).isChecked());
		// Restoring the original settings is a second save after the yes confirmation, so the save
		// counter must reach 2.
		host.tap("btnOriginalSetting");
		host.tap(str(android.R.string.yes));
		assertTrue(host.until(() -> device.answered(7, 1) == 2, 10000));
		assertArrayEquals(new byte[] { 0, 0, 0, 2, 6, 1, 2, 0, 16, 1, 50, (byte) 250, 7, 1, 1, 0, 0, 1, 1, 0 }, device.settings());
		assertEquals(str(R.string.auto), text("btnRadarSensor"));

		host.launch(SwitchPictureActivity.class); // nothing in the app starts it
		press("btnTextMode");
		// Text mode is stored as 0 under SETTING/picture_mode; -1 is only the default used when
		// the key is missing.
		assertEquals(0, app.getSharedPreferences("SETTING", Context.MODE_PRIVATE).getInt("picture_mode", -1));
	}

	@Test
	public void anM18DeviceHasTheDisplayInterfaceAndTakesAlertMuteAfterIt() throws Exception {
		// With this mode the settings screen has no btnRadarWarn and offers btnDisplayInterface,
		// and setting 24 at 3 shows as weak sensitivity.
		device = DeviceStandIn.attach(true, true).mode(6).setting(24, 3);
		host.launch(MainActivity.class);
		assertTrue(connected(1));
		openSettings(() -> str(R.string.sens_weak).equals(text("btnRadarSensor")));
		assertNull(host.find("btnRadarWarn"));
		press("btnDisplayInterface");
		press("di_btn_interfaceThree");
		press("di_ib_back");
		assertTrue(host.until(() -> str(R.string.interface_three).equals(text("btnDisplayInterface")), 5000));
		press("btnSaveSetting");
		assertTrue(host.until(() -> device.answered(7, 1) == 1, 10000));
		// The last two bytes of the saved settings are checked: the display interface choice and
		// the alert mute value that follows it.
		assertEquals(2, device.settings()[18]);
		assertEquals(1, device.settings()[19]);
		press("btnDisplayInterface"); // opened again, it shows the choice
		// A reopened interface screen marks the saved choice by giving its button the btn_sel_bk
		// color.
		assertEquals(app.getColor(R.color.btn_sel_bk), ((ColorDrawable) host.find("di_btn_interfaceThree").getBackground()).getColor());
	}

	@Test
	public void deviceInfoShowsVersionsAndSerialAndCarInfoIsRefreshed() throws Exception {
		// Car info in degrees: 25.5 shows as 25°30.00'00.00" because half a degree is 30 minutes,
		// and 121.25 shows as 121°15.00'.
		device = DeviceStandIn.attach(true, true).dbVersion("2025/3/7 4").serial("SG2503070042")
				.carInfo(25.5, 121.25, 12.34, 9, 1500f, 88.5f, 14, 5, 9);
		host.launch(MainActivity.class);
		assertTrue(connected(1));
		host.tap("img_Menu6");
		// Only the part of the database version before the space is shown.
		assertTrue(host.until(() -> "2025/3/7".equals(text("di_tv_dbVersion")) && "SG2503070042".equals(text("di_tv_serialNumber")), 10000));
		assertEquals("1.0", text("di_tv_appVersion"));
		host.tap("di_ll_carInfo");
		assertTrue(host.top() instanceof CarInfoActivity);
		assertTrue(host.until(() -> "88.5 km / hr".equals(text("tvSpeed")), 10000));
		assertEquals("25°30.00'00.00\" 121°15.00'00.00\" 12.34 M 9 1500 M 14 : 05 : 09", text("tvLatitude") + " " + text("tvLongitude") + " " + text("tvAltitude") + " "
				+ text("tvSatellites") + " " + text("tvArrivalDistance") + " " + text("tvTime"));
		// New car info pushed while the screen is open must replace speed and distance within 20
		// s, without leaving the screen.
		device.carInfo(25.5, 121.25, 12.34, 9, 750f, 61.25f, 14, 5, 39);
		assertTrue(host.until(() -> "61.25 km / hr".equals(text("tvSpeed")), 20000));
		assertEquals("750 M", text("tvArrivalDistance"));
	}

	@Test
	public void clearSelfBuiltPois() throws Exception {
		device = DeviceStandIn.attach(true, true);
		host.launch(MainActivity.class);
		assertTrue(connected(1));
		host.tap("img_Menu5");
		host.tap(str(R.string.action_delete_selfBuilt_coordinates));
		assertTrue(host.until(() -> host.find(str(R.string.string_m_dialog_msg_cleared)) != null, 10000));
		assertEquals(0, device.selfBuiltPois());
	}

	@Test
	public void aDeviceWithoutSelfBuiltPoisNacksTheClearAndStaysUsable() throws Exception {
		device = DeviceStandIn.attach(true, true).clearSupported(false);
		host.launch(MainActivity.class);
		assertTrue(connected(1));
		host.tap("img_Menu5");
		host.tap(str(R.string.action_delete_selfBuilt_coordinates));
		assertTrue(host.until(() -> host.find(str(R.string.string_m_dialog_msg_notSupport)) != null, 10000));
		// A device that refuses the clear keeps its three self-built POIs, and after confirming
		// the dialog its menus still open.
		assertEquals(3, device.selfBuiltPois());
		host.tap(str(R.string.string_m_dialog_btn_confirm));
		host.tap("img_Menu6");
		assertTrue(host.top() instanceof DeviceInfoActivity);
	}

	@Test
	public void aStatusReplyWithABadCrcLeavesTheDeviceMenusLocked() throws Exception {
		device = DeviceStandIn.attach(true, true);
		// The next status reply carries a bad CRC, so MainActivity must keep its device menus
		// locked even though the link is up.
		device.garbleNextReply();
		host.launch(MainActivity.class);
		assertTrue(connected(1));
		host.tap("img_Menu6");
		assertTrue(host.top() instanceof MainActivity);
		assertNotNull(host.find(str(R.string.string_m_dialog_msg_confirm_bluetooth_status_or_device_connected)));
	}

	/** Menu5, device settings, until the controls show the device's settings. */
	void openSettings(BooleanSupplier read) {
		host.tap("img_Menu5");
		host.tap(str(R.string.action_settings));
		assertTrue(host.top() instanceof SettingsActivity);
		assertTrue(host.until(read, 10000));
	}

	/** A tap without the pause Host.tap leaves for the app (these screens do their work on the tap). */
	void press(String id) {
		host.find(id).performClick();
		// A zero-length wait lets the Host run the work the click queued before the next step.
		host.until(() -> true, 0);
	}

	/** Leaves the screen on top; MainActivity, resumed, asks for the device's status again before it unlocks its menus. */
	void backToMain() {
		// MainActivity, resumed, must take one more status answer than it has now before the next
		// step may touch its menus.
		int n = device.answered(6, 0);
		host.top().finish();
		assertTrue(connected(n + 1));
	}

	/** The device has answered the n-th status query and MainActivity has taken the answer. */
	boolean connected(int n) {
		// Connected only once main_rl_connect is no longer found on top of MainActivity, after at
		// least n status answers.
		return host.until(() -> device.answered(6, 0) >= n && host.top() instanceof MainActivity && host.find("main_rl_connect") == null, 30000);
	}

	String str(int id) {
		return app.getString(id);
	}

	String text(String id) {
		return ((TextView) host.find(id)).getText().toString();
	}
}
