package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.welvavex.mobile.config.ConfigurationManager;

import java.io.File;
import java.io.InputStream;

import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

@SuppressWarnings("unused")

/**
 * Tile source for Welvavex map tiles of a given {@link WelvavexMapType}.
 * Tiles are not requested by URL, so getTileURLString returns null.
 *
 */
public class WelvavexMapTileSource extends OnlineTileSourceBase {
	
	public static final int TILE_SIZE_PIXELS = 256;
	
	public static final int DEFAULT_MIN_ZOOM_LEVEL = 0;
	public static final int DEFAULT_MAX_ZOOM_LEVEL = 21;
	
	private WelvavexMapType mapType = WelvavexMapType.getDefaultMapType();
	protected Context mContext;
	
	static {
		// Runs once when the class loads: 21 + 1 = 22 levels, covering zoom 0 through 21.
		ConfigurationManager.Maps.numOfLevels.set(DEFAULT_MAX_ZOOM_LEVEL + 1L);
	}
	
	/**
	 * Creates a tile source using the zoom range of the given map type.
	 * @param mapType - map type of the tiles.
	 * @param context - application context.
	 */	
	public WelvavexMapTileSource(WelvavexMapType mapType, Context context) {
	
		
		// The zoom range comes from the map type, not from the defaults above. The empty base URL
		// and the single null URL reflect that tiles are fetched through GetTile. getBaseUrl is
		// overridden.
		super("WelvavexMap", mapType.getMinZoom(), mapType.getMaxZoom(), TILE_SIZE_PIXELS, "",
				new String[]{null});
		this.mapType = mapType;
		this.mContext = context;
	}
	
	public WelvavexMapType getMapType() {
		return mapType;
	}
	
	@Override
	public String getBaseUrl() {
		// Read from configuration on every call.
		return ConfigurationManager.protocolName + ConfigurationManager.serverUrl.get();
	}

	public String getTileURLString(long pMapTileIndex) {
		return null;
	}
	

    /**
     * An undecodable file is deleted, and a failure to delete is only logged. On out-of-memory a
     * GC is requested and null is returned.
     */
    @Override
    public Drawable getDrawable(final String filePath) {
        try {
                // default implementation will load the file as a bitmap and create
                // a BitmapDrawable from it
                final Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                if (bitmap != null) {
                        return new ExpirableBitmapDrawable(bitmap);
                } else {
                        // if we couldn't load it then it's invalid - delete it
                        try {
                                new File(filePath).delete();
                        } catch (final Throwable e) {
                                Log.e("WelvavexMapTileSource", "Error deleting invalid file: " + filePath, e);
                        }
                }
        } catch (final OutOfMemoryError e) {
                Log.e("WelvavexMapTileSource", "OutOfMemoryError loading bitmap: " + filePath);
                System.gc();
        }
        return null;
    }
    
	@Override
	public Drawable getDrawable(InputStream pTileInputStream) throws BitmapTileSourceBase.LowMemoryException {

            try {
                    final Bitmap bitmap = BitmapFactory.decodeStream(pTileInputStream);
                    if (bitmap != null) {
                            return new ExpirableBitmapDrawable(bitmap);
                    } else {
                            return null;
                    }
            } catch (final OutOfMemoryError e) {
                    Log.e("WelvavexMapTileSource", "OutOfMemoryError loading bitmap");
                    System.gc();
                    // Unlike the file variant, the stream variant rethrows out-of-memory as
                    // LowMemoryException after requesting a GC.
                    throw new BitmapTileSourceBase.LowMemoryException(e);
            }
    }

}
