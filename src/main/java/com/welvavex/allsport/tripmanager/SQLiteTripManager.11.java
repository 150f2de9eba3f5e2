package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.FileObserver;
import android.util.Log;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.tasks.GpxImportTask;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.outdoors.gpsapp.NavigationActivity;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;

public class SQLiteTripManager extends TripManager{
	private FileObserver gpxFileObserver;
	private final TripSQLiteOpenHelper openHelper;
	private SQLiteDatabase db;
	private Context context;

	public Team getFullTeamById(int teamId) {
        Team team = null;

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

            if (cursor.moveToFirst()) {
                team = new Team();
                team.setId(cursor.getInt(cursor
                        .getColumnIndex("team_id")));
                // A missing server id is read as -1, so callers can tell an unsynced team from a
                // synced one.
                team.setServerId(cursor.isNull(cursor
                        .getColumnIndex("team_server_id")) ? -1 : cursor.getInt(cursor
                        .getColumnIndex("team_server_id")));
                team.setName(cursor.getString(cursor
                        .getColumnIndex("team_name")));

                // The LEFT JOINs return one row per member, repeating the team columns, or a
                // single row with null user columns when the team has none.
                do {
                    try {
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

			// If the team id has no row, a passed-in team is returned untouched and its members
			// are not invalidated; with a null team, null is returned.
			if (cursor.moveToFirst()) {
				if(team != null) {
					// Members already held by the passed team are flagged invalid, then
					// re-validated for each row still found. removeInvalidMembers below then drops
					// only those no longer joined to the team, and existing User objects keep
					// their identity.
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
						int userId = cursor.getInt(cursor
								.getColumnIndex("_id"));
						
						// Members are matched by local _id, so a user present before and after the
						// sync is updated in place rather than added twice.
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
			// Teams are matched by the local user id, which is first resolved from the server id.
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
		File gpxFolder = Utils.Files.getGpxFolder();
		// This runs once for files already in the folder; the observer below handles files created
		// or moved in later.
		GpxImportTask importTask = new GpxImportTask(context);
		importTask.execute();
		if (gpxFileObserver == null) {
			// The observer is kept in a field so it stays referenced while watching; Android stops
			// delivering events to a collected FileObserver. It is created only once, so repeated
			// calls only rerun the import.
			gpxFileObserver = new FileObserver(gpxFolder.getPath(), FileObserver.CREATE | FileObserver.MOVED_TO) {
				@Override
				public void onEvent(int event, String path) {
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
		// If the checksum cannot be computed, no row is inserted and the error is only printed.
		try {
			byte[] md5 = Utils.getMD5Checksum(file);
			// The checksum bytes are turned into a String the same way in hasBeenImported; both
			// must use the same conversion or lookups will never match.
			values.put("md5", new String(md5));
			values.put("trip_id", tripId);
			db.insert("TRIP_DB_IMPORT_TRIP_TABLE", null, values);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches by file content checksum, not path, so a renamed copy still counts as imported. Any
	 * failure to read the file returns false.
	 */
	public boolean hasBeenImported(File file) {
		try {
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
		Cursor tripIdCursor = null;

		try{
			tripIdCursor = db.rawQuery("SELECT _id FROM TRIP_DB4_TRIP_TABLE", null);
			// The array is sized from the row count before iterating, so it holds exactly one slot
			// per trip id.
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
		int[] tripIds = getAllTripIds(db, false, false);
		// An empty trip table throws, so callers must handle having nothing to pick from.
		if(tripIds.length <= 0){
			throw new WelvavexException("No trip in DB!");
		}

		long timeInMillis = System.currentTimeMillis();
		Random ranGen = new Random(timeInMillis);
		// With length n, the index is in 0..n-1; for 3 trips it is 0, 1 or 2.
		int randomIdx = ranGen.nextInt(tripIds.length);

		return tripIds[randomIdx];
	}

	/**
	 * Random.nextInt requires a positive bound, so each max argument must be at least 1. Every
	 * generated point is a copy of the current fast-fix position.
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
	 * Stress test: several threads insert, update and read trips until durationSec have passed
	 * since startTime, while this thread does the same mix; all loops share startTime and
	 * durationMilis, so they stop together.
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
		// Two handles are taken from the same open helper to check that inserts and reads work
		// through both.
		SQLiteDatabase db1 = openHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", "TripInsertedUsingDB1");
		Log.i("testtripdb", "Inserting data into 1st DB object...");
		// These inserts ensure the trip table is not empty before the random reads below start.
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
		// Keeps retrying until a trip is actually retrieved; an empty-table exception is ignored
		// and simply retried.
		while(tempTrip == null){
			try {
				int tripId = getRandomTripId();
				tempTrip = retrieveTrip(null, tripId, false, true);
			} catch (WelvavexException e2) {
			}
		}
		Log.i("testtripdb", "Retrieved trip with " + tempTrip.getPoints().size() + " POIs and " + tempTrip.getTracks().size() + " tracks");
		// A final copy lets the update and read threads below share the same trip object.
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
					// Both update threads and the main loop update this same trip, so it is
					// written concurrently from three places.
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
