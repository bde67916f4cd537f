// Stand-in for Google Play services' GCM client (com.google.android.gms.gcm.GoogleCloudMessaging), which
// can't be had. It reads the message type a delivered GCM intent carries.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    /**
     * Ignores the context, which the real client keeps.
     */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    // The "message_type" extra of the delivered intent; a plain message carries none and is "gcm".
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : "gcm";
    }
}
