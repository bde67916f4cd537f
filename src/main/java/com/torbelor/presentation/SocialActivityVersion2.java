/*
 * Builds a social-media screen whose sixteen buttons are all wired without feature flags, plus a
 * rotating text banner. onCreate loads the locale and the user chosen by the USER_ID preference,
 * inflates the layout, wires the buttons through checkForButtonClicks and startSocialActivity, and
 * shows the instructions dialog. When banners are enabled, onResume calls applyBannerAnimation,
 * which runs its body once per instance: it loads every Banner row and lets setBannerData advance
 * through them on each repeat of the slide animation. The class is marked deprecated.
 */
package com.torbelor.presentation;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.Banner;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.User;
import com.torbelor.utils.CommonAPI;

import java.util.List;

@Deprecated
public class SocialActivityVersion2 extends BaseActivity implements View.OnClickListener {

    private final String  LOG_TAG = getClass().getSimpleName();
    private SharedPreferences    prefs          = null;
    private DatabaseHelper       databaseHelper = null;
    private RuntimeExceptionDao<User, Integer> mUserDao = null;
    private User mUser = null;
    /**
     * Every Banner row, loaded by applyBannerAnimation; setBannerData reads it and needs it to be
     * non-null.
     */
    private List<Banner>     mBannerList;
    /**
     * Receives the banner text and click handler; applyBannerAnimation skips the animation while
     * this is null.
     */
    private TextView         tvBanner;
    /**
     * Static, so one animation set is shared by all instances of the class, and it is replaced
     * whenever an instance starts its banner.
     */
    private static AnimationSet animationSlide;
    /**
     * Index of the next banner to show; setBannerData wraps it back to 0 once it passes the end of
     * the list.
     */
    private Integer mCurrentBannerPosition = 0;
    /**
     * Set before anything else in applyBannerAnimation, so banners load at most once per instance
     * even across repeated onResume calls.
     */
    private Boolean mBannerStarted = false;
   

