package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

public class LimitedHeadingFilter extends CalculatedHeadingFilter {

    public GpsFixData getFilteredFix(GpsFixData gpsFixData) {
        GpsFixData newdata = gpsFixData;
        
        int heading = gpsFixData.getHeading();

        // 0 is treated as missing and recalculated, so a true north heading is also recalculated.
        if((heading < 0) || (heading >= 360)) {
            // heading out of range, the fix is unusable
            newdata = GpsFixData.BAD_FIX;
        } else if(heading == 0) {
            // no heading reported, use the calculated value
            newdata = super.getFilteredFix(gpsFixData);
        }
        
        return newdata;
    }

}
