/*
 * Round-trips trips through GPX under Robolectric: a hiking trip is built with a track and a
 * waypoint, or with a route and a track, written by toGPX, and read back by fromGPX from its UTF-8
 * bytes. The imported trip is checked for its name, which gains " (Imported)", for its track,
 * point and route counts, for a longitude within 1e-6 degrees, for the 60 seconds between
 * positions, and for the names of the waypoint and the route.
 */
package com.welvavex.outdoors.gpsapp.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TripGpxTest {

	@Test
	public void exportedTripImportsWithItsTrackAndWaypoint() throws Exception {
		ActivityManager.init();
		Context context = RuntimeEnvironment.getApplication();
		Trip trip = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		trip.setName("Ridge loop");
		Track track = new Track();
		track.setName("Lap 1");
		// Timestamps 1,000,000 and 1,060,000 are 60,000 apart, which the assertion on the import
		// reads as 60 seconds.
		track.addPosition(new GpsPosition(GpsFixData.create(47.6, -122.3, 120f, 1.5, 1000000L)), false);
		track.addPosition(new GpsPosition(GpsFixData.create(47.601, -122.301, 130f, 1.5, 1060000L)), false);
		trip.addTrack(track, true);
		PointOfInterest poi = new PointOfInterest(47.605, -122.305);
		poi.setName("Spring");
		trip.getPoints().addElement(poi);

		String gpx = trip.toGPX(context, true);
		assertTrue(gpx.contains("<trkpt"));
		// The text is encoded as UTF-8 bytes to feed fromGPX, and the import gets a new trip name.
		Trip imported = Trip.fromGPX(context, new ByteArrayInputStream(gpx.getBytes("UTF-8")));

		assertEquals("Ridge loop (Imported)", imported.getName());
		assertEquals(1, imported.getTracks().size());
		Track importedTrack = (Track) imported.getTracks().elementAt(0);
		assertEquals(2, importedTrack.size());
		// Compared within 1e-6 degrees, far below the 0.001-degree step between the two positions.
		assertEquals(-122.301, importedTrack.getPositions().get(1).getGpsFixData().getLongitude(), 1e-6);
		// Each timestamp is divided by 1000 before subtracting: 1060 − 1000 = 60.
		assertEquals(60, importedTrack.getPositions().get(1).getGpsFixData().getSystemTimestamp() / 1000
				- importedTrack.getPositions().get(0).getGpsFixData().getSystemTimestamp() / 1000);
		assertEquals("Spring", ((PointOfInterest) imported.getPoints().elementAt(0)).getName());
	}

	@Test
	public void aRouteWithoutDescriptionExportsWholeWithTheTrackAfterIt() throws Exception {
		ActivityManager.init();
		Context context = RuntimeEnvironment.getApplication();
		Trip trip = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		Route route = new Route();
		route.setName("To the lake");
		// The route point gets only coordinates; no name or description is set.
		RoutePoint lake = new RoutePoint();
		lake.setLatitude(47.61);
		lake.setLongitude(-122.31);
		route.addRoutePoint(lake);
		trip.addRoute(route);
		Track track = new Track();
		track.addPosition(new GpsPosition(GpsFixData.create(47.6, -122.3, 120f, 1.5, 1000000L)), false);
		trip.addTrack(track, true);

		// Export and import in one step; the route must come back with its name and the track
		// after it.
		Trip imported = Trip.fromGPX(context, new ByteArrayInputStream(trip.toGPX(context, true).getBytes("UTF-8")));
		assertEquals(1, imported.getRoutes().size());
		assertEquals("To the lake", imported.getRoutes().elementAt(0).getName());
		assertEquals(1, imported.getTracks().size());
	}
}
