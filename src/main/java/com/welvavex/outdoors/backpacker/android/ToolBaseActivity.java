/*
 * Base screen shared by the tool activities. onCreate inflates a common frame with a header, jump,
 * mark and track buttons and a navigation drawer, then places the subclass's own layout inside the
 * tool_view container. Subclasses supply that layout, the header title and the tool name, and the
 * name becomes the help screen's extra. onResume either wires the drawer, when the launching
 * intent sets EXTRA_SHOULD_SHOW_NAV_DRAWER_BOOL, or hides the drawer controls and shows an up
 * button instead. Trip and tracking callbacks from the parent refresh the close-trip panel and the
 * track toggle, and the jump dialog and options menu lead to other activities.
 */
package com.welvavex.outdoors.backpacker.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.drawerlayout.widget.DrawerLayout;

import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.HelpActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.dialogs.DialogGotoPoint;
import com.welvavex.mobile.android.dialogs.ToolJumpDialog;
import com.welvavex.mobile.android.locations.TeamTrackingService;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;

public abstract class ToolBaseActivity extends BackpackerBaseActivity
{

	/**
	 * MENU_HELP takes Menu.FIRST. MENU_MAX exposes the highest id used here, so subclasses can
	 * number further items past it.
	 */
	private static final int MENU_HELP = Menu.FIRST;
	protected static final int MENU_MAX = MENU_HELP;

	protected LinearLayout toolViewLayout;
	protected ImageButton jumpButton;
	protected ToggleButton toggleTrackButton;
	protected ViewGroup toolView;
	protected ImageButton markButton;
	protected ImageButton leftButton;
	protected ImageButton rightButton;
	/**
	 * May be null when the base layout has no drawer_layout. onResume, onBackPressed and
	 * openNavDrawer check for that before use.
	 */
	private DrawerLayout navDrawerLayout;
	/**
	 * Must be set in onCreate before setupOrUpdateTeamTrackOrGPSIndicator reads it.
	 * setupOrUpdateCloseTripView sets it again.
	 */
	private SharedPreferences sharedPrefs;

	abstract protected int toolViewLayout();

	abstract protected String getViewTitle();

	/**
	 * @return the current tool name (for example, "Map" for the Map Tool). Used to generate ids into the matching tool's list of items
	 */
	abstract protected String getToolName();

