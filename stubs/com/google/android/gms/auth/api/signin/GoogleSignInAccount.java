/* Stand-in for Google Sign-In's GoogleSignInAccount (see GoogleSignIn). */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {
    private final String id, email, givenName, familyName, photoUrl;

    GoogleSignInAccount(String id, String email, String givenName, String familyName, String photoUrl) {
        this.id = id;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    /** The id token: JSON claims with the email and the name, read by the Firebase Auth stand-in. */
    public String getIdToken() {
        try {
            // Unsigned JSON here; Google Sign-In returns a signed JWT, or null when no id token
            // was requested.
            return new JSONObject().put("email", email).put("name", givenName + " " + familyName).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getEmail() {
        return email;
    }
}
