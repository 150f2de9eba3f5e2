/*
 * Stores trips and everything that hangs off them in one SQLite database: points of interest with
 * their media fields, tracks with ordered GPS points, routes with route points, custom maps,
 * weather readings, thumbnails, teams and users, search results and product listings. It also
 * rebuilds in-memory Trip objects from those rows. Writes go through compiled INSERT statements,
 * created lazily and guarded by one lock each, or through ContentValues updates that carry only
 * the fields an object reports as needing saving. The insert and update methods return small
 * result codes, which updateTrip folds into one changed flag before notifying listeners. Reads
 * through retrieveTrip fill a Trip by fixed column positions, then inflate its children by marking
 * them invalid, revalidating each one found in the table and dropping the rest. Reconcile methods
 * compare local rows with server id lists and either mark dirty rows for re-upload or delete them.
 */
package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.FileObserver;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.tasks.GpxImportTask;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.NavigationActivity;
import com.welvavex.outdoors.gpsapp.dao.CustomMap;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

/**
 * SQLiteTripManager is an implementation of a TripManager that uses SQLite as
 * a persistent storage mechanism.
 * 
 */
public class SQLiteTripManager extends TripManager {

	/**
	 * Name of the SQLite database used.
	 */
	public static final String TRIP_DB = "TRIP_DB4";
	/**
	 * Version of the database.
	 */
	public static final int TRIP_DB_VERSION = 26;
	
	
	/**
	 * Stat ids dispatched by getStat. Ids 1 to 7 and 9, 10, 12 and 13 have named cases. Ids 8 and
	 * 11 are matched as bare literals, so PACE_AVG_STAT_ID returns the total elevation gain and
	 * RUN_TOTAL_STAT_ID returns the outing count. RACE_RESULTS_STAT_ID has no case and falls
	 * through to the default, which returns 0.
	 */
	public static final int DIST_TOTAL_STAT_ID = 1;
	public static final int DIST_ACTIVE_STAT_ID = 2;
	public static final int TIME_TOTAL_STAT_ID = 3;
	public static final int TIME_ACTIVE_STAT_ID = 4;
	public static final int TIME_RESTING_STAT_ID = 5;
	public static final int CAL_TOTAL_STAT_ID = 6;
	public static final int SPEED_AVG_STAT_ID = 7;

	public static final int PACE_AVG_STAT_ID = 8;
	public static final int GAIN_TOTAL_STAT_ID = 9;
	public static final int LOSS_TOTAL_STAT_ID = 10;
	public static final int RUN_TOTAL_STAT_ID = 11;
	public static final int RACE_WON_STAT_ID = 12;
	public static final int RACE_LOST_STAT_ID = 13;
	public static final int RACE_RESULTS_STAT_ID = 14;

	/**
	 * _id is the local primary key in every table here; the insert statements bind NULL to it so
	 * SQLite assigns the value. server_id holds the id given by the server. A value of -1 marks a
	 * row the server has not accepted yet; routes, route points and teams store NULL in that case.
	 * Most reconcile methods add -1 to their NOT IN lists so such rows are never treated as
	 * removed on the server.
	 */
	public static final String ID = "_id";
	public static final String SERVER_ID = "server_id";
	
	/**
	 * The table of trips.
	 */
	public static final String TRIP_DB_TRIP_TABLE = "TRIP_DB4_TRIP_TABLE";

	/**
	 * Trip table column names. The SQL in this class mostly writes column names as literals rather
	 * than through these constants, so renaming a constant does not change the column those
	 * queries use. A column rename must be made in both places.
	 */
	public static final String NAME = "name";
	public static final String MODE = "mode";
	public static final String ACTIVITY = "activity";
	public static final String SUBTYPE = "subtype";
	public static final String TIMESTAMP = "timestamp";
	public static final String OWNER_ID = "owner_id";
	public static final String DIST_TOTAL = "total_distance";
	public static final String DIST_ACTIVE = "active_distance";
	public static final String SPEED_AVG = "average_speed";
	public static final String CALORIES = "calories";
	public static final String ELEV_GAIN = "elevation_gain";
	public static final String ELEV_LOSS = "elevation_loss";
	public static final String TIME_TOTAL = "total_time";
	public static final String TIME_UNACC = "unaccounted_time";
	public static final String TIME_RESTING = "resting_time";

	public static final String TRAIL_HEAD = "trail_head";
	public static final String TRAIL_HEAD_LAT = "trail_head_lat";
	public static final String TRAIL_HEAD_LONG = "trail_head_long";
	public static final String DESCRIPTION = "desc";
	public static final String TRACK_POINTS_INDEX_LAST_UPDATED = "last_track_point_index";
	public static final String RACE_TRIP = "race_trip";
	public static final String RACE_WON = "race_won";
	public static final String REVISION_NUM = "revision_num";
	public static final String ROUTE = "followed_route_id";
	public static final String SHARE_FB = "share_facebook";
	public static final String SHARE_TRIP = "share_trip";
	public static final String SHARE_NET = "share_net";
	public static final String SHARE_TWITTER = "share_twitter";
	public static final String NO_GPS = "no_gps";
	public static final String POINT_DEDUCTION_APPLIED = "point_deduction_applied";
	/**
	 * dirty_flags is a bit mask of fields still to be uploaded. Any non-zero value selects the row
	 * for sync. The reconcile methods write Integer.MAX_VALUE, which sets every bit except the
	 * sign bit, to force a full re-upload. dirty_flags_media does the same for a POI's media
	 * columns. to_delete = 1 keeps a row whose deletion still counts as a pending change in
	 * getTripsToSyncWithWeb and isDirty.
	 */
	public static final String DIRTY_FLAGS = "dirty_flags";
	public static final String DIRTY_FLAGS_MEDIA = "dirty_flags_media";
	public static final String TO_DELETE = "to_delete";
	public static final String HAS_MEDIA = "has_media";
	public static final String MEDIA_COUNT = "media_count";
	public static final String TRIP_ID = "trip_id";
	public static final String FLAGS = "flags";
	public static final String MEDIA_SERVER_ID = "server_media_id";
	/**
	 * Columns of the pagination and trip-package tables. The statements compiled in
	 * insertPaginationData bind them in this order: product fields first, then the child count,
	 * and then the product trip's name, difficulty and total distance.
	 */
	public static final String PAGI_IATP_TRIP_NAME = "pagi_iatp_trip_name";
    public static final String PAGI_IATP_TRIP_DIFFICULTY = "pagi_iatp_trip_difficulty";
    public static final String PAGI_IATP_TRIP_DISTANCE = "pagi_iatp_trip_distance";
    public static final String PAGI_IATP_COUNT = "pagi_iatp_count";
    public static final String PAGI_IAP_PRODUCT_ID = "pagi_iap_prod_id";
    public static final String PAGI_IAP_PRODUCT_SKU = "pagi_iap_prod_sku";
    public static final String PAGI_IAP_PRODUCT_TYPE = "pagi_iap_prod_type";
    public static final String PAGI_IAP_TAG1 = "pagi_iap_tag1";
    public static final String PAGI_IAP_TAG2 = "pagi_iap_tag2";
    public static final String PAGI_IAP_TAG3 = "pagi_iap_tag3";
    public static final String PAGI_IAP_NAME = "pagi_iap_name";
    public static final String PAGI_IAP_DESCRIPTION = "pagi_iap_description";
    public static final String PAGI_IAP_USD_PRICE = "pagi_iap_usd_price";
    public static final String PAGI_IAP_MEDIA_ID = "pagi_iap_media_id";

	/**
	 * A column showing the position of a trip in pagination results.
	 */
	public static final String POSITION = "position";

	/**
	 * The table linking trips with pagination results (recent).
	 */
	public static final String TRIP_DB_PAGINATION_RECENT_TABLE = "TRIP_DB_PAGINATION_RECENT_TABLE";

	/**
	 * The table linking trips with pagination results (popular).
	 */
	public static final String TRIP_DB_PAGINATION_POPULAR_TABLE = "TRIP_DB_PAGINATION_POPULAR_TABLE";

	/**
	 * The table of POIs.
	 */
	public static final String TRIP_DB_POI_TABLE = "TRIP_DB4_POI_TABLE";

	/**
	 * The table of Tracks.
	 */
	public static final String TRIP_DB_TRACK_TABLE = "TRIP_DB4_TRACK_TABLE";

	/**
	 * The table of track points.
	 */
	public static final String TRIP_DB_TRACKPOINT_TABLE = "TRIP_DB4_TRACKPOINT_TABLE";

	/**
	 * The table of weather data.
	 */
	public static final String TRIP_DB_WEATHER_TABLE = "TRIP_DB4_WEATHER_TABLE";
	
    /**
     * Weather table columns. saveWeatherDataForTripId binds them together with TRIP_ID, LATITUDE,
     * LONGITUDE, CONDITION, DEW_POINT, WIND_CHILL and WIND_DIRECTION in one compiled insert.
     */
    public static final String DISTANCE = "distance";
    public static final String TEMPERATURE = "temperature";
    public static final String HEAT_INDEX = "heatIndex";
    public static final String WIND_SPEED = "windSpeed";
    public static final String HUMIDITY = "humidity";
	
	/**
	 * The table of Routes.
	 */
	public static final String TRIP_DB_ROUTE_TABLE = "TRIP_DB_ROUTE_TABLE";

	/**
	 * The table of route points.
	 */
	public static final String TRIP_DB_ROUTEPOINT_TABLE = "TRIP_DB_ROUTEPOINT_TABLE";

	/**
	 * Further table names. The search-result table uses its own row ids, which are not trip-table
	 * ids. The import table records imported files by path and MD5 checksum. The team, user and
	 * team-user tables form the many-to-many join read by getFullTeam and getTeamsForUser.
	 */
	public static final String TRIP_DB_CUSTOM_MAP_TABLE = "TRIP_DB_CUSTOM_MAP_TABLE";
	public static final String TRIP_DB_IMPORT_TRIP_TABLE = "TRIP_DB_IMPORT_TRIP_TABLE";
	public static final String TRIP_DB_TEAM_TABLE = "TRIP_DB_TEAM_TABLE";
	public static final String TRIP_DB_TEAM_USER_TABLE = "TRIP_DB_TEAM_USER_TABLE";
	public static final String TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE = "TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE";
	public static final String TRIP_DB_TRIP_PACKAGE_TABLE = "TRIP_DB_TRIP_PACKAGE_TABLE";
	public static final String TRIP_DB_TRIP_TEAM_TABLE = "TRIP_DB_TRIP_TEAM_TABLE";
	public static final String TRIP_DB_USER_TABLE = "TRIP_DB_USER_TABLE";

	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String ALTITUDE = "altitude";
	public static final String EMAIL = "email";
	public static final String LOCATION = "location";
	public static final String PHONE = "phone";
	public static final String LAST_SYNC_INDEX = "last_sync_index";
	public static final String THUMBNAIL = "thumbnail";

	public static final String GUID_STRING = "guid_string";

	/**
	 * The table of thumbnails.
	 */
	public static final String TRIP_DB_THUMBNAIL_TABLE = "TRIP_DB_THUMBNAIL_TABLE";
	
	public static final String TRACK_ID = "track_id";
	public static final String USER_ID = "user_id";
	public static final String MD5 = "md5";
	public static final String FILE_NAME = "file_name";
	public static final String SIZE = "size";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String CONTENT_TYPE = "content_type";
	public static final String AUTHOR = "author";
	public static final String COPYRIGHT = "copyright";
	public static final String POI_ID = "poi_id";
	
	public static final String TEAM_ID = "team_id";
	public static final String TEAM_SERVER_ID = "team_server_id";
	public static final String ROUTE_ID = "route_id";
	public static final String USER_NAME = "user_name";
	public static final String ANIMAL_NAME = "animal_name";
	public static final String YOUTUBE_ID = "youtube_id";
	public static final String ZOOM_LEVEL = "zoom_level";
	public static final String WIND_CHILL = "windChill";
	public static final String WIND_DIRECTION = "windDirection";
	public static final String DEW_POINT = "dewPoint";
	public static final String CONDITION = "conditionId";

	public static final String ACCURACY = "accuracy";
	public static final String COLOR = "color";
	public static final String DELTA = "distance_from_last";
	public static final String DURATION = "duration";
	public static final String GPS_TIME = "gpstime";
	public static final String HEADING = "heading";
	public static final String NAV_ACTION = "nav_action_id";
	public static final String NAV_LABEL = "nav_label";
	public static final String NOTES = "notes";
	public static final String ORDER_IN_ROUTE = "order_in_route";
	public static final String ORDER_IN_TRACK = "order_in_track";
	public static final String ORDER_IN_TRIP = "order_in_trip";
	public static final String PATH = "path";
	public static final String POI_TYPE = "poi_type";
	public static final String PRG_LABEL = "program_label";
	public static final String PRODUCT_ID = "product_id";
	public static final String PROGRAMM = "program";
	public static final String SPEED = "speed";
	public static final String SUMMARY = "summary";
	public static final String SURVEY_ALTITUDE = "survey_altitude";
	public static final String SURVEY_SOURCE = "survey_source";
	public static final String TYPE = "type";
	public static final String UPDATE_TIMESTAMP = "update_timestamp";
	
	
	/**
	 * Status codes returned by the insert and update methods. updateTrip treats every non-zero
	 * code as a change to report. On RESULT_CODE_DELETED it removes the child from the collection
	 * it is iterating, because that object was deleted on the web and was either never written or
	 * was just removed from its table. RESULT_CODE_NONE covers both "nothing changed" and a failed
	 * or skipped insert.
	 */
	private static final int RESULT_CODE_NONE = 0;
	private static final int RESULT_CODE_UPDATED = 1;
	private static final int RESULT_CODE_DELETED = 2;
	private static final int RESULT_CODE_INSERTED = 3;

	/**
	 * Watches the GPX folder after setupGpxImportScanner has run. Holding the observer in a field
	 * keeps it reachable, because a FileObserver that is garbage collected stops delivering
	 * events. The null check there prevents a second observer from being created.
	 */
	private FileObserver gpxFileObserver;
	/**
	 * Compiled statements are created on first use against db and then reused for every row. Bound
	 * values live inside the statement, so each use binds all parameters, executes and calls
	 * clearBindings. The matching lock below serializes those three steps so two threads cannot
	 * interleave their binds on one statement.
	 */
	private SQLiteStatement insertCustomMap;
	private SQLiteStatement insertPOI;
	private SQLiteStatement insertPopularPaginationEntry;
	private SQLiteStatement insertRecentPaginationEntry;
	/**
	 * Cached compiled statement for inserting routes
	 */
	private SQLiteStatement insertRoute;
	/**
	 * Cached compiled statement for inserting route points
	 */
	private SQLiteStatement insertRoutePoint;
	/**
	 * The search-result statement and the three pagination statements have no lock.
	 * insertTripResults and insertPaginationData bind and execute them only between
	 * beginTransaction and endTransaction.
	 */
	private SQLiteStatement insertSearchResult;
	private SQLiteStatement insertThumbnail;
	private SQLiteStatement insertTrack;
	private SQLiteStatement insertTrackPoint;
	private SQLiteStatement insertTrip;
	private SQLiteStatement insertTripPackageEntry;
	private SQLiteStatement insertWeather;
	private SQLiteStatement updateTrophy;
	/**
	 * One lock per cached statement. insertTrip holds insertTripLock while it calls insertPoi,
	 * insertTrack, insertRoute and insertCustomMap, which take their own locks. insertTrack takes
	 * insertTrackPointLock inside insertTrackLock, and insertRoute takes insertRoutePointLock
	 * inside insertRouteLock. Keeping that outer-to-inner order everywhere avoids deadlocks
	 * between two threads.
	 */
	private final Object insertTripLock = new Object();
	private final Object insertWeatherLock = new Object();
	// locks and statement for insertPOI optimization in POI mangement
	private final Object insertPOILock = new Object();
	private final Object insertTrackLock = new Object();
	private final Object insertTrackPointLock = new Object();
	/**
	 * Lock for routes insertion
	 */
	private final Object insertRouteLock = new Object();
	/**
	 * Lock for route points insertion
	 */
	private final Object insertRoutePointLock = new Object();
	private final Object insertCustomMapLock = new Object();
	private final Object insertThumbnailLock = new Object();
	private final Object updateTrophyLock = new Object();
	/**
	 * Opens TRIP_DB at TRIP_DB_VERSION through the helper. testDB also asks it for additional
	 * handles.
	 */
	private final TripSQLiteOpenHelper openHelper;
	/**
	 * Local database
	 * Every query and update in this class goes through this handle. The transactions in the
	 * methods below rely on all writes using this same connection.
	 */
	private SQLiteDatabase db;
	/**
	 * Application context. It is used for default shared preferences, local broadcasts, string
	 * resources, private files and the GPX import tasks.
	 */
	private Context context;

	/**
	 * Store the weather in the db for the given trip ID
	 * 
	 * @param currentweatherInfo
	 *            The weather to store
	 * @param tripId
	 *            The ID for which to store the weather
	 * @param latitude
	 *            Latitude of the weather reading
	 * @param longitude
	 *            Longitude of the weather reading
	 */

