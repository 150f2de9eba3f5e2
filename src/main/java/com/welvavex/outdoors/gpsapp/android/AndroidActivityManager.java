/*
 * Builds the list of activity types from parallel resource arrays, indexed by position in
 * activity_id, and passes the finished Vector to ActivityManager.setActivities. If the
 * activity_center_name array is empty, each entry becomes a plain Activity; otherwise each entry
 * becomes a GpsAppActivities that also carries its extra names, icon resource id and pace flag.
 */
package com.welvavex.outdoors.gpsapp.android;

import android.content.Context;
import android.content.res.TypedArray;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;

import java.util.Vector;

public class AndroidActivityManager {
	public static void init(Context androidContext) {
		Vector<Activity> activities = new Vector<Activity>();
		int[] activityId = androidContext.getResources().getIntArray(R.array.activity_id);
		CharSequence[] activityName = androidContext.getResources().getTextArray(R.array.activity_name);
		CharSequence[] activityBoxName = androidContext.getResources().getTextArray(R.array.activity_center_name);
		CharSequence[] activityButtonName = androidContext.getResources().getTextArray(R.array.activity_button_name);
		CharSequence[] activityTripListName = androidContext.getResources().getTextArray(R.array.activity_trip_name);

		TypedArray imageIds = androidContext.getResources().obtainTypedArray(R.array.activity_icon);
		TypedArray activityUsesPaceAsArray = androidContext.getResources().obtainTypedArray(R.array.activity_uses_pace);
		
		// With no center names, each Activity gets only its name and id, plus true in the argument
		// position that GpsAppActivities fills from activity_uses_pace.
		if (activityBoxName.length == 0) {
			for (int i = 0; i < activityId.length; i++){
				activities.addElement(new Activity(activityName[i].toString(), activityId[i], true));
			}
		} else {
			// Each index reads the same slot of every array, so any text array shorter than
			// activity_id throws ArrayIndexOutOfBoundsException.
			for(int i = 0; i < activityId.length; i++){
				activities.addElement(new GpsAppActivities(activityId[i], activityName[i].toString(), 
						activityBoxName[i].toString(), activityButtonName[i].toString(),
						activityTripListName[i].toString(),
						imageIds.getResourceId(i, 0), 
						activityUsesPaceAsArray.getBoolean(i, false)));
			}
		}
		
		// The TypedArrays are recycled only after the loop, because they must not be read once
		// recycled.
		imageIds.recycle();
		activityUsesPaceAsArray.recycle();
		ActivityManager.setActivities(activities);
	}
}
