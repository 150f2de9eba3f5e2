/*
 * PointNavigator follows GPS fixes toward one target point, which is either a point of interest or
 * a route point. It keeps the trip fields for distance, bearing and direction filled, and it sends
 * a finish broadcast when the user arrives. start registers the navigator with LocationManager,
 * and stop unregisters it and blanks the fields. positionChanged stores each usable fix in
 * currentFix, and the private getters read that fix against the converted target. An arrived flag
 * makes the arrival tone and broadcast happen once for each entry into the arrival radius.
 */
package com.welvavex.outdoors.gpsapp.navigating;

import android.content.Context;
import android.content.Intent;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.util.SoundGenerator;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

/**
 * Class handles navigation to a single point.
 */
public class PointNavigator implements LocationListener{
    /**
     * Flag indicating that the user has arrived to the destination point.
     */
    private volatile boolean arrived = false;
    
    /**
     * Distance from the current position to the destination point.
     */
    private double distanceToEnd = 0;
    
    /**
     * Point which is being currently navigated.
     */
    private Object pointToNavigate;
    
    /**
     * Geodetic point to navigate in the GpsFixData form.
     */
    private GpsFixData gpsFixDataToNavigate;
    
    /**
     * Latest known fix.
     */
    private GpsFixData currentFix;
    
    /**
     * Context used to send broadcast intents.
     */
    private Context appContext;
    /**
     * Constructor
     * @param pointToNavigate Point which is going to be currently navigated.
     * @param appContext Current app context
     */
    public PointNavigator(Context appContext, PointOfInterest pointToNavigate) {
        this.pointToNavigate = pointToNavigate;
        // The target is converted once here, so the getters and positionChanged measure each fix
        // against gpsFixDataToNavigate without converting again.
        this.gpsFixDataToNavigate = GpsFixData.FromGeodeticCoordinate(pointToNavigate);
        this.appContext = appContext;
    }
    
    /**
     * Constructor  
     * @param pointToNavigate Point which is going to be currently navigated.
     * @param appContext Current app context
     */
    public PointNavigator(Context appContext, RoutePoint pointToNavigate) {
        this.pointToNavigate = pointToNavigate;
        this.gpsFixDataToNavigate = GpsFixData.FromGeodeticCoordinate(pointToNavigate);
        this.appContext = appContext;
    }
    
    /**
     * start()
     * Start navigating procedure.
     * Will start updating fields.
     * Will listen to location changes.
     */
    public void start() {
        // The fields stay unchanged until the first positionChanged call.
        LocationManager.addListener(this);
    }
    
    /**
     * stop()
     * Stop navigating procedure.
     * Will stop updating fields.
     * Will remove itself from the list of location listeners.
     */
    public void stop() {
        // The listener is removed before the fields are blanked, so the navigator stops refilling
        // the fields it is about to clear.
        LocationManager.removeListener(this);
        clearFields();
    }
    
    /**
     * This returns 0 before any usable fix. The distance field then shows zero instead of blank.
     */
    private long getDistance() {
        if (currentFix != null) {
            return GeodeticUtil.getDistance(currentFix, gpsFixDataToNavigate);
        } else {
            return 0;
        }
    }
    
    /**
     * The value is the raw true course to the target from findTC. It is -1 when there is no fix,
     * and updateFields prints that as "-1.0".
     */
    private double getBearing() {
        if (currentFix != null) {
            return GeodeticUtil.findTC(currentFix, gpsFixDataToNavigate);
        } else {
            return -1;
        }
    }
    
    public int getHeading() {
        if (currentFix != null) {
            return currentFix.getHeading();
        } else {
            return 0;
        }
    }
    
    /**
     * The return type is Object because the point is a PointOfInterest or a RoutePoint, depending
     * on which constructor was used.
     */
    public Object getCurrentlyNavigatedPoint() {
        return pointToNavigate;
    }
    
    private String getDirection() {
        if (currentFix != null) {
            return GeodeticUtil.findDirectionString(currentFix, gpsFixDataToNavigate);
        } else {
            return null;
        }
    }
    
