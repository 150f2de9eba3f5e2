/*
 * Builds a one-tile MBTiles file in a temporary folder and attaches it as a custom map to a saved
 * trip that is made the recording trip. MapActivity is then opened and its MapOverlayCustomMap
 * overlays are counted; without the construction licence there must be none. NATIVE graphics mode
 * makes Bitmap really fill and compress the PNG tile. The recording trip, the configured recording
 * trip id and the saved trip are process-wide, so @After resets all three.
 */
package com.welvavex.mobile.android.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.map.overlays.MapOverlayCustomMap;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.tools.MapActivity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.CustomMap;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The custom maps (MBTiles) of the recording trip are drawn over the map, given the construction licence. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomMapOverlayTest {

	/**
	 * The folder and the MBTiles file in it are deleted after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** An MBTiles file with one blue tile at zoom 12, column 853, row 1554 (counted from the top). */
	private String blueTileMap() throws Exception {
		File file = new File(folder.getRoot(), "site.mbtiles");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// The minimal MBTiles schema: a metadata table of name/value pairs and a tiles table.
		db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
		db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
		db.execSQL("INSERT INTO metadata VALUES ('name', 'Site plan'), ('format', 'png')");
		Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		tile.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		tile.compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues row = new ContentValues();
		row.put("zoom_level", 12);
		row.put("tile_column", 853);
		// MBTiles counts rows from the bottom. At zoom 12 there are 4096 rows, so row 1554 from
		// the top is stored as 4095 - 1554 = 2541.
		row.put("tile_row", (1 << 12) - 1 - 1554);
		row.put("tile_data", png.toByteArray());
		db.insert("tiles", null, row);
		db.close();
		return file.getPath();
	}

	/**
	 * Set by the test so endTrip can delete it. It stays null if the test failed before creating
	 * it.
	 */
	private Trip trip;

	/** The recording trip and the trip database are process-wide. */
	@After
	public void endTrip() {
		((OutdoorsApplication) RuntimeEnvironment.getApplication()).setRecordingTrip(null);
		// -1 marks that no trip is recording.
		ConfigurationManager.currentlyRecordingTripId.set(-1L);
		if (trip != null) {
			TripManager.getInstance().deleteTrip(trip.getId());
		}
	}

	@Test
	public void theRecordingTripsCustomMapStaysHiddenWithoutTheConstructionLicence() throws Exception {
		OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		trip = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		trip.setName("Site survey");
		trip.addCustomMap(new CustomMap(blueTileMap()));
		TripManager.getInstance().saveTrip(trip);
		// The trip is set both in configuration and on the application, matching what endTrip
		// clears.
		ConfigurationManager.currentlyRecordingTripId.set(trip.getId());
		app.setRecordingTrip(trip);
		// Runs work posted by the recording-trip change before the map activity is built.
		shadowOf(Looper.getMainLooper()).idle();
		// no construction licence: no custom maps
		assertEquals(0, customMapOverlays(Robolectric.buildActivity(MapActivity.class).setup().get()));

	}

	/**
	 * Counts the MapOverlayCustomMap instances among the activity's map overlays.
	 */
	private static int customMapOverlays(MapActivity activity) {
		int count = 0;
		for (Overlay shown : ((WelvavexMapView) activity.findViewById(R.id.map_view)).getOverlays()) {
			count += shown instanceof MapOverlayCustomMap ? 1 : 0;
		}
		return count;
	}
}
