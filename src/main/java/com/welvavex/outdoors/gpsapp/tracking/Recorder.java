package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.Timer;

/**
 * Holds the shared state of a recording session: current and previous positions, the trip, an
 * optional follower and followed trip, an optional workout program and a listener. start, pause
 * and resume are left to subclasses. Most getters read currentPosition or delegate to the
 * follower, and return 0, false or null when these are absent. updateMetrics recalculates trip
 * totals under the trip's read lock, then refreshes the follower's fields, then notifies the
 * listener.
 */
public abstract class Recorder
{
	public static final int STATE_STARTING = 1;
	public static final int STATE_RECORDING = 2;
	public static final int STATE_FOLLOWING = 3;
	public static final int STATE_RESTING = 4;
	public static final int STATE_UNACCOUNTED = 5;
	public static final int STATE_PAUSED = 6;
	public static final int STATE_RESUMED = 7;
	public static final int STATE_STOPPED = 8;
	public static final int STATE_ERROR_CAUGHT = 9;
	public static final int STATE_OUT_OF_MEM_ERROR_CAUGHT = 10;
	public static final int STATE_LOW_MEM = 11;
	
	protected Activity activity;
	protected UnitFormatter unitFormatter;
	
	// temporary position returned while not recording
	public GpsPosition currentTempPosition;
	
	/** most recent position data */
	protected GpsPosition currentPosition;
	protected GpsPosition prevPosition;
	
	/** first redundant position */
	protected GpsPosition firstRedundantPosition;
	protected GpsPosition currentRedundantPosition;
	
	/** current trip */
	protected Trip currentTrip;
	
	/** Follower */
	protected Follower follower;
	/** Followed trip */
	protected Trip followedTrip;
	protected boolean isIgnoringPosition;
	protected boolean isResting;
	
	/** Program used **/
	protected ProgramWorkout programWorkout;


	protected boolean isFollowingTrip;
	protected int raceResultTime;
	protected boolean racing;
	protected boolean isPaused;
	protected boolean isProgram;
	protected Timer notifyTimer;
	protected int gpsStatus = 0;
	protected boolean notifiedGpsOkStatus;
	protected boolean isGpsOut;
	protected int gpsOutStartTime;
	/**
	 * Volatile, so a state written by one thread is seen by readers in others. It starts as
	 * STOPPED, and every other value, PAUSED included, counts as recording.
	 */
	protected volatile int state = STATE_STOPPED;
	protected RecordingListener recordingListener;
	
	/**
	 * Clears the position and the resting, GPS-out and pause flags; state, trip and follower are
	 * left untouched.
	 */
	protected void reset()
	{
		currentPosition = null;
        gpsOutStartTime = 0;
        isResting = false;
        isGpsOut = false;
        isPaused = false;
	}
	
	public int getRaceResult()
	{
		return raceResultTime;
	}

	public boolean isRecording()
	{
		return (state != STATE_STOPPED);
	}
	
	public boolean isPaused()
	{
		return (state == STATE_PAUSED);
	}
	
	public boolean isResting()
	{
		return isResting;
	}

	public boolean isRacingOrFollowing()
	{
		return this.isFollowingTrip;
	}
	
	public boolean isRacing()
	{
		return this.racing;
	}
	
	protected void calculateRaceResult()
	{
		if (follower != null)
		{
			raceResultTime = follower.getRaceResult();
		}
	}
	
	public boolean isRaceOver()
	{
		if (follower == null)
			return false;

		// Asking the follower also ends following: once it reports the race over, isFollowingTrip
		// is cleared and isRacingOrFollowing turns false.
		boolean raceOver = follower.isRaceOver();
		
		if (raceOver)
		{
			isFollowingTrip = false;
		}
		
		return raceOver;
	}
	
	public boolean isRunningProgram()
	{
		return isProgram;
	}
	
	public String getProgramName()
	{
		return (this.programWorkout != null) ? this.programWorkout.getName() : "";
	}

	public GpsPosition getOpponentPosition()
	{
		return (follower != null) ? follower.getOpponentPosition() : null;
	}
	
	public void setOpponentPosition(GpsPosition p)
	{
		if (follower != null)
		{
			follower.setOpponentPosition(p);
		}
	}
	
	public Trip getCurrentTrip()
	{
		return currentTrip;
	}
	
	public void setCurrentTrip(Trip trip)
	{
		if (currentTrip != null)
		{
			Trip oldTrip = null;
			// The old trip's write lock is held during the swap, so the swap waits for that trip's
			// readers. The old reference is kept because the unlock must go to the trip that was
			// locked, not the new one.
			currentTrip.writeLock();
			try
			{
				oldTrip = currentTrip;
				currentTrip = trip;
			}
			finally
			{
				oldTrip.writeUnlock();
			}
		}
		else
		{
			currentTrip = trip;
		}
	}
	
