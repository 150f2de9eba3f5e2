/*
 * Robolectric tests of the SQLite trip store that the application sets up, reached through
 * TripManager.getInstance. The tests save hiking trips built by newTrip and read them back by the
 * id that saveTrip assigns. They check a full save, list, update and delete round trip, and the
 * mapping between server and local ids with -1 for unknown ones. They also check that a downloaded
 * copy replaces the local trip, dirty tracking that reaches child records, and pruning against
 * what the server lists. The application instance is dropped after each test.
 */
package com.welvavex.allsport.tripmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.CustomMap;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.ArrayList;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The trip store as the app sets it up at start (BackpackerApplication). */
@RunWith(RobolectricTestRunner.class)
public class SQLiteTripManagerTest {

	private SQLiteTripManager tm;

	@Before
	public void openStore() {
		// The cast throws ClassCastException if the configured store is any other TripManager.
		tm = (SQLiteTripManager) TripManager.getInstance();
	}

	@After
	public void releaseApplication() {
		// the next test's application start sets it again
		com.welvavex.mobile.Application.deleteInstance();
	}

	private static Trip newTrip(String name) {
		Trip trip = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		trip.setName(name);
		return trip;
	}

	/**
	 * The time given becomes the system timestamp read back from the stored fix, as the check of
	 * 2000 shows.
	 */
	private static GpsPosition fix(double lat, double lon, float altitude, long time) {
		return new GpsPosition(GpsFixData.create(lat, lon, altitude, 1.5, time));
	}

	// a waypoint added the way the tracking screen adds one
	private static PointOfInterest addWaypoint(Trip trip, String name) {
		PointOfInterest poi = new PointOfInterest(47.605, -122.305);
		poi.setName(name);
		poi.setOrderInTrip(trip.getAndIncrementNextPoiOrder());
		trip.getPoints().addElement(poi);
		return poi;
	}

	@Test
	public void storesRetrievesListsUpdatesAndDeletesATrip() {
		Trip trip = newTrip("Ridge walk");
		Track track = new Track(trip.getActivity());
		track.setName("Leg 1");
		track.addPosition(fix(47.60, -122.30, 123.4f, 1000L), true);
		track.addPosition(fix(47.61, -122.31, 130.0f, 2000L), true);
		trip.addTrack(track, false);
		addWaypoint(trip, "Camp");

		// Saving a trip with no id inserts it and sets its id, which must be positive.
		tm.saveTrip(trip);
		int id = trip.getId();
		assertTrue(id > 0);

		Trip stored = tm.getFullTrip(id);
		assertEquals("Ridge walk", stored.getName());
		assertEquals(1, stored.getTracks().size());
		Track storedTrack = (Track) stored.getTracks().elementAt(0);
		assertEquals("Leg 1", storedTrack.getName());
		assertEquals(2, storedTrack.getPositions().size());
		GpsFixData first = storedTrack.getPositions().elementAt(0).getGpsFixData();
		assertEquals(47.60, first.getLatitude(), 1e-9);
		assertEquals(-122.30, first.getLongitude(), 1e-9);
		assertEquals(123.4, first.getAltitude(), 0.01); // stored ×10, read back in metres
		assertEquals(2000L, storedTrack.getPositions().elementAt(1).getGpsFixData().getSystemTimestamp());
		assertEquals(1, stored.getPoints().size());
		assertEquals("Camp", ((PointOfInterest) stored.getPoints().elementAt(0)).getName());

		// the trip list of the user, as the trip list screen asks for it
		Cursor list = tm.getMyTrips(Integer.valueOf((int) ConfigurationManager.userId.get()), "name", true, false, null);
		// Column 0 is the local id and column 1 the name; a count of 1 shows only this trip is
		// listed. The finally block closes the cursor even when an assertion fails.
		try {
			assertTrue(list.moveToFirst());
			assertEquals(id, list.getInt(0));
			assertEquals("Ridge walk", list.getString(1));
			assertEquals(1, list.getCount());
		} finally {
			list.close();
		}

		stored.setName("Ridge walk, day 2");
		addWaypoint(stored, "Summit");
		// Saving a trip that already has an id updates that row: the same id reads back with the
		// new name and both waypoints.
		tm.saveTrip(stored);
		Trip updated = tm.getFullTrip(id);
		assertEquals("Ridge walk, day 2", updated.getName());
		assertEquals(2, updated.getPoints().size());

		tm.deleteTrip(id);
		assertFalse(tm.haveTripById(id));
		// A deleted id gives null from getFullTrip rather than an exception.
		assertNull(tm.getFullTrip(id));
	}

	@Test
	public void mapsServerIdsToLocalIds() {
		Trip trip = newTrip("Synced");
		trip.setServerId(900);
		tm.saveTrip(trip);

		// Ids map both ways. Unknown server ids, -1 among them, give -1, and so does a local id
		// with no row, since this is the only trip saved here.
		assertEquals(trip.getId(), tm.getTripLocalIdByServerId(900));
		assertEquals(900, tm.getTripServerIdByLocalId(trip.getId()));
		assertTrue(tm.exists(900));
		assertFalse(tm.exists(901));
		assertEquals(-1, tm.getTripLocalIdByServerId(901));
		assertEquals(-1, tm.getTripLocalIdByServerId(-1));
		assertEquals(-1, tm.getTripServerIdByLocalId(trip.getId() + 1));
	}

