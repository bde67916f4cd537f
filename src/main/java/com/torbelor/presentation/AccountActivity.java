/*
 * Shows and edits the locally stored account record, its optional social-media URLs, a profile
 * photo and the app language. onCreate wires each button it finds and reads the user id from
 * default shared preferences. When an id is present it loads the User row through an ORMLite DAO
 * and fills the fields, with several branches keyed on the app_name string resource. Saving copies
 * field text into the shared mUser, persists it with createOrUpdate and then runs the upload
 * calls, while the per-network buttons persist one URL each. The photo comes from a chooser, is
 * rotated and shown, then cached as a JPEG that onCreate reloads on the next visit.
 */
package com.torbelor.presentation;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.User;
import com.torbelor.model.UserHandler;
import com.torbelor.utils.CommonAPI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

public class AccountActivity  extends BaseActivity {

	EditText firstName,lastName,email,address,mobile,comments;
	/**
	 * eventUrl is filled for display and copying, but saveMyAccount never reads it back.
	 */
	EditText webUrl, eCommerceUrl, enrollmentUrl, eventUrl;
	/**
	 * These eight fields are assigned only when CommonAPI.useMySocialMedia(this) is true, so every
	 * later use of them sits behind the same check.
	 */
	EditText myFacebookURL, myYoutubeURL, myLinkedinURL, myTwitterURL, myPinterestURL, myTumblrURL, myGoogleURL, myBlogURL;
	ImageView mPhotoIV,ivSettingsIDquestion;
	TextView mPhotoIVText, tvSettingsIDnumber, tvSettingsEnrollerIDnumber, tvAccountURLLabel, tvAccountECommerceURLLabel, tvAccountEnrollmentURLLabel;
	/**
	 * Scratch counters written by changeLanguageIndexs: language_index counts the keys walked and
	 * selected_language_index holds the position of the saved language, or -1 when it is not in
	 * the list.
	 */
	int language_index, selected_language_index;
	private DatabaseHelper databaseHelper = null;
	/**
	 * Set in onCreate from the lazily created helper, so every save path depends on onCreate
	 * having run first.
	 */
	private RuntimeExceptionDao<User,Integer> mUserDao = null;
	/**
	 * Holds only the ID-info dialog so that onPause can dismiss it.
	 */
	AlertDialog alertDialog;
	
	LinearLayout llActivityAccountSocialMediaOptions;
	LinearLayout llActivityAccountSocialMediaOptionsPhone;


	/**
	 * Row being edited. It stays null when no user id is stored, and each save method then creates
	 * a fresh User so that createOrUpdate always receives an object.
	 */
	private User mUser = null;

	private final String LOG_TAG = getClass().getSimpleName();

	/**
	 * Matched in onActivityResult to recognise the photo chooser's result.
	 */
	final int REQ_CODE_CHOOSE_PHOTO = 1;
	/**
	 * saveBitmapToFile and loadBitmapFromFile use this name in the app cache directory, and
	 * getBitmap uses it for its download copy in a directory of its own.
	 */
	private final String PHOTO_FILE = "photo.jpg";

	private SharedPreferences prefs = null;

	/**
	 * Replaced by each decode and rotation step; the background loader thread started in
	 * onActivityResult also writes it.
	 */
	private Bitmap mPhotoBitmap = null;
	private Bitmap orientedBitmap =  null;
	/**
	 * Defaults to 0 and is read from the user under only one app_name value there. In that case
	 * the value 2 keeps the social-media panels visible and selects the first set of ID labels.
	 */
	private int primaryGroupID = 0;
	   
	  private void saveMyAccount() {

		    // With no loaded row a new User is built, so a first save inserts a record instead of
		    // updating one.
		    if (mUser == null) {
			    	mUser = new User();
		    }
		    mUser.setFirstName(firstName.getText().toString());
		    mUser.setLastName(lastName.getText().toString());
		    mUser.setEmail(email.getText().toString());
		    mUser.setAddress(address.getText().toString());
		    mUser.setPhone(mobile.getText().toString());
		    mUser.setComments(comments.getText().toString());
		    mUser.setPersonalURL(webUrl.getText().toString());
		    mUser.seteCommerceURL(eCommerceUrl.getText().toString());
		    mUser.setEnrollmentURL(enrollmentUrl.getText().toString());
		    // Each network is copied only if its own boolean resource enables it, so the stored
		    // values of disabled networks are left untouched.
		    if (CommonAPI.useMySocialMedia(this)){
		    	if (CommonAPI.useMySocialMedia(this, R.bool.uses_my_facebook))
		    		mUser.setFacebookURL(myFacebookURL.getText().toString());
		    	if (CommonAPI.useMySocialMedia(this, R.bool.uses_my_youtube))
		    		mUser.setYoutubeURL(myYoutubeURL.getText().toString());
		    	if (CommonAPI.useMySocialMedia(this, R.bool.uses_my_pinterest))
		    		mUser.setPinterestURL(myPinterestURL.getText().toString());
		    	if (CommonAPI.useMySocialMedia(this, R.bool.uses_my_twitter))
		    		mUser.setTwitterURL(myTwitterURL.getText().toString());
		    	if (CommonAPI.useMySocialMedia(this, R.bool.uses_my_tumblr))
		    		mUser.setTumblrURL(myTumblrURL.getText().toString());
		    	if (CommonAPI.useMySocialMedia(this, R.bool.uses_my_google))
		    		mUser.setGoogleURL(myGoogleURL.getText().toString());
		    	if (CommonAPI.useMySocialMedia(this, R.bool.uses_my_blog))
		    		mUser.setBlogURL(myBlogURL.getText().toString());
		    	if (CommonAPI.useMySocialMedia(this, R.bool.uses_my_linkedin))
		    		mUser.setLinkedinURL(myLinkedinURL.getText().toString());
		    }
		    // Set before createOrUpdate so the persisted row already carries this status when the
		    // upload calls run.
		    mUser.setSyncStatus(1);
		   // ORMLite's createOrUpdate inserts the row or updates the existing one with the same
		   // id.
		   mUserDao.createOrUpdate(mUser);
		    // Upload the record and its URLs
		   UserHandler mHandler = new UserHandler();
		   // Both uploads run after the local write, so they act on what was just saved; records
		   // are uploaded before URLs.
		   mHandler.uploadRecords(this);
		   mHandler.uploadURLs(this);
	  } 
	  private void restartActivity(){
		// Starts a fresh instance of this screen so its layout inflates again under the locale
		// just set; this instance is not finished here.
		Intent intent = new Intent(this, AccountActivity.class);
		startActivity(intent);
	  }
	  
