package com.welvavex.mobile.gps.legacy;

/**
 * Convert Utilities for GPS.
 */
public abstract class ConvertUtil {

    /**
     * Value for Decimal Degrees class conversion
     */
    private static final double k0 = 0.9996, d2r = Math.PI / 180.0,
            r2d = 180.0 / Math.PI;
    private static final String UTM_ROW = "CDEFGHJKLMNPQRSTUVWX";
    private static UTMCoordinates cachedUTM;
    private static LightweightPosition cachedUTMBasis;

    /**
     * @return degrees in units of 1/6000000 degree.
     */
    public static long degreesToCrazyNum(String sDegrees) {
        // With no hemisphere letter, the sign comes only from the degrees string.
        return degMinSecToCrazyNum(null, sDegrees, null, null);
    }

    /**
     * Convert degrees, minutes, seconds to units of 1/6000000 degree.
     * 
     * @return degrees in units of 1/6000000 degree.
     */
    public static long degMinSecToCrazyNum(String ns, String sDeg, String sMin,
            String sSec) {
        // Only S, s, W or w make the result negative. Null or any other text leaves it positive.
        int orientationMultiplier = 1;
        if (ns != null
                && (ns.equals("S") || ns.equals("s") || ns.equals("W") || ns
                        .equals("w"))) {
            orientationMultiplier = -1;
        }

        // Null or empty parts count as zero. Text that does not parse throws
        // NumberFormatException.
        if (sDeg == null || sDeg.equals("")) {
            sDeg = "0";
        }
        if (sMin == null || sMin.equals("")) {
            sMin = "0";
        }
        if (sSec == null || sSec.equals("")) {
            sSec = "0";
        }

        double deg = Double.parseDouble(sDeg);
        double min = Double.parseDouble(sMin);
        double sec = Double.parseDouble(sSec);

        // Example: 12 degrees 30 minutes 36 seconds gives 72000000 + 3000000 + 60000 = 75060000.
        double decimal = (deg * 6000000.0) + // Degrees
                (min * (6000000.0 / 60.0)) + // Minutes
                (sec * (6000000.0 / 3600.0)); // Seconds

        // The cast applies to decimal before the sign, so the value is truncated toward zero.
        return (long) (decimal) * orientationMultiplier;

    }

    /** Extract degrees from lLat, expressed in units of 1/6000000 degree. */
    public static int getDegrees(long lLat) {
        // The cast applies to lLat before dividing. The int range allows about 357 degrees, which
        // is enough for values up to 180.
        return (int) lLat / 6000000;
    }

    /** Extract minutes from lLat, expressed in units of 1/6000000 degree. */
    public static int getMinutes(long lLat) {
        // 100000 units make one minute. Example: 75060000 gives a remainder of 3060000, which is
        // 30 minutes. A negative lLat gives negative minutes.
        int i = (int) (lLat % 6000000L);
        return i / 100000;
    }

    /**
     * Get Minutes expressed as decimal minutes as a string from lLat. lLat is
     * expressed in units of 1/6000000 degree, value returned is between
     * 0.00000 and 59.99999.
     * 
     * @param lLat
     *            decimal latitude or longitude
     * 
     * @return decimal minutes
     */
    public static String getMinutesDecimal(long lLat) {
        // The remainder keeps the sign of lLat, so the 0 to 59.99999 range holds only for
        // non-negative input.
        double dm = lLat % 6000000L;
        dm = dm / 100000.0;

        return doubleToString(dm, 5);
    }

    /**
     * Get Seconds expressed as decimal seconds as a string from lLat. lLat is
     * expressed in units of 1/6000000 degree, value returned is between
     * 0.000 and 59.999.
     * 
     * @param lLat
     *            decimal latitude or longitude
     * 
     * @return decimal seconds
     */
    public static String getSecondsDecimal(long lLat) {

        // Remainder within the minute, divided by 1666.67 units per second. Example: 75060000
        // gives 60000, which is 36.000.
        double ds = lLat % 6000000L;
        ds = ds % 100000.0;
        ds = ds / (6000000.0 / 3600.0);

        return doubleToString(ds, 3);
    }
    
    /**
     * Convert a double to a string with certain precision.
     * Without using some classes like DecimalFormat or java.etc, we have to
     * do this manually. 
     * @param value
     * @param precision
     * @return string
     */
    public static String doubleToString(double value, int precision){
    	
    	// Double.toString uses E notation below 0.001 or from 10 million in magnitude. Values
    	// below 0.001 are rewritten without the exponent before the digits are cut.
    	String string = Double.toString(value);
    	int posOfE = string.indexOf("E");
    	if (posOfE >= 0 && string.charAt(posOfE + 1) == '-') {
    		int exp = Integer.parseInt(string.substring(posOfE + 2));
    		boolean negative = string.startsWith("-");
    		String digits = string.substring(negative ? 1 : 0, posOfE);
    		digits = digits.substring(0, 1) + digits.substring(2);
    		for (int i = 1; i < exp; i++) {
    			digits = "0" + digits;
    		}
    		string = (negative ? "-" : "") + "0." + digits;
    	}
    	
    	int posOfDot= string.indexOf(".");
    	
    	if (posOfDot<0){
	    	string = string + ".";
	    	//update it
	    	posOfDot= string.indexOf(".");
    	}
    	
    	//how many to add
    	int numberOfZeroToAdd = precision - (string.length()-1-posOfDot); //minus one for the dot
    	
    	for (int i = 0;i < numberOfZeroToAdd;i++){
    		string = string + "0";
    	}
    	
    	//truncate the string to the requested precision
    	string = string.substring(0, posOfDot+precision+1);
	
    	return string;

    }

