/*
 * Saves, exports and imports trips through the GPX folder, then checks what ends up in the ZIP,
 * the trip database and the server. tripWithVoiceNote builds a hiking trip with a two-point track
 * and a waypoint whose audio note is a real file, and entries reads a ZIP back into a
 * name-to-bytes map. The export test runs GpxExportTask on a saved trip and inspects its ZIP. The
 * import tests write GPX and ZIP files into the folder and run GpxImportTask directly, because no
 * file observer fires under Robolectric. The last test imports a GPX before logging in and follows
 * the resulting trip to the stub server.
 */
package com.welvavex.mobile.android.tasks;

import static com.welvavex.mobile.android.AppTestSupport.awaitFound;
import static com.welvavex.mobile.android.AppTestSupport.phone;
import static com.welvavex.mobile.android.AppTestSupport.serverWithAccount;
import static com.welvavex.mobile.android.AppTestSupport.startApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.LaunchApp;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.GetTrip;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.stubs.server.WebService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Trips written to and read from the GPX folder: the export ZIP and the import scanner. */
@RunWith(RobolectricTestRunner.class)
public class GpxTasksTest {

	/**
	 * These bytes are both the audio file written to disk and the content expected after export or
	 * import, so comparing byte arrays shows the media was carried over intact.
	 */
	private static final byte[] RECORDING = "a recorded voice note".getBytes();

	/** A trip with one track and a waypoint that holds a voice note kept in the app's media folder. */
	private static Trip tripWithVoiceNote(Context context, String name) throws Exception {
		Trip trip = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		trip.setName(name);
		Track track = new Track(trip.getActivity());
		// Two positions give the track a segment, so the exported GPX has trkpt elements to find.
		track.addPosition(new GpsPosition(GpsFixData.create(40.00, -105.30, 1700f, 1.5, 1000000L)), true);
		track.addPosition(new GpsPosition(GpsFixData.create(40.01, -105.31, 1750f, 1.5, 1060000L)), true);
		trip.addTrack(track, false);
		// The note lives under the app's external files folder; mkdirs is needed because
		// Files.write does not create missing parent folders.
		File note = new File(context.getExternalFilesDir(null), "Media/Audio/creek.3gp");
		note.getParentFile().mkdirs();
		Files.write(note.toPath(), RECORDING);
		PointOfInterest poi = new PointOfInterest(40.005, -105.305);
		poi.setName("Creek");
		// The media keeps the note's absolute path; the export test expects it rewritten in the
		// GPX as the relative path "Creek walk/creek.3gp".
		Media media = new Media(note.getPath(), Media.TYPE_AUDIO);
		media.setContentType("audio/3gpp");
		poi.setMedia(media);
		trip.getPoints().addElement(poi);
		return trip;
	}

	/**
	 * Reads every entry fully into memory keyed by entry name, so a duplicate name would keep only
	 * its last entry; try-with-resources closes the ZipFile and each entry stream.
	 */
	private static Map<String, byte[]> entries(File zip) throws Exception {
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		try (ZipFile zf = new ZipFile(zip)) {
			for (ZipEntry e : java.util.Collections.list(zf.entries())) {
				try (InputStream in = zf.getInputStream(e)) {
					entries.put(e.getName(), Utils.Files.readDataChunked(in));
				}
			}
		}
		return entries;
	}

	/**
	 * The exported ZIP holds the GPX plus the media under a folder named after the trip, and the
	 * trip manager records it as already imported.
	 */
	@Test
	public void theExportZipHoldsTheGpxAndTheMediaAndIsNotImportedAgain() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Trip trip = tripWithVoiceNote(context, "Creek walk");
		TripManager.getInstance().saveTrip(trip);

		// as the quick action of the trip list runs it
		GpxExportTask export = new GpxExportTask();
		// get blocks until the background work returns the ZIP path; idling the main looper then
		// runs what the task posted back to the UI thread.
		export.execute(trip);
		String path = export.get();
		shadowOf(Looper.getMainLooper()).idle();

