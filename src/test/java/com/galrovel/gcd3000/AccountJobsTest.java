/*
 * Robolectric tests that drive the account screens through Host, which taps and types by view id
 * or text, presses back, reports the top activity and polls with until, while an ApiServer answers
 * the app's HTTP requests as a proxy. Each test seeds state in the server, the "AccountInfo"
 * preferences or DbOperator, walks the UI, then checks both sides: server records from
 * account(PHONE) and the saved login. start() runs before each test and stop() after it. Standard
 * output is copied into console, so SMS codes that the server prints can be read back by
 * smsFromConsole.
 */
package com.galrovel.gcd3000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.TextView;
import com.galrovel.gcd3000.activity.LoginActivity;
import com.galrovel.gcd3000.activity.MainActivity;
import com.galrovel.gcd3000.activity.ModifyPwdActivity;
import com.galrovel.gcd3000.activity.ProfileSettingActivity;
import com.galrovel.gcd3000.activity.SettingActivity;
import com.galrovel.gcd3000.activity.SignUpActivity;
import com.galrovel.gcd3000.activity.SmsCerificationActivity;
import com.galrovel.gcd3000.activity.WelcomeActivity;
import com.galrovel.gcd3000.data.Group;
import com.galrovel.gcd3000.db.DbOperator;
import com.galrovel.gcd3000.util.Tool;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import standin.ApiServer;
import standin.Host;

