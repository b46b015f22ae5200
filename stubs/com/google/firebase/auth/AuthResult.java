/* Stand-in for Firebase Authentication's AuthResult (see FirebaseAuth). */
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    /** The user. */
    public FirebaseUser l0() {
        return user;
    }
}
