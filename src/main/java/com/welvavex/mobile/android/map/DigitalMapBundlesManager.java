/*
 * Finds map files on device storage and turns them into in-memory lists plus an SQLite index that
 * map drawing reads. The storage holds encrypted .tdmb map bundles, .tdkb boundary archives, .tnvb
 * points files and .kml files. syncDigitalMapBundles runs the scan on a background thread under a
 * partial wake lock: locate folders, optionally check places and SD-card activation keys, rebuild
 * the lists, drop vanished files, then reinitialise maps. While a bundle is scanned, the byte
 * position of each of its zip entries is written to the tile table, so getTileDrawableFromDMBs can
 * later read a single tile without walking the archive. A separate downloads table keeps one
 * record per place id and URL; its download id column is filled only while a download is running.
 * One shared instance is registered through instantiate and read back through getInstance.
 */
package com.welvavex.mobile.android.map;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.android.NotificationHelper;
import com.welvavex.mobile.android.OffTheGridMapsActivity;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.inapp.PlacesManager;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.android.widgets.ExpandableListItem;
import com.welvavex.mobile.android.widgets.WelvavexExpandableListActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.exceptions.SDCardAlreadyActivatedException;
import com.welvavex.mobile.exceptions.SDCardDecryptException;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.TileEnumeration;
import com.welvavex.mobile.geodetic.TilePolygon;
import com.welvavex.mobile.security.Encryptor;
import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.outdoors.gpsapp.dao.KmlPlace;
import com.welvavex.outdoors.gpsapp.dao.KmlPolygon;
import com.welvavex.outdoors.gpsapp.dao.Place;
import com.welvavex.outdoors.gpsapp.restapi.ActivateSDCard;
import com.welvavex.outdoors.gpsapp.restapi.DrmGetDownloadUrl;
import com.welvavex.util.minizip.MiniZipUtils;
import com.welvavex.util.minizip.UNZ64FilePos;
import com.welvavex.util.platlib.PreGeneratedPointsFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The static lists and sync flags below belong to the class, not to an object, so every instance
 * reads and rebuilds the same data; instantiate keeps only the first object as the shared
 * instance.
 */
public class DigitalMapBundlesManager {

    private static final String TAG = "DigitalMapBundlesManager";

    private Context mContext;
    private OutdoorsApplication app;

    private PurchaseManager purchaseManager;
    private PlacesManager placesManager;

    /**
     * A copy-on-write list lets tile lookups and UI code iterate while the sync thread adds sets
     * and cleanUpDmbs removes them, because each iterator walks a fixed snapshot. The list is
     * cleared at the start of every scan, so readers may see it empty or partly filled until the
     * scan finishes.
     */
    public final static CopyOnWriteArrayList<MapSet> userMapSets = new CopyOnWriteArrayList<MapSet>();
    /**
     * Replaced as a whole by locateMapBundles and empty until the first sync has located folders,
     * so getActivationKeys and checkDMBOfflineAccess find no keys before then.
     */
    private static ArrayList<File> mapBundlesFolders = new ArrayList<File>();
    /**
     * A plain list that is cleared and refilled on the sync thread and handed out directly by
     * getUserKmlFiles.
     */
    private static ArrayList<File> userKmlFiles = new ArrayList<File>();
    /**
     * Reassigned to a fresh list at the start of each scan rather than cleared, so a loop already
     * iterating the previous list finishes on the old contents.
     */
    private static CopyOnWriteArrayList<PreGeneratedPointsFile> preGenPointsFiles = new CopyOnWriteArrayList<PreGeneratedPointsFile>();

    /**
     * Passed to the SQLiteOpenHelper subclass; raising it makes Android run that helper's upgrade
     * path on an existing database.
     */
    public static final int DMB_DB_VERSION = 5;
    public static final String DMB_DB = "DMB_DB";
    // map tiles table
    public static final String DMB_DB_MAP_TILES_TABLE = "DMB_DB_MAP_TILES_TABLE";
    // columns
    public static final String ID = "_id";
    /**
     * Holds the _id of the bundle row that owns each tile row; deleteDigitalMapBundle removes tile
     * rows by this value and getUNUnz64FilePos filters on it.
     */
    public static final String DMB_FILE_ID = "dmb_file_id";
    /**
     * The full zip entry name, looked up with the bundle id to find where an entry sits inside the
     * archive.
     */
    public static final String MAP_FILE_NAME = "mapfilename";
    /**
     * Together with NUM_OF_FILE, these are the two numbers MiniZipUtils needs to jump straight to
     * one entry of a bundle instead of scanning its central directory.
     */
    public static final String POS_IN_ZIP = "pos_in_zip";
    public static final String NUM_OF_FILE = "num_of_file";
    /**
     * QUADKEY and MAP_TYPE_CHAR are derived from the entry name by getQuadKey and getMapTypeChar
     * when rows are inserted, and validateTile queries by both.
     */
    public static final String QUADKEY = "quadkey";
    public static final String MAP_TYPE_CHAR = "maptype";
    // indices
    public static final String MAP_FILE_NAME_IDX = "map_file_name_idx1";
    public static final String QUADKEY_IDX = "quadkey_idx1";
    // map bundles table
    public static final String DMB_DB_DMBS_TABLE = "DMB_DB_DMBS_TABLE";
    /**
     * The absolute bundle path; getDMBIdFor maps it back to the row id, and
     * insertDigitalMapBundleData skips a bundle whose path already has a row.
     */
    public static final String DMB_FILENAME = "dmb_filename";
    public static final String DMB_DESC = "dmb_desc";
    /**
     * Written from the set's secret when the row is inserted; tile decoding compares tile key data
     * with the in-memory set's secret, not with this column.
     */
    public static final String DMB_SECRET = "dmb_secret";
    public static final String DMB_PRODUCTID = "dmb_product_id";
    public static final String DMB_PLACEID = "dmb_place_id";
    public static final String DMB_PLACETYPE = "dmb_place_typed";
    public static final String DMB_GEOREGION_STRING = "dmb_geo_region";
    /**
     * The map types and both zoom columns are stored as comma-joined strings built by
     * arrayToString, one value per map type in the same order.
     */
    public static final String DMB_MAPTYPES_STRING = "dmb_map_types";
    public static final String DMB_MINZOOM_STRING = "dmb_min_zooms";
    public static final String DMB_MAXZOOM_STRING = "dmb_max_zooms";
    /**
     * Stores the bundle file's lastModified at the moment it was validated; isChecked treats the
     * bundle as validated only while the file still has exactly that timestamp.
     */
    public static final String DMB_LAST_VALIDATED = "dmb_validated";

    // downloads table
    public static final String DMB_DB_DOWNLOAD_INFO_TABLE = "DMB_DB_DOWNLOAD_INFO_TABLE";
    /**
     * Non-null only while a download runs: updateDownloadId sets it, and onDownloadSuccess,
     * onDownloadFailure, removeDownloadId, clearDownloadIds and syncWithDownloadHelper null it.
     * isDownloading and getDownloadIds depend on that rule.
     */
    public static final String DMB_DOWNLOAD_ID = "dmb_download_id";
    public static final String DMB_DOWNLOAD_URL = "dmb_download_url";
    public static final String DMB_PLACE_CODE = "dmb_place_code";
    public static final String DMB_PLACE_NAME = "dmb_place_name";
    public static final String DMB_MODIFIED_DATE = "dmb_modified_date";
    public static final String DMB_SIZE = "dmb_size";
    /**
     * Null until a download has been stored on disk; isCompletelyDownloaded and
     * getSizeOfDownloadedFiles split records on whether this is set.
     */
    public static final String DMB_FILE_PATH = "dmb_file_path";
    public static final String DMB_SEARCH_TYPE = "dmb_search_type";
    public static final String DMB_PARENT_PLACE_NAME = "dmb_parent_place_name";

    /**
     * Set during each scan when any bundle folder holds at least one file ending in .metadata.
     */
    private boolean hasMetadata = false;
    private boolean hasLoadingErrors = false;
    /**
     * Reset to -2 before each key is checked, set to 1 when activation succeeds and to -1 when
     * activation fails with a decrypt or already-activated exception. Any other outcome leaves -2,
     * so the value describes only the last key checked.
     */
    private int activationKeyStatus = -2;
    /**
     * Collects one entry per file that failed to load or validate. notifyUserOfInvalidBundles
     * empties it after posting, so each notification lists only the problems found since the last
     * one.
     */
    private ArrayList<ExpandableListItem> mapLoadingProblems = new ArrayList<ExpandableListItem>();
    /**
     * Counts accepted files between progress broadcasts and is shared by the bundle and boundary
     * loops, so a count left from one loop carries into the next.
     */
    private int bundleCounter = 0;

    private static DigitalMapBundlesManager instance;
    private boolean doLog;

    /**
     * Holds the running sync thread; the thread sets it back to null just before it runs its
     * follow-up action.
     */
    private Thread initThread;
    /**
     * Static, so only one scan can run across every instance; compareAndSet lets exactly one
     * caller start the sync thread.
     */
    private static AtomicBoolean dmbSyncInProgress = new AtomicBoolean();
    /**
     * Volatile, because a rejected sync request writes it on its own thread and the running sync
     * loop reads it after each pass.
     */
    private volatile static boolean runAgain = false;

    private DigitalMapBundlesSQLiteOpenHelper openHelper;
    /**
     * A drawable with no bitmap, returned for zero-length tile entries so callers can tell a tile
     * that exists but is empty from a tile that was not found (null).
     */
    private BitmapDrawable emptyTile;

    /**
     * Returns null until instantiate has been called.
     */
    public static DigitalMapBundlesManager getInstance() {
        return instance;
    }

    /**
     * Only the first object passed in is kept. Any later object has already run its constructor,
     * so it has registered a mount receiver and started its own background sync before being
     * rejected here.
     */
    public static void instantiate(DigitalMapBundlesManager instance) {

        if (DigitalMapBundlesManager.instance == null) {
            DigitalMapBundlesManager.instance = instance;
        } else {
            WelvavexBaseApplication.notifyDeveloperIssue("DMBM", "Cannot instantiate DigitalMapBundlesManager more than once. An instance already exists!", false);
        }
    }

