/*
 * Registers a provider module that never returns a tile: its loader yields null for every index.
 * The module contributes only the zoom range it reports and the claim that it uses no data
 * connection.
 */
package com.welvavex.mobile.android.map;

import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.modules.CantContinueException;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.TileSystem;

/**
 * Dummy tile provider that loads no tiles and only reports the supported zoom range.
 *
 */
public class WelvavexScaledMapTileProvider  extends MapTileModuleProviderBase
{
    private ITileSource mTileSource;

    public WelvavexScaledMapTileProvider(int aThreadPoolSize, int aPendingQueueSize) {
        super(aThreadPoolSize, aPendingQueueSize);
    }

    public TileLoader getTileLoader() {
        return new WelvavexScaledTileLoader();
    }

    /**
     * Caps the level at 21 unless osmdroid's TileSystem allows fewer levels.
     */
    public int getMaximumZoomLevel() {
        return Math.min(TileSystem.getMaximumZoomLevel(), WelvavexMapTileSource.DEFAULT_MAX_ZOOM_LEVEL);
    }

    /**
     * The value is only stored; the loader doesn't read it.
     */
    public void setTileSource(ITileSource tileSource) {
        mTileSource = tileSource;
    }

    public int getMinimumZoomLevel() {
        return WelvavexMapTileSource.DEFAULT_MIN_ZOOM_LEVEL;
    }

    private class WelvavexScaledTileLoader extends TileLoader implements Runnable {

        public Drawable loadTile(long pMapTileIndex) throws CantContinueException {

            return null;

        }
    }

    @Override
    protected String getName() {
        return "Welvavex Scaled Tile Provider";
    }

    @Override
    protected String getThreadGroupName() {
        return "trimblescaledprovider";
    }

    @Override
    public boolean getUsesDataConnection() {
        return false;
    }

}
