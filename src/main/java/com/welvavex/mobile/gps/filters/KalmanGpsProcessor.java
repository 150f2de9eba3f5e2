package com.welvavex.mobile.gps.filters;

/**
 * Gates each raw point by distance against a speed threshold that adapts. Accepted points go to
 * one filter for latitude and one for longitude.
 */
public class KalmanGpsProcessor{

    //Filter constants - slow down the progression of useful constants
    
    /**
     * This value establish how fast the time weighting of previous speed calculations should
     * increase, this allows to use longer history of coordinates in speed calculations
     */
    private int MAX_PREVIOUS_TIME_WEIGHTING = 15*1000;//in millis
    
    /**
     * Last filtered speed in mm per second
     */
    private int activeSpeed = 0;
    // Further multiplies previous known speed to slow down the filtering of the speed,
    // 1 means no slow down, 3 means slowdown of 3 times
    private int DISPLAY_FILTER_PREVIOUS_WEIGHT = 3;
    /**
     * With weights 3 and 1, the previous speed counts three times as much as the new one.
     */
    private int DISPLAY_FILTER_CURRENT_WEIGHT = 1;
    
    //Constants eliminate the errors
    
    /**
     * Add this value to the speed considered as reasonable in order to give some error range
     * units are mm
     */
    private static final int DEFAULT_DISTANCE_OFFSET_MM = 20000;
    
    /**
     * The threshold is in m/s and time is in ms, so their product is mm. Over 1000 ms, 20 allows
     * 20000 mm plus the 20000 mm offset.
     */
    private static final int MONITOR_BASE_SPEED_MPS_THRESHOLD = 20;
    
    /**
     * Counts every point, accepted or not. After 300 points, raised thresholds are halved once.
     */
    private static final int MEAS_RESET_COUNT = 3*100;
    
    /**
     * Up to 3 consecutive points over the gate are rejected. The 4th is accepted and the count
     * restarts.
     */
    private static final int DISCARD_COUNT_THRESHOLD = 3;
    
    /**
     * Factor by which both speed thresholds grow when higher speeds are seen repeatedly
     */
    private static final int GROWTH_MULTIPLIER = 2;
    
    private static final int TEST_DIVISOR = 2;

    /**
     * The 5th consecutive point over the test gate doubles both gates.
     */
    private static final int TEST_COUNT_THRESHOLD = 4;
    
    private long prevTimeStamp; 
    private boolean prevValid; 
    private int  prevRawLatSMin;
    private int  prevRawLonSMin;

    /**
     * This value holds the reasonable speed to be used to prevent a large
     * number of 'points in the air' or huge differences in speed from 
     * a point and the next
     */
    private int speedMpsThreshold;
    
    /**
     * This value is a lower speed level used to test whether the reasonable speed
     * should be raised above the existing one
     */
    private int testMpsThreshold;
    /**
     * Number of consecutive measurements discarded as too far from the previous one
     */
    private int discardCount;
    
    /**
     * Counts the number of times the filter entertained the possibility of getting to higher speed by an additional
     * test
     */
    private int testCount;
 

    /**
     * Both axis filters always receive the same timestamps.
     */
    KalmanHelper qkLat;
    KalmanHelper qkLon;
    
    /**
     * Number of recorded movements to be considered before bringing
     * the speed thresholds back towards their base values
     */
    private int measCount;


    /*
     * Constructor
     */
    public KalmanGpsProcessor() {
        initMonitor();
    }
    
    /**
     * The test gate starts at half the speed gate: 20 / 2 = 10. The smoothed speed in
     * getFilteredSpeed is not cleared here.
     */
    public final void initMonitor() {
        prevValid = false;
        speedMpsThreshold = MONITOR_BASE_SPEED_MPS_THRESHOLD;
        testMpsThreshold = speedMpsThreshold / 2;
        
        discardCount = 0;
        testCount = 0;
        measCount = 0;
        
        qkLat = new KalmanHelper();
        qkLon = new KalmanHelper();
    }
    
    public final int getFilteredLatSMin() {
        return (int)qkLat.getXEst();
    }
    
    public final int getFilteredLonSMin() {
        return (int)qkLon.getXEst();
    }
    
    /**
     * Returns INVALID_ANGLE unless both axes finished a full update on their last measurement and
     * moved at least MIN_HEADING_MPS.
     */
    public final int getHeadingDeg() {
        //filtered heading
        //if longer delta trusted, heading is dependable:
        if (qkLat.getDxValid() && qkLon.getDxValid() ){
            double dxLatMm = qkLat.getDxMm();
            double dxLonMm = qkLon.getDxMm();

            double deltaMm = Math.sqrt(dxLatMm*dxLatMm + dxLonMm*dxLonMm);
            // The latitude interval is used for both axes because they were updated with the same
            // time.
            double dtMsec = qkLat.getDeltaTMsec();
            // mm per msec equals m per sec
            double speedMps = deltaMm / dtMsec;

            if (speedMps < KalmanHelper.MIN_HEADING_MPS) {
                return KalmanHelper.INVALID_ANGLE;
            } else {
                // Java % keeps the sign of the dividend. Adding 720 first maps -180..180 into
                // 0..359, so -135 becomes 225.
                return (calcHeadingDeg(dxLatMm, dxLonMm) + 720) % 360;
            }
        } else {
            return KalmanHelper.INVALID_ANGLE;
        }
    }
    
