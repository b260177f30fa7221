package com.lormerel.closet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.content.FileProvider;


import com.lormerel.closet.database.ClosetTableDbHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import io.realm.Realm;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * Base of the Robolectric tests. Robolectric gives each test a new application and files folder but keeps
 * static state, so the in-process service stand-ins, the app's SQLite helper, Realm's default configuration and FileProvider's
 * folders are reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    @Before
    public void resetStandIns() throws Exception {
        // The app keeps one SQLite helper per process, bound to the first test's files folder.
        Field helper = ClosetTableDbHelper.class.getDeclaredField("sInstance");
        helper.setAccessible(true);
        helper.set(null, null);
        // Realm's default configuration is process-wide too, and names the earlier test's folder.
        Realm.removeDefaultConfiguration();
        // FileProvider keeps the folders of the first test's app in a static cache.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The Firebase stand-ins keep their user, data and listeners in one instance per process.
        for (Class<?> standIn : new Class<?>[]{FirebaseAuth.class, FirebaseFirestore.class, FirebaseDatabase.class}) {
            Field instance = standIn.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the store as the app's start does (MainActivity.onCreate), for screens started on their own. */
    protected static void startStore() {
        Constants.initRealmFirstLaunch(context());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A line the analytics stand-ins logged under tag, back lines before the last: "event <name> Bundle[{<params>}]" or "hit {<fields>}". */
    public static String logged(String tag, int back) {
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag(tag);
        return lines.get(lines.size() - 1 - back).msg;
    }
}
