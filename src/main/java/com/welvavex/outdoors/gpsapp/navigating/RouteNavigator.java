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
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.util.SoundGenerator;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.Vector;

/**
 * Class handles navigation through the routes.
 * It logically follows the list of points in the route.
 */
public class RouteNavigator implements LocationListener{
    /**
     * Navigation will be started from the begining of the route.
     */
    public static final int MODE_BEGINNING = 1;
    
    /**
     * Navigation will be started from the end of the route.
     */
    public static final int MODE_END = 2;
    
    /**
     * Navigation will be started from the nearest point for the route.
     */
    public static final int MODE_NEAREST = 3;
    
    /**
     * Indicates whether route is finished.
     */
    private volatile boolean finished = false;
    
    /**
     * Indicates whether points are navigated from the beginning of the route to the end.
     * If set to false, points will be navigated in backward direction. 
     */
    private boolean navigateForward = true;
    
    /**
     * Current navigation mode.
     */
    private int mode = -1;
    
    /**
     * Route to navigate.
     */
    private Route routeToNavigate;
    
    /**
     * Current point to navigate.
     */
    private RoutePoint currentNavPoint;
    
    /**
     * Current location fix.
     */
    private GpsFixData currentFix;
    
    /**
     * Listener of the events fired by this class.
     */
    private OnStateChangedListener stateChangeListener;
    
    /**
     * Context used to send broadcast intents.
     */
    private Context appContext;
    
    /**
     * Listener of the navigated point changes.
     */
    public interface OnStateChangedListener {
        /**
         * Method is called when point to navigate was changed.
         * @param from Previous point.
         * @param to Point to navigate.
         */
        void onCurrentlyNavigatedPointChanged(RoutePoint from, RoutePoint to);
    }
    
    /**
     * Constructor
     * @param appContext context used to send broadcast intents
     * @param routeToNavigate Route to navigate.
     * @param navigateForward current navigation direction
     */
    public RouteNavigator(Context appContext, Route routeToNavigate, boolean navigateForward) {
        // When navigateForward is false, points are taken from last to first, and next and prev
        // are mirrored.
        this.routeToNavigate = routeToNavigate;
        this.navigateForward = navigateForward;
        this.appContext = appContext;
    }
    
    /**
     * This method sets the listener to the class events.
     * @param listener Listener to set.
     */
    public void setStateChangeListener(OnStateChangedListener listener) {
        // Only moveToClosestPoint, moveToBeginning and moveToEnd notify the listener, and only
        // when the point object changes; advancing on arrival never does.
        this.stateChangeListener = listener;
    }
    
    /**
     * start()
     * Start navigation process.
     * Will listen to location changes.
     * @param mode Starting point of the navigation (MODE_BEGINNING, MODE_END or nearest point otherwise).
     */
    public void start(int mode) {
        // mode takes effect only on the first good fix while no point is set; any value other than
        // MODE_BEGINNING or MODE_END selects the nearest point.
        this.mode = mode;
        LocationManager.addListener(this);
    }
    
    /**
     * stop()
     * Stop navigation process.
     * Will stop updating fields.
     * Will remove itself from the list of location listeners.
     */
    public void stop() {
        // The listener is removed before blanking so that a later fix does not refill the fields.
        LocationManager.removeListener(this);
        clearFields();
    }
    
    private RoutePoint getClosestPosition() {
        // The id from readLock must be handed back to readUnlock; the finally block releases it
        // even if the search throws.
        int id = routeToNavigate.readLock();
        try {
            Vector<RoutePoint> points = routeToNavigate.getRoutePoints();
            // Returns null without a fix or for an empty route.
            if (currentFix == null || points.isEmpty())
                return null;
            else
                return points.elementAt(GeodeticUtil.findClosestPosition(points, currentFix));
        } finally {
            routeToNavigate.readUnlock(id);
        }
    }
    
    private long getDistance() {
        if (currentFix != null && currentNavPoint != null) {
            return GeodeticUtil.getDistance(currentFix, currentNavPoint);
        } else {
            return 0;
        }
    }
    
    private int getBearing() {
        if (currentFix != null && currentNavPoint != null) {
            // Relative bearing: the course to the point minus the current heading.
            int heading = (int) GeodeticUtil.findTC(currentFix, currentNavPoint) - currentFix.getHeading();
            // Java % keeps the sign of the dividend, so 720 is added first. Course 10 and heading
            // 350 give -340+720=380, and 380%360=20. Course 350 and heading 10 give 340,
            // 1060%360=340, which becomes -20 below.
            heading = (heading + 720) % 360;
            // Folds 181..359 into -179..-1, so the result lies in -179..180.
            if (heading > 180)
                heading = heading - 360;
            return heading;
        } else {
            return -1;
        }
    }
    
