package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.outdoors.gpsapp.dao.ProgramTrigger;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A workout that cycles through a list of lap triggers, firing when the current lap distance or
 * time reaches the active trigger.
 */
public class ProgramWorkout
{

	public static final int PROGRAM_MILE_SPLIT = 1;
	public static final int PROGRAM_KM_SPLIT = 2;
	public static final int PROGRAM_81_SPLIT = 3;
	public static final int PROGRAM_51_SPLIT = 4;

	private int id = -1;
	private String name;
	private Vector<ProgramTrigger> currentTriggers;
	private ProgramTrigger currentTrigger;
	/**
	 * Names are looked up from resources once, when the class loads.
	 */
	private static Hashtable<Integer, String> programNames = new Hashtable<Integer, String>(4);
	static
	{
		programNames.put(new Integer(PROGRAM_MILE_SPLIT), ResourceManager.getString("mileSplits"));
		programNames.put(new Integer(PROGRAM_KM_SPLIT), ResourceManager.getString("kmSplits"));
		programNames.put(new Integer(PROGRAM_81_SPLIT), ResourceManager.getString("eightMinOneMin"));
		programNames.put(new Integer(PROGRAM_51_SPLIT), ResourceManager.getString("fiveMinOneMin"));
	}

	public ProgramWorkout(String name, Vector<ProgramTrigger> triggers)
	{
		super();
		this.name = name;
		this.currentTriggers = triggers;
	}

	public static String getProgramName(int programType)
	{
		// Returns null for an unknown program type.
		return programNames.get(new Integer(programType));
	}

	public static Vector<ProgramTrigger> getPredefinedTriggers(int programType)
	{
		// An unknown program type yields an empty vector.
		Vector<ProgramTrigger> predefinedTriggers = new Vector<ProgramTrigger>();

		// trigger type 0 is distance in meters, type 1 is time in seconds
		switch (programType)
		{
			case ProgramWorkout.PROGRAM_MILE_SPLIT:
				// 1609 truncates the 1609.344 m mile, so each mile split is about 0.34 m short.
				ProgramTrigger mtrigger = new ProgramTrigger(ProgramTrigger.DISTANCE_TRIGGER, 1609); // meters per mile
				predefinedTriggers.addElement(mtrigger);
			break;

			case ProgramWorkout.PROGRAM_KM_SPLIT:
				ProgramTrigger ktrigger = new ProgramTrigger(ProgramTrigger.DISTANCE_TRIGGER, 1000); // meters per KM
				predefinedTriggers.addElement(ktrigger);
			break;

			// Alternates a 480 s trigger with a 60 s trigger.
			case ProgramWorkout.PROGRAM_81_SPLIT:
				ProgramTrigger trigger81_1 = new ProgramTrigger(ProgramTrigger.TIME_TRIGGER, 480);
				ProgramTrigger trigger81_2 = new ProgramTrigger(ProgramTrigger.TIME_TRIGGER, 60);
				predefinedTriggers.addElement(trigger81_1);
				predefinedTriggers.addElement(trigger81_2);
			break;

			case ProgramWorkout.PROGRAM_51_SPLIT:
				ProgramTrigger trigger51_1 = new ProgramTrigger(ProgramTrigger.TIME_TRIGGER, 300);
				ProgramTrigger trigger51_2 = new ProgramTrigger(ProgramTrigger.TIME_TRIGGER, 60);
				predefinedTriggers.addElement(trigger51_1);
				predefinedTriggers.addElement(trigger51_2);
			break;
		}

		return predefinedTriggers;
	}

	/**
	 * @return the id
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return the triggers
	 */
	public Vector<ProgramTrigger> getTriggers()
	{
		return currentTriggers;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id)
	{
		this.id = id;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/*
	 * Compare the current amount value of the current trigger criteria type (current distance or current time) with program
	 * trigger value and return true if current amount value is greater or equal than trigger value, if it is --> set the next
	 * trigger value of the Vector triggers as current trigger.
	 */
	public boolean checkProgramStatus(Trip currentTrip)
	{
		double currentAmount = 0;
		boolean isTriggered = false;

		// Starts lazily from the first trigger. currentTriggers must be non-empty or elementAt(0)
		// throws.
		if (this.currentTrigger == null)
		{
			this.currentTrigger = currentTriggers.elementAt(0);
		}

		// Any trigger type other than 0 or 1 compares 0 against the value, so it fires only when
		// the value is 0 or less.
		if (this.currentTrigger.getTriggerType() == ProgramTrigger.DISTANCE_TRIGGER)
		{
			currentAmount = currentTrip.getCurrentLapDistance();
		}
		else if (this.currentTrigger.getTriggerType() == ProgramTrigger.TIME_TRIGGER)
		{
			currentAmount = currentTrip.getCurrentLapTime();
		}
		// trigger value reached --> set the next one.
		if (currentAmount >= this.currentTrigger.getTriggerValue())
		{
			isTriggered = true;
		}

		if (isTriggered)
		{
			// Wraps around; e.g. with 480 s and 60 s triggers, after index 1 fires the next
			// trigger is index 0 again.
			int nextIndex = (currentTriggers.indexOf(this.currentTrigger) + 1) % currentTriggers.size();
			this.currentTrigger = currentTriggers.elementAt(nextIndex);
		}
		return isTriggered;
	}
}
