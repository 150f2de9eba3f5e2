/*
 * Runs a SQLite-backed content provider for map sets, their specs (tile type and zoom range) and
 * tile rows, stored in a database file under a hidden folder on external storage, plus static
 * helpers that locate map folders and find tile files on disk. Each request URI is matched to one
 * of three tables; inserting a spec row expands the set's stored corners into tile rows through
 * TileRectangle, and an "autotiles" insert walks a folder with FileEnumerator and adds one row per
 * file. The set counters (tile count, downloaded count, total size) are raised by
 * updateMapSetCounts after inserts, and SQLite triggers adjust them on tile updates and deletes.
 * onCreate registers mount and eject receivers and calls initURIs, which builds dbHelper and
 * uriMatcher; every CRUD method uses both. Subclasses supply only the authority.
 */
package com.welvavex.mobile.android.contentproviders;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welvavex.mobile.android.map.FileEnumerator;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.TileRectangle;

import java.io.File;
import java.util.Enumeration;

public abstract class MapCacheContentProvider extends ContentProvider
{
    public static Uri CONTENT_URI;
    /**
     * Set from getAuthority in onCreate and set again in every initURIs call.
     */
    public String authority;
    /**
     * Stays null until initURIs runs with an authority and mounted storage. The eject receiver
     * closes it, and a later mount replaces it with a new helper.
     */
    private DatabaseHelper dbHelper;

    private static final String DB_NAME = "MAP_CACHE_DB";
    /**
     * onUpgrade runs one migration step for each version below this number.
     */
    private static final int DB_VERSION = 4;

    private static final String MAP_SET_DB_TABLE = "MAP_SET_DB_TABLE";
    private static final String MAP_SET_SPECS_DB_TABLE = "MAP_SET_SPECS_DB_TABLE";
    private static final String MAP_TILE_DB_TABLE = "MAP_TILE_DB_TABLE";

    public static final String URI_SEGMENT_MAP_SET = "map_set";
    public static final String URI_SEGMENT_MAP_SET_SPECS = "map_set_specs";
    public static final String URI_SEGMENT_TILES = "tiles";
    public static final String URI_SEGMENT_AUTO_TILES = "autotiles";

    private static final int CODE_MAP_SET = 1;
    private static final int CODE_MAP_SET_ID = 2;
    private static final int CODE_MAP_SET_SPECS = 3;
    private static final int CODE_MAP_SET_SPECS_ID = 4;
    private static final int CODE_MAP_SET_TILE = 5;
    private static final int CODE_MAP_SET_TILE_ID = 6;
    private static final int CODE_MAP_SET_AUTO_TILE = 7;

    /**
     * insertTiles and insertAutoTiles commit their inserts in batches of this many rows, one
     * transaction per batch.
     */
    private static final int MAX_INSERTIONS_PER_TRANSACTION = 500;

    /**
     * Column names shared by the three tables; ID is the "_id" primary key of each one.
     */
    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String TRIP_ID = "trip_id";
    public static final String APP_ID = "app_id";
    public static final String CLIENT_GUID = "server_id";
    public static final String FLAGS = "flags";
    /**
     * The four corners of a map set are stored as INTEGER microdegrees. insertTiles divides them
     * by 1e6, so 47123456 becomes 47.123456.
     */
    public static final String LAT1 = "lat1";
    public static final String LON1 = "lon1";
    public static final String LAT2 = "lat2";
    public static final String LON2 = "lon2";
    public static final String LAT3 = "lat3";
    public static final String LON3 = "lon3";
    public static final String LAT4 = "lat4";
    public static final String LON4 = "lon4";
    public static final String LAST_UPDATED = "last_updated";
    /**
     * These three set counters default to 0. The provider's insert paths and the tile triggers
     * keep them in step with the tile rows.
     */
    public static final String TILE_COUNT = "tile_count";
    public static final String DOWNLOADED_COUNT = "downloaded_count";
    public static final String TOTAL_SIZE = "total_size";

    public static final String SET_ID = "set_id";
    public static final String TYPE = "type";
    public static final String MIN_ZOOM = "min_zoom";
    public static final String MAX_ZOOM = "max_zoom";

    /**
     * For auto tiles the quadkey is the file name without its first character, and ZOOM_LEVEL is
     * the length of that quadkey.
     */
    public static final String QUADKEY = "quadkey";
    public static final String FILENAME = "filename";
    public static final String MIME_TYPE = "mime_type";
    public static final String LAST_ACCESSED = "last_accessed";
    public static final String SIZE = "size";
    public static final String ZOOM_LEVEL = "zoom_level";

    /**
     * Read only from the ContentValues of an autotiles insert. It names the folder to scan and is
     * not a column in any table.
     */
    public static final String AUTO_FILE_PATH = "auto_file_path";

    public static final String TIMESTAMP = "timestamp";

    /**
     * Lazy path caches. The mount receiver clears both, and setCustomWelvavexMapsDir clears the
     * maps one when the preference changes.
     */
    private static File cachedWelvavexDir;
    private static File cachedWelvavexMapDir;

    /**
     * A null authority keeps the provider uninitialized, and onCreate then returns false.
     */
    protected abstract String getAuthority();

    /**
     * Builds ".Welvavex" under the external storage root on first use and returns the same File
     * until a media mount clears the cache.
     */
    public static File getWelvavexDir()
    {
        if (cachedWelvavexDir != null)
        {
            return cachedWelvavexDir;
        }
        return cachedWelvavexDir = new File(Environment.getExternalStorageDirectory(), ".Welvavex");
    }

    /**
     * Builds a new File on each call and never looks at the custom path preference.
     */
    public static File getWelvavexDefaultMapsDir()
    {
        return new File(getWelvavexDir(), "Maps");
    }

