/*
 * Robolectric tests of the TNP settings screen: each preference's click or change listener is
 * called directly, then the activity it starts or the value it stores is checked. The first test
 * follows help, then about and the read-only EULA it opens, then login, whose OK result ends the
 * settings. The second test enters a threshold in feet and reads it back in meters.
 */
package com.welvavex.outdoors.tnm.tools;

import static com.welvavex.mobile.android.AppTestSupport.phone;
import static com.welvavex.mobile.android.AppTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import com.welvavex.mobile.android.HelpActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.tnm.android.R;
import com.welvavex.outdoors.tnm.login.LoginPopUpsActivity;
import com.welvavex.outdoors.tnm.login.LoginTNPActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The TNP settings: help, about with the read-only EULA, and a login that reports back to the map. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTnpTest {

	@Before
	public void setUp() {
		phone();
	}

	@After
	public void tearDown() throws Exception {
		settle();
	}

	/**
	 * Calls the preference's click listener itself instead of clicking its row; a preference
	 * without a listener would throw here.
	 */
	private static void click(Preference preference) {
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	@Test
	public void helpAboutAndLoginLeadOnFromTheSettings() {
		SettingsTNPActivity settings = Robolectric.buildActivity(SettingsTNPActivity.class).setup().get();
		click(settings.findPreference("help"));
		assertEquals(HelpActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		click(settings.findPreference("about"));
		Intent about = shadowOf(settings).getNextStartedActivity();
		assertEquals(AboutTNPActivity.class.getName(), about.getComponent().getClassName());

		// About is built with the same intent that settings sent, so it starts just as it would
		// from there.
		AboutTNPActivity aboutScreen = Robolectric.buildActivity(AboutTNPActivity.class, about).setup().get();
		aboutScreen.showEula(null);
		Intent eula = shadowOf(aboutScreen).getNextStartedActivity();
		LoginPopUpsActivity text = Robolectric.buildActivity(LoginPopUpsActivity.class, eula).setup().get();
		// Opened from About, the EULA pop-up hides its OK button, so the text can be read but not
		// accepted.
		assertEquals(View.GONE, text.findViewById(R.id.btn_eula_ok).getVisibility());

		click(settings.findPreference("login"));
		ShadowActivity.IntentForResult login = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(LoginTNPActivity.class.getName(), login.intent.getComponent().getClassName());
		// Feeding RESULT_OK back as the login's result makes settings finish with result code 60.
		shadowOf(settings).receiveResult(login.intent, Activity.RESULT_OK, null);
		assertTrue(settings.isFinishing());
		assertEquals(60, shadowOf(settings).getResultCode());
	}

	@Test
	public void theAccuracyThresholdIsEnteredInTheDisplayUnitAndStoredInMeters() {
		// English units make the entered value feet: 25 ft times 0.3048 gives the stored 7.62 m,
		// while the summary keeps showing 25.
		ConfigurationManager.unitSystem.set("english");
		SettingsTNPActivity settings = Robolectric.buildActivity(SettingsTNPActivity.class).setup().get();
		Preference threshold = settings.findPreference("accuracy_threshold");
		threshold.getOnPreferenceChangeListener().onPreferenceChange(threshold, "25");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		assertEquals(7.62, Double.parseDouble(prefs.getString("accuracy_threshold", null)), 0.001);
		assertTrue(threshold.getSummary().toString().contains("25"));

		// opened again, the stored meters stay as they are
		settings = Robolectric.buildActivity(SettingsTNPActivity.class).setup().get();
		// Building the screen again leaves the stored 7.62 unchanged and converts it only for the
		// summary, back to 25.
		assertEquals(7.62, Double.parseDouble(prefs.getString("accuracy_threshold", null)), 0.001);
		assertTrue(settings.findPreference("accuracy_threshold").getSummary().toString().contains("25"));
	}
}