    /**
     * Get DD.DDDDDD from lLat lLat is expressed in units of
     * 1/6000000 degree.
     * 
     * @param lLat
     *            decimal latitude or longitude
     * 
     * @return decimal degrees
     */
    public static String getDegreesDecimal(long lLat) {
    	
    	// Example: 75060000 gives "12.510000".
    	double dd = (double) lLat / 6000000;
    	
    	return doubleToString(dd, 6);
    }
    
    /**
    * Lat and Lon must be in crazy num.
    */
    private static UTMCoordinates geodeticToUTMCLDC(long Lat, long Lon, Datum datum){
    	
    	if (cachedUTM != null && cachedUTMBasis != null){
			if (cachedUTMBasis.getLatitude() == Lat &&
					cachedUTMBasis.getLongitude() == Lon){
				return cachedUTM;
			}
		}
    	
    	double latRad, N, M, A;
    	
        double lat = (double) Lat / 6000000;
        double lon = (double) Lon / 6000000;
     

        latRad = lat * d2r;

        // Calculate the Zone Number
        int znum = (int) (lon + 186.0) / 6;
        if (znum < 1) {
            znum = 60;
        }
        if (znum > 60) {
            znum = 1;
        }

        // Calculate the Zone Letter
        int row = (int) (lat + 80.0) / 8;
        if (row < 0) {
            row = 0;
        }
        if (row > 19) {
            row = 19;
        }

        // General Eccentricities
        double a = datum.getA();
        double e2 = datum.getE2();
        double e2p = datum.getEprime2();
        double a1 = datum.getAprime();
        double b1 = datum.getFprime();
        double c1 = datum.getGprime();

        // Standard UTM Conversion Equations

        double sinlat = Math.sin(latRad), coslat = Math.cos(latRad), sin2lat = sinlat
                * sinlat, cos2lat = coslat * coslat, sincos = sinlat * coslat;

        N = a * (1.0 + e2 * sin2lat * (1.0 + e2 * sin2lat * 0.75) * 0.5);
        A = (lon - (znum * 6 - 183.0)) * d2r;
        double A2 = A * A;

        // The meridian arc coefficient a1 is applied to the latitude in degrees
        M = a1 * lat + sincos * (b1 + c1 * sin2lat) + N * sincos * A2
                * (0.5 + A2 * (cos2lat * 6.0 - 1.0) / 24.0);

        // Referencing Coordinate System
        double nCentMerid = 500000.0;
        double ELo = nCentMerid;
        double nFalseNorth = 10000000.0;
        
        double NLo;
        if (latRad >= 0.0) {
            NLo = 0;
        } else {
            NLo = nFalseNorth;
        }

        ELo += N * k0 * coslat * A
                * (1.0 + A2 * (((e2p * coslat * coslat + 2.0) * cos2lat - 1.0) / 6.0
                        + A2 / 60.0));
        NLo += k0 * M;
        
        String gridLet = Character.toString(UTM_ROW.charAt(row));
        
        
        UTMCoordinates utmCoord = new UTMCoordinates(Long.toString((long)ELo), Long.toString((long)NLo),
                        Integer.toString(znum) + gridLet);
        
        cachedUTMBasis = new LightweightPosition(Lat, Lon);
        cachedUTM = utmCoord;
        
        return utmCoord;
    }

    /** Perform some basic checks of the validity of the UTM Coordinates */
	public static boolean validateUTM(UTMCoordinates utmCoord) {
		// The last character is the band letter and the rest is the zone number. An empty zone or
		// non-numeric text throws instead of returning false.
		String gridZone = utmCoord.getGridZone();
		char gridLet = Character.toUpperCase(gridZone.charAt(gridZone.length()-1));
		int gridNum = Integer.parseInt(gridZone.substring(0, gridZone
				.length() - 1));
		long easting = Long.parseLong(utmCoord.getEasting());
		long northing = Long.parseLong(utmCoord.getNorthing());
		if(gridNum < 1 || gridNum > 60 ||
						UTM_ROW.indexOf(gridLet) < 0
						){
			return false;
		}
		
		// Northern bands allow northings from 0 to 9384749. Southern bands carry the 10000000
		// false northing, so they need 1061179 to 10000000.
		if (UTM_ROW.indexOf(gridLet) >= 10){
			if(northing < 0 || northing > 9384749L){
				return false;
			}
		}else{
			if(northing < 1061179 || northing > 10000000L){
				return false;
			}
		}
		
		if (easting < 110358 || easting > 899640){
			return false;
		}
		
		return true;
	}
    /**
     * Convert utm coordinates into geodetic
     * 
     * @param utmCoord
     *            Establish the zone grid in which the utm coordinates are
     * @param datum the datum used for the conversion
     * 
     */
    public static LightweightPosition UTMToGeodetic(
            UTMCoordinates utmCoord, Datum datum) {

    	return UTMToGeodeticCLDC(utmCoord, datum);    	
    }
    
