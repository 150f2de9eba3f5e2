package com.welvavex.outdoors.gpsapp.android;

import com.welvavex.mobile.WelvavexNetworkException;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.mapping.Location;
import com.welvavex.outdoors.gpsapp.restapi.ReverseGeocode;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;
import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;
import com.welvavex.outdoors.gpsapp.weather.GetCurrentWeather;
import com.welvavex.outdoors.gpsapp.weather.GetWeatherForecast;
import com.welvavex.outdoors.gpsapp.weather.WeatherForecast;
import com.welvavex.outdoors.gpsapp.weather.WeatherManager;

import java.util.Date;
import java.util.Vector;

/**
 * Caches the last current weather, forecast and reverse-geocoded location. Each is refetched only
 * when nothing is cached, the point moved past DISTANCE_THRESHOLD, or UPDATE_INTERVAL has passed.
 */
public class AndroidWeatherManager extends WeatherManager {

	/**
	 * 1000 × 60 × 60 = 3,600,000 ms.
	 */
	private static long UPDATE_INTERVAL = 1000 * 60 * 60; // 1 hour update interval

	/**
	 * 10 miles × 1609.344 m = 16093.44, so this is 10 miles expressed in metres.
	 */
	private static long DISTANCE_THRESHOLD = 16093L; // 10 miles
	
	/**
	 * Shared by all three caches. A successful current-weather or forecast fetch restarts the
	 * one-hour age for every getter, and a location fetch never does.
	 */
	private long lastUpdated;
	
	private CurrentWeather currentWeather;

	/**
	 * Set only by current-weather and location successes, and 0,0 until one of them succeeds.
	 */
	private double currentLatitude;

	private double currentLongitude;
	
	private Vector<WeatherForecast> weatherForecast;

	private Location currentLocation;
	
	/**
	 * Each flag stays true from request start until its success or failure callback, which
	 * suppresses duplicate fetches of the same kind.
	 */
	private Boolean currentRequestInProgress = false;
	
	private Boolean forecastRequestInProgress = false;
	
	private Boolean locationRequestInProgress = false;
	
	
	public interface CurrentWeatherListener {
		public void updatedCurrent(CurrentWeather cf);
		public void fetchCurrentFailed(int errorCode);
	}
	
	public interface ForecastWeatherListener {
		public void updatedForecast(Vector<WeatherForecast> wf);
		public void fetchForecastFailed(int errorCode);
	}

	public interface WeatherLocationListener {
		public void updatedLocation(Location c);
		public void fetchLocationFailed(int errorCode);
	}

	/**
	 * Returns the epoch until a current-weather or forecast fetch has succeeded, since lastUpdated
	 * starts at 0.
	 */
	public Date getLastUpdated() {
		return new Date(lastUpdated);
	}
	
	 /**
	     * Retrieves current weather information from the server Weather API for the device's current location.  This function utilizes FastFix to retrieve
	     * the device's location.
	     * @param currentListener Listener for receiving asynchronously fetched current weather information
	     */
	public void getCurrentWeather(CurrentWeatherListener currentListener) {
		Debug.debugWrite("getCurrentWeather-- in");
		LocationManager mgr = LocationManager.getActiveLocationManager();		
		GeodeticCoordinate lastKnownFastFix = ((AndroidLocationManager)mgr).getUserLocation();

		// With no fix, a fixed fallback coordinate is used instead.
		if (lastKnownFastFix == null) {
			Debug.debugWrite("getCurrentWeather-- using 33.421155, -111.908855 as fast fix gave us null");
			getCurrentWeather(currentListener, 33.421155, -111.908855);
		} else {
			Debug.debugWrite("getCurrentWeather-- using lat, long as " + " " + lastKnownFastFix.getLatitude() + ", " + lastKnownFastFix.getLongitude());
			getCurrentWeather(currentListener, lastKnownFastFix.getLatitude(), lastKnownFastFix.getLongitude());
		}
	}

