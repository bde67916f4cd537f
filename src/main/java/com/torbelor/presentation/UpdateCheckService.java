/*
 * Runs one background sync job per intent against the server's feed.php and sync_api.php
 * endpoints, stores parsed results through ORMLite DAOs and reports progress with broadcast
 * intents. onHandleIntent reads the intent's extras in a fixed priority order and picks one
 * branch: training library, one library category, banners, push registration, one presentation's
 * slides, flip chart categories, custom menu tables, or a full refresh that combines several of
 * these. Most network work is queued as Volley POST requests whose listeners parse straight into
 * the database. The slide check and the master-slide zip go through WebService, with this service
 * passed as its callback handler; response() dispatches those callback results by action string.
 * The static webRequest counter tracks pending menu-table requests, and broadcastDone sends
 * ACTION_LIBRARY_UPDATE_COMPLETE only when that counter is zero.
 */
package com.torbelor.presentation;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.torbelor.model.AppCodesPurchasedHandler;
import com.torbelor.model.AppCodesSharedHandler;
import com.torbelor.model.BannerHandler;
import com.torbelor.model.ButtonConfigurationsHandler;
import com.torbelor.model.CDTrainingHandler;
import com.torbelor.model.CampaignEmailsHandler;
import com.torbelor.model.CampaignGroupsHandler;
import com.torbelor.model.CampaignSentHandler;
import com.torbelor.model.CampaignsHandler;
import com.torbelor.model.ContactsHandler;
import com.torbelor.model.CustomURLsHandler;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.FCCategory;
import com.torbelor.model.FCCategoryHandler;
import com.torbelor.model.FCPresentationHandler;
import com.torbelor.model.HistoryHandler;
import com.torbelor.model.HomePageButtonsHandler;
import com.torbelor.model.HomePageRowsHandler;
import com.torbelor.model.LibrariesHandler;
import com.torbelor.model.LibraryGroupsHandler;
import com.torbelor.model.NoteHandler;
import com.torbelor.model.PresetsHandler;
import com.torbelor.model.SideMenuHandler;
import com.torbelor.model.SideMenuItemsHandler;
import com.torbelor.model.SlideHandler;
import com.torbelor.model.SocialMediaLinksHandler;
import com.torbelor.model.TrainingHandler;
import com.torbelor.webservice.WebService;
import com.torbelor.webservice.WebServiceCallbackHandler;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * IntentService handles its intents one at a time on a worker thread, but the Volley requests
 * queued here are asynchronous, so their listeners can run after onHandleIntent has returned.
 */
public class UpdateCheckService extends IntentService implements WebServiceCallbackHandler {

    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Sent by broadcastDone once no menu-table request is pending; the other ACTION_ strings mark
     * the end of individual jobs such as a training refresh, a category refresh or a zip download.
     */
    public static final String ACTION_LIBRARY_UPDATE_COMPLETE = "com.torbelor.presentation.action.UPDATE_COMPLETE";
    public static final String ACTION_FULL_LIBRARY_REFRESH_COMPLETE = "com.torbelor.presentation.action.FULL_LIBRARY_REFRESH_COMPLETE";
    public static final String ACTION_LIBRARY_CATEGORY_REFRESH_COMPLETE = "com.torbelor.presentation.action.LIBRARY_CATEGORY_REFRESH_COMPLETE";
    public static final String ACTION_FLIP_CHART_REFRESH_COMPLETE = "com.torbelor.presentation.action.FLIP_CHART_REFRESH_COMPLETE";
    /**
     * The string value differs from the constant's name (no underscore between CHART and ZIP), so
     * receivers must register using this constant rather than a retyped literal.
     */
    public static final String ACTION_FLIP_CHART_ZIP_DOWNLOAD_COMPLETE = "com.torbelor.presentation.action.FLIP_CHARTZIP_DOWNLOAD_COMPLETE";
    public static final String ACTION_GET_BANNERS_COMPLETE = "com.torbelor.presentation.action.GET_BANNERS_COMPLETE";
    /**
     * The value reads GET_PUSH_NOTIFICATIONS while the constant says REGISTER; receivers should
     * filter on the constant itself.
     */
    public static final String ACTION_REGISTER_PUSH_NOTIFICATIONS_COMPLETE = "com.torbelor.presentation.action.GET_PUSH_NOTIFICATIONS_COMPLETE";

    /**
     * Intent extra keys read by onHandleIntent. Several values do not match their constant names
     * (PARAM_BOOL_GET_BANNERS maps to "PARAM_BOOL_UPDATE_BANNERS",
     * PARAM_BOOL_REGISTER_PUSH_NOTIFICATIONS has no underscore in PUSHNOTIFICATIONS), so senders
     * must put extras with these constants.
     */
    public static final String PARAM_BOOL_UPDATE_LIBRARY_ONLY = "PARAM_BOOL_UPDATE_LIBRARY_ONLY";
    public static final String PARAM_BOOL_REGISTER_PUSH_NOTIFICATIONS = "PARAM_BOOL_REGISTER_PUSHNOTIFICATIONS";
    public static final String PARAM_BOOL_UPDATE_FLIP_CHARTS_ONLY = "PARAM_BOOL_UPDATE_FLIP_CHART_ONLY";
    public static final String PARAM_BOOL_GET_BANNERS = "PARAM_BOOL_UPDATE_BANNERS";
    /**
     * Integer extras use -1 as the absent value in onHandleIntent, so an id of -1 can never be
     * requested through them.
     */
    public static final String PARAM_INT_LIBRARY_CATEGORY_ID_TO_REFRESH = "PARAM_INT_LIBRARY_CATEGORY_ID_TO_REFRESH";
    public static final String PARAM_INT_PRESENTATION_ID_TO_DOWNLOAD = "PARAM_INT_PRESENTATION_ID_TO_DOWNLOAD";
    public static final String PARAM_BOOL_UPDATE_CUSTOM_MENUS = "PARAM_BOOL_UPDATE_CUSTOM_MENUS";
    /**
     * Presentation id taken from the current intent, -1 when absent; isSlideUpdateNeeded,
     * checkSlideUpdateNeeded, getAllSlides and downloadMasterSlides all read it to build
     * preference keys, request params and the zip URL.
     */
    private Integer mPresentationId;
    private Integer mLibraryCategoryId;
    /**
     * User id read from the USER_ID preference at the start of each intent, 0 when unset; only
     * registerPushNotifications uses it.
     */
    private Integer mUserId;
    private SlideHandler mSlideHandler = null;
    private TrainingHandler mTrainingHandler = null;
    private CDTrainingHandler mCDtrainingHandler = null;
    /**
     * Obtained lazily by getHelper and released in onDestroy; every DAO access in this class goes
     * through getHelper.
     */
    private DatabaseHelper mDbHelper = null;
    private FCCategoryHandler mCategoryHandler = null;
    private FCPresentationHandler mPresentationHandler = null;
    private BannerHandler mBannerHandler;
    /**
     * Preference key and server update string recorded by isSlideUpdateNeeded; they are written to
     * preferences only after the zip unpacks in response(), so a download or unpack failure leaves
     * the previously saved string in place.
     */
    private String mPendingUpdateKey;
    private String mPendingUpdateString;

