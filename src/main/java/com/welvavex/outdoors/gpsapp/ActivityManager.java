/*
 * Holds the app's activity list in one static Vector that every caller shares, and resolves
 * lookups by id or name against it. init fills the list according to the configured application
 * name. sortActivities first copies each activity's usage count out of the activity field record
 * store and then orders the list, most used first. getDefaultFields supplies the trip field lists
 * used when an activity has nothing stored, and resetTripFields writes those defaults back over
 * every stored record. Until init or setActivities runs, the list is empty, so lookups return
 * null.
 */
package com.welvavex.outdoors.gpsapp;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.file.RecordEnumeration;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.Sort;
import com.welvavex.mobile.util.TextUtil;

import java.util.Vector;

/**
 * Manages all activities for the application.
 */
public class ActivityManager
{
    /**
     * Each id is stored as the leading number of that activity's record in the activity field
     * store and is matched by getActivityById, so renumbering one cuts it off from its saved
     * fields and usage count; ids 32 to 38 are not declared here.
     */
    public static final int BACKPACKING_ID = 1;
    public static final int CLIMBING_ID = 2;
    public static final int HIKING_ID = 3;
    public static final int MTN_BIKING_ID = 4;
    public static final int MOUNTAINEERING_ID = 5;
    public static final int PADDLING_ID = 6;
    public static final int ROAD_BIKING_ID = 7;
    public static final int RUNNING_ID = 8;
    public static final int TRAIL_RUNNING_ID = 9;
    public static final int FISHING_ID = 10;
    public static final int HUNTING_ID = 11;
    public static final int CAMPING_ID = 12;
    public static final int MOTOR_BOATING_ID = 13;
    public static final int XC_SKIING_ID = 14;
    public static final int SKIING_ID = 15;
    public static final int SNOW_BOARDING_ID = 16;
    public static final int FLYING_ID = 17;
    public static final int RAFTING_ID = 18;
    public static final int GEOCACHING_ID = 19;
    public static final int HORSEBACK_RIDING_ID = 20;
    public static final int SAILING_ID = 21;
    public static final int MOTOCROSSING_ID = 22;
    public static final int FOUR_WHEELING_ID = 23;
    public static final int SNOW_MOBILING_ID = 24;
    public static final int PROSPECTING_ID = 25;
    public static final int OTHER_ID = 26;
    public static final int SNOW_SHOEING_ID = 27;
    public static final int CANYONEERING_ID = 28;
    public static final int WALKING_ID = 29;
    public static final int SWIMMING_ID = 30;
    public static final int DRIVING_ID = 31;
    public static final int SKATING_ID = 39;
    public static final int BOATING_ID = 40;
    public static final int BMX_ID = 41;
    public static final int PARKOUR_ID = 42;
    public static final int SURFING_ID = 43;
    public static final int SKATE_BOARDING_ID = 44;

    /**
     * Not final because the static block may replace it; Activity.setFields, Activity.getFields
     * and setUsageCounterValues read it each time they open the store, so they all use whichever
     * name that block left.
     */
    public static String ACTIVITY_FIELD_STORE = "GPSAPP_ACTIVITY_FIELD_TABLE";

    /**
     * The shared list that init and setActivities replace, sortActivities reorders in place, and
     * lookups scan in its current order.
     */
    protected static Vector<Activity> activities = new Vector<Activity>();

    /**
     * Runs once, when the class is first loaded, so appType must already be set by then; changing
     * appType later does not switch the store name.
     */
    static
    {
        // app type 2 uses its own record store
        if (ConfigurationManager.appType.get() == ConfigurationManager.APP_TYPE_NAVIGATION)
        {
            ACTIVITY_FIELD_STORE = "OUTDOORS_ACTIVITY_FIELD_TABLE";
        }
    }

