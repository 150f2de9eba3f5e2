/*
 * Holds a latitude and longitude in degrees, plus an optional altitude, and converts them to and
 * from display text. The formatting entry points pick a datum and delimiter, often from
 * ConfigurationManager, then send UTM work to GeodeticUtil and USNG/MGRS work to GeographicUtils.
 * The degree-based formats (DD, DMM, DMS) are built by formatLocationInternal.
 * setLocationFromString reads those same three formats back from fixed character positions.
 * Integer "sub-minute" accessors and ToLightweightPosition express the same position in units of
 * 1/6,000,000 degree.
 */
package com.welvavex.mobile.geodetic;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.legacy.LightweightPosition;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.util.geographiclib.GeographicUtils;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * A geodetic coordinate on the surface of the earth. It has a lat, lon, and
 * optionally an altitude.
 */
public class GeodeticCoordinate {

    /**
     * Format ids are what formatLocationWithCurrentLocationFormat reads from
     * ConfigurationManager.locationFormat, so changing a value changes how that setting is read;
     * USNG is 4 and UTM_N_S is 5, out of declaration order.
     */
    public static final int LOCATION_FORMAT_DD = 0;
    public static final int LOCATION_FORMAT_DMM = 1;
    public static final int LOCATION_FORMAT_DMS = 2;

    public static final int LOCATION_FORMAT_UTM = 3;
    public static final int LOCATION_FORMAT_UTM_N_S = 5;
    public static final int LOCATION_FORMAT_USNG = 4;
    public static final int LOCATION_FORMAT_MGRS = 6;

    static public int [][] LOCATION_FORMAT_MASKS;

    public static final int TYPE_LOCKED = 0;
    public static final int TYPE_INT = 1;
    public static final int TYPE_CHAR = 2;
    public static final int TYPE_HEM_LAT = 4;
    public static final int TYPE_HEM_LON = 5;
    public static final int TYPE_GRID_NORTH = 6;
    public static final int TYPE_GRID_EAST = 7;

    /**
     * Maps each LOCATION_FORMAT_* id to its display name; it is filled once in the static block
     * below.
     */
    private static HashMap<Integer, String> formatIdToNameMap = new HashMap<Integer, String>(6);

    static {
        formatIdToNameMap.put(LOCATION_FORMAT_DD, "Degrees");
        formatIdToNameMap.put(LOCATION_FORMAT_DMM, "Degrees Minutes");
        formatIdToNameMap.put(LOCATION_FORMAT_DMS, "Degrees Minutes Seconds");
        formatIdToNameMap.put(LOCATION_FORMAT_UTM, "UTM - Grid Zone");
        formatIdToNameMap.put(LOCATION_FORMAT_USNG, "USNG");
        formatIdToNameMap.put(LOCATION_FORMAT_UTM_N_S, "UTM - North/South");
        formatIdToNameMap.put(LOCATION_FORMAT_MGRS, "MGRS");
    }

    public static String getFormatNameById(int id) {
        // HashMap.get returns null for any id that has no entry, so callers get null, not an
        // exception, for an unknown format.
        return formatIdToNameMap.get(Integer.valueOf(id));
    }

    /**
     * Set to true by the three-argument constructor and by setAltitude; toString and
     * ToLightweightPosition include the altitude only when it is true.
     */
    protected boolean altitudeAvailable = false;
    protected double latitude = 0;
    protected double longitude = 0;
    protected float altitude = 0;

