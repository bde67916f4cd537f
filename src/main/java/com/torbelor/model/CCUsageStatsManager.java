/*
 * Records app usage events as UsageStats rows and starts an upload after each one. A lazily
 * created singleton holds the Context given to setContext, which every log method needs, and the
 * last page logged. Each log call builds a row with the user id from preferences, the current
 * time, month and two-digit year, an action ordinal and an item key. It saves the row and then
 * calls UsageStatsHandler.uploadRecords. Repeated views of the same page are logged only once in a
 * row.
 */
package com.torbelor.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CCUsageStatsManager {

    private Context context;
    private static CCUsageStatsManager singleton = null;

    private UsageStatPageKey lastPageLogged;

    // Constructor
    protected CCUsageStatsManager() {
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static CCUsageStatsManager getInstance() {
        if (singleton == null) {
            singleton = new CCUsageStatsManager();
        }
        return singleton;
    }

    /**
     * Must be called before any logging method, because each one reads preferences and opens the
     * database helper through this context.
     */
    public static void setContext(Context c) {
        CCUsageStatsManager singleton = getInstance();
        singleton.context = c;
    }

    /**
     * Logs a view only when the page differs from the last one logged. For example, Home, Home,
     * Contacts logs two views.
     */
    public static void logUsagePageView(UsageStatPageKey pageKey) {
        CCUsageStatsManager singleton = getInstance();
        if (singleton.lastPageLogged != pageKey) {
            singleton.lastPageLogged = pageKey;
            logUsageAction(UsageStatAction.US_PageViewAction, pageKey);
        }
    }


    public static void logUsageStatNoKey(UsageStatAction action) {
        logUsageAction(action, UsageStatPageKey.US_NoPage);
    }


    /**
     * Stores the page ordinal as the item key.
     */
    public static void logUsageAction(UsageStatAction action, UsageStatPageKey key) {
        Log.i("robin", "logUsageAction. action("+action+") key("+key+")");
        CCUsageStatsManager singleton = getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(singleton.context);

        // Local id counter kept in preferences. A missing value or one below 1 starts at 1;
        // otherwise it goes up by one, so a stored 7 becomes 8. The new value is committed before
        // the row is saved.
        Integer maxStatsID = prefs.getInt("maxStatsID", -1);
        if (maxStatsID < 1) {
            maxStatsID = 1;
        } else {
            maxStatsID++;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("maxStatsID", maxStatsID);
        editor.commit();


        UsageStats stat = new UsageStats();
        
        stat.setLocalUniqueID(maxStatsID);
        // Falls back to 0 when USER_ID has never been stored.
        stat.setUserID(prefs.getInt("USER_ID", 0));
        // New local rows get 1, while rows that the other handlers store from server replies get
        // 0.
        stat.setSynced_status(1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        stat.setStartTime(sdf.format(new Date()));
        // Enum ordinals are what gets stored, so inserting or reordering constants changes the
        // meaning of saved and uploaded values.
        stat.setAction(action.ordinal());
        stat.setItemKey(key.ordinal());
        stat.setPlatform(2);
        
        // set month
        SimpleDateFormat mdf = new SimpleDateFormat("MM");
        String month = mdf.format(new Date());
        stat.setMonth(Integer.parseInt(month));

        // set year
        SimpleDateFormat ydf = new SimpleDateFormat("yy");
        String year = ydf.format(new Date());
        // "yy" keeps only the last two digits of the year, so a year ending in 07 is stored as 7.
        stat.setYear(Integer.parseInt(year));

        DatabaseHelper mDatabaseHelper = OpenHelperManager.getHelper(singleton.context, DatabaseHelper.class);
        RuntimeExceptionDao<UsageStats, Integer> mDao = mDatabaseHelper.getUsageStatsRuntimeDao();
        // Saves the row, then starts an upload with the same context.
        mDao.createOrUpdate(stat);

        UsageStatsHandler mHandler = new UsageStatsHandler();
        mHandler.uploadRecords(singleton.context);
    }

    /**
     * Works like logUsageAction, but takes a raw item key. It neither assigns a localUniqueID nor
     * advances maxStatsID.
     */
    public static void logUsageActionForItem(UsageStatAction action, Integer itemKey){
        Log.i("robin", "logUsageAction. action("+action+") key("+itemKey+")");
        CCUsageStatsManager singleton = getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(singleton.context);

        UsageStats stat = new UsageStats();

        stat.setUserID(prefs.getInt("USER_ID", 0));
        stat.setSynced_status(1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        stat.setStartTime(sdf.format(new Date()));
        stat.setAction(action.ordinal());
        stat.setItemKey(itemKey);
        stat.setPlatform(2);

        // set month
        SimpleDateFormat mdf = new SimpleDateFormat("MM");
        String month = mdf.format(new Date());
        stat.setMonth(Integer.parseInt(month));

        // set year
        SimpleDateFormat ydf = new SimpleDateFormat("yy");
        String year = ydf.format(new Date());
        stat.setYear(Integer.parseInt(year));

        DatabaseHelper mDatabaseHelper = OpenHelperManager.getHelper(singleton.context, DatabaseHelper.class);
        RuntimeExceptionDao<UsageStats, Integer> mDao = mDatabaseHelper.getUsageStatsRuntimeDao();
        mDao.createOrUpdate(stat);

        UsageStatsHandler mHandler = new UsageStatsHandler();
        mHandler.uploadRecords(singleton.context);
    }
        

    /**
     * Stored by ordinal, so new constants belong at the end.
     */
    public enum UsageStatAction {
        US_NoAction,
        US_LoginAction,
        US_AppActiveAction,
        US_ShareTrainingItemAction,
        US_SharePresentationAction,
        US_PageViewAction,
        US_DripCampaignAction,
        US_DripEmailAction,
        US_FollowupNoteAction,
        US_ViewPresentationAction,
        US_ViewTrainingItemAction,
        US_SendShareCodeAction,
        US_ViewLibraryAction,
        US_LogoutAction,
        US_ViewURLAction,
        US_DeductrAction,
        US_ShareAppAction,
        US_NotificationsViewed,
        US_ContactLoaded

    }

    /**
     * Stored by ordinal as the item key, so new pages belong at the end.
     */
    public enum UsageStatPageKey {
        US_NoPage,
        US_HomePage,
        US_MessagesPage,
        US_SocialMediaPage,
        US_SettingPage,
        US_PresentationListPage,
        US_PresentationPage,
        US_TrainingOverviewPage,
        US_TrainingCategoryPage,
        US_BackOfficePage,
        US_ContactsPage,
        US_CalendarPage,
        US_DripContactsPage,
        US_DripContactDetailsPage,
        US_DripCampaignsPage,
        US_DripContactListPage,
        US_SimpleHistoryPage,
        US_ShareCodesPage,
        US_EnrollmentPage,
        US_eCommercePage,
        US_EnrollCustomerPage,
        US_EnrollDistributorPage,
        US_PersonalURLPage,
        US_HelpPage,
        US_LoginPage,
        US_DripContactImportPage,
        US_DripAccountSetupPage,
        US_AddContactPage,
        US_FollowupPage,
        US_AddNotePage,
        US_ContactDetailsPage,
        US_ContactManagerPage,
        US_ContactSlidePage,
        US_WhiteBoardPage,
        US_TrainingListPage
    }


}
