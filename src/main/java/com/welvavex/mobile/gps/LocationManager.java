package com.welvavex.mobile.gps;

import android.hardware.GeomagneticField;
import android.util.Log;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.filters.GpsFixFilter;
import com.welvavex.mobile.gps.legacy.GeoFunctions;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Base class for location providers. Keeps track of the registered
 * implementations, the active one, its listeners and the filters applied to
 * incoming fixes.
 * 
 * 
 */
public abstract class LocationManager {

    /** Uninitialized GPS. */
    public static final int GPS_UNINITIALIZED = 0;
    /** Valid position is being reported. */
    public static final int GPS_OK = 1;
    /**
     * GPS bad, qualifier unknown. This usually means 3D fixes that are being
     * ignored for the time being.
     */
    public static final int GPS_BAD_UNKNOWN = -2;
    /**
     * GPS independent of data handling library is in low-power mode.
     */
    public static final int GPS_BAD_LOW_POWER = -3;
    /** GPS chipset is resetting due to old almanac */
    public static final int GPS_BAD_OLD_ALMANAC = -4;
    /** GPS chipset is continually having issues getting a fix */
    public static final int GPS_BAD_FIX_UNATAINABLE = -5;
    /** GPS chipset is powered off due to malfunction */
    public static final int GPS_BAD_CHIPSET_MALFUNCTION = -6;
    /** GPS is not configured */
    public static final int GPS_BAD_NOT_CONFIGURED = -7;
    /** GPS BlueTooth connection has failed */
    public static final int GPS_BAD_BLUETOOTH_FAILURE = -8;
    /** Location privacy is currently denied */
    public static final int GPS_BAD_LOCATION_PRIVACY_DENIED = -9;
    /** GPS chipset is waiting before resuming position reporting */
    public static final int GPS_BAD_WAITING = -10;
    /** GPS has a fault that is not known/handled */
    public static final int GPS_BAD_OTHER_ERROR = -11;
    /**
     * The GPS data handling library is currently in a reset state. Library is
     * currently in unavailable state.
     */
    public static final int GPS_DATA_HANDLING_RESET = 2;
    /**
     * The GPS data handling library has just reset and it understands the
     * component that resets. That component is doing the reset.
     */
    public static final int GPS_DATA_HANDLING_RESETTING = 3;
    /**
     * The GPS data handling library has reset and the component doing the reset
     * did not respond. We do not know when this is going to be resolved.
     */
    public static final int GPS_DATA_HANDLING_RESET_ERROR = 4;

    public static final String PARAMETER_KEY_FILTERS = "filter_list";

    public static final String GPS_MODE_AUTONOMOUS = "false";
    public static final String GPS_MODE_ASSIST = "true";
    public static final String GPS_MODE_DEMO = "demo";
    public static final String GPS_MODE_SERIAL = "serial";
    public static final String GPS_MODE_NMEA = "nmea";

    /**
     * Guards only singleShotListeners; the regular listener methods use the class monitor instead.
     */
    private static Object singleShotListenerLock = new Object();

    /**
     * Registration order matters: onUnavailable picks the first available entry.
     */
    private static Vector implementations = new Vector();
    private static LocationManager activeLocationManager = null;

    private static boolean suppressDispatching = false;

    /**
     * Both vectors hold WeakReferences, so a listener must be strongly held elsewhere or it
     * silently stops receiving callbacks.
     */
    private static Vector listeners = new Vector();
    private static Vector singleShotListeners = new Vector();

    /**
     * State of GPS hardware as far as terravis knows.
     */
    protected int gpsStatus = GPS_UNINITIALIZED;

    /**
     * Cleared to 0 by every status change in setGpsStatus, so set it after changing the status,
     * not before.
     */
    protected long waitingUntil;

    private GpsFixData position = null;
    private GpsFixData lastGoodPosition = null;
    private GpsFixData lastMovingPostion = null;

    protected Orientation orientation;

    private GeoFunctions geoFncs = null;

    private Vector gpsFilters;

