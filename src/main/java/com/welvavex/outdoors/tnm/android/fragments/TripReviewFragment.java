/*
 * Adds edit and delete actions to the popups that the parent trip-details fragment builds for
 * points of interest, tracks and routes. Each action first asks the singleton
 * AndroidOnlineTripManager whether it is syncing or saving a trip. If it is, the action shows a
 * short "wait" toast and opens nothing. Otherwise the host activity, cast to ITripEditActivity,
 * opens the matching edit or delete dialog for the fragment's trip and the chosen item. A track
 * delete is also refused when that track is the recording trip's current track and has been
 * started but not stopped.
 */
package com.welvavex.outdoors.tnm.android.fragments;

import android.widget.Toast;

import com.welvavex.mobile.android.ITripEditActivity;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.tnm.android.R;

public class TripReviewFragment extends TripDetailsTNPFragment{

	@Override
	protected void addActionItemsForPOIs(PopupActionBar actionbar,
			final int id, final PointOfInterest poi) {
		// The parent's items are added first, so edit and delete always come after them in the
		// popup.
		super.addActionItemsForPOIs(actionbar, id, poi);
		
		ActionBarItem item;
		// The label is given only when showQuickActionLabels is set; otherwise it is null and the
		// item shows just the icon.
		item = new ActionBarItem(R.drawable.icon_trip_edit, showQuickActionLabels?getString(R.string.action_edit):null, 
				new ActionBarItem.ItemAction() {

			@Override
			public void action(PopupActionBar popup) {
				// This action dismisses the popup before the guard, while the other five dismiss
				// it afterwards; in every case the popup closes whether or not a dialog opens.
				popup.dismiss();
				// Every one of the six actions repeats this guard, so no edit or delete dialog can
				// open while the manager reports syncing or saving.
				if(AndroidOnlineTripManager.getInstance().isSyncing() || AndroidOnlineTripManager.getInstance().isSavingTrip() )
				{
					Toast.makeText(mActivity, R.string.sync_notification_wait, Toast.LENGTH_SHORT).show();
				}
				else
				{
					((ITripEditActivity)getActivity()).launchEditPositionDialog(
							trip, poi );
				}
				
			} 
		});
		actionbar.addActionItem(item);
		
		item = new ActionBarItem(R.drawable.icon_trip_delete, showQuickActionLabels?getString(R.string.action_delete):null,
							new ActionBarItem.ItemAction() {
	
			@Override
			public void action(PopupActionBar popup) {
				if(AndroidOnlineTripManager.getInstance().isSyncing() || AndroidOnlineTripManager.getInstance().isSavingTrip() )
				{
					Toast.makeText(mActivity, R.string.sync_notification_wait, Toast.LENGTH_SHORT).show();
				}
				else
				{
					((ITripEditActivity)getActivity()).launchDeletePositionDialog(trip, poi );
				}
				popup.dismiss();
			}
		});
		actionbar.addActionItem(item);		
	}
	
	@Override
	protected void addActionItemsForTracks(PopupActionBar actionbar,
			final int trackNum, final Track track) {
		super.addActionItemsForTracks(actionbar, trackNum, track);
		ActionBarItem item;
		item = new ActionBarItem(R.drawable.icon_trip_edit, showQuickActionLabels?getString(R.string.action_edit):null, 
				new ActionBarItem.ItemAction() {
			@Override
			public void action(PopupActionBar popup) {
				if(AndroidOnlineTripManager.getInstance().isSyncing() || AndroidOnlineTripManager.getInstance().isSavingTrip() )
				{
					Toast.makeText(mActivity, R.string.sync_notification_wait, Toast.LENGTH_SHORT).show();
				}
				else
				{
					((ITripEditActivity)getActivity()).launchEditTrackDialog(trip, track);
				}
				popup.dismiss();
			} 
		});
		actionbar.addActionItem(item);

		item = new ActionBarItem(R.drawable.icon_trip_delete, showQuickActionLabels?getString(R.string.action_delete):null, 
				new ActionBarItem.ItemAction() {

			@Override
			public void action(PopupActionBar popup) 
			{
				if(AndroidOnlineTripManager.getInstance().isSyncing() || AndroidOnlineTripManager.getInstance().isSavingTrip() )
				{
					Toast.makeText(getActivity(), R.string.sync_notification_wait, Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The recording trip comes from the application object and is checked against
					// the track chosen for deletion.
					Trip currTrip = getOutdoorsApplication().getRecordingTrip();
					Track currTrack = null;

					// When nothing is recording, currTrack stays null, the active-track check
					// fails, and the delete dialog opens as usual.
					if(currTrip!=null)
					{
						currTrack = currTrip.getCurrentTrack();
					}
					// a track that is currently being recorded can't be deleted
					if (currTrack!=null && currTrack.getId() == track.getId() && currTrack.isStarted() && !currTrack.isTrackStoped())
					{
						// This refusal goes through showToast, so it stays on screen longer than
						// the short sync-wait toasts.
						TripReviewFragment.this.showToast( getString(R.string.cant_delete_active_track) );                                                          
					} 
					else
					{
						((ITripEditActivity)getActivity()).launchDeleteTrackDialog(trip, track);
					}
				}

				popup.dismiss();
			}
		});
		actionbar.addActionItem(item);
	}

	@Override
	protected void addActionItemsForRoutes(PopupActionBar actionbar,
			final int routeNum, final Route route) {
		super.addActionItemsForRoutes(actionbar, routeNum, route);
		ActionBarItem item;
		item = new ActionBarItem(R.drawable.icon_trip_edit, showQuickActionLabels?getString(R.string.action_edit):null, 
				new ActionBarItem.ItemAction() {
			@Override
			public void action(PopupActionBar popup) {
				if(AndroidOnlineTripManager.getInstance().isSyncing() || AndroidOnlineTripManager.getInstance().isSavingTrip() )
				{
					Toast.makeText(mActivity, R.string.sync_notification_wait, Toast.LENGTH_SHORT).show();
				}
				else
				{
					((ITripEditActivity)getActivity()).launchEditRouteDialog(trip, route);
				}
				popup.dismiss();
			} 
		});
		actionbar.addActionItem(item);
		
		item = new ActionBarItem(R.drawable.icon_trip_delete, showQuickActionLabels?getString(R.string.action_delete):null, 
				new ActionBarItem.ItemAction() {

			@Override
			public void action(PopupActionBar popup) 
			{
				if(AndroidOnlineTripManager.getInstance().isSyncing() || AndroidOnlineTripManager.getInstance().isSavingTrip() )
				{
					Toast.makeText(getActivity(), R.string.sync_notification_wait, Toast.LENGTH_SHORT).show();
				}
				else
				{
					((ITripEditActivity)getActivity()).launchDeleteRouteDialog(trip, route);
				}
				popup.dismiss();
			}

		});			
		actionbar.addActionItem(item);
	}
	
	/**
	 * Shows any text as a long toast, using the host activity as the context.
	 */
	public void showToast(String mText)
    {
        Toast.makeText(getActivity(), mText, Toast.LENGTH_LONG).show();
    }
}
