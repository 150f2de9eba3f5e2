/*
 * Lists the contents of either the recording trip or the guide trip as collapsible sections:
 * tracked team members, plain waypoints, media points, tracks, routes and custom maps. The user
 * can pick one as a navigation target or as a region to zoom the map to. onCreate loads both
 * trips, wires the radio toggle and renders, and a local trip-updated broadcast triggers a
 * re-render. Tapping a row opens one PopupActionBar; its items either set the current waypoint and
 * finish with result code 2, or finish with RESULT_OK and an intent whose "extra_zoom_extents"
 * holds north, south, east and west. Guide-trip tracks can also be followed through two managed
 * dialogs that share the trackToFollow field.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarMultiButtonActivity;
import com.welvavex.mobile.android.locations.TeamTrackingService;
import com.welvavex.mobile.android.map.CustomMapManager;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.outdoors.gpsapp.dao.CustomMap;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Vector;

/**
 * Uses button1, isHuntApp, isFishApp, getCurrentWaypoint and the local broadcast hooks inherited
 * from UtilBarMultiButtonActivity.
 */
public class DialogGotoPoint extends UtilBarMultiButtonActivity {

	/**
	 * Container that updateDetails empties and refills with one collapsible entry per section;
	 * hidden while the selected trip is null.
	 */
	private ViewGroup detailsContent;

	/**
	 * Shown in place of detailsContent when the selected trip is null; updateViews sets its text
	 * to match the checked radio button.
	 */
	protected TextView noTripView;

	/**
	 * Radio group whose checked id decides which trip updateViews renders; it is hidden once
	 * guideTrip is found null and nothing here shows it again.
	 */
	private RadioGroup activeToggle;

	/**
	 * The one popup currently open; every showActionBar overload dismisses it before replacing it,
	 * so at most one is open at a time.
	 */
	private PopupActionBar actionBar;

	/**
	 * Set when a row in the follow-able tracks section is tapped, and read at click time by both
	 * dialogs in onCreateDialog, so it must be assigned before either dialog is shown.
	 */
	protected Track trackToFollow;

	/**
	 * Re-fetched only while the application reports a trip as active, so after recording stops it
	 * keeps the last trip it held, or stays null.
	 */
	protected Trip activeTrip;

	/**
	 * Re-fetched on every updateTrips call, so it becomes null as soon as the application no
	 * longer has a guide trip.
	 */
	protected Trip guideTrip;
	
	@Override
	protected String getViewTitle() {
		return getString(R.string.goto_waypoint);
	}
	
	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_goto_point;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// setupViews must run before updateViews, because updateViews reads activeToggle;
		// updateViews re-fetches the trips itself, so this first updateTrips mainly fills the
		// fields early.
		updateTrips();
		setupViews();
		updateViews();
		
