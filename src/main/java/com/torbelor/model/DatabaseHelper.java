/*
 * Opens the app's SQLite database through ORMLite and hands out one DAO per entity table. onCreate
 * builds a table for each of thirty entity classes. onUpgrade runs whenever the stored schema
 * version is lower than DATABASE_VERSION; it drops those same thirty tables and calls onCreate, so
 * an upgrade discards every stored row instead of migrating it. Each getter creates its DAO on the
 * first call through getRuntimeExceptionDao and caches it in a field. close() shuts the connection
 * and resets the cached fields it lists, so later getter calls build fresh DAOs.
 */
package com.torbelor.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.torbelor.presentation.R;

import java.sql.SQLException;

/**
 * Android's SQLiteOpenHelper, which this class builds on through ORMLite, runs onCreate or
 * onUpgrade when the database is first opened, not when this object is constructed.
 */
public class DatabaseHelper  extends OrmLiteSqliteOpenHelper{

    /**
     * File name of the database on the device; changing it makes the app start from a new empty
     * database through onCreate instead of upgrading the existing file.
     */
    private final static String DATABASE_NAME = "torbelor.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file. Any increase,
     * for example from 32 to 33, triggers onUpgrade, which here wipes and rebuilds every table, so
     * raise it only when losing locally stored rows is acceptable. Lowering it sends the open to
     * SQLiteOpenHelper's default onDowngrade, which fails.
     */
    private final static int DATABASE_VERSION = 32;

    /**
     * Each DAO field starts null, is filled by its getter on first use and is then reused until
     * close() sets it back to null.
     */
    private RuntimeExceptionDao<Slide, Integer> slideRuntimeDao = null;
    private RuntimeExceptionDao<Banner, Integer> bannerRuntimeDao = null;
    private RuntimeExceptionDao<Team, Integer> teamRuntimeDao = null;
    private RuntimeExceptionDao<Notification, Integer> notificationRuntimeDao = null;
    private RuntimeExceptionDao<Training, Integer> trainingRuntimeDao = null;
    private RuntimeExceptionDao<CDTraining, Integer> CDtrainingRuntimeDao = null;
    private RuntimeExceptionDao<MyAccount, Integer> MyAccountRuntimeDao = null;
    private RuntimeExceptionDao<User, Integer> userRuntimeDao = null;
    private RuntimeExceptionDao<FCCategory, Integer> categoryRuntimeDao = null;
    private RuntimeExceptionDao<FCPresentation, Integer> presentationRuntimeDao = null;

    private RuntimeExceptionDao<ButtonConfigurations, Integer> buttonConfigurationsRuntimeDao = null;
    private RuntimeExceptionDao<Contacts, Integer> contactsRuntimeDao = null;
    private RuntimeExceptionDao<CustomURLs, Integer> customURLsRuntimeDao = null;
    private RuntimeExceptionDao<History, Integer> historyRuntimeDao = null;
    private RuntimeExceptionDao<HomePageButtons, Integer> homePageButtonsRuntimeDao = null;
    private RuntimeExceptionDao<HomePageRows, Integer> homePageRowsRuntimeDao = null;
    private RuntimeExceptionDao<Libraries, Integer> librariesRuntimeDao = null;
    private RuntimeExceptionDao<LibraryGroups, Integer> libraryGroupsRuntimeDao = null;
    private RuntimeExceptionDao<Presets, Integer> presetsRuntimeDao = null;
    private RuntimeExceptionDao<SideMenu, Integer> sideMenuRuntimeDao = null;
    private RuntimeExceptionDao<SideMenuItems, Integer> sideMenuItemsRuntimeDao = null;
    private RuntimeExceptionDao<SocialMediaLinks, Integer> socialMediaLinksRuntimeDao = null;

    private RuntimeExceptionDao<CampaignEmails, Integer> campaignEmailsRuntimeDao = null;
    private RuntimeExceptionDao<CampaignGroups, Integer> campaignGroupsRuntimeDao = null;
    private RuntimeExceptionDao<CampaignSent, Integer> campaignSentRuntimeDao = null;
    private RuntimeExceptionDao<Campaigns, Integer> campaignsRuntimeDao = null;
    private RuntimeExceptionDao<Note, Integer> noteRuntimeDao = null;
    private RuntimeExceptionDao<AppCodesPurchased, Integer> appCodesPurchasedRuntimeDao = null;
    private RuntimeExceptionDao<AppCodesShared, Integer> appCodesSharedRuntimeDao = null;


