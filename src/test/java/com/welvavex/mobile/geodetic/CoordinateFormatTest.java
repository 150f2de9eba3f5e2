/*
 * Formats one point as decimal degrees, degrees with decimal minutes, and degrees, minutes and
 * seconds, and checks the zero-padded decimal form for a point next to the equator and the prime
 * meridian.
 */
package com.welvavex.mobile.geodetic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoordinateFormatTest {

	@Test
	public void degreeFormatsOfAPointInTheNorthWest() {
		GeodeticCoordinate point = new GeodeticCoordinate(47.6062, -122.3321);
		assertEquals("N 47.6062, W 122.3321", point.formatLocation(null, GeodeticCoordinate.LOCATION_FORMAT_DD, false));
		// Minutes are the fraction of a degree times 60: 0.6062 × 60 = 36.372 and 0.3321 × 60 =
		// 19.926.
		assertEquals("N 47 36.372, W 122 19.926", point.formatLocation(null, GeodeticCoordinate.LOCATION_FORMAT_DMM, false));
		// Seconds are the fraction of a minute times 60: 0.372 × 60 = 22.32 and 0.926 × 60 =
		// 55.56.
		assertEquals("N 47 36 22.32, W 122 19 55.56", point.formatLocation(null, GeodeticCoordinate.LOCATION_FORMAT_DMS, false));
	}

	@Test
	public void aPointBesideTheEquatorAndPrimeMeridianFormatsInPlainDecimalDegrees() {
		GeodeticCoordinate point = new GeodeticCoordinate(0.00005, 0.00005);
		// Degrees are padded to two digits for latitude and three for longitude, and this tiny
		// value is written with six decimals, unlike the four used above.
		assertEquals("N 00.000050, E 000.000050", point.formatLocation(null, GeodeticCoordinate.LOCATION_FORMAT_DD, false));
	}
}
