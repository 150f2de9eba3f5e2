/*
 * Runs paged trip searches against a web API and lists the results from a local SQLite cache. The
 * search button, the filters dialog's positive button or a "searchString" intent extra call
 * doSearch. doSearch clears the cache, turns the filter indexes stored in default shared
 * preferences into bound strings from resource arrays and calls searchTripsOnWeb. That method
 * remembers the parameters and starts a FindTrips request whose callbacks store the results and
 * post to a handler, which calls refreshResults to rebind the list. Scrolling to the end fetches
 * the next page with the remembered parameters, and a generation counter drops responses from
 * searches cleared in the meantime.
 */
package com.welvavex.mobile.android.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.TripDetailsActivity;
import com.welvavex.mobile.android.dialogs.DialogSearchFilters;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.FindTrips;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

public class TripSearchFragment extends OutdoorsFragment{
	/**
	 * Page size: each request asks for at most 25 trips, and the scroll listener asks for the next
	 * 25 when the end of the list is reached.
	 */
	private final int MAX_RESULTS_PER_SEARCH = 25;
	private View mRootView;
	private Cursor tripsCursor;
	private SimpleCursorAdapter tripAdapter;
	private ListView searchResultsListView;
	private Handler handler;
	private LinearLayout loadingBox;
	
	// search used values, for "load more" request
	private String lastSearchString;
	/**
	 * Parameters of the latest request; searchMoreTripsOnWeb reuses them so later pages keep the
	 * same query and filters, and clearResults resets them all to null.
	 */
	private Activity[] lastSelectedActivities;
	private String lastSelectedMinDist;
	private String lastSelectedMaxDist;
	private String lastSelectedMinDur;
	private String lastSelectedMaxDur;
	private String lastSelectedMinDif;
	private String lastSelectedMaxDif;
	private String lastSelectedMaxDistFromMe;
	private String lastLat;
	private String lastLon;
	
	/**
	 * True from the start of a request until the handler receives its outcome; while it is set,
	 * searchMoreTripsOnWeb does nothing, so fast scrolling does not start overlapping page
	 * requests.
	 */
	private volatile boolean searchInProgress;
	/**
	 * Incremented by clearResults; each request captures the value when it starts, and its
	 * callbacks return early if it has changed, so a late response from a discarded search never
	 * reaches the new result set.
	 */
	private volatile int searchGeneration;
	/**
	 * Set when a request fails and cleared by clearResults; while it is true the scroll listener
	 * stops asking for pages, so a failing request is not repeated on every scroll event.
	 */
	private volatile boolean errorOccured = false;
	/**
	 * Filter option arrays read from resources; the index stored in preferences picks the element
	 * sent as each filter bound.
	 */
	private CharSequence[] select_search_distance_min;
	private CharSequence[] select_search_distance_max;
	private CharSequence[] select_search_difficulty_min;
	private CharSequence[] select_search_difficulty_max;
	private CharSequence[] select_search_trailhead_max;
	
	/**
	 * Holds the search results cache; its row count also serves as the offset of the next page.
	 */
	private SQLiteTripManager sqliteTM;
	