    /**
     * The order matters: openDataBase must set openHelper before syncWithDownloadHelper's thread
     * queries it, and that thread runs the full sync only after stale download ids are cleared. If
     * opening the database throws, the exception is only printed and neither sync starts. The cast
     * fails unless the application context is an OutdoorsApplication.
     */
    public DigitalMapBundlesManager(Context context) {

        mContext = context;
        app = (OutdoorsApplication) mContext.getApplicationContext();

        purchaseManager = PurchaseManager.getInstance();
        placesManager = PlacesManager.getInstance();
        doLog = false;
        // Built once with the app resources and no bitmap, then shared by every empty-tile result.
        emptyTile = new BitmapDrawable(mContext.getResources());

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media-mounted broadcasts carry a file: URI, and an IntentFilter with no data scheme does
        // not match intents that carry data, so the scheme must be declared for the receiver to
        // fire.
        iFilter.addDataScheme("file");
        mContext.registerReceiver(mMountReceiver, iFilter);

        try {
            openDataBase(context);
            // Clearing completed download ids comes first, so the first scan starts from an
            // accurate downloads table. Both SD-card activation and place validity are checked on
            // this initial sync.
            syncWithDownloadHelper(new Runnable() {

                @Override
                public void run() {
                    syncDigitalMapBundles(true, true, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the sync thread. It resets the flags and lists, then walks each folder in turn:
     * bundles sorted by name, points files, boundary archives, then KML files. Load errors are
     * gathered in mapLoadingProblems and reported in one notification after the last folder.
     */
    protected final void initUserCacheInfo() {

        hasMetadata = false;
        hasLoadingErrors = false;
        userMapSets.clear();
        // A new list instead of clear(), so code iterating the previous list keeps a stable
        // snapshot while this scan fills the new one.
        preGenPointsFiles = new CopyOnWriteArrayList<PreGeneratedPointsFile>();

        if (mapBundlesFolders == null) {
            return;
        }
        boolean isElite;

        // Custom overlays are dropped before the boundary loop re-registers place filenames
        // through insertOrUpdatePlaceFilename.
        placesManager.clearCustomOverlays();
        // Emptied once, so the KML files of every folder are kept.
        userKmlFiles.clear();
        for (File mapFolder : mapBundlesFolders) {

            // listFiles returns null for a folder that is missing or unreadable, and that null
            // check also covers the later listings of the same folder.
            File[] metadataFiles = mapFolder.listFiles(new FilenameFilter() {

                public boolean accept(File dir, String name) {

                    return name.toLowerCase().endsWith(".metadata");
                }
            });
            // A folder that is missing or cannot be read lists null and adds nothing.
            if (metadataFiles == null) {
                continue;
            }
            // Turns true once any folder has metadata, and stays true for the rest of the scan.
            if (metadataFiles.length > 0) {
                hasMetadata = true;
            }

            // Names beginning with "." are skipped along with non-bundle files; the match on the
            // extension ignores case.
            File[] tdmbFiles = mapFolder.listFiles(new FilenameFilter() {

                public boolean accept(File dir, String name) {

                    return name.toLowerCase().endsWith(".tdmb") && !name.startsWith(".");
                }
            });

            // File ordering compares path names, so bundles in one folder load in name order. In
            // the old-data check a timestamp tie marks the earlier set old, so the bundle whose
            // name sorts last wins a tie.
            Arrays.sort(tdmbFiles);
            Log.i(TAG, "-------------- Start processing Bundles -------------------");

            // Elite status and offline access are computed once per folder and passed to every
            // bundle in it; checkDMBOfflineAccess re-reads the activation key files each time.
            isElite = PurchaseManager.getInstance().isElite();
            boolean hasDMBOfflineAccess = checkDMBOfflineAccess();

            for (File mapPackFile : tdmbFiles) {
                // cache map pack info
                if (addBundleIfValid(userMapSets, mapPackFile, isElite, hasDMBOfflineAccess)) {
                    // The post-increment compares the old count. Starting from 0, counts 0 through
                    // 4 pass silently and the sixth accepted bundle sees 5, fires the broadcast
                    // and resets the count to 0.
                    if (bundleCounter++ >= 5) {

                        // notify map status change every 5 files
                        LocalBroadcastManager.getInstance(app).sendBroadcast(
                                new Intent("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_UPDATED"));
                        bundleCounter = 0;
                    }
                }
            }

            // callback at the end to ensure view is updated
            if (bundleCounter != 0) {
                // Flushes the remainder so the view also learns about the last few bundles, for
                // example the two left over after twelve accepted bundles.
                LocalBroadcastManager.getInstance(app).sendBroadcast(
                        new Intent("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_UPDATED"));
                bundleCounter = 0;
            }

            // cache map pack info
            File[] tdkbFiles = mapFolder.listFiles(new FilenameFilter() {

                public boolean accept(File dir, String name) {

                    return name.toLowerCase().endsWith(".tdkb") && !name.startsWith(".");
                }
            });

            // Points files use the same hidden-name rule as bundles; the KML listing below matches
            // only the extension.
            File[] platFiles = mapFolder.listFiles(new FilenameFilter() {

                public boolean accept(File dir, String name) {

                    return name.toLowerCase().endsWith(".tnvb") && !name.startsWith(".");
                }
            });

            File[] cacheFiles = mapFolder.listFiles(new FilenameFilter() {

                public boolean accept(File dir, String filename) {

                    return filename.toLowerCase().endsWith(".kml");
                }
            });

            Log.i(TAG, "--------------------- Start processing Plats ----------------------");

            // Each points file is opened only to read its place code and prefix, given an access
            // flag and an old-data flag, then closed in the finally block.
            for (File platFile : platFiles) {

                PreGeneratedPointsFile newPointsFile = new PreGeneratedPointsFile(platFile.getAbsolutePath());

                try {
                    newPointsFile.open();
                    newPointsFile.getQuadKeyPrefix();
                    // Access is granted when the place's product is purchased and not expired, or
                    // when an activation key gives offline access.
                    newPointsFile.setAccess(
                            (purchaseManager.isPurchased(
                                    placesManager.getProductIdForPlaceCode(newPointsFile.getPlaceCode()),
                                    0) && !purchaseManager.isExpired(
                                    placesManager.getProductIdForPlaceCode(newPointsFile.getPlaceCode())))
                                    || hasDMBOfflineAccess);
                    newPointsFile.setModifiedDate(platFile.lastModified());

                    // look for older maps of the same type and mark them as
                    // old
                    for (PreGeneratedPointsFile mSet : preGenPointsFiles) {

                        // Sets without a place code are never compared. For two files of one place
                        // modified at 100 and 200, whichever arrives second compares against the
                        // first and the one at 100 ends up old; on a tie the earlier file is
                        // marked old.
                        if (mSet.getPlaceCode() != null && mSet.getPlaceCode().equals(newPointsFile.getPlaceCode())) {

                            if (mSet.getModifiedDate() > newPointsFile.getModifiedDate()) {

                                newPointsFile.setOldData(true);
                            } else {

                                mSet.setOldData(true);
                            }
                        }
                    }

                    preGenPointsFiles.add(newPointsFile);
                } catch (Exception e) {
                    // A file that throws is reported and left out of the list; the finally block
                    // still closes it.
                    ExpandableListItem invalidFileItem = new ExpandableListItem(
                            app.getString(R.string.error_validating_file) + " " + newPointsFile.pointsFilename);
                    invalidFileItem.getDetails().add(e.getMessage());
                    mapLoadingProblems.add(invalidFileItem);
                    e.printStackTrace();
                } finally {
                    try {
                        newPointsFile.close();
                    } catch (Exception e) {
                    }
                }
            }
            Log.i(TAG, "--------------------- Start processing tdkb ----------------------");

            for (File boundaryFile : tdkbFiles) {

                try {
                    // Only the inner try reports a file as a loading problem. If the archive
                    // itself cannot be opened, the outer catch just prints the error and the user
                    // is not notified.
                    ZipFile zipFile = new ZipFile(boundaryFile);
                    try {
                        MapSet newMapSet = null;

                        // Cuts off the extension, so "Area 5.tdkb" gives the description "Area 5";
                        // with no dot the whole name is used.
                        int endIndex = boundaryFile.getName().lastIndexOf('.');
                        String placeDesc = null;

                        // With a .metadata entry the set comes from it, and its time is the
                        // entry's zip timestamp in seconds times 1000 to get milliseconds. Without
                        // one a placeholder set is made, with no map types and empty zoom arrays.
                        ZipEntry e = zipFile.getEntry(".metadata");
                        if (e != null) {
                            InputStream ins = zipFile.getInputStream(e);
                            newMapSet = MapSet.from(ins);
                            newMapSet.setLastModified(MiniZipUtils.getModDateTime(boundaryFile.getAbsolutePath(),
                                    ".metadata", doLog) * 1000L);
                            ins.close();
                        } else {
                            String placeName = null;
                            if (endIndex != -1) {
                                placeDesc = boundaryFile.getName().substring(0, endIndex);
                                placeName = placeDesc + " " + mContext.getString(R.string.boundaries);
                            } else {
                                placeName = boundaryFile.getName();
                            }
                            newMapSet = new MapSet(placeName, null, new char[0], new int[0], new int[0], false);
                        }
                        // placeDesc is set only when there is no metadata entry and the name has
                        // an extension; in every other case this passes null.
                        newMapSet.setDesc(placeDesc);
                        newMapSet.setDownloadDate(boundaryFile.lastModified());
                        // Every boundary set gets this place type, whether or not it came from
                        // metadata.
                        newMapSet.setPlaceType("GameManagementUnit");

                        newMapSet.setFilename(boundaryFile.getAbsolutePath());

                        // Matches any set whose path contains this file's name, bundles included.
                        // Unlike the bundle loop, a tie (>=) marks the new boundary set old, so
                        // the set already in the list wins.
                        for (MapSet mapSet : userMapSets) {
                            if (mapSet.getFilename().contains(boundaryFile.getName())) {
                                if (mapSet.getLastModified() >= newMapSet.getLastModified()) {
                                    newMapSet.setOldData(true);
                                } else {
                                    mapSet.setOldData(true);
                                }
                            }
                        }

                        userMapSets.add(newMapSet);

                        // The set's last-modified time is overwritten with each entry's time
                        // below, after the old-data comparison above has run, so that comparison
                        // saw only the metadata time.
                        Enumeration entries = zipFile.entries();

                        while (entries.hasMoreElements()) {
                            ZipEntry entry = ((ZipEntry) entries.nextElement());

                            // Each remaining entry is one place; its name between the first "/"
                            // and the last "." is URL-decoded into a place code. For
                            // "gmu/Unit%201.kml" this gives "Unit 1". A name with no "." throws
                            // inside the substring call, and the file is reported as a loading
                            // problem.
                            if (!entry.isDirectory() && !entry.getName().contains(".metadata")) {

                                newMapSet.setLastModified(entry.getTime());
                                String entryPath = entry.getName();
                                String filename = entryPath.substring(entryPath.indexOf("/") + 1,
                                        entryPath.lastIndexOf("."));
                                filename = URLDecoder.decode(filename, "utf-8");
                                // Records which archive holds this place, then extracts that
                                // place's KML into the cache.
                                placesManager.insertOrUpdatePlaceFilename(filename, boundaryFile.getAbsolutePath());
                                ensureCachedKml(filename, boundaryFile.getAbsolutePath());
                            }
                        }

                        // update view every 5th boundary file
                        if (bundleCounter++ >= 5) {
                            // Same counting as the bundle loop: the broadcast fires when the old
                            // count has reached 5.
                            LocalBroadcastManager.getInstance(app).sendBroadcast(
                                    new Intent("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_UPDATED"));
                            bundleCounter = 0;
                        }
                    } catch (Exception e) {
                        ExpandableListItem invalidFileItem = new ExpandableListItem(
                                app.getString(R.string.error_validating_file) + " " + zipFile.getName());
                        invalidFileItem.getDetails().add(e.getMessage());
                        mapLoadingProblems.add(invalidFileItem);
                        e.printStackTrace();
                    } finally {
                        zipFile.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reset with no closing broadcast, unlike the bundle loop, so up to five boundary
            // files can go unannounced until a later broadcast.
            bundleCounter = 0;

            // add KML files
            for (File cacheFile : cacheFiles) {
                // KML files are only collected here; they are parsed later by whoever calls
                // getUserKmlFiles.
                userKmlFiles.add(cacheFile);
            }

        }

        // One notification covers every problem from every folder in this scan.
        if (!mapLoadingProblems.isEmpty()) {
            notifyUserOfInvalidBundles();
        }
    }

    /**
     * Reads the bundle's .metadata entry, decrypts and parses it, fills in dates, path, parent
     * code and permissions, marks older duplicates, adds the set to the list and then indexes its
     * entries. A null parse returns false without reporting anything. An exception reports the
     * file and returns false, though a set already added stays in the list. A null file counts as
     * valid.
     */
    private boolean addBundleIfValid(CopyOnWriteArrayList<MapSet> userMapSets, File mapPackFile, boolean isElite,
            boolean hasDMBOfflineAccess) {

        boolean retVal = false;

        if (mapPackFile != null) {

            try {
                String filePath = mapPackFile.getAbsolutePath();

                Encryptor encector = new Encryptor();
                byte[] metadataInfo = encector.decrypt(
                        MiniZipUtils.loadFileFromZipFile(filePath, ".metadata", doLog));
                ByteArrayInputStream bais = new ByteArrayInputStream(metadataInfo);

                MapSet newMapSet = MapSet.from(bais);
                if (newMapSet == null) {
                    return false;
                }

                // Download date is the bundle file's own timestamp; last-modified is the .metadata
                // entry's zip time converted from seconds to milliseconds.
                newMapSet.setDownloadDate(mapPackFile.lastModified());
                newMapSet.setLastModified(
                        MiniZipUtils.getModDateTime(filePath, ".metadata", doLog) * 1000L);
                newMapSet.setFilename(filePath);
                // The parent code lets size and update queries match a bundle by either its own
                // place or its parent place.
                newMapSet.setParentPlaceCode(
                        PlacesManager.getInstance().getParentPlaceCodeForPlaceCode(newMapSet.getPlaceCode()));

                purchaseManager.setMapTypePermissions(newMapSet, isElite, hasDMBOfflineAccess);

                // look for older maps of the same type and mark them as old
                for (MapSet mSet : userMapSets) {
                    // Duplicates need the same place code and an identical map-type array; two
                    // bundles of one place with different map types both stay current.
                    if (mSet.getPlaceCode() != null && mSet.getPlaceCode().equals(newMapSet.getPlaceCode())
                            && Arrays.equals(mSet.getMapTypes(), newMapSet.getMapTypes())) {
                        if (mSet.getLastModified() > newMapSet.getLastModified()) {
                            newMapSet.setOldData(true);
                        } else {
                            mSet.setOldData(true);
                        }
                    }
                }
                // The set is visible to readers before its tile rows exist; until
                // insertDigitalMapBundleData sets its id, tile lookups skip it if the id is -1.
                userMapSets.add(newMapSet);
                boolean inserted = insertDigitalMapBundleData(filePath, newMapSet);

                // This has to follow the database insert: ensureCachedKml locates polygon.kmz
                // through getDMBIdFor and the tile index, which exist only after that insert.
                placesManager.insertOrUpdatePlaceFilename(newMapSet.getPlaceCode(), filePath);
                ensureCachedKml(newMapSet.getPlaceCode(), filePath);
                retVal = inserted;
            } catch (Exception e) {
                ExpandableListItem invalidFileItem = new ExpandableListItem(
                        app.getString(R.string.error_validating_file) + " " + mapPackFile.getName());
                invalidFileItem.getDetails().add(e.getMessage());
                mapLoadingProblems.add(invalidFileItem);
                e.printStackTrace();
            }
        } else {
            // A null file is reported as accepted, so the caller counts it towards the next
            // progress broadcast.
            retVal = true;
        }

        return retVal;
    }

    /**
     * Permissions are reapplied to the current sets at once so lookups reflect them immediately.
     * The sync that follows rebuilds the sets and applies permissions again, with no activation or
     * place checks.
     */
    public void refreshMapSetPermissions() {

        boolean isElite = PurchaseManager.getInstance().isElite();
        boolean hasDMBOfflineAccess = checkDMBOfflineAccess();

        for (MapSet mapSet : userMapSets) {
            PurchaseManager.getInstance().setMapTypePermissions(mapSet, isElite, hasDMBOfflineAccess);
        }
        syncDigitalMapBundles(false, false, null);
    }

    /**
     * Runs the check on a new thread because each key may trigger a network activation.
     */
    public void checkSdCardActivationAsync() {

        new Thread() {
            public void run() {
                checkSdCardActivation();
            }
        }.start();
    }

    /**
     * Each key file is checked in turn, and since activationKeyStatus is reset per key,
     * hasActivationSuccess reports on that key alone. One broadcast is sent if any key activated.
     */
    public void checkSdCardActivation() {

        boolean needSyncUI = false;

        for (String key : getActivationKeys()) {

            checkSdCardActivation(key);

            if (hasActivationSuccess()) {
                needSyncUI = true;
            }
        }

        if (needSyncUI) {
            Intent intent = new Intent("BROADCAST_ACTION_SDCARD_ACTIVATION_CHECKED");
            LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        }
    }

    /**
     * A key the purchase store does not yet know (-2) is inserted first, then its result is read
     * again. Activation is attempted only for a result of 0 with a network connection. Success
     * stores true, sets status 1 and syncs purchases. Decrypt or already-activated failures store
     * false and set -1; any other failure changes nothing, so the key is tried again next time.
     */
    protected void checkSdCardActivation(String activationKey) {

        activationKeyStatus = -2;

        int keyStatus = purchaseManager.getActivationKeyResult(activationKey);

        if (activationKey != null && keyStatus == -2) {
            purchaseManager.insertActivationKey(activationKey);
        }

        keyStatus = purchaseManager.getActivationKeyResult(activationKey);

        if (activationKey != null && keyStatus == 0 && app.isConnectedToNetwork()) {

            ActivateSDCard activateTask = new ActivateSDCard(null, activationKey);
            activateTask.execute();

            if (!activateTask.isFailed()) {

                purchaseManager.updateActivationResult(activationKey, true);
                activationKeyStatus = 1;
                purchaseManager.syncPurchasesInCurrentThread(null);

            } else {

                Exception exception = activateTask.getException();
                // unable to activate sdcard
                if (exception instanceof SDCardDecryptException
                        || exception instanceof SDCardAlreadyActivatedException) {

                    purchaseManager.updateActivationResult(activationKey, false);
                    activationKeyStatus = -1;
                }
            }
        }
    }

    /**
     * Looks for names ending in "activationkey.txt", ignoring case, in every bundle folder; each
     * file's trimmed contents become one key. A file that fails to read is skipped. Order follows
     * the folder list and then listFiles, which does not guarantee any order.
     */
    public ArrayList<String> getActivationKeys() {

        ArrayList<String> keys = new ArrayList<String>();

        for (File mapFolder : mapBundlesFolders) {
            File[] keyFiles = mapFolder.listFiles(new FilenameFilter() {

                public boolean accept(File dir, String name) {

                    return name.toLowerCase().endsWith("activationkey.txt");
                }
            });
            if (keyFiles != null) {

                FileInputStream inputStream = null;

                for (File keyFile : keyFiles) {

                    try {
                        inputStream = new FileInputStream(keyFile);
                        String key = readDataChunked(inputStream).toString();
                        // Trimming drops trailing newlines or spaces, so a file holding "ABC\n"
                        // yields the key "ABC".
                        keys.add(key.trim());
                    } catch (Exception e) {

                        e.printStackTrace();
                    } finally {
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (IOException e) {

                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return keys;
    }

    public boolean hasMetadata() {

        return hasMetadata;
    }

    /**
     * Reflects only the most recent key check, -1 meaning the server refused the key.
     */
    public boolean hasActivationErrors() {

        return activationKeyStatus == -1;
    }

    private boolean hasActivationSuccess() {

        return activationKeyStatus == 1;
    }

    /**
     * Copies the whole stream in 1024-byte reads until read returns -1; the caller still owns and
     * must close the input stream.
     */
    private static ByteArrayOutputStream readDataChunked(InputStream i) throws IOException {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        int readValue;
        int bufferSize = 1024;
        byte[] buf = new byte[bufferSize];

        while ((readValue = i.read(buf)) != -1) {

            bytes.write(buf, 0, readValue);
        }

        return bytes;
    }

    /**
     * Posts notification id 2 on the "map_pack_errors" channel, so a newer problem report replaces
     * an older one. Tapping it opens a list activity with the collected problems passed as an
     * extra. The flag stays true until the next scan resets it, and the list is emptied for the
     * next scan.
     */
    private void notifyUserOfInvalidBundles() {

        NotificationCompat.Builder builder = NotificationHelper.getInstance(app.getApplicationContext())
                .getNetificationBuilder("map_pack_errors");

        builder.setSmallIcon(R.drawable.ntftn_small_icon_invalid_dmb)
                .setContentTitle(app.getString(R.string.error_loading_dmb))
                .setContentText(app.getString(R.string.select_view_dmb_loading_problems));

        Intent i = new Intent(app.getApplicationContext(), WelvavexExpandableListActivity.class);
        // The problem items travel as parcelables, so the activity receives them inside the intent
        // extras.
        i.putParcelableArrayListExtra("EXTRA_LIST_ITEMS", mapLoadingProblems);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        builder.setContentIntent(PendingIntent.getActivity(app.getApplicationContext(), 0, i, 134217728 | PendingIntent.FLAG_IMMUTABLE));
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(2, builder.build());
        hasLoadingErrors = true;

        mapLoadingProblems.clear();
    }

    public boolean hasLoadingErrors() {

        return hasLoadingErrors;
    }

    /**
     * Starts from the folders Utils finds for "WelvavexMapBundles" and adds the download helper's
     * bundle folder if it is not already listed; File equality compares paths.
     */
    public void locateMapBundles() {

        ArrayList<File> temp = Utils.Files.parseFolders(mContext, "WelvavexMapBundles");

        File defaultDmbDir = MapBundleDownloadHelper.getMapBundleDir();
        if (!temp.contains(defaultDmbDir)) {
            temp.add(defaultDmbDir);
        }
        // The list is built first and swapped in with one assignment, so readers see either the
        // old folder list or the complete new one.
        mapBundlesFolders = temp;
    }

    /**
     * On a new thread, clears the download id of every record the download helper reports as done,
     * then runs nextAction on that thread; nextAction must not be null. If the query throws, the
     * cursor is still closed but nextAction does not run.
     */
    public void syncWithDownloadHelper(final Runnable nextAction) {

        new Thread() {
            public void run() {

                Cursor c = null;

                try {

                    // Place ids and URLs are gathered in matching order and updated only after the
                    // read loop, so the table is not written while the cursor is still walking it.
                    ArrayList<Integer> placeIds = new ArrayList<Integer>();
                    ArrayList<String> urls = new ArrayList<String>();

                    MapBundleDownloadHelper mbdh = MapBundleDownloadHelper.getInstance();

                    // check all downloads in progress
                    String selectText = "SELECT * FROM " + DMB_DB_DOWNLOAD_INFO_TABLE + " WHERE " + DMB_DOWNLOAD_ID
                            + " IS NOT NULL";

                    c = openHelper.getReadableDatabase().rawQuery(selectText, null);

                    // get the placeIds and urls of all completed downloads from
                    // download manager
                    while (c.moveToNext()) {

                        // Only rows that still have an id are read, so only downloads this table
                        // thinks are running are checked.
                        if (mbdh.isDone(c.getLong(c.getColumnIndex(DMB_DOWNLOAD_ID)))) {
                            placeIds.add(c.getInt(c.getColumnIndex(DMB_PLACEID)));
                            urls.add(c.getString(c.getColumnIndex(DMB_DOWNLOAD_URL)));
                        }
                    }

                    // reset download Id for all completed downloads
                    for (int i = 0; i < placeIds.size(); i++) {

                        // The update matches on place id and URL together, because one place can
                        // have several download records.
                        Integer placeId = placeIds.get(i);
                        String url = urls.get(i);

                        ContentValues values = new ContentValues();
                        values.putNull(DMB_DOWNLOAD_ID);

                        openHelper.getWritableDatabase().update(DMB_DB_DOWNLOAD_INFO_TABLE, values,
                                DMB_PLACEID + " = ? AND " + DMB_DOWNLOAD_URL + " = ?",
                                new String[] { placeId.toString(), url });
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                nextAction.run();
            }
        }.start();

    }

    /**
     * If a sync is already running, the call only sets runAgain and returns; this call's flags and
     * nextAction are discarded, and the rerun uses the running call's flags. Otherwise it shows
     * notification 4 and starts a thread that scans until no new request arrives.
     */
    public void syncDigitalMapBundles(boolean checkSdCardActivation, boolean checkPlacesValidity,
            final Runnable nextAction) {

        if (!dmbSyncInProgress.compareAndSet(false, true)) {
            runAgain = true;
            return;
        }

        Intent mapIntent = new Intent(app, OffTheGridMapsActivity.class);
        app.showNotification(4, "map_pack_sync",
                mapIntent, R.string.loading_maps_short, R.drawable.status_map, R.drawable.status_sync_tab);

        initThread = new Thread() {

            public void run() {

                PowerManager.WakeLock wakeLock = null;

                try {
                    PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "syncDigitalMapBundles()");

                    // The partial wake lock keeps the CPU running through a long scan even if the
                    // screen turns off.
                    wakeLock.acquire();

                    do {
                        // runAgain is cleared at the start of each pass, so a request that arrives
                        // during this pass triggers exactly one more pass.
                        runAgain = false;

                        LocalBroadcastManager.getInstance(app).sendBroadcast(
                                new Intent("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_STARTED"));

                        // Folders are located first because both the activation check and the scan
                        // read mapBundlesFolders.
                        locateMapBundles();

                        if (checkPlacesValidity) {
                            placesManager.checkPlacesValidity();
                        }
                        // Activation runs before the scan so the offline-access flag and purchases
                        // used for permissions during the scan reflect any new activation.
                        if (checkSdCardActivation) {
                            checkSdCardActivation();
                        }
                        // Cleanup must follow the scan because it prunes the lists the scan just
                        // built; initMaps comes last so maps start from the final lists.
                        initUserCacheInfo();
                        cleanUpDmbs();
                        app.initMaps();
                    } while (runAgain);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (wakeLock != null) {
                        wakeLock.release();
                    }
                    // The flag is cleared before nextAction runs, so a nextAction can start a new
                    // sync. An exception in a pass ends the loop, but the lock release, completion
                    // broadcast and notification removal still happen.
                    dmbSyncInProgress.set(false);
                    LocalBroadcastManager.getInstance(app)
                            .sendBroadcast(new Intent("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_COMPLETED"));
                    app.clearNotification(4);
                }
                // nextAction runs after the finally block, so it also runs when a pass threw.
                initThread = null;
                if (nextAction != null) {
                    nextAction.run();
                }
            }
        };
        initThread.start();
    }

    public static boolean getDmbSyncInProgress() {

        return dmbSyncInProgress.get();
    }

    /**
     * Empties each set's cached access map for every set in the list.
     */
    public void clearCachedMapPackAccess() {

        for (MapSet set : userMapSets) {

            set.getAccessRightMap().clear();
        }
    }

    /**
     * For each map type and each zoom in its range, counts how many tiles covered by the place's
     * KML outline are present in the tile index. Any shortfall becomes a detail line such as
     * "<type name>, Level 12: 90 of 100 found (10 missing)". The validation time is recorded even
     * when problems were found or no KML place exists.
     */
    private void validateMapSet(String filename, MapSet set) {

        char mapTypes[] = set.getMapTypes();

        ExpandableListItem listItem = null;

        for (int i = 0; i < mapTypes.length; i++) {

            // The min and max zoom arrays are indexed in step with mapTypes, so all three must
            // have the same length.
            for (int j = set.getMinZoomLevels()[i]; j <= set.getMaxZoomLevels()[i]; j++) {

                // The KML place is fetched again on every zoom level of every map type.
                KmlPlace kmlPlace = getKMLPlace(set.getPlaceId(), set.getDmbId(), filename);
                if (kmlPlace != null) {

                    ArrayList<KmlPolygon> kmlPolys = kmlPlace.getPolygons();

                    long tileCount = 0;
                    long totalTiles = 0;

                    for (KmlPolygon kmlPoly : kmlPolys) {

                        ArrayList<GeodeticCoordinate> coords = kmlPoly.getOuterBoundary();
                        Pixel[] points = new Pixel[coords.size()];

                        // Only each polygon's outer boundary is projected into pixel space at zoom
                        // j; inner boundaries are ignored.
                        for (int xx = 0; xx < coords.size(); xx++) {
                            GeodeticCoordinate coord = coords.get(xx);
                            Pixel point = TileSystem.LatLongToPixelXY(coord.getLatitude(), coord.getLongitude(), j);
                            points[xx] = point;
                        }

                        TilePolygon[] polygons = new TilePolygon[1];

                        polygons[0] = new TilePolygon(points, j);
                        TileEnumeration tileEnumeration = new TileEnumeration(polygons);

                        while (tileEnumeration.hasMoreElements()) {

                            String quadkey = (String) tileEnumeration.nextElement();

                            totalTiles++;

                            // validateTile does not filter by bundle id, so a tile indexed from
                            // any bundle counts as found.
                            if (validateTile(quadkey, mapTypes[i])) {
                                tileCount++;
                            }
                        }
                    }

                    // Only zoom levels with missing tiles add a line, and all of a set's lines
                    // share one problem entry.
                    if (tileCount != totalTiles) {

                        if (listItem == null) {
                            listItem = new ExpandableListItem(set.getName());
                        }

                        listItem.getDetails().add(app.getMapTypeNameUserFriendly(mapTypes[i]) + ", Level " + j + ": "
                                + tileCount + " of " + totalTiles + " found (" + (totalTiles - tileCount) + " missing)");
                    }

                } else {
                    Log.i("DMBM", "Unable to validate map bundle file: no kml place found!");
                }
            }
        }

        if (listItem != null) {
            mapLoadingProblems.add(listItem);
        }
        setLastValidated(filename);
    }

    /**
     * True when at least one tile row has this quadkey and the given map type's string form.
     */
    private boolean validateTile(String quadkey, char mapType) {

        boolean tileFound = false;
        SQLiteDatabase db = openHelper.getReadableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM " + DMB_DB_MAP_TILES_TABLE + " WHERE " + QUADKEY + " = ? AND " + MAP_TYPE_CHAR
                    + " = ?", new String[] { quadkey, TileSystem.getMapTypeString(mapType) });

            if (c.getCount() > 0) {
                tileFound = true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return tileFound;
    }

    /**
     * True only when a row exists for the path and its stored validation time equals the file's
     * current lastModified; any change to the file makes it unchecked again.
     */
    private boolean isChecked(String filename) {

        File mapSetFile = new File(filename);
        SQLiteDatabase db = openHelper.getReadableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery("SELECT " + DMB_LAST_VALIDATED + " FROM " + DMB_DB_DMBS_TABLE + " WHERE " + DMB_FILENAME
                    + " = ?", new String[] { filename });
            if (c.moveToFirst() && c.getLong(0) == mapSetFile.lastModified()) {

                return true;
            } else {

                return false;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Updates by path, so a bundle with no row in the bundles table is left unchanged.
     */
    private void setLastValidated(String filename) {

        File mapSetFile = new File(filename);
        ContentValues values = new ContentValues(1);
        values.put(DMB_LAST_VALIDATED, mapSetFile.lastModified());

        SQLiteDatabase db = openHelper.getWritableDatabase();

        db.update(DMB_DB_DMBS_TABLE, values, DMB_FILENAME + " = ?", new String[] { filename });
    }

    /**
     * The cache file is named by numeric place id, whereas ensureCachedKml names its files by
     * encoded place code. A missing or empty cache file is refilled from the bundle's polygon.kmz
     * entry through the tile index, then its doc.kml entry is parsed. Any failure to open or parse
     * returns null.
     */
    public KmlPlace getKMLPlace(int placeId, long dmbId, String bundlePath) {
        KmlPlace retval = null;

        File kmlFile = new File(KmlPlace.getKMLCacheDir(app), placeId + ".kmz");

        // An empty file is treated like a missing one, so a failed earlier write does not stay
        // cached.
        if (!kmlFile.exists() || kmlFile.length() == 0) {

            // The entry position comes from the tile index, so this extraction only works for
            // bundles already inserted into the database.
            UNZ64FilePos pos = getUNUnz64FilePos(dmbId, "polygon.kmz");

            if (pos != null) {
                String server = ConfigurationManager.serverUrl.get();
                boolean staging = server.indexOf("vdev") != -1 ? true : false;

                byte[] fileBytes = MiniZipUtils.loadFileFromZipFileUsingPos(bundlePath, "polygon.kmz",
                        pos.pos_in_zip_directory, pos.num_of_file, staging);

                FileOutputStream kmlOutStream = null;
                try {
                    kmlOutStream = new FileOutputStream(kmlFile);
                    kmlOutStream.write(fileBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (kmlOutStream != null) {
                            kmlOutStream.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }

        ZipFile zipFile = null;
        try {

            // This runs even when extraction did not happen, and a missing cache file then throws
            // inside the try and yields null.
            zipFile = new ZipFile(kmlFile);
            ZipEntry e = zipFile.getEntry("doc.kml");
            if (e != null) {
                InputStream ins = zipFile.getInputStream(e);
                retval = KmlPlace.from(ins);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
            }
        }
        return retval;
    }

    // ======================================================================
    public final boolean insertDigitalMapBundleData(String filename, MapSet set) {

        // skip the insert if this filename is already in the database
        long existingId = getDMBIdFor(filename);
        // A path that already has a row is not indexed again; the set only takes the existing id.
        // Otherwise one bundle row is inserted and the zip's entry positions are read in pages of
        // 10000 and stored as tile rows, one transaction per page.
        if (existingId != -1) {

            Debug.debugWrite("DMBM:: insertDigitalMapBundleData trying to insertDBM data for " + filename
                    + " but it already exists at " + existingId);

            set.setDmbId(existingId);
            return true;
        }

        // If the bundle row cannot be inserted (-1), no tile rows are written, the set gets no id,
        // and the method still returns true.
        long insertedId = insertMapSetData(filename, set);
        if (insertedId != -1) {
            long interval = 10000;
            // With 25000 entries the pages start at 0, 10000 and 20000; after the third page the
            // index reaches 30000, passes the count and the loop ends.
            long entryCount = MiniZipUtils.loadUNZ64FilePosFromFileGetSize(filename, doLog);
            Debug.debugWrite("DMBM:: insertDigitalMapBundleData " + filename + " entry count=" + entryCount + "\n");
            long index = 0;
            while (index <= entryCount) {
                String entryLine = MiniZipUtils.loadUNZ64FilePosFromFilePaged(filename, index, interval, doLog);

                // lock only around inserting into the table
                synchronized (insertMapTileStatementLock) {
                    SQLiteDatabase db = openHelper.getWritableDatabase();
                    db.beginTransaction();
                    try {

                        // Compiled once and reused for every later bundle and page; the lock keeps
                        // two threads from binding values into this shared statement at the same
                        // time.
                        if (null == insertMapTileStatement) {
                            insertMapTileStatement = db.compileStatement(
                                    "INSERT INTO  " + DMB_DB_MAP_TILES_TABLE + " ( " + ID + "," + DMB_FILE_ID + ","
                                            + MAP_FILE_NAME + "," + POS_IN_ZIP + "," + NUM_OF_FILE + "," + QUADKEY
                                            + "," + MAP_TYPE_CHAR + " )" + "VALUES (?, ?, ?, ?, ?,?, ?);");
                        }

                        // loop through the entryLines string and pull out the
                        // three components filename,pos_in_zip,num_of_file
                        for (String thisEntry : entryLine.split("\n")) {

                            // Each line has the form "name,position,number". A line that fails to
                            // parse throws out of the page, so that page's transaction rolls back
                            // while earlier pages stay committed, and the caller reports the file.
                            String[] eachtoken = thisEntry.split(",");
                            long pos_in_zip = Long.parseLong(eachtoken[1]);
                            long num_of_file = Long.parseLong(eachtoken[2]);
                            insertMapTileStatement.bindNull(1);
                            insertMapTileStatement.bindLong(2, insertedId);

                            if (eachtoken[0] != null) {
                                insertMapTileStatement.bindString(3, eachtoken[0]);
                            } else {
                                insertMapTileStatement.bindNull(3);
                            }

                            insertMapTileStatement.bindLong(4, pos_in_zip);
                            insertMapTileStatement.bindLong(5, num_of_file);

                            // For an entry named like "MapPack/x/…/0231.map", the type comes from
                            // the second path segment ("x") and the quadkey is the last segment
                            // without its extension ("0231"). Other names store null in both
                            // columns.
                            String quadkey = getQuadKey(eachtoken[0]);
                            if (quadkey != null) {
                                insertMapTileStatement.bindString(6, quadkey);
                            } else {
                                insertMapTileStatement.bindNull(6);
                            }

                            String mapType = getMapTypeChar(eachtoken[0]);
                            if (mapType != null) {
                                insertMapTileStatement.bindString(7, mapType);
                            } else {
                                insertMapTileStatement.bindNull(7);
                            }

                            insertMapTileStatement.execute();
                            // Cleared after each row so no value from this row can carry into the
                            // next.
                            insertMapTileStatement.clearBindings();
                        }

                        db.setTransactionSuccessful();
                        // Set inside every successful page, so the set has its id as soon as the
                        // first page commits.
                        set.setDmbId(insertedId);

                    } finally {
                        db.endTransaction();
                    }

                }
                // loop forward "interval" files to get the next batch
                index += interval;
                // Ends the loop as soon as the next page would start past the last entry.
                if (index > entryCount) {
                    // we are done if we are past the end
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Drops sets and points files whose files no longer exist. Copy-on-write iteration walks a
     * snapshot, so removing during the loop is allowed. Each removed bundle's database rows are
     * deleted on its own thread.
     */
    public void cleanUpDmbs() {

        // remove any packs that don't exist
        for (MapSet mapSet : userMapSets) {

            try {
                final File zipFile = new File(mapSet.getFilename());
                if (!zipFile.exists()) {

                    // The set leaves the in-memory list at once, while its database rows are
                    // deleted later by the background thread.
                    userMapSets.remove(mapSet);
                    new Thread() {
                        public void run() {
                            deleteDigitalMapBundle(zipFile.getAbsolutePath());
                        }
                    }.start();
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        // remove any plats that don't exist
        for (PreGeneratedPointsFile ppf : preGenPointsFiles) {

            File file = new File(ppf.pointsFilename);
            if (!file.exists()) {

                preGenPointsFiles.remove(ppf);
            }
        }
    }

    /**
     * True only when at least one key file exists and the purchase store's result for the first
     * key found is 0; any further keys are not consulted.
     */
    public boolean checkDMBOfflineAccess() {

        boolean hasOfflineAccess = false;

        ArrayList<String> keys = getActivationKeys();

        if (keys.size() > 0 && purchaseManager.getActivationKeyResult(keys.get(0)) == 0) {
            hasOfflineAccess = true;
        }

        return hasOfflineAccess;
    }

    /**
     * Tries each map set in list order and returns the first tile that decodes. Sets are skipped
     * if they lack the overlay or access right, are marked old, do not overlap the tile's region,
     * lack the map type at this zoom, have no id, or have no index entry. A zero-length entry
     * returns the shared empty tile, and null means no set had the tile.
     */
    public Drawable getTileDrawableFromDMBs(WelvavexMapTile currentTile) {

        Drawable tileDrawable = null;
        CopyOnWriteArrayList<MapSet> mapSets = userMapSets;

        // Reads the shared list once, so the whole lookup uses one list even if a new scan starts.
        if (mapSets.size() == 0) {

            return tileDrawable;
        }

        // since we do not have tiles at level 0 use level 1
        String quadkey = TileSystem.TileXYToQuadKey(currentTile.getX(), currentTile.getY(),
                Math.max(currentTile.getZoomLevel(), 1));
        // The tile name's first character is the map type and the remainder names the tile, as the
        // type check and substring(1) below rely on.
        String mapName = TileSystem.GetTileName(quadkey, currentTile.getType().getId());

        outerloop: for (MapSet mapSet : mapSets) {

            if (mapSet == null) {

                continue;
            }

            try {

                // The folder part of the entry path depends only on the quadkey, so it is the same
                // for every set and type.
                String path = WelvavexTileWriter.getTilePath(quadkey, "");

                if (!mapSet.hasMapOverlay(currentTile.getType().getId())
                        || !mapSet.hasAccessRightForMapType(currentTile.getType().getId())) {
                    continue;
                }

                // Only the newest bundle for a place and map-type set serves tiles; older copies
                // stay listed but are skipped here.
                if (mapSet.isOldData()) {
                    continue;
                }

                // A set with no region is not skipped by this check.
                GeoRegion currentRegion = currentTile.getGeoRegion();
                // check if regions overlap first
                if (mapSet.getGeoRegion() != null && !mapSet.getGeoRegion().isOverlapping(currentRegion)) {
                    continue;
                }

                int currentZoom = currentTile.getZoomLevel();
                char types[] = mapSet.getMapTypes();
                int minZoom[] = mapSet.getMinZoomLevels();
                int maxZoom[] = mapSet.getMaxZoomLevels();

                // Drops the leading map-type character and adds the .map extension that bundle
                // entries use.
                String tileNameFromQueriedQuadkey = mapName.substring(1) + ".map";

                for (int i = 0; i < types.length; i++) {

                    // check that the current map set is of the requested type
                    if (types[i] != mapName.charAt(0)) {
                        // A set can hold several map types, each with its own zoom range at the
                        // same index in the zoom arrays.
                        continue;
                    }

                    // make sure that the current zoom level is in range for the
                    // map set and map type
                    if (currentZoom > maxZoom[i] || currentZoom < minZoom[i]) {
                        continue;
                    }

                    // Rebuilt in the same "MapPack/<type><path>/<name>.map" form that getQuadKey
                    // and getMapTypeChar expect when the index is filled.
                    String packMapName = "MapPack/" + TileSystem.getMapTypeString(types[i]) + path + "/"
                            + tileNameFromQueriedQuadkey;

                    // An id of -1 means the set has no index rows to look up.
                    if (mapSet.getDmbId() == -1) {

                        continue;
                    }

                    // Reading by stored position seeks straight to one entry instead of scanning
                    // the bundle's directory.
                    UNZ64FilePos pos = getUNUnz64FilePos(mapSet.getDmbId(), packMapName);
                    if (pos != null) {

                        byte[] tileBytes = MiniZipUtils.loadFileFromZipFileUsingPos(mapSet.getFilename(), packMapName,
                                pos.pos_in_zip_directory, pos.num_of_file, doLog);

                        if (tileBytes != null) {

                            // A zero-length entry still counts as a hit and ends the search, so no
                            // later set is tried for that tile.
                            if (tileBytes.length == 0) {

                                tileDrawable = emptyTile;
                                break outerloop;
                            }

                            com.welvavex.mobile.ui.mapping.MapTile tile = com.welvavex.mobile.ui.mapping.MapTile
                                    .deserialize(tileBytes);
                            String secret = mapSet.getSecret();

                            // A tile whose key data differs from its set's secret is skipped, and
                            // so is one whose image bytes do not decode; the search then moves to
                            // the next type or set.
                            if (tile.keyData.equals(secret)) {

                                Bitmap bitmap = BitmapFactory.decodeByteArray(tile.imgData, 0, tile.imgData.length);
                                if (bitmap != null) {

                                    tileDrawable = new BitmapDrawable(app.getResources(), bitmap);
                                    break outerloop;
                                } else {

                                    continue;
                                }
                            } else {
                                continue;
                            }
                        }
                    }
                }
            } catch (Exception e) {

                // An error in one set only skips that set; the search continues with the next one.
                e.printStackTrace();
                continue;
            }
        }

        return tileDrawable;
    }

    /**
     * Returns accessible, current points files whose quadkey prefix starts the tile's quadkey;
     * prefix "0231" matches tile "023112" but not "0230". A null quadkey gives an empty list.
     */
    public ArrayList<PreGeneratedPointsFile> getPointsFilesForQuadkey(String tileQuadkey, int maxDetailLevel) {

        ArrayList<PreGeneratedPointsFile> validPointsFiles = new ArrayList<PreGeneratedPointsFile>();

        if (tileQuadkey != null) {

            for (PreGeneratedPointsFile pf : preGenPointsFiles) {

                if (pf.quadkeyPrefix != null && tileQuadkey.startsWith(pf.quadkeyPrefix) && pf.hasAccess()
                        && !pf.isOldData()) {
                    validPointsFiles.add(pf);
                }
            }
        }
        return validPointsFiles;
    }

    public ArrayList<File> getUserKmlFiles() {

        // Returns the live list, which the next scan clears and refills.
        return userKmlFiles;
    }

    public KmlPlace getKmlForPlace(String placeCode) {

        return getKmlForPlace(placeCode, null);
    }

    /**
     * Without a filename, falls back to the file of the place's selected custom overlay; if there
     * is none, returns null without touching the cache.
     */
    public KmlPlace getKmlForPlace(String placeCode, String filename) {

        KmlPlace retval = null;

        if (filename == null) {

            Place customPlace = placesManager.getSelectedCustomOverlayPlace(placeCode);
            if (customPlace != null) {
                filename = customPlace.getFilename();
            }
        }
        if (filename != null) {

            retval = checkCachedKmlForPlace(ensureCachedKml(placeCode, filename));
        }

        return retval;
    }

    /**
     * Keeps the cache file "<encoded place code>.kmz" up to date and returns it whether or not it
     * could be written. It is refreshed when missing, empty, or not newer than the source; <=
     * means equal timestamps refresh too. Bundles are read through the tile index, boundary
     * archives by entry name. Any other extension returns the file untouched.
     */
    protected File ensureCachedKml(String placeCode, String filename) {

        String placeCodeEncoded = Utils.Files.encodeFilename(placeCode);
        File fromFile = new File(filename);
        File toFile = new File(KmlPlace.getKMLCacheDir(mContext), placeCodeEncoded + ".kmz");

        if (filename != null && (!toFile.exists() || toFile.length() <= 0
                || toFile.lastModified() <= fromFile.lastModified())) {

            // This path needs the bundle's row and a polygon.kmz index entry; without them pos is
            // null and nothing is written.
            if (filename.endsWith("tdmb")) {

                long dmbId = getDMBIdFor(filename);

                UNZ64FilePos pos = getUNUnz64FilePos(dmbId, "polygon.kmz");

                if (pos != null) {
                    String server = ConfigurationManager.serverUrl.get();
                    boolean staging = server.indexOf("vdev") != -1 ? true : false;

                    byte[] fileBytes = MiniZipUtils.loadFileFromZipFileUsingPos(filename, "polygon.kmz",
                            pos.pos_in_zip_directory, pos.num_of_file, staging);

                    FileOutputStream kmlOutStream = null;
                    try {

                        kmlOutStream = new FileOutputStream(toFile);
                        kmlOutStream.write(fileBytes);

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (kmlOutStream != null) {
                                kmlOutStream.close();
                            }
                        } catch (IOException e) {
                        }
                    }
                }
            } else if (filename.endsWith("tdkb")) {

                // The first file entry that is not metadata supplies the folder prefix and
                // extension; for "gmu/Unit%201.kml" that is "gmu/" and ".kml". The place's entry
                // is then looked up as prefix + encoded code + extension, decrypted and written to
                // the cache.
                ZipFile zipFile = null;
                InputStream in = null;
                ByteArrayOutputStream from = null;
                FileOutputStream to = null;
                try {
                    zipFile = new ZipFile(new File(filename));

                    Enumeration entries = zipFile.entries();
                    String entryPath = "";
                    String extension = "";

                    while (entries.hasMoreElements()) {
                        ZipEntry currentEntry = ((ZipEntry) entries.nextElement());
                        if (!currentEntry.isDirectory() && !currentEntry.getName().contains(".metadata")) {

                            String entryName = currentEntry.getName();
                            entryPath = entryName.substring(0, entryName.indexOf("/") + 1);
                            extension = entryName.substring(entryName.lastIndexOf("."), entryName.length());
                            break;
                        }
                    }

                    // If no entry has that name the cache file is left as it was, and the caller's
                    // parse may return null.
                    ZipEntry e = zipFile.getEntry(entryPath + placeCodeEncoded + extension);
                    if (e != null) {
                        in = zipFile.getInputStream(e);
                        from = readDataChunked(in);
                        byte[] decryptData = new Encryptor().decrypt(from.toByteArray());

                        to = new FileOutputStream(toFile);
                        to.write(decryptData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (from != null) {
                            from.close();
                        }
                        if (to != null) {
                            to.close();
                        }
                        if (zipFile != null) {
                            zipFile.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }

        // Callers receive this path even when extraction failed; checkCachedKmlForPlace then
        // returns null for a missing or unreadable file.
        return toFile;
    }

    /**
     * Opens the cached .kmz as a zip and parses its doc.kml entry. A missing file, a missing entry
     * or a parse error gives null.
     */
    private KmlPlace checkCachedKmlForPlace(File cachedKmlFile) {

        KmlPlace kmlPlace = null;

        if (cachedKmlFile != null) {

            InputStream in = null;
            ZipFile zipFile = null;
            try {

                zipFile = new ZipFile(cachedKmlFile);
                ZipEntry e = zipFile.getEntry("doc.kml");
                if (e != null) {
                    in = zipFile.getInputStream(e);
                    kmlPlace = KmlPlace.from(in);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (zipFile != null) {
                        zipFile.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                }
            }
        }

        return kmlPlace;
    }

    /**
     * Old sets count too; with checkRights false only the presence of the overlay matters.
     */
    public boolean dmbsHaveMapOverlay(char maptype, boolean checkRights) {

        boolean hasOverlay = false;

        for (MapSet mapSet : userMapSets) {
            if (mapSet.hasMapOverlay(maptype)) {
                if (!checkRights || mapSet.hasAccessRightForMapType(maptype)) {
                    hasOverlay = true;
                    break;
                }
            }
        }

        return hasOverlay;
    }

    // ==========================================private
    // helpers===================================================

    private String getMapTypeChar(String filename) {

        // Returns the second "/"-separated segment once "MapPack/" appears anywhere in the name;
        // "MapPack/x/12/0231.map" gives "x".
        String retVal = null;
        int foundIndex = filename.indexOf("MapPack/");
        if (-1 != foundIndex) {

            String[] tokens = filename.split("/");
            if (1 < tokens.length) {
                retVal = tokens[1];
            }
        }

        return retVal;
    }

    private String getQuadKey(String filename) {

        String retVal = null;
        int foundIndex = filename.indexOf("MapPack/");
        if (-1 == foundIndex) {
            return retVal;
        }

        // Drops the last four characters whatever the extension is. A name too short for that,
        // such as "MapPack/x/ab", throws inside the substring call and yields null.
        int qkStart = filename.lastIndexOf('/') + 1;
        try {
            retVal = filename.substring(qkStart, filename.length() - ".map".length());
        } catch (Exception e) {
        }
        return retVal;
    }

    // ------------------------- download info db

    public long insertDownloadInfo(int placeId, String downloadUrl, long size, String placeCode, String placeName,
            long modifiedDate, String searchType, String parentPlaceName) {

        // Upsert keyed by place id plus URL. It returns the new row id after an insert, or the
        // number of updated rows after an update, so callers cannot tell the two apart by value
        // alone.
        long row = -1;

        SQLiteDatabase db = openHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DMB_PLACE_CODE, placeCode);
        values.put(DMB_PLACE_NAME, placeName);
        values.put(DMB_MODIFIED_DATE, modifiedDate);

        if (searchType != null) {
            values.put(DMB_SEARCH_TYPE, searchType);
        }

        if (parentPlaceName != null) {
            values.put(DMB_PARENT_PLACE_NAME, parentPlaceName);
        }

        values.put(DMB_SIZE, size);

        // Search type and parent name are put only when non-null, so an update keeps their stored
        // values instead of nulling them.
        if (!isInDB(placeId, downloadUrl)) {

            values.put(DMB_PLACEID, placeId);
            values.put(DMB_DOWNLOAD_URL, downloadUrl);

            row = db.insert(DMB_DB_DOWNLOAD_INFO_TABLE, null, values);
        } else {

            // The update matches by place id and URL, so only this file's record gets these values.
            String where = DMB_PLACEID + " = ? AND " + DMB_DOWNLOAD_URL + " = ?";
            // Place id and URL are not in the values on update, so the key columns stay unchanged.
            String[] whereArgs = { "" + placeId, downloadUrl };

            row = db.update(DMB_DB_DOWNLOAD_INFO_TABLE, values, where, whereArgs);
        }

        return row;
    }

    /**
     * Adds the sizes of existing bundle files whose own or parent place code matches, and of
     * matching points files. Sets marked old are included, so a place with a current 10 MB bundle
     * and an old 8 MB copy reports 18 MB.
     */
    public long getSizeOnDisk(String placeCode) {

        if (placeCode == null) {

            return 0;
        }

        long size = 0;

        for (MapSet mapSet : userMapSets) {

            if (mapSet.getFilename() == null) {
                continue;
            }

            if (placeCode.equals(mapSet.getPlaceCode()) || placeCode.equals(mapSet.getParentPlaceCode())) {

                File f = new File(mapSet.getFilename());
                if (f.exists()) {
                    size += f.length();
                }
            }
        }

        // Points files match only on their own place code, not on a parent code.
        for (PreGeneratedPointsFile pointsFile : preGenPointsFiles) {

            if (pointsFile.pointsFilename == null) {
                continue;
            }

            if (placeCode.equals(pointsFile.getPlaceCode())) {

                File f = new File(pointsFile.pointsFilename);
                if (f.exists()) {
                    size += f.length();
                }
            }
        }
        return size;
    }

    /**
     * Logs every download record on one line each, printing "null" for empty columns.
     */
    public void dumpDownloadsTable() {

        Log.i("DMBM", "***************************** Downloads Table *************************");

        Cursor c = null;
        try {

            String selectSql = "SELECT * FROM " + DMB_DB_DOWNLOAD_INFO_TABLE;
            SQLiteDatabase db = openHelper.getReadableDatabase();
            c = db.rawQuery(selectSql, null);

            int placeIdCol = c.getColumnIndex(DMB_PLACEID);
            int downloadUrlCol = c.getColumnIndex(DMB_DOWNLOAD_URL);
            int placeCodeCol = c.getColumnIndex(DMB_PLACE_CODE);
            int placeNameCol = c.getColumnIndex(DMB_PLACE_NAME);
            int downloadIdCol = c.getColumnIndex(DMB_DOWNLOAD_ID);
            int fileSizeCol = c.getColumnIndex(DMB_SIZE);
            int fileNameCol = c.getColumnIndex(DMB_FILE_PATH);
            int modifiedDateCol = c.getColumnIndex(DMB_MODIFIED_DATE);

            String pID, url, pCode, pName, downloadID, fileSize, fileName, modified;

            while (c.moveToNext()) {

                pID = c.isNull(placeIdCol) ? "null" : "" + c.getInt(placeIdCol);
                url = c.isNull(downloadUrlCol) ? "null" : "" + c.getString(downloadUrlCol);
                pCode = c.isNull(placeCodeCol) ? "null" : "" + c.getString(placeCodeCol);
                pName = c.isNull(placeNameCol) ? "null" : "" + c.getString(placeNameCol);
                downloadID = c.isNull(downloadIdCol) ? "null" : "" + c.getLong(downloadIdCol);
                // Size is read as an int here even though insertDownloadInfo stores it from a
                // long.
                fileSize = c.isNull(fileSizeCol) ? "null" : "" + c.getInt(fileSizeCol);
                fileName = c.isNull(fileNameCol) ? "null" : "" + c.getString(fileNameCol);
                modified = c.isNull(modifiedDateCol) ? "null" : "" + c.getLong(modifiedDateCol);

                Log.i("DMBM",
                        "pID: " + pID + " | Url: " + url + " | pCode: " + pCode + " | pName: " + pName
                                + " | downloadID: " + downloadID + " | fileSize: " + fileSize + " | fileName: "
                                + fileName + " | modified: " + modified);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        Log.i("DMBM", "***************************** End of Downloads Table *************************");
    }

    /**
     * True when a record exists for this exact place id and URL pair.
     */
    public boolean isInDB(int placeId, String downloadUrl) {

        boolean inDb = false;
        Cursor c = null;
        try {
            SQLiteDatabase db = openHelper.getReadableDatabase();

            c = db.rawQuery("SELECT * FROM " + DMB_DB_DOWNLOAD_INFO_TABLE + " WHERE " + DMB_PLACEID + " = ? AND "
                    + DMB_DOWNLOAD_URL + " = ?", new String[] { Integer.toString(placeId), downloadUrl });

            if (c.getCount() > 0) {
                inDb = true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return inDb;
    }

    /**
     * True when every record for the place has a file path, that is, each of its files has been
     * downloaded; this also holds when the place has no records at all.
     */
    public boolean isCompletelyDownloaded(int placeId) {

        boolean isDownloaded = false;
        Cursor c = null;
        try {

            SQLiteDatabase db = openHelper.getReadableDatabase();
            c = db.rawQuery(
                    "SELECT * FROM " + DMB_DB_DOWNLOAD_INFO_TABLE + " WHERE " + DMB_PLACEID
                            + " = ? AND " + DMB_FILE_PATH + " IS NULL",
                    new String[] { Integer.toString(placeId) });

            if (c.getCount() == 0) {
                isDownloaded = true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return isDownloaded;
    }

    /**
     * Returns {found, placeId}: {1, id} from the first matching record, or {0, 0} when no record
     * has this download id.
     */
    public int[] getPlaceId(long downloadId) {

        int[] retval = { 0, 0 };

        Cursor c = null;
        try {
            SQLiteDatabase db = openHelper.getReadableDatabase();

            c = db.rawQuery("SELECT * FROM " + DMB_DB_DOWNLOAD_INFO_TABLE + " WHERE " + DMB_DOWNLOAD_ID + " = ?",
                    new String[] { Long.toString(downloadId) });

            if (c.moveToFirst()) {

                retval[0] = 1;
                retval[1] = c.getInt(c.getColumnIndex(DMB_PLACEID));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return retval;
    }

    /**
     * Returns null both when no record has the download id and when the matching record has no
     * place code.
     */
    public String getPlaceCode(long downloadId) {

        String placeCode = null;

        Cursor c = null;
        try {

            SQLiteDatabase db = openHelper.getReadableDatabase();
            c = db.rawQuery("SELECT * FROM " + DMB_DB_DOWNLOAD_INFO_TABLE + " WHERE " + DMB_DOWNLOAD_ID + " = ?",
                    new String[] { Long.toString(downloadId) });

            if (!c.moveToFirst()) {
                return null;
            }

            placeCode = c.getString(c.getColumnIndex(DMB_PLACE_CODE));
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return placeCode;
    }

    /**
     * Records where the download was stored without clearing its download id; returns the number
     * of records changed.
     */
    public int updateDownloadInfo(int placeId, String downloadUrl, String extractedPath) {

        SQLiteDatabase db = openHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DMB_FILE_PATH, extractedPath);

        return db.update(DMB_DB_DOWNLOAD_INFO_TABLE, values, DMB_PLACEID + " = ? AND " + DMB_DOWNLOAD_URL + " = ?",
                new String[] { Integer.toString(placeId), downloadUrl });
    }

    /**
     * Sums the recorded sizes of records that already have a file path. The aggregate query
     * returns one row even when nothing matches, and the total is read as an int.
     */
    public int getSizeOfDownloadedFiles(int placeId) {

        int totalBytes = 0;
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor c = null;

        try {

            c = db.rawQuery("SELECT " + "SUM (" + DMB_SIZE + ")" + " AS " + "Total_Downloaded" + " FROM "
                    + DMB_DB_DOWNLOAD_INFO_TABLE + " WHERE " + DMB_PLACEID + " = ? AND " + DMB_FILE_PATH + " IS NOT NULL",
                    new String[] { Integer.toString(placeId) });

            if (c.moveToFirst()) {

                totalBytes = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return totalBytes;
    }

    /**
     * Same sum as above, over every record of the place whether downloaded or not, so the two
     * together give download progress.
     */
    public int getSizeOfAllFiles(int placeId) {

        int totalBytes = 0;
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor c = null;

        try {
            c = db.rawQuery(
                    "SELECT " + "SUM (" + DMB_SIZE + ")" + " AS " + "Total_Bytes" + " FROM "
                            + DMB_DB_DOWNLOAD_INFO_TABLE + " WHERE " + DMB_PLACEID + " = ?",
                    new String[] { Integer.toString(placeId) });

            if (c.moveToFirst()) {

                totalBytes = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return totalBytes;
    }

    /**
     * True when a loaded set's own or parent code matches; with checkDownloadingAlso it also
     * counts an active download for that code.
     */
    public boolean isOnDevice(String placeCode, boolean checkDownloadingAlso) {

        if (placeCode == null) {

            return false;
        }

        boolean retVal = false;

        for (MapSet mapSet : userMapSets) {

            if (placeCode.equals(mapSet.getPlaceCode()) || placeCode.equals(mapSet.getParentPlaceCode())) {
                retVal = true;
                break;
            }
        }

        if (!retVal && checkDownloadingAlso) {

            retVal = isDownloading(placeCode);
        }

        return retVal;
    }

    /**
     * True while any record for the place code still has a download id.
     */
    public boolean isDownloading(String placeCode) {

        boolean downloading = false;
        Cursor c = null;

        try {

            SQLiteDatabase db = openHelper.getReadableDatabase();
            c = db.rawQuery("SELECT * FROM " + DMB_DB_DOWNLOAD_INFO_TABLE + " WHERE " + DMB_PLACE_CODE + " = ? AND ("
                    + DMB_DOWNLOAD_ID + " IS NOT NULL" + ")", new String[] { placeCode });

            if (c.getCount() > 0) {
                downloading = true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return downloading;
    }

    /**
     * Clears the download id and stores the file path on the matching record. It returns false
     * when no record has that id, for example after a sync already cleared it.
     */
    public boolean onDownloadSuccess(long downloadId, String filePath) {

        boolean updated = false;

        ContentValues values = new ContentValues();
        values.putNull(DMB_DOWNLOAD_ID);
        values.put(DMB_FILE_PATH, filePath);

        SQLiteDatabase db = openHelper.getWritableDatabase();

        // Matched by download id alone, because the manager's callback knows only that id.
        if (db.update(DMB_DB_DOWNLOAD_INFO_TABLE, values, DMB_DOWNLOAD_ID + " = ?",
                new String[] { Long.toString(downloadId) }) > 0) {
            updated = true;
        }
        return updated;
    }

    /**
     * Clears only the id; the file path is left as it was, so the record still counts as not
     * downloaded.
     */
    public boolean onDownloadFailure(long downloadId) {

        boolean updated = false;

        ContentValues values = new ContentValues();
        values.putNull(DMB_DOWNLOAD_ID);

        SQLiteDatabase db = openHelper.getWritableDatabase();

        if (db.update(DMB_DB_DOWNLOAD_INFO_TABLE, values, DMB_DOWNLOAD_ID + " = ?",
                new String[] { Long.toString(downloadId) }) > 0) {
            updated = true;
        }
        return updated;
    }

    /**
     * Marks a record as downloading; isDownloading and syncWithDownloadHelper depend on this id.
     */
    public void updateDownloadId(int placeId, String downloadUrl, long downloadId) {

        ContentValues values = new ContentValues();
        values.put(DMB_DOWNLOAD_ID, downloadId);

        SQLiteDatabase db = openHelper.getWritableDatabase();

        db.update(DMB_DB_DOWNLOAD_INFO_TABLE, values, DMB_PLACEID + " = ? AND " + DMB_DOWNLOAD_URL + " = ?",
                new String[] { Integer.toString(placeId), downloadUrl });
    }

    /**
     * Returns an open cursor that the caller must close.
     */
    public Cursor getDownloadRecordsByPlaceId(int placeId) {

        SQLiteDatabase db = openHelper.getReadableDatabase();

        return db.rawQuery("SELECT * FROM " + DMB_DB_DOWNLOAD_INFO_TABLE + " WHERE " + DMB_PLACEID + " = ?",
                new String[] { Integer.toString(placeId) });
    }

    public boolean isTdkbUpdateAvailable(String placeCode, long modifiedDate) {

        return getTdkbUpdateFilePath(placeCode, modifiedDate) != null;
    }

    /**
     * Returns the path of the first current set whose path contains the place code and whose
     * download date is earlier than modifiedDate. The match is on a substring, so code "12" also
     * matches a path containing "123".
     */
    public String getTdkbUpdateFilePath(String placeCode, long modifiedDate) {

        String filePath = null;

        if (placeCode == null) {

            return filePath;
        }

        for (MapSet mapSet : userMapSets) {

            if (mapSet.isOldData()) {

                continue;
            }

            if (mapSet.getFilename() != null && mapSet.getFilename().contains(placeCode)) {

                if (modifiedDate > mapSet.getDownloadDate()) {

                    filePath = mapSet.getFilename();
                    break;
                }
            }
        }

        return filePath;
    }

    /**
     * An update exists when the server's last-modified time is later than the download date of any
     * current set for the place or its parent.
     */
    public boolean isTopoUpdateAvailable(String placeCode, DrmGetDownloadUrl.DownloadUrl topoUrlObj) {

        boolean updateAvailable = false;

        if (topoUrlObj == null || placeCode == null) {

            return updateAvailable;
        }

        for (MapSet mapSet : userMapSets) {

            if (mapSet.isOldData()) {

                continue;
            }

            if (placeCode.equals(mapSet.getPlaceCode()) || placeCode.equals(mapSet.getParentPlaceCode())) {

                if (topoUrlObj.lastModified > mapSet.getDownloadDate()) {

                    updateAvailable = true;
                    break;
                }
            }
        }

        return updateAvailable;
    }

    /**
     * Only current sets that carry the 'u' overlay are compared; one newer server file is enough.
     */
    public boolean isPlatUpdateAvailable(String placeCode, ArrayList<DrmGetDownloadUrl.DownloadUrl> platUrlObjs) {

        boolean updateAvailable = false;

        if (platUrlObjs == null || placeCode == null) {

            return updateAvailable;
        }

        for (MapSet mapSet : userMapSets) {

            if (mapSet.hasMapOverlay('u') && !mapSet.isOldData()) {

                if (placeCode.equals(mapSet.getPlaceCode()) || placeCode.equals(mapSet.getParentPlaceCode())) {

                    for (DrmGetDownloadUrl.DownloadUrl platUrlObj : platUrlObjs) {

                        // The break leaves only the inner loop; the outer loop keeps going, but
                        // the result is already true.
                        if (platUrlObj != null && platUrlObj.lastModified > mapSet.getDownloadDate()) {
                            updateAvailable = true;
                            break;
                        }
                    }
                }
            }
        }

        return updateAvailable;
    }

    /**
     * True when some listed file has a place code that no loaded set has. With a list holding code
     * "A" and sets only for "B", "A" counts as missing; a null code never counts as missing.
     */
    public boolean isMissingPlats(ArrayList<DrmGetDownloadUrl.DownloadUrl> platUrlObjs) {

        boolean missingPlats = false;

        if (platUrlObjs == null) {

            return missingPlats;
        }

        for (DrmGetDownloadUrl.DownloadUrl platUrlObj : platUrlObjs) {

            boolean platExists = false;
            if (platUrlObj.placeCode != null) {

                platExists = true;
                for (MapSet mapSet : userMapSets) {

                    if (platUrlObj.placeCode.equals(mapSet.getPlaceCode())) {

                        platExists = false;
                    }
                }
            }
            if (platExists) {

                missingPlats = true;
                break;
            }
        }

        return missingPlats;
    }

    public long[] getDownloadIds(String placeCode) {

        long[] downloadIds;
        Cursor c = null;

        try {

            SQLiteDatabase db = openHelper.getReadableDatabase();
            c = db.rawQuery("SELECT * FROM " + DMB_DB_DOWNLOAD_INFO_TABLE + " WHERE " + DMB_PLACE_CODE + " = ? AND "
                    + DMB_DOWNLOAD_ID + " IS NOT NULL", new String[] { placeCode });

            // Sized from the cursor's row count, so the array holds exactly the active download
            // ids for the place.
            downloadIds = new long[c.getCount()];

            int index = 0;

            while (c.moveToNext()) {

                downloadIds[index] = c.getLong(c.getColumnIndex(DMB_DOWNLOAD_ID));
                index++;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return downloadIds;
    }

    /**
     * Clears ids on every record of the place code, ending tracking for all its active downloads.
     */
    public void clearDownloadIds(String placeCode) {

        SQLiteDatabase db = openHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.putNull(DMB_DOWNLOAD_ID);

        db.update(DMB_DB_DOWNLOAD_INFO_TABLE, values, DMB_PLACE_CODE + " = ?", new String[] { placeCode });
    }

    /**
     * Clears the id on whichever record holds it, without touching its file path.
     */
    public void removeDownloadId(long downloadId) {

        SQLiteDatabase db = openHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.putNull(DMB_DOWNLOAD_ID);

        db.update(DMB_DB_DOWNLOAD_INFO_TABLE, values, DMB_DOWNLOAD_ID + " = ?",
                new String[] { Long.toString(downloadId) });
    }

    /**
     * On a new thread, deletes files for the place: bundles when deleteTopo is set (or only the
     * 'u'-overlay bundles when just deletePlat is set), points files when deletePlat is set, and
     * the given boundary file. It then clears queue entries, download paths and ids, and place
     * filenames, and requests a resync. placeCode must not be null.
     */
    public void removeAllFilesAsync(final String placeCode, final boolean deleteTopo, final boolean deletePlat,
            final String tdkbFilePath, final SuccessFailListener listener) {

        Thread removeFilesThread = new Thread(new Runnable() {

            public void run() {

                // Success turns false only when a delete returns false; files that are already
                // gone count as removed.
                boolean success = true;
                if (deleteTopo || deletePlat) {

                    for (MapSet mapSet : userMapSets) {

                        if (placeCode.equals(mapSet.getPlaceCode())) {

                            if (deleteTopo || mapSet.hasMapOverlay('u')) {

                                File mapSetFile = new File(mapSet.getFilename());
                                if (mapSetFile.exists()) {

                                    if (!mapSetFile.delete()) {
                                        success = false;
                                    }
                                }
                            }
                        }
                    }
                }
                if (deletePlat) {

                    for (PreGeneratedPointsFile pointsFile : preGenPointsFiles) {

                        if (placeCode.equals(pointsFile.getPlaceCode())) {

                            File pointsFileToDelete = new File(pointsFile.pointsFilename);
                            if (pointsFileToDelete.exists()) {
                                if (!pointsFileToDelete.delete()) {
                                    success = false;
                                }
                            }
                        }
                    }
                }

                if (tdkbFilePath != null) {

                    File tdkbFile = new File(tdkbFilePath);

                    if (tdkbFile.exists()) {
                        if (!tdkbFile.delete()) {
                            success = false;
                        }
                    }
                }

                // The place's records stay in the table with path and id cleared, so they read as
                // not downloaded instead of vanishing.
                MapBundleDownloadHelper.getInstance().removeFromQueue(placeCode);

                ContentValues values = new ContentValues();
                values.putNull(DMB_FILE_PATH);
                values.putNull(DMB_DOWNLOAD_ID);

                openHelper.getWritableDatabase().update(DMB_DB_DOWNLOAD_INFO_TABLE, values, DMB_PLACE_CODE + " = ?",
                        new String[] { placeCode });

                placesManager.clearFilenameByPlaceCode(placeCode);
                // The resync runs asynchronously, so the listener below is called before the lists
                // stop showing the deleted files.
                syncDigitalMapBundles(false, false, null);

                if (listener != null) {

                    if (success) {

                        listener.success(null);
                    } else {

                        listener.failure(null, null);
                    }
                }
            }
        });

        removeFilesThread.start();
    }

    /**
     * Removes every download record of the place, unlike removeAllFilesAsync, which keeps them
     * with cleared columns.
     */
    public void deleteDownloadInfo(int placeId) {

        openHelper.getWritableDatabase().delete(DMB_DB_DOWNLOAD_INFO_TABLE,
                DMB_PLACEID + " = ?", new String[] { Integer.toString(placeId) });
    }

    // insert statement for map tiles
    private final Object insertMapTileStatementLock = new Object();
    /**
     * Compiled lazily on first use, then shared by every bundle insert under its lock.
     */
    private SQLiteStatement insertMapTileStatement;

    // insert and select statements for dmb files
    private final Object insertMapSetStatementLock = new Object();
    /**
     * Each shared statement has its own lock because bindings live on the statement object, and
     * two threads binding at once would mix their values.
     */
    private SQLiteStatement insertMapSetStatement;
    /**
     * Used by getDMBIdFor, which is called from the sync thread, tile-path extraction and
     * background deletes.
     */
    private SQLiteStatement selectDmbIdStatement;
    private final Object selectDmbIdStatementLock = new Object();

    /**
     * Inserts one bundles-table row from the set's fields and returns its id, or -1 from
     * executeInsert on failure.
     */
    private long insertMapSetData(String filename, MapSet set) {

        synchronized (insertMapSetStatementLock) {

            if (null == insertMapSetStatement) {

                SQLiteDatabase db = openHelper.getWritableDatabase();

                insertMapSetStatement = db
                        .compileStatement("INSERT INTO " + DMB_DB_DMBS_TABLE + "( " + ID + ", " + DMB_FILENAME + ","
                                + DMB_DESC + "," + DMB_SECRET + "," + DMB_PRODUCTID + "," + DMB_PLACEID + ","
                                + DMB_PLACETYPE + "," + DMB_GEOREGION_STRING + "," + DMB_MAPTYPES_STRING + ","
                                + DMB_MINZOOM_STRING + "," + DMB_MAXZOOM_STRING + " )"
                                + "VALUES (?, ?, ?, ?, ?,?, ?, ?, ?,?,?);");
            }

            // Nullable fields are bound as SQL NULL instead of the string "null", and the map-type
            // and zoom arrays are stored comma-joined.
            insertMapSetStatement.bindNull(1);
            insertMapSetStatement.bindString(2, filename);

            if (set.getDesc() != null) {
                insertMapSetStatement.bindString(3, set.getDesc());
            } else {
                insertMapSetStatement.bindNull(3);
            }

            if (set.getSecret() != null) {
                insertMapSetStatement.bindString(4, set.getSecret());
            } else {
                insertMapSetStatement.bindNull(4);
            }
            insertMapSetStatement.bindLong(5, set.getProductId());
            insertMapSetStatement.bindLong(6, set.getPlaceId());

            if (set.getPlaceType() != null) {
                insertMapSetStatement.bindString(7, set.getPlaceType());
            } else {
                insertMapSetStatement.bindNull(7);
            }

            if (set.getGeoRegion() != null) {
                insertMapSetStatement.bindString(8, set.getGeoRegion().toString());
            } else {
                insertMapSetStatement.bindNull(8);
            }

            if (set.getMapTypes() != null) {
                insertMapSetStatement.bindString(9, arrayToString(set.getMapTypes()));
            } else {
                insertMapSetStatement.bindNull(9);
            }

            if (set.getMinZoomLevels() != null) {
                insertMapSetStatement.bindString(10, arrayToString(set.getMinZoomLevels()));
            } else {
                insertMapSetStatement.bindNull(10);
            }

            if (set.getMaxZoomLevels() != null) {
                insertMapSetStatement.bindString(11, arrayToString(set.getMaxZoomLevels()));
            } else {
                insertMapSetStatement.bindNull(11);
            }

            // Bindings are cleared after each insert so no value carries over to the next bundle.
            long insertID = insertMapSetStatement.executeInsert();
            insertMapSetStatement.clearBindings();

            return insertID;
        }
    }

    /**
     * Joins with commas and no trailing separator: {10, 12, 14} gives "10,12,14" and an empty
     * array gives "".
     */
    private String arrayToString(int array[]) {

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; i++) {

            if (i < array.length - 1) {
                sb.append(array[i] + ",");
            } else {
                sb.append(array[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Same joining for map types: {'a', 'b'} gives "a,b".
     */
    private String arrayToString(char array[]) {

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; i++) {

            if (i < array.length - 1) {
                sb.append(array[i] + ",");
            } else {
                sb.append(array[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Looks up the row id by path; an unknown path gives -1, so nothing is deleted.
     */
    public void deleteDigitalMapBundle(String filename) {

        if (filename != null) {

            deleteDigitalMapBundle(getDMBIdFor(filename));
        }
    }

    /**
     * Deletes the tile rows first and then the bundle row, each with its own statement compiled
     * for this call and closed afterwards. The two deletes do not share a transaction.
     */
    public void deleteDigitalMapBundle(long dmbId) {

        if (dmbId != -1) {

            SQLiteStatement tileStatement = null;
            SQLiteStatement setStatement = null;

            SQLiteDatabase db = openHelper.getWritableDatabase();

            try {

                tileStatement = db.compileStatement("DELETE FROM " + DMB_DB_MAP_TILES_TABLE + " WHERE " + DMB_FILE_ID
                        + "= ? ;");
                tileStatement.bindLong(1, dmbId);
                tileStatement.execute();

            } finally {
                if (tileStatement != null) {
                    tileStatement.close();
                }
            }

            try {
                setStatement = db.compileStatement("DELETE FROM " + DMB_DB_DMBS_TABLE + " WHERE " + ID + "= ? ;");
                setStatement.bindLong(1, dmbId);
                setStatement.execute();
            } finally {
                if (setStatement != null) {
                    setStatement.close();
                }
            }
        }
    }

    /**
     * Returns the row id for the path, or -1 when no row matches or the path is null. A query with
     * no row throws, and that exception is swallowed to give -1.
     */
    public long getDMBIdFor(String filename) {

        long retVal = -1;
        synchronized (selectDmbIdStatementLock) {

            if (null == selectDmbIdStatement) {

                SQLiteDatabase db = openHelper.getReadableDatabase();
                selectDmbIdStatement = db.compileStatement("SELECT " + ID + " FROM " + DMB_DB_DMBS_TABLE + " WHERE "
                        + DMB_FILENAME + "= ? ;");
            }

            if (filename != null) {

                selectDmbIdStatement.bindString(1, filename);

                // clearBindings is skipped when the query throws, which does not matter here
                // because the next call rebinds parameter 1 before querying.
                try {
                    retVal = selectDmbIdStatement.simpleQueryForLong();
                    selectDmbIdStatement.clearBindings();
                } catch (Exception e) {
                }
            }
        }
        return retVal;
    }

    /**
     * Returns the stored position and number of the named entry in the given bundle, taken from
     * the first matching row, or null when the entry is not indexed.
     */
    public UNZ64FilePos getUNUnz64FilePos(long dmbId, String entryName) {

        String[] whereArgs = new String[] { "" + dmbId, entryName };

        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor c = null;
        UNZ64FilePos retval = null;
        try {
            c = db.rawQuery("SELECT * FROM " + DMB_DB_MAP_TILES_TABLE + "  WHERE " + DMB_FILE_ID + " = ? " + " AND "
                    + MAP_FILE_NAME + " = ? ;", whereArgs);

            if (c.moveToFirst()) {

                retval = new UNZ64FilePos();
                retval.pos_in_zip_directory = c.getLong(c.getColumnIndex(POS_IN_ZIP));
                retval.num_of_file = c.getLong(c.getColumnIndex(NUM_OF_FILE));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return retval;
    }

    // open our sqlite db
    private final void openDataBase(Context context) {

        // Opened once in the constructor; every query in this class goes through this helper.
        openHelper = new DigitalMapBundlesSQLiteOpenHelper(context, DMB_DB, null, DMB_DB_VERSION);
        // Write-ahead logging lets readers such as tile lookups query while the sync thread holds
        // long insert transactions.
        openHelper.getWritableDatabase().enableWriteAheadLogging();
    }

    /**
     * Only records a preference flag when storage is mounted; it does not start a sync.
     */
    private BroadcastReceiver mMountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
                editor.putBoolean("allow_showing_map_sync_complete_status", true);
                editor.commit();
            }
        }
    };

    /**
     * Closes every points file in the current list; files left out of the list by a failed load
     * are not reached here.
     */
    public void closePointsFiles() {
        for (PreGeneratedPointsFile ppf : preGenPointsFiles) {
            ppf.close();
        }
    }
}
