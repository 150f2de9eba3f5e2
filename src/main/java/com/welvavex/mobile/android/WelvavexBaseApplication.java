package com.welvavex.mobile.android;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.dialogs.DialogCreateTrip;
import com.welvavex.mobile.android.dialogs.DialogPositionPrompt;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.inapp.PlacesManager;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.licenses.LicenseManager;
import com.welvavex.mobile.android.locations.TeamTrackingService;
import com.welvavex.mobile.android.locations.UserLocationManager;
import com.welvavex.mobile.android.login.LoginActivity;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.login.RegisterActivity;
import com.welvavex.mobile.android.map.CustomMapManager;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.messages.MessageManager;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.android.user.SQLiteUserProfileManager;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.android.widgets.ExpandableListItem;
import com.welvavex.mobile.android.widgets.NavDrawerListener;
import com.welvavex.mobile.android.widgets.WelvavexExpandableListActivity;
import com.welvavex.mobile.config.ConfigurationItem;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.outdoors.geographiclibandroid.GeographicPlatformUtil;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.android.AndroidWeatherManager;
import com.welvavex.outdoors.gpsapp.android.GpsApp;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.init.UserProfileManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * WARNING: Do not install this class to the manifest.
 * All Application instances must extend this class.
 */
public abstract class WelvavexBaseApplication extends Application implements TripManager.TripChangeObserver, Debug.DeveloperNotificationListener, RestAPIMethod.InternetConnectionChecker {

    protected static String DEBUG_TAG = "WelvavexBaseApplication>?";
    private static final int LOOPER_STOP = 1;
    private static final int LOOPER_TOAST = 2;
    protected static final long THIRTY_DAYS_MILLIS = 2592000000l;
    protected static ActivityRecorder activityRecorder;
    private static WelvavexBaseApplication instance;
    private static AtomicBoolean initialized = new AtomicBoolean(false);
    private static boolean socialNetworksUpdated = false;
    private static final ArrayList<ExpandableListItem> devLogs = new ArrayList<ExpandableListItem>();
    private static int resumed = 0;
    private static int started = 0;

    private Tracker mTracker = null;
    private int created = 0;

    protected Hashtable<String, ConfigurationItem> settings;
    protected Trip recordingTrip;
    protected Trip guideTrip;
    private volatile Handler toastHandler;
    private UserLocationManager userLocationManager;
    private AndroidWeatherManager weatherManager;
    private MessageManager messageManager;
    private String[] navDrawerToolNames;
    private TypedArray navDrawerToolIcons;

