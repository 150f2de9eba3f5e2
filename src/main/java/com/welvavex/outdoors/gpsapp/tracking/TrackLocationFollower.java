package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.util.SoundGenerator;

import java.util.Vector;

/**
 * Provides position comparisons to a specific track based on the follower's current location. The TrackLocationFollower
 * will attempt to locate the followee track position nearest to the follower object's current position and provide information 
 * about the difference between the two locations.
 *
 */
public class TrackLocationFollower extends Follower {

    /**
     * The track being followed;
     */
    private Track followedTrack;

    /**
     * If true, only navigation points will be used for comparison, otherwise all points along the track will be used
     */
    private boolean followingNavPoints = true;
    
    /**
     * The current position being followed.
     */
    private GpsPosition followedPosition;

    /**
     * Follower to use in calculating the relative position information
     */
    PositionFollower positionFollower;
    
    /** 
     * Constructs a new TrackLocationFollower that will follow the supplied followed object as a full track.
     * 
     * @param followedObject the track to follow
     * @param recorder the current recorder to use
     */
    public TrackLocationFollower(Object followedObject, ActivityRecorder recorder) {
        super(followedObject, recorder);
        // The cast throws ClassCastException if the followed object is anything other than a
        // Track.
        this.followedTrack = (Track) followedObject;
    }

    /**
     * Starts following the supplied position.
     *
     * @param followedPosition the position to follow
     */
    public void followPosition(GpsPosition followedPosition) {
        this.followedPosition = followedPosition;
        // A new PositionFollower is built for every followed point, so distance and arrival are
        // always measured against that one point.
        positionFollower = new PositionFollower(this.followedPosition, recorder);
    }

    /**
     * Method that can be used for updating the field displays and/or follower. This method will be called
     * from the ActivityRecorder when updating the display and should update the calling object's data on the
     * details page.
     */
    public void updateFields() {
      // There is no per track field display
    }
  
    /**
     * Finds the position along the followee that is nearest to the current position of the followed object. The follower
     * can either be set to follow only nav points or all positions along the track depending on the value of
     * followingNavPoints.
     *
     * @param followNavPoints if true, only nav points will be followed
     */
    public void followNearest(boolean followNavPoints) {

    	// Once the race is over this does nothing; setOpponentPosition is the only method here
    	// that clears the flag.
    	if ((recorder.getCurrentPosition() == null) || (followedTrack == null) || isRaceOver()) {
            return;
        }

         followingNavPoints = followNavPoints;
         // The index points into the nav point list or the full position list, depending on the
         // flag, so it must be read back from that same list. -1 means no match.
         int index = getClosestPosition(followedTrack, recorder.getCurrentPosition().getGpsFixData(), followingNavPoints);
         if (index != -1) {
           if (followingNavPoints) {
             followedPosition = followedTrack.getAvailableNavPoints().elementAt(index);
           } else {
             followedPosition = followedTrack.getPositions().elementAt(index);
           }
         }
         // If no match was found, the previously followed position is kept and its follower is
         // rebuilt, so a failed search does not drop the current target.
         if (followedPosition != null) {
           positionFollower = new PositionFollower(followedPosition, recorder);
         }
    }
    
    /**
     * Advances the follower to the next point. If the follower does not yet have a valid position being followed
     * then the followNearest() method will be called to set the followee position.
     */
    public void followNext() {
      
      if (followedPosition == null) {
        followNearest(followingNavPoints);
        return;
      }
      Vector positions;
      if (followingNavPoints) {
        positions = followedTrack.getAvailableNavPoints();
      } else {
        positions = followedTrack.getPositions();
      }
      // indexOf matches by equality. A position not in this list gives -1, so following forward
      // jumps to index 0 and following backward ends the race. That happens with one set through
      // setOpponentPosition, or one from the other list after the mode changed.
      int nextIndex = positions.indexOf(followedPosition);
      if (followBackwards) {
          nextIndex--;
      } else {
          nextIndex++;
      }
      // Stepping past either end ends the race, and followedPosition stays on the last point
      // reached.
      if ((nextIndex < positions.size()) && (nextIndex >= 0)) {
        followedPosition = (GpsPosition) positions.elementAt(nextIndex);
        positionFollower = new PositionFollower(followedPosition, recorder);
      } else {
        Debug.debugWrite("****** Track Race Over ******* " );
        isRaceOver = true;
      }
    }
  
    /**
     * Gets the follower object used for comparison, which should always be the track from the current trip that is being recorded.
     * 
     * @return the current track object being recorded by the current trip
     */
    public Object getFollower() {
        // Requires a non-null recorder with a current trip.
        return recorder.getCurrentTrip().getCurrentTrack();
    }
    
    /**
     * Gets the current opponent position
     * @return current opponent position
     */
    public GpsPosition getOpponentPosition() {
        return followedPosition;
    }
    
    /**
     * Update the opponent position. Use this method when an outside object is helping to update the opponent position.
     * 
     * @param gpsPosition position to update the opponent's position with
     */
    public synchronized void setOpponentPosition(GpsPosition gpsPosition) {
        // Clearing the flag lets followNearest and followNext work again after the end was
        // reached.
        isRaceOver = false;
        positionFollower = new PositionFollower(gpsPosition, recorder);
        followedPosition = gpsPosition;
    }
  
    /**
     * Returns true if the current position is not following an existing position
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
      // Play a tone when the followed position is reached and advance to the next one.
      if ((positionFollower != null) && !isRaceOver()) {
        // The point follower reports a finished race when its point is reached, so each arrival
        // plays one tone and advances exactly one step.
        if (positionFollower.isRaceOver()) {
          SoundGenerator.playLapTone();
          followNext();
        }
      }
    }
    
    /**
     * Gets the distance between the follower's current location and the opponent's next location.
     * 
     * @return the distance from the follower to the next point being followed
     */
    public long getDistToNextPoint() {
        // 0 is also returned when nothing is followed, so it cannot be told apart from standing on
        // the point.
        return positionFollower != null ? positionFollower.getDistance() : 0;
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
