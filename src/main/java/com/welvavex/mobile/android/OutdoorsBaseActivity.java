/*
 * Base activity that links each outdoor screen's lifecycle to trip recording, GPS status, the
 * current navigation waypoint and alert prompts. onCreate restores a suspended trip and starts or
 * binds TripRecordingService, onResume adds the GPS listener and renews recorder location updates,
 * and onPause undoes the same steps in reverse. The current waypoint lives in default shared
 * preferences, and TripSyncService callbacks refresh it while the activity is resumed. Alerts run
 * as AlertDialogActivity, and their answers come back through onActivityResult, keyed by request
 * code. The static flags connected and gpsDisabledAlertShowing are shared by every instance of
 * every subclass.
 */
package com.welvavex.mobile.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.Session;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.dialogs.TripPublishDialog;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.locations.TeamTrackingService;
import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.android.login.LoginRegisterActivity;
import com.welvavex.mobile.android.map.overlays.MyOverlayItem;
import com.welvavex.mobile.android.messages.MessageViewActivity;
import com.welvavex.mobile.android.service.TripRecordingService;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.android.widgets.GPSIndicator;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

/**
 * Common functionality for the outdoors activities: trip recording, GPS
 * status, current waypoint handling and alert dialogs.
 */
public abstract class OutdoorsBaseActivity extends WelvavexBaseActivity implements ServiceConnection {
	/**
	 * Set together with popupOverlayItem by setPopupOverlayItems.
	 */
	protected PointOfInterest popupPOI;
	protected MyOverlayItem popupOverlayItem;

	// Whether the Recording Service has been started or bound
	private static boolean connected;

    /**
     * Static, so one settings check is in flight process-wide: checkGPSAvailabilityAndRequest sets
     * it before the check starts, and both the success and failure listeners clear it.
     */
    private static boolean gpsDisabledAlertShowing = false;

	// Used to bind to the Recording Service when trip recording is in progress
	protected ServiceConnection tripRecordingServiceConnection;

	// Used for accessing Recording Service when trip recording is in progress
	protected TripRecordingService tripRecordingService = null;

	// ID of the chat message to open from the new message alert
	protected int newMessageId = -1;

	/**
	 * Static and shared across activities; either button of dialog 79 sets it back to true.
	 */
	private static boolean promptIfGpsDisabled = true;

	/**
	 * Created lazily by updateGPSIndicator and then kept for the life of the activity, so onResume
	 * re-adds and onPause removes the same instance.
	 */
	protected LocationListener gpsListener;

	/**
	 * Created and registered in onCreate through registerForSdCardMount, and unregistered in
	 * onDestroy only when non-null.
	 */
	private BroadcastReceiver sdMountReceiver;

	/**
	 * Throws ClassCastException if the application object is not an OutdoorsApplication.
	 */
	public OutdoorsApplication getOutdoorsApplication() {
		return (OutdoorsApplication) this.getApplication();
	}

	/**
	 * The callback that keeps the current waypoint fresh while registered with TripSyncService. It
	 * is built in setCurrentWaypointLocation and dropped and nulled in onPause, so waypoint
	 * refreshes stop while the activity is paused.
	 */
	protected CallbackHandler currentPOIUpdater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before anything else so that onDestroy always finds a receiver to unregister
		// once onCreate has run.
		registerForSdCardMount();

		// Restoring a suspended trip: getRecordingTrip is called only for its effect on the
		// application, and its return value is discarded.
		if (getOutdoorsApplication().tripWasSuspended()) {
			getOutdoorsApplication().getRecordingTrip();
			// The service's static isRecording flag shows whether it still holds a live recording.
			// If so, the trip continues and a binding is made so the recorder can take the
			// recording back.
			if (TripRecordingService.isRecording) {
				getOutdoorsApplication().continueActiveTrip();
				initRecordingServiceConnection();
			}

			// Starts the service (it is not bound) whenever the application still reports
			// recording, even if the binding above was skipped.
			if (getOutdoorsApplication().isRecording()) {
				ensureRecordingService();
			}
		}

		// The splash follow-up runs only when the launching intent carries this extra as true.
		if (getIntent().getBooleanExtra("extra_splash_shown", false)) {
			postSplashSequence();
		}

