/*
 * Checks that AndroidLocationManager, installed as the process-wide LocationManager instance,
 * passes Android GPS locations from Robolectric's ShadowLocationManager through its filters to
 * registered listeners while a track mode is retained. A 0,0 location must be dropped by
 * ZeroLatitudeAndLongitudeFilter. A real location must arrive with its coordinates and leave the
 * status at GPS_OK. After releaseTrackMode, a further location must not arrive. The previous
 * global instance and the listener registration are restored in finally, so later tests start from
 * the state this one found.
 */
package com.welvavex.mobile.android.gps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.gps.filters.ZeroLatitudeAndLongitudeFilter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidLocationManagerTest {

	/**
	 * Positions the listener received, in arrival order.
	 */
	private final List<GpsFixData> received = new ArrayList<GpsFixData>();
	// held here: LocationManager keeps its listeners only weakly
	private final LocationListener listener = new LocationListener() {
		@Override
		public void positionChanged(GpsFixData fix) {
			received.add(fix);
		}

		@Override
		public void gpsStatusChange(int status, long waitingUntil) {
		}
	};

	@Test
	public void fixesOfAndroidReachListenersThroughTheFiltersWhileATrackModeIsRetained() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager system = shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// The simulated locations come from GPS_PROVIDER, so that provider is enabled first.
		system.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);

		// Saved so the finally block can put the global instance back.
		LocationManager previous = LocationManager.getActiveLocationManager();
		AndroidLocationManager manager = new AndroidLocationManager();
		manager.addFilter(new ZeroLatitudeAndLongitudeFilter());
		LocationManager.initializeInstance(manager);
		LocationManager.addListener(listener);
		Object owner = new Object();
		try {
			// Mode 1 is retained under this owner; releaseTrackMode below passes the same mode and
			// owner.
			manager.retainTrackMode(1, owner);
			system.simulateLocation(gpsLocation(0, 0)); // the filter drops it
			// Idling two seconds of looper time lets the posted location callbacks run before the
			// next location is simulated.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			system.simulateLocation(gpsLocation(39.7392, -104.9903));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

			assertEquals(1, received.size());
			assertEquals(39.7392, received.get(0).getLatitude(), 1e-9);
			assertEquals(-104.9903, received.get(0).getLongitude(), 1e-9);
			// The one valid position delivered leaves the manager reporting GPS_OK.
			assertEquals(LocationManager.GPS_OK, manager.getGpsStatus());

			// nothing retained: updates stop
			manager.releaseTrackMode(1, owner);
			system.simulateLocation(gpsLocation(39.75, -104.98));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			// The count stays at 1 because the location simulated after the release was not passed
			// on.
			assertEquals(1, received.size());
		} finally {
			LocationManager.removeListener(listener);
			manager.destroy();
			// Runs even when an assertion fails, so the global manager never stays replaced.
			LocationManager.setInstance(previous);
		}
	}

	/**
	 * Builds a GPS location with accuracy, wall time and elapsed-realtime set, the fields
	 * Location.isComplete requires.
	 */
	private static Location gpsLocation(double latitude, double longitude) {
		Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}
}
