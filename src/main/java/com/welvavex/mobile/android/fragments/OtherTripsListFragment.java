package com.welvavex.mobile.android.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.MyCallback;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.OutdoorsBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.TripDetailsActivity;
import com.welvavex.mobile.android.UtilBarBaseActivity;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

/**
 * Lists the user's trips from getMyTrips and offers view, delete and map pack quick actions; no
 * syncing happens on this view.
 */
public class OtherTripsListFragment extends MyTripListFragment {
	
	/* (non-Javadoc)
	 * @see com.welvavex.mobile.android.fragments.MyTripListFragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//On this view no SYNC is happening - hide the status
		syncStatusTxt.setVisibility(View.GONE);
		getActivity().findViewById(R.id.sync_progressBar).setVisibility(View.GONE);
	}
	
	/**
     * Registers quick actions for the trip item
     * @param actionBar
     * @param tripId
     */
    protected void addActionItems(PopupActionBar actionBar, final int tripId) {
    	// The trip is read once when the menu is built, and the download action uses this copy
    	// rather than reading it again when tapped.
    	final Trip trip = ((SQLiteTripManager)TripManager.getInstance()).retrieveTrip(null, tripId, false, false);
    	final MapPackManager mapPackManager = ((OutdoorsApplication)getActivity().getApplication()).getMapPackManager();
    	actionBar.addActionItem(new ActionBarItem(R.drawable.icon_trip_view, (showQuickActionLabels?getString(R.string.action_view):null),
                new ActionBarItem.ItemAction() {
            @Override
            public void action(PopupActionBar actionBar) {
                actionBar.dismiss();
                launchTripView(tripId);                
            }
        }));
    	
    	//can delete my trips, but not trips that belong to a product.
    	SQLiteTripManager tripMan = ((SQLiteTripManager)TripManager.getInstance());
    	// A product id of zero or less means the trip belongs to no product, so only then is
    	// delete offered.
    	int prodId = tripMan.getTripProductIdByTripId(tripId);
    	if (prodId <= 0) {
	    	actionBar.addActionItem(new ActionBarItem(R.drawable.icon_trip_delete, (showQuickActionLabels?getString(R.string.action_delete):null),
	                new ActionBarItem.ItemAction() {
	            @Override
	            public void action(PopupActionBar actionBar) {
	            	// Deletion is refused while the trip is queued for download. If mapPackManager
	            	// is null, the confirmation shows directly. Request code 30 is not handled in
	            	// this class, so its result goes to the superclass.
	            	if (mapPackManager != null && mapPackManager.tripInDownloadQueue(tripId)) {
            			((OutdoorsBaseActivity)getActivity()).showToast(R.string.error_delete_download_in_progress);	            		
            		}
	            	else {
	            		((UtilBarBaseActivity)getActivity()).showAlertDialog(OtherTripsListFragment.this, Constants.Dialog.ALERT_TRIP_DELETE, 
		            						R.string.confirm_delete, 
		            						getString(R.string.action_confirm_deletion_other),
		            						R.string.action_delete, R.string.cancel);
	            	}
	                actionBar.dismiss();
	            }
	        }));
    	}
    	
    	//we should only display the download/delete map options if there is an associated product    	
    	if (trip.getProductId() != -1) {
	    	// Map actions appear only for trips whose product id is not -1.
	    	actionBar.addActionItem(new ActionBarItem(R.drawable.icon_getmaps, (showQuickActionLabels?getString(R.string.action_download):null),
	                new ActionBarItem.ItemAction() {
	            @Override
	            public void action(PopupActionBar actionBar) {
	            	//check sd card availability for map pack
	            	if (mapPackManager != null && mapPackManager.ensureTileStorage()) {
	            		// Reached only once tile storage is confirmed. A trip already queued, or
	            		// one with neither tracks nor points, gets a toast instead of a download.
	            		if (mapPackManager.tripInDownloadQueue(tripId)) {
	            			((OutdoorsBaseActivity)getActivity()).showToast(R.string.error_already_queued);
	            		}
	            		else if (trip.getTracks().size() == 0 && trip.getPoints().size() == 0) {
	            			((OutdoorsBaseActivity)getActivity()).showToast(R.string.error_no_maps_available);
	            		}
	            		else {
	            			// getMapPack runs on its own thread, which keeps it off the UI thread.
	            			new Thread() {
	            				public void run() {
	            					mapPackManager.getMapPack(trip);
	            				}
	            			}.start();	            			
	            		}
	            	}
	            	else {
	            		((OutdoorsBaseActivity)getActivity()).showToast(R.string.error_no_sd_card);
	            	}
	                actionBar.dismiss();
	            }
	        }));
	    	
	    	// Map deletion is offered only if a pack already exists for this trip when the menu is
	    	// built.
	    	if (mapPackManager != null && mapPackManager.mapPackExists(trip.getId())) {
		    	actionBar.addActionItem(new ActionBarItem(R.drawable.icon_mdelete, 
                                                (showQuickActionLabels?getString(R.string.action_delete):null),
                                                new ActionBarItem.ItemAction() {
		            @Override
		            public void action(PopupActionBar actionBar) {
		            	//check sd card availability for map pack
		            	MapPackManager mapPackManager = 
		            			((OutdoorsApplication)getActivity().getApplication()).getMapPackManager();
		            	
		            	// The manager is fetched again at tap time, and a null manager is reported
		            	// as a missing SD card.
		            	if (mapPackManager == null) {
		            		((OutdoorsBaseActivity)getActivity()).showToast(R.string.error_no_sd_card);
		            	}
		            	else if (mapPackManager.tripInDownloadQueue(tripId)) {
                            ((OutdoorsBaseActivity)getActivity()).showToast(R.string.error_delete_download_in_progress);
                        }
		            	else {
		            		((UtilBarBaseActivity)getActivity()).showAlertDialog(OtherTripsListFragment.this,
		            				Constants.Dialog.ALERT_MAP_DELETE, 
                                            R.string.confirm_delete, 
                                            getString(R.string.action_confirm_map_deletion),
                                            R.string.action_delete, R.string.cancel);
		            	}
		                actionBar.dismiss();
		            }
		        }));
	    	}
    	}
    }
    
