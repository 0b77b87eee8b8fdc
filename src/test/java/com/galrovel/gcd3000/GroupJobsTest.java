/*
 * Robolectric tests that drive the group screens against a local ApiServer, which the app reaches
 * as its HTTP proxy, and against a TlsFront for https requests. Each test first builds server
 * state by posting API actions as other phones through api, group and answer. It then drives this
 * phone's activities through Host and checks both the views and what the server stored. setUp
 * starts the server and the TLS front before adding the three accounts. tearDown ends the screens
 * before stopping the device, the TLS front and the server. login and open put this phone into a
 * logged-in state by writing AccountInfo preferences.
 */
package com.galrovel.gcd3000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.galrovel.gcd3000.activity.GroupListActivity;
import com.galrovel.gcd3000.activity.InviteContactActivity;
import com.galrovel.gcd3000.activity.LoginActivity;
import com.galrovel.gcd3000.activity.MainActivity;
import com.galrovel.gcd3000.activity.MapActivity;
import com.galrovel.gcd3000.activity.MyLocationService;
import com.galrovel.gcd3000.db.DbOperator;
import com.galrovel.gcd3000.util.Tool;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.ApiServer;
import standin.ContactsStandIn;
import standin.DeviceStandIn;
import standin.GcmStandIn;
import standin.Host;
import standin.TlsFront;

