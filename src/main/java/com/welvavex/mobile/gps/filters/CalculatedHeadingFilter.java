/*
 * Replaces each fix's heading with the bearing to it from an earlier fix at least meterThreshold
 * (4) away. This gives a heading that jitter cannot swing while standing still. Fixes are kept in
 * a buffer capped at 50 and trimmed so that it starts at the last reference point. When no
 * buffered fix is far enough away, the previous heading is reused. Every returned copy is flagged
 * as having a heading.
 */
package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.legacy.GeoFunctions;

import java.util.Vector;

public class CalculatedHeadingFilter implements GpsFixFilter {
    private static int MAX_BUFFER_SIZE = 50;

    /**
     * Survives reset, so the first fixes after a reset repeat the heading from before it.
     */
    int lastHeading = 0;
    int meterThreshold = 4;
    
    private Vector buffer = new Vector();

    @Override
    public GpsFixData getFilteredFix(GpsFixData position) {
        GpsFixData oldPosition = null;
        int newestIndex = buffer.size() - 1;
        // Scans from newest to oldest, so the reference is the most recent fix that is far enough
        // away, which keeps the bearing local.
        for (int curIndex = newestIndex; curIndex >= 0; curIndex--) {
            GpsFixData curPoint = (GpsFixData)buffer.elementAt(curIndex);
            if (GeodeticUtil.getDistance(curPoint, position) >= meterThreshold) {
                oldPosition = (GpsFixData)buffer.elementAt(curIndex);
                break;
            }
        }

        if (oldPosition != null) {
            // drop the points older than the reference point
            while(buffer.elementAt(0)!= oldPosition){
                buffer.removeElement(buffer.elementAt(0));
            }
            int newHeading = (int)GeoFunctions.findTc(oldPosition.getLatitude(), oldPosition.getLongitude(), position.getLatitude(), position.getLongitude());
            // Maps any result from -720 upward into 0..359; for example, -90 becomes (630 % 360) =
            // 270.
            newHeading = (newHeading + 720) % 360;
            lastHeading = newHeading;
        }

        // Makes room before adding, so the buffer never exceeds MAX_BUFFER_SIZE entries.
        while(buffer.size() >= MAX_BUFFER_SIZE) {
            buffer.removeElementAt(0);
        }

        buffer.addElement(position);
        return GpsFixData.create(position.getLatitude(),
                                 position.getLongitude(),
                                 position.getAltitude(),
                                 position.getLatLonAccuracy(),
                                 position.getAltitudeAccuracy(),
                                 position.getSpeedAccuracy(),
                                 position.getSatCount(),

                                 position.getSpeed(),
                                 lastHeading,
                                 position.getTimestamp(),
                                 position.getQuality(),

                                 position.hasSpeed(),
                                 position.hasSatCount(),
                                 position.hasAltitudeAccuracy(),
                                 position.hasLatLonAccuracy(),
                                 true,
                                 
                                 position.getSystemTimestamp());
    }

    @Override
    public void reset() {
        buffer = new Vector();
    }
}
