package com.welvavex.mobile.android.gps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.location.LocationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.Priority;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.utilities.AndroidCompassHelper;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;

import java.util.ArrayList;

/**
 * Location provider on Android's location service. Fixes of the GPS and network providers, and of
 * the mock provider of ActivityRecorder ("GpsMockProvider", fed from assets/mock_gps_data.csv) when
 * it exists, go through the filter chain to the listeners.
 * <p>
 * Track modes are held per owner: 0 asks for power-saving updates (network, every 30 s), 1 for
 * tracking (GPS, every second). The highest retained mode is in force; with no owner left, updates
 * stop.
 */
public class AndroidLocationManager extends LocationManager implements android.location.LocationListener {

	private static final String MOCK_PROVIDER = "GpsMockProvider";
	private static final long TRACKING_INTERVAL_MS = 1000;
	private static final long POWER_SAVING_INTERVAL_MS = 30000;

	private final Context context;
	private final android.location.LocationManager androidLocationManager;

	/** Owners per track mode; the index is the mode. */
	private final ArrayList<ArrayList<Object>> retainedLists = new ArrayList<ArrayList<Object>>();
	/** The mode the updates were requested with, -1 while stopped. */
	private int currentMode = -1;

	private GeodeticCoordinate preferredLocation;

	public AndroidLocationManager() {
		context = WelvavexBaseApplication.getInstance();
		androidLocationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		retainedLists.add(new ArrayList<Object>());
		retainedLists.add(new ArrayList<Object>());
	}

	public static GpsFixData createGpsFix(Location location) {
		int accuracy = (int) location.getAccuracy();
		Bundle extras = location.getExtras();
		boolean hasSatCount = extras != null && extras.containsKey("satellites");
		GpsFixData fix = GpsFixData.create(location.getLatitude(), location.getLongitude(), (float) location.getAltitude(),
				accuracy, 0, 0, hasSatCount ? extras.getInt("satellites") : 0,
				location.hasSpeed() ? location.getSpeed() : -1.0, (int) location.getBearing(), location.getTime(),
				location.hasAccuracy() ? GpsFixData.qualityFromAccuracy(accuracy) : 0, location.hasSpeed(), hasSatCount,
				false, location.hasAccuracy(), location.hasBearing(), System.currentTimeMillis());
		fix.setProviderName(location.getProvider());
		return fix;
	}

