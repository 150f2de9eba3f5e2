/*
 * Wraps one GPS fix as a track point that also carries a type code, a navigation action and label,
 * a distance, a time and a zoom level. Setting the fix also builds a PrecisionLocation copy when
 * the fix reports a mode. serialize writes the point as an object of flagged fields, then appends
 * the copy's own bytes when its mode is known. deserialize reads the same fields in the same
 * order, picks up any PrecisionLocation that follows, and lets its coordinates replace the ones
 * decoded from the point.
 */
package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;

import java.io.DataOutputStream;
import java.io.IOException;

public class GpsPosition implements Serializable
{
	private GpsFixData gpsFixData; 

	/**
	 * Holds one of the TYPE_ codes below; serialize writes it as a single byte.
	 */
	private int type;

	public static final int TYPE_ACTIVE = 1;

	public static final int TYPE_RESTING = 2;

	public static final int TYPE_PAUSED = 3;

	public static final int TYPE_UNACCOUNTED = 4;

	public static final int TYPE_REDUNDANT = 5;

	private String navLabel;

	private double relativeDistance;

	private int relativeTime;

	private int zoomLevel;

	public static final String NAV_ACTION_NONE = "None";

	public static final String NAV_ACTION_START = "Start";

	public static final String NAV_ACTION_STOP = "Stop";

	public static final String NAV_ACTION_TURN_LEFT = "TurnLeft";

	public static final String NAV_ACTION_TURN_RIGHT = "TurnRight";

	public static final String NAV_ACTION_STRAIGHT = "Straight";

	public static final String NAV_ACTION_BEAR_LEFT = "BearLeft";

	public static final String NAV_ACTION_BEAR_RIGHT = "BearRight";

	public static final String NAV_ACTION_UTURN = "UTurn";

	public static final String NAV_ACTION_SHARP_LEFT = "SharpLeft";

	public static final String NAV_ACTION_SHARP_RIGHT = "SharpRight";

	public static final String NAV_ACTION_POINT_OF_INTEREST = "PointOfInterest";
	
	/**
	 * Resolved from resources when the class loads; isNavPoint does not count a label that starts
	 * with this text.
	 */
	public static final String AUTO_POINT = ResourceManager.getString("autoNavPoint");

	/**
	 * Starts as NAV_ACTION_NONE, so a new point is not a nav point until an action or a
	 * non-automatic label is set.
	 */
	private String navAction = NAV_ACTION_NONE;
	
	private PrecisionLocation precLoc;

	public GpsPosition(GpsFixData position)
	{
		type = GpsPosition.TYPE_ACTIVE;
		setGpsFixData(position);
	}

	public GpsPosition(GpsFixData position, int type)
	{
		type = type;
		this.type = GpsPosition.TYPE_ACTIVE;
		setGpsFixData(position);
		// setType with the constructor argument decides the stored type, replacing the TYPE_ACTIVE
		// set on the line above.
		setType(type);
	}

