/*
 * Stand-in for Google Analytics for Android (com.google.android.gms:play-services-analytics, not
 * served here): trackers write every hit to the log (tag "GoogleAnalytics") and the last MAX_KEPT
 * hits are kept in memory, so that a test can check that a hit was sent (getSentHits).
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static final int MAX_KEPT = 200;

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();
    private static final LinkedList<Map<String, String>> hits = new LinkedList<>();

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** A tracker; the configuration resource (the app's tracking id) changes nothing here. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    static void record(Map<String, String> hit) {
        synchronized (hits) {
            hits.add(hit);
            if (hits.size() > MAX_KEPT) {
                hits.removeFirst();
            }
        }
    }

    /**
     * The last hits sent by any tracker, oldest first: each holds the tracker's fields and the
     * hit's own ("&t" type, "&ec"/"&ea"/"&el" event category/action/label, "&cd" screen name, ...).
     */
    public static List<Map<String, String>> getSentHits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    /**
     * For tests: forgets the sent hits.
     */
    public static void resetStandIn() {
        synchronized (hits) {
            hits.clear();
        }
    }
}
