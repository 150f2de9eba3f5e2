/*
 * Application-wide state for the outdoors GPS app. It builds the list of base map types and
 * overlays, and saves the chosen map type and layer in default shared preferences. It holds the
 * recording trip and at most one active navigator (point, route or track) in static fields. Each
 * start path calls stopNavigating first, so starting one kind of navigation stops the others and
 * releases their location track mode before the new navigator retains one and starts. Two
 * non-exported receivers registered in onCreate handle navigation broadcasts. The class also wraps
 * Facebook login, notifications, map pack access, and trip and social network sync, and leaves the
 * concrete activity classes to subclasses.
 */
package com.welvavex.mobile.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.welvavex.mobile.Application;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.map.WelvavexMapTileProvider;
import com.welvavex.mobile.android.map.WelvavexMapTileSource;
import com.welvavex.mobile.android.map.WelvavexMapType;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.android.tasks.FacebookConnectTask;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.outdoors.gpsapp.navigating.PointNavigator;
import com.welvavex.outdoors.gpsapp.navigating.RouteNavigator;
import com.welvavex.outdoors.gpsapp.navigating.TrackNavigator;
import com.welvavex.outdoors.gpsapp.restapi.GetSocialNetworkStatus;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Date;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osmdroid.tileprovider.MapTileProviderArray;

public abstract class OutdoorsApplication extends WelvavexBaseApplication {
    // Signature of the debug signing certificate
    private static final String DEBUG_KEY = "308201e53082014ea00302010202044e5eae84300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3131303833313231353832385a170d3431303832333231353832385a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d0030818902818100d2d0b4cbdf4b2f31bd6d0b9bcd323f6f682d9d9fc667dcae9880662b8abd237a4cd3188eb6324de08cac5199b9bca79904309b4a474ddc5cc58d24bc0c1a912bb384ab4ccef4c8ec288700a2f52adcf27e25df8310e7e122a908b6103388af9809e9fa2cb8dcb31182c990976275b830a38df2e372e5a6b9dd270779283a500b0203010001300d06092a864886f70d0101050500038181002bf0508cf701fcfcb07dbb3005c712197cdac2ae5e8d30b3aae88c3fa45a1637c9918955d5f9687ab0bc024ff0429eaae7733b9bb60d4bc6aff7eeb3e48c29ad99f92cce68408d8e69cd7867d8bf3cef0b08ccfede90b758ca1c3004c71748d4700425c80c65a279a6223fb0f319ac0db6f7a447a002f9c6866b9dc776fb6971";

    /**
     * Request code passed to the Facebook open request, so the login result that comes back to the
     * launching activity carries this code.
     */
    public static final int REQUEST_CODE_FACEBOOK = 1234;

    public boolean bloodInfoShown = false;

    /**
     * Registers the logout and navigation listeners after the base class setup.
     * setupBroadcastListeners checks each receiver field for null first, so calling it again does
     * not register a receiver twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        setupBroadcastListeners();
    }

    /**
     * Registers "track" as the resource for the "lap" key in ResourceManager.
     */
    @Override
    protected void initAppSpecifics() {
        ResourceManager.addResource("lap", "track");
    }