	public void saveWeatherDataForTripId(CurrentWeather currentweatherInfo, int tripId, double latitude, double longitude) {
		// The lock guards the shared insertWeather statement. The transaction commits the single
		// insert as one unit, and endTransaction in the finally block rolls it back if anything
		// before setTransactionSuccessful throws.
		synchronized (insertWeatherLock) {
			db.beginTransaction();
			try {
				if (insertWeather == null) {
					insertWeather = db
							.compileStatement("INSERT INTO "
									+ "TRIP_DB4_WEATHER_TABLE"
									+ " ("
									+ ID
									+ ","
									+ TRIP_ID
									+ ","
									+ LATITUDE
									+ ","
									+ LONGITUDE
									+ ","
									+ CONDITION
									+ ","
									+ DEW_POINT
									+ ","
									+ HEAT_INDEX
									+ ","
									+ HUMIDITY
									+ ","
									+ TEMPERATURE
									+ ","
									+ WIND_CHILL
									+ ","
									+ WIND_DIRECTION
									+ ","
									+ WIND_SPEED
									+ ") VALUES (?, ?, ?, ?,   ?, ?, ?, ?,   ?, ?, ?, ? );");
				}
				// Parameters follow the column list above: 1 _id, 2 trip_id, 3 latitude, 4
				// longitude, 5 conditionId, then dew point, heat index, humidity, temperature,
				// wind chill, wind direction and wind speed. NULL for _id lets SQLite pick the row
				// id.
				insertWeather.bindNull(1);
				insertWeather.bindLong(2, tripId);
				insertWeather.bindDouble(3, latitude);
				insertWeather.bindDouble(4, longitude);
				insertWeather.bindLong(5, currentweatherInfo.getConditionID());
				insertWeather.bindDouble(6, currentweatherInfo.getDewPoint());
				insertWeather
						.bindDouble(7, currentweatherInfo.getHeatIndex());
				insertWeather.bindDouble(8, currentweatherInfo.getHumidity());
				insertWeather.bindDouble(9, currentweatherInfo.getTemperature());
				insertWeather.bindDouble(10, currentweatherInfo.getWindChill());
				// Wind direction is the only text value and may be missing, so a null is stored as
				// SQL NULL rather than passed to bindString.
				if (currentweatherInfo.getWindDirection() != null) {
					insertWeather.bindString(11,
							currentweatherInfo.getWindDirection());
				} else {
					insertWeather.bindNull(11);
				}
				insertWeather.bindDouble(12, currentweatherInfo.getWindSpeed());

				insertWeather.executeInsert();
				// Clearing the bindings before the lock is released keeps values from this reading
				// out of a later insert.
				insertWeather.clearBindings();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Context of the application.
	 */
	public SQLiteTripManager(Context context) {
		// getWritableDatabase creates or upgrades the schema, so the constructor may do disk work
		// on the calling thread. Every other method then uses the db handle stored here.
		openHelper = new TripSQLiteOpenHelper(context, TRIP_DB, null,
				TRIP_DB_VERSION);
		db = openHelper.getWritableDatabase();

		this.context = context;
	}

	/**
	 * Save the given Trip into the database.
	 * 
	 * @param trip
	 *            The trip to save.
	 */
	@Override
	public void saveTrip(final Trip trip) {

		// if the given trip has no local ID
		if (trip.getId() == -1) {
			// first check to see if it may be an update to an existing trip
			if (trip.getServerId() != -1) {
				// Example: a downloaded trip has local id -1 and server id 57, and row 12 already
				// holds server id 57 at revision 4. The trip inherits revision 4, row 12 is
				// deleted (which notifies listeners of a deletion), and the trip is inserted fresh
				// with a new local id.
				int existingId = getTripLocalIdByServerId(trip.getServerId());
				if (existingId != -1) {
					// we will insert over the existing trip, so we must
					// get current revision number and delete the old one
					trip.setRevisionNumber(getTripRevisionNum(existingId));
					deleteTrip(existingId);
				}
			}

			// Brand-new trips with server id -1 also land here. insertTrip skips trips that were
			// deleted on the web, so such a trip keeps id -1.
			insertTrip(trip);
		} else { // ID set already
			// A trip that carries a local id but whose row is gone is not re-inserted. Nothing is
			// written, although the size check below still runs.
			if (haveTripById(trip.getId())) {
				// update the existing trip
				updateTrip(trip, false);
			}
		}

		// Runs after the write, so a newly inserted trip already has the id that its preference
		// keys use.
		validateTripSize(trip);
	}
	
	/**
	 * Shows each size warning once per trip by remembering it in default shared preferences under
	 * keys built from the trip id. Both keys are removed when the trip drops below the lower
	 * bound, so the warnings can fire again if it grows later. Whoever listens for the
	 * ACTION_SHOW_ALERT_DIALOG local broadcast shows the dialog.
	 */
	private void validateTripSize(Trip trip) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String shownWarningTooBigKey = "warn_trip_too_big_" + trip.getId();
		String shownWarningApproachingKey = "warn_trip_approaching_size_limit_" + trip.getId();
		// Above 19600 nested objects the trip is reported as too big. At exactly 19600 it falls
		// through to the next test, which also matches.
		if (trip.getNestedObjectCount() > 19600) {
			if (!prefs.getBoolean(shownWarningTooBigKey, false)) {
				Intent intent = new Intent("ACTION_SHOW_ALERT_DIALOG");
				intent.putExtra("EXTRA_MESSAGE",
						String.format(
								context.getString(R.string.trip_too_big_msg),
								trip.getName()));
				// LocalBroadcastManager delivers only to receivers inside this process.
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				// commit writes synchronously, so the "shown" marker is on disk before saveTrip
				// returns.
				prefs.edit().putBoolean(shownWarningTooBigKey, true).commit();
			}
		} else if ((trip.getNestedObjectCount() * 100) >= 1568000) {
			if (!prefs.getBoolean(shownWarningApproachingKey, false)) {
				Intent intent = new Intent("ACTION_SHOW_ALERT_DIALOG");
				intent.putExtra("EXTRA_MESSAGE",
						String.format(
								context.getString(R.string.trip_approaching_size_limit),
								trip.getName()));
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				prefs.edit().putBoolean(shownWarningApproachingKey, true).commit();
			}
		} else {
			if (prefs.contains(shownWarningApproachingKey)) {
				prefs.edit().remove(shownWarningApproachingKey).commit();
			}
			if (prefs.contains(shownWarningTooBigKey)) {
				prefs.edit().remove(shownWarningTooBigKey).commit();
			}
		}
    }

	/**
	 * Check if there exists a trip with a given id in the DB.
	 * 
	 * @param id
	 *            ID of the trip.
	 * @return True if trip is in DB.
	 */

	public boolean haveTripById(int id) {

		Cursor c = null;

		try {
			// The id is concatenated as a number. A match on the primary key gives at most one
			// row, so any count above 0 means the trip is present.
			c = db.rawQuery("SELECT * FROM " + TRIP_DB_TRIP_TABLE + " WHERE "
					+ ID + " = " + id, null);
			return c.getCount() > 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Get the Trip with a given local ID.
	 * 
	 * @param tripId
	 *            ID of the trip.
	 * @return The Trip with the given ID from the DB, or null if not found.
	 */
	public Trip getTripFromDB(int tripId) {
		// Skipping the recording manager means the row is always read from the database, even when
		// the id belongs to the trip being recorded.
		return retrieveTrip(null, tripId, false, true);
	}

	@Override
	public Trip getFullTrip(int tripId) {
		// Unlike getTripFromDB, this may return or refresh the in-memory recording trip when it
		// has this id.
		return retrieveTrip(null, tripId, false, false);
	}

	/**
	 * Remove all GPS data of a given trip: deletes its tracks and resets the
	 * current track.
	 * 
	 * @param trip
	 *            The trip to remove GPS data from.
	 */
	@Override
	public void removeGpsData(Trip trip) {
		// The write lock keeps other threads from walking the track list while rows are deleted
		// and the list is replaced.
		trip.writeLock();
		try {
			for (int i = 0; i < trip.getTracks().size(); i++) {
				Track track = (Track) trip.getTracks().elementAt(i);
				// Tracks that were never saved have id -1 and no row to delete.
				if (track.getId() != -1) {
					deleteTrack(track.getId());
				}
			}

			// A new empty Track replaces the current one, so recording continues on an object with
			// no stored points.
			trip.getTracks().removeAllElements();
			trip.setCurrentTrack(new Track());
		} finally {
			trip.writeUnlock();
		}

	}

	/**
	 * Remove the given Track from the given Trip.
	 * 
	 * @param track
	 *            The Track to remove.
	 * @param trip
	 *            The Trip to remove the Track from.
	 */
	@Override
	public void removeTrackFromTrip(Track track, Trip trip) {
		// The Track exists in the DB
		if (track.getId() != -1) {
			// The row is deleted before the object leaves the list, so if the delete throws, the
			// track stays in the trip. No trip lock is taken here.
			deleteTrack(track.getId());
		}

		// remove the Track from the Trip
		trip.getTracks().removeElement(track);
	}

	/**
	 * Remove the given POI from the given Trip.
	 * 
	 * @param poi
	 *            The POI to remove.
	 * @param trip
	 *            The Trip to remove the POI from.
	 */
	@Override
	public void removePOIFromTrip(PointOfInterest poi, Trip trip) {
		// The POI exists in the DB
		if (poi.getId() != -1) {
			// Same order as removeTrackFromTrip: the row first, then the in-memory list.
			deletePOI(poi.getId());
		}

		// remove the POI from the Trip
		trip.getPoints().removeElement(poi);
	}

	/**
	 * @param excludedServerIds
	 *            List of serverIds to exclude.
	 */
	public void deleteTripsExcludingServerIds(final Vector<String> excludedServerIds) {
		
		// Builds one placeholder per id. Example: ["5","9"] gives "server_id NOT IN (?, ?)" and
		// deletes every other trip with a non-NULL server id, including those at -1. With an empty
		// vector the clause becomes "NOT IN ()", which SQLite accepts and evaluates as true for
		// every row.
		String args[] = new String[excludedServerIds.size()];
		
		String whereClause = SERVER_ID + " NOT IN (";
		
		for(int i = 0; i < excludedServerIds.size(); i++) {
			if(i != 0){
				whereClause += ", ";
			}
			whereClause += "?";
			args[i] = excludedServerIds.elementAt(i).toString();
		}
		
		whereClause += ")";
		
		db.delete(TRIP_DB_TRIP_TABLE, whereClause, args);
	}
    
	/**
	 * Reconciles one trip's POIs with the list the server returned. POIs whose server id the
	 * server no longer lists are either flagged for re-upload, when they carry unsent changes and
	 * are not marked for deletion, or deleted. Each step builds an IN list of local ids. No
	 * transaction wraps the steps, so the re-upload update and the delete are separate writes.
	 */
	public void updateDBGivenPoisFoundOnServer(final Vector<?> poisFoundOnServer, final int tripId) {

		
		// Local ids of this trip's POIs whose server id is neither -1 nor in the server list.
		ArrayList<Integer> poisNotFoundOnServer = getIdsOfPoisNotFoundOnServer(poisFoundOnServer, tripId);
		
		// if the local poi does not exist on the server
		if (!poisNotFoundOnServer.isEmpty()) {
			
			// Example for local ids 3, 4 and 7: "(dirty_flags != 0 OR dirty_flags_media != 0) AND
			// to_delete = 0 AND _id IN (3,4,7)".
			final StringBuilder whereClause = new StringBuilder("(" + DIRTY_FLAGS + " != 0 OR " + DIRTY_FLAGS_MEDIA + " != 0");
			whereClause.append(") AND ").append(TO_DELETE + " = " + 0).append(" AND ");
			whereClause.append(ID + " IN (");
			
			for(int i = 0; i < poisNotFoundOnServer.size(); i++) {
				if(i != 0) {
					whereClause.append(",").append(poisNotFoundOnServer.get(i));
				} else {
					whereClause.append(poisNotFoundOnServer.get(i));
				}
			}
			whereClause.append(")");
			
			Debug.debugWrite("SQLTM:: find pois to reupload where " + whereClause);
			
			Cursor c = null;
			
			// list of poi that are dirty, still need to upload, and the server doesnt know about
			final ArrayList<Integer> poisToReUpload = new ArrayList<Integer>();
			
			try {
				c = db.rawQuery("SELECT " + ID + " FROM " + TRIP_DB_POI_TABLE 
								+ " WHERE " + whereClause, 
						null);
	
				poisToReUpload.ensureCapacity(c.getCount());
	
				while (c.moveToNext()) {
					poisToReUpload.add(c.getInt(0));
				}
			} finally {
				if(c != null) {
					c.close();
				}
			}
			
			// poi is not found on server but does require upload, also make sure its server id is correct
			if(!poisToReUpload.isEmpty()) {
								
				// Setting every dirty bit on both masks and the server id to -1 makes the next
				// sync treat the POI and its media as new uploads.
				final ContentValues values = new ContentValues(3);
				values.put(DIRTY_FLAGS, Integer.MAX_VALUE);
				values.put(DIRTY_FLAGS_MEDIA, Integer.MAX_VALUE);
				values.put(SERVER_ID, -1);
				
				final StringBuilder whereClause2 = new StringBuilder(ID + " IN (");
				
				for(int i = 0; i < poisToReUpload.size(); i++) {
					if(i != 0) {
						whereClause2.append(",").append(poisToReUpload.get(i));
					} else {
						whereClause2.append(poisToReUpload.get(i));
					}
				}
				
				whereClause2.append(")");
				
				Debug.debugWrite("SQLTM:: update pois to reupload where " + whereClause2);
				
				db.update(TRIP_DB_POI_TABLE, values, whereClause2.toString(), null); 
			}
			
			// The delete set is the not-found list minus the re-upload list. Example: with {3, 4,
			// 7} not found and {4} re-uploaded, POI 4 is kept and rewritten for upload while 3 and
			// 7 are deleted. When nothing is re-uploaded, the same list object is reused as the
			// delete list.
			final ArrayList<Integer> deletePoiIds;
			if(poisToReUpload.isEmpty()) {
				deletePoiIds = poisNotFoundOnServer;
			}else {
				deletePoiIds = new ArrayList<Integer>();
				
				for(Integer poiNFS : poisNotFoundOnServer) {
					
					boolean found = false;
					
					for(Integer poiReUp : poisToReUpload) {
						
						if(poiNFS.equals(poiReUp)) {
							found = true;
							break;
						}
					}
					
					if(!found) {
						deletePoiIds.add(poiNFS);
					}
				}
			}
			
			if(!deletePoiIds.isEmpty()) {
				
				final StringBuilder deleteWhereClause = new StringBuilder(ID + " IN (");
				
				for(int i = 0; i < deletePoiIds.size(); i++) {
					if(i != 0) {
						deleteWhereClause.append(",").append(deletePoiIds.get(i));
					} else {
						deleteWhereClause.append(deletePoiIds.get(i));
					}
				}
				deleteWhereClause.append(")");
				
				Debug.debugWrite("SQLTM:: delete pois where " + deleteWhereClause);
				db.delete(TRIP_DB_POI_TABLE, deleteWhereClause.toString(), null);
			}
		}
	}
	
	/**
	 * Example for trip 5 with server POIs 101 and 102: "trip_id = 5 AND server_id NOT IN
	 * (101,102,-1)". The trailing -1 keeps never-uploaded POIs out of the result. It also keeps
	 * the list non-empty when the server sent no POIs.
	 */
	private ArrayList<Integer> getIdsOfPoisNotFoundOnServer(final Vector<?> poisFoundOnServer, final int tripId) {
		
		final StringBuilder whereClause = new StringBuilder(TRIP_ID + " = " + tripId).append(" AND ");
		whereClause.append(SERVER_ID + " NOT IN (");

		for(int i = 0; i < poisFoundOnServer.size(); i++) {
			if(i != 0) {
				whereClause.append(",").append(((PointOfInterest)poisFoundOnServer.get(i)).getServerId());
			} else {
				whereClause.append(((PointOfInterest)poisFoundOnServer.get(i)).getServerId());
			}
		}
		
		if(poisFoundOnServer.isEmpty()) {
			whereClause.append(-1);
		} else {
			whereClause.append(",").append(-1);
		}

		whereClause.append(")");
		
		Debug.debugWrite("SQLTM:: getIdsOfPoisNotFoundOnServer where " + whereClause);
		
		// list of poi that exist locally, but not on server
		final ArrayList<Integer> poisNotFoundOnServer = new ArrayList<Integer>();

		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " + ID + " FROM " + TRIP_DB_POI_TABLE 
							+ " WHERE " + whereClause, 
					null);

			poisNotFoundOnServer.ensureCapacity(c.getCount());

			while (c.moveToNext()) {
				poisNotFoundOnServer.add(c.getInt(0));
			}
			
		} finally {
			if(c != null){
				c.close();
			}
		}
		
		return poisNotFoundOnServer;
	}

	/**
	 * Runs the POI reconcile for tracks. Dirty, undeleted tracks missing on the server are
	 * rewritten for upload and the rest are deleted. The track being recorded right now is exempt
	 * from deletion. The tripServerId value is compared with the trip_id column.
	 */
	public void updateDBGivenTracksFoundOnServer(Vector<?> tracksData, int tripServerId) {
		//get the local ids of all tracks not found on the server
		ArrayList<Integer> dirtyTracksNotFoundOnServer = getIdsOfTracksNotFoundOnServer(tracksData, tripServerId);

		if (!dirtyTracksNotFoundOnServer.isEmpty()) {
			//find the tracks that need updated
			StringBuilder whereClause = new StringBuilder("dirty_flags != 0 AND to_delete = 0  AND _id IN (");
			for (int i = 0; i < dirtyTracksNotFoundOnServer.size(); i++) {
				if (i != 0) {
					whereClause.append(",").append(dirtyTracksNotFoundOnServer.get(i));
				}
				else {
					whereClause.append(dirtyTracksNotFoundOnServer.get(i));
				}
			}
			whereClause.append(")");
			Debug.debugWrite("SQLTM:: find tracks to reupload where " + whereClause);

			ArrayList<Integer> ids = new ArrayList<Integer>();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("SELECT _id FROM TRIP_DB4_TRACK_TABLE WHERE " + whereClause.toString(), null);
				ids.ensureCapacity(cursor.getCount());
				while (cursor.moveToNext()) {
					ids.add(cursor.getInt(0));
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
			//mark the dirty tracks so that they will be sync'd to the server again
			if (!ids.isEmpty()) {
				// The reset also sets last_sync_index to 0. inflateTracks loads that column as the
				// next point to sync, so the whole track is sent again rather than only its tail.
				ContentValues values = new ContentValues(2);
				values.put("dirty_flags", Integer.MAX_VALUE);
				values.put("server_id", -1);
				values.put("last_sync_index", 0);
				
				// marked as dirty so we know to upload these tracks next time
				StringBuilder strWhereArgs = new StringBuilder("_id IN (");
				for (int i = 0; i < ids.size(); i++) {
					if (i != 0) {
						strWhereArgs.append(",").append(ids.get(i));
					}
					else {
						strWhereArgs.append(ids.get(i));
					}
				}
				strWhereArgs.append(")");
				Debug.debugWrite("SQLTM:: update tracks to reupload where " + strWhereArgs);

				//update the tracks that need to be resubmitted
				db.update("TRIP_DB4_TRACK_TABLE", values, strWhereArgs.toString(), null);
			}

			ArrayList<Integer> tracksToDelete = new ArrayList<Integer>();

			// Read once before the delete list is built. It is -1 when nothing is recording, and
			// no stored track has id -1, so nothing is exempted then.
			int trackRecordingId = getRecordingTrackId();

			//the track currently being recorded is never deleted, even if it's not found on the server
			if (ids.isEmpty()) {
				// Example: {20, 21} not found, nothing re-uploaded, and track 21 recording. Only
				// track 20 is deleted.
				for (Integer dirtyTrackIdNotOnServer : dirtyTracksNotFoundOnServer) {
					if (!dirtyTrackIdNotOnServer.equals(trackRecordingId)) {
						tracksToDelete.add(dirtyTrackIdNotOnServer);
					}
				}
			}
			else {
				for (Integer dirtyTrackIdNotOnServer : dirtyTracksNotFoundOnServer) {
					boolean found = false;
					for (Integer updatedTrackId : ids) {
						if (dirtyTrackIdNotOnServer.equals(updatedTrackId)) {
							found = true;
							break;
						}
					}

					if (!found && !dirtyTrackIdNotOnServer.equals(trackRecordingId)) {
						tracksToDelete.add(dirtyTrackIdNotOnServer);
					}
				}
			}

			if (!tracksToDelete.isEmpty()) {
				StringBuilder strWhereArgsDelete = new StringBuilder("_id IN (");
				for (int i = 0; i < tracksToDelete.size(); i++) {
					if (i != 0) {
						strWhereArgsDelete.append(",").append(tracksToDelete.get(i));
					}
					else {
						strWhereArgsDelete.append(tracksToDelete.get(i));
					}
				}
				strWhereArgsDelete.append(")");
				Debug.debugWrite("SQLTM:: delete tracks where " + strWhereArgsDelete);
				db.delete("TRIP_DB4_TRACK_TABLE", strWhereArgsDelete.toString(), null);
			}

		}
	}

	/**
	 * Each server id is followed by a comma and -1 closes the list. Ids 11 and 12 give "server_id
	 * NOT IN (11,12,-1)", and an empty vector gives "NOT IN (-1)".
	 */
	private ArrayList<Integer> getIdsOfTracksNotFoundOnServer(Vector<?> tracksData, int tripServerId) {
		StringBuilder strWhereArgs = new StringBuilder("trip_id = " + tripServerId + " AND server_id NOT IN (");
		for (int i = 0; i < tracksData.size(); i++) {
			strWhereArgs.append(((Track) tracksData.get(i)).getServerId()).append(",");
		}
		strWhereArgs.append(-1);
		strWhereArgs.append(")");//-1 is guaranteed dirty tracks don't get nuked that haven't been uploaded yet
		Debug.debugWrite("SQLTM:: getIdsOfTracksNotFoundOnServer where " + strWhereArgs);

		ArrayList<Integer> ids = new ArrayList<Integer>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT _id FROM TRIP_DB4_TRACK_TABLE WHERE " + strWhereArgs.toString(), null);
			ids.ensureCapacity(cursor.getCount());
			while (cursor.moveToNext()) {
				ids.add(cursor.getInt(0));
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return ids;
	}

	/**
	 * Asks the application's ActivityRecorder for the current trip's current track, but only while
	 * recording. A missing recorder, trip or track yields -1.
	 */
	private int getRecordingTrackId() {
		int trackRecordingId = -1;

		ActivityRecorder activityRecorder = WelvavexBaseApplication.getInstance().getActivityRecorder();
		if (activityRecorder != null && activityRecorder.isRecording()) {
			Trip currentTrip = activityRecorder.getCurrentTrip();
			if (currentTrip != null) {
				Track currentTrack = currentTrip.getCurrentTrack();
				if (currentTrack != null) {
					trackRecordingId = currentTrack.getId();
				}
			}
		}
		return trackRecordingId;
	}

	/**
	 * Runs the same reconcile for custom maps: dirty, undeleted maps absent on the server are
	 * re-uploaded and the others are deleted. Unlike tracks, no map is exempt, and last_sync_index
	 * is not touched.
	 */
	public void updateDBGivenCustomMapsFoundOnServer(Vector<?> customMapsData, int tripServerId) {
		//get the local ids of all custom maps not found on the server
		ArrayList<Integer> dirtyCustomMapsNotFoundOnServer = getIdsOfCustomMapsNotFoundOnServer(customMapsData,
				tripServerId);

		if (!dirtyCustomMapsNotFoundOnServer.isEmpty()) {
			//find the custom maps that need updated
			StringBuilder whereClause = new StringBuilder("dirty_flags != 0 AND to_delete = 0  AND _id IN (");
			for (int i = 0; i < dirtyCustomMapsNotFoundOnServer.size(); i++) {
				if (i != 0) {
					whereClause.append(",").append(dirtyCustomMapsNotFoundOnServer.get(i));
				}
				else {
					whereClause.append(dirtyCustomMapsNotFoundOnServer.get(i));
				}
			}
			whereClause.append(")");
			Debug.debugWrite("SQLTM:: find custom maps to reupload where " + whereClause);

			ArrayList<Integer> ids = new ArrayList<Integer>();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("SELECT _id FROM TRIP_DB_CUSTOM_MAP_TABLE WHERE " + whereClause.toString(), null);
				ids.ensureCapacity(cursor.getCount());
				while (cursor.moveToNext()) {
					ids.add(cursor.getInt(0));
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
			//mark the dirty custom maps so that they will be sync'd to the server again
			if (!ids.isEmpty()) {
				ContentValues values = new ContentValues(2);
				values.put("dirty_flags", Integer.MAX_VALUE);
				values.put("server_id", -1);
				
				StringBuilder strWhereArgs = new StringBuilder("_id IN (");
				for (int i = 0; i < ids.size(); i++) {
					if (i != 0) {
						strWhereArgs.append(",").append(ids.get(i));
					}
					else {
						strWhereArgs.append(ids.get(i));
					}
				}
				strWhereArgs.append(")");
				Debug.debugWrite("SQLTM:: update custom maps to reupload where " + strWhereArgs);

				//update the custom maps that need to be re-uploaded to the server
				db.update("TRIP_DB_CUSTOM_MAP_TABLE", values, strWhereArgs.toString(), null);
			}

			ArrayList<Integer> customMapsToDelete = new ArrayList<Integer>();

			// As with POIs, an empty re-upload set makes the delete list the very list object
			// holding the not-found ids.
			if (ids.isEmpty()) {
				customMapsToDelete = dirtyCustomMapsNotFoundOnServer;
			}
			else {
				for (Integer dirtyCustomMapIdNotOnServer : dirtyCustomMapsNotFoundOnServer) {
					boolean found = false;
					for (Integer updatedCustomMapId : ids) {
						if (dirtyCustomMapIdNotOnServer.equals(updatedCustomMapId)) {
							found = true;
							break;
						}
					}

					if (!found) {
						customMapsToDelete.add(dirtyCustomMapIdNotOnServer);
					}
				}
			}

			if (!customMapsToDelete.isEmpty()) {
				StringBuilder strWhereArgsDelete = new StringBuilder("_id IN (");
				for (int i = 0; i < customMapsToDelete.size(); i++) {
					if (i != 0) {
						strWhereArgsDelete.append(",").append(customMapsToDelete.get(i));
					}
					else {
						strWhereArgsDelete.append(customMapsToDelete.get(i));
					}
				}
				strWhereArgsDelete.append(")");
				Debug.debugWrite("SQLTM:: delete custom maps where " + strWhereArgsDelete);

				//delete custom maps that are on the device but not on server
				db.delete("TRIP_DB_CUSTOM_MAP_TABLE", strWhereArgsDelete.toString(), null);
			}
		}
	}

	/**
	 * Same list building as for tracks, giving "trip_id = N AND server_id NOT IN (a,b,-1)".
	 */
	private ArrayList<Integer> getIdsOfCustomMapsNotFoundOnServer(Vector<?> customMapsData, int tripServerId) {
		StringBuilder strWhereArgs = new StringBuilder("trip_id = " + tripServerId + " AND server_id NOT IN (");
		for (int i = 0; i < customMapsData.size(); i++) {
			strWhereArgs.append(((CustomMap) customMapsData.get(i)).getServerId()).append(",");
		}
		strWhereArgs.append(-1);
		strWhereArgs.append(")");//-1 is guaranteed dirty custom maps don't get nuked that haven't been uploaded yet
		Debug.debugWrite("SQLTM:: getIdsOfCustomMapsNotFoundOnServer where " + strWhereArgs);

		ArrayList<Integer> ids = new ArrayList<Integer>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT _id FROM TRIP_DB_CUSTOM_MAP_TABLE WHERE " + strWhereArgs.toString(), null);
			ids.ensureCapacity(cursor.getCount());
			while (cursor.moveToNext()) {
				ids.add(cursor.getInt(0));
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ids;
	}

	/**
	 * Marks trips with a failed ServerId (-1) and at least one route for re-upload, marks local-only
	 * trips with pending changes for re-upload and deletes the remaining local-only trips.
	 * 
	 * @param allServerTrips			Trips that were found on the server
	 * @param allServerTeams			Teams that loaded during data load
	 */
	public void updateLocalTripsGivenAllServerTrips(Vector<Integer> allServerTrips, List<Team> allServerTeams) {
		// find trips where serverId == -1 and at least one route
		ArrayList<Integer> tripWithFailedSyncAndRoute = getIdsOfFailedTripsWithRoutes();
		for (int i = 0; i < tripWithFailedSyncAndRoute.size(); i++) {
			//get the trip, set flag 18 and the dirty flags
			Trip trip = retrieveTrip(null, tripWithFailedSyncAndRoute.get(i), false, true);
			trip.setFlag(18, true);
			// saveTrip sees a set local id, finds the row and routes to updateTrip, which writes
			// the changed fields and then walks the children.
			trip.setSyncDirtyFlags(Integer.MAX_VALUE);	//set all to be dirty
			saveTrip(trip);
		}

		//form a list of trips that are on device but not in list of server trips
		ArrayList<Integer> tripsOnlyOnDevice = getIdsOfTripsNotFoundOnServer(allServerTrips, allServerTeams);
		
		// Of the trips found only on the device, some are kept and marked for upload: those
		// without flag 14 that have any pending change on the trip row, an undeleted dirty track,
		// POI or custom map, or a dirty undeleted route or route point. All the others are deleted
		// below.
		if (!tripsOnlyOnDevice.isEmpty()) {
			StringBuilder strQuery = new StringBuilder("SELECT _id, server_id FROM TRIP_DB4_TRIP_TABLE AS trp"
					+ " WHERE trp._id IN (");

			for (int i = 0; i < tripsOnlyOnDevice.size(); i++) {
				if (i != 0) {
					strQuery.append(",").append(tripsOnlyOnDevice.get(i));
				}
				else {
					strQuery.append(tripsOnlyOnDevice.get(i));
				}
			}

			//finish query
			strQuery.append(")");

			//fill list of trips that have changes to send
			strQuery.append(" AND trp.flags & " + getFlag(14) + " = 0");
			strQuery.append(" AND (");
			strQuery.append("trp.dirty_flags != 0");
			strQuery.append(" OR trp._id IN (SELECT trk.trip_id FROM TRIP_DB4_TRACK_TABLE AS trk");
			strQuery.append(" WHERE trk.dirty_flags != 0 AND trk.to_delete = 0)");
			strQuery.append(" OR trp._id IN (SELECT p.trip_id FROM TRIP_DB4_POI_TABLE AS p");
			strQuery.append(" WHERE (p.dirty_flags != 0 OR p.dirty_flags_media != 0) AND p.to_delete = 0)");
			strQuery.append(" OR trp._id IN (SELECT r.trip_id FROM TRIP_DB_ROUTE_TABLE AS r");
			strQuery.append(" WHERE (r.dirty_flags != 0 AND r.to_delete = 0)");
			strQuery.append(" OR r._id IN (SELECT rp.route_id FROM TRIP_DB_ROUTEPOINT_TABLE AS rp");
			strQuery.append(" WHERE rp.dirty_flags != 0 AND rp.to_delete = 0))");
			strQuery.append(" OR trp._id IN (SELECT cmap.trip_id FROM TRIP_DB_CUSTOM_MAP_TABLE AS cmap");
			strQuery.append(" WHERE cmap.dirty_flags != 0 AND cmap.to_delete = 0)");
			strQuery.append(")");

			Debug.debugWrite("SQLTM:: Get trips to reupload where clause: " + strQuery);

			ArrayList<Integer> tripsWithTrackOrRoute = new ArrayList<Integer>();
			Cursor cursor = null;
			try	{
				cursor = db.rawQuery(strQuery.toString(), null);
				tripsWithTrackOrRoute.ensureCapacity(cursor.getCount());
				while (cursor.moveToNext()) {
					tripsWithTrackOrRoute.add(cursor.getInt(0));
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
			for (int i = 0; i < tripsWithTrackOrRoute.size(); i++) {
				//get the trip, set flag 18 and the dirty flags
				Trip trip = retrieveTrip(null, tripsWithTrackOrRoute.get(i), false, true);
				trip.setFlag(18, true);
				trip.setSyncDirtyFlags(Integer.MAX_VALUE);	//set all to be dirty
				saveTrip(trip);
			}

			//...and delete all trips not processed
			ArrayList<Integer> tripToDelete = new ArrayList<Integer>();
			
			if (tripsWithTrackOrRoute.isEmpty()) {
				// An empty keep list makes every device-only trip a deletion candidate.
				tripToDelete = tripsOnlyOnDevice;
			}
			else {
				for (Integer dirtyTripIdNotOnServer : tripsOnlyOnDevice) {
					boolean found = false;
					for (Integer updatedTrackId : tripsWithTrackOrRoute) {
						if (dirtyTripIdNotOnServer.equals(updatedTrackId)) {
							found = true;
							break;
						}
					}

					if (!found) {
						tripToDelete.add(dirtyTripIdNotOnServer);
					}
				}
			}

			// Trips are deleted one at a time so that only rows actually removed produce a
			// notification. The true argument distinguishes these deletions from deleteTrip, which
			// passes false.
			for (Integer integer : tripToDelete) {
				if (db.delete("TRIP_DB4_TRIP_TABLE", "_id = ?", new String[] { integer.toString() }) > 0) {
					notifyTripDeletion(integer, true);
				}
			}
		}
	}

	/**
	 * To get all the trips that are on the device but not in the list of trips sent from the server.
	 * @param tripsData					Trips sent from the server
	 * @param allServerTeams			Teams that loaded during data load
	 * @return 							List of trips that are not found in trips sent from the server
	 */
	private ArrayList<Integer> getIdsOfTripsNotFoundOnServer(Vector<Integer> tripsData, List<Team> allServerTeams) {
		// The query skips trips whose server id is in the list or is -1, and trips with flag 18.
		// With teams supplied, it keeps only trips the current user owns outside any team, or
		// trips owned by one of the listed teams. Example with teams 7 and 9 and user 42: "... AND
		// (((team_server_id IS NULL OR team_server_id = -1) AND owner_id = 42) OR team_server_id
		// IN (7,9))". With no teams, ownership is not checked.
		ArrayList<Integer> releventTripIds = new ArrayList<Integer>();

		int teamCount = (allServerTeams == null ? 0 : allServerTeams.size());
		int tripsDataCount = tripsData.size();

		//select local trips whose server id is not in the list of server trips
		StringBuilder strQuery = new StringBuilder("SELECT _id FROM TRIP_DB4_TRIP_TABLE AS trp WHERE server_id NOT IN (");

		for (int i = 0; i < tripsDataCount; i++) {
			if (i != 0) {
				strQuery.append(",");
			}
			strQuery.append(tripsData.get(i));
		}

		if (!tripsData.isEmpty()) {
			strQuery.append(",");
		}
		
		strQuery.append(-1).append(")");	//-1 is guaranteed dirty trips don't get nuked that haven't been uploaded yet
		
		//only check trips that don't have flag 18 set
		strQuery.append(" AND flags & " + getFlag(18) + " = 0");
		
		//use the team server ids to build string if they aren't null
		if (teamCount > 0) {
			strQuery.append(" AND (((team_server_id IS NULL");
			strQuery.append(" OR team_server_id = -1");
			// ConfigurationManager.userId supplies the current user's id, which is compared with
			// owner_id.
			strQuery.append(") AND owner_id = " + ConfigurationManager.userId.get());
			strQuery.append(") OR team_server_id IN (");

			for (int i = 0; i < teamCount; i++) {
				if (i != 0) {
					strQuery.append(",");
				}
				strQuery.append(allServerTeams.get(i).getServerId());
			}

			strQuery.append("))");
		}

		Debug.debugWrite("SQLTM:: Get trips that are not found on server: " + strQuery);

		Cursor cursor = null;
		try	{
			cursor = db.rawQuery(strQuery.toString(), null);
			releventTripIds.ensureCapacity(cursor.getCount());
			while (cursor.moveToNext()) {
				releventTripIds.add(cursor.getInt(0));
			}
		}
		finally {
			if (cursor != null){
				cursor.close();
			}
		}

		return releventTripIds;
	}

	/**
	 * To get a list of trips that failed to complete sync to the server (server id -1) and have at least one route.
	 * @return 			A list of all failed trips with at least one route.
	 */
	private ArrayList<Integer> getIdsOfFailedTripsWithRoutes() {
		// Returns trip rows with server id -1 whose local id appears as a trip_id in the route
		// table.
		ArrayList<Integer> ids = new ArrayList<Integer>();

		StringBuilder strQuery = new StringBuilder("SELECT _id FROM TRIP_DB4_TRIP_TABLE WHERE server_id = -1");
		strQuery.append(" AND _id IN ( SELECT trip_id FROM TRIP_DB_ROUTE_TABLE)");

		Debug.debugWrite("SQLTM:: Get trips with serverId -1 and has at least one route: " + strQuery);

		Cursor cursor = null;
		try	{
			cursor = db.rawQuery(strQuery.toString(), null);
			ids.ensureCapacity(cursor.getCount());
			while (cursor.moveToNext()) {
				ids.add(cursor.getInt(0));
			}
		}
		finally {
			if (cursor != null){
				cursor.close();
			}
		}
		return ids;
	}

	/**
	 * Deletes the given Trips that have flag 14 set.
	 * 
	 * @param allServerTrips the ids of the trips to check.
	 */
	public final void removeTripsMarkedForDeletion(Vector<Integer> allServerTrips) {
		// The values are matched against the local _id column, and only rows with flag 14 set are
		// deleted. An empty vector deletes nothing because the method returns before building the
		// clause.
		if (allServerTrips.size() > 0) {
			// Example: getFlag(14) is 16384, so the test reads "flags & 16384 = 16384".
			String strWhereClause = "flags & " + getFlag(14) + " = " + getFlag(14);
			strWhereClause += " AND _id IN (";
			for (int i = 0; i < allServerTrips.size(); i++) {
				if (i != 0) {
					strWhereClause += ", ";
				}
				strWhereClause += allServerTrips.get(i).toString();
			}
			strWhereClause += ")";
	
			db.delete("TRIP_DB4_TRIP_TABLE", strWhereClause, null);
		}
	}
	
	@Override
	public boolean exists(int serverId) {
		// SELECT EXISTS always returns one row holding 1 or 0, so moveToFirst succeeds and the
		// value decides the result.
		String query = "SELECT EXISTS (SELECT * FROM TRIP_DB4_TRIP_TABLE WHERE server_id = " + serverId + ")";
				
		Cursor cursor = null;
		boolean exists;
		try {
			cursor = db.rawQuery(query, null);
			
			exists = cursor.moveToFirst() && (cursor.getInt(0) == 1);
		}
		finally {
			if (cursor != null) 
				cursor.close();
		}
		return exists;
	}
	
	public boolean exists(long ownerId, int productId){
		Cursor cursor = null;
		try {
			// True when at least one trip row pairs this owner with this product id.
			cursor = db.rawQuery("SELECT _id FROM TRIP_DB4_TRIP_TABLE WHERE owner_id = "+ownerId+" AND product_id = "+productId, null);
			return cursor.getCount()>0;
		} finally {
			if (cursor!=null){
				cursor.close();
			}
		}
	}
	
	public boolean isDifferentThanLocal(int serverId, int revisionNum) {
		// True only when a row with that server id exists and its revision_num differs. A missing
		// row also gives false, so "not stored" and "same revision" look alike here.
		String query = "SELECT EXISTS (SELECT * FROM TRIP_DB4_TRIP_TABLE WHERE server_id = " + serverId + " AND " + revisionNum  + " != revision_num)";
				
		Cursor cursor = null;
		boolean differences;
		try {
			cursor = db.rawQuery(query, null);
			
			differences = cursor.moveToFirst() && (cursor.getInt(0) == 1);
		}
		finally {
			if (cursor != null) 
				cursor.close();
		}
		return differences;
	}
	
	/**
	 * Returns an array of Trip Ids where the indicated flags match.
	 * 
	 * @param flags             the array of flags.  Each row in the array should contain two elements,
	 *                          the first being the flag column key, the second being a 0 (indicating must be false) or 1 (indicating must be true)
	 * @return                  the array of trip identifiers.
	 */
	@Override
	public int[] getTripIdsByFlags(int[][] flags) {
		// setup the selection string
		String query = "SELECT _id FROM TRIP_DB4_TRIP_TABLE";
		
		// Each pair adds one bit test, joined with AND. Example: {{14, 0}, {10, 1}} gives "WHERE
		// flags & 16384 = 0 AND flags & 1024 = 1024". A second element other than 0 or 1 leaves
		// the bare "flags & N", which SQLite reads as true when the bit is set. An empty array
		// selects every trip.
		for (int i = 0; i < flags.length; i++) {
			if (i == 0) {
				query += " WHERE ";
			}
			else {
				query += " AND ";
			}
			
			query += "flags & " + getFlag(flags[i][0]);
			
			// check if bit is zero
			if (flags[i][1] == 0) {
				query += " = 0";
			}
			// check if bit is one
			else if (flags[i][1] == 1) {
				query += " = " + getFlag(flags[i][0]);
			}
		}
		query += ";"; 
		
		int[] result;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(query, null);
			result = new int[cursor.getCount()];
			int counter = 0;
			while (cursor.moveToNext()) {
				result[counter] = cursor.getInt(0);
				counter++;
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return result;
	}
	
	@Override
	public InputStream getMedia(int mediaId){
		Cursor cursor = null;
		try {
			// The id is matched against the POI table, so mediaId is a POI id. The stored file
			// name is opened from app-private storage, and a missing file or null name is logged,
			// giving null. The cursor is closed here, but the returned stream stays open for the
			// caller to close.
			cursor = db.rawQuery("SELECT file_name FROM TRIP_DB4_POI_TABLE WHERE _id = "+mediaId, null);
			if (cursor.moveToFirst()){
				try {
					return getFileFromInternalStorage(cursor.getString(0));
				} catch (Exception e) {
					Debug.debugWrite("SQLiteTM:: exception getting media: "+e);
				}
			}
		} finally {
			if (cursor!=null){
				cursor.close();
			}
		}
		return null;
	}
	
	@Override
	public void saveThumbnail(byte[] data, int mapIndex, int surfaceIndex, int tileIndex) {
		// The arguments pass through by position: mapIndex becomes the POI id, surfaceIndex the
		// width and tileIndex the height.
		insertOrUpdateThumbnail(data, mapIndex, surfaceIndex, tileIndex);
	}

   public int[] getTripsToSyncWithWeb() {
      // Selects trips to send. A trip qualifies when the user owns it or it belongs to one of the
      // user's teams, flags 11 and 18 are clear, and there is at least one pending reason: flag 0
      // clear, flag 14 set, non-zero dirty_flags, a child track marked for deletion or dirty with
      // a stored point, a dirty, media-dirty or deleted POI, or a dirty or deleted route or custom
      // map. The user id also serves as the server id for the team lookup.
      int ownerUID = (int) ConfigurationManager.userId.get();
      ArrayList<Team> teams = getTeamsForUser(ownerUID);
      StringBuilder teamsWhereClause = new StringBuilder("team_server_id" + " IN (");
      // The team IN list is closed and appended only when the user belongs to a team. Otherwise
      // the ownership test is owner_id alone.
      if (!teams.isEmpty()) {
         boolean comma = false;
         for (Team t : teams) {
            if (comma) {
               teamsWhereClause.append(",");
            }
            else {
               comma = true;
            }
            teamsWhereClause.append(t.getServerId());
         }
         teamsWhereClause.append(")");
      }
      String query = "SELECT trp._id FROM TRIP_DB4_TRIP_TABLE AS trp" + " WHERE (owner_id"
            + "=" + ownerUID + ((!teams.isEmpty()) ? " OR " + teamsWhereClause.toString() : "") + ") AND " + "trp."
            + "flags" + " & " + getFlag(11) + " = 0 AND " + "trp." + "flags"
            + " & " + getFlag(18) + " = 0 AND " + "(trp." + "flags" + " & "
            + getFlag(0) + " = 0 OR trp." + "flags" + " & "
            + getFlag(14) + " = " + getFlag(14) + " OR trp."
            + "dirty_flags" + " != 0 " + "OR trp." + "_id" + " IN (SELECT trk." + "trip_id"
            + " FROM " + "TRIP_DB4_TRACK_TABLE" + " AS trk" + " WHERE trk." + "to_delete" + " = 1" + " OR (trk."
            + "dirty_flags" + " != 0" + " AND EXISTS (SELECT * FROM " + "TRIP_DB4_TRACKPOINT_TABLE" + " AS trkpnt" + " WHERE "
            + "trk." + "_id" + " = " + "trkpnt." + "track_id" + ")))" + " OR trp."
            + "_id" + " IN (SELECT p." + "trip_id" + " FROM " + "TRIP_DB4_POI_TABLE" + " AS p" + " WHERE p."
            + "dirty_flags" + " != 0 OR p." + "to_delete" + " = 1 OR p." + "dirty_flags_media"
            + " != 0)" + " OR trp." + "_id" + " IN (SELECT r." + "trip_id" + " FROM " + "TRIP_DB_ROUTE_TABLE"
            + " AS r WHERE r." + "dirty_flags" + " != 0 OR r." + "to_delete" + " = 1)" + " OR trp."
            + "_id" + " IN (SELECT cmap." + "trip_id" + " FROM " + "TRIP_DB_CUSTOM_MAP_TABLE"
            + " AS cmap WHERE cmap." + "dirty_flags" + " != 0 OR cmap." + "to_delete" + " = 1))";
      int[] trips = null;
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(query, null);
         trips = new int[cursor.getCount()];
         int index = 0;
         while (cursor.moveToNext()) {
            int tripUID = cursor.getInt(0);
            trips[index] = tripUID;
            index++;
         }
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return trips;
   }
   /**
    * Applies the pending-change test of getTripsToSyncWithWeb to one trip, without the ownership
    * filter and without the checks on flags 11, 14 and 18.
    */
   public boolean isDirty(int id) {
      boolean dirty = false;
      Cursor cursor = null;
      try {
         String query = "SELECT trp._id FROM TRIP_DB4_TRIP_TABLE AS trp" + " WHERE trp."
               + "_id" + " = " + id + " AND (trp." + "flags" + " & " + getFlag(0)
               + " = 0 OR trp." + "dirty_flags" + " != 0 OR trp." + "_id" + " IN (SELECT trk."
               + "trip_id" + " FROM " + "TRIP_DB4_TRACK_TABLE" + " AS trk" + " WHERE trk." + "to_delete" + " = 1"
               + " OR (trk." + "dirty_flags" + " != 0" + " AND EXISTS (SELECT * FROM " + "TRIP_DB4_TRACKPOINT_TABLE"
               + " AS trkpnt" + " WHERE " + "trk." + "_id" + " = " + "trkpnt." + "track_id"
               + ")))" + " OR trp." + "_id" + " IN (SELECT p." + "trip_id" + " FROM " + "TRIP_DB4_POI_TABLE"
               + " AS p" + " WHERE p." + "dirty_flags" + " != 0 OR p." + "to_delete" + " = 1 OR p."
               + "dirty_flags_media" + " != 0)" + " OR trp." + "_id" + " IN (SELECT r."
               + "trip_id" + " FROM " + "TRIP_DB_ROUTE_TABLE" + " AS r WHERE r." + "dirty_flags" + " != 0 OR r."
               + "to_delete" + " = 1)" + " OR trp." + "_id" + " IN (SELECT cmap."
               + "trip_id" + " FROM " + "TRIP_DB_CUSTOM_MAP_TABLE" + " AS cmap WHERE cmap." + "dirty_flags"
               + " != 0 OR cmap." + "to_delete" + " = 1))";
         cursor = db.rawQuery(query, null);
         int count = cursor.getCount();
         if (count > 0) {
            dirty = true;
         }
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return dirty;
   }
   /**
    * Produces a text report: a header with the current time in a fixed US-locale pattern, then for
    * each trip its row summary and the POIs, tracks and custom maps that are dirty or marked for
    * deletion. Tracks are picked by the same rule as in getTripsToSyncWithWeb. Column positions
    * are looked up by name because each query selects every column.
    */
   public String getSyncLogForDirtyTrips(int[] dirtyTrips) {
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
      StringBuilder log = new StringBuilder("Trip Sync Log ");
      log.append("(").append((formatter.format(new Date(System.currentTimeMillis())))).append(")");
      for (int i = 0; i < dirtyTrips.length; i++) {
         int tripId = dirtyTrips[i];
         log.append("\n\n\n --- Dirty Trip ").append(i).append(" ---\n\n");
         Cursor cursor = null;
         try {
            cursor = db.rawQuery("SELECT * FROM " + "TRIP_DB4_TRIP_TABLE" + " WHERE " + "_id" + " = ?",
                  new String[] { Integer.toString(tripId) });
            int sidIndex = cursor.getColumnIndex("server_id");
            int nameIndex = cursor.getColumnIndex("name");
            int dirtyFlagIndex = cursor.getColumnIndex("dirty_flags");
            int flagIndex = cursor.getColumnIndex("flags");
            int revnumIndex = cursor.getColumnIndex("revision_num");
            int teamSidIndex = cursor.getColumnIndex("team_server_id");
            // A trip id without a row leaves only the section header in the report.
            if (cursor.moveToFirst()) {
               log.append(cursor.getString(nameIndex)).append(" (id ").append(tripId).append(" , sid ")
                     .append(cursor.getInt(sidIndex)).append(")").append(" | DirtyFlag ").append(cursor.getInt(dirtyFlagIndex))
                     .append(" | Flag ").append(cursor.getInt(flagIndex)).append(" | RevNum ")
                     .append(cursor.getInt(revnumIndex)).append(" | TeamSId ").append(cursor.getInt(teamSidIndex));
            }
         }
         finally {
            if (cursor != null) {
               cursor.close();
            }
         }
         cursor = null;
         try {
            cursor = db.rawQuery("SELECT * FROM " + "TRIP_DB4_POI_TABLE" + " WHERE " + "trip_id" + " = ?"
                  + " AND (" + "dirty_flags" + " != 0 OR " + "to_delete" + " = 1 OR "
                  + "dirty_flags_media" + " != 0)", new String[] { Integer.toString(tripId) });
            int pIdIndex = cursor.getColumnIndex("_id");
            int pSidIndex = cursor.getColumnIndex("server_id");
            int pNameIndex = cursor.getColumnIndex("name");
            int pDirtyFlagIndex = cursor.getColumnIndex("dirty_flags");
            int pToDeleteIndex = cursor.getColumnIndex("to_delete");
            int pMediaDirtyFlagIndex = cursor.getColumnIndex("dirty_flags_media");
            if (cursor.getCount() > 0) {
               log.append("\n\n\nDirty POIs:");
            }
            while (cursor.moveToNext()) {
               log.append("\n").append(cursor.getString(pNameIndex)).append(" ( id ").append(cursor.getInt(pIdIndex))
                     .append(", sid ").append(cursor.getInt(pSidIndex)).append(")").append(" | DirtyFlag ")
                     .append(cursor.getInt(pDirtyFlagIndex)).append(" | ToDelete ").append(cursor.getInt(pToDeleteIndex))
                     .append(" | MediaDirtyFlags ").append(cursor.getInt(pMediaDirtyFlagIndex));
            }
         }
         finally {
            if (cursor != null) {
               cursor.close();
            }
         }
         cursor = null;
         try {
            cursor = db.rawQuery("SELECT * FROM " + "TRIP_DB4_TRACK_TABLE" + " AS trk" + " WHERE " + "trip_id" + " = ?"
                  + " AND (trk." + "to_delete" + " = 1" + " OR (trk." + "dirty_flags" + " != 0"
                  + " AND EXISTS (SELECT * FROM " + "TRIP_DB4_TRACKPOINT_TABLE" + " AS trkpnt" + " WHERE trk." + "_id"
                  + " = trkpnt." + "track_id" + ")))", new String[] { Integer.toString(tripId) });
            int tIdIndex = cursor.getColumnIndex("_id");
            int tSidIndex = cursor.getColumnIndex("server_id");
            int tNameIndex = cursor.getColumnIndex("name");
            int tDirtyFlagIndex = cursor.getColumnIndex("dirty_flags");
            int tToDeleteIndex = cursor.getColumnIndex("to_delete");
            int tLastSyncIndexIndex = cursor.getColumnIndex("last_sync_index");
            int tGUIDIndex = cursor.getColumnIndex("guid_string");
            if (cursor.getCount() > 0) {
               log.append("\n\n\nDirty Tracks:");
            }
            while (cursor.moveToNext()) {
               log.append("\n").append(cursor.getString(tNameIndex)).append(" ( id ").append(cursor.getInt(tIdIndex))
                     .append(", sid ").append(cursor.getInt(tSidIndex)).append(")").append(" | DirtyFlag ")
                     .append(cursor.getInt(tDirtyFlagIndex)).append(" | ToDelete ").append(cursor.getInt(tToDeleteIndex))
                     .append(" | LastSyncIdx ").append(cursor.getInt(tLastSyncIndexIndex));
               // GUIDs are optional, so that field is printed only when present.
               if (cursor.isNull(tGUIDIndex) == false) {
                  log.append(" | GUID ").append(cursor.getString(tGUIDIndex));
               }
            }
         }
         finally {
            if (cursor != null) {
               cursor.close();
            }
         }
         cursor = null;
         try {
            cursor = db.rawQuery("SELECT * FROM " + "TRIP_DB_CUSTOM_MAP_TABLE" + " WHERE " + "trip_id" + " = ?"
                  + " AND (" + "dirty_flags" + " != 0 OR " + "to_delete" + " = 1)",
                  new String[] { Integer.toString(tripId) });
            int cmIdIndex = cursor.getColumnIndex("_id");
            int cmSidIndex = cursor.getColumnIndex("server_id");
            int cmNameIndex = cursor.getColumnIndex("name");
            int cmDirtyFlagIndex = cursor.getColumnIndex("dirty_flags");
            int cmToDeleteIndex = cursor.getColumnIndex("to_delete");
            if (cursor.getCount() > 0) {
               log.append("\n\n\nDirty Custom Maps:");
            }
            while (cursor.moveToNext()) {
               log.append("\n").append(cursor.getString(cmNameIndex)).append(" ( id ").append(cursor.getInt(cmIdIndex))
                     .append(", sid ").append(cursor.getInt(cmSidIndex)).append(")").append(" | DirtyFlag ")
                     .append(cursor.getInt(cmDirtyFlagIndex)).append(" | ToDelete ").append(cursor.getInt(cmToDeleteIndex));
            }
         }
         finally {
            if (cursor != null) {
               cursor.close();
            }
         }
         log.append("\n\n --- END of Dirty Trip ").append(i).append(" ---");
      }
      return log.toString();
   }
   /**
    * Example: {"a", "b"} gives "a, b", an empty array gives an empty result, and null gives
    * "null".
    */
   public static String getStringForArray(String[] array) {
      StringBuilder ret = new StringBuilder("");
      if (array != null) {
         boolean f = false;
         for (String s : array) {
            if (f) {
               ret.append(", ");
            }
            else {
               f = true;
            }
            ret.append(s);
         }
      }
      else {
         ret.append("null");
      }
      return ret.toString();
   }
   ////========== LOGS BELOW =======
   //>>Team
   public void printTeamTable() {
      // Debug dumps. Each print method logs the rows of one table at info level, optionally
      // limited to one trip or route, and changes no data.
      Log.i("STM", "************************************");
      Log.i("STM", "*             Team table           *");
      Log.i("STM", "************************************");
      Cursor cursor = null;
      try {
         cursor = db.rawQuery("SELECT * FROM " + "TRIP_DB_TEAM_TABLE", null);
         int uidIndex = cursor.getColumnIndex("_id");
         int sidIndex = cursor.getColumnIndex("server_id");
         int nameIndex = cursor.getColumnIndex("name");
         while (cursor.moveToNext()) {
            int tU = cursor.getInt(uidIndex);
            int tSid = cursor.getInt(sidIndex);
            String tName = cursor.getString(nameIndex);
            Log.i("STM", "Id: " + tU + " | sid: " + tSid + " | name: " + tName);
         }
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   public void printTeamUserTable() {
      Log.i("STM", "************************************");
      Log.i("STM", "*             Team_User table      *");
      Log.i("STM", "************************************");
      Cursor cursor = null;
      try {
         cursor = db.rawQuery("SELECT * FROM " + "TRIP_DB_TEAM_USER_TABLE", null);
         int teamIdIndex = cursor.getColumnIndex("team_id");
         int userIdIndex = cursor.getColumnIndex("user_id");
         while (cursor.moveToNext()) {
            int t1 = cursor.getInt(teamIdIndex);
            int t2 = cursor.getInt(userIdIndex);
            Log.i("STM", "Team Id: " + t1 + " | User Id: " + t2);
         }
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   public void printUserTable() {
      Log.i("STM", "************************************");
      Log.i("STM", "*             User table           *");
      Log.i("STM", "************************************");
      Cursor cursor = null;
      try {
         cursor = db.rawQuery("SELECT * FROM " + "TRIP_DB_USER_TABLE", null);
         int uidIndex = cursor.getColumnIndex("_id");
         int sidIndex = cursor.getColumnIndex("server_id");
         int nameIndex = cursor.getColumnIndex("name");
         while (cursor.moveToNext()) {
            int tU = cursor.getInt(uidIndex);
            int tSid = cursor.getInt(sidIndex);
            String tName = cursor.getString(nameIndex);
            Log.i("STM", "Id: " + tU + " | sid: " + tSid + " | name: " + tName);
         }
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   //<< -- Team
   //>> -- POIs
   public void printPOIsTable(Integer tripId) {
      final String POI_LOG_TAG = "STM" + "::PPT";
      String query = "SELECT * FROM " + "TRIP_DB4_POI_TABLE" + ((tripId != null) ? " WHERE " + "trip_id" + " = " + tripId : "");
      Log.i(POI_LOG_TAG, "************************************");
      Log.i(POI_LOG_TAG, "*             POI table            *");
      Log.i(POI_LOG_TAG, "************************************");
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(query, null);
         while (cursor.moveToNext()) {
            // Fixed positions match those inflatePOIs reads: 0 _id, 1 trip_id, 2 server_id, 3
            // timestamp, 8 name, 9 desc, 15 file_name, 21 to_delete, 22 dirty_flags, 23
            // dirty_flags_media. The log tag carries the local and server id.
            Log.i(POI_LOG_TAG + "_" + cursor.getInt(0) + "|" + cursor.getInt(2), "tripId: " + cursor.getInt(1)
                  + " | dirtyFlags: " + cursor.getInt(22) + " | dirtyMediaFlags: " + cursor.getInt(23) + " | toDelete: "
                  + cursor.getInt(21) + " | name: " + cursor.getString(8) + " | description: " + cursor.getString(9)
                  + " | timeStamp: " + cursor.getLong(3) + " | filename: " + cursor.getString(15));
         }
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   //<< -- POIs
   //>> Trips
   public void printTripsTable(Integer tripId) {
      final String TRIP_LOG_TAG = "STM" + "::PTT";
      String query = "SELECT * FROM " + "TRIP_DB4_TRIP_TABLE" + ((tripId != null) ? " WHERE " + "_id" + " = " + tripId : "");
      Log.i(TRIP_LOG_TAG, "************************************");
      Log.i(TRIP_LOG_TAG, "*             Trip table            *");
      Log.i(TRIP_LOG_TAG, "************************************");
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(query, null);
         while (cursor.moveToNext()) {
            // Positions match those retrieveTrip reads: 1 flags, 2 server_id, 3 owner_id, 5 name,
            // 7 activity, 20 dirty_flags. The remaining fields are looked up by name.
            Log.i(TRIP_LOG_TAG + "_" + cursor.getInt(0) + "|" + cursor.getInt(2), "flags: " + cursor.getInt(1) + " | ownerId: "
                  + cursor.getInt(3) + " | owningTeamSid: " + cursor.getInt(cursor.getColumnIndex("team_server_id"))
                  + " | dirtyFlags: " + cursor.getInt(20) + " | name: " + cursor.getString(5) + " | activity: "
                  + cursor.getInt(7) + " | revNum: " + cursor.getInt(cursor.getColumnIndex("revision_num"))
                  + " | timestamp: " + cursor.getInt(cursor.getColumnIndex("timestamp")));
         }
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   //<< -- Trips
   //>> Tracks
   public void printTrackTable(Integer tripId) {
      final String TRACK_LOG_TAG = "STM" + "::PTkT";
      String query = "SELECT * FROM " + "TRIP_DB4_TRACK_TABLE"
            + ((tripId != null) ? " WHERE " + "trip_id" + " = " + tripId : "");
      Log.i(TRACK_LOG_TAG, "************************************");
      Log.i(TRACK_LOG_TAG, "*             Track table           *");
      Log.i(TRACK_LOG_TAG, "************************************");
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(query, null);
         while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            int sid = cursor.getInt(cursor.getColumnIndex("server_id"));
            // Costs one extra count query per track row.
            int pointsCount = getTrackPointsCount(id);
            Log.i(TRACK_LOG_TAG + "_" + id + "|" + sid,
                  "tripId: " + cursor.getInt(cursor.getColumnIndex("trip_id")) + " | dirtyFlags: "
                        + cursor.getInt(cursor.getColumnIndex("dirty_flags")) + " | toDelete: "
                        + cursor.getInt(cursor.getColumnIndex("to_delete")) + " | lastSyncIdx: "
                        + cursor.getInt(cursor.getColumnIndex("last_sync_index")) + " | pointsCount: "
                        + pointsCount + " | name: " + cursor.getString(cursor.getColumnIndex("name")) + " | type: "
                        + cursor.getInt(cursor.getColumnIndex("type")));
         }
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   /**
    * Counts by loading every matching row. The id is bound as a parameter rather than
    * concatenated.
    */
   public int getTrackPointsCount(int trackId) {
      Cursor cursor = null;
      try {
         String query = "SELECT * FROM " + "TRIP_DB4_TRACKPOINT_TABLE" + " WHERE " + "track_id" + " = ?";
         cursor = db.rawQuery(query, new String[] { Integer.toString(trackId) });
         return cursor.getCount();
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   //<< -- Tracks
   //>> Routes
   public void printRouteTable(Integer tripId) {
      final String ROUTE_LOG_TAG = "STM" + "::PRT";
      String query = "SELECT * FROM " + "TRIP_DB_ROUTE_TABLE"
            + ((tripId != null) ? " WHERE " + "trip_id" + " = " + tripId : "");
      Log.i(ROUTE_LOG_TAG, "************************************");
      Log.i(ROUTE_LOG_TAG, "*             Route table            *");
      Log.i(ROUTE_LOG_TAG, "************************************");
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(query, null);
         while (cursor.moveToNext()) {
            Log.i(ROUTE_LOG_TAG + "_" + cursor.getInt(cursor.getColumnIndex("_id")) + "|"
                  + cursor.getInt(cursor.getColumnIndex("server_id")),
                  "tripId: " + cursor.getInt(cursor.getColumnIndex("trip_id")) + " | dirtyFlags: "
                        + cursor.getInt(cursor.getColumnIndex("dirty_flags")) + " | toDelete: "
                        + cursor.getInt(cursor.getColumnIndex("to_delete")) + " | name: "
                        + cursor.getString(cursor.getColumnIndex("name")));
         }
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   public void printRoutePointTable(Integer routeId) {
      final String RPOINT_LOG_TAG = "STM" + "::PRPT";
      String query = "SELECT * FROM " + "TRIP_DB_ROUTEPOINT_TABLE"
            + ((routeId != null) ? " WHERE " + "route_id" + " = " + routeId : "");
      Log.i(RPOINT_LOG_TAG, "************************************");
      Log.i(RPOINT_LOG_TAG, "*             Route Point table    *");
      Log.i(RPOINT_LOG_TAG, "************************************");
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(query, null);
         while (cursor.moveToNext()) {
            Log.i(
                  RPOINT_LOG_TAG + "_" + cursor.getInt(cursor.getColumnIndex("_id")) + "|"
                        + cursor.getInt(cursor.getColumnIndex("server_id")),
                  "routeId: "
                        + cursor.getInt(cursor.getColumnIndex("route_id"))
                        + " | dirtyFlags: "
                        + cursor.getInt(cursor.getColumnIndex("dirty_flags"))
                        + " | toDelete: "
                        + cursor.getInt(cursor.getColumnIndex("to_delete"))
                        + " | name: "
                        + cursor.getString(cursor.getColumnIndex("name"))
                        + " | description: "
                        + cursor.getString(cursor.getColumnIndex("desc"))
                        + " | timestamp: "
                        + cursor.getInt(cursor.getColumnIndex("timestamp"))
                        + " | lat: "
                        + cursor.getInt(cursor.getColumnIndex("latitude"))
                        + " | lon: "
                        + cursor.getInt(cursor.getColumnIndex("longitude"))
                        + " | alt: " + cursor.getInt(cursor.getColumnIndex("altitude")));
         }
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   //<< -- Routes
   //>> Custom Maps
   public void printCustomMapTable(Integer tripId) {
      final String CM_LOG_TAG = "STM" + "::PCM";
      String query = "SELECT * FROM " + "TRIP_DB_CUSTOM_MAP_TABLE"
            + ((tripId != null) ? " WHERE " + "trip_id" + " = " + tripId : "");
      Log.i(CM_LOG_TAG, "************************************");
      Log.i(CM_LOG_TAG, "*          Custom Map table        *");
      Log.i(CM_LOG_TAG, "************************************");
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(query, null);
         while (cursor.moveToNext()) {
            Log.i(CM_LOG_TAG + "_" + cursor.getInt(cursor.getColumnIndex("_id")) + "|"
                  + cursor.getInt(cursor.getColumnIndex("server_id")),
                  "tripId: " + cursor.getInt(cursor.getColumnIndex("trip_id")) + " | dirtyFlags: "
                        + cursor.getInt(cursor.getColumnIndex("dirty_flags")) + " | toDelete: "
                        + cursor.getInt(cursor.getColumnIndex("to_delete")) + " | name: "
                        + cursor.getString(cursor.getColumnIndex("name")) + " | timeStamp: "
                        + cursor.getLong(cursor.getColumnIndex("timestamp")) + " | filename: "
                        + cursor.getString(cursor.getColumnIndex("file_name")));
         }
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   //<< -- Custom Maps

	// Android Specific
	public void printThumbnailsTable() {
		Log.i("STM::PTT", "************************************");
		Log.i("STM::PTT", "*         Thumbnails table         *");
		Log.i("STM::PTT", "************************************");
		Cursor thumbnailsCursor = null;
		try {
			thumbnailsCursor = db.rawQuery("SELECT * FROM TRIP_DB_THUMBNAIL_TABLE", null);
			Log.i("STM::PTT", " cursor count: " + thumbnailsCursor.getCount());
			while (thumbnailsCursor.moveToNext()) {
				Log.i("STM::PPT", "id: " + thumbnailsCursor.getInt(0) + " | poi id: " + thumbnailsCursor.getInt(1)
						+ " | width: " + thumbnailsCursor.getInt(2) + " | height: " + thumbnailsCursor.getInt(3)
						+ " | Thumbnail bytes: " + thumbnailsCursor.getBlob(4));
			}
		} finally {
			if (thumbnailsCursor != null) {
				thumbnailsCursor.close();
			}
		}
	}

	/**
	 * Counts the rows that make up a trip: undeleted tracks, every point of those tracks,
	 * undeleted POIs, and undeleted routes with their undeleted route points. Example: 2 tracks
	 * with 100 and 50 points, 3 POIs and 1 route with 4 points give 2 + 150 + 3 + 1 + 4 = 160.
	 */
	public int retrieveTripNestedObjCount(int tripId) {
		Cursor tracksCursor = null;
		Cursor tracksPointsCursor = null;
		Cursor pointsCursor = null;
		Cursor routesCursor = null;
		Cursor routePointsCursor = null;

		try {
			tracksCursor = db.rawQuery("SELECT _id FROM TRIP_DB4_TRACK_TABLE WHERE trip_id = ? AND to_delete = ?", new String[] { Integer.toString(tripId), Integer.toString(0) });
			int tracksCount = tracksCursor.getCount();
			String trackIds = null;
			String[] trackIdsArray = null;
			if (tracksCount > 0) {
				// One placeholder per id, so three tracks give "?,?,?" with the ids in the
				// matching args array. trackIds stays null when there are no tracks, which skips
				// the point query.
				trackIds = new String();
				trackIdsArray = new String[tracksCount];
				int i = 0;
				while (tracksCursor.moveToNext()) {
					if (i != 0) {
						trackIds += ",";
					}
					trackIds += "?";

					trackIdsArray[i] = Integer.toString(tracksCursor.getInt(0));
					i++;
				}
			}
			// Each cursor is closed and nulled as soon as its count is read, so the finally block
			// only closes cursors left open by an exception.
			tracksCursor.close();
			tracksCursor = null;
			// tracks, their points and the trip's POIs
			int pointsCount = tracksCount;
			if (trackIds != null) {
				tracksPointsCursor = db.rawQuery("SELECT _id FROM TRIP_DB4_TRACKPOINT_TABLE WHERE track_id IN (" + trackIds + ")", trackIdsArray);
				// Track points are counted without a to_delete test, unlike the route points
				// below.
				pointsCount += tracksPointsCursor.getCount();
				tracksPointsCursor.close();
				tracksPointsCursor = null;
			}

			pointsCursor = db.rawQuery("SELECT _id FROM TRIP_DB4_POI_TABLE WHERE trip_id = ? AND to_delete = ?", new String[] { Integer.toString(tripId), Integer.toString(0) });
			pointsCount += pointsCursor.getCount();
			pointsCursor.close();
			pointsCursor = null;

            routesCursor = db.rawQuery("SELECT _id FROM TRIP_DB_ROUTE_TABLE WHERE trip_id = ? AND to_delete = ?", new String[] { Integer.toString(tripId), Integer.toString(0) });
			int routesCount = routesCursor.getCount();
			String routeIds = null;
			String[] routeIdsArray = null;
			if (routesCount > 0) {
				routeIds = new String();
				routeIdsArray = new String[routesCount];
				int i = 0;
				while (routesCursor.moveToNext()) {
					if (i != 0) {
						routeIds += ",";
					}
					routeIds += "?";

					routeIdsArray[i] = Integer.toString(routesCursor.getInt(0));
					i++;
				}
			}
            routesCursor.close();
            routesCursor = null;
			int rPointCount = 0;
			if (routeIds != null) {
				routePointsCursor = db.rawQuery("SELECT _id FROM TRIP_DB_ROUTEPOINT_TABLE WHERE route_id IN (" + routeIds + ") AND to_delete = 0", routeIdsArray);
				rPointCount = routePointsCursor.getCount();
				routePointsCursor.close();
				routePointsCursor = null;
			}

			return pointsCount + routesCount + rPointCount;

		} finally {
			if (pointsCursor != null) {
				pointsCursor.close();
				pointsCursor = null;
			}

			if (tracksPointsCursor != null) {
				tracksPointsCursor.close();
				tracksPointsCursor = null;
			}

			if (tracksCursor != null) {
				tracksCursor.close();
				tracksCursor = null;
			}

			if (routesCursor != null) {
				routesCursor.close();
				routesCursor = null;
			}

			if (routePointsCursor != null) {
				routePointsCursor.close();
				routePointsCursor = null;
			}
		}
	}

    /**
     * Gives every trip with a NULL or -1 owner the supplied owner id and clears flag 12. One
     * transaction covers all the updates, so either every such trip changes or none does.
     */
    public void setServerOwnerIdForTripsNotOwnedByAnyone(int serverOwnerId) {
        db.beginTransaction();
    	Cursor tripsCursor = null;

        try {
            try {
                tripsCursor = db.rawQuery("SELECT _id,flags FROM TRIP_DB4_TRIP_TABLE WHERE owner_id IS NULL OR owner_id = -1", null);
                while(tripsCursor.moveToNext()) {
                    ContentValues dbValues = new ContentValues(2);
                    dbValues.put("owner_id", serverOwnerId);
                    // Flags wraps the stored int so one bit can be cleared without touching the
                    // others.
                    Flags flags = new Flags(tripsCursor.getInt(1));
                    flags.setFlag(12, false);
                    dbValues.put("flags", flags.getIntegerValue());
                    db.update("TRIP_DB4_TRIP_TABLE", dbValues, "_id = " + tripsCursor.getInt(0), null);
                }
            } finally {
                if (tripsCursor != null)
                    tripsCursor.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void setServerOwnerIdByTripId(int serverOwnerId, int tripId) {
        // Sets the owner of one trip and clears flag 12. When the row is missing, no flags are
        // read and the update matches no rows.
        ContentValues dbValues = new ContentValues();
        dbValues.put("owner_id", serverOwnerId);
        Cursor flagsCursor = null;

        try {
            flagsCursor =  db.rawQuery("SELECT flags FROM TRIP_DB4_TRIP_TABLE WHERE _id = " + tripId, null);
            if(flagsCursor.moveToFirst()) {
                Flags flags = new Flags(flagsCursor.getInt(0));
                flags.setFlag(12, false);
                dbValues.put("flags", flags.getIntegerValue());
            }
        } finally {
            if(flagsCursor != null)
                flagsCursor.close();
        }
        db.update("TRIP_DB4_TRIP_TABLE", dbValues, "_id = " + tripId, null);
    }

	public void insertTrip(Trip newTrip) {
		// The read lock keeps the trip's fields and child lists stable while they are bound and
		// walked.
		int tripLock = newTrip.readLock();
		try {
			if (!newTrip.isDeletedOnWeb()) {
				// The statement lock is held for the whole insert, children included. The
				// transaction makes the trip row and all child rows commit together or not at all,
				// because the child inserts use the same connection and start no transaction of
				// their own.
				synchronized (insertTripLock) {
                    db.beginTransaction();
					try {
						// insert trip
						if (insertTrip == null)
							insertTrip = db.compileStatement("INSERT INTO TRIP_DB4_TRIP_TABLE (_id,flags,server_id,owner_id,timestamp,name,summary,activity,total_distance,total_time,"
									+ "resting_time,unaccounted_time,elevation_gain,elevation_loss,calories,"
									+ "trail_head,desc,trail_head_lat,trail_head_long,active_distance,dirty_flags,revision_num,animal_name,product_id,update_timestamp) "
									+ "VALUES (?, ?, ?, ?, ?,   ?, ?, ?, ?, ?,   ?, ?, ?, ?, ?,   ?, ?, ?, ?, ?,  ?, ?, ?, ?, ?);");
						// Parameters follow the column list: 1 _id as NULL, 2 flags, 3 server_id,
						// 4 owner_id, 5 timestamp, and so on up to 21 dirty_flags, 22
						// revision_num, 23 animal_name, 24 product_id and 25 update_timestamp.
						// Elevation gain and loss go through Serialization.serializeDistance and
						// are read back through deserializeDistance.
						insertTrip.bindNull(1);
						insertTrip.bindLong(2, newTrip.getFlags());
						insertTrip.bindLong(3, newTrip.getServerId());
						insertTrip.bindLong(4, newTrip.getServerOwnerId());
						insertTrip.bindLong(5, newTrip.getTimeStamp());
						if (newTrip.getName() != null) {
							insertTrip.bindString(6, newTrip.getName());
						} else {
							insertTrip.bindNull(6);
						}
						if (newTrip.getSummary() != null) {
							insertTrip.bindString(7, newTrip.getSummary());
						} else {
							insertTrip.bindNull(7);
						}
						// The activity must be set. Its id is stored, and
						// ActivityManager.getActivityById maps it back on load.
						insertTrip.bindLong(8, newTrip.getActivity().getId());
						insertTrip.bindDouble(9, newTrip.getTotalDistance());
						insertTrip.bindLong(10, newTrip.getTotalTime());
						insertTrip.bindLong(11, newTrip.getRestingTime());
						insertTrip.bindLong(12, newTrip.getUnaccountedTime());
						insertTrip.bindLong(13, Serialization.serializeDistance(newTrip.getElevationGain()));
						insertTrip.bindLong(14, Serialization.serializeDistance(newTrip.getElevationLoss()));
						insertTrip.bindLong(15, newTrip.getCalories());
						if (newTrip.getTrailHead() != null) {
							insertTrip.bindString(16, newTrip.getTrailHead());
						} else {
							insertTrip.bindNull(16);
						}
						if (newTrip.getDescription() != null) {
							insertTrip.bindString(17, newTrip.getDescription());
						} else {
							insertTrip.bindNull(17);
						}
						insertTrip.bindDouble(18, newTrip.getTrailHeadLatitude());
						insertTrip.bindDouble(19, newTrip.getTrailHeadLongitude());
						insertTrip.bindDouble(20, newTrip.getActiveDistance());
						insertTrip.bindLong(21, newTrip.getSyncDirtyFlags());
						insertTrip.bindLong(22, newTrip.getRevisionNumber());
						if (newTrip.getAnimalName() != null) {
							insertTrip.bindString(23, newTrip.getAnimalName());
						} else {
							insertTrip.bindNull(23);
						}
						insertTrip.bindLong(24, newTrip.getProductId());
						// The insert time becomes update_timestamp, which retrieveTrip compares to
						// decide whether a cached Trip is current.
						insertTrip.bindLong(25, System.currentTimeMillis());

						long rowId = insertTrip.executeInsert();
						insertTrip.clearBindings();
						// The id is set even when executeInsert returned -1. The index id and the
						// saved state are updated only on success.
						newTrip.setId((int) rowId);

						if (rowId != -1) {
							// set the auto generated id
							newTrip.setIndexId((int) rowId);
							newTrip.onSavedToLocalStorage();
						}

						// insert poi's
						AdvancedVector points = newTrip.getPoints();
						for (int i = 0; i < points.size(); i++) {
							// Children are written with the new row id as their parent. Each child
							// insert sets the child's own id and clears its pending-save state.
							insertPoi((PointOfInterest)points.elementAt(i), rowId);
						}

						// insert tracks
						AdvancedVector tracks = newTrip.getTracks();
						for (int i = 0; i < tracks.size(); i++) {
							insertTrack((Track)tracks.elementAt(i), rowId);
						}

						// insert routes
						Iterator<Route> routes = newTrip.getRoutes().iterator();
						while (routes.hasNext()) {
							insertRoute(routes.next(), rowId);
						}
						
						// insert Custom Maps
                        Iterator<CustomMap> newTripCustomMaps = newTrip.getCustomMaps().iterator();
                        while (newTripCustomMaps.hasNext()) {
                            insertCustomMap(newTripCustomMaps.next(), rowId);
                        }

						// the inserts aren't checked for errors; they're assumed to work unless an exception is thrown
						db.setTransactionSuccessful();
					} finally {
                        db.endTransaction();
					}
					Debug.debugWrite("SQLTM:: Trip with id " + newTrip.getId() + " - sid " + newTrip.getServerId() + " has been inserted to DB");
				}
			} else {
				Debug.debugWrite("SQLTM:: Trip w/ id " + newTrip.getId() + " - sid " + newTrip.getServerId() + "was deleted on web and will not be inserted to local db");
			}
		} finally {
			newTrip.readUnlock(tripLock);
		}
	}

	public final void updateTrip(Trip updatedTrip, boolean updateOnly) {
		// Writes only the trip fields the object marks as needing saving, then walks every child
		// list, inserting children with id -1 and updating the rest. Everything runs in one
		// transaction. Listeners are told after the commit, and only when something actually
		// changed.
		int readLock = updatedTrip.readLock();
        boolean anyChanges = false;
		try {
			// A trip deleted on the web is removed locally instead of updated. deleteTrip sends
			// its own deletion notice.
			if (updatedTrip.isDeletedOnWeb()) {
                deleteTrip(updatedTrip.getId());
                Debug.debugWrite("SQLTM:: Trip w/ id " + updatedTrip.getId() + " - sid " + updatedTrip.getServerId() + "was deleted on web and from local db");
			} else {
                // One timestamp serves as both the stored update_timestamp and the notification
                // value, so a listener can match the notice to the row.
                long updateTimeStamp = System.currentTimeMillis();
                db.beginTransaction();
                try {
                    // update Trip
                    if (updatedTrip.needsSavingToLocalStorage()) {
                        ContentValues dbValues = new ContentValues(30);

                        if (updatedTrip.needsSavingFlags()) {
                            dbValues.put("flags", updatedTrip.getFlags());
                        }

                        if (updatedTrip.needsSavingServerId()) {
                            dbValues.put("server_id", updatedTrip.getServerId());
                        }
                        
                        if (updatedTrip.needsSavingServerOwnerId()) {
                            dbValues.put("owner_id", updatedTrip.getServerOwnerId());
                        }

                        if (updatedTrip.needsSavingName()) {
                            if (updatedTrip.getName() != null) {
                                dbValues.put("name", updatedTrip.getName());
                            } else {
                                dbValues.putNull("name");
                            }
                        }

                        if (updatedTrip.needsSavingSummary()) {
                            if (updatedTrip.getSummary() != null) {
                                dbValues.put("summary", updatedTrip.getSummary());
                            } else {
                                dbValues.putNull("summary");
                            }
                        }

                        if (updatedTrip.needsSavingTotalDistance()) {
                            dbValues.put("total_distance", updatedTrip.getTotalDistance());
                        }

                        if (updatedTrip.needsSavingTotalTime()) {
                            dbValues.put("total_time", updatedTrip.getTotalTime());
                        }

                        if (updatedTrip.needsSavingRestingTime()) {
                            dbValues.put("resting_time", updatedTrip.getRestingTime());
                        }

                        if (updatedTrip.needsSavingUnccntTime()) {
                            dbValues.put("unaccounted_time", updatedTrip.getUnaccountedTime());
                        }

                        if (updatedTrip.needsSavingElevGain()) {
                            dbValues.put("elevation_gain", Serialization.serializeDistance(updatedTrip.getElevationGain()));
                        }

                        if (updatedTrip.needsSavingElevLoss()) {
                            dbValues.put("elevation_loss", Serialization.serializeDistance(updatedTrip.getElevationLoss()));
                        }

                        if (updatedTrip.needsSavingCal()) {
                            dbValues.put("calories", updatedTrip.getCalories());
                        }

                        if (updatedTrip.needsSavingDescription()) {
                            if (updatedTrip.getDescription() != null) {
                                dbValues.put("desc", updatedTrip.getDescription());
                            } else {
                                dbValues.putNull("desc");
                            }
                        }

                        if (updatedTrip.needsSavingActiveDist()) {
                            dbValues.put("active_distance", updatedTrip.getActiveDistance());
                        }

                        if (updatedTrip.needsSavingTrailHead()) {
                            if (updatedTrip.getTrailHead() != null) {
                                dbValues.put("trail_head", updatedTrip.getTrailHead());
                            } else {
                                dbValues.putNull("trail_head");
                            }
                        }

                        if (updatedTrip.needsSavingSyncDirtyFlags()) {
                            dbValues.put("dirty_flags", updatedTrip.getSyncDirtyFlags());
                        }

                        if (updatedTrip.needsSavingAnimalName()) {
                            if (updatedTrip.getAnimalName() != null) {
                                dbValues.put("animal_name", updatedTrip.getAnimalName());
                            } else {
                                dbValues.putNull("animal_name");
                            }
                        }

                        if (updatedTrip.needsSavingProductId()) {
                            dbValues.put("product_id", updatedTrip.getProductId());
                        }

                        if (updatedTrip.needsSavingActivityId()) {
                            dbValues.put("activity",updatedTrip.getActivity().getId());
                        }

                        dbValues.put("update_timestamp", updateTimeStamp);

                        // More than 0 affected rows means the row exists. Only then is the trip's
                        // pending-save state cleared and a change recorded.
                        if (db.update("TRIP_DB4_TRIP_TABLE", dbValues, "_id = ?", new String[] { Integer.toString(updatedTrip.getId()) }) > 0) {
                            updatedTrip.onSavedToLocalStorage();
                            anyChanges = true;
                        }
                    }

                    // don't update the children in the case that we're just updating the trip
                    if (!updateOnly) {
                        // update poi's
                        Iterator points = updatedTrip.getPoints().iterator();
                        // Each if-else on anyChanges below amounts to anyChanges |= (result !=
                        // RESULT_CODE_NONE). Example: POI results 0, 0, 1 leave anyChanges true
                        // after the third POI, and a later 0 does not reset it.
                        while (points.hasNext()) {
                            PointOfInterest poi = (PointOfInterest) points.next();
                            if (poi.getId() == -1) {
                                int poiResult = insertPoi(poi, updatedTrip.getId());
                                if (poiResult == RESULT_CODE_DELETED) {
                                    // a result of 2 drops the item from the pending list
                                    points.remove();
                                }
                                if (!anyChanges && poiResult == RESULT_CODE_NONE)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            } else {
                                int poiResult = updatePOI(poi);
                                if (poiResult == RESULT_CODE_DELETED) {
                                    // a result of 2 drops the item from the pending list
                                    points.remove();
                                }
                                if (!anyChanges && poiResult == RESULT_CODE_NONE)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            }
                        }
                        // Children already marked for deletion are still written, so their
                        // to_delete state reaches the table and can be reported to the server.
                        points = updatedTrip.getToDeletePoints().iterator();
                         while (points.hasNext()) {
                            PointOfInterest poi = (PointOfInterest) points.next();
                            if (poi.getId() == -1) {
                                int poiResult = insertPoi(poi, updatedTrip.getId());
                                if (poiResult == RESULT_CODE_DELETED) {
                                    // a result of 2 drops the item from the pending list
                                    points.remove();
                                }
                                if (!anyChanges && poiResult == RESULT_CODE_NONE)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            } else {
                                int poiResult = updatePOI(poi);
                                if (poiResult == RESULT_CODE_DELETED) {
                                    // a result of 2 drops the item from the pending list
                                    points.remove();
                                }
                                if (!anyChanges && poiResult == RESULT_CODE_NONE)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            }
                        }

                        // update tracks
                        Iterator tracks = updatedTrip.getTracks().iterator();
                        while(tracks.hasNext()) {
                            Track track = (Track) tracks.next();
                            if (track.getId() == -1) {
                                int trackResult = insertTrack(track, updatedTrip.getId());
                                if (trackResult == RESULT_CODE_DELETED) {
                                    // a result of 2 drops the item from the pending list
                                    tracks.remove();
                                }
                                if (!anyChanges && trackResult == RESULT_CODE_NONE)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            } else {
                                int trackResult = updateTrack(track);
                                if (trackResult == RESULT_CODE_DELETED) {
                                    // a result of 2 drops the item from the pending list
                                    tracks.remove();
                                }
                                if (!anyChanges && trackResult == RESULT_CODE_NONE)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            }
                        }
                        tracks = updatedTrip.getToDeleteTracks().iterator();
                        while(tracks.hasNext()) {
                            Track track = (Track) tracks.next();
                            if (track.getId() == -1) {
                                int trackResult = insertTrack(track, updatedTrip.getId());
                                if (trackResult == RESULT_CODE_DELETED) {
                                    // a result of 2 drops the item from the pending list
                                    tracks.remove();
                                }
                                if (!anyChanges && trackResult == RESULT_CODE_NONE)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            } else {
                                int trackResult = updateTrack(track);
                                if (trackResult == RESULT_CODE_DELETED) {
                                    // a result of 2 drops the item from the pending list
                                    tracks.remove();
                                }
                                if (!anyChanges && trackResult == RESULT_CODE_NONE)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            }
                        }
						
                        // update routes
                        Iterator<Route> routes = updatedTrip.getRoutes().iterator();
                        while (routes.hasNext()) {
                            Route route = routes.next();
                            if (route.getId() == -1) {
                                int routeresult = insertRoute(route, updatedTrip.getId());
                                if (routeresult == RESULT_CODE_DELETED) {
                                    // a result of 2 drops the item from the pending list
                                    routes.remove();
                                }
                                if (!anyChanges && routeresult == RESULT_CODE_NONE)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            } else {
                                int routeresult = updateRoute(route);
                                if (routeresult == RESULT_CODE_DELETED) {
                                    // a result of 2 drops the item from the pending list
                                    routes.remove();
                                }
                                if (!anyChanges && routeresult == RESULT_CODE_NONE)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            }
                        }
                        routes = updatedTrip.getToDeleteRoutes().iterator();
                        while (routes.hasNext()) {
                            Route route = routes.next();
                            if (route.getId() == -1) {
                                int routeresult = insertRoute(route, updatedTrip.getId());
                                if (routeresult == RESULT_CODE_DELETED) {
                                    // a result of 2 drops the item from the pending list
                                    routes.remove();
                                }
                                if (!anyChanges && routeresult == RESULT_CODE_NONE)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            } else {
                                int routeresult = updateRoute(route);
                                if (routeresult == RESULT_CODE_DELETED) {
                                    // a result of 2 drops the item from the pending list
                                    routes.remove();
                                }
                                if (!anyChanges && routeresult == RESULT_CODE_NONE)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            }
                        }
                        
                        // Update CustomMaps
                        Iterator<CustomMap> customMaps = updatedTrip.getCustomMaps().iterator();
                        
                        while (customMaps.hasNext()) {
                            CustomMap customMap = customMaps.next();
                            if (customMap.getId() == -1) {
                                int customMapResult = insertCustomMap(customMap, updatedTrip.getId());
                                if (customMapResult == RESULT_CODE_DELETED) {
                                    // a result of 2 drops the item from the pending list
                                    customMaps.remove();
                                }
                                if (!anyChanges && customMapResult == RESULT_CODE_NONE)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            } else {
                                int customMapResult = updateCustomMap(customMap);
                                if (customMapResult == RESULT_CODE_DELETED) {
                                    // a result of 2 drops the item from the pending list
                                    customMaps.remove();
                                }
                                if (!anyChanges && customMapResult == RESULT_CODE_NONE)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            }
                        }
                        
                        customMaps = updatedTrip.getToDeleteCustomMaps().iterator();
                        while (customMaps.hasNext()) {
                            CustomMap customMap = customMaps.next();
                            if (customMap.getId() == -1) {
                                int customMapResult = insertCustomMap(customMap, updatedTrip.getId());
                                if (customMapResult == RESULT_CODE_DELETED) {
                                    // a result of 2 drops the item from the pending list
                                    customMaps.remove();
                                }
                                if (!anyChanges && customMapResult == RESULT_CODE_NONE)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            } else {
                                int customMapResult = updateCustomMap(customMap);
                                if (customMapResult == RESULT_CODE_DELETED) {
                                    // a result of 2 drops the item from the pending list
                                    customMaps.remove();
                                }
                                if (!anyChanges && customMapResult == RESULT_CODE_NONE)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            } 
                        }
                    }
                    // the inserts aren't checked for errors; they're assumed to work unless an exception is thrown
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                Debug.debugWrite("SQLTM:: Trip with id " + updatedTrip.getId() + " - sid " + updatedTrip.getServerId() + 
                        " has been updated in DB");
                // The notification is sent after endTransaction, so listeners read committed data.
                // updateOnly is passed on so listeners know whether children were saved.
                if (anyChanges)
                    notifyTripUpdate(updatedTrip.getId(), updateTimeStamp, updateOnly);
            }
		} finally {
			updatedTrip.readUnlock(readLock);
		}
	}

	/*
	 * Trip manager that stores data in a database on local storage
	 *
	 */
    ////////////// Trip related methods //////////// 

    public void updateTeamServerIdForTrip(int teamServerId, int tripId) {
        // -1 is stored as NULL, and retrieveTrip maps a NULL team id back to -1.
        ContentValues values = new ContentValues(1);

        // serialize server id
        if (teamServerId != -1) {
            values.put("team_server_id", teamServerId);
        } else {
            values.putNull("team_server_id");
        }
        db.update("TRIP_DB4_TRIP_TABLE", values, "_id = ?",
                new String[]{Integer.toString(tripId)});
    }

    /**
     * Updates the given trip metadata in local storage, also setting its update timestamp
     * @param tripId id of the trip whose metadata to update
     * @param values the metadata values to store
     */
    public final void updateTripMetadata(int tripId, ContentValues values) {
        // The caller's ContentValues gains an update_timestamp entry. The notification is sent
        // even if no row matched the id.
        long currentTime = System.currentTimeMillis();
        values.put("update_timestamp", currentTime);
        db.update("TRIP_DB4_TRIP_TABLE", values, "_id = " + tripId, null);
        notifyTripUpdate(tripId, currentTime, true);
    }

    /**
     * Updates the revision number of the given trip in local storage
     * @param tripId id of the trip to update
     * @param revisionNumber revision number to set for the given trip
     */
    public final void updateTripRevisionNum(int tripId, int revisionNumber) {
        ContentValues values = new ContentValues(1);
        values.put("revision_num", revisionNumber);
        // The revision listener is told only when a row actually changed.
        boolean affected = db.update("TRIP_DB4_TRIP_TABLE", values,
                "_id = " + tripId, null) > 0;
        if (affected) {
            Debug.debugWrite("SQLTM:: Revision num " + revisionNumber
                    + " has been updated for trip w/ id " + tripId);
            notifyTripRevisionChange(tripId, revisionNumber);
        }
    }

    /**
     * Gets the revision number of the given trip from local storage
     * @param tripId id of the trip whose revision number to get
     * @return the revision number of the given trip from local storage, or 1
     * if the trip is not found 
     */
    private final int getTripRevisionNum(int tripId) {
        // A missing trip yields 1.
        int revNum = 1;
        Cursor select = null;
        try {
            select = db.rawQuery("SELECT revision_num FROM TRIP_DB4_TRIP_TABLE WHERE _id = " + tripId, null);
            if ( select.moveToFirst() ) {
                revNum = select.getInt(0);
            }
        } finally {
            if ( select != null ) {
                select.close();
            }
        }
        return revNum;
    }

    @Override
    public final void deleteTrip(int tripId) {
        // Removes the trip row. Listeners hear of it only when a row was actually removed.
        int affectedRows = db.delete("TRIP_DB4_TRIP_TABLE",
                "_id = " + tripId, null);
        if (affectedRows > 0) {
            notifyTripDeletion(tripId, false);
        }
    }

    //////////////////// End trip related methods /////////////////////

    /////////////////////////// Route related methods //////////////////////////

    /**
     * Inserts the given route into local storage
     * @param route the route to insert
     * @param tripId the id of the trip to which this route belongs
     * @return 3 if inserted, 0 on error, 2 if the route was deleted on web
     */
    public int insertRoute(Route route, long tripId) {
        // Starts no transaction of its own. When called from insertTrip or updateTrip, an
        // exception in a route or point insert rolls back together with the whole trip.
        if (!route.isDeletedOnWeb()) {
            synchronized (insertRouteLock) {
                if (insertRoute == null) {
                    insertRoute = db.compileStatement("INSERT INTO TRIP_DB_ROUTE_TABLE ( _id,trip_id,name,desc,to_delete,server_id,dirty_flags) VALUES (?, ?, ?, ?, ?,  ?, ?);");
                }

                // idx advances once per bind, so the binds below must stay in the column-list
                // order: _id, trip_id, name, desc, to_delete, server_id, dirty_flags.
                int idx = 1;

                insertRoute.bindNull(idx++); // id column - set to NULL for autoincrement

                // trip id
                insertRoute.bindLong(idx++, tripId);

                // name field
                if (route.getName() != null) {
                    insertRoute.bindString(idx++, route.getName());
                } else {
                    insertRoute.bindNull(idx++);
                }

                // description field
                if (route.getDescription() != null) {
                    insertRoute.bindString(idx++, route.getDescription());
                } else {
                    insertRoute.bindNull(idx++);
                }

                // to delete flag
                insertRoute.bindLong(idx++, route.isToDelete() ? 1 : 0);

                // server id
                if (route.getServerId() != -1) {
                    // A server id of -1 is stored as NULL. inflateRoute leaves the route's server
                    // id untouched when it reads NULL.
                    insertRoute.bindLong(idx++, route.getServerId());
                } else {
                    insertRoute.bindNull(idx++);
                }

                // sync dirty flags
                insertRoute.bindLong(idx++, route.getSyncDirtyFlags());

                long insertId = insertRoute.executeInsert();
                insertRoute.clearBindings();

                if (insertId != -1) { // check for error in route insertion
                    // set new id to route
                    route.setId((int) insertId);

                    // Points are inserted only after the route has an id, since each point row
                    // carries it. The individual point results are not checked.
                    route.onSavedToLocalStorage();
                    // try to insert all route's points
                    Vector<RoutePoint> routePoints = route.getRoutePoints();
                    int count = routePoints.size();
                    for (int i = 0; i < count; i++) {
                        insertRoutePoint(routePoints.get(i), insertId);
                    }

                    // ...and also all the to delete route points
                    Vector<RoutePoint> toDeleteRoutePoints = route.getToDeleteRoutePoints();

                    // Points already marked for deletion are stored too, which keeps their
                    // to_delete state for sync.
                    count = toDeleteRoutePoints.size();
                    for (int i = 0; i < count; i++) {
                        insertRoutePoint(toDeleteRoutePoints.get(i), insertId);
                    }

                    Debug.debugWrite("SQLTM:: Route w/ id " + route.getId() + " - sid " + route.getServerId()
                            + " has been inserted to DB for trip " + tripId);
                    return RESULT_CODE_INSERTED;
                } else {
                    Debug.debugWrite("SQLTM:: Route w/ id " + route.getId() + " - sid " + route.getServerId()
                            + " could NOT be inserted to DB for trip " + tripId);
                    return RESULT_CODE_NONE; // error when inserting
                }
            }
        } else {
            Debug.debugWrite("SQLTM:: Route w/ id " + route.getId() + " - sid " + route.getServerId()
                    + "was deleted and won't be inserted to db");
            return RESULT_CODE_DELETED;
        }
    }

    /**
     * Updates a route in local storage
     * @param route the route to update
     * @return 1 if anything was changed in the database, 0 otherwise,
     * 2 if the route was deleted on web
     */
    public int updateRoute(Route route) {
        // A route deleted on the web is removed by local id. Otherwise the changed route fields
        // are written, then each live and to-delete point is inserted or updated; any point change
        // also counts. If the route row update matches nothing, both point loops are skipped and
        // the result stays NONE.
        boolean updateError = false;
        boolean actuallyUpdated = false;
        int wlock = route.readLock();
        try {
            if (route.isDeletedOnWeb()) {
                // route deleted on web, delete from database also
                deleteRoute(route.getId());
                Debug.debugWrite("SQLTM:: Route w/ id " + route.getId() + " - sid "
                        + route.getServerId() + "was deleted on web and from local db");
                return RESULT_CODE_DELETED;
            }

            // update route fields
            if (route.needsSavingToLocalStorage()) {
                ContentValues routeValues = new ContentValues(30);

                if (route.needsSavingServerId()) {
                    routeValues.put("server_id", route.getServerId());
                }
                if (route.needsSavingName()) {
                    if (route.getName() != null) {
                        routeValues.put("name", route.getName());
                    } else {
                        routeValues.putNull("name");
                    }
                }
                if (route.needsSavingDescription()) {
                    if (route.getDescription() != null) {
                        routeValues.put("desc", route.getDescription());
                    } else {
                        routeValues.putNull("desc");
                    }
                }
                if (route.needsSavingToDeleteFlag()) {
                    routeValues.put("to_delete", route.isToDelete() ? 1 : 0);
                }
                if (route.needsSavingSyncDirtyFlags()) {
                    routeValues.put("dirty_flags", route.getSyncDirtyFlags());
                }
                // Zero affected rows marks an error, which skips both point loops below.
                int affectedRows = db.update("TRIP_DB_ROUTE_TABLE", routeValues, "_id = ?",
                        new String[]{Integer.toString(route.getId())});
                if (affectedRows > 0) {
                    // the route was actually updated
                    actuallyUpdated = true;
                    route.onSavedToLocalStorage();
                } else {
                    // error when updating
                    updateError = true;
                }
            }

            if (!updateError) {
                // try updating the route's points also, starting with the non - to-delete points
                Iterator<RoutePoint> it = route.getRoutePoints().iterator();
                while (it.hasNext()) {
                    RoutePoint p = it.next();

                    int res;
                    if (p.getId() == -1) { // new route point, insert it
                        res = insertRoutePoint(p, route.getId());
                        if (res == RESULT_CODE_DELETED) {
                            // this route point was deleted on web so it was not added 
                            // to database, remove it from local storage so that we don't
                            // try to update it any more
                            it.remove();
                        }
                    } else { // regular route point, update it
                        res = updateRoutePoint(p);
                        if (res == RESULT_CODE_DELETED) {
                            // this route point was deleted on web so it was deleted 
                            // from database, remove it from local storage so that we don't
                            // try to update it any more
                            it.remove();
                        }
                    }

                    // any non-zero result counts as a change
                    if (!actuallyUpdated && res != RESULT_CODE_NONE) {
                        actuallyUpdated = true;
                    }
                }
            }

            if (!updateError) {
                // finally, handle to delete points
                Vector<RoutePoint> toDeletePoints = route.getToDeleteRoutePoints();
                Iterator<RoutePoint> it = toDeletePoints.iterator();
                while (it.hasNext()) {
                    RoutePoint p = it.next();

                    int res;
                    if (p.getId() == -1) { // new route point, just insert it
                        res = insertRoutePoint(p, route.getId());
                        if (res == RESULT_CODE_DELETED) {
                            // this route point was deleted on web so it was not added 
                            // to database, remove it from local storage so that we don't
                            // try to update it any more
                            it.remove();
                        }
                    } else { // regular route point, set to deleted in db
                        res = updateRoutePoint(p);
                        if (res == RESULT_CODE_DELETED) {
                            // this route point was deleted on web so it was deleted 
                            // from database, remove it from local storage so that we don't
                            // try to update it any more
                            it.remove();
                        }
                    }

                    // any non-zero result counts as a change
                    if (!actuallyUpdated && res != RESULT_CODE_NONE) {
                        actuallyUpdated = true;
                    }
                }

                Debug.debugWrite("SQLTM:: Route w/ id " + route.getId() + " - sid "
                        + route.getServerId() + " has been updated in DB");
            }

            return actuallyUpdated ? RESULT_CODE_UPDATED : RESULT_CODE_NONE;
        } finally {
            route.readUnlock(wlock);
        }
    }

    /**
     * Deletes a route from local storage. This does not set the to_delete
     * flag to 1, but actually deletes the route.
     * @param routeId id of the route to delete from local storage
     */
    public final void deleteRoute(int routeId) {
        db.delete("TRIP_DB_ROUTE_TABLE", "_id = " + routeId, null);
    }

    /**
     * Internally inflates the given trip's routes from local storage into memory
     * @param trip the trip whose routes to inflate
     * @param considerToDelete whether to consider the routes with to delete flag
     * set to 1 or not
     */
    private final void inflateRoute(Trip trip, boolean considerToDelete) {
        // Marks every route invalid, revalidates each route found in the table, and at the end
        // drops routes still invalid. Routes removed from the table thus leave the trip, while
        // existing Route objects keep their identity.
        trip.invalidateRoutes();

        // get all routes belonging to the given trip
        String query = "SELECT * FROM TRIP_DB_ROUTE_TABLE WHERE trip_id = " + trip.getId();
        if (!considerToDelete) {
            query += " AND to_delete = 0";
        }
        Cursor c = db.rawQuery(query, null);

        // keep reference to next route to add
        Route route;
        while (c.moveToNext()) {
            // Reads rely on the table's own column order (0 _id, 2 dirty_flags, 3 to_delete, 4
            // name, 5 desc, 6 server_id), which differs from the order insertRoute lists its
            // columns. Adding or reordering columns in the table shifts these positions.
            int columnIdx = 0;

            boolean newRoute = false;

            int id = c.getInt(columnIdx++); // _id

            // check to see if we already have this route in the trip
            route = trip.findRouteWithId(id);

            if (route == null) { // new route, set id
                newRoute = true;

                route = new Route();
                route.setId(id);
            } else {
                // An existing route is write-locked while its fields are replaced. A new route is
                // not shared yet and needs no lock.
                route.writeLock();
                route.setValid(true);
            }

            try {
                columnIdx = 2; // dirty_flags

                route.setSyncDirtyFlags(c.getInt(columnIdx++));

                boolean deleted = (c.getInt(columnIdx++) == 1); // to_delete
                route.setToDelete(deleted);

                route.setName(c.getString(columnIdx++)); // name
                route.setDescription(c.getString(columnIdx++)); // desc
                // server id NULL value - inflate properly
                if (!c.isNull(columnIdx++)) // server_id
                {
                    route.setServerId(c.getInt(columnIdx - 1));
                }

                // set route points
                inflateRoutePoint(route, considerToDelete);

                route.resetLastProcessedPointIdx();

                route.onInflatedFromLocalStorage();

                // Only new routes are added. Existing ones already sit in one of the trip's lists,
                // whichever matches their to_delete state at creation.
                if (newRoute) { // add the param route to the trip
                    if (!route.isToDelete()) {
                        trip.addRoute(route);
                    } else {
                        // add this route to trip's to-delete list
                        trip.addToDeleteRoute(route);
                    }
                }
            } finally {
                if (!newRoute) {
                    route.writeUnlock();
                }
            }
        }
        c.close();

        trip.removeInvalidRoutes();
    }

    ///////////////////// End route related methods /////////////////////

    ///////////////////// Route point related methods /////////////////////////

    /**
     * Inserts the given route point to local storage.
     * @param point the route point to insert
     * @param routeId the id of the route to which this point belongs
     * @return 3 if inserted, 0 on error, 2 if the point was deleted on web
     */
    public int insertRoutePoint(RoutePoint point, long routeId) {
        // Called for live and to-delete points alike. Each call takes insertRoutePointLock, and
        // insertRoute calls it while already holding insertRouteLock.
        if (!point.isDeletedOnWeb()) {

            synchronized (insertRoutePointLock) {
                if (insertRoutePoint == null) {
                    // allocate statement to execute the query
                    insertRoutePoint = db.compileStatement("INSERT INTO TRIP_DB_ROUTEPOINT_TABLE ( _id,route_id,server_id,dirty_flags,to_delete,timestamp,latitude,longitude,altitude,name,desc,mode,accuracy) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

                }

                // Bind order: _id, route_id, server_id (NULL for -1), dirty_flags, to_delete,
                // timestamp, latitude, longitude, altitude (NULL when unavailable), name, desc,
                // mode, accuracy.
                int idx = 1;

                // id column
                insertRoutePoint.bindNull(idx++);

                // route id column
                insertRoutePoint.bindLong(idx++, routeId);

                // server id column
                if (point.getServerId() != -1) {
                    insertRoutePoint.bindLong(idx++, point.getServerId());
                } else {
                    insertRoutePoint.bindNull(idx++);
                }

                // sync dirty flags
                insertRoutePoint.bindLong(idx++, point.getSyncDirtyFlags());

                // to delete column
                insertRoutePoint.bindLong(idx++, point.isToDelete() ? 1 : 0);

                // timestamp column
                insertRoutePoint.bindLong(idx++, point.getTimestamp());

                // latitude column
                insertRoutePoint.bindDouble(idx++, point.getLatitude());

                // longitude column
                insertRoutePoint.bindDouble(idx++, point.getLongitude());

                // altitude column
                if (point.isAltitudeAvailable()) {
                    insertRoutePoint.bindLong(idx++, Serialization.serializeDistance(point.getAltitude()));
                } else {
                    insertRoutePoint.bindNull(idx++);
                }

                // name column
                if (point.getName() != null) {
                    insertRoutePoint.bindString(idx++, point.getName());
                } else {
                    insertRoutePoint.bindNull(idx++);
                }

                // description column
                if (point.getDescription() != null) {
                    insertRoutePoint.bindString(idx++, point.getDescription());
                } else {
                    insertRoutePoint.bindNull(idx++);
                }

                // precision location values
                PrecisionLocation preciseLoc = point.getPrecisionLocation();
                // Mode and accuracy are written together or both as NULL. inflateRoutePoint builds
                // a PrecisionLocation only when mode is non-NULL.
                if (preciseLoc != null) {
                    insertRoutePoint.bindLong(idx++,
                            preciseLoc.getMode());
                    insertRoutePoint.bindDouble(idx++,
                            preciseLoc.getAccuracy());
                } else {
                    insertRoutePoint.bindNull(idx++);     // mode
                    insertRoutePoint.bindNull(idx++);     // accuracy
                }

                long insertId = insertRoutePoint.executeInsert();
                insertRoutePoint.clearBindings();

                if (insertId != -1) {
                    // set new id to route point
                    point.setId((int) insertId);

                    point.onSavedToLocalStorage();

                    Debug.debugWrite("SQLTM:: Route point w/ id " + point.getId() + " - sid " + point.getServerId()
                            + " has been inserted to DB for route " + routeId);
                    return RESULT_CODE_INSERTED;
                } else {
                    Debug.debugWrite("SQLTM:: Route point w/ id " + point.getId() + " - sid " + point.getServerId()
                            + " could NOT be inserted to DB for route " + routeId);
                    return RESULT_CODE_NONE;
                }
            }
        } else {
            Debug.debugWrite("SQLTM:: Route point w/ id " + point.getId() + " - sid " + point.getServerId()
                    + "was deleted on web and won't be inserted to db");
            return RESULT_CODE_DELETED;
        }
    }

    /**
     * Updates a route point in local storage
     * @param point the route point to update
     * @return 1 if the point was updated, 0 otherwise, 2 if the point was deleted on web
     */
    public int updateRoutePoint(RoutePoint point) {
        // Only flagged fields are written. The mode and accuracy columns are not part of this
        // update and keep the values insertRoutePoint stored.
        int wlock = point.readLock();
        try {
            if (point.isDeletedOnWeb()) {
                // route point deleted on web, delete from database also
                deleteRoutePoint(point.getId());
                Debug.debugWrite("SQLTM:: Route point w/ id " + point.getId() + " - sid "
                        + point.getServerId() + "was deleted on web and from local db");
                return RESULT_CODE_DELETED;
            }

            if (point.needsSavingToLocalStorage() == true) {
                ContentValues pointValues = new ContentValues(30);

                if (point.needsSavingServerId()) {
                    pointValues.put("server_id", point.getServerId());
                }
                if (point.needsSavingSyncDirtyFlags()) {
                    pointValues.put("dirty_flags", point.getSyncDirtyFlags());
                }
                if (point.needsSavingToDeleteFlag()) {
                    pointValues.put("to_delete", point.isToDelete() ? 1 : 0);
                }

                if (point.needsSavingTimestamp()) {
                    // timestamp
                    pointValues.put("timestamp", point.getTimestamp());
                }
                if (point.needsSavingLatitude()) {
                    // latitude
                    pointValues.put("latitude", point.getLatitude());
                }
                if (point.needsSavingLongitude()) {
                    // longitude
                    pointValues.put("longitude", point.getLongitude());
                }
                if (point.needsSavingAltitude()) {
                    // altitude
                    if (point.isAltitudeAvailable()) {
                        pointValues.put("altitude", Serialization.serializeDistance(point.getAltitude()));
                    } else {
                        pointValues.putNull("altitude");
                    }
                }
                if (point.needsSavingName()) {
                    if (point.getName() != null) {
                        pointValues.put("name", point.getName());
                    } else {
                        pointValues.putNull("name");
                    }
                }
                if (point.needsSavingDescription()) {
                    if (point.getDescription() != null) {
                        pointValues.put("desc", point.getDescription());
                    } else {
                        pointValues.putNull("desc");
                    }
                }

                // now try to update point's fields in database
                // check to see if it was updated
                int affectedRows = db.update("TRIP_DB_ROUTEPOINT_TABLE", pointValues, "_id = ?",
                        new String[]{Integer.toString(point.getId())});
                if (affectedRows > 0) {
                    point.onSavedToLocalStorage();

                    Debug.debugWrite("SQLTM:: Route point w/ id " + point.getId() + " - sid "
                            + point.getServerId() + " has been updated in DB");
                    return RESULT_CODE_UPDATED; // route point updated
                }
            }

            return RESULT_CODE_NONE; // nothing updated
        } finally {
            point.readUnlock(wlock);
        }
    }

    /**
     * Deletes a route point from local storage. This method actually deletes
     * the given route point, not setting the to_delete column to 1.
     * @param pointId id of the route point to delete from local storage
     */
    public final void deleteRoutePoint(int pointId) {
        db.delete("TRIP_DB_ROUTEPOINT_TABLE",
                "_id = " + pointId, null);
    }

    /**
     * Inflates route's points and does all the necessary configuration
     * on the resulted route point
     * @param route route which has the points to be inflated
     * @param considerToDelete whether to consider the points with to delete flag
     * set to 1 or not
     */
    private final void inflateRoutePoint(Route route, boolean considerToDelete) {
        // Uses the invalidate, revalidate, remove pattern of inflateRoute, one level down.
        route.invalidateRoutePoints();

        // keep a reference to next route point to be added
        RoutePoint routePoint;

        // get all route points belonging to the given route
        String query = "SELECT * FROM TRIP_DB_ROUTEPOINT_TABLE WHERE route_id = " + route.getId();
        if (!considerToDelete) {
            query += " AND to_delete = 0";
        }
        Cursor c = db.rawQuery(query, null);

        while (c.moveToNext()) { // loop through all retrieved points
            int columnIdx = 0;

            boolean newPoint = false;

            int id = c.getInt(columnIdx++); // _id

            // check to see if we already have this route point in the route
            routePoint = route.findRoutePointWithId(id);

            if (routePoint == null) { // new route point
                routePoint = new RoutePoint();

                // set point id
                routePoint.setId(id);

                newPoint = true;
            } else {
                routePoint.writeLock();
                // mark route point as valid
                routePoint.setValid(true);
            }

            try {
                // From position 2 on, the order matches insertRoutePoint: server_id, dirty_flags,
                // to_delete, timestamp, latitude, longitude, altitude, name, desc, mode, accuracy.
                columnIdx = 2; // server_id

                if (!c.isNull(columnIdx++)) // server_id
                {
                    routePoint.setServerId(c.getInt(columnIdx - 1));
                }

                // set sync dirty flags
                routePoint.setSyncDirtyFlags(c.getInt(columnIdx++));

                // set to delete flag
                boolean deleted = (c.getInt(columnIdx++) == 1); // to_delete
                routePoint.setToDelete(deleted);

                // set timestamp
                routePoint.setTimestamp(c.getLong(columnIdx++));

                // set latitude
                routePoint.setLatitude(c.getDouble(columnIdx++));

                // set longitude
                routePoint.setLongitude(c.getDouble(columnIdx++));

                // set altitude
                if (!c.isNull(columnIdx++)) {
                    // Altitude is stored as serializeDistance's integer and converted back here.
                    // NULL leaves the point without an altitude.
                    routePoint.setAltitude((float) Serialization.deserializeDistance(c.getInt(columnIdx - 1)));
                }

                // set name
                routePoint.setName(c.getString(columnIdx++));

                // set description
                routePoint.setDescription(c.getString(columnIdx++));

                // set precise location data
                if (!c.isNull(columnIdx++)) // check mode column
                {
                    int psMode = c.getInt(columnIdx - 1);
                    // A NULL accuracy becomes NaN. The last constructor argument is true when the
                    // point has no pending sync changes.
                    double psAccuracy = Double.NaN;

                    if (!c.isNull(columnIdx++)) {
                        psAccuracy = c.getDouble(columnIdx - 1); // accuracy
                    }

                    routePoint.setPrecisionLocation(new PrecisionLocation(
                            routePoint.getLatitude(), routePoint.getLongitude(),
                            psMode, psAccuracy, (routePoint.getSyncDirtyFlags() == 0)));
                }

                routePoint.onInflatedFromLocalStorage();

                if (newPoint) { // add the point in the route's list
                    if (!routePoint.isToDelete()) {
                        route.addRoutePoint(routePoint);
                    } else {
                        route.addToDeleteRoutePoint(routePoint);
                    }
                }
            } finally {
                if (!newPoint) {
                    routePoint.writeUnlock();
                }
            }
        }
        c.close();

        route.removeInvalidRoutePoints();
    }

    /////////////////////// End route point related methods /////////////////////

	/*
	 * TripManager that stores trip POIs, their media and custom maps in SQLite tables. It reuses
	 * compiled statements for frequent inserts and updates, and writes back only the fields each
	 * object reports as needing saving.
	/*
	 * Returns 3 when inserted, 2 when deleted on web and not inserted,
	 * 0 on error or when the server id is already present.
	 */
	public final int insertPoi(PointOfInterest poi, long tripId) {
		
		// If POI already set to deleted, just return
        if (!poi.isDeletedOnWeb())
        {
            // The duplicate check runs inside the lock, so two threads cannot both pass it for the
            // same server id and both insert.
            synchronized (insertPOILock)
            {
                // 28 parameters: 1 _id, 2 trip_id, 3 server_id, 4 timestamp, 5 to 7 latitude,
                // longitude and altitude, 8 order_in_trip, 9 and 10 name and desc, 11 to 18 media
                // fields, 19 has_media, 20 poi_type, 21 subtype, 22 to_delete, 23 dirty_flags, 24
                // dirty_flags_media, 25 flags, 26 and 27 mode and accuracy, 28 guid_string.
                if (insertPOI == null)
                {
                    insertPOI = db.compileStatement("INSERT INTO TRIP_DB4_POI_TABLE ( _id,trip_id,server_id,timestamp,latitude,longitude,altitude,order_in_trip,name,desc,server_media_id,author,type,content_type,copyright,file_name,size,youtube_id,has_media,poi_type,subtype,to_delete,dirty_flags,dirty_flags_media,flags,mode,accuracy,guid_string)"
                        + " VALUES (?, ?, ?, ?, ?, ?,"
                        + " ?, ?, ?, ?, ?, ?,"
                        + " ?, ?, ?, ?, ?, ?,"
                        + " ?, ?,  ?, ?, ?, ?, ?, ?, ?, ?);");
                }
                // Skip inserting POIs whose server id is already stored for this trip
                if (poi.getServerId() != -1
                    && isSameServerIDPresent(tripId, poi.getServerId(), 
                        "TRIP_DB4_POI_TABLE"))
                {
                    // The POI keeps id -1, and updateTrip counts no change.
                    return RESULT_CODE_NONE;
                }
                Debug.debugWrite("SQLTM:: POI w/  Insert POI called! ");

                insertPOI.bindNull(1);
                insertPOI.bindLong(2, tripId);
                insertPOI.bindLong(3, poi.getServerId());
                insertPOI.bindLong(4, poi.getTimestamp());
                insertPOI.bindDouble(5, poi.getLatitude());
                insertPOI.bindDouble(6, poi.getLongitude());
                if (poi.isAltitudeAvailable())
                {
                    insertPOI.bindLong(7, Serialization
                        .serializeDistance(poi.getAltitude()));
                }
                else
                    insertPOI.bindNull(7);
                insertPOI.bindLong(8, poi.getOrderInTrip());
                if (poi.getName() != null)
                    insertPOI.bindString(9, poi.getName());
                else
                    insertPOI.bindNull(9);
                if (poi.getDescription() != null)
                    insertPOI.bindString(10, poi.getDescription());
                else
                    insertPOI.bindNull(10);
                Media media = poi.getMedia();
                // Without media the media columns are cleared, server_media_id becomes -1 and
                // has_media 0. has_media is the column getPointOfInterest and inflatePOIs test
                // before building a Media object.
                if (media != null)
                {
                    insertPOI.bindLong(11, media.getServerId());
                    if (media.getAuthor() != null)
                        insertPOI.bindString(12, media.getAuthor());
                    else
                        insertPOI.bindNull(12);
                    if (media.getType() != null)
                        insertPOI.bindString(13, media.getType());
                    else
                        insertPOI.bindNull(13);
                    if (media.getContentType() != null)
                        insertPOI.bindString(14, media.getContentType());
                    else
                        insertPOI.bindNull(14);
                    if (media.getCopyright() != null)
                        insertPOI.bindString(15, media.getCopyright());
                    else
                        insertPOI.bindNull(15);
                    if (media.getFilename() != null)
                        insertPOI.bindString(16, media.getFilename());
                    else
                        insertPOI.bindNull(16);
                    insertPOI.bindLong(17, media.getSize());
                    if (media.getYouTubeMediaID() != null)
                        insertPOI.bindString(18, media.getYouTubeMediaID());
                    else
                        insertPOI.bindNull(18);
                    insertPOI.bindLong(19, 1);
                }
                else
                {
                    insertPOI.bindLong(11, -1);
                    insertPOI.bindNull(12);
                    insertPOI.bindNull(13);
                    insertPOI.bindNull(14);
                    insertPOI.bindNull(15);
                    insertPOI.bindNull(16);
                    insertPOI.bindLong(17, 0);
                    insertPOI.bindNull(18);
                    insertPOI.bindLong(19, 0);
                }
                insertPOI.bindLong(20, poi.getType());
                insertPOI.bindLong(21, poi.getSubType());
                insertPOI.bindLong(22, poi.isToDelete() ? 1 : 0);
                insertPOI.bindLong(23, poi.getSyncDirtyFlags());
                if (media != null)
                    insertPOI.bindLong(24, media.getSyncDirtyFlags());
                else
                    insertPOI.bindLong(24, 0);
                insertPOI.bindLong(25, poi.getFlags());
                // Mode is bound only when a PrecisionLocation exists. Otherwise parameter 26 stays
                // unbound after the last clearBindings, and an unbound parameter is written as
                // NULL, which is what inflatePOIs checks.
                if (poi.getPrecisionLocation() != null)
                    insertPOI.bindLong(26, poi.getPrecisionLocation()
                        .getMode());
                if (poi.getPrecisionLocation() != null
                    && poi.getPrecisionLocation().hasAccuracy())
                    insertPOI.bindDouble(27, poi.getPrecisionLocation()
                        .getAccuracy());
                else
                    insertPOI.bindNull(27);
                if (poi.getGUIDString() != null)
                    insertPOI.bindString(28, poi.getGUIDString());
                else
                    insertPOI.bindNull(28);

                // executeInsert returns -1 on failure, and the check below reads that back through
                // getId.
                poi.setId((int) insertPOI.executeInsert());
                insertPOI.clearBindings();
                // Check if POI has been inserted to local DB
                if (poi.getId() != -1)
                {
                    Debug.debugWrite("SQLTM:: POI w/ id "
                        + poi.getId() + " - sid "
                        + poi.getServerId()
                        + " has been inserted to DB for trip "
                        + tripId);
                    // Both the POI and its media clear their pending-save state, so the next
                    // updatePOI writes nothing for them.
                    poi.onSavedToLocalStorage();
                    if (media != null)
                    {
                        media.onSavedToLocalStorage();
                    }

                    return RESULT_CODE_INSERTED;
                }
                else
                {
                    Debug.debugWrite("SQLTM:: POI w/ id "
                        + poi.getId() + " - sid "
                        + poi.getServerId()
                        + " could not be inserted to DB for trip "
                        + tripId);
                    return RESULT_CODE_NONE;
                }

            }
        }
        Debug.debugWrite("SQLTM:: POI w/ id " + poi.getId()
            + " - sid " + poi.getServerId()
            + "was deleted and will not be inserted to db");
        return RESULT_CODE_DELETED;
		
	}

	/*
	 * Returns 1 when the record was updated, 2 when it was deleted on web,
	 * 0 when nothing was updated.
	 */
	public final int updatePOI(PointOfInterest poi) {
		
		// Starts at NONE. result |= UPDATED on that start gives UPDATED, and DELETED is set only
		// on the deleted-on-web path.
		int result = RESULT_CODE_NONE;
        int lockType = poi.readLock();
        try
        {
            if (poi.isDeletedOnWeb())
            {
                deletePOI(poi.getId());
                Debug.debugWrite("SQLTM:: POI w/ id " + poi.getId()
                    + " - sid " + poi.getServerId()
                    + "was deleted on web and from local db");
                result = RESULT_CODE_DELETED;
            }
            else 
            {
                boolean hasRecordChanges = false;

                // Entered when either the POI fields or its precision location need saving. A POI
                // without a PrecisionLocation gets NULL mode and accuracy.
                if (poi.needsSavingToLocalStorage()
                    || poi.needsSavingPrecLoc())
                {

                    // Collect the POI fields that need saving
                	ContentValues cv = new ContentValues(30);

                    if (poi.needsSavingServerId())
                        cv.put("server_id",
                            poi.getServerId());
                    if (poi.needsSavingLatitude())
                        cv.put("latitude",
                            poi.getLatitude());
                    if (poi.needsSavingLongitude())
                        cv.put("longitude",
                            poi.getLongitude());
                    if (poi.needsSavingAltitude())
                    {
                        if (poi.isAltitudeAvailable())
                            cv.put(
                                "altitude",
                                Serialization.serializeDistance(poi
                                    .getAltitude()));
                        else
                            cv.putNull("altitude");
                    }
                    if (poi.needsSavingOrderInTrip())
                        cv.put("order_in_trip",
                            poi.getOrderInTrip());
                    if (poi.needsSavingName())
                    {
                        if (poi.getName() != null)
                            cv.put("name",
                                poi.getName());
                        else
                            cv.putNull("name");
                    }
                    if (poi.needsSavingDescription())
                    {
                        if (poi.getDescription() != null)
                            cv.put(
                                "desc",
                                poi.getDescription());
                        else
                            cv
                                .putNull("desc");
                    }
                    if (poi.needsSavingType())
                        cv.put("poi_type",
                            poi.getType());
                    if (poi.needsSavingSubtype())
                        cv.put("subtype",
                            poi.getSubType());
                    if (poi.needsSavingToDeleteFlag())
                        cv.put("to_delete", poi
                            .isToDelete() ? 1 : 0);
                    if (poi.needsSavingSyncDirtyFlags())
                        cv.put(
                            "dirty_flags",
                            poi.getSyncDirtyFlags());
                    if (poi.needsSavingFlags())
                        cv.put("flags",
                            poi.getFlags());
                    if (poi.needsSavingPrecLoc())
                    {
                        PrecisionLocation precLoc = poi
                            .getPrecisionLocation();
                        if (precLoc != null)
                        {
                            if (precLoc.needsSavingMode())
                                cv.put("mode",
                                    precLoc.getMode());
                            if (precLoc.needsSavingAccuracy())
                            {
                                if (precLoc.hasAccuracy())
                                    cv.put(
                                        "accuracy",
                                        precLoc.getAccuracy());
                                else
                                    cv
                                        .putNull("accuracy");
                            }
                        }
                        else
                        {
                            cv.putNull("mode");
                            cv.putNull("accuracy");
                        }
                    }
                    if (poi.needsSavingGUIDString())
                    {
                        if (poi.getGUIDString() != null)
                            cv.put("guid_string",
                                poi.getGUIDString());
                        else
                            cv
                                .putNull("guid_string");
                    }

                    // An update with no values is skipped, leaving only the media step below.
                    if (cv.size() > 0)
                        hasRecordChanges |= db.update(
                            "TRIP_DB4_POI_TABLE", cv,
                            "_id = ?", new String[]
                            {Integer.toString(poi.getId())}) > 0;
                }

                // Media columns live in the same POI row, and updateMedia writes them keyed by the
                // POI id.
                if (poi.needsSavingMedia())
                    hasRecordChanges |= updateMedia(poi.getMedia(), poi
                        .getId()) > 0;

                // Pending-save state is cleared whether or not a row changed.
                poi.onSavedToLocalStorage();
                if (hasRecordChanges)
                {
                    result |= RESULT_CODE_UPDATED;
                }
                Debug.debugWrite("SQLTM:: Poi w/ id "
                    + poi.getId() + " - sid " + poi.getServerId()
                    + " has been updated in DB");
            }
        }
        finally
        {
            poi.readUnlock(lockType);
        }

        return result;
		
	}

	/*
	 * Returns 3 when inserted, 2 when deleted on web and not inserted,
	 * 0 on error or when the server id is already present.
	 */
	public int insertCustomMap(CustomMap customMap, long tripId) {
		
		// As in insertPoi, the duplicate check and the insert run under one lock, so two threads
		// inserting the same server id for a trip store it once.
		if (!customMap.isDeletedOnWeb())
        {

            synchronized (insertCustomMapLock)
            {
                if (insertCustomMap == null)
                {
                    insertCustomMap = db.compileStatement("INSERT INTO TRIP_DB_CUSTOM_MAP_TABLE ( _id,trip_id,server_id,timestamp,name,author,notes,file_name,guid_string,to_delete,dirty_flags)"
                        + " VALUES (?, ?, ?, ?, ?, ?,"
                        + " ?, ?, ?, ?, ?);");
                }
                // Skip inserting maps whose server id is already stored for this trip
                if (customMap.getServerId() != -1
                    && isSameServerIDPresent(tripId,
                        customMap.getServerId(),
                        "TRIP_DB_CUSTOM_MAP_TABLE"))
                {
                    return RESULT_CODE_NONE;
                }
                Debug
                    .debugWrite("SQLTM:: CustomMap w/  Insert CustomMap called! ");

                insertCustomMap.bindNull(1);
                insertCustomMap.bindLong(2, tripId);
                insertCustomMap.bindLong(3, customMap.getServerId());
                insertCustomMap.bindLong(4, customMap.getTimestamp());
                if (customMap.getName() != null)
                    insertCustomMap.bindString(5, customMap.getName());
                else
                    insertCustomMap.bindNull(5);
                if (customMap.getAuthor() != null)
                    insertCustomMap.bindString(6, customMap.getAuthor());
                else
                    insertCustomMap.bindString(6, "");
                if (customMap.getNotes() != null)
                    insertCustomMap.bindString(7, customMap.getNotes());
                else
                    insertCustomMap.bindString(7, "");
                if (customMap.getFilename() != null)
                    insertCustomMap
                        .bindString(8, customMap.getFilename());
                else
                    insertCustomMap.bindNull(8);
                if (customMap.getGUIDString() != null)
                    insertCustomMap.bindString(9, customMap.getGUIDString());
                else
                    insertCustomMap.bindNull(9);
                insertCustomMap.bindLong(10, customMap
                    .isToDelete() ? 1 : 0);
                insertCustomMap.bindLong(11, customMap
                    .getSyncDirtyFlags());

                // The id is copied to the map only when executeInsert succeeded, so a failed
                // insert leaves it at -1.
                long rowId = insertCustomMap.executeInsert();
                insertCustomMap.clearBindings();
                // Check if CustomMap has been inserted to local DB
                if (rowId != -1)
                {
                    customMap.setId((int) rowId);
                    Debug.debugWrite("SQLTM:: Custom Map w/ id "
                        + customMap.getId() + " - sid "
                        + customMap.getServerId()
                        + " has been inserted to DB for trip "
                        + tripId);
                    customMap.onSavedToLocalStorage();
                    return RESULT_CODE_INSERTED;
                }
                else
                {
                    Debug.debugWrite("SQLTM:: Custom Map w/ id "
                        + customMap.getId() + " - sid "
                        + customMap.getServerId()
                        + " could NOT be inserted to DB for trip "
                        + tripId);
                    return RESULT_CODE_NONE;
                }

            }
        }
        Debug.debugWrite("SQLTM:: Custom Map w/ id "
            + customMap.getId() + " - sid "
            + customMap.getServerId()
            + "was deleted and won't be inserted to db");
        return RESULT_CODE_DELETED;
	}

	/*
	 * Returns 1 when the record was updated, 2 when it was deleted on web,
	 * 0 when nothing was updated.
	 */
	public int updateCustomMap(CustomMap customMap) {
		
        // A map deleted on the web is removed by local id. Otherwise only the flagged columns are
        // collected, and null text fields are written as NULL.
        int result = RESULT_CODE_NONE;
        int lockType = customMap.readLock();
        try
        {
            if (customMap.isDeletedOnWeb())
            {
                deleteCustomMap(customMap.getId());
                Debug.debugWrite("SQLTM:: Custom Map w/ id "
                    + customMap.getId() + " - sid "
                    + customMap.getServerId()
                    + "was deleted on web and from local db");
                result = RESULT_CODE_DELETED;
            }
            else
            {
                if (customMap.needsSavingToLocalStorage())
                {

                    // Collect the map fields that need saving
                	ContentValues cv = new ContentValues(30);

                    if (customMap.needsSavingServerId())
                        cv.put("server_id",
                            customMap.getServerId());
                    if (customMap.needsSavingName())
                    {
                        if (customMap.getName() != null)
                        {
                            cv.put("name",
                                customMap.getName());
                        }

                        else
                            cv.putNull("name");
                    }
                    if (customMap.needsSavingAuthor())
                    {
                        if (customMap.getAuthor() != null)
                        {
                            cv.put("author",
                                customMap.getAuthor());
                        }

                        else
                            cv.putNull("author");
                    }
                    if (customMap.needsSavingNotes())
                    {
                        if (customMap.getNotes() != null)
                            cv.put("notes",
                                customMap.getNotes());
                        else
                            cv.putNull("notes");
                    }
                    if (customMap.needsSavingFilename())
                    {
                        if (customMap.getFilename() != null)
                        {
                            cv.put("file_name",
                                customMap.getFilename());
                        }

                        else
                            cv
                                .putNull("file_name");
                    }
                    if (customMap.needsSavingToDeleteFlag())
                        cv.put("to_delete", customMap
                            .isToDelete() ? 1 : 0);
                    if (customMap.needsSavingSyncDirtyFlags())
                        cv.put(
                            "dirty_flags",
                            customMap.getSyncDirtyFlags());
                    if (customMap.needsSavingGUIDString())
                    {
                        if (customMap.getGUIDString() != null)
                            cv.put("guid_string",
                                customMap.getGUIDString());
                        else
                            cv.putNull("guid_string");
                    }

                    int rowsUpdated = db.update(
                        "TRIP_DB_CUSTOM_MAP_TABLE", cv, "_id = ?",
                        new String[]
                        {Integer.toString(customMap.getId())});
                    if (rowsUpdated > 0)
                    {
                        customMap.onSavedToLocalStorage();
                        result |= RESULT_CODE_UPDATED;
                    }
                }
                customMap.onSavedToLocalStorage();
                Debug.debugWrite("SQLTM:: Custom Map w/ id "
                    + customMap.getId() + " - sid "
                    + customMap.getServerId()
                    + " has been updated in DB");
            }
        }
        finally
        {
            customMap.readUnlock(lockType);
        }

        return result;
	}

	public final void deleteCustomMap(int customMapId) {
		db.delete("TRIP_DB_CUSTOM_MAP_TABLE", "_id = " + customMapId, null);
	}

	/**
	 * Rebuilds the trip's custom maps from the table with the invalidate, revalidate, remove
	 * pattern. toDelete chooses whether rows with to_delete = 1 are loaded.
	 */
	private final void inflateCustomMaps(Trip trip, boolean toDelete) {
		
		 trip.invalidateCustomMaps();
	        String query =
	            "SELECT * FROM TRIP_DB_CUSTOM_MAP_TABLE WHERE trip_id = " + trip.getId();
	        if (!toDelete)
	            query = query + " AND to_delete = 0";
	        Cursor cursor = db.rawQuery(query, null);
	        while (cursor.moveToNext())
	        {
	            int id = cursor.getInt(0);
	            CustomMap customMap = trip.findCustomMapWithId(id);
	            boolean createCustomMap = false;
	            // If CustomMap not found, a new CustomMap object must be
	            // inflated
	            if (customMap == null)
	            {
	                customMap = new CustomMap();
	                customMap.setId(id);
	                createCustomMap = true;
	            }
	            else
	            {
	                customMap.writeLock();
	                customMap.setValid(true);
	            }
	            try
	            {
	                // Positions follow the table's column order (2 server_id, 3 timestamp, 4 name,
	                // 5 author, 6 notes, 7 file_name, 8 to_delete, 9 dirty_flags, 10 guid_string),
	                // not the order insertCustomMap binds.
	                customMap.setServerId(cursor.getInt(2));
	                customMap.setTimestamp(cursor.getLong(3));
	                customMap.setName(cursor.getString(4));
	                customMap.setAuthor(cursor.getString(5));
	                customMap.setNotes(cursor.getString(6));
	                customMap.setFilename(cursor.getString(7));
	                customMap
	                    .setToDelete(cursor.getInt(8) == 1 ? true : false);
	                customMap.setSyncDirtyFlags(cursor.getInt(9));
	                if (!cursor.isNull(10))
	                    customMap.setGUIDString(cursor.getString(10));
	                customMap.onInflatedFromLocalStorage();
	                if (createCustomMap)
	                {
	                    // New maps go to the live or to-delete list according to their to_delete
	                    // value. Existing ones stay where they are.
	                    if (!customMap.isToDelete())
	                        trip.getCustomMaps().addElement(customMap);
	                    else
	                        trip.getToDeleteCustomMaps().addElement(customMap);
	                }

	            }
	            finally
	            {
	                if (!createCustomMap)
	                    customMap.writeUnlock();
	            }
	        }
	        cursor.close();
	        trip.removeInvalidCustomMaps();
		
	}

	/**
	 * Example: {4, 9} gives "(4, 9)". The POI and track rows of those trips are deleted while the
	 * trip rows stay, with revision_num reset to 0 and flag 10 set.
	 */
	public final void archiveTrips(int[] tripIDs) {
		String tripIDInCondition = "(";
        for (int i = 0; i < tripIDs.length; i++)
        {
            if (i != 0)
                tripIDInCondition += ", ";
            tripIDInCondition += tripIDs[i];

        }
        tripIDInCondition += ")";
        // Delete POI records of all trips
        db.delete("TRIP_DB4_POI_TABLE", "trip_id"
            + " IN " + tripIDInCondition, null);
        // Delete track records of all trips
        db.delete("TRIP_DB4_TRACK_TABLE",
            "trip_id" + " IN " + tripIDInCondition, null);
        // Update revnum and flags for all trips.
		db.execSQL("UPDATE TRIP_DB4_TRIP_TABLE SET revision_num = 0,"
				+ " flags = flags |" + getFlag(10)
				+ " WHERE _id IN " + tripIDInCondition);
	}

	public final void updateTrophyPOI(int poiID, String name, String desc) {
		
        // Updates only the name and desc of one POI through the cached statement, under its own
        // lock.
        synchronized (updateTrophyLock)
        {
            if (updateTrophy == null)
            {
                updateTrophy = db.compileStatement("UPDATE TRIP_DB4_POI_TABLE SET name = ? , desc = ?  WHERE _id = ? ;");
            }
            if (name != null)
                updateTrophy.bindString(1, name);
            else
                updateTrophy.bindNull(1);

            if (desc != null)
                updateTrophy.bindString(2, desc);
            else
                updateTrophy.bindNull(2);

            updateTrophy.bindLong(3, poiID);

            updateTrophy.execute();
            updateTrophy.clearBindings();
        }
		
	}

	/*
	 * Returns 1 when the POI record was updated, 0 otherwise.
	 */
	public final int updateMedia(Media media, long poiID) {
		
		// With media, only the flagged media columns are written, and has_media is always set to
		// 1. Without media, the columns listed below are cleared and has_media is set to 0.
		// Returns 1 when the POI row exists and 0 otherwise.
		ContentValues cv = new ContentValues(30);

        if (media != null)
        {
            if (media.needsSavingToLocalStorage())
            {

                if (media.needsSavingServerId())
                    cv.put("server_media_id", media
                        .getServerId());
                if (media.needsSavingAuthor())
                {
                    if (media.getAuthor() != null)
                    {
                        cv.put("author",
                            media.getAuthor());
                    }

                    else
                        cv.putNull("author");
                }
                if (media.needsSavingYouTubeId())
                {
                    if (media.getYouTubeMediaID() != null)
                    {
                        cv.put(
                            "youtube_id",
                            media.getYouTubeMediaID());
                    }

                    else
                        cv
                            .putNull("youtube_id");
                }
                if (media.needsSavingFilename())
                {
                    if (media.getFilename() != null)
                    {
                        cv.put("file_name",
                            media.getFilename());
                    }

                    else
                        cv
                            .putNull("file_name");
                }
                if (media.needsSavingContentType())
                {
                    if (media.getContentType() != null)
                        cv.put(
                            "content_type",
                            media.getContentType());
                    else
                        cv
                            .putNull("content_type");
                }
                if (media.needsSavingCopyright())
                {
                    if (media.getCopyright() != null)
                        cv.put("copyright", media.getCopyright());
                    else
                        cv.putNull("copyright");
                }
                if (media.needsSavingSyncDirtyFlags())
                {
                    cv.put(
                        "dirty_flags_media",
                        media.getSyncDirtyFlags());
                }
            }
            cv.put("has_media", 1);
        }
        else
        {
            cv.put("server_media_id", -1);
            cv.putNull("author");
            cv.putNull("type");
            cv.putNull("youtube_id");
            cv.putNull("file_name");
            cv.put("dirty_flags_media", 0);
            cv.put("has_media", 0);
        }
        int rowsUpdated =
            db.update("TRIP_DB4_POI_TABLE", cv, "_id = ?", new String[]
            {Long.toString(poiID)});
        // The media's pending-save state is cleared even when no row matched.
        if (media != null)
            media.onSavedToLocalStorage();
        if (rowsUpdated > 0)
        {
            if (media != null)
            {
                Debug.debugWrite("SQLTM:: Media w/ poiID "
                    + poiID + " - sid " + media.getServerId()
                    + " has been updated in DB");
            }
            return 1;
        }
        else
            return 0;
		
	}

	/**
	 * Rewrites only the file name of one POI's media. No dirty bit is set.
	 */
	public final void updateMediaFileName(String fileName, long poiID) {
		
        ContentValues cv = new ContentValues(1);
        cv.put("file_name", fileName);
        db.update("TRIP_DB4_POI_TABLE", cv, "_id = " + poiID, null);
		
	}

	public final void updateYouTubeId(String youtubeID, long poiID) {
		
        ContentValues cv = new ContentValues(1);
        cv.put("youtube_id", youtubeID);
        db.update("TRIP_DB4_POI_TABLE", cv, "_id = " + poiID, null);
		
	}
	
	public final void deletePOI(int poiID) {
		db.delete("TRIP_DB4_POI_TABLE", "_id = " + poiID, null);
		}

	/**
	 * Reconciles a trip's routes by server id. One query finds local routes whose server id is
	 * neither -1 nor among the server's. Dirty, undeleted ones get all dirty bits and server id
	 * -1, and the rest of them are deleted. Each server route with a local copy then gets the same
	 * treatment for its points.
	 */
	public void updateDBGivenRoutesFoundOnServer(Vector<Route> routes,
			long tripId) {
		StringBuilder sbWhere = new StringBuilder("trip_id"
				+ " = " + tripId + " AND "
				+ "server_id" + " NOT IN (");
		for (int i = 0, size = routes.size(); i < size; ++i) {
			sbWhere.append(routes.get(i).getServerId()).append(", ");
		}
		sbWhere.append(-1);
		sbWhere.append(")");

		Debug.debugWrite("SQLTM:: Find routes to reupload where "
				+ sbWhere.toString());
		// The cursor is walked twice: once to build the re-upload list and again to build the
		// delete list.
		Cursor c = db.rawQuery("SELECT " + "server_id"
				+ " FROM " + "TRIP_DB_ROUTE_TABLE" + " WHERE "
				+ sbWhere.toString(), null);

		ContentValues reUploadValues = new ContentValues(2);
		reUploadValues.put("dirty_flags", Integer.MAX_VALUE);
		reUploadValues.put("server_id", -1);

		StringBuilder sbReupload = new StringBuilder(
				"dirty_flags" + " != 0 AND "
						+ "to_delete" + " = 0 AND "
						+ "server_id" + " IN (");
		for (int i = 0; c.moveToNext(); ++i) {
			if (i != 0) {
				sbReupload.append(", ");
			}
			sbReupload.append(c.getInt(0));
		}
		sbReupload.append(")");

		Debug.debugWrite("SQLTM:: Prepare routes for reupload where "
				+ sbReupload.toString());
		// Rows rewritten here now carry server id -1, so the delete below, which matches the same
		// original server ids, removes only the rows that were not rewritten. Both lists match
		// server ids across the whole route table, not only this trip.
		db.update("TRIP_DB_ROUTE_TABLE", reUploadValues, sbReupload
				.toString(), null);

		StringBuilder sbDelete = new StringBuilder(
				"server_id" + " IN (");
		// The first loop left the cursor past its last row, so moveToPosition starting from 0
		// rewinds it for the second pass. With no rows, both clauses read "IN ()" and touch
		// nothing.
		for (int i = 0, cursorPosition = -1; c.moveToPosition(++cursorPosition); ++i) {
			if (i != 0) {
				sbDelete.append(", ");
			}
			sbDelete.append(c.getInt(0));
		}
		sbDelete.append(")");
		c.close();

		Debug.debugWrite("SQLTM:: Delete routes where "
				+ sbDelete.toString());
		db.delete("TRIP_DB_ROUTE_TABLE", sbDelete.toString(), null);

		for (Route myRoute : routes) {
			// Points are reconciled only for server routes that have a local row.
			int myRouteId = getRouteIdByRouteServerId(myRoute.getServerId());
			if (myRouteId != -1) {
				updateDBGivenRoutePointsFoundOnServer(myRoute.getRoutePoints(),
						myRouteId);
			}
		}

	}

	/**
	 * Returns the first local route with that server id, or -1.
	 */
	private int getRouteIdByRouteServerId(int rid) {
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " + "_id" + " FROM "
					+ "TRIP_DB_ROUTE_TABLE" + " WHERE "
					+ "server_id" + " = ?", new String[] { Long
					.toString(rid) });

			if (!c.moveToFirst()) {
				return -1;
			}
			return c.getInt(0);

		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Same two-pass update-then-delete as for routes, limited to one route's points.
	 */
	private void updateDBGivenRoutePointsFoundOnServer(
			Vector<RoutePoint> points, long routeId) {
		StringBuilder sbWhere = new StringBuilder(
				"route_id" + " = " + routeId
						+ " AND " + "server_id"
						+ " NOT IN (");
		for (int i = 0; i < points.size(); ++i) {
			sbWhere.append(points.get(i).getServerId()).append(", ");
		}
		sbWhere.append(-1);
		sbWhere.append(")");

		Debug.debugWrite("SQLTM::syncRoutePoints: get route points where "
				+ sbWhere.toString());
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT "
					+ "server_id" + " FROM "
					+ "TRIP_DB_ROUTEPOINT_TABLE" + " WHERE "
					+ sbWhere.toString(), null);

			ContentValues reUploadValues = new ContentValues(2);
			reUploadValues.put("dirty_flags",
					Integer.MAX_VALUE);
			reUploadValues.put("server_id", -1);

			StringBuilder sbReupload = new StringBuilder(
					"dirty_flags"
							+ " != 0 AND "
							+ "to_delete"
							+ " = 0 AND "
							+ "server_id" + " IN (");
			for (int i = 0; c.moveToNext(); ++i) {
				if (i != 0) {
					sbReupload.append(", ");
				}
				sbReupload.append(c.getInt(0));
			}
			sbReupload.append(")");

			Debug
					.debugWrite("SQLTM::syncRoutePoints: update route points where "
							+ sbReupload.toString());
			db.update("TRIP_DB_ROUTEPOINT_TABLE",
					reUploadValues, sbReupload.toString(), null);

			StringBuilder sbDelete2 = new StringBuilder(
					"server_id" + " IN (");
			for (int i = 0, cursorPosition = -1; c
					.moveToPosition(++cursorPosition); ++i) {
				if (i != 0) {
					sbDelete2.append(", ");
				}
				sbDelete2.append(c.getInt(0));
			}
			sbDelete2.append(")");

			Debug
					.debugWrite("SQLTM::syncRoutePoints: delete route points where "
							+ sbDelete2.toString());
			db.delete("TRIP_DB_ROUTEPOINT_TABLE",
					sbDelete2.toString(), null);

		} finally {
			if (c != null)
				c.close();
		}

	}

	/**
	 * Example: server ids [11, 12] for trip 5 give "trip_id = 5 AND server_id NOT IN (11, 12)". No
	 * -1 is added here, so POIs with server id -1 are deleted unless the caller includes -1. An
	 * empty list deletes every POI of the trip.
	 */
	public final void deletePOIsNotInSet(ArrayList<Integer> serverIds,
			int tripId) {
		String deleteWhere = "trip_id"
				+ " = " + tripId + " AND "
				+ "server_id"
				+ " NOT IN (";

		for (int i = 0; i < serverIds.size(); ++i) {
			if (i != 0) {
				deleteWhere += ", ";
			}
			deleteWhere += serverIds.get(i).toString();
		}

		deleteWhere += ")";

		Debug.debugWrite("SQLTM:: deletePOIsNotInSet where " + deleteWhere);
		db.delete("TRIP_DB4_POI_TABLE", deleteWhere,
				null);

	}

	/**
	 * Returns the server ids of the trip's POIs that have unsent POI or media changes, are not
	 * marked for deletion, and whose server id is not in the list.
	 */
	public final ArrayList<Integer> getModifiedPoiServerIdsNotInSet(
			ArrayList<Integer> serverIds, int tripId) {
		String selectWhere = "trip_id"
				+ " = " + tripId + " AND ("
				+ "dirty_flags"
				+ " != 0 OR "
				+ "dirty_flags_media"
				+ " != 0) AND "
				+ "to_delete"
				+ " = 0 AND "
				+ "server_id"
				+ " NOT IN (";

		for (int i = 0; i < serverIds.size(); ++i) {
			if (i != 0) {
				selectWhere += ", ";
			}
			selectWhere += serverIds.get(i).toString();
		}

		selectWhere += ")";

		Debug.debugWrite("SQLTM:: getModifiedPoisNotInSet where "
				+ selectWhere);

		Cursor cursor = db.rawQuery("SELECT "
				+ "server_id"
				+ " FROM " + "TRIP_DB4_POI_TABLE"
				+ " WHERE " + selectWhere, null);

		// The list is sized from the row count before the loop fills it.
		ArrayList<Integer> modifiedServerIds = new ArrayList<Integer>(cursor
				.getCount());

		try {
			while (cursor.moveToNext()) {
				modifiedServerIds.add(cursor.getInt(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return modifiedServerIds;
	}

	/**
	 * Matches by server id in every trip and forces a full re-upload of those POIs and their
	 * media. An empty list gives "IN ()" and updates nothing.
	 */
	public final void preparePoisForUpload(ArrayList<Integer> serverIds) {
		ContentValues values = new ContentValues(2);
		values.put("dirty_flags",
				Integer.MAX_VALUE);
		values.put(
				"dirty_flags_media",
				Integer.MAX_VALUE);
		values.put("server_id", -1);

		String whereClause = "server_id"
				+ " IN (";

		for (int i = 0; i < serverIds.size(); ++i) {
			if (i != 0) {
				whereClause += ", ";
			}
			whereClause += serverIds.get(i).toString();
		}

		whereClause += ")";

		db.update("TRIP_DB4_POI_TABLE", values,
				whereClause, null);
	}

	/**
	 * Builds one SELECT over the POI table from optional filters. The first filter is joined with
	 * WHERE and later ones with AND, and the owner test always comes last. Only rows whose
	 * position falls in the requested map tile are kept.
	 */
	public ArrayList<PointOfInterest> getPOIsInTile(long owner, int tileX,
			int tileY, int zoom, int[] excludedPoiIds,
			int[] excludedTripIds, long[] startAndEndTimes,
			int[] POISubtypes, boolean showPhotos, boolean showAudio,
			boolean showVideo) {

		ArrayList<PointOfInterest> tilePois = new ArrayList<PointOfInterest>();

		boolean prevCondition = false;

		StringBuilder queryString = new StringBuilder("SELECT ").append(
				"_id").append(", ")
				.append("latitude")
				.append(", ").append(
						"longitude")
				.append(" FROM ").append(
						"TRIP_DB4_POI_TABLE");

		if (POISubtypes != null && POISubtypes.length > 0) {

			queryString.append(" WHERE ").append(
					"subtype").append(
					" IN (");

			for (int i = 0; i < POISubtypes.length; i++) {
				if (i != 0) {
					queryString.append(", ");
				}
				queryString.append(Integer.toString(POISubtypes[i]));
			}

			queryString.append(")");

			prevCondition = true;
		}

		// When any media type is chosen, rows of a chosen type or without media pass, so plain
		// POIs are never hidden by the media filter. Example with photos and video: "(type =
		// 'Media.TYPE_PHOTO' OR type = 'Media.TYPE_VIDEO' OR has_media = 0)", each type as its
		// string value.
		if (showPhotos || showAudio || showVideo) {
			// restrict to the selected media types and POIs without media
			if (!prevCondition) {
				queryString.append(" WHERE (");
				prevCondition = true;
			} else {
				queryString.append(" AND (");
			}

			if (showPhotos) {
				queryString.append(
						"type").append(
						" = '").append(Media.TYPE_PHOTO).append("'");
			}

			if (showAudio) {
				if (showPhotos) {
					// pictures have already been selected
					queryString.append(" OR ");
				}

				queryString.append(
						"type").append(
						" = '").append(Media.TYPE_AUDIO).append("'");
			}

			if (showVideo) {
				if (showPhotos || showAudio) {
					// pictures or audio have already been selected
					queryString.append(" OR ");
				}

				queryString.append(
						"type").append(
						" = '").append(Media.TYPE_VIDEO).append("'");
			}

			queryString.append(" OR ").append(
					"has_media").append(
					" = 0)");
		}

		// Excluded trip ids and POI ids are pasted in as integers. Empty or null arrays add no
		// condition.
		if (excludedTripIds != null && excludedTripIds.length > 0) {
			if (!prevCondition) {
				queryString.append(" WHERE ");
				prevCondition = true;
			} else {
				queryString.append(" AND ");
			}

			queryString.append(
					"trip_id").append(
					" NOT IN (");

			for (int i = 0; i < excludedTripIds.length; i++) {
				if (i != 0) {
					queryString.append(", ");
				}
				queryString.append(Integer.toString(excludedTripIds[i]));
			}

			queryString.append(")");
		}

		if (excludedPoiIds != null && excludedPoiIds.length > 0) {
			if (!prevCondition) {
				queryString.append(" WHERE ");
				prevCondition = true;
			} else {
				queryString.append(" AND ");
			}

			queryString.append("_id")
					.append(" NOT IN (");

			for (int i = 0; i < excludedPoiIds.length; i++) {
				if (i != 0) {
					queryString.append(", ");
				}
				queryString.append(Integer.toString(excludedPoiIds[i]));
			}

			queryString.append(")");
		}

		if (startAndEndTimes != null) {
			// The string is left open after the trip timestamp, so the comparison appended below
			// lands inside the subquery. A POI whose timestamp is 0 is judged by its trip's
			// timestamp, as in "EXISTS (SELECT ... AND poi.timestamp = 0 AND trip.timestamp
			// BETWEEN a AND b)".
			StringBuilder tripExistsQS = new StringBuilder(
					"EXISTS (SELECT ")
					.append("TRIP_DB4_TRIP_TABLE")
					.append(".")
					.append("_id")
					.append(
							" FROM ")
					.append(
							"TRIP_DB4_TRIP_TABLE")
					.append(
							" WHERE ")
					.append(
							"TRIP_DB4_TRIP_TABLE")
					.append(".")
					.append("_id")
					.append(
							" = ")
					.append(
							"TRIP_DB4_POI_TABLE")
					.append(".")
					.append(
							"trip_id")
					.append(
							" AND ")
					.append(
							"TRIP_DB4_POI_TABLE")
					.append(".")
					.append(
							"timestamp")
					.append(
							" = 0 AND ")
					.append(
							"TRIP_DB4_TRIP_TABLE")
					.append(".")
					.append(
							"timestamp");

			// A negative bound means open-ended. Two non-negative bounds use BETWEEN, which
			// includes both ends; a single non-negative bound uses >= or <=; two negative bounds
			// add no time filter.
			if (startAndEndTimes[0] >= 0
					& startAndEndTimes[1] >= 0) {
				if (!prevCondition) {
					queryString.append(" WHERE ");
					prevCondition = true;
				} else {
					queryString.append(" AND ");
				}
				queryString
						.append(
								"((")
						.append(
								"timestamp")
						.append(
								" != 0 AND ")
						.append(
								"timestamp")
						.append(" BETWEEN ")
						.append(startAndEndTimes[0]).append(" AND ")
						.append(startAndEndTimes[1]).append(") OR ")
						.append(tripExistsQS).append(" BETWEEN ").append(
								startAndEndTimes[0])
						.append(" AND ").append(startAndEndTimes[1]).append(
								"))");
			} else {
				if (startAndEndTimes[0] >= 0) {
					if (!prevCondition) {
						queryString.append(" WHERE ");
						prevCondition = true;
					} else {
						queryString.append(" AND ");
					}

					queryString.append("((").append(
							"timestamp")
							.append(" != 0 AND ").append(
									"timestamp")
							.append(" >= ").append(startAndEndTimes[0])
							.append(") OR ").append(tripExistsQS).append(
									" >= ").append(startAndEndTimes[0]).append(
									"))");
				}

				if (startAndEndTimes[1] >= 0) {
					if (!prevCondition) {
						queryString.append(" WHERE ");
						prevCondition = true;
					} else {
						queryString.append(" AND ");
					}

					queryString.append("((").append(
							"timestamp")
							.append(" != 0 AND ").append(
									"timestamp")
							.append(" <= ").append(startAndEndTimes[1])
							.append(") OR ").append(tripExistsQS).append(
									" <= ").append(startAndEndTimes[1]).append(
									"))");
				}
			}
		}

		if (!prevCondition) {
			queryString.append(" WHERE ");
		} else {
			queryString.append(" AND ");
		}

		// Restricts the result to POIs whose trip belongs to the given owner.
		queryString.append("EXISTS (SELECT ").append(
				"TRIP_DB4_TRIP_TABLE").append(".").append(
				"_id").append(" FROM ").append(
				"TRIP_DB4_TRIP_TABLE").append(" WHERE ")
				.append("TRIP_DB4_TRIP_TABLE").append(".")
				.append("_id").append(" = ").append(
						"TRIP_DB4_POI_TABLE").append(".")
				.append("trip_id").append(
						" AND ").append(
						"TRIP_DB4_TRIP_TABLE").append(".")
				.append("owner_id").append(" = ").append(
						owner).append(")");

		Log.i("SQLTM", "------------- queryString: "
				+ queryString.toString());

		Cursor tilePoisCursor = db.rawQuery(queryString.toString(), null);

		try {

			while (tilePoisCursor.moveToNext()) {
				int poiId = tilePoisCursor.getInt(0);
				double lat = tilePoisCursor.getDouble(1);
				double lon = tilePoisCursor.getDouble(2);

				// Example: a point whose pixel x is 3 * TileSize + 10 falls in tile column 3,
				// because integer division drops the remainder. The same test is applied to y.
				Pixel pixel = TileSystem.LatLongToPixelXY(lat, lon, zoom);
				if (pixel.x / TileSystem.TileSize == tileX && pixel.y / TileSystem.TileSize == tileY) {
					// Each match is reloaded in full with its own query.
					tilePois.add(getPointOfInterest(poiId));
				}
			}

		} finally {
			if (tilePoisCursor != null) {
				tilePoisCursor.close();
			}
		}

		return tilePois;
	}

	/**
	 * Returns a Cursor to the row of the POI table with the given ID.
	 * 
	 * @param poiId
	 *            The id of the point of interest.
	 * @return All columns of the matching POI row.
	 */
	public final Cursor getPoi(int poiId) {
		// The returned cursor is open, and the caller must close it.
		return db
				.rawQuery(
						"SELECT * FROM "
								+ "TRIP_DB4_POI_TABLE"
								+ " WHERE " + "_id" + " = "
								+ poiId, null);
	}

	/**
	 * Get Points Of Interest associated with the given trip ID.
	 * 
	 * @param tripId
	 *            The id of the trip to get associated Points of Interest for.
	 * @return the Points Of Interest associated with the given trip.
	 */
	public final PointOfInterest[] getPOIsInTrip(int tripId) {

		// Loads each POI with a separate query. The array holds every POI of the trip, including
		// those marked for deletion.
		Cursor cursor = db.rawQuery("SELECT "
				+ "_id" + " FROM "
				+ "TRIP_DB4_POI_TABLE" + " WHERE "
				+ "trip_id" + " = " + tripId, null);

		PointOfInterest[] pois = new PointOfInterest[cursor.getCount()];

		for (int i = 0; cursor.moveToNext(); ++i) {
			pois[i] = getPointOfInterest(cursor.getInt(0));
		}

		cursor.close();

		return pois;
	}

	/**
	 * Gets the Point of Interest with the given ID.
	 * 
	 * @param poiId
	 *            The id of the point to get.
	 * @return The PointOfInterest object the corresponds to the given ID.
	 */
	public final PointOfInterest getPointOfInterest(int poiId) {

		PointOfInterest poi = null;
		Cursor poiCursor = db.rawQuery("SELECT * FROM "
				+ "TRIP_DB4_POI_TABLE" + " WHERE "
				+ "_id" + " = " + poiId, null);

		if (poiCursor.moveToFirst()) {
			poi = new PointOfInterest();

			// Positions match those inflatePOIs uses. Only has_media is looked up by name.
			int id = poiCursor.getInt(0);
			int serverID = poiCursor.getInt(2);
			long timestamp = poiCursor.getLong(3);
			double latitude = poiCursor.getDouble(4);
			double longitude = poiCursor.getDouble(5);
			int altitude = poiCursor.getInt(6);
			int orderInTrip = poiCursor.getInt(7);
			String name = poiCursor.getString(8);
			String description = poiCursor.getString(9);

			// whether or not media is attached
			int columnIndex = poiCursor
					.getColumnIndex("has_media");
			int hasMedia = poiCursor.getInt(columnIndex);
			if (hasMedia == 1) {
				Media media = new Media();
				media.setServerId(poiCursor.getInt(10));
				media.setAuthor(poiCursor.getString(11));
				media.setType(poiCursor.getString(12));
				media.setContentType(poiCursor.getString(13));
				media.setCopyright(poiCursor.getString(14));
				media.setTimestamp(timestamp);
				media.setFilename(poiCursor.getString(15));
				media.setSize(poiCursor.getInt(16));
				media.setYouTubeMediaID(poiCursor.getString(17));
				media.setPoiId(id);
				poi.setMedia(media);
			}

			int type = poiCursor.getInt(19);
			int subType = poiCursor.getInt(20);
			int toDelete = poiCursor.getInt(21);
			int poiSyncDirtyFlags = poiCursor.getInt(22);
			int mediaSyncDirtyFlags = poiCursor.getInt(23);
			int poiFlags = poiCursor.getInt(24);

			poi.setId(id);
			poi.setServerId(serverID);
			poi.setTimestamp(timestamp);
			poi.setLatitude(latitude);
			poi.setLongitude(longitude);
			// The altitude int is read above regardless, but it is used only when the column is
			// not NULL.
			if (!poiCursor.isNull(6)) { // Set altitude
				poi.setAltitude((float) Serialization
						.deserializeDistance(altitude));
			}
			poi.setOrderInTrip(orderInTrip);
			poi.setName(name);
			poi.setDescription(description);
			poi.setType(type);
			poi.setSubType(subType);
			poi.setToDelete(toDelete == 1);
			poi.setSyncDirtyFlags(poiSyncDirtyFlags);
			if (poi.getMedia() != null) {
				poi.getMedia().setSyncDirtyFlags(mediaSyncDirtyFlags);
			}
			poi.setFlags(poiFlags);
		}
		poiCursor.close();
		return poi;
	}

	/**
	 * Gets the Track with the given ID.
	 * 
	 * @param trackId
	 *            The id of the track to get.
	 * @return The Track for the given ID, or null if there is none.
	 */
	private final Track getTrack(int trackId) {

		// Positions follow the track table order: 2 name, 3 desc, 4 distance, 5 total_time, 6
		// calories, 7 resting, 8 unaccounted, 9 active_distance, 10 point_deduction_applied, 11
		// to_delete, 12 server_id, 13 dirty_flags, 14 last_sync_index. No points are loaded.
		Track track = null;
		Cursor trackCursor = db.rawQuery("SELECT * FROM "
				+ "TRIP_DB4_TRACK_TABLE" + " WHERE "
				+ "_id" + " = " + trackId, null);

		if (trackCursor.moveToFirst()) {
			track = new Track();
			track.setId(trackCursor.getInt(0));
			track.setName(trackCursor.getString(2));
			track.setDescription(trackCursor.getString(3));
			track.setDistance(trackCursor.getDouble(4));
			track.setTotalTime(trackCursor.getInt(5));
			track.setCalories(trackCursor.getInt(6));
			track.setRestingTime(trackCursor.getInt(7));
			track.setUnaccountedTime(trackCursor.getInt(8));
			track.setActiveDistance(trackCursor.getDouble(9));
			track.setPointReductionApplied(trackCursor.getInt(10) == 1);
			track.setToDelete(trackCursor.getInt(11) == 1);
			track.setServerId(trackCursor.getInt(12));
			track.setSyncDirtyFlags(trackCursor.getInt(13));
			track.setNextPointToSyncIdx(trackCursor.getInt(14));
			track.calculateActiveTime();
		}
		trackCursor.close();
		return track;
	}

	/**
	 * Any subtype other than SUBTYPE_TROPHY_PHOTO returns null instead of a cursor. A returned
	 * cursor must be closed by the caller.
	 */
	public final Cursor getSubtypePoi(int subType, int ownerId, int poiId) {
		// only subtype 8 is supported here
		if (subType == PointOfInterest.SUBTYPE_TROPHY_PHOTO) {
			return db
					.rawQuery(
							"SELECT TRIP_DB4_POI_TABLE.* "
									+ "FROM TRIP_DB4_POI_TABLE, "
									+ "TRIP_DB4_TRIP_TABLE "
									+ "WHERE TRIP_DB4_TRIP_TABLE._id = TRIP_DB4_POI_TABLE.trip_id "
									+ "AND subtype = " + subType
									+ " AND owner_id = " + ownerId
									+ " AND TRIP_DB4_POI_TABLE._id = " + poiId,
							null);
		}
		return null;
	}

	public final Cursor getSubtypePois(int subType, int ownerId) {
		// only subtype 8 is supported here
		if (subType == PointOfInterest.SUBTYPE_TROPHY_PHOTO) {
			return db
					.rawQuery(
							"SELECT TRIP_DB4_POI_TABLE.* "
									+ "FROM TRIP_DB4_POI_TABLE, "
									+ "TRIP_DB4_TRIP_TABLE "
									+ "WHERE TRIP_DB4_TRIP_TABLE._id = TRIP_DB4_POI_TABLE.trip_id "
									+ "AND subtype = " + subType
									+ " AND owner_id = " + ownerId, null);
		}
		return null;
	}

	/**
	 * Get the total number of POIs with media associated with the given trip.
	 * 
	 * @param tripId
	 *            The id of the trip to get the media count for.
	 * @return the total number of POIs with media associated with the given
	 *         trip.
	 */
	public final int getMediaCount(int tripId) {
		// Counts the trip's POIs with has_media 1, including rows marked for deletion.
		int count = 0;
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM "
				+ "TRIP_DB4_POI_TABLE" + " WHERE "
				+ "trip_id" + " = " + tripId + " AND "
				+ "has_media" + " =  1", null);

		if (c.moveToFirst()) {
			count = c.getInt(0);
		}

		c.close();
		return count;
	}

	/**
	 * Get the total number of POIs with a specific type of media associated
	 * with the given trip.
	 * 
	 * @param tripId
	 *            The id of the trip to get the media count for.
	 * @param type
	 *            the type to count
	 * @return the total number of POIs with a specific type of media associated
	 *         with the given trip.
	 */
	public final int getMediaCount(int tripId, String type) {
		int typeCount = 0;
		// type is the media type column, bound as a parameter.
		Cursor typeCountCursor = db
				.rawQuery("SELECT COUNT(*) FROM "
						+ "TRIP_DB4_POI_TABLE" + " WHERE "
						+ "trip_id" + " = " + tripId + " AND "
						+ "type" + " = ?", new String[] { String.valueOf(type) });

		if (typeCountCursor.moveToFirst()) {
			typeCount = typeCountCursor.getInt(0);
		}

		typeCountCursor.close();
		return typeCount;
	}

	/**
	 * Get the total number of POIs WITHOUT media associated with the given trip.
	 * 
	 * @param tripId
	 *            The id of the trip to get the media count for.
	 * @return the total number of POIs WITHOUT media associated with the given
	 *         trip.
	 */
	public final int getNonMediaCount(int tripId) {
		int count = 0;
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM "
				+ "TRIP_DB4_POI_TABLE" + " WHERE "
				+ "trip_id" + " = " + tripId + " AND "
				+ "has_media" + " = 0", null);

		if (c.moveToFirst()) {
			count = c.getInt(0);
		}

		c.close();
		return count;
	}

	
	/**
	 * Writes a thumbnail only if the POI row exists. It inserts a row when none exists for the POI
	 * and otherwise replaces the data and size. Example: a second call for POI 7 updates the row
	 * with poi_id 7 rather than adding another.
	 */
	public final void insertOrUpdateThumbnail(byte[] thumbNailData, long pPoiId, int width, int height) {

		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " + "_id" + " FROM "
					+ "TRIP_DB4_POI_TABLE" + " WHERE "
					+ "_id" + " = " + pPoiId
					, null);

			if (c.moveToFirst()) {
				if (!thumbnailExists(pPoiId)) {
					synchronized (insertThumbnailLock) {

						Debug.debugWrite("SQLTM:: inserting thumbnail for poi" + pPoiId);

						if (insertThumbnail == null) {
							insertThumbnail = db
							.compileStatement("INSERT INTO "
									+ "TRIP_DB_THUMBNAIL_TABLE"
									+ " ( _id,poi_id,width,height,thumbnail) VALUES (?, ?, ?, ?, ?);");
						}

						// bind image information
						insertThumbnail.bindNull(1);
						insertThumbnail.bindLong(2, pPoiId);
						insertThumbnail.bindLong(3, width);
						insertThumbnail.bindLong(4, height);

						// A failed blob bind stores NULL instead of aborting the insert.
						if (thumbNailData != null) {
							try {
								insertThumbnail.bindBlob(5, thumbNailData);
							} catch (Exception e) {
								// binding the blob failed
								insertThumbnail.bindNull(5);
							}
						} else {
							insertThumbnail.bindNull(5);
						}

						// execute insert
						insertThumbnail.executeInsert();
						insertThumbnail.clearBindings();
					}
				} else {
					ContentValues values = new ContentValues(3);
					values.put("thumbnail",
							thumbNailData);
					values.put("width", width);
					values.put("height", height);
					db.update("TRIP_DB_THUMBNAIL_TABLE",
							values, "poi_id" + " = "
							+ pPoiId, null);
				}
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * The parameter is compared with POI ids, and the subquery also requires the POI itself to
	 * exist.
	 */
	public final boolean thumbnailExists(long pMediaId) {

		Cursor cursor = db
				.rawQuery(
						"SELECT EXISTS (SELECT * FROM "
						+ "TRIP_DB_THUMBNAIL_TABLE"
						+ " WHERE "
						+ "poi_id"
						+ " IN (SELECT "
						+ "_id"
						+ " FROM " 
						+ "TRIP_DB4_POI_TABLE"
						+ " WHERE "
						+ "_id"
						+ " = "
						+ pMediaId
						+ "))"
						,null);
		try
		{
			if (cursor.moveToFirst() && cursor.getInt(0) == 1) {
				return true;
			}
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
		return false;
	}

	private void writeFileToInternalStorage( final byte[] data, final String
		fileName)
			throws FileNotFoundException, IOException {
		// MODE_PRIVATE replaces any file of the same name in the app's private directory. The
		// stream is closed even when the write throws.
		FileOutputStream fos = context.openFileOutput(fileName,
				Context.MODE_PRIVATE);
		try {
			fos.write(data);

		} finally {
			if ( fos != null ) {
				fos.close();
			}
		}
	}

	private InputStream getFileFromInternalStorage(final String fileName) throws
	FileNotFoundException {
		return context.openFileInput(fileName);

	}

	/*
	 * Keeps tracks and their points in SQLite. Insert statements are compiled on first use and reused,
	 * each guarded by its own lock.
	 */
	// Tracks

	private final int insertTrack(final Track track, final long parentId)
	{
		// Returns DELETED for tracks deleted on the web, and NONE when the trip already holds a
		// track with this server id or executeInsert fails. Returns INSERTED after the track and
		// all its positions are written.
		if (track.isDeletedOnWeb())
		{
			// Don't save tracks deleted on the web
			Debug.debugWrite("SQLTM:: Track w/ id " + track.getId() + " - sid " + track.getServerId() + 
		    " was deleted and will not be inserted to local DB");
			return RESULT_CODE_DELETED;
		}

		// insertTrackLock is held while the points are written, and insertTrackPoint takes
		// insertTrackPointLock inside it.
		synchronized (insertTrackLock)
		{
			if (insertTrack == null)
			{
				this.insertTrack = db.compileStatement("INSERT INTO " +
							"TRIP_DB4_TRACK_TABLE" +
							" ( _id," +
							"trip_id," +
							"name," +
							"desc," +
							"distance," +
							"total_time," +
							"calories," +
							"resting_time," +
							"unaccounted_time," +
							"active_distance," +
							"point_deduction_applied," +
							"to_delete," +
							"server_id," +
							"dirty_flags," +
							"last_sync_index," +
							"guid_string)" + 
							" VALUES (?, ?, ?, ?, ?, " +
							"  ?, ?, ?, ?, ?, " + 
							"  ?, ?, ?, ?, ?, " +
							" ?);");
			}

			if (track.getServerId() != -1 && isSameServerIDPresent(parentId, track.getServerId(), "TRIP_DB4_TRACK_TABLE"))
			{
				return RESULT_CODE_NONE;
			}
			
			// Bind order matches the column list: 1 _id, 2 trip_id, 3 name, 4 desc, 5 distance,
			// and so on up to 13 server_id, 14 dirty_flags, 15 last_sync_index and 16 guid_string.
			this.insertTrack.bindNull(1);
			this.insertTrack.bindLong(2, parentId);
			if (track.getName() != null)
				this.insertTrack.bindString(3, track.getName());
			else
				this.insertTrack.bindNull(3);
			if (track.getDescription() != null)
				this.insertTrack.bindString(4, track.getDescription());
			else
				this.insertTrack.bindNull(4);					
			this.insertTrack.bindDouble(5, track.getDistance());
			this.insertTrack.bindLong(6, track.getTotalTime());
			this.insertTrack.bindLong(7, track.getCalories());
			this.insertTrack.bindLong(8, track.getRestingTime());
			this.insertTrack.bindLong(9, track.getUnaccountedTime());
			this.insertTrack.bindDouble(10, track.getActiveDistance());
			this.insertTrack.bindLong(11, (track.isPointReductionApplied() ? 1 : 0));
			this.insertTrack.bindLong(12, (track.isToDelete() ? 1 : 0));
			this.insertTrack.bindLong(13, track.getServerId());
			this.insertTrack.bindLong(14, track.getSyncDirtyFlags());
			this.insertTrack.bindLong(15, track.getNextPointToSyncIdx());
			if (track.getGUIDString() != null)
				this.insertTrack.bindString(16, track.getGUIDString());
			else
				this.insertTrack.bindNull(16);				
			long retId = this.insertTrack.executeInsert();
			this.insertTrack.clearBindings();
			
			if (retId != -1)
			{
				track.setId((int)retId);
				track.onSavedToLocalStorage();

				// Save points
				Vector<GpsPosition> positions = track.getPositions();
				// For a brand-new track the maximum order is NULL, which reads as 0, so numbering
				// starts at 1. Example: 3 positions get orders 1, 2 and 3.
				long order = getNextOrderInTrack((int)retId);
				for (int i = 0; i < positions.size(); ++i)
				{
					insertTrackPoint(positions.elementAt(i), order++, retId);
				}
				// Marks every position as saved. With no positions the index becomes -1.
				track.setLastSavedPositionIdx(positions.size() - 1);

				// Debug
				Debug.debugWrite("SQLTM:: Track w/ id " + track.getId() + " - sid " + track.getServerId() + 
						" has been inserted to DB for trip " + parentId);

				return RESULT_CODE_INSERTED;
			}
			else
			{
				// Debug
				Debug.debugWrite("SQLTM:: Track w/ id " + track.getId() + " - sid " + track.getServerId() + 
						" could NOT be inserted to DB for trip " + parentId);
				
				return RESULT_CODE_NONE;
			}
		}		
	}
	
	// TrackPoints
	
	private final void insertTrackPoint(GpsPosition trackPoint, long order, long trackId)
	{
		// The lock covers binding, executing and clearing the shared statement.
		synchronized (insertTrackPointLock)
		{
			Debug.debugWrite("SQLTM:: insertTrackPoint track_id=" + trackId + ", order=" + order);
			if (insertTrackPoint == null)
			{
				this.insertTrackPoint = db.compileStatement("INSERT INTO " +
					"TRIP_DB4_TRACKPOINT_TABLE" +
					" ( _id," +
					"track_id," +
					"type," +
					"timestamp," +
					"latitude," +
					"longitude," +
					"altitude," +
					"speed," +
					"nav_action_id," +
					"nav_label," +
					"zoom_level," +
					"order_in_track," +
					"mode," +
					"accuracy)" + 
					" VALUES (?, ?, ?, ?, ?, " +
					"?, ?, ?, ?, ?, " + 
					"?, ?, ?, ?);");
			}
			
			
			// Parameter order: 1 _id, 2 track_id, 3 type, 4 timestamp, 5 latitude, 6 longitude, 7
			// altitude (NULL when unavailable), 8 speed, 9 nav_action_id, 10 nav_label, 11
			// zoom_level, 12 order_in_track, 13 mode, 14 accuracy.
			this.insertTrackPoint.bindNull(1);
			this.insertTrackPoint.bindLong(2, trackId);
			this.insertTrackPoint.bindLong(3, trackPoint.getType());
			GpsFixData gpsData = trackPoint.getGpsFixData();
			this.insertTrackPoint.bindLong(4, gpsData.getSystemTimestamp());
			this.insertTrackPoint.bindDouble(5, gpsData.getLatitude());
			this.insertTrackPoint.bindDouble(6, gpsData.getLongitude());
			if (gpsData.isAltitudeAvailable())
				this.insertTrackPoint.bindLong(7, Serialization.serializeDistance(gpsData.getAltitude()));
			else
				this.insertTrackPoint.bindNull(7);
			this.insertTrackPoint.bindDouble(8, gpsData.getSpeed());
			if (trackPoint.getNavAction() != null)
				this.insertTrackPoint.bindString(9, trackPoint.getNavAction());
			else
				this.insertTrackPoint.bindNull(9);
			if (trackPoint.getNavLabel() != null)
				this.insertTrackPoint.bindString(10, trackPoint.getNavLabel());
			else
				this.insertTrackPoint.bindNull(10);
			this.insertTrackPoint.bindLong(11, trackPoint.getZoomLevel());
			this.insertTrackPoint.bindLong(12, order);
			if (trackPoint.getPrecisionLocation() != null)
			{
				this.insertTrackPoint.bindLong(13, trackPoint.getPrecisionLocation().getMode());
				this.insertTrackPoint.bindDouble(14, trackPoint.getPrecisionLocation().getAccuracy());
			}
			else
			{
				this.insertTrackPoint.bindNull(13);
				this.insertTrackPoint.bindNull(14);
			}
			
	        // A failing point is logged and skipped, so one bad point does not abort the rest of
	        // the track. clearBindings runs either way.
	        try
	        {
	        	insertTrackPoint.executeInsert();
	        }
	        catch(Exception e)
	        {
	        	Log.w("SqliteTM", "Error inserting trackpoint(order="+order+") of track(id="+trackId+").");
	        	e.printStackTrace();
	        }
	        finally
	        {
				insertTrackPoint.clearBindings();
	        }
		}
	}
	
	private final long getNextOrderInTrack(int trackId)
	{
		// Example: stored orders 1 to 40 give 41. No stored points give a NULL maximum, read as 0,
		// and so 1.
		Cursor cursor = db.rawQuery("SELECT MAX(order_in_track) FROM " + "TRIP_DB4_TRACKPOINT_TABLE" +
				" WHERE " +	"track_id" + " = " +  trackId, null);
		try
		{
			if (cursor.moveToFirst())
			{
				return cursor.getLong(0) + 1;
			}
			else
			{
				return 1;
			}
		}
		finally
		{
			cursor.close();
		}
	}

	public final int updateTrack(Track track)
	{
		// The write lock keeps the positions and the saved indices consistent while rows are
		// written.
		track.writeLock();
		try
		{
			if (track.isDeletedOnWeb())
			{
				// Delete the track locally
				deleteTrack(track.getId());

				// Debug
				Debug.debugWrite("SQLTM:: Track w/ id " + track.getId() + " - sid " + track.getServerId() + 
						" was deleted on web and from local DB");
				
				return RESULT_CODE_DELETED;
			}
	
			// retEvaluated set to true means the track row update matched nothing. The result then
			// stays NONE and no points are written.
			int retStatus = RESULT_CODE_NONE;
			boolean retEvaluated = false;
			
			// Save the non-point data if needed
			if (track.needsSavingToLocalStorage())
			{
				ContentValues updateTrack = new ContentValues(30);
				if (track.needsSavingName())
				{
					if (track.getName() != null)
						updateTrack.put("name", track.getName());
					else
						updateTrack.putNull("name");
				}
				if (track.needsSavingDescription())
				{
					if (track.getDescription() != null)
						updateTrack.put("desc", track.getDescription());
					else
						updateTrack.putNull("desc");
				}
				if (track.needsSavingDistance())
					updateTrack.put("distance", track.getDistance());
				if (track.needsSavingTotalTime())
					updateTrack.put("total_time", track.getTotalTime());
				if (track.needsSavingCals())
					updateTrack.put("calories", track.getCalories());
				if (track.needsSavingRestingTime())
					updateTrack.put("resting_time", track.getRestingTime());
				if (track.needsSavingUnccntTime())
					updateTrack.put("unaccounted_time", track.getUnaccountedTime());
				if (track.needsSavingActiveDist())
					updateTrack.put("active_distance", track.getActiveDistance());
				if (track.needsSavingPntReductionAppliedFlag())
					updateTrack.put("point_deduction_applied", (track.isPointReductionApplied() ? 1 : 0));
				if (track.needsSavingToDeleteFlag())
					updateTrack.put("to_delete", (track.isToDelete() ? 1 : 0));
				if (track.needsSavingServerId())
					updateTrack.put("server_id", track.getServerId());
				if (track.needsSavingSyncDirtyFlags())
					updateTrack.put("dirty_flags", track.getSyncDirtyFlags());
				if (track.needsSavingNextPntToSyncIdx())
					updateTrack.put("last_sync_index", track.getNextPointToSyncIdx());
				if (track.needsSavingGUIDString())
				{
					if (track.getGUIDString() != null)
						updateTrack.put("guid_string", track.getGUIDString());
					else
						updateTrack.putNull("guid_string");
				}
				
				if (db.update("TRIP_DB4_TRACK_TABLE", updateTrack, "_id" + " = ?", 
						new String[]{Integer.toString(track.getId())}) > 0)
				{
					retStatus = RESULT_CODE_UPDATED;
					track.onSavedToLocalStorage();
				}
				else
				{
					// The update failed, so the points are not saved either
					retEvaluated = true;
				}
			}
	
			// Save the points if needed
			if (!retEvaluated)
			{
				// Delete old points if needed
				int deleteCount = 0;
				// When the in-memory GPS data changed, every stored point is deleted and the saved
				// index is reset to -1. The whole position list is then stored again, starting
				// from order 1.
				if (track.isGpsDataChanged())
				{
					track.setGpsDataChanged(false);
					deleteCount = deleteGpsPointsOfTrack(track.getId());
					track.setLastSavedPositionIdx(-1);
				}
	
				// Save new points
				Vector<GpsPosition> positions = track.getPositions();
				// Example: 10 positions, next index to save 7, and stored orders up to 7.
				// Positions 7, 8 and 9 are inserted as orders 8, 9 and 10, and the last saved
				// index becomes 9.
				long order = getNextOrderInTrack(track.getId());
				int counterStart = track.getNextPositionIdxToSave();
				int counterEnd = positions.size();
				for (int i = counterStart; i < counterEnd; ++i)
				{
					insertTrackPoint(positions.elementAt(i), order++, track.getId());
				}
				track.setLastSavedPositionIdx(counterEnd - 1);
				// Deleted or new points count as a change even when the track row itself was
				// unchanged.
				if (deleteCount > 0 || (counterStart < counterEnd))
				{
					retStatus = RESULT_CODE_UPDATED;
				}
	
				// Debug
				Debug.debugWrite("SQLTM:: Track w/ id " + track.getId() + " - sid " + track.getServerId() + 
						" has been updated in DB");
			}
	
			return retStatus;
		}
		finally
		{
			track.writeUnlock();
		}
	}

	public final void deleteTrack(int trackId)
	{
		db.delete("TRIP_DB4_TRACK_TABLE", 
				  "_id" + " = " + trackId,
				  null);
	}

	private final int deleteGpsPointsOfTrack(int trackId)
	{
		// Returns how many point rows were removed, which updateTrack uses to decide whether
		// anything changed.
		return db.delete("TRIP_DB4_TRACKPOINT_TABLE", 
						 "track_id" + " = " + trackId,
						 null);
	}

	/**
	 * Example: [3, 8] for trip 5 gives "trip_id = 5 AND server_id NOT IN (3, 8)". No -1 is added,
	 * so unsent tracks with server id -1 are deleted unless -1 is in the list. An empty list
	 * deletes every track of the trip.
	 */
	public final void deleteTracksNotInSet(ArrayList<Integer> serverIds, int tripId)
	{
		// First create the where phrase for the removal
		String where = "trip_id" + " = " + tripId +
					   " AND " +
					   "server_id" +
					   " NOT IN (";
		
		for (int i = 0; i < serverIds.size(); ++i)
		{
			if (i != 0)
			{
				where = where + ", ";
			}
			where = where + serverIds.get(i).toString();
		}
		where = where + ")";
		Debug.debugWrite("SQLTM:: deleteTracksNotInSet where "+where);
		
		db.delete("TRIP_DB4_TRACK_TABLE", 
				  where,
				  null);
	}

	/**
	 * Returns the server ids of the trip's dirty, undeleted tracks whose server id is not
	 * excluded.
	 */
	public final ArrayList<Integer> getModifiedTrackServerIdsNotInSet(ArrayList<Integer> tracksToExclude, int parentId)
	{
		// First create the where phrase for the query
		String where = "trip_id" + " = " + parentId +
					   " AND " +
					   "dirty_flags" +
			  		   " != 0 AND " +
			  		   "to_delete" +
			  		   " = 0 " + 
					   " AND " +
					   "server_id" +
					   " NOT IN (";
		
		for (int i = 0; i < tracksToExclude.size(); ++i)
		{
			if (i != 0)
			{
				where = where + ", ";
			}
			where = where + tracksToExclude.get(i).toString();
		}
		where = where + ")";
		Debug.debugWrite("SQLTM:: getModifiedTrackServerIdsNotInSet where "+where);

		// Get the server ids
		String querySting = "SELECT " +
				"server_id" + 
				" FROM " +
				"TRIP_DB4_TRACK_TABLE" + 
				" WHERE " + where; 
		Cursor cursor = db.rawQuery(querySting, null);
		ArrayList<Integer> retVal = new ArrayList<Integer>(cursor.getCount());
		try
		{
			while (cursor.moveToNext())
			{
				retVal.add(Integer.valueOf(cursor.getInt(0)));
			}			
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		// Return
		return retVal;
	}

	/**
	 * Server ids are matched across all trips. Matching tracks get all dirty bits and server id
	 * -1.
	 */
	public final void prepareTracksForUpload(ArrayList<Integer> serverIds)
	{
		ContentValues updateValues = new ContentValues(1);
		updateValues.put("dirty_flags", Integer.MAX_VALUE);
		updateValues.put("server_id", -1);
		
		// First create the where phrase for the update
		String where = "server_id" +
			  		   " IN (";
		for (int i = 0; i < serverIds.size(); ++i)
		{
			if (i != 0)
			{
				where = where + ", ";
			}
			where = where + serverIds.get(i).toString();
		}
		where = where + ")";
		
		db.update("TRIP_DB4_TRACK_TABLE", updateValues, where, null);
	}

	// Trips
	
	public final Object getAllTripsByTypeCursor(int act_type,int owerid)
	{
		// Returns trips of one activity and owner with flags 14 and 15 clear, newest first. The
		// caller owns the returned cursor and must close it.
		String query =  "SELECT * FROM " + "TRIP_DB4_TRIP_TABLE" + 
						" WHERE " + 
						  "activity" + " = " + act_type +
					    " AND " +
						  "owner_id" + " = " + owerid +
			    		" AND " +
			    		  "flags" + " & " + getFlag(14) + " = 0" +
			    		" AND " +
			    		  "flags" + " & " + getFlag(15) + " = 0" +
						" ORDER BY " +
						  "timestamp" + " DESC";
		return db.rawQuery(query, null);		    
	}
	
	public final Cursor getAllTripsBetweenInterval(int act_type,int owerid, long startinterval, long endinterval)
	{
		// BETWEEN includes both ends of the interval.
		String query =  "SELECT * FROM " + "TRIP_DB4_TRIP_TABLE" + 
						" WHERE " + 
						  "activity" + " = " + act_type +
					    " AND " +
						  "owner_id" + " = " + owerid +
			    		" AND " +
			    		  "flags" + " & " + getFlag(14) + " = 0" +
			    		" AND " +
			    		  "flags" + " & " + getFlag(15) + " = 0" +
		                " AND " +
		                  "timestamp" + " BETWEEN " + startinterval + " AND " + endinterval +
						" ORDER BY " +
						  "timestamp" + " DESC";
		return db.rawQuery(query, null);		        
	}
	
	public final Object getAllTripsByTypeCursorForCabelas(int ownerId)
	{
		// Defaults: sort by timestamp, descending, with flag 10 clear.
		return getAllTripsByTypeCursorForCabelas(ownerId,"timestamp",false,false);
	}

	// Trips of the given owner with their media count; cabelasMiga selects local or non-local trips
	public final Cursor getAllTripsByTypeCursorForCabelas(int ownerId,String sortByCol,boolean isAscendingOrder, boolean cabelasMiga )
	{
		// The LEFT JOIN with IFNULL gives trips without media a mediacount of 0. The last argument
		// selects trips with flag 10 set when true and clear when false. sortByCol is pasted into
		// ORDER BY T.<col>, so it must name a trip-table column.
		String query = "SELECT T._id as _id , T.name as name  , T.timestamp as timestamp "+
		",  IFNULL(P.mc , 0)  as mediacount "+
		",  T.animal_name"+
		", T.flags"+
		" FROM TRIP_DB4_TRIP_TABLE as T  "+
		" LEFT JOIN (SELECT _id, COUNT(1) AS mc, trip_id FROM TRIP_DB4_POI_TABLE WHERE  has_media=1  GROUP BY trip_id) "+
		" as P ON "+
		" T._id= P.trip_id"+
		" WHERE owner_id="+ownerId+
		" AND T.flags & "+getFlag(14)+" = 0" +
		" AND T.flags & "+getFlag(15)+" = 0"+
		" AND T.flags"+((cabelasMiga==true)?(" & "+getFlag(10) + " = "+ getFlag(10)) : (" & "+getFlag(10) + " = 0"))+
		" ORDER BY T."+sortByCol +" COLLATE NOCASE "+((isAscendingOrder)?" ASC ":" DESC");
		return db.rawQuery(query, null);		        
	}
	
	public final Cursor getMyTrips(int ownerId,String sortByCol,boolean isAscendingOrder,boolean showOnlyPromo,boolean showOnlyLocalTrips )
	{
		// showOnlyPromo picks trips with flag 15 set instead of clear, and showOnlyLocalTrips does
		// the same for flag 10. sortByCol is inserted unquoted into ORDER BY.
		String query =  "SELECT _id, name, timestamp, flags" + 
						" FROM " + "TRIP_DB4_TRIP_TABLE" + 
						" WHERE "+ "owner_id"+"="+ownerId+
						" AND " +
								  "flags" + " & " + getFlag(14) + " = 0" +
								" AND " +
								  "flags" + " & " + getFlag(15) + " = " + 
								        ((showOnlyPromo) ? (getFlag(15)) : ("0")) + 
						" AND " +
							      "flags" + ((showOnlyLocalTrips ) ?
								    (" & " + getFlag(10) + " = " + getFlag(10))
								    : " & " + getFlag(10) + " = 0") +  
								
						" ORDER BY " +
						  sortByCol+" COLLATE NOCASE "+((isAscendingOrder)?" ASC ":" DESC");
		return db.rawQuery(query, null);		        
	}

	// Trips of the given owner that belong to no team
	public final Cursor getMyTrips(int ownerId,String sortByCol,boolean isAscendingOrder,boolean showOnlyPromo )
	{
		// A null team id together with an owner restricts the result to the owner's trips that
		// belong to no team.
		return getMyTrips(Integer.valueOf(ownerId), sortByCol, isAscendingOrder, showOnlyPromo, null);
	}

	// Trips filtered by owner and/or team; with only an owner, trips without a team are returned
	public final Cursor getMyTrips(Integer ownerId,String sortByCol,boolean isAscendingOrder,boolean showOnlyPromo, Integer team_server_id )
	{
		// Examples: owner 42 with team 7 gives "owner_id=42 AND team_server_id = 7 AND flags ...".
		// Owner 42 alone gives "owner_id=42 AND (team_server_id IS NULL OR team_server_id = -1)
		// AND flags ...". Team 7 alone gives "team_server_id = 7 AND flags ...". With both null
		// only the flag tests remain.
		String query =  "SELECT _id, name, timestamp, flags" + 
						" FROM " + "TRIP_DB4_TRIP_TABLE" + 
						" WHERE "+ 
						      ((ownerId != null) ? ("owner_id"+"="+ownerId) : ("")) + 
						      ((team_server_id != null ) ? 
						      		     (((ownerId != null) ? (" AND " ) :("")) + "team_server_id" + " = " + team_server_id) 
						      	       : ((ownerId != null ) ? (" AND (team_server_id IS NULL OR team_server_id = -1)") : (""))) +  							
							   ((ownerId != null || team_server_id != null) ? " AND " : "" ) +
								  "flags" + " & " + getFlag(14) + " = 0" +
								" AND " +
								  "flags" + " & " + getFlag(15) + " = " + 
								        ((showOnlyPromo) ? (getFlag(15)) : ("0")) + 
						" ORDER BY " +
						  sortByCol+" COLLATE NOCASE "+((isAscendingOrder)?" ASC ":" DESC");
		return db.rawQuery(query, null);		        
	}

	public final Cursor getMyTripsAndTeamsTrips(int ownerId,String sortByCol,boolean isAscendingOrder, boolean showOnlyPromoTrips)
	{
		// Get all the teams for the specific user for populating the other query part
		ArrayList<Team> teamList = getTeamsForUser(ownerId);
		
		// Query the specific trips for the user/user team combinations
		StringBuilder build = new StringBuilder();
		build.append("team_server_id" + " IN (");
		if (!teamList.isEmpty())
		{
			boolean first = true;
			for (Team t : teamList)
			{
				if (first) 
					first = false;
				else 
					build.append(",");
				build.append(t.getServerId());
			}
			build.append(")");
		}
		
		String query =  "SELECT _id, name, timestamp, flags" + 
				" FROM " + "TRIP_DB4_TRIP_TABLE" + 
				" WHERE ("+ 
				      "owner_id"+"="+ownerId +
				       ((!teamList.isEmpty()) ? (" OR " + build.toString() ) : ("")) + ")" + 
				" AND " +
						  "flags" + " & " + getFlag(14) + " = 0" +
						" AND " +
						  "flags" + " & " + getFlag(15) + " = " + 
						        ((showOnlyPromoTrips) ? (getFlag(15)) : ("0")) + 
				" ORDER BY " +
				  sortByCol+" COLLATE NOCASE "+((isAscendingOrder)?" ASC ":" DESC");
		return db.rawQuery(query, null);
	}
	
	public final Cursor getHuntingTrips(int owerid,String sortByCol,boolean isAscendingOrder,boolean bcabelasFlavour )
	{
		// Same shape as the media-count query above, restricted to ActivityManager.HUNTING_ID and
		// also returning the activity column.
		String query = "SELECT T._id as _id , T.name as name  , T.timestamp as timestamp "+
		",  IFNULL(P.mc , 0)  as mediacount "+
		",  T.animal_name"+
		", T.activity"+
		", T.flags"+
		" FROM TRIP_DB4_TRIP_TABLE as T  "+
		" LEFT JOIN (SELECT _id, COUNT(1) AS mc, trip_id FROM TRIP_DB4_POI_TABLE WHERE  has_media=1  GROUP BY trip_id) "+
		" as P ON "+
		" T._id= P.trip_id"+
		" WHERE owner_id="+owerid+
		" AND T.flags & "+getFlag(14)+" = 0" +
		" AND T.flags & "+getFlag(15)+" = 0" +
		" AND T.flags"+((bcabelasFlavour==true) ? (" & "+getFlag(10) + " = "+ getFlag(10)) : (" & "+getFlag(10) + " = 0")) + 
		" AND T.activity = "+ActivityManager.HUNTING_ID+
		" ORDER BY T."+sortByCol +" COLLATE NOCASE "+((isAscendingOrder)?" ASC ":" DESC");
		return db.rawQuery(query, null);		        
	}
	
	public final Cursor getFishingTrips(int ownerid,String sortByCol,boolean isAscendingOrder, boolean showOnlyLocalTrips )
	{
		// Returns trips of one owner with activity ActivityManager.FISHING_ID and flag 14 clear,
		// with flag 10 chosen by showOnlyLocalTrips. Flag 15 is not tested here.
		String query =  "SELECT _id, name, timestamp, flags" + 
		          " FROM " + "TRIP_DB4_TRIP_TABLE" + 
				  " WHERE "+"owner_id"+"="+ownerid+
				   " AND " +
			      "activity"+" = "+ActivityManager.FISHING_ID +
			      " AND " + 
			          "flags" + " & " + getFlag(14) + " = 0" +
			      " AND " +
						  "flags" + ((showOnlyLocalTrips) ?
						        (" & " + getFlag(10) + " = " + getFlag(10))
						        : " & " + getFlag(10) + " = 0") + 
			      " ORDER BY " +
				  sortByCol+" COLLATE NOCASE "+((isAscendingOrder)?" ASC ":" DESC");
		                
	  return db.rawQuery(query, null);		
	}

	public final Bitmap getThumbnail(long id)
	{
		// The join yields a row only while the POI still exists. A NULL blob or undecodable data
		// is caught by the Throwable handler and logged, giving null.
		Cursor cursor = db.rawQuery("SELECT t.* FROM " + "TRIP_DB_THUMBNAIL_TABLE" + " AS t, " + "TRIP_DB4_POI_TABLE" + " AS p WHERE p." + "_id" + " = " + id + " AND p." + "_id" + " = t." + "poi_id", null);

		Bitmap retval = null;
		try
		{
			if (cursor.moveToFirst())
			{
				int pos = cursor.getColumnIndex("thumbnail");
				byte[] buf = cursor.getBlob(pos);
				retval = BitmapFactory.decodeByteArray(buf, 0, buf.length);
			}
		}
		catch (Throwable e)
		{
			Log.w("SqliteTM>getThumbnail", "Error retrieving from db: " + e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return retval;
	}

	/*
	 * Loads trips, POIs, tracks and trackpoints from SQLite. SQL is built by concatenating numeric
	 * values only, and most row reads use fixed column indices.
	 */
	// @formatter:off

	public final Cursor getMediaFishingTrips(final int ownerId, final boolean ascending) {
		// Returns the owner's fishing trips with flags 14 and 10 clear that have at least one POI
		// with media. The caller closes the cursor.
		final String sqlMediaFishingTrips = 
			"SELECT _id, name, timestamp" +
			" FROM TRIP_DB4_TRIP_TABLE" +
			" WHERE owner_id=" + ownerId + // limit query by owner
				" AND activity = " + ActivityManager.FISHING_ID +  // 10 is ID for Fishing
				" AND flags & " + getFlag(14) + " = 0" +
				" AND flags & " + getFlag(10) + " = 0" +
				" AND _id IN " + "(" + "SELECT trip_id" +
					" FROM TRIP_DB4_POI_TABLE" +
					" WHERE has_media = 1)" +
			" ORDER BY timestamp" + (ascending ? " ASC" : " DESC");
		final Cursor cursor = db.rawQuery(sqlMediaFishingTrips, null);
		return cursor;
	}
	
	public final int getTripIdByProductId(final int product_id){
		final String sqlTripByProductId = 
			"SELECT _id " +
					"FROM TRIP_DB4_TRIP_TABLE " +
					"WHERE product_id=" + product_id;

		// If several trips share one product, the first row returned wins. Returns -1 when there
		// is none.
		final Cursor cursor = db.rawQuery(sqlTripByProductId, null);
		int trip_id = -1;
		if (cursor.moveToFirst())
			trip_id = cursor.getInt(cursor.getColumnIndex("_id"));
		
		cursor.close();
		
		return trip_id;
	}
	
	public final int getTripProductIdByTripId(final int trip_id){
		final String sqlTripByProductId = 
			"SELECT product_id " +
					"FROM TRIP_DB4_TRIP_TABLE " +
					"WHERE _id = " + trip_id;

		final Cursor cursor = db.rawQuery(sqlTripByProductId, null);
		// Returns 0 when the trip does not exist.
		int productId = 0;
		if (cursor.moveToFirst())
			productId = cursor.getInt(0);
		
		cursor.close();
		
		return productId;
	}
	
	public void dumpAllTrips(){
		final String sql = "SELECT * FROM TRIP_DB4_TRIP_TABLE";
		Cursor c = db.rawQuery(sql, null);
		try {
			while(c.moveToNext()){
				System.out.print("dumpAllTrips: ID:" + c.getInt(c.getColumnIndex("_id")));
				System.out.print(" USER:" + c.getInt(c.getColumnIndex("owner_id")));
				System.out.print(" SERVER_ID:" + c.getInt(c.getColumnIndex("server_id")));
				System.out.println(" PRODUCT_ID:" + c.getInt(c.getColumnIndex("product_id")));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public final Trip retrieveTrip(Trip src, final int trip_id, final boolean metadata_only, final boolean skip_rec_manager_trip) {
		// Returns src unchanged when it already has the requested detail level and its update
		// timestamp equals the stored one, which avoids a reload. Otherwise it fills src or a new
		// Trip from the row and, unless metadata_only is set, reloads POIs, routes, tracks and
		// custom maps. With no row and no src, the result is null.
		long updateTimeStampFromDb = 0;
		final Cursor updateTimeStampCur = db.rawQuery("SELECT update_timestamp FROM TRIP_DB4_TRIP_TABLE WHERE _id = " + trip_id, null);
		try {
			final boolean isTripTimeStampFound = updateTimeStampCur.moveToFirst();
			if (isTripTimeStampFound) {
				updateTimeStampFromDb = updateTimeStampCur.getLong(0);
			}

			if ((src != null) && (src.isMetaDataOnly() == metadata_only)) {
				if (isTripTimeStampFound && (src.getUpdateTimestamp() == updateTimeStampFromDb)) {
					return src;
				}
			}

			// The trip currently being recorded is used as the target object; if it is not stored yet it is returned as is
			final Trip trip_from_rm;
			// Example: with skip false, no src, and id 12 belonging to the recording trip. If row
			// 12 exists, the recording trip object is refreshed in place. If not, it is returned
			// as is, because it has not been stored yet.
			if (!skip_rec_manager_trip) {
				trip_from_rm = WelvavexBaseApplication.getInstance().getInMemRecordingTrip();
				if (src == null) {
					if (trip_from_rm != null) {
						if (trip_id == trip_from_rm.getId()) {
							if (isTripTimeStampFound) {
								src = trip_from_rm;
							} else {
								return trip_from_rm;
							}
						}
					}
				}
			}
		} finally {
			if (updateTimeStampCur != null) {
				updateTimeStampCur.close();
			}
		}

		// The timestamp cursor is already closed. This second query reads every column.
		final String sqlTrip = "SELECT * FROM TRIP_DB4_TRIP_TABLE WHERE _id = " + trip_id;
		final Cursor cursor = db.rawQuery(sqlTrip, null);
		try {
			if (cursor.moveToFirst()) {
				// colIndex walks the trip columns from 1: flags, server_id, owner_id, timestamp,
				// name, summary, activity, total_distance, total_time, resting_time,
				// unaccounted_time, elevation_gain, elevation_loss, calories, trail_head, desc,
				// trail-head latitude and longitude, active_distance, dirty_flags, revision_num,
				// animal_name, product_id, update_timestamp and team_server_id. The table must
				// keep this order.
				int colIndex = 1;

				boolean trip_created = false;
				if (src == null) {
					trip_created = true;
					src = new Trip();
					src.setId(trip_id);
					src.setIndexId(trip_id);
				} else {
					// A passed-in Trip may be shared, so it is write-locked while its fields and
					// children are replaced. A new Trip needs no lock.
					src.writeLock();
				}

				try {
					src.setFlags(cursor.getInt(colIndex++));
					src.setServerId(cursor.getInt(colIndex++));
					src.setServerOwnerId(cursor.getInt(colIndex++));
					src.setTimeStamp(cursor.getLong(colIndex++));
					src.setName(cursor.getString(colIndex++));
					src.setSummary(cursor.getString(colIndex++));
					src.setActivity(ActivityManager.getActivityById(cursor.getInt(colIndex++)));
					src.setTotalDistance(cursor.getDouble(colIndex++));
					// Max speed comes from the trip's track points through a separate query, not
					// from a trip column, so colIndex is not advanced for it.
					src.setMaxSpeed(getMaxSpeed(trip_id));
					src.setTotalTime(cursor.getInt(colIndex++));
					src.setRestingTime(cursor.getInt(colIndex++));
					src.setUnaccountedTime(cursor.getInt(colIndex++));
					src.setElevationGain((float) Serialization.deserializeDistance(cursor.getInt(colIndex++)));
					src.setElevationLoss((float) Serialization.deserializeDistance(cursor.getInt(colIndex++)));
					src.setCalories(cursor.getInt(colIndex++));
					src.setTrailHead(cursor.getString(colIndex++));
					src.setDescription(cursor.getString(colIndex++));
					src.setTrailHeadLatitude(cursor.getDouble(colIndex++));
					src.setTrailHeadLongitude(cursor.getDouble(colIndex++));
					src.setActiveDistance(cursor.getDouble(colIndex++));

					src.setSyncDirtyFlags(cursor.getInt(colIndex++));
					src.setRevisionNumber(cursor.getInt(colIndex++));

					src.setAnimalName(cursor.getString(colIndex++));
					src.setProductId(cursor.getInt(colIndex++));
					src.setUpdateTimestamp(cursor.getLong(colIndex++));
					// A NULL team becomes -1. colIndex advances in both branches, so any later
					// column keeps its position.
					if (!cursor.isNull(colIndex)) {
						src.setOwningTeamServerId(cursor.getInt(colIndex++), false);
					} else {
						src.setOwningTeamServerId(-1, false);
						colIndex++; // increment so we don't forget to change static index later on
					}

					src.calculateActiveTime();
					// ___________ sub tables ___________
					if (!metadata_only) {
						// refresh points of interest
						inflatePOIs(src, true);
						// refresh route
						inflateRoute(src, true);
						// refresh tracks
						inflateTracks(src, true);

						inflateCustomMaps(src, true);
						// Relative stats are computed only after every child collection has been
						// loaded.
						src.calculateRelativeStats();
					}

					src.onInflatedFromLocalStorage();
				} finally {
					if (!trip_created) {
						src.writeUnlock();
					}
				}
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return src;
	}

	/**
	 * Initializes POIs from SQLite data base
	 * 
	 * @param src
	 *            Trip object that should get POIs
	 * @param add_to_delete
	 *            Whether records that are marked as "to be deleted" should be loaded too
	 */ 
	private final void inflatePOIs(final Trip src, final boolean add_to_delete) {
		// Loads the trip's POIs with their media and precision locations, reusing POI objects
		// already in the trip by id. add_to_delete decides whether rows marked for deletion are
		// loaded.
		src.invalidatePois();

		String sqlPOIs = "SELECT * FROM TRIP_DB4_POI_TABLE WHERE trip_id = " + src.getId();
		if (!add_to_delete) {
			sqlPOIs += " AND to_delete = 0"; // select only records whose to_delete flag is zero
		}

		final Cursor cursor = db.rawQuery(sqlPOIs, null);
		while (cursor.moveToNext()) {
			final int poi_id = cursor.getInt(0); // column 0 - _id

			PointOfInterest poi = src.findPoiWithId(poi_id);
			boolean poi_just_created = false;

			if (poi == null) {
				poi = new PointOfInterest();
				poi.setId(poi_id);
				poi_just_created = true;
			} else {
				poi.writeLock();
				poi.setValid(true);
			}
			try {
				// Positions match insertPoi's column list: 2 server_id, 3 timestamp, 4 latitude, 5
				// longitude, 6 altitude, 7 order_in_trip, 8 name, 9 desc, 10 to 17 media fields,
				// 19 poi_type, 20 subtype, 21 to_delete, 22 dirty_flags, 23 dirty_flags_media, 24
				// flags, 25 mode, 26 accuracy, 27 guid_string.
				poi.setServerId(cursor.getInt(2));
				final long timestamp = cursor.getLong(3);
				poi.setTimestamp(timestamp);
				poi.setLatitude(cursor.getDouble(4));
				poi.setLongitude(cursor.getDouble(5));
				if (!cursor.isNull(6)) {
					poi.setAltitude((float) Serialization.deserializeDistance(cursor.getInt(6)));
				}

				poi.setOrderInTrip(cursor.getInt(7));
				poi.setName(cursor.getString(8));
				poi.setDescription(cursor.getString(9));

				// ========================================================================================================
				// media
				// ========================================================================================================
				if (cursor.getInt(cursor.getColumnIndex("has_media")) == 1) {
					// Incremented once for every row with media that this call reads.
					src.incrementMediaCount();
					final Media media = new Media();

					media.setServerId(cursor.getInt(10));
					media.setAuthor(cursor.getString(11));
					media.setType(cursor.getString(12));
					media.setContentType(cursor.getString(13));
					media.setCopyright(cursor.getString(14));
					media.setTimestamp(timestamp);
					media.setFilename(cursor.getString(15));
					media.setSize(cursor.getInt(16));
					media.setYouTubeMediaID(cursor.getString(17));
					media.setPoiId(poi_id);
					media.onInflatedFromLocalStorage();
					poi.setMedia(media);
				}
				// ========================================================================================================
				// media
				// ========================================================================================================

				poi.setType(cursor.getInt(19));
				poi.setSubType(cursor.getInt(20));
				poi.setToDelete(cursor.getInt(21) == 1);
				poi.setSyncDirtyFlags(cursor.getInt(22));
				if (poi.getMedia() != null) {
					poi.getMedia().setSyncDirtyFlags(cursor.getInt(23));
				}
				poi.setFlags(cursor.getInt(24));

				// An existing PrecisionLocation object is updated instead of creating a new one
				int ix = 25; // column index of precision location mode
				// A NULL mode means no precision location, and any PrecisionLocation the POI
				// already has is left untouched.
				if (!cursor.isNull(ix)) {
					final int precision_location_mode = cursor.getInt(ix++);

					// a missing accuracy value is loaded as NaN
					final int precision_location_accuracy_field_idx = ix;
					final boolean had_precision_location_accuracy_value = !cursor.isNull(ix);

					PrecisionLocation precision_location = poi.getPrecisionLocation();
					if (precision_location == null) {
						final double latitude = poi.getLatitude();
						final double longitude = poi.getLongitude();
						final double precision_location_accuracy_value = had_precision_location_accuracy_value ? cursor
								.getDouble(precision_location_accuracy_field_idx) : Double.NaN;
						// A POI with no pending sync changes passes true as the last constructor
						// argument.
						final boolean precision_location_from_point = poi.getSyncDirtyFlags() == 0;

						precision_location = new PrecisionLocation(latitude, longitude, precision_location_mode, precision_location_accuracy_value, precision_location_from_point);
						poi.setPrecisionLocation(precision_location);
					} else {
						precision_location.setLatitude(poi.getLatitude(), false);
						precision_location.setLongitude(poi.getLongitude(), false);
						precision_location.setMode(precision_location_mode, false);

						precision_location.setAccuracy(had_precision_location_accuracy_value ? cursor
								.getDouble(precision_location_accuracy_field_idx) : Double.NaN, false);
					}
					precision_location.onInflatedFromLocalStorage();
				}

				// column index of the GUID
				if (!cursor.isNull(27)) {
					poi.setGUIDString(cursor.getString(27));
				}
				poi.onInflatedFromLocalStorage();

				// only newly created POIs are added to the trip's collections
				if (poi_just_created) {
					if (!poi.isToDelete()) {
						src.getPoints().addElement(poi);
					} else {
						src.getToDeletePoints().addElement(poi);
					}
				}
			} finally {
				if (!poi_just_created) {
					poi.writeUnlock();
				}
			}
		}
		cursor.close();

		src.removeInvalidPois();
	}

	/**
	 * Initializes tracks for the current trip. This is a long operation, because it results in DB queries.
	 * 
	 * @param src
	 *            Trip object that is initialized
	 * @param add_to_delete
	 *            When set to true, tracks marked as "to be deleted" are loaded too.
	 */
	private final void inflateTracks(final Trip src, final boolean add_to_delete) {
		// Loads the trip's tracks and their points, reusing Track objects already in the trip by
		// id. Tracks whose rows are gone are removed at the end.
		src.invalidateTracks();

		String sqlTracks = "SELECT * FROM TRIP_DB4_TRACK_TABLE WHERE trip_id = " + src.getId();
		if (!add_to_delete) {
			sqlTracks += " AND to_delete = 0"; // select only records whose to_delete flag is zero
		}

		final Cursor cursor = db.rawQuery(sqlTracks, null);
		Track track;
		

		while (cursor.moveToNext()) {
			final int track_id = cursor.getInt(0);

			track = src.findTrackWithId(track_id);
			boolean track_just_created = false;

			if (track == null) {
				track = new Track();
				track.setId(track_id);
				track_just_created = true;
			} else {
				track.writeLock();
				track.setValid(true);
			}

			try {
				// Positions 2 to 14 are the ones getTrack reads. Position 15 is not read here, and
				// the GUID comes from 16.
				track.setName(cursor.getString(2));
				track.setDescription(cursor.getString(3));
				track.setDistance(cursor.getDouble(4));

				track.setTotalTime(cursor.getInt(5));
				track.setCalories(cursor.getInt(6));
				track.setRestingTime(cursor.getInt(7));
				track.setUnaccountedTime(cursor.getInt(8));
				track.setActiveDistance(cursor.getDouble(9));

				track.setPointReductionApplied(cursor.getInt(10) == 1);

				track.setToDelete(cursor.getInt(11) == 1);
				track.setServerId(cursor.getInt(12));
				track.setSyncDirtyFlags(cursor.getInt(13));
				track.setNextPointToSyncIdx(cursor.getInt(14));

				if (!cursor.isNull(16)) {
					track.setGUIDString(cursor.getString(16));
				}

				// ---------- init track points ---------
				inflateTrackPoints(track, track_id, !track_just_created);
				track.calculateActiveTime();
				track.onInflatedFromLocalStorage();

				// only newly created tracks are added to the trip
				if (track_just_created) {
					if (!track.isToDelete()) {
						src.addTrack(track, false);
					} else {
						src.addToDeleteTrack(track);
					}
				}
			} finally {
				if (!track_just_created) {
					track.writeUnlock();
				}
			}
		} // while (cursor.moveToNext())
		cursor.close();

		src.removeInvalidTracks();
	}

	/**
	 * Initializes trackpoint collection for a particular track.
	 * 
	 * @param track
	 *            Current track object
	 * @param track_id
	 *            Is an ID of a given track.
	 * @param trip_to_be_reinitialized
	 *            True if the track already existed; its positions that are not saved yet are kept
	 */
	private final void inflateTrackPoints(final Track track, final int track_id, final boolean trip_to_be_reinitialized) {
		// Ordering by order_in_track rebuilds the positions in recorded order.
		final String sqlTrackPoints = "SELECT * FROM TRIP_DB4_TRACKPOINT_TABLE WHERE track_id=" + track_id + " ORDER BY order_in_track ASC";
		final Cursor c_tpt = db.rawQuery(sqlTrackPoints, null);

		// backup of positions that are not saved to the database yet
		Vector new_positions = null;

		if (trip_to_be_reinitialized) {
			track.writeLock();
		}

		try {
			// Example: a track holds 7 positions, of which 5 are saved, and the table holds those
			// 5. The 2 unsaved positions are set aside and the list is rebuilt from the 5 rows.
			// The last saved index becomes 4, and the 2 are appended again so the next updateTrack
			// writes them.
			final boolean new_positions_to_backup = trip_to_be_reinitialized;
			if (new_positions_to_backup) {
				new_positions = new Vector();

				Vector positions = track.getPositions();
				final int count = positions.size();
				for (int idx = track.getNextPositionIdxToSave(); idx < count; idx++) {
					new_positions.add(positions.elementAt(idx));
				}

				track.clearPositions();
			}

			int field_index = 2;
			while (c_tpt.moveToNext()) {
				// Values are read by position into the named locals, starting at 2:
				// order_in_track, timestamp, latitude, longitude, provider, speed, nav action, nav
				// label and zoom level. Position 11 is read and discarded, and 12 and 13 hold mode
				// and accuracy.
				field_index = 2;

				final int order_in_track = c_tpt.getInt(field_index++);
				final long timestamp = c_tpt.getLong(field_index++);
				final double latitude = c_tpt.getDouble(field_index++);
				final double longitude = c_tpt.getDouble(field_index++);
				final int provider = c_tpt.getInt(field_index++);
				final double speed = c_tpt.getDouble(field_index++);
				final String nav_action = c_tpt.getString(field_index++);
				final String nav_label = c_tpt.getString(field_index++);
				final int mapZoomLevel = c_tpt.getInt(field_index++);
				c_tpt.getInt(field_index++); // column is saved on database but never sent to this layer

				// The value read as provider goes through deserializeDistance, the inverse of how
				// insertTrackPoint stores altitude.
				GpsFixData fix = GpsFixData.create(latitude, longitude, (float) Serialization.deserializeDistance(provider), speed, timestamp);
				GpsPosition position = new GpsPosition(fix, order_in_track);
				position.setNavAction(nav_action);
				position.setNavLabel(nav_label);
				position.setZoomLevel(mapZoomLevel);

				// A NULL mode leaves the position without a PrecisionLocation, and a NULL accuracy
				// becomes NaN.
				if (!c_tpt.isNull(field_index)) {
					final int precision_location_mode = c_tpt.getInt(field_index++);
					position.setPrecisionLocation(new PrecisionLocation(latitude, longitude, precision_location_mode,
							c_tpt.isNull(field_index) ? Double.NaN : c_tpt.getDouble(field_index), true));
				}

				track.addPosition(position, false, false, false);
			}

			track.setLastSavedPositionIdx(track.getPositions().size() - 1);

			if (new_positions_to_backup) {
				for (Enumeration en = new_positions.elements(); en.hasMoreElements();) {
					track.addPosition((GpsPosition) en.nextElement(), false, false, false);
				}
			}
		} finally {
			if (trip_to_be_reinitialized) {
				track.writeUnlock();
			}
		}

		c_tpt.close();
	}

	/**
	 * Constructs a specific bit for an integer that is used as a bit mask
	 * 
	 * @param nth_bit
	 *            Index of the bit
	 * @return Integer that has the given bit set to 1
	 */
	public static final int getFlag(final int nth_bit) {
		// Example: getFlag(14) gives 16384 and getFlag(0) gives 1, so "flags & 16384 = 0" tests
		// that bit 14 is clear. When pow returns the exact power, the int cast keeps it exact up
		// to bit 30.
		return (int) MathUtil.pow(2.0, nth_bit);
	}

	/**
	 * Retrieves the maximum speed based on a given trip ID
	 * 
	 * @param trip_id
	 *            ID of the trip
	 * @return Maximum speed of the trip
	 */
	private double getMaxSpeed(int trip_id) {
		// Takes the MAX over the points of the trip's undeleted tracks. With no points the
		// aggregate is NULL and reads as 0.
		String sqlMaxSpeed = "SELECT MAX(speed) FROM TRIP_DB4_TRACKPOINT_TABLE, TRIP_DB4_TRACK_TABLE WHERE TRIP_DB4_TRACKPOINT_TABLE.track_id = TRIP_DB4_TRACK_TABLE._id AND TRIP_DB4_TRACK_TABLE.to_delete = 0 AND TRIP_DB4_TRACK_TABLE.trip_id = " + trip_id;
		Cursor c = db.rawQuery(sqlMaxSpeed, null);
		double speed = 0;
		if (c.moveToFirst())
			speed = c.getDouble(0);
		c.close();
		return speed;
	}

	/**
	 * Every figure sums trips of one activity and owner whose timestamp lies in the inclusive
	 * interval and whose flag 14 is clear. Example for TIME_ACTIVE: total 3600 s, resting 600 s
	 * and unaccounted 300 s give 3600 - 600 - 300 = 2700.
	 */
	public double getStat(int stat, int type, int owner, long startTime, long stopTime) {
		double value = 0;
		switch (stat) {
		/**
		 * Here we receive totalDistance from DB
		 */
		case DIST_TOTAL_STAT_ID: // total distance
			return getTotalDistanceAtTimeInterval(type, owner, startTime, stopTime);

		/**
		 * Here we receive activeDistance from DB
		 */
		case DIST_ACTIVE_STAT_ID: // active distance
			return getActiveDistanceAtTimeInterval(type, owner, startTime, stopTime);
		case TIME_TOTAL_STAT_ID: // total time
			int totalTime = getTotalTimeAtTimeInterval(type, owner, startTime, stopTime);
			value = totalTime;
			break;
		case TIME_ACTIVE_STAT_ID: // active time
			int activeTime = getTotalTimeAtTimeInterval(type, owner, startTime, stopTime) - getTotalRestingTimeAtTimeInterval(type, owner, startTime, stopTime) - getTotalUnaccTimeAtTimeInterval(type, owner, startTime, stopTime);
			value = activeTime;
			break;
		case TIME_RESTING_STAT_ID: // total resting time
			int totalRestingTime = getTotalRestingTimeAtTimeInterval(type, owner, startTime, stopTime);
			value = totalRestingTime;
			break;
		case CAL_TOTAL_STAT_ID: // total calories
			int calories = getTotalCaloriesAtTimeInterval(type, owner, startTime, stopTime);
			value = calories;
			break;
		case SPEED_AVG_STAT_ID: // average speed
			// Average speed divides the active distance in kilometres by the active time in hours.
			// Example: 13500 metres over 2700 s gives 13.5 / 0.75 = 18.
			return getAvgSpeedAtTimeInterval(type, owner, startTime, stopTime);
		case 8: // climb rate, currently reported as the total elevation gain
			if (getAvgSpeedAtTimeInterval(type, owner, startTime, stopTime) != 0) {
				getAvgSpeedAtTimeInterval(type, owner, startTime, stopTime);
				value = getTotalElevGainAtTimeInterval(type, owner, startTime, stopTime);
			} else {
				value = getTotalElevGainAtTimeInterval(type, owner, startTime, stopTime);
			}
			break;
		case GAIN_TOTAL_STAT_ID: // total elevation gain
			int totalElevationGain = getTotalElevGainAtTimeInterval(type, owner, startTime, stopTime);
			value = totalElevationGain;
			break;
		case LOSS_TOTAL_STAT_ID: // total elevation loss
			int totalElevationLoss = getTotalElevLossAtTimeInterval(type, owner, startTime, stopTime);
			value = totalElevationLoss;
			break;
		case 11: // total number of outings
			int totalNumberOfOutings = getNumOfTripsAtInterval(type, owner, startTime, stopTime);
			value = totalNumberOfOutings;
			break;
		case RACE_WON_STAT_ID: // number of races won
			int numberOfRacesWon = getRaceWonCountAtInterval(type, owner, startTime, stopTime);
			value = numberOfRacesWon;
			break;
		case RACE_LOST_STAT_ID: // number of races lost
			int numberOfRacesLost = getRaceLostCountAtInterval(type, owner, startTime, stopTime);
			value = numberOfRacesLost;
			break;
		default:
			break;

		}

		return value;
	}

	/**
	 * Loads only the POIs not marked for deletion into a throwaway Trip that carries just the id,
	 * and returns its point list.
	 */
	public AdvancedVector getPois(int trip_id) {
		Trip trip = new Trip();
		trip.setId(trip_id);
		inflatePOIs(trip, false);
		return trip.getPoints();
	}

	/*******************************************************************************
	 **********************************************************************************
	 ************* TRIPSTATS
	 **********************************************************************************
	 ***********************************************************************************/
	private double getTotalDistanceAtTimeInterval(final int type, final int owner, final long startTime, final long stopTime) {
		// SUM over no rows is NULL, which reads as 0.0, so an empty interval gives 0.
		final String sqlTotalDistance =	"SELECT SUM(total_distance) " +
				"FROM TRIP_DB4_TRIP_TABLE " +
				"WHERE timestamp BETWEEN " + startTime + " AND " + stopTime + " " +
					"AND activity = " + type + " " +
					"AND owner_id = " + owner + " " +
					"AND flags & " + getFlag(14) + " = 0";
		final Cursor cursor = db.rawQuery(sqlTotalDistance, null);
		double totalDist = 0.0;
		if (cursor.moveToFirst()) {
			totalDist = cursor.getDouble(0);
		}
		cursor.close();
		return totalDist;
	}

	private double getActiveDistanceAtTimeInterval(final int type, final int owner, final long startTime, final long stopTime) {

		final String sqlActiveDistance = "SELECT SUM(active_distance) " + "FROM TRIP_DB4_TRIP_TABLE " + "WHERE timestamp BETWEEN " + startTime + " AND " + stopTime + " AND activity = " + type + " AND owner_id = " + owner + " AND flags & " + getFlag(14) + " = 0";
		final Cursor cursor = db.rawQuery(sqlActiveDistance, null);
		double totalActiveDist = 0.0;
		if (cursor.moveToFirst()) {
			totalActiveDist = cursor.getDouble(0);
		}
		cursor.close();
		return totalActiveDist;
	}

	private int getTotalTimeAtTimeInterval(final int type, final int owner, final long startTime, final long stopTime) {
		final String sqlTotalTime = "SELECT SUM(total_time) " + "FROM TRIP_DB4_TRIP_TABLE " + "WHERE timestamp BETWEEN " + startTime + " AND " + stopTime + " AND activity = " + type + " AND owner_id = " + owner + " AND flags & " + getFlag(14) + " = 0";
		final Cursor cursor = db.rawQuery(sqlTotalTime, null);
		int totalTime = 0;
		if (cursor.moveToFirst()) {
			totalTime = cursor.getInt(0);
		}
		cursor.close();
		return totalTime;
	}

	private int getTotalRestingTimeAtTimeInterval(final int type, final int owner, final long startTime, final long stopTime) {
		final String sqlTotalRestingTime = "SELECT SUM(resting_time) " + "FROM TRIP_DB4_TRIP_TABLE " + "WHERE timestamp BETWEEN " + startTime + " AND " + stopTime + " AND activity = " + type + " AND owner_id = " + owner + " AND flags & " + getFlag(14) + " = 0";
		final Cursor cursor = db.rawQuery(sqlTotalRestingTime, null);
		int totalTime = 0;
		if (cursor.moveToFirst()) {
			totalTime = cursor.getInt(0);
		}
		cursor.close();
		return totalTime;
	}

	private int getTotalUnaccTimeAtTimeInterval(final int type, final int owner, final long startTime, final long stopTime) {
		final String sqlTotalUnaccTime = "SELECT SUM(unaccounted_time) " + "FROM TRIP_DB4_TRIP_TABLE " + "WHERE timestamp BETWEEN " + startTime + " AND " + stopTime + " AND activity = " + type + " AND owner_id = " + owner + " AND flags & " + getFlag(14) + " = 0";
		final Cursor cursor = db.rawQuery(sqlTotalUnaccTime, null);
		int totalTime = 0;
		if (cursor.moveToFirst()) {
			totalTime = cursor.getInt(0);
		}
		cursor.close();
		return totalTime;
	}

	private int getTotalCaloriesAtTimeInterval(final int type, final int owner, final long startTime, final long stopTime) {
		final String sqlTotalCalories = "SELECT SUM(calories) " + "FROM TRIP_DB4_TRIP_TABLE " + "WHERE timestamp BETWEEN " + startTime + " AND " + stopTime + " AND activity = " + type + " AND owner_id = " + owner + " AND flags & " + getFlag(14) + " = 0";
		final Cursor cursor = db.rawQuery(sqlTotalCalories, null);
		int totalCal = 0;
		if (cursor.moveToFirst()) {
			totalCal = cursor.getInt(0);
		}
		cursor.close();
		return totalCal;
	}

	/**
	 * getStat is entered again for the active time. TIME_ACTIVE is computed from its own sums, so
	 * that call does not come back here.
	 */
	private double getAvgSpeedAtTimeInterval(final int type, final int owner, final long startTime, final long stopTime) {
		final double distKm = getActiveDistanceAtTimeInterval(type, owner, startTime, stopTime) / 1000.0; // metres to kilometres
		final double totTimeHr = (getStat(TIME_ACTIVE_STAT_ID, type, owner, startTime, stopTime) / 3600.0); // active time in hours
		if (totTimeHr != 0) {
			return distKm / totTimeHr;
		} else {
			return 0.0;
		}
	}

	private int getTotalElevGainAtTimeInterval(final int type, final int owner, final long startTime, final long stopTime) {
		// Sums the stored serialized values without deserializeDistance, so the result is in the
		// stored integer units rather than the float a Trip holds.
		final String sqlTotalElevGain = "SELECT SUM(elevation_gain) " + "FROM TRIP_DB4_TRIP_TABLE " + "WHERE timestamp BETWEEN " + startTime + " AND " + stopTime + " AND activity = " + type + " AND owner_id = " + owner + " AND flags & " + getFlag(14) + " = 0";
		final Cursor cursor = db.rawQuery(sqlTotalElevGain, null);
		int totalElevGain = 0;
		if (cursor.moveToFirst()) {
			totalElevGain = cursor.getInt(0);
		}

		cursor.close();
		return totalElevGain;
	}

	// @formatter:on

    private int getTotalElevLossAtTimeInterval (int activityId, int actAsServerId, long startInterval, long endInterval) {
        int totalElevationLoss = 0;
        Cursor tripCursor = null;
        tripCursor = db.rawQuery("SELECT SUM(elevation_loss) FROM TRIP_DB4_TRIP_TABLE"
                + " WHERE timestamp"
                + " BETWEEN " + startInterval + " AND " + endInterval
                + " AND activity = " + activityId + " AND owner_id = " + actAsServerId
                + " AND flags & " + getFlag(14) + " = 0", null);
        if (tripCursor.moveToFirst()) {
            totalElevationLoss = tripCursor.getInt(0);
        }
        tripCursor.close();
        return totalElevationLoss;
    }

    private int getNumOfTripsAtInterval (int activityId, int actAsServerId, long startInterval, long endInterval) {
        int numOfTrips = 0;
        Cursor tripCursor = null;
        tripCursor = db.rawQuery("SELECT COUNT(*) FROM TRIP_DB4_TRIP_TABLE"
                + " WHERE timestamp"
                + " BETWEEN " + startInterval + " AND " + endInterval
                + " AND activity = " + activityId + " AND owner_id = " + actAsServerId
                + " AND flags & " + getFlag(14) + " = 0", null);
        if (tripCursor.moveToFirst()) {
            numOfTrips = tripCursor.getInt(0);
        }
        tripCursor.close();
        return numOfTrips;
    }

    /**
     * A race counts as won when bits 8 and 9 are both set. getRaceLostCountAtInterval counts bit 8
     * set with bit 9 clear.
     */
    private int getRaceWonCountAtInterval (int activityId, int actAsServerId, long startInterval, long endInterval) {
        int wonCount = 0;
        Cursor tripCursor = null;
        int flag = getFlag(8);
        int flag1 = getFlag(9);
        tripCursor = db.rawQuery("SELECT COUNT(*) FROM TRIP_DB4_TRIP_TABLE"
                + " WHERE timestamp"
                + " BETWEEN " + startInterval + " AND " + endInterval
                + " AND activity = " + activityId + " AND owner_id = " + actAsServerId
                + " AND flags & " + getFlag(14) + " = 0"
                + " AND flags & " + flag + " = " + flag
                + " AND flags & " + flag1 + " = " + flag1, null);
        if (tripCursor.moveToFirst()) {
            wonCount = tripCursor.getInt(0);
        }
        tripCursor.close();
        return wonCount;
    }

    private int getRaceLostCountAtInterval (int activityId, int actAsServerId, long startInterval, long endInterval) {
        int lostCount = 0;
        Cursor tripCursor = null;
        int flag = getFlag(8);
        tripCursor = db.rawQuery("SELECT COUNT(*) FROM TRIP_DB4_TRIP_TABLE"
                + " WHERE timestamp"
                + " BETWEEN " + startInterval + " AND " + endInterval
                + " AND activity = " + activityId + " AND owner_id = " + actAsServerId
                + " AND flags & " + getFlag(14) + " = 0"
                + " AND flags & " + flag + " = " + flag
                + " AND flags & " + getFlag(9) + " = 0", null);
        if (tripCursor.moveToFirst()) {
            lostCount = tripCursor.getInt(0);
        }
        tripCursor.close();
        return lostCount;
    }

    @Override
    public int getTripLocalIdByServerId(int serverId) {

        // -1 marks trips never sent to the server, so it is answered with -1 instead of matching
        // one of them.
        if (serverId == -1) {
            return -1;
        }

        int localTripId = -1;
        Cursor cursor = db.rawQuery("SELECT _id FROM TRIP_DB4_TRIP_TABLE WHERE server_id"
                + " = " + serverId, null);
        if (cursor.moveToFirst()) {
            localTripId = cursor.getInt(0);
        }

        cursor.close();

        return localTripId;
    }

    /**
     * The reverse lookup. An input of -1 or a missing row gives -1.
     */
    public int getTripServerIdByLocalId(int localTripId) {

        if (localTripId == -1) {
            return -1;
        }

        int serverId = -1;
        Cursor cursor = db.rawQuery("SELECT server_id FROM TRIP_DB4_TRIP_TABLE WHERE _id"
                + " = " + localTripId, null);
        if (cursor.moveToFirst()) {
            serverId = cursor.getInt(0);
        }

        cursor.close();

        return serverId;
    }

    public final void insertTripResults(final Vector<Trip> trips) {
        // Writes search results into the temporary table in one transaction. Each trip gets the
        // temporary row id as both id and index id, so those ids belong to the search-result
        // table, not the trip table.
        db.beginTransaction();
        try {
            SQLiteStatement searchResultStatement;
            for (Trip trip : trips) {
                if (insertSearchResult == null) {
                    insertSearchResult = db.compileStatement("INSERT INTO "
                            + "TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE ("
                            + "_id,"
                            + "flags,"
                            + "server_id,"
                            + "owner_id,"
                            + "timestamp,"
                            + "name,"
                            + "summary,"
                            + "activity,"
                            + "total_distance,"
                            + "total_time,"
                            + "resting_time,"
                            + "unaccounted_time,"
                            + "elevation_gain,"
                            + "elevation_loss,"
                            + "calories,"
                            + "trail_head,"
                            + "desc,"
                            + "trail_head_lat,"
                            + "trail_head_long,"
                            + "active_distance"
                            + ") VALUES (?, ?, ?, ?, ?,"
                            + "   ?, ?, ?, ?, ?,"
                            + "   ?, ?, ?, ?, ?,"
                            + "   ?, ?, ?, ?, ?);");
                }
                searchResultStatement = insertSearchResult;

                // Parameters follow the first 20 trip columns, ending with active_distance.
                // Revision, dirty flags and update timestamp are not stored for results.
                searchResultStatement.bindNull(1);
                searchResultStatement.bindLong(2, trip.getFlags());
                searchResultStatement.bindLong(3, trip.getServerId());
                searchResultStatement.bindLong(4, trip.getServerOwnerId());
                searchResultStatement.bindLong(5, trip.getTimeStamp());

                if (trip.getName() != null) {
                    searchResultStatement.bindString(6, trip.getName());
                } else {
                    searchResultStatement.bindNull(6);
                }

                if (trip.getSummary() != null) {
                    searchResultStatement.bindString(7, trip.getSummary());
                } else {
                    searchResultStatement.bindNull(7);
                }

                searchResultStatement.bindLong(8, trip.getActivity().getId());
                searchResultStatement.bindDouble(9, trip.getTotalDistance());
                searchResultStatement.bindLong(10, trip.getTotalTime());
                searchResultStatement.bindLong(11, trip.getRestingTime());
                searchResultStatement.bindLong(12, trip.getUnaccountedTime());
                searchResultStatement.bindLong(13, Serialization.serializeDistance(trip.getElevationGain()));
                searchResultStatement.bindLong(14, Serialization.serializeDistance(trip.getElevationLoss()));
                searchResultStatement.bindLong(15, trip.getCalories());

                if (trip.getTrailHead() != null) {
                    searchResultStatement.bindString(16, trip.getTrailHead());
                } else {
                    searchResultStatement.bindNull(16);
                }

                if (trip.getDescription() != null) {
                    searchResultStatement.bindString(17, trip.getDescription());
                } else {
                    searchResultStatement.bindNull(17);
                }

                searchResultStatement.bindDouble(18, trip.getTrailHeadLatitude());
                searchResultStatement.bindDouble(19, trip.getTrailHeadLongitude());
                searchResultStatement.bindDouble(20, trip.getActiveDistance());

                final long result = searchResultStatement.executeInsert();
                searchResultStatement.clearBindings();
                final int tripId = (int) result;
                trip.setId(tripId);
                trip.setIndexId(tripId);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public final Cursor getAllTripSearchResultsCursor() {
        final String query = "SELECT * FROM TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE";
        return db.rawQuery(query, null);
    }

    public final void clearTripSearchResults() {
        db.delete("TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE", null, null);
    }

    public final int getTripSearchResultCount() {

        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT * FROM TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE", null);
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Positions 1 to 19 follow the insert order in insertTripResults. No children are loaded.
     */
    public final Trip getTripSearchResultById(final int pointId) {
        final Cursor cursor = db.rawQuery("SELECT * FROM TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE WHERE _id"
                + " = " + pointId, null);

        Trip returnTrip = null;

        if (cursor.moveToFirst()) {
            returnTrip = new Trip();
            returnTrip.setId(pointId);
            returnTrip.setIndexId(pointId);
            returnTrip.setFlags(cursor.getInt(1));
            returnTrip.setServerId(cursor.getInt(2));
            returnTrip.setServerOwnerId(cursor.getInt(3));
            returnTrip.setTimeStamp(cursor.getLong(4));
            returnTrip.setName(cursor.getString(5));
            returnTrip.setSummary(cursor.getString(6));
            returnTrip.setActivity(ActivityManager.getActivityById(cursor.getInt(7)));
            returnTrip.setTotalDistance(cursor.getDouble(8));
            final double maxSpeed = this.getMaxSpeed(pointId);
            returnTrip.setMaxSpeed(maxSpeed);
            returnTrip.setTotalTime(cursor.getInt(9));
            returnTrip.setRestingTime(cursor.getInt(10));
            returnTrip.setUnaccountedTime(cursor.getInt(11));
            returnTrip.setElevationGain((float) Serialization.deserializeDistance(cursor.getInt(12)));
            returnTrip.setElevationLoss((float) Serialization.deserializeDistance(cursor.getInt(13)));
            returnTrip.setCalories(cursor.getInt(14));
            returnTrip.setTrailHead(cursor.getString(15));
            returnTrip.setDescription(cursor.getString(16));
            returnTrip.setTrailHeadLatitude(cursor.getDouble(17));
            returnTrip.setTrailHeadLongitude(cursor.getDouble(18));
            returnTrip.setActiveDistance(cursor.getDouble(19));
            returnTrip.calculateActiveTime();
        }

        cursor.close();

        return returnTrip;
    }

    /* Inserts the given products into the named pagination table */
    public final void insertPaginationData(final String tableName, final Vector<InAppTripProduct> products) {

        // All three statements are compiled up front and cached, and the table name then selects
        // one. A name matching none leads to a fresh, uncached statement for the recent table,
        // compiled inside the loop.
        Debug.debugWrite("SQLTM:: inserting pagination data");

        if (insertRecentPaginationEntry == null) {
            final String statementInsertRecentPaginationEntry = "INSERT INTO "
                    + "TRIP_DB_PAGINATION_RECENT_TABLE ( "
                    + "_id,"
                    + "pagi_iap_prod_id,"
                    + "pagi_iap_prod_type,"
                    + "pagi_iap_prod_sku,"
                    + "pagi_iap_usd_price,"
                    + "pagi_iap_name,"
                    + "pagi_iap_description,"
                    + "pagi_iap_media_id,"
                    + "pagi_iap_tag1,"
                    + "pagi_iap_tag2,"
                    + "pagi_iap_tag3,"
                    + "pagi_iatp_count,"
                    + "pagi_iatp_trip_name,"
                    + "pagi_iatp_trip_difficulty,"
                    + "pagi_iatp_trip_distance)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

            insertRecentPaginationEntry = db.compileStatement(statementInsertRecentPaginationEntry);
        }

        if (insertPopularPaginationEntry == null) {
            final String statementInsertPopularPaginationEntry = "INSERT INTO "
                    + "TRIP_DB_PAGINATION_POPULAR_TABLE ( "
                    + "_id,"
                    + "pagi_iap_prod_id,"
                    + "pagi_iap_prod_type,"
                    + "pagi_iap_prod_sku,"
                    + "pagi_iap_usd_price,"
                    + "pagi_iap_name,"
                    + "pagi_iap_description,"
                    + "pagi_iap_media_id,"
                    + "pagi_iap_tag1,"
                    + "pagi_iap_tag2,"
                    + "pagi_iap_tag3,"
                    + "pagi_iatp_count,"
                    + "pagi_iatp_trip_name,"
                    + "pagi_iatp_trip_difficulty,"
                    + "pagi_iatp_trip_distance)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

            insertPopularPaginationEntry = db.compileStatement(statementInsertPopularPaginationEntry);
        }

        if (insertTripPackageEntry == null) {
            final String statementInsertTripPackageEntry = "INSERT INTO TRIP_DB_TRIP_PACKAGE_TABLE"
                    + " ( "
                    + "_id,"
                    + "pagi_iap_prod_id,"
                    + "pagi_iap_prod_type,"
                    + "pagi_iap_prod_sku,"
                    + "pagi_iap_usd_price,"
                    + "pagi_iap_name,"
                    + "pagi_iap_description,"
                    + "pagi_iap_media_id,"
                    + "pagi_iap_tag1,"
                    + "pagi_iap_tag2,"
                    + "pagi_iap_tag3,"
                    + "pagi_iatp_count,"
                    + "pagi_iatp_trip_name,"
                    + "pagi_iatp_trip_difficulty,"
                    + "pagi_iatp_trip_distance)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

            insertTripPackageEntry = db.compileStatement(statementInsertTripPackageEntry);
        }

        SQLiteStatement paginationStatement = null;

        /* Figure out which table we are inserting into */
        if (tableName.equals("TRIP_DB_PAGINATION_RECENT_TABLE")) {
            paginationStatement = insertRecentPaginationEntry;
        } else if (tableName.equals("TRIP_DB_PAGINATION_POPULAR_TABLE")) {
            paginationStatement = insertPopularPaginationEntry;
        } else if (tableName.equals("TRIP_DB_TRIP_PACKAGE_TABLE")) {
            paginationStatement = insertTripPackageEntry;
        }

        db.beginTransaction();
        try {
            for (final InAppTripProduct prod : products) {
                if (paginationStatement == null) {
                    final String statementInsertRecentPaginationEntry = "INSERT INTO "
                            + "TRIP_DB_PAGINATION_RECENT_TABLE ( "
                            + "_id,"
                            + "pagi_iap_prod_id,"
                            + "pagi_iap_prod_type,"
                            + "pagi_iap_prod_sku,"
                            + "pagi_iap_usd_price,"
                            + "pagi_iap_name,"
                            + "pagi_iap_description,"
                            + "pagi_iap_media_id,"
                            + "pagi_iap_tag1,"
                            + "pagi_iap_tag2,"
                            + "pagi_iap_tag3,"
                            + "pagi_iatp_count,"
                            + "pagi_iatp_trip_name,"
                            + "pagi_iatp_trip_difficulty,"
                            + "pagi_iatp_trip_distance)"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

                    paginationStatement = db.compileStatement(statementInsertRecentPaginationEntry);
                }

                // Every product needs a trip and non-null text fields, because bindString rejects
                // null.
                paginationStatement.bindNull(1);  // '_id' is assigned by SQLite
                paginationStatement.bindLong(2, prod.getProductId());
                paginationStatement.bindString(3, prod.getProductType());
                paginationStatement.bindString(4, prod.getProductSku());
                paginationStatement.bindDouble(5, prod.getUsdPrice());
                paginationStatement.bindString(6, prod.getName());
                paginationStatement.bindString(7, prod.getDescription());
                paginationStatement.bindLong(8, prod.getMediaObjectId());
                paginationStatement.bindString(9, prod.getTag1());
                paginationStatement.bindString(10, prod.getTag2());
                paginationStatement.bindString(11, prod.getTag3());
                paginationStatement.bindLong(12, prod.getChildCount());
                paginationStatement.bindString(13, prod.getTrip().getName());
                paginationStatement.bindLong(14, prod.getTrip().getDifficulty());
                paginationStatement.bindDouble(15, prod.getTrip().getTotalDistance());
                paginationStatement.executeInsert();
                paginationStatement.clearBindings();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public final Cursor getPaginationResultsCursor(final String tableName) {
        final String query = "SELECT * FROM " + tableName;
        return db.rawQuery(query, null);
    }

    public final void clearPaginationResults(final String tableName) {
        try {
            // A missing table is logged and ignored.
            db.delete(tableName, null, null);
        } catch (SQLiteException e) {
            Debug.debugWrite("SQLTM::No PaginationResults table");
        }
    }

    public final int getPaginationCount(final String tableName) {
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT * FROM " + tableName, null);
            return cursor.getCount();
        } catch (Exception e) {
            // -1 signals any query failure, such as a missing table, and differs from an empty
            // table's 0.
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final void close() {
        // After this db is null, and any later call on this instance fails, so close must be the
        // last call.
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public Cursor getAllPoints(int tripId, String tripType) {
        String selectDbQuery = "SELECT * FROM TRIP_DB4_POI_TABLE WHERE trip_id=" + tripId;
        return db.rawQuery(selectDbQuery, null);
    }

    /**
     * COUNT(*) always yields one row, so moveToFirst needs no check. tableName is pasted into the
     * SQL, and the callers pass only the fixed POI, track and custom-map table names.
     */
    private boolean isSameServerIDPresent(long tripId, int serverId, String tableName) {
        final String selectDbQuery = "SELECT  COUNT(*) FROM " + tableName + " WHERE  trip_id"
                + "= " + tripId + " AND server_id=" + serverId;
        final Cursor cursor = db.rawQuery(selectDbQuery, null);

        try {
            cursor.moveToFirst();
            if (cursor.getInt(0) > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            cursor.close();
        }
    }

    public void insertOrUpdateTeamsForUser(List<Team> teams, int actAsServerId) {

        // Syncs one user's team memberships. Teams without a local id are matched by server id or
        // inserted, and the user is joined to each team. Memberships not in the list are dropped,
        // teams with no members are deleted, and the names and server ids of teams that arrived
        // with an id are refreshed.
        int actAsUserId = getUserIdByServerid(actAsServerId);

        // Without a local user row there is no id to join, so nothing changes.
        if (actAsUserId == -1) {
//            If the actAsUserId is -1, then we don't know who this team belongs to
            return;
        }

        ArrayList<Team> existingTeams = new ArrayList<Team>();
        int failCount = 0;

        for (Team team : teams) {
//            Figure out if we need to do some insert/update here
            if (team.getId() == -1) {
//                This team has no local id yet
                int teamId = -1;
                if (team.getServerId() != -1) {
//                    Check if the team already exists
                    teamId = getTeamIdByServerid(team.getServerId());
                }
                if (teamId != -1) {
//                    There is a team that already exists, just set its id in our list.
                    team.setId(teamId);
                    insertTeamUser(team.getId(), actAsUserId);
                } else {
//                    We didn't find the team, we need to insert it.
                    ContentValues values = new ContentValues(3);
                    values.putNull("_id");
                    if (team.getServerId() != -1) {
                        values.put("server_id", team.getServerId());
                    } else {
                        values.putNull("server_id");
                    }
                    String name = team.getName();
                    if (name != null) {
                        values.put("name", name);
                    } else {
                        values.putNull("name");
                    }
                    // CONFLICT_IGNORE returns -1 instead of throwing when the row is rejected.
                    // Such teams keep id -1 and count as failures.
                    int insertId = (int) db.insertWithOnConflict("TRIP_DB_TEAM_TABLE", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    if (insertId != -1) {
                        team.setId(insertId);
//                        If we have an insert id, then insert into the join table
                        insertTeamUser(team.getId(), actAsUserId);
                    } else {
//                        The insert was ignored or failed
                        failCount++;
                    }
                }
            } else {
//                This team is already inserted into the DB, update our join table if needed and make sure we don't remove the team.
                existingTeams.add(team);
                insertTeamUser(team.getId(), actAsUserId);
            }
        }

//        We need to make sure we remove any joins where this user is in that team that weren't in the passed in list

//        Build our clause for the number of teams we need to not remove
        String[] whereClauseArgs = new String[teams.size() - failCount + 1];
        // One argument slot per team that ends up with an id, plus one for the user id. Example: 3
        // teams with 1 failed insert give 3 slots, two team ids and the user id, for "team_id NOT
        // IN (?,?) AND user_id = ?".
        StringBuilder whereClauseBuilder = new StringBuilder("team_id NOT IN (");
        int idsSeen = 0;
        for (Team team : teams) {
            if (team.getId() != -1) {
                if (idsSeen != 0) {
                    whereClauseBuilder.append(",");
                }
                whereClauseBuilder.append("?");
                whereClauseArgs[idsSeen] = Integer.toString(team.getId());
                idsSeen++;
            }
        }
        whereClauseBuilder.append(")").append(" AND user_id = ?");
        whereClauseArgs[idsSeen] = Integer.toString(actAsUserId);

        // Removes only this user's joins to teams not in the list. Other users' joins stay.
        db.delete("TRIP_DB_TEAM_USER_TABLE", whereClauseBuilder.toString(), whereClauseArgs);

//        Now remove any teams that have no join table entries (and thus no users in them)
        db.delete("TRIP_DB_TEAM_TABLE", "_id NOT IN ( SELECT team_id FROM TRIP_DB_TEAM_USER_TABLE)", null);

        // Only teams that arrived with an id are refreshed here. Newly inserted ones were written
        // with their current values.
        for (Team team : existingTeams) {
//            Don't forget to update team names/server-ids
            ContentValues contentValues = new ContentValues(2);
            if (team.getServerId() != -1) {
                contentValues.put("server_id", team.getServerId());
            } else {
                contentValues.putNull("server_id");
            }
            String teamName = team.getName();
            if (teamName != null) {
                contentValues.put("name", teamName);
            } else {
                contentValues.putNull("name");
            }
            db.update("TRIP_DB_TEAM_TABLE", contentValues, "_id = ?", new String[]{Integer.toString(team.getId())});
        }
    }

    public void insertTeamUser (int teamId, int userId) {
        ContentValues contentValues = new ContentValues(2);
        contentValues.put("team_id", teamId);
        contentValues.put("user_id", userId);

        // With CONFLICT_IGNORE, a pair rejected by a table constraint is skipped silently, so a
        // repeated call adds nothing where such a constraint exists.
        db.insertWithOnConflict("TRIP_DB_TEAM_USER_TABLE", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public int insertUser(boolean checkServerID, User user) {
        // Users without a server id are not stored, and -1 is returned.
        if (user.getServerId() == -1) {
            return -1;
        }

        ContentValues contentValues = new ContentValues(6);

        contentValues.put("server_id", user.getServerId());

        String name = user.getName();
        if (name != null) {
            contentValues.put("name", name);
        } else {
            contentValues.putNull("name");
        }

        String username = user.getUserName();
        if (username != null) {
            contentValues.put("user_name", username);
        } else {
            contentValues.putNull("user_name");
        }

        String email = user.getEmail();
        if (email != null) {
            contentValues.put("email", email);
        } else {
            contentValues.putNull("email");
        }

        String phone = user.getPhoneNumber();
        if (phone != null) {
            contentValues.put("phone", phone);
        } else {
            contentValues.putNull("phone");
        }

        // With checkServerID, an existing row for the server id is updated and its id returned.
        // Otherwise a new row is inserted, and the result is -1 when the insert is ignored.
        if (checkServerID) {
//            Check if the user already exists in the DB
            int userLocalId = getUserIdByServerid(user.getServerId());
            if (userLocalId != -1) {
                db.update("TRIP_DB_USER_TABLE", contentValues, "server_id = ?", new String[]{Integer.toString(user.getServerId())});
                return userLocalId;
            }
        }

        contentValues.putNull("_id");
        long id = db.insertWithOnConflict("TRIP_DB_USER_TABLE", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        return (int) id;
    }

    public boolean checkUserExistenceById (int localUserId) {
        Cursor c = db.rawQuery("SELECT _id FROM TRIP_DB_USER_TABLE WHERE _id"
                + " = ?", new String[]{Integer.toString(localUserId)}
        );
        try {
            return c.getCount() > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public int getUserIdByServerid(int serverID) {

        Cursor c = db.rawQuery("SELECT _id FROM TRIP_DB_USER_TABLE WHERE server_id"
                + " = ?", new String[]{Integer.toString(serverID)}
                );
        try {
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
            return -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }

    }

    public int getTeamIdByServerid(int severTeamId) {
        Cursor c = db.rawQuery("SELECT _id FROM TRIP_DB_TEAM_TABLE WHERE server_id"
                + " = ?", new String[]{Integer.toString(severTeamId)}
        );
        try {
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
            return -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }

    }

	public Team getFullTeamById(int teamId) {
        Team team = null;

        Cursor cursor = null;
        try {
            // The LEFT JOINs give one row per member, or a single row of NULL user columns for a
            // team without members. The team columns are aliased, so the unqualified names read
            // below (_id, server_id, name) resolve to the user's columns.
            cursor = db.rawQuery(
                    "SELECT "
                            + "t._id AS team_id, "
                            + "t.server_id as team_server_id, "
                            + "t.name as team_name, "
                            + "u.* FROM "
                            + "TRIP_DB_TEAM_TABLE AS t LEFT JOIN TRIP_DB_TEAM_USER_TABLE"
                            + " AS tu ON t._id"
                            + " = tu.team_id"
                            + " LEFT JOIN TRIP_DB_USER_TABLE AS u ON tu."
                            + "user_id = u._id"
                            + " WHERE t._id = ?",
                    new String[] { Integer.toString(teamId) });

            if (cursor.moveToFirst()) {
                team = new Team();
                team.setId(cursor.getInt(cursor
                        .getColumnIndex("team_id")));
                team.setServerId(cursor.isNull(cursor
                        .getColumnIndex("team_server_id")) ? -1 : cursor.getInt(cursor
                        .getColumnIndex("team_server_id")));
                team.setName(cursor.getString(cursor
                        .getColumnIndex("team_name")));

                do {
                    try {
                        // continue inside a do-while jumps to the loop condition, which moves to
                        // the next row.
                        if (cursor.isNull(cursor.getColumnIndex("_id"))) {
                            continue;
                        }
                        User user = new User();
                        user.setId(cursor.getInt(cursor
                                .getColumnIndex("_id")));
                        user.setServerId(cursor.getInt(cursor
                                .getColumnIndex("server_id")));
                        user.setName(cursor.getString(cursor
                                .getColumnIndex("name")));
                        user.setUserName(cursor.getString(cursor
                                .getColumnIndex("user_name")));
                        user.setEmail(cursor.getString(cursor
                                .getColumnIndex("email")));
                        user.setPhoneNumber(cursor.getString(cursor
                                .getColumnIndex("phone")));
                        team.addMember(user);
                    } catch (Exception ex) {
                        // rows without a member are skipped
                    }
                } while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return team;
	}

	public Team getFullTeam(int teamId, Team team) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(
					"SELECT " 
							+ "t._id AS team_id, " 
							+ "t.server_id as team_server_id, "
							+ "t.name as team_name, " 
							+ "u.* FROM " 
							+ "TRIP_DB_TEAM_TABLE AS t LEFT JOIN TRIP_DB_TEAM_USER_TABLE"
							+ " AS tu ON t._id"
							+ " = tu.team_id"
							+ " LEFT JOIN TRIP_DB_USER_TABLE AS u ON tu."
							+ "user_id = u._id"
							+ " WHERE t._id = ?",
					new String[] { Integer.toString(teamId) });

			// When a Team is passed in, its members are marked invalid, each member found in the
			// rows is revalidated or added, and members still invalid are removed at the end.
			// Existing User objects are kept by id.
			if (cursor.moveToFirst()) {
				if(team != null) {
					team.invalidateMembers();//mark invalid for syncing
				}
				else {
					team = new Team();
				}
				team.setId(cursor.getInt(cursor
						.getColumnIndex("team_id")));
				team.setServerId(cursor.isNull(cursor
						.getColumnIndex("team_server_id")) ? -1 : cursor.getInt(cursor
						.getColumnIndex("team_server_id")));
				team.setName(cursor.getString(cursor
						.getColumnIndex("team_name")));

				do {
					try {
						if (cursor.isNull(cursor.getColumnIndex("_id"))) {
							continue;
						}
						int userId = cursor.getInt(cursor
								.getColumnIndex("_id"));
						
						User user = team.findMember(userId);//user already in team
						boolean existing = true;
						if(null == user) {
							user = new User();
							user.setId(userId);//user not exists, create new
							existing = false;
						}
						else {
							user.markAsValid();//exist user, mark as valid
						}

						user.setServerId(cursor.getInt(cursor
								.getColumnIndex("server_id")));
						user.setName(cursor.getString(cursor
								.getColumnIndex("name")));
						user.setUserName(cursor.getString(cursor
								.getColumnIndex("user_name")));
						user.setEmail(cursor.getString(cursor
								.getColumnIndex("email")));
						user.setPhoneNumber(cursor.getString(cursor
								.getColumnIndex("phone")));

						if(!existing) {
							team.addMember(user);//add new user to team
						}
					} catch (Exception ex) {
						//ignore all errors
					}
				} while (cursor.moveToNext());
				team.removeInvalidMembers();//remove invalid members
			}
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		return team;
	}

	public ArrayList<Team> getTeamsForUser(long userServerId) {
		ArrayList<Team> teams = new ArrayList<Team>();
		Cursor cursor = null;
		try {
			// The user server id is turned into a local id first. An unknown user gives "-1",
			// which matches no join rows, so the result is empty.
			cursor = db.rawQuery("SELECT * FROM TRIP_DB_TEAM_TABLE" +
					" WHERE _id"
					+ " IN (SELECT team_id" +
					" FROM TRIP_DB_TEAM_USER_TABLE WHERE " +
					"user_id = ?" + ")", 
					new String[]{Integer.toString(getUserIdByServerid((int) userServerId))});

			Team team;
			while (cursor.moveToNext()){
				team=new Team();
				team.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				team.setServerId(cursor.isNull(cursor.getColumnIndex("server_id"))?-1:
					cursor.getInt(cursor.getColumnIndex("server_id")));
				team.setName(cursor.getString(cursor.getColumnIndex("name")));
				teams.add(team);
			}
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		return teams;
	}

	public void setupGpxImportScanner() {
		// Runs one import pass now, then starts one observer that launches a new import task for
		// every file created in or moved into the GPX folder. Calling this again runs another pass
		// but keeps the single observer.
		File gpxFolder = Utils.Files.getGpxFolder();
		GpxImportTask importTask = new GpxImportTask(context);
		importTask.execute();
		if (gpxFileObserver == null) {
			gpxFileObserver = new FileObserver(gpxFolder.getPath(), FileObserver.CREATE | FileObserver.MOVED_TO) {
				@Override
				public void onEvent(int event, String path) {
					// onEvent is called on the observer's own thread, not the main thread, and
					// each event starts a separate task.
					GpxImportTask importTask = new GpxImportTask(context);
					importTask.execute();
				}
			};
			gpxFileObserver.startWatching();
		}
	}

	public void insertToImportedTripsTable(File file, int tripId) {
		ContentValues values = new ContentValues();
		values.put("path", file.getAbsolutePath());
		try {
			// The checksum bytes are turned into a String with the platform charset.
			// hasBeenImported converts the same way, so both sides compare equal for the same
			// file. On a checksum or read error nothing is inserted.
			byte[] md5 = Utils.getMD5Checksum(file);
			values.put("md5", new String(md5));
			values.put("trip_id", tripId);
			db.insert("TRIP_DB_IMPORT_TRIP_TABLE", null, values);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean hasBeenImported(File file) {
		try {
			// Any checksum or read error is logged and reported as not imported.
			byte[] md5 = Utils.getMD5Checksum(file);
			Cursor cursor = db.rawQuery("SELECT * FROM TRIP_DB_IMPORT_TRIP_TABLE WHERE md5 = ?", new String[]{ new String(md5) });
			try {
				return cursor.getCount() > 0;
			}finally{
				if (cursor != null)
					cursor.close();
			}

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Get ids of all the Trips stored in the DB.
	 * @param db database to read from
	 * @param closeDatabase close the database once the cursor has been obtained
	 * @param keepCursorOpen leave the cursor open when done
	 * @return the trip ids
	 */
	private int[] getAllTripIds(SQLiteDatabase db, boolean closeDatabase, boolean keepCursorOpen){
		// With closeDatabase true, the handle is closed after the count but before the rows are
		// read. With keepCursorOpen true, the cursor is left open. Both callers here pass false
		// for both.
		Cursor tripIdCursor = null;

		try{
			tripIdCursor = db.rawQuery("SELECT _id FROM TRIP_DB4_TRIP_TABLE", null);
			int tripCount = tripIdCursor.getCount();
			int[] tripIds = new int[tripCount];
			if(closeDatabase)
				db.close();
			int i = 0;
			while(tripIdCursor.moveToNext())
				tripIds[i++] = tripIdCursor.getInt(0);
			return tripIds;
		}finally {
			if(tripIdCursor != null && keepCursorOpen == false)
				tripIdCursor.close();
		}
	}

	private int getRandomTripId() throws WelvavexException{
		// Throws when the table is empty. Otherwise it picks a random index from a generator
		// seeded with the current time.
		int[] tripIds = getAllTripIds(db, false, false);
		if(tripIds.length <= 0){
			throw new WelvavexException("No trip in DB!");
		}

		long timeInMillis = System.currentTimeMillis();
		Random ranGen = new Random(timeInMillis);
		int randomIdx = ranGen.nextInt(tripIds.length);

		return tripIds[randomIdx];
	}

	/**
	 * Builds an unsaved trip with random numbers of tracks, positions and POIs, each position
	 * taken from the active location manager's fast fix. Only testDB uses it.
	 */
	private Trip generateBogusTrip(int maxNumOfPois, int maxNumOfTracks, int maxNumOfPointsPerTrack){
		long timeInMillis = System.currentTimeMillis();
		Random ranGen = new Random(timeInMillis);
		LocationManager locMgr = LocationManager.getActiveLocationManager();

		Trip trip = new Trip();
		trip.setActivity(new NavigationActivity(ResourceManager.getString("basicNavigation"),
				"img_icon_activity_basic_navigation",
				26));
		// each loop bound is drawn anew on every pass
		for( int i = 0 ; i < ranGen.nextInt(maxNumOfTracks); ++i ){
			Track track = new Track();
			track.setName("Track" + i);

			for( int j = 0; j < ranGen.nextInt(maxNumOfPointsPerTrack); ++j ){
				GpsPosition pos = new GpsPosition(locMgr.getFastFixPosition());
				track.addPosition(pos, true);
			}
			trip.addTrackAndUpdateStats(track, false);
		}

		for( int i = 0 ; i < ranGen.nextInt(maxNumOfPois); ++i ){
			GpsPosition pos = new GpsPosition(locMgr.getFastFixPosition());
			trip.addPoi(pos);
		}
		return trip;
	}

	/**
	 * Stress run. It logs the database state and inserts through two more handles. It then starts
	 * threads that insert, read and update until the duration has passed, while the calling thread
	 * does all three in turn. The started threads are not joined, so they may still be running
	 * when the method returns.
	 */
	public void testDB(final int durationSec){
		printTripsTable(null);

		final long durationMilis = durationSec * 1000;
		final long startTime = System.currentTimeMillis();

		Log.i("testtripdb", "*********** Test begins... ***********");

		Log.i("testtripdb", "isDatabaseIntegrityOk: " + db.isDatabaseIntegrityOk());
		Log.i("testtripdb", "isWriteAheadLoggingEnabled: " + db.isWriteAheadLoggingEnabled());
		Log.i("testtripdb", "isOpen: " + db.isOpen());
		Log.i("testtripdb", "isReadOnly: " + db.isReadOnly());

		Log.i("testtripdb", "Start testing use of 2 DB objects...");
		Log.i("testtripdb", "Creating 1st DB object...");
		// SQLiteOpenHelper hands back its cached database while that database is open, so these
		// handles are the same connection as db.
		SQLiteDatabase db1 = openHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", "TripInsertedUsingDB1");
		Log.i("testtripdb", "Inserting data into 1st DB object...");
		db1.insert("TRIP_DB4_TRIP_TABLE", null, values);
		Log.i("testtripdb", "Reading data from 1st DB object...");
		getAllTripIds(db1, false, false);

		Log.i("testtripdb", "Creating 2nd DB object...");
		SQLiteDatabase db2 = openHelper.getWritableDatabase();
		ContentValues values2 = new ContentValues();
		values2.put("name", "TripInsertedUsingDB2");
		Log.i("testtripdb", "Inserting data into 2nd DB object...");
		db2.insert("TRIP_DB4_TRIP_TABLE", null, values2);
		Log.i("testtripdb", "Reading data from 2nd DB object...");
		getAllTripIds(db2, false, false);

		Log.i("testtripdb", "**Start testing concurrent Inserts & Updates & Reads...");
		Log.i("testtripdb", "Start Insert thread 1...");
		(new Thread(){
			public void run(){
				while(System.currentTimeMillis() - startTime < durationMilis) {
					Trip trip = generateBogusTrip(50, 10, 2000);
					saveTrip(trip);
				}
				Log.i("testtripdb", "Insert thread 2 stops.");
			}
		}).start();

		Log.i("testtripdb", "Start Read thread 1...");
		(new Thread(){
			public void run(){
				while(System.currentTimeMillis() - startTime < durationMilis) {
					try {
						int tripId = getRandomTripId();
						retrieveTrip(null, tripId, false, true);
					} catch (WelvavexException e1) {
						e1.printStackTrace();
					}
				}
				Log.i("testtripdb", "Read thread 1 stops.");
			}
		}).start();

		Trip tempTrip = null;
		// Loops until some trip can be loaded. getRandomTripId throws while the table is empty,
		// and the catch ignores that.
		while(tempTrip == null){
			try {
				int tripId = getRandomTripId();
				tempTrip = retrieveTrip(null, tripId, false, true);
			} catch (WelvavexException e2) {
			}
		}
		Log.i("testtripdb", "Retrieved trip with " + tempTrip.getPoints().size() + " POIs and " + tempTrip.getTracks().size() + " tracks");
		// One shared Trip is updated and re-read by several threads at once, which exercises the
		// trip's locks and the statement locks together.
		final Trip tripFromDB = tempTrip;

		Log.i("testtripdb", "Start Insert thread 2...");
		(new Thread(){
			public void run(){
				while(System.currentTimeMillis() - startTime < durationMilis) {
					Trip trip = generateBogusTrip(100, 10, 3000);
					saveTrip(trip);
				}
				Log.i("testtripdb", "Insert thread 2 stops.");
			}
		}).start();

		Log.i("testtripdb", "Start Update thread 1...");
		(new Thread(){
			public void run(){
				while(System.currentTimeMillis() - startTime < durationMilis) {
					updateTrip(tripFromDB, false);
				}
				Log.i("testtripdb", "Update thread 1 stops.");
			}
		}).start();

		Log.i("testtripdb", "Start Read thread 2...");
		(new Thread(){
			public void run(){
				while(System.currentTimeMillis() - startTime < durationMilis) {
					retrieveTrip(tripFromDB, tripFromDB.getId(), false, true);
				}
				Log.i("testtripdb", "Read thread 2 stops.");
			}
		}).start();

		Log.i("testtripdb", "Start Update thread 2...");
		(new Thread(){
			public void run(){
				while(System.currentTimeMillis() - startTime < durationMilis) {
					updateTrip(tripFromDB, false);
				}
				Log.i("testtripdb", "Update thread 2 stops.");
			}
		}).start();

		Log.i("testtripdb", "Start Read thread 3...");
		(new Thread(){
			public void run(){
				while(System.currentTimeMillis() - startTime < durationMilis) {
					try {
						int tripId = getRandomTripId();
						retrieveTrip(null, tripId, false, true);
					} catch (WelvavexException e1) {
						e1.printStackTrace();
					}
				}
				Log.i("testtripdb", "Read thread 3 stops.");
			}
		}).start();

		Log.i("testtripdb", "Start Read thread 4...");
		(new Thread(){
			public void run(){
				while(System.currentTimeMillis() - startTime < durationMilis) {
					retrieveTrip(null, tripFromDB.getId(), false, true);
				}
				Log.i("testtripdb", "Read thread 4 stops.");
			}
		}).start();

		Log.i("testtripdb", "Perform Inserts, Updates, and Reads in the main thread");
		while(System.currentTimeMillis() - startTime < durationMilis) {
			try {
				Trip trip = generateBogusTrip(50, 10, 2000);
				saveTrip(trip);
				int tripId = getRandomTripId();
				retrieveTrip(null, tripId, false, true);
				updateTrip(tripFromDB, false);
				retrieveTrip(null, tripFromDB.getId(), false, true);
			} catch (WelvavexException e) {
				e.printStackTrace();
			}
		}

		Log.i("testtripdb", "************ Test ends **************");
	}

}
