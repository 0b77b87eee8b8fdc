/*
 * Stand-in for the Android host (the phone's system and its user) under Robolectric, which is the
 * app's host here: it starts activities as the system would, follows the intents they start
 * (CLEAR_TOP, NO_HISTORY), runs the services the app starts until it stops them (an IntentService
 * for each intent), answers permission requests (allowed unless told otherwise), reports GPS fixes,
 * answers camera and album requests with a picture, presses back, and finds, taps, long-taps,
 * scrolls and types into the views on screen, dialogs and options menus included, as a user
 * would; Receivers hands a registered receiver the context that registered it. Used by the start
 * command (Launcher) and by the tests.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Fragment;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class Host {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Boolean> noHistory = new ArrayList<>();
	private final List<Object> answered = new ArrayList<>();
	/** Intents the app started for other apps (a call, a camera, a chooser), oldest first. */
	public final List<Intent> outside = new ArrayList<>();
	/** What the user answers to the app's permission requests. */
	public boolean allowPermissions = true;
	/** The next permission request is interrupted: the app gets empty arrays, as on a phone. */
	public boolean interruptPermissions;
	/** The services the app started and has not stopped, by class name. */
	private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	private int startId;
	/** The GPS clock of the fixes reported (ms): a minute between two fixes. */
	private long gpsClock = 1_000_000;
	private int toastsShown;
	/** The phone's shared storage: one folder for the run (FileProvider reads its roots once), with the public folders (Pictures...) inside it as on a phone. */
	private static java.nio.file.Path storage;

	public Host() {
		try {
			if (storage == null) storage = java.nio.file.Files.createTempDirectory("phone-storage");
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(storage);
		org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(storage);
	}

	/** Starts the app as the launcher does. */
	public Activity launch(Class<? extends Activity> cls) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), cls);
		push(intent);
		settle();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	private void push(Intent intent) {
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().getClass() == cls) {
					while (stack.size() > i + 1) {
						pop();
					}
					if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
						ActivityController<? extends Activity> c = stack.get(i);
						c.get().setIntent(intent);
						c.newIntent(intent).resume();
						return;
					}
					pop(); // standard launch mode: that instance is finished and a new one is started
					break;
				}
			}
		}
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null && !below.get().isFinishing()) {
			below.pause();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(c);
		noHistory.add((intent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
		c.setup();
		if (below != null && !below.get().isFinishing()) {
			below.stop();
		}
	}

	private void pop() {
		int i = stack.size() - 1;
		ActivityController<? extends Activity> c = stack.remove(i);
		noHistory.remove(i);
		c.pause().stop().destroy();
	}

	/** Runs the main looper, lets background work end, and follows started and finished activities. */
	public boolean until(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			step();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Lets the app run until it has been quiet for a moment. */
	public void settle() {
		until(() -> false, 1500);
	}

	private void step() {
		shadowOf(Looper.getMainLooper()).idle();
		Activity a = top();
		ShadowActivity.PermissionsRequest request = a == null ? null : shadowOf(a).getLastRequestedPermission();
		if (request != null && !answered.contains(request)) {
			answered.add(request);
			int[] results = new int[request.requestedPermissions.length];
			if (allowPermissions && !interruptPermissions) {
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
			} else {
				java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
			}
			if (interruptPermissions) {
				interruptPermissions = false;
				a.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
			} else {
				a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		runServices();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (next.getComponent() == null) {
				outside.add(next); // a call, a camera or a chooser: not one of the app's screens
				continue;
			}
			int top = stack.size() - 1;
			boolean dropTop = top >= 0 && noHistory.get(top);
			push(next);
			if (dropTop && stack.size() > top + 1) {
				stack.get(top).get().finish();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		boolean popped = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				ActivityController<? extends Activity> c = stack.remove(i);
				noHistory.remove(i);
				c.pause().stop().destroy();
				popped = true;
			}
		}
		if (popped && !stack.isEmpty()) {
			ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
			c.restart().resume();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * As the system: runs each service the app started (one instance a class, listed among the
	 * running services, a start command for each start; an IntentService handles its intent and
	 * ends), and ends those the app stopped.
	 */
	@SuppressWarnings("unchecked")
	private void runServices() {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> cls;
			try {
				cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			if (IntentService.class.isAssignableFrom(cls)) {
				Robolectric.buildIntentService((Class<? extends IntentService>) cls, i).create().handleIntent().destroy();
				continue;
			}
			ServiceController<? extends Service> c = running.get(cls.getName());
			if (c == null) {
				running.put(cls.getName(), c = Robolectric.buildService(cls, i).create());
				listRunning();
			}
			c.withIntent(i).startCommand(0, ++startId);
		}
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
			ServiceController<? extends Service> c = running.remove(i.getComponent().getClassName());
			if (c != null) {
				c.destroy();
				listRunning();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void listRunning() {
		List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
		for (ServiceController<? extends Service> c : running.values()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new android.content.ComponentName(c.get(), c.get().getClass());
			infos.add(info);
		}
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
	}

	/**
	 * The app's process ends, as when the user swipes the app away: its screens close, top first,
	 * and the threads still running its code are interrupted and awaited (up to 5 s); what they
	 * post to the main looper dies with it. Robolectric keeps the app's classes, statics and main
	 * looper from one test to the next, so a test calls this first in its cleanup.
	 */
	public void end() throws InterruptedException {
		for (Activity a; (a = top()) != null;) {
			a.finish();
			Activity closing = a;
			until(() -> top() != closing, 5000);
		}
		running.values().forEach(ServiceController::destroy);
		running.clear();
		listRunning();
		appThreads().forEach(Thread::interrupt);
		for (long end = System.currentTimeMillis() + 5000; !appThreads().isEmpty() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
	}

	/** Live threads, other than this one and the stand-ins', whose stack holds the app's code. */
	private static List<Thread> appThreads() {
		List<Thread> app = new ArrayList<>();
		Thread.getAllStackTraces().forEach((t, stack) -> {
			if (t != Thread.currentThread() && java.util.Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith("com.galrovel."))
					&& java.util.Arrays.stream(stack).noneMatch(f -> f.getClassName().startsWith("standin."))) {
				app.add(t);
			}
		});
		return app;
	}

	public void back() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			d.onBackPressed();
		} else {
			top().onBackPressed();
		}
		settle();
	}

	/** The window on top: a showing dialog, else the top activity. */
	public View screen() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			return d.getWindow().getDecorView();
		}
		return top() == null ? null : top().getWindow().getDecorView();
	}

	/**
	 * Finds a shown view by its id name (e.g. "btn_SignIn") or its text; "id@text" finds the view
	 * with that id in the list row that shows that text (e.g. "cb@Bob").
	 */
	public View find(String what) {
		View v = find(screen(), what);
		int at = what.indexOf('@');
		if (v == null && at > 0) {
			View row = find(screen(), what.substring(at + 1));
			v = row == null ? null : find(rowOf(row), what.substring(0, at));
		}
		return v;
	}

	private static View find(View v, String what) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v.getId() > 0 && what.equals(idName(v))) {
			return v;
		}
		if (v instanceof TextView && what.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), what);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** The list row holding this view (the view below the AdapterView), or the window's root where it is in no list. */
	private static View rowOf(View v) {
		while (v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	private static String idName(View v) {
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** Taps a view (or a list row holding it) and lets the app run. */
	public void tap(String what) {
		View v = find(what);
		if (v == null) {
			throw new IllegalStateException("not on screen: " + what + "\n" + dump());
		}
		View row = rowOf(v);
		View hit = v; // a touch goes to the innermost clickable view (a row with its own listener, too)
		while (!hit.isClickable() && hit != row) {
			hit = (View) hit.getParent();
		}
		if (!hit.isClickable() && row.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int pos = list.getPositionForView(row);
			list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		} else {
			(hit.isClickable() ? hit : v).performClick();
		}
		settle();
	}

	/** Long-presses a list row holding the view (the list's item long-click) and lets the app run. */
	public void longTap(String what) {
		View row = find(what);
		if (row == null) {
			throw new IllegalStateException("not on screen: " + what + "\n" + dump());
		}
		while (!(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int pos = list.getPositionForView(row);
		list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
		settle();
	}

	/** Types into a text box, or sets a slider (SeekBar) to a number. */
	public void type(String what, String text) {
		View v = find(what);
		if (v instanceof ProgressBar) {
			((ProgressBar) v).setProgress(Integer.parseInt(text.trim()));
		} else {
			((TextView) v).setText(text);
		}
	}

	/** Scrolls a list until this row (from 0) is on screen. */
	public void scroll(String list, int row) {
		((AbsListView) find(list)).setSelection(row);
		settle();
	}

	/** Opens the top screen's options menu and taps the item with this title. */
	public void menu(String title) {
		Activity a = top();
		Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		for (int i = 0; i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			if (item.isVisible() && title.contentEquals(item.getTitle())) {
				a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				settle();
				return;
			}
		}
		throw new IllegalStateException("no menu item: " + title);
	}

	/** The phone's GPS reports this position. */
	public void gps(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(gpsClock += 60_000);
		l.setElapsedRealtimeNanos(gpsClock * 1_000_000);
		// one fix for the whole phone: the app's location manager and each activity context's own
		Set<LocationManager> managers = new LinkedHashSet<>();
		managers.add((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		for (ActivityController<? extends Activity> c : stack) {
			managers.add((LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE));
		}
		managers.forEach(m -> shadowOf(m).simulateLocation(l));
		settle();
	}

	/**
	 * The user takes a picture (w x h, this colour) in the camera or album app the app opened last:
	 * a camera writes it to the request's EXTRA_OUTPUT, an album hands back a picture file of the
	 * phone's storage.
	 */
	public void photo(int w, int h, int color) throws java.io.IOException {
		Intent request = outside.get(outside.size() - 1);
		Intent wanted = Intent.ACTION_CHOOSER.equals(request.getAction()) ? request.getParcelableExtra(Intent.EXTRA_INTENT) : request;
		Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		Uri out = wanted.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Intent result = null;
		if (out == null) {
			File f = new File(storage.toFile(), "album-" + outside.size() + ".jpg");
			out = Uri.fromFile(f);
			result = new Intent().setData(out);
		}
		try (OutputStream os = out.getScheme().equals("file") ? new FileOutputStream(out.getPath())
				: RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(out)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		shadowOf(top()).receiveResult(request, Activity.RESULT_OK, result);
		settle();
	}

	/** The map the top screen shows (the map stand-in), or null. */
	public GoogleMap map() {
		Activity a = top();
		for (Fragment f : a == null ? new ArrayList<Fragment>() : a.getFragmentManager().getFragments()) {
			if (f instanceof MapFragment) {
				return ((MapFragment) f).getMap();
			}
		}
		return null;
	}

	/** Presses the keyboard's Enter key in a text box. */
	public void enter(String what) {
		View box = find(what);
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		settle();
	}

	/**
	 * The visible views of the screen on top, one a line, with their id names, texts and checked
	 * states; the markers and route of its map; and the toasts shown since the last dump.
	 */
	public String dump() {
		StringBuilder sb = new StringBuilder();
		sb.append("screen: ").append(top() == null ? "none" : top().getClass().getSimpleName()).append('\n');
		dump(screen(), "", sb);
		GoogleMap map = map();
		if (map != null) {
			for (Marker m : map.getMarkers()) {
				sb.append("map marker \"").append(m.getTitle()).append("\" ").append(m.getPosition()).append('\n');
			}
			List<Polyline> lines = map.getPolylines();
			if (!lines.isEmpty()) {
				sb.append("map route: ").append(lines.get(lines.size() - 1).getPoints().size()).append(" points\n");
			}
		}
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsShown < toasts.size(); toastsShown++) {
			sb.append("toast \"").append((String) ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text")).append("\"\n");
		}
		return sb.toString();
	}

	private static void dump(View v, String indent, StringBuilder sb) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = v.getId() > 0 ? " #" + idName(v) : "";
		String text = (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "")
				+ (v instanceof Checkable ? (((Checkable) v).isChecked() ? " [x]" : " [ ]") : "");
		if (!id.isEmpty() || !text.isEmpty()) {
			sb.append(indent).append(v.getClass().getSimpleName()).append(id).append(text).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				dump(((ViewGroup) v).getChildAt(i), indent + "  ", sb);
			}
		}
	}

	/**
	 * The phone's delivery of broadcasts: a receiver that a context registered is handed that
	 * context (the activity, for an activity's receiver: each activity has its own context with
	 * robolectric.createActivityContexts), where Robolectric hands it the sender's.
	 * robolectric.properties installs it for the tests and the start command.
	 */
	@Implements(BroadcastReceiver.class)
	public static class Receivers extends ShadowBroadcastReceiver {
		@RealObject
		private BroadcastReceiver receiver;

		@Override
		public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
			for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
				if (w.broadcastReceiver == receiver) {
					context = ReflectionHelpers.callInstanceMethod(w.context, "getOuterContext"); // a ContextImpl's
					break;
				}
			}
			super.onReceive(context, intent, abort);
		}
	}
}
