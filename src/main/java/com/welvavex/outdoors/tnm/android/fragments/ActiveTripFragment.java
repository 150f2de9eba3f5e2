/*
 * Rebuilds an active trip's review items, adding each section in a fixed order.
 */
package com.welvavex.outdoors.tnm.android.fragments;

public class ActiveTripFragment extends TripReviewFragment
{
	@Override
	protected void setupTripItems()
	{
		// Without a trip, nothing is cleared or rebuilt.
		if ( trip == null )
		{
			return;
		}
		
		cleanupTripItems();

		setViewType();
		
		setupSummaryItem();
		setupMediaItem();
		setupWaypointsItem();
		setupTrailheadItem();
		setupDescriptionItem();
		setupTracksItem();
		setupRoutesSection();
		setupCustomMapsItem();
	}
}
