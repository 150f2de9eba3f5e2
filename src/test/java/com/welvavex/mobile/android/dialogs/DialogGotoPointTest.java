/*
 * Follows the goto flow from the map tool to a waypoint. A recording trip with one named point is
 * saved, then the map's left action starts the waypoint picker for a result. The picker is opened
 * from that intent, and the test taps the waypoint's row and then the first entry of the action
 * popup. The picker must finish with result code 2 and that waypoint as its current target. The
 * recording trip, goto target and trip database are process-wide, so @After stops navigation,
 * clears the recording trip and its stored id, and deletes the saved trip.
 */
package com.welvavex.mobile.android.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.tools.MapActivity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.mobile.android.locations.UserLocation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DialogGotoPointTest {

	/**
	 * Depth-first search by id, and by exact text when text is not null. With text given, the
	 * matching view is cast to TextView, so text searches need a TextView id.
	 */
	private static View find(View view, int id, String text) {
		if (view.getId() == id && (text == null || text.equals(((TextView) view).getText().toString()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), id, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private Trip trip;

	/** The goto target, the recording trip and the trip database are process-wide. */
	@After
	public void endTrip() {
		OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		OutdoorsApplication.stopNavigating(app);
		app.setRecordingTrip(null);
		ConfigurationManager.currentlyRecordingTripId.set(-1L);
		if (trip != null) {
			TripManager.getInstance().deleteTrip(trip.getId());
		}
	}

	@Test
	public void aWaypointPickedFromTheListBecomesTheGotoTarget() {
		OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		// Grants storage and location permissions before any activity starts.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// the recording trip with one marked waypoint
		trip = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		trip.setName("Mesa trail");
		PointOfInterest camp = new PointOfInterest(39.95, -105.26);
		camp.setName("Camp");
		trip.getPoints().addElement(camp);
		// Saving gives the trip the id that currentlyRecordingTripId is set to next.
		TripManager.getInstance().saveTrip(trip);
		ConfigurationManager.currentlyRecordingTripId.set(trip.getId());
		app.setRecordingTrip(trip);

		// the goto button of the map tool
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		map.leftClicked(null);
		// The map's left action must have started an activity for the GOTO_REQUEST result.
		ShadowActivity.IntentForResult request = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(Constants.Dialog.GOTO_REQUEST, request.requestCode);
		DialogGotoPoint dialog = Robolectric.buildActivity(DialogGotoPoint.class, request.intent).setup().get();

		View row = find(dialog.getWindow().getDecorView(), R.id.waypointName, "Camp");
		// Climbs from the name label to the nearest ancestor that has a click listener, which acts
		// as the row.
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		View gotoItem = null;
		// The action popup is a separate window, so every window root is searched; if several
		// match, the last one found is used, and its first child is taken as the goto action.
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
			View actions = find(WindowManagerGlobal.getInstance().getRootView(name), R.id.ActionsView, null);
			if (actions != null) {
				gotoItem = ((ViewGroup) actions).getChildAt(0).findViewById(R.id.ActionImage);
			}
		}
		gotoItem.performClick();
		// Runs the work the click posted, so the result and target are set before the asserts.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, shadowOf(dialog).getResultCode());
		UserLocation target = dialog.getCurrentWaypoint();
		assertNotNull(target);
		assertEquals("Camp", target.getName());
		// Latitude must match the saved point to within 1e-6 degrees.
		assertEquals(39.95, target.getLatitude(), 1e-6);
	}
}