    /**
     * Rebuilds both lists from scratch, and clearing first keeps repeated calls from duplicating
     * entries. List order matters: getDefaultMapType and getDefaultMapLayer fall back to the first
     * element when their preferred id is missing, and every lookup by id returns the first match.
     */
    @Override
    public void initMaps() {
        availableMapTypes.clear();

        // The character codes used here include the 't' that getDefaultMapType and
        // getMapType(Context) fall back to.
        availableMapTypes.add(new WelvavexMapType(getString(R.string.map_type_topo),
                "Topo", 't',2, 18, 16, 25));
        availableMapTypes.add(new WelvavexMapType(getString(R.string.map_type_aerial),
                "Aerial", 'a',2, 19, 16));
        availableMapTypes.add(new WelvavexMapType(getString(R.string.map_type_hybrid),
                "Hybrid", 'h',2, 19, 17));
        availableMapTypes.add(new WelvavexMapType(getString(R.string.map_type_outdoors),
                "Outdoors", 'k',2, 19, 17));
        availableMapTypes.add(new WelvavexMapType(getString(R.string.map_type_street),
                "Streets", 's',2, 19, 5));
        availableMapTypes.add(new WelvavexMapType(getString(R.string.map_type_ocycle),
                "OpenCycleMap", 'c',2, 17, 12));
        availableMapOverlays.clear();
        // This entry carries the 'n' code that getDefaultMapLayer prefers and that
        // getMapLayer(Context) uses when no layer preference is saved.
        availableMapOverlays.add(new WelvavexMapType(getString(R.string.none),
                "", 'n',0, 0));
        availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_forest),
                "ForestRoads", 'z',9, 18));
        availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_public_land),
                "PublicLandOverlay", 'b',2, 20));
        availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_land_ownership),
                "Plat", 'u',9, 18));

        availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_lake_contours),
                "LakeContours", 'l',8, 20));
        availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_satellite),
                "WeatherIrSatellite", 'e',2, 20));
        availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_doppler),
                "WeatherDopplerRadar", 'd',2, 20));
        availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_doppler_ca),
                "WeatherCanadaDopplerRadar", 'q',2, 20));
        availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_otemp),
                "WeatherOceanTemperature", 'g',2, 20));
        availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_temp),
                "WeatherCurrentTemperature", 'f',2, 20));
        availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_wind),
                "WeatherCurrentWindSpeed", 'w',2, 20));
    }

    /**
     * Searches the overlays only, not the base map types, comparing server ids with equals.
     * Entries whose server id is null are skipped. Null is returned when nothing matches, which
     * includes a null serverId argument.
     */
    public WelvavexMapType getMapOverlayBySeverId(String serverId) {
        for (WelvavexMapType welvavexMapType : availableMapOverlays) {
            if (welvavexMapType.getServerId() != null && welvavexMapType.getServerId().equals(serverId)) {
                return welvavexMapType;
            }
        }

        return null;
    }

    /**
     * Subscribes to the logout local broadcast and registers two receivers for navigation
     * broadcasts. Each receiver field is assigned once and never cleared here, so the null checks
     * stop it from being registered twice.
     */
    protected void setupBroadcastListeners() {
        // Logout broadcasts arrive in broadcastReceived, which resets the guide trip before the
        // base class handles them.
        registerForLocalBroadcast("BROADCAST_ACTION_LOGOUT", 1);

        if (currentPointReachedReceiver == null) {
            currentPointReachedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The arrival toast and the waypoint save are independent: a broadcast may
                    // carry the previous label, the next label, both or neither.
                    if (intent.getExtras() != null) {
                        String previousPointLabel = intent.getExtras().
                                getString("extra_previous_point_label");
                        if (previousPointLabel != null) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.you_have_arrived_at) + " " + previousPointLabel, Toast.LENGTH_LONG).show();
                        }

                        String nextPointLabel = intent.getExtras().getString("extra_next_point_label");
                        String navigatorType = intent.getExtras().getString("EXTRA_NAVIGATOR_TYPE");
                        // The next point is saved as the current waypoint only for navigator types
                        // other than route and route point. A broadcast without a navigator type
                        // counts as a non-route type.
                        if (nextPointLabel != null && !"NAVIGATOR_TYPE_ROUTE".equals(navigatorType)
                                && !"NAVIGATOR_TYPE_ROUTE_POINT".equals(navigatorType)) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(OutdoorsApplication.this);
                            SharedPreferences.Editor editor = preferences.edit();
                            // The id is written as -1 because the broadcast carries only a label
                            // and coordinates. Coordinates are stored as microdegrees, so a
                            // latitude of 45.5 becomes 45500000, and the long cast truncates any
                            // fraction toward zero.
                            editor.putInt(getString(R.string.pref_cwp_id), -1);
                            editor.putString(getString(R.string.pref_cwp_name), nextPointLabel);
                            editor.putLong(getString(R.string.pref_cwp_lat),
                                    (long) (intent.getExtras().getDouble("extra_next_point_lat") * 1E6));
                            editor.putLong(getString(R.string.pref_cwp_long),
                                    (long) (intent.getExtras().getDouble("extra_next_point_lon") * 1E6));
                            // commit writes synchronously, so the waypoint is on disk before the
                            // receiver returns.
                            editor.commit();
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
            intentFilter.setPriority(1);
            // Not exported, so only broadcasts sent from within this app are delivered. Priority 1
            // sets this receiver's place among ordered-broadcast receivers for the same action.
            ContextCompat.registerReceiver(this, currentPointReachedReceiver, intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (navigationStoppedReceiver == null) {
            navigationStoppedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Clears every navigator and the stored waypoint, then asks the base class to
                    // switch to the most power-saving location track mode.
                    OutdoorsApplication.stopNavigating(OutdoorsApplication.this);
                    WelvavexBaseApplication.trySwitchingToTheMostPowerSavingLocationTrackMode();
                }
            };

            IntentFilter intentFilter = new IntentFilter("com.welvavex.mobile.android.NAVIGATION_FINISH");
            intentFilter.setPriority(1);
            ContextCompat.registerReceiver(this, navigationStoppedReceiver, intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
     }

    /**
     * On logout the guide trip is reset before the base class handles the same broadcast. Every
     * other action goes straight to the base class.
     */
    @Override
    protected void broadcastReceived(Context context, String intentString, Intent intent) {
        if ("BROADCAST_ACTION_LOGOUT".equals(intentString)) {
            resetGuideTrip();
            super.broadcastReceived(context, intentString, intent);
        } else {
            super.broadcastReceived(context, intentString, intent);
        }
    }

    /**
     * A paused recording counts as not recording, and so does a missing recorder.
     */
    public boolean isRecording() {
        ActivityRecorder recorder = getActivityRecorder();
        return recorder != null && recorder.isRecording() && !recorder.isPaused();
    }

    /**
     * Returns the stored recording trip id narrowed to int. tripActive and checkSuspendedTrip
     * treat -1 as no trip being recorded.
     */
    private int getTripId() {
        return (int) ConfigurationManager.currentlyRecordingTripId.get();
    }

    /**
     * Requires both a stored trip id and a trip held in memory. A stored id without a loaded trip
     * is the suspended case that checkSuspendedTrip detects.
     */
    public boolean tripActive() {
        return getTripId() != -1 && getRecordingTrip() != null;
    }

    /**
     * Static, so one flag is shared by all instances. checkSuspendedTrip sets it, and closeTrip
     * and continueActiveTrip clear it.
     */
    private static boolean tripWasSuspended = false;

    /**
     * Only runs its check when no trip is held in memory. It then flags a suspended trip if the
     * configuration still stores a recording trip id. When a trip is in memory, the flag keeps its
     * previous value.
     */
    @Override
    protected void checkSuspendedTrip() {
        if (recordingTrip == null) {
            tripWasSuspended = getTripId() != -1;
        }
    }

    public boolean tripWasSuspended() {
        return tripWasSuspended;
    }

    public static final int SHOW_STATS = 44;

    private BroadcastReceiver currentPointReachedReceiver;
    private BroadcastReceiver navigationStoppedReceiver;

    /**
     * Turns the caller's intent, changed in place, into a launcher-style MAIN intent. Its flags
     * clear activities above the target and keep it out of history and recents. The intent is
     * wrapped in an immutable PendingIntent and posted with the title from labelResId. Posting
     * again with an id that is already shown replaces that notification.
     */
    public void showNotification(int id, String tag, Intent intent, int labelResId, int resId, int unused) {
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // The tag selects the builder that NotificationHelper returns.
        NotificationCompat.Builder builder = NotificationHelper.getInstance(this).getNetificationBuilder(tag);

        builder.setSmallIcon(resId)
        .setTicker(getString(R.string.app_name))
        .setContentTitle(getString(labelResId))
        .setContentIntent(pendingIntent);

        notificationManager.notify(id, builder.build());
    }

    /**
     * Same launch setup as the overload above, but with a literal title and body text taken from
     * textResId.
     */
    public void showNotification(int id, String tag, Intent intent, String title, int textResId, int resId, int unused) {
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = NotificationHelper.getInstance(this).getNetificationBuilder(tag);

        builder.setSmallIcon(resId)
        .setTicker(getString(R.string.app_name))
        .setContentTitle(title)
        .setContentText(getString(textResId))
        .setContentIntent(pendingIntent);

        notificationManager.notify(id, builder.build());
    }

    /**
     * Checks if user is already logged in to facebook
     *
     * @return user's login status
     */
    public boolean isLoggedInToFacebook() {
        // Falls back to the cached token when no session is active. The cache lookup can still
        // give null.
        Session session = Session.getActiveSession();
        if (session == null) {
            session = Session.openActiveSessionFromCache(this);
        }

        // With no session, tokenValid stays true, but the session null check in the return still
        // makes the result false.
        boolean tokenValid = true;
        if (session != null) {
            Date expiration = session.getExpirationDate();
            // The token passes until one full day after its expiration date. A token that expired
            // 12 hours ago passes; one that expired 25 hours ago does not.
            tokenValid = !expiration.before(new Date(System.currentTimeMillis() - DateTime.daysToMilliseconds(1)));
        }

        // All four conditions must hold, and the Facebook setup flag in ConfigurationManager is
        // checked first.
        return ConfigurationManager.facebookSetup.get() && session != null && tokenValid && session.isOpened();
    }

    /**
     * Uses the same active-then-cached lookup as isLoggedInToFacebook. It returns only an opened
     * session and ignores expiration and the setup flag.
     */
    public Session getFacebookSession() {
        Session session = Session.getActiveSession();
        if (session == null) {
            session = Session.openActiveSessionFromCache(this);
        }

        if (session == null || !session.isOpened()) {
            return null;
        }

        return session;
    }

    /**
     * Logs a user into facebook
     */
    public void loginToFacebook(final Activity activity) {
        // A new session replaces any active one. It is built with the app id from
        // getFacebookAppId, which subclasses can override.
        Session session = new Session.Builder(this).setApplicationId(getFacebookAppId()).build();
        Session.setActiveSession(session);

        // Opens the session with publish permission. The login result comes back to the given
        // activity under REQUEST_CODE_FACEBOOK.
        session.openForPublish(new Session.OpenRequest(activity).
                setRequestCode(REQUEST_CODE_FACEBOOK).setPermissions("publish_actions").
                setCallback(new Session.StatusCallback() {

                    @Override
                    public void call(final Session session, SessionState state, Exception exception) {
                        if (session != null) {
                            final String token = session.getAccessToken();
                            // Only a non-empty token triggers the lookup of the signed-in user.
                            // That user's id and the session token are then handed to
                            // FacebookConnectTask.
                            if (token.length() > 0) {

                                Request.newMeRequest(session, new Request.GraphUserCallback() {
                                    @Override
                                    public void onCompleted(GraphUser graphUser, Response response) {
                                        // display facebook errors if any
                                        if (response.getError() != null) {
                                            // A Graph error is shown as a toast, and
                                            // FacebookConnectTask is not run.
                                            Toast.makeText(activity, response.getError().getErrorMessage(), Toast.LENGTH_LONG).show();
                                        } else {
                                            new FacebookConnectTask(activity, OutdoorsApplication.this).
                                                    execute(new String[] {graphUser.getId(), session.getAccessToken()});
                                        }
                                    }
                                }).executeAsync();
                            }
                        }
                    }
                }));
    }

    /**
     * Removes the notification posted under this id by either showNotification overload.
     */
    public void clearNotification(int id) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * Copy-on-write lists let readers iterate while initMaps clears and refills them, without a
     * ConcurrentModificationException. Each iterator sees a snapshot taken when it was created.
     */
    protected CopyOnWriteArrayList<WelvavexMapType> availableMapTypes = new CopyOnWriteArrayList<WelvavexMapType>();
    protected CopyOnWriteArrayList<WelvavexMapType> availableMapOverlays = new CopyOnWriteArrayList<WelvavexMapType>();

    /**
     * Returns the live list rather than a copy, so a caller's changes affect every lookup in this
     * class.
     */
    public CopyOnWriteArrayList<WelvavexMapType> getAvailableMapTypes() {
         return availableMapTypes;
    }

    public CopyOnWriteArrayList<WelvavexMapType> getAvailableMapOverlays() {
        return availableMapOverlays;
    }

    /**
     * Get default map type.
     *
     * @return {@link WelvavexMapType} object which matches default one or first one if none match.
     */
    public WelvavexMapType getDefaultMapType() {
        // Prefers the 't' entry, otherwise takes the first type. It returns null only when the
        // list is empty, as before initMaps has run.
        for (WelvavexMapType mapType : availableMapTypes) {
            if (mapType.getId() == 't') {
                return mapType;
            }
        }

        if (availableMapTypes.size() > 0) {
            return availableMapTypes.get(0);
        } else {
            return null;
        }
    }

    /**
     * Searches the base types first, then the overlays, and returns the first name whose id
     * matches. The 'u' and 'b' fallbacks apply only when no listed entry has those ids. Any other
     * unknown id is returned as itself, so 'x' gives "x".
     */
    public String getMapTypeNameUserFriendly(char type) {
        for (WelvavexMapType mapType : availableMapTypes) {
            if (mapType != null && type == mapType.getId()) {
                return mapType.getName();
            }
        }

        for (WelvavexMapType mapType : availableMapOverlays) {
            if (mapType != null && type == mapType.getId()) {
                return mapType.getName();
            }
        }

        if (type == 'u') {
            return getString(R.string.map_layer_land_ownership);
        } else if (type == 'b') {
            return getString(R.string.map_layer_public_land);
        } else {
            return Character.toString(type);
        }
    }

    /**
     * Get map type for specified type id. If none found then returns null
     *
     * @param type map type id
     * @return {@link WelvavexMapType} for specified id if found. Otherwise returns NULL.
     */
    public WelvavexMapType getMapType(char type) {
        // Only base map types are searched, so an overlay id such as 'n' gives null here and needs
        // getMapLayer.
        for (WelvavexMapType mapType : availableMapTypes) {
            if (mapType.getId() == type) {
                return mapType;
            }
        }
        return null;
    }

    /**
     * Get current map type based off what's set in preferences.
     *
     * @param context Context
     * @return {@link WelvavexMapType} object which matches current map type or null if none matches.
     */
    public WelvavexMapType getMapType(Context context) {
        // Preferences are read through the application itself. With nothing saved the default is
        // "t", and only the first character of the stored string is used.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String mapTypeString = preferences.getString(getString(R.string.pref_map_type), String.valueOf('t'));

        return getMapType(mapTypeString.charAt(0));
    }

    /**
     * Set current map type.
     *
     * @param type    {@link WelvavexMapType} object.
     * @param context Context
     * @return Always true.
     */
    public boolean setMapType(WelvavexMapType type, Context context) {
        // Stores the object's id, so a later getMapType(Context) resolves to whichever list entry
        // first has that id.
        return setMapType(type.getId(), context);
    }

    /**
     * Set current map type.
     *
     * @param type    map type id
     * @param context context to be used to save setting
     * @return Always true.
     */
    public boolean setMapType(char type, Context context) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // an immediate getMapType(Context) already sees the new id. The id is not checked against
        // availableMapTypes, and an id with no entry makes getMapType(Context) return null.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getString(R.string.pref_map_type), String.valueOf(type));
        editor.apply();
        return true;
    }

    /**
     * Get default map overlay.
     *
     * @return {@link WelvavexMapType} object which matches default one or first one if none match.
     */
    public WelvavexMapType getDefaultMapLayer() {
        // Prefers the 'n' overlay, otherwise takes the first overlay. It returns null if initMaps
        // has not filled the list.
        for (WelvavexMapType mapTypeOverlay : availableMapOverlays) {
            if (mapTypeOverlay.getId() == 'n') {
                return mapTypeOverlay;
            }
        }

        if (availableMapOverlays.size() > 0) {
            return availableMapOverlays.get(0);
        } else {
            return null;
        }
    }

    /**
     * Get map overlay for specified type id. If none found then returns null
     *
     * @param type map layer id
     * @return {@link WelvavexMapType} for specified id if found. Otherwise returns NULL.
     */
    public WelvavexMapType getMapLayer(char type) {
        // Searches the overlays only, so base type ids such as 't' give null here.
        for (WelvavexMapType mapTypeOverlay : availableMapOverlays) {
            if (mapTypeOverlay.getId() == type) {
                return mapTypeOverlay;
            }
        }
        return null;
    }

    /**
     * Get current map layer based off what's set in preferences.
     *
     * @param context Context
     * @return {@link WelvavexMapType} object which matches current map layer or null if none matches.
     */
    public WelvavexMapType getMapLayer(Context context) {
        // Defaults to "n" when nothing is saved, the overlay counterpart of getMapType(Context).
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String mapOverlayString = preferences.getString(getString(R.string.pref_overlay_layer),
                String.valueOf('n'));

        return getMapLayer(mapOverlayString.charAt(0));
    }

    /**
     * Set current map layer.
     *
     * @param type    {@link WelvavexMapType} object.
     * @param context Context
     * @return Always true.
     */
    public boolean setMapLayer(WelvavexMapType type, Context context) {
        return setMapLayer(type.getId(), context);
    }

    /**
     * Set current map layer.
     *
     * @param type    map layer id
     * @param context context to be used to save setting
     * @return Always true.
     */
    public boolean setMapLayer(char type, Context context) {
        // Same background apply as setMapType, under the overlay preference key, and the id is
        // likewise not checked.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getString(R.string.pref_overlay_layer), String.valueOf(type));
        editor.apply();
        return true;
    }

    /**
     * Closes the recording trip in a fixed order. It marks the trip inactive, detaches it from the
     * application and AndroidOnlineTripManager under its write lock, and releases the recorder's
     * track mode. It then resets the suspended flag and the trip field values and tells local
     * listeners the trip closed. With no trip or recorder, only the resets and the broadcast run.
     */
    public void closeTrip() {
        if (recordingTrip != null) {
            recordingTrip.setActive(false);

            recordingTrip.writeLock();
            Trip trip = null;
            try {
                // The local variable keeps a reference to the trip, so the lock taken on it can
                // still be released after the field is set to null.
                trip = recordingTrip;
                recordingTrip = null;

                AndroidOnlineTripManager.getInstance().setRecordingTrip(null);
            } finally {
                trip.writeUnlock();
            }
        }

        if (activityRecorder != null) {
            // Gives back the track mode this recorder held before the recorder is dropped.
            getLocationManager().releaseTrackMode(1, activityRecorder);
            activityRecorder = null;
        }

        tripWasSuspended = false;

        TripFieldManager.resetAllValues();

        Intent intent = new Intent("BROADCAST_ACTION_RECORDING_TRIP_CLOSED");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Only clears the suspended flag; the trip itself is left as it is.
     */
    public void continueActiveTrip() {
        tripWasSuspended = false;
    }

    /**
     * The base class installs the recorder first. Then, if a guide trip is active, the new
     * recorder starts a race against it right away.
     */
    @Override
    public void setActivityRecorder(ActivityRecorder recorder) {
        super.setActivityRecorder(recorder);

        if (guideTripActive()) {
            recorder.startRace(guideTrip, false);
        }
    }

    /**
     * At most one of these three is non-null at a time, because every path that assigns one calls
     * stopNavigating first. They are static, so they outlive individual activities.
     */
    private static PointNavigator pointNavigator;
    private static RouteNavigator routeNavigator;
    private static TrackNavigator trackNavigator;

    /**
     * Stops the track navigator, then the route navigator, then the waypoint. Clearing the
     * waypoint also sets pointNavigator to null and triggers the power-saving switch, so the final
     * setNavigatingRoutePoint call finds nothing left to stop. The followed-track and
     * waypoint-name preferences are reset along the way.
     */
    public static void stopNavigating(Context context) {
        stopNavigatingTrack(context);
        stopNavigatingRoute();
        setCurrentWaypointLocation(context, null);
        setNavigatingRoutePoint(context, null);
    }

    public static boolean isNavigating() {
        return (isNavigatingToPoint() || isNavigatingRoute() || isNavigatingTrack());
    }

    /**
     * A null route point stops only the point navigator. A non-null one first stops all
     * navigation, then the new navigator retains a location track mode before it starts.
     */
    public static void setNavigatingRoutePoint(Context context, RoutePoint routePoint) {
        if (routePoint == null) {
            if (pointNavigator != null) {
                pointNavigator.stop();

                LocationManager locationManager = LocationManager.getActiveLocationManager();
                if (locationManager != null) {
                    locationManager.releaseLocationTrackMode(pointNavigator);
                }

                pointNavigator = null;
            }
        } else {
            stopNavigating(context);
            pointNavigator = new PointNavigator(context, routePoint);

            LocationManager locationManager = LocationManager.getActiveLocationManager();
            if (locationManager != null) {
                locationManager.retainLocationTrackMode(pointNavigator);
            }

            pointNavigator.start();
        }
    }

    public static boolean isNavigatingToPoint() {
        return pointNavigator != null;
    }

    /**
     * pointNavigator can target either a PointOfInterest or a RoutePoint. This returns the target
     * only when it is a PointOfInterest, otherwise null.
     */
    public static PointOfInterest getNavigatingPoint() {
        PointOfInterest result = null;
        if (pointNavigator != null) {
            Object object = pointNavigator.getCurrentlyNavigatedPoint();
            if (object instanceof PointOfInterest) {
                result = (PointOfInterest) object;
            }
        }

        return result;
    }

    /**
     * The point navigator takes precedence; the route navigator's current point is used only when
     * no point navigator exists. Track navigation is not covered here; see
     * getNavigatingTrackPoint.
     */
    public static RoutePoint getNavigatingRoutePoint() {
        RoutePoint result = null;
        if (pointNavigator != null) {
            Object object = pointNavigator.getCurrentlyNavigatedPoint();
            if (object instanceof RoutePoint) {
                result = (RoutePoint) object;
            }
        } else if (routeNavigator != null) {
            result = routeNavigator.getCurrentlyNavigatedPoint();
        }

        return result;
    }

    public static GpsPosition getNavigatingTrackPoint() {
        return trackNavigator != null ? trackNavigator.getCurrentlyNavigatedPoint() : null;
    }

    /**
     * A null route is ignored and leaves any current navigation running. navPointPosition is
     * passed on to RouteNavigator.start.
     */
    public static void startNavigatingRoute(Context context, Route route, boolean forward, int navPointPosition) {
        if (route != null) {
            stopNavigating(context);
            routeNavigator = new RouteNavigator(context, route, forward);

            LocationManager locationManager = LocationManager.getActiveLocationManager();
            if (locationManager != null) {
                locationManager.retainLocationTrackMode(routeNavigator);
            }

            routeNavigator.start(navPointPosition);
        }
    }

    /**
     * A null track is ignored and leaves current navigation running. Unlike setFollowedTrack,
     * nothing is saved to preferences, and navPointPosition is passed to start.
     */
    public static void startNavigatingTrack(Context context, Track track, boolean forward, int navPointPosition) {
        if (track != null) {
            stopNavigating(context);
            trackNavigator = new TrackNavigator(context, track, forward);

            LocationManager locationManager = LocationManager.getActiveLocationManager();
            if (locationManager != null) {
                locationManager.retainLocationTrackMode(trackNavigator);
            }

            trackNavigator.start(navPointPosition);
        }
    }

    public static Route getNavigatingRoute() {
        return routeNavigator != null ? routeNavigator.getRoute() : null;
    }

    /**
     * Stops the route navigator and releases its track mode before dropping it. Unlike
     * stopNavigatingTrack, it writes no preferences.
     */
    public static void stopNavigatingRoute() {
        if (routeNavigator != null) {
            routeNavigator.stop();
            LocationManager locationManager = LocationManager.getActiveLocationManager();
            if (locationManager != null) {
                locationManager.releaseLocationTrackMode(routeNavigator);
            }

            routeNavigator = null;
        }
    }

    /**
     * Does nothing when no route is being navigated, and the canMove checks below return false in
     * that case.
     */
    public static void moveToNextPointInRoute() {
        if (routeNavigator != null) {
            routeNavigator.moveToNext();
        }
    }

    public static void moveToPrevPointInRoute() {
        if (routeNavigator != null) {
            routeNavigator.moveToPrev();
        }
    }

    public static boolean canMoveToNextPointInRoute() {
        return routeNavigator != null ? routeNavigator.canMoveToNext() : false;
    }

    public static boolean canMoveToPrevPointInRoute() {
        return routeNavigator != null ? routeNavigator.canMoveToPrev() : false;
    }

    public static boolean isNavigatingRoute() {
        return routeNavigator != null;
    }

    /**
     * Saves the followed track, position and direction after stopNavigating, because
     * stopNavigating resets the followed-track id and position to -1 and would overwrite them. The
     * navigator is started with no position argument, so navPointPosition is only stored.
     */
    public static void setFollowedTrack(Context context, Track track, int navPointPosition,
                                        boolean gotoNavPointOnly, boolean forward) {
        if (track != null) {
            stopNavigating(context);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(context.getString(R.string.pref_followed_track_id), track.getId());
            editor.putInt(context.getString(R.string.pref_nav_point_pos), navPointPosition);
            editor.putBoolean(context.getString(R.string.pref_goto_navpoint_only), gotoNavPointOnly);
            editor.putBoolean(context.getString(R.string.pref_followed_track_forward), forward);
            editor.commit();

            LocationManager locationManager = LocationManager.getActiveLocationManager();

            if (trackNavigator != null) {
                trackNavigator.stop();
                if (locationManager != null) {
                    locationManager.releaseLocationTrackMode(trackNavigator);
                }
            }

            trackNavigator = new TrackNavigator(context, track, forward);
            if (locationManager != null) {
                locationManager.retainLocationTrackMode(trackNavigator);
            }
            trackNavigator.start();
        }
    }

    /**
     * Besides stopping any navigator, this always resets the followed-track id and position to -1
     * and clears the waypoint name, even when no track was being followed.
     */
    public static void stopNavigatingTrack(Context context) {
        if (trackNavigator != null) {
            trackNavigator.stop();
            LocationManager locationManager = LocationManager.getActiveLocationManager();
            if (locationManager != null) {
                locationManager.releaseLocationTrackMode(trackNavigator);
            }

            trackNavigator = null;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(context.getString(R.string.pref_followed_track_id), -1);
        editor.putInt(context.getString(R.string.pref_nav_point_pos), -1);
        editor.putString(context.getString(R.string.pref_cwp_name), null);
        editor.commit();
    }

    public static void moveToNextPointInTrack() {
        if (trackNavigator != null) {
            trackNavigator.moveToNext();
        }
    }

    public static void moveToPrevPointInTrack() {
        if (trackNavigator != null) {
            trackNavigator.moveToPrev();
        }
    }

    public static boolean canMoveToNextPointInTrack() {
        return trackNavigator != null ? trackNavigator.canMoveToNext() : false;
    }

    public static boolean canMoveToPrevPointInTrack() {
        return trackNavigator != null ? trackNavigator.canMoveToPrev() : false;
    }

    public static boolean isNavigatingTrack() {
        return trackNavigator != null;
    }

    /**
     * Reads the flag saved by setFollowedTrack, and gives false when none is saved.
     */
    public boolean isNavigatingToNavPoint() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean(getString(R.string.pref_goto_navpoint_only), false);
    }

    /**
     * A null object clears the waypoint. A PointOfInterest or User becomes the target, with type
     * "POI" or "USER". Any other object type is ignored. For a User, index 0 of the last known
     * location is used as latitude and index 1 as longitude.
     */
    public static void setCurrentWaypointLocation(Context context, Object object) {
        if (object == null) {
            setCurrentWaypointLocation(context, null, 0, 0, 0, null);

        } else if (object instanceof PointOfInterest) {
            PointOfInterest point = (PointOfInterest) object;
            setCurrentWaypointLocation(context, point.getName(), point.getId(), point.getLatitude(), point.getLongitude(),
                    "POI");

        } else if (object instanceof User) {
            User user = (User) object;
            setCurrentWaypointLocation(context, user.getName(), user.getId(),
                    user.getLastKnownLocation()[0], user.getLastKnownLocation()[1], "USER");
        }
    }

    /**
     * A null name clears the stored name and stops the point navigator. Otherwise all navigation
     * is stopped and the waypoint is saved in microdegrees, so a latitude of 10.25 becomes
     * 10250000. A new PointNavigator then aims at it.
     */
    public static void setCurrentWaypointLocation(Context context, String name, int id, double latitude, double longitude, String type) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        if (name == null) {
            editor.putString(context.getString(R.string.pref_cwp_name), null);

            if (pointNavigator != null) {
                pointNavigator.stop();
                LocationManager locationManager = LocationManager.getActiveLocationManager();
                if (locationManager != null) {
                    locationManager.releaseLocationTrackMode(pointNavigator);
                }

                pointNavigator = null;
                WelvavexBaseApplication.trySwitchingToTheMostPowerSavingLocationTrackMode();
            }
        } else {
            // stopNavigating commits its own resets through a separate editor. This editor commits
            // last, so the values written here win.
            stopNavigating(context);

            editor.putInt(context.getString(R.string.pref_cwp_id), id);
            editor.putString(context.getString(R.string.pref_cwp_name), name);
            editor.putString(context.getString(R.string.pref_cwp_type), type);
            editor.putLong(context.getString(R.string.pref_cwp_lat), (long) (latitude * 1E6));
            editor.putLong(context.getString(R.string.pref_cwp_long), (long) (longitude * 1E6));

            // The navigator targets a new PointOfInterest built from the coordinates, not the
            // original object, so a User target is followed at the position given at this call.
            PointOfInterest point = new PointOfInterest(latitude, longitude, 0.0F);
            point.setName(name);
            pointNavigator = new PointNavigator(context, point);

            LocationManager locationManager = LocationManager.getActiveLocationManager();
            if (locationManager != null) {
                locationManager.retainLocationTrackMode(pointNavigator);
            }

            pointNavigator.start();
        }

        editor.commit();
    }

    protected MapPackManager mapPackManager;
    private BroadcastReceiver mUnmountReceiver;

    /**
     * Registers the eject receiver once, then checks external storage again on every call.
     * Unmounted storage drops the manager, and a newly built manager is kept only if it reports
     * itself available. Callers therefore get null whenever map packs cannot be used.
     */
    public MapPackManager getMapPackManager() {
        if (mUnmountReceiver == null) {
            mUnmountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // When the sdcard storage gets ejected, reset mapPackManager
                    if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
                        Log.i(DEBUG_TAG, "Media ejected!");
                        // Only the reference is cleared; the next call to this method builds a new
                        // manager if storage is mounted again.
                        mapPackManager = null;
                    }
                }
            };
            IntentFilter ejectFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
            // Media broadcasts carry a file URI, so the filter must declare the file scheme for
            // the eject action to match.
            ejectFilter.addDataScheme("file");
            registerReceiver(mUnmountReceiver, ejectFilter);
        }

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mapPackManager = null;
        } else if (mapPackManager == null) {
            mapPackManager = new MapPackManager(getApplicationContext());
            if (!mapPackManager.isAvailable()) {
                mapPackManager = null;
            }
        }

        return mapPackManager;
    }

    /**
     * The tile source is built from WelvavexMapType's static default type, not from the saved
     * preference. The provider gets the given context, and the source gets the application
     * context.
     */
    public MapTileProviderArray getMapTileProvider(Context context) {
        WelvavexMapTileSource tileSource = new WelvavexMapTileSource(WelvavexMapType.getDefaultMapType(), getApplicationContext());
        return new WelvavexMapTileProvider(context, tileSource, true);
    }

    public String getDeviceId_2() {
        return Application.getPlatformProvider().getDeviceId();
    }

    /**
     * Skips starting TripSyncService while AndroidOnlineTripManager is saving a trip, and the
     * caller gets no signal that the sync was skipped.
     */
    public void syncTrips() {
        if (!AndroidOnlineTripManager.getInstance().isSavingTrip()) {
            Intent intent = new Intent(getApplicationContext(), TripSyncService.class);
            startService(intent);
        }
    }

    /**
     * Success and failure both mark social networks as updated, but only success sends the
     * completion local broadcast. A throwable from execute also marks them updated and is caught
     * without calling the listener.
     */
    public void syncSocialNetworks(final SuccessFailListener listener) {
        GetSocialNetworkStatus getSocialNetworkStatus = new GetSocialNetworkStatus(new RestAPISuccessFailureListener() {
            @Override
            public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
                setSocialNetworksUpdated();

                if (listener != null) {
                    listener.success(method);
                }

                Intent intent = new Intent("com.welvavex.mobile.android.synchronization.SOCIAL_NETWORK_SYNC_COMPLETED");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }

            @Override
            public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception exception) {
                setSocialNetworksUpdated();

                if (listener != null) {
                    // The listener receives only the exception's message, which may be null.
                    listener.failure(method, exception.getMessage());
                }
            }
        });

        try {
            getSocialNetworkStatus.execute();
        } catch (Throwable t) {
            setSocialNetworksUpdated();
        }
    }

    /**
     * Subclasses supply the concrete activity classes, so code that works with this base type can
     * target them.
     */
    public abstract Class getMainActivityClass();

    public abstract Class getTripReviewActivityClass();

    public abstract Class getMapActivityClass();

    public abstract Class getMapOverlayActivityClass();

    public abstract Class getMyTripsActivityClass();

    public abstract Class getSplashActivityClass();

    public abstract Class getMobileMapsActivityClass();

    public abstract Class getMessageViewActivityClass();

    public abstract Class getSettingsActivityClass();

    /**
     * Callback method that informs your Application that the In-App Purchase has been bought
     */
    public void productPurchased(int productId) {

    }

    /**
     * Compares the first signing certificate of the named package, as a character string, with
     * DEBUG_KEY. An unknown package name is rethrown as an unchecked RuntimeException.
     */
    public boolean isDebugBuild(String packageName) {
        PackageInfo pinfo;
        try {
            pinfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        String verifyKey = pinfo.signatures[0].toCharsString();
        return verifyKey.equals(DEBUG_KEY);
    }

    /**
     * Determines whether or not the user's phone is connected to a network (ie: WiFi, Data)
     *
     * @return <code>true</code> when the phone is connected to a network or data is turned on
     */
    public boolean isConnectedToNetwork() {
        // True when the Wi-Fi state is WIFI_STATE_ENABLED or the telephony data state is
        // DATA_CONNECTED; either one alone is enough.
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ||
                telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED;
    }

    /**
     * Builds a new vector of four fixed product identifiers on every call, so a caller's changes
     * do not affect later calls.
     */
    public Vector<String> getProductTypes() {
        Vector<String> productTypes = new Vector<String>();
        productTypes.add("BackpackerMagazinePremiumTrip");
        productTypes.add("BackpackerMagazineFeaturedPremiumTrip");
        productTypes.add("BackpackerMagazineTripPack");
        productTypes.add("BackpackerMagazineFeaturedTripPack");
        return productTypes;
    }

    /**
     * Only forwards to the base class.
     */
    @Override
    public void onLastActivityDestroy() {
        super.onLastActivityDestroy();
    }

    /**
     * Supplies the app id that loginToFacebook builds its session with; subclasses can override
     * it.
     */
    public String getFacebookAppId() {
        return "";
    }
}
