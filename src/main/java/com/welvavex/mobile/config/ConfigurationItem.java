/*
 * Base for named settings held as strings: each instance registers itself with
 * ConfigurationManager when built, reads lazily from persisted storage with the default as
 * fallback, and caches the result in value. Writes update the cache and, for persisting items, the
 * store; setValue changes only the cache.
 */
package com.welvavex.mobile.config;

public abstract class ConfigurationItem {
	protected String value;
	protected String name;
	protected String defaultValue;
	private boolean persist;

	public ConfigurationItem(String name, String defaultValue) {
		this(name, defaultValue, true);
	}

	public ConfigurationItem(String name, String defaultValue, boolean persist) {
		this.name = name;
		this.defaultValue = defaultValue;
		this.persist = persist;
		value = null;
		ConfigurationManager.registerConfigurationItem(name, this);
	}

	/**
	 * Lazily loads and caches a local copy of the setting
	 */
	protected String getStringValue() {
		// A null cache means not yet loaded, so writing null through setStringValue also makes the
		// next read reload from storage or the default.
		if (value == null) {
			String persistedValue = null;
			persistedValue = ConfigurationManager.getPersistedValue(name);
			if (persistedValue != null)
				value = persistedValue;
			else
				value = defaultValue;
		}
		return value;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public boolean isInPersistantMemory() {
		return persist && ConfigurationManager.getPersistedValue(name) != null;
	}

	public void setStringValue(String val) {
		value = val;
		if (persist) {
			ConfigurationManager.getInstance().persistValue(name, val);
		}
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Clear the registered setting from storage and reset the in-memory value
	 * to the default.
	 */
	public void clearSetting() {
		value = defaultValue;
		ConfigurationManager.getInstance().removeSetting(name);
	}

	public String toString() {
		return getStringValue();
	}

	public void setValue(String val) {
		value = val;
	}

}
