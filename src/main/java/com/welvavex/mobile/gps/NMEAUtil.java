/*
 * Turns comma-separated NMEA sentences into either a map of named fields or a GpsFixData fix.
 * parseNMEA names each field of a VTG, GGA or RMC sentence from the table filled in the static
 * block. The parsePositionNMEA overloads build a fix from an RMC sentence alone, or from a GGA
 * sentence plus an optional VTG sentence for heading and speed. A field that fails to parse keeps
 * its default value, and any fix whose quality is not positive comes back as GpsFixData.BAD_FIX.
 * Time of day comes from the sentence, but the date comes from the system clock in parseTimeStamp.
 */
package com.welvavex.mobile.gps;

import com.welvavex.mobile.util.TextUtil;

import java.util.Hashtable;
import java.util.Vector;

public class NMEAUtil {
    /**
     * Positions of fields after splitting on commas; index 0 holds the address token, such as
     * "$GPGGA".
     */
    private static final int GGA_ID = 0;
    private static final int GGA_TIMESTAMP = 1;
    private static final int GGA_LATITUDE = 2;
    private static final int GGA_LATITUDE_DIRECTION = 3;
    private static final int GGA_LONGITUDE = 4;
    private static final int GGA_LONGITUDE_DIRECTION = 5;
    private static final int GGA_QUALITY = 6;
    private static final int GGA_NUMSATS = 7;
    private static final int GGA_DILUTION = 8;
    private static final int GGA_ALTITUDE = 9;
    private static final int GGA_ALTITUDE_UNITS = 10;
    private static final int GGA_SEPARATION = 11;
    private static final int GGA_SEPARATION_UNITS = 12;
    private static final int GGA_DIFFERENTIAL_AGE = 13;
    private static final int GGA_DIFFERENTIAL_STATION = 14;
    private static final int RMC_ID = 0;
    private static final int RMC_TIMESTAMP = 1;
    private static final int RMC_STATUS = 2;
    private static final int RMC_LATITUDE = 3;
    private static final int RMC_LATITUDE_DIRECTION = 4;
    private static final int RMC_LONGITUDE = 5;
    private static final int RMC_LONGITUDE_DIRECTION = 6;
    private static final int RMC_SPEED_KNOTS = 7;
    private static final int RMC_TRUE_COURSE = 8;
    private static final int RMC_DATE = 9;
    private static final int RMC_MAGNETIC_VARIATION = 10;
    private static final int RMC_MAGNETIC_VARIATION_DIRECTION = 11;
    private static final int VTG_ID = 0;
    private static final int VTG_TRUE_COURSE = 1;
    private static final int VTG_TRUE_COURSE_INDICATOR = 2;
    private static final int VTG_MAGNETIC_COURSE = 3;
    private static final int VTG_MAGNETIC_COURSE_INDICATOR = 4;
    private static final int VTG_SPEED_KNOTS = 5;
    private static final int VTG_SPEED_KNOTS_INDICATOR = 6;
    private static final int VTG_SPEED_KMH = 7;
    private static final int VTG_SPEED_KMH_INDICATOR = 8;
    /**
     * Maps a three-letter sentence type to its field names by position, so that name i labels
     * field i; only parseNMEA reads it.
     */
    private static Hashtable nmeaMetaData = new Hashtable();

    static {
        NMEAUtil.nmeaMetaData.put("VTG", (new String[] {
                "ID", "TRUE_COURSE", "TRUE_COURSE_INDICATOR", "MAGNETIC_COURSE", "MAGNETIC_COURSE_INDICATOR", "SPEED_KNOTS", 
                "SPEED_KNOTS_INDICATOR", "SPEED_KMH", "SPEED_KMH_INDICATOR"
            }));
        NMEAUtil.nmeaMetaData.put("GGA",
                (new String[] {
                    "ID", "TIMESTAMP", "LATITUDE", "LATITUDE_DIRECTION", "LONGITUDE", 
                    "LONGITUDE_DIRECTION", "QUALITY", "NUMSATS", "DILUTION", "ALTITUDE", 
                    "ALTITUDE_UNITS", "SEPARATION", "SEPARATION_UNITS", "DIFFERENTIAL_AGE", "DIFFERENTIAL_STATION"
                }));
        NMEAUtil.nmeaMetaData.put("RMC", (new String[] {
                "ID", "TIMESTAMP", "STATUS", "LATITUDE", "LATITUDE_DIRECTION", 
                "LONGITUDE", "LONGITUDE_DIRECTION", "SPEED_KNOTS", "TRUE_COURSE", "DATE", 
                "MAGNETIC_VARIATION"
            }));
    }

    public NMEAUtil() {
    }

    /**
     * Looks only at the first and last characters, so a sentence with a bad checksum or missing
     * fields still counts as full.
     */
    public static boolean isFullNMEAString(String s) {
        return s.startsWith("$") && s.endsWith("\n");
    }

