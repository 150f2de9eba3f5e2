package com.welvavex.mobile.gps.legacy;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.util.MathUtil;

/**
 * Functions that convert from my spherical world to a
 * flat one with lat/lon
 */
public class GeoFunctions {
    /**
     * Fields below stay at their default of 0 until initialize runs with a basis set.
     */
    private double D_GEO_A;            // equatorial radius in meters
    private double D_GEO_F_INVERSE;    // inverse flattening of the ellipsoidal model
    private double D_GEO_F;                // (1.0/D_GEO_F_INVERSE);
    private double D_GEO_E_SQUARED;        // 2*f - f^2;
    private double D_GEO_M;                // meridional radius in meters
    private double D_GEO_W;                // meridional term
    private double D_GEO_N;                // prime vertical radius
    /**
     * Both stay 0 while no basis is set. findPointAtDistance divides by them, so set a basis
     * before using it.
     */
    public double d_latitude;            // meters per degree of latitude
    public double d_longitude;            // meters per degree of longitude

    private GeodeticCoordinate basis;    // registration point


    /**
     * Singleton
     */
    private static GeoFunctions instance = null;


    /**
     * Gets Singleton instance of GeoFunctions
     *
     * @return Instance
     */
    public static synchronized GeoFunctions getGeoFunctions() {
        // The shared instance starts with no basis. Calling updateBasis on it changes the
        // conversions for every caller holding it.
        if (instance == null) {
            instance = new GeoFunctions();
        }
        return instance;
    }

    /**
     * Creates a GeoFunctions with supplied basis.
     *
     * @param basis registration point
     * @return new GeoFunctions using the basis
     */
    public static GeoFunctions createWithBasis(GeodeticCoordinate basis) {
        // Gives a separate instance, so this basis does not replace the one on the shared
        // singleton.
        GeoFunctions gf = new GeoFunctions();

        gf.updateBasis(basis);

        return gf;
    }

    /**
     * Sets the registration point and recalculates the conversions.
     *
     * @param basis registration point
     */
    public void updateBasis(GeodeticCoordinate basis) {
        // The basis must be assigned before initialize, which reads it. A null basis leaves the
        // previous d_latitude and d_longitude in place.
        this.basis = basis;
        initialize();
    }


    private GeoFunctions() {
        initialize();
    }


    /**
     * Just calculate some conversions.  Called on construction.
     */
    public void initialize() {
        // ellipsoid constants
        D_GEO_A = 6378137.0;  // meters
        // The ellipsoid is given by its inverse flattening; the flattening and eccentricity below
        // come from it.
        D_GEO_F_INVERSE = 298.257223563;

        // conversion terms
        D_GEO_F = 1.0 / D_GEO_F_INVERSE;
        // e² = 2f − f². With f ≈ 0.0033528 this gives e² ≈ 0.0066944.
        D_GEO_E_SQUARED = 2.0 * D_GEO_F - pow(D_GEO_F, 2);

        if (basis != null) {
            // W = sqrt(1 − e²·sin²φ), with φ converted from degrees to radians. At the equator W
            // is 1, so M = a(1 − e²) and N = a.
            D_GEO_W = Math.sqrt(1.0 - D_GEO_E_SQUARED * pow(Math.sin((Math.PI * (basis.getLatitude())) / 180), 2));
            D_GEO_M = D_GEO_A * (1.0 - D_GEO_E_SQUARED) / pow(D_GEO_W, 3);
            D_GEO_N = D_GEO_A / D_GEO_W;

            // local conversions to convert to meters
            // These include the assumption that lat/lon are in
            // the local origin that is flat (ignore the curvature
            // of the earth
            d_longitude = (Math.PI * (D_GEO_N + basis.getAltitude()) * Math.cos((Math.PI * (basis.getLatitude())) / 180)) / 180;
            // Adding altitude to each radius scales it for height above the ellipsoid. At the
            // equator with altitude 0, d_latitude ≈ 110,574 m and d_longitude ≈ 111,319 m.
            // d_longitude shrinks with cos(latitude) and reaches 0 at the poles.
            d_latitude = (Math.PI * (D_GEO_M + basis.getAltitude())) / 180;
        }
    }


    /**
     * Computes the great-circle distance (meters) between two
     * points specified using geodetic coordinates (degrees)
     */
    public static double getAccurateDistance(double lat1, double lon1, double lat2, double lon2) {
        // Exact equality only. Points that are merely very close still go through the full
        // formula.
        if (lat1 == lat2 && lon1 == lon2) {
            return 0;
        }
        double theta1 = lon1 * (Math.PI / 180.0);
        double theta2 = lon2 * (Math.PI / 180.0);
        double delta1 = lat1 * (Math.PI / 180.0);
        double delta2 = lat2 * (Math.PI / 180.0);
        // Haversine term, 0 for identical points and 1 for antipodal ones.
        double a = Math.sin((delta2 - delta1) / 2) * Math.sin((delta2 - delta1) / 2) + Math.cos(delta1) * Math.cos(delta2) * Math.sin((theta2 - theta1) / 2) * Math.sin((theta2 - theta1) / 2);
        double c = 2 * MathUtil.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
        // Uses a sphere with the equatorial radius, not the ellipsoid. One degree of longitude
        // along the equator comes out near 111,319 m.
        return 6378137 * c;
    }

    public static long getDistance(double lat1, double lon1, double lat2, double lon2) {
        // The cast truncates toward zero, so 12.9 m becomes 12.
        return (long) getAccurateDistance(lat1, lon1, lat2, lon2);
    }

