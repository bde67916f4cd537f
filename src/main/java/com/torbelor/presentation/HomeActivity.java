package com.torbelor.presentation;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.FCPresentation;
import com.torbelor.model.NotificationAsyncTask;
import com.torbelor.model.User;
import com.torbelor.utils.CommonAPI;
import com.torbelor.utils.InstallationIdentifier;
import com.torbelor.utils.UserDeserializer;
import com.torbelor.utils.tickerview.TickerSurfaceView;
import com.torbelor.webservice.ServerInterface;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class HomeActivity extends BaseActivity
        implements Callback<User>, CommonAPI.NotificationsAsyncTaskListener {
	
    private final String LOG_TAG = getClass().getSimpleName();

	private SharedPreferences sp;
	
	String eCommerceUrl = null;
	String enrollmentUrl = null;
	String eventUrl = null;
	
    public final String FLIP_CHART_LAST_UPDATE = "lastUpdateString";
    private AlertDialog alertDialog = null;
    private RestAdapter mRestAdapter = null;
    /**
     * Static, so it outlives this activity instance for the life of the process. Only the logout
     * paths reset it to false, which lets the reminder appear again for the next login.
     */
    static Boolean mAlreadyPoppedReminder = false;
    private DatabaseHelper databaseHelper;
	private User mUser;


    /**
     * Broadcast receiver for register
     */
    RegisterBroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {
        @Override
        public void onRegisterActionReceive(Context context, Intent intent) {
            checkMessage(intent);
        }
    };

    /**
     * Broadcast receiver for push
     */
    private BasePushMessageReceiver mReceiver = new BasePushMessageReceiver() {
        @Override
        protected void onMessageReceive(Intent intent) {
        }
    };


	private Button baloon;
	private Button baloonTwo;
    private TextView tvHomeMenu;

    /**
     * Runs when the banner update reports completion. If the ticker has no items, it covers the
     * ticker, hides it at 250 ms, then shows it and removes the cover at 500 ms so the view is
     * redrawn. A layout without either view throws at once.
     */
    final private BroadcastReceiver mBannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if(CommonAPI.useBanners(context)) {
                // Supposed to "reset" it
                final TickerSurfaceView tickerSurfaceView = (TickerSurfaceView) findViewById(R.id.tickerSurfaceView);

                if (tickerSurfaceView == null) {
                    throw new UnsupportedOperationException("tickerSurfaceView == null");
                }

                if (!tickerSurfaceView.hasItems()) {
                    final FrameLayout tickerSurfaceViewCover = (FrameLayout) findViewById(R.id.tickerSurfaceViewCover);

                    if (tickerSurfaceViewCover == null) {
                        throw new UnsupportedOperationException("tickerSurfaceViewCover == null");
                    }

                    // Posted to the ticker's queue so the visibility changes run after any pending
                    // work on that view.
                    tickerSurfaceView.post(new Runnable() {
                        @Override
                        public void run() {
                            tickerSurfaceViewCover.setVisibility(View.VISIBLE);

                            tickerSurfaceView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tickerSurfaceView.setVisibility(View.GONE);

                                    tickerSurfaceView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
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
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set locale if new version
 		CommonAPI.loadLocale(this);
		if (!CommonAPI.isTablet(getApplicationContext())) {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		}
		
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    	registerReceivers();

        setContentView(R.layout.activity_home);
        
		
		// -1 means no user is logged in. mUser then stays null, so every handler below must cope
		// with a null user.
		Integer userID = prefs.getInt("USER_ID", -1);
        if (userID != -1){
        	RuntimeExceptionDao<User, Integer> userDao = getHelper().getUserDao();
            mUser = userDao.queryForId(userID);
            // A stored ID with no matching row is treated as logged out, and the login reminder is
            // allowed again.
            if (mUser == null) {
                logOut(HomeActivity.this);
                mAlreadyPoppedReminder = false;
            } else {
	            eCommerceUrl = mUser.geteCommerceURL();
	            enrollmentUrl = mUser.getEnrollmentURL();
	            eventUrl = mUser.getEventURL();
            }
        }

        if (getString(R.string.app_name).equalsIgnoreCase("strongbrook")) {
            tvHomeMenu = (TextView) findViewById(R.id.tvHomeMenu);
            tvHomeMenu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleMenu();
				}
			});
        }

		checkForButtonClicks(R.id.CalendarButton, CalendarActivity.class);
		checkForButtonClicks(R.id.TrainingButton, TrainingMainActivity.class);	
		checkForButtonClicks( 	R.id.NotificationsButton, NotificationsActivity.class);
		checkForButtonClicks(	R.id.AccountButton, AccountActivity.class);
		checkForButtonClicks(R.id.PresentationButton, FlipChartActivity.class);
			
		// This button does not start HomeActivity. checkForButtonClicks gives it a store-link
		// handler instead.
		checkForButtonClicks(R.id.GetTouchpointButton, HomeActivity.class);

        // Initialize Social Button
        if (CommonAPI.useSocialMedia(this)) {
            final ImageButton btn = (ImageButton) findViewById(R.id.SocialButton);
            if(btn != null) {
                btn.setOnTouchListener(new ButtonHighlighterOnTouchListener(btn));
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PresentationActivityLauncher.launchSocialActivity(HomeActivity.this, null);
                    }
                });
            }
        }
        
        // Initialize Languages Button
        final ImageButton btn = (ImageButton) findViewById(R.id.LanguagesButton);
        btn.setOnTouchListener(new ButtonHighlighterOnTouchListener(btn));
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            	PackageManager manager = getPackageManager();
            	// Returns null when that package is not installed, which leads to the explanatory
            	// dialog.
            	Intent launchIntent = manager.getLaunchIntentForPackage("com.monavie.view");
                if (launchIntent != null) {
                	startActivity(launchIntent);
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());
                    alertDialogBuilder
                            .setTitle(R.string.home_view_scanner_reminder_title)
                            .setMessage(R.string.home_view_scanner_reminder_description)
                            .setNegativeButton(R.string.home_view_scanner_reminder_okay,
                                    new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                    dialog.cancel();
                            }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        });

        //We have to have our contact button open go directly to the contact card for this custom case. 
        
        final ImageButton btn1 = (ImageButton) findViewById(R.id.ContactButton);
        btn1.setOnTouchListener(new ButtonHighlighterOnTouchListener(btn1));
        btn1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // current_contact 0 opens the first contact card directly instead of the contact
                // list.
                Intent myintent = new Intent(view.getContext(),
                        ContactInfoActivity.class);

                Bundle myData = new Bundle();
                myData.putInt ("current_contact", 0);
                myintent.putExtras(myData);
                
                startActivity(myintent);
            }
        });
        
        // Initialize Enrollment Button
        final ImageButton btn2 = (ImageButton) findViewById(R.id.EnrollmentButton);
        btn2.setOnTouchListener(new ButtonHighlighterOnTouchListener(btn2));
        btn2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            	if (getString(R.string.app_name).equalsIgnoreCase("Strongbrook")) {
            		startWebIntentWithUserIdAsParameter(mUser, "http://www.site-c.example/");
            	} else {
	            	CommonAPI.startWebViewIntent(HomeActivity.this, 
	            			getResources().getString(R.string.web_link_enroll));
            	}
            }
        });
        
        // Initialize eCommerce Button
        final ImageButton btn3 = (ImageButton) findViewById(R.id.CommerceButton);
        if(btn3 != null) {
            btn3.setOnTouchListener(new ButtonHighlighterOnTouchListener(btn3));
            btn3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                	if(getResources().getString(R.string.app_name).equalsIgnoreCase("wealthgenerators")) {
	            		try {
	            			final String taxbot_app_name = "com.taxbot";
	            			// getLaunchIntentForPackage returns null when the app is missing.
	            			// startActivity then throws, and the catch shows the not-installed
	            			// dialog.
	            			final Intent i = getPackageManager().getLaunchIntentForPackage(taxbot_app_name);
	            			startActivity(i);
	            		} catch (Exception e) {
	            			try {
		        				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomeActivity.this);
		        				alertDialogBuilder
		        				.setTitle("Taxbot App Not Found")
		        				.setMessage("The Taxbot App is not installed on your device. It must be installed to use this feature.")
		        				.setNegativeButton(R.string.home_flipchart_reminder_okay,new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog,int id) {
		        					dialog.cancel();
		        				}
		        				});
		        				final AlertDialog alertDialog = alertDialogBuilder.create();
		        				alertDialog.show();
	            			} catch(Exception ex) {
	        					Log.d("jordan","Failed to produce alert dialog error:" + ex.getMessage());
	        				}
	            		}
	            	} else if (getString(R.string.app_name).equalsIgnoreCase("strongbrook")) {
	            		startWebIntentWithUserIdAsParameter(mUser, "http://www.site-a.example/");
	            	} else {
	            		CommonAPI.startWebViewIntent(HomeActivity.this,
	                			getResources().getString(R.string.web_link_ecommerce));
	            	}
                }
            });
        }

        // Initialize MyReports button
        final ImageButton btn4 = (ImageButton) findViewById(R.id.MyReportsButton);
        if(btn4 != null) {
            btn4.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                	if (getResources().getString(R.string.app_name).equalsIgnoreCase("Sozo")) {
                		HomeActivity.this.goToMyReports("https://secure.portal-e.example/login");
                	} else if (getResources().getString(R.string.app_name).equalsIgnoreCase("Rain")) {
                		HomeActivity.this.goToMyReports("https://office-f.example/login.php");
                	} else if (getResources().getString(R.string.app_name).equalsIgnoreCase("wealthgenerators")) {
                        CommonAPI.startWebViewIntent(HomeActivity.this, "https://www.trademonster.com/login.jsp?_ga=1.155063480.1234240059.1423516486");
                	} else if (getResources().getString(R.string.app_name).equalsIgnoreCase("strongbrook")) {
                		Intent myintent = new Intent(view.getContext(),
                				TrainingDetailActivityTwo.class);

                		Bundle myData = new Bundle();
                		myData.putString ("title", "Limitless Radio");
                		myData.putInt ("id", 3);
                		myintent.putExtras(myData);
                		startActivity(myintent);	
                	} else {
                		CommonAPI.startWebViewIntent(HomeActivity.this, 
                					getResources().getString(R.string.web_link_my_reports));
                	}
                }
            });
        }

        // Initialize Events button
        final ImageButton btn5 = (ImageButton) findViewById(R.id.EventsButton);
        if(btn5 != null) {
            btn5.setOnTouchListener(new ButtonHighlighterOnTouchListener(btn5));
            btn5.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                	if(getResources().getString(R.string.app_name).equalsIgnoreCase("wealthgenerators")) {
                		String url = getResources().getString(R.string.web_link_slidemenu_button1);
                		// With no user, the bare link is opened without key or userId.
                		if (mUser != null) url +=  "?key=" + mUser.getSsoToken() +
           				"&userId=" + mUser.getUsername();
                		// Logs the resource link only, not the URL with the key appended.
                		Log.i("morgan", "events url: " + getResources().getString(R.string.web_link_slidemenu_button1));
                		CommonAPI.startWebViewIntent(HomeActivity.this,url);
                	} else if (getString(R.string.app_name).equalsIgnoreCase("strongbrook")) {
                		HomeActivity.this.startWebIntentWithUserIdAsParameter(mUser, "http://www.site-d.example/");
                	} else {
	                	CommonAPI.startWebViewIntent(HomeActivity.this,
	                			getResources().getString(R.string.web_link_events));
                	}
                }
            });
        }
        
        final ImageButton btn6 = (ImageButton) findViewById(R.id.PayHubButton);
        btn6.setOnTouchListener(new ButtonHighlighterOnTouchListener(btn6));
        btn6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            	if(getResources().getString(R.string.app_name).equalsIgnoreCase("WealthGenerators")) {
            		String url = getResources().getString(R.string.web_link_payhub);
            		if (mUser != null) url +=  "?key=" + mUser.getSsoToken() +
       				"&userId=" + mUser.getUsername();
            		Log.i("morgan", "payhub url: " + getResources().getString(R.string.web_link_payhub));
            		CommonAPI.startWebViewIntent(HomeActivity.this,url);
            	} else if (getString(R.string.app_name).equalsIgnoreCase("strongbrook")) {
            		startWebIntentWithUserIdAsParameter(mUser, "http://www.site-b.example/");
            	} else {
                    CommonAPI.startWebViewIntent(HomeActivity.this,
                			getResources().getString(R.string.web_link_payhub));
            	}
            }
        });
        
        
        final ImageButton btn7 = (ImageButton) findViewById(R.id.DeductrButton);
        btn7.setOnTouchListener(new ButtonHighlighterOnTouchListener(btn7));
        btn7.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonAPI.startWebViewIntent(HomeActivity.this,
                			getResources().getString(R.string.web_link_deductr));
            }
        });
        
        final ImageButton btn8 = (ImageButton) findViewById(R.id.EDeliveryButton);
        btn8.setOnTouchListener(new ButtonHighlighterOnTouchListener(btn8));
        btn8.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonAPI.startWebViewIntent(HomeActivity.this,
                			getResources().getString(R.string.web_link_edelivery));
            }
        });
        
        // Initialize MORE Project button
        final ImageButton btn9 = (ImageButton) findViewById(R.id.MoreProjectButton);
        if(btn9 != null) {
            btn9.setOnTouchListener(new ButtonHighlighterOnTouchListener(btn9));
            btn9.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                                // The default target is TrainingDetailActivity, with title and id
                                // choosing the section. Some app names switch the target activity.
                                // The branch that switches to NotificationsTradeAlertActivity
                                // sends an empty bundle.
                                Intent myintent = new Intent(view.getContext(),
                                                TrainingDetailActivity.class);

                                Bundle myData = new Bundle();




                                if (getResources().getString(R.string.app_name).equalsIgnoreCase("Symmetry")) {
                                    myData.putString ("title", "Product");
                                	myData.putInt ("id", 50);
                                } else if (getResources().getString(R.string.app_name).equalsIgnoreCase("rain")) {
                                    myData.putString ("title", "Tools");
                                	myData.putInt ("id", 2);
                                }
                                else if (getResources().getString(R.string.app_name).equalsIgnoreCase("wealthgenerators")) {
									myintent = new Intent(view.getContext(),
											NotificationsTradeAlertActivity.class);


                                }
                                else if (getResources().getString(R.string.app_name).equalsIgnoreCase("strongbrook")) {
                                	myintent = new Intent(view.getContext(),
                        					TrainingDetailActivityTwo.class);

                                	myData.putString ("title", "Mentor Moment");
                                    myData.putInt ("id", 2);
                                } else if (getResources().getString(R.string.app_name).equalsIgnoreCase("1vizn")) {
                                    myData.putString("title", "Social Media Shareables");
                                    myData.putInt("id", 102);
                                } else {
                                    myData.putString ("title", "MORE Foundation");
                                	myData.putInt ("id", 38);
								}

								myintent.putExtras(myData);

                                startActivity(myintent);
                }
            });
        }

        //We have to check if we should display the
        //Bio Age Monitor button.

        if (getResources().getBoolean(R.bool.uses_symmetry_bio_age_monitor)) {
            final ImageButton btn10 = (ImageButton) findViewById(R.id.BioAgeMonitorButton);
            if (btn10 != null) {
                btn10.setOnTouchListener(new ButtonHighlighterOnTouchListener(btn10));
                btn10.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonAPI.startWebViewIntent(HomeActivity.this,
                                getResources().getString(R.string.web_link_bio_age_monitor));
                    }
                });

            }
        }

        // Check whether or not to show logout button
    	
        if (!getResources().getString(R.string.app_name).equalsIgnoreCase("strongbrook")) {
        	final ImageButton btn10 = (ImageButton) findViewById(R.id.LogoutButton);
        	if (btn10 != null) {
        		showLogoutButton();
        		btn10.setOnTouchListener(new ButtonHighlighterOnTouchListener(btn10));
        		btn10.setOnClickListener(new OnClickListener() {
        			@Override
        			public void onClick(View view) {
        				// Logging out also allows the one-time login reminder to appear again.
        				logOut(HomeActivity.this);
        				mAlreadyPoppedReminder = false;
        			}
        		});
        	}	
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();

    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Register our listeners and inform the listeners of the current count in the 
        // background so he has an accurate count
        
        CommonAPI.notificationsAsyncTaskListeners.add(this);
        baloon = (Button)findViewById(R.id.NotificationsCircle);

        if(getResources().getString(R.string.app_name).equalsIgnoreCase("wealthgenerators")) {
            baloonTwo = (Button)findViewById(R.id.NotificationsTypeTwoCircle);
        }

        CCUsageStatsManager.setContext(getBaseContext());
        CCUsageStatsManager.logUsagePageView(CCUsageStatsManager.UsageStatPageKey.US_HomePage);
        
        // Make sure our background asynctask is running (for notification count)
        if (CommonAPI.notificationsAsyncTask==null) {
            CommonAPI.notificationsAsyncTask = (NotificationAsyncTask) new NotificationAsyncTask(this).execute("");
        } else {
        	Log.i("morgan","HomeActivity - CommonAPI.notificationsAsyncTask is NOT null");
        }
        
        // check if login has expired
        // if so, issue login and update AuthKey in background
        if (getResources().getString(R.string.app_name).equalsIgnoreCase("Rain")) {
        	
            // auto-login non-user Rain users if they haven't logged in in the last 2 weeks
        	Integer lastUserId = prefs.getInt("LAST_USER_ID", -1);
        	Long lastLoginDateLong = prefs.getLong("LAST_LOGIN_DATE", 0);
        	
        	if (lastLoginDateLong != 0 && lastUserId != -1) {
        		Date now = new Date();
        		if ((now.getTime() - lastLoginDateLong) > 1209600000) { // 60000 = 1 minute, 86400000= 1 day, 1209600000 = 14 days
        			String username = prefs.getString("USER_NAME", "");
        			String password = prefs.getString("PASSWORD", "");
        			// Missing or empty stored credentials skip the re-login entirely.
        			if (username != null && !username.isEmpty() && password != null && !password.isEmpty()) {

        				mRestAdapter = new RestAdapter.Builder()
        		        .setServer(getString(R.string.base_url))
        		        .setDebug(false)
        		        .setConverter(new GsonConverter(new GsonBuilder()
        		                .registerTypeAdapter(User.class, new UserDeserializer())
        		                .setDateFormat(DateFormat.LONG)
        		                .create()))
        		        .build();	
        		
        				String versionNumber = "";
        		
        				try {
        					versionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        				} catch (PackageManager.NameNotFoundException e) {
        				    e.printStackTrace();
        				} 
        		
        				ServerInterface si = mRestAdapter.create(ServerInterface.class);
        				// The app name with spaces removed is sent for both app parameters.
        				String app = getResources().getString(R.string.app_name).replace(" ", "");
        				si.getUser(username, password, "Android", app, app, InstallationIdentifier.id(BaseApplication.getAppContext()), 
        						Build.VERSION.RELEASE, versionNumber, "3", this);
        			}
        		}
        	}
        }

        // Register the device with GCM if it has no registration yet
        Log.d(LOG_TAG, "onResume()");
        
        try {
            // checkDevice throws UnsupportedOperationException on devices without GCM support.
            // NoClassDefFoundError covers a build without the GCM classes. Any other failure is
            // logged, and the rest of onResume still runs.
            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);
            final String regId = GCMRegistrar.getRegistrationId(this);

            // An empty registration ID means this device is not registered yet. Otherwise the
            // stored ID is handed to GCMIntentService.
            if (regId.length() == 0) {
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            } else {
            	GCMIntentService.token = regId;
                Log.d(LOG_TAG, "Existing registration: " + regId);
            }

            // Opening the home screen clears every notification this app has posted.
            final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();	
        }
        catch (NoClassDefFoundError e) {
            Log.e(LOG_TAG, "GCM Class not found!");
        }
        catch (UnsupportedOperationException e) {
        	Log.e(LOG_TAG, "GCM Not Supported on this device.");
        }
        catch(Exception e) {
            Log.e(LOG_TAG, "GCM exception thrown");
            e.printStackTrace();
        }



        
    	// onCreate also registers these, but onPause unregisters them, so this call is what
    	// restores them after every pause.
    	registerReceivers();
        
		
        CommonAPI.loadLocale(this);
        
        if(!CommonAPI.useBanners(this)) {
            final TickerSurfaceView tickerSurfaceView = (TickerSurfaceView)findViewById(R.id.tickerSurfaceView);
            tickerSurfaceView.setVisibility(View.GONE);
        }
        

        Intent myLocalIntent = getIntent();
        Bundle myBundle = myLocalIntent.getExtras(); 
       
        // sp is first assigned here. update() reads sp, and update() can only be called after
        // onResume has added this activity as a listener, so sp is set by then.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
    	// look for new user popup preference to determine if it is shown
    	boolean show_new_user_message = true;
    	// The key is HOME_SCREEN_NEW_USER_POPUP followed by the user ID, so "do not show again" is
    	// remembered per user. Without a user it defaults to showing.
    	if (mUser != null && mUser.getUserID() != null) {
    		show_new_user_message = sp.getBoolean(CommonAPI.HOME_SCREEN_NEW_USER_POPUP+mUser.getUserID(), true);
    	}
 
        // For one app_name the welcome dialog is shown, and only when a user is loaded. All other
        // app names take the else branch: a one-time reminder, shown only when launched with the
        // "update_completed_from_login" extra.
        if (show_new_user_message && getString(R.string.app_name).equalsIgnoreCase("strongbrook")) {
        	if (mUser != null) {
        		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        		alertDialogBuilder
        		.setTitle("Limitless Mentoring Network")
        		.setMessage("Welcome to Limitless. You now have in your hands the best tool to breakthrough every limitation and achieve every dream. Press the play button below to get a taste of what Limitless is all about.")
        		.setNeutralButton("Remind me later",new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog,int id) {
        				dialog.cancel();
        			}
        		})
        		.setPositiveButton("Do not show message again",new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				sp = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
        				sp.edit().putBoolean(CommonAPI.HOME_SCREEN_NEW_USER_POPUP+mUser.getUserID(), false).commit();
        				dialog.cancel();
        			}
        		})
        		.setNegativeButton("Play",new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				startWebIntentWithUserIdAsParameter(mUser, getResources().getString(R.string.web_link_ecommerce));
        			}
        		});

        		// Kept in the field so that onPause can cancel it.
        		alertDialog = alertDialogBuilder.create();
    	            // Smaller button text on phones
    	            if (!CommonAPI.isTablet(this)) {
    	                // The dialog buttons exist only once it is showing, so their text size is
    	                // set in the show listener.
    	                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
    	                    @Override
    	                    public void onShow(DialogInterface dialog) {
	                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(12);
	                        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(12);
	                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(12);
    	                    }
    	                });
    	            }
        	alertDialog.show();
        	}
        } else {
        	// The flag is set before the launch extra is checked, so the first resume in the
        	// process uses up the one-time reminder even when it was not started from login.
        	if (!mAlreadyPoppedReminder) {
        		mAlreadyPoppedReminder=true;

                String intent_from_login = "";

                if (myBundle != null) {
                	intent_from_login = myBundle.getString("update_completed_from_login");
                    if (intent_from_login == null) {
                    	intent_from_login = "";
                    }
                }

                if(intent_from_login.equals("update_completed_from_login")) {
                	if (!getResources().getString(R.string.app_name).equalsIgnoreCase("strongbrook")) {
	                	// User just now logged in
	            		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	            		alertDialogBuilder
	            		.setTitle(R.string.home_flipchart_reminder_title)
	            		.setMessage(R.string.home_flipchart_reminder_description)
	            		.setNegativeButton(R.string.home_flipchart_reminder_okay,new DialogInterface.OnClickListener() {
	            			public void onClick(DialogInterface dialog,int id) {
	            				dialog.cancel();
	            			}
	            		});

	            		alertDialog = alertDialogBuilder.create();
	            		alertDialog.show();
                	}
            	}		
            }
        }

		// The count comes from the "unread_count" preference. Zero hides the balloon, and
		// INVISIBLE keeps its space in the layout.
		if(baloon != null) {
            final int unreadCount = sp.getInt("unread_count", 0);
    		if(unreadCount > 0) {
                baloon.setText("" + unreadCount);
                baloon.setVisibility(View.VISIBLE);
    		} else {
    			baloon.setVisibility(View.INVISIBLE);
    		}
		}

        if(getResources().getString(R.string.app_name).equalsIgnoreCase("wealthgenerators")) {
            if(baloonTwo != null) {
                final int unreadTypeTwoCount = sp.getInt("unread_typetwo_count", 0);
                if(unreadTypeTwoCount > 0) {
                    baloonTwo.setText("" + unreadTypeTwoCount);
                    baloonTwo.setVisibility(View.VISIBLE);
                } else {
                    baloonTwo.setVisibility(View.INVISIBLE);
                }
            }
        }

        // The banner refresh ends with the GET_BANNERS_COMPLETE broadcast that mBannerReceiver
        // handles.
        if(CommonAPI.useBanners(this)) {
            final Intent intent = new Intent(this, UpdateCheckService.class);
            intent.putExtra("PARAM_BOOL_UPDATE_BANNERS", true);
            startService(intent);
        }

        final Intent intent = new Intent(this, UpdateCheckService.class);
        intent.putExtra("PARAM_BOOL_REGISTER_PUSHNOTIFICATIONS", true);
        startService(intent);
	}
	
	@Override
	public void onPause() {
        super.onPause();
        CommonAPI.notificationsAsyncTaskListeners.remove(this);
        // unregister all receivers
        unregisterReceivers();
        // Cancels whichever dialog was last stored so it does not stay attached to a paused
        // activity.
        if (alertDialog != null) {
        	alertDialog.cancel();
        }
	}
	
	 @Override
	 protected void onDestroy() {
	    super.onDestroy();
	    // The helper is released only if getHelper acquired it, which keeps OpenHelperManager's
	    // acquire and release calls paired.
	    if (databaseHelper != null) {
	            OpenHelperManager.releaseHelper();
	            databaseHelper = null;
	    }
	 }
	//  *****************************************************
	//	*           Registers the push, push registration
	//	*		and banner receivers.
	//	******************************************************
			
		public void registerReceivers()
	      {
	    	// Action names are prefixed with the package name so that only this app's broadcasts
	    	// match.
	    	IntentFilter intentFilter = new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");
	
	        registerReceiver(mReceiver, intentFilter);
	        registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName() + "." + "com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
            final IntentFilter f = new IntentFilter("com.torbelor.presentation.action.GET_BANNERS_COMPLETE");
            registerReceiver(mBannerReceiver, f);

	      }
		
	 //  *****************************************************
	//	*          Unregisters receivers
	//	*		
	//	******************************************************
		
		public void unregisterReceivers()
	      {
			// unregisterReceiver throws when a receiver is not registered. Each call is wrapped on
			// its own so one failure does not skip the others.
			try {
				unregisterReceiver(mReceiver);
			} catch (Exception e) {
			
			}
			
			try {
				unregisterReceiver(mBroadcastReceiver);
			} catch (Exception e) {
				//pass through
			}

            try {
                unregisterReceiver(mBannerReceiver);
            } catch (Exception e) {
                //pass through
            }
	      }
		
	//  *****************************************************
	//	*          Callback method
	//	*			Used for receiving push registration broadcasts
	//	******************************************************

	private void checkMessage(Intent intent) {
		// The push events are not acted on. Any non-null intent leads to the launch intent's push
		// extras being cleared.
		if (null != intent) {
			// The push events are not acted on; only the intent extras are cleared
			if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
			} else if (intent.hasExtra("REGISTER_EVENT")) {
			} else if (intent.hasExtra("UNREGISTER_EVENT")) {
            } else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
			} else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
			}

			resetIntentValues();
		}
	}

	/**
	 * Will check main Activity intent and if it contains any PushWoosh data, will clear it
	 */
	private void resetIntentValues() {
		Intent mainAppIntent = getIntent();

		// The else-if chain removes at most one extra per call, the first one found in this order.
		if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
			mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
		}

		// Stored back so that later getIntent calls see the cleaned extras.
		setIntent(mainAppIntent);
	}	

	private void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

    @Override
    protected void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);

        // To cope with app being not destroyed on every notification - use the
        // last intent
        setIntent(intent);
    }


	/**
	 * Buttons missing from the layout are skipped. For one app_name the presentation button opens
	 * a web page instead of FlipChartActivity.
	 */
	private void checkForButtonClicks(final int id, final Class<?> cls) {
		final ImageButton btn = (ImageButton) findViewById(id);
	    if (btn != null) {
	        btn.setOnTouchListener(new ButtonHighlighterOnTouchListener(btn));
	        if(id != R.id.GetTouchpointButton) {
			    btn.setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(final View view) {
                        if(getResources().getString(R.string.app_name).equalsIgnoreCase("TruVision") &&
                                cls.equals(FlipChartActivity.class)) {
                            CommonAPI.startWebViewIntent(HomeActivity.this, "http://health-g.example/who-we-are/10k-pledge/");
                        } else {
                            final Intent myintent = new Intent(view.getContext(), cls);
                            startActivityForResult(myintent, 0);
                        }
			        }
			    });
	        } else {
	            btn.setOnClickListener(new OnClickListener() {
	                @Override
	                public void onClick(final View view) {

	                	// The market: link is tried first. If that raises
	                	// ActivityNotFoundException, the web store link is used instead. The phone
	                	// and tablet builds point to different packages.
	                	if (mIsPhone) {
	                		try {
	                        	CommonAPI.startWebViewIntent(HomeActivity.this, "market://details?id=com.torbelor.monaviephone");
	                		}
	                	    catch (ActivityNotFoundException anfe) {
	                        	CommonAPI.startWebViewIntent(HomeActivity.this, "http://play.google.com/store/apps/details?id=com.torbelor.monaviephone");
	                	    }
	                	} else {
	                		try {
	                        	CommonAPI.startWebViewIntent(HomeActivity.this, "market://details?id=com.torbelor.monavie");
	                		}
	                	    catch (ActivityNotFoundException anfe) {
	                        	CommonAPI.startWebViewIntent(HomeActivity.this, "http://play.google.com/store/apps/details?id=com.torbelor.monavie");
	                	    }
	                	}
	                }
	            });
	        }
	    }
	}
	
	private void goToMyReports(String default_reports_url) {
    	if (mUser != null) {
			if (mUser.getPersonalURL() != null && !mUser.getPersonalURL().isEmpty()) {
				String url = mUser.getPersonalURL();
				if (!url.contains("http")) {
					url = "http://" + url;
				}
	         	CommonAPI.startWebViewIntent(HomeActivity.this, url);
			} else if (mUser.getReports_url() != null && !mUser.getReports_url().isEmpty()) {
				String url = mUser.getReports_url();
				if (!url.contains("http")) {
					url = "http://" + url;
				}
	         	CommonAPI.startWebViewIntent(HomeActivity.this, url);
			} else {
	         	CommonAPI.startWebViewIntent(HomeActivity.this, default_reports_url);
			}
		} else {
			CommonAPI.startWebViewIntent(HomeActivity.this, default_reports_url);
		}
		
	}
    
    /**
     * Tints the button grey at alpha 155 of 255 while pressed. It returns false so the click
     * listener still receives the event.
     */
    private class ButtonHighlighterOnTouchListener implements View.OnTouchListener { 

    	final ImageButton imageButton;
        public ButtonHighlighterOnTouchListener(final ImageButton imageButton) {
            this.imageButton = imageButton;
        }
 	     
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
        	// On phones the tint is cleared on UP or CANCEL. Otherwise a fully transparent filter
        	// is set on UP only.
        	if (mIsPhone) {
        		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
        			imageButton.setColorFilter(Color.argb(155, 85, 85, 85));
        		}
        		if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
        			imageButton.setColorFilter(null);
        		}
        	} else {
	            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
	                imageButton.setColorFilter(Color.argb(155, 85, 85, 85));
	            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
	                imageButton.setColorFilter(Color.argb(0, 85, 85, 85));
	            }
        	}
        	
            return false;
        }
    }
	
    
    /**
     * Acquired lazily on first use and released in onDestroy.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

	@Override
	public void failure(RetrofitError arg0) {
	}

	/**
	 * Result of the background re-login started in onResume. The user row is stored, and if a
	 * different user than the last one logs in, the cached training, presentation, category,
	 * notification and slide tables are emptied so the new user's content is fetched again.
	 */
	@Override
	public void success(User user, Response arg1) {
		 if (user != null){
			 Integer userID = user.getUserID();
			 if ( userID != null) {
				 
				 RuntimeExceptionDao<User, Integer> userDao = getHelper().getUserDao();
				 // createIfNotExists only inserts when no row with this ID exists, so an existing
				 // stored user row is left as it was.
				 userDao.createIfNotExists(user);		
				
				 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
				Integer lastUserId = prefs.getInt("LAST_USER_ID", -1);
				// An unset LAST_USER_ID (-1) counts as a first login, so nothing is wiped. Only a
				// real change of user clears the cache.
				if (lastUserId != -1 && !lastUserId.equals(userID)) {
					//lets delete all presentations and set their 'lastUpdateString' to empty
						RuntimeExceptionDao<FCPresentation, Integer> presentationsDao = getHelper().getPresentationDao();
						QueryBuilder<FCPresentation, Integer> queryBuilder = presentationsDao.queryBuilder();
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
						
						
					// The presentation list is read before the DELETE statements below, because
					// once fcpresentation is emptied the IDs needed to clear their
					// per-presentation keys are gone.
					for (FCPresentation presentation : presentationsList) {
						   if (presentation != null) {
						       SharedPreferences.Editor editor = prefs.edit();
		    	            	// Key example: presentation ID 12 gives "lastUpdateString_12".
		    	            	// Setting it to "" makes that presentation look never updated.
		    	            	String lastUpdate_presentationId = FLIP_CHART_LAST_UPDATE+"_"+String.valueOf(presentation.getPresentationID());
		    	            	editor.putString(lastUpdate_presentationId, "");
		    	                editor.commit();	
						   }
					}
				}
				 		
				// USER_ID and LAST_USER_ID are both set to the new user. LAST_LOGIN_DATE restarts
				// the 14-day clock that onResume checks before logging in again.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("USER_ID", userID);
				editor.putInt("LAST_USER_ID", userID);
                editor.putLong("LAST_LOGIN_DATE", (new Date()).getTime());
				editor.commit();
			 }
		 }
	}

	 @Override
	    public void update() {
	        // Clearing the shared task lets the next onResume start a new count.
	        CommonAPI.notificationsAsyncTask = null;
	        Toast.makeText(this, "UPDATE from the HomeActivity", Toast.LENGTH_LONG);

    		if(baloon != null) {
                final int unreadCount = sp.getInt("unread_count", 0);
    			if(unreadCount > 0) {
                    baloon.setText("" + unreadCount);
                    baloon.setVisibility(View.VISIBLE);
    			} else {
    				baloon.setVisibility(View.INVISIBLE);
    			}
    		}
    		
            if(getResources().getString(R.string.app_name).equalsIgnoreCase("wealthgenerators")) {
                if(baloonTwo != null) {
                    final int unreadTypeTwoCount = sp.getInt("unread_typetwo_count", 0);
                    if(unreadTypeTwoCount > 0) {
                        baloonTwo.setText("" + unreadTypeTwoCount);
                        baloonTwo.setVisibility(View.VISIBLE);
                    } else {
                        baloonTwo.setVisibility(View.INVISIBLE);
                    }
                }
            }
	    }
	 
		/**
		 * The key is added as "?token=send" plus the foreign key, so key 42 gives url +
		 * "?token=send42". This assumes url has no query string yet. With no user or no key, the
		 * plain url is opened.
		 */
		public void startWebIntentWithUserIdAsParameter(User mUser, String url) {
			if (mUser != null) {
				if(mUser.getForeignKey() != null) {	
					CommonAPI.startWebViewIntent(HomeActivity.this, 
	                		url + "?token=send" + mUser.getForeignKey());			
	             } else {
	                	CommonAPI.startWebViewIntent(HomeActivity.this, 
	                    	url);
	             }
			} else {
				CommonAPI.startWebViewIntent(HomeActivity.this,
						url);
	       	 }
		}

}
