package com.welvavex.mobile;

import android.app.Activity;
import android.content.Context;

import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.file.RecordStoreFullException;
import com.welvavex.mobile.file.RecordStoreNotFoundException;
import com.welvavex.mobile.media.MediaPlayer;
import com.welvavex.mobile.network.NetworkIOListener;
import com.welvavex.mobile.network.NetworkRequest;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This provides instances of classes that can only be created within the specific target environment
 * and other platform specific features.
 */
public interface PlatformProvider {
	/**
	 * Creates a new instance of an implementation of ImageWrapperInterface
	 * @param width
	 * @param height
	 * @return
	 */
	public ImageWrapper createImage(int width, int height);
	/**
	 * Creates a new instance of an implementation of ImageWrapperInterface based on * @param rgb An array of integers in Default RGB color mode that specifies the colors used to render each pixel 
	 * of the image.  
	 * @param width The width in pixels
	 * @param height The height in pixels
	 * @param processAlpha True if the alpha values are specified in the rgb array.
	 * @return
	 */
	
	public ImageWrapper createImage(int[] rgb, int width, int height, boolean processAlpha);
	/**
	 * Creates a new instance of an implementation of ImageWrapperInterface based on a byte array
	 * @param data
	 * @param imageOffset
	 * @param imageLength
	 * @return
	 */
	public ImageWrapper createImage(byte[] data, int imageOffset, int imageLength);
	/**
	 * Creates a new instance of an implementation of ImageWrapperInterface based on a byte array. Adjusted as per height width
	 * @param data
	 * @param imageOffset
	 * @param imageLength
	 * @return
	 */
	public ImageWrapper createImage(byte[] data, int imageOffset, int imageLength,int size);
	/**
	 * Creates a new instance of an implementation of ImageWrapperInterface based on a InputStream
	 * @param stream
	 * @return
	 */
	public ImageWrapper createImage(InputStream stream) throws IOException ;
	/**
	 *  Creates a new instance of an implementation of ImageWrapperInterface based on a file name
	 * @param filePath
	 * @return
	 */
	public ImageWrapper createImage(String filePath) throws IOException;
	/**
	 * Creates a new instance of the implementation of a GraphicsWrapperInterface based on the image (this may be an instance of ImageWrapperInterface).
	 * @param image
	 * @return
	 */
	public GraphicsWrapper getGraphicsWrapper(ImageWrapper image);
	/**
	 * Gets the directories in a given directory and places them in a vector (of Strings)
	 * @param dir The root directory to start searching
	 * @param directories A vector into which each directory is placed.
	 * @throws IOException
	 */
	
	public void listDirectories(String dir, Vector<String> directories) throws IOException;
	
	/**
	 * Returns a new Vector, while listDirectories() fills one the caller supplies.
	 */
	public Vector<String> listFiles(String dir)  throws IOException;

	public int totalNumberOfFilesInDirectory(String dir)  throws IOException;

	public InputStream getFileAsInputStream(String fileName) throws IOException;

	/**
	 * The size limit is passed as a String, not a number.
	 */
	public InputStream getFileAsInputStream(String fileName, String MaxSize) throws IOException;

	/**
	 * Unlike the file readers, this declares no IOException.
	 */
	public InputStream getResource(String fileName);
	
	/**
	 * Returns the whole file as one array, so file size bounds memory use.
	 */
	public byte[] getFile(String fileName) throws IOException;
	
	public void deleteFile(String fileName) throws IOException;
	
	public void writeFile(String fileName, byte[] bytes) throws IOException;
	
	public long getFileSize(String fileName) throws IOException ;
	
	/**
	 * Checking existence may itself throw IOException.
	 */
	public boolean fileExists(String fileName) throws IOException;
	
	public long getModificationDate(String fileName) throws IOException ;
	
	public void touchFile(String fileName) throws IOException ;
	/**
	 * Vibrates the device for the given duration (milliseconds).
	 * @param duration
	 */
	public void vibrate(int duration);
	
	public void generateTactileFeedback();
	public boolean launchUrl(String url);
	/**
	 * Toggles a flag which when on vibrate is suppressed.
	 * @param supress
	 */
	public void setSuppressVibrate(boolean supress);
	
	public String getLocale();
	
	/**
	 * Returns an Android Context, which ties implementations to Android.
	 */
	public Context getContext();
	
	/**
	 * Builds a Gregorian calendar from separate fields.
	 */
	public Calendar getGregorianCalendarInstance(int year, int month, int dayOfMonth, int hourOfDay, int minute, int second);
	
	public Calendar getGregorianCalendarInstance(TimeZone timeZ);

	public boolean isSimulator();

	public String getDeviceName();

	/**
	 * Gets the manufacturer of the device
	 * @return
	 */
	public String getManufacturerName();
	
	/**
	 * Gets the key for the application
	 * @return
	 */
	public String getAppLicenseKey(String x);

	/**
	 * Gets the baseUrl to be used for authentication requests.
	 * @return A string containing the baseUrl for use in REST API calls.
	 */
	public String getAuthenticationConnectionString();

	/**
	 * Gets the current multiplier for the device, this adjusts accordingly when in portrait/landscape mode
	 * @return
	 */
	public double getHeightMultiplier();

	/**
	 * Gets the user agent string.
	 * @return
	 */
	public String getUA();

	/**
	 * The size is returned as a String.
	 */
	public String getPackageSize();
	
	/**
	 * Closing requires the Activity to finish.
	 */
	public void closeApp(Activity activity);
	
	public void initConfigSettings() ;
	
	public String getPhoneNumber();
	
	public String getDeviceId();

	/**
	 * This is the app's own media.MediaPlayer type, not android.media.MediaPlayer.
	 */
	public MediaPlayer getMediaPlayer();
	
	public boolean supportsTouchEvents();

	/**
	 * Uploads a video to YouTube
	 * @param fileName -- full path of the video (filename plus extension)
	 * @param isOrPending
	 * @param latitude -- Geocoded location for video
	 * @param longitude 
	 * @param description
	 * @param keywords
	 * @return
	 * @throws WelvavexException
	 */
	public String uploadToYoutube(String fileName, int isOrPending, double latitude, double longitude, String description, String keywords) throws WelvavexException;

	public String getCarrier();

	public boolean isConnectedToNetwork();

    /** Used to launch a NetworkRequest. */
    public NetworkRequest createNetworkRequest(String url, InputStream requestData, NetworkIOListener listener, Hashtable<String, String> requestProperties);
    
    /** Used to launch a NetworkRequest. */
    public NetworkRequest createNetworkRequest(String url, byte[] payload, NetworkIOListener listener, Hashtable<String, String> requestProperties);

    /**
     * Reports whether a device id is available, separately from getDeviceId().
     */
    public boolean supportsDeviceId();

    /**
     * @param recordStoreName
     * @param createIfNecessary
     * @return -- RecordStore implementation
     * @exception RecordStoreException
     * @exception RecordStoreNotFoundException
     * @exception RecordStoreFullException
     */
    public RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary) throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException; 

    /**
     * @param recordStoreName
     * @exception RecordStoreException
     * @exception RecordStoreNotFoundException
     */
    public void deleteRecordStore(String recordStoreName) throws RecordStoreNotFoundException, RecordStoreException;
    
    /**
     * @return -- array of current record store names.
     */
    public String[] listRecordStores();
	
	/**
	 * Looks up a named property; the result is a String.
	 */
	public String getProperty(String key);

	/**
	 * Converts a path in the app's path form to a native file name for this platform.
	 */
	public String getNativeFileName(String welvavexPath);

}
