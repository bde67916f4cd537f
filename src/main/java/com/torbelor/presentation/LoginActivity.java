/*
 * Signs a user in against the server and routes them onward. onCreate skips login when a saved ID
 * and a local account outside group 3 exist. For three app_name values it signs in automatically
 * with built-in credentials. Otherwise it shows a form whose button calls performLogin.
 * performLogin makes an asynchronous Retrofit getUser call with this activity as the callback.
 * success then either opens a subscription fragment or stores the user, clears cached content on a
 * user switch, saves preferences and moves on. updateSubscription re-clicks the login button so
 * the flow repeats after a purchase.
 */
package com.torbelor.presentation;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.flurry.android.FlurryAgent;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.DataManager;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.FCPresentation;
import com.torbelor.model.User;
import com.torbelor.model.UserHandler;
import com.torbelor.utils.CommonAPI;
import com.torbelor.utils.InstallationIdentifier;
import com.torbelor.utils.UserDeserializer;
import com.torbelor.webservice.ServerInterface;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;

public class LoginActivity extends BaseActivity implements Callback<User>{

    /**
     * Preference key for the epoch-millisecond time of the last successful login, written in
     * success.
     */
    public static final String LAST_LOGIN_DATE = "LAST_LOGIN_DATE";
    /**
     * Preference key for the previous user's ID. Unlike USER_ID, it is not removed in onCreate, so
     * success can compare it with the new ID to detect a user switch.
     */
    public static final String LAST_USER_ID = "LAST_USER_ID";
    public static final String USER_ID = "USER_ID";
    /**
     * Prefix for per-presentation preference keys. success appends "_" and the presentation ID, so
     * ID 7 gives "lastUpdateString_7", and blanks these keys on a user switch.
     */
    public final String FLIP_CHART_LAST_UPDATE = "lastUpdateString";
    /**
     * Created lazily by getHelper and released in onDestroy only if it was created.
     */
    private DatabaseHelper databaseHelper = null;
    /**
     * Saved user ID read in onCreate; -1 means no ID is stored.
     */
    Integer userID;
    /**
     * Built in onCreate only on the path that does not skip login, and performLogin dereferences
     * it, so login can only be attempted after that point.
     */
    private RestAdapter mRestAdapter = null;
    /**
     * Credentials sent by performLogin, taken from the form or set to built-in values on the
     * auto-login paths.
     */
    String username;
    String password;   

    /**
     * Set by updateSubscription. It makes success bypass the purchase check and store the user as
     * subscribed.
     */
    boolean subscribedSuccessfully = false;
    
    private FragmentSubscribe fragmentSubscribe; 
    DataManager dataManager;
    /**
     * Local user loaded once from the database in success, or replaced by the server user when the
     * subscription screen is shown. Its payload and receipt fields take part in the purchase
     * check.
     */
    User mUser;
    /**
     * Assigned only when the login form is shown. updateSubscription clicks it programmatically to
     * repeat the login.
     */
    Button btn;
    /**
     * Receives push-registration broadcasts after registerReceivers is called and passes each one
     * to checkMessage.
     */
    RegisterBroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() 
	{
		
		@Override
		public void onRegisterActionReceive(Context context, Intent intent) 
		{
			checkMessage(intent);
		}
	};