    private String getDirection() {
        if (currentFix != null && currentNavPoint != null) {
            return GeodeticUtil.findDirectionString(currentFix, currentNavPoint);
        } else {
            return null;
        }
    }
    
    private long getDistToEnd() {
        // Measured from the target point, not from the position, using distances accumulated from
        // the first point. Forward, a last point at 5000 and a target at 1200 give 3800; backward,
        // the target's own 1200 remains.
        double ret = 0;
        if (navigateForward) {
            Vector<RoutePoint> points = routeToNavigate.getRoutePoints();
            RoutePoint last = points.isEmpty() ? null : points.lastElement();
            if (last != null && currentNavPoint != null) {
                ret = last.getDistanceToFirst() - currentNavPoint.getDistanceToFirst();
            }
        } else {
            if (currentNavPoint != null) {
                ret = currentNavPoint.getDistanceToFirst(); 
            }
        }
        
        // Fractions are truncated.
        return (long) ret;
    }
    
    /**
     * This method updates navigation fields.
     */
    public void updateFields() {
        UnitFormatter formatter = new UnitFormatter();
        
        TripFieldManager.getFieldById(TripFieldManager.DIST_NEXT_POINT_ID).setValue(formatter.getDistanceValue(getDistance()));
        TripFieldManager.getFieldById(TripFieldManager.DIST_TO_END_ID).setValue(formatter.getDistanceValue(getDistToEnd()));
        TripFieldManager.getFieldById(TripFieldManager.BEAR_NEXT_POINT_ID).setValue(String.valueOf(getBearing()));
        
        String string = getDirection();
        if (string != null) {
            TripFieldManager.getFieldById(TripFieldManager.DIR_NEXT_POINT_ID).setValue(string);
        }
        else {
            TripFieldManager.getFieldById(TripFieldManager.DIR_NEXT_POINT_ID).setValue(TripField.BLANK);
        }
        
        // Shows the total number of points in the route, not the number remaining.
        TripFieldManager.getFieldById(TripFieldManager.ROUTE_POINTS).setValue(Integer.toString(routeToNavigate.getRoutePoints().size()));
    }

    private void clearFields() {
        TripFieldManager.getFieldById(TripFieldManager.DIST_NEXT_POINT_ID).setValue(TripField.BLANK);
        TripFieldManager.getFieldById(TripFieldManager.DIST_TO_END_ID).setValue(TripField.BLANK);
        TripFieldManager.getFieldById(TripFieldManager.BEAR_NEXT_POINT_ID).setValue(TripField.BLANK);
        TripFieldManager.getFieldById(TripFieldManager.DIR_NEXT_POINT_ID).setValue(TripField.BLANK);
        TripFieldManager.getFieldById(TripFieldManager.ROUTE_POINTS).setValue(TripField.BLANK);
    }
    
    /**
     * This method sets the next point in the list to navigate.
     * The update broadcast carries no previously reached point.
     */
    public void moveToNext() {
        // Manual moves pass false, so the broadcast names only the next point.
        moveToNext(false);
    }
    
    /**
     * This method sets the previous point in the list to navigate.
     * The update broadcast carries no previously reached point.
     */
    
    public void moveToPrev() {
        // "Previous" is relative to the navigation direction, so backward navigation steps toward
        // the end of the route.
        if (navigateForward) {
            prev(false);
        } else {
            next(false);
        }
    }
    
    /**
     * This method returns true if prev point can be navigated.
     * In other words if the current navigated point is not the first one
     * in the navigation direction.
     * @return true if prev navigate point exists
     */
    public boolean canMoveToPrev() {
        if (currentNavPoint != null) {
            Vector<RoutePoint> points = routeToNavigate.getRoutePoints();

            // If the point has left the route, this check moves the navigator to the nearest point
            // as a side effect, including its broadcast and listener call.
            if (!points.contains(currentNavPoint)) {
                moveToClosestPoint();
                if (currentNavPoint == null) {
                    return false;
                }
            }

            int index = points.indexOf(currentNavPoint);

            if (navigateForward) {
                return index > 0;
            } else {
                return index < points.size() - 1;
            }
        }
        return false;
    }
    
