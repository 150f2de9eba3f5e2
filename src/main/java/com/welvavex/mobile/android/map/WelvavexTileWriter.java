/*
 * Caches map tiles on external storage, each written as a serialized tile record into folders
 * named by 5-character chunks of its quad key, and registers each saved tile with the map pack
 * manager. saveFile reads the stream, serializes, writes, records the tile, then runs
 * checkAndCleanUpCache on the same thread. exists, remove and loadTile all resolve the same path
 * through getTileFile. The storage flags are set by checkSdCard at construction and again on media
 * mount or unmount broadcasts; only the write flag gates saving. The cleanup guard and blockSize
 * are static, so they are shared by every instance.
 */
package com.welvavex.mobile.android.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.contentproviders.MapCacheContentProvider;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.mapping.TileSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.MapTileIndex;

/**
 * Filesystem tile cache that stores serialized map tiles below the Welvavex
 * maps directory and keeps the cache within the configured size.
 */
public class WelvavexTileWriter implements IFilesystemCache {
	private static final int CHUNK_SIZE = 4096;

	private Context mContext;
	private static File[] userMapDirs;
	private static File[] altUserMapDirs;

	/**
	 * 10% more than the average tile size
	 */
	private static final float avgFileSizeFactor = 1.10f;

	/**
	 * Block size of the external storage file system
	 */
	private static long blockSize; // will be changed on creation
	/**
	 * The used space
	 */
	protected static volatile long usedSpace = -1;
	
	private static AtomicBoolean cleaningInProgress = new AtomicBoolean();


	/**
	 * flag to determine if we should or can write to the external storage
	 * location
	 */
	protected boolean storageWriteable = true;

	/**
	 * flag to determine if we should or can read from the external storage
	 * location
	 */
	protected boolean storageReadable = true;
	protected long maxAllowedSpace;
	private MediaMountReceiver mediaMountReceiver;
	private IRegisterReceiver registerReceiver;
	private MapPackManager mapPackManager;
	private BroadcastReceiver purchaseSyncReceiver;

	public WelvavexTileWriter(Context context,
			IRegisterReceiver aRegisterReceiver) {
		mContext = context;

		checkSdCard();

		if (aRegisterReceiver != null) {
			registerReceiver = aRegisterReceiver;
			mediaMountReceiver = new MediaMountReceiver();

			final IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addDataScheme("file");
			registerReceiver.registerReceiver(mediaMountReceiver, filter);
		}

		mapPackManager = ((OutdoorsApplication) mContext
				.getApplicationContext()).getMapPackManager();
		
		maxAllowedSpace = ConfigurationManager.Maps.mapCacheSize.get();
		 
		// blockSize is static, so the most recently constructed writer sets it for fileSizeOnDisk.
		final StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		if (Build.VERSION.SDK_INT >= 18) {
			blockSize = fs.getBlockSizeLong();
			} else {
				blockSize = fs.getBlockSize();
			}
	}


	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public boolean saveFile(final ITileSource pTileSource,
			final long pMapTileIndex, final InputStream pStream, final Long expiration) {
		// This flag is false when checkSdCard last saw the storage as read-only or not mounted.
		if (!storageWriteable)
			return false;

		OutputStream mOutput = null;
		try {
			WelvavexMapTile mMapTile = new WelvavexMapTile(pMapTileIndex,
					((WelvavexMapTileSource) pTileSource).getMapType());
			// The zoom is clamped to at least 1, as in buildFullPath, so the quad key stored in
			// the record matches the one that names the folders.
			com.welvavex.mobile.ui.mapping.MapTile lTile = new com.welvavex.mobile.ui.mapping.MapTile(
					((WelvavexMapTileSource) pTileSource).getMapType().getId(),
					TileSystem.TileXYToQuadKey(mMapTile.getX(), mMapTile.getY(),
							Math.max(mMapTile.getZoomLevel(), 1)));
			lTile.imgData = readDataChunked(pStream);
			byte[] byteArray = lTile.serialize(true);

			// A null result, when the parent folder cannot be created, makes the FileOutputStream
			// constructor throw, and the catch below turns that into false.
			File fullPath = getTileFile(mMapTile);
			
			// Append is false, so a tile saved again overwrites the old file.
			mOutput = new FileOutputStream(fullPath, false);
			mOutput.write(byteArray);
			
			if (mapPackManager != null) {
				// The recorded size is the serialized file length, not the raw image length;
				// cleanup later subtracts this value.
				mapPackManager.insertTile(fullPath, "image/png", (int)fullPath.length());	
			}

			checkAndCleanUpCache(); // could take quite a bit of time.
			return true;
		} catch (final Throwable e) {
		} finally {
			// The stream is closed on both success and failure; a failure while closing is
			// ignored.
			if (mOutput != null) {
				try {
					mOutput.close();
				} catch (final IOException e) {
				}
			}
		}
		// Reached only when something in the try block threw.
		return false;
	}

