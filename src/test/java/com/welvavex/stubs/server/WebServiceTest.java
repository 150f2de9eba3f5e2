/*
 * Tests the app's REST request classes and its trip sync against WebService, an in-process server
 * built from the stubs/server folder, started before each test and stopped after it.
 * ConfigurationManager holds the server address, the account and the session key, and the request
 * classes read and write it there. Each test therefore registers its own user first, then runs its
 * requests in session order, such as login, upload, share, search, download and sync.
 */
package com.welvavex.stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.android.AppTestSupport;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.exceptions.InvalidCredentialsException;
import com.welvavex.mobile.exceptions.NotAuthorizedException;
import com.welvavex.outdoors.backpacker.tools.MapActivity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.FindTrips;
import com.welvavex.outdoors.gpsapp.restapi.GetLoginBPAuthToken;
import com.welvavex.outdoors.gpsapp.restapi.GetTile;
import com.welvavex.outdoors.gpsapp.restapi.GetTrip;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUserBP;
import com.welvavex.outdoors.gpsapp.restapi.SynchronizedSave;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app's own REST classes and trip sync against the web service replacement, started in-process. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

	/**
	 * One server per test; host holds its loopback address and port and serves both as serverUrl
	 * and as the GeoNames server.
	 */
	private WebService server;
	private String host;

	@Before
	public void startServer() throws Exception {
		server = new WebService(new File("stubs/server"));
		// start(0) returns the port the server listens on, which is appended to the loopback
		// address.
		host = "127.0.0.1:" + server.start(0);
		ConfigurationManager.serverUrl.set(host);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Registers through the app's own request and, if it failed, fails the test with the request's
	 * exception as the message. Registering also leaves the new user id in ConfigurationManager
	 * for the tests to read.
	 */
	private static void register(String name, String email, String password) {
		RegisterUserBP register = new RegisterUserBP(null, name, password, email, false);
		register.setStateOrRegionCode("6");
		register.execute(false);
		assertFalse(String.valueOf(register.getException()), register.isFailed());
	}

	@Test
	public void registersThenLogsInAndRefusesAWrongPassword() {
		register("hiker", "hiker@example.com", "trail-pass");
		int userId = (int) ConfigurationManager.userId.get();
		assertTrue(userId > 0);

		ConfigurationManager.userEmail.set("hiker@example.com");
		ConfigurationManager.password.set("wrong-pass");
		GetLoginBPAuthToken refused = new GetLoginBPAuthToken(null);
		refused.execute(false);
		// A wrong password must give InvalidCredentialsException, not just any failure.
		assertTrue(refused.getException() instanceof InvalidCredentialsException);

		ConfigurationManager.password.set("trail-pass");
		// The session key is emptied first, so a non-empty key afterwards proves that this login
		// set it.
		ConfigurationManager.sessionKey.set("");
		GetLoginBPAuthToken login = new GetLoginBPAuthToken(null);
		login.execute(false);
		assertFalse(login.isFailed());
		assertEquals(userId, ConfigurationManager.userId.get());
		assertFalse(ConfigurationManager.sessionKey.get().isEmpty());
	}

	@Test
	public void aRecordedTripUploadsIsFoundChangesOnTheServerAndSyncsBack() throws Exception {
		register("walker", "walker@example.com", "trail-pass");
		AndroidOnlineTripManager aotm = AndroidOnlineTripManager.getInstance();

		// recorded on the phone: one track of three fixes
		Trip trip = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		trip.setName("Flatirons loop");
		Track track = new Track(trip.getActivity());
		// Three fixes ten minutes apart, the first an hour ago, at altitudes 1700, 1800 and 1900.
		long t0 = System.currentTimeMillis() - 3600000L;
		track.addPosition(new GpsPosition(GpsFixData.create(39.99, -105.29, 1700f, 1.2, t0)), true);
		track.addPosition(new GpsPosition(GpsFixData.create(39.98, -105.28, 1800f, 1.2, t0 + 600000L)), true);
		track.addPosition(new GpsPosition(GpsFixData.create(39.97, -105.27, 1900f, 1.2, t0 + 1200000L)), true);
		trip.addTrack(track, false);
		// Saved locally first, so the trip has the local id that getFullTrip later looks up.
		TripManager.getInstance().saveTrip(trip);

		// upload, then make it public
		final CountDownLatch uploaded = new CountDownLatch(1);
		// The callback may run on another thread: the latch holds the test for up to 30 seconds,
		// and the array carries the callback's object out of the lambda.
		final Object[] result = new Object[1];
		aotm.saveAndSync(trip, (object, tag) -> {
			result[0] = object;
			uploaded.countDown();
			return true;
		});
		assertTrue(uploaded.await(30, TimeUnit.SECONDS));
		int serverId = trip.getServerId();
		// The callback's object is the server id the upload gave the trip, and its track also gets
		// a server id.
		assertEquals(Integer.valueOf(serverId), result[0]);
		assertTrue(serverId > 0);
		assertTrue(((Track) trip.getTracks().get(0)).getServerId() > 0);
		trip.setFlag(Trip.FLAG_SHARE_TRIP, true); // "share" in the publish dialog
		aotm.shareTrip((object, tag) -> true, trip, false);
		// Sharing is saved as revision 2, which the server-side rename below builds on.
		assertEquals(2, trip.getRevisionNumber());

		// found by the online trip search
		FindTrips search = new FindTrips(null, "flatirons", 0, 9, null, null, null, null, null, null, null, null, null, null);
		search.execute(false);
		// The query is lower case while the trip is named Flatirons loop, so the match does not
		// depend on case; exactly one trip is found.
		assertEquals(1, search.getResultNum());
		assertEquals(serverId, ((Trip) search.getResults().get(0)).getServerId());

		// changed on the server side: another device of the user renames it
		GetTrip download = new GetTrip(null, serverId);
		download.execute(false);
		Trip elsewhere = download.getTrip();
		assertEquals(3, ((Track) elsewhere.getTracks().get(0)).size());
		elsewhere.setName("Flatirons loop, renamed", true);
		// Saving the renamed copy raises the server's revision to 3, while the phone's trip stays
		// at 2.
		new SynchronizedSave(null, elsewhere).execute(false);

		// the phone's sync takes the change with the server's revision
		Thread sync = new Thread(() -> aotm.syncTrips(false));
		sync.start();
		// The join waits at most 60 seconds, and the checks run either way.
		sync.join(60000);
		// Read back from the local store by local id: the name and revision 3 come from the
		// server, and the track keeps its three positions.
		Trip synced = TripManager.getInstance().getFullTrip(trip.getId());
		assertEquals("Flatirons loop, renamed", synced.getName());
		assertEquals(3, synced.getRevisionNumber());
		assertEquals(3, ((Track) synced.getTracks().get(0)).size());
	}

	@Test
	public void aMapPackTileDownloadsAndAPremiumLayerIsRefused() {
		register("mapper", "mapper@example.com", "trail-pass");
		// as MapPackManager asks for the tiles of a pack: by quad key and map type
		GetTile tile = new GetTile(null, "0231", 't');
		tile.execute(false);
		assertFalse(String.valueOf(tile.getException()), tile.isFailed());
		// Bytes 1 to 3 of a PNG file are the ASCII letters PNG, which is enough to show that the
		// payload is an image.
		byte[] png = tile.getTileData();
		assertNotNull(png);
		assertEquals("PNG", new String(png, 1, 3));

		// The same quad key with map type 'z' is refused for this user with NotAuthorizedException
		// instead of returning data.
		GetTile forestRoads = new GetTile(null, "0231", 'z');
		forestRoads.execute(false);
		assertTrue(forestRoads.getException() instanceof NotAuthorizedException);
	}

	@Test
	public void thePlaceSearchOfTheMapListsTheNamedPlaceAndGoesThereOrFindsNoResults() throws Exception {
		// Both the GeoNames server and its failover point at the local server, so the place search
		// never leaves the process.
		org.geonames.WebService.setGeoNamesServer("http://" + host);
		org.geonames.WebService.setGeoNamesServerFailover("http://" + host);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
		WelvavexMapView mapView = (WelvavexMapView) activity.findViewById(R.id.map_view);
		EditText text = (EditText) activity.findViewById(R.id.searchEditText);
		mapView.getController().setZoom(14.0);
		text.setText("Boulder");
		mapView.buttonSearchClicked(text);

		// the search runs on its own thread; the result list shows each place with its feature, county and state
		ListView list = (ListView) activity.findViewById(R.id.SearchResultsList);
		// The adapter is polled until it holds a row, and that row is used for the checks.
		View row = AppTestSupport.awaitFound(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
				? list.getAdapter().getView(0, null, list) : null);
		assertEquals("Boulder", ((TextView) row.findViewById(R.id.geoname_place)).getText().toString());
		assertEquals("populated place, Boulder County, Colorado", ((TextView) row.findViewById(R.id.geoname_details)).getText().toString());
		row.performClick();
		// Clicking the row centers the map on the place, at latitude 40.015 within 0.001.
		assertEquals(40.015, mapView.getMapCenter().getLatitude(), 1e-3);

		text.setText("Atlantis");
		mapView.buttonSearchClicked(text);
		// A name with no match ends in a No results. toast, which is also awaited because the
		// search runs on its own thread.
		AppTestSupport.await(() -> "No results.".equals(ShadowToast.getTextOfLatestToast()));
	}
}
