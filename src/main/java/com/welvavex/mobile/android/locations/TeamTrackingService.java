/*
 * Runs an Android started service that, while sending is enabled, uploads the device's latest
 * fresh GPS fix, battery percentage, live-tracking message and message type for the user's team,
 * and separately polls the team's live locations on its own timer. Nearly all state is static, so
 * static entry points such as startSendingLocationUpdates, restoreState and startGetLocations
 * drive the service through persisted preference flags and startService/stopService. init must run
 * before them because they dereference app and prefs. Fresh fixes arrive through positionChanged,
 * which wakes a timer thread waiting on a shared monitor in sendLocationUpdate, and results reach
 * the UI through a foreground notification, toasts and local broadcasts.
 */
package com.welvavex.mobile.android.locations;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.NotificationHelper;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.GetLiveTrackingInfo;
import com.welvavex.outdoors.gpsapp.restapi.UpdateLiveTrackingInfo;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service that sends location updates to the cloud for a team 
 */
public class TeamTrackingService extends Service implements LocationListener {
    /**
     * Failure-reason extra value broadcast by canSendTeamTrackingUpdates when location services
     * are switched off.
     */
    public final static String GPS_DISABLED = "gps_disabled";
    /**
     * Intent action carried by the notification's Stop button; onStartCommand treats it as a
     * request to disable sending and stop the service.
     */
    private final static String ACTION_STOP = "ACTION_STOP";
    /**
     * Send period in seconds used when the send_my_location_interval_in_secs preference is absent.
     */
    public final static int SEND_LOCATION_INTERVAL_DEFAULT = 60;
    /**
     * Poll period in seconds for team locations; startGetLocations multiplies it by 1000, so the
     * timer fires every 60000 ms.
     */
    private final static int GET_LOCATIONS_INTERVAL = 60;
    private final static int UPDATE_NOTIFICATION_INTERVAL = 60;
    /**
     * Interval last read by getSendLocationInterval; it is sent with every upload as the current
     * send period.
     */
    private static int currentSendLocationInterval;

    /**
     * Maximum age in milliseconds, measured against a fix's system timestamp, for that fix to be
     * sent.
     */
    private static final long MAX_GOOD_FIX_AGE = 5000; //5 seconds
    /**
     * Running service instance, set at the end of onCreate and cleared in onDestroy; static code
     * uses it to post the notification or stop the service and skips those steps while it is null.
     */
    private static TeamTrackingService instance = null;
    /**
     * Timer driving sendLocationTask; null when not sending, which updateLocationInterval uses to
     * decide whether to reschedule.
     */
    private static Timer sendLocationTimer;
    /**
     * Timer driving getLocationsTask; it is started and stopped by static calls, independently of
     * the service lifecycle.
     */
    private static Timer getLocationsTimer;
    /**
     * Refreshes the notification's relative "last sent" time every minute while sending.
     */
    private static Timer periodicNotificationUpdateTimer;
    /**
     * Default shared preferences set by init; they hold the persisted on/off flags, team id, send
     * interval and background timeout.
     */
    private static SharedPreferences prefs;
    /**
     * Held from onCreate until onDestroy so the timer threads keep running with the screen off.
     */
    private PowerManager.WakeLock wakeLock; // To keep CPU always running
    private WifiManager.WifiLock wifiLock; // To keep wifi always running 
    /**
     * compareAndSet on this flag lets only one caller schedule or tear down the send timers and
     * post the matching toast and broadcast.
     */
    private static AtomicBoolean isSendingLocationUpdates = new AtomicBoolean();
    /**
     * Same single-winner guard for the team polling timer.
     */
    private static AtomicBoolean isGettingLocationUpdates = new AtomicBoolean();
    /**
     * Most recent battery intent, kept so a null result from registerReceiver falls back to the
     * previous reading.
     */
    private static Intent lastBatteryStatus;

