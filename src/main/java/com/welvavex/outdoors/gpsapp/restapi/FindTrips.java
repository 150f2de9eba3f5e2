/*
 * Builds a "Search.FindTrips" request for a text query with optional activity, distance, duration,
 * difficulty and location filters, and asks for a binary reply. This class only turns its
 * constructor arguments into request parameters; everything else about the call is inherited from
 * TripSearch.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.Activity;

import java.util.Hashtable;

public class FindTrips extends TripSearch {
	private Activity[] activities;
	private String minDistance;
	private String maxDistance;
	private String minDuration;
	private String maxDuration;
	private String minDifficulty;
	private String maxDifficulty;
	private String maxDistanceFromMe;
	private String currentLat;
	private String currentLon;
	private String query;
	/**
	 * startIdx and endIdx are inclusive bounds of the page wanted.
	 */
	private int startIdx;
	private int endIdx;

	public FindTrips(RestAPISuccessFailureListener listener, String query, int startIdx, int endIdx, Activity[] activities,
			String minDistance, String maxDistance, String minDuration, String maxDuration, String minDifficulty,
			String maxDifficulty, String maxDistanceFromMe, String currentLatitude, String currentLongitude) {

		super(listener);
		this.query = query;
		this.startIdx = startIdx;
		this.endIdx = endIdx;
		this.activities = activities;
		this.minDistance = minDistance;
		this.maxDistance = maxDistance;
		this.minDuration = minDuration;
		this.maxDuration = maxDuration;
		this.minDifficulty = minDifficulty;
		this.maxDifficulty = maxDifficulty;
		this.maxDistanceFromMe = maxDistanceFromMe;
		this.currentLat = currentLatitude;
		this.currentLon = currentLongitude;
	}

	protected Hashtable getParameters() {
		Hashtable ht = new Hashtable();
		// query is put without a check and Hashtable rejects null values, so query must not be
		// null.
		ht.put("query", query);

		// The range is inclusive: startIdx 20 and endIdx 39 give pageSize 20 and offset 20.
		ht.put("pageSize", "" + (endIdx - startIdx + 1));
		ht.put("offset", "" + startIdx);

		if (activities != null && activities.length > 0) {
			// Joins the activity ids with commas, so ids 3 and 7 give "3,7". A null or empty array
			// leaves the key out.
			String activitiesStr = "";
			for (int i = 0; i < activities.length; i++) {
				if (i != 0) {
					activitiesStr += ",";
				}
				activitiesStr += activities[i].getId();
			}
			ht.put("activities", activitiesStr);
		}

		// The distance filters and maxDistanceFromMe are dropped when null or empty. Duration,
		// difficulty and the coordinates are dropped only when null, so an empty string for those
		// is still sent.
		if (minDistance != null && minDistance.length() != 0)
			ht.put("minDistanceOfTrip", minDistance);
		if (maxDistance != null && maxDistance.length() != 0)
			ht.put("maxDistanceOfTrip", maxDistance);
		if (minDuration != null)
			ht.put("minDurationOfTrip", minDuration);
		if (maxDuration != null)
			ht.put("maxDurationOfTrip", maxDuration);
		if (minDifficulty != null)
			ht.put("minDifficultyOfTrip", minDifficulty);
		if (maxDifficulty != null)
			ht.put("maxDifficultyOfTrip", maxDifficulty);
		if (maxDistanceFromMe != null && maxDistanceFromMe.length() != 0)
			ht.put("maxDistanceFromMe", maxDistanceFromMe);

		// Latitude and longitude are checked separately, so one can be sent without the other.
		if (currentLat != null)
			ht.put("currentLatitude", currentLat);
		if (currentLon != null)
			ht.put("currentLongitude", currentLon);

		return ht;
	}

	@Override
	protected int getAcceptFormat() {
		return FORMAT_BINARY;
	}

	@Override
	protected String getMethodName() {
		return "Search.FindTrips";
	}
}
