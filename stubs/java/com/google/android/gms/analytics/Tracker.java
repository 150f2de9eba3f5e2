// Stand-in for the Google Analytics tracker (play-services-analytics, not served by the registries):
// it accepts hits and sends nothing.
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> hit) {
    }

    public void setCampaignParamsOnNextHit(Uri uri) {
    }

    public void setReferrer(String referrer) {
    }
}
