/*
 * Refreshes the realtime trip display fields once a second from the latest GPS fix. updateLocation
 * stores the fix. A single-thread scheduler then runs updateRealtimeFields, which writes speed,
 * pace, elevation, heading, direction and time of day, and then location, mode and accuracy, into
 * TripFieldManager before calling the optional finish callback. The stored fix and formatter are
 * read by the scheduler thread while callers may replace them from other threads.
 */
package com.welvavex.outdoors.gpsapp.tracking;

import android.util.Log;

import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FieldsUpdater {
	/**
	 * Created lazily on the first getInstance call and reused afterwards.
	 */
	private static FieldsUpdater instance;
	private ScheduledFuture<?> refreshTask;
	private ScheduledThreadPoolExecutor periodicRefresher = new ScheduledThreadPoolExecutor(1);
	private Runnable onFieldsUpdateFinishTask;
	private GpsFixData currentPosition;
	private UnitFormatter unitFormatter;
	
	private FieldsUpdater () {
	}
	
	public static FieldsUpdater getInstance() {
		if (instance == null) {
			instance = new FieldsUpdater();
		}
		return instance;
	}
	
	public void start() {
		// Schedules only when no task exists or the previous one has finished, so repeated calls
		// do not stack timers; the first run is immediate, then one runs every second.
		if(refreshTask == null || refreshTask.isDone()){	
			refreshTask = periodicRefresher.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					// The catch keeps the timer alive, because with scheduleAtFixedRate a single
					// thrown exception would suppress all later runs.
					try {
						updateRealtimeFields();
						if (onFieldsUpdateFinishTask != null) {
							onFieldsUpdateFinishTask.run();
						}
					} catch (Exception e) {
						Log.w("FieldsUpdater", "Error updating realtime fields", e);
					}
				}
			}, 0, 1, TimeUnit.SECONDS);
		}
	}
	
	public void stop() {
		if(refreshTask != null) {
			if (!refreshTask.isDone()) {	
				// Cancels without interrupting a run already in progress; clearing the reference
				// lets a later start schedule a fresh task.
				refreshTask.cancel(false);
			}
			refreshTask = null;
		}
	}
	
	
	/**
	 * setOnFieldsPeriodicUpdateFinishTask - set the Runnable to invoke after fields have been updated
	 * and start the periodic updates. Passing null stops the periodic updates.
	 * @param onFieldsUpdateFinishTask
	 */
	public void setOnFieldsPeriodicUpdateFinishTask(Runnable onFieldsUpdateFinishTask) {
		this.onFieldsUpdateFinishTask = onFieldsUpdateFinishTask;
		if (onFieldsUpdateFinishTask != null) {
			start();
		} else {
			stop();
		}
	}

	public void updateLocation(GpsFixData newLocation) {
		this.currentPosition = newLocation;
	}
	
	public void updateRealtimeFields() {
		// speed
		unitFormatter = new UnitFormatter();

		// Speed shows blank when the fix carries no speed; pace is also blanked when the speed is
		// zero.
		if(hasSpeed())
			TripFieldManager.setValueForField(TripFieldManager.SPEED_ID, unitFormatter.getSpeedValueWithoutUnit(getSpeed()), unitFormatter.getSpeedUnits());
		else
			TripFieldManager.setValueForField(TripFieldManager.SPEED_ID, TripField.BLANK);
		// pace
		if (hasPace()) {
			TripFieldManager.setValueForField(TripFieldManager.PACE_ID, unitFormatter.getPaceValueWithoutUnit(getPace()), unitFormatter.getPaceUnits());
		} else {
			TripFieldManager.setValueForField(TripFieldManager.PACE_ID, TripField.BLANK);
		}
		// Without a fix, elevation and heading fall back to 0 and are still displayed; heading and
		// direction receive the same value.
		TripFieldManager.setValueForField(TripFieldManager.ELEVATION_ID, unitFormatter.getElevationValueWithoutUnit(getElevation()), unitFormatter.getElevationUnits());
		TripFieldManager.setValueForField(TripFieldManager.HEADING_ID, unitFormatter.getDirectionValue(getHeading()));
		TripFieldManager.setValueForField(TripFieldManager.DIRECTION_ID, unitFormatter.getDirectionValue(getHeading()));
		TripFieldManager.setValueForField(TripFieldManager.TIME_OF_DAY_ID, DateTime.getTimeOfDay(false));
		// Passes false so the formatter just created above is reused.
		updateLocationTripField(false);
	}
	
	public void updateLocationTripField(boolean recreateUnitFormatter) {
		// A formatter is also built here when this is called before any periodic refresh has run.
		if (recreateUnitFormatter || unitFormatter == null) {
			unitFormatter = new UnitFormatter();
		}
		if (currentPosition != null) {
			TripFieldManager.setValueForField(TripFieldManager.LOCATION_ID, currentPosition.formatLocationWithCurrentLocationFormat());
		} else {
			TripFieldManager.setValueForField(TripFieldManager.LOCATION_ID, TripField.BLANK);
		}
		if (currentPosition != null && currentPosition.isModeAvailable()) {
			TripFieldManager.setValueForField(TripFieldManager.MODE_ID, PrecisionLocation.getModeForValue((int)currentPosition.getMode()).toString());
		} else {
			TripFieldManager.setValueForField(TripFieldManager.MODE_ID, TripField.BLANK);
		}
		// Accuracy divided by 1000 is passed as kilometres, and the formatter chooses the display
		// value and unit.
		if (currentPosition != null && currentPosition.hasLatLonAccuracy()) {
			//update accuracy (in km)
			String[] distance = unitFormatter.getDisplayDistanceValueAndUnit(currentPosition.getLatLonAccuracy()/1000.0);
			TripFieldManager.setValueForField(TripFieldManager.ACCURACY_ID, distance[0], distance[1]);
		} else {
			TripFieldManager.setValueForField(TripFieldManager.ACCURACY_ID, TripField.BLANK);
		}
	}
	
	private double getSpeed() {
		if (currentPosition != null && hasSpeed()) {
			return currentPosition.getSpeed();
		}
		else {
			return 0;
		}
	}

	private boolean hasSpeed() {
		return (currentPosition != null && currentPosition.hasSpeed());
	}

	private float getElevation() {
		return currentPosition == null ? 0 : currentPosition.getAltitude();
	}

	private int getHeading() {
		return currentPosition == null ? 0 : currentPosition.getHeading();
	}

	/**
	 * Return pace in seconds per km
	 */
	private double getPace() {
		double pace = 0;
		if (hasPace()) {
			try {
				double speed = getSpeed();
				// For example, speed 10 gives 3600 / 10 = 360 seconds, which is six minutes per
				// km.
				pace = (1 / speed) * 3600; // get seconds for 1 kilometer
			
			} catch (Exception e) {
			}
		}
		return pace;
	}

	private boolean hasPace() {
		// Excluding zero speed keeps getPace from dividing by zero.
		return hasSpeed() && (getSpeed()!=0);
	}
}
