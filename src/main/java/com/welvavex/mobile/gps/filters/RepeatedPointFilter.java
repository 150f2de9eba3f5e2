package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * Objects of this class filter a GPS point if the point is the same as the previous point, for up to 10 times
 * in a row. The exceptions are when the object is first created and when the user invokes the reset method.
 *
 */
public class RepeatedPointFilter implements GpsFixFilter {
    private int count;
    private boolean initialized;
    private double lastLat;
    private double lastLong;

    /**
     * Constructor.
     */
    public RepeatedPointFilter() {
       initialize(); 
    }


    /**
     * Filters the incoming data.
     *
     * @param gpsFixData GPS Fix Data
     *
     * @return FIX_NOT_UPDATED while the point repeats the last point for up to 10 times,
     * else it returns the original value.
     */
    public GpsFixData getFilteredFix( GpsFixData gpsFixData) {
        GpsFixData retVal;
        // The first fix after construction or reset always passes and becomes the reference.
        if ( !initialized ) {
            lastLat = gpsFixData.getLatitude();
            lastLong = gpsFixData.getLongitude();
            initialized = true;
            retVal = gpsFixData;
        } else {
            // Uses exact double equality. A fix reporting positive speed is never suppressed and
            // becomes the new reference.
            if ( lastLat == gpsFixData.getLatitude() &&
                    lastLong == gpsFixData.getLongitude() &&
                    !(gpsFixData.hasSpeed() && gpsFixData.getSpeed() > 0)) {
                // The count is not cleared while repeats continue, so from the 11th identical fix
                // on, every repeat passes until the position changes.
                if ( count < 10 ) { // 10 times is enough, begin sending repetitive points
                    retVal = GpsFixData.FIX_NOT_UPDATED;
                    count++;
                } else {
                    retVal = gpsFixData;
                }
            } else {
                lastLat = gpsFixData.getLatitude();
                lastLong = gpsFixData.getLongitude();
                retVal = gpsFixData;
                count = 0;
            }
        }
        return retVal;
    }

    /**
     * Resets any state the filter objects holds to its initial state. Note, this is not necessary the same state
     * as the constructor since the user of the filter could have called some methods modifying some of its settings.
     */
    public void reset() {
       initialize();
    }


    /**
     * Old coordinates remain but are overwritten by the next first fix.
     */
    private void initialize() {
        count = 0;
        initialized = false;
    }
}
