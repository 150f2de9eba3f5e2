package com.welvavex.outdoors.gpsapp.util;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Stack;
import java.util.Vector;

/**
 * Implements Douglas-Peucker algorithm
 * The basic idea is to determine for every data point if the data point should be included
 * in the reduced polyline or not. To be able to tell, the algorithm first computes the
 * perpendicular distance between all data points and the line between the first and the
 * last point of the polyline. Starting with the first and last point of the polyline, the
 * algorithm computes for every point between the start and end of the sequence the
 * corresponding perpendicular point on the link. The data point with the greatest
 * distance to the line is marked as keep point. All points into the left polyline are
 * searched recursively in the same manner for their distance and if the
 * biggest point is over a certain threshold it is marked as keep point in turn.
 */
public class DPPolylineReducer {
    /**
     * There is a correspondence between number of zoom levels
     * and level breaks
     * numLevels = zoomLevelBreaks.length
     * index = zoomLevel + 1
     * NOTE: this means that all PathPoints should have zoomLevel set to index - 1
     */
    private double[] zoomLevelBreaks;

    /**
     * Number of zoomLevels. Also used as index to indicate that the point is discarded
     */
    private int numLevels = (int)ConfigurationManager.Maps.numOfLevels.get();

    /**
     * The zoomFactor is used when initializing the zoomLevelBreaks
     */
    private int zoomFactor = 2;

    /**
     * Minimum distance in Mercator projection when zoom level are computed
     */
    private double minDistance = 0.0000001;

    /**
     * numLevels comes from the configuration, with zoomFactor 2 and minDistance 1e-7.
     */
    public DPPolylineReducer() {
        initZoomLevelBreaks();
    }

    /**
     * These fields must be set before initZoomLevelBreaks, which reads all three.
     */
    public DPPolylineReducer(int numLevels, int zoomFactor, double minDistance) {
    	this.numLevels = numLevels;
    	this.zoomFactor = zoomFactor;
    	this.minDistance = minDistance;

        initZoomLevelBreaks();
    }

    /**
     * Breaks are in descending order, and the last one always equals minDistance. For example, 3
     * levels with factor 2 and 1e-7 give [4e-7, 2e-7, 1e-7].
     */
    private void initZoomLevelBreaks() {
        zoomLevelBreaks = new double[numLevels];        
        for (int i = 0; i < numLevels; i++) {
        	// go from highest to lowest level
        	zoomLevelBreaks[i] = minDistance * MathUtil.pow(zoomFactor,numLevels - i - 1);
        }
    }
        
    
    /**
     * Given a polyline, determines the zoom levels for all points
     * @param positions : The polyline
     */
    public void setZoomLevel (Vector positions) {
    	// positions must hold at least one element, or elementAt(0) throws
    	// ArrayIndexOutOfBoundsException. With one or two points, every dist entry is 0 and only
    	// the endpoints get a level.
    	double[] dist = computeDistances (positions);
    	
    	// Set zoom level for the first and last points
        // First and last points are used to carry information about the reduced polyline
        ((GpsPosition)(positions.elementAt(0))).setZoomLevel(1);
        ((GpsPosition)(positions.elementAt(positions.size() - 1))).setZoomLevel (1);
        
    	for (int i = 1; i < positions.size() - 1; i++) {
    		GpsPosition PI = (GpsPosition)(positions.elementAt(i));
    		// A zero distance means the point was never chosen as the farthest point of any range.
    		if (dist [i] == 0)
    			PI.setZoomLevel (numLevels + 1);  // this index is not used, used as a way to mark point as discarded
    		else
    			PI.setZoomLevel (computeLevel (dist [i]));	
    	}
    	
    	
    }
    
