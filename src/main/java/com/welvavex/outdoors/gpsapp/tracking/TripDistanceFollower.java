package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.Vector;

/**
 * Provides a follower that tracks the race results of a trip being recorded against a previous
 * trip. The difference in the race results is based on the relative distance between the two when they
 * were at the same point along the trip. The amount of time in seconds that it is estimated
 * the followed object being recorded is ahead or behind the object being recorded is then
 * tracked based on the difference in total distance traveled between the two, divided by the speed.
 *
 */
public class TripDistanceFollower extends Follower {

	/**
	 * The trip being followed
	 */
	private Trip followedTrip;
	
	/**
	 * The track of the followed trip currently being searched
	 */
	private Track followedTrack;
	
	/**
	 * The positions of the track currently being searched
	 */
	private Vector followedTrackPositions;
	
	
	/**
	 * Constructs a new TripDistanceFollower object that will track a trip being recorded
	 * against a previous trip followee.
	 * 
	 * @param followedObject the follower object to track against. Calls to getRaceResult() will
	 * track the total time that object is ahead or behind the object being recorded.
	 */
	public TripDistanceFollower(Object followedObject, ActivityRecorder recorder) {
	  super(followedObject, recorder);
	  // Reads the followee set by the superclass constructor; it must be a Trip or the cast
	  // throws.
	  this.followedTrip = (Trip) followee;
	}
	
	/**
	 * Gets the trip being followed.
	 * 
	 * @return the trip being followed
	 */
	public Object getFollowee() {
	  return followedTrip;
	}

	  /**
	   * Method that can be used for updating the field displays and/or follower. This method will be called
	   * from the ActivityRecorder when updating the display and should update the calling object's data on the
	   * details page.
	   */
	  public void updateFields() {
	    // There are no per track data fields
	  }

  
  
  /**
   * Gets the follower object used for comparison, which should always be the trip that is being recorded.
   * 
   * @return the current trip being recorded, or null if there is no recorder
   */
  public Object getFollower() {
      return recorder != null ? recorder.getCurrentTrip() : null;
  }

  /**
   * Gets the follower object to be tracked. The follower object is typically
   * the current trip being recorded.
   * 
   * @return the object being tracked for position changes
   */
  private Trip getTripFollower() {
      return (Trip) getFollower();
  }

  /**
   * Gets the current opponent position
   * @return current opponent position
   */
  public GpsPosition getOpponentPosition() {
      return opponentPosition;
  }

  /**
   * Returns true if the followed trip has no more positions to compare against
   *
   * @return true if the race against the trip is over
   */
  public boolean isRaceOver() {
      return isRaceOver;
  }

  /**
   * Not used by this follower.
   */
  public void followNearest(boolean followNavPoints) {
  }

  /**
   * Not used by this follower.
   */
  public void newPosition() {
  }


    /**
     * Gets the elapsed time between the follower and the followed trip.
     * 
     * @return the elapsed time between the two objects. A positive value indicates 
     * that the follower is ahead of the followed object. A negative value indicates that the
     * followee is ahead of the follower.
     */
    public int getRaceResult() {

      // Starts from the stored result, so early returns and failures repeat the last value instead
      // of 0.
      int distDiff = prevRaceResult;
      if (isRaceOver || getTripFollower() == null)  {
        return distDiff;
      }
      try {
        double distField = getTripFollower().getTotalDistance();
        int timeField = getTripFollower().getTotalTime();
       
        // The opponent's point at the same elapsed time as the recorded trip; the two distances
        // are compared at equal times.
        GpsPosition followerPos = getPositionAtTime(timeField);
        if (followerPos != null) {    
          double distFollower = followerPos.getDistance();
          double followerSpeed;
          // The speed of the side that is behind is used: the recorded trip's speed when the
          // opponent has gone farther, otherwise the followed trip's speed.
          if (distFollower > distField) {
            // The average speed is converted to metres per second without rounding, e.g. an
            // average speed of 18 gives 18000/3600 = 5.
            followerSpeed = getTripFollower().getAverageSpeed()*1000d/3600d;
          } else {
            followerSpeed = followedTrip.getAverageSpeed()*1000d/3600d;
          }
          // The race ends once the recorded distance reaches the followed trip's total, but this
          // call still computes a result.
          if (distField >= ((Trip) getFollowee()).getTotalDistance()) {
            isRaceOver = true;
          }
          if (followerSpeed > 0) {
            // The quotient is truncated to whole seconds. The result is positive when the recorded
            // trip has covered more distance: 1200 against 1000 at speed 5 gives 200/5 = 40.
            distDiff = (int) ((distField - distFollower)/followerSpeed);
          }
          // With equal distances the result is the gap between the matched opponent point's time
          // and the current elapsed time, 0 when they match exactly.
          if (distField == distFollower) {
            distDiff = followerPos.getTime() - timeField;
          }
        }
      
        // Skipped on an exception, so the stored result stays as it was.
        prevRaceResult = distDiff;
      
      } catch (Exception e) {
        // The last known result is returned
      }
      
      return distDiff;
    }
    
