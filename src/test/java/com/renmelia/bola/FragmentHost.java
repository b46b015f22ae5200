package com.renmelia.bola;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Hosts a fragment for the job tests, and runs what is posted on the main thread. */
public final class FragmentHost {
    private FragmentHost() {
    }

    public static <F extends Fragment> F host(F fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return fragment;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the snackbar shown last in the activity, or null. */
    public static String snackbarText(Activity activity) {
        View snackbar = lastWithId(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
        return snackbar == null ? null : ((TextView) snackbar).getText().toString();
    }

    public static View lastWithId(View view, int id) {
        View found = view.getId() == id ? view : null;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = lastWithId(((ViewGroup) view).getChildAt(i), id);
                if (child != null) found = child;
            }
        return found;
    }

    /** Runs the main thread, frames and delayed tasks included, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
