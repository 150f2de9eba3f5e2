/*
 * Shows a saved trip for review. The left button makes it the guide trip, and the right button
 * resumes recording it; each then opens the map activity and finishes. It also serves the edit
 * callbacks from the details fragment. Each callback first swaps in the given trip under the old
 * trip's write lock and remembers the target track, route or point. It then opens a confirm alert
 * or starts an edit dialog for a result. Taps on the details and map views go to the fragment.
 */
package com.welvavex.outdoors.backpacker.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.ITripEditActivity;
import com.welvavex.mobile.android.TripDetailsActivity;
import com.welvavex.mobile.android.dialogs.DialogPositionPrompt;
import com.welvavex.mobile.android.fragment.TripDetailsFragment;
import com.welvavex.mobile.android.fragments.TripReviewFragment;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.dialogs.DialogEditRoute;
import com.welvavex.outdoors.backpacker.dialogs.DialogEditTrack;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;

public class TripReviewActivity extends TripDetailsActivity implements ITripEditActivity
{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Of the four drawable slots (left, top, right, bottom), only the right slot gets the
		// continue image.
		rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.button_continue, 0);
		setMarkerMove(false);
	}

	@Override
	protected TripDetailsFragment getDetailsFragment()
	{
		return new TripReviewFragment();
	}
	
	@Override
	protected void updateViews()
	{
		// True only when a guide trip is set and its id equals tripId.
		isGuideTrip = getOutdoorsApplication().guideTrip() != null && getOutdoorsApplication().guideTrip().getId() == tripId;
	}

	public void leftClicked(View v)
	{
		Trip trip = detailsFragment.getTrip();
		if(trip == null)
		{
			return;
		}
		// The trip currently recording cannot also become the guide, so it is refused with a
		// toast.
		if(getOutdoorsApplication().tripActive() && trip.getId() == getOutdoorsApplication().getRecordingTrip().getId())
		{
			Toast.makeText(this, R.string.use_active_trip_as_guide_error_msg, Toast.LENGTH_SHORT).show();
		} else
		{
			getOutdoorsApplication().setGuideTrip(trip);
			isGuideTrip = true;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor prefsEditor = preferences.edit();
			// commit writes synchronously, so the guide overlay preference is already stored when
			// the map activity starts.
			prefsEditor.putBoolean(getString(R.string.pref_overlay_guide_trip), true);
			prefsEditor.commit();
			Intent intent = new Intent(this, getOutdoorsApplication().getMapActivityClass());
			startActivity(intent);
			finish();
		}
	}

	public void rightClicked(View v)
	{
		Trip trip = detailsFragment.getTrip();
		if(trip == null)
		{
			return;
		}
		// If this trip is the guide, that link is cleared before it becomes the recording trip.
		if(isGuideTrip)
		{
			getOutdoorsApplication().resetGuideTrip();
			isGuideTrip = false;
		}

		// Resuming the trip that is already recording is refused. A different active trip is
		// closed first, so only one trip records.
		if(getOutdoorsApplication().tripActive())
		{
			// check if the user is trying to record a trip that is already recording
			if(getOutdoorsApplication().getRecordingTrip().getId() == trip.getId())
			{
				Toast.makeText(this, R.string.error_continue_active_trip, Toast.LENGTH_SHORT).show();
				return;
			}
			closeActiveTrip(false);
		}
		
		// The recorder, the shared recording id and the application's recording trip are all
		// switched to this trip before the map opens.
		ActivityRecorder recorder = new ActivityRecorder(trip.getActivity(), trip, this);
		getOutdoorsApplication().setActivityRecorder(recorder);
		ConfigurationManager.currentlyRecordingTripId.set(trip.getId());
		getOutdoorsApplication().setRecordingTrip(trip);
		
		Intent intent = new Intent(this, getOutdoorsApplication().getMapActivityClass());
		// The extra makes ToolBaseActivity.onResume wire the drawer. CLEAR_TOP removes activities
		// above an existing map instance in the task.
		intent.putExtra("EXTRA_SHOULD_SHOW_NAV_DRAWER_BOOL", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	

	@Override
	public void launchDeleteTrackDialog(Trip trip, Track track) {
		safelyAssignCurrentTrip(trip);
		activeTrack = track;
		showAlertDialog(Constants.Dialog.ALERT_TRACK_DELETE,
				R.string.title_confirm_deletion_track,
				R.string.action_confirm_deletion_track, R.string.action_delete, R.string.cancel);
	}
	
	@Override
	public void launchDeleteRouteDialog(Trip trip, Route route) {
		safelyAssignCurrentTrip(trip);
		selectedRoute = route;
		showAlertDialog(Constants.Dialog.ALERT_ROUTE_DELETE,
				R.string.title_confirm_deletion_route,
				R.string.action_confirm_deletion_route, R.string.action_delete, R.string.cancel);
	}

	@Override
	public void launchEditTrackDialog(Trip trip, Track track) {
		safelyAssignCurrentTrip(trip);
		activeTrack = track;
		Intent i = new Intent(this, DialogEditTrack.class);
		i.putExtra("trackName", track.getName());
		i.putExtra("trackDesc", track.getDescription());
		startActivityForResult(i, Constants.Dialog.DIALOG_TRACK_EDIT);
	}

	@Override
	public void launchEditRouteDialog(Trip trip, Route route) {
		safelyAssignCurrentTrip(trip);
		selectedRoute = route;
		Intent i = new Intent(this, DialogEditRoute.class);
		i.putExtra("routeName", route.getName());
		i.putExtra("routeDesc", route.getDescription());
		startActivityForResult(i, Constants.Dialog.DIALOG_ROUTE_EDIT);
	}

	@Override
	public void launchEditPositionDialog(Trip trip, PointOfInterest poi) {
		safelyAssignCurrentTrip(trip);
		setActivePoi(poi, trip, null);
		Intent i = new Intent(this, DialogPositionPrompt.class);
		i.putExtra("extra_bool_location_provided", true);
		i.putExtra("extra_lat", activePoi.getLatitude());
		i.putExtra("extra_long", activePoi.getLongitude());
		i.putExtra("extra_name", activePoi.getName());
		i.putExtra("extra_desc", activePoi.getDescription());
		PrecisionLocation precision = activePoi.getPrecisionLocation();
		if(precision != null)
		{
			// A mode is sent only when it is known, and an accuracy only when the location has
			// one.
			if(precision.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue())
			{
				i.putExtra("extra_mode", precision.getMode());
				if(precision.hasAccuracy())
				{
					i.putExtra("extra_accuracy", precision.getAccuracy());
				}
			}
		}
		startActivityForResult(i, Constants.Dialog.DIALOG_EDIT_POSITION_PROMPT);
	}

	@Override
	public void launchDeletePositionDialog(Trip trip, PointOfInterest poi) {
		safelyAssignCurrentTrip(trip);
		setActivePoi(poi, trip, null);
		showAlertDialog(Constants.Dialog.ALERT_POI_DELETE,
				R.string.title_confirm_deletion_point,
				R.string.action_confirm_deletion_point, R.string.action_delete, R.string.cancel);
	}
	
	public void safelyAssignCurrentTrip(Trip trip)
	{
		// The old trip's write lock is held during the swap. The unlock goes through expiredTrip
		// because activeTrip already refers to the new trip at that point. With no previous trip,
		// no lock is taken.
		if(activeTrip != null)
		{
			Trip expiredTrip = null;
			activeTrip.writeLock();
			try
			{
				expiredTrip = activeTrip;
				activeTrip = trip;
			} 
			finally
			{
				expiredTrip.writeUnlock();
			}
		} else
		{
			activeTrip = trip;
		}
	}

	@Override
	public void selectedDetails(View v) {
		detailsFragment.selectedDetails(v);
		
	}

	@Override
	public void selectedMap(View v) {
		detailsFragment.selectedMap(v);

		
	}
}
