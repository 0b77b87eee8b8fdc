/*
 * The start command's host: opens the app's launcher activity under Robolectric, as the phone
 * would, with the server replacement (ApiServer) behind the JVM's proxy settings and the road-alert
 * device (DeviceStandIn) paired and in range, so the app connects to it. It prints the
 * screen's views and texts, writes a PNG of it (target/screen.png), then reads a user's commands
 * from standard input, one a line:
 *   show | tap <id name, text, or id@row text> | longtap <id name or text> | type <id name> <text or number>
 *   enter <id name> | scroll <list id> <row> | menu <item title> | back | launch | wait <seconds>
 *   gps <lat> <lng> | maptap <lat> <lng> | photo | cover jmgb | cover hp9
 *   sms <phone> | contact <name> <number> | push <status> <gid> <message> | notification | quit
 * Run: mvn -q test-compile </dev/null && mvn -q exec:java -Dexec.mainClass=standin.Launcher -Dexec.classpathScope=test
 * (the build's aapt step would take the commands from standard input, hence the two steps)
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import com.google.android.gms.maps.model.LatLng;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceStandIn.Link.class)
public class Launcher {
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.setProperty("robolectric.createActivityContexts", "true"); // each activity its own context, as on a phone
		Result r = JUnitCore.runClasses(Launcher.class);
		r.getFailures().forEach(f -> System.out.println(f.getTrace()));
		// Robolectric leaves non-daemon threads behind: exec:java would wait for them forever
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		ApiServer server = new ApiServer();
		server.start();
		server.useAsHttpProxy();
		server.setFirmwareVersion("1.0.0.99"); // newer than the device's 1.0.0.98, as the server's DB is newer than the device's
		TlsFront front = new TlsFront(server).start(); // HTTPS hosts, and the phone's TLS provider
		DeviceStandIn.attach(true, true); // bonded, and saved as the app's device: MainActivity connects on resume
		ContactsStandIn contacts = ContactsStandIn.install();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
		Host host = new Host();
		host.launch(launcher);
		show(host);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split(" ", 3);
			try {
				switch (w[0]) {
				case "quit":
					front.stop();
					server.stop();
					return;
				case "show":
					break;
				case "tap":
					host.tap(line.trim().substring(4));
					break;
				case "longtap":
					host.longTap(line.trim().substring(8));
					break;
				case "menu":
					host.menu(line.trim().substring(5));
					break;
				case "scroll":
					host.scroll(w[1], Integer.parseInt(w[2]));
					break;
				case "launch":
					host.launch(launcher);
					break;
				case "gps":
					host.gps(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
					break;
				case "maptap":
					host.map().performMapClick(new LatLng(Double.parseDouble(w[1]), Double.parseDouble(w[2])));
					host.settle();
					break;
				case "photo":
					host.photo(64, 48, Color.rgb(70, 130, 180));
					break;
				case "cover":
					boolean hp9 = "hp9".equals(w[1]);
					new CoverStandIn(hp9, hp9 ? "LD-HP9" : "LD-COVER", hp9 ? "00:11:22:33:44:55" : "A1:03:5C:00:00:01",
							hp9 ? "LDTW-25010101" : "JMGB240101").start();
					continue;
				case "type":
					host.type(w[1], w.length > 2 ? w[2] : "");
					break;
				case "enter":
					host.enter(w[1]);
					break;
				case "back":
					host.back();
					break;
				case "contact":
					contacts.add(w[1], w[2]);
					continue;
				case "push":
					Map<String, String> data = new HashMap<>();
					String[] p = line.trim().split(" ", 4);
					data.put("status", p[1]);
					data.put("gid", p[2]);
					data.put("message", URLEncoder.encode(p.length > 3 ? p[3] : "", "UTF-8"));
					new GcmStandIn("123456789012").deliver(data);
					host.settle();
					break;
				case "notification":
					List<Notification> shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
							.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
					shown.get(shown.size() - 1).contentIntent.send();
					host.settle();
					break;
				case "sms":
					System.out.println("SMS code: " + server.smsCode(w[1]));
					continue;
				case "wait":
					host.until(() -> false, Long.parseLong(w[1]) * 1000);
					break;
				default:
					continue;
				}
			} catch (RuntimeException e) {
				System.out.println("! " + e.getMessage());
			}
			show(host);
		}
		front.stop();
		server.stop();
	}

	private static void show(Host host) throws Exception {
		System.out.print(host.dump());
		View root = host.screen();
		if (root == null || root.getWidth() == 0) {
			return;
		}
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("build.dir", "target"), "screen.png"))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
