/*
 * Abstract base for social-networking requests that fixes the shared settings: no request body, an
 * auth token required, no encryption, and a reply that is not read. It leaves the remaining
 * request details to subclasses.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

abstract public class SocialNetworking extends RestAPIMethod {

    public SocialNetworking(RestAPISuccessFailureListener listener) {
        super(listener);
    }

    protected byte[] getPostData() {
        return null;
    }

    protected boolean isAuthTokenRequired() {
        return true;
    }

    protected boolean isEncryptionRequired() {
        return false;
    }

    protected void processData(byte[] result) throws Exception {
    }
}
