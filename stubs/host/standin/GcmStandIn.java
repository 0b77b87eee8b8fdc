/*
 * Stand-in for the GCM host (Google Play services' push delivery, which can't be had here): it
 * delivers a push message to the app as that host does, as the broadcast
 * com.google.android.c2dm.intent.RECEIVE to the app's package (category = the package; the host
 * holds c2dm.permission.SEND, which the app's receiver requires) carrying "from", "collapse_key"
 * and the message's data fields as string extras. The phone's system (Host) then runs the
 * IntentService that the app's receiver starts for the message.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;

public final class GcmStandIn {
	private final String sender;

	/** sender: the sender id (project number) the messages come from. */
	public GcmStandIn(String sender) {
		this.sender = sender;
	}

	/** Delivers one message with these data fields (all strings, as GCM delivers them). */
	public void deliver(Map<String, String> data) {
		Application app = RuntimeEnvironment.getApplication();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(app.getPackageName()).setPackage(app.getPackageName())
				.putExtra("from", sender).putExtra("collapse_key", "do_not_collapse");
		for (Map.Entry<String, String> e : data.entrySet()) {
			push.putExtra(e.getKey(), e.getValue());
		}
		app.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
