package com.torbelor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.customui.CustomLoadingDialog;
import com.torbelor.inapppurchase.utils.IabBroadcastReceiver;
import com.torbelor.inapppurchase.utils.IabHelper;
import com.torbelor.inapppurchase.utils.IabResult;
import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.CDTraining;
import com.torbelor.model.Contacts;
import com.torbelor.model.DataManager;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.History;
import com.torbelor.model.HistoryHandler;
import com.torbelor.model.MyAccount;
import com.torbelor.model.NotificationAsyncTask;
import com.torbelor.presentation.BaseApplication;
import com.torbelor.presentation.FragmentShareToContact;
import com.torbelor.presentation.R;
import com.torbelor.presentation.WebActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Helpers shared by the screens: device checks, app switches, web views, sharing, dialogs, contacts and billing setup
public class CommonAPI {

    private static final String LOG_TAG = "CommonAPI";

    public interface NotificationsAsyncTaskListener {
        void update();
    }

    /**
     * Told of updates by notifyNotificationListnersOfUpdate. Listeners add and remove themselves
     * here.
     */
    public static ArrayList<NotificationsAsyncTaskListener> notificationsAsyncTaskListeners = new ArrayList<NotificationsAsyncTaskListener>();
    public static NotificationAsyncTask notificationsAsyncTask;
    /**
     * Set by setupIabHelperANDrecieversANDlisteners. The setup callback treats null as disposed
     * and then stops.
     */
    public static IabHelper mHelper;
    public static HashMap<Integer, Object> mTrainingItemsSelectedToEmail = new HashMap<Integer, Object>();
    // gates the "no internet" message of the presentation screen
    public static boolean initialHit = true;
    // the dialog last shown by makeAndShowAlertDialog*
    public static AlertDialog alertDialog;
    // pref-key prefix, followed by the user id
    public static final String HOME_SCREEN_NEW_USER_POPUP = "HOME_SCREEN_NEW_USER_POPUP_";

    /**
     * At most one loading dialog exists at a time, because showCustomLoadingDialog kills the
     * previous one first.
     */
    private static CustomLoadingDialog customLoadingDialog;

    /////////////////////////
    // Device and app switches
    /////////////////////////

