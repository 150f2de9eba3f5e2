/*
 * Returns GpsFixData.BAD_FIX when latitude and longitude are both exactly zero and passes every
 * other fix through unchanged, keeping no state.
 */
package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

public class ZeroLatitudeAndLongitudeFilter implements GpsFixFilter {
    public ZeroLatitudeAndLongitudeFilter() { 
    }
    
	@Override
	public GpsFixData getFilteredFix(GpsFixData data) {
	    return data.getLatitude() == 0 && data.getLongitude() == 0 ? GpsFixData.BAD_FIX : data;
    }

	@Override
	public void reset() {
    }
}
