// Stand-in for Pushwoosh's com.arellomobile.android.push.BasePushMessageReceiver (the served Pushwoosh
// moved to other packages). A received push message broadcast is handed to onMessageReceive.
package com.arellomobile.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BasePushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        onMessageReceive(intent);
    }

    protected abstract void onMessageReceive(Intent intent);
}
