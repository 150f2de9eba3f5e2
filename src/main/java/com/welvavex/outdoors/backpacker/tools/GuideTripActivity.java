/*
 * Shows the application's guide trip in a trip-details fragment, or a placeholder when none is
 * set. updateGuideTripView re-syncs the fragment, the placeholder and the clear button on each
 * resume and after the clear button resets the guide trip. The left button opens MyTripsActivity,
 * and the details and map buttons are forwarded to the fragment.
 */
package com.welvavex.outdoors.backpacker.tools;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.welvavex.mobile.android.fragment.TripDetailsFragment;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.outdoors.backpacker.android.MyTripsActivity;
import com.welvavex.outdoors.backpacker.android.ToolBaseActivity;
import com.welvavex.outdoors.gpsapp.dao.Trip;

public class GuideTripActivity extends ToolBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		leftButton.setImageResource(R.drawable.button_open);
		rightButton.setImageResource(R.drawable.button_clear);
		// setMarkerMove(false) is applied again after super.onResume, so the setting holds each
		// time the screen returns.
		setMarkerMove(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateGuideTripView();
		setMarkerMove(false);
	}

	private void updateGuideTripView() {
		Trip guideTrip = getOutdoorsApplication().guideTrip();
		ViewGroup noTripView = (ViewGroup) findViewById(R.id.no_guide_trip_info);
		TripDetailsFragment fragment = (TripDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.guide_trip);
		// With a guide trip, the fragment gets both the trip and its id before setViewType runs.
		if (guideTrip != null) {
			fragment.setTrip(guideTrip);
			fragment.setTripId(guideTrip.getId());
			fragment.setViewType();
			noTripView.setVisibility(View.GONE);
			fragment.getView().setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
		} else {
			// With no trip, both the trip and the id are cleared, so the fragment holds nothing.
			fragment.setTrip(null);
			fragment.setTripId(-1);
			noTripView.setVisibility(View.VISIBLE);
			fragment.getView().setVisibility(View.GONE);
			rightButton.setVisibility(View.INVISIBLE);
		}
		// updatedTrip runs in both branches, letting the fragment redraw from whatever was just
		// set.
		fragment.updatedTrip();
	}
	
	public void selectedDetails(View view) {
		((TripDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.guide_trip)).selectedDetails(view);
	}

	public void selectedMap(View view) {
		((TripDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.guide_trip)).selectedMap(view);
	}

	/** The map pack button of the trip details: a map pack for the guide trip. */
	public void createMapPack(View view) {
		getOutdoorsApplication().openMapCacheTool(this, getOutdoorsApplication().guideTrip().getId());
	}

	/**
	 * Open guide trip button clicked, navigates to my trips
	 */
	@Override
	public void leftClicked(View view) {
		startActivity(new Intent(this, MyTripsActivity.class));
	}

	/**
	 * Clear current guide trip button clicked
	 */
	@Override
	public void rightClicked(View view) {
		// The guide trip is reset before the refresh, so the placeholder shows and the clear
		// button is hidden.
		getOutdoorsApplication().resetGuideTrip();
		updateGuideTripView();
	}

	@Override
	protected String getViewTitle() {
		return getString(R.string.tool_guide);
	}

	@Override
	protected int toolViewLayout() {
		return R.layout.guide_trip_activity;
	}

	@Override
	protected String getToolName() {
		return getString(R.string.tool_guide);
	}

	
}
