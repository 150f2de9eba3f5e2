/*
 * Loads tiles for the selected map pack or, when no pack is set, from the Welvavex maps directory.
 * A pack tile that is missing or fails to decode falls back to the directory lookup, so the
 * recursion is at most one level deep. Successful directory reads can refresh the tile's
 * last-access record on a background thread. File decoding and the deletion of undecodable cache
 * files come from the inherited getDrawableFromFile.
 */
package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.contentproviders.MapCacheContentProvider;
import com.welvavex.mobile.ui.mapping.TileSystem;

import java.io.File;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.modules.CantContinueException;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * This class pulls tiles from a map pack only. Other providers of {@link WelvavexMapTileProvider} handle the auto cache and
 *  digital map bundles. 
 *
 */
public class WelvavexMapTilePackProvider extends WelvavexMapTileFilesystemProvider
{

	/**
	 * -1 means no pack is selected. Tiles are then read from the Welvavex maps directory.
	 */
	private long packId = -1;
	
	/**
	 * When false, directory hits are not reported to the map pack manager.
	 */
	private boolean updateLastAccessed = true;

	public WelvavexMapTilePackProvider(Context context, IRegisterReceiver pRegisterReceiver, ITileSource pTileSource, boolean updateLastAccessed)
	{
		super(context, pRegisterReceiver, pTileSource);
		this.updateLastAccessed = updateLastAccessed;
	}
	
	public WelvavexMapTilePackProvider(Context context, IRegisterReceiver pRegisterReceiver, ITileSource pTileSource)
	{
		this(context, pRegisterReceiver, pTileSource, true);
	}
	
	@Override
	public TileLoader getTileLoader() {
	   return new WelvavexTileLoader();
	}

	/**
	 * Read by loader threads on each loadTile call; -1 switches back to the directory lookup.
	 */
	public void setMapSetToUse(long id)
	{
		packId = id;
	}

	@Override
	protected String getName()
	{
		return "Welvavex Map Tile Pack Provider";
	}

	@Override
	protected String getThreadGroupName()
	{
		return "WelvavexMapTilePackProvider";
	}
	
    public class WelvavexTileLoader extends MapTileFilesystemProvider.TileLoader implements Runnable {
    	
	    /**
	     * Looked up once per loader instance; if the application has no manager, every load from
	     * this loader returns null, pack lookups included.
	     */
	    private MapPackManager mapPackManager = ((OutdoorsApplication)mContext.getApplicationContext()).getMapPackManager();

        @Override
        public Drawable loadTile(long pMapTileIndex) throws CantContinueException {
            WelvavexMapTile mapTile = new WelvavexMapTile(pMapTileIndex, ( (WelvavexMapTileSource)getTileSource()).getMapType());
            try {
            	// Any failure, including runtime exceptions from the manager, is rethrown as
            	// CantContinueException.
            	return getDrawable(mapTile, packId);
            } catch (Throwable t) {
            	throw new CantContinueException(t);
            }
        }
        
        private Drawable getDrawable(WelvavexMapTile tile, long mapPack) throws CantContinueException {
        	// Zoom 0 is treated as zoom 1 when building the quad key.
        	String quadKey = TileSystem.TileXYToQuadKey(tile.getX(), tile.getY(), Math.max(tile.getZoomLevel(), 1));
        	char typeId = tile.getType().getId();
        	
        	if (mapPackManager == null) {
        		return null;
        	}
        	
        	// Pack branch: a null path and an undecodable file both retry with -1, which reaches
        	// only the directory branch and never recurses again.
        	if (mapPack != -1) {                                  	
        		String tilePath = mapPackManager.getTilePathForReading(quadKey, typeId, mapPack, false);
        		if (tilePath != null) {
        			File tileFile = new File(tilePath);
        			Drawable drawable = getDrawableFromFile(tile, tileFile);
        			if (drawable == null) {
        				// if the tile can't be loaded from the pack, then go for auto cache version of the tile
        				return getDrawable(tile, -1);
        			}
        			return drawable;
        		}
        		else {
        			// tile is not in the pack so lets go back and try to get the tile from the auto cache
        			return getDrawable(tile, -1);
        		}
        	}
        	else {
    			final String tileName = TileSystem.GetTileName(quadKey, typeId);
    			// The directory is derived from the quad key under the maps directory, and the
    			// file name comes from the quad key and type id.
    			String tilePath = WelvavexTileWriter.getTilePath(quadKey, MapCacheContentProvider.getWelvavexMapsDir(mContext).getAbsolutePath());
    			final File tileFile = new File(tilePath, tileName);
    			if (tileFile.exists()) {
    				Drawable drawable = getDrawableFromFile(tile, tileFile);
    				if (drawable != null) {
    					// Runs off the loader thread so the record update doesn't delay returning
    					// the drawable.
    					if (updateLastAccessed) {
    						new Thread(new Runnable() {
    							public void run() {
    								mapPackManager.updateLastAccessedOrInsertAsNewTile(tile, tileFile, "image/png");
    							}
    						}).start();
    					}
    					return drawable;
    				}
    			}
    		}   
        	return null;
	    }
    }
}
