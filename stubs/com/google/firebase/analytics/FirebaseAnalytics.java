/*
 * Stand-in for Google Analytics for Firebase (com.google.firebase:firebase-analytics, not served
 * here): logEvent writes the event to the log (tag "FirebaseAnalytics") and keeps the last
 * MAX_KEPT events in memory, so that a test can check that an event was sent (getLoggedEvents).
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final int MAX_KEPT = 200;

    public static class Param {
        public static final String ITEM_ID = "item_id";

        private Param() {
        }
    }

    /**
     * One logged event: its name and a copy of its parameters.
     */
    public static class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static FirebaseAnalytics instance;
    private static final LinkedList<LoggedEvent> events = new LinkedList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Bundle copy = new Bundle(params);
        Log.i(TAG, "event " + name + " " + copy);
        synchronized (events) {
            events.add(new LoggedEvent(name, copy));
            if (events.size() > MAX_KEPT) {
                events.removeFirst();
            }
        }
    }

    /**
     * The last events logged, oldest first.
     */
    public static List<LoggedEvent> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /**
     * For tests: forgets the logged events.
     */
    public static void resetStandIn() {
        synchronized (events) {
            events.clear();
        }
    }
}
