/*
 * Checks that the digital map bundle stage returns no tile when the only bundle has its access
 * flag false, even though the bundle covers the requested tile at that zoom. The bundles are kept
 * in the static list DigitalMapBundlesManager.userMapSets, so the test fills that list directly.
 * The @After method empties the list so later tests in the same JVM do not inherit the bundle.
 */
package com.welvavex.mobile.android.map;

import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelvavexMapTileDigitalMapBundleProviderTest {

	@After
	public void removeBundles() {
		DigitalMapBundlesManager.userMapSets.clear();
	}

	@Test
	public void bundleTheUserHasNoRightsForGivesNoTile() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WelvavexMapType mapType = WelvavexMapType.getDefaultMapType();
		SimpleRegisterReceiver receiver = new SimpleRegisterReceiver(app);
		WelvavexMapTileDigitalMapBundleProvider provider = new WelvavexMapTileDigitalMapBundleProvider(app, receiver,
				new WelvavexMapTileSource(mapType, app));
		// The provider gets a tile writer, as the file system stage does when the chain is built.
		provider.setTileWriter(new WelvavexTileWriter(app, receiver));

		// a bundle covering the whole world at every zoom, without the access right
		DigitalMapBundlesManager.userMapSets.clear();
		// Corners at latitudes 85 and -85 and longitudes -180 and 180, for the default map type's
		// id at zooms 1 through 21, so the zoom-12 tile below falls inside the bundle.
		DigitalMapBundlesManager.userMapSets.add(new MapSet("unlicensed",
				new GeoPoint[] { new GeoPoint(85.0, -180.0), new GeoPoint(-85.0, 180.0) },
				new char[] { mapType.getId() }, new int[] { 1 }, new int[] { 21 }, false));

		// A null tile means the bundle was skipped for lack of access, since its area and zooms
		// would otherwise cover the tile.
		assertNull(((WelvavexMapTileDigitalMapBundleProvider.DigitalMapBundleTileLoader) provider.getTileLoader()).loadTile(MapTileIndex.getTileIndex(12, 853, 1554)));
	}
}