/** The account jobs (sign up, SMS code, log in, forgot/change password, nickname, delete, log out) against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Ten digits starting "09" pass the phone format check, unlike "0812345678" in the sign-up
	 * test; the four-character PW passes the length check where "123" fails.
	 */
	private static final String PHONE = "0912345678";
	private static final String PW = "1234";
	/**
	 * Time limit passed to every host.until call, so steps that go over the network are polled
	 * rather than slept for.
	 */
	private static final long WAIT = 20000;

	private final Context app = RuntimeEnvironment.getApplication();
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private PrintStream stdout;
	private ApiServer server;
	private Host host;

	@Before
	public void start() throws Exception {
		stdout = System.out;
		// Autoflush sends each println through TeeStream at once, so console holds the text while
		// it still reaches the real stdout.
		System.setOut(new PrintStream(new TeeStream(stdout, console), true));
		// The Bluetooth feature and an enabled adapter are set so MainActivity starts on a device
		// that has Bluetooth; closeDialogs still has to clear the prompts it shows when no device
		// is saved.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// After useAsHttpProxy the app's Tool requests and serverGroup reach this server; the
		// forgot-password test breaks that by moving http.proxyPort and calls it again to restore
		// it.
		server = new ApiServer().start().useAsHttpProxy();
		host = new Host();
	}

	@After
	public void stop() throws Exception {
		host.end();
		server.stop();
		// Restoring System.out keeps the next test from printing into this test's tee and console.
		System.setOut(stdout);
	}

	// ---- 1. session restore ----

	@Test
	public void aLoggedInStartLogsInAgainAndRefreshesAccountAndGroups() throws Exception {
		server.addAccount(PHONE, PW, "Ann");
		serverGroup("Trip");
		// Preferences look like an earlier login with a stale name "old", so a change to "Ann" can
		// only come from a fresh login.
		account().edit().putBoolean("IsLogin", true).putString("phone", PHONE).putString("password", PW)
				.putString("name", "old").commit();
		Group stale = new Group();
		stale.GID = "99";
		stale.Name = stale.ShareLocation = stale.Owner = stale.LastDateTime = "x";
		stale.Status = "1";
		// A local group ("99") that the server does not have; the size check below shows the
		// refresh replaces the table instead of merging into it.
		new DbOperator(app).addNewGroup(stale);

		host.launch(MainActivity.class);

		assertTrue(host.until(() -> "Ann".equals(account().getString("name", "")), WAIT));
		assertTrue(host.top() instanceof MainActivity);
		assertEquals(server.account(PHONE).get("mid"), account().getString("mid", ""));
		assertEquals(server.account(PHONE).get("token"), account().getString("token", ""));
		ArrayList<Group> groups = new DbOperator(app).getGroupList();
		assertEquals(1, groups.size());
		assertEquals("Trip", groups.get(0).Name);
	}

	@Test
	public void anInterruptedPermissionRequestIsMadeAgainOnTheNextResume() {
		// assertNotSame compares identity, so after leaving for img_Menu4 and coming back, only a
		// newly made request passes; the same unanswered request object fails.
		host.interruptPermissions = true;
		loggedInMain();
		Activity main = host.top();
		ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
		assertNotNull(first);
		host.tap("img_Menu4");
		host.back();
		assertNotSame(first, shadowOf(main).getLastRequestedPermission());
	}

	// ---- 2, 3. sign up and SMS code ----

	@Test
	public void signUpChecksTheFormThenSendsSignupAndOpensTheSmsScreen() {
		host.launch(MainActivity.class);
		host.tap("btn_SignUp");
		assertTrue(host.top() instanceof SignUpActivity);
		// Invalid forms in order, each closed by expectDialog. An empty phone gives the incomplete
		// dialog even with agree off, so completeness is checked before agreement; the fifth form
		// differs from a valid one only by agree, giving not_agree.
		fillSignUp("", "Ann", PW, PW, false);
		expectDialog(R.string.dialog_info_incomplete);
		fillSignUp("0812345678", "Ann", PW, PW, true);
		expectDialog(R.string.dialog_phone_wrong_format);
		fillSignUp(PHONE, "Ann", PW, "4321", true);
		expectDialog(R.string.dialog_pwd_not_consist);
		fillSignUp(PHONE, "Ann", "123", "123", true);
		expectDialog(R.string.dialog_pwd_length);
		fillSignUp(PHONE, "Ann", PW, PW, false);
		expectDialog(R.string.dialog_not_agree);
		// None of the rejected forms may reach the server.
		assertNull(server.account(PHONE));

		fillSignUp(PHONE, "Ann", PW, PW, true);
		assertTrue(host.until(() -> host.top() instanceof SmsCerificationActivity, WAIT));
		assertEquals("false", server.account(PHONE).get("verified"));
		assertEquals("Ann", server.account(PHONE).get("name"));
		assertNotNull(smsFromConsole(1));
	}

	@Test
	public void theSmsCodeLogsInOnlyWhenRightAndCanBeSentAgain() {
		signUpToSmsScreen();
		String code = smsFromConsole(1);
		// Wrong code built by raising the first digit by one mod 10, e.g. "4831" becomes "5831",
		// so it keeps four digits and always differs from the real code.
		host.type("et_Code", (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1));
		host.tap("btn_Confirm");
		assertTrue(host.until(() -> host.find(s(R.string.dialog_wrong_cert_code)) != null, WAIT));
		host.back();

		host.tap("btn_ResendCert");
		// The second code must be printed and btn_Confirm enabled again before it is typed.
		assertTrue(host.until(() -> smsFromConsole(2) != null && host.find("btn_Confirm").isEnabled(), WAIT));
		host.type("et_Code", smsFromConsole(2));
		host.tap("btn_Confirm");

		assertTrue(host.until(() -> host.top() instanceof MainActivity, WAIT));
		assertEquals("true", server.account(PHONE).get("verified"));
		assertTrue(account().getBoolean("IsLogin", false));
		assertEquals(server.account(PHONE).get("token"), account().getString("token", ""));
		// A successful confirmation leaves the "SmsCert" preferences empty.
		assertTrue(app.getSharedPreferences("SmsCert", 0).getAll().isEmpty());
	}

	// ---- 4, 5. log in and forgot password ----

	@Test
	public void logInRejectsAWrongPasswordAndOpensMainWithTheRightOne() {
		server.addAccount(PHONE, PW, "Ann");
		host.launch(MainActivity.class);
		signIn(PHONE, "9999");
		assertTrue(host.until(() -> host.find(s(R.string.dialog_err_account_pwd)) != null, WAIT));
		// Back closes the error dialog; the app must stay on LoginActivity without setting
		// IsLogin.
		host.back();
		assertTrue(host.top() instanceof LoginActivity);
		assertFalse(account().getBoolean("IsLogin", false));

		// The phone typed by signIn stays in the form, so only the password is typed again.
		host.type("et_Pwd", PW);
		host.tap("btn_Login");
		assertTrue(host.until(() -> host.top() instanceof MainActivity, WAIT));
		assertTrue(account().getBoolean("IsLogin", false));
		assertEquals(server.account(PHONE).get("mid"), account().getString("mid", ""));
	}

	@Test
	public void forgotPasswordSetsANewPasswordThatLogsIn() {
		server.addAccount(PHONE, PW, "Ann");
		host.launch(MainActivity.class);
		host.tap("btn_SignIn");
		host.tap("tv_ForgetPwd");
		host.type("et_Phone", PHONE);
		host.tap("btn_SendCert");
		assertTrue(host.until(() -> host.top() instanceof SmsCerificationActivity, WAIT));
		host.type("et_Code", smsFromConsole(1));
		host.tap("btn_Confirm");
		assertTrue(host.until(() -> host.top() instanceof ModifyPwdActivity, WAIT));
		host.type("et_Pwd", "5678");
		host.type("et_ConfirmPwd", "5678");
		host.tap("btn_Confirm");
		assertTrue(host.until(() -> host.top() instanceof MainActivity, WAIT));
		assertEquals("5678", server.account(PHONE).get("password"));

		logOutByMenu();
		signIn(PHONE, "5678");
		assertTrue(host.until(() -> host.top() instanceof MainActivity, WAIT));
		assertTrue(account().getBoolean("IsLogin", false));
	}

	@Test
	public void aForgotPasswordRequestThatFailedIsSentAgainOnYes() {
		server.addAccount(PHONE, PW, "Ann");
		host.launch(MainActivity.class);
		host.tap("btn_SignIn");
		host.tap("tv_ForgetPwd");
		host.type("et_Phone", PHONE);
		// Nothing answers on port 1, so the post fails, Tool returns null and the app shows the
		// send-failed dialog.
		System.setProperty("http.proxyPort", "1"); // the connection drops: nothing answers there
		host.tap("btn_SendCert");
		assertTrue(host.until(() -> host.find(s(R.string.dialog_send_signup_fail)) != null, WAIT));
		server.useAsHttpProxy(); // back online
		// Yes must repeat the request, which now reaches the server.
		host.tap(s(R.string.btn_dialog_yes));
		assertTrue(host.until(() -> host.top() instanceof SmsCerificationActivity, WAIT));
		host.type("et_Code", smsFromConsole(1));
		host.tap("btn_Confirm");
		assertTrue(host.until(() -> host.top() instanceof ModifyPwdActivity, WAIT));
	}

	// ---- 6, 7, 8. profile screen ----

	@Test
	public void changePasswordFromTheProfile() {
		openProfile();
		host.tap("btn_ChangePwd");
		assertTrue(host.top() instanceof ModifyPwdActivity);
		host.type("et_oldPwd", PW);
		host.type("et_Pwd", "5678");
		host.type("et_ConfirmPwd", "5678");
		host.tap("btn_Confirm");
		assertTrue(host.until(() -> host.top() instanceof MainActivity, WAIT));
		assertEquals("5678", server.account(PHONE).get("password"));
		// The new password is checked both on the server and in the saved login.
		assertEquals("5678", account().getString("password", ""));
	}

	@Test
	public void backLeavesChangePasswordForTheProfile() {
		openProfile();
		host.tap("btn_ChangePwd");
		host.back();
		assertTrue(host.top() instanceof ProfileSettingActivity);
	}

	@Test
	public void changeNicknameFromTheProfile() {
		openProfile();
		host.type("et_Name", "Bob");
		host.tap("btn_SaveSetting");
		assertTrue(host.until(() -> ((TextView) host.find("tv_hint")).getText().toString().contains("Bob"), WAIT));
		assertEquals("Bob", server.account(PHONE).get("name"));
	}

	@Test
	public void deleteGroupInfoThenTheAccount() throws Exception {
		openProfile();
		// Runs after openProfile so the group exists only on the server, like one made from
		// another device.
		serverGroup("Trip");
		host.tap("cu_btn_deleteGroup");
		assertTrue(host.until(() -> host.find(s(R.string.string_ps_dialog_msg_delete_done)) != null, WAIT));
		assertTrue(server.groupsOf(PHONE).isEmpty());
		host.tap(s(R.string.string_ps_dialog_btn_confirm));

		host.tap("cu_btn_deleteAccount");
		assertTrue(host.until(() -> host.find(s(R.string.string_ps_dialog_msg_delete_done)) != null, WAIT));
		host.tap(s(R.string.string_ps_dialog_btn_confirm));
		assertTrue(host.until(() -> host.top() instanceof SignUpActivity, WAIT));
		assertNull(server.account(PHONE));
		assertFalse(account().getBoolean("IsLogin", false));
	}

	// ---- 9. log out ----

	@Test
	public void logOutFromTheActionSheetAndFromTheOptionsMenu() {
		loggedInMain();
		host.tap("img_Menu5");
		host.tap(s(R.string.action_logout));
		assertTrue(host.until(() -> host.top() instanceof WelcomeActivity, WAIT));
		assertFalse(account().getBoolean("IsLogin", false));

		// Logging out ended on WelcomeActivity, which has btn_SignIn for signIn.
		signIn(PHONE, PW);
		assertTrue(host.until(() -> host.top() instanceof MainActivity, WAIT));
		logOutByMenu();
	}

	// ---- 10. SettingActivity ----

	@Test
	public void settingListLeadsToTheProfile() {
		host.launch(SettingActivity.class);
		// The first entry of R.array.setting is tapped by its shown text.
		host.tap(app.getResources().getStringArray(R.array.setting)[0]);
		assertTrue(host.until(() -> host.top() instanceof ProfileSettingActivity, WAIT));
	}

	// ---- helpers ----

	private SharedPreferences account() {
		return app.getSharedPreferences("AccountInfo", 0);
	}

	private String s(int id) {
		return app.getString(id);
	}

	/**
	 * Closing the dialog with back returns to the form, so the next fillSignUp types into the
	 * sign-up fields.
	 */
	private void expectDialog(int message) {
		assertNotNull(host.find(s(message)));
		host.back();
	}

	private void fillSignUp(String phone, String name, String pw, String confirm, boolean agree) {
		host.type("et_Phone", phone);
		host.type("et_Name", name);
		host.type("et_Pwd", pw);
		host.type("et_ConfirmPwd", confirm);
		((android.widget.CheckBox) host.find("cb_Agree")).setChecked(agree);
		host.tap("btn_SignUp");
	}

	private void signUpToSmsScreen() {
		host.launch(MainActivity.class);
		host.tap("btn_SignUp");
		fillSignUp(PHONE, "Ann", PW, PW, true);
		assertTrue(host.until(() -> host.top() instanceof SmsCerificationActivity, WAIT));
	}

	/** The n-th code the replacement "sent" by SMS to PHONE, as printed on its console, or null. */
	private String smsFromConsole(int n) {
		// Each find continues after the last match, so n = 2 gives the second printed code and
		// null while only one has been printed.
		Matcher m = Pattern.compile("SMS to " + PHONE + ": (\\d{4})").matcher(console.toString());
		String code = null;
		for (int i = 0; i < n; i++) {
			code = m.find() ? m.group(1) : null;
		}
		return code;
	}

	private void signIn(String phone, String pw) {
		host.tap("btn_SignIn");
		// signIn must start on a screen with btn_SignIn that opens LoginActivity at once.
		assertTrue(host.top() instanceof LoginActivity);
		host.type("et_Phone", phone);
		host.type("et_Pwd", pw);
		host.tap("btn_Login");
	}

	private void logOutByMenu() {
		// The activity is taken before the dialogs are closed; its shadow fires the logout menu
		// item by id.
		Activity main = host.top();
		closeDialogs();
		shadowOf(main).clickMenuItem(R.id.action_logout);
		assertTrue(host.until(() -> host.top() instanceof WelcomeActivity, WAIT));
		assertFalse(account().getBoolean("IsLogin", false));
	}

	/** A logged-in user (an earlier login's AccountInfo) starting the app. */
	private void loggedInMain() {
		server.addAccount(PHONE, PW, "Ann");
		// No token is stored, so a non-empty token proves the app logged in again on start.
		account().edit().putBoolean("IsLogin", true).putString("phone", PHONE).putString("password", PW).commit();
		host.launch(MainActivity.class);
		assertTrue(host.until(() -> !account().getString("token", "").isEmpty(), WAIT));
		closeDialogs(); // the Bluetooth dialog (no saved device)
	}

	private void closeDialogs() {
		// At most three rounds while the top window is not the activity's own, i.e. a dialog is
		// showing; button1 is the dialog's positive button.
		for (int i = 0; i < 3 && host.screen() != host.top().getWindow().getDecorView(); i++) {
			if (host.find("button1") != null) {
				host.tap("button1"); // "Please turn on Bluetooth"
			} else {
				host.back(); // the device picker
			}
		}
		// The message is host.dump(), so a failure shows which window is still on top.
		assertEquals(host.dump(), host.top().getWindow().getDecorView(), host.screen());
	}

	private void openProfile() {
		loggedInMain();
		host.tap("img_Menu5");
		host.tap(s(R.string.user_info_set));
		assertTrue(host.top() instanceof ProfileSettingActivity);
	}

	/** Another device of the same user creates a group on the server (api.php Login, then Group_Add). */
	private void serverGroup(String name) throws Exception {
		HashMap<String, String> login = new HashMap<>();
		login.put("action", "Login");
		// The "v" field comes from ApiServer.todayV(), the value that the app's own requests send
		// from Tool.getTodayMd5Code.
		login.put("v", ApiServer.todayV());
		login.put("phone", PHONE);
		login.put("password", PW);
		login.put("modify", "0");
		// The token of this login authorises the Group_Add request below.
		String token = new JSONObject(Tool.sendHttpPostAndGetData(login, ApiServer.APP_BASE + "/api/api.php")).getString("token");
		HashMap<String, String> add = new HashMap<>();
		add.put("action", "Group_Add");
		add.put("token", token);
		add.put("mid", server.account(PHONE).get("mid"));
		add.put("gName", name);
		// The reply is ignored; tests check the group through the server or the app's group list.
		Tool.sendHttpPostAndGetData(add, ApiServer.APP_BASE + "/api/api.php");
	}

	/**
	 * Sends every write to both streams, a before b; synchronized so one write reaches both before
	 * another thread's write starts.
	 */
	private static final class TeeStream extends java.io.OutputStream {
		private final java.io.OutputStream a, b;

		TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public synchronized void write(int c) throws java.io.IOException {
			a.write(c);
			b.write(c);
		}

		@Override
		public synchronized void write(byte[] buf, int off, int len) throws java.io.IOException {
			a.write(buf, off, len);
			b.write(buf, off, len);
		}
	}
}
