/*
 * Shows the trip that is being recorded, or a placeholder panel when nothing is recording, driven
 * by ConfigurationManager.currentlyRecordingTripId, where -1 means no trip. updateTripStatus
 * re-syncs the details fragment, the placeholder and the clear button on create, after the active
 * trip is closed and after a trip is created. The ITripEditActivity launch methods first swap in
 * the given trip through safelyAssignCurrentTrip. They then keep the chosen track, route or point
 * in inherited fields and open either a confirm alert or an edit dialog activity, each identified
 * by its Constants.Dialog request code.
 */
package com.welvavex.outdoors.backpacker.tools;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.ITripEditActivity;
import com.welvavex.mobile.android.dialogs.DialogPositionPrompt;
import com.welvavex.mobile.android.fragment.TripDetailsFragment;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.android.ToolBaseActivity;
import com.welvavex.outdoors.backpacker.dialogs.DialogEditRoute;
import com.welvavex.outdoors.backpacker.dialogs.DialogEditTrack;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;

/**
 * Active trip screen.
 * This displays the active trip if it exists.
 */
public class ActiveTripActivity extends ToolBaseActivity implements ITripEditActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The left button is hidden on this screen, and the right button becomes the clear button,
		// whose visibility updateTripStatus sets afterwards.
		leftButton.setVisibility(View.INVISIBLE);
		rightButton.setImageResource(R.drawable.button_clear);
		updateTripStatus();
	}

	@Override
	protected String getViewTitle() {
		return getString(R.string.tool_active_trip);
	}

	@Override
	protected int toolViewLayout() {
		return R.layout.active_trip_activity;
	}

	@Override
	protected String getToolName() {
		return getString(R.string.tool_active_trip);
	}

	protected void updateTripStatus() {
		TripDetailsFragment tripDetail = ((TripDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.active_trip));
		ViewGroup noTripView = (ViewGroup)findViewById(R.id.no_active_trip_info);
		// The -1 sentinel means no recording. For example, with id 7 the fragment gets the
		// application's recording trip and id 7, the placeholder is removed and the clear button
		// appears.
		if(ConfigurationManager.currentlyRecordingTripId.get() != -1) {
			tripDetail.setTrip(getOutdoorsApplication().getRecordingTrip());
			tripDetail.getView().setVisibility(View.VISIBLE);
			// The stored id is narrowed to int because that is the type the fragment's id setter
			// receives.
			tripDetail.setTripId((int) ConfigurationManager.currentlyRecordingTripId.get());
			noTripView.setVisibility(View.GONE);
			rightButton.setVisibility(View.VISIBLE);
		}
		else {
			// Only the id is reset here; the trip object set on the fragment earlier stays in it
			// while its view is gone.
			tripDetail.setTripId(-1);
			tripDetail.getView().setVisibility(View.GONE);
			noTripView.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void leftClicked(View view) {
		gotoRequest();
	}

	@Override
	public void rightClicked(View view) {
		showCloseTripPrompt();
	}

	/** The map pack button of the trip details: a map pack for the recording trip. */
	public void createMapPack(View view) {
		getOutdoorsApplication().openMapCacheTool(this, (int) ConfigurationManager.currentlyRecordingTripId.get());
	}

	protected void closeActiveTrip() {
		// The base class closes the trip first, so the refresh reads the recording id as it was
		// left afterwards.
		super.closeActiveTrip();
		updateTripStatus();
	}

	protected void createdTrip() {
		super.createdTrip();
		updateTripStatus();
	}

	@Override
	public void launchDeleteTrackDialog(Trip aTrip, Track activeTrack) {
		safelyAssignCurrentTrip(aTrip);
		// The track is kept in the inherited field, so the outcome of the ALERT_TRACK_DELETE alert
		// can refer to it.
		this.activeTrack = activeTrack;
		showAlertDialog(Constants.Dialog.ALERT_TRACK_DELETE, R.string.title_confirm_deletion_track,
		        R.string.action_confirm_deletion_track, R.string.action_delete, R.string.cancel);
	}

	@Override
	public void launchEditTrackDialog(Trip aTrip, Track activeTrack) {
		safelyAssignCurrentTrip(aTrip);
		this.activeTrack = activeTrack;

		Intent intent = new Intent(this, DialogEditTrack.class);
		// The extras prefill the edit dialog, and its result comes back under DIALOG_TRACK_EDIT.
		intent.putExtra("trackName", activeTrack.getName());
		intent.putExtra("trackDesc", activeTrack.getDescription());
		startActivityForResult(intent, Constants.Dialog.DIALOG_TRACK_EDIT);
	}

	@Override
	public void launchDeleteRouteDialog(Trip aTrip, Route activeRoute) {
		safelyAssignCurrentTrip(aTrip);
		this.selectedRoute = activeRoute;
		showAlertDialog(Constants.Dialog.ALERT_ROUTE_DELETE, R.string.title_confirm_deletion_route,
		        R.string.action_confirm_deletion_route, R.string.action_delete, R.string.cancel);
	}

	@Override
	public void launchEditRouteDialog(Trip aTrip, Route activeRoute) {
		safelyAssignCurrentTrip(aTrip);
		this.selectedRoute = activeRoute;

		Intent intent = new Intent(this, DialogEditRoute.class);
		intent.putExtra("routeName", activeRoute.getName());
		intent.putExtra("routeDesc", activeRoute.getDescription());
		startActivityForResult(intent, Constants.Dialog.DIALOG_ROUTE_EDIT);
	}

	@Override
	public void launchEditPositionDialog(Trip aTrip, PointOfInterest activePoi) {
		safelyAssignCurrentTrip(aTrip);
		// setActivePoi fills this.activePoi, which the extras below read, so it must run before
		// them.
		this.setActivePoi(activePoi, aTrip, null);
		Intent intent = new Intent(this, DialogPositionPrompt.class);
		intent.putExtra("extra_bool_location_provided", true);
		intent.putExtra("extra_lat", this.activePoi.getLatitude());
		intent.putExtra("extra_long", this.activePoi.getLongitude());
		intent.putExtra("extra_name", this.activePoi.getName());
		intent.putExtra("extra_desc", this.activePoi.getDescription());
		PrecisionLocation pl = this.activePoi.getPrecisionLocation();
		// A mode is sent only when it is known, and an accuracy only when the location has one, so
		// the dialog can tell a missing value apart from a real one.
		if(pl != null && pl.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue()) {
			intent.putExtra("extra_mode", pl.getMode());
			if(pl.hasAccuracy()) {
				intent.putExtra("extra_accuracy", pl.getAccuracy());
			}
		}
		startActivityForResult(intent, Constants.Dialog.DIALOG_EDIT_POSITION_PROMPT);
	}

	@Override
	public void launchDeletePositionDialog(Trip aTrip, PointOfInterest activePoi) {
		safelyAssignCurrentTrip(aTrip);
		this.setActivePoi(activePoi, aTrip, null);
		showAlertDialog(Constants.Dialog.ALERT_POI_DELETE,
						R.string.title_confirm_deletion_point, 
						R.string.action_confirm_deletion_point,
		                R.string.action_delete, R.string.cancel);
	}

	/**
	 * Replaces activeTrip while holding the outgoing trip's write lock. When no trip is assigned
	 * yet, it assigns without taking any lock.
	 */
	public void safelyAssignCurrentTrip(Trip aTrip) {
		if(activeTrip != null) {
			Trip oldTrip = null;
			activeTrip.writeLock();
			try {
				oldTrip = activeTrip;
				activeTrip = aTrip;
			} finally {
				// This unlocks oldTrip rather than activeTrip, because activeTrip now points to
				// the new trip, whose lock was never taken.
				oldTrip.writeUnlock();
			}
		} else {
			activeTrip = aTrip;
		}
	}
}