	  @Override
	  public void onPause() {
		  super.onPause();
		  // Dismissing here keeps open dialogs from outliving the window. The delete confirmation
		  // is held in a local variable and is not reached by this call.
		  if ( alertDialog != null ) alertDialog.dismiss();
		  if ( CommonAPI.alertDialog != null ) CommonAPI.alertDialog.dismiss();

	  }
	   
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Logged before any layout work, so the page view is recorded even if later setup fails.
	    CCUsageStatsManager.setContext(getBaseContext() );
		CCUsageStatsManager.logUsagePageView(CCUsageStatsManager.UsageStatPageKey.US_SettingPage );
		
	    setContentView(R.layout.activity_account);
	    
	    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        
	    // Each button lookup is null-checked, so a layout without that button simply gets no
	    // listener.
	    final ImageButton changeSaveBtn = (ImageButton) findViewById(R.id.SaveButton);
	    if (changeSaveBtn != null) {
		    changeSaveBtn.setOnClickListener(new View.OnClickListener() {
			      @Override
			      public void onClick(View view) {
			        saveButtonAction(view);
			      }
			    });
	    }

	    // Keeps the soft keyboard hidden on entry, although the first fields are editable.
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
	    firstName = (EditText) findViewById(R.id.firstname);
	    lastName = (EditText) findViewById(R.id.lastname);
	    email = (EditText) findViewById(R.id.email);
	    mobile = (EditText) findViewById(R.id.mobile);	    
	    address = (EditText) findViewById(R.id.address);
	    webUrl = (EditText) findViewById(R.id.url);
	    eCommerceUrl = (EditText) findViewById(R.id.eCommerce);
	    enrollmentUrl = (EditText) findViewById(R.id.enrollment);
	    eventUrl = (EditText) findViewById(R.id.event);

	    mPhotoIV=(ImageView) findViewById(R.id.photoIV);
	    mPhotoIVText=(TextView) findViewById(R.id.photoIVText);
	    comments=(EditText) findViewById(R.id.comments);
	    
	    // Under one app_name value the two panel layouts are also bound here so that the group
	    // check further down can hide them.
	    if (CommonAPI.useMySocialMedia(this)) {
	    	if (this.getString(R.string.app_name).equalsIgnoreCase("bsg")) {
	    		llActivityAccountSocialMediaOptions = (LinearLayout) findViewById(R.id.llActivityAccountSocialMediaOptions);
	    		llActivityAccountSocialMediaOptionsPhone = (LinearLayout) findViewById(R.id.llActivityAccountSocialMediaOptionsPhone);
	    	}
	    	myFacebookURL = (EditText) findViewById(R.id.myFacebookEditText);
	    	myYoutubeURL = (EditText) findViewById(R.id.myYoutubeEditText);
	    	myLinkedinURL = (EditText) findViewById(R.id.myLinkedinEditText);
	    	myTwitterURL = (EditText) findViewById(R.id.myTwitterEditText);
	    	myPinterestURL = (EditText) findViewById(R.id.myPinterestEditText);
	    	myTumblrURL = (EditText) findViewById(R.id.myTumblrEditText);
	    	myGoogleURL = (EditText) findViewById(R.id.myGoogleEditText);
	    	myBlogURL = (EditText) findViewById(R.id.myBlogEditText);
	    }
	    
