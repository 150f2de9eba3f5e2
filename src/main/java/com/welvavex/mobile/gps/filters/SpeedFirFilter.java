package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

import java.util.Vector;

/**
 * A filter that has a sliding window for taking the average speed for a given vector of coefficients
 * for the window
 */
public class SpeedFirFilter implements GpsFixFilter {

    /**
     * The constructor stores the array reference, so later changes to it alter the weights.
     */
    private double[] speedCoefficients;
    /**
     * Whole fixes are kept, newest last.
     */
    private Vector history;

    /**
     * Constructor, specifies the coefficients vector for the window
     * @param speedCoefficients vector for doing the weighted averaging
     */
    public SpeedFirFilter(double[] speedCoefficients){
        this.speedCoefficients = speedCoefficients;
        reset();
    }

    /**
     * Filters the incoming data.
     *
     * @param gpsFixData GPS Fix Data.
     *
     * @return the filtered data.
     */
    public GpsFixData getFilteredFix(GpsFixData gpsFixData) {
        double firFilteredSpeed;
        double num;
        double den;
        
        //Add element to windwow for weighted averaging
        history.addElement( gpsFixData );
        
        //Delete any additional element for the defined window size
        while (history.size() > speedCoefficients.length) {
            // Trims the window to the number of coefficients.
            history.removeElementAt(0);
        }
        
        // apply the fir filter once the window is full:
        
        if (history.size() < speedCoefficients.length) {
            num = gpsFixData.getSpeed();
            den = 1;
        } else {
            num = 0;
            den = 0;
            for (int i = 0; i < speedCoefficients.length; i++){
                // coefficients[0] weights the newest fix. Coefficients {2,1} with speeds 10 then
                // 16 give (2×16 + 1×10) / 3 = 14.
                num += speedCoefficients[i] * ((GpsFixData)history.elementAt( history.size() - 1 - i)).getSpeed();
                den += speedCoefficients[i];
            }
        }
        
        firFilteredSpeed = num/den;

        // Returns a new fix. The input is not modified and heading passes through.
        return GpsFixData.create(
                gpsFixData.getLatitude(),
                gpsFixData.getLongitude(),
                gpsFixData.getAltitude(),
                gpsFixData.getLatLonAccuracy(),
                gpsFixData.getAltitudeAccuracy(),
                gpsFixData.getSpeedAccuracy(),
                gpsFixData.getSatCount(),
                firFilteredSpeed,
                gpsFixData.getHeading(),
                gpsFixData.getTimestamp(),
                gpsFixData.getQuality(),
                true,
                gpsFixData.hasSatCount(),
                gpsFixData.hasAltitudeAccuracy(),
                gpsFixData.hasLatLonAccuracy(),
                true,
                gpsFixData.getSystemTimestamp());
    }

    /**
     * Resets any state the filter objects holds to its initial state. Note, this is not necessary the same state
     * as the constructor since the user of the filter could have called some methods modifying some of its settings.
     */
    public void reset() {
        // Discards the window, so the next fixes refill it before averaging resumes.
        history = new Vector();
    }

    
}
