package com.welvavex.mobile.gps;

/**
 * A listener that provides callbacks when current location is updated.
 * 
 * 
 */
public interface LocationListener {

    /**
     * Called when the current location is changed
     * 
     * @param newLocation
     *            the new location fix, or GpsFixData.BAD_FIX if no valid fix
     *            is available.
     */
    public void positionChanged(GpsFixData newLocation);

    /**
     * Called when the GPS status changes.
     * 
     * @param gpsStatus
     *            possible values: negative for a bad GPS state, 0 for
     *            uninitalized, 1 for ok and greater than 1 for data handling
     *            states.
     * @param waitingUntil
     *            If the gpsStatus is GPS_DATA_HANDLING_RESET this is gives the
     *            system time that the data handling library expects to be ready
     *            to receive location fixes. Will be 0 at other times.
     */
    public void gpsStatusChange(int gpsStatus, long waitingUntil);
}
