/*
 * Shows the user's contacts as a sortable swipe list. It loads them from the local database, pulls
 * server changes and pushes local edits back. On each resume it reads contacts through a lazily
 * created DataManager, binds a copy to the inner swipe adapter, and queues a POST sync request;
 * the response is parsed into the contacts DAO, then local changes are uploaded and the list is
 * reloaded. Header taps re-sort contactsList and copy it into the adapter, with one direction flag
 * per column, and two header views toggle the add-new and import fragments in a shared container.
 * Each row's view holder edits one contact, sets its synced_status to 1, saves it and starts an
 * upload whose completion reloads the list.
 */
package com.torbelor.presentation;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.customui.CustomDialog;
import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.Contacts;
import com.torbelor.model.ContactsHandler;
import com.torbelor.model.DataManager;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.utils.CommonAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements View.OnClickListener so that one onClick handles the info icon, the two fragment
 * toggles and the four sort headers, by comparing the clicked view with the stored view
 * references.
 */
public class ActivityContacts extends BaseActivity implements View.OnClickListener {
    private DatabaseHelper dbHelper;
    /**
     * Created on first need by getHelper, setViews or refreshList, whichever runs first, and then
     * shared. It supplies both the contact queries and the DAO helper.
     */
    private DataManager dataManager;

    private ImageButton ibRefresh;
    private ImageView navLogoCenter;
    private ImageView ivContactsInfo;
    private TextView tvContactsImport;
    private TextView tvContactsAddNew;

    private ListView lvContacts;
    /**
     * The activity's own list, replaced on each load. Header sorts reorder it in place and then
     * copy it into the adapter, which keeps a separate list.
     */
    private List<Contacts> contactsList;
    private TextView tvContactsName;
    private TextView tvContactsRank;
    private TextView tvContactsType;
    private TextView tvContactsPriority;
    /**
     * Direction flags for the next tap on each header: true sorts that column descending. setViews
     * starts name at true, so the first name tap sorts Z to A. A tap flips its own flag and clears
     * the other three, so switching to another column starts ascending.
     */
    private boolean nameDesc;
    private boolean rankDesc;
    private boolean priorityDesc;
    private boolean typeDesc;
    /**
     * Parses sync responses and uploads changed records. It is created in onCreate, so getContacts
     * and every row click depend on onCreate having run first.
     */
    private ContactsHandler mContactsHandler;
    private ImageButton helpButton;
    private TextView helpButtonText;

    SharedPreferences sp;
    /**
     * Loaded from the USER_ID preference on each resume and -1 when none is stored. It keeps the
     * int default 0 until the first onResume.
     */
    public int mUserId;
    /**
     * Static, so it is shared by every instance of this activity. It is created in onCreate and
     * dismissed and cleared in onPause.
     */
    static ProgressDialog mDialog = null;
    /**
     * Completion callback passed to uploads started from row clicks; it only reloads the list from
     * the database.
     */
    Runnable runnable;
    /**
     * Set in setViews. While it is false, Back closes an open fragment before leaving the
     * activity.
     */
    private boolean isTablet;

    /**
     * Set when this class adds the fragment and cleared when it removes it, so null means that, as
     * far as this class knows, the fragment is closed.
     */
    FragmentContactsAddNew fragmentContactsAddNew;
    FragmentContactsImport fragmentContactsImport;

    /**
     * Builds the shared DataManager lazily so that DAO access also works when called before
     * setViews has run, as from the sync response or a row dialog.
     */
    private DatabaseHelper getHelper() {
        if (dataManager == null) {
            dataManager = new DataManager(this);
        }
        return dataManager.getHelper();
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_contacts);
        // Recreated on every create because onPause clears the static reference.
        mDialog = new ProgressDialog(this);

