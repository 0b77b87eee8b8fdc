/*
 * Robolectric tests of the Feeds screen opened from Menu4: paging, pull-to-refresh, my feeds,
 * search, posting, editing and deleting against an ApiServer used as the HTTP proxy. Each test
 * resets the image loader and the last GPS fix, adds two accounts and saves the first as logged
 * in. openFeeds launches MainActivity, waits for the login to store the server's token, starts
 * MyLocationService and opens FeedActivity, whose ListView rows the tests count. GPS fixes go
 * through host.gps, and posted feeds are checked both on the server and in the list.
 */
package com.galrovel.gcd3000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.galrovel.gcd3000.activity.AddNewFeedActivity;
import com.galrovel.gcd3000.activity.FeedActivity;
import com.galrovel.gcd3000.activity.MainActivity;
import com.galrovel.gcd3000.activity.MyLocationService;
import com.galrovel.gcd3000.data.GlobalResource;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.ApiServer;
import standin.Host;

/** Feeds (Menu4): list, my feeds, paging, refresh, search, post, edit and delete against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {
	/**
	 * The phone numbers double as account keys on the server and in AccountInfo.
	 */
	private static final String ME = "0912345678", OTHER = "0987654321";
	/**
	 * Post times are in seconds; posts are spaced from this so their order in the list is known.
	 */
	private final long now = System.currentTimeMillis() / 1000;
	private final Context app = RuntimeEnvironment.getApplication();
	private ApiServer server;
	private Host host;

	@Before
	public void accounts() throws Exception {
		// A fresh app process: no image loader set up and no location fix yet.
		stopImageLoader();
		// Empty last coordinates mean no location fix yet, so posting needs a fix from the test.
		GlobalResource.LastLat = "";
		GlobalResource.LastLong = "";
		server = new ApiServer().start().useAsHttpProxy();
		server.addAccount(ME, "pw1234", "Amy");
		server.addAccount(OTHER, "pw5678", "Bob");
		// Logged in earlier: the launch login renews the account data and fetches the token.
		prefs().edit().putBoolean("IsLogin", true).putString("phone", ME).putString("password", "pw1234").commit();
	}

	@After
	public void stop() throws Exception {
		host.end();
		stopImageLoader();
		server.stop();
	}

	private static void stopImageLoader() {
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
	}

	private void openFeeds() {
		host = new Host();
		host.launch(MainActivity.class);
		// The launch login stores the token only after the server answers, so the wait comes
		// before the token is compared with the server's.
		assertTrue(host.until(() -> !prefs().getString("token", "").isEmpty(), 20000));
		app.startService(new Intent(app, MyLocationService.class)); // as MainActivity does on its resume after the grant
		assertEquals(server.account(ME).get("token"), prefs().getString("token", ""));
		host.tap("img_Menu4");
		assertTrue(host.top() instanceof FeedActivity);
	}

	private ListView list() {
		return (ListView) host.top().findViewById(R.id.listView_Feed);
	}

	private int rows() {
		return list().getAdapter().getCount();
	}

	private String text(String id) {
		return ((TextView) host.find(id)).getText().toString();
	}

	/** Enter in the search box: the key goes down and up. */
	private void search(String key) {
		host.type("et_Search", key);
		host.enter("et_Search");
	}

	/** A fix of the phone's GPS, which MyLocationService broadcasts. */
	private void fix(double lat, double lng) {
		host.gps(lat, lng);
	}

	@Test
	public void listPagesAtTheEndRefreshesAndShowsMyFeeds() throws Exception {
		// 52 older posts plus "mine" make 53; the first page holds 50 with "mine", the newest, on
		// top.
		for (int i = 0; i < 52; i++) {
			server.addPost(OTHER, "old " + i, now - 10000 + i);
		}
		server.addPost(ME, "mine", now - 100);
		openFeeds();
		assertTrue(host.until(() -> rows() == 50, 10000));
		assertEquals("mine", text("tv_Message"));
		assertEquals("Amy", text("tv_Name"));

		// Scrolling to the last row loads the older posts of everyone.
		list().setSelection(49);
		assertTrue(host.until(() -> rows() == 53, 10000));
		list().setSelection(52);
		host.settle();
		assertEquals("old 0", text("tv_Message"));

		server.addPost(OTHER, "fresh", now);
		// SwipeRefreshLayout keeps its listener in the private field mListener; calling onRefresh
		// on it stands for a pull gesture and reloads the first page of 50 with "fresh" on top.
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(host.find("swipeRefreshLayout"))).onRefresh();
		assertTrue(host.until(() -> rows() == 50 && "fresh".equals(text("tv_Message")), 10000));

		host.tap("btn_MyFeeds");
		// My feeds shows only the logged-in account's post.
		assertTrue(host.until(() -> rows() == 1 && "mine".equals(text("tv_Message")), 10000));
	}

	@Test
	public void aDeleteGoesThroughWhenTheLastRowLoadsTheNextPageMeanwhile() {
		// 60 other posts and "mine" make 61, so a next page still exists when row 49 is scrolled
		// to.
		for (int i = 0; i < 60; i++) {
			server.addPost(OTHER, "old " + i, now - 10000 + i);
		}
		server.addPost(ME, "mine", now - 100);
		openFeeds();
		assertTrue(host.until(() -> rows() == 50, 10000));
		host.tap("img_edit");
		host.find(app.getString(R.string.action_delete)).performClick();
		// The next-page load starts before the delete is answered; both must land, leaving 60 rows
		// and 60 posts on the server.
		host.scroll("listView_Feed", 49); // before the delete's answer
		assertTrue(host.until(() -> rows() == 60 && server.feeds().size() == 60, 10000));
	}

	@Test
	public void searchByKeyWordAndAnEmptySearchShowsAllAgain() {
		server.addPost(OTHER, "Sunset at the pier", now - 300);
		server.addPost(ME, "Lunch", now - 200);
		server.addPost(OTHER, "Rain", now - 100);
		openFeeds();
		assertTrue(host.until(() -> rows() == 3, 10000));

		// The lowercase key finds "Sunset at the pier", so the search ignores case.
		search("sunset");
		assertTrue(host.until(() -> rows() == 1 && "Sunset at the pier".equals(text("tv_Message")), 10000));

		// An empty search lists the posts again, each once.
		search("");
		assertTrue(host.until(() -> rows() == 3 && "Rain".equals(text("tv_Message")), 10000));
	}

	@Test
	public void postWithTextPictureAndPlaceShowsInTheListWithItsPhoto() throws Exception {
		openFeeds();
		host.tap("img_add");
		assertTrue(host.top() instanceof AddNewFeedActivity);

		// Submitting with no text, then with text but no location fix, only shows a dialog each
		// time and posts nothing.
		host.tap("tv_submit");
		assertNotNull(host.find(app.getString(R.string.dialog_fill_message)));
		host.back();
		host.type("et_Message", "Sunny day\nat the lake");
		host.tap("tv_submit");
		assertNotNull(host.find(app.getString(R.string.dialog_no_location_info)));
		host.back();
		assertTrue(server.feeds().isEmpty());

		host.tap("img_camera");
		// host.outside collects intents sent outside the app; the last one must be the camera
		// capture request.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, host.outside.get(host.outside.size() - 1).getAction());
		host.photo(90, 60, Color.WHITE); // the camera writes its photo to the file the app hands it
		assertNotNull(((ImageView) host.find("img_takePic")).getDrawable());

		fix(25.033, 121.5654);
		// The place is shown after five spaces with coordinates to five decimals, so 25.033
		// becomes 25.03300.
		assertTrue(text("tv_dateTimeLocation").endsWith("     25.03300, 121.56540"));
		host.tap("tv_submit");
		assertTrue(host.until(() -> host.top() instanceof FeedActivity, 10000));

		List<Map<String, Object>> feeds = server.feeds();
		assertEquals(1, feeds.size());
		Map<String, Object> post = feeds.get(0);
		assertEquals(prefs().getString("mid", ""), post.get("mid"));
		assertEquals("25.033", post.get("Lat"));
		assertEquals("121.5654", post.get("Long"));
		assertEquals("25.03300, 121.56540", post.get("dName"));
		byte[] photo = (byte[]) post.get("photo");
		// Read little-endian, 0xd8ff means the photo's first bytes are FF D8, the JPEG
		// start-of-image marker.
		assertEquals(0xd8ff, (photo[1] & 0xff) << 8 | photo[0] & 0xff);

		assertTrue(host.until(() -> rows() == 1 && "Sunny day\nat the lake".equals(text("tv_Message")), 10000));
		assertEquals("Amy", text("tv_Name"));
		assertTrue(text("tv_DateTime").endsWith("     25.03300, 121.56540"));
		// The photo is fetched back from the URL the server gave and shown in the row.
		String url = (String) post.get("photoUrl");
		assertTrue(host.until(() -> shows(((ImageView) host.find("img_Picture")).getDrawable(), url), 15000));
		// The disk-cached copy of the photo URL must hold the exact bytes the app uploaded.
		assertArrayEquals(photo, Files.readAllBytes(ImageLoader.getInstance().getDiskCache().get(url).toPath()));
	}

	@Test
	public void aPostWithABackslashKeepsItsText() {
		openFeeds();
		host.tap("img_add");
		host.type("et_Message", "Photos are in D:\\trips");
		fix(25.033, 121.5654);
		host.tap("tv_submit");
		assertTrue(host.until(() -> host.top() instanceof FeedActivity, 10000));
		// The backslash must reach the server unchanged, not dropped or doubled.
		assertEquals("Photos are in D:\\trips", server.feeds().get(0).get("message"));
	}

	/** The image view shows the picture the image loader fetched from this URL. */
	private static boolean shows(Drawable d, String url) {
		return d instanceof BitmapDrawable && MemoryCacheUtils.findCachedBitmapsForImageUri(url,
				ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) d).getBitmap());
	}

	@Test
	public void editAndDeleteAnOwnFeedFromTheActionSheet() {
		server.addPost(OTHER, "not mine", now - 200);
		int id = server.addPost(ME, "first text", now - 100);
		openFeeds();
		assertTrue(host.until(() -> rows() == 2 && "first text".equals(text("tv_Message")), 10000));

		host.tap("img_edit");
		host.tap(app.getString(R.string.action_edit));
		assertTrue(host.top() instanceof AddNewFeedActivity);
		assertEquals("first text", text("et_Message"));
		host.type("et_Message", "edited text");
		fix(24.1477, 120.6736);
		host.tap("tv_submit");
		assertTrue(host.until(() -> host.top() instanceof FeedActivity, 10000));
		// The edited post is second in the server's list and keeps its postID, so the edit updated
		// it rather than adding a post.
		assertEquals("edited text", server.feeds().get(1).get("message"));
		assertEquals(id, server.feeds().get(1).get("postID"));
		assertTrue(host.until(() -> rows() == 2 && "edited text".equals(text("tv_Message")), 10000));

		host.tap("img_edit");
		host.tap(app.getString(R.string.action_delete));
		// Deleting removes the post both from the list and from the server, leaving only the other
		// account's post.
		assertTrue(host.until(() -> rows() == 1 && server.feeds().size() == 1, 10000));
		assertEquals("not mine", text("tv_Message"));
		// Only own posts carry the edit icon.
		assertNull(host.find("img_edit"));
	}
}
