// Stand-in for the YouTube upload sign-in service (com.google.ytd, sample code with no served
// artefact): what an authorizer offers its callers.
package com.google.ytd;

import android.app.Activity;
import android.content.Intent;

public interface Authorizer {

    void addAccount(Activity activity, AuthorizationListener<String> listener);

    void fetchAuthToken(String accountName, Activity activity, AuthorizationListener<String> listener);

    void fetchAuthToken(String accountName, AuthorizationListener<String> listener);

    String getFreshAuthToken(String accountName, String authToken);

    interface AuthorizationListener<T> {
        void onSuccess(T result);

        void onCanceled();

        void onError(Exception e);

        void onCredentialRequired(Intent intent);
    }
}
