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
public class TripFollower {

	/**
	 * Track of the followed trip being searched. With followedTrackPositions it forms a cursor
	 * kept between calls, and null means take the track at the loop index.
	 */
	private Track followedTrack;
	
	/**
	 * The positions of the track currently being searched
	 */
	private Vector followedTrackPositions;
	
	/**
	 * The trip being followed, the opponent
	 */
	private Trip followedTrip;
	
	/**
	 * The recorder of the trip being recorded
	 */
	private ActivityRecorder recorder;
	
	/**
	 * Holds the last computed race result
	 */
	private int prevRaceResult;
	
	/**
	 * True if the race is over 
	 */
	private boolean isRaceOver;
	
	/**
	 * Holds a reference to the current position of the opponent
	 */
	private GpsPosition opponentPosition;
	
	  /**
	   * Constructs a new TripFollower object that will track the trip being recorded against the followed trip.
	   * 
	   * @param followedObject the follower object to track against. Calls to getRaceResult() will
	   * track the total time that object is ahead or behind the object being recorded.
	   */
	  public TripFollower(Trip followedObject, ActivityRecorder recorder) {
	    this.recorder = recorder;
	    this.followedTrip = followedObject;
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
      if (isRaceOver || getCurrentTrip() == null)  {
        return distDiff;
      }
      try {
        double distField = getCurrentTrip().getTotalDistance();
        int timeField = getCurrentTrip().getTotalTime();
       
        // The opponent's point at the same elapsed time as the recorded trip; distances are
        // compared at equal times.
        GpsPosition followerPos = getPositionAtTime(timeField);
        if (followerPos != null) {    
          double distFollower = followerPos.getDistance();
          // Uses the speed of the side that is behind. The division is done in double and kept
          // unrounded: 18 gives 5.0, while 3.5 gives 0.97.
          double followerSpeed = (distFollower > distField ? getCurrentTrip().getAverageSpeed()
              : followedTrip.getAverageSpeed()) * 1000d / 3600d;
          // The race ends once the recorded distance reaches the followed trip's total; this call
          // still computes a result.
          if (distField >= getFollowedTrip().getTotalDistance()) {
            isRaceOver = true;
          }
          if (followerSpeed > 0) {
            // The quotient is truncated to whole seconds. The result is positive when the recorded
            // trip is farther: 1200 against 1000 at speed 5 gives 40.
            distDiff = (int) ((distField - distFollower) / followerSpeed);
          }
          if (distField == distFollower) {
            // With equal distances the result is the time gap between the matched opponent point
            // and the current elapsed time.
            distDiff = followerPos.getTime() - timeField;
          }
        }
      
        // Skipped on an exception, so the stored result stays unchanged.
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
      
      if (isRaceOver) {
        return opponentPosition;
      }
      int startIndex = 0;
      if (followedTrack != null) {
        // Resumes at the track where the previous call stopped.
        startIndex = followedTrip.getTracks().indexOf(followedTrack);
      }
      boolean matchFound = false;
      if (opponentPosition != null) {
        // An opponent already at or past this time is held until the recorded trip catches up.
        matchFound = opponentPosition.getTime() >= time; 
      }
      // Carries across track boundaries, so the choice below can fall on the previous track's last
      // point.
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
            // Each call rescans the current track from its first position.
            for (int j = 0; j < followedTrackPositions.size(); j++) {
              gpsPosition = (GpsPosition) followedTrackPositions.elementAt(j);
              if (gpsPosition.getTime() >= time) {
                // If we had a previous, then if our teleport is bigger than other alternative use last point
                int teleport = gpsPosition.getTime() - time;
                // Picks the neighbour nearer in time, and a tie keeps the earlier point. Time 100,
                // previous 96, next 103 gives gaps 4 and 3, so the next point wins.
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
            // Clearing both makes the next pass load the track at index i+1.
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
        // No later position exists in any track, so the opponent stays on the last point scanned.
        isRaceOver = true;
        opponentPosition = lastPosition;
      }
      return opponentPosition;
    }

    /**
     * Gets the trip being followed.
     * 
     * @return the trip being followed
     */
    public Trip getFollowedTrip() {
      return followedTrip;
    }
    
	/**
	 * Helper method to get the trip currently being recorded
	 * @return the trip being recorded, or null if there is no recorder
	 */
	public Trip getCurrentTrip() {
		return recorder != null ? recorder.getCurrentTrip() : null;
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
}