    /**
     * Register a local broadcast receiver for the given action that forwards to {@link #broadcastReceived}.
     */
    protected void registerForLocalBroadcast(String action, Integer priority) {

        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastReceived(context, intent.getAction(), intent);
            }
        };

        IntentFilter intentFilter = new IntentFilter(action);

        // Without a priority the filter keeps its default.
        if (priority != null) {
            intentFilter.setPriority(priority);
        }

        // Register the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    protected void broadcastReceived(Context context, final String action, final Intent intent) {
        "BROADCAST_ACTION_SINGLE_SHOT_LOCATION_UPDATE".equals(action);
    }

    private void initCrashlytics() {
        // The numeric user id is turned into a string by concatenation.
        FirebaseCrashlytics.getInstance().setUserId(ConfigurationManager.userId.get() + "");
        FirebaseCrashlytics.getInstance().setCustomKey(getString(R.string.crashlytics_user_name), ConfigurationManager.username.get());
        FirebaseCrashlytics.getInstance().setCustomKey(getString(R.string.crashlytics_user_email), ConfigurationManager.userEmail.get());
        FirebaseCrashlytics.getInstance().setCustomKey(getString(R.string.crashlytics_server), ConfigurationManager.protocolName + ConfigurationManager.serverUrl.get());
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files load
        // during startup.
        super.attachBaseContext(base);

        // Make the classes of the secondary dex files available.
        MultiDex.install(this);
    }

    /**
     * Initialize the application at create time.
     */
    @Override
    public void onCreate() {
        // The tag becomes the subclass name; log lines written before onCreate use the default.
        DEBUG_TAG = getClass().getSimpleName();

        // A build counts as development when the default server URL contains "vdev". It is
        // computed before super.onCreate() so strict mode covers the rest of startup.
        boolean isReleaseVersion = ConfigurationManager.serverUrl.getDefaultValue().indexOf("vdev") == -1;
        setupStrictMode(isReleaseVersion);

        super.onCreate();

        // Static helpers such as toast() and ensureInternetConnection() treat a null instance as
        // being called too early, so it is set before anything else uses them.
        instance = this;

        this.registerActivityLifecycleCallbacks();

        setupGoogleAnalytics(isReleaseVersion);

        // Started before GpsApp and the managers are created so toasts can be queued during init.
        startToastLooper();

        Debug.setDevLogListener(this);

        RestAPIMethod.setInternetConnectionChecker(this);

        try {
            // Later init and onAppUpgrade() rely on this GpsApp instance, so failing to create it
            // ends the process.
            com.welvavex.mobile.Application.setInstance(new GpsApp(instance));
        } catch (WelvavexException e) {
            Log.e(DEBUG_TAG, "Error instantiating GpsApp. App now quits...");
            e.printStackTrace();
            System.exit(0);
        }

        this.onAppUpgrade();    // the overriden function might need GpsApp insance initiated above.

        initMyApp();
    }

    /**
     * Initialize this application.
     */
    protected void initMyApp() {

        // Crashlytics is set up first so the steps after it run with user identity attached to
        // crash reports.
        initCrashlytics();

        // This is assuming it's okay to keep the application context around for the duration of the app.
        Utils.init(getApplicationContext());

        GeographicPlatformUtil.setInstance(new GeographicAndroidUtil());

        initPermissionManager();
        initAppUrl();
        initLicenseManager();
        initPurchaseManager();
        initMessageManager();
        initLoginManager();
        initPlacesManager();
        initDigitalMapBundlesManager();
        initCustomMapManager();

        // Runs after the shared managers exist, so subclass init can use them.
        initAppSpecifics();

        this.initMaps();

        TeamTrackingService.init(instance);

        // The later cast to SQLiteTripManager depends on this type.
        TripManager.setInstance(new SQLiteTripManager(getApplicationContext()));
        UserProfileManager.setInstance(new SQLiteUserProfileManager(getApplicationContext()));

        // finish the remaining initialization on a separate thread
        new Thread() {
            public void run() {

                // Also runs off the main thread so startup is not held up.
                initAppSpecificsInSecondaryThread();

                Log.i(DEBUG_TAG, "App init completes.");

                // isInitialized() stays false for at least 500 ms after the secondary init. An
                // interrupted sleep still sets the flag.
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    // do nothing
                }

                initialized.set(true);

            }
        }.start();
    }

    protected void initAppSpecificsInSecondaryThread() {
        // TripManager was installed in initMyApp before this thread started, so getInstance() is
        // set here.
        TripManager.getInstance().registerTripChangeObserver(instance, -1);

        // setup GPX import scanner for trips (if it is not setup yet!)
        ((SQLiteTripManager)SQLiteTripManager.getInstance()).setupGpxImportScanner();

        // disable GPS and compass settings the device doesn't support
        checkForDeviceSupportedFeature();

        // check any suspended trip from last app session e.g. TBA was exited while trip is recording.
        checkSuspendedTrip();
    }

    /**
     * This method allows an app to perform additional initialization of the
     * application data.  
     */
    protected abstract void initAppSpecifics();

    /**
     * Turn ON Strict mode for App development.
     * Logcat will log all the Strict mode violations when it is on.
     */
    private void setupStrictMode(boolean isReleaseVersion) {
        // Only turn Strict Mode on in development mode
        if (!isReleaseVersion) {
            Log.i(DEBUG_TAG, "Turning on Strict mode...");

            StrictMode.setThreadPolicy(
                    new StrictMode.ThreadPolicy.Builder()
                            .detectDiskReads()
                            .detectDiskWrites()
                            .detectNetwork()
                            .penaltyLog()
                            .build());

            StrictMode.setVmPolicy(
                    new StrictMode.VmPolicy.Builder()
                            .detectLeakedSqlLiteObjects()
                            .detectLeakedClosableObjects()
                            .penaltyLog()
                            .build());
        }
    }

    /**
     * Setup Google Analytics.
     */
    protected void setupGoogleAnalytics(boolean isReleaseVersion) {
        // Release builds send hits at most every 1800 s, i.e. 30 minutes. Development builds opt
        // out of analytics entirely.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getApplicationContext());
        // Send hits to Google Analytics at most 30 minutes (1800 seconds).
        if (isReleaseVersion) {
            analytics.setLocalDispatchPeriod(1800);
        } else {
            analytics.setAppOptOut(true); // to disable analytics
        }
    }

    /**
     * Gets the default tracker for this application as defined in R.xml.analytics.
     *
     * @return tracker
     */
    public synchronized Tracker getTracker() {
        // Synchronized so concurrent callers share a single tracker.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(getApplicationContext());
            mTracker = analytics.newTracker(R.xml.analytics);
        }
        return mTracker;
    }

    /**
     * Check to see if we are running in an Emulator engine or device.
     *
     * @return is there emulator running.
     */
    public static boolean isEmulator() {
        // Matches the brand "generic" ignoring case and surrounding spaces.
        if (Build.BRAND.trim().equalsIgnoreCase("generic")) {
            return true;
        }
        return false;
    }

    /**
     * Return true if this is a TNP APP
     *
     * @return
     */
    public boolean isTNPApp() {
        // Any package name containing ".tnm." counts.
        return getPackageName().contains(".tnm.");
    }

    /**
     * Return true if this is a MyTopo APP
     *
     * @return
     */
    public boolean isMyTopoApp() {
        return getPackageName().equalsIgnoreCase("com.welvavex.outdoors.mapviewerpro") || getPackageName().equalsIgnoreCase("com.welvavex.outdoors.mapviewer");
    }

    /**
     * @param packageName the unique package name / id of the app being checked
     * @return true if the package exists on this android device
     */
    public boolean packageExists(String packageName) {
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Turn off the GPS and magnetic compass settings when the device lacks the feature.
     */
    private void checkForDeviceSupportedFeature() {
        FeatureInfo[] features;

        boolean hasGpsFeature = false;
        boolean hasCompassFeature = false;
        features = getPackageManager().getSystemAvailableFeatures();
        // Features are matched by substring on lowercased names, so any feature whose name
        // contains "gps" or "compass" counts.
        for (FeatureInfo feature : features) {
            if (feature.name != null) {
                Log.i(DEBUG_TAG, "feature.name: " + feature.name);

                if (feature.name.toLowerCase().contains("gps")) {
                    hasGpsFeature = true;
                }
                if (feature.name.toLowerCase().contains("compass")) {
                    hasCompassFeature = true;
                }
            }
        }

        // Settings are only ever turned off here when the device lacks the feature, never turned
        // on.
        if (hasGpsFeature == false) {
            // Check what the user have set in their preferences.
            if (ConfigurationManager.supportsGPS.get()) {
                // If there is disagreement between the preferences and device make GPS setting False.
                ConfigurationManager.supportsGPS.set(false);
            }
        }

        if (hasCompassFeature == false) {
            // Check what the user have set in their preferences.
            if (ConfigurationManager.useMagneticCompass.get()) {
                // If there is disagreement between the preferences and device set this.
                ConfigurationManager.useMagneticCompass.set(false);
            }
        }
    }

    /**
     * Each App has it's own permission requirements.
     */
    protected void initPermissionManager() {
        PermissionManager.instantiate(new PermissionManager(this));
    }

    /**
     * Initialise the license manager.
     */
    protected void initLicenseManager() {
        LicenseManager.instantiate(new LicenseManager(this));
    }

    /**
     * Initialize the purchase manager.
     */
    protected void initPurchaseManager() {
        PurchaseManager.instantiate(new PurchaseManager(this));
    }

    /**
     * Initialize the message manager.
     */
    protected void initMessageManager() {
        MessageManager.instantiate(new MessageManager(this));
    }

    protected void initPlacesManager() {
        PlacesManager.instantiate(new PlacesManager(this));
    }

    protected void initDigitalMapBundlesManager() {
        DigitalMapBundlesManager.instantiate(new DigitalMapBundlesManager(this));
    }

    protected void initCustomMapManager() {
        CustomMapManager.instantiate(new CustomMapManager(this));
    }

    /**
     * Initialize the application log in manager.
     */
    protected void initLoginManager() {
        LoginManager.instantiate(new LoginManager(this));
    }

    /**
     * Indicate if TBA is actively observing the changes of trips
     * If not, then TBA needs to refresh its memory copy of recording trip or race periodically
     */
    public boolean isActivelyObservingTripChange() {
        return true;
    }

    /**
     * @see TripManager.TripChangeObserver#notifyTripUpdate(int, long, boolean)
     */
    public void notifyTripUpdate(int tripId, long updateTimestamp, boolean metadataOnly) {
        // broadcast a message to notify all activities of the change!
        Intent intent = new Intent("BROADCAST_TRIP_UPDATED");
        intent.putExtra("EXTRA_TRIP_ID", tripId);
        intent.putExtra("EXTRA_METADATA_ONLY", metadataOnly);
        intent.putExtra("EXTRA_UPDATE_TIME", updateTimestamp);

        // refresh in-memory trip if the udpate timestamp is newer.
        if (recordingTrip != null && recordingTrip.getId() == tripId) {
            if (recordingTrip.getUpdateTimestamp() < updateTimestamp) {
                // there is a possibility TripManager has retrieved the trip ahead of notification of true changes
                ((SQLiteTripManager) TripManager.getInstance()).saveTrip(recordingTrip);
                ((SQLiteTripManager) TripManager.getInstance()).retrieveTrip(recordingTrip, recordingTrip.getId(), metadataOnly, false);
                // EXTRA_ACTIVE tells receivers the update concerns the trip being recorded.
                intent.putExtra("EXTRA_ACTIVE", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        } else {
            // For any trip other than the recording trip the broadcast is always sent. The guide
            // trip is reloaded first only when its copy is older.
            if (guideTrip != null && guideTrip.getId() == tripId) {
                if (guideTrip.getUpdateTimestamp() < updateTimestamp) {
                    ((SQLiteTripManager) TripManager.getInstance()).retrieveTrip(guideTrip, guideTrip.getId(), metadataOnly, false);
                }
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * @see TripManager.TripChangeObserver#notifyTripDeletion(int, boolean)
     */
    public void notifyTripDeletion(int tripId, boolean isRemote) {
        // broadcast a message to notify all activities of the change!
        Intent intent = new Intent("BROADCAST_TRIP_UPDATED");
        intent.putExtra("EXTRA_TRIP_ID", tripId);
        // EXTRA_REMOTE is added only when true, so receivers must treat a missing extra as false.
        if (isRemote) {
            intent.putExtra("EXTRA_REMOTE", true);
        }
        intent.putExtra("EXTRA_DELETED", true);

        // A local deletion of the recording trip leaves the in-memory trip untouched. Only a
        // remote deletion resets it to a new, empty trip.
        if (isRecordingTripId(tripId)) {
            intent.putExtra("EXTRA_ACTIVE", true);
            intent.putExtra("EXTRA_NAME", recordingTrip.getName());
            // make in-memory recording trip new if it is remote deletion
            if (isRemote) {
                this.makeRecordingTripNew();
            }
        } else if (guideTrip != null && guideTrip.getId() == tripId) {
            // The name is read before resetGuideTrip() clears the in-memory guide trip.
            intent.putExtra("EXTRA_NAME", guideTrip.getName());
            this.resetGuideTrip();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * @see TripManager.TripChangeObserver#notifyTripRevisionChange(int, int)
     */
    public void notifyTripRevisionChange(int tripId, int currentRevision) {
        // the intent is prepared but not broadcast
        Intent intent = new Intent("BROADCAST_TRIP_UPDATED");
        intent.putExtra("EXTRA_TRIP_ID", tripId);
    }

    /**
     * Equivalent to Debug.DeveloperNotificationListener
     */
    @Override
    public void onNewIssueNotified(String className, String message, boolean resolutionRequired) {
        notifyDeveloperIssue(className, message, resolutionRequired);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            // Both recoverable and unrecoverable errors return false; only the latter is logged.
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.d(DEBUG_TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    public int getAppVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is expected to be found, so a failure here is raised as
            // unchecked.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static WelvavexBaseApplication getInstance() {
        return instance;
    }

    public static AndroidLocationManager getLocationManager() {
        return (AndroidLocationManager) LocationManager.getActiveLocationManager();
    }

    /**
     * Request a single shot location, waiting up to 5 seconds and accepting a last known
     * good position not older than 3 seconds.
     * @param listener
     */
    public static ProgressDialog requestSingleShotLocation(Handler listener, Context context) {
        // Defaults: wait up to 5000 ms for a new fix and accept a cached fix up to 3000 ms old.
        return requestSingleShotLocation(listener, context, 5000, 3000);
    }

    /**
     * Request a single shot location from location manager. If the last known good position
     * is not older than <code>freshnessInMills</code>, return that position.
     * <p>
     * Otherwise a progress dialog is shown while waiting for a new location.
     * The progress dialog will be dismissed after a location is delivered or the wait expires.
     * <p>
     * <b>Note:</b> You must use {@link android.app.Activity#runOnUiThread} in the <code>listener</code> argument 
     * to show any UI stuff since the method may deliver the location from a separate thread.
     * <p>
     * The caller should call ProgressDialog.isShowing() on the dialog after calling this method
     * to check if new location is actually requested.
     * 
     * @param listener		The target to receive the callback 
     * 						(obtained "data" is stored as a GpsFixData object in the returned Msg obj)
     * @param context		The context for displaying a progress dialog while determining current location.
     * @param thresholdInMills Milliseconds how long we will wait for a new position fix
     * @param freshnessInMills Milliseconds between current time and last known good position. When this value
     * 						is met, we'll be returning the last known good position without further search
     * 
     * @return the progress dialog shown while waiting on new location. It will be null if no context
     * 			is given, or if the listener or the application instance is missing
     */
    public static ProgressDialog requestSingleShotLocation(final Handler listener, Context context, final long thresholdInMills, final long freshnessInMills) {
        // Without a listener or a created application there is nothing to deliver to, so no
        // location is requested and no dialog is made.
        if (listener == null || getInstance() == null) {
            return null;
        }

        final GpsFixData lastGoodPosition = getLocationManager().getLastGoodPosition();

        final ProgressDialog progressDialog = context != null ? new ProgressDialog(context) : null;
        final AtomicBoolean singleShotCanceled = new AtomicBoolean(false);
        final AtomicBoolean sendingResult = new AtomicBoolean(false);
        // Exactly one result reaches the listener: whichever of the broadcast receiver and the
        // timeout thread wins this compare-and-set delivers, and the other finds it already true
        // and sends nothing.
        final Object singleShotBarrier = new Object();

        final BroadcastReceiver localReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (singleShotCanceled.get() == false) {
                    // Losing this race means the timeout thread has already delivered the last
                    // good position, so this late update is dropped.
                    if (sendingResult.compareAndSet(false, true)) {
                        // Unregister since we're only interested in getting the location update once.
                        LocalBroadcastManager.getInstance(getInstance()).unregisterReceiver(this);
                        // The mode defaults to UNKNOWN when the broadcast carries none.
                        Location location = (Location) intent.getExtras().getParcelable("BROADCAST_EXTRA_SINGLE_SHOT_LOCATION");
                        long gpsMode = intent.getExtras().getLong("BROADCAST_EXTRA_SINGLE_SHOT_MODE", PrecisionLocation.Mode.UNKNOWN.getIntValue());
                        Message msg = Message.obtain(listener);
                        GpsFixData fix = AndroidLocationManager.createGpsFix(location);
                        fix.setMode(gpsMode);
                        msg.obj = fix;
                        listener.sendMessage(msg);

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                }
            }
        };

        // A cached fix is used when it is no older than freshnessInMills. With 3000 ms, a fix
        // taken 2500 ms ago is sent at once, no dialog is shown and the returned dialog reports
        // isShowing() false.
        if (lastGoodPosition != null && System.currentTimeMillis() - lastGoodPosition.getSystemTimestamp() <= freshnessInMills) {
            Message msg = Message.obtain(listener);
            msg.obj = lastGoodPosition;
            listener.sendMessage(msg);

        } else {
            if (progressDialog != null) {
                progressDialog.setMessage(getInstance().getText(R.string.determining_current_location));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancelling stops both delivery paths: the receiver checks this flag and the
                    // worker loop exits within one 500 ms wait.
                    public void onCancel(DialogInterface dialog) {
                        singleShotCanceled.set(true);
                        LocalBroadcastManager.getInstance(getInstance()).unregisterReceiver(localReceiver);
                    }
                });
                progressDialog.show();
            }

            // Waiting happens on a worker thread so the caller's thread is never blocked for up to
            // thresholdInMills.
            new Thread(new Runnable() {

                public void run() {

                    // Register the receiver.
                    IntentFilter filter = new IntentFilter("BROADCAST_ACTION_SINGLE_SHOT_LOCATION_UPDATE");
                    // The receiver is registered before the update is requested so a quick answer
                    // cannot be broadcast before anyone is listening.
                    LocalBroadcastManager.getInstance(getInstance()).registerReceiver(localReceiver, filter);

                    // Request a single location update.
                    getLocationManager().requestSingleShotLocationUpdate();

                    long startTime = System.currentTimeMillis();

                    // Nothing notifies singleShotBarrier, so each wait runs its full 500 ms. The
                    // timeout is checked only between waits and can overshoot by up to about 500
                    // ms; a 5000 ms threshold ends after about ten waits.
                    while (sendingResult.get() == false && singleShotCanceled.get() == false) {

                        try {
                            synchronized (singleShotBarrier) {
                                // Wait up to 500 ms before checking again.
                                singleShotBarrier.wait(500L);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (System.currentTimeMillis() - startTime >= thresholdInMills) {
                            // time expired
                            break;
                        }
                    }

                    // On timeout the listener gets the last good position captured before the
                    // request, which may be older than freshnessInMills or null. After a cancel
                    // the listener gets nothing.
                    if (singleShotCanceled.get() == false) {
                        if (sendingResult.compareAndSet(false, true)) {
                            LocalBroadcastManager.getInstance(getInstance()).unregisterReceiver(localReceiver);
                            Message msg = Message.obtain(listener);
                            msg.obj = lastGoodPosition;
                            listener.sendMessage(msg);
                        }
                    }

                    // Dialog.dismiss() does nothing on a dialog that is already dismissed, so
                    // reaching this after the receiver or a cancel has closed it is harmless.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }).start();
        }

        return progressDialog;
    }

    /**
     * A helper function that acts as a shortcut to switch to the most power saving
     * location update mode.
     */
    public static void trySwitchingToTheMostPowerSavingLocationTrackMode() {
        LocationManager.getActiveLocationManager().trySwitchingToMostPowerSavingMode();
    }

    /**
     * Release the location track mode associated with the activity recorder immediately.
     */
    public static void releaseLocationTrackModeAssociatedWithActivityRecorder() {
        if (activityRecorder != null) {
            getLocationManager().releaseTrackMode(1, activityRecorder);
        }
    }

    /**
     * Check if GPS device is enabled.
     * 
     * @return true if GPS device is enabled, false otherwise.
     */
    public static boolean isGpsEnabled() {
        // Devices without a GPS provider report false regardless of settings.
        if (((AndroidLocationManager) LocationManager.getActiveLocationManager()).isGPSProviderAvailableOnDevice()) {
            return ((AndroidLocationManager) LocationManager.getActiveLocationManager()).isGPSProviderEnabled();
        } else {
            return false;
        }
    }

    /**
     * Check if the application has an internet connection. This is done ussing the AndroidManifest permission : android.permission.ACCESS_NETWORK_STATE needs to be set.
     */
    public static boolean ensureInternetConnection(boolean displayDialog) {
        if (instance != null) {
            boolean connected = instance.checkInternetConnection();
            if (!connected && displayDialog) {
                // The toast is posted to the main looper, so this may be called from a background
                // thread.
                new Handler(instance.getMainLooper(), new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message msg) {
                        Toast.makeText(instance, R.string.no_internet_connection_msg, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }).sendEmptyMessage(0);
            }
            return connected;
        } else {
            // Before the application exists, connectivity is reported as available so callers go
            // ahead.
            notifyDeveloperIssue(DEBUG_TAG, "ensureInternetConnection is called prematurely!", true);
            return true;
        }
    }

    /**
     * Check if the application has an wifi connection. This is done ussing the AndroidManifest permission : android.permission.ACCESS_NETWORK_STATE needs to be set.
     */
    public static boolean ensureWifi(boolean displayDialog) {
        if (instance != null) {
            boolean wifi = instance.checkWifi();
            if (!wifi && displayDialog) {
                new Handler(instance.getMainLooper(), new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message msg) {
                        Toast.makeText(instance, R.string.no_wifi_msg, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }).sendEmptyMessage(0);
            }
            return wifi;
        } else {
            notifyDeveloperIssue(DEBUG_TAG, "ensureWifi is called prematurely!", true);
            return true;
        }
    }

    @Override
    public boolean checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        if (!isConnected) {
            return false;
        }

        return isConnected;
    }

    @Override
    public boolean checkWifi() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only an active Wi-Fi network counts; a connected mobile network returns false.
        return activeNetwork != null &&
                activeNetwork.getType() == ConnectivityManager.TYPE_WIFI &&
                activeNetwork.isConnectedOrConnecting();
    }

    @Override
    public void sendLog(String log) {
    	// Each log line is prefixed with user id, username and app name so entries can be
    	// attributed.
    	String logMessage = "userid: " + ConfigurationManager.userId.get();
    	logMessage += ", username: " + ConfigurationManager.username.get();
    	logMessage += ", appname: " + ConfigurationManager.applicationName.get();
    	logMessage += " | log: " + log;

    	FirebaseCrashlytics.getInstance().log(logMessage);
    }

    @Override
    public void sendThrowable(Throwable e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * Take a video and save it to the default media folder
     *
     * @param intentInterface Class of the activity to route the video result to
     */
    public void takeVideo(WelvavexBaseActivity intentInterface, int requestID) {
        MediaManager.requestVideo(intentInterface, requestID);
    }

    /**
     * Notify developer about an issue caused by a null-pointer check or
     * an unexpected state that can be stemmed from a flaw in programming.
     * Only when the server URL points to a "vdev" environment, the message is logged with the priority
     * given by <code>resolutionRequired</code> and a status bar notification lists all collected issues.
     * Otherwise nothing is done.
     */
    public static void notifyDeveloperIssue(String TAG, String msg, boolean resolutionRequired) {
        // Checks the current server URL, not the default that onCreate uses, so switching servers
        // at run time changes whether issues are reported. On any other server nothing is logged
        // or collected.
        if (ConfigurationManager.serverUrl.get().indexOf("vdev") == -1) {
            return;
        }

        if (msg != null) {
            if (resolutionRequired) {
                Log.e(TAG, msg);
                msg = "Resolution required!: " + msg;
            } else {
                Log.w(TAG, msg);
            }

            // A throwaway Exception captures the caller's stack trace for the issue details.
            ExpandableListItem noticedIssue = new ExpandableListItem(TAG + ":: " + msg);
            StringWriter stringOutput = new StringWriter();
            Exception e = new Exception();
            e.printStackTrace();
            e.printStackTrace(new PrintWriter(stringOutput));
            // The timestamp is in GMT with milliseconds and zone offset.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            StringBuilder sb = new StringBuilder(sdf.format(new Date(System.currentTimeMillis())));
            sb.append("\n" + stringOutput.toString());
            noticedIssue.getDetails().add(sb.toString());
            // Issues accumulate in this static list until clearDevLogs() is called.
            synchronized (devLogs) {
                devLogs.add(noticedIssue);
            }
        }

        // A null msg adds nothing, but the notification is still reissued when earlier issues
        // exist.
        if (instance != null && !devLogs.isEmpty()) {
            try {
                NotificationCompat.Builder mBuilder = NotificationHelper.getInstance(instance.getApplicationContext()).getNetificationBuilder("dev_logs")
                        .setSmallIcon(R.drawable.ic_stat_action_about)
                        .setContentTitle("Attention Developer!")
                        .setContentText("Tap to view details");

                // Creates an Intent for the Activity
                Intent notifyIntent = new Intent(instance.getApplicationContext(), WelvavexExpandableListActivity.class);
                // The full list is sent each time. Notification id 3 and FLAG_UPDATE_CURRENT make
                // each call replace the previous notification and its extras.
                synchronized (devLogs) {
                    notifyIntent.putParcelableArrayListExtra("EXTRA_LIST_ITEMS", new ArrayList<ExpandableListItem>(devLogs));
                }
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                PendingIntent notifyPendingIntent =
                        PendingIntent.getActivity(
                                instance.getApplicationContext(),
                                0,
                                notifyIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        );
                mBuilder.setContentIntent(notifyPendingIntent);
                // Gets an instance of the NotificationManager service
                NotificationManager notifyManager =
                        (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
                // Builds the notification and issues it.
                notifyManager.notify(Constants.NotificationID.NOTIFICATION_ID_DEV_LOG, mBuilder.build());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public static void clearDevLogs() {
        synchronized (devLogs) {
            devLogs.clear();
        }
    }

    public static void toast(int resId, int duration) {
        if (instance != null) {
            toast(instance.getString(resId), duration);
        } else {
            notifyDeveloperIssue(DEBUG_TAG, "toast is called prematurely!", true);
        }
    }

    public static void toast(String msg, int duration) {
        if (instance != null) {
            // The duration travels in arg1 and the text in obj, as the toast handler reads them.
            instance.toastHandler.sendMessage(Message.obtain(instance.toastHandler, LOOPER_TOAST, duration, 0, msg));
        } else {
            notifyDeveloperIssue(DEBUG_TAG, "toast is called prematurely!", true);
        }
    }

    @Override
    public void toast(String msg1, String msg2) {
        toast(msg1 + ": " + msg2, Toast.LENGTH_LONG);
    }

    /**
     * Initialize a Looper based toaster
     */
    private void startToastLooper() {
        // A dedicated Looper thread lets toast() be called from any thread. Messages other than
        // LOOPER_TOAST stop the loop.
        final CountDownLatch handlerReady = new CountDownLatch(1);
        new Thread() {
            public void run() {
                try {
                    Looper.prepare();
                    toastHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == LOOPER_TOAST) {
                                Toast.makeText(getApplicationContext(), (String) msg.obj, msg.arg1).show();
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    // On API 18 and above quitSafely() still delivers messages
                                    // already due, so queued toasts are shown before stopping.
                                    Looper.myLooper().quitSafely();
                                } else {
                                    Looper.myLooper().quit();
                                }
                            }
                        }
                    };
                    handlerReady.countDown();
                    // Any Throwable ends the toast thread silently, after which toast messages are
                    // no longer handled.
                    Looper.loop();
                } catch (Throwable t) {
                    handlerReady.countDown();
                }
            }
        }.start();
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            // do nothing
        }
    }

    /**
     * Stop the toast looper.
     */
    private void stopToastLooper() {
        toastHandler.sendMessage(Message.obtain(toastHandler, LOOPER_STOP));
    }

    public boolean isInitialized() {
        return initialized.get();
    }

    public void setSocialNetworksUpdated() {
        socialNetworksUpdated = true;
    }

    public boolean socialNetworksUpdated() {
        return socialNetworksUpdated;
    }

    /**
     * Gets the user locations manager.
     *
     * @return the user locations manager
     */
    public UserLocationManager getUserLocationManager() {
        if (userLocationManager == null) {
            userLocationManager = new UserLocationManager(getApplicationContext());
        }
        return userLocationManager;
    }

    /**
     * See {@link ConfigurationManager#username}
     *
     * @return the username (log in email)
     */
    public String getUserIdentification() {
        return ConfigurationManager.username.get();
    }

    /**
     * The preference string to identify user
     *
     * @return the display name
     */
    public String getUserDisplayName() {
        return ConfigurationManager.username.get().split("@")[0];
    }

    /**
     * There are optional activities tied to a specific Welvavex product.
     *
     * @return the login activity class
     */
    public Class getLoginActivityClass() {
        return LoginActivity.class;
    }

    /**
     * There are optional activities tied to a specific Welvavex product.
     *
     * @return the register activity class
     */
    public Class getRegisterActivityClass() {
        return RegisterActivity.class;
    }

    /**
     * Return the class for DialogPositionPrompt
     *
     * @return the position dialog class
     */
    public Class getPositionDialogClass() {
        return DialogPositionPrompt.class;
    }

    /**
     * Return the class for DialogCreateTrip
     * 
     * @return the create trip
     */
    public Class getDialogCreateTripClass() {
        return DialogCreateTrip.class;
    }

    /**
     * Debug list environment variables
     */
    public void listEnvironmentVars() {
        Debug.debugWrite("*** Environment variables:");

        Map<String, String> envVars = System.getenv();
        for (String envName : envVars.keySet()) {
            Debug.debugWrite(envName);
        }
    }

    /**
     * Return a singleton WeatherManager instance
     *
     * @return AndroidWeatherManager
     */
    public AndroidWeatherManager getWeatherManager() {
        if (weatherManager == null) {
            weatherManager = new AndroidWeatherManager();
        }
        return weatherManager;
    }

    /**
     * Sets the current trip. Only one trip can be active at a time.
     *
     * @param newTrip the current trip
     */
    public void setRecordingTrip(Trip newTrip) {

        // notify old trip that it is inactive
        if (recordingTrip != null) {
            // write lock on in-memory recording trip
            recordingTrip.writeLock();
            try {
                recordingTrip.setActive(false);
            } finally {
                recordingTrip.writeUnlock();
            }
        }

        // The lock is taken on the old trip, and the reference is swapped while holding it. After
        // the swap recordingTrip points at the new trip, so the saved oldTrip reference is what
        // must be unlocked.
        if (recordingTrip != null) {
            Trip oldTrip = null;
            // write lock on in-memory recording trip
            recordingTrip.writeLock();

            try {
                oldTrip = recordingTrip;
                recordingTrip = newTrip;
                AndroidOnlineTripManager.getInstance().setRecordingTrip(recordingTrip);
            } finally {
                oldTrip.writeUnlock();
            }

        } else {
            recordingTrip = newTrip;
            AndroidOnlineTripManager.getInstance().setRecordingTrip(recordingTrip);
        }

        // notify new trip that it is active
        if (recordingTrip != null) {
            // write lock on in-memory
            recordingTrip.writeLock();

            try {
                recordingTrip.setActive(true);

                // Runs under the write lock of newTrip, which at this point is the same object as
                // recordingTrip.
                Trip.updateFields(newTrip);
            } finally {
                // unlock
                recordingTrip.writeUnlock();
            }
        }

        // Sent on every call, including when the recording trip is cleared to null.
        Intent intent = new Intent("BROADCAST_ACTION_RECORDING_TRIP_CREATED");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Gets the current trip.
     *
     * @return the current trip
     */
    public Trip getInMemRecordingTrip() {
        return recordingTrip;
    }

    /**
     * @return the current recording trip, loaded from the database if not in memory yet
     */
    public Trip getRecordingTrip() {
        // Lazily restored from the id kept in configuration, where -1 means no trip is recording.
        // If tracks are supported, a fresh ActivityRecorder is attached to the restored trip.
        if (recordingTrip == null) {
            int currentTripId = (int) ConfigurationManager.currentlyRecordingTripId.get();
            if (currentTripId != -1) {
                Trip st = TripManager.getInstance().getFullTrip(currentTripId);
                if (st != null) {
                    // setRecordingTrip also activates the trip and broadcasts
                    // BROADCAST_ACTION_RECORDING_TRIP_CREATED.
                    setRecordingTrip(st);
                    Debug.debugWrite("getCurrentTrip tripId=" + currentTripId + " trip.getTripID=" + recordingTrip.getId());
                    if (ConfigurationManager.supportsRecordingTracks.get()) {
                        setActivityRecorder(new ActivityRecorder(getCurrentActivity(), recordingTrip, getApplicationContext()));
                    }
                } else {
                    Debug.debugWrite("TBA:getCurrentTrip() trip with tripId= " + currentTripId + " was null from the DB!!");
                }
            } else {
                Debug.debugWrite("TBA:getCurrentTrip() currentlyRecordingTripId was -1");
            }
        }
        return recordingTrip;
    }

    /**
     * It is possible that in-memory recording or race trip can be stale so that its trip id 
     * is no longer same as the current trip id in configuration manager maintained in local database.
     * 
     * @param tripId
     * @return true if the input trip id is the current recording trip id in the memory.
     */
    public boolean isRecordingTripId(int tripId) {
        // Compares only with the in-memory trip, which may be stale against the id kept in
        // configuration.
        if (recordingTrip != null && recordingTrip.getId() == tripId) {
            return true;
        }
        return false;
    }

    /**
     * Empty the current recording trip so it can be reused.
     */
    public void makeRecordingTripNew() {
        recordingTrip.makeThisNewTrip();
        SQLiteTripManager.getInstance().saveTrip(recordingTrip);
    }

    /**
     * Sets the current activity.
     *
     * @param act the current activity
     */
    public void setCurrentActivity(Activity act) {

        // act must not be null; its id becomes the last used activity.
        ConfigurationManager.lastUsedActivityId.set(act.getId());

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = settings.edit();
        // Switching activity resets the search filter selection; commit() writes synchronously.
        editor.putInt("search_filters_activity_index", -1);
        editor.commit();

    }

    /**
     * Gets the current activity.
     *
     * @return the current activity
     */
    public Activity getCurrentActivity() {
        return ActivityManager.getActivityById((int) ConfigurationManager.lastUsedActivityId.get());
    }

    /**
     * Sets the current activity recorder.
     *
     * @param ar the current activity recorder
     */
    public void setActivityRecorder(ActivityRecorder ar) {

        // The old recorder's track mode is released only when it is replaced by a different
        // recorder; setting the same instance again keeps it.
        if (activityRecorder != null && activityRecorder != ar) {
            // Release the track mode held by the old activity recorder
            getLocationManager().releaseTrackMode(1, activityRecorder);
        }
        activityRecorder = ar;
    }

    /**
     * Gets the current activity recorder.
     *
     * @return the current activity recorder
     */
    public ActivityRecorder getActivityRecorder() {
        return activityRecorder;
    }

    /* 
     * These are methods dealing with Guide Trip
     */

    /**
     * Route guide trip usage.
     *
     * @return true, if the route feature is active.
     */
    public boolean guideTripActive() {
        return guideTrip() != null;
    }

    /**
     * Gets the currently route guide trip.
     *
     * @return the route guide trip
     */
    public Trip guideTrip() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int routeGuideTripId = prefs.getInt(getString(R.string.pref_guide_trip), -1);
        // The preference is what decides whether a guide trip exists; -1 means none, and the
        // in-memory trip is then cleared under its write lock. While the preference holds any id,
        // a non-null in-memory trip is returned as it is.
        if (routeGuideTripId == -1) {
            if (guideTrip != null) {
                // write lock on old guide trip first
                guideTrip.writeLock();
                Trip oldGuideTrip = null;
                try {
                    oldGuideTrip = guideTrip;
                    guideTrip = null;
                } finally {
                    oldGuideTrip.writeUnlock();
                }
            } else {
                guideTrip = null;
            }
        } else if (guideTrip == null) {
            // Loaded from the trip store on first use after the preference names an id.
            guideTrip = TripManager.getInstance().getFullTrip(routeGuideTripId);
        }

        return guideTrip;
    }

    /**
     * Sets the current route guide trip.
     *
     * @param routeGuideTrip the guide trip
     */
    public void setGuideTrip(Trip routeGuideTrip) {

        // The reference is swapped while holding the old guide trip's write lock, as in
        // setRecordingTrip.
        if (guideTrip != null) {

            Trip oldGuideTrip = null;
            // write lock on old guide trip first
            guideTrip.writeLock();
            try {
                oldGuideTrip = guideTrip;
                // update the single source of truth after acquiring the lock
                guideTrip = routeGuideTrip;
            } finally {
                oldGuideTrip.writeUnlock();
            }
        } else {
            guideTrip = routeGuideTrip;
        }

        // The recorder's race follows the guide trip: stopped when it is cleared, restarted with
        // the new trip otherwise.
        if (getActivityRecorder() != null) {
            if (guideTrip == null) {
                getActivityRecorder().stopRace();
            } else {
                getActivityRecorder().startRace(guideTrip, false);
            }
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        // Stores -1 for no trip, the value guideTrip() reads as none.
        editor.putInt(getString(R.string.pref_guide_trip), routeGuideTrip == null ? -1 : routeGuideTrip.getId());
        editor.commit();
    }

    /**
     * Resets the currently active route guide trip.
     */
    public void resetGuideTrip() {
        setGuideTrip(null);
    }

    /* 
     * These are methods dealing with settings, upgrades and other map features
     */

    /**
     * Gets the settings manageed by TBA.
     *
     * @return the settings
     */
    public Hashtable<String, ConfigurationItem> getSettings() {
        return settings;
    }

    /**
     * Start an upgrade activity
     *
     * @param context
     */
    public void showUpgradeActivity(Context context) {
        Intent intent = new Intent(context, ElitePurchaseActivity.class);
        context.startActivity(intent);
    }

    /**
     * Change the default datum used for coordinate presentation
     *
     * @param datumId
     * @param context
     * @return
     */
    public boolean changeDatum(String datumId, Context context) {
        // The datum id is stored as given; the result is always true.
        ConfigurationManager.datum.setStringValue(datumId);
        return true;
    }

    /**
     * Start the MapPackRegionTool as an Intent
     *
     * @param context The context that the Intent is created for
     * @param tripID  The Trip ID to put in an Intent extra (0 for no tripID)
     * @return
     */
    public boolean openMapCacheTool(Context context, int tripID) {
        Intent tool = new Intent(context, getMapPackRegionSelectClass());
        // Per the method doc, 0 means no trip.
        tool.putExtra("tripId", tripID);
        // CLEAR_TOP brings an existing instance of the tool to the top instead of stacking
        // another.
        tool.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(tool);
        return true;
    }

    public abstract Class getMapPackRegionSelectClass();

    /**
     * Hook for handling an app upgrade, called from onCreate().
     */
    protected void onAppUpgrade() {
    }

    /********************************************************************/

    /**
     * Method can be used for checking the size limits of the cache being input when attempting to cache a new element.
     *
     * @param activity
     * @param sizeToCheckMB
     */
    public boolean checkCacheSizeLimits(android.app.Activity activity, long sizeToCheckMB) {
        boolean successful = true;
        // The accepted range is 1 to 4096 MB inclusive. 0 or 5000 shows the limit toast and
        // returns false.
        if (sizeToCheckMB > 4096 || sizeToCheckMB < 1) {
            Toast.makeText(activity,
                    getString(R.string.cache_size_limit) + " 1" + 
                    getString(R.string.mb_and) + "4096" + 
                    getString(R.string.mb), Toast.LENGTH_LONG).show();
            successful = false;
        }
        return successful;
    }

    /**
     * @return true if more than thirty days passed since the stored install date
     */
    public boolean isThirtyDaysElapsed() {
        long installDate = PreferenceManager.getDefaultSharedPreferences(this).getLong("app_install_date", 0L);
        // THIRTY_DAYS_MILLIS is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. With no stored
        // install date the default 0 makes this true.
        return System.currentTimeMillis() - installDate > THIRTY_DAYS_MILLIS;
    }

    /**
     * @return the number of days left of the thirty days since the stored install date
     */
    public long getDaysRemaining() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored install date the default is now, giving 30. Division truncates toward
        // zero: 29.5 days elapsed gives 0, 31 days elapsed gives -1.
        long installDate = prefs.getLong("app_install_date", System.currentTimeMillis());
        return (THIRTY_DAYS_MILLIS - (System.currentTimeMillis() - installDate)) / 1000L / 60L / 60L / 24L;
    }

    /********************************************************************/
    private void registerActivityLifecycleCallbacks() {
        // Below API 14 no callbacks are registered, so the counters and the visibility hooks never
        // change.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

                @Override
                public void onActivityStopped(android.app.Activity activity) {
                    // started counts activities between onStart and onStop. The app is visible
                    // while it is above zero, and the hooks fire only on the 1→0 and 0→1
                    // transitions.
                    started--;
                    if (started == 0) {
                        Log.d(DEBUG_TAG, "ActivityLifecycleCallbacks: App is not visible.");
                        onAppBecameInvisible();
                    }
                }

                @Override
                public void onActivityStarted(android.app.Activity activity) {
                    started++;
                    if (started == 1) {
                        Log.d(DEBUG_TAG, "ActivityLifecycleCallbacks: App is visible.");
                        onAppBecameVisible();
                    }
                }

                @Override
                public void onActivitySaveInstanceState(android.app.Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityResumed(android.app.Activity activity) {
                    // resumed counts activities between onResume and onPause, the basis of
                    // isRunningInForeground().
                    resumed++;
                    if (resumed == 1) {
                        Log.d(DEBUG_TAG, "ActivityLifecycleCallbacks: App running in foreground.");
                        onAppMovedToForeground();
                    }
                }

                @Override
                public void onActivityPaused(android.app.Activity activity) {
                    resumed--;
                    if (resumed == 0) {
                        Log.d(DEBUG_TAG, "ActivityLifecycleCallbacks: App running in background.");
                        onAppMovedToBackground();
                    }
                }

                @Override
                public void onActivityDestroyed(android.app.Activity activity) {
                    created--;
                    if (created == 0) {
                        Log.d(DEBUG_TAG, "ActivityLifecycleCallbacks: Last activity was destroyed.");
                        onLastActivityDestroy();
                    }
                }

                @Override
                public void onActivityCreated(android.app.Activity activity, Bundle savedInstanceState) {
                    created++;
                    Debug.debugWrite(activity.getLocalClassName() + " is created");
                    if (created == 1) {
                        onFirstActivityCreate();
                    }

                }
            });
        }
    }

    /**
     * @note A method to check if we are on ICS (14) or above.
     */
    public static boolean supportAppRunsInBackgroundDetection() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH; // 14 
    }

    /**
     * @return true if at least one activity of the app is resumed
     */
    public static boolean isRunningInForeground() {
        // Without the lifecycle counters the app is assumed to be in the foreground.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Log.w(DEBUG_TAG, "This method should only be used in Ice Cream Sandwich or higher!");
            return true;
        }
        return resumed > 0;
    }

    /**
     * Called when the last started activity of the app is stopped.
     */
    public void onAppBecameInvisible() {
    }

    /**
     * Called when the first activity of the app is started.
     */
    public void onAppBecameVisible() {
    }

    /**
     * Called when the last resumed activity of the app is paused.
     */
    public void onAppMovedToBackground() {
    }

    /**
     * Called when the first activity of the app is resumed.
     */
    public void onAppMovedToForeground() {
    }

    /**
     * Called when the first activity of the app is created.
     */
    public void onFirstActivityCreate() {
    }

    /**
     * Called when the last created activity of the app is destroyed.
     */
    public void onLastActivityDestroy() {
    }

    /**
     * Get the ListAdapter to be used to populate the Navigation Drawer
     *
     * @param hostingActivity
     */
    public ListAdapter getNavDrawerListAdapter(android.app.Activity hostingActivity) {
        if (navDrawerToolNames == null) {
            navDrawerToolNames = getResources().getStringArray(R.array.tool_names);
        }

        if (navDrawerToolIcons == null) {
            navDrawerToolIcons = getResources().obtainTypedArray(R.array.tool_icons_2);
        }

        // Names and icons must be the same length, because icon i belongs to name i. A mismatch
        // yields no adapter.
        if (navDrawerToolNames != null && navDrawerToolNames.length == navDrawerToolIcons.length()) {
            List<HashMap<String, String>> listItems = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < navDrawerToolNames.length; i++) {
                HashMap<String, String> itemMap = new HashMap<String, String>();
                if (getString(R.string.set_status).equals(navDrawerToolNames[i])) {
                    // The set-status entry is left out unless a user is logged in and teams are
                    // enabled. Otherwise its icon shows disabled, SOS on or SOS off.
                    if (!LoginManager.getInstance().isUserLoggedIn() || !(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("teams_enable", false))) {
                        continue;
                    } else if (TeamTrackingService.getLiveTrackingMessage() == null || (TeamTrackingService.getLiveTrackingMessage().isEmpty() && TeamTrackingService.isSOS() == false)) {
                        itemMap.put("icon_image_view", Integer.toString(R.drawable.nav_drawer_icon_sos_disabled));
                    } else if (TeamTrackingService.isSOS()) {
                        itemMap.put("icon_image_view", Integer.toString(R.drawable.nav_drawer_icon_sos_on));
                    } else {
                        itemMap.put("icon_image_view", Integer.toString(R.drawable.nav_drawer_icon_sos_off));
                    }
                } else {
                    // Resource ids are stored as strings; SimpleAdapter parses a numeric string
                    // bound to an ImageView as an image resource id.
                    itemMap.put("icon_image_view", Integer.toString(navDrawerToolIcons.getResourceId(i, 0)));
                }
                // The index passed is the position in the resource arrays, which differs from the
                // list position once an entry has been skipped.
                itemMap.put("label_text_view", onNavDrawerListItemLabelInit(i, navDrawerToolNames[i]));
                listItems.add(itemMap);
            }
            String[] from = new String[]{"icon_image_view", "label_text_view"};
            int[] to = new int[]{R.id.icon_image_view, R.id.label_text_view};

            return new SimpleAdapter(hostingActivity, listItems, R.layout.navigation_drawer_list_item, from, to);
        } else {
            return null;
        }
    }

    /**
     * Allows overriding apps the opportunity to change a preference item label
     * before populating the Navigation Drawer.
     *
     * @param index            The index of the list item
     * @param defaultItemLabel The default label of the list item
     * @return Customized item label for the drawer list corresponding to given index
     */
    protected String onNavDrawerListItemLabelInit(int index, String defaultItemLabel) {
        return defaultItemLabel;
    }

    /**
     * Get a listener for the Navigation Drawer, if any.
     *
     * @param hostingActivity
     * @param imageView
     * @return NavDrawerListener
     */
    public NavDrawerListener getNavDrawerListener(android.app.Activity hostingActivity, View imageView) {
        return null;
    }

    /**
     * Get the currently selected item in the Navigation Drawer, or -1 if none
     *
     * @param args Optional argument for this method type
     * @return
     */
    public int getCurrentNavDrawerSelection(Object args) {
        return -1;
    }

    /**
     * Hook called when the Navigation Drawer is closing a Navigation Drawer selection
     */
    public void onNavDrawerClosed() {
    }

    /**
     * Returns an intent to launch the mappack help.
     *
     * @return null
     **/
    public Intent getMapPackHelpIntent() {
        return null;
    }

    /**
     * Cause initialization of maps at app startup
     */
    public void initMaps() {
    }

    /**
     * Get a typeface object, if any, for use when setting the app titlebar text
     *
     * @return null
     */
    public Typeface getTitleFont() {
        return null;
    }

    protected void initAppUrl() {
    }

    protected abstract void checkSuspendedTrip();
}
