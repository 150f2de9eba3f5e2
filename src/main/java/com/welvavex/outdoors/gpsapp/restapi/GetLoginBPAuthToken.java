/*
 * Performs the same login and reply decoding as GetLoginAuthToken, but identifies the user by the
 * stored email address under "emailAddress" and calls "Account.LoginBP".
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class GetLoginBPAuthToken extends GetLoginAuthToken {

	public GetLoginBPAuthToken(RestAPISuccessFailureListener s) {
		super(s);
	}

	@Override
	protected void addUserId(Hashtable h) {
		h.put("emailAddress", ConfigurationManager.userEmail.get());
	}

	@Override
	protected String getMethodName() {
		return "Account.LoginBP";
	}

}
