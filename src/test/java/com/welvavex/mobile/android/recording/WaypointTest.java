package com.welvavex.mobile.android.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.dialogs.DialogPositionPrompt;
import com.welvavex.outdoors.backpacker.tools.ComputerActivity;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Job 25: mark a waypoint at the current fix, edit it from its menu, delete it. */
@RunWith(RobolectricTestRunner.class)
public class WaypointTest {

	@Before
	@After
	public void closeRecording() {
		RecordTripTest.endRecording();
	}

	private ComputerActivity tool;
	private ShadowLocationManager gps;

	@Test
	public void aWaypointMarkedAtTheFixIsRenamedAndDeletedFromItsMenu() {
		gps = RecordTripTest.gpsOn();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("auto_create", true).commit();
		tool = Robolectric.buildActivity(ComputerActivity.class).setup().get();
		gps.simulateLocation(RecordTripTest.fix(39.7392, -104.9903));
		shadowOf(Looper.getMainLooper()).idle();

		// Mark: the trip is made from the saved defaults, then the mark dialog offers "mark"
		tool.findViewById(R.id.mark_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.mark_button).performClick();
		answer(2, "Camp");
		Trip trip = ((OutdoorsApplication) RuntimeEnvironment.getApplication()).getRecordingTrip();
		assertEquals(1, trip.getPoints().size());
		PointOfInterest poi = (PointOfInterest) trip.getPoints().get(0);
		assertEquals("Camp", poi.getName());
		assertEquals(39.7392, poi.getLatitude(), 1e-6);

		// Edit details from the waypoint's menu
		openMenuOf(poi).findViewById(R.id.edit_details_button).performClick();
		answer(17, "Camp by the lake");
		assertEquals("Camp by the lake",
				((PointOfInterest) TripManager.getInstance().getFullTrip(trip.getId()).getPoints().get(0)).getName());

		// Delete, once confirmed
		openMenuOf(poi).findViewById(R.id.delete_button).performClick();
		ShadowActivity.IntentForResult confirm = shadowOf(tool).getNextStartedActivityForResult();
		assertEquals(34, confirm.requestCode);
		Activity alert = Robolectric.buildActivity(AlertDialogActivity.class, confirm.intent).setup().get();
		alert.findViewById(R.id.positive_button).performClick();
		shadowOf(tool).receiveResult(confirm.intent, shadowOf(alert).getResultCode(), shadowOf(alert).getResultIntent());
		assertTrue(trip.getPoints().isEmpty());
		assertTrue(TripManager.getInstance().getFullTrip(trip.getId()).getPoints().isEmpty());
	}

	private android.app.Dialog openMenuOf(PointOfInterest poi) {
		tool.setActivePoi(poi, null, null);
		tool.showDialog(22);
		return ShadowDialog.getLatestDialog();
	}

	/** The position prompt the tool opened, answered with a name. */
	private void answer(int requestCode, String name) {
		ShadowActivity.IntentForResult prompt = shadowOf(tool).getNextStartedActivityForResult();
		assertEquals(requestCode, prompt.requestCode);
		DialogPositionPrompt dialog = Robolectric.buildActivity(DialogPositionPrompt.class, prompt.intent).setup().get();
		// a new point takes a fix under 5 s old, or asks for one
		gps.simulateLocation(RecordTripTest.fix(39.7392, -104.9903));
		shadowOf(Looper.getMainLooper()).idle();
		TextView nameView = (TextView) dialog.findViewById(R.id.name_entry).findViewById(R.id.entry_view);
		assertNotNull(nameView.getText());
		nameView.setText(name);
		dialog.findViewById(R.id.right_button).performClick();
		shadowOf(tool).receiveResult(prompt.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}
}
