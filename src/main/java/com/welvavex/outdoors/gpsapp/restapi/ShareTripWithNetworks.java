package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.Hashtable;

/**
 * Shares a trip and asks the server to publish it to the linked social networks.
 */
public class ShareTripWithNetworks extends RestAPIMethod {

    private Trip trip;

    public ShareTripWithNetworks(RestAPISuccessFailureListener listener,Trip trip) {
        super(listener);
        this.trip = trip;
    }

    @Override
    protected int getAcceptFormat() {
        return 1;
    }

    @Override
    protected byte[] getPostData() {
        return null;
    }

    @Override
    protected Hashtable getParameters() {
        Hashtable t = new Hashtable();
        t.put("share", "true");
        t.put("tripID", "" + trip.getServerId());

        StringBuffer socialNetworking = new StringBuffer();
        boolean anyAppended = false;

        if (ConfigurationManager.twitterSetup.get()) {
            if (trip.getFlag(4)) {
                socialNetworking.append("Twitter");
                anyAppended = true;
            }
        }
        if (ConfigurationManager.facebookSetup.get()) {
            if (trip.getFlag(6)) {
                if (!anyAppended) {
                    socialNetworking.append("Facebook");
                } else {
                    socialNetworking.append(",Facebook");
                }
            }
        }
        t.put("publishTo", socialNetworking.toString());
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
        trip.setFlag(5, true);
        if (trip.getFlag(4)) {
            trip.setFlag(4, false);
            trip.setFlag(3, true);
        }
        if (trip.getFlag(6)) {
            trip.setFlag(6, false);
            trip.setFlag(13, true);
        }
    }
}