    /**
     * This method retrieves the implicit custom path for WelvavexMaps saved by the user in the settings.
     * 
     * @param context The Application context.
     * @return If the path exists that path, otherwise .Welvavex/Maps is returned.
     */
    public static File getWelvavexMapsDir(Context context)
    {
        // Only a path that has already been checked or defaulted is cached, so preferences are
        // read just once per cache reset.
        if (cachedWelvavexMapDir != null)
        {
            return cachedWelvavexMapDir;
        }

        File dir = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The same preference key is written and removed by setCustomWelvavexMapsDir.
        String customDirPath = prefs.getString("custom_map_pack_path", null);
        if (customDirPath != null)
        {
            dir = new File(customDirPath);
            // A stored path that no longer exists is removed from preferences, and the call then
            // falls through to the default folder.
            if (dir.exists())
            {
                cachedWelvavexMapDir = dir;
            } else
            {
                // the custom path is invalid so we should remove it
                setCustomWelvavexMapsDir(null, context);
            }

        }

        // Reached when no custom path is stored or the stored one is missing on disk.
        if (cachedWelvavexMapDir == null)
        {
            cachedWelvavexMapDir = getWelvavexDefaultMapsDir();
        }
        // These logs run only when the path is computed, not when the cached value is returned.
        Log.d("MapCacheContentProvider", "Welvavex maps dir's path: " + cachedWelvavexMapDir.getPath());
        Log.d("MapCacheContentProvider", "Welvavex maps dir's abs path: " + cachedWelvavexMapDir.getAbsolutePath());
        Log.d("MapCacheContentProvider", "Welvavex maps dir's parent name: " + cachedWelvavexMapDir.getParent());
        return cachedWelvavexMapDir;
    }

