/*
 * Feeds the running OutdoorsApplication the broadcasts its receivers handle and checks their
 * effects. A point-reached update from the track navigator becomes the stored current waypoint,
 * and one from the route navigator leaves it alone. A media eject replaces the cached map pack
 * manager. After each send the main looper is idled so the receivers run before the assertions.
 */
package com.welvavex.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.welvavex.mobile.android.map.MapPackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The receivers the application registers at start, fed with the broadcasts their senders send. */
@RunWith(RobolectricTestRunner.class)
public class AppBroadcastsTest {

	/**
	 * Builds the intent with the action and extra keys the navigators put on it; the previous
	 * point is always "Trailhead".
	 */
	private static Intent pointReached(String navigatorType, String label, double lat, double lon) {
		// as the track and route navigators send it
		Intent intent = new Intent("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
		intent.putExtra("EXTRA_NAVIGATOR_TYPE", navigatorType);
		intent.putExtra("extra_previous_point_label", "Trailhead");
		intent.putExtra("extra_next_point_label", label);
		intent.putExtra("extra_next_point_lat", lat);
		intent.putExtra("extra_next_point_lon", lon);
		return intent;
	}

	@Test
	public void aReachedTrackPointBecomesTheCurrentWaypointButARoutePointDoesNot() {
		OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

		app.sendOrderedBroadcast(pointReached("NAVIGATOR_TYPE_TRACK", "Lake", 40.0512345, -105.2654321), null);
		ShadowLooper.idleMainLooper();
		// Whitespace is collapsed so the check does not depend on line breaks in the toast text;
		// the toast names the previous point, not the next one.
		assertEquals("You have arrived at Trailhead", ShadowToast.getTextOfLatestToast().toString().replaceAll("\\s+", " "));
		assertEquals("Lake", prefs.getString("pref_cwp_name", null));
		assertEquals(-1, prefs.getInt("pref_cwp_id", 0));
		// Coordinates are stored as micro-degrees cut toward zero: 40.0512345 gives 40051234 and
		// -105.2654321 gives -105265432.
		assertEquals(40051234L, prefs.getLong("pref_cwp_lat", 0));
		assertEquals(-105265432L, prefs.getLong("pref_cwp_long", 0));

		app.sendOrderedBroadcast(pointReached("NAVIGATOR_TYPE_ROUTE", "Pass", 40.1, -105.3), null);
		ShadowLooper.idleMainLooper();
		// The route point "Pass" must not overwrite the name set by the track point.
		assertEquals("Lake", prefs.getString("pref_cwp_name", null));
	}

	@Test
	public void anEjectedCardDropsTheMapPackManager() {
		OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		MapPackManager before = app.getMapPackManager();
		assertNotNull(before);
		// Two calls returning the same instance show the manager is cached.
		assertSame(before, app.getMapPackManager());

		// The eject names the external storage directory; afterwards the application must hand out
		// a new manager.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(Environment.getExternalStorageDirectory())));
		ShadowLooper.idleMainLooper();
		assertNotSame(before, app.getMapPackManager());
	}
}
