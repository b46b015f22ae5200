/*
 * Stand-in for Firebase Authentication, a sign-in service: accounts live in memory, no network.
 * A new email account is unverified; only a test's own call to markEmailVerified stands for the
 * user following the verification mail's link.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Test-only: the user of this email followed the verification mail's link. */
    public static void markEmailVerified(String email) {
        INSTANCE.accounts.get(email).verified = true;
    }

    /** The current user, or null. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Creates an email account and signs it in. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // No email format check here, unlike Firebase, which rejects a badly formatted address.
        if (accounts.containsKey(email))
            return failed("The email address is already in use by another account.");
        if (password.length() < 6)
            return failed("The given password is invalid. Password should be at least 6 characters.");
        passwords.put(email, password);
        return signIn(create(email, null, false));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!accounts.containsKey(email))
            return failed("There is no user record corresponding to this identifier.");
        if (!password.equals(passwords.get(email)))
            return failed("The password is invalid or the user does not have a password.");
        return signIn(accounts.get(email));
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        Task<Void> task = new Task<>();
        if (accounts.containsKey(email)) task.setResult(null);
        else task.setException(new Exception("There is no user record corresponding to this identifier."));
        return task;
    }

    /** Signs in with a Google credential; the account is made at first use, its email verified. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            JSONObject claims = new JSONObject(credential.idToken);
            String email = claims.getString("email");
            FirebaseUser user = accounts.get(email);
            return signIn(user != null ? user : create(email, claims.optString("name", null), true));
        } catch (JSONException | NullPointerException e) {
            return failed("The supplied auth credential is malformed.");
        }
    }

    public void signOut() {
        // Only clears the user; Firebase also notifies AuthStateListeners, which this class lacks.
        currentUser = null;
    }

    private FirebaseUser create(String email, String name, boolean verified) {
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString(), email, name, verified);
        accounts.put(email, user);
        return user;
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        Task<AuthResult> task = new Task<>();
        task.setResult(new AuthResult(user));
        return task;
    }

    /**
     * Failures are plain Exceptions here; Firebase uses FirebaseAuthException subclasses, so
     * instanceof checks on those never match.
     */
    private static Task<AuthResult> failed(String message) {
        Task<AuthResult> task = new Task<>();
        task.setException(new Exception(message));
        return task;
    }
}