    /**
     * This method returns true if next point can be navigated.
     * In other words if the current navigated point is not the last one
     * in the navigation direction.
     * @return true if next navigate point exists
     */
    public boolean canMoveToNext() {
        if (currentNavPoint != null) {
            Vector<RoutePoint> points = routeToNavigate.getRoutePoints();

            if (!points.contains(currentNavPoint)) {
                moveToClosestPoint();
                if (currentNavPoint == null) {
                    return false;
                }
            }

            int index = points.indexOf(currentNavPoint);

            if (navigateForward) {
                return index < points.size() - 1;
            } else {
                return index > 0;
            }
        }
        return false;
    }
    
    private void moveToNext(boolean notifyCurrentPointReached) {
        if (navigateForward) {
            next(notifyCurrentPointReached);
        } else {
            prev(notifyCurrentPointReached);
        }
    }
    
    private void next(boolean notifyCurrentPointReached) {
        if (currentNavPoint != null) {
            Vector<RoutePoint> points = routeToNavigate.getRoutePoints();
            int curPointIndex = points.indexOf(currentNavPoint);
            // -1 means the point was removed from the route; the navigator moves to the nearest
            // point instead of advancing.
            if (curPointIndex == -1) {
                moveToClosestPoint();
                return;
            }
            int newPointIndex = curPointIndex + 1;
            // Past the last point: with 3 points, index 2 gives 3 >= 3. currentNavPoint stays on
            // the final point, so the reached broadcast also names it as next, and
            // NAVIGATION_FINISH follows.
            if (newPointIndex >= points.size()) {
                // While this is set, positionChanged ignores fixes until a move method clears it.
                finished = true;
                if (notifyCurrentPointReached) {
                    onCurrentNavPointReached(currentNavPoint);
                } else {
                    onCurrentNavPointReached(null);
                }
                onFinishReached();
            } else {
                RoutePoint lastPoint = currentNavPoint;
                currentNavPoint = points.elementAt(newPointIndex);
                finished = false;
                if (notifyCurrentPointReached) {
                    onCurrentNavPointReached(lastPoint);
                } else {
                    onCurrentNavPointReached(null);
                }
            }
        }
    }
    
    private void prev(boolean notifyCurrentPointReached) {
        if (currentNavPoint != null) {
            Vector<RoutePoint> points = routeToNavigate.getRoutePoints();
            int curPointIndex = points.indexOf(currentNavPoint);
            if (curPointIndex == -1) {
                moveToClosestPoint();
                return;
            }
            int newPointIndex = curPointIndex - 1;
            // Mirror of next: stepping below index 0 finishes the route.
            if (newPointIndex < 0) {
                finished = true;
                if (notifyCurrentPointReached) {
                    onCurrentNavPointReached(currentNavPoint);
                } else {
                    onCurrentNavPointReached(null);
                }
                onFinishReached();
            } else {
                RoutePoint lastPoint = currentNavPoint;
                currentNavPoint = points.elementAt(newPointIndex);
                finished = false;
                if (notifyCurrentPointReached) {
                    onCurrentNavPointReached(lastPoint);
                } else {
                    onCurrentNavPointReached(null);
                }
            }
        }
    }
    
    /**
     * This method returns currently navigated point.
     */
    public RoutePoint getCurrentlyNavigatedPoint() {
        return currentNavPoint;
    }
    
    /**
     * @return whether currently navigated point is set (not null)
     */
    public boolean isCurrentlyNavigatedPointSet() {
        return currentNavPoint != null;
    }
    
    /**
     * Get currently navigating route
     */
    public Route getRoute() {
       return routeToNavigate; 
    }
    