    // The team whose location we are tracking
    private static Team currentlyTrackingTeam = null;
    /**
     * Monitor guarding currentlyTrackingTeam and the persisted team id; getLocationsTask holds it
     * while it starts a poll.
     */
    private static final Object teamLock = new Object();
    /**
     * Text sent with every upload; setLiveTrackingMessage triggers an immediate send when it
     * changes.
     */
    private static String currentLiveTrackingMessage;
    /**
     * Either "SOS" or null, set by setSOS and sent with each upload.
     */
    private static String currentMessageType;
    /**
     * Fix from the last successful upload, compared by checkFixRepetation to flag a repeated fix.
     */
    private static GpsFixData lastSentLocation;
    /**
     * Wall-clock time of the last successful upload; zero until one succeeds, which
     * updateNotificationTask uses to choose the "no location sent" text.
     */
    private static long lastSentLocationTimestamp;

    /**
     * Application set by init, used as the context for preferences, broadcasts, toasts and the
     * notification.
     */
    private static OutdoorsApplication app;

    /**
     * Latest valid fix pushed by positionChanged; sendLocationUpdate takes it and resets it to
     * null so the same fix is not picked twice from this slot.
     */
    private static GpsFixData lastKnownLocation;
    /**
     * Monitor that positionChanged notifies and sendLocationUpdate waits on while it looks for a
     * fresh fix.
     */
    private static final Object barrier = new Object();

    // Time when the app went to the background, -1 while it is in the foreground
    private static long backgroundTimestamp = -1;