	/**
	 * Overridable frame layout. header_view and tool_view are used without null checks, so any
	 * replacement layout must contain them.
	 */
	protected int baseLayout()
	{
		return R.layout.tool_base;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		// Requested before super.onCreate and setContentView, because a window feature cannot be
		// added once content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(baseLayout());
		toolViewLayout = (LinearLayout) findViewById(R.id.tool_view);
		jumpButton = (ImageButton) findViewById(R.id.jump_button);
		markButton = (ImageButton) findViewById(R.id.mark_button);
		toggleTrackButton = (ToggleButton) findViewById(R.id.toggle_track_button);
		leftButton = (ImageButton) findViewById(R.id.mid_left_button);
		rightButton = (ImageButton) findViewById(R.id.mid_right_button);
		navDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		TextView headerText = (TextView) findViewById(R.id.header_view);
		headerText.setText(getViewTitle());
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Runs only after sharedPrefs is assigned, because the team-track indicator reads the
		// "teams_enable" preference from it.
		updateGPSIndicator();
		setupOrUpdateTeamTrackOrGPSIndicator();
		// Without a jump button, or outside the TNP app, the drawer panel is removed from the
		// layout and the header title is set again.
		if ((jumpButton == null) || !WelvavexBaseApplication.getInstance().isTNPApp())
		{
			findViewById(R.id.navigation_drawer_linear_layout).setVisibility(View.GONE);
			((TextView) findViewById(R.id.header_view)).setText(getViewTitle());

		}
		// Comes last because it adds the tool view into toolViewLayout, which was looked up above.
		setupToolView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The drawer is wired only when the launching intent asks for it.
		// TripReviewActivity.rightClicked sends this extra as true when it opens the map.
		if (shouldEnableNavDrawer())
		{
			setupNavigationDrawer();
		}
		else
		{
			// INVISIBLE rather than GONE keeps the button's space, so the header layout does not
			// shift.
			if (jumpButton != null)
			{
				jumpButton.setVisibility(View.INVISIBLE);
			}
			View navDrawerButton = findViewById(R.id.nav_drawer_button);
			if (navDrawerButton != null)
			{
				navDrawerButton.setVisibility(View.GONE);
			}
			if (navDrawerLayout != null)
			{
				navDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
			View navUpButton = findViewById(R.id.nav_up_button);
			if (navUpButton != null)
			{
				navUpButton.setVisibility(View.VISIBLE);
			}
		}
		// Recording may have started or stopped while this screen was paused, so the toggle is
		// synced on every resume.
		updateToggleTrackButton();
	}

	@Override
	public void onBackPressed()
	{
		// An open drawer takes the back press and closes, and only a closed drawer lets back leave
		// the screen.
		if (navDrawerLayout != null && navDrawerLayout.isDrawerOpen(Gravity.LEFT))
		{
			navDrawerLayout.closeDrawer(Gravity.LEFT);
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void setupOrUpdateTeamTrackOrGPSIndicator()
	{
		// The team button shows only when "teams_enable" is true (default false) and is enabled
		// only for a logged-in user. While location updates are being sent, it is checked and
		// given the animated background. That drawable is cast to AnimationDrawable and started,
		// because the animation does not run by itself.
		if (sharedPrefs.getBoolean("teams_enable", false))
		{
			ToggleButton button_team_track = (ToggleButton) findViewById(R.id.button_team_track);
			if (LoginManager.getInstance().isUserLoggedIn())
			{
				button_team_track.setEnabled(true);

				if (TeamTrackingService.isSendingLocationUpdates())
				{
					button_team_track.setChecked(true);
					button_team_track.setBackgroundResource(R.drawable.button_team_track_animated);
					((AnimationDrawable) button_team_track.getBackground()).start();

				}
				else
				{
					button_team_track.setChecked(false);
					button_team_track.setBackgroundResource(R.drawable.button_team_track);
				}
			}
			else
			{
				button_team_track.setEnabled(false);
			}
			button_team_track.setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.button_team_track).setVisibility(View.GONE);
		}
	}

	protected void setupToolView()
	{
		// The layout is inflated with no parent, so its root's own layout params are not applied.
		// MATCH_PARENT params are passed explicitly when it is added.
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		toolView = (ViewGroup) vi.inflate(toolViewLayout(), null);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		toolViewLayout.addView(toolView, params);
	}

	public boolean shouldEnableNavDrawer()
	{
		Intent intent = getIntent();
		if (intent != null)
		{
			// A missing extra reads as false, so the drawer stays off unless the caller opts in.
			return intent.getBooleanExtra("EXTRA_SHOULD_SHOW_NAV_DRAWER_BOOL", false);
		}
		else
		{
			return false;
		}
	}

	protected void setupNavigationDrawer()
	{
		// Each call refreshes the close-trip panel and sets a new adapter and listeners.
		// updateNavDrawerSOSButton relies on this rebuild. navDrawerLayout is used unchecked here,
		// so any intent that enables the drawer needs a layout that contains one.
		setupOrUpdateCloseTripView();
		final ListView navigationDrawerList = (ListView) findViewById(R.id.left_drawer);
		navigationDrawerList.setAdapter(WelvavexBaseApplication.getInstance().getNavDrawerListAdapter(this));
		navigationDrawerList.setOnItemClickListener(WelvavexBaseApplication.getInstance()
																		  .getNavDrawerListener(
																			  this, findViewById(android.R.id.content)));
		navDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener()
		{

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset)
			{
				// when swiping open the nav drawer, we need to set the item state so the currently selected item displays as selected

				final int previousNavigationDrawerSelection = WelvavexBaseApplication.getInstance()
																					.getCurrentNavDrawerSelection(ToolBaseActivity.this);

				if (previousNavigationDrawerSelection >= 0)
				{
					// getChildAt indexes only the visible rows, so the adapter position is shifted
					// by the first visible position. For example, selection 5 with first visible 3
					// gives child 2. A row scrolled out of view gives null, hence the check.
					View navigationDrawerItemToSelect = navigationDrawerList.getChildAt(previousNavigationDrawerSelection - navigationDrawerList.getFirstVisiblePosition());
					if (navigationDrawerItemToSelect != null)
					{
						navigationDrawerItemToSelect.setSelected(true);
					}
				}
			}

			@Override
			public void onDrawerStateChanged(int newState)
			{

			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				final int previousNavigationDrawerSelection = WelvavexBaseApplication.getInstance()
																					.getCurrentNavDrawerSelection(ToolBaseActivity.this);
				if (previousNavigationDrawerSelection >= 0)
				{

					final View navigationDrawerItem = navigationDrawerList.getChildAt(previousNavigationDrawerSelection - navigationDrawerList.getFirstVisiblePosition());
					if (navigationDrawerItem != null)
					{
						navigationDrawerItem.setSelected(true);
						// The selected state is applied again through a 1 ms delayed post, so it
						// is set once more after the current message has been handled.
						navigationDrawerItem.postDelayed(new Runnable()
						{

							@Override
							public void run()
							{
								navigationDrawerItem.setSelected(true);
							}
						}, 1);

					}
				}
			}

			@Override
			public void onDrawerClosed(View drawerView)
			{
				WelvavexBaseApplication.getInstance().onNavDrawerClosed();
			}
		});
	}