    public GeodeticCoordinate() {
    }
    public GeodeticCoordinate(double latitude, double longitude) {
        this();
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Chains through the two-argument constructor for latitude and longitude, then records the
     * altitude and marks it available.
     */
    public GeodeticCoordinate(double latitude, double longitude, float altitude) {
        this(latitude, longitude);
        this.altitude = altitude;
        altitudeAvailable = true;
    }

    public float getAltitude() {
        return altitude;
    }

    /**
     * Setting any altitude, including 0, marks it available; use setAltitudeAvailable(false) to
     * hide it again.
     */
    public void setAltitude(float altitude) {
        this.altitude = altitude;
        altitudeAvailable = true;
    }

    public void setAltitudeAvailable(boolean altitudeAvailable) {
        this.altitudeAvailable = altitudeAvailable;
    }

    public boolean isAltitudeAvailable() {
        return altitudeAvailable;
    }

    /**
     * Gets latitude
     * @return double latitude in degrees
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Sets latitude.
     * @param latitude double latitude in degrees.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Gets longitutde.
     * @return double longitude in degrees.
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Sets longitude.
     * @param longitude double longitude in degrees.
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * The int overload takes 1/6,000,000 degree units (1/100,000 minute), for example 75,000,000
     * becomes 12.5 degrees.
     */
    public void setLongitude(int lonSubMin) {
        setLongitude((double)lonSubMin / 6000000d);
    }

    public void setLatitude(int latSubMin) {
        setLatitude((double)latSubMin / 6000000d);
    }

    /**
     * The cast truncates toward zero, so -12.5000001 degrees gives -75,000,000. The range of ±180
     * degrees (about ±1.08e9) fits in an int.
     */
    public int getLatSubMin()
    {
        return (int)(getLatitude() * 6000000d);
    }

    public int getLonSubMin()
    {
        return (int)(getLongitude() * 6000000d);
    }

    /**
     * The UTM and UTM_N_S paths differ only in the boolean passed to geographicLib_GeodeticToUTM.
     * postfix affects only these two paths. Every other format goes to formatLocationInternal with
     * the caller's delimiter.
     */
    public String formatLocation(int format, Datum datum, String delim, boolean postfix) {
        if(format == LOCATION_FORMAT_UTM) {
            return GeodeticUtil.geographicLib_GeodeticToUTM(getLatitude(), getLongitude(), datum, true, postfix).formatUTMCoordinate(delim);
        } else if(format == LOCATION_FORMAT_UTM_N_S) {
            return GeodeticUtil.geographicLib_GeodeticToUTM(getLatitude(), getLongitude(), datum, false, postfix).formatUTMCoordinate(delim);
        } else if (format == LOCATION_FORMAT_USNG) {
            return formatLocationInternal(format, datum, delim);
        } else if (format == LOCATION_FORMAT_MGRS) {
            return formatLocationInternal(format, datum, delim);
        } else {
            return formatLocationInternal(format, datum, delim);
        }
    }

    /**
     * Same dispatch with fixed delimiters: a space for UTM text, ", " between latitude and
     * longitude for DD/DMM/DMS, and null for USNG/MGRS, whose branch never reads the delimiter.
     */
    public String formatLocation(int format, Datum datum, boolean postfix) {
        if(format == LOCATION_FORMAT_UTM) {
            return GeodeticUtil.geographicLib_GeodeticToUTM(getLatitude(), getLongitude(), datum, true, postfix).formatUTMCoordinate(" ");
        } else if(format == LOCATION_FORMAT_UTM_N_S) {
            return GeodeticUtil.geographicLib_GeodeticToUTM(getLatitude(), getLongitude(), datum, false, postfix).formatUTMCoordinate(" ");
        } else if (format == LOCATION_FORMAT_USNG) {
            return formatLocationInternal(format, datum, null);
        } else if (format == LOCATION_FORMAT_MGRS) {
            return formatLocationInternal(format, datum, null);
        } else {
            return formatLocationInternal(format, datum, ", ");
        }
    }

    /**
     * The datum argument works in two ways. For DD/DMM/DMS a non-null datum shifts the stored
     * values, taken as WGS84, into that datum, then recurses with null so the text is built once
     * from the shifted copy. For USNG/MGRS the argument is not read;
     * GeodeticUtil.getCurrentDatum() is used instead.
     */
    private String formatLocationInternal(int format, Datum datum, String delim) {
        String loc = "";
        if(format == LOCATION_FORMAT_DD) {
            if(datum == null) {
                // Latitude 0 prints N, but longitude 0 prints W, because the longitude test is
                // strictly greater than zero.
                loc = loc + (latitude >= 0.0 ? "N" : "S") + " ";
                loc = loc + formatDouble(Math.abs(latitude), 2, 8);
                loc = loc + delim;
                loc = loc + (longitude > 0.0 ? "E" : "W") + " ";
                loc = loc + formatDouble(Math.abs(longitude), 3, 8);
            } else {
                GeodeticCoordinate loc2 = Datum.geographicLib_shiftDatums(Datum.WGS84, datum, this);
                return loc2.formatLocationInternal(format, null, delim);
            }
        } else if(format == LOCATION_FORMAT_DMM) {
            if(datum == null) {
                loc = loc + (latitude >= 0.0 ? "N" : "S") + " ";
                loc = loc + (int)Math.abs(latitude) + " ";
                // Minutes are the fractional degrees times 60. For example, 12.5 gives "12 "
                // followed by minutes from 0.5 × 60 = 30.
                loc = loc + formatDouble((Math.abs(latitude) - (int)Math.abs(latitude)) * 60.0, 2, 6);
                loc = loc + delim;
                loc = loc + (longitude > 0.0 ? "E" : "W") + " ";
                loc = loc + (int)Math.abs(longitude) + " ";
                loc = loc + formatDouble((Math.abs(longitude) - (int)Math.abs(longitude)) * 60.0, 2, 6);
            } else {
                GeodeticCoordinate loc3 = Datum.geographicLib_shiftDatums(Datum.WGS84, datum, this);
                return loc3.formatLocationInternal(format, null, delim);
            }
        } else if(format == LOCATION_FORMAT_DMS) {
            if(datum == null) {
                loc = loc + (latitude >= 0.0 ? "N" : "S") + " ";
                loc = loc + (int)Math.abs(latitude) + " ";
                // Whole minutes are truncated here. The seconds below are the remaining fraction
                // of a minute times 60; for example, 12.5125 gives 12, then 30, then about 45
                // seconds.
                loc = loc + (int)((Math.abs(latitude) - (int)Math.abs(latitude)) * 60.0) + " ";
                loc = loc + formatDouble(
                        (((Math.abs(latitude) - (int)Math.abs(latitude)) * 60.0) - 
                                (int)((Math.abs(latitude) - (int)Math.abs(latitude)) * 60.0)) * 60.0
                                , 2, 5);
                loc = loc + delim;
                loc = loc + (longitude > 0.0 ? "E" : "W") + " ";
                loc = loc + (int)Math.abs(longitude) + " ";
                loc = loc + (int)((Math.abs(longitude) - (int)Math.abs(longitude)) * 60.0) + " ";
                loc = loc + formatDouble(
                        (((Math.abs(longitude) - (int)Math.abs(longitude)) * 60.0) - 
                                (int)((Math.abs(longitude) - (int)Math.abs(longitude)) * 60.0)) * 60.0
                                , 2, 5);
            } else {
                GeodeticCoordinate loc4 = Datum.geographicLib_shiftDatums(Datum.WGS84, datum, this);
                return loc4.formatLocationInternal(format, null, delim);
            }
        } else if(format == LOCATION_FORMAT_UTM_N_S) {
            // Uses the UTM object's toString rather than formatUTMCoordinate; public callers reach
            // this only if they bypass their own UTM_N_S branches.
            loc = GeodeticUtil.geographicLib_GeodeticToUTM(getLatitude(), getLongitude(), datum, false, false).toString();
        } else if (format == LOCATION_FORMAT_USNG || format == LOCATION_FORMAT_MGRS) {
            boolean isUsng = format == LOCATION_FORMAT_USNG;

            GeographicUtils.MGRSCoordinate coord = new GeographicUtils.MGRSCoordinate();
            // When geographicMgrsForward returns false, loc stays the empty string, so a failed
            // conversion yields "" rather than an exception.
            if(GeographicUtils.geographicMgrsForward(latitude, longitude, GeodeticUtil.toGeographicLibDatum(Datum.WGS84), GeodeticUtil.getCurrentDatum(), isUsng, coord)) {
                loc = coord.toString();
            }
        }
        return loc;
    }

    // Returns the double digit with the specified precision and formatted with the
    // whole and number of decimal digits
    public String formatDouble(double val, int wholeDig, int numDec) {
        // Pads with leading zeros until the integer part has wholeDig digits; for example, 5.25
        // with wholeDig 2 gets one zero. The digit count comes from the plain (non-scientific)
        // text of the rounded value, so the padding is measured after rounding.
        String toRet = "";
        // With numDec of 0 or less the value is not rounded, and the text is cut at the decimal
        // point below, which truncates rather than rounds.
        double rounded = numDec > 0 ? MathUtil.round(val, numDec) : val;
        String num = BigDecimal.valueOf(rounded).toPlainString();
        int index = num.indexOf('.');

        if(numDec > 0) {
            toRet = num;
        } else {
            toRet = num.substring(0, index);
        }
        for(int i = index; i < wholeDig; ++i) {
            toRet = "0" + toRet;
        }
        return toRet;
    }


    /**
     * Reads fixed character positions rather than splitting on delimiters, so the input must match
     * the layout exactly. Too short a string throws StringIndexOutOfBoundsException, and
     * non-numeric digits throw NumberFormatException.
     */
    public void setLocationFromString(String locStr, int format, boolean checkRange) {
        double latDeg = 0;
        double latMin = 0;
        double latSec = 0;
        double lonDeg = 0;
        double lonMin = 0;
        double lonSec = 0;
        double latHem = 1;
        double lonHem = 1;
        double lat = 0;
        double lon = 0;

        // DD layout: hemisphere at 0, latitude digits at 2–9, longitude hemisphere at 11,
        // longitude digits at 13–21. Any hemisphere letter other than n/N or e/E counts as
        // negative.
        if(format == LOCATION_FORMAT_DD) {
            latHem = locStr.substring(0, 1).toLowerCase().equals("n") ? 1.0 : -1.0;
            latDeg = Double.parseDouble(locStr.substring(2, 10));
            lonHem = locStr.substring(11, 12).toLowerCase().equals("e") ? 1.0 : -1.0;
            lonDeg = Double.parseDouble(locStr.substring(13, 22));
        } else if(format == LOCATION_FORMAT_DMM) {
            latHem = locStr.substring(0, 1).toLowerCase().equals("n") ? 1.0 : -1.0;
            latDeg = Double.parseDouble(locStr.substring(2, 4));
            latMin = Double.parseDouble(locStr.substring(5, 11));
            lonHem = locStr.substring(12, 13).toLowerCase().equals("e") ? 1.0 : -1.0;
            lonDeg = Double.parseDouble(locStr.substring(14, 17));
            lonMin = Double.parseDouble(locStr.substring(18, 24));
        } else if(format == LOCATION_FORMAT_DMS) {
            latHem = locStr.substring(0, 1).toLowerCase().equals("n") ? 1.0 : -1.0;
            latDeg = Double.parseDouble(locStr.substring(2, 4));
            latMin = Double.parseDouble(locStr.substring(5, 7));
            latSec = Double.parseDouble(locStr.substring(8, 13));
            lonHem = locStr.substring(14, 15).toLowerCase().equals("e") ? 1.0 : -1.0;
            lonDeg = Double.parseDouble(locStr.substring(16, 19));
            lonMin = Double.parseDouble(locStr.substring(20, 22));
            lonSec = Double.parseDouble(locStr.substring(23, 28));
        }
        // For any format other than DD/DMM/DMS nothing is read, so this yields 0, 0. For example,
        // DMS 12°30'45" gives 12 + 0.5 + 0.0125 = 12.5125.
        lat = latHem * (latDeg + (latMin / 60.0) + (latSec / 3600.0));
        lon = lonHem * (lonDeg + (lonMin / 60.0) + (lonSec / 3600.0));
        // Range checks run only when checkRange is true; otherwise any parsed value, even 95
        // degrees, is stored as is.
        if (checkRange && (lat < -90 || lat > 90)) {
            throw new IllegalArgumentException("Latitude must be between -90 and 90");
        }
        if (checkRange && (lon < -180 || lon > 180)) {
            throw new IllegalArgumentException("Longitude must be between -180 and 180");
        }
        setLatitude(lat);
        setLongitude(lon);
    }


    /**
     * Uses the same 1/6,000,000 degree scale as getLatSubMin, but as a long, truncated toward
     * zero. Altitude is passed only when it is marked available.
     */
    public LightweightPosition ToLightweightPosition()
    {
        if(isAltitudeAvailable())
            return new LightweightPosition((long)(latitude * 6000000d), (long)(longitude * 6000000d), altitude);
        return new LightweightPosition((long)(latitude * 6000000d), (long)(longitude * 6000000d));
    }

    @Override
    public String toString() {
        return "GeodeticCoordinate [latitude=" + latitude
                + ", longitude=" + longitude + (isAltitudeAvailable() ? ", altitude=" + altitude + "]" : "]");
    }

    /**
     * A null delimiter makes the overload below choose a default for each format.
     */
    public String formatLocationWithCurrentLocationFormat(boolean postfix) {
        return formatLocationWithCurrentLocationFormat(null, postfix);
    }

    public String formatLocationWithCurrentLocationFormat(String delim, boolean postfix) {
        return formatLocation(delim, (int) ConfigurationManager.locationFormat.get(), postfix);
    }

    public String formatLocation(String delim, int format, boolean postfix) {
        // The datum comes from the configured name each call, not from any field, so a change in
        // settings takes effect on the next format call.
        Datum datum = Datum.fromName(ConfigurationManager.datum.get());
        // A null delimiter becomes a space for UTM, UTM_N_S, USNG and MGRS, and ", " for the
        // degree formats, before reaching the four-argument formatLocation.
        return (format == LOCATION_FORMAT_UTM) ? (GeodeticUtil.geographicLib_GeodeticToUTM(getLatitude(), getLongitude(), datum, true, postfix).formatUTMCoordinate(delim == null ? " " : delim)) :
            (format == LOCATION_FORMAT_UTM_N_S) ? (GeodeticUtil.geographicLib_GeodeticToUTM(getLatitude(), getLongitude(), datum, false, postfix).formatUTMCoordinate(delim == null ? " " : delim)) :
                (format == LOCATION_FORMAT_USNG) ? formatLocation(LOCATION_FORMAT_USNG, datum, delim == null ? " " : delim, postfix) :
                    (format == LOCATION_FORMAT_MGRS) ? formatLocation(LOCATION_FORMAT_MGRS, datum, delim == null ? " " : delim, postfix) :
                        formatLocation(format, datum, delim == null ? ", " : delim, postfix);
    }
}
