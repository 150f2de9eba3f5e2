/*
 * Adapts the trip list fragment: picks the trip query from the filter flags, blanks the sync
 * status in demo mode, adds no Facebook item and opens trips in TNPTripReviewActivity.
 */
package com.welvavex.outdoors.tnm.android.fragments;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.welvavex.mobile.android.fragments.MyTripListFragment;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.outdoors.tnm.tools.TNPTripReviewActivity;

public class MyTripListTNPFragment extends MyTripListFragment
{
	@Override
	protected Cursor getTripsCursor( int userId, String sortField, boolean sortAsc,
									 int filteringTeamServerId, boolean withTeamsTrips, boolean filterByUser )
	{
		Cursor cursor;
		
		if ( withTeamsTrips )
		{
			// The team-trips query ignores both filteringTeamServerId and filterByUser.
			cursor = sqliteTM.getMyTripsAndTeamsTrips( userId, sortField, sortAsc, false );
		}
		else
		{
			// -1 means no team filter
			Integer teamServerId = filteringTeamServerId == -1 ? null : filteringTeamServerId;
			// userId reaches the query only when filterByUser is true; otherwise null is passed.
			Integer dbUserId = filterByUser ? userId : null;
			
			cursor = sqliteTM.getMyTrips( dbUserId, sortField, sortAsc, false, teamServerId );
		}
		
		return cursor;
	}
	
	@Override 
	public void updateSyncStatusString()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( mActivity );
		
		// A missing DEMO_MODE preference counts as false, so the base sync status is shown.
		if ( preferences.getBoolean("DEMO_MODE", false) )
		{
			setSyncStatus(null);
			showSyncProgress(false);
		}
		else
		{
			super.updateSyncStatusString();
		}
	}

	/**
	 * Left empty, so no Facebook item is added to the action bar.
	 */
	@Override
	protected void addFacebookItem( PopupActionBar actionBar, int id )
	{
	}

	@Override
	protected Class getTripViewClass()
	{
		return TNPTripReviewActivity.class;
	}

}
