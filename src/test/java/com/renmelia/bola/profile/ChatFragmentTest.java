/*
 * Tests the live chat tab (tab 2), whose fragment puts a WebView into the embedded_chat_window
 * container and loads a chat URL. The URL carries the license from CampaignModel and, when someone
 * is signed in, the user's name and email. The tests also cover the page's file chooser through
 * the activity result, and the page's ChatWindow script bridge, whose hideChatWindow ends the
 * activity.
 */
package com.renmelia.bola.profile;

import static com.renmelia.bola.FragmentHost.host;
import static com.renmelia.bola.FragmentHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.renmelia.bola.R;
import com.renmelia.bola.models.CampaignModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {
    private ChatFragment fragment;
    private WebView webView;

    @Before
    public void setUp() {
        // Every test uses this license, so the license parameter can be checked against it;
        // signing out makes the signed-out case the default.
        CampaignModel.setLiveChat("4711");
        FirebaseAuth.getInstance().signOut();
    }

    private void open() {
        fragment = host(2);
        // The WebView is made at run time and added as the container's first child, so it is found
        // by position rather than by id.
        webView = (WebView) ((ViewGroup) fragment.requireView().findViewById(R.id.embedded_chat_window)).getChildAt(0);
    }

    private Uri loadedUrl() {
        return Uri.parse(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void opensTheChatForTheSignedInUser() throws Exception {
        Intent account = new Intent().putExtra("email", "ana@example.com").putExtra("givenName", "Ana").putExtra("familyName", "Silva");
        // The Google account is built from the intent's extras, so the name and email that the
        // fragment reads are known here.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(GoogleSignIn.getSignedInAccountFromIntent(account).getResult().getIdToken(), null));
        open();
        Uri url = loadedUrl();
        assertEquals("4711", url.getQueryParameter("license"));
        assertEquals("0", url.getQueryParameter("group"));
        // The name parameter is the given name and the family name joined with a single space.
        assertEquals("Ana Silva", url.getQueryParameter("name"));
        assertEquals("ana@example.com", url.getQueryParameter("email"));
        assertEquals("Bola (Mobile App)", url.getQueryParameter("referrer"));
    }

    @Test
    public void opensWithoutNameAndEmailWhenNobodyIsSignedIn() {
        open();
        assertEquals("4711", loadedUrl().getQueryParameter("license"));
        // Without a user the parameters are left out of the URL entirely, not sent empty.
        assertNull(loadedUrl().getQueryParameter("name"));
        assertNull(loadedUrl().getQueryParameter("email"));
    }

    @Test
    public void pickedFileReachesThePage() {
        open();
        // An array of one element so the lambda can store the callback's value.
        Uri[][] received = new Uri[1][];
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> received[0] = value, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // The fragment starts whatever intent the params create, which lets the test check the
            // started intent's action.
            @Override public Intent createIntent() { return picker; }
        });
        ShadowActivity.IntentForResult started = shadowOf(fragment.requireActivity()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());

        Uri picked = Uri.parse("file:///tmp/photo.png");
        // The mask keeps the low 16 bits of the code the activity saw, which is the part the
        // fragment supplied; the fragment's handler is called directly with it and must pass the
        // picked Uri to the page's callback.
        fragment.onActivityResult(started.requestCode & 0xffff, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);
    }

    @Test
    public void hidingTheWindowGoesBack() throws Exception {
        open();
        assertFalse(fragment.requireActivity().isFinishing());
        // The bridge's class is not visible to the test, so its method is found and called by
        // reflection, with access allowed explicitly.
        Object bridge = shadowOf(webView).getJavascriptInterface("ChatWindow");
        Method hide = bridge.getClass().getMethod("hideChatWindow");
        hide.setAccessible(true);
        hide.invoke(bridge);
        // The finish only takes effect after the main looper runs, hence the idle.
        idle();
        assertTrue(fragment.requireActivity().isFinishing());
    }
}
