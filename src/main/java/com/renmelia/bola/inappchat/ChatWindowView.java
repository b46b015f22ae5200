package com.renmelia.bola.inappchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.renmelia.bola.R;
import com.renmelia.bola.inappchat.models.ChatMessage;

import java.util.Map;

/**
 * The embedded chat window: a WebView on the chat page (base URL R.string.chat_window_url) opened
 * for a configuration. The page talks back through the JavaScript object "ChatWindow": it reports
 * new messages and asks to hide the window; its file choosers go through the listener.
 */
public class ChatWindowView extends FrameLayout {
    /**
     * Request code that onActivityResult matches; results carrying any other code are ignored.
     */
    private static final int REQUEST_CODE_FILE_PICKER = 21354;
    private final WebView webView;
    private ChatWindowConfiguration config;
    private ChatWindowEventsListener listener;
    /**
     * The page's open file request. It is held until a picker result, or a newer request, answers
     * it.
     */
    private ValueCallback<Uri[]> pendingFileChooser;

    public interface ChatWindowEventsListener {
        void onStartFilePickerActivity(Intent intent, int requestCode);

        void onNewMessage(ChatMessage message, boolean windowVisible);

        void onChatWindowVisibilityChanged(boolean visible);
    }

    public ChatWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // JavaScript must be on for the page to run and to reach the ChatWindow bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps the page's navigation inside this WebView instead of passing
        // links to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // An earlier request that is still waiting is answered with null, which cancels
                // it, so the page is not left waiting on it.
                if (pendingFileChooser != null) pendingFileChooser.onReceiveValue(null);
                pendingFileChooser = callback;
                if (listener != null) listener.onStartFilePickerActivity(params.createIntent(), REQUEST_CODE_FILE_PICKER);
                // Returning true tells WebView that the chooser is handled here. The stored
                // callback must then be answered, even if only with null.
                return true;
            }
        });
        // Page script reaches the PageBridge methods through the global object ChatWindow.
        webView.addJavascriptInterface(new PageBridge(), "ChatWindow");
    }

    public void setUpWindow(ChatWindowConfiguration config) {
        this.config = config;
    }

    public void setUpListener(ChatWindowEventsListener listener) {
        this.listener = listener;
    }

    /** Loads the chat page with the configuration as URL parameters; a null name or email is left out. */
    public void initialize() {
        // Uri.Builder encodes each value; for example, a name of A B is sent as name=A%20B.
        Uri.Builder url = Uri.parse(getContext().getString(R.string.chat_window_url)).buildUpon()
                .appendQueryParameter("license", config.licence)
                .appendQueryParameter("group", config.group);
        if (config.visitorName != null) url.appendQueryParameter("name", config.visitorName);
        if (config.visitorEmail != null) url.appendQueryParameter("email", config.visitorEmail);
        // Custom parameters come after the fixed ones. A key that repeats license or group adds a
        // second value instead of replacing the first.
        for (Map.Entry<String, String> param : config.customParams.entrySet())
            url.appendQueryParameter(param.getKey(), param.getValue());
        webView.loadUrl(url.build().toString());
    }

    public void showChatWindow() {
        // Showing does not reload anything; the page that initialize loaded stays as it was.
        setVisibility(VISIBLE);
        if (listener != null) listener.onChatWindowVisibilityChanged(true);
    }

    /** Hands a picked file back to the page's pending file chooser. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no pending request, for example one whose request was already answered, is
        // dropped.
        if (requestCode != REQUEST_CODE_FILE_PICKER || pendingFileChooser == null) return;
        // A cancelled result or one without data passes null, which tells the page that nothing
        // was picked.
        Uri picked = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        pendingFileChooser.onReceiveValue(picked == null ? null : new Uri[]{picked});
        // Cleared so that the callback is answered only once.
        pendingFileChooser = null;
    }

    /** Called by the page's JavaScript, off the main thread. */
    private class PageBridge {
        @JavascriptInterface
        public void newMessage(String author, String text, String time) {
            // Bridge calls arrive on a WebView thread, so the work is posted to the main thread
            // before it touches views or the listener.
            post(() -> {
                if (listener != null)
                    listener.onNewMessage(new ChatMessage(author, text, time), getVisibility() == VISIBLE);
            });
        }

        @JavascriptInterface
        public void hideChatWindow() {
            post(() -> {
                // GONE, so the hidden window takes no space in the layout.
                setVisibility(View.GONE);
                if (listener != null) listener.onChatWindowVisibilityChanged(false);
            });
        }
    }
}
