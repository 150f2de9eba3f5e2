/*
 * Runs the map screen: it shows the recording or guide trip, routes, points of interest, custom
 * maps, pack clip areas and KML overlays on a WelvavexMapView, and lets the user drag a point to a
 * new place. onCreate builds the views once. Each onResume reads the intent extras, rebuilds the
 * overlays from the shared preferences through updateLayerConfiguration and then restores the
 * viewport, which onPause saves. A marker move starts in onMarkerEdit(false) and ends through the
 * save button (onMarkerEdit(true)) or through a cancel, which restorePOI undoes. The left, jump
 * and back actions first ask for confirmation through ALERT_MOVE_MARKER_CANCEL, and
 * onActivityResult then continues the pending action. An unfinished move is kept in the
 * preferences so a recreated activity can resume it.
 */
package com.welvavex.outdoors.backpacker.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.licenses.LicenseManager;
import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.android.map.WelvavexMapType;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.overlays.MapOverlayRoute;
import com.welvavex.mobile.android.map.overlays.MapOverlayTrip;
import com.welvavex.mobile.android.map.overlays.MyOverlayItem;
import com.welvavex.mobile.android.map.overlays.PopupMapInfo;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.outdoors.backpacker.android.ToolBaseActivity;
import com.welvavex.outdoors.gpsapp.dao.KmlPlace;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.tracking.RecordingListener;

import java.io.File;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * The Class MapActivity.
 */
public class MapActivity extends ToolBaseActivity
		implements View.OnLongClickListener

