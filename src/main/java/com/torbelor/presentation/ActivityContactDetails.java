/*
 * Shows one contact's details screen. It loads the contact by the local ID passed in the Intent,
 * fills the header fields, the priority radio buttons and the five step toggles, and lists that
 * contact's history, notes and sent campaigns in three tabbed ListViews. Priority and step changes
 * are written straight back to the contact row through the ORMLite DAO. Once the views are set up,
 * three Volley POST requests fetch history, notes and sent campaigns from the sync API; each
 * response is parsed into the local database, the matching adapter is refilled through
 * DataManager, and local records are then uploaded. Each inner adapter keeps its own copy of its
 * rows and one ViewHolder per row view that rebinds when the view is recycled; note and campaign
 * edits are marked with synced status 1 and uploaded. findViews must run before setViews, and the
 * DatabaseHelper that getHelper fetches lazily is released in onDestroy.
 */
package com.torbelor.presentation;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.AppCodesShared;
import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.CCUsageStatsManager.UsageStatPageKey;
import com.torbelor.model.CDTraining;
import com.torbelor.model.CampaignEmails;
import com.torbelor.model.CampaignSent;
import com.torbelor.model.CampaignSentHandler;
import com.torbelor.model.Campaigns;
import com.torbelor.model.Contacts;
import com.torbelor.model.DataManager;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.FCPresentation;
import com.torbelor.model.History;
import com.torbelor.model.HistoryHandler;
import com.torbelor.model.Note;
import com.torbelor.model.NoteHandler;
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

public class ActivityContactDetails extends BaseActivity implements OnClickListener, HistoryHandler.HistoryUpdateListener {

	/**
	 * Tag for the lifecycle log calls, taken from the runtime class name so that a subclass logs
	 * under its own name.
	 */
	private final String LOG_TAG = getClass().getSimpleName();

	// private variables
	private static ProgressDialog mDialog = null;
	/**
	 * Shown as the row title when a pdf or media history entry points to a library item that the
	 * local database no longer returns.
	 */
	static String noTraining = "Training item no longer exist";
	/**
	 * Shown as the row title when the presentation of a presentation entry, or the campaign email
	 * of an email entry, cannot be found locally.
	 */
	static String noPresentation = "Presentation no longer exist";

	/**
	 * Fetched on first use by getHelper and released in onDestroy; null means no helper is
	 * currently held by this screen.
	 */
	private DatabaseHelper dbHelper;
	/**
	 * Each handler is replaced with a new instance whenever its sync response arrives; the same
	 * instance parses the response and then uploads local records.
	 */
	private HistoryHandler mHistoryHandler = null;
	private NoteHandler mNoteHandler = null;
	private CampaignSentHandler mCampaignSentHandler = null;

	private LinearLayout llContactDetailsAddNote;
	private TextView tvContactDetailsOptionsFooter;
	private TextView tvContactDetailsCampaign;
	private TextView tvContactDetailsNotes;
	private TextView tvContactDetailsActivity;
	/**
	 * Only one of these three sections is visible at a time; onClick switches between them when a
	 * tab header is tapped.
	 */
	private RelativeLayout rlContactDetailsActivitySection;
	private RelativeLayout rlContactDetailsNotesSection;
	private RelativeLayout rlContactDetailsCampaignSection;
	private ListView lvContactDetailsActivity;
	private ListView lvContactDetailNotes;
	private ListView lvContactDetailsCampaign;

	private TextView tvContactDetailsName;
	private TextView tvContactDetailsAddress;
	private TextView tvContactDetailsPhone;
	private TextView tvContactDetailsEmail;
	private TextView tvContactDetailsSpouseName;
	private TextView tvContactDetailsBirthDate;
	private TextView tvContactDetailsDoTerraDate;
	private TextView tvContactDetailsType;
	private TextView tvContactDetailsRank;
	private TextView tvContactDetailsEdit;

	private TextView tvContactDetailsSendDripCampaign;

	/**
	 * Priority buttons for low, medium and high. onClick unchecks the other two itself, and the
	 * checked one decides both the stored priority letter and the toggle colors.
	 */
	private RadioButton rbL;
	private RadioButton rbM;
	private RadioButton rbH;

	/**
	 * Step toggles 1 to 5. Each one maps to the matching stepNComplete value of the contact: 1
	 * when checked and 0 when not.
	 */
	private ToggleButton tb1;
	private ToggleButton tb2;
	private ToggleButton tb3;
	private ToggleButton tb4;
	private ToggleButton tb5;

	private ImageButton ibRefresh;
	private ImageView navLogoCenter;

	/**
	 * Progress dialog shown while an email is resent; the success and failure runnables both
	 * dismiss it.
	 */
	private ProgressDialog pd;

	/**
	 * DataManager shared by the activity; the campaign adapter also uses it to save stop and
	 * resume changes.
	 */
	DataManager dataManager;

	// Reference to the currently selected to be used in the Edit notes
	// fragment, this is used when a user wants to edit that specific note.
	public Note currentNote;

	// Declare fragments
	private FragmentEmail fragmentEmail;
	/**
	 * Non-null while the edit-contact fragment is in flFragmentContainer2. The Edit handlers add
	 * the fragment when this is null and remove it otherwise.
	 */
	private FragmentContactsAddNew fragmentContactsAddNew;
	/**
	 * Non-null while the add or edit note fragment is in flFragmentContainer. onBackPressed and
	 * the add-note row remove the fragment and reset this field to null.
	 */
	private FragmentContactDetailsAddNote fragmentContactDetailsAddNote;

	private TextView helpButtonText;
	private ImageButton helpButton;

	/**
	 * The contact on screen. onCreate loads it and refreshView reloads it; every query and save in
	 * this class uses its unique and local IDs.
	 */
	public Contacts contact;

    /**
     * User ID read from preferences in onCreate; -1 when no ID is stored. getUserId returns it.
     */
    public int mUserId;

	/**
	 * The activity's own list references. Each adapter copies the rows it is given, so assigning a
	 * new list here changes nothing on screen until the adapter is refilled.
	 */
	private List<History> activityList;
	private AdapterActivityList activityListAdapter;

	private List<Note> noteList;
	private AdapterNoteList noteListAdapter;

	private List<CampaignSent> campaignList;
	private AdapterCampaignList campaignListAdapter;

	/**
	 * Tablet flag set in onCreate. It decides which view opens the edit fragment and whether note
	 * rows fill a next-action view.
	 */
	private boolean isTablet;

