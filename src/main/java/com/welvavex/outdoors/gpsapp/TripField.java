package com.welvavex.outdoors.gpsapp;

/**
 * One statistic of the trip computer: id, long and short name, and its current value with its
 * unit label.
 */
public class TripField {

	/**
	 * Shown when no value is available.
	 */
	public static String BLANK = "----";

	private int id;
	private String name;
	private String shortName;
	private String value = BLANK;
	private String unitLabel = "";
	private boolean available = true;

	public TripField(int id, String name, String shortName) {
		this.id = id;
		this.name = name;
		this.shortName = shortName;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	public String getValue() {
		return value;
	}

	public String getUnitLabel() {
		return unitLabel;
	}

	/**
	 * A value that carries its unit in its text, so the unit label is cleared.
	 */
	public void setValue(String value) {
		setValue(value, "");
	}

	public void setValue(String value, String unitLabel) {
		this.value = value;
		this.unitLabel = unitLabel;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	/**
	 * The name, as the trip computer's list of statistics shows each field.
	 */
	@Override
	public String toString() {
		return name;
	}
}
