package com.welvavex.mobile.config;

import android.util.Log;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.file.RecordEnumeration;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.file.RecordStoreFullException;
import com.welvavex.mobile.file.RecordStoreNotFoundException;
import com.welvavex.mobile.file.RecordStoreNotOpenException;
import com.welvavex.mobile.network.HttpNetworkRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This static class keeps track of all of the settings within the device.  You
 * can access each setting using the static variables contained herein.  Within
 * the static variables you can get and set values to and from persistent storage
 * instead of the variable itself.  Use the init() method to initialize the settings
 * at the beginning of each session.  Use the registerConfigurationItem()
 * function call to register each new setting with the ConfigurationManager. Access
 * each setting where you need it using the getters and setters in the static members.
 *
 */
public class ConfigurationManager {
	
	private static String recordStoreName;
    private static Hashtable<String, ConfigurationItem> configurationItems = new Hashtable<String, ConfigurationItem>();

    //------------------------------------------------------------------------------------
    //Communication
    public static final int APP_TYPE_FITNESS = 1;
    public static final int APP_TYPE_NAVIGATION = 2;

    public static String SERVER_PRODUCTION = "www.trailsync.example";
    
    public static String SERVER_TEST = "vdev4.trailsync.example";
    public static String SERVER_TEST_VDEV2 = "vdev2.trailsync.example";
    
    public static String protocolName = "http://";

    private final static long NINETEEN_HRS_INMILLS = 19*(1000*60*60);
    public static final int ID_UNINITIALIZED = -1;

    // Session-specific settings
    public static final ConfigurationSetting manufacturer = new ConfigurationSetting("manufacturer", "");
    public static final ConfigurationSetting model = new ConfigurationSetting("model", "");
    public static final ConfigurationSetting carrier = new ConfigurationSetting("carrier", "");
    public static final ConfigurationSetting buildTime = new ConfigurationSetting("buildTime", "", false);
    public static final ConfigurationSetting buildLabel = new ConfigurationSetting("buildLabel", "", false);

    // Provider information
    public static final ConfigurationFlag supportsGPS = new ConfigurationFlag("supportsGPS", true, false);
    public static final ConfigurationSetting gpsType = new ConfigurationSetting("gpsType", "");

    // Communications
    public static final ConfigurationSetting serverUrl = new ConfigurationSetting("serverUrl", 
                       SERVER_PRODUCTION);
    public static final ConfigurationSetting serverPort = new ConfigurationSetting("serverPort", "14032");

    // Formatting
    public static final ConfigurationSetting unitSystem = new ConfigurationSetting("unitSystem", "english");
    public static final ConfigurationInteger locationFormat =
                new ConfigurationInteger("locationFormat", 0);
    public static final ConfigurationSetting datum = new ConfigurationSetting("datum", "WGS84");
   
    // User interface
    public static final ConfigurationSetting applicationName = new ConfigurationSetting("applicationName", "", false);	
    
    //Push Messaging
    public static final ConfigurationSetting pushMessageToken = new ConfigurationSetting("pushMessageToken", "");
    
    //------------------------------------------------------------------------------------
    //Preferences
    public static final ConfigurationFlag sound = new ConfigurationFlag("sound", true, true);

    //GPS properties
    public static final ConfigurationSetting username = new ConfigurationSetting("Username", "");
    public static final ConfigurationSetting password = new ConfigurationSetting("Password", "");
    public static final ConfigurationInteger userId = new ConfigurationInteger("UserId", ID_UNINITIALIZED);
    public static final ConfigurationSetting userEmail = new ConfigurationSetting("userEmail", "");
    public static final ConfigurationInteger userState = new ConfigurationInteger("userState", 0);
    public static final ConfigurationFlag usernewsLetter = new ConfigurationFlag("usernewsLetter", true);
    public static final ConfigurationSetting objectPrefix = new ConfigurationSetting("objectPrefix", "");
    public static final ConfigurationFlag forceDebug = new ConfigurationFlag("forceDebug", false, false);
    public static final ConfigurationSetting weight = new ConfigurationSetting("Weight", "0.0");
    public static final ConfigurationFlag showWeightMessage = new ConfigurationFlag("showWeightMessage", false, false);
    public static final ConfigurationFlag isAndroid = new ConfigurationFlag("android", false, false);
    public static final ConfigurationFlag isAndroidCompass = new ConfigurationFlag ("androidCompass", true, true);
    public static final ConfigurationInteger magneticDeclination_x100 = new ConfigurationInteger("magneticDeclination", 0, true);
    public static final ConfigurationFlag useMagneticCompass = new ConfigurationFlag("useCompassHeading", true, true);
    public static final ConfigurationInteger pid = new ConfigurationInteger("pid", 0, false);
    public static final ConfigurationFlag isUserLoggedIn = new ConfigurationFlag("isUserLoggedIn", false, true);
    public static final ConfigurationFlag showGPSSettingsMessage = new ConfigurationFlag("showGPSSettingsMessage", true, true);
    
