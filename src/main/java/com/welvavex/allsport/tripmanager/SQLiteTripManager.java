package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.FileObserver;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;
import java.util.ArrayList;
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

	public static final String ID = "_id";
	public static final String SERVER_ID = "server_id";
	
	/**
	 * The table of trips.
	 */
	public static final String TRIP_DB_TRIP_TABLE = "TRIP_DB4_TRIP_TABLE";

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
	public static final String DIRTY_FLAGS = "dirty_flags";
	public static final String DIRTY_FLAGS_MEDIA = "dirty_flags_media";
	public static final String TO_DELETE = "to_delete";
	public static final String HAS_MEDIA = "has_media";
	public static final String MEDIA_COUNT = "media_count";
	public static final String TRIP_ID = "trip_id";
	public static final String FLAGS = "flags";
	public static final String MEDIA_SERVER_ID = "server_media_id";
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
	
	
	private static final int RESULT_CODE_NONE = 0;
	private static final int RESULT_CODE_UPDATED = 1;
	private static final int RESULT_CODE_DELETED = 2;
	private static final int RESULT_CODE_INSERTED = 3;

	private FileObserver gpxFileObserver;
	private SQLiteStatement insertCustomMap;
	private SQLiteStatement insertPOI;
	private SQLiteStatement insertPopularPaginationEntry;
	private SQLiteStatement insertRecentPaginationEntry;
	private SQLiteStatement insertRoute;
	private SQLiteStatement insertRoutePoint;
	private SQLiteStatement insertSearchResult;
	private SQLiteStatement insertThumbnail;
	private SQLiteStatement insertTrack;
	private SQLiteStatement insertTrackPoint;
	private SQLiteStatement insertTrip;
	private SQLiteStatement insertTripPackageEntry;
	private SQLiteStatement insertWeather;
	private SQLiteStatement updateTrophy;
	/**
	 * Each lazily compiled statement has its own lock, so inserts into different tables do not
	 * block one another.
	 */
	private final Object insertTripLock = new Object();
	private final Object insertWeatherLock = new Object();
	private final Object insertPOILock = new Object();
	private final Object insertTrackLock = new Object();
	private final Object insertTrackPointLock = new Object();
	private final Object insertRouteLock = new Object();
	private final Object insertRoutePointLock = new Object();
	private final Object insertCustomMapLock = new Object();
	private final Object insertThumbnailLock = new Object();
	private final Object updateTrophyLock = new Object();
	private final TripSQLiteOpenHelper openHelper;
	private SQLiteDatabase db;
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
		// The compiled statement and its bindings are shared, so every use must hold this lock.
		// Compiling lazily under the same lock means it is compiled only once.
		synchronized (insertWeatherLock) {
			// If any bind or the insert throws, endTransaction runs without
			// setTransactionSuccessful, and the insert is rolled back.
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
				// No ID is supplied; the row's ID is left to the database.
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
				// Android's bindString does not accept null, so a missing wind direction is stored
				// as SQL NULL.
				if (currentweatherInfo.getWindDirection() != null) {
					insertWeather.bindString(11,
							currentweatherInfo.getWindDirection());
				} else {
					insertWeather.bindNull(11);
				}
				insertWeather.bindDouble(12, currentweatherInfo.getWindSpeed());

				insertWeather.executeInsert();
				// Clears the values so that no binding from this weather record can remain on the
				// reused statement.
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
		// Opening a writable database here creates or upgrades the schema to TRIP_DB_VERSION when
		// the manager is built, not on first use.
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
				// A trip without a local ID but with a known server ID replaces the stored copy.
				// Its revision number is read before the old row is deleted, so it carries over to
				// the new row, which is inserted fresh.
				int existingId = getTripLocalIdByServerId(trip.getServerId());
				if (existingId != -1) {
					// we will insert over the existing trip, so we must
					// get current revision number and delete the old one
					trip.setRevisionNumber(getTripRevisionNum(existingId));
					deleteTrip(existingId);
				}
			}

			insertTrip(trip);
		} else { // ID set already
			// A trip with a local ID that is not in the table is not written. Only the size check
			// below runs for it.
			if (haveTripById(trip.getId())) {
				// update the existing trip
				updateTrip(trip, false);
			}
		}

		// This runs after the insert or update, so the warning keys use the trip's ID at that
		// point.
		validateTripSize(trip);
	}
	
	private void validateTripSize(Trip trip) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String shownWarningTooBigKey = "warn_trip_too_big_" + trip.getId();
		String shownWarningApproachingKey = "warn_trip_approaching_size_limit_" + trip.getId();
		// The trip limit is 19600 nested objects. The warning keys include the trip ID, so each
		// trip warns at most once per threshold until it shrinks again.
		if (trip.getNestedObjectCount() > 19600) {
			if (!prefs.getBoolean(shownWarningTooBigKey, false)) {
				Intent intent = new Intent("ACTION_SHOW_ALERT_DIALOG");
				intent.putExtra("EXTRA_MESSAGE",
						String.format(
								context.getString(R.string.trip_too_big_msg),
								trip.getName()));
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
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
			// Only a trip below the 80% mark clears both flags, so either warning can be shown
			// again if the trip grows back. A trip over the limit keeps any earlier "approaching"
			// flag.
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
			// The ID is an int, so concatenating it cannot change the shape of the query.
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
		// This differs from getFullTrip only in the last argument passed to retrieveTrip.
		return retrieveTrip(null, tripId, false, true);
	}

	@Override
	public Trip getFullTrip(int tripId) {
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
		// The write lock covers both the database deletes and the in-memory reset, so readers
		// never see the tracks half removed.
		trip.writeLock();
		try {
			for (int i = 0; i < trip.getTracks().size(); i++) {
				Track track = (Track) trip.getTracks().elementAt(i);
				// Tracks with ID -1 were never stored, so they are only dropped from memory.
				if (track.getId() != -1) {
					deleteTrack(track.getId());
				}
			}

			trip.getTracks().removeAllElements();
			// A new empty Track replaces the current one, so the trip never holds a reference to a
			// deleted track.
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
			// Only stored tracks are deleted from the database. The in-memory removal below
			// happens either way.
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
			// POIs with ID -1 were never stored and are only removed from the trip's list.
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
		
		// Server IDs are bound as parameters, not concatenated into the SQL. Under SQL NOT IN
		// rules, rows whose server_id is NULL never match, so they are never deleted here.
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
	 * Brings the local POIs of one trip in line with the list the server returned. Local POIs
	 * missing from the server are either queued for re-upload or deleted. The elements of
	 * poisFoundOnServer must be PointOfInterest, or the cast in getIdsOfPoisNotFoundOnServer
	 * fails.
	 */
	public void updateDBGivenPoisFoundOnServer(final Vector<?> poisFoundOnServer, final int tripId) {

		
		ArrayList<Integer> poisNotFoundOnServer = getIdsOfPoisNotFoundOnServer(poisFoundOnServer, tripId);
		
		// if the local poi does not exist on the server
		if (!poisNotFoundOnServer.isEmpty()) {
			
			// Among the POIs the server no longer has, pick those with pending local changes that
			// are not marked for deletion. These are kept and re-uploaded instead of deleted. The
			// ID list is never empty here because of the isEmpty check above.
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
								
				final ContentValues values = new ContentValues(3);
				// Setting every flag bit and resetting the server ID to -1 makes these POIs upload
				// again as new ones.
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
			
			// Every POI missing from the server that is not being re-uploaded is deleted locally.
			// When nothing is re-uploaded, the whole missing list is deleted.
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
	 * Returns the local IDs of this trip's uploaded POIs whose server IDs are not in the given
	 * list. Returns an empty list if there are none.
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
		
		// -1 is always appended, so the list is never empty. It also keeps POIs with server ID -1
		// out of the result, so POIs that were never uploaded are not treated as removed from the
		// server. Example: server IDs 10 and 12 with trip 5 give "trip_id = 5 AND server_id NOT IN
		// (10,12,-1)".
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

}