	/**
	 * First visible row at the last scroll; refreshResults scrolls back to it after rebinding, so
	 * loading a page does not jump the list to the top.
	 */
	private int savedPosition;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.trip_search_fragment, container, false);
		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		sqliteTM = (SQLiteTripManager) TripManager.getInstance();
		select_search_distance_min = getResources().getTextArray(R.array.select_search_distance_min);
		select_search_distance_max = getResources().getTextArray(R.array.select_search_distance_max);
		select_search_difficulty_min = getResources().getTextArray(R.array.select_search_difficulty_min);
		select_search_difficulty_max = getResources().getTextArray(R.array.select_search_difficulty_max);
		select_search_trailhead_max = getResources().getTextArray(R.array.select_search_trailhead_max);
		
		loadingBox = (LinearLayout) mRootView.findViewById(R.id.searchLoadingBox);
		searchResultsListView = (ListView) mRootView.findViewById(R.id.SearchTripList);
		searchResultsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Pages load only while the reported total exceeds the cached rows and no error
				// has occurred. Example: with 10 rows and 6 visible from row 4, 4 + 6 >= 10, so
				// the next page is requested.
				if(hasMoreResults() && !errorOccured()){
					if(visibleItemCount > 0){
						if(firstVisibleItem + visibleItemCount >= totalItemCount){
							searchMoreTripsOnWeb();
						}
						savedPosition = firstVisibleItem;					
					}
				}
			}
		});

		final Button buttonSearch = (Button) mRootView.findViewById(R.id.buttonSearch);
		// Built with the no-argument constructor, so it runs on the thread calling
		// onActivityCreated; the network callbacks reach the views only by sending it messages. An
		// Exception in msg.obj means failure, anything else means the cache was updated.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				searchInProgress = false;
				buttonSearch.setEnabled(true);
				loadingBox.setVisibility(View.GONE);	
				searchResultsListView.setVisibility(View.VISIBLE);
				// The loading state is reset before this check, so the button works again even
				// after the fragment is detached; the toast and the refresh need the activity and
				// are skipped without it.
				if(getActivity() == null){
					return;
				}
				if(msg.obj != null && msg.obj instanceof Exception){
					// Messages from WelvavexException are shown to the user as they are; any other
					// exception gets the generic search error.
					if(msg.obj instanceof WelvavexException){
						((WelvavexBaseActivity)getActivity()).showToast(((Exception)msg.obj).getMessage());
					}else{
						((WelvavexBaseActivity)getActivity()).showToast(R.string.error_search);
					}
				}else{
					refreshResults();
				}
			}
		};
		
		buttonSearch.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Stays disabled until the handler, or the no-location branch in doSearch, enables
				// it again, so a second search cannot start while one runs.
				buttonSearch.setEnabled(false);
				doSearch();
			}
		});
		
		Button buttonFilters = (Button) mRootView.findViewById(R.id.buttonFilters);
		buttonFilters.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogSearchFilters filtersDialog = new DialogSearchFilters(getActivity(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Refreshes the summary text from the saved preferences before
							// searching with them.
							updateFiltersList();
							doSearch();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							dialog.dismiss();
							break;

						default:
							break;
						}
					}
				});
				filtersDialog.show();
		}});
		//show the currently selected filters
		updateFiltersList();

		//check if there is search query to search for:
		Bundle b = mActivity.getIntent().getExtras();
		// A "searchString" extra fills the search box and starts a search at once.
		if(b != null){
			String searchString = b.getString("searchString");
			if(searchString != null){
				((EditText)mRootView.findViewById(R.id.searchEditText)).setText(searchString);
				doSearch();
			}
		}
	}
	
	private void doSearch(){
		// Must run first: it bumps the generation and empties the cache, so the new request starts
		// at offset 0 on an empty result set.
		clearResults();
		loadingBox.setVisibility(View.VISIBLE);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int searchSelectedActivityIndex = pref.getInt("search_filters_activity_index", 0);
		int searchSelectedDistanceIndex = pref.getInt("search_filters_distance_index", 0);
		int searchSelectedDifficultyIndex = pref.getInt("search_filters_difficulty_index", 0);
		int searchSelectedTrailheadIndex = pref.getInt("search_filters_trailhead_index", 0);
		
		Activity[] searchSelectedActivities = new Activity[1];
		searchSelectedActivities[0] = getOutdoorsApplication().getCurrentActivity();
		searchSelectedActivities = null;
		// Index 0 leaves the activity filter null; index n selects element n - 1 of the
		// ActivityManager list.
		if(searchSelectedActivityIndex > 0){
			searchSelectedActivities = new Activity[1];
			searchSelectedActivities[0] = ActivityManager.getActivities().get(searchSelectedActivityIndex - 1);
		}
		
		String lat = null;
		String lon = null;
		// Coordinates are sent when a fast fix is available. Without one, a search with a
		// trailhead limit (index above 0) is stopped with a toast and the UI restored, while other
		// searches go on with null coordinates.
		GpsFixData loc = LocationManager.getActiveLocationManager().getFastFixPosition();
		if(loc != null){	
			lat = String.valueOf(loc.getLatitude());
			lon = String.valueOf(loc.getLongitude());
		}else{
			if(searchSelectedTrailheadIndex > 0){
				((WelvavexBaseActivity)getActivity()).showToast(R.string.error_cantSearchNoLocation);
				loadingBox.setVisibility(View.GONE);
				mRootView.findViewById(R.id.buttonSearch).setEnabled(true);
				return;
			}
		}
		
		// Distance and difficulty bounds come from parallel min and max arrays at the same index,
		// so one stored index sets both ends of a range.
		searchTripsOnWeb(0, MAX_RESULTS_PER_SEARCH, ((EditText)mRootView.findViewById(R.id.searchEditText)).getText().toString(),
				searchSelectedActivities, 
				select_search_distance_min[searchSelectedDistanceIndex].toString(), 
				select_search_distance_max[searchSelectedDistanceIndex].toString(), 
				null, null, // duration is not set by the user
				select_search_difficulty_min[searchSelectedDifficultyIndex].toString(), 
				select_search_difficulty_max[searchSelectedDifficultyIndex].toString(), 
				select_search_trailhead_max[searchSelectedTrailheadIndex].toString(), 
				lat, 
				lon);
	}
	
	/* in this function we read the filters from the shared preferences and update the filter list in the UI */
	private void updateFiltersList(){
		// Builds a comma-separated summary of the active filters, where index 0 counts as no
		// filter. Example: activity index 2 and difficulty index 1 give the name of activity
		// element 1, then ", ", then difficulty label 1.
		int searchSelectedActivityIndex;
		int searchSelectedDistanceIndex;
		int searchSelectedDifficultyIndex;
		int searchSelectedTrailheadIndex;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		searchSelectedActivityIndex = pref.getInt("search_filters_activity_index", 0);
		searchSelectedDistanceIndex = pref.getInt("search_filters_distance_index", 0);
		searchSelectedDifficultyIndex = pref.getInt("search_filters_difficulty_index", 0);
		searchSelectedTrailheadIndex = pref.getInt("search_filters_trailhead_index", 0);
		
		// update the filters checkbox status:
		StringBuffer sb = new StringBuffer();

		if(searchSelectedActivityIndex > 0){
			sb.append(ActivityManager.getActivities().get(searchSelectedActivityIndex - 1).getName());
		}
		if (searchSelectedDistanceIndex != 0) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(getResources().getStringArray(R.array.select_search_distance)[searchSelectedDistanceIndex]);
		}

		if (searchSelectedDifficultyIndex != 0) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(getResources().getStringArray(R.array.select_search_difficulty)[searchSelectedDifficultyIndex]);
		}

		if (searchSelectedTrailheadIndex != 0) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(getResources().getStringArray(R.array.select_search_trailhead)[searchSelectedTrailheadIndex]);
		}

		((TextView)mRootView.findViewById(R.id.filtersList)).setText(sb.toString());
	}
	
	private void searchTripsOnWeb(int offset, int offsetMax, String search, Activity[] arrayActivitiesId, String minDist, String maxDist,
			String minDur, String maxDur, String minDiff, String maxDiff, String maxDistFromMe, String latitude, String longitude) {
		// Set before the request starts so the scroll listener cannot begin another page until the
		// handler clears it.
		searchInProgress = true;
		final int generation = searchGeneration;
		RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod method,final Exception ex) {
				if (generation != searchGeneration) {
					return;
				}
				errorOccured = true;
				Message msg = new Message();
				msg.obj = ex;
				handler.sendMessage(msg);
			}

			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
				if (generation != searchGeneration) {
					return;
				}
				// Appends this page to the SQLite cache and stores the reported total capped at
				// 1000, then sends an empty message so the handler refreshes the list. Example: a
				// total of 4200 stores 1000, so paging stops once 1000 rows are cached.
				sqliteTM.insertTripResults(((FindTrips)method).getResults());
				ConfigurationManager.searchResultNum.set(((FindTrips)method).getResultNum() < 1000 ?((FindTrips)method).getResultNum() : 1000L);
				handler.sendEmptyMessage(0);
			}
		};
		// Kept so a later page repeats exactly this request.
		lastSearchString = search;
		lastSelectedActivities = arrayActivitiesId;
		lastSelectedMinDist = minDist;
		lastSelectedMaxDist = maxDist;
		lastSelectedMinDur = minDur;
		lastSelectedMaxDur = maxDur;
		lastSelectedMinDif = minDiff;
		lastSelectedMaxDif = maxDiff;
		lastSelectedMaxDistFromMe = maxDistFromMe;
		lastLat = latitude;
		lastLon = longitude;
		// The end index is inclusive: offset 25 with page size 25 asks for items 25 through 49.
		new FindTrips(listener, search, offset, offset + offsetMax - 1, arrayActivitiesId, minDist, maxDist, minDur, maxDur, minDiff, maxDiff, maxDistFromMe, latitude,longitude).execute(true);
	}
	
	public void searchMoreTripsOnWeb() {
		if (!searchInProgress) {
			// The cached row count is the next offset; after two full pages it is 50.
			int offset = sqliteTM.getTripSearchResultCount();
			searchTripsOnWeb(offset, MAX_RESULTS_PER_SEARCH, lastSearchString, lastSelectedActivities, lastSelectedMinDist, lastSelectedMaxDist,
					lastSelectedMinDur, lastSelectedMaxDur, lastSelectedMinDif, lastSelectedMaxDif, lastSelectedMaxDistFromMe, lastLat, lastLon);
		}
	}
	
	public boolean hasMoreResults(){
		// Compares the shared total from the last response with the rows cached so far; both are 0
		// right after clearResults.
		return ConfigurationManager.searchResultNum.get() > sqliteTM.getTripSearchResultCount();
	}
	
	public boolean errorOccured(){
		return errorOccured;
	}
	
	private void clearResults() {
		searchResultsListView.setVisibility(View.GONE);
		// Invalidates callbacks of any request still running before the shared total and cache are
		// reset.
		searchGeneration++;
		savedPosition = 0;
		ConfigurationManager.searchResultNum.set(0L);
		sqliteTM.clearTripSearchResults();
		errorOccured = false;
		lastSearchString = null;
		lastSelectedActivities = null;
		lastSelectedMinDist = null;
		lastSelectedMaxDist = null;
		lastSelectedMinDur = null;
		lastSelectedMaxDur = null;
		lastSelectedMinDif = null;
		lastSelectedMaxDif = null;
		lastSelectedMaxDistFromMe = null;
		lastLat = null;
		lastLon = null;
	}
	
	/**
	 * Replaces the cursor with a fresh query over all cached results, closing the old one first.
	 * The adapter is created only once; its getView binds each row by hand from the cursor, which
	 * is why the column mappings are empty, and later calls only swap the cursor.
	 */
	public void refreshResults() {
		if (tripsCursor != null) {
			tripsCursor.close();
		}
		tripsCursor = ((SQLiteTripManager)TripManager.getInstance()).getAllTripSearchResultsCursor();
		if(tripsCursor.getCount() == 0){
			((WelvavexBaseActivity)getActivity()).showToast(R.string.no_results);
		}
		
		if (tripAdapter == null) {
			tripAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_trip_product, tripsCursor, new String[] {},
					new int[] {}) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
		
					final int serverId;
					UnitFormatter uf;
					String tripName;
		
					uf = new UnitFormatter();
					if (convertView == null) {
						LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = li.inflate(R.layout.list_item_trip_product, null);
					}
					// Moves the shared cursor to the row being drawn; every value read below comes
					// from that row.
					tripsCursor.moveToPosition(position);
		
					// Get values for the row
					serverId = tripsCursor.getInt(tripsCursor.getColumnIndex("server_id"));
					
					tripName = tripsCursor.getString(tripsCursor.getColumnIndex("name"));
		
					((TextView) convertView.findViewById(R.id.tripName)).setText(tripName);
		
					// Get values for the row
					StringBuffer sb = new StringBuffer();
					sb.append(uf.getDistanceValue(tripsCursor.getLong(tripsCursor.getColumnIndex("total_distance"))));
					sb.append(": ");
					// Stats line: formatted total distance, a colon, then the name of the activity
					// looked up by its id.
					sb.append(ActivityManager.getActivityById(tripsCursor.getInt(tripsCursor.getColumnIndex("activity"))).getName());
					((TextView) convertView.findViewById(R.id.tripStats)).setText(sb.toString());
		
					convertView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View clickedView) {
							// Opens the class from getTripViewClass with the row's server id,
							// passing -1 for tripId and productId.
							Intent i = new Intent(getActivity(), getTripViewClass());
							i.putExtra("tripId", -1);
							i.putExtra("serverId", serverId);
							i.putExtra("productId", -1);
							startActivity(i);
						}
					});
					return convertView;
				}
			};
			searchResultsListView.setAdapter(tripAdapter);
		} else {
			tripAdapter.changeCursor(tripsCursor);
		}
		// Restores the scroll position saved by the scroll listener, or row 0 after a new search.
		searchResultsListView.setSelection(savedPosition);
	}

	@Override
	public void onDestroyView() {
		// The cursor is closed and the adapter dropped, so a recreated view builds a new adapter
		// for its new list view.
		if (tripsCursor != null) {
			tripsCursor.close();
			tripsCursor = null;
		}
		tripAdapter = null;
		super.onDestroyView();
	}
	/**
	 * Get trip view class, the activity used to show a trip's details.
	 */
	protected Class getTripViewClass() 
	{
		// A subclass can override getTripViewClass to open another activity from the result rows.
		return TripDetailsActivity.class;
	}
}
