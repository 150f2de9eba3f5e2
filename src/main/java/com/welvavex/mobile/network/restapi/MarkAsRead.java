/*
 * Defines the Messaging.MarkAsRead call: it sends the message ID and no post body, needs an auth
 * token, asks for binary output, and throws away the reply.
 */
package com.welvavex.mobile.network.restapi;

import java.util.Hashtable;

public class MarkAsRead extends RestAPIMethod {
	private int messageID;
	
	public MarkAsRead(RestAPISuccessFailureListener listener, int messageID) {
		super(listener);

		this.messageID = messageID;
	}

	protected Hashtable getParameters() {
		Hashtable params = new Hashtable();
		// The ID is sent as its decimal string, so 15 becomes "15".
		params.put("messageID", String.valueOf(messageID));
		return params;
	}

	protected int getAcceptFormat() {
		return FORMAT_BINARY;
	}

	protected String getMethodName() {
		return "Messaging.MarkAsRead";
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
	 * Empty, so callers learn only that the call succeeded or failed.
	 */
	protected void processData(byte[] data) throws Exception {
	}

}
