/*
 * Covers MainActivity's tab bar, tab switching driven by TabMovePosition events on the default
 * EventBus, and signing out from the options menu. Most tests open the activity through
 * FragmentHost.host, which keeps the test's campaign settings. The first test builds the activity
 * directly instead, so it can check that creation loads the shipped settings into CampaignModel.
 */
package com.renmelia.bola;

import static com.renmelia.bola.FragmentHost.host;
import static com.renmelia.bola.FragmentHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.renmelia.bola.models.CampaignModel;
import com.renmelia.bola.models.TabMovePosition;
import com.renmelia.bola.profile.HomeFragment;
import com.renmelia.bola.profile.LiveScoreFragment;
import com.renmelia.bola.profile.ProfileFragment;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity activityOf(androidx.fragment.app.Fragment fragment) {
        return (MainActivity) fragment.requireActivity();
    }

    private static androidx.fragment.app.Fragment shownTab(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.tabContent);
    }

    @Test
    public void opensOnHomeWithFourTabsAndTheShippedSettings() throws Exception {
        // Plain setup() instead of host(), so CampaignModel ends up holding the values from
        // resources and the assertions below compare against those.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Home", tabs.getTabAt(0).getText().toString());
        assertEquals("Live score", tabs.getTabAt(1).getText().toString());
        assertEquals("Chat", tabs.getTabAt(2).getText().toString());
        assertEquals("Profile", tabs.getTabAt(3).getText().toString());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertTrue(shownTab(activity) instanceof HomeFragment);
        assertEquals(activity.getString(R.string.campaign_channels), CampaignModel.getCHANNELS());
        assertEquals(activity.getResources().getBoolean(R.bool.campaign_target), CampaignModel.isTARGET());
        // BANNERS holds a JSON array string; the first entry's url must match the shipped banner
        // address.
        assertEquals("http://localhost:8765/banner.png", new JSONArray(CampaignModel.getBANNERS()).getJSONObject(0).getString("url"));
    }

    @Test
    public void tabMovesSelectLiveScoreAndProfile() {
        // Starts on the Home tab so both later moves really change the selected tab.
        MainActivity activity = activityOf(host(0));
        EventBus.getDefault().post(new TabMovePosition(1));
        // The tab switch reaches the container through the main looper, so each post is followed
        // by idle before the check.
        idle();
        assertTrue(shownTab(activity) instanceof LiveScoreFragment);
        EventBus.getDefault().post(new TabMovePosition(3));
        idle();
        assertTrue(shownTab(activity) instanceof ProfileFragment);
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tabs)).getSelectedTabPosition());
    }

    @Test
    public void signOutBringsBackTheSignInForm() {
        // A random address keeps this sign-up from clashing with an account made by another run.
        // The user is created before host(3), so the profile tab opens signed in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(UUID.randomUUID() + "@example.com", "secret1");
        ProfileFragment profile = host(3);
        assertEquals(View.VISIBLE, profile.requireView().findViewById(R.id.profileParent).getVisibility());

        // A RoboMenuItem carrying only the id calls the handler directly, with no inflated menu.
        // The checks follow without idle, so sign-out and the switch back to the sign-in form
        // happen within this call.
        activityOf(profile).onOptionsItemSelected(new RoboMenuItem(R.id.signOut));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, profile.requireView().findViewById(R.id.linearSignIn).getVisibility());
        assertEquals(View.GONE, profile.requireView().findViewById(R.id.profileParent).getVisibility());
    }
}
