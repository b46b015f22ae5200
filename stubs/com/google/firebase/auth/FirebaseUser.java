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

    /** The uid. */
    public String X() {
        return uid;
    }

    /** The email. */
    public String r() {
        return email;
    }

    /** The display name. */
    public String m() {
        return displayName;
    }

    /** The phone number: sign-in by phone is not offered, so there is none. */
    public String I() {
        return null;
    }

    /** Is the email verified. */
    public boolean a() {
        return verified;
    }

    /** Sends the verification mail; there is no mail server, so it only succeeds. */
    public Task<Void> f0() {
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }
}
