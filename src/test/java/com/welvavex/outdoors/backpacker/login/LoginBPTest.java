/*
 * Drives the start-up login decision, registration, login, session renewal and logout under
 * Robolectric, against a stub web service started for each test on a local port. Before each test
 * the configured server URL is pointed at that port, phone() runs, and the private static
 * version-check flag is set, so a new main page goes straight to its login check. Accounts are
 * made through the register screen helper, which waits for the stored password and idles the main
 * looper before the tests read ConfigurationManager. Tests then age or blank the stored session,
 * log out, or start the main page or the whole app again, and check the started intents, the top
 * screen and the stored account fields.
 */
package com.welvavex.outdoors.backpacker.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.welvavex.mobile.android.AppTestSupport.await;
import static com.welvavex.mobile.android.AppTestSupport.phone;
import static com.welvavex.mobile.android.AppTestSupport.settle;
import static com.welvavex.mobile.android.AppTestSupport.startApp;
import static com.welvavex.mobile.android.AppTestSupport.started;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvavex.mobile.android.LaunchApp;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.login.LoginRegisterActivity;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.exceptions.InvalidCredentialsException;
import com.welvavex.outdoors.backpacker.android.MainPageActivity;
import com.welvavex.stubs.server.WebService;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** BP start-up login decision, login / register / skip, the session token and logout, against the web service replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoginBPTest {

	/**
	 * A new stub per test, serving from the stubs/server directory; startServer creates and starts
	 * it and stopServer stops it.
	 */
	private WebService server;

	@Before
	public void startServer() throws Exception {
		server = new WebService(new File("stubs/server"));
		// The value start(0) returns is appended to the loopback address as the port, so each
		// request the app makes in the test reaches this stub.
		ConfigurationManager.serverUrl.set("127.0.0.1:" + server.start(0));
		phone();
		// the version check taken as done, as at a later start of the process: the start goes on to the login check at once
		Field shown = WelvavexBaseActivity.class.getDeclaredField("updateInfoShown");
		shown.setAccessible(true);
		// The field is static, so set takes null as its target; setAccessible is needed because
		// the field is not public.
		shown.set(null, true);
	}

	@After
	public void stopServer() throws Exception {
		// settle runs while the stub still answers, and only then is the server stopped.
		settle();
		server.stop();
	}

	private static MainPageActivity startMain() {
		// setup() takes the activity through create, start and resume, so its start-up decision
		// has run by the time the activity is returned.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainPageActivity.class).putExtra("extra_splash_shown", true);
		return Robolectric.buildActivity(MainPageActivity.class, intent).setup().get();
	}

	/** Registers an account through the register screen, as the Register button of the prompt does. */
	private static void registerThroughTheScreen(String email, String password) throws Exception {
		// setup() first, so the form's views exist before their text is set.
		ActivityController<RegisterBPActivity> controller = Robolectric.buildActivity(RegisterBPActivity.class).setup();
		RegisterBPActivity register = controller.get();
		((EditText) register.findViewById(R.id.edit_username)).setText("hiker");
		((EditText) register.findViewById(R.id.edit_email)).setText(email);
		((EditText) register.findViewById(R.id.edit_password)).setText(password);
		((EditText) register.findViewById(R.id.edit_password_confirm)).setText(password);
		// The handler is called directly, with the login button as the clicked view.
		register.doRegistration(register.findViewById(R.id.login_button));
		// Registration completes asynchronously; the stored password equalling the typed one is
		// the signal that the account was saved.
		await(() -> password.equals(ConfigurationManager.password.get()));
		// Work posted to the main looper when registration completes runs here, before the
		// logged-in flag and email are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ConfigurationManager.isUserLoggedIn.get());
		assertEquals(email, ConfigurationManager.userEmail.get());
	}

	@Test
	public void withoutAnAccountTheStartPromptsAndWithStoredCredentialsItLogsInSilently() throws Exception {
		MainPageActivity main = startMain();
		Intent prompt = started(main, LoginRegisterActivity.class);
		assertNotNull(prompt);
		// The default passed to getBooleanExtra is true, so this holds only when the prompt's
		// intent carries the extra explicitly set to false.
		assertFalse(prompt.getBooleanExtra(LoginRegisterActivity.EXTRA_HIDE_REGISTER_OPTION, true));

		registerThroughTheScreen("walker@example.com", "trail-pass");
		// a later start: the account is stored, the session is gone
		ConfigurationManager.sessionKey.set("");
		// Email and password stay stored while the session key and flag are cleared, which is the
		// state the next start must log in from.
		ConfigurationManager.isUserLoggedIn.set(false);
		main = startMain();
		// No prompt is started; the login with the stored account runs in the background, hence
		// the await on the flag and a non-empty key.
		assertNull(started(main, LoginRegisterActivity.class));
		await(() -> ConfigurationManager.isUserLoggedIn.get() && !ConfigurationManager.sessionKey.get().isEmpty());
	}

	@Test
	public void fromTheStartThePromptLeadsToTheLoginWhichRefusesAWrongPasswordAndLogsInWithTheRightOne() throws Exception {
		registerThroughTheScreen("hiker@example.com", "trail-pass");
		settle();
		// Logging out right after registering makes the next app start show the login prompt.
		com.welvavex.mobile.android.login.LoginManager.getInstance().logout();
		LaunchApp launch = startApp();
		assertTrue(launch.top() instanceof LoginRegisterActivity);
		launch.click("Log in");
		assertTrue(launch.top() instanceof LoginActivity);
		launch.click("edit_email=hiker@example.com");
		launch.click("edit_password=wrong-pass");
		launch.click("login_button");
		// A wrong password leaves the login screen on top and the user not logged in.
		assertTrue(launch.top() instanceof LoginActivity);
		assertFalse(ConfigurationManager.isUserLoggedIn.get());

		launch.click("edit_password=trail-pass");
		launch.click("login_button");
		// the login and its prompt close: back on the main menu, under the what's-new page of the start
		launch.click("close_button");
		assertTrue(launch.top() instanceof MainPageActivity);
		assertTrue(ConfigurationManager.isUserLoggedIn.get());
		assertEquals("hiker@example.com", ConfigurationManager.userEmail.get());

		// Skip closes the prompt too
		LoginRegisterActivity skipped = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
		// skipSelected takes no view, so null is passed; the prompt must return RESULT_CANCELED
		// and be finishing.
		skipped.skipSelected(null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(skipped).getResultCode());
		assertTrue(skipped.isFinishing());
	}

	@Test
	public void aStaleSessionKeyIsRenewedByLoginAnonymouslyOrRefusedWithTheAccountLoggedOut() throws Exception {
		registerThroughTheScreen("ranger@example.com", "trail-pass");
		settle();
		com.welvavex.mobile.android.login.LoginManager manager = com.welvavex.mobile.android.login.LoginManager.getInstance();
		String key = ConfigurationManager.sessionKey.get();
		// A key just stored by registration is returned as it is.
		assertEquals(key, manager.getAuthToken("Trip.GetTrip"));

		// older than 19 hours: a new login with the stored account
		ConfigurationManager.sessionKeyTimeStamp.set(System.currentTimeMillis() - 20 * 3600 * 1000L);
		// The timestamp is set 20 × 3600 × 1000 = 72,000,000 ms before now, past the 19-hour age,
		// so this call must log in again and return a different key.
		String renewed = manager.getAuthToken("Trip.GetTrip");
		assertFalse(renewed.isEmpty() || renewed.equals(key));
		assertTrue(manager.isUserLoggedIn());

		// a password changed elsewhere: the login is refused and the account logged out
		ConfigurationManager.sessionKey.set("");
		ConfigurationManager.password.set("changed-pass");
		try {
			// With the key blank, getting a token needs a login, which the changed password makes
			// fail; fail() is reached only if no InvalidCredentialsException is thrown.
			manager.getAuthToken("Trip.GetTrip");
			fail();
		} catch (InvalidCredentialsException expected) {
		}
		assertFalse(manager.isUserLoggedIn());
		// After the refusal the stored account is gone, not just the session.
		assertFalse(manager.credentialsSet());

		// without an account: an anonymous key
		assertFalse(manager.getAuthToken("Trip.GetTrip").isEmpty());
		assertFalse(manager.isUserLoggedIn());
	}

	@Test
	public void logoutForgetsTheAccountAndTellsTheScreens() throws Exception {
		registerThroughTheScreen("camper@example.com", "trail-pass");
		settle();
		// An array of one, because the anonymous receiver can only capture an effectively final
		// local, yet must report that it ran.
		final boolean[] told = new boolean[1];
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				told[0] = true;
			}
		}, new IntentFilter("BROADCAST_ACTION_LOGOUT"));

		String userKey = ConfigurationManager.sessionKey.get();
		com.welvavex.mobile.android.login.LoginManager.getInstance().logout();
		// LocalBroadcastManager delivers to receivers from the main looper, so it is idled before
		// told is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(told[0]);
		assertFalse(ConfigurationManager.isUserLoggedIn.get());
		assertEquals("", ConfigurationManager.userEmail.get());
		assertEquals("", ConfigurationManager.password.get());
		// Logout replaces the user's session key rather than leaving it, and resets the user id to
		// -1.
		assertNotEquals(userKey, ConfigurationManager.sessionKey.get());
		assertEquals(-1L, ConfigurationManager.userId.get());
		// the next start prompts again
		assertNotNull(started(startMain(), LoginRegisterActivity.class));
	}
}
