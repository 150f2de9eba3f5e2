/*
 * Runs the TNP login flow against a local WebService stub, which each test starts on a free port
 * and points serverUrl at. Accounts are registered through RegisterUser and then logged out. login
 * drives LoginTNPActivity directly and returns the EULA request it made; start drives the whole
 * app from its launcher. The tests cover the EULA asked once per user, declining it, demo mode's
 * EULA and demo trip, and the login-help email form.
 */
package com.welvavex.outdoors.tnm.login;

import static com.welvavex.mobile.android.AppTestSupport.await;
import static com.welvavex.mobile.android.AppTestSupport.phone;
import static com.welvavex.mobile.android.AppTestSupport.settle;
import static com.welvavex.mobile.android.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.welvavex.mobile.android.LaunchApp;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUser;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.tnm.android.R;
import com.welvavex.outdoors.tnm.tools.MapTNPActivity;
import com.welvavex.stubs.server.WebService;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** TNP login with its per-user EULA, demo mode and login help, against the web service replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoginTnpTest {

	private WebService server;

	@Before
	public void startServer() throws Exception {
		server = new WebService(new File("stubs/server"));
		// Port 0 lets the server take any free port; start returns the port it got, which becomes
		// the app's server address.
		ConfigurationManager.serverUrl.set("127.0.0.1:" + server.start(0));
		phone();
	}

	@After
	public void stopServer() throws Exception {
		// Pending work is settled while the server still answers, and only then is the server
		// stopped.
		settle();
		server.stop();
	}

	private static void account(String name) throws Exception {
		new RegisterUser(null, name, "trail-pass", name + "@example.com").execute(false);
		settle();
		// The logout after registering makes each test begin with nobody logged in.
		LoginManager.getInstance().logout();
		settle();
	}

	/** Logs in on the login screen and returns it with the EULA it opened, or none. */
	private static ShadowActivity.IntentForResult login(LoginTNPActivity screen, String name) throws Exception {
		((EditText) screen.findViewById(R.id.edit_username)).setText(name);
		((EditText) screen.findViewById(R.id.edit_password)).setText("trail-pass");
		screen.doLogin(screen.findViewById(R.id.login_button));
		// The one-element array lets the lambda store the intent it polled, because a lambda
		// captures only effectively final locals.
		final ShadowActivity.IntentForResult[] eula = new ShadowActivity.IntentForResult[1];
		// The wait ends when an activity is started for a result (the EULA) or when the screen
		// finishes without one; in the second case null is returned.
		await(() -> (eula[0] = shadowOf(screen).getNextStartedActivityForResult()) != null || screen.isFinishing());
		return eula[0];
	}

	/** The app started as the README starts it: on its login screen. */
	private static LaunchApp start() throws Exception {
		LaunchApp launch = startApp();
		assertTrue(launch.top() instanceof LoginTNPActivity);
		return launch;
	}

	@Test
	public void fromTheStartALoginShowsTheEulaOnceForEachUserAndAcceptingItOpensTheMap() throws Exception {
		account("ranger");
		LaunchApp launch = start();
		launch.click("edit_username=ranger");
		launch.click("edit_password=trail-pass");
		launch.click("login_button");
		LoginPopUpsActivity text = (LoginPopUpsActivity) launch.top();
		// The first login of ranger opens LoginPopUpsActivity in EULA mode with the bundled
		// eula.html, and the user already counts as logged in before accepting it.
		assertEquals(LoginTNPActivity.POP_EULA, text.getIntent().getIntExtra(LoginPopUpsActivity.DISPLAY_MODE, 0));
		assertEquals("file:///android_asset/eula.html", shadowOf((WebView) text.findViewById(R.id.disclaim_text)).getLastLoadedUrl());
		assertTrue(LoginManager.getInstance().isUserLoggedIn());

		launch.click("btn_eula_ok");
		// the login closes: back on the map, under the what's-new page of the start
		launch.click("close_button");
		// The what's-new page that opened with the app sits above the map, so close_button is
		// tapped before the map is on top.
		assertTrue(launch.top() instanceof MapTNPActivity);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(text);
		// Accepting stores DISPLAY_EULA_FOR_ plus the user name as false, which is why the second
		// login below shows no EULA.
		assertFalse(prefs.getBoolean("DISPLAY_EULA_FOR_ranger", true));
		assertFalse(prefs.getBoolean("DEMO_MODE", true));
		assertEquals("ranger", ConfigurationManager.objectPrefix.get());

		// the same user again: no EULA
		settle();
		LoginManager.getInstance().logout();
		settle();
		LoginTNPActivity again = Robolectric.buildActivity(LoginTNPActivity.class).setup().get();
		// login returns null here because the screen finished with RESULT_OK instead of starting
		// the EULA.
		assertNull(login(again, "ranger"));
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
	}

	@Test
	public void decliningTheEulaLogsOut() throws Exception {
		account("surveyor");
		LoginTNPActivity screen = Robolectric.buildActivity(LoginTNPActivity.class).setup().get();
		ShadowActivity.IntentForResult eula = login(screen, "surveyor");
		shadowOf(screen).receiveResult(eula.intent, Activity.RESULT_CANCELED, null);
		await(() -> !LoginManager.getInstance().isUserLoggedIn());
		assertEquals("", ConfigurationManager.password.get());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
		// A decline writes no DISPLAY_EULA_FOR_surveyor key.
		assertFalse(prefs.contains("DISPLAY_EULA_FOR_surveyor"));
	}

	@Test
	public void fromTheStartTheDemoEulaOpensTheMapOnTheDemoTrip() throws Exception {
		LaunchApp launch = start();
		launch.click("Demo mode");
		// Demo mode goes through the same EULA pop-up as a user login.
		assertEquals(LoginTNPActivity.POP_EULA, launch.top().getIntent().getIntExtra(LoginPopUpsActivity.DISPLAY_MODE, 0));
		launch.click("btn_eula_ok");
		launch.click("close_button");
		MapTNPActivity map = (MapTNPActivity) launch.top();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(map);
		assertTrue(prefs.getBoolean("DEMO_MODE", false));
		assertTrue(ConfigurationManager.Maps.mapCacheSize.get() >= 10485760L);
		assertFalse(LoginManager.getInstance().shouldPromptForLogin());
		// The demo opens on a recording trip named by the my_project string, and its id is kept
		// under DEMO_TRIP_ID.
		Trip demo = map.getOutdoorsApplication().getRecordingTrip();
		assertEquals(map.getString(R.string.my_project), demo.getName());
		assertEquals(demo.getId(), prefs.getInt("DEMO_TRIP_ID", -1));
	}

	@Test
	public void loginHelpSendsTheInstructionsToAnAddress() throws Exception {
		LoginTNPActivity screen = Robolectric.buildActivity(LoginTNPActivity.class).setup().get();
		screen.cantActivate(null);
		ShadowActivity.IntentForResult help = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(LoginTNPActivity.POP_CANT_ACTIVATE, help.intent.getIntExtra(LoginPopUpsActivity.DISPLAY_MODE, 0));

		LoginPopUpsActivity popUp = Robolectric.buildActivity(LoginPopUpsActivity.class, help.intent).setup().get();
		((EditText) popUp.findViewById(R.id.et_email)).setText("not-an-address");
		popUp.findViewById(R.id.btn_email_send).performClick();
		// An invalid address leaves the pop-up open. A valid one finishes it, and the
		// infotext_email toast can arrive after the click returns, hence the await.
		assertFalse(popUp.isFinishing());

		((EditText) popUp.findViewById(R.id.et_email)).setText("lost@example.com");
		popUp.findViewById(R.id.btn_email_send).performClick();
		assertTrue(popUp.isFinishing());
		await(() -> popUp.getString(R.string.infotext_email).equals(ShadowToast.getTextOfLatestToast()));
	}
}
