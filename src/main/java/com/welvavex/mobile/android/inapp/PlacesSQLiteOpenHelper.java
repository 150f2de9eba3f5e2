/*
 * Creates and migrates the place table. onCreate writes the newest schema in one statement.
 * onUpgrade brings an older file forward by adding the columns each later version introduced, so
 * the two must stay in step whenever a column is added.
 */
package com.welvavex.mobile.android.inapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlacesSQLiteOpenHelper extends SQLiteOpenHelper
{

    public PlacesSQLiteOpenHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    @Override
	public void onCreate(SQLiteDatabase db)
    {
        createPlacesTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    	// Each block tests oldVersion alone and none returns early, so every step above the old
    	// version runs in order. Upgrading from version 2 runs the blocks for 3, 4 and 5, adding
    	// place_filename, the two date columns and the two product id columns.
    	if (oldVersion < 2) {
    		//version 2 added place_code column
    		db.execSQL("ALTER TABLE PLACES_DB4_TABLE ADD COLUMN place_code VARCHAR;");
    	}
    	if (oldVersion < 3) {
    		//version 3 added place_filename column
    		db.execSQL("ALTER TABLE PLACES_DB4_TABLE ADD COLUMN place_filename VARCHAR;");
    	}
    	if (oldVersion < 4) {
    		//version 4 added place_gmuupdateddate and place_platupdateddate
    		db.execSQL("ALTER TABLE PLACES_DB4_TABLE ADD COLUMN place_gmuupdateddate INTEGER;");
    		db.execSQL("ALTER TABLE PLACES_DB4_TABLE ADD COLUMN place_platupdateddate INTEGER;");
    	}
    	if (oldVersion < 5) {
    		//version 5 added plat_inapp_product_id and plat_discounted_inapp_product_id
    		db.execSQL("ALTER TABLE PLACES_DB4_TABLE ADD COLUMN plat_inapp_product_id INTEGER;");
    		db.execSQL("ALTER TABLE PLACES_DB4_TABLE ADD COLUMN plat_discounted_inapp_product_id INTEGER;");
    	}
    }

    /**
     * Already holds every column the upgrades add, so a fresh install needs no ALTER TABLE.
     */
    private void createPlacesTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE PLACES_DB4_TABLE ("+
        		"_id INTEGER PRIMARY KEY, "+
        		"place_id INTEGER, "+
        		"place_name VARCHAR, "+
        		"media_object_id INTEGER, "+
        		"inapp_product_id INTEGER, "+
        		"place_type VARCHAR, "+
        		"place_popular INTEGER, "+
        		"place_lat REAL, "+
        		"place_lon REAL, "+
        		"place_active INTEGER, "+
        		"parent_place_id INTEGER, "+
        		"place_desc VARCHAR, "+
        		"place_code VARCHAR, "+
        		"place_filename VARCHAR, "+
        		"place_gmuupdateddate INTEGER, "+
        		"place_platupdateddate INTEGER, "+
        		"plat_inapp_product_id INTEGER, "+
        		"plat_discounted_inapp_product_id INTEGER "+
        		");");
    }
}
