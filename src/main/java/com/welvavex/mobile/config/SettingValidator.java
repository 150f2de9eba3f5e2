package com.welvavex.mobile.config;

public interface SettingValidator {

	/**
	 * Returns false to reject the value; getErrorMessage then gives the reason.
	 */
	public boolean validate(ConfigurationItem s, Object value);
	
	/**
	 * Retrieve the most recent error message string.
	 */
	public String getErrorMessage();
}