    /**
     * Initializes a default set of activities depending on the application name.
     */
    public static void init()
    {
        // A new Vector is assigned rather than the old one cleared, so a reference obtained
        // earlier from getActivities keeps the previous contents.
        activities = new Vector<Activity>();

        // Calling equalsIgnoreCase on the literal means a null application name returns false
        // instead of throwing, and falls through to the final branch.
        if ("AllSportGPS".equalsIgnoreCase(ConfigurationManager.applicationName.get()))
        {
            // Only this branch builds plain Activity objects, with usesPace true for running and
            // walking; NavigationActivity always passes false.
            activities.addElement(new Activity(ResourceManager.getString("running"),
            "img_icon_activity_running", RUNNING_ID, true));
            activities.addElement(new Activity(ResourceManager.getString("walking"),
            "img_icon_activity_walking",WALKING_ID, true));
            activities.addElement(new Activity(ResourceManager.getString("roadBiking"),
            "img_icon_activity_road_cycling", ROAD_BIKING_ID, false));
            activities.addElement(new Activity(ResourceManager.getString("mtnBiking"),
            "img_icon_activity_mountain_biking", MTN_BIKING_ID, false));
            activities.addElement(new Activity(ResourceManager.getString("skiing"),
            "img_icon_activity_skiing_snowboarding", SKIING_ID, false));
        }
        else if ("WelvavexOutdoorsBP".equalsIgnoreCase(ConfigurationManager.applicationName.get()))
        {
            // Backpacking is added first, and basic navigation is then inserted at index 0, which
            // shifts backpacking to index 1; this is the only branch that includes OTHER_ID.
            activities.addElement(new NavigationActivity(ResourceManager.getString("backpacking"),
            "img_icon_activity_backpacking", BACKPACKING_ID));
            // The basic navigation is always in the first place
            activities.insertElementAt(new NavigationActivity(ResourceManager.getString("basicNavigation"),
            "img_icon_activity_basic_navigation", OTHER_ID), 0);
            activities.addElement(new NavigationActivity(ResourceManager.getString("trailRunning"),
            "img_icon_activity_trail_running", TRAIL_RUNNING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("mtnBiking"),
            "img_icon_activity_mountain_biking", MTN_BIKING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("hiking"),
            "img_icon_activity_hiking", HIKING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("mountaineering"),
            "img_icon_activity_mountaineering", MOUNTAINEERING_ID));
        }
        else
        {
            // Neither this branch nor the first includes OTHER_ID, so in these configurations an
            // id or name that matches nothing resolves to null.
            activities.addElement(new NavigationActivity(ResourceManager.getString("hiking"),
            "img_icon_activity_hiking", HIKING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("driving"),
            "img_icon_activity_driving", DRIVING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("running"),
            "img_icon_activity_running", RUNNING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("walking"),
            "img_icon_activity_walking", WALKING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("roadBiking"),
            "img_icon_activity_road_cycling", ROAD_BIKING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("mtnBiking"),
            "img_icon_activity_mountain_biking", MTN_BIKING_ID));
            // Uses the "downhillSkiing" string key with SKIING_ID, whereas the first branch uses
            // "skiing" for the same id.
            activities.addElement(new NavigationActivity(ResourceManager.getString("downhillSkiing"),
            "img_icon_activity_skiing_snowboarding", SKIING_ID));

            // Subsequent activities
            activities.addElement(new NavigationActivity(ResourceManager.getString("backpacking"),
            "img_icon_activity_backpacking", BACKPACKING_ID));
            // Activities from here on follow the seven listed first; BMX, parkour, surfing and
            // skate boarding have ids but are not added to any list.
            activities.addElement(new NavigationActivity(ResourceManager.getString("climbing"),
            "img_icon_activity_climbing", CLIMBING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("mountaineering"),
            "img_icon_activity_mountaineering", MOUNTAINEERING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("paddling"),
            "img_icon_activity_paddling", PADDLING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("trailRunning"),
            "img_icon_activity_trail_running", TRAIL_RUNNING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("fishing"),
            "img_icon_activity_fishing", FISHING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("hunting"),
            "img_icon_activity_hunting", HUNTING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("camping"),
            "img_icon_activity_camping", CAMPING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("motorBoating"),
            "img_icon_activity_motor_boating", MOTOR_BOATING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("xcSkiing"),
            "img_icon_activity_xc_skiing", XC_SKIING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("snowBoarding"),
            "img_icon_activity_snow_boarding", SNOW_BOARDING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("flying"),
            "img_icon_activity_flying", FLYING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("rafting"),
            "img_icon_activity_rafting", RAFTING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("geocaching"),
            "img_icon_activity_geocaching", GEOCACHING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("horsebackRiding"),
            "img_icon_activity_horse_riding", HORSEBACK_RIDING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("sailing"),
            "img_icon_activity_sailing", SAILING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("motocrossing"),
            "img_icon_activity_moto_crossing", MOTOCROSSING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("fourWheeling"),
            "img_icon_activity_four_wheeling", FOUR_WHEELING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("snowMobiling"),
            "img_icon_activity_snow_mobiling", SNOW_MOBILING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("prospecting"),
            "img_icon_activity_prospecting", PROSPECTING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("snowShoeing"),
            "img_icon_activity_snow_shoeing", SNOW_SHOEING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("canyoneering"),
            "img_icon_activity_canyoneering", CANYONEERING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("swimming"),
            "img_icon_activity_swimming", SWIMMING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("skating"),
            "img_icon_activity_roller_blading", SKATING_ID));
            activities.addElement(new NavigationActivity(ResourceManager.getString("boating"),
            "img_icon_activity_boating", BOATING_ID));
        }
    }

