// Stand-in for Google's GCM client library (com.google.android.gcm.GCMRegistrar). Google's push service
// can't be had: register() gives this install a registration id of its own (random, made once) and keeps it
// in the app's preferences; getRegistrationId() returns "" until then, the id afterwards.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String LOG_TAG = "GCMRegistrar";
    private static final String PROPERTY_REG_ID = "GCMRegistrar_registration_id";

    private GCMRegistrar() {
    }

    // Any device can hold this install's own id: nothing to check.
    public static void checkDevice(Context context) {
    }

    // No Google receiver or permission is needed for this install's own id: nothing to check.
    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs.getString(PROPERTY_REG_ID, "").length() == 0) {
            String regId = UUID.randomUUID().toString();
            prefs.edit().putString(PROPERTY_REG_ID, regId).commit();
            Log.d(LOG_TAG, "Registered: " + regId);
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