	public static final ConfigurationNumber updateDistance = new ConfigurationNumber("updateDistance", 4.572);

    //------------------------------------------------------------------------------------
    //App details
    
    //distinguishes behavior between navigator and fitness app
    public static final ConfigurationInteger appType = new ConfigurationInteger("applicationType", APP_TYPE_NAVIGATION, false);
    public static final ConfigurationSetting appVersion = new ConfigurationSetting("appVersion", "", false);
    public static final ConfigurationInteger appVersionCode = new ConfigurationInteger ("appVersionCode", 0, true);

    //Session key
    public static final ConfigurationSetting sessionKey = new ConfigurationSetting("sessionKey", "", true);
    public static final ConfigurationInteger sessionKeyTimeStamp = new ConfigurationInteger("sessionKeyTimeStamp", -1, true);

    //------------------------------------------------------------------------------------
 	//Search
 	//
  	public static final ConfigurationNumber arrivalRadius = new ConfigurationNumber("arrivalRadius", 33);
	public static final ConfigurationInteger searchRadius = new ConfigurationInteger("searchRadius", 16100);
	public static final ConfigurationInteger searchResultNum = new ConfigurationInteger("searchResultNum", 0); 
	public final static ConfigurationFlag enableRestDetection = new ConfigurationFlag("enableRestDetection", true, true);
	public static final String DEFAULT_LAST_VIEWED_POINT = "33.40795,-111.96200";
	
	//------------------------------------------------------------------------------------
    //Android specific items

    public static final ConfigurationInteger androidCameraQuality = new ConfigurationInteger("androidCameraQuality", 1);
    public static final ConfigurationSetting androidVideoCameraQuality = new ConfigurationSetting("androidVideoCameraQuality", "Normal");

    public static final ConfigurationFlag uploadToYoutube = new ConfigurationFlag("uploadToYoutube", false);
    //Account selected for YouTube uploads
    public static final ConfigurationSetting selectedYouTubeAccnt = new ConfigurationSetting("selectedYouTubeAccnt", "", true);
    public static final ConfigurationSetting youtubeUserName = new ConfigurationSetting("youtubeUserName", "", true);
    public static final SecureConfigurationSetting youtubePassword = new SecureConfigurationSetting("youtubePassword", "", true);
    public static final ConfigurationFlag youtubeCredsTest = new ConfigurationFlag("youtubeCredsTest", false);

    
    //-------------------------------------------------
    //                  Bugs/Device Flaws
    //-------------------------------------------------
    
    public static final class Bugs {
    	/**
    	 * Controls whether altitude is inverted on this platform.
    	 */
    	public static final ConfigurationFlag invertAltitude = new ConfigurationFlag("invertAltitude", 
    			false, true);
    	
        public static final ConfigurationFlag lowMemory = new ConfigurationFlag("lowMemory", 
        		false, false);
        
        public static final ConfigurationFlag hasBrokenReadDataChunk = new ConfigurationFlag("hasBrokenReadDataChunk", 
        		false, false);
    }
    
    //---------------------------------------------------
    
    /**
     * This class contains the configuration items related to map displays.
     *
     */
    public static final class Maps {
        public static final ConfigurationSetting lastViewedPoint = new ConfigurationSetting("lastViewedPoint", DEFAULT_LAST_VIEWED_POINT);    
        /**
         * The last level (altitude) that was view by the map
         */
        public static final ConfigurationInteger lastMapDetailLevel = new ConfigurationInteger("lastMapDetailLevel",19);
        
        /**
         * The max level that the detail level increases to.
         */
        public static final ConfigurationInteger numOfLevels = new ConfigurationInteger("numOfLevels",23, false);
        
        /**
         * Whether the form should display points of interest
         */
        public static final ConfigurationFlag showPois = new ConfigurationFlag("showPois", true, true);
        
