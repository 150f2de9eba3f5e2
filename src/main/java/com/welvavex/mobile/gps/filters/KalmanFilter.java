package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * A filter that uses Kalman processing on the GPS data.
 *
 */
public class KalmanFilter implements GpsFixFilter{

    /**
     * Multiplying speed by 1,000,000 and dividing by 3600 turns km/h into mm/s, so 36 becomes
     * 10000.
     */
    private static final long KM_TO_MM = 1000000;
    private static final int HR_TO_SEC = 3600;
    private int lastGoodHeading = 0;

    private static final int MIN_TO_SEC = 60;
    
    private static final int HR_TO_MIN = 60;
    
    /**
     * The processor keeps the filter state between fixes, so each instance must be fed a single
     * fix stream in time order.
     */
    private KalmanGpsProcessor gpsProcessor = new KalmanGpsProcessor();
    /**
     * Filters the incoming data.
     *
     * @param gpsFixData GPS Fix Data.
     *
     * @return the filtered data.
     */
    public GpsFixData getFilteredFix(GpsFixData gpsFixData) {
        GpsFixData newData = gpsFixData;

        // A rejected point comes back unchanged, so the caller still sees the raw position and
        // heading.
        if(gpsProcessor.processPosition(
                gpsFixData.getTimestamp(),
                gpsFixData.getLatSubMin(),
                gpsFixData.getLonSubMin(),
                gpsFixData.hasSpeed(),
                gpsFixData.hasSpeed() ? (int)((gpsFixData.getSpeed() * KM_TO_MM) / (double)HR_TO_SEC) : 0)){
            
            //Calc heading for further notifications
            int heading = gpsProcessor.getHeadingDeg();
            // An invalid heading keeps the last good one. It starts at 0 and is not cleared by
            // reset.
            lastGoodHeading = heading == KalmanHelper.INVALID_ANGLE ? lastGoodHeading : heading;
            // Only accepted points are rebuilt. The rebuilt fix has the smoothed heading and a
            // filtered position.
            newData = GpsFixData.create(
                    gpsFixData.getLatitude(),
                    gpsFixData.getLongitude(),
                    gpsFixData.getAltitude(),
                    gpsFixData.getLatLonAccuracy(),
                    gpsFixData.getAltitudeAccuracy(),
                    gpsFixData.getSpeedAccuracy(),
                    gpsFixData.getSatCount(),
                    gpsFixData.getSpeed(),
                    lastGoodHeading,
                    gpsFixData.getTimestamp(),
                    gpsFixData.getQuality(),
                    true,
                    gpsFixData.hasSatCount(),
                    gpsFixData.hasAltitudeAccuracy(),
                    gpsFixData.hasLatLonAccuracy(),
                    true,
                    gpsFixData.getSystemTimestamp());
            // The filtered estimates replace the raw coordinates after creation. They are
            // truncated to whole units by the processor.
            newData.setLatitude(gpsProcessor.getFilteredLatSMin());
            newData.setLongitude(gpsProcessor.getFilteredLonSMin());
        }

        return newData;
    }

    /**
     * Resets any state the filter objects holds to its initial state. Note, this is not necessary the same state
     * as the constructor since the user of the filter could have called some methods modifying some of its settings.
     */
    public void reset() {
        // Replaces both axis filters and the speed gates, so the next fix only seeds the filter.
        gpsProcessor.initMonitor();
    }
}
