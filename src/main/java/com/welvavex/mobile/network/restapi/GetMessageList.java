package com.welvavex.mobile.network.restapi;

import com.welvavex.mobile.util.DateTime;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Get a list of messages.
 */
public class GetMessageList extends RestAPIMethod {
	private boolean unreadOnly;
	private DateTime dateTime;
	private boolean systemOnly;
	private String appName;
	
	private Vector<PrivateMessage> messageList;
	
	/**
	 * Creates a new RestAPIMethod with optional message list filter parameters
	 * @param listener called when the method successfully completes or fails
	 * @param unreadOnly if true requests only unread messages
	 * @param dateTime optional date filter, sent when not null
	 * @param systemOnly if true requests only system messages
	 */
	public GetMessageList(RestAPISuccessFailureListener listener, boolean unreadOnly, DateTime dateTime, boolean systemOnly) {
		// Passes a null appName, so no appName parameter is sent.
		this(listener, unreadOnly, dateTime, systemOnly, null);
	}

	/**
	 * Creates a new RestAPIMethod with optional message list filter parameters
	 * @param listener called when the method successfully completes or fails
	 * @param unreadOnly if true requests only unread messages
	 * @param dateTime optional date filter, sent when not null
	 * @param systemOnly if true requests only system messages
	 * @param appName optional application name filter, sent when not null
	 */
	public GetMessageList(RestAPISuccessFailureListener listener, boolean unreadOnly, DateTime dateTime, boolean systemOnly, String appName) {
		super(listener);
		
		this.unreadOnly = unreadOnly;
		this.dateTime = dateTime;
		this.systemOnly = systemOnly;
		this.appName = appName;
	}

	/**
	 * Hashtable rejects null values, which is why date and appName are added only when they are
	 * not null. The two boolean flags are always sent as "true" or "false".
	 */
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> params = new Hashtable<String, String>();
		
		if (unreadOnly) {
			params.put("unreadOnly", "true");
		} else {
			params.put("unreadOnly", "false");
		}
				
		if (dateTime != null) {
			// The date is sent as the string from getDateFormatString(true).
			params.put("date", dateTime.getDateFormatString(true));
		}
		
		if (systemOnly) {
			params.put("systemOnly", "true");
		} else {
			params.put("systemOnly", "false");
		}
		
		if (appName != null) {
			params.put("appName", appName);
		}
		
		return params;
	}

	protected void processData(byte[] data) throws Exception {
		// Replaces any previous list with whatever the parser returns for this response. Before
		// any response has been parsed, getMessageList() returns null.
		this.messageList = PrivateMessage.deserializeMessageList(data);
	}

	public Vector<PrivateMessage> getMessageList() {
		return messageList;
	}
	
	protected int getAcceptFormat() {
		return FORMAT_BINARY;
	}

	protected String getMethodName() {
		return "Messaging.GetMessageList";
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
