/*
 * Links a Twitter account through the "SocialNetworking.ConnectTwitterUser" call, reading the
 * username and password from ConfigurationManager at the moment the parameters are built, and
 * marks the request as encrypted.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class  ConnectTwitter extends SocialNetworking
{
	public ConnectTwitter(RestAPISuccessFailureListener listener)
	{
		super(listener);
	}
	
	@Override
	protected Hashtable getParameters()
	{
		// Both stored credentials must be non-null, since Hashtable.put throws
		// NullPointerException on a null value.
		Hashtable result = new Hashtable();
		result.put("twitterUsername", ConfigurationManager.twitterUsername.get());
		result.put("twitterPassword", ConfigurationManager.twitterPassword.get());
		return result;
	}


	@Override
	protected boolean isEncryptionRequired()
	{
		return true;
	}

	@Override
	protected int getAcceptFormat()
	{
		return FORMAT_BINARY;
	}

	@Override
	protected String getMethodName()
	{
		return "SocialNetworking.ConnectTwitterUser";
	}

}
