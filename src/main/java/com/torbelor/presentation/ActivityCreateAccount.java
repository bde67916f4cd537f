/*
 * Collects sign-up details from a form, checks them against rules that depend on the app name read
 * from resources and on the ENROLL_TYPE intent extra, and then creates the account on the server
 * through a chain of web-service requests. createAccount copies every field into string members,
 * so later callbacks all read the same values, and picks the first request. Each request reports
 * back to response(), which branches on its action name and either starts the next request or
 * shows an error dialog. A successful createCustomer starts a Retrofit login. Its success()
 * callback stores the user, updates shared preferences and opens UpdateActivity.
 */
package com.torbelor.presentation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.torbelor.customui.CustomDialog;
import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.CCUsageStatsManager.UsageStatPageKey;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.FCPresentation;
import com.torbelor.model.User;
import com.torbelor.utils.CommonAPI;
import com.torbelor.utils.InstallationIdentifier;
import com.torbelor.utils.UserDeserializer;
import com.torbelor.webservice.ServerInterface;
import com.torbelor.webservice.WebService;
import com.torbelor.webservice.WebServiceCallbackHandler;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Serves as the handler for WebService requests and as the Retrofit Callback for the user fetch
 * that follows account creation.
 */
public class ActivityCreateAccount extends Activity implements WebServiceCallbackHandler, Callback<User>
{
	/**
	 * Each endpoint script name is appended after base_url plus this path, for example base_url +
	 * "/api/" + "checkCode.php".
	 */
	public final String SERVICE_URL = "/api/";

	private RelativeLayout rl_create_acc_also_register, rlEnroller, rlInvitationCode;
	private LinearLayout llInvitationCode, llEnrollerID;
	private TextView tv_create_acc_login_here, tv_create_acc_terms_privacy, tv_create_acc_also_register, tv_create_acc_also_register_us,
			tv_create_acc_inviation_code_label, tv_create_acc_create_username_label, tv_create_acc_create_password_label,
			tv_create_acc_retail_url_label, tv_create_acc_enrollment_url_label, tv_create_acc_website_url_label, tvCreateAccountTopInstructions;
	private EditText et_create_acc_firstname, et_create_acc_lastname, et_create_acc_email, et_create_acc_create_username,
			et_create_acc_create_password, et_create_acc_residence, et_create_acc_invitation_code, et_create_acc_phone, et_create_acc_address,
			et_create_acc_city, et_create_acc_state, et_create_acc_zip, et_create_acc_enroller_id,
			et_create_acc_retail_url, et_create_acc_enrollment_url, et_create_acc_website_url;
	private ImageButton ib_create_acc_info_button;
	private Button b_create_acc_button;
	private CheckBox radio_create_acc_also_register;
	/**
	 * createAccount fills these from the form before any request is sent. registerNumber stays
	 * "26" unless the checkbox is ticked, which makes it "4". It is sent as customerType in only
	 * one variant's request.
	 */
	private String firstname = "", lastname = "", email = "", username = "", password = "", residence = "", invitation_code = "", enroller_id = "",
			registerNumber = "26", address = "", state = "", zip = "" ,city = "", phone = "", retail_url = "", enrollment_url = "", website_url = "";

	/**
	 * Filled in setViews and shown by showChoiceDialog. Each entry must match a name in
	 * getCountryCode, or the residence sent becomes "".
	 */
	private List<String> countryList;
	/**
	 * Non-null while the subscription fragment is attached; onBackPressed uses this to remove the
	 * fragment rather than leave the activity.
	 */
	private FragmentSubscribe fragmentSubscribe;

	/**
	 * Built in setViews, so it exists before accountCreationSuccessful uses it.
	 */
	private RestAdapter mRestAdapter = null;
	/**
	 * Holds the most recent error or choice dialog, so onPause can dismiss it.
	 */
	public AlertDialog alertDialog;
	private String app_name;
	/**
	 * 1 and 2 select the customer and distributor branches across this class. The usage-logging
	 * branch in onCreate treats any other value like 2.
	 */
	private int enrollType;
	private DatabaseHelper databaseHelper = null;
	private FrameLayout fl_line_below_share_code;
	