    /**
     * Takes both latitudes first and then both longitudes, and reorders them for the call.
     * Unparsable text throws NumberFormatException.
     */
    public long getDistance(String lat1, String lat2, String lon1, String lon2) {
        return GeoFunctions.getDistance(Double.parseDouble(lat1), Double.parseDouble(lon1), Double.parseDouble(lat2), Double.parseDouble(lon2));
    }


    /**
     * Calculate the lat/lon of a point given a distance and angle
     *
     * @param latitude      latitude as text
     * @param longitude     longitude as text
     * @param radius_meters distance away
     * @param orient        0 (north), 90 (east), 180 (south) or 270 (west)
     * @return Position at distance away
     */
    public LightweightPosition findPointAtDistance(String latitude, String longitude, String radius_meters, int orient) {
        double lat, lon;
        LightweightPosition return_pos;

        // Only the four exact values 0, 90, 180 and 270 move the point. Any other orient returns
        // the input position unchanged.
        switch (orient) {

            case 0 -> {
                // north
                lat = Double.parseDouble(latitude) + Double.parseDouble(radius_meters) / d_latitude;
                return_pos = new LightweightPosition(ConvertUtil.degMinSecToCrazyNum(null, Double.toString(lat), null, null), ConvertUtil.degMinSecToCrazyNum(null, longitude, null, null));
            }
            case 90 -> {
                // east
                lon = Double.parseDouble(longitude) + Double.parseDouble(radius_meters) / d_longitude;
                return_pos = new LightweightPosition(ConvertUtil.degMinSecToCrazyNum(null, latitude, null, null), ConvertUtil.degMinSecToCrazyNum(null, Double.toString(lon), null, null));
            }
            case 180 -> {
                // south
                lat = Double.parseDouble(latitude) - Double.parseDouble(radius_meters) / d_latitude;
                return_pos = new LightweightPosition(ConvertUtil.degMinSecToCrazyNum(null, Double.toString(lat), null, null), ConvertUtil.degMinSecToCrazyNum(null, longitude, null, null));
            }
            case 270 -> {
                // west
                lon = Double.parseDouble(longitude) - Double.parseDouble(radius_meters) / d_longitude;
                return_pos = new LightweightPosition(ConvertUtil.degMinSecToCrazyNum(null, latitude, null, null), ConvertUtil.degMinSecToCrazyNum(null, Double.toString(lon), null, null));
            }
            default -> {
                return_pos = new LightweightPosition(ConvertUtil.degMinSecToCrazyNum(null, latitude, null, null), ConvertUtil.degMinSecToCrazyNum(null, longitude, null, null));
            }
        }

        return return_pos;
    }

    /**
     * Calculate the lat/lon of a point given a distance and angle
     *
     * @param latitude      (degrees i.e. 44.75609586)
     * @param longitude     (degrees)
     * @param radius_meters distance away
     * @param orient        0 (north), 90 (east), 180 (south) or 270 (west)
     * @return Geo Position at distance away
     */
    public GeodeticCoordinate findPointAtDistance(double latitude, double longitude, long radius_meters, int orient) {
        double lat, lon;
        GeodeticCoordinate return_pos;

        // Flat offset from the basis scale. Results are not normalized, so latitude can pass ±90
        // and longitude ±180.
        switch (orient) {

            case 0 -> {
                // north
                lat = latitude + radius_meters / d_latitude;
                return_pos = new GeodeticCoordinate(lat, longitude);
            }
            case 90 -> {
                // east
                lon = longitude + radius_meters / d_longitude;
                return_pos = new GeodeticCoordinate(latitude, lon);
            }
            case 180 -> {
                // south
                lat = latitude - radius_meters / d_latitude;
                return_pos = new GeodeticCoordinate(lat, longitude);
            }
            case 270 -> {
                // west
                lon = longitude - radius_meters / d_longitude;
                return_pos = new GeodeticCoordinate(latitude, lon);
            }
            default -> return_pos = new GeodeticCoordinate(latitude, longitude);
        }

        return return_pos;
    }

    public GeodeticCoordinate getBasis() {
        return basis;
    }


    /**
     * Calculate bearing from point to another
     *
     * @param homeLat start latitude in degrees
     * @param homeLon start longitude in degrees
     * @param destLat destination latitude in degrees
     * @param destLon destination longitude in degrees
     * @return bearing in degrees, 0..360
     */
    public static double findTc(double homeLat, double homeLon, double destLat,
                                double destLon) {

        homeLat = Math.toRadians(homeLat);
        homeLon = Math.toRadians(homeLon);
        destLat = Math.toRadians(destLat);
        destLon = Math.toRadians(destLon);

        double y = Math.sin(destLon - homeLon) * Math.cos(destLat);
        double x = Math.cos(homeLat) * Math.sin(destLat) - Math.sin(homeLat) * Math.cos(destLat) * Math.cos(destLon - homeLon);

        // atan2 returns a value in (−π, π], so the % leaves it unchanged. A negative result is
        // shifted into 0..360; for example, due west gives −90, which becomes 270.
        double course = Math.toDegrees(MathUtil.atan2(y, x) % (2 * Math.PI));

        if (course < 0) {
            course += 360;
        }

        return course;
    }

    /**
     * Handles only non-negative integer exponents. p ≤ 0 returns 1.
     */
    public double pow(double n, int p) {
        double r = 1;
        for (int i = 0; i < p; i++) {
            r *= n;
        }

        return r;
    }


}
