package com.calravik.retail.android;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the landing page of an opened landing-page notification; the page URL is the intent's
 * data.
 */
public class LandingPageActivity extends Activity {

    /**
     * The page URL comes from the intent, so nothing is shown without one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // A missing URL closes the activity at once instead of showing an empty page.
        if (uri == null) {
            finish();
            return;
        }
        WebView webView = new WebView(this);
        // Setting a plain WebViewClient makes links open inside this WebView rather than in a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(uri.toString());
    }
}
