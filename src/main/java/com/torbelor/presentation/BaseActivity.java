/*
 * Base for activities: locks phones to portrait, drives an optional sliding menu, wires a help or
 * share button and logs an app-active usage stat after a return from background. onResume looks up
 * the views, creates the menu fragment and attaches listeners. toggleMenu adds or removes that
 * fragment, and isMenuOut records which state is showing. Horizontal flings reach the menu through
 * dispatchTouchEvent and a shared gesture detector. onPause removes an open menu without animation
 * and starts the application's transition timer, which the next onResume stops.
 */
package com.torbelor.presentation;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.User;
import com.torbelor.utils.CommonAPI;
import com.torbelor.utils.OnSwipeTouchListener;

// Handles gestures and sets orientation for tablet or phone
public class BaseActivity extends Activity implements OnGesturePerformedListener {
    private GestureDetector gestureDetector;
    /**
     * Set to true as soon as the menu is added, but set back to false only when the slide-out
     * animation ends.
     */
    private boolean isMenuOut = false;
    private FrameLayout flMenuContainer;
    private FragmentMenu baseFragment;
    private FragmentCustomMenu customFragment;
    private View gestureView;
    /**
     * Static, so every instance shares it. It is set to true in onCreate on non-tablets and read
     * by the button highlighter.
     */
    static Boolean mIsPhone = false;
    private ImageButton menuButton;
    private ImageButton helpButton;
    private TextView helpButtonText;
    /**
     * When non-null, back presses are handled by this fragment before the menu or the default
     * behaviour.
     */
    FragmentShareToContact fragmentShareToContact;
    private Context mContext;

    /**
     * Tag under which the menu fragment is added to the container.
     */
    private String tag="fragmentSlider";

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        mContext = this;
        
        CommonAPI.loadLocale(this);
        
        if (!CommonAPI.isTablet(this)) {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	mIsPhone = true;
        }
        
    	// If app utilizes sliding menu, attach click listener to button
    	
        if (CommonAPI.useSlidingMenu(BaseActivity.this) == true) {
        	flMenuContainer = (FrameLayout)findViewById(R.id.flMenuContainer);
        	
            menuButton = (ImageButton)findViewById(R.id.menuButton);
            if(menuButton!=null)
            	menuButton.setVisibility(View.VISIBLE);
            
            gestureView = findViewById(R.id.llMenuGestureView);	
            
            // Swipe listener for sliding menu
            
            gestureDetector = new GestureDetector(this, new SwipeGestureListener(new OnSwipeListener() {
    			@Override
    			public void onSwipeRight() {
    				if (isMenuOut == false){
    					toggleMenu();
    				}
    			}
    			
    			@Override
    			public void onSwipeLeft() {
    				if (isMenuOut == true)
    					toggleMenu();
    			}
    		}));
        }
        
