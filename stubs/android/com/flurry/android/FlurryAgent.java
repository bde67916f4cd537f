// Stand-in for Flurry's analytics SDK (com.flurry.android.FlurryAgent), which is not served in the form the
// app calls. Nothing leaves the machine: a session's start and end are only written to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String LOG_TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(LOG_TAG, "Session started: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.i(LOG_TAG, "Session ended: " + context.getClass().getSimpleName());
    }
}
