/*
 * Adapts the app's location manager to osmdroid's my-location provider interface, turning each
 * usable GPS fix into an Android Location and forwarding it to the consumer. Start and stop must
 * be called as a pair, because start holds the tracking mode and stop releases it.
 */
package com.welvavex.mobile.android.map;

import android.location.Location;

import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;

import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;

public class MyWelvavexLocationProvider implements IMyLocationProvider , LocationListener {

	private IMyLocationConsumer myLocationConsumer;
	private AndroidLocationManager locationManager;
	private Location lastKnownLocation;
    @Override
    public boolean startLocationProvider(IMyLocationConsumer myLocationConsumer) {
    	this.myLocationConsumer = myLocationConsumer;
    	locationManager = WelvavexBaseApplication.getLocationManager();
    	if (locationManager != null) {
    		if (myLocationConsumer != null) {
    			AndroidLocationManager.addListener(this);
    		}
    		locationManager.retainLocationTrackMode(this);
    		return true;
    	}
    	return false;
    }

    @Override
    public void stopLocationProvider() {
    	// Clearing locationManager makes a second stop a no-op; lastKnownLocation is kept, so it
    	// is still returned after stopping.
    	if (locationManager != null) {
    		locationManager.releaseLocationTrackMode(this);
    		AndroidLocationManager.removeListener(this);
    		locationManager = null;
    	}
    	myLocationConsumer = null;
    }

    @Override
    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    @Override
    public void destroy() {
    }

	@Override
	public void positionChanged(GpsFixData gpsFixData) {
		// Null fixes and the shared BAD_FIX instance are dropped, so neither the last location nor
		// the consumer changes.
		if (gpsFixData == null || gpsFixData == GpsFixData.BAD_FIX) {
			return;
		}
		lastKnownLocation = AndroidLocationManager.gpsFixData2AndroidLocation(gpsFixData);
		
		if (myLocationConsumer != null) {
			myLocationConsumer.onLocationChanged(lastKnownLocation, this);
		}
	}

	@Override
	public void gpsStatusChange(int status, long statusFlags) {
	}

}
