/*
 * Lets the user set up the outgoing mail account used for drip emails, and obtain a Google OAuth
 * token through AccountManager. Preset buttons open a form filled with an SMTP host and port.
 * Saving stores the four fields in SecurePreferences and sends a test email whose callbacks either
 * report success or blank the stored settings. A separate panel edits a stored signature. The
 * token flow goes from the account picker result to storing auth_user, invalidating the old token
 * and requesting a new one; if a consent intent comes back, it is launched, and its result
 * triggers the request again.
 */
package com.torbelor.presentation;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.utils.CommonAPI;
import com.torbelor.utils.SecurePreferences;
import com.torbelor.utils.SendEmail;

public class ActivityDripEmailSetup extends BaseActivity implements View.OnClickListener {

	private ImageButton ibDripEmailSetupOption1, ibDripEmailSetupOption2, ibDripEmailSetupOption3, ibDripEmailSetupOption4,
			ibDripEmailSetupOption5;

	private Button bDripEmailSetupOption6, bDripEmailSetupOption7;

	private TextView tvDripEmailSetupTitle, tvDripEmailSetupInstructions, tvDripEmailSetupInstructions2,
			tvDripEmailSetupSaveAccount, tvDripEmailSetupAddSignature,tvDripEmailSetupSignatureClose, tvDripEmailSetupSignatureSave;

	private EditText etDripEmailSetupEmailAddress, etDripEmailSetupPassword, etDripEmailSetupOutgoingHostName,
			etDripEmailSetupPortNumber, etDripEmailSetupSignature;

	private RelativeLayout rlDripEmailSetupSignature;

	private LinearLayout llDripEmailSetupOptionForm;
	
	private ProgressDialog pd;
	
	/**
	 * Set once in setViews; decides whether back closes the overlays first or leaves at once.
	 */
	private boolean isTablet;
	
	/**
	 * Only dismissed and cleared in onPause; the help dialog is passed to CommonAPI, which may
	 * track its own dialog.
	 */
	private AlertDialog alertDialog;
	
	private AccountManager accountManager;
	
	/**
	 * Prefixed with "oauth2:" in requestToken to form the auth token type.
	 */
	private final String SCOPE = "https://www.googleapis.com/auth/userinfo.email";

    /**
     * Request codes that onActivityResult uses to tell the account picker result from the consent
     * screen result.
     */
    private static final int ACCOUNT_CODE = 1601;
    