		// The ZIP takes the trip's name, so "Creek walk" becomes "Creek walk.zip" in the GPX
		// folder.
		File zip = new File(Utils.Files.getGpxFolder(), "Creek walk.zip");
		assertEquals(zip.getPath(), path);
		Map<String, byte[]> entries = entries(zip);
		// Exactly two entries: the GPX and the single voice note, nothing else.
		assertEquals(2, entries.size());
		String gpx = new String(entries.get("Creek walk.gpx"), "UTF-8");
		assertTrue(gpx.contains("<trkpt"));
		// The GPX points to the note by its path inside the ZIP, "trip name/file name", and not by
		// its path on this phone.
		assertTrue(gpx.contains("Creek walk/creek.3gp"));
		assertArrayEquals(RECORDING, entries.get("Creek walk/creek.3gp"));
		// the scanner of the GPX folder takes it for the trip it came from
		assertTrue(((SQLiteTripManager) TripManager.getInstance()).hasBeenImported(zip));
	}

	/**
	 * Scans the folder twice: the first run imports one GPX and one ZIP with its media, the second
	 * must add nothing.
	 */
	@Test
	public void theScannerImportsGpxAndZipFilesOnceWithTheirMedia() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteTripManager tm = (SQLiteTripManager) TripManager.getInstance();
		File folder = Utils.Files.getGpxFolder();
		Trip plain = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		plain.setName("Plain route");
		// A trip with no track and no media, written as a bare GPX file.
		Files.write(new File(folder, "plain.gpx").toPath(), plain.toGPX(context, true).getBytes("UTF-8"));
		// a ZIP made on another phone: the GPX and the media folder named after the trip
		Trip shared = tripWithVoiceNote(context, "Shared walk");
		String gpx = shared.toGPX(context, true);
		// Deleting the original note means the imported media can only have come out of the ZIP,
		// so the check below cannot pass by reading the source file.
		new File(((PointOfInterest) shared.getPoints().elementAt(0)).getMedia().getFilename()).delete();
		// The ZIP mirrors the export's layout: "Shared walk.gpx" and the media under "Shared
		// walk/".
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(folder, "shared.zip")))) {
			zos.putNextEntry(new ZipEntry("Shared walk.gpx"));
			zos.write(gpx.getBytes("UTF-8"));
			zos.putNextEntry(new ZipEntry("Shared walk/creek.3gp"));
			zos.write(RECORDING);
		}

		// as the folder's observer runs it for a new file (Robolectric delivers no file events); a second scan
		// finds both files already imported
		for (int run = 0; run < 2; run++) {
			// The timeout makes a hung import fail the test instead of blocking it.
			new GpxImportTask(context).execute().get(30, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
			// Trips are listed by "name", so "Plain route (Imported)" comes before "Shared walk
			// (Imported)" and the shared trip sits at position 1; column 0 holds the local id and
			// column 1 the name.
			Cursor list = tm.getMyTrips(Integer.valueOf((int) ConfigurationManager.userId.get()), "name", true, false, null);
			try {
				// Still two on the second run, so a file imported twice would show up here as
				// three or four.
				assertEquals(2, list.getCount());
				list.moveToPosition(1);
				assertEquals("Shared walk (Imported)", list.getString(1));
				Trip imported = tm.getFullTrip(list.getInt(0));
				Media media = ((PointOfInterest) imported.getPoints().elementAt(0)).getMedia();
				// The media filename now points to the copy taken from the ZIP, which must hold
				// the same bytes.
				assertArrayEquals(RECORDING, Files.readAllBytes(new File(media.getFilename()).toPath()));
			} finally {
				// Closing in finally releases the cursor even when an assertion fails.
				list.close();
			}
		}
	}

	/**
	 * An entry that is neither the GPX nor under the trip's folder, placed between the two, must
	 * not stop the media after it from being extracted.
	 */
	@Test
	public void aZipEntryThatMatchesNothingIsSkippedAndTheMediaAfterItIsStillExtracted() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteTripManager tm = (SQLiteTripManager) TripManager.getInstance();
		Trip shared = tripWithVoiceNote(context, "River walk");
		String gpx = shared.toGPX(context, true);
		// Deleting the source note again means only extraction from the ZIP can supply the media.
		new File(((PointOfInterest) shared.getPoints().elementAt(0)).getMedia().getFilename()).delete();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(Utils.Files.getGpxFolder(), "river.zip")))) {
			zos.putNextEntry(new ZipEntry("River walk.gpx"));
			zos.write(gpx.getBytes("UTF-8"));
			// readme.txt matches neither the GPX name nor the "River walk/" folder.
			zos.putNextEntry(new ZipEntry("readme.txt"));
			zos.write("made on another phone".getBytes("UTF-8"));
			zos.putNextEntry(new ZipEntry("River walk/creek.3gp"));
			zos.write(RECORDING);
		}

		new GpxImportTask(context).execute().get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();

		Cursor list = tm.getMyTrips(Integer.valueOf((int) ConfigurationManager.userId.get()), "name", true, false, null);
		// Only the River walk ZIP is imported here, so the first listed trip is the one under
		// test.
		list.moveToFirst();
		Trip imported = tm.getFullTrip(list.getInt(0));
		list.close();
		Media media = ((PointOfInterest) imported.getPoints().elementAt(0)).getMedia();
		assertArrayEquals(RECORDING, Files.readAllBytes(new File(media.getFilename()).toPath()));
	}

	/**
	 * A GPX copied into the folder before login is imported locally, and logging in uploads it
	 * with all of its track points.
	 */
	@Test
	public void aTripImportedFromTheGpxFolderIsSyncedWithItsTrack() throws Exception {
		// A stub server with a known account; stopping it in finally frees it even when the test
		// fails.
		WebService server = serverWithAccount("importer");
		try {
			phone(); // the app starts with nobody logged in
			LaunchApp launch = startApp();
			// the user copies a GPX of one track into the folder, whose observer imports it
			StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\"><metadata><name>Mesa</name></metadata><trk><trkseg>");
			// Twelve points, 0.001 degrees of latitude and one minute apart, so the server-side
			// count at the end can be checked exactly.
			for (int i = 0; i < 12; i++) {
				gpx.append("<trkpt lat=\"" + (40.0 + i * 0.001) + "\" lon=\"-105.3\"><time>2026-05-01T10:" + (10 + i) + ":00Z</time></trkpt>");
			}
			Files.write(new File(Utils.Files.getGpxFolder(), "mesa.gpx").toPath(), gpx.append("</trkseg></trk></gpx>").toString().getBytes("UTF-8"));
			// The import runs before login, so the trip exists only locally until the sync uploads
			// it.
			new GpxImportTask(RuntimeEnvironment.getApplication()).execute().get(30, TimeUnit.SECONDS);
			// past the start's pages (what's new, the release notes), logging in syncs the trips
			launch.click("close_button");
			launch.click("ok_button");
			launch.click("Log in");
			launch.click("edit_email=importer@example.com");
			launch.click("edit_password=trail-pass");
			launch.click("login_button");

			SQLiteTripManager tm = (SQLiteTripManager) TripManager.getInstance();
			// The imported trip is the user's only one, so the first row gives its local id.
			Cursor mine = tm.getMyTrips((int) ConfigurationManager.userId.get(), "name", true, false, null);
			mine.moveToFirst();
			int local = mine.getInt(0);
			mine.close();
			// awaitFound keeps polling while the trip has no server id (zero or less) and returns
			// the id once the sync has assigned one.
			int serverId = awaitFound(() -> tm.getTripServerIdByLocalId(local) > 0 ? tm.getTripServerIdByLocalId(local) : null);
			// Fetching the trip back from the server checks what was uploaded rather than what is
			// stored locally.
			GetTrip fetched = new GetTrip(serverId);
			fetched.execute(false);
			assertEquals("Mesa (Imported)", fetched.getTrip().getName());
			assertEquals(1, fetched.getTrip().getTracks().size());
			// All twelve points arrived in one track.
			assertEquals(12, ((Track) fetched.getTrip().getTracks().elementAt(0)).size());
		} finally {
			server.stop();
		}
	}
}
