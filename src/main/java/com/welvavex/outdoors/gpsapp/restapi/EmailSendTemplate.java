/*
 * Asks the server, through "Email.SendTemplate", to send a templated email to an address, passing
 * the address and the template name as parameters. No auth token is needed and the reply is not
 * read. TEMPLATE_LOGIN_INSTRUCTIONS is one template name that callers can pass.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class EmailSendTemplate extends RestAPIMethod {

	private String emailAddress;
	private String emailTemplate;

	public static final String TEMPLATE_LOGIN_INSTRUCTIONS = "LoginInstructions";

	public EmailSendTemplate(RestAPISuccessFailureListener listener, String emailAddress, String emailTemplate) {
		super(listener);
		this.emailAddress = emailAddress;
		this.emailTemplate = emailTemplate;
	}

	@Override
	protected int getAcceptFormat() {
		return FORMAT_NONE;
	}

	@Override
	protected String getMethodName() {
		return "Email.SendTemplate";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		// Hashtable rejects null values, so emailAddress and emailTemplate must both be non-null
		// or building the parameters fails.
		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("emailAddress", emailAddress);
		ht.put("emailTemplate", emailTemplate);
		return ht;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	/**
	 * Left empty because the accept format is FORMAT_NONE and the reply carries nothing to keep.
	 */
	@Override
	protected void processData(byte[] data) throws Exception {

	}

	@Override
	protected boolean isAuthTokenRequired() {
		return false;
	}

	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}

}
