/*
 * Wraps one MBTiles file on disk. The constructor checks the path, builds a tile spitter for the
 * file, opens its database connection and fetches metadata for spec version 1.3, then stores the
 * outcome in a validity flag. The tile getters, the metadata getters and getGeoRegion all call
 * that same spitter and never read the flag, so callers should check isValidMBTile before using
 * them. close releases the connection when the spitter exists.
 */
package com.welvavex.mbtileslib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.welvavex.mobile.geodetic.GeoRegion;

import java.io.File;
import java.util.HashMap;

import org.tilespitter.mapboxtiles.MBTilesDroidSpitter;
import org.tilespitter.mapboxtiles.MbTilesMetadata;

public class MBTilesEngine {

    private static final String TAG = MBTilesEngine.class.getSimpleName();

    /* This class works with this MBTiles specification version */
    private static final String MBTILE_SPEC_VERSION = "1.3";

    private Context mContext;
    private boolean mIsMBTilesValid;
    private String mMBTileFilePath;

    private MBTilesDroidSpitter sqlMBTilesManager;

    public MBTilesEngine(Context context, String filePath) {
        this.mContext = context;
        this.mMBTileFilePath = filePath;
        // Validity is computed only here, so the flag keeps this result for the life of the object
        // even if the file changes later.
        this.mIsMBTilesValid = loadMBTilesFile(mMBTileFilePath);
    }

    private boolean loadMBTilesFile(String path) {
        if(path == null) {
            return false;
        }

        File mbTilesFile = new File(path);
        if(!mbTilesFile.exists()) {
            return false;
        }

        // The spitter is assigned before the connection is opened, so it stays non-null when open
        // fails and close() will still call its close.
        sqlMBTilesManager = new MBTilesDroidSpitter(mContext, mbTilesFile);

        if(!openDbConnection()) {
            return false;
        }

        // A file that opens but yields no metadata is closed at once, so a rejected file does not
        // keep its connection open.
        if(!loadMetadata()) {
            closeDbConnection();
            return false;
        }

        return true;
    }

    public void close() {
        // The spitter is null only when the path was null or the file did not exist, because no
        // spitter was created in those cases.
        if(sqlMBTilesManager != null) {
            closeDbConnection();
        }
    }

    private boolean openDbConnection() {
        if(sqlMBTilesManager != null) {
            return sqlMBTilesManager.open();
        }
        return false;
    }

    private void closeDbConnection() {
        sqlMBTilesManager.close();
    }


    public boolean isValidMBTile() {
        return mIsMBTilesValid;
    }

    private boolean loadMetadata() {
        // Only whether a result came back matters; the returned object is not kept, and the
        // metadata getters below fetch it again through getMetadata.
        MbTilesMetadata metadata = sqlMBTilesManager.fetchMetadata(MBTILE_SPEC_VERSION);
        return metadata != null;
    }

    public String getMBTileFilePath() {
        return this.mMBTileFilePath;
    }

    /**
     * A missing tile comes back as null and is logged at debug level under its z/x/y key, so
     * callers must handle null.
     */
    public Drawable getTileAsDrawable(int z, int x, int y) {
        Drawable d = sqlMBTilesManager.getTileAsDrawable(z, x, y);

        if(d == null) {
            Log.d(TAG, "Tile not found for " + z + "/" + x + "/" + y);
        }

        return d;
    }

    public Bitmap getTileAsBitmap(int z, int x, int y) {
        Bitmap b = sqlMBTilesManager.getTileAsBitmap(z, x, y);

        if(b == null) {
            Log.d(TAG, "Tile not found for " + z + "/" + x + "/" + y);
        }

        return b;
    }

    /**
     * Missing metadata is logged as an error and returned as null instead of a string.
     */
    public String getMetadataAsString() {
        MbTilesMetadata metadata = sqlMBTilesManager.getMetadata();

        if(metadata == null) {
            Log.e(TAG, "Metadata not found");
        }

        return metadata == null ? null : metadata.toString();
    }

    public HashMap<String, Object> getMetadataAsMap() {
        MbTilesMetadata metadata = sqlMBTilesManager.getMetadata();

        if(metadata == null) {
            Log.e(TAG, "Metadata not found");
        }

        return metadata == null ? null : metadata.toMap();
    }

    /**
     * MBTiles bounds are stored as west, south, east, north, and they are passed in as north,
     * south, east, west. For example, bounds of -105, 39, -104, 40 give GeoRegion(40, 39, -104,
     * -105).
     */
    public GeoRegion getGeoRegion() {
        Float[] bounds =  sqlMBTilesManager.getMetadata().bounds;

        // A bounds array that is absent or has fewer than four entries gives null instead of an
        // index error.
        if(bounds == null || bounds.length < 4) {
            return null;
        }

        return new GeoRegion(bounds[3], bounds[1], bounds[2], bounds[0]);
    }
}
