/*
 * Checks that a tile loaded through the downloader stage is written to the automatic cache, is
 * counted in the used space, and is removed again by the clear-cache preference in the settings. A
 * stub server is started before and stopped after each test, and its port becomes the server URL
 * the downloader fetches from. The clear is not finished when the click returns, so the test waits
 * for its confirmation toast before checking that the file and the used space are gone.
 */
package com.welvavex.mobile.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.android.SettingsActivity;
import com.welvavex.stubs.server.WebService;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.MapTileIndex;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Tiles the map shows are kept in the automatic cache, which the settings clear. */
@RunWith(RobolectricTestRunner.class)
public class MapTileCacheTest {

	private WebService server;

	@Before
	public void startServer() throws Exception {
		server = new WebService(new File("stubs/server"));
		ConfigurationManager.serverUrl.set("127.0.0.1:" + server.start(0));
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void aViewedTileIsCachedAndClearedFromTheSettings() throws Exception {
		OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		SimpleRegisterReceiver receiver = new SimpleRegisterReceiver(app);
		WelvavexMapTileSource source = new WelvavexMapTileSource(app.getDefaultMapType(), app);
		WelvavexTileWriter writer = new WelvavexTileWriter(app, receiver);
		// The downloader stores what it loads through this writer, so the file that buildFullPath
		// names for the same tile and map type must exist afterwards.
		WelvavexMapTileDownloader downloader = new WelvavexMapTileDownloader(app, null, source, writer, null);

		// Zoom 12, x 853, y 1554, packed into one osmdroid tile index.
		long tileIndex = MapTileIndex.getTileIndex(12, 853, 1554);
		assertNotNull(((WelvavexMapTileDownloader.WelvavexTileLoader) downloader.getTileLoader()).loadTile(tileIndex));
		File cached = writer.buildFullPath(new WelvavexMapTile(tileIndex, app.getDefaultMapType()));
		assertTrue(cached.exists());
		assertTrue(app.getMapPackManager().getUsedSpace() > 0);

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference clear = settings.findPreference("cacheClear");
		// The preference's own click listener is called directly, as a tap on it would do.
		clear.getOnPreferenceClickListener().onPreferenceClick(clear);
		// Polls for up to 10 seconds, sleeping 50 ms between runs of the main looper so a posted
		// toast can appear; if none appears, the toast text check below fails.
		long end = System.currentTimeMillis() + 10000;
		while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(settings.getString(R.string.maps_cache_deleted), ShadowToast.getTextOfLatestToast());
		assertFalse(cached.exists());
		// The clear resets the used space to 0, not just the one file.
		assertEquals(0, app.getMapPackManager().getUsedSpace());
		// BP without map caching bought: the cache may not grow past 10 MB
		assertEquals(10L * 1024 * 1024, ConfigurationManager.Maps.mapCacheSize.get());
	}
}