    /**
     * This method sets nearest point as a current navigated point.
     */
    public void moveToClosestPoint() {
        RoutePoint lastPoint = currentNavPoint;
        // Without a fix or with an empty route, this clears the current point and sends nothing.
        currentNavPoint = getClosestPosition();
        if (currentNavPoint != null) {
            finished = false;
            
            Intent synIntent = new Intent("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
            synIntent.putExtra("extra_next_point_label", currentNavPoint.getName());
            synIntent.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_ROUTE");
            synIntent.putExtra("extra_next_point_lat", currentNavPoint.getLatitude());
            synIntent.putExtra("extra_next_point_lon", currentNavPoint.getLongitude());
            
            // Broadcast even when the nearest point is the one already navigated; only the
            // listener is limited to real changes.
            appContext.sendOrderedBroadcast(synIntent, null);
            
            // Compared by identity, not with equals.
            if (lastPoint != currentNavPoint && stateChangeListener != null) {
                stateChangeListener.onCurrentlyNavigatedPointChanged(lastPoint, currentNavPoint);
            }
        }
    }
    
    /**
     * This method sets first point as a current navigated point.
     */
    public void moveToBeginning() {
        if (!routeToNavigate.getRoutePoints().isEmpty()) {
            RoutePoint lastPoint = currentNavPoint;
            currentNavPoint = routeToNavigate.getRoutePoints().firstElement();
            finished = false;
            
            Intent synIntent = new Intent("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
            synIntent.putExtra("extra_next_point_label", currentNavPoint.getName());
            synIntent.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_ROUTE");
            synIntent.putExtra("extra_next_point_lat", currentNavPoint.getLatitude());
            synIntent.putExtra("extra_next_point_lon", currentNavPoint.getLongitude());
            
            appContext.sendOrderedBroadcast(synIntent, null);
            
            if (lastPoint != currentNavPoint && stateChangeListener != null) {
                stateChangeListener.onCurrentlyNavigatedPointChanged(lastPoint, currentNavPoint);
            }
        }
    }
    
    /**
     * This method sets last point as a current navigated point.
     */
    public void moveToEnd() {
        if (!routeToNavigate.getRoutePoints().isEmpty()) {
            RoutePoint lastPoint = currentNavPoint;
            currentNavPoint = routeToNavigate.getRoutePoints().lastElement();
            finished = false;
            
            Intent synIntent = new Intent("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
            synIntent.putExtra("extra_next_point_label", currentNavPoint.getName());
            synIntent.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_ROUTE");
            synIntent.putExtra("extra_next_point_lat", currentNavPoint.getLatitude());
            synIntent.putExtra("extra_next_point_lon", currentNavPoint.getLongitude());
            
            appContext.sendOrderedBroadcast(synIntent, null);
            
            if (lastPoint != currentNavPoint && stateChangeListener != null) {
                stateChangeListener.onCurrentlyNavigatedPointChanged(lastPoint, currentNavPoint);
            }
        }
    }
    
    private void onCurrentNavPointReached(RoutePoint previous) {
        
        Intent synIntent = new Intent("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
        synIntent.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_ROUTE");
        
        if (previous != null) {
            synIntent.putExtra("extra_previous_point_label", previous.getName());
            synIntent.putExtra("extra_previous_point_lat", previous.getLatitude());
            synIntent.putExtra("extra_previous_point_lon", previous.getLongitude());
        }
        
        // currentNavPoint is never null here, because next and prev check it before calling.
        synIntent.putExtra("extra_next_point_label", currentNavPoint.getName());
        synIntent.putExtra("extra_next_point_lat", currentNavPoint.getLatitude());
        synIntent.putExtra("extra_next_point_lon", currentNavPoint.getLongitude());
        
        appContext.sendOrderedBroadcast(synIntent, null);
    }
    
    private void onFinishReached() {
        Intent synIntent = new Intent("com.welvavex.mobile.android.NAVIGATION_FINISH");
        
        appContext.sendOrderedBroadcast(synIntent, null);
    }
    
    /**
     * This method is called when position is changed.
     * @param fix New location fix.
     */
    public void positionChanged(GpsFixData fix) {
        // A finished route or a bad fix leaves the fields untouched.
        if (!finished && fix != null && !fix.equals(GpsFixData.BAD_FIX)){
            currentFix = fix;
            // The starting point is chosen on the first good fix, since finding the nearest point
            // needs a position.
            if (currentNavPoint == null) {
                if (mode == MODE_BEGINNING) {
                    moveToBeginning();
                } else if (mode == MODE_END) {
                    moveToEnd();
                } else {
                    moveToClosestPoint();
                }
            } else {
                double distance = GeodeticUtil.getDistance(fix, currentNavPoint);
                // No hysteresis: each good fix inside the radius advances exactly one point, so
                // closely spaced points are passed one per fix.
                if (distance < ConfigurationManager.arrivalRadius.getDouble()) {
                    // The tone plays before advancing, once for each point reached.
                    SoundGenerator.playLapTone();
                    moveToNext(true);
                }
            } 
            
            updateFields();
        }
    }
    
    /**
     * Does nothing
     */
    public void gpsStatusChange(int status, long noSatellites) {
    }
    
}