	/**
	 * Returns the ORMLite helper, fetching it from OpenHelperManager only on the first call, so
	 * one helper is held until onDestroy releases it.
	 */
	private DatabaseHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return dbHelper;
	}

	@Override
	public void onCreate(Bundle inState) {
		Log.d(LOG_TAG, "onCreate");
		super.onCreate(inState);

		setContentView(R.layout.activity_contact_details);

		// Created here, then dismissed and cleared in onPause; onResume does not create it again.
		mDialog = new ProgressDialog(this);

		// Keep the soft keyboard hidden when the screen opens
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The caller must pass localContactID as an int extra; getInt returns 0 when the key is
		// absent.
		Bundle extras = getIntent().getExtras();
		int localContactID_String = extras.getInt("localContactID");

		dataManager = new DataManager(this); // Initialize our dataManager

		// Set the contact equal to the contactsID in the database that we just
		// passed over in the Intent
		contact = dataManager.getContactByLocalID(localContactID_String);

		// Notes, sent campaigns and history are matched by both the server unique ID and the local
		// ID of the contact, then held for the adapters that setViews builds.
		noteList = dataManager.notesForContact(contact.getUniqueID(),
				contact.getLocalContactID());
		campaignList = dataManager.campaignsSentToContact(
				contact.getUniqueID(), contact.getLocalContactID());
		activityList = dataManager.sendHistoryToContact(contact.getUniqueID(),
				contact.getLocalContactID());

		Log.i("isaac", "contact: " + contact + "  contact.getStep1Comlete(): "
				+ contact.getStep1Complete() + "contact name: "
				+ contact.getFirstName() + " " + contact.getLastName());

		// Get the user ID saved in the preferences
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// -1 stands for no stored user, the same default the sync requests treat as no user.
		mUserId = sp.getInt("USER_ID", -1);


		isTablet = CommonAPI.isTablet(this);

		// Order matters: setViews reads every view field that findViews assigns.
		findViews();
		setViews();

	} // end onCreate()

	@Override
	public void onResume() {
		// The Edit label is set again each time the screen comes back, not only when setViews
		// runs.
		super.onResume();

		if (helpButtonText != null) {
			helpButtonText.setText("Edit");
		}

		// The usage stats manager is given a context before the page view for this screen is
		// logged.
		CCUsageStatsManager.setContext(this.getBaseContext());
		CCUsageStatsManager
				.logUsagePageView(UsageStatPageKey.US_DripContactDetailsPage);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The helper is released only if getHelper fetched one, and the field is cleared so that a
		// later getHelper call would fetch a new helper.
		if (dbHelper != null) {
			OpenHelperManager.releaseHelper();
			dbHelper = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The static dialog is dismissed and dropped so that it does not stay on screen after this
		// activity pauses.
		if (mDialog != null)
			mDialog.dismiss();
		mDialog = null;

		// This method will close/dismiss any currentlyu open AlertDialogs
		CommonAPI.killAlertDialog();

	}

	@Override
	public void onBackPressed() {

		// Custom behavior for the Add Note fragment
		if (fragmentContactDetailsAddNote != null) {
			// While the note fragment is open, a back press only removes that fragment; the screen
			// itself closes on the next press.
			getFragmentManager().beginTransaction()
					.remove(fragmentContactDetailsAddNote).commit();
			fragmentContactDetailsAddNote = null;
		} else {
			// Otherwise, use the default be behavior.
			super.onBackPressed();
		}
	}

	public void closeFragmenContactstAddNew() {
		// Removes the edit-contact fragment and clears the field, so the next Edit tap adds a new
		// instance instead of removing one.
		getFragmentManager().beginTransaction()
				.remove(fragmentContactsAddNew).commit();
		fragmentContactsAddNew = null;
	}

	// Method to find and declare the view objects for the activity
	private void findViews() {

		llContactDetailsAddNote = (LinearLayout) findViewById(R.id.llContactDetailsAddNote);
		tvContactDetailsOptionsFooter = (TextView) findViewById(R.id.tvContactDetailsOptionsFooter);
		tvContactDetailsCampaign = (TextView) findViewById(R.id.tvContactDetailsCampaign);
		tvContactDetailsNotes = (TextView) findViewById(R.id.tvContactDetailsNotes);
		tvContactDetailsActivity = (TextView) findViewById(R.id.tvContactDetailsActivity);
		rlContactDetailsActivitySection = (RelativeLayout) findViewById(R.id.rlContactDetailsActivitySection);
		rlContactDetailsNotesSection = (RelativeLayout) findViewById(R.id.rlContactDetailsNotesSection);
		rlContactDetailsCampaignSection = (RelativeLayout) findViewById(R.id.rlContactDetailsCampaignSection);
		lvContactDetailsActivity = (ListView) findViewById(R.id.lvContactDetailsActivity);

		lvContactDetailNotes = (ListView) findViewById(R.id.lvContactDetailNotes);

		lvContactDetailsCampaign = (ListView) findViewById(R.id.lvContactDetailsCampaign);

		tvContactDetailsName = (TextView) findViewById(R.id.tvContactDetailsName);
		tvContactDetailsAddress = (TextView) findViewById(R.id.tvContactDetailsAddress);
		tvContactDetailsPhone = (TextView) findViewById(R.id.tvContactDetailsPhone);
		tvContactDetailsEmail = (TextView) findViewById(R.id.tvContactDetailsEmail);
		tvContactDetailsSpouseName = (TextView) findViewById(R.id.tvContactDetailsSpouseName);
		tvContactDetailsBirthDate = (TextView) findViewById(R.id.tvContactDetailsBirthdate);
		tvContactDetailsDoTerraDate = (TextView) findViewById(R.id.tvContactDetailsDoTerraDate);
		tvContactDetailsType = (TextView) findViewById(R.id.tvContactDetailsType);
		tvContactDetailsRank = (TextView) findViewById(R.id.tvContactDetailsRank);
		tvContactDetailsEdit = (TextView) findViewById(R.id.contactDetailsEdit);

		tvContactDetailsSendDripCampaign = (TextView) findViewById(R.id.tvContactDetailsSendDripCampaign);

		// Header Fragment views we need
		rbL = (RadioButton) findViewById(R.id.rbL);
		rbM = (RadioButton) findViewById(R.id.rbM);
		rbH = (RadioButton) findViewById(R.id.rbH);
		tb1 = (ToggleButton) findViewById(R.id.tb1);
		tb2 = (ToggleButton) findViewById(R.id.tb2);
		tb3 = (ToggleButton) findViewById(R.id.tb3);
		tb4 = (ToggleButton) findViewById(R.id.tb4);
		tb5 = (ToggleButton) findViewById(R.id.tb5);

		helpButtonText = (TextView) findViewById(R.id.HelpButtonText);
		helpButton = (ImageButton) findViewById(R.id.HelpButton);
		// On tablets the refresh and help buttons are hidden and the center logo is shown; editing
		// then goes through tvContactDetailsEdit instead of the help text.
		if (CommonAPI.isTablet(getApplicationContext())) {
			ibRefresh = (ImageButton) findViewById(R.id.ibRefresh);
			navLogoCenter = (ImageView) findViewById(R.id.NavLogoCenter);

			ibRefresh.setVisibility(View.INVISIBLE);
			navLogoCenter.setVisibility(View.VISIBLE);

			helpButtonText.setVisibility(View.INVISIBLE);
			helpButton.setVisibility(View.INVISIBLE);

		}
	}

	// Method to set a listener for the view objects for the activity
	private void setViews() {

		// The activity handles taps on the priority buttons, the step toggles, the tab headers,
		// the add-note row and the drip-campaign link; onClick tells them apart by object
		// identity.
		rbL.setOnClickListener(this);
		rbM.setOnClickListener(this);
		rbH.setOnClickListener(this);
		tb1.setOnClickListener(this);
		tb2.setOnClickListener(this);
		tb3.setOnClickListener(this);
		tb4.setOnClickListener(this);
		tb5.setOnClickListener(this);

		tvContactDetailsCampaign.setOnClickListener(this);
		tvContactDetailsNotes.setOnClickListener(this);
		tvContactDetailsActivity.setOnClickListener(this);
		llContactDetailsAddNote.setOnClickListener(this);
		tvContactDetailsSendDripCampaign.setOnClickListener(this);

		if (isTablet) {
			// On tablets the Edit text toggles the edit-contact fragment: one tap adds it to
			// flFragmentContainer2, the next tap removes it through closeFragmenContactstAddNew.
			tvContactDetailsEdit.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					if (fragmentContactsAddNew == null) {
						fragmentContactsAddNew = new FragmentContactsAddNew();
						FragmentTransaction transaction = getFragmentManager()
								.beginTransaction();
						transaction.add(R.id.flFragmentContainer2,
								fragmentContactsAddNew,
								"fragmentContactsAddNew").commit();
					} else {
						closeFragmenContactstAddNew();
					}
				}
			});
		} else if (helpButtonText != null) {
			// On phones the help text becomes an Edit label that toggles the same fragment in the
			// same way.
			helpButtonText.setText("Edit");
			helpButtonText.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					if (fragmentContactsAddNew == null) {
						fragmentContactsAddNew = new FragmentContactsAddNew();
						FragmentTransaction transaction = getFragmentManager()
								.beginTransaction();
						transaction.add(R.id.flFragmentContainer2,
								fragmentContactsAddNew,
								"fragmentContactsAddNew").commit();
					} else {
						closeFragmenContactstAddNew();
					}
				}
			});

		}

		// Every field goes through checkForNullString, so null values show as empty text. The name
		// joins first and last name with a space, so a contact with neither shows just that space.
		tvContactDetailsName
				.setText(checkForNullString(contact.getFirstName())
						+ " "
						+ checkForNullString(contact.getLastName()));
		tvContactDetailsAddress
				.setText(checkForNullString(contact.getAddress()));
		tvContactDetailsPhone.setText(checkForNullString(contact.getPhone()));
		tvContactDetailsEmail.setText(checkForNullString(contact.getEmail()));
		tvContactDetailsSpouseName.setText(checkForNullString(contact
				.getSpouseName()));
		tvContactDetailsBirthDate.setText(checkForNullString(contact
				.getBirthdate()));
		tvContactDetailsDoTerraDate.setText(checkForNullString(contact
				.getDoTerraDate()));
		tvContactDetailsType.setText(checkForNullString(contact.getType()));
		tvContactDetailsRank.setText(checkForNullString(contact.getRank()));

		// Priority letters are matched case-insensitively. Any other value leaves the three
		// buttons unchanged, and setButtonImages then uses blue unless H or M is already checked.
		if (contact.getPriority().equalsIgnoreCase("h")) {
			rbH.setChecked(true);
			rbM.setChecked(false);
			rbL.setChecked(false);
		} else if (contact.getPriority().equalsIgnoreCase("m")) {
			rbH.setChecked(false);
			rbM.setChecked(true);
			rbL.setChecked(false);
		} else if (contact.getPriority().equalsIgnoreCase("l")) {
			rbH.setChecked(false);
			rbM.setChecked(false);
			rbL.setChecked(true);
		}

		// Sets button images based on the priortiy
		setButtonImages();

		/*
		 * ToggleButton tbs.. will need to save the change to the database
		 */

		if (contact.getStep1Complete().intValue() == 1) {
			// A step value of 1 checks its toggle. Any other value leaves the toggle as it already
			// is instead of unchecking it, which matters when refreshView runs this code again.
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

		// Display options footer based on contacts type
		String type = checkForNullString(contact.getType());

		// The key text depends on the app_name string resource and on the contact type, both
		// matched case-insensitively. For example, app bsg with type customer shows the LRP key,
		// and an unknown type shows the prompt to choose a type. An app name not listed here
		// leaves the footer text unchanged.
		if (getString(R.string.app_name).equalsIgnoreCase("bsg")) {

			if (type.equalsIgnoreCase("Prospect")) {
				tvContactDetailsOptionsFooter
						.setText("Key:  1. Share/Drip   2. Invite   3. Remind   4. Present   5. Enroll/Drip Customer");
			} else if (type.equalsIgnoreCase("Customer")) {
				tvContactDetailsOptionsFooter
						.setText("Key:  1. Consult/Drip   2. LRP   3. Ed/App   4. Host   5. Build");
			} else if (type.equalsIgnoreCase("Sharer")) {
				tvContactDetailsOptionsFooter
						.setText("Key:  1. Commit   2. Support   3. App/Drip   4. Present   5. Enroll");
			} else if (type.equalsIgnoreCase("Builder")) {
				tvContactDetailsOptionsFooter
						.setText("Key:  1. Commit   2. Launch   3. App/Drip   4. Present   5. Recognize");
			} else if (type.equalsIgnoreCase("Leader")) {
				tvContactDetailsOptionsFooter
						.setText("Key:  1. Commit   2. Consult   3. Train   4. Support   5. Recognize");
			} else {
				tvContactDetailsOptionsFooter
						.setText("Key:  Select Contact Type To See Key");
			}

		} else if (getString(R.string.app_name).equalsIgnoreCase("1vizn")) {
			if (type.equalsIgnoreCase("Prospect")) {
				tvContactDetailsOptionsFooter
						.setText("Key:  1. Invite  2. Sample  3. Follow-Up  4. Attend Event  5. Enroll");
			} else if (type.equalsIgnoreCase("Customer")) {
				tvContactDetailsOptionsFooter
						.setText("Key:  1. Initial Order  2. Drip  3. Event  4. Auto Ship  5. Follow-Up");
			} else if (type.equalsIgnoreCase("Distributor")) {
				tvContactDetailsOptionsFooter
						.setText("Key:  1. Get App  2. Getting Started Drip  3. S3  4. S3Q3  5. Jeep It!");
			} else {
				tvContactDetailsOptionsFooter
						.setText("Key:  Select Contact Type To See Key");
			}

		} else if (getString(R.string.app_name).equalsIgnoreCase("rain")) {
			if (type.equalsIgnoreCase("Prospect")) {
				tvContactDetailsOptionsFooter
						.setText("Key:  1. Invite  2. Sample  3. Follow-up  4. Present  5. Enroll");
			} else if (type.equalsIgnoreCase("Retail Preferred Customer")
					|| type.equalsIgnoreCase("Preferred Customer")) {
				// Both of these customer type names share this key.
				tvContactDetailsOptionsFooter
						.setText("Key:  1. Initial Order  2. Follow-up  3. Get Testimonial  4. Set Auto-ship  5. Present Business");
			} else if (type.equalsIgnoreCase("Rain Partner")) {
				tvContactDetailsOptionsFooter
						.setText("Key:  1. Get App  2. Getting Started  3. Commitment Letter  4. Contact Manager  5. Start Sharing");
			} else {
				tvContactDetailsOptionsFooter
						.setText("Key:  Select Contact Type to see key");
			}

		}

		// The adapters are built from the lists held in the fields: the lists loaded in onCreate,
		// or whatever the fields hold when refreshView calls this method again.
		activityListAdapter = new AdapterActivityList(activityList,
				getLayoutInflater());
		lvContactDetailsActivity.setAdapter(activityListAdapter);

		noteListAdapter = new AdapterNoteList(noteList, getLayoutInflater());
		lvContactDetailNotes.setAdapter(noteListAdapter);
		campaignListAdapter = new AdapterCampaignList(campaignList,
				getLayoutInflater());
		lvContactDetailsCampaign.setAdapter(campaignListAdapter);

		lvContactDetailNotes
				.setOnItemClickListener(new OnItemClickListener() {
					// setup onclick for each item in the listview
					@Override
					public void onItemClick(AdapterView<?> adapter, View v,
							int position, long id) {
						// The position indexes noteList. That works because noteList and the note
						// adapter are always refilled from the same query together.
						currentNote = noteList.get(position);
						Log.i("isaac", "clicked on position: " + position);
						// Display the add note fragment
						if (fragmentContactDetailsAddNote == null) {
							// The fragment is opened only when none is open; it gets both IDs of
							// the contact so that it can link the note to it.
							fragmentContactDetailsAddNote = new FragmentContactDetailsAddNote();
							fragmentContactDetailsAddNote.localContactID = contact
									.getLocalContactID();
							fragmentContactDetailsAddNote.contactID = contact
									.getUniqueID();
							FragmentTransaction transaction = getFragmentManager()
									.beginTransaction();
							transaction
									.add(R.id.flFragmentContainer,
											fragmentContactDetailsAddNote,
											"fragmentContactDetailsAddNote")
									.commit();
						}
					}
				});

		// Starts the three server syncs. The lists first show local rows, and each one is refilled
		// from the database when its response arrives.
		getHistory(this);
		getNotes();
		getCampaigns();
	}

	public void refreshView() {
		// Reloads the contact and runs setViews again. That resets the listeners, rebuilds all
		// three adapters and sends the three sync requests again.
		contact = dataManager.getContactByLocalID(contact.getLocalContactID());
		setViews();
	}

	// Action Listeners
	@Override
	public void onClick(View v) {
		// The add-note row toggles the note fragment: it adds the fragment when none is open and
		// removes it otherwise.
		if (v == llContactDetailsAddNote) {
			// Display the add note fragment
			if (fragmentContactDetailsAddNote == null) {
				currentNote = null; // a new note, not the one viewed last
				fragmentContactDetailsAddNote = new FragmentContactDetailsAddNote();
				fragmentContactDetailsAddNote.localContactID = contact
						.getLocalContactID();
				fragmentContactDetailsAddNote.contactID = contact.getUniqueID();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.add(R.id.flFragmentContainer,
						fragmentContactDetailsAddNote,
						"fragmentContactDetailsAddNote").commit();
			}
			// If the fragment is already in container, then get rid of it...
			else {
				getFragmentManager().beginTransaction()
						.remove(fragmentContactDetailsAddNote).commit();
				fragmentContactDetailsAddNote = null;
			}
		} // end if

		else if (v == tvContactDetailsCampaign) {
			// Tab headers show only the tapped section. The tapped header gets app_color_2 and the
			// other two get app_color_1.
			rlContactDetailsActivitySection.setVisibility(View.GONE);
			rlContactDetailsNotesSection.setVisibility(View.GONE);
			rlContactDetailsCampaignSection.setVisibility(View.VISIBLE);
			tvContactDetailsCampaign
					.setBackgroundResource(R.color.app_color_2);
			tvContactDetailsNotes.setBackgroundResource(R.color.app_color_1);
			tvContactDetailsActivity.setBackgroundResource(R.color.app_color_1);
		} else if (v == tvContactDetailsNotes) {
			rlContactDetailsActivitySection.setVisibility(View.GONE);
			rlContactDetailsNotesSection.setVisibility(View.VISIBLE);
			rlContactDetailsCampaignSection.setVisibility(View.GONE);
			tvContactDetailsCampaign.setBackgroundResource(R.color.app_color_1);
			tvContactDetailsNotes.setBackgroundResource(R.color.app_color_2);
			tvContactDetailsActivity.setBackgroundResource(R.color.app_color_1);
		} else if (v == tvContactDetailsActivity) {
			rlContactDetailsActivitySection.setVisibility(View.VISIBLE);
			rlContactDetailsNotesSection.setVisibility(View.GONE);
			rlContactDetailsCampaignSection.setVisibility(View.GONE);
			tvContactDetailsCampaign.setBackgroundResource(R.color.app_color_1);
			tvContactDetailsNotes.setBackgroundResource(R.color.app_color_1);
			tvContactDetailsActivity.setBackgroundResource(R.color.app_color_2);
		}

		else if (v == rbL || v == rbM || v == rbH) {
			// The other two buttons are cleared here, so only the tapped one stays checked before
			// the toggles are recolored and the state is saved.
			if (v == rbL) {
				rbH.setChecked(false);
				rbM.setChecked(false);
				rbL.setChecked(true);
			} else if (v == rbM) {
				rbH.setChecked(false);
				rbM.setChecked(true);
				rbL.setChecked(false);
			} else if (v == rbH) {
				rbH.setChecked(true);
				rbM.setChecked(false);
				rbL.setChecked(false);
			}
			// Sets button images
			setButtonImages();
			// Save the radio button state to the database for this contact
			saveButtonStatesToDB();
		} else if (v == tb1 || v == tb2 || v == tb3 || v == tb4 || v == tb5) {
			// Save the toggle button states to the database for this contact
			saveButtonStatesToDB();
		} else if (v == tvContactDetailsSendDripCampaign) {
			// Opens the drip campaign screen for this contact. The ID is sent as a string extra,
			// unlike the int extra this screen reads.
			Intent intent = new Intent(this, ActivityDripCampaigns.class);
			intent.putExtra("localContactID", contact.getLocalContactID().toString());
			startActivity(intent);
		}
	} // End onClick(View v) method

	// This method will look at the radio buttons and see which one is selected
	// Then check any/all toggle buttons that are set to be ON..
	// It will over write attributes in the contact and save it to the
	// database
	public void saveButtonStatesToDB() {

		// Go through all the fields and if they are set to be ON, set their
		// values
		if (rbH.isChecked()) {
			// H takes precedence over M, and L is saved whenever neither is checked, including
			// when no button is checked at all.
			contact.setPriority("H");
		} else if (rbM.isChecked()) {
			contact.setPriority("M");
		} else {
			contact.setPriority("L");
		}

		// Each toggle stores 1 or 0, which overwrites whatever the contact held before.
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

		// ORMLite createOrUpdate inserts the row when its ID is not stored yet and updates it
		// otherwise. Synced status 1 is set before the call so the saved row carries it.
		RuntimeExceptionDao<Contacts, Integer> mContactsDao = getHelper()
				.getContactsRuntimeDao();

		contact.setSynced_status(1);
		// Update the record in the database
		mContactsDao.createOrUpdate(contact);
	}

	// This sets the button image based on the priority
	public void setButtonImages() {
		// Uses the same priority order as saveButtonStatesToDB: high gives pink, medium gives
		// yellow, and anything else gives blue.
		if (rbH.isChecked()) {
			tb1.setBackgroundResource(R.drawable.selector_radiobutton_pink);
			tb2.setBackgroundResource(R.drawable.selector_radiobutton_pink);
			tb3.setBackgroundResource(R.drawable.selector_radiobutton_pink);
			tb4.setBackgroundResource(R.drawable.selector_radiobutton_pink);
			tb5.setBackgroundResource(R.drawable.selector_radiobutton_pink);
		} else if (rbM.isChecked()) {
			tb1.setBackgroundResource(R.drawable.selector_radiobutton_yellow);
			tb2.setBackgroundResource(R.drawable.selector_radiobutton_yellow);
			tb3.setBackgroundResource(R.drawable.selector_radiobutton_yellow);
			tb4.setBackgroundResource(R.drawable.selector_radiobutton_yellow);
			tb5.setBackgroundResource(R.drawable.selector_radiobutton_yellow);
		} else {
			tb1.setBackgroundResource(R.drawable.selector_radiobutton_blue);
			tb2.setBackgroundResource(R.drawable.selector_radiobutton_blue);
			tb3.setBackgroundResource(R.drawable.selector_radiobutton_blue);
			tb4.setBackgroundResource(R.drawable.selector_radiobutton_blue);
			tb5.setBackgroundResource(R.drawable.selector_radiobutton_blue);
		}
	}

	public void refreshList() {
		// Reloads notes and history and replaces the rows of both adapters even when a query
		// returns an empty list, unlike the update-complete methods. Sent campaigns are not
		// reloaded here.
		noteList = dataManager.notesForContact(contact.getUniqueID(),
				contact.getLocalContactID());

		Log.i("isaac", "------------------- refresh -----------------");
		Log.i("isaac", "notesize: " + noteList.size());
		for (Note note : noteList) {
			Log.i("isaac", "note: " + note.getSubject());
		}
		// The adapter is taken from the ListView, so setViews must have run before this method is
		// called.
		AdapterNoteList adapter = (AdapterNoteList) lvContactDetailNotes
				.getAdapter();
		adapter.replaceItems(noteList);

		activityList = dataManager.sendHistoryToContact(contact.getUniqueID(),
				contact.getLocalContactID());
		AdapterActivityList adapter2 = (AdapterActivityList) lvContactDetailsActivity
				.getAdapter();
		adapter2.replaceItems(activityList);

	}

	@Override
	public void historyUpdateComplete() {
		// Refills the history adapter from the database after a sync. If the query returns null or
		// an empty list, the rows already shown are kept.
		activityList = dataManager.sendHistoryToContact(contact.getUniqueID(),
				contact.getLocalContactID());
		if (null != activityList && !activityList.isEmpty()) {
			Log.i("steve", "history update is happening");
			// clearItems and addItems each notify the ListView, so the list is told to redraw
			// twice.
			activityListAdapter.clearItems();
			Log.i("steve", "the items are cleared");
			activityListAdapter.addItems(activityList);
			Log.i("steve", "the items have been re-added");
		}
	}

	/** Retrieve history from the web service */
	public void getHistory(HistoryHandler.HistoryUpdateListener listener) {

		// The URL is base_url followed by /api/sync_api.php; the notes and campaign syncs post to
		// the same URL.
		String url = getResources().getString(R.string.base_url) + "/api/"
				+ "sync_api.php";

		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						Log.d("Steve", "getHistory(). response recieved. in activity contact details ");

						// The response is parsed into the history table first, so
						// historyUpdateComplete reads the new rows; local history records are
						// uploaded only after that.
						mHistoryHandler = new HistoryHandler();
						mHistoryHandler.parseJSON(response,
								getHelper().getHistoryRuntimeDao(),
								ActivityContactDetails.this);
						historyUpdateComplete();

						mHistoryHandler.uploadRecords(ActivityContactDetails.this);

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed request is only logged, and the list keeps the rows the local
						// database held.
						error.printStackTrace();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// The form names the History table with action get. api_userID is added only for a
				// stored user ID above 0, and api_date only when the HistoryUpdateDate preference
				// is non-empty, so a first sync without that value sends no date.
				Map<String, String> params = new HashMap<String, String>();
				params.put("action", "History");
				params.put("api_table", "History");
				params.put("api_action", "get");
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				Integer userID = prefs.getInt("USER_ID", -1);
				if (userID > 0) {
					Log.d("Steve", "add user ID to history params");
					params.put("api_userID", userID.toString());
				} else {
					Log.d("Steve", "DON'T add user ID to history params");
				}
				// date
				String update_date = prefs.getString("HistoryUpdateDate", "");
				if (update_date.length() > 0) {
					params.put("api_date", update_date);
				}

				return params;
			}
		};

		// The request is handed to the application object; the response is handled later in the
		// listener above.
		BaseApplication base = BaseApplication.getBaseApplication();
		base.add(postRequest);
	}

	public void noteUpdateComplete() {
		// Uses the same refill rule as historyUpdateComplete: a null or empty result keeps the
		// note rows already shown.
		noteList = dataManager.notesForContact(contact.getUniqueID(),
				contact.getLocalContactID());

		if (null != noteList && !noteList.isEmpty()) {
			Log.i("steve", "note update is happening");
			noteListAdapter.clearItems();
			Log.i("steve", "note items are cleared");
			noteListAdapter.addItems(noteList);
			Log.i("steve", "note items have been re-added");
		}
	}

	/** Retrieve notes from the web service */
	public void getNotes() {

		String url = getResources().getString(R.string.base_url) + "/api/"
				+ "sync_api.php";

		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						Log.d("Steve", "getNote(). response recieved. in activity contact details ");

						// Parses the response into the note table, refreshes the note rows from
						// that table, and then uploads local notes.
						mNoteHandler = new NoteHandler();
						mNoteHandler.parseJSON(response,
								getHelper().getNoteRuntimeDao(),
								ActivityContactDetails.this);
						noteUpdateComplete();

						mNoteHandler.uploadRecords(ActivityContactDetails.this);

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// Same fields as the history request, but with the Note table and the
				// NoteUpdateDate preference.
				Map<String, String> params = new HashMap<String, String>();
				params.put("action", "Note");
				params.put("api_table", "Note");
				params.put("api_action", "get");
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				Integer userID = prefs.getInt("USER_ID", -1);
				if (userID > 0) {
					Log.d("Steve", "add user ID to note params");
					params.put("api_userID", userID.toString());
				} else {
					Log.d("Steve", "DON'T add user ID to note params");
				}
				// date
				String update_date = prefs.getString("NoteUpdateDate", "");
				if (update_date.length() > 0) {
					params.put("api_date", update_date);
				}

				return params;
			}
		};

		BaseApplication base = BaseApplication.getBaseApplication();
		base.add(postRequest);
	}

	public void campaignUpdateComplete() {
		// Uses the same refill rule as historyUpdateComplete: a null or empty result keeps the
		// campaign rows already shown.
		campaignList = dataManager.campaignsSentToContact(
				contact.getUniqueID(), contact.getLocalContactID());

		if (null != campaignList && !campaignList.isEmpty()) {
			Log.i("steve", "campaign update is happening");
			campaignListAdapter.clearItems();
			Log.i("steve", "campaign items are cleared");
			campaignListAdapter.addItems(campaignList);
			Log.i("steve", "campaign items have been re-added");
		}
	}

	/** Retrieve sent campaigns from the web service */
	public void getCampaigns() {

		String url = getResources().getString(R.string.base_url) + "/api/"
				+ "sync_api.php";

		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						Log.d("Steve", "getCampaigns(). response recieved. in activity contact details ");

						// Parses the response into the campaign-sent table, refreshes the campaign
						// rows from it, and then uploads local campaign-sent records.
						mCampaignSentHandler = new CampaignSentHandler();
						mCampaignSentHandler.parseJSON(response,
								getHelper().getCampaignSentRuntimeDao(),
								ActivityContactDetails.this);
						campaignUpdateComplete();

						mCampaignSentHandler
								.uploadRecords(ActivityContactDetails.this);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// Same fields as the history request, but with the CampaignSent table and the
				// CampaignSentUpdateDate preference.
				Map<String, String> params = new HashMap<String, String>();
				params.put("action", "CampaignSent");
				params.put("api_table", "CampaignSent");
				params.put("api_action", "get");
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				Integer userID = prefs.getInt("USER_ID", -1);
				if (userID > 0) {
					Log.d("Steve", "add user ID to CampaignSent params");
					params.put("api_userID", userID.toString());
				} else {
					Log.d("Steve", "DON'T add user ID to CampaignSent params");
				}
				// date
				String update_date = prefs.getString("CampaignSentUpdateDate", "");
				if (update_date.length() > 0) {
					params.put("api_date", update_date);
				}

				return params;
			}
		};

		BaseApplication base = BaseApplication.getBaseApplication();
		base.add(postRequest);
	}

	// ---------------------------------------------------------------------
	// Class to create a new adapter list for representing the history for the
	// current contact, uses a ViewHolder
	// ---------------------------------------------------------------------
	public class AdapterActivityList extends BaseAdapter {

		/**
		 * Inflater from the activity, used only when a new row view has to be created.
		 */
		private LayoutInflater mLayoutInflater;
		/**
		 * The rows this adapter shows, kept apart from the list passed to the constructor.
		 */
		private List<History> mItems = new ArrayList<History>();

		public AdapterActivityList(List<History> items,
				LayoutInflater layoutInflater) {
			// Copies the given rows, so later changes to the caller's list do not reach this
			// adapter. The list passed in must not be null.
			mItems.addAll(items);
			mLayoutInflater = layoutInflater;
		}

		public void addItems(Collection<History> product) {
			if (mItems != null) {
				mItems.addAll(product);
				notifyDataSetChanged();
			}
		}

		public void addItem(History product) {
			if (mItems != null) {
				mItems.add(product);
				notifyDataSetChanged();
			}
		}

		public void removeItem(History product) {
			if (mItems != null) {
				mItems.remove(product);
				notifyDataSetChanged();
			}
		}

		public void clearItems() {
			if (mItems != null) {
				mItems.clear();
				notifyDataSetChanged();
			}
		}

		/**
		 * Swaps all rows with a single notify, and an empty collection leaves the list empty.
		 */
		public void replaceItems(Collection<History> historyItems) {
			if (mItems != null) {
				mItems.clear();
				mItems.addAll(historyItems);
				notifyDataSetChanged();
			}

		}

		@Override
		public int getCount() {
			return mItems == null ? 0 : mItems.size();
		}

		@Override
		public History getItem(int position) {
			// The position must be inside the list, since List.get throws otherwise.
			return mItems == null ? null : mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row IDs are positions, so the same History can get a different ID after a refill.
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Every row uses the single activity-row layout.
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return super.getItemViewType(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new view gets a ViewHolder bound to this position. A recycled view keeps its
			// holder and is rebound, so all per-row data and listeners live in the holder.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.row_contact_details_activity_section, null);
				ViewHolder viewHolder = new ViewHolder(position, convertView);
				convertView.setTag(viewHolder);
			} else {
				ViewHolder vh = (ViewHolder) convertView.getTag();
				vh.refreshHolder(position);
			}
			return convertView;
		}

		// ---------------------------------------------------------------------
		// Class to hold view objects for each item in the listview
		// ---------------------------------------------------------------------
		public class ViewHolder implements OnClickListener{
			View convertView;
			public History history;

			/**
			 * Index into mItems for the row this holder shows; refreshHolder changes it when the
			 * view is reused.
			 */
			int position;

			private TextView activityRowDateSent;
			private TextView activityRowDateOpened;
			private TextView activityRowItem;
			private ImageView activityRowSendAgain;

			/** Constructor */
			public ViewHolder(int position, View convertView) {

				// The row's views are looked up once per inflated view and then filled for the
				// first position.
				this.position = position;
				this.convertView = convertView;
				findViewHolderViews();
				setViewHolderViews();
			}

			/** Find the view objects and assign to viewholder */
			private void findViewHolderViews() {
				activityRowDateSent = (TextView) convertView.findViewById(R.id.activityRowDateSent);
				activityRowDateOpened = (TextView) convertView.findViewById(R.id.activityRowDateOpened);
				activityRowItem = (TextView) convertView.findViewById(R.id.activityRowItem);
				activityRowSendAgain = (ImageView) convertView.findViewById(R.id.activityRowSendAgain);

			}

			/** Populates views with data */
			private void setViewHolderViews() {
				// get the currently selected history item
				history = mItems.get(position);

				// A sent date longer than ten characters keeps only its first ten. Null, empty,
				// the text null, or ten characters or fewer all show as blank.
				String sentDate;
				sentDate = history.getSentDate();

				if (sentDate != null && !sentDate.isEmpty()
						&& !sentDate.equalsIgnoreCase("null")) {
					if (sentDate.length() > 10) {
						sentDate = sentDate.substring(0, 10);
					} else {
						sentDate = "";
					}

				} else {
					sentDate = "";
				}
				activityRowDateSent.setText(sentDate);

				String date = null;
				String time = null;

				String lastOpened;
				lastOpened = history.getLastOpened();
				// A last-opened value is split into its first ten characters and everything from
				// index 11 on, and the time is shown in twelve-hour form; for example a time part
				// of 09:30:00 displays as 09:30 AM after the date part. Null, empty or the text
				// null shows UNOPENED. If the time fails to parse, the view keeps the text it
				// already had.
				if (lastOpened != null && !lastOpened.isEmpty()
						&& !lastOpened.equalsIgnoreCase("null")) {
					// Parsing the Date Time String
					try {
						// Date
						date = lastOpened.substring(0, 10);
						// Time
						time = lastOpened.substring(11);
						// The parser reads the stored time, and the formatter writes hours and
						// minutes with an English AM or PM marker.
						SimpleDateFormat sdf = new SimpleDateFormat(
								"hh:mm:ss", Locale.ENGLISH);
						SimpleDateFormat sdfs = new SimpleDateFormat("hh:mm a",
								Locale.ENGLISH);
						Date twelveHourTime = sdf.parse(time);
						activityRowDateOpened.setText(date + " "
								+ sdfs.format(twelveHourTime));

					} catch (ParseException e) {
						e.printStackTrace();
					}

				} else {
					activityRowDateOpened.setText("UNOPENED");
				}

				try {
					// The row title depends on the history type. The pdf, media, presentation and
					// email types parse a numeric ID from the item field, and any exception, such
					// as a non-numeric item, leaves the title empty.
					DataManager dataManager = new DataManager(
							getApplicationContext());
					String itemTitle;

					if (history.getType().equalsIgnoreCase("pdf")
							|| history.getType().equalsIgnoreCase("media")) {

						// Grab the file assoicated with the History item, if
						// their is a title, assign it to the activityRowItem
						// TextView object
						CDTraining trainingItem = dataManager
								.libraryItem(Integer.parseInt(history.getItem()));
						if (null != trainingItem) {
							activityRowItem.setText(trainingItem.getTitle());
						} else {
							activityRowItem.setText(noTraining);
						}

					} else if (history.getType().equalsIgnoreCase("app")) {
						// App links have no stored title, so a fixed label is shown.
						activityRowItem.setText("App Download Link");
					} else if (history.getType().equalsIgnoreCase("shareCode")) {
						// If this is a share code, then see if they have a
						// secret code or not
						AppCodesShared shareCode = dataManager
								.singleAppCodesShared(history.getItem());
						// A non-empty share code is appended to the app_share label after a dash;
						// otherwise the label is shown alone.
						if (shareCode.getCode().length() > 0) {
							itemTitle = getString(R.string.app_share) + " - "
									+ shareCode.getCode();
							activityRowItem.setText(itemTitle);
						} else {
							itemTitle = getString(R.string.app_share);
							activityRowItem.setText(itemTitle);
						}
					} else if (history.getType().equalsIgnoreCase("presentation")) {

						FCPresentation presentationItem = dataManager
								.presentation(Integer.parseInt(history
										.getItem()));
						if (null != presentationItem) {
							activityRowItem.setText(presentationItem.getTitle());
						} else {
							activityRowItem.setText(noPresentation);
						}
					} else if (history.getType().equalsIgnoreCase("email")) {

						CampaignEmails email = dataManager
								.campaignEmail(Integer.parseInt(history
										.getItem()));

						if (email != null) {
							activityRowItem.setText(email.getTitle());
						} else {
							activityRowItem.setText(noPresentation);
						}
					} else {
						// Display nothing on this view because it was a text or
						// something that we dont know about
						activityRowItem.setText("");
					}
				} catch (Exception e) {
					activityRowItem.setText("");
					e.printStackTrace();
				}

				// Click listener on item that opens it up based on type
				activityRowItem.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						viewItem(history);
					}
				});

				// Click listener that resends the item
				activityRowSendAgain.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						resendItem(history);
					}
				});

			}

			/**
			 * Called for recycled views: moves the holder to the new position and rebinds every
			 * view.
			 */
			public void refreshHolder(int position) {
				this.position = position;
				setViewHolderViews();
			}

			@Override
			public void onClick(View v) {
				
			}
			
			

			/***
			 * This method will open the Item based on type: a training item is
			 * opened in the WebView if it has a YouTube link or downloaded if it
			 * has a file, a presentation PDF is loaded in the WebView and an
			 * email is shown in the email fragment.
			 * 
			 */
			private void viewItem(History history) {

				Log.i("Steve", "viewItem()");
				Log.i("Steve", "viewItem(). history.item = " + history.getItem()
						+ ". history.type = " + history.getType());

				// A training item opens its YouTube link in the web view when it has one.
				// Otherwise its URL-decoded file is handed to MyDownloadManager, and with neither
				// a toast reports that there is no file.
				DataManager dataManager = new DataManager(
						getApplicationContext());

				if (history.getType().equalsIgnoreCase("pdf")
						|| history.getType().equalsIgnoreCase("media")) {
					CDTraining trainingItem = dataManager
							.libraryItem(Integer.parseInt(history.getItem()));
					if (null != trainingItem) {

						// If YouTube... then load into YouTube web view
						if (!trainingItem.getYouTube().isEmpty()) {
							CommonAPI.startWebViewIntent(
									ActivityContactDetails.this,
									trainingItem.getYouTube());
							//
						}
						// If this was a file // load in file
						else if (!trainingItem.getFile().isEmpty()) {
							// if there is a file, then get the training file to
							// download...

							try {
								// The stored file name is URL-decoded before download; if decoding
								// throws, the name stays as stored.
								trainingItem.setFile(URLDecoder.decode(
										trainingItem.getFile(), "UTF-8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							MyDownloadManager myDownloadManager = new MyDownloadManager(
									ActivityContactDetails.this, trainingItem);
							myDownloadManager.processFile();
						} else {
							Toast.makeText(
									getBaseContext(),
									getResources().getString(
											R.string.training_detail_error_no_file),
									Toast.LENGTH_LONG).show();
						}
					}else {
						Log.i("Steve", "View Item trainingItem was null");
					}
				} else if (history.getType().equalsIgnoreCase("app")
						|| history.getType().equalsIgnoreCase("shareCode")) {
					// Nothing to open for app links and share codes
				} else if (history.getType().equalsIgnoreCase("presentation")) {
					// Have the WebView load in the PDF URL
					String url = getResources().getString(R.string.base_url)
							+ "/uploads/finalPDFs/" + history.getFile();
					// Presentation PDFs are opened from /uploads/finalPDFs/ under base_url, named
					// by the history file.
					CommonAPI.startWebViewIntent(ActivityContactDetails.this,
							url);
				}
				// Email
				else if (history.getType().equalsIgnoreCase("email")) {
					// The email fragment replaces whatever is in flFragmentContainer2 and receives
					// the history item as EMAIL_ID.
					fragmentEmail = new FragmentEmail();
					Bundle bundle = new Bundle();
					bundle.putString("EMAIL_ID", history.getItem());

					fragmentEmail.setArguments(bundle);
					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();
					transaction.replace(R.id.flFragmentContainer2,
							fragmentEmail, "FragmentEmail").commit();

				}
			}

			/**
			 * This method will allow the user to resend this item.
			 * 
			 * It builds the share text for the item type and shows the share
			 * options; emails are resent directly. The history item is then
			 * duplicated so that it shows up as a new entry.
			 */
			private void resendItem(History history) {

				String itemType = history.getType(); // what type is it... pdf,
														// media, app, share
														// code, presentation,
														// text...
				User mUser = dataManager.userAccount();

				int userPrimaryGroupID = 0;
				if (mUser != null) {
					userPrimaryGroupID = mUser.getPrimaryGroupID();
				}

				// Each type builds its own share text from a string resource, fills in
				// placeholders, and passes the original recipient, item, type, file and sendID to
				// CommonAPI.shareWithOptions.
				if (itemType.equalsIgnoreCase("presentation")) {
					FCPresentation pItem = dataManager
							.presentation(Integer.parseInt(history.getItem()));
					if (pItem != null) {

						String shareText;
						shareText = getResources().getString(
								R.string.presentation_email_introduction)
								+ "<br><br>";
						shareText += "<a href=\"[share_url]\">"
								+ getResources().getString(
										R.string.presentation_email_pdf_link)
								+ "</a>" + "(url: [share_url])";
						// Html.fromHtml turns the text into plain text and drops the link target,
						// so the share URL stays visible only through the url part in brackets.
						// Both [share_url] placeholders are then replaced.
						shareText = Html.fromHtml(shareText).toString();

						// The presentation share URL is built from the history file, type and
						// sendID.
						String shareUrl = CommonAPI.getShareURL(
								ActivityContactDetails.this,
								history.getFile(), history.getType(),
								history.getSendID());
						shareText = shareText
								.replace("[share_url]", shareUrl);

						fragmentShareToContact = new FragmentShareToContact();
						CommonAPI
								.shareWithOptions(
										ActivityContactDetails.this,
										fragmentShareToContact,
										shareText,
										getResources()
												.getString(
														R.string.presentation_email_subject),
										history.getSentTo(),
										history.getItem(), history.getType(),
										history.getFile(),
										history.getSendID(), "", 0, 0);
					} else {
						Log.d("isaac", "the presentation item is null");
					}

				} else if (history.getType().equalsIgnoreCase("shareCode")) {
					// The [code] placeholder is replaced only when a share code record exists and
					// its code is non-empty.
					String pCode = "";
					String shareText;

					AppCodesShared shareCode = dataManager
							.singleAppCodesShared(history.getItem());
					// Build and share the share text if
					shareText = getResources().getString(
							R.string.share_app_w_code);

					// If there was a valid shareCode
					if (shareCode != null && shareCode.getCode().length() > 0) {
						pCode = shareCode.getCode();
						// replace the [code]
						shareText = shareText.replace("[code]", pCode);
					}

					// Share codes pass app as the shared item when the URL is built.
					String shareUrl = CommonAPI.getShareURL(
							ActivityContactDetails.this, "app",
							history.getType(), history.getSendID());

					// Add Share URL to the text that is being sent
					shareText = shareText.replace("[share_url]", shareUrl);

					fragmentShareToContact = new FragmentShareToContact();
					CommonAPI.shareWithOptions(ActivityContactDetails.this,
							fragmentShareToContact, shareText,
							"",
							history.getSentTo(), history.getItem(),
							history.getType(), history.getFile(),
							history.getSendID(), "", 0, 0);

				} else if (itemType.equalsIgnoreCase("app")) {
					String pCode = "";
					String shareText;

					// Leaders, group 2, share their username as the code, and other users share
					// their enroller ID; with no user account the code stays empty.
					if (mUser != null) {
						// If they are a leader, show their username..
						if (mUser.getPrimaryGroupID() == 2) {
							// Leader, show username
							pCode = mUser.getUsername();
						} else {
							// customer, show EnrollerID
							pCode = mUser.getEnrollerID();

						}

					}

					// bsg and rain use the share_app_w_code text with only the URL filled in;
					// other apps use share_app_text_first_part with both the code and the URL
					// filled in.
					if (getString(R.string.app_name).equalsIgnoreCase("bsg")
							|| getString(R.string.app_name).equalsIgnoreCase(
									"rain")) {

						// Build and share the share text if
						shareText = getResources().getString(
								R.string.share_app_w_code);

						String shareUrl = CommonAPI
								.getShareURL(ActivityContactDetails.this, "app",
										history.getType(), history.getSendID());

						// Add Share URL to the text that is being sent
						shareText = shareText.replace("[share_url]", shareUrl);
					} else {
						// Build and share the share text if
						shareText = getResources().getString(
								R.string.share_app_text_first_part);

						// replace the [code]
						shareText = shareText.replace("[code]", pCode);

						String shareUrl = CommonAPI
								.getShareURL(ActivityContactDetails.this, "app",
										history.getType(), history.getSendID());

						// Add Share URL to the text that is being sent
						shareText = shareText.replace("[share_url]", shareUrl);
					}

					fragmentShareToContact = new FragmentShareToContact();
					CommonAPI.shareWithOptions(ActivityContactDetails.this,
							fragmentShareToContact, shareText,
							"",
							history.getSentTo(), history.getItem(),
							history.getType(), history.getFile(),
							history.getSendID(), "", 0, 0);

				} else if (history.getType().equalsIgnoreCase("email")) {
					// An email is resent directly only if the contact and the campaign email both
					// exist locally and emailAccountSetup(true) returns true; otherwise nothing is
					// sent and no history copy is made.
					Contacts contact = dataManager
							.getContactByLocalID(history.getLocalContactID());
					CampaignEmails email = dataManager
							.campaignEmail(Integer.parseInt(history.getItem()));
					if (contact != null && email != null) {
						SendEmail sendEmail = new SendEmail(
								ActivityContactDetails.this);
						if (sendEmail.emailAccountSetup(true)) {

							// Show success dialog
							Runnable successRunnable = new Runnable() {
								// Runs when sending succeeds: it closes the progress dialog,
								// confirms the resend, and only then duplicates the history entry.
								public void run() {
									pd.dismiss();
									CommonAPI.makeAndShowAlertDialogWithRunnable(
											ActivityContactDetails.this,
											"Saved",
											"The Email has been resent", "Ok",
											"", null);
									duplicateHistory(history);
								}
							};

							// Show error dialog
							Runnable faildRunnable = new Runnable() {
								public void run() {
									pd.dismiss();
									CommonAPI.makeAndShowAlertDialogWithRunnable(
											ActivityContactDetails.this,
											"Error",
											"There was an error resending your email.  Please check your email setup",
											"Ok", "", null);
								}
							};

							// pd is shown before sending starts, so both runnables have a dialog
							// to dismiss.
							pd = ProgressDialog.show(ActivityContactDetails.this,
									"Working..", "Resending Email", true, true);
							// Sends to the stored address of the contact with the campaign email's
							// title and body, and passes the original campaign-sent ID along with
							// the runnables.
							sendEmail.sendTheEmail(
									contact.getEmail(),
									email.getTitle(),
									email.getBody(),
									email.getUniqueID(),
									contact,
									true,
									false,
									history.getCampaignSentID(),
									false,
									successRunnable,
									faildRunnable);

						}
					}
				} else { // default
					// Any other type is treated as a library item, and its share URL is built from
					// the item ID instead of the file.
					CDTraining trainingItem = dataManager
							.libraryItem(Integer.parseInt(history.getItem()));
					if (trainingItem != null) {
						String shareText;
						shareText = getResources().getString(
								R.string.training_detail_email_introduction)
								+ "[share_url]";

						String shareUrl = CommonAPI.getShareURL(
								ActivityContactDetails.this,
								history.getItem(), history.getType(),
								history.getSendID());
						shareText = shareText
								.replace("[share_url]", shareUrl);

						fragmentShareToContact = new FragmentShareToContact();
						CommonAPI.shareWithOptions(ActivityContactDetails.this,
								fragmentShareToContact, shareText, getString(R.string.training_detail_email_subject),
								history.getSentTo(), history.getItem(),
								history.getType(), history.getFile(),
								history.getSendID(), "", 0, 0);
					} else {
						Log.d("isaac", "the training item is null");
					}
				}

				// If it is not an email, then we duplicate it as just another
				// history item; emails are duplicated once they have been
				// resent successfully
				if (!history.getType().equalsIgnoreCase("email")) {
					// Non-email items are duplicated as soon as the share options are shown,
					// whether or not the user goes on to share.
					duplicateHistory(history);

				}

			}

			private void duplicateHistory(History history) {
				// Duplicating the History object so that it does show up at the
				// top of the list and so that it would be resent out via API
				// to the server
				// Let's grab the sendID from the preferences and increment it

				// get the history send ID
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(ActivityContactDetails.this);
				// The send counter starts at 1 when the stored value is missing or not positive
				// and otherwise goes up by one; for example a stored 7 becomes 8, and a missing
				// value, read as -1, becomes 1.
				int HistorySendID = preferences.getInt("sendID", -1);

				if (HistorySendID <= 0) {
					HistorySendID = 1;
				} else {
					// increment the history send id
					++HistorySendID;
				}

				// update the send ID for this user
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(ActivityContactDetails.this);
				// commit writes the new counter synchronously before the copy is saved.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("sendID", HistorySendID);
				editor.commit();

				DataManager dataManager = new DataManager(
						getApplicationContext());
				// Grab the History object based on its sendID
				History historyTemp = dataManager.singleHistory(history
						.getSendID());

				// The original is looked up by its sendID. When it is found, its recipient, type,
				// item, file and both contact IDs go to CommonAPI.saveHistoryOfShare; when it is
				// not found nothing is saved, but the lists still reload.
				if (historyTemp != null) {
					// Call the method in CommonAPI to do the work of
					// duplicating
					CommonAPI.saveHistoryOfShare(ActivityContactDetails.this,
							historyTemp.getSentTo(), historyTemp.getType(),
							historyTemp.getItem(), historyTemp.getFile(),
							historyTemp.getLocalContactID(),
							historyTemp.getContactID());

				}
				// Reloads notes and history so that any new entry shows in the list.
				refreshList();

			} // end duplicateHistory()...

		} // end viewholder class

	} // end AdapterActivityList

	// ---------------------------------------------------------------------
	// Class to create a new adapter list for representing the notes for the
	// current contact, uses a ViewHolder
	// ---------------------------------------------------------------------
	public class AdapterNoteList extends BaseAdapter {

		/**
		 * Inflater from the activity, used only when a new note row view has to be created.
		 */
		private LayoutInflater mLayoutInflater;
		private List<Note> mItems = new ArrayList<Note>();

		public AdapterNoteList(List<Note> items, LayoutInflater layoutInflater) {
			// Copies the given notes; the list passed in must not be null.
			mItems.addAll(items);
			mLayoutInflater = layoutInflater;
		}

		public void addItems(Collection<Note> product) {
			if (mItems != null) {
				mItems.addAll(product);
				notifyDataSetChanged();
			}
		}

		/**
		 * Swaps all notes with a single notify, even when the new collection is empty.
		 */
		public void replaceItems(Collection<Note> product) {
			if (mItems != null) {
				mItems.clear();
				mItems.addAll(product);
				notifyDataSetChanged();
			}
		}

		public void addItem(Note product) {
			if (mItems != null) {
				mItems.add(product);
				notifyDataSetChanged();
			}
		}

		public void removeItem(Note product) {
			if (mItems != null) {
				mItems.remove(product);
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
		public int getCount() {
			return mItems == null ? 0 : mItems.size();
		}

		@Override
		public Note getItem(int position) {
			return mItems == null ? null : mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row IDs are positions, so they change when notes are refilled in a different order.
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new view gets its own holder, and a recycled view rebinds the holder it already
			// has to the new position.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.row_contact_details_notes_section, null);
				ViewHolder viewHolder = new ViewHolder(position, convertView);
				convertView.setTag(viewHolder);
			} else {
				ViewHolder vh = (ViewHolder) convertView.getTag();
				vh.refreshHolder(position);
			}
			return convertView;
		}

		// ---------------------------------------------------------------------
		// Class to hold view objects for each item in the listview
		// ---------------------------------------------------------------------
		public class ViewHolder implements OnClickListener {
			View convertView;
			public Note note;

			/**
			 * Index into mItems for the note this holder shows; refreshHolder moves it when the
			 * view is reused.
			 */
			int position;

			private TextView noteRowDateEntered;
			private TextView noteRowSubject;
			private TextView noteRowNote;
			private TextView noteRowNextAction;
			private ToggleButton noteRowComplete;

			/** Constructor */
			public ViewHolder(int position, View convertView) {

				this.position = position;
				this.convertView = convertView;
				// The whole row is clickable, and taps outside the toggle open the note for
				// editing.
				this.convertView.setOnClickListener(this);
				findViewHolderViews();
				setViewHolderViews();
			}

			/** Find the view objects and assign to viewholder */
			private void findViewHolderViews() {
				noteRowDateEntered = (TextView) convertView
						.findViewById(R.id.noteRowDateEntered);
				noteRowSubject = (TextView) convertView
						.findViewById(R.id.noteRowSubject);
				noteRowNote = (TextView) convertView
						.findViewById(R.id.noteRowNote);

				// Only the tablet row layout is searched for a next-action view; on phones the
				// field stays null, and the bind code also checks isTablet before using it.
				if (isTablet) {
					noteRowNextAction = (TextView) convertView
							.findViewById(R.id.noteRowNextAction);
				}

				noteRowComplete = (ToggleButton) convertView
						.findViewById(R.id.noteRowComplete);
				// The holder handles the complete toggle itself and tells it apart from row taps
				// by identity.
				noteRowComplete.setOnClickListener(this);
			}

			/** Populates views with data */
			private void setViewHolderViews() {

				// get the current note
				note = mItems.get(position);

				noteRowDateEntered.setText(note.getDateEntered());
				noteRowSubject.setText(note.getSubject());
				noteRowNote.setText(note.getNote());
				if (isTablet) {
					noteRowNextAction.setText(note.getNextAction());
				}

				// complete 1 checks the toggle and any other value unchecks it, so a recycled row
				// does not keep the previous note's state.
				if (note.getComplete() == 1) {
					noteRowComplete.setChecked(true);
				} else {
					noteRowComplete.setChecked(false);
				}

			}

			public void refreshHolder(int position) {
				this.position = position;
				setViewHolderViews();
			}

			@Override
			public void onClick(View v) {

				Log.i("steve", "on click listener inside note adapter");

				// A toggle tap stores 1 or 0 in the note, marks it with synced status 1, saves it
				// with createOrUpdate and starts an upload of notes.
				if (v == noteRowComplete){
					if (noteRowComplete.isChecked()) {
						note.setComplete(1);
					} else {
						note.setComplete(0);

					}

					note.setSynced_status(1); // mark it is updated
					// Save the note to the database
					RuntimeExceptionDao<Note, Integer> mNoteDao = getHelper()
							.getNoteRuntimeDao();
					mNoteDao.createOrUpdate(note);

					// Upload the notes to the server
					NoteHandler mNoteHandler = new NoteHandler();
					mNoteHandler.uploadRecords(ActivityContactDetails.this);

				}
				else {
					// Any other tap opens the note fragment for this row's note and adds a new
					// fragment each time.
					Log.i("steve", "show note fragment");

					// get the note we want
					currentNote = note;

					fragmentContactDetailsAddNote = new FragmentContactDetailsAddNote();
					fragmentContactDetailsAddNote.localContactID = contact
							.getLocalContactID();
					fragmentContactDetailsAddNote.contactID = contact
							.getUniqueID();
					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();
					transaction
							.add(R.id.flFragmentContainer,
									fragmentContactDetailsAddNote,
									"fragmentContactDetailsAddNote").commit();
				}

			}

		} // end viewholder class

	} // end AdapterNoteList

	// ---------------------------------------------------------------------
	// Class to create a new adapter list for representing the campaigns sent
	// to the current contact, uses a ViewHolder
	// ---------------------------------------------------------------------
	public class AdapterCampaignList extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		/**
		 * The sent campaigns this adapter shows, kept apart from the list passed to the
		 * constructor.
		 */
		private List<CampaignSent> mItems = new ArrayList<CampaignSent>();

		public AdapterCampaignList(List<CampaignSent> items,
				LayoutInflater layoutInflater) {
			// Copies the given rows; the list passed in must not be null.
			mItems.addAll(items);
			mLayoutInflater = layoutInflater;
		}

		public void addItems(Collection<CampaignSent> campaignsSent) {
			if (mItems != null) {
				mItems.addAll(campaignsSent);
				notifyDataSetChanged();
			}
		}

		public void addItem(CampaignSent campaignSent) {
			if (mItems != null) {
				mItems.add(campaignSent);
				notifyDataSetChanged();
			}
		}

		public void removeItem(CampaignSent campaignSent) {
			if (mItems != null) {
				mItems.remove(campaignSent);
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
		public int getCount() {
			return mItems == null ? 0 : mItems.size();
		}

		@Override
		public CampaignSent getItem(int position) {
			return mItems == null ? null : mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row IDs are positions, so they change when the list is refilled.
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new view gets its own holder, and a recycled view rebinds the holder it already
			// has to the new position.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.row_contact_details_campaign_section, null);
				ViewHolder viewHolder = new ViewHolder(position, convertView);
				convertView.setTag(viewHolder);
			} else {
				ViewHolder vh = (ViewHolder) convertView.getTag();
				vh.refreshHolder(position);
			}
			return convertView;
		}

		// ---------------------------------------------------------------------
		// Class to hold view objects for each item in the listview
		// ---------------------------------------------------------------------
		public class ViewHolder implements OnClickListener {
			View convertView;
			public CampaignSent campaignSent;

			/**
			 * Index into mItems for the campaign this holder shows; refreshHolder changes it when
			 * the view is reused.
			 */
			int position;

			private TextView campaignRowDateStarted;
			private TextView campaignRowCampaignName;
			private TextView campaignRowStatus;
			private TextView tvCampaignRowStop;
			private ImageView ivCampaignRowStop;
			private TextView campaignRowOptOutStatus;

			/** Constructor */
			public ViewHolder(int position, View convertView) {

				this.position = position;
				this.convertView = convertView;
				findViewHolderViews();
				setViewHolderViews();
			}

			/** Find the view objects and assign to viewholder */
			private void findViewHolderViews() {
				campaignRowDateStarted = (TextView) convertView
						.findViewById(R.id.campaignRowDateStarted);
				campaignRowCampaignName = (TextView) convertView
						.findViewById(R.id.campaignRowCampaignName);
				campaignRowStatus = (TextView) convertView
						.findViewById(R.id.campaignRowStatus);
				tvCampaignRowStop = (TextView) convertView
						.findViewById(R.id.tvCampaignRowStop);
				ivCampaignRowStop = (ImageView) convertView
						.findViewById(R.id.ivCampaignRowStop);
				campaignRowOptOutStatus = (TextView) convertView
						.findViewById(R.id.campaignRowOptOutStatus);
			}

			/** Populates views with data */
			private void setViewHolderViews() {
				// Get the current campaignSent
				campaignSent = mItems.get(position);

				Log.i("Steve",
						"CampainStoped 2: "
								+ campaignSent.getStopped().toString());

				// If this was an opt-out or campaign paused or
				// completed then default to displaying the stop text.
				if (campaignSent.getStopped() == 1) {
					// With stopped equal to 1 the stop text shows instead of the image, and any
					// other value shows the image; this is the same pairing that
					// setCampaignRowStop uses.
					ivCampaignRowStop.setVisibility(View.INVISIBLE);
					tvCampaignRowStop.setVisibility(View.VISIBLE);
				} else {
					// Otherwise display the actual stop image.
					ivCampaignRowStop.setVisibility(View.VISIBLE);
					tvCampaignRowStop.setVisibility(View.INVISIBLE);
				}

				campaignRowDateStarted.setText(campaignSent.getDateStarted());

				// The campaign name and the step count come from local tables; when no campaign
				// matches, both show as empty.
				DataManager dataManager = new DataManager(
						getApplicationContext());
				Campaigns campaign = dataManager.campaign(campaignSent
						.getCampaignID());
				if (campaign != null) {
					campaignRowCampaignName.setText(campaign.getCampaignName());

					// Status is the current step over the number of emails in the campaign, so
					// step 3 of a campaign that holds 5 emails shows 3 of 5.
					List<CampaignEmails> emails = dataManager
							.campaignEmails(campaignSent.getCampaignID());

					// EX: 1 of 14
					campaignRowStatus.setText(campaignSent.getCurrentStep()
							+ " of " + emails.size());
				} else {
					campaignRowCampaignName.setText("");
					campaignRowStatus.setText("");
				}

				// Handle display for campaign opt out status
				campaignRowOptOutStatus.setText("");

				// ImageView and text property for campaign STOP
				ivCampaignRowStop.setOnClickListener(this);
				// Both stop views send their taps to onClick, which passes this row's campaignSent
				// to setCampaignRowStop.
				tvCampaignRowStop.setOnClickListener(this);

			}

			public void refreshHolder(int position) {
				this.position = position;
				setViewHolderViews();
			}

			@Override
			public void onClick(View v) {
				 if (v == ivCampaignRowStop || v == tvCampaignRowStop){
					 // The two views are passed in so that the method can swap their visibility
					 // for this row only.
					 setCampaignRowStop(campaignSent, ivCampaignRowStop, tvCampaignRowStop);
				 }
				 
			}

		} // end viewholder class
		
		// Campaign row stop, this will either really stop it when it is not already stopped.. or resume it
		public void setCampaignRowStop(CampaignSent campaignSent, ImageView ivCampaignRowStop, TextView tvCampaignRowStop) {
			
			// Flips stopped between 0 and 1: a 0 becomes 1 and shows the text, and any other value
			// becomes 0 and shows the image. Either way the row is marked with synced status 1 and
			// saved through the activity's DataManager.
			Log.i("Steve", "CampainStoped 22: "
					+ campaignSent.getStopped().toString());
			// If the campaign is running, stop it and display the Stop text.
			if (campaignSent.getStopped() == 0) {

				// Make the image invisible, text visible so that they can
				// turn it back on it off
				ivCampaignRowStop.setVisibility(View.INVISIBLE);
				tvCampaignRowStop.setVisibility(View.VISIBLE);

				// Update this record to be stopped
				campaignSent.setStopped(1); // 1 for true
				campaignSent.setSynced_status(1); // mark it is updated

				// Save the campaign sent item to the table with the
				// updated data
				dataManager.updateCampaignSent(campaignSent);

			} else { // this means that the campaign was currently
					// paused or completed, but they want to resume it

				// Make the image visible, text invisible and if they
				// want to turn it on, then turn it on.
				ivCampaignRowStop.setVisibility(View.VISIBLE);
				tvCampaignRowStop.setVisibility(View.INVISIBLE);

				// Update this record to be resumed
				campaignSent.setStopped(0); // 0 for false ... DON'T stop
											// it
				campaignSent.setSynced_status(1); // mark it is updated

				// Save the campaign sent item to the table with the
				// updated data
				dataManager.updateCampaignSent(campaignSent);

			}

			// Upload the campaignSent item to the server
			CampaignSentHandler mCampaignsHandler = new CampaignSentHandler();
			// The upload runs after either branch has saved its change, so the server receives the
			// new stopped value.
			mCampaignsHandler.uploadRecords(ActivityContactDetails.this);
		} 

		
	} // end AdapterCampaignList

	@Override
	public int getUserId() {
		// Returns the ID read from preferences in onCreate, or -1 when none was stored.
		return mUserId;
	}
	
	public String checkForNullString(String str) {
		// Null and empty input both give an empty string, so the views never receive null from
		// this helper; any other string is returned unchanged.
		if(null == str || str.length() <= 0)
			str = "";
		
		return str;
	}
} // end class
