/*
 * Extends the shared map screen with team tracking, route and track navigation controls, an
 * entitlement check and demo-mode trip handling. onCreate registers local broadcasts, tags crash
 * reports with the stored user details and, for a logged-in user, checks entitlements before
 * starting periodic trip sync. A device without an entitlement is logged out and sent to the login
 * screen. Results from the login, rating and settings screens return through onActivityResult,
 * which may finish the activity, create a demo trip or close the active trip. finish() runs
 * closeApp first, so location gathering, the recording service and sync wind down when the map
 * closes.
 */
package com.welvavex.outdoors.tnm.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.locations.TeamTrackingService;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.utilities.AndroidCompassHelper;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.backpacker.tools.MapActivity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.tnm.android.R;
import com.welvavex.outdoors.tnm.login.LoginTNPActivity;
import com.welvavex.outdoors.tnm.network.restmethod.GetEntitlements;

public class MapTNPActivity extends MapActivity {

	/**
	 * Default preferences, assigned in onCreate and read later by onResume and onActivityResult,
	 * which both run after it.
	 */
	private SharedPreferences sharedPrefs;

	public static final int MAP_PACK_DEFAULT = 3;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerForLocalBroadcast("com.welvavex.mobile.android.BROADCAST_ACTION_TEAM_TRACKING_UPDATED");
        registerForLocalBroadcast("BROADCAST_ACTION_TEAM_TRACKING_UPDATE_FAILED");

		Intent intent = getIntent();
		System.out.println("MPA onCreate() with intent " + intent);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Any exception while reading the stored user details or resource strings is swallowed, so
		// crash tagging can never stop startup.
		try {
			FirebaseCrashlytics.getInstance().setUserId("" + ConfigurationManager.userId.get());
			FirebaseCrashlytics.getInstance().setCustomKey(getString(R.string.crashlytics_user_name), ConfigurationManager.username.get());
			FirebaseCrashlytics.getInstance().setCustomKey(getString(R.string.crashlytics_user_email), ConfigurationManager.userEmail.get());
			FirebaseCrashlytics.getInstance().setCustomKey(getString(R.string.crashlytics_server), ConfigurationManager.protocolName + ConfigurationManager.serverUrl.get());
		} catch (Exception e) {
			// ignore
		}

		setupView();

		TeamTrackingService.restoreState();

		registerForLocalBroadcast("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_STARTED");
		registerForLocalBroadcast("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_COMPLETED");
		registerForLocalBroadcast("com.welvavex.mobile.android.BROADCAST_ACTION_ACCOUNT_INFO_UPDATED");
		registerForLocalBroadcast("BROADCAST_ACTION_TEAM_TRACK_LOC_UPDATE_STATE_CHANGED");

		// Only a logged-in user triggers sync. When online, the entitlement check decides. When
		// offline, sync starts only if a trip is active and not suspended.
		if (LoginManager.getInstance().isUserLoggedIn()) {
			if (isConnectedToNetwork()) {
				new GetEntitlements(new RestAPISuccessFailureListener() {

					@Override
					public void onRestAPIMethodCallSuccess(RestAPIMethod restAPIMethod) {
						// A null device entitlement logs the user out. The login result then comes
						// back under LOGIN_REQUEST, where cancelling finishes this activity.
						if (((GetEntitlements) restAPIMethod).getDeviceAssociatedEntitlement() != null) {
							startSyncingTripsPeriodically();
						} else {
							LoginManager.getInstance().logout();
                            // Device not entitled
                            Intent intent = new Intent(MapTNPActivity.this, LoginTNPActivity.class);
							startActivityForResult(intent, Constants.Dialog.LOGIN_REQUEST);
						}
					}

					// A failed call still starts sync, so a network error never logs the user out.
					@Override
					public void onRestAPIMethodCallFailure(RestAPIMethod restAPIMethod, Exception exception) {
						startSyncingTripsPeriodically();
					}
				}).execute();
			} else if (!getOutdoorsApplication().tripWasSuspended() && getOutdoorsApplication().tripActive()) {
				startSyncingTripsPeriodically();
			}
		}

		// Resolves to the empty override below, so no rating dialog appears here.
		showRatingDialog();

