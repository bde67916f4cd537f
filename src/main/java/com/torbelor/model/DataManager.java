/*
 * Serves as one access point to the local OrmLite database and to counters kept in default
 * SharedPreferences. Most user-scoped queries start from userAccount, which maps the stored
 * USER_ID to a User row, and yield an empty list or null when that user is missing or has no
 * primary group. Each DAO is refetched through getHelper right before use. New records take local
 * IDs from incrementing preference counters and synced_status 1, which the upload queries select.
 * Drip campaigns start in setupDripCampaign, which sends the first email, while
 * processDripCampaigns and getPendingEmails later find the first unsent email and test whether it
 * is due.
 */
package com.torbelor.model;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.torbelor.presentation.ActivityPendingEmails;
import com.torbelor.presentation.BaseApplication;
import com.torbelor.utils.InstallationIdentifier;
import com.torbelor.utils.SendEmail;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Each instance keeps its own context, preference handle and helper reference, and shares nothing
 * with other instances except through the database and SharedPreferences. setupDripCampaign and
 * processDripCampaigns build a second DataManager for some reads while still writing through this
 * instance's helper, so both instances hold a helper until each is released.
 */
public class DataManager {

    /**
     * Filled once in the constructor and read by userAccount for USER_ID. Methods that take their
     * own Context argument read and write the counters through that context's default preferences
     * instead, which resolve to the same preference file when the contexts belong to the same app.
     */
    private SharedPreferences prefs = null;

    /* Activation */
    private RuntimeExceptionDao<User, Integer> mUserDao = null;
    /**
     * Every DAO field below is reassigned from getHelper inside each method that uses it, so a
     * field only holds whatever the latest call fetched. The user DAO above is set only by
     * userAccount, and only when a non-zero USER_ID is stored; updateUser relies on that earlier
     * call.
     */
    private RuntimeExceptionDao<CDTraining, Integer> trainingDao = null;
    private RuntimeExceptionDao<Training, Integer> trainingCategoryDao = null;
    private RuntimeExceptionDao<HomePageButtons, Integer> homePageButtonDao = null;
    private RuntimeExceptionDao<HomePageRows, Integer> homePageRowsDao = null;
    private RuntimeExceptionDao<SocialMediaLinks, Integer> socialDao = null;
    private RuntimeExceptionDao<CustomURLs, Integer> customURLdao = null;
    private RuntimeExceptionDao<SideMenuItems, Integer> sideMenuItemsDoa = null;
    private RuntimeExceptionDao<SideMenu, Integer> sideMenuDoa = null;
    private RuntimeExceptionDao<Presets, Integer> presetDoa = null;
    private RuntimeExceptionDao<ButtonConfigurations, Integer> buttonConfigurationsDoa = null;
    private RuntimeExceptionDao<LibraryGroups, Integer> libraryGroupsDao = null;
    private RuntimeExceptionDao<Libraries, Integer> librariesDao = null;
    private RuntimeExceptionDao<History, Integer> historyDao = null;
    private RuntimeExceptionDao<FCPresentation, Integer> presentationDao = null;
    private RuntimeExceptionDao<CampaignEmails, Integer> campaignEmailsDao = null;
    private RuntimeExceptionDao<CampaignGroups, Integer> campaignGroupsDao = null;
    private RuntimeExceptionDao<CampaignSent, Integer> campaignSentDao = null;
    private RuntimeExceptionDao<Campaigns, Integer> campaignsDao = null;
    private RuntimeExceptionDao<Note, Integer> notesDao = null;
    private RuntimeExceptionDao<Contacts, Integer> contactsDao = null;
    private RuntimeExceptionDao<AppCodesPurchased, Integer> appCodesPurchasedDao = null;
    private RuntimeExceptionDao<AppCodesShared, Integer> appCodesSharedDao = null;
    private RuntimeExceptionDao<UsageStats, Integer> usageStatsSharedDao = null;
    /**
     * The single OrmLite helper reference this instance currently holds. getHelper swaps it for a
     * fresh one on each call and onDestroy gives it back, so between those calls the instance owns
     * exactly one acquisition.
     */
    private DatabaseHelper dbHelper;

    /**
     * Used for preferences, helper acquisition, the reminder PendingIntent and the AlarmManager
     * lookup, so it must stay usable for as long as the instance is used.
     */
    private Context context;
    /**
     * Preference key under which processDripCampaigns stores the epoch milliseconds of its latest
     * run; because it lives in preferences, the one-minute spacing holds across instances and
     * restarts.
     */
    public static final String LAST_PROCESS_DATE = "LAST_PROCESS_DATE";
    /**
     * Re-entry guard for processDripCampaigns. It is a plain instance field, so it only blocks a
     * second run through the same DataManager; runs through other instances are spaced only by the
     * LAST_PROCESS_DATE timestamp.
     */
    private boolean processingCampaigns;

