/*
 * Builds the home screen's layout, its swipeable tool picker, the message button, the promo banner
 * and the active-trip bar, and keeps them in step with app state. onCreate tags crash reports with
 * the user, sets up the views and subscribes to local broadcasts for map-pack sync and new
 * messages. broadcastReceived turns those broadcasts into tool-grid badges and banner refreshes,
 * and onResume re-reads the recording trip and the unread count. The last tool picked is kept in
 * the default shared preferences and restored as the picker selection. The answer to the rating
 * prompt is stored in the remind_rate preference.
 */
package com.welvavex.outdoors.backpacker.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.android.FindTripsActivity;
import com.welvavex.mobile.android.HelpActivity;
import com.welvavex.mobile.android.OffTheGridMapsActivity;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.ToolsGridAdapter;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.messages.MessageManager;
import com.welvavex.mobile.android.utilities.AndroidCompassHelper;
import com.welvavex.mobile.android.widgets.BadgableImageButton;
import com.welvavex.mobile.android.widgets.ImageResourceAdapter;
import com.welvavex.mobile.android.widgets.PromoBanner;
import com.welvavex.mobile.android.widgets.WarpFlow;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.Trip;

/* 
 * The main menu activity 
 *
 */

public class MainPageActivity extends BackpackerBaseActivity {

	// the tools grid adapter 
	protected ToolsGridAdapter toolsGrid;
	// the message indicator button
	private BadgableImageButton messagesButton;
	// The promo banner
	protected PromoBanner promoBanner;
	// the index of the map packs tool in the tools grid
	protected int mapPackIdxInToolGrid = -1;
	
	//
	// Activity Management
	//

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    Intent intent = getIntent();
		System.out.println("MPA onCreate() with intent " + intent);