	public boolean hasPositionData()
	{
		// Compares by reference against the shared BAD_FIX instance, so only that exact object
		// counts as having no data; a null fix also returns true.
		return gpsFixData != GpsFixData.BAD_FIX;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * @param position
	 *            The position to set.
	 */
	public void setGpsFixData(GpsFixData position)
	{
		gpsFixData = position;
		// The copy is rebuilt only when the fix reports a mode; otherwise any earlier precLoc is
		// kept as it was.
		if (position != null && position.isModeAvailable())
		{
			// also create an equivalent PrecisionLocation (easier to serialize)
			precLoc = new PrecisionLocation(false);
			precLoc.setLatitude(position.getLatitude(), true);
			precLoc.setLongitude(position.getLongitude(), true);
			if (position.hasLatLonAccuracy())
			{
				// Accuracy from the fix is in meters and is stored in kilometers, e.g. 25 m
				// becomes 0.025.
				precLoc.setAccuracy(position.getLatLonAccuracy() / 1000.0, true); // meters to KM
			}
			precLoc.setMode((int) position.getMode(), true);
		}
	}

	/**
	 * @return Returns the position.
	 */
	public GpsFixData getGpsFixData()
	{
		return gpsFixData;
	}

	public double getDistance()
	{
		return relativeDistance;
	}

	public void setDistance(double distance)
	{
		this.relativeDistance = distance;
	}

	public int getTime()
	{
		return relativeTime;
	}

	public void setTime(int time)
	{
		this.relativeTime = time;
	}

	public int getZoomLevel()
	{
		return zoomLevel;
	}

	public void setZoomLevel(int zoomLevel)
	{
		this.zoomLevel = zoomLevel;
	}

	public String getNavAction()
	{
		return navAction;
	}

	public void setNavAction(String navAction)
	{
		this.navAction = navAction;
	}

	public String getNavLabel()
	{
		return navLabel;
	}

	public void setNavLabel(String navLabel)
	{
		this.navLabel = navLabel;
	}

	public boolean isNavPoint()
	{
		// True for any explicit action, or for a non-null label not starting with AUTO_POINT; e.g.
		// action None with a label beginning with AUTO_POINT gives false, while the same action
		// with label "Summit" gives true.
		return (!(NAV_ACTION_NONE).equals(navAction) || (navLabel != null && !navLabel.startsWith(AUTO_POINT)));
	}

	public void setPrecisionLocation(PrecisionLocation loc)
	{
		this.precLoc = loc;
	}

	public PrecisionLocation getPrecisionLocation()
	{
		return precLoc;
	}

	@Override
	public byte[] serialize(boolean finalVersion) throws IOException
	{
		// oos adds field flags and object framing while dos writes values into the same buffer, so
		// each addField must come before its value, in exactly the order deserialize reads them.
		ObjectOutputStream oos = new ObjectOutputStream();
		DataOutputStream dos = new DataOutputStream(oos);
		try
		{
			oos.startObject(Serialization.TYPE_POINT);
			oos.addField();
			dos.writeByte(type);
			oos.addField();
			// The timestamp field is always written, so gpsFixData must not be null here.
			dos.writeInt(Serialization.serializeTime(gpsFixData.getSystemTimestamp()));
			// Latitude, longitude and speed are written only for real position data; altitude also
			// needs the fix to report it.
			oos.addField(hasPositionData());
			if (hasPositionData())
			{
				dos.writeInt(Serialization.serializeCoordinate(gpsFixData.getLatitude()));
			}
			oos.addField(hasPositionData());
			if (hasPositionData())
			{
				dos.writeInt(Serialization.serializeCoordinate(gpsFixData.getLongitude()));
			}
			oos.addField(hasPositionData() && gpsFixData.isAltitudeAvailable());
			if (hasPositionData() && gpsFixData.isAltitudeAvailable())
			{
				dos.writeInt(Serialization.serializeDistance(gpsFixData.getAltitude()));
			}
			oos.addField(hasPositionData());
			if (hasPositionData())
			{
				dos.writeInt(Serialization.serializeSpeed(gpsFixData.getSpeed()));
			}
			// Action and label share the isNavPoint flag; a null label is left out.
			oos.addField(isNavPoint());
			if (isNavPoint())
			{
				dos.writeUTF(navAction);
			}
			oos.addField(isNavPoint() && navLabel != null);
			if(isNavPoint() && navLabel != null)
			{
				dos.writeUTF(navLabel);
			}
			// Zoom level is written only for the final version; the reader expects it only when
			// its boolean flag is true, so both sides must agree.
			if (finalVersion)
			{
				oos.addField();
				dos.writeInt(zoomLevel);
			}
			oos.endObject();
			// Written after endObject as a separate object that deserialize finds by peeking past
			// the point; a copy whose mode is UNKNOWN is left out.
			if(precLoc != null && precLoc.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue())
			{
				dos.write(precLoc.serialize(finalVersion));
			}
		}
		finally
		{
			// Close errors are only logged, and the bytes written so far are still returned.
			try
			{
				dos.close();
				oos.close();
			}
			catch (IOException e)
			{
				Debug.debugWrite("GP::S Error closing output stream: " + e);
			}
		}
		return oos.toByteArray();
	}

	public static GpsPosition deserialize(ObjectInputStream ois, boolean tripNotPlantripNorRecentDeletion) throws IOException
	{
		ois.startReadingObject();
		// These values are used for absent fields: type ACTIVE, time and coordinates 0, speed -1,
		// action NONE, no label, zoom 0.
		byte gpsType = GpsPosition.TYPE_ACTIVE;
		long gpsTimestamp = 0;
		double gpsLatitude = 0;
		double gpsLongitude = 0;
		float gpsAltitude = 0;
		double gpsSpeed = -1;
		String navAction = GpsPosition.NAV_ACTION_NONE;
		String navLabel = null;
		int zoomLevel = 0;
		if (ois.nextFieldPresent())
		{
			gpsType = ois.readByte();
		}
		if (ois.nextFieldPresent())
		{
			gpsTimestamp = Serialization.deserializeTime(ois.readInt());
		}
		if (ois.nextFieldPresent())
		{
			gpsLatitude = Serialization.deserializeCoordinate(ois.readInt());
		}
		if (ois.nextFieldPresent())
		{
			gpsLongitude = Serialization.deserializeCoordinate(ois.readInt());
		}
		if (ois.nextFieldPresent())
		{
			gpsAltitude = (float) Serialization.deserializeDistance(ois.readInt());
		}
		if (ois.nextFieldPresent())
		{
			gpsSpeed = Serialization.deserializeSpeed(ois.readInt());
		}
		if (ois.nextFieldPresent())
		{
			navAction = ois.readUTF();
		}
		if (ois.nextFieldPresent())
		{
			navLabel = ois.readUTF();
		}
		// Read only when the caller's flag is true; it must match the finalVersion flag used when
		// writing, or the reads after this fall out of step.
		if (tripNotPlantripNorRecentDeletion && ois.nextFieldPresent())
		{
			zoomLevel = ois.readInt();
		}
		ois.doneReadingObject();

		// detect if this is a new Precision Location record
		boolean readPrecision = false;
		PrecisionLocation precLoc = null;
		// Scans the objects that follow the point. A PrecisionLocation is read, and a later one
		// replaces an earlier one. Unknown types are skipped, and the first known type of any
		// other kind ends the loop without being consumed.
		while(!readPrecision)
		{
			int nextType = ois.peek();
			if(nextType == Serialization.TYPE_PRECISION_LOCATION)
			{
				// we have more data!
				ois.read();
				// The read just above consumes the type marker that peek only looked at, before
				// the body is deserialized.
				precLoc = PrecisionLocation.deserialize(ois);
			}
			else if(!Serialization.isKnownType(nextType))
			{
				ois.skipObject();
			}
			else
			{
				// next known type in the stream belongs to the parent
				readPrecision = true;
			}
		}
		
		GpsFixData gpsPositionData = GpsFixData.create(gpsLatitude, gpsLongitude, gpsAltitude, gpsSpeed, gpsTimestamp);
		// The constructor builds its own precLoc when the fix has a mode; the lines below replace
		// it with the one read from the stream.
		GpsPosition trackPoint = new GpsPosition(gpsPositionData, gpsType);
		trackPoint.setNavAction(navAction);
		trackPoint.setNavLabel(navLabel);
		trackPoint.setZoomLevel(zoomLevel);
		if(precLoc != null)
		{
			// Coordinates from the stream's PrecisionLocation overwrite those decoded from the
			// point's own fields.
			trackPoint.getGpsFixData().setLatitude(precLoc.getLatitude());
			trackPoint.getGpsFixData().setLongitude(precLoc.getLongitude());
			trackPoint.setPrecisionLocation(precLoc);
		}
		return trackPoint;
	}
}
