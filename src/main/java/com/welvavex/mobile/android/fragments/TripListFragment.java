/*
 * Shows a list of trips handed in through setTripList. onResume calls setupList once a list is
 * present. setupList inflates one row per trip showing the name, optionally numbered, with its
 * distance and activity; it stripes even rows and makes each row open the activity returned by
 * getTripViewClass. clearList detaches the adapter but keeps the trips, so the next resume
 * rebuilds the rows. setupList needs the fragment attached to its activity and trips already set.
 */
package com.welvavex.mobile.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.android.WelvavexFragment;
import com.welvavex.mobile.android.TripDetailsActivity;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.Vector;

public class TripListFragment extends WelvavexFragment {

	protected Vector<Trip> trips;
	protected boolean useNumbering = true;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.trip_list_fragment, container, false);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// setupList reads trips.size() without a null check, so the rows are built only after
		// setTripList has supplied a vector.
		if (trips != null) {
			setupList();			
		}
	}
	
	public void setTripList(Vector<Trip> tripItems) {
		trips = tripItems;
	}
	
	/**
	 * Sets whether or not we should use numbering in the view.
	 * @param numbering <code>true</code> to use numbering, <code>false</code> to not.
	 */
	public void setUseNumbering(boolean numbering) {
		useNumbering = numbering;
	}
	
	/*
	 * Add method for re-draw list if no need re-create Fragment
	 */
	public void setupList() {
		
		ListView listView;
		LayoutInflater inflater;
		
		final UnitFormatter formatter = new UnitFormatter();

		listView = (ListView) getActivity().findViewById(R.id.triplist);
		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Rows are rebuilt into a new adapter, so calling this again does not duplicate items.
		final Vector<View> rows = new Vector<View>();
		
		// Every row is inflated up front, one per trip, and kept in rows; with an empty vector the
		// adapter simply reports zero items.
		for (int i=0;i<trips.size(); i++)
		{
			View triplistitem = inflater.inflate(R.layout.list_item_trip_product, null);
			final Trip trip = trips.elementAt(i);
			
			// Each listener captures its own final trip, so a click opens that trip, passing its
			// local id and server id as extras.
			triplistitem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent showTrip = new Intent(getActivity(), getTripViewClass());
					showTrip.putExtra("tripId", trip.getId());
					showTrip.putExtra("serverId", trip.getServerId());
					startActivity(showTrip);
				}
				
			});
			// Even indexes (0, 2, 4, ...) get the light background and 3-pixel padding; odd rows
			// keep the layout's defaults, so the rows alternate.
			if (i%2 == 0)
			{
				triplistitem.setBackgroundResource(R.drawable.list_item_background_light);
				triplistitem.setPadding(3, 3, 3, 3);
			}
			
			((TextView) triplistitem.findViewById(R.id.tripName)).setText((useNumbering?(i+1)+". "+ trip.getName():trip.getName()));
			// When useNumbering is on, the title gets a 1-based prefix, so i = 2 shows "3. "
			// before the name; the stats text joins the localized distance label, the formatted
			// total distance and the activity name.
			String description;
			description = getString(R.string.distance);
			description += ": "+formatter.getDistanceValue(trip.getTotalDistance());
			description += " | Activity: "+trip.getActivity().getName();
			((TextView) triplistitem.findViewById(R.id.tripStats)).setText(description);

			rows.add(triplistitem);
		}
		// The adapter serves the prebuilt views by position and ignores convertView, so no row is
		// recycled; item ids are just the positions.
		listView.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return rows.size();
			}

			@Override
			public Object getItem(int position) {
				return rows.elementAt(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return rows.elementAt(position);
			}
			
		});
	}
	
	/*
	 * Removes all the data from the view 
	 */
	public void clearList()
	{
		ListView listView;
                
		listView = (ListView) getActivity().findViewById(R.id.triplist);
		// A null adapter empties the ListView, while trips is left untouched.
		listView.setAdapter(null);
	}
	
	/**
     * Gets the the trip view class used to display a trip.
     * 
     * @return the trip view class type (<code>Class</code>).
     */
    protected Class getTripViewClass() {
    	// Row clicks launch this class; subclasses may return a different activity.
    	return TripDetailsActivity.class;
    }
}