    /**
     *  heading in degrees from north
     */  
    private int calcHeadingDeg(double dxLatMm, double dxLonMm) {
        // Latitude is the north axis and longitude the east axis, so the result is measured
        // clockwise from north.
        int heading = arcTan90(dxLatMm, dxLonMm);
        if (dxLatMm < 0.0) {
            heading = 180 - heading;  // southern half, fix heading
        }
        if (dxLonMm < 0.0) {
            heading = -heading;  // western half, fix heading
        }
        return( heading );
    }
    
    /**
     *  Unit circle angle in degrees
     */
    private int arcTan90(double dyMm, double dxMm) {
        /* There should also be a polynomial approximation for this whole
         *  task.
         */
        if ((dyMm == 0.0) && (dxMm == 0.0)) {
            // Zero displacement reads as north.
            return( 0 );
        } else {
            double dx = Math.abs(dxMm);
            double dy = Math.abs(dyMm);
            // first calc angle from 0 - 45:
            int heading;
            // Dividing by the larger axis keeps the ratio within 0..1, so arcTan45 only has to
            // cover 0 to 45 degrees.
            if (dx > dy) {
                heading = 90 - arcTan45(dy / dx);
            } else {
                heading = arcTan45(dx / dy);  // 0.0 -> 0, 1.0 -> 45
            }
            return( heading );
        }
    }

    /**
     * Piecewise linear approximation of ATAN(input)
     *
     */
    private int arcTan45(double x) {
        
        int result;
        // The segments meet at 0.3033→17, 0.5515→29 and 0.7778→38 degrees. The result is
        // truncated: 0.5 gives 26.
        if (x > 0.7778) {
            result = (int)(((x - 0.7778) * 31.5001) + 38.0);
        } else {
            if (x > 0.5515) {
                result = (int)(((x - 0.5515) * 39.7671) + 29.0);
            } else {
                if (x > 0.3033) {
                    result = (int)(((x - 0.3033) * 48.3649) + 17.0);
                } else {
                    result = (int)(x * 56.0415);
                }
            }
        }
        return( result );
    }

    /**
     * Speeds are filtered through a slight weighted average to remove jerky movements etc.
     * Easy to adjust time constants are used to adjust filtering.
     */
    private int getFilteredSpeed(int distanceMm, int deltaTmSec) {   
        
        // Caps how much time the previous speed may represent at 15 s.
        int normalizedDeltaTime = deltaTmSec > MAX_PREVIOUS_TIME_WEIGHTING ? 
                MAX_PREVIOUS_TIME_WEIGHTING : deltaTmSec;

        //Include the distance weight of the previous value for improved accuracy
        int activeDistance = (activeSpeed * normalizedDeltaTime) /1000;
        
        // The second input is a distance in mm when called from getFilteredSpeedMmps. Example:
        // previous 10000 mm/s, dt 1000 ms and 13000 mm give (30000+13000)/(3000+1000)*1000 = 10750
        // mm/s.
        int numerator = (activeDistance * DISPLAY_FILTER_PREVIOUS_WEIGHT) + (distanceMm * DISPLAY_FILTER_CURRENT_WEIGHT );
        int denominator = (DISPLAY_FILTER_PREVIOUS_WEIGHT * normalizedDeltaTime + (DISPLAY_FILTER_CURRENT_WEIGHT * deltaTmSec));
        
        // A zero or negative interval would otherwise divide by zero.
        if(denominator <= 0){
            denominator = 1;
        }
        
        //fill active speed with newly calculable value
        activeSpeed = (int)(((1000 * (long)numerator / (long)denominator)));
        
        return activeSpeed;
    }

    public final int getFilteredSpeedMmps() {
        double xDist = qkLat.getDxMm();
        double yDist = qkLon.getDxMm();

        double distMm = Math.sqrt(xDist*xDist + yDist*yDist); 
        int deltaTmSec = qkLat.getDeltaTMsec();

        return getFilteredSpeed((int)distMm,deltaTmSec);
    }
    