        /**
         * Whether the form should display Navigation Points in a different color
         */
        public static final ConfigurationFlag showNavPoints = new ConfigurationFlag("showNavPoints", true, true);
        
        /**
         * Whether the form should display labels
         */
        public static final ConfigurationFlag showLabels = new ConfigurationFlag("showLabels", true, true);
        
        /**
         * the size of the map cache in bytes
         */
        public static final ConfigurationInteger mapCacheSize = new ConfigurationInteger("mapCacheSize",104857600, true);
        
        public static final ConfigurationSetting lastMapType = new ConfigurationSetting("lastMapType", "h", true);   

        /**
         * Whether map caching is enabled
         */
        public static final ConfigurationFlag cachingEnabled = new ConfigurationFlag("cachingEnabled", true, true);

        /**
         * Show search results on map
         */
        public static final ConfigurationFlag showSearchResults = new ConfigurationFlag("showSearchResults", true);
        
        /**
         * Whether to rotate map according to heading
         */
        public static final ConfigurationFlag mapRotationEnabled = new ConfigurationFlag("mapRotationEnabled", false, true);
        public static final ConfigurationFlag zoomButtonsEnabled = new ConfigurationFlag("zoomButtonsEnabled", false, true);
        
        /**
         * Whether the filesystem in the current image provider is currently accessible.
         */
        public static final ConfigurationFlag cachingAvailable = new ConfigurationFlag("cachingAvailable", true, true);
    }


    //---------------------------------------------------
    //General App Properties
    //
    
    /**
     * This member variable contains the last purchase sync in a unix timestamp.
     */
    public static final ConfigurationInteger lastPurchaseSyncDate = new ConfigurationInteger("lastPurchaseSyncDate", 0, true);
    
    
    /**
     * This member variable contains the last license sync in a unix timestamp.
     */
    public static final ConfigurationInteger lastLicenseSyncDate = new ConfigurationInteger("lastLicenseSyncDate", 0, true);


    /**
     * This specifically is used for getting content based on last updated featured trip packs date
     */
    public static final ConfigurationInteger lastFeaturedTripPacksDateTime = new ConfigurationInteger("lastFeaturedTripPacksDateTime", 0, true);
        
    
    /**
    * This member variable contains the last synching date and time from the WebService. If this property is set to the minimum about of 
    * of date and time, then the app assumes this is the first boot app and needs to sync everything (including initial content delivery)
    * from server.
    */
   public static final ConfigurationInteger lastSyncedDateTime = new ConfigurationInteger("lastSyncedDateTime", Integer.MIN_VALUE, true);
 
   
   /**
    * This member variable contains the last checked places.xml timestamp
    * so we can see if we need to synch up from WebService
    */
   public static final ConfigurationInteger lastPlacesXmlDateTime = new ConfigurationInteger("lastPlacesXmlDateTime", 0, true);
 
   
   /**
    * This member variable contains the time a layer auth call was last checked
    * so we can see if we need to throttle calls
    */
   public static final ConfigurationInteger layerAuthCheckDateTime = new ConfigurationInteger("layerAuthCheckDateTime", 0, true);
 
   
   /**
    * Unique ID related to recording/navigating purchase products
    */
   public static final ConfigurationInteger lastUsedActivityId = new ConfigurationInteger ("lastUsedActivityId", 8);

    
    /**
     * Setting related to auto-started data collection
     */
    public static final ConfigurationFlag activityAutoStart = new ConfigurationFlag("activityAutoStart", false, true);
    
    /**
     * Setting related to whether videos or pictures should be deleted when a trip is deleted
     */
     public static ConfigurationFlag deleteMediaOnTripDelete = new ConfigurationFlag("deleteMediaOnTripDelete", true, true);
   
     /**
      * Id of the trip currently being recorded
      */
      public static final ConfigurationInteger currentlyRecordingTripId = new ConfigurationInteger("currentlyRecordingTripId", ID_UNINITIALIZED, true);
    
