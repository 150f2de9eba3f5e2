/*
 * Static helpers that turn geodetic positions into distances, bearings, unit labels and display
 * strings, and convert between latitude/longitude and UTM, USNG and MGRS grids. Grid conversions
 * follow three routes. One is the GeographicUtils library. Another is WorldWind UTMCoord and
 * MGRSCoord, with a GeographicUtils datum shift for NAD27. The third is a pair of series formulas
 * in geodeticToUTM and UTMToGeodetic driven by Datum parameters. extractCoordinates runs the
 * public regex constants over free text and feeds each match to those converters. Shared static
 * state is the application context, a one-entry UTM cache and the GeoFunctions basis; the unit
 * labels are read from ResourceManager once, when the class initializes.
 */
package com.welvavex.mobile.geodetic;

import android.content.Context;
import android.util.Log;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.legacy.GeoFunctions;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.util.geographiclib.GeographicUtils;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.coords.DatumTransformation;
import gov.nasa.worldwind.geom.coords.MGRSCoord;
import gov.nasa.worldwind.geom.coords.UTMCoord;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static, so the class keeps no per-instance state and is used without being
 * constructed.
 */
public class GeodeticUtil {
    /**
     * Written by setApplicationContext and returned by getApplicationContext; it stays null until
     * the setter runs, and nothing else in this class reads it.
     */
    private static Context applicationContext = null;

    // The units of measure for unit systems
    public static final String metricSystem = "metric";
    /**
     * Unit-system names are matched with equals in the getUnitsFor* methods and
     * getDisplayDistance. A null or unrecognised name falls through to each method's last branch.
     */
    public static final String englishSystem = "english";
    public static final String nauticalSystem = "nautical";

    /**
     * Multipliers between degrees and radians. geodeticToUTM takes its latitude in degrees and
     * converts it with d2r, while UTMToGeodetic turns its radian results back into degrees with
     * r2d.
     */
    private static final double d2r = Math.PI / 180.0;
    private static final double r2d = 180.0 / Math.PI;

    /**
     * String.format patterns with one, three and six decimals, sized for seconds, decimal minutes
     * and decimal degrees.
     */
    private static final String FORMAT_SEC = "%.1f";
    private static final String FORMAT_MIN_DEC = "%.3f";
    private static final String FORMAT_DEG_DEC = "%.6f";

    /**
     * Compass bearings in whole degrees, clockwise from north. findPointAtDistanceFrom handles
     * only the four cardinal values and returns null for the diagonals or any other number.
     */
    public static final int DIRECTION_NORTH = 0;
    public static final int DIRECTION_NORTHEAST = 45;
    public static final int DIRECTION_EAST = 90;
    public static final int DIRECTION_SOUTHEAST = 135;
    public static final int DIRECTION_SOUTH = 180;
    public static final int DIRECTION_SOUTHWEST = 225;
    public static final int DIRECTION_WEST = 270;
    public static final int DIRECTION_NORTHWEST = 315;

    /**
     * Resolved once, at class initialization. When ResourceManager returns the key wrapped in #
     * marks, this check treats that as "no translation" and uses the plain symbol instead; the
     * other translated labels below work the same way. convert compares units with equals against
     * these fields, so callers must pass the field values rather than literal symbols to get a
     * match when a translation exists.
     */
    public static final String meters = ("#unitM#".equals(ResourceManager
            .getString("unitM"))) ? "m" : ResourceManager.getString("unitM");

    public static final String feet = ("#unitFt#".equals(ResourceManager
            .getString("unitFt"))) ? "ft" : ResourceManager
            .getString("unitFt");

    public static final String kilometers = ("#unitKm#".equals(ResourceManager
            .getString("unitKm"))) ? "km" : ResourceManager
            .getString("unitKm");

    public static final String miles = ("#unitMi#".equals(ResourceManager
            .getString("unitMi"))) ? "mi" : ResourceManager
            .getString("unitMi");

    /**
     * Fixed and never translated. getDisplayDistance uses the literal "nm", which equals this
     * value, so its calls into convert still match.
     */
    public static final String nauticalMiles = "nm";

    public static final String kilometersPerHour = ("#unitKph#"
            .equals(ResourceManager.getString("unitKph"))) ? "kph"
            : ResourceManager.getString("unitKph");

    public static final String milesPerHour = ("#unitMph#".equals(ResourceManager
            .getString("unitMph"))) ? "mph" : ResourceManager
            .getString("unitMph");

    /**
     * No pair in convert involves this label, so converting into or out of it, other than to
     * itself, throws.
     */
    public static final String metersPerSecond = "m/s";

    /**
     * convert's only pair that ends in knots starts from kilometersPerHour; nothing converts out
     * of knots.
     */
    public static final String knots = "kt";

    /**
     * Area labels are fixed and never translated. The plural "acres" returned by getUnitsForArea
     * has no constant, but convert accepts it wherever it accepts acre.
     */
    public static final String squareMeter = "sq m";

    public static final String acre = "acre";

    public static final String hectare = "ha";

    public static final String squareKilometer = "sq km";

    public static final String squareMile = "sq mi";

    public static final String squareFoot = "sq ft";

    /**
     * Twenty latitude band letters, one per 8 degrees, starting at -80. A band's index is (lat +
     * 80) / 8, so index below 10 means a southern band. Example: latitude 45 gives 125 / 8 = 15.6,
     * truncated to 15, which is 'T'.
     */
    private static final String UTM_ROW = "CDEFGHJKLMNPQRSTUVWX";

    /**
     * Groups: 1 signed whole degrees, 2 whole minutes, 3 seconds with optional fraction, 4
     * optional hemisphere letter. Degrees end with D, a degree mark or a space, and minutes end
     * with an apostrophe-style mark or a space. The seconds mark is optional, and two apostrophes
     * also count as one.
     */
    private static final String regex_DMS = "(-?\\d+)[D\u00ba\u00b0 ] ?(\\d+)['\u2019\u2032 ] ?(\\d+(?:\\.\\d+)?)(?:[\"\u201d\u2033]|'')? ?([NSEW]?)";

    /**
     * Groups: 1 signed whole degrees, 2 minutes that must contain a decimal point, 3 optional
     * hemisphere letter. The minutes mark is optional, unlike in regex_DMS.
     */
    public static final String regex_DM = "(-?\\d+)[D\u00ba\u00b0 ] ?(\\d+\\.\\d+)['\u2019\u2032]? ?([NSEW]?)";

    /**
     * Groups: 1 signed degrees that must contain a decimal point, 2 optional hemisphere letter.
     * Whole numbers without a point never match, which keeps plain integers in the text out of the
     * results.
     */
    public static final String regex_D = "(-?\\d+\\.\\d+)[D\u00ba\u00b0]? ?([NSEW]?)";

    /**
     * Column indices into each per-axis row from formatGeodeticCoordinate: DMS rows have 4
     * columns, DMM rows 3 and decimal rows 2. Decimal minutes reuse POSITION_MIN, and decimal
     * degrees reuse POSITION_DEG.
     */
    public static final int POSITION_HEM = 0;
    public static final int POSITION_DEG = 1;
    public static final int POSITION_MIN = 2;
    public static final int POSITION_SEC = 3;

    /**
     * Row indices: latitude first, then longitude.
     */
    public static final int POSITION_LAT = 0;
    public static final int POSITION_LON = 1;

    /**
     * Grid formats return a single row, so both row indices are 0.
     */
    public static final int POSITION_UTM = 0;
    public static final int POSITION_USNG = 0;

    /**
     * Columns in that single grid row. Northing comes before easting here, the reverse of the
     * UTMCoordinate constructor's argument order.
     */
    public static final int POSITION_NORTHING = 0;
    public static final int POSITION_EASTING = 1;
    public static final int POSITION_GRIDZONE = 2;

    /**
     * Row and column of the one cell that holds the whole MGRS or USNG string.
     */
    public static final int POSITION_USNG_STRING = 0;

    /**
     * One-entry memo for geodeticToUTM: the last result, and the input point, datum and decimals
     * flag it was computed for. A call with any one of these different recomputes and overwrites
     * all four fields.
     */
    private static UTMCoordinate cachedUTM = null;
    private static GeodeticCoordinate cachedUTMBasis = null;
    private static Datum cachedUTMDatum = null;
    private static boolean cachedUTMDecimals = false;

    /**
     * UTM central-meridian scale factor. geodeticToUTM multiplies both grid values by it, and
     * UTMToGeodetic divides it out of the easting term.
     */
    private static final double k0 = 0.9996;

    /**
     * Two digits and one letter; the bracket union accepts any ASCII letter, so no band letters
     * are ruled out here.
     */
    public static final String regex_USNG_GZD = "(\\d{2}[[a-z][A-Z]])";
    public static final String regex_USNG_1000kMETER_SQ_ID = "([[a-z][A-Z]]{2})";
    /**
     * Digits, optionally split into two runs by one space, underscore, comma or hyphen; this adds
     * an inner group, the fourth in regex_USNG_STRING.
     */
    public static final String regex_USNG_GRID_COORDS = "(\\d+([ _,-]?\\d+)?)";
    public static final String regex_USNG_SEPARATOR = "[ _,-]?";
    /**
     * extractCoordinates reads groups 1 to 3 of this pattern. Example: "18SUJ 23480 06470" yields
     * "18S", "UJ" and "23480 06470".
     */
    public static final String regex_USNG_STRING = regex_USNG_GZD
            + regex_USNG_SEPARATOR + regex_USNG_1000kMETER_SQ_ID
            + regex_USNG_SEPARATOR + regex_USNG_GRID_COORDS;

    /**
     * Zone first, then northing tagged N, then easting tagged E. Groups: 1 zone, 2 northing, 3
     * easting. There is no band letter, so extractCoordinates builds a grid zone of digits only.
     */
    public static final String regex_NPS_UTM = "(\\d+)[ :,]{1,3}(\\d{1,7}) ?N[ ,]{1,3}(\\d{6,7}) ?E";
    /**
     * Groups: 1 zone, 2 band letter, 3 easting of 6 or 7 digits, 4 northing of up to 7 digits. The
     * E and N tags are optional. The lookahead requires whitespace, a comma or the end of text
     * right after the northing, so digits running on do not match.
     */
    public static final String regex_Common_UTM = "(\\d+)([CDEFGHJKLMNPQRSTUVWX])[ ,]{0,3}(\\d{6,7}) ?E?[ ,]{1,3}(\\d{1,7}) ?N?(?=[\\s,]|$)";
    /**
     * Easting and northing come before the word "Zone". Groups: 1 easting, 2 northing, 3 zone
     * number, 4 optional band letter; an empty group 4 leaves a digits-only grid zone.
     */
    public static final String regex_Zone_Trailing_UTM = "(\\d{6}) ?E?[ ,]{1,3}(\\d{1,7}) ?N? Zone (\\d+)([CDEFGHJKLMNPQRSTUVWX]?)(?=[\\s,]|$)";

