/*
 * Checks the trip computer's fields. After ActivityManager and the Android field manager are
 * initialised, Trip.updateFields pushes a hiking trip's totals into the shared fields that
 * TripFieldManager holds, and these are read back as formatted text with unit labels; the field
 * list must be sorted by name. The second test stores field sets for two activities, initialises
 * ActivityManager again, and checks both sets survive, the empty one included.
 */
package com.welvavex.outdoors.gpsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvavex.outdoors.gpsapp.android.AndroidTripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TripComputerFieldsTest {

	@Test
	public void fieldsShowTheTripsValuesWithTheirUnits() {
		ActivityManager.init();
		AndroidTripFieldManager.init(RuntimeEnvironment.getApplication());
		Trip trip = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		// Read as metres: 1500 / 1609.344 ≈ 0.932, shown as "0.93" mi.
		trip.setTotalDistance(1500);
		// 3725 s = 3600 + 120 + 5, shown as "1:02:05", with no unit label.
		trip.setTotalTime(3725);

		// The values are read below from TripFieldManager, not from the trip.
		Trip.updateFields(trip);

		// imperial units by default
		TripField distance = TripFieldManager.getFieldById(TripFieldManager.DISTANCE_ID);
		assertEquals("0.93", distance.getValue());
		assertEquals("mi", distance.getUnitLabel());
		TripField time = TripFieldManager.getFieldById(TripFieldManager.TOTAL_TIME_ID);
		assertEquals("1:02:05", time.getValue());
		assertEquals("", time.getUnitLabel());
		// the computer lists its fields by name
		Vector<TripField> fields = TripFieldManager.getFields();
		// Compares neighbours only, so a list of zero or one field passes.
		for (int i = 1; i < fields.size(); i++) {
			assertTrue(fields.get(i - 1).getName().compareTo(fields.get(i).getName()) <= 0);
		}
	}

	@Test
	public void anActivityWithNoFieldsLeavesEveryActivitysFieldsReadable() {
		ActivityManager.init();
		AndroidTripFieldManager.init(RuntimeEnvironment.getApplication());
		ActivityManager.getActivityById(ActivityManager.HIKING_ID).setFields(new Vector<TripField>());
		Vector<TripField> biking = new Vector<TripField>();
		biking.add(TripFieldManager.getFieldById(TripFieldManager.DISTANCE_ID));
		ActivityManager.getActivityById(ActivityManager.MTN_BIKING_ID).setFields(biking);

		// Initialising again must keep what was stored, so the empty hiking set reads back as 0
		// fields and biking as its one distance field.
		ActivityManager.init();
		assertEquals(0, ActivityManager.getActivityById(ActivityManager.HIKING_ID).getFields().size());
		Vector<TripField> stored = ActivityManager.getActivityById(ActivityManager.MTN_BIKING_ID).getFields();
		assertEquals(1, stored.size());
		assertEquals(TripFieldManager.DISTANCE_ID, stored.get(0).getId());
	}
}
