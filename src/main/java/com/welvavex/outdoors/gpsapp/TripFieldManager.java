/*
 * Static registry of trip display fields keyed by the numeric ids below, kept sorted by name.
 * setFields installs and sorts the list. The lookups and setters then find a field by linear
 * search and write its value. resetAllValues blanks every value.
 */
package com.welvavex.outdoors.gpsapp;

import com.welvavex.mobile.util.Comparator;
import com.welvavex.mobile.util.Sort;

import java.util.Vector;

public class TripFieldManager {

	/**
	 * Orders fields by case-sensitive lexical comparison of their names.
	 */
	private static class FieldComparator implements Comparator {

		public int compareTo(Object object1, Object object2) {
			int comp = 0;
			String name1 = ((TripField) object1).getName();
			String name2 = ((TripField) object2).getName();
			comp = name1.compareTo(name2);
			return comp;
		}

	}

	/*
	 * Id's Begin with Totals and Averages
	 */
	public static final int TOTAL_TIME_ID = 1;
	public static final int RESTING_TIME_ID = 2;
	public static final int ACTIVE_TIME_ID = 3;
	public static final int UNACCOUNTED_TIME_ID = 4;
	public static final int SPEED_ID = 5;
	public static final int PACE_ID = 6;
	public static final int AVG_SPEED_ID = 7;
	public static final int AVG_PACE_ID = 8;
	public static final int MAX_SPEED_ID = 9;
	public static final int CALORIES_ID = 10;
	public static final int DISTANCE_ID = 11;
	public static final int ACTIVE_DISTANCE_ID = 12;

	/*
	 * Id's Continue with Laps Fields
	 */
	public static final int LAP_TIME_ID = 13;
	public static final int LAP_DISTANCE_ID = 14;
	public static final int ACTIVE_LAP_DISTANCE_ID = 15;
	public static final int LAP_AVG_SPEED_ID = 16;
	public static final int PREV_LAP_TIME_ID = 17;
	public static final int PREV_LAP_DISTANCE_ID = 18;
	public static final int PREV_LAP_AVG_SPEED_ID = 19;
	public static final int LAP_COUNT_ID = 20;

	/*
	 * Id's Continue with Elevation
	 */
	public static final int ELEVATION_ID = 21;
	public static final int ELEVATION_GAIN_ID = 22;
	public static final int ELEVATION_LOSS_ID = 23;
	public static final int ELEVATION_CHANGE_ID = 24;

	/*
	 * Id's Continue with Position
	 */
	public static final int DIRECTION_ID = 25;
	public static final int TRACK_POINTS_ID = 26;
	public static final int TIME_OF_DAY_ID = 27;
	public static final int DIST_NEXT_POINT_ID = 28;
	public static final int DIR_NEXT_POINT_ID = 29;
	public static final int BEAR_NEXT_POINT_ID = 30;
	public static final int DIST_TO_END_ID = 31;
	public static final int LOCATION_ID = 32;
	public static final int HEADING_ID = 33;
	public static final int ROUTE_POINTS = 34;

	/*
	 * Miscelaneous Fields
	 */
	public static final int ELEVATION_GAIN_LOSS_ID = 35;
	public static final int MODE_ID = 36;
	public static final int ACCURACY_ID = 37;

	/**
	 * Shared by all callers; holds whatever vector setFields was last given.
	 */
	protected static Vector<TripField> fields = new Vector<TripField>();

	public static TripField getFieldById(int id) {
		TripField field = null;
		for (int i = 0; i < fields.size(); i++) {
			if (fields.elementAt(i).getId() == id) {
				field = fields.elementAt(i);
				break;
			}
		}
		// An unknown id yields a fresh placeholder with id -1 rather than null, so callers never
		// need a null check.
		if (field == null) {
			field = new TripField(-1, "", "");
		}
		return field;
	}

	public static boolean setValueForField(int id, String value, String units) {
		TripField field = getFieldById(id);
		// Because getFieldById never returns null, an unknown id writes into the discarded
		// placeholder and still returns true.
		if (field != null) {
			field.setValue(value, units);
			return true;
		}
		return false;
	}

	public static boolean setValueForField(int id, String value) {
		TripField field = getFieldById(id);
		if (field != null) {
			field.setValue(value);
			return true;
		}
		return false;
	}

	public static void resetAllValues() {
		for (int i = 0; i < fields.size(); i++) {
			// Every field shows four dashes until a new value arrives.
			fields.elementAt(i).setValue("----");
		}
	}

	public static void setFields(Vector<TripField> fields) {
		// Sorts the caller's vector in place and keeps that same instance, so later changes by the
		// caller show up here.
		Sort.sort(fields, new FieldComparator());
		TripFieldManager.fields = fields;
	}

	public static Vector<TripField> getFields() {
		return fields;
	}

}
