package com.welvavex.util.platlib;

/**
 * NameValueMarkerAttributes holds a "flat" object decomposition of any marker
 */
public class NameValueMarkerAttributes {
    /**
     * Filled by the native unpack call. nextMarkerRef is then set from that call's return value.
     */
    public double lat;
    public double lon;
    public String title;
    public int markerImageIdx;
    public long markerRef;
    public long nextMarkerRef; ///< reference of the following marker
}
