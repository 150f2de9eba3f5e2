/*
 * Plugs this app's login manager, settings table and screen classes into the shared outdoors
 * application base. On start it runs the base setup and then rebuilds the settings table, which
 * maps preference keys to ConfigurationManager entries. It also holds the currently selected trip
 * id and package id, which activities read and write through the getters and setters; -1 means
 * nothing is selected. The overridden Class getters answer each of the base class's per-screen
 * hooks with this app's activity class.
 */
package com.welvavex.outdoors.backpacker.android;

import com.welvavex.mobile.android.OffTheGridMapsActivity;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.dialogs.DialogMapOverlay;
import com.welvavex.mobile.android.messages.MessageViewActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.login.LoginActivity;
import com.welvavex.outdoors.backpacker.login.LoginManager;
import com.welvavex.outdoors.backpacker.login.RegisterBPActivity;
import com.welvavex.outdoors.backpacker.map.MapPackRegionSelectActivity;
import com.welvavex.outdoors.backpacker.tools.MapActivity;

import java.util.Hashtable;

public class BackpackerApplication extends OutdoorsApplication {
	
	/**
	 * Plain field state on the application object, so a selection made in one activity stays
	 * visible to the others until it is set again.
	 */
	private int currentlySelectedTripId = -1;	//Id of trip in the trip review activity
	private int currentlySelectedPackageId = -1;	//Id of package in the trip detail activity
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Runs after super.onCreate, so the base setup is finished before the settings table is
		// rebuilt.
		initSettings();
	}

	@Override
	protected void initLoginManager() {
		// Fully qualified because the imported LoginManager is this app's subclass; it registers
		// an instance of that subclass as the shared login manager.
		com.welvavex.mobile.android.login.LoginManager.instantiate(new LoginManager(this));
	}
	
	protected void initSettings() {
		// Replaces any table held before, so afterwards it contains only the keys put below;
		// Hashtable throws NullPointerException on a null value, so every ConfigurationManager
		// entry used here must be non-null at this point.
		settings = new Hashtable<>();
		
		settings.put("unit_system", ConfigurationManager.unitSystem);
		settings.put("weight", ConfigurationManager.weight);
		settings.put("facebook_checkbox", ConfigurationManager.facebookSetup);
		settings.put("twitter_checkbox", ConfigurationManager.twitterSetup);
		settings.put("youtube_accnts", ConfigurationManager.selectedYouTubeAccnt);
		settings.put("position_format", ConfigurationManager.locationFormat);
		settings.put("gps_datum_format", ConfigurationManager.datum);
		settings.put("arrival_radius_edit", ConfigurationManager.arrivalRadius);
		settings.put("update_distance_edit", ConfigurationManager.updateDistance);
		settings.put("cache_maps_checkbox", ConfigurationManager.Maps.cachingEnabled);
		settings.put("maps_cache_size_edit", ConfigurationManager.Maps.mapCacheSize);
		settings.put("map_rotation_checkbox", ConfigurationManager.Maps.mapRotationEnabled);
		settings.put("zoom_buttons_checkbox", ConfigurationManager.Maps.zoomButtonsEnabled);
		settings.put("sound_checkbox", ConfigurationManager.sound);
		settings.put("media_deletion_checkbox", ConfigurationManager.deleteMediaOnTripDelete);
		settings.put("magnetic_checkbox", ConfigurationManager.useMagneticCompass);
	}
	
	@Override
	public String getUserIdentification() {
		
		// The stored user email serves as the identification string.
		return ConfigurationManager.userEmail.get();
	}

	public int getCurrentlySelectedTripId() {
		return currentlySelectedTripId;
	}

	public void setCurrentlySelectedTripId(int currentlySelectedTripId) {
		this.currentlySelectedTripId = currentlySelectedTripId;
	}

	public int getCurrentlySelectedPackageId() {
		return currentlySelectedPackageId;
	}

	public void setCurrentlySelectedPackageId(int currentlySelectedPackageId) {
		this.currentlySelectedPackageId = currentlySelectedPackageId;
	}
	
	@Override
	public String getFacebookAppId() {
		// Development servers use the development app id
		if (ConfigurationManager.serverUrl.get().indexOf("vdev") == -1)
			return "FACEBOOK_APP_ID_PRODUCTION";
		else
			return "FACEBOOK_APP_ID_DEVELOPMENT";
	}
	
	@Override
	public Class getLoginActivityClass() {
		
		return LoginActivity.class;
	}

	@Override
	public Class getRegisterActivityClass() {
		
		return RegisterBPActivity.class;
	}
	
	@Override
	public Class getMapActivityClass() {
		
		return MapActivity.class;
	}

	@Override
	public Class getMapOverlayActivityClass() {
		return DialogMapOverlay.class;
	}
	
	@Override
	public Class getMainActivityClass() {
		
		return MainPageActivity.class;
	}
	
	@Override
	public Class getMyTripsActivityClass() {
		
		return MyTripsActivity.class;
	}
	
	@Override
	public Class getTripReviewActivityClass() {
		
		return TripReviewActivity.class;
	}
	
	@Override
	public Class getSettingsActivityClass() {
		
		return SettingsActivity.class;
	}

	@Override
	public Class getSplashActivityClass() {
		
		return BackpackerSplashActivity.class;
	}

	@Override
	public Class getMapPackRegionSelectClass() {
		return MapPackRegionSelectActivity.class;
	}

	@Override
	public Class getMobileMapsActivityClass() {
		return OffTheGridMapsActivity.class;
	}
	
	@Override
	public Class getMessageViewActivityClass() {
		
		return MessageViewActivity.class;
	}
}
