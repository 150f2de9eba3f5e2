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
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.util.SoundGenerator;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.Vector;

/**
 * Implementation of track navigator class. Track navigation can be done forwards
 * or backwards. When below conditions are met we trigger jumping to the next
 * point that we can navigate to: It is possible to arrive at a nearest point at
 * given time, working forward or reverse through track It is possible to arrive
 * to/from a known point along the track (begin/end/nearest) to any other point
 * along the track
 */
public class TrackNavigator implements LocationListener {

    // move to start of track
    public static final int MODE_BEGINNING = 1;

    // move to end of track
    public static final int MODE_END = 2;

    // move to nearest point on track
    public static final int MODE_NEAREST = 3;

    // track we use to navigate on
    private Track trackToNavigate;

    // context informations
    private Context appContext;

    // is this navigation finished? finished == true if there is no further
    // point to navigate to
    private volatile boolean finished = false;

    // point to which we are currently navigating
    private GpsPosition currentNavPoint;

    // last position form gps
    private GpsFixData currentFix;

    // run track from beginning to end?
    private boolean navigateForward = true;

    /**
     * -1 means no mode was given, which positionChanged treats as nearest.
     */
    private int mode = -1;

    public TrackNavigator(Context appContext, Track trackToNavigate,
            boolean navigateForward) {
        this.trackToNavigate = trackToNavigate;
        this.navigateForward = navigateForward;
        this.appContext = appContext;
    }

    /**
     * Start navigation, we go from the nearest point
     */
    public void start() {
        // The mode is left unchanged, so with the default -1 the first fix selects the closest
        // point.
        LocationManager.addListener(this);
    }

    /**
     * Start navigation, we go to point connected with given {@code mode}
     */
    public void start(int mode) {
        this.mode = mode;
        LocationManager.addListener(this);
    }

    /**
     * Stop the navigation
     */
    public void stop() {
        LocationManager.removeListener(this);
        // Fields are blanked so that the last navigation values do not stay on display after
        // stopping.
        clearFields();
    }

    /**
     * Gets the nearest available nav point of the track to the current fix
     * 
     * @return nearest GpsPosition on the track
     */
    private GpsPosition getClosestPosition() {
        Vector<GpsPosition> positions = trackToNavigate.getAvailableNavPoints();
        // Returns null when there is no fix yet or no available nav point.
        if (currentFix == null || positions.size() == 0) {
            return null;
        }
        Vector<GpsFixData> fixDataTrack = new Vector<GpsFixData>();
        for (int i = 0; i < positions.size(); ++i) {
            fixDataTrack.addElement(positions.elementAt(i)
                    .getGpsFixData());
        }
        // The fix list is built in the same order as positions, so the index returned for the
        // fixes also indexes positions.
        return positions.elementAt(GeodeticUtil.findClosestPosition(
                fixDataTrack, currentFix));
    }

    /**
     * Calculates distance to navigation point
     * 
     * @return distance to navigation point in [m]
     */
    private long getDistance() {
        if (currentFix != null && currentNavPoint != null) {
            return GeodeticUtil.getDistance(currentFix, currentNavPoint
                    .getGpsFixData());
        }
        return 0;
    }

    /**
     * Calculates bearing to the navigation point relative to the current heading
     * 
     * @return bearing to the navigation point in degrees
     */
    private int getBearing() {
        if (currentFix != null && currentNavPoint != null) {
            double td = GeodeticUtil.findTC(currentFix, currentNavPoint
                    .getGpsFixData());

            // The offset keeps the sum non-negative before the modulo, because Java's % keeps the
            // sign of the left operand. Example: true course 10, heading 350 gives -340, then 380
            // % 360 = 20; true course 350, heading 10 gives 340, which is folded to -20 below.
            int course = (int) td - currentFix.getHeading();
            course = (course + 720) % 360; // normalize now heading from 0-360
            if (course > 180) // turn to range <180 ; 180>
            {
                course -= 360; // if outside range, recalc course
            }

            return course;
        }
        // Returned when there is no fix or no current point.
        return -1;
    }

    /**
     * Gets direction to the nearest point
     * 
     * @return direction to nearest point as a string
     */
    private String getDirection() {
        if (currentFix != null && currentNavPoint != null) {
            return GeodeticUtil.findDirectionString(currentFix,
                    currentNavPoint.getGpsFixData());
        }
        return null;
    }

