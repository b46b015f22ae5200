/* Stand-in for Firebase Authentication's FirebaseUser (see FirebaseAuth). */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private final String displayName;
    boolean verified;

    FirebaseUser(String uid, String email, String displayName, boolean verified) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.verified = verified;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The phone number: sign-in by phone is not offered, so there is none. */
    public String getPhoneNumber() {
        return null;
    }

    public boolean isEmailVerified() {
        // Reads the live flag, so markEmailVerified shows at once; Firebase's value is cached and
        // changes only after reload().
        return verified;
    }

    /** Sends the verification mail; there is no mail server, so it only succeeds. */
    public Task<Void> sendEmailVerification() {
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }
}
