/*
 * Shows a contact form that either creates a new contact or edits the host activity's current one,
 * then stores the result in the local database and asks for an upload. findViews assigns the view
 * fields and wires the tap handlers and the date and list pickers; setViews then copies an
 * existing contact into those fields, so findViews must run first. A tap on Save copies every
 * field back into a Contacts object, writes it through an ORMLite DAO, starts an upload, closes
 * the form and refreshes the host. The host decides the mode: ActivityContactDetails means edit,
 * and ActivityContacts means add, so the host must be one of the two.
 */
package com.torbelor.presentation;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.Contacts;
import com.torbelor.model.ContactsHandler;
import com.torbelor.model.DataManager;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.utils.InstallationIdentifier;

import java.util.Calendar;

/**
 * The views are kept as fields so that onClick can tell the tapped view apart by reference and the
 * save path can read every input.
 */
public class FragmentContactsAddNew extends BaseFragment {

    private RelativeLayout rlContactsImportHeader;
    private TextView tvContactsAddNewClose;
    private TextView tvContactsAddNewSave;
    private EditText etContactsAddNewName;
    private EditText etContactsAddNewAddress;
    private EditText etContactsAddNewPhone;
    private EditText etContactsAddNewEmail;
    /**
     * rbL, rbM and rbH map to the stored priority strings L, M and H, and their taps recolor the
     * step toggles.
     */
    private RadioGroup rgContactsAddNewPriority;
    private RadioButton rbL;
    private RadioButton rbM;
    private RadioButton rbH;
    /**
     * The five toggles map one-to-one to step1Complete through step5Complete, stored as 1 when
     * checked and 0 otherwise.
     */
    private ToggleButton tb1;
    private ToggleButton tb2;
    private ToggleButton tb3;
    private ToggleButton tb4;
    private ToggleButton tb5;
    private EditText etContactsAddNewBirthdate;
    private EditText etContactsAddNewAnniversary;
    private EditText etContactsAddNewSpouseName;
    private EditText etContactsAddNewRank;
    private EditText etContactsAddNewType;
    private TableRow tableRow4;

    /**
     * Set only by getHelper, which runs on save, and released in onDestroy; it stays null when the
     * form closes without saving, and then onDestroy releases nothing.
     */
    private DatabaseHelper dbHelper;

