/*
 * Keeps the process-wide Application state: a static handle to itself and its context, a
 * first-session flag read once from preferences, and a Volley request queue whose requests share
 * one tag. Registered as its own activity lifecycle listener, it remembers the current activity
 * and its class name. On resume, unless the custom-home resource is "true", it calls the server's
 * checkUser at most once per 12 hours. The reply arrives in success(); a "not_found" or "inactive"
 * status clears the stored user and sends the user to LoginActivity. A pair of timer methods sets
 * wasInBackground once 2000 ms pass without a stop call.
 */
package com.torbelor.presentation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torbelor.utils.CommonAPI;
import com.torbelor.utils.InstallationIdentifier;
import com.torbelor.webservice.ServerInterface;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;

/**
 * Implementing Retrofit's Callback lets userCheck pass this object to checkUser, so the server
 * reply arrives in success() or failure() below.
 */
public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks, Callback<JSONObject>{


    /**
     * Set in onCreate; getAppContext returns null before then.
     */
    private static Context app_context = null;
    /**
     * Assigned in onCreate, so getBaseApplication returns null until the Application has been
     * created.
     */
    public static BaseApplication base_application_instance = null;
    /**
     * Static, so it is read from preferences once per process; hasFirstSessionBeenChecked guards
     * the read.
     */
    public static boolean isFirstSession = false;
    private static boolean hasFirstSessionBeenChecked = false;

    private String LOG_TAG = "BaseApplication";
    private RequestQueue mRequestQueue;

    // retrofit related stuff
    private RestAdapter mRestAdapter = null;

    private Boolean mIsPhone = false;

    /**
     * Last activity reported by the lifecycle callbacks; success() uses it to start LoginActivity
     * and then finishes it.
     */
    Activity activity;

    //cal used for determining when to check for updates for retrofit/server
    Calendar cal;

    // use to flag refresh download process
    private boolean isRefreshingTraining;

    // shared prefs
    SharedPreferences prefs;

    /**
     * Set to true on the timer's own thread after MAX_ACTIVITY_TRANSITION_TIME_MS, and reset to
     * false by stopActivityTransitionTimer.
     */
    public boolean wasInBackground;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    /**
     * Local class name of the tracked activity; success() checks it so the login screen is not
     * launched over UpdateActivity or LoginActivity.
     */
    String activityName = "";

    public static BaseApplication getBaseApplication() {
        return base_application_instance;
    }

    @Override
    public void onCreate() {
        /**
         * Create BaseApplication object and set it as the instance.
         */
        super.onCreate();
        app_context = getApplicationContext();
        base_application_instance = this;

        // Figure out if it's a tablet or a phone
        mIsPhone = (!CommonAPI.isTablet(app_context));

        // Must come after the instance is assigned above, otherwise getBaseApplication would hand
        // null to the registration.
        registerActivityLifecycleCallbacks(BaseApplication.getBaseApplication());

        prefs = getSharedPreferences("com.torbelor.app", MODE_PRIVATE);

        // Instantiate the RequestQueue.
        mRequestQueue = Volley.newRequestQueue(getApplicationContext());

        // lets you know if this is the first session when first instantiated
        if (!hasFirstSessionBeenChecked) {
            // Defaults to true when the key was never written; it is then stored as false, so the
            // next process start reads false.
            isFirstSession = prefs.getBoolean("isFirstSession", true);
            if (isFirstSession) {
                prefs.edit().putBoolean("isFirstSession", false).apply();
            }
            hasFirstSessionBeenChecked = true;
        }

        try
        {
            // Forces the AsyncTask class to load and initialise here, on the thread running
            // onCreate; failures are only printed.
            Class.forName("android.os.AsyncTask");
        }
        catch(ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(LinkageError l)
        {
            l.printStackTrace();
        }
    }

    /**
     * Gets the application context.
     *
     */
    public static Context getAppContext() {
        return app_context;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Created, started, paused and resumed always overwrite the tracked activity.
        activityName = activity.getLocalClassName();
        this.activity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Stopped, destroyed and save-state events only update when nothing is tracked or it is
        // the same activity. When A opens B, B resumes before A stops, so A's stop leaves B
        // tracked.
        if (this.activity != null && this.activity != activity) return;
        activityName = activity.getLocalClassName();
        this.activity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        activityName = activity.getLocalClassName();
        this.activity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activityName = activity.getLocalClassName();
        this.activity = activity;

        // don't run this for a custom home app... they won't be checking for updates and so shouldn't check user validity
        if (!getString(R.string.use_custom_home).equalsIgnoreCase("true")) {
            // Milliseconds of the last check; 0 means no check has ever run.
            long timeSinceLastUserCheck = prefs.getLong("com.torbelor.app.datetime", 0);

            cal = Calendar.getInstance();
            long currentTime = cal.getTimeInMillis();

            // Example: stored 1,000,000 and now 43,300,000 gives a difference of 42,300,000, which
            // is not above 43,200,000, so no check. The time is written right after the
            // asynchronous call starts, so even a failed request waits another 12 hours.
            if (timeSinceLastUserCheck == 0) {
                userCheck();
                prefs.edit().putLong("com.torbelor.app.datetime", currentTime).apply();
            } else if (currentTime - timeSinceLastUserCheck > 43200000) {
                // is it time to check again? 43200000 == 12 hours
                userCheck();
                prefs.edit().putLong("com.torbelor.app.datetime", currentTime).apply();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (this.activity != null && this.activity != activity) return;
        activityName = activity.getLocalClassName();
        this.activity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityName = activity.getLocalClassName();
        this.activity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (this.activity != null && this.activity != activity) return;
        activityName = activity.getLocalClassName();
        this.activity = activity;
    }

    public void userCheck() {
        // Build retrofit
        Gson gson = new GsonBuilder()
                .create();
        // A fresh RestAdapter is built on every check.
        mRestAdapter = new RestAdapter.Builder()
                .setServer(getResources().getString(R.string.base_url))
                .setConverter(new GsonConverter(gson))
                .setDebug(true)
                .build();

        ServerInterface si = mRestAdapter.create(ServerInterface.class);

        // Spaces are removed, so "My App" is sent as "MyApp".
        String app = getResources().getString(R.string.app_name).replace(" ", "");
        String versionNumber = "";
        try {
            // versionNumber stays "" when the package lookup fails.
            versionNumber = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // USER_ID lives in the default shared preferences, not in the "com.torbelor.app" file held
        // in prefs; -1 means no stored user and no request.
        Integer userID = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getInt("USER_ID", -1);

        if (userID != -1) {
            Log.d("retrofit", "retrofit data to call si.checkUser: " + userID.toString() + ", " + "Android" + ", " + app + ", " + versionNumber + ", " + this);
            // Asynchronous; the reply is delivered to this object's success or failure.
            si.checkUser(userID.toString(), "Android", app, InstallationIdentifier.id(app_context), Build.VERSION.RELEASE, versionNumber, "3",this);
        }
    }

    @Override
    public void failure(RetrofitError exception) {
        // Failures are only logged; the next attempt waits for the 12-hour window.
        Log.e(getClass().getSimpleName(), "Exception from Retrofit: ", exception);
    }

    @Override
    public void success(JSONObject json, Response response) {
        // Reads the raw body bytes instead of the converted json parameter, and assumes the body
        // is a TypedByteArray.
        TypedByteArray typedBytes = (TypedByteArray) response.getBody();
        byte[] bytes = typedBytes.getBytes();

        String decoded_response = "";
        try {
            // If decoding fails the string stays empty, the JSON parse below fails and
            // response_json stays null.
            decoded_response = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // create JSONObject from string response
        JSONObject response_json = null;
        try {
            response_json = new JSONObject(decoded_response);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Launch the Login launcher activity IF IT WASN'T ALREADY LAUNCHED
        String user_status = "";
        if (response_json != null) {
            try {
                // Expects a body shaped like {"results":{"status":...}}; a missing key leaves
                // user_status as "".
                user_status = (String) response_json.getJSONObject("results").get("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Substring match, so any status containing either word triggers logout; an empty status
        // does nothing.
        if (user_status.contains("not_found") || user_status.contains("inactive")) {
            if (!activityName.contains("UpdateActivity") && !activityName.contains("LoginActivity")) {
                Log.d(LOG_TAG, "USER EXPIRED - LOGOUT VIA ACTIVITY: " + activityName);
                Intent i;
                // Shadows the prefs field: this is the default preferences file, where USER_ID is
                // stored.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                // Clear the settings USER_ID and reset the time of check so it will re-check display status
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("USER_ID");
                // Resetting this time to 0 makes the next update check run at once; both edits are
                // saved together.
                editor.putLong("LAST_TIME_UPDATE_CHECK_SERVICE_HAPPENED", 0).apply();
                editor.commit();

                // Relies on a lifecycle callback having already set activity.
                i = new Intent(activity.getBaseContext(), LoginActivity.class);
                // Needed because startActivity is called on the Application context rather than on
                // an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (i != null) {
                    startActivity(i);
                    // Finishes the tracked activity so Back does not return to it.
                    activity.finish();
                }
            }
        }

    }

    /**
     * Plain process-wide flag; this class only stores it.
     */
    public boolean isRefreshingTraining() {
        return isRefreshingTraining;
    }
    public void setIsRefreshingTraining(boolean refresh) {
        isRefreshingTraining = refresh;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * Tagging every request with LOG_TAG lets cancel() drop all requests added this way.
     */
    public <T> void add(Request<T> req) {
        req.setTag(LOG_TAG);
        getRequestQueue().add(req);
    }

    public void cancel() {
        mRequestQueue.cancelAll(LOG_TAG);
    }

    /**
     * Unless stopActivityTransitionTimer runs within 2000 ms, the timer thread marks the app as
     * having been in the background.
     */
    public void startActivityTransitionTimer() {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                BaseApplication.this.wasInBackground = true;
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Null checks allow a call before any start; the flag is cleared whether or not the task had
     * fired.
     */
    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        this.wasInBackground = false;
    }
}
