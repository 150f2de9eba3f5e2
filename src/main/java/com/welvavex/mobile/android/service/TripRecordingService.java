/*
 * Runs as a sticky foreground service that writes GPS fixes from the platform location manager
 * into the gps point table, so a track can outlive the app's process. Each start command shows the
 * ongoing notification, then either resumes recording or clears leftover points. Fixes arrive
 * through onLocationChanged and become rows. A bound client gets the service through LocalBinder
 * and calls reacquireRecording, which returns the stored points in timestamp order, stops updates
 * and empties the table. The static isRecording flag is visible to other code and is reset on each
 * stop path.
 */
package com.welvavex.mobile.android.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.NotificationHelper;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Vector;

/**
 * This service is used to record trip data into SQLite db
 *
 */
public class TripRecordingService extends Service implements LocationListener {
	/**
	 * Set true only when startRecording takes the restart branch; stopServicing and onDestroy
	 * reset it.
	 */
	public static boolean isRecording = false;
	private IBinder binder = new LocalBinder();
	private LocationManager androidLocationManager;
	private GpsPointsDbAdapter db; 

	@Override
	public IBinder onBind(Intent intent) {
		Debug.debugWrite("TRS onBind()");
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Debug.debugWrite("TRS onUnbind()");
		return super.onUnbind(intent);
	}

	/**
	 * Unregisters GPS updates and clears stored points before the system is asked to stop the
	 * service.
	 */
	@Override
	public boolean stopService(Intent name) {
		Debug.debugWrite("TRS stopService()");
		this.stopServicing();
		this.stopSelf();
		return super.stopService(name);
	}

	@Override
	public void onRebind(Intent intent) {
		Debug.debugWrite("TRS onRebind()");
		super.onRebind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Debug.debugWrite("TRS oncreate () called");
	}

