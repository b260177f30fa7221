/*
 * Stand-in for Firebase Authentication's GetTokenResult: holds the ID token that
 * FirebaseUser.getIdToken made (format in FirebaseAuth).
 */
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    public GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