    /**
     * Called when the activity is first created.
     */
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        dataManager = new DataManager(this);
        String flurryId;
		// mIsPhone is inherited from BaseActivity and selects which analytics key starts the
		// session. onDestroy ends that session.
		if (mIsPhone){
			flurryId = getResources().getString(R.string.flurry_id_phone);
		}
		else{
			flurryId = getResources().getString(R.string.flurry_id);
		}
		FlurryAgent.onStartSession(this, flurryId);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        CommonAPI.loadLocale(getBaseContext());
        CCUsageStatsManager.setContext(getBaseContext());
		CCUsageStatsManager.logUsagePageView(CCUsageStatsManager.UsageStatPageKey.US_LoginPage);
        //Check if there is a logged user
		userID = prefs.getInt(LoginActivity.USER_ID, -1);
		boolean good = true;
        // A stored ID plus a local account whose primary group is not 3 goes straight to the next
        // screen and skips the rest of onCreate.
        if (userID != -1){
        	User user = dataManager.userAccount();
        	if( user != null && user.getPrimaryGroupID() != 3){ //normal user
        		//Go directly to update Update activity
        		good = false;
        		startUpdateActivity();
        	}
        }
        if (good){
        	User user = dataManager.userAccount();
        	// Unless the local account is in group 3, the saved user ID is removed and the
        	// update-check timestamp is reset to 0.
        	if (user == null || user.getPrimaryGroupID() != 3) {
        		SharedPreferences.Editor editor = prefs.edit();
        		editor.remove(LoginActivity.USER_ID);
        		editor.putLong("LAST_TIME_UPDATE_CHECK_SERVICE_HAPPENED", 0L).apply();
        		editor.commit();
        	}

        	// Gson decodes User with UserDeserializer and uses LONG-style dates. success still
        	// re-reads the raw body to get the status field.
        	mRestAdapter = new RestAdapter.Builder()
			.setServer(getString(R.string.base_url))
			.setDebug(true)
			.setConverter(new GsonConverter(new GsonBuilder()
					.registerTypeAdapter(User.class, new UserDeserializer())
					.setDateFormat(java.text.DateFormat.LONG).create()))
					.build();
        	//Check if is coming from a distribution...especial login

			int distLogin = 0;
        	// The DIST_LOGIN extra defaults to 0. Any nonzero value forces the login form, even
        	// for the app names that normally sign in automatically.
        	if (getIntent().getExtras() != null){
				distLogin = getIntent().getExtras().getInt("DIST_LOGIN", 0);
			}
			// For these three app_name values with no DIST_LOGIN, the form is never shown. Fixed
			// credentials are used at once, so btn stays null on this path.
			if(distLogin==0 & getString(R.string.app_name).equalsIgnoreCase("1vizn")){
        		username = "customer";
    			password = "1234";
    			performLogin();
        	} 
        	else if(distLogin==0 & getString(R.string.app_name).equalsIgnoreCase("bsg")){
        		username = "customer";
    			password = "1234";
    			performLogin();
        	}
        	else if(distLogin==0 & getString(R.string.app_name).equalsIgnoreCase("rain")){
        		username = "customer";
    			password = "1234";
    			performLogin();
        	}else{
				// Every other case shows the login form, with the soft keyboard initially hidden.
				setContentView(R.layout.activity_login);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                final EditText usernameET = (EditText) findViewById(R.id.username);
                final EditText passwordET = (EditText) findViewById(R.id.password);

                //Create account link while loging in
                if(getString(R.string.app_name).equalsIgnoreCase("strongbrook")){
                	TextView tv_create_account = (TextView) findViewById(R.id.tv_create_account);
                    TextView tv_forgot_usernmae_password = (TextView) findViewById(R.id.tv_forgot_usernmae_password);
                    TextView tv_terms_policy = (TextView) findViewById(R.id.tv_terms_policy);
                	
                	tv_create_account.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(LoginActivity.this, ActivityCreateAccount.class);
							intent.putExtra("ENROLL_TYPE", 1);
							startActivity(intent);
						}
					});

