/*
 * Downloads one trip by its server ID and turns it into a Trip. Serialization.verifyType checks
 * the reply's type marker, and Trip.deserialize then reads the rest. The result is available from
 * getTrip, which stays null if the reply was null or never arrived.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.IOException;
import java.util.Hashtable;

public class GetTrip extends RestAPIMethod {
	private int tripId;
	private Trip trip;
	
	/**
	 * Passes a null listener to the full constructor.
	 */
	public GetTrip(int tripId) {
		this(null, tripId);
	}

	public GetTrip(RestAPISuccessFailureListener reqListener, int tripId) {
		super(reqListener);		
		this.tripId = tripId;
	}

    protected String getMethodName() {
        return "Trip.GetTrip";
    }

    protected boolean isAuthTokenRequired() {
        return true;
    }

    protected byte[] getPostData() {
        return null; 
    }

    protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> params = new Hashtable<String, String>();
		// The trip id is sent in decimal under the key "tripID".
		params.put("tripID", ""+tripId);
		return params;
	}

	protected boolean isEncryptionRequired() {
		return false;
	}

	protected int getAcceptFormat() {
		return FORMAT_BINARY;
	}

	protected void processData(byte[] result) throws Exception {
		if (result != null) {
			PositionalInputStream pis = null;
			ObjectInputStream ois = null;
			try {
				pis = new PositionalInputStream(result);
				ois = new ObjectInputStream(pis);
				// The type marker is checked first so that Trip.deserialize starts reading at the
				// trip's fields.
				Serialization.verifyType(ois, Serialization.TYPE_TRIP);
				trip = Trip.deserialize(ois, false, false);
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			} finally {
				// Both streams are closed inside one try, so an IOException from ois.close skips
				// pis.close and is only logged.
				try {
					if (ois != null)
						ois.close();
					if (pis != null)
						pis.close();

				} catch (IOException ex) {
					Debug.debugWrite("NM::GT Error closing input stream: "+ex);
				}
			}
		}
	}
	
	public Trip getTrip( ) {
		return trip;
	}
	
	public int getTripId() {
		return tripId;
	}
}
