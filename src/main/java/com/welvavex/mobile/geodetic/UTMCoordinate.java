package com.welvavex.mobile.geodetic;

/**
 * A UTMCoordinate describes a coordinate in the UTM coordinate system.
 *
 */
public class UTMCoordinate {


    /**
     * If true, getHemisphere derives the hemisphere from the MGRS band letter.
     */
    private boolean useMGRSBandLetter = false;
    /**
     * The UTM easting. This value is in integer format and is in meters.
     *
     * @see #getEasting()
     */
    private String easting;
    /**
     * The UTM northing. This value is in integer format and is in meters.
     *
     * @see #getNorthing()
     */
    private String northing;
    /**
     * The UTM grid zone description
     *
     * @see #getGridZone()
     */
    private String gridZone;
    /**
     * The hemisphere this coordinate lies in.
     *
     * @see #getHemisphere()
     */
    private String hemisphere;

    /**
     * Constructor for a UTM coordinate given its parts
     *
     * @param easting	a String representing the UTM easting in meters.
     * @param northing	a String representing the UTM northing in meters
     * @param gridZone	the UTM grid zone that the coordinates lie in
     */
    public UTMCoordinate(String easting, String northing, String gridZone) {
        this.easting = easting;
        this.northing = northing;
        this.gridZone = gridZone;
    }

    /**
     * Check if the hemisphere will be derived from the MGRS band letter.
     *
     * @return true if the hemisphere will be derived from the MGRS band
     * letter.
     */
    public boolean isUseMGRSBandLetter() {
        return useMGRSBandLetter;
    }

    /**
     * Set whether getHemisphere derives the hemisphere from the MGRS band
     * letter of the grid zone.
     *
     * @param useMGRSBandLetter if true derive the hemisphere from the MGRS
     * band letter
     */
    public void setUseMGRSBandLetter(boolean useMGRSBandLetter) {
        this.useMGRSBandLetter = useMGRSBandLetter;
    }

    /**
     * @return The hemisphere if one was set. Otherwise, if isUseMGRSBandLetter
     * returns false, the band letter of the grid zone; if it returns true, the
     * hemisphere derived from that band letter.
     */
    public String getHemisphere() {
        // An explicitly set hemisphere always takes precedence over anything derived from the grid
        // zone.
        if (hemisphere != null) {
            return hemisphere;
        }
        if (gridZone != null) {
            String band = getRow();
            if (!useMGRSBandLetter || band == null) {
                // For an all-digit grid zone getRow gives null, so null is returned here.
                return band;
            } else {
                return String.valueOf(GeodeticUtil.mgrsBandLetter2Hemisphere(band.charAt(0)));
            }
        }
        return null;
    }

    public void setHemisphere(String hemisphere) {
        this.hemisphere = hemisphere;
    }

    /**
     * @return a UTM easting in integer format. This value is in meters.
     */
    public String getEasting() {
        return this.easting;
    }

    /**
     * @return the UTM grid zone description.
     */
    public String getGridZone() {
        return this.gridZone;
    }

    /**
     * The band letter is the last character of a zone like "33T". An all-digit zone has none and
     * gives null.
     */
    public String getRow() {
        if (gridZone.matches("^\\d+$")) {
            return null;
        } else {
            return String.valueOf(gridZone.charAt(gridZone.length() - 1));
        }
    }

    /**
     * "33T" and "33" both give 33. A non-numeric prefix throws NumberFormatException.
     */
    public int getColumn() {
        if (gridZone.matches("^\\d+$")) {
            return Integer.parseInt(gridZone);
        } else {
            return Integer.parseInt(gridZone.substring(0, gridZone.length() - 1));
        }
    }

    /**
     * @return a UTM northing in integer format. This value is in meters.
     */
    public String getNorthing() {
        return this.northing;
    }

    public String toString() {
        // Zone "33T", easting "345678" and northing "5678901" give "33T 0345678E 5678901N".
        return gridZone + " " + formatUTM(easting, 7) + "E " + formatUTM(northing, 7) + "N";
    }

    /**
     * Left-pads with zeros up to length, and longer strings are returned unchanged: "345678" with
     * length 7 gives "0345678".
     */
    public static String formatUTM(String original, int length) {
        String s = original;
        while (s.length() < length) {
            s = "0" + s;
        }
        return s;
    }

    /**
     * Same layout as toString, with the separator in place of each space.
     */
    public String formatUTMCoordinate(String separator) {
        return gridZone + separator + formatUTM(easting, 7) + "E" + separator + formatUTM(northing, 7) + "N";

    }

    public String formatUTMCoordinate() {
        return formatUTMCoordinate(" ");
    }
}
