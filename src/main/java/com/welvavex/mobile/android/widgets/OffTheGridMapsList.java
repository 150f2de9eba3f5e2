/*
 * Builds and drives the offline-maps screen: a search box, three banners, a delayed loading row
 * and a list whose rows depend on one of three filters (all places, purchased, on device) and on
 * the drill-down position held in filterListItem. updateList rebuilds the rows on a worker thread
 * through the populate methods and hands them to OffTheGridArrayAdapter on the UI thread. The
 * adapter's getView then fetches download details for each row lazily, with throttling, through a
 * static cache shared by all instances, and turns each row's action strings into button behaviour.
 * Static flags merge overlapping list rebuilds and map-set merges, so one worker of each kind runs
 * at a time and repeats when asked. Visibility changes start and stop a two-second progress
 * refresher and a receiver for finished direct downloads.
 */
package com.welvavex.mobile.android.widgets;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvavex.mobile.MyCallback;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.PlatCoverageActivity;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.inapp.PlacesManager;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.inapp.SQLitePurchaseManager;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.map.MapBundleDownloadHelper;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.map.MapSet;
import com.welvavex.mobile.android.map.WelvavexMapType;
import com.welvavex.mobile.android.tasks.ImageCacheTask;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.InAppPurchase;
import com.welvavex.outdoors.gpsapp.dao.Place;
import com.welvavex.outdoors.gpsapp.restapi.DrmGetDownloadUrl;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("deprecation")
public class OffTheGridMapsList extends WelvavexView {
	
	/**
	 * Static, so every instance shares it, and kept in insertion order so that
	 * updateDownloadInfoCache can evict from the front. Keyed by place code. The 50 is only an
	 * initial capacity; the bound of 200 is enforced when an entry is inserted.
	 */
	private static LinkedHashMap<String, DrmGetDownloadUrl.DirectDownloadInfo> directDownloadInfoCache = new LinkedHashMap<String, DrmGetDownloadUrl.DirectDownloadInfo>(50);
	
	/**
	 * Caps on concurrent detail fetches. Bundle requests in flight are capped by the size of
	 * downloadsInProgressQueue. Map-pack threads are capped by the next constant through
	 * mapPackFetchingInProgressCount.
	 */
	private static final int MAX_BUNDLE_DETAILS_FETCHING_THREADS = 3;
	private static final int MAX_MAPPACK_DETAILS_FETCHING_THREADS = 2;
	
	/**
	 * Tags set on recycled row views so that getView can tell a header view from an item view
	 * before it reuses one. Comparisons are made against these same boxed constants.
	 */
	private static final  Integer LIST_HEADER = 0;
	private static final Integer LIST_ITEM = 1;
	
	/**
	 * A single background thread runs progressUpdate. The handle below is the only way to stop it,
	 * so it is cancelled whenever the view is hidden.
	 */
	private final ScheduledExecutorService progressUpdateScheduler = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> progressUpdateHandle;
	/**
	 * Runs every LIST_BUNDLE_UPDATE_INTERVAL seconds off the UI thread. It posts a redraw so
	 * download progress bars move, asks the download helper to check its retry counts, and cancels
	 * its own schedule once no download is queued. The first run has no delay, so an empty queue
	 * stops the refresher after a single redraw.
	 */
	private final Runnable progressUpdate = new Runnable() {
		@Override
		public void run() {
			post(new Runnable() {
				@Override
				public void run() {
					((ArrayAdapter)bundlesList.getAdapter()).notifyDataSetChanged();
				}
			});
			MapBundleDownloadHelper.getInstance().ensureAllowedRetryCount();
			if( progressUpdateHandle != null && MapBundleDownloadHelper.getInstance().getDownloadsInQueue().size() == 0 ) {
				progressUpdateHandle.cancel(true);
				progressUpdateHandle = null;
			}
		}
	};
	/**
	 * Redraw batching. A map-pack detail completion redraws the list on every third completion,
	 * and a bundle detail completion on every second. The bundle value is also the progress
	 * refresher's period in seconds.
	 */
	private static final int LIST_MAPPACK_UPDATE_INTERVAL = 3;
	private static final int LIST_BUNDLE_UPDATE_INTERVAL = 2;	
	
	/**
	 * Called when a rebuild starts (also when the purchase view is shown or hidden), when a
	 * rebuild ends with rows, and when it ends empty while the search box is blank.
	 */
	public interface ListUpdateListener {
		void onListUpdated(int filterType);
		void onStartUpdate(int filterType);
		void onEmptyList(int filterType);
	}

	/**
	 * Static, so only one list rebuild runs at a time across all instances. A caller that loses
	 * the compare-and-set only sets runListUpdateAgain, and the running worker loops once more
	 * instead of a second thread being started.
	 */
	static AtomicBoolean listUpdateInProgress = new AtomicBoolean();
	static volatile boolean runListUpdateAgain = false;
	
	/**
	 * Values stored in filterType. FILTER_DEVICE is the only filter that hides all banners and
	 * uses the on-device builder.
	 */
	public static final int FILTER_ALL = 0;
	public static final int FILTER_PURCHASED = 1;
	public static final int FILTER_DEVICE = 2;
	/**
	 * Same coalescing pair as for the list rebuild, used by collateDigitalMapBundlesAsync for
	 * merging map sets.
	 */
	static AtomicBoolean dmbListUpdateInProgress = new AtomicBoolean();
	static volatile boolean runDmbListUpdateAgain = false;
	
	/**
	 * Row actions. Most of the code compares an item's action with these constants by reference,
	 * so action fields are always assigned from these constants. Drill-down levels such as "State"
	 * and "County" are compared with equals.
	 */
	public static final String ACTION_UPDATE = "Update";
	public static final String ACTION_RENEW = "Renew";
	public static final String ACTION_REMOVE = "Remove";
	public static final String ACTION_LOGIN = "Login";
	public static final String ACTION_DOWNLOAD = "Download";
	public static final String ACTION_VIEW = "View";
	public static final String ACTION_UPGRADE = "Upgrade";
	public static final String ACTION_PAUSE = "Pause";
	public static final String ACTION_NONE = "None";
	public static final String ACTION_RENAME = "Rename";
	
	protected static String DEBUG_TAG = OffTheGridMapsList.class.getSimpleName();
	
	/**
	 * Default shared preferences, set in onFinishInflate before setupList. They are read for the
	 * Wi-Fi-only download setting and the automatic cache set id.
	 */
	SharedPreferences prefs;
	/**
	 * Set while a download confirmation is open, so that a tap on any row cannot stack a second
	 * confirmation. Either of the dialog's buttons clears it.
	 */
	boolean isShowingDialog;
	View progressBar;
	/**
	 * Raised at the start of each rebuild and lowered when the results land outside a bundle sync.
	 * The delayed runnable in updateList shows the loading row only if this is still raised after
	 * 400 ms, so fast rebuilds never flash it.
	 */
	boolean shouldShowProgressBar;
	View searchView;
	ListView bundlesList;
	
	View eliteStatusBannerView;
	View upgradeBannerView;
	View restorePurchasesBannerView;
	
	ElitePlatinumPurchaseView purchaseView;
	
	ListUpdateListener listUpdateListener;
	
	private BroadcastReceiver downloadBroadcastReceiver;

	/**
	 * The list starts on the device filter, so it shows on-device maps and no banners until
	 * setFilterType changes it.
	 */
	int filterType = FILTER_DEVICE;
	
	/**
	 * Lowercased search text. The builders match it against lowercased names with contains, so an
	 * empty string matches every row.
	 */
	String filterText = "";
	
	/**
	 * Drill-down position. A freshly built item (action null, placeId -1) means the top level.
	 * Otherwise its action names the level shown ("State", "County", "NationalPark",
	 * "GameManagementUnit"), and its placeId, placeCode and placeName identify the parent place.
	 */
	OffTheGridListItem filterListItem = new OffTheGridListItem();
	
	/**
	 * Merged map sets built by collateDigitalMapBundlesAsync and read by the on-device builder
	 * while a state is open. It is copy-on-write because the merge thread, the list worker and
	 * removeItem's callback touch it from different threads.
	 */
	CopyOnWriteArrayList<MapSet> displayMapSets = new CopyOnWriteArrayList<MapSet>();
	
	/**
	 * Default name for the next map pack, set while the on-device list is built. It is the
	 * pack-name resource followed by one more than the number of packs, excluding the automatic
	 * cache set. For example, 3 packs give number 4.
	 */
	public String nextMapSetName;
	
	public OffTheGridMapsList(Context context) {
		super(context);
	}

	public OffTheGridMapsList(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	
	/**
	 * The view hierarchy is built in code by setupList rather than inflated from a layout.
	 */
	@Override
	protected int getLayout() {
		return -1;
	}	
	
	/**
	 * prefs is assigned before setupList because list building and the button listeners read it.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		setupList();
	}
	
	/**
	 * On becoming visible, this restarts the progress refresher and registers a fresh local
	 * receiver for finished direct downloads. On becoming hidden, it unregisters that receiver and
	 * stops the refresher, so no scheduled redraws run while the view is off screen.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if( visibility == View.VISIBLE ) {
			setupDownloadProgressUpdater();
			final IntentFilter intentFilter = new IntentFilter("BROADCAST_ACTION_DIRECT_DOWNLOAD_COMPLETED");
			
			downloadBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String placeCode = intent.getStringExtra("BROADCAST_EXTRA_DIRECT_DOWNLOAD_PLACE_CODE");
					// The resync runs only once no file for that place is left in the queue, so a
					// place with several files triggers one sync and one toast rather than one per
					// file.
					if( MapBundleDownloadHelper.getInstance().getDownloadIdsInQueue(placeCode).length == 0 ) {
						// reload the map bundles
						DigitalMapBundlesManager.getInstance().syncDigitalMapBundles(false, false, new Runnable() {
							@Override
							public void run() {
								post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(getContext(), R.string.your_new_maps_have_been_loaded_successfully, Toast.LENGTH_LONG).show();
									}
								});
							}
						});
					}
				}
			};
			
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadBroadcastReceiver, intentFilter);
		} else {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(downloadBroadcastReceiver);
			if( progressUpdateHandle != null ) {
				progressUpdateHandle.cancel(true);
				progressUpdateHandle = null;
			}
		}
	}	
	
	/**
	 * True only at the top level while a purchase view is attached but not visible. A null
	 * purchaseView makes this false.
	 */
	public boolean isDisplayingTopLevel() {
		return filterListItem.action == null && purchaseView != null && purchaseView.getVisibility() != View.VISIBLE;
	}
	
	/**
	 * Does nothing while a schedule is live, so download clicks can call it repeatedly without
	 * stacking timers.
	 */
	public void setupDownloadProgressUpdater() {
		if( progressUpdateHandle == null ) {
			progressUpdateHandle = progressUpdateScheduler.scheduleWithFixedDelay( progressUpdate, 0, LIST_BUNDLE_UPDATE_INTERVAL, TimeUnit.SECONDS );
		}
	}
	
	public void hideSoftKeyboardIfShown() {
		searchView.clearFocus();
		InputMethodManager inputMethodManager = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
	}	
	
	public void setListUpdateListener(ListUpdateListener listener) {
		listUpdateListener = listener;	
	}
	
	/**
	 * Switching filters always returns to the top level and hides the purchase view. The list is
	 * cleared and shows the loading animation, then the banners are recomputed for the new filter.
	 */
	public void setFilterType(int filterType) {	
		this.filterType = filterType;
		
		hidePurchaseView();
		filterListItem = new OffTheGridListItem();
		updateList(true);
		updateBannerItems();
	}
	
	public int getFilterType() {
		return filterType;
	}
	
	/**
	 * Lowercases the text once here so the builders can compare with contains. It rebuilds without
	 * clearing the list, so typing does not blank the rows.
	 */
	public void setFilterText(String filterText) {
		this.filterText = filterText.toLowerCase();
		updateList(false);
	}
	
	public void setPurchaseView(ElitePlatinumPurchaseView view) {
		purchaseView = view;
	}
	
	/**
	 * Eviction runs before the insert, so the map settles at 201 entries. At 201, one oldest entry
	 * is dropped and the put brings the count back to 201; if the key already existed the count
	 * stays at 200. A repeated key keeps its original place in insertion order.
	 */
	private void updateDownloadInfoCache(String placeCode, DrmGetDownloadUrl.DirectDownloadInfo info) {
		// drop the oldest entries while the cache holds more than 200
    	Iterator<Map.Entry<String, DrmGetDownloadUrl.DirectDownloadInfo>> mapIterator = directDownloadInfoCache.entrySet().iterator();
    	while( directDownloadInfoCache.size() > 200 && mapIterator.hasNext() ) {
    		mapIterator.next();
    		mapIterator.remove();
    	}
    	// add the new entry
    	directDownloadInfoCache.put(placeCode, info);
	}
	
	/**
	 * Builds one vertical column in this order: search box, elite status banner, upgrade banner,
	 * restore-purchases banner, hidden loading row, then the list. The three banners share one
	 * layout and are told apart by colour, text and button image.
	 */
	protected void setupList() {
		LayoutTransition lt = new LayoutTransition(); 
		// The CHANGING transition type exists only from API 16, so older versions keep the default
		// transitions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			lt.enableTransitionType(LayoutTransition.CHANGING);
		}
		setLayoutTransition(lt);

		LinearLayout view = new LinearLayout(mActivity);
		view.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(vlp);
		addView(view);
		
		//bundles filter
		final LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		searchView = inflater.inflate(R.layout.off_the_grid_maps_search, null);
		EditText searchBox = (EditText)searchView.findViewById(R.id.search_box);
		searchBox.addTextChangedListener(filterTextWatcher);
		view.addView(searchView);
		
		eliteStatusBannerView = inflater.inflate(R.layout.list_item_off_the_grid_banner, null);
		eliteStatusBannerView.setBackgroundColor(getResources().getColor(R.color.OffTheGridBannerDark));
		view.addView(eliteStatusBannerView);
		
		upgradeBannerView = inflater.inflate(R.layout.list_item_off_the_grid_banner, null);
		upgradeBannerView.setBackgroundColor(getResources().getColor(R.color.OffTheGridBannerLight));
		
		TextView summaryTextView = (TextView)upgradeBannerView.findViewById(R.id.summary);
		summaryTextView.setVisibility(View.VISIBLE);
		// In the upgrade banner, the image button shows a coverage picture and opens the coverage
		// screen, while the other button carries the upgrade action. updateBannerItems wires both.
		final ImageButton platCoverageButton = (ImageButton)upgradeBannerView.findViewById(R.id.image);
		platCoverageButton.setVisibility(View.VISIBLE);
		final ImageButton upgradeButton = (ImageButton)upgradeBannerView.findViewById(R.id.button);
		upgradeButton.setImageResource(R.drawable.button_otg_upgrade);

		view.addView(upgradeBannerView);
		
		restorePurchasesBannerView = inflater.inflate(R.layout.list_item_off_the_grid_banner, null);
		TextView title = (TextView)restorePurchasesBannerView.findViewById(R.id.title);
		title.setText(getString(R.string.not_seeing_purchases));
		ImageButton restorePurchasesButton = (ImageButton)restorePurchasesBannerView.findViewById(R.id.button);
		restorePurchasesButton.setImageResource(R.drawable.button_otg_restore);
		view.addView(restorePurchasesBannerView);
		
		progressBar = inflater.inflate(R.layout.list_item_loading, null);
		progressBar.setVisibility(View.GONE);
		view.addView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		bundlesList = new ListView(mActivity);
		bundlesList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The adapter starts empty; rows arrive through updateList.
		bundlesList.setAdapter(new OffTheGridArrayAdapter());
		view.addView(bundlesList);

	}
	
