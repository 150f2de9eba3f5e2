package com.welvavex.outdoors.backpacker.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.dialogs.DialogActivity;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.Flags;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This object displays a list of trips which can be selected and passed back to the invoking activity
 */
public class DialogPickTripList extends DialogActivity {

	/**
	 * The trip list view into which we inflate all of the trips
	 */
	protected ListView tripListView;
	/**
	 * The TextView displayed if the user has no trips saved
	 */
	protected TextView noTripsView;
	
	
	/**
	 * Store a reference to your local SQLite database
	 */
	private SQLiteTripManager sqliteTM;
	/**
	 * By default, we are going to sort all of our lists by Date, from most recent to ealiest
	 */
	private String sortField = "timestamp";
	/**
	 * All of our lists are sorted in a descending order
	 */
	private boolean sortAsc = false;
	/**
	 * The list displaying all Trips stored locally on the device
	 */
	protected Cursor myTripsCursor;
	/**
	 * Keep track of the last user id we got when we updated the list.
	 */
	protected long lastUserId;
	
	
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
			
		sqliteTM = (SQLiteTripManager) TripManager.getInstance();

		leftButton.setVisibility(View.GONE);
		tripListView = (ListView) findViewById(R.id.trip_list_container);
		noTripsView = (TextView) findViewById(R.id.no_trips);
		setupListView();

	}

	protected int utilViewLayout() {
		return R.layout.my_trip_list_fragment;
	}
	
	@Override
	protected String getViewTitle() {
		return getString(R.string.tool_pick_trip);
	}
	
	/**
	 * Sets up Trip Item views
	 * @param tripItem View which we would like to inflate the Trip data into
	 * @param tripId Id of the Trip we are going to inflating with
	 */
	protected void setupTripItemView(View tripItem, final int tripId) {
		tripItem.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				launchTripView(tripId);
			}
		});
	}
	
	/**
	 * Loads the selected trip, downloading it first if only its headers are stored,
	 * and passes its id back to the invoking activity
	 * @param tripId Id of the Trip to pick
	 */
	protected void launchTripView(final int tripId) {
		final Handler handler = new Handler();
		final ProgressDialog progressDialog = new ProgressDialog(DialogPickTripList.this, R.style.DefaultProgressDialogTheme);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setCancelable(true);
		// Shared between the cancel listener on the UI thread and the worker thread; once set, no
		// result is delivered.
		final AtomicBoolean canceled = new AtomicBoolean(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				canceled.set(true);
				progressDialog.dismiss();
			}
		});
		progressDialog.show();
		// The trip lookup and any download run off the UI thread; dialog changes are posted
		// through handler, which is created on the calling thread.
		new Thread() {
			public void run() {
				final Trip trip = sqliteTM.retrieveTrip(null, tripId, true, false);
				if(trip != null) {
					// flag 10: only the trip headers are stored locally, so it has to be downloaded
					if(trip.getFlag(10)) {
						// A Trip result returns the local id, a WelvavexException shows its
						// message, and any other result only closes the progress dialog.
						CallbackHandler callbackGet = new CallbackHandler() {

							@Override
							public boolean callbackAction(final Object result, String message) {
								if(result instanceof Trip) {
									// Checked before setting the result so a pick canceled during
									// download returns nothing.
									if(!canceled.get()) {
										Intent intent = new Intent();
										intent.putExtra("tripId", tripId);
										setResult(2, intent);
										finish();
									}
									// Dismissal is posted so the dialog is touched only on the
									// thread that owns handler.
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											progressDialog.dismiss();
										}
									});
								}else if(result instanceof WelvavexException){
									((WelvavexException) result).printStackTrace();
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											progressDialog.dismiss();
											showDialog(getString(R.string.error), ((WelvavexException) result).getMessage());
										}
									});									
								}else{
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											progressDialog.dismiss();
										}
									});									
								}
								return true;
							}
						};
						// Swaps the cancel listener so that canceling during the download also
						// stops the online fetch.
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									
									@Override
									public void onCancel(DialogInterface dialog) {
										progressDialog.dismiss();
										AndroidOnlineTripManager.getInstance().cancelGettingTrip();
										canceled.set(true);
									}
								});
								progressDialog.setMessage(getString(R.string.downloading));
							}
						});
						// The server id selects what to download, while only the local tripId is
						// passed back to the caller.
						AndroidOnlineTripManager.getInstance().getTrip(callbackGet, trip.getServerId(), true, tripId);
					}
					else {
						// The full trip is already stored, so the id is returned without a
						// download.
						if(!canceled.get()) {
							Intent intent = new Intent();
							intent.putExtra("tripId", tripId);
							setResult(2, intent);
							finish();
						}
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								progressDialog.dismiss();
							}
						});
					}
				}
			}
		}.start();
	}

	
	
	/**
	 * OnPause we need to deactivate the current trip list cursor, so that it stops pointing at its current row
	 * and can be garbage collected if need be
	 */
	public void onPause() {
		super.onPause();
		if(myTripsCursor != null) {
			myTripsCursor.deactivate();
		}
	}
	
	
	
	/**
	 * OnResume we need to re-query the cursor and get all of our trips
	 */
	public void onResume() {
		super.onResume();
		// Relies on setupListView having set myTripsCursor in onCreate.
		myTripsCursor.requery();
	}
	
	/**
	 * OnDestroy we close the trip list cursor, since the list is no longer shown
	 */
	public void onDestroy() {
		if(myTripsCursor != null) {
			myTripsCursor.close();
		}
		super.onDestroy();
	}
	
	/**
	 * Sets up the trip list view with the trips of the current user
	 */
	private void setupListView() {

		// Records the user whose trips this list was built for.
		lastUserId = ConfigurationManager.userId.get();

		// Sorted by timestamp, newest first.
		myTripsCursor = sqliteTM.getAllTripsByTypeCursorForCabelas((int)lastUserId, sortField, sortAsc, false); 
		// When the cursor is empty, no adapter is set and only the no-trips message shows.
		if (myTripsCursor.getCount() == 0) {
			// if there are no trips in the user's list, then display the message to the user
			noTripsView.setVisibility(View.VISIBLE);
		} else {
			// if there are trips, then display them into the list view
			noTripsView.setVisibility(View.GONE);

			// define how the rows are displayed
			String[] from = new String[] { "name", "timestamp" }; 
			
			int[] to = new int[] {R.id.tripName, R.id.tripDate};

			// create the ListAdapter
			SimpleCursorAdapter adapter = 
				new SimpleCursorAdapter(this, R.layout.list_item_mytrip, 
										myTripsCursor, from, to) {
				/** inflates each row and fills in the trip name, sync status and date */
				public View getView(int pos, View inView, ViewGroup parent) {
					View view = inView;
					if (view == null) {
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// getView is overridden, so rows use list_item_pick_trip rather than the
						// layout given to the adapter.
						view = inflater.inflate(R.layout.list_item_pick_trip, null);
					}
					// get the trip
					myTripsCursor.moveToPosition(pos);
					// Moved by hand because this override skips the adapter's own row binding.
					int columnIndex = myTripsCursor.getColumnIndex("_id"); 
					final int tripId = myTripsCursor.getInt(columnIndex); 

					// fill in all the values
					columnIndex = myTripsCursor.getColumnIndex("name"); 
					String value = myTripsCursor.getString(columnIndex); 
					((TextView)view.findViewById(R.id.tripName)).setText(value);
					
					// set status if the user is logged in
					if (getLoginManager().isUserLoggedIn()) {
						ImageView statusImageView = (ImageView)view.findViewById(R.id.statusImage);
						
						columnIndex = myTripsCursor.getColumnIndex("flags"); 
						final Flags flags = new Flags(myTripsCursor.getInt(columnIndex));
						
						
						// Headers-only trips get their own icon. Dirty trips with at most 19600
						// nested objects show as dirty, so 19601 shows as impossible to sync.
						if (flags.getFlag(10)) {
							statusImageView.setImageResource(R.drawable.trip_sync_icon_headers);
						} else if (sqliteTM.isDirty(tripId)) {
							if(sqliteTM.retrieveTripNestedObjCount(tripId) <= 19600)
								statusImageView.setImageResource(R.drawable.trip_sync_icon_dirty);
							else
								statusImageView.setImageResource(R.drawable.sync_impossible);
							
						} else {
							statusImageView.setImageResource(R.drawable.trip_sync_icon_ok);
						}
						statusImageView.setVisibility(View.VISIBLE);
					}

					columnIndex = myTripsCursor.getColumnIndex("timestamp"); 
					value = myTripsCursor.getString(columnIndex);
					// The timestamp column must hold a decimal long, or parseLong throws
					// NumberFormatException.
					long tsLong = Long.parseLong(value);
					value = (new DateTime(tsLong)).getDateOnlyString();
					((TextView)view.findViewById(R.id.tripDate)).setText(value); 
					
					// Re-attached on every bind so a recycled row picks the trip it now shows.
					setupTripItemView(view, tripId);
					return view;
				}
			};
			tripListView.setAdapter(adapter);
		}
	}
	
}
