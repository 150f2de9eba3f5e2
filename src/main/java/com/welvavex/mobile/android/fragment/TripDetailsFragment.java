package com.welvavex.mobile.android.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.UtilBarBaseActivity;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.map.CustomMapManager;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.outdoors.gpsapp.dao.CustomMap;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.GetInAppProductContent;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

public class TripDetailsFragment extends OutdoorsFragment {

    protected static final int TRIP_READY = 0;
    protected static final int ERROR = 3;
    protected static final int MAX_DOWNLOADED_MEDIA_DISPLAYED = 30;
    private final UIUpdater uiUpdater = new UIUpdater(this);
    protected WelvavexBaseActivity mActivity;
    protected Trip trip;
    protected volatile boolean cancelled;
    protected int tripId = -1;
    protected int serverId = -1;
    protected int productId = -1;
    protected boolean tripIsLocal = true;

    // This is a flag used to indicate whether this fragment has been loaded at least once.
    // Used to determine whether we should reloaded the fragment when a trip field is updated
    protected boolean isTripDetailsFragmentLoaded = false;
    protected boolean isActiveTrip;

    protected boolean showQuickActionLabels = false;

    protected WelvavexMapView mapView = null;

    @Override
    public void onResume() {
        super.onResume();
        isActiveTrip = (getOutdoorsApplication().tripActive()) && (tripId == getOutdoorsApplication().getRecordingTrip().getId());
        // If the trip details includes is currently recording, then we have to update the UI every time the fragment resumes
        // since the recording trip can always change
        if (isActiveTrip || !isTripDetailsFragmentLoaded) {
            setupTripItems();
            setupTrip();
            isTripDetailsFragmentLoaded = true;
        }

        if (mapView != null) {
            mapView.onResume();
        }

        registerForLocalBroadcast("BROADCAST_TRIP_UPDATED");
    }

    @Override
    public void onPause() {
        unregisterLocalBroadcastReceivers();

        if (mapView != null) {
            mapView.onPause();
        }

        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_details_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (WelvavexBaseActivity) getActivity();
    }

