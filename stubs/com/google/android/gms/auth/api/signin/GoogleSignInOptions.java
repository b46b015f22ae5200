/* Stand-in for Google Sign-In's GoogleSignInOptions: the stand-in takes any options. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /** Default sign-in. */
    public static final GoogleSignInOptions p = new GoogleSignInOptions();

    public static class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        /** Request id token. */
        public Builder d(String clientId) {
            return this;
        }

        /** Request server auth code. */
        public Builder g(String clientId) {
            return this;
        }

        /** Request email. */
        public Builder b() {
            return this;
        }

        /** Build. */
        public GoogleSignInOptions a() {
            return new GoogleSignInOptions();
        }
    }
}