		// These three actions are dispatched in broadcastReceived. Any other action goes to the
		// superclass.
		registerForLocalBroadcast("BROADCAST_ACTION_TEAM_TRACKING_UPDATE_FAILED");
		registerForLocalBroadcast("BROADCAST_ACTION_RECORDING_TRIP_CLOSED");
		registerForLocalBroadcast("BROADCAST_ACTION_RECORDING_TRIP_CREATED");
	}

	@Override
	protected void onDestroy() {
		// Moves the location manager to its lowest-power track mode before the media receiver is
		// released.
		OutdoorsApplication.trySwitchingToTheMostPowerSavingLocationTrackMode();
		if (null != sdMountReceiver) {
			unregisterReceiver(sdMountReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void broadcastReceived(Context context, String action, Intent intent) {
		// The first chain handles the three actions registered in onCreate and passes anything
		// else to the superclass.
		if ("BROADCAST_ACTION_TEAM_TRACKING_UPDATE_FAILED".equals(action)) {
			String reason = intent.getStringExtra("BROADCAST_EXTRA_TEAM_TRACKING_UPDATE_FAILURE_REASON");
			if (reason != null) {
                // Only the "gps_disabled" reason acts. It uses FEATURE_TEAM_TRACKING as the
                // request code, so an accepted settings dialog restarts team tracking in
                // onActivityResult.
                if (reason.equals("gps_disabled")) {
                    checkGPSAvailabilityAndRequest(Constants.LocationFeatures.FEATURE_TEAM_TRACKING);
                }
			}
		} else if ("BROADCAST_ACTION_RECORDING_TRIP_CLOSED".equals(action)) {
			onRecordingTripClosed();
		} else if ("BROADCAST_ACTION_RECORDING_TRIP_CREATED".equals(action)) {
			onNewRecordingTripCreated();
		} else {
			super.broadcastReceived(context, action, intent);
		}
		
        // The second chain runs after the first for every action. Account-info and
        // team-track-state broadcasts therefore reach the superclass and then also refresh the
        // indicators here.
        if ("com.welvavex.mobile.android.BROADCAST_ACTION_ACCOUNT_INFO_UPDATED".equals(action)) {
            updateNavDrawerSOSButton();
            setupOrUpdateTeamTrackOrGPSIndicator();
        } else if ("BROADCAST_ACTION_TEAM_TRACK_LOC_UPDATE_STATE_CHANGED".equals(action)) {
            setupOrUpdateTeamTrackOrGPSIndicator();
        }
	}

    /**
     * Empty hook that subclasses override to redraw their team-track or GPS indicator.
     */
    protected void setupOrUpdateTeamTrackOrGPSIndicator() {
        
    }
    
    /**
     * Empty hook that subclasses override to refresh the SOS button in the navigation drawer.
     */
    protected void updateNavDrawerSOSButton() {
        
    }
	/**
	 * This method is invoked once the splash screen has been shown.
	 */
	protected void postSplashSequence() {
		// Overwrites the stored install time each time the splash sequence runs. commit writes it
		// synchronously.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putLong("app_install_date", System.currentTimeMillis()).commit();

		// Uses request code 0, so any resolution result reaches onActivityResult with requestCode
		// 0.
		checkGPSAvailabilityAndRequest(0);

		checkSdCardActivation();

		// Social networks are synced only for a logged-in user. The null argument is passed
		// through unchanged.
		if (getLoginManager().isUserLoggedIn()) {
			getOutdoorsApplication().syncSocialNetworks(null);
		}
	}

	/**
	 * Reached from tripUpdateLocalBroadcastReceiver when a trip flagged as active was deleted. A
	 * remote deletion only informs the user. A local deletion notifies the waypoint hook, stops
	 * the recording service and drops to power-saving tracking.
	 */
	protected void onActiveTripDeleted(String tripName, boolean deletedRemotely) {
		if (deletedRemotely) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(String.format(getString(R.string.trip_has_been_deleted_remotely), tripName));
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();

		} else {
			updatedWaypoint();
			stopTripRecordingService();
			OutdoorsApplication.trySwitchingToTheMostPowerSavingLocationTrackMode();
		}
	}

	@Override
	public void promptLoginRegister() {
		// -1 is passed through as the "extra_message" extra, meaning no message resource.
		promptLoginRegister(-1);
	}

	public void promptLoginRegister(int messageId) {
        promptLoginRegister(messageId, false);
	}

    public void promptLoginRegister(int messageId, boolean hideRegisterOption) {
        // Skipped while the activity is finishing, so a closing screen cannot start the login
        // flow.
        if (!isFinishing()) {
            Intent intent = new Intent(this, LoginRegisterActivity.class);
            intent.putExtra("extra_message", messageId);
            intent.putExtra("extra_hide_register_option", hideRegisterOption);
            // With CLEAR_TOP, an existing LoginRegisterActivity in the task is brought forward and
            // the activities above it are removed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

	/**
	 * Runs after the splash and again each time external media is mounted.
	 */
	public void checkSdCardActivation() {
        getDigitalMapBundlesManager().syncDigitalMapBundles(true, true, null);
    }

	protected void registerForSdCardMount() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// ACTION_MEDIA_MOUNTED intents carry a file: URI, so the filter needs this data scheme or
		// it would never match.
		intentFilter.addDataScheme("file");
		sdMountReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				checkSdCardActivation();
			}
		};

		registerReceiver(sdMountReceiver, intentFilter);
	}

	protected void updateGPSIndicator() {
		// Status is checked once up front, so a screen whose GPS is not yet OK shows level 0
		// before any listener event arrives.
		if (LocationManager.getActiveLocationManager().getGpsStatus() != LocationManager.GPS_OK) {
			runOnUiThread(new Runnable() {
				public void run() {
					GPSIndicator gpsIndicator = (GPSIndicator) findViewById(R.id.gps_indicator);
					if (gpsIndicator != null) {
						gpsIndicator.setGpsLevel(0);
					}
				}
			});
		}

		// The listener is built only once. Later calls only perform the status check above.
		if (gpsListener == null) {
			gpsListener = new LocationListener() {
				private int gpsStatus = 0;

				@Override
				public void positionChanged(final GpsFixData position) {
					// Null fixes and the BAD_FIX sentinel are ignored, so the indicator keeps its
					// last level until a status change resets it.
					if (position != null && position != GpsFixData.BAD_FIX) {
						runOnUiThread(new Runnable() {
							public void run() {
								GPSIndicator gpsIndicator = (GPSIndicator) findViewById(R.id.gps_indicator);
								if (gpsIndicator != null) {
									// The fix quality is used directly as the indicator level.
									gpsIndicator.setGpsLevel(position.getQuality());
								}
							}
						});
					}
				}

				@Override
				public void gpsStatusChange(final int status, final long time) {
					// Only a non-OK status resets the level to 0. An OK status leaves the next
					// good fix to raise it.
					if (status != LocationManager.GPS_OK) {
						runOnUiThread(new Runnable() {
							public void run() {
								GPSIndicator gpsIndicator = (GPSIndicator) findViewById(R.id.gps_indicator);
								if (gpsIndicator != null) {
									gpsIndicator.setGpsLevel(0);
								}
							}
						});
					}
					gpsStatus = status;
				}
			};

			LocationManager.addListener(gpsListener);
		}
	}

    /**
     * Returns true at once when GPS is enabled. Otherwise it returns false and starts an
     * asynchronous Play Services location-settings check, whose outcome arrives later through the
     * listeners or onActivityResult.
     */
    public boolean checkGPSAvailabilityAndRequest(final int locationFeatureId) {
		if (WelvavexBaseApplication.isGpsEnabled()) {
            return true;
        } else {
            // While a check is already running, later calls just return false without stacking a
            // second dialog.
            if (!gpsDisabledAlertShowing) {
                gpsDisabledAlertShowing = true;
                final Activity activity = this;

                // The cast requires the active location manager to be an AndroidLocationManager.
                // Its request for mode 1 defines which settings must be met.
                final LocationRequest locationRequest = ((AndroidLocationManager) LocationManager.getActiveLocationManager()).getLocationRequest(1);
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
                // Marks location as required, so the resolution dialog is shown without a "never"
                // choice.
                builder.setAlwaysShow(true);
                SettingsClient client = LocationServices.getSettingsClient(this);
                Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

                task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        gpsDisabledAlertShowing = false;
                        Log.i("AndroidLocationManager", "All location settings are satisfied.");
                    }
                });

                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        gpsDisabledAlertShowing = false;
                        // Only a ResolvableApiException can be fixed by the system dialog. Any
                        // other failure just clears the guard flag and ends quietly.
                        if (e instanceof ResolvableApiException) {
                            // Location settings are not satisfied, but this can be fixed
                            // by showing the user a dialog.
                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                ResolvableApiException resolvable = (ResolvableApiException) e;
                                // The user's answer reaches onActivityResult with
                                // locationFeatureId as the request code. For example,
                                // FEATURE_TEAM_TRACKING with RESULT_OK starts team tracking.
                                resolvable.startResolutionForResult(activity, locationFeatureId);
                            } catch (IntentSender.SendIntentException sendEx) {
                                // Ignore the error.
                            }
                        }
                    }
                });
            }

            // Returns false even when a dialog may still let the user turn location on, so callers
            // must take that path through onActivityResult.
            return false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The retain here and the release in onStop use the same mode and this activity as the
		// holder. A subclass's defaultTrackMode must therefore return the same value each time.
		WelvavexBaseApplication.getLocationManager().retainTrackMode(defaultTrackMode(), this);
	}

	@Override
	protected void onStop() {
		WelvavexBaseApplication.getLocationManager().releaseTrackMode(defaultTrackMode(), this);
		super.onStop();
	}

	/**
	 * Track mode that this screen retains while it is visible. Subclasses override it.
	 */
	protected int defaultTrackMode() {
		return 0;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Creates the GPS listener on first use and resets the indicator if GPS is not OK.
		this.updateGPSIndicator();

		if (gpsListener != null) {
			LocationManager.addListener(gpsListener);
		}

		// Reverses onPause: the subclass listener hook is attached again, and location updates are
		// renewed for an existing recorder.
		ActivityRecorder recorder = getOutdoorsApplication().getActivityRecorder();
		if (null != recorder) {
			registerRecordingListener(recorder);
			recorder.reRegisterForLocation();
		}
		
        // Registered here and unregistered first thing in onPause, so trip-deletion broadcasts are
        // handled only while the activity is resumed.
        IntentFilter intentFilter = new IntentFilter("BROADCAST_TRIP_UPDATED");
        LocalBroadcastManager.getInstance(this).registerReceiver(tripUpdateLocalBroadcastReceiver, intentFilter);
	}

	/**
	 * Empty hook for subclasses to attach their own recording listener to the recorder.
	 */
	protected void registerRecordingListener(ActivityRecorder recorder) {
	}

	@Override
	protected void onPause() {
	    
	    // The unregister call is paired with the registration in onResume.
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(tripUpdateLocalBroadcastReceiver);

		if (gpsListener != null) {
			LocationManager.removeListener(gpsListener);
		}

		// Nulling the field makes the next setCurrentWaypointLocation build and register a new
		// callback.
		if (currentPOIUpdater != null) {
			TripSyncService.removeListner(currentPOIUpdater);
			currentPOIUpdater = null;
		}

		// Unbind from service
		if (tripRecordingServiceConnection != null && tripRecordingService != null) {
			try {
				// unbindService throws IllegalArgumentException when there is no binding, so the
				// exception is swallowed.
				unbindService(tripRecordingServiceConnection);
				tripRecordingServiceConnection = null;
			} catch (Exception ex) {
			}
		}

		ActivityRecorder activityRecorder = getOutdoorsApplication().getActivityRecorder();
		if (null != activityRecorder) {
			// The listener is always detached. Location updates are dropped only when not
			// recording, so an active recording keeps receiving fixes in the background.
			activityRecorder.setRecordingListener(null);
			if (!activityRecorder.isRecording())
				activityRecorder.deRegisterForLocation();
		} else {
			// With no recorder, nothing needs fixes from this activity, so tracking drops to
			// power-saving mode.
			OutdoorsApplication.trySwitchingToTheMostPowerSavingLocationTrackMode();
		}

		super.onPause();
	}

	/**
	 * Does nothing without a recorder or when it is not recording. Otherwise it pauses, lowers the
	 * track mode, stops the service and then saves the trip, so the saved trip reflects the paused
	 * state.
	 */
	protected void pauseTracking() {
		ActivityRecorder recorder = getOutdoorsApplication().getActivityRecorder();
		if (recorder == null)
			return;
		boolean recording = recorder.isRecording();
		if (recording) {
			recorder.pause();
			OutdoorsApplication.trySwitchingToTheMostPowerSavingLocationTrackMode();
			stopTripRecordingService();
			Trip trip = getOutdoorsApplication().getRecordingTrip();
			TripManager.getInstance().saveTrip(trip);
		}
	}

	/**
	 * Ends only the current lap and keeps the recorder open, unlike closeActiveTrip, and then
	 * stops the service and saves the trip.
	 */
	protected void stopTracking() {
		ActivityRecorder recorder = getOutdoorsApplication().getActivityRecorder();
		if (recorder != null && recorder.isRecording()) {
			recorder.stopCurrentLap();
			stopTripRecordingService();
			TripManager.getInstance().saveTrip(getOutdoorsApplication().getRecordingTrip());
		}
	}

	/**
	 * The answer arrives in onActivityResult under requestCode. A title of -1 leaves the title
	 * extra out.
	 */
	public void showAlertDialog(int requestCode, int title, String msg, int positiveBtnId, int negativeBtnId) {
		showAlertDialog(null, requestCode, title, msg, positiveBtnId, negativeBtnId);
	}

	public void showAlertDialog(Fragment invokingFragment, int requestCode, int title, String msg, int positiveBtnId, int negativeBtnId) {
		Intent intent = new Intent(this, AlertDialogActivity.class);
		// A title of -1 leaves out the "title" extra, so AlertDialogActivity gets no title.
		if (title != -1) {
			intent.putExtra("title", title);
		}
		intent.putExtra("messageText", msg);
		intent.putExtra("pos", positiveBtnId);
		intent.putExtra("neg", negativeBtnId);
		// With a fragment, the result is delivered to that fragment's onActivityResult instead of
		// this activity's.
		if (invokingFragment == null) {
			startActivityForResult(intent, requestCode);
		} else {
			startActivityFromFragment(invokingFragment, intent, requestCode);
		}
		// Each alert launched through this method also sends the local NAVIGATION_FINISH
		// broadcast.
		Intent finishPreview = new Intent("com.welvavex.mobile.android.NAVIGATION_FINISH");
		LocalBroadcastManager.getInstance(this).sendBroadcast(finishPreview);
		
	}

	/**
	 * Resolves the message resource and delegates with no fragment.
	 */
	public void showAlertDialog(int requestCode, int title, int msg, int positiveBtnId, int negativeBtnId) {
		showAlertDialog(null, requestCode, title, getString(msg), positiveBtnId, negativeBtnId);
	}

	/**
	 * Same as above but with no title, using the -1 sentinel.
	 */
	public void showAlertDialog(int requestCode, int msg, int positiveBtnId, int negativeBtnId) {
		showAlertDialog(null, requestCode, -1, getString(msg), positiveBtnId, negativeBtnId);
	}

	/**
	 * Read by the request-code-87 branch of onActivityResult to open that message.
	 */
	public void setNewMessageId(int newMessageId) {
		this.newMessageId = newMessageId;
	}

	/**
	 * Precedence: a stored waypoint first, then a navigating route point, then a navigating track
	 * point, and null if none applies.
	 */
	public UserLocation getCurrentWaypoint() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String currentWaypoint = prefs.getString(getString(R.string.pref_cwp_name), null);
		// An empty name, as written by detachCurrentWaypoint, is not null and still counts here,
		// so only the navigating-point check decides.
		if (currentWaypoint != null && OutdoorsApplication.getNavigatingPoint() != null) {
			long currentWaypointId = prefs.getInt(getString(R.string.pref_cwp_id), 0);
			// Coordinates are stored as microdegrees
			double lat = (double) prefs.getLong(getString(R.string.pref_cwp_lat), 0L) / 1E06;
			// Divides by 1E06 to turn microdegrees into degrees. For example, a stored -122419400
			// becomes -122.4194, and a missing key gives 0.0.
			double lon = (double) prefs.getLong(getString(R.string.pref_cwp_long), 0L) / 1E06;
            String locationType = prefs.getString(getString(R.string.pref_cwp_type), null);
			return new UserLocation(currentWaypointId, currentWaypoint, lat, lon, "", locationType);
        } else if (OutdoorsApplication.getNavigatingRoutePoint() != null) {
            RoutePoint rout = OutdoorsApplication.getNavigatingRoutePoint();
            return new UserLocation(rout.getId(), rout.getName(), rout.getLatitude(), rout.getLongitude(), "", "ROUTE_POINT");
        } else if (OutdoorsApplication.getNavigatingTrackPoint() != null) {
            GpsPosition trackPoint = OutdoorsApplication.getNavigatingTrackPoint();
            // Track points have no id, so 0L is used.
            return new UserLocation(0L, trackPoint.getNavLabel(), trackPoint.getGpsFixData().getLatitude(),
                    trackPoint.getGpsFixData().getLongitude(), "", "TRACK_POINT");
        }
		return null;
	}

    public void onWaypointUpdated() {
        updatedWaypoint();
    }

	/**
	 * Null clears the waypoint. Objects other than PointOfInterest or User are ignored and change
	 * nothing.
	 */
	public void setCurrentWaypointLocation(Object waypoint) {
		if (waypoint == null) {
			setCurrentWaypointLocation(null, 0, 0, 0, null);
		} else if (waypoint instanceof PointOfInterest) {
			PointOfInterest poi = (PointOfInterest) waypoint;
			setCurrentWaypointLocation(poi.getName(), poi.getId(), poi.getLatitude(), poi.getLongitude(), "POI");
		} else if (waypoint instanceof User) {
			User user = (User) waypoint;
			// The last known location array holds latitude at index 0 and longitude at index 1.
			setCurrentWaypointLocation(user.getName(), user.getId(), user.getLastKnownLocation()[0], user.getLastKnownLocation()[1], "USER");
		}
	}

	public void setCurrentWaypointLocation(String name, final int poiId, double lat, double lon, String type) {
		// The callback is built once and reused. It is removed before re-registering so
		// TripSyncService holds it only once.
		if (currentPOIUpdater == null) {
			currentPOIUpdater = new CallbackHandler() {
				// After each TripSyncService callback, the waypoint is re-read from the database
				// or the tracked team.
				public boolean callbackAction(Object context, String reason_id) {
					updateCurrentWaypoint();
					return true;
				}
			};
		} else {
			TripSyncService.removeListner(currentPOIUpdater);
		}
		TripSyncService.registerListener(currentPOIUpdater);

		// The new location is stored through the application first, and then the updatedWaypoint
		// hook is notified.
		OutdoorsApplication.setCurrentWaypointLocation(getOutdoorsApplication(), name, poiId, lat, lon, type);

		updatedWaypoint();
	}

	/**
	 * Removes the callback but keeps the field, so the next setCurrentWaypointLocation removes and
	 * registers it again.
	 */
	protected void detachCurrentWaypoint() {
		if (currentPOIUpdater != null) {
			try {
				TripSyncService.removeListner(currentPOIUpdater);
			} catch (Exception e) {
			}
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		// Writing id 0 and an empty name marks that no waypoint is set. The type and coordinate
		// preferences are left untouched.
		edit.putInt(getString(R.string.pref_cwp_id), 0);
		edit.putString(getString(R.string.pref_cwp_name), "");
		edit.commit();
		updatedWaypoint();
	}

	protected void checkUpdateCurrentWaypoint(PointOfInterest poi) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int currentPOI = prefs.getInt(getString(R.string.pref_cwp_id), 0);
		// Id 0 means no waypoint, so a point whose id is 0 never matches.
		if (currentPOI != 0 && currentPOI == poi.getId()) {
			OutdoorsApplication.setCurrentWaypointLocation(getOutdoorsApplication(), poi.getName(), poi.getId(), poi.getLatitude(),
					poi.getLongitude(), "POI");
			updatedWaypoint();
		}
	}
	
	/**
	 * The answer arrives in onActivityResult under ALERT_WAYPOINT_DELETE. The positive button,
	 * "continue navigation", calls detachCurrentWaypoint, and the negative button, "clear", clears
	 * the waypoint location.
	 */
	protected void checkForDeletingCurrentWaypoint(PointOfInterest poi) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int currentPOI = prefs.getInt(getString(R.string.pref_cwp_id), 0);
		if (currentPOI != 0 && currentPOI == poi.getId()) {
			showAlertDialog(Constants.Dialog.ALERT_WAYPOINT_DELETE, R.string.title_confirm_deletion_point, 
					getString(R.string.action_confirm_deletion_waypoint),
					R.string.continue_navigation, R.string.clear);
		}
	}

	protected void updateCurrentWaypoint() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int currentPOI = prefs.getInt(getString(R.string.pref_cwp_id), 0);
		if (currentPOI == 0) {
			return;
		}
		String currentWaypointType = prefs.getString(getString(R.string.pref_cwp_type), null);
		// A waypoint that is a user is looked up among the currently tracked team's members. Any
		// other type is read from the POI table.
		if ("USER".equals(currentWaypointType)) {
			Team team = TeamTrackingService.getCurrentlyTrackingTeam();
			User trackedUserWp = null;
			if (null != team) {
				// The loop does not stop at a match, so the last member with that id wins.
				for (User user : team.getMembers()) {
					if (user.getId() == currentPOI) {
						trackedUserWp = user;
					}
				}
			}
			if (null != trackedUserWp) {
				OutdoorsApplication.setCurrentWaypointLocation(getOutdoorsApplication(), trackedUserWp.getName(),
                        trackedUserWp.getId(),
                        trackedUserWp.getLastKnownLocation()[0], trackedUserWp.getLastKnownLocation()[1], currentWaypointType);
			} else {
				// If the user is no longer found (no team or no such member), the waypoint
				// location is cleared.
				OutdoorsApplication.setCurrentWaypointLocation(getOutdoorsApplication(), null, 0, 0, 0, null);
			}
		} else {
			// The cast requires the TripManager instance to be SQLiteTripManager. If no row is
			// found, the stored waypoint is left unchanged.
			Cursor cursor = ((SQLiteTripManager) TripManager.getInstance()).getPoi(currentPOI);
			try {
				if (cursor.moveToFirst()) {
					OutdoorsApplication.setCurrentWaypointLocation(getOutdoorsApplication(),
							cursor.getString(cursor.getColumnIndex("name")),
							cursor.getInt(cursor.getColumnIndex("_id")),
							cursor.getDouble(cursor.getColumnIndex("latitude")),
							cursor.getDouble(cursor.getColumnIndex("longitude")),
                            currentWaypointType);
				}
			} finally {
				// The cursor is closed in finally so it is released even if reading a column
				// throws.
				cursor.close();
			}
		}
	}

	/**
	 * A positive answer arrives in onActivityResult under ALERT_TRIP_CLOSE and closes the trip
	 * with the publish offer.
	 */
	public void showCloseTripPrompt() {
		showAlertDialog(Constants.Dialog.ALERT_TRIP_CLOSE, R.string.close_trip, getString(R.string.close_trip_text), R.string.yes, R.string.no);
	}

	protected void closeActiveTrip() {
		closeActiveTrip(true);
	}
	
	/**
	 * Order matters: the waypoint is cleared, the trip is fetched, the recording ids are reset,
	 * and the recorder and service are stopped before any early return. A null trip, or one
	 * missing from the database, therefore still ends recording and is closed, but not saved.
	 */
	protected void closeActiveTrip(boolean offerPublish) {
		OutdoorsApplication.setCurrentWaypointLocation(getOutdoorsApplication(), null);
		updatedWaypoint();
		final Trip trip = getOutdoorsApplication().getRecordingTrip();
		ConfigurationManager.currentlyRecordingTripId.set(-1L);
		ConfigurationManager.currentlyRecordingTripPaused.set(false);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// In demo mode, the stored demo trip id is also reset to -1.
		boolean demoMode = prefs.getBoolean("DEMO_MODE", false);
		if (demoMode) {
			SharedPreferences.Editor editor = prefs.edit();

			editor.putInt("DEMO_TRIP_ID", -1);

			editor.commit();
		}

		ActivityRecorder recorder = getOutdoorsApplication().getActivityRecorder();
		if (recorder != null) {
			// The recorder is stopped before it is closed.
			recorder.stop();
			recorder.close();
		}

		stopTripRecordingService();

		final SQLiteTripManager tm = (SQLiteTripManager) TripManager.getInstance();
		if (trip == null || !tm.haveTripById(trip.getId())) {
			getOutdoorsApplication().closeTrip();
			return;
		}
		// Saved before closeTrip so the final state of the trip is persisted.
		tm.saveTrip(trip);

		getOutdoorsApplication().closeTrip();
		
		// The publish dialog appears only when it is requested, a recorder existed and the network
		// is reachable.
		if (offerPublish && null != recorder && getOutdoorsApplication().isConnectedToNetwork()) {
			final TripPublishDialog publishDialog = new TripPublishDialog(this, getOutdoorsApplication(), trip);
			publishDialog.setPublishListener(new View.OnClickListener() {
				public void onClick(View v) {
					trip.setFlag(Trip.FLAG_SHARE_TRIP, publishDialog.isShare());
					// The network flags depend on the share flag. For example, share off with
					// Facebook checked still stores FLAG_SHARE_FB as false.
					trip.setFlag(Trip.FLAG_SHARE_FB, publishDialog.isShare() && publishDialog.isFacebook());
					trip.setFlag(Trip.FLAG_SHARE_TWITTER, publishDialog.isShare() && publishDialog.isTwitter());
					tm.saveTrip(trip);
					// Trips are synced only after the flags are saved, so the sync sees the user's
					// choice.
					getOutdoorsApplication().syncTrips();
					publishDialog.dismiss();
				}
			});
			publishDialog.show();
		}
	}

	private BroadcastReceiver tripUpdateLocalBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		    boolean EXTRA_ACTIVE = intent.getExtras().getBoolean("EXTRA_ACTIVE", false);
		    boolean EXTRA_DELETED = intent.getExtras().getBoolean("EXTRA_DELETED", false);
		    boolean EXTRA_REMOTE = intent.getExtras().getBoolean("EXTRA_REMOTE", false);
		    // Acts only when the deleted trip is the active one. EXTRA_REMOTE then chooses between
		    // the notice and local teardown.
		    if (EXTRA_ACTIVE && EXTRA_DELETED) {
		        String EXTRA_NAME = intent.getExtras().getString("EXTRA_NAME");
	            onActiveTripDeleted(EXTRA_NAME, EXTRA_REMOTE);
		    }
		}};
		
	protected void initRecordingServiceConnection() {

		Debug.debugWrite("CBA:initRecordingServiceConnection TRS.isRecording =" + TripRecordingService.isRecording);

		// Binding is used only to hand the recording back to the recorder. Either branch below
		// unbinds as soon as the service connects.
		tripRecordingServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				OutdoorsApplication app = getOutdoorsApplication();
				if (app == null) {
					Debug.debugWrite("CBA:initRecordingServiceConnection application was null.. returning ");
					return;
				}
				ActivityRecorder recorder = app.getActivityRecorder();
				tripRecordingService = ((TripRecordingService.LocalBinder) binder).getService();
				Debug.debugWrite("CBA:initRecordingServiceConnection tripRecordingService  " + tripRecordingService);
				Debug.debugWrite("CBA:initRecordingServiceConnection recorder  " + recorder);
				Debug.debugWrite("CBA:initRecordingServiceConnection TripRecordingService.isRecording  "
						+ TripRecordingService.isRecording);
				// If the service, the recorder and the recording are all present, the recorder
				// resumes the recording the service reacquires. Otherwise the binding is dropped
				// and the service is stopped.
				if (tripRecordingService != null && recorder != null && TripRecordingService.isRecording) {
					recorder.resumeRecording(tripRecordingService.reacquireRecording());
					unbindService(tripRecordingServiceConnection);
				} else {
					Debug.debugWrite("CBA:initRecordingServiceConnection unbinding  tripRecordingServiceConnection ");
					try {
						unbindService(tripRecordingServiceConnection);
					} catch (Exception e) {
						Debug.debugWrite("initRecordingServiceConnection e while unbinding. : " + e.getMessage());
					}
					Intent service = new Intent(OutdoorsBaseActivity.this, TripRecordingService.class);
					stopService(service);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				// Clearing the reference keeps onPause from trying to unbind a lost service.
				tripRecordingService = null;
			}
		};

		// Binds only while the service reports recording. Otherwise the connection object is built
		// but never used.
		if (TripRecordingService.isRecording) {
			Debug.debugWrite("CBA:initRecordingServiceConnection calling bindService()");
			bindService(new Intent(OutdoorsBaseActivity.this, TripRecordingService.class), tripRecordingServiceConnection, BIND_AUTO_CREATE);
		}
	}

	protected void ensureRecordingService() {
		Debug.debugWrite("CBA::ensureRecordingService connected=" + connected);
		// The static flag prevents a second start from any activity. It is set only after
		// startService returns without throwing.
		if (!connected) {
			try {
				startService(new Intent(this, TripRecordingService.class));
				connected = true;
			} catch (Exception e) {
				Debug.debugWrite("Exception creating trs service: " + e);
			}
		}
	}

	protected void stopTripRecordingService() {
		// assume connected means service started..
		Debug.debugWrite("CBA::stopTripRecordingService + connected=" + connected);
		// Acts only when the static flag says the service was started. Stopping it clears both the
		// connection field and the flag.
		if (connected) {
			try {
				Intent service = new Intent(this, TripRecordingService.class);
				stopService(service);
				tripRecordingServiceConnection = null;
				connected = false;
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Debug.debugWrite("CBA onServiceConnected");
		// Called when this activity itself is used as the binding connection. It marks the service
		// as connected for every activity.
		OutdoorsBaseActivity.connected = true;
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Constants.Dialog.ALERT_TRIP_CLOSE: {
			if (resultCode == Constants.Dialog.ALERT_RESULT_POS) {
				closeActiveTrip();
			}
			break;
		}
		// Request code 98 goes to the purchase manager and then falls through, so the same
		// resultCode is also handled as a waypoint-deletion answer.
		case 98:
            getPurchaseManager().handleActivityResult(requestCode, resultCode, data);
            // falls through to the waypoint handling below
		case Constants.Dialog.ALERT_WAYPOINT_DELETE: {
			if (resultCode == Constants.Dialog.ALERT_RESULT_POS) {
				detachCurrentWaypoint();
			} else if (resultCode == Constants.Dialog.ALERT_RESULT_NEG) {
			    OutdoorsApplication.setCurrentWaypointLocation(getOutdoorsApplication(), null);
				updatedWaypoint();
			}
			break;
		}
		case 87: {
			// Result code 2 from the new-message alert opens the message whose id was stored by
			// setNewMessageId.
			if (resultCode == 2) {
				Intent intent = new Intent(this, MessageViewActivity.class);
				intent.putExtra("_id", newMessageId);
				startActivity(intent);
			}
			break;
		}
        case Constants.LocationFeatures.FEATURE_TEAM_TRACKING: {
            if (resultCode == Activity.RESULT_OK) { // user click OK in Location disabled popup.
                TeamTrackingService.startSendingLocationUpdates(); // start the Team Tracking.
            }
            break;
        }
		case OutdoorsApplication.REQUEST_CODE_FACEBOOK:
			// Facebook login results are forwarded to the active session only when one exists.
			Session sess = Session.getActiveSession();
			if (sess != null) {
				sess.onActivityResult(this, requestCode, resultCode, data);
			}
			break;
		default: {
			super.onActivityResult(requestCode, resultCode, data);
		}
		}
	}

	protected boolean isConnectedToNetwork() {
		return getOutdoorsApplication().isConnectedToNetwork();
	}
	
	public void startConditionalYouTubeResetAndReconnection() {
		
		// A value counts as set when it is non-empty after trimming, so a whitespace-only value is
		// neither counted nor cleared.
		boolean ytdUsernameSet = ConfigurationManager.youtubeUserName.get().trim().length() > 0;
		boolean ytdPassSet = ConfigurationManager.youtubePassword.get().trim().length() > 0;
		boolean ytdAccntConnected = ConfigurationManager.uploadToYoutube.get();
		
		Log.i("CH", "ytdUsernameSet = " + ytdUsernameSet + " - ytdPasswordSet = " + ytdPassSet + " - ytdAccntConnected = " + ytdAccntConnected);
		
		// Each set value is cleared on its own. For example, with only the user name set, the name
		// is cleared and no dialog appears.
		if(ytdUsernameSet){
			ConfigurationManager.youtubeUserName.set("");
		}
		if(ytdPassSet){
			ConfigurationManager.youtubePassword.set("");
		}
		if(ytdAccntConnected){
			ConfigurationManager.uploadToYoutube.set(false);
		}
		// The dialog appears only when all three values were set before clearing.
		if(ytdUsernameSet && ytdPassSet && ytdAccntConnected){
			showAlertDialog(Constants.Dialog.ALERT_YOUTUBE_LOGIN_CHANGED, R.string.youtube, 
					R.string.youtube_connection_changed_msg, R.string.yes, R.string.no);
		}
	}

	public void setPopupOverlayItems(PointOfInterest poi, MyOverlayItem overlayItem) {
		popupPOI = poi;
		popupOverlayItem = overlayItem;
	}

	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		// Dialog 79: the positive slot shows "cancel" and only dismisses. The negative slot opens
		// the system location settings. Both reset promptIfGpsDisabled.
		case 79: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.gps_title).setMessage(R.string.gps_disabled).setCancelable(true)
					.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
                            promptIfGpsDisabled = true;
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
                            promptIfGpsDisabled = true;
							dialog.dismiss();
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					});
			return builder.create();
		}
		}
		return super.onCreateDialog(id);
	}

	protected void showTripSyncStatus(boolean syncInProgress) {
	}

	/**
	 * The button is disabled while the click is handled and then re-enabled.
	 */
	public void toggleButtonTeamTrackClicked(View v) {
		ToggleButton toggleButton = (ToggleButton) v;
		toggleButton.setEnabled(false);
		if (toggleButton.isChecked()) {
			if (WelvavexBaseApplication.isGpsEnabled()) {
				TeamTrackingService.startSendingLocationUpdates();
				// The background must be an animation-list drawable, because it is cast to
				// AnimationDrawable to start it.
				toggleButton.setBackgroundResource(R.drawable.button_team_track_animated);
				((AnimationDrawable)toggleButton.getBackground()).start();
			} else {
				// With GPS off, the button is unchecked and settings are requested with
				// FEATURE_TEAM_TRACKING, so an accepted dialog starts tracking in
				// onActivityResult.
				toggleButton.setChecked(false);
				checkGPSAvailabilityAndRequest(Constants.LocationFeatures.FEATURE_TEAM_TRACKING);
			}
		} else {
			TeamTrackingService.stopSendingLocationUpdates();
			toggleButton.setBackgroundResource(R.drawable.button_team_track);
		}
		toggleButton.setEnabled(true);
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning false tells the framework that this activity does not start a search.
		return false;
	}

	/**
	 * Empty hook called after each waypoint change so subclasses can redraw.
	 */
	public void updatedWaypoint() {
 	}
	
	/**
	 * Empty hook run on the RECORDING_TRIP_CREATED broadcast.
	 */
	protected void onNewRecordingTripCreated() {
	}

	/**
	 * Empty hook run on the RECORDING_TRIP_CLOSED broadcast.
	 */
	protected void onRecordingTripClosed() {
	}

}
