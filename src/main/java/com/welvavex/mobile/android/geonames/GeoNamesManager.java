/*
 * Stores place search results in a local SQLite table and reads them back as cursors. The Context
 * constructor opens a writable handle through GeoNamesSQLiteOpenHelper, which creates the table
 * the first time the database is created. The query, delete and insert methods all use that one
 * handle. The no-argument constructor leaves the handle null, so those methods need the Context
 * constructor. insertGeoNames compiles its INSERT once and reuses it for later batches until
 * close() releases the statement and then the database.
 */
package com.welvavex.mobile.android.geonames;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Iterator;
import java.util.Vector;

public class GeoNamesManager {

   /**
    * The helper builds the table from these same constants, so renaming one changes both the
    * schema and every query here.
    */
   public static final String ID = "_id";
   public static final String NAME = "geoname";
   public static final String LATITUDE = "latitude";
   public static final String LONGITUDE = "longitude";
   public static final String ALTITUDE = "altitude";
   public static final String GEONAME_ID = "geoname_id";
   public static final String STATE = "state";
   public static final String COUNTY = "county";
   public static final String FEATURE_NAME = "feature_name";
  
   public final static int GEONAMES_DB_VERSION = 1;
   
   public static String GEONAMES_DB = "GEONAMES_DB4";
   public static String GEONAMES_DB_TABLE = "GEONAMES_DB4_TABLE";
   
   // db handle
   private SQLiteDatabase db;
   
   private SQLiteStatement insertSearchResult;


   /**
    * Returns every stored row with all nine columns in the order listed; the caller owns the
    * cursor and must close it.
    */
   public Cursor getGeoNamesCursor() {
      final String query = "SELECT " + ID + "," + NAME + "," + LATITUDE + "," + LONGITUDE + "," +ALTITUDE  +","+GEONAME_ID + "," + STATE + "," + 
      COUNTY + "," +FEATURE_NAME+ " FROM " + GEONAMES_DB_TABLE;
      return db.rawQuery(query, null);
   }

   public Cursor getGeoNamesCursor(CharSequence charSequence) {
      final String query = "SELECT " + ID + "," + NAME + "," + LATITUDE + "," + LONGITUDE + "," +ALTITUDE
            +","+GEONAME_ID + "," + STATE + "," + 
      COUNTY+ "," +FEATURE_NAME + " FROM " + GEONAMES_DB_TABLE + " WHERE "
            + NAME + " LIKE ?";
      // The text is wrapped in % on both sides and passed as a bound argument, so it matches
      // anywhere in the name: "lake" becomes %lake% and matches "Blue Lake Trail". A null argument
      // is concatenated as the text null.
      return db.rawQuery(query, new String[] { "%" + charSequence + "%" });
   }

   public void deleteAllGeoNames() {
      SQLiteStatement statement = db.compileStatement("DELETE FROM "
            + GEONAMES_DB_TABLE + " ;");
      statement.execute();
      statement.close();
   }

   public final void insertGeoNames(Vector<GeoNameResult> geoNames) {
      // All rows go in one transaction. An exception from any bind or execute skips
      // setTransactionSuccessful, so endTransaction rolls back the whole batch; an empty vector
      // commits nothing.
      db.beginTransaction();
      try {
         Iterator<GeoNameResult> it=geoNames.iterator();
         while(it.hasNext()){
         GeoNameResult result = it.next();
           
            if (insertSearchResult == null)
               insertSearchResult = db.compileStatement("INSERT INTO "
                     + GEONAMES_DB_TABLE + " (" + ID + "," + NAME + "," + LATITUDE
                     + "," + LONGITUDE + "," + ALTITUDE +"," +GEONAME_ID + ","+ STATE + 
                     ","+COUNTY + ","+FEATURE_NAME+ ") VALUES (?, ?, ?, ?, ?,?, ?, ?, ?);");

            // Binding NULL to the INTEGER PRIMARY KEY column lets SQLite assign the next row id.
            insertSearchResult.bindNull(1);
            insertSearchResult.bindString(2, result.getName());
            insertSearchResult.bindDouble(3, result.getLatitude());
            insertSearchResult.bindDouble(4, result.getLongitude());
            insertSearchResult.bindLong(5, result.getAltitude());
            insertSearchResult.bindLong(6, result.getGeonameid());
            
            // Positions 7 to 9 fill the state, county and feature_name columns with the country
            // code, feature class and feature code, in that order; a missing value is stored as
            // SQL NULL.
            if(result.getCountryCode()!=null){
               insertSearchResult.bindString(7, result.getCountryCode());
            }else{
               insertSearchResult.bindNull(7);
            }
            
            
            if(result.getFeatureClass() != null ){
               insertSearchResult.bindString(8, result.getFeatureClass());
            }else{
               insertSearchResult.bindNull(8);
            }
            if(result.getFeatureCode() !=null){
               insertSearchResult.bindString(9,result.getFeatureCode());
            }else{
               insertSearchResult.bindNull(9);
            }
            insertSearchResult.execute();
            // Resets all parameters so nothing from this row carries into the next execute.
            insertSearchResult.clearBindings();
         }
         db.setTransactionSuccessful();
      } finally {
         db.endTransaction();
      }
   }

   public GeoNamesManager() {
   }

   public GeoNamesManager(Context context) {
      openDataBase(context);
   }

   private final void openDataBase(Context context) {
      GeoNamesSQLiteOpenHelper cnxDbHelper = new GeoNamesSQLiteOpenHelper(
            context, GEONAMES_DB, null, GEONAMES_DB_VERSION);
      db = cnxDbHelper.getWritableDatabase();
   }

   /**
    * Close the database.
    */
   public final void close() {
      // The cached statement is closed before the database, and both fields are nulled, so a
      // second close() call does nothing.
      if (insertSearchResult != null) {
         insertSearchResult.close();
         insertSearchResult = null;
      }
      if (db != null) {
         db.close();
         db = null;
      }
   }
}
