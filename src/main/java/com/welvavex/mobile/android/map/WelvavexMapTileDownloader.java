/*
 * Fetches map tiles from the Welvavex server for osmdroid's provider chain, using six worker
 * threads and a queue of up to 80 pending requests. Each worker's loadTile skips tiles whose type
 * isn't downloadable, is outside the server zoom range or isn't purchased, and otherwise issues a
 * GetTile request. If the selected map type changed in the meantime, it requests the tile again
 * for the new type. Downloaded bytes go to the filesystem cache when caching is on and the
 * response allows it, then are decoded into a drawable. The tileSource field must track the base
 * class's source, so setTileSource updates both.
 */
package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.restapi.GetTile;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.CantContinueException;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class WelvavexMapTileDownloader extends MapTileDownloader {

	/**
	 * Thread count and pending-queue size handed to the osmdroid base class.
	 */
	private static final int NUMBER_OF_TILE_DOWNLOAD_THREADS = 6;
	private static final int TILE_DOWNLOAD_MAXIMUM_QUEUE_SIZE = 80;
	protected IFilesystemCache fileSystemCache;
	protected ITileSource tileSource;
	protected INetworkAvailablityCheck mNetworkAvailablityCheck;
	protected Context mContext;

	/**
	 * Read once in the constructor, so a later change to the configuration only affects
	 * downloaders created afterwards.
	 */
	private boolean cachingEnabled;
	private MapTileProviderArray provider;
	/**
	 * Set by any loader thread that finds the network down; volatile so the other worker threads
	 * see the change.
	 */
	private volatile boolean networkUnavailable = false;

	public WelvavexMapTileDownloader(Context context, MapTileProviderArray provider, ITileSource tileSource, IFilesystemCache pFilesystemCache, INetworkAvailablityCheck pNetworkAvailablityCheck) {
		super(tileSource, pFilesystemCache, pNetworkAvailablityCheck, NUMBER_OF_TILE_DOWNLOAD_THREADS, 
				TILE_DOWNLOAD_MAXIMUM_QUEUE_SIZE);
		this.mContext = context;
		this.provider = provider;
		// The source is also kept here so the loader can cast it to WelvavexMapTileSource.
		// setTileSource updates this copy and the base class together.
		this.tileSource = tileSource;
		this.fileSystemCache = pFilesystemCache;
		this.mNetworkAvailablityCheck = pNetworkAvailablityCheck;
		cachingEnabled = ConfigurationManager.Maps.cachingEnabled.get();
				
	}
	
	public TileLoader getTileLoader() {
		return new WelvavexTileLoader();
	}
	
	@Override
	public void setTileSource(ITileSource tileSource) {
		this.tileSource = tileSource;
		super.setTileSource(tileSource);
	}
	
	@Override
	protected String getName() {
		return "Welvavex Map Tile Downloader";
	}

	@Override
	protected String getThreadGroupName() {
		return "WelvavexMapTileDownloader";
	}
	
    public class WelvavexTileLoader extends MapTileDownloader.TileLoader implements Runnable {

    	
        @Override
        public Drawable loadTile(long pMapTileIndex) throws CantContinueException {            
            WelvavexMapTile mapTile = new WelvavexMapTile(pMapTileIndex, ( (WelvavexMapTileSource)tileSource).getMapType());
           
            // do not try to load tiles that are not downloadable or outside of the server's zoom range
            if (!mapTile.getType().isDownloadable() || mapTile.getZoomLevel() < mapTile.getType().getMinZoom() || mapTile.getZoomLevel() > mapTile.getType().getMaxServerZoom()) {
            	// Example: the default Topo type has min zoom 2 and a server zoom limit equal to
            	// its max zoom of 16, so a zoom-17 tile returns null without any request.
            	return null;
            }
            
            
            // check if map type is purchased
            if (!PurchaseManager.getInstance().checkLayerAuthorization(mapTile.getType().getId())) {
            	return null;
            }
            
            INetworkAvailablityCheck networkAvailablilityCheck = mNetworkAvailablityCheck;
            if (networkAvailablilityCheck != null) {
                    if (!networkAvailablilityCheck.getNetworkAvailable()) {
                            networkUnavailable = true;
                            return null;
                    }
                    // network is available again, clear the tile cache
                    synchronized (WelvavexMapTileDownloader.this) {
                            // The lock makes the check-and-clear happen once when several workers
                            // see the network return together; clearing the provider's tile cache
                            // lets tiles missed during the outage be requested again.
                            if (networkUnavailable) {
                                    provider.clearTileCache();
                                    networkUnavailable = false;
                            }
                    }
            }
            
            GetTile mapTileRequest = new GetTile(null, mapTile.getX(), mapTile.getY(), mapTile.getZoomLevel(), mapTile.getType().getId());
            mapTileRequest.execute(false);
            
            // check to make sure map displays the correct map type layer
            WelvavexMapType selectedMapType = ( (WelvavexMapTileSource)tileSource).getMapType();
            if (!mapTile.getType().equals(selectedMapType)) {
            	mapTile = new WelvavexMapTile(pMapTileIndex, selectedMapType);
            
            	mapTileRequest = new GetTile(null, mapTile.getX(), mapTile.getY(), mapTile.getZoomLevel(), mapTile.getType().getId());
            	mapTileRequest.execute(false);
            }
            
            if (mapTileRequest.isFailed()) {
                return null;
            }
            
            final ByteArrayInputStream bais = new ByteArrayInputStream(mapTileRequest.getTileData());
            try {
            boolean tileCache = cachingEnabled && mapTileRequest.cacheTile();
            
            if (fileSystemCache != null && tileCache) {
                fileSystemCache.saveFile(tileSource, mapTile.getTileIndex(), bais, null);
                // saveFile consumed the stream; reset rewinds it to position 0 (the default mark)
                // so the decoder reads the full tile.
                bais.reset();
            }
            return new BitmapDrawable(mContext.getResources(), bais);
            } catch (OutOfMemoryError e) {
            	// An out-of-memory while saving or decoding becomes osmdroid's
            	// CantContinueException instead of propagating as an Error.
            	throw new CantContinueException(e);
            } finally {
            	try {
            		bais.close();
            	} catch (IOException e) {
            	}
            }
        }
    }

}