	/**
	 * Rebuilds the rows without the loading animation, then recomputes the banners. It is used
	 * after purchases, renames and removals.
	 */
	public void updateViews() {
		updateList(false);
		updateBannerItems();
	}
	
	/**
	 * Marks map-pack rows as needing fresh details, so the next getView fetches them again; a
	 * placeId of -1 selects every pack. A visible row is also redrawn in place from the pack
	 * details cursor, but only when its placeId matches exactly, so -1 never updates visible rows
	 * directly. skip suppresses the final notifyDataSetChanged.
	 */
	public void refreshMapPacks(long placeId, boolean skip) {
		if( bundlesList != null && bundlesList.getAdapter() != null ) {
			OffTheGridArrayAdapter adapter = ((OffTheGridArrayAdapter)bundlesList.getAdapter());
			for( int i=0; i<adapter.getCount(); i++ ) {
				OffTheGridListItem item = adapter.getItem(i);
				if( item.isMapPack && ( placeId == -1 || placeId == item.placeId ) ) {
					
					item.mapPackInfoFetched = false;
					
					// Child views are indexed from the first visible row. With first visible
					// position 5, item 7 is child 2. Rows off screen give null.
					View iv = bundlesList.getChildAt(i - bundlesList.getFirstVisiblePosition());
					if( iv != null && placeId == item.placeId ) {
						Cursor cursor = null;
						try {
							MapPackManager packManager = mActivity.getOutdoorsApplication().getMapPackManager();
							cursor = packManager.getPackDetailsCursor(item.placeId);
							if( cursor.moveToFirst() ) {
								int downloadedCount = cursor.getInt(0);
								int tileCount = cursor.getInt(1);
								int size = cursor.getInt(2);
								// Percentage of tiles downloaded. For example, 250 of 1000 tiles
								// gives 25.0, which the bar shows as 25.
								double percentageDone = downloadedCount * 100d / tileCount;
								String summary = getMapPackSummaryText(item.placeId, downloadedCount, tileCount, size);
								((TextView)iv.findViewById(R.id.summary)).setText(summary);
								ProgressBar progressBar = (ProgressBar)iv.findViewById(R.id.progress);
								progressBar.setProgress((int)percentageDone);
								progressBar.setVisibility(View.VISIBLE);
							}
						} finally {
							if( cursor != null ) {
								cursor.close();
							}
						}
					}
				}
			}
			if(!skip)
			adapter.notifyDataSetChanged();
		}
	}
	
	// Returns the parent region's place id of a state that isn't purchased or platinum, otherwise -1
	private int getEnclosingRegionPlaceId(OffTheGridListItem filterListItem)	{
		PlacesManager pm = PlacesManager.getInstance();
		if (filterListItem != null && "State".equals(filterListItem.action)) {
			if( !PurchaseManager.getInstance().isPlatinumPurchased(pm.getPlaceIdForPlaceCode(filterListItem.placeCode)) 
					&& !PurchaseManager.getInstance().isPlatinum(filterListItem.placeCode) ) {
				int regionId = pm.getParentPlaceIdForPlaceCode(filterListItem.placeCode);
				// A parent id of zero or less counts as no region.
				if (regionId > 0) {
					return regionId;
				}
			}
		}
		return -1;
	}
	
	protected void updateList() {
		updateList(true);
	}
	
