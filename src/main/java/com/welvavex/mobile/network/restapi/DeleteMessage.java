/*
 * Defines the Messaging.DeleteMessage call: it sends the message ID as its only parameter, with no
 * post body and an auth token required, asks for binary output and reads nothing from the
 * response.
 */
package com.welvavex.mobile.network.restapi;

import java.util.Hashtable;

public class DeleteMessage extends RestAPIMethod {
	private int messageID;
	
	public DeleteMessage(RestAPISuccessFailureListener listener, int messageID) {
		super(listener);
		
		this.messageID = messageID;
	}
	
	public int getMessageID() {
		return messageID;
	}
	
	protected int getAcceptFormat() {
		return FORMAT_BINARY;
	}

	protected String getMethodName() {
		return "Messaging.DeleteMessage";
	}
	
	protected byte[] getPostData() {
		return null;
	}
	
	protected boolean isAuthTokenRequired() {
		return true;
	}
	
	protected boolean isEncryptionRequired() {
		return false;
	}

	/**
	 * Left empty, so a successful call gives no result object to read back.
	 */
	protected void processData(byte[] data) throws Exception {
		
	}

	/**
	 * The ID goes out as a decimal string, so 42 becomes "42".
	 */
	protected Hashtable getParameters() {
		Hashtable params = new Hashtable();
		params.put("messageID", String.valueOf(messageID));
		return params;
	}

}
