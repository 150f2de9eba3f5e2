/*
 * Turns trip searches into REST requests. Each public method builds one request object from its
 * arguments and starts it with execute(true), so results reach the caller through the supplied
 * RestAPISuccessFailureListener rather than as a return value. The manager keeps no state of its
 * own, so one instance can start any number of searches in any order. The three methods differ
 * only in how the search is scoped: around a point, by text and filter fields, or inside a box
 * given by two corners.
 */
package com.welvavex.outdoors.gpsapp.onlinesearch;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.WelvavexNetworkException;
import com.welvavex.mobile.exceptions.InvalidCredentialsException;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.restapi.FindTrips;
import com.welvavex.outdoors.gpsapp.restapi.FindTripsInArea;
import com.welvavex.outdoors.gpsapp.restapi.FindTripsNearPoint;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class TripSearchManager {
	
	public void findTripsNearPoint(
			RestAPISuccessFailureListener callback,
			GeodeticCoordinate point, int limit, int skip)
			throws WelvavexNetworkException, IOException,
			GeneralSecurityException, InvalidCredentialsException,
			WelvavexException {

		// The same execute(true) call starts all three searches, so they are all run the same way
		// by the request base class.
		FindTripsNearPoint findTripsNearPoint = new FindTripsNearPoint(callback, point, limit, skip);
		findTripsNearPoint.execute(true);
	}

	
	public void findTrips(RestAPISuccessFailureListener callback,
			String queryString, Activity[] activities, String author, String country,
			String region, String locality, String keywords, String fromTime,
			String toTime, String minDuration, String maxDuration, int limit, int skip)
			throws WelvavexNetworkException, IOException,
			GeneralSecurityException, InvalidCredentialsException,
			WelvavexException {
		
		// The constructor takes limit and skip right after queryString, which is not the order of
		// this method's own parameters, so arguments must be matched by position with care when
		// either signature changes.
		FindTrips findTrips = new FindTrips(callback, queryString, limit, skip, activities, author, country, region, locality, keywords, fromTime, toTime, minDuration, maxDuration);
		findTrips.execute(true);
	}
	
	public void findTripsInArea(RestAPISuccessFailureListener callback,
			GeodeticCoordinate upperLeft, GeodeticCoordinate bottomRight, int limit, int skip)
			throws WelvavexNetworkException, IOException,
			GeneralSecurityException, InvalidCredentialsException,
			WelvavexException {
		
		// The box is given by its upper-left and bottom-right corners, passed in that order.
		FindTripsInArea findTripsInArea = new FindTripsInArea(callback, upperLeft, bottomRight, limit, skip);
		findTripsInArea.execute(true);

	}

}
