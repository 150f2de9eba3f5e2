/*
 * Shows the user's trips in a list backed by a local SQLite cursor, with per-row recording, sync
 * and media icons, and a popup of per-trip actions: edit, view, delete, upload, share, map
 * download, secret link and GPX export. refreshTripList queries the cursor again using the sort
 * and filter fields and hands it to the adapter built in setupListView. Lifecycle callbacks and a
 * trip-updated broadcast both trigger that refresh. showActionBar records the chosen trip in
 * currentTripId, which onActivityResult reads when the edit dialog or the delete confirmation
 * returns. Opening a trip runs on a worker thread, and a trip with only its header stored locally
 * is downloaded first through the online trip manager.
 */
package com.welvavex.mobile.android.fragments;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.OutdoorsBaseActivity;
import com.welvavex.mobile.android.TrackingBaseActivity;
import com.welvavex.mobile.android.WelvavexFragment;
import com.welvavex.mobile.android.UtilBarBaseActivity;
import com.welvavex.mobile.android.dialogs.DialogTripEdit;
import com.welvavex.mobile.android.dialogs.LoginRequiredDialog;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.android.tasks.GpxExportTask;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.Flags;
import com.welvavex.outdoors.backpacker.android.BackpackerApplication;
import com.welvavex.outdoors.backpacker.android.TripReviewActivity;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.GetSecretLink;

public class MyTripListFragment extends WelvavexFragment {

    /**
     * Argument keys read in onActivityCreated; a missing key there falls back to -1 (no team
     * filter), true and false respectively.
     */
    private static final String PARAM_FILTER_TEAM_ID = "filteringTeamServerId";
    private static final String PARAM_SHOW_ALL = "showAll";
    private static final String PARAM_SHOW_ONLY_MY_TRIPS = "showOnlyMyTrips";

    /**
     * When true, each quick action item gets a text label beside its icon; when false, the label
     * argument is passed as null.
     */
    protected boolean showQuickActionLabels;

    public interface ActionSelectedListener {

        public void showProgress();

        public void dismissProgress();

    }

    /**
     * Sort column and direction passed to getTripsCursor; the defaults order trips by timestamp,
     * descending. A change has no effect until the next refreshTripList or refreshTripListSort.
     */
    protected String sortField = "timestamp";

    protected boolean sortAsc = false;

    protected SQLiteTripManager sqliteTM;

    /**
     * Trip whose popup was opened last. onActivityResult uses it for both the edit and the delete
     * results, because that handling does not read a trip ID from the returned data.
     */
    public int currentTripId;

    /**
     * -1 means no team filter; any other value is passed to the query as the team server ID.
     */
    private int filteringTeamServerId;

    /**
     * Stored and forwarded to getTripsCursor, whose implementation in this class ignores it, as it
     * does showOnlyMyTrips.
     */
    private boolean showAll;

    private boolean showOnlyMyTrips;

    protected ListView tripListView;

    /**
     * Cursor behind the adapter. getView reads rows from this field directly, so it must stay the
     * same object as the adapter's cursor; refreshTripList keeps them aligned by calling
     * changeCursor after every new query.
     */
    protected Cursor myTripsCursor;

    protected TextView noTripsView;
    protected TextView syncStatusTxt;

    private PopupActionBar actionBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        return inflater.inflate(R.layout.my_trip_list_fragment, viewGroup, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        // These IDs are looked up in the activity's whole view tree, so the first matching view
        // anywhere in the activity is the one used.
        tripListView = (ListView) mActivity.findViewById(R.id.trip_list_container);
        noTripsView = (TextView) mActivity.findViewById(R.id.no_trips);
        syncStatusTxt = (TextView) mActivity.findViewById(R.id.sync_status);

        // The cast assumes the trip manager singleton is the SQLite implementation; any other
        // implementation throws ClassCastException here.
        this.sqliteTM = (SQLiteTripManager) TripManager.getInstance();

        // The fragment must be created with an arguments bundle, otherwise the next line throws
        // NullPointerException.
        Bundle data = getArguments();
        this.filteringTeamServerId = data.getInt(PARAM_FILTER_TEAM_ID, -1);
        this.showAll = data.getBoolean(PARAM_SHOW_ALL, true);
        this.showOnlyMyTrips = data.getBoolean(PARAM_SHOW_ONLY_MY_TRIPS, false);

        // setupListView runs the first query itself, so the filter fields have to be set before
        // this call.
        setupListView();

        updateSyncStatusString();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so trip-updated broadcasts refresh the list only
        // while the fragment is started.
        registerForLocalBroadcast("BROADCAST_TRIP_UPDATED");
    }

    @Override
    public void onStop() {
        unregisterLocalBroadcastReceivers();

        super.onStop();
    }

    @Override
    protected void broadcastReceived(Context context, String action, Intent intent) {
        if ("BROADCAST_TRIP_UPDATED".equals(action)) {
            // a trip changed; re-fetch the list and re-draw it.
            refreshTripList();
        } else {
            super.broadcastReceived(context, action, intent);
        }
    }

