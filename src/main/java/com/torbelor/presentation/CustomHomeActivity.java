/*
 * Runs the home screen: it builds rows of image buttons from a stored per-device layout
 * configuration, and sends each tap to a web view, a library screen or another activity. On resume
 * it starts background work: notification refresh, push registration, banner and update services
 * and, for one app build, a subscription check against in-app billing. When that inventory query
 * finishes, the user's subscription payload is saved and uploaded, and userCheck asks the server
 * for the account status. An inactive status logs the user out. Receivers registered in onResume
 * and removed in onPause rebuild the buttons when custom menus arrive and refresh the banner
 * ticker when banners finish downloading.
 */
package com.torbelor.presentation;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.torbelor.inapppurchase.utils.IabBroadcastReceiver;
import com.torbelor.inapppurchase.utils.IabHelper;
import com.torbelor.inapppurchase.utils.IabResult;
import com.torbelor.inapppurchase.utils.Inventory;
import com.torbelor.inapppurchase.utils.Purchase;
import com.torbelor.model.ButtonConfigurationJson;
import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.DataManager;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.FCPresentation;
import com.torbelor.model.NotificationAsyncTask;
import com.torbelor.model.User;
import com.torbelor.model.UserHandler;
import com.torbelor.utils.CommonAPI;
import com.torbelor.utils.InstallationIdentifier;
import com.torbelor.utils.tickerview.TickerSurfaceView;
import com.torbelor.webservice.ServerInterface;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;

@SuppressLint("NewApi")
public class CustomHomeActivity extends BaseActivity implements Callback<User>, IabBroadcastReceiver.IabBroadcastListener, CommonAPI.NotificationsAsyncTaskListener {
    /**
     * Log tag taken from the runtime class name, so a subclass logs under its own name.
     */
    private final String LOG_TAG = getClass().getSimpleName();
    /**
     * Static, so it is shared by all instances and survives activity recreation. The flip chart
     * reminder therefore appears at most once until onCreate resets it after a logout.
     */
    static Boolean mAlreadyPoppedReminder = false;
    /**
     * Set to true once layoutButtons reaches a second row. It is read only for the log message at
     * the start of that method.
     */
    static Boolean mButtonPerformedLayout = false;
	/**
	 * Created lazily by getHelper and released in onDestroy, so the helper is acquired and
	 * released in matching pairs.
	 */
	private DatabaseHelper databaseHelper;
	SharedPreferences prefs;
	private View rootView;
	SharedPreferences sp;

    /**
     * Billing helper taken from CommonAPI when an inventory query finishes. It stays null until
     * then, and while it is null onResume goes through CommonAPI setup instead of querying
     * directly.
     */
    private IabHelper mHelper;
    private IabBroadcastReceiver mBroadcastReceiver;
    private User mUser;
    /**
     * True when the last inventory query found any one of the three subscription products.
     */
    private boolean mSubscribed;
	
		/**
		 * Cached from the stored user in onCreate.
		 */
		private String eCommerceUrl = null;
		private String enrollmentUrl = null;
		private String eventUrl = null;
		
		  /**
		   * Prefix of the per-presentation preference key. success() appends "_" and the
		   * presentation ID, so ID 42 gives "lastUpdateString_42".
		   */
		  public final String   FLIP_CHART_LAST_UPDATE	= "lastUpdateString";

		/**
		 * Last dialog shown by this screen, kept so onPause can cancel it before the window goes
		 * away.
		 */
		private AlertDialog alertDialog = null;
		private RestAdapter mRestAdapter = null;

		@Override
		public void onCreate(Bundle inState) 
		{
	        super.onCreate(inState);
	        CommonAPI.loadLocale(this);

			// Phones are locked to portrait, while tablets may rotate.
			if (!CommonAPI.isTablet(getApplicationContext()))
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

	        registerReceivers();
	        

			setContentView(R.layout.activity_home);
			rootView = getWindow().getDecorView().getRootView();
			
			//user code
		   Integer userID = prefs.getInt("USER_ID", -1);
		   // -1 means no logged-in user. A stored ID whose row is missing from the database
		   // triggers a logout, and the reminder flag is cleared so the next login can show the
		   // reminder again.
		   if (userID != -1)
		   {
			   RuntimeExceptionDao<User, Integer> userDao = getHelper().getUserDao();
			   this.mUser = userDao.queryForId(userID);
				if (mUser == null)
				{
					logOut(this);
					mAlreadyPoppedReminder = false;
				}else{
				eCommerceUrl = mUser.geteCommerceURL();
				enrollmentUrl = mUser.getEnrollmentURL();
     			eventUrl = mUser.getEventURL();
     		}		
		   } 
		   
           // The receiver gets this activity as its listener, so inventory-change broadcasts
           // arrive in receivedBroadcast. It is handed to CommonAPI setup in onResume.
           mBroadcastReceiver = new IabBroadcastReceiver(this);
	}


