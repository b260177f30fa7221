/*
 * Stand-in for Google Analytics for Android (com.google.android.gms:play-services-analytics, not
 * served here): trackers write every hit to the log (tag "GoogleAnalytics").
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** A tracker; the configuration resource (the app's tracking id) changes nothing here. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
