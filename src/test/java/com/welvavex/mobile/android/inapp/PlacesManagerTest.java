/*
 * Runs PlacesManager's catalogue sync against a local WebService that serves files under
 * stubs/server on a free port (start(0)). The first checkPlacesValidity must fetch the catalogue
 * and store a timestamp in lastPlacesXmlDateTime. The second, after a short pause, must leave that
 * timestamp unchanged. Once the server stops, lookups must answer product ids and parent codes
 * from the catalogue already held.
 */
package com.welvavex.mobile.android.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.stubs.server.WebService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The places catalogue sync that the app runs with each map-bundle rescan, against the web service replacement. */
@RunWith(RobolectricTestRunner.class)
public class PlacesManagerTest {

	@Test
	public void theServersCatalogueGivesEachPlaceItsProductIdsAndIsNotFetchedAgainUnchanged() throws Exception {
		WebService server = new WebService(new File("stubs/server"));
		ConfigurationManager.serverUrl.set("127.0.0.1:" + server.start(0));
		// Reset to 0 so the first check fetches the catalogue.
		ConfigurationManager.lastPlacesXmlDateTime.set(0);
		PlacesManager places = PlacesManager.getInstance();
		try {
			places.checkPlacesValidity();
			long fetched = ConfigurationManager.lastPlacesXmlDateTime.get();
			assertTrue(fetched > 0);
			// The 5 ms pause means a second stored time would differ, so the equality check below
			// is meaningful.
			Thread.sleep(5);
			places.checkPlacesValidity(); // If-Modified-Since: answered 304
			assertEquals(fetched, ConfigurationManager.lastPlacesXmlDateTime.get());
		} finally {
			server.stop();
		}

		// These lookups run after the server stopped, so they are answered from the catalogue held
		// in memory. The boolean flags pick other product ids for the same code.
		assertEquals(9101, places.getProductIdForPlaceCode("CO"));
		assertEquals(9201, places.getProductIdForPlaceCode("CO", true, false));
		assertEquals(9202, places.getProductIdForPlaceCode("CO", true, true));
		assertEquals(9111, places.getProductIdForPlaceCode("CO013"));
		assertEquals("CO", places.getParentPlaceCodeForPlaceCode("CO013"));
		// A code absent from the catalogue yields -1.
		assertEquals(-1, places.getProductIdForPlaceCode("WY"));
	}
}
