/*
 * Saves, loads, lists and deletes user locations in a SQLite database that stays open from
 * construction until close. The constructor opens the database through the location open helper,
 * which creates or upgrades the table as needed, and every later call works on that one handle.
 * Rows become UserLocation objects by reading columns by position, which relies on the table's
 * column order of id, name, latitude, longitude and time zone.
 */
package com.welvavex.mobile.android.locations;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

/**
 * The purpose of this class is to manage the local storage of user created locations by interfacing with the android SQLite DB. 
 */
public class SQLiteLocationManager {

    /**
     * Compiled on the first save and reused for later saves.
     */
    private SQLiteStatement insertLocation;
    public static final String LOCATION_DB = "LOCATIONS";
    public static final int LOCATION_DB_VERSION = 2;
    public static final String LOCATION_TABLE = "LOCATION_TABLE";
    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String TMZ = "tmz";
    private SQLiteDatabase db;

    public SQLiteLocationManager(final Context context) {
        openDataBase(context);
    }

    /**
     * Saves a User Location to the database and sets its new id
     * @param userLocation
     */
    public void saveLocation(final UserLocation userLocation) {
        db.beginTransaction();
        try {
            if (insertLocation == null) {
                insertLocation = db.compileStatement("INSERT INTO " + LOCATION_TABLE + " ( " + ID + "," + NAME + "," + LATITUDE + "," + LONGITUDE
                        + "," + TMZ + ") VALUES (?, ?, ?, ?, ?);");
            }

            insertLocation.bindNull(1);
            // bindString rejects null, so the location needs a non-null name and a non-null time
            // zone name.
            insertLocation.bindString(2, userLocation.getName());
            insertLocation.bindDouble(3, userLocation.getLatitude());
            insertLocation.bindDouble(4, userLocation.getLongitude());
            insertLocation.bindString(5, userLocation.getTimeZoneName());

            // executeInsert returns the new row id, or -1 if the insert fails, and that value is
            // written back to the location as its id.
            long newId = insertLocation.executeInsert();
            userLocation.setId(newId);

            insertLocation.clearBindings();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    private final void openDataBase(final Context context) {
        LocationSQLiteOpenHelper openHelper = new LocationSQLiteOpenHelper(context, LOCATION_DB, null,
                LOCATION_DB_VERSION);
        db = openHelper.getWritableDatabase();
    }

    public final void deleteLocation(final long locationID) {
        // Removes at most one row, because id is the primary key. An unknown id deletes nothing.
        db.delete(LOCATION_TABLE, ID + " = " + locationID, null);
    }

    public final UserLocation getLocation(final long locationID) {
        UserLocation userLoc = null;
        Cursor cur = db.rawQuery("SELECT * FROM " + LOCATION_TABLE + " WHERE " + ID + " = " + locationID, null);
        // A missing id gives an empty cursor, which is closed, and the method returns null rather
        // than an empty location.
        if (cur != null && cur.getCount() != 0) {
            cur.moveToFirst();
            userLoc = new UserLocation(cur.getLong(0), cur.getString(1), cur.getDouble(2), cur.getDouble(3), cur.getString(4));
            cur.close();
            return userLoc;
        } else {
            if (cur != null) {
                cur.close();
            }
            return null;
        }
    }

    public final Cursor getLocationsCursor() {
        // The caller owns the returned cursor and must close it, as getLocations does. The fixed
        // row with id 0 is included in the result.
        return db.rawQuery("SELECT * FROM " + LOCATION_TABLE + " ORDER BY " + NAME + " ASC", null);
    }

    /**
     * Returns all the saved locations, ordered by name
     */
    public final ArrayList<UserLocation> getLocations() {
        Cursor locationsCursor = getLocationsCursor();

        if (locationsCursor == null) {
            return new ArrayList<UserLocation>();
        }

        ArrayList<UserLocation> userLocations = new ArrayList<UserLocation>(locationsCursor.getCount());

        // moveToFirst fails on an empty result, so the empty list is returned after the cursor is
        // closed. This means the do-while below only runs when there is a current row.
        if (!locationsCursor.moveToFirst()) {
            locationsCursor.close();
            return userLocations;
        }

        do {
            userLocations.add(new UserLocation(locationsCursor.getLong(0), locationsCursor.getString(1), locationsCursor.getDouble(2), locationsCursor
                    .getDouble(3), locationsCursor.getString(4)));
        } while (locationsCursor.moveToNext());

        locationsCursor.close();

        return userLocations;
    }

    /**
     * Close the database
     */
    public final void close() {
        // The handle is set to null, so a second close does nothing.
        if (db != null) {
            db.close();
            db = null;
        }
    }
}
