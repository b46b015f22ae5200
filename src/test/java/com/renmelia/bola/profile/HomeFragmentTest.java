/*
 * Tests the Home tab. HomeFragment fetches channels and news over HTTP from TestServer, reads
 * announcements from the Firestore posts collection whose uid matches CampaignModel's UID, and
 * shows a banner depending on the campaign settings. The fragment's private channels, news and
 * posts lists are read by reflection as live lists, and waitFor lets background loads finish. This
 * test class subscribes to the default EventBus, so the TabMovePosition events that the section
 * headers post end up in tabMoves.
 */
package com.renmelia.bola.profile;

import static com.renmelia.bola.FragmentHost.host;
import static com.renmelia.bola.FragmentHost.idle;
import static com.renmelia.bola.FragmentHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.renmelia.bola.R;
import com.renmelia.bola.TestServer;
import com.renmelia.bola.activities.FullScreenPlayer;
import com.renmelia.bola.activities.HtmlViewer;
import com.renmelia.bola.models.CampaignModel;
import com.renmelia.bola.models.Channel;
import com.renmelia.bola.models.NewsFeed;
import com.renmelia.bola.models.Post;
import com.renmelia.bola.models.TabMovePosition;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * Only the first entry survives the fragment's filter: the second has another stream_key, the
     * third has is_fullscreen 0, and the fourth is dropped even though its key and flag match.
     */
    private static final String CHANNELS = "[{\"stream_key\":\"othersource\",\"is_fullscreen\":1,\"title\":\"Kept\",\"stream_url\":\"http://localhost:1/a.m3u8\",\"cover\":\"\"},"
            + "{\"stream_key\":\"youtube\",\"is_fullscreen\":1,\"title\":\"Other source\",\"stream_url\":\"x\",\"cover\":\"\"},"
            + "{\"stream_key\":\"othersource\",\"is_fullscreen\":0,\"title\":\"Not fullscreen\",\"stream_url\":\"x\",\"cover\":\"\"},"
            + "{\"stream_key\":\"othersource\",\"is_fullscreen\":1,\"title\":\"7Bet Live\",\"stream_url\":\"x\",\"cover\":\"\"}]";
    /**
     * The third entry has no date, link or media URL, and the fragment skips it, so the two
     * well-formed entries are the only ones shown.
     */
    private static final String NEWS = "[" + news("First", "2024-03-05T10:00:00") + "," + news("Second", "2023-12-24T08:30:00")
            + ",{\"title\":{\"rendered\":\"Broken\"},\"content\":{\"rendered\":\"x\"}}]";
    private final List<Integer> tabMoves = new ArrayList<>();
    private TestServer server;
    private HomeFragment fragment;
    private String uid;

    private static String news(String title, String date) {
        return "{\"title\":{\"rendered\":\"" + title + "\"},\"content\":{\"rendered\":\"<p>" + title + " story</p>\"},"
                + "\"jetpack_featured_media_url\":\"http://localhost:1/" + title + ".png\",\"link\":\"http://localhost:1/" + title + "\",\"date\":\"" + date + "\"}";
    }

    @Subscribe
    public void onEvent(TabMovePosition move) {
        // Called by EventBus while this test is registered; it records every tab move posted
        // during the test, in order.
        tabMoves.add(move.position);
    }

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // A random owner id, so that posts stored by other tests or runs never count as this
        // test's announcements.
        uid = "announcer-" + UUID.randomUUID();
        CampaignModel.setCHANNELS(server.url("/channels"));
        CampaignModel.setNEWS(server.url("/news"));
        CampaignModel.setUID(uid);
        // One banner entry, with the target flag on and ads off, is the default; tests about the
        // banner change these flags before hosting.
        CampaignModel.setBANNERS("[{\"url\":\"http://localhost:1/banner.png\",\"redirect\":\"http://localhost:1/\"}]");
        CampaignModel.setTARGET(true);
        CampaignModel.setFetchAds(false);
        // Needs the @Subscribe method above; unregistering in tearDown keeps events from later
        // tests from reaching this old instance.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.close();
    }

    private <T> List<T> list(String name) {
        // Returns the fragment's own list, so checks made after waitFor or idle see the loaded
        // contents.
        return ReflectionHelpers.getField(fragment, name);
    }

    private <V extends View> V view(int id) {
        return fragment.requireView().findViewById(id);
    }

    private Intent tapFirstItem(int recyclerId) {
        RecyclerView recycler = view(recyclerId);
        // Waits until position 0 has been laid out as a view holder, since clicking needs the
        // bound item view.
        waitFor(() -> recycler.findViewHolderForAdapterPosition(0) != null);
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Null when the click started no activity.
        return shadowOf(fragment.requireActivity()).getNextStartedActivity();
    }

    private CollectionReference posts() {
        return FirebaseFirestore.getInstance().collection("posts");
    }

    private void storePost(String id, String owner, long time, String text) {
        Map<String, Object> post = new HashMap<>();
        post.put("uid", owner);
        post.put("time", time);
        post.put("description", text);
        posts().document(id).set(post);
    }

    @Test
    public void channelsRowKeepsOnlyPlayableEntriesAndOpensThePlayer() {
        // /news is not served in this test, so only the channel row is set up with data.
        server.serve("/channels", CHANNELS);
        fragment = host(0);
        List<Channel> channels = list("channels");
        waitFor(() -> !channels.isEmpty());
        assertEquals(1, channels.size());
        assertEquals("Kept", channels.get(0).getTitle());
        assertEquals(View.GONE, view(R.id.channelProgress).getVisibility());

        Intent started = tapFirstItem(R.id.channelRecycler);
        assertEquals(FullScreenPlayer.class.getName(), started.getComponent().getClassName());
        // The player receives only the filtered list, and index 0 is the item tapped.
        assertEquals(1, ((List<?>) started.getSerializableExtra("exo_item_list")).size());
        assertEquals(0, started.getIntExtra("itemId", -1));
        assertEquals("project_id", started.getStringExtra("project_id"));
    }

    @Test
    public void channelsErrorShowsTheErrorAndATapRetries() {
        // /channels is not served yet, so the first load receives a 500 and the error text shows.
        fragment = host(0);
        TextView noChannel = view(R.id.noChannel);
        waitFor(() -> noChannel.getVisibility() == View.VISIBLE);
        assertEquals(fragment.getString(R.string.error), noChannel.getText().toString());

        server.serve("/channels", CHANNELS);
        // Tapping the error text loads the channels again, and this time the server answers with
        // the list.
        noChannel.performClick();
        List<Channel> channels = list("channels");
        waitFor(() -> !channels.isEmpty());
        assertEquals(View.GONE, noChannel.getVisibility());
    }

    @Test
    public void withoutTargetNoChannelsAreAskedFor() {
        // Ads are on, so a hidden banner shows that the target flag alone keeps it away.
        CampaignModel.setTARGET(false);
        CampaignModel.setFetchAds(true);
        server.serve("/channels", CHANNELS);
        server.serve("/news", "[]");
        fragment = host(0);
        // With the target flag off, the news request is the only one that reaches the server; the
        // idle and second check make sure no channel request follows later.
        waitFor(() -> server.requests.get() == 1);
        idle();
        assertEquals(1, server.requests.get());
        assertEquals(fragment.getString(R.string.no_channel), ((TextView) view(R.id.noChannel)).getText().toString());
        assertEquals(View.GONE, view(R.id.bannerMain).getVisibility());
    }

    @Test
    public void newsRowSkipsBadEntriesAndOpensTheHtml() {
        server.serve("/news", NEWS);
        fragment = host(0);
        List<NewsFeed> news = list("news");
        waitFor(() -> news.size() == 2);
        // Each ISO timestamp is shown as a three-letter month, a two-digit day and the year.
        assertEquals("Mar 05, 2024", news.get(0).getPublishDate());
        assertEquals("Dec 24, 2023", news.get(1).getPublishDate());

        Intent started = tapFirstItem(R.id.feedRecycler);
        assertEquals(HtmlViewer.class.getName(), started.getComponent().getClassName());
        // The intent carries the entry's content.rendered HTML, not its link.
        assertEquals("<p>First story</p>", started.getStringExtra("EXTRA_TABLE_HTML"));
    }

    @Test
    public void newsErrorShowsTheError() {
        // /news is never served, so the load gets a 500 and shows the error text.
        fragment = host(0);
        TextView noNews = view(R.id.noNews);
        waitFor(() -> noNews.getVisibility() == View.VISIBLE);
        assertEquals(fragment.getString(R.string.error), noNews.getText().toString());
    }

    @Test
    public void announcementsPageAndFollowChanges() {
        // Seven announcements with times 1000 to 7000, plus a newer post by another owner that
        // must not appear, even though it would be the newest.
        for (int i = 1; i <= 7; i++) storePost(uid + i, uid, 1000L * i, "post " + i);
        storePost(uid + "x", "someone else", 99000L, "not an announcement");
        fragment = host(0);
        List<Post> posts = list("posts");
        // The first page holds five posts, newest first: post 7 down to post 3.
        waitFor(() -> posts.size() == 5);
        assertEquals("post 7", posts.get(0).getDescription());
        assertEquals("post 3", posts.get(4).getDescription());
        assertEquals(View.GONE, view(R.id.noAnnouncement).getVisibility());

        RecyclerView recycler = view(R.id.postRecycler);
        waitFor(() -> recycler.getChildCount() > 0);
        // The row scrolls sideways, so a large x offset reaches its end; the direct
        // dispatchOnScrolled call then makes the fragment run its load-more check and fetch the
        // last two posts.
        recycler.scrollBy(100_000, 0);
        ReflectionHelpers.callInstanceMethod(recycler, "dispatchOnScrolled",
                ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(int.class, 0));
        idle();
        assertEquals(7, posts.size());
        assertEquals("post 1", posts.get(6).getDescription());

        // A new post, an edit and a delete. The new post goes first and the edit stays in place,
        // so the list reads 8, 7, 5 edited, 4, 3, 2, 1, still seven entries.
        storePost(uid + 8, uid, 8000L, "post 8");
        storePost(uid + 5, uid, 5000L, "post 5 edited");
        posts().document(uid + 6).delete();
        idle();
        assertEquals(7, posts.size());
        assertEquals("post 8", posts.get(0).getDescription());
        assertEquals("post 7", posts.get(1).getDescription());
        assertEquals("post 5 edited", posts.get(2).getDescription());
    }

    @Test
    public void noAnnouncementsShowsTheTextAndNoBannersNone() {
        // Ads and target are both on, but the banner list is empty, so the banner stays hidden.
        // The fresh uid has no posts, so the no-announcement text shows once host() has idled.
        CampaignModel.setFetchAds(true);
        CampaignModel.setBANNERS("[]");
        fragment = host(0);
        assertEquals(View.VISIBLE, view(R.id.noAnnouncement).getVisibility());
        assertEquals(View.GONE, view(R.id.bannerMain).getVisibility());
    }

    @Test
    public void bannerShowsWithAdsAndTargetAndHeadersMoveTabs() {
        // With ads on, target on and one banner entry, the banner shows.
        CampaignModel.setFetchAds(true);
        fragment = host(0);
        assertEquals(View.VISIBLE, view(R.id.bannerMain).getVisibility());
        view(R.id.channelHeader).performClick();
        view(R.id.announcementHeader).performClick();
        // The headers post 1 for channels and 3 for announcements, and they are checked without
        // idle, so the events are delivered during each click.
        assertEquals(List.of(1, 3), tabMoves);
    }
}
