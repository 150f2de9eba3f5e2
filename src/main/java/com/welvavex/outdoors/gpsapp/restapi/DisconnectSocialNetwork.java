/*
 * Unlinks one social network from the account through the "SocialNetworking.DisconnectFromNetwork"
 * call. The network name given to the constructor is sent as the "network" parameter.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/**
 * Facebook or Twitter may be passed to disconnect that respective social network
 * from the user's account
 */
public class DisconnectSocialNetwork extends SocialNetworking
{
	/**
	 * Names the server accepts; the constructor takes any string and sends it unchanged.
	 */
	public static final String FACEBOOK = "Facebook";
	public static final String TWITTER = "Twitter";
	private String network;
	
	public DisconnectSocialNetwork(RestAPISuccessFailureListener listener, String network)
	{
		super(listener);
		this.network = network;
	}
	
	@Override
	protected Hashtable getParameters()
	{
		Hashtable result = new Hashtable();
		result.put("network", network);
		return result;
	}

	@Override
	protected int getAcceptFormat()
	{
		return FORMAT_BINARY;
	}

	@Override
	protected String getMethodName()
	{
		return "SocialNetworking.DisconnectFromNetwork";
	}

}
