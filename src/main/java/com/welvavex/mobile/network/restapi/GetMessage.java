/*
 * Builds the Messaging.GetMessage call from a message ID and two flags, then turns the binary
 * reply into a PrivateMessage that callers read through getPrivateMessage. No post body is sent,
 * and an auth token is required.
 */
package com.welvavex.mobile.network.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.IOException;
import java.util.Hashtable;

public class GetMessage extends RestAPIMethod {
	private int messageID;
	private boolean autoMarkAsRead;
	private boolean filterHtml;
	
	private PrivateMessage privateMessage;
	
	public GetMessage(RestAPISuccessFailureListener listener, int messageID, boolean autoMarkAsRead, boolean filterHtml) {
		super(listener);
		
		this.messageID = messageID;
		this.autoMarkAsRead = autoMarkAsRead;
		this.filterHtml = filterHtml;
	}

	/**
	 * Both flags are always sent, as "true" or "false". For example, ID 42 with only
	 * autoMarkAsRead set gives messageID=42, autoMarkAsRead=true, filterHtml=false.
	 */
	protected Hashtable getParameters() {
		Hashtable params = new Hashtable();
		params.put("messageID", String.valueOf(messageID));
		
		if (autoMarkAsRead) {
			params.put("autoMarkAsRead", "true");
		} else {
			params.put("autoMarkAsRead", "false");
		}
		
		if (filterHtml) {
			params.put("filterHtml", "true");
		} else {
			params.put("filterHtml", "false");
		}
		
		return params;
	}

	protected void processData(byte[] data) throws Exception {
        // When data is null, nothing is parsed and privateMessage keeps its earlier value.
        if (data != null) {
        	PositionalInputStream bais = null;
        	ObjectInputStream in = null;
	        try {
	        	bais = new PositionalInputStream(data);
	        	in = new ObjectInputStream(bais);
		        // The payload must begin with the TYPE_PRIVATE_MESSAGE byte. A mismatch throws
		        // IOException, which is logged and rethrown.
		        Serialization.verifyType(in, Serialization.TYPE_PRIVATE_MESSAGE);
		    	// The field is assigned only after deserializing succeeds.
		    	PrivateMessage message = new PrivateMessage();
	            message.deserialize(in);
	            privateMessage = message;
	        } catch (IOException e) {
	            Debug.debugWrite("GM:: IO exception deserializing private message: " + e);
	            throw e;
	        } finally {
	            // If building the streams failed, in may still be null; the NullPointerException
	            // from close is swallowed here along with any close error.
	            try {in.close();} catch (Exception e) {}
	            try {bais.close();} catch (Exception e) {}
	        }
        }
	}

	/**
	 * Stays null until processData has parsed a reply.
	 */
	public PrivateMessage getPrivateMessage() {
		return privateMessage;
	}
	
	protected int getAcceptFormat() {
		return FORMAT_BINARY;
	}

	protected String getMethodName() {
		return "Messaging.GetMessage";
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

}
