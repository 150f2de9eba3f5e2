/*
 * Shows the off-the-grid map bundle list with three filter tabs (all, purchased, on device), using
 * the layout and title that the base class asks for through utilViewLayout and getViewTitle.
 * onCreate connects the list to the purchase view and to this activity as its update listener. It
 * then applies the start intent extras, which can pick a tab or start a direct download through
 * DrmGetDownloadUrl and MapBundleDownloadHelper. Last it registers the local broadcasts that
 * broadcastReceived turns into list refreshes. What the refresh button does depends on the current
 * filter: on the purchased filter it stays disabled until the purchase-sync broadcast turns it
 * back on. The list's callbacks show the help bubbles when the on-device list is empty and hide
 * them again when it fills.
 */
package com.welvavex.mobile.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.Toast;

import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.map.MapBundleDownloadHelper;
import com.welvavex.mobile.android.widgets.ElitePlatinumPurchaseView;
import com.welvavex.mobile.android.widgets.OffTheGridMapsList;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.DrmGetDownloadUrl;

public class OffTheGridMapsActivity extends UtilBarMultiButtonActivity implements OffTheGridMapsList.ListUpdateListener {

    /**
     * Both views are found in onCreate. Most handlers below use otgList with no null check, so
     * they rely on the layout having a view with id mapBundleList.
     */
    ElitePlatinumPurchaseView purchaseView;
    OffTheGridMapsList otgList;

    /**
     * Int extra that holds one of the OffTheGridMapsList filter constants; it picks the tab that
     * is checked at start.
     */
    public static final String EXTRA_TAB_TYPE = "EXTRA_TAB_TYPE";
    public static final String EXTRA_VIEW_PLACE_ID = "EXTRA_VIEW_PLACE_ID";
    public static final String EXTRA_VIEW_SEARCH_TYPE = "EXTRA_VIEW_SEARCH_TYPE";
    /**
     * Int extra with a place id whose download info is requested, and whose download is queued, as
     * soon as the screen is created.
     */
    public static final String EXTRA_START_DOWNLOAD_PLACE_ID = "EXTRA_START_DOWNLOAD_PLACE_ID";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // button1 opens the map cache tool and button2 refreshes (see button1Clicked and
        // button2Clicked).
        button1.setBackgroundResource(R.drawable.button_otg_mappack);
        button1.setVisibility(View.VISIBLE);
        button2.setBackgroundResource(R.drawable.button_otg_refresh);
        button2.setVisibility(View.VISIBLE);

        otgList = findViewById(R.id.mapBundleList);
        purchaseView = findViewById(R.id.elitePlatinumPurchase);

        // The list reports back through this activity's onListUpdated, onEmptyList and
        // onStartUpdate.
        otgList.setPurchaseView(purchaseView);
        otgList.setListUpdateListener(this);

