/*
 * Shows the live-score page from CampaignModel.getLiveScore() in a WebView with JavaScript on,
 * inside a swipe-to-refresh layout. Swiping reloads the page. Each finished load stops the spinner
 * and, when ads are enabled and targeted, shows a random banner from CampaignModel's banner JSON
 * that opens its redirect link on tap. Failed main-frame loads and HTTP errors reload the same URL
 * with the spinner on. A released Back key on the focused view triggers the activity's back
 * navigation.
 */
package com.renmelia.bola.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.renmelia.bola.R;
import com.renmelia.bola.models.CampaignModel;
import com.renmelia.bola.utils.GlideApp;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveScoreFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_score, container, false);
        final WebView webView = view.findViewById(R.id.webView);
        final AppCompatImageView bannerImage = view.findViewById(R.id.bannerMain);
        final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swiper);
        // A swipe makes the banner view visible again before the page reloads.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(true);
            bannerImage.setVisibility(View.VISIBLE);
            // Each swipe reloads the full live-score URL, not the page currently shown.
            webView.loadUrl(CampaignModel.getLiveScore());
        });
        // JavaScript is on so the page's scripts can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            // A load error of the page itself reloads the full URL and keeps the spinner on; a
            // failed sub-resource is left alone. There is no retry count, so reloads repeat for as
            // long as the page fails.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (!request.isForMainFrame()) return;
                swipeRefreshLayout.setRefreshing(true);
                webView.loadUrl(CampaignModel.getLiveScore());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The spinner stops whenever any page load finishes.
                swipeRefreshLayout.setRefreshing(false);
                // No banner is shown once the fragment is gone or being removed, or while ads are
                // off or not targeted.
                if (getContext() == null || isDetached() || isRemoving() || !CampaignModel.isFetchAds() || !CampaignModel.isTARGET())
                    return;
                try {
                    final JSONArray jsonArray = new JSONArray(CampaignModel.getBANNERS());
                    if (jsonArray.length() == 0) return;
                    // A random index from 0 to length - 1 picks one banner; an empty array returns
                    // before this line.
                    final JSONObject jsonObject = jsonArray.getJSONObject(new Random().nextInt(jsonArray.length()));
                    final String imageUrl = jsonObject.getString("url");
                    final String redirect = jsonObject.getString("redirect");
                    if (getContext() == null || isDetached() || isRemoving()) return;
                    // Glide is bound to the context here and shows the app logo until the image
                    // loads.
                    GlideApp.with(getContext()).load(imageUrl).placeholder(R.drawable.app_logo).diskCacheStrategy(DiskCacheStrategy.DATA).into(bannerImage);
                    bannerImage.setVisibility(View.VISIBLE);
                    bannerImage.setOnClickListener(v -> {
                        try {
                            // Opening the redirect can fail, for example with no app to handle the
                            // link; the catch turns that into a toast.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
                        } catch (Exception e) {
                            if (!isDetached() && getContext() != null)
                                Toast.makeText(getContext(), "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (JSONException e) {
                    // Malformed banner JSON or a missing key shows no new banner; the page itself
                    // stays loaded.
                    e.printStackTrace();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // An HTTP error status on the page itself, such as 404 or 500, reloads like a load
                // error; errors on sub-resources are ignored.
                if (!request.isForMainFrame()) return;
                swipeRefreshLayout.setRefreshing(true);
                webView.loadUrl(CampaignModel.getLiveScore());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                swipeRefreshLayout.setRefreshing(true);
                webView.loadUrl(CampaignModel.getLiveScore());
            }
        });
        // The first load starts with the spinner already on; onPageFinished turns it off.
        swipeRefreshLayout.setRefreshing(true);
        webView.loadUrl(CampaignModel.getLiveScore());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null)
            return;
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // Only the key-up of Back navigates, so one press goes back once; other keys pass on.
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
