/*
 * Drives the TNP app under Robolectric. The launcher is followed through the splash to
 * MapTNPActivity. On a map opened in demo mode with the drawer shown, tapping the My trips row
 * starts MyTripsActivity with the drawer flag passed on.
 */
package com.welvavex.outdoors.tnm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.welvavex.mobile.android.AppTestSupport;
import com.welvavex.outdoors.tnm.tools.MapTNPActivity;
import com.welvavex.outdoors.tnm.tools.MyTripsActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTnpTest {

	@Test
	public void theLauncherActivityLeadsThroughTheSplashToTheMapScreen() throws Exception {
		Activity map = AppTestSupport.startApp().createdOf(MapTNPActivity.class);
		assertNotNull(map);
		assertFalse(map.isFinishing());
		// The splash marks the intent it opens the map with, so this extra shows the map was
		// reached through it.
		assertTrue(map.getIntent().getBooleanExtra("extra_splash_shown", false));
	}

	@Test
	public void theNavigationDrawerOpensTheTappedTool() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// demo mode: no login prompt
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("DEMO_MODE", true).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapTNPActivity.class)
				.putExtra("EXTRA_SHOULD_SHOW_NAV_DRAWER_BOOL", true);
		MapTNPActivity map = Robolectric.buildActivity(MapTNPActivity.class, intent).setup().get();
		// Drops whatever the map started during setup, so the next started activity read below is
		// the one caused by the drawer tap.
		shadowOf(map).clearNextStartedActivities();

		// The row is located by where MyTripsActivity's class name sits in the tool_classes array,
		// so the test follows that array's order rather than a fixed index.
		int trips = Arrays.asList(map.getResources().getStringArray(R.array.tool_classes)).indexOf(MyTripsActivity.class.getName());
		ListView drawer = (ListView) map.findViewById(R.id.left_drawer);
		drawer.performItemClick(null, trips, trips);

		Intent started = shadowOf(map).getNextStartedActivity();
		assertEquals(MyTripsActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("EXTRA_SHOULD_SHOW_NAV_DRAWER_BOOL", false));
	}
}