		// Refresh the shown details whenever one of the displayed trips is updated
		registerForLocalBroadcast("BROADCAST_TRIP_UPDATED");
    }
	
	/**
	 * Called when the broadcast intent is received
	 * 
	 * @param context
	 *            received context
	 * @param actionStr
	 *            intent action string
	 * @param broadcastIntent
	 *            the intent received broadcast
	 */
	@Override
	protected void broadcastReceived(Context context, String actionStr, Intent broadcastIntent) {
		super.broadcastReceived(context, actionStr, broadcastIntent);
		// A missing extra gives -1 for both the id and the time, which matches a held trip only if
		// its own id is -1.
		if ("BROADCAST_TRIP_UPDATED".equals(actionStr)) {
			int tripId = broadcastIntent.getIntExtra("EXTRA_TRIP_ID", -1);
			long updateTime = broadcastIntent.getLongExtra("EXTRA_UPDATE_TIME", -1);
			// Redraws only when the stamp differs from the held trip's, so a repeat of an already
			// shown update is ignored. For example, with the active trip at id 5 and stamp 1000, a
			// broadcast with id 5 and time 1200 redraws, and one with time 1000 does nothing.
			if (activeTrip != null && activeTrip.getId() == tripId && updateTime != activeTrip.getUpdateTimestamp()) {
				// updateViews re-fetches both trips through updateTrips, so no separate refresh is
				// needed here.
				updateViews();
			} else if (guideTrip != null && guideTrip.getId() == tripId && updateTime != guideTrip.getUpdateTimestamp()) {
				// The guide trip is refreshed before rendering so updateDetails reads the newly
				// published object.
				updateGuideTrip();
				updateViews();
			}
		}
	}
	
	/**
	 * The active trip is refreshed only while a trip is active, while the guide trip is refreshed
	 * every time.
	 */
	protected void updateTrips() {
		if (getOutdoorsApplication().tripActive()) {
			updateActiveTrip();
		}

		updateGuideTrip();
	}

	/**
	 * Swaps the reference while holding the write lock of the trip it replaces, so readers of the
	 * old trip finish before the field changes.
	 */
	protected void updateActiveTrip() {
		if (activeTrip != null) {
			Trip oldTrip = null;
			activeTrip.writeLock();
			try {
				// oldTrip is captured first so that the finally block unlocks the object that was
				// locked, even though activeTrip now points at the new trip; if getRecordingTrip
				// throws, the old trip is still unlocked.
				oldTrip = activeTrip;
				activeTrip = getOutdoorsApplication().getRecordingTrip();
			} finally {
				oldTrip.writeUnlock();
			}
		} else {
			activeTrip = getOutdoorsApplication().getRecordingTrip();
		}
	}

	/**
	 * Same write-locked swap as updateActiveTrip, applied to the guide trip.
	 */
	protected void updateGuideTrip() {
		if (guideTrip != null) {
			Trip oldTrip = null;
			guideTrip.writeLock();
			try {
				oldTrip = guideTrip;
				guideTrip = getOutdoorsApplication().guideTrip();
			} finally {
				oldTrip.writeUnlock();
			}
		} else {
			guideTrip = getOutdoorsApplication().guideTrip();
		}
	}
	
	protected void setupViews() {
		detailsContent = (ViewGroup) findViewById(R.id.tool_trip_details_content);
		
		noTripView = (TextView) findViewById(R.id.no_trip_view);

		activeToggle = (RadioGroup) findViewById(R.id.view_type);
		((RadioButton) findViewById(R.id.active_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedActive(v);
			}
		});
		((RadioButton) findViewById(R.id.guide_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedGuide(v);
			}
		});
		// The clear button appears only if a waypoint is set when the views are built, and tapping
		// it runs button1Clicked.
		if (getCurrentWaypoint() != null) {
			button1.setVisibility(View.VISIBLE);
			button1.setBackgroundResource(R.drawable.button_clear);
		}
	}
		
	@Override
	public void button1Clicked(View arg0) {
		// Stops navigation through the application context and closes without setting any result.
		OutdoorsApplication.stopNavigating(this.getApplicationContext());
		finish();
	}
	
	@Override
	protected void updateViews() {
		// Both trips are fetched again on every render, so a broadcast or a toggle change always
		// shows the current objects.
		updateTrips();
		// If neither radio button is checked, nothing is rendered and the previous contents stay.
		if (activeToggle.getCheckedRadioButtonId() == R.id.active_button) {
			noTripView.setText(R.string.trip_non_active);
			updateTripViews(activeTrip, false);
		} else if (activeToggle.getCheckedRadioButtonId() == R.id.guide_button) {
			noTripView.setText(R.string.trip_no_guide_trip);
			updateTripViews(guideTrip, true);
		}

		// Runs after rendering, so the view for the checked button is still drawn when the toggle
		// is hidden.
		if (guideTrip == null) {
			activeToggle.setVisibility(View.GONE);
		}
	}

	/**
	 * A null trip swaps in the no-trip message. Otherwise the trip is read-locked around the
	 * visibility change and updateDetails, which takes its own read lock as well; the version
	 * number from readLock is handed back to readUnlock.
	 */
	protected void updateTripViews(Trip trip, boolean isGuideTrip) {
		if (trip == null) {
			detailsContent.setVisibility(View.GONE);
			noTripView.setVisibility(View.VISIBLE);
		} else {
			int versionNumber = trip.readLock();
			try {
				detailsContent.setVisibility(View.VISIBLE);
				noTripView.setVisibility(View.GONE);
				
				updateDetails(trip, isGuideTrip);
			} finally {
				trip.readUnlock(versionNumber);
			}
		}
	}

	/**
	 * Both radio handlers only re-render, because updateViews reads the checked button id itself.
	 */
	public void selectedActive(View v) {
		updateViews();
	}

	public void selectedGuide(View v) {
		updateViews();
	}

	/**
	 * Result code 2 tells the caller a waypoint was chosen, unlike the RESULT_OK that the view
	 * actions return with zoom extents.
	 */
	private void setGotoLocation(final PointOfInterest poi) {
		setCurrentWaypointLocation(poi);
		setResult(2);
		finish();
	}

	private void setGotoLocation(final User member) {
		setCurrentWaypointLocation(member);
		setResult(2);
		finish();
	}

	/**
	 * Inflates one section, appends it to detailsContent, and returns the inner layout that rows
	 * are added to. Tapping the title flips that inner layout between GONE and VISIBLE. The same
	 * header text is set for the on, off and current states so the label never changes; without a
	 * title view, the section cannot collapse.
	 */
	protected LinearLayout addDetailEntry(String headerText) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout entry = (LinearLayout) inflater.inflate(R.layout.trip_detail_item, null);
		
		final LinearLayout collapsableContent = (LinearLayout) entry.findViewById(R.id.entry_content);
		
		ToggleButton titleView = (ToggleButton) entry.findViewById(R.id.entry_title);
		if (titleView != null) {
			titleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					collapsableContent.setVisibility(collapsableContent.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
				}
			});
			titleView.setText(headerText);
			titleView.setTextOff(headerText);
			titleView.setTextOn(headerText);
		}
		
		detailsContent.addView(entry);
		
		return collapsableContent;
	}
	
	/**
	 * Rebuilds every section in a fixed order: members, waypoints, media, follow-able tracks
	 * (guide trip only), tracks, routes and custom maps. A header is added even when a section has
	 * no rows.
	 */
	protected void updateDetails(Trip trip, boolean isGuideTrip) {
		// Removes the previous sections, so repeated updates do not stack duplicate entries.
		detailsContent.removeAllViewsInLayout();
		
		if (trip == null) {
			return;
		}
		
		int versionNumber = trip.readLock();
		try {
			// Setup Members
			setupTrackingTeamMembersItem();
			
			// Collect all non-media waypoints together
			Vector<PointOfInterest> trip_points = trip.getPoints();
			// Presized to the full point count, the most the filter can keep.
			Vector<PointOfInterest> waypoints = new Vector<PointOfInterest>(trip_points.size());
			for (PointOfInterest poi : trip_points) {
				// Only type 1 points without media count as waypoints. For example, of the points
				// [type 1 without media, type 1 with media, type 2 with media, type 2 without
				// media], this keeps only the first; the media loop takes the second and third,
				// and the fourth appears in neither.
				if (poi.getType() == 1 && poi.getMedia() == null) {
					waypoints.add(poi);
				}
			}
			updateWaypointsDetails(waypoints);

			// Collect all media points together
			Vector<PointOfInterest> media = new Vector<PointOfInterest>(trip_points.size());
			for (PointOfInterest poi : trip_points) {
				// Any point with media is listed here, whatever its type.
				if (poi.getMedia() != null) {
					media.add(poi);
				}
			}
			updateMediaDetails(media);

			// A guide trip's tracks are listed twice: once in the upper-case section that offers
			// following, and once in the normal section with the action popup.
			if (isGuideTrip) {
				setupTracksItem(trip.getTracks());
			}
			updateTrackDetails(trip.getTracks());

			updateRouteDetails(trip.getRoutes());
			
			updateCustomMapDetails(trip.getCustomMaps());
		} finally {
			trip.readUnlock(versionNumber);
		}
	}

	/**
	 * Adds one row per team member who has tracking info, whose server id differs from the
	 * configured user id, and whose last update falls within the inactivity timeout preference.
	 * Nothing is added when no team is being tracked.
	 */
	protected void setupTrackingTeamMembersItem() {
		Team trackingTeam = TeamTrackingService.getCurrentlyTrackingTeam();
		if (trackingTeam != null) {
			ArrayList<User> list = trackingTeam.getMembers();
			LinearLayout teamContent = addDetailEntry(getString(R.string.tracking_team_members));
			View layout = null;
			for(final User member: list) {
				if(member.isTrackingInfoAvailable() && member.getServerId() != ConfigurationManager.userId.get()) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			        // The default is 604800 seconds, seven days; the preference is read again for
			        // each qualifying member.
			        long inactivityTimeout = settings.getInt("inactivity_timeout_in_secs", 60*60*24*7);
			        // The product is computed as a long in milliseconds. For example, with a
			        // timeout of 3600 s, a member last seen two hours ago gives 7,200,000 >
			        // 3,600,000 and is skipped.
			        if(System.currentTimeMillis() - member.getLastUpdateUTCTimestamp() <= (inactivityTimeout*1000L)){
						layout = memberDetail(teamContent, member);
			        }
				}
			}
			
			// layout holds the last row added, and its divider is hidden so the list does not end
			// with a line.
			if (layout != null) {
				View line = layout.findViewById(R.id.line);
				line.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The info line shows elements 0 and 1 of the last known location through %f, which gives six
	 * decimals each, followed by a literal quote mark. The Formatter is closed once its text has
	 * been taken.
	 */
	protected View memberDetail(LinearLayout content, final User member) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.list_item_goto, null);
		
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showActionBar(v, member);
			}
		});
		
		Formatter fmt = new Formatter();
		TextView nameView = (TextView) layout.findViewById(R.id.NameView);
		nameView.setText(member.getName());
		TextView infoView = (TextView) layout.findViewById(R.id.InfoView);
		infoView.setText(fmt.format("%f\", %f\"", member.getLastKnownLocation()[0], member.getLastKnownLocation()[1]).toString());
		fmt.close();

		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		content.addView(layout, layoutParams);

		return layout;
	}
	
	/**
	 * Dismisses any open popup before building one for this member and anchoring it to the tapped
	 * row.
	 */
	protected void showActionBar(View v, final User member) {
		if (actionBar != null) {
			actionBar.dismiss();
		}
		actionBar = new PopupActionBar(v);

		addActionItems(actionBar, member);

		actionBar.show(v);
	}

	protected void addActionItems(PopupActionBar actionBar, final User member) {
		// Outside the hunt app, both labels are null, because viewLabel falls back to goToLabel,
		// so the items show only their icons.
		String goToLabel = isHuntApp()? getString(R.string.goto_label): null;
		actionBar.addActionItem(new ActionBarItem(R.drawable.icon_point_goto, goToLabel, new ActionBarItem.ItemAction() {
			@Override
			public void action(PopupActionBar menu) {
				// setGotoLocation already finishes the activity; dismissing the popup as well
				// keeps it from being left attached to the view.
				setGotoLocation(member);
				menu.dismiss();
				DialogGotoPoint.this.finish();
			}
		}));
		String viewLabel = isHuntApp() ? getString(R.string.view): goToLabel;
		actionBar.addActionItem(new ActionBarItem(R.drawable.icon_trip_view, viewLabel, new ActionBarItem.ItemAction() {
			@Override
			public void action(PopupActionBar menu) {
				// The arguments follow the same order as the point variant, so element 0 fills
				// both latitude slots and element 1 both longitude slots, making a region of zero
				// size.
				GeoRegion extents = new GeoRegion(member.getLastKnownLocation()[0], member.getLastKnownLocation()[0], 
						member.getLastKnownLocation()[1], member.getLastKnownLocation()[1]);
		    	double bounds[] = new double[4];
		    	bounds[0] = extents.getNorthBoundary();
		    	bounds[1] = extents.getSouthBoundary();
		    	bounds[2] = extents.getEastBoundary();
		    	bounds[3] = extents.getWestBoundary();
		    	// Save the results for later
		    	Intent returnIntent = new Intent(DialogGotoPoint.this, getOutdoorsApplication().getMapActivityClass() );
		    	returnIntent.putExtra("extra_zoom_extents", bounds);
		    	setResult(Activity.RESULT_OK, returnIntent);
				menu.dismiss();
				DialogGotoPoint.this.finish();
			}
		}));
	}

	/**
	 * Adds a routes section with one row per route; an empty vector leaves just the header, and
	 * the last row's divider is hidden.
	 */
	private void updateRouteDetails(final Vector<Route> routes) {
		LinearLayout routesContent = addDetailEntry(getString(R.string.routes));
		View layout = null;
		for (final Route route : routes) {
			layout = routeDetail(routesContent, route);
		}

		if (layout != null) {
			View line = layout.findViewById(R.id.line);
			line.setVisibility(View.GONE);
		}
	}

	protected void showActionBar(View v, final Route route) {
		if (actionBar != null) {
			actionBar.dismiss();
		}
		actionBar = new PopupActionBar(v);

		addActionItems(actionBar, route);

		actionBar.show(v);
	}

	/**
	 * Go-to hands the route to showActionMenuForTripOrNestedObject instead of setting a waypoint.
	 * View returns RESULT_OK with the route's extents in north, south, east, west order, or with
	 * no extra when the route has no extents.
	 */
	protected void addActionItems(PopupActionBar actionBar, final Route route) {
		String goToLabel = isHuntApp()? getString(R.string.goto_label): null;
		actionBar.addActionItem(new ActionBarItem(R.drawable.icon_point_goto, goToLabel, new ActionBarItem.ItemAction() {
			@Override
    		public void action(PopupActionBar menu) {
				showActionMenuForTripOrNestedObject(route, null, null);
    		}
		}));
		String viewLabel = isHuntApp() ? getString(R.string.view): goToLabel;
		actionBar.addActionItem(new ActionBarItem(R.drawable.icon_trip_view, viewLabel, new ActionBarItem.ItemAction() {
			@Override
			public void action(PopupActionBar menu) {
		    	Intent returnIntent = new Intent();
		    	GeoRegion extents = route.getExtents();
		    	if (extents != null) {
			    	double bounds[] = new double[4];
			    	bounds[0] = extents.getNorthBoundary();
			    	bounds[1] = extents.getSouthBoundary();
			    	bounds[2] = extents.getEastBoundary();
			    	bounds[3] = extents.getWestBoundary();
			    	// Save the results for later
			    	returnIntent.putExtra("extra_zoom_extents", bounds);
		    	}
		    	setResult(Activity.RESULT_OK, returnIntent);
				menu.dismiss();
				DialogGotoPoint.this.finish();
    		}
		}));
	}

	/**
	 * The info line is HTML from the route, rendered with Html.fromHtml; in the fish and hunt apps
	 * every row's divider is hidden.
	 */
	protected View routeDetail(LinearLayout routeContent, final Route route) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.list_item_goto, null);

		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showActionBar(v, route);
			}
		});

		TextView nameView = (TextView) layout.findViewById(R.id.NameView);
		nameView.setText(route.getName());
		TextView infoView = (TextView) layout.findViewById(R.id.InfoView);
		infoView.setText(Html.fromHtml(route.getSingleLineDisplayTextInHtmlFormat()));
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		if(isFishApp() || isHuntApp())
			layout.findViewById(R.id.line).setVisibility(View.GONE); 
		routeContent.addView(layout, layoutParams);

		return layout;
	}

	/**
	 * Builds the follow-able tracks section, with each row showing the formatted distance and the
	 * number of positions. Tapping a row always sets trackToFollow. A track without nav points
	 * only gets a toast; otherwise the follow-track dialog opens and an analytics event is sent.
	 */
	protected void setupTracksItem(final AdvancedVector tracks) {
		UnitFormatter formatter = new UnitFormatter();
		LinearLayout tracksContent = addDetailEntry(getString(R.string.tracks).toUpperCase());
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = null;
		// The elements are read by index and cast, so every element of the vector must be a Track.
		for (int i = 0; i < tracks.size(); i++) {
			final Track track = (Track) tracks.elementAt(i);
			layout = inflater.inflate(R.layout.list_item_goto, null);

			TextView nameView = (TextView) layout.findViewById(R.id.NameView);
			nameView.setText(track.getName());
			TextView infoView = (TextView) layout.findViewById(R.id.InfoView);
			infoView.setText("Distance: " + formatter.getDistanceValue(track.getDistance()) + " | Points: " + track.getPositions().size());

			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trackToFollow = track;
					if (trackToFollow.getAvailableNavPoints().size() == 0) {
						Toast.makeText(DialogGotoPoint.this, R.string.track_has_no_nav_points, Toast.LENGTH_SHORT).show();
					} else {
						// Follow track dialog
						showDialog(Constants.Dialog.DIALOG_FOLLOW_TRACK);
						// Google analytics
						DialogGotoPoint.this.getBaseApplication().getTracker().send(new HitBuilders.EventBuilder()
						.setLabel("Follow Track Dialog")
						.build());
					}
				}
			});

			if(isFishApp() || isHuntApp())
				layout.findViewById(R.id.line).setVisibility(View.GONE); 
			
			tracksContent.addView(layout);
		}

		if (layout != null) {
			View line = layout.findViewById(R.id.line);
			line.setVisibility(View.GONE);
		}
	}

	/**
	 * Adds the normal tracks section, with the same last-divider handling as routes.
	 */
	private void updateTrackDetails(final Vector<Track> tracks) {
		LinearLayout tracksContent = addDetailEntry(getString(R.string.tracks));
		View layout = null;
		for (final Track track : tracks) {
			layout = trackDetail(tracksContent, track);
		}

		if (layout != null) {
			View line = layout.findViewById(R.id.line);
			line.setVisibility(View.GONE);
		}
	}

	protected void showActionBar(View v, final Track track) {
		if (actionBar != null) {
			actionBar.dismiss();
		}
		actionBar = new PopupActionBar(v);

		addActionItems(actionBar, track);

		actionBar.show(v);
	}

	/**
	 * Mirrors the route actions: go-to goes through showActionMenuForTripOrNestedObject, and view
	 * returns the track's extents, or a bare intent when the extents are null.
	 */
	protected void addActionItems(PopupActionBar actionBar, final Track track) {
		String goToLabel = isHuntApp()? getString(R.string.goto_label): null;
		actionBar.addActionItem(new ActionBarItem(R.drawable.icon_point_goto, goToLabel, new ActionBarItem.ItemAction() {
			@Override
    		public void action(PopupActionBar menu) {
				showActionMenuForTripOrNestedObject(track, null, null);
    		}
		}));
		String viewLabel = isHuntApp() ? getString(R.string.view): goToLabel;
		actionBar.addActionItem(new ActionBarItem(R.drawable.icon_trip_view, viewLabel, new ActionBarItem.ItemAction() {
			@Override
			public void action(PopupActionBar menu) {
		    	Intent returnIntent = new Intent();
		    	GeoRegion extents = track.getExtents();
		    	if (extents != null) {
			    	double bounds[] = new double[4];
			    	bounds[0] = extents.getNorthBoundary();
			    	bounds[1] = extents.getSouthBoundary();
			    	bounds[2] = extents.getEastBoundary();
			    	bounds[3] = extents.getWestBoundary();
			    	// Save the results for later
			    	returnIntent.putExtra("extra_zoom_extents", bounds);
		    	}
		    	setResult(Activity.RESULT_OK, returnIntent);
				menu.dismiss();
				DialogGotoPoint.this.finish();
			}
		}));
	}

	/**
	 * Same row construction as routeDetail, with the info line taken from the track's HTML text.
	 */
	protected View trackDetail(LinearLayout tracksContent, final Track track) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.list_item_goto, null);
		
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showActionBar(v, track);
			}
		});

		TextView nameView = (TextView) layout.findViewById(R.id.NameView);
		nameView.setText(track.getName());
		TextView infoView = (TextView) layout.findViewById(R.id.InfoView);
		infoView.setText(Html.fromHtml(track.getSingleLineDisplayTextInHtmlFormat()));

		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		if(isFishApp() || isHuntApp())
			layout.findViewById(R.id.line).setVisibility(View.GONE); 
		tracksContent.addView(layout, layoutParams);

		return layout;
	}

	/**
	 * Media points reuse waypointDetail, so they share the waypoint row layout and the point
	 * actions.
	 */
	private void updateMediaDetails(Vector<PointOfInterest> waypoints) {
		LinearLayout mediaContent = addDetailEntry(getString(R.string.media));

		View layout = null;
		for (PointOfInterest poi : waypoints) {
			layout = waypointDetail(mediaContent, poi);
		}
		
		if (layout != null) {
			View line = layout.findViewById(R.id.line);
			line.setVisibility(View.GONE);
		}
	}

	protected void showActionBar(View v, final PointOfInterest poi) {
		if (actionBar != null) {
			actionBar.dismiss();
		}
		actionBar = new PopupActionBar(v);

		addActionItems(actionBar, poi);

		actionBar.show(v);
	}

	/**
	 * Go-to makes the point the current waypoint and finishes with result 2. View returns a
	 * zero-size region at the point, with north equal to south at its latitude and east equal to
	 * west at its longitude.
	 */
	protected void addActionItems(PopupActionBar actionBar, final PointOfInterest poi) {
		String goToLabel = isHuntApp()? getString(R.string.goto_label): null;
		actionBar.addActionItem(new ActionBarItem(R.drawable.icon_point_goto, goToLabel, new ActionBarItem.ItemAction() {
			@Override
    		public void action(PopupActionBar menu) {
				setGotoLocation(poi);
				menu.dismiss();
				DialogGotoPoint.this.finish();
    		}
		}));
		String viewLabel = isHuntApp() ? getString(R.string.view): goToLabel;
		actionBar.addActionItem(new ActionBarItem(R.drawable.icon_trip_view, viewLabel, new ActionBarItem.ItemAction() {
			@Override
			public void action(PopupActionBar menu) {
		    	// Get the extents of the point
		    	GeoRegion extents = new GeoRegion(poi.getLatitude(), poi.getLatitude(), poi.getLongitude(), poi.getLongitude());
		    	double bounds[] = new double[4];
		    	bounds[0] = extents.getNorthBoundary();
		    	bounds[1] = extents.getSouthBoundary();
		    	bounds[2] = extents.getEastBoundary();
		    	bounds[3] = extents.getWestBoundary();
		    	// Save the results for later
		    	Intent returnIntent = new Intent();
		    	returnIntent.putExtra("extra_zoom_extents", bounds);
		    	setResult(Activity.RESULT_OK, returnIntent);
				menu.dismiss();
				DialogGotoPoint.this.finish();
			}
		}));
	}

	/**
	 * Unlike the other sections, this one leaves the divider of its last row visible.
	 */
	private void updateWaypointsDetails(Vector<PointOfInterest> waypoints) {
		LinearLayout pointsContent = addDetailEntry(getString(R.string.waypoints));
		
		for (PointOfInterest poi : waypoints) {
			waypointDetail(pointsContent, poi);
		}
	}

	/**
	 * Uses the waypoint row layout. The name is hidden when null or empty, the description shows
	 * latitude then longitude with six decimals, and the RTX logo appears only when the precision
	 * location's mode equals the RTX mode value.
	 */
	protected View waypointDetail(LinearLayout pointsContent, final PointOfInterest poi) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.list_item_waypoint, null);
		
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showActionBar(v, poi);
			}
		});

		Formatter fmt = new Formatter();
		TextView nameView = (TextView) layout.findViewById(R.id.waypointName);
		String Label = poi.getName();
		if (Label != null && Label.length() > 0) {
			nameView.setText(poi.getName());
		} else {
			nameView.setVisibility(View.GONE);
		}
		TextView descView = (TextView) layout.findViewById(R.id.waypointDesc);
		descView.setText(fmt.format("%f\", %f\"", poi.getLatitude(), poi.getLongitude()).toString());
		fmt.close();

		PrecisionLocation pl = poi.getPrecisionLocation();
		if (pl != null && pl.getMode() == PrecisionLocation.Mode.RTX.getIntValue()) {
			ImageView rtxImage = (ImageView) layout.findViewById(R.id.rtx_logo);
			rtxImage.setVisibility(View.VISIBLE);
		}

		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		if(isFishApp() || isHuntApp())
			layout.findViewById(R.id.line).setVisibility(View.GONE); 
		pointsContent.addView(layout, layoutParams);
		
		return layout;
	}

	/**
	 * Adds a custom maps section, with the same last-divider handling as routes.
	 */
	private void updateCustomMapDetails(Vector<CustomMap> customMaps) {
		LinearLayout mapsContent = addDetailEntry(getString(R.string.custom_maps));

		View layout = null;
		for (final CustomMap customMap : customMaps) {
			layout = customMapDetail(mapsContent, customMap);
		}
		
		if (layout != null) {
			View line = layout.findViewById(R.id.line);
			line.setVisibility(View.GONE);
		}
	}

	/**
	 * Same row construction as routeDetail, with the text taken from the custom map.
	 */
	protected View customMapDetail(LinearLayout mapsContent, final CustomMap customMap) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.list_item_goto, null);

		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showActionBar(v, customMap);
			}
		});

		TextView nameView = (TextView) layout.findViewById(R.id.NameView);
		nameView.setText(customMap.getName());
		TextView infoView = (TextView) layout.findViewById(R.id.InfoView);
		infoView.setText(Html.fromHtml(customMap.getSingleLineDisplayTextInHtmlFormat()));

		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		if(isFishApp() || isHuntApp())
			layout.findViewById(R.id.line).setVisibility(View.GONE); 
		mapsContent.addView(layout, layoutParams);

		return layout;
	}
	
	protected void showActionBar(View v, final CustomMap customMap) {
		if (actionBar != null) {
			actionBar.dismiss();
		}
		actionBar = new PopupActionBar(v);

		addActionItems(actionBar, customMap);

		actionBar.show(v);
	}

	/**
	 * Custom maps get only a view item. The region comes from the metadata held by
	 * CustomMapManager; when the metadata or its region is null, the result is still RESULT_OK,
	 * just without extents.
	 */
	protected void addActionItems(PopupActionBar actionBar, final CustomMap customMap) {
		String viewLabel = isHuntApp() ? getString(R.string.view): null;
		actionBar.addActionItem(new ActionBarItem(R.drawable.icon_trip_view, viewLabel, new ActionBarItem.ItemAction() {
			@Override
			public void action(PopupActionBar menu) {
				// Get the extents of the custom map
		    	Intent returnIntent = new Intent();
		    	CustomMap.Metadata metadata = CustomMapManager.getInstance().getMetadata(customMap);
		    	GeoRegion extents = (metadata != null)? metadata.getGeoRegion(): null;
		    	if (extents != null) {
			    	double bounds[] = new double[4];
			    	bounds[0] = extents.getNorthBoundary();
			    	bounds[1] = extents.getSouthBoundary();
			    	bounds[2] = extents.getEastBoundary();
			    	bounds[3] = extents.getWestBoundary();
		    		// Save the results for later
			    	returnIntent.putExtra("extra_zoom_extents", bounds);
		    	}
		    	setResult(Activity.RESULT_OK, returnIntent);
				menu.dismiss();
				DialogGotoPoint.this.finish();
			}
		}));
	}

	@Override
	public Dialog onCreateDialog(final int id) {
		switch (id) {
		// Follow track dialog
		case Constants.Dialog.DIALOG_FOLLOW_TRACK: {
			final Dialog dialog = new Dialog(this, R.style.DefaultDialogTheme);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_follow_track);

			final Button validId = (Button) dialog.findViewById(R.id.button_follow_forward);
			validId.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Following forward starts at nav point index 0.
					OutdoorsApplication.setFollowedTrack(getOutdoorsApplication(), trackToFollow, 0, false, true);
				}
			});
			final Button cancelId = (Button) dialog.findViewById(R.id.button_follow_backward);
			cancelId.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Following backward starts at the last index; for a track with 5 nav points,
					// that is index 4.
					OutdoorsApplication.setFollowedTrack(getOutdoorsApplication(), trackToFollow, trackToFollow.getAvailableNavPoints().size() - 1, false, false);
				}
			});
			final Button gotoId = (Button) dialog.findViewById(R.id.button_nav_point);
			gotoId.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Goto nav point dialog
					showDialog(Constants.Dialog.DIALOG_GOTO_NAV_POINT);
					// Google analytics
					DialogGotoPoint.this.getBaseApplication().getTracker().send(new HitBuilders.EventBuilder()
		                .setLabel("Goto Nav Point Dialog")
		                .build());
				}
			});
			return dialog;

		}
		// Goto nav point dialog
		case Constants.Dialog.DIALOG_GOTO_NAV_POINT: {
			// Lists the nav points of trackToFollow; tapping one makes it the current waypoint,
			// labelled with its nav label and tagged "TRACK_POINT".
			final Dialog listDialog = new Dialog(this, R.style.DefaultDialogTheme);
			listDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_goto_nav_point, null);
			ListView listView = (ListView) layout.findViewById(R.id.listview1);
			// The backing array holds only nulls; it sets the row count, and getView fetches the
			// real nav point from trackToFollow by position.
			ArrayAdapter<GpsPosition> navPointAdapter = new ArrayAdapter<GpsPosition>(DialogGotoPoint.this, R.layout.simple_list_item1,
					new GpsPosition[trackToFollow.getAvailableNavPoints().size()]) {
				@Override
				public View getView(int position, View convertView, ViewGroup Parent) {
					if (convertView == null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = inflater.inflate(R.layout.simple_list_item1, null);
					}
					TextView textView = (TextView) convertView.findViewById(R.id.textview1);
					final GpsPosition navPoint = trackToFollow.getAvailableNavPoints().get(position);
					textView.setText(navPoint.getNavLabel());
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listDialog.dismiss();
							OutdoorsApplication.setCurrentWaypointLocation(getOutdoorsApplication(), navPoint.getNavLabel(), -1, navPoint.getGpsFixData()
									.getLatitude(), navPoint.getGpsFixData().getLongitude(), "TRACK_POINT");
						}
					});
					return convertView;
				}
			};
			listView.setAdapter(navPointAdapter);
			// Limit the list height to two thirds of the screen
			listView.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(getWindowManager().getDefaultDisplay().getHeight() * 2 / 3, View.MeasureSpec.AT_MOST));
			listDialog.setContentView(layout, new ViewGroup.LayoutParams(listView.getMeasuredWidth() + 20, listView.getMeasuredHeight()));
			listDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Removing the dialog drops the cached instance, so the next showDialog
					// recreates the adapter with the current track's nav points.
					DialogGotoPoint.this.removeDialog(Constants.Dialog.DIALOG_GOTO_NAV_POINT);
				}
			});
			return listDialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}
}
