package com.welvavex.mobile.geodetic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A USNGCoordinate describes a coordinate in the USNG coordinate system.
 *
 */
public class USNGCoordinate {

    /**
     * The USNG grid zone description.
     *
     * @see #getGZD()
     */
    private String gzd;
    /**
     * The USNG 100km square description
     *
     * @see #getOneHundredKMeterSquareID()
     */
    private String oneHundredKMeterSquareID;
    /**
     * The USNG grid coordinates description.
     *
     * @see #getGridCoodinates()
     */
    private String gridCoodinates;

    /**
     * Constructor to create a instance of a USNGCoordinate from a String object
     * containing a string representation of a USNG coordinate.
     *
     * @param usngString a USNG coordinate represented in the standard string
     * format.
     * @throws IllegalCoordinateFormatException If the string param is not a
     * valid USNG String.
     */
    public USNGCoordinate(String usngString) throws
            IllegalCoordinateFormatException {
        String[] result = parseUSNGString(usngString);
        gzd = result[0];
        oneHundredKMeterSquareID = result[1];
        gridCoodinates = result[2];
    }

    /**
     * Constructor to create an instance of a USNGCoordinate from its component
     * parts.
     *
     * @param gzd The USNG grid zone description.
     * @param ohkmID The USNG 100km square description
     * @param gc The USNG grid coordinates description.
     */
    public USNGCoordinate(String gzd, String ohkmID, String gc) {
        // The parts are stored as given, without validation.
        this.gzd = gzd;
        this.oneHundredKMeterSquareID = ohkmID;
        this.gridCoodinates = gc;
    }

    /**
     * Turn a singular String object containing a string
     * description of a USNG coordinate into its components.
     *
     * @param sUSNG a USNG coordinate in a standard string format.
     * @return A String array containing the USNG grid zone description, the
     * USNG 100km square description, and the USNG grid coordinates description.
     * @throws IllegalCoordinateFormatException if the given string is not a
     * valid USNG String.
     */
    public static String[] parseUSNGString(String sUSNG) throws
            IllegalCoordinateFormatException {

        //expect "11S PU 35680 50295", or "11SPU3568050295"
        Pattern p = Pattern.compile("^(\\d{2}[[a-z][A-Z]])[ _,-]?([[a-z][A-Z]]{2})[ _,-]?(\\d+([ _,-]?\\d+)?)$",Pattern.CASE_INSENSITIVE);
        // The trimmed input must be a two-digit zone number (04, not 4) with one band letter, then
        // two square letters, then digits. At most one separator is allowed between parts, and
        // letters match in either case. A null string throws NullPointerException here.
        Matcher m = p.matcher(sUSNG.trim());


        if (m.find()) {
            String[] ret = new String[3];
            ret[0] = m.group(1);
            ret[1] = m.group(2);
            // Group 3 keeps any separator between the easting and northing digits, so "11S PU
            // 35680 50295" gives "35680 50295". Digit counts are not checked.
            ret[2] = m.group(3);
            return ret;
        } else {
            throw new IllegalCoordinateFormatException(sUSNG);
        }
    }


    /**
     * @return the USNG grid zone description
     */
    public String getGZD() {
        return this.gzd;
    }

    /**
     * @return the USNG 100km square description
     */
    public String getOneHundredKMeterSquareID() {
        return this.oneHundredKMeterSquareID;
    }


    /**
     * @return the description of the coordinates.
     */
    public String getGridCoodinates() {
        return this.gridCoodinates;
    }




}
