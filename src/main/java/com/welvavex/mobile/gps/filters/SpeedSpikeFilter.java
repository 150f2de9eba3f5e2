package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

public class SpeedSpikeFilter implements GpsFixFilter {
	/**
	 * 200 times the kilometres-per-mile factor, about 321.87. Speeds above this are rejected.
	 */
	private static final double MAX_SPEED = 200 * 1.609344;
	
	private static final int MAX_BAD_FIXES = 5;
	private static double max_acceleration = 0.486;
	private GpsFixData lastFix = null;
	private GpsFixData lastGoodFix = null;
	private int badFixCount = 0;
	private GpsFixData[] initialFixes = new GpsFixData[3];
	private int fixIndex = 0;
	private static final double MIN_SPEED = 0;

	@Override
	public GpsFixData getFilteredFix(GpsFixData fix) {
		//If speed hasn't been approximated, or is beyond a bad range, skip.
		if(fix != null 
				&& (!fix.hasSpeed() || Double.isNaN(fix.getSpeed()))){
			//Allow invaid/Ignore/Dormant, and null fixes through unprocessed.
			return fix;
		}
		
		// A null fix gets past the first check and is rejected here, along with negative or
		// over-limit speeds.
		if(fix == null
				|| fix.getSpeed()<MIN_SPEED
				|| fix.getSpeed()>MAX_SPEED){
			//If we're still in the process of looking for the initial speed,
			//keep trying.  Otherwise, don't allow these errors to propagate,
			//since they're always useless.
			if(fixIndex<initialFixes.length-1){
				initialFixes = new GpsFixData[3];
				fixIndex = 0;
			}

            return GpsFixData.FIX_NOT_UPDATED;
		}
		
		// Warm-up: three in-range fixes are stored. The fourth only chooses the base fix and is
		// dropped, so the fifth is the first that can pass.
		if(lastFix==null){
			if(fixIndex<initialFixes.length){
				initialFixes[fixIndex] = fix;
				fixIndex++;
			}
			else{
				//The initial threshold is defined as the first two points.
				//We will assume whichever chose is closer to the pair is correct.
				double lowDiff = Math.abs(initialFixes[1].getSpeed() - initialFixes[0].getSpeed());
				double midDiff = Math.abs(initialFixes[2].getSpeed() - initialFixes[1].getSpeed());
				double highDiff = Math.abs(initialFixes[0].getSpeed() - initialFixes[2].getSpeed());
				
				// Ties go to fix 1. Example: speeds 10, 11 and 30 give differences 1, 19 and 20,
				// so fix 1 becomes the base.
				if(lowDiff <= midDiff && lowDiff <= highDiff){
					//Point 1 was the closest
					lastFix = initialFixes[1];
				}
				else{
					//Point 2 was the closest.
					lastFix = initialFixes[2];
				}

			}
            return GpsFixData.FIX_NOT_UPDATED;
		}
		
		
		if(lastGoodFix == null){
			long timeInterval = fix.getTimestamp()-lastFix.getTimestamp();
			double speedInterval = (fix.getSpeed()-lastFix.getSpeed()) * 10000;
			// Only a rise in speed is limited, so any drop passes. Example: at 0.486 with a gap of
			// 1000 timestamp units, a rise of up to 0.486*1000*36/10000 = 1.75 is allowed.
			if(speedInterval<=max_acceleration*timeInterval * 36){
				//This fix is less than max acceleration away.  We'll allow it.
				this.lastFix = fix; 
				lastGoodFix = this.lastFix;
				badFixCount=0;
				return this.lastFix;
			}
		}
		else{
			long timeInterval = fix.getTimestamp()-lastGoodFix.getTimestamp();
			double speedInterval = (fix.getSpeed()-lastGoodFix.getSpeed()) * 10000;
			if(speedInterval<=max_acceleration*timeInterval * 36){
				//This fix is less than max acceleration away.  We'll allow it.
				this.lastFix = fix; 
				lastGoodFix = this.lastFix;
				badFixCount=0;
				return this.lastFix;
			}
			// This runs before the increment below. From the seventh rejection in a row, a fix can
			// pass if it agrees with the fix just before it.
			if(badFixCount>MAX_BAD_FIXES){
				//The boat has sailed on this speed value.  We have too much
				//variability, and need to allow the next fix.
				timeInterval = fix.getTimestamp()-lastFix.getTimestamp();
				speedInterval = (fix.getSpeed()-lastFix.getSpeed()) * 10000;
				if(speedInterval<=max_acceleration*timeInterval * 36){
					//This fix is less than max acceleration away.  We'll allow it.
					lastFix = fix; 
					lastGoodFix = lastFix;
					badFixCount=0;
					return lastFix;
				}
			}
		}

		// The rejected fix still becomes lastFix, so it is the base for the recovery check and for
		// the next comparison before any acceptance.
		badFixCount++;
		lastFix = fix;
        return GpsFixData.FIX_NOT_UPDATED;
	}

	@Override
	public void reset() {
		lastFix = null;
		lastGoodFix = null;
		badFixCount=0;
		initialFixes = new GpsFixData[3];
		fixIndex = 0;
	}
	
	/**
	 * Static, so the new limit applies to every instance at once.
	 */
	public static void setAccelerationThreshold(double maxAcceleration){
		max_acceleration = maxAcceleration;
	}
}
