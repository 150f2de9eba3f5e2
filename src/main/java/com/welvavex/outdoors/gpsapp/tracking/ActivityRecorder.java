/*
 * Receives GPS fixes and GPS status changes from the app's location manager and, while recording,
 * appends them to the current Trip under the trip's write lock, tagging each point as active,
 * resting, unaccounted, paused or redundant. An inherited state value moves between starting,
 * recording, following, resting, unaccounted, resumed, paused and stopped. The public setup,
 * start, pause, resume, stop and newLap calls change that state, and each transition usually
 * stamps a duplicate of the current fix at the transition time. Fixes that stay within the
 * configured update distance of the last logged point are kept as redundant points instead of new
 * points. A once-per-second timer task refreshes trip times, race results and program laps, while
 * followers created by the race and navigation methods are fed every fix. An optional mock
 * provider replays rows from a CSV asset through Android's test location provider.
 */
package com.welvavex.outdoors.gpsapp.tracking;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.NavigationActivity;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.dao.Util;
import com.welvavex.outdoors.gpsapp.util.ActivityFactors;
import com.welvavex.outdoors.gpsapp.util.SoundGenerator;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Records the GPS positions of the current activity into its trip.
 */
public class ActivityRecorder extends Recorder implements LocationListener {
    /**
     * Set once free memory falls to the low-memory buffer. After that, positionChanged skips the
     * forced garbage collection check.
     */
    private boolean lowMemNotified = false;
    /**
     * Incremented after every logged point and starting at 1, so the memory check runs on even
     * values, which is every second logged point.
     */
    private int memCheckCounter = 1;

    /************************************Mock GPS Provider**************************/
    private Context mContext = null;
    /**
     * Read by the constructor and by close() to add or stop the mock provider, and set through
     * setMockLocation.
     */
    private boolean isMockLocationProvider = false;
    /**
     * Android's system location service, filled by addMock. It is a different type from the app's
     * own com.welvavex.mobile.gps.LocationManager, which is used for tracking.
     */
    private LocationManager locationManager = null;
    private MockGpsProvider mMockGpsProviderTask = null; // AsyncTask;
    /**
     * The mock task skips CSV rows whose position is below this value. This class never reassigns
     * it, so replay begins at the first row.
     */
    private Integer mMockGpsProviderIndex = 0;

    /*******************************************************************************/

    public ActivityRecorder(Activity activity, Context context) {
        // No trip to continue, so the delegated constructor creates a new Trip for the activity.
        this(activity, null, context);
    }

    public ActivityRecorder(Activity _activity, Trip continueTrip, Context context) {
        // Without a handler, the tracking mode is requested directly on the calling thread.
        this(_activity, continueTrip, null, context);
    }

    /**
     * Creates a recorder for the activity, continuing the given trip or starting a new one if it is null.
     * If a handler is given, location tracking is requested through it.
     */
    public ActivityRecorder(final Activity _activity, Trip continueTrip, Handler handler, Context context) {
        activity = _activity;
        mContext = context;

        // A null trip starts a fresh Trip. Otherwise new points are appended to the loaded trip.
        if (continueTrip == null) {
            currentTrip = new Trip(_activity);
        } else {
            currentTrip = continueTrip;
        }

        unitFormatter = new UnitFormatter();

        /************************************Mock GPS Provider**************************/
        if (isMockLocationProvider)
            addMock();//Mock GPS Provider


        // The recorder is registered as a listener before tracking is requested, so
        // positionChanged and gpsStatusChange receive the first updates.
        com.welvavex.mobile.gps.LocationManager.addListener(this);

        final com.welvavex.mobile.gps.LocationManager locationManager = com.welvavex.mobile.gps.LocationManager
                .getActiveLocationManager();

        // With no active location manager the constructor ends here, and gpsStatus is left as it
        // was.
        if (locationManager == null) {
            return;
        }
        // Tracking mode is requested only when the manager is not already tracking. In the
        // tracking case gpsStatus is not read here either.
        if (!locationManager.isTracking()) {
            if (handler != null) {
                // The retain call is posted to the handler's thread. As a result, the gpsStatus
                // read below can run before the posted request does.
                handler.post(new Runnable() {
                    public void run() {
                        locationManager.retainLocationTrackMode(ActivityRecorder.this);
                    }
                });
            } else {
                locationManager.retainLocationTrackMode(ActivityRecorder.this);
            }

            gpsStatus = locationManager.getGpsStatus();

        }
    }

    /**
     * Called to setup the activity recorder for a new trip prior to starting.
     * Saves the trip and the current trip id.
     */
    public void setup() {
        // setup must be called before start for a new trip. It resets, copies server ids from the
        // stored trip, saves the trip and stores its id as the trip currently being recorded.
        reset();

        syncServerIds(currentTrip);
        TripManager.getInstance().saveTrip(currentTrip);

        ConfigurationManager.currentlyRecordingTripId.set(currentTrip.getId());
    }


    /**
     * Called to start the activity recorder.
     */
    public void start() {
        // The lap is opened before the trip is started, all under the write lock, so the
        // listener's lapUpdate already sees the new lap. The state then stays STATE_STARTING until
        // the first good fix switches it to recording or following in resetGpsLostStatus.
        currentTrip.writeLock();
        try {
            currentTrip.newLap();
            currentTrip.start();

            if (recordingListener != null) {
                recordingListener.lapUpdate();
            }

            reset();
            state = STATE_STARTING;
            // Starts the one-second NotifyTask. stop and stopCurrentLap cancel it again.
            initNotifyTimer();

            syncServerIds(currentTrip);
        } finally {
            currentTrip.writeUnlock();
        }

        // The save and the configuration update happen after the write lock is released.
        TripManager.getInstance().saveTrip(currentTrip);
        ConfigurationManager.currentlyRecordingTripId.set(currentTrip.getId());
    }

