/*
 * Creates and migrates the on-device SQLite schema for trips, tracks, track points, routes, POIs,
 * thumbnails, weather, custom maps, imports, team data and cached store listings. The framework
 * calls onCreate for a new database and onUpgrade when the stored version is lower than the one
 * passed to the constructor; onOpen then turns on foreign keys so the ON DELETE CASCADE clauses
 * take effect. onCreate and several upgrade steps share the private create methods, so a table's
 * definition lives in one place. Some upgrade steps also read the application context, to map
 * animal names to resource values or to tell which app is running.
 */
package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.debug.Debug;

public class TripSQLiteOpenHelper extends SQLiteOpenHelper {
	/**
	 * Kept from the constructor because upgrade steps need the application info, the package name
	 * and the string resources, and none of these come with the database handle.
	 */
	private Context myContext;

	public TripSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		myContext = context;
	}
	
	/**
	 * Create tables
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Builds every table in its current form, so a new database never runs any onUpgrade step;
		// a column added to a create method must also be added by an upgrade step for older
		// databases.
		createTripTable(db);
		createWeatherTable(db);
		createTrackTable(db);
		createTrackPointTable(db);
		createPOITable(db);
		createCustomMapTable(db);
		createThumbnailTable(db);
		createTemporaryTripSearchResultTable(db);
		createPaginationTables(db);
		createRouteTable(db);
		createRoutePointTable(db);
		createTeamProjectTables(db);	// new for database 18
		createImportTripTable(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The steps below add up: every block whose bound is above oldVersion runs, in order. From
		// version 20, for example, the blocks for 21, 22, 23 and 26 run, while the block at 24
		// runs only for exactly 24. An exception that is not caught ends the upgrade.
		Debug.debugWrite("TSOH:: onUpgrade: old=" + oldVersion + ", new=" + newVersion);

		Cursor cursor = null;
		
		// Seeds the new order with the row id, so existing points keep the order in which they
		// were inserted.
		if (oldVersion < 5) {
			db.execSQL("ALTER TABLE TRIP_DB4_TRACKPOINT_TABLE ADD COLUMN order_in_track INTEGER DEFAULT 0;");
			db.execSQL("UPDATE TRIP_DB4_TRACKPOINT_TABLE SET order_in_track = _id");
		}
		
		if (oldVersion < 6) {
			db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN has_media INTEGER DEFAULT 0;");
			// Existing rows with a stored file name are the ones that already carry media, so the
			// new has_media column is filled from that.
			db.execSQL("UPDATE TRIP_DB4_POI_TABLE SET has_media = 1 WHERE file_name IS NOT NULL;");
			db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN poi_type INTEGER DEFAULT 1;");
			db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN subtype INTEGER DEFAULT -1;");
			
			// Inline copy of the thumbnail schema, matching createThumbnailTable.
			db.execSQL("CREATE TABLE TRIP_DB_THUMBNAIL_TABLE ("
					+ "_id INTEGER PRIMARY KEY, "
					+ "poi_id INTEGER, "
					+ "width INTEGER, "
					+ "height INTEGER, "
					+ "thumbnail BLOB, " +
					"FOREIGN KEY(poi_id) REFERENCES TRIP_DB4_POI_TABLE(_id) ON DELETE CASCADE);");
		}

		if (oldVersion < 7) {
			createWeatherTable(db);
		}
		
		if (oldVersion < 8) {
			db.execSQL("ALTER TABLE TRIP_DB4_TRIP_TABLE ADD COLUMN dirty_flags INTEGER DEFAULT 0;");
			// Integer.MAX_VALUE sets all 31 low bits, which marks every field as dirty. Only trips
			// without the bit getFlag(0) are marked here.
			db.execSQL("UPDATE TRIP_DB4_TRIP_TABLE SET dirty_flags = " + Integer.MAX_VALUE +
					" WHERE flags & " + SQLiteTripManager.getFlag(0) + " = 0;");
			
			db.execSQL("ALTER TABLE TRIP_DB4_TRACK_TABLE ADD COLUMN to_delete INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE TRIP_DB4_TRACK_TABLE ADD COLUMN server_id INTEGER DEFAULT -1;");
			db.execSQL("ALTER TABLE TRIP_DB4_TRACK_TABLE ADD COLUMN dirty_flags INTEGER DEFAULT 0;");
			// Tracks are marked dirty when their parent trip passes the same flag test used for
			// trips just above.
			db.execSQL("UPDATE TRIP_DB4_TRACK_TABLE SET dirty_flags = " + Integer.MAX_VALUE +
					" WHERE trip_id IN (SELECT _id FROM TRIP_DB4_TRIP_TABLE" +
					" WHERE flags & " + SQLiteTripManager.getFlag(0) + " = 0" + ");");
			
			db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN to_delete INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN dirty_flags INTEGER DEFAULT 0;");
			db.execSQL("UPDATE TRIP_DB4_POI_TABLE SET dirty_flags = " + Integer.MAX_VALUE +
					" WHERE trip_id IN (SELECT _id FROM TRIP_DB4_TRIP_TABLE" +
					" WHERE flags & " + SQLiteTripManager.getFlag(0) + " = 0" + ");");
			db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN dirty_flags_media INTEGER DEFAULT 0;");
			// POIs that were just marked dirty also get their media marked dirty, so media goes
			// out together with the POI data.
			db.execSQL("UPDATE TRIP_DB4_POI_TABLE SET dirty_flags_media = " + Integer.MAX_VALUE +
					" WHERE dirty_flags != 0;");
		}
		// A trip is deleted only if it has bit getFlag(0) set, has a server id, has no dirty
		// fields, and none of its tracks or POIs are dirty; foreign key cascades then remove its
		// children.
		if (oldVersion < 9) {
			// Remove synced flat file trips that have no pending changes
			db.execSQL("DELETE FROM TRIP_DB4_TRIP_TABLE" + 
					" WHERE flags & " +
					SQLiteTripManager.getFlag(0) + " = " + 
					SQLiteTripManager.getFlag(0) +
					" AND server_id != -1" +
					" AND dirty_flags = 0" +
					" AND _id NOT IN " +
					"(SELECT trk.trip_id" + 
					" FROM TRIP_DB4_TRACK_TABLE AS trk" +
					" WHERE trk.dirty_flags != 0" + ")" +
					" AND _id NOT IN " +
					"(SELECT p.trip_id" + 
					" FROM TRIP_DB4_POI_TABLE AS p" +
					" WHERE p.dirty_flags != 0" +
					" OR p.dirty_flags_media != 0" + ")");

			// Create revision number column
			db.execSQL("ALTER TABLE TRIP_DB4_TRIP_TABLE ADD COLUMN revision_num INTEGER DEFAULT 0;");
			
			// Create temp table for search results
			createTemporaryTripSearchResultTable(db);
		}
		if (oldVersion < 10) {
			// The new column must exist before the loop below writes into it.
			db.execSQL("ALTER TABLE TRIP_DB4_TRIP_TABLE ADD COLUMN animal_name VARCHAR;");
			
			// Move the animal name from the summary column into the animal name column
			db.beginTransaction();
			try {
				// Only summaries starting with the prefix 'Animal:' are touched; the cursor is
				// closed in the finally block even if an update fails.
				cursor = db.rawQuery("SELECT _id,summary" +
					" FROM TRIP_DB4_TRIP_TABLE" +
					" WHERE summary" +
					" LIKE 'Animal:%'", null);

				while (cursor.moveToNext()) {
					String animalName;
					int tripId;
					tripId = cursor.getInt(0);
					animalName = cursor.getString(1);
					// "Animal:" is 7 characters, and the name ends at the last colon. For example,
					// "Animal:Elk:3" becomes "Elk:3" and then "Elk". A summary with no colon after
					// the prefix keeps everything after the prefix as the name.
					animalName = animalName.substring(7);		// remove leading 'Animal:'
				    if (animalName.lastIndexOf(':') >= 0)
				        animalName = animalName.substring(0, animalName.lastIndexOf(':'));
				    // The display name is replaced by the matching enum string from resources, so
				    // the stored value is not the text that was parsed.
				    animalName = getAnimalEnumFromName(animalName);
					ContentValues values = new ContentValues(2);
					values.put("animal_name",
							animalName);
					// The summary held only the animal text, so it is cleared once the name has
					// moved.
					values.putNull("summary");
					db.update("TRIP_DB4_TRIP_TABLE", values,
							"_id = " + tripId, null);
				}
				
				// Cabela's specific
				ApplicationInfo applicationInfo = myContext.getApplicationInfo();
				// Only for one application class: every track, POI and trip is marked fully dirty,
				// and bit getFlag(11) is cleared from every trip's flags.
				if (applicationInfo.className.equalsIgnoreCase("com.welvavex.outdoors.cabelas.CabelasApplication")) {
					// mark all tracks, POIs and trips as dirty
					ContentValues values = new ContentValues(1);
					values.put("dirty_flags", Integer.MAX_VALUE);
					db.update("TRIP_DB4_TRACK_TABLE", values, null, null);
					db.update("TRIP_DB4_POI_TABLE", values, null, null);
					db.execSQL("UPDATE TRIP_DB4_TRIP_TABLE SET dirty_flags = " + Integer.MAX_VALUE +
							", flags = flags & ~" +
							SQLiteTripManager.getFlag(11));
				}
				// Without this call, endTransaction rolls back the name moves and the dirty
				// marking.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				if (cursor != null)
					cursor.close();
			}
		}
		
		if (oldVersion < 11) {
			db.execSQL("ALTER TABLE TRIP_DB4_TRIP_TABLE ADD COLUMN product_id INTEGER;");
		}
		
		if (oldVersion < 12) {
			try {
				// Repeats the version 11 column; the catch lets a database that already has the
				// column print the error and go on to the POI flags column.
				db.execSQL("ALTER TABLE TRIP_DB4_TRIP_TABLE ADD COLUMN product_id INTEGER;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN flags INTEGER DEFAULT 0;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (oldVersion < 13) {
			try {
				// Caught so that existing pagination tables do not stop the rest of the upgrade.
				createPaginationTables(db);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (oldVersion < 14) {
			try {
				// Add a column for the last synced index of the track
				db.execSQL("ALTER TABLE TRIP_DB4_TRACK_TABLE" +
						" ADD COLUMN last_sync_index" + 
						" INTEGER;");
				Debug.debugWrite("TNP -- Modified Track table to contain last sync index");				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (oldVersion < 15) {
			createRouteTable(db);
			createRoutePointTable(db);
		}
		
		if (oldVersion < 17) {
			try {
				db.execSQL("ALTER TABLE TRIP_DB4_TRIP_TABLE" +
						" ADD COLUMN update_timestamp" +
						" INTEGER;");
				// Every existing trip gets the same timestamp, taken once at upgrade time, rather
				// than a null.
				ContentValues values = new ContentValues(1);
				values.put("update_timestamp", System.currentTimeMillis());
				db.update("TRIP_DB4_TRIP_TABLE", values, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (oldVersion < 18) {
			// Add Team ID
			try {
				// Both statements share one try, so if the column add fails the team tables are
				// not created in this step.
				db.execSQL("ALTER TABLE TRIP_DB4_TRIP_TABLE ADD COLUMN team_server_id INTEGER DEFAULT -1;");
				createTeamProjectTables(db);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (oldVersion < 19) {
			// Add GUID
			try {
				db.execSQL("ALTER TABLE TRIP_DB4_TRACK_TABLE ADD COLUMN guid_string VARCHAR;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (oldVersion < 20) {
			// Update the deleted bit of the trips and clear the published bit from the dirty flags
			if (isTNPApp()) {
				// For this one app, trips whose dirty_flags include bit getFlag(3) get bit
				// getFlag(16) set in flags. Other apps clear bit 16 from every trip instead.
				db.execSQL("UPDATE TRIP_DB4_TRIP_TABLE SET flags = flags" +
						" | " + SQLiteTripManager.getFlag(16) +
						" WHERE " + SQLiteTripManager.getFlag(3) + 
						" & dirty_flags != 0;");
			} else {
				db.execSQL("UPDATE TRIP_DB4_TRIP_TABLE SET flags = flags" +
						" & ~" + SQLiteTripManager.getFlag(16) + ";");
			}
			// Runs after the branch above because that branch reads bit getFlag(3) from
			// dirty_flags; clearing it first would leave no trip to match.
			db.execSQL("UPDATE TRIP_DB4_TRIP_TABLE SET dirty_flags = dirty_flags" +
					" & ~" + SQLiteTripManager.getFlag(3) + ";");
		}
		
		if (oldVersion < 21) {
			// Each table has its own try, so a failure on one table does not skip the columns for
			// the other two.
			try {
				// Add mode and accuracy columns to track points, route points and POIs
				db.execSQL("ALTER TABLE TRIP_DB4_TRACKPOINT_TABLE ADD COLUMN mode INTEGER;");
				db.execSQL("ALTER TABLE TRIP_DB4_TRACKPOINT_TABLE ADD COLUMN accuracy REAL;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				db.execSQL("ALTER TABLE TRIP_DB_ROUTEPOINT_TABLE ADD COLUMN mode INTEGER;");
				db.execSQL("ALTER TABLE TRIP_DB_ROUTEPOINT_TABLE ADD COLUMN accuracy REAL;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN mode INTEGER;");
				db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN accuracy REAL;");
			} catch (Exception e) {
				e.printStackTrace();				
			}
		}

		if (oldVersion < 22) {
			createImportTripTable(db);
			// This ALTER is not caught, so a POI table that already has guid_string ends the
			// upgrade here.
			db.execSQL("ALTER TABLE TRIP_DB4_POI_TABLE ADD COLUMN guid_string VARCHAR;");
		}

		if (oldVersion < 23) {
			// multiply all altitude values by 10 to store them in decimeters
			db.execSQL("UPDATE TRIP_DB4_POI_TABLE SET altitude = altitude" +
					" * 10 WHERE altitude IS NOT NULL;");
			db.execSQL("UPDATE TRIP_DB4_TRACKPOINT_TABLE SET altitude = altitude" +
					" * 10 WHERE altitude IS NOT NULL;");
			db.execSQL("UPDATE TRIP_DB_ROUTEPOINT_TABLE SET altitude = altitude" +
					" * 10 WHERE altitude IS NOT NULL;");
		}

		if (oldVersion == 24) {
			try {
				// With legacy mode on, renaming the table does not rewrite the foreign keys of
				// child tables, so they keep naming TRIP_DB4_TRIP_TABLE and point to the rebuilt
				// table once it is created.
				db.execSQL("PRAGMA legacy_alter_table=ON;");
				db.execSQL("ALTER TABLE TRIP_DB4_TRIP_TABLE" +
						" RENAME TO TRIP_DB4_TRIP_TABLE_BACKUP;");
				createTripTable(db);
				// The copy lists the 26 columns of createTripTable in the same order, because
				// INSERT with SELECT matches columns by position, not by name.
				db.execSQL("INSERT INTO TRIP_DB4_TRIP_TABLE" +
						" SELECT _id" +
						" , flags" +
						" , server_id" +
						" , owner_id" +
						" , timestamp" +
						" , name" +
						" , summary" +
						" , activity" +
						" , total_distance" +
						" , total_time" +
						" , resting_time" +
						" , unaccounted_time" +
						" , elevation_gain" +
						" , elevation_loss" +
						" , calories" +
						" , trail_head" +
						" , desc" +
						" , trail_head_lat" +
						" , trail_head_long" +
						" , active_distance" +
						" , dirty_flags" +
						" , revision_num" +
						" , animal_name" +
						" , product_id" +
						" , update_timestamp" +
						" , team_server_id" +
						" FROM TRIP_DB4_TRIP_TABLE_BACKUP;");
				// Dropped only after the copy succeeds; if any earlier step throws, the catch
				// skips the drop and the backup table stays.
				db.execSQL("DROP TABLE TRIP_DB4_TRIP_TABLE_BACKUP;");
				Debug.debugWrite("TNP -- Modified Route table to remove Unique constraint on "+
						"server_id column");				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Outside the try, so legacy mode is turned off again even when the rebuild failed.
			db.execSQL("PRAGMA legacy_alter_table=OFF;");
		}
		
		if (oldVersion < 26) {
			createCustomMapTable(db);
		}
	}
	
	private boolean isTNPApp() {
		// The package name is lowercased before the comparison, so a difference only in case still
		// matches.
		return "com.welvavex.outdoors.tnm.android".equals(myContext.getPackageName().toLowerCase());
	}
	
	/**
	 * @param name Name of array element
	 * @return String enum at name index in resource
	 */
	private String getAnimalEnumFromName(String name) {
		// The two resource arrays are read as parallel lists: a display name at some index pairs
		// with the enum string at the same index.
		CharSequence[] stringArray = myContext.getResources().getTextArray(R.array.animal_type_strings);
		CharSequence[] enumArray = myContext.getResources().getTextArray(R.array.animal_type_enum);
		// Null, empty or unknown names fall back to the first enum. For example, if "Elk" is at
		// index 2 of the strings, the result is enumArray[2], while "Unicorn" returns
		// enumArray[0].
		String enumString = (String) enumArray[0];

		if ((name != null) && (name.length() != 0)) {
			for(int index = 0; index < stringArray.length; index++) {
				// The comparison is exact and case sensitive, and the first match ends the search.
				if (stringArray[index].equals(name)) {
					enumString = (String) enumArray[index];
					break;
				}
			}
		}

		return enumString;
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		
		// SQLite leaves foreign key enforcement off on each new connection, so it is turned on at
		// every open. Without it the ON DELETE CASCADE clauses would not remove child rows. A
		// read-only connection skips the statement.
		if(!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}
	
	private final void createTripTable(SQLiteDatabase db) {
		// The 26 columns here are what the version 24 rebuild copies by position, so adding a
		// column means updating that INSERT as well.
		db.execSQL("CREATE TABLE TRIP_DB4_TRIP_TABLE ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "flags INTEGER, "
				+ "server_id INTEGER, "
				+ "owner_id INTEGER, "
				+ "timestamp INTEGER, "
				+ "name VARCHAR, "
				+ "summary VARCHAR, "
				+ "activity INTEGER, "
				+ "total_distance REAL, "
				+ "total_time INTEGER, "
				+ "resting_time INTEGER, "
				+ "unaccounted_time INTEGER, "
				+ "elevation_gain INTEGER, "
				+ "elevation_loss INTEGER, "
				+ "calories INTEGER, "
				+ "trail_head VARCHAR, "
				+ "desc VARCHAR, "
				+ "trail_head_lat REAL, "
				+ "trail_head_long REAL, "
				+ "active_distance REAL, "
				+ "dirty_flags INTEGER, "
				+ "revision_num INTEGER, "
				+ "animal_name VARCHAR, "
				+ "product_id INTEGER, "
				+ "update_timestamp INTEGER, "
				+ "team_server_id INTEGER "
				+ ");");
	}

	private final void createTrackTable(SQLiteDatabase db) {
		// Deleting a trip cascades to its tracks, and from there to their track points, as long as
		// foreign keys are on.
		db.execSQL("CREATE TABLE TRIP_DB4_TRACK_TABLE ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "trip_id INTEGER, "
				+ "name VARCHAR, "
				+ "desc VARCHAR, "
				+ "distance REAL, "
				+ "total_time INTEGER, "
				+ "calories INTEGER, "
				+ "resting_time INTEGER, "
				+ "unaccounted_time INTEGER, "
				+ "active_distance REAL, "
				+ "point_deduction_applied INTEGER, "
				+ "to_delete INTEGER, "
				+ "server_id INTEGER, "
				+ "dirty_flags INTEGER, "
				+ "last_sync_index INTEGER, "
				+ "type INTEGER, "
				+ "guid_string VARCHAR, "
				+ "FOREIGN KEY(trip_id) REFERENCES TRIP_DB4_TRIP_TABLE(_id) ON DELETE CASCADE);");
	}

	private final void createTrackPointTable(SQLiteDatabase db) {
		// altitude is stored in the unit produced by the version 23 step, ten times the earlier
		// value.
		db.execSQL("CREATE TABLE TRIP_DB4_TRACKPOINT_TABLE ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "track_id INTEGER, "
				+ "type INTEGER, "
				+ "timestamp INTEGER, "
				+ "latitude REAL, "
				+ "longitude REAL, "
				+ "altitude INTEGER, "
				+ "speed REAL, "
				+ "nav_action_id VARCHAR, "
				+ "nav_label VARCHAR, "
				+ "zoom_level INTEGER, "
				+ "order_in_track INTEGER, "
				+ "mode INTEGER, "
				+ "accuracy REAL, "
				+ "FOREIGN KEY(track_id) REFERENCES TRIP_DB4_TRACK_TABLE(_id) ON DELETE CASCADE);");
	}

	private final void createRouteTable(SQLiteDatabase db) {
		// Because of ON CONFLICT IGNORE, inserting a route whose server_id already exists adds
		// nothing and raises no error. Rows with a null server_id never conflict with each other.
		db.execSQL("CREATE TABLE TRIP_DB_ROUTE_TABLE (" 
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ "trip_id INTEGER, " 
				+ "dirty_flags INTEGER, " 
				+ "to_delete INTEGER, " 
				+ "name VARCHAR, " 
				+ "desc VARCHAR, "  
				+ "server_id INTEGER UNIQUE ON CONFLICT IGNORE, "
				+ "FOREIGN KEY(trip_id) REFERENCES " 
				+ "TRIP_DB4_TRIP_TABLE(_id" 
				+ ") ON DELETE CASCADE);");
	}

	private final void createRoutePointTable(SQLiteDatabase db) {
		// Uses the same ignore-on-conflict rule for server_id as the route table, so a point that
		// was already received once is not stored twice.
		db.execSQL("CREATE TABLE TRIP_DB_ROUTEPOINT_TABLE (" 
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ "route_id INTEGER, " 
				+ "server_id INTEGER UNIQUE ON CONFLICT IGNORE, "
				+ "dirty_flags INTEGER, " 
				+ "to_delete INTEGER, " 
				+ "timestamp INTEGER, " 
				+ "latitude INTEGER, " 
				+ "longitude INTEGER, "
				+ "altitude INTEGER, "
				+ "name VARCHAR, " 
				+ "desc VARCHAR, "
				+ "mode INTEGER, "
				+ "accuracy REAL, "
				+ "FOREIGN KEY(route_id) REFERENCES " 
				+ "TRIP_DB_ROUTE_TABLE(_id" 
				+ ") ON DELETE CASCADE);");
	}

	private final void createPOITable(SQLiteDatabase db) {
		// A POI can own rows in the thumbnail table, which are deleted along with it; it is itself
		// removed when its trip is deleted.
		db.execSQL("CREATE TABLE TRIP_DB4_POI_TABLE ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "trip_id INTEGER, "
				+ "server_id INTEGER, "
				+ "timestamp INTEGER, "
				+ "latitude REAL, "
				+ "longitude REAL, "
				+ "altitude INTEGER, "
				+ "order_in_trip INTEGER, "
				+ "name VARCHAR, "
				+ "desc VARCHAR, "
				+ "server_media_id INTEGER, "
				+ "author VARCHAR, "
				+ "type VARCHAR, "
				+ "content_type VARCHAR, "
				+ "copyright VARCHAR, "
				+ "file_name VARCHAR, "
				+ "size INTEGER, "
				+ "youtube_id VARCHAR, "
				+ "has_media INTEGER, "
				+ "poi_type INTEGER, "				
				+ "subtype INTEGER, "				
				+ "to_delete INTEGER, " 
				+ "dirty_flags INTEGER, "
				+ "dirty_flags_media INTEGER, "
				+ "flags INTEGER, "
				+ "mode INTEGER, "
				+ "accuracy REAL, "
				+ "guid_string VARCHAR, "
				+ "FOREIGN KEY(trip_id) REFERENCES TRIP_DB4_TRIP_TABLE(_id) ON DELETE CASCADE);");
	}

	private final void createCustomMapTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE TRIP_DB_CUSTOM_MAP_TABLE ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "trip_id INTEGER, "
				+ "server_id INTEGER, "
				+ "timestamp INTEGER, "
				+ "name VARCHAR, "
				+ "author VARCHAR, "
				+ "notes REAL, "
				+ "file_name REAL, "
				+ "to_delete INTEGER, "
				+ "dirty_flags INTEGER, "
				+ "guid_string VARCHAR, "
				+ "FOREIGN KEY(trip_id) REFERENCES TRIP_DB4_TRIP_TABLE(_id) ON DELETE CASCADE);");
	}

	private final void createThumbnailTable(SQLiteDatabase db) {
		// Also created inline by the version 6 upgrade step; the two definitions need to stay the
		// same.
		db.execSQL("CREATE TABLE TRIP_DB_THUMBNAIL_TABLE ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "poi_id INTEGER, "
				+ "width INTEGER, "
				+ "height INTEGER, "
				+ "thumbnail BLOB, " +
				"FOREIGN KEY(poi_id) REFERENCES TRIP_DB4_POI_TABLE(_id) ON DELETE CASCADE);");
	}
	
	
	private final void createWeatherTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE TRIP_DB4_WEATHER_TABLE ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "trip_id INTEGER, "
				+ "latitude REAL, "
				+ "longitude REAL, "
				+ "conditionId INTEGER, "
				+ "dewPoint REAL, "
				+ "heatIndex REAL, "
				+ "humidity REAL, "
				+ "temperature REAL, "
				+ "windChill REAL, "
				+ "windDirection VARCHAR, "
				+ "windSpeed REAL, "
				+ "FOREIGN KEY(trip_id) REFERENCES TRIP_DB4_TRIP_TABLE(_id) ON DELETE CASCADE);");
	}

	private final void createTemporaryTripSearchResultTable(SQLiteDatabase db) {
		// Holds the first 20 columns of the trip table and none of the sync or team columns. It
		// has no foreign key, so its rows do not depend on stored trips.
		db.execSQL("CREATE TABLE TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "flags INTEGER, "
				+ "server_id INTEGER, "
				+ "owner_id INTEGER, "
				+ "timestamp INTEGER, "
				+ "name VARCHAR, "
				+ "summary VARCHAR, "
				+ "activity INTEGER, "
				+ "total_distance REAL, "
				+ "total_time INTEGER, "
				+ "resting_time INTEGER, "
				+ "unaccounted_time INTEGER, "
				+ "elevation_gain INTEGER, "
				+ "elevation_loss INTEGER, "
				+ "calories INTEGER, "
				+ "trail_head VARCHAR, "
				+ "desc VARCHAR, "
				+ "trail_head_lat REAL, "
				+ "trail_head_long REAL, "
				+ "active_distance REAL "
				+ ");");
	}

	private void createImportTripTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE TRIP_DB_IMPORT_TRIP_TABLE ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "path VARCHAR, "
				+ "md5 VARCHAR, "
				+ "trip_id INTEGER, " +
				"FOREIGN KEY(trip_id) REFERENCES TRIP_DB4_TRIP_TABLE(_id" +
				") ON DELETE CASCADE);");		
	}
	
	private final void createPaginationTables(SQLiteDatabase db) {
		// The three pagination tables share one column layout, so a change to one usually needs
		// the same change in the other two.
		db.execSQL("CREATE TABLE TRIP_DB_PAGINATION_RECENT_TABLE ("
			+ "_id INTEGER PRIMARY KEY, "
			+ "pagi_iap_prod_id INTEGER, "
			+ "pagi_iap_prod_type VARCHAR, "
			+ "pagi_iap_prod_sku VARCHAR, "
			+ "pagi_iap_usd_price REAL, "
			+ "pagi_iap_name VARCHAR, "
			+ "pagi_iap_description VARCHAR, "
			+ "pagi_iap_media_id INTEGER, "
			+ "pagi_iap_tag1 VARCHAR, "
			+ "pagi_iap_tag2 VARCHAR, "
			+ "pagi_iap_tag3 VARCHAR, "
			+ "pagi_iatp_count INTEGER, "
			+ "pagi_iatp_trip_name VARCHAR, "
			+ "pagi_iatp_trip_difficulty INTEGER, "
			+ "pagi_iatp_trip_distance REAL "
			+ ");");
		
		db.execSQL("CREATE TABLE TRIP_DB_PAGINATION_POPULAR_TABLE ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "pagi_iap_prod_id INTEGER, "
				+ "pagi_iap_prod_type VARCHAR, "
				+ "pagi_iap_prod_sku VARCHAR, "
				+ "pagi_iap_usd_price REAL, "
				+ "pagi_iap_name VARCHAR, "
				+ "pagi_iap_description VARCHAR, "
				+ "pagi_iap_media_id INTEGER, "
				+ "pagi_iap_tag1 VARCHAR, "
				+ "pagi_iap_tag2 VARCHAR, "
				+ "pagi_iap_tag3 VARCHAR, "
				+ "pagi_iatp_count INTEGER, "
				+ "pagi_iatp_trip_name VARCHAR, "
				+ "pagi_iatp_trip_difficulty INTEGER, "
				+ "pagi_iatp_trip_distance REAL "
				+ ");");

		
		db.execSQL("CREATE TABLE TRIP_DB_TRIP_PACKAGE_TABLE ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "pagi_iap_prod_id INTEGER, "
				+ "pagi_iap_prod_type VARCHAR, "
				+ "pagi_iap_prod_sku VARCHAR, "
				+ "pagi_iap_usd_price REAL, "
				+ "pagi_iap_name VARCHAR, "
				+ "pagi_iap_description VARCHAR, "
				+ "pagi_iap_media_id INTEGER, "
				+ "pagi_iap_tag1 VARCHAR, "
				+ "pagi_iap_tag2 VARCHAR, "
				+ "pagi_iap_tag3 VARCHAR, "
				+ "pagi_iatp_count INTEGER, "
				+ "pagi_iatp_trip_name VARCHAR, "
				+ "pagi_iatp_trip_difficulty INTEGER, "
				+ "pagi_iatp_trip_distance REAL "
				+ ");");
	}

	private final void createTeamProjectTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE TRIP_DB_TEAM_TABLE ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "server_id INTEGER UNIQUE, "
				+ "name VARCHAR "
				+ ");");

		// The composite primary key lets a team-user pair appear only once. Deleting a team or a
		// user removes its links through the cascades.
		db.execSQL("CREATE TABLE TRIP_DB_TEAM_USER_TABLE ("
				+ "team_id INTEGER REFERENCES " +
					"TRIP_DB_TEAM_TABLE(_id)"
					+ " ON DELETE CASCADE, "
				+ "user_id INTEGER REFERENCES " +
					"TRIP_DB_USER_TABLE(_id)"
					+ " ON DELETE CASCADE, " +
				"PRIMARY KEY (team_id," +
									"user_id)"
				+ ");");
		
		db.execSQL("CREATE TABLE TRIP_DB_USER_TABLE ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "server_id INTEGER UNIQUE, "
				+ "name VARCHAR, "
				+ "user_name VARCHAR, "
				+ "email VARCHAR, "
				+ "phone VARCHAR "
				+ ");");
	}

}
