/*
 * Exercises the settings screen: login and register entries while logged out and logged in, unit
 * switching, the disabled map cache size, the hidden debug switch and activation codes answered by
 * a stub server. Preferences are driven by calling their listeners directly, and results of
 * started dialogs are fed back with receiveResult. Settings changed through ConfigurationManager
 * are read back from it to confirm the effect.
 */
package com.welvavex.outdoors.backpacker.android;

import static com.welvavex.mobile.android.AppTestSupport.await;
import static com.welvavex.mobile.android.AppTestSupport.phone;
import static com.welvavex.mobile.android.AppTestSupport.serverWithAccount;
import static com.welvavex.mobile.android.AppTestSupport.settle;
import static com.welvavex.mobile.android.AppTestSupport.startApp;
import static com.welvavex.mobile.android.AppTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;

import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.OffTheGridMapsActivity;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.login.LoginActivity;
import com.welvavex.stubs.server.WebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The BP settings screen: account, units, the map cache size that map caching unlocks, and the debug switch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		phone();
	}

	@After
	public void tearDown() throws Exception {
		settle();
	}

	/**
	 * Calls the click listener directly; a preference without one would throw here.
	 */
	private static void click(Preference preference) {
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	@Test
	public void settingsChangeTheAppsSettingsAndLeadToLogin() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		Preference login = settings.findPreference("login");
		assertEquals(settings.getString(R.string.logged_out_summary), login.getSummary());
		assertTrue(settings.findPreference("register").isEnabled());
		// Logged out, the login entry starts LoginActivity for a result with LOGIN_REQUEST.
		click(login);
		ShadowActivity.IntentForResult screen = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), screen.intent.getComponent().getClassName());
		assertEquals(Constants.Dialog.LOGIN_REQUEST, screen.requestCode);

		Preference units = settings.findPreference("unit_system");
		// Returning true accepts the change, and the new unit system is visible in
		// ConfigurationManager at once.
		assertTrue(units.getOnPreferenceChangeListener().onPreferenceChange(units, "metric"));
		assertEquals("metric", ConfigurationManager.unitSystem.get());
		assertTrue(units.getOnPreferenceChangeListener().onPreferenceChange(units, "english"));
		assertEquals("english", ConfigurationManager.unitSystem.get());

		// the cache size is for map caching, which is not bought here
		assertFalse(settings.findPreference("maps_cache_size_edit").isEnabled());

		Preference version = settings.findPreference("version");
		// Four clicks on the version entry are not enough; the fifth turns forced debug on.
		for (int i = 0; i < 4; i++) {
			click(version);
		}
		assertFalse(ConfigurationManager.forceDebug.get());
		click(version);
		assertTrue(ConfigurationManager.forceDebug.get());
		// Forced debug is turned off again so it does not stay on after this test.
		ConfigurationManager.forceDebug.set(false);
	}

	@Test
	public void fromTheStartAnActivationCodeGetsTheServersAnswer() throws Exception {
		WebService server = serverWithAccount("activator");
		try {
			MainPageActivity main = startApp().createdOf(MainPageActivity.class);
			main.openSettings(null);
			// The intent the main screen started is used to build the settings activity as the app
			// would have.
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started(main, SettingsActivity.class)).setup().get();

			// an empty, a wrong and a well-formed code: the server activates none
			Preference activate = settings.findPreference("activate");
			for (String code : new String[] { "", "abc-123", "ABCD-EFGH-IJKL-MNOP" }) {
				// Resetting the toast record makes the count below refer only to this code's
				// answer.
				ShadowToast.reset();
				// Returning false means the code is not stored; the server's answer arrives later
				// as a toast.
				assertFalse(activate.getOnPreferenceChangeListener().onPreferenceChange(activate, code));
				await(() -> ShadowToast.shownToastCount() > 0);
				// All three codes get the same error text from the server's answer.
				assertEquals(settings.getString(R.string.error_SDCardDecryptException), ShadowToast.getTextOfLatestToast());
			}
			// No activation succeeded, so the offline maps screen was never opened.
			assertNull(started(settings, OffTheGridMapsActivity.class));
		} finally {
			server.stop();
		}
	}

	@Test
	public void loggedInTheLoginEntryLogsOutAfterAConfirmation() throws Exception {
		// Stored credentials and the logged-in flag make the settings screen open in its logged-in
		// state.
		ConfigurationManager.userEmail.set("hiker@example.com");
		ConfigurationManager.password.set("trail-pass");
		ConfigurationManager.isUserLoggedIn.set(true);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference login = settings.findPreference("login");
		assertEquals(settings.getString(R.string.logout_pref_title), login.getTitle());
		assertFalse(settings.findPreference("register").isEnabled());

		click(login);
		ShadowActivity.IntentForResult confirm = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(AlertDialogActivity.class.getName(), confirm.intent.getComponent().getClassName());
		// Declining the confirmation leaves the user logged in.
		shadowOf(settings).receiveResult(confirm.intent, Constants.Dialog.ALERT_RESULT_NEG, new Intent());
		assertTrue(ConfigurationManager.isUserLoggedIn.get());

		shadowOf(settings).receiveResult(confirm.intent, Constants.Dialog.ALERT_RESULT_POS, new Intent());
		// The title switches back to the login text only after logout completes, which happens
		// asynchronously.
		await(() -> settings.getString(R.string.login_pref_title).equals(String.valueOf(login.getTitle())));
		assertFalse(ConfigurationManager.isUserLoggedIn.get());
		// Logging out clears the stored password to an empty string.
		assertEquals("", ConfigurationManager.password.get());
	}
}
