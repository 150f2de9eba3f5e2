/*
 * Wires the Android app into the shared Application framework. The constructor runs a fixed order
 * of steps: install the platform provider, load configuration, derive the production flag, apply
 * config settings, build the location manager and its filter chain and register it, then load
 * activities, trip fields and common strings. The other methods answer name and version queries
 * from Android resources and the package manager. Auth-token requests are delegated to
 * LoginManager, and the network hooks do nothing.
 */
package com.welvavex.outdoors.gpsapp.android;

import android.content.Context;
import android.content.pm.PackageManager;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.AndroidPlatformProvider;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.exceptions.InvalidCredentialsException;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.gps.filters.CalculatedHeadingFilter;
import com.welvavex.mobile.gps.filters.CalculatedSpeedFilter;
import com.welvavex.mobile.gps.filters.CoffeeFilter;
import com.welvavex.mobile.gps.filters.ElevationSpikeFilter;
import com.welvavex.mobile.gps.filters.KalmanFilter;
import com.welvavex.mobile.gps.filters.KalmanHelper;
import com.welvavex.mobile.gps.filters.LimitedHeadingFilter;
import com.welvavex.mobile.gps.filters.OutOfBoundGpsDataFilter;
import com.welvavex.mobile.gps.filters.RemoveInaccurateGpsDataFilter;
import com.welvavex.mobile.gps.filters.RepeatedPointFilter;
import com.welvavex.mobile.gps.filters.SpeedFirFilter;
import com.welvavex.mobile.gps.filters.SpeedSpikeFilter;
import com.welvavex.mobile.gps.filters.SpuriousPointFilter;
import com.welvavex.mobile.gps.filters.ZeroElevationFilter;
import com.welvavex.mobile.gps.filters.ZeroLatitudeAndLongitudeFilter;
import com.welvavex.mobile.ui.ApplicationContainer;
import com.welvavex.mobile.ui.resources.ResourceManager;

/**
 * Class that contains many of the important settings for the application.
 */
public class GpsApp extends Application {	
	private WelvavexBaseApplication app;
	private Context mContext;
	/**
	 * Set once in the constructor and never changed afterwards.
	 */
	private boolean isProduction;
	
	/**
	 * Passes null for both the restricted and the full container.
	 */
	public GpsApp(WelvavexBaseApplication app) throws WelvavexException {
		this(null, null, app);
	}
	
	protected GpsApp(ApplicationContainer restrictedContainer, ApplicationContainer fullContainer, WelvavexBaseApplication app) throws WelvavexException {
		super(restrictedContainer, fullContainer);
		this.app = app;
		// Read before the try block because both catch branches need it to build their localized
		// messages.
		mContext = app.getApplicationContext();
		
		// OutOfMemoryError must be caught before Throwable, which covers it. Any failure here,
		// including in ConfigurationManager.init, is rethrown as a WelvavexException with a
		// localized message.
		try {
			setPlatformProvider(new AndroidPlatformProvider(mContext));
			ConfigurationManager.init( "GPSAPP_CONFIG");
			// A server URL containing "vdev" gives false, and any other URL gives true.
			isProduction = ConfigurationManager.serverUrl.get().indexOf("vdev") == -1;
		} catch (OutOfMemoryError e) {
			throw new WelvavexException(mContext.getString(R.string.not_enough_memory));
		} catch (Throwable t) {
			throw new WelvavexException(mContext.getString(R.string.failed_to_initialize) + t.toString());
		}
	
		// This call sits outside the try block, so its unchecked exceptions propagate without
		// being wrapped in WelvavexException.
		getPlatformProvider().initConfigSettings();
		
		AndroidLocationManager androidlocationManager = new AndroidLocationManager();
		androidlocationManager.init();
		// Filters are added before LocationManager.initializeInstance, so the manager is
		// registered with its filter chain already in place.
		initGpsFilters(androidlocationManager);
		LocationManager.initializeInstance(androidlocationManager);
		
		// These run after configuration and the location manager are set up, and they fill
		// ActivityManager and TripFieldManager from this context's resources.
		AndroidActivityManager.init(mContext);
		AndroidTripFieldManager.init(mContext);
		initCommonResources();
	}
	
	/**
	 * Makes a copy of resources to a common resource manager for reuse.
	 */
	protected void initCommonResources() {
		// Each key in common_resource is looked up by reflection as a field name on R.string. If a
		// matching field exists, its localized text is stored in ResourceManager under the same
		// key.
		String[] commonResourceKeys = mContext.getResources().getStringArray(R.array.common_resource);
	
		for (int i = 0; i < commonResourceKeys.length; i++) {
			String key = commonResourceKeys[i];
			// -1 marks a key with no matching R.string field, and such a key is skipped.
			int resourceId = -1;
			try { 
				// The field is static, so the object passed to getInt is ignored. A missing field
				// throws NoSuchFieldException, which the catch swallows.
				resourceId = R.string.class.getField(key).getInt(R.string.class);
			} catch (Exception e) { 
				//no such resource
			}
			if (resourceId != -1) {
				ResourceManager.addResource(key, mContext.getString(resourceId));
			}
		}	
	}