        //The start intent may select a tab or start a map download
        if (getIntent() != null) {
            final Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                if (bundle.containsKey(EXTRA_TAB_TYPE)) {
                    int tabType = bundle.getInt(EXTRA_TAB_TYPE);

                    // These lookups can return null in a layout without the tabs, so each branch
                    // checks for null and only checks a button that is not already checked.
                    RadioButton allRadioButton = findViewById(R.id.tab_all);
                    RadioButton elitePlatinumRadioButton = findViewById(R.id.tab_purchased);
                    RadioButton onDeviceRadioButton = findViewById(R.id.tab_device);

                    if (tabType == OffTheGridMapsList.FILTER_ALL && allRadioButton != null && !allRadioButton.isChecked()) {
                        allRadioButton.setChecked(true);
                    } else if (tabType == OffTheGridMapsList.FILTER_PURCHASED && elitePlatinumRadioButton != null && !elitePlatinumRadioButton.isChecked()) {
                        elitePlatinumRadioButton.setChecked(true);
                    } else if (tabType == OffTheGridMapsList.FILTER_DEVICE && onDeviceRadioButton != null && !onDeviceRadioButton.isChecked()) {
                        onDeviceRadioButton.setChecked(true);
                    }

                    // The filter is set from the extra whichever radio branch ran, so a value
                    // outside the three constants still reaches the list with no tab checked; for
                    // example, FILTER_DEVICE checks tab_device and then sets the device filter.
                    otgList.setFilterType(bundle.getInt(EXTRA_TAB_TYPE));
                }

                if (bundle.containsKey(EXTRA_START_DOWNLOAD_PLACE_ID)) {
                    // Declared final so both listener callbacks below can capture it.
                    final int placeId = bundle.getInt(EXTRA_START_DOWNLOAD_PLACE_ID);

                    RestAPISuccessFailureListener listner = new RestAPISuccessFailureListener() {
                        @Override
                        public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception e) {
                            // The toast is posted through runOnUiThread, so it runs on the main
                            // thread whichever thread delivers the failure.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(OffTheGridMapsActivity.this, R.string.unable_to_retrieve_download_info, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
                            // The cast holds because this listener is only passed to the
                            // DrmGetDownloadUrl created below.
                            DrmGetDownloadUrl.DirectDownloadInfo dInfo = ((DrmGetDownloadUrl)method).getDirectDownloadInfo();
                            // The download is recorded in the list's store first, then queued, and
                            // only after that does the list redraw and start its progress updater.
                            otgList.updateDownloadDB(dInfo, placeId);

                            // The wifi-only flag comes from the default shared preferences and is
                            // false when the key is unset; the trailing flags are passed as given.
                            MapBundleDownloadHelper.getInstance().enqueueDownload(dInfo, PreferenceManager.getDefaultSharedPreferences(OffTheGridMapsActivity.this).getBoolean("download_dmb_over_wifi_only",false),true, true,true);

                            otgList.updateViews();
                            otgList.setupDownloadProgressUpdater();
                        }
                    };


                    new DrmGetDownloadUrl(placeId, listner).execute(true);
                }
            }
        }

        //Register for map pack, purchase and download updates.
        registerForLocalBroadcast("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_COMPLETED");
        registerForLocalBroadcast("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_UPDATED");
        registerForLocalBroadcast("com.welvavex.mobile.android.inapp.PURCHASE_SYNC_COMPLETED");
        registerForLocalBroadcast("com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED");
        registerForLocalBroadcast("com.welvavex.mobile.android.map.packs.MAPPACK_ADDED");
        registerForLocalBroadcast("com.welvavex.mobile.android.map.packs.MAPPACK_DELETED");

        registerForLocalBroadcast("BROADCAST_ACTION_DIRECT_DOWNLOAD_FAILED");
    }


    @Override
    protected String getViewTitle() {
        return getString(R.string.off_the_grid_maps);
    }

    @Override
    protected int utilViewLayout() {
        return R.layout.off_the_grid_maps;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the on-device filter collates the bundles again, which is asynchronous, before the
        // views are refreshed; the other filters only refresh their views.
        if(otgList != null){
            if (otgList.getFilterType() == OffTheGridMapsList.FILTER_DEVICE) {
                otgList.collateDigitalMapBundlesAsync();
            }
            otgList.updateViews();
        }
    }

    @Override
    protected void broadcastReceived(Context context, String action, Intent intent) {
        super.broadcastReceived(context, action, intent);

        // The bundle sync-completed and bundle updated actions both collate the list again.
        if ("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_COMPLETED".equals(action)) {
            otgList.collateDigitalMapBundlesAsync();
        } else if ("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_UPDATED".equals(action)){
            otgList.collateDigitalMapBundlesAsync();
        } else if ("com.welvavex.mobile.android.inapp.PURCHASE_SYNC_COMPLETED".equals(action)) {
            // re-enable the refresh button now that purchases are synced
            button2.setEnabled(true);
            otgList.collateDigitalMapBundlesAsync();
            otgList.purchaseCompleted();
        } else if ("com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED".equals(action)){
            // When the extras are missing, the id defaults to -1 and the tile-downloaded flag to
            // false.
            final long id = intent.getLongExtra("extra_pack_id", -1);
            final boolean isUnzip = intent.getBooleanExtra("extra_pack_tile_downloaded", false);
            otgList.refreshMapPacks(id, isUnzip);
        } else if ("com.welvavex.mobile.android.map.packs.MAPPACK_ADDED".equals(action) || "com.welvavex.mobile.android.map.packs.MAPPACK_DELETED".equals(action)) {
            otgList.updateViews();
        } else if ("BROADCAST_ACTION_DIRECT_DOWNLOAD_FAILED".equals(action)) {
            int errorType = intent.getIntExtra("BROADCAST_EXTRA_DIRECT_DOWNLOAD_ERROR_CODE", -1);
            // Code 1006 selects the disk-full message and 1001 the file-error message; every other
            // value, including the -1 used when the extra is missing, selects the unknown-error
            // message.
            if (errorType == 1006) {
                showToast(R.string.off_the_grid_maps_error_diskfull);
            } else if (errorType == 1001) {
                showToast(R.string.off_the_grid_maps_error_file);
            } else {
                showToast(R.string.off_the_grid_maps_error_unknown);
            }
        }
    }

    /**
     * Hides the list so the bubbles take its place. The top bubble appears only when isTNPApp is
     * false, while the filler and bottom bubble always appear.
     */
    public void showOnDeviceHelpBubbles() {
        otgList.setVisibility(View.GONE);

        if(!isTNPApp()) {
            findViewById(R.id.help_bubble_top).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.filler).setVisibility(View.VISIBLE);
        findViewById(R.id.help_bubble_bottom).setVisibility(View.VISIBLE);
    }

    /**
     * Hides all three bubble views without checking whether they were shown, then shows the list
     * again.
     */
    public void hideOnDeviceHelpBubbles() {
        findViewById(R.id.help_bubble_top).setVisibility(View.GONE);
        findViewById(R.id.filler).setVisibility(View.GONE);
        findViewById(R.id.help_bubble_bottom).setVisibility(View.GONE);

        otgList.setVisibility(View.VISIBLE);
    }

    @Override
    public void button1Clicked(View v) {
        // Users who are not logged in get a login or register prompt instead; -1 is passed to
        // openMapCacheTool as it stands.
        if (LoginManager.getInstance().isUserLoggedIn()) {
            getOutdoorsApplication().openMapCacheTool(this, -1);
        } else {
            promptLoginRegister(R.string.login_to_access_feature, true);
        }
    }

    @Override
    public void button2Clicked(View v) {
        if (otgList == null) {
            return;
        }

        // All redraws the list; Purchased syncs purchases with the button disabled; On Device
        // starts both a map pack sync and a bundle sync.
        if (otgList.getFilterType() == OffTheGridMapsList.FILTER_ALL) {
            otgList.updateViews();
        } else if (otgList.getFilterType() == OffTheGridMapsList.FILTER_PURCHASED) {
            // disable the refresh button until the purchase sync completes
            button2.setEnabled(false);
            syncPurchasesOTGActivity();
        } else if (otgList.getFilterType() == OffTheGridMapsList.FILTER_DEVICE) {
            // Returns without syncing when the application or its map pack manager is missing.
            if (getOutdoorsApplication() == null || getOutdoorsApplication().getMapPackManager() == null) {
                return;
            }

            getOutdoorsApplication().getMapPackManager().syncMapPacks(true, null);
            DigitalMapBundlesManager.getInstance().syncDigitalMapBundles(false, false, null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean backPressActionHandled = false;
        // Only the first back event (repeat count 0) goes to the list. If the list consumes it,
        // true is returned; otherwise, and for every other key, the event goes to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))  {
            backPressActionHandled = otgList.backPressed();
        }

        if (!backPressActionHandled)
            return super.onKeyDown(keyCode, event);
        else
            return backPressActionHandled;
    }

    /**
     * Each tab handler hides the bubbles and keyboard before it changes the filter. The purchased
     * tab also starts a purchase sync before switching.
     */
    public void allSelected(View v) {
        hideOnDeviceHelpBubbles();
        otgList.hideSoftKeyboardIfShown();
        otgList.setFilterType(OffTheGridMapsList.FILTER_ALL);
    }

    public void purchasedSelected(View v) {
        hideOnDeviceHelpBubbles();
        otgList.hideSoftKeyboardIfShown();
        syncPurchasesOTGActivity();
        otgList.setFilterType(OffTheGridMapsList.FILTER_PURCHASED);
    }

    public void onDeviceSelected(View v) {
        hideOnDeviceHelpBubbles();
        otgList.hideSoftKeyboardIfShown();
        otgList.setFilterType(OffTheGridMapsList.FILTER_DEVICE);
    }

    /**
     * After a purchase sync succeeds, an auth token is requested. A failed sync is ignored and
     * does not turn button2 back on.
     */
    protected void syncPurchasesOTGActivity(){
        getPurchaseManager().syncPurchases(new SuccessFailListener() {

            @Override
            public void success(Object result) {
                // A failed auth token request logs the user out and closes this screen
                RestAPISuccessFailureListener restAPIlistener = new RestAPISuccessFailureListener() {

                    @Override
                    public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
                    }

                    @Override
                    public void onRestAPIMethodCallFailure(RestAPIMethod method,
                                                           Exception e) {
                        if (getLoginManager().isUserLoggedIn()) {
                            getLoginManager().logout();
                            finish();
                        }
                    }
                };
                getLoginManager().getLoginAuthTokenMethod(restAPIlistener).execute();
            }

            @Override
            public void failure(Object result, String message) {
            }
        });
    }

    @Override
    public void onListUpdated(int filterType) {
        // Hides the bubbles whenever the list updates, whatever the filter.
        hideOnDeviceHelpBubbles();
    }

    @Override
    public void onEmptyList(int filterType) {
        // An empty list shows the bubbles only on the on-device filter; an empty all or purchased
        // list leaves them alone.
        if (filterType == OffTheGridMapsList.FILTER_DEVICE) {
            showOnDeviceHelpBubbles();
        }
    }

    @Override
    public void onStartUpdate(int filterType) {

    }
}