	/**
	 * Retrieves current weather information from the server Weather API's CurrentWeatherService for the latitude and longitude given.
	 * <p>To reduce the load on the server, information will not be fetched from the server if:
	 * <ul>
	 * <li>The WeatherManager was given a successful fetch within the last hour.</li>
	 * <li>The latitude and longitude passed to this function are within a radius of 10 miles from the most recently fetched weather information.</li>
	 * </p>
	 * @param currentListener Listener for receiving asynchronously fetched current weather information
	 * @param latitude latitude to fetch current weather information for
	 * @param longitude longitude to fetch current weather information for
	 */
	public void getCurrentWeather(CurrentWeatherListener currentListener, double latitude, double longitude) {
		// The null check comes first, so the distance test is never consulted for an empty cache.
		// While a fetch is in flight, the caller gets the cached value however old, or no callback
		// at all if nothing is cached.
		if (!currentRequestInProgress && (currentWeather == null || passedDistanceThreshold(latitude, longitude) ||
				((System.currentTimeMillis() - lastUpdated) > UPDATE_INTERVAL))) {
			fetchCurrentWeatherFromServer(currentListener, latitude, longitude);
		} else if (currentWeather != null) {
			currentListener.updatedCurrent(currentWeather);	
		}
	}

	/**
	 * Retrieves weather forecast for the device's current location.  This function utilizes FastFix to retrieve
	 * the device's location.
	 * @param forecastListener Listener for receiving asynchronously fetched weather forecast
	 */
	public void getForecast(ForecastWeatherListener forecastListener) {
		Debug.debugWrite("getForecast-- in");

		LocationManager mgr = LocationManager.getActiveLocationManager();		
		GeodeticCoordinate lastKnownFastFix = ((AndroidLocationManager)mgr).getUserLocation();

		if (lastKnownFastFix == null) {
			Debug.debugWrite("getForecast-- using 33.421155, -111.908855 as fast fix gave us null");
			getForecast(forecastListener, 33.421155, -111.908855);
		} else {
			Debug.debugWrite("getForecast-- using lat, long as " + lastKnownFastFix.getLatitude() + ", " + lastKnownFastFix.getLongitude());
			getForecast(forecastListener, lastKnownFastFix.getLatitude(), lastKnownFastFix.getLongitude());
		}
	}

	/**
	 * Retrieves weather forecast information from the server Weather API's WeatherForecastService for the latitude and longitude given.
	 * <p>To reduce the load on the server, information will not be fetched from the server if:
	 * <ul>
	 * <li>The WeatherManager was given a successful fetch within the last hour.</li>
	 * <li>The latitude and longitude passed to this function are within a radius of 10 miles from the most recently fetched weather information.</li>
	 * </p>
	 * @param forecastListener Listener for receiving asynchronously fetched weather forecast
	 * @param latitude latitude to fetch weather forecast for
	 * @param longitude longitude to fetch weather forecast for
	 */
	public void getForecast(ForecastWeatherListener forecastListener, double latitude, double longitude) {
		// Forecast successes do not move currentLatitude/currentLongitude, so this distance test
		// measures from the last current-weather or location point.
		if (!forecastRequestInProgress && (weatherForecast == null || passedDistanceThreshold(latitude, longitude) ||
				((System.currentTimeMillis() - lastUpdated) > UPDATE_INTERVAL))) {
			fetchForecastFromServer(forecastListener, latitude, longitude);
		} else if (weatherForecast != null) {
			forecastListener.updatedForecast(weatherForecast);	
		}
	}
	
