/*
 * Creates the licence database schema. The Android open helper calls onCreate the first time the
 * database file is opened, and that builds the single licence table from the column names defined
 * in SQLiteLicenseManager, so the table and the queries share one set of names.
 */
package com.welvavex.mobile.android.licenses;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LicenseSQLiteOpenHelper extends SQLiteOpenHelper {

    public LicenseSQLiteOpenHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
        super(context, name, factory, version);
        
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        createLicenseTable(db);
    }
    
    /**
     * Has no steps, so opening the database with a higher version number leaves the existing
     * licence table and its rows unchanged.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }
    

    /**
     * ID is declared INTEGER PRIMARY KEY, so SQLite assigns it a row id whenever an insert binds
     * it to null.
     */
    private final void createLicenseTable(final SQLiteDatabase db) {
        String createQuery = "CREATE TABLE " + SQLiteLicenseManager.LICENSE_DB_LICENSE_TABLE + " (" 
        + SQLiteLicenseManager.ID + " INTEGER PRIMARY KEY, " 
        + SQLiteLicenseManager.SERVER_ID + " INTEGER, "
        + SQLiteLicenseManager.USER + " INTEGER, " 
        + SQLiteLicenseManager.PRODUCT_KEY + " VARCHAR, " 
        + SQLiteLicenseManager.PRODUCT_SKU + " VARCHAR, " 
        + SQLiteLicenseManager.PRODUCT_NAME + " VARCHAR, " 
        + SQLiteLicenseManager.PRODUCT_TYPE + " VARCHAR, " 
        + SQLiteLicenseManager.PRODUCT_LIMIT + " INTEGER, "
        + SQLiteLicenseManager.PARENT_ID + " INTEGER, "
        + SQLiteLicenseManager.TIMESTAMP + " INTEGER, "
        + SQLiteLicenseManager.EXPIRATION + " INTEGER, "
        + SQLiteLicenseManager.DESCRIPTION + " VARCHAR, "
        + SQLiteLicenseManager.PRICE_RENEWAL + " INTEGER, "
        + SQLiteLicenseManager.EXPIRES_MSG + " VARCHAR, "
        + SQLiteLicenseManager.EXPIRED_MSG + " VARCHAR"
        + ");";

        db.execSQL(createQuery);
    }
    
}
