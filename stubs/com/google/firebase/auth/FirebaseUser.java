/*
 * Stand-in for Firebase Authentication's FirebaseUser (see FirebaseAuth for how users, uids and
 * ID tokens are made).
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /**
     * A completed task with the token "standin-token-" + uid (FirebaseAuth.getUidFromIdToken reads
     * it back); the token never expires, so forceRefresh changes nothing.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(FirebaseAuth.tokenFor(uid)));
    }
}
