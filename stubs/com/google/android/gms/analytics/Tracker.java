/*
 * Stand-in for Google Analytics for Android's Tracker (see GoogleAnalytics): fields set on it go
 * out with every later hit; send logs the hit: the tracker's fields and the hit's own ("&t" type,
 * "&ec"/"&ea"/"&el" event category/action/label, "&cd" screen name, ...), sorted by key.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private static final String TAG = "GoogleAnalytics";

    private final Map<String, String> fields = new HashMap<>();

    Tracker() {
    }

    public synchronized void set(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit;
        synchronized (this) {
            hit = new TreeMap<>(fields);
        }
        hit.putAll(params);
        Log.i(TAG, "hit " + hit);
    }
}
