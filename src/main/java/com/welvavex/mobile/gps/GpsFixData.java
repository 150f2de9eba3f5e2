package com.welvavex.mobile.gps;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.legacy.LightweightPosition;

/**
 * Class that provides all the data for a location fix. Some additional helper
 * methods are provided for display. Subclasses of this class will make methods
 * to modify values of this fix.
 * 
 */
public class GpsFixData extends GeodeticCoordinate {

    /** The Radius of the earth in meters */
    public static final int RADIUS_EARTH_METERS = 6378137;

    /** The default minimum number of meters for accuracy */
    public static final int MIN_ACCURACY = 45;

    /** Just a constant for conversions */
    public static final float DEG2RAD = 0.017453292F;

    /** Mode is not available or has not been yet set */
    protected boolean modeAvailable = false;

    /** Contains the operating mode of the reciever. **/
    protected long mode;

    /**
     * The accuracy of the latitude and the longitude. By default it is 0 until
     * it is set.
     */
    protected int latLonAccuracy = 0;

    /**
     * The accuracy of the altitude. By default it is 0 until it is set.
     */
    protected int altitudeAccuracy = 0;

    /**
     * The accuracy of the speed. By default it is 0 until it is set.
     */
    protected int speedAccuracy = 0;

    /**
     * The number of satellites. By default it is 0 until it is set.
     */
    protected int satCount = 0;

    /**
     * The speed of the vehicle. A negative value means no speed is available.
     */
    protected double speed = -1.0;

    /**
     * The heading associated with the position, expressed in Degrees. In a flat
     * plane, 0 is up (North). Defaults to 0.
     */
    protected int heading = 0;

    /** A general measurement of the quality of the fix. */
    protected short quality = 0;

    /**
     * @return the providerName
     */
    public String getProviderName() {
        return providerName;
    }

    /**
     * @param providerName
     *            the providerName to set
     */
    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    /**
     * Set only through setProviderName; neither the factory methods nor clone fill it, so it is
     * null until set.
     */
    private String providerName;

    /** Millisecond timestamp of when the fix was received */
    protected long timestamp = 0;

    /**
     * Flags indicating if the fix includes the following pieces of
     * information:
     * 
     * <ul>
     * <li>Satellite Count
     * <li>Altitude Accuracy
     * <li>Bearing
     * <li>Lat/Lon Accuracy
     * <li>Speed
     * </ul>
     */
    protected boolean hasSatCount = false;
    /**
     * Each flag is set only by the factory methods, clone or setAccuracy. The matching value field
     * is not cleared when its flag is false, so check the flag before reading the value.
     */
    protected boolean hasAltitudeAccuracy = false;
    protected boolean hasBearing = false;
    protected boolean hasLatLonAccuracy = false;
    protected boolean hasSpeed = false;

    /** The system time this fix was saved to memory */
    protected long systemTimestamp = 0;

    /** The raw position data if this is a filtered position */
    protected GpsFixData rawPosition = null;

    /**
     * Constructor for initializing an empty GpsFixData. Use the static factory
     * methods to create filled instances.
     */
    protected GpsFixData() {
        // Nothing
    }

    /**
     * @return the altitudeAccuracy
     */
    public int getAltitudeAccuracy() {
        return altitudeAccuracy;
    }

    /**
     * @return the heading
     */
    public int getHeading() {
        return heading;
    }

    /**
     * Does not set hasBearing; only the full create factory does.
     */
    public void setHeading(int heading) {
        this.heading = heading;
    }

    /**
     * Returns the latitude and longitude accuracy uncertainty.
     * 
     * @return the latitude and longitude measurement accuracy.
     */
    public int getLatLonAccuracy() {
        return latLonAccuracy;
    }

    /** @return if this GpsFixData has a valid latitude and longitude accuracy. */
    public boolean hasLatLonAccuracy() {
        return hasLatLonAccuracy;
    }

    /**
     * Stores the lat/lon accuracy and marks it present; no setter clears the flag again.
     */
    public void setAccuracy(int accuracy) {
        this.latLonAccuracy = accuracy;
        hasLatLonAccuracy = true;
    }

    /**
     * @return the number of satellites this fix was determined from
     */
    public int getSatCount() {
        return satCount;
    }

    /**
     * Leaves hasSatCount unchanged.
     */
    public void setSatCount(int satCount) {
        this.satCount = satCount;
    }

    /**
     * Any value, including -1, marks the mode as available;
     * formatLocationWithCurrentLocationFormat treats -1 separately.
     */
    public void setMode(long mode) {
        this.mode = mode;
        modeAvailable = true;
    }

    /** Returns the operating mode of the receiver. **/
    public long getMode() {
        return mode;
    }

    /** Returns True if this fix was initialized with a fix mode **/
    public boolean isModeAvailable() {
        return modeAvailable;
    }

    /**
     * Speed of the vehicle. A negative value means no speed is available.
     * 
     * @return the speed
     */
    public double getSpeed() {
        return speed;
    }