        // Starts the soft keyboard closed at resume.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Views must be looked up here, before onResume's setViews attaches listeners and the
        // adapter to them.
        findViews();
        removeGestureDetectorsAbilities();
        runnable = new Runnable() {
            public void run() {
                Log.i("devlog", "runnable inside of activity contacts");
                refreshList();

            }
        };
        // The handler is created after the views but before any resume, so the first getContacts
        // call in setViews finds it ready.
        mContactsHandler = new ContactsHandler();

    }

    @Override
    public void onResume() {
        super.onResume();
        // All loading happens on resume rather than on create, so each return to the screen
        // reloads from the database and starts a new sync.
        setViews();
        CCUsageStatsManager.setContext(getBaseContext());
        CCUsageStatsManager
                .logUsagePageView(CCUsageStatsManager.UsageStatPageKey.US_DripContactsPage);
    }

    // <editor-fold desc="Override methods">
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dbHelper != null) {
            OpenHelperManager.releaseHelper();
            dbHelper = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check is needed because a second pause without a new onCreate finds the
        // reference already cleared.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = null;

    }

    /*
     * Closes open fragments such as AddnewP fragment
     *
     * @see android.app.Activity#onBackPressed()
     */
    public void onBackPressed() {
        // On phones, Back closes at most one open fragment per press, add-new before import. On
        // tablets, or when neither is open, it falls through to the default behaviour.
        if (!isTablet && fragmentContactsAddNew != null) {
            getFragmentManager().beginTransaction()
                    .remove(fragmentContactsAddNew).commit();
            fragmentContactsAddNew = null;
        } else if (!isTablet && fragmentContactsImport != null) {
            getFragmentManager().beginTransaction()
                    .remove(fragmentContactsImport).commit();
            fragmentContactsImport = null;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Find the Views in the layout
     */
    private void findViews() {
        ivContactsInfo = (ImageView) findViewById(R.id.ivContactsInfo);
        tvContactsImport = (TextView) findViewById(R.id.tvContactsImport);
        tvContactsAddNew = (TextView) findViewById(R.id.tvContactsAddNew);
        lvContacts = (ListView) findViewById(R.id.lvContacts);
        tvContactsName = (TextView) findViewById(R.id.tvContactsName);
        tvContactsRank = (TextView) findViewById(R.id.tvContactsRank);
        tvContactsType = (TextView) findViewById(R.id.tvContactsType);
        tvContactsPriority = (TextView) findViewById(R.id.tvContactsPriority);
        // On tablets the refresh button is made invisible and the centre logo shown. These two
        // views are only looked up in this branch, so on phones ibRefresh and navLogoCenter stay
        // null.
        if (CommonAPI.isTablet(getApplicationContext())) {
            ibRefresh = (ImageButton) findViewById(R.id.ibRefresh);
            navLogoCenter = (ImageView) findViewById(R.id.NavLogoCenter);
            ibRefresh.setVisibility(View.INVISIBLE);
            navLogoCenter.setVisibility(View.VISIBLE);
        }

        helpButtonText = (TextView) findViewById(R.id.HelpButtonText);
        helpButton = (ImageButton) findViewById(R.id.HelpButton);

        // The help text and button are hidden at lookup; setViews also calls hideHelpButton on
        // each resume.
        helpButtonText.setVisibility(View.INVISIBLE);
        helpButton.setVisibility(View.INVISIBLE);
    }

    /**
     * set the Views in the layout
     */
    private void setViews() {
        // The screen is kept on while contacts load and the sync request is queued. The flag is
        // cleared at the end of this method, before the network response arrives.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideHelpButton();
        // A missing USER_ID yields -1.
        mUserId = PreferenceManager.getDefaultSharedPreferences(this).getInt("USER_ID", -1);
        isTablet = CommonAPI.isTablet(ActivityContacts.this);

        if (dataManager == null) {
            dataManager = new DataManager(ActivityContacts.this);
        }
        // Contacts are read from the local database first so the list shows at once; getContacts
        // later reloads it after the server data is merged.
        contactsList = dataManager.allContacts();
        Log.d("devlog", "contactList.count = " + contactsList.size());
        ivContactsInfo.setOnClickListener(this);
        tvContactsImport.setOnClickListener(this);
        tvContactsAddNew.setOnClickListener(this);
        tvContactsName.setOnClickListener(this);
        tvContactsRank.setOnClickListener(this);
        tvContactsPriority.setOnClickListener(this);
        tvContactsType.setOnClickListener(this);
        // Resetting the flags on every resume means the first name tap after returning always
        // sorts descending and the other columns ascending.
        nameDesc = true;
        rankDesc = false;
        priorityDesc = false;
        typeDesc = false;

        // The adapter copies contactsList in its constructor, so later clears of the adapter never
        // empty contactsList.
        lvContacts.setAdapter(new AdapterContactsListSwipe(this, contactsList));
        lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The contact is read again from the database by its local ID, and that ID is
                // passed as the int extra localContactID. The row must still exist, since the
                // lookup's result is dereferenced.
                Intent intent = new Intent(ActivityContacts.this, ActivityContactDetails.class);
                Contacts contact = (Contacts) parent.getItemAtPosition(position);
                intent.putExtra("localContactID", dataManager.getContactByLocalID(contact.getLocalContactID()).getLocalContactID().intValue());
                startActivity(intent);
                // startActivity returns before the details screen runs, so this reload reflects
                // the data as it was at the tap.
                refreshList();
            }

        });
        getContacts();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Reads contacts on the calling thread, then swaps them into the adapter through
     * runOnUiThread. That call runs at once on the main thread and is posted otherwise, so this
     * method can serve as an upload completion callback. The adapter must already be the one set
     * in setViews, so it must not run before the first onResume.
     */
    public void refreshList() {
        if (dataManager == null) {
            dataManager = new DataManager(ActivityContacts.this);
        }
        contactsList = dataManager.allContacts();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdapterContactsListSwipe adapter = (AdapterContactsListSwipe) lvContacts.getAdapter();
                adapter.clearItems();
                adapter.addItems(contactsList);
            }
        });
    }

    /**
     * Queues one sync request. The server response is merged into the local table, local changes
     * are uploaded, and the list is reloaded when the upload reports completion.
     */
    public void getContacts() {
        // The endpoint is the base_url string resource followed by /api/sync_api.php.
        String url = getResources().getString(R.string.base_url) + "/api/" + "sync_api.php";

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        // The response is parsed into the contacts DAO before anything is
                        // uploaded, so the upload runs after the server data is merged. The list
                        // reload waits for the upload's completion callback rather than running
                        // here.
                        Log.d("Devlog", "getContacts(). response recieved. in activity contacts ");
                        // parse json
                        mContactsHandler.parseJSON(response, getHelper().getContactsRuntimeDao(), ActivityContacts.this);
                        // now, upload any changes to the server.

                        Runnable uploadDone = new Runnable() {
                            public void run() {
                                refreshList();
                            }
                        };
                        mContactsHandler.uploadRecords(ActivityContacts.this, uploadDone);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures are only printed; the list keeps showing the local data loaded
                        // in setViews.
                        error.printStackTrace();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the POST body, so the preferences are read
                // at send time, not when the request is created.
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "Contacts");
                params.put("api_table", "Contacts");
                params.put("api_action", "get");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The user ID defaults to -1 when absent, so api_userID is sent only for a stored
                // positive ID. For example, USER_ID 42 sends "42", while a missing or zero ID
                // sends nothing.
                Integer userID = prefs.getInt("USER_ID", -1);
                if (userID > 0) {
                    Log.d("Devlog", "add user ID to Contacts params");
                    params.put("api_userID", userID.toString());
                } else {
                    Log.d("Devlog", "DON'T add user ID to Contacts params");
                }
                // api_date is sent only when a ContactsUpdateDate string has been stored. The
                // default empty string fails the length check, and the parameter is omitted.
                String update_date = prefs.getString("ContactsUpdateDate", "");
                if (update_date.length() > 0) {
                    params.put("api_date", update_date);
                }
                return params;
            }
        };

        // The request goes to the application-wide queue held by BaseApplication, which sends it
        // and delivers its callbacks.
        BaseApplication base = BaseApplication.getBaseApplication();
        base.add(postRequest);
    }

    // </editor-fold>

    // <editor-fold desc="Listeners">

    @Override
    public void onClick(View v) {
        // Clicks are matched by view identity against the fields set in findViews.
        if (v == ivContactsInfo) {
            CustomDialog cd = new CustomDialog(this, R.layout.diolog_contacts_more_info);
            cd.getWindow().setBackgroundDrawableResource(R.color.pop_up_bg);
            cd.show();
        } else if (v == tvContactsAddNew) {

            // Each tap toggles the fragment. It adds a new fragment into flFragmentContainer when
            // none is held, and otherwise removes it and clears the field. Add-new and import
            // share that container and can both be added at once.
            if (fragmentContactsAddNew == null) {
                fragmentContactsAddNew = new FragmentContactsAddNew();
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();
                transaction.add(R.id.flFragmentContainer,
                        fragmentContactsAddNew, "fragmentContactsAddNew")
                        .commit();

            } else {
                getFragmentManager().beginTransaction()
                        .remove(fragmentContactsAddNew).commit();
                fragmentContactsAddNew = null;
            }
        } else if (v == tvContactsImport) {

            if (fragmentContactsImport == null) {
                fragmentContactsImport = new FragmentContactsImport();

                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();
                transaction.add(R.id.flFragmentContainer,
                        fragmentContactsImport, "fragmentContactsImport")
                        .commit();

            } else {
                getFragmentManager().beginTransaction()
                        .remove(fragmentContactsImport).commit();
                fragmentContactsImport = null;
            }
        } else if (v == tvContactsName) {
            // Compares last names case-insensitively, then first names on a tie, and swaps the
            // operands when nameDesc is set. Example with nameDesc true: Adams against Baker
            // returns "baker".compareTo("adams"), a positive value, so Baker sorts first. A null
            // name would throw here.
            Collections.sort(contactsList, new Comparator<Contacts>() {
                @Override
                public int compare(Contacts obj1, Contacts obj2) {
                    if (nameDesc) {
                        if (obj2.getLastName().equalsIgnoreCase(obj1.getLastName())) {
                            return obj2.getFirstName().toLowerCase().compareTo(obj1.getFirstName().toLowerCase());
                        } else {
                            return obj2.getLastName().toLowerCase().compareTo(obj1.getLastName().toLowerCase());
                        }
                    } else {
                        if (obj1.getLastName().equalsIgnoreCase(obj2.getLastName())) {
                            return obj1.getFirstName().toLowerCase().compareTo(obj2.getFirstName().toLowerCase());
                        } else {
                            return obj1.getLastName().toLowerCase().compareTo(obj2.getLastName().toLowerCase());
                        }
                    }
                }
            });
            // Sorting reorders contactsList only. The adapter holds its own copy, so it is cleared
            // and refilled from the sorted list.
            AdapterContactsListSwipe adapter = (AdapterContactsListSwipe) lvContacts.getAdapter();
            adapter.clearItems();
            adapter.addItems(contactsList);
            // The tapped column flips its direction for the next tap, and the other columns go
            // back to ascending.
            nameDesc = !nameDesc;
            rankDesc = false;
            priorityDesc = false;
            typeDesc = false;
        } else if (v == tvContactsRank) {
            // Only the rank order follows rankDesc; contacts of equal rank stay ascending by last
            // name, then first name. Ranks compare alphabetically as lowercase text, not by level.
            Collections.sort(contactsList, new Comparator<Contacts>() {
                @Override
                public int compare(Contacts obj1, Contacts obj2) {
                    if (obj1.getRank().equalsIgnoreCase(obj2.getRank())) {
                        if (obj1.getLastName().equalsIgnoreCase(obj2.getLastName())) {
                            return obj1.getFirstName().toLowerCase().compareTo(obj2.getFirstName().toLowerCase());
                        } else {
                            return obj1.getLastName().toLowerCase().compareTo(obj2.getLastName().toLowerCase());
                        }
                    } else {
                        if (rankDesc) {
                            return obj2.getRank().toLowerCase().compareTo(obj1.getRank().toLowerCase());
                        } else {
                            return obj1.getRank().toLowerCase().compareTo(obj2.getRank().toLowerCase());
                        }
                    }
                }
            });
            AdapterContactsListSwipe adapter = (AdapterContactsListSwipe) lvContacts.getAdapter();
            adapter.clearItems();
            adapter.addItems(contactsList);
            nameDesc = false;
            rankDesc = !rankDesc;
            priorityDesc = false;
            typeDesc = false;
        } else if (v == tvContactsType) {
            // Same scheme as rank: type order follows typeDesc, and contacts with equal types fall
            // back to ascending last name, then first name.
            Collections.sort(contactsList, new Comparator<Contacts>() {
                @Override
                public int compare(Contacts obj1, Contacts obj2) {
                    if (obj1.getType().equalsIgnoreCase(obj2.getType())) {
                        if (obj1.getLastName().equalsIgnoreCase(obj2.getLastName())) {
                            return obj1.getFirstName().toLowerCase().compareTo(obj2.getFirstName().toLowerCase());
                        } else {
                            return obj1.getLastName().toLowerCase().compareTo(obj2.getLastName().toLowerCase());
                        }
                    } else {
                        if (typeDesc) {
                            return obj2.getType().toLowerCase().compareTo(obj1.getType().toLowerCase());
                        } else {
                            return obj1.getType().toLowerCase().compareTo(obj2.getType().toLowerCase());
                        }
                    }
                }
            });
            AdapterContactsListSwipe adapter = (AdapterContactsListSwipe) lvContacts.getAdapter();
            adapter.clearItems();
            adapter.addItems(contactsList);
            nameDesc = false;
            rankDesc = false;
            priorityDesc = false;
            typeDesc = !typeDesc;
        } else if (v == tvContactsPriority) {
            // Priorities compare as lowercase letters, so ascending order is h, l, m rather than
            // low to high. Equal priorities fall back to ascending last name, then first name.
            Collections.sort(contactsList, new Comparator<Contacts>() {
                @Override
                public int compare(Contacts obj1, Contacts obj2) {
                    if (obj1.getPriority().equalsIgnoreCase(obj2.getPriority())) {
                        if (obj1.getLastName().equalsIgnoreCase(obj2.getLastName())) {
                            return obj1.getFirstName().toLowerCase().compareTo(obj2.getFirstName().toLowerCase());
                        } else {
                            return obj1.getLastName().toLowerCase().compareTo(obj2.getLastName().toLowerCase());
                        }
                    } else {
                        if (priorityDesc) {
                            return obj2.getPriority().toLowerCase().compareTo(obj1.getPriority().toLowerCase());
                        } else {
                            return obj1.getPriority().toLowerCase().compareTo(obj2.getPriority().toLowerCase());
                        }
                    }
                }
            });
            AdapterContactsListSwipe adapter = (AdapterContactsListSwipe) lvContacts.getAdapter();
            adapter.clearItems();
            adapter.addItems(contactsList);
            nameDesc = false;
            rankDesc = false;
            priorityDesc = !priorityDesc;
            typeDesc = false;
        }
    }

    /**
     * Swipe list adapter over its own copy of the contacts. Rows are inflated by generateView and
     * bound through a ViewHolder kept in each row view's tag.
     */
    public class AdapterContactsListSwipe extends BaseSwipeAdapter {
        private List<Contacts> mItems;
        private Context mContext;

        /**
         * Copies the given list, so clearing this adapter never empties the caller's list. The
         * clear-then-addItems(contactsList) pattern used by the sorts and refreshList relies on
         * this.
         */
        public AdapterContactsListSwipe(Context mContext,
                                        List<Contacts> contactsList) {
            this.mContext = mContext;
            mItems = new ArrayList<Contacts>();
            mItems.addAll(contactsList);
        }

        /**
         * Each mutator calls notifyDataSetChanged so the ListView redraws with the new items.
         */
        public void addItems(Collection<Contacts> collection) {
            if (mItems != null) {
                mItems.addAll(collection);
                notifyDataSetChanged();
            }
        }

        public void addItem(Contacts item) {
            if (mItems != null) {
                mItems.add(item);
                notifyDataSetChanged();
            }
        }

        /**
         * List.remove(Object) uses equals on Contacts and drops only the first matching entry.
         */
        public void removeItem(Contacts item) {
            if (mItems != null) {
                mItems.remove(item);
                notifyDataSetChanged();
            }
        }

        public void clearItems() {
            if (mItems != null) {
                mItems.clear();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // The same id is returned for every row. The view holder uses it to find its
            // SwipeLayout inside row_contacts.
            return R.id.swipe;
        }

        @Override
        public View generateView(final int position, ViewGroup parent) {
            // Use inflater to generate an instance of the row layout
            return LayoutInflater.from(mContext).inflate(R.layout.row_contacts,
                    null);
        }

        @Override
        public void fillValues(final int position, final View convertView) {
            // A fresh view gets a holder that binds it in its constructor. A reused view keeps its
            // tag and is rebound to the new position, so each view has exactly one holder.
            if (convertView.getTag() == null) {
                ViewHolder holder = new ViewHolder(position, convertView);
                convertView.setTag(holder);
            } else {
                ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.refreshHolder(position);
            }
        }

        @Override
        public int getCount() {
            // Returns the size of the adapter's own list, not of contactsList.
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public Contacts getItem(int position) {
            return mItems == null ? null : mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the list is re-sorted or an item is
            // removed.
            return position;
        }

        /**
         * View holder pattern helps navigate the values of views and reuse them
         * while being re ordered.
         *
         */
        public class ViewHolder implements View.OnClickListener {

            /**
             * Row views found once per inflated row and reused on every rebind.
             */
            private TextView tvRowContactsName;
            private TextView tvRowContactsType;
            private TextView tvRowContactsRank;
            private TextView tvRowContactsDelete;

            private ImageView ivRowContactsOne;
            private ImageView ivRowContactsTwo;
            private ImageView ivRowContactsThree;
            private ImageView ivRowContactsFour;
            private ImageView ivRowContactsFive;
            private SwipeLayout swipeLayout;

            private TextView tvRowContactsPriority;
            View convertView;
            int position;
            /**
             * contact and priority are captured on each bind and read by onClick. They describe
             * the row as last bound, not a live lookup of the position.
             */
            public Contacts contact;
            private String priority;

            /**
             * Constructor which initiate basic values of the view holder such as
             * text views images and positioning and finally set the values of the
             * views.
             *
             * @param position    view position
             * @param convertView view to work with
             */
            public ViewHolder(int position, View convertView) {
                // Views are looked up before binding because setViews writes into them.
                this.position = position;
                this.convertView = convertView;
                findViews();
                setViews();
            }

            private void findViews() {
                tvRowContactsName = (TextView) convertView.findViewById(R.id.tvRowContactsName);
                tvRowContactsType = (TextView) convertView.findViewById(R.id.tvRowContactsType);
                tvRowContactsRank = (TextView) convertView.findViewById(R.id.tvRowContactsRank);
                tvRowContactsDelete = (TextView) convertView.findViewById(R.id.tvRowContactsDelete);
                ivRowContactsOne = (ImageView) convertView.findViewById(R.id.ivRowContactsOne);
                ivRowContactsTwo = (ImageView) convertView.findViewById(R.id.ivRowContactsTwo);
                ivRowContactsThree = (ImageView) convertView.findViewById(R.id.ivRowContactsThree);
                ivRowContactsFour = (ImageView) convertView.findViewById(R.id.ivRowContactsFour);
                ivRowContactsFive = (ImageView) convertView.findViewById(R.id.ivRowContactsFive);
                tvRowContactsPriority = (TextView) convertView.findViewById(R.id.tvRowContactsPriority);
                // Uses the adapter's swipe id, which is the same for every position.
                swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));

            }

            /**
             * Set the values of the accessible classes
             */
            private void setViews() {
                // Binds the contact at position in the adapter's list, so position must be in
                // range of mItems.
                contact = mItems.get(position);
                priority = contact.getPriority();
                tvRowContactsName.setText(contact.getFirstName() + " " + contact.getLastName());
                // The type view is optional in the row layout and is only filled when present.
                if (tvRowContactsType != null) {
                    tvRowContactsType.setText(contact.getType());
                }
                tvRowContactsRank.setText(contact.getRank());
                tvRowContactsPriority.setText(contact.getPriority());
                // Priority letters are matched case-insensitively: l, m and h get resource colours
                // and any other value gets plain blue. onClick repeats this mapping after a
                // priority change.
                if (contact.getPriority().equalsIgnoreCase("l")) {
                    tvRowContactsPriority.setTextColor(getResources().getColor(R.color.app_blue_text));
                } else if (contact.getPriority().equalsIgnoreCase("m")) {
                    tvRowContactsPriority.setTextColor(getResources().getColor(R.color.app_color_1));
                } else if (contact.getPriority().equalsIgnoreCase("h")) {
                    tvRowContactsPriority.setTextColor(getResources().getColor(R.color.app_purple));
                } else {
                    tvRowContactsPriority.setTextColor(Color.BLUE);
                }
                // A step counts as complete only when its flag equals 1. The check then takes the
                // priority's colour, while any other flag passes an empty priority and shows the
                // blank check. Example: priority "H" with step 3 at 1 shows the pink check in the
                // third slot. A completed step whose priority is not l, m or h also shows blank.
                if (contact.getStep1Complete() == 1) {
                    setStepCompleteImage(ivRowContactsOne, priority);
                } else {
                    setStepCompleteImage(ivRowContactsOne, "");
                }
                if (contact.getStep2Complete() == 1) {
                    setStepCompleteImage(ivRowContactsTwo, priority);
                } else {
                    setStepCompleteImage(ivRowContactsTwo, "");
                }
                if (contact.getStep3Complete() == 1) {
                    setStepCompleteImage(ivRowContactsThree, priority);
                } else {
                    setStepCompleteImage(ivRowContactsThree, "");
                }
                if (contact.getStep4Complete() == 1) {
                    setStepCompleteImage(ivRowContactsFour, priority);
                } else {
                    setStepCompleteImage(ivRowContactsFour, "");
                }
                if (contact.getStep5Complete() == 1) {
                    setStepCompleteImage(ivRowContactsFive, priority);
                } else {
                    setStepCompleteImage(ivRowContactsFive, "");
                }

                // Set onClick listeners
                ivRowContactsOne.setOnClickListener(this);
                // Listeners are set again on every bind, and the holder itself handles all these
                // clicks.
                ivRowContactsTwo.setOnClickListener(this);
                ivRowContactsThree.setOnClickListener(this);
                ivRowContactsFour.setOnClickListener(this);
                ivRowContactsFive.setOnClickListener(this);

                tvRowContactsDelete.setOnClickListener(this);
                // Rank, type and priority become editable only when the app_name string matches
                // one of two values. The type and rank dialogs rely on this, since they only have
                // option lists for those two values.
                if (getString(R.string.app_name).equalsIgnoreCase("bsg")
                        || getString(R.string.app_name).equalsIgnoreCase("rain")) {
                    tvRowContactsRank.setClickable(true);
                    tvRowContactsRank.setOnClickListener(this);
                    tvRowContactsType.setClickable(true);
                    tvRowContactsType.setOnClickListener(this);
                    tvRowContactsPriority.setClickable(true);
                    tvRowContactsPriority.setOnClickListener(this);
                }
            }

            /**
             * Call this function to refresh the view holders values to new view position
             *
             * @param position The positioning of the view to work with
             */
            public void refreshHolder(int position) {
                // Rebinding replaces contact and priority, so later clicks on this view act on the
                // newly shown contact.
                this.position = position;
                setViews();
            }

            @Override
            public void onClick(View v) {
                // Delete closes the swipe layout with animation and drops the row from the
                // adapter. It then flags the contact deleted with synced_status 1, writes it
                // through dataManager and starts an upload with no callback.
                if (v == tvRowContactsDelete) {
                    swipeLayout.close(true);
                    removeItem(contact);
                    contact.setDeleted(1);
                    contact.setSynced_status(1);
                    dataManager.updateContact(contact);
                    mContactsHandler.uploadRecords(ActivityContacts.this, null);
                } else if (v == ivRowContactsOne) {
                    if (contact.getStep1Complete() == 0) {
                        contact.setStep1Complete(1);
                        setStepCompleteImage(ivRowContactsOne, priority);
                    } else {
                        contact.setStep1Complete(0);
                        ivRowContactsOne.setImageResource(R.drawable.contacts_blank_check);
                    }
                } else if (v == ivRowContactsTwo) {
                    if (contact.getStep2Complete() == 0) {
                        contact.setStep2Complete(1);
                        setStepCompleteImage(ivRowContactsTwo, priority);
                    } else {
                        contact.setStep2Complete(0);
                        ivRowContactsTwo.setImageResource(R.drawable.contacts_blank_check);
                    }
                } else if (v == ivRowContactsThree) {
                    if (contact.getStep3Complete() == 0) {
                        contact.setStep3Complete(1);
                        setStepCompleteImage(ivRowContactsThree, priority);
                    } else {
                        contact.setStep3Complete(0);
                        ivRowContactsThree.setImageResource(R.drawable.contacts_blank_check);
                    }
                } else if (v == ivRowContactsFour) {
                    if (contact.getStep4Complete() == 0) {
                        contact.setStep4Complete(1);
                        setStepCompleteImage(ivRowContactsFour, priority);
                    } else {
                        contact.setStep4Complete(0);
                        ivRowContactsFour.setImageResource(R.drawable.contacts_blank_check);
                    }
                } else if (v == ivRowContactsFive) {
                    if (contact.getStep5Complete() == 0) {
                        contact.setStep5Complete(1);
                        setStepCompleteImage(ivRowContactsFive, priority);
                    } else {
                        contact.setStep5Complete(0);
                        ivRowContactsFive.setImageResource(R.drawable.contacts_blank_check);
                    }
                } else if (v == tvRowContactsType) {
                    // The option list follows the app_name string. This branch runs only when that
                    // string matched, because only then is the listener attached, so types is set.
                    CharSequence[] typeArray = null;
                    if (getString(R.string.app_name).equalsIgnoreCase("bsg")) {
                        CharSequence[] options = {"Prospect", "Customer", "Sharer", "Builder", "Leader"};
                        typeArray = options;
                    } else if (getString(R.string.app_name).equalsIgnoreCase("rain")) {
                        CharSequence[] options = {"Prospect", "Retail Preferred Customer", "Preferred Customer", "Rain Partner"};
                        typeArray = options;
                    }
                    final CharSequence[] types = typeArray;
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityContacts.this);
                    builder.setTitle("Pick Type");
                    // The choice is applied later, when the user picks. The chosen label is
                    // written to the view, read back as the contact's type, and the contact is
                    // saved again with synced_status 1.
                    builder.setItems(types, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            tvRowContactsType.setText(types[which]);
                            contact.setType((String) tvRowContactsType.getText());
                            RuntimeExceptionDao<Contacts, Integer> mContactsDao = getHelper().getContactsRuntimeDao();
                            contact.setSynced_status(1);
                            mContactsDao.createOrUpdate(contact);
                        }
                    });
                    builder.show();
                } else if (v == tvRowContactsRank) {
                    // Rank uses the same dialog flow as type, with a longer option list for each
                    // of the two app_name values.
                    CharSequence[] rankArray = null;
                    if (getString(R.string.app_name).equalsIgnoreCase("bsg")) {
                        CharSequence[] options = {"None", "Consultant", "Manager", "Director", "Executive", "Elite",
                                "Premier", "Silver", "Gold", "Platinum", "Diamond", "Blue Diamond", "Presidential Diamond"};
                        rankArray = options;
                    } else if (getString(R.string.app_name).equalsIgnoreCase("rain")) {
                        CharSequence[] options = {"None", "Associate", "Rain Associate", "Manager", "Senior Manager", "Bronze Executive", "Silver Executive",
                                "Platinum Executive", "Pearl Elite", "Sapphire Elite", "Diamond Elite", "Black Rain Diamond", "Double Black Rain Diamond", "Triple Black Rain Diamond"};
                        rankArray = options;
                    }
                    final CharSequence[] ranks = rankArray;
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityContacts.this);
                    builder.setTitle("Pick Rank");
                    builder.setItems(ranks, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            tvRowContactsRank.setText(ranks[which]);
                            contact.setRank((String) tvRowContactsRank.getText());
                            RuntimeExceptionDao<Contacts, Integer> mContactsDao = getHelper().getContactsRuntimeDao();
                            contact.setSynced_status(1);
                            mContactsDao.createOrUpdate(contact);
                        }
                    });
                    builder.show();
                } else if (v == tvRowContactsPriority) {
                    // Priority cycles from the text shown, not from the stored field: L to M, M to
                    // H, and H or anything else to L. Example: a row showing "m" becomes "H" and
                    // takes the app_purple colour.
                    String currentPriority = tvRowContactsPriority.getText().toString();
                    if (currentPriority.equalsIgnoreCase("l")) {
                        contact.setPriority("M");
                    } else if (currentPriority.equalsIgnoreCase("m")) {
                        contact.setPriority("H");
                    } else {
                        contact.setPriority("L");
                    }
                    if (contact.getPriority().equalsIgnoreCase("l")) {
                        tvRowContactsPriority.setTextColor(getResources().getColor(R.color.app_blue_text));
                    } else if (contact.getPriority().equalsIgnoreCase("m")) {
                        tvRowContactsPriority.setTextColor(getResources().getColor(R.color.app_color_1));
                    } else if (contact.getPriority().equalsIgnoreCase("h")) {
                        tvRowContactsPriority.setTextColor(getResources().getColor(R.color.app_purple));
                    } else {
                        tvRowContactsPriority.setTextColor(Color.BLUE);
                    }
                    RuntimeExceptionDao<Contacts, Integer> mContactsDao = getHelper().getContactsRuntimeDao();
                    contact.setSynced_status(1);
                    mContactsDao.createOrUpdate(contact);
                }
                // Runs after every branch, including delete, and before any dialog choice is made.
                // The contact is saved with synced_status 1, and an upload starts whose completion
                // runs the activity's runnable, which reloads the list.
                contact.setSynced_status(1);
                RuntimeExceptionDao<Contacts, Integer> mContactsDao = getHelper().getContactsRuntimeDao();
                mContactsDao.createOrUpdate(contact);
                mContactsHandler.uploadRecords(ActivityContacts.this, runnable);
            }

            /**
             * Picks the blue, green or pink check for l, m or h, and the blank check for anything
             * else, including an empty string. Tablets and phones use separate drawables, and the
             * device check runs on each call.
             */
            private void setStepCompleteImage(ImageView iv, String priority) {
                boolean isTablet = CommonAPI.isTablet(ActivityContacts.this);
                if (isTablet) {
                    if (priority.equalsIgnoreCase("l")) {
                        iv.setImageResource(R.drawable.contacts_blue_check);
                    } else if (priority.equalsIgnoreCase("m")) {
                        iv.setImageResource(R.drawable.contacts_green_check);
                    } else if (priority.equalsIgnoreCase("h")) {
                        iv.setImageResource(R.drawable.contacts_pink_check);
                    } else {
                        iv.setImageResource(R.drawable.contacts_blank_check);
                    }
                } else {
                    if (priority.equalsIgnoreCase("l")) {
                        iv.setImageResource(R.drawable.contacts_blue_check_phone);
                    } else if (priority.equalsIgnoreCase("m")) {
                        iv.setImageResource(R.drawable.contacts_green_check_phone);
                    } else if (priority.equalsIgnoreCase("h")) {
                        iv.setImageResource(R.drawable.contacts_pink_check_phone);
                    } else {
                        iv.setImageResource(R.drawable.contacts_blank_check_phone);
                    }
                }
            }
        }
    }

    @Override
    public int getUserId() {
        // Gives the value cached on the last resume: 0 before the first onResume, -1 when no user
        // ID is stored.
        return mUserId;
    }

    /**
     * Removes the import fragment and clears the field, so the next header tap adds a fresh one.
     * It expects the fragment to be open, since the field is used without a check.
     */
    public void closeFragmenContactstImport() {
        getFragmentManager().beginTransaction()
                .remove(fragmentContactsImport).commit();
        fragmentContactsImport = null;
    }

    /**
     * Removes the add-new fragment and clears the field, so the next header tap adds a fresh one.
     * Like the import variant, it expects the fragment to be open.
     */
    public void closeFragmenContactstAddNew() {
        getFragmentManager().beginTransaction()
                .remove(fragmentContactsAddNew).commit();
        fragmentContactsAddNew = null;
    }
}
// </editor-fold>
