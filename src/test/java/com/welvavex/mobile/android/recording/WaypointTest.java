package com.welvavex.mobile.android.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvavex.mobile.android.AppTestSupport;
import com.welvavex.mobile.android.LaunchApp;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.TrackingBaseActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.outdoors.backpacker.tools.MapActivity;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** From the BP app's start: mark a waypoint at the fix or at a typed position, open its menu from its marker on the map, edit it, delete it. */
@RunWith(RobolectricTestRunner.class)
public class WaypointTest {

	@Before
	@After
	public void closeRecording() {
		RecordTripTest.endRecording();
	}

	private LaunchApp launch;
	private ShadowLocationManager gps;

	@Test
	public void aWaypointOnTheTrackOpensItsMenuFromItsMarkerAndIsRenamedAndDeleted() throws Exception {
		mapRecording();
		mark("Camp");
		fix(1);
		fix(2); // the track goes on past the waypoint
		Trip trip = ((OutdoorsApplication) RuntimeEnvironment.getApplication()).getRecordingTrip();
		assertEquals(1, trip.getPoints().size());
		PointOfInterest poi = (PointOfInterest) trip.getPoints().get(0);
		assertEquals("Camp", poi.getName());
		assertEquals(39.7392, poi.getLatitude(), 1e-6);

		// Edit details from the menu of the waypoint's marker, which lies on the track
		openMenuOf(poi);
		launch.click("edit_details_button");
		launch.click("entry_view=Camp by the lake");
		launch.click("right_button");
		assertEquals("Camp by the lake",
				((PointOfInterest) TripManager.getInstance().getFullTrip(trip.getId()).getPoints().get(0)).getName());

		// Delete, once confirmed
		openMenuOf(poi);
		launch.click("delete_button");
		launch.click("positive_button");
		assertTrue(trip.getPoints().isEmpty());
		assertTrue(TripManager.getInstance().getFullTrip(trip.getId()).getPoints().isEmpty());
	}

	@Test
	public void aMarkerMoveLeftForTheCameraIsSavedOnTheMapRecreatedBehindIt() throws Exception {
		mapRecording();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		mark("Camp");
		PointOfInterest poi = (PointOfInterest) ((OutdoorsApplication) RuntimeEnvironment.getApplication()).getRecordingTrip().getPoints().get(0);
		openMenuOf(poi);
		launch.click("edit_button"); // move the marker
		((TrackingBaseActivity) launch.top()).takePhoto(); // the move is stored while the camera is on top

		Activity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		assertEquals(View.VISIBLE, map.findViewById(R.id.marker_action).getVisibility());
		map.findViewById(R.id.save).performClick();
		assertEquals(View.GONE, map.findViewById(R.id.marker_action).getVisibility());
		assertFalse(poi.isMarkerMovePOI());
	}

	@Test
	public void aPositionTypedInDegreesAfterSwitchingFromMgrsIsKept() throws Exception {
		mapRecording();
		ConfigurationManager.locationFormat.set(GeodeticCoordinate.LOCATION_FORMAT_MGRS); // the prompt opens in MGRS, the last format used
		launch.click("mark_button");
		launch.click("mark_button");
		Activity prompt = launch.top();
		((Spinner) prompt.findViewById(R.id.format_spinner)).setSelection(0); // Degrees
		shadowOf(Looper.getMainLooper()).idle();
		type(prompt.findViewById(R.id.latitude_entry).findViewById(R.id.deg), "40.0500");
		type(prompt.findViewById(R.id.longitude_entry).findViewById(R.id.deg), "105.2000");
		launch.click("right_button");

		PointOfInterest poi = (PointOfInterest) ((OutdoorsApplication) RuntimeEnvironment.getApplication()).getRecordingTrip().getPoints().get(0);
		assertEquals(40.05, poi.getLatitude(), 1e-9);
		assertEquals(-105.2, poi.getLongitude(), 1e-9); // west, as the fix
	}

	/** The BP app started without an account, with its map open and a trip recording from a first fix. */
	private void mapRecording() throws Exception {
		gps = RecordTripTest.gpsOn();
		launch = AppTestSupport.startApp();
		launch.click("Skip");
		launch.click("close_button");
		launch.click("activityPicker#0");
		launch.click("toggle_track_button");
		launch.click("right_button");
		fix(0);
	}

	/** A fix on the track, 22 m north of the one before. */
	private void fix(int step) throws InterruptedException {
		gps.simulateLocation(RecordTripTest.fix(39.7392 + step * 0.0002, -104.9903));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Thread.sleep(1100); // the trip clock is a real one-second timer
	}

	/** Mark, then the mark dialog's "mark"; the new point takes the last fix, under 5 s old. */
	private void mark(String name) throws Exception {
		launch.click("mark_button");
		launch.click("mark_button");
		launch.click("entry_view=" + name);
		launch.click("right_button");
	}

	/** Taps the waypoint's marker on the map, then the popup that opens over it: the waypoint's menu shows. */
	private void openMenuOf(PointOfInterest poi) {
		Activity map = launch.top();
		MapView mapView = (MapView) map.findViewById(R.id.map_view);
		Point at = mapView.getProjection().toPixels(new GeoPoint(poi.getLatitude(), poi.getLongitude()), null);
		touch(mapView, at.x, at.y - 5); // on the pin, just above its point
		// the popup is a window of its own
		View popup = null;
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(map.getWindowManager())).getViews()) {
			TextView name = (TextView) window.findViewById(R.id.info_text);
			popup = name != null && poi.getName().contentEquals(name.getText()) ? (View) name.getParent() : popup;
		}
		assertNotNull("no popup over the marker", popup);
		popup.performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	private static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap into the field, then the text typed. */
	private static void type(View field, String text) {
		touch(field, 5, 5);
		((TextView) field).setText(text);
	}
}