    public static final String ACTION_CUSTOM_MENUS_DOWNLOADED = "com.torbelor.presentation.action.ACTION_CUSTOM_MENUS_DOWNLOADED";

    /**
     * Number of queued menu-table requests not yet answered. Each sync getter increments it before
     * queueing and each of its listeners decrements it, and onHandleIntent resets it to zero at
     * the start of every intent. It is static, so all instances of the service share one counter.
     */
    static AtomicInteger webRequest;

    //URLs DEF
    public final String SERVICE_URL = "/api/"; /// appended to base url
    /**
     * Script for feed-style requests (banners, training, presentations, slides, update check); the
     * menu tables post to SYNC_METHOD instead.
     */
    public final String SERVICE_METHOD = "feed.php";
    public final String SYNC_METHOD = "sync_api.php";

    //Actions DEF
    public final String GET_BANNERS = "banners";
    public final String GET_TRAINING_ALL  = "trainingAll";
    public final String GET_TRAINING_ITEMS = "training";
    public final String PUSH_SERVICE_URL = "/admin/push/";
    public final String PUSH_SERVICE_METHOD = "push_register.php";
    public final String PUSH_SERVICE_ACTION = "push_register";
    public final String GET_FLIP_CHART_CATEGORIES = "presentationCategories";
    public final String GET_FLIP_CHART_ITEMS = "presentations";
    public final String GET_FLIP_CHART_SLIDES = "getAllSlides";
    public final String GET_FLIP_CHART_ZIP = "masterSlides.zip";
    public final String FLIP_CHART_NEEDS_UPDATE = "checkSlidesNeedsUpdate";
    public final String FLIP_CHART_LAST_UPDATE = "lastUpdateString";
    /**
     * Pattern with one %d for the presentation id, appended to base_url in downloadMasterSlides.
     */
    public final String FLIP_CHART_ZIP_URL = "/masterSlides/masterSlides_%d.zip";

    /**
     * Table names sent as both action and api_table to sync_api.php; response() also matches most
     * of these names.
     */
    public final String BUTTONCONFIGURATIONS = "ButtonConfigurations";
    public final String CONTACTS = "Contacts";
    public final String CUSTOMURLS = "CustomURLs";
    public final String HISTORY = "History";
    public final String HOMEPAGEBUTTONS =  "HomePageButtons";
    public final String HOMEPAGEROWS =  "HomePageRows";
    public final String LIBRARIES =  "Libraries";
    public final String LIBRARYGROUPS =  "LibraryGroups";
    public final String SIDEMENU =  "SideMenu";
    public final String SIDEMENUITEMS =  "SideMenuItems";
    public final String SOCIALMEDIALINKS =  "SocialMediaLinks";
    public final String PRESETS =  "Presets";

    /**
     * Per-user tables: their requests add api_userID when the stored user id is positive.
     */
    public final String CAMPAIGNEMAILS = "CampaignEmails";
    public final String CAMPAIGNGROUPS = "CampaignGroups";
    public final String CAMPAIGNS = "Campaigns";
    public final String CAMPAIGNSENT = "CampaignSent";
    public final String NOTE = "Note";

    /**
     * Created only by updateMenus when custom home is enabled; every sync listener dereferences
     * its handler, so updateMenus must create them before any getter below is called.
     */
    private ButtonConfigurationsHandler mButtonConfigurationsHandler = null;
    private ContactsHandler mContactsHandler = null;
    private CustomURLsHandler mCustomURLsHandler = null;
    private HistoryHandler mHistoryHandler = null;
    private HomePageButtonsHandler mHomePageButtonsHandler = null;
    private HomePageRowsHandler mHomePageRowsHandler = null;
    private LibrariesHandler mLibrariesHandler = null;
    private LibraryGroupsHandler mLibraryGroupsHandler = null;
    private SideMenuHandler mSideMenuHandler = null;
    private SideMenuItemsHandler mSideMenuItemsHandler = null;
    private SocialMediaLinksHandler mSocialMediaLinksHandler = null;
    private PresetsHandler mPresetsHandler = null;