	@Override
	public boolean exists(ITileSource pTileSource, long pMapTileIndex) {
		File fullPath = getTileFile(new WelvavexMapTile(pMapTileIndex,
				((WelvavexMapTileSource) pTileSource).getMapType()));
		// A null path means the tile's folder could not be created, which counts as not cached.
		return fullPath != null && fullPath.exists();
	}

	@Override
	public boolean remove(ITileSource pTileSource, long pMapTileIndex) {
		File fullPath = getTileFile(new WelvavexMapTile(pMapTileIndex,
				((WelvavexMapTileSource) pTileSource).getMapType()));
		if (fullPath != null && fullPath.exists()) {
			try {
				return fullPath.delete();
			} catch (Exception e) {
				Log.i("OsmDroid", "Unable to delete cached tile from " + pTileSource.name() + " "
						+ MapTileIndex.toString(pMapTileIndex), e);
				return false;
			}
		}
		return false;
	}

	@Override
	public Drawable loadTile(final ITileSource pTileSource,
			final long pMapTileIndex) throws Exception {
		File fullPath = getTileFile(new WelvavexMapTile(pMapTileIndex,
				((WelvavexMapTileSource) pTileSource).getMapType()));

		if (fullPath == null || !fullPath.exists()) {
			return null;
		}
		
		return pTileSource.getDrawable(fullPath.getPath());
	}
	

	/**
	 * Missing parent folders are created here, so even exists and loadTile can create directories;
	 * null is returned only when creation fails.
	 */
	protected File getTileFile(final MapTile mapTile) {
		File fullPath = buildFullPath(mapTile);
		File parent = fullPath.getParentFile();
		if (!parent.exists() && !createFolderAndCheckIfExists(parent)) {
			return null;
		}
		return fullPath;
	}
	
	public Drawable getTileDrawableFromDMBs(WelvavexMapTile mapTile) {
		DigitalMapBundlesManager manager = DigitalMapBundlesManager.getInstance();
		return manager.getTileDrawableFromDMBs(mapTile);
	}

	/**
	 * The folders come from getTilePath on the maps directory, and the file name comes from
	 * TileSystem.GetTileName with the map type id.
	 */
	protected File buildFullPath(final MapTile mapTile) {
		String quadKey = TileSystem.TileXYToQuadKey(mapTile.getX(),
				mapTile.getY(), Math.max(mapTile.getZoomLevel(), 1));
		String mapID = TileSystem.GetTileName(quadKey,
				((WelvavexMapTile) mapTile).getType().getId());
		File welvavexMapsDirectory = MapCacheContentProvider.getWelvavexMapsDir(mContext);
		String path = WelvavexTileWriter.getTilePath(quadKey, welvavexMapsDirectory.getAbsolutePath());

		return new File(path, mapID);
	}

