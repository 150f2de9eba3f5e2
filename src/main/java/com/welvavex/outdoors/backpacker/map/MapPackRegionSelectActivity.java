/*
 * Lets the user mark a rectangular map region, choose which downloadable map types to cache and
 * how deep a zoom level to fetch, then starts building a map pack on a background thread.
 * setupMapPackMenu builds index-aligned name, flag and map type lists for the multi-choice dialog,
 * sets the zoom slider from a saved preference, and ties slider and clip rectangle changes to the
 * zoom and size estimate updates. Slider progress is the zoom level minus 2, and its maximum
 * follows the lowest maximum server zoom among the selected types. A trip id from the launching
 * intent, an activity result or a trip update broadcast makes refreshTrip reload the trip, copy
 * its name into the title and zoom to its extent.
 */
package com.welvavex.outdoors.backpacker.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.map.WelvavexMapType;
import com.welvavex.mobile.android.map.overlays.MapOverlayClipRect;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.outdoors.backpacker.tools.MapActivity;
import com.welvavex.outdoors.gpsapp.dao.MapPack;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.osmdroid.util.GeoPoint;

/**
 * User interface that allows user to select a map pack's region and cache it
 */
public class MapPackRegionSelectActivity extends MapActivity {

	protected TextView mapPackZoomLevelText;
	protected TextView mapPackSizeEstimateText;
	protected SeekBar mapPackZoomSlider;
	protected EditText mapPackTitle;
	/**
	 * Zoom level the pack is cached up to, always slider progress plus 2.
	 */
	protected int mapPackZoomLevel;
	/**
	 * -1 means no trip; refreshTrip does nothing while it holds that value.
	 */
	protected int tripId = -1;

	/**
	 * Index i names the type at index i of availableMapTypes, which the dialog's item positions
	 * rely on.
	 */
	private String[] availableMapTypesNames; 
	// using arraylist for selectedMapTypes, and booleans for menu interaction
	private ArrayList<WelvavexMapType> availableMapTypes = new ArrayList<WelvavexMapType>();
	private boolean[] selectedMapTypesBooleans;
	private ArrayList<WelvavexMapType> selectedMapTypes = new ArrayList<WelvavexMapType>();
	
	/**
	 * Null when no trip is loaded; the context menu and the overlay setups read it.
	 */
	protected Trip trip;
	
	@Override
	protected String getViewTitle() {
		return getString(R.string.map_cache);
	}
	
	@Override
	protected String getToolName() {
		return getString(R.string.tool_map_cache);
	}
	
	@Override
	protected int baseLayout() {
		return R.layout.util_base;
	}
	
	@Override
	protected int toolViewLayout() {
		return R.layout.map_cache_region_select; 
	}
	
