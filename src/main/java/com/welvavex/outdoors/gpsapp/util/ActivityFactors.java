/*
 * Supplies per-activity calorie factors and rest speed thresholds keyed by ActivityManager
 * activity ids. getCaloriePerDistance looks up the activity's integer factor and multiplies it by
 * the configured body weight, converted from kilograms to pounds, times 5. getRestSpeedThreshold
 * picks an integer threshold per activity and rescales it to a double. All members are static, and
 * the weight is read from configuration on each call, so no state is kept.
 */
package com.welvavex.outdoors.gpsapp.util;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.outdoors.gpsapp.ActivityManager;

/**
 * Calorie factors and rest speed thresholds for activities
 *
 */
public class ActivityFactors {
    public static final long CALORIE_DIVISOR = 100000000000L;
    public static final int CAL_MT_BIKING_FACTOR = 4200;
    public static final int CAL_RUNNING_FACTOR = 9302;
    public static final int CAL_ROLLER_BLADE_FACTOR = 8069;
    public static final int CAL_RD_BIKING_FACTOR = 3480;
    public static final int CAL_WALKING_FACTOR = 6837;
    public static final int SPEED_THRESHOLD_MT_BIKING = 300;
    public static final int SPEED_THRESHOLD_SKIING = 500;
    public static final int SPEED_THRESHOLD_RUNNING = 1333;
    public static final int SPEED_THRESHOLD_RD_BIKING = 1333;
    public static final int SPEED_THRESHOLD_WALKING = 300;
    public static final int DISTANCE_THRESHOLD = 3;
	public static final int GPS_OUT_THRESHOLD = 15;
    
    
    /**
     * The product is truncated to long and is not divided by anything here. Example: running with
     * a 70 kg weight gives about 154.32 lb, 154.32 * 5 = 771.6, and 9302 * 771.6 = 7177423.2,
     * returned as 7177423.
     */
    public static long getCaloriePerDistance(int activityId) {
        int factor = getCalorieFactorByActivityId(activityId);
        double distanceWeightFactor = getWeightFromConfig() * 5.0;
        return (long)(factor * distanceWeightFactor);
    }

    // weight from the configuration converted from kilograms to pounds
    private static double getWeightFromConfig() {
        // Double.parseDouble throws NumberFormatException when the configured weight is not
        // numeric, and the exception propagates out of getCaloriePerDistance.
        return MathUtil.round(Double.parseDouble(ConfigurationManager.weight.get()) * 2.204622507095337, 2);
    }
    
    public static int getCalorieFactorByActivityId(int activityId) {
        
        // Activities that share a factor fall through to one return; an unlisted id yields 0, so
        // its calorie value is also 0.
        switch(activityId){
            case ActivityManager.MTN_BIKING_ID:
                return CAL_MT_BIKING_FACTOR;
                
            case ActivityManager.RUNNING_ID:                
            case ActivityManager.TRAIL_RUNNING_ID:
                return CAL_RUNNING_FACTOR;
                
            case ActivityManager.SKIING_ID:                
            case ActivityManager.SKATING_ID:
                return CAL_ROLLER_BLADE_FACTOR;
                
            case ActivityManager.ROAD_BIKING_ID:
                return CAL_RD_BIKING_FACTOR;
                
            case ActivityManager.BACKPACKING_ID:
            case ActivityManager.HIKING_ID:
            case ActivityManager.WALKING_ID:
                return CAL_WALKING_FACTOR;
                
            default:
                return 0;
        }
    }

    /**
     * Unlisted ids fall to the default threshold of 0. Example: skiing's 500 becomes 500 / 1000 *
     * 3.6 = 1.8, road biking and running use 1333 for 4.7988, and 300 gives 1.08.
     */
    public static double getRestSpeedThreshold(int activityId) {
        double speedThreshold;
        switch(activityId){
            case ActivityManager.SKIING_ID:
                speedThreshold = SPEED_THRESHOLD_SKIING;
                break;

            case ActivityManager.ROAD_BIKING_ID:
            case ActivityManager.RUNNING_ID:
                speedThreshold = SPEED_THRESHOLD_RUNNING;
                break;

            case ActivityManager.MTN_BIKING_ID:
            case ActivityManager.WALKING_ID:
                speedThreshold = SPEED_THRESHOLD_MT_BIKING;
                break;
    
            default:
                speedThreshold = 0;
        }
        
        // scale the threshold down by 1000 and convert m/s to km/h
        return speedThreshold / (1000.0) * 3.6;
    }

}
