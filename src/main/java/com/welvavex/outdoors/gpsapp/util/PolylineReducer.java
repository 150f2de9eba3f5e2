package com.welvavex.outdoors.gpsapp.util;

import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

/**
 * 
 * Implements Douglas-Peucker algorithm
 * The basic idea is to determine for every data point if the data point should be included
 * in the reduced polyline or not. To be able to tell, the algorithm first computes the
 * perpendicular distance between all data points and the line between the first and the
 * last point of the polyline. Starting with the first and last point of the polyline, the
 * algorithm computes for every point between the start and end of the sequence the
 * corresponding perpendicular point on the link. The data point with the greatest
 * distance to the link is marked as keep point. All points into the left polyline are
 * searched recursively in the same manner for their distance and if the
 * biggest point is over a certain threshold it is marked as keep point in turn.
 */


public class PolylineReducer {
	
	/**
	 * There is a correspondence between number of zoom levels 
	 * and level breaks
	 * numLevels = zoomLevelBreaks.length
	 * index = zoomLevel + 1
	 * NOTE: this means that all PathPoints should have zoomLevel set to index - 1
	 */
	
    private static double[] zoomLevelBreaks;
    
    /**
     * Maximum zoom level
     */
    private static int MAX_ZOOM_LEVEL;
    
    /**
     * Number of zoomLevels
     */
    private static int numLevels;
    
    /**
     * The zoomFactor is used when initializing the zoomLevelBreaks
     */
    private static int zoomFactor;
    
    /**
     * Minimum distance in Mercator projection when zoom level are computed
     */
    private static double minDistance;
    
    static {
    	// This gives 23 breaks from 1e-5 * 2^22 ≈ 41.94 down to 1e-5 at index 22.
    	MAX_ZOOM_LEVEL = 23;
    	numLevels = 23;
    	zoomFactor = 2;
    	minDistance = 0.00001;
    	
    	zoomLevelBreaks = new double[numLevels];
        
        for (int i = 0; i < numLevels; i++) {
        	// go from highest to lowest level
        	zoomLevelBreaks[i] = minDistance * MathUtil.pow(zoomFactor,numLevels - i - 1);
        }
    }
    
    /**
     * Computes the zoom level of Pand from its distance to the line formed by P0 and P1.
     * The level determines in which zoom level the node will be kept.
     * @param Pand
     * @param P0
     * @param P1
     * @return zoom level
     */
    public static int GetZoomLevel (GpsPosition Pand, GpsPosition P0, GpsPosition P1) {    	
    	// A larger distance from the line gives a smaller level index.
    	return ComputeZoomLevel (GetDistance (Pand.getGpsFixData(), P0.getGpsFixData(), P1.getGpsFixData()));
    }
    
    /**
     * Computes the distance from point to the line formed by point0 and point1 
     * @param point
     * @param point0
     * @param point1
     * @return distance
     */
    private static double GetDistance(GpsFixData point, GpsFixData point0, GpsFixData point1) {
    	// Identical endpoints would make the denominator 0, so the distance to point1 is used
    	// instead.
    	if (point0.getLatitude() == point1.getLatitude() && point0.getLongitude() == point1.getLongitude()) {
    		// the line has equal points, so the distance is from point to one of the points of the line
    		return Math.sqrt (MathUtil.pow(point1.getLatitude() - point.getLatitude(),2) + MathUtil.pow(point1.getLongitude() - point.getLongitude(),2));
    	}
    	else {
    		// distance from point to line (formed by the other two points)
    		double num = Math.abs ((point1.getLongitude() - point0.getLongitude())*(point0.getLatitude() - point.getLatitude()) 
    			- (point0.getLongitude() - point.getLongitude())*(point1.getLatitude() - point0.getLatitude()));
    		// den is nonzero here because the endpoints differ in at least one coordinate. For
    		// example, P0 (0,0), P1 (0,2) and point (1,1) give num 2, den 2 and distance 1.
    		double den = Math.sqrt (MathUtil.pow(point1.getLongitude() - point0.getLongitude(),2) + MathUtil.pow(point1.getLatitude() - point0.getLatitude(),2));
    		return num / den;
    	}
    	
    }
    
    /**
     * Determine in which level falls the input distance
     * @param distance
     * @return level
     */
    private static int ComputeZoomLevel (double distance) {
    	// A distance at or below 1e-5 returns 0, the same index as the largest distances. For
    	// example, 3e-5 passes 4e-5 at index 20 and stops at index 21 (2e-5).
    	int index = 0;
        if (distance > minDistance)
        	for (index = 0; distance < zoomLevelBreaks[index]; ++index);
       
        return index;
    }
}
