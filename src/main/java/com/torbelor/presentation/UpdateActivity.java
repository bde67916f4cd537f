/*
 * Activity that shows an indeterminate progress screen and starts UpdateCheckService. It waits for
 * the service's completion broadcast and then moves on. The receiver is registered before the
 * service starts, and a flag makes sure it is unregistered only once, whether completion or
 * onDestroy comes first. goOn picks the next screen from the activityToGoTo extra and finishes
 * this one.
 */
package com.torbelor.presentation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

/*
 * Runs the full content sync (UpdateCheckService with no extras) behind a progress screen,
 * then goes on to the screen named by "activityToGoTo" ("training" / "presentation") or to the home screen.
 */
public class UpdateActivity extends Activity {
    private final String LOG_TAG = getClass().getSimpleName();
    private ProgressBar progressBar1;
    private TextView loadingMsg;
    /**
     * Tracks registration, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    private BroadcastReceiver mUpdateCompleteBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "update complete");
            // Unregisters first, so the onDestroy that follows finish() finds the flag already
            // cleared.
            unregisterUpdateReceiver();
            goOn();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar1.setIndeterminate(true);
        loadingMsg = (TextView) findViewById(R.id.LoadingMsg);
        loadingMsg.setText(R.string.title_activity_update);

        // Registered before startService so that a fast completion broadcast cannot arrive
        // unheard.
        registerReceiver(mUpdateCompleteBroadcastReceiver,
                new IntentFilter(UpdateCheckService.ACTION_LIBRARY_UPDATE_COMPLETE));
        receiverRegistered = true;

        startService(new Intent(this, UpdateCheckService.class));
    }

    @Override
    protected void onDestroy() {
        unregisterUpdateReceiver();
        super.onDestroy();
    }

    private void unregisterUpdateReceiver() {
        if (receiverRegistered) {
            // The flag is cleared first, so a second call does nothing.
            receiverRegistered = false;
            unregisterReceiver(mUpdateCompleteBroadcastReceiver);
        }
    }

    private void goOn() {
        String activityToGoTo = getIntent().getStringExtra("activityToGoTo");
        Intent intent;
        if ("training".equals(activityToGoTo)) {
            // TrainingMainActivity is still below this screen: bring up a fresh one in its place
            intent = new Intent(this, TrainingMainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP clears the activities above the existing
            // TrainingMainActivity in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if ("presentation".equals(activityToGoTo)) {
            intent = new Intent(this, FlipChartActivity.class);
        } else {
            // A string resource compared ignoring case, so "TRUE" also selects the custom home
            // screen.
            if (getString(R.string.use_custom_home).equalsIgnoreCase("true")) {
                intent = new Intent(this, CustomHomeActivity.class);
            } else {
                intent = new Intent(this, HomeActivity.class);
            }
            // Carries the login marker on, but only on the home-screen path.
            if ("login_completed".equals(getIntent().getStringExtra("login_completed"))) {
                intent.putExtra("update_completed_from_login", "update_completed_from_login");
            }
        }
        Log.d(LOG_TAG, "going on to " + intent.getComponent().getClassName());
        startActivity(intent);
        // Finishing keeps Back from returning to the progress screen.
        finish();
    }
}
