package com.welvavex.util.platlib;

/**
 * LookupPointListResult holds the result of a lookup of points in a given quadkey, and
 * the value to pass to `nextQuadLevelAfter()` to walk the tree.
 */
public class LookupPointListResult {
    /**
     * Instances come from the native lookup and are passed back as they are to walk the next
     * level.
     */
    public long firstMarkerReference;
    public long nextZoomLevelReference;
    public int numberOfMarkers;
    public int level;
}
