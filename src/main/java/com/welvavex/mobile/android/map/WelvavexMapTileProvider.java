package com.welvavex.mobile.android.map;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.Map;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileApproximater;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

/**
 * A tile provider for Welvavex map tiles.
 * The providers in the {@link WelvavexMapTileProvider} class are used in the following order:
 * <ol>
 * <li>WelvavexMapTileFilesystemProvider (auto cache)</li>
 * <li>WelvavexMapTileDigitalMapBundleProvider (digital map bundles)</li>
 * <li>WelvavexMapTilePackProvider (map packs)</li>
 * <li>WelvavexMapTileDownloader (downloader)</li>
 * <li>MapTileApproximater</li>
 * </ol>
 *
 */
public class WelvavexMapTileProvider extends MapTileProviderArray
{
	protected WelvavexMapTileFilesystemProvider fileSystemProvider;
	protected WelvavexMapTilePackProvider tilePackProvider;
	private WelvavexMapTileDigitalMapBundleProvider digitalMapBundlesProvider;
	protected WelvavexTileWriter tileWriter;
	protected Context mContext;

	protected long packId;

	public WelvavexMapTileProvider(Context context, ITileSource tileSourceBase, boolean updateLastAccessed) {
		this(context, new SimpleRegisterReceiver(context),
				new NetworkAvailabliltyCheck(context), tileSourceBase, updateLastAccessed);
	}

	public WelvavexMapTileProvider(final Context context, final IRegisterReceiver pRegisterReceiver,
			final INetworkAvailablityCheck pNetworkAvailablityCheck, final ITileSource pTileSource, boolean updateLastAccessed) {
		super(pTileSource, pRegisterReceiver);
		mContext = context;
		// Created before the provider list, because two providers receive it and the downloader
		// uses it as its file system cache.
		tileWriter = new WelvavexTileWriter(mContext, pRegisterReceiver);
		setupProviderList(pRegisterReceiver, pNetworkAvailablityCheck, pTileSource, updateLastAccessed);
	}

	/**
	 * The order of additions is the lookup order and must match the class description. The
	 * approximater goes last.
	 */
	protected void setupProviderList(IRegisterReceiver pRegisterReceiver,  final INetworkAvailablityCheck pNetworkAvailablityCheck, 
			ITileSource baseTileSource, boolean updateLastAccessed) {
        // Get tile from filesystem
		fileSystemProvider = new WelvavexMapTileFilesystemProvider(mContext, pRegisterReceiver, baseTileSource);
		fileSystemProvider.setTileWriter(tileWriter);
		mTileProviderList.add(fileSystemProvider);

		// purchased digital map bundles
		digitalMapBundlesProvider = new WelvavexMapTileDigitalMapBundleProvider(mContext, pRegisterReceiver, baseTileSource);
		digitalMapBundlesProvider.setTileWriter(tileWriter);
		mTileProviderList.add(digitalMapBundlesProvider);
		
		//zip file map caches
		tilePackProvider = new WelvavexMapTilePackProvider(mContext, pRegisterReceiver, baseTileSource);
		mTileProviderList.add(tilePackProvider);

		// Get tile from HTTP
		final WelvavexMapTileDownloader downloaderProvider = new WelvavexMapTileDownloader(mContext, this, baseTileSource, tileWriter,
				pNetworkAvailablityCheck);

		mTileProviderList.add(downloaderProvider);
		
		// Finally approximate tiles when none of the above methods has new tiles
		MapTileApproximater mapTileApproxProvider = new MapTileApproximater();
		// Tiles for approximation can come from any of the four stages above.
		mapTileApproxProvider.addProvider(fileSystemProvider);
		mapTileApproxProvider.addProvider(digitalMapBundlesProvider);
		mapTileApproxProvider.addProvider(tilePackProvider);
		mapTileApproxProvider.addProvider(downloaderProvider);
		
		mTileProviderList.add(mapTileApproxProvider);

	}

	public void setMapSetToUse(long id)
	{
		// If we start using pack, make sure auto-cache filesystem provider will
		// not be invoked
		if (id != -1) {
			fileSystemProvider.setEnable(false);
		}
		else {
			fileSystemProvider.setEnable(true);
		}
		// The auto cache switch is set first, then the cache is cleared so tiles from the previous
		// source are not shown, and only then does the pack provider get the new id.
		this.clearTileCache();
		this.packId = id;
		tilePackProvider.setMapSetToUse(id);
	}

	public void clearTileQueue()
	{
		// Pending tile requests are dropped. The lock is held on the map itself while clearing.
		// osmdroid keeps that map private, so it is reached by reflection.
		final Map<?, ?> mWorking;
		try {
			Field working = MapTileProviderArray.class.getDeclaredField("mWorking");
			working.setAccessible(true);
			mWorking = (Map<?, ?>) working.get(this);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		synchronized (mWorking) {
			mWorking.clear();
		}

	}

	@Override
	public void detach()
	{
		// The writer is detached before the base class detaches its providers.
		if (tileWriter != null) {
			tileWriter.detach();
		}
		super.detach();
	}
	
	public void updateMaxAllowedSpace() {
		tileWriter.updateMaxAllowedSpace();
	}
}
