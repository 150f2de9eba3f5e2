/*
 * Downloads full trip records for a list of server trip IDs, with at most 700 IDs per request.
 * getParameters takes a window of the ID list starting at startPos and records its last index in
 * endPos; processData then reads a run of trip objects into trips. A caller with more IDs can read
 * getLastEndPos after the call and send another request starting at the next index.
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
import java.util.Vector;

public class GetTripList extends RestAPIMethod {
	private Vector<Integer> serverIDList;
	private Vector<Trip> trips = new Vector<Trip>();
	/**
	 * Set only by getParameters, so it holds the last index sent once the request has been built;
	 * before that it is 0.
	 */
	private int endPos;
	private int startPos = 0;
	public static final int MAX_TRIPS_REQUEST = 700;
	
	public GetTripList(Vector<Integer> serverIDList) {
		this(null, serverIDList);
	}

	public GetTripList(Vector<Integer> serverIDList, int startPos) {
		this(null, serverIDList, startPos);
	}
	
	public GetTripList(RestAPISuccessFailureListener reqListener,
			Vector<Integer> serverIDList) {
		super(reqListener);
		this.serverIDList = serverIDList;
	}

	public GetTripList(RestAPISuccessFailureListener reqListener,
			Vector<Integer> serverIDList, int startPos) {
		super(reqListener);
		this.serverIDList = serverIDList;
		this.startPos = startPos;
	}

	protected String getMethodName() {
		return "Trip.GetTripList";
	}

	protected boolean isAuthTokenRequired() {
		return true;
	}

	protected byte[] getPostData() {
		return null;
	}

	protected Hashtable<String, String> getParameters() {
		// A null or empty ID list sends no parameters and leaves endPos unchanged.
		if (serverIDList == null || serverIDList.size() <= 0)
			return null;

		StringBuilder trips = new StringBuilder();
		endPos = serverIDList.size() - 1;
		// special case when trip list exceeds 700
		if ((endPos - startPos + 1) > MAX_TRIPS_REQUEST) {
			endPos = startPos + MAX_TRIPS_REQUEST - 1;
		}
		for (int i = startPos; i <= endPos; i++) {
			if (i != startPos)
				trips.append(",");
			// IDs are joined with commas and no spaces, for example "12,15,20".
			trips.append(serverIDList.elementAt(i));
		}
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("tripIDList", trips.toString());

		return params;
	}

	protected boolean isEncryptionRequired() {
		return false;
	}

	protected int getAcceptFormat() {
		return FORMAT_BINARY;
	}

	protected void processData(byte[] result) throws Exception {
		// A null or empty reply leaves trips empty.
		if ((result != null) && (result.length != 0)) {
			PositionalInputStream pis = null;
			ObjectInputStream ois = null;
			try {
				pis = new PositionalInputStream(result);
				ois = new ObjectInputStream(pis);
				
				byte objType = ois.readByte();
				// Reading stops at the first byte that is not the trip marker. Running out of
				// bytes also ends the list normally instead of failing.
				while(objType == Serialization.TYPE_TRIP)	{				
					Trip trip = Trip.deserialize(ois, true, false);
					trips.addElement(trip);
					try {
						objType = ois.readByte();
					} catch (IOException e) {
						// no further object type: end of the list
						break;
					}
				}
			} catch (OutOfMemoryError e) {
				// Running out of memory while decoding is printed and rethrown, so the trips
				// decoded up to that point stay in the list.
				e.printStackTrace();
				throw e;
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			} finally {
				try {
					if (ois != null)
						ois.close();
					if (pis != null)
						pis.close();

				} catch (IOException ex) {
					Debug.debugWrite("GetTripList Error closing input stream: "+ex);
				}
			}
		}		
	}
	
	public Vector<Trip> getTrips() {
		return trips;
	}
	
	public int getLastEndPos() {
		return endPos;
	}
}
