/*
 * Runs the TNP map screen against the in-process WebService with a registered, logged-in user, and
 * waits for the screen's licence check to be refused. The server is started on a fresh port and
 * stopped in finally, so a failing assertion does not leave it running.
 */
package com.welvavex.stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.restapi.GetLoginAuthToken;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUser;
import com.welvavex.outdoors.tnm.login.LoginTNPActivity;
import com.welvavex.outdoors.tnm.tools.MapTNPActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TNP against the web service replacement: its licence check (Entitlements.Get) is refused. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTnpTest {

	@Test
	public void theMapScreensEntitlementCheckIsRefusedAndLogsOut() throws Exception {
		WebService server = new WebService(new File("stubs/server"));
		ConfigurationManager.serverUrl.set("127.0.0.1:" + server.start(0));
		try {
			new RegisterUser(null, "surveyor", "trail-pass", "surveyor@example.com").execute(false);
			ConfigurationManager.username.set("surveyor");
			ConfigurationManager.password.set("trail-pass");
			// The login request comes from LoginManager, whose isUserLoggedIn the rest of the test
			// watches.
			GetLoginAuthToken login = LoginManager.getInstance().getLoginAuthTokenMethod(null);
			login.execute(false);
			assertFalse(String.valueOf(login.getException()), login.isFailed());
			assertTrue(LoginManager.getInstance().isUserLoggedIn());

			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION);
			MapTNPActivity map = Robolectric.buildActivity(MapTNPActivity.class).setup().get();
			// Polls every 100 ms for up to 20 seconds, running the main looper's pending tasks
			// each time so that work posted to the main thread gets done. The loop stops as soon
			// as the user is logged out.
			long end = System.currentTimeMillis() + 20000;
			while (LoginManager.getInstance().isUserLoggedIn() && System.currentTimeMillis() < end) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// no entitlement for this device: logged out and sent to the login screen
			assertFalse(LoginManager.getInstance().isUserLoggedIn());
			// The logout must also have started the TNP login screen from the map activity.
			Intent next = shadowOf(map).getNextStartedActivity();
			assertEquals(LoginTNPActivity.class.getName(), next.getComponent().getClassName());
		} finally {
			server.stop();
		}
	}
}