    /**
     * Request code 63 matches the map-deletion confirmation raised from the quick actions. Any
     * other code, including the trip deletion one, is passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    		case Constants.Dialog.ALERT_MAP_DELETE:
    			// Only result code 2 deletes. The progress dialog stays up until the callback
    			// runs, whether or not deletion succeeded.
    			if (resultCode == Constants.Dialog.ALERT_RESULT_POS) {
    				((WelvavexBaseActivity)getActivity()).showProgressDialog(R.string.loading);
    				MapPackManager mgr = ((OutdoorsApplication)getActivity().getApplication()).getMapPackManager();
    				mgr.deleteMapPackForTrip(currentTripId, new MyCallback() {						
						@Override
						public void onComplete(Object object, boolean success) {
							((WelvavexBaseActivity)getActivity()).dismissProgressDialog();							
						}
					});
    			}
    			break;
    		default:
    			super.onActivityResult(requestCode, resultCode, data);
    	}
    }

    
    /**
     * Loads trips data for my trips from the TripManager. Only userId, sortField
     * and sortAsc are passed on to the trip manager.
     * 
     * @param userId - the owner whose trips are loaded.
     * @param sortField - the column to sort the cursor by.
     * @param sortAsc - the order of the sort. (<code>true</code> = ascending, false= descending)
     * @param filteringTeamServerId - not used.
     * @param showAll - not used.
     * @param showOnlyMyTrips - not used.
     * 
     * @return - a cursor with the data returned from the trip manager.
     */
    protected Cursor getTripsCursor(int userId, String sortField, boolean sortAsc, int filteringTeamServerId, 
    									boolean showAll, boolean showOnlyMyTrips) {    	
    	return ((SQLiteTripManager)TripManager.getInstance()).getMyTrips(userId, sortField, sortAsc, true);
    }
    
    /* (non-Javadoc)
     * @see com.welvavex.mobile.android.fragments.MyTripListFragment#launchTripView(int)
     */
    protected void launchTripView(int tripId) {
    	// Trips opened from this list always carry -1 for serverId and productId.
    	Intent showTrip = new Intent(getActivity(), getTripViewClass());
        showTrip.putExtra("tripId", tripId);
        showTrip.putExtra("serverId", -1);
        showTrip.putExtra("productId", -1);
        startActivity(showTrip);
    }
    
    /**
     * Gets the the trip view class used to display a trip.
     * 
     * @return the trip view class type (<code>Class</code>).
     */
    protected Class getTripViewClass() {
    	return TripDetailsActivity.class;
    }
}
