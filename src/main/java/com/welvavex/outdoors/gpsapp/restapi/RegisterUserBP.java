/*
 * Variant of the registration request that identifies the account by e-mail address and adds a
 * display name, an optional state or region code and a newsletter choice to the parent's
 * parameters, posting to its own method name; reply decoding is inherited unchanged.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class RegisterUserBP extends RegisterUser {

    boolean newsLetterOptIn;
    String stateOrRegionCode;

    public RegisterUserBP(RestAPISuccessFailureListener listener, String username, String password, String email,boolean newsLetterOptIn) {
        super(listener, username, password, email);
        this.newsLetterOptIn = newsLetterOptIn;
    }

    /**
     * Must be called before getParameters runs for the code to be included in the request.
     */
    public void setStateOrRegionCode(String stateOrRegionCode) {
        this.stateOrRegionCode = stateOrRegionCode;
    }

    @Override
    protected void addUserId(Hashtable parameters) {
        parameters.put("emailAddress", emailAddress);
    }

    @Override
    protected Hashtable getParameters() {
        Hashtable result = super.getParameters();
        result.put("displayName", username);
        result.put("stateOrRegionCode", stateOrRegionCode);
        // The choice is sent as the text "true" or "false".
        result.put("newsLetterOptIn", new Boolean(newsLetterOptIn).toString());
        return result;
    }

    @Override
    protected String getMethodName() {
        return "Account.RegisterBP";
    }

}
