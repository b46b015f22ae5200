/* Stand-in for Firebase Authentication's GoogleAuthProvider (see FirebaseAuth). */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    /** The credential of a Google id token (the stand-in's token is JSON with email and name). */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        // The access token is dropped here; Firebase can use it when the id token is null.
        return new AuthCredential(idToken);
    }
}
