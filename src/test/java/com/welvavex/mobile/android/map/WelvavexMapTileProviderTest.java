/*
 * Follows one zoom-12 tile through the file system stage and two downloader stages, built by hand
 * and sharing a single tile writer. The file system stage has no copy of the tile at first. After
 * a user is registered on the stub server, the downloader for the default map type fetches it,
 * while the downloader for the 'z' type returns nothing. Once the server is stopped, the file
 * system stage returns the copy the shared writer stored, which shows a downloaded tile can be
 * shown again without the server.
 */
package com.welvavex.mobile.android.map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;


import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUserBP;
import com.welvavex.stubs.server.WebService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.MapTileIndex;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stages of the map's tile provider chain (WelvavexMapTileProvider) that a map screen's tile goes through. */
@RunWith(RobolectricTestRunner.class)
public class WelvavexMapTileProviderTest {

	@Test
	public void aDownloadedTileIsCachedAndShownAgainWithoutTheServer() throws Exception {
		OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		WebService server = new WebService(new File("stubs/server"));
		ConfigurationManager.serverUrl.set("127.0.0.1:" + server.start(0));
		long boulder = MapTileIndex.getTileIndex(12, 853, 1554);
		// the stages as WelvavexMapTileProvider chains them
		SimpleRegisterReceiver receiver = new SimpleRegisterReceiver(app);
		WelvavexMapTileSource topo = new WelvavexMapTileSource(WelvavexMapType.getDefaultMapType(), app);
		WelvavexTileWriter writer = new WelvavexTileWriter(app, receiver);
		WelvavexMapTileFilesystemProvider fileSystem = new WelvavexMapTileFilesystemProvider(app, receiver, topo);
		// The shared writer is what connects the stages: tiles written by the downloader land
		// where the file system stage reads them.
		fileSystem.setTileWriter(writer);
		WelvavexMapTileDownloader downloader = new WelvavexMapTileDownloader(app, null, topo, writer, null);
		WelvavexMapTileDownloader forestRoads = new WelvavexMapTileDownloader(app, null,
				new WelvavexMapTileSource(new WelvavexMapType("Forest roads", "ForestRoads", 'z', 9, 18), app), writer, null);
		// Checked before any download, so the tile found at the end comes from this test's
		// download.
		assertNull(((WelvavexMapTileFilesystemProvider.WelvavexTileLoader) fileSystem.getTileLoader()).loadTile(boulder));
		try {
			RegisterUserBP register = new RegisterUserBP(null, "tiler", "trail-pass", "tiler@example.com", false);
			register.setStateOrRegionCode("6");
			// The user is registered before the downloads, so both loads run as that user.
			register.execute(false);

			assertNotNull(((WelvavexMapTileDownloader.WelvavexTileLoader) downloader.getTileLoader()).loadTile(boulder));
			assertNull(((WelvavexMapTileDownloader.WelvavexTileLoader) forestRoads.getTileLoader()).loadTile(boulder)); // a paid layer, not bought
		} finally {
			// The server stops here, before the last load, so that load cannot be served by it.
			server.stop();
		}
		// the file system stage, first in the chain, now has it
		assertNotNull(((WelvavexMapTileFilesystemProvider.WelvavexTileLoader) fileSystem.getTileLoader()).loadTile(boulder));
	}
}
