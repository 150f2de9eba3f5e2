/*
 * Tests the active trip screen against a trip the tests make the recording one. closeRecording
 * runs before and after each test through RecordTripTest.endRecording, so no recording carries
 * over between tests. The first test saves a hiking trip with a two-point track, makes it the
 * recording trip, and drives the rename and delete dialogs. The second test starts a recording
 * from the screen with auto_create on and then closes it. Each dialog is an activity started for a
 * result: answer() builds the one the tool started, confirms it, and hands its result back, and
 * only then does the tool act.
 */
package com.welvavex.mobile.android.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.dialogs.TripPublishDialog;
import com.welvavex.mobile.android.fragments.TripReviewFragment;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.backpacker.dialogs.DialogEditTrack;
import com.welvavex.outdoors.backpacker.tools.ActiveTripActivity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The active trip tool edits the recording trip, and closes it with a publish offer. */
@RunWith(RobolectricTestRunner.class)
public class ActiveTripTest {

	/**
	 * Carrying both annotations, the method runs before and after each test.
	 */
	@Before
	@After
	public void closeRecording() {
		RecordTripTest.endRecording();
	}

	private ActiveTripActivity tool;

	@Test
	public void theActiveTripToolRenamesAndDeletesATrackOfTheRecordingTrip() {
		RecordTripTest.gpsOn();
		Trip trip = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		trip.setName("Lakes");
		Track track = new Track(trip.getActivity());
		track.setName("Leg 1");
		// Two fixes 0.01 degrees of latitude apart give the track a real length.
		track.addPosition(new GpsPosition(GpsFixData.create(39.74, -104.99, 1600f, 1.5, 1000L)), true);
		track.addPosition(new GpsPosition(GpsFixData.create(39.75, -104.99, 1650f, 1.5, 2000L)), true);
		trip.addTrack(track, false);
		// The trip is saved first, so it has the id that both the app's recording trip and the
		// currentlyRecordingTripId setting point to.
		TripManager.getInstance().saveTrip(trip);
		((OutdoorsApplication) RuntimeEnvironment.getApplication()).setRecordingTrip(trip);
		ConfigurationManager.currentlyRecordingTripId.set(trip.getId());
		tool = Robolectric.buildActivity(ActiveTripActivity.class).setup().get();

		// the details offer edit and delete actions for the trip's items
		assertTrue(tool.getSupportFragmentManager().findFragmentById(R.id.active_trip) instanceof TripReviewFragment);
		assertEquals(View.GONE, tool.findViewById(R.id.no_active_trip_info).getVisibility());

		tool.launchEditTrackDialog(trip, track);
		answer(Constants.Dialog.DIALOG_TRACK_EDIT, DialogEditTrack.class);
		// The trip is read back through TripManager, so the rename must have been saved, not only
		// set on the track in memory.
		assertEquals("Ridge", ((Track) TripManager.getInstance().getFullTrip(trip.getId()).getTracks().get(0)).getName());

		tool.launchDeleteTrackDialog(trip, track);
		answer(Constants.Dialog.ALERT_TRACK_DELETE, AlertDialogActivity.class);
		// The same read-back shows the delete reached storage.
		assertTrue(TripManager.getInstance().getFullTrip(trip.getId()).getTracks().isEmpty());
	}

	@Test
	public void closingTheRecordingTripSavesItAndOffersToPublishIt() {
		RecordTripTest.gpsOn();
		// With auto_create on, the toggle button starts a recording even though no trip was set up
		// beforehand, as the isRecording check confirms.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("auto_create", true).commit();
		tool = Robolectric.buildActivity(ActiveTripActivity.class).setup().get();
		tool.findViewById(R.id.toggle_track_button).performClick();
		OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		Trip trip = app.getRecordingTrip();
		assertTrue(app.isRecording());

		// This button opens the close alert; answer() checks for its request code.
		tool.findViewById(R.id.mid_right_button).performClick();
		answer(Constants.Dialog.ALERT_TRIP_CLOSE, AlertDialogActivity.class);
		// The main looper runs after the result, and only then do the reset state and the publish
		// dialog appear.
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(app.getRecordingTrip());
		// -1 is the value of the setting when no trip is recording.
		assertEquals(-1L, ConfigurationManager.currentlyRecordingTripId.get());
		assertEquals(trip.getName(), TripManager.getInstance().getFullTrip(trip.getId()).getName());
		assertEquals(View.VISIBLE, tool.findViewById(R.id.no_active_trip_info).getVisibility());
		assertTrue(ShadowDialog.getLatestDialog() instanceof TripPublishDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Opens what the tool started for the request and confirms it (a track dialog gets the name "Ridge"). */
	private void answer(int requestCode, Class<? extends Activity> type) {
		// Takes the next activity the tool started for a result; a request code that does not
		// match means a different dialog was opened, and the test fails here.
		ShadowActivity.IntentForResult started = shadowOf(tool).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		// Built from the started intent, so the dialog gets the same extras the tool passed to it.
		Activity dialog = Robolectric.buildActivity(type, started.intent).setup().get();
		if (dialog instanceof DialogEditTrack) {
			((EditText) dialog.findViewById(R.id.TitleEditView)).setText("Ridge");
			dialog.findViewById(R.id.right_button).performClick();
		} else {
			dialog.findViewById(R.id.positive_button).performClick();
		}
		// The result code and intent the dialog set on its confirm click are handed to the tool;
		// without this step the tool never acts on the answer.
		shadowOf(tool).receiveResult(started.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}
}
