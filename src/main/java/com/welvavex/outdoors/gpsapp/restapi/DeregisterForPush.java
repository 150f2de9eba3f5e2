/*
 * Builds the "Messaging.DeregisterForPush" call from the platform's device id and the running
 * application's name, both read when the parameters are built. It sends no auth token, no
 * encryption and no body, and the reply is discarded.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/**
 * Deletes this Device Id + App Name from the list of devices
 * registered for push messages on the server.
 */
public class DeregisterForPush extends RestAPIMethod 
{

	public DeregisterForPush(RestAPISuccessFailureListener listener) 
	{
		super(listener);
	}

	@Override
	protected Hashtable getParameters() 
	{
		Hashtable result = new Hashtable();
		
		// Both values must be non-null, because Hashtable.put throws NullPointerException on a
		// null value.
		result.put("deviceID", Application.getPlatformProvider().getDeviceId());
		result.put("appName", Application.getInstance().getName());
		
		return result;
	}

	/**
	 * The reply carries nothing that is used, so it is ignored.
	 */
	@Override
	protected void processData(byte[] data) throws Exception 
	{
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
	protected boolean isAuthTokenRequired()
	{
		return false;
	}

	@Override
	protected String getMethodName() 
	{
		return "Messaging.DeregisterForPush";
	}	

}
