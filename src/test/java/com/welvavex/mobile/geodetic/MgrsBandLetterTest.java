/*
 * Checks that the MGRS string and the UTM grid zone produced by the WorldWind-based conversions
 * both start with the expected zone number and band letter, north and south of the equator and in
 * the tall band X.
 */
package com.welvavex.mobile.geodetic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MgrsBandLetterTest {

	@Test
	public void gridZoneOfAKnownPointCarriesItsMgrsBandLetter() {
		// Denver, Sydney (south of the equator) and Longyearbyen (band X, 12 degrees high)
		assertGridZone("13S", 39.7392, -104.9903);
		assertGridZone("56H", -33.8688, 151.2093);
		assertGridZone("33X", 78.2232, 15.6267);
	}

	private static void assertGridZone(String zone, double latitude, double longitude) {
		GeodeticCoordinate point = new GeodeticCoordinate(latitude, longitude);
		// Both conversions must agree on the zone and band for the same point.
		assertTrue(GeodeticUtil.geodeticToMGRS_nasa_worldwind(point, Datum.WGS84, true).startsWith(zone));
		assertEquals(zone, GeodeticUtil.geodeticToUTM_nasa_worldwind(point, Datum.WGS84, true, false).getGridZone());
	}
}
