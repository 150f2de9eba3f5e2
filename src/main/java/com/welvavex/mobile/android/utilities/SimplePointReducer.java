/*
 * Decides whether a point is drawn at a given map zoom level by how far it lies off the line
 * between lineStart and lineEnd. The distance is measured in plain latitude/longitude degrees.
 * Larger deviations map to lower levels, so they appear earlier when zooming in.
 */
package com.welvavex.mobile.android.utilities;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;

public class SimplePointReducer {
	private static int MAX_ZOOM_LEVEL = 20;
	private static int zoomFactor = 2;
	private static int numLevels = MAX_ZOOM_LEVEL;
	
	private static double minDistance = 0.0000001;
	private static double[] zoomLevelBreaks = new double[numLevels];
	static {
		for(int i=0;i<numLevels;i++) {
			// Each break is half the previous one: level 0 is 1e-7 * 2^19 = 0.0524288 degrees, and
			// level 19 is 1e-7.
			zoomLevelBreaks[i] = minDistance * Math.pow(zoomFactor, numLevels-i-1);
		}
	}
	
	public static boolean showAtZoomLevel(GeodeticCoordinate point, 
			GeodeticCoordinate lineStart, GeodeticCoordinate lineEnd, 
			int androidMapViewZoomLevel) {
		double dist = getDistance(point, lineStart, lineEnd);
		int zoomLevelOfPoint = computeZoomLevel(dist);
		return androidMapViewZoomLevel >= zoomLevelOfPoint;
	}
	
	private static double getDistance(
			GeodeticCoordinate point,
			GeodeticCoordinate lineStart, 
			GeodeticCoordinate lineEnd) {
		double returnVal;
		// When both ends coincide, the distance is to that single point. Otherwise it is the
		// perpendicular distance to the infinite line, found as a cross product divided by the
		// segment length.
		if ((lineStart.getLatitude() == lineEnd.getLatitude())
				&& (lineStart.getLongitude() == lineEnd.getLongitude()) ) {
			returnVal = Math.sqrt(Math.pow(
					lineEnd.getLatitude() - point.getLatitude(), 2) + Math.pow(
					lineEnd.getLongitude() - point.getLongitude(), 2));
		} else {
			returnVal = Math.abs((lineEnd.getLongitude() - lineStart
					.getLongitude())
					* (lineStart.getLatitude() - point.getLatitude())
					- (lineStart.getLongitude() - point.getLongitude())
					* (lineEnd.getLatitude() - lineStart.getLatitude()))
					/ Math.sqrt(Math.pow(lineEnd.getLongitude()
							- lineStart.getLongitude(), 2)
							+ Math.pow(lineEnd.getLatitude()
									- lineStart.getLatitude(), 2));
		}
		return returnVal;
	}
	
	// Returns the first level whose break the distance reaches; the breaks shrink with each level.
	private static int computeZoomLevel(double d) {
		int i = numLevels;
		// For example, 0.03 is below 0.0524288 but reaches 0.0262144, giving level 1; any distance
		// of at most 1e-7 gives 20.
		if(d > minDistance) {
			for(i=0;i<numLevels;i++) {
				if(d >= zoomLevelBreaks[i]) {
					break;
				}
			}
		}
		return i;
	}
}
