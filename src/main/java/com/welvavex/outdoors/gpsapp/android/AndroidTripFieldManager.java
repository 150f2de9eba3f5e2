/*
 * Turns three parallel resource arrays (ids, full names and short names) into TripField objects
 * and installs them with TripFieldManager.setFields.
 */
package com.welvavex.outdoors.gpsapp.android;

import android.content.Context;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;

import java.util.Vector;

/**
 * Android specific class for managing statistics.
 */
public class AndroidTripFieldManager {
	
	/**
	 * Initializes all the statistics under the trip view screen.
	 * 
	 * @param androidContext
	 */
	public static void init(Context androidContext) {
		Vector<TripField> tis = new Vector<TripField>();
		int[] tripViewStatsId = androidContext.getResources().getIntArray(R.array.tripview_stats_id);
		CharSequence[] tripViewStats = androidContext.getResources().getTextArray(R.array.tripview_stats);
		CharSequence[] tripViewStatsShort = androidContext.getResources().getTextArray(R.array.tripview_stats_short);
		
		// The loop starts at index 1, so the first entry of each array is skipped. A five-entry
		// tripview_stats gives four fields from indexes 1 to 4, and one entry or none gives an
		// empty list. The id and short-name arrays must be at least as long as tripview_stats.
		for (int i = 1; i < tripViewStats.length; i++){
			tis.addElement(new TripField(tripViewStatsId[i], tripViewStats[i].toString(), tripViewStatsShort[i].toString()));
		}
		
		TripFieldManager.setFields(tis);
	}
}
