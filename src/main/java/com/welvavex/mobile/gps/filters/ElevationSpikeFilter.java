package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * Discards fixes whose altitude changed more than allowed for the time elapsed
 * since the last accepted fix and returns GpsFixData.FIX_NOT_UPDATED for them.
 * After MAX_BAD rejected fixes the reference altitude is moved to the latest
 * fix. A fix with an acceptable altitude change resets the internal counter.
 */
public class ElevationSpikeFilter implements GpsFixFilter {

	// number of rejected fixes before the reference altitude is moved
	private static final int MAX_BAD = 3;

	private float lastAlt;
	private long lastTimeStamp;
	private boolean initilized;

	private int badAltCount;

	public ElevationSpikeFilter() {
		reset();
	}

	@Override
	public GpsFixData getFilteredFix(GpsFixData fix) {

		if (!initilized) {
			lastAlt = fix.getAltitude();
			lastTimeStamp = fix.getTimestamp();
			initilized = true;
		} else {
			// allowed altitude change since the last accepted fix
			if (Math.abs(fix.getAltitude() - this.lastAlt) > (fix.getTimestamp() - lastTimeStamp) * 135L / 1000L) {
				// The reference moves on the fourth straight reject, and that fix is still
				// rejected. The count stays at MAX_BAD, so each later spike moves the reference
				// until a good fix resets it.
				if (badAltCount < MAX_BAD) {
					badAltCount++;
				} else {
					lastAlt = fix.getAltitude();
					lastTimeStamp = fix.getTimestamp();
				}
				return GpsFixData.FIX_NOT_UPDATED;
			}
			lastAlt = fix.getAltitude();
			lastTimeStamp = fix.getTimestamp();
			// we received good data to reset the counter
			if (badAltCount != 0)
				badAltCount = 0;
		}
		return fix;
	}

	@Override
	public void reset() {
		this.initilized = false;
		this.badAltCount = 0;
	}
}