	@Override
	protected void setupViews() {
		super.setupViews();
		setupMapPackMenu();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.map_menu_title);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map_cache_context, menu);
		
		// Zooming to a trip needs a trip, so the zoom item is dropped without one.
		if (trip == null) {
			menu.removeItem(R.id.map_menu_zoom);
		}
	}
	
	@Override
	protected void broadcastReceived(Context context, String action, Intent intent) {
		super.broadcastReceived(context, action, intent);
		if ("BROADCAST_TRIP_UPDATED".equals(action)) {
			int tid = intent.getIntExtra("EXTRA_TRIP_ID", -1);
			long timestamp = intent.getLongExtra("EXTRA_UPDATE_TIME", -1);
			// Reloads only for this activity's trip and only when the broadcast timestamp differs
			// from the loaded copy, so updates already applied do not cause a reload.
			if (trip != null && trip.getId() == tid && timestamp != trip.getUpdateTimestamp()) {
				refreshTrip();
			}
		}
	}
	
	@Override
	protected void initPrefs() {
		super.initPrefs();
		
		// Set after super.initPrefs so the clip rectangle overlay is shown whatever the base
		// preferences set.
		showClipRect = true;
	}
	
	@Override
	protected void setupPoiOverlay(boolean centerOnPoi) {
		mapView.setupPoiOverlay(centerOnPoi, null, trip);
	}
	
	@Override
	protected void setupTripOverlay(boolean zoomToTrip) {
		mapView.setupTripOverlay(zoomToTrip, trip, createTrackTappedHandler());
	}
	
	@Override
	protected void setupRoutesOverlay(boolean zoomToRoute) {
		mapView.setupRouteOverlay(zoomToRoute, trip, createRoutePointListener());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 45:
			if (resultCode == 2) {
				// Set before the extras check, so it stays set even if the result carries no
				// extras.
				restoreZoomLevel = true;
				Bundle extras = data.getExtras();
				if (extras == null) {
					return;
				}
				tripId = extras.getInt("tripId");
				refreshTrip();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		registerForLocalBroadcast("BROADCAST_TRIP_UPDATED");
		
		Intent intent = getIntent();
		// A missing extra yields -1, leaving the activity without a trip.
		tripId = intent.getExtras().getInt("tripId", -1);
		if (tripId != -1) {
			refreshTrip();
		}
	}

	@Override
	public void restoreMapViewState() {
		mapView.restoreMapViewState();
	}
	
	/**
	 * Writes to mapPackTitle and mapView, so the views must exist before this runs.
	 */
	protected void refreshTrip() {
		if (tripId != -1) {
			if (trip != null) {
				// The old trip object is kept so its write lock can be released after the trip
				// field points at the newly loaded trip.
				Trip tripCopy = trip;
				trip.writeLock();
				try {
					tripCopy = trip;
					trip = TripManager.getInstance().getFullTrip(tripId);
				} finally {
					tripCopy.writeUnlock();
				}
			} else {
				trip = TripManager.getInstance().getFullTrip(tripId);
			}

			// Overwrites any title the user has typed with the trip name.
			mapPackTitle.setText(trip.getName());
			updateLayerConfiguration();
			mapView.setupZoomExtents(trip);
			zoomToTripExtent();
		}
	}
	
	/**
	 * Moves map to trip extents
	 * 
	 */
	public void zoomToTripExtent()
	{
		if (trip != null) {
			mapView.zoomToTripExtent(trip, true);
		}
	}
	
    protected void setupMapPackMenu() {
    	// The public land overlay is offered unless this is the TNP app
    	boolean publicLandAvailable = !isTNPApp();
    	
    	// Counts every available type as an upper bound; non-downloadable ones are filtered out
    	// below.
    	int availableMapCount = getOutdoorsApplication().getAvailableMapTypes().size();
    	if (publicLandAvailable) {
    		availableMapCount++;
    	}
    	
    	availableMapTypesNames = new String[availableMapCount];
    	selectedMapTypesBooleans = new boolean[availableMapCount];
    	
		int menuPos = 0;
		
		// Only downloadable map types can be cached in a map pack
		for (WelvavexMapType mapType : getOutdoorsApplication().getAvailableMapTypes()) {
			if (mapType.isDownloadable()) {
				availableMapTypes.add(mapType);
				availableMapTypesNames[menuPos] = mapType.getName();
				menuPos++;
			}
		}
		
		// Add public land overlay as a cacheable option
		if (publicLandAvailable) {
			WelvavexMapType overlay = getOutdoorsApplication().getMapOverlayBySeverId("PublicLandOverlay");
			if (overlay != null) {
				availableMapTypes.add(overlay);
				availableMapTypesNames[menuPos] = overlay.getName();
			}
		}
		// Trim the names and booleans to the entries actually offered.
		availableMapTypesNames = Arrays.copyOf(availableMapTypesNames, availableMapTypes.size());
		// A fresh all-false array; selection is applied just below.
		selectedMapTypesBooleans = new boolean[availableMapTypes.size()];
		
		WelvavexMapType mapType = getOutdoorsApplication().getMapType(this); 
		// Gives -1 when the current map type is not among the offered types, and then nothing is
		// preselected.
		int mapTypeIndex = availableMapTypes.indexOf(mapType);
		if (mapTypeIndex >= 0) {
			selectedMapTypes.add(mapType);
			selectedMapTypesBooleans[mapTypeIndex] = true;
		}
		
		mapPackZoomSlider = (SeekBar)findViewById(R.id.pack_zoom_slider);
		mapPackZoomLevelText = (TextView)findViewById(R.id.pack_zoom_level);
		mapPackSizeEstimateText = (TextView)findViewById(R.id.pack_size);
		mapPackTitle = (EditText)findViewById(R.id.pack_title);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int defaultMinZoom = sp.getInt(this.getString(R.string.pref_map_cache_default_min_zoom), 14);				
		// Converts zoom to slider progress: the default of 14 becomes progress 12.
		mapPackZoomSlider.setProgress(defaultMinZoom - 2);
		
		// Runs before the listener is attached; setting the new maximum clamps the progress, so a
		// type whose maximum server zoom is 12 gives max 10, progress 10 and zoom 12.
		updateMapPackParameters();
		
		mapPackZoomSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateMapPackParameters();
			}
	
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		mapView.getOverlayClipRect().setClipRectUpdateListener(new MapOverlayClipRect.ClipRectUpdateListener() {
			
			@Override
			public void clipRectUpdated(GeoPoint[] points) {
				updateMapPackSizeEstimate();
			}
		});
	}
	
	public void showMapTypeSelect()
	{
        new AlertDialog.Builder(this)
        .setTitle(R.string.map_types)
        .setMultiChoiceItems(availableMapTypesNames, selectedMapTypesBooleans, new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				if (isChecked) {
					selectedMapTypes.add(availableMapTypes.get(which));
					selectedMapTypesBooleans[which] = true;
				} else {
					selectedMapTypes.remove(availableMapTypes.get(which));
					selectedMapTypesBooleans[which] = false;
				}
			}
		})
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	updateMapPackParameters();
            	dialog.dismiss();
            }
        }).create().show();
	}
	
	protected void updateMapPackParameters() {
		
		// 2 is the lowest zoom; with no selected types the slider max becomes 0 and the zoom stays
		// at 2.
		int maxZoom = 2;
		for (WelvavexMapType mapType : selectedMapTypes) {
			if (maxZoom == 2) {
				// Takes the first selected type's maximum, then the lowest of the rest: types at
				// 17 and 15 give 15 and a slider max of 13.
				maxZoom = mapType.getMaxServerZoom();
			} else {
				maxZoom = Math.min(maxZoom, mapType.getMaxServerZoom());
			}
		}
		
		mapPackZoomSlider.setMax(maxZoom - 2);

		// Rereads progress after setMax, which may have lowered it.
		mapPackZoomLevel = mapPackZoomSlider.getProgress() + 2;
    	mapPackZoomLevelText.setText(Integer.toString(mapPackZoomLevel));
    	
    	updateMapPackSizeEstimate();	
	}
	
	protected void updateMapPackSizeEstimate() {
		GeoPoint[] cornerPoints = mapView.getOverlayClipRect().getCornerPoints();
		
		// Stays 0 when the clip rectangle has no corners yet, so the estimate shows zero.
		int totalTileCount = 0;
		if (cornerPoints != null) {
			// Counts tiles only at the selected zoom level; only the returned count is used.
			totalTileCount = TileSystem.getQuadKeysForBounds(MapPackManager.geoPointsToRegion(cornerPoints), mapPackZoomLevel, null);
		}
		
		long totalTileSize = 0;
		for (WelvavexMapType mapType : selectedMapTypes) {
			// Each type adds its per-tile size times the same tile count: 1000 tiles with sizes
			// 15000 and 20000 give 35,000,000 bytes.
			totalTileSize += MapPackManager.tileSizes.get(mapType.getId()).longValue() * totalTileCount;
		}
		String sizeString = Formatter.formatShortFileSize(this, totalTileSize);
		mapPackSizeEstimateText.setText(sizeString);
	}
	
    public void mapPackTypeClicked(View v) {
    	showMapTypeSelect();
	}
    
	public void mapPackDoneClicked(View v) {
		// The title must be non-empty and at least one type selected before any work starts.
		if (mapPackTitle.getText().length() == 0) {
			showToast(R.string.error_map_pack_name);
			return;
		} else if (selectedMapTypes.size() == 0) {
			showToast(R.string.error_map_pack_types);
			return;
		}
		
		Thread mapPackThread = new Thread() {
			@Override
			public void run() {
				// Parallel arrays: index i describes the i-th selected type, from the pack's
				// minimum zoom up to the chosen level.
				char[] mapTypeIds = new char[selectedMapTypes.size()];
				int[] minZoomLevels = new int[selectedMapTypes.size()];
				int[] maxZoomLevels = new int[selectedMapTypes.size()];
				
				int i = 0;
				for (WelvavexMapType mapType : selectedMapTypes) {
					mapTypeIds[i] = mapType.getId();
					minZoomLevels[i] = MapPack.MAP_PACK_MIN_ZOOM;
					maxZoomLevels[i] = mapPackZoomLevel;
					i++;
				}
					
				// The clip rectangle corners read at this point define the cached region.
				getOutdoorsApplication().getMapPackManager().getMapPack(
						mapPackTitle.getText().toString(), 
						-1, 
						mapView.getOverlayClipRect().getCornerPoints(),
						mapTypeIds,
						minZoomLevels,
						maxZoomLevels);
			}
		}; mapPackThread.start();
		
		// Save the currently selected zoom level as the default min zoom level in the preferences
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor spEdit = sp.edit();
		spEdit.putInt(this.getString(R.string.pref_map_cache_default_min_zoom), mapPackZoomLevel);
		// setupMapPackMenu reads this key to place the slider on the next visit.
		spEdit.commit();
		
		// hide keyboard if focus happens to be on the pack title edit text
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusedView = getCurrentFocus();
		// No focused view means no keyboard window to hide.
		if (focusedView != null) {
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		
		Intent intent = new Intent(this, getOutdoorsApplication().getMobileMapsActivityClass());
		// Brings an existing maps activity to the front, clearing activities above it and reusing
		// that instance instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		// Removes this screen so back navigation does not return to it.
		finish();
	}
}
