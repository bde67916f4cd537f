/*
 * Shows the signed-in user's send history as a list and lets each entry be opened again or resent.
 * On create it loads the cached History rows from DataManager and the user row from the ORMLite
 * user DAO. On each resume it builds the list adapter and posts a Volley request to the sync API.
 * HistoryHandler parses the response into the history DAO, and historyUpdateComplete reloads the
 * rows. Each row's ViewHolder fills in the date, recipient, item title and opened time, and sends
 * taps to viewItem or resendItem. A resend goes through FragmentShareToContact or a direct email
 * send, then duplicateHistory records a new history entry and refreshes the list.
 */
package com.torbelor.presentation;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.AppCodesShared;
import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.CDTraining;
import com.torbelor.model.CampaignEmails;
import com.torbelor.model.Contacts;
import com.torbelor.model.DataManager;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.FCPresentation;
import com.torbelor.model.History;
import com.torbelor.model.HistoryHandler;
import com.torbelor.model.User;
import com.torbelor.utils.CommonAPI;
import com.torbelor.utils.SendEmail;
import com.torbelor.webservice.MyDownloadManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ActivityHistory extends BaseActivity implements
HistoryHandler.HistoryUpdateListener {
    /**
     * Rebuilt by setViews on every resume; refreshList and historyUpdateComplete change its
     * contents in place rather than replacing it.
     */
    AdapterHistoryList adapterHistoryList;
    DataManager dataManager;
    ListView lvHistory;
    ImageButton ibRefresh;
    /**
     * Loaded in findViews from the USER_ID preference; resendItem reads it, and the app branch of
     * resendItem looks the user up again into a local of the same name.
     */
    public User mUser;
    /**
     * Latest result of DataManager.getSendHistory; the adapter copies it, so reassigning this
     * field alone does not change what the list shows.
     */
    List<History> historyList;

    /**
     * Set each time resendItem hands a message to shareWithOptions; onBackPressed checks it to
     * decide whether Back closes the share UI or the activity.
     */
    FragmentShareToContact fragmentShareToContact;
    private FragmentEmail fragmentEmail;
    /**
     * Shown while an email resend runs; both the success and failure runnables dismiss it, so it
     * is assigned before sendTheEmail starts.
     */
    private ProgressDialog pd;
    /**
     * Row title used when the library item a history row points to is no longer found locally.
     */
    static String noTraining = "Training item no longer exist";
    static String noPresentation = "Presentation no longer exist";

    /**
     * Set lazily by getHelper; onDestroy releases it only when it was set, so each getHelper
     * acquisition pairs with one releaseHelper call.
     */
    private DatabaseHelper mDbHelper = null;
    private HistoryHandler mHistoryHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        findViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running setViews here rebuilds the adapter and starts a fresh server sync every time the
        // screen returns to the foreground.
        setViews();
        CCUsageStatsManager.setContext(this.getBaseContext());
        CCUsageStatsManager.logUsagePageView(CCUsageStatsManager.UsageStatPageKey.US_SimpleHistoryPage);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any alert dialog shown through CommonAPI so it does not outlive the paused
        // screen.
        CommonAPI.killAlertDialog();
    }

    @Override
    protected void onDestroy() {
        if (mDbHelper != null) {
            OpenHelperManager.releaseHelper();
            mDbHelper = null;
        }
        super.onDestroy();
    }


    /**
     * Resolves the list and refresh button, then loads the cached send history and the current
     * user row that setViews and resendItem depend on.
     */
    private void findViews() {
        Log.i("Steve", "findViews()");
        lvHistory = (ListView) findViewById(R.id.lvHistory);
        boolean isTab = CommonAPI.isTablet(this);
        boolean isViz = getString(R.string.app_name).equalsIgnoreCase("1vizn");
        // The alternate button ibRefresh2 is used only on a non-tablet when app_name is 1vizn in
        // any case; a tablet with that name, or any other name, gets ibRefresh. The
        // non-short-circuit & is harmless here because both operands are plain locals.
        if (!(isTab) & (isViz)){
            ibRefresh = (ImageButton) findViewById(R.id.ibRefresh2);
        } else {
            ibRefresh = (ImageButton) findViewById(R.id.ibRefresh);
        }

        Log.i("Steve", "getHistory");
        dataManager = new DataManager(this);
        // Local history is shown first, so the list is filled before the network sync answers.
        historyList = dataManager.getSendHistory();
        Log.i("Steve", "after get history");
        // Falls back to -1 when no user id is stored. ORMLite's queryForId returns null when no
        // row matches, which leaves mUser null.
        int userId = PreferenceManager.getDefaultSharedPreferences(this).getInt("USER_ID", -1);
        RuntimeExceptionDao<User, Integer> mUserDao = OpenHelperManager.getHelper(this, DatabaseHelper.class).getUserDao();
        mUser = mUserDao.queryForId(userId);
        Log.i("Steve", "after get user");
    }


    /**
     * Binds the list to a new adapter over historyList, wires the refresh button to a new sync,
     * and starts one sync straight away.
     */
    private void setViews() {
        if (getString(R.string.app_name).equalsIgnoreCase("bsg") || getString(R.string.app_name).equalsIgnoreCase("rain")) {
            // For the bsg and rain app names the help button is hidden on this screen.
            hideHelpButton();
        }
        // The adapter constructor copies the current historyList, so later syncs must go through
        // the adapter's own mutators.
        adapterHistoryList = new AdapterHistoryList(this, historyList);
        lvHistory.setAdapter(adapterHistoryList);
        ibRefresh.setVisibility(View.VISIBLE);
        ibRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHistory(ActivityHistory.this);
            }
        });
        getHistory(this);
    }


    /**
     * Reloads history from a new DataManager and swaps it into the existing adapter, keeping
     * scroll state. It must run after setViews has attached an adapter, since it reads the adapter
     * back from lvHistory.
     */
    public void refreshList() {
        dataManager = new DataManager(this);
        historyList = dataManager.getSendHistory();
        final AdapterHistoryList adapter = (AdapterHistoryList) lvHistory.getAdapter();
        adapter.replaceItems(historyList);
    }


    /**
     * List adapter over its own copy of History rows. Every mutator changes that copy and then
     * notifies the ListView through tryNotifyDataSetChanged.
     */
    public class AdapterHistoryList extends BaseAdapter {

        /**
         * Private list, so the activity's historyList can be replaced without affecting rows until
         * replaceItems or addItems is called.
         */
        private List<History> mItems = new ArrayList<History>();
        private LayoutInflater mLayoutInflater;

        public AdapterHistoryList(Context context, List<History> items) {
            // The list passed in must be non-null, because addAll on a null collection throws.
            mItems.addAll(items);
            mLayoutInflater = LayoutInflater.from(context);
        }

        public void addItems(Collection<History> history) {
            if (mItems != null) {
                mItems.addAll(history);
                tryNotifyDataSetChanged();
            }
        }

        public void addItem(History history) {
            if (mItems != null) {
                mItems.add(history);
                tryNotifyDataSetChanged();
            }
        }

        public void removeItem(History history) {
            if (mItems != null) {
                mItems.remove(history);
                tryNotifyDataSetChanged();
            }
        }

        public void clearItems() {
            if (mItems != null) {
                mItems.clear();
                tryNotifyDataSetChanged();
            }
        }

        /**
         * Clears and refills in one step so the view is notified once with the final contents.
         */
        public void replaceItems(Collection<History> historyItems) {
            if (mItems != null) {
                mItems.clear();
                mItems.addAll(historyItems);
                tryNotifyDataSetChanged();
            }
        }

        /**
         * A RuntimeException from the notify call is logged and swallowed so that a list update
         * cannot crash the activity.
         */
        private void tryNotifyDataSetChanged() {
            try {
                notifyDataSetChanged();
            } catch (RuntimeException e) {
                Log.e("ActivytHistory", e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public History getItem(int position) {
            return mItems == null ? null : mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across a refresh that reorders
            // or removes rows.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        /**
         * A new row inflates row_history and builds a ViewHolder that binds itself in its
         * constructor. A recycled row reuses its tag and rebinds through refreshHolder with the
         * new position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.row_history,
                        null);
                ViewHolder holder = new ViewHolder(position, convertView);
                convertView.setTag(holder);

            } else {

                ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.refreshHolder(position);
            }
            return convertView;
        }


        /**
         * Binds one row's views to mItems at its position. The history field always holds the
         * row's current item, and the click listeners read that field when tapped.
         */
        public class ViewHolder {
            public History history;
            FCPresentation presentationItem;
            CDTraining trainingItem;
            int position;
            View convertView;


            private TextView tvHistoryDateSent;
            private TextView tvHistorySentTo;
            private TextView tvHistoryItemSent;
            private TextView tvHistoryDateTimeOpened;
            private TextView tvHistoryResend;

            public ViewHolder(int position, View convertView) {
                this.position = position;
                this.convertView = convertView;

                tvHistoryDateSent = (TextView) convertView.findViewById(R.id.tvHistoryDateSent);
                tvHistorySentTo = (TextView) convertView.findViewById(R.id.tvHistorySentTo);
                tvHistoryItemSent = (TextView) convertView.findViewById(R.id.tvHistoryItemSent);
                tvHistoryDateTimeOpened = (TextView) convertView.findViewById(R.id.tvHistoryDateTimeOpened);
                tvHistoryResend = (TextView) convertView.findViewById(R.id.tvHistoryResend);
                setAdapterViews();
            }


            private void setAdapterViews() {

                // The position must be below mItems.size(); getView only passes positions the
                // ListView got from getCount.
                history = mItems.get(position);

                String sentDate = history.getSentDate();
                // The sent date is trimmed to its first 10 characters only when it is longer than
                // 10. A 19-character value keeps characters 0 to 9, while null, empty, the literal
                // text null, or any value of 10 characters or fewer shows as blank.
                if (sentDate != null && !sentDate.isEmpty() && !sentDate.equalsIgnoreCase("null")) {
                    if (sentDate.length() > 10) {
                        sentDate = sentDate.substring(0, 10);
                    } else {
                        sentDate = "";
                    }
                } else {
                    sentDate = "";
                }

                String sentTo = history.getSentTo();
                // The literal text null, in any case, is treated the same as a missing recipient.
                if (sentTo == null || sentTo.isEmpty() || sentTo.equalsIgnoreCase("null")) {
                    sentTo = "";
                }

                tvHistoryDateSent.setText(sentDate);
                if (getString(R.string.app_name).equalsIgnoreCase("bsg") || getString(R.string.app_name).equalsIgnoreCase("rain")) {
                    // For bsg and rain the recipient is shown as the matching local contact's
                    // name. A missing contact, or one with both names empty, falls back to the raw
                    // sentTo.
                    Contacts contact = dataManager.getContactByLocalID(history.getLocalContactID());
                    String name = sentTo;
                    if (contact == null) {
                        name = sentTo;
                    } else if (contact.getFirstName().length() > 0 && contact.getLastName().length() > 0) {
                        // With both names present they are joined directly; with only one present,
                        // that one is shown.
                        name = contact.getFirstName() + contact.getLastName();
                    } else if (contact.getFirstName().length() > 0) {
                        name = contact.getFirstName();
                    } else if (contact.getLastName().length() > 0) {
                        name = contact.getLastName();
                    }

                    tvHistorySentTo.setText(name);
                } else {
                    tvHistorySentTo.setText(sentTo);
                }

                String lastOpened = history.getLastOpened();
                // A missing opened time shows UNOPENED in app_yellow. Color resources are read as
                // strings and parsed by Color.parseColor, so they must be colour strings such as
                // #RRGGBB.
                if(lastOpened == null || lastOpened.isEmpty() || lastOpened.equalsIgnoreCase("null")){
                    tvHistoryDateTimeOpened.setText("UNOPENED");
                    tvHistoryDateTimeOpened.setTextColor(Color.parseColor(getString(R.color.app_yellow)));
                }else {
                    tvHistoryDateTimeOpened.setTextColor(Color.parseColor(getString(R.color.black)));
                    try {
                        // The value is split at fixed offsets: characters 0 to 9 form the date and
                        // everything from index 11 is the time. A time of 09:30:00 is parsed with
                        // hh:mm:ss and shown as 09:30 AM.
                        String date = lastOpened.substring(0,10);
                        String time = lastOpened.substring(11);
                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss", Locale.ENGLISH);
                        SimpleDateFormat sdfs = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                        Date twelveHourTime = sdf.parse(time);
                        tvHistoryDateTimeOpened.setText(date + " " + sdfs.format(twelveHourTime));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // The title lookup depends on the row type. Any exception here, such as a
                    // non-numeric item id or a null type, blanks the title instead of breaking the
                    // row.
                    if (history.getType().equalsIgnoreCase("pdf")||history.getType().equalsIgnoreCase("media") || history.getType().equalsIgnoreCase("image")) {
                        trainingItem = dataManager.libraryItem(Integer.parseInt(history.getItem()));
                        if (trainingItem != null) {
                            tvHistoryItemSent.setText(trainingItem.getTitle());
                        }
                        else {
                            tvHistoryItemSent.setText(noTraining);
                        }
                    } else if(history.getType().equalsIgnoreCase("app")){
                        tvHistoryItemSent.setText("App Download Link");
                    } else if(history.getType().equalsIgnoreCase("shareCode")){
                        // A stored share code is appended to the app_share label as "label -
                        // code"; an empty code shows the label alone.
                        AppCodesShared shareCode = dataManager.singleAppCodesShared(history.getItem());
                        if (shareCode.getCode().length() > 0) {
                            tvHistoryItemSent.setText(getString(R.string.app_share) + " - " + shareCode.getCode());
                        } else {
                            tvHistoryItemSent.setText(getString(R.string.app_share));
                        }
                    } else if(history.getType().equalsIgnoreCase("presentation")) {
                        presentationItem = dataManager.presentation(Integer.parseInt(history.getItem()));
                        if (presentationItem != null) {
                            tvHistoryItemSent.setText(presentationItem.getTitle());
                        }
                        else {
                            tvHistoryItemSent.setText(noPresentation);
                        }
                    } else if (history.getType().equalsIgnoreCase("email")){
                        try {
                            CampaignEmails campaignEmail = dataManager.campaignEmail(Integer.parseInt(history.getItem()));
                            tvHistoryItemSent.setText(campaignEmail.getTitle());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        tvHistoryItemSent.setText("");
                    }
                } catch (Exception e) {
                    tvHistoryItemSent.setText("");
                    e.printStackTrace();
                }

                // The listeners read the holder's history field at click time, so a recycled row
                // acts on the item it currently shows.
                tvHistoryItemSent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewItem(history);
                    }
                });

                tvHistoryResend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resendItem(history);
                    }
                });

            }


            /**
             * Called for recycled rows: it stores the new position and re-runs the full binding,
             * including the listeners.
             */
            public void refreshHolder(int position) {
                this.position = position;
                setAdapterViews();
            }


            /**
             * pdf and media rows open their YouTube link in a web view if one is set, and
             * otherwise download the file. Presentation rows open the final PDF URL, and email
             * rows show FragmentEmail. app, shareCode, image and any other type get no view
             * action.
             */
            private void viewItem(History history) {
                Log.i("Steve", "viewItem()");
                Log.i("Steve", "viewItem(). history.item = " + history.getItem() + ". history.type = " + history.getType());
                if (history.getType().equalsIgnoreCase("pdf")||history.getType().equalsIgnoreCase("media")) {
                    trainingItem = dataManager.libraryItem(Integer.parseInt(history.getItem()));
                    if(trainingItem != null){
                        if(!trainingItem.getYouTube().isEmpty()) {
                            CommonAPI.startWebViewIntent(ActivityHistory.this, trainingItem.getYouTube());
                        } else if (trainingItem.getFile().isEmpty()) {
                            Toast.makeText(getBaseContext(), getResources().getString(R.string.training_detail_error_no_file),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            try {
                                // The stored file path is URL-decoded in place before download, so
                                // a%20b.pdf becomes a b.pdf. The decoded value stays on the cached
                                // trainingItem object.
                                trainingItem.setFile(URLDecoder.decode(trainingItem.getFile(), "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            MyDownloadManager downloadManager = new MyDownloadManager(ActivityHistory.this, trainingItem);
                            downloadManager.processFile();
                        }
                    } else {
                        Log.i("Steve", "View Item trainingItem was null");
                    }
                } else if (history.getType().equalsIgnoreCase("app")||history.getType().equalsIgnoreCase("shareCode")) {

                } else if(history.getType().equalsIgnoreCase("presentation")) {
                    // The URL is base_url followed by /uploads/finalPDFs/ and the history row's
                    // file name.
                    String url = getResources().getString(R.string.base_url) + "/uploads/finalPDFs/" + history.getFile();
                    CommonAPI.startWebViewIntent(ActivityHistory.this, url);
                } else if(history.getType().equalsIgnoreCase("email")) {
                    fragmentEmail = new FragmentEmail();
                    Bundle bundle = new Bundle();
                    bundle.putString("EMAIL_ID", history.getItem());
                    fragmentEmail.setArguments(bundle);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // replace swaps out whatever fragment is in flFragmentContainer; FragmentEmail
                    // reads the email id from the EMAIL_ID argument.
                    transaction.replace(R.id.flFragmentContainer, fragmentEmail, "FragmentEmail").commit();
                }
                // trainingItem is reloaded by numeric item id whatever the type; a non-numeric
                // item only prints the stack trace.
                try {
                    trainingItem = dataManager.libraryItem(Integer.parseInt(history.getItem()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }


            /**
             * Builds the resend text for the row's type and opens the share options in
             * FragmentShareToContact. Email rows are instead sent directly through SendEmail.
             * Non-email types record a duplicate history entry right after the share UI is opened.
             */
            private void resendItem(History history) {
                String text = "";
                String itemType = history.getType();
                mUser.getPrimaryGroupID().intValue();
                if (itemType.equalsIgnoreCase("presentation")) {
                    presentationItem = dataManager.presentation(Integer.parseInt(history.getItem()));
                    if (presentationItem != null) {
                        // Html.fromHtml(...).toString() keeps only visible text. The anchor
                        // becomes just its link label, and its href placeholder is dropped, so
                        // only the "(url: [share_url])" placeholder is left for the replace below.
                        String myText = Html.fromHtml(getResources().getString(R.string.presentation_email_introduction) + "<br><br>"
                                + "<a href=\"" + "[share_url]" + "\">" + getResources().getString(R.string.presentation_email_pdf_link) + "</a>" + "(url: [share_url])").toString();
                        // The share URL is built from the row's file, type and sendID, so the
                        // resent link reuses the original send id.
                        String shareURL = CommonAPI.getShareURL(ActivityHistory.this, history.getFile(), history.getType(), history.getSendID());
                        text = myText;
                        text = text.replace("[share_url]", shareURL);

                        fragmentShareToContact = new FragmentShareToContact();
                        CommonAPI.shareWithOptions(ActivityHistory.this, fragmentShareToContact, text, getResources().getString(R.string.presentation_email_subject), history.getSentTo(), history.getItem(),
                                history.getType(), history.getFile(), history.getSendID(), "", 0, 0);
                    } else {
                        Log.d("isaac", "the presentation item is null");
                    }
                } else if (history.getType().equalsIgnoreCase("shareCode")) {
                    AppCodesShared shareCode = dataManager.singleAppCodesShared(history.getItem());
                    String shareAppWCode = "";
                    String myText = getResources().getString(R.string.share_app_w_code);
                    // A missing share code row, or an empty code, keeps the template as it is,
                    // with the [code] placeholder left unreplaced.
                    if (shareCode != null && shareCode.getCode().length() > 0) {
                        shareAppWCode = myText.replace("[code]", shareCode.getCode());
                    } else {
                        shareAppWCode = myText;
                    }
                    String shareURL = CommonAPI.getShareURL(ActivityHistory.this, "app",
                            history.getType(), history.getSendID());
                    shareAppWCode = shareAppWCode.replace("[share_url]", shareURL);

                    text = shareAppWCode;
                    fragmentShareToContact = new FragmentShareToContact();
                    CommonAPI.shareWithOptions(ActivityHistory.this, fragmentShareToContact, text, "", history.getSentTo(),
                            history.getItem(), history.getType(), history.getFile(), history.getSendID(), "", 0, 0);
                } else if (itemType.equalsIgnoreCase("app")) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityHistory.this);
                    int userId = prefs.getInt("USER_ID", -1);
                    RuntimeExceptionDao<User, Integer> mUserDao = OpenHelperManager.getHelper(ActivityHistory.this, DatabaseHelper.class).getUserDao();
                    User mUser = mUserDao.queryForId(userId);
                    String code;
                    // Users in primary group 2 share their username as the code, and all others
                    // share their enroller id. Only the non-bsg and non-rain template uses it.
                    if (mUser.getPrimaryGroupID() == 2) {
                        code = mUser.getUsername();
                    } else {
                        code = mUser.getEnrollerID();
                    }
                    String shareAppPart1 = "";
                    // bsg and rain use the share_app_w_code template and substitute only
                    // [share_url].
                    if (getString(R.string.app_name).equalsIgnoreCase("bsg") || getString(R.string.app_name).equalsIgnoreCase("rain")) {
                        String myText = getResources().getString(R.string.share_app_w_code);
                        String shareURL = CommonAPI.getShareURL(ActivityHistory.this, "app",
                                history.getType(), history.getSendID());
                        shareAppPart1 = myText.replace("[share_url]", shareURL);
                    } else {
                        String myText = getResources().getString(R.string.share_app_text_first_part);
                        shareAppPart1 = myText.replace("[code]", code);
                        String shareURL = CommonAPI.getShareURL(ActivityHistory.this, "app",
                                history.getType(), history.getSendID());
                        shareAppPart1 = shareAppPart1.replace("[share_url]", shareURL);
                    }

                    text = shareAppPart1;
                    fragmentShareToContact = new FragmentShareToContact();
                    CommonAPI.shareWithOptions(ActivityHistory.this, fragmentShareToContact, text, "", history.getSentTo(),
                            history.getItem(), history.getType(), history.getFile(), history.getSendID(), "", 0, 0);
                } else if (history.getType().equalsIgnoreCase("email")) {
                    // A fresh DataManager replaces the activity's shared field before the contact
                    // and campaign email lookups.
                    dataManager = new DataManager(ActivityHistory.this);
                    Contacts contact = dataManager.getContactByLocalID(history.getLocalContactID());
                    int emailID = Integer.parseInt(history.getItem());
                    CampaignEmails campaignEmail = dataManager.campaignEmail(emailID);
                    if (contact != null && campaignEmail != null) {
                        SendEmail sendEmail = new SendEmail(ActivityHistory.this);
                        // The email is sent only when emailAccountSetup(true) returns true, and
                        // only when both the contact and the campaign email were found.
                        if (sendEmail.emailAccountSetup(true)) {
                            Runnable successRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    pd.dismiss();
                                    CommonAPI.makeAndShowAlertDialogWithRunnable(ActivityHistory.this, "Saved", "The Email has been resent", "Ok", "", null);
                                    // Email history is duplicated here, inside the success
                                    // runnable, after the progress dialog is dismissed and the
                                    // confirmation shown.
                                    duplicateHistory(history);
                                }
                            };
                            Runnable faildRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    pd.dismiss();
                                    CommonAPI.makeAndShowAlertDialogWithRunnable(ActivityHistory.this, "Error", "There was an error resending your email.  Please check your email setup", "Ok", "", null);
                                }
                            };
                            // Indeterminate and cancelable; the dialog is assigned before
                            // sendTheEmail so both runnables can dismiss it.
                            pd = ProgressDialog.show(ActivityHistory.this, "Working..", "Resending Email", true, true);
                            sendEmail.sendTheEmail(contact.getEmail(), campaignEmail.getTitle(), campaignEmail.getBody(), campaignEmail.getUniqueID(), contact, true, false, history.getCampaignSentID(), false, successRunnable, faildRunnable);
                        }
                    }

                } else {
                    // Every type not matched above, such as pdf, media or image, is treated as a
                    // library item whose id is the row's item.
                    trainingItem = dataManager.libraryItem(Integer.parseInt(history.getItem()));
                    if (trainingItem != null) {
                        String myTextPart1 = getResources().getString(R.string.training_detail_email_introduction) + "[share_url]";
                        String shareURL = CommonAPI.getShareURL(ActivityHistory.this, history.getItem()
                                , history.getType(), history.getSendID());
                        myTextPart1 = myTextPart1.replace("[share_url]", shareURL);
                        text = myTextPart1;
                        fragmentShareToContact = new FragmentShareToContact();
                        CommonAPI.shareWithOptions(ActivityHistory.this, fragmentShareToContact, text, getString(R.string.training_detail_email_subject), history.getSentTo(),
                                history.getItem(), history.getType(), history.getFile(), history.getSendID(), "", 0, 0);
                    } else {
                        Log.d("isaac", "the training item is null");
                    }
                }
                // Emails are recorded in history only once the resend succeeds
                if (history.getType().equalsIgnoreCase("email")){
                } else {
                    // For non-email types this runs as soon as the share options are opened,
                    // whatever the user then does in the share UI.
                    duplicateHistory(history);
                }
            }


            /**
             * Advances the stored sendID counter and saves a new share record copied from the
             * row's stored history. A stored value of 41 becomes 42, while a missing (-1) or
             * non-positive value restarts at 1.
             */
            private void duplicateHistory(History history) {
                int historySendID = PreferenceManager.getDefaultSharedPreferences(ActivityHistory.this)
                        .getInt("sendID", -1);
                if (historySendID <= 0) {
                    historySendID = 1;
                } else {
                    historySendID++;
                }
                //Save the historySendID for the next item sent (if there is one)
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityHistory.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("sendID", historySendID);
                // commit writes synchronously, so the next share or duplicate reads the updated
                // counter.
                editor.commit();

                DataManager dataManager = new DataManager(getApplicationContext());
                // The source row is re-read by its sendID. If nothing is found, no new record is
                // saved, but the list is still refreshed.
                History historyTemp = dataManager.singleHistory(history.getSendID());
                if(historyTemp != null){
                    // The copy keeps the original recipient, type, item, file and both contact
                    // ids.
                    CommonAPI.saveHistoryOfShare(ActivityHistory.this, historyTemp.getSentTo(), historyTemp.getType(),
                            historyTemp.getItem(), historyTemp.getFile(), historyTemp.getLocalContactID(), historyTemp.getContactID());
                }

                // Reloads the list from local storage so the new entry appears without waiting for
                // a server sync.
                refreshList();
            }


            /**
             * URL-decodes the training file in place and builds one HTML list line: "- <a
             * href=url>title</a> (url)<br>". For a video with an empty file, the YouTube link is
             * used as the URL.
             */
            private String emailGetTrainingDetailLink(CDTraining cdTraining) {
                try {
                    cdTraining.setFile(URLDecoder.decode(cdTraining.getFile(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String emailurl = cdTraining.getFile();
                if (emailurl.length() == 0 && cdTraining.getType().equals("video")) {
                    emailurl = cdTraining.getYouTube();
                }

                return "- <a href=\"" + emailurl + "\">" + cdTraining.getTitle() + "</a> (" + emailurl + ")<br>";
            }
        }
    }


    /**
     * When a share fragment is open, the first Back hides its email-or-text panel if that panel is
     * visible, and the next Back removes the fragment. Only with no share fragment does Back leave
     * the activity.
     */
    @Override
    public void onBackPressed() {
        if (fragmentShareToContact != null) {
            if (fragmentShareToContact.rlShareEmailOrText != null && fragmentShareToContact.rlShareEmailOrText.getVisibility() == View.VISIBLE) {
                fragmentShareToContact.rlShareEmailOrText.setVisibility(View.INVISIBLE);
            } else {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(fragmentShareToContact);
                ft.commit();
                fragmentShareToContact = null;
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs after a sync response has been parsed into the database. The list is reloaded from
     * DataManager, and a null or empty result leaves the rows already shown.
     */
    @Override
    public void historyUpdateComplete() {
        historyList = dataManager.getSendHistory();
        if (historyList==null || historyList.isEmpty()) {
        } else {
            Log.i("steve", "history update is happening");
            adapterHistoryList.clearItems();
            Log.i("steve", "the items are cleared");
            adapterHistoryList.addItems(historyList);
            Log.i("steve", "the items have been re-added");
        }
    }

    /**
     * Posts form parameters to base_url plus /api/sync_api.php through the app-wide Volley queue.
     * A successful response is parsed into the history DAO and then shown through
     * historyUpdateComplete. Errors only print their stack trace.
     */
    public void getHistory(final HistoryHandler.HistoryUpdateListener historyUpdateListener) {
        String apiURL = getResources().getString(R.string.base_url) + "/api/";
        String syncAPIFile = "sync_api.php";
        String historyUrl = apiURL + syncAPIFile;

        StringRequest postRequest = new StringRequest(Request.Method.POST, historyUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mHistoryHandler = new HistoryHandler();
                        mHistoryHandler.parseJSON(response, getHelper().getHistoryRuntimeDao(), ActivityHistory.this);
                        historyUpdateComplete();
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
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "History");
                params.put("api_table", "History");
                params.put("api_action", "get");

                Integer theUserID;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                theUserID = prefs.getInt("USER_ID", -1);
                // api_userID is sent only for a positive stored id; without a saved user the
                // default is -1 and the parameter is left out.
                if (theUserID > 0) {
                    Log.d("Steve", "add user ID to history params");
                    params.put("api_userID", theUserID.toString());
                } else {
                    Log.d("Steve", "DON'T add user ID to history params");
                }

                return params;
            }
        };
        BaseApplication baseApplication = BaseApplication.getBaseApplication();
        baseApplication.add(postRequest);
    }


    /**
     * Obtains the ORMLite helper on first use and caches it in mDbHelper for onDestroy to release.
     */
    private DatabaseHelper getHelper() {
        if (mDbHelper == null) {
            mDbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return mDbHelper;
    }

}