	/**
	 * Retrieves the user's location from the server Weather API's LocationService using the latitude and longitude from FastFix.  
	 * <p>To reduce the load on the server, information will not be fetched from the server if:
	 * <ul>
	 * <li>The WeatherManager was given a successful fetch within the last hour.</li>
	 * <li>The location determined by the latitude and longitude from FastFix are within a radius of 10 miles from
	 * the most recently fetched weather information.</li>
	 * </p>
	 * @param locationListener Listener for receiving asynchronously fetched current weather information
	 */
	public void getLocation(WeatherLocationListener locationListener) {
		LocationManager mgr = LocationManager.getActiveLocationManager();		
		GeodeticCoordinate lastKnownFastFix = ((AndroidLocationManager)mgr).getUserLocation();

		if (lastKnownFastFix == null) {
			Debug.debugWrite("getLocation -- using 33.421155, -111.908855 as fast fix gave us null");
			getLocation(locationListener, 33.421155, -111.908855);
		} else {
			Debug.debugWrite("getLocation -- using" + lastKnownFastFix.getLatitude() + " ," + lastKnownFastFix.getLongitude());
			getLocation(locationListener, lastKnownFastFix.getLatitude(), lastKnownFastFix.getLongitude());
		}
}
	
	/**
	 * Retrieves current user location from the server Weather API's LocationService for the latitude and longitude given.
	 * <p>To reduce the load on the server, information will not be fetched from the server if:
	 * <ul>
	 * <li>The WeatherManager was given a successful fetch within the last hour.</li>
	 * <li>The latitude and longitude passed to this function are within a radius of 10 miles from the most recently fetched weather information.</li>
	 * </p>
	 * @param locationListener Listener for receiving asynchronously fetched current location
	 * @param latitude latitude to fetch current weather information for
	 * @param longitude longitude to fetch current weather information for
	 */
	public void getLocation(WeatherLocationListener locationListener, double latitude, double longitude) {
		// Same rules as the weather getters. After a location fetch the distance baseline is the
		// point returned by the server, not the requested one.
		if (!locationRequestInProgress && (currentLocation == null || passedDistanceThreshold(latitude, longitude) ||
				((System.currentTimeMillis() - lastUpdated) > UPDATE_INTERVAL))) {
			fetchLocationFromServer(locationListener, latitude, longitude);
		} else if (currentLocation != null) {
			locationListener.updatedLocation(currentLocation);	
		}
	}
	
	/**
	 * True only when strictly farther than DISTANCE_THRESHOLD from the stored point; exactly the
	 * threshold counts as not moved.
	 */
	private boolean passedDistanceThreshold(double latitude, double longitude) {
		GeodeticCoordinate start = new GeodeticCoordinate(currentLatitude, currentLongitude);
		GeodeticCoordinate destination = new GeodeticCoordinate(latitude, longitude);
		double distanceFromLast = GeodeticUtil.getDistance(start, destination);
		if (distanceFromLast > DISTANCE_THRESHOLD) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Takes a temperature in Celsius and converts it to the user's preferred unit and unit system, 
	 * finally, returning in a String.
	 * @param temperature Temperature in Celsius
	 * @return localized temperature string with the appropriate unit and unit system
	 */
	public String localizedTemperatureString(double temperature) {

		// Only "english" converts and prints with no decimals. Any other unit system prints the
		// value as given with one decimal, e.g. 21.46 becomes "21.5" followed by the unit. A
		// failed conversion uses -999.9, which the zero-decimal format prints as "-1000".
		if (ConfigurationManager.unitSystem.get().equals("english")) {
			try {
				temperature = UnitFormatter.convertTemperature("metric", "english", temperature);
			} catch (IllegalArgumentException e) {				
				temperature = -999.9;						
			}
		}
		if (ConfigurationManager.unitSystem.get().equals("english"))
			return String.format("%.0f" + UnitFormatter.getUnitForTemperature(ConfigurationManager.unitSystem.get()), temperature);
		return String.format("%.1f" + UnitFormatter.getUnitForTemperature(ConfigurationManager.unitSystem.get()), temperature);
	}

	private void fetchCurrentWeatherFromServer(final CurrentWeatherListener currentListener, final double latitude, final double longitude) {		
		RestAPISuccessFailureListener successFailureListener = new RestAPISuccessFailureListener() {

			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod rapiComponent,
					Exception e) {
				e.printStackTrace();
				synchronized (currentRequestInProgress) {
					currentRequestInProgress = false;			    	
				}
				// Error code 1 marks a WelvavexNetworkException and 0 anything else. Forecast and
				// location failures always report 0.
				if (e instanceof WelvavexNetworkException) {
					currentListener.fetchCurrentFailed(1);
				} else {
					currentListener.fetchCurrentFailed(0);
				}
			}

			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod rapiComponent) {
				synchronized (currentRequestInProgress) {
					currentRequestInProgress = false;			    	
				}
				currentWeather = ((GetCurrentWeather)rapiComponent).getCurrentWeather();
				lastUpdated = System.currentTimeMillis();
				currentListener.updatedCurrent(currentWeather);	
				// These move only after the listener returns, so a getter called from inside
				// updatedCurrent still measures distance from the previous point.
				currentLatitude = latitude;
				currentLongitude = longitude;

			}			
		};
		
