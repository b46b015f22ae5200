/*
 * Swaps the page layout for WebView's full-screen video view and back again. onShowCustomView
 * hides the normal layout, adds the given view to videoLayout and keeps its callback.
 * onHideCustomView undoes these steps and answers the callback. The listener, if one is set, hears
 * true on entering full screen and false on leaving it.
 */
package com.renmelia.bola.utils;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's full-screen video in videoLayout, hiding nonVideoLayout, and back again; the
 * listener hears each switch. loadingView shows while the video loads.
 */
public class FullscreenChromeClient extends WebChromeClient {
    public interface FullscreenToggleListener {
        void onToggle(boolean fullscreen);
    }

    private final View nonVideoLayout, loadingView;
    private final ViewGroup videoLayout;
    private View videoView;
    private CustomViewCallback videoViewCallback;
    private FullscreenToggleListener listener;

    public FullscreenChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    public void setFullscreenToggleListener(FullscreenToggleListener listener) {
        this.listener = listener;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        videoView = view;
        videoViewCallback = callback;
        // INVISIBLE rather than GONE keeps the normal layout's size and place while the video
        // plays.
        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (listener != null) listener.onToggle(true);
    }

    @Override
    public void onHideCustomView() {
        // With nothing shown, a hide is ignored; this also stops a second hide from answering the
        // callback twice.
        if (videoView == null) return;
        videoLayout.removeView(videoView);
        videoLayout.setVisibility(View.INVISIBLE);
        nonVideoLayout.setVisibility(View.VISIBLE);
        // Tells WebView that the custom view is gone, so the page can leave full screen.
        videoViewCallback.onCustomViewHidden();
        videoView = null;
        videoViewCallback = null;
        if (listener != null) listener.onToggle(false);
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView;
    }
}
