/*
 * Numeric setting that keeps its default and every written value as decimal text, and parses that
 * text on each read into the type the caller asks for. Reads never throw: text that does not parse
 * as the requested type yields 0, or -255 for getLong.
 */
package com.welvavex.mobile.config;

public class ConfigurationNumber extends ConfigurationItem {

	public ConfigurationNumber(String name, short defaultValue) {
		this(name, defaultValue, true);
	}
	
	public ConfigurationNumber(String name, short defaultValue, boolean persist) {
		super(name, String.valueOf(defaultValue), persist);
	}
	
	public ConfigurationNumber(String name, int defaultValue) {
		this(name, defaultValue, true);
	}
	
	public ConfigurationNumber(String name, int defaultValue, boolean persist) {
		super(name, String.valueOf(defaultValue), persist);
	}
	
	public ConfigurationNumber(String name, long defaultValue) {
		this(name, defaultValue, true);
	}
	
	public ConfigurationNumber(String name, long defaultValue, boolean persist) {
		super(name, String.valueOf(defaultValue), persist);
	}
	
	public ConfigurationNumber(String name, double defaultValue) {
		this(name, defaultValue, true);
	}
	
	public ConfigurationNumber(String name, double defaultValue, boolean persist) {
		super(name, String.valueOf(defaultValue), persist);
	}
	
	/**
	 * A value written as a wider type can fail here: set(70000) reads back through getShort as 0,
	 * and set(2.5) reads back through getInt as 0 because "2.5" is not integer text.
	 */
	public short getShort() {
		short retVal = 0;
		try {
			retVal = Short.parseShort(getStringValue());
		} catch (Throwable e) {
			// unparsable value falls back to 0
		}
		return retVal;
	}
	
	public int getInt() {
		int retVal = 0;
		try {
			retVal  = Integer.parseInt(getStringValue());
		} catch (Throwable e) {
			// unparsable value falls back to 0
		}
		return retVal;
	}

	public long getLong() {
		long retVal = -255;
		try {
			retVal = Long.parseLong(getStringValue());
		} catch (Throwable e) {
			// unparsable value falls back to -255
		}
		return retVal;
	}
	
	/**
	 * Integer text also parses here, so set(7) reads back as 7.0.
	 */
	public double getDouble() {
		double retVal = 0;
		try {
			retVal = Double.parseDouble(getStringValue());
		} catch (Throwable e) {
			// unparsable value falls back to 0
		}
		return retVal;
	}

	public void set(short val) {
		setStringValue(String.valueOf(val));
	}
	
	public void set(int val) {
		setStringValue(String.valueOf(val));
	}
	
	public void set(long val) {
		setStringValue(String.valueOf(val));
	}
	
	public void set(double val) {
		setStringValue(String.valueOf(val));
	}
}
