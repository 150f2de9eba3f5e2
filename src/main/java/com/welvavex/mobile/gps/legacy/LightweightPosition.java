/*
 * Holds one mutable position fix: latitude and longitude as whole-number longs, plus altitude,
 * timestamp, speed, travel direction and satellite count, with flags telling which values were
 * set. Constructors set those flags alongside the values they fill, and afterward only speed and
 * travel direction can change. GeoFunctions.findPointAtDistance builds instances through the
 * two-argument constructor from values passed through ConvertUtil.degMinSecToCrazyNum.
 */
package com.welvavex.mobile.gps.legacy;

/**
 * A lightweight position class to swap around and use as necessary
 */
public class LightweightPosition {

    private long timestamp;
    private boolean hasTimeStamp;
    private long latitude;
    private long longitude;
    private boolean hasLatLon;
    private float altitude;
    private boolean hasAltitude;
    private long speed;
    private int travelDirection;
    private int numberOfSatsUsed;


    /**
     * Lightweight position class
     */
    public LightweightPosition(long timestamp, boolean hasTimeStamp, long xd, long yd, boolean hasLatLon, float altitude, boolean hasAltitude, long speed, int travelDirection, int numberOfSatsUsed) {
        this.timestamp = timestamp;
        this.hasTimeStamp = hasTimeStamp;
        // The xd parameter becomes latitude and yd becomes longitude, as in the other
        // constructors.
        this.longitude = yd;
        this.latitude = xd;
        this.hasLatLon = hasLatLon;
        this.altitude = altitude;
        this.hasAltitude = hasAltitude;
        this.speed = speed;
        this.travelDirection = travelDirection;
        this.numberOfSatsUsed = numberOfSatsUsed;
    }

    public LightweightPosition(long xd, long yd) {
        hasLatLon = true;
        latitude = xd;
        longitude = yd;
    }

    public LightweightPosition(long xd, long yd, float altitude) {
        hasLatLon = true;
        hasAltitude = true;
        latitude = xd;
        longitude = yd;
        this.altitude = altitude;
    }

    /**
     * Leaves every flag false and every value zero, so callers should check the has-flags before
     * trusting values.
     */
    public LightweightPosition() {
    }

    public long getLatitude() {
        return latitude;
    }

    public long getLongitude() {
        return longitude;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean hasLatLon() {
        return hasLatLon;
    }

    public int getNumberOfSatsUsed() {
        return numberOfSatsUsed;
    }

    public float getAltitude() {
        return altitude;
    }

    public long getSpeed() {
        return speed;
    }

    public int getTravelDirection() {
        return travelDirection;
    }

    public boolean hasAltitude() {
        return hasAltitude;
    }

    public boolean hasTimeStamp() {
        return hasTimeStamp;
    }

    /**
     * Zero or negative speed counts as not moving.
     */
    public boolean isMoving() {
        return speed > 0;
    }

    public void setTravelDirection(int direction) {
        travelDirection = direction;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

}
