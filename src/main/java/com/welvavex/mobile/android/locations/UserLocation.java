/*
 * Holds a named place with latitude, longitude, a time zone name and an optional type; an id of 0,
 * the default, marks it as the current location.
 */
package com.welvavex.mobile.android.locations;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;

/**
 * Fields are set through constructors; only id and timeZoneName have setters.
 */
public class UserLocation {
    private long id;
    private String name;
    private double latitude;
    private double longitude;
    private String timeZoneName;
    private String type;

    public UserLocation() {}

    /**
     * Constructors chain from most to fewest arguments; the ones without an id leave it 0, so
     * isCurrentLocation returns true for them.
     */
    public UserLocation(long id, String name, double latitude, double longitude, String timeZoneName, String type){
        this(id, name, latitude, longitude, timeZoneName);
        this.type = type;
    }

    public UserLocation(long id, String name, double latitude, double longitude, String timeZoneName){
        this(name, latitude, longitude, timeZoneName);
        this.id = id;
    }

    public UserLocation(String name, double latitude, double longitude, String timeZoneName){
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timeZoneName = timeZoneName;
    }

    public String getType() {
        return type;
    }

    public boolean isCurrentLocation(){
        return id == 0;
    }

    public void setId(long id){
        this.id = id;
    }

    public long getId(){
        return id;
    }

    public String getName(){
        return name;
    }

    /**
     * Builds a new coordinate on every call from the stored latitude and longitude.
     */
    public GeodeticCoordinate getLocation(){
        return new GeodeticCoordinate(getLatitude(), getLongitude());
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTimeZoneName(){
        return timeZoneName;
    }

    public void setTimeZoneName(String timeZoneName){
        this.timeZoneName = timeZoneName;
    }
}
