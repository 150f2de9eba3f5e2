package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;

public class SpuriousPointFilter implements GpsFixFilter {
	private static final int MAX_SPEED = 67;
	private GpsFixData lastFix;
	private GpsFixData lastGoodFix;

	@Override
	public GpsFixData getFilteredFix(GpsFixData fix) {
		// The first fix after construction or reset is returned as accepted without any check.
		if (lastFix == null) {
			lastFix = fix; 
			lastGoodFix = lastFix;
			return lastFix;
		}
		//Check if last good point is within 150 mph (67 meters/sec).
		long dist = GeodeticUtil.getDistance(fix, lastGoodFix);
		// Whole seconds by integer division. Gaps under 1000 timestamp units give 0, which fails
		// the check.
		long timeDiff = (fix.getTimestamp()-lastGoodFix.getTimestamp())/1000;
		if(timeDiff>0 && dist/timeDiff<MAX_SPEED){
			lastFix = fix; 
			lastGoodFix = lastFix;
			return lastFix;			
		}
		
		//If not, check if last point was within 150 mph.
		dist = GeodeticUtil.getDistance(fix, lastFix);
		timeDiff = (fix.getTimestamp()-lastFix.getTimestamp())/1000;
		
		if(timeDiff>0 && dist/timeDiff<MAX_SPEED){
			//	If last point was within 150 mph, keep the new point.
			lastFix = fix; 
			lastGoodFix = lastFix;
			return lastFix;			
		}
		// A rejected fix still becomes the fallback reference for the next call.
		lastFix = fix; 
        return GpsFixData.FIX_NOT_UPDATED;
    }

	@Override
	public void reset() {
		lastFix = null;
		lastGoodFix = null;
	}	 
}