    /**
     * Inflates into the inherited root field that findViews later searches; attachToRoot is false
     * because the fragment framework adds the returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /**
         * Load the layout
         */
        root = inflater.inflate(R.layout.fragment_contacts_addnew, container, false);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Destroy db helper
        if (dbHelper != null) {
            OpenHelperManager.releaseHelper();
            dbHelper = null;
        }
    }

    @Override
    public void initialize(Bundle args) {
    }

    @Override
    public void findViews() {
        /**
         * Find your views
         */
        rlContactsImportHeader = (RelativeLayout) root.findViewById(R.id.rlContactsImportHeader);
        tvContactsAddNewClose = (TextView) root.findViewById(R.id.tvContactsAddNewClose);
        tvContactsAddNewSave = (TextView) root.findViewById(R.id.tvContactsAddNewSave);
        etContactsAddNewName = (EditText) root.findViewById(R.id.etContactsAddNewName);
        etContactsAddNewAddress = (EditText) root.findViewById(R.id.etContactsAddNewAddress);
        etContactsAddNewPhone = (EditText) root.findViewById(R.id.etContactsAddNewPhone);
        etContactsAddNewEmail = (EditText) root.findViewById(R.id.etContactsAddNewEmail);
        rgContactsAddNewPriority = (RadioGroup) root.findViewById(R.id.rgContactsAddNewPriority);
        rbL = (RadioButton) root.findViewById(R.id.rbL);
        rbM = (RadioButton) root.findViewById(R.id.rbM);
        rbH = (RadioButton) root.findViewById(R.id.rbH);
        tb1 = (ToggleButton) root.findViewById(R.id.tb1);
        tb2 = (ToggleButton) root.findViewById(R.id.tb2);
        tb3 = (ToggleButton) root.findViewById(R.id.tb3);
        tb4 = (ToggleButton) root.findViewById(R.id.tb4);
        tb5 = (ToggleButton) root.findViewById(R.id.tb5);
        etContactsAddNewBirthdate = (EditText) root.findViewById(R.id.etContactsAddNewBirthdate);
        etContactsAddNewAnniversary = (EditText) root.findViewById(R.id.etContactsAddNewAnniversary);
        etContactsAddNewSpouseName = (EditText) root.findViewById(R.id.etContactsAddNewSpouseName);
        tableRow4 = (TableRow) root.findViewById(R.id.tableRow4);
        etContactsAddNewRank = (EditText) root.findViewById(R.id.etContactsAddNewRank);
        etContactsAddNewType = (EditText) root.findViewById(R.id.etContactsAddNewType);

        // The fragment itself listens to these ten views, and its onClick tells them apart by
        // comparing references.
        rbL.setOnClickListener(this);
        rbM.setOnClickListener(this);
        rbH.setOnClickListener(this);
        tb1.setOnClickListener(this);
        tb2.setOnClickListener(this);
        tb3.setOnClickListener(this);
        tb4.setOnClickListener(this);
        tb5.setOnClickListener(this);
        tvContactsAddNewSave.setOnClickListener(this);
        tvContactsAddNewClose.setOnClickListener(this);

        DatePickerDialog.OnDateSetListener newBirthDate = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                Log.d("jordan", "year: " + year);
                // DatePicker months are zero-based, hence the + 1: monthOfYear 0 with dayOfMonth 9
                // produces text starting with 1/9/, in month/day/year order.
                etContactsAddNewBirthdate.setText((monthOfYear + 1) + "/" + dayOfMonth + "/" + year);

            }
        };

        // Not focusable, so a tap opens the date dialog instead of the keyboard; each dialog
        // starts at the current date from a fresh Calendar.
        etContactsAddNewBirthdate.setFocusable(false);
        etContactsAddNewBirthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar _calendar = Calendar.getInstance();
                new DatePickerDialog(getActivity(), newBirthDate, _calendar
                        .get(Calendar.YEAR), _calendar.get(Calendar.MONTH), _calendar
                        .get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        DatePickerDialog.OnDateSetListener newDoTerraDate = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                Log.d("jordan", "year2: " + year);
                // Uses the same month/day/year text as the birthdate, but writes to the
                // anniversary field.
                etContactsAddNewAnniversary.setText((monthOfYear + 1) + "/" + dayOfMonth + "/" + year);

            }
        };

        etContactsAddNewAnniversary.setFocusable(false);
        etContactsAddNewAnniversary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar _calendar = Calendar.getInstance();
                new DatePickerDialog(getActivity(), newDoTerraDate, _calendar
                        .get(Calendar.YEAR), _calendar.get(Calendar.MONTH), _calendar
                        .get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Not focusable for the same reason as the date fields: the rank can only be set by
        // picking from the list dialog below.
        etContactsAddNewRank.setFocusable(false);
        etContactsAddNewRank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts as an empty array, so an app name that matches none of the three branches
                // shows a dialog with no items and leaves the field unchanged.
                CharSequence[] items = new CharSequence[0];

                // The list of ranks offered depends on the app_name string resource, compared
                // case-insensitively, so the same code offers different ranks for different values
                // of that resource.
                if (getString(R.string.app_name).equalsIgnoreCase("bsg")) {
                    items = new CharSequence[13];
                    items[0] = "None";
                    items[1] = "Consultant";
                    items[2] = "Manager";
                    items[3] = "Director";
                    items[4] = "Executive";
                    items[5] = "Elite";
                    items[6] = "Premier";
                    items[7] = "Silver";
                    items[8] = "Gold";
                    items[9] = "Platinum";
                    items[10] = "Diamond";
                    items[11] = "Blue Diamond";
                    items[12] = "Presidential Diamond";
                } else if (getString(R.string.app_name).equalsIgnoreCase("1vizn")) {
                    items = new CharSequence[21];
                    items[0] = "None";
                    items[1] = "Distributor";
                    items[2] = "S3 Manager";
                    items[3] = "Bronze Manager";
                    items[4] = "Silver Manager";
                    items[5] = "Gold Manager";
                    items[6] = "Platinum Manager";
                    items[7] = "Pearl Manager";
                    items[8] = "Emerald Director";
                    items[9] = "Ruby Director";
                    items[10] = "White Sapphire Director";
                    items[11] = "Blue Sapphire Director";
                    items[12] = "Double Blue Sapphire Director";
                    items[13] = "Black Sapphire Director";
                    items[14] = "Double Black Sapphire Director";
                    items[15] = "Diamond Executive";
                    items[16] = "Double Diamond Executive";
                    items[17] = "Blue Diamond Executive";
                    items[18] = "Double Blue Diamond Executive";
                    items[19] = "Presidential Black Diamond";
                    items[20] = "Presidential Double Black Diamond";
                } else if (getString(R.string.app_name).equalsIgnoreCase("rain")) {
                    items = new CharSequence[14];
                    items[0] = "None";
                    items[1] = "Associate";
                    items[2] = "Rain Associate";
                    items[3] = "Manager";
                    items[4] = "Senior Manager";
                    items[5] = "Bronze Executive";
                    items[6] = "Silver Executive";
                    items[7] = "Platinum Executive";
                    items[8] = "Pearl Elite";
                    items[9] = "Sapphire Elite";
                    items[10] = "Diamond Elite";
                    items[11] = "Black Rain Diamond";
                    items[12] = "Double Black Rain Diamond";
                    items[13] = "Triple Black Rain Diamond";
                }
                // A final copy is needed because items is reassigned and so cannot be captured by
                // the anonymous listener; the tapped index picks the same entry the dialog showed,
                // and its text becomes the rank.
                final CharSequence[] finalItems = items;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Pick Rank");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        etContactsAddNewRank.setText(finalItems[item]);
                    }
                });

                builder.show();
            }
        });

        // Works like the rank picker: the type list also depends on app_name, unmatched names give
        // an empty list, and the chosen entry's text is stored.
        etContactsAddNewType.setFocusable(false);
        etContactsAddNewType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence[] items = new CharSequence[0];

                if (getString(R.string.app_name).equalsIgnoreCase("bsg")) {
                    items = new CharSequence[5];
                    items[0] = "Prospect";
                    items[1] = "Customer";
                    items[2] = "Sharer";
                    items[3] = "Builder";
                    items[4] = "Leader";
                } else if (getString(R.string.app_name).equalsIgnoreCase("1vizn")) {
                    items = new CharSequence[3];
                    items[0] = "Prospect";
                    items[1] = "Customer";
                    items[2] = "Distributor";
                } else if (getString(R.string.app_name).equalsIgnoreCase("rain")) {
                    items = new CharSequence[4];
                    items[0] = "Prospect";
                    items[1] = "Retail Preferred Customer";
                    items[2] = "Preferred Customer";
                    items[3] = "Rain Partner";
                }
                final CharSequence[] finalItems = items;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Pick Type");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        etContactsAddNewType.setText(finalItems[item]);
                    }
                });

                builder.show();
            }
        });


        // Set it so that the entire screen is not resized when the keyboard is called
        Log.i("jordan", "adjust soft input 2");
        // ADJUST_PAN pans the window to keep the focused field visible instead of resizing the
        // layout; the mode is set on the host activity's window, not just on this fragment's view.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void setViews() {
        /**
         * Set the value to your views
         */

        Log.d("jordan", "add new contact fragment setViews()");

        // If the parent is ActivityContactDetails, then, get a reference to the activity instance
        if (getActivity() instanceof ActivityContactDetails) {

            // Only the details host has a contact to edit; under ActivityContacts the form stays
            // as the layout defines it, ready for a new entry.
            Log.d("jordan", "add new contact. parent is instance of ActivityContactDetails");

            // Get a reference to the instance of parent activity
            ActivityContactDetails parent = (ActivityContactDetails) getActivity();

            // Get a reference to the selected contact
            Contacts contact = parent.contact;

            if (contact != null) {

                Log.d("jordan", "add new contact. contact != null");

                // Display data
                etContactsAddNewName.setText(contact.getFirstName() + " " + contact.getLastName());
                etContactsAddNewAddress.setText(contact.getAddress());
                etContactsAddNewPhone.setText(contact.getPhone());
                etContactsAddNewEmail.setText(contact.getEmail());

                // Matched case-insensitively; any value other than l, m or h leaves no priority
                // button checked, and saving then stores L.
                String priority = contact.getPriority();
                if (priority.equalsIgnoreCase("l")) {
                    rbL.setChecked(true);
                } else if (priority.equalsIgnoreCase("m")) {
                    rbM.setChecked(true);
                } else if (priority.equalsIgnoreCase("h")) {
                    rbH.setChecked(true);
                }

                // Only the value 1 checks a toggle, and other values leave it as the layout set
                // it; setChecked does not fire click listeners, so loading a priority does not
                // recolor the toggles the way a tap does.
                if (contact.getStep1Complete().intValue() == 1) {
                    tb1.setChecked(true);
                }
                if (contact.getStep2Complete().intValue() == 1) {
                    tb2.setChecked(true);
                }
                if (contact.getStep3Complete().intValue() == 1) {
                    tb3.setChecked(true);
                }
                if (contact.getStep4Complete().intValue() == 1) {
                    tb4.setChecked(true);
                }
                if (contact.getStep5Complete().intValue() == 1) {
                    tb5.setChecked(true);
                }

                // The dates are copied back as stored text, so they keep whatever format they were
                // saved in, which for dates picked here is month/day/year.
                etContactsAddNewBirthdate.setText(contact.getBirthdate());
                etContactsAddNewAnniversary.setText(contact.getDoTerraDate());
                etContactsAddNewSpouseName.setText(contact.getSpouseName());

                etContactsAddNewRank.setText(contact.getRank());
                etContactsAddNewType.setText(contact.getType());

            } else {

                Log.d("jordan", "add new contact. contact == null");

            }

        } else {

            Log.d("jordan", "add new contact. parent is NOT instance of ActivityContactDetails");

        }

    }

    /**
     * Gets the shared helper from OpenHelperManager and keeps it in dbHelper so that onDestroy can
     * release it.
     */
    private DatabaseHelper getHelper() {
        dbHelper = OpenHelperManager.getHelper(getActivity(),
                DatabaseHelper.class);

        return dbHelper;
    }

    // Removes this fragment through its host (ActivityContacts or ActivityContactDetails), so that it forgets the fragment too
    private void close() {
        if (getActivity() instanceof ActivityContacts) {
            ((ActivityContacts) getActivity()).closeFragmenContactstAddNew();
        } else {
            ((ActivityContactDetails) getActivity()).closeFragmenContactstAddNew();
        }
    }

    @Override
    public void onClick(View v) {
        // Recolors all five step toggles to match the chosen priority: blue for L, yellow for M
        // and pink for H.
        if (v == rbL) {
            tb1.setBackgroundResource(R.drawable.selector_radiobutton_blue);
            tb2.setBackgroundResource(R.drawable.selector_radiobutton_blue);
            tb3.setBackgroundResource(R.drawable.selector_radiobutton_blue);
            tb4.setBackgroundResource(R.drawable.selector_radiobutton_blue);
            tb5.setBackgroundResource(R.drawable.selector_radiobutton_blue);
        } else if (v == rbM) {
            tb1.setBackgroundResource(R.drawable.selector_radiobutton_yellow);
            tb2.setBackgroundResource(R.drawable.selector_radiobutton_yellow);
            tb3.setBackgroundResource(R.drawable.selector_radiobutton_yellow);
            tb4.setBackgroundResource(R.drawable.selector_radiobutton_yellow);
            tb5.setBackgroundResource(R.drawable.selector_radiobutton_yellow);
        } else if (v == rbH) {
            tb1.setBackgroundResource(R.drawable.selector_radiobutton_pink);
            tb2.setBackgroundResource(R.drawable.selector_radiobutton_pink);
            tb3.setBackgroundResource(R.drawable.selector_radiobutton_pink);
            tb4.setBackgroundResource(R.drawable.selector_radiobutton_pink);
            tb5.setBackgroundResource(R.drawable.selector_radiobutton_pink);
        } else if (v == tvContactsAddNewClose) {
            close();
        } else if (v == tvContactsAddNewSave) {

            Contacts contact;

            // If we're editing a contact, then, load the existing contact. If we're saving a
            // new contact, the create a new instance
            if (getActivity() instanceof ActivityContactDetails) {
                // Get contact instance
                ActivityContactDetails parent = (ActivityContactDetails) getActivity();
                // The host's contact supplies only its local ID; the record is looked up again by
                // that ID so the edits apply to the stored copy, and if none is found a fresh
                // Contacts is used whose user, device and unique IDs are not set here.
                contact = parent.contact;
                DataManager dataManager = new DataManager(getActivity());
                // Get a reference to the stored copy of the existing contact
                contact = dataManager.getContactByLocalID(contact.getLocalContactID());
                if (contact == null) {
                    contact = new Contacts();
                }
            } else {
                contact = new Contacts();
                // New contacts take the user ID from the host, this installation's ID, an empty
                // update date and a unique ID of -1.
                int userId = ((ActivityContacts) getActivity()).mUserId;
                contact.setUserID(userId);
                contact.setDeviceID(InstallationIdentifier.id(BaseApplication.getAppContext()));
                contact.setUpdate_date("");
                contact.setUniqueID(-1);
                int localContactID;
                {
                    // Local IDs come from a counter in the default shared preferences: a missing
                    // value (default -1) or any value of 0 or less gives 1, otherwise the stored
                    // value plus one, so a stored 7 yields 8.
                    int lastLocalContactID = PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .getInt("localContactID", -1);
                    if (lastLocalContactID <= 0) {
                        localContactID = 1;
                    } else {
                        localContactID = lastLocalContactID + 1;
                    }
                    // Update localContactID in preferences
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("localContactID", localContactID);
                    // commit writes synchronously before the contact is stored, so the number is
                    // used up even if the rest of the save does not finish.
                    editor.commit();
                }
                contact.setLocalContactID(localContactID);
            }
            contact.setAddress(etContactsAddNewAddress.getText().toString());
            String firstName = "";
            String lastName = "";
            String fullName = etContactsAddNewName.getText().toString();
            // The first space-separated token becomes the first name and the trimmed rest becomes
            // the last name: "Ann Marie Lee" gives "Ann" and "Marie Lee", and " Ann" gives "" and
            // "Ann"; for " " split returns no tokens, so both names stay empty.
            String[] tokens = etContactsAddNewName.getText().toString().split(" ");
            if (tokens.length > 0) {
                firstName = tokens[0];
                // The last name is everything after the first token
                lastName = fullName.substring(firstName.length()).trim();
            }
            contact.setFirstName(firstName);
            contact.setLastName(lastName);
            contact.setPhone(etContactsAddNewPhone.getText().toString());
            contact.setEmail(etContactsAddNewEmail.getText().toString());
            // H wins over M when checked, and when no button is checked the priority falls back to
            // L.
            if (rbH.isChecked()) {
                contact.setPriority("H");
            } else if (rbM.isChecked()) {
                contact.setPriority("M");
            } else {
                contact.setPriority("L");
            }
            // Both branches are written every time, so unchecking a step on an existing contact
            // clears its stored value.
            if (tb1.isChecked()) {
                contact.setStep1Complete(1);
            } else {
                contact.setStep1Complete(0);
            }
            if (tb2.isChecked()) {
                contact.setStep2Complete(1);
            } else {
                contact.setStep2Complete(0);
            }
            if (tb3.isChecked()) {
                contact.setStep3Complete(1);
            } else {
                contact.setStep3Complete(0);
            }
            if (tb4.isChecked()) {
                contact.setStep4Complete(1);
            } else {
                contact.setStep4Complete(0);
            }
            if (tb5.isChecked()) {
                contact.setStep5Complete(1);
            } else {
                contact.setStep5Complete(0);
            }
            contact.setBirthdate(etContactsAddNewBirthdate.getText().toString());
            contact.setDoTerraDate(etContactsAddNewAnniversary.getText().toString());
            contact.setSpouseName(etContactsAddNewSpouseName.getText().toString());
            contact.setRank(etContactsAddNewRank.getText().toString());
            contact.setType(etContactsAddNewType.getText().toString());
            // Every save marks the record as not deleted and sets synced_status to 1, for new and
            // edited contacts alike.
            contact.setDeleted(0);
            contact.setSynced_status(1);

            // Get Contacts DAO
            RuntimeExceptionDao<Contacts, Integer> mContactsDao = getHelper().getContactsRuntimeDao();

            // Create new Contact record or update existing one
            mContactsDao.createOrUpdate(contact);

            // Save contact record to server
            ContactsHandler mContactsHandler = new ContactsHandler();
            // Runs after the local write; uploadRecords is passed no contact, so what gets
            // uploaded is decided inside ContactsHandler.
            mContactsHandler.uploadRecords(getActivity(), null);

            // The form is closed through the host before the refresh, and the host type chooses
            // refreshView for the details screen or refreshList for the list.
            close();

            if (getActivity() instanceof ActivityContactDetails) {
                ActivityContactDetails parent = (ActivityContactDetails) getActivity();
                parent.refreshView();
            } else {
                ActivityContacts parent = (ActivityContacts) getActivity();
                parent.refreshList();
            }

        }

    }
}