    /**
     * Get the activity object by id.
     * 
     * @param id the activity id to look for
     * @return the activity that matches the id, or the 'other' activity if none matches
     */
    public static Activity getActivityById(int id)
    {
        // if we're not sorting, we should probably hash...
        activities = getActivities();

        // A linear scan in which the first match wins, so after sortActivities a duplicated id
        // resolves to the more used entry.
        for (int i = 0; i < activities.size(); i++)
        {
            Activity activity = activities.elementAt(i);
            if (activity.getId() == id)
            {
                return activity;
            }
        }

        // stop when the 'other' activity itself is missing
        if (id == OTHER_ID)
        {
            // Ends the fallback: without this check, a list with no OTHER_ID activity would make
            // the call below recurse forever.
            return null;
        }

        // Recurses at most once. For example, id 2 with no match calls itself with 26; if 26 is
        // missing too, that call returns null.
        return getActivityById(OTHER_ID);
    }

    /**
     * Get the activity object by name.
     * 
     * @param name the activity name to look for
     * @return the activity that matches the name
     */
    public static Activity getActivityByName(String name)
    {
        // if we're not sorting, we should probably hash...
        activities = getActivities();

        // Names are compared ignoring case; a null name never matches, so it falls back just as an
        // unknown name does.
        for (int i = 0; i < activities.size(); i++)
        {
            Activity activity = activities.elementAt(i);
            if (activity.getName().equalsIgnoreCase(name))
            {
                return activity;
            }
        }

        // Can return null when the list has no OTHER_ID activity.
        return getActivityById(OTHER_ID);
    }