	/**
	 * Merges overlapping rebuilds. The first caller starts a worker thread, and later callers only
	 * set runListUpdateAgain while it runs. The worker repeats the build and publishes only a pass
	 * during which no new request arrived. Each pass reads filterType and filterListItem afresh,
	 * but shouldShowStateOptions stays as computed by the call that started the worker.
	 */
	public void updateList(boolean showLoadingAnimation) {
		
		if( listUpdateListener != null ) listUpdateListener.onStartUpdate(filterType);
		
		final boolean shouldShowStateOptions;
		// An open state outside the device filter shows the fixed menu of sub-lists instead of
		// places, so the search box is hidden and any search text is dropped.
		if( "State".equals(filterListItem.action) && filterType != FILTER_DEVICE ) {
			shouldShowStateOptions = true;
			searchView.setVisibility(View.GONE);
			filterText = "";
		} else {
			shouldShowStateOptions = false;
			searchView.setVisibility(View.VISIBLE);
		}
		
		if( bundlesList != null && bundlesList.getAdapter() != null ) {
			OffTheGridArrayAdapter adapter = (OffTheGridArrayAdapter)bundlesList.getAdapter();
			// Pending detail fetches belong to rows that are about to be replaced, so the fetch
			// queues and counters are reset first.
			adapter.stopFetchingDownloadInfo();
			if( showLoadingAnimation ) {
				adapter.clear();
				adapter.notifyDataSetChanged();
			}
		}
		
		shouldShowProgressBar = true;
		// The loading row appears only if this rebuild is still unfinished 400 ms later.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if( shouldShowProgressBar ) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		}, 400l);
		
		// Everything above runs for every call, including calls that end here by only requesting
		// another pass.
		if( !listUpdateInProgress.compareAndSet(false, true) ) {
			runListUpdateAgain = true;
			return;
		}
		
		new Thread() {
			@Override
			public void run() {
				ArrayList<OffTheGridListItem> listItems = null;
				do {
					runListUpdateAgain = false;
					
					if( shouldShowStateOptions ) {
						listItems = populateStateOptionsAdapter();
					} else {
						// With no drill-down action the search is for states. Otherwise the filter
						// item's action is the place type to list under its placeId, which is -1
						// at the top level.
						String searchType = "State";
						if( filterListItem.action != null ) {
							searchType = filterListItem.action;
						}
						
						int currentParentPlaceId = filterListItem.placeId;
						
						switch( filterType ) {
						case FILTER_ALL:
							listItems = populateAllItemsAdapter(searchType, currentParentPlaceId);
							break;
						case FILTER_PURCHASED:
							listItems = populatePurchasedItemsAdapter(searchType, currentParentPlaceId);
							break;
						case FILTER_DEVICE:
							// The on-device builder may itself reset filterListItem and set
							// runListUpdateAgain when an open state has nothing left on the
							// device, which sends this loop back to the top level.
							listItems = populateOnDeviceItemsAdapter();
							break;
						}
					}
					// A request that arrived during this pass makes the pass's result stale, so
					// the result is not published and the loop runs again.
					if( !runListUpdateAgain ) {
						final List<OffTheGridListItem> finalListItems = listItems;
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if( finalListItems != null ) {
									if( bundlesList != null && bundlesList.getAdapter() != null ) {
										OffTheGridArrayAdapter adapter = (OffTheGridArrayAdapter)bundlesList.getAdapter();
										adapter.clear();
										for( OffTheGridListItem item : finalListItems ) {
											adapter.add(item);
										}
										adapter.notifyDataSetChanged();
									}
									if( listUpdateListener != null ) {
										if( !finalListItems.isEmpty() ) {
											listUpdateListener.onListUpdated(filterType);
										} else {
											// onEmptyList fires only when the search box is blank,
											// so a search with no matches is not reported as an
											// empty collection.
											EditText searchTextBox = (EditText)searchView.findViewById(R.id.search_box);
											if( searchTextBox.getText().length() == 0 ) {
												listUpdateListener.onEmptyList(filterType);
											}
										}
									}
								}

								// While a bundle sync is in progress, the loading row is left
								// visible.
								if( !DigitalMapBundlesManager.getDmbSyncInProgress()) {
									shouldShowProgressBar = false;
									progressBar.setVisibility(View.GONE);
								}
							}
						});
					}
				} while( runListUpdateAgain );
				listUpdateInProgress.set(false);
			}
		}.start();
	}	

	/**
	 * Takes the first case that matches. The device filter hides all three banners. An open
	 * platinum state shows its platinum expiry. An open state with elite, or an expired elite
	 * subscription, shows the elite expiry. A logged-out, non-elite user under the purchased
	 * filter gets a login button. Whatever case matched, the status banner stays hidden under the
	 * purchased filter, though show still picks the restore banner's colour.
	 */
	protected void updateBannerItems() {
		
		final String buttonAction;
		final String bannerTitle;
		int buttonImageId = R.drawable.button_otg_renew;
		
		boolean show = false;
		if( filterType == FILTER_DEVICE ) {
			eliteStatusBannerView.setVisibility(View.GONE);
			upgradeBannerView.setVisibility(View.GONE);
			restorePurchasesBannerView.setVisibility(View.GONE);
			
			return;
		} else if( "State".equals(filterListItem.action) && PurchaseManager.getInstance().isPlatinum(filterListItem.placeCode) ) {
			bannerTitle = filterListItem.placeName + " " + getString(R.string.platinum_account) + "\n" +
					getString(R.string.expires_on) + " " + PurchaseManager.getInstance().getPlatinumExpiration(filterListItem.placeCode);
			buttonAction = ACTION_NONE;
			show = true;
		} else if( ( "State".equals(filterListItem.action) && PurchaseManager.getInstance().isElite() ) || 
					( PurchaseManager.getInstance().isPurchased("EliteSubscription") && 
					PurchaseManager.getInstance().isEliteExpired(-1)) ) {
			// The result of isEliteExpired(10) chooses both the expired label and the renew
			// button.
			boolean almostExpired = PurchaseManager.getInstance().isEliteExpired(10);
			bannerTitle = getString(R.string.elite_account) + "\n" + 
					getString(almostExpired ? R.string.expired_on : R.string.expires_on) + " " + 
					PurchaseManager.getInstance().getEliteExpiration();
			show = true;
			buttonAction = almostExpired ? ACTION_RENEW : ACTION_NONE;
		} else if( filterType == FILTER_PURCHASED && 
				!LoginManager.getInstance().isUserLoggedIn() &&
				!PurchaseManager.getInstance().isElite() ) {
			buttonAction = ACTION_LOGIN;
			bannerTitle = getString(R.string.already_a_member);
			buttonImageId = R.drawable.button_otg_login;
			show = true;
		} else {
			buttonAction = ACTION_NONE;
			bannerTitle = null;
		}
		
		if( filterType == FILTER_PURCHASED || !show ) {
			eliteStatusBannerView.setVisibility(View.GONE);
		} else {
			((TextView)eliteStatusBannerView.findViewById(R.id.title)).setText(bannerTitle);
			// Compared by reference with ACTION_NONE, the same constant assigned above.
			if( buttonAction == ACTION_NONE ) {
				((ImageButton)eliteStatusBannerView.findViewById(R.id.button)).setVisibility(View.GONE);
			} else {
				((ImageButton)eliteStatusBannerView.findViewById(R.id.button)).setVisibility(View.VISIBLE);
				((ImageButton)eliteStatusBannerView.findViewById(R.id.button)).setImageResource(buttonImageId);
				((ImageButton)eliteStatusBannerView.findViewById(R.id.button)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if( buttonAction == ACTION_RENEW ) {
							mActivity.getOutdoorsApplication().showUpgradeActivity(mActivity);
						} else {
							LoginManager.getInstance().login(mActivity, true, OffTheGridMapsList.class.getSimpleName());
						}
					}
				});
			}
			
			eliteStatusBannerView.setVisibility(View.VISIBLE);
		}
		
		// Shown outside the purchased filter only for an open state that is not platinum yet where
		// platinum is offered. Its button opens the purchase view for that state.
		if( filterType != FILTER_PURCHASED && 
				"State".equals(filterListItem.action) &&
				!PurchaseManager.getInstance().isPlatinum(filterListItem.placeCode) &&
				PlacesManager.getInstance().isPlatinumAvailable(filterListItem.placeCode) ) {
			((TextView)upgradeBannerView.findViewById(R.id.title)).setText(String.format(getString(R.string.off_the_grid_maps_upgrade_title), filterListItem.placeName));	
			((TextView)upgradeBannerView.findViewById(R.id.summary)).setText(String.format(getString(R.string.off_the_grid_maps_upgrade_summary), filterListItem.placeName));
			((ImageButton)upgradeBannerView.findViewById(R.id.image)).setBackgroundDrawable(null);
			((ImageButton)upgradeBannerView.findViewById(R.id.button)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPurchaseView(filterListItem.placeId, filterListItem.placeCode, filterListItem.placeName);
				}
			});
			// The coverage image is loaded, and made clickable, only when the place code maps to a
			// state abbreviation. It is cached under a file name built from that abbreviation.
			String abbr = PlacesManager.getInstance().getStateCodeByStateName(filterListItem.placeCode);
			if( abbr != null ) {
				String url = "https://images.example/states/platcoverage/" + abbr + ".png";
			    new ImageCacheTask(mActivity, abbr + ".png", (ImageButton)upgradeBannerView.findViewById(R.id.image), null)
			    	.execute(url);
			    
			    ((ImageButton)upgradeBannerView.findViewById(R.id.image)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(mActivity, PlatCoverageActivity.class);
						i.putExtra("extra_place_code", filterListItem.placeCode);
						i.putExtra("extra_place_id", filterListItem.placeId);
						mActivity.startActivity(i);
					}
				});
			}
			upgradeBannerView.setVisibility(View.VISIBLE);
		} else {
			upgradeBannerView.setVisibility(View.GONE);
		}
		
		// Shown only at the top level of the purchased filter, for users without elite. Its colour
		// changes with whether a status banner case matched.
		if( filterType == FILTER_PURCHASED && filterListItem.action == null && !PurchaseManager.getInstance().isElite() ) {
			restorePurchasesBannerView.setBackgroundColor( show ? getResources().getColor(R.color.OffTheGridBannerLight) : getResources().getColor(R.color.OffTheGridBannerDark) );
			((ImageButton)restorePurchasesBannerView.findViewById(R.id.button)).setEnabled(true);
			((ImageButton)restorePurchasesBannerView.findViewById(R.id.button)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((ImageButton)restorePurchasesBannerView.findViewById(R.id.button)).setEnabled(false);
					// The button stays disabled after a tap until this method runs again and
					// re-enables it. After the purchases sync, the login token is refreshed. If
					// that refresh fails while the user is logged in, the user is logged out and
					// the activity closes.
					PurchaseManager.getInstance().syncPurchases(new SuccessFailListener(){
						public void success(Object obj) {
							// refresh the login token
							LoginManager.getInstance().getLoginAuthTokenMethod(new RestAPISuccessFailureListener() {
								@Override
								public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
								}
								@Override
								public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception ex) {
									//If the user isn't logged in, we will be getting this. do nothing.
									if (LoginManager.getInstance().isUserLoggedIn()) {
										LoginManager.getInstance().logout();
										mActivity.finish();
									}
								}
							}).execute();
						}						
						public void failure(Object obj, String error){}
					});
				}
			});
			restorePurchasesBannerView.setVisibility(View.VISIBLE);
		} else {
			restorePurchasesBannerView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Runs on the list worker thread. It reads places of searchType under placeId, filtered by
	 * filterText when that is set. State rows become drill-down rows. Other places become map rows
	 * whose button is download, resume or the on-device icon. For states, platinum states are
	 * listed twice: once in a sorted front section and again in the full sorted list, each section
	 * under its own states header.
	 */
	protected ArrayList<OffTheGridListItem> populateAllItemsAdapter(String searchType, int placeId) {
		ArrayList<OffTheGridListItem> prioritizedStatesItems = new ArrayList<OffTheGridListItem>(); // these are prioritized to the front of the list
		ArrayList<OffTheGridListItem> listItems = new ArrayList<OffTheGridListItem>();
		String addText = null;
		
		boolean isStateSearch = "State".equals(searchType);
		
		Cursor cursor = null;
		try {
			if( filterText.length() > 0 ) {
				cursor = PlacesManager.getInstance().getPlacesCursor(searchType, placeId, filterText);
			} else {
				cursor = PlacesManager.getInstance().getPlacesCursor(searchType, placeId);
			}
			OffTheGridListItem item;
			String title;
			String placeName;
			String placeCode;
			int imageId;
			int placeIdCurrent;
			boolean isOnDevice;
			PurchaseManager purchaseManager = PurchaseManager.getInstance();
			ArrayList<Integer> mapPackIds = new ArrayList<Integer>();
			while( cursor.moveToNext() ) {
				placeIdCurrent = cursor.getInt(cursor.getColumnIndex("place_id"));
				placeName = cursor.getString(cursor.getColumnIndex("place_name"));
				placeCode = cursor.getString(cursor.getColumnIndex("place_code"));
				imageId = getImageIdForPlace(placeName, null);
				isOnDevice = DigitalMapBundlesManager.getInstance().isOnDevice(placeCode, true);
				
				if( isStateSearch ) {
					title = placeName + " " + getString(R.string.maps);
					addText = getString(R.string.view_counties_for) + " " + placeName;
					int buttonId = R.drawable.button_otg_details;
					
					// Under the device filter, only states with something on the device are kept.
					// This is how the on-device builder reuses this method.
					if( filterType == FILTER_DEVICE && !isOnDevice ) {
						// we only care for downloads at this point
						continue;
					}

					item = new OffTheGridListItem(imageId, title, addText, buttonId, "State", placeIdCurrent, placeCode, placeName, filterListItem.placeName);
					
					// Under the purchased filter, a state row skips the state menu, opens its
					// counties directly and shows its platinum expiry as the summary.
					if( filterType == this.FILTER_PURCHASED ) {
						item.action = "County";
						item.summary = getString(R.string.expires_on) + " " + PurchaseManager.getInstance().getPlatinumExpiration(placeCode);
					}
					
					// Under the all filter, a state without platinum for a non-elite user gets the
					// upgrade action, which opens the purchase view instead of drilling down.
					if( filterType == FILTER_ALL && !PurchaseManager.getInstance().isPlatinumPurchased(PlacesManager.getInstance().getPlaceIdForPlaceCode(placeCode)) && !PurchaseManager.getInstance().isElite() ) {
						item.action = ACTION_UPGRADE;
					}
					
					// platinum states are also listed at the front
					if (filterType != FILTER_DEVICE
							&& purchaseManager.isPlatinum(item.placeCode)) {
						prioritizedStatesItems.add(item);
						listItems.add(item);
					} else {
						listItems.add(item);
					}
				} else {
					if( "County".equals(searchType) && PlacesManager.getInstance().isInRegion(placeCode) ) {
						String stateCodeInRegion = PlacesManager.getInstance().getParentStateCode(placeCode);
						if( stateCodeInRegion != null ) {
							placeName += ", " + stateCodeInRegion;
						}
					}
					
					// needsDownload means nothing for this place is queued and its files are
					// incomplete. Together with isOnDevice it sets the row state: on device and
					// not needing download gives the on-device icon with no action, on device but
					// needing download gives resume, and not on device gives download. For
					// example, on device with nothing queued and files incomplete gives resume
					// with ACTION_DOWNLOAD.
					boolean needsDownload = MapBundleDownloadHelper.getInstance().getDownloadIdsInQueue(placeCode).length == 0 && 
							!DigitalMapBundlesManager.getInstance().isCompletelyDownloaded(placeIdCurrent);
					
					item = new OffTheGridListItem(imageId, 
							placeName + " " + getString(R.string.map), 
							getString(R.string.fetching_information), 
							isOnDevice ? 
									( needsDownload ? R.drawable.button_otg_resume : R.drawable.icon_otg_ondevice ) :
									R.drawable.button_otg_download, 
							( isOnDevice && !needsDownload ) ? ACTION_NONE : ACTION_DOWNLOAD, placeIdCurrent, placeCode, placeName, filterListItem.placeName);
					
					listItems.add(item);
				}
				// searchType is recorded on every row built here, whether or not it is a state.
				item.searchType = searchType;
			}

		} finally {
			if( cursor != null )
				cursor.close();
		}
		
		// Example with states A, B (platinum) and C, whose titles sort that way: the result is
		// header, B, header, A, B, C.
		if( isStateSearch ) {
			if( !prioritizedStatesItems.isEmpty() ) {
				Collections.sort(prioritizedStatesItems, new OTGComparator());
				prioritizedStatesItems.add(0, new OffTheGridListItem(getString(R.string.states), true));
			}
			if( !listItems.isEmpty() ) {
				// Under the purchased filter, the TNP app keeps only the platinum front section,
				// because the front list is still merged in below.
				if( filterType == FILTER_PURCHASED && WelvavexBaseApplication.getInstance().isTNPApp() ) {
					// the TNP app lists no states under purchased
					listItems.clear();
				} else {
					Collections.sort(listItems, new OTGComparator());
					listItems.add(0, new OffTheGridListItem(getString(R.string.states), true));
				}
			}
		} else {
			Collections.sort(listItems, new OTGComparator());
		}
		
		// When a front section exists, the main list is appended to it and it becomes the returned
		// list.
		if( !prioritizedStatesItems.isEmpty() ) {
			if( !listItems.isEmpty() ) {
				prioritizedStatesItems.addAll(listItems);
			}
			listItems = prioritizedStatesItems;
		}
		
		return listItems;
	}
	
	/**
	 * Builds the fixed menu for an open state. Counties are always listed. Parks and wilderness
	 * are listed only if the state has child places of either type, and hunt units only if it has
	 * child game management units. Each row's action is a place type, so tapping it drills into
	 * that type under the same state.
	 */
	protected ArrayList<OffTheGridListItem> populateStateOptionsAdapter() {
		ArrayList<OffTheGridListItem> listItems = new ArrayList<OffTheGridListItem>();
				
		listItems.add(new OffTheGridListItem(R.drawable.icon_otg_county, 
				getString(R.string.counties), 
				getString(R.string.view_counties_for) + " " + filterListItem.placeName + ".", 
				R.drawable.button_otg_details, 
				"County", filterListItem.placeId, filterListItem.placeCode, filterListItem.placeName, null));

		if( PlacesManager.getInstance().hasChildPlaces(filterListItem.placeId, "NationalPark") || PlacesManager.getInstance().hasChildPlaces(filterListItem.placeId, "Wilderness" ) ) {
			listItems.add(new OffTheGridListItem(R.drawable.icon_otg_park, 
					getString(R.string.national_parks_wilderness),  
					getString(R.string.view_parks_for) + " " + filterListItem.placeName + ".", 
					R.drawable.button_otg_details, 
					"NationalPark", filterListItem.placeId, filterListItem.placeCode, filterListItem.placeName, null));
		}
		
		if( PlacesManager.getInstance().hasChildPlaces(filterListItem.placeId, "GameManagementUnit") ) {
			listItems.add(new OffTheGridListItem(R.drawable.icon_otg_gmu, 
					getString(R.string.hunt_units),   
					getString(R.string.view_hunt_units_for) + " " + filterListItem.placeName + ".", 
					R.drawable.button_otg_details, 
					"GameManagementUnit", filterListItem.placeId, filterListItem.placeCode, filterListItem.placeName, null));
		}
		
		return listItems;
	}
	
	/**
	 * At the state level, rows come from the user's platinum purchases rather than the places
	 * table. Each place id is used once and unknown places are skipped. A row is kept only for a
	 * state-bundle product, or a private-land product on a non-region place, whose name contains
	 * the search text and for which isPlatinumPurchased(id, 0) holds. Below the state level,
	 * places of searchType are listed the way the all-items builder lists non-state places.
	 */
	protected ArrayList<OffTheGridListItem> populatePurchasedItemsAdapter(String searchType, int placeId) {
		ArrayList<OffTheGridListItem> listItems = new ArrayList<OffTheGridListItem>();
		
		boolean isStateSearch = "State".equals(searchType);
		List<InAppPurchase> purchases = null;
		if( isStateSearch ) {
			purchases = SQLitePurchaseManager.getInstance().getPlatinumPurchasesByUserId(ConfigurationManager.userId.get());
			ArrayList<Integer> placeIds = new ArrayList<Integer>();
			
			Place place;	
			for (InAppPurchase purchase : purchases) {
				if (placeIds.contains(purchase.getPlaceId())) {
					continue;
				}
				placeIds.add(purchase.getPlaceId());
				
				place = PlacesManager.getInstance().getPlaceForPlaceId(purchase.getPlaceId());

				if( place == null ) {
					continue;
				}
				
				int currentPlaceId = place.getPlaceId();
				String placeName = place.getPlaceName();
				String placeCode = place.getPlaceCode();
				int imageId = getImageIdForPlace(placeName, null);
				
					String title = placeName + " " + getString(R.string.maps);
					String addText2 = getString(R.string.view_counties_for) + " " + placeName;
					int buttonId = R.drawable.button_otg_details;
					
					if(("DigitalMapBundlesState".equals(purchase.getProductType()) ||  ("SDCardAndroidStateWithPrivateLand".equals(purchase.getProductType()) && !place.getPlaceType().equalsIgnoreCase("Region"))) && placeName.toLowerCase().contains(filterText)){
						OffTheGridListItem item = new OffTheGridListItem(imageId, title, addText2, buttonId, "County", currentPlaceId, placeCode, placeName, filterListItem.placeName);
						item.summary = getString(R.string.expires_on) + " " + PurchaseManager.getInstance().getPlatinumExpiration(placeCode);
						PurchaseManager pm = PurchaseManager.getInstance();
						// Expired purchases keep their row but get the expired label inside a font
						// tag in the danger colour; getView renders summaryHtml outside bundle
						// syncs. substring(2) drops the alpha byte of the ARGB hex, so ffcc0000
						// becomes cc0000.
						if (pm.isPlatinumExpired(currentPlaceId)) {
							item.summary = getString(R.string.expired_on) + " " + PurchaseManager.getInstance().getPlatinumExpiration(placeCode);
							StringBuffer sb = new StringBuffer();
			        		String hex = Integer.toHexString(mActivity.getResources().getColor(R.color.DangerTextColor)).substring(2);
			                sb.append ("<font color=\"#").append(hex).append("\">").append(item.summary).append("</font>");
			                item.summaryHtml = sb.toString();
						}
						if (pm.isPlatinumPurchased(currentPlaceId, 0)) { 
							listItems.add(item);
						}
					}
				}
		} else {
			Cursor cursor = null;
			try {
				if( filterText.length() > 0 ) {
					cursor = PlacesManager.getInstance().getPlacesCursor(searchType, placeId, filterText);
				} else {
					cursor = PlacesManager.getInstance().getPlacesCursor(searchType, placeId);
				}
				OffTheGridListItem item;
				String placeName;
				String placeCode;
				int imageId;
				int placeIdCurrent;
				boolean isOnDevice;
				while( cursor.moveToNext() ) {
					placeIdCurrent = cursor.getInt(cursor.getColumnIndex("place_id"));
					placeName = cursor.getString(cursor.getColumnIndex("place_name"));
					placeCode = cursor.getString(cursor.getColumnIndex("place_code"));
					imageId = getImageIdForPlace(placeName, null);
					isOnDevice = DigitalMapBundlesManager.getInstance().isOnDevice(placeCode, true);
					if( "County".equals(searchType) && PlacesManager.getInstance().isInRegion(placeCode) ) {
						PlacesManager.getInstance().getParentStateCode(placeCode);
					}
					
					boolean needsDownload = MapBundleDownloadHelper.getInstance().getDownloadIdsInQueue(placeCode).length == 0 && 
							!DigitalMapBundlesManager.getInstance().isCompletelyDownloaded(placeIdCurrent);
					
					item = new OffTheGridListItem(imageId, 
							placeName + " " + getString(R.string.map), 
							getString(R.string.fetching_information), 
							!isOnDevice ? R.drawable.button_otg_download :
								( needsDownload ? R.drawable.button_otg_resume : R.drawable.icon_otg_ondevice ), 
						( isOnDevice && !needsDownload ) ? ACTION_NONE : ACTION_DOWNLOAD, placeIdCurrent, placeCode, placeName, filterListItem.placeName);	
					
					listItems.add(item);
				}
			} finally {
				if( cursor != null ) cursor.close();
			}
		}
		
		return listItems;
	}

	/**
	 * At the top level, this combines on-device states from the all-items builder, custom map
	 * packs and bundles with queued downloads. With a state open, it lists the merged sets from
	 * displayMapSets that belong to that state or its region. Rows are ordered with queued
	 * downloads first, then states or map sets, then map packs under their own header.
	 */
	protected ArrayList<OffTheGridListItem> populateOnDeviceItemsAdapter() {
		ArrayList<OffTheGridListItem> listItems = new ArrayList<OffTheGridListItem>();
		ArrayList<OffTheGridListItem> tNPMapPacks = new ArrayList<OffTheGridListItem>(); // custom map packs on the device
		ArrayList<OffTheGridListItem> downloadItems = new ArrayList<OffTheGridListItem>();
		
		if( filterListItem.action == null ) { // state selection
			String searchType = "State";
			
			// The parent is given as placeId 0. Because filterType is FILTER_DEVICE here, the
			// builder keeps only states present on the device.
			downloadItems = populateAllItemsAdapter(searchType, 0);

			MapPackManager mapPackManager = mActivity.getOutdoorsApplication().getMapPackManager();
			if( mapPackManager != null ) {
				
					Cursor cursor = null;
					try {
						// The automatic cache set is excluded from the pack list; -1 is used when
						// no id is stored.
						int automaticCacheSetId = prefs.getInt("pref_automatic_cache_set_id", -1);
						cursor = mapPackManager.getMapPacksCursorExcluding(automaticCacheSetId);
						nextMapSetName = getString(R.string.map_pack) + " " + (cursor.getCount()+1);	
						int id;
						String name;
						int imageId;
						String summary;
						while( cursor.moveToNext() ) {
							id = cursor.getInt(cursor.getColumnIndex("_id"));
							name = cursor.getString(cursor.getColumnIndex("name"));
							// The pack cursor is not filtered, so the search text is applied here
							// by name.
							if (!name.toLowerCase().contains(filterText))
								continue;
									
							imageId = R.drawable.icon_otg_mappack;
							summary = getString(R.string.select_view_maps);
							
							OffTheGridListItem item = new OffTheGridListItem(imageId, name, summary, -1, ACTION_NONE, -1, null, id, null, null, null );
							item.isMapPack = true;							
							tNPMapPacks.add(item);
						}								
					} finally {
						if( cursor != null ) {
							cursor.close();
						}
					}
					
					if( !tNPMapPacks.isEmpty() ) {
						Collections.sort(tNPMapPacks, new OTGComparator());
						String title = getString(R.string.custom_map_packs);
						tNPMapPacks.add(0, new OffTheGridListItem(title, true));
					}
			}			
		} else { // substate selection
			MapBundleDownloadHelper downloadHelper = MapBundleDownloadHelper.getInstance();
			DigitalMapBundlesManager digitalMapBundlesManager = DigitalMapBundlesManager.getInstance();
			for (MapSet mapSet : displayMapSets ) {
			    if( filterText.length() > 0 && !mapSet.getName().toLowerCase().contains(filterText) ) {
					continue;
			    }
				// A set is kept only if its parent place code equals the open state's code or its
				// region place id equals the open state's id. With no place code open, no set is
				// kept.
				if (filterListItem.placeCode == null || (!filterListItem.placeCode.equals(mapSet.getParentPlaceCode()) && filterListItem.placeId != PlacesManager.getInstance().getRegionPlaceId(mapSet.getPlaceCode()))) {
					continue;
				}						
			    	  
				String title = mapSet.getName();
				int imageId;
				String summary;
				
				if( "County".equals(mapSet.getPlaceType()) ) {
					imageId = R.drawable.icon_otg_county;
					if( PlacesManager.getInstance().isInRegion(mapSet.getPlaceCode()) ) {
						String stateCodeInRegion = PlacesManager.getInstance().getParentStateCode(mapSet.getPlaceCode());
						if( stateCodeInRegion != null ) {
							title += ", " + stateCodeInRegion;
						}
					}
				} else if( "GameManagementUnit".equals(mapSet.getPlaceType()) ) {
					imageId = R.drawable.icon_otg_gmu;
				} else if( "NationalPark".equals(mapSet.getPlaceType()) ) {
					imageId = R.drawable.icon_otg_park;
				} else {
					imageId = getImageIdForPlace("", null);
				}

				// Size on disk is appended only when the set was not a direct download or its
				// download is done, so a direct download still in progress shows no partial size.
				boolean isDone = downloadHelper.isDone(mapSet.getPlaceId());
				boolean directDownload = wasDirectDownload(mapSet);
				summary = getMapSetSummaryText(mapSet, false);
				OffTheGridListItem item = new OffTheGridListItem(imageId, title, summary, R.drawable.button_otg_view, 
						ACTION_VIEW, mapSet.getPlaceId(), mapSet.getPlaceCode(), mapSet.getName(), filterListItem.placeName);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
				// The access warning is shown once, guarded by the warn_map_set_access preference,
				// and never during a bundle sync. The preference is written before the dialog is
				// posted to the UI thread, so later passes of the worker skip it.
				if( !DigitalMapBundlesManager.getDmbSyncInProgress() && !mapSet.hasFullAccess() && !prefs.getBoolean("warn_map_set_access", false) ) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("warn_map_set_access", true);
					editor.apply();
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showAccessProblemsDialog();
						}
					});
				}
				item.summaryHtml  = getMapSetSummaryText(mapSet, true);
				item.setSecondaryAction(ACTION_REMOVE, R.drawable.button_otg_remove);
				
				if (!directDownload || isDone) {
						long size = digitalMapBundlesManager.getSizeOnDisk(item.placeCode);
						if( size > 0 ) {
							item.summaryHtml += ": " + new UnitFormatter().convertBytesToString(size);
						}
				}
				
				downloadItems.add(item);
			}
			if( !downloadItems.isEmpty() ) {
				Collections.sort(downloadItems, new OTGComparator());
			}
		}
		
		if( filterListItem.action == null ) {
			// Element 1 of each queued entry is used as the place id. Entries for the same place
			// are collapsed, and each new row is inserted at index 0, so the rows appear in
			// reverse queue order.
			Vector<long[]> inProgressIds = MapBundleDownloadHelper.getInstance().getDownloadsInQueue();
			DigitalMapBundlesManager digitalMapBundlesManager = DigitalMapBundlesManager.getInstance();
			
			ArrayList<Long> placeIds = new ArrayList<Long>();
			
			for( long[] entry : inProgressIds ) {
				
				if (placeIds.contains(entry[1])) {
					continue;
				}
				placeIds.add(entry[1]);
				
				int drmId = (int)entry[1];
				Cursor cursor = null;
				try {
					cursor = digitalMapBundlesManager.getDownloadRecordsByPlaceId(drmId);
					if( cursor.moveToFirst() ) {
						String placeName = cursor.getString(cursor.getColumnIndex("dmb_place_name"));
						String placeCode = cursor.getString(cursor.getColumnIndex("dmb_place_code"));
						String parentPlaceName = cursor.isNull(cursor.getColumnIndex("dmb_parent_place_name")) ? null : cursor.getString(cursor.getColumnIndex("dmb_parent_place_name"));
						int imageId = getImageIdForPlace(placeName, parentPlaceName);
						
						String summary = "";
						// build the summary from cached download info, if any
						DrmGetDownloadUrl.DirectDownloadInfo downloadInfo = directDownloadInfoCache.get(placeCode);
						// The summary comes only from the shared cache. Without a cached entry,
						// the row shows an empty summary.
						if (downloadInfo != null) {
							boolean includesTopo = downloadInfo.topoUrl != null;
							boolean includesPlat = downloadInfo.privateLandInfo.size() > 0;
							boolean includesGmu = downloadInfo.gmuUrl != null;
							summary = getPlaceSummary(includesTopo, includesPlat, includesGmu, downloadInfo.totalSize);
						}
						OffTheGridListItem item = new OffTheGridListItem(imageId, 
								placeName + " " + getString(R.string.maps), 
								summary, 
								R.drawable.button_otg_remove, 
								ACTION_REMOVE, (int)entry[1], placeCode, placeName, null);
						listItems.add(0, item);
					}

				} finally {
					if( cursor != null ) cursor.close();
				}
			}

		}
		
		if( !downloadItems.isEmpty() ) {
			if( !tNPMapPacks.isEmpty() ) {
				downloadItems.addAll(tNPMapPacks);
			}
			if( !listItems.isEmpty() ) {
				downloadItems.addAll(0, listItems);
			}
			listItems = downloadItems;
		} else if( !tNPMapPacks.isEmpty() ){
			if( !listItems.isEmpty() ) {
				tNPMapPacks.addAll(0, listItems);
			}
			listItems = tNPMapPacks;
		}
		
		// An open state with nothing left on the device falls back to the top level, outside a
		// bundle sync, and asks the worker loop in updateList for another pass.
		if( listItems.isEmpty() && filterListItem.action != null && !DigitalMapBundlesManager.getDmbSyncInProgress() ) {
			filterListItem = new OffTheGridListItem();
			runListUpdateAgain = true;
		}
		
		return listItems;
	}
	
	/**
	 * A map set counts as a direct download when its file name contains the path of the map bundle
	 * directory.
	 */
	private boolean wasDirectDownload(MapSet mapSet) {
		String filename = mapSet.getFilename();
		File dDLMapBundleDir = MapBundleDownloadHelper.getMapBundleDir();		
		String mapBundleDirPath = dDLMapBundleDir.getPath();
		Log.i("mydebug", "filename: " + filename + " - mapBundleDirPath: " + mapBundleDirPath);
		// a direct download lives in the map bundle folder
		if (filename.contains(mapBundleDirPath)) {			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Lists the included layers, then the total size. Topo adds three labels (topo, forest, public
	 * land). Plat adds the land-ownership label, after a comma when topo is also present. With
	 * neither, the text starts directly with the colon and the size.
	 */
	protected String getPlaceSummary(boolean includesTopo, boolean includesPlat, boolean includesGmu, long totalSize) {
		StringBuilder addTextSb = new StringBuilder();
		if( includesTopo ) {
			addTextSb.append(getString(R.string.map_type_topo) + ", " + getString(R.string.map_layer_forest) + ", " + getString(R.string.map_layer_public_land));
		}
		if( includesPlat ) {
			if( includesTopo ) { 
				addTextSb.append(", ");
			}
			addTextSb.append(getString(R.string.map_layer_land_ownership));
		}

		addTextSb.append(": " + new UnitFormatter().convertBytesToString(totalSize));
		return addTextSb.toString();
	}
	
	
	
	
	/**
	 * Sorts by title with String.compareTo, so the order is case-sensitive and uppercase letters
	 * sort before lowercase.
	 */
	private class OTGComparator implements Comparator<OffTheGridListItem> {
		
		@Override
		public int compare(OffTheGridListItem lhs, OffTheGridListItem rhs) {
			return lhs.title.compareTo(rhs.title);
		}
		
	}
	/**
	 * One list row and its mutable state. getView and the fetch callbacks rewrite action,
	 * buttonId, summary and the download flags in place. The same class also holds the drill-down
	 * position in filterListItem. A divider row uses only title and isDivider.
	 */
	public class OffTheGridListItem {
		View view;
		String title;
		String summary;
		String summaryHtml;
		String action;
		/**
		 * The second button's action. ACTION_NONE keeps that button hidden in getView.
		 */
		String action2;
		String placeCode;
		String placeName;
		String parentPlaceName;
		int placeId;
		int imageId;
		int buttonId;
		int button2Id;
		DrmGetDownloadUrl.DirectDownloadInfo downloadInfo; // only used to store information about available downloads
		/**
		 * Zero until a detail fetch is first started for this row. Any other value blocks further
		 * automatic fetches, even after a failure.
		 */
		long directDownloadInfoFetchAttemptTimestamp;
		
		boolean isMapPack;
		boolean mapPackInfoFetched;
		boolean mapPackDownloading;
		/**
		 * Percentage of a map pack's tiles downloaded, used for its progress bar while
		 * mapPackDownloading is set.
		 */
		double mapPackPercentageDone;
		
		boolean isDivider;
		
		/**
		 * Set by updateListItemState when newer topo, plat or tdkb files are offered. They decide
		 * which components an update removes and downloads.
		 */
		boolean topoUpdate;
		boolean platUpdate;
		boolean tdkbUpdate;
		
		String searchType;
		
		/**
		 * The default item is the top-level drill-down position: no action, placeId -1 and no
		 * second button.
		 */
		public OffTheGridListItem() {
			super();
			button2Id = -1;
			placeId = -1;
			isMapPack = false;
			mapPackInfoFetched = false;
			mapPackDownloading = false;
			isDivider = false;
		}
		
		public OffTheGridListItem(String title, boolean isDivider) {
			this();
			this.title = title;
			this.isDivider = isDivider;
		}
		
		/**
		 * action2 defaults to ACTION_NONE, so no second button appears until setSecondaryAction or
		 * a detail fetch sets one.
		 */
		public OffTheGridListItem(int imageId, String title, String summary, int buttonId, String action, int placeId, String placeCode, 
				 String placeName, String parentPlaceName) {
			this();
			this.imageId = imageId;
			this.title = title;
			this.summary = summary;
			this.buttonId = buttonId;
			this.action = action;
			this.placeId = placeId;
			this.placeCode = placeCode;
			this.placeName = placeName;
			this.parentPlaceName = parentPlaceName;
			this.action2 = ACTION_NONE;
			
		}
		
		/**
		 * The second button's id and action come between action and placeId. Map-pack rows pass
		 * the pack's database id as placeId.
		 */
		public OffTheGridListItem(int imageId, String title, String summary, int buttonId, String action, int button2Id, 
				String action2, int placeId, String placeCode, String placeName, String parentPlaceName) {
			this(imageId, title, summary, buttonId, action, placeId, placeCode, placeName, parentPlaceName);
			
			this.action2 = action2;
			this.button2Id = button2Id;
		}
		
		public void setSecondaryAction(String action2, int button2Id) {
			this.action2 = action2;
			this.button2Id = button2Id;
		}
		
		

		@Override
		public String toString() {
			StringBuilder str = new StringBuilder();
			str.append(title)
				.append(" | ")
				.append(summary)
				.append(" | ")
				.append(action)
				.append(" | ")
				.append(placeId)
				.append(" | ")
				.append(placeCode)
				.append(" | ")
				.append(placeName);
			return str.toString();
		}
	}
	
	/**
	 * Holds the rows and runs the per-row detail fetches that getView requests. Map packs read
	 * tile counts from the local pack database on their own threads, while other rows make a REST
	 * call for direct-download info. Both kinds share listItemDetailsFetchingQueue, rows leave it
	 * when their fetch ends, and redraws are batched by fetchingDoneCount.
	 */
	public class OffTheGridArrayAdapter extends ArrayAdapter<OffTheGridListItem> {
		
		protected CopyOnWriteArrayList<OffTheGridListItem> listItemDetailsFetchingQueue = new CopyOnWriteArrayList<OffTheGridListItem>();
		protected CopyOnWriteArrayList<DrmGetDownloadUrl> downloadsInProgressQueue = new CopyOnWriteArrayList<DrmGetDownloadUrl>();
		protected AtomicInteger mapPackFetchingInProgressCount = new AtomicInteger(0);
		/**
		 * Count of fetches completed since the last reset. A redraw happens when it reaches a
		 * multiple of the interval constants.
		 */
		protected volatile int fetchingDoneCount = 0;
		
		public OffTheGridArrayAdapter() {
			super(mActivity, -1);
		}
		
		public OffTheGridArrayAdapter(List<OffTheGridListItem> items) {
			super(mActivity, -1, items);
		}
		
		/**
		 * Called before each rebuild and when back is pressed at the top level. The queues are
		 * emptied without cancelling requests already started.
		 */
		public void stopFetchingDownloadInfo() {
			listItemDetailsFetchingQueue.clear();
			downloadsInProgressQueue.clear();
			mapPackFetchingInProgressCount.set(0);
			fetchingDoneCount = 0;
		}
		
		/**
		 * Walks a snapshot of the queue and starts work while below the caps. A map pack claims a
		 * slot by incrementing the counter first; if that goes over the cap it gives the slot
		 * back, and it rescans if the counter has dropped under the cap again. A bundle row is
		 * skipped once attempted; otherwise it starts while fewer than three requests are in
		 * flight, and its attempt time is stamped before the request runs. Completion callbacks
		 * call this method again, so the queue drains as slots free up.
		 */
		private void fetchListItemDetailsAsync() {
			// the queue gets fetched in the order items are added, irrespective of which item was clicked
			for( final OffTheGridListItem item : listItemDetailsFetchingQueue ) {
				if( item.isMapPack ) {
					if( mapPackFetchingInProgressCount.getAndIncrement() < MAX_MAPPACK_DETAILS_FETCHING_THREADS ) {
						fetchMapPackInfoAsync(item);
					} else {
						mapPackFetchingInProgressCount.decrementAndGet();
						if( mapPackFetchingInProgressCount.get() < MAX_MAPPACK_DETAILS_FETCHING_THREADS ) {
							fetchListItemDetailsAsync();
						}
					}
				} else {
					if( item.directDownloadInfoFetchAttemptTimestamp != 0 ) { // was already attempted
						continue;
					}
					if( downloadsInProgressQueue.size() < MAX_BUNDLE_DETAILS_FETCHING_THREADS ) {
						DrmGetDownloadUrl downloadUrlMethod = getDrmGetDownloadUrlMethod(item);
						downloadsInProgressQueue.add(downloadUrlMethod);
						item.directDownloadInfoFetchAttemptTimestamp = System.currentTimeMillis();
						downloadUrlMethod.execute(true);
					}
				}
			}
		}
		
		/**
		 * Runs on its own thread. It reads the pack's downloaded and total tile counts and its
		 * size, then picks the main button: pause while downloading or queued, resume when tiles
		 * are missing, rename when complete. Remove is always the second action. The finally block
		 * frees the slot, removes the row from the queue and starts the next fetch even if the
		 * cursor read throws.
		 */
		private void fetchMapPackInfoAsync(final OffTheGridListItem listItem) {
			new Thread() {
				@Override
				public void run() {
					MapPackManager mapPackManager = mActivity.getOutdoorsApplication().getMapPackManager();
					boolean isDownloading = mapPackManager.isBeingDownloaded(listItem.placeId) || mapPackManager.isInDownloadQueue(listItem.placeId);
					
					Cursor cursor = null;
					try {
						cursor = mapPackManager.getPackDetailsCursor(listItem.placeId);
						if( cursor.moveToFirst() ) {
							int downloadedCount = cursor.getInt(0);
							int tileCount = cursor.getInt(1);
							int size = cursor.getInt(2);
							double percentageDone = downloadedCount * 100d / tileCount;
							
							if (!isDownloading) {
								if (downloadedCount < tileCount) {
									listItem.buttonId = R.drawable.button_otg_resume;
									listItem.action = ACTION_DOWNLOAD;
								} else {
									listItem.buttonId = R.drawable.button_otg_rename;
									listItem.action = ACTION_RENAME;
								}
								listItem.action2 = ACTION_REMOVE;
								listItem.button2Id = R.drawable.button_otg_remove;
							} else {
								listItem.action = ACTION_PAUSE;
								listItem.buttonId = R.drawable.button_otg_pause;
								listItem.action2 = ACTION_REMOVE;
								listItem.button2Id = R.drawable.button_otg_remove;
							}

							String summary = getMapPackSummaryText(listItem.placeId, downloadedCount, tileCount, size);
							listItem.mapPackPercentageDone = percentageDone;
							listItem.summary = summary;
							listItem.mapPackDownloading = isDownloading;
							listItem.mapPackInfoFetched = true;
							fetchingDoneCount++;
							// Redraws on every third completion, or when this row is the last one
							// still queued, since it is removed only in the finally block. For
							// example, completions 3 and 6 redraw, while 4 and 5 do not.
							if( (fetchingDoneCount % LIST_MAPPACK_UPDATE_INTERVAL) == 0 || listItemDetailsFetchingQueue.size() == 1 ) {
								post(new Runnable() {
									@Override
									public void run() {
										OffTheGridArrayAdapter.this.notifyDataSetChanged();
									}
								});
							}
						}
					} finally {
						if( cursor != null ) {
							cursor.close();
						}
						// mark done
						mapPackFetchingInProgressCount.decrementAndGet();

						listItemDetailsFetchingQueue.remove(listItem);
						fetchListItemDetailsAsync();
					}
				}
			}.start();
		}
		
		/**
		 * Builds the REST call for one row. On success, the info is cached by place code for later
		 * rebuilds and applied to the row. Both outcomes remove the call from the in-flight list
		 * and the row from the queue, then start the next fetch.
		 */
		private DrmGetDownloadUrl getDrmGetDownloadUrlMethod(final OffTheGridListItem listItem) {
			return new DrmGetDownloadUrl(listItem.placeId, new RestAPISuccessFailureListener() {
				@Override
				public void onRestAPIMethodCallSuccess(RestAPIMethod restAPIMethod) {
					downloadsInProgressQueue.remove(restAPIMethod);
					DrmGetDownloadUrl.DirectDownloadInfo downloadInfo = ((DrmGetDownloadUrl)restAPIMethod).getDirectDownloadInfo();
					
					// prime the cache for the next time around
					updateDownloadInfoCache(listItem.placeCode, downloadInfo);
					listItem.downloadInfo = downloadInfo;
					updateListItemState(listItem);
					listItemDetailsFetchingQueue.remove(listItem);
					
					fetchListItemDetailsAsync();
				}
				@Override
				public void onRestAPIMethodCallFailure(RestAPIMethod restAPIMethod, Exception errorDescription) {
					downloadsInProgressQueue.remove(restAPIMethod);
					listItem.summary = null;
					// Only a WelvavexException whose message is "Internal server error", ignoring
					// case, sets the unavailable summary. Other failures leave the summary empty.
					// The item is not retried, because its fetch timestamp stays set.
					if (errorDescription!=null && errorDescription instanceof WelvavexException && errorDescription.getMessage().equalsIgnoreCase(("Internal server error"))) {
						listItem.summary = getString(R.string.download_unavailable);
					}
					listItemDetailsFetchingQueue.remove(listItem);
					fetchingDoneCount++;
					conditionallyRefreshList();
					fetchListItemDetailsAsync();
				}
			});
		}
		
		/**
		 * Turns a row's download info into its summary, its update flags and its main button. With
		 * access, an on-device row with any update available outside a bundle sync gets Update, a
		 * row not on the device gets Download, and any other row gets the on-device icon; the file
		 * records are then written to the download table. Without access, the action is cleared.
		 * Every call counts as a completed fetch, including cache hits from getView and calls with
		 * null info.
		 */
		private void updateListItemState(OffTheGridListItem listItem) {
			DrmGetDownloadUrl.DirectDownloadInfo downloadInfo = listItem.downloadInfo;

			if (downloadInfo != null) {
				listItem.summary = getPlaceSummary(listItem.downloadInfo.topoUrl != null, listItem.downloadInfo.privateLandInfo.size() > 0, listItem.downloadInfo.gmuUrl != null, listItem.downloadInfo.totalSize);
				listItem.topoUpdate = DigitalMapBundlesManager.getInstance().isTopoUpdateAvailable(listItem.placeCode, listItem.downloadInfo.topoUrl);
				listItem.platUpdate = DigitalMapBundlesManager.getInstance().isPlatUpdateAvailable(listItem.placeCode, listItem.downloadInfo.privateLandInfo);
				// When no plat update is reported, an on-device platinum state can still be
				// flagged if some of the offered private-land files are missing.
				if (!listItem.platUpdate) {
					if (DigitalMapBundlesManager.getInstance().isOnDevice(listItem.placeCode, false)
							&& PurchaseManager.getInstance().isPlatinum(listItem.placeCode)) {
						listItem.platUpdate = DigitalMapBundlesManager.getInstance().isMissingPlats(listItem.downloadInfo.privateLandInfo);
					}
				}
				if (listItem.downloadInfo.gmuUrl != null) {
					listItem.tdkbUpdate = DigitalMapBundlesManager.getInstance().isTdkbUpdateAvailable(listItem.downloadInfo.getGmuFilename(), listItem.downloadInfo.gmuUrl.lastModified);
				}

				if( downloadInfo.hasAccess ) {
					if( (!DigitalMapBundlesManager.getDmbSyncInProgress() && DigitalMapBundlesManager.getInstance().isOnDevice(listItem.placeCode, false)) && (listItem.topoUpdate || listItem.platUpdate || listItem.tdkbUpdate) ) {
						listItem.buttonId = R.drawable.button_otg_update;
						listItem.action = ACTION_UPDATE;
					} else if( !DigitalMapBundlesManager.getInstance().isOnDevice(listItem.placeCode, true) ) {
						listItem.buttonId = R.drawable.button_otg_download;
						listItem.action = ACTION_DOWNLOAD;
					} else {
						listItem.buttonId = R.drawable.icon_otg_ondevice;
						listItem.action = ACTION_NONE;
					}
					updateDownloadDB(downloadInfo, listItem.placeCode, listItem.placeName);
				} else {
					listItem.action = ACTION_NONE;
				}
			}
			
			fetchingDoneCount++;
			conditionallyRefreshList();
		}
		
		/**
		 * Redraws on the UI thread when the completion count is even, or when exactly one row
		 * remains queued. For example, counts 2 and 4 redraw, while 3 does not unless one row is
		 * left.
		 */
		private void conditionallyRefreshList() {
			if( (fetchingDoneCount % LIST_BUNDLE_UPDATE_INTERVAL) == 0 || listItemDetailsFetchingQueue.size() == 1 ) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						OffTheGridArrayAdapter.this.notifyDataSetChanged();
					}
				});
			}
		}

		/**
		 * Builds one row from its item, using different layouts for headers and items, told apart
		 * by the view tag. It also starts work: a map pack without details, or a bundle row
		 * without usable info, is queued for a fetch. Under the non-device filters, a cached entry
		 * from the shared cache is applied first. Click listeners are rebuilt on every call from
		 * the row's action and action2.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final OffTheGridListItem listItem;
			try {
				// Something may have cleared this out between the time this was called and the time we reference it
				listItem = getItem(position);
			} catch( Exception e ) {
				// just return un-instantiated view
				return inflater.inflate(R.layout.list_item_off_the_grid_mapset, null);
			}
			
			if( listItem.isDivider ) {
				// A recycled view of the other kind is replaced; the tag holds LIST_HEADER or
				// LIST_ITEM.
				if( convertView == null || (Integer)convertView.getTag() != LIST_HEADER ) {
					convertView = inflater.inflate(R.layout.lv_header_layout, null);
					
					convertView.setTag(LIST_HEADER);
				}
				// Rows alternate by position, with even positions light and odd positions dark,
				// headers included.
				if( position % 2 == 0 ) {
					convertView.setBackgroundResource(R.drawable.list_item_background_light);
				} else {
					convertView.setBackgroundResource(R.drawable.list_item_background_dark);
				}

				((TextView)convertView.findViewById(R.id.lv_list_hdr)).setText(listItem.title);
				return convertView;
				
			}
			boolean reused = false;
			if( convertView == null || (Integer)convertView.getTag() != LIST_ITEM ) {
				convertView = inflater.inflate(R.layout.list_item_off_the_grid_mapset, null);
				
				convertView.setTag(LIST_ITEM);
			} else {
				// A reused view can still carry the previous row's listener, so it is cleared
				// before new listeners are set.
				convertView.setOnClickListener(null);
				reused = true;
			}
			
			if( position % 2 == 0 ) {
				convertView.setBackgroundResource(R.drawable.list_item_background_light);
			} else {
				convertView.setBackgroundResource(R.drawable.list_item_background_dark);
			}
			
			MapBundleDownloadHelper downloadHelper = MapBundleDownloadHelper.getInstance();
			DigitalMapBundlesManager dmbManager = DigitalMapBundlesManager.getInstance();
						
			((ImageView)convertView.findViewById(R.id.image)).setImageResource(listItem.imageId);
			// Only show the plat symbol for platinum states
			if (!listItem.isMapPack && "State".equals(listItem.action) && PurchaseManager.getInstance().isPlatinum(listItem.placeCode)) {
				convertView.findViewById(R.id.plat_symbol).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.plat_symbol).setVisibility(View.GONE);
			}
			((TextView)convertView.findViewById(R.id.title)).setText(listItem.title);
			
			TextView textView = (TextView)convertView.findViewById(R.id.summary);
			textView.setTextColor(getResources().getColor(R.color.AlternateTextColor));
			if( !listItem.isMapPack ) {
				// don't need to adjust map pack item text color
				if( DigitalMapBundlesManager.getDmbSyncInProgress() ) {
					// During a bundle sync, the plain summary is shown, and rows that have an HTML
					// summary are greyed with their icon at half alpha.
					textView.setText(listItem.summary);
					if (listItem.summaryHtml != null) {
						textView.setTextColor(getResources().getColor(android.R.color.darker_gray));
						((ImageView)convertView.findViewById(R.id.image)).setAlpha(128);
					}
				} else {
					if (listItem.summaryHtml != null) {
						textView.setText(Html.fromHtml(listItem.summaryHtml));
					} else {
						textView.setText(listItem.summary);
					}
					((ImageView)convertView.findViewById(R.id.image)).setAlpha(255);
				}
			} else if( reused ) {
				// only clear out the text for reused item
				textView.setText(null);
			}
			
			// reset the widgets of a reused view
			ImageButton button = (ImageButton)convertView.findViewById(R.id.button);
			ImageButton button2 = (ImageButton)convertView.findViewById(R.id.button2);
			View progressBar = convertView.findViewById(R.id.indeterminate_progress_bar);
			ProgressBar progress = (ProgressBar)convertView.findViewById(R.id.progress);
			
			if( reused ) {
				
				button.setVisibility(View.GONE);
				button.setOnClickListener(null);
				button2.setVisibility(View.GONE);
				button2.setOnClickListener(null);
			
				progressBar.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
			}
				
			// A bundle row counts as downloading while the helper still has queued ids for its
			// place code.
			boolean bundleIsDownloading = ( !listItem.isMapPack && downloadHelper.getDownloadIdsInQueue(listItem.placeCode).length > 0 );
			
			// In the device filter, map packs get their details lazily and show progress only
			// while downloading. A downloading bundle shows the bytes received so far over the
			// size of all its files.
			if( filterType == FILTER_DEVICE ) {
				if( listItem.isMapPack ) {
					if( !listItem.mapPackInfoFetched ) {
						// show spinner only
						progressBar.setVisibility(View.VISIBLE);
						
						synchronized( listItemDetailsFetchingQueue ) {
							if( !listItemDetailsFetchingQueue.contains(listItem) ) {
								listItemDetailsFetchingQueue.add(listItem);
								fetchListItemDetailsAsync();
							}
						}
					} else {
						// show mapPackInfo summary if present
						progressBar.setVisibility(View.GONE);
						textView.setText(listItem.summary);
						if( listItem.mapPackDownloading ) {
							progress.setProgress((int)listItem.mapPackPercentageDone);
							progress.setVisibility(View.VISIBLE);
						}
						// change action for click
						convertView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								showMapPackOnMap(listItem.placeId, listItem.title);
							}
						});
					}
				} else if( bundleIsDownloading ) {
					//calculate percent complete
					int bytesDownloaded = downloadHelper.getBytesDownloadedSoFar(listItem.placeCode);
					int expectedFileSize = dmbManager.getSizeOfAllFiles(listItem.placeId);
					// For example, 5,000,000 of 20,000,000 bytes gives 25.0, shown as 25 on the
					// bar.
					double percentDone = (double)bytesDownloaded / (double)expectedFileSize * 100;
					
					progress.setProgress((int)percentDone);
					progress.setVisibility(View.VISIBLE);
				}
				
				
			} else {
				// Under the other filters, only rows that can download or are idle look for
				// download info.
				if( listItem.action == ACTION_DOWNLOAD || listItem.action == ACTION_NONE ) {
					int parentPlaceId = PlacesManager.getInstance().getParentPlaceIdForPlaceCode(listItem.placeCode);
					
					// If the parent's platinum has expired and nothing is on the device, the row
					// is marked unavailable instead of being fetched. Download info already on the
					// row would overwrite that summary in updateListItemState.
					if( PurchaseManager.getInstance().isPlatinumExpired(parentPlaceId) &&
							!DigitalMapBundlesManager.getInstance().isOnDevice(listItem.placeCode, true) ) {
						listItem.summary = getString(R.string.download_unavailable);
						updateListItemState(listItem);
					} else {
						if( listItem.downloadInfo == null ) {
							listItem.downloadInfo = directDownloadInfoCache.get(listItem.placeCode);
							updateListItemState(listItem);
						}
						
						// A row with no info, or expired info, is queued once. After the first
						// attempt, the timestamp stops further automatic requests.
						boolean expired = listItem.downloadInfo == null || listItem.downloadInfo.isExpired();
						
						if( expired && listItem.directDownloadInfoFetchAttemptTimestamp == 0 ) {
							progressBar.setVisibility(View.VISIBLE);
							synchronized( listItemDetailsFetchingQueue ) {
								if( !listItemDetailsFetchingQueue.contains(listItem) ) {
									listItemDetailsFetchingQueue.add(listItem);
									fetchListItemDetailsAsync();
								}
							}
						}
					}
				}
			}
			
			// The main button shows when the row has an action, or as a disabled marker for maps
			// already on the device.
			if( listItem.action != ACTION_NONE || listItem.buttonId == R.drawable.icon_otg_ondevice ) {
				button.setBackgroundResource(listItem.buttonId);
				
				if( listItem.buttonId == R.drawable.icon_otg_ondevice ) {
					button.setEnabled(false);
					button.setVisibility(View.VISIBLE);
				} else if( listItem.action != ACTION_DOWNLOAD || listItem.downloadInfo != null || (listItem.isMapPack && listItem.mapPackInfoFetched) ) {
					final OnClickListener listener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							
							if( listItem.action == ACTION_DOWNLOAD || listItem.action == ACTION_UPDATE ) {
								// With the Wi-Fi-only preference set, the tap does nothing unless
								// ensureWifi(true) returns true.
								final boolean downloadDMBsOverWiFiOnly = prefs.getBoolean("download_dmb_over_wifi_only", false);
								if( !downloadDMBsOverWiFiOnly || WelvavexBaseApplication.ensureWifi(true) ) {
									if( listItem.isMapPack ) {
										new Thread() {
											@Override
											public void run() {
												mActivity.getOutdoorsApplication().getMapPackManager().getMapPack(listItem.placeId, listItem.title, false, false);
											}
										}.start();
									} else {
										//check to see if platinum is expired. If it is, don't call rest API
										if (PurchaseManager.getInstance().isPlatinumExpired(filterListItem.placeId)) {
											mActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													showPlatinumExpiredDialog();
												}
											});
											return;
										}
										// Without usable info, the tap only queues a fetch and
										// returns, so the user taps again once the row has info.
										// If the row is already queued, the tap carries on with
										// the info it has.
										if( (listItem.downloadInfo == null || listItem.downloadInfo.isExpired()) && listItem.directDownloadInfoFetchAttemptTimestamp == 0 ) {
											synchronized( listItemDetailsFetchingQueue ) {
												if( !listItemDetailsFetchingQueue.contains(listItem) ) {
													listItemDetailsFetchingQueue.add(listItem);
													fetchListItemDetailsAsync();
													return;
												}
											}
										}
										// The total size must fit in the free space of the map
										// bundle directory; otherwise only a notice is shown.
										String toastString = null;
										
										//check to see if available space is larger then the dmb to download
										if (listItem.downloadInfo.totalSize > MapBundleDownloadHelper.getMapBundleDir().getFreeSpace()) {
											//this means we don't have room for the map
											toastString = getString(R.string.not_enough_space);
											AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
											builder.setMessage(toastString)
											.setPositiveButton(R.string.ok, null); 
											builder.setCancelable(false);
											builder.show();
											
										} else  if (!isShowingDialog) {
											//confirm the direct download
											toastString = listItem.title + " (" + new UnitFormatter().convertBytesToString(listItem.downloadInfo.totalSize) + ") " + getString(R.string.direct_download_confirmation);
											AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
											builder.setMessage(toastString)
											.setPositiveButton(R.string.download_camel_case, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {			
													isShowingDialog = false;
													// Old files are removed before the download is
													// queued. A fresh download, with no update flag,
													// removes and downloads every component; an update
													// handles only the flagged ones. For example, a
													// topo-only update sets removeTopo true and
													// removePlat false, passes no tdkb path and queues
													// only topo. The enqueue runs from removeItem's
													// continue listener, which the Continue button of
													// its error dialog also calls.
													boolean isUpdate = listItem.topoUpdate || listItem.platUpdate || listItem.tdkbUpdate;
													String path = null;
													if (listItem.tdkbUpdate) {
														path = DigitalMapBundlesManager.getInstance().getTdkbUpdateFilePath(listItem.downloadInfo.getGmuFilename(), listItem.downloadInfo.gmuUrl.lastModified);
													}
													OffTheGridMapsList.this.removeItem(listItem.placeCode, isUpdate, !isUpdate || listItem.topoUpdate, !isUpdate || listItem.platUpdate, path, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															MapBundleDownloadHelper.getInstance().enqueueDownload(listItem.downloadInfo, downloadDMBsOverWiFiOnly, !isUpdate || listItem.topoUpdate, !isUpdate || listItem.platUpdate, !isUpdate || listItem.tdkbUpdate);
															// The row switches to the on-device icon at once,
															// and the progress refresher is started so the bars
															// advance.
															listItem.buttonId = R.drawable.icon_otg_ondevice;
															listItem.action = ACTION_NONE;
															OffTheGridArrayAdapter.this.notifyDataSetChanged();
															
															// kick off the timer for updating progress bar
															setupDownloadProgressUpdater();
															
														}															
													});			
												}});
												
												builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															isShowingDialog = false;
															
														}
												});
												builder.setCancelable(false);
												builder.show();
												isShowingDialog = true;
										}
									}
								}
							} else if( listItem.action == ACTION_PAUSE ) {
								pauseClick(listItem, true);
							} else if( listItem.action == ACTION_REMOVE ) {
								removeClicked(listItem, true);
							} else if( listItem.action == ACTION_UPGRADE ) {
								showPurchaseView(listItem.placeId, listItem.placeCode, listItem.placeName);
							} else if( listItem.action == ACTION_RENAME ) {
								mActivity.showEditDialog(R.string.name, -1, listItem.title, new WelvavexBaseActivity.EditDialogListener() {
									public void ok(String text) {
										mActivity.getOutdoorsApplication().getMapPackManager().updateMapPack(listItem.placeId, text);
										mActivity.getOutdoorsApplication().getMapPackManager().syncMapPacks(true, new Runnable() {
											@Override
											public void run() {
												post( new Runnable() {
													@Override
													public void run() {
														updateViews();
													}
												});
											}
										});
									}
									public void cancel() {
									}
								}, EditorInfo.TYPE_TEXT_FLAG_CAP_WORDS );
							} else if( listItem.action == ACTION_NONE ) {
								// do nothing
							}  else { // in Device Map Body clicked
								if( listItem.isMapPack ) {
									showMapPackOnMap(listItem.placeId, listItem.placeName);
								} else {
									// Viewing a map set first switches to the map type with id 't'
									// when that type is available, then opens the map on the set's
									// place code.
									if (listItem.action == ACTION_VIEW) {
										CopyOnWriteArrayList<WelvavexMapType> mapTypes = mActivity.getOutdoorsApplication().getAvailableMapTypes();									
										
										for ( int i=0; i<mapTypes.size(); i++){
											WelvavexMapType mapType = mapTypes.get(i);
											if(mapType.getId() == 't') {
												mActivity.getOutdoorsApplication().setMapType(mapType.getId(), mActivity);
											}
										}										
										showMapOverlayOnMap(listItem.placeCode);
									} else {
										// Any other action, such as a place type, makes this row
										// the new drill-down position and rebuilds the list.
										filterListItem = listItem;
										updateViews();
									}
								}
							}
						}
					};
					button.setOnClickListener(listener);
	
					button.setEnabled(true);
					button.setVisibility(View.VISIBLE);
					
					// Rows that view a map set or show a details button also respond to a tap
					// anywhere on the row.
					if( !listItem.isMapPack && (listItem.action == ACTION_VIEW || listItem.buttonId == R.drawable.button_otg_details) ) {
						convertView.setOnClickListener(listener);
					}
				}
			} 
			
			// Map packs get their second button only after their details are fetched, because the
			// fetch is what sets action2.
			if( (listItem.isMapPack && listItem.mapPackInfoFetched) || (!listItem.isMapPack) )  {
				if( listItem.action2 != ACTION_NONE ) {
					button2.setBackgroundResource(listItem.button2Id);
					button2.setEnabled(true);
					button2.setVisibility(View.VISIBLE);
					
					final OnClickListener listener2 = new OnClickListener() {
						@Override
						public void onClick(View v) {
							if( listItem.action2 == ACTION_REMOVE ) {
								removeClicked(listItem, false);
							} else if( listItem.action2 == ACTION_PAUSE ) {
								pauseClick(listItem, false);
							}
						}
					};
					button2.setOnClickListener(listener2);
					
					// The whole row opens the second action when that action has a details button
					// and the main button is unusable, or when the second action is view.
					if( listItem.button2Id == R.drawable.button_otg_details && (!button.isEnabled() || button.getVisibility() != View.VISIBLE) ) { 
						convertView.setOnClickListener(listener2);
					} else if( listItem.action2 == ACTION_VIEW ) {
						convertView.setOnClickListener(listener2);
					}
				}
			}
			
			return convertView;
		}
		/**
		 * This class stores information about the tile size and downloaded count for a map pack 
		 */
		public class MapPackDetails {
			public int tileCount;
			public int downloadedCount;
			public int size;
			
			/**
			 * Guards against zero tiles: 0 tiles gives 0, and 30 of 120 gives 25.0.
			 */
			public double getPercentageDone() {
				if( tileCount > 0 ) {
					return (double)downloadedCount * 100d / (double)tileCount;
				}
				return 0d;
			}
		}
	}
	
	/**
	 * For a map pack, clears whichever button was tapped and cancels the pack's download. For a
	 * bundle, removes it from the download queue, offers resume if it is partly on the device or
	 * download if not, and rebuilds the list with the loading animation.
	 */
	private void pauseClick(OffTheGridListItem listItem, boolean isFirstAction) {
		if( listItem.isMapPack ) {
			if (isFirstAction) {
				listItem.action = ACTION_NONE;
				listItem.buttonId = -1;
			} else {
				listItem.action2 = ACTION_NONE;
				listItem.button2Id = -1;
			}
			
			mActivity.getOutdoorsApplication().getMapPackManager().cancelDownload(listItem.placeId);
		} else {
			MapBundleDownloadHelper.getInstance().removeFromQueue(listItem.placeCode);
			listItem.action = ACTION_DOWNLOAD;
			if( DigitalMapBundlesManager.getInstance().isOnDevice(listItem.placeCode, true) ) {
				listItem.buttonId = R.drawable.button_otg_resume;
			} else {
				listItem.buttonId = R.drawable.button_otg_download;
			}
			updateList();
		}
	}
	
	/**
	 * Confirms, then deletes. A map pack is cancelled and deleted, and the overlay preference is
	 * removed if it named this pack; the refresh runs on the UI thread unless the activity is
	 * finishing. A bundle's confirmation includes its size on disk. Its removal drops every
	 * component, clears the custom overlay preference if that pointed at this place, and adjusts
	 * the row's actions.
	 */
	private void removeClicked(final OffTheGridListItem listItem, boolean isFirstAction) {
		if (listItem.isMapPack) {

			String msg =  getResources().getString(R.string.remove_off_the_grid_maps_confirmation, listItem.title);
	
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	        builder.setMessage(msg)
	               .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   mActivity.showProgressDialog(R.string.progress_delete, null, false);
	                	   mActivity.getOutdoorsApplication().getMapPackManager().cancelDownload(listItem.placeId);

	                	   mActivity.getOutdoorsApplication().getMapPackManager().deleteMapPack(listItem.placeId, new MyCallback() {
								@Override
								public void onComplete(final Object obj, final boolean failed) {
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
									String mapPackName = prefs.getString("map_pack_overlay", "");
									if (mapPackName.equals(listItem.title )) {
										prefs.edit().remove("map_pack_overlay").apply();
									}
									post(new Runnable() {
										@Override
										public void run() {
											if( mActivity.isFinishing() ) {
												return;
											}
											if( failed ) {
												((Exception)obj).printStackTrace();
												mActivity.showToast(R.string.error_performing_operation);
											}
											mActivity.dismissProgressDialog();
											updateViews();
										}
									});

								}
							});
	                   }
	               })
	               .setNegativeButton(R.string.cancel, null);
	        builder.show();
			
		} else {
			String msg =  getResources().getString(R.string.remove_off_the_grid_maps_confirmation, listItem.title + " (" + new UnitFormatter().convertBytesToString(DigitalMapBundlesManager.getInstance().getSizeOnDisk(listItem.placeCode)) + ") ");

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	        builder.setMessage(msg)
	               .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   removeItem(listItem.placeCode, false, true, true, null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog1, int which1) {
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
									String customOverlay = prefs.getString("custom_overlay", "");
									if (customOverlay.equals(listItem.placeCode)) {
										prefs.edit().remove("custom_overlay").apply();
									}
									// A row that offered download loses its main action. In the
									// device filter, its second action is cleared as well.
									if (listItem.action == ACTION_DOWNLOAD) {
										listItem.action = ACTION_NONE;
										listItem.button2Id = -1;										
									}
									if( filterType == FILTER_DEVICE ) {
										listItem.action2 = ACTION_NONE;
										listItem.button2Id = R.drawable.button_otg_download;
									}
									
								}
	                       });

	                   }
	               })
	               .setNegativeButton(R.string.cancel, null);
	        builder.show();
		}
	}
	
	/**
	 * Looks up the place's code and name, then records its download files. A place id with no
	 * matching row records nothing.
	 */
	public void updateDownloadDB(DrmGetDownloadUrl.DirectDownloadInfo downloadInfo, int placeId) {
		Cursor cursor = PlacesManager.getInstance().getPlace(placeId);
		try {
			if (cursor.moveToFirst()) {
				updateDownloadDB(downloadInfo, cursor.getString(cursor.getColumnIndex("place_code")),
						cursor.getString(cursor.getColumnIndex("place_name")));
			}
		} finally {
			cursor.close();
		}

	}
	
	/**
	 * Only info with access is recorded. It writes one row each for the topo file, the gmu file
	 * and every private-land file, all under the info's own placeId.
	 */
	protected void updateDownloadDB(DrmGetDownloadUrl.DirectDownloadInfo downloadInfo, String placeCode, String placeName) {
		if (downloadInfo != null && downloadInfo.hasAccess) {
			DigitalMapBundlesManager dmbManager = DigitalMapBundlesManager.getInstance();

			if (downloadInfo.topoUrl != null) {
				dmbManager.insertDownloadInfo(downloadInfo.placeId, downloadInfo.topoUrl.url, downloadInfo.topoUrl.size, placeCode, placeName,
						downloadInfo.topoUrl.lastModified, null, null);
			}

			if (downloadInfo.gmuUrl != null) {
				dmbManager.insertDownloadInfo(downloadInfo.placeId, downloadInfo.gmuUrl.url, downloadInfo.gmuUrl.size, placeCode, placeName,
						downloadInfo.gmuUrl.lastModified, null, null);
			}

			for (DrmGetDownloadUrl.DownloadUrl privateLandUrl : downloadInfo.privateLandInfo) {
				dmbManager.insertDownloadInfo(downloadInfo.placeId, privateLandUrl.url, privateLandUrl.size, placeCode, placeName,
						privateLandUrl.lastModified, null, null);
			}
		}
	}
	
	/**
	 * Called after a purchase: returns to the list and refreshes rows and banners.
	 */
	public void purchaseCompleted() {
		hidePurchaseView();
		updateViews();
	}
	
	/**
	 * Merges DigitalMapBundlesManager.userMapSets into displayMapSets on a worker thread, with the
	 * same coalescing scheme as updateList but its own static flags, then asks the list to rebuild
	 * without the loading animation. Sets marked as old data are skipped. A set joins a group when
	 * it shares a product id or a place code with that group.
	 */
	public void collateDigitalMapBundlesAsync()
	{
		if( !dmbListUpdateInProgress.compareAndSet(false, true) ) {
			runDmbListUpdateAgain = true;
			return;
		}	
		
		new Thread() {
			@Override
			public void run() {
				try {
					do {
						runDmbListUpdateAgain = false;
						
						CopyOnWriteArrayList<MapSet> mapSets = DigitalMapBundlesManager.userMapSets;
						ArrayList<MapSet> combinedList = new ArrayList<MapSet>();
						MapSet combinedSet = null;
						boolean add = false;
						for (int i = 0; i < mapSets.size(); i++) {
							MapSet mapbundle = mapSets.get(i);
							if (mapbundle.isOldData()) {
								continue;
							}
							MapSet pastMapSet = null;
							
							// Scanning the groups already saved lets a set rejoin an earlier
							// group; the pending group is saved first if it was not yet saved. add
							// marks that the current group is already in combinedList, so it is
							// not added twice.
							for (int j = 0; j < combinedList.size(); j++) {
								pastMapSet = combinedList.get(j);
								
								if (mapbundle.getProductId() == pastMapSet.getProductId() ||
										(mapbundle.getPlaceCode() != null && mapbundle.getPlaceCode().equals(pastMapSet.getPlaceCode()))) {
									if (combinedSet != null && !add) {
										combinedList.add(combinedSet);
									}
									combinedSet = pastMapSet;
									add = true;
								}
							}
							
							// Example: sets A and B with product 5, then C with product 7, give
							// two groups: A expanded by B, then C. Only a 'u' overlay on a set can
							// move the group's lastModified forward.
							if (combinedSet != null && mapbundle != null && 
								((mapbundle.getProductId() != -1) && (mapbundle.getProductId() == combinedSet.getProductId()) ||
								(mapbundle.getPlaceCode() != null && mapbundle.getPlaceCode().equals(combinedSet.getPlaceCode())))) {
								combinedSet.expand(mapbundle);
								if (mapbundle.hasMapOverlay('u') && mapbundle. getLastModified() > combinedSet.getLastModified()) {
									combinedSet.setLastModified(mapbundle.getLastModified());
								}
							} else {
								if (combinedSet != null && !add)
									combinedList.add(combinedSet);
								combinedSet = MapSet.from(mapbundle); 
								add = false;
							}

							if (i == mapSets.size()-1) {
								if (combinedSet != null && !add) {
									//add the last combined mapset
									combinedList.add(combinedSet);
								}
							}
						}
						
						// MapSet's natural ordering decides the display order.
						Collections.sort(combinedList);
						
						displayMapSets.clear();
						displayMapSets.addAll(combinedList);
						
						if( !runDmbListUpdateAgain ) {
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									updateList(false);
								}
							});
						}
					} while ( runDmbListUpdateAgain );
					
				} finally {
					// Released in finally, so an exception during the merge cannot block later
					// calls.
					dmbListUpdateInProgress.set(false);
				}
			}
		}.start();
	}
	
	/**
	 * Levels below a state use fixed icons. Otherwise the state drawable is looked up by name
	 * through reflection, preferring the given parent, then the open state's name, then the place
	 * itself. A missing drawable prints the stack trace and keeps the map-pack icon. For example,
	 * "District of Columbia" looks up state_districtofcolumbia.
	 */
	protected int getImageIdForPlace(String place, String parentPlace) {
		int imageId = R.drawable.icon_otg_mappack;
		if( "County".equals(filterListItem.action) ) {
			imageId = R.drawable.icon_otg_county;
		} else if( "GameManagementUnit".equals(filterListItem.action) ) {
			imageId = R.drawable.icon_otg_gmu;
		} else if( "NationalPark".equals(filterListItem.action) ) {
			imageId = R.drawable.icon_otg_park;
		}else {
				if (parentPlace == null) {
					parentPlace = (filterListItem.placeName != null) ? filterListItem.placeName : place;
				}
				// state icons are looked up by name, e.g. state_newmexico
				try {
					Field f = R.drawable.class.getDeclaredField("state_" + parentPlace.replace(" ", "").replace(".", "").toLowerCase());
					imageId = f.getInt(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		return imageId;
	}
	
	/**
	 * Shows a progress dialog and removes the chosen components asynchronously. On success, the
	 * first matching map set leaves displayMapSets and continueListener runs on the UI thread. On
	 * failure, a dialog explains the error, and its positive button (Continue for updates, OK
	 * otherwise) still runs continueListener, so callers carry on either way once that button is
	 * pressed.
	 */
	public void removeItem(final String placeCode, final boolean isUpdate, final boolean removeTopo, final boolean removePlat, final String tdkbFilePath, final DialogInterface.OnClickListener continueListener) {
		mActivity.showProgressDialog(R.string.loading);
	    
	     DigitalMapBundlesManager.getInstance().removeAllFilesAsync(placeCode, removeTopo, removePlat, tdkbFilePath, new SuccessFailListener(){
         
				@Override
				public void success(Object obj) {
					for (int i = 0; i < displayMapSets.size(); i++) {
						MapSet set = displayMapSets.get(i);
						if (placeCode.equals(set.getPlaceCode())) {
							displayMapSets.remove(i);
							break;
						}
					}
					
					post( new Runnable() {
						@Override
						public void run() {
							mActivity.dismissProgressDialog();
							if (continueListener != null) {
					     		continueListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
					     	}
						}
					});
				}

				@Override
				public void failure(Object obj, String error) {
					post( new Runnable() {
						@Override
						public void run() {
							mActivity.dismissProgressDialog();
							AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					     	builder.setPositiveButton(isUpdate ? R.string.continue_label : R.string.ok, continueListener);
					     	if (isUpdate) {
					     		builder.setNegativeButton(R.string.cancel, null);
					     	}
					     	builder.setTitle(isUpdate ? R.string.off_the_grid_maps_update_error_title : R.string.off_the_grid_maps_delete_error_title);
					     	builder.setMessage(isUpdate ? R.string.off_the_grid_maps_update_error_msg : R.string.off_the_grid_maps_delete_error_msg);
					     	builder.create().show();
						}
					});
					
				}
		
     	});
	}
	
	/**
	 * Writes one entry per distinct map type: its friendly name and zoom range, so a type with
	 * zooms 10 and 16 gives "name 10-16". A repeated type is skipped and keeps the zoom range of
	 * its first occurrence. In HTML mode, each entry is coloured by whether the set has an access
	 * right for that type. A set with no map types shows only its valid-for year.
	 */
	private String getMapSetSummaryText(MapSet mapSet, boolean html) {
		StringBuffer sb = new StringBuffer();
		char[] mapTypes = mapSet.getMapTypes();
		int[] minZoomLevels = mapSet.getMinZoomLevels();
		int[] maxZoomLevels = mapSet.getMaxZoomLevels();
		
		HashSet<Character> mapTypesAdded = new HashSet<Character>();		
		for( int i=0; i<mapTypes.length; i++ ) {
			if( mapTypesAdded.contains(mapTypes[i]) ) continue;
			
			if( sb.length() > 0 ) {
				sb.append(", ");
			}
			mapTypesAdded.add(mapTypes[i]);
			String type = ((OutdoorsApplication)mActivity.getApplicationContext()).getMapTypeNameUserFriendly(mapTypes[i]) + " " + minZoomLevels[i] + "-" + maxZoomLevels[i];
			if( mapTypes[i] == 'u' ) {
				// Type 'u' also gets a half-year label. Calendar months are zero-based, so indices
				// 0 to 4 give the January label and 5 to 11 the June label, followed by the year.
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date(mapSet.getLastModified()));
				type += " (" + ( calendar.get(Calendar.MONTH) < 5 ? getString(R.string.januaryShortLabel) : getString(R.string.juneShortLabel) ) + " " + DateFormat.format("yyyy", new Date(mapSet.getLastModified())) + ")";
			}
			if( html ) {
				boolean hasMatchingAccessRight = mapSet.hasAccessRightForMapType(Character.valueOf(mapTypes[i]));
				
				// The alpha byte is cut from the ARGB hex, so the font tag gets six digits.
				String hex = hasMatchingAccessRight ? Integer.toHexString(mActivity.getResources().getColor(R.color.AlternateTextColor)).substring(2) : 
					Integer.toHexString(mActivity.getResources().getColor(R.color.WarningTextColor)).substring(2);
				sb.append ("<font color=\"#").append(hex).append("\">");					
			}
			
			sb.append(type);
			
			if( html ) {
				sb.append("</font>");
			}
		}
		if( mapTypes.length == 0 ) {
			if( html ) {
				String hex = Integer.toHexString(getResources().getColor(R.color.AlternateTextColor)).substring(2);
				sb.append ("<font color=\"#").append(hex).append("\">");
			}
			sb.append(getString(R.string.valid_for) + " " + DateFormat.format("yyyy", new Date(mapSet.getLastModified())));
			
			if( html ) {
				sb.append("</font>");
			}
		}
		return sb.toString();
	}
	
	/**
	 * The summary resource receives the downloaded tile count, the total tile count and the size
	 * in short form. Each of the pack's map type names then follows after a comma.
	 */
	private String getMapPackSummaryText(int mapPackId, int downloadedCount, int tilesCount, int total) {
		StringBuilder sb = new StringBuilder();
		Resources r = getResources();
		sb.append(r.getString(R.string.map_pack_summary, Integer.toString(downloadedCount), Integer.toString(tilesCount), Formatter.formatShortFileSize(getContext(), total)));
	
		char[] mapTypes = mActivity.getOutdoorsApplication().getMapPackManager().getMapTypes(mapPackId);
		for( int i=0; i<mapTypes.length; i++ ) {
			sb.append(", " + ((OutdoorsApplication)mActivity.getApplicationContext()).getMapTypeNameUserFriendly(mapTypes[i]));
		}
		
		return sb.toString();
	}
	
	/**
	 * Handles back in steps: it closes the purchase view, or else climbs one drill-down level, or
	 * else stops detail fetches and returns false so the caller handles back. From a state or
	 * county level it returns to the top. From parks or hunt units it returns to the state menu by
	 * setting the filter item's action back to State.
	 */
	public boolean backPressed() {
		if( purchaseView != null && purchaseView.getVisibility() == View.VISIBLE ) {
			hidePurchaseView();
			return true;
		} else if( filterListItem.action != null ) {
			if( "State".equals(filterListItem.action) || "County".equals(filterListItem.action) ) {
				filterListItem = new OffTheGridListItem();
			} else {
				filterListItem.action = "State";
			}
			updateList();
			updateBannerItems();
			return true;
		} else {
			ListAdapter adapter = bundlesList.getAdapter(); 
			if( adapter != null ) {
				((OffTheGridArrayAdapter)adapter).stopFetchingDownloadInfo();
			}
			return false;
		}
	}
	
	/**
	 * The list is hidden only when a purchase view is attached, but the listener is told that an
	 * update is starting either way.
	 */
	protected void showPurchaseView(int placeId, String placeCode, String placeName) {
		if( purchaseView != null ) {
			bundlesList.setVisibility(View.GONE);
			purchaseView.show(placeId, placeCode, placeName);
		}
		if( listUpdateListener != null ) listUpdateListener.onStartUpdate(filterType);
	}
	
	protected void hidePurchaseView() {
		bundlesList.setVisibility(View.VISIBLE);
		if( purchaseView != null ) {
			purchaseView.setVisibility(View.GONE);
		}
		if( listUpdateListener != null ) listUpdateListener.onStartUpdate(filterType);
	}
	
	protected void showAccessProblemsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
     	builder.setPositiveButton(R.string.ok, null);
     	builder.setTitle(R.string.off_the_grid_maps_access_title);
     	builder.setMessage(R.string.off_the_grid_maps_access_msg);
     	builder.create().show();
	}
	
	protected void showPlatinumExpiredDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
     	builder.setPositiveButton(R.string.ok, null);
     	builder.setTitle(R.string.off_the_grid_maps_platinum_expired_title);
     	builder.setMessage(R.string.off_the_grid_maps_platinum_expired_msg);
     	builder.create().show();
	}
	
	/**
	 * Opens the all filter below the given place. The new filter item keeps action null, so
	 * updateList searches for states under placeId.
	 */
	public void showPlaceDetails(int placeId, String type) {
		filterListItem = new OffTheGridListItem();
		filterListItem.placeId = placeId;
		filterListItem.searchType = type;
		filterType = FILTER_ALL;
		updateList(true);
		updateBannerItems();
	}
	
	/**
	 * Starts the app's map activity on the pack, clearing activities above it and asking for the
	 * navigation drawer.
	 */
	protected void showMapPackOnMap(int placeId, String placeName) {
		Intent i = new Intent(getContext(), ((OutdoorsApplication)OutdoorsApplication.getInstance()).getMapActivityClass());
		i.putExtra("EXTRA_SHOULD_SHOW_NAV_DRAWER_BOOL", true);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("extra_pack_id", placeId);
		i.putExtra("extra_pack_name", placeName);
		mActivity.startActivity(i);
	}
	
	/**
	 * Same launch as for packs, but it carries the place code so the map opens on that place.
	 */
	protected void showMapOverlayOnMap(String placeCode) {
		Intent i = new Intent(mActivity, mActivity.getOutdoorsApplication().getMapActivityClass());
		i.putExtra("EXTRA_SHOULD_SHOW_NAV_DRAWER_BOOL", true);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("extra_place_code", placeCode);
		mActivity.startActivity(i);
	}
	
	/**
	 * Every keystroke calls setFilterText, so fast typing only queues more passes of the single
	 * list worker.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			setFilterText(s.toString());
		}
		
	};
	

}
