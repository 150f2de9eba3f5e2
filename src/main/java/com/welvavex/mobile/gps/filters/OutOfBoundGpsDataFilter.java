package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * A filter which exclude if any of the speed, altitude or heading is out of range 
 * for too many fixes in a row; otherwise it replaces the value with the last one in range.
 * 
 */
 
public class OutOfBoundGpsDataFilter implements GpsFixFilter {
    
	/**
	 * Last in-range values. They stay 0 until an in-range value arrives.
	 */
	private float lastInBoundAlt;
    private double lastInBoundSpeed;
    private int lastinBoundHeading;
    private short invalidSpeedCount;
    private short invalidAltCount;
    private short invalidHeadingCount;
    
    private static int MIN_ALT = -86;
    private static int MAX_ALT = 6194;
    private static short MAX_INVALID_ALT_COUNT = 20;
    
    private static int MIN_HEADING = 0;
    private static int MAX_HEADING = 360;
    private static short MAX_INVALID_HEADING_COUNT = 5;
    
    private static double MIN_SPEED = 0.0;
    public static double MAX_SPEED = 482.8; // 300 MPH
    private static short MAX_INVALID_SPEED_COUNT = 5;

    public OutOfBoundGpsDataFilter(){
        initialize();
    }
    
    /**
     * Filters the incoming data.
     * 
     * @param gpsFixData GPS Fix Data.
     * 
     * @return the filtered data.
     */
    public GpsFixData getFilteredFix(GpsFixData gpsFixData) {
        
        double speed = gpsFixData.getSpeed();
        
        // A missing speed counts the same as one out of range.
        if(speed < MIN_SPEED || speed > MAX_SPEED || gpsFixData.hasSpeed() == false)
        {
            // The count is tested before the increment, so 6 consecutive substitutions pass and
            // the 7th returns BAD_FIX until a valid speed arrives.
            if(invalidSpeedCount > MAX_INVALID_SPEED_COUNT){
                // The early return skips the altitude and heading checks, leaving their counters
                // and last values unchanged for this fix.
                return GpsFixData.BAD_FIX;
            }else{
                // Modifies the caller's fix in place.
                gpsFixData.setSpeed(lastInBoundSpeed);
                invalidSpeedCount++;
            }
        }else{
            lastInBoundSpeed = speed;
            invalidSpeedCount = 0;
        }
        
        float alt = gpsFixData.getAltitude();
        
        if(alt < MIN_ALT || alt > MAX_ALT)
        {
            // Altitude allows 21 consecutive substitutions before BAD_FIX.
            if(invalidAltCount > MAX_INVALID_ALT_COUNT){
                return GpsFixData.BAD_FIX;
            }else{
                gpsFixData.setAltitude(lastInBoundAlt);
                invalidAltCount++;
            }
        }else{
            lastInBoundAlt = alt;
            invalidAltCount = 0;
        }
        
        int heading = gpsFixData.getHeading();
        
        // 360 is out of range; valid headings are 0..359.
        if(heading < MIN_HEADING || heading >= MAX_HEADING ){
            
            if(invalidHeadingCount > MAX_INVALID_HEADING_COUNT){
                return GpsFixData.BAD_FIX;
            }else{
                gpsFixData.setHeading(lastinBoundHeading);
                invalidHeadingCount++;
            }
        }else{
            lastinBoundHeading = heading;
            invalidHeadingCount = 0;
        }
        
        return gpsFixData;
    }

    /**
     * Resets any state the filter objects holds to its initial state. Note, this is not necessary the same state 
     * as the constructor since the user of the filter could have called some methods modifying some of its settings.
     */
    public void reset() {
        initialize();
    }
    
    /*
     * Initialise all filters to 0 
     */
    private void initialize(){
    	
    	 lastInBoundAlt = 0.0f;
         lastInBoundSpeed = 0.0;
         lastinBoundHeading = 0;
         invalidAltCount = 0;
         invalidSpeedCount = 0;
         invalidHeadingCount = 0;
    }
}
