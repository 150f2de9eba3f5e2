package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.welvavex.mobile.android.OutdoorsApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.modules.CantContinueException;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Extends OSMDroid Map Tile Filesystem Provider to load Welvavex map tiles
 * through the WelvavexTileWriter.
 * 
 */
public class WelvavexMapTileFilesystemProvider extends MapTileFilesystemProvider
{
	/**
	 * This must be set through setTileWriter before any load, because loadTile uses it without a
	 * null check.
	 */
	protected WelvavexTileWriter tileWriter;

	protected Context mContext;
	// allows for implementation to disable implementation on the fly.
	private volatile boolean enabled = true;
	// osmdroid keeps its source private, so the loader reads this copy, which setTileSource keeps
	// current (as in WelvavexMapTileDownloader).
	private ITileSource tileSource;

	public WelvavexMapTileFilesystemProvider(Context context, IRegisterReceiver pRegisterReceiver, ITileSource pTileSource)
	{
		super(pRegisterReceiver, pTileSource);
		mContext = context;
	}
	
	@Override
	public TileLoader getTileLoader() {
	   return new WelvavexTileLoader();
	}

	@Override
	public void setTileSource(ITileSource pTileSource) {
		tileSource = pTileSource;
		super.setTileSource(pTileSource);
	}

	public ITileSource getTileSource() {
		return tileSource;
	}

	public void setTileWriter(WelvavexTileWriter file_writer)
	{
		tileWriter = file_writer;
	}
	
	/**
	 * WelvavexMapTileProvider.setMapSetToUse calls this, and the auto cache is turned off while a
	 * map pack is selected.
	 */
	public void setEnable(boolean enable)
	{
		if (enabled != enable )
		{
			enabled = enable;
		}
	}

	
    /**
     * Reads the whole file, deserializes it as a Welvavex MapTile and decodes its imgData. The
     * result is null on a read error, missing image data or an undecodable image. A file whose
     * absolute path contains "cache" is deleted after an attempt that yields no drawable.
     */
    protected Drawable getDrawableFromFile(MapTile mapTile, final File pFile) throws CantContinueException 
    {
		byte[] fileContents;
		try {
			FileInputStream fis = new FileInputStream(pFile);
			// The buffer is sized to the file length.
			fileContents = new byte[(int) pFile.length()];
			try {
				fis.read(fileContents);
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		Drawable drawable = null;
		try {
			com.welvavex.mobile.ui.mapping.MapTile tile = com.welvavex.mobile.ui.mapping.MapTile
					.deserialize(fileContents);
			byte[] imgData = tile.imgData;

			if (imgData == null) {
				return null;
			}
			Bitmap result = BitmapFactory.decodeByteArray(imgData, 0,
					imgData.length);
			if (result == null) {
				return null;
			} else {
				return drawable = new BitmapDrawable(mContext.getResources(), result);
			}

		} catch (OutOfMemoryError e) {
			// Memory exhaustion is rethrown, unlike I/O errors, which only yield null.
			throw new CantContinueException(e);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (drawable == null && pFile.getAbsolutePath().contains("cache")) {
				File cacheFile = new File(pFile.getAbsolutePath());
				cacheFile.delete();
			}
		}
	}

	@Override
	protected String getName()
	{
		return "Welvavex Map Tile Filesystem Provider";
	}

	@Override
	protected String getThreadGroupName()
	{
		return "WelvavexMapTileFilesystemProvider";
	}
	
    public class WelvavexTileLoader extends MapTileFilesystemProvider.TileLoader implements Runnable {

        @Override
        public Drawable loadTile(long pMapTileIndex) throws CantContinueException {
        	
            // check if sdcard is readable
            if ( !tileWriter.isStorageReadable() || !enabled )
            {
            	return null;
            }

            WelvavexMapTile mapTile = new WelvavexMapTile(pMapTileIndex, ( (WelvavexMapTileSource)getTileSource()).getMapType());
            
            File tileFile = tileWriter.getTileFile(mapTile);
            //check to see if tile file exists, returns null if file doesn't exist
            if ( tileFile == null || !tileFile.exists() )
            {
            	return null;
            }
            
            Drawable drawable = getDrawableFromFile(mapTile, tileFile);
            
            // This cast requires the application context to be an OutdoorsApplication.
            MapPackManager mapPackManager = ((OutdoorsApplication)mContext.getApplicationContext()).getMapPackManager();

            if ( drawable != null ) {

            	if (mapPackManager != null) {
                    // Bookkeeping runs on its own thread so the loader thread is not held up by
                    // it.
                    new Thread(new Runnable() {
                    	public void run() {
                        	mapPackManager.updateLastAccessedOrInsertAsNewTile(mapTile, tileFile, "image/png");
                    	}
                    }).start();
            	}

        	    // Enabled is checked again after the file read. If a pack was selected in the
        	    // meantime, the auto cache tile is dropped.
        	    if (!enabled)
        	{
        	    return null;
        	}

            	return drawable;
            } else {
            	// if the tile could not be loaded, delete it and its auto cache records
            	try {
            		// Any failure during cleanup is swallowed, so the method still returns null.
            		// Record removal runs on a background thread.
            		final String filePath = tileFile.getAbsolutePath();
            		File tileFileObject = new File(filePath);
            		tileFileObject.delete();
            		new Thread() {
            			@Override
            			public void run() {
            				if (mapPackManager != null) {
            					mapPackManager.deleteTileRecordsFromAutoCache(filePath);
            				}
            			}
            		}.start();

            	}
            	catch (Throwable t) {
            	}
            }

            return null;
        }
    }
}
