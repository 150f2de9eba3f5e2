/*
 * Links a Facebook account through the "SocialNetworking.ConnectFacebookUser" call, sending the
 * Facebook user id, access token and app id given to the constructor as request parameters. The
 * rest of the request setup comes from SocialNetworking.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class ConnectFacebook extends SocialNetworking
{
	private String facebookUserId;
	private String facebookAccessToken;
	private String appId;
	
	public ConnectFacebook(RestAPISuccessFailureListener listener, String facebookUserId, String facebookAccessToken, String appId)
	{
		super(listener);
		this.facebookUserId = facebookUserId;
		this.facebookAccessToken = facebookAccessToken;
		this.appId = appId;
	}
	
	@Override
	protected Hashtable getParameters()
	{
		// Hashtable rejects null values, so each of the three constructor arguments must be
		// non-null or put throws NullPointerException.
		Hashtable result = new Hashtable();
		result.put("facebookUserId", facebookUserId);
		result.put("facebookAccessToken", facebookAccessToken);
		result.put("appId", appId);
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
		return "SocialNetworking.ConnectFacebookUser";
	}

}
