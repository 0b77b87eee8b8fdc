package com.galrovel.gcd3000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import com.galrovel.gcd3000.activity.MainActivity;
import com.galrovel.gcd3000.galrovel.activity.BTUpload;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.ApiServer;
import standin.DeviceStandIn;
import standin.Host;

/** The device's DB and MCU firmware updates through BTUpload (Menu1), and their automatic run at start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceStandIn.Link.class)
public class UploadJobsTest {
	static final String PHONE = "0912345678";
	static final int DB = 0, FW = 1, COMPRESSED_DB = 3;
	ApiServer server;
	Host host = new Host();
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences setting = app.getSharedPreferences("SETTING", Context.MODE_PRIVATE);
	DeviceStandIn device;

	@Before
	public void setUp() throws Exception {
		server = new ApiServer().start().useAsHttpProxy();
		String mid = server.addAccount(PHONE, "1234", "Amy");
		app.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE).edit().putBoolean("IsLogin", true)
				.putString("phone", PHONE).putString("password", "1234").putString("mid", mid).putString("name", "Amy").commit();
		// the user has turned automatic updates off on an earlier day
		setting.edit().putBoolean("auto_upload_db", false).putBoolean("auto_upload_fw", false).commit();
		device = DeviceStandIn.attach(true, true).dbVersion("2024/12/31 1").firmware("1.0.0.80");
	}

	@After
	public void tearDown() throws Exception {
		host.end();
		device.detach();
		server.stop();
	}

	@Test
	public void dbUpdateSendsTheServersNewerFileToTheDeviceThenReportsLatest() {
		openBTUpload();
		host.tap("btu_ll_updateDB_mainDevice");
		assertTrue(shown(R.string.string_btu_dialog_msg_db_update_completed));
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		assertArrayEquals(server.dbFile(), device.writtenFile(DB));
		host.tap(str(R.string.string_btu_dialog_btn_confirm));

		host.tap("btu_ll_updateDB_mainDevice");
		assertTrue(shown(R.string.string_btu_dialog_msg_db_latest_version));
	}

	@Test
	public void firmwareUpdateSendsTheServersNewerFileThenReportsLatestAndADevice0000IsNotSupported() {
		server.setFirmwareVersion("1.0.0.91");
		openBTUpload();
		host.tap("btu_ll_updateFW_mainDevice");
		assertTrue(shown(R.string.string_btu_dialog_msg_fw_update_completed));
		assertArrayEquals(server.firmwareFile(), device.writtenFile(FW));
		host.tap(str(R.string.string_btu_dialog_btn_confirm));

		host.tap("btu_ll_updateFW_mainDevice");
		assertTrue(shown(R.string.string_btu_dialog_msg_fw_latest_version));
		host.tap(str(R.string.string_btu_dialog_btn_confirm));

		device.firmware("0.0.0.0");
		host.tap("btu_ll_updateFW_mainDevice");
		assertTrue(host.until(() -> str(R.string.error_message_not_support_auto_update_mcu_fw).equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	@Test
	public void aSwitchedOnAutoUpdateRunsByItselfOnTheFirstConnectionAfterStart() {
		openBTUpload();
		host.tap("btu_sw_autoUpdateDB");
		host.back(); // leave the app
		host.back();
		assertNull(host.top());

		host.launch(MainActivity.class);
		assertTrue(host.until(() -> host.top() instanceof BTUpload, 20000));
		assertTrue(((CompoundButton) host.top().findViewById(R.id.btu_sw_autoUpdateDB)).isChecked());
		assertFalse(((CompoundButton) host.top().findViewById(R.id.btu_sw_autoUpdateFW)).isChecked());
		assertTrue(shown(R.string.string_btu_dialog_msg_db_update_completed));
		assertArrayEquals(server.dbFile(), device.writtenFile(DB));
		host.tap(str(R.string.string_btu_dialog_btn_confirm));
		assertTrue(host.until(() -> host.top() instanceof MainActivity, 5000));
		assertNull(device.writtenFile(FW)); // the firmware switch stayed off
	}

	@Test
	public void aServerErrorCodeIsShownAndEndsTheProgress() throws Exception {
		openBTUpload();
		loginOnAnotherPhone(); // the app's token is no longer valid
		host.tap("btu_ll_updateDB_mainDevice");
		assertTrue(host.until(() -> str(R.string.error_code_1001).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(host.until(() -> host.find("btu_ll_updateDB_mainDevice") != null, 5000)); // the progress has ended
		assertNull(device.writtenFile(DB));
	}

	@Test
	public void aCloseNackForABadCrcMakesTheAppSendTheWholeFileAgain() {
		device.failNextFlashWrite();
		openBTUpload();
		host.tap("btu_ll_updateDB_mainDevice");
		assertTrue(shown(R.string.string_btu_dialog_msg_db_update_completed));
		assertArrayEquals(server.dbFile(), device.writtenFile(DB));
		assertEquals(6, device.answered(7, 0)); // OPEN, INFO, CLOSE (NACK), then OPEN, INFO, CLOSE again
	}

	@Test
	public void aDeviceTakingCompressedDbGetsItAsFileType3WithItsTailPadded() {
		device.supportsCompress(true);
		openBTUpload();
		host.tap("btu_ll_updateDB_mainDevice");
		assertTrue(shown(R.string.string_btu_dialog_msg_db_update_completed));
		assertArrayEquals(server.dbFile(), device.writtenFile(COMPRESSED_DB));
	}

	@Test
	public void backWhileTheVersionsAreCheckedLeavesNoUpdateBehind() {
		openBTUpload();
		host.find("btu_ll_updateDB_mainDevice").performClick();
		host.back(); // while the device's and the server's versions are asked for
		host.until(() -> false, 5000);
		assertTrue(host.top() instanceof MainActivity);
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		assertNull(device.writtenFile(DB));
	}

	/** Starts the app, waits until it has logged in and taken the device's status answer, and taps Menu1. */
	void openBTUpload() {
		host.launch(MainActivity.class);
		SharedPreferences account = app.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
		assertTrue(host.until(() -> device.answered(6, 0) >= 1 && host.find("main_rl_connect") == null
				&& !account.getString("token", "").isEmpty(), 30000));
		host.tap("img_Menu1");
		assertTrue(host.top() instanceof BTUpload);
	}

	boolean shown(int id) {
		return host.until(() -> host.find(str(id)) != null, 20000);
	}

	String str(int id) {
		return app.getString(id);
	}

	void loginOnAnotherPhone() throws Exception {
		String body = "action=Login&modify=3&deviceID=other-phone&phone=" + PHONE + "&password=1234&v="
				+ URLEncoder.encode(ApiServer.todayV(), "UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL(ApiServer.APP_BASE + "/api/api.php").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream os = c.getOutputStream()) {
			os.write(body.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}
}
