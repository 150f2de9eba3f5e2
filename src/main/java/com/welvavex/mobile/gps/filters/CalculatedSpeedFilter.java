/*
 * Fills in speed when a fix has none or a non-positive one, or always when filterOnly is true. It
 * divides the distance to a buffered fix by the time between them, using a fix between 5 and 7
 * seconds older (up to 16 seconds when the repeated-point filter is enabled). The speed is written
 * into the incoming fix itself. When no buffered fix falls in the window but none is too old
 * either, FIX_NOT_UPDATED is returned. The first three fixes after construction are not buffered.
 */
package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;

import java.util.Vector;

public class CalculatedSpeedFilter implements GpsFixFilter {

    private static int MAX_BUFFER_SIZE = 50;

    private Vector buffer;
    /**
     * Bounds of the age window in milliseconds for the reference fix.
     */
    private long timeIntervalMin = 5000;
    private long timeIntervalMax = 7000;
    /**
     * Counts down only from construction; reset does not restore it.
     */
    private int pointsSkipped = 3;
    private boolean usesSystemTimeOnly = false;
    private boolean filterOnly;

    public CalculatedSpeedFilter(boolean filterOnly) {
        this.filterOnly = filterOnly;

        if(ConfigurationManager.Filters.repeatedPointFilter.get()) {
            timeIntervalMax = 16000;
        }

        reset();
    }

    @Override
    public GpsFixData getFilteredFix(GpsFixData position) {
        GpsFixData oldPosition = null;
        boolean outOfBounds = false;
        boolean fixNotUpdated = false;
        long bufferedTimeInMs = 0;
        double speed = 0;

        if(!position.hasSpeed() || position.getSpeed() <= 0 || filterOnly) {
            // Recalculate speed if the fix has no positive speed or the filter always recalculates
            int newestIndex = buffer.size() - 1;
            // Walks from newest to oldest, so ages grow as the loop goes on. Fixes younger than
            // the window are skipped, the first one inside it is used, and the first one older
            // than the window ends the search.
            for (int curIndex = newestIndex; curIndex >= 0; curIndex--) {
                GpsFixData curPoint = (GpsFixData)buffer.elementAt(curIndex);

                long curTimeIntervalMs;
                if(!usesSystemTimeOnly) {
                    curTimeIntervalMs = position.getTimestamp() - curPoint.getTimestamp();
                }
                else {
                    curTimeIntervalMs = position.getSystemTimestamp() - curPoint.getSystemTimestamp();
                }

                if ((curTimeIntervalMs >= timeIntervalMin) && (curTimeIntervalMs <= timeIntervalMax)) {
                    oldPosition = (GpsFixData)buffer.elementAt(curIndex);
                    bufferedTimeInMs = curTimeIntervalMs;
                    break;
                }
                else if(curTimeIntervalMs > timeIntervalMax) {
                    // older points are out of range too
                    outOfBounds = true;
                    break;
                }
            }

            if(oldPosition != null) {
                // Drops everything older than the reference so the next search starts there.
                while(buffer.elementAt(0)!= oldPosition){
                    buffer.removeElement(buffer.elementAt(0));
                }

                if(bufferedTimeInMs != 0) {
                    double distance = (double)GeodeticUtil.getDistance(oldPosition, position);
                    double hours = (double)bufferedTimeInMs / (1000 * 3600); // convert to hours
                    double km = distance / 1000;
                    // For example, 20 over 5000 ms gives 0.02 km / (5000/3600000 h) = 14.4 km/h.
                    speed = km/hours;
                    if (speed<0)
                    	speed = 0;
                }

                position.setSpeed(speed); // set the speed. If it was already set it will be overridden
            }
            else if (!outOfBounds){
                // Reached when the buffer holds only fixes younger than timeIntervalMin, for
                // example just after startup.
                fixNotUpdated = true;
            }
        }

        if(pointsSkipped != 0) {
            pointsSkipped--;
        }
        else {
            while (buffer.size() >= MAX_BUFFER_SIZE) {
                buffer.removeElementAt(0);
            }

            buffer.addElement(position);
        }

        if(fixNotUpdated) {
            return GpsFixData.FIX_NOT_UPDATED;
        }

        return position;
    }

    @Override
    public void reset() {
        buffer = new Vector();
    }
}
