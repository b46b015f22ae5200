/*
 * Drives FullScreenPlayer with two channels, an HLS stream at index 0 and a web page at index 1,
 * and switches between them by posting LastSelectedChannel events. Comments come from the
 * Firestore collection Channels/<channel title>/comments. The tests read the player's private
 * chatMessages list by reflection to check paging, live updates and sending. Each instance uses a
 * random title, so it only sees the comment documents it wrote itself.
 */
package com.renmelia.bola.activities;

import static com.renmelia.bola.FragmentHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.renmelia.bola.R;
import com.renmelia.bola.models.Channel;
import com.renmelia.bola.models.Chat;
import com.renmelia.bola.models.LastSelectedChannel;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FullScreenPlayerTest {
    /**
     * Port 1 means neither address is ever served; the tests check only which view is used and
     * which URL is loaded.
     */
    private static final String STREAM = "http://localhost:1/live/stream.m3u8";
    private static final String PAGE = "http://localhost:1/watch.html";
    private final String title = "Match " + UUID.randomUUID();
    private ActivityController<FullScreenPlayer> controller;
    private FullScreenPlayer player;

    @After
    public void tearDown() {
        // Null when a test built its own activity without start(); otherwise the activity is taken
        // down fully so it does not live on into the next test.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * The extras are keyed exo_item_list (the channel list), itemId (the index to open) and
     * project_id; index 0 opens the stream and index 1 the web page.
     */
    private FullScreenPlayer start(int index) {
        ArrayList<Channel> channels = new ArrayList<>();
        channels.add(new Channel(STREAM, title, "", "", 1));
        channels.add(new Channel(PAGE, title + " web", "", "", 1));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenPlayer.class)
                .putExtra("exo_item_list", channels).putExtra("itemId", index).putExtra("project_id", "project_id");
        controller = Robolectric.buildActivity(FullScreenPlayer.class, intent).setup();
        player = controller.get();
        idle();
        return player;
    }

    private CollectionReference comments(String channelTitle) {
        return FirebaseFirestore.getInstance().collection("Channels").document(channelTitle).collection("comments");
    }

    private void storeComment(String id, long time, String text, String uid) {
        Map<String, Object> comment = new HashMap<>();
        comment.put("time", time);
        comment.put("description", text);
        comment.put("uid", uid);
        comments(title).document(id).set(comment);
    }

    private List<Chat> shownComments() {
        // Returns the player's own list object, not a copy, so a list fetched once reflects later
        // additions, edits and deletions after idle.
        return ReflectionHelpers.getField(player, "chatMessages");
    }

    private int visibility(int id) {
        return player.findViewById(id).getVisibility();
    }

    private WebView webView() {
        return player.findViewById(R.id.webView);
    }

    @Test
    public void hlsChannelPlaysInThePlayerAndWebChannelInTheWebView() {
        // This comment belongs to the web channel, so only channel 1 has any comments; channel 0's
        // collection stays empty.
        Map<String, Object> comment = new HashMap<>();
        comment.put("time", 1000L);
        comment.put("description", "web comment");
        comments(title + " web").document("w1").set(comment);
        start(0);
        assertEquals(View.VISIBLE, visibility(R.id.playerView));
        assertEquals(View.INVISIBLE, visibility(R.id.parentWebView));
        assertEquals(View.GONE, visibility(R.id.refreshBtn));

        // Checked before any idle, so the player loads the page and swaps the views within the
        // post call; only the comment query needs the looper.
        EventBus.getDefault().post(new LastSelectedChannel(1));
        assertEquals(PAGE, shadowOf(webView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.parentWebView));
        assertEquals(View.VISIBLE, visibility(R.id.refreshBtn));
        assertEquals(View.INVISIBLE, visibility(R.id.playerView));
        idle();
        // GONE because the web channel has one comment, and VISIBLE after switching back to
        // channel 0, which has none.
        assertEquals(View.GONE, visibility(R.id.noComment));

        EventBus.getDefault().post(new LastSelectedChannel(0));
        idle();
        assertEquals(View.VISIBLE, visibility(R.id.noComment));
    }

    @Test
    public void withoutTheListItShowsAToastAndFinishes() {
        // No extras at all, so there is no channel list to play.
        FullScreenPlayer activity = Robolectric.buildActivity(FullScreenPlayer.class).setup().get();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesTheStripThenTheCommentsThenLeaves() {
        start(1);
        player.findViewById(R.id.showCommentsBtn).performClick();
        // Set by hand to put all three layers on screen, so each back press can be seen closing
        // exactly one of them.
        player.findViewById(R.id.channelRecycler).setVisibility(View.VISIBLE);

        player.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.channelRecycler));
        assertEquals(View.VISIBLE, visibility(R.id.commentLayout));
        player.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.commentLayout));
        assertFalse(player.isFinishing());
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void webVideoFullScreenTogglesTheWindowFlags() {
        start(1);
        WebChromeClient client = shadowOf(webView()).getWebChromeClient();
        // The callback is a no-op, since the test only looks at the window flags.
        client.onShowCustomView(new View(player), () -> { });
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        client.onHideCustomView();
        assertEquals(0, player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void showsNewestCommentsPagesOlderOnesAndFollowsChanges() {
        // Times run from 1000 to 12000, so comment 12 is the newest.
        for (int i = 1; i <= 12; i++) storeComment("c" + i, 1000L * i, "comment " + i, "fan");
        start(0);
        EventBus.getDefault().post(new LastSelectedChannel(1));
        EventBus.getDefault().post(new LastSelectedChannel(0));
        idle();
        List<Chat> shown = shownComments();
        // The first page holds 10 comments, newest first: comment 12 at index 0 down to comment 3
        // at index 9.
        assertEquals(10, shown.size());
        assertEquals("comment 12", shown.get(0).getDescription());
        assertEquals("comment 3", shown.get(9).getDescription());

        // A scroll with negative dy, which is a move toward the top of the chat, makes the player
        // fetch the next older page; only two remain, so the list grows to 12 with comment 1 last.
        ReflectionHelpers.callInstanceMethod(player.findViewById(R.id.liveChatRecycler), "dispatchOnScrolled",
                ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(int.class, -1));
        idle();
        assertEquals(12, shown.size());
        assertEquals("comment 1", shown.get(11).getDescription());

        // A newer comment arrives through the live listener and goes in at index 0.
        storeComment("c13", 13000L, "comment 13", "someone else");
        idle();
        assertEquals("comment 13", shown.get(0).getDescription());

        // An edit, an edit and a delete in one batch. The edits replace entries in place and the
        // delete removes c7, so the order is 13, 12, 11, 10, 9, 8, 6, 5, 4, 3, 2, 1: the size
        // stays 12, comment 6 is at index 6 and comment 5 at index 7.
        storeComment("c13", 13000L, "comment 13 edited", "someone else");
        storeComment("c5", 5000L, "comment 5 edited", "fan");
        comments(title).document("c7").delete();
        idle();
        assertEquals(12, shown.size());
        assertEquals("comment 13 edited", shown.get(0).getDescription());
        assertEquals("comment 5 edited", shown.get(7).getDescription());
        assertEquals("comment 6", shown.get(6).getDescription());

        // A second change to the same document is applied as well.
        storeComment("c5", 5000L, "comment 5 edited twice", "fan");
        idle();
        assertEquals("comment 5 edited twice", shown.get(7).getDescription());
    }

    @Test
    public void sendingNeedsASignedInUserAndText() {
        // Makes sure no user is left signed in from an earlier test, so the first send has to be
        // refused.
        FirebaseAuth.getInstance().signOut();
        start(0);
        EditText input = player.findViewById(R.id.commentEditTxt);
        input.setText("Goal!");
        player.findViewById(R.id.sendBtn).performClick();
        assertEquals("Sorry, you need to sign in first.", ShadowToast.getTextOfLatestToast());

        Intent account = new Intent().putExtra("email", "fan@example.com").putExtra("givenName", "Fan").putExtra("familyName", "One");
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(GoogleSignIn.getSignedInAccountFromIntent(account).getResult().getIdToken(), null));
        // Blank input sends nothing, so no comment appears.
        input.setText("   ");
        player.findViewById(R.id.sendBtn).performClick();
        idle();
        assertTrue(shownComments().isEmpty());

        // The surrounding spaces are trimmed before storing, as the stored description shows; the
        // input box is cleared after sending.
        input.setText(" Goal! ");
        player.findViewById(R.id.sendBtn).performClick();
        idle();
        assertEquals(1, shownComments().size());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        List<Map<String, Object>> stored = new ArrayList<>();
        // Read back with a one-off query; the success listener runs only after the following idle.
        comments(title).get().addOnSuccessListener(snapshot -> snapshot.forEach(d -> stored.add(d.getData())));
        idle();
        assertEquals(1, stored.size());
        assertEquals("Goal!", stored.get(0).get("description"));
        assertEquals(uid, stored.get(0).get("uid"));
        assertNotNull(stored.get(0).get("time"));
        assertEquals(0, input.length());
        // Signs out again so later tests do not start with this user.
        FirebaseAuth.getInstance().signOut();
    }
}
