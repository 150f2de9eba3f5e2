/*
 * Links a trip to a team by their server ids through the TeamTrips.Add method. Unlike every other
 * request here, it is built without a listener. With FORMAT_NONE as its accept format and an empty
 * processData, it expects and reads no reply body.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;

import java.util.Hashtable;

public class AddTripToTeam extends RestAPIMethod {
	
	private int teamServerId;
	
	private int tripServerId;

	public AddTripToTeam(int teamServerId, int tripServerId) {
		super();
		this.teamServerId = teamServerId;
		this.tripServerId = tripServerId;
	}
	

	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}

	@Override
	protected String getMethodName() {
		return "TeamTrips.Add";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> params = new Hashtable<String, String>();
		// Both ids are sent as decimal strings, for example team 12 and trip 345 give teamId "12"
		// and tripId "345".
		params.put("teamId", Integer.toString(teamServerId));
		params.put("tripId", Integer.toString(tripServerId));
		return params;
	}

	@Override
	protected int getAcceptFormat() {
		return FORMAT_NONE;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected void processData(byte[] buffer) throws Exception {
	}

}