	public static Location gpsFixData2AndroidLocation(GpsFixData fix) {
		Location location = new Location(fix.getProviderName() != null ? fix.getProviderName() : android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(fix.getLatitude());
		location.setLongitude(fix.getLongitude());
		location.setAltitude(fix.getAltitude());
		location.setTime(fix.getTimestamp());
		if (fix.hasLatLonAccuracy()) {
			location.setAccuracy(fix.getLatLonAccuracy());
		}
		if (fix.hasSpeed() && fix.getSpeed() >= 0) {
			location.setSpeed((float) fix.getSpeed());
		}
		if (fix.hasBearing()) {
			location.setBearing(fix.getHeading());
		}
		return location;
	}

	public static boolean isUsingMockLocations(Context context) {
		android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return "1".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION))
				|| lm.getAllProviders().contains(MOCK_PROVIDER);
	}

	public boolean isGPSProviderAvailableOnDevice() {
		return androidLocationManager.getAllProviders().contains(android.location.LocationManager.GPS_PROVIDER);
	}

	public boolean isGPSProviderEnabled() {
		return androidLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
	}

	public boolean isLocationEnabled() {
		return LocationManagerCompat.isLocationEnabled(androidLocationManager);
	}

	/**
	 * The settings request of a track mode, for the Play services location settings check.
	 */
	public LocationRequest getLocationRequest(int mode) {
		if (mode >= 1) {
			return new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, TRACKING_INTERVAL_MS).build();
		}
		return new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, POWER_SAVING_INTERVAL_MS).build();
	}

	/**
	 * The place chosen by the user if there is one, otherwise the device's position.
	 */
	public GeodeticCoordinate getUserLocation() {
		if (preferredLocation != null) {
			return preferredLocation;
		}
		GeodeticCoordinate fix = getFastFixPosition();
		return fix != null ? fix : getLastKnownPosition();
	}

	public void setPreferredLocation(String displayString, double latitude, double longitude, String timeZoneName) {
		preferredLocation = new GeodeticCoordinate(latitude, longitude);
	}

	/**
	 * The newest fix Android knows of any provider, or the last good fix received here.
	 */
	public GpsFixData getLastKnownPosition() {
		Location newest = null;
		try {
			for (String provider : androidLocationManager.getProviders(true)) {
				Location location = androidLocationManager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			}
		} catch (SecurityException e) {
		}
		return newest != null ? createGpsFix(newest) : getLastGoodPosition();
	}

	/**
	 * Asks for one fix and broadcasts it locally as BROADCAST_ACTION_SINGLE_SHOT_LOCATION_UPDATE.
	 */
	public void requestSingleShotLocationUpdate() {
		final String provider = isGPSProviderEnabled() ? android.location.LocationManager.GPS_PROVIDER
				: android.location.LocationManager.NETWORK_PROVIDER;
		try {
			androidLocationManager.requestSingleUpdate(provider, new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					Intent intent = new Intent(Constants.Broadcast.BROADCAST_ACTION_SINGLE_SHOT_LOCATION_UPDATE);
					intent.putExtra(Constants.Broadcast.BROADCAST_EXTRA_SINGLE_SHOT_LOCATION, location);
					intent.putExtra(Constants.Broadcast.BROADCAST_EXTRA_SINGLE_SHOT_MODE,
							(long) (android.location.LocationManager.GPS_PROVIDER.equals(location.getProvider())
									? PrecisionLocation.Mode.STANDALONE_GPS : PrecisionLocation.Mode.UNKNOWN).getIntValue());
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}

				@Override
				public void onStatusChanged(String p, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String p) {
				}

				@Override
				public void onProviderDisabled(String p) {
				}
			}, Looper.getMainLooper());
		} catch (RuntimeException e) {
			// no permission or no such provider: the caller falls back to the last good fix
		}
	}

	public void retainTrackMode(int mode, Object owner) {
		ArrayList<Object> owners = retainedLists.get(mode);
		if (!owners.contains(owner)) {
			owners.add(owner);
		}
		applyTrackMode();
	}

	public void releaseTrackMode(int mode, Object owner) {
		retainedLists.get(mode).remove(owner);
		applyTrackMode();
	}

	@Override
	public void retainLocationTrackMode(Object owner) {
		retainTrackMode(1, owner);
	}

	@Override
	public void releaseLocationTrackMode(Object owner) {
		releaseTrackMode(1, owner);
	}

	/**
	 * Drops the owners that are finished activities, which can no longer release their mode.
	 */
	public void dumpRetainedLists() {
		for (ArrayList<Object> owners : retainedLists) {
			for (int i = owners.size() - 1; i >= 0; i--) {
				Object owner = owners.get(i);
				if (owner instanceof Activity && (((Activity) owner).isFinishing() || ((Activity) owner).isDestroyed())) {
					owners.remove(i);
				}
			}
		}
		applyTrackMode();
	}

	@Override
	public void trySwitchingToMostPowerSavingMode() {
		applyTrackMode();
	}

	public void startCompass(Activity activity) {
		AndroidCompassHelper.getInstance().start(activity);
	}

	public void stopCompass(Activity activity) {
		AndroidCompassHelper.getInstance().stop();
	}

	/**
	 * Requests updates for the highest retained mode, or stops them when nothing is retained.
	 */
	private void applyTrackMode() {
		int mode = -1;
		for (int i = 0; i < retainedLists.size(); i++) {
			if (!retainedLists.get(i).isEmpty()) {
				mode = i;
			}
		}
		if (mode == currentMode) {
			return;
		}
		androidLocationManager.removeUpdates(this);
		currentMode = mode;
		setTracking(mode >= 1);
		if (mode == -1) {
			return;
		}
		long interval = mode >= 1 ? TRACKING_INTERVAL_MS : POWER_SAVING_INTERVAL_MS;
		for (String provider : androidLocationManager.getAllProviders()) {
			boolean wanted = MOCK_PROVIDER.equals(provider)
					|| android.location.LocationManager.NETWORK_PROVIDER.equals(provider)
					|| (mode >= 1 && android.location.LocationManager.GPS_PROVIDER.equals(provider));
			if (wanted) {
				try {
					androidLocationManager.requestLocationUpdates(provider, interval, 0, this, Looper.getMainLooper());
				} catch (SecurityException e) {
					// asked again on the next retain, once the splash has the permissions
					currentMode = -1;
				}
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		positionChanged(createGpsFix(location), GPS_OK, true);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (!isLocationEnabled()) {
			setGpsStatus(GPS_BAD_NOT_CONFIGURED);
		}
	}

	@Override
	protected boolean isAvailable() {
		return isLocationEnabled();
	}

	@Override
	protected void stopSelf() {
		androidLocationManager.removeUpdates(this);
		currentMode = -1;
	}

	@Override
	protected void startSelf() {
		applyTrackMode();
	}

	@Override
	public void destroy() {
		stopSelf();
		for (ArrayList<Object> owners : retainedLists) {
			owners.clear();
		}
	}

	@Override
	public String getName() {
		return getClass().getName();
	}
}