		updateCurrTrip();
		// Brings the navigation bar in line with the current route or track state as soon as the
		// screen is built.
		updatedWaypoint();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void postSplashSequence() {

		// The version check runs before the base class continues its post-splash steps; each of
		// its outcomes leads to the login check.
		showUpdateInfo();

		super.postSplashSequence();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
    public boolean onSearchRequested() {
    	// Returning false ignores the search key on this screen.
    	return false;
    }

    @Override
    public void finish() {
        // Shuts down services before super.finish() while the activity is still valid.
        closeApp();
    	super.finish();
    }

    @Override
    protected void broadcastReceived(Context context, String action, Intent intent) {
		super.broadcastReceived(context, action, intent);

		// Success and failure both refresh the team overlay, so a failed update still redraws with
		// whatever data is held.
		if ("com.welvavex.mobile.android.BROADCAST_ACTION_TEAM_TRACKING_UPDATED".equals(action)) {
            mapView.updatedTeamTracking();
        }
		else if ("BROADCAST_ACTION_TEAM_TRACKING_UPDATE_FAILED".equals(action)) {
            mapView.updatedTeamTracking();
        }
    }

    protected void setupView() {
    	setupOrUpdateTeamTrackOrGPSIndicator();
    }

    @Override
    public void onResume() {
        // The login prompt is raised before super.onResume() runs.
        if(LoginManager.getInstance().shouldPromptForLogin())
        {
            promptLoginRegister();
        }

		// SHOW_SETTINGS opens settings once. Resetting the extra below stops every later resume of
		// the same intent from opening it again.
		if (getIntent().getBooleanExtra("SHOW_SETTINGS", false)) {
			Intent i = new Intent(this, SettingsTNPActivity.class);
			startActivityForResult(i, Constants.Dialog.REQUEST_CODE_SETTINGS);
		}

		getIntent().putExtra("SHOW_SETTINGS", false);

		// The flag is written true on every resume whatever happens, so the forced login can run
		// only on the first resume. If credentials are not set at that moment, for example on a
		// fresh install, it is never attempted later.
		if (!sharedPrefs.getBoolean("has_launched_ee", false) && LoginManager.getInstance().credentialsSet()) {
			LoginManager.getInstance().forceLogin("TNP_EE");
		}
		sharedPrefs.edit().putBoolean("has_launched_ee", true).apply();
		super.onResume();
    }
    @Override
    protected void showRatingDialog() {

    }
    @Override
    public void updatedWaypoint() {
		super.updatedWaypoint();
		// Route navigation is checked before track navigation, so when both report true, the route
		// controls win.
		final View navActionBar = findViewById(R.id.route_navigation_action_bar);
		if (OutdoorsApplication.isNavigatingRoute()) {
			navActionBar.setVisibility(View.VISIBLE);
			TextView navPtLbl = (TextView)findViewById(com.welvavex.mobile.android.R.id.nav_point_label);
			if (OutdoorsApplication.getNavigatingRoutePoint() == null) {
				navPtLbl.setText("");
			} else {
				navPtLbl.setText(OutdoorsApplication.getNavigatingRoutePoint().getName());
			}

			Button nextPtBtn = (Button)findViewById(R.id.next_point);
			nextPtBtn.setEnabled(OutdoorsApplication.canMoveToNextPointInRoute());
			// Each call replaces the click listeners. Each click moves the point and then calls
			// this method again, refreshing the label and the enabled state of both buttons.
			nextPtBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					OutdoorsApplication.moveToNextPointInRoute();
					updatedWaypoint();
				}
			});

