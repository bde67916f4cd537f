/*
 * Activity that loads the URL from the "url" extra into a WebView with JavaScript enabled.
 */
package com.torbelor.presentation;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Shows the web page passed in the "url" extra; links open in the same WebView
public class WebActivity extends Activity {
    private final String LOG_TAG = getClass().getSimpleName();
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // Stays "" when the intent has no extras or no "url" extra.
        String url = "";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getString("url") != null) {
            url = bundle.getString("url");
        }
        Log.d(LOG_TAG, "url: " + url);

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A WebViewClient keeps followed links in this view instead of handing them to another
        // app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