	    mPhotoIV.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	        choosePhotoAction();
	      }
	    });
	    
	    // Fetched before the user check so that saving still has a DAO when no user id is stored.
	    mUserDao = getHelper().getUserDao();
	    // A missing id reads as 0 and skips the whole prefill block, including the URL fields and
	    // their tap listeners.
	    Integer userID =  prefs.getInt("USER_ID", 0);
	    if (userID != 0) {    
		    //Pull up details from local DB
	    	mUserDao= getHelper().getUserDao();
	    	mUser = mUserDao.queryForId(userID);
		    
	    	firstName.setText(mUser.getFirstName());
	    	lastName.setText(mUser.getLastName());
			email.setText(mUser.getEmail());
			mobile.setText(mUser.getPhone());	    
			address.setText(mUser.getAddress());
			comments.setText(mUser.getComments());
			
			if (this.getString(R.string.app_name).equalsIgnoreCase("bsg")) {
				primaryGroupID = mUser.getPrimaryGroupID();
  				// Any group other than 2 hides both panels with INVISIBLE, so they keep their
  				// space in the layout; the null checks cover layouts that lack either panel.
  				if (primaryGroupID != 2 && llActivityAccountSocialMediaOptions != null) {
  					llActivityAccountSocialMediaOptions.setVisibility(View.INVISIBLE);
  				}
  				if (primaryGroupID != 2 && llActivityAccountSocialMediaOptionsPhone != null) {
  					llActivityAccountSocialMediaOptionsPhone.setVisibility(View.INVISIBLE);
  				}
			}
	    	
	    	if (CommonAPI.useMySocialMedia(this)  && mUser != null) {
	    		myFacebookURL.setText(mUser.getFacebookURL());
	    		myYoutubeURL.setText(mUser.getYoutubeURL());
	    		myLinkedinURL.setText(mUser.getLinkedinURL());
	    		myTwitterURL.setText(mUser.getTwitterURL());
	    		myPinterestURL.setText(mUser.getPinterestURL());
	    		myTumblrURL.setText(mUser.getTumblrURL());
	    		myGoogleURL.setText(mUser.getGoogleURL());

	    		// For two app names the blog field shows the stored Tumblr URL, while other builds
	    		// show the blog URL.
	    		String appName = getString(R.string.app_name);
	    		if (appName.equalsIgnoreCase("bsg") || appName.equalsIgnoreCase("1vizn"))
	    			myBlogURL.setText(mUser.getTumblrURL());
	    		else	
	    			myBlogURL.setText(mUser.getBlogURL());
	    	}

	    	// For this app_name value the ID label shows the user's foreign key, and the question
	    	// icon opens a dialog repeating it. The key is captured in a final local so the click
	    	// handler can use it later.
	    	if (this.getString(R.string.app_name).equalsIgnoreCase("strongbrook")) {
	    		tvSettingsIDnumber = (TextView) this.findViewById(R.id.tvSettingsIDnumber);
	    		ivSettingsIDquestion = (ImageView) this.findViewById(R.id.ivSettingsIDquestion);
	    		final String STRONGBROOK_ID = mUser.getForeignKey();
	    		tvSettingsIDnumber.setText("ID# " + STRONGBROOK_ID);
	    		ivSettingsIDquestion.setOnClickListener(new View.OnClickListener() {
	    		     public void onClick(View v) {
	    		    	 
	    		    	 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AccountActivity.this);
	    		    	 alertDialogBuilder.setTitle("Limitless ID")
	    		    	 	.setMessage("Your Limitless ID is " + STRONGBROOK_ID + " Use this as your Invitation Code when you invite others to the Mentoring Network.")
	    		    		.setNegativeButton(AccountActivity.this.getString(R.string.social_media_instructions_okay),new DialogInterface.OnClickListener() {
	    		                public void onClick(DialogInterface dialog,int id) {
	    		                	dialog.dismiss();
	    		                }
		    		    	});
	    		                    
	    		    	 // Stored in the field rather than a local so that onPause can dismiss it.
	    		    	 alertDialog = alertDialogBuilder.create();
	    		    	 alertDialog.show();
	    		     }
		    		     });
		    }
	    	
		    // Only the labels differ between group 2 and any other group. In both cases the three
		    // URL fields can take focus while the event field cannot, so a single tap on it goes
		    // straight to its click listener.
		    if (this.getString(R.string.app_name).equalsIgnoreCase("bsg")) {
	    		tvSettingsIDnumber = (TextView) this.findViewById(R.id.tvSettingsIDnumber);
	    		tvSettingsEnrollerIDnumber = (TextView) this.findViewById(R.id.tvSettingsEnrollerIDnumber);
	    		tvAccountURLLabel = (TextView) this.findViewById(R.id.tvAccountURLLabel);
	    		tvAccountECommerceURLLabel = (TextView) this.findViewById(R.id.tvAccountECommerceURLLabel);
	    		tvAccountEnrollmentURLLabel = (TextView) this.findViewById(R.id.tvAccountEnrollmentURLLabel);
	    		final String username = mUser.getUsername();
	    		final String enrollerID = mUser.getEnrollerID();
	    		if (primaryGroupID == 2) { //wellness advisor
		    		tvSettingsIDnumber.setText("My Wellness Adv. ID#: " + username);
		    		tvSettingsEnrollerIDnumber.setText("My Enrollers ID#: " + enrollerID);

		    		webUrl.setFocusable(true);
		    		eCommerceUrl.setFocusable(true);
		    		enrollmentUrl.setFocusable(true);
		    		eventUrl.setFocusable(false);
	    		}
	    		else {
		    		tvSettingsIDnumber.setText("My Username: " + username);
		    		tvSettingsEnrollerIDnumber.setText("My Referers ID#: " + enrollerID);
	    			tvAccountURLLabel.setText("Company URL");
	    			tvAccountECommerceURLLabel.setText("Buy Retail URL");
		    		tvAccountEnrollmentURLLabel.setText("Enrollment URL");

		    		webUrl.setFocusable(true);
		    		eCommerceUrl.setFocusable(true);
		    		enrollmentUrl.setFocusable(true);
		    		eventUrl.setFocusable(false);
	    		}

		    }
			
			// Shared by all four URL fields. On each tap it reads the field's current text and
			// shows it in a CommonAPI dialog with an OK label and a "Copy" label, passing a
			// runnable that puts the text on the clipboard under the label "url".
			View.OnClickListener urlShowClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					TextView _txt = ((TextView)v);
					final String viewText = _txt.getText().toString();
                		Runnable runnable = new Runnable() {
							@Override
							public void run() {
								// copy the URL to the clipboard
								ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
								ClipData clip = ClipData.newPlainText("url", viewText);
								clipboard.setPrimaryClip(clip);
							}};		
                		CommonAPI.makeAndShowAlertDialogWithRunnable(AccountActivity.this, "", viewText, AccountActivity.this.getString(R.string.training_download_manager_error_okay), "Copy", runnable);	
				}
			};
			
			// The web and e-commerce fields start from string resources. Only one app_name value
			// replaces them with the user's own URLs, using an empty string when those are null.
			webUrl.setText(getResources().getString(R.string.account_url_web));
			eCommerceUrl.setText(getResources().getString(R.string.account_url_ecommerce));

			if (mUser != null) {
				enrollmentUrl.setText(mUser.getEnrollmentURL());
				// For one app name the event URL is built from the username as a host prefix;
				// every other build shows the stored events URL.
				if (this.getString(R.string.app_name).equalsIgnoreCase("strongbrook"))
					eventUrl.setText("http://" + mUser.getUsername() + ".strongbrook.com");
				else
					eventUrl.setText(mUser.getEvents_url());
					
			    if (this.getString(R.string.app_name).equalsIgnoreCase("bsg")) {
			    	if (mUser.getPersonalURL() != null)
			    		webUrl.setText(mUser.getPersonalURL());
			    	else
			    		webUrl.setText("");
			    	if (mUser.geteCommerceURL() != null)
			    		eCommerceUrl.setText(mUser.geteCommerceURL());
			    	else
			    		eCommerceUrl.setText("");
			    }
			}
		    
			// Attached only inside the stored-user branch, so with no user the URL fields have no
			// tap action.
			webUrl.setOnClickListener(urlShowClickListener);
			eCommerceUrl.setOnClickListener(urlShowClickListener);
			enrollmentUrl.setOnClickListener(urlShowClickListener);
			eventUrl.setOnClickListener(urlShowClickListener);
			

	    }	    

	    // decodeFile returns null when the cached photo is missing or empty, which leaves the
	    // placeholder text in place; clearPhotoAction depends on this by writing an empty file.
	    mPhotoBitmap = loadBitmapFromFile() ;
	    if (mPhotoBitmap != null) {
	      mPhotoIV.setImageBitmap(mPhotoBitmap);
	      adjustPhotoBorders();
	      mPhotoIVText.setText("");
	    }

    	// The confirmation cannot be dismissed by tapping outside it. Yes only clears the
    	// on-screen fields, and nothing reaches the database until Save is pressed.
    	final Button btn = (Button) findViewById(R.id.DeleteButton);
    	if (btn != null) {
	        btn.setOnClickListener(new View.OnClickListener()
	        {
	          @Override
	          public void onClick(View view) {
	        	  AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);
	        	  builder.setTitle(R.string.account_prompt_delete_all_fields_title);
	        	  builder.setIcon(R.drawable.delete_btn).setMessage(R.string.account_prompt_delete_all_fields_description)
	        	  	.setCancelable(false)
	        	  	.setPositiveButton(R.string.account_prompt_delete_all_fields_yes, new DialogInterface.OnClickListener() {
	        	  		public void onClick(DialogInterface dialog, int id) {
	        	  			deleteFields();
	        	  		}
	        	  })
	        	  .setNegativeButton(R.string.account_prompt_delete_all_fields_no,new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog,int id) {
	      		    		dialog.cancel();
		                }
	          	  });
	        	  
	        	  AlertDialog alertDialog = builder.create();
	        	  alertDialog.show();

	          }
	        });
    	}
        
        // Get a reference to the changeLanguageBtn Button
        final ImageButton changeLanguageBtn = (ImageButton) findViewById(R.id.ChangeLanguageButton);
        if (changeLanguageBtn != null) {
    	    // Under one app name the language button, its label and the comments field are hidden
    	    // when there is no user or the user's primary group is 3.
    	    if (getString(R.string.app_name).equalsIgnoreCase("rain")) {
    	    	if (mUser == null || mUser.getPrimaryGroupID() == 3) {// short circuit NPE
	    	    	changeLanguageBtn.setVisibility(View.GONE);
  
	    	    	TextView languageButtonText = (TextView) findViewById(R.id.ChangeLanguageButtonText);
	    	    	this.comments.setVisibility(View.GONE);
		    	    languageButtonText.setVisibility(View.GONE);
    	    	}
    	    }

        	changeLanguageBtn.setOnClickListener(new View.OnClickListener() { 
        		@Override
        		public void onClick(View view) {
        			changeLanguageButtonAction();
        		}
            });
        }

        ImageButton btnback = (ImageButton) findViewById(R.id.BackButton);
        if (btnback != null) {
            btnback.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
            	  Intent myintent;
      			// Any value of use_custom_home other than "true", compared without case, returns
      			// to HomeActivity.
      			if(getString(R.string.use_custom_home).equalsIgnoreCase("true")){
      				myintent = new Intent(view.getContext(), CustomHomeActivity.class);
      			}else{
      				myintent = new Intent(view.getContext(), HomeActivity.class); 
      			}      			     
            	startActivity(myintent);
              }
            });
        }
        
        ImageButton btnhelp = (ImageButton) findViewById(R.id.HelpButton);
        if (btnhelp != null) {
            btnhelp.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {    	 
            	  // The help link comes from a string resource and opens in whatever app handles
            	  // ACTION_VIEW for it.
            	  Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.web_link_help)));
            	  startActivity(browserIntent);
              }
            });
        }
        
	    // Each network's own save button is wired only when its boolean resource enables it.
	    // Tumblr has no button here and is saved only by the main Save.
	    if (CommonAPI.useMySocialMedia(this)) {
	    	if (CommonAPI.useMySocialMedia(this, R.bool.uses_my_twitter)) {
	    		this.checkForButtonClicks(R.id.setMyTwitterButton);
	    	}
	    	if (CommonAPI.useMySocialMedia(this, R.bool.uses_my_blog)) {
	    		this.checkForButtonClicks(R.id.setMyBlogButton);
	    	}
	    	if (CommonAPI.useMySocialMedia(this, R.bool.uses_my_google)) {
	    		this.checkForButtonClicks(R.id.setMyGoogleButton);
	    	}
	    	if (CommonAPI.useMySocialMedia(this, R.bool.uses_my_pinterest)) {
	    		this.checkForButtonClicks(R.id.setMyPinterestButton);
	    	}
	    	if (CommonAPI.useMySocialMedia(this, R.bool.uses_my_linkedin)) {
	    		this.checkForButtonClicks(R.id.setMyLinkedinButton);
	    	}
	    	if (CommonAPI.useMySocialMedia(this, R.bool.uses_my_facebook)) {
	    		this.checkForButtonClicks(R.id.setMyFacebookButton);
	    	}
	    	if (CommonAPI.useMySocialMedia(this, R.bool.uses_my_youtube)) {
	    		this.checkForButtonClicks(R.id.setMyYoutubeButton);
	    	}
	    }
	  }
	  @Override
	  protected void onStop() {
	    super.onStop();
	  }

	  /**
	   * Maps a button id to its single-URL save method. An id not in the chain, or a button
	   * missing from the layout, leaves nothing wired.
	   */
	  private void checkForButtonClicks(int buttonId) {
		  final ImageButton btn = (ImageButton) findViewById(buttonId);
	    	if (btn != null) {
	    		if (buttonId == R.id.setMyTwitterButton) {
	            btn.setOnClickListener(new View.OnClickListener() {
	            	@Override
			          public void onClick(View view) {
	            		setMyTwitterURL();
			          }
	            	});
	    		}
	    		else if (buttonId == R.id.setMyBlogButton) {
		            	btn.setOnClickListener(new View.OnClickListener() {
		            		@Override
						          public void onClick(View view) {
		            			setMyBlogURL();
						          }
		            		});
	    			}
	    		else if (buttonId == R.id.setMyGoogleButton) {
	            btn.setOnClickListener(new View.OnClickListener() {
	            	@Override
			          public void onClick(View view) {
	            		setMyGoogleURL();
			          }
	            	});
	    		}
	    		else if (buttonId == R.id.setMyPinterestButton) {
	            btn.setOnClickListener(new View.OnClickListener() {
	            	@Override
			          public void onClick(View view) {
	            		setMyPinterestURL();
			          }
	            	});
	    		}
	    		else if (buttonId == R.id.setMyLinkedinButton) {
	            btn.setOnClickListener(new View.OnClickListener() {
	            	@Override
			          public void onClick(View view) {
	            		setMyLinkedinURL();
			          }
	            	});
	    		}
	    		else if (buttonId == R.id.setMyFacebookButton) {
	            btn.setOnClickListener(new View.OnClickListener() {
	            	@Override
			          public void onClick(View view) {
	            		setMyFacebookURL();
			          }
	            	});
	    		}
	    		else if (buttonId == R.id.setMyYoutubeButton) {
	            btn.setOnClickListener(new View.OnClickListener() {
	            	@Override
			          public void onClick(View view) {
	            		setMyYoutubeURL();
			          }
	            	});
	    		}
	    		}
	    }
	  
	  /**
	   * Builds a display array and a parallel code array for each app name, then picks one pair by
	   * app_name and shows a single-choice dialog. Position i in the display array must match
	   * position i in the code array, because the position checked on OK indexes the codes; in the
	   * ten-entry lists, for example, Japanese and "ja" both sit at 8.
	   */
	  public void changeLanguageButtonAction(){
			CharSequence[] items = new CharSequence[9];
			items[0]=getResources().getString(R.string.account_dialog_language_option_english);
			items[1]=getResources().getString(R.string.account_dialog_language_option_german);
			items[2]=getResources().getString(R.string.account_dialog_language_option_french);
			items[3]=getResources().getString(R.string.account_dialog_language_option_spanish);
			items[4]=getResources().getString(R.string.account_dialog_language_option_portuguese);
			items[5]=getResources().getString(R.string.account_dialog_language_option_chinese); 
			items[6]=getResources().getString(R.string.account_dialog_language_option_queens_english);  
			items[7]=getResources().getString(R.string.account_dialog_language_option_polish);
			items[8]=getResources().getString(R.string.account_dialog_language_option_russian);
			
			CharSequence[] items_mynt = new CharSequence[10];
			items_mynt[0]=getResources().getString(R.string.account_dialog_language_option_english);
			items_mynt[1]=getResources().getString(R.string.account_dialog_language_option_german);
			items_mynt[2]=getResources().getString(R.string.account_dialog_language_option_french);
			items_mynt[3]=getResources().getString(R.string.account_dialog_language_option_spanish);
			items_mynt[4]=getResources().getString(R.string.account_dialog_language_option_portuguese);
			items_mynt[5]=getResources().getString(R.string.account_dialog_language_option_chinese); 
			items_mynt[6]=getResources().getString(R.string.account_dialog_language_option_queens_english);  
			items_mynt[7]=getResources().getString(R.string.account_dialog_language_option_polish);
			items_mynt[8]=getResources().getString(R.string.account_dialog_language_option_japanese);
			items_mynt[9]=getResources().getString(R.string.account_dialog_language_option_russian);
			
			
			CharSequence[] items_sisel = new CharSequence[6];
			items_sisel[0]=getResources().getString(R.string.account_dialog_language_option_english);
			items_sisel[1]=getResources().getString(R.string.account_dialog_language_option_german);
			items_sisel[2]=getResources().getString(R.string.account_dialog_language_option_hungarian);
			items_sisel[3]=getResources().getString(R.string.account_dialog_language_option_japanese);
			items_sisel[4]=getResources().getString(R.string.account_dialog_language_option_spanish);
			items_sisel[5]=getResources().getString(R.string.account_dialog_language_option_italian);
			
			CharSequence[] items_one_vizn = new CharSequence[2];
			items_one_vizn[0]=getResources().getString(R.string.account_dialog_language_option_english);
			items_one_vizn[1]=getResources().getString(R.string.account_dialog_language_option_spanish);
		
			CharSequence[] items_sozo = new CharSequence[3]; //english,spanish,korean
			items_sozo[0]=getResources().getString(R.string.account_dialog_language_option_english);
			items_sozo[1]=getResources().getString(R.string.account_dialog_language_option_spanish);
			items_sozo[2]=getResources().getString(R.string.account_dialog_language_option_korean);			
			
			CharSequence[] items_savi = new CharSequence[2]; //english,spanish
			items_savi[0]=getResources().getString(R.string.account_dialog_language_option_english);
			items_savi[1]=getResources().getString(R.string.account_dialog_language_option_spanish);
			
			CharSequence[] items_rain = new CharSequence[7]; //english,spanish, mandarin chinese, german, polish, hungarian, italian
			items_rain[0]=getResources().getString(R.string.account_dialog_language_option_english);
			items_rain[1]=getResources().getString(R.string.account_dialog_language_option_spanish);
			items_rain[2]=getResources().getString(R.string.account_dialog_language_option_chinese);
			items_rain[3]=getResources().getString(R.string.account_dialog_language_option_german);
			items_rain[4]=getResources().getString(R.string.account_dialog_language_option_polish);
			items_rain[5]=getResources().getString(R.string.account_dialog_language_option_hungarian);
			items_rain[6]=getResources().getString(R.string.account_dialog_language_option_italian);
			
			CharSequence[] items_wealthgenerators = new CharSequence[2]; //english,spanish
			items_wealthgenerators[0]=getResources().getString(R.string.account_dialog_language_option_english);
			items_wealthgenerators[1]=getResources().getString(R.string.account_dialog_language_option_spanish);
						
			// Language codes parallel to items above, entry for entry.
			CharSequence[] items_key = new CharSequence[9];
			items_key[0]="en";
			items_key[1]="de";
			items_key[2]="fr";
			items_key[3]="es";
			items_key[4]="pt";
			items_key[5]="ch";
			items_key[6]="en-rGB";
			items_key[7]="pl";
			items_key[8]="ru";
			
			CharSequence[] items_key_mynt = new CharSequence[10];
			items_key_mynt[0]="en";
			items_key_mynt[1]="de";
			items_key_mynt[2]="fr";
			items_key_mynt[3]="es";
			items_key_mynt[4]="pt";
			items_key_mynt[5]="ch";
			items_key_mynt[6]="en-rGB";
			items_key_mynt[7]="pl";
			items_key_mynt[8]="ja";
			items_key_mynt[9]="ru";
			
			CharSequence[] items_key_sisel = new CharSequence[6];
			items_key_sisel[0]="en";
			items_key_sisel[1]="de";
			items_key_sisel[2]="hu";
			items_key_sisel[3]="ja";
			items_key_sisel[4]="es";
			items_key_sisel[5]="it";
			
			CharSequence[] items_key_one_vizn = new CharSequence[2];
			items_key_one_vizn[0]="en";
			items_key_one_vizn[1]="es";
			
			CharSequence[] items_key_sozo = new CharSequence[3];
			items_key_sozo[0]="en";
			items_key_sozo[1]="es";
			items_key_sozo[2]="ko";
			
			CharSequence[] items_key_savi = new CharSequence[3];
			items_key_savi[0]="en";
			items_key_savi[1]="es";
			items_key_savi[2]="ko";
			
			CharSequence[] items_key_wealthgenerators = new CharSequence[2];
			items_key_wealthgenerators[0]="en";
			items_key_wealthgenerators[1]="es";
					
			CharSequence[] items_key_rain = new CharSequence[7];
			items_key_rain[0]="en";
			items_key_rain[1]="es";
			items_key_rain[2]="ch";
			items_key_rain[3]="de";
			items_key_rain[4]="pl";
			items_key_rain[5]="hu";
			items_key_rain[6]="it";
			
			
			// Falls back to "en" when no language was saved. Both counters are reset before the
			// scan because changeLanguageIndexs only ever increments language_index.
			String selected_language=prefs.getString("LANG","en");
			selected_language_index=-1;
			language_index=0;
			
			// app_name is compared without case against each branded value in turn; a name not
			// listed falls through to the nine-language default arrays.
			if (getResources().getString(R.string.app_name).equalsIgnoreCase("Mynt")){
				changeLanguageIndexs(items_key_mynt, selected_language);
				makeLanguageOptions(items_mynt,items_key_mynt,selected_language_index,language_index);		
			}
			else if (getResources().getString(R.string.app_name).equalsIgnoreCase("Sisel")){
				changeLanguageIndexs(items_key_sisel, selected_language);
				makeLanguageOptions(items_sisel,items_key_sisel,selected_language_index,language_index);		
			}
			else if (getResources().getString(R.string.app_name).equalsIgnoreCase("1ViZN")){
				changeLanguageIndexs(items_key_one_vizn, selected_language);
				makeLanguageOptions(items_one_vizn,items_key_one_vizn,selected_language_index,language_index);		
			}
			else if (getResources().getString(R.string.app_name).equalsIgnoreCase("sozo")){
				changeLanguageIndexs(items_key_sozo, selected_language);
				makeLanguageOptions(items_sozo,items_key_sozo,selected_language_index,language_index);		
			}

			else if (getResources().getString(R.string.app_name).equalsIgnoreCase("SaviHealth")){
				changeLanguageIndexs(items_key_savi, selected_language);
				makeLanguageOptions(items_savi,items_key_savi,selected_language_index,language_index);		
			
			}else if (getResources().getString(R.string.app_name).equalsIgnoreCase("rain")){
					changeLanguageIndexs(items_key_rain, selected_language);
					makeLanguageOptions(items_rain,items_key_rain,selected_language_index,language_index);		
				
			}
			else if (getResources().getString(R.string.app_name).equalsIgnoreCase("wealthgenerators")){
				changeLanguageIndexs(items_key_wealthgenerators, selected_language);
				makeLanguageOptions(items_wealthgenerators,items_key_wealthgenerators,selected_language_index,language_index);		
			
			}
			
			else {
				changeLanguageIndexs(items_key, selected_language);
				makeLanguageOptions(items,items_key,selected_language_index,language_index);			
			}			
			
	  }
	  
	  /**
	   * Walks the codes, incrementing language_index for each and recording the position of the
	   * one equal to the saved language. For keys en, de, fr and a saved "fr",
	   * selected_language_index ends at 2 and language_index at 3; with no match it stays -1, so
	   * the dialog opens with nothing checked.
	   */
	  public void changeLanguageIndexs(CharSequence[] items_key, String selected_language){
			for (CharSequence lang : items_key) {
				if (lang.equals(selected_language)) {
					selected_language_index = language_index;
				}
				language_index++;
			}
	  }
	  
	  /**
	   * Its parameters shadow the fields of the same name. The choice listener is null, so tapping
	   * a row only moves the check, and the choice is read only when OK is pressed.
	   */
	  private void makeLanguageOptions(CharSequence[] items, final CharSequence[] items_key,int selected_language_index, int language_index){
				new AlertDialog.Builder(AccountActivity.this)
					.setSingleChoiceItems(items, selected_language_index, null)
					.setTitle(R.string.account_dialog_language_title)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						    dialog.dismiss();
						    // Read after dismiss; the dialog object still holds its list view and
						    // checked position.
						    int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
							SharedPreferences.Editor prefsEditor = AccountActivity.this.prefs.edit();
							// Committed first so that the restarted screen and later launches read
							// the new code from "LANG".
							prefsEditor.putString("LANG", items_key[selectedPosition].toString());
						    prefsEditor.commit();
						    // The chosen code becomes the default locale and the base context's
						    // resource configuration, so strings resolved after this point use the
						    // new language.
						    Locale locale = new Locale(items_key[selectedPosition].toString());
						    Locale.setDefault(locale);
						    Configuration config = new Configuration();
						    config.locale = locale;
						    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
						    restartActivity();
						}})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}})
					.show();
							
			
	  }
	  
	  public void saveButtonAction(View view) {
		    // Saves first and only then shows the toast, so the message follows the local write
		    // and the upload calls.
		    saveMyAccount();
		    Toast.makeText(this, "Information Saved", Toast.LENGTH_SHORT).show();
	  }
	  
	  /**
	   * Clears only the visible text fields. The four URL fields are left as they are, and the
	   * social-media fields are touched only when they were bound.
	   */
	  private void deleteFields(){
		    firstName.setText("");
		    lastName.setText("");
		    email.setText("");
		    address.setText("");
		    mobile.setText("");
		    comments.setText("");
		    
		    if (CommonAPI.useMySocialMedia(this)){
		    	myFacebookURL.setText("");
		    	myYoutubeURL.setText("");
		    	myLinkedinURL.setText("");
		    	myTwitterURL.setText("");
		    	myPinterestURL.setText("");
		    	myTumblrURL.setText("");
		    	myGoogleURL.setText("");
		    	myBlogURL.setText("");
		    }
	  }
	  
	  private void adjustPhotoBorders(){
	  }

	  public void choosePhotoAction() {
	    // The camera capture intent is the chooser's main target, and the gallery picker is added
	    // as an extra initial choice. Either result arrives in onActivityResult under
	    // REQ_CODE_CHOOSE_PHOTO.
	    Intent cameraIntent= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    Intent chooserIntent=null;
	    
	    String pickTitle = getResources().getString(R.string.account_select_or_take_photo);
	    chooserIntent = Intent.createChooser(cameraIntent, pickTitle);
	    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {photoPickerIntent});
	    startActivityForResult(chooserIntent, REQ_CODE_CHOOSE_PHOTO);
	  }
	  
	  public void clearPhotoAction(View v) {
		  // Passing null to saveBitmapToFile empties the cached file, so the next onCreate decodes
		  // nothing and shows the placeholder again.
		  mPhotoIV.setImageBitmap(null);
		  saveBitmapToFile(null);
	      mPhotoIVText.setText(getResources().getString(R.string.account_photo_click_to_add));	    
	  }
	  
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // Only the chooser's request code is handled; a cancelled result or a null intent leaves
	    // the current photo unchanged.
	    super.onActivityResult(requestCode, resultCode, intent);
	    switch(requestCode) {
	      case REQ_CODE_CHOOSE_PHOTO:
	        if (resultCode == RESULT_OK  && intent != null) {
	        	mPhotoIVText.setText("");
	          
	        	Bundle extras = intent.getExtras();
	        	
	        	
	        	// Because && binds tighter than ||, this reads as (extras present and mIsPhone
	        	// false) or (no data URI and extras present). On a phone a camera result with no
	        	// URI takes this path, while a gallery result that carries a URI skips it.
	        	if(extras != null && !mIsPhone || (null==intent.getData() && extras != null)) {
	        		// The bitmap in the "data" extra is turned 90 degrees unconditionally before
	        		// it is shown and cached.
	        		mPhotoBitmap = (Bitmap) extras.get("data"); // Tablet or Camera Intent
	        		rotateImage90();
	        		
	        	    mPhotoIV.setImageBitmap(mPhotoBitmap);
	        	    adjustPhotoBorders();
	        	    saveBitmapToFile(mPhotoBitmap);                 
	        		break;
	        	}
	        	
	          
		          Uri selectedImage = intent.getData(); // Photo Gallery Intent
		          String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME };
		
		          // The cursor is queried with the URI as returned; the authority rewrite below
		          // affects only the later prefix checks and the stream that getBitmap opens.
		          Cursor cursor = this.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		          if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider")) 
		        	  selectedImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
	          
		          if (cursor != null) {
		        	  cursor.moveToFirst();
		        	  int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		        	  // A URI from this provider is fetched on a worker thread through getBitmap
		        	  // when the display-name column exists. In both cases the switch ends here
		        	  // without reading a file path.
		        	  if(selectedImage.toString().startsWith("content://com.google.android.gallery3d")) {
		        		  int columnIndex1 = cursor.getColumnIndex(filePathColumn[1]);
		        		  if(columnIndex1!=-1) {
		        			  final Uri uriurl=selectedImage;
		        			  new Thread(new Runnable() {
								@Override
								public void run() {
									mPhotoBitmap = getBitmap(PHOTO_FILE, uriurl);
									rotateImage90();
			        				// Copied to a final local before posting, so the UI step shows
			        				// and caches the bitmap this thread produced even if
			        				// mPhotoBitmap changes meanwhile.
			        				final Bitmap photoBitmap_=mPhotoBitmap;
			                		runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mPhotoIV.setImageBitmap(photoBitmap_);
				                			adjustPhotoBorders();
				                			saveBitmapToFile(photoBitmap_);
										}
			                		});
								}
			                		}).start();  
		        		  }
		        		  
		    	          break;
		        	  }
		        	  // Local images give a file path in the DATA column. The path is used twice,
		        	  // to decode the image and to read its EXIF orientation.
		        	  String filePath = cursor.getString(columnIndex);
		        	  cursor.close();
		        	  mPhotoBitmap = BitmapFactory.decodeFile(filePath);
		        	  rotateImageProperly(filePath);	
		        	  mPhotoIV.setImageBitmap(mPhotoBitmap);
		        	  adjustPhotoBorders();
		        	  saveBitmapToFile(mPhotoBitmap);
		          } 
	          	}         
	        break;
	    }
	}
	
	/**
	 * Reads the EXIF orientation, defaulting to 1 when the tag is absent, and maps 6 to 90
	 * degrees, 3 to 180 and 8 to 270. Other values keep an identity matrix but still produce a new
	 * bitmap; any exception, a null bitmap included, is printed and leaves mPhotoBitmap as it was.
	 */
	private void rotateImageProperly(String filePath){
		try {
    		ExifInterface exif = new ExifInterface(filePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
			Log.d("EXIF", "Exif: " + orientation);
			Matrix matrix = new Matrix();
			if (orientation == 6) { 
				matrix.postRotate(90);
			}
			else if (orientation == 3) {
				matrix.postRotate(180);
			}
			else if (orientation == 8) {
				matrix.postRotate(270);
			}
	    mPhotoBitmap = Bitmap.createBitmap(mPhotoBitmap, 0, 0, mPhotoBitmap.getWidth(), mPhotoBitmap.getHeight(), matrix, true); // rotating bitmap
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Rotates mPhotoBitmap by 90 degrees. Exceptions are swallowed, so a null bitmap stays null
	 * and the caller carries on.
	 */
	private void rotateImage90(){
		try {
    		Matrix matrix = new Matrix();
			matrix.postRotate(90);
		    mPhotoBitmap = Bitmap.createBitmap(mPhotoBitmap, 0, 0, mPhotoBitmap.getWidth(), mPhotoBitmap.getHeight(), matrix, true); // rotating bitmap	
		}
		catch (Exception e) {}
	}

  /**
   * Opening the stream empties the cache file each time. A null bitmap therefore leaves an empty
   * file, and any other bitmap is written as a JPEG at quality 85.
   */
  private void saveBitmapToFile(Bitmap photoBitmap) {
    try {
      File file = new File(getApplicationContext().getCacheDir(), PHOTO_FILE);
      FileOutputStream fOut = new FileOutputStream(file);
      
      if (photoBitmap!= null){
      photoBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
      }
      fOut.flush();
      fOut.close();
    } catch (FileNotFoundException e) {
      Log.e("Utils.DEBUG_TAG", "Exception: " + e.getMessage());
      e.printStackTrace();
    } catch (IOException e) {
      Log.e("Utils.DEBUG_TAG", "Exception: " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Reads back what saveBitmapToFile wrote and returns null when the file is missing or empty.
   */
  private Bitmap loadBitmapFromFile() {
    File cacheDir = getApplicationContext().getCacheDir();
    File f = new File(cacheDir, PHOTO_FILE);
    return BitmapFactory.decodeFile(f.getAbsolutePath());	
  }
  
  // Copies the image into a cache file and decodes it, scaling it down to 1024 px wide when larger
  private Bitmap getBitmap(String tag, Uri url) {
	// Writes to a fixed subfolder of external storage, created on demand, when that storage is
	// mounted; otherwise it uses the app cache directory.
	File cacheDir;
	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
	cacheDir=new File(Environment.getExternalStorageDirectory(),".OCFL311");
	else
	cacheDir=this.getCacheDir();
	if(!cacheDir.exists())
	cacheDir.mkdirs();
	File f=new File(cacheDir, tag);
	Bitmap bitmap = null;
	try {
		InputStream is;
		// URIs from this provider are opened through the content resolver; anything else is opened
		// as a java.net.URL stream.
		if (url.toString().startsWith("content://com.google.android.gallery3d"))
			is = this.getContentResolver().openInputStream(url);
		else
			is = new URL(url.toString()).openStream();
		OutputStream os = new FileOutputStream(f);
		// Copies in 1024-byte chunks until read returns -1, so the file holds the whole image
		// before it is decoded.
		byte[] buffer = new byte[1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
		}
		os.close(); 
		bitmap= BitmapFactory.decodeFile(f.getAbsolutePath());
		// If either side exceeds 1024, the width becomes 1024 and the height keeps the ratio: 2048
		// x 1536 gives nh = 1536 * 1024 / 2048 = 768. A failed decode leaves bitmap null, so
		// getHeight throws and the catch returns null.
		if(bitmap.getHeight()>1024 || bitmap.getWidth() > 1024) {
			int nh = (int) (bitmap.getHeight() * (1024.0 / bitmap.getWidth()));
		    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 1024, nh, true);
		    return scaled;
		}
		
	}
	catch (Exception ex) {
		Log.e(LOG_TAG, "Exception: " + ex.getMessage());
		ex.printStackTrace();
		bitmap = null;
	}
	return bitmap;
}
	  
  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Releases only when getHelper acquired a helper, then clears the field so the acquire and
    // release stay paired.
    if (databaseHelper != null) {
      OpenHelperManager.releaseHelper();
      databaseHelper = null;
    }
  }    

  /**
   * Acquires the ORMLite helper at most once per activity instance; onDestroy releases it.
   */
  private DatabaseHelper getHelper() {
    if (databaseHelper == null) {
      databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
    }
    return databaseHelper;
  }
  /**
   * Persists only this URL into the current row. Unlike saveMyAccount it neither sets the sync
   * status nor uploads, and the other single-URL methods below follow the same pattern for their
   * own fields.
   */
  private void setMyFacebookURL() {
	    if (mUser == null) {
		    	mUser = new User();
	    }
	    mUser.setFacebookURL(myFacebookURL.getText().toString());
	   // If no user was loaded, this inserts a new row holding only this URL.
	   mUserDao.createOrUpdate(mUser);
	    Toast.makeText(this, "Facebook " + getResources().getString(R.string.social_url_is_saved), Toast.LENGTH_SHORT).show();
  }
  private void setMyGoogleURL() {
	    if (mUser == null) {
		    	mUser = new User();
	    }
	    mUser.setGoogleURL(myGoogleURL.getText().toString());
	   mUserDao.createOrUpdate(mUser);
	    // The toast text is a fixed network name followed by the shared saved-message resource.
	    Toast.makeText(this, "Google+ " + getResources().getString(R.string.social_url_is_saved), Toast.LENGTH_SHORT).show();
  }
  private void setMyTwitterURL() {
	    if (mUser == null) {
		    	mUser = new User();
	    }
	    mUser.setTwitterURL(myTwitterURL.getText().toString());
	   mUserDao.createOrUpdate(mUser);
	    Toast.makeText(this, "Twitter " + getResources().getString(R.string.social_url_is_saved), Toast.LENGTH_SHORT).show();
  }
  private void setMyPinterestURL() {
	    if (mUser == null) {
		    	mUser = new User();
	    }
	    mUser.setPinterestURL(myPinterestURL.getText().toString());
	   mUserDao.createOrUpdate(mUser);
	    Toast.makeText(this, "Pinterest " + getResources().getString(R.string.social_url_is_saved), Toast.LENGTH_SHORT).show();
  }
  private void setMyLinkedinURL() {
	    if (mUser == null) {
		    	mUser = new User();
	    }
	    mUser.setLinkedinURL(myLinkedinURL.getText().toString());
	   mUserDao.createOrUpdate(mUser);
	    Toast.makeText(this, "Linkedin " + getResources().getString(R.string.social_url_is_saved), Toast.LENGTH_SHORT).show();
  }
  private void setMyBlogURL() {
	    if (mUser == null) {
		    	mUser = new User();
	    }
	    mUser.setBlogURL(myBlogURL.getText().toString());
	   mUserDao.createOrUpdate(mUser);
	    Toast.makeText(this, "Blog " + getResources().getString(R.string.social_url_is_saved), Toast.LENGTH_SHORT).show();
  }
  
  /**
   * Wired only when the YouTube resource flag is on.
   */
  private void setMyYoutubeURL() {
	    if (mUser == null) {
		    	mUser = new User();
	    }
	    mUser.setYoutubeURL(myYoutubeURL.getText().toString());
	   mUserDao.createOrUpdate(mUser);
	    Toast.makeText(this, "Youtube " + getResources().getString(R.string.social_url_is_saved), Toast.LENGTH_SHORT).show();
  }
}
