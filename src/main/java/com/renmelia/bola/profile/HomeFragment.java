/*
 * Builds a home screen with three horizontal rows and an optional banner. Channels and news come
 * as JSON arrays over Volley. Posts come from a Firestore collection filtered by CampaignModel's
 * UID. Posts are paged five at a time, newest first: loadPosts fetches the first page and attaches
 * a live listener, and a scroll listener calls loadMorePosts for the page after lastPostSnapshot.
 * firstPageLoad, firstListenerSnapshot, lastPostSnapshot and postQuery coordinate these paths.
 * Each row's list is shared with its adapter, so each change to it is followed by a notify call.
 * onDetach removes the listener and detaches the post adapter.
 */
package com.renmelia.bola.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.renmelia.bola.R;
import com.renmelia.bola.adapters.ChannelAdapter;
import com.renmelia.bola.adapters.NewsAdapter;
import com.renmelia.bola.adapters.PostAdapter;
import com.renmelia.bola.models.CampaignModel;
import com.renmelia.bola.models.Channel;
import com.renmelia.bola.models.NewsFeed;
import com.renmelia.bola.models.Post;
import com.renmelia.bola.models.TabMovePosition;
import com.renmelia.bola.utils.GlideApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    private ProgressBar postProgress, feedProgress, channelProgress;
    private RecyclerView postRecycler, channelRecycler;
    private AppCompatTextView noAnnouncementText, noChannelText, noNewsText;
    private LinearLayoutManager channelLayoutManager, postLayoutManager;
    private ChannelAdapter channelAdapter;
    private NewsAdapter newsAdapter;
    private PostAdapter postAdapter;
    /**
     * The query most recently issued for posts; loadMorePosts compares a reply's query against it
     * to drop stale replies.
     */
    private Query postQuery;
    /**
     * Cursor for paging: the last document of the newest page loaded. It stays null until a
     * non-empty first page arrives, and loadMorePosts does nothing while it is null.
     */
    private DocumentSnapshot lastPostSnapshot;
    private ListenerRegistration postListener;
    /**
     * True until the first page's reply is handled; while true, listener ADDED changes are skipped
     * and the first page clears posts before filling it. A failed first fetch leaves it true.
     */
    private boolean firstPageLoad = true;
    /**
     * Stays true until the live listener's first snapshot has passed. That snapshot lists every
     * existing post as ADDED, and those are not put at the top, whether it comes before or after
     * the first page.
     */
    private boolean firstListenerSnapshot = true;
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * These three lists are handed to the adapters in onCreateView, which read them directly.
     */
    private final List<Post> posts = new ArrayList<>();
    private final List<Channel> channels = new ArrayList<>();
    private final List<NewsFeed> news = new ArrayList<>();

    private void loadChannels() {
        // Volley callbacks and getString need an attached context, so nothing starts without one.
        if (isDetached() || getContext() == null) return;
        channelProgress.setVisibility(View.VISIBLE);
        noChannelText.setVisibility(View.GONE);
        channelRecycler.setLayoutManager(channelLayoutManager);
        channelRecycler.setAdapter(channelAdapter);
        channelRecycler.setHasFixedSize(true);
        channelRecycler.setItemViewCacheSize(5);
        // At most five recycled views of view type 1 are kept in the pool.
        channelRecycler.getRecycledViewPool().setMaxRecycledViews(1, 5);
        // Each call, including a retry, builds its own request queue.
        final RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        final JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, CampaignModel.getCHANNELS(), null, response -> {
            for (int i = 0; i < response.length(); i++) {
                try {
                    // This return leaves the whole response handler, so the remaining entries and
                    // the empty-state check below are skipped.
                    if (isDetached() || getContext() == null) return;
                    final JSONObject json = response.getJSONObject(i);
                    // Only entries with stream_key "othersource", a non-zero is_fullscreen and a
                    // title without "7Bet" are kept, each at the end of channels.
                    if (json.getString("stream_key").equals("othersource") && json.getInt("is_fullscreen") != 0 && !json.getString("title").contains("7Bet")) {
                        channels.add(new Channel(json.getString("stream_url"), json.getString("title"), getString(R.string.desc_stream), json.getString("cover"), json.getInt("is_fullscreen")));
                        // Each kept entry is appended, so its adapter position is the new last
                        // index.
                        channelAdapter.notifyItemInserted(channels.size() - 1);
                        // The spinner goes away as soon as the first kept entry is shown.
                        channelProgress.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached with no kept entries when the array was empty or every entry was filtered
            // out or malformed; the no_channel text is shown then.
            if (channels.isEmpty() && !isDetached() && getContext() != null) {
                channelProgress.setVisibility(View.GONE);
                noChannelText.setVisibility(View.VISIBLE);
                noChannelText.setText(getResources().getString(R.string.no_channel));
            }
        }, error -> {
            if (isDetached() || getContext() == null) return;
            channelProgress.setVisibility(View.GONE);
            noChannelText.setVisibility(View.VISIBLE);
            noChannelText.setText(getResources().getString(R.string.error));
            // Tapping the error text runs the whole load again, recycler setup included.
            noChannelText.setOnClickListener(v -> loadChannels());
        });
        // Caching is turned off and the queue's cache cleared, so each load fetches a fresh
        // response.
        request.setShouldCache(false);
        requestQueue.getCache().clear();
        requestQueue.add(request);
    }

    private void loadNews() {
        if (isDetached() || getContext() == null) return;
        feedProgress.setVisibility(View.VISIBLE);
        noNewsText.setVisibility(View.GONE);
        final RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        final JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, CampaignModel.getNEWS(), null, response -> {
            for (int i = 0; i < response.length(); i++) {
                try {
                    // Each entry must have title.rendered, content.rendered,
                    // jetpack_featured_media_url, link and date; a missing key throws and skips
                    // that entry.
                    final JSONObject json = response.getJSONObject(i);
                    JSONObject jTitle = json.getJSONObject("title");
                    final JSONObject content = json.getJSONObject("content");
                    final String image = json.getString("jetpack_featured_media_url");
                    final String link = json.getString("link");
                    final String title = jTitle.getString("rendered");
                    String description = content.getString("rendered");
                    // The date is parsed with pattern yyyy-MM-dd'T'HH:mm:ss and shown as a short
                    // month name, two-digit day and year.
                    String publishDate = LocalDateTime.parse(json.getString("date"), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")).format(DateTimeFormatter.ofPattern("MMM dd, yyyy"));
                    news.add(new NewsFeed(title, publishDate, description, image, link));
                    feedProgress.setVisibility(View.GONE);
                    // The whole list is refreshed after each added entry.
                    newsAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed entry is skipped and reported to Crashlytics, and the loop goes
                    // on to the next one.
                    Crashlytics.logException(e);
                }
            }
        }, error -> {
            if (isDetached() || getContext() == null) return;
            feedProgress.setVisibility(View.GONE);
            noNewsText.setVisibility(View.VISIBLE);
            noNewsText.setText(getResources().getString(R.string.error));
            // As with channels, tapping the error text retries the full load.
            noNewsText.setOnClickListener(v -> loadNews());
        });
        request.setShouldCache(false);
        requestQueue.getCache().clear();
        requestQueue.add(request);
    }

    private void loadPosts() {
        if (isDetached() || getContext() == null) return;
        // Fires on every scroll event once the row cannot scroll further right, so several calls
        // can come in a row; loadMorePosts keeps only the reply to the last one.
        postRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!recyclerView.canScrollHorizontally(1) && !isDetached() && getContext() != null)
                    loadMorePosts();
            }
        });
        postRecycler.setLayoutManager(postLayoutManager);
        postRecycler.setAdapter(postAdapter);
        postRecycler.setHasFixedSize(true);
        postRecycler.setItemViewCacheSize(5);
        postRecycler.getRecycledViewPool().setMaxRecycledViews(1, 5);
        // First page: documents whose uid field equals CampaignModel.getUID(), sorted by the time
        // field newest first, five at most. The field and collection names come from string
        // resources.
        postQuery = firestore.collection(getResources().getString(R.string.posts))
                .whereEqualTo(getString(R.string.uid), CampaignModel.getUID())
                .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .limit(5L);
        postQuery.get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                if (task.getResult() != null && !task.getResult().isEmpty()) {
                    int i = 0;
                    // Only the first page clears posts and sets the paging cursor to its last
                    // document.
                    if (firstPageLoad) {
                        posts.clear();
                        lastPostSnapshot = task.getResult().getDocuments().get(task.getResult().size() - 1);
                    }
                    for (DocumentSnapshot document : task.getResult()) {
                        final Post post = Objects.requireNonNull(document.toObject(Post.class)).withId(document.getId());
                        posts.add(post);
                        postAdapter.notifyItemInserted(posts.size());
                        String source = document.getMetadata().hasPendingWrites() ? "Local" : "Server";
                        Log.i("Social", "Data fetched from " + source + "\n" + document.getData());
                        i++;
                        // i counts documents handled; with a full page of 5, firstPageLoad turns
                        // false after the fifth, once all are in posts.
                        if (i == task.getResult().size()){
                            firstPageLoad = false;
                        }
                    }
                    postProgress.setVisibility(View.GONE);
                    noAnnouncementText.setVisibility(View.GONE);
                    return;
                }else {
                    // An empty first page also ends the first-page state, so later ADDED changes
                    // from the listener go to the top.
                    firstPageLoad = false;
                }
                postProgress.setVisibility(View.GONE);
                noAnnouncementText.setVisibility(View.VISIBLE);
                return;
            }
            // A failed fetch shows the no-announcement text and leaves firstPageLoad true.
            postProgress.setVisibility(View.GONE);
            noAnnouncementText.setVisibility(View.VISIBLE);
        });
        // The listener has the same filter but no order or limit, so it covers every post for the
        // UID. MODIFIED and REMOVED changes for posts not yet paged in find no match below and
        // change nothing.
        postListener = firestore.collection(getResources().getString(R.string.posts))
                .whereEqualTo(getString(R.string.uid), CampaignModel.getUID())
                .addSnapshotListener((snapshot, error) -> {
                    if (error != null) Log.w("Social", "ERROR : ", error);
                    if (snapshot != null)
                        for (DocumentChange change : snapshot.getDocumentChanges()) {
                            // The search index starts at zero for each change.
                            int i = 0;
                            switch (change.getType()) {
                                case ADDED:
                                    // A new post goes on top only once the first page and the
                                    // listener's first snapshot have both passed, and only if the
                                    // snapshot has no pending local writes.
                                    if (!firstPageLoad && !firstListenerSnapshot && !snapshot.getMetadata().hasPendingWrites()) { // not local update
                                        final Post post = change.getDocument().toObject(Post.class).withId(change.getDocument().getId());
                                        posts.add(0, post);
                                        postAdapter.notifyItemInserted(1);
                                        postAdapter.notifyItemRangeChanged(1, posts.size() + 1);
                                        if (postProgress.getVisibility() == View.VISIBLE)
                                            postProgress.setVisibility(View.GONE);
                                    }
                                    break;
                                case MODIFIED:
                                    // Linear search by document ID: the first match is replaced
                                    // and its row refreshed; with no match the loop ends without a
                                    // change.
                                    while (true) {
                                        if (i < posts.size()) {
                                            if (change.getDocument().getId().equals(posts.get(i).DocumentID)) {
                                                final Post post = change.getDocument().toObject(Post.class).withId(change.getDocument().getId());
                                                posts.set(i, post);
                                                postAdapter.notifyItemChanged(i + 1);
                                                Log.i("Social", "Updated Post: " + posts.get(i).getDescription());
                                                break;
                                            }
                                            i++;
                                        } else break;
                                    }
                                    break;
                                case REMOVED:
                                    // Same search as MODIFIED; the first match is removed, and the
                                    // rows after it are notified of the shift.
                                    while (true) {
                                        if (i < posts.size()) {
                                            if (change.getDocument().getId().equals(posts.get(i).DocumentID)) {
                                                Log.i("Social", "Removed Post: " + posts.get(i).getDescription());
                                                posts.remove(i);
                                                postAdapter.notifyItemRemoved(i + 1);
                                                postAdapter.notifyItemRangeChanged(i + 1, posts.size());
                                                break;
                                            }
                                            i++;
                                        } else break;
                                    }
                                    break;
                            }
                        }
                    // Cleared after each snapshot is handled, error snapshots included, so only
                    // the very first one has its ADDED changes skipped.
                    firstListenerSnapshot = false;
                });
    }

    private void loadMorePosts() {
        // Without a cursor there is no first page to continue from.
        if (lastPostSnapshot == null) return;
        // Same filter and order as the first page, starting after the cursor document, five more
        // at most.
        postQuery = firestore.collection(getResources().getString(R.string.posts))
            .whereEqualTo(getString(R.string.uid), CampaignModel.getUID())
            .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
            .startAfter(lastPostSnapshot)
            .limit(5L);
        // Captured so the reply can tell whether a later scroll event has issued a newer query.
        final Query query = postQuery;
        postQuery.get().addOnCompleteListener(task -> {
            // A reply to a query that a later scroll event has replaced is dropped, so each page
            // is added once.
            if (query != postQuery) return;
            if (task.isSuccessful()) {
                // An empty page means the end was reached; the cursor stays put, so scrolling to
                // the end again repeats the same query.
                if (task.getResult() == null || task.getResult().isEmpty()) return;
                // The cursor moves to this page's last document before its posts are added.
                lastPostSnapshot = task.getResult().getDocuments().get(task.getResult().size() - 1);
                for (DocumentSnapshot document : task.getResult()) {
                    final Post post = Objects.requireNonNull(document.toObject(Post.class)).withId(document.getId());
                    posts.add(post);
                    postAdapter.notifyItemInserted(posts.size());
                    String source = document.getMetadata().hasPendingWrites() ? "Local" : "Server";
                    Log.i("Social", "Data fetched from " + source + "\n" + document.getData());
                }
            }else if (!isDetached() && getContext() != null) Toast.makeText(getContext(), "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        postProgress = view.findViewById(R.id.postProgress);
        feedProgress = view.findViewById(R.id.feedProgress);
        channelProgress = view.findViewById(R.id.channelProgress);
        noAnnouncementText = view.findViewById(R.id.noAnnouncement);
        noChannelText = view.findViewById(R.id.noChannel);
        noNewsText = view.findViewById(R.id.noNews);
        postRecycler = view.findViewById(R.id.postRecycler);
        final RecyclerView feedRecycler = view.findViewById(R.id.feedRecycler);
        channelRecycler = view.findViewById(R.id.channelRecycler);
        // Adapters wrap the shared lists, so the loaders only change the lists and notify.
        newsAdapter = new NewsAdapter(getContext(), news, -1);
        channelAdapter = new ChannelAdapter(channels, getContext(), -1, false);
        postAdapter = new PostAdapter(getContext(), posts);
        channelLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        postLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        feedRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        feedRecycler.setAdapter(newsAdapter);
        // The header taps post TabMovePosition events with 1 and 3 on the default EventBus;
        // subscribers elsewhere act on them.
        view.findViewById(R.id.channelHeader).setOnClickListener(v -> EventBus.getDefault().post(new TabMovePosition(1)));
        view.findViewById(R.id.announcementHeader).setOnClickListener(v -> EventBus.getDefault().post(new TabMovePosition(3)));
        final AppCompatImageView bannerImage = view.findViewById(R.id.bannerMain);
        // Channels load only when isTARGET is true; otherwise the no_channel text is shown at
        // once.
        if(CampaignModel.isTARGET()) {
            loadChannels();
        }else {
            channelProgress.setVisibility(View.GONE);
            noChannelText.setVisibility(View.VISIBLE);
            noChannelText.setText(getResources().getString(R.string.no_channel));
        }
        // Posts and news load whatever the campaign flags are.
        loadPosts();
        loadNews();

        // The banner needs both isFetchAds and isTARGET.
        if (CampaignModel.isFetchAds() && CampaignModel.isTARGET()) {
            try {
                // pick one banner at random
                final JSONArray jsonArray = new JSONArray(CampaignModel.getBANNERS());
                // An empty list shows no banner.
                if (jsonArray.length() == 0) return view;
                // nextInt(length) picks an index from 0 to length - 1; with three banners, index
                // 0, 1 or 2.
                final JSONObject jsonObject = jsonArray.getJSONObject(new Random().nextInt(jsonArray.length()));
                final String url = jsonObject.getString("url");
                final String redirect = jsonObject.getString("redirect");
                if(getContext() == null || isDetached()) return view;
                // Glide is bound to this fragment's lifecycle, shows the app logo until the image
                // arrives and caches the fetched data on disk.
                GlideApp.with(this).load(url).placeholder(R.drawable.app_logo).diskCacheStrategy(DiskCacheStrategy.DATA).into(bannerImage);
                bannerImage.setVisibility(View.VISIBLE);
                bannerImage.setOnClickListener(v -> {
                    try {
                        // Any failure to open the redirect, such as no app handling the link, is
                        // shown as a toast instead of crashing.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
                    } catch (Exception e) {
                        if (!isDetached() && getContext() != null)
                            Toast.makeText(getContext(), "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removing the listener stops snapshots from changing posts and the adapter after detach.
        if (postListener != null) postListener.remove();
        if (postRecycler != null) postRecycler.setAdapter(null);
        // The layout managers recycle their child views when detached from their recycler.
        if (channelLayoutManager != null) channelLayoutManager.setRecycleChildrenOnDetach(true);
        if (postLayoutManager != null) postLayoutManager.setRecycleChildrenOnDetach(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null)
            return;
        // As elsewhere, the focused view gets a listener that turns a released Back key into the
        // activity's back navigation.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() != KeyEvent.ACTION_UP) return false;
                if (getActivity() == null) return false;
                getActivity().onBackPressed();
                return true;
            }
            return false;
        });
    }
}