	public Trip getFollowedTrip()
	{
		return followedTrip;
	}

	public int getStatus()
	{
		return state;
	}
	public int getGpsStatus()
	{
		return gpsStatus;
	}

	public double getSpeed()
	{
		// Expects the current position to hold a non-null fix. A negative speed, such as the -1
		// used for an unknown speed when a point is read back, is reported as 0.
		double speed = (currentPosition != null) ? currentPosition.getGpsFixData().getSpeed() : 0;
		return (speed<0)?0:speed;
	}

	public float getElevation()
	{
		return (currentPosition != null) ? currentPosition.getGpsFixData().getAltitude() : 0;
	}
	
	public boolean hasElev()
	{
		return (currentPosition != null && currentPosition.getGpsFixData().isAltitudeAvailable());
	}
	
	public int getHeading()
	{
		return (currentPosition != null) ? currentPosition.getGpsFixData().getHeading() : 0;
	}

	public double getPace()
	{
		double speed = getSpeed();
		if (speed <= 0)
		{
			return ((double) 0);
		}
		else
		{
			try
			{
				// Pace is 3600 divided by speed: a speed of 12 per hour gives 300 seconds per unit
				// of distance.
				double hourDecimal = 1 / getSpeed();
				hourDecimal *= 3600;
				return hourDecimal;
			}
			catch (Exception e)
			{
				return ((double) 0);
			}
		}
	}
	
	public void setRecordingListener(RecordingListener recordingListener)
	{
		this.recordingListener = recordingListener;
	}

	public GpsPosition getCurrentPosition()
	{
		// While stopped, this returns currentTempPosition instead of the last recorded position.
		if(state == STATE_STOPPED)
		{
			return currentTempPosition;
		}
		else
		{
			return currentPosition;
		}
	}
	
	public void updateMetrics()
	{
		// currentTrip must be set; the token from readLock is passed back to readUnlock in the
		// finally block.
		int locked = currentTrip.readLock();
		try
		{
			currentTrip.calculateTotalTime();
			currentTrip.getCurrentTrack().calculateTotalTime();
			currentTrip.getCurrentTrack().calculateCalories(true);
			currentTrip.calculateCalories();
			Trip.updateFields(currentTrip);
			FieldsUpdater fu = FieldsUpdater.getInstance();
			fu.updateRealtimeFields();
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed, so follower fields and the listener are still
			// updated.
			Debug.debugWrite("AR::ex: " + e);
		}
		finally
		{
			currentTrip.readUnlock(locked);
		}
		try
		{
			if (follower != null)
			{
				follower.updateFields();
			}
		}
		catch (Exception e)
		{
			Debug.debugWrite("AR::ex: " + e);
		}
		updateListener();
	}

	protected void updateListener()
	{
		if (recordingListener != null)
		{
			recordingListener.recordingUpdate();
		}
	}

	public long getDistToNextPoint()
	{
		return (follower != null) ? follower.getDistToNextPoint() : 0;
	}

	public long getDistToEnd()
	{
		if(followedTrip != null && this.getOpponentPosition() != null)
		{
			// Backwards, the remaining distance is the opponent point's own distance value;
			// forwards, it is the trip total minus that value. The gap to the next point is added
			// in both cases, after the cast drops any fraction. E.g. total 5000, point distance
			// 1200 and gap 80 give 3880 forwards and 1280 backwards.
			return (long) (this.getFollowBackwards() ? (getOpponentPosition() != null) ? getOpponentPosition()
					.getDistance() : 0 : (followedTrip.getTotalDistance() - ((getOpponentPosition() != null) ? getOpponentPosition()
					.getDistance() : 0)))
					+ getDistToNextPoint();
		}
		else
		{
			return 0;
		}
	}

	public Track getFollowedTrack()
	{
		if (follower != null)
		{
			// Only these two follower kinds give a track; any other follower yields null.
			if (follower instanceof TripLocationFollower)
			{
				return ((TripLocationFollower) follower).getFollowedTrack();
			}
			else if (follower instanceof TrackLocationFollower)
			{
				return (Track) ((TrackLocationFollower) follower).getFollowee();
			}
		}

		return null;
	}

	public boolean getFollowBackwards()
	{
		// Without a follower, the direction is treated as forward.
		return (follower != null) ? follower.followBackwards : false;
	}

	/**
	 * Whether a GPS fix has been obtained at least once.
	 */
	public boolean isGpsObtainedAtleastOnce()
	{
		return this.notifiedGpsOkStatus;
	}
	
	public abstract void start();
	
	public abstract void pause();
	
	public abstract void resume();

}
