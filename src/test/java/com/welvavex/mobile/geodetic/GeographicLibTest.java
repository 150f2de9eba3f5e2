/*
 * Checks the GeographicLib-based conversions: UTM and MGRS output for a known point, parsing each
 * back, and a datum shift to NAD27 and back. metresBetween turns two coordinates into an
 * approximate distance, so each round trip is checked as a tolerance in metres instead of exact
 * degrees.
 */
package com.welvavex.mobile.geodetic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeographicLibTest {

    // on the central meridian of UTM zone 13, so the easting is exactly 500000
    private static final GeodeticCoordinate POINT = new GeodeticCoordinate(40.5, -105.0);

    /**
     * A flat-earth approximation using fixed metres per degree, with longitude scaled by the
     * cosine of latitude; it is good enough for the short distances these tests compare.
     */
    private static double metresBetween(GeodeticCoordinate a, GeodeticCoordinate b) {
        double north = (a.getLatitude() - b.getLatitude()) * 111132.0;
        double east = (a.getLongitude() - b.getLongitude()) * 111320.0 * Math.cos(Math.toRadians(a.getLatitude()));
        return Math.hypot(north, east);
    }

    @Test
    public void formatsAKnownPointAsUtmAndMgrsAndParsesEachBack() throws Exception {
        UTMCoordinate utm = GeodeticUtil.geographicLib_GeodeticToUTM(40.5, -105.0, Datum.WGS84, false, true);
        assertEquals("13N", utm.getGridZone());
        assertEquals("500000.00", utm.getEasting());
        assertEquals("4483254.73", utm.getNorthing());
        // Converting the UTM back must land within 1 cm of the starting point.
        assertTrue(metresBetween(POINT, GeodeticUtil.geographicLib_utmToGeodetic(utm, Datum.WGS84)) < 0.01);

        String mgrs = POINT.formatLocation(GeodeticCoordinate.LOCATION_FORMAT_MGRS, Datum.WGS84, false);
        // 13T is the zone and band, EE the 100 km square, then five digits of easting and five of
        // northing: easting 500000 leaves 00000 within its square, and northing 4483254.73 leaves
        // 83254.
        assertEquals("13TEE0000083254", mgrs);
        // Five-digit MGRS resolves to 1 m, so the parse is allowed up to 1 m of error.
        assertTrue(metresBetween(POINT, GeodeticUtil.parseMgrsString(mgrs, true)) < 1);
    }

    @Test
    public void anMgrsReferenceWithAShortNorthingPointsAtThePlaceItWasMadeFor() throws Exception {
        // about 500 m north of a 100 km square's southern edge, 12.8 km east of its western one
        GeodeticCoordinate point = new GeodeticCoordinate(39.7547, -104.85);
        String mgrs = point.formatLocation(GeodeticCoordinate.LOCATION_FORMAT_MGRS, Datum.WGS84, false);
        // The northing within the square is small, so its five digits start with zeros that the
        // parse must keep in place; the reference is the failure message.
        assertTrue(mgrs, metresBetween(point, GeodeticUtil.parseMgrsString(mgrs, true)) < 1);
    }

    @Test
    public void shiftsAPointInTheUnitedStatesToNad27AndBack() {
        GeodeticCoordinate nad27 = Datum.geographicLib_shiftDatums(Datum.WGS84, Datum.NAD27, POINT);
        double shift = metresBetween(POINT, nad27);
        // WGS84 and NAD27 differ by some tens of metres in the United States, so a shift outside
        // 10 to 100 m means the wrong datum or no shift at all.
        assertTrue("shift " + shift, shift > 10 && shift < 100);
        // Shifting back must return within 1 cm of the original point.
        assertTrue(metresBetween(POINT, Datum.geographicLib_shiftDatums(Datum.NAD27, Datum.WGS84, nad27)) < 0.01);
    }
}
