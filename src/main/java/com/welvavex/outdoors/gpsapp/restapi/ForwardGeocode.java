/*
 * Turns a free-form address and a culture code into map locations through
 * "Mapping.ForwardGeocode", sent without encryption but with an auth token. processData passes the
 * binary body to readLocations, which appends each decoded Location to results. Callers read that
 * vector through getResults once the request has finished. All calls on one instance add to the
 * same vector.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.mapping.Location;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ForwardGeocode extends RestAPIMethod {
	
	private int numLocations;
	private Vector<com.welvavex.outdoors.gpsapp.mapping.Location> results = new Vector<com.welvavex.outdoors.gpsapp.mapping.Location>();
	String freeFormAddress;
	String cultureCode;

	public ForwardGeocode(RestAPISuccessFailureListener listener, String freeFormAddress, String cultureCode) {
	    
		super(listener);
		
		this.freeFormAddress = freeFormAddress;
		this.cultureCode = cultureCode;
		
    }

	@Override
	protected String getMethodName() {
    	return "Mapping.ForwardGeocode";
    }

	@Override
	protected int getAcceptFormat() {
    	return FORMAT_BINARY;
    }

	@Override
	protected boolean isEncryptionRequired() {
	    return false;
    }

	/**
	 * An IOException while reading is printed and rethrown; locations parsed before it stay in
	 * results.
	 */
	@Override
	protected void processData(byte[] data) throws Exception {
		try {
	        numLocations = readLocations(data);
        } catch (IOException e) {
	        e.printStackTrace();
	        throw e;
        }
	}
	
	protected byte[] getPostData() {
		return null;
	}

	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> t = new Hashtable<String, String>();
		t.put("freeFormAddress", freeFormAddress);
		t.put("cultureCode", cultureCode);
		return t;
	}
	
	protected boolean isAuthTokenRequired() {
		return true;
	}
	
	/**
	 * This returns the field itself, so locations parsed later on the same instance also appear in
	 * a vector a caller already holds.
	 */
	public Vector<com.welvavex.outdoors.gpsapp.mapping.Location> getResults() {
		return results;
	}
	
	private int readLocations(byte[] data) throws IOException {
		
        ObjectInputStream ois = null;
        PositionalInputStream is = null;

        try {
            // Null or empty data adds nothing, and the method returns without error.
            if (data != null && data.length != 0) {
                is = new PositionalInputStream(data);
                ois = new ObjectInputStream(is);

                byte id = ois.readByte();

                // Each record starts with a type byte. The loop ends at the first byte that is not
                // TYPE_LOCATION, or when there is no further byte to read. For example, two
                // location records followed by the end of the data yield two entries.
                while (id == Serialization.TYPE_LOCATION) {
                	com.welvavex.outdoors.gpsapp.mapping.Location location = new com.welvavex.outdoors.gpsapp.mapping.Location();
                    location.deserialize(ois);
                    
                    results.addElement(location);

                    // EOF is thrown here when we reach the end of the stream
                    try {
                        id = ois.readByte();
                    }
                    catch (IOException e) {
                        break;
                    }
                }
            }
        }
        finally {
            // Errors while closing are swallowed, so they cannot hide an exception already thrown
            // while reading.
            try {
                if (ois != null) {
                    ois.close();
                }

                if (is != null) {
                    is.close();
                }
            }
            catch (Throwable t) {
            }
        }
        
        return 0;
    }
}