	@Test
	public void aServerCopyReplacesTheLocalTripAndKeepsItsRevision() {
		Trip local = newTrip("Lake loop");
		local.setServerId(500);
		tm.saveTrip(local);
		// isDifferentThanLocal compares a revision with the one stored for that server id: 7
		// matches, 8 differs.
		tm.updateTripRevisionNum(local.getId(), 7);
		assertFalse(tm.isDifferentThanLocal(500, 7));
		assertTrue(tm.isDifferentThanLocal(500, 8));
		assertFalse(tm.isDifferentThanLocal(501, 8)); // unknown server id
		tm.saveTrip(newTrip("Other")); // so the new row cannot take the old row's id

		// a download: same server id, no local id yet
		Trip fromServer = newTrip("Lake loop (edited online)");
		fromServer.setServerId(500);
		// A trip with server id 500 and no local id replaces the row that held 500. The old local
		// id is gone, 500 maps to the new id, and the new row keeps revision 7, which fromServer
		// never set.
		tm.saveTrip(fromServer);

		assertFalse(tm.haveTripById(local.getId()));
		assertEquals(fromServer.getId(), tm.getTripLocalIdByServerId(500));
		Trip stored = tm.getFullTrip(fromServer.getId());
		assertEquals("Lake loop (edited online)", stored.getName());
		assertEquals(7, stored.getRevisionNumber());
	}

	@Test
	public void aTripIsDirtyUntilUploadedAndAgainWhenAChildChanges() {
		Trip trip = newTrip("Clean");
		tm.saveTrip(trip);
		assertTrue(tm.isDirty(trip.getId())); // never uploaded

		// With the uploaded flag set and every dirty flag cleared, the trip reads as clean.
		trip.setFlag(Trip.FLAG_UPLOADED, true);
		trip.setSyncDirtyFlags(0);
		tm.saveTrip(trip);
		assertFalse(tm.isDirty(trip.getId()));

		trip.setSyncDirtyFlag(Trip.FLAG_DIRTY_NAME, true);
		tm.saveTrip(trip);
		assertTrue(tm.isDirty(trip.getId()));

		trip.setSyncDirtyFlags(0);
		tm.saveTrip(trip);
		assertFalse(tm.isDirty(trip.getId()));
		addWaypoint(trip, "New spot"); // a new POI carries its own dirty flags
		tm.saveTrip(trip);
		assertTrue(tm.isDirty(trip.getId()));
		assertFalse(tm.isDirty(trip.getId() + 1)); // no such trip
	}

	@Test
	public void aChangedCustomMapTheServerNoLongerListsIsQueuedForUploadAgain() {
		Trip trip = newTrip("With map");
		CustomMap changed = new CustomMap("changed.map"); // new maps carry all sync flags
		changed.setServerId(77);
		// The map built without a file name is the one that disappears below.
		CustomMap unchanged = new CustomMap();
		unchanged.setServerId(78);
		trip.getCustomMaps().add(changed);
		trip.getCustomMaps().add(unchanged);
		tm.saveTrip(trip);

		// An empty list means the server lists none of the trip's maps. Only the changed map is
		// left, with its server id reset to -1 and its sync flags still set.
		tm.updateDBGivenCustomMapsFoundOnServer(new Vector<CustomMap>(), trip.getId());

		Vector<CustomMap> maps = tm.getFullTrip(trip.getId()).getCustomMaps();
		assertEquals(1, maps.size());
		assertEquals("changed.map", maps.get(0).getFilename());
		assertEquals(-1, maps.get(0).getServerId());
		assertTrue(maps.get(0).getSyncDirtyFlags() != 0);
	}

	@Test
	public void aTripTheServerNoLongerListsIsKeptWhenOnlyItsCustomMapIsUnsynced() {
		Trip trip = newTrip("Map only");
		trip.setServerId(600);
		trip.getCustomMaps().add(new CustomMap("unsynced.map")); // new maps carry all sync flags
		trip.setFlag(Trip.FLAG_UPLOADED, true);
		trip.setSyncDirtyFlags(0);
		tm.saveTrip(trip);

		// No server trips and no teams: the trip with server id 600 is itself clean, yet it stays
		// stored because its map is unsynced, and it is marked FLAG_SERVER_DELETED instead.
		tm.updateLocalTripsGivenAllServerTrips(new Vector<Integer>(), new ArrayList<Team>());

		assertTrue(tm.haveTripById(trip.getId()));
		Trip kept = tm.getFullTrip(trip.getId());
		assertTrue(kept.getFlag(Trip.FLAG_SERVER_DELETED));
		assertEquals("unsynced.map", kept.getCustomMaps().get(0).getFilename());
	}
}
