/*
 * Sends the user's stored weight and unit-system settings to the Account.Update method, adding the
 * email address only when one was given. It needs an auth token, sends no body and ignores the
 * reply.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class AccountUpdate extends RestAPIMethod {

	private String emailAddress;

	public AccountUpdate(RestAPISuccessFailureListener listener, String emailAddress) {
		super(listener);
		this.emailAddress = emailAddress;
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
		return "Account.Update";
	}

	@Override
	protected Hashtable getParameters() {
		Hashtable parms = new Hashtable();
		// Weight and units are read from configuration when the parameters are built, not when the
		// object is constructed, so setting changes made after construction are still sent.
		parms.put("weight",ConfigurationManager.weight.get());
		parms.put("units",ConfigurationManager.unitSystem.get());
		// A null or empty address leaves the parameter out entirely rather than sending a blank
		// value.
		if (emailAddress != null && emailAddress.length() != 0){
			parms.put("emailAddress", emailAddress);
		}
		return parms;
	}

	@Override
	protected int getAcceptFormat() {
		return FORMAT_BINARY;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected void processData(byte[] buffer) throws Exception {
	}

	
	
}
