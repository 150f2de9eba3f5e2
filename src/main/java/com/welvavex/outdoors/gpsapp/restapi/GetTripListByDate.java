/*
 * Requests the trips changed since an optional date and decodes the binary reply into Trip objects
 * plus a server sync date. getParameters adds modifiedSince only when one was given. processData
 * walks the reply as a series of tagged entries, appending each trip to tripList and storing the
 * date in synchronizedDate. Callers read the results through getTripList and getSynchronizedDate
 * after processData has run; before that the list is empty and the date is 0.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class GetTripListByDate extends RestAPIMethod {

    /**
     * Null leaves the modifiedSince parameter out of the request.
     */
    private String modifiedSince;
    private Vector tripList;
    /**
     * Stays 0 unless a sync-date entry whose field is present is read.
     */
    private int synchronizedDate;

    /**
     * Retrieves a list of trip objects modified since the input date.
     *
     * @param modifiedSince date to request modified trips from, or null for none
     */
    public GetTripListByDate(RestAPISuccessFailureListener listener, String modifiedSince) {
        super(listener);
        this.modifiedSince = modifiedSince;
        tripList = new Vector();
    }

    protected boolean isAuthTokenRequired() {
        return true;
    }
    
    protected boolean isEncryptionRequired() {    	
    	return false;        	
    }

    protected String getMethodName() {
        return "Trip.GetTripListByDate";
    }

    protected int getAcceptFormat() {
        return FORMAT_BINARY;
    }

    /**
     * Returns an empty table, never null, when modifiedSince is null.
     */
    protected Hashtable getParameters() {
        Hashtable parameters = new Hashtable();
        if (null != modifiedSince) {
            parameters.put("modifiedSince", modifiedSince);
        }

        return parameters;
    }

    protected byte[] getPostData() {
        return null;
    }

    protected void processData(byte[] data) throws Exception {
        if (data != null && data.length > 0) {
            PositionalInputStream pis = null;
			ObjectInputStream inputStream = null;
            try {
                pis = new PositionalInputStream(data);
                inputStream = new ObjectInputStream(pis);

                boolean doneReading = false;
                while (!doneReading) {

                    // The tag is only peeked here; each branch consumes it with read() before
                    // parsing the entry it marks.
                    int nextObject = inputStream.peek();

                    // 0 marks the sync date, 1 marks a trip
                    if (nextObject == 0) {
                        try {
                            inputStream.read();
                            inputStream.startReadingObject();
                            if (inputStream.nextFieldPresent()) {
                                synchronizedDate = inputStream.readInt();
                            }
                        } catch (IOException ioe) {
                            // A bad sync date is logged and the loop goes on to peek the next tag,
                            // so any trips that follow are still read.
                            Debug.debugWrite("GTBD:: processData > Exception parsing synced date: " + ioe);
                        }
                    } else if (nextObject == 1) {
                        try {
                            inputStream.read();
                            Trip trip = Trip.deserialize(inputStream, true, false);
                            tripList.addElement(trip);
                        } catch (IOException ioe) {
                        	Debug.debugWrite("GTBD:: processData > Exception parsing a trip: " + ioe);
                        	// The stream position inside the failed entry is unknown, so stop reading.
                        	doneReading = true;
                        }
                    } else {
                        // Any tag other than 0 or 1 ends the reply, so entries after it are not
                        // read.
                        doneReading = true;
                    }
                }
            }
			catch (IOException e) {
				// Read errors outside the entry handlers are printed and swallowed, so trips
				// parsed so far stay in tripList and no exception reaches the caller.
				e.printStackTrace();
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
					/* Ignore */}

				try {
					if (pis != null) {
						pis.close();
					}
				} catch (IOException e) {
					/* Ignore */}
			}

        }
    }

    public Vector getTripList() {
        return tripList;
    }

    public int getSynchronizedDate() {
        return synchronizedDate;
    }
}
