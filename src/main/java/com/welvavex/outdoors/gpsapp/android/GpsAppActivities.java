package com.welvavex.outdoors.gpsapp.android;

import com.welvavex.outdoors.gpsapp.Activity;

/**
 * Wrapper class for managing all activities with external resources.
 */
public class GpsAppActivities extends Activity{

	/**
	 * Extra display names and an icon resource id for one activity. imageResourceId is 0 when the
	 * activity was built without an icon entry.
	 */
	private String activityCenterName;
	private String activityButtonName;
	private String activityTripListName;
	private int imageResourceId;
	
	/**
	 * Initializes the relationship between an activity and all related resources.
	 * 
	 * @param gId id of the activity
	 * @param activityName
	 * @param activityCenterName
	 * @param activityButtonName
	 * @param activityTripListName
	 * @param imageResourceId
	 * @param usesPaceAsArray
	 */
	public GpsAppActivities(int gId, String activityName, String activityCenterName, String activityButtonName, String activityTripListName, int imageResourceId, boolean usesPaceAsArray) {
		// The superclass takes name, id and pace in that order, unlike this constructor, which
		// takes the id first.
		super(activityName, gId, usesPaceAsArray);
		this.activityCenterName = activityCenterName;
		this.activityButtonName = activityButtonName;
		this.activityTripListName = activityTripListName;
		this.imageResourceId = imageResourceId;
	}
	
	/**
	 * @return name to be shown for this activity during trip tracking
	 */
	public String getActivityCenterName(){
		return activityCenterName;
	}
	
	/**
	 * @return name to be shown for this activity during selecting an activity type
	 */
	public String getActivityButtonName(){
		return activityButtonName;
	}
	
	/**
	 * @return name to be shown for this activity in the trip list
	 */
	public String getActivityTripListName(){
		return activityTripListName;
	}
	
	/**
	 * @return Image to be shown for this activity
	 */
	public int getImageResourceId(){
		return imageResourceId;
	}

}