    /**
     * True only when s1 first occurs at index 3, which is right after "$" and a two-letter talker
     * such as "GP". For example, "RMC" in "$GPRMC,..." is found at index 3.
     */
    public static boolean IsOfType(String s, String s1) {
        return s.indexOf(s1) == 3;
    }

    /**
     * Returns null when the first token has three or fewer characters or its type is not in the
     * table; otherwise "ID" holds the type and each further field is stored under its table name.
     */
    public static Hashtable parseNMEA(String s) {
        Hashtable hashtable = null;
        Vector<String> vector = TextUtil.split(s, ",");
        int count = vector.size();
        if (count > 0 && vector.elementAt(0).length() > 3) {
            // Drops "$" and the talker, so "$GPGGA" becomes the key "GGA".
            String curSentenceType = vector.elementAt(0).substring(3);
            if (NMEAUtil.nmeaMetaData.get(curSentenceType) != null) {
                hashtable = new Hashtable();
                String fieldNames[] = (String[])NMEAUtil.nmeaMetaData.get(curSentenceType);
                hashtable.put("ID", curSentenceType);
                // Starts at 1 because index 0 was already stored as "ID"; names beyond the number
                // of split fields are left out of the map, and fields beyond the names are
                // ignored.
                for (int j = 1; j < fieldNames.length; j++) {
                    String curValue = null;
                    if (vector.size() > j) {
                        curValue = vector.elementAt(j);
                    }

                    if (curValue != null) {
                        hashtable.put(fieldNames[j], curValue);
                    }
                }

            }
        }
        return hashtable;
    }

    /**
     * Builds a fix from one RMC sentence. A position counts only when the status field is "A",
     * which gives quality 100; anything else yields BAD_FIX.
     */
    public static GpsFixData parsePositionNMEA(String fixRmc) {
        Vector<String> vector = TextUtil.split(fixRmc, ",");

        double latitude;
        double longitude;
        int quality;
        if (vector.elementAt(0).endsWith("RMC")) {
            String temp = vector.elementAt(RMC_LATITUDE);
            String latitudeDirection = vector.elementAt(RMC_LATITUDE_DIRECTION);
            latitude = 0.0D;

            try {
                // Reads ddmm.mmmm as degrees plus minutes over 60, so "4807.038" gives 48 +
                // 7.038/60 ≈ 48.1173. If only the minutes fail to parse, the whole degrees are
                // kept, unsigned.
                latitude = Double.parseDouble(temp.substring(0, 2));
                latitude += Double.parseDouble(temp.substring(2)) / 60D;

                if (latitudeDirection.equals("S") || latitudeDirection.equals("s")) {
                	latitude *= (-1D);
                }

            } catch (Exception e) {
            }

            temp = vector.elementAt(RMC_LONGITUDE);
            String longitudeDirection = vector.elementAt(RMC_LONGITUDE_DIRECTION);
            longitude = 0.0D;

            try {
                // Longitude has three degree digits, so "01131.000" gives 11 + 31/60 ≈ 11.5167.
                longitude = Double.parseDouble(temp.substring(0, 3));
                longitude += Double.parseDouble(temp.substring(3)) / 60D;

                if (longitudeDirection.equals("W") || longitudeDirection.equals("w")) {
                	longitude *= (-1D);
                }
            } catch (Exception e) {
            }

            if (vector.elementAt(RMC_STATUS).equals("A")) {
                quality = 100;
            } else {
                quality = 0;
            }
        } else {
            latitude = 0.0D;
            longitude = 0.0D;
            quality = 0;
        }
        // Heading and speed are read from the RMC positions even when the sentence is not RMC, but
        // a fix is returned only when quality is positive. A failed parse leaves heading at -1 and
        // speed at 0, with their flags false.
        boolean hasHeading = false;
        int heading;
        try {
            // The course is truncated toward zero, so "84.4" becomes 84.
            heading = (int)Double.parseDouble(vector.elementAt(RMC_TRUE_COURSE));
            hasHeading = true;
        } catch (Exception exception) {
            heading = -1;
        }
        boolean hasSpeed = false;
        double speed;
        try {
            speed = Double.parseDouble(vector.elementAt(RMC_SPEED_KNOTS));
            // 10 knots becomes 18.52 km/h.
            speed =  speed * 1.852D; // knots to km/h
            hasSpeed = true;
        } catch (Exception exception1) {
            speed = 0.0D;
        }
        if (quality > 0) {
            // RMC carries no altitude, so 0 is passed. The timestamp is parsed only on this
            // branch, which is reached only for an RMC sentence with status "A".
            return GpsFixData.create(latitude, longitude, 0.0F, 0, 0, 0, 4, speed,
                    heading, parseTimeStamp(vector.elementAt(RMC_TIMESTAMP)), (short) quality,
                    hasSpeed, false, false, false, hasHeading,System.currentTimeMillis());
        } else
            return GpsFixData.BAD_FIX;
    }