     /**
      * Whether the trip currently being recorded is paused
      */
      public static final ConfigurationFlag currentlyRecordingTripPaused = new ConfigurationFlag("currentlyRecordingTripPaused", false, true);
     
     
     /**
      * Whether recording tracks is supported
      */
     public static final ConfigurationFlag supportsRecordingTracks = new ConfigurationFlag("supportsRecordingTracks", true, true);
     
   
     /**
     * This is the resource path to where the places.xml files are
     */
    public static final ConfigurationSetting bpResourcePath = new ConfigurationSetting("bpResourcePath", "/WebServices/Api/Resource/Files/BackpackerGpsTrails/");
   

    
     /**
      * This member variable contains the most recent message date (unix time)
      */
     public static final ConfigurationInteger mostRecentMessageDate = new ConfigurationInteger("mostRecentMessageDate", Integer.MIN_VALUE, true);
     
     
     //------------------------------------------------------
     //twitter
     //
     /**
      * A true value means the twitter user has been setup
      */
    public static final ConfigurationFlag twitterSetup = new ConfigurationFlag("twitterSetup", false, true);
     
    
    /**
     * This is the username/loginid for publishing to a twitter account
     */
     public static final ConfigurationSetting twitterUsername = new ConfigurationSetting("twitterUsername", "", true);

     
    /**
     * This is the password for publishing to a twitter account
     */
     public static final SecureConfigurationSetting twitterPassword = new SecureConfigurationSetting("twitterPassword", "", true);
     
     
     //------------------------------------------------------
     //facebook
     //
     /**
      * A true value means facebook has been setup
      */
     public static final ConfigurationFlag facebookSetup = new ConfigurationFlag ("facebookSetup", false, true);
     
     
    
    public static final class Filters {

        public static final ConfigurationFlag speedFilter = new ConfigurationFlag("speedFilter", false, false);

        public static final ConfigurationFlag coffeeFilter = new ConfigurationFlag("coffeeFilter", false, false);

        public static final ConfigurationFlag kalmanFilter = new ConfigurationFlag("kalmanFilter", false, false);

        public static final ConfigurationFlag headingLookbackFilter  = new ConfigurationFlag("headingLookbackFilter", false, false);        
        
        public static final ConfigurationFlag speedLookbackFilter = new ConfigurationFlag("speedLookbackFilter", false, false);

        public static final ConfigurationFlag calculatedSpeedFilter = new ConfigurationFlag("calculatedSpeedFilter", false, false);

        public static final ConfigurationFlag spuriousPointFilter = new ConfigurationFlag("spuriousPointFilter", false, false);

        public static final ConfigurationFlag onlyFilterCalculatedSpeed = new ConfigurationFlag("onlyFilterCalculatedSpeed", false, false);
    	
        public static final ConfigurationFlag removeInaccurateGpsDataFilter = new ConfigurationFlag("removeInaccurateGpsDataFilter", false, false);
        
        public static final ConfigurationFlag repeatedPointFilter = new ConfigurationFlag("repeatedPointFilter", false, false);

        public static final ConfigurationFlag limitedHeadingFilter  = new ConfigurationFlag("limitedHeadingFilter", false, false);

        public static final ConfigurationFlag speedSpikeFilter  = new ConfigurationFlag("speedSpikeFilter", false, false);
        
        public static final ConfigurationFlag elevationSpikeFilter  = new ConfigurationFlag("elevationSpikeFilter", false, false);

        public static final ConfigurationFlag zeroElevationFilter  = new ConfigurationFlag("zeroElevationFilter", false, false);

        public static final ConfigurationFlag zeroLatitudeAndLongitudeFilter  = new ConfigurationFlag("zeroLatitudeAndLongitudeFilter", false, false);

        public static final ConfigurationFlag usesOutOfBoundGpsDataFilter  = new ConfigurationFlag("outOfBoundGpsDataFilter", false, false);
        
        public static final ConfigurationNumber percentageAccuracyInMiles  = new ConfigurationNumber("percentageAccuracyInMiles", 0.25);

        public static final ConfigurationFlag usesElevSpikeFilter = new ConfigurationFlag ("elevSpikeFilter", false, false);
        
    }


    /**
     * Name of the GEOCACHER configuration file
     */
    public static final String GeocacherConfigName = "GEOCACHER_CONFIG";

    /**
     * Name of the GPS app configuration file
     */
    public static final String GpsAppConfigName = "GPSAPP_CONFIG";
    
    /**
     * Name of the test app configuration file
     */
    public static final String TestAppConfigName = "TEST_APP_CONFIG";

