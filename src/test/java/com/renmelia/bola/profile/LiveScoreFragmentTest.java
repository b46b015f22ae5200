/*
 * Checks that the live-score fragment loads CampaignModel's page into its WebView with the spinner
 * on, and reloads it on pull-to-refresh and on main-frame errors but not on subresource errors. It
 * also checks that a finished page stops the spinner and shows a banner only when ads, banners and
 * target are all set. Tests fire the WebViewClient callbacks by hand through the Robolectric
 * shadow.
 */
package com.renmelia.bola.profile;

import static com.renmelia.bola.FragmentHost.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renmelia.bola.R;
import com.renmelia.bola.models.CampaignModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class LiveScoreFragmentTest {
    private static final String PAGE = "http://localhost:1/livescore.html";
    private View view;
    private WebView webView;
    private SwipeRefreshLayout swiper;

    @Before
    public void setUp() {
        // These statics are set before host(1) builds the view, since the first test expects PAGE
        // loaded at creation; they are set again for every test because tests change them.
        CampaignModel.setLiveScore(PAGE);
        CampaignModel.setBANNERS("[{\"url\":\"http://localhost:1/banner.png\",\"redirect\":\"http://localhost:1/\"}]");
        CampaignModel.setFetchAds(true);
        CampaignModel.setTARGET(true);
        view = host(1).requireView();
        webView = view.findViewById(R.id.webView);
        swiper = view.findViewById(R.id.swiper);
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void loadsTheLiveScorePageAndReloadsOnRefreshAndErrors() {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(swiper.isRefreshing());

        // Blanking the last URL first makes a later reload show up as PAGE again.
        webView.loadUrl("about:blank");
        // mListener is SwipeRefreshLayout's private listener field; calling it runs the fragment's
        // refresh handler without a swipe gesture.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(swiper, "mListener");
        refresh.onRefresh();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        client().onPageFinished(webView, PAGE);
        webView.loadUrl("about:blank");
        // The four-argument overload stands for a main-frame failure: it must reload PAGE and turn
        // the spinner back on.
        client().onReceivedError(webView, -2, "offline", PAGE);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(swiper.isRefreshing());

        client().onPageFinished(webView, PAGE);
        webView.loadUrl("about:blank");
        // Every method of this request answers false, so isForMainFrame() is false; errors for
        // such a subresource must neither reload nor restart the spinner, even with a null error
        // or response.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false);
        client().onReceivedError(webView, image, null);
        client().onReceivedHttpError(webView, image, null);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertFalse(swiper.isRefreshing());
    }

    @Test
    public void finishedPageStopsTheSpinnerAndShowsABanner() {
        client().onPageFinished(webView, PAGE);
        assertFalse(swiper.isRefreshing());
        assertEquals(View.VISIBLE, view.findViewById(R.id.bannerMain).getVisibility());
    }

    @Test
    public void noBannerUnlessAdsAndTarget() {
        // Ads off, then ads on with an empty list, then also target off: each finished page must
        // stop the spinner yet leave the banner GONE.
        CampaignModel.setFetchAds(false);
        client().onPageFinished(webView, PAGE);
        CampaignModel.setFetchAds(true);
        CampaignModel.setBANNERS("[]");
        client().onPageFinished(webView, PAGE);
        CampaignModel.setTARGET(false);
        client().onPageFinished(webView, PAGE);
        assertFalse(swiper.isRefreshing());
        assertEquals(View.GONE, view.findViewById(R.id.bannerMain).getVisibility());
    }
}
