package com.welvavex.mobile.config;

public class ConfigurationInteger extends ConfigurationItem {

	public ConfigurationInteger(String name, long defaultValue) {
		this(name, defaultValue, true);
	}

	public ConfigurationInteger(String name, long defaultValue, boolean persist) {
		super(name, String.valueOf(defaultValue), persist);
	}

	public long get() {
		// -255 is returned when the stored text is missing or is not a long.
		long retVal = -255;
		try {
			retVal = Long.parseLong(getStringValue());
		} catch (Exception e) {
			// unparsable value falls back to -255
		}
		return retVal;
	}

	public void set(long val) {
		setStringValue(String.valueOf(val));
	}

	/**
	 * Convenience method that increments Setting, persists, and returns the new
	 * value
	 */
	public long getNextValue() {
		set(get() + 1);
		// Re-reads the value just written and cached by set.
		return get();
	}
}
