/*
 * Compass tool screen that points the compass fragment at the current navigation waypoint. The
 * waypoint is pushed again on every resume and on each navigation-finish or point-reached
 * broadcast, and both of those paths go through updatedWaypoint. clearClicked sends the finish
 * broadcast itself and also blanks the fragment directly.
 */
package com.welvavex.outdoors.backpacker.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.welvavex.mobile.android.fragment.CompassFragment;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.outdoors.backpacker.android.ToolBaseActivity;

public class CompassActivity extends ToolBaseActivity {
	/**
	 * This field is looked up in onCreate, and onResume, updatedWaypoint and the click handlers
	 * all depend on it being set.
	 */
	private CompassFragment compass;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		compass = (CompassFragment) getSupportFragmentManager().findFragmentById(R.id.compassfragment);
		rightButton.setVisibility(View.INVISIBLE);

		// These registrations are what route the two navigation actions into broadcastReceived
		// below.
		registerForBroadcast("com.welvavex.mobile.android.NAVIGATION_FINISH");
		registerForBroadcast("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
	}

	@Override
	public void onResume() {
		super.onResume();
		compass.setNavLocation(getCurrentWaypoint());
	}

	@Override
	protected void broadcastReceived(Context context, String action, Intent intent) {
		// Both actions take the same path, refreshing the compass target from getCurrentWaypoint.
		super.broadcastReceived(context, action, intent);
		if ("com.welvavex.mobile.android.NAVIGATION_FINISH".equals(action)) {
			updatedWaypoint();
		} else if ("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED".equals(action)) {
			updatedWaypoint();
		}
	}

	@Override
	protected String getToolName() {
		return getString(R.string.tool_compass);
	}

	@Override
	protected String getViewTitle() {
		return getString(R.string.tool_compass);
	}

	@Override
	public void leftClicked(View view) {
		gotoRequest();
	}

	public void clearClicked(View view) {
		// The broadcast is ordered and needs no receiver permission. The fragment is also cleared
		// here directly, so it does not rely on receiving its own broadcast.
		sendOrderedBroadcast(new Intent("com.welvavex.mobile.android.NAVIGATION_FINISH"), null);
		compass.setNavLocation(null);
		compass.clearNavInfo();
	}

	@Override
	protected int toolViewLayout() {
		return R.layout.compass_activity;
	}

	public void toggleNorthClicked(View view){
		compass.toggleNorthClicked(view);
	}

	@Override
	public void updatedWaypoint() {
		compass.setNavLocation(getCurrentWaypoint());		
	}

	@Override
	protected int defaultTrackMode() {
		return 1;
	}

}