		// The flag is raised before the request starts, so a getter called before it completes
		// does not start a second one.
		synchronized (currentRequestInProgress) {
			currentRequestInProgress = true;			    	
			new GetCurrentWeather(successFailureListener, latitude, longitude).execute(false);
		}
	}
	
	private void fetchForecastFromServer(final ForecastWeatherListener currentListener, final double latitude, final double longitude) { 
		RestAPISuccessFailureListener successFailureListener = new RestAPISuccessFailureListener() {

			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod rapiComponent,
					Exception e) {
				synchronized (forecastRequestInProgress) {
					forecastRequestInProgress = false;			    	
				}
				currentListener.fetchForecastFailed(0);
			}

			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod rapiComponent) {
				synchronized (forecastRequestInProgress) {
					forecastRequestInProgress = false;			    	
				}
				weatherForecast = ((GetWeatherForecast)rapiComponent).getWeatherForecast();
				lastUpdated = System.currentTimeMillis();
				currentListener.updatedForecast(weatherForecast);			
			}			
		};

		synchronized (forecastRequestInProgress) {
			forecastRequestInProgress = true;			    	
			new GetWeatherForecast(successFailureListener, latitude, longitude).execute(false);
		}
	}
	
	private void fetchLocationFromServer(final WeatherLocationListener currentListener, final double latitude, final double longitude) {	
		RestAPISuccessFailureListener successFailureListener = new RestAPISuccessFailureListener() {

			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod rapiComponent,
					Exception e) {
				synchronized (locationRequestInProgress) {
					locationRequestInProgress = false;			    	
				}
				currentListener.fetchLocationFailed(0);
			}

			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod rapiComponent) {
				synchronized (locationRequestInProgress) {
					locationRequestInProgress = false;			    	
				}
				Vector<Location> resultFromServer = ((ReverseGeocode)rapiComponent).getResults();
				// A null or empty result clears the flag but leaves the cached location unchanged
				// and reports a failure to the listener.
				if ( (resultFromServer != null) && (resultFromServer.size() > 0) ) {
					Debug.debugWrite("fetchLocationFromServer results size=" + resultFromServer.size());
					currentLocation = resultFromServer.get(0);
					currentLatitude = currentLocation.getLatitude();
					currentLongitude = currentLocation.getLongitude();

					Debug.debugWrite("currentLocation=" + currentLocation.toString());

					currentListener.updatedLocation(currentLocation);			
				} else {
					Debug.debugWrite("fetchLocationFromServer results were null or 0 size");
					currentListener.fetchLocationFailed(0);
				}
			}			
		};

		synchronized (locationRequestInProgress) {
			locationRequestInProgress = true;			    	
			new ReverseGeocode(successFailureListener, latitude, longitude).execute(false);
		}
	}
	
	/**
	 * Clears results from WeatherManager and forces WeatherManager to make new server requests for all of its getters.
	 */
	public void clearResults() {
		// lastUpdated and the stored coordinates are left as they are. The null caches alone force
		// the next fetch of each kind.
		currentWeather = null;
		weatherForecast = null;
		currentLocation = null;
	 
		Debug.debugWrite("clearResults done");
	}
	
}
