/*
 * Tests map-pack creation and two-way server sync against the map cache content provider, inside
 * the Robolectric application. mountStorage gets the resolver, the pack manager and the pack
 * table's URI before each test. The helpers count provider rows with a count(*) projection, read
 * one column of one pack row, and turn the callback-based syncMapPacks into a blocking call with a
 * latch. The first test checks the tile rows a new pack lists. The second starts a stub server and
 * registers a user, then follows one pack from the phone to the server, back from the server, and
 * off the server when it is deleted.
 */
package com.welvavex.mobile.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.contentproviders.MapCacheContentProvider;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.MapPack;
import com.welvavex.outdoors.gpsapp.restapi.GetMapPackMetadata;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUserBP;
import com.welvavex.stubs.server.WebService;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Map packs as the map-pack screens make them: stored by the map cache provider, synced with the server. */
@RunWith(RobolectricTestRunner.class)
public class MapPackManagerTest {

	/**
	 * The pack's area as four corners in latitude/longitude order: 40.05 to 39.95 north and
	 * -105.35 to -105.20 east, passed unchanged to every createMapPack here.
	 */
	private static final GeoPoint[] BOULDER = { new GeoPoint(40.05, -105.35), new GeoPoint(40.05, -105.20),
			new GeoPoint(39.95, -105.20), new GeoPoint(39.95, -105.35) };

	private OutdoorsApplication app;
	private MapPackManager packs;
	private ContentResolver resolver;
	private Uri packUri;

	@Before
	public void mountStorage() {
		app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		packs = app.getMapPackManager();
		assertNotNull(packs);
		// "map_set" is the pack table's segment under the provider; packColumn and the local
		// delete both go through this URI.
		packUri = Uri.withAppendedPath(MapCacheContentProvider.CONTENT_URI, "map_set");
	}

	/**
	 * Runs count(*) over the provider table named by segment, filtered by a raw where clause, and
	 * reads the single long it returns; the finally closes the cursor even when reading fails.
	 */
	private long count(String segment, String where) {
		Cursor c = resolver.query(Uri.withAppendedPath(MapCacheContentProvider.CONTENT_URI, segment), new String[] { "count(*)" }, where, null, null);
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	/**
	 * Returns one column of the pack row with this _id as a string, or null when no row has that
	 * id; the id is bound as an argument, so numeric columns come back as text such as "0".
	 */
	private String packColumn(long id, String column) {
		Cursor c = resolver.query(packUri, new String[] { column }, "_id = ?", new String[] { String.valueOf(id) }, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * syncMapPacks signals completion through its callback; the latch waits at most 30 seconds,
	 * and a false await fails the test instead of letting it go on unsynced.
	 */
	private void sync() throws InterruptedException {
		final CountDownLatch synced = new CountDownLatch(1);
		packs.syncMapPacks(true, synced::countDown);
		assertTrue(synced.await(30, TimeUnit.SECONDS));
	}

	@Test
	public void aNewPackListsEveryTileOfItsAreaAndZoomsInTheCache() {
		// One map type 't' with one zoom range from 10 to 12, so the pack has exactly one spec row
		// and tiles on three zooms.
		MapSet pack = packs.createMapPack("Boulder", -1, BOULDER, new char[] { 't' }, new int[] { 10 }, new int[] { 12 });

		long tiles = count("tiles", "set_id = " + pack.getId());
		assertTrue(tiles > 3); // at least one tile on each of the three zooms
		// Every tile row of the pack is type 't' with no filename, meaning nothing is downloaded
		// yet, which matches the downloaded_count of "0" checked below.
		assertEquals(tiles, count("tiles", "set_id = " + pack.getId() + " AND type = 't' AND filename IS NULL"));
		assertEquals(String.valueOf(tiles), packColumn(pack.getId(), "tile_count"));
		assertEquals("0", packColumn(pack.getId(), "downloaded_count"));
		assertEquals(1, count("map_set_specs", "set_id = " + pack.getId()));
	}

	@Test
	public void packsSyncBothWaysWithTheServerAndADeletedPackLeavesIt() throws Exception {
		WebService server = new WebService(new File("stubs/server"));
		// start(0) returns the port the stub listens on, and the server URL points the app's
		// requests there.
		ConfigurationManager.serverUrl.set("127.0.0.1:" + server.start(0));
		try {
			RegisterUserBP register = new RegisterUserBP(null, "packer", "trail-pass", "packer@example.com", false);
			register.setStateOrRegionCode("6");
			// The user is registered on the stub server before the first sync, so the packs sent
			// afterwards belong to that user.
			register.execute(false);

			// made on this phone: sent to the server, which gives it its id
			long local = packs.createMapPack("Boulder", -1, BOULDER, new char[] { 't' }, new int[] { 10 }, new int[] { 12 }).getId();
			sync();
			// server_id is only filled in by the sync; the test keeps it to find the same pack
			// again after its local row is gone.
			String guid = packColumn(local, "server_id");
			assertNotNull(guid);

			// as on another phone of the user: the pack comes from the server
			resolver.delete(packUri, "_id = " + local, null);
			sync();
			Cursor c = resolver.query(packUri, new String[] { "_id", "name" }, "server_id = ?", new String[] { guid }, null);
			long copy;
			try {
				assertTrue(c.moveToFirst());
				copy = c.getLong(0);
				assertEquals("Boulder", c.getString(1));
			} finally {
				c.close();
			}
			// The pack that came back gets its tile rows again, more than three as in the first
			// test.
			assertTrue(count("tiles", "set_id = " + copy) > 3);

			final CountDownLatch deleted = new CountDownLatch(1);
			final Object[] failure = new Object[1];
			// The callback gets a null error on success; the one-element array carries it out of
			// the lambda for the check after the latch.
			packs.deleteMapPack(copy, (error, failed) -> {
				failure[0] = error;
				deleted.countDown();
			});
			assertTrue(deleted.await(30, TimeUnit.SECONDS));
			assertEquals(null, failure[0]);
			assertEquals(0, count("map_set", "_id = " + copy));
			// Asks the server for the packs it still holds; none may carry the deleted pack's
			// guid, which shows the delete reached the server too.
			GetMapPackMetadata list = new GetMapPackMetadata();
			list.execute(false);
			assertFalse(list.isFailed());
			for (MapPack left : list.getMapPacks())
				assertFalse(left.getName(), guid.equals(left.getClientGuid()));
		} finally {
			// Stopped in finally, so a failing assertion still shuts the stub server down.
			server.stop();
		}
	}
}
