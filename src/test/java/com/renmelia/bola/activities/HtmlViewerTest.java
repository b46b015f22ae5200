/*
 * Checks that HtmlViewer loads the HTML from the EXTRA_TABLE_HTML extra into its WebView as
 * text/html, that it finishes when the extra is missing, and that the home button ends the
 * activity.
 */
package com.renmelia.bola.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.renmelia.bola.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HtmlViewerTest {

    private HtmlViewer start(Intent intent) {
        return Robolectric.buildActivity(HtmlViewer.class, intent).setup().get();
    }

    @Test
    public void showsTheGivenHtml() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlViewer.class)
                .putExtra("EXTRA_TABLE_HTML", "<p>Match report: 100% #1 café</p>");
        HtmlViewer viewer = start(intent);
        WebView webView = viewer.findViewById(R.id.webView);
        assertEquals("<p>Match report: 100% #1 café</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertEquals("text/html", shadowOf(webView).getLastLoadDataWithBaseURL().mimeType);
    }

    @Test
    public void finishesWithoutExtras() {
        // Same intent but without EXTRA_TABLE_HTML, so the activity ends during setup.
        assertTrue(start(new Intent(RuntimeEnvironment.getApplication(), HtmlViewer.class)).isFinishing());
    }

    @Test
    public void homeGoesBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlViewer.class)
                .putExtra("EXTRA_TABLE_HTML", "<p>x</p>");
        HtmlViewer viewer = start(intent);
        // Calls the handler directly with the Up button's id, as a tap on the action bar arrow
        // would.
        viewer.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(viewer.isFinishing());
    }
}
