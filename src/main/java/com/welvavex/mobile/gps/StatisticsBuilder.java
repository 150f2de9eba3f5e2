/*
 * Keeps trip statistics from each fix passed to positionChanged, skipping BAD_FIX. It adds
 * distance only once the fix has moved more than 10 from the last counted position. It adds time
 * only while the reported speed is non-zero. It derives the average speed from distance over time,
 * capped by the largest plausible speed seen. All state starts from resetStatistics, which the
 * constructor calls.
 */
package com.welvavex.mobile.gps;

import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.filters.OutOfBoundGpsDataFilter;

public class StatisticsBuilder implements LocationListener {

	double averageSpeed;
	double maxSpeed;
	long travelDistance;
	long travelTime;
	long lastTimestamp;
	int lastValidDirection;

	/**
	 * Anchor for distance: it moves only when a fix lies more than 10 away. Small jitter therefore
	 * never adds up, while steady motion is counted once it passes the threshold; for example,
	 * fixes 4 apart add 12 on the third fix.
	 */
	GpsFixData lastDistancePosition = null;

	public StatisticsBuilder() {
		resetStatistics();

	}

	public void resetStatistics() {
		lastTimestamp = -1;
		averageSpeed = 0;
		maxSpeed = 0;
		travelDistance = 0;
		travelTime = 0;
		lastDistancePosition = null;
	}

	public double getAverageSpeed() {
		return averageSpeed;
	}

	public double getMaxSpeed() {
		return maxSpeed;
	}

	public long getTravelDistance() {
		return travelDistance;
	}

	public long getTravelTime() {
		return travelTime;
	}

	@Override
	public void positionChanged(GpsFixData position) {
		if ((position != GpsFixData.BAD_FIX)) {
			if (lastDistancePosition != null) {
				if (GeodeticUtil.getDistance(lastDistancePosition, position) > 10) {
					travelDistance += GeodeticUtil.getDistance(position,
							lastDistancePosition);
					lastDistancePosition = position;
				}
			} else
				lastDistancePosition = position;

			if (position.getSpeed() != 0.0f) {
				long deltaTime = 0;
				// lastTimestamp of -1 means no earlier fix, so the first moving fix adds no time.
				// After that, the gap since the previous good fix is counted, whatever that fix's
				// speed.
				if (lastTimestamp != -1) {
					deltaTime = System.currentTimeMillis() - lastTimestamp;
				}
				if ((position.getSpeed() > maxSpeed)
						&& position.getSpeed() < OutOfBoundGpsDataFilter.MAX_SPEED) {
					maxSpeed = position.getSpeed();
				}
				if (travelDistance > 0 && travelTime > 0) {
					// Distance per millisecond times 3600, which turns metres per millisecond into
					// km/h. travelTime here does not yet include the current deltaTime, which is
					// added afterwards.
					double tempAvgSpeed = (double) travelDistance
							/ (double) travelTime * 3600;
					// Only set the averageSpeed if it does not exceed the
					// maximum speed seen so far.
					if (tempAvgSpeed <= maxSpeed) {
						averageSpeed = tempAvgSpeed;
					}
				}

				travelTime += deltaTime;
			}
			lastTimestamp = System.currentTimeMillis();
		}
	}

	public void rawPositionChanged(GpsFixData position) {

	}

	@Override
	public void gpsStatusChange(int status, long statusTimeStamp) {

	}

}