		// Must come before any content is set; setupViews calls setContentView later in this
		// method, and Android rejects a window feature requested after that.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		try {
			// Any exception from the crash-report tagging is ignored, so tagging can never stop
			// the screen from opening.
			FirebaseCrashlytics.getInstance().setUserId("" + ConfigurationManager.userId.get());
			FirebaseCrashlytics.getInstance().setCustomKey(getString(R.string.crashlytics_user_name), ConfigurationManager.username.get());
			FirebaseCrashlytics.getInstance().setCustomKey(getString(R.string.crashlytics_user_email), ConfigurationManager.userEmail.get());
			// The server key is the protocol name joined directly to the server URL.
			FirebaseCrashlytics.getInstance().setCustomKey(getString(R.string.crashlytics_server), ConfigurationManager.protocolName + ConfigurationManager.serverUrl.get());
		} catch (Exception e) {}
		
		setupViews();
		getPlacesManager().checkPlacesValidityAsync();

		// These action strings must match the ones compared in broadcastReceived, or the badge and
		// banner updates never fire.
		registerForLocalBroadcast("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_STARTED");
		registerForLocalBroadcast("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_COMPLETED");
		registerForLocalBroadcast("com.welvavex.mobile.android.BROADCAST_ACTION_NEW_MESSAGES");
		
		showRatingDialog();
	}
	
	public void upgradeClicked(View view) {
		getBaseApplication().showUpgradeActivity(this);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Passes false here, while a new-messages broadcast passes true.
		if (promoBanner != null)
			promoBanner.updateBanner(false);
		updateTripStatus();
		updateMessageStatusIcon();
	}

	@Override
	protected void broadcastReceived(Context context, String action, Intent intent) {
		super.broadcastReceived(context, action, intent);
		// Badge updates need both a grid and the map-pack slot index; with the default index of
		// -1, no badge changes.
		if (toolsGrid != null && mapPackIdxInToolGrid >= 0) {
			if ("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_STARTED".equals(action)) {
				toolsGrid.setBadgeResourceId(mapPackIdxInToolGrid, R.drawable.sync_spinner);
				toolsGrid.notifyDataSetChanged();
			} else if ("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_COMPLETED".equals(action)) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// Defaults to true; openMapPacks sets it to false when the user opens map packs
				// while no sync is running, and from then on a finished sync clears the badge
				// instead of showing a result.
				if (prefs.getBoolean("allow_showing_map_sync_complete_status", true)) {
					if (DigitalMapBundlesManager.getInstance().hasLoadingErrors()) {
						toolsGrid.setBadgeResourceId(mapPackIdxInToolGrid, R.drawable.sync_error);
					} else {
						toolsGrid.setBadgeResourceId(mapPackIdxInToolGrid, R.drawable.sync_maps);
					}
				} else {
					toolsGrid.setBadgeResourceId(mapPackIdxInToolGrid, -1);
				}
			}
			// Runs for every action that reaches this block, including ones that changed no badge,
			// so the STARTED case notifies twice.
			toolsGrid.notifyDataSetChanged();
		}
		if ("com.welvavex.mobile.android.BROADCAST_ACTION_NEW_MESSAGES".equals(action) && promoBanner != null) {
			promoBanner.updateBanner(true);
			updateMessageStatusIcon();
		}
	}

	protected void setupViews() {
		setContentView(R.layout.main);
		
		// Comes right after setContentView because the picker is looked up in that layout.
		setupToolPicker();
		
		messagesButton = (BadgableImageButton) findViewById(R.id.buttonMessages);
		// The messages button is optional in the layout, and every later use checks it for null.
		if(messagesButton != null)
		{
			messagesButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {

					openMessageList(v);
				}
			});
			messagesButton.setBackground(R.drawable.button_messages);
			messagesButton.setBadgeBackground(R.drawable.message_icon_small);
		}
		
		// Unlike the messages button, this view has no null check, so the layout must contain it.
		ImageView findTrips = ((ImageView) findViewById(R.id.findTrips));
		findTrips.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent tripsIntent = new Intent(MainPageActivity.this, FindTripsActivity.class);
				startActivity(tripsIntent);			
			}
		});
		final ImageView offTheGridMaps = (ImageView) findViewById(R.id.offTheGridMaps);
		final ImageView offTheGridMapsSmall = (ImageView) findViewById(R.id.offTheGridMapsSm);
		// One listener serves both the large and the small off-the-grid images, and either image
		// may be missing from the layout.
		OnClickListener offTheGridListener = new View.OnClickListener(){
			public void onClick(View v) {
	            Intent mnpksIntenet = new Intent(MainPageActivity.this, OffTheGridMapsActivity.class);
	            startActivity(mnpksIntenet);
			}
		};
		
		if (offTheGridMaps != null) {
			offTheGridMaps.setOnClickListener(offTheGridListener);
			
		}
		if (offTheGridMapsSmall != null)
			offTheGridMapsSmall.setOnClickListener(offTheGridListener);
		
		promoBanner = (PromoBanner) findViewById(R.id.promoBanner);
		// A banner success hides the large off-the-grid image and shows the banner variant; a
		// failure does the reverse, so exactly one of the two is visible.
		promoBanner.setBannerUpdateListener(new SuccessFailListener(){
			
			@Override
			public void success(Object result) {
				if (offTheGridMaps != null)
					offTheGridMaps.setVisibility(View.GONE);
				View v= findViewById(R.id.offTheGridWithBanner);
				if (v != null) v.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void failure(Object result, String failString) {
				if (offTheGridMaps != null)
					offTheGridMaps.setVisibility(View.VISIBLE);
				View v= findViewById(R.id.offTheGridWithBanner);
				if (v != null) v.setVisibility(View.GONE);
			}
		});
		
		TextView h1 = (TextView) findViewById(R.id.titleText);
		// The uppercase conversion uses the device's default locale.
		h1.setText(getString(R.string.app_name).toUpperCase());
		((Button) findViewById(R.id.stopActiveTripButton)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showCloseTripPrompt();
			}
		});
		
		// Detached again in onKeyDown when Back is pressed.
		PurchaseManager.getInstance().register(this);
	}
	
	@Override
	protected void postSplashSequence() {
		// The version check runs before the base post-splash steps; each of its outcomes leads
		// to the login check.
		showUpdateInfo();
		super.postSplashSequence();
	}
	
	
	protected void setupToolPicker() {
		
		// Icons and class names are parallel arrays: the icon at index i launches the class at
		// index i. An icon entry that is not a resource reads as 0.
		final TypedArray iconArray = getResources().obtainTypedArray(R.array.tool_icons_main);
		final int[] iconResIds = new int[iconArray.length()];
		for(int i = 0; i < iconArray.length(); i++) {
			iconResIds[i] = iconArray.getResourceId(i, 0);
		}
		iconArray.recycle();
		
		final CharSequence[] classNameArray = getResources().getTextArray(R.array.tool_classes_main);
		final Class[] classArray = new Class[classNameArray.length];
		
		// Every name in tool_classes_main must resolve to a class; one that does not makes the
		// screen fail to open.
		for(int i = 0; i < classArray.length; i++)  {
			try {
				classArray[i] = Class.forName(classNameArray[i].toString());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				//Throw an android runtime exception based on not being able to find a class, should never happen.
				throw new RuntimeException(e);
			}
		}
		
		WarpFlow tp = (WarpFlow) findViewById(R.id.activityPicker);
		
		ImageResourceAdapter imageResourceAdapter = new ImageResourceAdapter(this, iconResIds, R.drawable.empty);
		tp.setAdapter(imageResourceAdapter);
		
		// Make the inactive views in the activity picker semi-transparent
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		
		ColorMatrix am = new ColorMatrix();
		am.setScale(1, 1, 1, 0.5f);
		cm.postConcat(am);	// Grayscale with half the alpha
		
		tp.setUnselectedFilter(new ColorMatrixColorFilter(cm));
		
		tp.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView parent, View v, int position, long id) {
				Intent nextActivity;

				// Clamps to the last class when there are more icons than classes: with 5 icons
				// and 4 classes, position 4 opens class 3. The raw position is still saved as the
				// last used tool.
				int classIndex = position;
				if(classArray.length <= position) {
					// This shouldn't occur.
					classIndex = classArray.length - 1;
				}
				
				nextActivity = new Intent(MainPageActivity.this, classArray[classIndex] );

				startActivity(nextActivity);
				
				setLastUsedTool(position);
			}
		});
		
		// A saved index past the end falls back to 0; for example, the default of 3 with only 2
		// tools gives 0.
		if(getLastUsedTool() >= tp.getCount()) {
			setLastUsedTool(0);
		}
		
		tp.setSelection(getLastUsedTool());
	}
	
	protected void updateMessageStatusIcon() {
		if(messagesButton != null)
		{
			// The badge only tells whether something is unread; it does not show a count.
			if(MessageManager.getInstance().getUnreadMessageCount() > 0) {
				messagesButton.setBadgeVisible(true);
			} 
			else {
				messagesButton.setBadgeVisible(false);
			}
		}
	}
	
	protected void updateTripStatus() {
		TextView tripName = (TextView) findViewById(R.id.activeTripName);
		Button tripStop = (Button) findViewById(R.id.stopActiveTripButton);
		
		// A trip counts as active exactly when the application returns a non-null recording trip.
		boolean active = getOutdoorsApplication().getRecordingTrip() != null;
		
		// Shows the recording label, a colon and the trip name, and clears the text when no trip
		// is active.
		tripName.setText(active ? getString(R.string.recording) + ": " + getOutdoorsApplication().getRecordingTrip().getName() : "");
		tripStop.setVisibility(active ? View.VISIBLE : View.GONE);
	}
	
	private int getLastUsedTool() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Returns 3 when no tool has been saved yet.
		return settings.getInt("lastUsedTool", 3);
	}
	
	private void setLastUsedTool(int tool) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = settings.edit();
		
		prefsEditor.putInt("lastUsedTool", tool);
		// commit writes synchronously, so the next getLastUsedTool sees the new value.
		prefsEditor.commit();
	}

	//
	//View specific Callbacks 
	//
	public void openMessageList(View v){
		Intent i = new Intent(MainPageActivity.this, MessageListActivity.class);
		startActivity(i);
	}

	public void openTripList(View v) {
		startActivity(new Intent(this, MyTripsActivity.class));
	}


	public void openSettings(View v) {
		startActivity(new Intent(this, getBackpackerApplication().getSettingsActivityClass()));
	}

	public void openHelp(View v) {
		startActivity(new Intent(this, HelpActivity.class));
	}
	
	/**
	 * If a sync is running, the spinner badge stays and the flag is left alone, so that sync's
	 * completion can still show its status.
	 */
	protected void openMapPacks(ToolsGridAdapter t) {
		// If there's not a sync in progress, we can remove the sync complete status
		// from the badge
		if (!DigitalMapBundlesManager.getDmbSyncInProgress()) {
			t.setBadgeResourceId(mapPackIdxInToolGrid, -1);
			t.notifyDataSetChanged();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean("allow_showing_map_sync_complete_status", false);
			ed.apply();
		}
		startActivity(new Intent(this, OffTheGridMapsActivity.class));
	}
	
	@Override
	protected void closeActiveTrip() {
		// Refreshes the trip bar so that the stop button hides once the trip is closed.
		super.closeActiveTrip();
		updateTripStatus();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press runs this cleanup, not key repeats; the base class still
		// handles the key afterwards.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			OutdoorsApplication.trySwitchingToTheMostPowerSavingLocationTrackMode();
			if (!getOutdoorsApplication().isRecording()) {
				// The tracking service is stopped only when no trip is being recorded, so an
				// active recording keeps running.
				stopTripRecordingService();
			}
			
			// Turn compass off
			AndroidCompassHelper.getInstance().stop();

			PurchaseManager.getInstance().detach();
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 70 is the rating prompt
		if (requestCode == 70) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Code 2 clears remind_rate and opens the app's page; code 4 sets it and code 3 clears
			// it. Any other code leaves the preference unchanged.
			if (resultCode == 2) {
				 try {
					prefs.edit().putBoolean("remind_rate", false).commit();
				} catch (Exception e) {}
				 
				// If they say they want to rate it, open the app's page
				Intent rateIt =  new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_url)));
				startActivity(rateIt);
			} else {
				// Remember whether they want to be reminded later
				try {
					if (resultCode == 4) {
						prefs.edit().putBoolean("remind_rate", true).commit();
					} else if (resultCode == 3) {
						prefs.edit().putBoolean("remind_rate", false).commit();
					}
				} catch (Exception e) {}
			}
		} else {
			// All other request codes go to the base class unchanged.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
