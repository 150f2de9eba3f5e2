/*
 * Plots speed, converted from kilometers per hour into the configured unit system, against either
 * raw position time or distance converted from meters.
 */
package com.welvavex.outdoors.gpsapp;

import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

public class SpeedProfile extends Profile {

	public SpeedProfile() {
		super();
		defaultXScale = .1;
		defaultYScale = 1.0;
		// Speed ticks grow in steps of 5 display units, starting from a step of 1.
		yAxisInterval = 5;
	}

	@Override
	public String getTitle() {
		return ResourceManager.getString("speed");
	}

	@Override
	public String getXUnit() {
		// Over time the x axis carries no unit label.
		return overTime ? "" : GeodeticUtil.getUnitsForLongDistance(unitSystem);
	}

	@Override
	public String getYUnit() {
		return GeodeticUtil.getUnitsForSpeed(unitSystem);
	}

	@Override
	public double getXValue(GpsPosition position) {
		if (overTime) {
			return position.getTime();
		} else {
			String lengthUnit = GeodeticUtil.getUnitsForLongDistance(unitSystem);
			return GeodeticUtil.convert(position.getDistance(), GeodeticUtil.meters, lengthUnit);
		}
	}

	@Override
	public double getYValue(GpsPosition position) {
		String speedUnit = GeodeticUtil.getUnitsForSpeed(unitSystem);
		return GeodeticUtil.convert(position.getGpsFixData().getSpeed(), GeodeticUtil.kilometersPerHour, speedUnit);
	}

	@Override
	public boolean hasYValue(GpsPosition position) {
		// Positions without a speed fix are skipped by the drawing loop.
		return position.getGpsFixData().hasSpeed();
	}
}
