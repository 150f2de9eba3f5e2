/*
 * Publishes a trip under an "author" account on the local stub web service, then checks the online
 * search screen and the online trip details screen against it. publishATrip starts the server and
 * registers the account. It builds a hiking trip with two track points and one named waypoint,
 * saves it to the server with SynchronizedSave, and shares it with ShareTrip. The server id it
 * gets is kept in serverId for the tests, and the server is stopped after each test.
 */
package com.welvavex.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUserBP;
import com.welvavex.outdoors.gpsapp.restapi.ShareTrip;
import com.welvavex.outdoors.gpsapp.restapi.SynchronizedSave;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.stubs.server.WebService;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Trips another hiker published, found by the online search and opened from the server. */
@RunWith(RobolectricTestRunner.class)
public class FindTripsActivityTest {

	/**
	 * The stub server started for this test, stopped in stopServer.
	 */
	private WebService server;
	/**
	 * The id the server assigned to the published trip, which both tests look the trip up by.
	 */
	private int serverId;

	@Before
	public void publishATrip() throws Exception {
		server = AppTestSupport.serverWithAccount("author");

		Trip trip = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		trip.setName("Bear Peak loop");
		Track track = new Track(trip.getActivity());
		track.addPosition(new GpsPosition(GpsFixData.create(39.96, -105.29, 1800f, 1.2, 1000000L)), true);
		track.addPosition(new GpsPosition(GpsFixData.create(39.95, -105.30, 2000f, 1.2, 1600000L)), true);
		trip.addTrack(track, false);
		PointOfInterest poi = new PointOfInterest(39.95, -105.30);
		poi.setName("Summit");
		trip.getPoints().addElement(poi);
		// The result is read right after execute(false), so the test relies on the save having
		// finished by then.
		SynchronizedSave save = new SynchronizedSave(null, trip);
		save.execute(false);
		serverId = save.getTrip().getServerId();
		// The id comes from the trip the save returns, so it is copied onto the local trip before
		// ShareTrip runs with it.
		trip.setServerId(serverId);
		// The share flag is set first, since ShareTrip is handed this trip.
		trip.setFlag(Trip.FLAG_SHARE_TRIP, true);
		new ShareTrip(null, trip).execute(false);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void aKeywordSearchListsThePublishedTripAndOpensItsDetailsByServerId() throws Exception {
		// The search text is lower case while the trip is "Bear Peak loop", so a match is expected
		// regardless of case.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindTripsActivity.class).putExtra("searchString", "bear peak");
		final FindTripsActivity activity = Robolectric.buildActivity(FindTripsActivity.class, intent).setup().get();
		final ListView results = (ListView) activity.findViewById(R.id.SearchTripList);
		// The results arrive from the server in the background; this polls the main looper for up
		// to 20 s until the list has rows.
		AppTestSupport.awaitFound(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0 ? results : null);

		assertEquals(1, results.getAdapter().getCount());
		// A row view is built with no view to recycle; clicking it must start the details screen.
		View row = results.getAdapter().getView(0, null, results);
		assertEquals("Bear Peak loop", ((TextView) row.findViewById(R.id.tripName)).getText().toString());
		row.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(TripDetailsActivity.class.getName(), opened.getComponent().getClassName());
		// The details screen is opened by server id; -1 would show the extra was missing.
		assertEquals(serverId, opened.getIntExtra("serverId", -1));
	}

	@Test
	public void anOnlineTripShowsItsSummaryAndWaypointsAndIsSavedToMyTrips() throws Exception {
		// tripId -1 with a server id asks the screen to load the trip from the server rather than
		// from the local store.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripDetailsActivity.class).putExtra("tripId", -1)
				.putExtra("serverId", serverId);
		final Activity activity = Robolectric.buildActivity(TripDetailsActivity.class, intent).setup().get();
		// The trip name view exists only once the server answer has been shown, so the test waits
		// until it is found.
		final TextView name = AppTestSupport.awaitFound(() -> (TextView) activity.findViewById(R.id.tripName));
		assertEquals("Bear Peak loop", name.getText().toString());
		assertEquals("Summit", ((TextView) activity.findViewById(R.id.waypointName)).getText().toString());

		Button save = (Button) activity.findViewById(R.id.buttonPurchase);
		assertEquals(View.VISIBLE, save.getVisibility());
		// Saving should store the trip locally under the same server id, so a positive local id
		// proves it was added.
		save.performClick();
		int localId = ((SQLiteTripManager) TripManager.getInstance()).getTripLocalIdByServerId(serverId);
		assertTrue(localId > 0);
		assertEquals("Bear Peak loop", TripManager.getInstance().getFullTrip(localId).getName());
	}
}
