/*
 * Stand-in for Google Sign-In, a sign-in service. The sign-in Intent asks whatever answers it for
 * an account; the result Intent carries it as the extras "id", "email", "givenName",
 * "familyName" and "photoUrl". A result without an email is a cancelled sign-in.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    /**
     * Context and options are ignored here; the real getClient returns a client configured by the
     * options.
     */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** The account that a sign-in result carries. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Task<GoogleSignInAccount> task = new Task<>();
        if (data == null || data.getStringExtra("email") == null) {
            task.setException(new ApiException("12501: Sign in cancelled."));
        } else {
            task.setResult(new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("email"),
                    data.getStringExtra("givenName"), data.getStringExtra("familyName"),
                    data.getStringExtra("photoUrl")));
        }
        return task;
    }
}
