/*
 * Opens MapTNPActivity as the splash would and checks what it starts in several cases. With nobody
 * signed in and demo mode off, it asks for a login; asked for settings at start, it opens them.
 * The drawer opens its tools but refuses those that need map caching or a login, and track
 * distances are checked after a recording is stopped and started again. tearDown clears the
 * default preferences so that a DEMO_MODE set by one test does not carry into the next.
 */
package com.welvavex.outdoors.tnm.tools;

import static com.welvavex.mobile.android.AppTestSupport.phone;
import static com.welvavex.mobile.android.AppTestSupport.serverWithAccount;
import static com.welvavex.mobile.android.AppTestSupport.settle;
import static com.welvavex.mobile.android.AppTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.welvavex.mobile.android.AppTestSupport;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.LaunchApp;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.recording.RecordTripTest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.tnm.android.R;
import com.welvavex.outdoors.tnm.dialogs.AlertDialogActivitySOS;
import com.welvavex.outdoors.tnm.login.LoginTNPActivity;
import com.welvavex.stubs.server.WebService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The TNP map screen as the app's start: its login demand, demo mode, settings on start, and its drawer of tools. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTnpTest {

	@Before
	public void setUp() {
		phone();
	}

	@After
	public void tearDown() throws Exception {
		settle();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
	}

	private static MapTNPActivity start() {
		// as the splash opens it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapTNPActivity.class).putExtra("extra_splash_shown", true)
				.putExtra("EXTRA_SHOULD_SHOW_NAV_DRAWER_BOOL", true);
		return Robolectric.buildActivity(MapTNPActivity.class, intent).setup().get();
	}

	private static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> target) {
		ShadowActivity.IntentForResult found = null;
		// Drains every pending started-for-result intent and keeps the last one aimed at target,
		// so a later call sees only newer starts; returns null when none matched.
		for (ShadowActivity.IntentForResult i; (i = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
			if (target.getName().equals(i.intent.getComponent().getClassName())) {
				found = i;
			}
		}
		return found;
	}

	@Test
	public void withoutAnAccountTheMapAsksForALoginClosesWhenItIsCancelledAndADemoStartsTheDemoTrip() {
		MapTNPActivity map = start();
		ShadowActivity.IntentForResult login = startedForResult(map, LoginTNPActivity.class);
		assertEquals(Constants.Dialog.LOGIN_REQUEST, login.requestCode);
		assertFalse(map.isFinishing());
		shadowOf(map).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		assertTrue(map.isFinishing());

		// on the login screen the user chose the demo and accepted its EULA
		map = start();
		login = startedForResult(map, LoginTNPActivity.class);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(map);
		// DEMO_MODE is set before the login result arrives, as if the demo had been chosen on the
		// login screen; the map then starts the demo trip instead of finishing.
		prefs.edit().putBoolean("DEMO_MODE", true).commit();
		shadowOf(map).receiveResult(login.intent, Activity.RESULT_OK, null);
		assertFalse(map.isFinishing());
		OutdoorsApplication app = (OutdoorsApplication) map.getApplication();
		assertEquals(map.getString(R.string.my_project), app.getRecordingTrip().getName());
		assertEquals(app.getRecordingTrip().getId(), prefs.getInt("DEMO_TRIP_ID", -1));

		// in demo mode the map asks for no login
		assertNull(startedForResult(start(), LoginTNPActivity.class));
	}

	@Test
	public void settingsAskedForAtTheStartOpenOnTheMap() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapTNPActivity.class).putExtra("SHOW_SETTINGS", true);
		MapTNPActivity map = Robolectric.buildActivity(MapTNPActivity.class, intent).setup().get();
		ShadowActivity.IntentForResult settings = startedForResult(map, SettingsTNPActivity.class);
		assertEquals(Constants.Dialog.REQUEST_CODE_SETTINGS, settings.requestCode);
		// The map clears SHOW_SETTINGS on its own intent once it has opened settings, and
		// cancelling settings finishes the map.
		assertFalse(map.getIntent().getBooleanExtra("SHOW_SETTINGS", true));
		shadowOf(map).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertTrue(map.isFinishing());
	}

	@Test
	public void theDrawerOpensToolsAndRefusesThoseThatNeedALoginOrMapCaching() {
		// Demo mode keeps the map from asking for a login, and it is also why the status tool
		// below is refused.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("DEMO_MODE", true).commit();
		MapTNPActivity map = start();
		started(map, Void.class);
		ListView drawer = (ListView) map.findViewById(R.id.left_drawer);

		drawer.performItemClick(null, 1, 1);
		Intent tool = started(map, CompassTNPActivity.class);
		assertTrue(tool.getBooleanExtra("EXTRA_SHOULD_SHOW_NAV_DRAWER_BOOL", false));

		drawer.performItemClick(null, 6, 6); // the map cache tool needs map caching
		// The map cache tool is answered with an alert started under ALERT_ELITE_REQUIRED instead
		// of the tool itself.
		assertEquals(Constants.Dialog.ALERT_ELITE_REQUIRED, startedForResult(map, AlertDialogActivity.class).requestCode);

		drawer.performItemClick(null, 8, 8); // set status (SOS) needs a login
		assertNull(startedForResult(map, AlertDialogActivitySOS.class));
		// In demo mode the status tool starts no activity and only shows the not-available-in-demo
		// toast.
		assertEquals(map.getString(R.string.feature_not_available_in_demo), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrackStartedAgainAfterAStopMeasuresItsDistanceFromItsOwnFirstFix() throws Exception {
		RecordTripTest.endRecording(); // the demo trip of another test records no more
		WebService server = serverWithAccount("ranger");
		try {
			phone(); // the app starts with nobody logged in
			ShadowLocationManager gps = RecordTripTest.gpsOn();
			LaunchApp launch = AppTestSupport.startTnpLoggedIn("ranger");
			// The track toggle and then right_button start the recording.
			launch.click("toggle_track_button");
			launch.click("right_button");
			// four fixes 25.7 m apart, Stop, one fix, Start and two more
			for (int i = 0; i < 7; i++) {
				// Toggling before fixes 4 and 5 stops the track and then starts a new one. Fix 4
				// therefore falls between tracks, and fixes 5 and 6 form the second track.
				if (i == 4 || i == 5) {
					launch.click("toggle_track_button");
				}
				// Each step moves north by 0.000231 degrees of latitude, about 25.7 m.
				gps.simulateLocation(RecordTripTest.fix(39.7392 + i * 0.000231, -104.9903));
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
				Thread.sleep(1100); // the trip clock is a real one-second timer
			}
			Trip trip = ((OutdoorsApplication) RuntimeEnvironment.getApplication()).getRecordingTrip();
			Track second = (Track) trip.getTracks().lastElement();
			assertEquals(2, trip.getTracks().size());
			assertEquals(2, second.getPositions().size());
			// The second track measures 25.7 m, from fix 5 to fix 6, not the 77.1 m from fix 3.
			// The trip total is 3 × 25.7 from the first track plus 25.7 from the second, so the
			// 51.4 m gap across the stop is not counted.
			assertEquals(25.7, second.getDistance(), 0.1);
			assertEquals(4 * 25.7, trip.getTotalDistance(), 0.2);
		} finally {
			// Recording is ended and the server stopped even when an assertion fails, so the next
			// test starts without a recording trip.
			RecordTripTest.endRecording();
			server.stop();
		}
	}
}