	/**
	 * Builds the folder path for a tile by splitting its quad key into
	 * 5-character folder names; folders are created when a base path is given.
	 */
	public static String getTilePath(String quadKey, String path) {
		String fullPath = path;
		int beginIndex = 0;
		// The last chunk never becomes a folder: a 12-character key gives folders 0–5 and 5–10 and
		// stops, because 10 + 5 is not less than 12. Keys of 5 characters or fewer add no folder.
		while (beginIndex + 5 < quadKey.length()) {
			String folder = quadKey.substring(beginIndex, beginIndex + 5);
			fullPath = fullPath + "/" + folder;

			// With an empty base the path is only computed, starting with "/", and nothing is
			// created.
			if (!path.equals("")) {
				File f = new File(fullPath);
				if (!f.exists()) {
					// mkdir creates a single level, which is enough because the previous iteration
					// already created the parent.
					f.mkdir();
				}
			}
			beginIndex += 5;
		}

		return fullPath;
	}

	/**
	 * You may need to do this if multiple threads access the folder. But this
	 * means you need to handle the situation when it returns false.
	 */
	private boolean createFolderAndCheckIfExists(File folder) {
		// mkdirs also returns false when another thread has just created the folder, so after a
		// short wait the real test is whether it exists.
		if (folder.mkdirs())
			return true;
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}