    @Override
    protected void broadcastReceived(Context context, String action, Intent intent) {
        if ("BROADCAST_TRIP_UPDATED".equals(action)) {
            int locTripId = intent.getIntExtra("EXTRA_TRIP_ID", -1);
            long updateTime = intent.getLongExtra("EXTRA_UPDATE_TIME", -1);

            // perform whatever actions need to be performed after the active trip has been updated
            if (trip != null && trip.getId() == locTripId) {
                updatedTrip();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // request code of the map download dialog
            case Constants.Dialog.ALERT_MAP_DOWNLOAD:
                if (resultCode == Constants.Dialog.ALERT_RESULT_POS) {
                    new Thread() {
                        @Override
                        public void run() {
                            ((OutdoorsApplication) mActivity.getApplication()).getMapPackManager().getMapPack(trip);
                        }
                    }.start();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setShowQuickActionLabels(boolean value) {
        showQuickActionLabels = value;
    }

    public Trip getTrip() {
        return trip;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    /**
     * function used to set the Trip object for which this TripDetailsFragment
     * will display details
     */
    public void setTrip(final Trip trip) {
        if (this.trip != null) {
            // update the trip object in a write-locked manner
            Trip old = null;
            this.trip.writeLock();
            try {
                old = this.trip;
                this.trip = trip;
            } finally {
                old.writeUnlock();
            }
        } else {
            this.trip = trip;
        }
    }

    public void setServerId(final int serverId) {
        this.serverId = serverId;
    }

    public void setProductId(final int productId) {
        this.productId = productId;
    }

    @Override
    public void updatedTrip() {
        super.updatedTrip();

        // recreate the trip
        if (tripId != -1) {
            new Thread() {
                public void run() {
                    // get the fully populated trip
                    final Trip locTrip = TripManager.getInstance().getFullTrip(tripId);

                    // set this trip as the trip for which we are displaying details
                    setTrip(locTrip);

                    // dispatch to the UI thread to update the UI
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            setupTripItems();
                        }
                    });
                }
            }.start();
        }
    }

    @Override
    public void updatedPOIs() {
        super.updatedPOIs();

        // recreate the trip
        if (tripId != -1) {
            new Thread() {
                public void run() {
                    // get the fully populated trip
                    final Trip locTrip = TripManager.getInstance().getFullTrip(tripId);

                    // set this trip as the trip for which we are displaying details
                    setTrip(locTrip);

                    // dispatch to the UI thread to update the UI
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            setupTripItems();
                        }
                    });
                }
            }.start();
        }
        setupTripItems();
    }

    @Override
    public void onTrackingStarted() {
        super.onTrackingStarted();

        setupTripItems();
    }

    /**
     * function used to remove all the displayed details (clears the view)
     * used by setupTripItems()
     */
    protected void cleanupTripItems() {
        LinearLayout content = (LinearLayout) mActivity.findViewById(R.id.detail_content);
        if (content != null) {
            content.removeAllViews();
        }
    }

    protected void setupTripItems() {
        if (trip != null && isAdded()) {
            cleanupTripItems();

            // setup view type, map or details
            setViewType();

            // setup the Summary panel for the Trip
            setupSummaryItem();
            setupMediaItem();

            // setup the Trailhead details for the Trip, if they exist
            setupTrailheadItem();

            // setup the description for the Trip, if it exists
            setupDescriptionItem();

            // render the list of points for the trip, if there are any
            setupWaypointsItem();

            // render the list of tracks for the trip, if there are any
            setupTracksItem();

            // display additional details for the Trip, if they exist
            // (this method is intended to be overriden by subclasses)
            setupMoreInfoItem();

            // update the map to display the map for this trip
            setupOrUpdateMapView();
        }
    }

    private static class UIUpdater extends Handler {

        private WeakReference<TripDetailsFragment> fragmentWeakRef;

        public UIUpdater(TripDetailsFragment fragment) {
            fragmentWeakRef = new WeakReference<TripDetailsFragment>(fragment);

        }

        @Override
        public void handleMessage(Message msg) {
            TripDetailsFragment fragment = fragmentWeakRef.get();

            if (fragment != null) {
                if (msg.what == TRIP_READY && !fragment.cancelled) {
                    fragment.setupTripItems();
                    fragment.mActivity.dismissProgressDialog();
                } else if (msg.what == ERROR && !fragment.cancelled) {
                    String msgStr;
                    if (msg.obj != null && msg.obj instanceof WelvavexException) {
                        WelvavexException welvavexEx = (WelvavexException) msg.obj;
                        msgStr = welvavexEx.getMessage();
                    } else {
                        msgStr = fragment.mActivity.getString(R.string.networkUnexpectedError);
                    }

                    fragment.mActivity.showToast(msgStr);
                    fragment.mActivity.dismissProgressDialog();
                    fragment.mActivity.finish();
                }
            }
        }

    }

    /**
     * function used to load the Trip whose details are displayed,
     * either locally or from the online Trip Store
     */
    public void setupTrip() {
        // show a progress dialog, and if it is dismissed before the Trip loads, then finish the activity
        mActivity.showProgressDialog(R.string.loading, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cancelled = true;
                mActivity.finish();
            }
        }, false);

        // check if the Trip object is already provided
        if (trip != null) {
            uiUpdater.sendEmptyMessage(TRIP_READY);
        }

        // check if a trip is active and we need to hook up the overlays associated with the active trip
        else if (isActiveTrip) {
            new Thread() {
                public void run() {
                    // use the active recording trip directly
                    setTrip(getOutdoorsApplication().getRecordingTrip());

                    // inform the UI thread to trigger a refresh of the list of trip items
                    uiUpdater.sendEmptyMessage(TRIP_READY);
                }
            }.start();
        }

        // if we are loading the trip details based on trip id, then retrieve the specified trip from the database
        else if (tripId != -1) {
            new Thread() {
                public void run() {
                    // retrieve the trip from the database
                    setTrip((TripManager.getInstance().getFullTrip(tripId)));

                    // inform the UI thread to trigger a refresh of the list of trip items
                    uiUpdater.sendEmptyMessage(TRIP_READY);
                }
            }.start();
        } else if (productId != -1) {
            // look to see whether the user has already "saved" a local copy of this trip to their device
            tripId = ((SQLiteTripManager) TripManager.getInstance()).getTripIdByProductId(productId);

            if (tripId != -1) {
                new Thread() {
                    public void run() {
                        // restore the Trip from the local SQLite database
                        setTrip(TripManager.getInstance().getFullTrip(tripId));

                        // inform the UI thread to trigger a refresh of the list of trip items
                        uiUpdater.sendEmptyMessage(TRIP_READY);
                    }
                }.start();
            } else {
                // retrieve the Trip from the online Trip Store
                RestAPISuccessFailureListener successFailureListener =
                        new RestAPISuccessFailureListener() {
                            @Override
                            public void onRestAPIMethodCallSuccess(RestAPIMethod restAPIMethod) {
                                GetInAppProductContent result = (GetInAppProductContent) restAPIMethod;
                                Vector content = result.getProductContent();

                                if (content.size() > 0 && content.firstElement() instanceof Trip) {

                                    setTrip((Trip) content.firstElement());
                                    // copy over the product id
                                    trip.setProductId(productId);

                                    boolean isPurchased = mActivity.getPurchaseManager().isPurchased(productId);

                                    if (isPurchased) {
                                        // add the trip to SQLite
                                        trip.setServerOwnerId((int) ConfigurationManager.userId.get());

                                        // mark the trip as purchased
                                        trip.setFlag(11, true);
                                        // mark the whole trip as dirty
                                        trip.setSyncDirtyFlags(Integer.MAX_VALUE);

                                        trip.setFlag(15, true);
                                        TripManager.getInstance().saveTrip(trip);

                                        StringBuffer alertBuff =
                                                new StringBuffer(getString(R.string.action_confirm_map_download))
                                                        .append(" (" + getString(R.string.wifi_recommended) + ", ~");
                                        long packSizeEstimate = (((OutdoorsApplication) mActivity.getApplication()).getMapPackManager()).getPackSizeEstimate(trip);
                                        alertBuff.append(Formatter.formatFileSize(mActivity, packSizeEstimate));
                                        ((UtilBarBaseActivity) mActivity)
                                                .showAlertDialog(TripDetailsFragment.this, Constants.Dialog.ALERT_MAP_DOWNLOAD,
                                                        R.string.action_download, alertBuff.toString(),
                                                        R.string.action_download, R.string.later);
                                    }

                                    uiUpdater.sendEmptyMessage(TRIP_READY);
                                } else {
                                    uiUpdater.sendEmptyMessage(ERROR);
                                }
                            }

                            @Override
                            public void onRestAPIMethodCallFailure(RestAPIMethod restAPIMethod, Exception e) {
                                Message m = new Message();
                                m.obj = e;
                                m.what = ERROR;
                                uiUpdater.sendMessage(m);
                            }
                        };
                GetInAppProductContent gipc =
                        new GetInAppProductContent(successFailureListener, productId);
                gipc.execute(true);
            }

        } else if (serverId != -1) {
            // define a callback to receive the Trip from the online Trip Store
            final CallbackHandler callbackHandler =
                    new CallbackHandler() {
                        public boolean callbackAction(Object result, String info) {
                            // check if the value returned was a Trip
                            if (result instanceof Trip) {
                                Trip locTrip = (Trip) result;

                                setTrip(locTrip);

                                // inform the UI thread to trigger a refresh of the list of trip items
                                uiUpdater.sendEmptyMessage(TRIP_READY);
                            }

                            // check if the value returned represents an error
                            else if (result instanceof Exception) {
                                Message m = new Message();
                                m.obj = result;
                                m.what = ERROR;
                                uiUpdater.sendMessage(m);
                            }

                            return true;
                        }
                    };

            // check if the user has already "saved" a local copy of this trip to their device
            tripId = ((SQLiteTripManager) TripManager.getInstance()).getTripLocalIdByServerId(serverId);

            if (tripId != -1) {
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.trip_downloaded)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.use_downloaded_trip)
                        .setNegativeButton(R.string.action_download, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                tripIsLocal = false;

                                // retrieve the Trip from the online Trip Store
                                new Thread(new Runnable() {
                                    public void run() {
                                        AndroidOnlineTripManager.getInstance().getTrip(callbackHandler, serverId, false, -1);
                                    }
                                }).start();
                            }
                        })
                        .setPositiveButton(R.string.local, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // restore the Trip from the local SQLite database
                                setTrip(TripManager.getInstance().getFullTrip(tripId));

                                // inform the UI thread to trigger a refresh of the list of trip items
                                uiUpdater.sendEmptyMessage(TRIP_READY);
                            }
                        })
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                mActivity.finish();
                            }
                        })
                        .create()
                        .show();
            } else {
                tripIsLocal = false;
                // retrieve the Trip from the online Trip Store
                new Thread(new Runnable() {
                    public void run() {
                        AndroidOnlineTripManager.getInstance().getTrip(callbackHandler, serverId, false, -1);
                    }
                }).start();
            }
        } else {
            mActivity.dismissProgressDialog();
        }
    }

    /**
     * function used to render the details of top view of the trip
     * (name, activity, total distance)
     */
    protected void setupSummaryItem() {
        // get a unit formatter for formatting the distances in this trip
        UnitFormatter unitFormatter = new UnitFormatter();

        // add a new collapsable details entry for the Trip Summary
        LinearLayout summaryContent = addDetailEntry(getString(R.string.summary).toUpperCase());

        summaryContent.setPadding(3, 3, 3, 3);

        // create a summary view containing info about the Trip
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout summaryItem = (LinearLayout) inflater.inflate(R.layout.summary_item, null);

        // set the trip name
        TextView tripName = (TextView) summaryItem.findViewById(R.id.tripName);
        tripName.setText(trip.getName());

        // set the description of the trip (if it exists)
        TextView tripDesc = (TextView) summaryItem.findViewById(R.id.tripDesc);
        tripDesc.setText(trip.getSummary());

        // set information about the trip
        TextView tripStats = (TextView) summaryItem.findViewById(R.id.tripStats);
        tripStats.setText(
                getString(R.string.distance) + ": "
                        + unitFormatter.getDistanceValue(trip.getTotalDistance())
                        + " | "
                        + "Activity: " + trip.getActivity().getName());

        // if the trip was retrieved from online, then display the Purchase button
        if (!tripIsLocal) {
            final Button purchaseButton = (Button) summaryItem.findViewById(R.id.buttonPurchase);
            purchaseButton.setVisibility(View.VISIBLE);
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // disable the button so we don't try to make another purchase request
                    purchaseButton.setEnabled(false);

                    // save this trip in the local database
                    saveLocalCopyOfTrip();

                    mActivity.showToast(R.string.trip_saved);
                }
            });
        }

        // add the view to the parent container
        summaryContent.addView(summaryItem);
    }

    /**
     * function which saves a local copy of the trip, which can be accessed by the user
     * from the Trip Manager view
     */
    public void saveLocalCopyOfTrip() {
        trip.writeLock();
        try {
            trip.setServerOwnerId((int) ConfigurationManager.userId.get());
            // mark the trip as purchased
            trip.setFlag(11, true);
            // mark the whole trip as dirty
            trip.setSyncDirtyFlags(Integer.MAX_VALUE);
            trip.setFlag(15, true);

            // iterate over all downloaded media data (if any), and save the data to disk
            TripMediaFragment mediaContent = (TripMediaFragment) getFragmentManager().findFragmentByTag("tripMediaFragment");
            if (mediaContent != null) {
                ArrayList<TripMediaFragment.Thumbnail> thumbnails = mediaContent.getThumbnails();

                int thumbCount = thumbnails.size();
                for (int thumbIdx = 0; thumbIdx < thumbCount; thumbIdx++) {
                    int pointCount = trip.getPoints().size();
                    for (int i = 0; i < pointCount; i++) {
                        PointOfInterest point = (PointOfInterest) trip.getPoints().get(i);
                        Media media = point.getMedia();
                        if (media != null && thumbnails.get(thumbIdx).media.getServerId() == media.getServerId()
                                && media.getServerId() != -1) {
                            try {
                                MediaManager.saveMediaData(mActivity, media, thumbnails.get(thumbIdx).data);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } finally {
            trip.writeUnlock();
        }

        TripManager.getInstance().saveTrip(trip);
    }

    /**
     * function used to render the description view of the trip (if it has a description)
     */
    protected void setupDescriptionItem() {
        if (trip.getDescription() != null && trip.getDescription().length() != 0) {
            LinearLayout descriptionContent = addDetailEntry(getString(R.string.description).toUpperCase());
            descriptionContent.setPadding(3, 3, 3, 3);

            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout descriptionItem = (LinearLayout) inflater.inflate(R.layout.description_item, null);

            TextView descriptionText = (TextView) descriptionItem.findViewById(R.id.descriptionText);

            descriptionText.setText(Html.fromHtml(trip.getDescription()));

            descriptionContent.addView(descriptionItem);
        }
    }

    /**
     * function used to render the trail head of the trip (if it has a trail head)
     */
    protected void setupTrailheadItem() {
        if (trip.getTrailHead() != null && trip.getTrailHead().length() != 0) {
            LinearLayout trailheadContent = addDetailEntry(getString(R.string.trailhead).toUpperCase());
            trailheadContent.setPadding(3, 3, 3, 3);

            TextView trailheadText = new TextView(mActivity);
            trailheadText.setTextColor(getResources().getColor(R.color.DefaultTextColor));
            trailheadText.setText(trip.getTrailHead());
            trailheadContent.addView(trailheadText);
        }
    }

    /**
     * function used to render the collapsable list of Waypoints for this Trip
     */
    protected void setupWaypointsItem() {
        final AdvancedVector points = trip.getPoints();

        // if there are no points, just return
        if (points.size() == 0) {
            return;
        }

        // add a new collapsable details entry for the Trip Waypoints
        final LinearLayout waypointContainer = addDetailEntry(getString(R.string.waypoints).toUpperCase());
        waypointContainer.setPadding(0, 0, 0, 0);

        // get an inflater for creating the list item of each waypoint
        final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // iterate through all points to create a list view for each point
        final Trip locTrip = trip;
            // spawn a new thread for performing the work of loading the list of points
            new Thread() {
                public void run() {
                    int lockId = locTrip.readLock();
                    try {
                    for (final PointOfInterest point : (Iterable<PointOfInterest>) points) {
                        String desc = point.formatLocationWithCurrentLocationFormat();

                        String details;
                        if (point.getDescription() == null) {
                            details = "";
                        } else {
                            details = "\n" + point.getDescription();
                        }

                        // instantiate a list_item_waypoint
                        final LinearLayout pointContainer =
                                (LinearLayout) inflater.inflate(R.layout.list_item_waypoint, null);

                        TextView ptNameView = (TextView) pointContainer.findViewById(R.id.waypointName);
                        ptNameView.setText(point.getName());

                        TextView ptDescView = (TextView) pointContainer.findViewById(R.id.waypointDesc);

                        if (point.isAltitudeAvailable()) {
                            desc += "\n" + getString(R.string.tripfield_elevation_s)
                                    + ": " + new UnitFormatter().getElevationValue(point.getAltitude());
                            ptDescView.setSingleLine(false);
                        }

                        // if there is no description, then don't show it to the user
                        if (details != null && details.trim().length() > 0) {
                            desc += "\n" + details;
                            ptDescView.setSingleLine(false);
                        }

                        ptDescView.setText(desc);

                        PrecisionLocation precisionLocation = point.getPrecisionLocation();
                        if (precisionLocation != null && precisionLocation.getMode() == PrecisionLocation.Mode.RTX.getIntValue()) {
                            ImageView rtxLogoImageView = (ImageView) pointContainer.findViewById(R.id.rtx_logo);
                            rtxLogoImageView.setVisibility(View.VISIBLE);
                        }

                        // when the user hits a List Item for the point, they will be given a set of contextual actions which can be performed
                        pointContainer.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // get the point id for this point
                                int id = point.getId();

                                showActionBarForPOI(v, id, point);
                            }
                        });

                        // add the list item for this point to the waypoint container
                        if (!canUpdateUI()) {
                            return;
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                waypointContainer.addView(pointContainer);
                            }
                        });
                    }
                    } finally {
                        locTrip.readUnlock(lockId);
                    }
                }
            }.start();
    }

    /**
     * function used to render the collapsable list of recorded tracks for this trip
     */
    protected void setupTracksItem() {
        final UnitFormatter unitFormatter = new UnitFormatter();

        // add a new collapsable details entry for the Trip Tracks
        final LinearLayout trackContainer = addDetailEntry(getString(R.string.tracks).toUpperCase());
        final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // spawn a new thread for performing the work of loading the list of tracks
        new Thread() {
            public void run() {
                for (final Track track : (Iterable<Track>) trip.getTracks()) {
                    // instantiate a list_item_goto layout, since the item
                    // has a layout which matches what we need to render
                    // for this view item
                    final LinearLayout trackItem =
                            (LinearLayout) inflater.inflate(R.layout.list_item_goto, null);

                    TextView ptNameView = (TextView) trackItem.findViewById(R.id.NameView);
                    ptNameView.setText(track.getName());

                    TextView ptDescView = (TextView) trackItem.findViewById(R.id.InfoView);
                    ptDescView.setText("Distance: " + unitFormatter.getDistanceValue(track.getDistance()) +
                            " | Points: " + track.getPositions().size());

                    trackItem.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // get the track id for this track
                            int id = track.getId();

                            showActionBarForTrack(v, id, track);
                        }
                    });

                    // add the list item for this track to the track container
                    if (!canUpdateUI()) {
                        return;
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            trackContainer.addView(trackItem);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * function used to render the collapsable list of Media (photo, video, and audio)
     * for the Current Trip
     */
    protected void setupMediaItem() {
        if (trip.getMediaCount() == 0) {
            return;
        }

        // add a new collapsable details entry for the Trip Media
        LinearLayout mediaContainer = addDetailEntry(getString(R.string.media).toUpperCase());
        mediaContainer.setGravity(Gravity.CENTER_HORIZONTAL);

        // Create a TripMediaFragment to store the state of the media objects
        // for this view
        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();

        // create a new fragment to store the state of the media objects for this view
        TripMediaFragment mediaContent = new TripMediaFragment();

        // check if previous data exists
        Fragment oldMediaContent = fm.findFragmentByTag("tripMediaFragment");
        if (oldMediaContent != null) {
            trans.remove(oldMediaContent);
        }

        // add the media fragment to the fragment manager
        trans.add(mediaContent, "tripMediaFragment");
        trans.commitAllowingStateLoss();

        // set the number of thumbnails to download
        mediaContent.setMaxDownloadedMediaDisplayed(getMaxMediaToDownload());

        // set the trip to scan and create thumbnails for
        // and set the container where the media thumbnails will go
        mediaContent.setTrip(trip);
        mediaContent.setMediaContainer(mediaContainer);
    }

    /**
     * function used to render any additional details about the trip
     */
    protected void setupMoreInfoItem() {
    }

    protected LinearLayout addDetailEntry(String title) {
        // get the parent container for the trip details
        LinearLayout parent = (LinearLayout) mActivity.findViewById(R.id.detail_content);

        // inflate the trip detail item layout defn into the parent container
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout entryContainer = (LinearLayout) inflater.inflate(R.layout.trip_detail_item, null);

        // get the collapsable content of the entry
        final LinearLayout toggleContent = (LinearLayout) entryContainer.findViewById(R.id.entry_content);

        // get the toggle button used as the section header
        ToggleButton entryTitle = (ToggleButton) entryContainer.findViewById(R.id.entry_title);

        if (entryTitle != null) {
            // set the onClick method for the section header
            entryTitle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // set visibility of the trip item content
                    toggleContent.setVisibility(toggleContent.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                }
            });

            // set the title of the section header
            entryTitle.setText(title);

            // when used for ToggleButton, you need to set the textOff and textOn
            entryTitle.setTextOff(title);
            entryTitle.setTextOn(title);
        }

        // add the item to the parent container for the trip details
        parent.addView(entryContainer);

        // return the content container for the entry
        return toggleContent;
    }

    protected void showActionBarForTrack(View v, final int trackId, final Track track) {
        PopupActionBar popupAB = new PopupActionBar(v);
        addActionItemsForTracks(popupAB, trackId, track);

        popupAB.show(v);
    }

    protected void showActionBarForPOI(View v, final int poiId, final PointOfInterest poi) {
        PopupActionBar popupAB = new PopupActionBar(v);
        addActionItemsForPOIs(popupAB, poiId, poi);

        popupAB.show(v);
    }

    protected void showActionBarForRoute(View v, final int routeId, final Route route) {
        PopupActionBar popupAB = new PopupActionBar(v);
        addActionItemsForRoutes(popupAB, routeId, route);

        popupAB.show(v);
    }

    protected void showActionBarForCustomMap(View v, final int customMapId, final CustomMap customMap) {
        PopupActionBar popupAB = new PopupActionBar(v);
        addActionItemsForCustomMaps(popupAB, customMapId, customMap);

        // only show the popup actionbar if it has elements
        if (popupAB.getActionItemCount() > 0) {
            popupAB.show(v);
        }
    }

    protected void addActionItemsForTracks(PopupActionBar popUpActionBar, final int trackId, final Track track) {
        ActionBarItem.ItemAction viewAction = new ActionBarItem.ItemAction() {

            @Override
            public void action(final PopupActionBar actionBar) {

                // create an intent for the map activity which views the a specific trip track
                Intent intent = new Intent(mActivity, getOutdoorsApplication().getMapActivityClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXTRA_SHOULD_SHOW_NAV_DRAWER_BOOL", true);

                GeoRegion extents = track.getExtents();
                if (extents != null) {
                    intent.putExtra("extra_zoom_extents",
                            new double[]{extents.getNorthBoundary(), extents.getSouthBoundary(), extents.getEastBoundary(), extents.getWestBoundary()});
                }

                startActivity(intent);

                actionBar.dismiss();
            }
        };
        ActionBarItem viewItem = new ActionBarItem(R.drawable.icon_trip_view,
                (showQuickActionLabels ? getString(R.string.action_view) : null), viewAction);
        // Only display view option if the trip is the current one and tracking is on
        if ((getOutdoorsApplication().tripActive()) && (tripId == getOutdoorsApplication().getRecordingTrip().getId())) {
            popUpActionBar.addActionItem(viewItem);
        }

        ActionBarItem goToStart = new ActionBarItem(R.drawable.icon_point_goto_start,
                (showQuickActionLabels ? getString(R.string.action_goto_start) : null),
                new ActionBarItem.ItemAction() {
                    @Override
                    public void action(PopupActionBar actionBar) {
                        // set the current waypoint location with the first element's position (start)
                        if (track.getPositions().size() == 0) {
                            Toast.makeText(mActivity, R.string.error_no_waypoints, Toast.LENGTH_SHORT).show();
                        } else {
                            // wptPosition will hold the location of the point where the user has indicated
                            // that they wish to navigate to
                            GpsPosition wptPosition = track.getPositions().firstElement();

                            // if the position for this track is valid, then set it to the current active waypoint location
                            if (wptPosition.hasPositionData()) {
                                getOutdoorsActivity().setCurrentWaypointLocation(getString(R.string.start),
                                        0,
                                        wptPosition.getGpsFixData().getLatitude(),
                                        wptPosition.getGpsFixData().getLongitude(),
                                        "TRACK_POINT");

                                Toast.makeText(mActivity, R.string.wpt_set, Toast.LENGTH_SHORT).show();
                            }
                        }

                        actionBar.dismiss();
                    }
                });
        popUpActionBar.addActionItem(goToStart);

        ActionBarItem goToEnd = new ActionBarItem(R.drawable.icon_point_goto_end,
                (showQuickActionLabels ? getString(R.string.action_goto_end) : null),
                new ActionBarItem.ItemAction() {
                    @Override
                    public void action(PopupActionBar actionBar) {
                        // set the current waypoint location with the last element's position (stop)
                        if (track.getPositions().size() == 0) {
                            Toast.makeText(mActivity, R.string.error_no_waypoints, Toast.LENGTH_SHORT).show();
                        } else {
                            // wptPosition will hold the location of the point where the user has indicated
                            // that they wish to navigate to
                            GpsPosition wptPosition = track.getPositions().lastElement();

                            // if the position for this track is valid, then set it to the current active waypoint location
                            if (wptPosition.hasPositionData()) {
                                getOutdoorsActivity().setCurrentWaypointLocation(getString(R.string.stop),
                                        0,
                                        wptPosition.getGpsFixData().getLatitude(),
                                        wptPosition.getGpsFixData().getLongitude(),
                                        "TRACK_POINT");

                                Toast.makeText(mActivity, R.string.wpt_set, Toast.LENGTH_SHORT).show();
                            }
                        }

                        actionBar.dismiss();
                    }
                });
        popUpActionBar.addActionItem(goToEnd);
    }

    protected void addActionItemsForPOIs(PopupActionBar popUpActionBar, final int poiId, final PointOfInterest poi) {
        ActionBarItem.ItemAction viewAction = new ActionBarItem.ItemAction() {

            @Override
            public void action(final PopupActionBar actionBar) {

                // the coordinates represent a discrete point on the map, so the geo-region's N is equal to S,
                // W is equal to E
                GeoRegion extents = new GeoRegion(
                        poi.getLatitude(),
                        poi.getLatitude(),
                        poi.getLongitude(),
                        poi.getLongitude());

                double[] extentsArray = new double[]{
                        extents.getNorthBoundary(),
                        extents.getSouthBoundary(),
                        extents.getEastBoundary(),
                        extents.getWestBoundary()
                };

                // create an intent for the map activity which views the a specific POI
                Intent intent = new Intent(mActivity, getOutdoorsApplication().getMapActivityClass());
                intent.putExtra("extra_zoom_extents", extentsArray);

                // if the user is viewing an active trip, then we don't pass down the trip ID
                if (!getOutdoorsApplication().tripActive() || (tripId != getOutdoorsApplication().getRecordingTrip().getId())) {
                    // pass the tripId that the user wants to zoom in on (which is different from the active current trip)
                    intent.putExtra("extra_trip_id", tripId);
                }

                intent.putExtra("EXTRA_SHOULD_SHOW_NAV_DRAWER_BOOL", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);

                actionBar.dismiss();
            }
        };
        ActionBarItem viewItem = new ActionBarItem(R.drawable.icon_trip_view,
                (showQuickActionLabels ? getString(R.string.action_view) : null),
                viewAction);
        popUpActionBar.addActionItem(viewItem);

        ActionBarItem gotoItem = new ActionBarItem(R.drawable.icon_point_goto,
                (showQuickActionLabels ? getString(R.string.action_goto) : null),
                new ActionBarItem.ItemAction() {
                    @Override
                    public void action(PopupActionBar actionBar) {
                        // set the waypoint location with the selected POI
                        Toast.makeText(mActivity, R.string.wpt_set, Toast.LENGTH_SHORT).show();
                        getOutdoorsActivity().setCurrentWaypointLocation(poi);

                        actionBar.dismiss();
                    }
                });
        popUpActionBar.addActionItem(gotoItem);
    }

    protected void addActionItemsForRoutes(PopupActionBar popUpActionBar, final int routeId, final Route route) {
        ActionBarItem.ItemAction viewAction = new ActionBarItem.ItemAction() {

            @Override
            public void action(final PopupActionBar actionBar) {

                // create an intent for the map activity which views the a specific route
                Intent intent = new Intent(mActivity, getOutdoorsApplication().getMapActivityClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXTRA_SHOULD_SHOW_NAV_DRAWER_BOOL", true);

                GeoRegion extents = route.getExtents();
                if (extents != null) {
                    intent.putExtra("extra_zoom_extents",
                            new double[]{extents.getNorthBoundary(), extents.getSouthBoundary(), extents.getEastBoundary(), extents.getWestBoundary()});
                }

                startActivity(intent);

                actionBar.dismiss();
            }
        };
        ActionBarItem viewItem = new ActionBarItem(R.drawable.icon_trip_view,
                (showQuickActionLabels ? getString(R.string.action_view) : null), viewAction);
        // Only display view option if the trip is the current one and tracking is on
        if ((getOutdoorsApplication().tripActive()) && (tripId == getOutdoorsApplication().getRecordingTrip().getId())) {
            popUpActionBar.addActionItem(viewItem);
        }
    }

    protected void addActionItemsForCustomMaps(PopupActionBar popUpActionBar, final int customMapId, final CustomMap customMap) {
        ActionBarItem.ItemAction viewAction = new ActionBarItem.ItemAction() {

            @Override
            public void action(final PopupActionBar actionBar) {
                // create an intent for the map activity which views the a specific custom map
                Intent intent = new Intent(mActivity, getOutdoorsApplication().getMapActivityClass());
                intent.putExtra("EXTRA_SHOULD_SHOW_NAV_DRAWER_BOOL", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // if the user is viewing an active trip, then we don't pass down the trip ID
                if (!getOutdoorsApplication().tripActive() || (tripId != getOutdoorsApplication().getRecordingTrip().getId())) {
                    // pass the tripId that the user wants to zoom in on (which is different from the active current trip)
                    intent.putExtra("extra_trip_id", tripId);
                }

                GeoRegion extents = null;
                CustomMap.Metadata customMapMetadata = CustomMapManager.getInstance().getMetadata(customMap);
                if (customMapMetadata != null) {
                    extents = customMapMetadata.getGeoRegion();
                }

                if (extents != null) {
                    intent.putExtra("extra_zoom_extents",
                            new double[]{
                                    extents.getNorthBoundary(),
                                    extents.getSouthBoundary(),
                                    extents.getEastBoundary(),
                                    extents.getWestBoundary()});
                }

                startActivity(intent);

                actionBar.dismiss();
            }
        };
        ActionBarItem viewItem = new ActionBarItem(R.drawable.icon_trip_view,
                (showQuickActionLabels ? getString(R.string.action_view) : null), viewAction);
        // Only display view option if the trip is the current one and tracking is on
        if ((getOutdoorsApplication().tripActive()) && (tripId == getOutdoorsApplication().getRecordingTrip().getId())) {
            popUpActionBar.addActionItem(viewItem);
        }
    }

    protected int getMaxMediaToDownload() {
        return MAX_DOWNLOADED_MEDIA_DISPLAYED;
    }

    public void selectedDetails(View v) {
        setupTripItems();

        if (mapView != null) {
            mapView.setVisibility(View.GONE);
        }
    }

    public void selectedMap(View v) {
        cleanupTripItems();
        setupOrUpdateMapView();

        if (mapView != null) {
            mapView.setVisibility(View.VISIBLE);
        }
    }

    public void setViewType() {
        boolean showViewButtons = false;
        if (tripId != -1) {
            // hide the view type buttons for the active recording trip
            boolean isActiveTrip = (getOutdoorsApplication().tripActive()) && (tripId == getOutdoorsApplication().getRecordingTrip().getId());
            showViewButtons = !isActiveTrip;
            if (mapView != null) {
                mapView.setVisibility(View.GONE);
            }
            RadioButton sectionsBtn = (RadioButton) findViewById(R.id.details_button);
            sectionsBtn.setChecked(true);
        }
        if (showViewButtons) {
            findViewById(R.id.view_type).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.view_type).setVisibility(View.GONE);
        }
        //hide the map pack button for the unregistered user
        if (!LoginManager.getInstance().isUserLoggedIn() && WelvavexBaseApplication.getInstance().isTNPApp()) {
            findViewById(R.id.map_pack_button).setVisibility(View.GONE);
        } else {
            findViewById(R.id.map_pack_button).setVisibility(View.VISIBLE);
        }
    }

    protected void setupOrUpdateMapView() {

        if (mapView != null) {
            mapView.removeAllViewsInLayout();
            mapView.invalidate();
        } else {
            mapView = (WelvavexMapView) mActivity.findViewById(R.id.map_view);
            mapView.setupZoomButtons();
            mapView.setMultiTouchControls(true);

            registerForContextMenu(mapView);

            mapView.restoreMapViewState();

            mapView.setupTripOverlay(true, trip, null);
            mapView.setupRouteOverlay(true, trip, null);
            mapView.setupPoiOverlay(true, null, trip);
            mapView.setupScaleBarOverlay();
            mapView.setupLocationOverlay();
            mapView.setupRotationGestureOverlay();

            // zoom to the extent of this trip
            mapView.zoomToTripExtent(trip);
        }
    }
}
