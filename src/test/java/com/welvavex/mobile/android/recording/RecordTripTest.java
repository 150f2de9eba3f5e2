/*
 * Covers recording a trip in two ways. From the trip computer tool, Start opens the create-trip
 * dialog and GPS fixes then fill the track. The recording service, started alone without the
 * application instance, buffers fixes until the recorder takes them. The other recording tests
 * share the static helpers: gpsOn grants the first-start permissions and enables the GPS provider,
 * fix builds a location whose time follows the device clock, and endRecording clears the
 * process-wide recording state.
 */
package com.welvavex.mobile.android.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.DialogCreateTrip;
import com.welvavex.mobile.android.service.TripRecordingService;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.tools.ComputerActivity;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.time.Duration;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/** Recording a trip from GPS fixes, in the app and in the service alone. */
@RunWith(RobolectricTestRunner.class)
public class RecordTripTest {

	@Test
	public void startOnAToolCreatesTheTripAndRecordsItsGpsFixes() throws Exception {
		ShadowLocationManager gps = gpsOn();
		ComputerActivity tool = Robolectric.buildActivity(ComputerActivity.class).setup().get();

		// Start: no trip yet, so the create-trip dialog asks for its name
		tool.findViewById(R.id.toggle_track_button).performClick();
		// The tool asks for the trip name with a start for result. The test runs that dialog
		// activity itself and feeds its result back to the tool.
		ShadowActivity.IntentForResult create = shadowOf(tool).getNextStartedActivityForResult();
		assertEquals(Constants.Dialog.DIALOG_TRIP_CREATE, create.requestCode);
		DialogCreateTrip dialog = Robolectric.buildActivity(DialogCreateTrip.class, create.intent).setup().get();
		((TextView) dialog.findViewById(R.id.name_entry).findViewById(R.id.entry_view)).setText("Ridge walk");
		dialog.findViewById(R.id.right_button).performClick();
		shadowOf(tool).receiveResult(create.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

		OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		assertTrue(app.isRecording());
		// Starting to record also starts TripRecordingService, which is the next service the
		// application started.
		assertEquals(TripRecordingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		for (int i = 0; i < 3; i++) {
			// Three fixes 0.0001 degrees of latitude (about 11 m) apart, each followed by 5 s of
			// idled looper time.
			gps.simulateLocation(fix(39.7392 + i * 0.0001, -104.9903));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			Thread.sleep(1100); // the trip clock is a real one-second timer, which idling does not move
		}

		Trip trip = app.getRecordingTrip();
		assertEquals("Ridge walk", trip.getName());
		// the track ends with the three fixes, in order
		Vector<GpsPosition> positions = ((Track) trip.getTracks().lastElement()).getPositions();
		// The track may hold more than these three fixes, so only its last three positions are
		// compared; with 4 positions, those are indices 1, 2 and 3.
		assertTrue(positions.size() >= 3);
		for (int i = 0; i < 3; i++) {
			assertEquals(39.7392 + i * 0.0001, positions.get(positions.size() - 3 + i).getGpsFixData().getLatitude(), 1e-9);
		}
		// Reading the name back from the trip manager shows the trip was saved, not only held in
		// memory.
		assertEquals("Ridge walk", TripManager.getInstance().getFullTrip(trip.getId()).getName());

		// Stop pauses the recording and stops the service
		tool.findViewById(R.id.toggle_track_button).performClick();
		assertTrue(app.getActivityRecorder().isPaused());
		assertEquals(TripRecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void theServiceRestartedWithoutTheAppKeepsTheFixesForTheRecorder() {
		ShadowLocationManager gps = gpsOn();
		// the system restarted the sticky service alone
		com.welvavex.mobile.Application.deleteInstance();
		// With the shared Application instance deleted, the service is created and started on its
		// own.
		TripRecordingService service = Robolectric.buildService(TripRecordingService.class).create().startCommand(0, 1).get();
		assertTrue(TripRecordingService.isRecording);
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		gps.simulateLocation(fix(39.7392, -104.9903));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		gps.simulateLocation(fix(39.7402, -104.9903));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		// reacquireRecording hands back both buffered fixes in arrival order and clears
		// isRecording, as the checks after it show.
		Vector<GpsPosition> points = service.reacquireRecording();
		assertEquals(2, points.size());
		assertEquals(39.7402, points.get(1).getGpsFixData().getLatitude(), 1e-9);
		assertFalse(TripRecordingService.isRecording);
	}

	@Before
	@After
	public void closeRecording() {
		endRecording();
	}

	/**
	 * Ends what an earlier test left recording: the trip and its recorder are process-wide, and the
	 * screens of a test stay alive, which the process-wide local broadcasts would still reach.
	 */
	public static void endRecording() {
		OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		ActivityRecorder recorder = app.getActivityRecorder();
		// The recorder is null when nothing has recorded yet. When present, it is stopped before
		// it is closed.
		if (recorder != null) {
			recorder.stop();
			recorder.close();
		}
		app.closeTrip();
		// -1 and false reset the configured recording trip id and paused flag.
		ConfigurationManager.currentlyRecordingTripId.set(-1L);
		ConfigurationManager.currentlyRecordingTripPaused.set(false);
		// Clearing the singleton makes LocalBroadcastManager build a new instance on its next
		// getInstance call, so receivers that earlier screens registered get no more broadcasts.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/** The basic permissions as granted at the first start, and GPS switched on. */
	public static ShadowLocationManager gpsOn() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager gps = shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		return gps;
	}

	public static Location fix(double latitude, double longitude) {
		Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Every fix has 1600 m altitude and 5 m accuracy; only the position and the times vary.
		location.setAltitude(1600);
		location.setAccuracy(5);
		// fix times move on with the (idled) device clock
		location.setTime(1797400000000L + SystemClock.elapsedRealtime());
		// The elapsed-realtime stamp comes from the same device clock, so both of the fix's times
		// move on together.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}
}
