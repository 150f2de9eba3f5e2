/*
 * Builds a "Search.FindTripsInArea" request for trips inside a box given by its upper-left and
 * bottom-right corners. Results are paged by inclusive start and end indexes and come back in
 * binary form. Everything else about the call is inherited from TripSearch.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class FindTripsInArea extends TripSearch {

	private GeodeticCoordinate upperLeft;
	private GeodeticCoordinate bottomRight;
	private int startIdx;
	private int endIdx;

	public FindTripsInArea(RestAPISuccessFailureListener listener, GeodeticCoordinate upperLeft, GeodeticCoordinate bottomRight, int startIdx, int endIdx) {
		super(listener);
		this.upperLeft = upperLeft;
		this.bottomRight = bottomRight;
		this.startIdx = startIdx;
		this.endIdx = endIdx;
	}

	protected Hashtable getParameters() {
		Hashtable ht = new Hashtable();
		// Both corners must be non-null. Each coordinate is sent as the text that string
		// concatenation gives.
		ht.put("ulLat", "" + upperLeft.getLatitude());
		ht.put("ulLon", "" + upperLeft.getLongitude());
		ht.put("brLat", "" + bottomRight.getLatitude());
		ht.put("brLon", "" + bottomRight.getLongitude());
		// Paging works as in FindTrips: startIdx 0 and endIdx 9 give pageSize 10 and offset 0.
		ht.put("pageSize", "" + (endIdx - startIdx + 1));
		ht.put("offset", "" + startIdx);
		return ht;
	}

	@Override
	protected int getAcceptFormat() {
		return FORMAT_BINARY;
	}

	@Override
	protected String getMethodName() {
		return "Search.FindTripsInArea";
	}
}