    /**
     * Gets the GPSPosition object that the opponent had reached at the supplied time. Of the last position before
     * the time and the first one at or after it, the one nearer in time is used.
     * 
     * @param time the time of the follower to match against
     * @return the point along the opponent track where they had reached the time, or the last opponent position if
     * the opponent has no positions with a later time
     */
    private GpsPosition getPositionAtTime(int time) {
      
      // After the end, the last opponent position is returned without searching.
      if (isRaceOver) {
        return opponentPosition;
      }
      int startIndex = 0;
      if (followedTrack != null) {
        // The search resumes at the track where the previous call stopped.
        startIndex = followedTrip.getTracks().indexOf(followedTrack);
      }
      boolean matchFound = false;
      if (opponentPosition != null) {
        // An opponent already at or past this time is held in place until the recorded trip
        // catches up.
        matchFound = opponentPosition.getTime() >= time; 
      }
      // lastPosition carries across track boundaries, so the nearer-in-time choice can land on the
      // previous track's final point.
      GpsPosition lastPosition = opponentPosition;
      GpsPosition gpsPosition = null;

      
      // Search each track until past this one until we find the position time that matches this followerPos
      if (!matchFound) {
        // If no match was currently found in the remaining pieces of the track we were previously following
        // advance to the next unused track and look there
        for (int i = startIndex; i < followedTrip.getTracks().size(); i++) {
          if (followedTrack == null) {
            followedTrack = (Track) followedTrip.getTracks().elementAt(i);
          }
          if (followedTrackPositions == null) {
            if (followedTrack != null) {
              followedTrackPositions = followedTrack.getPositions();
            }
          }
         
          if (followedTrackPositions != null) {
            // Each call rescans the current track from its first position, not from the opponent's
            // index.
            for (int j = 0; j < followedTrackPositions.size(); j++) {
              gpsPosition = (GpsPosition) followedTrackPositions.elementAt(j);
              if (gpsPosition.getTime() >= time) {
                // If we had a previous, then if our teleport is bigger than other alternative use last point
                int teleport = gpsPosition.getTime() - time;
                // Picks the neighbour nearer in time, and a tie keeps the earlier point. Example:
                // time 100, previous at 96, next at 103 gives gaps 4 and 3, so the next point is
                // used.
                if ((lastPosition == null) || (teleport == 0) || (teleport < time - lastPosition.getTime())) {
                  opponentPosition = gpsPosition;
                }
                else {
                  opponentPosition = lastPosition;
                }

                // A position at or past the requested time was found
                matchFound = true;
                break;
              }
              lastPosition = gpsPosition;
            }
          }
          // If we did not have a match, advance to the next track
          if (!matchFound) {
            // Clearing both makes the next loop pass load the track at index i+1.
            followedTrackPositions = null;
            followedTrack = null;
          }
          else {
            break;
          }
        }
      }
      
      // If we did not have a match then the race is over
      if (!matchFound) {
        // No position at or after the time remains in any track, so the opponent stays on the last
        // point scanned.
        isRaceOver = true;
        opponentPosition = lastPosition;
      }
      return opponentPosition;
    }
}
