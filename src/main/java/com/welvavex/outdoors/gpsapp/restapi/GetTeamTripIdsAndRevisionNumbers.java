/*
 * Fetches the trip IDs and revision numbers for one team. It reuses the parent trip-list request
 * but calls a different server method and sends the team id as its only parameter; the
 * one-argument constructor passes a null listener.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class GetTeamTripIdsAndRevisionNumbers extends GetTripListIDsAndRevisionNumber {
    private int teamSeverId;
    
	public GetTeamTripIdsAndRevisionNumbers(int teamSeverId) {
		this(null, teamSeverId);
	}
	
	public GetTeamTripIdsAndRevisionNumbers(RestAPISuccessFailureListener reqListener, int teamSeverId) {
		super(reqListener);
		this.teamSeverId = teamSeverId;
	}

    protected Hashtable<String, String> getParameters() {
        Hashtable<String, String> params = new Hashtable<String, String>();

        // Only teamId is sent, written in decimal, so a team id of 42 goes out as "42".
        params.put("teamId", Integer.toString(teamSeverId));                
        
        return params;
    }

    protected String getMethodName() {
        return "TeamTrips.GetTripListIDsAndRevisionNumber";
    }
}
