/*
 * Text setting whose set consults the validator first and, on rejection, throws with the
 * validator's message without touching the cache or the store.
 */
package com.welvavex.mobile.config;

public class ValidatedConfigurationSetting extends ConfigurationItem {

	private SettingValidator validator;

	public ValidatedConfigurationSetting(String name, String defaultValue,
			SettingValidator validator) {
		super(name, defaultValue);
		this.validator = validator;
	}

	public void set(String val) throws ConfigurationException {
		if (!validator.validate(this, val))
			throw new ConfigurationException(validator.getErrorMessage());
		setStringValue(val);
	}

	public String get() {
		return getStringValue();
	}
}