    private static LightweightPosition UTMToGeodeticCLDC(
            UTMCoordinates utmCoord, Datum datum) {

        double g_utm_a, g_utm_eSquared, RPC, g_utm_ePrimeSquared, g_utm_J1, g_utm_J2,B1, latFootprint;

        /* 1. ISOLATE NORTHING, EASTING AND ZONE VALUES */
        double easting = Double.parseDouble(utmCoord.getEasting());
        double northing = Double.parseDouble(utmCoord.getNorthing());
        String gridZone = utmCoord.getGridZone();
        char gridLet = Character.toUpperCase(gridZone.charAt(gridZone.length()-1));
        int utmZone = Integer.parseInt(gridZone.substring(0, gridZone
				.length() - 1));
        
        /* 3. REMOVE EFFECTS OF FALSE EASTING AND FALSE NORTHERING */
        if (UTM_ROW.indexOf(gridLet) < 10) {
            northing -= 10000000.0;
        }
        // Removes the 500000 false easting so that easting is measured from the zone's central
        // meridian.
        easting -= 500000.0;

        /* 4. GET VALUES FOR VARIOUS PARAMETERS */
        g_utm_a = datum.getA();
        g_utm_eSquared = datum.getE2();
        g_utm_ePrimeSquared = datum.getEprime2();
        RPC = datum.getR0();
        g_utm_J1 = datum.getJ1prime();
        g_utm_J2 = datum.getJ2prime();

        /* 5. CALCULATE FOOT-PRINT LATITUDE */

        B1 = northing / RPC;
        latFootprint = B1 + (g_utm_J1 * Math.sin(B1) * Math.cos(B1)) + (g_utm_J2
                       * Math.cos(B1) * Math.cos(B1) * Math.sin(B1))
           ;

        /* 6. REMOVE REMAINING EFFECT OF ZONE */
        utmZone = (utmZone * 6) - 183;

        /* 7. CALCULATE LATITUDE */
        double sinLatFoot = Math.sin(latFootprint), cosLatFoot = Math.cos(latFootprint);
        double cos2LatFoot = cosLatFoot * cosLatFoot;
        double eSin2LatFoot = g_utm_eSquared * (sinLatFoot * sinLatFoot);
        double D = easting / (g_utm_a * (eSin2LatFoot * (eSin2LatFoot * 3.0 / 4.0 + 1.0) / 2.0 + 1.0)
                * k0 * cosLatFoot);
        double D2 = D * D;
        double C = g_utm_ePrimeSquared * cos2LatFoot;

        double latitude = latFootprint
                + sinLatFoot * cosLatFoot * (C + 1.0) * D2
                * (D2 * (cos2LatFoot * (C + 2.0) + 3.0) / 12.0 - 1.0) / 2.0;

        /* 8. CALCULATE LONGITUDE */
        double longitude = utmZone * d2r
                         + D * (1.0 - (2.0 - (1.0 - C) * cos2LatFoot) * D2 / 6.0);

        // Converts radians to units of 1/6000000 degree, truncated toward zero.
        long latCN = (long) ((latitude) * r2d * 6000000);
        long lonCN = (long) ((longitude) * r2d * 6000000);

        return new LightweightPosition(latCN, lonCN);
    }

    /**
     * Converted used internally when calculating UTMCoordinates. Must have
     * right number of decimal places. This is necessary for UTM conversions.
     * Creates a string padded of 0 up to width
     */
    public static String formatUTM(String orig, int width) {
        // Pads on the left only. Longer strings are never cut. Example: "12345" at width 7 gives
        // "0012345".
        while (orig.length() < width)
            orig = "0" + orig;
        return orig;
    }

    public static class UTMCoordinates {
        private String easting;

        private String northing;

        private String gridZone;

        public UTMCoordinates(String easting, String northing, String gridZone) {
            this.easting = easting;
            this.northing = northing;
            this.gridZone = gridZone;
        }

        public String getEasting() {
            return easting;
        }

        public String getGridZone() {
            return gridZone;
        }

        public String getNorthing() {
            return northing;
        }

        @Override
        public String toString() {
            return gridZone + " " + formatUTM(easting, 7) + "E "
                    + formatUTM(northing, 7) + "N";
        }

    }
    
}