{

	/**
	 * Pack id from the extra_pack_id extra, or -1 for none; it is reset to -1 by the next onResume
	 * without the extra and by updateLayerConfiguration when the map_pack_overlay preference is
	 * empty.
	 */
	private int packIdToShow = -1;
	protected boolean restoreZoomLevel;
	/** Is Marker Movable */
	protected boolean isMarkerMove;
	/**
	 * Set true by every updateLayerConfiguration; when it is true at the end of a move, the
	 * overlay item is fetched again and restorePOI clears the drag state.
	 */
	protected boolean isNewAdd;
	/**
	 * Overlay item being dragged and the point's coordinates before the drag; restorePOI moves
	 * both back to these coordinates.
	 */
	private MyOverlayItem draggableOverlayItem;
	private double dragPOIOldLat;
	private double dragPOIOldLon;
	/**
	 * Remember which action asked to leave a move, so a confirmed cancel in onActivityResult can
	 * carry on with jump or goto.
	 */
	protected boolean isJumpClicked;
	protected boolean isGotoClicked;

	protected WelvavexMapView mapView;
	protected boolean showLabels;
	protected boolean showClipRect;
	protected SharedPreferences mPrefs;
	/**
	 * Bitmask of visible point layers built in updateLayerConfiguration: 1 waypoints, 2 audio, 4
	 * photo, 8 video; with all on it is 15.
	 */
	private int iLayerState = 0;

	/**
	 * Trips drawn by the overlays, chosen in updateLayerConfiguration from the extra trip or from
	 * the application's guide and recording trips.
	 */
	private Trip displayedGuideTrip;
	private Trip displayedRecordingTrip;

	/**
	 * Read from extra_zoom_to_trip on each resume and cleared by restoreMapViewState once it has
	 * zoomed.
	 */
	private boolean zoomToTrip;
	protected String showLabelPref;
	protected String showWayPointPref;
	protected String activeTripPref;
	protected String guideTripPref;
	protected String showRoutesPref;

	protected String showAudioPref;
	protected String showVideoPref;
	protected String showPhotoPref;

	/**
	 * KML code currently shown; setupCustomOverlay loads again only when the preference differs
	 * from it, and an empty value forces a load.
	 */
	private String currentKmlOverlay;

	protected String showPlatPref;
	protected String showCustomMapsPref;

	// zoom level for panning, backtracking
	private final int ZOOM_LEVEL_DEFAULT = 14;

	/**
	 * Four values passed as they are to a GeoRegion. onPause clears it, and onResume fills it from
	 * the intent only when still null, so extents from a GOTO_REQUEST result (delivered before
	 * onResume) take precedence.
	 */
	private double[] zoomExtents;
	/**
	 * Trip the screen was opened for, or -1; extraTripIsGuide decides whether it fills the guide
	 * slot or the recording slot.
	 */
	private int extraTripId = -1;
	private boolean extraTripIsGuide;

	/**
	 * Menu item ids handled in onOptionsItemSelected.
	 */
	private static final int MENU_ZOOM = 2;
	private static final int MENU_RULER = 3;

	@Override
	protected String getViewTitle()
	{
		return getString(R.string.tool_map);
	}

	@Override
	protected String getToolName()
	{
		return getString(R.string.tool_map);
	}

	@Override
	protected int toolViewLayout()
	{
		return R.layout.map_activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Both navigation actions refresh the waypoint display in broadcastReceived; the trip
		// update arrives as a local broadcast.
		registerForBroadcast("com.welvavex.mobile.android.NAVIGATION_FINISH");
		registerForBroadcast("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
		registerForLocalBroadcast("BROADCAST_TRIP_UPDATED");

		// setupViews assigns mapView, which every later step and postViewSetup dereference, so it
		// must run first.
		setupViews();
		postViewSetup();

	}

	@Override
	protected void broadcastReceived(Context context, String action, Intent intent)
	{
		super.broadcastReceived(context, action, intent);
		if ("com.welvavex.mobile.android.NAVIGATION_FINISH".equals(action))
		{
			updatedWaypoint();
		}
		else if ("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED".equals(action))
		{
			// A missing extra gives 0, so the map would animate to latitude 0, longitude 0.
			double latitude = intent.getDoubleExtra("extra_next_point_lat", 0);
			double longitude = intent.getDoubleExtra("extra_next_point_lon", 0);
			// Set center point
			mapView.getController().animateTo(new GeoPoint(latitude, longitude));

			updatedWaypoint();
		}
		else if ("BROADCAST_TRIP_UPDATED".equals(action))
		{
			// Missing extras give -1 and false, and these are passed unchanged to
			// notifyTripUpdate.
			int tripId = intent.getIntExtra("EXTRA_TRIP_ID", -1);
			long updateTime = intent.getLongExtra("EXTRA_UPDATE_TIME", -1);
			boolean deleted = intent.getBooleanExtra("EXTRA_DELETED", false);

			// The cached extra trip is passed back to the trip manager only when its timestamp
			// differs from the broadcast's; for example, a cache at 1000 and an update at 1200
			// triggers retrieveTrip, while 1200 against 1200 does not.
			if (extraTripId == tripId)
			{
				Trip extraTrip = getExtraTrip();
				if (extraTrip != null)
				{
					// refresh trip if we have the old version
					if (extraTrip.getUpdateTimestamp() != updateTime)
					{
						((SQLiteTripManager) TripManager.getInstance()).retrieveTrip(extraTrip, tripId, false, false);
					}
				}
			}

			// refresh overlays to display the updated trip
			if (mapView != null && mapView.notifyTripUpdate(tripId, deleted, updateTime))
			{
				mapView.invalidate();
			}
		}
	}

	/**
	 * Returns whichever displayed trip has the extra trip id, checking the recording trip before
	 * the guide trip, or null when neither matches.
	 */
	private Trip getExtraTrip()
	{
		Trip extraTrip = null;
		// try the recording trip caches
		if (displayedRecordingTrip != null && displayedRecordingTrip.getId() == extraTripId)
		{
			extraTrip = displayedRecordingTrip;
		}
		else if (displayedGuideTrip != null && displayedGuideTrip.getId() == extraTripId)
		{
			extraTrip = displayedGuideTrip;
		}
		return extraTrip;
	}

	/**
	 * Tapping a route point shows a popup with its name, and tapping that popup opens the action
	 * menu for the point; tapping a segment opens the info dialog for the route and the segment's
	 * two ends. Each overlay setup gets a new listener.
	 */
	protected MapOverlayRoute.RoutePointListener createRoutePointListener()
	{
		return new MapOverlayRoute.RoutePointListener()
		{

			@Override
			public void onPointTapped(final RoutePoint routePoint, int x, int y)
			{
				activePopupMapRouteInfo = new PopupMapInfo(MapActivity.this, routePoint.getName());
				activePopupMapRouteInfo.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						activePopupMapRouteInfo.dismiss();
						showActionMenuForTripOrNestedObject(routePoint, null, null);
					}
				});

				activePopupMapRouteInfo.show(findViewById(R.id.map_view), x, y);
			}

			@Override
			public void onSegmentTapped(RoutePoint startPoint, RoutePoint endPoint, int x, int y, Route route)
			{
				showTripOrNestedObjectInfoDialog(route, startPoint, endPoint);
			}

		};
	}

	/**
	 * A tapped track opens the info dialog for the track at the tapped GPS position; the same
	 * handler type serves the recording and guide trip overlays.
	 */
	protected MapOverlayTrip.TrackTappedHandler createTrackTappedHandler()
	{
		return new MapOverlayTrip.TrackTappedHandler()
		{
			@Override
			public void onTrackTapped(GpsPosition position, final IGeoPoint point, int x, int y, Track track)
			{
				showTripOrNestedObjectInfoDialog(track, position, null);
			}

		};
	}

	@Override
	protected void updateViews()
	{
		// setup the tracking listener for refresh
		ActivityRecorder activityRecorder = getOutdoorsApplication().getActivityRecorder();
		if (activityRecorder != null)
		{
			registerRecordingListener(activityRecorder);
		}
	}

	/**
	 * Left action button was clicked
	 */
	@Override
	public void leftClicked(View view)
	{
		// During a move the action waits for the cancel confirmation; the flag tells
		// onActivityResult to run gotoRequest after a confirmed cancel.
		if (isMarkerMove)
		{
			moveMarkerCancelConf();
			isGotoClicked = true;
		}
		else
		{
			isGotoClicked = false;
			gotoRequest();
		}
	}

	/**
	 * Returns null when no point is being moved; otherwise asks the map view for the movable item
	 * that matches the point's media.
	 */
	private MyOverlayItem getNonHideOverlay()
	{
		if (draggablePOI == null)
		{
			return null;
		}
		else
		{
			return mapView.getCurrentMoveableItem(draggablePOI.getMedia());
		}

	}

	/**
	 * Right action button was clicked
	 */
	@Override
	public void rightClicked(View view)
	{
		// Any move is undone without confirmation before the layer dialog opens; its result comes
		// back as DIALOG_LAYER.
		cancelMarkerMove();
		layerConfiguration();

	}

	@Override
	public void onResume()
	{
		super.onResume();

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			zoomToTrip = extras.getBoolean("extra_zoom_to_trip");
			extraTripId = extras.getInt("extra_trip_id", -1);
			extraTripIsGuide = extras.getBoolean("extra_trip_to_show_is_guide_bool", false);

			// Keeps extents already set from an activity result instead of the intent's.
			if (zoomExtents == null)
			{
				zoomExtents = extras.getDoubleArray("extra_zoom_extents");
			}

			packIdToShow = extras.getInt("extra_pack_id", -1);
			// The extra is removed after its name is stored, so the next resume reads -1 and the
			// clip area is applied only on this resume.
			if (packIdToShow != -1)
			{
				String packName = extras.getString("extra_pack_name");
				mPrefs.edit().putString("map_pack_overlay", packName).apply();
				getIntent().removeExtra("extra_pack_id");

			}

			// Storing the place code and blanking currentKmlOverlay makes setupCustomOverlay load
			// this KML below, even if the same code was shown before.
			String placeCode = extras.getString("extra_place_code");
			if (placeCode != null)
			{
				mPrefs.edit().putString("custom_overlay", placeCode).apply();
				getIntent().removeExtra("extra_place_code");

				currentKmlOverlay = "";
			}

		}

		// Layer configuration runs before the viewport restore because restoreMapViewState zooms
		// to displayedRecordingTrip or displayedGuideTrip, which it sets.
		mapView.setupZoomButtons();

		updateLayerConfiguration();

		mapView.onResume();

		restoreMapViewState();

		// Save ends the move through onMarkerEdit(true) and then redraws if any overlay changed.
		Button saveBtn = (Button) findViewById(R.id.save);
		if (saveBtn != null)
		{
			saveBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onMarkerEdit(true);
					if (mapView.notifyTripUpdate(-1, false, -1))
					{
						mapView.invalidate();
					}
				}
			});
		}

		// Cancel puts the point back at its old coordinates and leaves move mode without asking.
		Button cancelBtn = (Button) findViewById(R.id.cancel);
		if (cancelBtn != null)
		{
			cancelBtn.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					restorePOI(true);
					isMarkerMove = false;
				}
			});
		}

		// A move saved before the activity was paused shows the marker action bar again on resume.
		// A recreated activity has lost the move, so it is first read back from the preferences
		// (from the recording trip, as restoreMovableMarkerStateFromPref reads it), and the bar
		// shows only when the moving marker is found.
		boolean isMarkerMovable = mPrefs.getBoolean("IS_MARKER_MOVABLE", false);
		if (isMarkerMovable)
		{
			if (draggableOverlayItem == null && getOutdoorsApplication().getRecordingTrip() != null)
			{
				restoreMovableMarkerStateFromPref();
			}
			showMarkerEdit(draggableOverlayItem != null);
		}
	}

	/**
	 * Undoes a move. The stored coordinates go back to the overlay item in microdegrees (47.5
	 * becomes 47500000) and to the point, whose sync dirty flags drop to 0. If there is no item or
	 * no point it returns without changes. Only when isNewAdd is set does it also clear the drag
	 * state; a false notifyChanges then marks activePoi as moving again, as onMarkerEdit(false)
	 * needs when it restarts a move.
	 */
	private void restorePOI(boolean notifyChanges)
	{
		if (draggableOverlayItem == null)
		{
			draggableOverlayItem = getNonHideOverlay();
		}
		if (draggableOverlayItem == null || draggablePOI == null)
		{
			return;
		}
		draggableOverlayItem.setDragEnable(false);
		draggableOverlayItem.setGeoPoint((int) (dragPOIOldLat * 1E6), (int) (dragPOIOldLon * 1E6));
		showMarkerEdit(false);
		draggablePOI.setMarkerMovePOI(false);
		draggablePOI.setSyncDirtyFlags(0);
		draggablePOI.setLatitude(dragPOIOldLat);
		draggablePOI.setLongitude(dragPOIOldLon);
		if (isNewAdd)
		{
			if (!notifyChanges)
			{
				activePoi.setMarkerMovePOI(true);
			}

			mapView.notifyTripUpdate(-1, false, -1);
			draggableOverlayItem = null;
			draggablePOI = null;
			isMarkerMove = false;
		}

		mapView.postInvalidate();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Clearing the extents lets the next resume apply new ones; the viewport is saved before
		// the map view pauses.
		zoomExtents = null;
		this.saveMapViewState();
		mapView.onPause();

	}

	/**
	 * Save map view state.
	 */
	public void saveMapViewState()
	{
		// These keys must match the fallback branch of restoreMapViewState.
		mapView.saveMapViewState("map_latitude", "map_longitude", "ZOOM_LEVEL_TRIP");
	}

	/**
	 * Restore map view state.
	 */
	public void restoreMapViewState()
	{
		// Priority: explicit extents, then a pack clip area, then a trip zoom, and otherwise the
		// saved viewport. The first three branches restore the saved state first and then move
		// away from it; the trip zoom prefers the recording trip over the guide trip.
		if (zoomExtents != null)
		{
			mapView.restoreMapViewState();
			GeoRegion extentRegion = new GeoRegion(zoomExtents[0], zoomExtents[1], zoomExtents[2], zoomExtents[3]);
			mapView.zoomToExtents(extentRegion);
		}
		else if (packIdToShow != -1)
		{
			zoomToTrip = false;
			mapView.restoreMapViewState();
			mapView.setupClipRectOverlay(true, packIdToShow, null);
		}
		else if (zoomToTrip)
		{
			zoomToTrip = false;
			mapView.restoreMapViewState();
			if (displayedRecordingTrip != null)
			{
				mapView.zoomToTripExtent(displayedRecordingTrip);
			}
			else if (displayedGuideTrip != null)
			{
				mapView.zoomToTripExtent(displayedGuideTrip);
			}
		}
		else
		{
			mapView.restoreMapViewState("map_latitude", "map_longitude", "ZOOM_LEVEL_TRIP", "MAP_FIRST_LAUNCH_BOOL");
		}
	}

	/**
	 * Pois added deleted.
	 */
	@Override
	protected void updatedPOIs()
	{
		// Uses the same -1 arguments as the save button, and redraws only if an overlay reports a
		// change.
		if (mapView.notifyTripUpdate(-1, false, -1))
		{
			mapView.postInvalidate();
		}
	}

	@Override
	public void updatedWaypoint()
	{
		mapView.updatedWaypoint();
		mapView.postInvalidate();
	}

	/**
	 * on new tripName Created
	 */
	@Override
	protected void createdTrip()
	{
		super.createdTrip();
		updateLayerConfiguration();
	}

	@Override
	protected void startTracking()
	{
		// A move in progress is undone before tracking starts.
		cancelMarkerMove();
		super.startTracking();
	}

	/**
	 * Undoes a move without confirmation and then clears the active point in every case.
	 */
	protected void cancelMarkerMove()
	{
		if (isMarkerMove)
		{
			restorePOI(true);
			isMarkerMove = false;
		}

		cleanActivePoi(true);
	}

	@Override
	protected void onTrackingStarted()
	{
		super.onTrackingStarted();
		// Point overlays are refreshed once tracking has started.
		updatedPOIs();
	}

	@Override
	protected void onTrackingStopped()
	{
		super.onTrackingStopped();
	}

	@Override
	protected void registerRecordingListener(ActivityRecorder activityRecorder)
	{
		// Throttles redraws to at most one a second: updates at 0.0 s, 0.4 s and 1.2 s after the
		// last post give one post, at 1.2 s. The Handler belongs to the looper of the thread that
		// creates the listener, and the other callbacks do nothing.
		activityRecorder.setRecordingListener(new RecordingListener()
		{
			long lastTime = 0;
			Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					mapView.postInvalidate();
				}
			};

			@Override
			public void recordingUpdate()
			{
				if ((System.currentTimeMillis() - lastTime) > 1000)
				{
					lastTime = System.currentTimeMillis();
					handler.sendEmptyMessage(0);
				}
			}

			@Override
			public void onNewPosition()
			{}

			@Override
			public void gpsFoundUpdate()
			{}

			@Override
			public void gpsLostUpdate()
			{}

			@Override
			public void lapUpdate()
			{}
		});
	}

	/**
	 * Call to set up the basic views, overlays and menu
	 */
	protected void setupViews()
	{
		// Preference keys must be read before updateLayerConfiguration uses them, and setupMapView
		// must assign mapView before any mapView call.
		initPrefs();
		setupMapView();
		mapView.setupFollowMe();
		mapView.setupZoomExtents();
		mapView.setupRuler();
		mapView.setupOverlayButton();
		mapView.setupKmlFillButton();
		mapView.setupCustomMapTrasparencyButton();
		updateLayerConfiguration();
		setupLocationOverlay();
		setupMapViewListeners();
		mapView.postInvalidate();

		setupSearchMenu();

	}

	protected void setupLocationOverlay()
	{
		mapView.setupLocationOverlay();
	}

	protected void setupWaypointOverlay(boolean showOverlay)
	{
		mapView.setupWaypointOverlay(showOverlay);
	}

	protected void setupPlatDataOverlay(boolean showPlatData)
	{
		mapView.setupPlatDataOverlay(showPlatData);
	}

	protected void setupCustomMapOverlay(boolean showCustomMapOverlay)
	{
		mapView.setupCustomMapOverlay(showCustomMapOverlay, displayedRecordingTrip);
	}

	protected void setupSearchMenu()
	{
		mapView.setupSearchMenu();
	}

	/**
	 * Setup map view.
	 */
	protected void setupMapView()
	{
		mapView = (WelvavexMapView) findViewById(R.id.map_view);
		mapView.setupZoomButtons();
		mapView.setMultiTouchControls(true);

		// Returning false lets the touch carry on to the map after search and overlay keys are
		// hidden.
		if (findViewById(R.id.first_touch) != null)
		{
			findViewById(R.id.first_touch).setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					mapView.hideSearch();
					mapView.hideOverlayKeys();
					return false;
				}
			});
		}
	}

	private void setupMapViewListeners()
	{
		mapView.setOnLongClickListener(this);
	}

	/**
	 * Mapoverlays configuration.
	 */
	protected void layerConfiguration()
	{
		// The layer dialog's result returns to onActivityResult as DIALOG_LAYER, which rebuilds
		// the overlays.
		startActivityForResult(new Intent(this, getOutdoorsApplication().getMapOverlayActivityClass()), Constants.Dialog.DIALOG_LAYER);
	}

	/**
	 * Reads the preference keys of the overlay layers.
	 */
	protected void initPrefs()
	{
		showLabelPref = getString(R.string.pref_overlay_labels);
		showWayPointPref = getString(R.string.pref_overlay_points);
		guideTripPref = getString(R.string.pref_overlay_guide_trip);
		activeTripPref = getString(R.string.pref_overlay_tracks);
		showRoutesPref = getString(R.string.pref_overlay_routes);

		showAudioPref = getString(R.string.pref_overlay_Audio);
		showVideoPref = getString(R.string.pref_overlay_Video);
		showPhotoPref = getString(R.string.pref_overlay_Photo);
		showPlatPref = getString(R.string.pref_overlay_plat);

		showCustomMapsPref = getString(R.string.pref_overlay_custom_maps);
	}

	/**
	 * When layer configuration or other pref modified, gather data from
	 * preferences and refresh the overlays as required
	 */
	protected void updateLayerConfiguration()
	{
		// Every layer preference defaults to shown when not set.
		showLabels = mPrefs.getBoolean(showLabelPref, true);

		boolean showWayPoint = mPrefs.getBoolean(showWayPointPref, true);
		// Mask example: waypoints and photos on with audio and video off gives 1 | 4 = 5.
		int newLayerState = showWayPoint ? 1 : 0;

		boolean showAudio = mPrefs.getBoolean(showAudioPref, true);
		boolean showVideo = mPrefs.getBoolean(showVideoPref, true);
		boolean showPhoto = mPrefs.getBoolean(showPhotoPref, true);
		boolean showGuideTrip = mPrefs.getBoolean(guideTripPref, true);
		boolean showPlatData = mPrefs.getBoolean(showPlatPref, true);
		boolean showCustomMaps = mPrefs.getBoolean(showCustomMapsPref, true);

		if (showAudio)
		{
			newLayerState = newLayerState | 2;
		}
		if (showPhoto)
		{
			newLayerState = newLayerState | 4;
		}
		if (showVideo)
		{
			newLayerState = newLayerState | 8;
		}

		if (iLayerState != newLayerState)
		{
			iLayerState = newLayerState;
		}
		isNewAdd = true;

		// With no stored pack name, a pack id from an earlier resume is dropped.
		if (mPrefs.getString("map_pack_overlay", "").length() == 0)
		{
			packIdToShow = -1;
		}

		// A guide extra trip is loaded in full and replaces the application's guide trip, and it
		// is shown even when the guide preference is off.
		boolean showGuideTripInfoBool = showGuideTrip || (extraTripId != -1 && extraTripIsGuide);
		if (showGuideTripInfoBool)
		{
			displayedGuideTrip = extraTripId != -1 && extraTripIsGuide ? TripManager.getInstance().getFullTrip(
					extraTripId) : getOutdoorsApplication().guideTrip();
		}
		else
		{
			displayedGuideTrip = null;
		}

		// The recording slot is emptied only when the screen was opened for a guide trip; a
		// non-guide extra trip replaces the application's recording trip.
		boolean DisplayRecordingTrip = !(extraTripId != -1 && extraTripIsGuide);
		if (DisplayRecordingTrip)
		{
			displayedRecordingTrip = extraTripId != -1 && !extraTripIsGuide ? TripManager.getInstance().getFullTrip(
					extraTripId) : getOutdoorsApplication().getRecordingTrip();
		}
		else
		{
			displayedRecordingTrip = null;
		}

		// don't ever display custom maps if there is no chart license
		boolean customMapVisibility = showCustomMaps && LicenseManager.getInstance().hasConstructionLicense()
				&& displayedRecordingTrip != null && displayedRecordingTrip.getCustomMaps().size() > 0;
		// Both displayed trips are already assigned here, and the overlay setups read them. Trip
		// and route overlays are forced on for a non-guide extra trip, and the waypoint overlay is
		// always set up with true; showWayPoint only affects the mask.
		mapView.setupRotationGestureOverlay();
		setupCustomMapOverlay(customMapVisibility);
		setupGuideTripOverlay(showGuideTripInfoBool);
		setupGuidePoiOverlay(showGuideTripInfoBool);
		setupTripOverlay(mPrefs.getBoolean(activeTripPref, true) || (extraTripId != -1 && !extraTripIsGuide));
		setupRoutesOverlay(mPrefs.getBoolean(showRoutesPref, true) || (extraTripId != -1 && !extraTripIsGuide));
		setupPoiOverlay(DisplayRecordingTrip);
		setupClipRectOverlay(showClipRect);
		setupPlatDataOverlay(showPlatData);
		setupWaypointOverlay(true);
		mapView.setupScaleBarOverlay();
		mapView.setupSocialTrackingOverlay();
		setupCustomOverlay();
	}

	/**
	 * Sets up the additional map layer overlay, falling back to the default
	 * layer, and shows or hides the KML overlay stored in the preferences.
	 */
	protected void setupCustomOverlay()
	{
		// With no layer chosen, the default layer is stored as the choice and used.
		WelvavexMapType map = getOutdoorsApplication().getMapLayer(this);
		if (map == null)
		{
			map = getOutdoorsApplication().getDefaultMapLayer();
			getOutdoorsApplication().setMapLayer(map.getId(), this);
		}
		mapView.setupAdditionalLayerOverlay(map);

		mapView.setupOverlayButton();

		// An empty preference removes the KML overlay; a code equal to currentKmlOverlay is not
		// loaded again.
		String customMap = mPrefs.getString("custom_overlay", "");
		if (customMap.length() > 0)
		{
			if (!customMap.equals(currentKmlOverlay))
			{
				showKmlOverlay(customMap);
			}
		}
		else
		{
			currentKmlOverlay = "";
			mapView.setupMapOverlayKML(false, null);
		}
	}

	protected void setupClipRectOverlay(boolean showClipRect)
	{
		mapView.setupClipRectOverlay(showClipRect);
	}

	/**
	 * Receives whether the recording trip is displayed and passes it on under this parameter name.
	 */
	protected void setupPoiOverlay(boolean showLabels)
	{
		mapView.setupPoiOverlay(showLabels, null, this.displayedRecordingTrip);
	}

	protected void setupTripOverlay(boolean showOverlay)
	{
		mapView.setupTripOverlay(showOverlay, this.displayedRecordingTrip, createTrackTappedHandler());
	}

	protected void setupRoutesOverlay(boolean showOverlay)
	{
		mapView.setupRouteOverlay(showOverlay, this.displayedRecordingTrip, createRoutePointListener());
	}

	protected void setupGuidePoiOverlay(boolean show)
	{
		mapView.setupGuidePoiOverlay(show, null, this.displayedGuideTrip);
	}

	protected void setupGuideTripOverlay(boolean show)
	{
		mapView.setupGuideTripOverlay(show, this.displayedGuideTrip, createTrackTappedHandler());
	}

	protected void markHere()
	{
		// Any move is undone first; without touch coordinates from the map menu no point is
		// created, and otherwise the new point is attached to the displayed recording trip.
		cancelMarkerMove();
		GeoPoint touchPoint = (GeoPoint) mapView.getMenuTouchCoordinates();
		if (touchPoint == null)
		{
			return;
		}
		PointOfInterest newPOI = new PointOfInterest(touchPoint.getLatitude(), touchPoint.getLongitude());
		setActivePoi(newPOI, this.displayedRecordingTrip, null);
		createWaypoint();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// With an active trip it zooms to the trip extent, otherwise to the user's location at
		// level 14.
		case MENU_ZOOM:
			if (getOutdoorsApplication().tripActive())
			{
				mapView.zoomToTripExtent();
			}
			else
			{
				mapView.zoomToMyLocation(ZOOM_LEVEL_DEFAULT);
			}
			return true;
		case MENU_RULER:
			mapView.toggleRuler();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onSearchRequested()
	{
		// Returning true stops the default search UI; the map view's own search is toggled
		// instead.
		mapView.toggleSearch();
		return true;
	}

	/**
	 * jump button is clicked
	 */
	@Override
	public void jumpClicked(View view)
	{
		// Same pattern as leftClicked, but a confirmed cancel then continues with the base jump
		// action.
		if (isMarkerMove)
		{
			moveMarkerCancelConf();
			isJumpClicked = true;
		}
		else
		{
			isJumpClicked = false;
			super.jumpClicked(view);
		}
	}

	/**
	 * Called when a sub-activity finishes
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Set for every request code, including ones passed to the base class.
		restoreZoomLevel = true;

		switch (requestCode)
		{
		/**
		 * Layer configuration activity finished
		 */
		case Constants.Dialog.DIALOG_LAYER:
			updateLayerConfiguration();
			break;

		// Follow me request finished
		case Constants.LocationFeatures.FEATURE_FOLLOW_ME:
			if (resultCode == Activity.RESULT_OK)
			{
				mapView.toggleFollowMe();
			}
			break;

		// Result that may carry zoom extents
		case Constants.Dialog.GOTO_REQUEST:
			if (data != null && data.getExtras() != null)
			{
				zoomExtents = data.getExtras().getDoubleArray("extra_zoom_extents");
			}
			updatedWaypoint();
			break;

		// Confirmation to cancel the marker move
		case Constants.Dialog.ALERT_MOVE_MARKER_CANCEL:
			// Only result code 2 undoes the move and continues the pending action; any other
			// result leaves the move and both flags as they are.
			if (resultCode == 2)
			{
				restorePOI(true);
				isMarkerMove = false;

				if (isJumpClicked)
				{
					// close the alert and launch the jump activity
					isJumpClicked = false;
					// Calls the base method directly, since this class's jumpClicked would ask for
					// confirmation again while a move is active.
					super.jumpClicked(null);
				}
				else if (isGotoClicked)
				{
					isGotoClicked = false;
					gotoRequest();
				}
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}

	@Override
	protected PointOfInterest getCurrentPOI()
	{
		// Returns the point shown in the popup, not the point being dragged.
		return popupPOI;
	}

	@Override
	protected void onMarkerEdit(boolean finished)
	{
		// Starting a move: reads back any saved move, and if one is active puts it back first with
		// notifyChanges false. The popup item and active point then become the drag pair, and
		// their current coordinates are saved for a possible cancel.
		if (!finished)
		{
			restoreMovableMarkerStateFromPref();
			if (isMarkerMove)
			{
				restorePOI(false);
			}
			// start the move
			isMarkerMove = true;
			draggableOverlayItem = this.popupOverlayItem;
			draggablePOI = this.activePoi;

			dragPOIOldLat = draggablePOI.getLatitude();
			dragPOIOldLon = draggablePOI.getLongitude();
			draggablePOI.setMarkerMovePOI(true);

			// set up the move marker overlay
			showMarkerEdit(true);
			draggableOverlayItem.setDragEnable(true);
			if (activePopupMapPoiInfo != null)
			{
				activePopupMapPoiInfo.dismiss();
			}

			if (activePopupMapRouteInfo != null)
			{
				activePopupMapRouteInfo.dismiss();
			}
			mapView.invalidate();

		}
		else
		{
			getOutdoorsApplication().getRecordingTrip();

			// Checks the bit for the item's media type in the layer mask: media type 2 gives 1 <<
			// 2 = 4, which is set only when photos are shown. A zero result clears isNewAdd, so
			// the overlay item is not fetched again.
			int overlayIsHidden = ((1 << draggableOverlayItem.getMediaType()) & iLayerState);
			if (overlayIsHidden == 0)
			{
				isNewAdd = false;
			}
			if (isNewAdd)
			{
				updateCurrentMoveOverlay();
				isNewAdd = false;
			}

			// Marker is not moving anymore
			isMarkerMove = false;
			draggableOverlayItem.setDragEnable(false);
			// Setting every dirty flag marks the point for sync, the opposite of restorePOI, which
			// sets 0.
			draggablePOI.setSyncDirtyFlags(Integer.MAX_VALUE);
			showMarkerEdit(false);
			draggablePOI.setMarkerMovePOI(false);
			draggableOverlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);

			// The current waypoint follows the point only if it sits exactly at the old
			// coordinates and has no type.
			UserLocation currentWaypoint = getCurrentWaypoint();
			boolean updateWaypointLocation = currentWaypoint != null && currentWaypoint.getLatitude() == dragPOIOldLat
					&& currentWaypoint.getLongitude() == dragPOIOldLon && currentWaypoint.getType() == null;

			// assign the values of the draggable marker to the moving POI
			GeoPoint iFinalPoint = draggableOverlayItem.getGeoPoint();
			double lat = iFinalPoint.getLatitude();
			double lon = iFinalPoint.getLongitude();
			// A changed position drops the altitude, because it belonged to the old place.
			if (lat != draggablePOI.getLatitude() || lon != draggablePOI.getLongitude())
			{
				draggablePOI.setAltitude(0);
				draggablePOI.setAltitudeAvailable(false);
			}
			draggablePOI.setLatitude(lat, true);
			draggablePOI.setLongitude(lon, true);

			if (updateWaypointLocation)
			{
				setCurrentWaypointLocation(draggablePOI);
			}

			// The base class finishes the edit while the point still has its new coordinates; the
			// stored move flag is then written false so a later resume does not restore it.
			super.onMarkerEdit(true);

			// clean-up
			draggablePOI = null;
			draggableOverlayItem = null;
			SharedPreferences.Editor ie = PreferenceManager.getDefaultSharedPreferences(this).edit();
			ie.putBoolean("IS_MARKER_MOVABLE", isMarkerMove);
			ie.apply();

			restorePOI(true);
		}
	}

	private void updateCurrentMoveOverlay()
	{
		// Replaces the drag item with whatever the map view now reports as movable.
		draggableOverlayItem = mapView.getCurrentMoveableItem();
	}

	/**
	 * Show Move Marker POI visibility
	 * 
	 * @param onOff
	 */
	protected void showMarkerEdit(boolean onOff)
	{
		// The save and cancel bar is brought to the front so it draws over the map; a layout
		// without it is ignored.
		RelativeLayout markerActionSect = (RelativeLayout) findViewById(R.id.marker_action);
		if (markerActionSect != null)
		{
			markerActionSect.setVisibility(onOff ? View.VISIBLE : View.GONE);
			markerActionSect.bringToFront();
		}
	}

	/**
	 * Show Kml Overlay
	 * 
	 * @param placeCode
	 *            - Code of the kml to show
	 */
	private void showKmlOverlay(final String placeCode)
	{
		// The KML is looked up on a new thread: first by place code in the bundles, then among
		// user KML files whose name equals the code, where a later match replaces an earlier one.
		// A found KML becomes currentKmlOverlay and the map zooms to its extents; otherwise an
		// error toast is shown.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				KmlPlace kmlPlace = getDigitalMapBundlesManager().getKmlForPlace(placeCode);

				// if null try to find in user files by name
				if (kmlPlace != null)
				{
					mapView.setupMapOverlayKML(true, kmlPlace);
				}
				else
				{
					for (File kmlFile : getDigitalMapBundlesManager().getUserKmlFiles())
					{
						if (kmlFile.getName().equals(placeCode))
						{
							kmlPlace = KmlPlace.from(kmlFile);
							mapView.setupMapOverlayKML(true, kmlPlace);
						}
					}

				}

				if (kmlPlace != null)
				{
					if (!placeCode.equals(currentKmlOverlay))
					{
						currentKmlOverlay = placeCode;
					}

					mapView.zoomToExtents(kmlPlace.getExtents());
				}
				else
				{
					showToast(R.string.error_no_overlay);
				}
			}

		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Handles only the first back press, not key repeats; during a move it asks for
		// confirmation and consumes the key. Every other path returns false.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			if (isMarkerMove)
			{
				moveMarkerCancelConf();
				return true;
			}
			else
			{
				super.onBackPressed();
			}
		}
		return false;
	}

	/**
	 * Ask to cancel Move marker
	 */
	private void moveMarkerCancelConf()
	{
		showAlertDialog(Constants.Dialog.ALERT_MOVE_MARKER_CANCEL, R.string.exit_movemarker_title, R.string.exit_message_movemarker, R.string.yes, R.string.no);
	}

	/**
	 * Longitude goes to MOVE_MARKER_X and latitude to MOVE_MARKER_Y as floats, so restored old
	 * coordinates keep only float precision. The point is saved by its position in the trip.
	 */
	@Override
	protected void onSaveMovableMarkerState()
	{
		// Save point of interest
		SharedPreferences.Editor ie = mPrefs.edit();

		if (isMarkerMove)
		{
			ie.putBoolean("IS_MARKER_MOVABLE", isMarkerMove);
			ie.putInt("POI_INDEX", draggablePOI.getOrderInTrip());
			ie.putFloat("MOVE_MARKER_X", (float) dragPOIOldLon);
			ie.putFloat("MOVE_MARKER_Y", (float) dragPOIOldLat);
		}
		else
		{
			ie.putBoolean("IS_MARKER_MOVABLE", isMarkerMove);
		}
		ie.apply();
	}

	/**
	 * Restores the move marker state saved in the shared preferences.
	 */
	private void restoreMovableMarkerStateFromPref()
	{
		// Rebuilds the move from the preferences. The point is looked up by its index in the
		// recording trip under a read lock; an index of -1 or one past the end returns at that
		// step. The flag is then committed false so the same move is not restored twice.
		boolean isMarkerMovable = mPrefs.getBoolean("IS_MARKER_MOVABLE", false);
		if (isMarkerMovable)
		{

			isMarkerMove = isMarkerMovable;
			dragPOIOldLat = mPrefs.getFloat("MOVE_MARKER_Y", (float) 0.0);
			dragPOIOldLon = mPrefs.getFloat("MOVE_MARKER_X", (float) 0.0);
			int poiIdx = mPrefs.getInt("POI_INDEX", 0);
			Trip trip = getOutdoorsApplication().getRecordingTrip();
			int lock = trip.readLock();
			try
			{
				if (poiIdx == -1 || poiIdx >= trip.getPoints().size())
				{
					return;
				}
				else
				{
					draggablePOI = (PointOfInterest) trip.getPoints().get(poiIdx);
				}
			}
			finally
			{
				trip.readUnlock(lock);
			}
			updateCurrentMoveOverlay();

			SharedPreferences.Editor ie = mPrefs.edit();
			ie.putBoolean("IS_MARKER_MOVABLE", false);
			ie.commit();
		}
	}

	public void buttonSearchClicked(View v)
	{

		mapView.buttonSearchClicked(v);
	}

	@Override
	public boolean onLongClick(View v)
	{

		// add a new point at the touched location
		markHere();
		return true;
	}

	@Override
	protected int defaultTrackMode()
	{
		return 1;
	}

	/**
	 * Hook run once after setupViews in onCreate; this class leaves it empty.
	 */
	protected void postViewSetup()
	{

	}

}
