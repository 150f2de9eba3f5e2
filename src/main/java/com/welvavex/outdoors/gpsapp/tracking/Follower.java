package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.dao.Track;

import java.util.Vector;

/**
 * Follower is responsible for following some followee by position and whatever other properties are necessary
 * to the follower/followee.
 */
public abstract class Follower {
	protected Object followee;
	protected ActivityRecorder recorder;

	protected GpsPosition opponentPosition;
	protected int prevRaceResult;
	protected boolean isRaceOver;
	protected boolean followBackwards;

	/**
	 * Construct a new follower for the given followee and activity recorder.
	 */
	public Follower(Object followee, ActivityRecorder recorder) {
		this.followee = followee;
		this.recorder = recorder;
	}

	/**
	 * Get followee.
	 * @return followee
	 */
	public Object getFollowee() {
		return followee;
	}
	
	/**
	 * Returns the index, within the chosen list, of the position nearest the fix, or -1 when the
	 * track or fix is null. availableOnly switches from all positions to the available nav points.
	 */
	public static int getClosestPosition(Track track, GpsFixData currentFix, boolean availableOnly) {
		if (track == null || currentFix == null) {
			return -1;
		}
		Vector<GpsPosition> positions = null;
		if (availableOnly) {
			positions = track.getAvailableNavPoints();
		} else {
			positions = track.getPositions();
		}
		// Fixes are copied in the same order, so the returned index also indexes positions.
		Vector<GpsFixData> fixes = new Vector<GpsFixData>();
		for (int i = 0; i < positions.size(); i++) {
			fixes.addElement(positions.elementAt(i).getGpsFixData());
		}
		return GeodeticUtil.findClosestPosition(fixes, currentFix);
	}
	
	/**
	 * @param followBackwards is true if follower should navigate a course backwards, from the end to the start
	 */
	public void setFollowBackwards(boolean followBackwards) {
		this.followBackwards = followBackwards;
	}

	public abstract void followNearest(boolean newCourse);

	/**
	 * 
	 * @return the follower, depending on implementation
	 */
	public abstract Object getFollower();
		
	public abstract GpsPosition getOpponentPosition();
	/**
	 * The default ignores the position, while getOpponentPosition stays abstract.
	 */
	public void setOpponentPosition(GpsPosition position) {}

	public abstract int getRaceResult();

	public abstract boolean isRaceOver();
	
	/**
	 * The default returns -1, so the follower reports no distance unless a subclass overrides
	 * this.
	 */
	public long getDistToNextPoint() {
		return -1;
	}
	
	/**
	 * Should be called when there is a new GPS position.
	 */
	public abstract void newPosition();

	/**
	 * Should be called to update the p2p fields when there is a new GPS position. 
	 */
	public abstract void updateFields();
}
