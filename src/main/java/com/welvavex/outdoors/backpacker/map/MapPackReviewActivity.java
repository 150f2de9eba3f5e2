package com.welvavex.outdoors.backpacker.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.map.WelvavexMapType;
import com.welvavex.mobile.backpackerlib.R;

import org.osmdroid.util.GeoPoint;

/**
 * View used to review the region and size of a saved map pack
 * 
 */
public class MapPackReviewActivity extends MapPackRegionSelectActivity {

	private long packId;
	private GeoPoint rectCenter;
	private boolean zoomToTrip;
	private int defaultZoomLevel;
	
	@Override
	protected int baseLayout() {
		return R.layout.util_multi_base;
	}
	
	@Override
	protected int toolViewLayout() {
		return R.layout.tool_map_review; 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// If a trip was passed in, zoom to it when the map view state is restored
		if(tripId != -1) {
			zoomToTrip = true;
		}
	}
	
	@Override
	protected void setupClipRectOverlay(boolean dimBackgoround) {
		Intent intent = getIntent();
		// The pack id comes from the launching intent, whose extras must be present.
		packId = intent.getExtras().getLong("extra_pack_id");
		
		// Default the center to 0,0 just to create the clip rect overlay
		rectCenter = new GeoPoint(0, 0);
		
		mapView.setupClipRectOverlay(dimBackgoround, packId, rectCenter);
	}
	
	@Override
	protected void setupViews()
	{
		super.setupViews();
		setupToolBarButtons();
		
	}
	
	@Override
	protected void setupMapView()
	{
		super.setupMapView();
		Intent intent = getIntent();
		packId = intent.getExtras().getLong("extra_pack_id");
		mapView.setMapSetToUse(packId);
		setMarkerMove(false);
	}
	
	/** Updates the review view's controls. */
	@Override
	protected void postViewSetup() {
		reset();
	}
	
	@Override
	protected void setupWaypointOverlay(boolean centerOnWaypoint) {
	}
	
	@Override
	protected void setupLocationOverlay() {
	}
	
	@Override
	protected void setupMapPackMenu() {
	}
	
	@Override
	protected void setupSearchMenu() {
	}
		
	protected void setupToolBarButtons() {
		Button button = (Button)findViewById(R.id.button1);
		button.setBackgroundResource(R.drawable.button_help);
		button.setVisibility(View.VISIBLE);
		button = (Button)findViewById(R.id.button2);
		button.setBackgroundResource(R.drawable.button_layers);
		button.setVisibility(View.VISIBLE);
		button = (Button)findViewById(R.id.button3);
		button.setBackgroundResource(R.drawable.button_load_trip);
		button.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.map_menu_title);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map_cache_review_context, menu);
		
		if (trip == null) {
			menu.removeItem(R.id.map_menu_zoom);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if (R.id.map_cache_menu_tile_set == id) {
			reset();
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void saveMapViewState() {
	}

	@Override
	public void restoreMapViewState() {
		// zoomToTrip applies only once. Later restores always go back to the pack view.
		if (!zoomToTrip) {
			reset();
		} else {
			if (trip != null) {
				// With no trip loaded, fall back to the pack view.
				mapView.zoomToTripExtent(trip);
			} else {
				reset();
				
			}
			zoomToTrip = false;
		}
	}
	
	private void reset() {
		WelvavexMapType newMapType = getOutdoorsApplication().getMapType(this);
		// With no current type, fall back to the default and store it as the current type.
		if (newMapType == null) {
			newMapType = getOutdoorsApplication().getDefaultMapType();
			getOutdoorsApplication().setMapType(newMapType, this);
		}
		
		MapPackManager mpm = getOutdoorsApplication().getMapPackManager();
		if (mpm != null) {
			WelvavexMapType mapType = null;
			
			char currentMapTypeId = newMapType.getId();
			char currentPackMapTypeId = currentMapTypeId;
			char[] packMapTypeIds = mpm.getMapTypes(packId); 
			
			// An empty id list leaves mapType null, which shows a message and closes the screen.
			if (packMapTypeIds.length > 0) {
				// Use the current map type if the pack holds it, otherwise the pack's first type.
				// For example, with a pack of 'a','b': current 'b' stays 'b', and current 'c'
				// becomes 'a'.
				currentPackMapTypeId = packMapTypeIds[0];
				for (char packTypeId : packMapTypeIds) {
					if (packTypeId == currentMapTypeId) {
						currentPackMapTypeId = currentMapTypeId;
						break;
					}
				}
				
				// Computed map type differs from actual map type.. get the new one.
				if (currentPackMapTypeId != currentMapTypeId) {
					// Use the first pack map type known to the app
					for (char ch : packMapTypeIds) {
						mapType = getOutdoorsApplication().getMapType(ch);
						if (mapType != null) {
							currentPackMapTypeId = ch;
							break;
						}
					}
					Toast.makeText(this, R.string.selected_unavailable_map_type_in_current_map_pack_msg, Toast.LENGTH_SHORT).show();
				} else {
					// The current map type is contained in the pack
					mapType = newMapType;
				}
			}
			
			if (mapType != null) {
				defaultZoomLevel = mpm.getMidZoomLevel(packId, currentPackMapTypeId);
				
				// If the default zoom is valid for the current map type
				if(defaultZoomLevel != -1) {
					mapView.getController().setZoom(defaultZoomLevel);
				}
				// Else, get the middle zoom level of the current map pack.
				else {
					int range[] = mpm.getZoomLevelRange(packId, currentPackMapTypeId);
					if (range != null) {
						// Use the mid point of the two zoom levels as the zoom
						defaultZoomLevel = (range[0] + range[1]) / 2;
						mapView.getController().setZoom(defaultZoomLevel);
					}
				}
				
				mapView.setMapType(mapType);
				if (rectCenter != null) {
					mapView.getController().setCenter(rectCenter);
				}
			} else {
				Toast.makeText(this, R.string.selected_map_pack_doesnt_contain_type_compatible_for_app_msg, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
}
