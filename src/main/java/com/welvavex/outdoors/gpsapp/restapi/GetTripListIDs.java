/*
 * Fetches a list of trip ids from the server and decodes the binary reply into a Vector of
 * Integer. The reply holds one type byte and then one object whose ints are read until the stream
 * ends. getTripIds returns the result once processData has run.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class GetTripListIDs extends RestAPIMethod {

    /**
     * Null until a reply with type 0 and a present field is parsed; an empty or other-typed reply
     * leaves it null.
     */
    private Vector idList;

    public GetTripListIDs(RestAPISuccessFailureListener listener) {
        super(listener);
    }

    protected boolean isAuthTokenRequired() {
        return true;
    } 
    
    protected boolean isEncryptionRequired() {    	
    	return false;        	
    }

    protected String getMethodName() {
        return "Trip.GetTripListIDs";
    }

    protected int getAcceptFormat() {
        return FORMAT_BINARY;
    }

    protected Hashtable getParameters() {
        return null;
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

                // The type byte is consumed before startReadingObject, so the object is opened
                // whatever its type and closed by doneReadingObject below.
                byte nextObject = inputStream.readByte();

                inputStream.startReadingObject();
                if (nextObject == 0) {
                    if (inputStream.nextFieldPresent()) {
                        int value;
                        idList = new Vector();
                        try {
                            // No count is sent: ints are read until EOFException, which ends the
                            // list normally. For example, a field holding 12, 40 and 41 yields
                            // [12, 40, 41].
                            while (true) {
                                value = inputStream.readInt();
                                idList.addElement(new Integer(value));
                            }
                        } catch (EOFException eof) {
                            // end of stream ends the id list
                        }
                    }
                }
                inputStream.doneReadingObject();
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

    public Vector getTripIds() {
        return idList;
    }
}