    @Override
    public void onResume() {
        super.onResume();
        
        // Because mBannerStarted latches, only the first resume with banners enabled does any
        // work.
        if(CommonAPI.useBanners(this)){
	        applyBannerAnimation();
        }
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        Log.d(LOG_TAG, "onCreate()");
        // The locale is loaded before the layout is inflated below.
        CommonAPI.loadLocale(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        Integer userID = prefs.getInt("USER_ID", 0);
        
        if(userID != 0){
            mUserDao = getHelper().getUserDao();
            mUser = mUserDao.queryForId(userID);
        }
        
        
        // Must come before setClickListeners, which finds the buttons in this layout.
        setContentView(R.layout.activity_social);

        setClickListeners();
        
        // Called on every create; the dialog itself decides from its preference whether to appear.
        displaySocialMediaInstructions();
    }
    /**
     * Shows the banner at mCurrentBannerPosition and then advances the index. With 3 banners,
     * successive calls show positions 0, 1, 2 and then 0 again, since index 3 is reset before use.
     * An empty list leaves the view and the index unchanged.
     */
    public void setBannerData() {
        if (mBannerList.size() > 0) {
            if (mCurrentBannerPosition >= mBannerList.size()) {
                mCurrentBannerPosition = 0;
            }
            final Banner mBanner = mBannerList.get(mCurrentBannerPosition);
            
            tvBanner.setText(mBanner.getBannerText());
            
            if(mBanner.getUrl() != null){
                tvBanner.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    	String url = mBanner.getUrl();
                    	
                    	if(!url.contains("http")){
                    		url = "http://" + url;
                    	}
                    	
                    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    	
                    	startActivity(browserIntent);
                    }
                });
            } else {
            	// Clears the previous banner's handler so that a banner without a URL is not
            	// clickable.
            	tvBanner.setOnClickListener(null);
            }
            mCurrentBannerPosition++;
            
        } 
    }
    
    /**
     * The flag is set before the query, so an empty banner table or a null view also ends all
     * later attempts for this instance.
     */
    public void applyBannerAnimation() {
        if (!mBannerStarted) {
            mBannerStarted = true;
            RuntimeExceptionDao<Banner, Integer> bannerDao = getHelper().getBannerDao();
            mBannerList = bannerDao.queryForAll();
            if (tvBanner != null && mBannerList != null && mBannerList.size() >= 1) {
                animationSlide = (AnimationSet) AnimationUtils.loadAnimation(getApplicationContext(), R.animator.anim_banner_slide);
               
                ((Animation) animationSlide.getAnimations().get(0))
                        .setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation animation) {

                            }

                            // Each repeat of the first animation in the set swaps in the next
                            // banner, so the text changes while the slide loops.
                            public void onAnimationRepeat(Animation animation) {
                                setBannerData();
                            }

                            public void onAnimationEnd(Animation animation) {

                            }
                        });

                // The first banner is set before the animation starts, so the view already has
                // text during the first pass.
                setBannerData();
                
                tvBanner.startAnimation(animationSlide);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every button id is passed with no flag checks; checkForButtonClicks skips ids that the
     * layout lacks.
     */
    public void setClickListeners() {

        checkForButtonClicks(R.id.facebookBtn);
        checkForButtonClicks(R.id.twitterBtn);
        checkForButtonClicks(R.id.linkedinBtn);
        checkForButtonClicks(R.id.youtubeBtn);
        checkForButtonClicks(R.id.PinterestButton);
        checkForButtonClicks(R.id.TumblrButton);
        checkForButtonClicks(R.id.GoogleButton);
        checkForButtonClicks(R.id.BlogButton);
        
        
        //My Social Media
        checkForButtonClicks(R.id.myFacebookButton);
        checkForButtonClicks(R.id.myTwitterButton);
        checkForButtonClicks(R.id.myLinkedinButton);
        checkForButtonClicks(R.id.myYoutubeButton);
        checkForButtonClicks(R.id.myPinterestButton);
        checkForButtonClicks(R.id.myTumblrButton);
        checkForButtonClicks(R.id.myGoogleButton);
        checkForButtonClicks(R.id.myBlogButton);

    }

    /**
     * Web buttons take fixed links from string resources, and personal buttons read their URLs
     * from mUser, which needs a loaded user. A missing string resource is caught and printed,
     * leaving the button unwired.
     */
    private void checkForButtonClicks(int buttonId) {
        try {
            ImageButton btn = (ImageButton) findViewById(buttonId);

            if (btn != null) {
                if (buttonId == R.id.facebookBtn) {
                	startSocialActivity(btn, getResources().getString(R.string.web_link_social_facebook));
                } else if (buttonId == R.id.twitterBtn) {
                	startSocialActivity(btn, getResources().getString(R.string.web_link_social_twitter));
                } else if (buttonId == R.id.linkedinBtn) {
                	startSocialActivity(btn, getResources().getString(R.string.web_link_social_linkedin));
                } else if (buttonId == R.id.youtubeBtn) {
                	startSocialActivity(btn, getResources().getString(R.string.web_link_social_youtube));
                } else if (buttonId == R.id.PinterestButton) {
                	startSocialActivity(btn, getResources().getString(R.string.web_link_social_pinterest));
                } else if (buttonId == R.id.TumblrButton) {
                	startSocialActivity(btn, getResources().getString(R.string.web_link_social_tumblr));
                } else if (buttonId == R.id.GoogleButton) {
                	startSocialActivity(btn, getResources().getString(R.string.web_link_social_google));
                } else if (buttonId == R.id.BlogButton) {
                	startSocialActivity(btn, getResources().getString(R.string.web_link_social_blog));
                } else if (buttonId == R.id.myFacebookButton) {
                	startSocialActivity(btn, mUser.getFacebookURL());
                } else if (buttonId == R.id.myTwitterButton) {
                	startSocialActivity(btn, mUser.getTwitterURL());
                } else if (buttonId == R.id.myLinkedinButton) {
                	startSocialActivity(btn, mUser.getLinkedinURL());
                } else if (buttonId == R.id.myYoutubeButton) {
                	startSocialActivity(btn, mUser.getYoutubeURL());
                } else if (buttonId == R.id.myPinterestButton) {
                	startSocialActivity(btn, mUser.getPinterestURL());
                } else if (buttonId == R.id.myTumblrButton) {
                	startSocialActivity(btn, mUser.getTumblrURL());
                } else if (buttonId == R.id.myGoogleButton) {
                	startSocialActivity(btn, mUser.getGoogleURL());
                } else if (buttonId == R.id.myBlogButton) {
                	startSocialActivity(btn, mUser.getBlogURL());
                } 

            }

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * A null or empty URL hides the button. Otherwise a click opens the URL exactly as given with
     * ACTION_VIEW, adding no scheme, and when no activity can handle it a short toast shows the
     * URL.
     */
    public void startSocialActivity(ImageButton btn, final String url){
    	if(btn != null){
    		if(url != null && !url.isEmpty()){
    			btn.setOnClickListener(new View.OnClickListener() {
            		public void onClick(View view) {                    
            			try {
            				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        	
                        	startActivity(browserIntent);    		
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
     * The dialog appears while SHOW_SOCIAL_MEDIA_INSTRUCTIONS is true, which is the default; the
     * no-more button stores false so later creates skip it. It is kept only in a local variable.
     */
    public void displaySocialMediaInstructions() {
    	final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	
        if(preferences.getBoolean("SHOW_SOCIAL_MEDIA_INSTRUCTIONS", true)){
        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle(R.string.social_media_instructions_title).setMessage(R.string.social_media_instructions_description).setNegativeButton(R.string.social_media_instructions_okay, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }).setPositiveButton(R.string.social_media_instructions_no_more, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	SharedPreferences.Editor editor = preferences.edit();
	            	editor.putBoolean("SHOW_SOCIAL_MEDIA_INSTRUCTIONS", false);
	        	    editor.commit();
	            }
	        });

	        
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
	
	         // show it
	         alertDialog.show();
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Fetches the ORMLite helper on first use and caches it, so the user and banner DAOs come from
     * one helper.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }
}
