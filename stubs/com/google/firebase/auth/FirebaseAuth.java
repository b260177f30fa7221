/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served here): a
 * sign-in service, so a plain in-process stand-in. One current user, set by the stand-in sign-in
 * screen that AuthUI's sign-in intent opens (com.firebase.ui.auth.StandInSignInActivity) through
 * signInWithNameOrEmail, and cleared by signOut (AuthUI.signOut calls it). Nothing is persisted: a
 * new process starts signed out, like the in-process Firestore and Realtime Database stand-ins,
 * which start empty.
 *
 * Users: a name or an e-mail address identifies one. The uid is the first 28 hex digits of the
 * SHA-1 of the trimmed, lower-cased text, so the same name or e-mail always gives the same uid.
 *
 * ID tokens (FirebaseUser.getIdToken): TOKEN_PREFIX followed by the uid, e.g.
 * "standin-token-0a1b...". It needs no URL-encoding (SocialUtils puts it in a query string as is).
 * A server replacement maps a token back to its uid with getUidFromIdToken (null when the token
 * is not of this form).
 *
 * Auth state listeners are called on the main looper: once when they are added (as Firebase does)
 * and after every sign-in and sign-out.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    public static final String TOKEN_PREFIX = "standin-token-";

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private volatile FirebaseUser currentUser;
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * The stand-in's sign-in: makes the user named by nameOrEmail the current user.
     */
    public FirebaseUser signInWithNameOrEmail(String nameOrEmail) {
        FirebaseUser user = new FirebaseUser(uidFor(nameOrEmail));
        currentUser = user;
        notifyListeners();
        return user;
    }

    public void signOut() {
        if (currentUser != null) {
            currentUser = null;
            notifyListeners();
        }
    }

    /**
     * The uid that a token from FirebaseUser.getIdToken stands for, or null if it is not such a token.
     */
    public static String getUidFromIdToken(String token) {
        if (token == null || !token.startsWith(TOKEN_PREFIX)) {
            return null;
        }
        String uid = token.substring(TOKEN_PREFIX.length());
        return uid.matches("[0-9A-Za-z]+") ? uid : null;
    }

    static String tokenFor(String uid) {
        return TOKEN_PREFIX + uid;
    }

    static String uidFor(String nameOrEmail) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(nameOrEmail.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.ROOT, "%02x", b));
            }
            return sb.substring(0, 28);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void notifyListeners() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AuthStateListener listener : listeners) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }
}
