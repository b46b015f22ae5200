/* Stand-in for Crashlytics, a crash reporting service: exceptions go to the log. */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    /**
     * Nothing is reported here; Crashlytics' own logException records a non-fatal report for
     * upload.
     */
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Logged exception", throwable);
    }
}