    /**
     * Returns false when the point is rejected. The first call after initMonitor only seeds the
     * filters and returns true.
     */
    public final boolean processPosition(long timeStampMsec, int latSMin, int lonSMin,
            boolean hasSpeed, int speedMmps ) {
        
        boolean ok = true;
        
        if(prevValid) {
            // Scaling by the cosine of latitude shrinks longitude spacing. At 60 degrees a
            // longitude unit is half as long.
            double cosXf = Math.cos(KalmanHelper.SMIN_TO_RAD * (double)latSMin);
            double smin2mm = KalmanHelper.SMIN_TO_MM * cosXf;
            
            /*
             * Calculate the distance between the next coordinate as it was recorded and the previous one
             * If the distance exceeds a certain threshold, the next coordinate is ignored because it is 
             * considered 'not valid'
             */
            double dlat = (latSMin - prevRawLatSMin) * KalmanHelper.SMIN_TO_MM;        
            double dlon = (lonSMin - prevRawLonSMin) * smin2mm;
            int distMm = (int)Math.sqrt((dlat*dlat)+(dlon*dlon));            
            int deltaTmSec = (int)(timeStampMsec - prevTimeStamp);
            
            // Counted before the gates, so rejected points also advance the reset cycle.
            measCount++;
            
            /*
             * It has been a long time since the last reset for the automatic filter, calculate if it is
             * a good time to do it again.
             */
            if (measCount > MEAS_RESET_COUNT) {
             
                //Reset for the next round
                measCount = 0;
                // Thresholds only grow by doubling from the base, so halving never takes the speed
                // gate below 20.
                if (speedMpsThreshold > MONITOR_BASE_SPEED_MPS_THRESHOLD) {
                    //Fall back to stricter criteria
                    testMpsThreshold /= TEST_DIVISOR;
                    speedMpsThreshold /= TEST_DIVISOR;
                }
            }
            
            /*
             * Check if distance exceeds calculated speed with previous location
             */
            if (distMm > speedMpsThreshold * deltaTmSec + DEFAULT_DISTANCE_OFFSET_MM) {
            
                //Give it three more chances before resetting 
                if (++discardCount <= DISCARD_COUNT_THRESHOLD){
                    // bad update, discard
                    ok = false;
                }else{
                    // bad too many in a row, hallelujah, it's ok.
                    discardCount = 0;
                }
            } else {
                //perfect
                discardCount = 0;
            }
            
            /*
             * Check if distance exceeds the lower test speed, a hint for jumping to 
             * higher speeds
             */
            if (distMm > testMpsThreshold * deltaTmSec
                    + DEFAULT_DISTANCE_OFFSET_MM) {
                //check if for some time we can get a high speed history
                if (++testCount <= TEST_COUNT_THRESHOLD){
                    //not enough evidence yet
                } else {
                    //Hallelujah, we have a high speed, now update the speed gates accordingly
                    testCount = 0;
                    // Both gates double together, for example 20/10 to 40/20, keeping the test
                    // gate at half the speed gate.
                    testMpsThreshold *= GROWTH_MULTIPLIER;
                    speedMpsThreshold *= GROWTH_MULTIPLIER;
                 }
            } else {
                testCount = 0;  // reset count
            }
            
            // The discard and test counters have already advanced even when the point is rejected.
            if (ok) {
                
                /*
                 * Calculate speed vectors with x and y configuration for the filter
                 * 
                 * Check if speed should be used
                 */
                double vx = 0.0;
                double vy = 0.0;
                // Splits the scalar speed along the displacement. Zero distance is skipped to
                // avoid dividing by zero. dlat 3000, dlon 4000, dist 5000 and speed 10000 give vx
                // 6000 and vy 8000.
                if (hasSpeed && distMm != 0) {
                    
                    double distMmDb = distMm;
                    double speedMmpsDb = speedMmps;
                    
                    //Factor of directionality of the speed for the corresponding angle
                    vx = (speedMmpsDb * dlat) / distMmDb;
                    vy = (speedMmpsDb * dlon) / distMmDb;
                }
                
                /*
                 * Ask the latitude filter to update from the new filtered 
                 * location.  Speeds are asked here already in mm per second form
                 * including the calculated direction
                 */
                qkLat.inputMeasurement(timeStampMsec, (double)latSMin,
                        KalmanHelper.SMIN_TO_MM, vx, hasSpeed, distMm);
                
                /*
                 * Ask to calculate the new update for the filtered longitude
                 */
                qkLon.inputMeasurement(timeStampMsec, (double)lonSMin,
                    smin2mm, vy, hasSpeed,distMm);
            }
        }else{
            /* Starting the monitor, set things up, also for a new session
             */
            prevValid = true;

            /*
             * Initialize the filter with two new locations and no speed information
             */
            qkLat.init(timeStampMsec, (double)latSMin, 0, false);
            // Seeding sets no velocity, so the first update relies on the position alone.
            qkLon.init(timeStampMsec, (double)lonSMin, 0, false);
        } // end of if check for having valid GPS

        /*
         * Update previous known values for next iteration
         */
        if(ok) {
            // Only accepted points move the reference, so the gate measures from the last accepted
            // point.
            prevTimeStamp = timeStampMsec;
            prevRawLatSMin = latSMin;
            prevRawLonSMin = lonSMin;
        }
        
        return ok;
    }


}