			Button prevPtBtn = (Button)findViewById(R.id.prev_point);
			prevPtBtn.setEnabled(OutdoorsApplication.canMoveToPrevPointInRoute());
			prevPtBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					OutdoorsApplication.moveToPrevPointInRoute();
					updatedWaypoint();
				}
			});
		} else if (OutdoorsApplication.isNavigatingTrack()) {
			navActionBar.setVisibility(View.VISIBLE);
			TextView navPtLbl = (TextView)findViewById(com.welvavex.mobile.android.R.id.nav_point_label);
			if (OutdoorsApplication.getNavigatingTrackPoint() == null) {
				navPtLbl.setText("");
			} else {
				navPtLbl.setText(OutdoorsApplication.getNavigatingTrackPoint().getNavLabel());
			}
			Button nextPtBtn = (Button)findViewById(R.id.next_point);
			nextPtBtn.setEnabled(OutdoorsApplication.canMoveToNextPointInTrack());
			nextPtBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					OutdoorsApplication.moveToNextPointInTrack();
					updatedWaypoint();
				}
			});
			Button prevPtBtn = (Button)findViewById(R.id.prev_point);
			prevPtBtn.setEnabled(OutdoorsApplication.canMoveToPrevPointInTrack());
			prevPtBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					OutdoorsApplication.moveToPrevPointInTrack();
					updatedWaypoint();
				}
			});
		} else {
			// When neither is being navigated, the label is cleared and the bar is removed from
			// the layout.
			TextView navPtLbl = (TextView)findViewById(com.welvavex.mobile.android.R.id.nav_point_label);
			navPtLbl.setText("");
			navActionBar.setVisibility(View.GONE);
		}
    }

    @Override
    protected void updateLayerConfiguration() {
    	super.updateLayerConfiguration();

    	// The team overlay is enabled only while a team is being tracked. Otherwise it is turned
    	// off with no team.
    	if(TeamTrackingService.getCurrentlyTrackingTeam() != null) {
    		mapView.setupTeamOverlay(true, TeamTrackingService.getCurrentlyTrackingTeam());
    	}
    	else {
    		mapView.setupTeamOverlay(false, null);
    	}
    }

	@Override
	protected void showMarkerEdit(boolean show) {
		super.showMarkerEdit(show);
		// Hides the route bar while the marker editor is open and shows it again when the editor
		// closes.
		showRouteNavigator(show);
	}

	private void showRouteNavigator(boolean show) {
		ViewGroup navActionBar = (RelativeLayout)findViewById(R.id.route_navigation_action_bar);
		// Only route navigation is affected. The bar stays as it is during track navigation or
		// when the layout has no such view.
		if (navActionBar != null && OutdoorsApplication.isNavigatingRoute()) {
			navActionBar.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

    @Override
    public void toggleTracking() {
		super.toggleTracking();
		// Layers are rebuilt after a tracking toggle so the team overlay matches the new state.
		// postInvalidate then asks the map to redraw.
		updateLayerConfiguration();
		mapView.postInvalidate();
    }

	@Override
    protected void closeActiveTrip() {
		// The waypoint is cleared and the navigation bar refreshed before recording stops.
		OutdoorsApplication.setCurrentWaypointLocation(getOutdoorsApplication(), null);
		updatedWaypoint();

		// The trip is fetched before the stored recording id is reset to -1.
		Trip trip = getOutdoorsApplication().getRecordingTrip();
		ConfigurationManager.currentlyRecordingTripId.set(-1L);
    	ConfigurationManager.currentlyRecordingTripPaused.set(false);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// In demo mode the demo trip id is cleared with a synchronous commit, so the next login or
		// settings result creates a new demo trip.
		if(prefs.getBoolean("DEMO_MODE", false)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("DEMO_TRIP_ID", -1);
			editor.commit();
		}

		ActivityRecorder activityRecorder =
			getOutdoorsApplication().getActivityRecorder();

		// Without a recorder the method returns early. The stored ids are already reset, but no
		// trip is saved and closeTrip is not called.
		if (activityRecorder == null) {
			return;
		}

        activityRecorder.stop();
		activityRecorder.close();
		stopTripRecordingService();

		SQLiteTripManager tripManager = (SQLiteTripManager) TripManager.getInstance();

		// The recorder and service are already stopped here, so a null trip only skips saving,
		// and so does a trip that was deleted.
		if (trip != null && tripManager.retrieveTrip(null, trip.getId(), false, true) != null) {
			trip.setFlag(11, false);
			tripManager.saveTrip(trip);
		}

		// The application's trip is closed only after the trip has been saved.
		getOutdoorsApplication().closeTrip();

        OutdoorsApplication.releaseLocationTrackModeAssociatedWithActivityRecorder();
    }

    private void updateCurrTrip() {
	}

    @Override
    protected void updatedPOIs() {
		// Points of interest reuse the layer rebuild and a trip update on the map, followed by a
		// redraw.
		updateLayerConfiguration();
		mapView.notifyTripUpdate(-1, false, -1L);
		mapView.postInvalidate();
	}

    @Override
	protected void tripSyncFinished(final Object tripId, String status) {

		final Trip activeTrip = getOutdoorsApplication().getRecordingTrip();

		if (activeTrip != null && activeTrip.getServerId() == -1) {
			updateCurrTrip();
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(requestCode) {
    	// A cancelled login finishes the activity. In demo mode with no demo trip stored, a trip
    	// is created and its id saved, so later logins reuse it rather than create another.
    	case Constants.Dialog.LOGIN_REQUEST:
    		if (resultCode == RESULT_CANCELED) {
    			finish();
    		} else if (sharedPrefs.getBoolean("DEMO_MODE", false) && sharedPrefs.getInt("DEMO_TRIP_ID", -1) == -1) {
    			createActiveTrip(ActivityManager.OTHER_ID, getString(R.string.my_project), null, -1);
    			if (getOutdoorsApplication().getRecordingTrip() != null) {
    				sharedPrefs.edit().putInt("DEMO_TRIP_ID", getOutdoorsApplication().getRecordingTrip().getId()).apply();
    			}
    		}
    		break;
    	// Rating result codes: 2 stops reminders and opens the app link, 4 keeps reminding, 3
    	// stops reminding, and any other code leaves the setting unchanged.
    	case 70:
    		// rating dialog result
    		if (resultCode == 2) {
    			try {
    				sharedPrefs.edit().putBoolean("remind_rate", false).apply();
    			} catch (Exception e) {
    				// ignore
    			}
    			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_url))));
    		} else {
    			try {
    				if (resultCode == 4) {
    					sharedPrefs.edit().putBoolean("remind_rate", true).apply();
    				} else if (resultCode == 3) {
    					sharedPrefs.edit().putBoolean("remind_rate", false).apply();
    				}
    			} catch (Exception e) {
    				// ignore
    			}
    		}
    		break;
    	// Cancelled settings finish the activity. Result 60 ensures a demo trip exists in demo
    	// mode, or closes the active trip otherwise. Other results do nothing.
    	case Constants.Dialog.REQUEST_CODE_SETTINGS:
    		if (resultCode == RESULT_CANCELED) {
    			finish();
    		} else if (resultCode == 60) {
    			if (sharedPrefs.getBoolean("DEMO_MODE", false)) {
    				if (sharedPrefs.getInt("DEMO_TRIP_ID", -1) == -1) {
    					createActiveTrip(ActivityManager.OTHER_ID, getString(R.string.my_project), null, -1);
    					if (getOutdoorsApplication().getRecordingTrip() != null) {
    						sharedPrefs.edit().putInt("DEMO_TRIP_ID", getOutdoorsApplication().getRecordingTrip().getId()).apply();
    					}
    				}
    			} else {
    				closeActiveTrip();
    			}
    		}
    		break;
		default:
    		// Any other request code is left to the base map activity.
    		super.onActivityResult(requestCode, resultCode, data);
    		break;
    	}
    }

	@Override
    public void promptLoginRegister() {
		getLoginManager().login(this, false, getClass().getName());
    }

    private void closeApp() {
    	// Sending location updates is stopped here only when background detection is unsupported.
    	// Otherwise it continues after the screen closes.
    	if(!WelvavexBaseApplication.supportAppRunsInBackgroundDetection()){
	    	// Stop sending location if required.
	    	TeamTrackingService.stopSendingLocationUpdates();
    	}

    	// Stop getting locations.
    	TeamTrackingService.stopGetLocations();

		// While a trip is still recording, the recording service, sync and location track mode are
		// all kept running. The track mode is released only when location updates are no longer
		// being sent.
		if (!getOutdoorsApplication().isRecording()) {
			if(!TeamTrackingService.isSendingLocationUpdates()) {
				WelvavexBaseApplication.releaseLocationTrackModeAssociatedWithActivityRecorder();
			}

			stopTripRecordingService();
			stopSyncingTripsPeriodically();
		}

        // The compass is stopped in every case, even while recording.
        AndroidCompassHelper.getInstance().stop();
    }
}
