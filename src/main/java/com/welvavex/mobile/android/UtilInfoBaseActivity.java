/*
 * Builds a screen from a base layout plus a nested content layout that each subclass names, under
 * a header showing the subclass title. onCreate sets the base content view, refreshes the tracking
 * indicators, fills the header and then inflates the nested layout into the tool_view container,
 * so the hooks getViewTitle and utilViewLayout are called during creation. On every resume an
 * intent extra chooses between a working navigation drawer and an up button that finishes the
 * activity. When the drawer is used, it also shows the trip being recorded, with a close button
 * that is hidden in demo mode.
 */
package com.welvavex.mobile.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.welvavex.outdoors.gpsapp.dao.Trip;

/**
 * A parent class of info activities which provides a nested hook to implement a view.
 * @see View
 */
public abstract class UtilInfoBaseActivity extends TrackingBaseActivity {

	/** The current view, nested */
	protected ViewGroup utilView;

	/** The container where the nested view is added upon initialization */
	protected ViewGroup utilViewLayout;
	
	/**
	 * Null when the base layout has no drawer_layout view, which is why onResume, onBackPressed
	 * and the drawer button check it before use.
	 */
	private DrawerLayout navDrawerLayout;

	/** Preferences */
	private SharedPreferences sharedPrefs;

	/** The default layout */
	protected int baseLayout() {
		// Subclasses override this to swap the whole frame, as WebViewActivity does; a replacement
		// must still hold header_view and tool_view, since onCreate looks them up and calls
		// methods on them without null checks.
		return R.layout.util_info_base;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findViewById below, which would otherwise search a content view that
		// has not been set yet.
		setContentView(baseLayout());

		navDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		updateGPSIndicator();
		setupOrUpdateTeamTrackOrGPSIndicator();

		TextView headerView = (TextView) findViewById(R.id.header_view);
		headerView.setText(getViewTitle());

		// Assigned before setupUtilView, which adds the inflated nested view into this container;
		// tool_view must be a LinearLayout or the cast fails.
		utilViewLayout = (LinearLayout) findViewById(R.id.tool_view);
		setupUtilView();
	}

	/**
	 * Hook used by subclasses to refer to a view by name
	 * @return The string to be displayed in the view's header
	 */
	protected abstract String getViewTitle();

	/**
	 * Hook used in subclasses to provide the layout id of the view to nest
	 * @return The layout id of the nested view
	 */
	protected abstract int utilViewLayout();

