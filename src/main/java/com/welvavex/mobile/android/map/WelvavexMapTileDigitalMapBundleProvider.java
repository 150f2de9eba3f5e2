/*
 * Serves osmdroid map tiles from the device's digital map bundles, reusing the filesystem provider
 * with its own name, thread group and loader. Each getTileLoader call hands out a new
 * DigitalMapBundleTileLoader. Its loadTile returns null when there is no DigitalMapBundlesManager
 * instance or storage can't be read. Otherwise it builds a WelvavexMapTile from the tile index and
 * the source's map type and asks the inherited tileWriter for the drawable.
 */
package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.modules.CantContinueException;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Serves tiles from the digital map bundles on the device. DigitalMapBundlesManager decides which
 * bundles the user may read, decrypts and checks each tile.
 */
public class WelvavexMapTileDigitalMapBundleProvider extends WelvavexMapTileFilesystemProvider
{
	public WelvavexMapTileDigitalMapBundleProvider(Context context, IRegisterReceiver pRegisterReceiver, ITileSource pTileSource)
	{
		super(context, pRegisterReceiver, pTileSource);
	}

	@Override
	public TileLoader getTileLoader() {
		return new DigitalMapBundleTileLoader();
	}

	@Override
	protected String getName()
	{
		return "Welvavex Map Tile Digital Map Bundle Provider";
	}

	@Override
	protected String getThreadGroupName()
	{
		return "WelvavexMapTileDigitalMapBundleProvider";
	}

	public class DigitalMapBundleTileLoader extends MapTileFilesystemProvider.TileLoader implements Runnable {

		@Override
		public Drawable loadTile(long pMapTileIndex) throws CantContinueException {
			if (DigitalMapBundlesManager.getInstance() == null || !tileWriter.isStorageReadable()) {
				return null;
			}
			// The cast needs the tile source to be a WelvavexMapTileSource; any other source
			// throws ClassCastException here.
			return tileWriter.getTileDrawableFromDMBs(new WelvavexMapTile(pMapTileIndex, ((WelvavexMapTileSource) getTileSource()).getMapType()));
		}
	}
}
