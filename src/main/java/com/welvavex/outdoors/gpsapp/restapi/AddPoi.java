/*
 * Adds a point of interest to a server trip through the Trip.AddPoi method. getParameters sends
 * the required location, name, order and timestamp fields plus optional ones: altitude, media id,
 * type, mode and accuracy. processData reads the server id from the binary reply into serverId and
 * onto the PointOfInterest, and getServerId returns it. Both serverId and mediaId use -1 to mean
 * no id.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;

import java.io.IOException;
import java.util.Hashtable;

public class AddPoi extends RestAPIMethod {

	/**
	 * The POI in question
	 */
	private PointOfInterest poi;

	/** The server ID of the trip the POI belongs to */
	private int tripId;

	/** The server provided ID we get returned as a result of a successful add */
	private int serverId = -1;

	/** The ID of uploaded media */
	private int mediaId = -1;

	/**
	 * Constructor
	 * 
	 * @param listener
	 *            a callback notified of success or failure
	 */
	public AddPoi(RestAPISuccessFailureListener listener, PointOfInterest poi,
			int tripId, int mediaId) {
		super(listener);
		this.poi = poi;
		this.tripId = tripId;
		this.mediaId = mediaId;
	}

	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}

	@Override
	protected String getMethodName() {
		return "Trip.AddPoi";
	}

	/**
	 * Gets a parameter hashtable used for later converting up into query
	 * parameters
	 */
	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> parms = new Hashtable<String, String>();

		// Coordinates and ids are sent as decimal text made by string joining.
		parms.put("tripID", tripId + "");
		parms.put("latitude", poi.getLatitude() + "");
		parms.put("longitude", poi.getLongitude() + "");

		// Altitude is sent only when the point reports it as available, not as a zero or
		// placeholder.
		if (poi.isAltitudeAvailable()) {
			parms.put("altitude", poi.getAltitude() + "");
		}

		parms.put("name", poi.getName() + "");

		// A null description is sent as an empty string, so the parameter is always present.
		if (poi.getDescription() != null) {
			parms.put("description", poi.getDescription());
		} else {
			parms.put("description", "");
		}

		parms.put("poiOrder", poi.getOrderInTrip() + "");

		parms.put("timestamp", (new DateTime(poi.getTimestamp()))
				.getDateFormatString(false));

		// The -1 set by the caller means no uploaded media, so mediaId is sent only for a real id.
		if (mediaId != -1) {
			parms.put("mediaId", mediaId + "");
		}

		// The type name is sent only when the subtype number is positive. A zero or negative
		// subtype leaves it out.
		if (poi.getSubType() > 0) {
			parms.put("pointOfInterestType", poi.getPointOfInterestType());
		}

		if (poi.getPrecisionLocation() != null) {
			// Mode is left out when it equals UNKNOWN's int value, and accuracy is left out when
			// it is NaN. With no precision location, neither is sent.
			if (poi.getPrecisionLocation().getMode() != PrecisionLocation.Mode.UNKNOWN
					.getIntValue()) {
				parms.put("mode",
						Integer.toString(poi.getPrecisionLocation().getMode()));
			}
			if (!Double.isNaN(poi.getPrecisionLocation().getAccuracy())) {
				parms.put("accuracy", Double.toString(poi.getPrecisionLocation()
						.getAccuracy()));
			}
		}
		return parms;
	}

	@Override
	protected int getAcceptFormat() {
		return FORMAT_BINARY;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	/**
	 * serverId stays -1 unless the reply's first field is present, so getServerId returns -1 after
	 * a reply without an id.
	 */
	@Override
	protected void processData(byte[] buffer) throws Exception {
		PositionalInputStream in = null;
		ObjectInputStream objectInput = null;
		try {
			in = new PositionalInputStream(buffer);
			objectInput = new ObjectInputStream(in);
			// read 1st field
			objectInput.read();
			objectInput.startReadingObject();
			if (objectInput.nextFieldPresent()) {
				serverId = objectInput.readInt();
				poi.setServerId(serverId);
			}
		} catch (IOException ie) {
			ie.printStackTrace();
			throw ie;
		} finally {
			// Close failures of any kind are swallowed, including those for streams that were
			// never created, so they cannot hide the IOException thrown above.
			try {
				objectInput.close();
				in.close();
			} catch (Throwable t) {
			}
		}
	}

	public int getServerId() {
		return serverId;
	}

}
