package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * Interface for filters that will eliminate bad GPS data from the stream of incoming data
 */
public interface GpsFixFilter {
    /**
     * Returns the filtered GPS fix object from the received {@link GpsFixData} object
     *
     * @param position {@link GpsFixData} object, that will be filtered
     * @return When filter is passed it returns the filtered position {@link GpsFixData} object.
     * Otherwise it returns {@link GpsFixData#FIX_NOT_UPDATED}
     */
    GpsFixData getFilteredFix(GpsFixData position);

    /**
     * Reinitializes the filter
     */
    void reset();
}
