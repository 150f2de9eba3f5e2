/*
 * Round-trips a hiking trip with one two-fix track and one named waypoint through Trip.serialize
 * and Trip.deserialize, and checks what comes back. One test writes the trip in full and one
 * writes it incrementally, and both read it back as a full trip. A third test checks that a track
 * read from a stream passes over an object of an unknown type that sits between its positions.
 * tripWithTrackAndWaypoint builds the input and assertTrackAndWaypoint checks the copy.
 */
package com.welvavex.outdoors.gpsapp.dao;

import static org.junit.Assert.assertEquals;

import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The binary object format, through the trip tree's own serialize and deserialize. */
@RunWith(RobolectricTestRunner.class)
public class TripSerializationTest {

	@Before
	public void loadActivities() {
		// Runs before each test because the trip is built on the hiking activity that
		// getActivityById looks up.
		ActivityManager.init();
	}

	private static GpsPosition fix(double lat, double lon, long time) {
		// Every fix shares the same altitude and the same 1.5 value, so only position and time
		// tell two fixes apart.
		return new GpsPosition(GpsFixData.create(lat, lon, 120f, 1.5, time));
	}

	private static Trip tripWithTrackAndWaypoint() {
		Trip trip = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		trip.setName("Ridge loop");
		Track track = new Track();
		track.addPosition(fix(47.6, -122.3, 1000000L), true);
		track.addPosition(fix(47.601, -122.301, 1060000L), true);
		trip.addTrack(track, true);
		PointOfInterest poi = new PointOfInterest(47.605, -122.305);
		poi.setName("Spring");
		trip.getPoints().addElement(poi);
		return trip;
	}

	private static void assertTrackAndWaypoint(Trip copy) {
		assertEquals("Ridge loop", copy.getName());
		assertEquals(1, copy.getTracks().size());
		Track track = (Track) copy.getTracks().elementAt(0);
		assertEquals(2, track.size());
		assertEquals(47.601, track.getPositions().get(1).getGpsFixData().getLatitude(), 1e-6);
		assertEquals(1, copy.getPoints().size());
		PointOfInterest poi = (PointOfInterest) copy.getPoints().elementAt(0);
		assertEquals("Spring", poi.getName());
		assertEquals(-122.305, poi.getLongitude(), 1e-6);
	}

	@Test
	public void tripComesBackWithItsTrackAndWaypoint() throws IOException {
		assertTrackAndWaypoint(Trip.deserialize(true, tripWithTrackAndWaypoint().serialize(true)));
	}

	// the incremental writer leaves out the trip's active distance, the track's full-write fields
	// and the positions' zoom; a reader of full trips asks for all of them
	@Test
	public void readerAskingForMoreFieldsThanWrittenReadsTheRestInPlace() throws IOException {
		// If the full reader consumed bytes for fields the incremental writer never wrote, the
		// track and waypoint after them would misparse and the assertions would fail.
		assertTrackAndWaypoint(Trip.deserialize(true, tripWithTrackAndWaypoint().serialize(false)));
	}

	// an object of a type this version does not know, between two positions of a track
	@Test
	public void unknownObjectIsSkippedWhole() throws IOException {
		Track track = new Track();
		track.addPosition(fix(47.6, -122.3, 1000000L), true);
		ObjectOutputStream unknown = new ObjectOutputStream();
		DataOutputStream fields = new DataOutputStream(unknown);
		// The unknown object holds three fields, each written through the DataOutputStream that
		// wraps the object stream: a string, a field opened with addField(false), and an int.
		unknown.startObject((byte) 30);
		unknown.addField();
		fields.writeUTF("from a newer server");
		unknown.addField(false);
		unknown.addField();
		fields.writeInt(3);
		unknown.endObject();

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The bytes are the track, then the unknown object, then a second fix that is not in the
		// track's own bytes. A copy holding two positions shows the reader went past the unknown
		// object and took that fix into the track.
		stream.write(track.serialize(false));
		stream.write(unknown.toByteArray());
		stream.write(fix(47.601, -122.301, 1060000L).serialize(false));
		ObjectInputStream ois = new ObjectInputStream(new PositionalInputStream(stream.toByteArray()));
		ois.read();
		Track copy = Track.deserialize(ois, false);

		assertEquals(2, copy.size());
		assertEquals(47.601, copy.getPositions().get(1).getGpsFixData().getLatitude(), 1e-6);
		// A peek of -1 shows every byte was consumed: the unknown object was passed over whole,
		// and nothing was left after the last fix.
		assertEquals(-1, ois.peek());
	}
}
