package com.lormerel.closet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;


import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the Robolectric tests. Robolectric gives each test a new application and files folder but keeps
 * static state, so the in-process service stand-ins are emptied before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    @Before
    public void resetStandIns() {
        FirebaseAuth.resetStandIn();
        FirebaseFirestore.resetStandIn();
        FirebaseDatabase.resetStandIn();
        FirebaseAnalytics.resetStandIn();
        GoogleAnalytics.resetStandIn();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the store as the app's start does (MainActivity.onCreate), for screens started on their own. */
    protected static void startStore() {
        Constants.initRealmFirstLaunch(context());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