    /**
     * Set when the message text changes and cleared by whichever upload callback runs next, so
     * exactly one confirmation or error toast follows a change.
     */
    private static boolean toConfirmMessageSent = false;// if the successful reporting will need to issue a message to the UI: "The message has been sent"

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }
    
    /**
     * Loads the tracked team, takes wake and Wi-Fi locks for the service's lifetime, subscribes to
     * fixes and asks the active location manager to retain a tracking mode for this service before
     * requesting the most power-saving mode.
     */
    @Override
    public void onCreate() {
        Log.i("TeamTrackingService", "Team Tracking service created.");

        super.onCreate();

        updateCurrentlyTrackingTeam();

        acquireWakeLock();
        acquireWifiLock();

        LocationManager.addListener(this);

        if (LocationManager.getActiveLocationManager() != null)
            LocationManager.getActiveLocationManager().retainLocationTrackMode(this);

        OutdoorsApplication.trySwitchingToTheMostPowerSavingLocationTrackMode();

        // Published last, so static helpers see a non-null instance only once the locks and
        // listener are in place.
        instance = this;
    }

    /**
     * Must be called before any other static method, since they dereference app and prefs.
     */
    public static void init(Application application) {
        app = (OutdoorsApplication) application;
        prefs = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
    }

     @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("TeamTrackingService", "Team Tracking service started.");

        // The flag is cleared before stopping so restoreState does not resume sending on the next
        // launch.
        if(ACTION_STOP.equals(intent.getAction())){
            // The stop button was pressed
            prefs.edit().putBoolean("allow_sending_my_location", false).commit();
            stopSelf();
        } else {
            // Start coordinate update
            stopLocationUpdates();
            startLocationUpdates();
        }

        // Restart service when killed
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Teardown mirrors onCreate in reverse: unsubscribe and release the track mode, cancel the
     * timers and remove the foreground notification, then release the locks.
     */
    @Override
    public void onDestroy() {
        Log.i("TeamTrackingService", "Team Tracking service destroyed.");

        LocationManager.removeListener(this);

        if (LocationManager.getActiveLocationManager() != null)
            LocationManager.getActiveLocationManager().releaseLocationTrackMode(this);
 
        stopLocationUpdates();
        releaseWifiLock();
        releaseWakeLock();
        instance = null;

        super.onDestroy();
    }

    /**
     * Persists the on flag first so restoreState resumes sending after a relaunch; the timers
     * themselves start in onStartCommand.
     */
    public static void startSendingLocationUpdates() {
        prefs.edit().putBoolean("allow_sending_my_location", true).commit();
        Intent intent = new Intent(app.getApplicationContext(), TeamTrackingService.class);
        app.getApplicationContext().startService(intent);
    }

    /**
     * Called at app start to resume both features from their persisted flags; sending additionally
     * requires GPS to be enabled.
     */
    public static void restoreState() {
        // restore location sending, if it was enabled before the app was launched 
        if (prefs.getBoolean("allow_sending_my_location", false) && WelvavexBaseApplication.isGpsEnabled()){
            startSendingLocationUpdates();
        }

        // restore team location getting
        if (prefs.getBoolean("getting_team_locs_enabled", false)){
            startGetLocations();
        }
    }

    /**
     * Does nothing unless sending is active; stopService leads to onDestroy, which cancels the
     * timers.
     */
    public static void stopSendingLocationUpdates() {
        if (isSendingLocationUpdates()) {
            prefs.edit().putBoolean("allow_sending_my_location", false).commit();
            Intent intent = new Intent(app.getApplicationContext(), TeamTrackingService.class);
            app.getApplicationContext().stopService(intent);
        }
    }

    /**
     * A partial wake lock keeps the CPU on for the timer threads while the screen is off; it is
     * released only in onDestroy.
     */
    private void acquireWakeLock() {
       PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
       wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TeamTrackingService.wakeLock");
       wakeLock.acquire();
    }

    /**
     * The null check makes a repeated release do nothing.
     */
    private void releaseWakeLock() {
       if (wakeLock != null) {
          wakeLock.release();
          wakeLock = null;
       }
    }

    /**
     * A WIFI_MODE_FULL lock keeps the Wi-Fi radio active so uploads can proceed while the device
     * is idle.
     */
    private void acquireWifiLock() {
       WifiManager wm = (WifiManager)app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
       wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "TeamTrackingService.wifiLock");
       wifiLock.acquire();
    }

    private void releaseWifiLock() {
       if (wifiLock != null) {
          wifiLock.release();
          wifiLock = null;
       }
    }

    /**
     * Checks if user is logged in and team sharing is turned on
     * @return true if we can send or get team tracking updates
     */
    public static boolean canSendTeamTrackingUpdates() {
        // Both login and the teams_enable preference are required; location settings are checked
        // only after both pass.
        boolean res = LoginManager.getInstance().isUserLoggedIn()
                      && prefs.getBoolean("teams_enable", false);

        // When location services are off, listeners get a failure broadcast carrying GPS_DISABLED
        // so the UI can show why, and the method returns false.
        if(res && !((AndroidLocationManager)LocationManager.getActiveLocationManager()).isLocationEnabled()) {
            // Send broadcast
            Intent broadcastIntent = new Intent("BROADCAST_ACTION_TEAM_TRACKING_UPDATE_FAILED");
            broadcastIntent.putExtra("BROADCAST_EXTRA_TEAM_TRACKING_UPDATE_FAILURE_REASON", GPS_DISABLED);
            LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(broadcastIntent);
            res = false;
        }

        return res;
    }

    /**
     * Also removes the persisted id, so updateCurrentlyTrackingTeam and getLocationsTask find no
     * team afterwards.
     */
    public static void clearCurrentlyTrackingTeam() {
    	synchronized (teamLock) {
            prefs.edit().remove("team_tracking_id").commit();
    		currentlyTrackingTeam = null;
		}
    }

    /**
     * Reloads the team from the trip database using the persisted id, passing the current team
     * object to getFullTeam, or clears it when the id is -1, meaning none is stored.
     */
    public static void updateCurrentlyTrackingTeam() {
        int teamTrackingId = prefs.getInt("team_tracking_id", -1);

        synchronized (teamLock) {
            if(teamTrackingId != -1) {
                SQLiteTripManager tm = (SQLiteTripManager)TripManager.getInstance();
                currentlyTrackingTeam = tm.getFullTeam(teamTrackingId, currentlyTrackingTeam);
            }
            else {
                currentlyTrackingTeam = null;
            }
        }
    }
	
	/**
	 * Loads the team lazily on first use and returns null when no id is stored; holding teamLock
	 * here is fine because Java monitors are reentrant and updateCurrentlyTrackingTeam takes the
	 * same lock.
	 */
	public static Team getCurrentlyTrackingTeam() {
		synchronized (teamLock) {
			if (currentlyTrackingTeam == null)
				updateCurrentlyTrackingTeam();

			return currentlyTrackingTeam;
		}
	}

    /**
     * An unchanged message is ignored; a new one is stored and sent right away on the caller's
     * thread, which may wait up to five seconds for a fresh fix, and toConfirmMessageSent makes
     * the outcome show as a toast.
     */
    public static void setLiveTrackingMessage(String liveTrackingMessage){
        if(!liveTrackingMessage.equals(currentLiveTrackingMessage)){
            toConfirmMessageSent = true;
            currentLiveTrackingMessage = liveTrackingMessage;
            sendLocationUpdate();
        }
    }

    public static String getLiveTrackingMessage(){
        return currentLiveTrackingMessage;
    }

    /**
     * True only when the type is exactly "SOS"; setSOS(false) resets it to null.
     */
    public static boolean isSOS(){
        return (currentMessageType != null && currentMessageType.equals("SOS"));
    }

    public static void setSOS(boolean sos){
        if(sos)
            currentMessageType = "SOS";
        else
            currentMessageType = null;
    }

	protected void setLastSentLocation(GpsFixData fix) {
		lastSentLocation = fix;
	}

    public GpsFixData getLastSentLocation() {
        return lastSentLocation;
    }

    /**
     * Applies a changed send interval: each running timer is cancelled and replaced, because a
     * cancelled Timer cannot be reused and a scheduled period cannot be changed; the send timer
     * restarts with delay 0, so an upload goes out at once.
     */
    public static void updateLocationInterval(){
        if(sendLocationTimer != null){ // if we are already sending location updates (as opposed to just getting them)
            sendLocationTimer.cancel();
            sendLocationTimer = new Timer();
            sendLocationTimer.schedule(new sendLocationTask(), 0, 1000L * getSendLocationInterval());
        }

        // The notification timer is recreated with the same fixed 60000 ms period.
        if(periodicNotificationUpdateTimer != null){
            periodicNotificationUpdateTimer.cancel();
            periodicNotificationUpdateTimer = new Timer();
            periodicNotificationUpdateTimer.scheduleAtFixedRate(new updateNotificationTask(), 60000, 60000);
        }
    }

    /**
     * Reads the period in seconds from a string preference, e.g. "30" gives 30 and a 30000 ms
     * period at the caller, while an absent value gives 60; the result is cached in
     * currentSendLocationInterval for the upload.
     */
    private static int getSendLocationInterval(){
        String sendInterval = prefs.getString("send_my_location_interval_in_secs", null);
        if(sendInterval != null)
            currentSendLocationInterval = Integer.valueOf(sendInterval);
        else
            currentSendLocationInterval = SEND_LOCATION_INTERVAL_DEFAULT;

        Log.i("TeamTrackingService", "currentSendLocationInterval: " + currentSendLocationInterval);
        return currentSendLocationInterval;
    }

    /**
     * Only the caller that flips the flag from false to true schedules timers, shows the
     * foreground notification, broadcasts the state change and toasts; if sending is not allowed,
     * the flag is cleared and the service stops itself.
     */
    private void startLocationUpdates() {
        if(canSendTeamTrackingUpdates()) {
            if (isSendingLocationUpdates.compareAndSet(false, true)){
                sendLocationTimer = new Timer();
                // Delay 0 sends the first update immediately, then every interval seconds, e.g. 60
                // gives 60000 ms between starts of runs.
                sendLocationTimer.schedule(new sendLocationTask(), 0, 1000L * getSendLocationInterval());

                periodicNotificationUpdateTimer = new Timer();
                // First refresh after one minute, then every minute at a fixed rate.
                periodicNotificationUpdateTimer.scheduleAtFixedRate(new updateNotificationTask(), 60000, 60000);

                // false shows the "no location sent" text; this call also promotes the service to
                // the foreground.
                showOrUpdateNotification(false);

                // Update the state
                Intent updateBottomDrawerButtonsIntent = new Intent("BROADCAST_ACTION_TEAM_TRACK_LOC_UPDATE_STATE_CHANGED");
                LocalBroadcastManager.getInstance(app).sendBroadcast(updateBottomDrawerButtonsIntent);

                // Toast needs a thread with a Looper, which runOnLooperEnabledThread provides.
                runOnLooperEnabledThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(app.getApplicationContext(), R.string.team_location_updates_started,
                                       Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            // If we cannot update just confirm preferences
            prefs.edit().putBoolean("allow_sending_my_location", false).commit();
            stopSelf();
        }
    }

    /**
     * Timers are cancelled unconditionally, but notification removal, broadcast and toast happen
     * only when sending was on, so a call while idle is silent.
     */
    private void stopLocationUpdates() {
        if (sendLocationTimer != null) {
            sendLocationTimer.cancel();
            sendLocationTimer = null;
        }

        if(periodicNotificationUpdateTimer != null) {
            periodicNotificationUpdateTimer.cancel();
            periodicNotificationUpdateTimer = null;
        }

        if(isSendingLocationUpdates.compareAndSet(true, false)) {
            removeNotification();
            // Update the state
            Intent updateBottomDrawerButtonsIntent = new Intent("BROADCAST_ACTION_TEAM_TRACK_LOC_UPDATE_STATE_CHANGED");
            LocalBroadcastManager.getInstance(app).sendBroadcast(updateBottomDrawerButtonsIntent);

            runOnLooperEnabledThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(app.getApplicationContext(), R.string.team_location_updates_stopped,
                                   Toast.LENGTH_SHORT).show();
                    }
            });
        }
    }

    /**
     * Returns early when the service is not running, because startForeground needs the instance;
     * with lastSendSucceeded true the text uses a relative time at minute resolution, e.g. a send
     * three minutes ago gives "3 minutes ago" in English.
     */
    private static void showOrUpdateNotification(boolean lastSendSucceeded) {
        final TeamTrackingService service = instance;
        if (service == null)
            return;

        NotificationCompat.Builder mBuilder =  NotificationHelper.getInstance(app).getNetificationBuilder("team_tracking");

        mBuilder.setSmallIcon(R.drawable.ic_stat_team).setContentTitle(app.getString(R.string.send_location_updates_on));

        String relativeTimestamp = null;

        if (!lastSendSucceeded)
            mBuilder.setContentText(app.getText(R.string.no_location_has_been_sent));
        else
        {
            relativeTimestamp = DateUtils.getRelativeTimeSpanString(lastSentLocationTimestamp, System.currentTimeMillis(), 60000).toString();
            mBuilder.setContentText(app.getString(R.string.location_last_sent_at) + " " + relativeTimestamp + ".");
        }

        // Creates an explicit intent for the main activity of the app
        Context mainAppContext = app.getApplicationContext();
        // Tapping the notification opens the main activity with the navigation drawer requested.
        Intent resultIntent = new Intent(mainAppContext, app.getMainActivityClass());
        resultIntent.putExtra("EXTRA_SHOULD_SHOW_NAV_DRAWER_BOOL", true);

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        mainAppContext,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

        mBuilder.setContentIntent(resultPendingIntent);

        // Stop intent
        Intent stopIntent = new Intent(mainAppContext, TeamTrackingService.class);
        stopIntent.setAction(ACTION_STOP); //A string containing the action name
        // FLAG_CANCEL_CURRENT replaces any earlier stop PendingIntent; the ACTION_STOP intent
        // reaches onStartCommand.
        PendingIntent pendingStopIntent = PendingIntent.getService(service, 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.addAction(R.drawable.ic_stat_av_stop, service.getString(R.string.stop), pendingStopIntent);

        // Show the notification and keep the service in the foreground
        service.startForeground(Constants.NotificationID.NOTIFICATION_SEND_LOCATION_UPDATES, mBuilder.build());
    }

    /**
     * stopForeground(true) also removes the notification.
     */
    private void removeNotification() {
        // remove the notification, which was turned foreground
        stopForeground(true);
    }

    public static boolean isSendingLocationUpdates(){
        return isSendingLocationUpdates.get();
    }

    /**
     * Only the first caller starts polling; the flag is persisted so restoreState can resume it,
     * and the first poll runs immediately.
     */
    public static void startGetLocations() {
        if (isGettingLocationUpdates.compareAndSet(false, true)){
            // Save the state
            prefs.edit().putBoolean("getting_team_locs_enabled", true).commit();

            getLocationsTimer = new Timer();
            // GET_LOCATIONS_INTERVAL * 1000 is int arithmetic: 60 * 1000 = 60000 ms.
            getLocationsTimer.schedule(new getLocationsTask(), 0, GET_LOCATIONS_INTERVAL * 1000);
        }
    }

    public static void stopGetLocations() {
        if (isGettingLocationUpdates.get()){
            // Save the state
            prefs.edit().putBoolean("getting_team_locs_enabled", false).commit();

            // The timer is cancelled but kept; startGetLocations always creates a new Timer, since
            // a cancelled one cannot be reused.
            if (getLocationsTimer != null)
                getLocationsTimer.cancel();

            isGettingLocationUpdates.set(false);
        }
    }

    /**
     * Runs on the send timer's thread or on the setLiveTrackingMessage caller: check permission,
     * apply the background timeout, pick a fix no older than five seconds, flag repeats, read the
     * battery, then start the asynchronous upload whose callbacks update the last-sent state and
     * notification.
     */
    private static void sendLocationUpdate() {

       // Losing permission disables sending persistently and stops the service, whose onDestroy
       // cancels this timer.
       if(!canSendTeamTrackingUpdates()) {

       	    // If we can't send live tracking updates anymore, stop sending them
            // Save the state
            prefs.edit().putBoolean("allow_sending_my_location", false).commit();
            if(instance != null)
                instance.stopSelf();

			return;
		}

        // If the app has been in the background longer than the user-selected timeout,
        // switch to the most power saving location track mode and skip this update.
        if (!WelvavexBaseApplication.isRunningInForeground())
        {
            // The start of the background period is recorded on the first update after the app
            // leaves the foreground.
            if (backgroundTimestamp == -1)
                backgroundTimestamp = System.currentTimeMillis();

            // -1 means no timeout and updates continue in the background; e.g. 300 stops sending
            // once more than 300000 ms have passed since backgroundTimestamp, and every later tick
            // returns here until the app is back in the foreground.
            int backgroundTimeout = prefs.getInt("background_timeout_in_secs", -1);
            if (backgroundTimeout != -1)
            {
                if (System.currentTimeMillis() - backgroundTimestamp > backgroundTimeout * 1000L)
                {
                    OutdoorsApplication.trySwitchingToTheMostPowerSavingLocationTrackMode();
                    return;
                }
            }
        }
        else
            backgroundTimestamp = -1;

        // The location manager's last good position is tried first and dropped if its system
        // timestamp is over 5000 ms old, e.g. 7000 ms elapsed discards it.
        GpsFixData fix = WelvavexBaseApplication.getLocationManager().getLastGoodPosition();

        if (fix != null)
        {
            long elapsed = System.currentTimeMillis() - fix.getSystemTimestamp();
            if (elapsed > MAX_GOOD_FIX_AGE)
                fix = null;
        }

        if (fix == null) {
            // wait up to 5 seconds for a fresh fix from the listener
            GpsFixData cached = lastKnownLocation;
            if (cached != null && System.currentTimeMillis() - cached.getSystemTimestamp() > MAX_GOOD_FIX_AGE)
                lastKnownLocation = null;
            long start = System.currentTimeMillis();
            // Waits in 500 ms slices, woken early by positionChanged, and gives up after 5000 ms;
            // the timeout means a notify sent before the wait begins costs at most half a second.
            while (lastKnownLocation == null) {
                try {
                    synchronized (barrier) {
                        barrier.wait(500);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                long elapsed = System.currentTimeMillis() - start;
                if (elapsed >= 5000) {
                    break;
                }
            }

            fix = lastKnownLocation;

            if (fix != null)
            {
                // Consumed so the next update cannot reuse this listener fix.
                lastKnownLocation = null;
            }
        }

        // Still can't get the fix and have nothing to send: do nothing
        if (fix == null) {
        	return;
        }
        
        // Emulator or mock-location use is reported to the server along with the fix.
        boolean deviceInMockLocationMode = WelvavexBaseApplication.isEmulator() || AndroidLocationManager.isUsingMockLocations(app);

        // Check whether the fix repeats the last sent one
        boolean fixFrozen = checkFixRepetation(fix);
        
        // Get current battery level 
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // A null receiver reads the sticky ACTION_BATTERY_CHANGED intent without registering
        // anything.
        Intent batteryStatus = app.registerReceiver(null, ifilter);

        if (batteryStatus != null)
            lastBatteryStatus = batteryStatus;

        double batteryLevel = lastBatteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        double batteryScale = lastBatteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

        // Doubles avoid integer division, e.g. level 45 on scale 100 gives 45.0.
        double percentCharged = batteryLevel / batteryScale * 100;

        Debug.debugWrite("TTM::Sending team tracking fix: " + fix);

        final GpsFixData finalFix = fix;

        // Shared state changes only after the server accepts the upload, so a failure leaves
        // lastSentLocation as it was and the next fix is compared against the last accepted one.
        UpdateLiveTrackingInfo method = new UpdateLiveTrackingInfo(new RestAPISuccessFailureListener() {
            @Override
            public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
                lastSentLocation = finalFix;
                lastSentLocationTimestamp = System.currentTimeMillis();
                // Only the first callback after a message change toasts; clearing the flag keeps
                // later periodic sends silent.
                if(toConfirmMessageSent) {
                    toConfirmMessageSent = false;
                    runOnLooperEnabledThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(app.getApplicationContext(), R.string.message_sent, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // Refreshes the notification with the new send time.
                showOrUpdateNotification(true);
            }

            @Override
            public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception e) {
                // Failure leaves the notification showing the previous successful time.
                if(toConfirmMessageSent) {
                    toConfirmMessageSent = false;
                    runOnLooperEnabledThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(app.getApplicationContext(), R.string.error_sending_message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }, fix, fixFrozen, deviceInMockLocationMode, currentLiveTrackingMessage, currentMessageType, percentCharged, currentSendLocationInterval);

        method.execute();
    }

    private static boolean checkFixRepetation(GpsFixData fix) {
        // False when either fix is null; otherwise true when the GPS timestamps match, or when
        // latitude, longitude and quality are all exactly equal.
        return (lastSentLocation == null || fix == null) ? false :  lastSentLocation.getTimestamp() == fix.getTimestamp() ||
                (lastSentLocation.getLatitude() == fix.getLatitude() &&
                lastSentLocation.getLongitude() == fix.getLongitude() &&
                lastSentLocation.getQuality() == fix.getQuality());
    }

    /**
     * Run the passed runnable on the looper enabled thread
     * @param runnable
     */
    private static void runOnLooperEnabledThread(final Runnable runnable) {
        // If we are on the Looper-Enabled thread, just call the runnable.
        //
        if (Looper.myLooper() != null) {
            // Any thread with a prepared Looper runs the runnable inline, not only the main
            // thread.
            runnable.run();
        }
        else {

            // Otherwise, create a new thread with its own Looper to run the runnable.
            //
            new Thread() {

                public void run() {
                    // The new thread prepares its own Looper, posts one message to itself and
                    // starts looping; the handler runs the runnable for that message.
                    Looper.prepare();

                    // sending this dummy message to the Looper-enabled thread will cause the
                    // Looper-enabled thread to call handleMessage immediately, which will execute
                    // the runnable.
                    Handler continuation = new Handler(Looper.myLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            runnable.run();
                            return true;
                        }
                    });

                    // The message is queued before loop starts, so the first iteration handles it.
                    continuation.sendEmptyMessage(0);

                    Looper.loop();

                }
            }.start();
        }
    }

    @Override
    public void positionChanged(GpsFixData fix) {

        // Null and BAD_FIX are ignored so waiters wake only for usable fixes.
        if (fix != null && !fix.equals(GpsFixData.BAD_FIX)) {

            lastKnownLocation = fix;

            // notify wakes at most one thread waiting in sendLocationUpdate.
            synchronized (barrier) {
                barrier.notify();
            }
        }
    }


    @Override
    public void  gpsStatusChange(int t, long timeToFix) {

    }

    /**
     * Polls the tracked team's live locations each period; with no team it stops polling and
     * clears the persisted flag.
     */
    static class getLocationsTask extends TimerTask{

        @Override
        public void run() {
            // teamLock is held while the team is reloaded and the request is built and executed,
            // so the team cannot be cleared or replaced midway.
            synchronized (teamLock) {
                updateCurrentlyTrackingTeam();

                if (currentlyTrackingTeam != null) {
                    // Run the GetLiveTrackingInfo method
                    GetLiveTrackingInfo method = new GetLiveTrackingInfo(new RestAPISuccessFailureListener() {
                        @Override
                        public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
                            // The member list is refreshed only when the response reports new
                            // members, under the lock so the team is not swapped meanwhile.
                            if (((GetLiveTrackingInfo)method).hasNewMembers()) {
                                synchronized (teamLock) {
                                    AndroidOnlineTripManager.getInstance().updateUsersForTeam(currentlyTrackingTeam);
                                }
                            }

                            // Send broadcast that team tracking info was updated
                            Intent broadcastIntent = new Intent("com.welvavex.mobile.android.BROADCAST_ACTION_TEAM_TRACKING_UPDATED");
                            LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(broadcastIntent);
                        }

                        @Override
                        public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception e) {
                            // Send broadcast - stop Auto-refresh indicator
                            Intent stopSpinninAutoRefresh = new Intent("BROADCAST_ACTION_TEAM_TRACKING_UPDATE_FAILED");
                            LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(stopSpinninAutoRefresh);
                        }
                    }, currentlyTrackingTeam);

                    method.execute();
                } else {
                    // Cancels this task's own timer from inside its run, which Timer allows: this
                    // run finishes and no further runs occur.
                    stopGetLocations();
                }
            }
        }
    }

    /**
     * Each tick performs one send on the timer's thread, which may block up to five seconds
     * waiting for a fix; a Timer runs its tasks one at a time, so later ticks are delayed
     * meanwhile.
     */
    static class sendLocationTask extends TimerTask {
        @Override
        public void run() {
            TeamTrackingService.sendLocationUpdate();
        }
    }
    
    static class updateNotificationTask extends TimerTask {
        @Override
        public void run() {
            // A nonzero timestamp means at least one upload succeeded, choosing the "last sent"
            // text.
            TeamTrackingService.showOrUpdateNotification(lastSentLocationTimestamp != 0);
        }
    }
}
