package com.welvavex.mobile.network;

/**
 * Callback for finished requests. The method name starts with an uppercase letter, and
 * implementations must match it exactly.
 */
public interface NetworkIOListener {
	/**
	 * Asynchronous method called when a network request has been fulfilled.
	 * 
	 * @param endedRequest NetworkRequest that just completed. The listener
	 * 		method should access endedRequest.getOutput() to access
	 * 		the data that was returned. 
	 */
	void OnComplete(NetworkRequest endedRequest);
}
