/*
 * Switches the unit-system setting between english and metric, and checks the distance, elevation
 * and speed that UnitFormatter returns, plus one temperature conversion. The setting captured when
 * the test was constructed is restored afterwards.
 */
package com.welvavex.outdoors.gpsapp.util;

import static org.junit.Assert.assertEquals;

import com.welvavex.mobile.config.ConfigurationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Distances (metres), elevations (metres) and speeds (km/h) in the unit system the user picked in the settings. */
@RunWith(RobolectricTestRunner.class)
public class UnitFormatterTest {

	private final String system = ConfigurationManager.unitSystem.get();

	@After
	public void restore() {
		ConfigurationManager.unitSystem.set(system);
	}

	@Test
	public void valuesFollowTheChosenUnitSystem() {
		ConfigurationManager.unitSystem.set("english");
		UnitFormatter formatter = new UnitFormatter();
		assertEquals(1.0, formatter.getDistanceInCurrentUnit(1609.344), 1e-9);
		// 1000 m is 3280.84 ft and 10 km/h is 6.21 mph, so the expected 3280.8 and 6.2 at a 1e-9
		// tolerance mean results are rounded to one decimal.
		assertEquals(3280.8, formatter.getElevationValueInCurrentUnits(1000), 1e-9);
		assertEquals(6.2, formatter.getSpeedInCurrentUnit(10), 1e-9);

		ConfigurationManager.unitSystem.set("metric");
		formatter.initOrUpdateToPreferedUnits();
		// 1609.344 m comes back as 1.61 km, rounded to two decimals.
		assertEquals(1.61, formatter.getDistanceInCurrentUnit(1609.344), 1e-9);
		assertEquals(1000.0, formatter.getElevationValueInCurrentUnits(1000), 1e-9);
		assertEquals(10.0, formatter.getSpeedInCurrentUnit(10), 1e-9);
		assertEquals(68.0, UnitFormatter.convertTemperature("metric", "english", 20), 1e-9);
	}
}
