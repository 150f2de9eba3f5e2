/*
 * Filesystem tile provider whose loader produces no tiles: getTileLoader gives osmdroid a
 * WelvavexTileLoader, and its loadTile returns null for every tile index, while the receiver
 * registration and tile source go to the superclass unchanged.
 */
package com.welvavex.mobile.android.map;

import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.modules.CantContinueException;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class DummyTileProvider extends MapTileFilesystemProvider {

	public DummyTileProvider(IRegisterReceiver aRegisterReceiver, ITileSource aTileSource) {
		super(aRegisterReceiver, aTileSource);
	}

	@Override
	public MapTileFilesystemProvider.TileLoader getTileLoader() {
		return new WelvavexTileLoader();
	}

	private class WelvavexTileLoader extends MapTileFilesystemProvider.TileLoader implements Runnable {
		@Override
		public Drawable loadTile(final long pMapTileIndex) throws CantContinueException {
			return null;
		}
	}
}
