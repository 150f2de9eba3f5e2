/*
 * Opens MapActivity under Robolectric and checks overlays fed by bundle data and by trips. A KML
 * placemark chosen in preferences must be drawn as one MapOverlayKML, with the map centred and
 * zoomed on it. The plat-data overlay must stay absent without a bundle granting it. POI markers
 * of a trip opened through extra_trip_id must vanish when the trip is deleted. Permissions are
 * granted before each test, and the static user map sets are cleared after, since they outlive a
 * test.
 */
package com.welvavex.mobile.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.welvavex.mobile.android.map.overlays.MapOverlayKML;
import com.welvavex.mobile.android.map.overlays.MapOverlayPOI;
import com.welvavex.mobile.android.map.overlays.MapOverlayPlatData;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.outdoors.backpacker.tools.MapActivity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Overlays of the map tool that come from map bundles: KML places and private-land (plat) data. */
@RunWith(RobolectricTestRunner.class)
public class MapOverlaysTest {

	@Before
	public void grantPermissions() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@After
	public void removeBundles() {
		// userMapSets is static, so bundles found in one test would otherwise remain in the next.
		DigitalMapBundlesManager.userMapSets.clear();
	}

	/**
	 * Counts the overlays that are instances of type.
	 */
	private static int count(WelvavexMapView mapView, Class<?> type) {
		int count = 0;
		for (Overlay shown : mapView.getOverlays()) {
			count += type.isInstance(shown) ? 1 : 0;
		}
		return count;
	}

	/** Waits for the bundle scans the app started to end. */
	private static void waitForBundleSync() throws InterruptedException {
		// Returns once no sync has been seen in progress for 500 ms in a row. Each sighting pushes
		// the deadline 500 ms further, so scans that start one after another are also waited out.
		long quiet = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < quiet) {
			if (DigitalMapBundlesManager.getDmbSyncInProgress()) {
				quiet = System.currentTimeMillis() + 500;
			}
			Thread.sleep(20);
		}
	}

	@Test
	public void theChosenKmlPlaceIsOutlinedAndShownWhole() throws Exception {
		// a KML file among the map bundles: one square polygon, "lon,lat" a line
		File kml = new File(MapBundleDownloadHelper.getMapBundleDir(), "Mesa.kml");
		FileWriter out = new FileWriter(kml);
		// The ring is a 0.10 by 0.10 degree square from -105.30 to -105.20 longitude and 39.90 to
		// 40.00 latitude, closed by repeating its first point.
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml><Document><Placemark><name>Mesa</name><Polygon>"
				+ "<outerBoundaryIs><LinearRing><coordinates>-105.30,39.90\n-105.20,39.90\n-105.20,40.00\n"
				+ "-105.30,40.00\n-105.30,39.90</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>"
				+ "</Document></kml>");
		out.close();
		DigitalMapBundlesManager bundles = DigitalMapBundlesManager.getInstance();
		// No callback is passed, so the scan's progress is polled through getUserKmlFiles for up
		// to 20 seconds.
		bundles.syncDigitalMapBundles(false, false, null);
		long end = System.currentTimeMillis() + 20000;
		while (!bundles.getUserKmlFiles().contains(kml) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// The preference names the file alone, without its folder. apply updates the in-memory
		// preferences at once, so the activity built next reads the value.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("custom_overlay", "Mesa.kml").apply();

		MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
		WelvavexMapView mapView = (WelvavexMapView) activity.findViewById(R.id.map_view);
		// Gives the map a 480 by 800 size, so centring and zooming on the place's bounds have a
		// real viewport to fit.
		mapView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		mapView.layout(0, 0, 480, 800);
		end = System.currentTimeMillis() + 20000;
		// The KML overlay is added asynchronously, so this polls for up to 20 seconds.
		while (count(mapView, MapOverlayKML.class) == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// A short pause and a looper idle let the work posted after the overlay's arrival, such as
		// moving the map, finish before the checks.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, count(mapView, MapOverlayKML.class));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.kml_fill_button).getVisibility());
		IGeoPoint center = mapView.getMapCenter();
		// the map is moved over the place
		assertTrue(center.getLatitude() > 39.90 && center.getLatitude() < 40.00);
		assertTrue(center.getLongitude() > -105.30 && center.getLongitude() < -105.20);
		assertTrue(mapView.getZoomLevelDouble() >= 10);
	}

	@Test
	public void landOwnershipStaysOffWithoutABundleThatGrantsIt() throws Exception {
		ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
		WelvavexMapView mapView = (WelvavexMapView) map.get().findViewById(R.id.map_view);
		waitForBundleSync();
		// neither Platinum nor a bundle with the land ownership ('u') layer
		assertEquals(0, count(mapView, MapOverlayPlatData.class));
	}

	@Test
	public void aDeletedTripsMarkersLeaveTheMap() throws Exception {
		// A trip with one point of interest, saved so MapActivity can load it by id.
		Trip trip = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		trip.getPoints().addElement(new PointOfInterest(39.95, -105.25));
		TripManager.getInstance().saveTrip(trip);
		MapActivity activity = Robolectric.buildActivity(MapActivity.class,
				new Intent().putExtra("extra_trip_id", trip.getId())).setup().get();
		// Keeps the last MapOverlayPOI in the list, and the same object is checked after the
		// deletion.
		MapOverlayPOI markers = null;
		for (Overlay shown : ((WelvavexMapView) activity.findViewById(R.id.map_view)).getOverlays()) {
			markers = shown instanceof MapOverlayPOI ? (MapOverlayPOI) shown : markers;
		}
		assertEquals(1, markers.size());

		TripManager.getInstance().deleteTrip(trip.getId());
		// Idling delivers the deletion's posted updates to the overlay before its size is checked
		// again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, markers.size());
	}
}
