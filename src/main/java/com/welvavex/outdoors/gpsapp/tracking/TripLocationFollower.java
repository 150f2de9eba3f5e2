package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.Vector;

/**
 * Provides position comparisons to a specific trip based on the follower's current location. The TripLocationFollower
 * will attempt to locate the current track or trip position nearest to the follower object's current position and provide information 
 * about the difference between the two locations.
 *
 */
public class TripLocationFollower extends Follower {
  
  /**
   * The trip being followed;
   */
  private Trip followedTrip;
  
  /**
   * Follower used for following a specific track
   */
  private TrackLocationFollower trackFollower;


  /**
   * If true, the follower will auto-follow from track to track
   */
  private boolean autoFollow;
  
  /**
   * If the follower has completed all points on the track, and races are no longer possible
   */
  private boolean isRaceOver;

  /**
   ** If true, when arriving at the end of a track the follower will start following the next track.
   ** If false, the follower will do nothing.
   */
  private boolean continueAfterArrival = true;
  
  /** 
   * Constructs a new TripLocationFollower that will follow the supplied trip.
   * 
   * @param followedObject the trip to follow
   * @param recorder the current recorder to use
   */
  public TripLocationFollower(Object followedObject, ActivityRecorder recorder) {
      super(followedObject, recorder);
      // The cast requires a Trip.
      this.followedTrip = (Trip) followedObject;
      
      // Pre-set the start/end nav points of the trip for this app type
      if (ConfigurationManager.appType.get() == ConfigurationManager.APP_TYPE_NAVIGATION) {
        // The write lock is released in finally so a failure in setStartEndNavPoints cannot leave
        // the trip locked.
        followedTrip.writeLock();
        try {
          followedTrip.setStartEndNavPoints();
        } finally {
          followedTrip.writeUnlock();
        }
      }

  }
  
  /**
   * Gets the follower object used for comparison, which should always be the trip that is being recorded.
   * 
   * @return the current trip object being recorded
   */
  public Object getFollower() {
      // Requires a non-null recorder.
      return recorder.getCurrentTrip();
  }
  
  /**
   * Finds the position along the followee that is nearest to the current position of the followed object. The follower
   * can either be set to follow only nav points or all positions along the track depending on the value of
   * followingNavPoints.
   *
   * @param followingNavPoints if true, only nav points will be followed
   */
  public void followNearest(boolean followingNavPoints) {
    // Searches every track, starting with the first.
    followNearest(followingNavPoints, 0);
  }

  /**
   * Finds the track position along the followee's track that is nearest to the current position of the followed object. The follower
   * can either be set to follow only nav points or all positions along the track depending on the value of
   * followingNavPoints.
   *
   * @param followingNavPoints if true, only nav points will be followed
   * @param startIndex index of the first track to begin comparing
   */
  public void followNearest(boolean followingNavPoints, int startIndex) {
    
    // Set before the early return so updateFields keeps retrying while there is no position fix.
    autoFollow = true;
    if (recorder.getCurrentPosition() == null) {
      return;
    }
    
    Vector tracks = followedTrip.getTracks();
    Track followedTrack = null;
    // Cleared first so a failed search leaves no track follower; getOpponentPosition then returns
    // null.
    trackFollower = null;
    long distToBeat = 0;
    
    for (int i = startIndex; i < tracks.size(); i++) {
      Track track = (Track) tracks.elementAt(i);
      int index = getClosestPosition(track, recorder.getCurrentPosition().getGpsFixData(), followingNavPoints);
      if (index != -1) {
        GpsPosition gpsPosition = track.getPositions().elementAt(index);
        long distToNextPoint = GeodeticUtil.getDistance(gpsPosition.getGpsFixData(), recorder.getCurrentPosition().getGpsFixData());
        // A null followedTrack marks that no candidate has been found yet. Only a strictly shorter
        // distance wins, so on a tie the earlier track is kept.
        if ((followedTrack == null) || (distToNextPoint < distToBeat)) {
          followedTrack = track;
          distToBeat = distToNextPoint;
        }
      }
    }
    if (followedTrack != null) {
      // Only the track is chosen here; the track follower repeats the nearest search inside it and
      // takes over the current direction.
      trackFollower = new TrackLocationFollower(followedTrack, recorder);
      trackFollower.setFollowBackwards(followBackwards);
      trackFollower.followNearest(followingNavPoints);
    } else {
      // No track from startIndex on has a usable point, so the whole race ends.
      isRaceOver = true;
    }
  }
  