	/**
	 * A null Application instance is read as the system having recreated the sticky service after
	 * its process died, so recording resumes. Otherwise no recording is under way, and points left
	 * from an earlier run are deleted.
	 */
	private void startRecording() {
		showNotification();

		try {
			if(Application.getInstance() == null) {
				isRecording = true; //RESTARTED
				Debug.debugWrite("TRS onCreate(): Is it restart.........YES");

				// An adapter that is still open is closed first, because open() builds a new
				// helper and database handle.
				if(db != null && db.isOpen()) {
					try {db.close();} catch (Exception e) {}
				}
				db = new GpsPointsDbAdapter(this);	
				try {
					db = db.open();
				} catch (SQLException e) {	
					e.printStackTrace();
				}

				androidLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
				// Asks for GPS fixes at most once per 1000 ms and only after at least 1 m of
				// movement, delivered to onLocationChanged.
				androidLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000 , 1, this);

			}
			else
			{
				isRecording = false;
				Debug.debugWrite("TRS onCreate():Is it restart.........NO, NOT currently recording, do nothing");
				if(db == null) {
					db = new GpsPointsDbAdapter(this);
				} else 	if(db.isOpen()) {
					try {db.close();} catch (Exception e) {}
				}
				try {
					db = db.open();
					db.deleteAllGpsPoints();
					db.close();
				}
				catch ( SQLException e) {e.printStackTrace(); }

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void showNotification(){
		OutdoorsApplication application = (OutdoorsApplication) getApplication();
		Context context = getApplicationContext();
		Intent intent = new Intent(context, application.getMainActivityClass());
		intent.putExtra("EXTRA_SHOULD_SHOW_NAV_DRAWER_BOOL", true);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationHelper notificationHelper = NotificationHelper.getInstance(context);
		NotificationCompat.Builder mBuilder = notificationHelper.
				getNetificationBuilder("trip_recordings");
		mBuilder.setContentTitle(this.getString(R.string.recording_track))
		.setContentText(this.getString(R.string.tap_for_details))
		.setContentIntent(pendingIntent);

		startForeground(Constants.NotificationID.NOTIFICATION_ID_TRIP_RECORDING,mBuilder.build());
	}

	private void removeNotification(){
		stopForeground(true);
	}

	/**
	 * Gathers all trip gpsPoints currently registered and stops servicing.
	 * @return vector with gps points
	 */
	public Vector<GpsPosition> reacquireRecording() {
		Debug.debugWrite("reacquireRecording called");
		Vector<GpsPosition> allPoints = new Vector<GpsPosition>();
		// If the adapter is null or closed, an empty vector is returned, but stopServicing still
		// runs.
		if(db != null && db.isOpen()) {
			allPoints = db.fetchAllGpsPoints();
		} else {
			Debug.debugWrite("reacquireRecording oops db was null Why?");
		}
		// Clearing right after reading means each stored point is handed out once; a second call
		// returns an empty vector.
		stopServicing();
		Debug.debugWrite("reacquireRecording returing alllocation with size ="+allPoints.size());

		return allPoints;
	}

	private void removeUpdates() {
		androidLocationManager.removeUpdates(this);
	}

	/**
	 * Shared by stopService and reacquireRecording: removes the listener, deletes all rows and
	 * closes the adapter, leaving db set but closed.
	 */
	private void stopServicing() {
		if(androidLocationManager != null){
			removeUpdates();
		}

		if(db != null && db.isOpen()) {
			try {
				db.deleteAllGpsPoints();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		isRecording = false;
	}

	/**
	 * Returned from onBind so a client in the same process can call reacquireRecording directly.
	 */
	public class LocalBinder extends Binder {
		public TripRecordingService getService() {
			Debug.debugWrite("TRS:: getService()");
			return TripRecordingService.this;
		}
	}

	@Override
	public void onDestroy() {
		Debug.debugWrite("TRS:: onDestroy()");
		isRecording = false;
		removeNotification();
		if(androidLocationManager != null){
			removeUpdates();
		}
		// The adapter is reopened if needed, so leftover points are deleted even after servicing
		// had already stopped.
		try {
			if(db == null) {
				db = new GpsPointsDbAdapter(this);
			}
			if(!db.isOpen()){
				db = db.open();
			}
			db.deleteAllGpsPoints();
			Debug.debugWrite("TRS:: onDestroy.. calling db.close()");
			db.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}



	public void onStart() {
		Debug.debugWrite("TRS onStart()");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Debug.debugWrite("TRS onStartCommand()");
		startRecording();
		// START_STICKY lets the system recreate the service after its process is killed, which is
		// the case the restart branch detects.
		return START_STICKY;
	}

	@Override
	public void onLocationChanged(Location location) {
		GpsFixData gfd;
		// A missing location, or accuracy worse than MIN_ACCURACY, is stored as a copy of the
		// bad-fix marker stamped with the current time, keeping a timestamped row for the gap.
		if(location == null || location.getAccuracy() > MIN_ACCURACY) {
			gfd = GpsFixData.clone(GpsFixData.BAD_FIX);
			gfd.setSystemTimestamp(System.currentTimeMillis());
		} else {			

			// Platform speed is in metres per second and times 3.6 gives km/h, so 10 m/s becomes
			// 36. Accuracy is multiplied by 1000 and truncated, so 4.5 becomes 4500.
			gfd = GpsFixData.create(location.getLatitude(),
					location.getLongitude(), 
					(int)location.getAltitude(), 
					(int)(1000.0 * location.getAccuracy()),
					0,
					0,
					4,
					location.getSpeed()*3.6,//km/h 
					(int)location.getBearing(), 
					location.getTime(),
					GpsFixData.qualityFromAccuracy((int)location.getAccuracy()),
					location.hasSpeed(),
					false,
					false,
					location.hasAccuracy(),
					location.hasBearing(),
					// system timestamp of the fix
					System.currentTimeMillis())
					;
		}
		// createGpsPoint writes nothing and returns -1 when the adapter is not open.
		db.createGpsPoint(gfd);
		Debug.debugWrite("TRS onLocationChanged() saved gpsPoint="+gfd);
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
	/**
	 * Limit in metres, compared with Location.getAccuracy(): 64.0 passes, while 64.5 is replaced
	 * by the bad-fix marker.
	 */
	private final int MIN_ACCURACY = 64;
}
