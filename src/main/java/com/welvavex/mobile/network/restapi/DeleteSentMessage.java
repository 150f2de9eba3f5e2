/*
 * Defines the Messaging.DeleteSentMessage call: it sends one message ID parameter and no post
 * body, needs an auth token but no encryption, and asks for binary output that it never reads.
 */
package com.welvavex.mobile.network.restapi;

import java.util.Hashtable;

public class DeleteSentMessage extends RestAPIMethod {
	private int messageID;
	
	public DeleteSentMessage(RestAPISuccessFailureListener listener, int messageID) {
		super(listener);
		
		this.messageID = messageID;
	}

	/**
	 * The ID is the only parameter, turned into text; for example, 7 is sent as "7".
	 */
	protected Hashtable getParameters() {
		Hashtable params = new Hashtable();
		params.put("messageID", String.valueOf(messageID));
		return params;
	}

	protected int getAcceptFormat() {
		return FORMAT_BINARY;
	}

	protected String getMethodName() {
		return "Messaging.DeleteSentMessage";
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
	 * The response is ignored, so success means only that the call returned.
	 */
	protected void processData(byte[] data) throws Exception {
	}

}