    /**
     * Drops cleared weak references. The index steps back after each removal because
     * removeElementAt shifts the next entry into slot i.
     */
    private static void cleanupListeners() {
        synchronized (singleShotListeners) {
            for (int i = 0; i < singleShotListeners.size(); i++) {
                if (((WeakReference) singleShotListeners.elementAt(i)).get() == null) {
                    singleShotListeners.removeElementAt(i);
                    i--;
                }
            }
        }

        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                if (((WeakReference) listeners.elementAt(i)).get() == null) {
                    listeners.removeElementAt(i);
                    i--;
                }
            }
        }
    }

    /**
     * Sets up the initial state for the LocationManager It is abstract so that
     * we must call this from the sub-classes
     */

    public LocationManager() {
        gpsStatus = GPS_UNINITIALIZED;

        this.gpsFilters = new Vector();
    }

    /**
     * No duplicate check: a listener added twice is called twice on the next valid fix, then both
     * entries are dropped.
     */
    public static void addSingleShotListener(LocationListener listener) {
        synchronized (singleShotListenerLock) {
            singleShotListeners.addElement(new WeakReference(listener));
        }
        cleanupListeners();
    }

    /**
     * Compares by identity and removes every matching entry.
     */
    public static void removeSingleShotListener(LocationListener listener) {
        synchronized (singleShotListenerLock) {
            for (int i = 0; i < singleShotListeners.size(); i++) {
                if (listener == ((WeakReference) singleShotListeners
                        .elementAt(i)).get()) {
                    singleShotListeners.removeElementAt(i);
                    i--;
                }
            }
        }
        cleanupListeners();
    }

    /**
     * Identity comparison; cleared references never match a non-null listener.
     */
    public static boolean containsListener(LocationListener listener) {
        boolean retValue = false;
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                if (listener == ((WeakReference) listeners.elementAt(i)).get()) {
                    retValue = true;
                    break;
                }
            }
        }

        cleanupListeners();
        return retValue;
    }

    /**
     * Adds a listener to receive location callbacks. Adding the same listener
     * twice will only result in one callback.
     * 
     * @param listener
     *            The listener to receive callbacks when the location is
     *            updated. Note that the LocationListener is a standard Java
     *            interface, not an EventListener.
     */
    public static synchronized void addListener(LocationListener listener) {
        // The identity check keeps one entry per listener object.
        if (!containsListener(listener)) {
            listeners.addElement(new WeakReference(listener));
        }
        cleanupListeners();
    }

    /**
     * Removes a listener so that it no longer receives location callbacks.
     * 
     * @param listener
     *            The LocationListener to no longer receive callbacks.
     */
    public static synchronized void removeListener(LocationListener listener) {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                if (((LocationListener) ((WeakReference) listeners.elementAt(i))
                        .get()) == listener) {
                    listeners.removeElementAt(i);
                    i--;
                }
            }
        }
        cleanupListeners();
    }

    public static synchronized LocationManager getActiveLocationManager() {
        return activeLocationManager;
    }

    /**
     * Sets the only instance of the LocationManager.
     * <p>
     * Should only to be call from initializeInstance.
     * 
     * @param inst
     */
    public static synchronized void setInstance(LocationManager inst) {
        activeLocationManager = inst;
    }

    /**
     * Initializes the GPS provider instance but does not start active querying
     * of it's services. It does allow the Location registrations to commence
     * and it does allow the GPS provider change to occur.
     */
    public static synchronized void initializeInstance(String gpsProviderClass) {

        // The class needs an accessible no-argument constructor. Lookup and instantiation failures
        // are logged and ignored, leaving the active manager unchanged; a class that is not a
        // LocationManager throws ClassCastException to the caller.
        LocationManager gpsProvider = null;

        try {
            /* initialize the provider */
            gpsProvider = (LocationManager) Class.forName(gpsProviderClass)
                    .newInstance();

        } catch (InstantiationException e) {
            Debug.debugWrite("LM::II ex1: " + e.toString());
            gpsProvider = null;
        } catch (IllegalAccessException e) {
            Debug.debugWrite("LM::II ex2: " + e.toString());
            gpsProvider = null;
        } catch (ClassNotFoundException e) {
            Debug.debugWrite("LM::II ex3: " + e.toString());
            gpsProvider = null;
        }

        if (gpsProvider != null) {
            initializeInstance(gpsProvider);
        }
    }

    /**
     * Initializes the GPS provider instance but does not start active querying
     * of it's services. It does allow the Location registrations to commence
     * and it does allow the GPS provider change to occur.
     */
    public static synchronized void initializeInstance(LocationManager gpsProvider) {

        // init runs before the provider is registered or made active. The new provider becomes
        // active even if another one is, and the previous one is not stopped.
        if (gpsProvider != null) {
            gpsProvider.init();

            addLocationManager(gpsProvider);
            setInstance(gpsProvider);
        }
    }

    public static synchronized boolean containsLocationManager(
            LocationManager impl) {
        return implementations.contains(impl);
    }

    public static synchronized void addLocationManager(LocationManager impl) {
        // Vector.contains uses equals, so registering the same instance twice keeps one entry.
        if (!containsLocationManager(impl)) {
            implementations.addElement(impl);
        }
    }

    private static void dispatchPositionChanged(GpsFixData position,
            LocationManager locMgr) {
        // Only the active manager's fixes reach listeners.
        if (locMgr != activeLocationManager) {
            return;
        }
        for (int i = 0; i < listeners.size(); i++) {
            try {
                LocationListener listener = ((LocationListener) ((WeakReference) listeners
                        .elementAt(i)).get());
                if (listener != null) {
                    // Suppression silences regular listeners only; cleared references are still
                    // pruned and single-shot listeners still fire.
                    if (!suppressDispatching)
                        listener.positionChanged(position);
                } else {
                    listeners.removeElementAt(i);
                    i--;
                }
            } catch (Exception e) {
                // A failing listener is logged and skipped so the remaining listeners still get
                // the fix.
                Log.w("LocationManager", "Error dispatching location change", e);
            }
        }
        // Single-shot listeners wait for a valid fix, so BAD_FIX leaves them registered. After a
        // valid fix all of them are dropped, including ones that threw.
        if (position != GpsFixData.BAD_FIX) {
            synchronized (singleShotListenerLock) {
                for (int i = 0; i < singleShotListeners.size(); i++) {
                    try {
                        LocationListener listener = ((LocationListener) ((WeakReference) singleShotListeners
                                .elementAt(i)).get());
                        if (listener != null) {
                            listener.positionChanged(position);
                        }
                    } catch (Exception e) {

                    }
                }
                singleShotListeners.removeAllElements();
            }
        }

    }

    /**
     * Only the active manager reports. suppressDispatching has no effect here and listener
     * exceptions are discarded.
     */
    public static void dispatchGpsStatus(int gpsStatus, LocationManager locMgr) {
        if (locMgr != activeLocationManager) {
            return;
        }
        for (int i = 0; i < listeners.size(); i++) {
            try {
                LocationListener listener = (LocationListener) ((WeakReference) listeners
                        .elementAt(i)).get();
                if (listener != null) {
                    listener.gpsStatusChange(gpsStatus, locMgr.waitingUntil);
                } else {
                    listeners.removeElementAt(i);
                    i--;
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns the current GPS status as an int.
     */
    public int getGpsStatus() {
        return gpsStatus;
    }

    public long getWaitingUntil() {
        return waitingUntil;
    }

    /**
     * Returns the current GpsFixData if available. Null if a GpsFixData has not
     * been received yet.
     */
    public GpsFixData getPosition() {
        return position;
    }

    /**
     * Returns the last good gps fix that was received if available. Null if a
     * good GpsFixData has not been received yet.
     */
    public GpsFixData getLastGoodPosition() {
        return lastGoodPosition;
    }

    /**
     * Returns the last good moving gps fix that was received if available.
     * lastMovingPosition
     */
    public GpsFixData getLastMovingPostion() {
        return lastMovingPostion;
    }

    /**
     * Returns the last good fix only if its systemTimestamp is within 600000 ms (10 minutes) of
     * now; e.g. a fix saved 11 minutes ago yields null. The receiver timestamp is not consulted.
     */
    public GpsFixData getFastFixPosition() {
        GpsFixData ret = lastGoodPosition;
        if (ret != null) {
            long systemTime = System.currentTimeMillis();

            // Time from system entered to sys.currentTime in millis
            long dt = systemTime - ret.getSystemTimestamp();

            // If older than 10 minutes
            if (dt > 600000)
                ret = null;
        }

        return ret;
    }

    /**
     * Initializes the location manager.
     */

    public void init() {

    }

    protected abstract boolean isAvailable();

    /**
     * Filters run in insertion order, each receiving the previous filter's output.
     */
    public void addFilter(GpsFixFilter filter) {
        gpsFilters.addElement(filter);
    }

    public void removeFilter(GpsFixFilter filter) {
        gpsFilters.removeElement(filter);
    }

    public void removeAllFilters() {
        gpsFilters.removeAllElements();
    }

    /**
     * Notify the LocationManager that a new GpsFixData has been received and
     * the status was updated.
     * 
     * @param position
     *            The received GpsFixData, or a BAD_FIX if one was not received.
     * @param status
     *            The GPS status.
     */
    protected void positionChanged(GpsFixData position, int status,
            boolean applyFilters) {
        // Any Throwable is logged and swallowed, so a null position or a failing filter ends the
        // call with no dispatch.
        try {
            // The sign flip changes the caller's object itself, before filtering.
            if (ConfigurationManager.Bugs.invertAltitude.get())
                position.setAltitude(position.getAltitude() * -1);

            this.position = position;

            if (this.position != GpsFixData.BAD_FIX) {
                if (applyFilters) {
                    for (int i = 0; i < gpsFilters.size(); i++) {
                        GpsFixFilter gpsFilter = (GpsFixFilter) gpsFilters
                                .elementAt(i);
                        this.position = gpsFilter.getFilteredFix(this.position);
                        // A sentinel from any filter stops the chain; later filters do not see it.
                        if (this.position == GpsFixData.BAD_FIX
                                || this.position == GpsFixData.FIX_NOT_UPDATED) {
                            break;
                        }
                    }
                }

                // A fix rejected by a filter reports GPS_BAD_UNKNOWN but nothing is dispatched.
                // FIX_NOT_UPDATED dispatches nothing and leaves the status as is. In both cases
                // getPosition returns the sentinel.
                if (this.position == GpsFixData.BAD_FIX) {
                    setGpsStatus(GPS_BAD_UNKNOWN);
                    return;
                } else if (this.position == GpsFixData.FIX_NOT_UPDATED) {
                    return;
                }

                // Status listeners hear of the change before position listeners get the fix.
                setGpsStatus(status);

                // The basis and magnetic declination are recomputed only on the first fix, or when
                // the fix is more than 32000 from the basis by GeodeticUtil.getDistance or more
                // than 600 from it in altitude. Ordinary fixes therefore skip the GeomagneticField
                // computation.
                if (geoFncs == null
                        || GeodeticUtil.getDistance(geoFncs.getBasis(),
                                this.position) > 32000
                        || Math.abs(geoFncs.getBasis().getAltitude()
                                - this.position.getAltitude()) > 600) {
                    this.geoFncs = GeoFunctions.getGeoFunctions();
                    this.geoFncs.updateBasis(this.position);

                    GeomagneticField geomagneticField = new GeomagneticField(
                            (float) this.position.getLatitude(),
                            (float) this.position.getLongitude(),
                            this.position.getAltitude(),
                            System.currentTimeMillis());
                    // Stored in hundredths of a degree and truncated toward zero: 3.456 becomes
                    // 345, -2.349 becomes -234.
                    ConfigurationManager.magneticDeclination_x100.set((long) (geomagneticField
                            .getDeclination() * 100));
                }

                lastGoodPosition = this.position;

                // Check for moving position
                if (lastGoodPosition.getSpeed() > 0) {
                    lastMovingPostion = this.position;
                }
            } else {
                // A BAD_FIX from the caller takes the caller's status and is still dispatched to
                // regular listeners.
                setGpsStatus(status);
            }

            // A filter may have allocated a new GpsFixData for this.position
            this.position.setRawPosition(position);

            dispatchPositionChanged(this.position, this);
        } catch (Throwable t) {
            Log.w("LocationManager", "Error handling position change", t);
        }

    }

    /**
     * Sets whether or not dispatching is suppressed
     * 
     * @param suppress
     *            true = Dispatching is suppressed, false = Dispatching is not
     *            suppressed
     */
    public static void suppressDispatching(boolean suppress) {
        suppressDispatching = suppress;
    }

    /**
     * 
     * @return true if dispatching is being suppressed, false if it is not
     */
    public static boolean isDispatchingSuppressed() {
        return suppressDispatching;
    }

    /**
     * Updates the GPS status.
     * 
     * @param status
     *            The new GPS status.
     */
    protected void setGpsStatus(int status) {
        // Only real changes dispatch, and every change resets waitingUntil to 0.
        if (status != gpsStatus) {
            gpsStatus = status;
            waitingUntil = 0;
            dispatchGpsStatus(gpsStatus, this);
        }
    }

    /**
     * Appears to reset the internal state of the LocationManager, or the
     * underlying LocationProvider.
     */
    public void resetGPS() {
        // Setting GPS_UNINITIALIZED first means listeners see 0 and then GPS_BAD_UNKNOWN from the
        // BAD_FIX below, unless the status was already 0. BAD_FIX bypasses the filters, which are
        // reset only after it is dispatched.
        setGpsStatus(GPS_UNINITIALIZED);
        positionChanged(GpsFixData.BAD_FIX, GPS_BAD_UNKNOWN, true);
        // Clear all filters
        for (int i = 0; i < gpsFilters.size(); i++) {
            GpsFixFilter gpsFilter = (GpsFixFilter) gpsFilters.elementAt(i);
            gpsFilter.reset();
        }
    }

    public void resetGPS(boolean clearAllData) {

    }

    /**
     * Subclasses of LocationManager should maintain these trackFlag values.
     */
    private boolean trackingEnabled;

    /**
     * @return true if tracking is enabled
     */
    public boolean isTracking() {
        return this.trackingEnabled;
    }

    /**
     * Set the internal state
     * 
     * @param newState
     */
    protected void setTracking(boolean newState) {
        trackingEnabled = newState;
        // Enabling tracking resets every filter so state from an earlier session does not carry
        // over; disabling leaves them as they are.
        if (newState) {
            // Clear all filters
            for (int i = 0; i < gpsFilters.size(); i++) {
                GpsFixFilter gpsFilter = (GpsFixFilter) gpsFilters.elementAt(i);
                gpsFilter.reset();
            }
        }
    }

    /**
     * Stops listening for the active location provider.
     */
    protected abstract void stopSelf();

    /**
     * Starts listening for the active location provider.
     */
    protected abstract void startSelf();

    /**
     * Shuts down all registered LocationProviders and the LocationManager.
     */
    public static void destroyAll() {
        cleanupListeners();
        for (int i = 0; i < implementations.size(); i++) {
            LocationManager locMgr = (LocationManager) implementations
                    .elementAt(i);
            locMgr.destroy();
            // Each manager is destroyed and removed in turn. The index steps back because removal
            // shifts the list.
            implementations.removeElementAt(i);
            i--;
        }
    }

    /**
     * Cleans up all resources for a LocationManager instance so that it can be
     * safely garbage collected.
     */
    public abstract void destroy();

    /**
     * Returns the name of the current GPS provider. The name can be utilized to
     * restore this provider (through the configuration property) the next time
     * that the application runs.
     */
    public abstract String getName();

    /**
     * Returns the live registration list, not a copy.
     */
    public static Vector getAll() {
        return implementations;
    }

    /**
     * Get the Orientation interface for the default configuration of LBS
     * resources for this device.
     * 
     * @return the default orientation
     */
    public Orientation getOrientation() {
        return orientation;
    }

    /**
     * 
     * @param forceIt
     *            if this true then the new providers supersedes the active
     *            provider
     * @return true of the onAvailable provider was activated
     */
    protected boolean onAvailable(boolean forceIt) {
        boolean ret = false;
        // Forcing stops the current active provider if it is available, even when it is this one,
        // then activates and starts this one.
        if (forceIt) {
            LocationManager locationManager = activeLocationManager;
            if (locationManager != null && locationManager.isAvailable()) {
                locationManager.stopSelf();
            }

            setInstance(this);
            startSelf();
            ret = true;
        } else {
            LocationManager locationManager = activeLocationManager;
            // Without force, this provider takes over only when there is no active provider or the
            // active one is unavailable.
            if (locationManager == null || !locationManager.isAvailable()) {
                setInstance(this);
                startSelf();
                ret = true;
            }
        }
        return ret;
    }

    protected boolean onUnavailable() {
        boolean ret = false;
        // Hands over to the first other available provider in registration order: it becomes
        // active, this one stops, then it starts. With none available nothing changes and false is
        // returned.
        for (int i = 0; i < implementations.size(); ++i) {
            LocationManager lp = (LocationManager) implementations
                    .elementAt(i);
            if (lp.isAvailable()) {
                if (lp != this) {
                    setInstance(lp);
                    stopSelf();
                    lp.startSelf();
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    public abstract void trySwitchingToMostPowerSavingMode();

    public abstract void retainLocationTrackMode(Object arg);

    public abstract void releaseLocationTrackMode(Object arg);

}