	@Override
	public void onResume() {
		super.onResume();

		// Checked on every resume, not once, so the drawer state follows the current intent; when
		// enabled, the adapter, item listener and drawer listener are installed again each time.
		if (shouldEnableNavDrawer()) {
			setupNavigationDrawer();
		} else {
			// Hide and disable the nav drawer button
			View navDrawerButton = findViewById(R.id.nav_drawer_button);
			if (navDrawerButton != null) {
				navDrawerButton.setVisibility(View.GONE);
			}
			
			if (navDrawerLayout != null) {
				navDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
			
			View navUpButton = findViewById(R.id.nav_up_button);
			if (navUpButton != null) {
				navUpButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Provides a hook for instantiating the nested view
	 */
	protected void setupUtilView() {
		// Inflated with a null parent, so the nested root gets no layout params from its XML; the
		// explicit MATCH_PARENT params below make it fill tool_view instead.
		LayoutInflater vi = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.utilView = (ViewGroup) vi.inflate(utilViewLayout(), null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.utilViewLayout.addView(utilView, params);
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open left drawer and only leaves the activity when the drawer is
		// shut or absent.
		if (navDrawerLayout != null && navDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
			navDrawerLayout.closeDrawer(Gravity.LEFT);
		} else {
			super.onBackPressed();
		}
	}
	
	public boolean shouldEnableNavDrawer() {
		// A missing intent or a missing extra both give false, so a screen started without
		// EXTRA_SHOULD_SHOW_NAV_DRAWER_BOOL gets the up button instead of the drawer.
		Intent intent = getIntent();
		if (intent != null) {
			return intent.getBooleanExtra("EXTRA_SHOULD_SHOW_NAV_DRAWER_BOOL", false);
		}
		return false;
	}
	
	protected void setupNavigationDrawer() {
		// Refreshes the recording-trip block before the list is wired, so each resume shows the
		// current trip name or hides the block.
		setupOrUpdateCloseTripView();
		
		final ListView navigationDrawerList = (ListView) findViewById(R.id.left_drawer);
		navigationDrawerList.setAdapter(WelvavexBaseApplication.getInstance().getNavDrawerListAdapter(this));
		navigationDrawerList.setOnItemClickListener(WelvavexBaseApplication.getInstance().getNavDrawerListener(this, findViewById(android.R.id.content)));
		navDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			
			@Override
			public void onDrawerStateChanged(int newState) { }
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// The application reports which drawer row is current, and a negative value means
				// none; the row is marked again while the drawer slides. Example: selection 5 with
				// first visible position 3 gives child index 2.
				int currentSelection = WelvavexBaseApplication.getInstance().getCurrentNavDrawerSelection(UtilInfoBaseActivity.this);
				if (currentSelection >= 0) {
					// getChildAt indexes visible rows only, so an off-screen selection gives null.
					View selectedChild = navigationDrawerList.getChildAt(currentSelection - navigationDrawerList.getFirstVisiblePosition());
					if (selectedChild != null) {
						selectedChild.setSelected(true);
					}
				}
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				int currentSelection = WelvavexBaseApplication.getInstance().getCurrentNavDrawerSelection(UtilInfoBaseActivity.this);
				if (currentSelection >= 0) {
					final View selectedChild = navigationDrawerList.getChildAt(currentSelection - navigationDrawerList.getFirstVisiblePosition());
					if (selectedChild != null) {
						selectedChild.setSelected(true);

						// Apply the selection again shortly after the drawer opens
						selectedChild.postDelayed(new Runnable() {
							@Override
							public void run() {
								selectedChild.setSelected(true);
							}
						}, 1);
					}
				}
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				WelvavexBaseApplication.getInstance().onNavDrawerClosed();
			}
		});
	}
	
	public void NavDrawerButtonClicked(View view) {
		if (navDrawerLayout != null) {
			navDrawerLayout.openDrawer(Gravity.LEFT);
		}
	}
	
	public void NavUpButtonClicked(View view) {
		// The guard stops a second tap during finishing from calling finish again.
		if (!isFinishing()) {
			finish();
		}
	}
	
	private void setupOrUpdateCloseTripView() {
		// A null recording trip means nothing is being recorded, which hides the whole close-trip
		// block and clears its name.
		Trip recordingTrip = getOutdoorsApplication().getRecordingTrip();
		
		View closeTripView = findViewById(R.id.close_recording_trip_view);
		Button closeButton = (Button) findViewById(R.id.close_button);
		TextView recordingTripName = (TextView) findViewById(R.id.recording_trip_name_textview);
		if (recordingTrip != null) {
			recordingTripName.setText(recordingTrip.getName());
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					navDrawerLayout.closeDrawers();
					showCloseTripPrompt();
				}
			});
			closeTripView.setVisibility(View.VISIBLE);
			sharedPrefs =  PreferenceManager.getDefaultSharedPreferences(this);
			// DEMO_MODE defaults to false, so the close button shows unless demo mode has been set
			// to true.
			if(!sharedPrefs.getBoolean("DEMO_MODE", false)){
				closeButton.setVisibility(View.VISIBLE);
			} else {
				// Demo mode hides the close button
				closeButton.setVisibility(View.GONE);
			}
		} else {
			recordingTripName.setText(null);
			closeTripView.setVisibility(View.GONE);
		}
	}

}
