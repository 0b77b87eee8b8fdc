/*
 * Robolectric tests of app start and the generated resource table: launching MainActivity with no
 * saved login must end on WelcomeActivity showing the sign-in and sign-up buttons, and every field
 * of R's nested classes must resolve back to itself.
 */
package com.galrovel.gcd3000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import com.galrovel.gcd3000.activity.MainActivity;
import com.galrovel.gcd3000.activity.WelcomeActivity;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void launcherSendsAUserWhoIsNotLoggedInToWelcome() {
		Host host = new Host();
		host.launch(MainActivity.class);
		assertTrue(host.top() instanceof WelcomeActivity);
		assertNotNull(host.find("btn_SignIn"));
		assertNotNull(host.find("btn_SignUp"));
	}

	@Test
	public void everyHandKeptIdNamesTheSameResource() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int n = 0;
		// Each field's int is looked up through Resources, and the reported type/entry pair must
		// equal the class's simple name and the field name.
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field f : type.getFields()) {
				assertEquals(type.getSimpleName() + "/" + f.getName(),
						res.getResourceTypeName(f.getInt(null)) + "/" + res.getResourceEntryName(f.getInt(null)));
				n++;
			}
		}
		// The exact number of fields across all of R's nested classes, so adding or removing any
		// resource changes it.
		assertEquals(1011, n);
	}
}