	/**
	 * Each optional filter is added only when its configuration flag is true, and filters are
	 * added in the fixed order of this method.
	 */
	private void initGpsFilters(LocationManager locationManager){
		if (ConfigurationManager.Filters.coffeeFilter.get()){
			locationManager.addFilter(new CoffeeFilter());
		}

		if (ConfigurationManager.Filters.elevationSpikeFilter.get()){
			locationManager.addFilter(new ElevationSpikeFilter());
		}
		
    	if (ConfigurationManager.Filters.headingLookbackFilter.get()){
    		locationManager.addFilter(new CalculatedHeadingFilter());
    	}
    	if (ConfigurationManager.Filters.kalmanFilter.get()){
    		locationManager.addFilter(new KalmanFilter());

    		// The Kalman gain string is read only when the Kalman filter is enabled. The built-in
    		// string is used when the platform property is absent.
    		String gainString = getPlatformProvider().getProperty("Welvavex-FilterString");
    		if (gainString == null) {
    			gainString = ".01|.3|.1|.1|.99|1.020408|.75";
    		}
    		KalmanHelper.setGainString(gainString);
    	}
    	
    	if (ConfigurationManager.Filters.limitedHeadingFilter.get()){
    		locationManager.addFilter(new LimitedHeadingFilter());
    	}
    	
    	if (ConfigurationManager.Filters.usesOutOfBoundGpsDataFilter.get()) {
    		locationManager.addFilter(new OutOfBoundGpsDataFilter());
    	} 
    	
    	if (ConfigurationManager.Filters.repeatedPointFilter.get()){
    		locationManager.addFilter(new RepeatedPointFilter());
    	}
    
    	if (ConfigurationManager.Filters.removeInaccurateGpsDataFilter.get()){
    		locationManager.addFilter(new RemoveInaccurateGpsDataFilter());
    	}
    	
    	if (ConfigurationManager.Filters.speedFilter.get()){
    		// The weights are fixed here and are not taken from configuration.
    		locationManager.addFilter(new SpeedFirFilter( new double[]{.4,.3,.3}));
    	}
    	
    	if (ConfigurationManager.Filters.speedLookbackFilter.get()){
    		// The onlyFilterCalculatedSpeed setting is passed into the filter's constructor.
    		locationManager.addFilter(new CalculatedSpeedFilter(ConfigurationManager.Filters.onlyFilterCalculatedSpeed.get()));
    	}
    	
    	if (ConfigurationManager.Filters.speedSpikeFilter.get()){
    		locationManager.addFilter(new SpeedSpikeFilter());
    	}
    	
    	// These three filters are added on every run, whatever the configuration says.
    	locationManager.addFilter(new SpuriousPointFilter());
    	
    	locationManager.addFilter(new ZeroElevationFilter());
    	
    	locationManager.addFilter(new ZeroLatitudeAndLongitudeFilter());  
	}
	
	 /**
	  * Checks if the application is being run in production mode.
	  * 
	  * @return true if the application is running on a production environment, otherwise false.
	  */
	@Override
	public boolean isProduction() {
		// Returns the value fixed in the constructor from the server URL.
		return isProduction;
	}
	
	/**
	 * Gets the display name of the application.
	 */
	@Override
	public String getDisplayName() {
		return mContext.getString(R.string.app_name);
	}
	
	/**
	 * Gets the internal name of the application.
	 */
	@Override
	public String getName() { 
		// Comes from a separate string resource from the display name.
		return mContext.getString(R.string.app_name_internal);	
	}
	
	/**
	 * No-op: network completion is ignored here.
	 */
	@Override
	public void onNetworkComplete() {};

	/**
	 * No-op: network requests are ignored here.
	 */
	@Override
	public void onNetworkRequest() {};
	
	/**
	 * Gets the version of the application.
	 */
	@Override
	public String getVersion() {
		// Looks up this app's own package. If the lookup throws NameNotFoundException, the stack
		// trace is printed and an empty string is returned.
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	};
	
	/**
	 * Gets the version of the application, including the pid when one is set.
	 */
	@Override
	public String getFullVersion() {
		// With pid 42 the result is the version name, a space, then 42. A pid of 0 leaves the
		// version name unchanged.
		String version = getVersion();
		if (ConfigurationManager.pid.get() != 0) {
			version = version + " " + ConfigurationManager.pid.get();
		}
		return version;
	}
	
	@Override
	public String getAuthToken() throws InvalidCredentialsException, WelvavexException {
		// Uses the scope "none" and goes through the synchronized overload.
		return getAuthToken("none");
	}
	
	/**
	 * The method is synchronized on this GpsApp, so token requests made through it run one at a
	 * time.
	 */
	@Override
	public synchronized String getAuthToken(String scope) throws InvalidCredentialsException, WelvavexException {
		return LoginManager.getInstance().getAuthToken(scope);
	}
}
