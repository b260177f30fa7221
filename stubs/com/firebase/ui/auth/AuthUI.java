/*
 * Stand-in for FirebaseUI Auth's AuthUI (com.firebaseui:firebase-ui-auth, not served here): a
 * sign-in service, so a plain stand-in. The sign-in intent opens the stand-in sign-in screen
 * (StandInSignInActivity, which the app's manifest must name), which signs a user in to the
 * FirebaseAuth stand-in and returns RESULT_OK, or RESULT_CANCELED when the user backs out.
 */
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

public class AuthUI {
    private static AuthUI instance;

    private AuthUI() {
    }

    public static synchronized AuthUI getInstance() {
        if (instance == null) {
            instance = new AuthUI();
        }
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * Signs the current user out; the returned task is already complete.
     */
    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public class SignInIntentBuilder {
        private SignInIntentBuilder() {
        }

        /**
         * The intent to start for a result: it opens the stand-in sign-in screen.
         */
        public Intent build() {
            return new Intent(FirebaseApp.getInstance().getApplicationContext(), StandInSignInActivity.class);
        }
    }
}
