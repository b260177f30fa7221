/*
 * Stand-in for Google Analytics for Android (com.google.android.gms:play-services-analytics, not
 * served here): newTracker reads the tracking id ("ga_trackingId") from the tracker's XML
 * resource; trackers write every hit to the log (tag "GoogleAnalytics") and the last MAX_KEPT hits
 * are kept in memory, so that a test can check that a hit was sent (getSentHits).
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    public static final int MAX_KEPT = 200;

    private static GoogleAnalytics instance;
    private static final LinkedList<Map<String, String>> hits = new LinkedList<>();

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A tracker configured by an XML resource of the form
     * {@code <resources><string name="ga_trackingId">UA-…</string>…</resources>}.
     */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        try (XmlResourceParser parser = context.getResources().getXml(configResId)) {
            String name = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    name = parser.getAttributeValue(null, "name");
                } else if (event == XmlPullParser.TEXT && "ga_trackingId".equals(name)) {
                    trackingId = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    name = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("GoogleAnalytics: cannot read the tracker configuration", e);
        }
        return new Tracker(trackingId);
    }

    static void record(Map<String, String> hit) {
        synchronized (hits) {
            hits.add(hit);
            while (hits.size() > MAX_KEPT) {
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
