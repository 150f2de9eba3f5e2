/*
 * Tool screen for the trip being recorded. It shows the trip's details fragment when configuration
 * holds a recording trip id, shows a no-active-trip panel when that id is -1, and offers closing
 * the trip through the right button. The ITripEditActivity callbacks switch the activity's current
 * trip under a write lock, store the selected track, route or point, and then open the matching
 * edit dialog or delete confirmation. updateTripStatus is rerun after creation, trip creation,
 * deletion of the active trip and closing, so the panels follow the shared recording id.
 */
package com.welvavex.outdoors.tnm.tools;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.ITripEditActivity;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.DialogPositionPrompt;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.android.ToolBaseActivity;
import com.welvavex.outdoors.backpacker.dialogs.DialogEditRoute;
import com.welvavex.outdoors.backpacker.dialogs.DialogEditTrack;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.tnm.android.fragments.TripDetailsTNPFragment;

public class ActiveTripActivity extends ToolBaseActivity implements ITripEditActivity
{
	private void updateCurrTrip() {
		
	}
	
	@Override
	protected int toolViewLayout()
	{
		return com.welvavex.outdoors.tnm.android.R.layout.active_trip_activity;
	}
	   
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The left button is hidden. The right button becomes the close control, and
		// updateTripStatus then decides whether it is visible.
		leftButton.setVisibility(View.INVISIBLE);
		rightButton.setImageResource(R.drawable.button_close);
		updateTripStatus();
	}
	
	@Override
	protected String getViewTitle()
	{
		return getString(R.string.tool_active_trip);
	}
	
	@Override
	protected String getToolName()
	{
		return getString(R.string.tool_active_trip);
	}
	
	public void createMapPack(View view) {		
	    // Acts only while a trip is recording, passing the recording id to the map pack region
	    // chooser as an int extra named tripId.
	    if(ConfigurationManager.currentlyRecordingTripId.get() != -1L) {
		    Intent mapPackSelectActivity = new Intent(this, getOutdoorsApplication().getMapPackRegionSelectClass());
		    mapPackSelectActivity.putExtra("tripId", (int) ConfigurationManager.currentlyRecordingTripId.get());
		    startActivity(mapPackSelectActivity);    
	    }
	}
	
	protected void updateTripStatus() {
		TripDetailsTNPFragment active_trip = (TripDetailsTNPFragment)getSupportFragmentManager().findFragmentById(com.welvavex.outdoors.tnm.android.R.id.active_trip);
		ViewGroup no_active_trip_info = (ViewGroup) findViewById(com.welvavex.outdoors.tnm.android.R.id.no_active_trip_info);
		// A recording id of -1 means no trip, and that single test decides which of the two panels
		// is shown.
		if(ConfigurationManager.currentlyRecordingTripId.get() != -1L) {
			active_trip.setTrip(getOutdoorsApplication().getRecordingTrip());
			active_trip.getView().setVisibility(View.VISIBLE);
			active_trip.setTripId((int)ConfigurationManager.currentlyRecordingTripId.get());
			no_active_trip_info.setVisibility(View.GONE);
			SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(this);
			// In demo mode the close button stays hidden, so closing is not offered from this
			// screen.
			boolean inDemoMode = sf.getBoolean("DEMO_MODE", false);
			if (!inDemoMode) {
				rightButton.setVisibility(View.VISIBLE);
			} else {
				rightButton.setVisibility(View.INVISIBLE);
			}
		}
		else {
			// The fragment's id is cleared to the same -1 sentinel that configuration uses for no
			// trip.
			active_trip.setTripId(-1);
			active_trip.getView().setVisibility(View.GONE);
			no_active_trip_info.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void leftClicked(View v) {
		gotoRequest();
	}
	
	@Override
	public void rightClicked(View v) {
		
		// Closing is refused while the active trip is being synced online, and a short toast is
		// shown instead of the prompt.
		if(!AndroidOnlineTripManager.getInstance().isActiveTripBeingSynced()) {
			showCloseTripPrompt();
		}
		else {
			Toast.makeText(this, R.string.trip_being_synced_wait, Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void createdTrip() {
       super.createdTrip();
       // After the base class creates a trip, the panels are refreshed so that the new recording
       // trip appears.
       updateTripStatus();
	}
	
	// From ITripEditActivity
	/**
	 * Launch Activity for editing the given Track.
	 * 
	 * @param activeTrip
	 * @param activeTrack
	 */
	@Override
	public void launchEditTrackDialog(Trip activeTrip, Track activeTrack) {
		// The trip and the track are stored together before DialogEditTrack opens, and its result
		// comes back under DIALOG_TRACK_EDIT.
		safelyAssignCurrentTrip(activeTrip);
        this.activeTrack = activeTrack;

        // get the track name and description to prefill the dialog with
        String trackName = activeTrack.getName();
        String trackDesc = activeTrack.getDescription();

        // spawn the dialog with initial values
        Intent intent = new Intent(this, DialogEditTrack.class);
        intent.putExtra("trackName", trackName);
        intent.putExtra("trackDesc", trackDesc);
        startActivityForResult(intent, Constants.Dialog.DIALOG_TRACK_EDIT);
	}

	@Override
	public void launchEditRouteDialog(Trip tr, Route route) {
		// As with tracks, the route and its trip are stored first, and the dialog result arrives
		// under DIALOG_ROUTE_EDIT.
		safelyAssignCurrentTrip(tr);
        this.selectedRoute = route;

        // get the route name and description to prefill the dialog with
        String routeName = route.getName();
        String routeDesc = route.getDescription();

        // spawn the dialog with initial values
        Intent intent = new Intent(this, DialogEditRoute.class);
        intent.putExtra("routeName", routeName);
        intent.putExtra("routeDesc", routeDesc);
        startActivityForResult(intent, Constants.Dialog.DIALOG_ROUTE_EDIT);
	}

	@Override
	public void launchEditPositionDialog(Trip tr, PointOfInterest poi) {
		// Intercept the edit point activity so we can set the
		// current trip appropriately.
		safelyAssignCurrentTrip(tr);
		
		// set the active POI so we can properly update it
		this.setActivePoi(poi, tr, null);
		
		// spawn a position dialog
        Intent dialogPosition = new Intent(this, DialogPositionPrompt.class);
        dialogPosition.putExtra("extra_bool_location_provided", true); // we have a location
        // The dialog is prefilled with the point's current coordinates, name and description.
        dialogPosition.putExtra("extra_lat", activePoi.getLatitude());
        dialogPosition.putExtra("extra_long", activePoi.getLongitude());
        dialogPosition.putExtra("extra_name", activePoi.getName());
        dialogPosition.putExtra("extra_desc", activePoi.getDescription());

        // pass along some precision location info if we have it
        PrecisionLocation location = activePoi.getPrecisionLocation();
        // Mode is passed only when a precision location exists and its mode is not UNKNOWN, and
        // accuracy is passed only if that location has one. Otherwise the dialog gets neither
        // extra.
        if (location != null && location.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue()) {
            dialogPosition.putExtra("extra_mode", location.getMode());
            if (location.hasAccuracy())
                dialogPosition.putExtra("extra_accuracy", location.getAccuracy());
        }
        
        // launch the activity for result
        startActivityForResult(dialogPosition, Constants.Dialog.DIALOG_EDIT_POSITION_PROMPT);
	}

	@Override
	public void launchDeletePositionDialog(Trip tr, PointOfInterest poi) {
		// Intercept the delete point activity so we can set the
		// current trip appropriately.
		safelyAssignCurrentTrip(tr);
		
		// set the active POI so we can properly update it
		this.setActivePoi(poi, tr, null);
		
		// Nothing is deleted here. The point stays set as active until the ALERT_POI_DELETE
		// confirmation is answered.
		showAlertDialog(Constants.Dialog.ALERT_POI_DELETE,
				com.welvavex.outdoors.tnm.android.R.string.title_confirm_deletion_point, 
				com.welvavex.outdoors.tnm.android.R.string.action_confirm_deletion_point, 
				com.welvavex.outdoors.tnm.android.R.string.action_delete,
				com.welvavex.allsport.map.R.string.cancel);

	}
	@Override
	protected void onActiveTripDeleted(String name, boolean deletedRemotely)
	{
		super.onActiveTripDeleted(name, deletedRemotely);
		updateTripStatus();
	}
	@Override
	protected void closeActiveTrip() {
		// The current waypoint is cleared and updatedWaypoint is notified before the trip itself
		// is touched.
		OutdoorsApplication.setCurrentWaypointLocation(getOutdoorsApplication(), null);
		updatedWaypoint();
   	 	// Close trip and release resources
       	Trip saveRecordingTrip = getOutdoorsApplication().getRecordingTrip();
        ConfigurationManager.currentlyRecordingTripId.set(-1L);
        ConfigurationManager.currentlyRecordingTripPaused.set(false);        
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean inDemoMode = sp.getBoolean("DEMO_MODE", false);
        // In demo mode the stored demo trip id is also reset to -1, and commit writes it
        // synchronously.
        if (inDemoMode)
        {
        	SharedPreferences.Editor editor = sp.edit();
        	editor.putInt("DEMO_TRIP_ID", -1);
        	editor.commit();
        }

        ActivityRecorder recorder = getOutdoorsApplication().getActivityRecorder();
        // Without a recorder the method returns here, skipping the service stop, the save,
        // closeTrip and updateTripStatus, although the recording id is already -1.
        if (recorder == null) {
            return;
        }
        recorder.stop();
        recorder.close();
        stopTripRecordingService();
        // The shared TripManager is cast to SQLiteTripManager, so another implementation would
        // throw ClassCastException here.
        SQLiteTripManager tman = (SQLiteTripManager) TripManager.getInstance();
        // The trip is saved only if it still exists in the trip store, with flag 11 cleared first.
        if (saveRecordingTrip != null && tman.retrieveTrip(null, saveRecordingTrip.getId(), false, true) != null) {
            saveRecordingTrip.setFlag(11, false);
            tman.saveTrip(saveRecordingTrip);
        }
        getOutdoorsApplication().closeTrip();
        OutdoorsApplication.releaseLocationTrackModeAssociatedWithActivityRecorder();
        // The recording id is now -1, so this refresh shows the no-active-trip panel.
        updateTripStatus();
	}

	@Override
	public void launchDeleteTrackDialog(Trip tr, Track track) {
		safelyAssignCurrentTrip(tr);
        this.activeTrack = track;

        // Only the selection is stored here, and the ALERT_TRACK_DELETE confirmation decides the
        // outcome.
        showAlertDialog(Constants.Dialog.ALERT_TRACK_DELETE,
                R.string.title_confirm_deletion_track, 
                R.string.action_confirm_deletion_track, 
                com.welvavex.outdoors.tnm.android.R.string.action_delete,
                com.welvavex.allsport.map.R.string.cancel);

	}

	@Override
	public void launchDeleteRouteDialog(Trip tr, Route route) {
		safelyAssignCurrentTrip(tr);
		this.selectedRoute = route;
        // The route is stored first, and the ALERT_ROUTE_DELETE answer decides whether it is
        // removed.
        showAlertDialog(Constants.Dialog.ALERT_ROUTE_DELETE,
                R.string.title_confirm_deletion_route, 
                R.string.action_confirm_deletion_route, 
                com.welvavex.outdoors.tnm.android.R.string.action_delete,
                com.welvavex.allsport.map.R.string.cancel);
	}


	/**
	 * activeTrip is replaced while the previous trip's write lock is held. The unlock goes through
	 * old because activeTrip already refers to the new trip by then. When there was no previous
	 * trip the swap takes no lock, and the incoming trip is never locked here.
	 */
	public void safelyAssignCurrentTrip(Trip tr) {
		if(this.activeTrip != null) {
			Trip old = null;
			this.activeTrip.writeLock();
	        try {
	        	old = this.activeTrip;
	        	this.activeTrip = tr;
			} finally {
				old.writeUnlock();
			}
		}
		else {
			this.activeTrip = tr;
		}
	}
	
}