    /**
     * Cached the same way as the DAOs above; only getUsageStatsRuntimeDao assigns it.
     */
    private RuntimeExceptionDao<UsageStats, Integer> usageStatsRuntimeDao = null;

    public DatabaseHelper(Context context) {
        // R.raw.ormlite_config is ORMLite's table configuration resource, from which DAOs are
        // built instead of reflecting over entity annotations at runtime, so it must describe the
        // current entity fields.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    /**
     * Runs on a fresh install and again at the end of onUpgrade once the tables are gone. The db
     * argument goes unused because all work goes through connectionSource.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onCreate");

            // createTable issues a plain CREATE TABLE, which fails if the table already exists;
            // that is why onUpgrade must drop a table before this list recreates it.
            TableUtils.createTable(connectionSource, Slide.class);
            TableUtils.createTable(connectionSource, Banner.class);
            TableUtils.createTable(connectionSource, Team.class);
            TableUtils.createTable(connectionSource, Notification.class);
            TableUtils.createTable(connectionSource, Training.class);
            TableUtils.createTable(connectionSource, CDTraining.class);
            TableUtils.createTable(connectionSource, MyAccount.class);
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, FCCategory.class);
            TableUtils.createTable(connectionSource, FCPresentation.class);
            TableUtils.createTable(connectionSource, ButtonConfigurations.class);
            TableUtils.createTable(connectionSource, Contacts.class);
            TableUtils.createTable(connectionSource, CustomURLs.class);
            TableUtils.createTable(connectionSource, History.class);
            TableUtils.createTable(connectionSource, HomePageButtons.class);
            TableUtils.createTable(connectionSource, HomePageRows.class);
            TableUtils.createTable(connectionSource, Libraries.class);
            TableUtils.createTable(connectionSource, LibraryGroups.class);
            TableUtils.createTable(connectionSource, SideMenu.class);
            TableUtils.createTable(connectionSource, SideMenuItems.class);
            TableUtils.createTable(connectionSource, SocialMediaLinks.class);
            TableUtils.createTable(connectionSource, Presets.class);
            TableUtils.createTable(connectionSource, CampaignEmails.class);
            TableUtils.createTable(connectionSource, CampaignGroups.class);
            TableUtils.createTable(connectionSource, CampaignSent.class);
            TableUtils.createTable(connectionSource, Campaigns.class);
            TableUtils.createTable(connectionSource, Note.class);
            TableUtils.createTable(connectionSource, AppCodesPurchased.class);
            TableUtils.createTable(connectionSource, AppCodesShared.class);
            // A new entity needs a line here and a matching dropTable line in onUpgrade; otherwise
            // it is either never created or collides with its old table after an upgrade.
            TableUtils.createTable(connectionSource, UsageStats.class);



        } catch (SQLException e) {
            // Logged before rethrowing so the SQL cause appears in logcat even if the caller
            // discards the exception.
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            // Turning the checked exception into an unchecked one makes the database open fail
            // instead of continuing with some tables missing.
            throw new RuntimeException(e);
        }

    }

    /**
     * oldVersion and newVersion are never consulted. Any version change, however small, runs the
     * same drop-everything-then-recreate path.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onUpgrade");
            // The true argument makes dropTable ignore errors, so a table that does not exist yet,
            // such as one for an entity first added in this version, does not abort the upgrade.
            TableUtils.dropTable(connectionSource, Slide.class, true);
             TableUtils.dropTable(connectionSource, Banner.class, true);
            TableUtils.dropTable(connectionSource, Team.class, true);
            TableUtils.dropTable(connectionSource, Notification.class, true);
            TableUtils.dropTable(connectionSource, Training.class, true);
            TableUtils.dropTable(connectionSource, CDTraining.class, true);
            TableUtils.dropTable(connectionSource, MyAccount.class, true);
            TableUtils.dropTable(connectionSource, User.class, true);
            TableUtils.dropTable(connectionSource, FCCategory.class, true);
            TableUtils.dropTable(connectionSource, FCPresentation.class, true);
            TableUtils.dropTable(connectionSource, ButtonConfigurations.class, true);
            TableUtils.dropTable(connectionSource, Contacts.class, true);
            TableUtils.dropTable(connectionSource, CustomURLs.class, true);
            TableUtils.dropTable(connectionSource, History.class, true);
            TableUtils.dropTable(connectionSource, HomePageButtons.class, true);
            TableUtils.dropTable(connectionSource, HomePageRows.class, true);
            TableUtils.dropTable(connectionSource, Libraries.class, true);
            TableUtils.dropTable(connectionSource, LibraryGroups.class, true);
            TableUtils.dropTable(connectionSource, SideMenu.class, true);
            TableUtils.dropTable(connectionSource, SideMenuItems.class, true);
            TableUtils.dropTable(connectionSource, SocialMediaLinks.class, true);
            TableUtils.dropTable(connectionSource, Presets.class, true);
            TableUtils.dropTable(connectionSource, CampaignEmails.class, true);
            TableUtils.dropTable(connectionSource, CampaignGroups.class, true);
            TableUtils.dropTable(connectionSource, CampaignSent.class, true);
            TableUtils.dropTable(connectionSource, Campaigns.class, true);
            TableUtils.dropTable(connectionSource, Note.class, true);
            TableUtils.dropTable(connectionSource, AppCodesPurchased.class, true);
            TableUtils.dropTable(connectionSource, AppCodesShared.class, true);
            // The drop list mirrors the thirty classes in onCreate; a class left out here would
            // keep its old table and make its createTable call below fail.
            TableUtils.dropTable(connectionSource, UsageStats.class, true);

            // Recreates every table from the current entity definitions using the same list
            // onCreate uses, leaving the tables empty.
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            // Any drop or create failure ends up here, so the upgrade does not complete and the
            // database open fails.
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Lazy cache: the first call asks ORMLite for the DAO and stores it, and later calls return
     * that same instance until close() resets the field. RuntimeExceptionDao rethrows SQLException
     * as RuntimeException, so callers need no checked exception handling.
     */
    public RuntimeExceptionDao<Slide, Integer> getSlideDao() {
        if (slideRuntimeDao == null) {
            slideRuntimeDao = getRuntimeExceptionDao(Slide.class);
        }
        return slideRuntimeDao;
    }
    /**
     * Same lazy create-and-cache pattern as getSlideDao; every getter below follows it for its own
     * entity type with an Integer id.
     */
    public RuntimeExceptionDao<Banner, Integer> getBannerDao() {
        if (bannerRuntimeDao == null) {
            bannerRuntimeDao = getRuntimeExceptionDao(Banner.class);
        }
        return bannerRuntimeDao;
    }
    public RuntimeExceptionDao<Training, Integer> getTrainingDao() {
        if (trainingRuntimeDao == null) {
            trainingRuntimeDao = getRuntimeExceptionDao(Training.class);
        }
        return trainingRuntimeDao;
    }
    /**
     * Backed by the CDtrainingRuntimeDao field; its odd capitalisation must be kept wherever the
     * field is referenced, including close().
     */
    public RuntimeExceptionDao<CDTraining, Integer> getCDTrainingDao() {
        if (CDtrainingRuntimeDao == null) {
            CDtrainingRuntimeDao = getRuntimeExceptionDao(CDTraining.class);
        }
        return CDtrainingRuntimeDao;
    }
    public RuntimeExceptionDao<MyAccount, Integer> getMyAccountDao() {
        if (MyAccountRuntimeDao == null) {
            MyAccountRuntimeDao = getRuntimeExceptionDao(MyAccount.class);
        }
        return MyAccountRuntimeDao;
    }
    public RuntimeExceptionDao<User, Integer> getUserDao() {
        if (userRuntimeDao == null) {
            userRuntimeDao = getRuntimeExceptionDao(User.class);
        }
        return userRuntimeDao;
    }
    /**
     * Returns the FCCategory DAO; parseFCCategoryJSON takes a DAO of this type and runs raw SQL
     * against table fccategory through it.
     */
    public RuntimeExceptionDao<FCCategory, Integer> getCategoryDao() {
        if (categoryRuntimeDao == null) {
            categoryRuntimeDao = getRuntimeExceptionDao(FCCategory.class);
        }
        return categoryRuntimeDao;
    }
    /**
     * Returns the FCPresentation DAO; parseFCPresentationJSON takes a DAO of this type and runs a
     * raw UPDATE on table fcpresentation through it.
     */
    public RuntimeExceptionDao<FCPresentation, Integer> getPresentationDao() {
        if (presentationRuntimeDao == null) {
            presentationRuntimeDao = getRuntimeExceptionDao(FCPresentation.class);
        }
        return presentationRuntimeDao;
    }
    public RuntimeExceptionDao<Team, Integer> getTeamDao() {
        if (teamRuntimeDao == null) {
            teamRuntimeDao = getRuntimeExceptionDao(Team.class);
        }
        return teamRuntimeDao;
    }
    public RuntimeExceptionDao<Notification, Integer> getNotificationDao() {
        if (notificationRuntimeDao == null) {
            notificationRuntimeDao = getRuntimeExceptionDao(Notification.class);
        }
        return notificationRuntimeDao;
    }
    /**
     * From here on the getters carry a RuntimeDao suffix in their names, but their caching works
     * exactly like the getters above.
     */
    public RuntimeExceptionDao<ButtonConfigurations, Integer> getButtonConfigurationsRuntimeDao() {
        if (buttonConfigurationsRuntimeDao == null) {
            buttonConfigurationsRuntimeDao = getRuntimeExceptionDao(ButtonConfigurations.class);
        }
        return buttonConfigurationsRuntimeDao;
    }
    public RuntimeExceptionDao<Contacts, Integer> getContactsRuntimeDao() {
        if (contactsRuntimeDao == null) {
            contactsRuntimeDao = getRuntimeExceptionDao(Contacts.class);
        }
        return contactsRuntimeDao;
    }
    public RuntimeExceptionDao<CustomURLs, Integer> getCustomURLsRuntimeDao() {
        if (customURLsRuntimeDao == null) {
            customURLsRuntimeDao = getRuntimeExceptionDao(CustomURLs.class);
        }
        return customURLsRuntimeDao;
    }
    public RuntimeExceptionDao<History, Integer> getHistoryRuntimeDao() {
        if (historyRuntimeDao == null) {
            historyRuntimeDao = getRuntimeExceptionDao(History.class);
        }
        return historyRuntimeDao;
    }
    /**
     * The cached DAO lives in usageStatsRuntimeDao, declared apart from the other fields.
     */
    public RuntimeExceptionDao<UsageStats, Integer> getUsageStatsRuntimeDao() {
        if (usageStatsRuntimeDao == null) {
            usageStatsRuntimeDao = getRuntimeExceptionDao(UsageStats.class);
        }
        return usageStatsRuntimeDao;
    }
    public RuntimeExceptionDao<HomePageButtons, Integer> getHomePageButtonsRuntimeDao() {
        if (homePageButtonsRuntimeDao == null) {
            homePageButtonsRuntimeDao = getRuntimeExceptionDao(HomePageButtons.class);
        }
        return homePageButtonsRuntimeDao;
    }
    public RuntimeExceptionDao<HomePageRows, Integer> getHomePageRowsRuntimeDao() {
        if (homePageRowsRuntimeDao == null) {
            homePageRowsRuntimeDao = getRuntimeExceptionDao(HomePageRows.class);
        }
        return homePageRowsRuntimeDao;
    }
    public RuntimeExceptionDao<Libraries, Integer> getLibrariesRuntimeDao() {
        if (librariesRuntimeDao == null) {
            librariesRuntimeDao = getRuntimeExceptionDao(Libraries.class);
        }
        return librariesRuntimeDao;
    }
    public RuntimeExceptionDao<LibraryGroups, Integer> getLibraryGroupsRuntimeDao() {
        if (libraryGroupsRuntimeDao == null) {
            libraryGroupsRuntimeDao = getRuntimeExceptionDao(LibraryGroups.class);
        }
        return libraryGroupsRuntimeDao;
    }
    public RuntimeExceptionDao<Presets, Integer> getPresetsRuntimeDao() {
        if (presetsRuntimeDao == null) {
            presetsRuntimeDao = getRuntimeExceptionDao(Presets.class);
        }
        return presetsRuntimeDao;
    }
    public RuntimeExceptionDao<SideMenu, Integer> getSideMenuRuntimeDao() {
        if (sideMenuRuntimeDao == null) {
            sideMenuRuntimeDao = getRuntimeExceptionDao(SideMenu.class);
        }
        return sideMenuRuntimeDao;
    }
    public RuntimeExceptionDao<SideMenuItems, Integer> getSideMenuItemsRuntimeDao() {
        if (sideMenuItemsRuntimeDao == null) {
            sideMenuItemsRuntimeDao = getRuntimeExceptionDao(SideMenuItems.class);
        }
        return sideMenuItemsRuntimeDao;
    }
    public RuntimeExceptionDao<SocialMediaLinks, Integer> getSocialMediaLinksRuntimeDao() {
        if (socialMediaLinksRuntimeDao == null) {
            socialMediaLinksRuntimeDao = getRuntimeExceptionDao(SocialMediaLinks.class);
        }
        return socialMediaLinksRuntimeDao;
    }

    /**
     * The four campaign getters, from this one to getCampaignsRuntimeDao, each cache a separate
     * DAO for their own table.
     */
    public RuntimeExceptionDao<CampaignEmails, Integer> getCampaignEmailsRuntimeDao() {
        if (campaignEmailsRuntimeDao == null) {
            campaignEmailsRuntimeDao = getRuntimeExceptionDao(CampaignEmails.class);
        }
        return campaignEmailsRuntimeDao;
    }

    public RuntimeExceptionDao<CampaignGroups, Integer> getCampaignGroupsRuntimeDao() {
        if (campaignGroupsRuntimeDao == null) {
            campaignGroupsRuntimeDao = getRuntimeExceptionDao(CampaignGroups.class);
        }
        return campaignGroupsRuntimeDao;
    }

    public RuntimeExceptionDao<CampaignSent, Integer> getCampaignSentRuntimeDao() {
        if (campaignSentRuntimeDao == null) {
            campaignSentRuntimeDao = getRuntimeExceptionDao(CampaignSent.class);
        }
        return campaignSentRuntimeDao;
    }

    public RuntimeExceptionDao<Campaigns, Integer> getCampaignsRuntimeDao() {
        if (campaignsRuntimeDao == null) {
            campaignsRuntimeDao = getRuntimeExceptionDao(Campaigns.class);
        }
        return campaignsRuntimeDao;
    }
    /**
     * Cached like the others; the matching table is created and dropped alongside AppCodesShared
     * in onCreate and onUpgrade.
     */
    public RuntimeExceptionDao<AppCodesPurchased, Integer> getAppCodesPurchasedRuntimeDao() {
        if (appCodesPurchasedRuntimeDao == null) {
            appCodesPurchasedRuntimeDao = getRuntimeExceptionDao(AppCodesPurchased.class);
        }
        return appCodesPurchasedRuntimeDao;
    }

    public RuntimeExceptionDao<AppCodesShared, Integer> getAppCodesSharedRuntimeDao() {
        if (appCodesSharedRuntimeDao == null) {
            appCodesSharedRuntimeDao = getRuntimeExceptionDao(AppCodesShared.class);
        }
        return appCodesSharedRuntimeDao;
    }
    /**
     * Last getter; its field is among those that close() resets.
     */
    public RuntimeExceptionDao<Note, Integer> getNoteRuntimeDao() {
        if (noteRuntimeDao == null) {
            noteRuntimeDao = getRuntimeExceptionDao(Note.class);
        }
        return noteRuntimeDao;
    }

    /**
     * Close the database connections and clear any cached DAOs.
     */
    @Override
    public void close() {
        // super.close() releases the ORMLite connection source first; each field nulled afterwards
        // makes its getter fetch a new DAO on the next call instead of reusing one tied to the
        // closed connection.
        super.close();
        slideRuntimeDao = null;
        bannerRuntimeDao = null;
        trainingRuntimeDao = null;
        CDtrainingRuntimeDao = null;
        MyAccountRuntimeDao = null;
        userRuntimeDao = null;
        categoryRuntimeDao = null;
        buttonConfigurationsRuntimeDao = null;
        contactsRuntimeDao = null;
        customURLsRuntimeDao = null;
        historyRuntimeDao = null;
        homePageButtonsRuntimeDao = null;
        homePageRowsRuntimeDao = null;
        librariesRuntimeDao = null;
        libraryGroupsRuntimeDao = null;
        presetsRuntimeDao = null;
        sideMenuRuntimeDao = null;
        sideMenuItemsRuntimeDao = null;
        socialMediaLinksRuntimeDao = null;
        campaignEmailsRuntimeDao = null;
        campaignGroupsRuntimeDao = null;
        campaignSentRuntimeDao = null;
        campaignsRuntimeDao = null;
        noteRuntimeDao = null;
        appCodesPurchasedRuntimeDao = null;
        appCodesSharedRuntimeDao = null;
    }
}
