/*
 * Serves osmdroid tiles from custom MBTiles maps at zoom 10 to 21 in 256 pixel squares:
 * getDrawable wraps the tile index in a MapTile and passes it to the CustomMapManager singleton,
 * which returns null when no loaded map overlaps the tile.
 */
package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;

/**
 * A tile source that can pull the bits for a map drawable from
 * a MBTIles db.
 */
public class CustomMapTileSource extends BitmapTileSourceBase {

    public static final int TILE_SIZE_PIXELS = 256;
    public static final int DEFAULT_MIN_ZOOM_LEVEL = 10;
    public static final int DEFAULT_MAX_ZOOM_LEVEL = 21;

    protected Context mContext;

    public CustomMapTileSource(Context context) {
        super("CustomMap", DEFAULT_MIN_ZOOM_LEVEL, DEFAULT_MAX_ZOOM_LEVEL, TILE_SIZE_PIXELS, "");
        mContext = context;
    }

    public Drawable getDrawable(final long pMapTileIndex) {
        final MapTile tile = new MapTile(pMapTileIndex);

        // CustomMapManager.instantiate must have run first; until then getInstance returns null
        // and the next line throws.
        CustomMapManager cmm = CustomMapManager.getInstance();
        return cmm.getTileDrawableFromMBTiles(tile);
    }

    @Override
    public String pathBase() {
        return null;
    }
}