	@Override
	public void jumpClicked(View view)
	{
		// In the TNP app the jump button opens the drawer. Otherwise the parent's jump handling
		// runs.
		if (WelvavexBaseApplication.getInstance().isTNPApp())
		{
			openNavDrawer();
		}
		else
		{
			super.jumpClicked(view);
		}
	}

	protected void openNavDrawer()
	{
		if (navDrawerLayout != null)
		{
			navDrawerLayout.openDrawer(Gravity.LEFT);
		}
	}

	public void NavDrawerButtonClicked(View v)
	{
		openNavDrawer();
	}

	public void NavUpButtonClicked(View v)
	{
		// The isFinishing check keeps a repeated tap from calling finish again on a screen already
		// closing.
		if (!isFinishing())
		{
			finish();
		}
	}

	/**
	 * The panel is shown only while a trip is recording, with that trip's name. Its close button
	 * closes the drawers, then asks for confirmation, and the button is hidden when the
	 * "DEMO_MODE" preference is true.
	 */
	private void setupOrUpdateCloseTripView()
	{
		Trip recordingTrip = getOutdoorsApplication().getRecordingTrip();
		View closeTripView = findViewById(R.id.close_recording_trip_view);
		Button closeTripButton = (Button) findViewById(R.id.close_button);

		TextView recordingTripNameTextView = (TextView) findViewById(R.id.recording_trip_name_textview);
		if (recordingTrip != null)
		{
			recordingTripNameTextView.setText(recordingTrip.getName());
			closeTripButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					navDrawerLayout.closeDrawers();
					showCloseTripPrompt();
				}
			});

			// Check for demo mode, the close button is hidden in demo mode
			closeTripView.setVisibility(View.VISIBLE);
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (!sharedPrefs.getBoolean("DEMO_MODE", false))
			{
				closeTripButton.setVisibility(View.VISIBLE);
			}
			else
			{
				closeTripButton.setVisibility(View.GONE);
			}
		}
		else
		{
			// With no recording trip, the stale name is cleared and the whole panel hidden.
			recordingTripNameTextView.setText(null);
			closeTripView.setVisibility(View.GONE);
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
		// Rebuilding the drawer resets its adapter, which also refreshes the close-trip panel.
		setupNavigationDrawer(); // this forces the currently selected item in the navDrawer to re-select
	}

	@Override
	protected void onActiveTripDeleted(String activeTripName, boolean deletedRemotely)
	{
		setupOrUpdateCloseTripView();
	}

	protected void updateToggleTrackButton()
	{
		if (toggleTrackButton != null)
		{
			// The checked state mirrors the application's recording flag, not the button's last
			// tap.
			toggleTrackButton.setChecked(getOutdoorsApplication().isRecording());
		}
	}

	@Override
	protected void onTrackingStarted()
	{
		super.onTrackingStarted();
		updateToggleTrackButton();
	}

	@Override
	protected void onTrackingPaused()
	{
		super.onTrackingPaused();
		updateToggleTrackButton();
	}

	@Override
	protected void onTrackingStopped()
	{
		super.onTrackingStopped();
		updateToggleTrackButton();
	}

	/**
	 * Returns the PointOfInterest associated with the tool, if there is one. For example, the MarkerTool returns the PointOfInterest associated
	 * with the selected marker. Subclasses for tools associated with waypoints must override this.
	 * 
	 * @return the active PointOfInterest
	 */
	protected PointOfInterest getCurrentPOI()
	{
		return null;
	}

	public void upgradeClicked(View view)
	{
		getBaseApplication().showUpgradeActivity(this);
	}

	public void toggleTrackClicked(View view)
	{
		// ToggleButton flips its own state on a tap. So even when toggling is refused, because the
		// active trip is syncing in the TNP app, updateToggleTrackButton afterwards restores the
		// true recording state.
		if (isTNPApp() && AndroidOnlineTripManager.getInstance().isActiveTripBeingSynced())
		{
			Toast.makeText(this, R.string.trip_being_synced_wait, Toast.LENGTH_SHORT).show();
		}
		else
		{
			toggleTracking();
		}
		updateToggleTrackButton();
	}

	/**
	 * Does nothing by default. Subclasses such as TripReviewActivity give the middle buttons their
	 * actions.
	 */
	public void leftClicked(View view)
	{
	}

	public void rightClicked(View view)
	{
	}

	protected void gotoRequest()
	{
		Intent i = new Intent(this, DialogGotoPoint.class);
		// The result comes back under GOTO_REQUEST, which onActivityResult hands to the parent
		// through its default branch.
		startActivityForResult(i, Constants.Dialog.GOTO_REQUEST);
	}

	public void markClicked(View view)
	{
		markWaypoint();
	}

	@Override
	public Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// On dismiss, the jump dialog opens the chosen activity by class name and finishes
			// this one. A target with precondition 1 is refused when no user is logged in. The
			// map cache tool (precondition 8) opens as openMapCacheTool opens it, with its extras,
			// and without map caching the upgrade prompt (request 93) opens instead. A null or
			// unknown class name leaves this screen open.
			case Constants.Dialog.DIALOG_JUMP:
			{
				final ToolJumpDialog jump = new ToolJumpDialog(this);
				jump.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@SuppressWarnings({"rawtypes"})
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						if ((jump.getPrecondition() == 1)
							&& !getLoginManager().isUserLoggedIn())
						{
							// this target is not available when the user is not logged in
							Toast.makeText(ToolBaseActivity.this, R.string.feature_not_available_in_demo, Toast.LENGTH_SHORT).show();
						}
						else if (jump.getPrecondition() == 8)
						{
							if (getPurchaseManager().isMapCachingAvailable())
							{
								getOutdoorsApplication().openMapCacheTool(ToolBaseActivity.this, -1);
								finish();
							}
							else
								showAlertDialog(Constants.Dialog.ALERT_ELITE_REQUIRED, R.string.elite_offline_maps, R.string.elite_required_msg,
									R.string.learn_more, R.string.cancel);
						}
						else
						{
							// A raw Class is used because the target type is known only from the
							// name string, which is why the listener suppresses rawtypes.
							Class c;
							try
							{
								String cls = jump.getActivityName();
								if (cls == null)
									return;
								c = Class.forName(cls);
							}
							catch (ClassNotFoundException e)
							{
								e.printStackTrace();
								return;
							}

							Intent intent = new Intent(ToolBaseActivity.this, c);
							startActivity(intent);
							finish();
						}
					}
				});
				return jump;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{

			case Constants.Dialog.DIALOG_EDIT_ITEM:
			{
				// Result code 4 turns SOS on and 2 turns it off. Both pass the "itemValue" extra
				// on as the live-tracking message, so for these codes data must carry extras. Any
				// other code changes nothing.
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
			}
			default:
			{
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		// Returning true lets the menu display.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU_HELP:
			Intent intent = new Intent(this, HelpActivity.class);
			// Spaces are removed before the name becomes the "toolName" extra. For example, "Trip
			// Review" becomes "TripReview".
			String toolName = getToolName().replace(" ", "");
			if (toolName != null) {
				intent.putExtra("toolName", toolName);
			}
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
