/*
 * Creates the nine-column place table named by GeoNamesManager's constants when the database file
 * is first created; the column order and types here must match the reads and binds in
 * GeoNamesManager.
 */
package com.welvavex.mobile.android.geonames;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GeoNamesSQLiteOpenHelper extends SQLiteOpenHelper {

   public GeoNamesSQLiteOpenHelper(Context context, String name,
         SQLiteDatabase.CursorFactory factory, int version) {
      super(context, name, factory, version);

   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      createGenoNamesTable(db);
   }

   /**
    * Empty, so raising GEONAMES_DB_VERSION leaves an existing table as it is; a schema change
    * would need its own steps here.
    */
   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // nothing to do for now
   }

   private void createGenoNamesTable(SQLiteDatabase db) {
      // A column declared INTEGER PRIMARY KEY is SQLite's row id, which is why the inserts bind
      // NULL for _id.
      db.execSQL("CREATE TABLE "
            + GeoNamesManager.GEONAMES_DB_TABLE
            + " ("
            + GeoNamesManager.ID
            + " INTEGER PRIMARY KEY, "
            + GeoNamesManager.NAME
            + " VARCHAR, "
            + GeoNamesManager.LATITUDE
            + " REAL, "
            + GeoNamesManager.LONGITUDE
            + " REAL, "
            + GeoNamesManager.ALTITUDE 
            + " INTEGER, "
            + GeoNamesManager.GEONAME_ID
            + " INTEGER, "
            + GeoNamesManager.STATE
            + " VARCHAR, "
            + GeoNamesManager.COUNTY
            +  " VARCHAR, "
            + GeoNamesManager.FEATURE_NAME
            + " VARCHAR );");
   }
}