                	tv_forgot_usernmae_password.setMovementMethod(LinkMovementMethod.getInstance());
                    tv_terms_policy.setMovementMethod(LinkMovementMethod.getInstance());
				}
                if(getString(R.string.app_name).equalsIgnoreCase("bsg")){
                	TextView tv_forgot_usernmae_password = (TextView) findViewById(R.id.tv_forgot_usernmae_password);
                     
                	tv_forgot_usernmae_password.setMovementMethod(LinkMovementMethod.getInstance());
				}
                
                if(getResources().getString(R.string.app_name).equalsIgnoreCase("bsg")){
                   		// NoSuchFieldError is what the runtime throws if the generated R.id field
                   		// is absent; here it is only logged.
                   		try{
                   			TextView tv_create_account_2 = (TextView) findViewById(R.id.tv_create_account_2);
                       		tv_create_account_2.setOnClickListener(new View.OnClickListener() {
    						
    						@Override
    						public void onClick(View v) {
    							Intent intent = new Intent(LoginActivity.this, ActivityCreateAccount.class);
    							intent.putExtra("ENROLL_TYPE", 2);
    							startActivity(intent);
    						}
    					});
                    
                   		}catch(NoSuchFieldError e){  
                   			Log.e("LoginActivity", e.getMessage());
                   			e.printStackTrace();
                   		}
				}
                
                usernameET.setText("");
                passwordET.setText("");
                try {
                	btn = (Button) findViewById(R.id.button);
                    btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Display a loading small window
                        	CommonAPI.showCustomLoadingDialog("Logging In", LoginActivity.this);
                            username = usernameET.getText().toString();
                            password = passwordET.getText().toString();
                            performLogin();
                        }
                    });
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                // cancel login button
                try {
                	TextView cancelButton = (TextView) findViewById(R.id.cancelButton);
                    // The cancel control is optional in the layout; when present, it behaves like
                    // the back key.
                    if(cancelButton != null){
                    	cancelButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            
                        	onBackPressed();
                        }
                    });
                	}
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
			}
        }
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go first to the shared in-app billing helper in CommonAPI. If no helper exists,
		// the result is dropped without calling the superclass.
		if (CommonAPI.mHelper == null) return;

	    // Pass on the activity result to the helper for handling
	    if (!CommonAPI.mHelper.handleActivityResult(requestCode, resultCode, data)) {
	        // not handled, so handle it ourselves (here's where you'd
	        // perform any handling of activity results not related to in-app
	        // billing...
	        super.onActivityResult(requestCode, resultCode, data);
	    }

	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        FlurryAgent.onEndSession(this);
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

	@Override
	public void onPause()
	{
		super.onPause();

		// Dismisses the loading dialog so it does not outlive the visible activity.
		CommonAPI.killCustomLoadingDialog();
	}
	
    /**
     * Lazily obtains the ORMLite helper and reuses the same instance until onDestroy releases it.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    public void onBackPressed() {
    	User user = dataManager.userAccount();
        
    	// For the three auto-login app names, back does not leave the screen. It stores the
    	// current time as the last update check when the local user is in group 3, then signs in
    	// again with the built-in credentials.
    	if(getString(R.string.app_name).equalsIgnoreCase("1vizn")){
        	if( user != null && user.getPrimaryGroupID() == 3){
        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        		SharedPreferences.Editor editor = prefs.edit();
        		editor.putLong("LAST_TIME_UPDATE_CHECK_SERVICE_HAPPENED", Calendar.getInstance().getTimeInMillis()).apply();
        		editor.commit();
        	}
        	username = "customer";
            password = "1234";
			performLogin();
        }else if(getString(R.string.app_name).equalsIgnoreCase("bsg")){
        	if( user != null && user.getPrimaryGroupID() == 3){
        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        		SharedPreferences.Editor editor = prefs.edit();
        		editor.putLong("LAST_TIME_UPDATE_CHECK_SERVICE_HAPPENED", Calendar.getInstance().getTimeInMillis()).apply();
        		editor.commit();
        	}
        	username = "customer";
            password = "1234";
			performLogin();
        }else if(getString(R.string.app_name).equalsIgnoreCase("rain")){
        	if( user != null && user.getPrimaryGroupID() == 3){
        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        		SharedPreferences.Editor editor = prefs.edit();
        		editor.putLong("LAST_TIME_UPDATE_CHECK_SERVICE_HAPPENED", Calendar.getInstance().getTimeInMillis()).apply();
        		editor.commit();
        	}
        	username = "customer";
            password = "1234";
			performLogin();
        }else{
        	// Otherwise, back goes to the device home screen. The exception is a phone showing the
        	// subscription fragment, where back only removes that fragment.
        	if(CommonAPI.isTablet(this) || fragmentSubscribe == null){
		    	Intent intent = new Intent(Intent.ACTION_MAIN);
		    	intent.addCategory(Intent.CATEGORY_HOME);
		    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(intent);
            }else{
            	getFragmentManager().beginTransaction().remove(fragmentSubscribe).commit();
            	fragmentSubscribe = null;
            }
        }
    }


    @Override
    public void failure(RetrofitError exception) {
    
    	CommonAPI.killCustomLoadingDialog();
    	String errorMessage;
        // A present response means the server answered, which is reported as wrong credentials. No
        // response, such as a network failure, gives the generic login error text.
        if (exception.getResponse() != null) {

            errorMessage = "Wrong Username or Password";
        } else {
            errorMessage = getString(R.string.login_error_description);
        }
        
        showLoginNetworkErrorAlert(this, errorMessage);

        Log.e(getClass().getSimpleName(), "Exception from Retrofit: ", exception);
    }

    /**
     * Static so that other screens can reuse the alert. Any exception from show is printed instead
     * of being propagated.
     */
    public static void showLoginNetworkErrorAlert(Context context, String errorMessage) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder
                .setTitle(R.string.login_error_title)
                .setMessage(errorMessage)
                .setNegativeButton(R.string.login_error_okay,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        try{
        	alertDialog.show();
        }catch(Exception e){
        	e.printStackTrace();
        }

    }


    @Override
    public void success(User user, Response response) 
    {
    	// This local variable shadows the field. If it is still null after the block, the server
    	// gave no user ID, which triggers the invalid-credentials alert at the end.
    	Integer userID = null;
		if (user != null && user.getUserID() != null){
			userID = user.getUserID();
    		String decoded_response = "";
            JSONObject response_json = null;
            String user_status = "";
             // The raw body is decoded as UTF-8 JSON to read results.status. Any decode or parse
             // failure leaves the status empty, so the purchase screen is not shown.
             TypedByteArray typedBytes = (TypedByteArray)response.getBody();
            //get the bytes from the typed
            byte[] bytes = typedBytes.getBytes();

            try {
                decoded_response = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            try {
                response_json = new JSONObject(decoded_response);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (response_json != null) {
                try {
                    JSONObject results = response_json.getJSONObject("results");
                    user_status = results.optString("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            RuntimeExceptionDao<User, Integer> userDao = getHelper().getUserDao(); 
            if (mUser == null)
            	mUser = userDao.queryForId(userID);
			// The subscription screen appears only if the status contains "need_to_purchase", no
			// subscription just completed, and neither the server user nor the stored user has a
			// payload or receipt. For example, a stored user with a receipt bypasses it even when
			// the server asks for a purchase. Group 2 gets enroll type 2; every other group gets
			// type 1.
			if (user_status.contains("need_to_purchase") && (user.getPayload() == null || user.getPayload().isEmpty()) && (user.getReceiptData() == null || user.getReceiptData().isEmpty()) && !subscribedSuccessfully && (mUser == null || (mUser != null && (mUser.getPayload() == null || mUser.getPayload().isEmpty()) && (mUser.getReceiptData() == null || mUser.getReceiptData().isEmpty())))){
				mUser = user;
				if(user.getPrimaryGroupID() == 2){
					showSubscription(2);
				}else{
					showSubscription(1);
				}
					
			}else{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// After a subscription, the user is stored with a marker payload and sync status
				// 1, its ID is saved, and UserHandler uploads the records.
				if (subscribedSuccessfully){
					user.setPayload("subscribed_via_googleplay");
					user.setSyncStatus(1);
					userDao.createOrUpdate(user);
					
					 SharedPreferences.Editor editor = prefs.edit();
		                editor.putInt(LoginActivity.USER_ID,userID);
		                editor.commit();
		                
					UserHandler uHandler = new UserHandler();
					uHandler.uploadRecords(this);
				}else{
					String appName = getString(R.string.app_name);
					if(appName.equalsIgnoreCase("BSG") || appName.equalsIgnoreCase("1vizn")){
						// For these two app names, a group 3 user is only inserted when absent, so
						// an existing local record is kept; other users overwrite the stored row.
						if(user.getPrimaryGroupID() == 3){
				    		//Adviser: keep an already stored local record
				    		userDao.createIfNotExists(user);
				    	}else{
				    		//No Adviser
				    		userDao.createOrUpdate(user);
				    	}
					}else{
						userDao.createOrUpdate(user);
					}
				}
				Integer lastUserId = prefs.getInt(LAST_USER_ID, -1);
				// When a different user signs in than last time (and a previous ID exists), the
				// cached content tables are emptied. The presentation list is read before its
				// table is deleted because its IDs are needed to blank each presentation's
				// last-update key.
				if(lastUserId != -1 && !lastUserId.equals(userID)){
					QueryBuilder<FCPresentation, Integer> queryBuilder = getHelper().getPresentationDao().queryBuilder();
					List<FCPresentation> presentationsList = null;
					 try {
						presentationsList = queryBuilder.query();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
					userDao.executeRaw("DELETE FROM training");
					userDao.executeRaw("DELETE FROM cdtraining");
					userDao.executeRaw("DELETE FROM fcpresentation");
					userDao.executeRaw("DELETE FROM fccategory");
					userDao.executeRaw("DELETE FROM notification");
					userDao.executeRaw("DELETE FROM slide");
					userDao.executeRaw("DELETE FROM contacts"); 
					
					for(FCPresentation presentation : presentationsList){
						if(presentation != null){
							SharedPreferences.Editor editor = prefs.edit();
							String lastUpdate_presentationId = FLIP_CHART_LAST_UPDATE + "_" + presentation.getPresentationID();
							editor.putString(lastUpdate_presentationId, "");
				            editor.commit();
				        }
					}
					// Also forgets the stored notification sync time so it starts over for the new
					// user.
					SharedPreferences.Editor editor = getSharedPreferences("Notification",MODE_PRIVATE).edit();
					editor.remove("lastDynamoSyncUnixTime");
					editor.apply();
				}
				SharedPreferences.Editor editor = prefs.edit();
				User lastUser = dataManager.userAccount();
				// The update-check time is reset to 0 unless DataManager's local account already
				// has this user ID.
				if(!(lastUser != null && userID.equals(lastUser.getUserID()))){
					editor.putLong("LAST_TIME_UPDATE_CHECK_SERVICE_HAPPENED", 0L).apply();
					editor.commit();
				}
				editor.putInt(LoginActivity.USER_ID,userID);
				editor.putInt(LAST_USER_ID,userID);
                // Only for this app name are the entered username and password kept in
                // preferences.
                if (getResources().getString(R.string.app_name).equalsIgnoreCase("Rain")) {
                    editor.putString("USER_NAME", username);
                    editor.putString("PASSWORD", password);
                }
                editor.putLong(LoginActivity.LAST_LOGIN_DATE,new Date().getTime());
                editor.commit();

				startUpdateActivity();
			}
		}
		// Dismiss loading small window
		CommonAPI.killCustomLoadingDialog();
		// Reached when the server returned no user or no user ID; the loading dialog has already
		// been dismissed above.
		if (userID == null){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	        alertDialogBuilder
	                .setTitle(R.string.login_error_invalid_up_title)
	                .setMessage(R.string.login_error_invalid_up_description)
	                .setNegativeButton(R.string.login_error_invalid_up_okay,new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog,int id) {
	                        dialog.cancel();
	                    }
	                });
	        AlertDialog alertDialog = alertDialogBuilder.create();
	        alertDialog.show();
		}
    }

    /**
     * Gson mapping for an error body with a numeric code and an error text.
     */
    class RestError {
        @SerializedName("code")
        public int code;
        @SerializedName("error")
        public String errorDetails;
    }

    private void startUpdateActivity() {
    	// This app name goes directly to HomeActivity, adding update_completed_from_login only if
    	// this activity was started with the login_completed extra. All others go to
    	// UpdateActivity with login_completed. Both paths finish this activity so back does not
    	// return to login.
    	if(getString(R.string.app_name).equalsIgnoreCase("WealthGenerators")){
    		
    		Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
    		Intent myLocalIntent = getIntent();
    		Bundle myBundle = myLocalIntent.getExtras();
    		 String intent_from_login = "";
    		  if(myBundle != null)
    		  {
    		      intent_from_login = myBundle.getString("login_completed");
    		      if (intent_from_login == null){
    		    	  intent_from_login = "";
    		      }	
    		  }
    		  if(intent_from_login.equals("login_completed")){
    			  intent.putExtra("update_completed_from_login", "update_completed_from_login");
    		  }
    		  
            startActivity(intent);
            finish();
    		
    	}else{
    		Intent myintent = new Intent(LoginActivity.this, UpdateActivity.class);
    		myintent.putExtra("login_completed", "login_completed");
        	startActivity(myintent);
        	finish();
    	}
    }

    private void performLogin() {
        // The version name stays empty if the package lookup fails.
        String versionNumber = "";
        try {
            versionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } //extracting the version of the app
        // Sends the credentials, platform, the app name with spaces removed (passed twice),
        // installation ID, OS release, version name and a constant "4" to getUser. The result
        // arrives in success or failure on this activity.
        ServerInterface si = mRestAdapter.create(ServerInterface.class);
        String app = getResources().getString(R.string.app_name).replace(" ","");
        si.getUser(username,password,"Android",app,app, InstallationIdentifier.id(BaseApplication.getAppContext()),Build.VERSION.RELEASE,versionNumber,"4",this);
    }
    
    /**
     * Registers the push-message receiver and the registration receiver for package-prefixed
     * actions. unregisterReceivers undoes both, swallowing the error when one was never
     * registered.
     */
    public void registerReceivers()
	{
		// Register receivers for push notifications

		IntentFilter intentFilter = new IntentFilter(getPackageName()
                + ".action.PUSH_MESSAGE_RECEIVE");
		
        registerReceiver(mReceiver, intentFilter);
        registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName() + "."
                + "com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
	}
	
	public void unregisterReceivers() 
	{
		// Unregister receivers on pause
		try
		{
			unregisterReceiver(mReceiver);
		}
		catch (Exception e)
		{
			// pass.
		}

		try
		{
			unregisterReceiver(mBroadcastReceiver);
		}
		catch (Exception e)
		{
			//pass through
		}
	}
	private void checkMessage(Intent intent) 
	{
		if (null != intent)
		{
			if (intent.hasExtra("PUSH_RECEIVE_EVENT")) 
			{
			} 
			else if (intent.hasExtra("REGISTER_EVENT")) 
			{
			} 
			else if (intent.hasExtra("UNREGISTER_EVENT")) 
			{
			} 
			else if (intent.hasExtra("REGISTER_ERROR_EVENT")) 
			{
			} 
			else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) 
			{
			}

			resetIntentValues();
		}
	}
	/**
	 * Removes only the first event extra found on the activity's current intent, checked in the
	 * listed order, and stores the intent back.
	 */
	private void resetIntentValues() 
	{
		Intent mainAppIntent = getIntent();
		
		if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) 
		{
			mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
		} 
		else if (mainAppIntent.hasExtra("REGISTER_EVENT")) 
		{
			mainAppIntent.removeExtra("REGISTER_EVENT");
		} 
		else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) 
		{
			mainAppIntent.removeExtra("UNREGISTER_EVENT");
		} 
		else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) 
		{
			mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
		} 
		else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) 
		{
			mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
		}
		
		setIntent(mainAppIntent);
	}
	private BasePushMessageReceiver mReceiver = new BasePushMessageReceiver() 
	{
		@Override
		protected void onMessageReceive(Intent intent) 
		{	
		}
	};
	 
	private void showMessage(String message) 
	{
		Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Keeps getIntent current, so the extra checks in resetIntentValues and startUpdateActivity
	 * see the newest intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		setIntent(intent);
	}
	/* 
	 *  Function to show subscribe fragment
	 */
	private void showSubscription(int enrollType){
    	
    	// Replaces the container content with a new subscription fragment. Arguments are set only
    	// for enroll type 2, so type 1 relies on the fragment's defaults.
    	fragmentSubscribe = new FragmentSubscribe();
    	if(enrollType == 2){
    		fragmentSubscribe.setArguments(FragmentSubscribe.createArgs(enrollType));
    	}
    	FragmentTransaction transaction = getFragmentManager().beginTransaction();
    	transaction.replace(R.id.flFragmentContainer, fragmentSubscribe, "FragmentSubscribe").commit();
    }
	/*
	 * Interface function call to update user from fragment
	 */
	public void updateSubscription() {
		// Called from the subscription fragment after a purchase. Re-running the login click makes
		// success take the subscribed branch, which needs btn, so the login form must have been
		// shown.
		subscribedSuccessfully = true;
		btn.performClick();
	}
	
}
