/*
 * Robolectric tests that start each TNP screen with its real layout and check the fragment, views
 * and texts the TNP code relies on. Where only a click matters, tap finds a view by its exact text
 * through find and clicks it, and popUpMode reads which pop-up mode the click asked for. Each tap
 * needs its own popUpMode check right after it, because reading the started intent removes it from
 * the queue.
 */
package com.welvavex.outdoors.tnm.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvavex.outdoors.tnm.android.R;
import com.welvavex.outdoors.tnm.android.fragments.TripDetailsTNPFragment;
import com.welvavex.outdoors.tnm.login.LoginPopUpsActivity;
import com.welvavex.outdoors.tnm.login.LoginTNPActivity;
import com.welvavex.outdoors.tnm.map.TNPMapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The TNP screens whose layouts src/tnp/res replaces show what their TNP code looks up and calls. */
@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutsTnpTest {

	@Before
	public void grantPermissions() {
		// Granted before every test, ahead of any activity setup.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@Test
	public void theActiveTripToolHoldsTheTnpTripDetails() {
		ActiveTripActivity activity = Robolectric.buildActivity(ActiveTripActivity.class).setup().get();
		// The fragment in the active_trip container must be the TNP trip details, not just any
		// fragment with that id.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.active_trip) instanceof TripDetailsTNPFragment);
	}

	@Test
	public void theMapScreenShowsTheTnpMapView() {
		// demo mode: no login prompt
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("DEMO_MODE", true).commit();
		MapTNPActivity map = Robolectric.buildActivity(MapTNPActivity.class).setup().get();
		assertTrue(map.findViewById(R.id.map_view) instanceof TNPMapView);
	}

	@Test
	public void theLoginScreenAsksForTheUsernameAndOffersDemoAndLoginHelp() {
		LoginTNPActivity login = Robolectric.buildActivity(LoginTNPActivity.class).setup().get();
		// The TNP login has no email field, so finding no edit_email shows that the username
		// layout is the one in place.
		assertNull(login.findViewById(R.id.edit_email));

		// The demo-mode text leads to the EULA pop-up, and the can't-activate button leads to its
		// own pop-up mode.
		tap(login, R.string.layout_pref_demo_mode);
		assertEquals(LoginTNPActivity.POP_EULA, popUpMode(login));
		tap(login, R.string.layout_cant_activate_button);
		assertEquals(LoginTNPActivity.POP_CANT_ACTIVATE, popUpMode(login));
	}

	@Test
	public void theAboutScreenShowsTheEula() {
		AboutTNPActivity about = Robolectric.buildActivity(AboutTNPActivity.class).setup().get();
		tap(about, R.string.layout_eula);
		assertEquals(LoginTNPActivity.POP_EULA, popUpMode(about));
	}

	@Test
	public void theTeamSettingsShowTheTimeoutsTheCodeDefaultsTo() {
		// Teams are switched on before setup, so the screen is built with that preference already
		// stored.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("teams_enable", true).commit();
		SettingsTNPActivity settings = Robolectric.buildActivity(SettingsTNPActivity.class).setup().get();
		// 604800 seconds is seven days, which DateUtils formats as 168:00:00; the background
		// timeout shows the screen_never text instead. Only the end of each summary is compared.
		assertTrue(settings.findPreference("inactivity_timeout_in_secs").getSummary().toString().endsWith(DateUtils.formatElapsedTime(604800)));
		assertTrue(settings.findPreference("background_timeout_in_secs").getSummary().toString().endsWith(settings.getString(R.string.screen_never)));
	}

	/**
	 * Takes the next intent the activity started, which removes it from Robolectric's queue. It
	 * checks that the intent opens LoginPopUpsActivity and returns its DISPLAY_MODE extra, or -1
	 * when the extra is absent.
	 */
	private static int popUpMode(Activity activity) {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginPopUpsActivity.class.getName(), started.getComponent().getClassName());
		return started.getIntExtra(LoginPopUpsActivity.DISPLAY_MODE, -1);
	}

	/**
	 * Clicks the view whose whole text equals the string resource. A missing view fails the
	 * assertion with that text in the message, rather than with a NullPointerException.
	 */
	private static void tap(Activity activity, int text) {
		View view = find(activity.getWindow().getDecorView(), activity.getString(text));
		assertTrue(activity.getString(text) + " is missing", view != null);
		view.performClick();
	}

	/**
	 * Depth-first search in child order from the given view. The first TextView (buttons included)
	 * whose text matches exactly is returned, and null means no view in the whole tree matched.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
