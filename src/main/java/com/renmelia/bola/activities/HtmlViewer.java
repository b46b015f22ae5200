/*
 * Shows an HTML string passed as the EXTRA_TABLE_HTML intent extra in a WebView, with an
 * action-bar up arrow that acts as back.
 */
package com.renmelia.bola.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.renmelia.bola.R;

public class HtmlViewer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_viewer);

        // Finishes when there are no extras or getSupportActionBar() returns null, since the calls below need both.
        if (getIntent().getExtras() == null || getSupportActionBar() == null) {
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        // Null when the key is absent.
        String tableText = getIntent().getExtras().getString("EXTRA_TABLE_HTML");
        WebView webView = findViewById(R.id.webView);

        // Null base and history URLs load the string with no origin.
        webView.loadDataWithBaseURL(null, tableText, "text/html", "UTF-8", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts as back; returning true for every item stops further menu handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