    /**
     * Expects hhmmss at the start of the field; fractional seconds are ignored. The day is the
     * current UTC day from the system clock, floored to a multiple of 86400000 ms. For example,
     * "123519" adds 12*3600000 + 35*60000 + 19*1000 = 45319000 ms to that midnight.
     */
    private static long parseTimeStamp(String time) {
        int hours = Integer.parseInt(time.substring(0, 2));
        int minutes = Integer.parseInt(time.substring(2, 4));
        int seconds = Integer.parseInt(time.substring(4, 6));
        return System.currentTimeMillis() / 86400000 * 86400000 + hours * 60	* 60	* 1000 + minutes * 60 * 1000 + seconds * 1000;
    }

    /**
     * Uses GGA for position, fix quality, satellite count and altitude, and VTG for heading and
     * speed. A null GGA gives BAD_FIX; a null VTG leaves heading at -1 and speed at 0.
     */
    public static GpsFixData parsePositionNMEA(String positionGGA, String positionVTG) {
        if(positionGGA != null){
	        double latitude = 0.0D;
	        double longitude = 0.0D;
	        int satCount = -1;
	        int altitude = -1;
	        short quality = -1;
	        Vector<String> vector = TextUtil.split(positionGGA, ",");
	        // If the first token does not end in "GGA", quality stays -1 and the method returns
	        // BAD_FIX.
	        if (vector.elementAt(0).endsWith("GGA")) {
	            String temp = vector.elementAt(GGA_LATITUDE);
	            String latitudeDirection = vector.elementAt(GGA_LATITUDE_DIRECTION);
	            latitude = 0.0D;
	            try {
	                latitude	= Double.parseDouble(temp.substring(0, 2));
	                latitude	+= (Double.parseDouble(temp.substring(2)) / 60D);
	                if (latitudeDirection.equals("S") ||
	                    latitudeDirection.equals("s")) {
	                	latitude	*= (-1D);
	                }
	            } catch (Exception e) {
	            }
	
	            temp = vector.elementAt(GGA_LONGITUDE);
	            String longitudeDirection = vector.elementAt(GGA_LONGITUDE_DIRECTION);
	            longitude = 0.0D;
	            try {
	                longitude	= Double.parseDouble(temp.substring(0, 3));
	                longitude	+= (Double.parseDouble(temp.substring(3)) / 60D);
	                if (longitudeDirection.equals("W") ||
	                    longitudeDirection.equals("w")) {
	                	longitude	*= (-1D);
	                }
	            } catch (Exception e) {
	            }
	
	            quality = -1;
	            try {
	                // The GGA quality indicator is 0 when there is no fix, so only values of 1 and
	                // above produce a fix below.
	                quality = Short.parseShort(vector.elementAt(GGA_QUALITY));
	            } catch (NumberFormatException e) {
	            }
	
	            satCount = -1;
	            try {
	                satCount = Integer.parseInt(vector.elementAt(GGA_NUMSATS));
	            } catch (NumberFormatException e) {
	            }
	
	            altitude = -1;
	            try {
	                // Altitude is truncated toward zero; it stays -1 when the field is empty or
	                // not a number.
	                altitude = (int)Double.parseDouble(vector.elementAt(GGA_ALTITUDE));
	            } catch (Exception e) {
	            }
	        }
	       
	        int heading = -1;
	        double speed = 0;
	        boolean hasSpeed=false,hasHeading=false;
	        if(positionVTG != null){
		        Vector<String> vtgVector = TextUtil.split(positionVTG, ",");
		        if (vtgVector.elementAt(0).endsWith("VTG")) {
		            try {
		                heading = (int)Double.parseDouble((
		                        vtgVector.elementAt(VTG_TRUE_COURSE)));
		                hasHeading=true;
		            } catch (Throwable e) {
		            }
		            hasSpeed = false;
		            try {
		                // VTG already gives speed in km/h, so unlike the RMC path no conversion
		                // from knots is done.
		                speed = Double.parseDouble(vtgVector.elementAt(VTG_SPEED_KMH));
		                hasSpeed=true;
		            } catch (Throwable e) {
		            }
		        }
	        }
	        if (quality > 0) {
	            // The satellite count is reported only when it parsed, which is when satCount is
	            // not -1.
	            return GpsFixData.create(latitude, longitude, altitude, 0, 0, 0,
	                    satCount, speed,
	                    heading, parseTimeStamp(vector.elementAt(GGA_TIMESTAMP)),quality,
	                    hasSpeed, satCount != -1, false, false,
	                    hasHeading,System.currentTimeMillis());
	        }
	        return GpsFixData.BAD_FIX;
        }
        return GpsFixData.BAD_FIX;
    }

}
