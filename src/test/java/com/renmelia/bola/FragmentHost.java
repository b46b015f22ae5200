/*
 * Starts MainActivity under Robolectric for the fragment tests and opens one of its tabs,
 * returning the fragment shown in the tab container. The campaign settings in CampaignModel are
 * static and shared with the test, so host saves them, lets the activity's create step run, and
 * then writes them back before the activity starts. The remaining helpers drive the paused main
 * looper: idle runs what is due now, and waitFor also advances the clock and sleeps so that
 * background network and Firestore work can post results. snackbarText and lastWithId search the
 * window's view tree.
 */
package com.renmelia.bola;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.renmelia.bola.models.CampaignModel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Opens a tab of MainActivity for the job tests, and runs what is posted on the main thread. */
public final class FragmentHost {
    private FragmentHost() {
    }

    /** Starts MainActivity, keeping the test's campaign settings over the shipped ones, and opens the tab. */
    @SuppressWarnings("unchecked")
    public static <F extends Fragment> F host(int tab) {
        // The values are read before create() because the activity's create step replaces them
        // with the shipped resource values, as MainActivityTest's first test confirms.
        String channels = CampaignModel.getCHANNELS(), news = CampaignModel.getNEWS(), liveScore = CampaignModel.getLiveScore(),
                liveChat = CampaignModel.getLiveChat(), banners = CampaignModel.getBANNERS(), uid = CampaignModel.getUID();
        boolean fetchAds = CampaignModel.isFetchAds(), target = CampaignModel.isTARGET();
        // SnackbarManager is one for the process: a snackbar an earlier test left showing would hold back this test's.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(FragmentHost.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // Written back between create() and start(), so everything from start, resume and the tab
        // selection onward reads the test's settings.
        CampaignModel.setCHANNELS(channels);
        CampaignModel.setNEWS(news);
        CampaignModel.setLiveScore(liveScore);
        CampaignModel.setLiveChat(liveChat);
        CampaignModel.setBANNERS(banners);
        CampaignModel.setUID(uid);
        CampaignModel.setFetchAds(fetchAds);
        CampaignModel.setTARGET(target);
        MainActivity activity = controller.start().postCreate(null).resume().visible().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(tab).select();
        // Selecting a tab only schedules the fragment change on the main looper, so the container
        // would still hold the previous fragment without this idle.
        idle();
        return (F) activity.getSupportFragmentManager().findFragmentById(R.id.tabContent);
    }

    /**
     * Runs every task already due on the paused main looper without moving its clock, so delayed
     * tasks stay queued; waitFor is the helper that advances time.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the snackbar shown last in the activity, or null. */
    public static String snackbarText(Activity activity) {
        View snackbar = lastWithId(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
        return snackbar == null ? null : ((TextView) snackbar).getText().toString();
    }

    /**
     * A depth-first walk in which a later match replaces an earlier one, so a child beats its
     * parent and a later sibling beats an earlier one; with two snackbars in the tree, the one
     * added last is returned. Returns null when no view has the id.
     */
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
        // The deadline is wall-clock time, so a condition that never holds fails after about ten
        // seconds rather than hanging the test run.
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before any looper work, so a condition that already holds
        // returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Moves the looper clock forward 20 ms and runs what falls due, then sleeps so threads
            // outside the looper, such as HTTP and Firestore callbacks, can queue their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
