/*
 * Sets a trip's public sharing state on the server by sending its server id and share flag as
 * text. Once the reply is processed, it copies the requested state into the trip's
 * shared-on-network flag.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.Hashtable;

public class ShareTrip extends RestAPIMethod {

    private Trip trip;

    public ShareTrip(RestAPISuccessFailureListener listener,Trip trip) {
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
        t.put("tripID", "" + trip.getServerId());
        // The boolean flag is sent as the text "true" or "false".
        t.put("share", ""+trip.getFlag(Trip.FLAG_SHARE_TRIP));
        return t;
    }

    @Override
    protected String getMethodName() {
        return "Trip.Share";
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
        // The reply bytes are not read; FLAG_SHARE_NET simply takes the value of FLAG_SHARE_TRIP
        // that was sent.
        trip.setFlag(Trip.FLAG_SHARE_NET, trip.getFlag(Trip.FLAG_SHARE_TRIP));
    }
}
