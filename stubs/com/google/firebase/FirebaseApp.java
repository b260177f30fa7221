/*
 * Stand-in for Firebase's FirebaseApp (firebase-common, not served here). It only gives the other
 * Firebase stand-ins (AuthUI's sign-in intent, the Storage folder) the running application's
 * context, as Firebase's own init provider would have passed it.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final FirebaseApp INSTANCE = new FirebaseApp();

    private FirebaseApp() {
    }

    public static FirebaseApp getInstance() {
        return INSTANCE;
    }

    /** The process's Application, as ActivityThread holds it (on a phone and under Robolectric). */
    public Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
