/*
 * Holds one program trigger: a type, either the distance or the time constant, and an int value,
 * plus an id that stays -1 until setId assigns one.
 */
package com.welvavex.outdoors.gpsapp.dao;

public class ProgramTrigger {
	public static final int DISTANCE_TRIGGER = 0;
	public static final int TIME_TRIGGER = 1;

	private int id = -1;
	private int triggerType;
	private int triggerValue;

	/**
	 * The constructor does not check that the type is one of the two constants.
	 */
	public ProgramTrigger(int triggerType, int triggerValue) {
		this.triggerType = triggerType;
		this.triggerValue = triggerValue;
	}

	public int getId() {
		return this.id;
	}

	public int getTriggerType() {
		return this.triggerType;
	}

	public int getTriggerValue() {
		return this.triggerValue;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTriggerType(int triggerType) {
		this.triggerType = triggerType;
	}

	public void setTriggerValue(int triggerValue) {
		this.triggerValue = triggerValue;
	}
}
