/*
 * Publishes a trip to the social networks the user has both set up and selected for that trip,
 * then records which networks it went to. getParameters builds a comma-separated publishTo list in
 * a fixed order, Twitter before Facebook. Each entry is gated by the configuration setup flag and
 * the trip's per-network flag. processData marks the trip shared and turns each selected network's
 * pending flag into its done flag.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.Hashtable;

public class ShareTripWithNetworks extends RestAPIMethod {

    private Trip trip;

    public ShareTripWithNetworks(RestAPISuccessFailureListener listener,Trip trip) {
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
        t.put("share", "true");
        t.put("tripID", "" + trip.getServerId());

        // If both networks are set up and selected, the list is "Twitter,Facebook"; only Facebook
        // gives "Facebook"; neither gives an empty string, which is still sent.
        StringBuffer socialNetworking = new StringBuffer();
        boolean anyAppended = false;

        if (ConfigurationManager.twitterSetup.get()) {
            if (trip.getFlag(Trip.FLAG_SHARE_TWITTER)) {
                socialNetworking.append("Twitter");
                anyAppended = true;
            }
        }
        if (ConfigurationManager.facebookSetup.get()) {
            if (trip.getFlag(Trip.FLAG_SHARE_FB)) {
                // anyAppended decides whether a comma must come before Facebook.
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
        // Each pending flag is cleared once moved to its shared flag, so a later getParameters
        // call on this trip leaves that network out unless it is selected again.
        trip.setFlag(Trip.FLAG_SHARE_NET, true);
        if (trip.getFlag(Trip.FLAG_SHARE_TWITTER)) {
            trip.setFlag(Trip.FLAG_SHARE_TWITTER, false);
            trip.setFlag(Trip.FLAG_SHARED_TWITTER, true);
        }
        if (trip.getFlag(Trip.FLAG_SHARE_FB)) {
            trip.setFlag(Trip.FLAG_SHARE_FB, false);
            trip.setFlag(Trip.FLAG_SHARED_FB, true);
        }
    }
}
