/*
 * Robolectric tests of the POI report flow against a local ApiServer acting as HTTP proxy. A
 * position is set on MapsActivity, either by a GPS fix or by a map tap. The five attributes are
 * chosen in TypeActivity, pictures are attached through camera and album results, and the upload
 * is checked in server.reports(). setUp marks the account logged in with an empty token, and
 * openMaps waits for MainActivity's launch login to fill it. Further tests cover refused and
 * approximate location permission, a back press during upload and a picture limit of three.
 */
package com.galrovel.gcd3000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import com.galrovel.gcd3000.activity.MainActivity;
import com.galrovel.gcd3000.galrovel.activity.MapsActivity;
import com.galrovel.gcd3000.galrovel.activity.TypeActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import standin.ApiServer;
import standin.Host;

/** Job 31 (POI report): Menu2 → MapsActivity → Next → TypeActivity → Upload, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class PoiReportJobsTest {
	/**
	 * These must match the account added in setUp and the login in logInOnAnotherPhone.
	 */
	private static final String PHONE = "0912345678", PASSWORD = "1234";
	private final Context app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = new ApiServer().start().useAsHttpProxy();
		String mid = server.addAccount(PHONE, PASSWORD, "Ann");
		// token and lasttime start empty. The app fills the token when it logs in at launch.
		app.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE).edit().putBoolean("IsLogin", true)
				.putString("mid", mid).putString("phone", PHONE).putString("name", "Ann")
				.putString("password", PASSWORD).putString("lasttime", "").putString("token", "").commit();
	}

	@After
	public void tearDown() throws Exception {
		host.end();
		server.stop();
	}

	@Test
	public void reportAtOwnPositionWithTwoPictures() throws Exception {
		openMaps();
		host.gps(25.0478, 121.517);
		// The fix places a single marker at this phone's position.
		assertTrue(host.until(() -> map().getMarkers().size() == 1, 5000));
		openTypeAndChooseAll();

		Activity type = host.top();
		host.tap("btnAdd");
		host.tap("Take a photo");
		Intent camera = lastOutside(MediaStore.ACTION_IMAGE_CAPTURE);
		// The photo URI comes from the camera request, and a 64×48 PNG is written there as a
		// camera would.
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream os = app.getContentResolver().openOutputStream(photo)) {
			os.write(png(64, 48));
		}
		// A camera result carries no data, because the picture is already at EXTRA_OUTPUT.
		shadowOf(type).receiveResult(camera, Activity.RESULT_OK, null);
		host.settle();
		host.tap("OK"); // "Add a picture": the photo just taken is picked in the album
		// The album returns the new photo plus street.png, two pictures out of three allowed.
		ClipData picks = ClipData.newRawUri("", photo);
		picks.addItem(new ClipData.Item(picture("street.png")));
		pickInAlbum(type, picks);
		assertNotNull(host.dump(), host.find("2 / 3 張"));

		host.tap("btnSend");
		assertTrue(host.until(() -> host.find("Upload successful.") != null, 10000));
		host.tap("OK");
		assertTrue(host.until(() -> host.top() instanceof MapsActivity, 5000));
		List<Map<String, Object>> reports = server.reports();
		assertEquals(1, reports.size());
		Map<String, Object> r = reports.get(0);
		assertEquals(PHONE, r.get("phone"));
		// The choices made in openTypeAndChooseAll arrive as 0/0/1/0/100.
		assertEquals("0/0/1/0/100", r.get("action") + "/" + r.get("type") + "/" + r.get("position") + "/" + r.get("dir") + "/" + r.get("speed"));
		assertEquals(25.0478, Double.parseDouble((String) r.get("latitude")), 1e-9);
		assertEquals(121.517, Double.parseDouble((String) r.get("longitude")), 1e-9);
		assertEquals(2, ((List<?>) r.get("images")).size());
	}

	@Test
	public void reportAtTappedMapPositionWithoutPicture() throws Exception {
		openMaps();
		// A map tap sets the marker with no GPS fix needed.
		map().performMapClick(new LatLng(24.1477, 120.6736));
		assertEquals(1, map().getMarkers().size());
		openTypeAndChooseAll();
		host.tap("btnSend");
		assertTrue(host.until(() -> host.find("Upload successful.") != null, 10000));
		Map<String, Object> r = server.reports().get(0);
		assertEquals("24.1477,120.6736", r.get("latitude") + "," + r.get("longitude"));
		assertTrue(((List<?>) r.get("images")).isEmpty());
	}

	@Test
	public void refusedLocationPermissionShowsTheMapsDialogAndClosesTheMap() {
		host.launch(MainActivity.class);
		// The user withdraws location in the phone's settings, then refuses it when the map asks.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// With this false, Host refuses the map's permission request.
		host.allowPermissions = false;
		host.tap("img_Menu2");
		Activity maps = host.top();
		assertTrue(maps instanceof MapsActivity);
		assertNotNull(host.dump(), host.find("Location permission is required to show the map."));
		// No location listener may be registered while permission is refused.
		assertFalse(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.getLocationUpdateListeners().iterator().hasNext());
		host.tap("OK");
		assertTrue(maps.isFinishing());
	}

	@Test
	public void approximateLocationAloneIsEnoughForTheMap() {
		host.launch(MainActivity.class);
		// The user turns location to approximate in the phone's settings, and keeps it so if asked.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		host.allowPermissions = false;
		host.tap("img_Menu2");
		assertTrue(host.top() instanceof MapsActivity);
		host.gps(25.0478, 121.517);
		assertTrue(host.dump(), host.until(() -> map().getMarkers().size() == 1, 5000));
	}

	@Test
	public void backWhileTheReportIsSentLeavesNoDialogBehind() throws Exception {
		openMaps();
		map().performMapClick(new LatLng(24.1477, 120.6736));
		openTypeAndChooseAll();
		// performClick starts the upload without settling, so the back press arrives while the
		// report is on its way.
		host.find("btnSend").performClick();
		host.back(); // while the report is on its way
		assertTrue(host.until(() -> server.reports().size() == 1, 10000));
		host.settle();
		assertTrue(host.top() instanceof MapsActivity);
		// The report still reaches the server, but no success dialog is left over MapsActivity.
		assertNull(host.dump(), host.find("Upload successful."));
	}

	@Test
	public void moreThanThreePicturesAreRefusedAndARefusedReportShowsTheServerError() throws Exception {
		openMaps();
		map().performMapClick(new LatLng(22.6273, 120.3014));
		openTypeAndChooseAll();
		Activity type = host.top();
		host.tap("btnAdd");
		host.tap("Choose a picture");
		ClipData picks = ClipData.newRawUri("", picture("a.png"));
		for (String name : new String[] {"b.png", "c.png", "d.png"}) {
			picks.addItem(new ClipData.Item(picture(name)));
		}
		// Four pictures exceed the limit, so the whole pick is refused and the count stays 0 / 3.
		pickInAlbum(type, picks);
		assertEquals("At most 3 pictures.", ShadowToast.getTextOfLatestToast());
		assertNotNull(host.dump(), host.find("0 / 3 張"));

		logInOnAnotherPhone(); // a forced login there replaces the token this phone holds
		host.tap("btnSend");
		// The server's error text is shown, the screen stays on TypeActivity and nothing is
		// stored.
		assertTrue(host.until(() -> host.find("Missing parameters.") != null, 10000));
		host.tap("OK");
		assertTrue(host.top() instanceof TypeActivity);
		assertTrue(server.reports().isEmpty());
	}

	// ---- the user's and the phone's part ----

	/** Main (logged in: the launch login has fetched the token) → Menu2. */
	private void openMaps() {
		host.launch(MainActivity.class);
		SharedPreferences account = app.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
		// Menu2 is tapped only once the launch login has stored a token.
		assertTrue(host.until(() -> !account.getString("token", "").isEmpty(), 10000));
		host.tap("img_Menu2");
		assertTrue(host.dump(), host.top() instanceof MapsActivity);
	}

	private GoogleMap map() {
		return host.map();
	}

	private void openTypeAndChooseAll() {
		host.tap("btnNext");
		assertTrue(host.dump(), host.top() instanceof TypeActivity);
		String[][] choices = {{"Action", "Add"}, {"Type", "Fixed camera"}, {"Position", "Highway"},
				{"Direction", "Forward"}, {"Speed limit", "100km"}};
		for (String[] c : choices) {
			host.tap(c[0]);
			host.tap(c[1]);
		}
		assertNotNull(host.dump(), host.find("100km")); // the row shows the choice just made
	}

	private Intent lastOutside(String action) {
		Intent last = host.outside.get(host.outside.size() - 1);
		// A chooser is unwrapped only to check the action. The outer intent is returned so
		// receiveResult matches the request as it was sent.
		Intent wanted = Intent.ACTION_CHOOSER.equals(last.getAction()) ? last.getParcelableExtra(Intent.EXTRA_INTENT) : last;
		assertEquals(action, wanted.getAction());
		return last;
	}

	/** The album app hands back the picked pictures. */
	private void pickInAlbum(Activity type, ClipData picks) {
		Intent request = lastOutside(Intent.ACTION_GET_CONTENT);
		Intent result = new Intent();
		result.setClipData(picks);
		shadowOf(type).receiveResult(request, Activity.RESULT_OK, result);
		host.settle();
	}

	/** A picture in the phone's album. */
	private Uri picture(String name) throws Exception {
		// The file goes into the external cache dir, and the album hands it back as a file Uri.
		File f = new File(app.getExternalCacheDir(), name);
		Files.write(f.toPath(), png(30, 40));
		return Uri.fromFile(f);
	}

	private static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Produces a blank RGB image of w by h pixels as PNG bytes.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private void logInOnAnotherPhone() throws Exception {
		// This login goes straight through the proxy port rather than through Tool. modify=3 with
		// a different deviceID replaces this phone's token.
		HttpURLConnection c = (HttpURLConnection) new URL(ApiServer.APP_BASE + "/api/api.php")
				.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port())));
		c.setDoOutput(true);
		c.getOutputStream().write(("action=Login&modify=3&deviceID=other&phone=" + PHONE + "&password=" + PASSWORD
				+ "&v=" + ApiServer.todayV()).getBytes(StandardCharsets.UTF_8));
		// A 200 response shows the server accepted the login before the test goes on.
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}
}