    /**
     * Name of Android WelvavexOutdoor configuration file
     */
    public static final String WelvavexOutdoorsConfigName = "TRIMBLEOUTDOORS_CONFIG";
    
    
    /**
     * Name of the AllSport GPS application
     */
    public static final String AllSportAppName = "AllSportGPS";
    /**
     * Name of the Geocacher application
     */
    public static final String GeocacherAppName = "Geocacher";
    /**
     * Name of the Android WelvavexOutdoor application
     */
    public static final String WelvavexOutdoorsAppName = "WelvavexOutdoors";


    /**
     * Constructors are not typically called for this class; use init() instead.
     * 
     * @param recordStore name of the record store holding the settings
     * @throws RecordStoreException
     */
    private ConfigurationManager(String recordStore) throws RecordStoreException {
    	ConfigurationManager.recordStoreName = recordStore; 
    }
    
     /**
     * Gets the static instance of the ConfigurationManager 
     * 
     * @return the instance, or null if init() has not been called
     */
    public static ConfigurationManager getInstance (){
        return instance;
    }

    
    /**
     * Use this method to register any ConfigurationItems that you want to make persistent or
     * maintain for your application.  This allows you to
     * get a specific configuration item by name.
     * 
     * @param name Name of the item
     * @param item ConfigurationItem to add to the hashtable
     */
    public static void registerConfigurationItem(String name, ConfigurationItem item)
    {
        configurationItems.put(name, item);
    }

    
    /**
     * Initialize the ConfigurationManager instance
     * @param recordStore
     * @throws ConfigurationException
     */
    public static void init (String recordStore) throws ConfigurationException, RecordStoreFullException
    {
        if (instance == null)
        {
            try
            {
                instance = new ConfigurationManager(recordStore);
                try {
                	instance.loadPropertiesFileValues();
                } catch (IOException ioe) {}
                instance.loadRecordStoreValues();
            } catch(RecordStoreFullException rsfe){
            	throw new RecordStoreFullException(rsfe);
            }
             catch (Exception e)
            {
                Debug.debugWrite("Configuration init failed: " + e);
                throw new ConfigurationException(e.getMessage());
            }
        }
    }

    private static ConfigurationManager instance = null;

    protected Hashtable<String, String> persistedValues = new Hashtable<String, String>();
    protected Hashtable<String, Integer> recordIds = new Hashtable<String, Integer>();

    /**
     * Retrieves a persisted value by key.  This method is both used internally by
     * ConfigurationItem and can be used elsewhere to get simple values that require
     * no other interaction from the ConfigurationItem class.
     * 
     * @param key
     *            The name of the setting
     * @return null if the setting does not exist or the setting's value
     */
    protected static String getPersistedValue(String key)
    {
        String value = null;

        ConfigurationManager cm = ConfigurationManager.getInstance();
        if (cm == null)
        {
            throw new IllegalStateException("Looks like ConfigurationManager has not been initialized!");
        }

        if (cm.persistedValues.containsKey(key))
        {
            value = cm.persistedValues.get(key);
        }
        return value;
    }
    
    public static int getInt (ConfigurationInteger item) {
    	return (int)item.get();
    }
    


