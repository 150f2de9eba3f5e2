package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;

public class RemoveInaccurateGpsDataFilter implements GpsFixFilter {

    
    /**
     * Read once per instance, so a configuration change needs a new filter.
     */
    private double PERCENTAGE_ACCURACY_IN_MILES = ConfigurationManager.Filters.percentageAccuracyInMiles.getDouble();
    
    /**
     * 5280 ft × 12 in × 25.4 mm = 1,609,344 mm per mile. 0.01 gives 16093 mm, truncated.
     */
    int mmAccuracy = new Double(PERCENTAGE_ACCURACY_IN_MILES * 5280 * 12 * 25.4).intValue();
    
    /**
     * Filters the incoming data.
     *
     * @param gpsFixData - the data to filter
     *
     * @return the filtered data.
     */
    public GpsFixData getFilteredFix(GpsFixData gpsFixData) {
        GpsFixData newData = GpsFixData.FIX_NOT_UPDATED;
        // Accuracy equal to the limit still passes.
        if ( gpsFixData.getLatLonAccuracy() > mmAccuracy ) {
            // received accuracy is worse than the configured limit, report the fix as not updated
        } else {
            newData = gpsFixData;
        }
        return newData;
    }

    /**
     * Resets any state the filter objects holds to its initial state. Note, this is not necessary the same state
     * as the constructor since the user of the filter could have called some methods modifying some of its settings.
     */
    public void reset() {
        // do nothing
    }
    
}