	@Override
	public void onResume()
	{
		Log.i("CustomHomeActivity","starting onResume");
		        
        super.onResume();

        // Registers for update() callbacks from the notification task. The matching remove is in
        // onPause, so only a visible home screen receives badge updates.
        CommonAPI.notificationsAsyncTaskListeners.add(this);

		registerReceivers();
	      
	    CCUsageStatsManager.setContext(getBaseContext());
	    CCUsageStatsManager.logUsagePageView(CCUsageStatsManager.UsageStatPageKey.US_HomePage);
	      
	      // start the async task that checks whether notifications need to be updated
	    if (CommonAPI.notificationsAsyncTask == null)
	    {
	    	CommonAPI.notificationsAsyncTask = (NotificationAsyncTask) new NotificationAsyncTask(this).execute("");
	    } else {
			Log.i("quinn", "HomeActivity - CommonAPI.notificationsAsyncTask is NOT null");
	    }

		// query the subscription state from Google Play at most every 12 hours
		if (getString(R.string.app_name).equalsIgnoreCase("BSG"))
		{
			long currentTime = Calendar.getInstance().getTimeInMillis();
			// 43200000 ms is 12 hours. The stored time is written only when a query is started, so
			// a default of 0 makes the first run always query.
			boolean timeToUpdate = CommonAPI.isPastDue(prefs.getLong("com.torbelor.app.datetime", 0L), currentTime, 43200000L);
			if (timeToUpdate) {
                // Once an inventory callback has stored the helper, it is reused. Before that,
                // CommonAPI builds the helper and listeners, and mGotInventoryListener is passed
                // so its result comes back here.
                if (mHelper != null) {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }else{
                    CommonAPI.setupIabHelperANDrecieversANDlisteners(this,mBroadcastReceiver, mGotInventoryListener);
                }
				prefs.edit().putLong("com.torbelor.app.datetime", currentTime).apply();
			}
		}
	      
		    Log.d(LOG_TAG, "onResume()");
			try {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
            String regId = GCMRegistrar.getRegistrationId(this);
            // An empty registration ID means the device is not registered yet, so registration is
            // requested. Otherwise the existing ID is copied to the service's static token.
            if (regId.length() == 0) {
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            } 
            else 			    
            {
				GCMIntentService.token = regId;
					Log.d(LOG_TAG, "Existing registration: " + regId);
				}
			    // Every notification is cleared whenever the home screen resumes.
			    NotificationManager mNotificationManager = 
			    		(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			        
			    //no matter what is in the bundle, clear notifications
			    
			    mNotificationManager.cancelAll();
			} 
			catch (NoClassDefFoundError e)
			{
				Log.e(LOG_TAG, "GCM Class not found!");
			}
			catch (UnsupportedOperationException ex) 
			{
				Log.e(LOG_TAG, "GCM Not Supported on this device.");
			}
			catch (Exception exe)
			{
				Log.e(LOG_TAG, "GCM exception thrown");
				exe.printStackTrace();
			}
			CommonAPI.loadLocale(this);
			
			// With banners off, the ticker is removed from the layout entirely (GONE) instead of
			// leaving a blank band.
			if (!CommonAPI.useBanners(this))
			{
				TickerSurfaceView tickerSurfaceView = (TickerSurfaceView) findViewById(R.id.tickerSurfaceView);
				tickerSurfaceView.setVisibility(View.GONE);			
			}
			
		    Intent myLocalIntent = getIntent();
		    Bundle myBundle = myLocalIntent.getExtras();
			
			sp = PreferenceManager.getDefaultSharedPreferences(this);
		    // Defaults to true, so the welcome dialog shows until the user picks "Don't Show
		    // Again".
		    boolean show_new_user_message = sp.getBoolean("show_new_user_message", true);
		    
		    // The welcome dialog is only for one specific app name and needs a loaded user for the
		    // greeting. In every other case the code falls through to the one-time reminder logic.
		    if (show_new_user_message && getString(R.string.app_name).equalsIgnoreCase("strongbrook"))
		    {
				if ( mUser != null)
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					//set properties for alertDialogBuilder
					alertDialogBuilder.setTitle("Summit Guidance Circle")
					.setMessage("Welcome " + mUser.getFirstName() + "\n Start your journey to a bigger life today!\n")
					.setPositiveButton("Enter", new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.cancel();
						}
					})
					.setNegativeButton("Don't Show Again", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which)
						{
							sp = PreferenceManager.getDefaultSharedPreferences(CustomHomeActivity.this);
							// commit writes synchronously, so the flag is stored before the dialog
							// closes.
							sp.edit().putBoolean("show_new_user_message", false).commit();
							dialog.cancel();
						}
					})
					.setNeutralButton("Start Here",new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							CommonAPI.startWebViewIntent(CustomHomeActivity.this, getResources().getString(R.string.web_link_ecommerce));
						}
					});

					alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
		    } else {
		    
		    // The flag is set before the intent is checked, so any resume uses up the reminder
		    // chance, even one that shows no dialog.
		    if (!mAlreadyPoppedReminder)
		    {
			mAlreadyPoppedReminder = true;
			String intent_from_login = "";
			if (myBundle != null) 
			{
				intent_from_login = myBundle.getString("update_completed_from_login");
				// A missing extra becomes an empty string so that the equals check below cannot
				// throw.
				intent_from_login = (intent_from_login != null ? intent_from_login : "");
			}			

			if (intent_from_login.equals("update_completed_from_login"))
			{
				// show the flip chart reminder after an update that was started from login
				if (!getResources().getString(R.string.app_name).equalsIgnoreCase("strongbrook"))
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					//set properties for alertDialogBuilder
					alertDialogBuilder.setTitle(R.string.home_flipchart_reminder_title)
					.setMessage(R.string.home_flipchart_reminder_description)
					.setNegativeButton(R.string.home_flipchart_reminder_okay,new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.cancel();
						}
					});
					alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
		    }
		    }
		    
			//update banners service
			if (CommonAPI.useBanners(this))
			{
				// The banner refresh ends with a GET_BANNERS_COMPLETE broadcast handled by
				// mBannerReceiver.
				Intent intent = new Intent(this, UpdateCheckService.class);
				intent.putExtra("PARAM_BOOL_UPDATE_BANNERS", true);
				startService(intent);
			}
			
			//update GCM push notifications
			Intent intent = new Intent(this, UpdateCheckService.class);
			intent.putExtra("PARAM_BOOL_REGISTER_PUSHNOTIFICATIONS", true);
			startService(intent);
			
			layoutButtons();
			
		    // The unread count is read from preferences. Zero or less hides the badge with
		    // INVISIBLE, so the button layout keeps its space.
		    Button baloon = (Button)findViewById(R.id.NotificationsCircle);
		    if (baloon != null)
		    {
			   sp = PreferenceManager.getDefaultSharedPreferences(this);
			   int unreadCount = sp.getInt("unread_count", 0);
			   if (unreadCount > 0)
			   {
				   baloon.setText(""+unreadCount);
				   baloon.setVisibility(View.VISIBLE);
				   Log.d("Morgan","Set Notification Circle Visible. count: " + unreadCount);
			   }else{
				   baloon.setVisibility(View.INVISIBLE);
				   Log.d("Morgan","Set Notification Circle InVisible. count: "+ unreadCount);
			   }
		   }else{
			   Log.d("Morgan","Could not location notification circle");
		   }
			
	      		
	}

    @Override
    public void onPause()
    {
    	Log.i("CustomHomeActivity","started onPause");
        super.onPause();
        CommonAPI.notificationsAsyncTaskListeners.remove(this);
        unregisterReceivers();
        if (alertDialog != null)
        {
        	// Cancelling here keeps a dialog from outliving the activity's window.
        	alertDialog.cancel();
        }
       }
	
	@Override
	protected void onDestroy()
	{
		Log.i("CustomHomeActivity","started onDestroy");
		super.onDestroy();
		if (databaseHelper != null) 
		{
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}
	
	/**
	 * Called from both onCreate and onResume. Each receiver gets its own action filter, and the
	 * custom-menu broadcast triggers a full button relayout.
	 */
	public void registerReceivers()
	{
		 new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE"); 

		 IntentFilter f = new IntentFilter("com.torbelor.presentation.action.GET_BANNERS_COMPLETE");
		 registerReceiver(mBannerReceiver, f);					

		 IntentFilter f2 = new IntentFilter("com.torbelor.presentation.action.ACTION_CUSTOM_MENUS_DOWNLOADED");
		 registerReceiver(mCustomMenusReciever, f2);					
	}
	
	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	 * Each call is wrapped separately, so a failure on the first one still lets the second run.
	 */
	public void unregisterReceivers()
	{		 
		try{
			unregisterReceiver(mBannerReceiver);
		}catch ( Exception e){}
		
	try{
	unregisterReceiver(mCustomMenusReciever);
	} catch ( Exception e) {}			
	}

	/**
	 * Lazily gets the shared ORMLite helper. Every database access in this activity goes through
	 * it so that onDestroy knows whether to release.
	 */
	private DatabaseHelper getHelper() 
	{
		if (databaseHelper == null) 
		{
			databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return databaseHelper;
	}

	@Override
	public void failure(RetrofitError error) 
	{
	}

	@Override
	public void success(User user, Response response) 
	{
		if (user != null)
		{
			Integer userID = user.getUserID();
			if (userID != null)
			{
				RuntimeExceptionDao<User, Integer> userDao = getHelper().getUserDao();
				// createIfNotExists leaves an existing row with the same ID untouched.
				userDao.createIfNotExists(user);
					
				Integer lastUserId = prefs.getInt("LAST_USER_ID", -1);
				// -1 means no earlier login, so there is nothing to wipe.
				if (lastUserId != -1)
				{
					// if last userID doesnt match the current UserID delete/wipe out current data
					if (!lastUserId.equals(userID))
					{
						RuntimeExceptionDao<FCPresentation, Integer> presentationsDao = getHelper().getPresentationDao();
						QueryBuilder<FCPresentation, Integer> queryBuilder = presentationsDao.queryBuilder();
					    
						List<FCPresentation> presentationsList = null;
						try
						{
				    		// The presentations are read before the tables are emptied, because
				    		// their IDs are needed afterwards to clear the cached update times.
				    		presentationsList = queryBuilder.query();
						} 
						catch (SQLException e1) 
						{
							e1.printStackTrace();
						}

						// Raw deletes empty the content tables of the previous user: training,
						// presentations, categories, notifications and slides.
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
								//need to clear the flipchart preference so we download again
								SharedPreferences.Editor editor = prefs.edit();
								// Blanking the stored last-update time makes the flip chart for
								// that presentation download again.
								String lastUpdate_presentationId = FLIP_CHART_LAST_UPDATE + "_" + presentation.getPresentationID();
								editor.putString(lastUpdate_presentationId, "");
								editor.commit();
							}
						}
					}
				}
				
				// The login time is stored as epoch milliseconds.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("USER_ID", userID);
				editor.putInt("LAST_USER_ID", userID);
				Date d = new Date();
				editor.putLong("LAST_LOGIN_DATE", d.getTime());
				editor.commit();
			}
		}
	}

	
	/**
	 * Rebuilds the home buttons from scratch. The container is emptied, then each configured row
	 * gets its own horizontal LinearLayout, with sizes scaled from the configuration's base width
	 * to the current screen width.
	 */
	public void layoutButtons()
	{
		Log.i(LOG_TAG,"setViews 1a");
		new LinearLayout(this);
		new ScrollView(this);
		
		
		if (mButtonPerformedLayout)
		{
			Log.d("Morgan","Don't do layout more than once. for now do it");
		}
		Log.i(LOG_TAG,"setViews break 1");
		DataManager dataManager = new DataManager(this);
		
		if (rootView == null)
		{
			Log.d(LOG_TAG,"rootView was null");
		}
		// removeAllViews clears the rows from the previous call, so repeated calls from onResume
		// or the menu receiver do not stack rows.
		LinearLayout myLayout = (LinearLayout) getWindow().getDecorView().findViewById(R.id.rlContent);
		if (myLayout == null)
		{
			Log.d(LOG_TAG,"myLayout was null");
		}
			myLayout.removeAllViews();  
		
		Log.i(LOG_TAG,"setViews break 1b");
		List<Object> homePageRowsList = null;
		// Phones and tablets have separate row lists, chosen by the string passed to homePageRows.
		if (!CommonAPI.isTablet(this)) //phone
		{
			homePageRowsList = dataManager.homePageRows("phone");
		}else{ // tablet
			homePageRowsList = dataManager.homePageRows("tablet");
		}
		
		String packageName = getApplicationContext().getPackageName();
		
		int rowCount = 0;
		boolean firstTimeThrough = true;
		// Each row is a map holding "buttonConfiguration" (a JSON string), "numButtons" and
		// entries "button1" through "buttonN", each of which is a map describing one button.
		for (Object configItem : homePageRowsList)
		{
			rowCount ++;
			if (rowCount > 1)
				mButtonPerformedLayout = true;
			
			Log.d(LOG_TAG, "create row.");
			@SuppressWarnings("unchecked")
			HashMap<String, Object> hashmap = (HashMap<String, Object>) configItem;
			String configurationJson = (String) hashmap.get("buttonConfiguration");
			Integer numButtons = (Integer) hashmap.get("numButtons");
			Log.d(LOG_TAG, "create row. numbuttons:  " + numButtons);
			
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);			

			// A row with no buttons or an empty configuration string is skipped entirely.
			if (numButtons > 0 && configurationJson.length() > 0)
			{
				try
				{
					Log.d(LOG_TAG, "before json create." + configurationJson);
					ButtonConfigurationJson configuration = ButtonConfigurationJson.fromJson(configurationJson);
					Log.d(LOG_TAG, "after json create.");
					
					int baseWidth = configuration.defaultWidth;
					int width = size.x;
					// eightPercent is 85% of the screen width and is used as the phone row width.
					// On a 1080 px screen it is 918.
					int eightPercent = (int) ((float) width * 0.85f);
					int ninetyPercent = (int) ((float) width * 0.9f);
					// button sizes in the configuration are relative to baseWidth
					double scaleFactor = ((double) width) / baseWidth;
					
					if (configuration != null)
					{
						if (configuration.backgroundImage != null && configuration.backgroundImage.length() > 0)
						{
							Log.d("morgan", "TO-DO need to setbackground image:" + configuration.backgroundImage);
							// Resource lookup uses the file name without ".png", in lower case, so
							// "Home_BG.png" becomes "home_bg". getIdentifier returns 0 when no
							// drawable has that name, and the image step is then skipped.
							String image = configuration.backgroundImage.replace(".png", "").toLowerCase();
							
							int id = getResources().getIdentifier(image, "drawable",
									packageName);
							if (id > 0)
							{
								
								Drawable replacer = null ;
								// The themed getDrawable overload exists from Lollipop on; older
								// releases use the one-argument form.
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
								{
									replacer = (Drawable)getResources().getDrawable(id, getTheme());
								} else {
									replacer = (Drawable)getResources().getDrawable(id);
								}
														
								// On tablets the background goes on the content container, and on
								// phones on the enclosing scroll view, so it also covers the
								// scrolled area.
								if (CommonAPI.isTablet(this))
								{
									Log.d("morgan","Setting background image for tablet");
									myLayout.setBackground(replacer);
								}else{
									ScrollView sw = (ScrollView) getWindow().getDecorView().findViewById(R.id.HomePageScroll);
				                    if (sw !=null  )
				                    {
				                    	Log.d("morgan", "Setting background image for phone");
				                    	sw.setBackground(replacer);
				                    }
								}
							}
						}

						if (configuration.bizAppHeaderImage != null && configuration.bizAppHeaderImage.length() > 0)
						{
							Log.d(LOG_TAG, "TO-DO need to biz app header image:" + configuration.bizAppHeaderImage);

							RelativeLayout header = (RelativeLayout) getWindow().getDecorView().findViewById(R.id.rlHeader);
							if (header != null)
							{
								String image = configuration.bizAppHeaderImage.replace(".png", "").toLowerCase();
								
								int id = getResources().getIdentifier(image, "drawable",
										packageName);
								if (id > 0)
								{
									Log.d(LOG_TAG, "Setting header image:");
									Drawable replacer = null ;
									if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
									{
										replacer = (Drawable)getResources().getDrawable(id, getTheme());
									} else {
										replacer = (Drawable)getResources().getDrawable(id);
									}
																		
									header.setBackground(replacer);
									
									ImageView iw =  (ImageView) getWindow().getDecorView().findViewById(R.id.NavLogo);
									if (iw != null)
									{
										// After the header image is set, the logo is hidden on
										// tablets and shown on phones.
										if (CommonAPI.isTablet(this))
										{
											Log.d(LOG_TAG, "Setting logo image invisible for tablet");
											iw.setVisibility(View.INVISIBLE);
										}else{
											Log.d("Morgan", "Setting logo image visible for phone");
											iw.setVisibility(View.VISIBLE);
										}
									}
								}
							}
						}

						// Only the presence of a scroll bar image name is checked. The ticker
						// colour then depends on whether the user's primary group is 2.
						if (configuration.scrollBarImage != null && configuration.scrollBarImage.length() > 0)
						{
							Log.d(LOG_TAG, "TO-DO need to scrollBarImage image:" + configuration.scrollBarImage);
							User user = new DataManager(this).userAccount();
							TickerSurfaceView tickerSurfaceView = (TickerSurfaceView) this.findViewById(R.id.tickerSurfaceView);
							
							if (tickerSurfaceView != null)
							{
								if (user.getPrimaryGroupID() == 2)
								{
								tickerSurfaceView.setBackgroundColor(getResources().getColor(R.color.banner_bg));
								}else{
								tickerSurfaceView.setBackgroundColor(getResources().getColor(R.color.banner_bg_2));
								}
							}
						}

						if (configuration.shareButtonImage != null && configuration.shareButtonImage.length() > 0)
						{
							Log.d(LOG_TAG, "TO-DO need to shareButtonImage image:" + configuration.shareButtonImage);
							ImageButton helpButton = (ImageButton) this.findViewById(R.id.HelpButton);
							
							if (helpButton != null)
							{							
								User user = new DataManager(this).userAccount();
								if (user != null && user.getPrimaryGroupID() == 2)
								{
								helpButton.setBackgroundColor(getResources().getColor(R.color.banner_bg));
								}else{
							     helpButton.setBackgroundColor(getResources().getColor(R.color.banner_bg_2));
								}
							}
						}
					} else {
						Log.d(LOG_TAG, "Configuration was null");
					}
					// Each row is a horizontal LinearLayout that is filled with buttons and added
					// to the container only after all of them are built. An exception mid-row
					// leaves the whole row out.
					LinearLayout rowView = new LinearLayout(this);
					rowView.setOrientation(LinearLayout.HORIZONTAL);
					Integer verticalPadding = 0;
					LinearLayout.LayoutParams linLayoutParam;
	
					// Tablet rows wrap their content. Phone rows are fixed at 85% of the screen
					// width and centred, and only the first phone row gets a 30 px top margin.
					if (CommonAPI.isTablet(this))
					{
						Integer horizontalRowWidth = 720;
						linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					}else{
						Integer horizontalRowWidth = eightPercent;
						linLayoutParam = new LinearLayout.LayoutParams(horizontalRowWidth, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
						linLayoutParam.gravity = Gravity.CENTER;
						if (firstTimeThrough)
						{
							firstTimeThrough = false;
							linLayoutParam.setMargins(verticalPadding, 30, 0, verticalPadding);	
						}												
					}
					rowView.setLayoutParams(linLayoutParam);
					rowView.setGravity(Gravity.CENTER);

					Integer maxHeight = 0;
					Integer theWidth = 0;
					// Buttons are numbered from 1. The configuration only defines sizes for
					// button1 to button4, so a fifth button gets an empty size string and is
					// skipped below.
					for (int buttonIndex = 1; buttonIndex <= numButtons; buttonIndex ++)
					{
						Log.d(LOG_TAG, "create button " + buttonIndex + " of " + numButtons);
						String buttonName = "button" + buttonIndex;
						
						@SuppressWarnings("unchecked")
						HashMap<String, Object> buttonMap = (HashMap<String, Object>) hashmap.get(buttonName);
						if (buttonMap != null)
						{
							String key = (String) buttonMap.get("key");
							
							View buttonView;
								// Buttons keyed "notifications" or "messages" use the layout that
								// contains the unread badge, which onResume and update() look up
								// by ID.
								if (key.equalsIgnoreCase("notifications") || key.equalsIgnoreCase("messages")) 
							{
								buttonView = getLayoutInflater().inflate(R.layout.activity_hm_btn_w_notification, myLayout, false);
							} else {
								buttonView = getLayoutInflater().inflate(R.layout.activity_home_button, myLayout, false);
							}
							
							Integer buttonWidth = 0;
							Integer buttonHeight = 0;
							Integer paddingBetween = 0;
							Integer paddingTopSmall = 0;
							Integer paddingTop = 0;
							Integer paddingSides = 0;
							String buttonConfigString = "";
							if (buttonIndex == 1)
							{
								buttonConfigString = configuration.button1;
							}else if (buttonIndex == 2)
							{
								buttonConfigString = configuration.button2;
							}else if (buttonIndex == 3)
							{
								buttonConfigString = configuration.button3;
							}else if (buttonIndex == 4)
							{
								buttonConfigString = configuration.button4;
							}
							// "width,height" of the button, scaled to the screen width
							String[] values = buttonConfigString.split(",");
							if (values.length > 1)
							{
								buttonHeight = (int) (Integer.parseInt(values[1]) * scaleFactor);
								buttonWidth = (int)  (Integer.parseInt(values[0]) * scaleFactor);
								paddingBetween = (int) (configuration.paddingBetween * scaleFactor);
								// Example: paddingBetween 10 at factor 3.0 gives 30, and half of
								// that gives a paddingTopSmall of 15.
								paddingTopSmall = (int) (paddingBetween / 2.0);
								paddingTop = (int) (configuration.paddingTop * scaleFactor);
								paddingSides = (int) (configuration.paddingSides * scaleFactor);

								theWidth += buttonWidth;
								
								if (buttonHeight > maxHeight)
									maxHeight = buttonHeight;
								
								Log.i(LOG_TAG,"sizes (" + Integer.parseInt(values[1]) + ", " + buttonHeight + ", " + buttonWidth + ", " + scaleFactor + ", "+ width + ", " + eightPercent + ", " + baseWidth + ")");
								Log.i(LOG_TAG,"padding (" + paddingBetween + ", " +  paddingTopSmall + ", " + paddingTop +  ", " + paddingSides + ")");
								
        						TextViewFont textView = (TextViewFont) buttonView.findViewById(R.id.HomePageButtonText);
        						String text = (String) buttonMap.get("name");
   
        						String imageFull;
								if (!CommonAPI.isTablet(this)) //phone
								{
									imageFull = (String) buttonMap.get("phoneImage");
								}else{ // tablet
									imageFull = (String) buttonMap.get("tabletImage");
								}
								final String type = (String) buttonMap.get("type");
								final String value = (String) buttonMap.get("value2");

								// Same naming rule as the background: ".png" is removed and the
								// name is lower-cased before the drawable lookup.
								String image = imageFull.replace(".png", "").toLowerCase();
								
								// For one specific app name the button keeps no caption, since the
								// text is not set.
								if (!getApplication().getString(R.string.app_name).equalsIgnoreCase("rain"))
								{
									textView.setText(text);
								}
								
								ImageButton imageButton = (ImageButton) buttonView.findViewById(R.id.HomePageButton);

								int id = getResources().getIdentifier(image, "drawable",
										packageName);
								if (id > 0)
								{
									Drawable replacer = null ;
									if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
									{
										replacer = (Drawable)getResources().getDrawable(id, getTheme());
									} else {
										replacer = (Drawable)getResources().getDrawable(id);
									}
														
									// The same drawable is set as both background and image, so it
									// fills the sized button.
									imageButton.setBackground(replacer);
									
									imageButton.setImageDrawable(replacer);
									
									imageButton.invalidate();
								} else {
									Log.d(LOG_TAG, "int id = 0");
								}

								if (imageButton != null)
								{										
									// The touch listener only tints the image and returns false,
									// so the click listener still gets the tap.
									imageButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(imageButton));
									imageButton.setOnClickListener(new View.OnClickListener() 
									{
										@Override
										public void onClick(View v) 
										{
											// type and value are final captures of this button's
											// map entries, so each button sends its own pair.
											processClick(type,value);
										}
									});
									
									imageButton.getLayoutParams().height = buttonHeight;
									imageButton.getLayoutParams().width = buttonWidth;

								    // The cast assumes the button sits in a RelativeLayout inside
								    // the inflated button layout. Anything else throws
								    // ClassCastException, which is caught for the row.
								    RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) imageButton.getLayoutParams());
								    lp.height = buttonHeight;
								    lp.width = buttonWidth;
								    // Margin rules apply in this order: a tablet with exactly two
								    // rows uses large gaps (for paddingBetween 30, the first row
								    // is 180 from the top and the second has 300 below it); then
								    // the last row gets a bottom margin of 2 times paddingBetween
								    // on tablets or 3 times on phones; every other row gets
								    // paddingBetween on the left and top.
								    if (homePageRowsList.size() == 2 && CommonAPI.isTablet(this))
								    {
								    if (rowCount ==1)
								    {
									    Log.d(LOG_TAG, "set button margins 1");
										lp.setMargins(paddingBetween, (paddingBetween * 6), 0, 0);
										imageButton.setLayoutParams(lp);
								
										RelativeLayout.LayoutParams lp1 = ((RelativeLayout.LayoutParams) textView.getLayoutParams());
										// The caption's left margin grows by the same amount as
										// the button's, so it stays aligned with the image.
										lp1.leftMargin += paddingBetween;
										textView.setLayoutParams(lp1);
								    }else
								    {
									    Log.d(LOG_TAG, "set button margins 2");
									    lp.setMargins(paddingBetween, paddingBetween, 0, paddingBetween * 10);
									    imageButton.setLayoutParams(lp);   
									    
									    lp = ((RelativeLayout.LayoutParams) textView.getLayoutParams());
										lp.leftMargin += paddingBetween;
										textView.setLayoutParams(lp);
								    }
								    }else if (homePageRowsList.size() == rowCount && CommonAPI.isTablet(this)) //bigger paddings for the last row
								    {
									    Log.d(LOG_TAG, "set button margins 3");
										lp.setMargins(paddingBetween, (paddingBetween), 0, (paddingBetween * 2));
										imageButton.setLayoutParams(lp);
							
										lp = ((RelativeLayout.LayoutParams) textView.getLayoutParams());
										lp.leftMargin += paddingBetween;
										textView.setLayoutParams(lp);
								    }else if (homePageRowsList.size() == rowCount && !CommonAPI.isTablet(this)) //bigger paddings for the last row
								    {
									    Log.d(LOG_TAG, "set button margins 3a (bottom row on phone 2)");
										lp.setMargins(paddingBetween, (paddingBetween), 0, (paddingBetween * 3));
										imageButton.setLayoutParams(lp);
							
										lp = ((RelativeLayout.LayoutParams) textView.getLayoutParams());
										lp.leftMargin += paddingBetween;
										textView.setLayoutParams(lp);
								    }else if (CommonAPI.isTablet(this))
								    {
									    Log.d(LOG_TAG, "set button margins 4");
									    lp.setMargins(paddingBetween, paddingBetween, 0, 0);
	
					
										imageButton.setLayoutParams(lp);							
										
										lp = ((RelativeLayout.LayoutParams) textView.getLayoutParams());
										lp.leftMargin += paddingBetween;
										textView.setLayoutParams(lp);
								    }else{
									    Log.d(LOG_TAG, "set button margins 5");
										lp.setMargins(paddingBetween, paddingBetween, 0, 0);
										imageButton.setLayoutParams(lp);							
										imageButton.requestLayout();
										
										RelativeLayout.LayoutParams lp1 = ((RelativeLayout.LayoutParams) textView.getLayoutParams());
										lp1.leftMargin += paddingBetween;
										textView.setLayoutParams(lp1);
										textView.requestLayout();
								    }									
								}else{
									Log.d(LOG_TAG, "button was null");
								}
								
								Log.d(LOG_TAG, "add button to row 29");
								rowView.addView(buttonView);
							}

					   	}

					}
					Log.d(LOG_TAG, "add row to view");
					myLayout.addView(rowView);
				} 
				catch (NumberFormatException e) 
				{
					e.printStackTrace();
				} 
				catch (Resources.NotFoundException e) 
				{
					e.printStackTrace();
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	
	/**
	 * Routes a button tap by its configured type: "appPage" opens an in-app screen, "url" opens a
	 * non-empty address in the web view, and "library" opens the training screen for that library
	 * ID. Other types do nothing, and type must not be null because equals is called on it.
	 */
	public void processClick(String type, String value)
	{
        Log.d(LOG_TAG, "processClick 4 type/value: " + type + " :: " + value);
		if (type.equals("appPage"))
			launchAppPage(value);
		else if (type.equals("url"))
		{
			if (value != null && value.length() > 0)
			{
				CommonAPI.startWebViewIntent(this, value);
			}
		}
		else if (type.equals("library"))
		{
			Intent myintent = new Intent(CustomHomeActivity.this, TrainingMainActivity.class);
			Bundle myData = new Bundle();
			// "refresh" is set so the training screen reloads for the library given in
			// "libraryID".
			myData.putBoolean("refresh", true);
			myData.putString("libraryID", value);
			if(myintent != null)
			{
				myintent.putExtras(myData);
				startActivity(myintent);
			}
        }
	}
	
	/**
	 * Matches the page name case-insensitively. Names that match no branch do nothing.
	 */
	public void launchAppPage(String page)
	{
		Log.d(LOG_TAG, "Home Page launchAppPage: **" + page + "**");
		if (page.equalsIgnoreCase("contacts")) 
		{
			Intent myintent = new Intent(CustomHomeActivity.this, ContactInfoActivity.class);
			Bundle myData = new Bundle();
			myData.putInt("current_contact", 0);
			myintent.putExtras(myData);
			startActivity(myintent);
		}else if (page.equalsIgnoreCase("followup"))
		{
			Intent myintent = new Intent(CustomHomeActivity.this, ActivityFollowup.class);
			startActivity(myintent);
			
		}else if (page.equalsIgnoreCase("home"))
		{
			Intent myintent = new Intent(CustomHomeActivity.this, HomeActivity.class);
			startActivityForResult(myintent, 0);
		}else if (page.equalsIgnoreCase("ecommerce"))
		{
			DataManager dataManager = new DataManager(this);
			User user = dataManager.userAccount();
			Log.d(LOG_TAG, "geteCommerceURL: " + user.geteCommerceURL());
			// The URL comes from the user row in the database, not from the copy cached in
			// onCreate. An empty value shows an explanation only for one specific app name, and
			// the wording depends on whether the user's primary group is 2.
			if (user.geteCommerceURL().length() > 0)
			{
					CommonAPI.startWebViewIntent(this, user.geteCommerceURL());
			}else{
				//field was empty
				Log.d(LOG_TAG, "geteCommerceURL was null: " + page);
				if (getApplication().getString(R.string.app_name).equalsIgnoreCase("BSG"))
				{
					if (user.getPrimaryGroupID() == 2)
					{
						String message = "Be sure you have entered your enrollment URL Link In Your Settings To Access This Feature";
						CommonAPI.makeAndShowAlertDialog(alertDialog, CustomHomeActivity.this, "No URL setup", message, "Ok");
					}else{
						String message = "No URL setup for My Enrollment.  Please contact the person who shared the app with you to help you further.";
						CommonAPI.makeAndShowAlertDialog(alertDialog, CustomHomeActivity.this, "No URL setup", message, "Ok");
					}
				}
			}
		}else if (page.equalsIgnoreCase("enrollment"))
		{
			DataManager dataManager = new DataManager(this);
			User user = dataManager.userAccount();
			// An empty enrollment URL always shows a dialog: group 2 users are told to enter it in
			// settings, and others are told to contact whoever shared the app.
			if (user.getEnrollmentURL().length() > 0)
			{
					CommonAPI.startWebViewIntent(this, user.getEnrollmentURL());
				
			}else{
				
				if (user.getPrimaryGroupID() == 2)
				{
					String message = "Be sure you have entered your Buy Retail URL Link In Your Settings To Access This Feature";
					CommonAPI.makeAndShowAlertDialog(alertDialog, CustomHomeActivity.this, "No URL setup", message, "Ok");
				}else{
					String message = "No URL setup for Buy Retail.  Please contact the person who shared the app with you to help you further.";
					CommonAPI.makeAndShowAlertDialog(alertDialog, CustomHomeActivity.this, "No URL setup", message, "Ok");
				
				}
				
			}
		}else if (page.equalsIgnoreCase("settings"))
		{
			Intent myintent = new Intent(CustomHomeActivity.this, AccountActivity.class);
			startActivityForResult(myintent, 0);
		}else if (page.equalsIgnoreCase("calendar"))
		{
			Intent myintent = new Intent(CustomHomeActivity.this, CalendarActivity.class);
			startActivityForResult(myintent, 0);
		}
		else if (page.equalsIgnoreCase("social"))
		{
			Intent myintent = new Intent(CustomHomeActivity.this, SocialActivity.class);
			startActivityForResult(myintent, 0);
		}
		else if (page.equalsIgnoreCase("messages"))
		{
			Intent myintent = new Intent(CustomHomeActivity.this, NotificationsActivity.class);
			startActivityForResult(myintent, 0);
		}else if (page.equalsIgnoreCase("presentations"))
		{
			Intent myintent = new Intent(CustomHomeActivity.this, FlipChartActivity.class);
			startActivityForResult(myintent, 0);
		}
		else if (page.equalsIgnoreCase("contact_qualifier"))
		{
			Intent intent = new Intent(this, ActivityContactManager.class);
			startActivityForResult(intent, 0);
		}else if (page.equalsIgnoreCase("personal_url"))
		{
			DataManager dataManager = new DataManager(this);
			User user = dataManager.userAccount();
			if (user.getPersonalURL().length() > 0)
			{
					CommonAPI.startWebViewIntent(this, user.getPersonalURL());
				
			}else{
				
				if (user.getPrimaryGroupID() == 2)
				{
					String message = "Be sure you have entered your personal URL Link In Your Settings To Access This Feature";
					CommonAPI.makeAndShowAlertDialog(alertDialog, CustomHomeActivity.this, "No URL setup", message, "Ok");
				}else{
					String message = "No URL setup for Buy Wholesale.  Please contact the person who shared the app with you to help you further.";
					CommonAPI.makeAndShowAlertDialog(alertDialog, CustomHomeActivity.this, "No URL setup", message, "Ok");
				}
				
			}
		}else if (page.equalsIgnoreCase("deductr_app"))
		{
			Log.i("Morgan", "Launch Deductr App");
			String packageName = "com.deductr.deductr2";
		    // getLaunchIntentForPackage returns null when the package is not installed. The store
		    // listing for the same package is opened instead.
		    Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
		    if (intent != null)
		    {
		    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	startActivity(intent);
		    }else{
		    	// not installed, open the store listing
		    	intent = new Intent(Intent.ACTION_VIEW);
		    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	intent.setData(Uri.parse("market://details?id=com.deductr.deductr2"));
		    	startActivity(intent);
		    }
		}else if (page.equalsIgnoreCase("my_reports"))
		{
			CommonAPI.startWebViewIntent(CustomHomeActivity.this, getResources().getString(R.string.web_link_my_reports));
		}
	}
	
    @Override				
    public void receivedBroadcast() 	
    {									
	      // Received a broadcast notification that the inventory of items has changed	
        Log.d(LOG_TAG, "Received broadcast notification. Querying inventory.");	
        if (mHelper != null) 	
        {						
            mHelper.queryInventoryAsync(mGotInventoryListener);	
        }						
    }	
    
    // Listener that's called when we finish querying the items and subscriptions we own	
    public IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()	
    {	
    // The helper is read from CommonAPI at this point, which is how mHelper gets set after
    // CommonAPI setup; a null shared helper ends the callback.
    public void onQueryInventoryFinished(IabResult result, Inventory inventory)	
        {
        if (CommonAPI.mHelper == null) return;
    	mHelper = CommonAPI.mHelper;
        Log.d(LOG_TAG, "Query inventory finished.");
        if (mHelper == null) return;
        // Is it a failure?
        if (result.isFailure())
        {
        	CommonAPI.makeAndShowAlertDialog(alertDialog, CustomHomeActivity.this, "", "Failed to query inventory: " + result, "Ok");
            return;
        }
        else {
        	Log.d(LOG_TAG, "Query inventory was successful.");	
	        Purchase advocateMontlySubscription = inventory.getPurchase("presentation_app_subscription2");
	        Purchase advocateYearlySubscription = inventory.getPurchase("presentation_app_subscription_advocate_year2");
	        Purchase customerYearlySubscription = inventory.getPurchase("presentation_app_subscription_customer");

	        // Any one of the three subscription products counts as subscribed.
	        mSubscribed = ((advocateMontlySubscription != null)  || (advocateYearlySubscription != null) || (customerYearlySubscription != null));

	        // load the user and store its payload according to the subscription state
		    if (mUser == null)
		    {
			// The user is loaded here if onCreate found none, for example when no user was stored
			// at that time.
			Integer userID = prefs.getInt("USER_ID", -1);
			if (userID != -1)
			{
				RuntimeExceptionDao<User, Integer> userDao = getHelper().getUserDao();
				mUser = userDao.queryForId(userID);
			}
		    }
		    
		    if (mUser != null)
			{
				if (!mSubscribed)
				{
					// The payload records the subscription state, and sync status 1 marks the row
					// for upload, which UserHandler starts right after the update.
					mUser.setPayload("");
				}else{
					mUser.setPayload("subscribed_via_google_play");
				}
				mUser.setSyncStatus(1);
				
				RuntimeExceptionDao<User, Integer> userDao = getHelper().getUserDao();
				userDao.update(mUser);
				UserHandler uHandler = new UserHandler();
				uHandler.uploadRecords(CustomHomeActivity.this);
			}
		    
		    // userCheck runs whenever the query succeeds, even when no user row could be loaded.
		    userCheck();
    }}
    };
        
	  @Override
      public void onActivityResult(int requestCode, int resultCode, Intent data) 
      {
      	Log.d("quinn", "onActivityResult(" + requestCode + "," + resultCode + "," + data);	
          
	          // Pass on the activity result to the helper for handling	
	          if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) 	
	          {
				// not handled, so handle it ourselves
				super.onActivityResult(requestCode, resultCode, data);	
	          } 
	          else 	
	          {
	        	  Log.d("quinn", "onActivityResult handled by IABUtil.");	
	          }		
      }	

	    /**
	     * Builds a Retrofit adapter against the base URL and asks the server for this user's
	     * status, sending the user ID, platform, app name without spaces, installation ID, OS
	     * release and app version. No request is made when no user ID is stored.
	     */
	    public void userCheck()
	    {
	   	  Gson gson = new GsonBuilder().create();
		  mRestAdapter = new RestAdapter.Builder().setServer(getResources().getString(R.string.base_url)).setConverter(new GsonConverter(gson)).setDebug(true).build();
		  ServerInterface si = mRestAdapter.create(ServerInterface.class);
		  
		  String app = getResources().getString(R.string.app_name).replace(" ","");
		  String versionNumber = "";
		  		  
		  try {
			// A lookup failure leaves the version as an empty string, and the request is still
			// sent.
			versionNumber = getPackageManager().getPackageInfo(getPackageName(),
			          0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		  	Integer userID = prefs.getInt("USER_ID", -1);
			if (userID != -1)
			{
				si.checkUser(userID.toString(), "Android", app , InstallationIdentifier.id(BaseApplication.getAppContext()), android.os.Build.VERSION.RELEASE, versionNumber,"3", new UserCheckCallbackHandler());
			}
		  
	    }

	    /**
	     * Handles the server's account status. Anything not containing "active" logs the user out,
	     * and a purchase requirement logs out only users with neither a payload nor receipt data.
	     */
	    private class UserCheckCallbackHandler implements Callback<JSONObject>
	    { 
	        @Override 
	        public void failure(RetrofitError exception) 
	        {
	            // Network or conversion errors are only logged, so the user stays logged in.
	            Log.e(this.getClass().getSimpleName(), "Exception from Retrofit: ", exception);
	        } 

	        @Override 
	        public void success(JSONObject json, Response response) 
	        {
	           String decoded_response = "";
	           JSONObject response_json = null;
	           String user_status = "";
	           
	        	// The raw body is decoded again as UTF-8 instead of using the converted argument.
	        	// A decode or parse failure leaves user_status empty, and the user is then treated
	        	// as inactive.
	        	TypedByteArray typedBytes = (TypedByteArray) response.getBody();
	        	byte[] bytes = typedBytes.getBytes();
	        	try
	        	{
					decoded_response = new String(bytes, "UTF-8");
		            Log.i("quinn", "decode_response: " + decoded_response);

				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
	        	
	            response_json = null;
				try {
					response_json = new JSONObject(decoded_response);
					Log.i("quinn", "response_json: " + response_json);
				} catch (JSONException e) {
					e.printStackTrace();
				}

	        	if (response_json != null)
	        	{
					JSONObject results;
					try {
						results = response_json.getJSONObject("results");
						Log.i("quinn", "results: " + results);
						user_status = results.optString("status");
						Log.i("quinn", "user_status: " + user_status);						
						
					} catch (JSONException e) {
						e.printStackTrace();
					}    
	        	}
	        	// The check is on substrings, so the purchase branch below runs only when the
	        	// status contains both "active" and "need_to_purchase".
	        	if (!user_status.contains("active"))
	        	{
	        	 //logout
	        		SharedPreferences.Editor editor = prefs.edit();
	        		// Removing USER_ID and zeroing both timestamps makes the next launch require a
	        		// login and makes the update and subscription checks run right away.
	        		editor.remove("USER_ID");
	        		editor.putLong("LAST_TIME_UPDATE_CHECK_SERVICE_HAPPENED", 0L).apply();
	                editor.putLong("com.torbelor.app.datetime", 0L).apply();
	                editor.apply();
	            	Intent loginIntent = new Intent(CustomHomeActivity.this, LoginActivity.class);
		        	loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	if(loginIntent != null)
		        	{
			            startActivity(loginIntent);
			            finish();
		        	}
	            	
	        	} else if (user_status.contains("need_to_purchase"))
	        	{
		            Log.i("morgan", "need to purchase");

	        		if (mUser != null)
	        		{
	        			// A Play subscription sets a non-empty payload, so subscribed users are
	        			// not sent to the purchase flow.
	        			if (mUser.getPayload() == null || mUser.getPayload().isEmpty())
	        			{
		        			if (mUser.getReceiptData() == null || mUser.getReceiptData().isEmpty())
		        			{
		    		            Log.i("morgan", "need to purchase inner");

		        		        //set user id to empty
		        				SharedPreferences.Editor editor = prefs.edit();
		        				editor.remove("USER_ID");
		        				editor.putLong("LAST_TIME_UPDATE_CHECK_SERVICE_HAPPENED", 0L).apply();
	        	                editor.putLong("com.torbelor.app.datetime", 0L).apply();
	        	                editor.apply();
		        				
			        			Intent subscribeIntent = new Intent(CustomHomeActivity.this, LoginActivity.class);
								subscribeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								// The "subscribe" extra tells the login screen to start the
								// subscription flow.
								subscribeIntent.putExtra("subscribe", "subscribe");
								if(subscribeIntent != null)
								{
								    startActivity(subscribeIntent);
								    finish();
								}
		        			}	
	        			}
	        		}
	        	}
	        	}
	    }

	    /**
	     * Darkens a home button while it is pressed. On phones ACTION_CANCEL also clears the tint,
	     * while on tablets release sets a fully transparent tint instead of removing it.
	     */
	    private class ButtonHighlighterOnTouchListener implements View.OnTouchListener 
		{
			final ImageButton imageButton;
			public ButtonHighlighterOnTouchListener(ImageButton imageButton) 
			{
				this.imageButton = imageButton;
			}
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				 if (mIsPhone)
			     {
					 if (event.getAction() == MotionEvent.ACTION_DOWN) 
					 {
	                     // Alpha 155 of 255 gives a grey overlay at about 60% opacity.
	                     imageButton.setColorFilter(Color.argb(155, 85,85, 85));
	                 } 
	        		
		        	if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) 
		        	{
		                 imageButton.setColorFilter(null);
		        	}
			     }else{//tablet
					 if (event.getAction() == MotionEvent.ACTION_DOWN) 
					 {
	                     imageButton.setColorFilter(Color.argb(155, 85,85, 85));
	                 } 
	        		
		        	if (event.getAction() == MotionEvent.ACTION_UP)
		        	{
		                 imageButton.setColorFilter(Color.argb(0, 85,85, 85));
		        	}
				 }
		          // Returning false leaves the event unconsumed, so the click listener still
		          // fires.
		          return false;
			}
		}

		@Override
		public void update() 
		{
		    Button baloon = (Button)findViewById(R.id.NotificationsCircle);
		    if (baloon != null)
		    {
			   sp = PreferenceManager.getDefaultSharedPreferences(this);
			   int unreadCount = sp.getInt("unread_count", 0);
			   if (unreadCount > 0)
			   {
				   baloon.setText(""+unreadCount);
				   baloon.setVisibility(View.VISIBLE);
				   Log.d("Morgan","Set Notification Circle Visible. count: " + unreadCount);
			   }else{
				   baloon.setVisibility(View.INVISIBLE);
				   Log.d("Morgan","Set Notification Circle InVisible. count: "+ unreadCount);
			   }
		   }else{
			   Log.d("Morgan","Could not location notification circle");
		   }			
		}

	    /**
	     * Custom menus arriving in the background change the row configuration, so the buttons are
	     * rebuilt right away.
	     */
	    private BroadcastReceiver mCustomMenusReciever = new BroadcastReceiver()
	    {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            Log.d("Morgan","mCustomMenusReciever 1. layout buttons");
	        	layoutButtons();
	        }
	    };
	    
	    private BroadcastReceiver mBannerReceiver = new BroadcastReceiver()
	    {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            Log.d("Morgan","mBannerReceiver 1");
	        	if (CommonAPI.useBanners(context)) 
	        	{
        			final TickerSurfaceView tickerSurfaceView = (TickerSurfaceView) findViewById(R.id.tickerSurfaceView);
		            if (tickerSurfaceView == null) 
		            {
		                throw new UnsupportedOperationException("tickerSurfaceView == null");
		            }

		            if (tickerSurfaceView.hasItems())
		            {
		            	if (!getApplication().getString(R.string.app_name).equalsIgnoreCase("rain"))
		                {
		            		return;
		            	}else{
		            		tickerSurfaceView.clearItems();			            		
		            	}
		            }

		            final FrameLayout tickerSurfaceViewCover = (FrameLayout) findViewById(R.id.tickerSurfaceViewCover);
		            if (tickerSurfaceViewCover == null) 
		            {
		                throw new UnsupportedOperationException("tickerSurfaceViewCover == null");
		            }
		            
		            // briefly hide the ticker behind its cover so it redraws with the new banners
		            tickerSurfaceView.post(new Runnable() 
		            {
		                public void run() 
		                {
		                	tickerSurfaceViewCover.setVisibility(View.VISIBLE);
                            tickerSurfaceView.postDelayed(new Runnable() 
                            {
                                public void run() 
                                {
                                	tickerSurfaceView.setVisibility(View.GONE);
                                    
                                    tickerSurfaceView.postDelayed(new Runnable() 
                                    {
                                        public void run() 
                                        {
                                        	tickerSurfaceView.setVisibility(View.VISIBLE);
                                            tickerSurfaceViewCover.setVisibility(View.GONE);
                                        }
                                    }, 250);
                                }
                            }, 250);
		                }
		            });
	        	}
	        }
	    };
}