    private CampaignEmailsHandler mCampaignEmailsHandler = null;
    private CampaignGroupsHandler mCampaignGroupsHandler = null;
    private CampaignSentHandler mCampaignSentHandler = null;
    private CampaignsHandler mCampaignsHandler = null;
    private NoteHandler mNoteHandler = null;
    private AppCodesPurchasedHandler appCodesPurchasedHandler;
    private AppCodesSharedHandler appCodesSharedHandler;

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public UpdateCheckService() {
        super("UpdateCheckService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release only when getHelper has acquired a helper, so the single OpenHelperManager
        // acquisition is matched by one release; nulling the field means a later getHelper call
        // acquires again instead of reusing the released one.
        if(mDbHelper != null){
            OpenHelperManager.releaseHelper();
            mDbHelper = null;
        }
    }

    /**
     * Runs on the IntentService worker thread; extras are checked in a fixed order and the first
     * match wins: library-only flag, category id, banners flag, push flag, presentation id,
     * flip-charts-only flag, custom-menus flag, and otherwise a full refresh.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Reset per intent so a count left from an earlier intent cannot hold back this intent's
        // completion broadcast.
        webRequest = new AtomicInteger(0);
        // Feed parsers are recreated for every intent; the menu-table handlers are created
        // separately in updateMenus, only when that path runs.
        mSlideHandler = new SlideHandler();
        mTrainingHandler = new TrainingHandler();
        mCDtrainingHandler = new CDTrainingHandler(getApplicationContext());
        mCategoryHandler = new FCCategoryHandler();
        mPresentationHandler = new FCPresentationHandler();
        mBannerHandler = new BannerHandler();

        // 0 when no user is stored; registerPushNotifications compares this value with
        // PUSH_USER_ID.
        mUserId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("USER_ID", 0);

        boolean updateLibraryOnly = intent.getBooleanExtra(PARAM_BOOL_UPDATE_LIBRARY_ONLY, false);
        // The application-wide isRefreshingTraining flag stops a second full training fetch from
        // starting while one is in flight; getTrainingAll's success and error listeners both clear
        // it. If it is already set, this intent does nothing and sends no broadcast at all.
        if(updateLibraryOnly){
            BaseApplication base = BaseApplication.getBaseApplication();
            if(!base.isRefreshingTraining()){
                base.setIsRefreshingTraining(true);
                getTrainingAll();
            }
        } else {
            // getIntExtra returns -1 when the extra is missing, which sends control on to the
            // banner and later checks.
            Integer libraryCategoryId = intent.getIntExtra(PARAM_INT_LIBRARY_CATEGORY_ID_TO_REFRESH, -1);
            if(libraryCategoryId != -1){
                getTrainingItemsForCategoryId(libraryCategoryId);
            } else {
                boolean updateBanners = intent.getBooleanExtra(PARAM_BOOL_GET_BANNERS, false);
                // Offline, no request is made and broadcastDone reports completion at once,
                // because the counter was just reset to zero. Online, getAllBanners never calls
                // broadcastDone, so only ACTION_GET_BANNERS_COMPLETE follows on success.
                if(updateBanners){
                    if(isNetworkAvailable()) getAllBanners();
                    else broadcastDone();
                } else {
                    boolean registerPushNotifications = intent.getBooleanExtra(PARAM_BOOL_REGISTER_PUSH_NOTIFICATIONS, false);
                    if(registerPushNotifications){
                        // Registration is attempted only with a network, but the completion
                        // broadcast on the next line goes out either way, straight after
                        // registerPushNotifications returns.
                        if(isNetworkAvailable()) registerPushNotifications();

                        broadcastDone();
                    } else {
                        mPresentationId = intent.getIntExtra(PARAM_INT_PRESENTATION_ID_TO_DOWNLOAD, -1);
                        if(mPresentationId != -1){
                            // isNetworkAvailable is evaluated first, so the blocking server check
                            // in isSlideUpdateNeeded is never made while offline.
                            if(isNetworkAvailable() && isSlideUpdateNeeded()){
                                getAllSlides();
                            } else {
                                // Receivers waiting for the zip are told it is done even when
                                // nothing is downloaded, either because there is no network or
                                // because the saved update string still matches.
                                sendBroadcast(new Intent(ACTION_FLIP_CHART_ZIP_DOWNLOAD_COMPLETE));
                            }

                            // The counter is zero in this branch, so the general completion
                            // broadcast goes out now, before any slide or zip request has
                            // answered.
                            broadcastDone();
                        } else {
                            boolean updateFlipChartsOnly = intent.getBooleanExtra(PARAM_BOOL_UPDATE_FLIP_CHARTS_ONLY, false);
                            if(updateFlipChartsOnly){
                                // broadcastDone is called here right after queueing and again from
                                // the category listener, so a receiver can get
                                // ACTION_LIBRARY_UPDATE_COMPLETE twice for this intent when no
                                // menu request is pending.
                                getFlipChartCategories();
                                broadcastDone();
                            } else {
                                intent.getExtras();
                                boolean updateCustomMenus  = intent.getBooleanExtra(PARAM_BOOL_UPDATE_CUSTOM_MENUS, false);
                                // With the custom-menus flag only the menu tables sync; completion
                                // then depends solely on the webRequest counter reaching zero.
                                if(updateCustomMenus){
                                    updateMenus();
                                } else {
                                    // Full refresh: menu tables are queued first so the counter is
                                    // already raised when the flip chart and training listeners
                                    // call broadcastDone; those two jobs never change the counter
                                    // themselves.
                                    updateMenus();

                                    getFlipChartCategories();
                                    getTrainingAll();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only when the use_custom_home string resource equals "true" ignoring case (so "TRUE" also
     * passes) are the handlers built and the 19 table requests queued; otherwise nothing happens,
     * and in the custom-menus branch no completion broadcast is sent.
     */
    public void updateMenus(){
        // Custom App only
        if(getString(R.string.use_custom_home).equalsIgnoreCase("true"))
        {
            Log.i("syncdebug", "Starting Sync for Button Configurations");

            // Handlers are assigned before any request is queued because each listener
            // dereferences its handler field when a reply arrives.
            mButtonConfigurationsHandler = new ButtonConfigurationsHandler();
            mContactsHandler = new ContactsHandler();
            mCustomURLsHandler= new CustomURLsHandler();
            mHistoryHandler = new HistoryHandler();
            mHomePageButtonsHandler = new HomePageButtonsHandler();
            mHomePageRowsHandler = new HomePageRowsHandler();
            mLibrariesHandler = new LibrariesHandler();
            mLibraryGroupsHandler  = new LibraryGroupsHandler();
            mSideMenuHandler = new SideMenuHandler();
            mSideMenuItemsHandler = new SideMenuItemsHandler();
            mSocialMediaLinksHandler = new SocialMediaLinksHandler();
            mPresetsHandler = new PresetsHandler();
            mCampaignEmailsHandler = new CampaignEmailsHandler();
            mCampaignGroupsHandler = new CampaignGroupsHandler();
            mCampaignSentHandler = new CampaignSentHandler();
            mCampaignsHandler = new CampaignsHandler();
            mNoteHandler = new NoteHandler();
            appCodesPurchasedHandler = new AppCodesPurchasedHandler();
            appCodesSharedHandler = new AppCodesSharedHandler();

            // Each getter increments webRequest before queueing, so after this block the counter
            // is 19 minus any replies already handled; the listener that takes it to 0 triggers
            // ACTION_LIBRARY_UPDATE_COMPLETE.
            getSideMenu();
            getSideMenuItems();
            getPresets();
            getCustomURLs();
            getButtonConfigurations();
            getHomePageButtons();
            getHomePageRows();
            getLibraries();
            getLibraryGroups();
            getSocialMediaLinks();
            getHistory();
            getContacts();

            getCampaignEmails();
            getCampaignGroups();
            getCampaigns();
            getCampaignSent();

            getNote();

            getAppCodesPurchased();
            getAppCodesShared();
        }
    }

    @Override
    public void response(String action, String response, String params) {
        if(action.equals(GET_TRAINING_ALL)){
            // Same parse as getTrainingAll's success listener, but this branch neither clears
            // isRefreshingTraining nor calls broadcastDone.
            mTrainingHandler.parseCategoryJSON(
                    response,
                    getHelper().getTrainingDao(),
                    getHelper().getCDTrainingDao());
            sendBroadcast(new Intent(ACTION_FULL_LIBRARY_REFRESH_COMPLETE));

            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            Date currentDate = new Date(System.currentTimeMillis());
            SharedPreferences.Editor editor = prefs.edit();
            // Stored as epoch milliseconds; wrapping in java.sql.Date and calling getTime returns
            // the same value that currentTimeMillis produced.
            editor.putLong("lastSyncTime", currentDate.getTime());
            // commit writes synchronously on this thread, so the value is on disk before the
            // method continues.
            editor.commit();

        } else if (action.equals(GET_TRAINING_ITEMS)){

            int ret = mCDtrainingHandler.parseCDTrainingJSON(
                    response,
                    getHelper().getCDTrainingDao());

            // A nonzero parser result deletes the parent training row whose id is given in params,
            // e.g. params "12" deletes training id 12; a non-numeric params is only logged and
            // nothing is deleted.
            if(ret != 0)
            {
                try
                {
                    int which = Integer.parseInt(params);
                    getHelper().getTrainingDao().deleteById(which);
                }
                catch (NumberFormatException e)
                {
                    Log.e(LOG_TAG, e.getStackTrace().toString());
                }
            }
            sendBroadcast(new Intent(ACTION_LIBRARY_CATEGORY_REFRESH_COMPLETE));

        } else if (action.equals(GET_FLIP_CHART_CATEGORIES)) {
            // Each parsed category queues its own presentations request; a null result queues
            // nothing further.
            List<FCCategory> categories = mCategoryHandler.parseFCCategoryJSON(response, getHelper().getCategoryDao());
            if(categories != null) {
                for(FCCategory category : categories) {
                    getPresentations(category);
                }
            }
        } else if (action.equals(GET_FLIP_CHART_ITEMS)){
            mPresentationHandler.parseFCPresentationJSON(response, getHelper().getPresentationDao());
            sendBroadcast(new Intent(ACTION_FLIP_CHART_REFRESH_COMPLETE));
        } else if (action.equals(GET_FLIP_CHART_SLIDES)){

            mSlideHandler.parseSlideJSON(response, getHelper().getSlideDao());
            // Once slide metadata is stored, the zip holding the slide files is fetched next.
            downloadMasterSlides();

        }  else if (action.equals(GET_BANNERS)){

            mBannerHandler.parseJSON(response, getHelper().getBannerDao());
            sendBroadcast(new Intent(ACTION_GET_BANNERS_COMPLETE));

        } else if (action.equals(GET_FLIP_CHART_ZIP)){

            // Looks for masterSlides.zip in the public Downloads directory; if the file is absent
            // nothing is unpacked, nothing is saved and no broadcast goes out.
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File zipFile = new File(root, GET_FLIP_CHART_ZIP);
            if(zipFile.exists()){

                File destDir = getApplicationContext().getCacheDir();
                try {
                    // Unpacks into the app cache directory; the pending update string is saved
                    // only if this does not throw, so an IOException leaves the stored update
                    // string unchanged.
                    mSlideHandler.unpackMasterSlides(zipFile, destDir);
                    if(mPendingUpdateKey != null){
                        SharedPreferences.Editor editor = PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.putString(mPendingUpdateKey, mPendingUpdateString);
                        editor.commit();
                        // Cleared so a later zip result handled by this instance does not write
                        // the same key again.
                        mPendingUpdateKey = null;
                        mPendingUpdateString = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Sent after a successful unpack or an IOException alike, as long as the zip file
                // existed.
                sendBroadcast(new Intent(ACTION_FLIP_CHART_ZIP_DOWNLOAD_COMPLETE));
            }
        } else if(action.equals(PUSH_SERVICE_ACTION)){

            // The raw reply is only logged; the completion broadcast does not depend on its
            // content.
            Log.d(LOG_TAG, "push service action: " + response);
            sendBroadcast(new Intent(ACTION_REGISTER_PUSH_NOTIFICATIONS_COMPLETE));
        }

        else if ( action.equals(CONTACTS))
        {
            mContactsHandler.parseJSON(response, getHelper().getContactsRuntimeDao(),getApplicationContext());
        }
        else if ( action.equals(CUSTOMURLS))
        {
            mCustomURLsHandler.parseJSON(response, getHelper().getCustomURLsRuntimeDao());
        }
        else if ( action.equals(HISTORY))
        {
            mHistoryHandler.parseJSON(response, getHelper().getHistoryRuntimeDao(),getApplicationContext());
        }
        else if ( action.equals(HOMEPAGEBUTTONS))
        {
            // Home page buttons and rows announce ACTION_CUSTOM_MENUS_DOWNLOADED here; the Volley
            // listeners for those same tables do not send it.
            mHomePageButtonsHandler.parseJSON(response, getHelper().getHomePageButtonsRuntimeDao());
            sendBroadcast(new Intent(ACTION_CUSTOM_MENUS_DOWNLOADED));
        }
        else if ( action.equals(HOMEPAGEROWS))
        {
            mHomePageRowsHandler.parseJSON(response, getHelper().getHomePageRowsRuntimeDao());
            sendBroadcast(new Intent(ACTION_CUSTOM_MENUS_DOWNLOADED));
        }
        else if ( action.equals(LIBRARIES))
        {
            mLibrariesHandler.parseJSON(response, getHelper().getLibrariesRuntimeDao());
        }
        else if ( action.equals(LIBRARYGROUPS))
        {
            mLibraryGroupsHandler.parseJSON(response, getHelper().getLibraryGroupsRuntimeDao());
        }
        else if ( action.equals(SIDEMENU))
        {
            mSideMenuHandler.parseJSON(response, getHelper().getSideMenuRuntimeDao());
        }
        else if ( action.equals(SIDEMENUITEMS))
        {
            mSideMenuItemsHandler.parseJSON(response, getHelper().getSideMenuItemsRuntimeDao());
        }
        else if ( action.equals(SOCIALMEDIALINKS))
        {
            mSocialMediaLinksHandler.parseJSON(response, getHelper().getSocialMediaLinksRuntimeDao());
        }
        else if ( action.equals(PRESETS))
        {
            mPresetsHandler.parseJSON(response, getHelper().getPresetsRuntimeDao());
        }
        else {
            // Any other action ends here, including the campaign, note and app code table names,
            // which have no branch in this method.
            Log.e(LOG_TAG, "ERROR: response = " + response);
        }
    }

    /**
     * Blocks on a server call for the presentation's current update string, then compares it with
     * the string saved after the last successful unpack under the key lastUpdateString_<id>, e.g.
     * lastUpdateString_42 for presentation 42.
     */
    private boolean isSlideUpdateNeeded() {
        Log.d(LOG_TAG, "isSlideUpdateNeeded()");

        String updateString = checkSlideUpdateNeeded();
        Log.d(LOG_TAG, "updateString = " + updateString);

        String lastUpdate_presentationId = FLIP_CHART_LAST_UPDATE + "_" + mPresentationId;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String lastUpdateString = preferences.getString(lastUpdate_presentationId, "");
        Log.d(LOG_TAG, "lastUpdateString = " + lastUpdateString);

        boolean updateNeeded;
        // No saved value means the slides were never fully fetched for this id, so an update is
        // needed without consulting SlideHandler.
        if(lastUpdateString.length() == 0) {
            updateNeeded = true;
        } else {
            // With a saved value, the comparison of server and stored strings is left entirely to
            // SlideHandler.
            updateNeeded = mSlideHandler.isSlideUpdateNeeded(updateString, lastUpdateString);
        }

        if(updateNeeded){
            // Remembered but not saved yet; response() commits this pair once the zip has
            // unpacked.
            mPendingUpdateKey = lastUpdate_presentationId;
            mPendingUpdateString = updateString;
        }

        Log.d(LOG_TAG, "UpdateNeeded: " + updateNeeded + "  SERVER UPDATE DATE: " + updateString);

        return updateNeeded;
    }

    /**
     * Posts checkSlidesNeedsUpdate with the common params and presentationID and returns webPost's
     * reply directly, holding this worker thread until it answers.
     */
    private String checkSlideUpdateNeeded(){
        Log.d(LOG_TAG, "checkSlideUpdateNeeded()");

        Map<String, String> params = new HashMap<String, String>();
        params.put("action", FLIP_CHART_NEEDS_UPDATE);
        params = addCommonParams(params);
        // Added after addCommonParams; presentationID does not clash with any common key, so the
        // order does not matter.
        params.put("presentationID", ""+mPresentationId);

        WebService webService = new WebService(getResources().getString(R.string.base_url) + SERVICE_URL, SERVICE_METHOD, params, this);
        String response = webService.webPost();
        if(response != null){
            // Double quotes are stripped, so a quoted reply "X" becomes X before it is compared or
            // saved; a null reply passes through unchanged.
            response = response.replace("\"", "");
        }

        return response;
    }

    private void registerPushNotifications(){
        // only re register if the user is different than the last user id that was used
        int mlastPushUserId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("PUSH_USER_ID", 0);

        // Skips only when a previous push user id is stored (non-zero) and equals mUserId, which
        // is unboxed for the comparison; e.g. USER_ID 5 with PUSH_USER_ID 5 skips, while
        // PUSH_USER_ID 0 or 6 registers again.
        if(mlastPushUserId != 0 && mUserId == mlastPushUserId)
        {
            Log.d("Push", "Don't register because userID is the same");
        }
        else
        {
            GCMIntentService.registerPushForTeam(mUserId, getApplicationContext());
        }
    }

    /**
     * POSTs action banners with the common params to feed.php; success parses into the banner DAO
     * and broadcasts ACTION_GET_BANNERS_COMPLETE, failure only prints the error, and neither path
     * calls broadcastDone.
     */
    private void getAllBanners(){

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SERVICE_METHOD;
        StringRequest postRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mBannerHandler.parseJSON(response, getHelper().getBannerDao());
                        sendBroadcast(new Intent(ACTION_GET_BANNERS_COMPLETE));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {

                // Volley calls getParams when it builds the request body, so the common params are
                // read at send time rather than when the request is created.
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", GET_BANNERS);
                params = addCommonParams(params);
                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * Requests every slide record for mPresentationId; success stores them and chains
     * downloadMasterSlides, while failure only prints, so no zip broadcast follows a failed
     * request.
     */
    private void getAllSlides() {

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SERVICE_METHOD;
        StringRequest postRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mSlideHandler.parseSlideJSON(response, getHelper().getSlideDao());
                        downloadMasterSlides();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {

                Map<String, String> params = new HashMap<String, String>();
                params.put("action", GET_FLIP_CHART_SLIDES);
                params = addCommonParams(params);
                params.put("presentationID", ""+String.valueOf(mPresentationId));
                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * Builds the per-presentation zip URL and hands it with action masterSlides.zip and the common
     * params to WebService, passing true as the last constructor argument and starting it with
     * execute() rather than the blocking webPost used in checkSlideUpdateNeeded.
     */
    private void downloadMasterSlides(){
        Log.d(LOG_TAG, "downloadMasterSlides()");

        // The base URL is joined to the pattern before formatting, e.g. presentation 7 gives
        // base_url followed by /masterSlides/masterSlides_7.zip.
        String slideUrl = String.format(getResources().getString(R.string.base_url) + FLIP_CHART_ZIP_URL, mPresentationId);
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", GET_FLIP_CHART_ZIP);
        params = addCommonParams(params);
        // Empty method name because slideUrl is already the full address of the zip.
        WebService webService = new WebService(slideUrl , "", params, this, true);
        webService.execute();
    }

    /**
     * Fetches the whole training catalogue with action trainingAll and fills both the training and
     * CD training DAOs from one reply.
     */
    private void getTrainingAll() {

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SERVICE_METHOD;
        StringRequest postRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        // Parse off the main thread
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                mTrainingHandler.parseCategoryJSON(
                                        response,
                                        getHelper().getTrainingDao(),
                                        getHelper().getCDTrainingDao());
                                // The flag is cleared before the broadcasts, so a receiver that
                                // asks for another library refresh on hearing them passes
                                // onHandleIntent's guard.
                                BaseApplication.getBaseApplication().setIsRefreshingTraining(false);
                                sendBroadcast(new Intent(ACTION_FULL_LIBRARY_REFRESH_COMPLETE));

                                // broadcastDone sends ACTION_LIBRARY_UPDATE_COMPLETE only if no
                                // menu-table request is pending at this moment.
                                broadcastDone();
                                SharedPreferences prefs = PreferenceManager
                                        .getDefaultSharedPreferences(getApplicationContext());
                                Date currentDate = new Date(System.currentTimeMillis());
                                SharedPreferences.Editor editor = prefs.edit();
                                // The last sync time is saved only on success; the error listener
                                // leaves the previous value in place.
                                editor.putLong("lastSyncTime", currentDate.getTime());
                                editor.commit();
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // The flag is cleared and completion still announced on failure, so
                        // isRefreshingTraining is not left true and receivers are not left
                        // waiting.
                        BaseApplication.getBaseApplication().setIsRefreshingTraining(false);
                        sendBroadcast(new Intent(ACTION_FULL_LIBRARY_REFRESH_COMPLETE));

                        broadcastDone();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                //GO and get the user id from app preferences
                int USER_ID = PreferenceManager.getDefaultSharedPreferences(
                        BaseApplication.getAppContext()).getInt("USER_ID", 0);
                Integer.toString(USER_ID);


                // Only action and common params are sent; the user id reaches the server as userID
                // through addCommonParams.
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", GET_TRAINING_ALL);
                params = addCommonParams(params);
                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * Refreshes one category's CD training items; categoryId is final so the anonymous listener
     * and getParams can capture it.
     */
    private void getTrainingItemsForCategoryId(final Integer categoryId) {

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SERVICE_METHOD;
        StringRequest postRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        int ret = mCDtrainingHandler.parseCDTrainingJSON(
                                response,
                                getHelper().getCDTrainingDao());

                        // A nonzero parser result deletes the training row with the same id as the
                        // category, e.g. category 12 removes training id 12.
                        if(ret != 0)
                        {
                            try
                            {
                                int which = categoryId;
                                getHelper().getTrainingDao().deleteById(which);
                            }
                            catch (NumberFormatException e)
                            {
                                Log.e(LOG_TAG, e.getStackTrace().toString());
                            }
                        }
                        // Broadcast only on success; failure prints the error and sends nothing,
                        // and neither path calls broadcastDone.
                        sendBroadcast(new Intent(ACTION_LIBRARY_CATEGORY_REFRESH_COMPLETE));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", GET_TRAINING_ITEMS);
                // Put before addCommonParams; no common key collides with category_id.
                params.put("category_id", ""+String.valueOf(categoryId));
                params = addCommonParams(params);
                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * Fetches presentation categories; both outcomes end in broadcastDone, so a full refresh can
     * still complete when this request fails.
     */
    private void getFlipChartCategories() {

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SERVICE_METHOD;
        StringRequest postRequest = new StringRequest(
            Request.Method.POST,
            url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    List<FCCategory> categories = mCategoryHandler.parseFCCategoryJSON(response, getHelper().getCategoryDao());
                    if(categories != null) {
                        // One request per category, e.g. 3 categories queue 3 presentation
                        // requests. These are not counted by webRequest, so the broadcastDone call
                        // below does not wait for them.
                        for(FCCategory category : categories) {
                            getPresentations(category);
                        }
                    }
                    broadcastDone();
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    broadcastDone();
                }
            }
        ) {
            @Override
            protected Map<String, String> getParams()
            {

                Map<String, String> params = new HashMap<String, String>();
                params.put("action", GET_FLIP_CHART_CATEGORIES);
                params = addCommonParams(params);
                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * Each success broadcasts ACTION_FLIP_CHART_REFRESH_COMPLETE, so with several categories
     * receivers get one broadcast per answered category; failures only print.
     */
    private void getPresentations(final FCCategory category) {

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SERVICE_METHOD;
        StringRequest postRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mPresentationHandler.parseFCPresentationJSON(response, getHelper().getPresentationDao());
                        sendBroadcast(new Intent(ACTION_FLIP_CHART_REFRESH_COMPLETE));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {

                Map<String, String> params = new HashMap<String, String>();
                params.put("action", GET_FLIP_CHART_ITEMS);
                // category is final so getParams can read its id when Volley builds the body.
                params.put("category_id", ""+category.getCategoryID());
                params = addCommonParams(params);
                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * Adds the shared identification fields to the given map in place and returns the same map;
     * keys with these names already present are overwritten.
     */
    public Map<String, String> addCommonParams(Map<String, String> params) {
        final String PARAM_USER_ID = "userID";
        final String PARAM_PLATFORM = "platform";
        final String PARAM_PLATFORM_VALUE = "Android";
        final String PARAM_VERSION = "VersionNumber";
        final String PARAM_VERSION_2 = "version";
        final String PARAM_APP = "AppVersion";

        String versionNumber = "";
        try {
            // versionName of this app's own package; stays the empty string if the lookup throws.
            versionNumber = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String app = getResources().getString(R.string.app_name);
        // Spaces are removed from app_name, e.g. "My App" is sent as "MyApp".
        app = app.replace(" ", "");

        //GO and get the user id from app preferences
        int USER_ID = PreferenceManager.getDefaultSharedPreferences(
                BaseApplication.getAppContext()).getInt("USER_ID", 0);
        // A missing USER_ID yields "0" here, unlike the sync-table getters, which default to -1
        // and then omit the user id entirely.
        String userID = Integer.toString(USER_ID);

        params.put(PARAM_USER_ID, ""+userID);
        params.put(PARAM_PLATFORM, PARAM_PLATFORM_VALUE);
        // The same version string is sent under two keys, VersionNumber and version.
        params.put(PARAM_VERSION, versionNumber);
        params.put(PARAM_VERSION_2, versionNumber);
        params.put(PARAM_APP, app);

        return params;
    }

    /**
     * Pattern shared by every menu-table getter: count up, POST to sync_api.php with action,
     * api_table and api_action get, then on success or failure count down and call broadcastDone
     * only at zero, so one failed table does not block the completion broadcast.
     */
    private void getButtonConfigurations()
    {
        // Incremented before the request is queued so the counter already includes this table when
        // any earlier table's listener checks it.
        webRequest.incrementAndGet();

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SYNC_METHOD;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mButtonConfigurationsHandler.parseJSON(response, getHelper().getButtonConfigurationsRuntimeDao());

                        // decrementAndGet returns the new value atomically, so only the listener
                        // that brings it to 0 calls broadcastDone, which checks the counter again
                        // before sending.
                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // Errors count down too; the handler is not called, so the table keeps
                        // whatever rows it held before.
                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", BUTTONCONFIGURATIONS);
                params.put("api_table",BUTTONCONFIGURATIONS);
                params.put("api_action","get");

                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * Per-user table; its handler also receives the application context along with the DAO.
     */
    private void getContacts()
    {
        webRequest.incrementAndGet();

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SYNC_METHOD;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mContactsHandler.parseJSON(response, getHelper().getContactsRuntimeDao(),getApplicationContext());

                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", CONTACTS);
                params.put("api_table",CONTACTS);
                params.put("api_action","get");

                //GO and get the user id from app preferences
                Integer userID = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext())
                        .getInt("USER_ID", -1);

                // USER_ID defaults to -1 here, so api_userID is sent only for a stored positive
                // id; 0 or a missing preference sends the request without it.
                if (userID>0)
                {
                    params.put("api_userID", userID.toString());
                }

                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * Global table with no user id in the request, parsed into the custom URL DAO.
     */
    private void getCustomURLs()
    {
        webRequest.incrementAndGet();

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SYNC_METHOD;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mCustomURLsHandler.parseJSON(response, getHelper().getCustomURLsRuntimeDao());

                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", CUSTOMURLS);
                params.put("api_table",CUSTOMURLS);
                params.put("api_action","get");

                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * Per-user table like contacts; the history handler also takes the application context.
     */
    private void getHistory()
    {
        webRequest.incrementAndGet();

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SYNC_METHOD;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mHistoryHandler.parseJSON(response, getHelper().getHistoryRuntimeDao(),getApplicationContext());

                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", HISTORY);
                params.put("api_table",HISTORY);
                params.put("api_action","get");

                //GO and get the user id from app preferences
                Integer userID = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext())
                        .getInt("USER_ID", -1);

                if (userID>0)
                {
                    params.put("api_userID", userID.toString());
                }

                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }
    /**
     * Campaign tables are per-user; response() has no branch for their names, so their data
     * arrives only through these Volley listeners.
     */
    private void getCampaignEmails()
    {
        webRequest.incrementAndGet();

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SYNC_METHOD;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mCampaignEmailsHandler.parseJSON(response, getHelper().getCampaignEmailsRuntimeDao());

                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", CAMPAIGNEMAILS);
                params.put("api_table",CAMPAIGNEMAILS);
                params.put("api_action","get");

                //GO and get the user id from app preferences
                Integer userID = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext())
                        .getInt("USER_ID", -1);

                if (userID>0)
                {
                    params.put("api_userID", userID.toString());
                }

                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * Same per-user request shape as campaign emails, parsed into the campaign groups DAO without
     * a context.
     */
    private void getCampaignGroups()
    {
        webRequest.incrementAndGet();

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SYNC_METHOD;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mCampaignGroupsHandler.parseJSON(response, getHelper().getCampaignGroupsRuntimeDao());

                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", CAMPAIGNGROUPS);
                params.put("api_table",CAMPAIGNGROUPS);
                params.put("api_action","get");

                //GO and get the user id from app preferences
                Integer userID = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext())
                        .getInt("USER_ID", -1);

                if (userID>0)
                {
                    params.put("api_userID", userID.toString());
                }

                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * Per-user table whose handler, unlike the other campaign handlers, also takes the application
     * context.
     */
    private void getCampaignSent()
    {
        webRequest.incrementAndGet();

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SYNC_METHOD;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mCampaignSentHandler.parseJSON(response, getHelper().getCampaignSentRuntimeDao(),getApplicationContext());

                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", CAMPAIGNSENT);
                params.put("api_table",CAMPAIGNSENT);
                params.put("api_action","get");

                //GO and get the user id from app preferences
                Integer userID = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext())
                        .getInt("USER_ID", -1);

                if (userID>0)
                {
                    params.put("api_userID", userID.toString());
                }

                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * Per-user campaigns table; counts into webRequest like the other menu tables.
     */
    private void getCampaigns()
    {
        webRequest.incrementAndGet();

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SYNC_METHOD;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mCampaignsHandler.parseJSON(response, getHelper().getCampaignsRuntimeDao());

                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", CAMPAIGNS);
                params.put("api_table",CAMPAIGNS);
                params.put("api_action","get");

                //GO and get the user id from app preferences
                Integer userID = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext())
                        .getInt("USER_ID", -1);

                if (userID>0)
                {
                    params.put("api_userID", userID.toString());
                }

                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * Per-user note table; the handler takes the application context and response() has no branch
     * for it.
     */
    private void getNote()
    {
        webRequest.incrementAndGet();

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SYNC_METHOD;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mNoteHandler.parseJSON(response, getHelper().getNoteRuntimeDao(),getApplicationContext());

                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", NOTE);
                params.put("api_table",NOTE);
                params.put("api_action","get");

                //GO and get the user id from app preferences
                Integer userID = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext())
                        .getInt("USER_ID", -1);

                if (userID>0)
                {
                    params.put("api_userID", userID.toString());
                }

                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * Action and table name are string literals here rather than fields; the raw reply is logged
     * under the appcodes tag before parsing.
     */
    private void getAppCodesPurchased() {
        webRequest.incrementAndGet();

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SYNC_METHOD;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("appcodes", "response: "+response);
                        appCodesPurchasedHandler.parseJSON(response, getHelper().getAppCodesPurchasedRuntimeDao(), getApplicationContext());

                        if (webRequest.decrementAndGet() == 0) {
                            broadcastDone();
                        } else {
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if (webRequest.decrementAndGet() == 0) {
                            broadcastDone();
                        } else {
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "AppCodesPurchased");
                params.put("api_table", "AppCodesPurchased");
                params.put("api_action", "get");

                //GO and get the user id from app preferences
                Integer userID = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext())
                        .getInt("USER_ID", -1);

                if (userID > 0) {
                    params.put("api_userID", userID.toString());
                }

                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * Mirrors getAppCodesPurchased for the shared codes table, including the raw reply log and the
     * optional api_userID.
     */
    private void getAppCodesShared() {
        webRequest.incrementAndGet();

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SYNC_METHOD;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("appcodes", "response: "+response);
                        appCodesSharedHandler.parseJSON(response, getHelper().getAppCodesSharedRuntimeDao(), getApplicationContext());

                        if (webRequest.decrementAndGet() == 0) {
                            broadcastDone();
                        } else {
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if (webRequest.decrementAndGet() == 0) {
                            broadcastDone();
                        } else {
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "AppCodesShared");
                params.put("api_table", "AppCodesShared");
                params.put("api_action", "get");

                //GO and get the user id from app preferences
                Integer userID = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext())
                        .getInt("USER_ID", -1);

                if (userID > 0) {
                    params.put("api_userID", userID.toString());
                }

                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * Unlike response()'s branch for the same table, this listener does not send
     * ACTION_CUSTOM_MENUS_DOWNLOADED.
     */
    private void getHomePageButtons()
    {
        webRequest.incrementAndGet();

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SYNC_METHOD;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mHomePageButtonsHandler.parseJSON(response, getHelper().getHomePageButtonsRuntimeDao());

                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", HOMEPAGEBUTTONS);
                params.put("api_table",HOMEPAGEBUTTONS);
                params.put("api_action","get");

                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * Global table like home page buttons; this listener also skips
     * ACTION_CUSTOM_MENUS_DOWNLOADED.
     */
    private void getHomePageRows()
    {
        webRequest.incrementAndGet();

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SYNC_METHOD;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mHomePageRowsHandler.parseJSON(response, getHelper().getHomePageRowsRuntimeDao());

                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", HOMEPAGEROWS);
                params.put("api_table",HOMEPAGEROWS);
                params.put("api_action","get");

                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * Global libraries table, no user id sent.
     */
    private void getLibraries()
    {
        webRequest.incrementAndGet();

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SYNC_METHOD;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mLibrariesHandler.parseJSON(response, getHelper().getLibrariesRuntimeDao());

                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", LIBRARIES);
                params.put("api_table",LIBRARIES);
                params.put("api_action","get");

                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * Global library groups table, no user id sent.
     */
    private void getLibraryGroups()
    {
        webRequest.incrementAndGet();

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SYNC_METHOD;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mLibraryGroupsHandler.parseJSON(response, getHelper().getLibraryGroupsRuntimeDao());

                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", LIBRARYGROUPS);
                params.put("api_table",LIBRARYGROUPS);
                params.put("api_action","get");

                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * The URL is built before incrementing here; the order makes no difference because nothing is
     * queued until base.add.
     */
    private void getSideMenu()
    {
        String url =  getResources().getString(R.string.base_url) + SERVICE_URL + SYNC_METHOD;
        webRequest.incrementAndGet();

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response)
                    {
                        mSideMenuHandler.parseJSON(response, getHelper().getSideMenuRuntimeDao());

                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        error.printStackTrace();
                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", SIDEMENU);
                params.put("api_table",SIDEMENU);
                params.put("api_action","get");

                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);

    }

    /**
     * Global side menu items table; queued right after the side menu itself in updateMenus.
     */
    private void getSideMenuItems()
    {
        webRequest.incrementAndGet();

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SYNC_METHOD;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mSideMenuItemsHandler.parseJSON(response, getHelper().getSideMenuItemsRuntimeDao());

                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", SIDEMENUITEMS);
                params.put("api_table",SIDEMENUITEMS);
                params.put("api_action","get");

                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * Global social media links table, no user id sent.
     */
    private void getSocialMediaLinks()
    {
        webRequest.incrementAndGet();

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SYNC_METHOD;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mSocialMediaLinksHandler.parseJSON(response, getHelper().getSocialMediaLinksRuntimeDao());

                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", SOCIALMEDIALINKS);
                params.put("api_table",SOCIALMEDIALINKS);
                params.put("api_action","get");

                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * Global presets table, no user id sent.
     */
    private void getPresets()
    {
        webRequest.incrementAndGet();

        String url = getResources().getString(R.string.base_url) + SERVICE_URL + SYNC_METHOD;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mPresetsHandler.parseJSON(response, getHelper().getPresetsRuntimeDao());

                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if(webRequest.decrementAndGet() == 0){
                            broadcastDone();
                        }
                        else{
                            Log.i("syncdebug", "don't call broad cast done. " + webRequest.get() + " web request left");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", PRESETS);
                params.put("api_table",PRESETS);
                params.put("api_action","get");

                return params;
            }
        };
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    /**
     * Acquires the ORMLite helper on first use and reuses it afterwards; once onDestroy has nulled
     * the field, the next call acquires again.
     */
    private DatabaseHelper getHelper(){
        if(mDbHelper == null){
            mDbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return mDbHelper;
    }

    /**
     * Sends ACTION_LIBRARY_UPDATE_COMPLETE only when webRequest is 0 and otherwise only logs. Jobs
     * that never touch the counter call it too, and then complete only if no menu-table request is
     * pending at that moment.
     */
    private void broadcastDone() {
        Log.d(LOG_TAG, "broadcastDone()");
        if(webRequest.get() == 0)
            sendBroadcast(new Intent(ACTION_LIBRARY_UPDATE_COMPLETE));
        else {
            Log.i("syncdebug", "don't call broad cast done 2. " + webRequest.get() + " web request left");
        }
    }


    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when a default network exists and reports itself connected;
        // getActiveNetworkInfo returns null when there is no default network.
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

}
