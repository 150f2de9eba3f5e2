/*
 * Checked exception that carries only a message, with no cause.
 */
package com.welvavex.mobile.network;

public class NetworkFailureException extends Exception {
	public NetworkFailureException(String message) {
		super(message);
	}
}
