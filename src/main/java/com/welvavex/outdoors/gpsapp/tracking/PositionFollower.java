/*
 * Guides the user toward one fixed GpsPosition rather than along a trip. Distance, relative
 * bearing and compass direction are measured from the recorder's current position to that target,
 * and each falls back to a neutral value when either end is missing. updateFields pushes these
 * values, plus the recorder's distance to end, into the trip display fields on each new position.
 * The race ends once the user comes within the configured arrival radius and stays ended after
 * that.
 */
package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

public class PositionFollower extends Follower
{
	private GpsPosition followedPosition;
	private boolean raceOver;

	/**
	 * The followee must be a GpsPosition; any other object fails this cast.
	 */
	public PositionFollower(Object followee, ActivityRecorder recorder)
	{
		super(followee, recorder);
		followedPosition = (GpsPosition) followee;
	}

	@Override
	public Object getFollower()
	{
		// While the recorder is stopped, this is its temporary position rather than a recorded
		// one.
		return recorder.getCurrentPosition();
	}

	@Override
	public GpsPosition getOpponentPosition()
	{
		return followedPosition;
	}

	@Override
	public void setOpponentPosition(GpsPosition position)
	{
		this.followedPosition = position;
	}

	@Override
	public void followNearest(boolean followBackwards)
	{
		// A single target has no nearest point to choose, so nothing changes.
		return;
	}

	public long getDistance()
	{
		if (recorder.getCurrentPosition() != null && recorder.getCurrentPosition().hasPositionData() && followedPosition != null)
		{
			return GeodeticUtil.getDistance(recorder.getCurrentPosition().getGpsFixData(), followedPosition.getGpsFixData());
		}
		else
			return 0;
	}

	public int getBearing()
	{
		int brng = -1;

		if (recorder.getCurrentPosition() != null && recorder.getCurrentPosition().hasPositionData() && followedPosition != null)
		{
			GpsFixData gpsPos = recorder.getCurrentPosition().getGpsFixData();

			// True course to the target minus the current heading gives a bearing relative to the
			// direction of travel.
			brng = (int) GeodeticUtil.findTC(gpsPos, followedPosition.getGpsFixData()) - gpsPos.getHeading();

			// Adding 720 keeps the dividend non-negative for Java's % as long as the difference is
			// above -720; e.g. course 10 and heading 350 give -340, then 380 % 360 = 20.
			brng = (brng + 720) % 360;

			// keep the bearing between -180 and 180
			if (brng > 180)
			{
				// E.g. course 350 and heading 10 give 340, folded to -20: the target is 20 degrees
				// counter-clockwise of the heading.
				brng = brng - 360;
			}
		}

		// Returns -1 when there is no current fix or no target.
		return brng;
	}

	@Override
	public boolean isRaceOver()
	{
		// Latched: once the arrival is reached, the distance is never checked again.
		if (raceOver)
		{
			return raceOver;
		}
		if (recorder.getCurrentPosition() != null && followedPosition != null)
		{
			GpsFixData gpsFixData = recorder.getCurrentPosition().getGpsFixData();
			GpsFixData followedGpsFixData = followedPosition.getGpsFixData();
			if (gpsFixData != null && followedGpsFixData != null)
			{
				// Needs both fixes to be non-null; the distance is compared with the configured
				// arrival radius.
				raceOver = GeodeticUtil.getDistance(gpsFixData, followedGpsFixData) < ConfigurationManager.arrivalRadius
						.getDouble();
			}
		}
		return raceOver;
	}

	@Override
	public void newPosition()
	{
		updateFields();
	}

	@Override
	public void updateFields()
	{
		UnitFormatter fmt = new UnitFormatter();
		TripFieldManager.getFieldById(TripFieldManager.DIST_NEXT_POINT_ID).setValue(fmt.getDistanceValue(getDistance()));
		TripFieldManager.getFieldById(TripFieldManager.DIST_TO_END_ID).setValue(fmt.getDistanceValue(recorder.getDistToEnd()));
		// The bearing shows as "-1" when getBearing has no data.
		TripFieldManager.getFieldById(TripFieldManager.BEAR_NEXT_POINT_ID).setValue(String.valueOf(getBearing()));
		String dir = getDirection();
		if(dir != null)
		{
			TripFieldManager.getFieldById(TripFieldManager.DIR_NEXT_POINT_ID).setValue(dir);
		}
		else
		{
			// Without a direction, the field is blanked rather than left with its old text.
			TripFieldManager.getFieldById(TripFieldManager.DIR_NEXT_POINT_ID).setValue(TripField.BLANK);
		}
	}

	@Override
	public long getDistToNextPoint()
	{
		return getDistance();
	}

	public String getDirection()
	{
		if (recorder.getCurrentPosition() != null && recorder.getCurrentPosition().hasPositionData() && followedPosition != null)
		{
			return GeodeticUtil.findDirectionString(recorder.getCurrentPosition().getGpsFixData(), followedPosition.getGpsFixData());
		}
		else
			return null;
	}

	@Override
	public int getRaceResult()
	{
		// A single target gives no race result, so 0 is reported.
		return 0;
	}
}
