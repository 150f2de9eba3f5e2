/*
 * Adds edit and delete quick actions for positions and tracks to the popup menus built by the trip
 * details fragment. Each method first lets the base class add its items, then appends Edit and
 * Delete. Each action closes the popup and passes the current trip and the selected item to the
 * hosting activity. That activity is cast to ITripEditActivity, so it must implement it, or a
 * ClassCastException is thrown when the action runs.
 */
package com.welvavex.mobile.android.fragments;

import com.welvavex.mobile.android.ITripEditActivity;
import com.welvavex.mobile.android.fragment.TripDetailsFragment;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;

/**
 * 
 * TripReviewFragment displays information for a trip selected by the user.
 *
 */
public class TripReviewFragment extends TripDetailsFragment {

	/**
     * Registers quick actions for the position item
     * @param actionBar
     * @param poiId
     * @param poi
     */
    protected void addActionItemsForPOIs(PopupActionBar actionBar, int poiId, final PointOfInterest poi) {
    	// Calling the base first places Edit and Delete after its items in the popup.
    	super.addActionItemsForPOIs(actionBar, poiId, poi);    	
    	// When showQuickActionLabels is false the label is null, so only the icon shows.
    	actionBar.addActionItem(new ActionBarItem(R.drawable.icon_trip_edit, 
    	               (showQuickActionLabels?getString(R.string.action_edit):null), 
    	               new ActionBarItem.ItemAction() {
	        @Override
	        public void action(PopupActionBar actionBar) {
	            actionBar.dismiss();
	            ((ITripEditActivity)getActivity()).launchEditPositionDialog(trip, poi);
	        }
	    }));
    	// The trip field is read when the action runs, so the dialog receives whatever trip the
    	// fragment holds at tap time, along with the captured poi.
    	actionBar.addActionItem(new ActionBarItem(R.drawable.icon_trip_delete, 
    	                (showQuickActionLabels?getString(R.string.action_delete):null), 
                        new ActionBarItem.ItemAction() {
            @Override
            public void action(PopupActionBar actionBar) {
            	((ITripEditActivity)getActivity()).launchDeletePositionDialog(trip, poi);
                actionBar.dismiss();
            }
        }));
    }
    
    /**
     * Registers quick actions for the track item
     * @param actionBar
     * @param trackId
     * @param track
     */
    protected void addActionItemsForTracks(PopupActionBar actionBar, 
                                    int trackId, 
                                    final Track track) {
        
    	// Same ordering as for positions: base items first, then Edit, then Delete.
    	super.addActionItemsForTracks(actionBar, trackId, track);
        actionBar.addActionItem(new ActionBarItem(R.drawable.icon_trip_edit, 
                       (showQuickActionLabels?getString(R.string.action_edit):null), 
                       new ActionBarItem.ItemAction() {
            @Override
            public void action(PopupActionBar actionBar) {                
                ((ITripEditActivity)getActivity()).launchEditTrackDialog(trip, track);
                actionBar.dismiss();
            }
        }));
        actionBar.addActionItem(new ActionBarItem(R.drawable.icon_trip_delete, 
                        (showQuickActionLabels?getString(R.string.action_delete):null), 
                        new ActionBarItem.ItemAction() {
            @Override
            public void action(PopupActionBar actionBar) {
                ((ITripEditActivity)getActivity()).launchDeleteTrackDialog(trip, track);
                actionBar.dismiss();
            }
        }));
    }
}
