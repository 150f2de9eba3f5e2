/*
 * A timer task that, when run, hands the request's status, byte count and timeout, all fixed at
 * construction, back to that request's processTimeout.
 */
package com.welvavex.mobile.network;

import java.util.TimerTask;

public class TimeoutWatchdog extends TimerTask {
	NetworkRequest request;
	int requestStatus, currentBytes, timeout;

	public TimeoutWatchdog(NetworkRequest request, final int requestStatus, final int currentBytes,
						   final int timeout) {
		this.request = request;
		this.requestStatus = requestStatus;
		this.currentBytes = currentBytes;
		this.timeout = timeout;
	}

	@Override
	public void run() {
		request.processTimeout(requestStatus, currentBytes, timeout);
	}
}
