package com.welvavex.mobile.android.map;

import android.content.Context;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileApproximater;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Tile provider for reviewing a map pack: it shows what is stored on the device (auto cache and
 * map packs) and downloads nothing. updateLastAccessed is handed to the pack provider, so only the
 * base layer marks the tiles it reads as accessed.
 */
public class WelvavexMapPackReviewProvider extends WelvavexMapTileProvider
{
	public WelvavexMapPackReviewProvider(Context context, ITileSource tileSourceBase, boolean updateLastAccessed) {
		super(context, tileSourceBase, updateLastAccessed);
	}

	@Override
	protected void setupProviderList(IRegisterReceiver pRegisterReceiver, final INetworkAvailablityCheck pNetworkAvailablityCheck,
			ITileSource baseTileSource, boolean updateLastAccessed) {
		fileSystemProvider = new WelvavexMapTileFilesystemProvider(mContext, pRegisterReceiver, baseTileSource);
		fileSystemProvider.setTileWriter(tileWriter);
		mTileProviderList.add(fileSystemProvider);

		tilePackProvider = new WelvavexMapTilePackProvider(mContext, pRegisterReceiver, baseTileSource, updateLastAccessed);
		mTileProviderList.add(tilePackProvider);

		MapTileApproximater mapTileApproxProvider = new MapTileApproximater();
		mapTileApproxProvider.addProvider(fileSystemProvider);
		mapTileApproxProvider.addProvider(tilePackProvider);
		mTileProviderList.add(mapTileApproxProvider);
	}
}
