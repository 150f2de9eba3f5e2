/*
 * Builds a trip search around one coordinate: it asks "Search.FindTripsNearPoint" for binary data
 * and sends the latitude, longitude, configured search radius and a page window as string
 * parameters.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class FindTripsNearPoint extends TripSearch {
	
	private GeodeticCoordinate location;
	private int startIdx;
	private int endIdx;

	public FindTripsNearPoint(RestAPISuccessFailureListener listener, GeodeticCoordinate location, int startIdx, int endIdx) {
	    
		super(listener);
		
		this.location = location;
		this.startIdx = startIdx;
		this.endIdx = endIdx;
		
    }

	@Override
	protected String getMethodName() {
    	return "Search.FindTripsNearPoint";
    }

	@Override
	protected int getAcceptFormat() {
    	return FORMAT_BINARY;
    }
	
	protected Hashtable getParameters() {
		Hashtable params = new Hashtable();
		
		params.put("lat", "" + location.getLatitude());
		params.put("lon", "" + location.getLongitude());
		// The radius is read from the configuration each time the parameters are built, not when
		// the object is constructed.
		params.put("radius", "" + ConfigurationManager.searchRadius.get());
		// The index range includes both ends, so startIdx 20 and endIdx 39 give pageSize 20 and
		// offset 20.
		params.put("pageSize", "" + (endIdx - startIdx + 1));
		params.put("offset", "" + startIdx);
		
		return params;
	}
}