    /**
     * Only stores the filter. The list changes on the next refreshTripList, for example from
     * onResume or a trip-updated broadcast.
     */
    public void setTripListFilter(int filteringTeamId, boolean showAll, boolean showOnlyMine) {

        this.filteringTeamServerId = filteringTeamId;
        this.showAll = showAll;
        this.showOnlyMyTrips = showOnlyMine;
    }

    public void setShowQuickActionLabels(boolean show) {

        this.showQuickActionLabels = show;
    }

    /**
     * refreshTripList runs first so that myTripsCursor exists when the adapter is built. On the
     * first call the list has no adapter yet, so refreshTripList skips changeCursor. When called
     * again after a Facebook share, this method replaces the adapter with a new one over a fresh
     * cursor.
     */
    protected void setupListView() {

        refreshTripList();
        // Define Adapter
        final SimpleCursorAdapter tripsAdapter = new SimpleCursorAdapter(mActivity, R.layout.list_item_mytrip, myTripsCursor,
                new String[] {
                        "name",
                        "timestamp"
                },
                new int[] {
                        R.id.tripName,
                        R.id.tripDate

                }) {

            // Rows are filled by hand from myTripsCursor moved to the row's position. Overriding
            // getView means the adapter's column-to-view mapping and its bindView are not used for
            // these rows.
            @Override
            public View getView(final int position, View view, ViewGroup parent) {

                View row = view;


                // Only a null convertView inflates a new row; a recycled row is overwritten view
                // by view below.
                if (row == null) {
                    final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.list_item_mytrip, null);
                }

                View vw = row.findViewById(R.id.myTripListItem);

                // Backgrounds alternate by position: rows 0, 2 and 4 get the light drawable, and
                // rows 1, 3 and 5 get the dark one.
                if (position % 2 == 0) {
                    vw.setBackgroundResource(R.drawable.list_item_background_light);
                } else {
                    vw.setBackgroundResource(R.drawable.list_item_background_dark);
                }

                // The cursor is positioned explicitly on every call because the row reads from the
                // shared field rather than relying on the adapter's own cursor position.
                myTripsCursor.moveToPosition(position);

                final int tripId = myTripsCursor.getInt(myTripsCursor.getColumnIndex("_id"));
                final String tripName = myTripsCursor.getString(myTripsCursor.getColumnIndex("name"));

                // set the trip label
                TextView tv = (TextView) row.findViewById(R.id.tripName);
                tv.setText(tripName);

                // mark the trip that is currently being recorded
                boolean tripActive = (ConfigurationManager.currentlyRecordingTripId.get() == tripId);
                // A row whose ID equals the configured recording trip ID shows the active marker.
                // After the recording trip is deleted, onActivityResult sets that ID to -1, so no
                // row keeps the marker.
                row.findViewById(R.id.activeImage).setVisibility(tripActive ? View.VISIBLE : View.GONE);


                // The sync icon is updated only for a logged-in user. The checks run in order and
                // the first match wins: flag 15 hides the icon; a trip being downloaded shows the
                // syncing icon; a header-only trip shows the headers icon; a dirty trip shows the
                // dirty icon at up to 19600 nested objects and the impossible icon above that; any
                // other trip shows the synced icon. For example, a dirty trip with 20000 nested
                // objects shows sync_impossible.
                if (mActivity.getLoginManager().isUserLoggedIn()) {
                    // ensure that the sync status icon is showing sync status
                    ImageView syncIcon = (ImageView) row.findViewById(R.id.statusImage);
                    Flags flags = new Flags(myTripsCursor.getInt(myTripsCursor.getColumnIndex("flags")));
                    // Made visible first because an earlier binding of this recycled row may have
                    // hidden it under flag 15.
                    syncIcon.setVisibility(View.VISIBLE);

                    if (flags.getFlag(15)) {
                        syncIcon.setVisibility(View.GONE);
                    } else if (AndroidOnlineTripManager.getInstance().isDownloadingTrip(tripId)) {
                        syncIcon.setImageResource(R.drawable.trip_sync_icon_syncing);
                    } else if (flags.getFlag(Trip.FLAG_NO_GPS_DATA_PERSISTED)) {
                        // only the header is present locally
                        syncIcon.setImageResource(R.drawable.trip_sync_icon_headers);
                    } else if (sqliteTM.isDirty(tripId)) {
                        // the trip has local changes; too many nested objects cannot be synced
                        if (sqliteTM.retrieveTripNestedObjCount(tripId) <= 19600) {
                            syncIcon.setImageResource(R.drawable.trip_sync_icon_dirty);
                        } else {
                            syncIcon.setImageResource(R.drawable.sync_impossible);
                        }
                    } else {
                        // mark trip as "fully in the server"
                        syncIcon.setImageResource(R.drawable.trip_sync_icon_ok);
                    }
                }

                // The timestamp column is read as text and parsed as a long. A value that is not a
                // decimal integer throws NumberFormatException while the row is being drawn, and
                // only the date part is shown.
                long tripTimestamp = Long.parseLong(myTripsCursor.getString(myTripsCursor.getColumnIndex("timestamp")));
                tv = (TextView) row.findViewById(R.id.tripDate);
                tv.setText(new DateTime(tripTimestamp).getDateOnlyString());

                // Per-row hook for the media icons; it is protected, so a subclass can override it
                // to show other details.
                setupAdditionalInfo(tripId, row);

                ImageButton quickAction = (ImageButton) row.findViewById(R.id.quickActionButton);
                // tripId is captured anew on each binding, so a recycled row gets fresh listeners
                // and always acts on the trip it currently shows.
                quickAction.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MyTripListFragment.this.showActionBar(v, tripId);
                    }
                });

                // Tapping the row opens the trip view through getTripAndLaunch, which first
                // downloads the full trip when only its header is stored.
                row.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        getTripAndLaunch(tripId, false);
                    }
                });

                return row;
            }
        };
        tripListView.setAdapter(tripsAdapter);
    }

    /**
     * Each of the three media types is counted for the trip; a count above zero shows that type's
     * on icon, and zero shows the off icon. Every row drawn therefore runs three count queries.
     */
    protected void setupAdditionalInfo(final int tripId, View row) {
        // photo icon
        ImageView pi = (ImageView) row.findViewById(R.id.photoImage);
        // video icon
        ImageView vi = (ImageView) row.findViewById(R.id.videoImage);
        // audio icon
        ImageView ai = (ImageView) row.findViewById(R.id.audioImage);

        SQLiteTripManager sqliteTM = (SQLiteTripManager) TripManager.getInstance();
        if (sqliteTM.getMediaCount(tripId, Media.TYPE_PHOTO) > 0) {
            pi.setImageResource(R.drawable.icon_photo_small_on);
        } else {
            pi.setImageResource(R.drawable.icon_photo_small_off);
        }
        // video icon
        if (sqliteTM.getMediaCount(tripId, Media.TYPE_VIDEO) > 0) {
            vi.setImageResource(R.drawable.icon_video_small_on);
        } else {
            vi.setImageResource(R.drawable.icon_video_small_off);
        }
        // audio icon
        if (sqliteTM.getMediaCount(tripId, Media.TYPE_AUDIO) > 0) {
            ai.setImageResource(R.drawable.icon_audio_small_on);
        } else {
            ai.setImageResource(R.drawable.icon_audio_small_off);
        }

    }

    /**
     * While a sync runs, the spinner and the syncing text are shown. Otherwise the spinner is
     * hidden and the text becomes the last sync date and time, then a line with the backup text.
     * When the stored time equals Integer.MIN_VALUE, statusStr stays null and setSyncStatus hides
     * the label.
     */
    public void updateSyncStatusString() {
        if (AndroidOnlineTripManager.getInstance().isSyncing()) {
            showSyncProgress(true);
            setSyncStatus(getString(R.string.syncing));
        } else {
            showSyncProgress(false);
            String statusStr = null;
            long lastSyncedTime = ConfigurationManager.lastSyncedDateTime.get();
            if (lastSyncedTime != -2147483648L) {
                statusStr = getString(R.string.lastSync);
                DateTime dateTime = new DateTime(lastSyncedTime);
                statusStr += " " + dateTime.getDate(true) + " " + dateTime.getThisTimeOfDay(true) + "\n" + getString(R.string.trips_backup);
            }
            setSyncStatus(statusStr);
        }
    }

    /**
     * INVISIBLE keeps the progress bar's space in the layout, so nearby views do not shift when a
     * sync starts or stops.
     */
    public void showSyncProgress(boolean visible) {
        View pb = mActivity.findViewById(R.id.sync_progressBar);
        pb.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A null text both clears and hides the label; INVISIBLE keeps its space in the layout.
     */
    public void setSyncStatus(String text) {
        if (text == null) {
            syncStatusTxt.setText(null);
            syncStatusTxt.setVisibility(View.INVISIBLE);
        } else {
            syncStatusTxt.setText(text);
            syncStatusTxt.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The cursor is only deactivated here, not closed. onResume calls refreshTripList, which
        // closes it and replaces it with a new query.
        if (myTripsCursor != null) {
            myTripsCursor.deactivate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshTripList();
    }

    /**
     * Closes the cursor but leaves the field set. Callers either assign a new cursor right after,
     * or set the field to null as refreshTripListSort does.
     */
    public void closeCursor() {
        // dispose of trips list cursor
        if (myTripsCursor != null) {
            myTripsCursor.close();
        }
    }

    /**
     * Dropping the cursor makes refreshTripList take its first-call path and query again with the
     * current sortField and sortAsc.
     */
    public void refreshTripListSort() {
        closeCursor();
        myTripsCursor = null;
        refreshTripList();
    }

    /**
     * Both branches run the same query with the current user ID, sort and filter fields; the
     * second branch closes the old cursor first. Whenever an adapter is set, the new cursor
     * reaches it through changeCursor, which keeps getView and the adapter on the same cursor. The
     * empty-list text is shown when the new cursor has zero rows and hidden otherwise.
     */
    public void refreshTripList() {
        if (myTripsCursor == null) {
            myTripsCursor = getTripsCursor(
                    (int) ConfigurationManager.userId.get(),
                    sortField,
                    sortAsc,
                    filteringTeamServerId,
                    showAll,
                    showOnlyMyTrips);
            if (tripListView != null && tripListView.getAdapter() != null) {
                ((SimpleCursorAdapter) (tripListView.getAdapter())).changeCursor(myTripsCursor);
            }
        } else {
            closeCursor();
            myTripsCursor = getTripsCursor(
                    (int) ConfigurationManager.userId.get(),
                    sortField,
                    sortAsc,
                    filteringTeamServerId,
                    showAll,
                    showOnlyMyTrips);
            if (tripListView != null && tripListView.getAdapter() != null) {
                ((SimpleCursorAdapter) (tripListView.getAdapter())).changeCursor(myTripsCursor);
            }
        }

        if (noTripsView != null) {
            noTripsView.setVisibility(myTripsCursor.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only one popup exists at a time, because any earlier one is dismissed first. currentTripId
     * is set before the items are added, so the edit and delete results in onActivityResult refer
     * to this trip.
     */
    protected void showActionBar(View v, final int tripId) {
        if (actionBar != null) {
            actionBar.dismiss();
        }
        actionBar = new PopupActionBar(v);

        currentTripId = tripId;
        addActionItems(actionBar, tripId);
        actionBar.show(getView());
    }

    /**
     * Items are added in a fixed order: edit, view, delete, upload, Facebook, map download, secret
     * link and GPX export. Delete, upload and secret link are added only when the conditions
     * checked below hold.
     */
    protected void addActionItems(final PopupActionBar actionBar, final int tripId) {
        actionBar.addActionItem(new ActionBarItem(R.drawable.icon_trip_edit, showQuickActionLabels ? getString(R.string.action_edit) : null, new ActionBarItem.ItemAction() {

            @Override
            public void action(PopupActionBar sourceActionBar) {
                // While trips are syncing or saving, editing is refused with a toast. Otherwise
                // the edit dialog is started for a result, and its values are applied in
                // onActivityResult under DIALOG_TRIP_EDIT.
                if (AndroidOnlineTripManager.getInstance().isSyncing() || AndroidOnlineTripManager.getInstance().isSavingTrip()) {
                    displaySyncInProgressAlert();
                } else {
                    Intent newIntent = new Intent(mActivity, DialogTripEdit.class);
                    newIntent.putExtra("extra_trip_id", tripId);
                    startActivityForResult(newIntent, Constants.Dialog.DIALOG_TRIP_EDIT);
                }
                sourceActionBar.dismiss();
            }
        }));
        actionBar.addActionItem(new ActionBarItem(R.drawable.icon_trip_view, showQuickActionLabels ? getString(R.string.action_view) : null, new ActionBarItem.ItemAction() {

            @Override
            public void action(PopupActionBar sourceActionBar) {
                if (AndroidOnlineTripManager.getInstance().isSyncing() || AndroidOnlineTripManager.getInstance().isSavingTrip()) {
                    displaySyncInProgressAlert();
                } else {
                    getTripAndLaunch(tripId, false);
                }
                sourceActionBar.dismiss();
            }
        }));
        // No delete item is offered for the trip the application is recording. For any other trip,
        // the item opens a confirmation whose answer comes back to onActivityResult as
        // ALERT_TRIP_DELETE.
        if (getBaseApplication().getRecordingTrip() == null || getBaseApplication().getRecordingTrip().getId() != tripId) {
            actionBar.addActionItem(new ActionBarItem(R.drawable.icon_trip_delete, showQuickActionLabels ? getString(R.string.action_delete) : null, new ActionBarItem.ItemAction() {

                @Override
                public void action(PopupActionBar sourceActionBar) {
                    ((OutdoorsBaseActivity) mActivity).showAlertDialog(MyTripListFragment.this,
                            Constants.Dialog.ALERT_TRIP_DELETE,
                            R.string.confirm_delete,
                            getString(R.string.action_confirm_deletion),
                            R.string.action_delete, R.string.cancel);
                    sourceActionBar.dismiss();
                }
            }));
        }
        addUploadItem(actionBar, tripId);
        addFacebookItem(actionBar, tripId);
        // Map download goes through getTripAndLaunch with launchMapDownload set to true, so a
        // header-only trip is downloaded before the map cache tool opens.
        actionBar.addActionItem(new ActionBarItem(R.drawable.icon_getmaps, showQuickActionLabels ? getString(R.string.action_getmaps) : null, new ActionBarItem.ItemAction() {
            @Override
            public void action(PopupActionBar sourceActionBar) {
                if (AndroidOnlineTripManager.getInstance().isSyncing() || AndroidOnlineTripManager.getInstance().isSavingTrip()) {
                    displaySyncInProgressAlert();
                } else {
                    getTripAndLaunch(tripId, true);
                }
                sourceActionBar.dismiss();
            }
        }));

        // The secret link item is added only outside the TNP app, and only when the trip's server
        // ID lookup does not return -1, because the request is made with that server ID.
        if (!mActivity.isTNPApp()) {
            final ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            final int serverId = this.sqliteTM.getTripServerIdByLocalId(tripId);
            if (serverId != -1) {
                actionBar.addActionItem(new ActionBarItem(R.drawable.icon_trip_secret, null, new ActionBarItem.ItemAction() {

                    @Override
                    public void action(PopupActionBar sourceActionBar) {
                        // The popup is dismissed before the request starts. On success the
                        // returned link is copied to the clipboard as plain text under the
                        // secret_link label and a toast confirms it; on failure only a toast is
                        // shown.
                        sourceActionBar.dismiss();
                        new GetSecretLink(new RestAPISuccessFailureListener() {

                            @Override
                            public void onRestAPIMethodCallSuccess(
                                    RestAPIMethod method) {
                                ClipData clip = ClipData.newPlainText(getString(R.string.secret_link), ((GetSecretLink) method).getSecretLink());
                                clipboard.setPrimaryClip(clip);

                                mActivity.showToast(R.string.secret_link_copied);
                            }

                            @Override
                            public void onRestAPIMethodCallFailure(
                                    RestAPIMethod method, Exception e) {
                                mActivity.showToast(R.string.secret_link_failed);

                            }

                        }, serverId).execute();
                    }
                }));
            }
        }
        actionBar.addActionItem(new ActionBarItem(R.drawable.icon_getgpx, showQuickActionLabels ? getString(R.string.action_export) : null, new ActionBarItem.ItemAction() {
            @Override
            public void action(PopupActionBar sourceActionBar) {
                sourceActionBar.dismiss();
                // The trip is loaded on the calling thread and handed to a new GpxExportTask; each
                // tap creates its own task instance.
                final Trip trip = sqliteTM.retrieveTrip(null, tripId, false, true);

                GpxExportTask gpxExportTask = new GpxExportTask();
                gpxExportTask.execute(trip);
            }
        }));
    }

    /**
     * If the app is not logged in to Facebook, only the login is started and nothing is shared, so
     * the user has to choose the item again. Otherwise a yes/no dialog asks for confirmation, and
     * choosing No does nothing.
     */
    private void shareTripWithFacebook(final Trip tripToShare) {
        if (!((OutdoorsApplication) mActivity.getApplication()).isLoggedInToFacebook()) {
            ((OutdoorsApplication) mActivity.getApplication()).loginToFacebook(mActivity);
        } else {

            new AlertDialog.Builder(mActivity).setMessage(getString(R.string.action_post_facebook)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Sharing needs a trip that has been uploaded; for any other trip an error
                    // dialog is shown and no request is made.
                    if (!tripToShare.getFlag(Trip.FLAG_UPLOADED)) {
                        ((UtilBarBaseActivity) mActivity).showDialog(R.string.error, R.string.error_not_uploaded);
                        return;
                    }

                    // The share flag is set on this trip object before shareTrip receives it, and
                    // the progress dialog stays up until the callback runs.
                    mActivity.showProgressDialog(R.string.working);
                    tripToShare.setFlag(Trip.FLAG_SHARE_FB, true);
                    CallbackHandler callback = new CallbackHandler() {

                        @Override
                        public boolean callbackAction(Object param, String name) {
                            // A null param means success. A WelvavexException shows its own
                            // message; any other value shows the generic failure text.
                            if (param != null) {
                                if (param instanceof WelvavexException) {
                                    mActivity.showToast(((WelvavexException) param).getMessage());
                                } else {
                                    mActivity.showToast(R.string.facebook_post_failure);
                                }
                            } else {
                                mActivity.showToast(R.string.facebook_post_success);

                            }
                            // Whatever the outcome, the progress dialog is dismissed and the list
                            // is rebuilt on the UI thread through setupListView, which queries
                            // again and sets a new adapter so the share state shows.
                            mActivity.dismissProgressDialog();
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    MyTripListFragment.this.setupListView();
                                }
                            });

                            return true;
                        }

                    };
                    AndroidOnlineTripManager.getInstance().shareTrip(callback, tripToShare, true);
                }
            }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
    }

    /**
     * Both handled results read currentTripId, which showActionBar set when the popup opened. Any
     * other request code goes to the base class.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case Constants.Dialog.DIALOG_TRIP_EDIT:
                // Edits are applied only for result code 2 and only when the result carries
                // extras. A trip that cannot be loaded ends processing without saving.
                if (resultCode == 2) {
                    Bundle tripBundle = data.getExtras();
                    if (tripBundle == null)
                        return;
                    else {
                        final int tripId = currentTripId;
                        Trip trip;
                        // When the edited trip is the one being recorded, the application's live
                        // trip object is edited and saved, so the recording keeps the new values.
                        // Otherwise the trip is loaded from SQLite.
                        if (getBaseApplication().getRecordingTrip() != null && getBaseApplication().getRecordingTrip().getId() == tripId) {
                            trip = getBaseApplication().getRecordingTrip();
                        } else {
                            trip = sqliteTM.retrieveTrip(null, tripId, true, false);
                        }
                        if (trip == null)
                            break;
                        // The four text fields are copied from the dialog's extras, each with true
                        // as the second argument. The trip is then saved and the list refreshed so
                        // the new name shows.
                        trip.setName(tripBundle.getString("extra_name"), true);
                        trip.setDescription(tripBundle.getString("extra_description"), true);
                        trip.setSummary(tripBundle.getString("extra_summary"), true);
                        trip.setTrailHead(tripBundle.getString("extra_directions_to_trail_head"), true);

                        TripManager.getInstance().saveTrip(trip);
                        refreshTripList();
                    }
                }
                break;
            case Constants.Dialog.ALERT_TRIP_DELETE:
                // Only a positive confirmation deletes. The trip is loaded first because both
                // deletion paths below use it.
                if (resultCode == Constants.Dialog.ALERT_RESULT_POS) {
                    final int tripId = currentTripId;
                    final Trip trip = sqliteTM.retrieveTrip(null, tripId, false, false);

                    // A trip that is the current guide trip resets the guide. Otherwise, if it is
                    // the active recording, the recording is closed and the recording ID and
                    // paused state are cleared.
                    final OutdoorsApplication app = (OutdoorsApplication) getBaseApplication();
                    // reset guided tour if the deleted trip is currently in it
                    if (app.guideTrip() != null && app.guideTrip().getId() == tripId) {
                        app.resetGuideTrip();
                    } else {

                        if (app.tripActive() && tripId == app.getRecordingTrip().getId()) {
                            app.closeTrip();
                            ConfigurationManager.currentlyRecordingTripId.set(-1L);
                            ConfigurationManager.currentlyRecordingTripPaused.set(false);
                        }

                    }

                    // trips known to the server are marked for deletion and synced; others are deleted locally
                    int tripServerId = ((SQLiteTripManager) TripManager.getInstance()).getTripServerIdByLocalId(tripId);
                    // Deletion goes through the server when the trip has a server ID and flag 15
                    // is clear. In that case the trip is marked to delete and saved with its
                    // revision number, and a sync starts unless a save is in progress. For
                    // example, a trip with server ID 37 and flag 15 clear takes this path, while a
                    // trip whose lookup returns -1 is removed locally below.
                    boolean tripIsDirty = tripServerId != -1
                            && !trip.getFlag(15);

                    if (tripIsDirty) {
                        trip.setToDelete(true);
                        sqliteTM.updateTrip(trip, true);
                        sqliteTM.updateTripRevisionNum(trip.getId(), trip.getRevisionNumber()); // update revision number
                        if (!AndroidOnlineTripManager.getInstance().isSavingTrip()) {
                            ((TrackingBaseActivity) mActivity).startSyncingTrips(true);
                        }
                    } else {
                        // Local deletion runs on a worker thread behind a loading dialog. The
                        // Handler is created here, on the thread running onActivityResult, so the
                        // refresh and the dialog dismissal it posts run on that thread and not on
                        // the worker.
                        mActivity.showProgressDialog(R.string.loading);
                        final Handler handler = new Handler();
                        Thread thread = new Thread() {
                            @Override
                            public void run() { // delete media for trip
                                // Media files are removed only when the configuration asks for it.
                                // The points are walked under the trip's read lock, and the
                                // finally block releases that lock with its token even if a media
                                // deletion throws.
                                if (ConfigurationManager.deleteMediaOnTripDelete.get()) {
                                    int lockToken = trip.readLock();
                                    try {
                                        for (int i = 0; i < trip.getPoints().size(); i++) {
                                            PointOfInterest poi = (PointOfInterest) trip.getPoints().elementAt(i);
                                            if (poi.getMedia() != null) {
                                                MediaManager.deleteMediaData(mActivity, poi.getMedia());
                                            }
                                        }
                                    } finally {
                                        trip.readUnlock(lockToken);
                                    }
                                }

                                // delete trip
                                ((SQLiteTripManager) TripManager.getInstance()).deleteTrip(tripId);

                                // The list refresh is posted right after the database delete and
                                // before the map packs are removed, so the list updates without
                                // waiting for map pack deletion.
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        MyTripListFragment.this.refreshTripList();
                                        mActivity.dismissProgressDialog();
                                    }
                                });

                                // delete map packs for trip
                                MapPackManager mapPackManager = ((BackpackerApplication) mActivity.getApplication()).getMapPackManager();
                                // Map packs are deleted only when the application has a map pack
                                // manager.
                                if (mapPackManager != null) {
                                    mapPackManager.deleteMapPackForTrip(tripId, null);
                                }
                            }
                        };
                        thread.start();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * The icon encodes two things, whether the trip was shared (checked or unchecked) and whether
     * the app is logged in to Facebook (normal or disabled), for four possible icons. The trip is
     * loaded when the popup is built, and that same object is shared later.
     */
    protected void addFacebookItem(PopupActionBar actionBar, final int tripId) {

        final Trip trip = sqliteTM.retrieveTrip(null, tripId, true, false);
        int fbResId;
        if (trip.getFlag(Trip.FLAG_SHARED_FB)) {
            fbResId = ((OutdoorsApplication) mActivity.getApplication()).isLoggedInToFacebook() ? R.drawable.icon_facebook_checked
                    : R.drawable.icon_facebook_checked_disabled;
        } else {
            fbResId = ((OutdoorsApplication) mActivity.getApplication()).isLoggedInToFacebook() ? R.drawable.icon_facebook_unchecked
                    : R.drawable.icon_facebook_unchecked_disabled;
        }

        actionBar.addActionItem(new ActionBarItem(fbResId, null, new ActionBarItem.ItemAction() {
            @Override
            public void action(PopupActionBar sourceActionBar) {
                sourceActionBar.dismiss();
                // A user who is not logged in gets a login dialog. A successful login continues to
                // the share, and a failed one does nothing.
                if (!LoginManager.getInstance().isUserLoggedIn()) {
                    // asks the user to log in before sharing
                    new LoginRequiredDialog(mActivity, LoginManager.getInstance(), new SuccessFailListener() {

                                @Override
                                public void success(Object param) {
                                    MyTripListFragment.this.shareTripWithFacebook(trip);
                                }

                                @Override
                                public void failure(Object param, String name) {
                                }
                            }

                    ).show();
                } else {
                    MyTripListFragment.this.shareTripWithFacebook(trip);
                }
            }
        }));
    }

    /**
     * The upload item appears only when flag 15 is clear and flag 11 is set. A header-only trip
     * gets the upload_on icon, but tapping it only shows a partial-upload error. For other trips,
     * the upload clears flag 11, saves the trip and starts a sync. While syncing or saving, the
     * wait toast is shown instead.
     */
    private void addUploadItem(PopupActionBar actionBar, final int tripId) {
        Trip trip = ((SQLiteTripManager) TripManager.getInstance()).retrieveTrip(null, tripId, false, false);
        if (!trip.getFlag(15)) {
            if (trip.getFlag(11)) {
                int iconRes = trip.getFlag(Trip.FLAG_NO_GPS_DATA_PERSISTED) ? R.drawable.icon_trip_upload_on : R.drawable.icon_trip_upload;
                actionBar.addActionItem(new ActionBarItem(iconRes, showQuickActionLabels ? getString(R.string.action_upload) : null, new ActionBarItem.ItemAction() {
                    @Override
                    public void action(PopupActionBar sourceActionBar) {
                        sourceActionBar.dismiss();
                        if (AndroidOnlineTripManager.getInstance().isSyncing() || AndroidOnlineTripManager.getInstance().isSavingTrip()) {
                            displaySyncInProgressAlert();
                        } else if (trip.getFlag(Trip.FLAG_NO_GPS_DATA_PERSISTED)) {
                            Toast.makeText(mActivity, getString(R.string.error_partial_trip_upload), Toast.LENGTH_LONG).show();
                        } else {
                            trip.setFlag(11, false);
                            ((SQLiteTripManager) TripManager.getInstance()).updateTrip(trip, true);
                            ((TrackingBaseActivity) mActivity).startSyncingTrips(true);
                        }
                    }
                }));
            }
        }
    }

    /**
     * @param userId
     * @param sortField
     * @param sortAsc
     * @param filteringTeamServerId -1 for no team filter, otherwise the team server ID to filter on.
     * @param showAll               not used here
     * @param showOnlyMyTrips       not used here
     * @return cursor over the user's trips
     */
    protected Cursor getTripsCursor(int userId, String sortField,
                                    boolean sortAsc, int filteringTeamServerId, boolean showAll, boolean showOnlyMyTrips) {
        // -1 becomes null, so the query applies no team filter; any other value, such as 42, is
        // boxed and filters on that team.
        Integer teamServerId = filteringTeamServerId == -1 ? null : Integer.valueOf(filteringTeamServerId);

        return ((SQLiteTripManager) TripManager.getInstance()).getMyTrips(Integer.valueOf(userId), sortField, sortAsc, false, teamServerId);
    }

    /**
     * Cleared at the start of each getTripAndLaunch and set by the loading dialog's cancel
     * listener; only the download callback reads it.
     */
    private boolean cancelled;

    /**
     * Shows a cancelable loading dialog and loads the trip on a new thread. A missing trip, or one
     * already downloading, gets the wait toast and stops. A header-only trip starts a download and
     * the list is refreshed, and the callback later opens the map tool or the trip view. A fully
     * stored trip opens directly.
     */
    protected void getTripAndLaunch(final int tripId, final boolean launchMapDownload) {
        cancelled = false;
        mActivity.showProgressDialog(R.string.loading, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled = true;
            }
        }, false);
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Trip trip = sqliteTM.retrieveTrip(null, tripId, true, false);
                if (trip == null || AndroidOnlineTripManager.getInstance().isDownloadingTrip(tripId)) {
                    mActivity.showToast(getString(R.string.downloading_project_please_wait));
                    mActivity.dismissProgressDialog();
                    return;
                }

                // A header-only trip is fetched by its server ID. The progress dialog is dismissed
                // before the request, and the list is refreshed on the UI thread so the row can
                // show the syncing icon while the download runs.
                if (trip.getFlag(Trip.FLAG_NO_GPS_DATA_PERSISTED)) {
                    // Trip is not fully downloaded in the client yet;
                    // ask the sync manager to fetch the whole trip from the server.
                    // The callback below is invoked once the download ends.
                    CallbackHandler callback = new CallbackHandler() {

                        @Override
                        public boolean callbackAction(Object param, String name) {

                            if (!isVisible()) {
                                return true; // the user has left the list meanwhile
                            }

                            // An exception parameter means failure, and the alert is broadcast
                            // only when name is non-empty. On success nothing happens if the
                            // loading dialog was cancelled. Otherwise the map cache tool opens for
                            // a map request. For a view request, a non-empty name is shown as an
                            // alert under the quoted trip name; without a name, a toast reports
                            // completion and the trip view opens.
                            if (param instanceof WelvavexException) {
                                // an error happened; show it if a message was given
                                if (name != null && !name.isEmpty()) {
                                    Intent intent = new Intent("ACTION_SHOW_ALERT_DIALOG");
                                    intent.putExtra("EXTRA_TITLE", getString(R.string.download_trip));
                                    intent.putExtra("EXTRA_MESSAGE", ((WelvavexException) param).getMessage());
                                    LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
                                }
                            } else {
                                // the trip is downloaded.
                                if (!cancelled) {
                                    if (launchMapDownload) {
                                        getBaseApplication().openMapCacheTool(mActivity, trip.getId());
                                    } else {
                                        if (name != null && !name.isEmpty()) {
                                            // the text is displayed in an alert dialog
                                            Intent intent = new Intent("ACTION_SHOW_ALERT_DIALOG");
                                            intent.putExtra("EXTRA_TITLE", getString(R.string.download_trip));
                                            intent.putExtra("EXTRA_MESSAGE", "'" + trip.getName() + "'" + "\n" + name);
                                            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
                                        } else {
                                            mActivity.showToast("'" + trip.getName() + "' " + getString(R.string.download_completed));

                                            launchTripView(trip.getId());
                                        }
                                    }
                                }
                            }
                            return true;
                        }
                    };

                    mActivity.dismissProgressDialog();
                    // start the download and refresh the list
                    AndroidOnlineTripManager.getInstance().getTrip(callback, trip.getServerId(), true, tripId);
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            refreshTripList();
                        }
                    });
                    return;
                }
                // trip was 'fully' downloaded
                if (launchMapDownload) {
                    getBaseApplication().openMapCacheTool(mActivity, trip.getId());
                } else {
                    launchTripView(trip.getId());
                }
                mActivity.dismissProgressDialog();
            }

        });
        thread.start();
    }

    /**
     * Starts the class returned by getTripViewClass, passing the trip ID under the tripId extra.
     */
    protected void launchTripView(int tripId) {
        Intent intent = new Intent(mActivity, getTripViewClass());

        // place the currently selected trip ID into the identifier.
        intent.putExtra("tripId", tripId);
        startActivity(intent);
    }

    /**
     * Shared by the edit, view, map and upload items whenever a sync or save is running.
     */
    private void displaySyncInProgressAlert() {
        mActivity.showToast(R.string.sync_notification_wait);
    }

    /**
     * The sort accessors only read and store the fields; call refreshTripListSort to apply a
     * change.
     */
    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public boolean isSortAsc() {
        return sortAsc;
    }

    public void setSortAsc(boolean sortAsc) {
        this.sortAsc = sortAsc;
    }

    /**
     * Target activity for launchTripView; a subclass can override it to open a different screen.
     */
    protected Class getTripViewClass() {
        return TripReviewActivity.class;
    }
}
