package com.welvavex.mobile.config;

/**
 * Needed to make sure a yes/no value comes out of persisted storage properly
 * and ensure existence of persisted settings in the system
 * 
 */
public class ConfigurationFlag extends ConfigurationItem {

	public ConfigurationFlag(String name, boolean defaultValue) {
		// This constructor always persists.
		super(name, String.valueOf(defaultValue), true);
	}

	public ConfigurationFlag(String name, boolean defaultValue, boolean persist) {
		super(name, String.valueOf(defaultValue), persist);
	}

	public boolean get() {
		String value = getStringValue();
		// Only the exact text "true" reads as true; null, "TRUE" or any other text reads as false.
		return Boolean.TRUE.toString().equals(value);
	}

	public void set(boolean val) {
		setStringValue(String.valueOf(val));
	}

	public void toggle() {
		set(!get());
	}
}
