/*
 * Keeps a local SQLite table of places and answers the app's questions about it: list cursors
 * filtered by type, parent and name, lookups between ids, codes, names and product ids, and
 * per-place overlay filenames. One shared instance is installed once through instantiate and
 * fetched with getInstance. The constructor opens the database first and then loads a
 * state-name-to-code map from a raw CSV resource. A refresh goes through checkPlacesValidity,
 * which sends a conditional HTTP request and, unless the server answers 304, runs PlacesXMLTask on
 * the calling thread with this manager. A static atomic flag lets only one refresh run at a time,
 * and onPlacesSyncDone or setPlacesSyncInProgress must clear it. Where a query's parent is a
 * Region, the code widens it to that region's child states.
 */
package com.welvavex.mobile.android.inapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.util.Log;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.tasks.PlacesXMLTask;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.dao.Place;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each instance holds one open helper, one cached insert statement and the state map. The
 * singleton reference and the sync flags are static, so every instance shares them.
 */
public class PlacesManager {

    /**
     * This value names both the database and, through PLACES_DB_TABLE, the table. For example
     * "PLACES_DB4" gives the table "PLACES_DB4_TABLE", so renaming it moves both at once.
     */
    public static final String PLACES_DB = "PLACES_DB4";
    public static final String PLACES_DB_TABLE = PLACES_DB + "_TABLE";
    /**
     * Passed to the open helper as the schema version in openDataBase.
     */
    public static final int PLACES_DB_VERSION = 5;

    /**
     * insertPlaces always binds NULL here. The county and GMU list queries select it explicitly as
     * P._id, so cursor consumers still find this column.
     */
    public static final String ID = "_id";
    /**
     * Server-side place id, distinct from the row id. List queries GROUP BY this column, so rows
     * that share a place id show up only once in a list cursor.
     */
    public static final String PLACE_ID = "place_id";
    public static final String PLACE_NAME = "place_name";
    public static final String MEDIAOBJECT_ID = "media_object_id";
    public static final String INAPPPRODUCT_ID = "inapp_product_id";
    public static final String PLACE_TYPE = "place_type";
    public static final String PLACE_POPULAR = "place_popular";
    public static final String PLACE_CENTER_LATITUDE = "place_lat";
    public static final String PLACE_CENTER_LONGITUDE = "place_lon";
    public static final String PLACE_ACTIVE = "place_active";
    /**
     * Holds the PLACE_ID of the parent row. getRegionPlaceId and the parent/child list queries
     * follow this link one or two levels up.
     */
    public static final String PARENT_PLACE_ID = "parent_place_id";
    public static final String PLACE_DESC = "place_desc";
    public static final String PLACE_CODE = "place_code";
    /**
     * A non-null value marks a place as having a custom overlay. All three getCustomOverlayPlaces
     * variants filter on it, and clearCustomOverlays nulls it on every row.
     */
    public static final String PLACE_FILENAME = "place_filename";
    /**
     * Stored as a long. GMU list queries keep only rows whose value is at least their parent's, or
     * at least the requested parent's.
     */
    public static final String PLACE_GMUUPDATEDDATE = "place_gmuupdateddate";
    public static final String PLACE_PLATUPDATEDDATE="place_platupdateddate";
    public static final String PLAT_INAPPPRODUCT_ID = "plat_inapp_product_id";
    public static final String PLAT_DISCOUNTED_INAPPPRODUCT_ID = "plat_discounted_inapp_product_id";

    /**
     * These strings are the values stored in PLACE_TYPE. Java comparisons here ignore case, but
     * the SQL "=" uses SQLite's default binary collation, which is case-sensitive, so callers must
     * pass the stored spelling.
     */
    public static final String SEARCH_BY_STATE = "State";
    public static final String SEARCH_BY_REGION = "Region";
    public static final String SEARCH_BY_GMU = "GameManagementUnit";
    public static final String SEARCH_BY_NATIONALPARK = "NationalPark";
    public static final String SEARCH_BY_WILDERNESS = "Wilderness";
    public static final String SEARCH_BY_COUNTY = "County";

    /**
     * Set once by instantiate and read by getInstance, with no synchronization on either side.
     */
    private static PlacesManager instance;

    /**
     * True while one caller owns the refresh loop in checkPlacesValidity. Only onPlacesSyncDone,
     * setPlacesSyncInProgress or the error path of the loop set it back to false.
     */
    private static AtomicBoolean placesSyncInProgress = new AtomicBoolean();
    /**
     * Set by a caller that finds a refresh already running. The owning loop reads it to decide
     * whether to run one more pass, and volatile makes that write visible across threads.
     */
    private static volatile boolean runValidationCheckAgain = false;

    private PlacesSQLiteOpenHelper openHelper;
    /**
     * Maps a state name (second CSV column) to its code (first CSV column). Lookups are exact and
     * case-sensitive on the name. The capacity of 10 is only a starting size.
     */
    private final Hashtable<String, String> stateNameToStateCodeMap = new Hashtable<String, String>(10);

    /**
     * Guards the lazy creation and reuse of insertPlaceStatement. One compiled statement is shared
     * by every call, so two threads binding into it at once would mix their rows.
     */
    private final Object insertPlaceStatementLock = new Object(); 
    private SQLiteStatement insertPlaceStatement;

    /**
     * Returns null, after reporting a developer issue, when instantiate has not run yet. Callers
     * must cope with null.
     */
    public static PlacesManager getInstance() {
        if(instance == null) {
            WelvavexBaseApplication.notifyDeveloperIssue("PLM", "PlacesManager is not instantiated!", false);
        }
        return instance;
    }

    /**
     * The first call wins. Later calls are reported and ignored, so any other PlacesManager built
     * later is never installed as the shared instance.
     */
    public static void instantiate(PlacesManager instanceInstance) {
        if (instance == null) {
            instance = instanceInstance;
        }
        else {
            WelvavexBaseApplication.notifyDeveloperIssue("PLM", "Cannot instantiate PlacesManager more than once. An instance already exists!", false);
        }
    }

    /**
     * Construct a PlacesManager, opening the places database
     * @param context The Context within which to work
     */
    public PlacesManager(Context context) {
        // The database is opened before the state map loads. The map load reads its resource
        // through the application instance, not this context.
        openDataBase(context);
        initStateNameToStateCodeMap();
    }

