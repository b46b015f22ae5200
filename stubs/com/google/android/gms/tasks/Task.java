/*
 * Stand-in for Google Play services' Task, the result type of the Firebase and Google Sign-In
 * stand-ins in stubs/. Listeners always run on the main thread, posted, so a result is never
 * handed over inside the call that asked for it.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    /** Runs the runnable later on the main thread; the other stand-ins use it too. */
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return whenComplete(() -> {
            if (exception == null) listener.onSuccess(result);
        });
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return whenComplete(() -> {
            if (exception != null) listener.onFailure(exception);
        });
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return whenComplete(() -> listener.onComplete(this));
    }

    public boolean isSuccessful() {
        return complete && exception == null;
    }

    public TResult getResult() {
        // Returns null here before completion or after failure; Google's getResult throws
        // IllegalStateException or RuntimeExecutionException instead.
        return result;
    }

    public Exception getException() {
        return exception;
    }

    /** The result, or throws the exception of the given type that the task failed with. */
    public <X extends Throwable> TResult getResult(Class<X> type) throws X {
        if (type.isInstance(exception)) throw type.cast(exception);
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public void setResult(TResult value) {
        // Can be called again here, overwriting the outcome; Google's TaskCompletionSource throws
        // once a task is complete.
        result = value;
        finish();
    }

    public void setException(Exception value) {
        exception = value;
        finish();
    }

    private Task<TResult> whenComplete(Runnable runnable) {
        if (complete) post(runnable);
        else pending.add(runnable);
        return this;
    }

    private void finish() {
        complete = true;
        for (Runnable runnable : pending) post(runnable);
        pending.clear();
    }
}