  /**
   * Follows the supplied track object.
   * 
   * @param gpsTrack the track to follow
   * @param followNearestPoint if true, the nav point of the track nearest to the current position is followed,
   * otherwise the supplied position is followed
   * @param continueAfterArrival if true, the next track is followed after arriving at the end of this one
   * @param gpsPosition the position to follow when followNearestPoint is false
   */
  public void followTrack(Track gpsTrack, boolean followNearestPoint, boolean continueAfterArrival, GpsPosition gpsPosition) {
    // Choosing a track explicitly restarts a race that ended earlier.
    isRaceOver = false;
    trackFollower = new TrackLocationFollower(gpsTrack, recorder);
    trackFollower.setFollowBackwards(followBackwards);
    this.continueAfterArrival = continueAfterArrival;
    
    if (followNearestPoint) {
      // Nearest-point following here always uses nav points.
      trackFollower.followNearest(true);
    } else {
      // If followNearestPoint is false and no position is supplied, the track follower has no
      // target until followNearest or setOpponentPosition is called.
      if (gpsPosition != null) {
        // An explicit position turns auto-follow off, so updateFields will not replace it with the
        // nearest track.
        autoFollow = false;
        trackFollower.followPosition(gpsPosition);
      }
    }
  }

  /**
   * Method that can be used for updating the field displays and/or follower. This method will be called
   * from the ActivityRecorder when updating the display and should update the calling object's data on the
   * details page.
   */
  public void updateFields() {
    
    if (trackFollower == null) {
      // Starts following lazily once a fix exists. trackFollower is checked again because the
      // search can still fail.
      if (autoFollow && !isRaceOver) {
        followNearest(true);
      }
      if (trackFollower == null) {
        return;
      }
    }
    
    // Set the details page published fields
    UnitFormatter uf = new UnitFormatter();
    TripFieldManager.getFieldById(TripFieldManager.DIST_NEXT_POINT_ID).
      setValue((uf.getDistanceValue(trackFollower.positionFollower.getDistance())));
    TripFieldManager.getFieldById(TripFieldManager.DIST_TO_END_ID).
      setValue((uf.getDistanceValue(recorder.getDistToEnd())));
    TripFieldManager.getFieldById(TripFieldManager.BEAR_NEXT_POINT_ID).setValue(String.valueOf(trackFollower.positionFollower.getBearing()));
    String direction = trackFollower.positionFollower.getDirection();
    if (direction != null) {
      TripFieldManager.getFieldById(TripFieldManager.DIR_NEXT_POINT_ID).setValue(direction);
    } else {
      TripFieldManager.getFieldById(TripFieldManager.DIR_NEXT_POINT_ID).setValue(TripField.BLANK);
    }
  }
  
  /**
   * Gets the current opponent position
   * @return current opponent position
   */
  public GpsPosition getOpponentPosition() {
      return trackFollower != null ? trackFollower.getOpponentPosition() : null;
  }
  
    /**
     * Update the opponent position. Use this method when an outside object is helping to update the opponent position.
     * 
     * @param gpsPosition position to update the opponent's position with
     */
  public void setOpponentPosition(GpsPosition gpsPosition) {
	if (trackFollower != null) {
  	  trackFollower.setOpponentPosition(gpsPosition);
	}
  }

  /**
   * Returns true if the current position is not following an existing point.
   * 
   * @return true if the race against the track is over
   */
  public boolean isRaceOver() {
      return isRaceOver;
  }
  
  /**
   * Event received when a new position is discovered by the track's follower.
   */
  public void newPosition() {
    
    if (trackFollower != null) {
      // If current track follower is not done then call on it
      if (!trackFollower.isRaceOver()) {
        trackFollower.newPosition();
      }
      
      // We are done with last track, if we are supposed to auto-follow then advance ourselves
      else if (!isRaceOver && continueAfterArrival) {
        // If the track is not in the trip, indexOf gives -1 and the search restarts at track 0.
        int trackNumber = followedTrip.getTracks().indexOf(trackFollower.getFollowee());
        
        // Finishing the last track ends the whole race.
        if (trackNumber + 1 >= followedTrip.getTracks().size()) {
          isRaceOver = true;
        } else {
          // Only tracks after the finished one are searched, so following never returns to an
          // earlier track.
          followNearest(true, trackNumber+1);
        }
      }
    }
  }
  
  /**
   * Gets the distance between the follower's current location and the opponent's next location. This will be the
   * distance that the follower has been relative to the point being followed.
   * 
   * @return the distance from the follower to the next point being followed
   */
  public long getDistToNextPoint() {
      return trackFollower != null ? trackFollower.getDistToNextPoint() : 0;
  }
  
  /**
   * Helper method to get the track currently being followed
   * @return track being currently followed, null if no track
   */
  public Track getFollowedTrack() {
      return trackFollower != null ? (Track) trackFollower.getFollowee() : null;
  }

  /**
   * Always returns 0 as no differential information is available.
   * 
   * @return 0 since there is no differential information to provide.
   */
  public int getRaceResult() {
      return 0;
  }
}
