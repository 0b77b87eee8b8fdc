/*
 * Robolectric tests of the two cover firmware update flows started from BTUpload, and of the
 * network screen shown before them. Each test starts an ApiServer used as the HTTP proxy with a
 * TlsFront in front of it, and may start a CoverStandIn that takes the app's Bluetooth link
 * through the DeviceStandIn.Link shadow. A Host drives the screens by view id or text, and each
 * flow ends by reading the text of the view named "message". The JMGB path taps through network,
 * power and update-mode screens; the HP9 path picks the cover's row from a search.
 */
package com.galrovel.gcd3000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.TextView;
import com.galrovel.gcd3000.galrovel.activity.BTUpload;
import com.galrovel.gcd3000.galrovel.cover.activity.CoverUpdateActivity;
import com.galrovel.gcd3000.galrovel.cover.activity.CoverUpdateHP9Activity;
import com.galrovel.gcd3000.galrovel.cover.activity.NetworkStatusActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.ApiServer;
import standin.CoverStandIn;
import standin.DeviceStandIn;
import standin.Host;
import standin.TlsFront;

/** Jobs 29, 30 and 32: the cover firmware updates from BTUpload, and the network check before them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceStandIn.Link.class)
public class CoverUpdateJobsTest {
	/**
	 * Upper bound in milliseconds passed to every host.until wait in this class.
	 */
	private static final long LIMIT = 60_000;
	private ApiServer server;
	private TlsFront front;
	private CoverStandIn cover;
	private final Host host = new Host();

	@Before
	public void setUp() throws Exception {
		// The TlsFront wraps this server, so the server starts first; tearDown stops them in the
		// reverse order.
		server = new ApiServer().start().useAsHttpProxy();
		front = new TlsFront(server).start();
		// the phone's Bluetooth is on and the app was granted its permissions at first launch
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
	}

	@After
	public void tearDown() throws Exception {
		// The Host is ended before the cover and servers stop, so no screen is still talking to
		// them when they go away.
		host.end();
		if (cover != null) {
			cover.stop();
		}
		front.stop();
		server.stop();
	}

	@Test
	public void jmgbCoverGetsTheServersImageThenIsLatest() {
		// The first flag is false here and true for the HP9 cover; the last argument is the
		// firmware version the cover reports before any update.
		cover = new CoverStandIn(false, "LD-COVER", "A1:03:5C:00:00:01", "JMGB240101").start();
		assertEquals("Cover update completed.", updateJmgb());
		// The server's file carries a two-byte trailer the cover never receives, so the cover's
		// image is compared with the file minus its last two bytes.
		assertArrayEquals(image(server.coverFile()), cover.image());
		assertEquals("JMGB250301", cover.version());
		host.tap("OK");
		assertFalse(host.top() instanceof CoverUpdateActivity);

		// A cover already on the server's version must get no packet at all, so the count from the
		// first update must stay the same.
		int received = cover.packets();
		assertEquals("The cover firmware is already the latest version.", updateJmgb());
		assertEquals(received, cover.packets());
	}

	@Test
	public void hp9CoverUpdatesOnlyToANewerVersion() {
		cover = new CoverStandIn(true, "LD-HP9", "00:11:22:33:44:55", "LDTW-25010101").start();
		assertEquals("HP9 cover update completed.", updateHp9());
		assertEquals("Server version: LDTW-25030102", shown(R.id.cu_tv_server_version));
		assertEquals("Device version: LDTW-25010101", shown(R.id.cu_tv_device_version));
		assertArrayEquals(image(server.hp9File()), cover.image());
		host.tap("OK");
		assertFalse(host.top() instanceof CoverUpdateHP9Activity);

		// The server's version now has the same day part as the cover's new one but a lower final
		// number, so no update runs and the cover keeps its version.
		server.setHp9Version("LDTW-25030101"); // same day as the cover's, lower number
		assertEquals("The HP9 cover firmware is already the latest version.", updateHp9());
		assertEquals("LDTW-25030102", cover.version());
	}

	@Test
	public void offlineShowsTheOfflineImageAndNoNext() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network counts as offline, so the network screen must show its offline text
		// and image and no next button.
		shadowOf(cm).setActiveNetworkInfo(null);
		host.launch(BTUpload.class);
		host.tap("btu_ll_updateFW_coverDevice");
		assertTrue(host.top() instanceof NetworkStatusActivity);
		assertEquals("No network connection. Please connect to the internet.", text("nw_tv_instruct"));
		assertNull(host.find("nw_btn_nextStep"));
		ImageView image = (ImageView) host.find("nw_iv_networkImage");
		// Universal Image Loader's URI form for a drawable resource; the memory-cache lookup
		// proves the shown bitmap was loaded from this URI.
		String offline = "drawable://" + R.drawable.cover_network_off;
		assertTrue(host.until(() -> image.getDrawable() instanceof BitmapDrawable && MemoryCacheUtils
				.findCachedBitmapsForImageUri(offline, ImageLoader.getInstance().getMemoryCache())
				.contains(((BitmapDrawable) image.getDrawable()).getBitmap()), LIMIT));
		host.tap("nw_btn_previous");
		assertTrue(host.top() instanceof BTUpload);
	}

	@Test
	public void aWrongCrcTrailerSendsNothingAndANakedBlockIsSentAgain() {
		cover = new CoverStandIn(false, "LD-COVER", "A1:03:5C:00:00:01", "JMGB240101").start();
		// With a wrong trailer the app reports the cover as already latest and sends no packet,
		// leaving the cover's image empty.
		server.setCoverTrailerWrong(true);
		assertEquals("The cover firmware is already the latest version.", updateJmgb());
		assertEquals(0, cover.packets());
		assertEquals(0, cover.image().length);
		host.tap("OK");

		server.setCoverTrailerWrong(false);
		// The cover rejects block 3 once; the app must send it again, so more packets arrive than
		// the file's blocks and the image still matches.
		cover.nakOnce(3);
		assertEquals("Cover update completed.", updateJmgb());
		assertTrue(cover.packets() > 16); // 2000 bytes make 16 blocks of 128; block 3 came again
		assertArrayEquals(image(server.coverFile()), cover.image());
	}

	@Test
	public void jmgbUpdateIgnoresAnotherDevicesBond() {
		cover = new CoverStandIn(false, "LD-COVER", "A1:03:5C:00:00:01", "JMGB240101").start();
		host.launch(BTUpload.class);
		host.tap("btu_ll_updateFW_coverDevice");
		host.tap("nw_btn_nextStep");
		host.tap("cp_btn_nextStep");
		host.tap("um_btn_nextStep");
		// the cover's link is up: its firmware is being downloaded or sent
		assertTrue(host.until(() -> shown(R.id.cu_tv_status).matches("Downloading firmware…|Updating cover firmware…"), LIMIT));
		// A bond change of another device, arriving while the cover's transfer runs, must not stop
		// or restart it.
		headset(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		assertEquals("Cover update completed.", result());
	}

	@Test
	public void hp9UpdateReadsAVersionInTwoPiecesAndIgnoresAnotherDevice() {
		cover = new CoverStandIn(true, "LD-HP9", "00:11:22:33:44:55", "LDTW-25010101").start();
		cover.versionInTwo();
		host.launch(BTUpload.class);
		host.tap("btu_ll_updateFW_coverDeviceHP9");
		assertTrue(host.until(() -> host.find("LD-HP9") != null, LIMIT));
		host.tap("LD-HP9");
		// host.dump() is only the failure message, shown if no packet reaches the cover in time.
		assertTrue(host.dump(), host.until(() -> cover.packets() > 0, LIMIT));
		headset(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		headset(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		assertEquals("HP9 cover update completed.", result());
		// The cover, reporting its version in two pieces, still gets exactly three packets, so
		// neither the headset's disconnect nor its bond restarted the transfer.
		assertEquals(3, cover.packets()); // each block once: the transfer was not started again
	}

	/** The phone reports that a headset paired with it lost its link, or bonded. */
	private static void headset(String action) {
		// The headset's address differs from both covers' addresses, so these broadcasts concern a
		// device the update is not using.
		BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1B:66:00:00:07");
		shadowOf(headset).setBondState(BluetoothDevice.BOND_BONDED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, headset)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
	}

	/** BTUpload → network check → power → update mode → update; the text of the dialog it ends with. */
	private String updateJmgb() {
		host.launch(BTUpload.class);
		host.tap("btu_ll_updateFW_coverDevice");
		host.tap("nw_btn_nextStep");
		host.tap("cp_btn_nextStep");
		host.tap("um_btn_nextStep");
		return result();
	}

	/** BTUpload → search → the cover's row → update; the text of the dialog it ends with. */
	private String updateHp9() {
		host.launch(BTUpload.class);
		host.tap("btu_ll_updateFW_coverDeviceHP9");
		assertTrue(host.until(() -> host.find("LD-HP9") != null, LIMIT));
		host.tap("LD-HP9");
		return result();
	}

	private String result() {
		// Waits until a view found by "message" exists, which is where each update flow's closing
		// dialog puts its text.
		assertTrue(host.dump(), host.until(() -> host.find("message") != null, LIMIT));
		return text("message");
	}

	private String text(String id) {
		return ((TextView) host.find(id)).getText().toString();
	}

	/** A text of the screen under the dialog. */
	private String shown(int id) {
		// Reads from the top activity's own views by resource id, not from the dialog found by
		// "message".
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	/**
	 * A file of n bytes gives an image of n − 2 bytes.
	 */
	private static byte[] image(byte[] file) {
		return Arrays.copyOf(file, file.length - 2);
	}
}