    public static void setApplicationContext(Context app_context) {
        applicationContext = app_context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Delegates to GeoFunctions with plain latitude and longitude values and returns a long.
     * findClosestPosition ranks candidates by this value.
     */
    public static long getDistance(GeodeticCoordinate p1, GeodeticCoordinate p2) {
        return GeoFunctions.getDistance(p1.getLatitude(),
                p1.getLongitude(), p2.getLatitude(), p2.getLongitude());

    }

    /**
     * Initial great-circle bearing from p1 to p2 in radians, in the range -pi to pi, with 0 at
     * north and east positive. Example: from (0,0) to (0,1), y = sin 1 deg and x = 0, so the
     * result is pi/2, due east. The result is not converted to degrees, unlike findTC.
     */
    public static double getBearing(GeodeticCoordinate p1, GeodeticCoordinate p2) {
        double y = Math.sin(Math.toRadians(p2.longitude - p1.longitude))
                * Math.cos(Math.toRadians(p2.latitude));
        double x = Math.cos(Math.toRadians(p1.latitude))
                * Math.sin(Math.toRadians(p2.latitude))
                - Math.sin(Math.toRadians(p1.latitude))
                * Math.cos(Math.toRadians(p2.latitude))
                * Math.cos(Math.toRadians(p2.longitude - p1.longitude));
        return Math.atan2(y, x);

    }

    /**
     * Returns the accurate distance between two geodetic coordinates
     *
     * @param p1
     *            lat/lon in decimal form
     * @param p2
     *            lat/lon in decimal form
     * @return distance in meters
     */
    public static double getAccurateDistance(GeodeticCoordinate p1,
                                             GeodeticCoordinate p2) {

        // Unlike getDistance, this returns a double; extractCoordinates compares its result with
        // nearbyDistance to drop near duplicates.
        return GeoFunctions.getAccurateDistance(p1.getLatitude(),
                p1.getLongitude(), p2.getLatitude(), p2.getLongitude());

    }

    /**
     * Replaces the GeoFunctions basis, which fixes the d_latitude and d_longitude factors that
     * findPointAtDistanceFrom reads.
     */
    public static void setInitialGeodeticCoordinate(GeodeticCoordinate point) {

        GeoFunctions.getGeoFunctions().updateBasis(point);

    }

    /**
     * Flat-earth offset: the distance is divided by a per-degree factor and added to one axis. The
     * factors belong to the GeoFunctions basis, not to startPoint. The basis is set from
     * startPoint only when none exists yet, so later calls keep using the first basis. Results are
     * not wrapped at 180 degrees or clamped at the poles.
     */
    public static GeodeticCoordinate findPointAtDistanceFrom(
            GeodeticCoordinate startPoint, double distanceInMeters,
            int directionInDegrees) {
        if (GeoFunctions.getGeoFunctions().getBasis() == null) {
            GeoFunctions.getGeoFunctions().updateBasis(startPoint);
        }
        // These factors divide metres, so they act as metres per degree. Example: with d_latitude
        // = 111000, moving 555 m north adds 0.005 degrees of latitude.
        double d_latitude = GeoFunctions.getGeoFunctions().d_latitude;
        double d_longitude = GeoFunctions.getGeoFunctions().d_longitude;

        GeodeticCoordinate returnValue = new GeodeticCoordinate();

        switch (directionInDegrees) {
            case DIRECTION_NORTH:
                returnValue.setLatitude(startPoint.latitude
                        + (distanceInMeters / d_latitude));
                returnValue.setLongitude(startPoint.longitude);
                break;
            case DIRECTION_WEST:
                returnValue.setLatitude(startPoint.latitude);
                returnValue.setLongitude(startPoint.longitude
                        - (distanceInMeters / d_longitude));
                break;
            case DIRECTION_EAST:
                returnValue.setLatitude(startPoint.latitude);
                returnValue.setLongitude(startPoint.longitude
                        + (distanceInMeters / d_longitude));
                break;
            case DIRECTION_SOUTH:
                returnValue.setLatitude(startPoint.latitude
                        - (distanceInMeters / d_latitude));
                returnValue.setLongitude(startPoint.longitude);
                break;
            // Diagonal constants such as DIRECTION_NORTHEAST and all other values land here, so
            // callers must handle a null result.
            default:
                returnValue = null;
                break;
        }
        return returnValue;

    }

    /**
     * Delegates to GeoFunctions.findTc; findDirectionString compares the result of the same call
     * against degree thresholds.
     */
    public static double findTC(GeodeticCoordinate p1, GeodeticCoordinate p2) {

        return GeoFunctions.findTc(p1.getLatitude(), p1.getLongitude(),
                p2.getLatitude(), p2.getLongitude());

    }

    /**
     * Example: 90 gives pi/2.
     */
    public static double getDirectionInRadian(int degree) {
        return degree * d2r;
    }

    /**
     * Maps the course from p1 to p2 onto eight 45-degree sectors centred on N, NE, E and so on.
     */
    public static String findDirectionString(GeodeticCoordinate p1,
                                             GeodeticCoordinate p2) {

        double angle = GeoFunctions.findTc(p1.getLatitude(), p1.getLongitude(),
                p2.getLatitude(), p2.getLongitude());
        // The int cast truncates toward zero, and adding 720 lifts negative angles down to -720
        // before the modulo. Example: -30.7 becomes -30, then 690 % 360 = 330, which is NW.
        // Because the value is now whole, the .5 thresholds split cleanly: 22 gives N and 23 gives
        // NE.
        angle = ((int) angle + 720) % 360;
        // Angles of 337.5 and above pass every test below and keep this initial "N".
        String directionString = "N";

        if (angle < 22.5) {
            directionString = "N";

        } else if (angle < 67.5) {
            directionString = "NE";

        } else if (angle < 112.5) {
            directionString = "E";

        } else if (angle < 157.5) {
            directionString = "SE";

        } else if (angle < 202.5) {
            directionString = "S";

        } else if (angle < 247.5) {
            directionString = "SW";

        } else if (angle < 292.5) {
            directionString = "W";

        } else if (angle < 337.5) {
            directionString = "NW";
        }

        return directionString;

    }

    /**
     * isSquareFeet chooses the small-area unit (square metres or square feet); otherwise hectares
     * are used for metric, and acres for everything else.
     */
    public static String getUnitsForArea(double area, String unit,
                                         boolean isSquareFeet) {
        String units = "";
        if (metricSystem.equals(unit)) {
            if (isSquareFeet) {
                units = squareMeter;
            } else {
                units = hectare;
            }
        } else {
            if (isSquareFeet) {
                units = squareFoot;
            } else if (area > 4046.86) {
                units = "acres";
            } else {
                units = acre;
            }
        }

        return units;
    }

    public static String getUnitsForShortDistance(String unit) {
        return metricSystem.equals(unit) ? meters : feet;
    }

    /**
     * Null, "english" and any unknown name all end up with miles.
     */
    public static String getUnitsForLongDistance(String unit) {
        String units = "";
        if (metricSystem.equals(unit)) {
            units = kilometers;
        } else if (nauticalSystem.equals(unit)) {
            units = nauticalMiles;
        } else {
            units = miles;
        }

        return units;
    }

    public static String getUnitsForAltitude(String unit) {
        return metricSystem.equals(unit) ? meters : feet;
    }

    /**
     * Same three-way choice as getUnitsForLongDistance: metric gives km/h, nautical gives knots,
     * anything else mph.
     */
    public static String getUnitsForSpeed(String unit) {
        String units = "";
        if (metricSystem.equals(unit)) {
            units = kilometersPerHour;
        } else if (nauticalSystem.equals(unit)) {
            units = knots;
        } else {
            units = milesPerHour;
        }

        return units;
    }

    /**
     * Looks up an exact (currentUnit, desiredUnit) string pair and applies one factor. Only the
     * listed directions exist: for example, metres to nautical miles is present but nautical miles
     * to metres is not. A pair that is not listed reaches the final throw.
     */
    public static double convert(double val, String currentUnit, String desiredUnit) {

        double returnValue = val;
        // Identical labels return val unchanged, including labels that no branch lists.
        if (desiredUnit.equals(currentUnit)) {
            // no need to convert

        } else if (currentUnit.equals(meters) && desiredUnit.equals(feet)) {
            returnValue = val * 3.2808399;

        } else if (currentUnit.equals(feet) && desiredUnit.equals(meters)) {
            returnValue = val * 0.3048;

        } else if (currentUnit.equals(kilometers) && desiredUnit.equals(meters)) {
            returnValue = val * 1000;

        } else if (currentUnit.equals(kilometers) && desiredUnit.equals(miles)) {
            returnValue = val * 0.621371192;

        } else if (currentUnit.equals(miles) && desiredUnit.equals(meters)) {
            returnValue = val * 1609.344;

        } else if (currentUnit.equals(miles) && desiredUnit.equals(kilometers)) {
            returnValue = val * 1.609344;

        } else if (currentUnit.equals(meters) && desiredUnit.equals(miles)) {
            returnValue = val * 0.000621371192;

        } else if (currentUnit.equals(meters) && desiredUnit.equals(kilometers)) {
            returnValue = val * 0.001;

        } else if (currentUnit.equals(meters) && desiredUnit.equals(nauticalMiles)) {
            returnValue = val * 0.000539956803;

        } else if (currentUnit.equals(kilometersPerHour) && desiredUnit.equals(milesPerHour)) {
            returnValue = val * 0.621371192;

        } else if (currentUnit.equals(kilometersPerHour) && desiredUnit.equals(knots)) {
            returnValue = val * 0.539956803;

        } else if (currentUnit.equals(milesPerHour) && desiredUnit.equals(kilometersPerHour)) {
            returnValue = val * 1.609344;

        } else if (currentUnit.equals(squareMeter) &&
                (desiredUnit.equals(acre) || desiredUnit.equals("acres"))) {
            returnValue = val * 0.000247105;

        } else if (currentUnit.equals(acre) &&
                desiredUnit.equals(squareMeter)) {
            returnValue = val * 4046.86;

        } else if (currentUnit.equals("acres") &&
                desiredUnit.equals(squareMeter)) {
            returnValue = val * 4046.86;

        } else if (currentUnit.equals(squareMeter) && desiredUnit.equals(squareFoot)) {
            returnValue = val * 10.7639;

        } else if (currentUnit.equals(squareFoot) &&
                desiredUnit.equals(squareMeter)) {
            returnValue = val * 0.092903;

        } else if (currentUnit.equals(squareMeter) &&
                desiredUnit.equals(squareKilometer)) {
            returnValue = val * 0.000001;

        } else if (currentUnit.equals(squareKilometer) &&
                desiredUnit.equals(squareMeter)) {
            returnValue = val * 1000000;

        } else if (currentUnit.equals(squareMeter) &&
                desiredUnit.equals(hectare)) {
            returnValue = val * 0.0001;

        } else if (currentUnit.equals(hectare) &&
                desiredUnit.equals(squareMeter)) {
            returnValue = val * 10000;

        } else if (currentUnit.equals(squareMeter) &&
                desiredUnit.equals(squareMile)) {
            returnValue = val * 0.000000386102;

        } else if (currentUnit.equals(squareMile) &&
                desiredUnit.equals(squareMeter)) {
            returnValue = val * 2589990;

        } else {
            // Any unlisted pair, such as feet to miles or knots to km/h, ends here with an
            // IllegalArgumentException rather than returning a value.
            throw new IllegalArgumentException("The conversion requested is not implemented in GeodeticUtil.convert");
        }

        return returnValue;
    }

    /**
     * Returns the distance information based on the measurement system.
     *
     * @param distance in meters
     * @param unit     unit of measure
     * @return ref[0]=decimal precision text display, ref[1] = text display
     * units
     */
    public static String[] getDisplayDistance(double distance, String unit) {
        // ref[0]=decimal precision text display, ref[1] = text display units
        String[] ref = new String[2];
        String targetUnit = "nm";
        int precision;
        if (metricSystem.equals(unit)) {

            // Every branch chooses a label and a precision. The value is then converted from
            // metres and truncated by getConversionDisplay. Example: 12345 m in metric gives
            // 12.345 km, shown as "12.3".
            if (distance >= 100000) { // >= 100km
                targetUnit = GeodeticUtil.kilometers;
                precision = 0;

            } else if (distance >= 10000) { // >= 10km
                targetUnit = GeodeticUtil.kilometers;
                precision = 1;

            } else if (distance >= 1000) { // >= 1km
                targetUnit = GeodeticUtil.kilometers;
                precision = 2;

            } else {
                targetUnit = GeodeticUtil.meters;
                precision = 3;
            }

        } else if (englishSystem.equals(unit)) {

            // Example: 500 m gives 1640.41995 ft, which precision 3 truncates to "1640.419".
            if (distance >= 160934.4) { // >= 100 miles
                targetUnit = GeodeticUtil.miles;
                precision = 0;

            } else if (distance >= 16093.44) { // >= 10 miles
                targetUnit = GeodeticUtil.miles;
                precision = 1;

            } else if (distance >= 1609.344) { // >= 1 mile
                targetUnit = GeodeticUtil.miles;
                precision = 2;

            } else {
                targetUnit = GeodeticUtil.feet;
                precision = 3;
            }

        } else if (nauticalSystem.equals(unit)) {

            // Example: 50000 m is at least 18520, so it is shown in nm with one decimal: 26.99784
            // becomes "26.9".
            if (distance >= 185200) { // >= 100 nm
                targetUnit = "nm";
                precision = 0;
            } else if (distance >= 18520) { // >= 10 nm
                targetUnit = "nm";
                precision = 1;
            } else if (distance > 926) { // > .5nm
                targetUnit = "nm";
                precision = 2;
            } else {
                targetUnit = GeodeticUtil.feet;
                precision = 0;
            }

        } else {
            targetUnit = null;
            precision = 0;
        }

        // The input is always treated as metres here, and units are left out of ref[0] because
        // ref[1] carries the label separately.
        ref[0] = getConversionDisplay(distance, false, GeodeticUtil.meters,
        		targetUnit, precision);
        ref[1] = targetUnit;
        return ref;
    }

    public static String getConversionDisplay(double rawValue,
                                              boolean includesUnits, String fromUnit, String targetUnit,
                                              int precision) {

        // convert throws for unsupported unit pairs, so precision handling only runs after a
        // listed conversion.
        double value = convert(rawValue, fromUnit, targetUnit);

        // NaN is shown as 0 instead of the text "NaN".
        if (Double.isNaN(value)) {
            value = 0;
        }
        // Precision is applied by cutting the Double.toString text, not by rounding, so 2.999 with
        // precision 1 becomes "2.9".
        String val = Double.toString(value);

        // truncate the string
        int decimalIndex = val.indexOf(".");
        int endIndex = val.length();
        if (decimalIndex >= 0) {
            // Keeps the point plus precision digits; precision 0 or less cuts at the point and
            // leaves only the integer part.
            if (precision > 0) {
                endIndex = decimalIndex + 1 + precision;

            } else {
                endIndex = decimalIndex;
            }

            // Prevents going past the end when the text has fewer fraction digits than requested.
            if (endIndex > val.length()) {
                endIndex = val.length();
            }
        }

        String returnValue = val.substring(0, endIndex);
        // Example: "12.0" with precision 1 drops the '0', then the '.', leaving "12". The loop
        // stops at the first nonzero digit or at the point, so integer digits are never touched.
        if (decimalIndex >= 0 && precision > 0) {
            // trim all final zeros
            for (int i = returnValue.length() - 1; i >= decimalIndex; i--) {
                if ('0' == returnValue.charAt(i) || '.' == returnValue.charAt(i)) {
                    returnValue = returnValue.substring(0, i);
                } else {
                    // Setting i to -1 ends the loop, the same as a break.
                    i = -1; // exit the for loop
                }

            }

        }

        // The target label is appended after one space only when the caller asks for it.
        if (includesUnits) {
            returnValue += " " + targetUnit;
        }

        return returnValue;

    }

    /**
     * @return The current datum for the Utilities
     */
    public static GeographicUtils.CoordinateBasis getCurrentDatum() {
        // Reads the configured datum name on every call, so a change in ConfigurationManager takes
        // effect on the next conversion.
        return toGeographicLibDatum(Datum.fromName(ConfigurationManager.datum
                .get()));
    }

    /**
     * Only NAD27 and WGS84 get their own library basis; every other Datum, including null, maps to
     * the library default.
     */
    public static GeographicUtils.CoordinateBasis toGeographicLibDatum(Datum datum) {
        if (datum == Datum.NAD27)
            return GeographicUtils.CoordinateBasis.KCB_GIS_DATUM_NAD27;
        else if (datum == Datum.WGS84)
            return GeographicUtils.CoordinateBasis.KCB_GIS_DATUM_WGS84;
        else return GeographicUtils.CoordinateBasis.KCB_GIS_DATUM_DEFAULT;
    }

    /**
     * Parses and then reverses in two library steps; either step failing throws
     * IllegalCoordinateFormatException carrying the raw input. The input is trimmed before
     * parsing. useBandLetter is passed to both steps, so it must match how the string was written.
     */
    public static GeodeticCoordinate parseMgrsString(String mgrsString, boolean useBandLetter) throws IllegalCoordinateFormatException {
        GeographicUtils.MGRSCoordinate component = new GeographicUtils.MGRSCoordinate();
        // The configured datum and WGS84 are passed in the same from/to order that
        // formatGeodeticCoordinate uses for the forward call, so the returned point is in WGS84.
        if (!GeographicUtils.geographicMgrsParse(mgrsString.trim(), GeodeticUtil.getCurrentDatum(), GeographicUtils.CoordinateBasis.KCB_GIS_DATUM_WGS84, useBandLetter, component)) {
            throw new IllegalCoordinateFormatException(mgrsString);
        }
        GeographicUtils.LatLon latlon = new GeographicUtils.LatLon();
        // Feeds the parsed zone, band letter, 100 km square letters and grid digits back through
        // the library to get latitude and longitude.
        if (!GeographicUtils.geographicMgrsReverse(component.zone,
                component.latitudeZoneLetter,
                component.digraphEasting,
                component.digraphNorthing,
                component.gridEasting,
                component.gridNorthing,
                GeodeticUtil.getCurrentDatum(), GeographicUtils.CoordinateBasis.KCB_GIS_DATUM_WGS84, useBandLetter, latlon)) {
            throw new IllegalCoordinateFormatException(mgrsString);
        }
        return new GeodeticCoordinate(latlon.lat, latlon.lon);
    }

    /**
     * Returns all formatted coordinates
     */
    public static String[][] formatGeodeticCoordinate(GeodeticCoordinate coordinate, int format, Datum datumTarget, boolean useBandLetter) throws WelvavexException {

        // The UTM, USNG and MGRS formats (3 to 6) apply the target datum themselves
        GeodeticCoordinate geodetic = coordinate;
        // For the other formats, the input is first shifted from WGS84 to datumTarget, and
        // everything below reads the shifted point.
        if (format != GeodeticCoordinate.LOCATION_FORMAT_UTM &&
                format != GeodeticCoordinate.LOCATION_FORMAT_UTM_N_S &&
                format != GeodeticCoordinate.LOCATION_FORMAT_USNG &&
                format != GeodeticCoordinate.LOCATION_FORMAT_MGRS) {
            geodetic = Datum.geographicLib_shiftDatums(Datum.WGS84, datumTarget, coordinate);
        }

        String latHemisphere;
        String longHemisphere;

        double latitude;
        double longitude;

        latitude = geodetic.getLatitude();
        longitude = geodetic.getLongitude();

        // Zero counts as north or east.
        latHemisphere = (latitude >= 0) ? "N" : "S";
        longHemisphere = (longitude >= 0) ? "E" : "W";

        double absLatitude = Math.abs(latitude);
        double absLongitude = Math.abs(longitude);

        double latDeg;
        double latMinDec;
        double latMin;
        double latSec;
        double latitudeDec;
        double longitudeDec;
        double longDeg;
        double longMinDec;
        double longMin;
        double longSec;

        // Splits each absolute angle into whole degrees, whole minutes and seconds. Example:
        // 45.5125 gives 45 degrees, 30.75 decimal minutes, 30 minutes and 45.0 seconds.
        latDeg = Math.floor(absLatitude);
        latMinDec = (absLatitude - latDeg) * 60.0;
        latMin = Math.floor(latMinDec);
        latSec = (latMinDec - latMin) * 60.0;

        // Decimal degrees are kept to eight places through MathUtil.round, while minutes and
        // seconds are left unrounded.
        latitudeDec = MathUtil.round(absLatitude, 8);

        longDeg = Math.floor(absLongitude);
        longMinDec = (absLongitude - longDeg) * 60.0;
        longMin = Math.floor(longMinDec);
        longSec = (longMinDec - longMin) * 60.0;

        longitudeDec = MathUtil.round(absLongitude, 8);

        // String.valueOf on the raw doubles, so seconds and decimal minutes can carry many digits;
        // degrees and whole minutes are cast to int first so they show no fraction.
        String latDegStr = String.valueOf((int) latDeg);
        String longDegStr = String.valueOf((int) longDeg);
        String latMinDecStr = String.valueOf(latMinDec);
        String longMinDecStr = String.valueOf(longMinDec);
        String latMinStr = String.valueOf((int) latMin);
        String longMinStr = String.valueOf((int) longMin);
        String latSecStr = String.valueOf(latSec);
        String longSecStr = String.valueOf(longSec);
        String[][] ret = null;
        // The case labels mix named constants with the literals 4, 5 and 6. A format value that no
        // case lists falls to the decimal-degrees default.
        switch (format) {
            case GeodeticCoordinate.LOCATION_FORMAT_DMS: // degrees, minutes and seconds
                // Array.newInstance with two lengths builds a String[2][4], the same shape as new
                // String[2][4].
                ret = (String[][]) Array.newInstance(String.class, 2, 4);
                ret[POSITION_LAT][POSITION_HEM] = latHemisphere;
                ret[POSITION_LAT][POSITION_DEG] = latDegStr;
                ret[POSITION_LAT][POSITION_MIN] = latMinStr;
                ret[POSITION_LAT][POSITION_SEC] = latSecStr;
                ret[POSITION_LON][POSITION_HEM] = longHemisphere;
                ret[POSITION_LON][POSITION_DEG] = longDegStr;
                ret[POSITION_LON][POSITION_MIN] = longMinStr;
                ret[POSITION_LON][POSITION_SEC] = longSecStr;
                break;
            case GeodeticCoordinate.LOCATION_FORMAT_DMM: // degrees and decimal minutes
                ret = (String[][]) Array.newInstance(String.class, 2, 3);
                ret[POSITION_LAT][POSITION_HEM] = latHemisphere;
                ret[POSITION_LAT][POSITION_DEG] = latDegStr;
                ret[POSITION_LAT][POSITION_MIN] = latMinDecStr;

                ret[POSITION_LON][POSITION_HEM] = longHemisphere;
                ret[POSITION_LON][POSITION_DEG] = longDegStr;
                ret[POSITION_LON][POSITION_MIN] = longMinDecStr;
                break;
            case GeodeticCoordinate.LOCATION_FORMAT_UTM: // UTM
                ret = (String[][]) Array.newInstance(String.class, 1, 3);
                //Get the utm coordinate from current latlon
                UTMCoordinate utmCoord = geodeticToUTM_nasa_worldwind(new GeodeticCoordinate(latitude, longitude, geodetic.getAltitude()), datumTarget, true, useBandLetter);
                // The third argument true makes the grid zone end in a band letter, not N or S.
                ret[POSITION_UTM][POSITION_NORTHING] = utmCoord.getNorthing();
                ret[POSITION_UTM][POSITION_EASTING] = utmCoord.getEasting();
                ret[POSITION_UTM][POSITION_GRIDZONE] = utmCoord.getGridZone();
                break;
            // Unlike the UTM case, false is passed as the third argument, so the grid zone ends
            // with the hemisphere letter.
            case 5: // USNG
                ret = (String[][]) Array.newInstance(String.class, 1, 3);
                //Get the utm coordinate from current latlon
                utmCoord = geodeticToUTM_nasa_worldwind(new GeodeticCoordinate(latitude, longitude, geodetic.getAltitude()), datumTarget, false, useBandLetter);
                ret[POSITION_USNG][POSITION_NORTHING] = utmCoord.getNorthing();
                ret[POSITION_USNG][POSITION_EASTING] = utmCoord.getEasting();
                ret[POSITION_USNG][POSITION_GRIDZONE] = utmCoord.getGridZone();
                break;
            case 4: // MGRS
            case 6:
                // Formats 4 and 6 share this case; isMGRS is true only for 4.
                boolean isMGRS = (format == 4);
                ret = (String[][]) Array.newInstance(String.class, 1, 1);
                GeographicUtils.MGRSCoordinate mgrsComponent = new GeographicUtils.MGRSCoordinate();
                // A failed forward conversion stops formatting with a WelvavexException before the
                // string is built.
                if (!GeographicUtils.geographicMgrsForward(latitude, longitude, GeodeticUtil.toGeographicLibDatum(Datum.WGS84), GeodeticUtil.toGeographicLibDatum(datumTarget), isMGRS, mgrsComponent)) {
                    throw new WelvavexException("Unable to convert to USNG format for point" + latitude + ", " + longitude);
                }
                // The string always comes from formatLocation with format 4, whichever of 4 or 6
                // was requested.
                ret[POSITION_USNG_STRING][POSITION_USNG_STRING] = geodetic.formatLocation(4, datumTarget, useBandLetter);
                break;
            // Decimal degrees: each row holds the hemisphere letter and the unsigned rounded
            // value.
            default: // decimal degrees
                ret = (String[][]) Array.newInstance(String.class, 2, 2);
                ret[POSITION_LAT][POSITION_HEM] = latHemisphere;
                ret[POSITION_LAT][POSITION_DEG] = String.valueOf(latitudeDec);

                ret[POSITION_LON][POSITION_HEM] = longHemisphere;
                ret[POSITION_LON][POSITION_DEG] = String.valueOf(longitudeDec);
                break;
        }
        return ret;
    }

    /**
     * Shifts the MGRS northing letter by ten 100km rows (1000km) for
     * the NAD27 datum.
     *
     * @param usngString The input usng string
     * @param forward    Are we shifting forward (WGS84 to NAD27) or backwards
     *                   (NAD27 to WGS84)
     * @return Shifted USNG String
     */
    public static String shiftNorthingLetterMgrsNad27(String usngString,
                                                      Boolean forward) {

        String lookForLetters = "ABCDEFGHJKLMNPQRSTUV";
        StringBuilder usngSB = new StringBuilder(usngString);
        // The first run of three letters (band plus the two 100 km square letters) is taken, and
        // its last letter is the northing letter. Text with no such run comes back unchanged.
        Pattern pattern = Pattern.compile("([a-zA-Z]{3})");
        Matcher matcher = pattern.matcher(usngString.toString());
        if (matcher.find()) {
            char charToShift = usngSB.charAt(matcher.end() - 1);
            char newChar;
            // Example: J is at index 8, and 8 + 10 = 18, which is U.
            if (forward) {
                newChar = lookForLetters.charAt((lookForLetters
                        .indexOf(charToShift) + 10)
                        % lookForLetters.length());
            } else {
                // The reversed list is walked the same ten steps. Ten is half of 20, so this
                // branch produces the same letter as the forward branch: U comes back to J either
                // way.
                StringBuffer lookForLettersReversedBuffer = new StringBuffer(
                        lookForLetters);
                lookForLettersReversedBuffer.reverse();
                String lookForLettersReversed = lookForLettersReversedBuffer
                        .toString();
                newChar = lookForLettersReversed.charAt((lookForLettersReversed
                        .indexOf(charToShift) + 10)
                        % lookForLettersReversed.length());
            }
            // Only that one character is replaced; digits and other letters are kept.
            usngSB.setCharAt(matcher.end() - 1, newChar);
        }
        return usngSB.toString();
    }

    /**
     * Convert a geodetic pair to a UTM
     *
     * @param latDeg        Latitude in degrees
     * @param longDeg       Longitude in degrees
     * @param datumTarget   The datum for the output coordinate
     * @param useBandLetter Use the MGRS band letter instead of the hemisphere
     * @param useDecimals   Format easting and northing with two decimals
     */
    public static UTMCoordinate geographicLib_GeodeticToUTM(double latDeg,
                                                            double longDeg, Datum datumTarget, boolean useBandLetter, boolean useDecimals) {

        // Converts from WGS84 into datumTarget; a failure becomes a RuntimeException naming the
        // point.
        GeographicUtils.UTMCoordinate utmComponent = new GeographicUtils.UTMCoordinate();
        if (!GeographicUtils.geographicUtmForward(latDeg, longDeg, GeodeticUtil.toGeographicLibDatum(Datum.WGS84), GeodeticUtil.toGeographicLibDatum(datumTarget), utmComponent)) {
            throw new RuntimeException("Unable to convert to UTM format for point" + latDeg + ", " + longDeg);
        }
        String hemisphere = utmComponent.northp ? "N" : "S";
        String gridZone = Integer.toString(utmComponent.zone);

        if (useBandLetter) {
            // The band letter is computed from the input latitude, not from the latitude after the
            // datum shift.
            gridZone += GeographicUtils.geographicLatitudeBandLetter(latDeg);
        } else {
            gridZone += hemisphere;
        }

        // Two decimals through String.format, or whole metres through Math.round; the series
        // method geodeticToUTM truncates instead.
        String easting = useDecimals ? String.format("%.2f", utmComponent.easting) : Long.toString(Math.round(utmComponent.easting));
        String northing = useDecimals ? String.format("%.2f", utmComponent.northing) : Long.toString(Math.round(utmComponent.northing));

        UTMCoordinate utmCoord = new UTMCoordinate(easting, northing, gridZone);
        utmCoord.setUseMGRSBandLetter(useBandLetter);
        utmCoord.setHemisphere(hemisphere);
        return utmCoord;
    }

    /**
     * Conver UTM components into latitude/longitude pair
     *
     * @param utmCoord UTM coordinates
     * @param datum    The datum of the provided UTM coordinates
     */
    public static GeodeticCoordinate
    geographicLib_utmToGeodetic(UTMCoordinate utmCoord, Datum datum) {

        // Only "N", in either case, means north; null or any other value is treated as south.
        boolean ptNorth = false;
        if (utmCoord.getHemisphere() != null && "N".equalsIgnoreCase(utmCoord.getHemisphere())) {
            ptNorth = true;
        }

        // Only the two datums with their own library basis are accepted, so the reverse call never
        // falls back to the default basis.
        if (datum != Datum.WGS84 && datum != Datum.NAD27) {
            throw new UnsupportedOperationException("Unknown datum: " + datum.toString());
        }

        GeographicUtils.LatLon coord = new GeographicUtils.LatLon();
        // The parse calls throw NumberFormatException on non-numeric easting or northing. The
        // reverse runs from the given datum to WGS84, so the result is always WGS84.
        if (!GeographicUtils.geographicUtmReverse(utmCoord.getColumn(), ptNorth, Double.parseDouble(utmCoord.getEasting()), Double.parseDouble(utmCoord.getNorthing()), GeodeticUtil.toGeographicLibDatum(datum), GeodeticUtil.toGeographicLibDatum(Datum.WGS84), coord)) {
            throw new RuntimeException("Unable to convert to latlon from " + utmCoord.toString());
        }

        return new GeodeticCoordinate(coord.lat, coord.lon);
    }

    /**
     * Convert a geodetic pair to a UTM
     *
     * @param geodeticCoordinate The WGS84 input coordinate
     * @param datumTarget        The datum for the output coordinate
     * @param isMGRS             Use the MGRS band letter instead of the hemisphere
     * @param useDecimals        Format easting and northing with two decimals
     */
    public static UTMCoordinate geodeticToUTM_nasa_worldwind(GeodeticCoordinate geodeticCoordinate, Datum datumTarget, boolean isMGRS, boolean useDecimals) {

        UTMCoord utmc;
        String gridZone;
        String easting;
        String northing;

        boolean ptNorth = true;

        // Shift the coordinate from WGS84 to NAD27 when NAD27 is the target
        if ((datumTarget == null) || (datumTarget == Datum.WGS84)) {
            // For WGS84 or null, WorldWind converts on its default globe with no datum shift.
            utmc = UTMCoord.fromLatLon(Angle.fromDegrees(geodeticCoordinate.getLatitude()), Angle.fromDegrees(geodeticCoordinate.getLongitude()));

            // The WorldWind hemisphere value is compared with its North key string; any other
            // value sets south.
            ptNorth = ("gov.nasa.worldwind.avkey.North".equals(utmc.getHemisphere())) ? true : false;
            // In MGRS mode, the band letter index is (lat + 80) / 8, capped at the last letter.
            // Example: latitude 83 gives 20, capped to 19, so 'X' covers 72 to 84. Otherwise N or
            // S from the hemisphere is used.
            gridZone = Integer.toString(utmc.getZone()) + ((isMGRS) ? String.valueOf(UTM_ROW.charAt(Math.min((int) ((geodeticCoordinate.getLatitude() + 80.0) / 8.0), UTM_ROW.length() - 1))) : ((ptNorth) ? "N" : "S"));

        } else if (datumTarget == Datum.NAD27) {
            // For NAD27, the point is shifted first and then projected on the Clarke 1866 globe,
            // and the band letter uses the shifted latitude.
            GeodeticCoordinate coordNad27 = Datum.geographicLib_shiftDatums(Datum.WGS84, Datum.NAD27, geodeticCoordinate);
            utmc = UTMCoord.fromLatLon(Angle.fromDegrees(coordNad27.getLatitude()), Angle.fromDegrees(coordNad27.getLongitude()), DatumTransformation.CLARKE1866_GLOBE);

            ptNorth = ("gov.nasa.worldwind.avkey.North".equals(utmc.getHemisphere())) ? true : false;
            gridZone = Integer.toString(utmc.getZone()) + ((isMGRS) ? String.valueOf(UTM_ROW.charAt(Math.min((int) ((coordNad27.getLatitude() + 80.0) / 8.0), UTM_ROW.length() - 1))) : ((ptNorth) ? "N" : "S"));

        } else {
            throw new UnsupportedOperationException("Unknown datum: " + datumTarget.toString());
        }


        // Two decimals through String.format, or whole metres through Math.round.
        easting = useDecimals ? String.format("%.2f", utmc.getEasting()) : Long.toString(Math.round(utmc.getEasting()));
        northing = useDecimals ? String.format("%.2f", utmc.getNorthing()) : Long.toString(Math.round(utmc.getNorthing()));


        // The hemisphere is stored separately from the grid zone, so it is still available when
        // the zone ends in a band letter.
        UTMCoordinate utmCoord = new UTMCoordinate(easting, northing, gridZone);
        utmCoord.setHemisphere((ptNorth) ? "N" : "S");
        utmCoord.setUseMGRSBandLetter(isMGRS);

        return utmCoord;
    }

    /**
     * Convert a UTM to a point in the world
     *
     * @param utmCoord UTM coordinates
     * @param datum    The datum of the provided UTM coordinates
     * @return The latlon geodetic point
     */
    public static GeodeticCoordinate utmToGeodetic_nasa_worldwind(UTMCoordinate utmCoord, Datum datum) {
        LatLon latlon;
        String pointHemisphere;

        //Check which hemisphere
        if ("N".equals(utmCoord.getHemisphere())) {
            // These are WorldWind's hemisphere key strings; only an exact upper-case "N" selects
            // north, and every other value selects south.
            pointHemisphere = "gov.nasa.worldwind.avkey.North";
        } else {
            pointHemisphere = "gov.nasa.worldwind.avkey.South";
        }

        // A datum other than WGS84 must be NAD27; any other value throws
        // UnsupportedOperationException.
        if (utmCoord != null && datum != Datum.WGS84) {

            if (datum == Datum.NAD27) {
                // The grid is read on the Clarke 1866 globe, and the resulting NAD27 point is then
                // shifted back to WGS84 so callers always get WGS84.
                latlon = UTMCoord.locationFromUTMCoord(
                        utmCoord.getColumn(),
                        pointHemisphere,
                        Double.valueOf(utmCoord.getEasting()),
                        Double.valueOf(utmCoord.getNorthing()),
                        DatumTransformation.CLARKE1866_GLOBE);
                // Have to get the lat long into a geodeticpoint to do the datum shift
                return Datum.geographicLib_shiftDatums(Datum.NAD27, Datum.WGS84, new GeodeticCoordinate(latlon.getLatitude().degrees, latlon.getLongitude().degrees));
            } else {
                throw new UnsupportedOperationException("Unknown datum: " + datum.toString());
            }

        } else {
            // WGS84 passes a null globe to WorldWind's reverse conversion, and no datum shift
            // follows.
            latlon = UTMCoord.locationFromUTMCoord(
                    utmCoord.getColumn(),
                    pointHemisphere,
                    Double.valueOf(utmCoord.getEasting()),
                    Double.valueOf(utmCoord.getNorthing()), null);
            return new GeodeticCoordinate(latlon.getLatitude().degrees, latlon.getLongitude().degrees);
        }
    }

    /**
     * Convert a geodetic pair to a USNG string
     *
     * @param geodeticCoordinate The WGS84 input coordinate
     * @param datumTarget        The datum for the output coordinate
     * @param isMGRS             Is it an MGRS zone we are going for
     * @return The USNG coordinate string in the target datum
     */
    public static String geodeticToUSNG_nasa_worldwind(GeodeticCoordinate geodeticCoordinate, Datum datumTarget, boolean isMGRS) {

        MGRSCoord usng;

        // Shift the coordinate from WGS84 to NAD27 when NAD27 is the target
        if ((datumTarget == null) || (datumTarget == Datum.WGS84)) {
            // Same datum handling as geodeticToMGRS_nasa_worldwind, but the NAD27 result skips the
            // northing-letter shift; isMGRS is not read.
            usng = MGRSCoord.fromLatLon(
                    Angle.fromDegrees(geodeticCoordinate.getLatitude()),
                    Angle.fromDegrees(geodeticCoordinate.getLongitude()));

        } else if (datumTarget == Datum.NAD27) {
            // The point is shifted to NAD27 first, then converted on the Clarke 1866 globe.
            GeodeticCoordinate coordNad27 = Datum.geographicLib_shiftDatums(Datum.WGS84, Datum.NAD27, geodeticCoordinate);
            usng = MGRSCoord.fromLatLon(Angle.fromDegrees(coordNad27.getLatitude()), Angle.fromDegrees(coordNad27.getLongitude()), DatumTransformation.CLARKE1866_GLOBE);
        } else {
            throw new UnsupportedOperationException("Unknown datum: " + datumTarget.toString());
        }

        // The string is WorldWind's MGRSCoord text.
        return usng.toString();
    }

    /**
     * Convert a geodetic pair to an MGRS string
     *
     * @param geodeticCoordinate The WGS84 input coordinate
     * @param datumTarget        The datum for the output coordinate
     * @param isMGRS             Is it an MGRS zone we are going for
     * @return The MGRS coordinate string in the target datum
     */
    public static String geodeticToMGRS_nasa_worldwind(GeodeticCoordinate geodeticCoordinate, Datum datumTarget, boolean isMGRS) {
        String mgrsStr = null;
        MGRSCoord mgrs;

        // For WGS84 or null, the WorldWind default conversion is used.
        if ((datumTarget == null) || (datumTarget == Datum.WGS84)) {
            mgrs = MGRSCoord.fromLatLon(Angle.fromDegrees(geodeticCoordinate.getLatitude()), Angle.fromDegrees(geodeticCoordinate.getLongitude()));
            mgrsStr = mgrs.toString();

        } else if (datumTarget == Datum.NAD27) {
            GeodeticCoordinate coordNad27 = Datum.geographicLib_shiftDatums(Datum.WGS84, Datum.NAD27, geodeticCoordinate);
            mgrs = MGRSCoord.fromLatLon(Angle.fromDegrees(coordNad27.getLatitude()), Angle.fromDegrees(coordNad27.getLongitude()), DatumTransformation.CLARKE1866_GLOBE);
            mgrsStr = mgrs.toString();
            // After the Clarke 1866 conversion, the row letter is moved ten rows through
            // shiftNorthingLetterMgrsNad27.
            mgrsStr = shiftNorthingLetterMgrsNad27(mgrsStr, true);

        } else {
            throw new UnsupportedOperationException("Unknown datum: " + datumTarget.toString());
        }

        return mgrsStr;
    }

    /**
     * Convert a geodetic pair to a UTM
     *
     * @param lat_dec           Latitude
     * @param long_dec          Longitude
     * @param datum             The datum for the input coordinate
     * @param withDecimalPoints Format easting and northing with two decimals
     */
    public static UTMCoordinate geodeticToUTM(double lat_dec, double long_dec, Datum datum, boolean withDecimalPoints) {

        // Series UTM forward projection using the datum's parameters. The grid zone always ends in
        // a band letter, and no hemisphere is set on the result. A cache hit returns the same
        // object as before, so callers should not modify it.
        double lat_rad;
        int zone;
        double x;
        double y;

        // This is a single-entry cache held in static fields shared by every caller. It returns
        // the previous object whenever the latitude, longitude, datum and decimal flag are exactly
        // equal to the last call's values.
        if (((cachedUTM != null) && (cachedUTMBasis != null))
                && ((cachedUTMBasis.getLatitude() == lat_dec) && (cachedUTMBasis
                .getLongitude() == long_dec))
                && (cachedUTMDatum == datum) && (cachedUTMDecimals == withDecimalPoints)) {

            return cachedUTM;
        }

        // Only lat_rad is needed for the southern-hemisphere test below; longitude enters as a
        // degree offset instead.
        lat_rad = lat_dec * d2r;

        // The cast applies before the division, so the result is an integer zone. Example:
        // longitude -77 gives 109 / 6 = 18, and 10.5 gives 196 / 6 = 32.
        zone = (int) (long_dec + 186.0) / 6;

        // Longitudes outside the usual range wrap to the edge zones: 180 gives 61, which becomes
        // 1, and below -180 gives 0, which becomes 60.
        if (zone < 1) {
            zone = 60;
        } else if (zone > 60) {
            zone = 1;
        }

        // Band index as in UTM_ROW, clamped at both ends so polar latitudes still get C or X.
        int letterDegreeIndex = (int) (((lat_dec + 80.0) / 8.0));

        if (letterDegreeIndex < 0) {
            letterDegreeIndex = 0;
        } else if (letterDegreeIndex > UTM_ROW.length() - 1) {
            letterDegreeIndex = UTM_ROW.length() - 1;
        }

        double a, e2, ep2, aprime, fprime, gprime;

        // Ellipsoid constants all come from the Datum instance; datum must not be null, and a
        // different datum gives a different grid even at the same point.
        a = datum.getA();
        e2 = datum.getE2();
        ep2 = datum.getEprime2();
        aprime = datum.getAprime();
        fprime = datum.getFprime();
        gprime = datum.getGprime();

        // Trigonometric terms are computed once and reused by both the easting and northing
        // series.
        double sin_lat = (Math.sin(lat_rad));
        double cos_lat = (Math.cos(lat_rad));
        double sin2_lat = sin_lat * sin_lat;
        double cos2_lat = cos_lat * cos_lat;
        double sin_cos_lat = sin_lat * cos_lat;
        double e2_sin2 = e2 * sin2_lat;

        // Radius of curvature in the prime vertical (series approximation)
        double N = a * (e2_sin2 * (3.0 * e2_sin2 / 4.0 + 1.0) / 2.0 + 1.0);

        // Longitude offset from the zone's central meridian, in radians
        double delta_long = (long_dec - zone * 6 + 183.0) * d2r;
        // Example: zone 18 has its central meridian at 18*6 - 183 = -75, so longitude -77 gives an
        // offset of -2 degrees, in radians.
        double delta_long2 = delta_long * delta_long;

        // Easting series in the longitude offset, scaled by k0, plus the 500000 m false easting,
        // so points on the central meridian get exactly 500000.
        x = N * k0 * cos_lat * delta_long
                * ((((ep2 * cos_lat * cos_lat + 2.0) * cos2_lat - 1.0) / 6.0 + delta_long2 / 60.0) * delta_long2 + 1.0) + 500000.0;

        // Northing is the meridian-arc term (aprime times latitude in degrees plus sine
        // corrections) plus a longitude correction, all times k0.
        y = (aprime * lat_dec + (fprime + gprime * sin2_lat) * sin_cos_lat
                + N * sin_cos_lat * delta_long2 * (delta_long2 * (cos2_lat * 6.0 - 1.0) / 12.0 + 1.0) / 2.0) * k0;

        // Southern latitudes get the 10000000 m false northing so northings stay positive.
        if (lat_rad < 0) {
            y = y + 10000000.0;
        }
        // Easting and northing with two decimals or truncated to whole meters
        String easting = withDecimalPoints ? String.format("%.2f", x) : Long.toString((long) x);
        // Whole metres here come from the (long) cast, which truncates: 1234.99 becomes "1234".
        String northing = withDecimalPoints ? String.format("%.2f", y) : Long.toString((long) y);

        // The grid zone is the zone number followed by the clamped band letter.
        UTMCoordinate utm = new UTMCoordinate(easting, northing, Integer.toString(zone) + UTM_ROW.charAt(letterDegreeIndex));

        // The cache is refreshed only after a full computation; the stored basis is a new
        // coordinate, not the caller's object.
        cachedUTM = utm;
        cachedUTMBasis = new GeodeticCoordinate(lat_dec, long_dec);
        cachedUTMDatum = datum;
        cachedUTMDecimals = withDecimalPoints;
        return utm;
    }

    /**
     * Convert UTM components into latitude/longitude pair
     *
     * @param utmCoord UTM coordinates
     * @param datum    The datum of the provided UTM coordinates
     */
    public static GeodeticCoordinate UTMToGeodetic(UTMCoordinate utmCoord, Datum datum) {

        double zc;
        double mu;
        double phi1;
        double N_phi1;
        double eta1;
        double D;
        double long_dec;
        double lat_dec;
        double D2;

        // Non-numeric strings throw NumberFormatException out of this method.
        double xi = Double.parseDouble(utmCoord.getEasting());
        double yi = Double.parseDouble(utmCoord.getNorthing());
        // The 500000 m false easting is removed, so x is the signed distance from the central
        // meridian.
        double x = xi - 500000.0;
        // A band letter in the southern half of UTM_ROW (index below 10) means the false northing
        // is removed; with no row letter, the northing is used as is, which treats the point as
        // northern.
        double y = (utmCoord.getRow() != null
                && "CDEFGHJKLMNPQRSTUVWX".indexOf(utmCoord.getRow().toUpperCase().charAt(0)) < 10) ? yi - 10000000
				: yi;

        double a, e2, e2prime, r0, j1prime, j2prime;

        // The datum supplies every constant, so it must be non-null and must match the one used to
        // produce the grid values.
        a = datum.getA();
        e2 = datum.getE2();
        e2prime = datum.getEprime2();

        r0 = datum.getR0();

        j1prime = datum.getJ1prime();
        j2prime = datum.getJ2prime();

        // mu is the rectifying angle: the northing scaled by the datum's r0. The footpoint series
        // below uses it.
        mu = y / r0;
        double sin_mu = Math.sin(mu);
        double cos_mu = Math.cos(mu);

        // Footpoint latitude
        phi1 = mu + sin_mu * cos_mu * (j1prime + j2prime * (cos_mu * cos_mu));
        double sin_phi1 = Math.sin(phi1);
        double cos_phi1 = Math.cos(phi1);
        double cos2_phi1 = cos_phi1 * cos_phi1;
        double e2_sin2 = e2 * (sin_phi1 * sin_phi1);

        // Same prime-vertical series as in geodeticToUTM, evaluated at the footpoint latitude.
        N_phi1 = a * (e2_sin2 * (e2_sin2 * 3.0 / 4.0 + 1.0) / 2.0 + 1.0);
        // D is the easting distance in radians of longitude at the footpoint, with k0 divided back
        // out.
        D = x / (N_phi1 * k0 * cos_phi1);
        D2 = D * D;
        eta1 = e2prime * cos2_phi1;

        // Central meridian of the zone in degrees. Example: column 18 gives -75.
        zc = utmCoord.getColumn() * 6 - 183;

        // The latitude correction is subtracted from the footpoint and converted to degrees.
        lat_dec = (phi1 + sin_phi1 * cos_phi1 * (eta1 + 1.0) * D2
                * (D2 * (cos2_phi1 * (eta1 + 2.0) + 3.0) / 12.0 - 1.0) / 2.0) * r2d;

        // The longitude offset series is added to the central meridian, and the sum is converted
        // back to degrees.
        long_dec = (zc * d2r + D * (1.0 - (2.0 - (1.0 - eta1) * cos2_phi1) * D2 / 6.0)) * r2d;

        return new GeodeticCoordinate(lat_dec, long_dec);
    }

    /**
     * Splits UTM_ROW's letters at index 10: C to M give 'S', and N to X give 'N'. A character not
     * in the list has index -1, which is below 10, so it also gives 'S'.
     */
    public static char mgrsBandLetter2Hemisphere(char bandLetter) {
        char hem;
        String lookForLetters = "CDEFGHJKLMNPQRSTUVWX";
        if (lookForLetters.indexOf(Character.toString(bandLetter)
                .toUpperCase()) < 10) {
            hem = 'S';
        } else {
            hem = 'N';
        }
        return hem;
    }

    /**
     * Checks zone range, band letter, a northing window per hemisphere and an easting window. Any
     * failed check makes the result false; otherwise it is true.
     */
    public static boolean validateUTM(UTMCoordinate utmCoord) {
        boolean ret = true;
        double dEasting;
        double dNorthing;
        String Row = utmCoord.getRow();
        int Column = utmCoord.getColumn();
        // Unparseable easting or northing returns false at once, before the range checks.
        try {
            dEasting = Double.parseDouble(utmCoord.getEasting());
            dNorthing = Double.parseDouble(utmCoord.getNorthing());
        } catch (NumberFormatException nfe) {
            return false;
        }

        // The zone must be 1 to 60, and the row letter, when present, must be one of the 20 band
        // letters.
        if (Column < 1 || Column > 60) {
            ret = false;
        } else if (Row != null
                && "CDEFGHJKLMNPQRSTUVWX".indexOf(Row.toUpperCase().charAt(0)) < 0) {
            ret = false;
        } else if (Row != null
                && "CDEFGHJKLMNPQRSTUVWX".indexOf(Row.toUpperCase().charAt(0)) < 10) {
            // It is in the southern hemisphere
            if (dNorthing < 1061179 || dNorthing > 10000000) {
                // For southern bands, the northing must lie from 1061179 to 10000000 inclusive.
                ret = false;
            }
        } else if (dNorthing < 0 || dNorthing > 9384749) {
            // Northern bands, and coordinates with no row letter, accept northings from 0 to
            // 9384749.
            ret = false;
        }
        // The easting window is checked after the other branches in every case, so an easting
        // outside 110358 to 899640 fails even when the row and northing pass.
        if (dEasting < 110358 || dEasting > 899640) {
            ret = false;
        }

        return ret;
    }

    /**
     * Find the position closest to us
     *
     * @param locations    Locations to check
     * @param myGpsFixData Input location
     * @return Index of the closest Item
     */
    public static int findClosestPosition(Vector<? extends GeodeticCoordinate> locations, GpsFixData myGpsFixData) {

        // -1 is the "none yet" marker for both values; an empty list or a null fix leaves -1 as
        // the returned index.
        long closestDistance = -1;
        int closestPos = -1;

        if (myGpsFixData != null) {
            for (int i = 0; i < locations.size(); i++) {
                long myPointDistance = GeodeticUtil.getDistance(myGpsFixData, locations.elementAt(i));
                // The strict less-than keeps the earliest index when two locations are the same
                // distance away.
                if (closestDistance == -1 || myPointDistance < closestDistance) {
                    closestDistance = myPointDistance;
                    closestPos = i;
                }
            }
        }

        return closestPos;
    }

    /**
     * This function computes the midpoint of the great circle connecting two
     * geographic points. All latitude and longitude values are expressed in
     * degrees.
     */
    public static GeodeticCoordinate findMidpoint(GeodeticCoordinate coord1, GeodeticCoordinate coord2) {

        // Great-circle midpoint: Bx and By give the projection of the second point's meridian
        // direction. Example: (0,0) and (0,90) give Bx = 0 and By = 1, so the latitude is atan2(0,
        // sqrt 2) = 0 and the longitude is 0 + atan2(1, 1) = 45 degrees. The longitude is not
        // normalised to -180..180.
        double Bx, By, lat3, lon3;

        GeodeticCoordinate midPoint = new GeodeticCoordinate();

        // Convert degrees to radians
        lat3 = coord1.latitude * Math.PI / 180.0;
        // lon3 starts as the first point's longitude in radians, and the atan2 offset below is
        // added to it.
        lon3 = coord1.longitude * Math.PI / 180.0;

        Bx = (Math.cos(coord2.latitude * Math.PI / 180.0) * Math.cos((coord2.longitude
                - coord1.longitude)
                * Math.PI / 180.0));
        By = (Math.cos(coord2.latitude * Math.PI / 180.0) * Math.sin((coord2.longitude
                - coord1.longitude)
                * Math.PI / 180.0));
        // The latitude is atan2 of the summed sines over the horizontal length.
        lat3 = MathUtil.atan2(
                (Math.sin(coord1.latitude * Math.PI / 180.0) + Math
                        .sin(coord2.latitude * Math.PI / 180.0)), Math
                        .sqrt(((Math.cos(coord1.latitude * Math.PI / 180.0) + Bx) * (Math
                                .cos(coord1.latitude * Math.PI / 180.0) + Bx)) + By
                                * By));
        lon3 = lon3
                + MathUtil.atan2(By, (Math.cos(coord1.latitude * Math.PI / 180.0) + Bx));

        // Convert radians back to degrees
        midPoint.latitude = (lat3 * 180.0 / Math.PI);
        // Fields are set directly on a fresh coordinate, so any altitude or other state it carries
        // keeps the default from the no-argument constructor.
        midPoint.longitude = (lon3 * 180.0 / Math.PI);
        return midPoint;

    }

    /**
     * Scans txt with each pattern in a fixed order: USNG/MGRS, common UTM, NPS UTM, zone-trailing
     * UTM, then DMS, DM and D. A parsed point is added only if it is farther than nearbyDistance
     * from every point already kept, so an earlier form wins over overlapping later matches. With
     * nearbyDistance 0, only points at exactly zero distance are dropped. Each match's failure is
     * logged and skipped.
     */
    public static ArrayList<GeodeticCoordinate> extractCoordinates(String txt, Datum datumSource, double nearbyDistance) {
        ArrayList<GeodeticCoordinate> destinations = new ArrayList<GeodeticCoordinate>();

        // CASE_INSENSITIVE lets lower-case letters match too; the library parse receives them as
        // written.
        Pattern usngPattern = Pattern.compile(regex_USNG_STRING, Pattern.CASE_INSENSITIVE);
        Matcher usngMatcher = usngPattern.matcher(txt);
        while(usngMatcher.find()){
            try {
                Log.i("GU", "* " + usngMatcher.group(0));
                String gzd = usngMatcher.group(1);
                String meterSq = usngMatcher.group(2);
                String gridCoords = usngMatcher.group(3);
                Log.i("GU", "GZD: " + gzd
                        + ", 1000k meter sq ID: " + meterSq
                        + ", 'Grid coordinates: " + gridCoords);

                // Location format 4 is MGRS
                boolean isMGRS = ConfigurationManager.locationFormat
                        .get() == 4;
                // Separators inside the grid digits are removed. Example: "18S", "UJ" and "23480
                // 06470" become "18SUJ2348006470".
                String usngResultInput = gzd + meterSq + gridCoords.replaceAll("[ _,-]", "");

                // The configured location format decides whether the second letter group is read
                // with MGRS band-letter rules.
                GeodeticCoordinate destinationPoint = parseMgrsString(usngResultInput, isMGRS);
                boolean tooNearPage = false;
                // Linear comparison against every kept point, so the work grows with the square of
                // the number of matches.
                for(GeodeticCoordinate addedDestination : destinations) {
                    double dist = GeodeticUtil.getAccurateDistance(destinationPoint, addedDestination);
                    if(dist <= nearbyDistance) {
                        tooNearPage = true;
                        break;
                    }
                }
                if(!tooNearPage)
                    destinations.add(destinationPoint);
            } catch (Exception err) {
                Log.w("GU", "Error extracting coordinates in USNG format: " + err);
            }
        }

        Pattern commonUtmPattern = Pattern.compile(regex_Common_UTM, Pattern.CASE_INSENSITIVE);
        Matcher commonUtmMatcher = commonUtmPattern.matcher(txt);
        while(commonUtmMatcher.find()){
            try {
                Log.i("GU", "* " + commonUtmMatcher.group(0));
                // The constructor takes easting, northing and grid zone, so groups 3 and 4 swap
                // order here, and the zone carries the matched band letter.
                UTMCoordinate utm = new UTMCoordinate(commonUtmMatcher.group(3), commonUtmMatcher.group(4),
                        commonUtmMatcher.group(1)  + commonUtmMatcher.group(2) );
                // Goes through WorldWind, so datumSource must be WGS84 or NAD27; any other value
                // throws and the match is logged and skipped.
                GeodeticCoordinate geodetic = GeodeticUtil.utmToGeodetic_nasa_worldwind(utm, datumSource);
                boolean tooNearPage = false;
                for(GeodeticCoordinate addedDestination : destinations) {
                    double dist = GeodeticUtil.getAccurateDistance(geodetic, addedDestination);
                    if(dist <= nearbyDistance) {
                        tooNearPage = true;
                        break;
                    }
                }
                if(!tooNearPage)
                    destinations.add(geodetic);
            } catch (Exception err) {
                Log.w("GU", "Error extracting coordinates in Common UTM format: " + err);
            }
        }

        Pattern npsUtmPattern = Pattern.compile(regex_NPS_UTM, Pattern.CASE_INSENSITIVE);
        Matcher npsUtmMatcher = npsUtmPattern.matcher(txt);
        while(npsUtmMatcher.find()){
            try {
                Log.i("GU", "* " + npsUtmMatcher.group(0));
                // Easting is group 3 and northing is group 2; the grid zone is only the zone
                // digits, with no band letter.
                UTMCoordinate utm = new UTMCoordinate(npsUtmMatcher.group(3), npsUtmMatcher.group(2),
                        npsUtmMatcher.group(1));
                // The series inverse calls datumSource getters, so a null datumSource makes each
                // match fail and be logged. With no row letter, the northing is read as northern.
                GeodeticCoordinate geodetic = GeodeticUtil.UTMToGeodetic(utm, datumSource);
                boolean tooNearPage = false;
                for(GeodeticCoordinate addedDestination : destinations) {
                    double dist = GeodeticUtil.getAccurateDistance(geodetic, addedDestination);
                    if(dist <= nearbyDistance) {
                        tooNearPage = true;
                        break;
                    }
                }
                if(!tooNearPage)
                    destinations.add(geodetic);
            } catch (Exception err) {
                Log.w("GU", "Error extracting coordinates in NPS UTM format: " + err);
            }
        }

        Pattern zoneUtmPattern = Pattern.compile(regex_Zone_Trailing_UTM, Pattern.CASE_INSENSITIVE);
        Matcher zoneUtmMatcher = zoneUtmPattern.matcher(txt);
        while(zoneUtmMatcher.find()){
            try {
                Log.i("GU", "* " + zoneUtmMatcher.group(0));
                // The band letter may be empty, in which case the point is read as northern, as in
                // the NPS form.
                UTMCoordinate utm = new UTMCoordinate(zoneUtmMatcher.group(1), zoneUtmMatcher.group(2),
                        zoneUtmMatcher.group(3)  + zoneUtmMatcher.group(4));
                GeodeticCoordinate geodetic = GeodeticUtil.UTMToGeodetic(utm, datumSource);
                boolean tooNearPage = false;
                for(GeodeticCoordinate addedDestination : destinations) {
                    double dist = GeodeticUtil.getAccurateDistance(geodetic, addedDestination);
                    if(dist <= nearbyDistance) {
                        tooNearPage = true;
                        break;
                    }
                }
                if(!tooNearPage)
                    destinations.add(geodetic);
            } catch (Exception err) {
                Log.w("GU", "Error extracting coordinates in Zone Trailing UTM format: " + err);
            }
        }

        //  DMS form; any match skips the DM and D forms
        boolean handledByDms = false;
        // Set by both DMS and DM matches; it gates the decimal-degree pass below.
        boolean handledByHigherPriority = false;
        // NaN means no latitude is waiting. Matches pair up in order: the first of a pair is
        // stored here as latitude, and the next one becomes the longitude. A trailing unpaired
        // match is dropped.
        double partialLatitude = Double.NaN;
        Pattern dmsPattern = Pattern.compile(regex_DMS, Pattern.CASE_INSENSITIVE);
        Matcher dmsMatcher = dmsPattern.matcher(txt);
        while(dmsMatcher.find()) {
            // Both flags are set before parsing, so even a match that fails to parse stops the
            // later forms from running.
            handledByDms = true;
            handledByHigherPriority = true;
            try {
                Log.i("GU", "\n* " + dmsMatcher.group(0));
                GeodeticCoordinate destinationPoint;
                if(!Double.isNaN(partialLatitude)) {
                    // Degrees, minutes over 60 and seconds over 3600 are combined on the absolute
                    // value, and then the sign of the degrees is applied. Example: 77 2' 11.4" W
                    // gives 77.0365, then -77.0365.
                    double degrees = Double.parseDouble(dmsMatcher.group(1));
                    double longitude = Math.abs(degrees)
                            + ((Double.parseDouble(dmsMatcher.group(2)) / 60))
                            + ((Double.parseDouble(dmsMatcher.group(3)) / 3600));
                    if (degrees < 0.0)
                        longitude *= -1.0;
                    // A hemisphere letter, when present, decides the sign itself and overrides a
                    // leading minus.
                    String lonDir = dmsMatcher.group(4);
                    if("E".equalsIgnoreCase(lonDir)) {
                        longitude = Math.abs(longitude);
                    } else if("W".equalsIgnoreCase(lonDir)) {
                        longitude = -1 * Math.abs(longitude);
                    }
                    // Pairs the stored latitude with this longitude; the marker is reset so the
                    // next match starts a new pair.
                    destinationPoint = new GeodeticCoordinate(partialLatitude, longitude);
                    partialLatitude = Double.NaN;

                    boolean tooNearPage = false;
                    for(GeodeticCoordinate addedDestination : destinations) {
                        double dist = GeodeticUtil.getAccurateDistance(destinationPoint, addedDestination);
                        if(dist <= nearbyDistance) {
                            tooNearPage = true;
                            break;
                        }
                    }
                    if(!tooNearPage)
                        destinations.add(destinationPoint);
                    partialLatitude = Double.NaN;
                } else {
                    // Example: 38 53' 23.1" N gives 38 + 0.883333 + 0.006417 = 38.88975.
                    double degrees = Double.parseDouble(dmsMatcher.group(1));
                    partialLatitude = Math.abs(degrees)
                            + ((Double.parseDouble(dmsMatcher.group(2)) / 60))
                            + ((Double.parseDouble(dmsMatcher.group(3)) / 3600));
                    if (degrees < 0.0)
                        partialLatitude *= -1.0;
                    // N forces the value positive and S forces it negative; with no letter, the
                    // sign from the degrees stays.
                    String latDir = dmsMatcher.group(4);
                    if("N".equalsIgnoreCase(latDir)) {
                        partialLatitude = Math.abs(partialLatitude);
                    } else if("S".equalsIgnoreCase(latDir)) {
                        partialLatitude = -1 * Math.abs(partialLatitude);
                    }
                }
            } catch (Exception err) {
                Log.w("GU", "Error extracting coordinates in DMS format: " + err);
            }
        }

        //  Degrees Decimal Minutes form; any match skips the D form
        partialLatitude = Double.NaN;
        // Pairing restarts here, so a latitude left over from the DMS pass never combines with a
        // DM longitude.
        Pattern dmPattern = Pattern.compile(regex_DM, Pattern.CASE_INSENSITIVE);
        Matcher dmMatcher = dmPattern.matcher(txt);
        // handledByDms cannot change inside this loop, so the check either skips the whole pass or
        // never stops it.
        while(!handledByDms && dmMatcher.find()) {
            handledByHigherPriority = true;
            try {
                Log.i("GU", "\n* " + dmMatcher.group(0));
                GeodeticCoordinate destinationPoint;
                if(!Double.isNaN(partialLatitude)) {
                    double degrees = Double.parseDouble(dmMatcher.group(1));
                    // Example: 77 2.19 W gives 77 + 2.19/60 = 77.0365, made negative by W.
                    double longitude = Math.abs(degrees)
                            + (Double.parseDouble(dmMatcher.group(2)) / 60);
                    if (degrees < 0.0)
                        longitude *= -1.0;
                    String lonDir = dmMatcher.group(3);
                    if("E".equalsIgnoreCase(lonDir)) {
                        longitude = Math.abs(longitude);
                    } else if("W".equalsIgnoreCase(lonDir)) {
                        longitude = -1 * Math.abs(longitude);
                    }
                    destinationPoint = new GeodeticCoordinate(partialLatitude, longitude);
                    partialLatitude = Double.NaN;

                    boolean tooNearPage = false;
                    for(GeodeticCoordinate addedDestination : destinations) {
                        double dist = GeodeticUtil.getAccurateDistance(destinationPoint, addedDestination);
                        if(dist <= nearbyDistance) {
                            tooNearPage = true;
                            break;
                        }
                    }
                    if(!tooNearPage)
                        destinations.add(destinationPoint);
                    partialLatitude = Double.NaN;
                } else {
                    double degrees = Double.parseDouble(dmMatcher.group(1));
                    partialLatitude = Math.abs(degrees)
                            + (Double.parseDouble(dmMatcher.group(2)) / 60);
                    if (degrees < 0.0)
                        partialLatitude *= -1.0;
                    String latDir = dmMatcher.group(3);
                    if("N".equalsIgnoreCase(latDir)) {
                        partialLatitude = Math.abs(partialLatitude);
                    } else if("S".equalsIgnoreCase(latDir)) {
                        partialLatitude = -1 * Math.abs(partialLatitude);
                    }
                }
            } catch (Exception err) {
                Log.w("GU", "Error extracting coordinates in DM format: " + err);
            }
        }

        //  Decimal Degrees form
        partialLatitude = Double.NaN;
        // Pairing restarts for the decimal-degree pass.
        Pattern dPattern = Pattern.compile(regex_D, Pattern.CASE_INSENSITIVE);
        Matcher dMatcher = dPattern.matcher(txt);
        // Runs only when neither DMS nor DM matched anything in the text.
        while(!handledByHigherPriority && dMatcher.find()) {
            try {
                Log.i("GU", "\n* " + dMatcher.group(0));
                GeodeticCoordinate destinationPoint;
                if(!Double.isNaN(partialLatitude)) {
                    // The value is used as parsed; a minus sign is kept unless a hemisphere letter
                    // overrides it.
                    double longitude = Double.parseDouble(dMatcher.group(1));
                    String lonDir = dMatcher.group(2);
                    if("E".equalsIgnoreCase(lonDir)) {
                        longitude = Math.abs(longitude);
                    } else if("W".equalsIgnoreCase(lonDir)) {
                        longitude = -1 * Math.abs(longitude);
                    }
                    destinationPoint = new GeodeticCoordinate(partialLatitude, longitude);
                    partialLatitude = Double.NaN;

                    boolean tooNearPage = false;
                    for(GeodeticCoordinate addedDestination : destinations) {
                        double dist = GeodeticUtil.getAccurateDistance(destinationPoint, addedDestination);
                        if(dist <= nearbyDistance) {
                            tooNearPage = true;
                            break;
                        }
                    }
                    if(!tooNearPage)
                        destinations.add(destinationPoint);
                    partialLatitude = Double.NaN;
                } else {
                    // Example: "38.88975 N, 77.0365 W" pairs into (38.88975, -77.0365).
                    partialLatitude = Double.parseDouble(dMatcher.group(1));
                    String latDir = dMatcher.group(2);
                    if("N".equalsIgnoreCase(latDir)) {
                        partialLatitude = Math.abs(partialLatitude);
                    } else if("S".equalsIgnoreCase(latDir)) {
                        partialLatitude = -1 * Math.abs(partialLatitude);
                    }
                }
            } catch (Exception err) {
                Log.w("GU", "Error extracting coordinates in D format: " + err);
            }
        }

        return destinations;
    }

	/**
     * Change the locationFormat and apply any needed change to datum.
     *
     * @param newFormat The new location format
     *
     * @return null if no change is needed to current datum,
     *      or the Datum that replaced the current datum when the location
     *      format changed.
     *
     * @see com.welvavex.mobile.config.ConfigurationManager#locationFormat
     */
    public static Datum changeLocationFormat(int newFormat)
    {
    	// The new format is stored before the datum check, so it is saved even when null is
    	// returned.
    	ConfigurationManager.locationFormat.set(newFormat);
    	String datumName = ConfigurationManager.datum.get();
    	Datum newDatum = Datum.fromName(datumName);

        // Location format 4 (MGRS) requires the WGS84 datum
        if(newFormat == 4 && newDatum != Datum.WGS84)
        {
            // MGRS (format 4) forces the configured datum to WGS84; the caller gets WGS84 back to
            // learn the datum changed.
            datumName = Datum.WGS84.getName();
            ConfigurationManager.datum.set( datumName );
            return Datum.WGS84;
        }
       	// Null means the configured datum was left as it was.
       	return null;
    }

    public static String getDirectionString(int directionInDegrees)
    {
        String returnValue = "";

        // Sectors have inclusive upper bounds, so 22 gives N and 23 gives NE, matching
        // findDirectionString's half-degree thresholds for whole degrees. 360 also gives N.
        if ((directionInDegrees > 337 && directionInDegrees <= 360)
                || (directionInDegrees >= 0 && directionInDegrees <= 22)) {
            returnValue = "N";

        } else if (directionInDegrees > 22 && directionInDegrees <= 67) {
            returnValue = "NE";

        } else if (directionInDegrees > 67 && directionInDegrees <= 112) {
            returnValue = "E";

        } else if (directionInDegrees > 112 && directionInDegrees <= 157) {
            returnValue = "SE";

        } else if (directionInDegrees > 157 && directionInDegrees <= 202) {
            returnValue = "S";

        } else if (directionInDegrees > 202 && directionInDegrees <= 247) {
            returnValue = "SW";

        } else if (directionInDegrees > 247 && directionInDegrees <= 292) {
            returnValue = "W";

        } else if (directionInDegrees > 292 && directionInDegrees <= 337) {
            returnValue = "NW";

        }
        // Values below 0 or above 360 match no sector and return the empty string.
        return returnValue;
	}
}
