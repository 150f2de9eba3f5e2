/*
 * Shows the recording trip: setupTrip fetches it from the application when none is set, and
 * setupTripItems clears old items and rebuilds each section, doing nothing while trip is null.
 */
package com.welvavex.mobile.android.fragments;

/**
 * Displays information for the ACTIVE trip ONLY
 *
 */
public class ActiveTripFragment extends TripReviewFragment {
	
	public void setupTrip() {
		if (trip == null) {
			trip = getOutdoorsApplication().getRecordingTrip();
		}		
		setupTripItems();
	}
	
	protected void setupTripItems() {
		if (trip == null) {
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
	}
}
