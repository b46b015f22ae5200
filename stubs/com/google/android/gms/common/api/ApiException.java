/* Stand-in for Google Play services' ApiException (see GoogleSignIn). */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    /**
     * Takes a message here; Google's ApiException takes a Status.
     */
    public ApiException(String message) {
        super(message);
    }
}
