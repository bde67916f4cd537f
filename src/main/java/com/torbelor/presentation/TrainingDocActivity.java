/*
 * Activity that loads a document URL in a WebView with JavaScript on. When the URL is null or
 * empty, it shows the given error message as HTML instead. Callers build the launch intent with
 * createArgs.
 */
package com.torbelor.presentation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Opens a training document by its URL in a WebView ("Open Via Web" of MyDownloadManager)
public class TrainingDocActivity extends Activity {
    private final String LOG_TAG = getClass().getSimpleName();
    private static final String ARG_URL = "url";
    private static final String ARG_ERROR_MESSAGE = "errorMessage";
    private WebView wvDoc;

    /**
     * Writes both extras into the caller's intent and returns that same intent.
     */
    public static Intent createArgs(Intent intent, String url, String errorMessage) {
        intent.putExtra(ARG_URL, url);
        intent.putExtra(ARG_ERROR_MESSAGE, errorMessage);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_doc);

        String url = getIntent().getStringExtra(ARG_URL);
        String errorMessage = getIntent().getStringExtra(ARG_ERROR_MESSAGE);
        Log.d(LOG_TAG, "document url: " + url);

        wvDoc = (WebView) findViewById(R.id.wvDoc);
        wvDoc.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps link navigation inside this WebView.
        wvDoc.setWebViewClient(new WebViewClient());
        // Both a null and an empty URL fall through to the error message.
        if (url != null && url.length() > 0) {
            wvDoc.loadUrl(url);
        } else {
            wvDoc.loadDataWithBaseURL("", errorMessage, "text/html", "UTF-8", "");
        }
    }
}
