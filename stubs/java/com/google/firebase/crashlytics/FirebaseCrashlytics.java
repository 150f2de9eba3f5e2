// Stand-in for Firebase Crashlytics (firebase-crashlytics, not served by the registries):
// it accepts crash-report data and sends nothing.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String userId) {
    }

    public void setCustomKey(String key, String value) {
    }

    public void log(String message) {
    }

    public void recordException(Throwable throwable) {
    }
}
