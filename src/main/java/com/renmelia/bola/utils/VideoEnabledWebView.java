/*
 * A plain WebView subclass that only passes its constructor through, so it can be declared in
 * layout XML with attributes.
 */
package com.renmelia.bola.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The player's WebView, whose full-screen video FullscreenChromeClient shows.
 */
public class VideoEnabledWebView extends WebView {
    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
