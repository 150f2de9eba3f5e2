/*
 * Checked exception that holds only a caller-supplied message, returned unchanged by getMessage.
 */
package com.welvavex.mobile.config;

public class ConfigurationException extends Exception {
	private static final long serialVersionUID = 6146329979639307393L;
	private String message;

	public ConfigurationException(String message) {
		this.message = message;
	}
	
	@Override
	public String getMessage() {
		return message;
	}
}
