/*
 * Downloads trip statistics for a team, optionally limited to given trip ids, and collects them as
 * Trip objects in tripStats across one or more requests. With a filter list, getParameters sends
 * at most MAX_TRIPS_REQUEST ids per request, starting at startPos. processData or failure then
 * moves startPos past the batch just sent, so the caller repeats the request while
 * hasMoreToDownload is true. Without a filter, hasMoreToDownload returns true only on its first
 * call.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class GetTripStatsForTeam extends RestAPIMethod {
	public static final int MAX_TRIPS_REQUEST = 500;
	
	private int teamServerId;
	private ArrayList<Integer> filteringTripIds;
	private int startPos, endPos;
	private boolean hasMore;

	private Vector<Trip> tripStats = new Vector<Trip>();
	
	public GetTripStatsForTeam(int teamServerId, ArrayList<Integer> tripServerIds) {
		startPos = 0;
		hasMore = true;
		this.teamServerId = teamServerId;
		this.filteringTripIds = tripServerIds;
	}

	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("teamId", Integer.toString(teamServerId));

		if (filteringTripIds != null && filteringTripIds.size() > 0) {
			StringBuilder tripIds = new StringBuilder();
			// Example with 1200 ids: startPos 0 gives endPos 499. Later calls send ids 500 to 999
			// and then 1000 to 1199, where the remaining 200 fit under the limit.
			endPos = filteringTripIds.size() - 1;
			int i;
			int maxPos = startPos + MAX_TRIPS_REQUEST - 1;
			if ((endPos-startPos+1) > MAX_TRIPS_REQUEST) {
				endPos = maxPos;
			}
			for (i = startPos; i <= endPos; i++) {
				if (i != startPos) {
					tripIds.append(",");
				}
				tripIds.append(filteringTripIds.get(i));
			}
			parameters.put("tripIds", tripIds.toString());
		}

		return parameters;
	}

	protected void processData(byte[] data) throws Exception {
		if (filteringTripIds != null) {
			// Advanced before the empty-data check, so a batch with no reply still counts as sent.
			startPos = endPos + 1;
		}
		if (data == null || data.length == 0) {
			return;
		}
		
		ObjectInputStream ois = null;
		PositionalInputStream pis = null;
		byte nextObj;
		
		try {
			pis = new PositionalInputStream(data);
			ois = new ObjectInputStream(pis);
            nextObj = ois.readByte();
            
            // Trips follow one another as a TYPE_TRIP byte and a serialized trip; any other byte,
            // or an IOException while reading the next byte, ends the list.
            while (nextObj == Serialization.TYPE_TRIP) {
            	Trip newTrip = Trip.deserialize(ois, true, false);
            	tripStats.addElement(newTrip);
                try {
                    nextObj = ois.readByte();
                } catch (IOException eof) {
                    // end of stream ends the trip list
                    break;
                }
            }
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// Errors are printed and rethrown, so trips already added stay in tripStats while the
			// caller sees the failure.
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
				if (pis != null) {
					pis.close();
				}
			} catch (IOException ioe) {
				Debug.debugWrite("GetTripList Error closing input stream: " + ioe);
			}
		}
	}

	protected void failure(Exception exception) {
		if (filteringTripIds != null) {
			// Moving past a failed batch means those ids are not requested again.
			startPos = endPos + 1;
		}
		super.failure(exception);
	}
	
	protected boolean isAuthTokenRequired() {
		return true;
	}
	
	protected  boolean isEncryptionRequired() {    	
    	return false;        	
    }

	protected String getMethodName() {
		return "TeamTrips.Get";
	}

	protected int getAcceptFormat() {
		return FORMAT_BINARY;
	}

	protected byte[] getPostData() {
		return null;
	}

	public boolean hasMoreToDownload() {
		if (filteringTripIds != null) {
			if (startPos >= filteringTripIds.size()) {
				return false;
			} else {
				return true;
			}
		}
		
		if (!hasMore) {
			return false;
		} else {
			hasMore = false;
			return true;
		}		
	}
	
	public Vector<Trip> getTripStats() {
		return tripStats;
	}
}
