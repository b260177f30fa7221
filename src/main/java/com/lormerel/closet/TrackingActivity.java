/*
 * Base activity that sends every event and screen view to both Firebase Analytics and a Google
 * Analytics Tracker. init fills both handles at creation. If init leaves either one null, the
 * private getters create it on first use, so the log methods always have a target. Each logEvent
 * variant sends a Firebase event named from the category and action, and a Tracker event with the
 * same category and action. onResume and onAttachFragment report screen views the same way.
 */
package com.lormerel.closet;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

public class TrackingActivity extends AppCompatActivity {

    private com.google.firebase.analytics.FirebaseAnalytics mFirebaseAnalytics;
    private com.google.android.gms.analytics.Tracker mTracker;

    public TrackingActivity() {

    }

    /**
     * Fallback for when init did not run or its try block failed before this field was assigned.
     */
    private FirebaseAnalytics getAnalytics() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return mFirebaseAnalytics;
    }

    private Tracker getTracker() {
        if (mTracker == null) {
            // Reached only when init could not obtain the application's default tracker, for
            // example when the application object is not an AnalyticsApplication.
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        init();
    }

    private void init() {
        // Any failure here, including the cast of getApplication(), is swallowed; the fields may
        // stay null or be only partly set, and the getters fill them later.
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            final com.lormerel.closet.AnalyticsApplication application = (com.lormerel.closet.AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();

            // "&cd1" is custom dimension 1; once set on the tracker, it goes out with every later
            // hit from this tracker.
            mTracker.set("&cd1", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception ex) {
        }
    }

    private String getEventName(String event, String action) {
        // Example: event "Rating" with action "Show Rating Dialog" gives
        // "Rating__Show_Rating_Dialog". Only spaces are replaced, and action must not be null.
        return event + "__" + action.replaceAll(" ", "_");
    }

    public void logEventWithString(String event, String action, String id, String value) {
        Bundle bundle = new Bundle();
        // Firebase receives id/value as an event parameter, while the Tracker gets only the value,
        // as the event label.
        bundle.putString(id, value);
        getAnalytics().logEvent(getEventName(event, action), bundle);
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(event)
                .setAction(action)
                .setLabel(value)
                .build());
    }

    public void logEventWithSS(String event, String action, String id1, String value1, String id2, String value2) {
        Bundle bundle = new Bundle();
        bundle.putString(id1, value1);
        bundle.putString(id2, value2);
        // Both pairs go into the Firebase bundle, but only value1 becomes the Tracker label.
        getAnalytics().logEvent(getEventName(event, action), bundle);
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(event)
                .setAction(action)
                .setLabel(value1)
                .build());
    }

    public void logEventWithSSS(String event, String action, String id1, String value1, String id2, String value2, String id3, String value3) {
        Bundle bundle = new Bundle();
        bundle.putString(id1, value1);
        bundle.putString(id2, value2);
        bundle.putString(id3, value3);
        // As in logEventWithSS, only value1 reaches the Tracker; value2 and value3 go to Firebase
        // alone.
        getAnalytics().logEvent(getEventName(event, action), bundle);
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(event)
                .setAction(action)
                .setLabel(value1)
                .build());
    }

    public void logEvent(String event, String action) {
        Bundle bundle = new Bundle();
        // An empty bundle, so the Firebase event carries only its name.
        getAnalytics().logEvent(getEventName(event, action), bundle);
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(event)
                .setAction(action)
                .build());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        // getClass() is the runtime subclass, so each subclass reports its own canonical name.
        bundle.putString("screenName", getClass().getCanonicalName());
        getAnalytics().logEvent("screen_view_act", bundle);

        getTracker().setScreenName(getClass().getCanonicalName());
        getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Bundle bundle = new Bundle();
        bundle.putString("screenName", fragment.getClass().getCanonicalName());
        getAnalytics().logEvent("screen_view_frag", bundle);

        // The screen name stays set on the tracker, so later event hits from this activity carry
        // the fragment's class name until the next onResume or attach changes it.
        getTracker().setScreenName(fragment.getClass().getCanonicalName());
        getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }
}
