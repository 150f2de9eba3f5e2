/*
 * Creates and upgrades the schema of the saved-locations database. On first creation it builds the
 * location table, inserts a fixed row with id 0 and logs the row count. On an upgrade from version
 * 1, the stored rows are removed, the time zone column is added and the fixed row is put back.
 */
package com.welvavex.mobile.android.locations;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LocationSQLiteOpenHelper extends SQLiteOpenHelper {

    public LocationSQLiteOpenHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
        super(context, name, factory, version);

    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        createLocationTable(db);
        addCurrentLocationEntry(db);

        // Right after creation the table holds only the fixed row, so the logged count is 1.
        Cursor cur = db.rawQuery("SELECT * FROM " + SQLiteLocationManager.LOCATION_TABLE, null);
        Log.d("loc", "count =" + cur.getCount());
        cur.close();
    }

    @Override
    public void onOpen(final SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Inserts only the id, so this row's name, coordinates and time zone start as NULL.
     */
    private final void addCurrentLocationEntry(final SQLiteDatabase db) {
        //add the current location as a permanant entry so there is always one.
        db.execSQL("INSERT INTO " + SQLiteLocationManager.LOCATION_TABLE + " ( " + SQLiteLocationManager.ID + ") VALUES (0);");
    }

    private final void createLocationTable(final SQLiteDatabase db) {
        String createQuery = "CREATE TABLE " + SQLiteLocationManager.LOCATION_TABLE + " (" + SQLiteLocationManager.ID
                + " INTEGER PRIMARY KEY, " + SQLiteLocationManager.NAME
                + " VARCHAR, " + SQLiteLocationManager.LATITUDE + " REAL, " + SQLiteLocationManager.LONGITUDE + " REAL, " + SQLiteLocationManager.TMZ
                + " VARCHAR " + ");";

        db.execSQL(createQuery);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

        // Only databases created at version 1 lack the time zone column, so a version 2 database
        // skips this block. ADD COLUMN appends tmz as the last column, which matches the order
        // createLocationTable produces, so reads that go by column index see the same layout.
        if (oldVersion < 2) {
            // drop the stored locations and add the timezone column
            db.execSQL("DELETE FROM " + SQLiteLocationManager.LOCATION_TABLE);

            db.execSQL("ALTER TABLE " + SQLiteLocationManager.LOCATION_TABLE + " ADD COLUMN " + SQLiteLocationManager.TMZ + "  VARCHAR");

            // the delete above also removed the current location entry so it must be re-added.
            addCurrentLocationEntry(db);
        }
    }
}