        helpButton = (ImageButton)findViewById(R.id.HelpButton);
        helpButtonText = (TextView)findViewById(R.id.HelpButtonText);
	}

    @Override
    public void onResume() {
    	
        super.onResume();
        
        // If app utilizes sliding menu, attach click listener to button 
        
        if (CommonAPI.useSlidingMenu(BaseActivity.this) == true) {
        
        	// The views are looked up again on every resume, replacing any references stored by
        	// onCreate.
        	gestureView = findViewById(R.id.llMenuGestureView);
        	flMenuContainer = (FrameLayout)findViewById(R.id.flMenuContainer);
        	
        	if(flMenuContainer != null)
        	{
        		ViewGroup.LayoutParams params = flMenuContainer.getLayoutParams();
        		// Makes the container fill the parent's height before the menu is shown in it.
        		params.height = LayoutParams.MATCH_PARENT;
        		flMenuContainer.setLayoutParams(params);
        		flMenuContainer.invalidate();
        	}
        	
        	menuButton = (ImageButton)findViewById(R.id.menuButton);
	        if (menuButton!= null)
	        {
	        	menuButton.setVisibility(View.VISIBLE);
	        	checkForButtonClicks(menuButton);
	        }
        
	        if(gestureView!=null)
	        	gestureView.setOnTouchListener(getOnTouchListener());
	        
	        // Only one of the two fragment fields is created, chosen by the use_custom_home
	        // string. toggleMenu and onPause choose the field with the same test. Each resume
	        // replaces the instance with a new one.
	        if (getString(R.string.use_custom_home).equalsIgnoreCase("true"))
	        	customFragment = FragmentCustomMenu.newInstance();
	        else
	        	baseFragment = FragmentMenu.newInstance();
        }
        
        helpButton = (ImageButton)findViewById(R.id.HelpButton);
        if (helpButton!= null)
        {
        	helpButtonText = (TextView)findViewById(R.id.HelpButtonText);
	        checkForButtonClicks(helpButton);
        }
        
        // If returning from background, log the app-active usage stat
        final BaseApplication myApp = (BaseApplication)getApplication();
        // The usage stat is logged only when the application flag says the app was in the
        // background.
        if(myApp.wasInBackground)
        {
        	CCUsageStatsManager.setContext(getBaseContext());
       	 	CCUsageStatsManager.logUsageStatNoKey(CCUsageStatsManager.UsageStatAction.US_AppActiveAction);
        }

        // Pairs with startActivityTransitionTimer in onPause, so moving between activities stops
        // the timer that the paused one started.
        myApp.stopActivityTransitionTimer();
    }
    
    @Override
    public void onPause() {
    	
    	super.onPause();
    	
        // Remove sliding menu if being used
    	
        if (CommonAPI.useSlidingMenu(BaseActivity.this) == true) {
        	if (isMenuOut == true) {
                
        		// Toggle if menu is out (will then be removed and button image updates)
                
        		if (isMenuOut) {
        			
            	    isMenuOut = !isMenuOut;
            	    FragmentTransaction transaction = getFragmentManager().beginTransaction();
            	    
            	    if (getString(R.string.use_custom_home).equalsIgnoreCase("true"))
            	    	transaction.remove(customFragment);
            	    else
            	    	transaction.remove(baseFragment);
            	    
            	    transaction.commit();
            	    
        		}
        	}
        }
    	
        // Start the activity transition timer
        final BaseApplication myApp = (BaseApplication)getApplication();
        myApp.startActivityTransitionTimer();
    }
    
    // Back button hides menu if out, else return to parent behavior
    
    @Override public void onBackPressed() {
    	
    	// Back is handled in this order: the share fragment first (hide its inner panel if it is
    	// showing, otherwise remove the fragment), then an open sliding menu, then the default
    	// behaviour.
    	if (fragmentShareToContact != null)
    	{
    		if(fragmentShareToContact.rlShareEmailOrText.getVisibility()==View.VISIBLE)
    		{
    			fragmentShareToContact.rlShareEmailOrText.setVisibility(View.GONE);
    		}
    		else
    		{
		        FragmentTransaction transaction = getFragmentManager().beginTransaction();
		        transaction.remove(fragmentShareToContact);
		        transaction.commit();
		        
		        // Clearing the reference lets the next back press fall through to the menu or the
		        // default handling.
		        fragmentShareToContact = null;
    		}
    	}
    	else if (CommonAPI.useSlidingMenu(BaseActivity.this) == true) {
    		
    		if (isMenuOut == true) {
    			
    			toggleMenu();
    			
    		} else { 
    			
    			super.onBackPressed();
    		}
    		
        } else {
        	
        	super.onBackPressed();
        }
    }
    
    // This uses the imageButton's pressed image from the layout
    
    private void checkForButtonClicks(View button) {
    	
        // Listeners are attached only when the argument is the matching field; the nested null
        // checks make a null button a no-op.
        if(button == menuButton)
        if (menuButton != null) {
        	
        	button.setOnClickListener(new OnClickListener() {
        		
        		@Override
        		public void onClick(View view) {
        			toggleMenu();
        		}
        		
        	});
        	
        }
        
        // Help Button
        if(button == helpButton)
        if (helpButton != null) {
        	
        	// The highlighter returns false, so the click listener below still receives the tap.
        	button.setOnTouchListener(new ButtonHighlighterOnTouchListener((ImageButton)button));
        	button.setOnClickListener(new OnClickListener() {
        		
        		@Override
        		public void onClick(View view) {
        			
        			// Two specific app names share a message built from the logged-in user; any
        			// other app name opens the help web link.
        			if (getString(R.string.app_name).equalsIgnoreCase("strongbrook"))
        			{
        				SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);
    					// Defaults to -1 when no id is stored. If the lookup yields null, the
    					// share text is built with an empty id.
    					int userId = myPrefs.getInt("USER_ID", -1);
    					RuntimeExceptionDao<User, Integer> mUserDao = OpenHelperManager.getHelper(BaseActivity.this, DatabaseHelper.class).getUserDao();
    					User mUser = mUserDao.queryForId(userId);
    					String USER_ID = "";
    					if (mUser != null)
    						USER_ID = mUser.getForeignKey();
    					
    					CommonAPI.share(BaseActivity.this, getResources().getString(R.string.share_app_text_first_part)+USER_ID+" "+ getResources().getString(R.string.share_app_text_second_part)+" "+ USER_ID+".","");
        			}
        			else if (getString(R.string.app_name).equalsIgnoreCase("bsg"))
        			{
        				//BSG share app logic
        				SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);
    					int userId = myPrefs.getInt("USER_ID", -1);
    					RuntimeExceptionDao<User, Integer> mUserDao = OpenHelperManager.getHelper(BaseActivity.this, DatabaseHelper.class).getUserDao();
    					User mUser = mUserDao.queryForId(userId);
    					
    					//users outside group 3 go to the share codes activity
    					if (mUser == null || mUser.getPrimaryGroupID() != 3)
    					{
    						Intent myintent = new Intent(mContext, ActivityShareCodes.class);
    		                startActivityForResult(myintent, 0);
    					}
    					else 
    					{
    						String affiliate = "";
    						// The affiliate code is the username for group 2 and the enroller id
    						// in every other case.
    						if (mUser.getPrimaryGroupID() == 2)
    							affiliate = mUser.getUsername();
    						else
    							affiliate = mUser.getEnrollerID();
    						
    						// Fills the two placeholders in the resource string with a download
    						// link and the affiliate code.
    						String shareText =  getResources().getString(R.string.share_app_w_code).replace("[share_url]","http://app.example/download/").replace("[code]", affiliate);
    						CommonAPI.share(BaseActivity.this, shareText,"");
    					}
    					
        			}
        			else
        			{
        				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(BaseActivity.this.getResources().getString(R.string.web_link_help)));
        				BaseActivity.this.startActivity(browserIntent);
        			}
        		}
        		
        	});
        	
        	// For the two sharing app names, the button's label reads as a share action instead of
        	// help.
        	if (getString(R.string.app_name).equalsIgnoreCase("strongbrook") || getString(R.string.app_name).equalsIgnoreCase("bsg"))
        	{
        		if (helpButtonText != null)
        			helpButtonText.setText("Share App");
        	}
        	
        }
    }
    
    /**
     * Hides the help button and its label, each only if it exists in the current layout.
     */
    public void hideHelpButton()
    {
    	if((ImageButton)findViewById(R.id.HelpButton) != null)
    		((ImageButton)findViewById(R.id.HelpButton)).setVisibility(View.GONE);
    	if((TextView)findViewById(R.id.HelpButtonText) != null)
    		((TextView)findViewById(R.id.HelpButtonText)).setVisibility(View.GONE);
    }
    /**
     * Shows the optional text button, when the layout has it, and makes it open the share codes
     * screen.
     */
    public void showTvButtonForAnything() {
    	if((TextView)findViewById(R.id.tvButtonForAnything) != null)
    	{
    		TextView tvButtonForAnything = ((TextView)findViewById(R.id.tvButtonForAnything));
    		tvButtonForAnything.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Open share codes
					startActivity(new Intent(BaseActivity.this, ActivityShareCodes.class));
				}
			});
    		tvButtonForAnything.setVisibility(View.VISIBLE);
    	}
    }
    public void showLogoutButton()
    {
    	if((ImageButton)findViewById(R.id.LogoutButton) != null)
    		((ImageButton)findViewById(R.id.LogoutButton)).setVisibility(View.VISIBLE);
    	if((TextView)findViewById(R.id.LogoutButtonText) != null)
    		((TextView)findViewById(R.id.LogoutButtonText)).setVisibility(View.VISIBLE);
    	
    }
    
    /////////////////////////////////
    // Sliding Menu Related Functions
    /////////////////////////////////
    
    // Slides the menu in or out
    
    public void toggleMenu() {

    	// Opening adds the fragment and starts the slide-in right away. Closing plays the
    	// slide-out and removes the fragment in onAnimationEnd, so the menu stays visible while it
    	// animates. Both paths use the fragment that onResume created.
    	if (isMenuOut == false) {
    		
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
    		
    		if (getString(R.string.use_custom_home).equalsIgnoreCase("true")) {
    	    	transaction.add(R.id.flMenuContainer, customFragment, tag).commit();
    		} else {
    			transaction.add(R.id.flMenuContainer, baseFragment, tag).commit();
    		}
    		
            Animation anim = AnimationUtils.loadAnimation(BaseActivity.this, R.animator.anim_menu_slide_in);
            
        	if(flMenuContainer != null)
        		flMenuContainer.startAnimation(anim);

        	isMenuOut = !isMenuOut;
        	
        } else {
        	
    		Animation anim = AnimationUtils.loadAnimation(BaseActivity.this, R.animator.anim_menu_slide_out);
    		
    		anim.setAnimationListener(new AnimationListener() {
    			
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
		    		// The flag flips only here, so during the slide-out isMenuOut is still true
		    		// and another toggle starts another slide-out.
		    		isMenuOut = !isMenuOut;
		    		FragmentTransaction transaction = BaseActivity.this.getFragmentManager().beginTransaction();
		    		
		    		if (getString(R.string.use_custom_home).equalsIgnoreCase("true")) {
		    	    	transaction.remove(customFragment);
		    		} else {
		    	    	transaction.remove(baseFragment);
		    		}
		    		
		    	    transaction.commit();
				}
				
			});
    		
        	flMenuContainer.startAnimation(anim);
        }
    }
    
    /////////////////////////
    // Gesture Same As Button
    /////////////////////////
	@Override public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {}

	/**
	 * With the sliding menu on, every touch goes to the swipe detector first. A recognised fling
	 * is consumed and never reaches child views. The detector is created in onCreate only when the
	 * sliding menu is on.
	 */
	@Override public boolean dispatchTouchEvent(MotionEvent me) {
		
        if (CommonAPI.useSlidingMenu(BaseActivity.this) == true) {
        	
			if (gestureDetector.onTouchEvent(me)) {
				return true;
			}
			
        }
        
		return super.dispatchTouchEvent(me);
	}
	
    /**
     * Listener for the gesture strip: while the menu is out, lifting a finger closes it, and every
     * event is also passed to the shared swipe detector. The four swipe callbacks are empty, so
     * the overridden onTouch decides the behaviour.
     */
    public OnTouchListener getOnTouchListener() {
        return new OnSwipeTouchListener(BaseActivity.this) {   
            public void onSwipeRight() { }
            public void onSwipeLeft() { }
            public void onSwipeBottom() { }
            public void onSwipeTop() { }
			@Override public boolean onTouch(View v, MotionEvent event) {
            	if (isMenuOut == true) {
            		if (event.getAction() == MotionEvent.ACTION_UP) {
                		toggleMenu();
            		}
            	}
        		return gestureDetector.onTouchEvent(event);
            }
        };
    }
    
    ///////////////////////////
    // Swipe Gesture Detector
    ///////////////////////////
    
    public class SwipeGestureListener extends SimpleOnGestureListener {
    	
    	
    	/**
    	 * Thresholds in pixels and pixels per second. A fling counts only if vertical drift is at
    	 * most 200, horizontal travel exceeds 120 and horizontal speed exceeds 200.
    	 */
    	private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 200;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;
        
    	OnSwipeListener listener; 
        
        public SwipeGestureListener(OnSwipeListener listener) {
        	this.listener = listener;
        }
        
        @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float xPath;
                float yPath = Math.abs(e1.getY() - e2.getY());
                // Start minus end, so the value is positive for a leftward fling. Example: x goes
                // from 400 to 200 with 50 px of vertical drift and velocityX -900. Travel is 200 >
                // 120 and speed is 900 > 200, so onSwipeLeft fires.
                float xPath2 = e1.getX() - e2.getX();
                if(yPath > SWIPE_MAX_OFF_PATH)
                {
                	return result;
                } else {
                	xPath = xPath2;
                }
                if(xPath > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && xPath2 >0) {
                	// swipe '<'
                	if (listener != null) {
                		listener.onSwipeLeft()
                		;
                		result = true;
                	}
                } else if (-xPath > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && xPath2 < 0) {
                	// swipe '>'
                	if (listener != null) {
                		listener.onSwipeRight();
                		result = true;
                	}
                } 
            } catch (Exception e) {
                // nothing
            }
            return result;
        }
        
    }
    
    /**
     * Replaces the detector with one whose callbacks do nothing, so swipes no longer move the
     * menu. Matching flings still return true, so dispatchTouchEvent still consumes them.
     */
    public void removeGestureDetectorsAbilities() {
    	gestureDetector = new GestureDetector(this, new SwipeGestureListener(new OnSwipeListener() {
			@Override
			public void onSwipeRight() {
				
			}
			
			@Override
			public void onSwipeLeft() {
				
			}
		}));
    }
    
    /**
     * Callbacks that SwipeGestureListener invokes for a qualifying horizontal fling.
     */
    public interface OnSwipeListener {
        void onSwipeRight();
     
        void onSwipeLeft();
    }

    
    /**
     * Dims the button with a grey colour filter while it is pressed.
     */
    private class ButtonHighlighterOnTouchListener implements OnTouchListener  {
        final ImageButton imageButton;

        public ButtonHighlighterOnTouchListener(ImageButton imageButton) {
            this.imageButton = imageButton;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

        	// On phones the filter is cleared on release or cancel. On tablets, release sets a
        	// filter with zero alpha instead.
        	if(mIsPhone)
        	{
               if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
               {
	            	imageButton.setColorFilter(Color.argb(155, 85, 85, 85));
               }
               if ((motionEvent.getAction() == MotionEvent.ACTION_UP)
                       || (motionEvent.getAction() == MotionEvent.ACTION_CANCEL))

               {
            	   imageButton.setColorFilter(null);
               }

        	} else {

        		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        		{
        			imageButton.setColorFilter(Color.argb(155, 85, 85, 85));
        		}
        		else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
        		{
        			imageButton.setColorFilter(Color.argb(0, 85, 85, 85));
            	}

        	}

            // Returning false leaves the event unconsumed, so the button's own click handling
            // still runs.
            return false;
        }
    }
    
    /**
     * Removes the stored user id and sets the update-check timestamp to 0. It then starts the
     * login screen and finishes this activity.
     */
    public void logOut(Context ctx) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.remove("USER_ID");
		editor.putLong("LAST_TIME_UPDATE_CHECK_SERVICE_HAPPENED", 0).apply();
    	editor.commit();
    	
    	// Go back to login screen
    	Intent i = new Intent(ctx, LoginActivity.class);
		if (i != null) {
			startActivity(i);
			finish();
		}
    }
    
}