    /**
     * Determine for each kept point its distance to the segment it was split from, 0 if the point is discarded.
     * @param positions : The polyline
     * @return : array containing the distance corresponding to each point.
     */
    public double[] computeDistances (Vector positions) {  
        double keepPand;
        int keepPandIndex;  

        // An explicit stack of {start, end} index pairs replaces recursion. Ranges are
        // independent, so pop order does not change the result.
        Stack stack = new Stack();
        double[] dist = new double[positions.size()];
        
         // At least 3 points (first, end, and at least 1 point in between) are needed
        if (positions.size() <=2)
            return dist;
        
        stack.push(new int[] {0, positions.size() - 1});
        while (stack.size() > 0) {
            int[] iStartEnd = (int[])stack.pop();
            GpsPosition P0 = (GpsPosition)positions.elementAt(iStartEnd[0]);
            GpsPosition P1 = (GpsPosition)positions.elementAt(iStartEnd[1]);
            keepPand = 0.0;
            // Index 0 is never used unless keepPand rises above minDistance, and that happens only
            // after a real point was found.
            keepPandIndex = 0;
            
            // Determine the farthest point from 0-1
            for (int i = iStartEnd[0] + 1; i < iStartEnd[1]; i++) {
            	GpsPosition Pand = (GpsPosition)positions.elementAt(i);
            	double tempDist = getDistance(Pand, P0, P1);
                if (tempDist > keepPand) {
                    keepPand = tempDist;
                    keepPandIndex = i;
                }
                
            }
                        
            // Ranges with adjacent indices run no loop iterations, leave keepPand at 0 and are not
            // pushed, so the loop ends. Points inside ranges within minDistance keep dist 0.
            if (keepPand > minDistance) {
                dist[keepPandIndex] = keepPand;                
                stack.push(new int[] {iStartEnd[0], keepPandIndex});
                stack.push(new int[] {keepPandIndex, iStartEnd[1]}); 
            }
        }
        return dist;
    }
    
       
    /**
     * Computes the distance from Pand to the line formed by P0 and P1
     */
    private double getDistance(GpsPosition Pand, GpsPosition P0, GpsPosition P1) {
    	// The perpendicular formula is used whenever the endpoints differ in at least one coordinate.
    	// Otherwise the result is the straight distance from Pand to P1.
    	if (P0.getGpsFixData().getLatitude() != P1.getGpsFixData().getLatitude() ||
    			P0.getGpsFixData().getLongitude() != P1.getGpsFixData().getLongitude()) {
    		double num = Math.abs ((P1.getGpsFixData().getLongitude() - P0.getGpsFixData().getLongitude())*(P0.getGpsFixData().getLatitude() - Pand.getGpsFixData().getLatitude())
    									- (P0.getGpsFixData().getLongitude() - Pand.getGpsFixData().getLongitude())*(P1.getGpsFixData().getLatitude() - P0.getGpsFixData().getLatitude()));
    		double den = Math.sqrt (MathUtil.pow(P1.getGpsFixData().getLongitude() - P0.getGpsFixData().getLongitude(),2)
    				+ MathUtil.pow(P1.getGpsFixData().getLatitude() - P0.getGpsFixData().getLatitude(),2));
    		// num is the cross product of the segment and the offset vector, and den is the
    		// segment length, both in degrees.
    		return num / den;
    	}
    	else   	// the endpoints coincide
	    	return Math.sqrt (MathUtil.pow(P1.getGpsFixData().getLatitude() - Pand.getGpsFixData().getLatitude(),2) 
				+ MathUtil.pow(P1.getGpsFixData().getLongitude() - Pand.getGpsFixData().getLongitude(),2));
    }    
    
    /**
     * Determine in which level falls the input distance
     * @param distance
     * @return level
     */
    private int computeLevel(double distance) {
    	// Returns the first index whose break is at or below the distance. The scan stops in
    	// bounds because the last break equals minDistance. For example, 3e-7 against [4e-7, 2e-7,
    	// 1e-7] gives 1.
    	int index = 0;
        if (distance > minDistance)
        	for (index = 0; distance < zoomLevelBreaks[index]; ++index);
       
        return index;
    }
}
