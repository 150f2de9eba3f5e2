/*
 * Lists the current user's trips and returns the picked trip's id to the caller. setupListView
 * queries the trips through a cursor. When the cursor is empty it shows a no-trips label;
 * otherwise each row gets the trip name, its date and, when the user is logged in, a sync status
 * icon. Tapping a row calls launchTripView, which loads the trip on a background thread behind a
 * cancellable progress dialog. Trips with flag 10 are first downloaded through
 * AndroidOnlineTripManager; other trips finish at once with result code 2 and the "tripId" extra.
 * An AtomicBoolean shared with the cancel listeners stops a late load from setting a result.
 */
package com.welvavex.outdoors.tnm.dialogs;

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
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.Flags;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.tnm.android.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class DialogPickTripList extends DialogActivity
{
	
	protected TextView noTripsView;	
	protected Cursor myTripsCursor;
	protected ListView tripListView;
    protected long lastUserId;
    private SQLiteTripManager sqliteTM;
    /**
     * By default the query orders trips by the "timestamp" column, descending, since sortAsc is
     * false.
     */
    private String sortField = "timestamp";
    private boolean sortAsc = false;
    
    protected String getViewTitle()
	{
		return getString(R.string.tool_pick_trip);
	}
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        leftButton.setVisibility(View.GONE);
        // sqliteTM has to be assigned before setupListView runs, because that method queries
        // through it.
        sqliteTM = (SQLiteTripManager) TripManager.getInstance();
        tripListView = (ListView) findViewById(R.id.trip_list_container);
        noTripsView = (TextView) findViewById(R.id.no_trips);
        setupListView();
    }
    
    protected void setupTripItemView(View vi, final int tripId) 
	{
		vi.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				launchTripView(tripId);
			}
		});
	}
    
    protected void launchTripView(final int tripId)
    {
    	// The Handler is created on the UI thread here, so anything the worker thread or the
    	// download callback posts to it runs on the UI thread.
    	final Handler handler = new Handler();
		final ProgressDialog dialog = new ProgressDialog(this, R.style.DefaultProgressDialogTheme);
		dialog.setMessage(getString(com.welvavex.allsport.map.R.string.loading));
		dialog.setCancelable(true);
		// The UI thread sets this in the cancel listener and the worker thread and callback read
		// it, so an atomic flag keeps the value visible across threads.
		final AtomicBoolean stoppedLoading = new AtomicBoolean(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				stoppedLoading.set(true);
				dialog.dismiss();
			}
		});
		dialog.show();
		
    	new Thread()
        {
            @Override
            public void run() 
            {
            	Trip requestedTrip = sqliteTM.retrieveTrip(null, tripId, true, true);
            	
            	if(requestedTrip != null)
            	{
	                // A trip with flag 10 set is downloaded with its server id before the activity
	                // returns; any other trip returns straight away.
	                if(requestedTrip.getFlag(10))
	                {
	                	CallbackHandler callback = new CallbackHandler() {
							@Override
							/**
							 * Callback to launch synced trip once it was downloaded from the server to the local database.
							 */
							public boolean callbackAction(Object result, String callerId)
							{
								// The callback handles three outcomes. A Trip finishes the
								// activity unless loading was cancelled. A WelvavexException
								// closes the progress dialog and shows an error dialog with its
								// message. Anything else just closes the progress dialog. It
								// returns true in every case.
								if(result instanceof Trip)
								{
									if(!stoppedLoading.get())
									{
										Intent data = new Intent();
					               		data.putExtra("tripId", tripId);
					               		DialogPickTripList.this.setResult(2, data);
					               		DialogPickTripList.this.finish();
					               	}
									handler.post(new Runnable() {
										@Override
										public void run() {
											dialog.dismiss();
										}
									});
								}
								else if(result instanceof WelvavexException)
								{
									((WelvavexException)result).printStackTrace();
									handler.post(new Runnable() {
										@Override
										public void run() {
											dialog.dismiss();
											DialogPickTripList.this.showDialog(getString(com.welvavex.allsport.map.R.string.error), ((WelvavexException)result).getMessage());
										}
									});
								}
								else
								{
									handler.post(new Runnable() {
										@Override
										public void run() {
											dialog.dismiss();
										}
									});
								}
								return true;
							}
	                	};
	                	
	                	// Before the download starts, the cancel listener is replaced so that
	                	// cancelling also calls cancelGettingTrip, and the message changes to
	                	// "downloading". The change is posted, so it runs on the UI thread.
	                	handler.post(new Runnable() {
							
							@Override
							public void run() {
								dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									
									@Override
									public void onCancel(DialogInterface dialog) {
										dialog.dismiss();
										AndroidOnlineTripManager.getInstance().cancelGettingTrip();
										stoppedLoading.set(true);
									}
								});
								dialog.setMessage(getString(com.welvavex.mobile.android.R.string.downloading));
							}
						});
	                	
	                	//get the trip from the server
	                	AndroidOnlineTripManager.getInstance().getTrip(callback, requestedTrip.getServerId(), true, tripId);
	                }
	                else
	                {
	                	// For a local trip, the result is set and the activity finishes only if
	                	// the user has not cancelled; the progress dialog is closed in both cases.
	                	if(!stoppedLoading.get())
	                	{
	                		Intent data = new Intent();
		               		data.putExtra("tripId", tripId);
		               		DialogPickTripList.this.setResult(2, data);
		               		DialogPickTripList.this.finish();
		               	}
	                	handler.post(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
							}
						});
	                }
            	}
           }
        }.start();
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	// Deactivating the cursor on pause pairs with requery in onResume; the cursor is closed
    	// only in onDestroy.
    	if(myTripsCursor!=null) myTripsCursor.deactivate();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
		// This needs myTripsCursor, which setupListView assigns during onCreate.
		myTripsCursor.requery();
    }

    @Override
    public void onDestroy()
    {
    	if(myTripsCursor!=null) myTripsCursor.close();
    	super.onDestroy();
    }
    
    private void setupListView()
    {
        lastUserId = ConfigurationManager.userId.get();
       	myTripsCursor = sqliteTM.getAllTripsByTypeCursorForCabelas((int)lastUserId, sortField, sortAsc, false);
        // With zero trips no adapter is attached, so only the no-trips label is shown.
        if (myTripsCursor.getCount() == 0)
        {
        	noTripsView.setVisibility(View.VISIBLE);
        }
        else
        {
        	noTripsView.setVisibility(View.GONE);
            // Although it is given a from/to column mapping, the adapter's getView inflates
            // list_item_pick_trip and fills every view itself.
            SimpleCursorAdapter adapter  =new SimpleCursorAdapter(this, R.layout.list_item_mytrip, myTripsCursor, 
					new String[]{"name", "timestamp"}, new int[]{R.id.tripName, R.id.tripDate})
        {
			public View getView(int position, View convertView, ViewGroup parent)
			{
				if (convertView == null)
				{
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.list_item_pick_trip, null);
				}
				// The cursor is shared by all rows, so it is moved to the row's position before
				// any column is read.
				myTripsCursor.moveToPosition(position);
                
                Flags flags = new Flags(myTripsCursor.getInt(myTripsCursor.getColumnIndex("flags")));
                int myTripId = myTripsCursor.getInt(myTripsCursor.getColumnIndex("_id"));
                String myTripName = myTripsCursor.getString(myTripsCursor.getColumnIndex("name"));
                TextView tname = (TextView)convertView.findViewById(R.id.tripName);
                tname.setText(myTripName);
                
                if(getLoginManager().isUserLoggedIn())
                {
                	ImageView sync = (ImageView)convertView.findViewById(R.id.statusImage);
                	Flags tripFlags = new Flags(myTripsCursor.getInt(myTripsCursor.getColumnIndex("flags")));
                	// The icon is picked like this. Flag 10 gives the headers icon. Otherwise a
                	// dirty trip with nonzero flags gets sync_impossible when its nested-object
                	// count exceeds 19600 (for example 20000) and the dirty icon when it does not
                	// (for example 500). Every other trip gets the ok icon.
                	if (tripFlags.getFlag(10))
                    {
                		sync.setImageResource(com.welvavex.mobile.android.R.drawable.trip_sync_icon_headers);
                	}
                	else
                    {
                		if(sqliteTM.isDirty(myTripId) && flags.getIntegerValue()!=0)
                        {                
                    		int nestedObjsCount = sqliteTM.retrieveTripNestedObjCount(myTripId);
                    		if(nestedObjsCount > 19600)
                        	{
                    			sync.setImageResource(com.welvavex.mobile.android.R.drawable.sync_impossible);
                        	}
                        	else
                        	{
                        		sync.setImageResource(com.welvavex.mobile.android.R.drawable.trip_sync_icon_dirty);
                        	}
                        }
                		else
                        {
                        	sync.setImageResource(com.welvavex.mobile.android.R.drawable.trip_sync_icon_ok);
                        }
                	}
                	// The status image is made visible only on this logged-in path.
                	sync.setVisibility(ImageView.VISIBLE);
                }
                // The timestamp column is read as text and parsed with Long.parseLong; a
                // non-numeric value would throw NumberFormatException.
                long time = Long.parseLong(myTripsCursor.getString(myTripsCursor.getColumnIndex("timestamp")));
				TextView tdate = (TextView)convertView.findViewById(R.id.tripDate);
				DateTime tripDate = new DateTime(time);
				tdate.setText(tripDate.getDateOnlyString());
                
                // The click listener is attached again on every bind, so a recycled row opens the
                // trip it now shows.
                setupTripItemView(convertView, myTripId);
                
                return convertView;
			}
		};
                
        tripListView.setAdapter(adapter);
        }
    }

	@Override
	protected int utilViewLayout() {
		// Supplies the layout that holds the trip list and the no-trips label.
		return R.layout.my_trip_list_fragment;
	}
}
