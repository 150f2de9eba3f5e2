/*
 * Creates and upgrades the SQLite database that records digital map bundles: the bundles
 * themselves, the tiles stored in each bundle, and download details per place. onCreate builds all
 * three tables directly at the current schema, version 5, so a new database never passes through
 * onUpgrade. onUpgrade applies its version checks in order, so a version 1 database gains the
 * validated column, then the download table, then the modified date step.
 */
package com.welvavex.mobile.android.map;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

public class DigitalMapBundlesSQLiteOpenHelper extends SQLiteOpenHelper {



    /**
     * Constructs a DigitalMapBundlesSQLiteOpenHelper
     * @param context - the given application context
     * @param name - the given db name
     * @param factory - the given CursorFactory
     * @param version - the given version number
     */
    public DigitalMapBundlesSQLiteOpenHelper(
            Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public DigitalMapBundlesSQLiteOpenHelper(Context context, String dbPath){
        // On API levels above ECLAIR_MR1 the file is placed at dbPath/DMB_DB; on older ones only
        // the bare name is passed. Opening a file stored with a lower version makes
        // SQLiteOpenHelper call onUpgrade.
        super(context, Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ? dbPath + "/DMB_DB" : "DMB_DB", null, 5);
    }
    
    /**
     * Creates the DMB tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table is created with every current column, including dmb_validated and
        // dmb_modified_date.
        createDigitalMapBundleTilesTable(db);
        createDigitalMapBundlesTable(db);
        createDownloadInfoTable(db);
    }

    private void createDigitalMapBundlesTable(SQLiteDatabase db) {
        db.execSQL(
               "CREATE TABLE DMB_DB_DMBS_TABLE" +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "dmb_filename VARCHAR, " +
                "dmb_desc VARCHAR, " +
                "dmb_secret VARCHAR, " +
                "dmb_product_id INTEGER, " +
                "dmb_place_id INTEGER, " +
                "dmb_place_typed VARCHAR, " +
                "dmb_geo_region VARCHAR, " +
                "dmb_map_types VARCHAR, " +
                "dmb_min_zooms VARCHAR, " +
                "dmb_max_zooms VARCHAR, " +
                "dmb_validated INTEGER DEFAULT 0);");
    }

    private void createDigitalMapBundleTilesTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE DMB_DB_MAP_TILES_TABLE" +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "dmb_file_id INTEGER, " +
                "mapfilename VARCHAR, " +
                "pos_in_zip BIGINT, " +
                "num_of_file BIGINT, " +
                "quadkey VARCHAR, " +
                "maptype VARCHAR );");

        // These indexes cover lookups that filter on mapfilename then dmb_file_id, and on quadkey
        // then dmb_file_id and maptype.
        db.execSQL(
                "CREATE INDEX map_file_name_idx1 ON DMB_DB_MAP_TILES_TABLE" +
                "(mapfilename, dmb_file_id);");

        db.execSQL(
                "CREATE INDEX quadkey_idx1 ON DMB_DB_MAP_TILES_TABLE" +
                        "(quadkey, dmb_file_id, maptype);");
    }

    
    private void createDownloadInfoTable(SQLiteDatabase db) {
        // Rows are keyed by place id and download URL together, so one place can hold several URLs
        // but the same pair cannot be inserted twice.
        db.execSQL(
                "CREATE TABLE DMB_DB_DOWNLOAD_INFO_TABLE" +
                " (" +
                "dmb_place_id INTEGER, " +
                "dmb_download_url VARCHAR, " +
                "dmb_place_code VARCHAR, " +
                "dmb_place_name VARCHAR, " +
                "dmb_search_type VARCHAR, " +
                "dmb_parent_place_name VARCHAR, " +
                "dmb_download_id INTEGER, " +
                "dmb_size INTEGER DEFAULT 0, " +
                "dmb_file_path VARCHAR, " +
                "dmb_modified_date INTEGER, " +
                "PRIMARY KEY (dmb_place_id," +
                "dmb_download_url)" +
                ");");
    }
    
    /**
     * Upgrades the DMB database from older versions by adding the missing columns and tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("TSOH", "onUpgrade: old="+oldVersion+", new="+newVersion);

        // Version 1 databases lack this column; existing rows receive 0 from the default.
        if(oldVersion < 2){
            db.execSQL(
                    "ALTER TABLE DMB_DB_DMBS_TABLE" +
                            " ADD COLUMN " +
                            "dmb_validated INTEGER DEFAULT 0;");
        }

        //Download info table added
        if (oldVersion < 4) {
            // Databases below version 4 have no download table; it is created here already holding
            // dmb_modified_date.
            createDownloadInfoTable(db);
        }

        //Modified date added to download info table
        if (oldVersion < 5) {
            // For a database below version 4 the table was just created with this column, so the
            // ALTER fails; the catch keeps that failure from ending the upgrade.
            try {
                db.execSQL("ALTER TABLE DMB_DB_DOWNLOAD_INFO_TABLE" +
                        " ADD COLUMN dmb_modified_date INTEGER;");
            } catch (Exception e) {
                // Column may already exist
            }
        }

    }

}
