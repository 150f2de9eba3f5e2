// Stand-in for the YouTube upload sign-in service (com.google.ytd, sample code with no served
// artefact): it never signs in, and tells each listener so through onError.
package com.google.ytd;

import android.app.Activity;
import android.content.Context;

public class GlsAuthorizer implements Authorizer {

    public static class GlsAuthorizerFactory {
        public Authorizer getAuthorizer(Context context, String authTokenType) {
            return new GlsAuthorizer();
        }
    }

    private static Exception notSignedIn() {
        return new Exception("YouTube sign-in is not available");
    }

    public void addAccount(Activity activity, AuthorizationListener<String> listener) {
        listener.onError(notSignedIn());
    }

    public void fetchAuthToken(String accountName, Activity activity, AuthorizationListener<String> listener) {
        listener.onError(notSignedIn());
    }

    public void fetchAuthToken(String accountName, AuthorizationListener<String> listener) {
        listener.onError(notSignedIn());
    }

    /** No token is ever issued. */
    public String getFreshAuthToken(String accountName, String authToken) {
        return null;
    }
}
