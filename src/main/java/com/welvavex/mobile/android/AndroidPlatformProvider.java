package com.welvavex.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.welvavex.mobile.PlatformProvider;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.file.SQLiteRecordStore;
import com.welvavex.mobile.android.media.AndroidMediaPlayer;
import com.welvavex.mobile.android.media.BaseMediaManager;
import com.welvavex.mobile.android.network.AndroidHttpNetworkRequest;
import com.welvavex.mobile.android.network.AndroidHttpProgressNetworkRequest;
import com.welvavex.mobile.android.ui.AndroidImageWrapper;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.file.RecordStoreNotFoundException;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.media.MediaPlayer;
import com.welvavex.mobile.network.NetworkIOListener;
import com.welvavex.mobile.network.NetworkRequest;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;
import com.welvavex.outdoors.gpsapp.dao.Media;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class AndroidPlatformProvider implements PlatformProvider {


	/**
	 * Selects MediaStore's file-path column; getNativeFileName reads it back as column 0.
	 */
	private static final String[] DATA_PATH_PROJECTION = { MediaStore.Images.Media.DATA };

	/**
	 * Re-encoded photos are written to these five cache names in turn, so the sixth call
	 * overwrites the first file and at most five such copies exist at once.
	 */
	private static final String[] streammingBitmapFileNames = { "streaming_bitmap1.jpg", "streaming_bitmap2.jpg",
			"streaming_bitmap3.jpg", "streaming_bitmap4.jpg", "streaming_bitmap5.jpg" };

	private static MediaPlayer mediaPlayer;

	/**
	 * Created lazily by getMediaPlayer and released in closeApp; it stays null until a player is
	 * first requested.
	 */
	private AndroidMediaPlayer mAndroidMediaPlayer;

	private Context mContext;
	/**
	 * Static, so every instance shares one rotation; it is read and advanced only while holding
	 * the lock on streammingBitmapFileNames.
	 */
	private static int lastStreamingBitmapFileNameIdx;
	
	public boolean wifiWasON;

	/**
	 * SQLiteRecordStore.openDB runs first, so a RecordStoreException aborts construction before
	 * the media player is attempted.
	 */
	public AndroidPlatformProvider(Context context) throws RecordStoreException {
		mContext = context;
		SQLiteRecordStore.openDB(context);

		try {
			// create the class instance
			if (mediaPlayer == null) {
				// Loaded by class name only for the first instance; any Throwable, such as the
				// class being absent, is swallowed and leaves the field null.
				mediaPlayer = (MediaPlayer) Class.forName("com.welvavex.mobile.media.MidpMediaPlayer").newInstance();
			}
		} catch (Throwable t) {
		}
	}

	@Override
	public void closeApp(final Activity activity) {
		if (mAndroidMediaPlayer != null) {
			mAndroidMediaPlayer.release();
		}

		try {
			// shutting down the location manager
			LocationManager lm = LocationManager.getActiveLocationManager();
			lm.destroy();

			LocationManager.destroyAll();
		} catch (Exception e) {
			Debug.debugWrite("APP closeApp ex " + e.getMessage(), true);
		} finally {
			activity.finish();
		}
	}

	@Override
	public ImageWrapper createImage(int width, int height) {
		// ARGB_4444 stores 2 bytes per pixel, so the 32x32 fallback below takes 2048 bytes.
		return new AndroidImageWrapper(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444));
	}

	@Override
	public ImageWrapper createImage(String name) throws IOException {
		// A missing asset makes getResource return null, and the caller then gets a blank 32x32
		// image instead of an exception.
		InputStream is = getResource(name);
		if (is == null) {
			return createImage(32, 32);
		} else {
			return new AndroidImageWrapper(is);
		}
	}

	@Override
	public ImageWrapper createImage(int[] rgb, int width, int height, boolean processAlpha) {
		// rgb holds one ARGB int per pixel and must have at least width*height entries; for
		// example, 10x10 needs 100.
		return new AndroidImageWrapper(Bitmap.createBitmap(rgb, width, height, Bitmap.Config.ARGB_4444));
	}

	@Override
	public ImageWrapper createImage(byte[] imageData, int imageOffset, int imageLength) {
		// BitmapFactory returns null for bytes it cannot decode, and that null is passed to the
		// wrapper as is.
		return new AndroidImageWrapper(BitmapFactory.decodeByteArray(imageData, imageOffset, imageLength));
	}

	@Override
	public ImageWrapper createImage(byte[] imageData, int imageOffset, int imageLength, final int rotation) {
		return createImage(imageData, imageOffset, imageLength);
	}

	@Override
	public ImageWrapper createImage(InputStream is) throws IOException {
		return new AndroidImageWrapper(is);
	}

	@Override
	public NetworkRequest createNetworkRequest(String url, byte[] dataToPost, NetworkIOListener listener,
			Hashtable<String, String> requestProperties) {
		// A progress-reporting request is chosen only when the "progress" property is exactly the
		// string "true"; "TRUE", a missing key or a null table all give the plain request. Any
		// exception during the check also falls back to plain.
		boolean progress = false;
		try {
			if (requestProperties != null) {
				if ("true".equals(requestProperties.get("progress"))) {
					progress = true;
				}
			}
		} catch (Exception e) {
			progress = false;
		}
		if (progress) {
			return new AndroidHttpProgressNetworkRequest(url, dataToPost, listener);
		} else {
			return new AndroidHttpNetworkRequest(url, dataToPost, listener);
		}
	}

	@Override
	public NetworkRequest createNetworkRequest(String url, InputStream dataToPost, NetworkIOListener listener,
			Hashtable<String, String> requestProperties) {
		// Same selection rule as the byte-array overload, here for a streamed request body.
		boolean progress = false;
		try {
			if (requestProperties != null) {
				if ("true".equals(requestProperties.get("progress"))) {
					progress = true;
				}
			}
		} catch (Exception e) {
			progress = false;
		}
		if (progress) {
			return new AndroidHttpProgressNetworkRequest(url, dataToPost, listener);
		} else {
			return new AndroidHttpNetworkRequest(url, dataToPost, listener);
		}
	}

	@Override
	public String getManufacturerName() {
		return android.os.Build.MANUFACTURER;
	}

	public boolean isWiFiOn() {
		ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Counts as on only when Wi-Fi is both available and CONNECTED; being available alone, for
		// example while connecting, returns false.
		if (wifi.isAvailable() && wifi.getState() == NetworkInfo.State.CONNECTED)
			return true;
		return false;
	}

	/**
	 * Polls the mobile network every 500 ms for at most 15 tries, about 7.5 s, fetching fresh
	 * NetworkInfo each round. The loop stops early if the network stops being available. An
	 * interrupt is logged and polling continues. The final check decides the result, so a
	 * connection made on the last try still returns true.
	 */
	public boolean waitForMobile() {
		ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		Debug.debugWrite("waitForMobile() nwInfo.isAvailable()" + nwInfo.isAvailable());
		if (nwInfo.isAvailable() && nwInfo.getState() == NetworkInfo.State.CONNECTED) {
			// already turned ON
			Debug.debugWrite("MOBILE is already switched on");
			return true;
		}
		int noOfTries = 0;
		while (nwInfo.isAvailable() && nwInfo.getState() != NetworkInfo.State.CONNECTED && noOfTries < 15) {
			try {
				Debug.debugWrite("WaitForMobile() waiting 500ms ...");
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			nwInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			noOfTries++;
		}
		if (nwInfo.isAvailable() && nwInfo.getState() == NetworkInfo.State.CONNECTED) {
			// Confirm that the mobile connection is really turned ON
			Debug.debugWrite("MOBLE Confirmed to be ON");
			return true;
		} else {
			Debug.debugWrite("MOBILE could not be turned on!");
			return false;
		}
	}

	@Override
	public void deleteRecordStore(String name) throws RecordStoreNotFoundException, RecordStoreException {
		try {
			// Both exception types are re-wrapped, so callers get a new exception whose cause is
			// the SQLite-layer one.
			SQLiteRecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException e) {
			throw new RecordStoreNotFoundException(e);
		} catch (RecordStoreException e) {
			throw new RecordStoreException(e);
		}
	}

	@Override
	public String getCarrier() {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		return mTelephonyMgr.getNetworkOperatorName();
	}

	@Override
	public String getDeviceId() {
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@Override
	public String getDeviceName() {
		return android.os.Build.MODEL;
	}

	@Override
	public String getUA() {
		// Joins carrier, manufacturer and model with single spaces; an empty carrier name leaves a
		// leading space.
		return getCarrier() + " " + getManufacturerName() + " " + getDeviceName();
	}

	@Override
	public MediaPlayer getMediaPlayer() {
		// One player per provider instance, built on first request and reused until closeApp
		// releases it.
		if (mAndroidMediaPlayer == null) {
			mAndroidMediaPlayer = new AndroidMediaPlayer(mContext);
		}
		return mAndroidMediaPlayer;
	}

	@Override
	public String getProperty(String key) {
		// Only four keys are recognised and every other key returns null. The build label gets "-"
		// plus the device model appended.
		if ("Build-label".equals(key)) {
			return ConfigurationManager.buildLabel.get() + "-" + getDeviceName();
		} else if ("Build-time".equals(key)) {
			return ConfigurationManager.buildTime.get();
		} else if ("MIDlet-Version".equals(key)) {
			try {
				// The installed package's versionName wins; the configured appVersion is used only
				// if the package lookup fails.
				return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				return ConfigurationManager.appVersion.get();
			}
		} else if ("firmware".equals(key)) {
			return android.os.Build.VERSION.RELEASE;
		} else {
			return null;
		}
	}

	@Override
	public boolean launchUrl(String url) {

		Debug.debugWrite("launchURl " + url);
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		// The URI is handed to whichever app handles ACTION_VIEW for it; false is returned even
		// when the activity starts.
		i.setData(Uri.parse(url));

		mContext.startActivity(i);

		return false;
	}

	@Override
	public void initConfigSettings() {
		// Marks GPS as the Android kind and turns on map caching in the shared configuration.
		ConfigurationManager.gpsType.set("android");
		ConfigurationManager.Maps.cachingAvailable.set(true);
	}

	@Override
	public InputStream getResource(String name) {
		// Asset paths are relative, so one leading slash is stripped: "/img/a.png" opens
		// "img/a.png".
		if (name.startsWith("/")) {
			name = name.substring(1);
		}
		InputStream fis = null;
		try {
			// A missing asset is printed and yields null, which createImage(String) turns into a
			// placeholder image.
			fis = mContext.getAssets().open(name);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return fis;
	}

	public AssetFileDescriptor getResourceFd(String name) {
		if (name.startsWith("/")) {
			name = name.substring(1);
		}
		AssetFileDescriptor fis = null;
		try {
			// openFd also fails, giving null, for assets stored compressed in the package.
			fis = mContext.getAssets().openFd(name);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return fis;
	}
	
	/**
	 * 
	 * @return NULL if this implementation or this platform does not need or support context
	 */
	@Override
	public Context getContext(){
		return mContext;
	}

	@Override
	public String[] listRecordStores() {
		return SQLiteRecordStore.listRecordStores();
	}

	@Override
	public RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreNotFoundException,
			RecordStoreException {

		try {
			return SQLiteRecordStore.openRecordStore(name, createIfNecessary);
		} catch (RecordStoreNotFoundException e) {
			throw new RecordStoreNotFoundException(e);
		} catch (RecordStoreException e) {
			throw new RecordStoreException(e);
		}
	}

	@Override
	public void deleteFile(String fileName) {
		// Names starting with "content" are deleted through the ContentResolver. Directories are
		// removed recursively, and plain files are removed with one delete whose result is
		// ignored.
		if (fileName.startsWith("content")) {
			Uri dStreamUri = Uri.parse(fileName);
			mContext.getContentResolver().delete(dStreamUri, null, null);
		} else {
			File f = new File(fileName);
			if (f.isDirectory()) {
				deleteDirectory(f);
			} else {
				f.delete();
			}
		}
	}

	/**
	 * Works depth-first, because File.delete fails on a non-empty directory. Only the top
	 * directory's delete result is returned, so a failed child deletion shows up as a false from
	 * that final delete.
	 */
	public boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}
		return (path.delete());
	}

	@Override
	public boolean fileExists(String fileName) {
		return new File(fileName).exists();
	}

	@Override
	public long getFileSize(String fileName) throws IOException {
		File f = new File(fileName);
		if (f.isFile()) {
			return (f.length());
		} else {
			// Returns -1 for a directory or a missing path, so callers can tell that apart from an
			// empty file of length 0.
			return -1L;
		}

	}

	@Override
	public byte[] getFile(String fileName) throws IOException {
		File f = new File(fileName);
		if (f.isFile()) {
			FileInputStream fis = new FileInputStream(f);

			// The buffer is sized from the file length and filled with a single read call.
			byte[] buffer = new byte[(int) f.length()];
			try {
				fis.read(buffer);
			} catch (IOException e) {
				fis.close();
				throw e;
			}
			fis.close();
			Debug.debugWrite("APP.getFile() buffer length=" + buffer.length);
			return buffer;
		} else {
			// For content or file URIs the length is not known up front, so the stream is copied
			// in 8192-byte chunks until read returns -1. Any other non-file name logs and returns
			// null.
			if (fileName.startsWith("content") || fileName.startsWith("file://")) {
				Uri dStreamUri = Uri.parse(fileName);
				InputStream is = mContext.getContentResolver().openInputStream(dStreamUri);

				byte[] buffer;
				try {
					Debug.debugWrite("is.available=" + is.available());
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] chunk = new byte[8192];
					int n;
					while ((n = is.read(chunk)) != -1) {
						bos.write(chunk, 0, n);
					}
					buffer = bos.toByteArray();
				} finally {
					is.close();
				}
				Debug.debugWrite("APP.getFile() content buffer length=" + buffer.length);
				return buffer;
			} else {
				Debug.debugWrite("getFile(" + fileName + ") is unable to get content!!");
			}
		}
		return null;
	}

	@Override
	public void touchFile(String fileName) {
		// Only an existing regular file gets its time updated; directories and missing paths are
		// left alone.
		File f = new File(fileName);
		if (f.isFile()) {
			f.setLastModified(System.currentTimeMillis());
		}
	}

	@Override
	public long getModificationDate(String fileName) throws IOException {
		// File.lastModified returns 0 for a missing path, not an exception.
		return new File(fileName).lastModified();
	}

	@Override
	public Vector<String> listFiles(String directoryName) throws IOException {
		// Collects only regular files, as canonical paths. A missing or unreadable directory makes
		// listFiles return null and gives an empty vector.
		Vector<String> files = new Vector<String>();
		File[] f = new File(directoryName).listFiles();
		if (f != null) {
			for (int i = 0; i < f.length; i++) {
				if (f[i].isFile()) {
					files.addElement(f[i].getCanonicalPath());
				}
			}
		}
		Debug.debugWrite("Found " + files.size() + " files in '" + directoryName + "'");
		return files;
	}

	@Override
	public void listDirectories(String directoryName, Vector<String> files) throws IOException {
		Debug.debugWrite("listDirectories() directoryPath=" + directoryName);
		File[] f = new File(directoryName).listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});

		if (f != null) {
			for (int i = 0; i < f.length; i++) {
				// Appends to the caller's vector with a trailing slash, for example
				// "/sdcard/maps/". The logged count also includes entries that were already in the
				// vector.
				files.addElement(f[i].getCanonicalPath() + "/");
			}
		}
		Debug.debugWrite("listDirectories() Found " + files.size() + " directories in '" + directoryName + "'");
	}

	@Override
	public void writeFile(String fileName, byte[] buffer) throws IOException {
		File f = new File(fileName);

		try {
			// createNewFile returns false without throwing when the file already exists, and
			// FileOutputStream then overwrites it. It throws when the parent directory is missing,
			// which leads to the mkdirs retry.
			f.createNewFile();
		} catch (Exception e) {
			Debug.debugWrite("Unable to write file!!");
			// The parent path is everything before the last slash: "/a/b/c.txt" gives "/a/b".
			String dirname = fileName.substring(0, fileName.lastIndexOf("/"));

			Debug.debugWrite("directoryname=" + dirname);
			File dir = new File(dirname);
			if (dir.mkdirs()) { // directories created, now create the file
				Debug.debugWrite("Directory created");
				f.createNewFile();
			} else { // probably wrong permissions or not writable media like sdcard
				Debug.debugWrite("unable to create directory, check sd card!!");
				// When the directories cannot be made, the method returns quietly and nothing is
				// written.
				return;
			}
		}
		if (f.isFile()) {
			FileOutputStream fos = new FileOutputStream(f);
			try {
				fos.write(buffer);
			} finally {
				fos.close();
			}
		}
	}

	@Override
	public String getPhoneNumber() {
		TelephonyManager tmgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		return tmgr.getLine1Number();
	}

	@Override
	public InputStream getFileAsInputStream(String fileName) throws IOException {
		File f = new File(fileName);
		// Returns an open stream that the caller must close. Non-file names that are not content
		// or file URIs give null.
		if (f.isFile()) {
			return new FileInputStream(f);
		} else {
			if (fileName.startsWith("content") || fileName.startsWith("file://")) {

				Uri dStreamUri = Uri.parse(fileName);
				return mContext.getContentResolver().openInputStream(dStreamUri);
			}
		}
		return null;

	}

	@Override
	public String getNativeFileName(String fileName) {

		Cursor cursor = null;
		String result = null;
		try {
			Uri uri = Uri.parse(fileName);
			// Resolves a content URI to its on-disk path via MediaStore's DATA column: the first
			// row's value, or null when there are no rows. The cursor is always closed in finally.
			cursor = mContext.getContentResolver().query(uri, DATA_PATH_PROJECTION, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	@Override
	public int totalNumberOfFilesInDirectory(String directoryName) throws FileNotFoundException {
		File f = new File(directoryName);
		File[] children = f.listFiles();
		// listFiles returns null both for a missing path and for a regular file, so both throw.
		// The count includes files and subdirectories.
		if (children == null) {
			throw new FileNotFoundException("Unable to find " + directoryName);
		}
		return children.length;
	}

	@Override
	public String getLocale() {
		// Android sets no microedition.locale, so the device's locale stands in, as "en-US".
		return System.getProperty("microedition.locale", Locale.getDefault().toLanguageTag());
	}

	@Override
	public Calendar getGregorianCalendarInstance(TimeZone tz) {
		// A null zone gives a calendar in the device's default zone.
		return (tz == null) ? new GregorianCalendar() : new GregorianCalendar(tz);
	}

	@Override
	public Calendar getGregorianCalendarInstance(int year, int month, int day, int hour, int minute, int second) {
		// month follows Calendar's zero-based numbering, so 0 is January.
		return new GregorianCalendar(year, month, day, hour, minute, second);
	}
	
	@Override
	public boolean isConnectedToNetwork() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			// network connetion is available on wifi or mobile
			NetworkInfo wifiInfo  = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileInfo  = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
	        // Either Wi-Fi or mobile being CONNECTED is enough. The null checks cover devices that
	        // lack one of the two network types.
	        if ((wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED) || 
	        	(mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED)) {
	        	
	        	return true;
	        }
		}
		return false;
	}

	@Override
	public void setSuppressVibrate(boolean supress) {
		
	}

	@Override
	public boolean supportsDeviceId() {
		return false;
	}

	@Override
	public boolean supportsTouchEvents() {
		return true;
	}
	@Override
	public String getPackageSize() {
		return null;
	}

	@Override
	public void vibrate(int duration) {
		
		
	}

	@Override
	public String uploadToYoutube(String filePath, int timeout, double lon, double lat, String title,
			String description) throws WelvavexException {
		return null;
	}

	@Override
	public void generateTactileFeedback() {
		
	}

	@Override
	public InputStream getFileAsInputStream(String path, String mediaType) throws IOException {

		// Photos are decoded with 640*480 = 307200 as the size limit, rotated to match their
		// stored orientation, and re-encoded as JPEG at quality 90 into a rotating cache file; the
		// stream returned reads that copy.
		if (Media.TYPE_PHOTO.equals(mediaType)) {
			File fileBitmap = BaseMediaManager.getMediaFile(mContext, path, mediaType);
			if (fileBitmap != null) {
				Bitmap bitmap = BaseMediaManager.makeBitmap(fileBitmap, 640 * 480);
				if (bitmap != null) {
					bitmap = BaseMediaManager.correctBitmapOrientation(bitmap, fileBitmap.getAbsolutePath());
					File fileStreamBitmap = null;
					// rotate through a fixed set of cache file names
					synchronized (streammingBitmapFileNames) {
						// Wraps the shared index before use and then advances it: an index of 5
						// becomes 0, streaming_bitmap1.jpg is used, and the index moves to 1.
						lastStreamingBitmapFileNameIdx = lastStreamingBitmapFileNameIdx % streammingBitmapFileNames.length;
						fileStreamBitmap = new File(Utils.Files.getCacheDirectory("StreamingBitmap"), streammingBitmapFileNames[lastStreamingBitmapFileNameIdx++]);
					}
					OutputStream out = null;

					try {
						out = new BufferedOutputStream(new FileOutputStream(fileStreamBitmap));
						if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
							// stream the re-encoded copy instead of the original
							return new BufferedInputStream(new FileInputStream(fileStreamBitmap));
						}
					} finally {
						// Closing in finally flushes the buffered JPEG bytes to disk before the
						// caller starts reading the returned stream.
						if (out != null) {
							out.close();
						}
					}
				}
			}
		}
		// Reached for non-photo types, or when a photo step gives null or compress fails. A media
		// URI is preferred, then the plain path lookup, which may return null.
		Uri uri = BaseMediaManager.getMediaInputUri(mContext, path, mediaType);
		if (uri != null) {
			return mContext.getContentResolver().openInputStream(uri);
		} else {
			return getFileAsInputStream(path);
		}
	}

	@Override
	public boolean isSimulator() {
		return false;
	}

	@Override
	public GraphicsWrapper getGraphicsWrapper(ImageWrapper image) {
		return null;
	}

	@Override
	public String getAuthenticationConnectionString() {
		return "";
	}

	@Override
	public double getHeightMultiplier() {
		return 1.8d;
	}

	@Override
	public String getAppLicenseKey(String credential) {
		return null;
	}

}