    public static boolean isTablet(Context context) {
        // The masked value is the screen size bucket, so LARGE and XLARGE both count as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // Applies the language chosen in the settings (default pref "LANG"), as AccountActivity does
    public static void loadLocale(Context context) {
        // An empty "LANG" leaves the current locale as it is.
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString("LANG", "");
        if (lang.length() == 0) {
            return;
        }
        // Sets both the process default locale and the locale of this context's resources.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public static boolean useSlidingMenu(Context context) {
        return context.getResources().getBoolean(R.bool.uses_sliding_menu);
    }

    public static boolean useBanners(Context context) {
        return context.getResources().getBoolean(R.bool.uses_banners);
    }

    public static boolean useSocialMedia(Context context) {
        return useMySocialMedia(context) || useWebSocialMedia(context);
    }

    public static boolean useMySocialMedia(Context context) {
        return context.getResources().getBoolean(R.bool.uses_my_social_media);
    }

    /**
     * Reads any bool resource the caller names, not only uses_my_social_media.
     */
    public static boolean useMySocialMedia(Context context, int boolResId) {
        return context.getResources().getBoolean(boolResId);
    }

    public static boolean useWebSocialMedia(Context context) {
        return context.getResources().getBoolean(R.bool.uses_web_social_media);
    }

    /**
     * Reads any bool resource the caller names, not only uses_web_social_media.
     */
    public static boolean useWebSocialMedia(Context context, int boolResId) {
        return context.getResources().getBoolean(boolResId);
    }

    // True when at least interval ms have passed since last (a last of 0 is always past due)
    public static boolean isPastDue(long last, long now, long interval) {
        // An interval equal to the gap counts as past due. For example, last 1000, now 4000 and
        // interval 3000 gives true. With last 0, any real clock time is past due.
        return now - last >= interval;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False both when there is no active network and when the active one is not connected yet.
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    public static boolean isValidEmail(String email) {
        // A null address is invalid rather than an error.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // A free edition is a build whose package name ends in "free"
    public static boolean isAppFree(Context context) {
        // A fixed locale makes the lowering independent of the device language.
        return context.getPackageName().toLowerCase(Locale.US).endsWith("free");
    }

    /////////////////////////
    // Web views
    /////////////////////////

    public static void startWebViewIntent(Activity activity, String url) {
        // Any other URL opens in WebActivity, passed as the "url" extra.
        if (url.startsWith("market:")) {
            // a store link goes to the store app; ActivityNotFoundException when the device has none
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return;
        }
        Intent intent = new Intent(activity, WebActivity.class);
        Bundle myData = new Bundle();
        myData.putString("url", url);
        intent.putExtras(myData);
        activity.startActivity(intent);
    }

    /**
     * The fragment must be attached, since its activity starts the intent.
     */
    public static void startWebViewIntent(Fragment fragment, String url) {
        startWebViewIntent(fragment.getActivity(), url);
    }

    /**
     * JavaScript is on. The WebViewClient keeps link clicks inside the popup instead of handing
     * them to a browser.
     */
    public static void showUrlInPopupWebView(Activity activity, String url) {
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

        new AlertDialog.Builder(activity)
                .setView(webView)
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /////////////////////////
    // Sharing
    /////////////////////////

    // Plain share: lets the user pick any app that sends text (the text may hold HTML such as <br>)
    public static void share(Activity activity, String text, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (subject != null && subject.length() > 0) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        // Html.fromHtml turns the HTML into styled text, so tags such as <br> become line breaks.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
        intent.setType("text/html");
        activity.startActivity(Intent.createChooser(intent, "Share"));
    }

    /*
     * With no sendTo, shows the contact picker (FragmentShareToContact) in the activity's flFragmentContainer;
     * the picker calls back with the chosen phone number or e-mail address in sendTo.
     * With a sendTo, opens the SMS or e-mail app to that address with shareText; when sendTo2 (the address to
     * record) is given, the send is also recorded in the history under sendID.
     */
    public static void shareWithOptions(Activity activity, FragmentShareToContact frag, String shareText, String emailSubject,
                                        String sendTo, String itemId, String itemType, String file, Integer sendID,
                                        String sendTo2, int localContactID, int contactID) {
        // With no address the picker is shown, so frag must then be non-null.
        if (sendTo == null || sendTo.length() == 0) {
            showShareToContact(activity, frag, shareText, emailSubject, itemId, itemType, file, localContactID, contactID);
            return;
        }

        sendToAddress(activity, shareText, emailSubject, sendTo);

        // The message is always sent first. A picker opened with "noHistory" true only suppresses
        // the history row.
        boolean noHistory = frag != null && frag.getArguments() != null && frag.getArguments().getBoolean("noHistory", false);
        if (sendTo2 != null && sendTo2.length() > 0 && !noHistory) {
            saveHistoryRow(activity, sendTo2, itemType, itemId, file, sendID, localContactID, contactID);
        }
    }

    /**
     * Same behaviour as shareWithOptions, with the same arguments passed straight through.
     */
    public static void shareWithOptionsNoPrompt(Activity activity, FragmentShareToContact frag, String shareText, String emailSubject,
                                                String sendTo, String itemId, String itemType, String file, Integer sendID,
                                                String sendTo2, int localContactID, int contactID) {
        shareWithOptions(activity, frag, shareText, emailSubject, sendTo, itemId, itemType, file, sendID, sendTo2,
                localContactID, contactID);
    }

    private static void showShareToContact(Activity activity, FragmentShareToContact frag, String shareText, String emailSubject,
                                           String itemId, String itemType, String file, int localContactID, int contactID) {
        Bundle args = new Bundle();
        args.putString("shareText", shareText);
        args.putString("emailSubject", emailSubject);
        args.putString("itemId", itemId);
        args.putString("itemType", itemType);
        args.putString("file", file);
        args.putInt("localContactID", localContactID);
        args.putInt("contactID", contactID);
        // frag's arguments are replaced here, so it must not be added to a manager yet.
        frag.setArguments(args);

        // Added on top of whatever fills flFragmentContainer, under the tag "ShareItemToContact".
        // The activity's layout must have that container.
        activity.getFragmentManager().beginTransaction()
                .add(R.id.flFragmentContainer, frag, "ShareItemToContact").commit();
    }

    // An address with "@" gets an e-mail, anything else is taken for a phone number and gets an SMS
    private static void sendToAddress(Activity activity, String shareText, String emailSubject, String sendTo) {
        Intent intent;
        if (sendTo.contains("@")) {
            // SENDTO with a mailto: URI lets only e-mail apps answer.
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + sendTo));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { sendTo });
            intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
        } else {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + sendTo));
            // SMS apps read the text from the "sms_body" extra.
            intent.putExtra("sms_body", shareText);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "no app to send to " + sendTo, e);
            Toast.makeText(activity, "No app found to send this", Toast.LENGTH_LONG).show();
        }
    }

    // Tracking link for a shared item: base_url + share.php naming the item, its type, the send and its sender
    public static String getShareURL(Activity activity, String item, String type, Integer sendID) {
        // The value is -1 when no user is stored, and it is then sent as userID=-1.
        int userId = PreferenceManager.getDefaultSharedPreferences(activity).getInt("USER_ID", -1);
        // For example, type "video", item "a b", sendID 7 and user 42 give base_url +
        // "share.php?type=video&item=a+b&sendID=7&userID=42&deviceID=…". A null sendID is written
        // as "sendID=null".
        return activity.getResources().getString(R.string.base_url) + "share.php"
                + "?type=" + encode(type)
                + "&item=" + encode(item)
                + "&sendID=" + sendID
                + "&userID=" + userId
                + "&deviceID=" + encode(InstallationIdentifier.id(BaseApplication.getAppContext()));
    }

    /**
     * A null value becomes an empty parameter. UTF-8 is a charset every Java runtime supports, so
     * the raw-value fallback is not expected to run.
     */
    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    // Records a send in the history under the current pref "sendID" (the caller has already moved it on)
    public static void saveHistoryOfShare(Activity activity, String sentTo, String type, String item, String file,
                                          Integer localContactID, Integer contactID) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing or non-positive sendID starts the sequence at 1 and stores it, so the row
        // never carries 0 or -1.
        int sendID = prefs.getInt("sendID", -1);
        if (sendID <= 0) {
            sendID = 1;
            prefs.edit().putInt("sendID", sendID).commit();
        }
        saveHistoryRow(activity, sentTo, type, item, file, sendID, localContactID, contactID);
    }

    private static void saveHistoryRow(Activity activity, String sentTo, String itemType, String itemId, String file,
                                       Integer sendID, Integer localContactID, Integer contactID) {
        int userId = PreferenceManager.getDefaultSharedPreferences(activity).getInt("USER_ID", -1);
        // Device local time and default locale, with no zone in the text.
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sentDate = mSimpleDateFormat.format(Calendar.getInstance().getTime());

        History mHistory = new History();
        mHistory.setSentDate(sentDate);
        mHistory.setUserID(userId);
        mHistory.setSendID(sendID);
        mHistory.setSentTo(sentTo);
        mHistory.setDeviceID(InstallationIdentifier.id(BaseApplication.getAppContext()));
        mHistory.setType(itemType);
        mHistory.setItem(itemId);
        mHistory.setSynced_status(1);
        mHistory.setDeleted(0);
        mHistory.setContactID(contactID);
        mHistory.setLocalContactID(localContactID);
        mHistory.setSendFailed(0);
        mHistory.setCampaignSentID(0);

        // the file is only kept for presentations
        if (itemType != null && itemType.equalsIgnoreCase("presentation")) {
            mHistory.setFile(file);
        } else {
            mHistory.setFile("");
        }

        // Each getHelper is paired with a releaseHelper, because OpenHelperManager counts its
        // users.
        RuntimeExceptionDao<History, Integer> mHistoryDao = OpenHelperManager.getHelper(activity, DatabaseHelper.class).getHistoryRuntimeDao();
        mHistoryDao.createOrUpdate(mHistory);
        OpenHelperManager.releaseHelper();

        // The upload runs after the save, so the new row goes with it.
        HistoryHandler mHistoryHandler = new HistoryHandler();
        mHistoryHandler.uploadRecords(activity);
    }

    // A contact counts as loaded the first time something is shared with it
    public static void checkContactLoaded(Contacts contact, Activity activity) {
        if (contact == null) {
            return;
        }
        DataManager dataManager = new DataManager(activity);
        // Looked up by both the server id and the local id. An empty list means nothing has been
        // sent to this contact yet.
        List<History> sent = dataManager.sendHistoryToContact(contact.getUniqueID(), contact.getLocalContactID());
        if (sent.isEmpty()) {
            CCUsageStatsManager.setContext(activity.getBaseContext());
            CCUsageStatsManager.logUsageActionForItem(CCUsageStatsManager.UsageStatAction.US_ContactLoaded, contact.getLocalContactID());
        }
    }

    /////////////////////////
    // Dialogs
    /////////////////////////

    // One-button message; dialog is the caller's own (dismissed if showing), the new one is kept in alertDialog
    public static void makeAndShowAlertDialog(final AlertDialog dialog, final Activity activity, final String title,
                                              final String message, final String buttonText) {
        // Runs on the UI thread, so callers may be on any thread. The dialog appears after this
        // method returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Closes the previous shared dialog, so only one stays open.
                killAlertDialog();

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (title != null && title.length() > 0) {
                    builder.setTitle(title);
                }
                builder.setMessage(message);
                builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int id) {
                        d.dismiss();
                    }
                });
                // Kept so that killAlertDialog can close it later.
                alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    // dismissText: button that only closes; actionText: button that closes and runs onAction. "" leaves a button out
    public static void makeAndShowAlertDialogWithRunnable(final Activity activity, final String title, final String message,
                                                          final String dismissText, final String actionText, final Runnable onAction) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                killAlertDialog();

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (title != null && title.length() > 0) {
                    builder.setTitle(title);
                }
                builder.setMessage(message);
                if (dismissText != null && dismissText.length() > 0) {
                    builder.setNegativeButton(dismissText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int id) {
                            d.dismiss();
                        }
                    });
                }
                if (actionText != null && actionText.length() > 0) {
                    builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int id) {
                            d.dismiss();
                            // onAction runs after the dismissal, on the UI thread. A null onAction
                            // just closes the dialog.
                            if (onAction != null) {
                                onAction.run();
                            }
                        }
                    });
                }
                alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    public static void killAlertDialog() {
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            // Cleared after dismissal, so a second call does nothing.
            alertDialog = null;
        }
    }

    public static void showCustomLoadingDialog(String title, Activity activity) {
        killCustomLoadingDialog();

        customLoadingDialog = new CustomLoadingDialog();
        customLoadingDialog.title = title;
        customLoadingDialog.show(activity.getFragmentManager(), "CustomLoadingDialog");
        // Adds the dialog right away. Otherwise an immediate killCustomLoadingDialog would find it
        // not yet attached, skip the dismissal and leave it showing.
        activity.getFragmentManager().executePendingTransactions();
    }

    public static void killCustomLoadingDialog() {
        if (customLoadingDialog != null) {
            // not attached any more when its activity has gone
            if (customLoadingDialog.getFragmentManager() != null) {
                // Allowing state loss keeps a dismissal after onSaveInstanceState from throwing.
                customLoadingDialog.dismissAllowingStateLoss();
            }
            customLoadingDialog = null;
        }
    }

    /////////////////////////
    // Notifications
    /////////////////////////

    public static void notifyNotificationListnersOfUpdate() {
        // a copy, as listeners may remove themselves while being told
        for (NotificationsAsyncTaskListener listener : new ArrayList<NotificationsAsyncTaskListener>(notificationsAsyncTaskListeners)) {
            listener.update();
        }
    }

    /////////////////////////
    // Training files
    /////////////////////////

    public static void updateTrainingItemHasBeenSeen(RuntimeExceptionDao<CDTraining, Integer> dao, CDTraining item, boolean seen) {
        item.setHasBeenSeen(seen);
        dao.update(item);
    }

    // Name of the item's file in the downloads folder (same rule as MyDownloadManager)
    public static String getFileName(CDTraining item) {
        String urlString = item.getFile();
        // For example, ".../files/guide.pdf" gives "guide.pdf". A path with no '/' is kept whole.
        String output = urlString.substring(urlString.lastIndexOf('/') + 1, urlString.length());

        if (item.getType().equalsIgnoreCase("video")) {
            // A video is named after its title instead. For example, "Intro Part 1" gives
            // "Intro_Part_1.mp4".
            output = item.getTitle().replace(" ", "_") + ".mp4";
        }

        return output;
    }

    public static boolean deleteTrainingFile(File dir, String fileName) {
        File file = new File(dir, fileName);
        // False both when the file is missing and when the delete fails.
        return file.exists() && file.delete();
    }

    /////////////////////////
    // Contacts
    /////////////////////////

    // The device's contacts: {"result": Boolean, "list": ArrayList<MyAccount>} with the full name in firstName and phoneId set
    public static Map<String, Object> getPhoneContacts(Activity activity, Handler handler) {
        // On an exception, the list keeps the contacts read so far and result stays false. A null
        // cursor also gives false with an empty list.
        Map<String, Object> map = new HashMap<String, Object>();
        ArrayList<MyAccount> list = new ArrayList<MyAccount>();
        boolean result = false;

        try {
            ContentResolver cr = activity.getContentResolver();
            Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
                    null, null, ContactsContract.Contacts.DISPLAY_NAME);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        MyAccount account = new MyAccount();
                        // A contact without a display name gets "" as its first name.
                        account.setFirstName(name == null ? "" : name);
                        account.setPhoneId(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
                        // the e-mail and phone that DataManager.contactExist matches an imported contact on
                        MyAccount details = getPhoneContactDetails(activity, account.getPhoneId());
                        account.setEmail(details.getEmail());
                        account.setMobile(details.getMobile());
                        list.add(account);
                    }
                } finally {
                    cursor.close();
                }
                result = true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "could not read the phone's contacts", e);
        }

        map.put("result", result);
        map.put("list", list);
        return map;
    }

    // Name, phone (mobile first), e-mail, address, company, web site and note of one device contact
    public static MyAccount getPhoneContactDetails(Activity activity, String phoneId) {
        MyAccount account = new MyAccount();
        account.setPhoneId(phoneId);
        String displayName = null;
        boolean haveMobile = false;

        // Every data row of the contact. DATA1 to DATA3 mean different things for each MIME type.
        Cursor cursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2,
                        ContactsContract.Data.DATA3 },
                ContactsContract.Data.CONTACT_ID + " = ?", new String[] { phoneId }, null);
        if (cursor == null) {
            return account;
        }
        try {
            while (cursor.moveToNext()) {
                String mimeType = cursor.getString(0);
                String data1 = cursor.getString(1);
                if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    displayName = data1;
                    account.setFirstName(cursor.getString(2));  // GIVEN_NAME
                    account.setLastName(cursor.getString(3));   // FAMILY_NAME
                } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // The phone TYPE sits in DATA2 and is compared as text. The first phone is
                    // kept until a mobile appears, and then the first mobile wins. For example,
                    // home, mobile, work gives the mobile.
                    boolean isMobile = String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).equals(cursor.getString(2));
                    if (account.getMobile() == null || (isMobile && !haveMobile)) {
                        account.setMobile(data1);
                        haveMobile = isMobile;
                    }
                } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // For e-mail, address, company, web site and note, the first row of each kind
                    // wins.
                    if (account.getEmail() == null) account.setEmail(data1);
                } else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    if (account.getAddress() == null) account.setAddress(data1);
                } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    if (account.getCompany() == null) account.setCompany(data1);
                } else if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    if (account.getWebUrl() == null) account.setWebUrl(data1);
                } else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    if (account.getNotes() == null) account.setNotes(data1);
                }
            }
        } finally {
            cursor.close();
        }

        // no given/family name: split the display name at its last space
        if (account.getFirstName() == null && account.getLastName() == null && displayName != null) {
            int space = displayName.lastIndexOf(" ");
            if (space >= 0) {
                account.setFirstName(displayName.substring(0, space));
                account.setLastName(displayName.substring(space + 1));
            } else {
                account.setFirstName(displayName);
            }
        }
        return account;
    }

    // The contacts kept in the app's own MyAccount table
    public static ArrayList<MyAccount> getDatabaseContacts(Activity activity) {
        // Released right after the query, as in saveHistoryRow.
        RuntimeExceptionDao<MyAccount, Integer> accountDao = OpenHelperManager.getHelper(activity, DatabaseHelper.class).getMyAccountDao();
        ArrayList<MyAccount> list = new ArrayList<MyAccount>(accountDao.queryForAll());
        OpenHelperManager.releaseHelper();
        return list;
    }

    // The database contacts followed by the phone contacts whose name is not among them
    public static ArrayList<MyAccount> addPhoneContacts(ArrayList<MyAccount> databaseList, ArrayList<MyAccount> phoneList) {
        ArrayList<MyAccount> merged = new ArrayList<MyAccount>(databaseList);
        for (MyAccount phoneContact : phoneList) {
            boolean found = false;
            for (MyAccount dbContact : databaseList) {
                if (sameText(fullName(dbContact), fullName(phoneContact))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                merged.add(phoneContact);
            }
        }
        return merged;
    }

    private static boolean sameText(String a, String b) {
        return (a == null ? "" : a).equalsIgnoreCase(b == null ? "" : b);
    }

    private static String fullName(MyAccount account) {
        String first = account.getFirstName() == null ? "" : account.getFirstName();
        String last = account.getLastName() == null ? "" : account.getLastName();
        // Trimming leaves no stray space when a part is missing: "" + " " + "Lee" gives "Lee".
        return (first + " " + last).trim();
    }

    /////////////////////////
    // In-app billing
    /////////////////////////

    // Creates mHelper with the app's key; once set up, registers the receiver and queries the inventory
    public static void setupIabHelperANDrecieversANDlisteners(final Activity activity, final IabBroadcastReceiver broadcastReceiver,
                                                              final IabHelper.QueryInventoryFinishedListener gotInventoryListener) {
        // The key is split across three string resources, joined in the order 1, 2, 3.
        String base64EncodedPublicKey = activity.getString(R.string.subscription_key_1)
                + activity.getString(R.string.subscription_key_2)
                + activity.getString(R.string.subscription_key_3);

        mHelper = new IabHelper(activity, base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // On failure, no receiver is registered and no inventory is queried.
                if (!result.isSuccess()) {
                    Log.d(LOG_TAG, "Problem setting up in-app billing: " + result);
                    return;
                }
                // disposed of in the meantime
                if (mHelper == null) {
                    return;
                }
                // The receiver is registered only after a successful setup, so the caller must
                // unregister it only in that case.
                activity.registerReceiver(broadcastReceiver, new IntentFilter(IabBroadcastReceiver.ACTION));
                mHelper.queryInventoryAsync(gotInventoryListener);
            }
        });
    }
}
