/*
 * Plays one channel from a list passed in the intent, using an HLS player for URLs ending in
 * ".m3u8" and a WebView for any other URL, next to a live comment thread stored in Firestore under
 * the channel's title. onCreate wires the views and panel toggles, then calls loadChannel.
 * loadChannel tears down the previous stream and chat state and builds both again for the chosen
 * index; it runs again whenever a LastSelectedChannel event arrives over EventBus. Chat opens with
 * the ten newest comments and adds pages of five older ones when the list is scrolled to its end,
 * while a snapshot listener merges later additions, edits and removals. chatMessages,
 * lastVisibleComment, commentQuery, initialLoad and firstListenerSnapshot are shared by these
 * callbacks and are reset on every channel switch.
 */
package com.renmelia.bola.activities;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.renmelia.bola.R;
import com.renmelia.bola.adapters.ChannelAdapter;
import com.renmelia.bola.adapters.ChatAdapter;
import com.renmelia.bola.player.HlsPlayer;
import com.renmelia.bola.models.Channel;
import com.renmelia.bola.models.Chat;
import com.renmelia.bola.models.LastSelectedChannel;
import com.renmelia.bola.utils.FullscreenChromeClient;
import com.renmelia.bola.utils.StartupHelper;
import com.renmelia.bola.utils.VideoEnabledWebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FullScreenPlayer extends AppCompatActivity {

	/**
	 * Single list behind ChatAdapter, newest comment at index 0; it is cleared in place rather
	 * than replaced, so the adapter built from it stays valid.
	 */
	private final List<Chat> chatMessages = new ArrayList<>();
	private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
	/**
	 * Formats the send time into the ID of each new comment document.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE-MMM-dd-yyyy-HH-mm-ss-SSS8");
	private List<Channel> channels;
	private PlayerView playerView;
	private HlsPlayer hlsPlayer;
	private VideoEnabledWebView webView;
	private RelativeLayout webViewContainer;
	private RecyclerView channelRecycler, liveChatRecycler;
	private ChatAdapter chatAdapter;
	private LinearLayout sideBar;
	private AppCompatImageView refreshButton;
	private RelativeLayout controlsContainer, commentLayout;
	private AppCompatImageButton sendButton;
	private AppCompatEditText commentEditText;
	private AppCompatTextView noCommentText;
	private ListenerRegistration chatListener;
	/**
	 * Paging cursor: the oldest document fetched so far. While it is null, loadOlderComments does
	 * nothing.
	 */
	private QueryDocumentSnapshot lastVisibleComment;
	/**
	 * Most recently issued query; each reply is compared against it so replies to superseded
	 * queries are dropped.
	 */
	private Query commentQuery;
	private LinearLayoutManager liveChatLayoutManager;
	/**
	 * True while a channel's first page is loading; the listener ignores ADDED changes then so the
	 * page is not filled twice. onEvent sets it again before each switch.
	 */
	private boolean initialLoad = true;
	/**
	 * True until the listener's first snapshot has been handled for the current channel.
	 */
	private boolean firstListenerSnapshot;
	private String currentTitle;
	private AppCompatImageView showCommentsButton, showChannelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_screen_player);

		// A missing extra yields null, and the activity closes before any view is wired.
		channels = (ArrayList<Channel>) getIntent().getSerializableExtra(getString(R.string.exo_item_list));
		if (channels == null) {
			Crashlytics.logException(new Throwable("Channel list went null."));
			Toast.makeText(FullScreenPlayer.this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		final int index = getIntent().getIntExtra(getString(R.string.itemId), 0);
		currentTitle = channels.get(index).getTitle();

		StartupHelper.init();

		StartupHelper.prepare();

		AppCompatImageButton minimizeBtn = findViewById(R.id.minimizeBtn);
		minimizeBtn.setOnClickListener(view -> onBackPressed());

		sideBar = findViewById(R.id.sideBar);
		webView = findViewById(R.id.webView);
		playerView = findViewById(R.id.playerView);
		refreshButton = findViewById(R.id.refreshBtn);
		webViewContainer = findViewById(R.id.parentWebView);
		channelRecycler = findViewById(R.id.channelRecycler);
		showChannelButton = findViewById(R.id.showChannelBtn);
		controlsContainer = findViewById(R.id.parentControls);

		final ChannelAdapter adapter = new ChannelAdapter(channels, FullScreenPlayer.this, index, true);
		channelRecycler.setLayoutManager(new LinearLayoutManager(FullScreenPlayer.this,
				LinearLayoutManager.HORIZONTAL, false));
		channelRecycler.setAdapter(adapter);
		channelRecycler.setHasFixedSize(true);
		channelRecycler.setItemViewCacheSize(5);
		channelRecycler.getRecycledViewPool().setMaxRecycledViews(1, 5);

		commentLayout = findViewById(R.id.commentLayout);
		noCommentText = findViewById(R.id.noComment);
		showCommentsButton = findViewById(R.id.showCommentsBtn);
		liveChatRecycler = findViewById(R.id.liveChatRecycler);
		liveChatLayoutManager = new LinearLayoutManager(FullScreenPlayer.this);
		// Reverse layout puts position 0, the newest comment, at the bottom, so scrolling up moves
		// toward older comments.
		liveChatLayoutManager.setReverseLayout(true);
		liveChatRecycler.setLayoutManager(liveChatLayoutManager);

		// Allow for video to play on Full Screen
		View nonVideoLayout = findViewById(R.id.nonVideoLayout);
		ViewGroup videoLayout = findViewById(R.id.videoLayout);
		View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);
		FullscreenChromeClient webChromeClient = new FullscreenChromeClient(nonVideoLayout, videoLayout, loadingView, webView);
		// Entering fullscreen video sets the fullscreen and keep-screen-on flags together and dims
		// the system bars; leaving clears both flags again.
		webChromeClient.setFullscreenToggleListener(fullscreen -> {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			if (fullscreen) {
				attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				getWindow().setAttributes(attrs);
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			} else {
				attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				getWindow().setAttributes(attrs);
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
		});
		webView.setInitialScale(-10);
		webView.setWebChromeClient(webChromeClient);
		// Link navigations inside the page are refused, so only loadUrl calls change what the
		// WebView shows.
		webView.setWebViewClient(new BlockingWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowContentAccess(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		// The per-WebView third-party cookie switch needs API 21; older versions only get the
		// global accept flag.
		if (Build.VERSION.SDK_INT >= 21) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		} else {
			CookieManager.getInstance().setAcceptCookie(true);
		}
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Mobile Safari/537.36");

		sendButton = findViewById(R.id.sendBtn);
		commentEditText = findViewById(R.id.commentEditTxt);

		// The channel list and the comment panel are exclusive: opening one clicks the other's
		// button only while that one is visible, so the click always takes the hide branch and
		// never bounces back.
		showChannelButton.setOnClickListener(view -> {
			if (channelRecycler.getVisibility() == View.VISIBLE) {
				channelRecycler.setVisibility(View.GONE);
				showChannelButton.setImageDrawable(getDrawable(R.drawable.ic_arrow_up));
			} else {
				channelRecycler.setVisibility(View.VISIBLE);
				showChannelButton.setImageDrawable(getDrawable(R.drawable.ic_arrow_down));
				if (commentLayout != null && commentLayout.getVisibility() == View.VISIBLE) {
					showCommentsButton.performClick();
				}
			}
		});

		showCommentsButton.setOnClickListener(view -> {
			if (commentLayout.getVisibility() == View.VISIBLE) {
				sideBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				commentLayout.setVisibility(View.GONE);
				showCommentsButton.setImageDrawable(getDrawable(R.drawable.ic_arrow_left));
			} else {
				sideBar.setBackgroundColor(getResources().getColor(R.color.light_dark));
				commentLayout.setVisibility(View.VISIBLE);
				showCommentsButton.setImageDrawable(getDrawable(R.drawable.ic_arrow_right));
				if (channelRecycler.getVisibility() == View.VISIBLE) {
					showChannelButton.performClick();
				}
			}
		});

		// Starts playback and chat for the index from the intent, with initialLoad still true from
		// its initializer.
		loadChannel(index);
	}

	/**
	 * Order matters: release the old player, choose the playback path, reset chat state, then
	 * issue the first page and attach the listener, because the queries and the send handler read
	 * currentTitle and chatAdapter.
	 */
	private void loadChannel(int i) {
		// The old player is released and the field nulled, so the lifecycle callbacks never touch
		// a released player.
		if (hlsPlayer != null) {
			hlsPlayer.pause();
			hlsPlayer.start();
			hlsPlayer.release();
			hlsPlayer = null;
		}

		// Shown until the first page or a live addition proves the thread has comments.
		noCommentText.setVisibility(View.VISIBLE);
		if (channels.get(i).getUrl().endsWith(".m3u8")) {
			hlsPlayer = new HlsPlayer(FullScreenPlayer.this, playerView, Uri.parse(getIntent()
					.getStringExtra(getString(R.string.project_id))));
			hlsPlayer.load(Uri.parse(channels.get(i).getUrl()));
			hlsPlayer.start();
			hlsPlayer.resume();
			playerView.setVisibility(View.VISIBLE);
			webViewContainer.setVisibility(View.INVISIBLE);
			refreshButton.setVisibility(View.GONE);
			controlsContainer.setBackground(getDrawable(R.drawable.gradient_fade_up_down));
			// Refresh is hidden for HLS streams, so its WebView reload handler is removed.
			refreshButton.setOnClickListener(null);
		} else {
			// pauseTimers acts on every WebView in the process, which is why timers are resumed
			// before the new URL loads.
			webView.onPause();
			webView.pauseTimers();
			webView.clearHistory();
			webView.clearCache(true);
			playerView.setVisibility(View.INVISIBLE);
			webViewContainer.setVisibility(View.VISIBLE);
			refreshButton.setVisibility(View.VISIBLE);
			// URLs containing "viewhd" keep the scale set in onCreate; all others use 0, the
			// WebView default.
			if (channels.get(i).getUrl().contains("viewhd")) {
				webView.setInitialScale(-10);
			} else {
				webView.setInitialScale(0);
			}
			Toast.makeText(FullScreenPlayer.this, "Double tap to go in fullscreen.", Toast.LENGTH_SHORT).show();
			webView.onResume();
			webView.resumeTimers();
			webView.loadUrl(channels.get(i).getUrl());
			controlsContainer.setBackground(null);
			refreshButton.setOnClickListener(view -> webView.reload());
		}
		// currentTitle names the Firestore document that holds the comments, so it must change
		// before the queries below are built.
		currentTitle = channels.get(i).getTitle();

		// Detached before the list is cleared so the recycler does not bind rows from the old
		// thread.
		liveChatRecycler.setAdapter(null);

		chatMessages.clear();
		if (chatAdapter != null) {
			chatAdapter.notifyDataSetChanged();
		}
		// Removing the old listener stops the previous channel's changes from reaching the new
		// list.
		if (chatListener != null) {
			chatListener.remove();
		}

		chatListener = null;
		chatAdapter = null;
		lastVisibleComment = null;
		commentQuery = null;
		chatAdapter = new ChatAdapter(FullScreenPlayer.this, chatMessages);
		liveChatRecycler.setAdapter(chatAdapter);
		// Without clearing, every channel switch would stack another scroll listener.
		liveChatRecycler.clearOnScrollListeners();
		liveChatRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// canScrollVertically(-1) is false once the oldest loaded comment is fully in
				// view, which triggers the next page.
				if (!recyclerView.canScrollVertically(-1) && !isDestroyed()) {
					loadOlderComments();
				}
			}
		});

		// Blank or whitespace-only text is ignored, and posting is refused unless the current user
		// has a non-empty email. The input is cleared as soon as the write starts, not
		// after it succeeds.
		sendButton.setOnClickListener(view -> {
			if (commentEditText.getText() == null) {
				return;
			}
			if (commentEditText.getText().toString().trim().isEmpty()) {
				return;
			}
			if (FirebaseAuth.getInstance().getCurrentUser() == null || FirebaseAuth.getInstance().getCurrentUser().getEmail() == null ||
					FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
				Toast.makeText(FullScreenPlayer.this, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
				return;
			}
			Map<String, Object> commentMap = new HashMap<>();
			// Epoch milliseconds in the time field, the field both queries sort by.
			commentMap.put(getString(R.string.time), new Date().getTime());
			commentMap.put(getString(R.string.description), commentEditText.getText().toString().trim());
			commentMap.put(getString(R.string.uid), FirebaseAuth.getInstance().getCurrentUser().getUid());
			// Stored under Channels/currentTitle/comments with the formatted time as document ID;
			// on success the list scrolls to the newest comment.
			firestore.collection(getString(R.string.Channels)).document(currentTitle)
					.collection(getString(R.string.comments))
					.document(dateFormat.format(new Date().getTime()))
					.set(commentMap)
					.addOnSuccessListener(task -> liveChatRecycler.smoothScrollToPosition(0))
					.addOnFailureListener(e -> Toast.makeText(FullScreenPlayer.this, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show());
			commentEditText.setText(null);
		});

		// First page: the ten newest comments, newest first.
		commentQuery = firestore.collection(getString(R.string.Channels)).document(currentTitle)
				.collection(getString(R.string.comments))
				.orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
				.limit(10);
		// A reply for a channel that has since been switched away from is dropped.
		final Query query = commentQuery;
		commentQuery.get().addOnCompleteListener(task -> {
			if (query != commentQuery) {
				return;
			}
			if (task.isSuccessful()) {
				if (task.getResult() == null || task.getResult().isEmpty()) {
					initialLoad = false;
				} else {
					// Only the initial load clears the list and sets the cursor. Example: ten
					// documents with times 100 down to 91 leave the cursor at 91, so the next page
					// begins at 90.
					if (initialLoad) {
						chatMessages.clear();
						chatAdapter.notifyDataSetChanged();
						lastVisibleComment = (QueryDocumentSnapshot) task.getResult().getDocuments().get(task.getResult().size() - 1);
					}
					int counter = 0;
					for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
						Chat comment = queryDocumentSnapshot.toObject(Chat.class);
						if (comment == null) {
							continue;
						}
						comment.withId(queryDocumentSnapshot.getId());
						chatMessages.add(comment);
						// Appending in descending order means higher indexes hold older comments.
						chatAdapter.notifyItemInserted(chatMessages.size() - 1);
						String source = queryDocumentSnapshot.getMetadata().hasPendingWrites() ? "Local" : "Server";
						Log.i("Chat", "Data fetched from " + source + "\n" + queryDocumentSnapshot.getData());
						// When the counter reaches size - 1 (the tenth of ten documents),
						// initialLoad is cleared and the listener starts adding new comments.
						if (counter++ == task.getResult().size() - 1) {
							initialLoad = false;
						}
					}
					noCommentText.setVisibility(View.GONE);
				}
			} else {
				// A failed fetch also ends the initial load, so the listener shows new comments.
				initialLoad = false;
			}
		});
		// Firestore reports every existing document as ADDED in a listener's first snapshot.
		// firstListenerSnapshot keeps those out, whether they come before or after the paged
		// fetch, and initialLoad keeps out any others while that fetch fills the list.
		firstListenerSnapshot = true;
		// Watches the whole comments collection, with no order or limit, for live changes.
		chatListener = firestore.collection(getString(R.string.Channels)).document(currentTitle)
				.collection(getString(R.string.comments))
				.addSnapshotListener((snapshots, e) -> {
					if (e != null) {
						Log.w("Chat", "ERROR : ", e);
					}
					if (snapshots != null) {
						for (DocumentChange dc : snapshots.getDocumentChanges()) {
							switch (dc.getType()) {
								case ADDED:
									// Skips additions while the first page is loading, every
									// addition in the first snapshot (already covered by the paged
									// fetch), and snapshots that still carry unconfirmed local
									// writes.
									if (initialLoad || firstListenerSnapshot || snapshots.getMetadata().hasPendingWrites()) {
										continue;
									}
									final Chat comment = dc.getDocument().toObject(Chat.class).withId(dc.getDocument().getId());
									// A live comment goes to index 0, the bottom of the reversed
									// list, and the view scrolls to it.
									chatMessages.add(0, comment);
									chatAdapter.notifyItemInserted(0);
									liveChatRecycler.smoothScrollToPosition(0);
									if (noCommentText.getVisibility() == View.VISIBLE) {
										noCommentText.setVisibility(View.GONE);
									}
									break;
								case MODIFIED:
									// Edits are matched by document ID with a linear scan; changes
									// to comments not yet loaded are ignored.
									for (int i1 = 0; i1 < chatMessages.size(); i1++) {
										if (dc.getDocument().getId().equals(chatMessages.get(i1).DocumentID)) {
											final Chat modifiedComment = dc.getDocument().toObject(Chat.class).withId(dc.getDocument().getId());
											chatMessages.set(i1, modifiedComment);
											chatAdapter.notifyItemChanged(i1);
											Log.i("Chat", "Updated Post: " + chatMessages.get(i1).getDescription());
											break;
										}
									}
									break;
								case REMOVED:
									for (int i1 = 0; i1 < chatMessages.size(); i1++) {
										if (dc.getDocument().getId().equals(chatMessages.get(i1).DocumentID)) {
											Log.i("Chat", "Removed Post: " + chatMessages.get(i1).getDescription());
											chatMessages.remove(i1);
											chatAdapter.notifyItemRemoved(i1);
											// Rebinding the rows after the removed one updates any
											// binding that depends on position.
											chatAdapter.notifyItemRangeChanged(i1, chatMessages.size());
											break;
										}
									}
									break;
							}
						}
					}
					// Cleared only after the first snapshot's changes have all been handled, so
					// none of them slips through.
					firstListenerSnapshot = false;
				});
	}

	/**
	 * Fetches the five comments older than the cursor and appends them. Example: with the cursor
	 * at 91, the page holds 90 to 86 and the cursor moves to 86.
	 */
	private void loadOlderComments() {
		if (lastVisibleComment == null) {
			return;
		}
		commentQuery = firestore.collection(getString(R.string.Channels)).document(currentTitle)
				.collection(getString(R.string.comments))
				.orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
				.startAfter(lastVisibleComment)
				.limit(5);
		// Only the reply to the last query counts, so repeated scroll events or a channel switch
		// add no page twice or to the wrong thread.
		final Query query = commentQuery;
		commentQuery.get().addOnCompleteListener(task -> {
			if (query != commentQuery) {
				return;
			}
			if (!task.isSuccessful()) {
				if (!isDestroyed()) {
					Toast.makeText(FullScreenPlayer.this, "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
				}
			} else {
				// An empty page leaves the cursor in place, so later scrolls repeat the same
				// query.
				if (task.getResult() != null && !task.getResult().isEmpty()) {
					lastVisibleComment = (QueryDocumentSnapshot) task.getResult().getDocuments().get(task.getResult().size() - 1);
					for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
						Chat comment = queryDocumentSnapshot.toObject(Chat.class);
						if (comment == null) {
							continue;
						}
						comment.withId(queryDocumentSnapshot.getId());
						chatMessages.add(comment);
						chatAdapter.notifyItemInserted(chatMessages.size() - 1);
						Log.i("Chat", "Data fetched from " + (queryDocumentSnapshot.getMetadata().hasPendingWrites() ? "Local" : "Server") + "\n" + queryDocumentSnapshot.getData());
					}
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (channelRecycler.getVisibility() == View.VISIBLE) {
			channelRecycler.setVisibility(View.GONE);
			showChannelButton.setImageDrawable(getDrawable(R.drawable.ic_arrow_up));
		} else if (commentLayout.getVisibility() == View.VISIBLE) {
			sideBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			commentLayout.setVisibility(View.GONE);
			showCommentsButton.setImageDrawable(getDrawable(R.drawable.ic_arrow_left));
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		if (hlsPlayer != null) {
			hlsPlayer.release();
		}
		if (webView != null) {
			webView.destroy();
		}
		if (chatListener != null) {
			chatListener.remove();
		}
		if (liveChatRecycler != null) {
			liveChatRecycler.setAdapter(null);
		}
		if (liveChatLayoutManager != null) {
			liveChatLayoutManager.setRecycleChildrenOnDetach(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (hlsPlayer != null) {
			hlsPlayer.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (hlsPlayer != null) {
			hlsPlayer.resume();
		}
		if (webView != null) {
			webView.onResume();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and unregistered only in onDestroy, so channel events still arrive
		// while the activity is stopped.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		if (hlsPlayer != null) {
			hlsPlayer.start();
		}
		if (webView != null) {
			webView.onResume();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop Player
		if (hlsPlayer != null) {
			hlsPlayer.stop();
		}
		// Stop WebView Player
		if (webView != null) {
			webView.onPause();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(LastSelectedChannel channel) {
		initialLoad = true;
		if (isDestroyed()) {
			return;
		}
		showChannelButton.performClick();
		loadChannel(channel.index);
	}

	/**
	 * Refuses every in-page navigation by returning true; errors are only passed to the default
	 * handler.
	 */
	private static class BlockingWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return true;
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
		}
	}
}