	/**
	 * When true, createAccount's first variant branch skips the subscription fragment and
	 * share-code check and calls createCustomer directly.
	 */
	public boolean subscriptionSuccessful;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);

		CommonAPI.loadLocale(this);

		if (!CommonAPI.isTablet(this))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// getExtras() is dereferenced directly, so the starting intent must carry extras. A
		// missing ENROLL_TYPE key gives 0.
		enrollType = getIntent().getExtras().getInt("ENROLL_TYPE", 0);

		app_name = getString(R.string.app_name);
		subscriptionSuccessful = false;
		
		// app_name and enrollType must be set before these two calls, because both choose views by
		// them. findViews must run before setViews, which uses the fields it fills.
		findViews();
		setViews();

		// Only enrollType 1 logs the customer page; 2 and every other value log the distributor
		// page.
		if(enrollType == 1)
		{
			CCUsageStatsManager.setContext(getBaseContext());
			CCUsageStatsManager.logUsagePageView(UsageStatPageKey.US_EnrollCustomerPage);
		}
		else if(enrollType == 2)
		{
			CCUsageStatsManager.setContext(getBaseContext());
			CCUsageStatsManager.logUsagePageView(UsageStatPageKey.US_EnrollDistributorPage);
		}
		else
		{
			CCUsageStatsManager.setContext(getBaseContext());
			CCUsageStatsManager.logUsagePageView(UsageStatPageKey.US_EnrollDistributorPage);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Dismisses any open dialog, and below the loading spinner, when the activity leaves the
		// foreground, including after success() starts UpdateActivity.
		if (alertDialog != null)
		{
			alertDialog.dismiss();
		}
		CommonAPI.killCustomLoadingDialog();
	}

	@Override
	public void onBackPressed()
	{
		// On phones, the first Back press only removes the subscription fragment. Tablets, or a
		// phone with no fragment shown, fall through to normal Back handling.
		if (CommonAPI.isTablet(this) == false && fragmentSubscribe != null)
		{
			getFragmentManager().beginTransaction().remove(fragmentSubscribe).commit();
			fragmentSubscribe = null;
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Results go to CommonAPI.mHelper first. When mHelper is null, or it reports the result as
	    // handled, the superclass is not called.
	    Log.d("jordan","onActivityResult(" + requestCode + "," + resultCode + "," + data);

	    // Forward on Google Play Helper related Activity results
		if( CommonAPI.mHelper == null || CommonAPI.mHelper.handleActivityResult(requestCode, resultCode, data))
	    {
	    	Log.d("jordan","onActivityResult handled by IABUtil.");
	    }
	    else 
	    {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	/**
	 * Looks up only the views that the current app name uses. Fields not looked up stay null, so
	 * code that touches them repeats the same app_name checks.
	 */
	private void findViews()
	{
		tv_create_acc_login_here = (TextView) findViewById(R.id.tv_create_acc_login_here);
		tv_create_acc_terms_privacy = (TextView) findViewById(R.id.tv_create_acc_terms_privacy);
		tv_create_acc_also_register = (TextView) findViewById(R.id.tv_create_acc_also_register);
		tv_create_acc_also_register_us = (TextView) findViewById(R.id.tv_create_acc_also_register_us);
		b_create_acc_button = (Button) findViewById(R.id.b_create_acc_button);
		et_create_acc_firstname = (EditText) findViewById(R.id.et_create_acc_firstname);
		et_create_acc_lastname = (EditText) findViewById(R.id.et_create_acc_lastname);
		et_create_acc_email = (EditText) findViewById(R.id.et_create_acc_email);
		et_create_acc_create_username = (EditText) findViewById(R.id.et_create_acc_create_username);
		et_create_acc_create_password = (EditText) findViewById(R.id.et_create_acc_create_password);
		// The residence field is looked up for every variant except one. For that variant it stays
		// null, and setViews and createAccount guard it with the same comparison.
		if(!app_name.equalsIgnoreCase("1vizn"))
			et_create_acc_residence = (EditText) findViewById(R.id.et_create_acc_residence);
		et_create_acc_invitation_code = (EditText) findViewById(R.id.et_create_acc_invitation_code);
		et_create_acc_phone= (EditText) findViewById(R.id.et_create_acc_phone);
		radio_create_acc_also_register = (CheckBox) findViewById(R.id.radio_create_acc_also_register);
		rl_create_acc_also_register = (RelativeLayout) findViewById(R.id.rl_create_acc_also_register);

    	if( app_name.equalsIgnoreCase("bsg") ) {
        	et_create_acc_address = (EditText) findViewById(R.id.et_create_acc_address);
        	et_create_acc_state = (EditText) findViewById(R.id.et_create_acc_state);
        	et_create_acc_zip = (EditText) findViewById(R.id.et_create_acc_zip);
        	et_create_acc_city = (EditText) findViewById(R.id.et_create_acc_city);
			et_create_acc_retail_url = (EditText) findViewById(R.id.et_create_acc_retail_url);
			et_create_acc_enrollment_url = (EditText) findViewById(R.id.et_create_acc_enrollment_url);
			et_create_acc_website_url = (EditText) findViewById(R.id.et_create_acc_website_url);
        	et_create_acc_enroller_id = (EditText) findViewById(R.id.et_create_acc_enroller_id);
        	tv_create_acc_inviation_code_label = (TextView) findViewById(R.id.tv_create_acc_inviation_code_label);
        	tv_create_acc_create_username_label = (TextView) findViewById(R.id.tv_create_acc_create_username_label);
			tv_create_acc_retail_url_label = (TextView) findViewById(R.id.tv_create_acc_retail_url_label);
			tv_create_acc_enrollment_url_label = (TextView) findViewById(R.id.tv_create_acc_enrollment_url_label);
			tv_create_acc_website_url_label = (TextView) findViewById(R.id.tv_create_acc_website_url_label);
    		tvCreateAccountTopInstructions = (TextView) findViewById(R.id.tvCreateAccountTopInstructions);
    	} else if( app_name.equalsIgnoreCase("1vizn") ) {
    		ib_create_acc_info_button = (ImageButton) findViewById(R.id.ib_create_acc_info_button);
    		tvCreateAccountTopInstructions = (TextView) findViewById(R.id.tvCreateAccountTopInstructions);
			tv_create_acc_retail_url_label = (TextView) findViewById(R.id.tv_create_acc_retail_url_label);
			tv_create_acc_enrollment_url_label = (TextView) findViewById(R.id.tv_create_acc_enrollment_url_label);
			tv_create_acc_website_url_label = (TextView) findViewById(R.id.tv_create_acc_website_url_label);
			et_create_acc_retail_url = (EditText) findViewById(R.id.et_create_acc_retail_url);
			et_create_acc_enrollment_url = (EditText) findViewById(R.id.et_create_acc_enrollment_url);
			et_create_acc_website_url = (EditText) findViewById(R.id.et_create_acc_website_url);
	    	tv_create_acc_create_username_label = (TextView) findViewById(R.id.tv_create_acc_create_username_label);
	    	tv_create_acc_create_password_label = (TextView) findViewById(R.id.tv_create_acc_create_password_label);

    		// Phones and tablets wrap the invitation code in different container types, and only
    		// the tablet layout has the separator line. setViews hides whichever was found.
    		if( !CommonAPI.isTablet(this) ) {
				llInvitationCode = (LinearLayout) findViewById(R.id.llInvitationCode);
    		} else {
    			rlInvitationCode = (RelativeLayout) findViewById(R.id.rlInvitationCode);
    			fl_line_below_share_code = (FrameLayout) findViewById(R.id.fl_line_below_share_code);
    		}
    	}
	}

	/**
	 * Adjusts texts and visibility for the variant and enroll type, wires click listeners, builds
	 * the country list and creates the Retrofit adapter.
	 */
	private void setViews()
	{
    	if( app_name.equalsIgnoreCase("bsg") ) {
    		if( enrollType == 1 ) {
    			// For customer enrollment, the phrase is removed from the instruction text that
    			// the layout supplies.
    			tvCreateAccountTopInstructions.setText(tvCreateAccountTopInstructions.getText().toString().replace("Wellness Advocate Business", ""));
    		}
    	} else if( app_name.equalsIgnoreCase("1vizn") ) {
    		if( enrollType == 1 ) {
    			tvCreateAccountTopInstructions.setText(tvCreateAccountTopInstructions.getText().toString().replace("1ViZN Business", "Customer"));
				// Customer enrollment in this variant hides the three URL fields and their labels,
				// and relabels the username and password prompts.
				et_create_acc_retail_url.setVisibility(View.GONE);
				et_create_acc_enrollment_url.setVisibility(View.GONE);
				et_create_acc_website_url.setVisibility(View.GONE);
				tv_create_acc_retail_url_label.setVisibility(View.GONE);
				tv_create_acc_enrollment_url_label.setVisibility(View.GONE);
				tv_create_acc_website_url_label.setVisibility(View.GONE);
    			et_create_acc_create_username.setHint("If you have an existing company account enter your ID#");
    			tv_create_acc_create_username_label.setText("*Create Username: ");
    			et_create_acc_create_password.setHint("Enter Password");
    			tv_create_acc_create_password_label.setText("*Create Password: ");
        	} else {
    			// For any other enroll type, the info button and the invitation-code row are
    			// hidden. Distributors in this variant are created without a share code.
    			ib_create_acc_info_button.setVisibility(View.INVISIBLE);
    			if( CommonAPI.isTablet(this) == false ) {
        			llInvitationCode.setVisibility(View.GONE);
    			} else {
    				rlInvitationCode.setVisibility(View.GONE);
        			fl_line_below_share_code.setVisibility(View.GONE);
    			}
    		}
    	}

		tv_create_acc_terms_privacy.setMovementMethod(LinkMovementMethod.getInstance());
		tv_create_acc_also_register.setMovementMethod(LinkMovementMethod.getInstance());
		tv_create_acc_also_register_us.setMovementMethod(LinkMovementMethod.getInstance());

		// After sorting, the choice dialog lists Australia, Canada, Malaysia, New Zealand,
		// Philippines, Singapore, United Kingdom, United States, so United States moves from first
		// to last.
		countryList = new ArrayList<String>();
		countryList.add("United States");
		countryList.add("Australia");
		countryList.add("Canada");
		countryList.add("Malaysia");
		countryList.add("New Zealand");
		countryList.add("Philippines");
		countryList.add("Singapore");
		countryList.add("United Kingdom");
		Collections.sort(countryList);

		// Tapping the residence field opens the country picker, which writes the chosen name back
		// into the same field.
		if(!app_name.equalsIgnoreCase("1vizn")) {
			et_create_acc_residence.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showChoiceDialog("Select Country", countryList, et_create_acc_residence);
				}
			});
		}

		b_create_acc_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				createAccount();
			}
		});

    	if( app_name.equalsIgnoreCase("1vizn") &&  ib_create_acc_info_button != null ) {
	    	ib_create_acc_info_button.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
    		    	final CustomDialog cd = new CustomDialog(ActivityCreateAccount.this, R.layout.dialog_create_acc_info);
                    cd.getWindow().setBackgroundDrawableResource(R.color.pop_up_bg);
                    cd.show();
	    		}
	    	});
    	}
		
		tv_create_acc_login_here.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(ActivityCreateAccount.this, LoginActivity.class);
				startActivity(intent);
			}
		});

		// User responses are parsed with UserDeserializer. The adapter uses the same base_url as
		// the WebService requests.
		mRestAdapter = new RestAdapter.Builder().setServer(getString(R.string.base_url)).setDebug(false)
				.setConverter(new GsonConverter(new GsonBuilder().registerTypeAdapter(User.class, new UserDeserializer()).setDateFormat(DateFormat.LONG).create())).build();

	}

	/**
	 * Validation runs in a fixed order, and the first failing rule shows its message and stops.
	 * These are the required fields, the invitation-code rules per variant, email format, then the
	 * password, username and phone rules. If all pass, the variant and enroll type decide which
	 * request starts the chain.
	 */
	private void createAccount()
	{
		firstname = et_create_acc_firstname.getText().toString();
		lastname = et_create_acc_lastname.getText().toString();
		email = et_create_acc_email.getText().toString();
		username = et_create_acc_create_username.getText().toString();
		password = et_create_acc_create_password.getText().toString();
		// The display name is turned into a two-letter code. An empty or unlisted entry gives "",
		// which fails the residence check for the one variant that requires it.
		if(!app_name.equalsIgnoreCase("1vizn"))
			residence = getCountryCode(et_create_acc_residence.getText().toString());
		else
			residence = "";
		invitation_code = et_create_acc_invitation_code.getText().toString();
		// Read at submit time, so ticking or unticking the box after an earlier failed attempt
		// takes effect.
		registerNumber = radio_create_acc_also_register.isChecked() ? "4" : "26";
		phone = et_create_acc_phone.getText().toString();
		
    	boolean bsgVariablesNOTSet = false;
    	if( app_name.equalsIgnoreCase("bsg") ) {
    		// Each view is null-checked, and a missing view contributes "".
    		enroller_id = et_create_acc_enroller_id != null ? et_create_acc_enroller_id.getText().toString() : "";
    		address = et_create_acc_address != null ? et_create_acc_address.getText().toString() : "";
    		state = et_create_acc_state != null ? et_create_acc_state.getText().toString() : "";
    		zip = et_create_acc_zip != null ? et_create_acc_zip.getText().toString() : "";
    		city = et_create_acc_city != null ? et_create_acc_city.getText().toString() : "";
			retail_url = et_create_acc_retail_url != null ? et_create_acc_retail_url.getText().toString() : "";
			enrollment_url = et_create_acc_enrollment_url != null ? et_create_acc_enrollment_url.getText().toString() : "";
			website_url = et_create_acc_website_url != null ? et_create_acc_website_url.getText().toString() : "";
    	} else if( app_name.equalsIgnoreCase("1vizn") ) {
			// No null checks are needed here: findViews always looks up these three fields for
			// this variant.
			retail_url = et_create_acc_retail_url.getText().toString();
			enrollment_url = et_create_acc_enrollment_url.getText().toString();
			website_url = et_create_acc_website_url.getText().toString();
    	}
    	
		if( bsgVariablesNOTSet )
		{
			makeAndShowDialog(getResources().getString(R.string.create_acc_error_message));
		}
		else if (firstname == null || firstname.isEmpty()
				|| lastname == null || lastname.isEmpty()
				|| email == null || email.isEmpty()
				|| username == null || username.isEmpty()
				|| password == null || password.isEmpty()
				|| (app_name.equalsIgnoreCase("strongbrook") && (residence == null || residence.isEmpty())))
		{
			makeAndShowDialog(getResources().getString(R.string.create_acc_error_message));
		}
		else if (app_name.equalsIgnoreCase("bsgOld") && (invitation_code == null || invitation_code.isEmpty()) && (enroller_id == null || enroller_id.isEmpty()))
		{
			makeAndShowDialog("Sorry! You\u2019ll need a valid invitation code from a current user or enter an enroller id.");
		}
		else if (app_name.equalsIgnoreCase("1vizn") && enrollType == 1 && (invitation_code == null || invitation_code.length() == 0))
		{
			makeAndShowDialog("Sorry! You\u2019ll need a valid app share code");
		}
		else if (!app_name.equalsIgnoreCase("bsg") && !app_name.equalsIgnoreCase("1vizn") && (invitation_code == null || invitation_code.isEmpty()))
		{
			makeAndShowDialog("Sorry! You\u2019ll need a valid invitation code from a current user.");
		}
		else if (CommonAPI.isValidEmail(email) == false)
		{
			makeAndShowDialog("You must use a valid email address.");
		}
		else if (app_name.equalsIgnoreCase("strongbrook") && password.contains("#"))
		{
			makeAndShowDialog("You cannot have a '#' in your password.");
		}
		else if (phone.length() < 10 && app_name.equalsIgnoreCase("strongbrook"))
		{
			makeAndShowDialog("Phone number needs to be at least 10 digits long.");
		}
		else
		{
			boolean allIsWell = true;

			// find() succeeds if any character is not an ASCII letter or digit. For example,
			// "bob_1" matches on the underscore, and "bob1" does not.
			Pattern p1 = Pattern.compile("[^a-zA-Z0-9]");
			boolean hasSpecialChar = p1.matcher(username).find();
					
			if( !app_name.equalsIgnoreCase("bsg") && !app_name.equalsIgnoreCase("1vizn")) {
				// The lookaheads require a lowercase letter, an uppercase letter and one of !@$&*.
				// Then a first character that is not '(', '#' or ')' must be followed by seven or
				// more characters. matches() needs the whole string, so "Abcdef!1" (eight
				// characters) passes and "Abcde!1" fails.
				Pattern p2 = Pattern.compile("((?=.*[a-z])(?=.*[A-Z])(?=.*[!@$&*])([^(#)]).{7,})");
				Matcher matcher = p2.matcher(password);
				allIsWell = matcher.matches();
			}

			if (!allIsWell)
			{
				makeAndShowDialog("Password has to be at least 8 characters long, contain 1 upper case and 1 lower case letter, and contain one of the following special characters: !@$&*");
			}
			else if( app_name.equalsIgnoreCase("strongbrook") && username.matches("-?\\d+(\\.\\d+)?"))
			{
				// Reached when the whole username is an optional minus, digits and an optional
				// decimal part, such as "1234" or "-12.5".
				makeAndShowDialog("Username cannot be all numbers");
			}
			else if (username.length() < 4)
			{
				// The check is length < 4, so "abc" is rejected and "abcd" passes.
				makeAndShowDialog("Username must be longer than 4 numbers");
			}
			else if (hasSpecialChar)
			{
				makeAndShowDialog("Username only contain the following characters: A-Z, a-z, 0-9");
			}
			else if( app_name.equalsIgnoreCase("bsg") )
			{
				// For this variant, distributors must pick a subscription first, and customers
				// with a code have it verified. Customers without a code also get the subscription
				// fragment, created with no arguments.
				if( subscriptionSuccessful )
				{
					createCustomer();
				}
				else if( enrollType == 2 )
				{
					// If creating a distributor account, must pick subscription type
			        fragmentSubscribe = new FragmentSubscribe();
			        // Only the distributor path passes createArgs(2) to the fragment.
			        fragmentSubscribe.setArguments(FragmentSubscribe.createArgs(2));
		        	FragmentTransaction transaction = getFragmentManager().beginTransaction();
		        	transaction.replace(R.id.flFragmentContainer, fragmentSubscribe, "FragmentSubscribe").commit();
				}
				else if ( invitation_code != null && invitation_code.length() > 0)
				{
					// response() calls createCustomer only when the server reports the code as
					// valid.
					checkShareCode();
				}
				else 
				{
			        fragmentSubscribe = new FragmentSubscribe();
		        	FragmentTransaction transaction = getFragmentManager().beginTransaction();
		        	transaction.replace(R.id.flFragmentContainer, fragmentSubscribe, "FragmentSubscribe").commit();
				}
			}
			else if ( app_name.equalsIgnoreCase("1vizn") )
			{
				// Distributors in this variant are created without a code check. Customers already
				// had to supply a share code during validation.
				if( enrollType == 2)
				{
		        	createCustomer();
				}
				else
				{
					checkShareCode();
				}
			}
			else
			{
				// All other variants run checkUsername, then checkSponser, then checkEmail, then
				// createCustomer, each step started from response().
				checkUsername();
			}
		}
	}

	/**
	 * The loading dialog shown here stays up through the whole chain. It ends only when
	 * makeAndShowDialog or onPause dismisses it.
	 */
	private void checkUsername()
	{
	    CommonAPI.showCustomLoadingDialog("Creating User", this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "checkUserName");
		params.put("username", username);
		// response() branches on the same action names, compared without regard to case, so
		// renaming an action here means changing it there too.
		WebService webService = new WebService(getResources().getString(R.string.base_url) + SERVICE_URL, "checkUserName.php", params, this);
		webService.execute();
	}

	private void checkShareCode()
	{
	    CommonAPI.showCustomLoadingDialog("Creating User", this);
        Log.i("jordan","Checking the shareCode: " + invitation_code);

		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "checkShareCode");
		params.put("code", invitation_code);
        WebService webService = new WebService(getResources().getString(R.string.base_url) + SERVICE_URL, "checkCode.php", params, this);
		webService.execute();
    }
	
	/**
	 * Sends the invitation code as sponsorID. No new loading dialog is shown, because this runs
	 * only from checkUsername's success.
	 */
	private void checkSponser()
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "checkSponser");
		params.put("sponsorID", invitation_code);

		WebService webService = new WebService(getResources().getString(R.string.base_url) + SERVICE_URL, "checkSponsor.php", params, this);
		webService.execute();
	}
	
	/**
	 * Runs only after the sponsor check succeeds. A failure means the email is already in use.
	 */
	private void checkEmail()
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "checkEmail");
		params.put("email", email);
		WebService webService = new WebService(getResources().getString(R.string.base_url) + SERVICE_URL, "checkEmail.php", params, this);
		webService.execute();
	}

	/**
	 * Builds the create request from the member fields set by createAccount. Some parameters are
	 * sent for every variant, and others depend on app_name and enrollType. response() handles the
	 * result under the "createCustomer" action.
	 */
	public void createCustomer()
	{
	    CommonAPI.showCustomLoadingDialog("Creating User", this);
	    
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "createCustomer");
		params.put("username", username);
		params.put("password", password);
		// The same "3" is passed as the version argument of getUser in accountCreationSuccessful.
		params.put("api_version", "3");

		if (app_name.equalsIgnoreCase("strongbrook"))
		{
			params.put("sponsorID", invitation_code);
			params.put("customerType", registerNumber);
		}
		// Sent for every variant, as "" when residence was not collected or not recognised.
		params.put("country", residence);
		params.put("firstname", firstname);
		params.put("lastname", lastname);
		params.put("emailAddress", email);
		params.put("phone", phone);

    	if( app_name.equalsIgnoreCase("bsg") ) {
			if( enrollType == 2 ) {
				params.put("customerType", "DIST");
				params.put("payload", "subscribed_via_google_play");
			} else {
				params.put("customerType", "CONS");
				// Customers who used a code send it as codeUsed; those without one send the
				// payload marker instead.
				if( invitation_code.length() > 0 )
					params.put("codeUsed", invitation_code);
				else
					params.put("payload", "subscribed_via_google_play");
				if( enroller_id.length() > 0 )
					params.put("enrollerID", enroller_id);
			}
    	} else if( app_name.equalsIgnoreCase("1vizn")) {
			if( enrollType == 2 ) {
				params.put("customerType", "DIST");
				params.put("ecommerce_url", retail_url);
				params.put("enroll_url", enrollment_url);
				params.put("personal_url", website_url);
			} else {
				params.put("customerType", "CONS");
				params.put("codeUsed", invitation_code);
			}
    	}
		
		WebService webService = new WebService(getResources().getString(R.string.base_url) + SERVICE_URL, "createCustomer.php", params, this);
		webService.execute();
	}

	/**
	 * Logs in with the username and password just registered. If the package lookup fails, the
	 * version string stays "".
	 */
	private void accountCreationSuccessful()
	{
		String versionNumber = "";
		try
		{
			versionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		ServerInterface si = mRestAdapter.create(ServerInterface.class);
        // Spaces are removed from the app name, so "My App" becomes "MyApp", and that value fills
        // both app parameters.
        String app = getResources().getString(R.string.app_name).replace(" ", ""); 
		si.getUser(username, password, "Android", app, app, InstallationIdentifier.id(BaseApplication.getAppContext()), Build.VERSION.RELEASE,
				versionNumber, "3", this);
	}

	/**
	 * The body must be a JSON object containing a "results" object. If parsing fails, the
	 * JSONException is only printed, and no dialog or next step follows.
	 */
	@Override
	public void response(String action, String response, String params)
	{
		try
		{
			JSONObject resultsObject = ((JSONObject) new JSONTokener(response).nextValue()).getJSONObject("results");
			// optString gives "" when status is absent, and that takes the failure branch of
			// whichever action matched.
			String status = resultsObject.optString("status");

	        Log.i("jordan","response: " + response);

			if (action.equalsIgnoreCase("checkUserName"))
			{
				if (status.equalsIgnoreCase("success"))
				{
					checkSponser();
				}
				else
				{
					String errorMessage = resultsObject.optString("errorMessage");
					// Falls back to a fixed message when the server sends no errorMessage.
					if (errorMessage == null || errorMessage.isEmpty())
					{
						errorMessage = "Error in checking availablity of username";
					}
					makeAndShowDialog(errorMessage);
				}
			}
			else if (action.equalsIgnoreCase("checkShareCode"))
			{
				if (status.equalsIgnoreCase("success"))
				{
	        		createCustomer();
				}
				else
				{
					String errorMessage = resultsObject.optString("errorMessage");
					if (errorMessage == null || errorMessage.isEmpty())
					{
						errorMessage = "Error in checking share code";
					}
					makeAndShowDialog(errorMessage);
				}
			}
			else if (action.equalsIgnoreCase("checkSponser"))
			{
				if (status.equalsIgnoreCase("success"))
				{
					checkEmail();
				}
				else
				{
					makeAndShowDialog("Sorry! You\u2019ll need a valid invitation code from a current user.");
				}
			}
			else if (action.equalsIgnoreCase("checkEmail"))
			{
				if (status.equalsIgnoreCase("success"))
				{
					createCustomer();
				}
				else
				{
					Log.i("morgan", "the result" + resultsObject);
					makeAndShowDialog("Sorry, this email is already in use");
				}
			}
			else if (action.equalsIgnoreCase("createCustomer"))
			{
				if (status.equalsIgnoreCase("success"))
				{
					accountCreationSuccessful();
				}
				else
				{
					// Shows the server's errorMessage as is; this is "" when the key is absent.
					makeAndShowDialog(resultsObject.optString("errorMessage"));
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The loading spinner is removed first, so every validation or server failure ends the busy
	 * state. The dialog is kept in alertDialog for onPause.
	 */
	private void makeAndShowDialog(String message)
	{
		CommonAPI.killCustomLoadingDialog();		

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(R.string.create_acc_error).setMessage(message).setNegativeButton(R.string.training_download_manager_error_okay, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});

		alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	/**
	 * The helper is obtained from OpenHelperManager on first use and reused after that.
	 */
	private DatabaseHelper getHelper()
	{
		if (databaseHelper == null)
		{
			databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return databaseHelper;
	}

	/**
	 * Any Retrofit error during the post-creation login shows the login error text and logs the
	 * exception.
	 */
	@Override
	public void failure(RetrofitError exception)
	{
		makeAndShowDialog(getResources().getString(R.string.login_error_description));
		Log.e("ActivityCreateAccount.java", "Exception from Retrofit: ", exception);
	}

	/**
	 * A user with an ID is saved locally. If a different user signed in last, cached content is
	 * cleared first. Then the IDs, login time and some variant-specific values are written to
	 * preferences, and UpdateActivity replaces this screen. A null user or null ID shows the
	 * invalid-credentials dialog.
	 */
	@Override
	public void success(User user, Response response)
	{
		Integer userID = null;
		if (user != null)
		{
			userID = user.getUserID();

			if (userID != null)
			{
				RuntimeExceptionDao<User, Integer> userDao = getHelper().getUserDao();
				// createIfNotExists leaves any existing row with the same ID as it is.
				userDao.createIfNotExists(user);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

				// -1 means no earlier user, so a first sign-in skips the clearing below.
				Integer lastUserId = prefs.getInt("LAST_USER_ID", -1);

				// clear cached content when a different user signs in
				if (lastUserId != -1 && !lastUserId.equals(userID))
				{
					// The presentations are read before the DELETE statements, because their IDs
					// are needed afterwards to reset each per-presentation preference key.
					RuntimeExceptionDao<FCPresentation, Integer> presentationsDao = getHelper().getPresentationDao();
					QueryBuilder<FCPresentation, Integer> queryBuilder = presentationsDao.queryBuilder();

					List<FCPresentation> presentationsList = null;
					try
					{
						presentationsList = queryBuilder.query();
					}
					catch (SQLException e)
					{
						e.printStackTrace();
					}

					// TODO: Consider using a dao method instead.
					userDao.executeRaw("DELETE FROM training");
					userDao.executeRaw("DELETE FROM cdtraining");
					userDao.executeRaw("DELETE FROM fcpresentation");
					userDao.executeRaw("DELETE FROM fccategory");
					userDao.executeRaw("DELETE FROM notification");
					userDao.executeRaw("DELETE FROM slide");

					for (FCPresentation presentation : presentationsList)
					{
						if (presentation != null)
						{
							SharedPreferences.Editor editor = prefs.edit();

							// For a presentation with ID 7, the key is "lastUpdateString_7", and
							// it is reset to "".
							String lastUpdate_presentationId = "lastUpdateString" + "_" + presentation.getPresentationID();
							editor.putString(lastUpdate_presentationId, "");
							editor.commit();
						}
					}
				}

				SharedPreferences.Editor editor = prefs.edit();

				editor.putInt("USER_ID", userID);
				// LAST_USER_ID is updated as well, so the next sign-in compares against this user.
				editor.putInt("LAST_USER_ID", userID);
				if (app_name.equalsIgnoreCase("Rain"))
				{
					editor.putString("USER_NAME", username);
					editor.putString("PASSWORD", password);
				}

		    	if( app_name.equalsIgnoreCase("bsg") ) {
		    		// A user whose primary group ID is 2 shares their own username as the key;
		    		// anyone else stores the invitation code they used.
		    		if( user.getPrimaryGroupID() == 2 )
		    			editor.putString("kShareKey", username);
		    		else
		    			editor.putString("kShareKey", invitation_code);
		    	}
		    	
				// Stored as milliseconds since the epoch.
				editor.putLong("LAST_LOGIN_DATE", (new Date()).getTime());

				editor.commit();

				Intent myintent = new Intent(this, UpdateActivity.class);
				myintent.putExtra("login_completed", "login_completed");
				
				if( app_name.equalsIgnoreCase("strongbrook") )
				{
					PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("show_new_user_message", true).commit();
				}
				
				startActivity(myintent);
				// finish() removes this screen, so Back from UpdateActivity does not return to the
				// form.
				finish();
			}
		}

		// userID is still null here when the user was null or had no ID. A valid user has already
		// started UpdateActivity above.
		if (userID == null)
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.login_error_invalid_up_title).setMessage(R.string.login_error_invalid_up_description)
					.setNegativeButton(R.string.login_error_invalid_up_okay, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}

	/**
	 * Shows items as a single-choice list and writes the chosen string into textView. For one
	 * variant, the choice also switches which register-text view is visible. The dialog is stored
	 * in alertDialog so onPause can dismiss it.
	 */
	public void showChoiceDialog(String title, final List<String> items, final TextView textView)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] itemArray = new String[items.size()];

		itemArray = items.toArray(itemArray);

		builder.setItems(itemArray, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String choice = items.get(which);
				textView.setText(choice);
				
				if (app_name.equalsIgnoreCase("strongbrook"))
				{
					if (choice.equalsIgnoreCase("United States"))
					{
						// United States shows the US-specific register text; any other country
						// shows the general one.
						tv_create_acc_also_register.setVisibility(View.INVISIBLE);
						tv_create_acc_also_register_us.setVisibility(View.VISIBLE);
					}
					else
					{
						tv_create_acc_also_register.setVisibility(View.VISIBLE);
						tv_create_acc_also_register_us.setVisibility(View.INVISIBLE);
					}
					// The register row, with its checkbox, stays hidden until a country has been
					// picked once.
					if (rl_create_acc_also_register.getVisibility() == View.GONE)
					{
						rl_create_acc_also_register.setVisibility(View.VISIBLE);
					}

				}
				dialog.dismiss();
			}
		});

		builder.setTitle(title);

		alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Matches without regard to case, so "canada" returns "CA". Any unlisted or empty name returns
	 * "".
	 */
	private String getCountryCode(String country) 
	{
		return country.equalsIgnoreCase("United States") ? "US" :
			   (country.equalsIgnoreCase("Australia") ? "AU" :
			   (country.equalsIgnoreCase("Canada") ? "CA" :
			   (country.equalsIgnoreCase("Malaysia") ? "MY" :
			   (country.equalsIgnoreCase("New Zealand") ? "NZ" :
			   (country.equalsIgnoreCase("Philippines") ? "PH" :
			   (country.equalsIgnoreCase("Singapore") ? "SG" :
			   (country.equalsIgnoreCase("United Kingdom") ? "GB" : "")))))));			
	}
}
