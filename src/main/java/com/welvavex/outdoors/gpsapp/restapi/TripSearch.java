/*
 * Decodes a trip-search reply into Trip objects for subclasses that define the concrete request.
 * processData hands the binary reply to readTrips, which reads a header object holding the total
 * count and then appends each following trip to the results Vector. getResults and getResultNum
 * expose the list and the count afterwards. Nothing here clears the list, so repeated replies on
 * one instance accumulate.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.IOException;
import java.util.Vector;

public abstract class TripSearch extends RestAPIMethod {
	private Vector results;
	private int numTrips;
	
	public TripSearch(RestAPISuccessFailureListener listener) {
		super(listener);
		results = new Vector();
	}
	
	 /**
	  * Returns the count from the header, which can exceed the number of trips actually decoded
	  * into results; a null or empty buffer yields 0 and adds nothing.
	  */
	 private int readTrips(byte[] tripBuffer) throws IOException {
	        PositionalInputStream bais = null;
	        ObjectInputStream ois = null;

	        if (tripBuffer == null || tripBuffer.length == 0) {
	            return 0;
	        }
	        
	        try {
	            bais = new PositionalInputStream(tripBuffer);
	            ois = new ObjectInputStream(bais);
	            // Skips the leading byte that comes before the header object.
	            ois.readByte();
	            ois.startReadingObject();
	            int numTrips = 0;
	            if (ois.nextFieldPresent()) {
	                numTrips = ois.readInt();
	            }
	            ois.doneReadingObject();
	            // A page past the end carries the count but no trips.
	            if (numTrips > 0 && ois.peek() != -1) {
	                byte hasAnotherTrip = ois.readByte();
	                // Each trip is preceded by a TYPE_TRIP marker byte; any other byte value ends
	                // the loop.
	                while (hasAnotherTrip == Serialization.TYPE_TRIP) {
	                    results.addElement(Trip.deserialize(ois, true, false));
	                    try {
	                        hasAnotherTrip = ois.readByte();
	                    } catch (IOException ex) {
	                        // Running out of bytes after a trip ends the loop instead of failing
	                        // the whole read and discarding the trips already added.
	                        hasAnotherTrip = 0;
	                    }
	                }
	            }
	            return numTrips;
	        } finally {
	            try {
	                ois.close();
	                bais.close();
	            } catch (Throwable ex) {
	            }
	        }
	    }

	 public Vector getResults() {
		 return results;
	 }
	 
	 public int getResultNum() {
		 return numTrips;
	 }
	 
	@Override
	protected byte[] getPostData() {
		// no data being posted
		return null;
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}
	
	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}
	
	@Override
	protected void processData(byte[] data) throws Exception {
		try {
			numTrips = readTrips(data);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
}
