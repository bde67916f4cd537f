/*
 * Shows the device's stored contacts in a searchable list and shares an item with the one the user
 * picks, by text message or email. The layout depends on device type and orientation, contacts
 * come from DataManager, and searching swaps the list's adapter for a filtered one. Tapping a row
 * fills a panel with that contact's phone and email. Tapping either value raises a send counter
 * kept in default shared preferences under "sendID", builds the share text and URL from the
 * fragment arguments, and hands everything to CommonAPI.shareWithOptions. The static
 * current_contact index is shared with the static row adapter so it can highlight the picked row.
 */
package com.torbelor.presentation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.AppCodesShared;
import com.torbelor.model.Contacts;
import com.torbelor.model.DataManager;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.History;
import com.torbelor.model.HistoryHandler;
import com.torbelor.utils.CommonAPI;
import com.torbelor.utils.InstallationIdentifier;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FragmentShareToContact extends BaseFragment   

{
    private final String LOG_TAG = getClass().getSimpleName();
    private ListView listView;
    /**
     * listAdapter wraps the full contact list and listAdapter2 wraps the latest search results;
     * show_searched_list says which one the list view is showing, so a row click reads its contact
     * from the right adapter.
     */
    private ArrayAdapter<Contacts> listAdapter;
    private ArrayAdapter<Contacts> listAdapter2;
    /**
     * Static so the static ContactArrayAdapter can compare it with each row position to colour the
     * selected row; it is set from activity extras, from row clicks, and reset to 0 after a search
     * that finds results.
     */
    private static int current_contact = 0;
    private List<Contacts> theList;
    /**
     * Static; created in onCreateView, then dismissed and set to null in onPause, so each new view
     * creates a fresh one.
     */
    private static ProgressDialog mDialog=null;
    private ArrayList<Contacts> searchList;
    private EditText edittext;
    private boolean show_searched_list=false;

    /**
     * Read from the "noHistory" argument; when true the per-type share URL step is skipped, so for
     * non-shareCode items the "[share_url]" placeholder is replaced with an empty string.
     */
    boolean noHistory=false;




    private ImageButton AddContactButton;
    /**
     * Obtained lazily by getHelper and released in onDestroy only if it was obtained.
     */
    private DatabaseHelper dbHelper;

    private SharedPreferences prefs;
    /**
     * Filled from the fragment arguments, each defaulting to "" when its key is missing; they stay
     * null if there are no arguments. The share handlers overwrite shareText and, for share codes,
     * itemId.
     */
    String shareText, emailSubject, itemId, itemType, file, purchaseID;
    public LinearLayout rlShareEmailOrText;
    private TextView tvCloseButton;
    private TextView tvSharingPhoneNumber;
    private TextView tvSharingEmail;
    /**
     * Set by a row click and read by both share handlers for the contact IDs and for share-code
     * generation.
     */
    private Contacts selectedContact;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Phones not in portrait get the landscape layout; tablets keep the default layout in any
        // orientation.
        int fragmentLayoutId;
        fragmentLayoutId = R.layout.fragment_share_to_contact;

        if (!CommonAPI.isTablet((getActivity())) && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
        { fragmentLayoutId = R.layout.fragment_share_to_contact_landscape; }

        root = inflater.inflate(fragmentLayoutId, container, false);
        mDialog = new  ProgressDialog(this.getActivity());
        // Keeps the keyboard hidden on entry even though the search field requests focus below.
        this.getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Intent myLocalIntent = this.getActivity().getIntent();

        Bundle myBundle = myLocalIntent.getExtras();

        // Starting highlight index comes from the activity's launch extras; Bundle.getInt gives 0
        // when the key is absent, and 0 is also used when there are no extras.
        if(myBundle!=null){current_contact = myBundle.getInt("current_contact");}
        else { current_contact=0;}

        // Replaces the activity's intent with one for the home screen, chosen by the
        // use_custom_home string resource; the launch extras must be read before this because
        // later getIntent calls return the new intent.
        Intent myintent = null;
        if (this.getString(R.string.use_custom_home).equalsIgnoreCase("true")) {
            myintent = new Intent(this.getActivity(), CustomHomeActivity.class);
        } else {
            myintent = new Intent(this.getActivity(), HomeActivity.class);
        }
        this.getActivity().setIntent(myintent);

        Log.d(LOG_TAG, "current_contact = " + current_contact);
        DataManager dataManager = new DataManager (this.getActivity());
        theList = dataManager.allContacts();
        Log.d(LOG_TAG, "init ListView");
        AddContactButton = (ImageButton)root.findViewById(R.id.AddContactButton);
        // The add button only shows an information dialog; the OK button just cancels it.
        AddContactButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                builder1.setMessage("You can add contacts to this list in the contact manager");
                builder1.setCancelable(true);

                builder1.setPositiveButton(
                        "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                            }
                        });


                AlertDialog alert11 = builder1.create();
                alert11.show();
            }
        });

        listView = (ListView) root.findViewById(R.id.contact_listview);
        // On a row click the contact is taken from whichever adapter is showing, its position is
        // stored for highlighting, the rows are redrawn, and the phone and email panel is filled
        // and made visible.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {

                Contacts contact;
                if (show_searched_list) {
                    contact = listAdapter2.getItem(position);
                } else {
                    contact = listAdapter.getItem(position);

                }
                // Position within the list currently shown, which is the same index the adapter's
                // getView compares against.
                current_contact = position;
                listView.invalidate();
                listAdapter.notifyDataSetChanged();

                selectedContact = contact;
                tvSharingPhoneNumber.setText(contact.getPhone());
                tvSharingEmail.setText(contact.getEmail());
                rlShareEmailOrText.setVisibility(View.VISIBLE);

            }
        });

        edittext = (EditText) root.findViewById(R.id.searchtext);
        // The search key action hides the keyboard and runs doSearch on the lowercased text,
        // matching the lowercase comparison doSearch makes on contact fields.
        edittext.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        edittext.setText(null);
        edittext.requestFocus();
        edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d("DO SEARCH","actionId =  " +  actionId );
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                    doSearch(edittext.getText().toString().toLowerCase());
                    return true;
                }
                // Returning false for other actions leaves them to the default editor handling.
                return false;

            }

        });
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        // Fragment arguments, separate from the activity extras read above, carry what is being
        // shared.
        Bundle extras = this.getArguments();
        if (extras != null) {
            shareText = extras.getString("shareText", "");
            emailSubject = extras.getString("emailSubject", "");
            itemId = extras.getString("itemId", "");
            itemType = extras.getString("itemType", "");
            noHistory = extras.getBoolean("noHistory", false);
            file = extras.getString("file", "");
        }


        rlShareEmailOrText = (LinearLayout) root.findViewById(R.id.rlShareEmailOrText);

        tvSharingPhoneNumber = (TextView) root.findViewById(R.id.tvSharingPhoneNumber);

        tvSharingEmail = (TextView) root.findViewById(R.id.tvSharingEmail);

        tvCloseButton = (TextView) root.findViewById(R.id.tvCloseButton);
        tvCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing removes this fragment through the activity's fragment manager.
                getActivity().getFragmentManager().beginTransaction().remove(FragmentShareToContact.this).commit();
            }
        });

        // Sharing by text message. An empty phone field does nothing; otherwise the next send
        // number is stored before the message is built.
        tvSharingPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sendTo = tvSharingPhoneNumber.getText().toString();
                if (sendTo == null || sendTo.isEmpty()) {
                    return;
                }
                int sendID = -1;
                String share_url = "";
                sendID = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("sendID", -1);
                // A missing or non-positive counter starts at 1, otherwise it goes up by one: a
                // stored -1 (missing) gives 1, a stored 7 gives 8. commit writes the new value
                // synchronously before sharing.
                if (sendID <= 0) {
                    sendID = 1;
                } else {
                    sendID = sendID + 1;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("sendID", sendID);
                editor.commit();

                // For a share code, the text comes from the share_app_w_code template, a code is
                // generated for the selected contact and the item id parsed as an int from the
                // arguments, "[code]" is filled in, itemId becomes the new code's ID, and the
                // host, which must be an ActivityShareCodes, updates its row views.
                if (itemType.equalsIgnoreCase("shareCode")) {
                    DataManager mDataManager = new DataManager(getActivity());
                    shareText = getResources().getString(R.string.share_app_w_code);
                    AppCodesShared appCodeShared = mDataManager.generateShareCode(selectedContact, Integer.parseInt(getArguments().getString("itemId", "")), getActivity());
                    shareText = shareText.replace("[code]", appCodeShared.getCode());
                    itemId = appCodeShared.getCodeID().toString();
                    share_url = CommonAPI.getShareURL(getActivity(), itemId, itemType, sendID);

                    shareText = shareText.replace("[share_url]", share_url);
                    ((ActivityShareCodes) getActivity()).codeSharedChangeRowViews(appCodeShared.getCode(), appCodeShared);
                }

                // Builds the share URL from the send number: presentations are identified by their
                // file, every other type by itemId.
                if (noHistory == false) {
                    if (itemType.equalsIgnoreCase("presentation")) {
                        share_url = CommonAPI.getShareURL(getActivity(), file, itemType, sendID);
                    } else if (itemType.equalsIgnoreCase("app")) {
                        share_url = CommonAPI.getShareURL(getActivity(), itemId, itemType, sendID);
                    } else {
                        share_url = CommonAPI.getShareURL(getActivity(), itemId, itemType, sendID);
                    }
                }

                // String.replace changes every occurrence, so after the share-code branch no
                // placeholder is left and this has no effect; for other types it inserts the URL,
                // or an empty string when noHistory is set.
                shareText = shareText.replace("[share_url]", share_url);

                // Both IDs stay -1 when no contact has been picked.
                int contactID = -1;
                int localContactID = -1;
                if (selectedContact != null) {
                    contactID = selectedContact.getUniqueID();
                    localContactID = selectedContact.getLocalContactID();
                }
                CommonAPI.checkContactLoaded(selectedContact, getActivity());
                // The phone number is passed both as the recipient and as the value recorded as
                // sent to, with an empty email subject.
                CommonAPI.shareWithOptions(getActivity(), FragmentShareToContact.this, shareText, "", sendTo, itemId, itemType, file, sendID, sendTo, localContactID, contactID);
            }
        });

        // Sharing by email works the same way as the phone handler, including the send counter and
        // share-code steps, but passes the email address and the emailSubject argument.
        tvSharingEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sendTo = tvSharingEmail.getText().toString();
                if(sendTo==null||sendTo.isEmpty()){
                    return;
                }
                int sendID = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("sendID", -1);
                if (sendID <= 0) {
                    sendID = 1;
                } else {
                    sendID = sendID + 1;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("sendID", sendID);
                editor.commit();

                String share_url="";
                if (itemType.equalsIgnoreCase("shareCode")) {
                    DataManager mDataManager = new DataManager(getActivity());
                    shareText = getResources().getString(R.string.share_app_w_code);
                    AppCodesShared appCodeShared = mDataManager.generateShareCode(selectedContact, Integer.parseInt(getArguments().getString("itemId", "")), getActivity());
                    shareText = shareText.replace("[code]", appCodeShared.getCode());
                    itemId = appCodeShared.getCodeID().toString();
                    share_url = CommonAPI.getShareURL(getActivity(), itemId, itemType,sendID);
                    shareText = shareText.replace("[share_url]", share_url);
                    ((ActivityShareCodes) getActivity()).codeSharedChangeRowViews(appCodeShared.getCode(), appCodeShared);
                }

                if(noHistory==false){
                    if (itemType.equalsIgnoreCase("presentation")) {
                        share_url = CommonAPI.getShareURL(getActivity(), file, itemType,sendID);
                    } else if (itemType.equalsIgnoreCase("app")) {
                        share_url = CommonAPI.getShareURL(getActivity(), itemId, itemType,sendID);
                    } else {
                        share_url = CommonAPI.getShareURL(getActivity(), itemId, itemType,sendID);
                    }
                }

                shareText = shareText.replace("[share_url]", share_url);

                int contactID = -1;
                int localContactID = -1;
                if (selectedContact != null) {
                    contactID = selectedContact.getUniqueID();
                    localContactID = selectedContact.getLocalContactID();
                }
                CommonAPI.checkContactLoaded(selectedContact, getActivity());
                CommonAPI.shareWithOptions(getActivity(), FragmentShareToContact.this, shareText, emailSubject, sendTo, itemId, itemType, file, sendID, sendTo, localContactID,contactID);
            }
        });
        updateList();

        return root;
    }





    /**
     * Records one share as a History row and returns the send number used. That number follows the
     * same rule as the share handlers, one past the stored "sendID" or 1. The row is written with
     * createOrUpdate, the number is stored back with commit, and HistoryHandler.uploadRecords is
     * then called.
     */
    private int saveHistoryOfShare(String sentTo, String itemType, String url, String file, int localContactID, int contactID){
        RuntimeExceptionDao<History, Integer> mHistoryDao  = getHelper().getHistoryRuntimeDao();

        int userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("USER_ID", -1);
        int sendID = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("sendID",-1);
        if (sendID<=0){
            sendID=1;
        }else{
            sendID ++;
        }
        // Local time formatted like 2024-01-31 14:05:09 for the sent date.
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sentDate = mSimpleDateFormat.format(Calendar.getInstance().getTime());

        History mHistory = new History();
        mHistory.setSentDate(sentDate);
        mHistory.setUserID(userId);
        mHistory.setSendID(sendID);
        mHistory.setSentTo(sentTo);
        mHistory.setDeviceID(InstallationIdentifier.id(BaseApplication.getAppContext()));
        mHistory.setType(itemType);
        // The item comes from the itemId field, not from a parameter.
        mHistory.setItem(itemId);
        mHistory.setFile(file);
        mHistory.setSynced_status(1);
        mHistory.setDeleted(0);
        mHistory.setContactID(contactID);
        mHistory.setLocalContactID(localContactID);
        mHistory.setSendFailed(0);
        mHistory.setCampaignSentID(0);

        // This later setFile decides what is stored: the given file for presentations, an empty
        // string for every other type.
        if(itemType.equalsIgnoreCase("presentation")){
            mHistory.setFile(file);
        }else{
            mHistory.setFile("");
        }

        mHistoryDao.createOrUpdate(mHistory);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sendID", sendID);
        editor.commit();
        HistoryHandler mHistoryHandler = new HistoryHandler();
        mHistoryHandler.uploadRecords(getActivity());
        return sendID;
    }


    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onPause() {

        super.onPause();
        // The dialog is static, so it is set to null here as well as dismissed; onCreateView makes
        // a new one.
        if(mDialog!=null)
        {
            mDialog.dismiss();
        }
        mDialog=null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the helper only when getHelper obtained one, so each getHelper is matched by
        // exactly one release.
        if (dbHelper != null) {
            OpenHelperManager.releaseHelper();
            dbHelper = null;
        }
    }




    /**
     * Caches a row's TextView in the row's tag so recycled rows don't need another findViewById.
     */
    private  static  class ContactViewHolder {
        private TextView textView;

        public ContactViewHolder(TextView textView) {
            this.textView = textView;
        }

        public TextView getTextView() {
            return textView;
        }
    }

    /**
     * Static nested adapter; it reads the static current_contact to decide which row is drawn as
     * selected.
     */
    private static class ContactArrayAdapter extends ArrayAdapter<Contacts> {

        private LayoutInflater inflater;

        public ContactArrayAdapter(Context context, List<Contacts> theList) {
            super(context, R.layout.simplerow2,  R.id.rowTextView, theList);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final Contacts contact = getItem(position);
            TextView textView;
            // New rows are inflated and given a holder; recycled rows reuse the holder's TextView.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.simplerow2, null);
                textView = (TextView)convertView.findViewById(R.id.rowTextView);
                convertView.setTag(new ContactViewHolder(textView));
            } else {
                ContactViewHolder viewHolder= (ContactViewHolder)convertView.getTag();
                textView = viewHolder.getTextView();
            }
            // The selected and unselected rows each have a phone palette and a tablet palette for
            // background and text colour.
            if(current_contact==position)
            {
                //set bg color and text color for selected row
                if(!CommonAPI.isTablet(getContext()))
                {
                    convertView.setBackgroundResource(R.color.contact_info_list_view_bg_phn_selected);
                    textView.setTextColor(convertView.getResources().getColor(R.color.contact_info_list_view_text_phn_selected));

                }
                else
                {
                    convertView.setBackgroundResource(R.color.contact_info_list_view_bg_selected);
                    textView.setTextColor(convertView.getResources().getColor(R.color.contact_info_list_view_text_selected));
                }
            }
            else
            {
                //set bg color and text color for non selected row
                if(!CommonAPI.isTablet(getContext()))
                {
                    convertView.setBackgroundResource(R.color.contact_info_list_view_bg_phn);
                    textView.setTextColor(convertView.getResources().getColor(R.color.contact_info_list_view_text_phn));
                }
                else
                {
                    convertView.setBackgroundResource(R.color.contact_info_list_view_bg);
                    textView.setTextColor(convertView.getResources().getColor(R.color.contact_info_list_view_text));

                }
            }

            // With no last name only the first name is shown, with no trailing space.
            if(contact.getLastName()!=null)
            {
                textView.setText(contact.getFirstName()+ " " +contact.getLastName());

            }
            else
            {
                textView.setText(contact.getFirstName());
            }

            return convertView;
        }
    }
    /**
     * Reloads all contacts, puts them in a new full-list adapter and redraws the list, so
     * listAdapter always points at the latest load.
     */
    private void updateList() {
        DataManager dataManager = new DataManager(this.getActivity());

        theList = dataManager.allContacts();
        listAdapter = new ContactArrayAdapter(this.getActivity(), theList);
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        listView.invalidateViews();
        if(theList.size()  > 1)
        {
            Contacts contact   = listAdapter.getItem(current_contact);
        }

    }

    /**
     * Keeps each contact whose "first last" name, last name or email contains the lowercased
     * query. The else-if chain adds a contact at most once even when several fields match. An
     * empty query is found in every string, so every contact matches.
     */
    private void doSearch(String strOrig){
        String name;
        int len;
        len = theList.size();
        searchList = new ArrayList<Contacts>();
        for(int x=0; x<len; x++){
            name = "";
            if(theList.get(x).getFirstName()!=null){
                name = name + theList.get(x).getFirstName();
            }
            // The space goes in only after a non-empty first name, so a contact with only a last
            // name gives "Smith", not " Smith".
            if(name.length()>0){
                name = name + " ";
            }
            if(theList.get(x).getLastName()!=null){
                name = name + theList.get(x).getLastName();
            }

            // Only the built name is lowercased here; the query arrives already lowercased from
            // the editor action. For example, "ann" matches "Joanne Smith".
            if(name.toLowerCase().indexOf(strOrig)>=0){
                searchList.add(theList.get(x));
            }
            else if(theList.get(x).getLastName()!=null
                    && theList.get(x).getLastName().toLowerCase().indexOf(strOrig)>=0) {
                searchList.add(theList.get(x));
            }
            else if(theList.get(x).getEmail()!=null
                    && theList.get(x).getEmail().toLowerCase().indexOf(strOrig)>=0){
                searchList.add(theList.get(x));
            }
        }
        // With results, the filtered adapter is shown and the highlight resets to its first row;
        // with none, the full list returns and current_contact is left unchanged.
        if(searchList.size()>0){
            listAdapter2 = new ContactArrayAdapter(this.getActivity(), searchList);
            listView.setAdapter(listAdapter2);

            show_searched_list =true;
            current_contact =0;
        }else{
            listView.setAdapter(listAdapter);
            show_searched_list = false;
        }

    }


    /**
     * Creates the ORMLite helper on first use and reuses it afterwards; onDestroy releases it.
     */
    private DatabaseHelper getHelper() {
        if (dbHelper == null) {
            dbHelper =
                    OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        }
        return dbHelper;
    }

    /**
     * Empty overrides of BaseFragment methods; this fragment does its setup in onCreateView.
     */
    @Override
    public void onClick(View view) {

    }

    @Override
    public void initialize(Bundle args) {

    }

    @Override
    public void findViews() {

    }

    @Override
    public void setViews() {

    }


    /**
     * Dims an image button while it is pressed: a grey filter with alpha 155 on ACTION_DOWN and
     * alpha 0 on ACTION_UP.
     */
    private class ButtonHighlighterOnTouchListener implements View.OnTouchListener {
        final ImageButton imageButton;

        public ButtonHighlighterOnTouchListener(final ImageButton imageButton) {
            this.imageButton = imageButton;
        }

        @Override
        public boolean onTouch(final View view, final MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                this.imageButton.setColorFilter(Color.argb(155, 85, 85, 85));
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                this.imageButton.setColorFilter(Color.argb(0, 85, 85, 85));
            }

            // Returning false leaves the event unconsumed, so the button still gets its normal
            // click handling.
            return false ;
        }
    }
}
