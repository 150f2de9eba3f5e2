/*
 * Plain text setting that passes strings straight through the base cache and store; isEmpty counts
 * both null and the zero-length string as empty.
 */
package com.welvavex.mobile.config;

public class ConfigurationSetting extends ConfigurationItem {

	public ConfigurationSetting(String name, String defaultValue) {
		super(name, defaultValue);
	}
	
	public ConfigurationSetting(String name, String defaultValue, boolean persist) {
		super(name, defaultValue, persist);
	}

	public String get() {
		return getStringValue();
	}

	public void set(String val) {
		setStringValue(val);
	}
	
	public boolean isEmpty(){
		return this.get() == null || this.get().length() == 0;
	}
}
