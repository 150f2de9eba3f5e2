/*
 * Abstract base for screens without bar buttons or a footer that follows the same flow as the
 * header-bar base. onCreate sets util_base, refreshes the GPS and team-tracking indicators, sets
 * the title and inflates the subclass's utilViewLayout() into tool_view. onResume builds the
 * navigation drawer when the launching intent asks for it, and otherwise locks the drawer closed
 * and shows an up button. The drawer shows the recording trip with a close button.
 * onActivityResult handles live-tracking message results for TeamTrackingService. No custom title
 * font is applied here.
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

public abstract class UtilBaseActivity extends TrackingBaseActivity 
{
	protected ViewGroup utilViewLayout;
	protected ViewGroup utilView;
	private SharedPreferences sharedPrefs;
	private DrawerLayout navDrawerLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 	{
		super.onCreate(savedInstanceState);
		setContentView(baseLayout());
		
		// May be null if the layout has no drawer_layout; the back and drawer-button handlers
		// guard against that.
		navDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Must be set before setupOrUpdateTeamTrackOrGPSIndicator, which reads it on the next
		// lines.
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		updateGPSIndicator();
		setupOrUpdateTeamTrackOrGPSIndicator();
		
		TextView title = (TextView)findViewById(R.id.header_view);		
		title.setText(getViewTitle());
		
		// Cast to LinearLayout but stored as a ViewGroup; it has to be found before setupUtilView
		// adds the subclass layout to it.
		utilViewLayout = (LinearLayout)findViewById(R.id.tool_view);
		
		setupUtilView();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();		
		// The drawer is rebuilt on each resume so the adapter and the recording-trip row stay
		// current.
		if(shouldEnableNavDrawer())
		{
			setupNavigationDrawer();
		}
		else
		{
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
	
	protected void setupUtilView()
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the explicit fill-parent params below decide its size.
        utilView = (ViewGroup) inflater.inflate(utilViewLayout(), null);
		
		ViewGroup.LayoutParams matchParent = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		utilViewLayout.addView(utilView, matchParent);
	}

	@Override
	public void onBackPressed()
	{
		// An open left drawer consumes the back press; otherwise the default handling applies.
		if(navDrawerLayout != null && navDrawerLayout.isDrawerOpen(Gravity.LEFT))
		{
			navDrawerLayout.closeDrawer(Gravity.LEFT);
		}
		else
		{
			super.onBackPressed();
		}
	}

	protected abstract String getViewTitle();
	protected abstract int utilViewLayout();
	
	public boolean shouldEnableNavDrawer()
	{
		Intent i = getIntent();
		if(i != null)
		{
			// Defaults to false when the extra is absent.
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
		
		
		
		
		// Setting the listener replaces any earlier one, so repeated setup does not stack
		// listeners.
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
				// Converts the adapter position to a visible-child index: n 5 with first visible 3
				// selects child 2. A negative n or an off-screen row leaves the selection
				// unchanged.
				int n = WelvavexBaseApplication.getInstance().getCurrentNavDrawerSelection(UtilBaseActivity.this);
				if (n >= 0)
				{
					final View item = navigationDrawerList.getChildAt(n - navigationDrawerList.getFirstVisiblePosition());
					if (item != null)
					{
						item.setSelected(true);
						// The selection is set again 1 ms later, after the current message has
						// been handled.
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
				int n = WelvavexBaseApplication.getInstance().getCurrentNavDrawerSelection(UtilBaseActivity.this);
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
	
	protected int baseLayout()
	{
		return R.layout.util_base;
	}
	
	public void NavDrawerButtonClicked(View v)
	{
		if(navDrawerLayout != null)
		{
			navDrawerLayout.openDrawer(Gravity.LEFT);
		}
	}
	
	public void NavUpButtonClicked(View v)
	{
		if(!isFinishing())
		{
			finish();
		}
	}
	
	private void setupOrUpdateCloseTripView()
	{
		// With no recording trip, the name is cleared and the row is hidden.
		Trip recordingTrip = getOutdoorsApplication().getRecordingTrip();
		
		View closeTripContainer = findViewById(R.id.close_recording_trip_view);
		
		Button close = (Button) findViewById(R.id.close_button);
		
		TextView tripName = (TextView) findViewById(R.id.recording_trip_name_textview);
		
		
		if(recordingTrip != null)
		{
			tripName.setText(recordingTrip.getName());
			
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
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			// DEMO_MODE hides the close button while the trip name still shows.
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request 55 with result 4 sets SOS, and result 2 clears it. Both store the "itemValue"
		// extra as the message, so data must be non-null. Any other result does nothing.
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
		// Unlike the header-bar base, the button is looked up only when teams_enable is set, and
		// it is expected to exist in the layout.
		if(sharedPrefs.getBoolean("teams_enable", false))
		{
			ToggleButton teamTrackButton = (ToggleButton) findViewById(R.id.button_team_track);
			
			if(LoginManager.getInstance().isUserLoggedIn())
			{
				teamTrackButton.setEnabled(true);
				if(TeamTrackingService.isSendingLocationUpdates())
				{
					teamTrackButton.setChecked(true);
					// The background is swapped before the animation is started, and the cast
					// expects an AnimationDrawable.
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
			// With teams disabled, the button is hidden.
			findViewById(R.id.button_team_track).setVisibility(View.GONE);
		}
	}

}
