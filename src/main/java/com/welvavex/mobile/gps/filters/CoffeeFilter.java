/*
 * Smooths positions by blending each raw step with a step predicted from speed and direction. The
 * blend is applied relative to the previous filtered position rather than the previous raw one.
 * The blend weight falls as speed rises, trusting the prediction less at higher speed. The first
 * fix, and any fix after reset, passes through with its coordinates unchanged, and BAD_FIX is
 * returned untouched. Every output is flagged as having speed and heading.
 */
package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.util.MathUtil;

public class CoffeeFilter implements GpsFixFilter {

	/**
	 * Raw fixes supply the direction and time step; filtered fixes are the base the next output is
	 * built on.
	 */
	private GpsFixData lastRawFix = null;
	private GpsFixData lastFilteredFix = null;

	@Override
	public GpsFixData getFilteredFix(GpsFixData rawFix) {
		if(rawFix == GpsFixData.BAD_FIX) return rawFix;
		
		double lat = Math.toRadians(rawFix.getLatitude());
		double lon = Math.toRadians(rawFix.getLongitude());
		
		if(lastRawFix == null) {
			lat = Math.toDegrees(lat);
			lon = Math.toDegrees(lon);
		} else {
			double prevLat = Math.toRadians(lastRawFix.getLatitude());
			double prevLon = Math.toRadians(lastRawFix.getLongitude());
			
			//	Smoothing weight based on received speed
			double speed = rawFix.getSpeed();
			final double alpha;
			// Piecewise weight: 0 km/h gives 0.95, 10 gives 0.52, 25 gives 0.42 - 0.2 = 0.22, and
			// 40 or more gives 0.1.
			if(speed > 40) {
				alpha = 0.1;
			} else {
				alpha = (speed > 15 ? 0.42 : 0.95) - speed * (speed > 15 ? 0.008 : 0.043);
			}
			
			double deltaTimeMs = rawFix.getTimestamp() - lastRawFix.getTimestamp();
			
			// Prime-vertical and meridian radii of curvature of the WGS84 ellipsoid at this
			// latitude; they convert between angular and linear steps.
			double dXX = Datum.WGS84.getA() / Math.sqrt(1.0d-Datum.WGS84.getE2()*Math.sin(lat)*Math.sin(lat));
			double dXY = (1-Datum.WGS84.getE2()) * dXX / (1-Datum.WGS84.getE2()*Math.sin(lat)*Math.sin(lat));
			
			// Direction of the raw move, from the east and north distances between the two raw
			// fixes.
			double alpha1 = MathUtil.atan2(dXX * (lon - prevLon) * Math.cos(lat), dXY * (lat - prevLat));
			// Length of the predicted step, speed multiplied by elapsed seconds; its cosine part
			// goes into latitude and its sine part into longitude.
			double uu = speed * (deltaTimeMs / 1000.0d);
			double ew = uu * Math.cos(alpha1);
			double sn = uu * Math.sin(alpha1);
			
			// Switches the base to the last filtered position. As a result, lat - prevLat below is
			// the raw fix's offset from the smoothed track, not from the previous raw fix.
			prevLat = Math.toRadians(lastFilteredFix.getLatitude());
			prevLon = Math.toRadians(lastFilteredFix.getLongitude());
			
			// alpha weights the predicted step and 1 - alpha weights the raw offset; with alpha
			// 0.95, nearly all of the move comes from the prediction.
			lat = prevLat + (ew * alpha) / dXY + (1.0d-alpha) * (lat - prevLat);
			lon = prevLon + (sn * alpha) / (dXX * Math.cos(prevLat)) + (1.0d-alpha) * (lon - prevLon);
			
			lat = Math.toDegrees(lat);
			lon = Math.toDegrees(lon);
		}
		
		lastRawFix = rawFix;
		
		return lastFilteredFix = GpsFixData.create(lat,
				lon,
                rawFix.getAltitude(),
                rawFix.getLatLonAccuracy(),
                rawFix.getAltitudeAccuracy(),
                rawFix.getSpeedAccuracy(),
                rawFix.getSatCount(),

                rawFix.getSpeed(),
                rawFix.getHeading(),
                rawFix.getTimestamp(),
                rawFix.getQuality(),

                true,
                rawFix.hasSatCount(),
                rawFix.hasAltitudeAccuracy(),
                rawFix.hasLatLonAccuracy(),
                true,
                
                rawFix.getSystemTimestamp());
	}

	@Override
	public void reset() {
		// lastFilteredFix is kept, but it is not read again until a new raw fix has been stored.
		lastRawFix = null;
	}

}
