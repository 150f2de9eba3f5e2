/*
 * An osmdroid tile module that reads custom-map tiles on the device and never uses the data
 * connection. Its loader runs on a thread pool sized by the osmdroid Configuration's file system
 * settings and asks the current tile source for each tile's drawable. Zoom limits follow that
 * source, or the CustomMapTileSource defaults while no source is set. setTileSource swaps the
 * source that later loads read.
 */
package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.modules.CantContinueException;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Serves the tiles of the user's custom maps (MBTiles) through a CustomMapTileSource.
 */
public class WelvavexMapTileCustomMapProvider extends MapTileModuleProviderBase
{
	protected Context mContext;
	private ITileSource tileSource;

	public WelvavexMapTileCustomMapProvider(Context context, ITileSource pTileSource)
	{
		super(Configuration.getInstance().getTileFileSystemThreads(), Configuration.getInstance().getTileFileSystemMaxQueueSize());
		mContext = context;
		tileSource = pTileSource;
	}

	@Override
	public TileLoader getTileLoader() {
		return new CustomMapTileLoader();
	}

	@Override
	public boolean getUsesDataConnection() {
		return false;
	}

	@Override
	public int getMinimumZoomLevel() {
		// With no source, the CustomMapTileSource defaults keep the zoom range defined.
		return tileSource != null ? tileSource.getMinimumZoomLevel() : CustomMapTileSource.DEFAULT_MIN_ZOOM_LEVEL;
	}

	@Override
	public int getMaximumZoomLevel() {
		return tileSource != null ? tileSource.getMaximumZoomLevel() : CustomMapTileSource.DEFAULT_MAX_ZOOM_LEVEL;
	}

	@Override
	public void setTileSource(ITileSource pTileSource) {
		tileSource = pTileSource;
	}

	@Override
	protected String getName()
	{
		return "Welvavex Map Tile Custom Map Provider";
	}

	@Override
	protected String getThreadGroupName()
	{
		return "WelvavexMapTileCustomMapProvider";
	}

	private class CustomMapTileLoader extends TileLoader implements Runnable {

		@Override
		public Drawable loadTile(long pMapTileIndex) throws CantContinueException {
			// Returns no tile when the source is not a CustomMapTileSource, a null source
			// included, or when CustomMapManager has no instance.
			if (!(tileSource instanceof CustomMapTileSource) || CustomMapManager.getInstance() == null) {
				return null;
			}
			return ((CustomMapTileSource) tileSource).getDrawable(pMapTileIndex);
		}
	}
}
