/*
 * Manages offline map tiles kept through MapCacheContentProvider: one automatic cache tile set
 * plus user-created map packs. Each pack has a pack row, one spec row per map type with its zoom
 * range, and one tile row per quadkey and type. Creating a pack writes those rows. downloadMapPack
 * then walks the tile rows and either counts an existing file, reuses a file from another set, or
 * starts a GetTile throttled by an eight-permit semaphore; tileListener writes each file, updates
 * its rows and retries network failures with exponential back-off. Packs are queued and downloaded
 * one after another, with progress shown in a notification and sent as local MAPPACK_* broadcasts.
 * The constructor must succeed (isAvailable) before other calls, since it sets the URIs, the block
 * size and the automatic set id kept in shared preferences.
 */
package com.welvavex.mobile.android.map;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.MyCallback;
import com.welvavex.mobile.WelvavexNetworkException;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.NotificationHelper;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.contentproviders.MapCacheContentProvider;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.exceptions.NotAuthorizedException;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.TileRectangle;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.outdoors.gpsapp.dao.MapPack;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.restapi.DeleteMapPackMetadata;
import com.welvavex.outdoors.gpsapp.restapi.GetMapPackMetadata;
import com.welvavex.outdoors.gpsapp.restapi.GetTile;
import com.welvavex.outdoors.gpsapp.restapi.SendMapPackMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osmdroid.util.GeoPoint;

/**
 * Instances are used from several threads at once. downloadMapPack runs on its caller's thread,
 * while each tile request and its listener callbacks run on threads started here. For that reason
 * the shared counters and flags are volatile and the retry queue is guarded by its own monitor.
 */
public class MapPackManager {

    /**
     * Stored in a tile row's filename column in place of a path when a response says the tile must
     * not be cached; the row's size is then recorded as 0.
     */
    private static final String	TILE_UNAVAILABLE	= "not available";

    /**
     * False when the provider URI is missing or the automatic set cannot be initialized. The
     * constructor then returns early, so the URIs or tileListener stay null.
     */
    private boolean available = true;
    /**
     * Static, so the initialization error toast appears once across instances until a constructor
     * runs to its end and resets it.
     */
    private static boolean initErrorShown = false;

    /**
     * Content URIs of the provider tables. map_set holds one row per pack, the automatic cache
     * included; map_set_specs holds one row per pack and map type with its zoom range; tiles holds
     * one row per tile and set; autotiles receives the automatic set id and tile directory.
     */
    public Uri packUri;
    public Uri packSpecsUri;
    public Uri tileUri;
    public Uri autoTileUri;

    private static final String AUTOMATIC_TILE_SET_NAME = "Automatic";

    /**
     * Progress notifications and tile-downloaded broadcasts go out whenever tilesDownloaded is a
     * multiple of this, e.g. after tile 50, 100 and 150.
     */
    private static final int NUM_TILES_DOWNLOADED_PER_BROADCAST_MSG = 50;

    /**
     * Column indexes into each row of the Object[][] returned by getTileAndSpecsInfo.
     */
    public final int INDEX_ID		= 0;
    public final int INDEX_DOWNLOADED = 1;
    public final int INDEX_SIZE		= 2;
    public final int INDEX_TYPE		= 3;

    /**
     * Indexes into the two-element arrays returned by both getTileAmounts overloads.
     */
    public final int INDEX_TOTAL_TILES_DOWNLOADED = 0;
    public final int INDEX_TOTAL_TILES = 1;

    /**
     * Width of each getTileAndSpecsInfo row, one slot per INDEX_ constant above.
     */
    private final int SPECS_ARRAY_SIZE = 4;

    public static class MapTypeSetting {
        public String mapType;
        public int minZoom;
        public int maxZoom;
    }

    /**
     * Nominal bytes per tile for each map type character, used only for estimates. A type not
     * listed here yields null, and unboxing that null in the estimate methods throws.
     */
    public static Hashtable<Character, Long> tileSizes = new Hashtable<Character, Long>( 9 );
    private static final long ONE_KB  = 1024l;
    /**
     * Block size of the external storage file system, set by each constructor. fileSizeOnDisk
     * divides by it, so a manager must have been constructed before any size is recorded.
     */
    private static long blockSize;

    // used to compute the max map cache size depending on whether the app is an elite or not
    private final static long KB_IN_BYTES = 1024;
    private final static long MB_IN_BYTES = 1024 * KB_IN_BYTES;

    /**
     * Gets the max map cache size needed depending on whether the app is an elite or not
     * @return Max map cache size allowed in bytes
     */
    public static long getMaxMapCacheSizeBytes() {

        // Example: with the elite purchase the limit is 2048 * 1,048,576 = 2,147,483,648 bytes;
        // without it, 200 * 1,048,576 = 209,715,200 bytes.
        return PurchaseManager.getInstance().isElite() ? 2048 * MB_IN_BYTES : 200 * MB_IN_BYTES;
    }

    static {
        // Values are in bytes, e.g. 16 KB = 16,384 and 25 KB = 25,600.
        tileSizes.put( 'a', new Long( 16l * ONE_KB ) );
        tileSizes.put( 'i', new Long( 16l * ONE_KB ) );
        tileSizes.put( 'h', new Long( 17l * ONE_KB ) );
        tileSizes.put( 'k', new Long( 17l * ONE_KB ) );
        tileSizes.put( 's', new Long(  5l * ONE_KB ) );
        tileSizes.put( 'r', new Long( 12l * ONE_KB ) );
        tileSizes.put( 't', new Long( 25l * ONE_KB ) );
        tileSizes.put( 'p', new Long(  5l * ONE_KB ) );
        tileSizes.put( 'b', new Long(  5l * ONE_KB ) );
        tileSizes.put( 'l', new Long(  5l * ONE_KB ) );
        tileSizes.put( 'c', new Long( 12l * ONE_KB ) );
        tileSizes.put( 'o', new Long( 12l * ONE_KB ) );
    }

    /**
     * Types and zoom ranges used for packs built from a trip and for trip size estimates. Index i
     * of each array describes the same type, so all three arrays must keep the same length.
     */
    private static char[] defaultPackTypes = new char[] { 'a', 't' };
    private static int[] defaultMinZoomLevels = new int[] { 1, 1 };
    private static int[] defaultMaxZoomLevels = new int[] { 16, 16 };


    /**
     * Pack id of the running download, or ID_UNINITIALIZED between downloads. cancelDownload,
     * isBeingDownloaded and the progress notification id all compare against or use it.
     */
    private volatile long currentlyDownloadedPackId = ID_UNINITIALIZED;
    /**
     * Set only while createMapPack inserts a pack's rows. During that time packInDownloadQueue
     * treats the pack as queued and getPackDetailsCursor returns its row unchanged.
     */
    private volatile long currentlyCreatedPackId = ID_UNINITIALIZED;
    /**
     * Per-pack counters. tilesDownloaded counts downloaded and reused tiles from any thread;
     * totalTiles is the tile row count read when the pack starts.
     */
    private volatile int tilesDownloaded;
    private volatile int totalTiles;
    /**
     * Packs waiting or downloading. New packs are inserted at index 0 and downloadCompleted takes
     * the last element, so packs queued during a download run oldest first.
     */
    private Vector<MapSet> downloadQueue = new Vector<MapSet>();
    /**
     * GetTile calls that failed with a network error and wait for a retry round. Each still holds
     * the semaphore permit it took, and the queue object is the lock for every access.
     */
    private Vector<GetTile> downloadRetryQueue = new Vector<GetTile>();
    /**
     * abortDownload stops the pack after too many errors or when storage is missing;
     * cancelDownload stops it after a user cancel. Both are checked by the tile loop, the store
     * retry loop and the retry code. cancelDownload is cleared when a pack ends, while
     * abortDownload is recomputed when the next pack starts.
     */
    private volatile boolean abortDownload;
    private volatile boolean cancelDownload;
    /**
     * True from the start of downloadMapPack until the queue is empty. getMapPack uses it to
     * choose between starting a download and only showing a pending notification.
     */
    private volatile boolean downloadInProgress;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Single-thread executor that sends periodic MAPPACK_UPDATED broadcasts while the automatic
     * cache is set up. It is created lazily and shut down when taskCount returns to zero.
     */
    private ScheduledThreadPoolExecutor packUpdatedBroadcastExecutor;
    /**
     * Number of scheduled periodic broadcast tasks not yet cancelled; the executor is shut down
     * only when this reaches zero.
     */
    private int taskCount = 0;
    private static final int MAX_ACTIVE_THREADS = 8;
    /**
     * Caps concurrent tile downloads at MAX_ACTIVE_THREADS. A permit is taken before each GetTile
     * starts and is released by the listener, by abort paths, or when a queued retry is dropped.
     * Fairness grants permits in arrival order, including the final acquire of all permits in
     * downloadMapPack.
     */
    private final Semaphore semaphore = new Semaphore( MAX_ACTIVE_THREADS, true );
    private NotificationManager	mNotificationManager;

    private Context					context;
    /**
     * True once a retry round has begun after network failures. Only then do further network
     * failures add to networkErrorCount, and any successful tile clears it.
     */
    private final AtomicBoolean retryStarted = new AtomicBoolean( false );
    /**
     * networkErrorCount above MAX_NETWORK_ERRORS, or storeErrorCount above MAX_STORE_ERRORS,
     * aborts the pack; e.g. the third failed file write sets abortDownload. updateTileProgress
     * picks its error text from the same comparisons.
     */
    private volatile int networkErrorCount = 0;
    private volatile int storeErrorCount = 0;
    /**
     * Shared by every GetTile of every pack; it is built in the constructor only after the
     * automatic set is ready.
     */
    private RestAPISuccessFailureListener tileListener;
    private final static int MAX_NETWORK_ERRORS = 6;
    private final static int MAX_STORE_ERRORS = 2;
    /**
     * Marks no pack. It also serves as "no trip" in createMapPack and "no set" in
     * getTilePathForReading.
     */
    private final static long ID_UNINITIALIZED = -1;

    // set to true while a map pack sync with the server is in progress
    private static AtomicBoolean packSyncInProgress = new AtomicBoolean();


    /**
     * A partial wake lock keeps the CPU running while the screen is off during a pack download.
     * Each call creates a new lock, so each call must be paired with releaseWakeLock, which
     * downloadMapPack does in its finally block.
     */
    private void acquireWakeLock() {

        PowerManager power = (PowerManager) context.getSystemService( Context.POWER_SERVICE );
        wakeLock = power.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "MapPackManager.wakeLock" );

