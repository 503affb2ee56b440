package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics: trackers keep and log their hits, nothing is sent.
 */
public class GoogleAnalytics {
    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
