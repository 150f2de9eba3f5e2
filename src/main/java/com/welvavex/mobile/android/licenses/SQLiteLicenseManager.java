/*
 * Stores the signed-in user's licences in a local SQLite database and answers purchase and
 * expiration queries from it. One instance is created through instantiate, which opens the
 * database and, on first run, has the helper create the table; getInstance then hands out that
 * instance. Reads compile a fresh statement on each call and filter on both product SKU and user
 * id, while inserts reuse one lazily compiled statement under a lock. insertLicenses wraps many
 * single inserts in one transaction, and clearAllLicenses removes every row of one user.
 */
package com.welvavex.mobile.android.licenses;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.dao.License;

import java.util.ArrayList;

/**
 * The purpose of this class is to manage the local storage of 
 * licenses by interfacing with the android SQLite DB. 
 * 
 * Get instantiated by the LicenseManager (its wrapper class)
 * 
 */
public class SQLiteLicenseManager {

    // *** database 
    private SQLiteStatement insertLicense;
    /**
     * File name of the database passed to the open helper; LICENSE_DB_VERSION is the schema
     * version it is opened with.
     */
    public static final String LICENSE_DB = "LICENSE_DB";
    public static final int LICENSE_DB_VERSION = 1;
    public static final String LICENSE_DB_LICENSE_TABLE = "LICENSE_DB_LICENSE_TABLE";

    // *** columns
    public static final String ID = "_id";
    public static final String SERVER_ID = "server_id";
    public static final String USER = "user";
    public static final String PRODUCT_KEY = "product_key";
    public static final String PRODUCT_SKU = "product_sku";
    public static final String PRODUCT_NAME = "product_name";
    public static final String PRODUCT_TYPE = "product_type";
    public static final String PRODUCT_LIMIT = "product_limit";
    public static final String PARENT_ID = "parent_id";
    public static final String TIMESTAMP = "timestamp";
    public static final String EXPIRATION = "expiration";
    public static final String DESCRIPTION = "description";
    public static final String PRICE_RENEWAL = "price_renewal";
    public static final String EXPIRES_MSG = "expires_msg";
    public static final String EXPIRED_MSG = "expired_msg";

    /**
     * Set once by openDataBase in the constructor. Every query asks it for the database instead of
     * keeping its own reference.
     */
    private LicenseSQLiteOpenHelper openHelper;
    
    // this is a singleton
    private static SQLiteLicenseManager instance;

    public SQLiteLicenseManager(final Context context) {
        openDataBase(context);
    }

    /**
     * Only the first call creates the instance. Later calls report a developer issue and keep the
     * existing one, so the database is opened with the context from the first call.
     */
    public static void instantiate(final Context context) {
        if (instance == null) {
            instance = new SQLiteLicenseManager(context);
        } else {
            WelvavexBaseApplication.notifyDeveloperIssue("SqlLM", "Cannot instantiate SQLiteLicenseManager more than once. An instance already exists!", false);
        }
    }
    
    /**
     * Use this method to get an instance of this class
     */
    public static SQLiteLicenseManager getInstance() {
        // Before instantiate has run, this reports the problem but still returns null, so callers
        // get null here rather than an exception.
        if (instance == null) {
            WelvavexBaseApplication.notifyDeveloperIssue("SqlLM", "SQLiteLicenseManager is not instantiated!", false);
        } 
        return instance;
    }


    private final void openDataBase(final Context context) {

        openHelper = new LicenseSQLiteOpenHelper(context, LICENSE_DB, null, LICENSE_DB_VERSION);

        // Opening for writing here makes the helper create the table at construction time instead
        // of on the first query.
        openHelper.getWritableDatabase();
    }
    
    // guards the shared insert statement
    private final Object insertLicenseLock = new Object();

    /**
     * Counts the rows that match both the SKU and the user, and any row at all means purchased,
     * because expiration is not checked. For example, two stored rows for one SKU give a count of
     * 2 and return true.
     */
    public boolean isPurchased(final String productSku, final long userId) {
        SQLiteDatabase db = openHelper.getReadableDatabase();

        String statement = "SELECT COUNT(_id) FROM " + LICENSE_DB_LICENSE_TABLE +  " WHERE " + PRODUCT_SKU + 
            "= ? AND " + SQLiteLicenseManager.USER + "= ? ;";
        SQLiteStatement query = db.compileStatement(statement);
        query.bindString(1, productSku);
        query.bindLong(2, userId);

        long count = query.simpleQueryForLong();
        query.clearBindings();

        return count > 0;
    }

    /**
     * Takes the largest expiration among the current user's rows for the SKU, so the licence that
     * ends latest wins: rows expiring at 1000 and 5000 give 5000. The user id is read from
     * ConfigurationManager here instead of being passed in, as it is for isPurchased.
     */
    public long getExpiration(final String productSku) {
        long expiration = 0;
        try {
            SQLiteDatabase db = openHelper.getReadableDatabase();
            
            String statement = "SELECT MAX("+EXPIRATION+") FROM " + LICENSE_DB_LICENSE_TABLE +  " WHERE " + PRODUCT_SKU + 
                "= ? AND " + SQLiteLicenseManager.USER + "= ? ;";
            SQLiteStatement query = db.compileStatement(statement);
            query.bindString(1, productSku);
            query.bindLong(2, ConfigurationManager.userId.get());

            expiration = query.simpleQueryForLong();
            query.clearBindings();
        } catch (Exception e) {
        	// the expiration stays 0 if the query fails
        }
        return expiration;
    }

