package com.welvavex.mobile.android.fragment;

import com.welvavex.mobile.android.ITripEditActivity;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.OutdoorsBaseActivity;
import com.welvavex.mobile.android.WelvavexFragment;
import com.welvavex.mobile.android.locations.UserLocation;

/**
 * Base for screens in this app. The hooks are no-ops that subclasses override as needed.
 */
public class OutdoorsFragment extends WelvavexFragment {
		
	/**
	 * These casts assume the hosting application and activity are always the app's own types. Any
	 * other host throws ClassCastException.
	 */
	protected OutdoorsApplication getOutdoorsApplication() {
		return (OutdoorsApplication)mActivity.getApplication();
	}
	
	protected ITripEditActivity getTripEditActivity()
	{
		return (ITripEditActivity)mActivity;
	}
	
	protected OutdoorsBaseActivity getOutdoorsActivity()
	{
		return (OutdoorsBaseActivity)mActivity;
	}
	
	// called when a trip is loaded or created
	public void createdTrip() { }
	
	// called when a trip is updated
	public void updatedTrip() { }
	
	// called when tracking starts
	public void onTrackingStarted() { }

	// called when tracking pauses
	public void onTrackingPaused() { }
	
	// called when tracking stops
	public void onTrackingStopped() { }
	
	// called when new waypoints are created
	public void updatedWaypoint() { }
	
	// called when the saved POIs change
	public void updatedPOIs() { }
	
	// called when the views should be refreshed
	public void updateViews() { }
	
	// called when the current location is updated
	public void locationChanged() { }
	
	/**
	 * Casts the same way as getOutdoorsActivity.
	 */
	protected UserLocation getCurrentWaypoint() {
		OutdoorsBaseActivity outdoorsBaseActivity = (OutdoorsBaseActivity) mActivity;
		return outdoorsBaseActivity.getCurrentWaypoint();
	}
}