    private static final int AUTHORIZATION_CODE = 1993;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drip_email_setup);
		findViews();
		setViews();
	}

	@Override
	public void onPause() {
		// Dismisses both this activity's dialog and the one CommonAPI tracks before the activity
		// pauses, so none stays attached to a window that is no longer in front.
		if(alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		CommonAPI.killAlertDialog();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		CCUsageStatsManager.setContext(getBaseContext());
		CCUsageStatsManager.logUsagePageView(CCUsageStatsManager.UsageStatPageKey.US_DripAccountSetupPage);
	}

	@Override
	public void onBackPressed() {
		// On tablets back leaves directly. On phones it first hides the open account form, then
		// the signature panel, and leaves only when neither is visible: one press per layer.
		if(isTablet) {
			super.onBackPressed();
		} else {
	        if(llDripEmailSetupOptionForm.getVisibility() == View.VISIBLE) {
	        	llDripEmailSetupOptionForm.setVisibility(View.GONE);
            } else if(rlDripEmailSetupSignature.getVisibility() == View.VISIBLE){
            	rlDripEmailSetupSignature.setVisibility(View.GONE);
            }else {
            	super.onBackPressed();
            }
		}
	}

	private void findViews() {
		ibDripEmailSetupOption1 = (ImageButton) findViewById(R.id.ibDripEmailSetupOption1);
		ibDripEmailSetupOption2 = (ImageButton) findViewById(R.id.ibDripEmailSetupOption2);
		ibDripEmailSetupOption3 = (ImageButton) findViewById(R.id.ibDripEmailSetupOption3);
		ibDripEmailSetupOption4 = (ImageButton) findViewById(R.id.ibDripEmailSetupOption4);
		ibDripEmailSetupOption5 = (ImageButton) findViewById(R.id.ibDripEmailSetupOption5);
		bDripEmailSetupOption6 = (Button) findViewById(R.id.bDripEmailSetupOption6);
		bDripEmailSetupOption7 = (Button) findViewById(R.id.bDripEmailSetupOption7);

		tvDripEmailSetupTitle = (TextView) findViewById(R.id.tvDripEmailSetupTitle);
		tvDripEmailSetupInstructions = (TextView) findViewById(R.id.tvDripEmailSetupInstructions);
		tvDripEmailSetupInstructions2 = (TextView) findViewById(R.id.tvDripEmailSetupInstructions2);
		tvDripEmailSetupSaveAccount = (TextView) findViewById(R.id.tvDripEmailSetupSaveAccount);
		tvDripEmailSetupAddSignature = (TextView) findViewById(R.id.tvDripEmailSetupAddSignature);
		tvDripEmailSetupSignatureClose = (TextView) findViewById(R.id.tvDripEmailSetupSignatureClose);
		tvDripEmailSetupSignatureSave = (TextView) findViewById(R.id.tvDripEmailSetupSignatureSave);

		etDripEmailSetupEmailAddress = (EditText) findViewById(R.id.etDripEmailSetupEmailAddress);
		etDripEmailSetupPassword = (EditText) findViewById(R.id.etDripEmailSetupPassword);
		etDripEmailSetupOutgoingHostName = (EditText) findViewById(R.id.etDripEmailSetupOutgoingHostName);
		etDripEmailSetupPortNumber = (EditText) findViewById(R.id.etDripEmailSetupPortNumber);
		etDripEmailSetupSignature = (EditText) findViewById(R.id.etDripEmailSetupSignature);

		rlDripEmailSetupSignature = (RelativeLayout) findViewById(R.id.rlDripEmailSetupSignature);

		llDripEmailSetupOptionForm = (LinearLayout) findViewById(R.id.llDripEmailSetupOptionForm);

	}

	private void setViews() {
		hideHelpButton();
		isTablet = CommonAPI.isTablet(this);
		// This activity is the single listener for every clickable view; onClick tells them apart
		// by comparing view identity.
		ibDripEmailSetupOption1.setOnClickListener(this);
		ibDripEmailSetupOption2.setOnClickListener(this);
		ibDripEmailSetupOption3.setOnClickListener(this);
		ibDripEmailSetupOption4.setOnClickListener(this);
		ibDripEmailSetupOption5.setOnClickListener(this);
		bDripEmailSetupOption6.setOnClickListener(this);
		bDripEmailSetupOption7.setOnClickListener(this);
		tvDripEmailSetupInstructions.setOnClickListener(this);
		tvDripEmailSetupInstructions2.setOnClickListener(this);
		tvDripEmailSetupSaveAccount.setOnClickListener(this);
		tvDripEmailSetupAddSignature.setOnClickListener(this);
		tvDripEmailSetupSignatureClose.setOnClickListener(this);
		tvDripEmailSetupSignatureSave.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// The store is opened and the saved address and password are read on every click, although
		// only the edit branch uses them.
		final SecurePreferences preferences = new SecurePreferences(this, "my-preferences", "YOUR_SECURE_PREFERENCES_KEY", true);
		String email = preferences.getString("emailAddress");
		final String pass = preferences.getString("emailPassword");

		if (v == ibDripEmailSetupOption1) {

			// Each preset opens the form with empty credentials and a known SMTP host and port;
			// the "other" button below leaves host and port blank too.
			setupEmailOptionForm("Setup iCloud Account", "", "", "smtp.mail.me.com", "587");
			
		} else if (v == ibDripEmailSetupOption2) {

			setupEmailOptionForm("Setup Google Account", "", "", "smtp.gmail.com", "465");
			
		} else if (v == ibDripEmailSetupOption3) {

			setupEmailOptionForm("Setup Yahoo Account", "", "", "smtp.mail.yahoo.com", "465");
			
		} else if (v == ibDripEmailSetupOption4) {

			setupEmailOptionForm("Setup AOL Account", "", "", "smtp.aol.com", "587");
			
		} else if (v == ibDripEmailSetupOption5) {

			setupEmailOptionForm("Setup Outlook Account", "", "", "smtp-mail.outlook.com", "587");
			
		} else if (v == bDripEmailSetupOption6) {

			setupEmailOptionForm("Setup Other Account", "", "", "", "");
		} else if (v == bDripEmailSetupOption7) {
			
			String host = preferences.getString("hostname");
			String port = preferences.getString("port");
			
			// Reloads all four saved values so the user edits the current settings rather than a
			// preset.
			setupEmailOptionForm("Edit Existing Account", email, pass, host, port);
			
		} else if (v == tvDripEmailSetupInstructions || v == tvDripEmailSetupInstructions2) {
			CommonAPI.makeAndShowAlertDialog(alertDialog, this, "Help", getString(R.string.drip_campaign_email_setup_instructions), "Ok");
			
		} else if (v == tvDripEmailSetupSaveAccount) {
			// Saving goes ahead only when all four fields are non-empty; if any is blank the click
			// does nothing and shows no message.
			if ((etDripEmailSetupEmailAddress.getText().toString().length() > 0) && (etDripEmailSetupPassword.getText().toString().length() > 0) && (etDripEmailSetupOutgoingHostName.getText().toString().length() > 0) && (etDripEmailSetupPortNumber.getText().toString().length() > 0)) {
				
				// Values are written before the test runs. If the test fails, failedRunnable
				// blanks them, so a failed test leaves empty settings rather than the earlier
				// ones.
				preferences.put("emailAddress", etDripEmailSetupEmailAddress.getText().toString());
				preferences.put("emailPassword", etDripEmailSetupPassword.getText().toString());
				preferences.put("hostname", etDripEmailSetupOutgoingHostName.getText().toString());
				preferences.put("port", etDripEmailSetupPortNumber.getText().toString());
				final Runnable successRunnable = new Runnable()
				{
					public void run()
					{
						pd.dismiss();
						// On success the settings stay stored, and the message names the address
						// the test went to.
						CommonAPI.makeAndShowAlertDialogWithRunnable(ActivityDripEmailSetup.this, "Saved",	"A test email was sent to " + etDripEmailSetupEmailAddress.getText().toString() + ".  Please verify that you recieved this email.  If not please verify your account settings", "Ok", "", null);
						
					}
				};
				
				final Runnable failedRunnable = new Runnable()
				{
					public void run()
					{
						pd.dismiss();
						// Clears all four keys, including any account saved before this attempt.
						preferences.put("emailAddress", "");
						preferences.put("emailPassword", "");
						preferences.put("hostname", "");
						preferences.put("port", "");
					}
				};
				Log.i("devtag", "show dialog");
				// Both callbacks dismiss pd, so it must be assigned before sendTheEmail starts;
				// the last argument makes the dialog cancelable.
				pd = ProgressDialog.show(ActivityDripEmailSetup.this, "Working..", "Testing Email", true, true);
				SendEmail toSend = new SendEmail(ActivityDripEmailSetup.this);
			// The test message goes to the entered address itself, using subject and body from
			// string resources.
			toSend.sendTheEmail(etDripEmailSetupEmailAddress.getText().toString(), getResources().getString(R.string.test_email_subject), getResources().getString(R.string.test_email_body), 0, null, false, true, null, true, successRunnable, failedRunnable);
			}
		} else if (v == tvDripEmailSetupAddSignature) {
			rlDripEmailSetupSignature.setVisibility(View.VISIBLE);

			// The panel opens showing the stored signature. Save writes the editor text back and
			// hides the panel, while close hides it without writing.
			String signature = preferences.getString("signature");
			etDripEmailSetupSignature.setText(signature);
			
		} else if (v == tvDripEmailSetupSignatureClose) {
			rlDripEmailSetupSignature.setVisibility(View.GONE);

		} else if (v == tvDripEmailSetupSignatureSave) {
			rlDripEmailSetupSignature.setVisibility(View.GONE);

			preferences.put("signature", etDripEmailSetupSignature.getText().toString());

		}
	}

	/**
	 * Shows the form and overwrites all four fields, so anything typed under a previous option is
	 * discarded.
	 */
	private void setupEmailOptionForm(String setupTitle, String emailAddress, String password, String outgoingHostName, String portnumber) {
		llDripEmailSetupOptionForm.setVisibility(View.VISIBLE);
		tvDripEmailSetupTitle.setText(setupTitle);
		etDripEmailSetupEmailAddress.setText(emailAddress);
		etDripEmailSetupPassword.setText(password);
		etDripEmailSetupOutgoingHostName.setText(outgoingHostName);
		etDripEmailSetupPortNumber.setText(portnumber);

	}
	
	
	private void chooseAccount() {
		Log.i("devtag", "chooseAccount()");
	    // The picker lists only accounts of type "com.google"; the chosen name comes back to
	    // onActivityResult under ACCOUNT_CODE.
	    Intent intent = AccountManager.newChooseAccountIntent(null, null,
	      new String[]{"com.google"}, false, null,
	      null, null, null);
	    startActivityForResult(intent, ACCOUNT_CODE);
	  }
	
	  /**
	   * Finds the Google account whose name equals the stored auth_user, stopping at the first
	   * match. It then asks for a token asynchronously, and OnTokenAcquired handles the reply.
	   */
	  private void requestToken() {
		  Log.i("devtag", "requestToken()");
		  Account userAccount = null;
		  SecurePreferences preferences = new SecurePreferences(this, "my-preferences", "YOUR_SECURE_PREFERENCES_KEY", true);
		  String user = preferences.getString("auth_user");
		   
		  
		  for (Account account : accountManager.getAccountsByType("com.google")) {
			  if (account.name.equals(user)) {
				  userAccount = account;
				  break;
			  }
		  }
		  accountManager.getAuthToken(userAccount, "oauth2:"+SCOPE, null,
				  this, new OnTokenAcquired(), null);
			
		    
	  }
	  
	  /**
	   * Makes AccountManager drop the token last stored under auth_token, then blanks the stored
	   * copy, so the next request cannot be served that cached token.
	   */
	  private void invalidateToken() {
		  Log.i("devtag", "invalidateToken()");
		  SecurePreferences preferences = new SecurePreferences(this, "my-preferences", "YOUR_SECURE_PREFERENCES_KEY", true);
			
		  AccountManager accountManager = AccountManager.get(this);
		  accountManager.invalidateAuthToken("com.google",
				  preferences.getString("auth_token"));
		  
		  preferences.put("auth_token", "");
		  
		}
	  
	  @Override
	  public void onActivityResult(int requestCode, int resultCode,
	      Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    Log.i("devtag", "onActivityResult()");
	    
	    // Only successful results are handled; cancelling the picker or the consent screen changes
	    // nothing.
	    if (resultCode == RESULT_OK) {
	      if (requestCode == AUTHORIZATION_CODE) {
	        requestToken();
	      } else if (requestCode == ACCOUNT_CODE) {
	        // The order matters: auth_user must be stored before requestToken reads it, and the
	        // old token is invalidated before a new one is requested.
	        String accountName = data
	            .getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
	        SecurePreferences preferences = new SecurePreferences(this, "my-preferences", "YOUR_SECURE_PREFERENCES_KEY", true);
	        preferences.put("auth_user", accountName);
	        invalidateToken();
	        requestToken();
	      }
	    }
	  }
	  
	  /**
	   * If the reply carries KEY_INTENT, the user still has to grant access, so that screen is
	   * launched under AUTHORIZATION_CODE and its OK result calls requestToken again. Otherwise
	   * the returned token is stored under auth_token.
	   */
	  private class OnTokenAcquired implements AccountManagerCallback<Bundle> {
		  
		  @Override
		  public void run(AccountManagerFuture<Bundle> result) {
			  Log.i("devtag", "OnTokenAcquired()");
			  try {
				  Bundle bundle = result.getResult();
				  Intent launch = (Intent) bundle.get(AccountManager.KEY_INTENT);
				  if (launch != null) {
					  startActivityForResult(launch, AUTHORIZATION_CODE);
				  } else {
					  String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
					  SecurePreferences preferences = new SecurePreferences(ActivityDripEmailSetup.this, "my-preferences", "YOUR_SECURE_PREFERENCES_KEY", true);
					  preferences.put("auth_token", token);
					}
				} catch (Exception e) {
					// Any failure from getResult, including cancellation, is rethrown unchecked
					// from the callback.
					throw new RuntimeException(e);
				}
			}
		}
	  
	
	
}
