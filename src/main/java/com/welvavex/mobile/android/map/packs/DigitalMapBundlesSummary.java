/*
 * Activity that lists digital map bundles, keeps the list in step with local broadcasts and routes
 * a tapped bundle either to an overlay search screen or to the map. onCreate wires the list, hides
 * the update button, registers four broadcast actions and starts the first load through
 * setupViews. A sync start clears the list; sync completion, bundle updates and purchase sync each
 * reload it. The update button starts a sync and stays disabled until the list reports completion.
 * An overlay picked on the search screen returns under request code 96, is saved in default
 * preferences and reopens the map activity.
 */
package com.welvavex.mobile.android.map.packs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarMultiButtonActivity;
import com.welvavex.mobile.android.dialogs.SearchCustomOverlays;
import com.welvavex.mobile.android.map.MapSet;
import com.welvavex.mobile.android.map.WelvavexMapType;
import com.welvavex.mobile.android.widgets.DigitalMapBundlesList;

import java.util.concurrent.CopyOnWriteArrayList;

public class DigitalMapBundlesSummary extends UtilBarMultiButtonActivity implements
		DigitalMapBundlesList.DMBListCompleteListener {

	/**
	 * Found in onCreate before setupViews and before any broadcast can use it.
	 */
	private DigitalMapBundlesList digitalMapBundleList;

	protected String getViewTitle() {
		return getString(R.string.elite_digitalmap);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.digital_map_bundles_summary;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The browse layout is made visible only when isTNPApp returns false; otherwise it keeps
		// the visibility the layout gives it.
		if (!isTNPApp())
			findViewById(R.id.browselayout).setVisibility(View.VISIBLE);

		digitalMapBundleList = (DigitalMapBundlesList) findViewById(R.id.mapBundleList);
		digitalMapBundleList.setDMBListCompleteListener(this);

		button1.setBackgroundResource(R.drawable.button_update);
		// Stays hidden until onListComplete shows it after a list load finishes.
		button1.setVisibility(View.INVISIBLE);
		
		// broadcastReceived compares against these exact strings, so a change here must be matched
		// there.
		registerForLocalBroadcast("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_STARTED");
		registerForLocalBroadcast("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_UPDATED");
		registerForLocalBroadcast("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_COMPLETED");
		registerForLocalBroadcast("com.welvavex.mobile.android.inapp.PURCHASE_SYNC_COMPLETED");
		setupViews();
	}

	@Override
	protected void broadcastReceived(Context context, String action, Intent intent) {
		
		super.broadcastReceived(context, action, intent);
		
		if ("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_STARTED".equals(action)) {

			// The list stays empty until a later completion or update broadcast reloads it.
			digitalMapBundleList.clearList();
			
		} else if ("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_COMPLETED".equals(action)) {
			
			digitalMapBundleList.addDigitalMapBundlesAsync();
			
		} else if ("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_UPDATED".equals(action)) {

			digitalMapBundleList.addDigitalMapBundlesAsync();

		} else if ("com.welvavex.mobile.android.inapp.PURCHASE_SYNC_COMPLETED"
				.equals(action)) {

			digitalMapBundleList.addDigitalMapBundlesAsync();
		}
	}

	private void setupViews() {
		setupBrowseButton();

		// The first load; when it finishes the list calls onListComplete through the listener set
		// in onCreate.
		digitalMapBundleList.addDigitalMapBundlesAsync();

		digitalMapBundleList.setOnListItemClickedListener(new DigitalMapBundlesList.OnListItemClickedListener() {
			
			@Override
			public void onListItemClicked(MapSet mapSet) {
				
				if (mapSet.isOverlayBundle()) {
				
					 Intent intent = new Intent(DigitalMapBundlesSummary.this, SearchCustomOverlays.class);
	                 intent.putExtra("extra_file_name", mapSet.getFilename());
	                 // The result comes back to onActivityResult under the same request code 96.
	                 startActivityForResult(intent, 96);
				
				} else {
					
					// Each available map type whose id is the char 't' is selected; if none
					// matches, the current map type is left unchanged.
					CopyOnWriteArrayList<WelvavexMapType> mapTypes = getOutdoorsApplication().getAvailableMapTypes();										
					for ( int i = 0; i<mapTypes.size();i++){
					WelvavexMapType type = mapTypes.get(i);
						if(type.getId() == 't')
						{
							getOutdoorsApplication().setMapType(type.getId(), DigitalMapBundlesSummary.this);
						}
					}	
					
					Class mapActivityClass = getOutdoorsApplication().getMapActivityClass();
					
					Intent mapIntent = new Intent(DigitalMapBundlesSummary.this, mapActivityClass);
					// The map activity is started with the bundle's place code under
					// extra_place_code.
					mapIntent.putExtra("extra_place_code", mapSet.getPlaceCode());
					startActivity(mapIntent);
			
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case 96:
			// A cancelled result, or one without extras, does nothing.
			if (resultCode == RESULT_OK && data.getExtras() != null) {
				String file = data.getExtras().getString("custom_overlay");
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				// The overlay name is stored under custom_overlay; apply writes to disk in the
				// background.
				sharedPreferences.edit().putString("custom_overlay", file).apply();

				Intent mapIntent = new Intent(DigitalMapBundlesSummary.this, getOutdoorsApplication().getMapActivityClass());
				// With CLEAR_TOP, an existing map activity in the task is brought forward and the
				// activities above it are closed, rather than stacking a new copy.
				mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mapIntent);
			}
			break;
		
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void button1Clicked(View v) {
		// Disabled so a second sync cannot start before onListComplete enables the button again.
		button1.setEnabled(false);
		getDigitalMapBundlesManager().syncDigitalMapBundles(true, true, null);
	}

	/**
	 * Called by the list after a load finishes; shows and re-enables the update button.
	 */
	public void onListComplete() {
		button1.setVisibility(View.VISIBLE);
		button1.setEnabled(true);
	}

	private void setupBrowseButton() {

	}
}