    /**
     * A negative value means no speed, but hasSpeed is not updated here.
     */
    public void setSpeed(double speed) {
        this.speed = speed;
    }

    /**
     * @return the speedAccuracy
     */
    public int getSpeedAccuracy() {
        return speedAccuracy;
    }

    /**
     * @return the quality
     */
    public short getQuality() {
        return quality;
    }

    /**
     * @return the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * 
     * @return true if altitude accuracy data is available
     */
    public boolean hasAltitudeAccuracy() {
        return hasAltitudeAccuracy;
    }

    /**
     * 
     * @return true if bearing data is available
     */
    public boolean hasBearing() {
        return hasBearing;
    }

    /**
     * 
     * @return true if satCount is available
     */
    public boolean hasSatCount() {
        return hasSatCount;
    }

    /**
     * Creates a GpsFixData from a GeodeticCoordinate. Default values will be
     * used for all the additional properties of the fix.
     * 
     * @param coord
     *            The geodetic coordinate to create the new GpsFixData from.
     * @return The new GpsFixData, with most properties having the default
     *         value.
     */
    public static GpsFixData FromGeodeticCoordinate(GeodeticCoordinate coord) {
        // Goes through the LightweightPosition form, so accuracy, satellite count and mode are
        // left at their defaults.
        return FromLightweightPosition(coord.ToLightweightPosition());
    }

    /**
     * Creates a GpsFixData from a LightweightPosition. Only fields that are
     * present in the LightweightPosition will be set in the GpsFixData.
     * 
     * @param pos
     *            The position to create the GpsFixData from.
     * @return The new GpsFixData, with most properties having the default
     *         value.
     */
    public static GpsFixData FromLightweightPosition(LightweightPosition pos) {
        GpsFixData coord = new GpsFixData();

        // Already false from the field defaults; the returned fix never claims these values.
        coord.hasAltitudeAccuracy = false;
        coord.hasLatLonAccuracy = false;
        coord.hasSatCount = false;

        coord.heading = pos.getTravelDirection();
        coord.speed = (int) pos.getSpeed();
        coord.altitude = pos.getAltitude();
        coord.altitudeAvailable = pos.hasAltitude();
        coord.timestamp = pos.getTimestamp();

        // Marked present unconditionally, even when the source speed is negative.
        coord.hasSpeed = true;
        if (pos.hasLatLon()) {
            // Lat/lon arrive in units of 1/6,000,000 degree, e.g. 300,000,000 / 6,000,000 = 50.0
            // degrees. Without hasLatLon the coordinates are left untouched.
            coord.latitude = pos.getLatitude() / 6000000.0d;
            coord.longitude = pos.getLongitude() / 6000000.0d;
        }

        return coord;
    }

    /**
     * The trailing timestamp parameter becomes systemTimestamp, while presentationTimestamp
     * becomes timestamp. Altitude is always marked available.
     */
    public static GpsFixData create(double lat, double lon, float altitude,
            int latLonAccuracy, int altitudeAccuracy, int speedAccuracy,
            int satCount, double speed, int heading,
            long presentationTimestamp, short quality, boolean hasSpeed,
            boolean hasSatCount, boolean hasAltitudeAccuracy,
            boolean hasLatLonAccuracy, boolean hasBearing, long timestamp) {
        GpsFixData gfd = new GpsFixData();
        gfd.latitude = lat;
        gfd.longitude = lon;
        gfd.altitude = altitude;
        gfd.altitudeAvailable = true;
        gfd.latLonAccuracy = latLonAccuracy;
        gfd.altitudeAccuracy = altitudeAccuracy;
        gfd.speedAccuracy = speedAccuracy;
        gfd.satCount = satCount;
        gfd.speed = speed;
        gfd.heading = heading;
        gfd.quality = quality;
        gfd.timestamp = presentationTimestamp;
        gfd.hasSpeed = hasSpeed;
        gfd.hasSatCount = hasSatCount;
        gfd.hasAltitudeAccuracy = hasAltitudeAccuracy;
        gfd.hasLatLonAccuracy = hasLatLonAccuracy;
        gfd.hasBearing = hasBearing;
        gfd.systemTimestamp = timestamp;

        return gfd;
    }

    /**
     * 
     * @return true if speed is available
     */
    public boolean hasSpeed() {
        return hasSpeed;
    }

    /**
     * @return the system timestamp
     */
    public long getSystemTimestamp() {
        return systemTimestamp;
    }

    public void setSystemTimestamp(long timestamp) {
        this.systemTimestamp = timestamp;
    }

