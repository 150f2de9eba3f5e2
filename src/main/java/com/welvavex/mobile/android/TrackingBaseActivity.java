/*
 * Provides the shared screen behaviour for tracking activities: marking waypoints, attaching
 * photo, video and audio media, starting, pausing and continuing track recording, and editing or
 * deleting POIs, routes and tracks. User actions launch prompts or capture activities. Their
 * results come back through onActivityResult, which writes to the recording or active trip, saves
 * it through TripManager and may start a background trip sync. State shared across these steps
 * lives in fields such as activePoi, activeTrip, activeTrack, photoUri and the pending-action
 * flags, and parts of it are saved to and restored from the instance-state bundle. The tool
 * fragment tagged toolfragment is told about changes through small forwarding methods. A jump
 * chosen in the jump dialog can wait in a handler until its login precondition is met.
 */
package com.welvavex.mobile.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.dialogs.ActionMenuDialogFragment;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.dialogs.DialogMediaPositionPrompt;
import com.welvavex.mobile.android.dialogs.DialogPositionPrompt;
import com.welvavex.mobile.android.dialogs.ForwardGeocodingDialog;
import com.welvavex.mobile.android.dialogs.InfoDialogFragment;
import com.welvavex.mobile.android.dialogs.ToolJumpDialog;
import com.welvavex.mobile.android.file.FileUtils;
import com.welvavex.mobile.android.fragment.OutdoorsFragment;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.inapp.SQLitePurchaseManager;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.map.overlays.PopupMapInfo;
import com.welvavex.mobile.android.media.GalleryActivity;
import com.welvavex.mobile.android.media.IMediaViewer;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.android.AndroidWeatherManager;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;
import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Base class for hunt, fish, and other tracking / GPS activities.
 *
 */