    /**
     * Calculates distance to the end of the track
     * 
     * @return distance to the end of the track in [m]
     */
    private long getDistToEnd() {
        // if we run the track to the end forward
        if (navigateForward) {
            // Vector.lastElement throws on an empty vector, so it is only called when the
            // available nav points are not empty.
            Vector<GpsPosition> navPoints = trackToNavigate.getAvailableNavPoints();
            GpsPosition lastPosition = navPoints.isEmpty() ? null : navPoints
                    .lastElement();
            if (lastPosition != null && currentNavPoint != null) {
                // Remaining distance is the difference of the two getDistance values. Example:
                // last point 5200, current 1800 gives 3400 m.
                return (long) (lastPosition.getDistance() - currentNavPoint
                        .getDistance());
            }
            return 0;
        }

        // else reverse navigation to start
        if (currentNavPoint == null) {
            return 0;
        }
        // In reverse, the current point's own getDistance value is used as the remaining distance.
        return (long) currentNavPoint.getDistance();
    }

    /**
     * Updates TripFields with navigation informations
     */
    public void updateFields() {
        UnitFormatter formatter = new UnitFormatter();
        TripFieldManager.getFieldById(TripFieldManager.DIST_NEXT_POINT_ID)
                .setValue(formatter.getDistanceValue(getDistance()));

        TripFieldManager.getFieldById(TripFieldManager.DIST_TO_END_ID)
                .setValue(formatter.getDistanceValue(getDistToEnd()));

        TripFieldManager.getFieldById(TripFieldManager.BEAR_NEXT_POINT_ID).setValue(
                String.valueOf(getBearing()));

        String direction = getDirection();
        // A missing direction is shown as a blank rather than a null value.
        if (direction != null) {
            TripFieldManager.getFieldById(TripFieldManager.DIR_NEXT_POINT_ID)
                    .setValue(direction);
        } else {
            TripFieldManager.getFieldById(TripFieldManager.DIR_NEXT_POINT_ID)
                    .setValue(TripField.BLANK);
        }
    }

    /**
     * Clears all the TripFields
     */
    private void clearFields() {
        TripFieldManager.getFieldById(TripFieldManager.DIST_NEXT_POINT_ID)
                .setValue(TripField.BLANK);

        TripFieldManager.getFieldById(TripFieldManager.DIST_TO_END_ID).setValue(
                TripField.BLANK);

        TripFieldManager.getFieldById(TripFieldManager.BEAR_NEXT_POINT_ID)
                .setValue(TripField.BLANK);

        TripFieldManager.getFieldById(TripFieldManager.DIR_NEXT_POINT_ID)
                .setValue(TripField.BLANK);
    }

    /**
     * Move to next point on track
     */
    public void moveToNext() {
        // Manual skips pass false, so the broadcast carries no previous point.
        moveToNext(false);
    }

    /**
     * Move to previous point on track
     */
    public void moveToPrev() {
        // In reverse navigation, previous means a higher index, which next() handles.
        if (navigateForward) {
            prev(false);
        } else {
            next(false);
        }
    }

