/*
 * Asks the server for places near a latitude/longitude pair and collects the decoded Location
 * records. The coordinates and a fixed en-US culture code go out as query parameters. The binary
 * reply is a run of records, each preceded by a marker byte, which readLocations decodes into
 * results until a different marker or the end of the data. Callers read getResults after the reply
 * has been processed.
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

public class ReverseGeocode extends RestAPIMethod {

    private int numLocations;
    private double latitude; 
    private double longitude;
    
    /**
     * Filled in reply order and never cleared, so a reused instance would append to earlier
     * results.
     */
    private Vector<Location> results = new Vector<Location>();
    
    public ReverseGeocode(RestAPISuccessFailureListener listener,double latitude, double longitude) {
        super(listener);
        this.latitude = latitude;
        this.longitude = longitude;
    }
    
    @Override
    protected int getAcceptFormat() {
        return FORMAT_BINARY;
    }

    @Override
    protected byte[] getPostData() {
        return null;
    }

    @Override
    protected Hashtable<String, String> getParameters() {
        Hashtable t = new Hashtable();
        // Doubles become text by concatenation; for example, 45.5 is sent as "45.5".
        t.put("latitude", ""+latitude);
        t.put("longitude", ""+longitude);
        t.put("cultureCode","en-US");
        return t;
    }

    @Override
    protected String getMethodName() {
        return "Mapping.ReverseGeocode";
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
            // The decoded records land in results; an IOException is printed and then rethrown to
            // the caller.
            numLocations = readLocations(data);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public Vector<Location> getResults(){
        return results;
    }

    private int readLocations(byte[] result) throws IOException {
        ObjectInputStream oin = null;
        PositionalInputStream pin = null;
        byte b;
        try {
            // A null or empty reply yields no locations and is not treated as an error.
            if (result == null || result.length == 0)
                return 0;
            pin = new PositionalInputStream(result);
            oin = new ObjectInputStream(pin);

            // If the first byte is not the location marker, the loop never runs and results stays
            // empty.
            b = oin.readByte();

            // each location record is preceded by a marker byte of 14
            while (b == Serialization.TYPE_LOCATION) {
                Location p = new Location();
                p.deserialize(oin);
                results.addElement(p);

                // Reading past the end of the data throws, and that is taken as the normal end of
                // the list rather than a failure.
                try {
                    b = oin.readByte();
                } catch (IOException e) {
                    break;
                }
            }
            return 0;

        } finally {
            // Close failures are swallowed so they cannot replace an exception raised while
            // decoding.
            try {
                oin.close();
                pin.close();
            } catch (Throwable t) {
            }
        }
    }
}