public abstract class TrackingBaseActivity
    extends OutdoorsBaseActivity
    implements IMediaViewer
{

    /**
     * Precondition values for a jump target, compared with == rather than masked. The jump handler
     * treats 1 as login, 1|2 = 3 as login plus social connection, and 8 as map caching. Any other
     * value, such as 9, jumps without a check.
     */
    protected static final int PRECONDITION_LOGIN = 1;
    protected static final int PRECONDITION_FACEBOOK_LOGIN = 2;
    protected static final int PRECONDITION_MAP_CACHING_ACCESS = 8;

    /**
     * Bundle key under which onSaveInstanceState parcels photoUri and onRestoreInstanceState reads
     * it back, so a pending camera or library request keeps its output Uri if the activity is
     * recreated.
     */
    private static final String URI = "com.welvavex.mobile.android.media.URI";

    // POI tracking variables
    protected PointOfInterest activePoi;
    /**
     * Trip that owns activePoi or activeTrack. It is resolved by setActivePoi and setActiveTrack
     * and used by the delete and edit results to save, store the revision number and sync. It is
     * cleared together with the POI or track.
     */
    protected Trip activeTrip;

    /**
     * Track acted on by the track delete and edit results; paired with its trip by setActiveTrack.
     */
    protected Track activeTrack;

    /**
     * Output Uri prepared before a camera or library request. The result handlers null it once the
     * photo is added or the capture is cancelled, and a null value makes those handlers skip their
     * work.
     */
    protected Uri photoUri;
    /**
     * Pending-action flags carried across an asynchronous trip prompt. They are set before
     * ensureActiveTrip and consumed (cleared, then acted on) by whichever path makes a trip
     * active: auto-create, or the continue or create result.
     */
    protected boolean shouldStartTracking = false;
    protected boolean shouldCreateWaypoint = false;
    /**
     * When true, a social-network sync broadcast reruns the full login and social connection check
     * instead of firing the pending jump.
     */
    protected boolean ensureFacebookConnectionOnLogin ;

    protected Bitmap currentMediaBitmap;
    /**
     * Holds a deferred jump until its precondition is met. Firing it sends one empty message, and
     * each firing site nulls it so the jump runs at most once per request.
     */
    private Handler toolPreconditionCheckHandler;

    /* Listener for trip sync events */
    protected CallbackHandler tripSyncHandler;

    /* Used for interacting with map related logic. For tracking certain things like poi details displayed on maps. */
    protected PopupMapInfo activePopupMapPoiInfo;
    protected PopupMapInfo activePopupMapRouteInfo;

    /**
     * Route targeted by the route delete and edit results; the edit result does nothing while this
     * or activeTrip is null.
     */
    protected Route selectedRoute;
    /**
     * Set by the track delete result so the next startTracking on a paused recorder starts
     * recording without the continue prompt; startTracking clears it again.
     */
    private boolean isCurrentTrackDeleted = false;
    /**
     * Moved marker that markerMoveSavePosition writes back into the recording trip in place of the
     * entry with the same id; it must be non-null when a camera-move marker edit runs.
     */
    protected PointOfInterest draggablePOI;
    /**
     * Defaults to true; when false, onPrepareDialog hides the edit button of the POI menu.
     */
    private boolean isMarkerMove = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Recreates a waypoint saved by storeWaypoint. restoreWaypoint removes its keys
        // afterwards, so the second call from onRestoreInstanceState finds no lat key and leaves
        // this POI alone.
        restoreWaypoint(savedInstanceState);

        // Registers the three actions that broadcastReceived handles besides those of the base
        // class.
        registerForLocalBroadcast("com.welvavex.mobile.android.login.LOGIN_COMPLETED");
        registerForLocalBroadcast("BROADCAST_TRIP_UPDATED");
        registerForLocalBroadcast("BROADCAST_ACTION_SDCARD_ACTIVATION_CHECKED");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered on every resume and removed on every pause, so sync callbacks only arrive
        // while the activity is in the foreground.
        registerSyncHandler();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        unregisterSyncHandler();
    }

    @Override
    protected void broadcastReceived(Context context, String action, Intent intent)
    {
        super.broadcastReceived(context, action, intent);

        // Purchases made before logging in are offered to the new account. Outside isTNPApp a
        // prompt asks first, and its result returns as DIALOG_ANONYMOUS_PURCHASE_MOVE_PROMPT in
        // onActivityResult. isTNPApp moves them without asking. Nothing happens when no anonymous
        // purchase exists.
        if ("com.welvavex.mobile.android.login.LOGIN_COMPLETED".equals(action))
        {
            if (SQLitePurchaseManager.getInstance().anonymousPurchaseExists())
            {
                if(!isTNPApp())
                {
                    // The isFinishing check keeps the prompt off an activity that is going away,
                    // and subclasses can veto it through showConnectPurchasesDialog.
                    if( !isFinishing() && showConnectPurchasesDialog())
                        showAlertDialog(Constants.Dialog.DIALOG_ANONYMOUS_PURCHASE_MOVE_PROMPT, R.string.connect_purchases, R.string.access_purchases_everywhere_msg, R.string.connect, R.string.skip);
                }
                else
                {
                    getPurchaseManager().moveAnonymousPurchasesToThisUser();
                }
            }
        }
        else if("com.welvavex.mobile.android.synchronization.SOCIAL_NETWORK_SYNC_COMPLETED".equals(action))
        {
            // Either restarts the login plus social check, or releases a jump waiting in
            // toolPreconditionCheckHandler once; nulling the handler stops a later broadcast from
            // jumping again.
            if( ensureFacebookConnectionOnLogin )
            {
                ensureValidLoginAndFacebookConnection();
            }
            else if ( toolPreconditionCheckHandler != null )
            {
                toolPreconditionCheckHandler.sendEmptyMessage(0);
                toolPreconditionCheckHandler = null;
            }
        }
        else if("BROADCAST_TRIP_UPDATED".equals(action))
        {
            // Update current trip, when trip is updated.
            final int tripId = intent.getIntExtra("EXTRA_TRIP_ID", -1);
            // Both extras default to -1 when absent, so a broadcast without a trip id matches only
            // an active trip whose own id is -1.
            long updatedTime = intent.getLongExtra("EXTRA_UPDATE_TIME", -1);
            if(activeTrip != null && activeTrip.getId() == tripId)
            {
                // Reload only when the stored copy changed after activeTrip was loaded; a matching
                // timestamp means this activity already holds the current data.
                if(activeTrip.getUpdateTimestamp() != updatedTime)   // Check if trip is loaded for same timestamp.
                {
                    // Reference comparison. The trip instance being recorded is never reloaded
                    // here; any other active trip is refilled in place by retrieveTrip.
                    if(WelvavexBaseApplication.getInstance().getRecordingTrip() != activeTrip)
                    {
                        ( (SQLiteTripManager) TripManager.getInstance() ).retrieveTrip(activeTrip, tripId, false, true);
                    }
                }
            }
        }
        else if( "BROADCAST_ACTION_SDCARD_ACTIVATION_CHECKED".equals( action ) )
        {
            // Showing login dialog when the op was not done on login activity.
            if( !isTNPApp() && !getLoginManager().isUserLoggedIn() )
            {
                // Restricted by the check above to logged-out users outside isTNPApp; subclasses
                // can suppress it through showLoginDialog.
                if( showLoginDialog() )
                    promptLoginRegister(R.string.login_dmb_msg);
            }
        }
    }

    /**
     * Hook for subclasses: returning false suppresses the login prompt after the SD card
     * activation broadcast. The default allows it.
     */
    protected boolean showLoginDialog()
    {
        return true;
    }

    /**
     * Hook for subclasses: returning false suppresses the connect-purchases prompt after login.
     * The default allows it.
     */
    protected boolean showConnectPurchasesDialog()
    {
        return true;
    }

    /**
     * Register's for the trip sync.
     */
    protected void registerSyncHandler()
    {
        // The handler is built once and reused until unregisterSyncHandler nulls it. Its callback
        // may arrive on a sync thread, so it posts tripSyncFinished to the UI thread, and it
        // returns true to report the event as handled.
        if( tripSyncHandler == null )
        {
            tripSyncHandler = new CallbackHandler()
            {
                @Override
                public boolean callbackAction(final Object src, final String action)
                {
                    runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            tripSyncFinished(src, action);
                        }
                    });
                    return true;
                }
            };
        }
        TripSyncService.registerListener(tripSyncHandler);
    }

    /**
     * Unregister' for the sync complete call back.
     */
    protected void unregisterSyncHandler()
    {
        if( tripSyncHandler != null )
        {
            TripSyncService.removeListner(tripSyncHandler);
            // Nulling it makes the next registerSyncHandler build a fresh handler.
            tripSyncHandler = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Requests two garbage collections with finalization in between before the normal
        // teardown. These calls are hints the VM may ignore, and they change no state in this
        // class.
        System.gc();
        System.runFinalization();
        System.gc();
        super.onDestroy();
    }

    /**
     * Displays action menu according to the tripOrNestedObject parameter types.
     *
     * <pre>
     *     <h2> Trip Or Nested Object can be following - </h2>
     *     <ul>
     *         <li>Trip </li>
     *         <li>Marker </li>
     *         <li>Media objects [ Photo / Video / Audio ] </li>
     *         <li>Route </li>
     *         <li>Track </li>
     *     </ul>
     *
     * </pre>
     * @param tripOrNestedObject can be Any Object among Trip / Marker / Route / Media / Track.
     * @param render It is Additional Rendering info such as HItTarget which changes action according to the target render position selected.
     * @param latLngLong Additional Rendering info such as HitLocation to show actions on it.
     */
    protected void showActionMenuForTripOrNestedObject(Object tripOrNestedObject, Object render, Object latLngLong)
    {
        // Removing any fragment already tagged as the dialog in the same transaction keeps at most
        // one such dialog on screen.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(Constants.Fragment.Tag.dialog);
        if (prev != null)
        {
            ft.remove(prev);
        }
        final ActionMenuDialogFragment actionMenuFragment = ActionMenuDialogFragment.newInstance();

        actionMenuFragment.setTripOrNestedObject(tripOrNestedObject);
        actionMenuFragment.setChildObjects(render, latLngLong);
        // A waypoint go-to refreshes the tool through onWaypointUpdated, whereas every route and
        // track go-to variant finishes this activity.
        actionMenuFragment.setRoutePointActionSelectedListener( new ActionMenuDialogFragment.RoutePointActionSelectedListener()
        {
            @Override
            public void onGotoStarted(RoutePoint waypoint)
            {
               TrackingBaseActivity.this.onWaypointUpdated();
            }
        });

        actionMenuFragment.setRouteActionSelectedListener( new ActionMenuDialogFragment.RouteActionSelectedListener()
        {
            @Override
            public void onGotoNearestStarted(Route route)
            {
                finish();
            }

            @Override
            public void onGotoEndStarted(Route route)
            {
                finish();
            }

            @Override
            public void onGotoBeginningStarted(Route route)
            {
                finish();
            }
        });

        actionMenuFragment.setTrackActionSelectedListener( new ActionMenuDialogFragment.TrackActionSelectedListener()
        {
            @Override
            public void onGotoNearestStarted(Track track)
            {
                finish();
            }

            @Override
            public void onGotoEndStarted(Track track)
            {
                finish();
            }

            @Override
            public void onGotoBeginningStarted(Track track)
            {
                finish();
            }
        });

        // DialogFragment.show commits the transaction, which throws IllegalStateException after
        // state has been saved. In that case the menu is not shown, and the transaction, including
        // the removal, is dropped.
        if( !isInvokingOnSaveInstanceState() )
            actionMenuFragment.show(ft, Constants.Fragment.Tag.dialog);
    }

    /**
     * Shows the object info in a Dialog.
     *
     * @param tripOrNestedObject can be Any Object among Trip / Marker / Route / Media / Track.
     * @param render It is Additional Rendering info such as HItTarget which changes action according to the target render position selected.
     * @param renderInfoObject Additional Rendering info such as HitLocation to show actions on it.
     */
    protected void showTripOrNestedObjectInfoDialog(Object tripOrNestedObject, Object render, Object renderInfoObject)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(Constants.Fragment.Tag.dialog);
        if (prev != null)
        {
            ft.remove(prev);
        }
        // Unlike the action menu, the info dialog goes on the back stack, so Back pops the whole
        // transaction.
        ft.addToBackStack(null);

        // Create and show the dialog.
        InfoDialogFragment infoDialog = InfoDialogFragment.newInstance();
        infoDialog.setTripOrNestedObject(tripOrNestedObject);
        infoDialog.setChildObjects(render, renderInfoObject);
        if(! isInvokingOnSaveInstanceState() )
            infoDialog.show(ft, Constants.Fragment.Tag.dialog);
    }

    /**
     * Saves only the position fields of activePoi, under short keys kept apart from the poi- keys
     * written by storeCurrentEditablePoi. Mode is written only for a known precision mode, and
     * accuracy only when present; restoreWaypoint relies on the mode key to decide whether to
     * rebuild a PrecisionLocation.
     */
    protected void storeWaypoint(Bundle bundle)
    {
        if (activePoi != null)
        {
            bundle.putDouble("lat", activePoi.getLatitude());
            bundle.putDouble("long", activePoi.getLongitude());
            bundle.putFloat("alt", activePoi.getAltitude());
            bundle.putBoolean("altAvailable", activePoi.isAltitudeAvailable());
            bundle.putInt("saveFlags", activePoi.getSaveDirtyFlags());
            bundle.putInt("syncFlags", activePoi.getSyncDirtyFlags());

            PrecisionLocation pl = activePoi.getPrecisionLocation();
            if( null != pl && pl.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue() )
            {
                bundle.putInt("mode", pl.getMode());
                if(pl.hasAccuracy())
                {
                    bundle.putDouble("accuracy", pl.getAccuracy());
                }
            }
        }
    }

    /**
     * Rebuilds activePoi from the storeWaypoint keys when a lat key is present, letting
     * setActivePoi choose the owning trip. Bundle.getDouble returns 0.0 for a missing key, so a
     * saved mode without accuracy comes back with accuracy 0.0. All keys are removed afterwards,
     * so a later call on the same bundle does nothing.
     */
    public void restoreWaypoint(Bundle bundle)
    {

        if (bundle != null && bundle.containsKey("lat"))
        {
            setActivePoi(new PointOfInterest(bundle.getDouble("lat"), bundle.getDouble("long")), null, null);

            // altAvailable reads as false when absent, which leaves the altitude unset.
            if( bundle.getBoolean("altAvailable"))
            {
                activePoi.setAltitude(bundle.getFloat("alt"));
            }

            if( bundle.containsKey("mode") )
            {
                PrecisionLocation pl = new PrecisionLocation(activePoi.getLatitude(), activePoi.getLongitude(),
                        bundle.getInt("mode"), bundle.getDouble("accuracy"),true);
                activePoi.setPrecisionLocation(pl);
            }

            // Restoring the saved flags after the setters above means the final flags are exactly
            // those saved, whatever the setters did to them.
            activePoi.setSyncDirtyFlags(  bundle.getInt("syncFlags") );
            activePoi.setSaveDirtyFlags(  bundle.getInt("saveFlags") );

            bundle.remove("lat");
            bundle.remove("long");
            bundle.remove("syncFlags");
            bundle.remove("saveFlags");

            bundle.remove("mode");
            bundle.remove("accuracy");

            bundle.remove("altAvailable");
            bundle.remove("alt");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // get last saved PhotoURI
        photoUri = (Uri) savedInstanceState.get(URI);
        MediaManager.onRestoreActivityInstanceState(savedInstanceState);

        // Runs before restoreWaypoint. The onCreate call has usually already removed the waypoint
        // keys, so the poi- keys do the work here.
        restoreCurrentEditablePoi(savedInstanceState);
        restoreWaypoint(savedInstanceState);

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Writes the waypoint keys, the pending photo Uri, media manager state and the poi- keys;
        // onCreate and onRestoreInstanceState read them back in matching form.
        storeWaypoint(outState);

        // store current photo Uri
        outState.putParcelable(URI, photoUri);
        MediaManager.onSaveActivityInstanceState(outState);
        storeCurrentEditablePoi(outState);

        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the managed DIALOG_JUMP dialog, which onCreateDialog builds once, and logs an
     * analytics event. Any exception from either step is printed and swallowed, so the click
     * cannot crash the activity.
     */
    public void jumpClicked(View v)
    {
        try
        {
            showDialog(Constants.Dialog.DIALOG_JUMP);
            tracker.send(new HitBuilders.EventBuilder()
                    .setLabel("Jump Dialog")
                    .build());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param poi
     * @param trip
     * @param popup - It can be null.
     */
    public void setActivePoi(PointOfInterest poi, Trip trip, PopupMapInfo popup)
    {
        // An explicit trip wins. Otherwise activeTrip is kept only when it already contains this
        // POI's id. If not, the recording trip is taken when the POI is new (id -1) or found
        // there, and the guide trip only when the id is found there. Example: a POI with id 5
        // absent from activeTrip but present in the recording trip makes the recording trip
        // active. If no trip matches, activeTrip keeps its old value.
        activePoi = poi;
        if (trip != null)
            activeTrip = trip;
        else if (activeTrip == null || (poi != null && (activePoi.getId() == -1 || activeTrip.findPoiWithId(activePoi.getId()) == null)))
        {
            trip = WelvavexBaseApplication.getInstance().getRecordingTrip();
            if (trip != null && (activePoi.getId() == -1 || trip.findPoiWithId(activePoi.getId()) != null))
                activeTrip = trip;
            else
            {
                trip = WelvavexBaseApplication.getInstance().guideTrip();
                if (trip != null && activePoi.getId() != -1 && trip.findPoiWithId(activePoi.getId()) != null)
                    activeTrip = trip;
            }
        }

        // The popup is replaced even by null, so a later cleanActivePoi(true) dismisses only the
        // popup passed in the latest call.
        activePopupMapPoiInfo = popup;
    }

    /**
     * Clears the POI and its trip together. With hidePopup false the popup reference is kept, as
     * the position prompt result does after creating a waypoint.
     */
    protected void cleanActivePoi(boolean hidePopup)
    {
        if(hidePopup && activePopupMapPoiInfo != null)
        {
            activePopupMapPoiInfo.dismiss();
            activePopupMapPoiInfo = null;
        }
        activePoi   = null;
        activeTrip      = null;
    }

    /**
     * Resolves the owning trip in the same order as setActivePoi, matching by track id: explicit
     * trip, then activeTrip if it holds the track, then the recording trip, then the guide trip.
     */
    public void setActiveTrack(Track track, Trip trip)
    {
        activeTrack = track;
        if (trip != null)
            activeTrip = trip;
        else if (activeTrip == null || (track != null && (activeTrack.getId() == -1 || activeTrip.findTrackWithId(activeTrack.getId()) == null)))
        {
            trip = WelvavexBaseApplication.getInstance().getRecordingTrip();
            if (trip != null && (activeTrack.getId() == -1 || trip.findTrackWithId(activeTrack.getId()) != null))
                activeTrip = trip;
            else
            {
                trip = WelvavexBaseApplication.getInstance().guideTrip();
                if (trip != null && activeTrack.getId() != -1 && trip.findTrackWithId(activeTrack.getId()) != null)
                    activeTrip = trip;
            }
        }
    }

    protected void cleanActiveTrack()
    {
        activeTrack = null;
        activeTrip  = null;
    }

    /**
     * Saves the editable fields of activePoi under poi- keys, including the id, so a POI already
     * in the recording trip can be found again. Its media is flattened into separate keys, and
     * poi-hasmedia records whether those keys were written.
     */
    protected void storeCurrentEditablePoi(Bundle outState)
    {
        if( activePoi != null )
        {
            outState.putInt("poi-id", activePoi.getId());
            outState.putString("poi-name", activePoi.getName());
            outState.putString("poi-desc", activePoi.getDescription());
            outState.putLong("poi-timestamp", activePoi.getTimestamp());

            outState.putDouble("poi-lat", activePoi.getLatitude());
            outState.putDouble("poi-long", activePoi.getLongitude());
            outState.putFloat("poi-alt", activePoi.getAltitude());

            if( activePoi.getMedia() != null )
            {
                outState.putBoolean("poi-hasmedia", true);
                outState.putInt("poi-media-size", activePoi.getMedia().getSize());
                outState.putString("poi-media-author", activePoi.getMedia().getAuthor());
                outState.putString("poi-media-copyright", activePoi.getMedia().getCopyright());
                outState.putString("poi-media-content-type", activePoi.getMedia().getContentType());
                outState.putLong("poi-media-content-ts", activePoi.getMedia().getTimestamp());
                outState.putString("poi-media-content-uri", activePoi.getMedia().getFilename());
                outState.putString("poi-media-content-mediatype", activePoi.getMedia().getType());
            }
            else
            {
                outState.putBoolean("poi-hasmedia",false);
            }
        }
    }

    /**
     * Keyed on poi-name. For a saved id other than -1 it searches the recording trip under its
     * read lock and makes the matching instance active. With no recording trip it returns early
     * and leaves the keys in place. If nothing was found and no POI is active, a new POI is built
     * from the saved position. The saved fields are then written onto activePoi, which may be the
     * instance restored by restoreWaypoint in onCreate.
     */
    protected void restoreCurrentEditablePoi(Bundle savedInstanceState)
    {
        if( savedInstanceState != null )
        {
            if( savedInstanceState.containsKey("poi-name"))
            {
                if( savedInstanceState.getInt("poi-id") != -1)
                {

                    Trip t = getOutdoorsApplication().getRecordingTrip();
                    if( t == null ) return;
                    int poiId = savedInstanceState.getInt("poi-id");
                    // The read lock covers the scan of the trip's points, and the finally block
                    // releases it with the returned lock id even if a cast throws.
                    int lockId = t.readLock();
                    try
                    {
                        for(Object o : t.getPoints())
                        {
                            if( ((PointOfInterest)o).getId() == poiId)
                            {
                                PointOfInterest p = (PointOfInterest) o;
                                setActivePoi(p,t,null);
                                break;
                            }
                        }
                    }
                    finally
                    {
                        t.readUnlock(lockId);
                    }
                }

                if( activePoi == null )
                    setActivePoi(new PointOfInterest(savedInstanceState.getDouble("poi-lat"), savedInstanceState.getDouble("poi-long"), savedInstanceState.getFloat("poi-alt")), null, null );

                activePoi.setName(savedInstanceState.getString("poi-name"));
                activePoi.setDescription(savedInstanceState.getString("poi-desc"));
                activePoi.setTimestamp(savedInstanceState.getLong("poi-timestamp"));
                // The saved id is reapplied even to a found instance, so a new POI takes the saved
                // id, which is -1 for a point not yet stored.
                activePoi.setId(savedInstanceState.getInt("poi-id"));

                // Media is rebuilt from its parts; the content-uri key holds the filename string
                // written by storeCurrentEditablePoi.
                if( savedInstanceState.getBoolean("poi-hasmedia"))
                {
                    Media m = new Media(savedInstanceState.getString("poi-media-content-uri"),savedInstanceState.getString("poi-media-content-mediatype"));
                    m.setSize(savedInstanceState.getInt("poi-media-size"));
                    m.setAuthor(savedInstanceState.getString("poi-media-author"));
                    m.setCopyright(savedInstanceState.getString("poi-media-copyright"));
                    m.setContentType(savedInstanceState.getString("poi-media-content-type"));
                    m.setTimestamp(savedInstanceState.getLong("poi-media-content-ts"));
                    activePoi.setMedia(m);
                }

                // Removing the keys makes a second call on the same bundle do nothing, since the
                // poi-name check then fails.
                savedInstanceState.remove("poi-name");
                savedInstanceState.remove("poi-id");
                savedInstanceState.remove("poi-lat");
                savedInstanceState.remove("poi-long");
                savedInstanceState.remove("poi-alt");
                savedInstanceState.remove("poi-desc");
                savedInstanceState.remove("poi-timestamp");
                savedInstanceState.remove("poi-id");

                savedInstanceState.remove("poi-hasmedia");
                savedInstanceState.remove("poi-media-content-uri");
                savedInstanceState.remove("poi-media-content-mediatype");
                savedInstanceState.remove("poi-media-size");
                savedInstanceState.remove("poi-media-author");
                savedInstanceState.remove("poi-media-copyright");
                savedInstanceState.remove("poi-media-content-type");
                savedInstanceState.remove("poi-media-content-ts");

            }
        }
    }

     /**
      * This and the following notifiers forward to the fragment tagged toolfragment and do nothing
      * when it is absent, for example before the tool fragment has been added.
      */
     protected void updatedTrip()
     {
        OutdoorsFragment tool = getToolFragment();
        if(tool != null )
            tool.updatedTrip();
    }

     protected void updateViews()
     {
        OutdoorsFragment tool = getToolFragment();
        if( tool != null )
            tool.updateViews();
    }

     protected void locationChanged()
     {
        OutdoorsFragment tool = getToolFragment();
        if( tool != null )
            tool.locationChanged();
    }

    @Override
    public void updatedWaypoint()
    {
        OutdoorsFragment tool = getToolFragment();
        if( tool != null )
            tool.updatedWaypoint();
    }

     protected void updatedPOIs()
     {
        OutdoorsFragment tool = getToolFragment();
        if( tool != null )
            tool.updatedPOIs();
    }

     protected void createdTrip()
     {
        OutdoorsFragment tool = getToolFragment();
        if( tool != null )
            tool.createdTrip();
    }

     protected void onTrackingStarted()
     {
        OutdoorsFragment tool = getToolFragment();
        if( tool != null )
            tool.onTrackingStarted();
    }

     protected void onTrackingPaused()
     {
        OutdoorsFragment tool = getToolFragment();
        if( tool != null )
            tool.onTrackingPaused();
    }

     protected void onTrackingStopped()
     {
        OutdoorsFragment tool = getToolFragment();
        if( tool != null )
            tool.onTrackingStopped();
    }

     /**
      * Returns null when no fragment carries the tag; a fragment found is cast to
      * OutdoorsFragment.
      */
     protected OutdoorsFragment getToolFragment()
     {
        return ((OutdoorsFragment)getSupportFragmentManager().findFragmentByTag("toolfragment"));
    }

    /**
     * Creates a new POI from a confirmed position and appends it to the recorder's current trip.
     * isTNPApp stores System.currentTimeMillis and a PrecisionLocation, while other apps store
     * DateTime's local-time value. A MANUAL precision mode forces accuracy to 0.0, whatever was
     * passed.
     */
    public void markWaypoint( String name, String description, GeodeticCoordinate coord, int precisionMode, double accuracy )
    {
        PointOfInterest poi = new PointOfInterest();
        // Integer.MAX_VALUE sets every bit except the sign bit, marking each sync flag in that
        // range as dirty on this new point.
        poi.setSyncDirtyFlags(Integer.MAX_VALUE);
        poi.setName(name);
        poi.setDescription(description);
        if( isTNPApp() )
            poi.setTimestamp(System.currentTimeMillis());
        else
            poi.setTimestamp( DateTime.getCurrentTimeInLocalTimeZone() );
        poi.setLatitude(coord.getLatitude());
        poi.setLongitude(coord.getLongitude());
        if( coord.isAltitudeAvailable() )
        {
            poi.setAltitude(coord.getAltitude());
        }

        if( isTNPApp() )
        {
            PrecisionLocation pl = new PrecisionLocation(coord.getLatitude(), coord.getLongitude(), precisionMode, accuracy, false);

            if(precisionMode == PrecisionLocation.Mode.MANUAL.getIntValue() )
                pl.setAccuracy(0.0, false);
            poi.setPrecisionLocation(pl);
        }

        // Uses the recorder's current trip rather than getRecordingTrip. The order number and the
        // append happen together under the write lock, and the save runs after unlocking.
        Trip t = getOutdoorsApplication().getActivityRecorder().getCurrentTrip();
        t.writeLock();
        try
        {
            poi.setOrderInTrip(t.getAndIncrementNextPoiOrder());
            t.getPoints().addElement(poi);
        }
        finally
        {
            t.writeUnlock();
        }

        TripManager.getInstance().saveTrip(t);

        updatedPOIs();
        // Clears the pending flag set by createWaypoint now that the point exists.
        shouldCreateWaypoint = false;
    }

    /**
     * Records that a waypoint is wanted and tracking is not, then shows the mark dialog only when
     * a trip is already usable. When ensureActiveTrip returns false, the flag lets the auto-create
     * path, or the later continue or create result, call createWaypoint again; by then the trip is
     * active and the dialog appears.
     */
    public void createWaypoint()
    {
        shouldStartTracking = false;
        shouldCreateWaypoint = true;
        if( ensureActiveTrip( Constants.Dialog.DIALOG_POINT_CONTINUE , R.string.trip_continue_title, R.string.point_continue_message ) )
        {
            showDialog(Constants.Dialog.DIALOG_MARK_PROMPT);

            tracker.send(new HitBuilders.EventBuilder()
                    .setLabel("Mark Dialog")
                    .build());
        }
    }

    /**
     * Checks GPS availability first. If the check starts a request, its RESULT_OK returns under
     * FEATURE_MARK_POI in onActivityResult and calls this method again.
     */
    public void markWaypoint()
    {

        if( checkGPSAvailabilityAndRequest(Constants.LocationFeatures.FEATURE_MARK_POI) )
        {
            createWaypoint();
        }
    }

    /**
     * While recording, isTNPApp stops the recording and other apps pause it, with the same paused
     * toast either way. Otherwise, after the GPS check, tracking is flagged as pending and started
     * directly only when ensureActiveTrip reports a usable trip; other outcomes start it later
     * from the prompt results.
     */
    public void toggleTracking()
    {
        if( getOutdoorsApplication().isRecording() )
        {
            if(!isTNPApp())
            {
                pauseTracking();
            }
            else
            {
                stopTracking();
            }
            showToast(R.string.paused);
        }
        else if( checkGPSAvailabilityAndRequest(Constants.LocationFeatures.FEATURE_TRACK_RECORDING))
        {
            shouldStartTracking = true;
            if ( ensureActiveTrip( Constants.Dialog.DIALOG_TRIP_CONTINUE , R.string.trip_continue_title, R.string.trip_continue_message ) )
            {
                startTracking();
            }
        }
    }

    /**
     * Returns true only for an active trip that was not suspended, or whose user is logged out; a
     * suspended trip with a logged-in user gets the continue prompt under requestCode. With no
     * active trip, the auto_create preference builds one and runs the pending actions here;
     * otherwise the create dialog opens. All these paths return false, so the caller does not act
     * a second time.
     */
    protected boolean ensureActiveTrip(int requestCode, int titleId, int messageId)
    {
        if( getOutdoorsApplication().tripActive() )
        {
            if( getOutdoorsApplication().tripWasSuspended() && LoginManager.getInstance().isUserLoggedIn() )
            {
                showContinuePrompt(requestCode, titleId, messageId);
            }
            else
            {
                updateViews();
                return true;
            }
        }
        else if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_create", false))
        {
            autoCreateActiveTrip();
            if( shouldStartTracking )
            {
                shouldStartTracking = false;
                startTracking();
            }
            if( shouldCreateWaypoint)
            {
                shouldCreateWaypoint = false;
                createWaypoint();
            }
            updateViews();
        }
        else
        {
            openCreateTripDialog();
        }

        return false;
    }

    /**
     * Builds the trip from the auto_create preferences, defaulting to activity 11, animal Generic
     * and the trip string, then appends a space and the current date. The date uses a fixed
     * two-digit month-day-year pattern for one configured application name and the locale's short
     * date format otherwise. No team is assigned (-1).
     */
    protected void autoCreateActiveTrip()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int activityId = prefs.getInt("auto_create_activityId", 11);
        String animal = prefs.getString("auto_create_animal", "Generic");
        String tripName = prefs.getString("auto_create_tripName", getString(R.string.trip)) + " ";
        if ("TerrainNavigatorMobile".equalsIgnoreCase(ConfigurationManager.applicationName.get()))
        {
            tripName += new SimpleDateFormat("MM-dd-yy").format(Calendar.getInstance().getTime());
        }
        else
        {
            tripName += SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(Calendar.getInstance()
                    .getTime());

        }
        createActiveTrip(activityId, tripName, animal,-1);
    }


    /**
     * Fetches current weather at the user's last location on a new thread. When it arrives, it is
     * saved for the trip on the UI thread with the coordinates captured now. Nothing is fetched
     * without a location, and a failed fetch is ignored.
     */
    protected void storeCurrentWeatherData(final Trip trip)
    {
        final AndroidWeatherManager weatherManager = getBaseApplication().getWeatherManager();
        final GeodeticCoordinate lastLocation = ((AndroidLocationManager) LocationManager.getActiveLocationManager())
                .getUserLocation();
        if (lastLocation == null)
        {
            return;
        }

        final AndroidWeatherManager.CurrentWeatherListener currentListener = new AndroidWeatherManager.CurrentWeatherListener()
        {
            @Override
            public void updatedCurrent(final CurrentWeather updatedWeather)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((SQLiteTripManager) TripManager.getInstance()).saveWeatherDataForTripId(updatedWeather,
                                trip.getId(), lastLocation.getLatitude(), lastLocation.getLongitude());
                    }
                });
            }

            @Override
            public void fetchCurrentFailed(int status)
            {
            }
        };
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                weatherManager.getCurrentWeather(currentListener);
            }
        };
        thread.start();
    }

    /**
     * Replaces the activity recorder: the old one is closed first, and a new recorder for the
     * looked-up activity supplies the trip. The trip is named, tied to a team unless teamId is -1,
     * saved, and given its team id in the database. The team update and the weather callback both
     * use trip.getId(), read after the save. Only then is the recorder set up and the trip
     * published as the recording trip, followed by the tool's createdTrip notice.
     */
    protected void createActiveTrip(int activityId, String name, String animal, int teamId )
    {
        Activity activity = ActivityManager.getActivityById(activityId);
        ActivityRecorder old = getOutdoorsApplication().getActivityRecorder();
        if( old != null )
            old.close();

        ActivityRecorder recorder = new ActivityRecorder(activity, this);
        getOutdoorsApplication().setActivityRecorder(recorder);
        final Trip trip = recorder.getCurrentTrip();

        trip.setName(name);

        if( teamId != -1 )
        {
            trip.setOwningTeamServerId(teamId, true);
        }

        SQLiteTripManager tripManager = (SQLiteTripManager)TripManager.getInstance();
        tripManager.saveTrip(trip);

        tripManager.updateTeamServerIdForTrip(trip.getOwningTeamServerId(), trip.getId());

        storeCurrentWeatherData(trip);

        recorder.setup();

        getOutdoorsApplication().setRecordingTrip(trip);
        createdTrip();
    }

    /**
     * Does nothing unless there is a recording trip and a paused recorder; otherwise it resumes
     * recording and notifies the tool.
     */
    protected void resumeTracking()
    {
        ActivityRecorder recorder = getOutdoorsApplication().getActivityRecorder();
        if (getOutdoorsApplication().getRecordingTrip() == null || recorder == null || !recorder.isPaused())
        {
            return;
        }

        recorder.resume();
        updatedTrip();
        onTrackingStarted();
    }

    /**
     * Requires a recording trip, then ensures the recording service and the location track mode. A
     * paused recorder either starts directly when the current track was just deleted or shows the
     * continue prompt, whose result resumes or starts a new lap. An idle recorder starts, and one
     * already recording is left as is. The tool is notified in every case past the null check,
     * even while the prompt is still open.
     */
    protected void startTracking()
    {
        Trip trip = getOutdoorsApplication().getRecordingTrip();
        if ( trip == null )
        {
            return;
        }

        ActivityRecorder recorder = getOutdoorsApplication().getActivityRecorder();
        ensureRecordingService();
        LocationManager.getActiveLocationManager().retainLocationTrackMode( recorder );
        if (recorder.isPaused())
        {
            // If user has changed trip/track & then immediately deletes the
            // current track then continue should not be shown as track is
            // already created & saved.
            if( isCurrentTrackDeleted )
            {
                isCurrentTrackDeleted = false;
                recorder.start();
                showToast(R.string.recording_track);
            }
            else
            {
                showContinuePrompt(Constants.Dialog.DIALOG_TRACK_CONTINUE, R.string.track_continue_title, R.string.track_continue_message);
            }
        }
        else if (!recorder.isRecording())
        {

            recorder.start();
            showToast(R.string.recording_track);
        }

        // Periodic sync starts only for logged-in users of isTNPApp.
        if( LoginManager.getInstance().isUserLoggedIn() )
        {
            if( isTNPApp() )
                startSyncingTripsPeriodically();
        }

        updatedTrip();
        onTrackingStarted();
    }

    /**
     * Adds the tool notification after the base class has paused recording.
     */
    @Override
    protected void pauseTracking() {
        super.pauseTracking();
        onTrackingPaused();
    }

    @Override
    protected void stopTracking() {
        super.stopTracking();
        onTrackingStopped();
    }

    /**
     * Launches AlertDialogActivity with resource ids for the title, the message and the continue
     * and new labels. The choice returns to onActivityResult under requestCode, read as
     * ALERT_RESULT_POS for continue and ALERT_RESULT_NEG for new.
     */
    protected void showContinuePrompt( int requestCode, int titleId, int messageId )
    {
        Intent intent = new Intent( this, AlertDialogActivity.class );
        intent.putExtra( "title", titleId );
        intent.putExtra( "message", messageId );
        intent.putExtra( "pos", R.string.continue_label );
        intent.putExtra( "neg", R.string.new_label );
        startActivityForResult( intent, requestCode );
    }

    /**
     * Appends the description section to the location block only when the description has
     * non-blank text. The description is HTML-escaped, so a < or & typed by the user shows
     * literally after Html.fromHtml.
     */
    protected String getPoiInfoInHtmlFormat(PointOfInterest poi)
    {
        StringBuffer poiInfo = new StringBuffer(200);
        poiInfo.append(getPoiLocationInfoInHtmlFormat(poi));
        String description = poi.getDescription();
        if (description != null && description.trim().length() > 0)
        {
            poiInfo.append("<br/><b>").append(getString(R.string.description)).append("</b><br/>").append(TextUtils.htmlEncode(description)).append("<br/>");
        }
        return poiInfo.toString();
    }

    /*
     * Returns info about point of interest which includes
     * <li>Coordinates in user preferred format.</li>
     * <li>Elevation if available in user preferred unit.</li>
     * <li>Location mode used if available.</li>
     * <li>Accuracy if available in user preferred unit.</li>
     * <p>
     * Result is html formatted char sequence.
     * </p>
     * @param poi input poi.
     */
    protected String getPoiLocationInfoInHtmlFormat(PointOfInterest poi)
    {
        // A StringBuffer with an initial capacity of 200 characters; it grows as needed.
        StringBuffer poiInfo = new StringBuffer(200);
        // The heading names the configured coordinate format, and the position below it is
        // formatted in that same format.
        poiInfo.append("<b>").append( getString(R.string.location)).append(" (") .append(GeodeticCoordinate.getFormatNameById((int) ConfigurationManager.locationFormat.get())).append(")").append("</b><br/>");
        poiInfo.append(poi.formatLocationWithCurrentLocationFormat()).append("<br/>");

        poiInfo.append("<small>").append( getString(R.string.gps_datum)).append(": ");
        poiInfo.append(Datum.fromName(ConfigurationManager.datum.get()).getName());

        UnitFormatter unitFormatter = new UnitFormatter();
        if (poi.isAltitudeAvailable())
        {
            poiInfo.append("<br/>").append(getString(R.string.tripfield_elevation_s) + ": ").append( unitFormatter.getElevationValue(poi.getAltitude()));
        }
        PrecisionLocation pl = poi.getPrecisionLocation();
        if( pl != null)
        {
            if( poi.getPrecisionLocation().getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue() )
            {
                poiInfo.append("<br/>").append(getString(R.string.mode)).append(": ");
                // RTX mode is rendered as an inline image tag, which onPrepareDialog's ImageGetter
                // maps to the bundled drawable.
                if( poi.getPrecisionLocation().getMode() == PrecisionLocation.Mode.RTX.getIntValue() )
                {
                    poiInfo.append("<img src=\"logo_rtx.png\" align=\"middle\">");
                }
                else
                {
                    poiInfo.append(poi.getPrecisionLocation().getModeString());
                }
            }

            // Accuracy is omitted for standalone GPS even when present. The formatter returns the
            // value and the unit as a two-element array, joined here with a space.
            if( poi.getPrecisionLocation().hasAccuracy() && poi.getPrecisionLocation().getMode() != PrecisionLocation.Mode.STANDALONE_GPS.getIntValue() )
            {
                String[] accuracy = unitFormatter.getDisplayDistanceValueAndUnit(poi.getPrecisionLocation().getAccuracy());
                poiInfo.append("<br/>").append(getString(R.string.accuracy) + ": " + accuracy[0] + " " +accuracy[1]);
            }
        }
        poiInfo.append("</small>").append("<br/>");
        return poiInfo.toString();
    }

    /**
     * Hook for subclasses to save the state of a movable marker before media capture.
     */
    protected void onSaveMovableMarkerState(){

    }

    /**
     * Stores the dragged POI in the recording trip and saves the trip.
     */
    private void markerMoveSavePosition()
    {
        // Without a recording trip nothing is saved, and the active POI stays set.
        Trip trip = getOutdoorsApplication().getRecordingTrip();
        if ( trip == null )
        {
            return;
        }
        trip.writeLock();
        try
        {
            for (int i = 0; i < trip.getPoints().size(); i++)
            {
                PointOfInterest poi = (PointOfInterest) trip.getPoints().get(i);
                // Finds a different instance with the same id, where the id is not -1, and puts
                // draggablePOI in its slot, taking over its order in the trip when that order is
                // set. Only the first match is replaced.
                if( poi != draggablePOI && poi.getId() == draggablePOI.getId() && poi.getId() != -1 ) {
                    int order = poi.getOrderInTrip();
                    if (order != -1) {
                        draggablePOI.setOrderInTrip(order);
                    }
                    trip.getPoints().setElementAt( draggablePOI, i);
                    break;
                }
            }
            PrecisionLocation pl = draggablePOI.getPrecisionLocation();
            // Under isTNPApp, a precision mode other than MANUAL or UNKNOWN becomes MANUAL with
            // accuracy 0.0 at the dragged coordinates. This runs even when no matching entry was
            // found.
            if (pl != null && isTNPApp()) {
                int plMode = pl.getMode();
                if (plMode != PrecisionLocation.Mode.MANUAL.getIntValue() && plMode != PrecisionLocation.Mode.UNKNOWN.getIntValue()) {
                    pl.setMode(PrecisionLocation.Mode.MANUAL.getIntValue(), true);
                    pl.setAccuracy(0.0, true);
                    pl.setLatitude(draggablePOI.getLatitude(), true);
                    pl.setLongitude(draggablePOI.getLongitude(), true);
                }
            }
        }
        finally
        {
            trip.writeUnlock();
        }
        TripManager.getInstance().saveTrip(trip);

        updatedPOIs();

        // Dismisses the popup as well as clearing the active POI and trip.
        cleanActivePoi(true);
    }

    /**
     * Completes activePoi from the media position prompt and appends it to the recording trip.
     * Each changed flag is true only when the value differs. Example: with a previous name of
     * Camp, the name Camp gives false and Camp 2 gives true. A null name gives true because the
     * previous name is non-null.
     */
    public void addCurrentEditablePoi(String name, String desc, GeodeticCoordinate geo, int precisionMode, double accuracy)
    {
        final String prevName = activePoi.getName();
        activePoi.setName(name, name != null ? !name.equals(prevName) : prevName != null && !activePoi.getName().equals(name));
        final String prevDesc = activePoi.getDescription();
        activePoi.setDescription(desc, desc != null ? !desc.equals(prevDesc) : prevDesc != null && !activePoi.getDescription().equals(desc));
        if( isTNPApp() )
            activePoi.setTimestamp(System.currentTimeMillis());
        else
            activePoi.setTimestamp(DateTime.getCurrentTimeInLocalTimeZone());
        activePoi.setLatitude(geo.getLatitude());
        activePoi.setLongitude(geo.getLongitude());
        if( geo.isAltitudeAvailable() )
        {
            activePoi.setAltitude(geo.getAltitude());
        }
        if( isTNPApp() )
        {
            PrecisionLocation pl = this.activePoi.getPrecisionLocation();

            // With no usable accuracy or mode, an existing precision location without pending sync
            // changes becomes MANUAL with accuracy 0.0 at the new position. One with pending
            // changes is dropped instead, and a missing one stays missing.
            if( Double.isNaN(accuracy) || precisionMode == PrecisionLocation.Mode.UNKNOWN.getIntValue())
            {
                if( null != pl )
                {
                    if( pl.getSyncDirtyFlags() == 0 )
                    {
                        pl.setAccuracy(0.0, true);
                        pl.setMode(PrecisionLocation.Mode.MANUAL, true);
                        pl.setLatitude(geo.getLatitude(), true);
                        pl.setLongitude(geo.getLongitude(), true);
                        activePoi.updatePrecisionLocationSyncFlag();
                    }
                    else
                    {
                        activePoi.setPrecisionLocation( null );
                    }
                }
            }
            else if( null == pl )
            {
                // A known mode with no previous precision location creates one at the POI's
                // position, with the same final false argument as in markWaypoint.
                pl = new PrecisionLocation(this.activePoi.getLatitude(), this.activePoi.getLongitude(), precisionMode, accuracy, false);
                this.activePoi.setPrecisionLocation(pl);
            }
            else
            {
                // Otherwise the existing location is updated in place with true as each changed
                // flag, and the POI's precision sync flag is refreshed.
                pl.setAccuracy(accuracy, true);
                pl.setMode(precisionMode, true);
                pl.setLatitude(geo.getLatitude(), true);
                pl.setLongitude(geo.getLongitude(), true);
                activePoi.updatePrecisionLocationSyncFlag();
            }


        }

        Trip t = getOutdoorsApplication().getRecordingTrip();
        t.writeLock();
        try
        {
            activePoi.setOrderInTrip(t.getAndIncrementNextPoiOrder());
            t.getPoints().addElement(activePoi);
            // The trip's media count grows for each appended POI carrying media, as in photoTaken.
            if( activePoi.getMedia() != null )
            {
                t.incrementMediaCount();

            }
        }
        finally
        {
            t.writeUnlock();
        }

        TripManager.getInstance().saveTrip(t);

        updatedPOIs();
    }

    public void openGallery()
    {
        // The gallery opens only when the recording trip has at least one point, and this activity
        // then finishes; an empty trip shows a toast instead. A recording trip must exist.
        if( getOutdoorsApplication().getRecordingTrip().getPoints().size() != 0 )
        {
            startActivity(new Intent(this,GalleryActivity.class));
            finish();
        }
        else
        {
            Toast.makeText(this, R.string.nomedia_in_trip, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets a subclass save its marker state, then prepares an output Uri and launches the camera
     * under ACTIVITY_REQUEST_CODE_PHOTO. photoUri is nulled first, so a failed preparation leaves
     * it null; that shows the no SD card toast and makes the photo result case skip its work.
     */
    public void takePhoto()
    {
        onSaveMovableMarkerState();
        photoUri = null;
        try
        {
            photoUri = MediaManager.createMediaOutputUri(this, Media.TYPE_PHOTO);
        }
        catch (Exception e)
        {   
            e.printStackTrace();
            //on Exception of MediaManager photoUri would be null.
        }

        if (photoUri != null)
        {
            MediaManager.requestPhoto(this, Constants.Dialog.ACTIVITY_REQUEST_CODE_PHOTO, photoUri);

        }
        else
        {
            Toast.makeText(this, getString(R.string.error_no_sd_card), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same preparation as takePhoto; the library result later copies the chosen file into this
     * Uri.
     */
    public void selectPhotoFromLibrary()
    {
        onSaveMovableMarkerState();
        photoUri = null;
        try
        {
            photoUri = MediaManager.createMediaOutputUri(this, Media.TYPE_PHOTO);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            //on Exception of MediaManager photoUri would be null.
        }

        if (photoUri != null)
        {
            MediaManager.selectPhotoFromLibrary(this, Constants.Dialog.ACTIVITY_REQUEST_CODE_GALLERY, photoUri);

        }
        else
        {
            Toast.makeText(this, getString(R.string.error_no_sd_card), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The video Uri comes back in the result Intent, so no output Uri is prepared here.
     */
    public void takeVideo()
    {
        onSaveMovableMarkerState();
        getBaseApplication().takeVideo( TrackingBaseActivity.this, Constants.Dialog.ACTIVITY_REQUEST_CODE_VIDEO);
    }

    @Override
    public void viewMedia(PointOfInterest poi, int mode)
    {
        // Opens the viewer for the POI's media; the mode argument is not used.
        MediaManager.launchMediaViewer(this,poi.getMedia());
    }

    public void recordAudio()
    {
        // The result case calls MediaManager.onAudioRecordingStopped before it looks at the
        // Intent's data.
        MediaManager.requestAudio(this, Constants.Dialog.ACTIVITY_REQUEST_CODE_AUDIO);
    }

    /**
     * Names the recording from the object prefix, the audio label and the trip's next audio media
     * id, read under the trip's read lock; without a recording trip the number is 1. Example:
     * prefix Camp and next id 4 give Camp, a dash, the audio label and 4, while an empty prefix
     * drops the dash. The media goes on activePoi, or on a new POI at 0.0, 0.0 when none is
     * active, and the prompt learns whether a real location exists.
     */
    private void audioRecorded(String audioFile, int size)
    {
        Debug.debugWrite("audioRecorded()-uriPath=" + audioFile);

        Trip t = getOutdoorsApplication().getRecordingTrip();

        String prefix = ConfigurationManager.objectPrefix.get();
        String namePrefix = prefix + (prefix.length() > 0 ? " - " : "") + getString(R.string.audio);

        String name = null;
        if (t != null)
        {
            int lockId = t.readLock();
            try
            {
                name = namePrefix + " " + t.getNextMediaId(Media.TYPE_AUDIO);
            }
            finally
            {
                t.readUnlock(lockId);
            }
        }
        else
            name = namePrefix + " 1";

        //set new name
        if(ConfigurationManager.serverUrl.get().indexOf("vdev") != -1)
        {
            name = name  + " Android";
        }

        Media media = new Media(audioFile, Media.TYPE_AUDIO);
        media.setSize(size);
        media.setAuthor(ConfigurationManager.username.get());
        media.setCopyright(((WelvavexBaseApplication)getApplication()).getUserDisplayName());
        media.setContentType("audio/3gpp");
        media.setTimestamp(System.currentTimeMillis());

        boolean locationProvided = true;
        if (activePoi == null )
        {
            locationProvided = false;
            setActivePoi(new PointOfInterest(0.0, 0.0), null, null);
        }
        activePoi.setMedia(media);
        activePoi.setName(name);
        if( isTNPApp() )
            activePoi.setTimestamp(System.currentTimeMillis());
        else
            activePoi.setTimestamp(DateTime.getCurrentTimeInLocalTimeZone());

        launchAddMediaDialogPositionPrompt(activePoi, locationProvided);
    }

    /**
     * Builds the name and the media like audioRecorded, with the video label and the video/3gpp
     * type. Unlike the photo and audio paths, it leaves the POI timestamp unchanged.
     */
    public void videoRecorded(String videoFile, int size)
    {
        Trip t = getOutdoorsApplication().getRecordingTrip();

        String prefix = ConfigurationManager.objectPrefix.get();
        String namePrefix = prefix + (prefix.length() > 0 ? " - " : "") + getString(R.string.video);

        String name = null;
        if (t != null)
        {
            int lockId = t.readLock();
            try
            {
                name = namePrefix + " " + t.getNextMediaId(Media.TYPE_VIDEO);
            }
            finally
            {
                t.readUnlock(lockId);
            }
        }
        else
            name = namePrefix + " 1";

        //set new name
        if(ConfigurationManager.serverUrl.get().indexOf("vdev") != -1)
        {
            name  = name + " Android";
        }


        Media media = new Media(videoFile, Media.TYPE_VIDEO);
        media.setSize(size);
        media.setAuthor(ConfigurationManager.username.get());
        media.setCopyright(((WelvavexBaseApplication)getApplication()).getUserDisplayName());
        media.setContentType("video/3gpp");
        media.setTimestamp(System.currentTimeMillis());

        boolean locationProvided = true;
        if (activePoi == null )
        {
            locationProvided = false;
            setActivePoi(new PointOfInterest(0.0, 0.0), null, null);
        }
        activePoi.setMedia(media);
        activePoi.setName(name);

        launchAddMediaDialogPositionPrompt( activePoi, locationProvided );
    }

    /**
     * Runs the duplicate cleanup on a background thread and ignores anything it throws, including
     * a malformed id. The name and the media follow the audio and video pattern; a missing active
     * POI is created without coordinates. With shouldOnlyAddToTrip the POI is appended straight to
     * the recording trip, at the last good GPS fix when one exists, instead of going through the
     * position prompt.
     */
    public void photoTaken(final String photoFile, final int size, boolean shouldOnlyAddToTrip)
    {
        // Clean up a possible duplicate gallery entry in the background.
        new Thread( new Runnable() {
            @Override
            public void run() {
                try {
                    removeDuplicatePhoto(photoFile);
                }
                catch(Throwable e){}
            }
        }).start();
        Trip t = getOutdoorsApplication().getRecordingTrip();

        String prefix = ConfigurationManager.objectPrefix.get();
        String namePrefix = prefix + (prefix.length() > 0 ? " - " : "") + getString(R.string.photo);

        String name = null;
        if (t != null)
        {
            int lockId = t.readLock();
            try
            {
                name = namePrefix + " " + t.getNextMediaId(Media.TYPE_PHOTO);
            }
            finally
            {
                t.readUnlock(lockId);
            }
        }
        else
            name = namePrefix + " 1";

        //set new name
        if(ConfigurationManager.serverUrl.get().indexOf("vdev") != -1)
        {
            // Added only when the configured server URL contains the checked substring; the same
            // rule applies to audio and video names.
            name  = name  + " Android";
        }


        Media media = new Media(photoFile, Media.TYPE_PHOTO);
        media.setSize(size);
        media.setAuthor(ConfigurationManager.username.get());
        media.setCopyright(((WelvavexBaseApplication)getApplication()).getUserDisplayName());
        media.setContentType("image/jpeg");
        media.setTimestamp(System.currentTimeMillis());

        boolean locationProvided = true;
        if (activePoi == null )
        {
            locationProvided = false;
            setActivePoi(new PointOfInterest(), null, null);
        }
        activePoi.setMedia(media);
        activePoi.setName(name);
        if( isTNPApp() )
            activePoi.setTimestamp(System.currentTimeMillis());
        else
            activePoi.setTimestamp(DateTime.getCurrentTimeInLocalTimeZone());
        if( shouldOnlyAddToTrip )
        {
            if( t != null )
            {
                t.writeLock();
                try
                {
                    GpsFixData fix = LocationManager.getActiveLocationManager().getLastGoodPosition();
                    if( fix != null )
                    {
                        activePoi.setLatitude(fix.getLatitude());
                        activePoi.setLongitude(fix.getLongitude());
                    }
                    // The order number, the append and the media count change together under the
                    // write lock; the save happens after unlocking, and nothing is appended
                    // without a recording trip.
                    activePoi.setOrderInTrip(t.getAndIncrementNextPoiOrder());
                    t.getPoints().addElement(activePoi);
                    if( activePoi.getMedia() != null )
                    {
                        t.incrementMediaCount();

                    }
                }
                finally
                {
                    t.writeUnlock();
                }

                TripManager.getInstance().saveTrip(t);
            }
            // runOnUiThread runs the refresh at once when already on the UI thread and posts it
            // otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updatedPOIs();
                }
            });
        }
        else
        {
            launchAddMediaDialogPositionPrompt(activePoi, locationProvided);
        }
    }

    /**
     * Handles only content Uris. The photo's numeric id is taken after the last slash, and the
     * newest image id is read from the external images table sorted by _id descending. The newest
     * entry is deleted when the photo's id is greater. Example: photo id 120 and newest id 118
     * delete row 118; equal ids delete nothing. A non-numeric tail throws NumberFormatException,
     * which photoTaken's thread swallows.
     */
    private void removeDuplicatePhoto(String photoFile)
    {
        if( !photoFile.startsWith("content://"))
            return;

        int id = Integer.parseInt( photoFile.substring( photoFile.lastIndexOf('/')+1, photoFile.length() ) );
        int recentId = -1;
        String[] projection = {MediaStore.Images.Media._ID};

        // Most recent image id in the external media store.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                "_id DESC");

        try
        {
            if(cursor.moveToFirst())
            {
                recentId = cursor.getInt( cursor.getColumnIndex(MediaStore.Images.Media._ID) );
            }
        }
        finally {
            cursor.close();
        }

        if(id != -1 && recentId != -1 && id > recentId )
        {
            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "= ?",new String[]{Integer.toString(recentId)} );
        }

    }

    /**
     * Runs on the UI thread, so it can be called from the background threads started by the edit
     * and delete results. Logged-out users get the login prompt. Otherwise the sync service starts
     * unless a sync or trip save is already under way, and in that case a wait toast appears only
     * when showMsgOnSyncService is true.
     */
    public void startSyncingTrips( final boolean showMsgOnSyncService )
    {
        runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {

                if( !LoginManager.getInstance().isUserLoggedIn() )
                {
                    promptLoginRegister();
                    return;
                }

                if( ! AndroidOnlineTripManager.getInstance().isSyncing() && ! AndroidOnlineTripManager.getInstance().isSavingTrip())
                {
                    // Start the service using startService call
                    Intent syncService = new Intent( getApplicationContext(), TripSyncService.class );
                    startService(syncService);
                    tripSyncStarted();
                }
                else if( showMsgOnSyncService )
                {
                    Toast.makeText(TrackingBaseActivity.this, R.string.sync_notification_wait, Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Starts the trip sync service in periodic mode.
     */
    protected void startSyncingTripsPeriodically()
    {
        Intent i = new Intent( getApplicationContext(), TripSyncService.class );
        i.setAction("ACTION_PERIODIC");
        startService(i);
    }

    /**
     * Stops the trip sync service if it is running periodically.
     */
    protected void stopSyncingTripsPeriodically()
    {
        // Stops the service only when TripSyncService reports periodic mode; otherwise it is left
        // running.
        if (TripSyncService.isPeriodic())
            stopService(new Intent(getApplicationContext(), TripSyncService.class));
    }

    /**
     * Runs before each showing of a managed dialog, after onCreateDialog built it once.
     * POI-dependent text, images and visibility are therefore refreshed here from the current
     * activePoi, and each case returns early when there is none.
     */
    @Override
    public void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case Constants.Dialog.DIALOG_POI_INFO: // POI info dialog
            {
                if( activePoi == null) return;
                ( (TextView) dialog.findViewById(R.id.titleText) ).setText(activePoi.getName());

                // Resolves img tags in the info HTML. Any src containing rtx maps to the bundled
                // logo, with its intrinsic size as bounds, which Html needs in order to draw it;
                // other sources get null.
                Html.ImageGetter imgGetter = new Html.ImageGetter()
                {
                    @Override
                    public Drawable getDrawable(String src)
                    {
                        Drawable drawable = null;
                        Log.i("mydebug","source: " + src);
                        if( src.contains("rtx") )
                        {
                            drawable = getResources().getDrawable(R.drawable.logo_rtx);
                            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        }

                        return drawable;
                    }
                };

                Spanned poiInfo = Html.fromHtml(getPoiInfoInHtmlFormat(activePoi), imgGetter, null);
                TextView textView = ( (TextView) dialog.findViewById(R.id.info_text) );
                textView.setText(poiInfo);

                if (activePoi.getMedia() != null)
                {

                    ImageView imageView = ( (ImageView) dialog.findViewById(R.id.media_container) );

                    // The thumbnail is requested under the Size97x97 key, and tapping it opens the
                    // full media viewer.
                    imageView.setImageBitmap(MediaManager.getThumbnailForDisplay(this,activePoi.getMedia(),"Size97x97") );
                    imageView.setOnClickListener( new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            MediaManager.launchMediaViewer(TrackingBaseActivity.this,activePoi.getMedia());
                        }
                    } );
                }
                break;
            }
            case Constants.Dialog.DIALOG_POI_MENU: // POI info menu dialog
            {
                // The edit button is hidden for guided-trip POIs and while marker moving is off,
                // overriding the VISIBLE value set when the menu was created.
                if( activePoi == null) return;
               ( (Button) dialog.findViewById(R.id.edit_button)).setVisibility(  (activePoi.isGuidedTripPOI() || !isMarkerMove) ? View.GONE : View.VISIBLE );
                break;
            }
            case Constants.Dialog.DIALOG_POI_EDIT: // POI edit dialog
            {
                if( activePoi == null) return;
                ( (TextView) dialog.findViewById(R.id.titleText) ).setText("Edit Details");
                ( (EditText) dialog.findViewById(R.id.name_entry) ).setText(activePoi.getName());
                ( (EditText) dialog.findViewById(R.id.desc_entry) ).setText(activePoi.getDescription());

                if (activePoi.getMedia() != null )
                {
                    ImageView image = (ImageView) dialog.findViewById(R.id.media_container);
                    if(image!=null)
                    {
                        image.setImageBitmap(MediaManager.getThumbnailForDisplay(this,activePoi.getMedia(),"Size97x97"));
                        image.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                MediaManager.launchMediaViewer(TrackingBaseActivity.this,activePoi.getMedia());
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds each managed dialog once per id. The POI edit and info dialogs call removeDialog on
     * every exit, so the next showDialog builds them again; the jump and menu dialogs are reused.
     */
    @Override
    public Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case Constants.Dialog.DIALOG_JUMP: // jump dialog
            {
                final ToolJumpDialog jump = new ToolJumpDialog(this);
                // All jump logic runs on dismiss, and a null activity name means the dialog closed
                // without a choice.
                jump.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        final String activityName = jump.getActivityName();
                        if ( null == activityName )
                        {
                            return;
                        }

                        //if jump PreCondition is Login then save jump item to execute after successful login a sync call is issued. If successful execute jump.
                        if( jump.getPrecondition() == PRECONDITION_LOGIN )
                        {
                            // The handler is created here on the UI thread, so its message, sent
                            // by whichever check succeeds, runs executeJump on the main looper.
                            toolPreconditionCheckHandler = new Handler( new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    executeJump(activityName);
                                    return true;
                                }
                            });
                            ensureLogin();
                        }
                        else if( jump.getPrecondition() == (PRECONDITION_LOGIN | PRECONDITION_FACEBOOK_LOGIN) )
                        {
                            // Only an exact match on 1|2 = 3 requires both login and the social
                            // connection; the handler then waits for that check or for the sync
                            // broadcast.
                            toolPreconditionCheckHandler = new Handler( new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    executeJump(activityName);
                                    return true;
                                }
                            });
                            ensureValidLoginAndFacebookConnection();
                        }
                        else if ( jump.getPrecondition() == PRECONDITION_MAP_CACHING_ACCESS )
                        {
                            // Map-caching targets need the purchase. Without it the upgrade alert
                            // is shown, and its positive result opens the upgrade screen in
                            // onActivityResult.
                            if( getPurchaseManager().isMapCachingAvailable() )
                            {
                                executeJump(activityName);
                            }
                            else
                                showAlertDialog(Constants.Dialog.ALERT_ELITE_REQUIRED, R.string.elite_offline_maps, R.string.elite_required_msg,
                                        R.string.learn_more, R.string.cancel );
                        }
                        else
                        {
                            executeJump(activityName);
                        }
                    }
                });
                return jump;
            }
            // Request id 7 builds the forward geocoding dialog.
            case 7: // forward geocoding dialog
            {
                return new ForwardGeocodingDialog(this);
            }
            case Constants.Dialog.DIALOG_MARK_PROMPT: // mark dialog
            {
                return createMarkDialog();
            }
            case Constants.Dialog.DIALOG_POI_EDIT: // POI edit dialog
            {
                // Has no title bar. Cancelling by Back, by an outside touch or with the cancel
                // button removes the dialog, so it is rebuilt on the next showDialog.
                final Dialog editDialog = new Dialog(this, R.style.DefaultDialogTheme);
                editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                editDialog.setContentView(R.layout.dialog_popup_edit_details);
                editDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        removeDialog(Constants.Dialog.DIALOG_POI_EDIT);
                    }
                });

                Button cancelButton = (Button) editDialog.findViewById(R.id.cancel_button);
                cancelButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        removeDialog(Constants.Dialog.DIALOG_POI_EDIT);
                    }
                });

                Button okButton = (Button) editDialog.findViewById(R.id.ok_button);
                okButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Both setters receive true as the changed flag, even for unchanged text.
                        // The trip is saved and its revision number stored. A sync starts from a
                        // new thread only for a POI already on the server, meaning its server id
                        // is not -1.
                        activePoi.setName( ((EditText) editDialog.findViewById(R.id.name_entry)).getText().toString(), true);
                        activePoi.setDescription( ((EditText) editDialog.findViewById(R.id.desc_entry)).getText().toString(), true);
                        TripManager.getInstance().saveTrip(activeTrip);
                        ((SQLiteTripManager) TripManager.getInstance()).updateTripRevisionNum(activeTrip.getId(), activeTrip.getRevisionNumber());

                        if (activePoi.getServerId() != -1)
                        {
                            new Thread()
                            {
                                @Override
                                public void run()
                                {
                                    startSyncingTrips(true);
                                }
                            }.start();
                        }

                        updatedPOIs();
                        checkUpdateCurrentWaypoint(activePoi);
                        removeDialog(Constants.Dialog.DIALOG_POI_EDIT);

                        Toast.makeText(TrackingBaseActivity.this, R.string.marker_edit_success, Toast.LENGTH_SHORT).show();
                    }
                });
                return editDialog;
            }
            case Constants.Dialog.DIALOG_POI_INFO: // POI info dialog
            {
                final Dialog infoDialog = new Dialog(this, R.style.DefaultDialogTheme);
                infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                infoDialog.setContentView(R.layout.dialog_popup_info_details);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        //Handling dialog out of bound touch as cancel.
                        removeDialog(Constants.Dialog.DIALOG_POI_INFO);
                    }
                });

                Button okButton = (Button) infoDialog.findViewById(R.id.ok_button);
                okButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        removeDialog( Constants.Dialog.DIALOG_POI_INFO );
                    }
                });

                return infoDialog;
            }
            case Constants.Dialog.DIALOG_POI_MENU: // POI info menu dialog
            {
                // Without an active POI, the base class handles this id instead.
                if( activePoi == null)
                {
                    return super.onCreateDialog(id);
                }
                final Dialog menuDialog = new Dialog(this, R.style.DefaultDialogTheme);
                // Dismissed by an outside touch. Each button below dismisses it after acting, but
                // the dialog stays registered and is reused on the next showDialog.
                menuDialog.setCanceledOnTouchOutside(true);
                menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                menuDialog.setContentView(R.layout.dialog_popup_info_menu);

                final Button showDetailButton = (Button) menuDialog.findViewById(R.id.show_details_button);
                showDetailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        showDialog(Constants.Dialog.DIALOG_POI_INFO);
                        tracker.send(new HitBuilders.EventBuilder()
                                .setLabel("POI Info Dialog")
                                .build());
                        menuDialog.dismiss();
                    }
                });
                showDetailButton.setVisibility(View.VISIBLE);

                Button gotoButton = (Button) menuDialog.findViewById(R.id.goto_button);
                gotoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Makes activePoi the current go-to waypoint and notifies the tool.
                        OutdoorsApplication.setCurrentWaypointLocation(getOutdoorsApplication(),activePoi);
                        updatedWaypoint();
                        menuDialog.dismiss();
                    }
                });
                gotoButton.setVisibility(View.VISIBLE);

                    Button editDetailsButton = (Button) menuDialog.findViewById(R.id.edit_details_button);
                    editDetailsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            // Opens the position prompt prefilled with the POI's position, name
                            // and description, plus mode and accuracy for a known precision mode.
                            // Its result arrives as DIALOG_EDIT_POSITION_PROMPT.
                            Intent intent = new Intent(getApplicationContext(), DialogPositionPrompt.class);
                            intent.putExtra("extra_bool_location_provided", true);
                            intent.putExtra("extra_lat", activePoi.getLatitude());
                            intent.putExtra("extra_long", activePoi.getLongitude());
                            intent.putExtra("extra_name", activePoi.getName());
                            intent.putExtra("extra_desc", activePoi.getDescription());

                            PrecisionLocation pl = activePoi.getPrecisionLocation();
                            if( null != pl && pl.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue() )
                            {
                                intent.putExtra("extra_mode", pl.getMode());
                                if(pl.hasAccuracy())
                                {
                                    intent.putExtra("extra_accuracy", pl.getAccuracy());
                                }
                            }

                            startActivityForResult( intent, Constants.Dialog.DIALOG_EDIT_POSITION_PROMPT );
                            menuDialog.dismiss();
                        }
                    });
                    editDetailsButton.setVisibility(View.VISIBLE);

                    Button editButton = (Button) menuDialog.findViewById(R.id.edit_button);
                    editButton.setOnClickListener( new View.OnClickListener(){
                         @Override
                         public void onClick(View v)
                         {
                          // The false argument means no camera move, so onMarkerEdit here does not
                          // save a dragged position unless a subclass overrides it.
                          onMarkerEdit(false);
                          menuDialog.dismiss();
                         }
                     });

                    editButton.setVisibility(View.VISIBLE);

                final Button deleteButton = (Button) menuDialog.findViewById(R.id.delete_button);
                deleteButton.setOnClickListener( new View.OnClickListener(){
                    @Override
                    public void onClick(View v)
                    {
                        // Under isTNPApp, deletion is refused while a sync or trip save runs.
                        // Otherwise the confirm alert's positive result performs the deletion in
                        // onActivityResult.
                        if( isTNPApp() && ( AndroidOnlineTripManager.getInstance().isSyncing() || AndroidOnlineTripManager.getInstance().isSavingTrip() ))
                        {
                            Toast.makeText(TrackingBaseActivity.this, R.string.sync_notification_wait, Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            showAlertDialog(Constants.Dialog.ALERT_POI_DELETE, R.string.title_confirm_deletion_point, R.string.action_confirm_deletion_point, R.string.action_delete, R.string.cancel);
                        }
                        menuDialog.dismiss();
                    }
                });
                deleteButton.setVisibility(View.VISIBLE);


                return menuDialog;
            }
            default:
                return super.onCreateDialog(id);
        }

    }

    /**
     * Loads the target class by its full name; an unknown name prints the error and the activity
     * stays. Otherwise the target starts with FLAG_ACTIVITY_CLEAR_TOP, which clears any activities
     * above an existing instance of it in the task, and this activity finishes.
     */
    protected void executeJump(String activityName)
    {
        Class<?> cls;
        try
        {
            cls = Class.forName(activityName);
        }
        catch (ClassNotFoundException exception)
        {
            exception.printStackTrace();
            return;
        }

        Intent intent = new Intent(TrackingBaseActivity.this, cls);
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity(intent);
        finish();
    }

    /**
     * Offline, it shows a toast and leaves the pending jump stored. Online and logged out, it
     * shows the login prompt, and the handler is fired later by the login result or the sync
     * broadcast. Logged in, it fires the handler now, once.
     */
    private void ensureLogin()
    {
        if (isOnline())
        {
            if (!getLoginManager().isUserLoggedIn())
            {
                // show login dialog
                promptLoginRegister();
            }
            else
            {
                // else no need of login proceed.
                if ( toolPreconditionCheckHandler != null )
                {
                    toolPreconditionCheckHandler.sendEmptyMessage(0);
                    toolPreconditionCheckHandler = null;
                }
            }
        }
        else
        {
            // No internet connection.
            Toast.makeText(TrackingBaseActivity.this, R.string.no_internet_connection_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same shape as ensureLogin with one extra step: a logged-in user without a social connection
     * is sent to the application's social login, and only a user with both fires the pending jump.
     */
    private void ensureValidLoginAndFacebookConnection()
    {
        if (isOnline())
        {
            if (!getLoginManager().isUserLoggedIn())
            {
                // show login dialog
                showDialog(Constants.Dialog.DIALOG_SOCIAL_NETWORK_LOGIN_REGISTER_PROMPT);
                tracker.send(new HitBuilders.EventBuilder()
                        .setLabel("Social Network Login Prompt")
                        .build());
            }
            else
            {
                // if facebook login is needed
                if (!getOutdoorsApplication().isLoggedInToFacebook())
                {
                    getOutdoorsApplication().loginToFacebook(this);
                }
                else
                {
                    // else no need of login proceed.
                    if (toolPreconditionCheckHandler != null)
                    {
                        toolPreconditionCheckHandler.sendEmptyMessage(0);
                        toolPreconditionCheckHandler = null;
                    }
                }
            }
        }
        else
        {
            // No internet connection.
            Toast.makeText(TrackingBaseActivity.this, R.string.no_internet_connection_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     *
     * @return true if the application package name contains word hunt false otherwise
     */
    protected boolean isHuntApp(){
        // Case-insensitive substring test on the package name, so a package containing hunt
        // anywhere matches.
        return getPackageName().toLowerCase().contains("hunt");
    }

    /**
     *
     * @return true if the application package name contains word fish false otherwise
     */
    protected boolean isFishApp(){
        // Same test as isHuntApp, for the substring fish.
        return getPackageName().toLowerCase().contains("fish");
    }

    /**
     * @return true if there is a connected active network.
     */
    protected boolean isOnline()
    {
        // getActiveNetworkInfo returns null when no network is active, which counts as offline
        // here.
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Each button dismisses the dialog before acting. Mark opens the position prompt through
     * markPosition(null, false).
     */
    protected Dialog createMarkDialog()
    {
        final Dialog markDialog = new Dialog(this, R.style.DefaultDialogTheme);
        markDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        markDialog.setContentView(R.layout.dialog_mark);

        ((Button) markDialog.findViewById(R.id.mark_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                markDialog.dismiss();
                markPosition(null,false);
            }
        });

        ((Button) markDialog.findViewById(R.id.photo_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                markDialog.dismiss();

                // Item index 0 takes a new picture and index 1 picks one from the library. The
                // labels are fixed strings, not resources.
                final CharSequence[] items = {
                    "Take a Picture",
                    "Choose from Library"
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(TrackingBaseActivity.this);
                builder.setTitle("Select an option");
                builder.setItems(items, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int item)
                    {
                        if(item == 0)
                        {
                            takePhoto();
                        }
                        else if(item == 1)
                        {
                            selectPhotoFromLibrary();
                        }
                    }
                });

                builder.show();
            }
        });

        ((Button) markDialog.findViewById(R.id.video_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                markDialog.dismiss();
                takeVideo();
            }
        });

        ((ImageButton) markDialog.findViewById(R.id.gallery_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                markDialog.dismiss();
                openGallery();
            }
        });

        ((Button) markDialog.findViewById(R.id.audio_button)).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                markDialog.dismiss();
                recordAudio();
            }
        });

        return markDialog;
    }

    public void setMarkerMove(boolean parIsMarkerMove) {
        isMarkerMove = parIsMarkerMove;
    }

    public boolean isMarkerMove() {
        return isMarkerMove;
    }

    /**
     * Only a camera-move edit saves the dragged marker; subclasses can extend this for the other
     * case.
     */
    protected void onMarkerEdit(boolean cameraMove)
    {
        if (cameraMove) markerMoveSavePosition();
    }


    /**
     * Dispatches the results of the prompts and captures launched above by request code. Several
     * prompts signal acceptance with result code 2 rather than RESULT_OK, while the alerts use
     * ALERT_RESULT_POS and ALERT_RESULT_NEG. Unknown codes go to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case Constants.Dialog.DIALOG_POSITION_PROMPT: // create waypoint
            {
                if( resultCode == 2 )
                {
                    if( data == null || data.getExtras() == null ) return;
                    Bundle extras = data.getExtras();

                    GeodeticCoordinate geo = new GeodeticCoordinate(extras.getDouble("extra_lat"), extras.getDouble("extra_long"));
                    if( extras.containsKey("extra_alt"))
                    {
                        geo.setAltitude(extras.getFloat("extra_alt"));
                    }

                    double accuracy = 0.0;
                    // Mode comes back as a long extra and is narrowed to int. Without it, mode
                    // stays UNKNOWN and accuracy stays 0.0.
                    int mode = PrecisionLocation.Mode.UNKNOWN.getIntValue();
                    if( extras.containsKey("extra_mode"))
                    {
                        mode =  (int) extras.getLong("extra_mode");
                        accuracy = extras.getDouble("extra_accuracy");
                    }

                    markWaypoint(extras.getString("extra_name"), extras.getString("extra_desc"), geo, mode, accuracy);
                }
                // Runs for every result, accepted or not. It clears the POI and its trip but keeps
                // the popup.
                cleanActivePoi(false);
                break;
            }
            case Constants.Dialog.ALERT_POI_DELETE: // delete POI
            {
                if(resultCode == Constants.Dialog.ALERT_RESULT_POS)
                {

                    // The sync thread below starts only for a POI that already has a server id.
                    activeTrip.deletePoi( activePoi );
                    TripManager.getInstance().saveTrip(activeTrip);
                    ((SQLiteTripManager) TripManager.getInstance()).updateTripRevisionNum(activeTrip.getId(), activeTrip.getRevisionNumber());

                    if( activePoi.getServerId() != -1 )
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                startSyncingTrips(true);
                            }
                        }.start();

                    // Kept in a local because cleanActivePoi nulls activePoi, and the waypoint
                    // check below still needs the deleted point.
                    final PointOfInterest poi = activePoi;
                    cleanActivePoi(true);

                    updatedPOIs();
                    checkForDeletingCurrentWaypoint(poi);
                }
                break;
            }
            case Constants.Dialog.DIALOG_TRIP_CONTINUE: // continue trip prompt
            case Constants.Dialog.DIALOG_POINT_CONTINUE:
            {
                if( resultCode == Constants.Dialog.ALERT_RESULT_POS )
                {
                    // Continue keeps the current trip and replays the pending actions. New closes
                    // it and creates another, either automatically or through the create dialog,
                    // whose result replays them.
                    getOutdoorsApplication().continueActiveTrip();
                    if( shouldStartTracking )
                    {
                        shouldStartTracking = false;
                        startTracking();
                    }
                    if( shouldCreateWaypoint)
                    {
                        shouldCreateWaypoint = false;
                        createWaypoint();
                    }
                }
                else if( resultCode == Constants.Dialog.ALERT_RESULT_NEG )
                {
                    closeActiveTrip(false);
                    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_create", false))
                    {
                        autoCreateActiveTrip();
                        if( shouldStartTracking )
                        {
                            shouldStartTracking = false;
                            startTracking();
                        }
                        if( shouldCreateWaypoint)
                        {
                            shouldCreateWaypoint = false;
                            createWaypoint();
                        }
                    }
                    else
                    {
                        openCreateTripDialog();
                    }
                }
                break;
            }
            case Constants.Dialog.DIALOG_TRACK_CONTINUE: // continue track prompt
            {
                // New starts a new lap before resuming; continue only resumes. Any other result
                // leaves the recorder paused.
                ActivityRecorder recorder = getOutdoorsApplication().getActivityRecorder();

                if( resultCode == Constants.Dialog.ALERT_RESULT_NEG )
                {
                    recorder.newLap();
                    recorder.resume();
                    showToast(R.string.recording_track);
                }
                else if( resultCode == Constants.Dialog.ALERT_RESULT_POS )
                {
                    recorder.resume();
                    showToast(R.string.recording_track);
                }
                break;
            }
            case Constants.LocationFeatures.FEATURE_TRACK_RECORDING: // GPS request for tracking
            {
                if (resultCode == RESULT_OK)
                {
                    // GPS became available after the request, so the toggle is retried.
                    toggleTracking();
                }
                break;
            }
            case Constants.Dialog.GOTO_REQUEST:
            {
                if( resultCode == 2 )
                {
                    updatedWaypoint();
                    updateViews();
                }
                break;
            }
            case Constants.LocationFeatures.FEATURE_MARK_POI: // GPS request for marking
            {
                if( resultCode == RESULT_OK )
                {
                    markWaypoint();
                }
                break;
            }
            // Request code 58 with RESULT_OK refreshes the tool's location.
            case 58:
            {
                if(resultCode == RESULT_OK)
                {
                    locationChanged();
                }
                break;
            }
            case Constants.Dialog.DIALOG_TRIP_CREATE: // create trip
            {
                // An accepted trip creation replays any pending start or waypoint action once the
                // trip exists. teamServerId defaults to -1, which createActiveTrip treats as no
                // team.
                if( resultCode == 2 )
                {
                    if( data != null && data.getExtras() != null)
                    {
                        Bundle extras = data.getExtras();
                        String newTripName = extras.getString("tripName");
                        String newTripAnimal = extras.getString("animal");
                        int huntType = extras.getInt("huntType");
                        int activityId = extras.getInt("activityId");
                        // Hunt type 1 uses activity 26
                        if(huntType == 1)
                            activityId = 26;
                        int teamServerId = extras.getInt("teamServerId", -1);
                        createActiveTrip(activityId, newTripName, newTripAnimal,teamServerId);
                        if( shouldStartTracking )
                        {
                            shouldStartTracking = false;
                            startTracking();
                        }
                        if( shouldCreateWaypoint)
                        {
                            shouldCreateWaypoint = false;
                            createWaypoint();
                        }
                        updateViews();
                    }
                }
                break;
            }
            case Constants.Dialog.DIALOG_EDIT_POSITION_PROMPT: // edit POI details
            {
                if( resultCode == 2 )
                {
                    if( data == null || data.getExtras() == null ) return;
                    Bundle extras = data.getExtras();
                    String name = extras.getString("extra_name");
                    String desc = extras.getString("extra_desc");
                    double latitude = extras.getDouble("extra_lat");
                    double longitude = extras.getDouble("extra_long");

                    // Storing previous name and description in temporary variables
                    final String prevName = activePoi.getName();

                    // The changed flags follow the rule in addCurrentEditablePoi: true only when
                    // the new value differs from the previous one.
                    activePoi.setName(name, name != null ? !name.equals(prevName) : prevName != null && !activePoi.getName().equals(name));
                    final String prevDesc = activePoi.getDescription();
                    activePoi.setDescription(desc, desc != null ? !desc.equals(prevDesc) : prevDesc != null && !activePoi.getDescription().equals(desc));

                    // Coordinates are compared exactly. A change makes a known precision location
                    // MANUAL with accuracy 0.0 and clears the altitude. Example: moving only the
                    // latitude updates the precision latitude but leaves its longitude as it was.
                    if (latitude != activePoi.getLatitude())
                    {
                        activePoi.setLatitude(latitude, true);
                        PrecisionLocation pl = activePoi.getPrecisionLocation();
                        if( null != pl && pl.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue() )
                        {
                            pl.setMode(PrecisionLocation.Mode.MANUAL.getIntValue(), true);
                            pl.setAccuracy( 0.0, true);
                            pl.setLatitude( activePoi.getLatitude(), true );
                            activePoi.updatePrecisionLocationSyncFlag();
                        }
                        activePoi.setAltitude(0.0f);
                        activePoi.setAltitudeAvailable(false);
                    }

                    if (longitude != activePoi.getLongitude())
                    {
                        activePoi.setLongitude(longitude, true);
                        PrecisionLocation pl = activePoi.getPrecisionLocation();
                        if( null != pl && pl.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue() )
                        {
                            pl.setMode(PrecisionLocation.Mode.MANUAL.getIntValue(), true);
                            pl.setAccuracy( 0.0, true );
                            pl.setLongitude(activePoi.getLongitude(), true);
                            activePoi.updatePrecisionLocationSyncFlag();
                        }
                        activePoi.setAltitude(0.0f);
                        activePoi.setAltitudeAvailable(false);
                    }

                    TripManager.getInstance().saveTrip(activeTrip);
                    ((SQLiteTripManager) TripManager.getInstance()).updateTripRevisionNum(activeTrip.getId(), activeTrip.getRevisionNumber());

                    if (activePoi.getServerId() != -1)
                    {
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                startSyncingTrips(true);
                            }
                        }.start();

                    }

                    updatedPOIs();
                    checkUpdateCurrentWaypoint(activePoi);
                }
                // The POI and its popup are cleared whatever the result.
                cleanActivePoi(true);
                break;
            }
            case Constants.Dialog.DIALOG_ADD__MEDIA_POSITION_PROMPT: // add media POI
            {
                if( resultCode == 2 )
                {
                    if( data == null || data.getExtras() == null ) return;
                    Bundle extras = data.getExtras();
                    String name = extras.getString("extra_name");
                    String desc = extras.getString("extra_desc");
                    double latitude = extras.getDouble("extra_lat");
                    double longitude = extras.getDouble("extra_long");

                    double accuracy = 0.0;
                    int mode = PrecisionLocation.Mode.UNKNOWN.getIntValue();
                    if( extras.containsKey("extra_mode"))
                    {
                        mode =  (int) extras.getLong("extra_mode");
                        accuracy = extras.getDouble("extra_accuracy");
                    }

                    GeodeticCoordinate geo = new GeodeticCoordinate(latitude, longitude);
                    if( extras.containsKey("extra_alt"))
                    {
                        geo.setAltitude(extras.getFloat("extra_alt"));
                    }

                    // addCurrentEditablePoi appends the media POI to the recording trip; on cancel
                    // the pending POI is simply discarded below.
                    addCurrentEditablePoi(name, desc, geo, mode, accuracy);
                }
                cleanActivePoi(true);
                break;
            }
            case 77: // social account login
            {
                if ( resultCode == RESULT_OK )
                {
                    // The social login result fires the pending jump only on RESULT_OK, and the
                    // handler is dropped either way.
                    if ( toolPreconditionCheckHandler != null )
                    {
                        toolPreconditionCheckHandler.sendEmptyMessage(0);
                    }
                }
                toolPreconditionCheckHandler = null;
                break;
            }
            case Constants.Dialog.DIALOG_ANONYMOUS_PURCHASE_MOVE_PROMPT: // connect purchases
            {
                if(resultCode == Constants.Dialog.ALERT_RESULT_POS )
                {
                    getPurchaseManager().moveAnonymousPurchasesToThisUser();
                }
                break;
            }
            case Constants.Dialog.ALERT_ROUTE_DELETE: // delete route
            {
                if( resultCode == Constants.Dialog.ALERT_RESULT_POS)
                {
                    // The route is deleted and the trip saved. The sync starts only when the route
                    // exists on the server, and then selectedRoute and activeTrip are cleared.
                    activeTrip.deleteRoute( selectedRoute );
                    ((SQLiteTripManager) TripManager.getInstance()).saveTrip(activeTrip);
                    ((SQLiteTripManager) TripManager.getInstance()).updateTripRevisionNum(activeTrip.getId(), activeTrip.getRevisionNumber());
                    if( selectedRoute.getServerId() != -1 )
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                startSyncingTrips(true);
                            }
                        }.start();

                    selectedRoute = null;
                    activeTrip    = null;
                    updatedTrip();
                }
                break;
            }
            case Constants.Dialog.DIALOG_ROUTE_EDIT: // edit route
            {
                if( resultCode == 2)
                {
                    if( data == null || data.getExtras() == null ) return;
                    Bundle extras = data.getExtras();
                    if( selectedRoute != null && activeTrip != null )
                    {
                        String name = extras.getString("routeName");
                        String desc = extras.getString("routeDesc");

                        // A change counts only when the text differs and is not an empty string
                        // replacing a missing value. Example: old null and new empty gives false,
                        // old Ridge and new Ridge gives false, and old Ridge and new empty gives
                        // true. Both extras must be non-null.
                        selectedRoute.setName(name, !name.equals(selectedRoute.getName()) && (name.length() != 0 || selectedRoute.getName() != null));
                        selectedRoute.setDescription(desc, !desc.equals(selectedRoute.getDescription()) && (desc.length() != 0 || selectedRoute.getDescription() != null));

                        ((SQLiteTripManager) TripManager.getInstance()).updateRoute(selectedRoute);
                        if( selectedRoute.getServerId() != -1 )
                            new Thread()
                            {
                                @Override
                                public void run()
                                {
                                    startSyncingTrips(true);
                                }
                            }.start();

                        updatedTrip();
                    }
                }
                break;
            }
            case Constants.Dialog.ALERT_TRACK_DELETE: // delete track
            {
                if( resultCode == Constants.Dialog.ALERT_RESULT_POS)
                {
                    // Besides deleting, this sets isCurrentTrackDeleted, so startTracking on the
                    // paused recorder restarts without the continue prompt.
                    activeTrip.deleteTrack( activeTrack );
                    ((SQLiteTripManager) TripManager.getInstance()).saveTrip(activeTrip);
                    ((SQLiteTripManager) TripManager.getInstance()).updateTripRevisionNum(activeTrip.getId(), activeTrip.getRevisionNumber());
                    if( activeTrack.getServerId() != -1 )
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                startSyncingTrips(true);
                            }
                        }.start();

                    activeTrack  = null;
                    activeTrip   = null;
                    isCurrentTrackDeleted = true;
                    updatedTrip();

                }
                break;
            }
            case Constants.Dialog.ALERT_ELITE_REQUIRED: // upgrade app
            {
                if( resultCode == Constants.Dialog.ALERT_RESULT_POS )
                {
                    getOutdoorsApplication().showUpgradeActivity(this);
                }
                break;
            }
            case Constants.Dialog.DIALOG_TRACK_EDIT: // edit track
            {
                if( resultCode == 2)
                {
                    if( data == null || data.getExtras() == null ) return;
                    Bundle extras = data.getExtras();
                    if( activeTrack != null && activeTrip != null )
                    {
                        String name = extras.getString("trackName");
                        String desc = extras.getString("trackDesc");

                        final String prevName = activeTrack.getName();
                        // Same rule as for POI names: a null new value counts as changed only when
                        // the old value was non-null.
                        activeTrack.setName(name, (name != null) ? !name.equals(prevName) : (prevName) != null && !activeTrack.getName().equals(name));
                        final String prevDesc = activeTrack.getDescription();
                        activeTrack.setDescription(desc, (desc != null) ? !desc.equals(prevDesc) : (prevDesc) != null && !activeTrack.getDescription().equals(desc));

                        ((SQLiteTripManager) TripManager.getInstance()).updateTrack(activeTrack);
                        if( activeTrack.getServerId() != -1 )
                            new Thread()
                            {
                                @Override
                                public void run()
                                {
                                    startSyncingTrips(true);
                                }
                            }.start();

                        updatedTrip();
                    }
                }
                break;
            }
            case Constants.Dialog.ACTIVITY_REQUEST_CODE_PHOTO: // take photo
            {
                if (resultCode == RESULT_OK && photoUri != null)
                {
                    // A Uri returned in the result Intent replaces the prepared one.
                    if ( data != null && data.getData() != null)
                        photoUri = data.getData();

                    int size = MediaManager.getSizeFromUri(this, photoUri);
                    MediaManager.scanMedia(this,photoUri.getPath());
                    photoTaken(photoUri.toString(), size,false);
                    photoUri = null;
                }
                else if (resultCode == RESULT_CANCELED && photoUri != null)
                {
                    // Cancelling discards the prepared output and the pending POI.
                    MediaManager.cancelPhotoCapture(this, photoUri);
                    cleanActivePoi(true);
                    photoUri = null;
                }
                break;
            }
            case Constants.Dialog.ACTIVITY_REQUEST_CODE_GALLERY: // select photo from library
            {
                if (resultCode == RESULT_OK && photoUri != null)
                {
                    if(data != null && data.getData() != null)
                    {
                        // Copy the selected image to the output uri
                        String srcPath = getFileNameByUri(this, data.getData());
                        // The library path comes from the MediaStore DATA column. A failed copy
                        // discards the prepared output and no photo is added.
                        File dest = new File(photoUri.getPath());
                        try
                        {
                            if (srcPath == null)
                                throw new IOException("No file path for selected image");
                            FileUtils.copyFile(new File(srcPath),dest);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            MediaManager.cancelPhotoCapture(this, photoUri);
                            photoUri = null;
                            Toast.makeText(this, R.string.errorUnexpected, Toast.LENGTH_SHORT).show();
                            break;
                        }

                    }
                    // A successful copy, or an OK result without data, continues with the prepared
                    // Uri.
                    int size = MediaManager.getSizeFromUri(this, photoUri);
                    MediaManager.scanMedia(this, photoUri.getPath());
                    photoTaken(photoUri.toString(), size, false);
                    photoUri = null;
                }
                else if (resultCode == RESULT_CANCELED && photoUri != null)
                {
                    MediaManager.cancelPhotoCapture(this, photoUri);
                    photoUri = null;
                }
                break;
            }
            case Constants.Dialog.ACTIVITY_REQUEST_CODE_VIDEO: { // take video
                // The video Uri is read from the Intent. Any other outcome, including a missing
                // Intent, clears the pending POI.
                if (resultCode == RESULT_OK && data != null)
                {
                    Uri videoUri = data.getData();
                    int size = MediaManager.getSizeFromUri(this, videoUri);
                    MediaManager.scanMedia(this,videoUri.getPath());
                    videoRecorded(videoUri.toString(), size);
                }
                else
                    cleanActivePoi(true);

                break;
            }
            case Constants.Dialog.ACTIVITY_REQUEST_CODE_AUDIO: { // record audio
                // The recorder is stopped first in every case, and its Uri is preferred; the
                // Intent's data is a fallback only for RESULT_OK. A cancel without a Uri does
                // nothing more, while other failures clear the POI and show an error.
                Uri audioUri = MediaManager.onAudioRecordingStopped(this);

                if (audioUri == null && data != null && resultCode == RESULT_OK)
                    audioUri = data.getData();

                if (audioUri != null) {
                    int size = MediaManager.getSizeFromUri(this, audioUri);
                    MediaManager.scanMedia(this, audioUri.getPath());
                    audioRecorded(audioUri.toString(), size);
                }
                else if (resultCode != RESULT_CANCELED) {
                    cleanActivePoi(true);
                    Toast.makeText(this, R.string.errorUnexpected, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }


    /**
     * Show the Create New Trip Dialog
     */
    public void openCreateTripDialog()
    {
        // The dialog activity class comes from the application object, and its result arrives as
        // DIALOG_TRIP_CREATE.
        Intent tripDetails = new Intent(this, ( (WelvavexBaseApplication) getApplication() ).getDialogCreateTripClass());
        startActivityForResult(tripDetails, Constants.Dialog.DIALOG_TRIP_CREATE);
    }

    /**
     * A null poi forces fromCameraIdle to true, so the prompt gets the position of whatever
     * activePoi is already set. A given poi becomes active, but its position is sent only when
     * fromCameraIdle is true. Mode and accuracy are added only for a known precision mode, and the
     * result arrives as DIALOG_POSITION_PROMPT.
     */
    public void markPosition( PointOfInterest poi, boolean fromCameraIdle )
    {
        if( poi != null )
            setActivePoi(poi, null, null);
        else
        {
            fromCameraIdle = true;
        }
        Intent intent = new Intent(this, ( (WelvavexBaseApplication) getApplication() ).getPositionDialogClass());
        intent.putExtra("extra_is_new_point", true);
        if( activePoi != null )
        {

            if( fromCameraIdle )
            {
                intent.putExtra("extra_bool_location_provided", true);
                intent.putExtra("extra_lat", activePoi.getLatitude());
                intent.putExtra("extra_long", activePoi.getLongitude());

                PrecisionLocation pl = activePoi.getPrecisionLocation();
                if( null != pl && pl.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue() )
                {
                    intent.putExtra("extra_mode", pl.getMode());
                    if(pl.hasAccuracy())
                    {
                        intent.putExtra("extra_accuracy", pl.getAccuracy());
                    }
                }
            }
        }
        startActivityForResult(intent, Constants.Dialog.DIALOG_POSITION_PROMPT);

    }

    /**
     * Reads activePoi rather than the poi argument and needs its media set, as the capture
     * callbacks ensure before calling. Without a provided location, only the name, description and
     * media go to the prompt, and the user supplies the position. The media keys reuse the poi-
     * key names of the saved state.
     */
    public void launchAddMediaDialogPositionPrompt( PointOfInterest poi, boolean locationProvided )
    {
        Intent intent = new Intent( this, DialogMediaPositionPrompt.class);
        intent.putExtra("extra_name", activePoi.getName());
        intent.putExtra("extra_desc", activePoi.getDescription());

        if( locationProvided )
        {
            intent.putExtra("extra_bool_location_provided", true);
            intent.putExtra("extra_lat", activePoi.getLatitude());
            intent.putExtra("extra_long", activePoi.getLongitude());

            if(activePoi.isAltitudeAvailable())
                intent.putExtra("extra_alt", activePoi.getAltitude());

            PrecisionLocation pl = activePoi.getPrecisionLocation();
            if( pl != null && pl.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue() )
            {
                intent.putExtra("extra_mode", pl.getMode());
                if(pl.hasAccuracy())
                {
                    intent.putExtra("extra_accuracy", pl.getAccuracy());
                }
            }
        }

        intent.putExtra("extra_has_media", true);
        intent.putExtra("poi-media-size", activePoi.getMedia().getSize());
        intent.putExtra("poi-media-author", activePoi.getMedia().getAuthor());
        intent.putExtra("poi-media-copyright", activePoi.getMedia().getCopyright());
        intent.putExtra("poi-media-content-type", activePoi.getMedia().getContentType());
        intent.putExtra("poi-media-content-ts", activePoi.getMedia().getTimestamp());
        intent.putExtra("poi-media-content-uri", activePoi.getMedia().getFilename());
        intent.putExtra("poi-media-content-mediatype", activePoi.getMedia().getType());

        startActivityForResult(intent, Constants.Dialog.DIALOG_ADD__MEDIA_POSITION_PROMPT);
    }

    /**
     * Hooks for subclasses; the sync handler posts tripSyncFinished to the UI thread.
     */
    protected void tripSyncStarted(){}
    protected void tripSyncFinished(Object src, String action){}

    /**
     * Gets the actual path of given uri, file name.
     */
    public static String getFileNameByUri(Context context, Uri uri)
    {
        // Queries the single DATA column for the Uri. It returns null when there is no row or the
        // provider lacks that column, and the cursor is closed in both cases.
        String[] projection  ={MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri,projection,null,null,null);

        String fileName = null;
        try
        {
            if (cursor.moveToFirst())
            {
                int columnIndex = cursor.getColumnIndex(projection[0]);
                if (columnIndex != -1)
                    fileName = cursor.getString(columnIndex);
            }
        }
        finally
        {
            cursor.close();
        }

        return fileName;
    }

    /**
     * Determines whether app is running on Amazon App store or Google Market
     * @return true if Installed from Amazon App Store false otherwise
     */
    public boolean isAppInstalledFromAmazonAppStore()
    {
        // Compares the app_store string resource with a fixed store name, ignoring case.
        return getString(R.string.app_store).equalsIgnoreCase("Amazon");
    }
}