    /**
     * Only stores the context and its default preferences; no database work happens until the
     * first method calls getHelper.
     */
    public DataManager(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /* Releases the OrmLite helper */
    protected void onDestroy() {
        // OpenHelperManager counts acquisitions, so each getHelper must be matched by one release.
        // Nulling the field afterwards makes a second onDestroy call do nothing instead of
        // releasing a count this instance no longer holds.
        if (dbHelper != null) {
            OpenHelperManager.releaseHelper();
            dbHelper = null;
        }
    }

    /*
     * Releases any previous helper before acquiring a fresh one
     */
    public DatabaseHelper getHelper() {
        // Releasing the previous helper before acquiring a new one keeps this instance's share of
        // the OpenHelperManager count at one, however many methods call getHelper. The returned
        // helper stays valid until the next getHelper or onDestroy on this instance.
        if (dbHelper != null) {
            OpenHelperManager.releaseHelper();
            dbHelper = null;
        }
        dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        return dbHelper;
    }

    /*
     * User Information grab
     */
    public User userAccount() {

        // A missing USER_ID reads as 0, which is treated as no signed-in user, so callers get null
        // without any database access.
        Integer userID = prefs.getInt("USER_ID", 0);
        Log.i("quill", "get userID : " + userID);
        if (userID != 0) {
            // Assigning the field here, not a local, is what lets updateUser later write through
            // the same DAO.
            mUserDao = getHelper().getUserDao();
            if (mUserDao != null) {
                try {
                    // queryForId yields null when no row has this ID; any exception from the DAO
                    // is logged and also turns into a null result, so callers cannot tell a
                    // missing user from a read failure.
                    return mUserDao.queryForId(userID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /*
     * Post Activation methods
     */
    public void updateUser(User user) {
        // Requires a prior userAccount call that found a stored USER_ID, since that is the only
        // place this DAO field is assigned. update writes the row matching the object's ID.
        mUserDao.update(user);// used to save data in table
    }

    /**
     * Like the other single-ID lookups here, this returns null when no row has the ID, and the
     * runtime DAO turns SQL failures into an unchecked exception that reaches the caller.
     */
    public HomePageButtons homePageButton(Integer homePageButtonID) {
        homePageButtonDao = getHelper().getHomePageButtonsRuntimeDao();
        HomePageButtons object = (HomePageButtons) homePageButtonDao.queryForId(homePageButtonID);
        return object;
    }

    public FCPresentation presentation(Integer presentationID) {
        presentationDao = getHelper().getPresentationDao();
        FCPresentation object = presentationDao.queryForId(presentationID);
        return object;
    }

    /**
     * Returns the first SocialMediaLinks row for the user's primary group, or null when there is
     * no user, the group ID is 0 or less, no row matches, or the query fails. No ordering is set,
     * so with several matching rows the one returned depends on the database.
     */
    public SocialMediaLinks socialMediaLinks() {
        socialDao = getHelper().getSocialMediaLinksRuntimeDao();
        User mUser = userAccount();
        if (mUser != null) {
            if (mUser.getPrimaryGroupID() > 0) {
                QueryBuilder<SocialMediaLinks, Integer> qBuilder = socialDao.queryBuilder();
                try {
                    qBuilder.where().eq("primaryGroupID", mUser.getPrimaryGroupID());
                    PreparedQuery<SocialMediaLinks> pQuery = qBuilder.prepare();
                    List<SocialMediaLinks> daoList = socialDao.query(pQuery);
                    if (!daoList.isEmpty()) {
                        return (SocialMediaLinks) daoList.get(0);
                    }
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return null;
    }

    public CustomURLs customURL(Integer url_id) {
        customURLdao = getHelper().getCustomURLsRuntimeDao();
        CustomURLs object = (CustomURLs) customURLdao.queryForId(url_id);
        return object;
    }

    public SideMenuItems sideMenuItem(Integer sideMenuItemID) {
        sideMenuItemsDoa = getHelper().getSideMenuItemsRuntimeDao();
        SideMenuItems object = sideMenuItemsDoa.queryForId(sideMenuItemID);
        return object;
    }

    public Presets preset(Integer presetID) {
        presetDoa = getHelper().getPresetsRuntimeDao();
        Presets object = (Presets) presetDoa.queryForId(presetID);
        return object;
    }

    public ButtonConfigurations buttonConfiguration(Integer uniqueID) {
        buttonConfigurationsDoa = getHelper().getButtonConfigurationsRuntimeDao();
        ButtonConfigurations object = (ButtonConfigurations) buttonConfigurationsDoa
                .queryForId(uniqueID);
        return object;
    }

    /**
     * Only the "facebook" key yields a value; any other key, a missing link row, a missing
     * CustomURLs row or a blank URL all give the empty string.
     */
    public String socialURL(String whichSocial) {
        SocialMediaLinks sml = socialMediaLinks();
        if (sml != null && sml.getPrimaryGroupID() > 0 && "facebook".equals(whichSocial)) {
            // The facebook column holds the numeric ID of a CustomURLs row. parseInt throws
            // NumberFormatException on text that is not a number, and that exception is not caught
            // here, so it reaches the caller.
            Integer facebookID = Integer.parseInt(sml.facebook);
            CustomURLs customURL = customURL(facebookID);
            if (customURL != null) {
                if (customURL.url.length() > 0) {
                    return customURL.url;
                }

            }

        }

        return "";

    }

    /**
     * Builds one string map per side menu entry for the user's primary group, in ascending
     * priority. With no user, a user or group ID of 0 or less, or a query failure, the list comes
     * back empty.
     */
    public List<Object> sideMenu() {
        List<Object> sideMenuList = new ArrayList<Object>();
        User user = userAccount();

        if (user != null) {
            if (user.getUserID() > 0 && user.getPrimaryGroupID() > 0) {
                sideMenuDoa = getHelper().getSideMenuRuntimeDao();
                QueryBuilder<SideMenu, Integer> qBuilder = sideMenuDoa.queryBuilder();
                try {
                    qBuilder.where().eq("primaryGroupID", user.getPrimaryGroupID());
                    qBuilder.orderBy("priority", true);
                    PreparedQuery<SideMenu> pQuery = qBuilder.prepare();
                    List<SideMenu> daoList = sideMenuDoa.query(pQuery);
                    Iterator<SideMenu> iter = daoList.iterator();
                    while (iter.hasNext()) {
                        SideMenu itemRef = iter.next();
                        // Each SideMenu row only links to a SideMenuItems row by ID; links to a
                        // missing item, or to an item whose ID is 0 or less, are dropped without a
                        // placeholder entry.
                        SideMenuItems item = sideMenuItem(itemRef.sideMenuItemID);
                        if (item != null) {
                            if (item.sideMenuItemID > 0) {
                                HashMap<String, String> hashmap = new HashMap<String, String>();
                                // Normalising to the empty string lets the equals checks below run
                                // on null types without a NullPointerException; such items fall
                                // into the "No Type" branch.
                                String type = checkForNullString(item.type);
                                hashmap.put("type", type);
                                hashmap.put("image", checkForNullString(item.image));
                                hashmap.put("imageType", checkForNullString(item.imageType));
                                hashmap.put("key", checkForNullString(item.key));
                                hashmap.put("name", checkForNullString(item.name));
                                hashmap.put("primaryGroupID",
                                        Integer.toString(itemRef.primaryGroupID));
                                hashmap.put("priority", Integer.toString(itemRef.priority));

                                // value2 holds the target of the entry: the preset key for
                                // "appPage", the custom URL for "url" and the library ID as text
                                // for "library". When the preset or URL row is missing, value2 is
                                // left out of the map entirely.
                                if (type.equals("appPage")) {
                                    Presets preset = preset(item.presetID);
                                    if (preset != null) {
                                        hashmap.put("value2", checkForNullString(preset.key));
                                    }
                                } else if (type.equals("url")) {
                                    CustomURLs customURL = customURL(item.url_id);
                                    if (customURL != null) {
                                        hashmap.put("value2", checkForNullString(customURL.url));
                                    }
                                } else if (type.equals("library")) {
                                    hashmap.put("value2", Integer.toString(item.libraryID));
                                } else {
                                    hashmap.put("value2", "No Type");
                                }

                                sideMenuList.add(hashmap);
                            }
                        }

                    }

                } catch (SQLException e1) {
                    // The SQLException can only come from building or running the query, before
                    // any entry is added, so this path returns the empty list.
                    e1.printStackTrace();
                }
            }
        }

        return sideMenuList;
    }

    /**
     * Produces one map per home page row for the user's group and the given device type, in
     * ascending priority. Each map holds buttonConfiguration, numButtons and up to four button
     * maps under keys button1 to button4.
     */
    public List<Object> homePageRows(String deviceType) {
        List<Object> homePageRowsList = new ArrayList<Object>();
        User user = userAccount();
        if (user != null) {
            if (user.getUserID() > 0 && user.getPrimaryGroupID() > 0) {

                homePageRowsDao = getHelper().getHomePageRowsRuntimeDao();
                QueryBuilder<HomePageRows, Integer> qBuilder = homePageRowsDao.queryBuilder();
                try {
                    qBuilder.where().eq("primaryGroupID", user.getPrimaryGroupID()).and()
                            .eq("deviceType", deviceType);
                    qBuilder.orderBy("priority", true);
                    PreparedQuery<HomePageRows> pQuery = qBuilder.prepare();
                    List<HomePageRows> daoList = homePageRowsDao.query(pQuery);
                    Iterator<HomePageRows> iter = daoList.iterator();

                    while (iter.hasNext()) {
                        HomePageRows row = iter.next();
                        // buttonConfiguration returns null when the row's configuration ID has no
                        // match; the field access on the next line then throws, the
                        // RuntimeException catch below ends the whole loop, and only the rows
                        // built before it are returned.
                        ButtonConfigurations bc = buttonConfiguration(row.rowConfiguration);
                        // Rows whose configuration declares no buttons or has a blank layout
                        // string are skipped entirely and add nothing to the result.
                        if (bc.numButtons > 0 && bc.buttonConfiguration.length() > 0) {

                            HashMap<String, Object> hashmap = new HashMap<String, Object>();
                            hashmap.put("buttonConfiguration", bc.buttonConfiguration);
                            hashmap.put("numButtons", bc.numButtons);
                            String buttonName;
                            // Slots run from 1 to numButtons. Only four button columns exist, so a
                            // configuration with numButtons 6 leaves buttonID 0 for slots 5 and 6,
                            // and those slots are skipped. With numButtons 3 only button1, button2
                            // and button3 are read.
                            for (int i = 1; i <= bc.numButtons; i++) {
                                Integer buttonID = 0;
                                if (i == 1) {
                                    buttonID = row.button1;
                                } else if (i == 2) {
                                    buttonID = row.button2;
                                } else if (i == 3) {
                                    buttonID = row.button3;
                                } else if (i == 4) {
                                    buttonID = row.button4;
                                }
                                // An ID of 0 marks an empty slot; its buttonN key is simply absent
                                // from the row map, so consumers must handle gaps such as button1
                                // and button3 without button2.
                                if (buttonID > 0) {
                                    HomePageButtons homePageButton = homePageButton(buttonID);
                                    if (homePageButton != null) {
                                        if (homePageButton.homePageButtonID > 0) {
                                            HashMap<String, Object> buttonItem = new HashMap<String, Object>();
                                            String type = checkForNullString(homePageButton.type);
                                            buttonItem.put("type", type);
                                            buttonItem.put("phoneImage",
                                                    checkForNullString(homePageButton.phoneImage));
                                            buttonItem.put("homePageButtonID",
                                                    homePageButton.homePageButtonID);
                                            buttonItem.put("phoneImageType",
                                                    checkForNullString(homePageButton.phoneImageType));
                                            buttonItem.put("tabletImage",
                                                    checkForNullString(homePageButton.tabletImage));
                                            buttonItem
                                                    .put("tabletImageType",
                                                            checkForNullString(homePageButton.tabletImageType));
                                            buttonItem.put("key",
                                                    checkForNullString(homePageButton.key));
                                            buttonItem.put("name",
                                                    checkForNullString(homePageButton.name));
                                            buttonItem.put("phoneFontSize",
                                                    homePageButton.phoneFontSize);
                                            buttonItem.put("phoneFontName",
                                                    checkForNullString(homePageButton.phoneFontName));
                                            buttonItem.put("phoneLabelOriginX",
                                                    homePageButton.phoneLabelOriginX);
                                            buttonItem.put("phoneLabelOriginY",
                                                    homePageButton.phoneLabelOriginY);
                                            buttonItem.put("tabletFontSize",
                                                    homePageButton.tabletFontSize);
                                            buttonItem.put("tabletFontName",
                                                    checkForNullString(homePageButton.tabletFontName));
                                            buttonItem.put("tabletLabelOriginX",
                                                    homePageButton.tabletLabelOriginX);
                                            buttonItem.put("tabletLabelOriginY",
                                                    homePageButton.tabletLabelOriginY);
                                            // Defaults value2 to the empty string so a button
                                            // whose type is none of the three known ones still has
                                            // the key.
                                            buttonItem.put("value2", "");

                                            if (type.equals("appPage")) {
                                                // preset and customURL return null for missing rows,
                                                // and dereferencing .key or .url then throws
                                                // NullPointerException, which the RuntimeException
                                                // catch turns into an early end of the whole method.
                                                buttonItem.put("value2",
                                                        checkForNullString(preset(
                                                                homePageButton.presetID).key));
                                            } else if (type.equals("url")) {
                                                buttonItem.put("value2",
                                                        checkForNullString(customURL(
                                                                homePageButton.url_id).url));
                                            } else if (type.equals("library")) {
                                                buttonItem.put("value2",
                                                        Integer.toString(homePageButton.libraryID));
                                            }

                                            // Keys are built from the slot number, so a button
                                            // keeps its slot position even when earlier slots were
                                            // empty.
                                            buttonName = "button" + i;
                                            hashmap.put(buttonName, buttonItem);
                                        }
                                    }
                                }
                            }
                            homePageRowsList.add(hashmap);
                        }
                    }

                } catch (SQLException e1) {
                    e1.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }

        return homePageRowsList;
    }

    /*
     * Home Page methods end
     */

    /*
     * Library methods
     */

    public Libraries library(Integer libraryID) {
        // Returns null when no library row has this ID; the library methods below use the
        // LibraryGroups table, not this row, to decide membership.
        librariesDao = getHelper().getLibrariesRuntimeDao();
        Libraries object = (Libraries) librariesDao.queryForId(libraryID);
        return object;
    }

    public CDTraining libraryItem(Integer uniqueID) {
        trainingDao = getHelper().getCDTrainingDao();
        CDTraining object = trainingDao.queryForId(uniqueID);
        return object;
    }

    /*
     * Library methods end
     */

    /*
     * Drip Campaigns methods
     */

    public Campaigns campaign(Integer uniqueID) {
        campaignsDao = getHelper().getCampaignsRuntimeDao();
        Campaigns object = (Campaigns) campaignsDao.queryForId(uniqueID);
        return object;
    }

    public CampaignGroups campaignGroup(Integer uniqueID) {
        campaignGroupsDao = getHelper().getCampaignGroupsRuntimeDao();
        CampaignGroups object = (CampaignGroups) campaignGroupsDao.queryForId(uniqueID);
        return object;
    }

    public CampaignSent campaignSent(Integer uniqueID) {
        campaignSentDao = getHelper().getCampaignSentRuntimeDao();
        CampaignSent object = (CampaignSent) campaignSentDao.queryForId(uniqueID);
        return object;
    }

    public CampaignEmails campaignEmail(Integer uniqueID) {
        campaignEmailsDao = getHelper().getCampaignEmailsRuntimeDao();
        CampaignEmails object = (CampaignEmails) campaignEmailsDao.queryForId(uniqueID);
        return object;
    }

    public Note note(Integer uniqueID) {
        notesDao = getHelper().getNoteRuntimeDao();
        Note object = (Note) notesDao.queryForId(uniqueID);
        return object;
    }

    public Contacts getContact(Integer uniqueID) {
        contactsDao = getHelper().getContactsRuntimeDao();
        Contacts object = contactsDao.queryForId(uniqueID);
        return object;
    }

    /**
     * Looks a contact up by the device-local number handed out by contact(), independent of the
     * server uniqueID. Returns the first match, or null when none exists or the query fails.
     */
    public Contacts getContactByLocalID(Integer localContactID) {

        contactsDao = getHelper().getContactsRuntimeDao();

        QueryBuilder<Contacts, Integer> qBuilder = contactsDao.queryBuilder();
        try {
            qBuilder.where().eq("localContactID", localContactID);
            PreparedQuery<Contacts> pQuery = qBuilder.prepare();
            List<Contacts> daoList = contactsDao.query(pQuery);
            if (!daoList.isEmpty()) {
                return daoList.get(0);
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        return null;

    }

    /*
     * Contact
     */

    public Contacts contact(final MyAccount rec, boolean createNew, final Context context) {
        String firstName = checkForNullString(rec.getFirstName());
        String lastName = checkForNullString(rec.getLastName());
        String phone = checkForNullString(rec.getMobile());
        String email = checkForNullString(rec.getEmail());

        Contacts theContact = null;
        // A lookup needs at least one channel (email or phone) and at least one name part. When
        // that fails no query runs, theContact stays null, and with createNew a fresh contact is
        // still built from whatever fields exist.
        if ((email.length() > 0 || phone.length() > 0)
                && (firstName.length() > 0 || lastName.length() > 0)) {
            contactsDao = getHelper().getContactsRuntimeDao();

            User mUser = userAccount();
            String emailTemp = email;
            String phoneTemp = phone;
            // An empty email would match every contact with a blank email column, so the
            // comparison uses this fixed non-empty string instead, which only matches a row
            // storing that exact text. The phone value is handled the same way.
            if (emailTemp.length() == 0) {
                emailTemp = "abcdef9999abcdef9999";
            }
            if (phoneTemp.length() == 0) {
                phoneTemp = "abcdef9999abcdef9999";
            }
            if (mUser != null) {
                if (mUser.getPrimaryGroupID() > 0) {
                    QueryBuilder<Contacts, Integer> qBuilder = contactsDao.queryBuilder();
                    try {
                        // The resulting condition is userID AND (email OR phone OR (firstName AND
                        // lastName)); ORMLite's and/or calls on a Where take the clauses just
                        // added to it and group them. The name values are already normalised, so
                        // the extra checkForNullString calls leave them unchanged.
                        Where<Contacts, Integer> where = qBuilder.where();
                        // the name eq clauses are in parenthesis
                        where.and(
                                where.eq("userID", mUser.getUserID()),
                                where.or(
                                        where.eq("email", emailTemp),
                                        where.eq("phone", phoneTemp),
                                        where.and(where.eq("firstName",
                                                checkForNullString(firstName)),
                                                where.eq("lastName", checkForNullString(lastName)))));
                        // Rows come in descending first-name order and the loop keeps the last
                        // one, so the match with the alphabetically lowest first name wins. With
                        // matches "Bob" and "Ann", the order is Bob then Ann and Ann is returned.
                        qBuilder.orderBy("firstName", false);
                        PreparedQuery<Contacts> pQuery = qBuilder.prepare();
                        List<Contacts> daoList = contactsDao.query(pQuery);
                        Iterator<Contacts> iter = daoList.iterator();
                        while (iter.hasNext()) {
                            theContact = iter.next();
                        }
                    } catch (SQLException e1) {
                        e1.printStackTrace();
                    }

                }
            }
        }

        // Reached when no match was found (or no lookup ran) and the caller asked for creation;
        // when createNew is false and nothing matched, null is returned.
        if (theContact == null && createNew == true) {
            theContact = new Contacts();
            // A missing USER_ID is stored as -1 on the contact; this reads the context passed in,
            // not the instance's own preference handle.
            int userId = PreferenceManager.getDefaultSharedPreferences(context).getInt("USER_ID",
                    -1);
            theContact.setUserID(userId);
            theContact.setDeviceID(InstallationIdentifier.id(BaseApplication.getAppContext()));
            theContact.setUpdate_date("");
            theContact.setUniqueID(-1);
            // Local contact numbers come from a counter in preferences: a stored 5 gives 6, and a
            // missing or non-positive value gives 1. The counter is committed at once, before the
            // contact is saved, so an unsaved contact still consumes its number.
            int localContactID = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                    "localContactID", -1);
            if (localContactID <= 0) {
                localContactID = 1;
            } else {
                localContactID++;
            }
            theContact.setLocalContactID(localContactID);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("localContactID", localContactID);
            editor.commit();

            theContact.setFirstName(checkForNullString(firstName));
            theContact.setLastName(checkForNullString(lastName));
            theContact.setPhone(checkForNullString(phone));
            theContact.setEmail(checkForNullString(email));
            theContact.setAddress(checkForNullString(rec.getAddress()));
            theContact.setBirthdate("");
            theContact.setDoTerraDate("");
            theContact.setContactDate("");
            theContact.setSpouseName("");
            theContact.setRank("");
            theContact.setType("");
            theContact.setDeleted(0);
            // synced_status 1 is the value getContactsUpload selects, so a newly built contact is
            // queued for upload once it is saved.
            theContact.setSynced_status(1);
            theContact.setPriority("");
            theContact.setStep1Complete(0);
            theContact.setStep2Complete(0);
            theContact.setStep3Complete(0);
            theContact.setStep4Complete(0);
            theContact.setStep5Complete(0);
            theContact.setContactDate("");
        } else {
            // Merging only fills fields that are blank on the stored contact; it never overwrites
            // an existing name, email or phone with the account's values.
            if (theContact != null) {
                if (theContact.getFirstName() == null || theContact.getFirstName().length() == 0) {
                    if (firstName != null && firstName.length() > 0) {
                        theContact.setFirstName(firstName);
                    }
                }
                if (theContact.getLastName() == null || theContact.getLastName().length() == 0) {
                    if (lastName != null && lastName.length() > 0) {
                        theContact.setLastName(lastName);
                    }
                }
                if (theContact.getEmail() == null || theContact.getEmail().length() == 0) {
                    if (email != null && email.length() > 0) {
                        theContact.setEmail(email);
                    }
                }
                if (theContact.getPhone() == null || theContact.getPhone().length() == 0) {
                    if (phone != null && phone.length() > 0) {
                        theContact.setPhone(phone);
                    }
                }
            }
        }
        // undelete a deleted contact when asked to create it
        if (theContact != null && theContact.getDeleted() == 1 && createNew == true) {
            theContact.setDeleted(0);
        }

        // Changes from the merge and undelete steps exist only on this object until a caller
        // writes it back.
        return theContact;
    }

    /**
     * Returns true only when a matching contact exists and is not marked deleted (deleted value
     * 1). The lookup never creates a contact, and the log line only reports the name and deleted
     * flag.
     */
    public boolean contactExist(final MyAccount rec, final Context context) {
        Contacts contact = contact(rec, false, context);
        if (contact == null) {
            return false;
        }
        if (contact.getDeleted() == 1) {
            // this person was deleted
            return false;
        }
        String name = contact.getFirstName();
        if (name == null) {
            name = "null";
        }
        Log.i("quill", name + " : deleted: " + contact.getDeleted().toString());

        return true;
    }

    /**
     * Reuses a matching contact and clears its deleted flag, or creates a new one; in both cases
     * the record is written with createOrUpdate, which inserts or updates depending on whether the
     * object's ID already exists in the table.
     */
    public void importContact(final MyAccount rec, final Context context) {
        Contacts contact = contact(rec, false, context);
        if (contact != null) {
            contact.setDeleted(0);
        } else {
            contact = contact(rec, true, context);
        }
        RuntimeExceptionDao<Contacts, Integer> importContactsDao = getHelper()
                .getContactsRuntimeDao();
        importContactsDao.createOrUpdate(contact);
    }

    /**
     * Returns the user's non-deleted contacts sorted by last name then first name, ignoring case.
     * With no user, no primary group or a query failure, an empty list is returned.
     */
    public List<Contacts> allContacts() {
        contactsDao = getHelper().getContactsRuntimeDao();
        User mUser = userAccount();

        List<Contacts> listAll = new ArrayList<Contacts>();
        List<Contacts> listToSend = new ArrayList<Contacts>();

        if (mUser != null) {
            if (mUser.getPrimaryGroupID() > 0) {
                QueryBuilder<Contacts, Integer> qBuilder = contactsDao.queryBuilder();
                try {
                    // The query already excludes deleted rows; the loop below repeats the check on
                    // each object, where a null deleted value counts as not deleted.
                    qBuilder.where().eq("userID", mUser.getUserID()).and().ne("deleted", 1);
                    qBuilder.orderBy("lastName", true);
                    qBuilder.orderBy("firstName", true);
                    PreparedQuery<Contacts> pQuery = qBuilder.prepare();
                    List<Contacts> daoList = contactsDao.query(pQuery);

                    Iterator<Contacts> iter = daoList.iterator();
                    while (iter.hasNext()) {
                        Contacts item = iter.next();
                        if (item.getDeleted() != null && item.getDeleted().equals(1)) {
                            continue;
                        }
                        listToSend.add(item);
                    }
                    // The in-memory sort replaces the database ordering with a case-insensitive
                    // one. "smith" sorts after "Adams"; for two contacts named "Lee", first names
                    // "bo" and "Al" sort as Al then bo. Null names would throw
                    // NullPointerException, which the SQLException catch does not cover.
                    Collections.sort(listToSend, new Comparator<Contacts>() {
                        public int compare(final Contacts obj1, final Contacts obj2) {
                            // LAST NAME
                            if (obj1.getLastName().equalsIgnoreCase(obj2.getLastName())) {
                                return obj1.getFirstName().toLowerCase()
                                        .compareTo(obj2.getFirstName().toLowerCase());
                            }

                            {
                                return obj1.getLastName().toLowerCase()
                                        .compareTo(obj2.getLastName().toLowerCase());
                            }
                        }
                    });
                    return listToSend;
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return listAll;
    }

    /**
     * Selects the user's contacts with synced_status 1, the flag new contacts receive, ordered by
     * first name; deleted contacts are included so their deletion can be sent as well.
     */
    public List<Contacts> getContactsUpload() {
        contactsDao = getHelper().getContactsRuntimeDao();
        User mUser = userAccount();

        List<Contacts> listAll = new ArrayList<Contacts>();
        List<Contacts> listToSend = new ArrayList<Contacts>();

        if (mUser != null) {
            if (mUser.getPrimaryGroupID() > 0) {
                QueryBuilder<Contacts, Integer> qBuilder = contactsDao.queryBuilder();
                try {
                    qBuilder.where().eq("userID", mUser.getUserID()).and().eq("synced_status", 1);
                    qBuilder.orderBy("firstName", true);
                    PreparedQuery<Contacts> pQuery = qBuilder.prepare();
                    List<Contacts> daoList = contactsDao.query(pQuery);
                    return daoList;
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return listAll;
    }

    /**
     * Writes the contact with createOrUpdate, inserting it when its ID is not yet in the table and
     * updating it otherwise.
     */
    public void updateContact(Contacts contact) {
        contactsDao = getHelper().getContactsRuntimeDao();
        contactsDao.createOrUpdate(contact);
    }

    /*
     * Library
     */

    public List<CDTraining> getLibraryItems(final Integer libraryID) {
        // Returns every library item when libraryID is 0 or less, otherwise only items whose
        // uniqueId appears as a trainingItemID in that library's LibraryGroups rows. Every item is
        // loaded first and filtered in memory.
        trainingDao = getHelper().getCDTrainingDao();
        List<CDTraining> trainingListAll = trainingDao.queryForAll();
        List<CDTraining> trainingListToSend = new ArrayList<CDTraining>();

        if (libraryID > 0) {
            libraryGroupsDao = getHelper().getLibraryGroupsRuntimeDao();

            QueryBuilder<LibraryGroups, Integer> qBuilder = libraryGroupsDao.queryBuilder();
            try {
                qBuilder.where().eq("libraryID", libraryID);
                PreparedQuery<LibraryGroups> pQuery = qBuilder.prepare();
                List<LibraryGroups> groupList = libraryGroupsDao.query(pQuery);

                Iterator<CDTraining> iter = trainingListAll.iterator();
                Log.d("Quill", "getLibraryItems(). libraryID(" + libraryID + ") counts (" + groupList.size() + ", " + trainingListAll.size() + ")");
                while (iter.hasNext()) {
                    CDTraining training = iter.next();
                    Boolean found = false;
                    // Each item is compared with every group row, so the work grows with items
                    // times groups; with 200 items and 50 group rows that is 10,000 comparisons.
                    // The loop keeps scanning after a match, and the item is still added only
                    // once.
                    for (LibraryGroups group : groupList) {
                        if (group.getTrainingItemID().equals(training.getUniqueId()))
                            found = true;
                    }
                    if (found)
                        trainingListToSend.add(training);
                }
            } catch (SQLException e1) {
                // On a query failure the items matched so far (none, since the query runs before
                // the loop) are returned, so the caller gets an empty list rather than all items.
                e1.printStackTrace();
            }
            Log.d("Quill", "trainingListToSend.size(" + trainingListToSend.size() + ")");
        } else {
            Log.d("Quill", "getLibraryItems(). libary was 0");
            trainingListToSend = trainingListAll;
        }
        return trainingListToSend;
    }

    /**
     * For a library ID above 0, keeps a category only when at least one item belonging to that
     * library has that category; with 0 or less, every category is returned. A query failure
     * yields whatever categories were collected, which is none.
     */
    public List<Training> getLibraryCategories(final Integer libraryID) {
        trainingCategoryDao = getHelper().getTrainingDao();
        List<Training> trainingCategoryListAll = trainingCategoryDao.queryForAll();
        List<Training> trainingCategoryListToSend = new ArrayList<Training>();

        trainingDao = getHelper().getCDTrainingDao();
        List<CDTraining> trainingList = trainingDao.queryForAll();

        if (libraryID > 0) {
            libraryGroupsDao = getHelper().getLibraryGroupsRuntimeDao();

            QueryBuilder<LibraryGroups, Integer> qBuilder = libraryGroupsDao.queryBuilder();
            try {
                qBuilder.where().eq("libraryID", libraryID);
                PreparedQuery<LibraryGroups> pQuery = qBuilder.prepare();
                List<LibraryGroups> groupList = libraryGroupsDao.query(pQuery);

                Iterator<Training> iter = trainingCategoryListAll.iterator();
                while (iter.hasNext()) {
                    Training category = iter.next();
                    Boolean found = false;
                    // Three nested loops: categories times items times group rows. With 10
                    // categories, 200 items and 50 group rows that is 100,000 checks per call.
                    for (CDTraining training : trainingList) {
                        for (LibraryGroups group : groupList) {
                            if (group.getTrainingItemID().equals(training.getUniqueId())) {
                                if (training.getCategoryId().equals(category.getCatId())) {
                                    found = true;
                                }
                            }
                        }
                    }
                    if (found)
                        trainingCategoryListToSend.add(category);
                }

            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            return trainingCategoryListToSend;
        } else {
            return trainingCategoryListAll;
        }
    }

    /**
     * Reports whether any library item counts as new according to CDTraining.newItem, across all
     * items for a library ID of 0 or less and only among the library's members otherwise. A query
     * failure gives false.
     */
    public Boolean newItemExist(final Integer libraryID) {
        trainingDao = getHelper().getCDTrainingDao();
        List<CDTraining> trainingList = trainingDao.queryForAll();

        if (libraryID <= 0) {
            Iterator<CDTraining> iterator = trainingList.iterator();
            while (iterator.hasNext()) {
                CDTraining training = iterator.next();
                if (training.newItem()) {
                    return true;
                }
            }
            return false;
        } else {
            libraryGroupsDao = getHelper().getLibraryGroupsRuntimeDao();

            QueryBuilder<LibraryGroups, Integer> qBuilder = libraryGroupsDao.queryBuilder();
            try {
                qBuilder.where().eq("libraryID", libraryID);
                PreparedQuery<LibraryGroups> pQuery = qBuilder.prepare();
                List<LibraryGroups> groupList = libraryGroupsDao.query(pQuery);

                for (CDTraining training : trainingList) {
                    for (LibraryGroups group : groupList) {
                        // Objects.equals compares the two IDs without throwing when either is
                        // null, unlike the equals call used in getLibraryItems.
                        if (Objects.equals(group.getTrainingItemID(), training.getUniqueId())) {
                            if (training.newItem()) {
                                return true;
                            }
                        }
                    }
                }

            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
        return false;

    }

    /**
     * Same test as newItemExist, narrowed to items of one category; both IDs and the category are
     * compared with Objects.equals, so nulls simply fail to match.
     */
    public Boolean newItemExistForCategory(final Integer category_id, final Integer libraryID) {
        trainingDao = getHelper().getCDTrainingDao();
        List<CDTraining> trainingList = trainingDao.queryForAll();
        libraryGroupsDao = getHelper().getLibraryGroupsRuntimeDao();

        if (libraryID <= 0) {
            Iterator<CDTraining> iterator = trainingList.iterator();
            while (iterator.hasNext()) {
                CDTraining training = iterator.next();
                if (Objects.equals(training.getCategory_id(), category_id) && training.newItem()) {
                    return true;
                }
            }
            return false;
        } else {
            QueryBuilder<LibraryGroups, Integer> qBuilder = libraryGroupsDao.queryBuilder();
            try {
                qBuilder.where().eq("libraryID", libraryID);
                PreparedQuery<LibraryGroups> pQuery = qBuilder.prepare();
                List<LibraryGroups> groupList = libraryGroupsDao.query(pQuery);

                for (CDTraining training : trainingList) {
                    for (LibraryGroups group : groupList) {
                        if (Objects.equals(training.getCategory_id(), category_id)
                                && Objects.equals(group.getTrainingItemID(), training.getUniqueId())
                                && training.newItem()) {
                            return true;
                        }
                    }
                }

            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
        return false;

    }

    /**
     * Filters every library item by category in memory, regardless of library membership. An item
     * with a null category ID throws NullPointerException on the equals call.
     */
    public List<CDTraining> getLibraryItemsByCategory(final Integer category_id) {
        trainingDao = getHelper().getCDTrainingDao();
        List<CDTraining> trainingListAll = trainingDao.queryForAll();
        List<CDTraining> trainingListToSend = new ArrayList<CDTraining>();

        Iterator<CDTraining> iter = trainingListAll.iterator();
        while (iter.hasNext()) {
            CDTraining training = iter.next();
            if (training.getCategory_id().equals(category_id)) {
                trainingListToSend.add(training);
            }
        }
        return trainingListToSend;
    }

    /*
     * Library end
     */

    /*
     * Dashboard/History
     */

    public List<History> getSendHistory() {
        // Returns the user's non-deleted history rows, newest sentDate first; sentDate is stored
        // as "yyyy-MM-dd HH:mm:ss" text, so string order matches time order.
        historyDao = getHelper().getHistoryRuntimeDao();
        User mUser = userAccount();

        List<History> listAll = new ArrayList<History>();
        List<History> listToSend = new ArrayList<History>();

        if (mUser != null) {
            if (mUser.getPrimaryGroupID() > 0) {
                QueryBuilder<History, Integer> qBuilder = historyDao.queryBuilder();
                try {
                    qBuilder.where().eq("userID", mUser.getUserID());
                    qBuilder.orderBy("sentDate", false);
                    PreparedQuery<History> pQuery = qBuilder.prepare();
                    List<History> daoList = historyDao.query(pQuery);

                    Iterator<History> iter = daoList.iterator();
                    while (iter.hasNext()) {
                        History item = iter.next();
                        // A null deleted value counts as not deleted; only rows with deleted
                        // exactly 1 are left out.
                        if (item.getDeleted() != null && item.getDeleted().equals(1)) {
                            continue;
                        }
                        listToSend.add(item);

                    }
                    return listToSend;
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return listAll;
    }

    /**
     * Matches history by user and the device-local contact number; contactID takes no part in the
     * query. Deleted rows are skipped and the newest send comes first.
     */
    public List<History> sendHistoryToContact(final Integer contactID, Integer localContactID) {
        historyDao = getHelper().getHistoryRuntimeDao();
        User mUser = userAccount();

        List<History> listAll = new ArrayList<History>();
        List<History> listToSend = new ArrayList<History>();

        if (mUser != null) {
            if (mUser.getPrimaryGroupID() > 0) {
                QueryBuilder<History, Integer> qBuilder = historyDao.queryBuilder();
                try {
                    Where<History, Integer> where = qBuilder.where();
                    // the name eq clauses are in parenthesis
                    where.and(where.eq("userID", mUser.getUserID()),
                            where.eq("localContactID", localContactID));
                    qBuilder.orderBy("sentDate", false);
                    PreparedQuery<History> pQuery = qBuilder.prepare();
                    List<History> daoList = historyDao.query(pQuery);

                    Iterator<History> iter = daoList.iterator();
                    while (iter.hasNext()) {
                        History item = iter.next();
                        if (item.getDeleted() != null && item.getDeleted().equals(1)) {
                            continue;
                        }
                        listToSend.add(item);

                    }
                    return listToSend;
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return listAll;
    }

    /**
     * Selects the user's history rows with synced_status 1, newest first, skipping rows marked
     * deleted, so a deleted entry is never part of this upload list.
     */
    public List<History> getSendHistoryToUpload() {
        historyDao = getHelper().getHistoryRuntimeDao();
        User mUser = userAccount();

        List<History> listAll = new ArrayList<History>();
        List<History> listToSend = new ArrayList<History>();

        if (mUser != null) {
            if (mUser.getPrimaryGroupID() > 0) {
                QueryBuilder<History, Integer> qBuilder = historyDao.queryBuilder();
                try {
                    qBuilder.where().eq("userID", mUser.getUserID()).and().eq("synced_status", 1);
                    qBuilder.orderBy("sentDate", false);
                    PreparedQuery<History> pQuery = qBuilder.prepare();
                    List<History> daoList = historyDao.query(pQuery);

                    Iterator<History> iter = daoList.iterator();
                    while (iter.hasNext()) {
                        History item = iter.next();
                        if (item.getDeleted() != null && item.getDeleted().equals(1)) {
                            continue;
                        }
                        listToSend.add(item);
                    }
                    return listToSend;
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return listAll;
    }

    /**
     * Returns the user's usage statistics flagged synced_status 1, most recent start_time first,
     * or an empty list when there is no user or the query fails.
     */
    public List<UsageStats> getUsageStatsToUpload() {
        usageStatsSharedDao = getHelper().getUsageStatsRuntimeDao();
        User mUser = userAccount();

        List<UsageStats> listAll = new ArrayList<UsageStats>();

        if (mUser != null) {
            if (mUser.getPrimaryGroupID() > 0) {
                QueryBuilder<UsageStats, Integer> qBuilder = usageStatsSharedDao.queryBuilder();
                try {
                    qBuilder.where().eq("userID", mUser.getUserID()).and().eq("synced_status", 1);
                    qBuilder.orderBy("start_time", false);
                    PreparedQuery<UsageStats> pQuery = qBuilder.prepare();
                    List<UsageStats> daoList = usageStatsSharedDao.query(pQuery);
                    return daoList;
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return listAll;
    }

    /**
     * Inserts or updates one usage record through createOrUpdate; the synced flag is written as
     * set on the object by the caller.
     */
    public void updateUsageStats(UsageStats stat) {
        usageStatsSharedDao = getHelper().getUsageStatsRuntimeDao();
        usageStatsSharedDao.createOrUpdate(stat);
    }

    public void updateHistory(History history) {
        historyDao = getHelper().getHistoryRuntimeDao();
        historyDao.createOrUpdate(history);
    }

    /*
     * Dashboard/History end
     */

    public History singleHistory(final Integer sendID) {
        // Looks history up by its row ID; returns null when the ID is unknown.
        historyDao = getHelper().getHistoryRuntimeDao();
        History record = (History) historyDao.queryForId(sendID);
        return record;
    }

    /*
     * Misc Methods
     */

    public String checkForNullString(final String value) {
        // Collapses null and empty into the same empty string, so later code can call length and
        // equals without null checks; any non-empty value is returned unchanged.
        if (value == null) {
            return "";
        }
        if (value.length() <= 0) {
            return "";
        }
        return value;
    }

    /*
     * Drip Campaigns methods (Chain Emails)
     */

    public List<CampaignSent> campaignsSentToContact(final Integer contactID, Integer localContactID) {
        // Lists the user's campaign runs for one device-local contact number, newest start first,
        // skipping runs marked deleted; contactID takes no part in the query.
        campaignSentDao = getHelper().getCampaignSentRuntimeDao();
        User mUser = userAccount();

        List<CampaignSent> listAll = new ArrayList<CampaignSent>();
        List<CampaignSent> listToSend = new ArrayList<CampaignSent>();

        if (mUser != null) {
            if (mUser.getPrimaryGroupID() > 0) {
                QueryBuilder<CampaignSent, Integer> qBuilder = campaignSentDao.queryBuilder();
                try {
                    Where<CampaignSent, Integer> where = qBuilder.where();
                    where.and(
                            where.eq("userID", mUser.getUserID()),
                            where.eq("localContactID", localContactID));
                    qBuilder.orderBy("dateStarted", false);
                    PreparedQuery<CampaignSent> pQuery = qBuilder.prepare();
                    List<CampaignSent> daoList = campaignSentDao.query(pQuery);

                    Iterator<CampaignSent> iter = daoList.iterator();
                    while (iter.hasNext()) {
                        CampaignSent item = iter.next();
                        if (item.getDeleted() != null && item.getDeleted().equals(1)) {
                            continue;
                        }
                        listToSend.add(item);
                    }
                    return listToSend;
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return listAll;
    }

    /**
     * Returns a campaign's emails in ascending "order", which defines the steps: the email at
     * index 0 is step 1, index 1 is step 2 and so on. The query is not limited to the current
     * user. A failure yields an empty list.
     */
    public List<CampaignEmails> campaignEmails(Integer campaignID) {
        campaignEmailsDao = getHelper().getCampaignEmailsRuntimeDao();

        List<CampaignEmails> listBlank = new ArrayList<CampaignEmails>();
        QueryBuilder<CampaignEmails, Integer> qBuilder = campaignEmailsDao.queryBuilder();
        try {
            qBuilder.where().eq("campaignID", campaignID);
            qBuilder.orderBy("order", true);
            PreparedQuery<CampaignEmails> pQuery = qBuilder.prepare();
            List<CampaignEmails> list = campaignEmailsDao.query(pQuery);
            return list;

        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        return listBlank;
    }

    /**
     * Returns non-deleted campaigns of one type sorted by name; like campaignEmails it is not
     * filtered by user.
     */
    public List<Campaigns> campaignsByType(String type) {
        campaignsDao = getHelper().getCampaignsRuntimeDao();
        Log.i("Quill", "getting campaigns by type");

        List<Campaigns> listBlank = new ArrayList<Campaigns>();
        QueryBuilder<Campaigns, Integer> qBuilder = campaignsDao.queryBuilder();
        try {
            qBuilder.where().eq("type", type).and().ne("deleted", 1);
            qBuilder.orderBy("campaignName", true);
            PreparedQuery<Campaigns> pQuery = qBuilder.prepare();
            List<Campaigns> list = campaignsDao.query(pQuery);
            return list;

        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        return listBlank;
    }

    /**
     * Collects the distinct groups of all non-deleted campaigns of the given type, skipping
     * campaigns whose group row is missing, and sorts them by group name.
     */
    public List<CampaignGroups> campaignGroups(String type) {

        campaignGroupsDao = getHelper().getCampaignGroupsRuntimeDao();

        List<CampaignGroups> listToSend = new ArrayList<CampaignGroups>();

        List<Campaigns> campaigns = campaignsByType(type);

        Iterator<Campaigns> iter = campaigns.iterator();
        while (iter.hasNext()) {
            Campaigns item = iter.next();
            CampaignGroups group = campaignGroup(item.getGroupID());
            if (group != null) {
                boolean found = false;
                Iterator<CampaignGroups> iterInner = listToSend.iterator();
                while (iterInner.hasNext()) {
                    CampaignGroups itemInner = iterInner.next();
                    // Duplicates are found by a linear scan of the groups gathered so far, so
                    // three campaigns in the same group still yield that group once.
                    if (group.getUniqueID().equals(itemInner.getUniqueID())) {
                        found = true;
                    }
                }
                if (!found) {
                    listToSend.add(group);
                }

            }

        }
        // String.compareTo is case-sensitive, so every upper-case initial sorts before every
        // lower-case one: "Zeta" comes before "alpha". A null group name throws
        // NullPointerException.
        Collections.sort(listToSend, new Comparator<CampaignGroups>() {
            public int compare(final CampaignGroups obj1, final CampaignGroups obj2) {
                return obj1.getGroupName().compareTo(obj2.getGroupName());
            }
        });
        return listToSend;
    }

    /**
     * Returns non-deleted campaigns of one type within one group, sorted by name, or an empty list
     * on failure.
     */
    public List<Campaigns> campaigns(Integer groupID, String type) {
        campaignsDao = getHelper().getCampaignsRuntimeDao();
        Log.i("Quill", "Getting Campaigns");

        List<Campaigns> listBlank = new ArrayList<Campaigns>();
        QueryBuilder<Campaigns, Integer> qBuilder = campaignsDao.queryBuilder();
        try {
            qBuilder.where().eq("groupID", groupID).and().eq("type", type).and().ne("deleted", 1);
            qBuilder.orderBy("campaignName", true);
            PreparedQuery<Campaigns> pQuery = qBuilder.prepare();
            List<Campaigns> list = campaignsDao.query(pQuery);
            return list;
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        return listBlank;
    }

    /**
     * Starts a drip campaign for one contact: it stores a new CampaignSent at step 1, asks for its
     * upload, then sends the campaign's first email, with success and failure callbacks that
     * schedule the next reminder or keep the run open. Nothing happens unless an email account is
     * set up, campaignID is above 0 and contact is non-null.
     */
    public void setupDripCampaign(final Contacts contact, final Integer campaignID,
            final Runnable successblock, final Runnable failedblock,
            final Activity context) {
        SendEmail sendEmail = new SendEmail(context);
        DataManager dataManager = new DataManager(context);
        int i = 0;
        Log.i("wren", "i: " + i);
        i++;
        // When no email account is available nothing is recorded and neither callback runs, so the
        // caller receives no signal.
        if (sendEmail.emailAccountSetup(true)) {
            Log.i("wren", "i: " + i);
            i++;
            if (campaignID > 0 && contact != null) {
                Log.i("wren", "i: " + i);
                i++;
                dataManager.userAccount();

                final CampaignSent campaignSent = new CampaignSent();

                int userId = PreferenceManager.getDefaultSharedPreferences(context).getInt("USER_ID",
                        -1);
                campaignSent.setUserID(userId);

                campaignSent.setDeviceID(InstallationIdentifier.id(BaseApplication.getAppContext()));
                campaignSent.setUpdate_date("");
                campaignSent.setUniqueID(-1);
                campaignSent.setSynced_status(1);
                Log.i("wren", "i: " + i);
                i++;
                // Run numbers come from the "campaignSendID" counter: stored 4 gives 5, missing or
                // non-positive gives 1. The counter is committed before the run is saved, so a
                // failed save still consumes the number.
                int sendID = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                        "campaignSendID", -1);
                if (sendID <= 0) {
                    sendID = 1;
                } else {
                    sendID++;
                }
                Log.i("wren", "i: " + i);
                i++;
                campaignSent.setSendID(sendID);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("campaignSendID", sendID);
                editor.commit();

                campaignSent.setLocalContactID(contact.getLocalContactID());
                campaignSent.setContactID(contact.getUniqueID());
                campaignSent.setCampaignID(campaignID);
                campaignSent.setCurrentStep(1);
                campaignSent.setComplete(0);
                campaignSent.setStopped(0);

                // This pattern is the one processDripCampaigns and getPendingEmails parse, and its
                // text sorts in time order, which the dateStarted orderings rely on. The default
                // locale is used here.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String currentDate = fmt.format(Calendar.getInstance().getTime());

                campaignSent.setDateStarted(currentDate);

                campaignSentDao = getHelper().getCampaignSentRuntimeDao();
                // The run is saved before the first email is sent, so the email outcome never
                // decides whether the run exists; it is already in unFinishedCampaigns when later
                // passes look.
                campaignSentDao.createOrUpdate(campaignSent);

                CampaignSentHandler mCampaignSentHandler = new CampaignSentHandler();
                mCampaignSentHandler.uploadRecords(context);

                // get the first email and send it
                final List<CampaignEmails> campaignEmailsList = dataManager
                        .campaignEmails(campaignID);

                if (campaignEmailsList != null && !campaignEmailsList.isEmpty()) {
                    // The first email in ascending order is step 1; when the campaign has no
                    // emails the run stays saved but nothing is sent and neither callback runs.
                    final CampaignEmails email = campaignEmailsList.get(0);
                    Runnable successRunnable = new Runnable() {
                        public void run() {
                            // Only the second step's delay is scheduled, measured from now; later
                            // steps get no alarm from this method.
                            if (campaignEmailsList.size() > 1) {
                                CampaignEmails email = campaignEmailsList
                                        .get(1);
                                scheduleLocalNotification(email
                                        .getDaysLater());
                            }

                            if (successblock != null) {
                                successblock.run();
                            }

                            HistoryHandler mHistoryHandler = new HistoryHandler();
                            mHistoryHandler.uploadRecords(context);
                        }
                    };

                    Runnable failedRunnable = new Runnable() {
                        public void run() {
                            if (failedblock != null) {
                                failedblock.run();
                            }

                            // The failure path rewrites the run as not deleted and flagged for
                            // upload, so it stays open; getPendingEmails then lists it, because
                            // none of its steps has a send date yet.
                            campaignSent.setDeleted(0);
                            campaignSent.setSynced_status(1);
                            campaignSentDao = getHelper()
                                    .getCampaignSentRuntimeDao();
                            campaignSentDao.createOrUpdate(campaignSent);

                        }
                    };

                    // Sends to the contact's stored email with the first step's title and body,
                    // handing over the email ID and this run's sendID along with the two callbacks
                    // built above.
                    sendEmail.sendTheEmail(contact.getEmail(), email.getTitle(),
                            email.getBody(), email.getUniqueID(), contact,
                            true, false, campaignSent.getSendID(), false,
                            successRunnable, failedRunnable);
                }

            }

        }

    }

    /**
     * Sends at most one due email per open campaign run: for each run it finds the first step
     * without a send record, marks the run complete when none is left, and sends the next step
     * once its delay after the previous send has passed.
     */
    public void processDripCampaigns(final Context context) {
        if (!processingCampaigns) {
            Date now = new Date();
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            Long lastProcessDateLong = prefs.getLong(LAST_PROCESS_DATE, 0);
            Log.i("email", "Last Process: " + lastProcessDateLong
                    + "   now: " + now.getTime());
            // Runs are spaced by more than 60,000 ms: if the stored time is 45,000 ms ago, nothing
            // happens. The new timestamp is committed before any work, so a run that fails part
            // way still blocks the next minute.
            if ((now.getTime() - lastProcessDateLong) > (60 * 1000)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(LAST_PROCESS_DATE, now.getTime());
                editor.commit();
                // The flag is cleared only at the end of this block; an exception thrown between
                // here and there leaves it set, and this instance then skips every later call.
                processingCampaigns = true;

                SendEmail sendEmail = new SendEmail(context);
                DataManager dataManager = new DataManager(context);
                if (sendEmail.emailAccountSetup(true)) {
                    List<CampaignSent> campaignsList = dataManager.unFinishedCampaigns();

                    for (CampaignSent sent : campaignsList) {
                        if (sent.getComplete() == 0 && sent.getStopped() == 0) {
                            // this is a campaign not finished

                            // get the list of emails
                            List<CampaignEmails> campaignEmailsList = dataManager
                                    .campaignEmails(sent.getCampaignID());
                            int counter = 0;
                            CampaignEmails emailToSend = null;
                            String previousSentDate = null;

                            // Steps are scanned in order until one has no send record. With three
                            // steps where the first two were sent, counter ends at 2, emailToSend
                            // is the third step and previousSentDate is the second step's send
                            // date.
                            for (CampaignEmails email : campaignEmailsList) {
                                String previousSentDateTemp = emailSent(
                                        sent, email, sent.getSendID());
                                if (previousSentDateTemp == null) {
                                    Log.i("email",
                                            "previousSentDateTemp == null. counter = "
                                                    + counter);
                                    emailToSend = email;
                                    break;
                                } else {
                                    Log.i("email",
                                            "previousSentDateTemp != null. counter = "
                                                    + counter);
                                    previousSentDate = previousSentDateTemp;
                                }

                                counter++;
                            }

                            // counter equals the step count only when every step has a send
                            // record, which also leaves emailToSend null.
                            if (counter >= campaignEmailsList.size()) {
                                sent.setComplete(1);
                            }

                            sent.setSynced_status(1);
                            sent.setCurrentStep(counter);
                            // The run is written back on every pass, with its step set to the
                            // number of steps already sent and flagged for upload, even when
                            // nothing is sent afterwards.
                            dataManager.updateCampaignSent(sent);

                            // A step is only sent here when an earlier step has a send date; a run
                            // whose first step was never sent is left for another path.
                            if (null != emailToSend
                                    && null != previousSentDate) {
                                SimpleDateFormat fmt = new SimpleDateFormat(
                                        "yyyy-MM-dd HH:mm:ss");
                                Calendar dateOffset = Calendar.getInstance();
                                try {
                                    dateOffset.setTime(fmt
                                            .parse(previousSentDate));
                                    // Adding days to DAY_OF_MONTH rolls into following months as
                                    // needed. A step sent three days ago at noon with daysLater 2
                                    // came due a day ago, so it is sent now.
                                    dateOffset.add(Calendar.DAY_OF_MONTH,
                                            emailToSend.getDaysLater());
                                    Calendar nowDate = Calendar
                                            .getInstance();

                                    // The due time must lie strictly before the current time; a
                                    // due time equal to now waits for a later pass.
                                    if (dateOffset.before(nowDate)) {

                                        Contacts contact = dataManager
                                                .getContactByLocalID(sent
                                                        .getLocalContactID());

                                        if (contact != null) {
                                            // Contacts without a stored email are skipped without
                                            // marking the run, so the same step is re-checked on
                                            // every later pass.
                                            if (contact.getEmail().length() > 0) {
                                                // Send the drip campaign email

                                                Runnable successRunnable = new Runnable() {
                                                    public void run() {

                                                        HistoryHandler mHistoryHandler = new HistoryHandler();
                                                        mHistoryHandler
                                                                .uploadRecords(context);
                                                    }
                                                };

                                                // Success only triggers a history upload; no failure
                                                // callback is given, so a failed send leaves no
                                                // trace here and the step is retried on a later
                                                // pass.
                                                sendEmail.sendTheEmail(
                                                        contact.getEmail(),
                                                        emailToSend
                                                                .getTitle(),
                                                        emailToSend.getBody(),
                                                        emailToSend
                                                                .getUniqueID(),
                                                        contact, true,
                                                        false,
                                                        sent.getSendID(),
                                                        false,
                                                        successRunnable,
                                                        null);
                                            }
                                        }

                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }

                        } // not finished

                    }
                }
                processingCampaigns = false;
            }
        }

    }

    /**
     * Sets a one-shot wake-up alarm that opens ActivityPendingEmails after the given number of
     * days. Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so a new call
     * replaces any earlier reminder instead of adding a second one.
     */
    public void scheduleLocalNotification(final Integer daysLater) {
        // the reminder opens the pending e-mails when the next step is due
        PendingIntent reminder = PendingIntent.getActivity(context, 0, new Intent(context, ActivityPendingEmails.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // daysLater times INTERVAL_DAY is computed in long arithmetic: 3 days gives 259,200,000 ms
        // after the current time. A null daysLater throws NullPointerException on unboxing.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + daysLater * AlarmManager.INTERVAL_DAY, reminder);
    }

    /**
     * Returns the earliest send date recorded in history for this user, campaign run contact, run
     * number and campaign email, or null when none exists, there is no user, or the query fails. A
     * non-null result is what marks a step as sent.
     */
    public String emailSent(CampaignSent sent, CampaignEmails email, Integer campaignSentID) {
        historyDao = getHelper().getHistoryRuntimeDao();
        User mUser = userAccount();

        if (mUser != null) {
            if (mUser.getPrimaryGroupID() > 0) {
                QueryBuilder<History, Integer> qBuilder = historyDao.queryBuilder();
                try {
                    InstallationIdentifier.id(BaseApplication.getAppContext());
                    qBuilder.where().eq("userID", mUser.getUserID()).and()
                            .eq("localContactID", sent.getLocalContactID()).and()
                            .eq("campaignSentID", campaignSentID).and()
                            .eq("item", email.getUniqueID());
                    // Ascending sentDate puts the earliest send first, so a step sent twice still
                    // reports its first send date.
                    qBuilder.orderBy("sentDate", true);
                    PreparedQuery<History> pQuery = qBuilder.prepare();
                    List<History> daoList = historyDao.query(pQuery);
                    if (!daoList.isEmpty() && daoList.size() > 0) {
                        History history = daoList.get(0);
                        return history.getSentDate();

                    }

                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Records one sent email in history with the current time, a new local send number and the
     * given campaign run, then asks HistoryHandler to upload pending history. The contact must be
     * non-null, since its email and IDs are read directly.
     */
    public History addEmailHistory(final Contacts contact, final Integer emailID,
            final Integer sentID, final Context context) {

        // The "sendID" counter is separate from "campaignSendID": stored 9 gives 10, and a missing
        // or non-positive value gives 1.
        int historySendID = PreferenceManager.getDefaultSharedPreferences(context).getInt("sendID",
                -1);
        int userId = PreferenceManager.getDefaultSharedPreferences(context).getInt("USER_ID", -1);
        if (historySendID <= 0) {
            historySendID = 1;
        } else {
            historySendID++;
        }

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sentDate = fmt.format(Calendar.getInstance().getTime());

        History history = new History();
        history.setSentDate(sentDate);
        history.setUserID(userId);
        history.setSendID(historySendID);
        history.setSentTo(contact.getEmail());
        history.setDeviceID(InstallationIdentifier.id(BaseApplication.getAppContext()));
        history.setType("email");
        history.setItem(emailID.toString());
        history.setFile("");
        history.setSynced_status(1);
        history.setDeleted(0);
        history.setContactID(contact.getUniqueID());
        history.setLocalContactID(contact.getLocalContactID());
        history.setSendFailed(0);

        // drip campaign
        history.setCampaignSentID(sentID);

        // The row is written before the counter is committed, so a failed write leaves the counter
        // unchanged and the number is reused next time.
        historyDao = getHelper().getHistoryRuntimeDao();
        historyDao.createOrUpdate(history);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sendID", historySendID);
        editor.commit();

        HistoryHandler mHistoryHandler = new HistoryHandler();
        mHistoryHandler.uploadRecords(context);

        return history;
    }

    /**
     * Selects the user's campaign runs that are not complete, not stopped and not opted out,
     * oldest start first; an empty list comes back when there is no user or the query fails.
     */
    public List<CampaignSent> unFinishedCampaigns() {
        campaignSentDao = getHelper().getCampaignSentRuntimeDao();

        User mUser = userAccount();
        List<CampaignSent> listEmpty = new ArrayList<CampaignSent>();
        if (mUser != null) {
            if (mUser.getPrimaryGroupID() > 0) {
                QueryBuilder<CampaignSent, Integer> qBuilder = campaignSentDao.queryBuilder();
                try {
                    qBuilder.where()
                            .eq("userID", mUser.getUserID()).and()
                            .eq("complete", 0).and()
                            .eq("stopped", 0).and()
                            .eq("optedOut", 0);
                    qBuilder.orderBy("dateStarted", true);
                    PreparedQuery<CampaignSent> pQuery = qBuilder.prepare();
                    List<CampaignSent> daoList = campaignSentDao.query(pQuery);
                    return daoList;

                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return listEmpty;
    }

    /**
     * Selects the user's campaign runs flagged synced_status 1, oldest start first, the flag every
     * write path in this class sets on a run.
     */
    public List<CampaignSent> getCampaignSentToUpload() {
        campaignSentDao = getHelper().getCampaignSentRuntimeDao();

        User mUser = userAccount();
        List<CampaignSent> listEmpty = new ArrayList<CampaignSent>();
        if (mUser != null) {
            if (mUser.getPrimaryGroupID() > 0) {
                QueryBuilder<CampaignSent, Integer> qBuilder = campaignSentDao.queryBuilder();
                try {
                    qBuilder.where().eq("userID", mUser.getUserID()).and().eq("synced_status", 1);
                    qBuilder.orderBy("dateStarted", true);
                    PreparedQuery<CampaignSent> pQuery = qBuilder.prepare();
                    List<CampaignSent> daoList = campaignSentDao.query(pQuery);
                    return daoList;
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return listEmpty;
    }

    /**
     * Inserts or updates one campaign run through createOrUpdate, writing whatever step,
     * completion and sync values the caller set.
     */
    public void updateCampaignSent(CampaignSent sent) {
        campaignSentDao = getHelper().getCampaignSentRuntimeDao();
        campaignSentDao.createOrUpdate(sent);
    }

    /**
     * Selects the user's purchase records flagged synced_status 1 in ascending purchase date
     * order.
     */
    public List<AppCodesPurchased> getAppCodesPurchasedToUpload() {
        appCodesPurchasedDao = getHelper().getAppCodesPurchasedRuntimeDao();

        User mUser = userAccount();
        List<AppCodesPurchased> listEmpty = new ArrayList<AppCodesPurchased>();
        if (mUser != null) {
            if (mUser.getPrimaryGroupID() > 0) {
                QueryBuilder<AppCodesPurchased, Integer> qBuilder = appCodesPurchasedDao
                        .queryBuilder();
                try {
                    qBuilder.where().eq("userID", mUser.getUserID()).and().eq("synced_status", 1);
                    qBuilder.orderBy("purchaseDate", true);
                    PreparedQuery<AppCodesPurchased> pQuery = qBuilder.prepare();
                    List<AppCodesPurchased> daoList = appCodesPurchasedDao.query(pQuery);
                    return daoList;
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return listEmpty;
    }

    public void updateAppCodesPurchased(AppCodesPurchased appCode) {
        appCodesPurchasedDao = getHelper().getAppCodesPurchasedRuntimeDao();
        appCodesPurchasedDao.createOrUpdate(appCode);
    }

    public List<AppCodesShared> getAppCodesSharedToUpload() {
        appCodesSharedDao = getHelper().getAppCodesSharedRuntimeDao();

        User mUser = userAccount();
        List<AppCodesShared> listEmpty = new ArrayList<AppCodesShared>();
        if (mUser != null) {
            if (mUser.getPrimaryGroupID() > 0) {
                QueryBuilder<AppCodesShared, Integer> qBuilder = appCodesSharedDao.queryBuilder();
                try {
                    qBuilder.where().eq("userID", mUser.getUserID()).and().eq("synced_status", 1);
                    qBuilder.orderBy("date_shared", true);
                    PreparedQuery<AppCodesShared> pQuery = qBuilder.prepare();
                    List<AppCodesShared> daoList = appCodesSharedDao.query(pQuery);
                    return daoList;
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return listEmpty;
    }

    /**
     * Creates a share code for a contact from the next "codeID" counter value, saves it flagged
     * for upload, then starts AppCodesSharedHandler's upload. The context must be an Activity
     * because of the cast below; any other Context throws ClassCastException after the record and
     * counter are already saved.
     */
    public AppCodesShared generateShareCode(Contacts contact, Integer purchaseID, Context context) {
        int codeID = PreferenceManager.getDefaultSharedPreferences(context).getInt("codeID", -1);
        int userId = PreferenceManager.getDefaultSharedPreferences(context).getInt("USER_ID", -1);
        if (codeID <= 0) {
            codeID = 1;
        } else {
            codeID++;
        }

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateShared = fmt.format(Calendar.getInstance().getTime());

        // The code is the Base64 form of "userId,codeID,localContactID". For user 7, code 3 and
        // local contact 12, the text "7,3,12" encodes to "NywzLDEy".
        String plainCode = userId + "," + codeID + "," + contact.getLocalContactID().toString();
        String code = "";
        try {
            // NO_WRAP keeps the code on one line. UTF-8 is a charset every Java platform must
            // support, so the catch leaves the code empty only in theory.
            code = Base64.encodeToString(plainCode.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        AppCodesShared codeShared = new AppCodesShared();
        codeShared.setDateShared(dateShared);
        codeShared.setUserID(userId);
        codeShared.setCodeID(codeID);
        codeShared.setPurchaseID(purchaseID);
        codeShared.setDeviceID(InstallationIdentifier.id(BaseApplication.getAppContext()));
        codeShared.setCode(code);
        codeShared.setSynced_status(1);
        codeShared.setDeleted(0);
        codeShared.setContactID(contact.getUniqueID());
        codeShared.setLocalContactID(contact.getLocalContactID());

        appCodesSharedDao = getHelper().getAppCodesSharedRuntimeDao();
        appCodesSharedDao.createOrUpdate(codeShared);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("codeID", codeID);
        editor.commit();

        AppCodesSharedHandler appCodesSharedHandler = new AppCodesSharedHandler();
        appCodesSharedHandler.uploadRecords((Activity) context);

        return codeShared;
    }

    /**
     * Records a purchase of numCodes share codes from the next "purchaseID" counter value, saves
     * it flagged for upload and starts AppCodesPurchasedHandler's upload. As in generateShareCode,
     * the context must be an Activity.
     */
    public AppCodesPurchased purchaseShareCodes(Integer numCodes, Context context) {

        int purchaseID = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                "purchaseID", -1);
        int userId = PreferenceManager.getDefaultSharedPreferences(context).getInt("USER_ID", -1);
        if (purchaseID <= 0) {
            purchaseID = 1;
        } else {
            purchaseID++;
        }

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String datePurchased = fmt.format(Calendar.getInstance().getTime());

        AppCodesPurchased codePurchased = new AppCodesPurchased();
        codePurchased.setPurchaseDate(datePurchased);
        codePurchased.setUserID(userId);
        codePurchased.setPurchaseID(purchaseID);
        codePurchased.setDeviceID(InstallationIdentifier.id(BaseApplication.getAppContext()));
        // A new purchase starts with all its codes unused, so the remaining count equals the
        // purchased count.
        codePurchased.setNumLeft(numCodes);
        codePurchased.setNumPurchased(numCodes);
        codePurchased.setSynced_status(1);
        codePurchased.setPlatformPurchasedOn(2);

        appCodesPurchasedDao = getHelper().getAppCodesPurchasedRuntimeDao();
        appCodesPurchasedDao.createOrUpdate(codePurchased);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("purchaseID", purchaseID);
        editor.commit();

        AppCodesPurchasedHandler appCodesPurchasedHandler = new AppCodesPurchasedHandler();
        appCodesPurchasedHandler.uploadRecords((Activity) context);

        return codePurchased;
    }

    public void updateAppCodesShared(AppCodesShared appCode) {
        appCodesSharedDao = getHelper().getAppCodesSharedRuntimeDao();
        appCodesSharedDao.createOrUpdate(appCode);
    }

    /**
     * Builds a display name from the contact behind a share code: "Ann Lee" with both names, "Ann
     * " with only a first name, "Lee" with only a last name, and the empty string when the contact
     * is missing. Null name fields throw NullPointerException.
     */
    public String sharedWith(AppCodesShared codeShared) {
        String sharedWith = "";
        Contacts contact = getContactByLocalID(codeShared.getLocalContactID());

        if (null != contact) {

            if (contact.firstName.length() > 0) {
                sharedWith = contact.firstName + " ";
            }
            if (contact.lastName.length() > 0) {
                sharedWith = sharedWith + contact.lastName;
            }

        }
        return sharedWith;
    }

    /**
     * Returns all of the user's purchases, newest purchase date first, or an empty list when there
     * is no user or the query fails.
     */
    public List<AppCodesPurchased> appCodesPurchased() {
        appCodesPurchasedDao = getHelper().getAppCodesPurchasedRuntimeDao();
        User mUser = userAccount();

        List<AppCodesPurchased> listBlank = new ArrayList<AppCodesPurchased>();

        if (mUser != null) {
            if (mUser.getPrimaryGroupID() > 0) {
                QueryBuilder<AppCodesPurchased, Integer> qBuilder = appCodesPurchasedDao
                        .queryBuilder();
                try {
                    Where<AppCodesPurchased, Integer> where = qBuilder.where();

                    where.eq("userID", mUser.getUserID());
                    qBuilder.orderBy("purchaseDate", false);
                    PreparedQuery<AppCodesPurchased> pQuery = qBuilder.prepare();
                    List<AppCodesPurchased> daoList = appCodesPurchasedDao.query(pQuery);
                    return daoList;

                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return listBlank;
    }

    /**
     * Returns the codes shared from one purchase for the current user, most recently shared first.
     */
    public List<AppCodesShared> appCodesShared(Integer purchaseID) {
        appCodesSharedDao = getHelper().getAppCodesSharedRuntimeDao();
        User mUser = userAccount();

        List<AppCodesShared> listBlank = new ArrayList<AppCodesShared>();

        if (mUser != null) {
            if (mUser.getPrimaryGroupID() > 0) {
                QueryBuilder<AppCodesShared, Integer> qBuilder = appCodesSharedDao.queryBuilder();
                try {
                    Where<AppCodesShared, Integer> where = qBuilder.where();

                    where.and(where.eq("userID", mUser.getUserID()),
                            where.eq("purchaseID", purchaseID));

                    qBuilder.orderBy("date_shared", false);
                    PreparedQuery<AppCodesShared> pQuery = qBuilder.prepare();
                    List<AppCodesShared> daoList = appCodesSharedDao.query(pQuery);
                    return daoList;

                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return listBlank;
    }

    /**
     * Finds one shared code by its code number for the current user, returning the most recent
     * match, or null when nothing matches or there is no user.
     */
    public AppCodesShared singleAppCodesShared(String codeID) {
        appCodesSharedDao = getHelper().getAppCodesSharedRuntimeDao();
        User mUser = userAccount();

        List<AppCodesShared> listBlank = new ArrayList<AppCodesShared>();

        if (mUser != null) {
            if (mUser.getPrimaryGroupID() > 0) {
                QueryBuilder<AppCodesShared, Integer> qBuilder = appCodesSharedDao.queryBuilder();
                try {
                    Where<AppCodesShared, Integer> where = qBuilder.where();

                    where.and(where.eq("userID", mUser.getUserID()), where.eq("codeID", codeID));

                    qBuilder.orderBy("date_shared", false);
                    PreparedQuery<AppCodesShared> pQuery = qBuilder.prepare();
                    List<AppCodesShared> daoList = appCodesSharedDao.query(pQuery);
                    if (!daoList.isEmpty()) {
                        return daoList.get(0);
                    }

                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Returns the user's notes for one device-local contact number; contactID takes no part in the
     * query. nextAction is stored as "MM/dd/yyyy" text, so the descending order compares month
     * first and does not follow calendar order across years.
     */
    public List<Note> notesForContact(final Integer contactID, final Integer localContactID) {
        notesDao = getHelper().getNoteRuntimeDao();
        User mUser = userAccount();

        List<Note> listBlank = new ArrayList<Note>();
        List<Note> listToSend = new ArrayList<Note>();

        if (mUser != null) {
            if (mUser.getPrimaryGroupID() > 0) {
                QueryBuilder<Note, Integer> qBuilder = notesDao.queryBuilder();
                try {
                    Where<Note, Integer> where = qBuilder.where();

                    where.and(where.eq("userID", mUser.getUserID()),
                            where.eq("localContactID", localContactID));

                    qBuilder.orderBy("nextAction", false);
                    PreparedQuery<Note> pQuery = qBuilder.prepare();
                    List<Note> daoList = notesDao.query(pQuery);
                    return daoList;
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return listBlank;
    }

    /**
     * Returns the user's open notes that are due: notes with no next action date, plus notes whose
     * date is today or earlier. Notes dated after today are left out.
     */
    public List<Note> notesThatAreNotComplete() {
        Log.i("quill", "BEGIN: notesThatAreNotComplete: ");
        notesDao = getHelper().getNoteRuntimeDao();
        User mUser = userAccount();

        List<Note> listBlank = new ArrayList<Note>();
        List<Note> listToSend = new ArrayList<Note>();

        if (mUser != null) {
            if (mUser.getPrimaryGroupID() > 0) {
                QueryBuilder<Note, Integer> qBuilder = notesDao.queryBuilder();
                try {
                    // The condition is userID AND (complete = 0 OR complete IS NULL), so notes
                    // never marked either way count as open.
                    Where<Note, Integer> where = qBuilder.where();

                    where.and(where.eq("userID", mUser.getUserID()),
                            where.or(where.eq("complete", Integer.valueOf(0)), where.isNull("complete")));

                    qBuilder.orderBy("nextAction", false);
                    PreparedQuery<Note> pQuery = qBuilder.prepare();
                    List<Note> daoList = notesDao.query(pQuery);
                    Iterator<Note> iter = daoList.iterator();
                    while (iter.hasNext()) {
                        Note item = iter.next();
                        // A note without a next action date is always listed, since there is no
                        // date to wait for.
                        if (item.getNextAction() == null ||
                                item.getNextAction().length() == 0) {
                            listToSend.add(item);
                            continue;
                        }

                        String nextAction = item.getNextAction();
                        Log.i("quill", "nextAction: " + nextAction);
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                        String today = sdf.format(Calendar.getInstance().getTime());
                        Log.i("quill", "today: " + today);
                        // Formatting and reparsing today's date drops the time of day, so the
                        // comparison is day against day: a note dated today is not after midnight
                        // today and is listed.
                        Date currentDate = sdf.parse(today);
                        if (sdf.parse(nextAction).after(currentDate)) {
                            Log.i("quill", "nextAction: don't add");
                        } else {
                            listToSend.add(item);
                            Log.i("quill", "nextAction: add");
                        }
                    }
                    return listToSend;
                } catch (SQLException e1) {
                    e1.printStackTrace();
                } catch (ParseException e2) {
                    e2.printStackTrace();
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
        }

        return listBlank;
    }

    /**
     * Selects the user's notes flagged synced_status 1, ascending by nextAction text.
     */
    public List<Note> getNotesToUpload() {
        notesDao = getHelper().getNoteRuntimeDao();
        User mUser = userAccount();

        List<Note> listEmpty = new ArrayList<Note>();
        if (mUser != null) {
            if (mUser.getPrimaryGroupID() > 0) {
                QueryBuilder<Note, Integer> qBuilder = notesDao.queryBuilder();
                try {
                    qBuilder.where()
                            .eq("userID", mUser.getUserID()).and()
                            .eq("synced_status", 1);
                    qBuilder.orderBy("nextAction", true);
                    PreparedQuery<Note> pQuery = qBuilder.prepare();
                    List<Note> daoList = notesDao.query(pQuery);
                    return daoList;

                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return listEmpty;
    }

    /**
     * Inserts or updates one note through createOrUpdate.
     */
    public void updateNote(Note note) {
        notesDao = getHelper().getNoteRuntimeDao();
        notesDao.createOrUpdate(note);
    }

    /**
     * Builds the list of open campaign runs whose next email is due, for display or sending
     * elsewhere. Runs with every step sent or without a contact email are marked complete on the
     * in-memory objects only; nothing is saved here.
     */
    public List<CampaignSent> getPendingEmails() {
        List<CampaignSent> campaignsAll = unFinishedCampaigns();

        List<CampaignSent> itemList = new ArrayList<CampaignSent>();
        Iterator<CampaignSent> iter = campaignsAll.iterator();
        // Minutes in one day: 60 times 24 is 1440.
        int minuteDayInterval = 60 * 24;

        while (iter.hasNext()) {
            CampaignSent campaignSent = iter.next();
            // get the list of emails
            List<CampaignEmails> emails = campaignEmails(campaignSent.getCampaignID());

            int counter = 0;
            CampaignEmails emailToSend = null;

            // The first scan counts steps that already have a send record and stops at the first
            // one that has none.
            Iterator<CampaignEmails> iterInner = emails.iterator();
            while (iterInner.hasNext()) {
                CampaignEmails email = iterInner.next();
                String previousSentDateTemp = emailSent(campaignSent, email,
                        campaignSent.getSendID());
                if (previousSentDateTemp == null) {
                    emailToSend = email;
                    break;
                }

                counter++;
            }

            // All steps sent: the run is marked complete at the full step count and left out of
            // the result.
            if (counter >= emails.size()) {
                if (emailToSend == null) {
                    campaignSent.setComplete(1);
                    campaignSent.setCurrentStep(counter);
                    if (campaignSent.getSynced_status() != 1) {
                        campaignSent.setSynced_status(1);
                    }
                    continue;
                }

            }

            if (null != emailToSend) {
                campaignSent.setCurrentStep(counter);
                if (campaignSent.getSynced_status() != 1) {
                    campaignSent.setSynced_status(1);
                }

                // A step is pending, so the contact is needed; a missing contact or empty email
                // marks the run complete in memory and leaves it out.
                Contacts con = getContactByLocalID(campaignSent.getLocalContactID());

                if (null == con || con.getEmail().length() <= 0) {
                    // can't send because no contact or no contact
                    // email to send to.
                    // Don't add to itemList; mark it complete
                    campaignSent.setComplete(1);
                    continue;
                }

                String previousSentDate = null;

                // The second scan repeats the first one and also records the send date of the step
                // just before the pending one, which the due-time check uses.
                iterInner = emails.iterator();
                while (iterInner.hasNext()) {
                    CampaignEmails email = iterInner.next();
                    String previousSentDateTemp = emailSent(campaignSent, email,
                            campaignSent.getSendID());
                    if (previousSentDateTemp == null) {
                        emailToSend = email;
                        break;
                    } else {
                        previousSentDate = previousSentDateTemp;
                    }

                }
                boolean dateOffsetSet = false;
                Calendar dateOffset = null;

                if (null != previousSentDate) {
                    SimpleDateFormat fmt = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");

                    dateOffset = Calendar.getInstance();
                    try {
                        // With daysLater 2 the offset is 2 times 1440 minus 480, that is 2400
                        // minutes, so the step is due 40 hours after the previous send. With
                        // daysLater 0 the offset is minus 480 minutes, which is already past.
                        dateOffset.setTime(fmt
                                .parse(previousSentDate));
                        // days converted to minutes, less an eight-hour offset
                        dateOffset.add(Calendar.MINUTE,
                                emailToSend.getDaysLater() * minuteDayInterval
                                        - 8 * 60);
                        dateOffsetSet = true;

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                Calendar nowDate = Calendar.getInstance();

                // A run with no previous send date is waiting for its first step and is listed at
                // once; otherwise it is listed only when the date parsed and the due time has
                // passed.
                if (previousSentDate != null) {
                    if (dateOffsetSet && dateOffset.before(nowDate)) {
                        itemList.add(campaignSent);
                    }
                } else {
                    itemList.add(campaignSent);
                }

            } else {
                campaignSent.setComplete(1);
                campaignSent.setCurrentStep(counter);
                if (campaignSent.getSynced_status() != 1) {
                    campaignSent.setSynced_status(1);
                }

            }

        }

        // The returned runs keep the step and sync values set above on the objects; callers that
        // need them stored pass them to updateCampaignSent.
        return itemList;

    }

    /*
     * Drip Campaigns methods end
     */

}
