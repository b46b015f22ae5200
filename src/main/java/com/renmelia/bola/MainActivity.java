/*
 * Fills the shared campaign settings from resources, then builds a four-tab strip whose selection
 * swaps the fragment in the content area. A tab's position indexes a fixed fragment order, so the
 * tab titles and the fragment array in showTab must stay in step. Other screens drive it over
 * EventBus. A TabMovePosition selects a tab, and that selection runs through the same listener as
 * a tap. Sign-out posts a SessionUpdateStatus so that listeners can react.
 */
package com.renmelia.bola;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.renmelia.bola.models.CampaignModel;
import com.renmelia.bola.models.SessionUpdateStatus;
import com.renmelia.bola.models.TabMovePosition;
import com.renmelia.bola.profile.ChatFragment;
import com.renmelia.bola.profile.HomeFragment;
import com.renmelia.bola.profile.LiveScoreFragment;
import com.renmelia.bola.profile.ProfileFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The start: loads the campaign settings, then shows the Home, Live score, Chat and Profile tabs,
 * Home first. Tabs move on TabMovePosition; "Sign out" signs out and tells the profile tab.
 */
public class MainActivity extends AppCompatActivity {
    private TabLayout tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The CampaignModel statics are set before any tab fragment is created, so the first
        // fragment shown already finds them filled.
        Resources res = getResources();
        CampaignModel.setCHANNELS(res.getString(R.string.campaign_channels));
        CampaignModel.setNEWS(res.getString(R.string.campaign_news));
        CampaignModel.setLiveScore(res.getString(R.string.campaign_live_score));
        CampaignModel.setLiveChat(res.getString(R.string.campaign_live_chat));
        CampaignModel.setBANNERS(res.getString(R.string.campaign_banners));
        CampaignModel.setUID(res.getString(R.string.campaign_uid));
        CampaignModel.setFetchAds(res.getBoolean(R.bool.campaign_fetch_ads));
        CampaignModel.setTARGET(res.getBoolean(R.bool.campaign_target));

        setContentView(R.layout.activity_main);
        tabs = findViewById(R.id.tabs);
        // Tabs are added in the same order as the fragments in showTab. TabLayout selects the
        // first tab as it is added, before the listener is attached, so no selection event fires;
        // that is why showTab(0) is called below.
        for (int title : new int[]{R.string.tab_home, R.string.tab_live_score, R.string.tab_chat, R.string.tab_profile})
            tabs.addTab(tabs.newTab().setText(title));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Only on a fresh start. After recreation the fragment manager restores the shown fragment
        // itself, and replacing it would throw away that restored state.
        if (savedInstanceState == null) showTab(0);
        // Registered only after tabs is assigned, because onEvent reads it.
        EventBus.getDefault().register(this);
    }

    private void showTab(int position) {
        // A new fragment is built on every switch, so a tab never keeps its earlier instance. A
        // position outside 0..3 throws ArrayIndexOutOfBoundsException.
        Fragment[] fragments = {new HomeFragment(), new LiveScoreFragment(), new ChatFragment(), new ProfileFragment()};
        getSupportFragmentManager().beginTransaction().replace(R.id.tabContent, fragments[position]).commit();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TabMovePosition move) {
        // getTabAt returns null for a position outside the tabs, so that request is ignored.
        // select() fires onTabSelected, which shows the fragment; selecting the current tab only
        // reaches onTabReselected, which does nothing.
        TabLayout.Tab tab = tabs.getTabAt(move.position);
        if (tab != null) tab.select();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.signOut) return super.onOptionsItemSelected(item);
        FirebaseAuth.getInstance().signOut();
        // Posted after signOut has run, so a listener that checks the auth state sees the user
        // signed out.
        EventBus.getDefault().post(new SessionUpdateStatus(false));
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the activity goes away, so no later event reaches a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
