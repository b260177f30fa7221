/*
 * Stand-in for Firebase's FirebaseApp (firebase-common, not served here). It only gives the other
 * Firebase stand-ins the application context: the one passed to initializeApp, else the running
 * application (what Firebase's own init provider would have passed), looked up on each call.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            instance = new FirebaseApp(null);
        }
        return instance;
    }

    public Context getApplicationContext() {
        if (context != null) {
            return context;
        }
        Context app = null;
        try {
            // The process's Application, as ActivityThread holds it (on a phone and under Robolectric).
            app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("FirebaseApp: no application context", e);
        }
        if (app == null) {
            throw new IllegalStateException("FirebaseApp: no application context");
        }
        return app;
    }
}
