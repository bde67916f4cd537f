/*
 * Shows a screen of social-media buttons and wires each enabled one to open its link in a web
 * view. onCreate registers a receiver for the banner-complete broadcast and loads the signed-in
 * user by the USER_ID preference. It then inflates the layout and calls setClickListeners, which
 * checks CommonAPI flags per network and passes each enabled button id to checkForButtonClicks.
 * That method picks a URL, from string resources or from the user's stored URLs, and hands it to
 * assignClickSocialActivity, which attaches a click handler or hides the button. onResume logs a
 * page view and colours the ticker banner, and onPause unregisters the receiver and cancels any
 * instructions dialog.
 */
package com.torbelor.presentation;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.User;
import com.torbelor.utils.CommonAPI;
import com.torbelor.utils.tickerview.TickerSurfaceView;

public class SocialActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tag for logcat output, taken from the runtime class name so a subclass logs under its own
     * name.
     */
    private final String  LOG_TAG = getClass().getSimpleName();
    private SharedPreferences    prefs          = null;
    /**
     * Created lazily by getHelper, so it stays null until the first user lookup.
     */
    private DatabaseHelper       databaseHelper = null;
    private RuntimeExceptionDao<User, Integer> mUserDao = null;
    /**
     * Signed-in user, or null when USER_ID is unset (0) or no row matches; both the button wiring
     * and the banner colour check for null.
     */
    private User mUser = null;
    /**
     * Holds the instructions dialog only after displaySocialMediaInstructions has shown it, so
     * that onPause can cancel it; otherwise null.
     */
    AlertDialog alertDialog;
    /**
     * On the banner-complete broadcast, sets the ticker view to GONE and then straight back to
     * VISIBLE, so it ends up visible after passing through a visibility change.
     */
    private BroadcastReceiver mBannerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            TickerSurfaceView tickerSurfaceView = (TickerSurfaceView) findViewById(R.id.tickerSurfaceView);
            tickerSurfaceView.setVisibility(View.GONE);
            tickerSurfaceView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        Log.d(LOG_TAG, "onCreate()");

        // Any broadcast with exactly this action string reaches mBannerReceiver; this registration
        // is paired with unregisterReceiver in onPause.
        IntentFilter filter = new IntentFilter("com.torbelor.presentation.action.GET_BANNERS_COMPLETE");
        this.registerReceiver(mBannerReceiver, filter);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        // 0 is the default and means no signed-in user; any other value is used as the primary key
        // into the User table.
        Integer userID = prefs.getInt("USER_ID", 0);
        
        if(userID != 0){
            mUserDao = getHelper().getUserDao();
            // ORMLite's queryForId returns null when no row has this id, which leaves mUser null.
            mUser = mUserDao.queryForId(userID);
        }
        // The layout must be set before setClickListeners, because it looks buttons up with
        // findViewById and would find none without it.
        setContentView(R.layout.activity_social);
        setClickListeners();
        
        // Instructions are offered only when personal social media is enabled;
        // displaySocialMediaInstructions then applies its own preference and app-name checks.
        if(CommonAPI.useMySocialMedia(this)){
        	displaySocialMediaInstructions();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // The stats manager gets a context before logging, and the page view is recorded on every
        // resume, not only on first creation.
        CCUsageStatsManager.setContext(getBaseContext());
        CCUsageStatsManager.logUsagePageView(CCUsageStatsManager.UsageStatPageKey.US_SocialMediaPage);
        
        TickerSurfaceView tickerSurfaceView = (TickerSurfaceView) findViewById(R.id.tickerSurfaceView);
        
        // With banners disabled the ticker is hidden outright; otherwise only the app named bsg
        // (ignoring case) recolours it by the user's primary group, and a null user takes the else
        // branch.
        if(!CommonAPI.useBanners(this)){
        	tickerSurfaceView.setVisibility(View.GONE);
        } else {
	        if (getString(R.string.app_name).equalsIgnoreCase("bsg")) {
	            if (tickerSurfaceView != null) {
	            	// If current user's primary group id is 2, make the background of banner yellow.
	                if (mUser != null && mUser.getPrimaryGroupID() == 2) {
	                    tickerSurfaceView.setBackgroundColor(Color.parseColor("#AEAD48"));
	                // Otherwise, make the background of banner purple.
	                } else {
	                    tickerSurfaceView.setBackgroundColor(Color.parseColor("#841E8E"));
	                }
	            }
	        }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching Exception keeps onPause from crashing in that case.
        try {
            this.unregisterReceiver(mBannerReceiver);
        } catch (Exception e) {
            // receiver may already be unregistered
        }
        
        // Cancelling here keeps the instructions dialog from staying up over a paused activity.
        if (alertDialog != null) {
            alertDialog.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The two groups are gated separately: a web button needs the global web flag plus its own
     * boolean resource, and a personal button needs the global personal flag plus its own
     * resource. A button whose flags are off gets no listener and keeps the visibility set in the
     * layout.
     */
    public void setClickListeners() {
    	//Web social media settings
        if(CommonAPI.useWebSocialMedia(this)){
        	if(CommonAPI.useWebSocialMedia(this, R.bool.uses_web_custom_link_1)){
            	checkForButtonClicks(R.id.CustomLink1Button);
        	}
        	
        	
        	if(CommonAPI.useWebSocialMedia(this, R.bool.uses_web_facebook)){
            	checkForButtonClicks(R.id.facebookBtn);
        	}
        	
        	if(CommonAPI.useWebSocialMedia(this, R.bool.uses_web_twitter)){
            	checkForButtonClicks(R.id.twitterBtn);
        	}
        	
        	if(CommonAPI.useWebSocialMedia(this, R.bool.uses_web_linkedin)){
            	checkForButtonClicks(R.id.linkedinBtn);
        	}
        	
        	if(CommonAPI.useWebSocialMedia(this, R.bool.uses_web_youtube)){
            	checkForButtonClicks(R.id.youtubeBtn);
        	}
        	
        	if(CommonAPI.useWebSocialMedia(this, R.bool.uses_web_pinterest)){
            	checkForButtonClicks(R.id.PinterestButton);
        	}
        	
        	if(CommonAPI.useWebSocialMedia(this, R.bool.uses_web_tumblr)){
            	checkForButtonClicks(R.id.TumblrButton);
        	}
        	
        	if(CommonAPI.useWebSocialMedia(this, R.bool.uses_web_google)){
            	checkForButtonClicks(R.id.GoogleButton);
        	}
        	
        	if(CommonAPI.useWebSocialMedia(this, R.bool.uses_web_blog)){
        		checkForButtonClicks(R.id.BlogButton);
        	}
        	
        }
        
    	//My Personal social media settings
        if(CommonAPI.useMySocialMedia(this)){
        	if(CommonAPI.useMySocialMedia(this, R.bool.uses_my_facebook)){
            	checkForButtonClicks(R.id.myFacebookButton);
        	}
        	
        	if(CommonAPI.useMySocialMedia(this, R.bool.uses_my_twitter)){
            	checkForButtonClicks(R.id.myTwitterButton);
        	}
        	
        	if(CommonAPI.useMySocialMedia(this, R.bool.uses_my_linkedin)){
            	checkForButtonClicks(R.id.myLinkedinButton);
        	}
        	
        	if(CommonAPI.useMySocialMedia(this, R.bool.uses_my_youtube)){
            	checkForButtonClicks(R.id.myYoutubeButton);
        	}
        	
        	if(CommonAPI.useMySocialMedia(this, R.bool.uses_my_pinterest)){
            	checkForButtonClicks(R.id.myPinterestButton);
        	}
        	
        	if(CommonAPI.useMySocialMedia(this, R.bool.uses_my_tumblr)){
            	checkForButtonClicks(R.id.myTumblrButton);
        	}
        	
        	if(CommonAPI.useMySocialMedia(this, R.bool.uses_my_google)){
            	checkForButtonClicks(R.id.myGoogleButton);
        	}
        	
        	if(CommonAPI.useMySocialMedia(this, R.bool.uses_my_blog)){
        		checkForButtonClicks(R.id.myBlogButton);
        	}
        }

    }

    /**
     * Walks the branches in order and the first whose flag is on and whose id equals buttonId
     * wins. Web buttons take a fixed link from string resources; personal buttons take the
     * matching URL from mUser, or null when no user is loaded, which makes
     * assignClickSocialActivity hide the button. An id that matches no branch is left as it is.
     */
    private void checkForButtonClicks(int buttonId) {
        try {
            // findViewById returns null when the layout has no such view, and the null check then
            // skips the button.
            ImageButton btn = (ImageButton) findViewById(buttonId);
            if (btn != null) {
            	if (CommonAPI.useWebSocialMedia(this, R.bool.uses_web_facebook) && buttonId == R.id.facebookBtn) {
                    assignClickSocialActivity(btn, getResources().getString(R.string.web_link_social_facebook));
                } else if (CommonAPI.useWebSocialMedia(this, R.bool.uses_web_twitter) && buttonId == R.id.twitterBtn) {
                	assignClickSocialActivity(btn, getResources().getString(R.string.web_link_social_twitter));
                } else if (CommonAPI.useWebSocialMedia(this, R.bool.uses_web_linkedin) && buttonId == R.id.linkedinBtn) {
                	assignClickSocialActivity(btn, getResources().getString(R.string.web_link_social_linkedin));
                } else if (CommonAPI.useWebSocialMedia(this, R.bool.uses_web_youtube) && buttonId == R.id.youtubeBtn) {
                	assignClickSocialActivity(btn, getResources().getString(R.string.web_link_social_youtube));
                } else if (CommonAPI.useWebSocialMedia(this, R.bool.uses_web_pinterest) && buttonId == R.id.PinterestButton) {
                	assignClickSocialActivity(btn, getResources().getString(R.string.web_link_social_pinterest));
                } else if (CommonAPI.useWebSocialMedia(this, R.bool.uses_web_tumblr) && buttonId == R.id.TumblrButton) {
                	assignClickSocialActivity(btn, getResources().getString(R.string.web_link_social_tumblr));
                } else if (CommonAPI.useWebSocialMedia(this, R.bool.uses_web_google) && buttonId == R.id.GoogleButton) {
                	assignClickSocialActivity(btn, getResources().getString(R.string.web_link_social_google));
                } else if (CommonAPI.useWebSocialMedia(this, R.bool.uses_web_blog)  && buttonId == R.id.BlogButton) {
                	assignClickSocialActivity(btn, getResources().getString(R.string.web_link_social_blog));
                }  else if (CommonAPI.useWebSocialMedia(this, R.bool.uses_web_custom_link_1)  && buttonId == R.id.CustomLink1Button) {
                	assignClickSocialActivity(btn, getResources().getString(R.string.web_link_custom_link_1));
                } else if (CommonAPI.useWebSocialMedia(this, R.bool.uses_my_facebook) && buttonId == R.id.myFacebookButton) {
                    assignClickSocialActivity(btn, mUser != null ? mUser.getFacebookURL() : null);
                } else if (CommonAPI.useWebSocialMedia(this, R.bool.uses_my_twitter) && buttonId == R.id.myTwitterButton) {
                	assignClickSocialActivity(btn, mUser != null ? mUser.getTwitterURL() : null);
                } else if (CommonAPI.useWebSocialMedia(this, R.bool.uses_my_linkedin) && buttonId == R.id.myLinkedinButton) {
                	assignClickSocialActivity(btn, mUser != null ? mUser.getLinkedinURL() : null);
                } else if (CommonAPI.useWebSocialMedia(this, R.bool.uses_my_youtube) && buttonId == R.id.myYoutubeButton) {
                	assignClickSocialActivity(btn, mUser != null ? mUser.getYoutubeURL() : null);
                } else if (CommonAPI.useWebSocialMedia(this, R.bool.uses_my_pinterest) && buttonId == R.id.myPinterestButton) {
                	assignClickSocialActivity(btn, mUser != null ? mUser.getPinterestURL() : null);
                } else if (CommonAPI.useWebSocialMedia(this, R.bool.uses_my_tumblr) && buttonId == R.id.myTumblrButton) {
                	assignClickSocialActivity(btn, mUser != null ? mUser.getTumblrURL() : null);
                } else if (CommonAPI.useWebSocialMedia(this, R.bool.uses_my_google) && buttonId == R.id.myGoogleButton) {
                	assignClickSocialActivity(btn, mUser != null ? mUser.getGoogleURL() : null);
                } else if (CommonAPI.useWebSocialMedia(this, R.bool.uses_my_blog) && buttonId == R.id.myBlogButton) {
                	assignClickSocialActivity(btn, mUser != null ? mUser.getBlogURL() : null);
                }

            }

        } catch (Resources.NotFoundException e) {
            // A missing string resource is only printed, and the button is left without a
            // listener.
            e.printStackTrace();
        }
    }
    
    /**
     * A null button does nothing, and a null or empty URL hides the button (GONE) instead of
     * wiring it. The URL is captured as final, so the listener uses the value given at setup time.
     */
    public void assignClickSocialActivity(ImageButton btn, final String url){
    	if(btn != null){
    		if(url != null && !url.isEmpty()){
    			btn.setOnClickListener(new View.OnClickListener() {
            		public void onClick(View view) {                    
            			try {
                				String finishedUrl = url;
                				if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                					finishedUrl = "http://" + url;
                				}

                				// The activity itself is passed as context; if no activity can
                				// handle the request, the toast shows the raw URL without the
                				// added prefix.
                				CommonAPI.startWebViewIntent(SocialActivity.this, finishedUrl);
            			} catch (ActivityNotFoundException e) {
            				Toast.makeText(getBaseContext(), getResources().getString(R.string.social_url_invalid) + " " + url,
            	                     Toast.LENGTH_SHORT).show();
            			}
            		}
                });
    		} else{
    			btn.setVisibility(View.GONE);
    		}

    	}
    }
    
    /**
     * Shows the dialog unless the user has opted out or the app name is sisel. The okay button
     * only closes it, while the no-more button stores false under SHOW_SOCIAL_MEDIA_INSTRUCTIONS
     * so later calls skip it; the default of true means a fresh install sees it.
     */
    public void displaySocialMediaInstructions() {
    	final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	
        if(preferences.getBoolean("SHOW_SOCIAL_MEDIA_INSTRUCTIONS", true) && !getResources().getString(R.string.app_name).equalsIgnoreCase("sisel")){
        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle(R.string.social_media_instructions_title).setMessage(R.string.social_media_instructions_description).setNegativeButton(R.string.social_media_instructions_okay, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }).setPositiveButton(R.string.social_media_instructions_no_more, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	SharedPreferences.Editor editor = preferences.edit();
	            	editor.putBoolean("SHOW_SOCIAL_MEDIA_INSTRUCTIONS", false);
	        	    // commit writes synchronously and returns whether it succeeded; that result is
	        	    // not checked here.
	        	    editor.commit();
	            }
	        });

	        
            // create alert dialog
        	 alertDialog = alertDialogBuilder.create();
	
	         // show it
	         alertDialog.show();
        }
    }

    /**
     * Clicks are handled by the per-button listeners set in assignClickSocialActivity; this method
     * does nothing.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Fetches the ORMLite helper on first use and caches it in databaseHelper, so repeated calls
     * reuse one instance.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }
}