		return folder.exists();
	}

	protected void checkAndCleanUpCache() {
		// Concurrent callers return at once instead of waiting, so at most one cleanup runs at a
		// time across all instances.
		if (!cleaningInProgress.compareAndSet(false, true)){
			return;
		}
		Cursor tileRecordsCursor = null;
		try {
			// Without a map pack manager this is 0, so no cleanup ever happens.
			long usedSpace = getUsedSpace();
			if (usedSpace < maxAllowedSpace) {
				return;
			}
			
			long numberOfFiles = getNumberOfFiles();
			if (numberOfFiles == 0){
				return;
			}
			if (mapPackManager == null){
				return;
			}

			// The cursor's row order decides which tiles are deleted first.
			tileRecordsCursor = mapPackManager.getTilesCursorForCleanup();
			if (tileRecordsCursor == null){
				return;
			}
			int idIndex = tileRecordsCursor.getColumnIndex("_id");
			int quadkeyIndex = tileRecordsCursor.getColumnIndex("quadkey");
			int typeIndex = tileRecordsCursor.getColumnIndex("type");
			// filename and size are required and throw if absent; the other columns fall back to
			// -1.
			int filenameIndex = tileRecordsCursor.getColumnIndexOrThrow("filename");
			int sizeIndex = tileRecordsCursor.getColumnIndexOrThrow("size");

			long currentUsedSpace = getUsedSpace();
			// The loop stops once used space falls below 90% of the limit: with a 100 MB limit,
			// deletion continues until the estimate is under 90 MB.
			long adjustedMaxSpace = maxAllowedSpace/10;
			int tilesProcessed = 0;
			// delete tiles until the cache is 10% below the allowed space
			while (tileRecordsCursor.moveToNext()) {
				String fileName = tileRecordsCursor.getString(filenameIndex);
				if (fileName != null){
					long otherPackID = tileRecordsCursor.getLong(idIndex);
					String quadkey = tileRecordsCursor.getString(quadkeyIndex);
					String type = tileRecordsCursor.getString(typeIndex);
					// A tile shared with other packs keeps its file, but its record below is still
					// deleted.
					if (!mapPackManager.isUsedByOtherPacks(otherPackID, quadkey, type,fileName)){
						int tileSize = tileRecordsCursor.getInt(sizeIndex);
						File tileFile = MapCacheContentProvider.getTileFileForReading(fileName);
						if (tileFile != null){
							// The estimate uses the recorded size and is reduced even if delete
							// fails.
							currentUsedSpace -= tileSize;
							tileFile.delete();
						}
					}
				}

				// Every row is removed from the database, including rows with no file name.
				mapPackManager.deleteTileRecord(tileRecordsCursor.getLong(tileRecordsCursor.getColumnIndex("_id")));

				tilesProcessed++;
				// Listeners are notified every 25 rows instead of once per deletion.
				if ((tilesProcessed % 25) == 0){
					mapPackManager.sendUpdatedBroadcast();
					
				}
				if (currentUsedSpace+adjustedMaxSpace < maxAllowedSpace) {
					break;
				}
			}		
			// Stores the estimate from the loop; the early returns above leave the static value
			// unchanged.
			WelvavexTileWriter.usedSpace = currentUsedSpace;
		} finally {
			if (tileRecordsCursor != null) {
				tileRecordsCursor.close();
			}
			// Reset in finally so that an exception cannot block every later cleanup.
			cleaningInProgress.set(false);
		}
	}

	public File[] getUserMapDirs() {
		return userMapDirs;

	}

	public File[] getAltUserMapDirs() {
		return altUserMapDirs;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public final long onMaxAllowedSpaceUpdated(){
		updateMaxAllowedSpace();
		// The static usedSpace is refreshed before cleanup, which may replace it with a lower
		// estimate; if a cleanup is already running, the fresh value is returned.
		usedSpace = getUsedSpace();
		checkAndCleanUpCache();
		return usedSpace;
	};

	public void updateMaxAllowedSpace() {
		maxAllowedSpace = ConfigurationManager.Maps.mapCacheSize.get();
	}

	public long getUsedSpace() {
		if (mapPackManager != null) {
			return mapPackManager.getUsedSpace();
		} else {
			return 0;
		}
	}

	/**
	 * A WelvavexTileWriter must be constructed first, or blockSize is 0. With 4096-byte blocks, 100
	 * gives 4096 and 4096 gives 8192.
	 */
	public static final long fileSizeOnDisk(long filesize) {
		if (filesize == 0) {
			return 0;
		} else {
			return (filesize / blockSize + 1) * blockSize;
		}
	}
	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================
	private class MediaMountReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Any mount or unmount broadcast re-reads the storage state, switching saving on or
			// off.
			checkSdCard();
		}
	}


	/**
	 * Whether the external storage can be read
	 */
	public boolean isStorageReadable() {

		return storageReadable;
	}

	/**
	 * Check if the SD card is readable / writable
	 */
	private void checkSdCard() {

		final String state = Environment.getExternalStorageState();

		// Mounted allows both reading and writing, read-only allows only reading, and any other
		// state allows neither.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			storageReadable = true;
			storageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			storageReadable = true;
			storageWriteable = false;
		} else {
			storageReadable = false;
			storageWriteable = false;
		}
	}

	protected long getNumberOfFiles() {
		// list() counts only top-level entries, folders included, and gives null when the
		// directory is missing or unreadable, which is treated as 0.
		String[] files = MapCacheContentProvider.getWelvavexMapsDir(mContext).list();
		return (files != null) ? files.length : 0;
		
	}

	/**
	 * Unregister local components when returning from activity.
	 */
	public void detach() {
		if (registerReceiver != null) {
			registerReceiver.unregisterReceiver(mediaMountReceiver);

		}
		if (purchaseSyncReceiver != null){
			mContext.unregisterReceiver(purchaseSyncReceiver);
		}
		// Nulling these fields makes a second detach skip unregistering the mount receiver.
		registerReceiver = null;
		mediaMountReceiver = null;
	}


		/**
		 * Reads in 4096-byte chunks until read returns -1 and leaves the stream open for the
		 * caller; an empty stream gives an empty array.
		 */
		public static byte[] readDataChunked(InputStream inputStream) throws IOException {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final byte[] buffer = new byte[CHUNK_SIZE];
				

			int bytesRead = 0;
			while (true) {
				if ((bytesRead = inputStream.read(buffer)) == -1) {
					break;
				}
				baos.write(buffer, 0, bytesRead);
			}
			return baos.toByteArray();
	     }

		@Override
		public void onDetach() {
		}

		/**
		 * No expiration is stored for cached tiles, so the value passed to saveFile is ignored.
		 */
		@Override
		public Long getExpirationTimestamp(ITileSource arg0, long arg1) {
			return null;
		}

}
