/*
 * Renames a trip on the server by sending its server id and its current name as query parameters,
 * with no request body and an auth token; the new name must already be set on the Trip before the
 * parameters are built.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.Hashtable;

public class RenameTrip extends RestAPIMethod {

    private Trip trip;

    public RenameTrip(RestAPISuccessFailureListener listener,Trip trip) {
        super(listener);
        this.trip = trip;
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
    protected Hashtable getParameters() {
        Hashtable t = new Hashtable();
        // Concatenation with "" turns the id into text, and a null name would go out as the text
        // "null".
        t.put("tripId", "" + trip.getServerId());
        t.put("name", "" + trip.getName());
        return t;
    }

    @Override
    protected String getMethodName() {
        return "Trip.Rename";
    }

    @Override
    protected boolean isAuthTokenRequired() {
        return true;
    }

    @Override
    protected boolean isEncryptionRequired() {
        return false;
    }

    /**
     * The reply body is not read; the Trip is left as it was.
     */
    @Override
    protected void processData(byte[] data) throws Exception {
    }
}