    public void insertLicenses(final long userId, final ArrayList<License> licenses) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        // All inserts share one transaction. If any insert throws, endTransaction runs without
        // setTransactionSuccessful and none of the rows are kept.
        db.beginTransaction();
        try {
            for (License license : licenses) {
                insertLicense(userId, 
                        license.getServerId(),
                        license.getProductKey(),
                        license.getSku(),
                        license.getName(),
                        license.getType(),
                        license.getLimit(),
                        license.getTimestamp(), 
                        license.getExpiry(),
                        license.getParentId(),
                        license.getDescription(),
                        license.getPriceRenewal(),
                        license.getExpiresMessage(),
                        license.getExpiredMessage()
                        );
            }
            Debug.debugWrite("SQLitePM:: inserted " + licenses.size()+ " licenses");
            db.setTransactionSuccessful();
            
        } finally {
            db.endTransaction();
        }
    }
    
    
    /**
     * Binds one licence to the shared insert statement and runs it. Compiling, binding, executing
     * and clearing all happen under insertLicenseLock, so bindings from two calls on different
     * threads cannot interleave on the one statement.
     */
    public void insertLicense(final long userId, 
            final int serverId,
            final String productKey,
            final String sku,
            final String name,
            final String type,
            final int limit,
            final long timestamp,
            final long expiration,
            final int parentId,
            final String description,
            final double priceRenewal,
            final String expiresMessage,
            final String expiredMessage
        ) {
        synchronized(insertLicenseLock) {
            SQLiteDatabase db = openHelper.getWritableDatabase();

            // Compiled once on first use and kept for later calls. Placeholder positions follow
            // this INSERT's column list, not the table's order, so timestamp, expiration and
            // parent id are bound at 9, 10 and 11.
            if (insertLicense == null) {
                insertLicense = db.compileStatement(
                                "INSERT OR IGNORE INTO " + LICENSE_DB_LICENSE_TABLE +
                                " ( " + 
                                    ID + "," +
                                    SERVER_ID + "," +
                                    USER + "," +
                                    PRODUCT_KEY + "," +
                                    PRODUCT_SKU + "," +
                                    PRODUCT_NAME + "," + 
                                    PRODUCT_TYPE + "," +
                                    PRODUCT_LIMIT + "," +
                                    TIMESTAMP + "," +
                                    EXPIRATION  + "," +
                                    PARENT_ID + "," + 
                                    DESCRIPTION + "," + 
                                    PRICE_RENEWAL + "," + 
                                    EXPIRES_MSG + "," + 
                                    EXPIRED_MSG  + 
                                ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
            }
            // Binding null to the INTEGER PRIMARY KEY lets SQLite assign a new row id to each
            // inserted licence.
            insertLicense.bindNull     ( 1);
            insertLicense.bindLong     ( 2, serverId);
            insertLicense.bindLong     ( 3, userId);

            if (productKey == null) {
                insertLicense.bindNull     ( 4);
            } else {
                insertLicense.bindString   ( 4, productKey);
            }

            // sku is bound without a null check, and bindString rejects null, so callers must pass
            // a non-null SKU.
            insertLicense.bindString   ( 5, sku);

            if (name == null) {
                insertLicense.bindNull     ( 6);
            } else {
                insertLicense.bindString   ( 6, name);
            }
            
            if (type == null) {
                insertLicense.bindNull     ( 7);
            } else {
                insertLicense.bindString   ( 7, type);
            }
            
            insertLicense.bindLong     ( 8, limit);
            insertLicense.bindLong     ( 9, timestamp);
            insertLicense.bindLong     (10, expiration);
            insertLicense.bindLong     (11, parentId);

            if (description == null) {
                insertLicense.bindNull     (12);
            } else {
                insertLicense.bindString   (12, description);
            }

            insertLicense.bindDouble   (13, priceRenewal);

            // Missing expiry messages are stored as empty strings, while the other optional text
            // columns above store NULL.
            if (expiresMessage == null) {
                insertLicense.bindString   (14, "");
            } else {
                insertLicense.bindString   (14, expiresMessage);
            }

            if (expiredMessage == null) {
                insertLicense.bindString   (15, "");
            } else {
                insertLicense.bindString   (15, expiredMessage);
            }

            
            insertLicense.executeInsert();
            // Clearing the bindings after each run keeps any value from this licence from carrying
            // over to the next one bound to the shared statement.
            insertLicense.clearBindings();
        }
    }

    /**
     * Clears all the licenses of a user from the database
     * @param userId     the user of the application
     */
    public void clearAllLicenses(final long userId) {
        // The user id is passed as text. The user column has INTEGER affinity, so SQLite converts
        // the argument to a number before comparing, and the string "42" matches a stored 42.
        String[] whereArgs = new String[1];
        whereArgs[0] = "" + userId;

        SQLiteDatabase db = openHelper.getWritableDatabase();

        db.delete(LICENSE_DB_LICENSE_TABLE, SQLiteLicenseManager.USER + "=? ", whereArgs);
    }
}
