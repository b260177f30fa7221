package com.lormerel.closet.data;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/** Test helper: the signed-in user's node in the Realtime Database stand-in, read and written as another device would. */
public final class RemoteData {
    private RemoteData() {
    }

    /** Signs in through the auth stand-in (as its sign-in screen does) and gives the uid. */
    public static String signIn(String name) {
        return FirebaseAuth.getInstance().signInWithNameOrEmail(name).getUid();
    }

    public static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    public static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    /** The snapshot at path, read once. */
    public static DataSnapshot snapshot(String path) {
        final DataSnapshot[] snapshot = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                snapshot[0] = data;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return snapshot[0];
    }

    /** The value at path (a Map, String, Long, ... or null), read once. */
    public static Object read(String path) {
        return snapshot(path).getValue();
    }
}
