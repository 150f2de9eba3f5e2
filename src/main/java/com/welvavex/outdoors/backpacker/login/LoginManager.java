/*
 * Keeps the base login manager's behaviour but builds its auth token request as
 * GetLoginBPAuthToken, wired to the caller's success/failure listener.
 */
package com.welvavex.outdoors.backpacker.login;

import android.content.Context;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.GetLoginAuthToken;
import com.welvavex.outdoors.gpsapp.restapi.GetLoginBPAuthToken;

public class LoginManager extends com.welvavex.mobile.android.login.LoginManager {

    public LoginManager(Context context) {
        super(context);
    }

    @Override
    public GetLoginAuthToken getLoginAuthTokenMethod(RestAPISuccessFailureListener callback) {
        return new GetLoginBPAuthToken(callback);
    }

}