        wakeLock.acquire();
    }

    private void releaseWakeLock() {

        if ( wakeLock != null ) {
            wakeLock.release();
            wakeLock = null;
        }

    }

    /**
     * Uses the application context for the Wi-Fi service and keeps the Wi-Fi radio on for the
     * download. It is paired with releaseWifiLock in the same finally block.
     */
    private void acquireWifiLock() {

        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService( Context.WIFI_SERVICE );
        wifiLock = wifi.createWifiLock( WifiManager.WIFI_MODE_FULL, "MapPackManager.wifiLock" );

        wifiLock.acquire();
    }

    private void releaseWifiLock() {

        if ( wifiLock != null ) {
            wifiLock.release();
            wifiLock = null;
        }

    }

    /**
     * Construction order matters. The URIs come first, then the custom directory choice, then the
     * block size, then the automatic set (which reads and writes the tables through those URIs),
     * and only then tileListener. A failure before the listener is built leaves available false
     * and the instance only partly set up.
     */
    public MapPackManager(Context context) {
        this.context = context;

        // Without a provider URI none of the tables can be reached, so the instance is marked
        // unavailable and nothing else is initialized.
        if( MapCacheContentProvider.CONTENT_URI == null ) {
            Log.i( "MPM", "CONTENT_URI is null!!" );
            available = false;
            return;
        }

        packUri			= Uri.withAppendedPath( MapCacheContentProvider.CONTENT_URI, "map_set" );
        packSpecsUri	= Uri.withAppendedPath( MapCacheContentProvider.CONTENT_URI, "map_set_specs" );
        tileUri			= Uri.withAppendedPath( MapCacheContentProvider.CONTENT_URI, "tiles" );
        autoTileUri     = Uri.withAppendedPath( MapCacheContentProvider.CONTENT_URI, "autotiles");

        mNotificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );

        // Runs before the maps directory is first used, so later path lookups see the chosen
        // directory.
        locateCustomMapPacks();

        // determine the block size used on the current file system
        StatFs fs = new StatFs( Environment.getExternalStorageDirectory().getAbsolutePath() );
        // getBlockSize is the older int-returning StatFs accessor. With a block size of 4096, for
        // example, a 5000-byte tile is recorded as 8192 bytes.
        blockSize = fs.getBlockSize();

        Log.i( "MPM", "block size = " + blockSize );

        try {
            // Reconciles the automatic tile set id between the preferences and the pack table; a
            // SQLiteException here disables the manager.
            initializeAutomaticCacheTiles();
        } catch (SQLiteException e) {
            available = false;

            Log.w( "MPM", "Error initializing auto cache", e );

            // Only the first failure shows a toast; the flag stays set until a later construction
            // reaches its end.
            if( !initErrorShown ) {
                initErrorShown = true;
                WelvavexBaseApplication.getInstance().toast( e.getMessage(), Toast.LENGTH_LONG );
            }

            return;
        }

        // Receives the outcome of every GetTile. On success it stores the tile and releases the
        // call's permit. On failure it either queues a retry that keeps the permit or releases the
        // permit, depending on the kind of error.
        tileListener = new RestAPISuccessFailureListener() {

            public void onRestAPIMethodCallSuccess( RestAPIMethod method ) {

                // A success ends any retry round and clears the network error count, so back-off
                // for the next failure starts again at one second.
                networkErrorCount = 0;
                retryStarted.set( false );

                boolean retry = false;

                GetTile methodCall = (GetTile) method;
                String quadkey = methodCall.getQuadKey();
                char mapType = methodCall.getMapType();
                String mimeType = methodCall.getMimeType();
                byte[] imageData = methodCall.getTileData();
                boolean cacheIt = methodCall.cacheTile();

                // The write is repeated with the same tile data until it succeeds, until repeated
                // store errors abort the pack, or until the user cancels.
                do {
                    FileOutputStream fos = null;
                    try {
                        com.welvavex.mobile.ui.mapping.MapTile mapTile = new com.welvavex.mobile.ui.mapping.MapTile( mapType, quadkey );
                        File file = null;

                        // When the tile must not be cached, every row for this quadkey and type is
                        // marked with TILE_UNAVAILABLE instead of a path, and no file is written.
                        if ( cacheIt == false ) {
                            updateTile(quadkey, mapType, TILE_UNAVAILABLE, null, 0 );
                        }
                        else {
                            // The file goes into the directory computed for the quadkey under the
                            // maps directory and is named from quadkey and type. The serialized
                            // MapTile is written and flushed before the rows are updated, so a
                            // write that throws leaves the rows untouched.
                            String filePath = WelvavexTileWriter.getTilePath( quadkey, MapCacheContentProvider.getWelvavexMapsDir( context ).getAbsolutePath() );
                            file = new File( filePath, TileSystem.GetTileName( quadkey, mapType ) );
                            mapTile.imgData = imageData;
                            fos = new FileOutputStream( file, false );
                            fos.write( mapTile.serialize(true) );
                            fos.flush();
                            updateTile( quadkey, mapType, file.getAbsolutePath(), mimeType, imageData.length );
                        }
                        retry = false;

                        // Counted from several threads. The progress notification and broadcast go
                        // out when the count hits a multiple of 50, e.g. 50 and 100.
                        tilesDownloaded++;

                        if ( (tilesDownloaded % NUM_TILES_DOWNLOADED_PER_BROADCAST_MSG) == 0 ) {
                            updateTileProgress();
                            Intent intent = new Intent( "com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED" );
                            intent.putExtra( "extra_pack_id", currentlyDownloadedPackId );
                            intent.putExtra( "extra_pack_tile_downloaded", true);
                            LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );
                        }
                    }
                    catch ( Throwable t ) {
                        Log.e( "MPM::CON", "Caught when trying to save the tile data: " + t.toString() );

                        // A store failure, on the file or the database, retries the write. After
                        // MAX_STORE_ERRORS + 1 = 3 failures the whole pack is aborted and the loop
                        // ends.
                        retry = true;
                        storeErrorCount++;

                        if ( storeErrorCount > MAX_STORE_ERRORS ) {
                            abortDownload = true;
                        }

                    }
                    finally {
                        if ( fos != null ) {
                            try {
                                fos.close();
                            }
                            catch ( Throwable t ) {

                            }
                        }
                    }

                } while ( retry == true && abortDownload == false && cancelDownload == false );

                // One tile succeeding starts every queued retry on its own thread; if the pack was
                // stopped, the queued retries are dropped and their permits released instead.
                conditionallyStartAllPendingRetries();

                // Releases the permit this call has held since downloadMapPack started it,
                // including any time it spent in the retry queue.
                semaphore.release();
            }

            // Three outcomes. Network errors are retried with back-off until the count passes
            // MAX_NETWORK_ERRORS. Authorization errors abort the pack. Any other error drops the
            // tile and releases its permit.
            public void onRestAPIMethodCallFailure( RestAPIMethod method, Exception exception ) {

                if ( exception instanceof WelvavexNetworkException ) {

                    // Failures are counted only once a retry round is running. The burst of
                    // failures from downloads that were in flight when the network dropped
                    // therefore does not count against the limit.
                    if ( retryStarted.get() == true ) {
                        networkErrorCount++;
                    }

                    // After 7 counted failures the pack is aborted. Queued retries are discarded
                    // together with their permits, and this call's own permit is released.
                    if ( networkErrorCount > MAX_NETWORK_ERRORS ) {
                        abortDownload = true;

                        abortAllPendingRetries();
                        semaphore.release();
                    }
                    else {

                        Log.w( "MPM", "Network error occured downloading a tile. Trying again...", exception );

                        final GetTile getTileMethod = (GetTile) method;

                        // Reset so the same GetTile object can be executed again; it keeps its
                        // permit while queued.
                        getTileMethod.reset();

                        // After queuing, the round starts only when the queue size equals the
                        // permits in use, meaning no download is still in flight; e.g. with 8
                        // permits, 3 queued retries and 5 free permits. Until then, each failing
                        // thread just adds its call and leaves, and the last one to report starts
                        // the round.
                        synchronized ( downloadRetryQueue ) {
                            // add the retry task to the queue
                            downloadRetryQueue.addElement( getTileMethod );

                            // start them all only after ALL threads waiting on the network have finished
                            if ( (semaphore.availablePermits()) == (MAX_ACTIVE_THREADS - downloadRetryQueue.size()) ) {

                                // The first round after a success starts the count at 1. Later
                                // rounds keep the count that failures raised at the top of this
                                // method.
                                if ( retryStarted.compareAndSet( false, true ) == true ) {
                                    networkErrorCount = 1;
                                }

                                // Back-off is 4^(count-1) seconds: 1 s for count 1, 4 s for 2, 16
                                // s for 3, and up to 4096 s for 7. The sleep holds the retry queue
                                // lock, so other failing threads wait behind it.
                                try {
                                    // back off exponentially before retrying
                                    Thread.sleep( (long) Math.pow( 4, networkErrorCount - 1 ) * 1000 );

                                    // If the pack was stopped during the sleep, the queued retries
                                    // are dropped and their permits returned instead of being
                                    // restarted.
                                    if ( abortDownload == true || cancelDownload == true ) {
                                        abortAllPendingRetries();
                                    }
                                    // make sure that more threads, waiting so long on the the lock cannot dismantle the downloadRetryQueue
                                    else {

                                        try {

                                            // Only the first queued retry is started here. If it
                                            // succeeds, the success handler starts the rest; if it
                                            // fails, the next round backs off longer.
                                            if ( downloadRetryQueue.isEmpty() == false ) {
                                                final GetTile methodCall = downloadRetryQueue.remove( 0 );
                                                new Thread( new Runnable() {

                                                    public void run() {

                                                        if ( methodCall != null ) {
                                                            methodCall.execute( false );
                                                        }
                                                    }
                                                } ).start();
                                            }
                                        }
                                        catch ( IndexOutOfBoundsException e ) {

                                            Log.w( "MPM", "Error retrying getting a tile: " + e );
                                        }
                                    }
                                }
                                catch ( InterruptedException e ) {

                                    // the thread waiting has just been cancelled or interrupted

                                }
                                catch ( IndexOutOfBoundsException e ) {

                                    Log.w( "MPM", "onRestAPIMethodCallFailure > Error retrying a tile download: " + e );
                                }
                            }
                        }
                    }
                }
                else if ( exception instanceof NotAuthorizedException ) {
                    // An authorization failure aborts the pack at once without retrying. Queued
                    // retries are discarded with their permits, and this call's permit is
                    // released.
                    abortDownload = true;
                    abortAllPendingRetries();
                    semaphore.release();
                }
                else {

                    // Any other error drops this tile without a retry. Like a success, it still
                    // ends a retry round and starts the queued retries.
                    retryStarted.set( false );

                    conditionallyStartAllPendingRetries();

                    semaphore.release();
                }
            }

        };

        // Reached only when the manager is fully initialized, so a later failed construction can
        // show its toast again.
        initErrorShown = false;
    }

    /**
     * Below API level 19, the first folder that Utils.Files.parseFolders finds under the given
     * folder name becomes the custom maps directory. When none is found, and on every newer API
     * level, the custom directory is set to null.
     */
    protected void locateCustomMapPacks() {

        // if the version is 19 or more we disable the custom path of the MapPacks
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            ArrayList<File> map_packs = Utils.Files.parseFolders( context, "WelvavexMapPacks" );

            if ( (map_packs != null) && (map_packs.size() > 0) ) {
                MapCacheContentProvider.setCustomWelvavexMapsDir( map_packs.get( 0 ).getAbsolutePath(), context );
            }
            else {
                MapCacheContentProvider.setCustomWelvavexMapsDir( null, context );
            }
        }
        else {
            MapCacheContentProvider.setCustomWelvavexMapsDir( null, context );
        }
    }

    /**
     * Empties the retry queue under its lock and releases one permit per dropped call, because
     * each queued call still held the permit it took in downloadMapPack.
     */
    private void abortAllPendingRetries() {

        synchronized ( downloadRetryQueue ) {
            while ( downloadRetryQueue.isEmpty() == false ) {

                try {
                    downloadRetryQueue.removeElementAt( 0 );
                    semaphore.release();
                }
                catch ( IndexOutOfBoundsException e ) {

                    Log.w( "MPM", "Error aborting all pending retries: " + e );
                }
            }
        }
    }

    /**
     * Drains the retry queue. Each call is started on a new thread and keeps its permit; when the
     * pack is aborted or canceled, the call is dropped and its permit released, so
     * downloadMapPack's final acquire of all permits can finish.
     */
    private void conditionallyStartAllPendingRetries() {

        synchronized ( downloadRetryQueue ) {
            while ( downloadRetryQueue.isEmpty() == false ) {

                try {
                    final GetTile methodCall = downloadRetryQueue.remove( 0 );

                    // the retry queue contains the tile downloads which will be lost
                    // if at the time of restarting the download the abort is true
                    if ( abortDownload || cancelDownload ) {
                        semaphore.release();
                    }
                    else {

                        new Thread( new Runnable() {

                            public void run() {
                                methodCall.execute( false );
                            }
                        } ).start();
                    }
                }
                catch ( IndexOutOfBoundsException e ) {
                    Log.w( "MPM", "Error retrying all pending retries: " + e );
                }
            }
        }
    }

    public boolean isAvailable() {
        return this.available;
    }

    /**
     * Makes the automatic set in the pack table agree with pref_automatic_cache_set_id. No
     * preference and no DB set: a set is created. No preference but a DB set: that id is adopted.
     * Preference but no DB set: a set is created. Equal ids: the method returns at once. Different
     * ids: the DB set is replaced. Every path that stores an id then registers the tile directory
     * on a background thread.
     */
    protected void initializeAutomaticCacheTiles() {

        SharedPreferences prefs			= PreferenceManager.getDefaultSharedPreferences( context );
        int prefsCacheSetId = prefs.getInt( "pref_automatic_cache_set_id", -1 ); // Automatic cache set id from shared preferences
        int dbID = -1; // Automatic cache set id from the map tile DB

        int automaticCacheId;
        if( prefsCacheSetId == -1 ) { // No id stored in the preferences yet. Take the tileset id from the DB if it exists

            dbID = getAutomaticCacheIdFromDB();
            if( dbID == -1 ) {
                ContentValues mapTileValues = new ContentValues();
                mapTileValues.put( "name", AUTOMATIC_TILE_SET_NAME );
                mapTileValues.put( "flags", getFlag( MapSet.FLAG_SET_TBL_AUTOMATIC ) );
                // The insert URI ends with the new row id, e.g. a URI ending in map_set/12 gives
                // 12.
                automaticCacheId = Integer.parseInt( context.getContentResolver().insert( packUri, mapTileValues ).getLastPathSegment() );

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt( "pref_automatic_cache_set_id", automaticCacheId );
                editor.commit();
            } else {

                // An existing set whose id was missing from the preferences is adopted, and its
                // tile rows are deleted while the set row is kept.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt( "pref_automatic_cache_set_id", dbID );
                editor.commit();

                // Delete the tiles of the existing automatic tileset
                context.getContentResolver().delete(tileUri, "set_id =? ", new String[] {""+dbID});

                automaticCacheId = dbID;
            }
        } else {

            // Do a sanity check here to make sure that the tileset is valid. Otherwise create a new one.
            dbID = getAutomaticCacheIdFromDB();
            if( dbID == -1 ) {
                ContentValues mapTileValues = new ContentValues();
                mapTileValues.put( "name", AUTOMATIC_TILE_SET_NAME );
                mapTileValues.put( "flags", getFlag( MapSet.FLAG_SET_TBL_AUTOMATIC ) );
                automaticCacheId = Integer.parseInt( context.getContentResolver().insert( packUri, mapTileValues ).getLastPathSegment() );

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt( "pref_automatic_cache_set_id", automaticCacheId );
                editor.commit();
            } else {
                // If the ids are the same we are good else... corrupted data
                if( prefsCacheSetId == dbID ) {
                    // Equal ids return here, before the background registration below, so that
                    // registration runs only when a set was created or adopted.
                    Debug.debugWrite("initializeAutomaticCacheTiles look good!");
                    return;

                } else { // Recreate the automatic tileset
                    // Ids that disagree mean the stored state is inconsistent. The set found in
                    // the DB is removed together with its tile rows and replaced by a new one
                    // whose id is stored.
                    Debug.debugWrite("initializeAutomaticCacheTilesMismatched IDS pre_automatic_cache_set_id="+prefsCacheSetId+" dbID="+dbID);
                    context.getContentResolver().delete(tileUri, "set_id =? ", new String[] {""+dbID});
                    context.getContentResolver().delete( packUri, "_id=" + dbID, null );

                    ContentValues mapTileValues = new ContentValues();
                    mapTileValues.put( "name", AUTOMATIC_TILE_SET_NAME );
                    mapTileValues.put( "flags", getFlag( MapSet.FLAG_SET_TBL_AUTOMATIC ) );
                    automaticCacheId = Integer.parseInt( context.getContentResolver().insert( packUri, mapTileValues ).getLastPathSegment() );

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt( "pref_automatic_cache_set_id", automaticCacheId );
                    editor.commit();
                }
            }
        }

        // Final copy for the background thread. That thread sends MAPPACK_UPDATED every 4 seconds
        // while the autotiles insert runs, plus one last broadcast when it ends, even if it fails.
        final long cacheSetId = automaticCacheId;
        Thread t = new Thread() {
            public void run() {

                schedulePackUpdatedBroadcastWithFixDelay( cacheSetId );

                try {

                    // without map caching, limit the cache size to the used space, but at least 10MB
                    if ( !isTNP() && !PurchaseManager.getInstance().isMapCachingAvailable() ) {
                        // Example: 3 MB used gives a 10 MB (10,485,760-byte) limit, while 50 MB
                        // used keeps 50 MB. TNP packages and builds with map caching available
                        // skip this step.
                        ConfigurationManager.Maps.mapCacheSize.set( Math.max( 10 * MB_IN_BYTES, getUsedSpace() ) );
                    }

                    // Inserts the set id and the maps directory path into the provider's autotiles
                    // table.
                    ContentValues mapTileValues = new ContentValues();
                    mapTileValues.put( "set_id", "" + cacheSetId );
                    mapTileValues.put( "auto_file_path", MapCacheContentProvider.getWelvavexMapsDir( context ).getAbsolutePath() );
                    context.getContentResolver().insert(autoTileUri, mapTileValues);


                }
                finally {
                    // Runs whatever happens above, so this task's periodic broadcast is always
                    // cancelled.
                    cancelPackUpdatedBroadcast();

                    Intent intent = new Intent( "com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED" );
                    intent.putExtra( "extra_pack_id", cacheSetId );
                    LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );
                }
            }
        };
        t.start();
    }

    /**
     * Verifies if the current environment is a TNP
     * @return True if the app is TNP; false otherwise
     */
    private boolean isTNP() {
        // True when the package name contains the literal text .tnm. anywhere.
        return this.context.getPackageName().contains( ".tnm." );
    }

    /**
     * Returns the size of the "Automatic Cache"
     * @param context Context to be used to retrieve the convention for auto cache on Welvavex MapPacks
     * @return long The size of the automatic cache in bytes; 0 otherwise
     */
    public static long getAutomaticCacheUserSpace( Context context ) {
        // Measured from the files on disk rather than from tile rows. It covers the whole maps
        // directory, so pack files stored there are included.
        return getUsedSpaceFileSystem( MapCacheContentProvider.getWelvavexMapsDir( context ) );
    }

    /*
     * Calculates the size on disk of the files in the given directory, in bytes */
    public static long getUsedSpaceFileSystem( File dir ) {
        // Recursively sums each regular file's size rounded to whole blocks. A path that is not a
        // directory, or that cannot be listed, gives 0.
        long usedSpace = 0;

        if ( dir.isDirectory() ){
            File[] files = dir.listFiles();
            if ( files != null ) {
                for ( File f : files ) {
                    // recursive call if it's a directory
                    if ( f.isDirectory()) {
                        usedSpace += getUsedSpaceFileSystem( f );
                    }
                    else{
                        usedSpace += fileSizeOnDisk( f.length() );
                    }
                }
            }
        }
        return usedSpace;
    }

    /**
     * Finds pack rows whose flags have the automatic bit set. With more than one such row, all of
     * them are deleted and -1 is returned so the caller creates a fresh set; with no row, -1 is
     * returned as well.
     */
    private int getAutomaticCacheIdFromDB() {
        String [] st = { "_id" };
        int rv = -1;
        Cursor c = null;
        try {
            // The flag test is done in SQL as a bitwise AND against the mask from getFlag, which
            // is placed into the selection text.
            c = context.getContentResolver().query( packUri, st, "flags &  " + getFlag( MapSet.FLAG_SET_TBL_AUTOMATIC ) + " != 0", null, null );
            if ( c != null ) {
                if ( c.getCount() > 1 ) {
                    removeAllAutomaticCaches();
                }
                else if ( c.moveToNext() ) {
                    rv = c.getInt( c.getColumnIndex( "_id" ) );
                }
            }
        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }

        return rv;
    }

    /**
     * Deletes this app's packs one after another: each deletion is started from the previous one's
     * callback, which advances the same cursor. Once the cursor is exhausted, the automatic set is
     * re-initialized and the cursor closed, so the cursor stays open across the asynchronous
     * chain.
     */
    public void resetMapPackDB() {

        // delete all packs of this app but the automatic cache
        final long autoCacheId = getAutomaticCacheIdFromDB();
        final Cursor packCursor = context.getContentResolver().query(
                packUri,
                new String[] { "_id" },
                "app_id = ?",
                new String[] { Application.getInstance().getName() },
                null
        );

        if ( packCursor.moveToFirst() ) {
            final long mapPackId = packCursor.getLong( 0 );
            if ( mapPackId != autoCacheId ) {
                deleteMapPack(
                        mapPackId,
                        new MyCallback() {
                            @Override
                            public void onComplete( Object result, boolean success ) {

                                if ( packCursor.moveToNext() ) {
                                    final long mapPackId = packCursor.getLong( 0 );
                                    if ( mapPackId != autoCacheId ) {
                                        deleteMapPack( mapPackId, this );
                                    }
                                }
                                else {
                                    // Reached after the last pack row; re-initialization runs on
                                    // the thread of the last deletion's callback.
                                    initializeAutomaticCacheTiles();
                                    if ( packCursor != null ) {
                                        packCursor.close();
                                    }

                                }
                            }
                        }
                );
            }
            else if ( packCursor != null ) {
                packCursor.close();
            }
        }
        else if ( packCursor != null ) {
            packCursor.close();
        }
    }

    /**
     * Delete all tile and database entries belonging to the Automatic Tile Set.
     */
    public void clearAutomaticCache() {
        long setId = getAutomaticCacheIdFromDB();

        // Files shared with other sets are kept (see isUsedByOtherPacks); the set's tile rows are
        // then deleted outright rather than cleared.
        deleteTileFilesFromPack( setId, false );
        context.getContentResolver().delete(tileUri, "set_id = ?", new String[] { String.valueOf( setId ) } );


        // do not delete directory if we have map packs
        final Cursor packCursor = getMapPacksCursor();
        try {
            // A count of at most 1 means the automatic set is the only pack row, so the whole maps
            // directory is removed; with any other pack row present, the directory stays.
            if ( packCursor.getCount() <= 1 ) {
                File mapsDir = MapCacheContentProvider.getWelvavexMapsDir( context );
                if ( mapsDir != null && mapsDir.exists() ) {
                    Utils.deleteFileOrDir( mapsDir, true );
                }
            }
        }
        finally {
            packCursor.close();
        }
    }

    /**
     * Deletes only the pack rows flagged automatic; their tile rows are left in place, and callers
     * such as initializeAutomaticCacheTiles delete tiles by set id where they need to.
     */
    private void removeAllAutomaticCaches() {
        int delCount = context.getContentResolver().delete( packUri, "flags &  " + getFlag( MapSet.FLAG_SET_TBL_AUTOMATIC ) + " != 0", null );
        Debug.debugWrite("removeAllAutomaticCaches delCount=" + delCount);
    }

    /**
     * Turns a bit index into its mask, e.g. bit 3 gives 8; the value passes through floating point
     * before the cast.
     */
    public static final int getFlag(int bit) {
        return (int) MathUtil.pow(2.0, bit);
    }

    /**
     * Round up the file size to the file system block size
     */
    private static long fileSizeOnDisk( long length ) {

        // Zero bytes take no block. Otherwise the result is length / blockSize + 1 whole blocks;
        // e.g. 5000 bytes with 4096-byte blocks gives 1 + 1 = 2 blocks, or 8192 bytes.
        if ( length == 0 )
            return 0;

        long numBlocks = length / blockSize + 1;

        return numBlocks * blockSize;
    }

    //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

    private char getMapType( String fileName ) {
        // Tile file names start with the map type character followed by the quadkey, e.g. a0231
        // splits into type a and quadkey 0231. insertTile relies on this split.
        return fileName.charAt( 0 );
    }

    private String getQuadKey( String fileName ) {
        return fileName.substring( 1 );
    }

    //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

    /**
     * @param boundingQuad 4 GeoPoints, top-left, top-right, bottom-right, and bottom-left
     */
    public long[] getEstimatedTileCountAndSize( GeoPoint[] boundingQuad, char[] mapTypes, int[] minZoom, int[] maxZoom ) {

        // For each type, TileSystem estimates the tile count from the first three corners over
        // that type's zoom range, and the count times the type's nominal size is added. E.g. 1000
        // tiles of a 16 KB type add 1000 to the count and 16,384,000 to the size. The three arrays
        // are read at the same index.
        long[] tileCountAndSize = new long[2]; //1st element is count, 2nd element is size

        for ( int i = 0; i < mapTypes.length; ++i ) {

            int numTiles = TileSystem.getTileCountEstimate(
                    boundingQuad[0].getLatitude(),
                    boundingQuad[0].getLongitude(),
                    boundingQuad[1].getLatitude(),
                    boundingQuad[1].getLongitude(),
                    boundingQuad[2].getLatitude(),
                    boundingQuad[2].getLongitude(),
                    maxZoom[i],
                    minZoom[i]
            );

            tileCountAndSize[0] += numTiles;

            tileCountAndSize[1] += numTiles * tileSizes.get( mapTypes[i] );
        }

        return tileCountAndSize;
    }

    /**
     * @param boundingQuad 4 GeoPoints, top-left, top-right, bottom-right, and bottom-left
     */
    public long[] getEstimatedTileCountAndSize(
            GeoPoint[] boundingQuad,
            final Vector<Character> mapTypes,
            Hashtable<Character, Integer> minZoom,
            Hashtable<Character, Integer> maxZoom ) {

        // Same as the array version, with zoom ranges looked up per type. Each type in mapTypes
        // needs entries in both tables, since unboxing a missing entry throws.
        long[] tileCountAndSize = new long[2]; //1st element is count, 2nd element is size

        for ( int i = 0; i < mapTypes.size(); ++i ) {
            char mapType = mapTypes.get( i );
            int numTiles = TileSystem.getTileCountEstimate(
                    boundingQuad[0].getLatitude(),
                    boundingQuad[0].getLongitude(),
                    boundingQuad[1].getLatitude(),
                    boundingQuad[1].getLongitude(),
                    boundingQuad[2].getLatitude(),
                    boundingQuad[2].getLongitude(),
                    maxZoom.get( mapType ),
                    minZoom.get( mapType )
            );

            tileCountAndSize[0] += numTiles;

            tileCountAndSize[1] += numTiles * tileSizes.get( mapType );
        }

        return tileCountAndSize;
    }

    public long[] getActualTileCountAndSize( GeoPoint[] boundingQuad, char[] mapTypes, int[] minZoom, int[] maxZoom) {

        // Counts tiles exactly by building a TileRectangle from all four corners for each type,
        // instead of using the three-corner estimate; sizes still use the nominal per-type values.
        long[] tileCountAndSize = new long[2]; //1st element is count, 2nd element is size

        for ( int i = 0; i < mapTypes.length; ++i ) {

            long numTiles = new TileRectangle(
                    boundingQuad[0].getLatitude(),
                    boundingQuad[0].getLongitude(),
                    boundingQuad[1].getLatitude(),
                    boundingQuad[1].getLongitude(),
                    boundingQuad[2].getLatitude(),
                    boundingQuad[2].getLongitude(),
                    boundingQuad[3].getLatitude(),
                    boundingQuad[3].getLongitude(),
                    maxZoom[i],
                    minZoom[i]
            ).size();


            tileCountAndSize[0] += numTiles;

            tileCountAndSize[1] += numTiles * tileSizes.get( mapTypes[i] );
        }

        return tileCountAndSize;
    }

    /**
     * @param boundingQuad 4 GeoPoints, top-left, top-right, bottom-right, and bottom-left
     */
    public void getMapPack( final String title, int tripId, GeoPoint[] boundingQuad, char[] mapTypes, int[] minZoom, int[] maxZoom ) {

        // The pack rows are written synchronously. The download is queued only after a server sync
        // finishes, or is skipped because one is already running, so the new pack without a server
        // id can be sent to the server by that sync first.
        final MapSet mapPack = createMapPack( title, tripId, boundingQuad, mapTypes, minZoom, maxZoom );

        // add to the DB first before starting to download the pack
        {
            syncMapPacks(
                    true,
                    new Runnable() {

                        @Override
                        public void run() {
                            // cannot add the same pack to the download queue twice

                            if ( packInDownloadQueue( mapPack.getId() ) == false ) {
                                // The pack goes to the front of the queue. If nothing is
                                // downloading, downloadMapPack runs on the sync callback's thread
                                // and blocks it until this pack and any later queued packs are
                                // done; otherwise only a pending notification is shown.
                                downloadQueue.insertElementAt( mapPack, 0 );
                                if ( downloadInProgress == false ) {
                                    downloadMapPack( mapPack );
                                }
                                else {
                                    showPackNotification(mapPack.getId(), title );
                                }
                            }

                        }
                    }
            );
        }
    }

    /**
     * Queues an existing pack, optionally renaming it first and broadcasting the change.
     * forceDownloadNewTile makes downloadMapPack skip reusing tiles from other sets. A pack that
     * is already queued or still being created is left alone.
     */
    public void getMapPack( long packId, final String title, boolean updateName, boolean forceDownloadNewTile ) {

        // update the name
        if ( updateName == true ) {

            ContentValues vals = new ContentValues( 1 );
            vals.put( "name", title );

            context.getContentResolver().update(
                    packUri,
                    vals,
                    "_id = ?",
                    new String[] { Long.valueOf( packId ).toString() }
            );

            Intent intent = new Intent( "com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED" );
            intent.putExtra( "extra_pack_id", packId );
            LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );
        }

        if ( packInDownloadQueue( packId ) == false ) {
            final MapSet mapPack = new MapSet( packId, title, forceDownloadNewTile );

            // now correctly set the id of the pack to be downloaded
            currentlyDownloadedPackId = packId;

            // When no download is in progress, the download runs on the calling thread and returns
            // only when the queue is empty; otherwise the pack waits in the queue with a pending
            // notification.
            downloadQueue.insertElementAt( mapPack, 0 );
            if ( downloadInProgress == false ) {
                downloadMapPack( mapPack );
            }
            else {
                showPackNotification( packId, title );
            }
        }
    }

    @SuppressWarnings( "deprecation" )
    public void getMapPack( final Trip trip ) {

        // An existing pack for this trip and app is reused. Otherwise one is created from the
        // trip's extents with the default types and zoom levels 1 to 16.
        long mapPackId = getPackIdForTripId( trip.getId() );

        if ( mapPackId == ID_UNINITIALIZED ) {
            final GeoPoint[] boundingBox;

            // Extents are read under the trip's read lock and copied into corner points, so the
            // lock is released before any database work. A trip with no extents gets no pack.
            int readLock = trip.readLock();
            try {
                final GeoRegion extents = trip.getExtents();

                if ( extents == null ) {
                    return;
                }

                boundingBox = new GeoPoint[] {
                        new GeoPoint( extents.getNorthBoundary(), extents.getWestBoundary() ),
                        new GeoPoint( extents.getNorthBoundary(), extents.getEastBoundary() ),
                        new GeoPoint( extents.getSouthBoundary(), extents.getEastBoundary() ),
                        new GeoPoint( extents.getSouthBoundary(), extents.getWestBoundary() ),
                };
            }
            finally {
                trip.readUnlock( readLock );
            }

            final MapSet mapPack = createMapPack(
                    trip.getName(),
                    trip.getId(),
                    boundingBox,
                    defaultPackTypes,
                    defaultMinZoomLevels,
                    defaultMaxZoomLevels
            );

            mapPackId = mapPack.getId();

        }

        // Both paths end here, without renaming and without forcing fresh downloads.
        getMapPack( mapPackId, trip.getName(), false, false );
    }

    /**
     * Create map pack entries in DB for a given bounding box and types.
     */
    public MapSet createMapPack( final String title, int tripId, GeoPoint[] boundingQuad, char[] mapTypes, int[] minZoom, int[] maxZoom ) {
        // notify that a pack download is about to start
        {
            // Three broadcasts frame the creation: a download-start notice now, MAPPACK_ADDED once
            // the row id is known, and MAPPACK_UPDATED at the end. The last one also goes out when
            // an insert throws.
            Intent intent = new Intent( "com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED" );
            intent.putExtra( "EXTRA_PACK_BOOL_DOWNLOAD_START", true );
            LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );
        }

        MapSet mapSet = new MapSet( title, boundingQuad, mapTypes, minZoom, maxZoom, true );

        ContentValues mapTileValues = new ContentValues();
        mapTileValues.put( "name", mapSet.getName() );
        // A tripId of -1 leaves trip_id unset, as syncMapPacks does for packs that come from the
        // server.
        if ( tripId != ID_UNINITIALIZED ) { // if a tripId was given, keep that reference here
            mapTileValues.put( "trip_id", tripId );
        }
        mapTileValues.put( "app_id", Application.getInstance().getName() );
        mapTileValues.put( "flags", 0 );
        // Corners are stored as integer microdegrees, e.g. 47.123456 becomes 47123456;
        // getBoundingRect reads them back the same way.
        mapTileValues.put( "lat1", (int) (boundingQuad[0].getLatitude() * 1E6) );
        mapTileValues.put( "lon1", (int) (boundingQuad[0].getLongitude() * 1E6) );
        mapTileValues.put( "lat2", (int) (boundingQuad[1].getLatitude() * 1E6) );
        mapTileValues.put( "lon2", (int) (boundingQuad[1].getLongitude() * 1E6) );
        mapTileValues.put( "lat3", (int) (boundingQuad[2].getLatitude() * 1E6) );
        mapTileValues.put( "lon3", (int) (boundingQuad[2].getLongitude() * 1E6) );
        mapTileValues.put( "lat4", (int) (boundingQuad[3].getLatitude() * 1E6) );
        mapTileValues.put( "lon4", (int) (boundingQuad[3].getLongitude() * 1E6) );

        try {
            Uri newMapPack = context.getContentResolver().insert( packUri, mapTileValues );
            String mapSetId = newMapPack.getLastPathSegment();

            // While this id is set, isBeingCreated and packInDownloadQueue report the pack, so it
            // cannot be queued before its spec rows exist.
            currentlyCreatedPackId = Long.parseLong( mapSetId );

            mapSet.setId( currentlyCreatedPackId );

            // notify that we have added a new map pack
            {
                Intent intent = new Intent( "com.welvavex.mobile.android.map.packs.MAPPACK_ADDED" );
                intent.putExtra( "extra_pack_id", currentlyCreatedPackId );
                LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );
            }

            // Adds one spec row per type with its zoom range; mapTypes, minZoom and maxZoom are
            // read at the same index.
            for ( int i = 0; i < mapTypes.length; ++i ) {
                mapTileValues.clear();
                mapTileValues.put( "set_id", mapSetId );
                mapTileValues.put( "type", String.valueOf( mapTypes[i] ) );
                mapTileValues.put( "min_zoom", minZoom[i] );
                mapTileValues.put( "max_zoom", maxZoom[i] );

                context.getContentResolver().insert( packSpecsUri, mapTileValues );
            }
        }
        finally {
            // notify that we have now a new pack entirely created
            {
                Intent intent = new Intent( "com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED" );
                intent.putExtra( "extra_pack_id", currentlyCreatedPackId );
                LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );
            }

            // Cleared even on failure, so later calls do not see a creation in progress.
            currentlyCreatedPackId = ID_UNINITIALIZED;
        }

        return mapSet;
    }

    public boolean isBeingCreated( long mapPackId ) {
        return mapPackId == currentlyCreatedPackId;
    }

    public boolean isMapPackCreationInProgress() {
        return ( currentlyCreatedPackId != ID_UNINITIALIZED );
    }

    public long getCurrentlyCreatedPackId() {
        return currentlyCreatedPackId;
    }

    /**
     * For the running pack, only a flag is set: the tile loop and the retry code stop at their
     * next check, and downloadMapPack clears the flag when the pack ends. A queued pack is removed
     * from the queue and its notification cancelled. An unknown id changes nothing.
     */
    public void cancelDownload( long mapPackId ) {

        if ( mapPackId == currentlyDownloadedPackId ) {
            // the running download checks this flag and stops
            cancelDownload = true;
        }
        else {
            if ( packInDownloadQueue( mapPackId ) == true ) {
                // remove the pack from the download queue
                for ( int i = 0; i < downloadQueue.size(); ++i ) {
                    if ( downloadQueue.elementAt( i ).getId() == mapPackId ) {
                        downloadQueue.remove( i );

                        // remove the UI element for progress
                        removeNotification( mapPackId );
                        break;
                    }
                }

            }
        }

    }

    /**
     * Reports a pending cancel only for the pack that is currently downloading.
     */
    public boolean isBeingCanceled( long mapPackId ) {

        boolean result = false;

        if ( mapPackId == currentlyDownloadedPackId ) {
            result = cancelDownload;
        }

        return result;
    }

    /**
     * Runs on the caller's thread until this pack, and through downloadCompleted every later
     * queued pack, is done. It copies the tile rows into memory and then handles each row in one
     * of three ways: counts an existing file, reuses a file from another set, or takes a permit
     * and starts a GetTile on its own thread. Finally it waits for all permits, resets its state
     * and moves on to the next pack.
     */
    protected void downloadMapPack( final MapSet mapSet ) {

        downloadInProgress = true;

        currentlyDownloadedPackId = mapSet.getId();

        // The counters are per pack; they are reset here and again at the end.
        tilesDownloaded = 0;
        networkErrorCount = 0;
        storeErrorCount = 0;
        retryStarted.set( false );

        Intent intent = new Intent( "com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED" );
        intent.putExtra( "extra_pack_id", mapSet.getId() );
        intent.putExtra( "EXTRA_PACK_BOOL_DOWNLOAD_START", true );
        LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );

        Cursor c = null;

        String[] tileCols = { "_id", "quadkey", "type", "filename" };

        // all the info from the tile rows will be retrieved into these lists to avoid keeping the cursor opened
        final ArrayList<MapTileResult> mapTileTiles = new ArrayList<MapTileResult>();

        try {
            // if the tiles are in the database, but not on the file system, they will be downloaded again
            c = context.getContentResolver().query(
                    tileUri,
                    tileCols,
                    "set_id = ?",
                    new String[] { Long.toString( mapSet.getId() ) },
                    null
            );

            // Every tile row of the pack counts toward the total, whether or not its file exists;
            // e.g. 120 rows with 40 files on disk start at 0 of 120 and reach 40 without any
            // request.
            totalTiles = c.getCount();

            while ( c.moveToNext() == true ) {
                MapTileResult mapTileResult = new MapTileResult();
                mapTileResult.id = c.getLong( c.getColumnIndex( "_id" ) );
                mapTileResult.quadKey = c.getString( c.getColumnIndex( "quadkey" ) );
                mapTileResult.filename = c.getString( c.getColumnIndex( "filename" ) );
                mapTileResult.mapType = c.getString( c.getColumnIndex( "type" ) );

                mapTileTiles.add( mapTileResult );
            }
        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }

        // true when the loop was left because of an abort or a cancel
        boolean stoppedEarly = false;

        try {
            // The notification is created only for packs with tiles, and updateTileProgress does
            // nothing without it.
            if ( totalTiles > 0 ) {
                showPackNotification( mapSet.getId(), mapSet.getName() );
            }

            // Unmounted storage, or a maps directory that cannot be created, marks the pack
            // aborted before any tile, so the loop exits at once.
            abortDownload = ( ensureTileStorage() == false );

            SharedPreferences prefs			= PreferenceManager.getDefaultSharedPreferences( context );
            // The automatic set's id. Reuse lookups delete that set's rows whose files cannot be
            // read.
            int cacheSetId					= prefs.getInt( "pref_automatic_cache_set_id", -1 );

            // acquiring wake lock in case user turns off the screen
            acquireWakeLock();
            acquireWifiLock();

            for ( MapTileResult mapTile : mapTileTiles ) {
                // Checked before each tile. An abort or cancel from another thread stops new
                // requests but lets running ones finish.
                if( abortDownload || cancelDownload ) {
                    stoppedEarly = true;
                    break;
                }

                String filename = mapTile.filename;

                // the tile file is already there
                if ( filename != null && filename.trim().length() > 0 && new File( filename ).exists() ) {
                    // A row whose file already exists counts as downloaded without any request.
                    tilesDownloaded++;

                    if ( (tilesDownloaded % NUM_TILES_DOWNLOADED_PER_BROADCAST_MSG) == 0 ) {
                        updateTileProgress();
                        Intent intent1 = new Intent( "com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED" );
                        intent1.putExtra( "extra_pack_id", currentlyDownloadedPackId );
                        intent1.putExtra( "extra_pack_tile_downloaded", true );
                        LocalBroadcastManager.getInstance( context ).sendBroadcast( intent1 );
                    }
                    continue;
                }

                long id         = mapTile.id;
                String quadKey  = mapTile.quadKey;
                String mapType  = mapTile.mapType;

                // Unless fresh downloads are forced, a file with the same quadkey and type from
                // another set is linked into this pack's row instead of being downloaded.
                if ( !mapSet.forceDownloadNewTile && findAndProcessReusableTile(
                        cacheSetId,
                        mapSet.getId(),
                        id,
                        quadKey,
                        mapType
                ) ) {

                    tilesDownloaded++;

                    if ( (tilesDownloaded % NUM_TILES_DOWNLOADED_PER_BROADCAST_MSG) == 0 ) {
                        updateTileProgress();
                        Intent intent1 = new Intent( "com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED" );
                        intent1.putExtra( "extra_pack_id", currentlyDownloadedPackId );
                        intent1.putExtra( "extra_pack_tile_downloaded", true );
                        LocalBroadcastManager.getInstance( context ).sendBroadcast( intent1 );
                    }
                }
                else {
                    // Blocks while eight downloads are running; the permit is later released by
                    // tileListener or by an abort path.
                    try {
                        // limit the number of concurrent tile downloads
                        semaphore.acquire();
                    }
                    catch ( InterruptedException ie ) {
                    }


                    // The flags are checked again after a possible wait for a permit. The permit
                    // just taken is returned, because no request will use it.
                    if ( abortDownload == true || cancelDownload == true ) {
                        semaphore.release();
                        stoppedEarly = true;
                        break;
                    }
                    else {
                        // Only the first character of the stored type is used. Each request runs
                        // on its own thread and reports to tileListener.
                        final GetTile tileGetter = new GetTile( tileListener, quadKey, mapType.charAt( 0 ) );
                        new Thread(
                                new Runnable() {

                                    public void run() {
                                        tileGetter.execute( false );
                                    }
                                }
                        ).start();
                    }
                }
            }

            // wait for all running downloads, i.e. get all permits
            Log.i( "MPM", "Download ends : avbl permits = " + semaphore.availablePermits() );
            // Taking all eight permits blocks until every started request, queued retries
            // included, has released its permit or been dropped.
            try {
                semaphore.acquire( MAX_ACTIVE_THREADS );
            }
            catch ( InterruptedException ie ) {
            }

            Log.i( "MPM::", "Map set " + mapSet.getName() + " download finishes - avbl permits = " + semaphore.availablePermits() );
        }
        finally {

            // releasing all locks
            releaseWakeLock();
            releaseWifiLock();

            // Last progress update. The final broadcast is skipped only when the last periodic one
            // already reported the final count; e.g. with 100 tiles, the broadcast at 100 is the
            // last one.
            updateTileProgress();
            if ( stoppedEarly || (tilesDownloaded % NUM_TILES_DOWNLOADED_PER_BROADCAST_MSG) != 0 ) {
                Intent intent2 = new Intent( "com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED" );
                intent2.putExtra( "extra_pack_id", currentlyDownloadedPackId );
                LocalBroadcastManager.getInstance( context ).sendBroadcast( intent2 );
            }

            cancelDownload = false;

            {
                // make sure we have 8 full locks before the next downloading of map packs begins

                if ( semaphore.availablePermits() > MAX_ACTIVE_THREADS ) {
                    // Returns the semaphore to exactly eight free permits. Extra permits are
                    // drained, then permits are released one at a time until eight are free; e.g.
                    // after the final acquire, eight releases go from 0 to 8.
                    semaphore.drainPermits();
                }

                while( semaphore.availablePermits() != MAX_ACTIVE_THREADS ) {
                    semaphore.release();
                }
            }

            tilesDownloaded = 0;
            networkErrorCount = 0;
            storeErrorCount = 0;
            // Reset before downloadCompleted so isBeingDownloaded is false for this pack; the next
            // pack sets it again.
            currentlyDownloadedPackId = ID_UNINITIALIZED;

            // Starts the next queued pack on this same thread, nested inside this call.
            downloadCompleted( mapSet );

            Log.i( "MPM::", "Done downloading map set " + mapSet.getName() );
        }
    }

    /**
     * Copy of one tile row, so the cursor can be closed before any download begins.
     */
    private class MapTileResult {

        long id;

        String quadKey;

        String filename;

        String mapType;
    }


    /**
     * Attempts to find a usable tile already on disk.  If one is found,
     * use it so we do not have to download the tile.
     *
     * @param cacheSetId   Basic set of cached tiles for this user.
     * @param newSetId     Pack we are currently downloading.
     * @param tileRowId    Row in the DB for the tile we are trying to download.
     * @param quadKey      Tile key.
     * @param mapType      Tile map type.
     *
     * @return True if an existing tile was re-used.
     */
    private boolean findAndProcessReusableTile(
            int cacheSetId,
            long newSetId,
            long tileRowId,
            String quadKey,
            String mapType) {
        // Looks for any row, in any set, with the same quadkey and type and a filename. Rows of
        // packs being deleted are skipped. Rows whose file cannot be read are skipped as well, and
        // deleted when they belong to the automatic set. The first readable file's path and
        // metadata are copied into the target row, linking the same file into the new pack.
        Cursor cursor = null;
        try {
            String[] tileProperties = {
                    "_id",
                    "set_id",
                    "filename",
                    "mime_type",
                    "size",
                    "timestamp",
                    "last_accessed",
                    "zoom_level"
            };
            cursor = context.getContentResolver().query(
                    tileUri,
                    tileProperties,
                    "quadkey = ? AND type = ? AND filename IS NOT NULL",
                    new String[] { quadKey, mapType },
                    null);

            if (cursor.getCount() == 0) {
                return false;
            }

            // Get file name for a tile in another pack.
            String filepath = null;
            int tile_set_col = cursor.getColumnIndex( "set_id" );
            int tile_filename_col = cursor.getColumnIndex( "filename" );
            int tile_row_col = cursor.getColumnIndex( "_id" );

            while (cursor.moveToNext()) {
                File tile = MapCacheContentProvider.getTileFileForReading(
                        cursor.getString( tile_filename_col ) );
                // Checked per row with an extra query, so a file about to be removed by a pack
                // deletion is not linked.
                if ( isDeleting( cursor.getInt( tile_set_col ) ) ) {
                    continue;
                }

                if ( tile == null ) {
                    // Delete the row for this tile if the file does not exist
                    if ( cursor.getInt( tile_set_col ) == cacheSetId ) {
                        deleteTileRecord( cursor.getLong( tile_row_col ) );
                    }
                    continue;
                }

                filepath = tile.getAbsolutePath();
                break;
            }

            if (filepath == null) {
                return false;
            }

            // Duplicate DB information for that tile.
            cursor.moveToPosition(cursor.getPosition());
            // The cursor is still on the row that supplied filepath, because the loop broke there.
            int file_type_col = cursor.getColumnIndex( "mime_type" );
            int file_size_col = cursor.getColumnIndex( "size" );
            int timestamp_col = cursor.getColumnIndex( "timestamp" );
            int last_accessed_col = cursor.getColumnIndex( "last_accessed" );
            int zoom_col = cursor.getColumnIndex( "zoom_level" );

            // Update the database.
            ContentValues mapTileValues = new ContentValues( 9 );
            mapTileValues.put( "set_id", newSetId );
            mapTileValues.put( "quadkey", quadKey );
            mapTileValues.put( "type", mapType );
            mapTileValues.put( "filename", filepath );

            String mime_type = cursor.getString( file_type_col );
            if ( mime_type != null ) {
                mapTileValues.put( "mime_type", mime_type );
            }
            else {
                mapTileValues.putNull( "mime_type" );
            }

            mapTileValues.put( "size", cursor.getInt( file_size_col ) );
            mapTileValues.put( "timestamp", cursor.getLong( timestamp_col ) );
            mapTileValues.put( "last_accessed", cursor.getLong( last_accessed_col ) );
            mapTileValues.put( "zoom_level", cursor.getInt( zoom_col ));

            // Only the target row, found by its id, is overwritten.
            context.getContentResolver().update(
                    tileUri,
                    mapTileValues,
                    "_id = ?",
                    new String[] { Long.valueOf( tileRowId ).toString() });
            return true;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Determine if map pack is marked for delete.
     * @param packId
     * @return true if the pack has only been partially deleted and is still in the process of being deleted.
     */
    private final boolean isDeleting( long packId ) {
        // Reads the pack's flags; a missing pack has flags 0 and so counts as not deleting.
        return ( getMapPackFlags( packId ) & getFlag( MapSet.FLAG_DELETING ) ) != 0;
    }

    //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

    public boolean isBeingDownloaded( long mapPackId ) {
        return mapPackId == currentlyDownloadedPackId;
    }

    public boolean isMapPackDownloadInProgress() {
        return downloadInProgress;
    }

    public long getCurrentlyDownloadedPackId() {
        return currentlyDownloadedPackId;
    }

    //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

    protected void downloadCompleted( Object mapPack ) {

        // Removes the finished pack by identity and starts the oldest remaining one, the last
        // element, since new packs are inserted at the front. An empty queue ends the download
        // state.
        downloadQueue.remove( mapPack );
        if ( downloadQueue.isEmpty() == false ) {
            downloadMapPack( downloadQueue.lastElement() );
        }
        else {
            downloadInProgress = false;
        }
    }

    //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    @SuppressWarnings( "deprecation" )
    protected NotificationCompat.Builder getPackNotificationBuilder( String title ) {

        // Casts the context to OutdoorsApplication, so the manager must be built with that
        // application context. Tapping the notification opens the maps activity as a launcher
        // start.
        Intent intent = new Intent( context, ((OutdoorsApplication) context).getMobileMapsActivityClass() );
        intent.setAction( Intent.ACTION_MAIN );
        intent.addCategory( Intent.CATEGORY_LAUNCHER );
        PendingIntent pintent = PendingIntent.getActivity( context, 0, intent, PendingIntent.FLAG_IMMUTABLE );

        // Starts as a pending notice; updateTileProgress later replaces the text with progress.
        NotificationCompat.Builder builder = NotificationHelper.getInstance( context ).getNetificationBuilder( "map_pack_downloads" );
        builder.setTicker( context.getString( R.string.downloading_tiles ) )
               .setContentTitle( title )
               .setContentText( context.getString( R.string.download_pending ) )
               .setContentIntent( pintent );

        return builder;
    }

    protected void showPackNotification( long id, String title ) {
        notificationBuilder = getPackNotificationBuilder( title );
        // The notification id is the pack id plus the map pack base id, so pack 12 uses base + 12.
        // updateTileProgress and removeNotification compute the same sum.
        mNotificationManager.notify( (int) id + Constants.NotificationID.NOTIFICATION_BASE_ID_MAP_PACK, notificationBuilder.getNotification() );
    }

    /**
     * Rewrites the shared builder for the running pack with one of three texts. After an abort,
     * the error text depends on which limit was exceeded. After a cancel, a canceled text is
     * shown. Otherwise progress and a percentage are shown, switching to a completed text once
     * every tile is counted.
     */
    protected void updateTileProgress() {

        if ( notificationBuilder == null ) {
            return;
        }

        if ( abortDownload == true ) {
            String text;

            if ( networkErrorCount > MAX_NETWORK_ERRORS ) {
                text = context.getString( R.string.error_download_tiles_network );
            }
            else if ( storeErrorCount > MAX_STORE_ERRORS ) {
                text = context.getString( R.string.error_download_tiles_store );
            }
            else {
                text = context.getString( R.string.error_download_tiles );
            }
            notificationBuilder.setContentText( text );
            notificationBuilder.setTicker( text );
            notificationBuilder.setProgress( 0, 0, false );
            notificationBuilder.setOngoing( false );
            notificationBuilder.setWhen( System.currentTimeMillis() );
        }
        else if ( cancelDownload == true ) {

            String msg = context.getString( (R.string.download_tiles_canceled ) );
            notificationBuilder.setContentText( msg );
            notificationBuilder.setTicker( msg );
            notificationBuilder.setProgress( 0, 0, false );
            notificationBuilder.setOngoing( false );
            notificationBuilder.setWhen( System.currentTimeMillis() );
        }
        else {
            String text = context.getString( R.string.downloading_tiles );
            notificationBuilder.setContentText( text );
            notificationBuilder.setProgress( totalTiles, tilesDownloaded, false );
            // The percentage truncates, e.g. 37 of 120 tiles shows 30%.
            notificationBuilder.setContentInfo( (int) (((double) tilesDownloaded) * 100.0 / (double) totalTiles) + "%" );

            if ( tilesDownloaded >= totalTiles ) {
                String finalText = context.getString( R.string.download_completed );
                notificationBuilder.setContentText( finalText );
                notificationBuilder.setTicker( finalText );
                notificationBuilder.setProgress( 0, 0, false );
                notificationBuilder.setOngoing( false );
                notificationBuilder.setWhen( System.currentTimeMillis() );
            }
        }

        // Uses currentlyDownloadedPackId, so it must run before that field is reset at the end of
        // a download.
        mNotificationManager.notify( (int) currentlyDownloadedPackId + Constants.NotificationID.NOTIFICATION_BASE_ID_MAP_PACK, this.notificationBuilder.getNotification() );
    }

    private void removeNotification( long mapPackId ) {
        // Cancels the same id that showPackNotification used.
        mNotificationManager.cancel( (int) mapPackId + Constants.NotificationID.NOTIFICATION_BASE_ID_MAP_PACK );
    }

    //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

    @SuppressWarnings( "unused" )
    public boolean tripInDownloadQueue( int tripId ) {

        // A trip with no pack for this app is never reported as queued.
        long mapPackId = getPackIdForTripId( tripId );

        if ( mapPackId == ID_UNINITIALIZED ) {
            return false;
        }

        return packInDownloadQueue( mapPackId );
    }

    //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

    public boolean packInDownloadQueue( long packId ) {

        // A pack still being written by createMapPack counts as queued, so getMapPack and
        // deleteMapPackForTrip leave it alone.
        if ( isBeingCreated( packId ) == true ) {
            return true;
        }

        boolean result = false;

        for ( int i = 0; i < downloadQueue.size(); ++i ) {
            if ( downloadQueue.elementAt( i ).getId() == packId ) {
                result = true;
            }
        }

        return result;
    }

    //-------------------------------------------------------------------------

    public boolean ensureTileStorage() {

        // Fails when external storage is not mounted, or when the maps directory is missing and
        // cannot be created; an existing directory gives true.
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) == false  ) {
            return false;
        }

        File mapDir = MapCacheContentProvider.getWelvavexMapsDir( context );

        if ( mapDir.exists() == false ) {
            if ( mapDir.mkdirs() == false ) {
                return false;
            }
        }

        return true;
    }

    //-------------------------------------------------------------------------

    public int getMidZoomLevel( long setId, char mapType ) {
        // Reads the quadkeys of the set's downloaded tiles of one type and returns the length of
        // the middle row's quadkey, which is its zoom level since each quadkey digit is one level.
        // E.g. 9 rows use row 4, a single row is used directly, and no rows give -1.
        int rv = -1;
        Cursor c = null;
        try {
            String where = "set_id" +
                    " = " +
                    setId +
                    " AND " +
                    "type" +
                    " = '" +
                    mapType +
                    "' AND " +
                    "quadkey" +
                    " IS NOT NULL AND " +
                    "filename" +
                    " IS NOT NULL";

            String [] cols = { "quadkey" };

            c = context.getContentResolver().query( tileUri, cols, where, null, null );
            if ( c.getCount() > 1 ) {
                c.moveToPosition( c.getCount() / 2 );
                rv = c.getString( 0 ).length();
            }
            else if ( c.getCount() == 1 ) {
                c.moveToFirst();
                rv = c.getString( 0 ).length();
            }
        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }

        return rv;
    }

    public int [] getZoomLevelRange( long setId, char mapType ) {
        // Returns {min, max} zoom from the first spec row for this set and type, or null when the
        // pack has no such type.
        int[] rv = null;
        Cursor c = null;
        try {
            String where = "set_id = " + setId + " AND type = '" + mapType + "'";
            String [] cols = { "min_zoom", "max_zoom" };
            c = context.getContentResolver().query( packSpecsUri, cols, where, null, null );

            if ( c.moveToFirst() ) {
                rv = new int [] { c.getInt( 0 ), c.getInt( 1 ) };
            }
        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }
        return rv;
    }

    //-------------------------------------------------------------------------

    public GeoPoint [] getBoundingRect( long setId ) {
        // Rebuilds the four stored corners in the order createMapPack wrote them, using the
        // integer GeoPoint constructor that takes microdegrees. Returns null when the pack is
        // missing or its first corner column is null.
        GeoPoint[] gpArray = null;
        Cursor c = null;
        try {
            String whereSpec = "_id = " + setId;
            String [] cornerCols = { "lat1", "lon1",
                    "lat2", "lon2",
                    "lat3", "lon3",
                    "lat4", "lon4" };
            c = context.getContentResolver().query( packUri, cornerCols, whereSpec, null, null );
            if ( c.moveToFirst() && c.isNull( 0 ) == false ) {
                gpArray = new GeoPoint[4];
                gpArray[0] = new GeoPoint( c.getInt( 0 ), c.getInt( 1 ) );
                gpArray[1] = new GeoPoint( c.getInt( 2 ), c.getInt( 3 ) );
                gpArray[2] = new GeoPoint( c.getInt( 4 ), c.getInt( 5 ) );
                gpArray[3] = new GeoPoint( c.getInt( 6 ), c.getInt( 7 ) );
            }
        }
        finally {
            if ( c != null ){
                c.close();
            }
        }
        return gpArray;
    }

    //-------------------------------------------------------------------------
    public GeoRegion getBoundingRegion( long setId ) {
        GeoPoint [] gpArray = getBoundingRect( setId );

        return geoPointsToRegion( gpArray );
    }

    //-------------------------------------------------------------------------

    public static GeoRegion geoPointsToRegion( final GeoPoint[] gpArray ) {

        // Takes the minimum and maximum latitude and longitude over all points, starting from the
        // first point. E.g. points (47, 8) and (46, 9) give latMax 47, latMin 46, lonMax 9 and
        // lonMin 8. An empty array yields a region of zeros.
        double latMax = 0.0;
        double latMin = 0.0;
        double lonMax = 0.0;
        double lonMin = 0.0;
        for ( int i = 0; i < gpArray.length; i++ ) {

            GeoPoint gp = gpArray[i];
            double lat = gp.getLatitude();
            double lon = gp.getLongitude();
            if ( i == 0 ) {
                latMax = lat;
                latMin = lat;
                lonMax = lon;
                lonMin = lon;
            }
            else {
                latMax = Math.max( latMax, lat );
                latMin = Math.min( latMin, lat );
                lonMax = Math.max( lonMax, lon );
                lonMin = Math.min( lonMin, lon );
            }
        }
        return new GeoRegion( latMax, latMin, lonMax, lonMin );
    }

    //-------------------------------------------------------------------------

    public static GeoPoint[] geoRegionToGeoPoints( final GeoRegion region ) {

        // Builds the corners in the order top-left, top-right, bottom-right, bottom-left that
        // createMapPack and the estimates expect.
        GeoPoint[] gpArray = new GeoPoint[4];

        gpArray[0] = new GeoPoint( region.getNorthBoundary(), region.getWestBoundary() );
        gpArray[1] = new GeoPoint( region.getNorthBoundary(), region.getEastBoundary() );
        gpArray[2] = new GeoPoint( region.getSouthBoundary(), region.getEastBoundary() );
        gpArray[3] = new GeoPoint( region.getSouthBoundary(), region.getWestBoundary() );

        return gpArray;
    }

    //-------------------------------------------------------------------------

    public char[] getMapTypes( long setId ) {

        // Returns one character per spec row of the set, the first character of each stored type;
        // no rows give an empty array.
        char[] mapTypes = new char[0];
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    packSpecsUri,
                    new String[] { "type" },
                    "set_id = " + setId,
                    null,
                    null
            );
            if ( c.getCount() > 0 ) {
                mapTypes = new char[c.getCount()];
            }
            int count = 0;
            while ( c.moveToNext() ) {
                mapTypes[count] = c.getString( 0 ).charAt( 0 );
                count++;
            }
        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }

        return mapTypes;
    }

    //-------------------------------------------------------------------------

    public boolean mapPackExists( int tripId ) {
        return ( getPackIdForTripId( tripId ) != ID_UNINITIALIZED );
    }

    //-------------------------------------------------------------------------

    public long getPackSizeEstimate( Trip trip ) {

        // Estimates the bytes of a default pack for the trip, using the same corners, types and
        // zoom levels that getMapPack(Trip) would use; the extents are read under the trip's read
        // lock.
        int readLock = trip.readLock();

        final GeoPoint[] boundingBox;

        try {
            final GeoRegion extents = trip.getExtents();

            boundingBox = new GeoPoint[] {
                    new GeoPoint( extents.getNorthBoundary(), extents.getWestBoundary() ),
                    new GeoPoint( extents.getNorthBoundary(), extents.getEastBoundary() ),
                    new GeoPoint( extents.getSouthBoundary(), extents.getEastBoundary() ),
                    new GeoPoint( extents.getSouthBoundary(), extents.getWestBoundary() ),
            };
        }
        finally {
            trip.readUnlock( readLock );
        }


        long[] tileCountAndSize =
                getEstimatedTileCountAndSize( boundingBox, defaultPackTypes, defaultMinZoomLevels, defaultMaxZoomLevels );

        return tileCountAndSize[1];
    }

    //-------------------------------------------------------------------------

    public long getPackSizeEstimate( int tileCount, char [] mapTypes ) {
        // Applies the same tile count to every type; e.g. 500 tiles with the default types (16 KB
        // and 25 KB) give 500 * 16,384 + 500 * 25,600 = 20,992,000 bytes.
        long size = 0;
        for ( int i = 0; i < mapTypes.length; ++i ) {
            size += tileCount * tileSizes.get( mapTypes[i] );
        }
        return size;
    }

    //-------------------------------------------------------------------------

    public long getPackIdForTripId( int tripId ) {
        // Only packs created by this app (matched on app_id) qualify. The first match is returned,
        // or ID_UNINITIALIZED when there is none.
        long mapPackId = ID_UNINITIALIZED;
        Cursor c = null;
        try {
            String [] colName = { "_id" };
            String where = "trip_id=? AND app_id=?";

            c = context.getContentResolver().query(
                    packUri,
                    colName,
                    where,
                    new String [] { "" + tripId, Application.getInstance().getName() },
                    null
            );

            if ( c.moveToFirst() ) {
                mapPackId = c.getLong( 0 );
            }
        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }

        return mapPackId;
    }

    //-------------------------------------------------------------------------

    public String getTilePathForReading( String quadKey, char mapType, long setId, boolean updateLastAccessed ) {
        // Returns the absolute path of the first row whose file MapCacheContentProvider can open
        // for reading. With a set id, the search is limited to that set's rows that have a
        // filename; without one, any set's row for the quadkey and type qualifies. When a path is
        // found and a stamp is requested, last_accessed is updated on a background thread.
        String path		= null;

        String selection	= "quadkey=? AND type=?";
        String [] args		= new String[] { quadKey, "" + mapType };
        if ( setId != ID_UNINITIALIZED ) {
            selection	+= " AND set_id=? AND filename IS NOT NULL";
            args = new String[]{ quadKey, "" + mapType, "" + setId };
        }
        String [] cols		= new String[] { "_id", "filename" };
        Cursor c			= null;

        try {
            c = context.getContentResolver().query(	tileUri,
                    cols,
                    selection,
                    args,
                    null );
            int fileNameIndex = c.getColumnIndex( "filename" );

            while(c.moveToNext()) {
                File tileRawPath = MapCacheContentProvider.getTileFileForReading( c.getString( fileNameIndex ) );
                if( tileRawPath != null ) {
                    path = tileRawPath.getAbsolutePath();
                    break;
                }
            }

        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }

        if ( ( path != null ) && ( updateLastAccessed == true ) ) { // update last access stamp
            new Thread(
                    new Runnable() {

                        public void run() {
                            // The stamp goes to every row with this quadkey and type, in all sets.
                            MapPackManager.this.updateLastAccessed( quadKey, mapType );
                        }
                    }
            ).start();
        }

        return path;
    }

    //-------------------------------------------------------------------------

    public void updateLastAccessed( String quadKey, char mapType ) {
        // SQL errors are printed and swallowed, so a failed stamp never reaches the caller.
        try {
            ContentValues values = new ContentValues();
            values.put( "last_accessed", System.currentTimeMillis() );

            context.getContentResolver().update(
                    tileUri,
                    values,
                    "quadkey = ? AND type = ?",
                    new String[] { quadKey, String.valueOf( mapType ) }
            );
        }
        catch ( SQLException e ) {
            e.printStackTrace();
        }
    }

    public void updateLastAccessedOrInsertAsNewTile(WelvavexMapTile tile, File file, String mimeType){

        try {
            // Zoom is clamped to at least 1 so the quadkey has at least one digit.
            String quadkey = TileSystem.TileXYToQuadKey( tile.x, tile.y, Math.max( tile.zoomLevel, 1 ) );

            ContentValues values = new ContentValues();
            values.put( "last_accessed", System.currentTimeMillis() );
            int rowsUpdated = context.getContentResolver().update(
                    tileUri,
                    values,
                    "quadkey = ? AND type = ?",
                    new String[] { quadkey, String.valueOf( tile.getType().getId() ) }
            );
            // No updated row means the tile was not recorded yet. It is then inserted into the
            // automatic set, with type and quadkey taken from the file's own name.
            if (rowsUpdated == 0) {
                insertTile(file,mimeType,(int)file.length());
            }

        }
        catch ( SQLException e ) {
            e.printStackTrace();
        }

    }

    //-------------------------------------------------------------------------

    public void deleteMapPackForTrip( int tripId, MyCallback callback ) {

        // Unlike getPackIdForTripId, this matches a pack for the trip from any app. The first
        // match is deleted asynchronously unless it is queued or being created. With no pack, or
        // with a queued one, the callback is not called.
        String[] cols	= { "_id" };
        Cursor c		= null;
        try {
            String where = "trip_id=?";

            c = context.getContentResolver().query(
                    packUri,
                    cols,
                    where,
                    new String[] { "" + tripId },
                    null );

            if ( c.moveToFirst() ) {
                int mapId		= c.getInt( 0 );

                // a pack in the download queue is not deleted
                if ( packInDownloadQueue( mapId ) == false ) {
                    // now delete it
                    deleteMapPack( mapId, callback );
                }
            }
        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }
    }

    /**
     * Deletes on a new thread. A pack with a server id is deleted on the server first, and locally
     * only after that succeeds; TNP apps always delete locally only. The callback gets (null,
     * false) on success and (exception, true) on failure.
     */
    public void deleteMapPack( final long mapSetId, final MyCallback callback ) {

        new Thread() {

            public void run() {
                // if a guid was found for the map pack, it is known to the server,
                // so it is deleted from the server also
                final String guid = getGUID( mapSetId );

                if ( guid != null && WelvavexBaseApplication.getInstance().isTNPApp() == false ) {

                    RestAPIMethod call = new DeleteMapPackMetadata(
                            guid,
                            new RestAPISuccessFailureListener() {

                                public void onRestAPIMethodCallSuccess( RestAPIMethod method ) {

                                    try {
                                        deleteMapPackFromLocal( mapSetId );

                                        if ( callback != null ) {
                                            callback.onComplete( null, false );
                                        }
                                    }
                                    catch ( Exception e ) {

                                        if ( callback != null ) {
                                            callback.onComplete( e, true );
                                        }
                                    }
                                }

                                public void onRestAPIMethodCallFailure( RestAPIMethod method, Exception exception ) {

                                    if ( callback != null ) {
                                        callback.onComplete( exception, true );
                                    }
                                }
                            }
                    );

                    // send delete request
                    call.execute();
                }
                else {
                    deleteMapPackFromLocal( mapSetId );

                    if ( callback != null ) {
                        callback.onComplete( null, false );
                    }
                }
            }
        }.start();
    }

    /**
     * Returns the pack's server_id. It is null for packs never sent to the server and for missing
     * packs.
     */
    private String getGUID( long mapSetId ) {

        Cursor c = context.getContentResolver().query(
                packUri,
                new String[] { "server_id" },
                "_id = ?",
                new String[] { String.valueOf( mapSetId ) },
                null
        );

        try {
            if ( c.moveToFirst() == false ) {
                return null;
            }
            else {
                return c.getString( 0 );
            }
        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }
    }

    /**
     * The deleting flag is written first, so reuse lookups and filtered pack cursors already
     * ignore this pack while its files are removed. Then unshared files are deleted, the pack row
     * is removed and MAPPACK_DELETED is sent.
     */
    private void deleteMapPackFromLocal( final long mapSetId ){
        // First mark the map pack as being deleted.
        ContentValues mapTileValues = new ContentValues( 1 );
        Flags flags                 = new Flags( getMapPackFlags( mapSetId ) );
        flags.setFlag( MapSet.FLAG_DELETING, true );
        mapTileValues.put("flags", flags.getIntegerValue());
        context.getContentResolver().update( packUri, mapTileValues, "_id = ?", new String[]{String.valueOf( mapSetId )} );

        // Delete tile files for this map
        deleteTileFilesFromPack( mapSetId, false );

        // Delete map pack from DB.
        context.getContentResolver().delete( packUri, "_id = ?", new String[] {String.valueOf(mapSetId)});

        // Remove notifications pertaining to this map
        mNotificationManager.cancel( (int) mapSetId );

        // notify that we have deleted an existing map pack
        {
            Intent intent = new Intent( "com.welvavex.mobile.android.map.packs.MAPPACK_DELETED" );
            intent.putExtra( "extra_pack_id", mapSetId );
            LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );
        }

    }

    /**
     * Get flags for the given map pack.
     * @param packId
     * @return the flags of the pack, 0 if none are set
     */
    private int getMapPackFlags( long packId ) {
        Cursor c = null;
        int flags = 0;
        try {
            c 			= context.getContentResolver().query(
                    packUri,
                    new String [] {"flags"},
                    "_id = ?",
                    new String[] { Long.valueOf( packId ).toString() },
                    null );

            if ( c.moveToFirst() && !c.isNull( 0 ) ) {
                flags = c.getInt( 0 );
            }
        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }

        return flags;
    }
    //-------------------------------------------------------------------------

    public void deleteTileFilesFromPack( long mapId, boolean alsoDeleteTileRecords ) {

        // Deletes the pack's tile files that no other set references. With alsoDeleteTileRecords,
        // the rows are kept but their file columns are set to null, so a later downloadMapPack
        // would fetch those tiles again. MAPPACK_UPDATED is sent even if the query fails.
        final String[] cols = {
                "quadkey",
                "type",
                "filename"
        };

        try {
            Cursor c = null;

            try {
                c = context.getContentResolver().query(
                        tileUri,
                        cols,
                        "set_id = ? AND filename IS NOT NULL",
                        new String[] { Long.valueOf( mapId ).toString() },
                        null
                );

                int quadKeyIndex		= c.getColumnIndex( "quadkey" );
                int typeIndex			= c.getColumnIndex( "type" );
                int fileNameIndex		= c.getColumnIndexOrThrow( "filename" );

                if(c.getCount() > 0) {
                    while ( c.moveToNext() ) {
                        String fileName			= c.getString( fileNameIndex );
                        String quadKey			= c.getString( quadKeyIndex );
                        String mapType			= c.getString( typeIndex );

                        // A file listed by another set under the same quadkey and type is left on
                        // disk.
                        if (!this.isUsedByOtherPacks( mapId, quadKey, mapType, fileName )) {
                            // only delete the tile file if it is not used by other packs
                            try {
                                File tileFile = MapCacheContentProvider.getTileFileForReading(fileName);
                                if(tileFile != null) {
                                    tileFile.delete();
                                }


                            }
                            catch( Exception e ) {
                                Log.w( "MPM", "Exception deleting file " + fileName + ". Details: " + e );
                            }
                        }
                    }
                }
            }
            catch( IllegalStateException e ) {
                e.printStackTrace();
            }
            finally {
                if ( c != null ) {
                    c.close();
                }
            }

            if (alsoDeleteTileRecords) {
                // wipe out the records of the tiles that are part of the map pack
                // (i.e. set all file names of all tiles of this map pack to null)
                ContentValues values = new ContentValues( 5 );
                values.putNull( "filename" );
                values.putNull( "mime_type" );
                values.putNull( "size" );
                values.putNull( "timestamp" );
                values.putNull( "last_accessed" );

                context.getContentResolver().update(
                        tileUri,
                        values,
                        "set_id = ?",
                        new String[] { "" + mapId }
                );
            }
        }
        finally {
            // notify that we have cleared the tiles for a potentially non-visible pack
            Intent intent = new Intent( "com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED" );
            intent.putExtra( "extra_pack_id", mapId );
            LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );
        }
    }

    /**
     * Matches rows of other sets with the same quadkey and type whose filename contains this
     * file's relative path anywhere, using GLOB wildcards on both sides, so stored paths with
     * different prefixes still match. GLOB in SQLite is case sensitive.
     */
    public boolean isUsedByOtherPacks( final long mapSetId, final String quadKey, final String mapType, final String fileName ) {

        Cursor c = null;

        try {
            c = context.getContentResolver().query(
                    tileUri,
                    new String [] { "_id" },
                    "quadkey = ? AND type = ? AND set_id != ? AND filename GLOB ?",
                    new String[] {
                            quadKey,
                            mapType,
                            Long.valueOf( mapSetId ).toString(),
                            "*" + MapCacheContentProvider.extractTileRelativePath( fileName ) + "*"
                    },
                    null
            );

            return c.getCount() > 0;
        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }
    }

    //-------------------------------------------------------------------------

    public void deleteTileRecordsFromAutoCache( final String quadKey, final String mapType ) {

        // Removes only the automatic set's rows for this tile; the files themselves are not
        // touched.
        SharedPreferences prefs	= PreferenceManager.getDefaultSharedPreferences( context );
        int automaticCacheId	= prefs.getInt( "pref_automatic_cache_set_id", -1 );

        String[] args = { quadKey, mapType, Integer.toString( automaticCacheId ) };
        context.getContentResolver().delete(
                tileUri,
                "quadkey= ? AND type= ? AND set_id = ?",
                args
        );
    }

    /**
     * Same as above, but matching the stored filename instead of quadkey and type.
     */
    public void deleteTileRecordsFromAutoCache( final String fileName ) {

        SharedPreferences prefs	= PreferenceManager.getDefaultSharedPreferences( context );
        int automaticCacheId	= prefs.getInt( "pref_automatic_cache_set_id", -1 );

        String[] args = { fileName, Integer.toString( automaticCacheId ) };
        context.getContentResolver().delete(
                tileUri,
                "filename= ? AND set_id = ?",
                args
        );
    }

    public void deleteTileRecord(long recordId ) {
        context.getContentResolver().delete( tileUri,"_id=" + recordId,null );
    }

    /**
     *
     * @return true if tiles of the types s, h or r exist that are outside of the automatic tileset
     */
    public boolean containsNonCacheableTiles() {
        SharedPreferences prefs	= PreferenceManager.getDefaultSharedPreferences( context );
        int automaticCacheId	= prefs.getInt( "pref_automatic_cache_set_id", -1 );

        String [] cols = new String[] { "_id" };
        String[] args = {
                "s",
                "h",
                "r",
                Integer.valueOf( automaticCacheId).toString() };

        Cursor c = null;

        try {
            c = context.getContentResolver().query(
                    tileUri,
                    cols,
                    "type = ? OR type = ? OR type = ? AND set_id != ?",
                    args,
                    null
            );

            return c.getCount() > 0;
        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }
    }

    //-------------------------------------------------------------------------

    public boolean containsMapType( char mapType ) {

        // Checks tile rows of every set, the automatic one included.
        String [] cols = new String [] { "_id" };
        String [] args = new String[] { "" + mapType };

        Cursor c = null;

        try {
            c = context.getContentResolver().query(
                    tileUri,
                    cols,
                    "type = ?",
                    args,
                    null
            );

            return ( c.getCount() > 0 );
        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }
    }

    /**
     * Updates every row with this quadkey and type across all sets, so a tile downloaded for one
     * pack also fills matching rows in other packs and in the automatic set. The size is rounded
     * to whole blocks, and both timestamps are set to now.
     */
    protected void updateTile( String quadKey, char mapType, String fileName, String mimeType, int sizeInBytes ) {

        ContentValues mapTileValues = new ContentValues();

        mapTileValues.put( "filename", fileName );
        mapTileValues.put( "mime_type", mimeType );
        mapTileValues.put( "size", fileSizeOnDisk( sizeInBytes ) ); // round up to next block size for file system
        long now = System.currentTimeMillis();
        mapTileValues.put( "timestamp", now );
        mapTileValues.put( "last_accessed", now );
        context.getContentResolver().update(
                tileUri,
                mapTileValues,
                "quadkey= ? AND type= ?",
                new String[] { quadKey, String.valueOf( mapType ) }
        );
    }

    /**
     * Adds a row to the automatic set only. Type and quadkey come from the file name (first
     * character, then the rest), zoom_level is the quadkey length (e.g. a0231 gives zoom 4), and
     * the MIME type is recorded as image/png. Without a stored automatic id, nothing is inserted.
     */
    protected void insertTile( File file, String mimeType, int imageSize ) {

        SharedPreferences prefs		= PreferenceManager.getDefaultSharedPreferences( context );
        int automaticCacheId		= prefs.getInt( "pref_automatic_cache_set_id", -1 );
        if ( automaticCacheId != -1 ) {
            ContentValues mapTileValues = new ContentValues();
            mapTileValues.put( "set_id", "" + automaticCacheId );

            String name = file.getName();
            String quadKey = getQuadKey( name );
            char type = getMapType( name );
            mapTileValues.put( "quadkey", quadKey );
            mapTileValues.put( "type", "" + type );
            mapTileValues.put( "filename", file.getAbsolutePath() );
            mapTileValues.put( "mime_type", "image/png" );
            mapTileValues.put( "timestamp", System.currentTimeMillis() );
            mapTileValues.put( "last_accessed", System.currentTimeMillis() );
            mapTileValues.put( "size", fileSizeOnDisk( imageSize ) );
            mapTileValues.put( "zoom_level", quadKey.length() );

            context.getContentResolver().insert( tileUri, mapTileValues );
        }
        else {
            Debug.debugWrite( "MPM Automatic Cache is not setup" );
        }

    }

    //-------------------------------------------------------------------------

    public boolean mapPackExistsInDb( int tripId ) {
        // The value is matched against the pack row's _id column.
        Cursor c = null;
        try {
            c = context.getContentResolver().query( packUri, new String [] {"_id"}, "_id="+tripId, null, null );
            if ( c != null && c.getCount() > 0 ) {
                return true;
            }
        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }

        return false;
    }

    //-------------------------------------------------------------------------

    public long getPackLastUpdated( String serverId ) {
        // Returns -1 when no pack has this server id or its last_updated is null; syncMapPacks
        // treats -1 as "not present locally".
        Cursor c = null;
        long timestamp = -1;
        try {
            c = context.getContentResolver().query(
                    packUri,
                    new String [] { "last_updated" },
                    "server_id= ?",
                    new String[] { serverId },
                    null
            );

            if ( c.moveToFirst() && !c.isNull( 0 ) ) {
                timestamp = c.getLong( 0 );
            }
        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }

        return timestamp;
    }

    //-------------------------------------------------------------------------

    public Cursor getMapPacksCursor() {
        // Returns every pack row, including packs being deleted and the automatic set; the caller
        // closes the cursor.
        return context.getContentResolver().query(
                packUri,
                new String [] { "*" },
                null,
                null,
                null
        );
    }

    //-------------------------------------------------------------------------

    public Cursor getMapPacksCursor( Vector<Integer> mapSetIds ) {

        // Builds one placeholder per id, e.g. ids 3 and 7 give _id IN (?,?) with arguments 3 and
        // 7. Packs flagged deleting are always excluded, and null ids list every non-deleting
        // pack. Results come newest id first.
        String selection;
        String[] selectionArgs	= null;

        if( mapSetIds != null ){

            selection				= "_id IN (";
            selectionArgs			= new String[mapSetIds.size()];

            for(int i = 0 ; i < mapSetIds.size() ; i++){
                selectionArgs[i]	= mapSetIds.elementAt( i ) + "";

                selection			+= (i == 0) ? "?" : ",?";
            }
            selection				+= ")";

            selection				+= " AND flags & " + MapPackManager.getFlag( MapSet.FLAG_DELETING ) + " = 0";
        }
        else{
            selection				= "flags & " + MapPackManager.getFlag( MapSet.FLAG_DELETING ) + " = 0";
        }

        return context.getContentResolver().query(
                packUri,
                new String[] {
                        "_id",
                        "name"
                },
                selection,
                selectionArgs,
                "_id DESC "
        );
    }

    //-------------------------------------------------------------------------

    public String getNextMapSetName() {
        // Counts all pack rows, the automatic set included, e.g. three rows give Map Tiles 3.
        Cursor c			= null;
        String nextMapName	= null;
        try {
            c = context.getContentResolver().query(
                    packUri,
                    new String [] { "COUNT(*)" },
                    null,
                    null,
                    null
            );
            if ( c.moveToFirst() ) {
                nextMapName = "Map Tiles " + c.getInt( 0 );
            }
        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }

        return nextMapName;
    }

    /**
     * Same lookup as getGUID: null when the pack is missing or was never sent.
     */
    public String getMapPackClientGuid( long setId ) {

        Cursor c = null;
        String guid = null;

        try {
            c = context.getContentResolver().query(
                    packUri,
                    new String[] { "server_id" },
                    "_id = ?",
                    new String[] { setId + "" },
                    null
            );

            if ( c.moveToFirst() ) {
                guid = c.getString( 0 );
            }
        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }

        return guid;
    }

    //-------------------------------------------------------------------------

    public Cursor getMapPacksCursorExcluding(  int setId  ) {

        // Used by sendMapPacks with the automatic set's id to list user packs that are not being
        // deleted, newest first.
        return context.getContentResolver().query(
                packUri,
                new String[] { "_id", "name", "server_id" },
                "_id != ? AND flags & " + MapPackManager.getFlag( MapSet.FLAG_DELETING ) + " = 0",
                new String[] { setId + "" },
                "_id DESC "
        );
    }

    //-------------------------------------------------------------------------

    public Cursor getTilesCursor( int set_id  ){
        // Returns all columns of the set's tile rows; the caller closes the cursor.
        return context.getContentResolver().query(
                tileUri,
                new String[] { "*" },
                "set_id=" + set_id,
                null,
                null
        );
    }
    //-------------------------------------------------------------------------

    public Cursor getSpecsCursor( int set_id  ){
        return context.getContentResolver().query(
                packSpecsUri,
                new String[] { "*" },
                "set_id=" + set_id,
                null,
                null
        );
    }

    //-------------------------------------------------------------------------

    public Cursor getPackDetailsCursor( long set_id ) {
        // Returns a cursor whose three columns are downloaded count, tile count and total size, in
        // that order. The pack row's cached values are used when present, or while the pack is
        // being created. Otherwise the values are counted from the tile rows and written back to
        // the pack row, and the counting cursor is returned.
        Cursor first = context.getContentResolver().query(
                packUri,
                new String [] { "downloaded_count", "tile_count", "total_size"},
                "_id = ?",
                new String[] { String.valueOf( set_id ) },
                null
        );

        // if we are currently creating that pack, the cursor itself may not be empty, but does not
        // return any values also
        if ( isBeingCreated( set_id ) == true || ( first.moveToFirst() == true && first.getInt( first.getColumnIndex( "tile_count" ) ) > 0 ) ) {
            return first;
        }
        else {
            first.close();

            // COUNT(filename) counts only rows that have a filename, while COUNT(set_id) counts
            // all rows; e.g. 120 rows with 40 files give 40, 120 and their summed sizes.
            Cursor second = context.getContentResolver().query(
                    tileUri,
                    new String [] { "COUNT(filename)", "COUNT (set_id)", "SUM(size)" },
                    "set_id = ?",
                    new String[] { String.valueOf( set_id ) },
                    null
            );

            // A pack with no tile rows has its pack row deleted here, so calling this for an empty
            // pack removes that pack. The returned cursor then shows counts of zero.
            if ( second.moveToFirst() == true && second.getInt( 1 ) > 0 ) {
                ContentValues mapTileValues = new ContentValues();
                mapTileValues.put( "downloaded_count", second.getInt( 0 ) );
                mapTileValues.put( "tile_count", second.getInt( 1 ) );
                mapTileValues.put( "total_size", second.getLong( 2 ) );
                context.getContentResolver().update(
                        packUri,
                        mapTileValues,
                "_id = ?",
                new String[] { String.valueOf( set_id ) }
                );
            }
            else {
                // the pack has no tiles, so its record is removed
                context.getContentResolver().delete(
                        packUri,
                        "_id = ?",
                        new String[] { String.valueOf( set_id ) }
                );
            }

            return second;
    	}

    }

    //-------------------------------------------------------------------------

    public int getTileCountByType( long setId, char mapType ) {
        // Counts rows whether or not they have been downloaded.
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    tileUri,
                    new String[] { "set_id", "quadkey", "type" },
                    "set_id = ? AND type = ?",
                    new String [] { Long.valueOf( setId ).toString(), Character.valueOf( mapType ).toString() },
                    null
            );
            return c.getCount();
        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }
    }
    //-------------------------------------------------------------------------

    public Object [][] getTileAndSpecsInfo( int set_id ){

        // Returns one row per tile holding its id, whether a non-empty filename is stored, and its
        // size; the INDEX_TYPE slot is not filled. No tiles give a 0 by 0 array.
        Object [][] tileAndSpecsInfo	= new Object[0][0];
        Cursor c						= null;

        try{

            c = getTilesCursor( set_id );

            if( c != null && c.getCount() > 0 ){
                tileAndSpecsInfo					= new Object[c.getCount()][SPECS_ARRAY_SIZE];

                int currentTile						= 0;
                while( c.moveToNext() ) {
                    tileAndSpecsInfo[ currentTile ][INDEX_ID]			= c.getInt( c.getColumnIndex( "_id" ) );
                    String fileName						= c.getString( c.getColumnIndex( "filename" ) );
                    tileAndSpecsInfo[ currentTile ][INDEX_DOWNLOADED]	= fileName != null && fileName.length() > 0;
                    tileAndSpecsInfo[ currentTile ][INDEX_SIZE]			= c.getInt( c.getColumnIndex( "size" ) );

                    currentTile++;
                }
            }

        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }

        return tileAndSpecsInfo;
    }

    //-------------------------------------------------------------------------

    public boolean isInDownloadQueue( int mapPackId ) {
        // Unlike packInDownloadQueue, this does not report a pack that is still being created.
        int downloadQueueSize = ( downloadQueue != null ? downloadQueue.size() : 0 );
        MapSet currentMapSet;

        for ( int mapPackCounter = 0; mapPackCounter < downloadQueueSize; mapPackCounter++ ) {

            currentMapSet = downloadQueue.elementAt( mapPackCounter );
            if( currentMapSet != null && currentMapSet.getId() == mapPackId ) {
                return true;
            }
        }

        return false;
    }

    //-------------------------------------------------------------------------

    public Object[][] getDownloadedFilesSpecs( int setId ) {

        // Always returns an empty array.
        return new Object[0][0];
    }

    //-------------------------------------------------------------------------
    /**
     * @return the number of tiles in the automatic cache
     */
    public long getNumberOfFiles() {
        // Counts rows of the automatic set whether or not their files exist; returns 0 when no
        // automatic id is stored.
        String [] cols = new String[] { "quadkey" };
        Cursor c = null;
        int rv = 0;

        SharedPreferences prefs	= PreferenceManager.getDefaultSharedPreferences( context );
        int automaticCacheId	= prefs.getInt( "pref_automatic_cache_set_id", -1 );

        if ( automaticCacheId != -1 ) {

            try{
                c = context.getContentResolver().query( tileUri, cols, "set_id=?", new String [] { "" + automaticCacheId }, null );
                rv = c.getCount();

            }
            finally {
                if ( c != null ) {
                    c.close();
                }
            }
        }
        return rv;
    }

    //-------------------------------------------------------------------------

    public long getUsedSpace() {
        // Sums the block-rounded sizes recorded for the automatic set; rows without a size add
        // nothing.
        Cursor c = null;
        SharedPreferences prefs	= PreferenceManager.getDefaultSharedPreferences( context );
        int automaticCacheId	= prefs.getInt( "pref_automatic_cache_set_id", -1 );
        String [] cols = new String[] { "SUM (size)" };
        long rv = 0;

        if ( automaticCacheId != -1 ) {
            try{
                c = context.getContentResolver().query( tileUri, cols, "set_id=?", new String [] { "" + automaticCacheId }, null );
                if ( c.moveToFirst() ) {
                    rv = c.getLong( 0 );
                }
            }
            finally {
                if ( c != null ) {
                    c.close();
                }
            }
        }
        return rv;
    }

    //-------------------------------------------------------------------------

    public String getUsedSpaceString( Context context ) {
        return Formatter.formatFileSize( context, getUsedSpace() );
    }

    //-------------------------------------------------------------------------

    public long getUsedSpaceForOtherTileSets() {
        // Sums the recorded sizes of every other set. A file linked into several packs by reuse is
        // counted once per row.
        Cursor c = null;
        SharedPreferences prefs	= PreferenceManager.getDefaultSharedPreferences( context );
        int automaticCacheId	= prefs.getInt( "pref_automatic_cache_set_id", -1 );

        try{
            c = context.getContentResolver().query(
                    tileUri,
                    new String [] { "SUM (size)" },
                    "set_id!=?",
                    new String [] { "" + automaticCacheId },
                    null
            );
            if ( c.moveToFirst() ) {
                return c.getLong( 0 );
            }
            else {
                return 0;
            }
        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }
    }

    //-------------------------------------------------------------------------

    public Cursor getTilesCursorForCleanup() {
        // Returns automatic-set rows, least recently accessed first. The result is null when no
        // automatic id is stored; otherwise the caller closes the cursor.
        SharedPreferences prefs	= PreferenceManager.getDefaultSharedPreferences( context );
        int automaticCacheId	= prefs.getInt( "pref_automatic_cache_set_id", -1 );

        Cursor c = null;

        if ( automaticCacheId != -1 ) {
            String [] args = new String [] { "" + automaticCacheId };
            c = context.getContentResolver().query(
                    tileUri,
                    new String[] { "*" },
                    "set_id=?",
                    args,
                    "last_accessed ASC "
            );
        }

        return c;
    }

    //-------------------------------------------------------------------------

    public int[] getTileAmounts( ) {
        // Adds up the downloaded and total counts of every pack row, the automatic set included,
        // querying each set's tiles in turn.
        int[] tileAmounts = null;
        Cursor[] mapPacks = null;
        try {
            mapPacks = new Cursor[] { getMapPacksCursor() };
            tileAmounts = new int[2];
            for ( Cursor c : mapPacks ) {
                if ( c != null && c.getCount() > 0 ) {
                    int mapIdIndex = c.getColumnIndex( "_id" );
                    while ( c.moveToNext() ) {
                        int[] mapSpecificTileAmounts = getTileAmounts( c.getInt( mapIdIndex ) );
                        tileAmounts[INDEX_TOTAL_TILES_DOWNLOADED] += mapSpecificTileAmounts[INDEX_TOTAL_TILES_DOWNLOADED];
                        tileAmounts[INDEX_TOTAL_TILES] += mapSpecificTileAmounts[INDEX_TOTAL_TILES];
                    }
                }
            }
        }
        finally {
            if ( mapPacks != null ) {
                for ( Cursor c : mapPacks ) {
                    if ( c != null ) {
                        c.close();
                    }
                }
            }
        }

        return tileAmounts;
    }

    //-------------------------------------------------------------------------

    public int[] getTileAmounts(int set_id){
        // A row counts as downloaded when its filename is non-empty.
        Cursor c		= null;
        int [] ret		= new int [2];
        try{
            c = getTilesCursor( set_id );
            ret 		= new int[2]; // downloaded tiles, total tiles
            if( c != null && c.getCount() > 0 ){
                int file_col				= c.getColumnIndex( "filename" );
                while( c.moveToNext() ) {
                    String file_name		= c.getString( file_col );
                    ret[INDEX_TOTAL_TILES_DOWNLOADED] += ( file_name != null && file_name.length() > 0 ) ? 1 : 0;
                    ret[INDEX_TOTAL_TILES]++;
                }
            }
        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }
        return ret;
    }

    //-------------------------------------------------------------------------

    public Hashtable<Character, Long> getSizesOfAllAutomaticTiles( int automaticCacheId ) {
        // GROUP BY is appended to the selection so the query yields one row per type with its
        // summed size. The result is null when the id is -1.
        Hashtable<Character, Long> sizes	= null;
        Cursor c							= null;
        if ( automaticCacheId != -1 ) {
            try{
                c = context.getContentResolver().query(
                        tileUri,
                        new String [] { "type", "SUM (size)" },
                        "set_id=? GROUP BY type",
                        new String [] { ""+automaticCacheId },
                        null
                );

                sizes = new Hashtable<Character, Long>( 6 );

                while ( c.moveToNext() ) {

                    String type		= c.getString( c.getColumnIndex( "type" ) );
                    long totalSize	= c.getInt( 1 );
                    Debug.debugWrite( "MPM: getSizesOfAllAutomaticTiles type = " + type+ " totalSize= "+totalSize );
                    sizes.put( type.charAt( 0 ), totalSize );
                }
            }
            finally {
                if ( c != null ) {
                    c.close();
                }
            }
        }
        return sizes;
    }

    //-------------------------------------------------------------------------

    public double getEstimatedSizeOfPack( final int autoCacheId ) {
        // Estimates from nominal sizes, not recorded ones; e.g. 200 tiles of a 12 KB type count
        // 200 * 12,288 = 2,457,600 bytes.
        String [] cols	= new String [] { "type", "count(_id)" };
        Cursor c		= null;
        double sizeOfPack 	= 0.0;
        try {
            c = context.getContentResolver().query(
                    tileUri,
                    cols,
                    "set_id=? GROUP BY type",
                    new String [] { ""+autoCacheId },
                    null
            );
            while ( c.moveToNext() ) {

                char type 	= c.getString( 0 ).charAt( 0 );
                int tileNum	= c.getInt( 1 );
                sizeOfPack += ((long)tileNum * tileSizes.get( type ));
                Debug.debugWrite( "getEstimatedSizeOfPack type="+type+ " tileNum="+tileNum );
            }
        }
        finally {
            if ( c != null ) {
                c.close();
            }
        }

        Debug.debugWrite( "getEstimatedSizeOfPack sizeOfPack="+sizeOfPack );

        return sizeOfPack;
    }

    //-------------------------------------------------------------------------

    public void updateMapPack( int tripId, String name ) {

        // Matches the pack row id. It also stamps last_updated, the value syncMapPacks compares
        // with the server's timestamp.
        ContentValues vals = new ContentValues();

        vals.put( "name", name );
        vals.put( "last_updated", System.currentTimeMillis() );

        context.getContentResolver().update(
                packUri,
                vals,
                "_id = " + tripId,
                null
        );
    }

    /**
     * Matches by server id; syncMapPacks uses it to apply a newer name from the server.
     */
    public void updateMapPack( String guid, String name ) {
        ContentValues vals = new ContentValues();

        vals.put( "name", name );
        vals.put( "last_updated", System.currentTimeMillis() );

        context.getContentResolver().update(
                packUri,
                vals,
                "server_id = ?",
                new String[] { guid }
        );
    }

    /**
     * Stores the server id. sendMapPacks and syncMapPacks call it once the server knows the pack.
     */
    public void updateMapPackClientId( long setId, String clientId ) {

        ContentValues vals = new ContentValues();

        vals.put( "server_id", clientId );
        vals.put( "last_updated", System.currentTimeMillis() );

        context.getContentResolver().update(
                packUri,
                vals,
                "_id= " + setId,
                null
        );
    }

	/**
     * This method is to trigger the broadcast from the autocache
     * @param packId The pack id used for the broadcast message that is going to be sent
     */
    private void schedulePackUpdatedBroadcastWithFixDelay(final long packId){

        // Schedules a broadcast every 4 seconds, the first right away, and counts it in taskCount.
        // The count is raised even when scheduling is rejected, so each call is matched by one
        // cancelPackUpdatedBroadcast. A negative count is clamped to 0 before the increment.
        int currentTaskNum = 0;

        if( packUpdatedBroadcastExecutor == null ) {
            packUpdatedBroadcastExecutor = new ScheduledThreadPoolExecutor( 1 );
        }

        try{
            packUpdatedBroadcastExecutor.scheduleWithFixedDelay(
                    new Runnable() {

                        @Override
                        public void run() {

                            Debug.debugWrite( "MPM:: Periodic broadcast executed" );

                            Intent intent = new Intent( "com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED" );
                            intent.putExtra( "extra_pack_id", packId );
                            LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );


                        }
                    },
                    0,4, TimeUnit.SECONDS
            );


        } catch (RejectedExecutionException e){
            Debug.debugWrite( "MPM:: Unable to schedule broadcast: " + e );
        }
        finally {
            currentTaskNum = (taskCount < 0) ? 0 : taskCount;
            taskCount = currentTaskNum + 1;
        }
    }

    /**
     * Cancels the current task of broadcasting MapPackUpdated event on Interval of 4 seconds.
     * This method is called in the finally block of the automatic cache initialization.
     */
    private void cancelPackUpdatedBroadcast() {

        // Example: two overlapping initializations raise the count to 2. The first cancel leaves 1
        // and the broadcasts continue; the second reaches 0 and shuts the executor down, which
        // stops the periodic task.
        taskCount--;
        if ( taskCount <= 0 && packUpdatedBroadcastExecutor != null ) {

            packUpdatedBroadcastExecutor.shutdown();
            packUpdatedBroadcastExecutor = null;

            Debug.debugWrite( "MPM:: Periodic broadcast canceled" );
        }
    }

    /**
     * Sends one MAPPACK_UPDATED for the automatic set id from preferences, or -1 when none is
     * stored.
     */
    public void sendUpdatedBroadcast(){
        SharedPreferences prefs	= PreferenceManager.getDefaultSharedPreferences( context );
        int automaticCacheId	= prefs.getInt( "pref_automatic_cache_set_id", -1 );

        Intent intent = new Intent( "com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED" );
        intent.putExtra( "extra_pack_id", (long) automaticCacheId );
        LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );
    }

    /**
     * Gets the map pack metadata from the server, creates or updates the local packs
     * accordingly and then sends the local packs the server has no record of.
     */
    public void syncMapPacks( boolean asyncMode, final Runnable completionListener ) {

        // only one sync at a time; skip this call if a sync is already in progress
        if( packSyncInProgress.get() == true ) {
            // A sync that is skipped because one is already running still runs the completion
            // listener at once.
            if( completionListener != null ) {
                completionListener.run();
            }
            return;
        }
        else {
            // packSyncInProgress is set back to false when the metadata call fails,
            // when there is nothing to send, or when sending the packs finishes
            packSyncInProgress.set(true);
        }

        // On success, the server's packs are merged into the local tables, local packs unknown to
        // the server are sent, and then the listener runs. The in-progress flag stays set until
        // sendMapPacks finishes or finds nothing to send; a failed metadata call clears it at
        // once.
        RestAPIMethod call = new GetMapPackMetadata(
                new RestAPISuccessFailureListener() {

                    public void onRestAPIMethodCallSuccess(RestAPIMethod method) {

                        final ArrayList<MapPack> mapPacks = ((GetMapPackMetadata) method).getMapPacks();

                        Debug.debugWrite("MPM:: Got " + mapPacks.size() + " map packs from server");

                        for (final MapPack mapPack : mapPacks) {

                            final String serverGuid = mapPack.getClientGuid();
                            // Server packs without a client GUID cannot be matched, so they are
                            // skipped.
                            if (serverGuid == null) {
                                continue;
                            }
                            final long packLastUpdated = getPackLastUpdated(serverGuid);
                            // A pack found locally is renamed only when the server timestamp is
                            // strictly newer; e.g. server 2000 against local 1500 updates the
                            // pack, equal values do not.
                            if (packLastUpdated != -1) {
                                // a matching pack has been found
                                if (mapPack.getLastUpdated() > packLastUpdated) {
                                    // the version on the server is more recent, so update local
                                    Debug.debugWrite("MPM:: Updating map pack " + mapPack.getName() + " since server version is newer");
                                    updateMapPack(mapPack.getClientGuid(), mapPack.getName());
                                }
                            } else {
                                // a new pack on the server which doesn't exist here yet
                                Debug.debugWrite("MPM:: Creating map pack " + mapPack.getName() + " from server");

                                MapSet mapSet;

                                try {

                                    // Creating the local copy sends the usual creation broadcasts.
                                    // The copy is then linked to the server's GUID, so
                                    // sendMapPacks will not send it back.
                                    mapSet = MapPackManager.this.createMapPack(
                                            mapPack.getName(),
                                            -1, // not linked to a trip
                                            MapPackManager.geoRegionToGeoPoints(mapPack.getGeoRegion()),
                                            mapPack.getMapTypeChars(),
                                            mapPack.getMinZoomLevels(),
                                            mapPack.getMaxZoomLevels()
                                    );

                                    updateMapPackClientId(mapSet.getId(), mapPack.getClientGuid());
                                }
                                catch (Exception e) {

                                    // A failure creating one pack is printed, and the loop
                                    // continues with the next pack.
                                    e.printStackTrace();
                                }
                            }
                        }
                        // send the local packs the server has no record of
                        MapPackManager.this.sendMapPacks();

                        if (completionListener != null) {

                            completionListener.run();
                        }
                    }

                    public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception exception) {
                        packSyncInProgress.set( false );
                        if (completionListener != null) {

                            completionListener.run();
                        }
                    }
                }
        );

        // In asyncMode the call runs on a new thread; otherwise execute() is called on the current
        // thread.
        if ( asyncMode == true ) {

            // run this in a background thread
            new Thread() {
                public void run() {
                    call.execute( false );
                }
            }.start();
        }
        else {
            // synchronized execution inside current thread
            call.execute();
        }

    }

    /**
     * Collects every non-deleting pack, other than the automatic set, whose server_id is empty.
     * Each gets a new random UUID plus its bounds, map types and highest zoom, and all are sent in
     * one call. The GUIDs are stored locally only after the server accepts them.
     */
    protected void sendMapPacks() {

        final ArrayList<MapPack> mapPacks = new ArrayList<MapPack>();

        int excludedTileSet = PreferenceManager.getDefaultSharedPreferences( context ).getInt(
                "pref_automatic_cache_set_id",
                -1
        );

        Cursor mapPackCursor = null;
        try {
            mapPackCursor = getMapPacksCursorExcluding( excludedTileSet );
            while ( mapPackCursor.moveToNext() ) {
                // only send pack if server has no record of it
                final String serverGuid = mapPackCursor.getString( mapPackCursor.getColumnIndex( "server_id" ) );
                if ( serverGuid == null || serverGuid.length() <= 0 ) {

                    MapPack mapPack = new MapPack();

                    mapPack.setClientGuid(UUID.randomUUID().toString());

                    mapPack.setLastUpdated(System.currentTimeMillis());

                    final int id = mapPackCursor.getInt( mapPackCursor.getColumnIndex( "_id" ) );
                    mapPack.setId( id );
                    mapPack.setName( mapPackCursor.getString( mapPackCursor.getColumnIndex( "name" ) ) );

                    // get the bounding region
                    final GeoPoint[] bounds = getBoundingRect( id );
                    double upperLat = 0.0;
                    double lowerLat = 0.0;
                    double leftLon = 0.0;
                    double rightLon = 0.0;

                    // The bounds are the minimum and maximum over the four stored corners; e.g.
                    // corners at latitudes 46 and 47 give an upper latitude of 47 and a lower one
                    // of 46.
                    upperLat = bounds[0].getLatitude();
                    upperLat = Math.max( upperLat, bounds[1].getLatitude() );
                    upperLat = Math.max( upperLat, bounds[2].getLatitude() );
                    upperLat = Math.max( upperLat, bounds[3].getLatitude() );

                    lowerLat = bounds[0].getLatitude();
                    lowerLat = Math.min( lowerLat, bounds[1].getLatitude() );
                    lowerLat = Math.min( lowerLat, bounds[2].getLatitude() );
                    lowerLat = Math.min( lowerLat, bounds[3].getLatitude() );

                    rightLon = bounds[0].getLongitude();
                    rightLon = Math.max( rightLon, bounds[1].getLongitude() );
                    rightLon = Math.max( rightLon, bounds[2].getLongitude() );
                    rightLon = Math.max( rightLon, bounds[3].getLongitude() );

                    leftLon = bounds[0].getLongitude();
                    leftLon = Math.min( leftLon, bounds[1].getLongitude() );
                    leftLon = Math.min( leftLon, bounds[2].getLongitude() );
                    leftLon = Math.min( leftLon, bounds[3].getLongitude() );

                    Cursor mapPackSpecsCursor = null;
                    try {
                        // Starts at 1, so the max zoom sent is at least 1 even when the pack has
                        // no spec rows.
                        int maxZoomLevel = 1; // min possible zoom level

                        mapPackSpecsCursor = getSpecsCursor( id );

                        while ( mapPackSpecsCursor.moveToNext() ) {

                            final char mapType = mapPackSpecsCursor.getString( mapPackSpecsCursor.getColumnIndex( "type" ) ).charAt( 0 );

                            // Local type characters are translated to the server ids of the
                            // application's available map types; type p additionally adds
                            // PublicLandUse.
                            for ( WelvavexMapType welvavexMapType : ((OutdoorsApplication) context).getAvailableMapTypes() ) {
                                if ( mapType == welvavexMapType.getId() ) {
                                    mapPack.addMapType( welvavexMapType.getServerId() );
                                }
                            }

                            if ( mapType == 'p' ) {
                                mapPack.addMapType( "PublicLandUse" );
                            }

                            maxZoomLevel = Math.max(
                                    maxZoomLevel,
                                    mapPackSpecsCursor.getInt( mapPackSpecsCursor.getColumnIndex( "max_zoom" ) )
                            );
                        }

                        mapPack.setUpperLat( upperLat );
                        mapPack.setLeftLon( leftLon );
                        mapPack.setLowerLat( lowerLat );
                        mapPack.setRightLon( rightLon );
                        mapPack.setMaxZoom( maxZoomLevel );
                    }
                    finally {
                        if ( mapPackSpecsCursor != null ) {
                            try {
                                mapPackSpecsCursor.close();
                            }
                            catch ( Exception e ) {
                            }
                        }
                    }

                    mapPacks.add( mapPack );
                }
            }
        }
        finally {
            if ( mapPackCursor != null ) {
                try {
                    mapPackCursor.close();
                }
                catch ( Exception e ) {

                }
            }
        }

        // With nothing to send, the sync ends here and its flag is cleared.
        if ( mapPacks.size() == 0 ) {

            // No maps to send to the server
            packSyncInProgress.set( false );

            return;
        }

        Debug.debugWrite("MPM:: Sending " + mapPacks.size() + " map packs to server");

        RestAPIMethod call = new SendMapPackMetadata(
                mapPacks,
                new RestAPISuccessFailureListener() {

                    // Each pack's new GUID is stored only now. A failed send leaves the packs
                    // without a server id, and they get fresh GUIDs on the next sync.
                    public void onRestAPIMethodCallSuccess( RestAPIMethod method ) {

                        for ( MapPack mapPack : mapPacks ) {
                            Debug.debugWrite( "MPM:: Updating GUID for " + mapPack.getName() + " to " + mapPack.getClientGuid() );

                            MapPackManager.this.updateMapPackClientId(
                                    mapPack.getId(),
                                    mapPack.getClientGuid()
                            );
                        }

                        packSyncInProgress.set( false );
                    }

                    public void onRestAPIMethodCallFailure( RestAPIMethod method, Exception exception ) {

                        packSyncInProgress.set( false );
                    }
                }
        );

        call.execute();
    }
}
