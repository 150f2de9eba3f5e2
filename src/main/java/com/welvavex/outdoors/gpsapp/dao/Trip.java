/*
 * Holds one recorded or imported trip: its metadata, its running statistics, and child lists of
 * tracks, points of interest, routes and custom maps. Each child list has a parallel list of items
 * waiting to be deleted. While recording, callers drive start, pause, resume, newLap and stop, and
 * feed fixes through addToStatusQueue and addCurrentPosition; these update distance, elevation and
 * time on the trip and its current track and refresh the display fields. saveDirtyFlags marks
 * fields not yet saved locally and syncDirtyFlags marks fields not yet uploaded; both are indexed
 * by the FLAG_DIRTY constants. The trip converts to and from a field-presence binary format and
 * GPX, and saves itself through TripManager on background threads.
 */
package com.welvavex.outdoors.gpsapp.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.legacy.GeoFunctions;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.NavigationActivity;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.TripSaveListener;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.util.ActivityFactors;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Trip implements Serializable, NameDesc {

   /**
    * Bit indexes into the flags set, read and written through getFlag and setFlag; any change of
    * the packed value marks FLAG_DIRTY_FLAGS for saving.
    */
   public final static int FLAG_UPLOADED            = 0;
   public final static int FLAG_MEDIA_UPLOADED      = 1;
   public final static int FLAG_MEDIA_POINT_UPLOADED = 2;
   public final static int FLAG_SHARED_TWITTER      = 3;
   public final static int FLAG_SHARE_TWITTER       = 4;
   public final static int FLAG_SHARE_NET           = 5;
   public final static int FLAG_SHARE_FB            = 6;
   public final static int FLAG_SHARE_TRIP          = 7;
   public final static int FLAG_RACE_TRIP           = 8;
   public final static int FLAG_RACE_WON            = 9;
   public final static int FLAG_NO_GPS_DATA_PERSISTED = 10;
   public final static int FLAG_UPLOAD_SKIPPED      = 11;
   public final static int FLAG_OWNED_BY_ANONYMOUS  = 12;
   public final static int FLAG_SHARED_FB           = 13;
   public final static int FLAG_TO_DELETE           = 14;
   public final static int FLAG_RESTRICT_TRIP       = 15;
   public final static int FLAG_NEEDS_ASSOCIATED_WITH_TEAM  = 16;
   public final static int FLAG_SERVER_DELETED      = 18;

   /**
    * Bit indexes shared by saveDirtyFlags and syncDirtyFlags. The same index marks a field as
    * unsaved locally in the first set and as not yet uploaded in the second.
    */
   public final static int FLAG_DIRTY_NAME          = 1;
   public final static int FLAG_DIRTY_SUMMARY       = 2;
   public final static int FLAG_DIRTY_TEAM_SERVER_ID = 3;
   public final static int FLAG_DIRTY_SERVER_ID     = 4;
   public final static int FLAG_DIRTY_FLAGS         = 5;
   public final static int FLAG_DIRTY_SERVER_OWNER_ID = 6;
   public final static int FLAG_DIRTY_TIMESTAMP     = 7;
   public final static int FLAG_DIRTY_ACTIVITY      = 8;
   public final static int FLAG_DIRTY_TOTAL_DISTANCE = 9;
   public final static int FLAG_DIRTY_TOTAL_TIME    = 10;
   public final static int FLAG_DIRTY_REST_TIME     = 11;
   public final static int FLAG_DIRTY_TO_TRAILHEAD  = 12;
   public final static int FLAG_DIRTY_UNCCNT_TIME   = 13;
   public final static int FLAG_DIRTY_DESCRIPTION_TEXT  = 14;
   public final static int FLAG_DIRTY_TRAILHEAD_LAT = 15;
   public final static int FLAG_DIRTY_TRAILHEAD_LONG = 16;
   public final static int FLAG_DIRTY_OTHER_FIELDS  = 17;
   public final static int FLAG_DIRTY_ELEV_GAIN     = 18;
   public final static int FLAG_DIRTY_ELEV_LOSS     = 19;
   public final static int FLAG_DIRTY_CAL           = 20;
   public final static int FLAG_DIRTY_TRAIL_HEAD    = 21;
   public final static int FLAG_DIRTY_ACTIVE_DIST   = 22;
   public final static int FLAG_DIRTY_TO_SYNC_FLAGS     = 23;
   public final static int FLAG_DIRTY_REVISION_NUM  = 24;
   public final static int FLAG_DIRTY_ANIMAL_NAME  = 25;
   public final static int FLAG_DIRTY_PRODUCT_ID  = 26;

   /**
    * Marks ids that are not yet assigned.
    */
   public final static int UNINITIALIZED = -1;

   public static Long aTimestamp;
   public static int anId;
   public static int anIndexId;

   /**
    * tripTimer is the wall-clock milliseconds elapsed since tripStartTime, as of the last
    * updateTripTime call, so their sum is the trip clock returned by getCurrentTime; stop sets
    * both to 0.
    */
   public long   tripTimer, tripStartTime;
   /**
    * Trip-clock millisecond at which the current pause began, taken from getCurrentTime in pause.
    */
   private long   pausedStartTime;
   /**
    * previousPausedTime is the number of paused seconds already added for the current pause, so
    * updateTripTime adds only the new increment to totalPausedTime, which calculateTotalTime
    * subtracts from elapsed time.
    */
   private int    previousPausedTime, totalPausedTime;
   /**
    * Volatile so that a stop made on one thread is seen by other threads that poll isStopped.
    */
   private volatile boolean isStopped;
   /**
    * wasResumed tells addPosition to drop the last known position once, so no distance is measured
    * across a pause or from a position recorded before start.
    */
   private boolean   isTripStarted, isPaused, wasResumed;
   /**
    * currentRestingTime is a provisional resting span set by updateRedundantPoint. It is included
    * in getRestingTime until a resting position commits it and resets it to 0.
    */
   private int    currentPausedTime, currentRestingTime;
   private boolean deletedOnWeb = false;
   /**
    * Altitude at which elevation was last counted; 0 means unset, and updateElevation then seeds
    * it from the previous track position.
    */
   private float prevElevation;
   /**
    * Placeholder positions queued by addToStatusQueue and replayed with the next real fix's
    * coordinates by addCurrentPosition.
    */
   private Vector<GpsPosition> statusQueue = new Vector<GpsPosition>();
   /**
    * -1000 means the highest POI order has not been computed yet; getAndIncrementNextPoiOrder
    * scans the points on first use.
    */
   private int    currentlyHighestPoiOrder = -1000;
   private boolean active = false;
   /**
    * Built fair, so waiting threads acquire the lock roughly in arrival order; writeLock, readLock
    * and readUnlock define the pairing rules.
    */
   private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
   private long   updateTimestamp = 0;
   /**
    * True when deserialize skipped the child objects; getFullTrip then loads the full trip through
    * TripManager.
    */
   private boolean metadataOnly;

   /**
    * Set by start or continueRecording for navigation activities, so the next fix passed to
    * addCurrentPosition creates a start or continue point of interest; addPoi and stop clear it.
    */
   protected boolean addPOI;

   // Database fields from SQLLight tables
   private int    id;           // id - tripTable
   private int    serverId;     // serverId - tripTable
   private int productId;
   private int owningTeamServerId;
   private int revisionNumber;
   private int indexId;         // id - tripIndexTable
   private long   timestamp;    // timestamp - tripTable
   /**
    * Status bits indexed by the FLAG_ constants near the top of the class.
    */
   private Flags  flags = new Flags();  //flags - tripTable
   /**
    * Fields changed locally that must still be uploaded. merge keeps local values for fields whose
    * bit is set, and serialize sends only flagged fields unless it writes the whole trip.
    */
   private Flags syncDirtyFlags;
   /**
    * Starts with every bit set so a newly built trip counts as unsaved; onSavedToLocalStorage and
    * onInflatedFromLocalStorage clear it.
    */
   private Flags saveDirtyFlags = new Flags(Integer.MAX_VALUE);
   private String name;         // name - tripTable
   private String summary;      // summary - tripTable
   private Activity activity;
   private double totalDistance;
   private double maxSpeed;
   private int totalTime;
   /**
    * Total time at the moment start was called; calculateTotalTime adds the elapsed recording
    * seconds to it.
    */
   private int initialTotalTime;
   /**
    * Total time captured by continueRecording. A positive value makes addPoi name the point as a
    * continuation, and stop resets it to 0.
    */
   private int totalTimeBeforeContinue;
   private int restingTime;
   private int unaccountedTime;
   private float elevationGain;
   private float elevationLoss;
   private int calories;
   private String trailHead;
   private String description;
   private double trailHeadLatitude;
   private double trailHeadLongitude;
   private String animalName;
   private double activeDistance;
   private int activeTime;
   /**
    * Number of points of interest that carry media, kept in step by deletePoi and deserialize;
    * nothing recomputes it from the points.
    */
   private int mediaCount;
   private int serverOwnerId;
   private int difficulty;

   /**
    * Each of these lists holds live children; the matching ToDelete list holds children removed
    * locally, kept so serialize can still send their deletion.
    */
   protected AdvancedVector  tracks;
   protected AdvancedVector  tracksToDelete;
   protected AdvancedVector  points;
   protected AdvancedVector  pointsToDelete;
   protected Vector<Route> routes;
   protected Vector<Route> routesToDelete;
   protected Vector<CustomMap> customMaps;
   protected Vector<CustomMap> customMapsToDelete;
   /**
    * Track that receives new positions. After newLap it is also the last element of tracks;
    * getNestedObjectCount counts it separately only when it is not in tracks.
    */
   protected Track currentTrack;

   /**
    * Last position added by addPosition; the distance of the next fix and of redundant points is
    * measured from it.
    */
   private GpsPosition currentPosition;

   /**
    * Position count of the current track at the last periodic save; reset whenever a different
    * track becomes current.
    */
   private int lastSavedPointCount = 0;
   /**
    * saveIfNecessary saves once the current track has gained this many positions since the last
    * periodic save.
    */
   private static final int POINTS_BEFORE_SAVE = 4;

   /**
    * Builds an empty trip for deserialization or import, with every id UNINITIALIZED and revision
    * 0.
    */
   public Trip() {
      syncDirtyFlags = new Flags();
      id = UNINITIALIZED;
      indexId = UNINITIALIZED;
      serverId = UNINITIALIZED;
      productId = UNINITIALIZED;
      owningTeamServerId = UNINITIALIZED;
      revisionNumber = 0;
      // serverOwnerId starts at 0, so this call changes it to UNINITIALIZED, marks it unsaved and
      // sets FLAG_OWNED_BY_ANONYMOUS.
      setServerOwnerId(UNINITIALIZED);
      tracks = new AdvancedVector();
      tracksToDelete = new AdvancedVector();
      points = new AdvancedVector();
      pointsToDelete = new AdvancedVector();
      routes = new Vector<Route>();
      routesToDelete = new Vector<Route>();
      customMaps = new Vector<CustomMap>();
      customMapsToDelete = new Vector<CustomMap>();
      currentTrack = new Track();
   }

   /**
    * Builds a new trip to record with the given activity. Every sync bit is set so the whole trip
    * uploads, the current user is the owner, and the default name joins the activity name, day of
    * month and month.
    */
   public Trip(Activity activity) {
      syncDirtyFlags = new Flags(Integer.MAX_VALUE);
      id = UNINITIALIZED;
      indexId = UNINITIALIZED;
      serverId = UNINITIALIZED;
      owningTeamServerId = UNINITIALIZED;
      revisionNumber = 0;
      setServerOwnerId((int) ConfigurationManager.userId.get());
      tracks = new AdvancedVector();
      tracksToDelete = new AdvancedVector();
      points = new AdvancedVector();
      pointsToDelete = new AdvancedVector();

      routes = new Vector<Route>();
      routesToDelete = new Vector<Route>();
      customMaps = new Vector<CustomMap>();
      customMapsToDelete = new Vector<CustomMap>();
      // One specific application name stores the creation time as plain system milliseconds; every
      // other name stores DateTime's local-time-zone value.
      if ("TerrainNavigatorMobile".equalsIgnoreCase(ConfigurationManager.applicationName.get())) {
         setTimeStamp(System.currentTimeMillis());
      } else {
         setTimeStamp(DateTime.getCurrentTimeInLocalTimeZone());
      }
      currentTrack = new Track(activity);
      // Example: an activity named Hike on the 5th gives Hike 5 followed by the month text from
      // getMonth(false, true); passing true marks the name for upload.
      DateTime dt = new DateTime();
      setName(
         activity.getName() + " " + dt.getDayOfMonth() + " " + dt.getMonth(false, true),
         true
      );
      // setActivity runs after setName, so the name is built from the parameter rather than from
      // the field.
      setActivity(activity);
   }

   /**
    * Returns how many nested objects this trip contains.
    * @return
    */
   public int getNestedObjectCount() {
      // Counts points, tracks and each track's positions, plus routes and each route's size. The
      // current track is added only when it is not yet in tracks, so its positions are not counted
      // twice. Example: 2 points, one track of 50 positions and one route of size 4 give 2 + 1 +
      // 50 + 1 + 4 = 58.
      int count = points.size() + tracks.size();
      for (int i = 0; i < tracks.size(); i++) {
         count += ((Track) tracks.elementAt(i)).size();
      }
      if (!tracks.contains(currentTrack)) {
         count += currentTrack.size();
      }
      count += routes.size();
      for (Route route : routes) {
         count += route.size();
      }
      return count;
   }

   /**
    * With blocking true, changing to a set team id raises FLAG_NEEDS_ASSOCIATED_WITH_TEAM, which
    * stays raised until onAssociatedWithTeamSuccessfully. With blocking false only the id changes.
    * Clearing the id to UNINITIALIZED does not raise the flag here.
    */
   public void setOwningTeamServerId(int owningTeamServerId, boolean blocking) {
      if (blocking
         && owningTeamServerId != UNINITIALIZED
         && owningTeamServerId != this.owningTeamServerId) {
         setFlag(FLAG_NEEDS_ASSOCIATED_WITH_TEAM, true);
      }
      if (this.owningTeamServerId != owningTeamServerId) {
         this.owningTeamServerId = owningTeamServerId;
      }
   }

   public void onAssociatedWithTeamSuccessfully() {
      setFlag(FLAG_NEEDS_ASSOCIATED_WITH_TEAM, false);
   }

   /**
    * True only while a team id is set and the association is still pending.
    */
   public boolean needsAssocatedWithTeam() {
      return owningTeamServerId != UNINITIALIZED && flags.getFlag(FLAG_NEEDS_ASSOCIATED_WITH_TEAM);
   }

   public int getOwningTeamServerId() {
      return owningTeamServerId;
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   public boolean isActive() {
      return active;
   }

   /**
    * Returns a reference to the lock associated with this trip. Callers should hold a read or write lock
    * while using the trip; readLock() returns the hold count that must be passed to the pairing readUnlock().
    * @return lock
    */
   public ReentrantReadWriteLock getLock() {
      return lock;
   }

   /**
    * Acquires a blocking exclusive lock, first releasing any read holds of the current thread.
    */
   public void writeLock() {
      // ReentrantReadWriteLock cannot upgrade a read hold to a write hold, so waiting for the
      // write lock while still holding reads would block forever. All of this thread's read holds
      // are dropped first, which is why a later readUnlock may find none left to release.
      while (lock.getReadHoldCount() > 0) {
         lock.readLock().unlock();
      }
      lock.writeLock().lock();
   }

   /**
    * Releases an exclusive lock.
    */
   public void writeUnlock() {
      lock.writeLock().unlock();
   }

   /**
    * Acquires a blocking shared lock.
    * @return The read hold count, to be passed to the pairing readUnlock.
    */
   public int readLock() {
      // The returned count is this thread's hold count after acquiring, so nested calls return 1,
      // 2 and so on.
      lock.readLock().lock();
      return lock.getReadHoldCount();
   }

   /**
    * Releases a shared read lock.
    * @param pairingReadHoldCount the value returned by the pairing readLock(); -1 is ignored.
    */
   public void readUnlock(int pairingReadHoldCount) {
      // -1 stands for a read lock that was never taken, so there is nothing to release.
      if (pairingReadHoldCount == -1) {
         return;
      }
      int currentReadHoldCount = lock.getReadHoldCount();
      if (currentReadHoldCount > 0) {
         // Releases only when the count matches the pairing call, so holds are released innermost
         // first. Example: calls that returned 1 and then 2 must be released with 2 first;
         // releasing with 1 while the count is 2 is reported and releases nothing.
         if (pairingReadHoldCount == currentReadHoldCount) {
            lock.readLock().unlock();
         } else if (pairingReadHoldCount < currentReadHoldCount) {
            Debug.notifyDeveloperIssue(
               "Trip",
               "readUnlock: a nested reentrant read hold is not yet released properly!",
               true
            );
         } else {
            Debug.notifyDeveloperIssue(
               "Trip",
               "readUnlock: 0 < currentReadHoldCount < pairingReadHoldCount. This should not happen!",
               true
            );
         }
      } else {
         // A count of 0 usually means writeLock dropped this thread's read holds in between.
         Log.w("Trip", "readUnlock: Tried to release a read lock while it was not acquired! A lock upgrade was likely to occur.");
      }
   }

   /**
    * Warns when the current thread holds neither a read nor a write lock on this trip.
    */
   private void isLockAcquiredOrWarn() {
      // Only warns; the caller carries on without a lock.
      if ((null != lock) && (0 == lock.getReadHoldCount()) && (0 == lock.getWriteHoldCount())) {
         Debug.notifyDeveloperIssue(
            "Trip",
            "Unsafe operation! You should acquire a read or write lock on this trip before invoking this method.",
            false
         );
      }
   }

   /**
    * Same change check as setFlag: FLAG_DIRTY_FLAGS is marked only when the packed flags value
    * actually changes.
    */
   public void setToDelete(boolean toDelete) {
      int oldFlags = flags.getIntegerValue();
      flags.setFlag(FLAG_TO_DELETE, toDelete);
      int newFlags = flags.getIntegerValue();
      if (oldFlags != newFlags) {
         saveDirtyFlags.setFlag(FLAG_DIRTY_FLAGS, true);
      }
   }

   public boolean isToDelete() {
      return getFlag(FLAG_TO_DELETE);
   }

   public boolean isDeletedOnWeb() {
      return deletedOnWeb;
   }

   public void setDeletedOnWeb(boolean deletedOnWeb) {
      this.deletedOnWeb = deletedOnWeb;
   }

   /**
    * Moves the point from points to pointsToDelete and marks it, so the deletion is saved and
    * uploaded later. A match by reference is tried first, then a match on a set local id. Only the
    * first match is moved, and nothing happens when neither search matches.
    */
   public void deletePoi(PointOfInterest poi) {
      // first search by object reference
      int ptsSize = points.size();
      for (int i = 0; i < ptsSize; i++) {
         PointOfInterest p = (PointOfInterest) points.get(i);
         if (poi == p) {
            p.setToDelete(true);
            pointsToDelete.add(p);
            points.remove(i);
            // Keeps mediaCount in step with the points that carry media.
            if (p.getMedia() != null) {
               decrementMediaCount();
            }
            return;
         }
      }

      // then search by id
      ptsSize = points.size();
      for (int i = 0; i < ptsSize; i++) {
         PointOfInterest p = (PointOfInterest) points.get(i);
         if (poi.getId() != PointOfInterest.UNINITIALIZED && poi.getId() == p.getId()) {
            p.setToDelete(true);
            pointsToDelete.add(p);
            points.remove(i);
            if (p.getMedia() != null) {
               decrementMediaCount();
            }
            return;
         }
      }
   }

   /**
    * Removes a track and subtracts its distance, times and calories from the trip totals, clamping
    * each at 0. A track with a local id is looked up by reference and by id and queued in
    * tracksToDelete; a track without one is only removed from tracks. Example: trip distance 5000
    * minus track distance 1200 leaves 3800, while a track distance of 6000 leaves 0.
    */
   public void deleteTrack(Track track) {
      if (track.getId() != Track.UNINITIALIZED) {
         // first search by object reference
         int trkSize = tracks.size();
         for (int i = 0; i < trkSize; i++) {
            Track t = (Track) tracks.get(i);
            if (track == t) {
               t.setToDelete(true);
               tracksToDelete.add(t);
               tracks.remove(i);
               // track has been deleted: totals have changed.
               break;
            }
         }

         // then search by id
         trkSize = tracks.size();
         for (int i = 0; i < trkSize; i++) {
            Track t = (Track) tracks.get(i);
            if (track.getId() == t.getId()) {
               t.setToDelete(true);
               tracksToDelete.add(t);
               tracks.remove(i);
               // track has been deleted: totals have changed.
               break;
            }
         }
      } else {
         tracks.remove(track);
      }
      // Subtract the deleted track's values from the trip totals
      double distance = track.getDistance();
      int activeTime = track.getActiveTime();
      int totalTime = track.getTotalTime();
      int calories = track.getCalories();
      int unaccountedTime = track.getUnaccountedTime();

      if (distance > 0) {
         // The comparison keeps the total from going negative when the track reports more distance
         // than the trip holds.
         int compare = Double.compare(getTotalDistance() - distance, 0);
         setTotalDistance(compare < 0 ? 0 : getTotalDistance() - distance);
         // Marks the new total for upload; the setter itself only marks it for local saving.
         setSyncDirtyFlag(FLAG_DIRTY_TOTAL_DISTANCE, true);
      }

      if (activeTime > 0) {
         int timeDiff = this.activeTime - activeTime;
         // setActiveTime marks no dirty flag, and active time gets no sync flag here.
         setActiveTime(timeDiff < 0 ? 0 : timeDiff);
      }

      if (totalTime > 0) {
         int timeDiff = this.totalTime - totalTime;
         setTotalTime(timeDiff < 0 ? 0 : timeDiff);
         setSyncDirtyFlag(FLAG_DIRTY_TOTAL_TIME, true);
      }

      if (calories > 0) {
         int calDiff = this.calories - calories;
         setCalories(calDiff < 0 ? 0 : calDiff);
         setSyncDirtyFlag(FLAG_DIRTY_CAL, true);
      }

      if (unaccountedTime > 0) {
         int timeDiff = this.unaccountedTime - unaccountedTime;
         setUnaccountedTime(timeDiff < 0 ? 0 : timeDiff);
         setSyncDirtyFlag(FLAG_DIRTY_UNCCNT_TIME, true);
      }
   }

   /**
    * Same pattern as deletePoi: a reference match first, then a match on a set id, moving the
    * route to routesToDelete.
    */
   public void deleteRoute(Route route) {
      int rtSize = routes.size();
      // first search by object reference
      for (int i = 0; i < rtSize; i++) {
         Route r = routes.get(i);
         if (route == r) {
            route.setToDelete(true);
            routesToDelete.add(r);
            routes.remove(i);
            return;
         }
      }

      // then search by id
      rtSize = routes.size();
      for (int i = 0; i < rtSize; i++) {
         Route r = routes.get(i);
         if (route.getId() != Route.UNINITIALIZED && route.getId() == r.getId()) {
            r.setToDelete(true);
            routesToDelete.add(r);
            routes.remove(i);
            return;
         }
      }
   }

   /**
    * Same pattern as deleteRoute, applied to custom maps and customMapsToDelete.
    */
   public void deleteCustomMap(CustomMap customMap) {
      int cmSize = customMaps.size();
      // first search by object reference
      for (int i = 0; i < cmSize; i++) {
         CustomMap cm = customMaps.get(i);
         if (customMap == cm) {
            customMap.setToDelete(true);
            customMapsToDelete.add(cm);
            customMaps.remove(i);
            return;
         }
      }

      // then search by id
      cmSize = customMaps.size();
      for (int i = 0; i < cmSize; i++) {
         CustomMap cm = customMaps.get(i);
         if (customMap.getId() != CustomMap.UNINITIALIZED && customMap.getId() == cm.getId()) {
            cm.setToDelete(true);
            customMapsToDelete.add(cm);
            customMaps.remove(i);
            return;
         }
      }
   }

   public long getTimeStamp() {
      return timestamp;
   }

   public boolean needsSavingTimestamp() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_TIMESTAMP);
   }

   public long getUpdateTimestamp() {
      return updateTimestamp;
   }

   public void setUpdateTimestamp(long timestamp) {
      this.updateTimestamp = timestamp;
   }

   /**
    * Marks the timestamp unsaved only when the value changes; the sync flags are not touched.
    */
   public void setTimeStamp(long timestamp) {
      if (this.timestamp != timestamp) {
         this.timestamp = timestamp;
         saveDirtyFlags.setFlag(FLAG_DIRTY_TIMESTAMP, true);
      }
   }

   public int getId() {
      return id;
   }

   /**
    * Sets the local id without marking any dirty flag, unlike setServerId.
    */
   public void setId(int id) { 
      this.id = id;
   }

   public int getProductId() {
      return productId;
   }

   public boolean needsSavingProductId() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_PRODUCT_ID);
   }

   public void setProductId(int productId) {
      if (this.productId != productId) {
         this.productId = productId;
         saveDirtyFlags.setFlag(FLAG_DIRTY_PRODUCT_ID, true);
      }
   }

   public int getIndexId() {
      return indexId;
   }

   public void setIndexId(int indexId) {
      this.indexId = indexId;
   }

   public int getServerId() {
      return serverId;
   }

   public boolean needsSavingServerId() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_SERVER_ID);
   }

   public void setServerId(int serverId) {
      if (this.serverId != serverId) {
         this.serverId = serverId;
         saveDirtyFlags.setFlag(FLAG_DIRTY_SERVER_ID, true);
      }
   }

   public int getServerOwnerId() {
      return serverOwnerId;
   }

   public void setRevisionNumber(int revisionNumber) {
      if (this.revisionNumber != revisionNumber) {
         this.revisionNumber = revisionNumber;
         saveDirtyFlags.setFlag(FLAG_DIRTY_REVISION_NUM, true);
      }
   }

   public boolean needsSavingRevisionNum() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_REVISION_NUM);
   }

   /**
    * Needs no change check, since the value changes on every call.
    */
   public void incrementRevisionNumByOne() {
      this.revisionNumber += 1;
      saveDirtyFlags.setFlag(FLAG_DIRTY_REVISION_NUM, true);
   }

   public int getRevisionNumber() {
      return revisionNumber;
   }

   public boolean needsSavingServerOwnerId() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_SERVER_OWNER_ID);
   }

   /**
    * The anonymous-owner flag follows the id on every call: UNINITIALIZED sets it and any other
    * value clears it, and each flag change marks FLAG_DIRTY_FLAGS.
    */
   public void setServerOwnerId(int serverOwnerId) {
      if (this.serverOwnerId != serverOwnerId) {
         this.serverOwnerId = serverOwnerId;
         saveDirtyFlags.setFlag(FLAG_DIRTY_SERVER_OWNER_ID, true);
      }
      if (this.serverOwnerId == UNINITIALIZED) {
         setFlag(FLAG_OWNED_BY_ANONYMOUS, true);
      } else {
         setFlag(FLAG_OWNED_BY_ANONYMOUS, false);
      }
   }

   public boolean getFlag(int index) {
      return flags.getFlag(index);
   }

   public boolean needsSavingFlags() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_FLAGS);
   }

   /**
    * Compares the packed values before and after, so setting a bit to its current value leaves the
    * save state clean.
    */
   public void setFlag(int index, boolean value) {
      int oldFlags = flags.getIntegerValue();
      flags.setFlag(index, value);
      int newFlags = flags.getIntegerValue();
      if (oldFlags != newFlags) {
         saveDirtyFlags.setFlag(FLAG_DIRTY_FLAGS, true);
      }
   }

   /**
    * Replaces the whole set; a null previous set counts as a change.
    */
   public void setFlags(int flags) {
      Flags oldFlags = this.flags;
      this.flags = new Flags(flags);
      if (oldFlags == null || oldFlags.getIntegerValue() != flags) {
         saveDirtyFlags.setFlag(FLAG_DIRTY_FLAGS, true);
      }
   }

   public int getFlags() {
      return flags.getIntegerValue();
   }

   /**
    * Replacing the sync set, for example with 0 after an upload, marks the sync flags themselves
    * for local saving.
    */
   public void setSyncDirtyFlags(int flags) {
      Flags oldSyncFlags = syncDirtyFlags;
      syncDirtyFlags = new Flags(flags);
      if (oldSyncFlags == null || oldSyncFlags.getIntegerValue() != flags) {
         saveDirtyFlags.setFlag(FLAG_DIRTY_TO_SYNC_FLAGS, true);
      }
   }

   /**
    * Like setFlag, but for the sync set; FLAG_DIRTY_TO_SYNC_FLAGS is marked only on a real change.
    */
   public void setSyncDirtyFlag(int index, boolean value) {
      int oldSyncFlags = syncDirtyFlags.getIntegerValue();
      syncDirtyFlags.setFlag(index, value);
      int newSyncFlags = syncDirtyFlags.getIntegerValue();
      if (oldSyncFlags != newSyncFlags) {
         saveDirtyFlags.setFlag(FLAG_DIRTY_TO_SYNC_FLAGS, true);
      }
   }

   public boolean needsSavingSyncDirtyFlags() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_TO_SYNC_FLAGS);
   }

   public int getSyncDirtyFlags() {
      return syncDirtyFlags.getIntegerValue();
   }

   /**
    * Tells whether any field has changed since the trip was last saved to local storage.
    * @return
    */
   public boolean needsSavingToLocalStorage() {
      // Any set bit in saveDirtyFlags means at least one field changed since the last local save;
      // a new trip starts with every bit set.
      return (saveDirtyFlags.getIntegerValue() != 0);
   }

   public void onSavedToLocalStorage() {
      saveDirtyFlags = new Flags(0);
   }

   /**
    * Clears the unsaved marks after loading, since the setters called while loading mark every
    * field they fill.
    */
   public void onInflatedFromLocalStorage() {
      saveDirtyFlags = new Flags(0);
   }

   public String getName() {
      return name;
   }

   public boolean needsSavingName() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_NAME);
   }

   public void setName(String name) {
      // The reference check covers the both-null and same-object cases, and equals then catches
      // equal text held in a different object. Example: replacing Run with a new Run string leaves
      // the name clean.
      if (this.name != name && (this.name == null || !this.name.equals(name))) {
         this.name = name;
         saveDirtyFlags.setFlag(FLAG_DIRTY_NAME, true);
      }
   }

   /**
    * The sync flag is set to syncDirty, so passing false also clears a pending name
    * edit for upload.
    */
   public void setName(String name, boolean syncDirty) {
      setName(name);
      setSyncDirtyFlag(FLAG_DIRTY_NAME, syncDirty);
   }

   public String getSummary() {
      return summary;
   }

   public boolean needsSavingSummary() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_SUMMARY);
   }

   public void setSummary(String summary) {
      // Same null-safe change check as setName.
      if (this.summary != summary && (this.summary == null || !this.summary.equals(summary))) {
         this.summary = summary;
         saveDirtyFlags.setFlag(FLAG_DIRTY_SUMMARY, true);
      }
   }

   /**
    * Like the two-argument setName, passing false clears a pending summary upload.
    */
   public void setSummary(String summary, boolean syncDirty) {
      setSummary(summary);
      setSyncDirtyFlag(FLAG_DIRTY_SUMMARY, syncDirty);
   }

   public Activity getActivity() {
      return activity;
   }

   public boolean needsSavingActivityId() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_ACTIVITY);
   }

   /**
    * Marks the activity unsaved only when exactly one side is null or the ids differ; two distinct
    * objects with the same id count as unchanged. The null checks short-circuit before getId is
    * called.
    */
   public void setActivity(Activity activity) {
      Activity oldActivity = this.activity;
      this.activity = activity;
      if (activity != oldActivity
         && (oldActivity == null || activity == null || oldActivity.getId() != this.activity.getId())) {
         saveDirtyFlags.setFlag(FLAG_DIRTY_ACTIVITY, true);
      }
   }

   public AdvancedVector getTracks() {
      return tracks;
   }

   public AdvancedVector getToDeleteTracks() {
      return tracksToDelete;
   }

   /**
    * Searches the live tracks first, then tracksToDelete, so a track queued for deletion can still
    * be found by id; UNINITIALIZED never matches and gives null.
    */
   public Track findTrackWithId(int trackId) {
      if (trackId != Track.UNINITIALIZED) {
         int vecSize = tracks.size();
         for (int i = 0; i < vecSize; i++) {
            Track track = (Track) tracks.elementAt(i);
            if (trackId == track.getId()) {
               return track;
            }
         }
      }
      if (trackId != Track.UNINITIALIZED) {
         int vecSize = tracksToDelete.size();
         for (int i = 0; i < vecSize; i++) {
            Track track = (Track) tracksToDelete.elementAt(i);
            if (trackId == track.getId()) {
               return track;
            }
         }
      }
      return null;
   }

   public Track getCurrentTrack() {
      return currentTrack;
   }

   /**
    * Resets the periodic-save counter, so saveIfNecessary counts the new track's positions from
    * zero.
    */
   public void setCurrentTrack(Track track) {
      this.currentTrack = track;
      lastSavedPointCount = 0;
   }

   public GpsPosition getCurrentPosition() {
      return currentPosition;
   }

   public void setCurrentPosition(GpsPosition position) {
      this.currentPosition = position;
   }

   public boolean isUploaded() {
      return getFlag(FLAG_UPLOADED);
   }

   /**
    * Checks if any part of the trip tree has been uploaded and is missing serverIds
    * @return true if the tripId is set and either a POI/Media object is missing a serverId
    *         or FLAG_SHARE_NET is not set.
    */
   public boolean isPartiallyUploaded() {
      boolean partial = false;
      // Only a trip that already has a server id can be partial; otherwise the result is false.
      if (serverId > 0) {
         Vector v = getPoints();
         for (int i = 0; i < v.size(); i++) {
            PointOfInterest poi = (PointOfInterest) v.elementAt(i);
            Media media = poi.getMedia();
            // A point with media counts as incomplete when either the point or its media lacks a
            // positive server id.
            if (media != null && (poi.getServerId() <= 0 || media.getServerId() <= 0)) {
               partial = true;
               break;
            }
         }
         if (!partial) {
            // Even with every media point complete, a missing FLAG_SHARE_NET bit still counts as
            // partial.
            partial = !getFlag(FLAG_SHARE_NET);
         }
      }
      return partial;
   }

   /**
    * Unions the extents of every track and route, then a bounding box around all non-null points.
    * Returns null when there are no tracks, no routes and no points.
    */
   public GeoRegion getExtents() {
      GeoRegion extents = null;

      for (int i = 0; i < tracks.size(); i++) {
         if (extents == null) {
            extents = ((Track) tracks.elementAt(i)).getExtents();
         } else {
            // expand widens the accumulated region so it also covers the next track's region.
            extents.expand(((Track) tracks.elementAt(i)).getExtents());
         }
      }

      for (Route route : routes)
      {
         if (extents == null) {
            extents = route.getExtents();
         } else {
            extents.expand(route.getExtents());
         }
      }

      // X holds latitude and Y holds longitude here; GeoRegion receives them as max then min for
      // each axis.
      double minX = 0, maxX = 0, minY = 0, maxY = 0;
      boolean firstTime = true, setExtents = false;
      for (int i = 0; i < points.size(); i++) {
         PointOfInterest p = (PointOfInterest) points.elementAt(i);
         if (p != null) {
            if (firstTime) {
               minX = p.getLatitude();
               maxX = p.getLatitude();
               minY = p.getLongitude();
               maxY = p.getLongitude();
               firstTime = false;
            } else {
               if (p.getLatitude() < minX) {
                  minX = p.getLatitude();
               }
               if (p.getLatitude() > maxX) {
                  maxX = p.getLatitude();
               }
               if (p.getLongitude() < minY) {
                  minY = p.getLongitude();
               }
               if (p.getLongitude() > maxY) {
                  maxY = p.getLongitude();
               }
            }
            setExtents = true;
         }
      }

      if (setExtents == true) {
         if (extents == null) {
            // Example: points at latitudes 40.1 and 40.3 and longitudes -105.2 and -105.0 give
            // GeoRegion(40.3, 40.1, -105.0, -105.2).
            extents = new GeoRegion(maxX, minX, maxY, minY);
         } else {
            extents.expand(new GeoRegion(maxX, minX, maxY, minY));
         }
      }
      return extents;
   }

   /**
    * Creates the automatic point of interest at a fix. It is named Start after start, or Continue
    * in Lap N after continueRecording, where N is the current number of tracks; for example,
    * continuing a trip with 2 tracks gives Continue in Lap 2. It takes the next POI order and
    * clears addPOI, so only one point is made per start or continue.
    */
   public void addPoi(GpsPosition position) {
      String poiDescription = "Start of " + activity.getName();
      String poiName;

      if (totalTimeBeforeContinue > 0) {
         poiName = "Continue in Lap " + getTracks().size();
         poiDescription = "Continue " + activity.getName();
      } else {
         poiName = "Start";
      }
      GpsFixData gpsFix = position.getGpsFixData();
      PointOfInterest p = new PointOfInterest(gpsFix.getLatitude(), gpsFix.getLongitude());
      // Altitude is copied only when the fix has one; otherwise the point keeps its default
      // altitude.
      if (gpsFix.isAltitudeAvailable()) {
         p.setAltitude(gpsFix.getAltitude());
      }
      p.setTimestamp(gpsFix.getSystemTimestamp());
      p.setName(poiName);
      p.setDescription(poiDescription);
      p.setOrderInTrip(getAndIncrementNextPoiOrder());
      addPOI = false;
      points.addElement(p);
   }

   /**
    * Replays each queued status as a copy of this fix's data carrying the queued type and
    * timestamp. The time since the last fix is therefore split by status, while distance is
    * measured to the new location. Afterwards the real fix is added, followed by the start point
    * if one is pending.
    */
   public void addCurrentPosition(GpsPosition position) {
      int i = 0, size = statusQueue.size();
      for (i = 0; i < size; i++) {
         GpsPosition pos = statusQueue.elementAt(i);
         GpsPosition redundantPos = null;
         redundantPos = new GpsPosition(GpsFixData.clone(position.getGpsFixData()));
         redundantPos.setType(pos.getType());
         redundantPos.getGpsFixData()
         .setSystemTimestamp(pos.getGpsFixData().getSystemTimestamp());
         addPosition(redundantPos);
      }
      // Cleared before the real fix is added, so replayed entries are never added twice.
      statusQueue.removeAllElements();
      addPosition(position);
      if (addPOI) {
         addPoi(position);
      }
   }

   /**
    * Core of recording. It measures distance and elevation from the previous position, updates the
    * max speed, and stamps the position with the running totals. It then splits the elapsed
    * seconds into trip and track time by the position type, refreshes the display fields and
    * appends the position to the current track.
    */
   private void addPosition(GpsPosition position) {
      // After a resume, do not measure distance from the position recorded before the pause
      if (wasResumed) {
         wasResumed = false;
         // With currentPosition null, the distance and elevation step below is skipped for this
         // one fix.
         currentPosition = null;
      }
      /**
       * Calculate the distances if the previous position isnt a bad fix and the new
       * position has a moving, resting or unaccounted status, then update the distances
       * that are saved at the trip level.
       */
      if (currentPosition != null && currentPosition.getGpsFixData() != GpsFixData.BAD_FIX
         && (position.getType() == GpsPosition.TYPE_ACTIVE
            || position.getType() == GpsPosition.TYPE_RESTING
            || position.getType() == GpsPosition.TYPE_UNACCOUNTED)) {
         // Update the distances as we go
         updateDistance(position);

         // Update the elevation between the current and prev tracks
         try {
            // lastElement throws when the current track has no positions yet, as right after
            // newLap; the catch lets the fix through without an elevation change.
            updateElevation(
               position,
               currentTrack.getPositions().lastElement()
            );
         } catch (Throwable ignored) {
         }
      }
      // Update max speed if applicable
      if (position.getGpsFixData().getSpeed() > maxSpeed) {
         maxSpeed = position.getGpsFixData().getSpeed();
      }

      // Add our updated values to the position
      position.setDistance(totalDistance);
      // The stamped time is totalTime as last computed by calculateTotalTime; the steps below do
      // not change it.
      position.setTime(getTotalTime());

      // Update the time stats of our current track and trip
      GpsPosition prevPos = null;
      // Time stats need a previous position, so the first position of a track adds no time.
      if (currentTrack.getPositions().size() > 0) {
         try {
            prevPos = currentTrack.getPositions().lastElement();
         } catch (Throwable ignored) {
         }
         if (prevPos != null) {
            // The gap is the whole seconds between system timestamps, truncated: fixes 2500 ms
            // apart add 2 s to the bucket named by the new position's type.
            updateTripTimeValues(
               position.getType(),
               (int) ((position.getGpsFixData().getSystemTimestamp()
                  - prevPos.getGpsFixData().getSystemTimestamp()) / 1000)
            );
            currentTrack.updateTrackTimeValues(
               position.getType(),
               (int) ((position.getGpsFixData().getSystemTimestamp()
                  - prevPos.getGpsFixData().getSystemTimestamp()) / 1000)
            );
            updateFields(this);
         }
      }

      // Add the point to the current track
      currentTrack.addPosition(position, true, true, true);
      // Becomes the base for the next distance and redundant-point measurements.
      currentPosition = position;

      // Save the trip as soon as the first position of the first track is recorded
      if (tracks.size() == 1
         && currentTrack.getPositions().size() == 1) {
         // Saves once, when the first track receives its first position, so a new trip reaches
         // storage early; later saves come from callers such as saveIfNecessary and newLap.
         Debug.debugWrite(
            "addPosition saving as tracks.size=" + tracks.size()
            + " and currentTrack.getPositions().size()=  "
            + currentTrack.getPositions().size()
         );
         // The listener ignores both outcomes.
         saveAsync(
            new TripSaveListener() {
               public void saveComplete() {
               }

               public void saveFailed() {
               }
            }
         );
      }
   }

   /**
    * Records a status change that has no usable fix: a copy of BAD_FIX carrying the given type and
    * timestamp waits in statusQueue until the next real fix.
    */
   public void addToStatusQueue(int status, long timestamp) {
      GpsPosition redundantPosistion = new GpsPosition(GpsFixData.clone(GpsFixData.BAD_FIX));
      redundantPosistion.setType(status);
      redundantPosistion.getGpsFixData().setSystemTimestamp(timestamp);
      statusQueue.addElement(redundantPosistion);
   }

   /**
    * Updates the total and active distances in the trip as well as the total and active distances in the track.
    * @param position
    */
   private void updateDistance(GpsPosition position) {
      // Update the total distance
      double difference = GeodeticUtil.getAccurateDistance(
         currentPosition.getGpsFixData(),
         position.getGpsFixData()
      );
      // Total distance grows for every accepted position type; active distance below grows only
      // for active positions.
      totalDistance += difference;
      if (difference != 0) {
         saveDirtyFlags.setFlag(FLAG_DIRTY_TOTAL_DISTANCE, true);
      }
      // The track keeps its own total, raised by the same increment.
      currentTrack.updateDistance(difference);

      // Update the active distance
      if (position.getType() == GpsPosition.TYPE_ACTIVE) {
         if (difference != 0) {
            activeDistance += difference;
            saveDirtyFlags.setFlag(FLAG_DIRTY_ACTIVE_DIST, true);
         }
         currentTrack.updateActiveDistance(difference);
      }
   }

   /**
    * Counts elevation with a dead band of 10 around the last counted altitude. Example: from a
    * base of 100, readings of 105 (ignored), 112 (gain 12, base becomes 112), 104 (ignored) and
    * 101 (loss 11, base becomes 101).
    */
   private void updateElevation(GpsPosition position1, GpsPosition position2) {
      // Changes smaller than 10 are not counted until they add up from the last counted elevation
      float currElevation = position1.getGpsFixData().getAltitude();

      float difference;
      // An exact 0 is taken as unset, so the base is reseeded from position2, the previous track
      // position.
      if (prevElevation == 0) {
         prevElevation = position2.getGpsFixData().getAltitude();
      }

      difference = position1.getGpsFixData().getAltitude() - prevElevation;
      if (difference >= 10) {
         if (difference != 0) {
            elevationGain += difference;
            saveDirtyFlags.setFlag(FLAG_DIRTY_ELEV_GAIN, true);
         }
         // The base moves only when a change is counted, so several small steps in one direction
         // add up until together they pass 10.
         prevElevation = currElevation;
      } else if (difference <= -10) {
         if (difference != 0) {
            elevationLoss += difference * -1;
            saveDirtyFlags.setFlag(FLAG_DIRTY_ELEV_LOSS, true);
         }
         prevElevation = currElevation;
      }
   }

   /**
    * Stamps a position from a stationary fix with the distance it would reach from the last
    * position and the current total time, without changing any trip total; currentPosition must be
    * set.
    */
   public void addRedundantPosition(GpsPosition nonMovingPosition) {
      double difference = GeodeticUtil.getAccurateDistance(
         currentPosition.getGpsFixData(),
         nonMovingPosition.getGpsFixData()
      );
      nonMovingPosition.setDistance(totalDistance + difference);
      nonMovingPosition.setTime(getTotalTime());
      currentTrack.addPosition(nonMovingPosition, true);
   }

   /**
    * Passes the point to the current track, which returns the previous position's timestamp, or -1
    * when there is none, and credits the elapsed seconds. With updateTripTime the seconds go into
    * the trip and track time stats; otherwise, with calculateResting, they become the provisional
    * currentRestingTime. Example: a point 45 s after the previous one, with calculateResting,
    * gives getRestingTime = restingTime + 45.
    */
   public void updateRedundantPoint(GpsPosition redundantPositon, boolean updateTripTime, boolean calculateResting) {
      if (currentTrack != null) {

         double difference = GeodeticUtil.getAccurateDistance(
            currentPosition.getGpsFixData(),
            redundantPositon.getGpsFixData()
         );
         redundantPositon.setDistance(totalDistance + difference);
         redundantPositon.setTime(getTotalTime());
         long prevPosSystemTimestamp = currentTrack.updateRedundantPoint(redundantPositon);
         if (prevPosSystemTimestamp != -1) {
            int timeTillRedundantPoint = (int) ((redundantPositon.getGpsFixData().getSystemTimestamp() - prevPosSystemTimestamp) / 1000);

            if (updateTripTime) {
               updateTripTimeValues(redundantPositon.getType(), timeTillRedundantPoint);
               currentTrack.updateTrackTimeValues(redundantPositon.getType(), timeTillRedundantPoint);
               updateFields(this);
            } else if (calculateResting) {
               // Assigned, not added: each call replaces the provisional span measured since the
               // last committed position.
               if (currentRestingTime != timeTillRedundantPoint) {
                  currentRestingTime = timeTillRedundantPoint;
                  saveDirtyFlags.setFlag(FLAG_DIRTY_REST_TIME, true);
               }
            }
         }
      }
   }

   /**
    * Adds the seconds to the bucket for the position type and ignores all other types. Active time
    * gets no dirty flag. A resting position resets the provisional currentRestingTime, because the
    * full gap is now part of restingTime.
    */
   private void updateTripTimeValues(int positionStatus, long timeTillCurrentPoint) {
      switch (positionStatus) {
         case GpsPosition.TYPE_ACTIVE:
            activeTime += timeTillCurrentPoint;
            break;
         case GpsPosition.TYPE_RESTING:
            if (timeTillCurrentPoint != 0) {
               restingTime += timeTillCurrentPoint;
               saveDirtyFlags.setFlag(FLAG_DIRTY_REST_TIME, true);
            }
            currentRestingTime = 0;
            break;
         case GpsPosition.TYPE_UNACCOUNTED:
            if (timeTillCurrentPoint != 0) {
               unaccountedTime += timeTillCurrentPoint;
               saveDirtyFlags.setFlag(FLAG_DIRTY_UNCCNT_TIME, true);
            }
            break;
      }
   }

   /**
    * Same lookup order as findTrackWithId: live routes first, then routes queued for deletion.
    */
   public Route findRouteWithId(int routeId) {
      if (routeId != Route.UNINITIALIZED) {
         int vecSize = routes.size();
         for (int i = 0; i < vecSize; i++) {
            Route route = routes.elementAt(i);
            if (routeId == route.getId()) {
               return route;
            }
         }
      }
      if (routeId != Route.UNINITIALIZED) {
         int vecSize = routesToDelete.size();
         for (int i = 0; i < vecSize; i++) {
            Route route = routesToDelete.elementAt(i);
            if (routeId == route.getId()) {
               return route;
            }
         }
      }
      return null;
   }

   public Vector<Route> getToDeleteRoutes() {
      return routesToDelete;
   }

   public Vector<Route> getRoutes() {
      return routes;
   }

   public void addRoutes(Vector<Route> routes) {
      for (Route route : routes) {
         addRoute(route);
      }
   }

   public void addRoute(Route route) {
      routes.addElement(route);
   }

   public void addToDeleteRoute(Route route) {
      routesToDelete.addElement(route);
   }

   /**
    * Appends to the last route, so a route must be added first; Vector.lastElement throws
    * NoSuchElementException when routes is empty.
    */
   public void addRoutePoint(RoutePoint routePoint) {
      routes.lastElement().addRoutePoint(routePoint);
   }

   /**
    * Same lookup order for custom maps: live maps first, then maps queued for deletion.
    */
   public CustomMap findCustomMapWithId(int customMapId) {
      if (customMapId != CustomMap.UNINITIALIZED) {
         int vecSize = customMaps.size();
         for (int i = 0; i < vecSize; i++) {
            CustomMap customMap = customMaps.elementAt(i);
            if (customMapId == customMap.getId()) {
               return customMap;
            }
         }
      }

      if (customMapId != CustomMap.UNINITIALIZED) {
         int vecSize = customMapsToDelete.size();
         for (int i = 0; i < vecSize; i++) {
            CustomMap customMap = customMapsToDelete.elementAt(i);
            if (customMapId == customMap.getId()) {
               return customMap;
            }
         }
      }

      return null;
   }

   public Vector<CustomMap> getToDeleteCustomMaps() {
      return customMapsToDelete;
   }

   public Vector<CustomMap> getCustomMaps() {
      return customMaps;
   }

   public void addCustomMaps(Vector<CustomMap> customMaps) {
      for (CustomMap customMap : customMaps) {
         addCustomMap(customMap);
      }
   }

   public void addCustomMap(CustomMap customMap) {
      customMaps.addElement(customMap);
   }

   public void addToDeleteCustomMap(CustomMap customMap) {
      customMapsToDelete.addElement(customMap);
   }

   /**
    * Invalidates all the routes with ids.
    */
    public void invalidateRoutes() {
      // Only routes with local ids are marked. Together with removeInvalidRoutes this forms a
      // mark-and-sweep: a marked route that is not set valid again in between is dropped, while
      // routes never saved stay valid and survive.
      for (int i = 0; i < routes.size(); i++) {
         Route route = routes.elementAt(i);
         if (route.getId() != Route.UNINITIALIZED) {
            route.setValid(false);
         }
      }

      for (int i = 0; i < routesToDelete.size(); i++) {
         Route route = routesToDelete.elementAt(i);
         if (route.getId() != Route.UNINITIALIZED) {
            route.setValid(false);
         }
      }
   }

   /**
    * Removes all routes that are not valid
    */
    public void removeInvalidRoutes() {
      // Iterator.remove deletes during the walk without skipping the element that shifts into the
      // removed slot.
      Iterator <Route> itr = routes.iterator();
      while (itr.hasNext()) {
         Route route = itr.next();
         if (!route.isValid()) {
            itr.remove();
         }
      }

      itr = routesToDelete.iterator();
      while (itr.hasNext()) {
         Route route = itr.next();
         if (!route.isValid()) {
            itr.remove();
         }
      }
   }

   /**
    * Invalidates all the point of interest with ids.
    */
   public void invalidatePois() {
      // Marks every point that has a local id as invalid, in both lists, ready for
      // removeInvalidPois to drop those not revalidated.
      for (int i = 0; i < points.size(); i++) {
         PointOfInterest p = (PointOfInterest) points.elementAt(i);
         if (p.getId() != PointOfInterest.UNINITIALIZED) {
            p.setValid(false);
         }
      }

      for (int i = 0; i < pointsToDelete.size(); i++) {
         PointOfInterest p = (PointOfInterest) pointsToDelete.elementAt(i);
         if (p.getId() != PointOfInterest.UNINITIALIZED) {
            p.setValid(false);
         }
      }
   }

   /**
    * Removes all point of interest that are not valid
    */
    public void removeInvalidPois() {
      // Sweeps both point lists, keeping only points still marked valid.
      Iterator itr = points.iterator();
      while (itr.hasNext()) {
         PointOfInterest poi = (PointOfInterest) itr.next();
         if (!poi.isValid()) {
            itr.remove();
         }
      }

      itr = pointsToDelete.iterator();
      while (itr.hasNext()) {
         PointOfInterest poi = (PointOfInterest) itr.next();
         if (!poi.isValid()) {
            itr.remove();
         }
      }
   }

   /**
    * Invalidates all the tracks with ids.
    */
    public void invalidateTracks() {
      // Marks every track that has a local id as invalid; removeInvalidTracks later drops any that
      // were not revalidated.
      for (int i = 0; i < tracks.size(); i++) {
         Track track = (Track) tracks.elementAt(i);
         if (track.getId() != Track.UNINITIALIZED) {
            track.setValid(false);
         }
      }

      for (int i = 0; i < tracksToDelete.size(); i++) {
         Track track = (Track) tracksToDelete.elementAt(i);
         if (track.getId() != Track.UNINITIALIZED) {
            track.setValid(false);
         }
      }
   }

   /**
    * Removes all the tracks that are not valid
    */
    public void removeInvalidTracks() {
      // Sweeps both track lists with Iterator.remove, keeping only valid tracks.
      Iterator itr = tracks.iterator();
      while (itr.hasNext()) {
         Track track = (Track) itr.next();
         if (!track.isValid()) {
            itr.remove();
         }
      }

      itr = tracksToDelete.iterator();
      while (itr.hasNext()) {
         Track track = (Track) itr.next();
         if (!track.isValid()) {
            itr.remove();
         }
      }
   }

   public void invalidateCustomMaps() {
      // Same mark step for custom maps with local ids, in both lists.
      for (int i = 0; i < customMaps.size(); i++) {
         CustomMap customMap = customMaps.elementAt(i);
         if (customMap.getId() != CustomMap.UNINITIALIZED) {
            customMap.setValid(false);
         }
      }

      for (int i = 0; i < customMapsToDelete.size(); i++) {
         CustomMap customMap = customMapsToDelete.elementAt(i);
         if (customMap.getId() != CustomMap.UNINITIALIZED) {
            customMap.setValid(false);
         }
      }
   }

   public void removeInvalidCustomMaps() {
      // Same sweep for custom maps, dropping any still marked invalid.
      Iterator <CustomMap> itr = customMaps.iterator();
      while (itr.hasNext()) {
         CustomMap customMap = itr.next();
         if (!customMap.isValid()) {
            itr.remove();
         }
      }

      itr = customMapsToDelete.iterator();
      while (itr.hasNext()) {
         CustomMap customMap = itr.next();
         if (!customMap.isValid()) {
            itr.remove();
         }
      }
   }

   public int getLapCount() {
      return tracks.size();
   }

   /**
    * With isCurrent, the track also becomes the recording target and the periodic-save count
    * restarts; the trip totals are not touched.
    */
   public void addTrack(Track track, boolean isCurrent) {
      if (isCurrent) {
         currentTrack = track;
         lastSavedPointCount = 0;
      }
      tracks.addElement(track);
   }

   /**
    * Updates the trip information with values of the track. (IE distance totals etc.)
    * @param track
    */
   public void addTrackAndUpdateStats(Track track, boolean isCurrent) {
      addTrack(track, isCurrent);
      // Only distance is added to the trip; times and calories stay as they were.
      if (track.getDistance() != 0) {
         setTotalDistance(totalDistance + track.getDistance());
      }
   }

   public void addToDeleteTrack(Track track) {
      tracksToDelete.addElement(track);
   }

   /**
    * Closes the current lap and opens a new one. The old track is stopped, its zoom levels and
    * point reduction are finalized, and the trip is saved on a background thread. The new track is
    * then created, started if the trip is running and unpaused, appended, and named according to
    * the application type.
    */
   public void newLap() {
      currentTrack.stop();
      currentTrack.setZoomLevels();
      currentTrack.setPointReductionApplied(true);
      saveAsync();
      currentTrack = new Track(activity);
      lastSavedPointCount = 0;
      if (isStarted() && !isPaused) {
         // Starting at the trip clock keeps the new lap's time aligned with the trip.
         currentTrack.start(getCurrentTime());
      }
      tracks.addElement(currentTrack);
      // Example: in the fitness type, with two earlier tracks the new lap is the third element and
      // is named with the lap string and 3.
      if (ConfigurationManager.appType.get() == ConfigurationManager.APP_TYPE_FITNESS) {
         currentTrack.setName("" + ResourceManager.getString("lap") + " "
            + tracks.size());
      } else if (ConfigurationManager.appType.get() == ConfigurationManager.APP_TYPE_NAVIGATION) {
         currentTrack.setName(getNextDefaultTrackName());
      }
   }

   /**
    * Builds prefix - base n, starting n at the current track count and raising it until no track
    * has the same trimmed, case-insensitive name. Example: with an empty prefix, base Track and
    * three tracks, Track 3 is tried first, and Track 4 is used if Track 3 exists.
    */
   private String getNextDefaultTrackName() {
      String baseName = ResourceManager.getString("track");
      int n = tracks.size();
      String prefix = ConfigurationManager.objectPrefix.get();
      String suggest;
      do {
         suggest = prefix + (prefix.length() > 0 ? " - " : "") + baseName + " "
            + n;
         // When the server URL contains a certain marker, the platform name is appended to each
         // candidate before the uniqueness check.
         if (ConfigurationManager.serverUrl.get().indexOf("vdev") != -1) {
            suggest += " Android";
         }
         n++;
      } while (hasTrackWithSameName(suggest));
      return suggest;
   }

   private boolean hasTrackWithSameName(String name) {
      for (int i = 0; i < tracks.size(); i++) {
         Track t = (Track) tracks.elementAt(i);
         if (t.getName() != null && t.getName().trim().equalsIgnoreCase(name)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns the total time for the required track as well as the sum of the accumulated total times prior to that track.
    * @param track
    * @return total time prior and including the specified track
    *         0 if the track is not part of the trip.
    */
   public int getSplitTime(Track track) {
      // Example: tracks of 600, 900 and 300 seconds give 1500 for the second track.
      int returnTime = 0;
      int trackIndex = tracks.indexOf(track);
      if (trackIndex != -1) {
         for (int i = trackIndex; i >= 0; i--) {
            returnTime += ((Track) tracks.elementAt(i)).getTotalTime();
         }
      }
      return returnTime;
   }

   public boolean isStarted() {
      return isTripStarted;
   }

   public boolean isStopped() {
      return isStopped;
   }

   public void start() {
      // Captures the time accumulated before this run, so calculateTotalTime adds only the newly
      // elapsed seconds.
      initialTotalTime = totalTime;
      tripStartTime = System.currentTimeMillis();
      isStopped = false;
      isTripStarted = true;
      // As after a resume, the new track's first fix starts a new distance segment.
      wasResumed = true;
      // The track starts at the trip clock, tripStartTime plus tripTimer as last set.
      currentTrack.start(getCurrentTime());
      /** Add a POI when in navigation mode*/
      if (activity instanceof NavigationActivity) {
         addPOI = true;
      }
   }

   /**
    * Reopens a stopped trip. totalTimeBeforeContinue records the time so far, the current track
    * resumes recording, and clearing FLAG_UPLOADED marks the trip as needing upload again.
    */
   public void continueRecording(boolean addPoiOnContinue) {
      isStopped = false;
      isTripStarted = true;
      totalTimeBeforeContinue = getTotalTime();
      currentTrack.continueRecording(getCurrentTime());
      if (activity instanceof NavigationActivity && addPoiOnContinue) {
         addPOI = true;
      }
      setFlag(FLAG_UPLOADED, false);
   }
   
   /**
    * The new track is not added to tracks.
    */
   public void createTrack() {
      currentTrack = new Track(activity);
      lastSavedPointCount = 0;
   }

   /**
    * Starts a pause at the trip clock; while isPaused holds, updateTripTime keeps growing
    * totalPausedTime.
    */
   public void pause() {
      isPaused = true;
      currentPausedTime = 0;
      pausedStartTime = getCurrentTime();
      // resume sets wasResumed, so only the first fix after resume skips distance.
      wasResumed = false;
      currentTrack.pause();
   }

   public void resume() {
      isPaused = false;
      wasResumed = true;
      // Resets the increment base so the next pause accumulates from 0.
      previousPausedTime = 0;
      // A track that never started, such as one made by newLap while paused, is started rather
      // than resumed.
      if (!currentTrack.isStarted()) {
         currentTrack.start(getCurrentTime());
      } else {
         currentTrack.resume();
      }
   }

   /**
    * Stops recording and resets the trip clock fields; anything thrown while stopping the track is
    * swallowed, so callers see no error.
    */
   public void stop() {
      try {
         isStopped = true;
         currentTrack.stop();
         tripStartTime = 0;
         totalTimeBeforeContinue = 0;
         addPOI = false;
         tripTimer = 0;
      } catch (Throwable e) {
      }
   }

   public int getCurrentLapTime() {
      return currentTrack.getTotalTime();
   }

   public int getPrevLapTime() {
      // The last track is taken as the current lap, so the previous lap is the one before it; with
      // one track or none, 0 is returned.
      if (tracks.size() <= 1) {
         return 0;
      }
      return ((Track) tracks.elementAt(tracks.size() - 2)).getTotalTime();
   }

   public double getCurrentLapDistance() {
      return currentTrack.getDistance();
   }

   public double getPrevLapDistance() {
      if (tracks.size() <= 1) {
         return 0;
      }
      return ((Track) tracks.elementAt(tracks.size() - 2)).getDistance();
   }

   public double getCurrentLapAvgSpeed() {
      return currentTrack.getAverageSpeed();
   }

   public double getPrevLapAvgSpeed() {
      if (tracks.size() <= 1) {
         return 0;
      }
      return ((Track) tracks.elementAt(tracks.size() - 2)).getAverageSpeed();
   }

   public int getCalories() {
      return calories;
   }

   public boolean needsSavingCal() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_CAL);
   }

   public void setCalories(int calories) {
      if (this.calories != calories) {
         this.calories = calories;
         saveDirtyFlags.setFlag(FLAG_DIRTY_CAL, true);
      }
   }

   public int getDifficulty() {
      return difficulty;
   }

   public void setDifficulty(int difficulty) {
      this.difficulty = difficulty;
   }

   public void setAnimalName(String animalName) {
      if (this.animalName != animalName && (this.animalName == null || !this.animalName.equals(animalName))) {
         this.animalName = animalName;
         saveDirtyFlags.setFlag(FLAG_DIRTY_ANIMAL_NAME, true);
      }
   }

   public boolean needsSavingAnimalName() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_ANIMAL_NAME);
   }

   public String getAnimalName() {
      return animalName;
   }


   /**
    * Replaces the trip calories with the sum over all tracks, marking the value unsaved only when
    * the sum differs.
    */
   public void calculateCalories()  {
      int tripCalories = 0;
      for (int i = 0; i < tracks.size(); i++) {
         tripCalories += ((Track) tracks.elementAt(i)).getCalories();
      }
      setCalories(tripCalories);
   }

   public double getActiveDistance() {
      return activeDistance;
   }

   public boolean needsSavingActiveDist() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_ACTIVE_DIST);
   }

   public void setActiveDistance(double activeDistance) {
      if (this.activeDistance != activeDistance) {
         this.activeDistance = activeDistance;
         saveDirtyFlags.setFlag(FLAG_DIRTY_ACTIVE_DIST, true);
      }
   }

   public double getTotalDistance() {
      return totalDistance;
   }

   public boolean needsSavingTotalDistance() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_TOTAL_DISTANCE);
   }

   public void setTotalDistance(double totalDistance) {
      if (this.totalDistance != totalDistance) {
         this.totalDistance = totalDistance;
         saveDirtyFlags.setFlag(FLAG_DIRTY_TOTAL_DISTANCE, true);
      }
   }

   /**
    * Active distance divided by 1000, over active time in hours. Example: 5000 over 1800 s gives 5
    * / 0.5 = 10. A result above a positive maxSpeed is capped to it, and 0 is returned when either
    * input is 0.
    */
   public double getAverageSpeed() {
      double avgSpeed = 0;
      try {
         if (getActiveDistance() != 0 && getActiveTime() != 0) {
            avgSpeed = (getActiveDistance() / 1000)
               / ((double) getActiveTime() / 3600.0);

            if (maxSpeed > 0 && avgSpeed > maxSpeed) {
               avgSpeed = maxSpeed;
            }
         }
      } catch (Throwable e) {
         Debug.debugWrite("TP::ex: " + e.toString());
      }
      return avgSpeed;
   }

   /**
    * Inverse of the average speed, scaled by 3600: a speed of 10 gives 360. A speed of 0 returns 0
    * instead of dividing by zero.
    */
   public double getAveragePace() {
      double avgSpeed = getAverageSpeed();
      if (avgSpeed == 0) {
         return 0;
      }
      return (1.0 / avgSpeed) * 3600.0;
   }

   /**
    * Advances the trip clock to now and, while paused, adds only the pause seconds gained since
    * the last call. Example: a pause 3 s old with previousPausedTime 0 adds 3 s; two seconds
    * later, 2 more are added.
    */
   public void updateTripTime() {
      long currTime = System.currentTimeMillis();
      tripTimer = currTime - tripStartTime;
      currentTrack.updateTrackTime(currTime);

      if (isPaused) {
         // Truncated to whole seconds since the pause began.
         currentPausedTime = (int) ((currTime - pausedStartTime) / 1000);
         totalPausedTime += (currentPausedTime - previousPausedTime);
         previousPausedTime = currentPausedTime;
      }
   }

   public void addPausedTime(int toAdd) {
      totalPausedTime += toAdd;
   }

   public long getCurrentPausedTime() {
      // Pause start plus the whole paused seconds, in milliseconds.
      return pausedStartTime + currentPausedTime * 1000;
   }

   public long getCurrentTime() {
      // The wall-clock time of the last updateTripTime call, or tripStartTime when the clock has
      // not advanced yet.
      return tripStartTime + tripTimer;
   }

   public int getTotalTime() {
      return totalTime;
   }

   public boolean needsSavingTotalTime() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_TOTAL_TIME);
   }

   public void setTotalTime(int totalTime) {
      if (this.totalTime != totalTime) {
         this.totalTime = totalTime;
         saveDirtyFlags.setFlag(FLAG_DIRTY_TOTAL_TIME, true);
      }
   }

   /**
    * Total time is initialTotalTime plus elapsed seconds minus paused seconds, clamped at 0, and
    * it is recomputed only while running and unpaused. Example: 600 before start, 125000 ms
    * elapsed and 20 s paused give 600 + 125 - 20 = 705.
    */
   public void calculateTotalTime() {
      if (tripStartTime > 0 && !isPaused) {
         int oldTotalTime = totalTime;
         totalTime = initialTotalTime + (int) (tripTimer / 1000) - totalPausedTime;
         if (totalTime < 0) {
            totalTime = 0;
         }
         if (oldTotalTime != totalTime) {
            saveDirtyFlags.setFlag(FLAG_DIRTY_TOTAL_TIME, true);
         }
      }
   }

   public int getActiveTime() {
      return activeTime;
   }

   public void setActiveTime(int activeTime) {
      // No dirty flag is set, unlike the other statistic setters.
      this.activeTime = activeTime;
   }

   public int getMediaCount() {
      return mediaCount;
   }

   public void incrementMediaCount() {
      mediaCount++;
   }

   public void decrementMediaCount() {
      mediaCount--;
   }

   /**
    * Derives active time as total minus resting minus unaccounted, but never lowers the stored
    * value. Example: 1000 - 200 - 50 = 750 replaces a stored 700 but not a stored 800.
    */
   public void calculateActiveTime() {
      int active =
         getTotalTime()
            - getRestingTime()
            - getUnaccountedTime();
      activeTime = (active > activeTime ? active : activeTime);
   }

   /**
    * Derives the total active distance and time from the sum of their values for each track in this trip.
    */
   public void deriveActiveDistanceAndTimeFromTracks() {
      // Adds each track's active time and distance to the current values rather than replacing
      // them, so both must start at 0, as on a freshly deserialized trip. The first failing track
      // ends the loop. The local tracks is the same list as the field.
      Vector tracks = getTracks();
      int trkSize = tracks.size();
      for (int i = 0; i < trkSize; i++) {
         try {
            Track track = (Track) tracks.elementAt(i);
            activeTime += track.getActiveTime();
            double dist = track.getActiveDistance();
            if (dist != 0) {
               activeDistance += dist;
               saveDirtyFlags.setFlag(FLAG_DIRTY_ACTIVE_DIST, true);
            }
         } catch (Throwable e) {
            break;
         }
      }
   }

   public int getRestingTime() {
      // Includes the provisional span from updateRedundantPoint that has not been committed yet.
      return restingTime + currentRestingTime;
   }

   public boolean needsSavingRestingTime() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_REST_TIME);
   }

   public void setRestingTime(int restingTime) {
      if (this.restingTime != restingTime) {
         this.restingTime = restingTime;
         saveDirtyFlags.setFlag(FLAG_DIRTY_REST_TIME, true);
      }
   }

   public int getUnaccountedTime() {
      return unaccountedTime;
   }

   public boolean needsSavingUnccntTime() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_UNCCNT_TIME);
   }

   public void setUnaccountedTime(int unaccountedTime) {
      if (this.unaccountedTime != unaccountedTime) {
         this.unaccountedTime = unaccountedTime;
         saveDirtyFlags.setFlag(FLAG_DIRTY_UNCCNT_TIME, true);
      }
   }

   public float getElevationGain() {
      return elevationGain;
   }

   public boolean needsSavingElevGain() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_ELEV_GAIN);
   }

   public void setElevationGain(float elevationGain) {
      if (this.elevationGain != elevationGain) {
         this.elevationGain = elevationGain;
         saveDirtyFlags.setFlag(FLAG_DIRTY_ELEV_GAIN, true);
      }
   }

   public float getElevationLoss() {
      return elevationLoss;
   }

   public boolean needsSavingElevLoss() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_ELEV_LOSS);
   }

   public void setElevationLoss(float elevationLoss) {
      if (this.elevationLoss != elevationLoss) {
         this.elevationLoss = elevationLoss;
         saveDirtyFlags.setFlag(FLAG_DIRTY_ELEV_LOSS, true);
      }
   }

   public double getMaxSpeed() {
      return maxSpeed;
   }

   public void setMaxSpeed(double maxSpeed) {
      this.maxSpeed = maxSpeed;
   }

   /**
    * Sets the geo functions basis object to the centerpoint of the trips extents.
    */
   public void setBasis() {
      // Centers the shared GeoFunctions basis on the trip; a trip with no extents leaves the basis
      // unchanged.
      GeoRegion extents = getExtents();
      if (extents != null) {
         GeoFunctions.getGeoFunctions().updateBasis(extents.getCenterPoint());
      }
   }

   /**
    * Pushes the trip's formatted statistics into the display fields held by TripFieldManager, and
    * is called after each time update while recording. The trip must have an activity, since the
    * calories check reads its id.
    */
   public static void updateFields(Trip trip) {
      final UnitFormatter fmt = new UnitFormatter();

      // Total Time
      TripFieldManager.getFieldById(TripFieldManager.TOTAL_TIME_ID).setValue(fmt.getTimeValue(trip.getTotalTime()));

      // Resting Time
      TripFieldManager.getFieldById(TripFieldManager.RESTING_TIME_ID).setValue(fmt.getTimeValue(trip.getRestingTime()));

      // Moving Time
      TripFieldManager.getFieldById(TripFieldManager.ACTIVE_TIME_ID).setValue(fmt.getTimeValue(trip.getActiveTime()));

      // Unaccounted Time
      TripFieldManager.getFieldById(TripFieldManager.UNACCOUNTED_TIME_ID).setValue(fmt.getTimeValue(trip.getUnaccountedTime()));

      // Avg Speed
      TripFieldManager.getFieldById(TripFieldManager.AVG_SPEED_ID).setValue(fmt.getSpeedValueWithoutUnit(trip.getAverageSpeed()), fmt.getSpeedUnits());

      // Avg Pace
      TripFieldManager.getFieldById(TripFieldManager.AVG_PACE_ID).setValue(fmt.getPaceValueWithoutUnit(trip.getAveragePace()), fmt.getPaceUnits());

      // Max Speed
      TripFieldManager.getFieldById(TripFieldManager.MAX_SPEED_ID).setValue(fmt.getSpeedValueWithoutUnit(trip.getMaxSpeed()), fmt.getSpeedUnits());

      // Calories
      TripField calField = TripFieldManager.getFieldById(TripFieldManager.CALORIES_ID);
      // Calories are shown only when the activity has a positive calorie-per-distance factor or
      // the trip already has calories; otherwise the field is marked unavailable and shows N/A.
      if (ActivityFactors.getCaloriePerDistance(trip.activity.getId()) > 0
         || trip.getCalories() > 0) {
         calField.setAvailable(true);
         calField.setValue(String.valueOf(trip.getCalories()));
      } else {
         calField.setAvailable(false);
         calField.setValue("N/A");
      }

      // Total Distance
      TripFieldManager.getFieldById(TripFieldManager.DISTANCE_ID).setValue(fmt.getDistanceValueWithoutUnit(trip.getTotalDistance()), fmt.getDistanceUnits());

      // Moving Distance
      TripFieldManager.getFieldById(TripFieldManager.ACTIVE_DISTANCE_ID).setValue(fmt.getDistanceValueWithoutUnit(trip.getActiveDistance()), fmt.getDistanceUnits());

      // Lap Time
      TripFieldManager.getFieldById(TripFieldManager.LAP_TIME_ID).setValue(fmt.getTimeValue(trip.getCurrentLapTime()));

      // Lap Dst
      TripFieldManager.getFieldById(TripFieldManager.LAP_DISTANCE_ID).setValue(fmt.getDistanceValueWithoutUnit(trip.getCurrentLapDistance()), fmt.getDistanceUnits());

      // Current Lap Distance
      TripFieldManager.getFieldById(TripFieldManager.ACTIVE_LAP_DISTANCE_ID).setValue(fmt.getDistanceValueWithoutUnit(trip.getCurrentTrack().getActiveDistance()), fmt.getDistanceUnits());

      // Lap Avg
      TripFieldManager.getFieldById(TripFieldManager.LAP_AVG_SPEED_ID).setValue(fmt.getSpeedValueWithoutUnit(trip.getCurrentLapAvgSpeed()), fmt.getSpeedUnits());

      // Prev Lap Time
      TripFieldManager.getFieldById(TripFieldManager.PREV_LAP_TIME_ID).setValue(fmt.getTimeValue(trip.getPrevLapTime()));

      // Prev Lap Dst
      TripFieldManager.getFieldById(TripFieldManager.PREV_LAP_DISTANCE_ID).setValue(fmt.getDistanceValueWithoutUnit(trip.getPrevLapDistance()), fmt.getDistanceUnits());

      // Prev Lap Avg
      TripFieldManager.getFieldById(TripFieldManager.PREV_LAP_AVG_SPEED_ID).setValue(fmt.getSpeedValueWithoutUnit(trip.getPrevLapAvgSpeed()), fmt.getSpeedUnits());

      // Lap Count
      TripFieldManager.getFieldById(TripFieldManager.LAP_COUNT_ID).setValue(String.valueOf(trip.getLapCount()));

      // Elevation Gain
      TripFieldManager.getFieldById(TripFieldManager.ELEVATION_GAIN_ID).setValue(fmt.getElevationValueWithoutUnit(trip.getElevationGain()),
         fmt.getElevationUnits());

      // Elevation Loss
      TripFieldManager.getFieldById(TripFieldManager.ELEVATION_LOSS_ID).setValue(fmt.getElevationValueWithoutUnit(trip.getElevationLoss()),
         fmt.getElevationUnits());

      // Elevation Gain / Loss
      String eGainLoss = "+" + fmt.getElevationValueWithoutUnit(trip.getElevationGain()) + "/-" + fmt.getElevationValueWithoutUnit(trip.getElevationLoss());
      // Example: a gain of 120 and a loss of 45 display as +120/-45.
      TripFieldManager.getFieldById(TripFieldManager.ELEVATION_GAIN_LOSS_ID).setValue(eGainLoss, fmt.getElevationUnits());

      // Elevation Total
      TripFieldManager.getFieldById(TripFieldManager.ELEVATION_CHANGE_ID).setValue(fmt.getElevationValueWithoutUnit(trip.getElevationGain() - trip.getElevationLoss()), fmt.getElevationUnits());

      // Current time
      TripFieldManager.getFieldById(TripFieldManager.TIME_OF_DAY_ID).setValue(DateTime.getTimeOfDay(false));

      // Breadcrumbs
      TripFieldManager.getFieldById(TripFieldManager.TRACK_POINTS_ID).setValue(Integer.valueOf(trip.getCurrentTrack().getPositions().size()).toString());
   }

   /**
    * For a metadata-only trip, loads the full trip by index id through TripManager while holding
    * this trip's write lock, and returns it when it has a local id. Otherwise, or when this trip
    * already holds full data, returns this trip.
    */
   public Trip getFullTrip() {

      Trip fullTrip;

      if (metadataOnly) {
         writeLock();
         try {
            fullTrip = TripManager.getInstance().getFullTrip(indexId);
         } finally {
            writeUnlock();
         }

         // An UNINITIALIZED id means the full trip could not be loaded.
         if (fullTrip.id != UNINITIALIZED) {
            return fullTrip;
         }
         // The full trip could not be loaded: fall back to this trip
         fullTrip.writeLock();
         fullTrip.writeUnlock();
      }
      fullTrip = this;

      return fullTrip;
   }

   public void removeGpsData() {
      TripManager.getInstance().removeGpsData(this);
   }

   public void removeTrack(Track track) {
      TripManager.getInstance().removeTrackFromTrip(track, this);
   }

   public void removePOI(PointOfInterest poi) {
      TripManager.getInstance().removePOIFromTrip(poi, this);
   }

   /**
    * Recomputes the cumulative distance and elapsed time of every position of the trip.
    */
   public void calculateRelativeStats() {
      // Recomputes position distances and times across all tracks as one sequence: distance
      // carries over track boundaries, and time counts seconds from the first fix's timestamp.
      // Example: fixes at 0, 30 and 75 s get times 0, 30 and 75. Positions without fix data are
      // skipped and do not break the chain.
      GpsFixData prevFix = null;
      long startTime = -1;
		double overallDistance = 0.0;

      for (int i = 0; i < tracks.size(); i++) {
         Vector<GpsPosition> trackPoints = ((Track) tracks.elementAt(i)).getPositions();
         for (int j = 0; j < trackPoints.size(); j++) {
            GpsPosition gpsPos = trackPoints.elementAt(j);
            GpsFixData fix = gpsPos.getGpsFixData();
            if (fix != null) {
            // Seeds the shared basis from the first fix when none is set.
            if (GeoFunctions.getGeoFunctions().getBasis() == null) {
               GeoFunctions.getGeoFunctions().updateBasis(new GeodeticCoordinate(fix.getLatitude(), fix.getLongitude()));
            }

            if (null != prevFix) {
               overallDistance += GeodeticUtil.getAccurateDistance(prevFix, fix);
            }
            gpsPos.setDistance(overallDistance);

            if (-1 == startTime) {
               startTime = gpsPos.getGpsFixData().getTimestamp();
            }
            // Uses getTimestamp, not the system timestamp used while recording.
            gpsPos.setTime((int) ((gpsPos.getGpsFixData().getTimestamp() - startTime) / 1000));
            prevFix = fix;
            }
         }
      }
   }

   public void saveAsync() {
      saveAsync(null);
   }

   /**
    * Each call starts its own thread, so saves from newLap, addPosition and saveIfNecessary can
    * run at the same time.
    */
   public void saveAsync(TripSaveListener listener) {
      TripSaveThread tripSaveThread = new TripSaveThread(listener);
      new Thread(tripSaveThread).start();
   }

   /**
    * Checks if lastSavedPointCount has gone past the POINTS_BEFORE_SAVE and attempts to save the trip if it has.
    */
   public void saveIfNecessary() {
      // Example: with lastSavedPointCount at 8, a save starts at 12 positions and records 12; at
      // 11 nothing happens.
      int pointCount = currentTrack.getPositions().size();
      if (pointCount - lastSavedPointCount >= POINTS_BEFORE_SAVE) {
         lastSavedPointCount = pointCount;
         saveAsync();
      }
   }

   /**
    * Clears pending sync state after a successful upload. Points are completed only when they have
    * a server id or no media, matching what serialize sends. Tracks are completed under one
    * specific application name or when this is not the trip being recorded, so the recording
    * trip's tracks stay pending. Custom maps follow the same rule as points, using their file
    * name.
    */
   public void onTripUploaded() {
      setFlag(FLAG_UPLOADED, true);
      setSyncDirtyFlags(0);
      for (int i = 0; i < points.size(); i++) {
         PointOfInterest poi = (PointOfInterest) points.elementAt(i);
         if (poi.getServerId() != PointOfInterest.UNINITIALIZED || poi.getMedia() == null) {
            poi.onUploadComplete();
         }
      }

      for (int i = 0; i < pointsToDelete.size(); i++) {
         PointOfInterest poi = (PointOfInterest) pointsToDelete.elementAt(i);
         poi.onUploadComplete();
      }

      if ("TerrainNavigatorMobile".equalsIgnoreCase(ConfigurationManager.applicationName.get())
         || id != ConfigurationManager.currentlyRecordingTripId.get()) {
         for (int i = 0; i < tracks.size(); i++) {
            Track track = (Track) tracks.elementAt(i);
            track.onUploadComplete();
         }
      }

      for (int i = 0; i < tracksToDelete.size(); i++) {
         Track track = (Track) tracksToDelete.elementAt(i);
         track.onUploadComplete();
      }

      for (int i = 0; i < routes.size(); i++) {
         Route route = routes.elementAt(i);
         route.onUploadComplete();
      }

      for (int i = 0; i < routesToDelete.size(); i++) {
         Route route = routesToDelete.elementAt(i);
         route.onUploadComplete();
      }

      for (int i = 0; i < customMaps.size(); i++) {
         CustomMap customMap = customMaps.elementAt(i);
         if (customMap.getServerId() != CustomMap.UNINITIALIZED || customMap.getFilename() == null) {
            customMap.onUploadComplete();
         }
      }

      for (int i = 0; i < customMapsToDelete.size(); i++) {
         CustomMap customMap = customMapsToDelete.elementAt(i);
         customMap.onUploadComplete();
      }
   }

   /**
    * The full trip, GPS data included, is now present, so FLAG_NO_GPS_DATA_PERSISTED is cleared
    * and every live child is marked downloaded.
    */
   public void onFullTripDownloaded() {
      setFlag(FLAG_NO_GPS_DATA_PERSISTED, false);
      setFlag(FLAG_UPLOADED, true);
      setSyncDirtyFlags(0);
      for (int i = 0; i < points.size(); i++) {
         PointOfInterest poi = (PointOfInterest) points.elementAt(i);
         poi.onDownloadComplete();
      }

      for (int i = 0; i < tracks.size(); i++) {
         Track track = (Track) tracks.elementAt(i);
         track.onDownloadComplete();
      }

      for (int i = 0; i < routes.size(); i++) {
         Route route = routes.elementAt(i);
         route.onDownloadComplete();
      }

      for (int i = 0; i < customMaps.size(); i++) {
         CustomMap customMap = customMaps.elementAt(i);
         customMap.onDownloadComplete();
      }
   }

   /**
    * A metadata-only download sets FLAG_NO_GPS_DATA_PERSISTED, since no tracks were fetched.
    */
   public void onMetadataDownloaded() {
      setFlag(FLAG_NO_GPS_DATA_PERSISTED, true);
      setFlag(FLAG_UPLOADED, true);
      setSyncDirtyFlags(0);
   }

   /**
    * Takes the server's values, except that name, summary, trail head, description and trail head
    * coordinates keep their local values while their sync bit shows an edit not yet uploaded.
    * Statistics, activity and animal name always come from the server.
    */
   public void merge(Trip serverTrip) {
      Debug.debugWrite("Trip:: merging local version with server version sid "
         + serverId);

      setTimeStamp(serverTrip.getTimeStamp());

      if (!syncDirtyFlags.getFlag(FLAG_DIRTY_NAME)) {
         setName(serverTrip.getName());
      }

      if (!syncDirtyFlags.getFlag(FLAG_DIRTY_SUMMARY)) {
         setSummary(serverTrip.getSummary());
      }

      setActivity(serverTrip.getActivity());
      setTotalDistance(serverTrip.getTotalDistance());
      setMaxSpeed(serverTrip.getMaxSpeed());
      setTotalTime(serverTrip.getTotalTime());
      setRestingTime(serverTrip.getRestingTime());
      setUnaccountedTime(serverTrip.getUnaccountedTime());
      setActiveTime(serverTrip.getActiveTime());

      setElevationGain(serverTrip.getElevationGain());
      setElevationLoss(serverTrip.getElevationLoss());
      setCalories(serverTrip.getCalories());

      // The sync bit for trail head is FLAG_DIRTY_TO_TRAILHEAD, set by the two-argument
      // setTrailHead, while local saving uses FLAG_DIRTY_TRAIL_HEAD.
      if (!syncDirtyFlags.getFlag(FLAG_DIRTY_TO_TRAILHEAD)) {
         setTrailHead(serverTrip.getTrailHead());
      }

      if (!syncDirtyFlags.getFlag(FLAG_DIRTY_DESCRIPTION_TEXT)) {
         setDescription(serverTrip.getDescription());
      }

      if (!syncDirtyFlags.getFlag(FLAG_DIRTY_TRAILHEAD_LAT)) {
         setTrailHeadLatitude(serverTrip.getTrailHeadLatitude());
      }

      if (!syncDirtyFlags.getFlag(FLAG_DIRTY_TRAILHEAD_LONG)) {
         setTrailHeadLongitude(serverTrip.getTrailHeadLongitude());
      }

      setAnimalName(serverTrip.getAnimalName());
   }

   /**
    * Drops local tracks whose id matches no track of the server trip.
    */
   private void deleteTracksNotInServer(Trip serverTrip) {

      boolean isInTheServerTrip = false;

      for (int i = 0; i < tracks.size(); i++) {
         Track t1 = (Track) tracks.get(i);

         isInTheServerTrip = false;

         for (int j = 0; j < serverTrip.tracks.size(); j++) {
            Track t2 = (Track) serverTrip.tracks.get(j);

            if (t2.getId() == t1.getId()) {
               isInTheServerTrip = true;
            }
         }

         if (isInTheServerTrip == false) {
            tracks.remove(i);
         }
      }
   }

   /**
    * Serializes the trip together with its tracks.
    */
   public byte[] serialize(boolean forceFullSerialization) throws IOException
   {
      return serialize(forceFullSerialization, true);
   }

   /**
    * Parses a GPX document into a new trip with the other activity. The metadata, trk, wpt, rte
    * and cmap elements are read by their helpers, and any other element is skipped. Afterwards a
    * missing name becomes Imported plus today's date, a present name gets the suffix (Imported),
    * and positions and calories are recomputed.
    */
   public static Trip fromGPX(Context context, InputStream in)
      throws XmlPullParserException, IOException, ParseException {
      XmlPullParser parser = Xml.newPullParser();
      // Namespace processing lets elements in the GPX namespace be matched by their local names.
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
      parser.setInput(in, null);
      parser.nextTag();
      try {
         parser.require(XmlPullParser.START_TAG, null, "gpx");
      } catch (XmlPullParserException ex) {
         // Just try again with the GPX Name space specified.
         parser.require(XmlPullParser.START_TAG, "n0", "gpx");
      }

      // The recording constructor marks every field for upload and makes the current user the
      // owner.
      Trip trip= new Trip(ActivityManager.getActivityById(ActivityManager.OTHER_ID));
      // Clears the generated activity-and-date name, so only the metadata can supply one.
      trip.setName(null);
      // Each helper consumes its element through the end tag, so this loop sees only direct
      // children of gpx.
      while (parser.next() != XmlPullParser.END_TAG) {
         if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
         }
         String name = parser.getName();
         if (name.equals("metadata")) {
            readTripMetadata(trip, parser);
         } else if (name.equals("trk")) {
            readTrack(trip, parser);
         } else if (name.equals("wpt")) {
            readPoi(context, trip, parser);
         } else if (name.equals("rte")) {
            readRoute(trip, parser);
         } else if (name.equals("cmap")) {
            readCustomMap(context, trip, parser);
         } else {
            skip(parser);
         }
      }  
      parser.require(XmlPullParser.END_TAG, null, "gpx");

      // Ensure this has a trip name
      if (trip.getName() == null || trip.getName().isEmpty()) {
         String date;
         // One specific application name uses a fixed month-day-year pattern; every other name
         // uses the locale's short date format.
         if ("TerrainNavigatorMobile".equalsIgnoreCase(ConfigurationManager.applicationName.get())) {
            date = new SimpleDateFormat("MM-dd-yy").
               format(Calendar.getInstance().getTime());
         } else {
            date = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).
               format(Calendar.getInstance().getTime());
         }
         trip.setName("Imported " + date);        
      } else {
         // Example: a metadata name of Ridge Loop becomes Ridge Loop (Imported).
         trip.setName(trip.getName() + " (Imported)");
      }
      trip.calculateRelativeStats();
      trip.calculateCalories();
      return trip;
   }
   
   /**
    * Reads an rte element into a new route: its name and desc, plus rtept children with optional
    * lat and lon attributes and their own name and desc; other children are skipped.
    */
   private static void readRoute(Trip trip,XmlPullParser parser) throws IOException, XmlPullParserException {
      parser.require(XmlPullParser.START_TAG, null, "rte");     
      Route route= new Route();
      
      while (parser.next() != XmlPullParser.END_TAG) {
         if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
         }
         String name = parser.getName();
         if ("name".equals(name)) {
            String currentName = readContent(name, parser);
            if (currentName != null) {
               route.setName(currentName);
            }
         } else if ("desc".equals(name)) {
            String description = readContent(name, parser);
            if (description != null) {
               route.setDescription(description);
            }
         } else if ("rtept".equals(name)) {
            parser.require(XmlPullParser.START_TAG, null, "rtept");
            // Attributes are read from the start tag before its children are consumed.
            String latString = parser.getAttributeValue(null, "lat");
            String lonString = parser.getAttributeValue(null, "lon");
            RoutePoint routePoint= new RoutePoint();

            while (parser.next() != XmlPullParser.END_TAG) {
               if (parser.getEventType() != XmlPullParser.START_TAG) {
                  continue;
               }
               String name1 = parser.getName();
               if ("name".equals(name1)) {
                  String currentName = readContent(name1, parser);
                  if (currentName != null) {
                     routePoint.setName(currentName);
                  }
               } else if ("desc".equals(name1)) {
                  String description = readContent(name1, parser);
                  if (description != null) {
                     routePoint.setDescription(description);
                  }
               } else {
                  skip(parser);
               }
            }
            
            // A point missing either attribute keeps its default coordinates.
            if (latString != null && lonString != null) {
               routePoint.setLatitude(Double.parseDouble(latString));
               routePoint.setLongitude(Double.parseDouble(lonString));
            }  
            parser.require(XmlPullParser.END_TAG, null, "rtept");
            route.addRoutePoint(routePoint);
          } else {
             skip(parser);
          }
      }
      trip.addRoute(route);
      parser.require(XmlPullParser.END_TAG, null, "rte");
   }

   /**
    * Reads a wpt element into a point of interest. It takes coordinates from the attributes, name,
    * desc, timestamp as epoch milliseconds, type as the subtype, a link with its text and content
    * type, and a mediaPath extension. The point is marked for full upload and appended to points
    * directly.
    */
   private static void readPoi(Context context, Trip trip, XmlPullParser parser)
      throws IOException, XmlPullParserException {
      parser.require(XmlPullParser.START_TAG, null, "wpt");
      String latString = parser.getAttributeValue(null, "lat");
      String lonString = parser.getAttributeValue(null, "lon");
      PointOfInterest poi = new PointOfInterest();
      if (latString != null && lonString != null) {
         poi.setLatitude(Double.parseDouble(latString));
         poi.setLongitude(Double.parseDouble(lonString));
      }
      String mediaPath = null;
      String contentType = null;
      String link = null;
      while (parser.next() != XmlPullParser.END_TAG) {
         if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
         }
         String name = parser.getName();
         if ("name".equals(name)) {
            String currentName = readContent(name, parser);
            if (currentName != null) {
               poi.setName(currentName);
            }
         } else if ("desc".equals(name)) {
            String description = readContent(name, parser);
            if (description != null) {
               poi.setDescription(description);
            }
         } else if ("timestamp".equals(name)) {
            String timeString = readContent(name, parser);
            if (timeString != null) {
               poi.setTimestamp(Long.parseLong(timeString));
            }
         } else if ("type".equals(name)) {
            String type = readContent(name, parser);
            if (type != null) {
               poi.setSubTypeEnum(type);
            }
         } else if ("link".equals(name)) {
            parser.require(XmlPullParser.START_TAG, null, name);
            String currentLink = readAttribute(name, "href", parser);
            if (currentLink != null) {
               link = currentLink;
            }
            while (parser.next() != XmlPullParser.END_TAG) {
               if (parser.getEventType() != XmlPullParser.START_TAG) {
                  continue;
               }
               String name1 = parser.getName();
               if ("text".equals(name1)) {
                  String description = readContent(name1, parser);
                  // The link text fills the description only when desc was absent or empty.
                  if (description != null && description.length() > 0 &&
                     (poi.getDescription() == null || poi.getDescription().length() == 0)) {
                     poi.setDescription(description);
                  }
               } else if ("type".equals(name1)) {
                  String currentContentType = readContent(name1, parser);
                  if (currentContentType != null) {
                     contentType = currentContentType;
                  }
               } else {
                  skip(parser);
               }
            }
            parser.require(XmlPullParser.END_TAG, null, name);
         } else if ("extensions".equals(name)) {
            parser.require(XmlPullParser.START_TAG, null, "extensions");
            while (parser.next() != XmlPullParser.END_TAG) {
               if (parser.getEventType() != XmlPullParser.START_TAG) {
                  continue;
               }
               String name1 = parser.getName();
               if ("mediaPath".equals(name1)) {
                  mediaPath = readContent(name1, parser);
               } else {
                  skip(parser);
               }
            }
            parser.require(XmlPullParser.END_TAG, null, "extensions");
         } else {
            skip(parser);
         }
      }

      // A YouTube link becomes media whose file name is the link and whose id is the text after
      // the last ?v=; for example, a link ending in ?v=abc123 gives abc123.
      if (link != null && link.contains("www.youtube.com")) {
         poi.setMedia(new Media());
         poi.getMedia().setFilename(link);
         poi.getMedia().setYouTubeMediaID(link.substring(link.lastIndexOf("?v=") + 3));
      } else if (mediaPath != null && contentType != null) {
         String filename = mediaPath.substring(mediaPath.lastIndexOf("/") + 1);
         poi.setMedia(contentType.toLowerCase().contains("image") ?
            new Media(context.getExternalFilesDir(null) +
               File.separator + "Media" + File.separator + "Images" +
               File.separator + filename, Media.TYPE_PHOTO) :
            contentType.toLowerCase().contains("audio") ?
               new Media(context.getExternalFilesDir(null) +
                  File.separator + "Media" + File.separator + "Audio" +
                  File.separator + filename, Media.TYPE_AUDIO) :
               contentType.toLowerCase().contains("video") ?
                  new Media(context.getExternalFilesDir(null) +
                     File.separator + "Media" + File.separator + "Video" +
                     File.separator + filename, Media.TYPE_VIDEO) :
                  new Media(context.getExternalFilesDir(null) +
                     File.separator + "Media" + File.separator + "Others" +
                     File.separator + filename, "Other"));
      }
      Media media = poi.getMedia();
      if (media != null) {
         media.setContentType(contentType);
         media.setAuthor(ConfigurationManager.username.get());
         media.setCopyright(ConfigurationManager.username.get());
         media.setTimestamp(System.currentTimeMillis());
      }
      parser.require(XmlPullParser.END_TAG, null, "wpt");
      // All sync bits are set so the imported point uploads in full.
      poi.setSyncDirtyFlags(Integer.MAX_VALUE);
      trip.points.addElement(poi);
   }

   /**
    * Reads a trk element: its name and, for each trkseg, the trkpt fixes with ele, time and speed.
    * Running distance and seconds are summed between successive fixes of a segment and written to
    * the track after each point.
    */
   private static void readTrack(Trip trip, XmlPullParser parser)
      throws IOException, XmlPullParserException, ParseException {
      Track track = new Track();
      while (parser.next() != XmlPullParser.END_TAG) {
         if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
         }
         String name = parser.getName();
         if ("name".equals(name)) {
            String currentName = readContent(name, parser);
            if (currentName != null) {
               track.setName(currentName);
            }
         } else if ("trkseg".equals(name)) {
            parser.require(XmlPullParser.START_TAG, null, "trkseg");
            String latitudeText = null;
            String longitudeText = null;
            String elevationText = null;
            String timeText = null;
            String speedText = null;
            GpsFixData previousFix = null;
            GpsFixData currentFix = null;
            double totalDistance = 0;
            int totalTime = 0;
            long previousFixTime = 0;
            long fixTime = 0;
            while (parser.next() != XmlPullParser.END_TAG) {
               if (parser.getEventType() != XmlPullParser.START_TAG) {
                  continue;
               }
               if ("trkpt".equals(parser.getName())) {
                  parser.require(XmlPullParser.START_TAG, null, "trkpt");
                  latitudeText = parser.getAttributeValue(null, "lat");
                  longitudeText = parser.getAttributeValue(null, "lon");
                  previousFix = currentFix;
                  previousFixTime = fixTime;
                  while (parser.next() != XmlPullParser.END_TAG) {
                     if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                     }
                     String name1 = parser.getName();
                     if ("ele".equals(name1)) {
                        elevationText = readContent(name1, parser);
                     } else if ("time".equals(name1)) {
                        timeText = readContent(name1, parser);
                     } else if ("extensions".equals(name1)) {
                        parser.require(XmlPullParser.START_TAG, null, "extensions");
                        while (parser.next() != XmlPullParser.END_TAG) {
                           if (parser.getEventType() != XmlPullParser.START_TAG) {
                              continue;
                           }
                           String name2 = parser.getName();
                           if ("speed".equals(name2)) {
                              speedText = readContent(name2, parser);
                           } else {
                              skip(parser);
                           }
                        }
                        parser.require(XmlPullParser.END_TAG, null, "extensions");
                     } else {
                        skip(parser);
                     }
                  }
                  if (latitudeText != null && longitudeText != null) {
                     if (timeText != null) {
                        // The trailing Z is stripped and the rest parsed as UTC with a fixed
                        // pattern.
                        if (timeText.charAt(timeText.length() - 1) == 'Z') {
                           timeText = timeText.substring(0, timeText.length() - 1);
                        }
                        SimpleDateFormat simpleDateFormat =
                           new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        fixTime = simpleDateFormat.parse(timeText).getTime();
                     }
                     // Elevation is truncated to whole units, so 1234.7 becomes 1234.
                     currentFix = GpsFixData.create(
                        Double.parseDouble(latitudeText),
                        Double.parseDouble(longitudeText),
                        (elevationText != null ? (int) Double.parseDouble(elevationText) : 0),
                        (speedText != null ? Double.parseDouble(speedText) : 0),
                        fixTime
                     );
                     GpsPosition point = new GpsPosition(currentFix);
                     if (previousFix != null) {
                        totalDistance += GeodeticUtil.getAccurateDistance(previousFix, currentFix);
                        // Example: fixes at 12:00:00 and 12:00:05 add 5 seconds.
                        totalTime += ((fixTime - previousFixTime) / 1000);
                     }
                     track.addPosition(point, false, false);
                     track.setTotalTime(totalTime);
                     track.setDistance(totalDistance);
                  }
                  parser.require(XmlPullParser.END_TAG, null, "trkpt");
               } else {
                  skip(parser);
               }
            }
            parser.require(XmlPullParser.END_TAG, null, "trkseg");
         } else {
            skip(parser);
         }
      }
      // The track is not made current, and the trip distance is not updated here. Like the
      // waypoints, it is marked for sync in full.
      track.setSyncDirtyFlags(Integer.MAX_VALUE);
      trip.addTrack(track,false);
   }

   /**
    * Reads a cmap element. The filename element sets the map's name; author, notes and the UTC
    * time set their own fields; and a filePath extension places the last path segment under
    * CustomMaps in the external files directory.
    */
   private static void readCustomMap(Context context, Trip trip, XmlPullParser parser)
      throws IOException, XmlPullParserException, ParseException {
      parser.require(XmlPullParser.START_TAG, null, "cmap");

      CustomMap map = new CustomMap();
      while (parser.next() != XmlPullParser.END_TAG) {
         if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
         }
         String name = parser.getName();
         if ("filename".equals(name)) {
            String currentName = readContent(name, parser);
            if (currentName != null) {
               map.setName(currentName);
            }
         } else if ("author".equals(name)) {
            String author = readContent(name, parser);
            if (author != null) {
               map.setAuthor(author);
            }
         } else if ("notes".equals(name)) {
            String notes = readContent(name, parser);
            if (notes != null) {
               map.setNotes(notes);
            }
         } else if ("time".equals(name)) {
            String timeText = readContent(name, parser);
            if (timeText != null) {
               if (timeText.charAt(timeText.length() - 1) == 'Z') {
                  timeText = timeText.substring(0, timeText.length() - 1);
               }
               SimpleDateFormat simpleDateFormat =
                  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
               simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
               map.setTimestamp(simpleDateFormat.parse(timeText).getTime());
            }
         } else if ("extensions".equals(name)) {
            parser.require(XmlPullParser.START_TAG, null, "extensions");
            while (parser.next() != XmlPullParser.END_TAG) {
               if (parser.getEventType() != XmlPullParser.START_TAG) {
                  continue;
               }
               String name1 = parser.getName();
               if ("filePath".equals(name1)) {
                  String currentFilePath = readContent(name1, parser);
                  if (currentFilePath != null) {
                     String filename = currentFilePath.substring(currentFilePath.lastIndexOf("/") + 1);
                     map.setFilename(context.getExternalFilesDir(null) +
                        File.separator + "CustomMaps" + File.separator + filename);
                  }
               } else {
                  skip(parser);
               }
            }
            parser.require(XmlPullParser.END_TAG, null, "extensions");
         } else {
            skip(parser);
         }
      }
      parser.require(XmlPullParser.END_TAG, null, "cmap");
      map.setSyncDirtyFlags(Integer.MAX_VALUE);
      trip.addCustomMap(map);
   }

   /**
    * Reads name, desc and extensions from the GPX metadata; the time element is consumed and
    * dropped.
    */
   private static void readTripMetadata(Trip trip, XmlPullParser parser)
      throws IOException, XmlPullParserException, ParseException {
      while (parser.next() != XmlPullParser.END_TAG) {
         if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
         }
         String name = parser.getName();
         if ("name".equals(name)) {
            String currentName = readContent(name, parser);
            if (currentName != null) {
               trip.setName(currentName);
            }
         } else if ("desc".equals(name)) {
            String currentDescription = readContent(name, parser);
            if (currentDescription != null) {
               trip.setDescription(currentDescription);
            }
         } else if ("time".equals(name)) {
            readContent(name, parser);
         } else if ("extensions".equals(name)) {
            readTripExtensions(trip, parser);
         } else {
            skip(parser);
         }
      }
   }

   /**
    * Reads the trip's own extension elements; an empty activity element selects the other
    * activity. totalDistance and revisionNumber are parsed directly, so empty content throws, and
    * the exception reaches fromGPX's caller.
    */
   private static void readTripExtensions(Trip trip, XmlPullParser parser)
      throws IOException, XmlPullParserException {
      while (parser.next() != XmlPullParser.END_TAG) {
         if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
         }
         String name = parser.getName();
          if ("activity".equals(name)) {
            String currentActivity = readContent(name, parser);
            if (currentActivity != null) {
               trip.setActivity(ActivityManager.getActivityByName(currentActivity));
            } else {
               trip.setActivity(ActivityManager.getActivityById(ActivityManager.OTHER_ID));
            }
         } else if ("totalDistance".equals(name)) {
            String currentTotalDistance = readContent(name, parser);
            trip.setTotalDistance(Double.parseDouble(currentTotalDistance));
         } else if ("summary".equals(name)) {
            String currentSummary = readContent(name, parser);
            trip.setSummary(currentSummary);
          } else if ("trailhead".equals(name)) {
             String trailHead = readContent(name, parser);
             trip.setTrailHead(trailHead);
          } else if ("revisionNumber".equals(name)) {
             String revisionNumber = readContent(name, parser);
             trip.setRevisionNumber(Integer.parseInt(revisionNumber));
          } else if ("durationTotal".equals(name)) {
             String totalTime = readContent(name, parser);
             if (totalTime != null) {
                trip.setTotalTime(DateTime.parseTimeDuration(totalTime));
             }
          } else if ("durationActive".equals(name)) {
             String activeTime = readContent(name, parser);
             if (activeTime != null) {
                trip.setActiveTime(DateTime.parseTimeDuration(activeTime));
             }
          } else {
            skip(parser);
         }
      }
   }

   /**
    * Returns the element's text, or null when the element is empty, leaving the parser on the end
    * tag. An element that holds child elements instead of text fails the closing require with
    * XmlPullParserException.
    */
   private static String readContent(String name, XmlPullParser parser)
      throws IOException, XmlPullParserException {
      String result = null;
      parser.require(XmlPullParser.START_TAG, null, name);
      if (parser.next() == XmlPullParser.TEXT) {
         result = parser.getText();
         parser.nextTag();
      }
      parser.require(XmlPullParser.END_TAG, null, name);
      return result;
   }

   /**
    * Reads the attribute from the current start tag, giving null when it is absent; the name
    * argument is not used.
    */
   private static String readAttribute(String name, String attribute, XmlPullParser parser)
      throws IOException, XmlPullParserException {
      String result = null;
      result = parser.getAttributeValue(null, attribute);
      return result;
   }

   /**
    * Consumes the current element and all its descendants by counting depth, and must be called on
    * a start tag. Example: for <a><b/><c>x</c></a>, depth goes 1, 2, 1, 2, 1, 0 and stops after
    * </a>.
    */
   private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
         throw new IllegalStateException();
      }
      int depth = 1;
      while (depth != 0) {
         int nextTokenType = parser.next();
         switch (nextTokenType) {
            case XmlPullParser.END_TAG:
               depth--;
               break;
            case XmlPullParser.START_TAG:
               depth++;
               break;
         }
      }
   }

   /**
    * Writes the trip as a GPX 1.1 document with application extensions under the TO prefix:
    * metadata, then waypoints, routes, tracks when includeTracks is true, and custom maps. Any
    * exception is printed, and the text written up to that point is returned.
    */
   public String toGPX(Context context, boolean includeTracks) {
      StringWriter stringWriter = new StringWriter();
      XmlSerializer serializer = Xml.newSerializer();
      try {
         serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
         serializer.setOutput(stringWriter);
         serializer.startDocument("UTF-8", true);
         // The GPX namespace is the default namespace; the TO prefix is declared through a plain
         // xmlns attribute.
         serializer.setPrefix(null, "http://www.topografix.com/GPX/1/1");
         serializer.startTag("http://www.topografix.com/GPX/1/1", "gpx");
         serializer.attribute(null, "xmlns:TO", "http://www.trailtracker.example/WebServices/Api/1/0");
         serializer.attribute(null, "version", "1.1");
         serializer.attribute(null, "creator", "" +
            "Trail Tracker - http://www.trailtracker.example/");
         serializer.startTag(null, "metadata");
         serializer.startTag(null, "name");
         if (name != null) {
            serializer.text(name);
         }
         serializer.endTag(null, "name");
         serializer.startTag(null, "desc");
         if (description != null && description.length() != 0) {
            serializer.text(description);
         }
         serializer.endTag(null, "desc");
         serializer.startTag(null, "link");
         // The online link and its text are written only for a trip with a server id; otherwise an
         // empty link element remains.
         if (serverId != UNINITIALIZED) {
            serializer.attribute(null, "href", "http://www.trailtracker.example/ViewTrip/" + serverId);
            serializer.startTag(null, "text");
            serializer.text("View this Trip Online!");
            serializer.endTag(null, "text");
         }
         serializer.endTag(null, "link");
         serializer.startTag(null, "time");
         serializer.text(new DateTime(timestamp).getDateFormatString(false));
         serializer.endTag(null, "time");
         serializer.startTag(null, "extensions");
         serializer.startTag(null, "TO:app");

         serializer.attribute(null, "name", "" + ConfigurationManager.applicationName);
         if (!ConfigurationManager.model.isEmpty()) {
            serializer.attribute(null, "device", "" + ConfigurationManager.model);
         }
         if (!ConfigurationManager.appVersion.isEmpty()) {
            serializer.attribute(null, "version", "" + ConfigurationManager.appVersion);
         }
         serializer.endTag(null, "TO:app");
         serializer.startTag(null, "TO:tripID");
         serializer.text("" + serverId);
         serializer.endTag(null, "TO:tripID");
         serializer.startTag(null, "TO:totalDistance");
         serializer.text("" + totalDistance);
         serializer.endTag(null, "TO:totalDistance");
         serializer.startTag(null, "TO:summary");
         if (summary != null) {
            serializer.text(summary);
         }
         serializer.endTag(null, "TO:summary");
         serializer.startTag(null, "TO:trailhead");
         if (trailHead != null) {
            serializer.text(trailHead);
         }
         serializer.endTag(null, "TO:trailhead");
         serializer.startTag(null, "TO:revisionNumber");
         serializer.text("" + revisionNumber);
         serializer.endTag(null, "TO:revisionNumber");
         serializer.endTag(null, "extensions");
         serializer.endTag(null, "metadata");

         for (int i = 0; i < points.size(); i++) {
            PointOfInterest poi = (PointOfInterest) points.elementAt(i);
            serializer.startTag(null, "wpt");
            serializer.attribute(null, "lat", "" + poi.getLatitude());
            serializer.attribute(null, "lon", "" + poi.getLongitude());
            if (poi.isAltitudeAvailable()) {
               serializer.startTag(null, "ele");
               serializer.text("" + Float.toString(poi.getAltitude()));
               serializer.endTag(null, "ele");
            }
            serializer.startTag(null, "name");
            serializer.text(poi.getName());
            serializer.endTag(null, "name");
            if (poi.getDescription() != null && poi.getDescription().length() > 0) {
               serializer.startTag(null, "desc");
               serializer.text(poi.getDescription());
               serializer.endTag(null, "desc");
            }
            serializer.startTag(null, "timestamp");
            serializer.text("" + poi.getTimestamp());
            serializer.endTag(null, "timestamp");

            PrecisionLocation precisionLocation = poi.getPrecisionLocation();
            // Each wpt opens exactly one extensions element in one of three branches, and it is
            // closed after TO:ID.
            if (precisionLocation != null || poi.getMedia() != null) {
               boolean modeExists = false;
               boolean accuracyExists = false;
               if (precisionLocation != null) {
                  modeExists = precisionLocation.mode.getIntValue() !=  PrecisionLocation.Mode.UNKNOWN.getIntValue();
                  accuracyExists = precisionLocation.hasAccuracy();
               }
               Media media = poi.getMedia();
               if (media != null) {
                  // YouTube media keeps its original link; other media points to the server's
                  // media endpoint, with a Raw label chosen by media type.
                  if (media.getYouTubeMediaID() != null) {
                     serializer.startTag(null, "link");
                     serializer.attribute(null, "href", media.getFilename());
                     serializer.endTag(null, "link");
                  } else {
                     serializer.startTag(null, "link");
                     serializer.attribute(null, "href", "http://" +
                        ConfigurationManager.serverUrl + "/DrawMediaObjectData.aspx?mediaObjectId="
                        + media.getServerId());
                     if (Media.TYPE_PHOTO == media.getType()) {
                        serializer.startTag(null, "text");
                        serializer.text("Raw Photo");
                        serializer.endTag(null, "text");
                     } else if (Media.TYPE_VIDEO == media.getType()) {
                        serializer.startTag(null, "text");
                        serializer.text("Raw Video");
                        serializer.endTag(null, "text");
                     } else if (Media.TYPE_AUDIO == media.getType()) {
                        serializer.startTag(null, "text");
                        serializer.text("Raw Audio");
                        serializer.endTag(null, "text");
                     }
                     if (media.getContentType() != null) {
                        serializer.startTag(null, "type");
                        serializer.text(media.getContentType());
                        serializer.endTag(null, "type");
                     }
                     serializer.endTag(null, "link");
                  }
                  serializer.startTag(null, "extensions");
                  serializer.startTag(null, "TO:mediaObjectID");
                  serializer.text("" + poi.getMedia().getServerId());
                  serializer.endTag(null, "TO:mediaObjectID");
                  // mediaPath is the encoded trip name plus the file's last path segment with its
                  // leading slash, the layout that readPoi cuts back to a file name.
                  String tripFolder = encodeFilename(getName());
                  String filpepath = poi.getMedia().getFilename();
                  File imageFile = new File(filpepath);
                  // A file name that does not exist on disk is treated as a content URI and
                  // resolved through the content resolver; a file: result is converted through
                  // java.net.URI.
                  if (!imageFile.exists()) {
                     filpepath = getFileNameByUri(
                        context,
                        Uri.parse(poi.getMedia().getFilename())
                     );
                     try {
                        imageFile = filpepath.startsWith("file:")
                           ? new File(new URI(filpepath))
                           : new File(filpepath);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
                  if (imageFile.exists()) {
                     serializer.startTag(null, "TO:mediaPath");
                     serializer.text(
                        tripFolder
                           + filpepath.substring(filpepath.lastIndexOf("/"))
                     );
                     serializer.endTag(null, "TO:mediaPath");
                  }
               } else {
                  serializer.startTag(null, "extensions");
               }
               if (modeExists) {
                  serializer.startTag(null, "TO:mode");
                  serializer.text("" + precisionLocation.mode.getIntValue());
                  serializer.endTag(null, "TO:mode");
               }
               if (accuracyExists) {
                  serializer.startTag(null, "TO:accy");
                  serializer.text("" + poi.getPrecisionLocation().accuracy);
                  serializer.endTag(null, "TO:accy");
               }
            } else {
               serializer.startTag(null, "extensions");
            }

            serializer.startTag(null, "TO:ID");
            serializer.text("" + poi.getServerId());
            serializer.endTag(null, "TO:ID");
            serializer.endTag(null, "extensions");
            serializer.endTag(null, "wpt");
         }

         for (int i = 0; i < routes.size(); i++) {
            Route route = routes.elementAt(i);
            if (route != null) {
               serializer.startTag(null, "rte");
               serializer.startTag(null, "name");
               if (route.getName() != null) {
                  serializer.text(route.getName());
               }
               serializer.endTag(null, "name");
               serializer.startTag(null, "desc");
               if (route.getDescription() != null) {
                  serializer.text(route.getDescription());
               }
               serializer.endTag(null, "desc");
               for (RoutePoint routePoint : route.getRoutePoints()) {
                  serializer.startTag(null, "rtept");
                  serializer.attribute(null, "lat", "" + routePoint.getLatitude());
                  serializer.attribute(null, "lon", "" + routePoint.getLongitude());
                  serializer.startTag(null, "name");
                  if (routePoint.getName() != null) {
                     serializer.text(routePoint.getName());
                  }
                  serializer.endTag(null, "name");
                  serializer.startTag(null, "desc");
                  if (routePoint.getDescription() != null) {
                     serializer.text(routePoint.getDescription());
                  }
                  serializer.endTag(null, "desc");
                  PrecisionLocation precisionLocation = routePoint.getPrecisionLocation();
                  if (precisionLocation != null) {
                     boolean modeExists = precisionLocation.mode.getIntValue() != PrecisionLocation.Mode.UNKNOWN.getIntValue();
                     boolean accuracyExists = precisionLocation.hasAccuracy();
                     if (modeExists || accuracyExists) {
                        serializer.startTag(null, "extensions");
                        if (modeExists) {
                           serializer.startTag(null, "TO:mode");
                           serializer.text("" + routePoint.getPrecisionLocation().mode.getIntValue());
                           serializer.endTag(null, "TO:mode");
                        }
                        if (accuracyExists) {
                           serializer.startTag(null, "TO:accy");
                           serializer.text("" + routePoint.getPrecisionLocation().accuracy);
                           serializer.endTag(null, "TO:accy");
                        }
                        serializer.endTag(null, "extensions");
                     }
                  }
                  serializer.endTag(null, "rtept");
               }
               serializer.endTag(null, "rte");
            }
         }

         if (includeTracks) {
            for (int i = 0; i < tracks.size(); i++) {
               Track track = (Track) tracks.elementAt(i);
               if (track != null) {
                  serializer.startTag(null, "trk");
                  serializer.startTag(null, "name");
                  // the first track of a recorded trip has no name
                  if (track.getName() != null) {
                     serializer.text(track.getName());
                  }
                  serializer.endTag(null, "name");
                  if (track.getPositions().size() != 0) {
                     serializer.startTag(null, "trkseg");
                     for (GpsPosition gpsPosition : track.getPositions()) {
                        serializer.startTag(null, "trkpt");
                        serializer.attribute(null, "lat", "" + gpsPosition.getGpsFixData().getLatitude());
                        serializer.attribute(null, "lon", "" + gpsPosition.getGpsFixData().getLongitude());
                        if (gpsPosition.getGpsFixData().isAltitudeAvailable()) {
                           serializer.startTag(null, "ele");
                           serializer.text("" + gpsPosition.getGpsFixData().getAltitude());
                           serializer.endTag(null, "ele");
                        }
                        serializer.startTag(null, "type");
                        serializer.text("" + gpsPosition.getType());
                        serializer.endTag(null, "type");

                        // Speed, mode and accuracy share one extensions element: it is opened for
                        // speed when present, and otherwise only around mode and accuracy.
                        boolean speedExists = gpsPosition.getGpsFixData().hasSpeed();
                        if (speedExists) {
                           serializer.startTag(null, "extensions");
                           serializer.startTag(null, "TO:speed");
                           serializer.text("" + gpsPosition.getGpsFixData().getSpeed());
                           serializer.endTag(null, "TO:speed");
                        }
                        PrecisionLocation precisionLocation = gpsPosition.getPrecisionLocation();
                        if (precisionLocation != null) {
                           boolean modeExists = precisionLocation.mode.getIntValue() != PrecisionLocation.Mode.UNKNOWN.getIntValue();
                           boolean accuracyExists = precisionLocation.hasAccuracy();
                           if (modeExists || accuracyExists) {
                              if (!speedExists) {
                                 serializer.startTag(null, "extensions");
                              }
                              serializer.startTag(null, "TO:mode");
                              serializer.text("" + gpsPosition.getPrecisionLocation().mode.getIntValue());
                              serializer.endTag(null, "TO:mode");
                              serializer.startTag(null, "TO:accy");
                              serializer.text("" + gpsPosition.getPrecisionLocation().accuracy);
                              serializer.endTag(null, "TO:accy");
                              if (!speedExists) {
                                 serializer.endTag(null, "extensions");
                              }
                           }
                        }
                        if (speedExists) {
                           serializer.endTag(null, "extensions");
                        }

                        serializer.startTag(null, "time");
                        // Track point times use the system timestamp.
                        serializer.text(new DateTime(gpsPosition.getGpsFixData().getSystemTimestamp()).getDateFormatString(false));
                        serializer.endTag(null, "time");

                        serializer.endTag(null, "trkpt");
                     }
                     serializer.endTag(null, "trkseg");
                  }
                  serializer.endTag(null, "trk");
               }
            }
         }

         for (int i = 0; i < customMaps.size(); i++) {
            CustomMap customMap = customMaps.elementAt(i);
            if (customMap != null) {
               serializer.startTag(null, "cmap");
               serializer.startTag(null, "filename");
               serializer.text(customMap.getName());
               serializer.endTag(null, "filename");
               serializer.startTag(null, "author");
               if (customMap.getAuthor() != null) {
                  serializer.text(customMap.getAuthor());
               }
               serializer.endTag(null, "author");
               serializer.startTag(null, "notes");
               if (customMap.getNotes() != null) {
                  serializer.text(customMap.getNotes());
               }
               serializer.endTag(null, "notes");
               serializer.startTag(null, "time");
               serializer.text(new DateTime(customMap.getTimestamp()).getDateFormatString(false));
               serializer.endTag(null, "time");
               serializer.startTag(null, "extensions");
               serializer.startTag(null, "TO:ID");
               serializer.text("" + customMap.getServerId());
               serializer.endTag(null, "TO:ID");
               // Same folder layout as the media paths of waypoints.
               String tripFolder = encodeFilename(getName());
               String filepath = customMap.getFilename();
               File customMapFile = new File(filepath);
               if (customMapFile.exists()) {
                  serializer.startTag(null, "TO:filePath");
                  serializer.text(tripFolder + filepath.substring(filepath.lastIndexOf("/")));
                  serializer.endTag(null, "TO:filePath");
               }
               serializer.endTag(null, "extensions");
               serializer.endTag(null, "cmap");
            }
         }

         serializer.endTag("http://www.topografix.com/GPX/1/1", "gpx");
         serializer.endDocument();
      } catch (Exception e) {
         e.printStackTrace();
      }
      return stringWriter.toString();
   }

   /**
    * Resolves a content URI to a file path through the _data column; when there is no cursor or no
    * row, the URI text itself is returned.
    */
   public static String getFileNameByUri(Context context, Uri uri)
   {
      String fileName = uri.toString();
      String[] cols = {"_data"};
      Cursor cur = context.getApplicationContext().getContentResolver().query(
         uri,
         cols,
         null,
         null,
         null
      );
      if (null != cur) {
         if (cur.moveToFirst()) {
            fileName = cur.getString(
               cur.getColumnIndex(
                  cols[0]
               )
            );
         }
         cur.close();
      }
      return fileName;
   }

   /**
    * Encodes a string so it can be safely used as a filename.
    * Only printable 7-bit characters other than '/' and '%' are kept unescaped,
    * and a leading '.' is escaped.
    */
   private static String encodeFilename(String filename)
   {
      // Example: a/b becomes a%2fb, a leading .x becomes %2ex, and a tab becomes %09. Hex digits
      // are lower case and padded to two only for codes below 16.
      int length = filename.length();
      StringBuilder result = new StringBuilder(length);
      for (int i = 0; i < length; i++)
      {
         char c = filename.charAt(i);
         if (c < 32 || c >= 127 || c == '/'
            || (c == '.' && i == 0)
            || c == '%')
         {
            // Escape this character.
            result.append('%');
            if (c < 16)
               result.append('0');
            result.append(Integer.toHexString(c));
         }
         else
            result.append(c);
      }
      return result.toString();
   }

   /**
    * Writes the trip object field by field, each field preceded by a presence marker, in the exact
    * order deserialize reads them, then the children and a trip-source object. A trip that is
    * neither uploaded nor known to the server is written in full; otherwise only fields with a set
    * sync bit, unless forced. Example: an uploaded trip whose only sync bit is FLAG_DIRTY_NAME
    * writes flags, serverId and name.
    */
   public byte[] serialize(boolean forceFullSerialization,boolean serializeChildren)
      throws IOException {
      
      ObjectOutputStream stream = new ObjectOutputStream();
      DataOutputStream dos = new DataOutputStream(stream);
      boolean serializeFullTrip;
      if (getFlag(FLAG_UPLOADED) || serverId >= 0) {
         serializeFullTrip = false;
      } else {
         serializeFullTrip = true;
      }

      Debug.debugWrite("Trip" + id + ".serialize > flags = " + getFlags());
      Debug.debugWrite("Trip" + id + ".serialize > syncflags = " + getSyncDirtyFlags());

      try {
         stream.startObject(Serialization.TYPE_TRIP);
         stream.addField();
         dos.writeInt(flags.getIntegerValue());
         // serverId is written only when positive; otherwise the field is marked absent.
         if (serverId > 0) {
            Debug.debugWrite("Trip.serialize > serverid=" + serverId);
            stream.addField();
            dos.writeInt(serverId);
         } else {
            stream.addField(false);
            String serverUrl = ConfigurationManager.serverUrl.get();
            // When the server URL contains a certain marker, a trip without a server id gets a
            // platform suffix on its name once, marked for upload; this changes the trip itself.
            if (serverUrl.indexOf("vdev") >= 0 && name.indexOf("from Android") == -1) {
               setName(name + " from Android", true);
            }
         }
         // Most numeric fields share the FLAG_DIRTY_OTHER_FIELDS bit, so a set bit sends all of
         // them together.
         boolean serializeTime =
            forceFullSerialization || serializeFullTrip || syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS);
         stream.addField(serializeTime);
         if (serializeTime) {
            Debug.debugWrite("Trip.serialize > timestamp=" + timestamp);
            dos.writeInt(Serialization.serializeTime(timestamp));
         }

         boolean serializeName = forceFullSerialization || serializeFullTrip || syncDirtyFlags.getFlag(FLAG_DIRTY_NAME);
         // Optional strings are marked absent when null, even when requested, so the reader never
         // meets a null UTF.
         stream.addField(serializeName && name != null);
         if (serializeName && name != null) {
            Debug.debugWrite("Trip.serialize > name=" + name);
            dos.writeUTF(name);
         }

         boolean serializeSummary =
            forceFullSerialization || serializeFullTrip || syncDirtyFlags.getFlag(FLAG_DIRTY_SUMMARY);
         stream.addField(summary != null && serializeSummary);
         if (summary != null && serializeSummary) {
            Debug.debugWrite("Trip.serialize > summary=" + summary);
            dos.writeUTF(summary);
         }

         boolean serializeActivity =
            forceFullSerialization || serializeFullTrip || syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS);
         stream.addField(serializeActivity);
         // activity must be non-null whenever this field is written.
         if (serializeActivity) {
            Debug.debugWrite("Trip.serialize > activity=" + activity.getId());
            dos.writeInt(activity.getId());
         }

         boolean serializeTotalDistance =
            forceFullSerialization || serializeFullTrip
               || syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS);
         stream.addField(serializeTotalDistance);
         if (serializeTotalDistance) {
            Debug.debugWrite("Trip.serialize > totalDistance=" + totalDistance);
            dos.writeInt(Serialization.serializeDistance(totalDistance));
         }

         boolean serializeMaxSpeed = forceFullSerialization || serializeFullTrip || syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS);
         stream.addField(serializeMaxSpeed);
         if (serializeMaxSpeed) {
            Debug.debugWrite("Trip.serialize > maxSpeed=" + maxSpeed);
            dos.writeInt(Serialization.serializeSpeed(maxSpeed));
         }

         boolean serializeTotalTime =
            forceFullSerialization || serializeFullTrip || syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS);
         stream.addField(serializeTotalTime);
         if (serializeTotalTime) {
            Debug.debugWrite("Trip.serialize > totalTime=" + totalTime);
            dos.writeInt(totalTime);
         }

         boolean serializeRestingTime =
            forceFullSerialization || serializeFullTrip || syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS);
         stream.addField(serializeRestingTime);
         if (serializeRestingTime) {
            // Resting time here includes the provisional span.
            Debug.debugWrite("Trip.serialize > restingTime=" + getRestingTime());
            dos.writeInt(getRestingTime());
         }

         boolean serializeUnaccountedTime = forceFullSerialization || serializeFullTrip || syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS);
         stream.addField(serializeUnaccountedTime);
         if (serializeUnaccountedTime) {
            Debug.debugWrite("Trip.serialize > unccntTime=" + getUnaccountedTime());
            dos.writeInt(getUnaccountedTime());
         }

         boolean serializeElevationGain =
            forceFullSerialization || serializeFullTrip || syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS);
         stream.addField(serializeElevationGain);
         if (serializeElevationGain) {
            Debug.debugWrite("Trip.serialize > elevationGain=" + elevationGain);
            dos.writeInt(Serialization.serializeDistance(elevationGain));
         }

         boolean serializeElevationLoss =
            forceFullSerialization || serializeFullTrip || syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS);
         stream.addField(serializeElevationLoss);
         if (serializeElevationLoss) {
            Debug.debugWrite("Trip.serialize > elevationLoss=" + elevationLoss);
            dos.writeInt(Serialization.serializeDistance(elevationLoss));
         }

         boolean serializeCalories =
            forceFullSerialization || serializeFullTrip || syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS);
         stream.addField(serializeCalories);
         if (serializeCalories) {
            Debug.debugWrite("Trip.serialize > calories=" + calories);
            dos.writeInt(calories);
         }

         boolean serializeTrailHead =
            forceFullSerialization || serializeFullTrip || syncDirtyFlags.getFlag(FLAG_DIRTY_TO_TRAILHEAD);
         stream.addField(trailHead != null && serializeTrailHead);
         if (trailHead != null && serializeTrailHead) {
            Debug.debugWrite("Trip.serialize > trailHead=" + trailHead);
            dos.writeUTF(trailHead);
         }
         
         /**
          * Deprecated numeric field, always written as -1
          */
         boolean serializeDeprecated =
            forceFullSerialization || serializeFullTrip || syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS);
         // The slot is kept so that later fields stay aligned with deserialize.
         stream.addField(serializeDeprecated);
         if (serializeDeprecated) {
            dos.writeInt(-1);
         }

         boolean serializeDescription =
            forceFullSerialization || serializeFullTrip || syncDirtyFlags.getFlag(FLAG_DIRTY_DESCRIPTION_TEXT);
         stream.addField(description != null && serializeDescription);
         if (description != null && serializeDescription) {
            Debug.debugWrite("Trip.serialize > description=" + description);
            dos.writeUTF(description);
         }

         boolean serializeTrlHdLat =
            forceFullSerialization || serializeFullTrip || syncDirtyFlags.getFlag(FLAG_DIRTY_TRAILHEAD_LAT);
         // Trail head coordinates are sent only when both are non-zero.
         stream.addField(hasTrailheadPositionData() && serializeTrlHdLat);
         if (hasTrailheadPositionData() && serializeTrlHdLat) {
            Debug.debugWrite("Trip.serialize > trailHeadLatitude=" + trailHeadLatitude);
            dos.writeInt(Serialization.serializeCoordinate(trailHeadLatitude));
         }

         boolean serializeTrlHdLon =
            forceFullSerialization || serializeFullTrip || syncDirtyFlags.getFlag(FLAG_DIRTY_TRAILHEAD_LONG);
         stream.addField(hasTrailheadPositionData() && serializeTrlHdLon);
         if (hasTrailheadPositionData() && serializeTrlHdLon) {
            Debug.debugWrite("Trip.serialize > trailHeadLongitude=" + trailHeadLongitude);
            dos.writeInt(Serialization.serializeCoordinate(trailHeadLongitude));
         }

         // The owner id has no sync bit and is written only in full serializations.
         boolean serializeServerOwnerId = forceFullSerialization || serializeFullTrip;
         stream.addField(serverOwnerId != UNINITIALIZED && serializeServerOwnerId);
         if (serverOwnerId != UNINITIALIZED && serializeServerOwnerId) {
            Debug.debugWrite("Trip.serialize > serverOwnerId=" + serverOwnerId);
            dos.writeInt(serverOwnerId);
         }

         boolean serializeAnimalName =
            forceFullSerialization || serializeFullTrip || syncDirtyFlags.getFlag(FLAG_DIRTY_OTHER_FIELDS);
         stream.addField(animalName != null && serializeAnimalName);
         if (animalName != null && serializeAnimalName) {
            Debug.debugWrite("Trip.serialize > animalName=" + animalName);
            dos.writeUTF(animalName);
         }

         // Active distance is appended only in forced full output, and deserialize reads it only
         // when told the data was serialized as a full trip, so both flags must agree.
         if (forceFullSerialization) {
            stream.addField();
            dos.writeInt(Serialization.serializeDistance(activeDistance));
         }

         stream.endObject();
         
         // Tracks are written only with serializeChildren, while points, routes and custom maps
         // are written either way.
         if (serializeChildren) {

            /* TRACK-TYPE OBJECTS */
            for (int i = 0; i < tracks.size(); i++) {

               Track track = (Track) tracks.elementAt(i);
               if (track.size() == 0) {
                  Log.e("Trip","App is sending a zero-point track. Please fix this problem!");
               }
               dos.write(track.serialize(forceFullSerialization));
            }

            // Deletions go only into incremental output; a forced full serialization describes the
            // current trip alone.
            if (!forceFullSerialization) {
               for (int i = 0; i < tracksToDelete.size(); i++) {
                  Track track = (Track) tracksToDelete.elementAt(i);
                  dos.write(track.serialize(forceFullSerialization));
               }
            }
         }

         Debug.debugWrite("Trip:: pointsSize= " + points.size());
         /* POI-TYPE OBJECTS */
         for (int i = 0; i < points.size(); i++) {
            PointOfInterest p = (PointOfInterest) points.elementAt(i);

            // A point with media but no server id is held back unless forced, and onTripUploaded
            // likewise leaves such points pending.
            if (p.getServerId() != PointOfInterest.UNINITIALIZED || p.getMedia() == null || forceFullSerialization) {
               dos.write(p.serialize(forceFullSerialization));
            }

         }

         if (!forceFullSerialization) {
            for (int i = 0; i < pointsToDelete.size(); i++) {
               PointOfInterest p = (PointOfInterest) pointsToDelete.elementAt(i);
               dos.write(p.serialize(forceFullSerialization));
            }
         }

         /* ROUTE-TYPE OBJECTS */
         for (int i = 0; i < routes.size(); i++) {
            Route route = routes.elementAt(i);
            dos.write(route.serialize(forceFullSerialization));
         }

         if (!forceFullSerialization) {
            for (int i = 0; i < routesToDelete.size(); i++) {
               Route route = routesToDelete.elementAt(i);
               dos.write(route.serialize(forceFullSerialization));
            }
         }

         Debug.debugWrite("Trip:: customMapsSize= " + customMaps.size());
         /* CUSTOM-MAP-TYPE OBJECTS */
         for (int i = 0; i < customMaps.size(); i++) {
            CustomMap customMap = customMaps.elementAt(i);
            if (customMap.getServerId() != CustomMap.UNINITIALIZED || customMap.getFilename() == null || forceFullSerialization) {
               dos.write(customMap.serialize(forceFullSerialization));
            }
         }

         if (!forceFullSerialization) {
            for (int i = 0; i < customMapsToDelete.size(); i++) {
               CustomMap customMap = customMapsToDelete.elementAt(i);
               dos.write(customMap.serialize(forceFullSerialization));
            }
         }

         // The trip-source object is written last, after every child.
         dos.write(serializeTripSource());
      } finally {
         try {
            dos.close();
            stream.close();
         } catch (IOException e) {
            Debug.debugWrite("T::S Error closing output stream: " + e);
         }
      }
      return stream.toByteArray();
   }

   /**
    * Describes the recording device: platform name, carrier, device and manufacturer, each written
    * only when non-null.
    */
   private byte[] serializeTripSource() throws IOException {
      ObjectOutputStream stream = new ObjectOutputStream();
      DataOutputStream dos = new DataOutputStream(stream);

      stream.startObject(Serialization.TYPE_TRIP_SOURCE);

      String platform = Application.getInstance().getName();
      Debug.debugWrite("Trip:: TYPE_TRIP_SOURCE=" + platform);
      stream.addField(platform != null);
      if (platform != null) {
         dos.writeUTF(platform);
      }

      String carrier = Application.getPlatformProvider().getCarrier();
      Debug.debugWrite("Trip:: carrier=" + carrier);
      stream.addField(carrier != null);
      if (carrier != null) {
         dos.writeUTF(carrier);
      }

      String model = Application.getPlatformProvider().getDeviceName();
      Debug.debugWrite("Trip:: device=" + model);
      stream.addField(model != null);
      if (model != null) {
         dos.writeUTF(model);
      }

      String manufacturer = Application.getPlatformProvider().getManufacturerName();
      Debug.debugWrite("Trip:: man=" + manufacturer);
      stream.addField(manufacturer != null);
      if (manufacturer != null) {
         dos.writeUTF(manufacturer);
      }

      stream.endObject();

      return stream.toByteArray();
   }

   private boolean hasTrailheadPositionData() {
      // A zero latitude or longitude counts as having no trail head position.
      return trailHeadLatitude != 0.0 && trailHeadLongitude != 0.0;
   }

   /**
    * Reads a trip with its children.
    */
   public static Trip deserialize(boolean serializedAsFullTrip, byte buffer[])
         throws IOException {

      return deserialize(serializedAsFullTrip, buffer, false);

   }

   /**
    * Checks the trip type marker, reads the object through the stream-based overload, and closes
    * both streams afterwards.
    */
   public static Trip deserialize(boolean serializedAsFullTrip,
            byte buffer[], boolean metadataOnly) throws IOException {

      new Trip();

      PositionalInputStream stream = new PositionalInputStream(buffer);
      ObjectInputStream ois = new ObjectInputStream(stream);

      try {
         Serialization.verifyType(ois, Serialization.TYPE_TRIP);

         return deserialize(ois, metadataOnly, serializedAsFullTrip);
      } finally {
         try {
            ois.close();
            stream.close();
         } catch (IOException e) {
            Debug.debugWrite("T::DS Error closing input stream: " + e);
         }
      }
   }

   /**
    * Reads the trip fields in the order serialize writes them, then, unless metadataOnly, child
    * objects up to the first known type that is not a child. The stream must already be past the
    * trip type marker, and a missing activity becomes the other activity.
    */
   public static Trip deserialize(ObjectInputStream ois, boolean metadataOnly,
            boolean serializedAsFullTrip) throws IOException, OutOfMemoryError
   {

      Trip p = new Trip();


      ois.startReadingObject();

      if (ois.nextFieldPresent()) {
         // Setters mark every loaded field unsaved; onInflatedFromLocalStorage clears those marks.
         p.setFlags(ois.readInt());
      }

      if (ois.nextFieldPresent()) {
         p.setServerId(ois.readInt());
      }

      if (ois.nextFieldPresent()) {
         p.setTimeStamp(Serialization.deserializeTime(ois.readInt()));
      }

      if (ois.nextFieldPresent()) {
         p.setName(ois.readUTF());
      }

      if (ois.nextFieldPresent()) {
         p.setSummary(ois.readUTF());
      }

      p.setActivity(ActivityManager.getActivityById(
         (ois.nextFieldPresent() ? ois.readInt() : ActivityManager.OTHER_ID)
      ));

      if (ois.nextFieldPresent()) {
         p.setTotalDistance(Serialization.deserializeDistance(ois.readInt()));
      }

      if (ois.nextFieldPresent()) {
         p.setMaxSpeed(Serialization.deserializeSpeed(ois.readInt()));
      }

      if (ois.nextFieldPresent()) {
         p.setTotalTime(ois.readInt());
      }

      if (ois.nextFieldPresent()) {
         p.setRestingTime(ois.readInt());
      }

      if (ois.nextFieldPresent()) {
         p.setUnaccountedTime(ois.readInt());
      }

      if (ois.nextFieldPresent()) {
         p.setElevationGain((float) Serialization.deserializeDistance(ois.readInt()));
      }

      if (ois.nextFieldPresent()) {
         p.setElevationLoss((float) Serialization.deserializeDistance(ois.readInt()));
      }

      if (ois.nextFieldPresent()) {
         p.setCalories(ois.readInt());
      }

      if (ois.nextFieldPresent()) {
         p.setTrailHead(ois.readUTF());
      }

      /**
       * Deprecated numeric field, read and ignored
       */
      if (ois.nextFieldPresent()) {
        ois.readInt();
      }

      if (ois.nextFieldPresent()) {
         p.setDescription(ois.readUTF());
      }

      if (ois.nextFieldPresent()) {
         p.setTrailHeadLatitude(Serialization.deserializeCoordinate(ois
                  .readInt()));
      }

      if (ois.nextFieldPresent()) {
         p.setTrailHeadLongitude(Serialization.deserializeCoordinate(ois
                  .readInt()));
      }

      if (ois.nextFieldPresent()) {
         p.setServerOwnerId(ois.readInt());
      }

      if (ois.nextFieldPresent()) {
         p.setAnimalName(ois.readUTF());
      }

      if (serializedAsFullTrip && ois.nextFieldPresent()) {
         p.setActiveDistance(Serialization.deserializeDistance(ois.readInt()));
      }

      ois.doneReadingObject();

      if (!metadataOnly) {
         boolean done = false;

         while (!done) {

            // peek reads the next type without consuming it, so a non-child object is left for the
            // caller; each child's type byte is consumed with read before its deserializer runs.
            int nextObjectType = ois.peek();

            if (nextObjectType == Serialization.TYPE_TRACK) {
               ois.read();
               Track track = Track.deserialize(ois, serializedAsFullTrip);
               p.addTrack(track,false);

               // Each track becomes current in turn, so the last track read ends up as the current
               // track.
               p.setCurrentTrack(track);
            } else if (nextObjectType == Serialization.TYPE_POINT_OF_INTEREST) {

               ois.read();
               PointOfInterest poi = PointOfInterest.deserialize(ois, serializedAsFullTrip);

               if (poi.getMedia() != null) {
                  p.incrementMediaCount();
               }
               p.points.addElement(poi);

            } else if (nextObjectType == Serialization.TYPE_ROUTE) {
               Log.i("Trip", "Found a route in trip " + p.getServerId());
               ois.read();
               Route route=Route.deserialize(ois);
               p.addRoute(route);
            } else if (nextObjectType == Serialization.TYPE_CUSTOM_MAP) {
               Log.i("Trip", "Found a custom map in trip " + p.getServerId());
               ois.read();
               CustomMap customMap=CustomMap.deserialize(ois, serializedAsFullTrip);
               p.addCustomMap(customMap);
            } else if (!Serialization.isKnownType(nextObjectType)) {
               ois.skipObject();
            } else {
               done = true;
            }

            Util.checkForLowMemory();
         }

         // Per-position stats are rebuilt from the fixes.
         p.calculateRelativeStats();
         p.calculateCalories();
      }

      // Without the full-trip active distance field, active distance and time are rebuilt from the
      // tracks; both start at 0 on this new trip.
      if (!serializedAsFullTrip) {
         p.deriveActiveDistanceAndTimeFromTracks();
      }
      // Runs after the tracks' active time has been added, so the computed value can only raise
      // it.
      p.calculateActiveTime();
      p.setMetadataOnly(metadataOnly);
      
      return p;
   }

   public static void postDeserialization() {
      if (ConfigurationManager.Bugs.lowMemory.get()) {
         System.gc();
      }
   }

   /**
    * Accepts id|timestamp, for example 12|3456, or a bare timestamp whose id is passed in as
    * currentIndexId. An unparsable timestamp becomes the current time; in the new format, an id
    * that fails to parse leaves the id unchanged.
    */
   public void setIdAndTimeStamp(String idTsAsString, int currentIndexId) {

      int splitIndex = idTsAsString.indexOf('|');

      if (splitIndex != -1) {
         // the new format.
         try {
            id = Integer.parseInt(idTsAsString.substring(0, splitIndex));
            setTimeStamp(Long.parseLong(idTsAsString.substring(splitIndex + 1)));
         } catch (NumberFormatException nfex) {
            setTimeStamp(System.currentTimeMillis());
            Debug.debugWrite("Trip setIdAndTimeStamp new format nfex" + nfex.toString(), false);
         }
         return;
      }

      // the old format holds only the timestamp; the id is passed in by the caller.
      try {
         id = currentIndexId;
         setTimeStamp(Long.parseLong(idTsAsString));
      } catch (NumberFormatException nfex) {
         setTimeStamp(System.currentTimeMillis());
         Debug.debugWrite("Trip setIdAndTimeStamp old format nfex" + nfex.toString(), false);
      }
   }

   public byte[] getIdAndTimeStamp() {
      // Produces the id|timestamp form that setIdAndTimeStamp reads, encoded with the platform
      // default charset.
      return (new Integer(id).toString() + "|" + new Long(timestamp).toString()).getBytes();
   }

   public boolean isMetaDataOnly() {
      return metadataOnly;
   }

   public void setMetadataOnly(boolean metadataOnly) {
      this.metadataOnly = metadataOnly;
   }

   public AdvancedVector getPoints() {
      return points;
   }

   public AdvancedVector getToDeletePoints() {
      return pointsToDelete;
   }

   public PointOfInterest findPoiWithId(int poiId) {
      if (poiId != PointOfInterest.UNINITIALIZED) {
         int vecSize = points.size();
         for (int i = 0; i < vecSize; i++) {
            PointOfInterest point = (PointOfInterest) points.elementAt(i);
            if (poiId == point.getId()) {
               return point;
            }
         }
      }
      if (poiId != PointOfInterest.UNINITIALIZED) {
         int vecSize = pointsToDelete.size();
         for (int i = 0; i < vecSize; i++) {
            PointOfInterest point = (PointOfInterest) pointsToDelete.elementAt(i);
            if (poiId == point.getId()) {
               return point;
            }
         }
      }
      return null;
   }

   /**
    * Returns the next order for a new point. The first call scans points for the highest order and
    * returns one more, or 0 when there are no points; later calls just increment. Example: orders
    * 0, 3 and 1 give 4, then 5. Synchronized, so concurrent callers get distinct values.
    */
   public synchronized int getAndIncrementNextPoiOrder() {
      if (currentlyHighestPoiOrder == -1000) {
         if (points.isEmpty()) {
            currentlyHighestPoiOrder = 0;
         } else {
            for (int i = 0; i < points.size(); i++) {
               PointOfInterest poi = (PointOfInterest) points.elementAt(i);
               if (poi.getOrderInTrip() > currentlyHighestPoiOrder) {
                  currentlyHighestPoiOrder = poi.getOrderInTrip();
               }
            }
            currentlyHighestPoiOrder++;
         }
      } else {
         currentlyHighestPoiOrder++;
      }
      return currentlyHighestPoiOrder;
   }

   public String getDescription() {
      return description;
   }

   public boolean needsSavingDescription() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_DESCRIPTION_TEXT);
   }

   public void setDescription(String description) {
      if (this.description != description && (this.description == null || !this.description.equals(description))) {
         this.description = description;
         saveDirtyFlags.setFlag(FLAG_DIRTY_DESCRIPTION_TEXT, true);
      }
   }

   public void setDescription(String description, boolean syncDirty) {
      setDescription(description);
      setSyncDirtyFlag(FLAG_DIRTY_DESCRIPTION_TEXT, syncDirty);
   }

   public String getTrailHead() {
      return trailHead;
   }

   public boolean needsSavingTrailHead() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_TRAIL_HEAD);
   }

   /**
    * Marks FLAG_DIRTY_TRAIL_HEAD for saving; the sync counterpart set by the two-argument form is
    * FLAG_DIRTY_TO_TRAILHEAD.
    */
   public void setTrailHead(String trailHead) {
      if (this.trailHead != trailHead && (this.trailHead == null || !this.trailHead.equals(trailHead))) {
         this.trailHead = trailHead;
         saveDirtyFlags.setFlag(FLAG_DIRTY_TRAIL_HEAD, true);
      }
   }

   public void setTrailHead(String trailHead, boolean syncDirty) {
      setTrailHead(trailHead);
      setSyncDirtyFlag(FLAG_DIRTY_TO_TRAILHEAD, syncDirty);
   }

   public double getTrailHeadLatitude() {
      return trailHeadLatitude;
   }

   public boolean needsSavingTrlHdLat() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_TRAILHEAD_LAT);
   }

   public void setTrailHeadLatitude(double trailHeadLatitude) {
      if (this.trailHeadLatitude != trailHeadLatitude) {
         this.trailHeadLatitude = trailHeadLatitude;
         saveDirtyFlags.setFlag(FLAG_DIRTY_TRAILHEAD_LAT, true);
      }
   }

   public void setTrailHeadLatitude(double trailHeadLatitude, boolean syncDirty) {
      setTrailHeadLatitude(trailHeadLatitude);
      setSyncDirtyFlag(FLAG_DIRTY_TRAILHEAD_LAT, syncDirty);
   }

   public double getTrailHeadLongitude() {
      return trailHeadLongitude;
   }

   public boolean needsSavingTrlHdLon() {
      return saveDirtyFlags.getFlag(FLAG_DIRTY_TRAILHEAD_LONG);
   }

   public void setTrailHeadLongitude(double trailHeadLongitude) {
      if (this.trailHeadLongitude != trailHeadLongitude) {
         this.trailHeadLongitude = trailHeadLongitude;
         saveDirtyFlags.setFlag(FLAG_DIRTY_TRAILHEAD_LONG, true);
      }
   }

   public void setTrailHeadLongitude(double trailHeadLongitude, boolean syncDirty) {
      setTrailHeadLongitude(trailHeadLongitude);
      setSyncDirtyFlag(FLAG_DIRTY_TRAILHEAD_LONG, syncDirty);
   }

   /**
    * Checks getNavPoints, while the index lookups below use getAvailableNavPoints.
    */
   public boolean hasNavPoints() {
      for (int i = 0; i < tracks.size(); i++) {
         Track path = (Track) tracks.elementAt(i);

         if (path.getNavPoints().size() > 0) {
            return true;
         }
      }
      return false;
   }

   public GpsPosition getNavPointAtIndex(int navPointIndex) {
      // Treats the available nav points of all tracks as one list. Example: tracks with 3 and 2
      // points map index 4 to the second point of the second track; an index past the end gives
      // null.
      int pathNavPointIndexOffset = 0;
      for (int i = 0; i < tracks.size(); i++) {
         Track path = (Track) tracks.elementAt(i);

         Vector navPoints = path.getAvailableNavPoints();
         if (navPointIndex < (pathNavPointIndexOffset + navPoints.size())) {
            return (GpsPosition) navPoints.elementAt(navPointIndex
               - pathNavPointIndexOffset);
         }
         pathNavPointIndexOffset += navPoints.size();
      }
      return null;
   }

   public Track getTrackOfNavPoint(GpsPosition navPoint) {
      if (navPoint == null) {
         return null;
      }

      for (int i = 0; i < tracks.size(); i++) {
         Track path = (Track) tracks.elementAt(i);
         if (path.getAvailableNavPoints().contains(navPoint)) {
            return path;
         }
      }

      return null;
   }

   public boolean isTripEmpty() {
      // Empty means no track has positions and there are no points; routes and custom maps are not
      // checked.
      boolean tripEmpty = true;
      for (int i = 0; i < tracks.size(); i++) {
         Track t = (Track) tracks.elementAt(i);
         if (t.getPositions().size() > 0) {
            tripEmpty = false;
            break;
         }
      }

      return tripEmpty && points.size() <= 0;
   }

   public int getNextPointId() {
      // One more than the number of points without media. Example: 3 plain points and 2 media
      // points give 4.
      int count = 0;
      for (int i = 0; i < points.size(); i++) {
         PointOfInterest p = (PointOfInterest) points.elementAt(i);
         if (p.getMedia() == null) {
            count++;
         }
      }
      count++;
      return count;
   }

   public int getNextPointId(int type) {
      // Seeds the static serial counter in PointOfInterest with the point count while it is still
      // 0.
      if (PointOfInterest.getSerialInTrip() == 0) {
         PointOfInterest.setSerialInTrip(points.size());
      }
      int count = 0;
      for (int i = 0; i < points.size(); i++) {
         PointOfInterest p = (PointOfInterest) points.elementAt(i);
         if (p.getMedia() == null
            && p.getType() == type) {
            count++;
         }
      }
      count++;
      Debug.debugWrite("Trip.getNextPointId=" + count);
      return count;
   }

   public int getNextMediaId(String type) {
      return getNextMediaId(type, false);
   }

   public int getNextMediaId(String type, boolean storePin) {
      // Counts points whose media type equals type, only those of subtype 8 when storePin is true,
      // and returns one more.
      int count = 0;
      for (int i = 0; i < points.size(); i++) {
         PointOfInterest p = (PointOfInterest) points.elementAt(i);
         Media m = p.getMedia();
         if (m != null && m.getType() != null && m.getType().equals(type)) {
            if (!storePin || 8 == p.getSubType()) {
               count++;
            }
         }
      }
      count++;
      Debug.debugWrite("Trip.getNextMediaId=" + count);
      return count;
   }

   /**
    * sets the nav points for all tracks
    */
   public void setStartEndNavPoints() {
      for (int i = 0; i < tracks.size(); i++) {
         Track Path = (Track) tracks.elementAt(i);
         Path.setStartEndNavPoints();
      }
   }

   /**
    * Returns the starting timestamp of the trip based on the timestamp of the first GPS position.
    *
    * @return the timestamp Timestamp based on when we started collecting GPS data
    */
   public long getTripStartTimeFromPositions() {
      // Defaults to now when there is no first track or it has no positions.
      long timestamp = System.currentTimeMillis();

      // Locate the first GPS position
      if (tracks.size() > 0) {
         Track firstTrack = (Track) tracks.elementAt(0);
         if (firstTrack != null && firstTrack.getPositions().size() > 0) {
            GpsPosition startPos = firstTrack.getPositions().elementAt(0);
            if (startPos != null) {
               timestamp = startPos.getGpsFixData().getSystemTimestamp();
            }
         }
      }

      return timestamp;
   }

   /**
    * Turns the trip into an unsaved, unuploaded copy. Ids are cleared, every save and sync bit is
    * set, and tracks, points and routes, including those queued for deletion, reset themselves
    * through their makeThisNew methods.
    */
   public void makeThisNewTrip() {
      setFlag(FLAG_UPLOADED, false);
      id =  UNINITIALIZED;
      indexId =  UNINITIALIZED;
      serverId =  UNINITIALIZED;
      revisionNumber = 0;
      metadataOnly = false;
      deletedOnWeb = false;
      lastSavedPointCount = 0;
      syncDirtyFlags = new Flags(Integer.MAX_VALUE);
      saveDirtyFlags = new Flags(Integer.MAX_VALUE);
      for (Track track : (Iterable<Track>) tracks) {
         track.makeThisNewTrack();
      }
      for (Track track : (Iterable<Track>) tracksToDelete) {
         track.makeThisNewTrack();
      }
      for (PointOfInterest point : (Iterable<PointOfInterest>) points) {
         point.makeThisNewPoi();
      }
      for (PointOfInterest point : (Iterable<PointOfInterest>) pointsToDelete) {
         point.makeThisNewPoi();
      }
      for (Route route : routes) {
         route.makeThisNewRoute();
      }
      for (Route route : routesToDelete) {
         route.makeThisNewRoute();
      }
   }

   public String toString() {
      return "\nName:" + getName() + "\n"
         + "Desc:" + getDescription() + "\n"
         + "ID:" + getId() + "\n"
         + "Total Time:" + getTotalTime() + "\n"
         + "Total Distance:" + getTotalDistance() + "\n"
         + "Speed:" + getMaxSpeed() + "\n"
         + "\nServer ID:" + getServerId()
         + "\nTrack:" + tracks
         + "\nPOI:" + points;
   }


   /**
    * Runnable used by saveAsync: run saves the enclosing trip through TripManager on the new
    * thread and reports to the optional listener.
    */
   class TripSaveThread implements Runnable {
      private TripSaveListener listener;

      public TripSaveThread(TripSaveListener listener) {
         this.listener = listener;
      }

      public void run() {
         try {
            TripManager.getInstance().saveTrip(Trip.this);
         } catch (Exception e) {
            // Exceptions from saveTrip are reported through saveFailed instead of escaping the
            // thread.
            if (listener != null) {
               listener.saveFailed();
            }
         }

         if (listener != null) {
            listener.saveComplete();
         }
      }
   }
}