    /**
     * @Return short between 0 and 100 where 100 is the best possible accuracy
     *         based on the accuracy
     */
    public static short qualityFromAccuracy(int anAccuracy) {
        short accuracy;
        // Accuracy at or worse than MIN_ACCURACY maps to 1, not 0. Otherwise integer scaling: 9
        // gives 100*36/45 = 80, 44 gives 2, 0 gives 100, and a negative input yields more than
        // 100.
        if (anAccuracy >= MIN_ACCURACY) {
            accuracy = 1;
        } else {
            accuracy = (short) (100 * (MIN_ACCURACY - anAccuracy) / MIN_ACCURACY);
        }
        return accuracy;
    }

    public void setRawPosition(GpsFixData rawPosition) {
        this.rawPosition = rawPosition;
    }

    public GpsFixData getRawPosition() {
        return rawPosition;
    }

    /**
     * Returns the distance in meters between this GpsFixData and another
     * latitude and longitude. Assumes equal altitude.
     * 
     * @param latitude
     *            of other point
     * @param longitude
     *            of other point
     * @return The distance in meters between the two points, rounded down to
     *         the nearest int.
     */
    public int distanceTo(double latitude, double longitude) {
        // Spherical law of cosines written as the dot product of two unit vectors, scaled by the
        // equatorial radius; e.g. 0,0 to 0,1 gives about 111319 m. For equal points rounding can
        // push the acos argument past 1, and the resulting NaN casts to 0.
        return (int) (RADIUS_EARTH_METERS * Math.acos(Math
                .cos(this.latitude * DEG2RAD)
                * Math.cos(this.longitude * DEG2RAD)
                * Math.cos(latitude * DEG2RAD) * Math.cos(longitude * DEG2RAD)
                + Math.cos(this.latitude * DEG2RAD)
                * Math.sin(this.longitude * DEG2RAD)
                * Math.cos(latitude * DEG2RAD)
                * Math.sin(longitude * DEG2RAD) + Math
                .sin(this.latitude * DEG2RAD) * Math.sin(latitude * DEG2RAD)));
    }

    /**
     * Both timestamps get the same value. hasSpeed follows the sign: -1 gives no speed, while 0
     * counts as a speed.
     */
    public static GpsFixData create(double lat, double lon, float altitude,
            double speed, long systemTimestamp) {
        GpsFixData gfd = new GpsFixData();
        gfd.latitude = lat;
        gfd.longitude = lon;
        gfd.altitude = altitude;
        gfd.altitudeAvailable = true;

        // Negative speed means no speed
        gfd.speed = speed;
        gfd.hasSpeed = (speed >= 0);

        gfd.systemTimestamp = systemTimestamp;
        gfd.timestamp = systemTimestamp;

        return gfd;
    }

    /**
     * Speed stays -1 and hasSpeed false; altitudeAvailable is left as GeodeticCoordinate
     * initialises it.
     */
    public static GpsFixData create(double lat, double lon, long systemTimestamp) {
        GpsFixData gfd = new GpsFixData();
        gfd.latitude = lat;
        gfd.longitude = lon;

        gfd.systemTimestamp = systemTimestamp;
        gfd.timestamp = systemTimestamp;

        return gfd;
    }

    /**
     * Sentinels recognised by reference in LocationManager; a fresh instance with the same values
     * is not treated as one.
     */
    public static GpsFixData BAD_FIX = new GpsFixData();
    public static GpsFixData FIX_NOT_UPDATED = new GpsFixData();

    /**
     * Copies position, altitude, speed, timestamps, mode, lat/lon accuracy and satCount; hasSpeed
     * is rederived from the speed sign. All other fields keep constructor defaults in the copy.
     */
    public static GpsFixData clone(GpsFixData in) {
        GpsFixData out = new GpsFixData();

        out.latitude = in.latitude;
        out.longitude = in.longitude;
        out.altitude = in.altitude;
        out.altitudeAvailable = in.altitudeAvailable;
        out.altitudeAccuracy = in.altitudeAccuracy;

        out.speed = in.speed;
        out.hasSpeed = in.speed >= 0;

        out.systemTimestamp = in.systemTimestamp;
        out.timestamp = in.timestamp;

        out.modeAvailable = in.modeAvailable;
        out.mode = in.mode;
        out.latLonAccuracy = in.latLonAccuracy;
        out.hasLatLonAccuracy = in.hasLatLonAccuracy;
        out.satCount = in.satCount;
        return out;
    }

    @Override
    public String toString() {
        return " ts: " + timestamp + " systs:" + systemTimestamp + "  lat:"
                + latitude + " long: " + longitude
                + (this.isAltitudeAvailable() ? " alt:" + altitude : "")
                + " speed:" + speed + " latLonAccuracy:" + latLonAccuracy
                + " speedAccuracy:" + speedAccuracy + " quality:" + quality;
    }

    /**
     * Formats the latitude and longitude in the current location format.
     * 
     * @return The formatted latitude and longitude.
     */
    public String formatLocationWithCurrentLocationFormat() {
        // A mode of -1 counts as no mode for formatting, even if setMode was called.
        return formatLocationWithCurrentLocationFormat(null,
                isModeAvailable() && getMode() != -1L);
    }
}