    /**
     * Copies server ids from the stored full trip onto this trip and its tracks, matching tracks
     * by local id; -1 means no server id, and such values never overwrite. Example: local tracks 5
     * and 6 against stored track 5 with server id 40 and track 6 with -1 gives track 5 the id 40
     * and leaves track 6 unchanged.
     */
    private void syncServerIds(Trip trip) {
        Trip fullTrip = TripManager.getInstance().getFullTrip(trip.getId());
        if (fullTrip.getServerId() != -1) {
            trip.setServerId(fullTrip.getServerId());
        }

        Vector tracks = trip.getTracks();
        Vector fullTracks = fullTrip.getTracks();
        for (int i = 0; i < tracks.size(); i++) {
            for (int j = 0; j < fullTracks.size(); j++) {
                Track track = (Track) tracks.get(i);
                Track fullTrack = (Track) fullTracks.get(j);
                // The inner loop breaks only after a copy, so a matching stored track with -1 does
                // not stop the scan.
                if (track.getId() == fullTrack.getId()) {
                    if (fullTrack.getServerId() != -1) {
                        track.setServerId(fullTrack.getServerId());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Starts, resumes or pauses recording depending on the current state.
     */
    public void toggleRecordingState() {
        // Stopped starts with a tone, paused resumes, and every other state, including starting,
        // recording and resting, pauses.
        if (state == STATE_STOPPED) {
            start();
            SoundGenerator.playStartTone();
        } else if (state == STATE_PAUSED) {
            resume();
        } else {
            pause();
        }
    }

    /**
     * Start following a specified trip position
     *
     * @param trip The trip to follow.
     */
    public void startRace(Trip trip, boolean _isRacing) {
        // Navigation activities follow the trip by location along its route, while others follow
        // it by distance covered. Either follower begins at the nearest point.
        if (activity instanceof NavigationActivity) {
            follower = new TripLocationFollower(trip, this);
        } else {
            follower = new TripDistanceFollower(trip, this);
        }
        followedTrip = trip;
        follower.followNearest(true);
        isFollowingTrip = true;
        racing = _isRacing;
    }

    /**
     * Start a program workout
     *
     * @param workoutId The predefined workout to repeat
     */
    public void startProgram(int workoutId) {
        // Looks up the name and trigger list for a predefined workout id, then delegates to the
        // custom overload.
        startProgram(ProgramWorkout.getProgramName(workoutId), ProgramWorkout.getPredefinedTriggers(workoutId));
    }

    /**
     * Start a custom program workout
     *
     * @param workoutName The name of the workout
     * @param workoutPois The list of POIs to repeat
     */
    public void startProgram(String workoutName, Vector workoutPois) {
        programWorkout = new ProgramWorkout(workoutName, workoutPois);
        isProgram = true;
    }

    public void startProgram(ProgramWorkout workout) {
        programWorkout = workout;
        isProgram = true;
    }

    public void stopProgram() {
        // programWorkout is kept, but NotifyTask tests isProgram first, so no further program laps
        // are triggered.
        isProgram = false;
    }

    /**
     * Stop following a trip
     */
    public void stopRace() {
        // With the follower cleared, positionChanged and gpsStatusChange no longer advance any
        // follow state.
        follower = null;
        isFollowingTrip = false;
        racing = false;
        // clear ahead/behind values, no longer valid
        TripFieldManager.getFieldById(TripFieldManager.DIST_NEXT_POINT_ID).setValue(TripField.BLANK);
        TripFieldManager.getFieldById(TripFieldManager.DIST_TO_END_ID).setValue(TripField.BLANK);
        TripFieldManager.getFieldById(TripFieldManager.BEAR_NEXT_POINT_ID).setValue(TripField.BLANK);
        TripFieldManager.getFieldById(TripFieldManager.DIR_NEXT_POINT_ID).setValue(TripField.BLANK);
    }

    /**
     * Start navigating a track
     *
     * @param track The track to navigate
     */
    public void navigateTrack(Track track) {
        // The current direction is captured before the follower is replaced and is then applied to
        // the new follower.
        boolean backwards = getFollowBackwards();
        // When a trip is already being followed, the track is followed inside that trip. Otherwise
        // a standalone track follower is used.
        if (followedTrip != null) {
            follower = new TripLocationFollower(followedTrip, this);
            follower.setFollowBackwards(backwards);
            ((TripLocationFollower) follower).followTrack(track, true, true, null);
        } else {
            follower = new TrackLocationFollower(track, this);
            follower.setFollowBackwards(backwards);
        }
        isFollowingTrip = true;
        racing = false;
    }

    /**
     * Start navigating to a point
     *
     * @param toThis The point to navigate to
     */

    public void navigateToPoint(GeodeticCoordinate toThis) {
        // The coordinate is wrapped as a fix and position. A point of interest also carries its
        // name as the navigation label.
        GpsFixData fix = GpsFixData.FromGeodeticCoordinate(toThis);
        GpsPosition gpsPos = new GpsPosition(fix);

        // Check if this is a POI
        if (toThis instanceof PointOfInterest) {
            // This gets the name of the POI so it can be displayed
            PointOfInterest poi = (PointOfInterest) toThis;
            gpsPos.setNavLabel(poi.getName());
        }

        navigateToPoint(gpsPos, false);
    }

    /**
     * Start navigating to a point
     *
     * @param toThis  The point to navigate to
     * @param onTrack If true, navigation will be restricted to points on the
     *                current followed trip.  If false, navigation will simply be to the specific
     *                point.
     */
    public void navigateToPoint(GpsPosition toThis, boolean onTrack) {
        // On-track navigation needs a followed trip. When onTrack is true but no trip is followed,
        // this falls through to a plain PositionFollower.
        if (onTrack && (followedTrip != null)) {
            boolean backwards = getFollowBackwards();
            // readLock returns an indicator that must be handed back to readUnlock in the finally
            // block.
            int indicator = followedTrip.readLock();
            try {
                follower = new TripLocationFollower(followedTrip, this);
                follower.setFollowBackwards(backwards);
                // Finds the track of the followed trip that contains the target point, so the
                // follower routes along that track to it.
                Track track = followedTrip.getTrackOfNavPoint(toThis);
                ((TripLocationFollower) follower).followTrack(track, false, onTrack, toThis);
            } finally {
                followedTrip.readUnlock(indicator);
            }
        } else {
            follower = new PositionFollower(toThis, this);
        }

        isFollowingTrip = true;
        racing = false;
    }

    /**
     * Start following a trip backwards
     *
     * @param backwards true=backwards false=forwards
     */
    public void setFollowBackwards(boolean backwards) {
        // Rebuilds a whole-trip follower through startRace, replacing any track or point
        // navigation, then sets the direction and snaps to the nearest point again. Racing is
        // always cleared.
        startRace(followedTrip, false);
        follower.setFollowBackwards(backwards);
        follower.followNearest(true);
        isFollowingTrip = true;
        racing = false;
    }

    /**
     * Follow a trip forwards
     */
    public void setFollowForwards() {
        setFollowBackwards(false);
    }


    /**
     * Continues recording in a new lap and places the user into the "Started" state.
     */
    public void continueRecording() {
        // Starts a new lap and continues in STATE_STARTING, so the first good fix moves the
        // recorder into recording.
        continueRecording(true, STATE_STARTING);
    }

    /**
     * Called to continue a loaded trip.
     *
     * @param newLap true to start a new lap first
     * @param state  the state to continue in
     */
    public void continueRecording(boolean newLap, int state) {
        // newLap false keeps the last track, which resumeRecording relies on. The trip-level
        // changes happen under the write lock, and the given state is assigned after reset().
        currentTrip.writeLock();

        try {
            if (newLap) {
                currentTrip.newLap();
            }
            currentTrip.continueRecording(newLap);
        } finally {
            currentTrip.writeUnlock();
        }

        reset();
        this.state = state;
        SoundGenerator.playStartTone(); // Notify
        initNotifyTimer();
    }

    /**
     * Called to pause logging. Unlike stop, this allows the activity recorder to be
     * resumed.
     */
    public void pause() {
        currentTrip.writeLock();
        try {
            isPaused = true;
            resetIgnorePosition();

            // If nothing has been logged yet, a point is stamped at the trip start time.
            // prevPosition is then set to a bad-fix placeholder so that later points are no longer
            // treated as the first fix.
            if (prevPosition == null) {
                // No position has been logged yet, so this is the first point:
                // save it at the trip start time.
                addDuplicatePosition(GpsPosition.TYPE_ACTIVE, currentTrip.tripStartTime);
                prevPosition = new GpsPosition(GpsFixData.BAD_FIX);
            }

            // The pause point is typed unaccounted during a GPS outage, and otherwise keeps the
            // type of the current position.
            if (isGpsOut) {
                addDuplicatePosition(GpsPosition.TYPE_UNACCOUNTED, currentTrip.getCurrentTime());
            } else {
                addDuplicatePosition(currentPosition != null ? currentPosition.getType() : GpsPosition.TYPE_ACTIVE,
                    currentTrip.getCurrentTime());
            }

            // Both flags are cleared so that resumed recording does not inherit an old outage or
            // rest run.
            isGpsOut = false;
            isResting = false;
            state = STATE_PAUSED;

            currentTrip.pause();
            SoundGenerator.playPauseTone(); // Notify

            // Remember that the recording trip is paused.
            ConfigurationManager.currentlyRecordingTripPaused.set(true);
        } finally {
            currentTrip.writeUnlock();
        }

    }

    /**
     * Starts the recorder if it is in the started state, otherwise resumes it.
     */

    public void startTracking() {
        // STATE_STARTING means start() has not opened a trip yet. Any other state is treated as
        // paused and resumed.
        if (state == STATE_STARTING) {
            this.start();
        } else {
            this.resume();
        }
    }


    /**
     * Call to resume the activity recorder from a paused state
     */
    public void resume() {
        currentTrip.writeLock();
        try {
            isPaused = false;
            // In STATE_RESUMED, the next logged fix is typed active and the state switches to
            // recording or following.
            state = STATE_RESUMED;

            currentTrip.resume();
            // The duplicate is stamped with the trip's current paused time and typed paused,
            // marking where the pause ends.
            addDuplicatePosition(GpsPosition.TYPE_PAUSED, currentTrip.getCurrentPausedTime());
            SoundGenerator.playResumeTone(); // Notify

            // Remember that the recording trip is no longer paused.
            ConfigurationManager.currentlyRecordingTripPaused.set(false);
        } finally {
            currentTrip.writeUnlock();
        }


    }

    /**
     * Called when user hits stop button.
     */
    public void stop() {
        currentTrip.writeLock();
        try {
            // A stop from pause types the last position as paused, so the closing duplicate keeps
            // that type.
            if (state == STATE_PAUSED) {
                if (currentPosition != null) {
                    currentPosition.setType(GpsPosition.TYPE_PAUSED);
                }
            }

            state = STATE_STOPPED;
            //future updates should know no data is needed

            resetIgnorePosition();

            stopNotifyTimer();

            // no GPS after Pause + Stop can cause null position
            if (currentPosition == null && prevPosition != null) {
                currentPosition = prevPosition;
            }

            int type = GpsPosition.TYPE_ACTIVE;
            if (currentPosition != null) {
                type = currentPosition.getType();
            }
            // The closing point is added only when a position exists. Without one nothing is
            // queued.
            if (currentPosition != null) {
                addDuplicatePosition(type, currentTrip.getCurrentTime());
            }

            // Failures inside Trip.stop are logged and swallowed, so the metric update, reset and
            // clearing of the recording id still run.
            try {
                currentTrip.stop();
            } catch (Throwable th) {
                Debug.debugWrite("AR::stop caught: " + th.toString());
            }

            if (currentTrip.isStarted() && currentPosition != null) {
                currentPosition.getGpsFixData();
                updateMetrics();
            }

            reset();
            isProgram = false;
            isFollowingTrip = false;
            SoundGenerator.playStopTone(); // Notify

            // -1 stores that no trip is being recorded.
            ConfigurationManager.currentlyRecordingTripId.set(-1L);
        } finally {
            currentTrip.writeUnlock();

        }
    }

    /**
     * Ends only the current lap's track, setting its zoom levels and point-reduction flag instead
     * of stopping the trip. It also leaves the stored recording id untouched, and it does not hold
     * the write lock over the whole sequence.
     */
    public void stopCurrentLap() {
        state = STATE_STOPPED;
        //future updates should know no data is needed

        resetIgnorePosition();

        stopNotifyTimer();

        // no GPS after Pause + Stop can cause null position
        if (currentPosition == null && prevPosition != null) {
            currentPosition = prevPosition;
        }

        int type = GpsPosition.TYPE_ACTIVE;
        if (currentPosition != null) {
            type = currentPosition.getType();
        }
        if (currentPosition != null) {
            addDuplicatePosition(type, currentTrip.getCurrentTime());
        }

        try {
            Track track = this.currentTrip.getCurrentTrack();
            track.stop();
            track.setZoomLevels();
            track.setPointReductionApplied(true);
        } catch (Throwable th) {
            Debug.debugWrite("AR::stop caught: " + th.toString());
        }

        if (currentTrip.isStarted() && currentPosition != null) {
            currentPosition.getGpsFixData();
            updateMetrics();
        }

        reset();
        isProgram = false;
        isFollowingTrip = false;
        SoundGenerator.playStopTone(); // Notify
    }

    /**
     * Stops the mock task, removes this listener and drops the recording listener. Unlike
     * deRegisterForLocation, it does not release the tracking mode.
     */
    public void close() {
        try {
            /************************************ Mock GPS Provider**************************/
            if (isMockLocationProvider)
                stopMock();

            com.welvavex.mobile.gps.LocationManager.removeListener(this);
            setRecordingListener(null);
        } catch (Throwable th) {
            Debug.debugWrite("AR::stop:lm caught: " + th.toString());
        }
    }

    /**
     * Laps cannot be split before the first start or after stop.
     */
    public void newLap() {
        // Don't make a new lap while stopped or only started
        if (state == STATE_STOPPED) return;
        if (state == STATE_STARTING) return;

        currentTrip.writeLock();
        try {
            resetIgnorePosition();
            long time = currentTrip.getCurrentTime();
            int type = GpsPosition.TYPE_ACTIVE;
            // When not paused, the boundary point is written to the closing lap and written again
            // below into the new lap with the same time and type, so both laps share it. While
            // paused, only the new lap receives it.
            if (currentPosition != null) {
                type = currentPosition.getType();
                if (state != STATE_PAUSED) {
                    addDuplicatePosition(type, time);
                }
            }

            currentTrip.newLap();
            // With no current position, addDuplicatePosition queues a status entry of this type
            // instead of a point.
            addDuplicatePosition(type, time);
            if (recordingListener != null) {
                recordingListener.lapUpdate();
            }
        } finally {
            currentTrip.writeUnlock();
        }
    }

    /**
     * Handles a change of the GPS status and notifies the listener about lost or found GPS.
     *
     * @param newStatus the new GPS status
     * @param time      the time of the change
     */
    public void gpsStatusChange(int newStatus, long time) {
        if ((state == STATE_STOPPED) || (state == STATE_PAUSED)) {
            // While stopped, a GPS-found event is sent when the status becomes OK and
            // notifiedGpsOkStatus is still false. While paused, no found or lost events are sent.
            if ((state != STATE_PAUSED) && !notifiedGpsOkStatus && (newStatus == com.welvavex.mobile.gps.LocationManager.GPS_OK)) {
                notifiedGpsOkStatus = true;
                if (recordingListener != null) {
                    recordingListener.gpsFoundUpdate();
                }
            }
        } else {
            // Update last update time iff the gps is ok and we are in recording mode
            if ((newStatus != com.welvavex.mobile.gps.LocationManager.GPS_OK) && currentTrip.isStarted()) {
                checkForStatusChanges(false);
            }
            if ((gpsStatus == com.welvavex.mobile.gps.LocationManager.GPS_OK) && (newStatus != com.welvavex.mobile.gps.LocationManager.GPS_OK)) {
                if (recordingListener != null) {
                    recordingListener.gpsLostUpdate();
                }
            } else if ((gpsStatus != com.welvavex.mobile.gps.LocationManager.GPS_OK) && (newStatus == com.welvavex.mobile.gps.LocationManager.GPS_OK)) {
                notifiedGpsOkStatus = true;
                if (recordingListener != null) {
                    recordingListener.gpsFoundUpdate();
                }
            }
        }
        gpsStatus = newStatus;
        updateListener();
    }

    /*
     * Handles a new GPS fix and adds it to the current trip while recording.
     */
    public void positionChanged(GpsFixData fix) {
        // The write lock spans the whole update, and the finally block releases it even on the
        // early return for a stopped trip.
        try {
            if (currentTrip != null) {
                currentTrip.writeLock();
            }

            try {

                // Every good fix refreshes the location fields and the listener, even while
                // stopped or paused.
                if ((fix != null) && (!(fix.equals(GpsFixData.BAD_FIX)))) {
                    FieldsUpdater.getInstance().updateLocation(fix);

                    updateListener();
                }

                // currentTempPosition is replaced for every call, including null or bad fixes.
                currentTempPosition = new GpsPosition(fix);
                if ((fix != null) && (!(fix.equals(GpsFixData.BAD_FIX))) && (state != STATE_STOPPED) && (state != STATE_PAUSED)) {
                    currentPosition = new GpsPosition(fix);
                    if (recordingListener != null) {
                        recordingListener.onNewPosition();
                    }

                    // A good fix clears any GPS-lost state and re-evaluates resting before the
                    // follower and the metrics update.
                    checkForStatusChanges(true);

                    if (follower != null) {
                        follower.newPosition();
                    }
                    updateMetrics();

                    // A fix within the update distance is held as a redundant point and is not
                    // logged as a normal point.
                    if (!ignorePosition(fix)) {
                        if (currentTrip.isStopped()) {
                            return;
                        }

                        long time = currentTrip.getCurrentTime();

                        if (prevPosition == null) {
                            // We had no fix until now, so set the start to the
                            // time when we started.
                            time = currentTrip.tripStartTime;
                        }
                        // Last location added should no longer be used as a temp point
                        prevPosition = new GpsPosition(GpsFixData.clone(currentPosition.getGpsFixData()));
                        //recording and following states add a normal point
                        if (state == STATE_RECORDING) {
                            currentPosition.setType(GpsPosition.TYPE_ACTIVE);
                        } else if (state == STATE_FOLLOWING) {
                            currentPosition.setType(GpsPosition.TYPE_ACTIVE);
                        } else if (state == STATE_RESTING) {
                            currentPosition.setType(GpsPosition.TYPE_RESTING);
                            if (!isResting) {
                                state = (!isFollowingTrip) ? STATE_RECORDING : STATE_FOLLOWING;
                            }
                        } else if (state == STATE_RESUMED) {
                            currentPosition.setType(GpsPosition.TYPE_ACTIVE);
                            state = (!isFollowingTrip) ? STATE_RECORDING : STATE_FOLLOWING;
                        } else if (state == STATE_UNACCOUNTED) {
                            currentPosition.setType(GpsPosition.TYPE_UNACCOUNTED);
                            if (!isGpsOut) {
                                state = (!isFollowingTrip) ? STATE_RECORDING : STATE_FOLLOWING;
                            }
                        } else {
                            currentPosition.setType(GpsPosition.TYPE_ACTIVE);
                        }

                        // The point is stamped with trip time rather than the time reported by the
                        // fix.
                        currentPosition.getGpsFixData().setSystemTimestamp(time);

                        currentTrip.addCurrentPosition(currentPosition);
                        currentTrip.saveIfNecessary();

                        // Read configuration to make sure this test isn't disabled
                        if (ConfigurationManager.Bugs.lowMemory.get()) {
                            // Force garbage collection periodically
                            if ((lowMemNotified == false) && (memCheckCounter % 2 == 0)) {
                                System.gc();
                                long freeMem = Runtime.getRuntime().freeMemory();
                                // 200K
                                if (freeMem <= Util.LOW_MEMORY_BUFFER) {
                                    lowMemNotified = true;
                                    state = STATE_LOW_MEM;
                                    updateListener();
                                }
                            }
                        }
                        ++memCheckCounter;
                    }
                } else {
                    // This branch covers null or bad fixes and any fix while stopped or paused.
                    // During active recording of a started trip it counts as GPS loss.
                    if ((state != STATE_STOPPED) && (state != STATE_PAUSED) && currentTrip.isStarted()) {
                        checkForStatusChanges(false);
                        updateMetrics();
                    } else if ((fix != null) && (!(fix.equals(GpsFixData.BAD_FIX)))) {
                        currentPosition = new GpsPosition(fix);
                    }
                    if (follower != null) follower.newPosition();
                }

            } catch (OutOfMemoryError outOfMemory) {
                state = STATE_OUT_OF_MEM_ERROR_CAUGHT;
                updateListener();
            } catch (Throwable th) {
                state = STATE_ERROR_CAUGHT;
                updateListener();
                Debug.debugWrite("AR:: Error updating position: " + th, true);
            }
        } finally {
            if (currentTrip != null) {
                currentTrip.writeUnlock();
            }
        }
    }

    /**
     * Closes a run of redundant points by retyping them as resting or active and finalising them
     * in the trip with the true flag. It then clears the run so the next close fix starts a new
     * one.
     */
    private void resetIgnorePosition() {
        if (currentRedundantPosition != null) {
            if (isResting) {
                currentRedundantPosition.setType(GpsPosition.TYPE_RESTING);
            } else {
                currentRedundantPosition.setType(GpsPosition.TYPE_ACTIVE);
            }
            currentTrip.writeLock();
            try {
                currentTrip.updateRedundantPoint(currentRedundantPosition, true, isResting);
            } finally {
                currentTrip.writeUnlock();
            }
        }

        if (firstRedundantPosition != null) {
            if (isResting) {
                firstRedundantPosition.setType(GpsPosition.TYPE_RESTING);
            } else {
                firstRedundantPosition.setType(GpsPosition.TYPE_ACTIVE);
            }

            currentTrip.writeLock();
            try {
                currentTrip.updateRedundantPoint(firstRedundantPosition, true, isResting);
            } finally {
                currentTrip.writeUnlock();
            }
        }

        currentRedundantPosition = null;
        firstRedundantPosition = null;
        isIgnoringPosition = false;
    }

    /**
     * Checks whether the fix is too close to the previous position to be logged,
     * keeping such fixes as redundant positions.
     *
     * @param fix the new fix
     * @return true if the fix is ignored
     */
    private boolean ignorePosition(GpsFixData fix) {
        // Example with an update distance of 5: the first fix within 5 of prevPosition is kept
        // aside, the second adds both points, and later ones overwrite the last point in place. A
        // fix beyond 5 closes the run and returns false, so a stationary run reduces to its first
        // and last point.
        boolean isOnline = false;

        try {

            // With no previous point, or a bad-fix reference, nothing is ignored. prevPosition
            // changes only when a point is logged, so the distance is measured from the last
            // logged point.
            if ((prevPosition != null) && (prevPosition.getGpsFixData() != GpsFixData.BAD_FIX) && (fix != GpsFixData.BAD_FIX)) {
                double distMoved = GeodeticUtil.getDistance(prevPosition.getGpsFixData(), fix);
                double updateDist = ConfigurationManager.updateDistance.getDouble();
                if (distMoved <= updateDist) {
                    if (isIgnoringPosition) {
                        if (currentRedundantPosition == null) {
                            currentRedundantPosition = new GpsPosition(fix);
                            currentRedundantPosition.setType(GpsPosition.TYPE_REDUNDANT);
                            currentRedundantPosition.getGpsFixData().setSystemTimestamp(currentTrip.getCurrentTime());
                            // The first redundant point is added to the trip only when a second
                            // close fix confirms the run.
                            currentTrip.addRedundantPosition(firstRedundantPosition);
                            currentTrip.addRedundantPosition(currentRedundantPosition);
                        } else {
                            currentRedundantPosition = new GpsPosition(fix);
                            currentRedundantPosition.setType(GpsPosition.TYPE_REDUNDANT);
                            currentRedundantPosition.getGpsFixData()
                                .setSystemTimestamp(currentTrip.getCurrentTime());
                            currentTrip.updateRedundantPoint(currentRedundantPosition, false, isResting);
                        }
                    } else {
                        firstRedundantPosition = new GpsPosition(fix);
                        firstRedundantPosition.setType(GpsPosition.TYPE_REDUNDANT);
                        firstRedundantPosition.getGpsFixData().setSystemTimestamp(currentTrip.getCurrentTime());
                    }
                    isOnline = true;
                } else {
                    resetIgnorePosition();
                }
            }
            isIgnoringPosition = isOnline;
        } catch (Throwable th) {
            Debug.debugWrite("Err:aRF caught" + th.toString());
        }
        return isOnline;
    }

    private void checkForStatusChanges(boolean isGpsOK) {
        if (isGpsOK) {
            resetGpsLostStatus();
        } else {
            setGpsLostStatus();
        }

        if (!isGpsOK) {
            if (isGpsOut && isResting) {
                resetIgnorePosition();
                isResting = false;
            }
        } else {
            checkRestingStatus();
        }
    }

    /**
     * gpsOutStartTime holds trip seconds at the first bad reading, and an outage is declared once
     * more than 15 seconds have passed. Example: a first bad reading at 120000 ms stores 120, and
     * at 136000 ms 136 - 120 = 16 marks GPS as out.
     */
    private void setGpsLostStatus() {
        if (gpsOutStartTime == 0) {
            gpsOutStartTime = (int) (currentTrip.tripTimer / 1000);
        }
        if (!isGpsOut && ((currentTrip.tripTimer / 1000 - gpsOutStartTime) > 15)) {
            isGpsOut = true;
            resetIgnorePosition();

            int type = GpsPosition.TYPE_ACTIVE;
            // The last good location is duplicated to close the active or resting segment before
            // the unaccounted period.
            if (currentPosition != null && currentPosition.getGpsFixData() != GpsFixData.BAD_FIX) {
                if (isResting) {
                    type = GpsPosition.TYPE_RESTING;
                }
                addDuplicatePosition(type, currentTrip.getCurrentTime());
            }

            state = STATE_UNACCOUNTED;
        }

    }

    private void resetGpsLostStatus() {

        /**
         * If we get a good fix and no fixes have been logged before,
         * log the current point at the trip start time and use it as prevPosition.
         */
        if (prevPosition == null) {
            // No point logged yet: the new fix is stamped at the trip start time. currentPosition
            // already holds this fix, because positionChanged sets it before the status check.
            addDuplicatePosition(GpsPosition.TYPE_ACTIVE, currentTrip.tripStartTime);
            prevPosition = currentPosition;
        }

        // After a real outage, the state becomes STATE_UNACCOUNTED so the next logged fix marks
        // the gap. A dropout under 15 seconds only clears its timer, and otherwise the state
        // returns to recording or following.
        if (isGpsOut) {
            resetIgnorePosition();
            gpsOutStartTime = 0;
            isGpsOut = false;
            state = STATE_UNACCOUNTED;

        } else if (gpsOutStartTime > 0) {
            gpsOutStartTime = 0;
        } else {
            state = (!isFollowingTrip) ? STATE_RECORDING : STATE_FOLLOWING;
        }
    }

    private void checkRestingStatus() {
        // With rest detection disabled, resting is forced off and the state is left as it is.
        if (!ConfigurationManager.enableRestDetection.get()) {
            isResting = false;
            return;
        }
        // Entering rest takes two fixes. A slow fix below the activity's threshold sets isResting,
        // and the next call sets STATE_RESTING. A faster fix or a pause ends resting, while
        // positionChanged restores the state.
        if (isResting) {
            state = STATE_RESTING;
            if ((currentPosition.getGpsFixData().getSpeed() > ActivityFactors.getRestSpeedThreshold(activity.getId())) ||
                isPaused) {
                resetIgnorePosition();
                isResting = false;//do not reset state, this can be done only on positionChanged
            }
        } else { // (!isResting)
            if (currentPosition != null) {
                if ((currentPosition.getGpsFixData().getSpeed() < ActivityFactors.getRestSpeedThreshold(activity.getId())) && !isPaused) {
                    //do not set state that is done only on a position updated
                    isResting = true;
                    resetIgnorePosition();
                }
            }
        }

    }


    /**
     * Copies the current fix with the given type and time into the trip. Without a usable fix,
     * only the type and time are queued as a status entry.
     */
    private void addDuplicatePosition(int type, long time) {
        currentTrip.writeLock();
        try {
            if ((currentPosition != null) && (currentPosition.getGpsFixData() != GpsFixData.BAD_FIX)) {
                GpsPosition pos = new GpsPosition(GpsFixData.clone(currentPosition.getGpsFixData()));


                pos.setType(type);
                pos.getGpsFixData().setSystemTimestamp(time);

                currentTrip.addCurrentPosition(pos);
            } else {
                currentTrip.addToStatusQueue(type, time);
            }
        } finally {
            currentTrip.writeUnlock();
        }
    }

    /**
     * A previous timer is cancelled so that only one NotifyTask runs. The new task runs
     * immediately and then every 1000 ms on the Timer's own thread.
     */
    private void initNotifyTimer() {
        if (notifyTimer != null) {
            notifyTimer.cancel();
        }

        notifyTimer = new Timer();
        notifyTimer.scheduleAtFixedRate(new NotifyTask(), 0, 1000);
    }


    /**
     * The cancelled timer stays in the field until initNotifyTimer replaces it.
     */
    private void stopNotifyTimer() {
        if (notifyTimer != null) {
            notifyTimer.cancel();
        }
    }

    /**
     * Runs each second on the timer thread and does nothing while stopped.
     */
    class NotifyTask extends TimerTask {
        public void run() {
            try {
                if (ActivityRecorder.this.state == STATE_STOPPED) {
                    return;
                }

                // Trip time and time of day are refreshed while paused, but totals, race results,
                // program laps and listener updates are refreshed only when not paused.
                if (currentTrip.isStarted()) {
                    if (currentTrip != null) {
                        currentTrip.updateTripTime();
                        TripFieldManager.getFieldById(TripFieldManager.TIME_OF_DAY_ID).setValue(DateTime.getTimeOfDay(false));
                    }

                    if (ActivityRecorder.this.state != STATE_PAUSED) {
                        if (currentTrip != null) {
                            currentTrip.calculateTotalTime();
                            currentTrip.getCurrentTrack().calculateTotalTime();
                            TripFieldManager
                                .getFieldById(TripFieldManager.TOTAL_TIME_ID)
                                .setValue(
                                    unitFormatter.getTimeValue(currentTrip.getTotalTime()));
                        }
                        if (isRacing()) {
                            calculateRaceResult();
                        }
                        // When the workout reports a trigger for the trip, a new lap is started
                        // from the timer thread.
                        if (isProgram && (currentTrip != null) && (programWorkout.checkProgramStatus(currentTrip))) {
                            newLap();
                        }
                        // Updates elapsed and total time
                        updateListener();
                    }
                }
            } catch (OutOfMemoryError outOfMemory) {
                ActivityRecorder.this.state = STATE_OUT_OF_MEM_ERROR_CAUGHT;
                updateListener();
                Debug.debugWrite("AR:: Out of mem error caught in NotifyTask");
            } catch (Throwable error) {
                ActivityRecorder.this.state = STATE_ERROR_CAUGHT;
                updateListener();
                Debug.debugWrite("AR:: Error in NotifyTask: " + error);
            }
        }
    }

    /**
     * Resumes recording of the current trip.
     * The given list holds GPSPositions saved during GPS loss.
     * If there are no points in the list, there was no GPS loss and recording
     * is resumed as normal.
     */
    public void resumeRecording(Vector tempPositions) {
        // close() first detaches the recorder, so no live fixes arrive while the trip is rebuilt.
        // The recorder is registered again at the end.
        int elapsedSeconds = 0;
        close();

        currentTrip.writeLock();

        try {
            /**
             * The last track of the trip is taken as the current track and its
             * last point as the current position.
             */
            try {
                // The last track and its last point become current. A failure leaves the earlier
                // values in place.
                Debug.debugWrite("resumeRecording " + ((Track) currentTrip.getTracks().lastElement()).getId());
                currentTrip.setCurrentTrack((Track) currentTrip.getTracks().lastElement());
            } catch (Throwable th) {
            }

            try {
                currentPosition = currentTrip.getCurrentTrack()
                    .getPositions()
                    .lastElement();
            } catch (Throwable th) {
            }

            currentTrip.setCurrentPosition(currentPosition);
            currentTrip.tripStartTime = currentTrip.getTripStartTimeFromPositions();

            // Elapsed seconds since the last point, added as paused time if the trip is paused.
            if (currentPosition != null) {
                // Example: a last point stamped 60000 ms before now gives 60 seconds, which are
                // added as paused time if the trip was paused.
                elapsedSeconds = (int) ((System.currentTimeMillis() - currentPosition.getGpsFixData()
                    .getSystemTimestamp()) / 1000);
            }

            // With no saved positions and no pause, a redundant point at the current time bridges
            // the gap since the last point.
            if (tempPositions.size() == 0) {
                if (!ConfigurationManager.currentlyRecordingTripPaused.get()) {
                    addDuplicatePosition(GpsPosition.TYPE_REDUNDANT, System.currentTimeMillis());
                }
            } else {
                prevPosition = currentPosition;
                // Replay the saved positions as GPS-lost points
                if (!ConfigurationManager.currentlyRecordingTripPaused.get()) {
                    // Replayed fixes start in an outage. Through resetGpsLostStatus, the first
                    // replayed fix is typed unaccounted and recording then resumes.
                    state = STATE_UNACCOUNTED;
                    isGpsOut = true;
                    for (int i = 0; i < tempPositions.size(); i++) {
                        positionChanged(((GpsPosition) tempPositions.elementAt(i)).getGpsFixData());
                    }
                }
            }

            if (ConfigurationManager.currentlyRecordingTripPaused.get()) {
                currentTrip.addPausedTime(elapsedSeconds);
            }

            if (ConfigurationManager.currentlyRecordingTripPaused.get()) {
                state = STATE_PAUSED;
            } else {
                state = STATE_STARTING;
            }
        } finally {
            currentTrip.writeUnlock();
        }

        reRegisterForLocation();
        // Continues without a new lap, in either the paused state or STATE_STARTING.
        continueRecording(false, state);
    }

    /**
     * Adds the listener again, requests tracking mode and refreshes gpsStatus. Any failure is
     * logged and swallowed.
     */
    public void reRegisterForLocation() {
        try {
            com.welvavex.mobile.gps.LocationManager.addListener(this);

            if (com.welvavex.mobile.gps.LocationManager.getActiveLocationManager() != null) {
                com.welvavex.mobile.gps.LocationManager.getActiveLocationManager().retainLocationTrackMode(this);
                gpsStatus = com.welvavex.mobile.gps.LocationManager.getActiveLocationManager().getGpsStatus();
            }
        } catch (Throwable th) {
            Debug.debugWrite("AR::re-register:lm caught: " + th.toString());
        }
    }

    public void deRegisterForLocation() {
        com.welvavex.mobile.gps.LocationManager locationManager = com.welvavex.mobile.gps.LocationManager.getActiveLocationManager();

        // Without an active manager the listener is not removed either.
        if (locationManager == null) {
            return;
        }

        com.welvavex.mobile.gps.LocationManager.removeListener(this);
        locationManager.releaseLocationTrackMode(this);
    }

    /************************************Mock GPS Provider**************************/
    private void addMock() {

        // Per Android's addTestProvider parameters, only altitude support is declared true. The
        // provider is created and enabled only if it does not already exist.
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.getProvider("GpsMockProvider") == null) {
            locationManager.addTestProvider(
                "GpsMockProvider",
                false,
                false,
                false,
                false,
                true,
                false,
                false,
                0,
                5);
            locationManager.setTestProviderEnabled("GpsMockProvider", true);
        }

        if (locationManager.isProviderEnabled("GpsMockProvider")) {
            try {
                List<String> list = new ArrayList<String>();
                InputStream inS;

                // All lines of the CSV asset are read up front and handed to the task. Any
                // exception drops the mock replay silently.
                inS = mContext.getAssets().open("mock_gps_data.csv");
                BufferedReader reader = new BufferedReader(new InputStreamReader(inS));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        list.add(line);
                    }
                } finally {
                    reader.close();
                }
                String[] array = new String[list.size()];
                list.toArray(array);

                mMockGpsProviderTask = new MockGpsProvider();
                mMockGpsProviderTask.execute(array);

            } catch (Exception e) {
            }
        }
    }

    /**
     * Replays each CSV row as latitude, longitude, altitude, speed and accuracy, pausing 100 ms
     * between rows and stamping each location with the current time.
     */
    private class MockGpsProvider extends AsyncTask<String, Integer, Void> {


        public static final String GPS_MOCK_PROVIDER = "GpsMockProvider";
        public static final String LOG_TAG = "GpsMockProvider";
        public Integer index = 0;

        @Override
        protected Void doInBackground(String... params) {


            for (String line : params) {
                // Rows before mMockGpsProviderIndex only advance the index.
                if (index >= mMockGpsProviderIndex) {
                    this.publishProgress(index);
                    Double lat;
                    Double lng;
                    Double alt;
                    Double spd;
                    Double acc;
                    try {

                        // Parse data
                        String[] tokens = line.split(",");
                        lat = Double.valueOf(tokens[0]);
                        lng = Double.valueOf(tokens[1]);
                        alt = Double.valueOf(tokens[2]);
                        spd = Double.valueOf(tokens[3]);
                        acc = Double.valueOf(tokens[4]);
                    } catch (NullPointerException e) {
                        return null;
                    } catch (Exception e) {
                        continue;
                    }
                    // Populate the new Location object
                    Location loc = new Location(GPS_MOCK_PROVIDER);
                    loc.setLatitude(lat);
                    loc.setLongitude(lng);
                    loc.setAltitude(alt);
                    loc.setAccuracy(acc.floatValue());
                    loc.setSpeed(spd.floatValue());
                    loc.setTime(System.currentTimeMillis());


                    Log.d(LOG_TAG, loc.toString());

                    locationManager.setTestProviderLocation(GPS_MOCK_PROVIDER, loc);


                    try {
                        // Cancelling the task with interruption ends the sleep and stops the
                        // replay. The 100 ms pause gives about ten fixes per second.
                        Thread.sleep(100);

                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException("");
                        }
                    } catch (InterruptedException e) {
                        return null;
                    }
                    index++;
                } else {
                    index++;
                }
            }
            return null;
        }
    }

    /**
     * The constructor has already read this flag, so a later change only affects whether close()
     * stops the mock task.
     */
    public void setMockLocation(boolean locationEnabled) {
        isMockLocationProvider = locationEnabled;
    }

    public boolean getMockLocation() {
        return isMockLocationProvider;
    }

    /**
     * cancel(true) interrupts the worker thread. Clearing the field makes a second call do
     * nothing.
     */
    private void stopMock() {
        if (mMockGpsProviderTask == null) {
            return;
        }
        mMockGpsProviderTask.cancel(true);
        mMockGpsProviderTask = null;
    }
    /*******************************************************************************/
}
