/*
 * Deletes one trip through the "Trip.Delete" call, naming it by its server-side id in the "tripID"
 * parameter. The call needs an auth token, sends no body, and its reply is ignored.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class DeleteTrip extends RestAPIMethod
{
	private int tripServerId;
	
	public DeleteTrip(RestAPISuccessFailureListener listener, int tripServerId)
	{
		super(listener);
		this.tripServerId = tripServerId;
	}
	
	@Override
	protected Hashtable getParameters()
	{
		Hashtable result = new Hashtable();
		// The id is sent as decimal text, so 42 becomes "42".
		result.put("tripID", "" + tripServerId);
		return result;
	}

	@Override
	protected void processData(byte[] data) throws Exception
	{
		//no data to process
	}

	@Override
	protected boolean isEncryptionRequired()
	{
		return false;
	}

	@Override
	protected byte[] getPostData()
	{
		return null;
	}

	@Override
	protected int getAcceptFormat()
	{
		return FORMAT_BINARY;
	}
	
	@Override
	protected String getMethodName()
	{
		return "Trip.Delete";
	}
	
	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}
}