    /**
     * Returns what follows the first marker found, trying the markers in order, with the leading
     * separator kept. For example "/sdcard/.Welvavex/Maps/r/0231" gives "/r/0231". Any path
     * containing "WelvavexMapPacks" returns null at once, and so does a path with no marker.
     */
    public static String extractTileRelativePath(String absolutePath)
    {
        if (absolutePath.indexOf("WelvavexMapPacks") < 0)
        {
            // next figure out if this is a tile in the old location
            String fileName = ".Welvavex/Maps";
            int tileIndex = absolutePath.indexOf(fileName);
            if (tileIndex >= 0)
            {
                return absolutePath.substring(tileIndex + fileName.length());
            } else
            {
                // next check for the application's MapPacks location
                fileName = ConfigurationManager.applicationName.get() + "/" + "MapPacks";
                tileIndex = absolutePath.indexOf(fileName);
                if (tileIndex >= 0)
                {
                    return absolutePath.substring(tileIndex + fileName.length());
                } else
                {
                    // next check for the legacy WelvavexMapCache location
                    fileName = "WelvavexMapCache";
                    tileIndex = absolutePath.indexOf(fileName);
                    if (tileIndex >= 0)
                    {
                        return absolutePath.substring(tileIndex + fileName.length());
                    } else
                    {
                        // try the WelvavexUserMaps location
                        fileName = "WelvavexUserMaps";
                        tileIndex = absolutePath.indexOf(fileName);
                        if (tileIndex >= 0)
                        {
                            return absolutePath.substring(tileIndex + fileName.length());
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * This method is to enable compatibility with WelvavexMaps and maps selected by user from the file system.
     * The tile might be in a different/custom folder so:
     * 1. This method first tries to look for the file at the absolutePath given to it
     * If something changed in the path the file will not be found.
     * 2. Afterwards this method tries to extract a relative path compatible with the Maps folder of WelvavexMaps using compatible paths and once the relative path is extracted it tries to build the new path using the Default Welvavex Maps dir
     * 3. If a file does not exist (null) is returned.
     * 
     * @param absolutePath The path to the tile file.
     * 
     * @return File object with the tile that is about to get read
     */
    public static File getTileFileForReading(String absolutePath)
    {
        // The stored path is tried first, so tiles that never moved need no path rewriting.
        File file = new File(absolutePath);
        if (file.exists())
        {
            return file;
        } else
        {
            // 2. Is this tile path is tile path of WelvavexMaps just in a differnt folder e.g., custom folder
            String relativePath = extractTileRelativePath(absolutePath);
            if (relativePath != null)
            {
                file = new File(getWelvavexDefaultMapsDir(), relativePath);
                if (file.exists())
                {
                    return file;
                }
            }
            return null;
        }
    }

    /**
     * A null or empty path removes the preference. A new non-empty path is saved with a
     * synchronous commit. Either change clears the cached maps folder so the next
     * getWelvavexMapsDir call reads it again. Passing the path already stored changes nothing.
     */
    public static void setCustomWelvavexMapsDir(String path, Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (path != null && path.length() > 0)
        {
            if (!path.equals(prefs.getString("custom_map_pack_path", null)))
            {
                prefs.edit().putString("custom_map_pack_path", path).commit();
                cachedWelvavexMapDir = null;
            }
        } else if (prefs.contains("custom_map_pack_path"))
        {
            prefs.edit().remove("custom_map_pack_path").commit();
            cachedWelvavexMapDir = null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // Id URIs replace the caller's selection with "_id = n" and drop its arguments. The
        // autotiles URI falls to the default case and throws.
        int affectedRows = 0;
        String table = null;

        switch (uriMatcher.match(uri))
        {
            case CODE_MAP_SET:
                table = MAP_SET_DB_TABLE;
                break;

            case CODE_MAP_SET_ID:
            {
                long id = ContentUris.parseId(uri);
                selection = ID + " = " + id;
                selectionArgs = null;
                table = MAP_SET_DB_TABLE;
                break;
            }

            case CODE_MAP_SET_SPECS:
                table = MAP_SET_SPECS_DB_TABLE;
                break;

            case CODE_MAP_SET_SPECS_ID:
            {
                long id = ContentUris.parseId(uri);
                selection = ID + " = " + id;
                selectionArgs = null;
                table = MAP_SET_SPECS_DB_TABLE;
                break;
            }

            case CODE_MAP_SET_TILE:
                table = MAP_TILE_DB_TABLE;
                break;

            case CODE_MAP_SET_TILE_ID:
            {
                long id = ContentUris.parseId(uri);
                selection = ID + " = " + id;
                selectionArgs = null;
                table = MAP_TILE_DB_TABLE;
                break;
            }

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Tile deletes fire the delete trigger, which lowers the set counters. Set deletes cascade
        // to spec and tile rows only because onOpen turns foreign keys on.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        affectedRows = db.delete(table, selection, selectionArgs);
        // Observers of the URI are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return affectedRows;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) throws SQLException
    {
        // Only collection URIs accept inserts. Id URIs throw "Invalid URI", and the autotiles URI
        // writes rows without returning a URI, so it returns null.
        Uri result = null;

        String table = null;
        int matchCode = uriMatcher.match(uri);
        boolean insertingTiles = false;
        boolean insertingAutoTiles = false;
        switch (matchCode)
        {
            case CODE_MAP_SET:
            {
                table = MAP_SET_DB_TABLE;
                break;
            }
            case CODE_MAP_SET_SPECS:
            {
                table = MAP_SET_SPECS_DB_TABLE;
                // A spec insert also generates that set's tile rows (see insertTiles), which is
                // why this flag is set for the specs table.
                insertingTiles = true;
                break;
            }
            case CODE_MAP_SET_TILE:
            {
                table = MAP_TILE_DB_TABLE;
                break;
            }
            case CODE_MAP_SET_AUTO_TILE:
                insertingAutoTiles = true;
                break;
            case CODE_MAP_SET_SPECS_ID:
            case CODE_MAP_SET_TILE_ID:
            case CODE_MAP_SET_ID:
                throw new IllegalArgumentException("Invalid URI " + uri);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (insertingAutoTiles)
        {
            // The inserted rows are not returned individually; observers of the autotiles URI are
            // still notified.
            insertAutoTiles(values);
            getContext().getContentResolver().notifyChange(uri, null);
        } else
        {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // insertOrThrow throws SQLException when SQLite rejects the row, for example on a
            // set_id that breaks the foreign key while enforcement is on.
            long id = db.insertOrThrow(table, null, values);
            if (id != -1)
            {
                result = ContentUris.withAppendedId(uri, id);
                if(insertingTiles)
                {
                    // Runs after the spec row is stored, using the same values, so a failure here
                    // leaves the spec row in place.
                    insertTiles(values);
                }
                else if(MAP_TILE_DB_TABLE.equals(table))
                {
                    // No trigger fires on insert, so a single tile insert updates its set's
                    // counters here. For set_id=3, filename "x" and size 1200, set 3 gets
                    // tile_count +1, downloaded_count +1 and total_size +1200. Without set_id the
                    // counters are left alone.
                    Long setID = values.getAsLong(SET_ID);
                    String fileName = values.getAsString(FILENAME);
                    Long size = values.getAsLong(SIZE);
                    if(setID != null)
                    {
                        // update the map set's counters for the new tile
                        updateMapSetCounts(setID, 1, (fileName != null && fileName.length() > 0) ? 1 : 0, 
                                    (size != null) ? size : 0);
                    }
                }
                getContext().getContentResolver().notifyChange(uri, null);
            } else
            {
                throw new SQLException("Unable to insert values to " + uri);
            }
        }

        return result;
    }

    /**
     * Needs set_id and auto_file_path in the values; a missing set_id makes the unboxing to long
     * throw. Each file found becomes one tile row. With 1203 files the batches are 500, 500 and
     * 203 rows: tileCount goes 0 to 1 when the first transaction begins, and a batch commits when
     * the count after the increment is a multiple of 500.
     */
    private void insertAutoTiles(ContentValues values)
    {
        long setID = values.getAsLong(SET_ID);
        String autoFilePath = values.getAsString(AUTO_FILE_PATH);
        int tileCount = 0;
        int tileFilesFound = 0;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        FileEnumerator fileEnum = new FileEnumerator(new File(autoFilePath));
        Enumeration filesEnum = fileEnum.getEnumeration();
        boolean insidePendingTransaction = false;
        long totalSize = 0;
        try
        {
            while (filesEnum.hasMoreElements())
            {
                // the inserts are committed in batches of MAX_INSERTIONS_PER_TRANSACTION
                if ((tileCount++ % MAX_INSERTIONS_PER_TRANSACTION) == 0)
                {
                    db.beginTransaction();
                    insidePendingTransaction = true;
                }
                // True for the 500th, 1000th and later files, whose insert closes the current
                // batch. The next file then opens a new transaction.
                boolean committingTransaction = (tileCount % MAX_INSERTIONS_PER_TRANSACTION) == 0;
                try
                {
                    File file = (File) filesEnum.nextElement();
                    String qkey = getQuadKey(file.getName());
                    char type = getMapType(file.getName());
                    long fileSize = file.length();
                    String fileName = file.getAbsolutePath();
                    // The modification time goes into both TIMESTAMP and LAST_ACCESSED, and the
                    // length into SIZE, all as text. INTEGER column affinity stores numeric text
                    // as integers.
                    insertAutoTile(db, setID, qkey, type + "", fileName, file.lastModified() + "",
                            file.lastModified() + "", fileSize + "");
                    totalSize += fileSize;
                    if(fileName != null && fileName.length() > 0)
                    {
                        // only count the number of tile that have valid file names
                        tileFilesFound++;
                    }
                    if (committingTransaction)
                    {
                        db.setTransactionSuccessful();
                    }
                } finally
                {
                    // Ending the transaction in finally means a failed closing insert rolls back
                    // its whole batch, because setTransactionSuccessful was never reached.
                    if (committingTransaction)
                    {
                        insidePendingTransaction = false;
                        db.endTransaction();
                    }
                }
            }
            // Commits the last partial batch, such as the final 203 rows in the example above.
            // When an exception escapes instead, this is skipped and the outer finally rolls that
            // batch back, while earlier batches stay committed.
            if (insidePendingTransaction)
            {
                db.setTransactionSuccessful();
            }
        } finally
        {
            if (insidePendingTransaction)
            {
                db.endTransaction();
            }
        }
        // Runs only after every file is inserted, so an exception leaves the counters untouched
        // even though committed batches remain.
        updateMapSetCounts(setID, tileCount, tileFilesFound, totalSize);
    }
    
    /**
     * Adds the deltas to one set in a single UPDATE built from numeric values. An id with no
     * matching set changes nothing. Tile inserts fire no trigger, so each insert path must call
     * this to keep the counters right.
     */
    private void updateMapSetCounts(long setID, int tileCountDelta, int tilesFound, long totalSize)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("UPDATE "+MAP_SET_DB_TABLE+" SET "
                +TILE_COUNT+" = "+TILE_COUNT+" + "+tileCountDelta+", "
                        +DOWNLOADED_COUNT+" = "+DOWNLOADED_COUNT+" + "+tilesFound+", "
                                +TOTAL_SIZE+" = "+TOTAL_SIZE+" + "+totalSize
                                +" WHERE "+ID+" = "+setID+";");
    }
    
    /**
     * The first character of the file name is the tile type; for "r0231" that is 'r'. An empty
     * name throws.
     */
    private char getMapType(String fileName)
    {
        return fileName.charAt(0);
    }

    /**
     * The rest of the file name is the quadkey; "r0231" gives "0231".
     */
    private String getQuadKey(String fileName)
    {
        return fileName.substring(1);
    }

    /**
     * Takes set_id, type, min_zoom and max_zoom from the spec values, and each must be present for
     * the unboxing to work. If the set row is missing or its LAT1 is null, no tiles are added.
     * Otherwise every quadkey from the TileRectangle becomes a row with set_id, quadkey and type
     * only.
     */
    public void insertTiles(ContentValues values)
    {
        long setID = values.getAsLong(SET_ID);
        String type = values.getAsString(TYPE);
        int minZoom = values.getAsInteger(MIN_ZOOM);
        int maxZoom = values.getAsInteger(MAX_ZOOM);

        Enumeration tileEnum = null;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try
        {
            // fetch the bounding rectangle for this map set id
            cursor = db.rawQuery("SELECT " + LAT1 + ", " + LON1 + ", " + LAT2 + ", " + LON2 + ", " + LAT3 + ", " + LON3 + ", "
                    + LAT4 + ", " + LON4 + " FROM " + MAP_SET_DB_TABLE + " WHERE " + ID + " = " + setID, null);
            // isNull(0) checks only LAT1; the other seven corners are read with getInt, which
            // gives 0 for nulls.
            if (cursor.moveToFirst() && !cursor.isNull(0))
            {
                double lat1 = ((double) cursor.getInt(0)) / 1e6;
                double lon1 = ((double) cursor.getInt(1)) / 1e6;
                double lat2 = ((double) cursor.getInt(2)) / 1e6;
                double lon2 = ((double) cursor.getInt(3)) / 1e6;
                double lat3 = ((double) cursor.getInt(4)) / 1e6;
                double lon3 = ((double) cursor.getInt(5)) / 1e6;
                double lat4 = ((double) cursor.getInt(6)) / 1e6;
                double lon4 = ((double) cursor.getInt(7)) / 1e6;

                // The TileRectangle constructor takes maxZoom before minZoom.
                TileRectangle tileRect = new TileRectangle(lat1, lon1, lat2, lon2, lat3, lon3, lat4, lon4, maxZoom, minZoom);

                tileEnum = tileRect.tiles();
            }
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        if (tileEnum != null)
        {
            boolean insidePendingTransaction = false;
            int tileCount = 0;
            try
            {
                while (tileEnum.hasMoreElements())
                {
                    // the inserts are committed in batches of MAX_INSERTIONS_PER_TRANSACTION
                    if ((tileCount++ % MAX_INSERTIONS_PER_TRANSACTION) == 0)
                    {
                        db.beginTransaction();
                        insidePendingTransaction = true;
                    }
                    boolean committingTransaction = (tileCount % MAX_INSERTIONS_PER_TRANSACTION) == 0;
                    try
                    {
                        String qkey = (String) tileEnum.nextElement();
                        insertTile(setID, qkey, type, db);
                        if (committingTransaction)
                        {
                            db.setTransactionSuccessful();
                        }
                    } finally
                    {
                        if (committingTransaction)
                        {
                            insidePendingTransaction = false;
                            db.endTransaction();
                        }
                    }
                }
                if (insidePendingTransaction)
                {
                    db.setTransactionSuccessful();
                }
            } finally
            {
                if (insidePendingTransaction)
                {
                    db.endTransaction();
                }
            }
            // The new rows have no filename or size, so only tile_count grows, by the number of
            // quadkeys inserted.
            updateMapSetCounts(setID, tileCount, 0, 0);
        }
    }

    /**
     * One compiled INSERT is shared by all callers. It is recompiled when a different
     * SQLiteDatabase object is passed, for example after initURIs makes a new helper. The lock
     * stops two threads from mixing bindings on the shared statement.
     */
    private final Object insertTileLock = new Object();
    private SQLiteStatement insertTile;
    private SQLiteDatabase insertTileDb;

    protected void insertTile(long mapSetId, String qkey, String type, SQLiteDatabase db)
    {
        synchronized (insertTileLock)
        {

            if (insertTile == null || insertTileDb != db)
            {
                insertTile = db.compileStatement("INSERT INTO " + MAP_TILE_DB_TABLE + "( " + SET_ID + "," + QUADKEY + "," + TYPE
                        + ") VALUES (?,?,?);");
                insertTileDb = db;
            }

            // Bind, execute and then clear, so each call starts from an empty set of bindings.
            insertTile.bindLong(1, mapSetId);
            insertTile.bindString(2, qkey);
            insertTile.bindString(3, type);
            insertTile.execute();
            insertTile.clearBindings();
        }
    }

    /**
     * This statement is compiled on first use against the database passed then, and reused on
     * later calls.
     */
    private final Object insertAutoTileLock = new Object();
    private SQLiteStatement insertAutoTile;

    protected void insertAutoTile(SQLiteDatabase db, long setID, String qkey, String type, String fileName, String timestamp,
            String lastAccessTime, String fileLen)
    {
        synchronized (insertAutoTileLock)
        {

            if (insertAutoTile == null)
            {
                insertAutoTile = db.compileStatement("INSERT INTO " + MAP_TILE_DB_TABLE + "( " + SET_ID + "," + QUADKEY + ","
                        + TYPE + "," + FILENAME + "," + MIME_TYPE + "," + TIMESTAMP + "," + LAST_ACCESSED + "," + SIZE + ","
                        + ZOOM_LEVEL + ") VALUES (?,?,?,?,?,?,?,?,?);");
            }

            insertAutoTile.bindLong(1, setID);
            insertAutoTile.bindString(2, qkey);
            insertAutoTile.bindString(3, type);
            insertAutoTile.bindString(4, fileName);
            // Every auto-inserted tile is given the image/png MIME type, whatever its file name
            // is.
            insertAutoTile.bindString(5, "image/png");
            insertAutoTile.bindString(6, timestamp);
            insertAutoTile.bindString(7, lastAccessTime);
            insertAutoTile.bindString(8, fileLen);
            // The zoom level is the quadkey length written as text: "0231" is stored as 4.
            insertAutoTile.bindString(9, qkey.length() + "");
            insertAutoTile.execute();
            insertAutoTile.clearBindings();
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor c;
        // Id URIs add "_id = n" with appendWhere, and SQLiteQueryBuilder combines it with the
        // caller's selection. The autotiles URI throws.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri))
        {
            case CODE_MAP_SET:
            {
                qb.setTables(MAP_SET_DB_TABLE);
                break;
            }
            case CODE_MAP_SET_ID:
            {
                long id = ContentUris.parseId(uri);
                qb.setTables(MAP_SET_DB_TABLE);
                qb.appendWhere(ID + " = " + id);
                break;
            }
            case CODE_MAP_SET_SPECS:
            {
                qb.setTables(MAP_SET_SPECS_DB_TABLE);
                break;
            }
            case CODE_MAP_SET_SPECS_ID:
            {
                long id = ContentUris.parseId(uri);
                qb.setTables(MAP_SET_SPECS_DB_TABLE);
                qb.appendWhere(ID + " = " + id);
                break;
            }
            case CODE_MAP_SET_TILE:
            {
                qb.setTables(MAP_TILE_DB_TABLE);
                break;
            }
            case CODE_MAP_SET_TILE_ID:
            {
                long id = ContentUris.parseId(uri);
                qb.setTables(MAP_TILE_DB_TABLE);
                qb.appendWhere(ID + " = " + id);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Reads also go through the writable database.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        // look for group by statment if one is present we have to split it out and 
        // use the SQLiteQueryBuilders API to handle it
        String groupBy = null;
        // Splits a trailing group clause out of the selection. "set_id = ? GROUP BY type" becomes
        // the selection "set_id = ? " and the groupBy " type", where 8 is the length of "GROUP
        // BY". The match is case-sensitive, so "group by" stays in the selection.
        if(selection != null && selection.contains("GROUP BY"))
        {
            int index = selection.indexOf("GROUP BY");
            groupBy = selection.substring(index + 8);
            selection = selection.substring(0, index);
        }
        c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);

        // Links the cursor to the URI so the notifyChange calls in insert, update and delete mark
        // it as changed.
        if (c != null)
        {
            // Register to watch a content URI for changes
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) throws SQLException
    {
        // Id URIs replace the caller's selection with "_id = n" and drop its arguments, the same
        // as delete.
        String table = null;
        switch (uriMatcher.match(uri))
        {
            case CODE_MAP_SET:
            {
                table = MAP_SET_DB_TABLE;
                break;
            }
            case CODE_MAP_SET_ID:
            {
                long id = ContentUris.parseId(uri);
                selectionArgs = null;
                selection = ID + " = " + id;
                table = MAP_SET_DB_TABLE;
                break;
            }
            case CODE_MAP_SET_SPECS:
            {
                table = MAP_SET_SPECS_DB_TABLE;
                break;
            }
            case CODE_MAP_SET_SPECS_ID:
            {
                long id = ContentUris.parseId(uri);
                selectionArgs = null;
                selection = ID + " = " + id;
                table = MAP_SET_SPECS_DB_TABLE;
                break;
            }
            case CODE_MAP_SET_TILE:
            {
                table = MAP_TILE_DB_TABLE;
                break;
            }
            case CODE_MAP_SET_TILE_ID:
            {
                long id = ContentUris.parseId(uri);
                selectionArgs = null;
                selection = ID + " = " + id;
                table = MAP_TILE_DB_TABLE;
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int result = 0;
        try
        {
            // Tile updates fire the triggers below: a set_id change moves counts between sets, a
            // filename going to or from null adjusts downloaded_count, and a size change adjusts
            // total_size.
            result = db.update(table, values, selection, selectionArgs);
        } catch (SQLiteDiskIOException exception)
        {
            // A disk I/O error is logged and not rethrown. The method then returns 0 and still
            // notifies observers.
            Log.w("MCCP", "Exception updating table " + table + " values " + values + " where selection " + selection, exception);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    /**
     * Retrieves the map set id, the file name on disk and the size of a tile.
     * 
     * @param mapTileId the id of the row containing the map set, filename and size we wish to retrieve
     * @return the values holding the map set id, filename and size or null if the row was not found
     */
    private ContentValues getMapSetIdFilenameAndSizeByTileId(long mapTileId)
    {
        Cursor cursor = null;
        try
        {
            cursor = dbHelper.getReadableDatabase().rawQuery(
                    "SELECT " + SET_ID + ", " + FILENAME + ", " + SIZE + " FROM " + MAP_TILE_DB_TABLE + " WHERE " + ID + " = ?",
                    new String[]
                    { String.valueOf(mapTileId) });

            if (cursor.moveToFirst())
            {
                ContentValues values = new ContentValues(3);
                if (!cursor.isNull(0))
                {
                    values.put(SET_ID, cursor.getLong(0));
                }
                if (!cursor.isNull(1))
                {
                    values.put(FILENAME, cursor.getString(1));
                }
                if (!cursor.isNull(2))
                {
                    values.put(SIZE, cursor.getLong(2));
                }
                return values;
            } else
            {
                return null;
            }
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    @Override
    public String getType(Uri uri)
    {
        // Only tile id URIs get a type, made from the row's stored mime type: "image/png" gives
        // "vnd.android.cursor.item/image/png". Other matched URIs, and tile ids with no row,
        // return null.
        String mimeType = null;
        switch (uriMatcher.match(uri))
        {

            case CODE_MAP_SET_TILE_ID:
                Cursor cursor = null;
                try
                {
                    long id = ContentUris.parseId(uri);
                    cursor = dbHelper.getReadableDatabase().query(MAP_TILE_DB_TABLE, new String[]
                    { MIME_TYPE }, ID + " = ?", new String[]
                    { String.valueOf(id) }, null, null, null);
                    if (cursor.moveToFirst())
                    {
                        mimeType = "vnd.android.cursor.item/" + cursor.getString(0);
                    }
                } finally
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                }
                break;
            case CODE_MAP_SET:
            case CODE_MAP_SET_ID:
            case CODE_MAP_SET_SPECS:
            case CODE_MAP_SET_SPECS_ID:
            case CODE_MAP_SET_TILE:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return mimeType;
    }

    @Override
    public boolean onCreate()
    {
        // The receivers are registered before the storage check, so storage that is unmounted now
        // can still initialize the provider when it is mounted later.
        authority = getAuthority();
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        iFilter.addDataScheme("file");
        getContext().registerReceiver(mMountReceiver, iFilter);

        iFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        iFilter.addDataScheme("file");
        getContext().registerReceiver(mUnmountReceiver, iFilter);

        Log.i("MapCacheContentProvider", "initializing with authority: " + authority);
        // Returns false when there is no authority or external storage is not mounted; dbHelper
        // and uriMatcher then stay null.
        if ((authority != null) && (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())))
        {

            initURIs();
            return true;
        }
        return false;
    }

    /**
     * Called from onCreate and again on each media mount. Each call replaces CONTENT_URI, dbHelper
     * and uriMatcher with new objects.
     */
    private void initURIs()
    {
        authority = getAuthority();
        if ((authority != null) && (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())))
        {
            CONTENT_URI = Uri.parse("content://" + authority);
            
            String databasePath = getWelvavexDir().getAbsolutePath();
            // Removes a trailing '/' so the helper does not build a path like
            // ".Welvavex//MAP_CACHE_DB".
            if(databasePath.charAt(databasePath.length() - 1) == '/')
            {
                databasePath = databasePath.substring(0,databasePath.length() - 1);
            }
            dbHelper = new DatabaseHelper(getContext(), databasePath);

            // "#" matches a numeric id segment, so "tiles/42" maps to CODE_MAP_SET_TILE_ID and
            // "tiles" to CODE_MAP_SET_TILE.
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            uriMatcher.addURI(authority, URI_SEGMENT_MAP_SET, CODE_MAP_SET);
            uriMatcher.addURI(authority, URI_SEGMENT_MAP_SET + "/#", CODE_MAP_SET_ID);
            uriMatcher.addURI(authority, URI_SEGMENT_MAP_SET_SPECS, CODE_MAP_SET_SPECS);
            uriMatcher.addURI(authority, URI_SEGMENT_MAP_SET_SPECS + "/#", CODE_MAP_SET_SPECS_ID);
            uriMatcher.addURI(authority, URI_SEGMENT_TILES, CODE_MAP_SET_TILE);
            uriMatcher.addURI(authority, URI_SEGMENT_TILES + "/#", CODE_MAP_SET_TILE_ID);
            uriMatcher.addURI(authority, URI_SEGMENT_AUTO_TILES, CODE_MAP_SET_AUTO_TILE);
            Log.i("MapCacheContentProvider", "initURIs  fininished successfully!");
        } else
        {
            Log.i("MapCacheContentProvider", "initURIs NOT DONE!");
        }
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info)
    {
        // The framework calls onCreate from inside super.attachInfo, so this log comes after
        // initialization.
        super.attachInfo(context, info);
        Log.i("MapCacheContentProvider", "Provider w/ authority " + info.authority + "has been initialized.");
    }

    /**
     * Null until initURIs succeeds.
     */
    private UriMatcher uriMatcher;

    private BroadcastReceiver mMountReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
            {
                Log.i("MapCacheContentProvider", "mMountReceiver onReceive called!");
                // Both folder caches are cleared so paths are worked out again for the newly
                // mounted storage before the database is reopened.
                cachedWelvavexDir = null;
                cachedWelvavexMapDir = null;
                MapCacheContentProvider.this.initURIs();
            }
        }
    };

    private BroadcastReceiver mUnmountReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT))
            {
                Log.i("MapCacheContentProvider", "unMountReceiver onReceive called!");
                // The helper object is kept, so a later getWritableDatabase or getReadableDatabase
                // call opens the database again.
                if (dbHelper != null)
                {
                    dbHelper.close();
                    Log.i("MapCacheContentProvider", "unMountReceiver onReceive dbClosed!");
                }
            }
        }
    };

    /**
     * IDX1 covers quadkey and type together; IDX2 covers set_id alone.
     */
    private static final String QUADKEY_TYPE_IDX2 = "quadkey_type_idx2";
    private static final String QUADKEY_TYPE_IDX1 = "quadkey_type_idx1";

    private class DatabaseHelper extends SQLiteOpenHelper
    {

        public DatabaseHelper(Context context, String welvavexParentFolder)
        {
            // Above API level 7 the database lives in the given Welvavex folder,
            // otherwise it keeps the plain MAP_CACHE_DB name
            super(context, Build.VERSION.SDK_INT > 7 ? welvavexParentFolder + "/" + DB_NAME : DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {

            // The map set table comes first because the others reference it, and the triggers come
            // last because they name both the tile and map set tables.
            createMapSetTable(db);

            createMapSetSpecsTable(db);

            createMapTileTable(db);

            createOnTileUpdateTriggers(db);

        }

        @Override
        public void onOpen(SQLiteDatabase db)
        {
            super.onOpen(db);
            
            if(!db.isReadOnly())
            {
                // SQLite turns foreign keys off for each new connection, so they are turned on at
                // every open. Without this, ON DELETE CASCADE would not remove spec and tile rows.
                db.execSQL("PRAGMA foreign_keys=ON;");
            }

            if(Build.VERSION.SDK_INT >= 16)
            {
                // Write-ahead logging is turned on only on API 16 and later.
                db.enableWriteAheadLogging();
            }
        }

        private void createMapSetTable(SQLiteDatabase db)
        {
            // TILE_COUNT, DOWNLOADED_COUNT and TOTAL_SIZE start at 0 and are changed only by
            // increments and decrements, never recomputed.
            db.execSQL("CREATE TABLE " + MAP_SET_DB_TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NAME + " VARCHAR, "
                    + TRIP_ID + " INTEGER, " + APP_ID + " VARCHAR, " + FLAGS + " INTEGER, " + LAT1 + " INTEGER, " + LON1
                    + " INTEGER, " + LAT2 + " INTEGER, " + LON2 + " INTEGER, " + LAT3 + " INTEGER, " + LON3 + " INTEGER, " + LAT4
                    + " INTEGER, " + LON4 + " INTEGER, " + CLIENT_GUID + " VARCHAR, " + LAST_UPDATED + " INTEGER, " + TILE_COUNT
                    + " INTEGER DEFAULT 0, " + DOWNLOADED_COUNT + " INTEGER DEFAULT 0, " + TOTAL_SIZE + " INTEGER DEFAULT 0);");
        }

        private void createMapSetSpecsTable(SQLiteDatabase db)
        {
            // Spec rows are removed with their map set through the cascade.
            db.execSQL("CREATE TABLE " + MAP_SET_SPECS_DB_TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + SET_ID
                    + " INTEGER, " + TYPE + " VARCHAR(1), " + MIN_ZOOM + " INTEGER, " + MAX_ZOOM + " INTEGER, " + FLAGS
                    + " INTEGER, FOREIGN KEY(" + SET_ID + ") REFERENCES " + MAP_SET_DB_TABLE + "(" + ID + ") " + "ON DELETE CASCADE"
                    + ");");
        }

        private void createMapTileTable(SQLiteDatabase db)
        {
            // FILENAME and SIZE are nullable. Generated tiles start without them, and the triggers
            // treat a non-null FILENAME as a downloaded tile.
            db.execSQL("CREATE TABLE " + MAP_TILE_DB_TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + SET_ID
                    + " INTEGER, " + QUADKEY + " VARCHAR, " + FILENAME + " VARCHAR, " + MIME_TYPE + " VARCHAR, " + SIZE
                    + " INTEGER, " + TIMESTAMP + " INTEGER, " + LAST_ACCESSED + " INTEGER, " + ZOOM_LEVEL + " INTEGER, " + TYPE
                    + " VARCHAR(1), " + FLAGS + " INTEGER, FOREIGN KEY(" + SET_ID + ") REFERENCES " + MAP_SET_DB_TABLE + "(" + ID
                    + ") " + "ON DELETE CASCADE" + ");");
            createIndexesOnTileTable(db);
        }

        private void createIndexesOnTileTable(SQLiteDatabase db)
        {
            // These lookups use quadkey and type together, and set_id alone for per-set filtering
            // and cascades.
            db.execSQL("CREATE INDEX " + QUADKEY_TYPE_IDX1 + " ON " + MAP_TILE_DB_TABLE + "(" + QUADKEY + ", " + TYPE + ");");
            db.execSQL("CREATE INDEX " + QUADKEY_TYPE_IDX2 + " ON " + MAP_TILE_DB_TABLE + "(" + SET_ID + ");");
        }

        private void createOnTileUpdateTriggers(SQLiteDatabase db)
        {
            // When a tile moves to another set, tile_count moves with it. The downloaded and size
            // parts compare with "=", which is not true when either side is NULL, so they run only
            // when FILENAME (or SIZE) is non-null and unchanged. A tile with filename "f" and size
            // 500 moving from set 1 to set 2 gives set 2 +1, +1, +500 and set 1 -1, -1, -500.
            db.execSQL("CREATE TRIGGER update_tile_count_on_set_id_change AFTER UPDATE OF "+SET_ID+" ON "+MAP_TILE_DB_TABLE
                       +" WHEN NEW."+SET_ID+" IS NOT OLD."+SET_ID
                       +" BEGIN  UPDATE "+MAP_SET_DB_TABLE+" SET "+TILE_COUNT+" = "+TILE_COUNT+" + 1 WHERE "+ID+" = NEW."+SET_ID+";"
                       +" UPDATE "+MAP_SET_DB_TABLE+" SET "+TILE_COUNT+" = "+TILE_COUNT+" - 1 WHERE "+ID+" = OLD."+SET_ID+";"
                       
                       + " UPDATE "+MAP_SET_DB_TABLE+" SET "+DOWNLOADED_COUNT+" = "+DOWNLOADED_COUNT+" + 1 WHERE NEW."+FILENAME+" = OLD."+FILENAME
                           +" AND "+ID+" = NEW."+SET_ID+";"
                       + " UPDATE "+MAP_SET_DB_TABLE+" SET "+DOWNLOADED_COUNT+" = "+DOWNLOADED_COUNT+" - 1 WHERE OLD."+FILENAME+" = NEW."+FILENAME
                           +" AND "+ID+" = OLD."+SET_ID+";"
                       
                           + " UPDATE "+MAP_SET_DB_TABLE+" SET "+TOTAL_SIZE+" = "+TOTAL_SIZE+" + NEW."+SIZE
                               +" WHERE NEW."+SIZE+" = OLD."+SIZE+" AND "+ID+" = NEW."+SET_ID+";"
                           + " UPDATE "+MAP_SET_DB_TABLE+" SET "+TOTAL_SIZE+" = "+TOTAL_SIZE+" - OLD."+SIZE
                               +" WHERE OLD."+SIZE+" = NEW."+SIZE+" AND "+ID+" = OLD."+SET_ID
                       +"; END");
            
            // A filename going from null to a value adds 1 to downloaded_count, and a value going
            // to null subtracts 1, both on the tile's current set. Changing one non-null name to
            // another leaves the count alone.
            db.execSQL("CREATE TRIGGER update_map_set_on_filename_change AFTER UPDATE OF "+FILENAME+" ON "+MAP_TILE_DB_TABLE
                    +" WHEN NEW."+FILENAME+" IS NOT OLD."+FILENAME
                    +" BEGIN  UPDATE "+MAP_SET_DB_TABLE+" SET "+DOWNLOADED_COUNT+" = "+DOWNLOADED_COUNT+" + 1 WHERE OLD."+FILENAME+" IS NULL"
                            +" AND "+ID+" = NEW."+SET_ID+";"
                    + " UPDATE "+MAP_SET_DB_TABLE+" SET "+DOWNLOADED_COUNT+" = "+DOWNLOADED_COUNT+" - 1 WHERE NEW."+FILENAME+" IS NULL"
                        +" AND "+ID+" = NEW."+SET_ID
                    +"; END");
            
            // Adds the new size and subtracts the old one, skipping null sides. For example 0 to
            // 800 gives +800 - 0, and null to 800 gives only +800. The WHEN clause skips changes
            // where both sides are zero.
            db.execSQL("CREATE TRIGGER update_map_set_on_tile_size_change AFTER UPDATE OF "+SIZE+" ON "+MAP_TILE_DB_TABLE
                    +" WHEN NEW."+SIZE+" IS NOT OLD."+SIZE+" AND (NEW."+SIZE+" != 0 OR OLD."+SIZE+" != 0)"
                    +" BEGIN  UPDATE "+MAP_SET_DB_TABLE+" SET "+TOTAL_SIZE+" = "+TOTAL_SIZE+" + NEW."+SIZE+" WHERE NEW."+SIZE+" IS NOT NULL"
                            +" AND "+ID+" = NEW."+SET_ID+";"
                    + " UPDATE "+MAP_SET_DB_TABLE+" SET "+TOTAL_SIZE+" = "+TOTAL_SIZE+" - OLD."+SIZE+" WHERE OLD."+SIZE+" IS NOT NULL"
                        +" AND "+ID+" = NEW."+SET_ID
                    +"; END");
            
            // Tiles with a null set_id are skipped. Otherwise tile_count drops by 1,
            // downloaded_count only when a filename was set, and total_size by the old size when
            // one was set.
            db.execSQL("CREATE TRIGGER update_map_set_on_tile_delete_change AFTER DELETE ON "+MAP_TILE_DB_TABLE
                    +" WHEN OLD."+SET_ID+" IS NOT NULL BEGIN  UPDATE "+MAP_SET_DB_TABLE+" SET "+TILE_COUNT+" = "+TILE_COUNT+" - 1 WHERE "+ID+" = OLD."+SET_ID+";"
                   + " UPDATE "+MAP_SET_DB_TABLE+" SET "+DOWNLOADED_COUNT+" = "+DOWNLOADED_COUNT+" - 1 WHERE OLD."+FILENAME+" IS NOT NULL"
                       +" AND "+ID+" = OLD."+SET_ID+";"
                   + " UPDATE "+MAP_SET_DB_TABLE+" SET "+TOTAL_SIZE+" = "+TOTAL_SIZE+" - OLD."+SIZE.toString()+" WHERE OLD."+SIZE+" IS NOT NULL"
                       +" AND "+ID+" = OLD."+SET_ID
                  +"; END");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Each step runs for every version below its number, so a version 1 database gets all
            // three.
            if (oldVersion < 2)
            {
                db.execSQL("ALTER TABLE " + MAP_SET_DB_TABLE + " ADD COLUMN " + CLIENT_GUID + " VARCHAR;");
            }

            if (oldVersion < 3)
            {
                db.execSQL("ALTER TABLE " + MAP_SET_DB_TABLE + " ADD COLUMN " + LAST_UPDATED + " INTEGER;");
            }
            
            if (oldVersion < 4)
            {
                // The counters are added with default 0 and the triggers are created, but no
                // statement computes the counters from tile rows already stored.
                db.execSQL("ALTER TABLE " + MAP_SET_DB_TABLE + " ADD COLUMN " + TILE_COUNT + " INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE " + MAP_SET_DB_TABLE + " ADD COLUMN " + DOWNLOADED_COUNT + " INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE " + MAP_SET_DB_TABLE + " ADD COLUMN " + TOTAL_SIZE + " INTEGER DEFAULT 0;");
                
                createOnTileUpdateTriggers(db);
            }
        }

    }

}