    /** 
     * Helper method to set the usage counters of the activities by
     * getting the usage counters from the ActivityField record store.
     * @param activities the activities vector
     */
    protected static void setUsageCounterValues(Vector activities)
    {
        RecordEnumeration e = null;
        RecordStore rs = null;

        try
        {
            // The create flag is true, so a store that does not exist yet is created empty and the
            // loop below finds nothing to apply.
            rs = Application.getPlatformProvider().openRecordStore(ACTIVITY_FIELD_STORE, true);
            e = rs.enumerateRecords(false);
            int recordId;
            while (e.hasNextElement())
            {
                recordId = e.nextRecordId();

                String storedString = new String(rs.getRecord(recordId));
                // Records have the form "<activityId>,<fieldId>,...;<usageCount>", as
                // Activity.setFields writes them; for example, "3,5,7;12" gives id 3 and count 12.
                // A record without a comma makes substring throw, which ends the whole pass in the
                // outer catch.
                int id = Integer.parseInt(storedString.substring(0, storedString.indexOf(",")));
                Debug.debugWrite("Activity Field Store: " + storedString);
                // Records whose leading id is -1 are skipped.
                if (id != -1)
                {
                    // An id that is not in the list resolves through the OTHER_ID fallback, so
                    // that record's count is written to the OTHER_ID activity, or ignored when the
                    // lookup returns null.
                    Activity activity = getActivityById(id);

                    Vector strings = TextUtil.split(storedString, ";");
                    // Only records that have a ";" part carry a usage count.
                    if (activity != null && strings.size() > 1)
                    {
                        String count = (String)strings.elementAt(1);
                        try
                        {
                            // setUsage overwrites the counter rather than adding to it, so the
                            // stored value replaces whatever the activity held in memory.
                            int value = Integer.parseInt(count);
                            activity.setUsage(value);
                        }
                        catch (NumberFormatException nfe)
                        {
                            // A count that does not parse skips only this record, and the loop
                            // goes on.
                            continue;
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any other failure stops the pass; counts applied before it stay set.
            Debug.debugWrite("Error while usage counter from RMS");
        }
        finally
        {
            // The enumeration is destroyed before the store it reads from is closed.
            if (e != null)
            {
                e.destroy();
            }
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception e1)
                {
                }
            }
        }
    }

    /**
     * Sets the vector of activities for the activity manage. It will overwrite
     * the cached vector.
     * 
     * @param _activities vector of activities
     */
    public static void setActivities(Vector<Activity> _activities)
    {
        // The caller's Vector itself becomes the shared list, so later sorting reorders the
        // caller's Vector too.
        ActivityManager.activities = _activities;
    }

    /**
     * Returns the entire vector of activities for the application.
     * 
     * @return vector of activities for the application
     */
    public static Vector<Activity> getActivities()
    {
        // Returns the live shared Vector, so callers see, and can alter, what later lookups and
        // sorting use.
        return activities;
    }

    /**
     * Sort the activities used for the app using the Sort routine.
     */
    public static void sortActivities()
    {
        // save which activity is used the most often
        setUsageCounterValues(getActivities());

        // sort the activities with most used first and least used last
        Sort.sort(activities, new Activity("", -1, false));
    }

    /**
     * Gets the default activity fields.
     * @param activityType the activity type to get the default fields for
     * @return a vector containing activity fields valid for the activity
     * type
     */
    public static Vector<TripField> getDefaultFields(int activityType)
    {
        // A new Vector on each call, so the caller can keep it; Activity.setFields stores it as
        // that activity's field list.
        Vector<TripField> fields = new Vector<TripField>();

        // For example, CLIMBING_ID has no case of its own and falls to default: distance, total
        // time and speed, unless the app is TerrainNavigatorMobile.
        switch (activityType)
        {
            case ActivityManager.HIKING_ID:
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.DISTANCE_ID));
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.TOTAL_TIME_ID));
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.SPEED_ID));
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.AVG_SPEED_ID));
                break;
            case ActivityManager.SKIING_ID:
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.DISTANCE_ID));
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.TOTAL_TIME_ID));
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.SPEED_ID));
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.AVG_SPEED_ID));
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.MAX_SPEED_ID));
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.CALORIES_ID));
                break;
            // Running and walking get the pace fields, in line with usesPace being true for these
            // two in the AllSportGPS list.
            case ActivityManager.RUNNING_ID:
            case ActivityManager.WALKING_ID:
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.DISTANCE_ID));
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.TOTAL_TIME_ID));
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.PACE_ID));
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.AVG_PACE_ID));
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.CALORIES_ID));
                break;
            case ActivityManager.ROAD_BIKING_ID:
            case ActivityManager.MTN_BIKING_ID:
            // BMX shares the cycling defaults even though no init branch adds a BMX activity.
            case ActivityManager.BMX_ID:
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.DISTANCE_ID));
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.TOTAL_TIME_ID));
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.SPEED_ID));
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.AVG_SPEED_ID));
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.CALORIES_ID));
                break;
            case ActivityManager.HUNTING_ID:
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.LOCATION_ID));
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.SPEED_ID));
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.DIRECTION_ID));
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.ELEVATION_ID));
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.PACE_ID));
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.TOTAL_TIME_ID));
                fields.addElement(TripFieldManager.getFieldById(TripFieldManager.DISTANCE_ID));
                break;
            default:                
				// The application name is read on every call; a null name takes the else list,
				// because equalsIgnoreCase on the literal returns false.
				String appName = ConfigurationManager.applicationName.get();
				if ("TerrainNavigatorMobile".equalsIgnoreCase(appName)){
					fields.addElement(TripFieldManager.getFieldById(TripFieldManager.LOCATION_ID));
					fields.addElement(TripFieldManager.getFieldById(TripFieldManager.SPEED_ID));
					fields.addElement(TripFieldManager.getFieldById(TripFieldManager.HEADING_ID));
					fields.addElement(TripFieldManager.getFieldById(TripFieldManager.ELEVATION_ID));
					fields.addElement(TripFieldManager.getFieldById(TripFieldManager.TOTAL_TIME_ID));
				} else {
					fields.addElement(TripFieldManager.getFieldById(TripFieldManager.DISTANCE_ID));
					fields.addElement(TripFieldManager.getFieldById(TripFieldManager.TOTAL_TIME_ID));
					fields.addElement(TripFieldManager.getFieldById(TripFieldManager.SPEED_ID));					
				}
        }
        // Activity.setFields writes the field ids in this order, so the order given here is the
        // stored order.
        return fields;
    }

    /**
     * Set all the trip field values for each activity to their default values defined
     * in the ActivityManager.
     */
    public static void resetTripFields()
    {
        // This local hides the static field, but it refers to the same Vector; activities not in
        // the current list keep their stored records.
        Vector<Activity> activities = getActivities();
        for (int i = 0; i < activities.size(); i++)
        {
            Activity activity = activities.elementAt(i);
            // Each call opens and closes the store and rewrites or adds this activity's record,
            // writing its in-memory usage counter after the ";", so an unsorted counter of 0 can
            // overwrite a stored count.
            activity.setFields(getDefaultFields(activity.getId()));
        }
    }
}