/** Groups: list, create, invite, answer, delete/leave/remove, members, map, location sharing, push. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceStandIn.Link.class)
public class GroupJobsTest {
	/**
	 * The three accounts created in setUp, all with password 1234. API is the endpoint that every
	 * helper request posts to.
	 */
	static final String AMY = "0912000001", BEN = "0912000002", CAT = "0912000003", API = ApiServer.APP_BASE + "/api/api.php";
	ApiServer server;
	TlsFront tls;
	DeviceStandIn device;
	Host host = new Host();
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// useAsHttpProxy has to run before any screen launches, so that the app's requests reach
		// this server.
		server = new ApiServer().start().useAsHttpProxy();
		tls = new TlsFront(server).start(); // https (Directions) to the server replacement
		server.addAccount(AMY, "1234", "Amy");
		server.addAccount(BEN, "1234", "Ben");
		server.addAccount(CAT, "1234", "Cat");
		// Location permissions are granted up front so the location service and the maps start
		// without a permission prompt.
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
		// A fixed ANDROID_ID gives this phone a known device id, which differs from the
		// "other-phone" login that the invalid-token test sends.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "this-phone");
	}

	@After
	public void tearDown() throws Exception {
		host.end();
		// Only the first test attaches a device, so in every other test this is null.
		if (device != null) {
			device.detach();
		}
		tls.stop();
		server.stop();
	}

	@Test
	public void menu3OpensTheListOnceTheDeviceAnsweredPullRefreshesItAndOfflineItComesFromTheDb() throws Exception {
		// Amy owns Hike with no invitees, and Ben's Ride invites Amy, so Amy's list shows one
		// group she is in and one pending invitation.
		group(AMY, "Hike");
		group(BEN, "Ride", AMY);
		login(AMY);
		app.getSharedPreferences("SETTING", Context.MODE_PRIVATE).edit().putBoolean("auto_upload_db", false)
				.putBoolean("auto_upload_fw", false).commit(); // the user turned automatic updates off
		device = DeviceStandIn.attach(true, true);
		host.launch(MainActivity.class);
		// Menu3 is tapped only after the device has answered (6, 0) at least once and the connect
		// panel is gone.
		assertTrue(host.until(() -> device.answered(6, 0) >= 1 && host.find("main_rl_connect") == null, 30000));
		host.tap("img_Menu3");
		assertTrue(host.until(() -> text("Ride") != null, 10000));
		// A row reads as two two-digit pairs, the name and the member count. Hike has only Amy, so
		// it shows "1 people".
		assertTrue(text("Hike").matches("\\d\\d/\\d\\d  Hike  1 people"));
		assertEquals(View.VISIBLE, row("Hike").findViewById(R.id.img_head).getVisibility());
		assertEquals(View.VISIBLE, row("Ride").findViewById(R.id.tv_invitation).getVisibility());
		// An invitation row shows the invitation label and hides the head image, which stays
		// INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, row("Ride").findViewById(R.id.img_head).getVisibility());
		// Swim is added on the server after the list is shown, so it only appears once the pull
		// refreshes the list.
		group(AMY, "Swim");
		pull();
		assertTrue(host.until(() -> text("Swim") != null, 10000));
		group(AMY, "Walk");
		// With no active network the app is offline. Walk, added just before, is never fetched,
		// and the list must come from the local DB, which holds Swim, Hike and Ride.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.back();
		// The count must reach 2 because the first launch already produced one answer.
		assertTrue(host.until(() -> device.answered(6, 0) >= 2 && host.find("main_rl_connect") == null, 30000));
		host.tap("img_Menu3");
		assertTrue(host.until(() -> text("Swim") != null && text("Hike") != null && text("Ride") != null, 10000));
		assertNull(text("Walk"));
	}

	@Test
	public void locationSharingSendsPositionsPerGroupAndTheMapMovesMembers() throws Exception {
		String hike = group(AMY, "Hike", BEN);
		answer(BEN, hike, "1");
		// Sets Hike's destination through a modify JSON array of one entry.
		api(AMY, "action", "Group", "gid", hike, "modify", "{\"modify\":[{\"mLatitude\":25.033964,\"mLongitude\":121.564468,\"gDestName\":\"台北101\"}]}");
		open(BEN);
		startLocationService();
		fix(24.9936, 121.301);
		// Ben's fix reaches the server as the lat field of his account.
		assertTrue(host.until(() -> "24.9936".equals(server.account(BEN).get("lat")), 10000));
		host.tap("switch_ShowLocation");
		// The share switch toggles this group's share field on the server from 1 to 0, and the
		// next tap sets it back to 1.
		assertTrue(host.until(() -> "0".equals(server.groupsOf(BEN).get(0).get("share")), 10000));
		host.tap("switch_ShowLocation");
		assertTrue(host.until(() -> "1".equals(server.groupsOf(BEN).get(0).get("share")), 10000));
		// Ben's service is stopped before the phone becomes Amy, so his positions stop being sent
		// from here.
		app.stopService(new Intent(app, MyLocationService.class));
		open(AMY);
		startLocationService();
		host.tap(text("Hike"));
		fix(25.0478, 121.517);
		// Amy's map places Ben at his last uploaded position, 24.9936, 121.301.
		assertTrue(host.until(() -> marker("Ben") != null && near(marker("Ben").getPosition(), 24.9936, 121.301), 40000));
		// Ben, as another phone, uploads a new position for Hike. The group field maps the gid to
		// "1".
		api(BEN, "action", "Current_Location", "Lat", "24.8138", "Long", "120.9675", "group", "{\"" + hike + "\":\"1\"}");
		long end = System.currentTimeMillis() + 40000;
		while (!near(marker("Ben").getPosition(), 24.8138, 120.9675) && System.currentTimeMillis() < end) {
			fix(25.0478, 121.517); // this phone's next fix redraws the map after the refresh
		}
		assertTrue(near(marker("Ben").getPosition(), 24.8138, 120.9675));
	}

	@Test
	public void aMembersMarkerMovesWithTheMemberWithoutAFixOfThisPhone() throws Exception {
		String hike = group(AMY, "Hike", BEN);
		answer(BEN, hike, "1");
		// Ben's position is uploaded before Amy opens the map, so his marker can appear on the
		// first load.
		api(BEN, "action", "Current_Location", "Lat", "24.9936", "Long", "121.301", "group", "{\"" + hike + "\":\"1\"}");
		open(AMY);
		startLocationService();
		host.tap(text("Hike"));
		assertTrue(host.until(() -> marker("Ben") != null, 40000));
		api(BEN, "action", "Current_Location", "Lat", "24.8138", "Long", "120.9675", "group", "{\"" + hike + "\":\"1\"}");
		// Unlike the previous test, no fix of this phone is fed here. The marker has to move on
		// the member's upload alone.
		assertTrue(host.until(() -> near(marker("Ben").getPosition(), 24.8138, 120.9675), 40000));
	}

	@Test
	public void offlineTheInviteScreenTakesNoTypedNumberBeforeItsList() throws Exception {
		group(AMY, "Hike");
		open(AMY);
		host.tap(text("Hike"));
		host.tap("img_Group");
		// The network is removed only once the member screen is open, so the invite screen is the
		// first to see the phone offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.tap("img_inviteMember");
		host.tap(str(R.string.btn_dialog_no)); // the no-network alert
		host.type("et_Phone", "0912000004");
		host.tap("img_addContact");
		// The typed number is refused while offline, and the invite screen stays on top.
		assertTrue(host.top() instanceof InviteContactActivity);
	}

	@Test
	public void createGroupWithDestinationInviteContactsAndTypedNumberThenInviteeSeesIt() throws Exception {
		// Contact numbers carry dashes, spaces and a country code. Ben's is expected to reach the
		// server as the plain number.
		ContactsStandIn.install().add("Ben", "0912-000-002").add("Cat", "+886 912 000 003");
		open(AMY);
		host.tap("img_invite");
		// Submitting with no name brings up the empty-name dialog, and yes dismisses it.
		host.tap("tv_submit");
		assertNotNull(host.find(str(R.string.dialog_group_name_is_empty)));
		host.tap(str(R.string.btn_dialog_yes));
		host.type("et_GroupName", "Trip");
		host.type("tv_AddNewPosition", "台北101");
		host.tap("tv_submit");
		assertTrue(host.until(() -> host.find("Cat") != null, 10000));
		// The contact list shows Cat but leaves out Amy, the logged-in user.
		assertNull(host.find("Amy"));
		host.tap("cb"); // Ben's row
		host.type("et_Phone", "0912000004");
		host.tap("img_addContact");
		host.tap("btn_SendInvitation");
		assertTrue(host.until(() -> host.top() instanceof MapActivity, 10000));
		Map<String, String> g = server.groupsOf(AMY).get(0);
		// The destination typed as a place name is resolved to coordinates, and its latitude is
		// stored as 25.033964.
		assertEquals("Trip 台北101 25.033964", g.get("name") + " " + g.get("destName") + " " + g.get("lat"));
		// The owner comes first, then the typed number, then the checked contact.
		assertEquals(AMY + ",0912000004," + BEN, g.get("members")); // typed numbers go to the top of the list
		open(BEN);
		assertNotNull(text("Trip"));
		assertNotNull(host.find(str(R.string.tv_invitation)));
	}

	@Test
	public void answerInvitationLaterAcceptAndReject() throws Exception {
		String hike = group(AMY, "Hike", BEN), ride = group(AMY, "Ride", BEN);
		open(BEN);
		host.tap(text("Hike"));
		// Later closes the dialog and leaves Ben's status at "0", the unanswered value.
		host.tap(str(R.string.btn_dialog_later));
		assertEquals("0", status(BEN, hike));
		host.tap(text("Hike"));
		host.tap(str(R.string.btn_dialog_yes));
		assertTrue(host.until(() -> "1".equals(status(BEN, hike)), 10000));
		// Tapping the invitation label on Ride and rejecting sets status "2" and removes the row
		// from Ben's list.
		host.tap(str(R.string.tv_invitation));
		host.tap(str(R.string.btn_dialog_reject_invitation));
		assertTrue(host.until(() -> text("Ride") == null, 10000));
		assertEquals("2", status(BEN, ride));
		assertNull(host.find(str(R.string.tv_invitation)));
		assertEquals(View.VISIBLE, host.find("switch_ShowLocation").getVisibility());
	}

	@Test
	public void ownerRemovesMemberAndDeletesGroupMemberLeavesGroup() throws Exception {
		// Amy owns Hike with Ben and Cat, and owns Ride alone. Ben owns Swim, which Amy joins.
		String hike = group(AMY, "Hike", BEN, CAT), ride = group(AMY, "Ride"), swim = group(BEN, "Swim", AMY);
		answer(BEN, hike, "1");
		answer(CAT, hike, "1");
		answer(AMY, swim, "1");
		open(AMY);
		host.tap(text("Hike"));
		host.tap("img_Group");
		assertTrue(host.until(() -> host.find("Ben " + BEN) != null, 10000));
		// When the owner long-taps a member and confirms, the member is removed from the screen
		// and from the server's member list.
		host.longTap("Ben " + BEN);
		host.tap(str(R.string.btn_dialog_yes));
		assertTrue(host.until(() -> host.find("Ben " + BEN) == null && host.find("Cat " + CAT) != null, 10000));
		assertFalse(server.groupsOf(AMY).get(0).get("members").contains(BEN));
		// Two backs leave the member list and the map and return to the group list.
		host.back();
		host.back();
		host.tap(text("Swim"));
		host.tap("img_Group");
		assertTrue(host.until(() -> host.find("Amy " + AMY) != null, 10000));
		// Long-tapping herself in a group she does not own makes Amy leave it. The app then
		// returns to the group list without Swim.
		host.longTap("Amy " + AMY);
		host.tap(str(R.string.btn_dialog_yes));
		assertTrue(host.until(() -> host.top() instanceof GroupListActivity && text("Hike") != null, 10000));
		assertNull(text("Swim"));
		// Long-tapping a group she owns and confirming deletes it. The server then keeps only
		// Hike, and the local DB no longer returns a GID for Ride.
		host.longTap(text("Ride"));
		host.tap(str(R.string.btn_dialog_yes));
		assertTrue(host.until(() -> text("Ride") == null, 10000));
		assertEquals(1, server.groupsOf(AMY).size());
		assertEquals(hike, server.groupsOf(AMY).get(0).get("gid"));
		assertNull(new DbOperator(app).getGroup(ride).GID);
	}

	@Test
	public void memberListCallAndShowMemberOnMap() throws Exception {
		String hike = group(AMY, "Hike", BEN, CAT);
		answer(BEN, hike, "1");
		// Cat answers "0" here, which the member list counts as rejected. Amy and Ben count as the
		// two who have joined.
		answer(CAT, hike, "0");
		api(BEN, "action", "Current_Location", "Lat", "24.9936", "Long", "121.301", "group", "{\"" + hike + "\":\"1\"}");
		startLocationService();
		open(AMY);
		host.tap(text("Hike"));
		host.tap("img_Group");
		assertTrue(host.until(() -> host.find("Ben " + BEN) != null, 10000));
		// count matches the whole quoted text, so a label that only contains has_joined is not
		// counted.
		assertEquals(2, count(str(R.string.has_joined)));
		assertEquals(1, count(str(R.string.has_rejected)));
		host.tap("Ben " + BEN);
		host.tap(str(R.string.action_call) + "Ben");
		// host.outside holds the intents sent outside the app, and the last one is the call.
		Intent call = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_CALL + " tel:" + BEN, call.getAction() + " " + call.getData());
		host.tap("Ben " + BEN);
		host.tap(str(R.string.action_show_location));
		assertTrue(host.top() instanceof MapActivity);
		// Show location centers the camera exactly on Ben's uploaded position.
		assertTrue(host.until(() -> new LatLng(24.9936, 121.301).equals(map().getCameraTarget()), 40000));
	}

	@Test
	public void groupMapSearchDestinationWaypointRouteAndWeather() throws Exception {
		group(AMY, "Hike");
		startLocationService();
		open(AMY);
		host.tap(text("Hike"));
		fix(25.0478, 121.517);
		// A place that cannot be found brings up the no-location dialog.
		search("Atlantis");
		assertTrue(host.until(() -> host.find(str(R.string.dialog_no_location_info)) != null, 10000));
		host.tap(str(R.string.btn_dialog_yes));
		search("台北101");
		assertTrue(host.until(() -> map().getMarkers().size() == 1, 10000));
		// img_destination makes the search result the group destination. The label then ends with
		// the temperature unit and the name, and the server stores destName.
		host.tap("img_destination");
		assertTrue(host.until(() -> ((TextView) host.find("tv_GoToDest2")).getText().toString().endsWith("°C  台北101"), 10000));
		assertTrue(host.until(() -> ((ImageView) host.find("img_weather")).getDrawable() != null, 10000));
		assertEquals("台北101", server.groupsOf(AMY).get(0).get("destName"));
		assertTrue(host.until(() -> marker("台北101") != null && route().size() > 2, 10000));
		// The route runs from this phone's fix to the destination's coordinates.
		assertTrue(near(route().get(0), 25.0478, 121.517) && near(route().get(route().size() - 1), 25.033964, 121.564468));
		search("日月潭");
		// img_middle adds the second search result as a waypoint. The route passes near it and
		// still ends at the destination.
		host.tap("img_middle");
		assertTrue(host.until(() -> marker("日月潭") != null && route().stream().anyMatch(p -> near(p, 23.8573, 120.916)), 10000));
		assertTrue(near(route().get(route().size() - 1), 25.033964, 121.564468));
		assertTrue(host.until(() -> "日月潭".equals(server.groupsOf(AMY).get(0).get("wpName")), 10000));
		// Clicking the waypoint marker and confirming deletes it, and the server's wpName becomes
		// empty.
		map().performMarkerClick(marker("日月潭"));
		host.settle();
		host.tap(str(R.string.btn_dialog_yes));
		assertTrue(host.until(() -> marker("日月潭") == null && server.groupsOf(AMY).get(0).get("wpName").isEmpty(), 10000));
	}

	@Test
	public void aWaypointReplacedWhileItsDeleteDialogIsOpenIsNotDeleted() throws Exception {
		String hike = group(AMY, "Hike");
		// The waypoint is set on the server before Amy opens the map, so it shows as a marker on
		// load.
		api(AMY, "action", "Group", "gid", hike, "mInfo", waypoint("日月潭", "23.8573", "120.916"));
		open(AMY);
		startLocationService();
		host.tap(text("Hike"));
		fix(25.0478, 121.517);
		assertTrue(host.until(() -> marker("日月潭") != null, 40000));
		map().performMarkerClick(marker("日月潭"));
		host.settle();
		// The waypoint is replaced while the delete dialog is still open.
		api(AMY, "action", "Group", "gid", hike, "mInfo", waypoint("台北101", "25.033964", "121.564468")); // set on another phone
		assertTrue(host.until(() -> marker("台北101") != null, 40000));
		host.tap(str(R.string.btn_dialog_yes));
		// Confirming the stale dialog must leave the new waypoint stored on the server.
		assertEquals("台北101", server.groupsOf(AMY).get(0).get("wpName"));
	}

	@Test
	public void pushOpensMapWithBannerAndUpdatesAnOpenMap() throws Exception {
		String hike = group(AMY, "Hike");
		open(AMY);
		// Back closes the group list, so no map is open when the first push arrives.
		host.back();
		push("1", hike, "Destination changed to 台北101");
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// The title equals the decoded message, although push URL-encodes it.
		assertEquals("Destination changed to 台北101", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		// Sending the notification's contentIntent opens MapActivity with the banner text.
		shown.get(0).contentIntent.send();
		assertTrue(host.until(() -> host.top() instanceof MapActivity, 10000));
		assertEquals("Destination changed to 台北101", ((TextView) host.find("tv_notification")).getText().toString());
		// With the map open, a second push only changes the banner text. push settles itself, so
		// the check can follow at once.
		push("2", hike, "Ben added a waypoint");
		assertEquals("Ben added a waypoint", ((TextView) host.find("tv_notification")).getText().toString());
	}

	@Test
	public void groupScreensHandleInvalidTokenAndVanishedGroup() throws Exception {
		String hike = group(AMY, "Hike"), ride = group(AMY, "Ride");
		open(AMY);
		// Amy is removed from her own group on the server after her list has loaded, so her local
		// DB still holds Hike.
		api(AMY, "action", "Group", "gid", hike, "killMember", "{\"killMember\":[\"" + AMY + "\"]}");
		host.tap(text("Hike"));
		// Opening Hike brings up the missing-group dialog and deletes the local row.
		assertTrue(host.until(() -> host.find(str(R.string.dialog_group_does_not_exist)) != null, 10000));
		assertNull(new DbOperator(app).getGroup(hike).GID);
		host.tap(str(R.string.btn_dialog_yes));
		assertTrue(host.until(() -> host.top() instanceof GroupListActivity && text("Ride") != null && text("Hike") == null, 10000));
		HashMap<String, String> p = form("action", "Login", "v", ApiServer.todayV(), "phone", AMY, "password", "1234", "modify", "3", "deviceID", "other-phone");
		// A modify "3" login with another deviceID replaces the token this phone holds.
		Tool.sendHttpPostAndGetData(p, API); // a login elsewhere replaces the token
		host.tap("img_invite");
		host.type("et_GroupName", "Swim");
		host.tap("tv_submit");
		// Creating a group with the replaced token brings up the cert-error dialog, and no group
		// is added.
		assertTrue(host.until(() -> host.find(str(R.string.dialog_add_group_cert_err)) != null, 10000));
		host.tap(str(R.string.btn_dialog_yes));
		host.back();
		host.tap(text("Ride"));
		// Opening a group with the replaced token brings up the token-fail dialog, which leads to
		// LoginActivity.
		assertTrue(host.until(() -> host.find(str(R.string.dialog_token_fail)) != null, 10000));
		host.tap(str(R.string.btn_dialog_yes));
		assertTrue(host.top() instanceof LoginActivity);
		// The server still holds only Ride, because Hike was left and Swim was never created.
		assertEquals(1, server.groupsOf(AMY).size());
		assertEquals(ride, server.groupsOf(AMY).get(0).get("gid"));
	}

	// ---- helpers ----

	String str(int id) {
		return app.getString(id);
	}

	/**
	 * Turns alternating keys and values into a map. For example, form("a", "1", "b", "2") gives
	 * {a=1, b=2}. An odd count throws ArrayIndexOutOfBoundsException, and a repeated key keeps its
	 * last value.
	 */
	static HashMap<String, String> form(String... kv) {
		HashMap<String, String> p = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			p.put(kv[i], kv[i + 1]);
		}
		return p;
	}

	/** This phone's Login as its app's LoginTask sends it; returns the reply. */
	JSONObject loginReply(String phone) throws Exception {
		// Every account uses password 1234, matching setUp.
		return new JSONObject(Tool.sendHttpPostAndGetData(form("action", "Login", "v", ApiServer.todayV(), "phone", phone,
				"password", "1234", "modify", "0", "deviceID", "", "deviceType", "0"), API));
	}

	/** What another phone's app sends: the action's fields with that phone's mid, token and v. */
	JSONObject api(String phone, String... kv) throws Exception {
		// Each call costs an extra login request, which supplies that phone's current mid and
		// token.
		JSONObject me = loginReply(phone);
		HashMap<String, String> p = form(kv);
		// v, mid and token are put after kv, so they override any same keys passed in.
		p.put("v", ApiServer.todayV());
		p.put("mid", me.getJSONObject("member").getString("mid"));
		p.put("token", me.getString("token"));
		return new JSONObject(Tool.sendHttpPostAndGetData(p, API));
	}

	/** A group made on the owner's phone, these phones invited; returns its gid. */
	String group(String owner, String name, String... invited) throws Exception {
		// The reply carries the id as gID inside group.
		String gid = api(owner, "action", "Group_Add", "gName", name).getJSONObject("group").getString("gID");
		if (invited.length > 0) {
			// The invitees are joined into a JSON array. For example, (BEN, CAT) gives
			// ["0912000002","0912000003"].
			api(owner, "action", "Group_Invite", "gid", gid, "invitation", "[\"" + String.join("\",\"", invited) + "\"]");
		}
		return gid;
	}

	static String waypoint(String name, String lat, String lng) {
		// lat and lng go in unquoted as JSON numbers, and the message is empty.
		return "{\"mInfo\":[{\"mLatitude\":" + lat + ",\"mLongitude\":" + lng + ",\"mLocationName\":\"" + name + "\",\"mMessage\":\"\"}]}";
	}

	void answer(String phone, String gid, String agree) throws Exception {
		api(phone, "action", "Group_Invite_Answer", "gid", gid, "agree", agree);
	}

	String status(String phone, String gid) {
		for (Map<String, String> g : server.groupsOf(phone)) {
			if (g.get("gid").equals(gid)) {
				return g.get("status");
			}
		}
		// Returns null when the phone has no group with this gid.
		return null;
	}

	/** Closes the app's screens, logs this phone in as LoginTask does, and opens the group list as Menu3 does. */
	void open(String phone) throws Exception {
		// Backs out of every screen so the launch below starts fresh.
		while (host.top() != null) {
			host.back();
		}
		login(phone);
		host.launch(GroupListActivity.class);
		// The result of until is ignored, so open continues even if the adapter never appears.
		host.until(() -> ((ListView) host.find("listView_Group")).getAdapter() != null, 10000);
	}

	/** This phone logged in: AccountInfo as LoginTask writes it. */
	void login(String phone) throws Exception {
		JSONObject r = loginReply(phone);
		app.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE).edit().putBoolean("IsLogin", true)
				.putString("mid", r.getJSONObject("member").getString("mid")).putString("phone", phone)
				.putString("name", r.getJSONObject("member").getString("name")).putString("password", "1234")
				.putString("lasttime", r.getJSONObject("member").getString("lasttime")).putString("token", r.getString("token")).commit();
	}

	/** The full text of the shown view whose text contains part (a group row), or null. */
	String text(String part) {
		return text(host.screen(), part);
	}

	static String text(View v, String part) {
		// Only visible TextViews count. The first match in depth-first order wins.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().toString().contains(part)) {
			return ((TextView) v).getText().toString();
		}
		// For a leaf, the ViewGroup check ends the loop before any cast.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = text(((ViewGroup) v).getChildAt(i), part);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** The list row showing this group. */
	View row(String name) {
		View v = host.find(text(name));
		// Climbs until the view is a direct child of the ListView, which is the row itself.
		while (!(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/**
	 * The user pulls the list down: the layout calls its OnRefreshListener when its spinner
	 * animation ends, which needs drawn frames Robolectric does not make, so the call is made here.
	 */
	void pull() throws Exception {
		// Reads the layout's private listener by field name.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(host.find("swipeRefreshLayout"))).onRefresh();
		host.settle();
	}

	int count(String exact) {
		int n = 0;
		for (String line : host.dump().split("\n")) {
			// Counts only dump lines that end with the quoted exact text.
			n += line.endsWith("\"" + exact + "\"") ? 1 : 0;
		}
		return n;
	}

	/** Starts the location service as MainActivity does once the permissions are granted. */
	void startLocationService() {
		app.startService(new Intent(app, MyLocationService.class));
		// Settling lets the service start before the caller goes on.
		host.settle();
	}

	/** A location fix of this phone. */
	void fix(double lat, double lng) {
		host.gps(lat, lng);
	}

	GoogleMap map() {
		return host.map();
	}

	/** The points of the route line on the map (the newest line). */
	List<LatLng> route() {
		List<Polyline> lines = map().getPolylines();
		// With no lines this returns an empty list. Otherwise it takes the last polyline, the one
		// drawn most recently.
		return lines.isEmpty() ? new ArrayList<>() : lines.get(lines.size() - 1).getPoints();
	}

	static boolean near(LatLng p, double lat, double lng) {
		// Tolerance is 1e-4 degrees on each axis, about 11 m of latitude. For example, 24.99365
		// against 24.9936 passes.
		return Math.abs(p.latitude - lat) < 1e-4 && Math.abs(p.longitude - lng) < 1e-4;
	}

	Marker marker(String title) {
		// Returns the first marker with this exact title, or null if none has it.
		for (Marker m : map().getMarkers()) {
			if (title.equals(m.getTitle())) {
				return m;
			}
		}
		return null;
	}

	/** Types a place into the map's search box and presses Enter. */
	void search(String place) {
		host.type("et_Destination", place);
		host.enter("et_Destination");
	}

	void push(String status, String gid, String message) throws Exception {
		Map<String, String> data = new HashMap<>();
		data.put("status", status);
		data.put("gid", gid);
		// The message is URL-encoded, and the tests expect the app to show it decoded.
		data.put("message", URLEncoder.encode(message, "UTF-8"));
		new GcmStandIn("123456789012").deliver(data);
		host.settle();
	}
}