    /**
     * Check if can move to previous point on track
     * 
     * @return True if can move
     */
    public boolean canMoveToPrev() {
        if (currentNavPoint != null) {
            Vector<GpsPosition> positions = trackToNavigate
                    .getAvailableNavPoints();

            if (!positions.contains(currentNavPoint)) {
                // This call may replace currentNavPoint and send a broadcast as a side effect of
                // the check.
                moveToClosestPoint(); // try move to nearest point

                if (currentNavPoint == null) {
                    return false;
                }
            }

            int index = positions.indexOf(currentNavPoint);

            if (navigateForward) { // run track from start to end
                if (index > 0) {
                    return true;
                }
            } else {
                if (index < (positions.size() - 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if can move to next point on track
     * 
     * @return True if can move
     */
    public boolean canMoveToNext() {
        if (currentNavPoint != null) {
            Vector<GpsPosition> positions = trackToNavigate
                    .getAvailableNavPoints();

            if (!positions.contains(currentNavPoint)) {
                // Like canMoveToPrev, this may replace currentNavPoint and broadcast.
                moveToClosestPoint(); // try move to nearest point

                if (currentNavPoint == null) {
                    return false;
                }
            }

            int index = positions.indexOf(currentNavPoint);

            if (navigateForward) { // run track from start to end
                if (index < (positions.size() - 1)) {
                    return true;
                }
            } else {
                if (index > 0) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Check mode of navigation ond move to next point with given condition
     * 
     * @param withPrevious whether the reached point is reported as previous point
     */
    private void moveToNext(boolean withPrevious) {
        if (navigateForward) { // run track from start to end
            next(withPrevious);
        } else {
            prev(withPrevious);
        }
    }
    
    /**
     * Move to next point with given condition
     * 
     * @param withPrevious whether the reached point is reported as previous point
     */
    private void next(boolean withPrevious) {
        if (currentNavPoint != null) {
            Vector<GpsPosition> positions = trackToNavigate
                    .getAvailableNavPoints();
            int index = positions.indexOf(currentNavPoint);

            // The point is no longer an available nav point. We re-snap to the closest one instead
            // of advancing from a stale index.
            if (index == -1) { // we are not on the list of navigable nav points
                moveToClosestPoint(); // try move to nearest point
                return;
            }
            ++index; // always move from start to end when using next()
            if (index >= positions.size()) { // we're going out of bounds
                // Even at the end, a reached broadcast goes out first, still naming the unchanged
                // current point as next, followed by the finish broadcast.
                finished = true; // nowhere to go anymore

                if (withPrevious) {
                    onCurrentNavPointReached(currentNavPoint);
                } else {
                    onCurrentNavPointReached(null);
                }

                onFinishReached(); // and this is it
            } else {
                GpsPosition oldNavPoint = currentNavPoint;
                currentNavPoint = positions.elementAt(index);
                // Moving to a valid point always re-arms navigation, even if it had finished.
                finished = false;
                if (withPrevious) {
                    onCurrentNavPointReached(oldNavPoint);
                } else {
                    onCurrentNavPointReached(null);
                }
            }
        }
    }
    
    /**
     * Move to previous point with given condition
     * 
     * @param withPrevious whether the reached point is reported as previous point
     */
    private void prev(boolean withPrevious) {
        if (currentNavPoint != null) {
            Vector<GpsPosition> positions = trackToNavigate
                    .getAvailableNavPoints();
            int index = positions.indexOf(currentNavPoint);
            // Same re-snap rule as in next().
            if (index == -1) { // we are not on the list of navigable nav points
                moveToClosestPoint(); // try move to nearest point
                return;
            }

            --index; // always move from end to start when using prev()
            if (index < 0) { // we're going out of bounds
                // Mirrors next(): the reached broadcast goes out before the finish broadcast.
                finished = true; // nowhere to go anymore

                if (withPrevious) {
                    onCurrentNavPointReached(currentNavPoint);
                } else {
                    onCurrentNavPointReached(null);
                }

                onFinishReached(); // and this is it
            } else {
                GpsPosition oldNavPoint = currentNavPoint;
                currentNavPoint = positions.elementAt(index);
                finished = false;

                if (withPrevious) {
                    onCurrentNavPointReached(oldNavPoint);
                } else {
                    onCurrentNavPointReached(null);
                }
            }
        }
    }

    /**
     * Gets currently navigated nav point
     * 
     * @return Point thats being currently navigated to
     */
    public GpsPosition getCurrentlyNavigatedPoint() {
        return this.currentNavPoint;
    }

    /**
     * Move to nearest point on track
     */
    public void moveToClosestPoint() {
        // A null result leaves no current point and sends nothing. positionChanged will try again
        // on the next fix.
        currentNavPoint = getClosestPosition();

        if (currentNavPoint != null) {
            // Finding a point re-arms navigation so that positionChanged stops ignoring fixes.
            finished = false;
            Intent intent = new Intent(
                    "com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
            intent.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_TRACK");
            intent.putExtra("extra_next_point_label", currentNavPoint
                    .getNavLabel());
            intent.putExtra("extra_next_point_action", currentNavPoint
                    .getNavAction());
            intent.putExtra("extra_next_point_lat", currentNavPoint
                    .getGpsFixData().getLatitude());
            intent.putExtra("extra_next_point_lon", currentNavPoint
                    .getGpsFixData().getLongitude());
            // A null permission means receivers need no permission to get this broadcast.
            appContext.sendOrderedBroadcast(intent, null);
        }
    }

    /**
     * Move to beginning of the track
     */
    public void moveToBeginning() {
        if (!trackToNavigate.getPositions().isEmpty()) {
            // This uses the full position list rather than the available nav points. If this point
            // is not available, the next step re-snaps to the closest point. No action extra is
            // sent here.
            currentNavPoint = trackToNavigate.getPositions().firstElement();
            finished = false;
            Intent intent = new Intent(
                    "com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
            intent.putExtra("extra_next_point_label", currentNavPoint
                    .getNavLabel());
            intent.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_TRACK");
            intent.putExtra("extra_next_point_lat", currentNavPoint
                    .getGpsFixData().getLatitude());
            intent.putExtra("extra_next_point_lon", currentNavPoint
                    .getGpsFixData().getLongitude());
            appContext.sendOrderedBroadcast(intent, null);
        }
    }

    /**
     * Move to end of the track
     */
    public void moveToEnd() {
        if (!trackToNavigate.getPositions().isEmpty()) {
            // Same rule as moveToBeginning, taking the last position instead.
            currentNavPoint = trackToNavigate.getPositions().lastElement();
            finished = false;
            Intent intent = new Intent(
                    "com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
            intent.putExtra("extra_next_point_label", currentNavPoint
                    .getNavLabel());
            intent.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_TRACK");
            intent.putExtra("extra_next_point_lat", currentNavPoint
                    .getGpsFixData().getLatitude());
            intent.putExtra("extra_next_point_lon", currentNavPoint
                    .getGpsFixData().getLongitude());
            appContext.sendOrderedBroadcast(intent, null);
        }
    }

    /**
     * Broadcasts that the current nav point is reached
     * 
     * @param previousPoint the point just reached, or null
     */
    private void onCurrentNavPointReached(GpsPosition previousPoint) {
        Intent intent = new Intent(
                "com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
        intent.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_TRACK");
        if (previousPoint != null) {
            intent.putExtra("extra_previous_point_label", previousPoint
                    .getNavLabel());
            intent.putExtra("extra_previous_point_action", previousPoint
                    .getNavAction());
            intent.putExtra("extra_previous_point_lat", previousPoint
                    .getGpsFixData().getLatitude());
            intent.putExtra("extra_previous_point_lon", previousPoint
                    .getGpsFixData().getLongitude());
        }
        // currentNavPoint must be non-null here. Every caller only reaches this with a current
        // point set.
        intent.putExtra("extra_next_point_label", currentNavPoint.getNavLabel());
        intent.putExtra("extra_next_point_action", currentNavPoint
                .getNavAction());
        intent.putExtra("extra_next_point_lat", currentNavPoint.getGpsFixData()
                .getLatitude());
        intent.putExtra("extra_next_point_lon", currentNavPoint.getGpsFixData()
                .getLongitude());
        appContext.sendOrderedBroadcast(intent, null);
    }

    /**
     * Broadcasts that navigation is finished
     */
    private void onFinishReached() {
        Intent intent = new Intent(
                "com.welvavex.mobile.android.NAVIGATION_FINISH");
        appContext.sendOrderedBroadcast(intent, null);
    }

    @Override
    public void positionChanged(GpsFixData fix) {
        // Once the end of the track has been reached, further fixes are ignored and the fields are
        // not updated until one of the moveTo methods clears this flag.
        if (finished) {
            return;
        }
        // Bad fixes are dropped before being stored, so currentFix always holds the last usable
        // fix.
        if (fix == null || fix.equals(GpsFixData.BAD_FIX)) {
            return;
        }
        currentFix = fix;

        // The first usable fix picks the starting point. Any mode other than MODE_BEGINNING or
        // MODE_END, including the default -1, snaps to the closest point.
        if (currentNavPoint == null) {
            if (mode == MODE_BEGINNING) {
                moveToBeginning();
            } else if (mode == MODE_END) {
                moveToEnd();
            } else {
                moveToClosestPoint();
            }
        } else {
            double distance = GeodeticUtil.getDistance(fix, currentNavPoint
                    .getGpsFixData());

            // Inside the arrival radius the point counts as reached. We advance with withPrevious
            // set, so the broadcast names the point just reached.
            if (distance < ConfigurationManager.arrivalRadius.getDouble()) {
                SoundGenerator.playLapTone();
                moveToNext(true);
            }
        }

        updateFields();
    }

    @Override
    public void gpsStatusChange(int status, long timestamp) {
        // status changes are ignored
    }
}
