// Stand-in for Google Analytics (play-services-analytics, not served by the registries):
// it accepts what it is given and sends nothing.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The configuration resource id is not read: the tracker sends nothing. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }

    public void setAppOptOut(boolean optOut) {
    }

    public void setLocalDispatchPeriod(int seconds) {
    }
}
