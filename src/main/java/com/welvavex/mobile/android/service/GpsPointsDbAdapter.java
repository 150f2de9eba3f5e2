package com.welvavex.mobile.android.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Vector;

/**
 * Simple gps fix database access helper class. Defines the basic operations
 * to store gps points, list all the gps points and delete them.
 */
public class GpsPointsDbAdapter {

    public static final String KEY_LAT = "lat";
    public static final String KEY_LONG = "long";
    public static final String KEY_SPEED= "speed";
    public static final String KEY_HEADING= "heading";
    public static final String KEY_ALT = "alt";
    public static final String KEY_TIMESTAMP= "ts";
    public static final String KEY_ROWID = "_id";

    private static final String TAG = "GpsPointsDbAdapter";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * Database creation sql statement
     */
    private static final String DATABASE_CREATE =
        "create table gpspoints (_id integer primary key autoincrement, "
        + "lat double not null,"
        + "long double not null,"
        + "speed double not null,"
        + "heading int not null,"
        + "ts long not null, "
        + "alt int not null);";

    private static final String DATABASE_NAME = "gpsdata";
    private static final String DATABASE_TABLE = "gpspoints";
    /**
     * Raising this runs onUpgrade, which drops the table and discards every recorded point.
     */
    private static final int DATABASE_VERSION = 2;

    private final Context mCtx;

    /**
     * Opens or creates the gpsdata database and builds or rebuilds the gpspoints table on first
     * use or on a version change.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * The on create method is called when the database is created for the first time. 
         * @param db le db
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Failures are swallowed, so a missing table only shows up later, when an insert or
            // query runs.
            try {
            	db.execSQL(DATABASE_CREATE);
            } catch(Exception e) {
            	// table creation failures are ignored
            }
        }

        /**
         * The on upgrade method is called when the database needs to be upgraded.
         * @param db le DB
         * @param oldVersion the old Version
         * @param newVersion the new Version
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // The table is dropped before onCreate so it comes back with the current schema,
            // empty.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public GpsPointsDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     * @throws SQLException if the database could be neither opened or created
     */
    public GpsPointsDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        // The first call creates the file and runs onCreate or onUpgrade as needed.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Are we back by an open database?
     * @return true if db back and open 
     */
    public boolean isOpen() {
        // False before open() has been called, and after close().
        if(mDb != null) {
            return mDb.isOpen();
        }
        return false;
    }
    
    /**
     * Close the open db
     */
    public void close() {
    	// Requires a prior open(); both fields stay null until then.
    	mDb.close();
        mDbHelper.close();
    }

    /**
     * Create a new GPS fix point. If the gpspoint is
     * successfully created return the new rowId for that point, otherwise return
     * a -1 to indicate failure.
     * 
     * @param gpspoint to save
     * @return rowId or -1 if failed
     */
    public long createGpsPoint(GpsFixData gpspoint) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LAT, gpspoint.getLatitude());
        initialValues.put(KEY_LONG, gpspoint.getLongitude());
        //Kph
        initialValues.put(KEY_SPEED, gpspoint.getSpeed());
       
        initialValues.put(KEY_HEADING, gpspoint.getHeading());
        initialValues.put(KEY_TIMESTAMP, gpspoint.getSystemTimestamp());
         
        if( gpspoint.isAltitudeAvailable()) {
        	float alt=gpspoint.getAltitude();
        	// Stored in serialized form; fetchAllGpsPoints reverses it with deserializeDistance.
        	initialValues.put(KEY_ALT, Serialization.serializeDistance(alt));
        } else {
        	initialValues.putNull(KEY_ALT );
        }
        long returnVal = -1;
        // With no open database the point is dropped and -1 returned, with no exception.
        if (isOpen()) {
        	// Returns -1 if the row was ignored on a conflict or the insert failed.
        	returnVal = mDb.insertWithOnConflict(DATABASE_TABLE, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE );
        }
        return returnVal;
    }

    /**
     * Delete the gps point with the given rowId
     * 
     * @param rowId id of gps point to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteGpsPoint(long rowId) {
    	// rowId is a long, so the where clause can only hold a number.
    	String where = KEY_ROWID + "=" + rowId;
        return mDb.delete(DATABASE_TABLE, where, null) > 0;
    }

    /**
     * Needs an open database, like deleteGpsPoint.
     */
    public void deleteAllGpsPoints() {
        mDb.delete(DATABASE_TABLE, null, null);
    }
    
    /**
     * Return all gps points in the database, ordered by timestamp
     * 
     * @return vector with all gps points
     */
    public Vector<GpsPosition> fetchAllGpsPoints() {
    	// Stays empty when the table has no rows.
    	Vector<GpsPosition> allPoints = new Vector<GpsPosition>();
    	Cursor cursor = null;
    	try {
	        cursor = mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID,KEY_LAT, 
	                KEY_LONG, KEY_SPEED, KEY_HEADING, KEY_TIMESTAMP, KEY_ALT}, 
	                null, 
	                null, 
	                null,
	                null,
	                KEY_TIMESTAMP + " ASC");
	        int i=0;
	        if( cursor.moveToFirst() ) {
	        	do {
	        		double lat = cursor.getDouble(cursor.getColumnIndex(KEY_LAT));
	        		double lng = cursor.getDouble(cursor.getColumnIndex(KEY_LONG));
	        		double speed = cursor.getDouble(cursor.getColumnIndex(KEY_SPEED));
	        		int heading = cursor.getInt(cursor.getColumnIndex(KEY_HEADING));
	        		long ts = cursor.getLong(cursor.getColumnIndex(KEY_TIMESTAMP));
	        		int serializedAlt = cursor.getInt(cursor.getColumnIndex(KEY_ALT));
	        		float altitude = (float) Serialization.deserializeDistance(serializedAlt);
	                GpsFixData pos = GpsFixData.create(lat, lng, altitude, speed, ts);
	                // Heading isn't taken by this create overload, so it is set afterwards.
	                pos.setHeading(heading);
	        		allPoints.addElement(new GpsPosition(pos));
	        		Debug.debugWrite("fetch AllPoints point [" + i++ + "] lat " + lat + " lon=" + lng 
	        				 + " ts=" + ts + " systemTs=" + pos.getSystemTimestamp() );
	        	} while( cursor.moveToNext() );
	        }
    	} finally {
    		// Runs even when reading a row throws, so the cursor is always released.
    		if( cursor != null ) {
    			cursor.close();
    		}
    	}
    	return allPoints;
    }
}
