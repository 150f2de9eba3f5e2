/*
 * Abstract base for screens with a header bar (title, left and right buttons), an optional footer
 * and a content area that receives each subclass's layout. onCreate sets baseLayout(), finds the
 * bar views, hides the footer if asked, refreshes the GPS and team-tracking indicators and sets
 * the title. It then inflates utilViewLayout() into the tool_view container. onResume either
 * builds the navigation drawer, when the launching intent requests it, or locks the drawer closed
 * and shows an up button. The drawer also shows the currently recording trip with a close button,
 * refreshed when that trip is created, closed or deleted.
 */
package com.welvavex.mobile.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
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
import android.widget.ToggleButton;

import androidx.drawerlayout.widget.DrawerLayout;

import com.welvavex.mobile.android.locations.TeamTrackingService;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.outdoors.gpsapp.dao.Trip;

public abstract class UtilBarBaseActivity extends TrackingBaseActivity
{
	/**
	 * Container (R.id.tool_view) that receives the subclass layout; its bottom margin is zeroed
	 * when the footer is hidden.
	 */
	protected LinearLayout utilViewLayout;
	/**
	 * Subclasses restyle leftButton and rightButton and react to them by overriding leftClicked
	 * and rightClicked.
	 */
	protected Button leftButton;
	protected Button rightButton;
	protected TextView rightButtonLabel;
	protected ViewGroup utilView;
	private SharedPreferences sharedPrefs;
	/**
	 * May be null if the layout has no drawer_layout; the back and drawer-button handlers check
	 * for that, but setupNavigationDrawer uses it directly.
	 */
	private DrawerLayout navDrawerLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 	{
		super.onCreate(savedInstanceState);
		// Must run before any findViewById below, since every view comes from this layout.
		setContentView(baseLayout());
		
		utilViewLayout = (LinearLayout)findViewById(R.id.tool_view);
		leftButton = (Button)findViewById(R.id.left_button);
		rightButton= (Button)findViewById(R.id.right_button);
		rightButtonLabel= (TextView)findViewById(R.id.right_button_label);
		navDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		

		
		// Removes the footer and sets only the content's bottom margin to 0, keeping the other
		// three, so the content reaches the screen bottom.
		if (hideFooter()) {
			findViewById(R.id.tool_footer).setVisibility(View.GONE);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) utilViewLayout.getLayoutParams();
			if(params != null) {
				params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 0);
				utilViewLayout.requestLayout();
			}
		}
		// Has to be assigned before setupOrUpdateTeamTrackOrGPSIndicator, which reads it.
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		updateGPSIndicator();
		setupOrUpdateTeamTrackOrGPSIndicator();
		
		TextView title = (TextView)findViewById(R.id.header_view);		
		title.setText(getViewTitle());
		
		// The custom title typeface is applied only when the application supplies one.
		if (getBaseApplication().getTitleFont() != null)
			title.setTypeface(getBaseApplication().getTitleFont());

		// Runs last, so the subclass layout goes into the container found above and utilView is
		// set once super.onCreate returns.
		setupUtilView();
	}

	
	protected int baseLayout()
	{
		return R.layout.util_bar_base;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Rebuilt on every resume, so the drawer adapter and the recording-trip row reflect the
		// current state.
		if(shouldEnableNavDrawer())
		{
			setupNavigationDrawer();
		}
		else
		{
			// Without a drawer: hide its button, lock it closed so a swipe cannot open it, and
			// show the up button instead.
			View v = findViewById(R.id.nav_drawer_button);
			if(v != null)
			{
				v.setVisibility(View.GONE);
			}
			
			if(navDrawerLayout != null)
			{
				navDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}

			v = findViewById(R.id.nav_up_button);
			if(v != null)
			{
				v.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back first closes an open left drawer; only a closed drawer lets back reach the default
		// handling.
		if(navDrawerLayout != null && navDrawerLayout.isDrawerOpen(Gravity.LEFT))
		{
			navDrawerLayout.closeDrawer(Gravity.LEFT);
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Default no-op handlers for the bar buttons, overridden by subclasses such as
	 * TripDetailsActivity.
	 */
	public void leftClicked(View v)
	{
		
	}
	
	public void rightClicked(View v)
	{
		
	}
	
	/**
	 * Subclasses return true to drop the footer; it is checked once, in onCreate.
	 */
	protected boolean hideFooter()
	{
		return false;
	}
	
	protected abstract String getViewTitle();
	protected abstract int utilViewLayout();
	
	public void NavDrawerButtonClicked(View v)
	{
		if(navDrawerLayout != null)
		{
			navDrawerLayout.openDrawer(Gravity.LEFT);
		}
	}
	
	/**
	 * The isFinishing check stops a second tap from calling finish again.
	 */
	public void NavUpButtonClicked(View v)
	{
		if(!isFinishing())
		{
			finish();
		}
	}
	
	protected void setupUtilView()
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's XML layout params are not applied; the
        // fill-parent params below size it instead.
        utilView = (ViewGroup) inflater.inflate(utilViewLayout(), null);

		ViewGroup.LayoutParams matchParent = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		utilViewLayout.addView(utilView, matchParent);
	}
	
	/**
	 * Returns false when there is no intent or no such extra.
	 */
	public boolean shouldEnableNavDrawer()
	{
		Intent i = getIntent();
		if(i != null)
		{
			return i.getBooleanExtra("EXTRA_SHOULD_SHOW_NAV_DRAWER_BOOL", false);
		}
		return false;
	}
	
	protected void setupNavigationDrawer()
	{				
		setupOrUpdateCloseTripView();
		
		final ListView navigationDrawerList = (ListView) findViewById(R.id.left_drawer);		
		
		navigationDrawerList.setAdapter(WelvavexBaseApplication.getInstance().getNavDrawerListAdapter(this));
		
		// Set the list's click listener
		navigationDrawerList.setOnItemClickListener(WelvavexBaseApplication.getInstance().getNavDrawerListener(this, findViewById(android.R.id.content)));
		
		
		// Setting the listener replaces the previous one, so repeated calls from onResume do not
		// stack listeners.
		this.navDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener()
		{
			@Override
			public void onDrawerClosed(View arg0)
			{
				WelvavexBaseApplication.getInstance().onNavDrawerClosed();
			}

			@Override
			public void onDrawerOpened(View arg0)
			{
				// n is an adapter position, but getChildAt counts only visible rows, so the first
				// visible position is subtracted: n 5 with first visible 3 gives child 2. A
				// negative n means no selection, and an off-screen row yields null and is skipped.
				int n = WelvavexBaseApplication.getInstance().getCurrentNavDrawerSelection(UtilBarBaseActivity.this);
				if (n >= 0)
				{
					final View item = navigationDrawerList.getChildAt(n - navigationDrawerList.getFirstVisiblePosition());
					if (item != null)
					{
						item.setSelected(true);
						// The same selection is applied again from a runnable posted 1 ms later,
						// after the current message has been handled.
						item.postDelayed(
								new Runnable()
								{
									@Override
									public void run()
									{
										item.setSelected(true);
									}
								}, 1);
					}
				}
			}

			@Override
			public void onDrawerSlide(View arg0, float arg1)
			{
				// Applies the same position mapping while the drawer is dragged, so the current
				// item is highlighted during the slide.
				int n = WelvavexBaseApplication.getInstance().getCurrentNavDrawerSelection(UtilBarBaseActivity.this);
				if (n >= 0)
				{
					View item = navigationDrawerList.getChildAt(n - navigationDrawerList.getFirstVisiblePosition());
					if (item != null)
					{
						item.setSelected(true);
					}
				}
			}

			@Override
			public void onDrawerStateChanged(int arg0)
			{
			}
		});
	}
	
	private void setupOrUpdateCloseTripView()
	{
		// A null recording trip clears the name and hides the whole row.
		Trip recordingTrip = getOutdoorsApplication().getRecordingTrip();
		
		View closeTripContainer = findViewById(R.id.close_recording_trip_view);
		
		Button close = (Button) findViewById(R.id.close_button);
		
		TextView tripName = (TextView) findViewById(R.id.recording_trip_name_textview);
		
		
		if(recordingTrip != null)
		{
			tripName.setText(recordingTrip.getName());
			
			// Closes the drawers before showing the close-trip prompt.
			close.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{
					navDrawerLayout.closeDrawers();
					showCloseTripPrompt();
				}
			});
			closeTripContainer.setVisibility(View.VISIBLE);
			// In DEMO_MODE the trip row still shows, but its close button is hidden.
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean demo_mode = sharedPrefs.getBoolean("DEMO_MODE", false);
			
			if(!demo_mode)
			{
				close.setVisibility(View.VISIBLE);
			}
			else
			{
				close.setVisibility(View.GONE);
			}
		}
		else
		{
			tripName.setText(null);
			closeTripContainer.setVisibility(View.GONE);
		}
		
		
	}
	
	@Override
	protected void onRecordingTripClosed()
	{
		setupOrUpdateCloseTripView();
	}
	
	@Override
	protected void onNewRecordingTripCreated()
	{
		setupOrUpdateCloseTripView();
	}
	
	
	
	@Override
	protected void updateNavDrawerSOSButton()
	{
		// Rebuilds the whole drawer, including its adapter and listener, rather than only the SOS
		// entry.
		setupNavigationDrawer();
	}
	
	@Override
	protected void onActiveTripDeleted(String tripName, boolean deletedRemotely)
	{
		setupOrUpdateCloseTripView();
	
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// For request 55, result 4 turns SOS on and result 2 turns it off. Both store the
		// "itemValue" extra as the live-tracking message and require data to be non-null. Any
		// other result for 55 does nothing, and other requests go to the superclass.
		switch(requestCode)
		{
		// request for a live tracking message
		case 55:
			if (resultCode == 4)
			{
				TeamTrackingService.setSOS(true);
				TeamTrackingService.setLiveTrackingMessage((String) data.getExtras().get("itemValue"));
			}
			else if (resultCode == 2)
			{
				TeamTrackingService.setSOS(false);
				TeamTrackingService.setLiveTrackingMessage((String) data.getExtras().get("itemValue"));
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void setupOrUpdateTeamTrackOrGPSIndicator()
	{
		// No-op if the layout lacks the button. If teams_enable is off, the button is gone. If it
		// is on and the user is logged out, the button is visible but disabled. If the user is
		// logged in, it is enabled, checked and animated while location updates are being sent,
		// and unchecked with a static background otherwise.
		ToggleButton teamTrackButton = (ToggleButton) findViewById(R.id.button_team_track);
		
		if(teamTrackButton!= null)
		{
		
			if( sharedPrefs.getBoolean("teams_enable", false) )
			{
			    if(LoginManager.getInstance().isUserLoggedIn())
			    {
			    	teamTrackButton.setEnabled(true);
			    	if(TeamTrackingService.isSendingLocationUpdates())
					{
						teamTrackButton.setChecked(true);
						// The background is replaced before it is started; the cast below expects
						// this resource to inflate to an AnimationDrawable.
						teamTrackButton.setBackgroundResource(R.drawable.button_team_track_animated);
						((AnimationDrawable)teamTrackButton.getBackground()).start();
					}
					else
					{
						teamTrackButton.setChecked(false);
						teamTrackButton.setBackgroundResource(R.drawable.button_team_track);
					}
				}
				else
				{
					teamTrackButton.setEnabled(false);
				}
			    teamTrackButton.setVisibility(View.VISIBLE);
			}
			else
			{
			    teamTrackButton.setVisibility(View.GONE);
			}
		}
	}
	
}
