/*
 * Switches one container between two list fragments, the user's own trips and other trips,
 * starting with the user's own. The bar's left button opens a sort dialog that applies the stored
 * sort preferences to both lists. The right button starts a trip sync, and the sync callbacks spin
 * that button and update the own list's sync status. Both fragments are created once in onCreate
 * and reused, so their sort settings carry over when switching tabs. A trip-updated broadcast
 * refreshes the own list, and onDestroy closes both lists' cursors.
 */
package com.welvavex.outdoors.backpacker.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import androidx.fragment.app.FragmentTransaction;

import com.welvavex.mobile.android.UtilBarBaseActivity;
import com.welvavex.mobile.android.dialogs.DialogTripSort;
import com.welvavex.mobile.android.fragments.MyTripListFragment;
import com.welvavex.mobile.android.fragments.OtherTripsListFragment;
import com.welvavex.mobile.backpackerlib.R;

public class MyTripsActivity extends UtilBarBaseActivity {
	
	private MyTripListFragment myTripsList;
	private OtherTripsListFragment otherTripsList;
	private RotateAnimation rotateAnimation;
	
	@Override
	protected int utilViewLayout() {
		return R.layout.my_trips_activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		myTripsList = new MyTripListFragment();
		otherTripsList = new OtherTripsListFragment();
		// the lists read their filter from arguments; none given: all trips, no team filter
		myTripsList.setArguments(new Bundle());
		otherTripsList.setArguments(new Bundle());
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, myTripsList);
		// The transaction is committed asynchronously, so the fragment is not attached yet when
		// this returns.
		ft.commit();
		
		leftButton.setBackgroundResource(R.drawable.button_sort);
		// One full counter-clockwise turn around the button's centre every 1.5 seconds, restarting
		// each time.
		rotateAnimation = new RotateAnimation(0, -360,
	            Animation.RELATIVE_TO_SELF, 0.5f,
	            Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setRepeatMode(Animation.RESTART);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setDuration(1500);
		rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.button_sync, 0);
		rightButtonLabel.setText(R.string.action_sync);
		rightButtonLabel.setVisibility(View.VISIBLE);
		
		registerForLocalBroadcast("BROADCAST_TRIP_UPDATED");
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Called on both fragments, including one that was never shown.
	    myTripsList.closeCursor();
	    otherTripsList.closeCursor();
	}
	
	@Override
	protected void broadcastReceived(Context context, String action, Intent intent) {
		super.broadcastReceived(context, action, intent);
		if ("BROADCAST_TRIP_UPDATED".equals(action)) {
			// Only the own list reacts to trip updates; the other list keeps its current rows.
			myTripsList.refreshTripList();
		}
	}
	
	@Override
	public void leftClicked(View view) {
		new DialogTripSort(this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button applies the stored sort settings; any other button
				// changes nothing.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyTripsActivity.this);
					// Sort field 0 sorts by name, anything else by date
					int sortField = settings.getInt("trip_sort_field", 1);
					// With no stored preferences the lists sort by timestamp, with ascending set
					// to false.
					boolean isAsc = settings.getBoolean("trip_sort_asc", false);
					myTripsList.setSortField(sortField == 0 ? "name" : "timestamp");
					myTripsList.setSortAsc(isAsc);
					myTripsList.refreshTripListSort();
					otherTripsList.setSortField(sortField == 0 ? "name" : "timestamp");
					otherTripsList.setSortAsc(isAsc);
					otherTripsList.refreshTripListSort();
				}
			}
		}).show();
	}

	@Override
	public void rightClicked(View view) {
		// A sync starts only while one of the lists is attached to the activity.
		if (myTripsList.isAdded() || otherTripsList.isAdded()) {
			startSyncingTrips(true);
		}
	}
	
	public void selectedMine(View v) {
		if (!myTripsList.isAdded()) {
			// Skipped when the fragment is already showing, which avoids a redundant replace.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_container, myTripsList);
			ft.commit();
		}
	}

	public void selectedOther(View v) {
		if (!otherTripsList.isAdded()) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_container, otherTripsList);
			ft.commit();
		}
	}
	
	@Override
	protected void tripSyncStarted() {
		// If we're showing a sync progress at the bottom, update it
		if (myTripsList.isAdded()) {
			myTripsList.showSyncProgress(true);
			myTripsList.setSyncStatus(getString(R.string.syncing));
		}
		
		// Give clear visible indication of sync in progress
		rightButton.setClickable(false);
		// Restores an infinite repeat because tripSyncFinished sets the count to 0.
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rightButton.startAnimation(rotateAnimation);
	}
	
	@Override
	protected void tripSyncFinished(Object o, String message) {
		// If we're showing a sync progress at the bottom, update it
		if (myTripsList.isAdded()) {
			// Only the own list shows sync status; the other list is not refreshed.
			myTripsList.updateSyncStatusString();
			myTripsList.refreshTripList();
		}
		
		// Update the visual indication that we're syncing
		rotateAnimation.setRepeatCount(0);
		// The spin stops by dropping the repeat count to 0, so the current turn finishes first
		// instead of being cut off.
		rightButton.setClickable(true);
	}

	@Override
	protected String getViewTitle() {
		
		return "Trips";
	}
}