    private void updateFields(boolean modeValid) {
        UnitFormatter formatter = new UnitFormatter();
        
        // The next-point distance is recomputed here. The to-end distance below uses the value
        // cached by positionChanged. Both measure the same fix against the same target.
        TripFieldManager.getFieldById(TripFieldManager.DIST_NEXT_POINT_ID).setValue(formatter.getDistanceValue(getDistance()));
        TripFieldManager.getFieldById(TripFieldManager.DIST_TO_END_ID).setValue(formatter.getDistanceValue(distanceToEnd));
        // The bearing is printed with one decimal, so 45.678 becomes "45.7".
        TripFieldManager.getFieldById(TripFieldManager.BEAR_NEXT_POINT_ID).setValue(String.format("%2.1f", getBearing()));
        
        String string = getDirection();
        // getDirection returns null only when there is no fix, and then the field is set to BLANK.
        if (string != null) {
            TripFieldManager.getFieldById(TripFieldManager.DIR_NEXT_POINT_ID).setValue(string);
        }
        else {
            TripFieldManager.getFieldById(TripFieldManager.DIR_NEXT_POINT_ID).setValue(TripField.BLANK);
        }
    }

    /**
     * This blanks the same four fields that updateFields fills.
     */
    private void clearFields() {
        TripFieldManager.getFieldById(TripFieldManager.DIST_NEXT_POINT_ID).setValue(TripField.BLANK);
        TripFieldManager.getFieldById(TripFieldManager.DIST_TO_END_ID).setValue(TripField.BLANK);
        TripFieldManager.getFieldById(TripFieldManager.BEAR_NEXT_POINT_ID).setValue(TripField.BLANK);
        TripFieldManager.getFieldById(TripFieldManager.DIR_NEXT_POINT_ID).setValue(TripField.BLANK);
    }
    
    private String getLocation(boolean modeValid) {
        return currentFix != null ? currentFix.formatLocationWithCurrentLocationFormat(modeValid) : "";
    }

    /**
     * The tone plays first. Then an ordered finish broadcast carries the navigator type and the
     * reached point's name and coordinates.
     */
    private void onPointReached() {
        
    	SoundGenerator.playLapTone();
    	
        Intent synIntent = new Intent("com.welvavex.mobile.android.NAVIGATION_FINISH");
        
        // Both constructors only accept these two types, so one of the two branches always sets
        // the extras.
        if (pointToNavigate instanceof PointOfInterest) {
        	PointOfInterest tempPoint = (PointOfInterest) pointToNavigate;
            synIntent.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_POINT");
            synIntent.putExtra("extra_previous_point_label", tempPoint.getName());
            synIntent.putExtra("extra_previous_point_lat", tempPoint.getLatitude());
            synIntent.putExtra("extra_previous_point_lon", tempPoint.getLongitude());
        } else if (pointToNavigate instanceof RoutePoint) {
            RoutePoint tempPoint = (RoutePoint) pointToNavigate;
            synIntent.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_ROUTE_POINT");
            synIntent.putExtra("extra_previous_point_label", tempPoint.getName());
            synIntent.putExtra("extra_previous_point_lat", tempPoint.getLatitude());
            synIntent.putExtra("extra_previous_point_lon", tempPoint.getLongitude());
        }
        
        // A null permission means receivers need no particular permission. Ordered delivery hands
        // the intent to receivers one after another.
        appContext.sendOrderedBroadcast(synIntent, null);
        
        
    }
    
    
    /**
     * Called when position is changed.
     * Will update gui values.
     */
    public void positionChanged(GpsFixData fix) {
        // A null fix or BAD_FIX leaves currentFix and distanceToEnd at their earlier values. The
        // fields are still refreshed below from that last stored fix.
        if (fix != null && !fix.equals(GpsFixData.BAD_FIX)){
            currentFix = fix;
            distanceToEnd = GeodeticUtil.getDistance(fix, gpsFixDataToNavigate);
            
            // The arrival check uses a hysteresis band. With an arrival radius of 20, a fix at 15
            // fires onPointReached once and sets arrived. Fixes at 25 keep arrived true, and only
            // a fix beyond 30 clears it. This way jitter near the edge does not repeat the tone
            // and broadcast. A distance exactly equal to the radius does not count as arrival.
            if (distanceToEnd < ConfigurationManager.arrivalRadius.getDouble()) {
                if (!arrived) {
                    onPointReached();
                }
                arrived = true;
            } else if (distanceToEnd > ConfigurationManager.arrivalRadius.getDouble() + 10) {
                arrived = false;
            }
        }
        
        // The mode is invalid when there is no fix, the fix has no mode, or the mode is UNKNOWN or
        // MANUAL.
        boolean modeValid = true;
        if (fix == null || !fix.isModeAvailable() || 
                fix.getMode() == PrecisionLocation.Mode.UNKNOWN.getIntValue() ||
                fix.getMode() == PrecisionLocation.Mode.MANUAL.getIntValue()) {
            modeValid = false;
        }
        
        // The fields are updated on every call, including calls with a null fix or BAD_FIX.
        updateFields(modeValid);
    }
    
    /**
     * Does nothing
     */
    public void gpsStatusChange(int status, long noSatellites) {
    }
    
}