    private void loadRecordStoreValues() throws RecordStoreException {
        RecordStore rs = null;
        RecordEnumeration re = null;
        
        try {
            rs = Application.getPlatformProvider().openRecordStore(recordStoreName, true);
            re = rs.enumerateRecords(false);
            
            while (re.hasNextElement()) {
            	int recordId = re.nextRecordId();
                String line = new String(rs.getRecord(recordId));
                String[] config = parsePropertyLine(line);
                
                if (config != null) {
                	persistedValues.put(config[0], config[1]);
                    recordIds.put(config[0], new Integer(recordId));
                }
            }
        } catch (RecordStoreFullException e) {
        	throw new RecordStoreFullException(e);
        } catch (Exception e) { /* If there is an exception read in the defaults later. */
        } finally {
            if (re != null) {
                re.destroy();
            }
            
            if (rs != null) {
                try {
                	rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
        
    	System.out.println("loaded property file values");
    }

    private int getRecordId(String key) {
        return recordIds.containsKey(key) ? recordIds.get(key).intValue() : -1;
    }

    protected void persistValue(String key, String value)
    {
        persistValue(key, value, false);
    }
    
    /*
     * Logs all records in the record store
     */
    public void printAllRecords() throws RecordStoreFullException {
    	
    	Log.i("ConfigManager", "************************************");
    	Log.i("ConfigManager", "*             Records table        *");
    	Log.i("ConfigManager", "************************************");
    	
        RecordStore rs = null;
        RecordEnumeration re = null;
        
        try {
            rs = Application.getPlatformProvider().openRecordStore(recordStoreName, true);
            re = rs.enumerateRecords(false);

            while (re.hasNextElement()) {
            	int recordId = re.nextRecordId();
                String line = new String(rs.getRecord(recordId));
                String[] config = parsePropertyLine(line);
                
                if (config != null) {
                	Log.i("ConfigManager", "key: " + config[0] + " | id: " + recordId + " | value: " + config[1]);
                }
            }
            
        } catch (RecordStoreFullException e) {
        	throw new RecordStoreFullException(e);
        } catch (Exception e) { /* If there is an exception read in the defaults later. */
        } finally {
            if (re != null) {
                re.destroy();
            }
            
            if (rs != null) {
                try {
                	rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }

    	Log.i("ConfigManager", "************************************");

    }
    
    
    /**
     * Persist a value to storage.
     * 
     * @param key
     *            The name of the setting
     * @param value
     *            The value of the setting
     */
    protected void persistValue(String key, String value, boolean fromServer)
    {
        // creates a new entry if this key does not already exist in the persistedValues Hashtable
        if (value == null)
        {
            //If value is null, then user wants to delete key, but only if it is already in use
            if (!persistedValues.containsKey(key)) {
                return;
            }
            removeSetting(key);
        }
        else
        {
            persistedValues.put(key, value);

            RecordStore rs = null;
            try
            {
                // open the record store
                rs = Application.getPlatformProvider().openRecordStore(recordStoreName, true);

                // Make the value usable as a record
                byte[] record = buildPropertyLine(key, value).getBytes();

                // acquire the syncRoot object before changing the values
                synchronized (recordIds)
                {
                    int recordId = getRecordId(key);
                    // if the key does not have a matching recordId, insert it into the record store
                    if (recordId == -1)
                    {
                        int addedRecordId = rs.addRecord(record, 0, record.length);

                        recordIds.put(key, new Integer(addedRecordId));
                    }
                    else // set the record to the new values
                    {
                        rs.setRecord(recordId, record, 0, record.length);
                    }
                }
            }
            catch(RecordStoreFullException rsfe){
            	Debug.logException(rsfe);
            }
            catch(RecordStoreNotFoundException rse)
            {
                // Do nothing, we just can't store it
            }
            catch (RecordStoreException e)
            {
            }
            finally
            {
                if (rs != null)
                {
                    try
                    {
                        rs.closeRecordStore();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            // update the associated ConfigurationItem value, if it exists
            if (fromServer && configurationItems.containsKey(key)) {
            	configurationItems.get(key).setValue(value);
            }

        }
    }

    private void loadPropertiesFileValues() throws IOException {
        
        // initialize properties from file (or defaults)
        Vector<String> props = getPropertyFileLines("/config.properties");
        int i = 0;
        int propsSize = props != null ? props.size() : 0;
        String line = null;
        String[] config;

          
        for (i = 0; i < propsSize; i++) {
            line =  props.elementAt(i);
            config = parsePropertyLine(line);
            
            if (config != null) {
            	 persistedValues.put(config[0], config[1]);
            }
        }
    }

    private Vector<String> getPropertyFileLines(String filename) throws IOException {
    	
        Vector<String> lines = new Vector<String>();
        
        InputStream in = Application.getPlatformProvider().getResource(filename);
        
        if (in == null) {
           throw new IOException("The config file specified does not exist, or is inaccesible!");
        }
          
        StringBuffer buffer = new StringBuffer();
        int inputChar;
        
        
        try {
        do {
            inputChar = in.read();

            if (inputChar != '\r' && inputChar != '\n' && inputChar != '\\' && inputChar != -1)
                buffer.append((char)inputChar);
            
            if (inputChar == '\n' || inputChar == -1) {
                String line = buffer.toString().trim();

                if (!line.startsWith("#"))
                    lines.addElement(line);

                buffer = new StringBuffer();
            }
        } while (inputChar != -1);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
          
        return lines;
    }

    public void loadRemoteProperties(Hashtable<String, String> arguments)
    {
        StringBuffer propertyBuffer = new StringBuffer("GetPhoneProperties?");

        Enumeration<String> keys = arguments.keys();
        while (keys.hasMoreElements())
        {
            String currentKey = keys.nextElement();
            propertyBuffer.append(currentKey);
            propertyBuffer.append("=");
            propertyBuffer.append(arguments.get(currentKey));

            if (keys.hasMoreElements())
            {
                propertyBuffer.append("&");
            }
        }
        propertyBuffer.append("\n");

        HttpNetworkRequest request;
        try {
            request = (HttpNetworkRequest) Application.getPlatformProvider().createNetworkRequest(serverUrl.get(), propertyBuffer.toString().getBytes(), null, null);
        } catch (Throwable e) {
            Debug.debugWrite("CM::LRP Unable to load the phone properties: " + e.toString(), true);
            return;
        }

        request.start();
        try {
            request.join();
        } catch (InterruptedException e) {}
        
        try {
	        // status 6: request finished, response code 200: success
	        if (request.getStatus() == HttpNetworkRequest.STATUS_SUCCESS && request.getResponseCode() == 200)
	        {
	            Enumeration<String> elements = request.getOutputLines().elements();
	            while (elements.hasMoreElements())
	            {
	                String line = elements.nextElement();
	                String[] config = parsePropertyLine(line);
	                
	                if (config != null) {
	                    persistValue(config[0], config[1], true);
	                }
	            }
	        }
	        
        } catch (IOException ioe) {}
    }

    
    private String[] parsePropertyLine(String line) {
    	
        int index = line.indexOf("=");  // Look for the equal sign
        
        if (index <= 0)
            return null;
        
        String theKey = line.substring(0, index);
        String theValue = line.substring(index + 1);
        
        theKey = theKey.trim();
        theValue = theValue.trim();
        return new String[] { theKey, theValue };
    }
    
    private String buildPropertyLine(String key, String value) { 
        // example: key=value
        return key + "=" + value;
    }

    protected void removeSetting(String key)
    {
        synchronized(instance.recordIds)
        {
            int recordId = instance.getRecordId(key);
            if (recordId != -1)
            {
                RecordStore rs = null;
                try
                {
                    rs = Application.getPlatformProvider().openRecordStore(recordStoreName, true);
                    rs.deleteRecord(recordId);
                }
                catch (RecordStoreNotFoundException e)
                {
                }
                catch (RecordStoreException e)
                {
                }
                finally
                {
                    if (rs != null)
                    {
                        
                        try
                        {
                            rs.closeRecordStore();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }

            // remove from hashtable (do this regardless to get in sync)
            instance.recordIds.remove(key);
        }
        instance.persistedValues.remove(key);
    }

    public static String dumpValues()
    {
        StringBuffer sb = new StringBuffer();
        Hashtable persistedValues = instance.persistedValues;
        
        Enumeration keysEnum = persistedValues.keys();
        while (keysEnum.hasMoreElements())
        {
            Object key = keysEnum.nextElement();
            sb.append(key + "=" + (String) persistedValues.get(key) + "\n");
        }
        return sb.toString();
    }

    public static String dumpRMS() {
        StringBuffer sb = new StringBuffer();

        RecordEnumeration re = null;
        RecordStore rs = null;

        try {
            rs = Application.getPlatformProvider().openRecordStore(recordStoreName, true);
            re = rs.enumerateRecords(false);
            while (re.hasNextElement())
                sb.append(new String(re.nextRecord()) + "\n");
        } catch (Exception e) {
            sb.append(e.toString());
        } finally {
            if (re != null)
                re.destroy();
            
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreNotOpenException rsnoe) {
                	rsnoe.printStackTrace();
                } catch (RecordStoreException rse) {
                	rse.printStackTrace();
                }
            }
        }
        return sb.toString(); 
    } 
    
    
    //A missing key or timestamp counts as expired; an expired key is cleared
    public static boolean isSessionKeyExpired() {
		long currentTime = System.currentTimeMillis();
		   	
		boolean sessionKeyExpired = true;
		
		if (ConfigurationManager.sessionKeyTimeStamp.get() != -1 						//sessionkey expiration date is set
				&& !ConfigurationManager.sessionKey.isEmpty()) {					   	//there actually is a session key
		   		
			if (currentTime > (ConfigurationManager.sessionKeyTimeStamp.get() + NINETEEN_HRS_INMILLS)) {	
		   		ConfigurationManager.sessionKey.set("");
		   	} else {
		   		sessionKeyExpired = false;
		   	}
		}	
		return (sessionKeyExpired);
    }


}