    /**
     * Returns -1 when no row has this place id. Used as a lower bound, -1 then lets through every
     * GMU row with a date of -1 or more.
     */
    protected long getPlaceGmuUpdatedDate(int regionId){
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + PLACE_GMUUPDATEDDATE
                + " FROM " + PLACES_DB_TABLE
                + " WHERE " + PLACE_ID + " = ?"
                , new String[]{""+regionId});
        long gmuUpdatedDate=-1;
        if (cursor.moveToFirst()) {
            gmuUpdatedDate = cursor.getLong(0);
        }
        cursor.close();
        return gmuUpdatedDate;
    }
    // Checks whether the place (or, for a region, its states) has children of the given type
    public boolean hasChildPlaces(int placeId, String placeType){
        // For a Region the parent filter becomes that region's states. For example, region 7 with
        // states 12 and 15 gives "IN ('12','15')". For any other type it is the place itself. A
        // region with no states yields an empty list, and SQLite treats an empty IN list as
        // matching nothing, so the result is false.
        boolean retVal=false;
        SQLiteDatabase db = openHelper.getReadableDatabase();
        String placesType = getPlaceType(placeId);
        String placeIdList = ""+placeId;
        if(SEARCH_BY_REGION.equalsIgnoreCase(placesType)){
            placeIdList = getChildPlacesList(placeId, SEARCH_BY_STATE);
        }
        String sql="SELECT COUNT(*) "
                + " FROM " + PLACES_DB_TABLE
                + " WHERE " + PARENT_PLACE_ID + " IN (" + placeIdList + ")"
                + " AND " + PLACE_TYPE + " = ?";
        // COUNT(*) always returns exactly one row, so moveToFirst succeeds. The answer is true as
        // soon as one child of the requested type exists.
        Cursor cursor = db.rawQuery(sql, new String[]{placeType});
        if (cursor.moveToFirst()) {
            retVal=(cursor.getLong(0)>0);
        }
        cursor.close();
        return retVal;
    }
    /**
     * Builds the text for an IN(...) clause: each child id quoted and joined with commas. For
     * example, children 12 and 15 give "'12','15'". Returns "" when there are no children. The
     * values come from getInt, so only integer text is spliced into the SQL.
     */
    public String getChildPlacesList(int regionId, String child_placeType){
        SQLiteDatabase db = openHelper.getReadableDatabase();
        StringBuilder sb=new StringBuilder();
        String sql="SELECT "+PLACE_ID+
                " FROM "+PLACES_DB_TABLE+
                " WHERE "+PARENT_PLACE_ID+" = ?"
                +" AND " + PLACE_TYPE + " = ?";
        Cursor c=db.rawQuery(sql, new String[]{""+regionId, child_placeType});
        while (c.moveToNext()) {
            sb.append("'"+c.getInt(0)+"',");
        }
        // Drops the trailing comma, so "'12','15'," becomes "'12','15'". The length check keeps an
        // empty builder from throwing.
        if(sb.length()>0){
            sb.deleteCharAt(sb.length() -1);
        }
        c.close();
       return sb.toString();
    }

    /**
     * Get a single place
     * @param placeId The requested place id
     * @return The cursor for the database query
     */
    public Cursor getPlace(int placeId) {
        // Returns every column of the matching rows. The caller owns the cursor and must close it.
        SQLiteDatabase db = openHelper.getReadableDatabase();
        return db.rawQuery("SELECT * "
                + " FROM " + PLACES_DB_TABLE
                + " WHERE " + PLACE_ID + " = ?",
                new String[] { Integer.toString(placeId) });
    }
    
    public Cursor getPlacesCursor(String placesType, int regionId) {
    	// A null search term is turned into "%" by the overload, so this lists every name.
    	return getPlacesCursor(placesType, regionId, null);
    }
    
    public Cursor getPlacesCursor(String placesType, int regionId, String searchTerm){
    	// An empty or null term becomes "%", which makes the pattern "%%%" and matches any
    	// non-null name.
    	if(searchTerm==null || searchTerm.length()==0)
    		searchTerm="%";
        // A region id of zero or less means no parent filter. The query then covers all places of
        // the type, including the state-name join for counties and GMUs.
        if(regionId<=0){
            return  getAllPlacesCursorByType(placesType, searchTerm);
        }
        SQLiteDatabase db = openHelper.getReadableDatabase();
        String placeIdList = ""+regionId;
		// Widens the parent to the region's states only when the id is a Region. Otherwise the id
		// itself is the parent. For example, region 7 covers places under states 12 and 15, while
		// state 12 covers only its own children.
		String regionPlacesType = getPlaceType(regionId);
		if(SEARCH_BY_REGION.equalsIgnoreCase(regionPlacesType)){
			placeIdList = getChildPlacesList(regionId, SEARCH_BY_STATE);
		}
        StringBuilder sb=new StringBuilder();
        sb.append( "SELECT * "
                + " FROM " + PLACES_DB_TABLE
                + " WHERE " + PARENT_PLACE_ID + " IN (" + placeIdList +")"
                + " AND ("+ PLACE_TYPE + " = ?");
        // A NationalPark request also returns Wilderness rows. The ? still binds placesType only
        // to the first comparison.
        if(SEARCH_BY_NATIONALPARK.equalsIgnoreCase(placesType)){
            sb.append(" OR " + PLACE_TYPE + " = '"+ SEARCH_BY_WILDERNESS +"'");
        }
        sb.append (")");
        // These two codes never appear in lists built by this method.
        sb.append(" AND " + PLACE_CODE + " != 'Puerto Rico'");
        sb.append(" AND " + PLACE_CODE + " != 'U.S. Virgin Islands'");
        if(SEARCH_BY_GMU.equalsIgnoreCase(placesType)){
            // The threshold is one value taken from the requested parent row. When that parent is
            // a Region, the region's own date applies to the GMUs of all its states. For example,
            // a threshold of 1000 drops a GMU dated 999 and keeps one dated 1000.
            long gmuUpdatedDate=getPlaceGmuUpdatedDate(regionId);
            sb.append(" AND " + PLACE_GMUUPDATEDDATE + " >= "+gmuUpdatedDate);
        }
        sb.append(" AND " + PLACE_NAME + " LIKE ?");
        // GROUP BY collapses rows sharing a place id before the rows are sorted by name.
        sb.append(" GROUP BY " + PLACE_ID + " ORDER BY " + PLACE_NAME);
        // Arguments bind in order: the type, then the LIKE pattern. A new ? added before the LIKE
        // needs a matching new argument in the same position.
        return db.rawQuery(sb.toString(), new String[]{placesType, "%"+searchTerm+"%"});
    }
    
    
    public Cursor getAllPlacesCursorByType(String placesType, String searchTerm){
        // Counties and GMUs self-join each row (P) to its parent (Q) to expose the parent's name
        // as state_name. The inner join drops any row whose parent id matches no row. The two code
        // exclusions apply only in the plain branch.
        SQLiteDatabase db = openHelper.getReadableDatabase();

        if(SEARCH_BY_COUNTY.equalsIgnoreCase(placesType)){
            return db.rawQuery("SELECT P." + ID
                    + ", P." + PLACE_ID
                    + ", P." + PLACE_CODE
                    + ", P." + PLACE_NAME
                    + ", P." + PLACE_DESC
                    + ", Q." + PLACE_NAME + " AS state_name "
                    + " FROM " + PLACES_DB_TABLE + " P, "
                    + PLACES_DB_TABLE + " Q "
                    + " WHERE P." + PARENT_PLACE_ID + "= Q."+PLACE_ID
                            + " AND P." + PLACE_TYPE + " = ?"
                            + " AND P." + PLACE_NAME + " LIKE ?"
                            + " GROUP BY P." + PLACE_ID + " ORDER BY P." + PLACE_NAME,
                    new String[]{placesType, "%"+searchTerm+"%"});
        }
        else if(SEARCH_BY_GMU.equalsIgnoreCase(placesType)){
            // Here each GMU is compared with its own parent's date. getPlacesCursor instead uses
            // one threshold for the whole list.
            return db.rawQuery("SELECT P." + ID
                            + ", P." + PLACE_ID
                            + ", P." + PLACE_CODE
                            + ", P." + PLACE_NAME
                            + ", P." + PLACE_DESC
                            + ", Q." + PLACE_NAME + " AS state_name "
                            + " FROM " + PLACES_DB_TABLE + " P, "
                            + PLACES_DB_TABLE + " Q "
                            + " WHERE P." + PARENT_PLACE_ID + "= Q."+PLACE_ID
                            + " AND P." + PLACE_TYPE + " = ?"
                            + " AND P." + PLACE_NAME + " LIKE ?"
                    + " AND P." + PLACE_GMUUPDATEDDATE + ">= Q."+PLACE_GMUUPDATEDDATE
                            + " GROUP BY P." + PLACE_ID + " ORDER BY P." + PLACE_NAME,
                    new String[]{placesType, "%"+searchTerm+"%"});
        }else{
            // Every other type is a plain filter by type and name, with the same two codes
            // excluded as in getPlacesCursor.
            return db.rawQuery("SELECT * "
                    + " FROM " + PLACES_DB_TABLE
                    + " WHERE " + PLACE_TYPE + " = ?"
                    + " AND " + PLACE_NAME + " LIKE ?"
                    + " AND " + PLACE_CODE + " != 'Puerto Rico'"
                    + " AND " + PLACE_CODE + " != 'U.S. Virgin Islands'"
                    + " GROUP BY " + PLACE_ID
                    + " ORDER BY " + PLACE_NAME,
                    new String[]{placesType, "%"+searchTerm+"%"});
        }
    }
    
	public Cursor getAllPlacesCursorByType(String placesType){
        // Same three query shapes as the search overload, without a name filter. This plain branch
        // does not exclude the two codes that the search overload removes.
        SQLiteDatabase db = openHelper.getReadableDatabase();

        if(SEARCH_BY_COUNTY.equalsIgnoreCase(placesType)){
            return db.rawQuery("SELECT P." + ID
                    + ", P." + PLACE_ID
                    + ", P." + PLACE_CODE
                    + ", P." + PLACE_NAME
                    + ", P." + PLACE_DESC
                    + ", Q." + PLACE_NAME + " AS state_name "
                    + " FROM " + PLACES_DB_TABLE + " P, "
                    + PLACES_DB_TABLE + " Q "
                    + " WHERE P." + PARENT_PLACE_ID + "= Q."+PLACE_ID
                            + " AND P." + PLACE_TYPE + " = ?"
                    + " GROUP BY P." + PLACE_ID + " ORDER BY P." + PLACE_NAME,
                    new String[]{placesType});
        }
        else if(SEARCH_BY_GMU.equalsIgnoreCase(placesType)){
            return db.rawQuery("SELECT P." + ID
                            + ", P." + PLACE_ID
                            + ", P." + PLACE_CODE
                            + ", P." + PLACE_NAME
                            + ", P." + PLACE_DESC
                            + ", Q." + PLACE_NAME + " AS state_name "
                            + " FROM " + PLACES_DB_TABLE + " P, "
                            + PLACES_DB_TABLE + " Q "
                            + " WHERE P." + PARENT_PLACE_ID + "= Q."+PLACE_ID
                            + " AND P." + PLACE_TYPE + " = ?"
                    + " AND P." + PLACE_GMUUPDATEDDATE + ">= Q."+PLACE_GMUUPDATEDDATE
                            + " GROUP BY P." + PLACE_ID + " ORDER BY P." + PLACE_NAME,
                    new String[]{placesType});
        }else{
            return db.rawQuery("SELECT * "
                            + " FROM " + PLACES_DB_TABLE
                            + " WHERE " + PLACE_TYPE + " = ?"
                            + " GROUP BY " + PLACE_ID
                            + " ORDER BY " + PLACE_NAME,
                    new String[]{placesType});
        }
    }

    /**
     * Get a cursor for the CustomOverlay places list
     * @return The cursor for the database query
     */
    public Cursor getCustomOverlayPlaces() {
        // "NOT NULL" is SQLite's postfix form of IS NOT NULL. Only rows with an overlay filename
        // are returned, with four columns including _id.
        SQLiteDatabase db = openHelper.getReadableDatabase();
        return db.rawQuery("SELECT " + ID
                        + ", " + PLACE_CODE
                        + ", " + PLACE_NAME
                        + ", " + PLACE_TYPE
                        + " FROM " + PLACES_DB_TABLE
                        + " WHERE " + PLACE_FILENAME + " NOT NULL"
                        + " ORDER BY " + PLACE_NAME,
                null);
    }

    /**
     * Get a cursor for the CustomOverlay places list searching for a text match
     * @param searchText The text used for the search
     * @return The cursor for the database query
     */
    public Cursor getCustomOverlayPlaces(String searchText) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        // Matches the text as a substring of either the name or the code. A null searchText turns
        // into the pattern "%null%" through Java string concatenation.
        return db.rawQuery("SELECT " + ID
                        + ", " + PLACE_CODE
                        + ", " + PLACE_NAME
                        + ", " + PLACE_TYPE
                        + " FROM " + PLACES_DB_TABLE
                        + " WHERE " + PLACE_FILENAME + " NOT NULL"
                        + " AND (" + PLACE_NAME + " LIKE ?"
                        + " OR " + PLACE_CODE + " LIKE ?)"
                        + " ORDER BY " + PLACE_NAME,
                new String[]{ "%"+searchText+"%", "%"+searchText+"%" });
    }

    /**
     * Get a cursor for the CustomOverlay places list searching for a text match
     * @param searchText The text used for the search
     * @param filename The LIKE pattern the place filename must match
     * @return The cursor for the database query
     */
    public Cursor getCustomOverlayPlaces(String searchText, String filename) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        // The filename is used as a raw LIKE pattern, so the caller must supply any % or _
        // wildcards. Without them the pattern must match the whole stored name, ignoring ASCII
        // case as SQLite LIKE does.
        return db.rawQuery("SELECT " + ID
                        + ", " + PLACE_CODE
                        + ", " + PLACE_NAME
                        + ", " + PLACE_TYPE
                        + " FROM " + PLACES_DB_TABLE
                        + " WHERE " + PLACE_FILENAME + " LIKE ?"
                        + " AND (" + PLACE_NAME + " LIKE ?"
                        + " OR " + PLACE_CODE + " LIKE ?)"
                        + " ORDER BY " + PLACE_NAME,
                new String[] { filename, "%"+searchText+"%", "%"+searchText+"%" });
    }

    /**
     * Get a CustomOverlay place matching the requested place code
     * @param placeCode The place code to look up
     * @return A new Place from the database or null if the place
     * code could not be found.
     */
    public Place getSelectedCustomOverlayPlace(String placeCode) {
        // Looks up the place by code alone, whether or not it has a filename. When several rows
        // share the code, the first one returned wins. The filename in the result may be null.
        Place selectedPlace = null;

        Cursor selectedPlaceCursor = null;
        try {
            SQLiteDatabase db = openHelper.getReadableDatabase();
            selectedPlaceCursor = db.rawQuery("SELECT " + PLACE_ID
                    + ", " + PLACE_CODE
                    + ", " + PLACE_NAME
                    + ", " + PLACE_FILENAME
                    + " FROM " + PLACES_DB_TABLE
                    + " WHERE " + PLACE_CODE + " = ?",
                    new String[] { placeCode });

            // No matching row leaves selectedPlace null, and the finally still closes the cursor.
            if(selectedPlaceCursor.moveToFirst()) {
                selectedPlace = new Place();
                selectedPlace.setPlaceId(selectedPlaceCursor.getInt(
                        selectedPlaceCursor.getColumnIndex(PLACE_ID)));
                selectedPlace.setPlaceCode(selectedPlaceCursor.getString(
                        selectedPlaceCursor.getColumnIndex(PLACE_CODE)));
                selectedPlace.setPlaceName(selectedPlaceCursor.getString(
                        selectedPlaceCursor.getColumnIndex(PLACE_NAME)));
                selectedPlace.setFilename(selectedPlaceCursor.getString(
                        selectedPlaceCursor.getColumnIndex(PLACE_FILENAME)));
            }
        } finally {
            if(selectedPlaceCursor != null) {
                selectedPlaceCursor.close();
            }
        }
        return selectedPlace;
    }

    public void insertOrUpdatePlaceFilename(String placeCode, String placeFilename) {

        // A null code does nothing. A null filename stores NULL, which clears the overlay.
        if(placeCode != null) {
            ContentValues values = new ContentValues(2);
            if(placeFilename != null) {
                values.put(PLACE_FILENAME, placeFilename);
            } else {
                values.putNull(PLACE_FILENAME);
            }
    
            SQLiteDatabase db = openHelper.getWritableDatabase();
            // Updates every row with this code. The return value counts the changed rows, and zero
            // means the code is not yet stored.
            int rowsAffected = db.update(PLACES_DB_TABLE,
                    values,
                    PLACE_CODE + " = ?",
                    new String[] {placeCode});
            if(rowsAffected <= 0) {
                // No row previously existed to update
                values.put(PLACE_CODE, placeCode);
                // The inserted row holds only the code and the filename, or its NULL. Every other
                // column is left to the table's defaults.
                db.insert(PLACES_DB_TABLE, null, values);
            }
        }
    }
  
    public void clearFilenameByPlaceCode(String placeCode) {
        // Unlike insertOrUpdatePlaceFilename, this never inserts, so an unknown code changes
        // nothing.
        ContentValues values = new ContentValues();
        values.putNull(PLACE_FILENAME);

        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.update(PLACES_DB_TABLE,
                values,
                PLACE_CODE + " = ?",
                new String[] {placeCode});
    }

    public void clearCustomOverlays() {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        // Clears the filename on every row, whatever its type.
        db.execSQL("UPDATE " + PLACES_DB_TABLE + " SET " + PLACE_FILENAME + " = NULL;");
    }

    /**
     * A shortcut method for retrieving the monthly product id for a place
     * @param placeCode The place code to look up
     * @return The monthly product id for the place
     */
    public int getProductIdForPlaceCode(String placeCode) {
        //Defaults to monthly membership product
        return getProductIdForPlaceCode(placeCode, false, false);
    }

    /**
     * Get the monthly product id or platinum product
     * @param placeCode The id of the place
     * @param platIsDesired If the platinum product id is desired
     * @param discountedPlatIsDesired If the platinum discounted product id
     * is desired
     * @return The product id for the product
     */
    public int getProductIdForPlaceCode(String placeCode,
            boolean platIsDesired,
            boolean discountedPlatIsDesired)
    {
        // The discount flag matters only when platinum is requested. For example, (false, true)
        // still reads the monthly column. A null code or no matching row returns -1.
        String productIdColumnName = INAPPPRODUCT_ID;
        if(platIsDesired) {
            if(discountedPlatIsDesired) {
                productIdColumnName = PLAT_DISCOUNTED_INAPPPRODUCT_ID;
            } else {
                productIdColumnName = PLAT_INAPPPRODUCT_ID;
            }
        }

        int productId = -1;
        if(placeCode != null) {
            Cursor placeCursor = null;
            try {
                SQLiteDatabase db = openHelper.getReadableDatabase();
                placeCursor = db.rawQuery("SELECT " + productIdColumnName
                        + " FROM " + PLACES_DB_TABLE
                        + " WHERE " + PLACE_CODE + " = ?",
                        new String[] {placeCode});

                if(placeCursor.moveToFirst()) {
                    productId = placeCursor.getInt(0);
                }
            } finally {
                if(placeCursor != null) {
                    placeCursor.close();
                }
            }
        }
        return productId;
    }

    public int getProductIdForPlaceId(int placeId, boolean isPlatInApp, boolean discountedPlatIsDesired) {
        // Same column choice as the place-code overload, but the lookup is by place id. The
        // finally closes the cursor even though the return sits inside the try.
        String productIdColumnName = INAPPPRODUCT_ID;
        if(isPlatInApp) {
            if(discountedPlatIsDesired) {
                productIdColumnName = PLAT_DISCOUNTED_INAPPPRODUCT_ID;
            } else {
                productIdColumnName = PLAT_INAPPPRODUCT_ID;
            }
        }

        Cursor placeCursor = null;
        try {
            SQLiteDatabase db = openHelper.getReadableDatabase();
            placeCursor = db.rawQuery("SELECT " + productIdColumnName
                    + " FROM " + PLACES_DB_TABLE
                    + " WHERE " + PLACE_ID + " = ?",
                    new String[] {"" + placeId});

            int productId = -1;
            if(placeCursor.moveToFirst()) {
                productId = placeCursor.getInt(0);
            }
            return productId;
        } finally {
            if(placeCursor != null) {
                placeCursor.close();
            }
        }
    }

    /**
     * Retrieves the place connected to the monthly product id
     * Note: This only finds the place for the monthly product id.
     *       To implement additional support for the platinum products
     *       this would need a more complex query.
     * @param inappProductId The product id to find the place for
     * @return A place associated to the monthly product id, if not found
     * null is returned
     */
    public Place getPlaceForProductId(int inappProductId) {
        // Matches only the monthly product column. The returned Place carries id, code and name,
        // and is null when no row matches.
        Place placeForProductId = null;

        Cursor placeForProductIdCursor = null;
        try {
            SQLiteDatabase db = openHelper.getReadableDatabase();
            placeForProductIdCursor = db.rawQuery("SELECT " + PLACE_ID
                    + ", " + PLACE_CODE
                    + ", " + PLACE_NAME
                    + ", " + PLACE_FILENAME
                    + " FROM " + PLACES_DB_TABLE
                    + " WHERE " + INAPPPRODUCT_ID+ " = ?",
                    new String[] {""+inappProductId});

            if(placeForProductIdCursor.moveToFirst()) {
                placeForProductId = new Place();
                placeForProductId.setPlaceId(placeForProductIdCursor.getInt(
                        placeForProductIdCursor.getColumnIndex(PLACE_ID)));
                placeForProductId.setPlaceCode(placeForProductIdCursor.getString(
                        placeForProductIdCursor.getColumnIndex(PLACE_CODE)));
                placeForProductId.setPlaceName(placeForProductIdCursor.getString(
                        placeForProductIdCursor.getColumnIndex(PLACE_NAME)));
            }
        } finally {
            if(placeForProductIdCursor != null) {
                placeForProductIdCursor.close();
            }
        }

        return placeForProductId;
    }
    
    /**
     * Retrieves the place connected to the place id
     * @param placeId The place id to find the place for
     * @return The place with the given place id, if not found
     * null is returned
     */
    public Place getPlaceForPlaceId(int placeId) {
    	// The returned Place carries id, code, name and type, and is null when no row matches.
    	Place placeForPlaceId = null;
        Cursor placeForPlaceIdCursor = null;
        try {
            SQLiteDatabase db = openHelper.getReadableDatabase();
            placeForPlaceIdCursor = db.rawQuery("SELECT " + PLACE_ID
                    + ", " + PLACE_CODE
                    + ", " + PLACE_NAME
                    + ", " + PLACE_TYPE
                    + ", " + PLACE_FILENAME
                    + " FROM " + PLACES_DB_TABLE
                    + " WHERE " + PLACE_ID+ " = ?",
                    new String[] {""+placeId});
            if(placeForPlaceIdCursor.moveToFirst()) {
                placeForPlaceId = new Place();
                placeForPlaceId.setPlaceId(placeForPlaceIdCursor.getInt(
                        placeForPlaceIdCursor.getColumnIndex(PLACE_ID)));
                placeForPlaceId.setPlaceCode(placeForPlaceIdCursor.getString(
                        placeForPlaceIdCursor.getColumnIndex(PLACE_CODE)));
                placeForPlaceId.setPlaceName(placeForPlaceIdCursor.getString(
                        placeForPlaceIdCursor.getColumnIndex(PLACE_NAME)));
                placeForPlaceId.setPlaceType(placeForPlaceIdCursor.getString(
                        placeForPlaceIdCursor.getColumnIndex(PLACE_TYPE)));
            }
        } finally {
            if(placeForPlaceIdCursor != null) {
                placeForPlaceIdCursor.close();
            }
        }
        return placeForPlaceId;
    }
    
    public String getPlaceType(int placeId) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        // Returns null for an unknown id. hasChildPlaces and getPlacesCursor use this to detect a
        // Region.
        String placeType = null;
        Cursor placeTypeCursor = db.rawQuery("SELECT " + PLACE_TYPE
                + " FROM " + PLACES_DB_TABLE
                + " WHERE " + PLACE_ID + " = ?",
                new String[] {"" + placeId});
        if(placeTypeCursor.moveToFirst()) {
        	placeType = placeTypeCursor.getString(0);
        }
        placeTypeCursor.close();
        return placeType;
    }
    
    /**
     * Looks up platinum availability based on place name
     * @param placeName The place name to look up
     * @return True if platinum should be offered for the place, false if not
     */
    public boolean isPlatinumAvailable(String placeName) {
        // Compares against a single name, ignoring case. A null name throws NullPointerException.
        return (!placeName.equalsIgnoreCase("Alaska"));
    }

    /**
     * @param placeCode The place code to check, this method expects the place code
     * to be a state and already in the places database
     * @return True if there is a region that contains the specified place, false if not
     */
    public boolean isInRegion(String placeCode) {
        // True only for a positive id. A missing chain (-1) and a stored parent of 0 both give
        // false.
        int regionId = getRegionPlaceId(placeCode);
        return regionId > 0;
    }

    /**
     * @param stateCode The state code
     * @return The place id of the region for the specified state, or -1 if not found
     */
    public int getRegionPlaceId(String stateCode) {
        // Walks two levels up: the subquery finds the parent of the row with this code, and the
        // outer query returns that parent's own parent. For example, code → parent 12, and row
        // 12's parent is 7, so the result is 7.
        int placeId = -1;
        if(stateCode != null) {
            Cursor parentPlaceIdCursor = null;
            try {
                SQLiteDatabase db = openHelper.getReadableDatabase();
                parentPlaceIdCursor = db.rawQuery(
                        "SELECT " + PARENT_PLACE_ID
                        + " FROM " + PLACES_DB_TABLE
                        + " WHERE " + PLACE_ID
                        + " IN (SELECT " + PARENT_PLACE_ID
                        + " FROM " + PLACES_DB_TABLE
                        + " WHERE " + PLACE_CODE + " = ?"
                        + ")",
                        new String[] {stateCode});

                if(parentPlaceIdCursor.moveToFirst()) {
                    placeId = parentPlaceIdCursor.getInt(0);
                }
            } finally {
                if(parentPlaceIdCursor != null) {
                    parentPlaceIdCursor.close();
                }
            }
        }

        return placeId;
    }

    /**
     * @param placeCode The place code to get the place id for
     * @return The place id of the requested place code or
     * -1 if not found
     */
    public int getPlaceIdForPlaceCode(String placeCode) {
        // Returns the place id of the first row with this code, or -1 for a null or unknown code.
        int placeId = -1;
        if(placeCode != null) {
            Cursor placeIdCursor = null;
            try {
                SQLiteDatabase db = openHelper.getReadableDatabase();
                placeIdCursor = db.rawQuery(
                        "SELECT " + PLACE_ID
                        + " FROM " + PLACES_DB_TABLE
                        + " WHERE " + PLACE_CODE
                        + " = ?",
                        new String[] {placeCode});

                if(placeIdCursor.moveToFirst()) {
                    placeId = placeIdCursor.getInt(0);
                }
            } finally {
                if(placeIdCursor != null) {
                    placeIdCursor.close();
                }
            }
        }

        return placeId;
    }

    /**
     * @param placeCode The place code to get the parent place id for
     * @return The parent place id of the requested place code or
     * -1 if not found
     */
    public int getParentPlaceIdForPlaceCode(String placeCode) {
        // Returns the parent id of the first row with this code, or -1 for a null or unknown code.
        int parentPlaceId = -1;
        if(placeCode != null) {
            Cursor parentPlaceIdCursor = null;
            try {
                SQLiteDatabase db = openHelper.getReadableDatabase();
                parentPlaceIdCursor = db.rawQuery(
                        "SELECT " + PARENT_PLACE_ID
                        + " FROM " + PLACES_DB_TABLE
                        + " WHERE " + PLACE_CODE
                        + " = ?",
                        new String[] {placeCode});

                if(parentPlaceIdCursor.moveToFirst()) {
                    parentPlaceId = parentPlaceIdCursor.getInt(0);
                }
            } finally {
                if(parentPlaceIdCursor != null) {
                    parentPlaceIdCursor.close();
                }
            }
        }

        return parentPlaceId;
    }
    
    /**
     * @param placeCode The place code to get the parent place code for
     * @return The parent place code of the requested place code or
     * null if not found
     */
    public String getParentPlaceCodeForPlaceCode(String placeCode) {
    	// Two lookups: first the parent id, then that row's code. Only the -1 sentinel skips the
    	// second query.
    	int parentPlaceId = getParentPlaceIdForPlaceCode(placeCode);
    	String parentPlaceCode = null;
    	if (parentPlaceId != -1) {
    		Cursor placeIdCursor = null;
            try {
                SQLiteDatabase db = openHelper.getReadableDatabase();
                placeIdCursor = db.rawQuery(
                        "SELECT " + PLACE_CODE
                        + " FROM " + PLACES_DB_TABLE
                        + " WHERE " + PLACE_ID
                        + " = ?",
                        new String[]{new Integer(parentPlaceId).toString()});
                if (placeIdCursor.moveToFirst()) {
                	parentPlaceCode = placeIdCursor.getString(0);
                }
            } finally {
                if (placeIdCursor != null) {
                    placeIdCursor.close();
                }
            }
    	}
    	return parentPlaceCode;
    }

    /**
     * @param placeCode The place code to get the parent state code for
     * @return The state code of the parent place, or null if not found
     */
    public String getParentStateCode(String placeCode) {
        // Finds the parent's name and turns it into a code through the CSV map, not through the
        // table's PLACE_CODE. When the parent lookup fails, the query runs with "-1" as the id.
        int parentPlaceId = getParentPlaceIdForPlaceCode(placeCode);
        String parentPlaceCode = null;
        String searchText = null;
        if(placeCode != null) {
            Cursor placeIdCursor = null;
            try {
                SQLiteDatabase db = openHelper.getReadableDatabase();
                placeIdCursor = db.rawQuery(
                        "SELECT " + PLACE_NAME
                                + " FROM " + PLACES_DB_TABLE
                                + " WHERE " + PLACE_ID
                                + " = ?",
                        new String[]{""+parentPlaceId});
                if(placeIdCursor.moveToFirst()) {
                    searchText = placeIdCursor.getString(0);
                }
            } finally {
                if (placeIdCursor != null) {
                    placeIdCursor.close();
                }
            }
        }

        if (searchText != null) {
            // The map lookup needs the parent's stored name to match the CSV name exactly. The
            // code comes back upper-cased.
            parentPlaceCode = getStateCodeByStateName(searchText);
        }
        return parentPlaceCode;
    }

    public void checkPlacesValidityAsync() {
        // Starts a new thread on every call. checkPlacesValidity handles concurrent calls, so
        // extra threads either run a later pass or just wait.
        new Thread() {
            @Override
            public void run() {
                checkPlacesValidity();
            }
        }.start();
    }

    // ---------------------------------------------------------------------
    // This method should be always be called from another thread.
    // It performs a server check synchronously.
    // ---------------------------------------------------------------------
    public void checkPlacesValidity() {
        // The caller that flips the flag from false to true owns the loop. Every other caller
        // takes the else branch and waits.
        if (placesSyncInProgress.compareAndSet(false, true)) {
            // Set true so the loop runs at least once. It is cleared at the top of each pass, so a
            // request that arrives mid-pass triggers one more pass.
            runValidationCheckAgain = true;
            while(runValidationCheckAgain) {
                runValidationCheckAgain = false;
                boolean executeTask = true;
                HttpURLConnection uc = null;
    
                try { 
                    long lastModifiedDateTime = ConfigurationManager.lastPlacesXmlDateTime.get();
                    // Formats the stored timestamp as an HTTP date in GMT. For example, 0 gives
                    // "Thu, 01 Jan 1970 00:00:00 GMT". Locale.US keeps the day and month names in
                    // English.
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String lastModifiedDateTimeStr = sdf.format(new Date(lastModifiedDateTime));
                    String placesUrl = getPlacesUrl();
                    Log.i("PlacesManager", "placesUrl: " + placesUrl);
                    URL url = new URL(placesUrl);
                    uc = (HttpURLConnection)url.openConnection();
                    uc.setRequestProperty("If-Modified-Since", lastModifiedDateTimeStr);
                    uc.connect();
                    // Only a 304 skips the download. Any other status, or any exception before
                    // this point, leaves executeTask true.
                    if(uc.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        executeTask = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (uc != null) {
                        uc.disconnect();
                    }
                }
                if (executeTask) {
                    try {
                        // The task runs synchronously on this thread with this manager. On the
                        // success path this loop does not clear the flag itself.
                        PlacesXMLTask task = new PlacesXMLTask(this);
                        task.executeInCurrentThread(getPlacesUrl());
                    }
                    catch (Exception ex) {
                        // A failure to run the task clears the flag through onPlacesSyncDone.
                        // Without this the flag would stay set and every later caller would wait
                        // forever.
                        onPlacesSyncDone(true);
                    }
                }
                else {
                    onPlacesSyncDone(false);
                }
                // Another pass runs only after taking the sync flag back. If another caller took
                // it first, that caller runs the sync instead.
                if (runValidationCheckAgain && !placesSyncInProgress.compareAndSet(false, true)) {
                    break;
                }
            }
        }
        else {
            runValidationCheckAgain = true;
            // A waiting caller blocks until the running sync clears the flag, checking every 250
            // ms. An interrupt is printed and polling goes on.
            while (placesSyncInProgress.get()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String getPlacesUrl() {
        // The same URL serves both the If-Modified-Since check and the download, built from the
        // configured protocol and server plus a fixed path.
        return ConfigurationManager.protocolName + ConfigurationManager.serverUrl.get() +"/WebServices/Api/StaticXml/Files/Places.xml";
    }

    /**
     * The failed flag is ignored. Any completion, failed or not, lets the next sync start.
     */
    public void onPlacesSyncDone(boolean failed) {
        // Clearing the flag releases callers polling in checkPlacesValidity. It also lets the
        // owning loop take the flag back for a requested extra pass.
        placesSyncInProgress.set(false);
    }

    public void setPlacesSyncInProgress(boolean pregress) {
        // Sets the flag directly, bypassing the compare-and-set ownership check in
        // checkPlacesValidity.
        placesSyncInProgress.set(pregress);
    }

    public void dumpPlaces(boolean writeToFile) {
        PrintWriter writer = null;
        // A file is written only when requested and external storage is mounted. In every other
        // case each row goes to Debug.debugWrite.
        if(writeToFile && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String welvavexRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Welvavex";
            Log.i("Places", "welvavexRootPath: " + welvavexRootPath);
            File welvavexDirectory = new File(welvavexRootPath);
            try {
                boolean exists = welvavexDirectory.exists();
                if(!exists) {
                    exists = welvavexDirectory.mkdirs();
                }

                // If the directory cannot be created, writer stays null and output falls back to
                // Debug.debugWrite.
                if(exists) {
                    File placesDumpFile = new File(welvavexDirectory, "places");
                    if(placesDumpFile.exists()) {
                        // Any previous dump is deleted and the file recreated, so each call
                        // replaces it rather than appending.
                        placesDumpFile.delete();
                    }

                    placesDumpFile.createNewFile();
                    writer = new PrintWriter(placesDumpFile);
                }
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }

        Cursor placesCursor = null;
        try {
            SQLiteDatabase db = openHelper.getReadableDatabase();
            placesCursor = db.rawQuery("SELECT * FROM " + PLACES_DB_TABLE, null);
            while(placesCursor.moveToNext()) {

                if(writer != null) {
                    StringBuilder sb = new StringBuilder();
                    // getColumnIndex by name works because the query is SELECT *. A renamed column
                    // makes getColumnIndex return -1.
                    sb.append("id " + placesCursor.getInt(placesCursor.getColumnIndex(ID)));
                    sb.append(" | placeId " + placesCursor.getInt(placesCursor.getColumnIndex(PLACE_ID)));
                    sb.append(" | placeCode " + placesCursor.getString(placesCursor.getColumnIndex(PLACE_CODE)));
                    sb.append(" | placeName " + placesCursor.getString(placesCursor.getColumnIndex(PLACE_NAME)));
                    sb.append(" | mediaId " + placesCursor.getInt(placesCursor.getColumnIndex(MEDIAOBJECT_ID)));
                    sb.append(" | inAppId " + placesCursor.getInt(placesCursor.getColumnIndex(INAPPPRODUCT_ID)));
                    sb.append(" | placeType " + placesCursor.getString(placesCursor.getColumnIndex(PLACE_TYPE)));
                    sb.append(" | isPopular " + placesCursor.getInt(placesCursor.getColumnIndex(PLACE_POPULAR)));
                    sb.append(" | lat " + placesCursor.getDouble(placesCursor.getColumnIndex(PLACE_CENTER_LATITUDE)));
                    sb.append(" | lon " + placesCursor.getDouble(placesCursor.getColumnIndex(PLACE_CENTER_LONGITUDE)));
                    sb.append(" | isActive " + placesCursor.getInt(placesCursor.getColumnIndex(PLACE_ACTIVE)));
                    sb.append(" | parentId " + placesCursor.getString(placesCursor.getColumnIndex(PARENT_PLACE_ID)));
                    sb.append(" | desc " + placesCursor.getString(placesCursor.getColumnIndex(PLACE_DESC)));
                    sb.append(" | filename " + placesCursor.getString(placesCursor.getColumnIndex(PLACE_FILENAME)));
                    sb.append(" | GmuUpdatedDate " + placesCursor.getLong(placesCursor.getColumnIndex(PLACE_GMUUPDATEDDATE)));
                    sb.append(" | PlatUpdatedDate " + placesCursor.getLong(placesCursor.getColumnIndex(PLACE_PLATUPDATEDDATE)));
                    writer.println(sb.toString());
                    writer.println("-----------");
                } else {
                    Debug.debugWrite("id " + placesCursor.getInt(placesCursor.getColumnIndex(ID)));
                    Debug.debugWrite("placeId " + placesCursor.getInt(placesCursor.getColumnIndex(PLACE_ID)));
                    Debug.debugWrite("placeCode " + placesCursor.getString(placesCursor.getColumnIndex(PLACE_CODE)));
                    Debug.debugWrite("placeName " + placesCursor.getString(placesCursor.getColumnIndex(PLACE_NAME)));
                    Debug.debugWrite("mediaId " + placesCursor.getInt(placesCursor.getColumnIndex(MEDIAOBJECT_ID)));
                    Debug.debugWrite("inAppId " + placesCursor.getInt(placesCursor.getColumnIndex(INAPPPRODUCT_ID)));
                    Debug.debugWrite("placeType " + placesCursor.getString(placesCursor.getColumnIndex(PLACE_TYPE)));
                    Debug.debugWrite("isPopular " + placesCursor.getInt(placesCursor.getColumnIndex(PLACE_POPULAR)));
                    Debug.debugWrite("lat " + placesCursor.getDouble(placesCursor.getColumnIndex(PLACE_CENTER_LATITUDE)));
                    Debug.debugWrite("lon " + placesCursor.getDouble(placesCursor.getColumnIndex(PLACE_CENTER_LONGITUDE)));
                    Debug.debugWrite("isActive " + placesCursor.getInt(placesCursor.getColumnIndex(PLACE_ACTIVE)));
                    Debug.debugWrite("parentId " + placesCursor.getString(placesCursor.getColumnIndex(PARENT_PLACE_ID)));
                    Debug.debugWrite("desc " + placesCursor.getString(placesCursor.getColumnIndex(PLACE_DESC)));
                    Debug.debugWrite("filename " + placesCursor.getString(placesCursor.getColumnIndex(PLACE_FILENAME)));
                    Debug.debugWrite("isActive " + placesCursor.getInt(placesCursor.getColumnIndex(PLACE_ACTIVE)));
                    Debug.debugWrite("GmuUpdatedDate " + placesCursor.getLong(placesCursor.getColumnIndex(PLACE_GMUUPDATEDDATE)));
                    Debug.debugWrite("PlatUpdatedDate " + placesCursor.getLong(placesCursor.getColumnIndex(PLACE_PLATUPDATEDDATE)));

                    Debug.debugWrite("-----------");
                }
            }
        } finally {
            if(placesCursor != null) {
                placesCursor.close();
            }

            // The writer is closed in the same finally as the cursor, so the file is flushed even
            // if reading a row throws.
            if(writer != null) {
                writer.close();
            }
        }
    }
    /**
     * This method provides a utility method to delete all Places from the database
     */
    public void deleteAllPlaces() {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        // The statement is compiled and closed on each call, with no transaction around it. Every
        // row is removed.
        final SQLiteStatement deleteAllPlaces = db.compileStatement("DELETE FROM " + PLACES_DB_TABLE + " ;");
        deleteAllPlaces.execute();
        deleteAllPlaces.close();
    }

    /**
     * This method provides a utility method to insert Places into the database
     */
    public final void insertPlaces(ArrayList<Place> places) {
        // The lock serializes all callers on the shared statement. The transaction makes each
        // batch all-or-nothing.
        synchronized (insertPlaceStatementLock) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                for(Place place : places) {
                    // Compiled on first use and then cached for every later call against this
                    // helper's database.
                    if (insertPlaceStatement == null) {
                        insertPlaceStatement = db.compileStatement("INSERT INTO " + PLACES_DB_TABLE
                            + " ("
                            + ID + ","
                            + PLACE_ID + ","
                            + PLACE_NAME + ","
                            + MEDIAOBJECT_ID + ","
                            + INAPPPRODUCT_ID + ","
                            + PLACE_TYPE + ","
                            + PLACE_POPULAR + ","
                            + PLACE_CENTER_LATITUDE + ","
                            + PLACE_CENTER_LONGITUDE + ","
                            + PLACE_ACTIVE + ","
                            + PARENT_PLACE_ID + ","
                            + PLACE_DESC + ","
                            + PLACE_CODE + ","
                            + PLACE_GMUUPDATEDDATE + ","
                            + PLACE_PLATUPDATEDDATE + ","
                            + PLAT_INAPPPRODUCT_ID + ","
                            + PLAT_DISCOUNTED_INAPPPRODUCT_ID
                            + " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
                    }

                    // Bind indices are 1-based and follow the column list above, so a change to
                    // one needs the same change to the other.
                    insertPlaceStatement.bindNull(1); //ID,
                    insertPlaceStatement.bindLong(2, place.getPlaceId()); // PLACE_ID
                    // Android's bindString rejects null. A Place without a name, type or code
                    // throws here, and the finally ends the transaction without success, so the
                    // whole batch is rolled back.
                    insertPlaceStatement.bindString(3, place.getPlaceName()); //PLACE_NAME,
                    insertPlaceStatement.bindLong(4, place.getMediaObjectId()); // MEDIAOBJECT_ID
                    insertPlaceStatement.bindLong(5, place.getInAppProductId()); // INAPPPRODUCT_ID
                    insertPlaceStatement.bindString(6, place.getPlaceType()); //PLACE_TYPE,
                    insertPlaceStatement.bindLong(7, (place.isPopularPlace()) ? 1 : 0); //PLACE_POPULAR,
                    insertPlaceStatement.bindDouble(8, place.getCenterLatitude()); //PLACE_CENTER_LATITUDE,
                    insertPlaceStatement.bindDouble(9, place.getCenterLongitude()); //PLACE_CENTER_LONGITUDE,
                    insertPlaceStatement.bindLong(10, (place.isActive()) ? 1 : 0); //PLACE_ACTIVE
                    insertPlaceStatement.bindLong(11, place.getParentPlaceId()); // PARENT_PLACE_ID
                    // Description is the one nullable text field, so a null goes through bindNull
                    // instead of bindString.
                    if(place.getDescription() != null) {
                        insertPlaceStatement.bindString(12, place.getDescription()); // PLACE_DESC
                    } else {
                        insertPlaceStatement.bindNull(12);
                    }
                    insertPlaceStatement.bindString(13, place.getPlaceCode()); //PLACE_CODE
                    insertPlaceStatement.bindLong(14, place.getGmuUpdatedDate()); // PLACE_GMUUPDATEDDATE
                    insertPlaceStatement.bindLong(15, place.getPlatUpdatedDate()); // PLACE_PLATUPDATEDDATE
                    // false yields the regular platinum id and true the discounted one, matching
                    // the two column names.
                    insertPlaceStatement.bindLong(16, place.getPlatInAppProductId(false)); // PLAT_INAPPPRODUCT_ID
                    insertPlaceStatement.bindLong(17, place.getPlatInAppProductId(true)); // PLAT_DISCOUNTED_INAPPPRODUCT_ID

                    insertPlaceStatement.execute();
                    // Clears this row's values before the cached statement is reused for the next
                    // place.
                    insertPlaceStatement.clearBindings();
                }

                // Reached only when every row executed without throwing, so endTransaction then
                // commits.
                db.setTransactionSuccessful();
                Debug.debugWrite("PM:: Inserted " + places.size() + " places");
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Open the SQLiteDatabase
     */
    private final void openDataBase(Context context) {
        openHelper = new PlacesSQLiteOpenHelper(context,
                PLACES_DB,
                null,  // No custom cursor factory
                PLACES_DB_VERSION);

        // Opening for write here makes the helper create or upgrade the database now, not at the
        // first query.
        openHelper.getWritableDatabase();
    }

    public String getStateCodeByStateName(String stateName) {
    	// Exact, case-sensitive lookup by name. A null name throws NullPointerException, because
    	// Hashtable rejects null keys. The code is upper-cased on the way out.
    	String stateCode =stateNameToStateCodeMap.get(stateName);
    	if (stateCode != null) stateCode = stateCode.toUpperCase();
    	return stateCode;
    }

    private void initStateNameToStateCodeMap() {
        InputStream raw = null;
        try {
            raw = WelvavexBaseApplication.getInstance().getResources().openRawResource(R.raw.state_codes);
            // Reads with the platform default charset. The reader is not closed itself; closing
            // raw in the finally releases the resource.
            BufferedReader reader = new BufferedReader(new InputStreamReader(raw));
            String line;
            while((line = reader.readLine()) != null) {
                // Each line is "code,name". A line without a comma throws
                // ArrayIndexOutOfBoundsException, which this catch does not handle. A name that
                // repeats keeps the later line's code.
                String[] data = line.split(",");
                // For example, the line "ab,Name" stores Name → "ab", and
                // getStateCodeByStateName("Name") returns "AB".
                stateNameToStateCodeMap.put(data[1], data[0]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(raw != null) {
                try {
                    raw.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }
    
}
