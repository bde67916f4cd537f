/*
 * Shows a menu screen of three image buttons that open the contacts, drip campaign and history
 * screens. onCreate inflates the layout, then findViews looks up the three ImageViews and setViews
 * wires their listeners, so findViews must run first. Each button also gets a touch listener that
 * greys the image while it is pressed. onResume records a page view, onPause dismisses and drops
 * the shared progress dialog, and Back opens one of two home screens chosen by a string resource.
 */
package com.torbelor.presentation;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.DatabaseHelper;

public class ActivityContactManager extends BaseActivity  {
	
	private final String LOG_TAG = getClass().getSimpleName();

	//Views
	private ImageView ivContactManagerContacts;
	private ImageView ivContactManagerDripCampaign;
	private ImageView ivContactManagerSimpleHistory;
	/**
	 * Static, so every instance of this screen shares it; onPause sets it to null and only
	 * onCreate makes a new one.
	 */
	static ProgressDialog mDialog = null;
	SharedPreferences sp;
	private DatabaseHelper dbHelper;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_manager);
		mDialog = new ProgressDialog(this);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		
		findViews();
 		setViews();
		showTvButtonForAnything();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(dbHelper != null)
		{
			OpenHelperManager.releaseHelper();
			dbHelper = null;
		}
	}
	
	
	@Override
	public void onBackPressed() {
		
		Intent intent = null;
	
		// The resource is compared to "true" ignoring case, so "TRUE" also picks the custom home;
		// any other value falls back to HomeActivity.
		if(getString(R.string.use_custom_home).equalsIgnoreCase("true"))
			intent = new Intent(this, CustomHomeActivity.class);
		else
			intent = new Intent(this, HomeActivity.class);
		
		setIntent(intent);
		
		// finish() right after the start removes this screen from the back stack, so Back from the
		// home screen does not return here.
		this.startActivityForResult(intent, 0);
		finish();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		// The null check is needed because a second onPause without a new onCreate finds the
		// dialog already cleared.
		if( mDialog != null )
			mDialog.dismiss();
		mDialog = null;
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		CCUsageStatsManager.setContext(getBaseContext());
	 	CCUsageStatsManager.logUsagePageView(CCUsageStatsManager.UsageStatPageKey.US_ContactManagerPage);

	}
	
	private void findViews() {
		
		
		ivContactManagerContacts = (ImageView) findViewById(R.id.ivContactManagerContacts);
		ivContactManagerDripCampaign = (ImageView) findViewById(R.id.ivContactManagerDripCampaign);
		ivContactManagerSimpleHistory = (ImageView) findViewById(R.id.ivContactManagerSimpleHistory);
		
		
		
	}
	
/**
 * Darkens a button image while it is held down and clears the tint when it is released.
 */
private class ButtonHighlighterOnTouchListener implements View.OnTouchListener
{
	
	final ImageView imageView;
	

	public ButtonHighlighterOnTouchListener( ImageView imageView ) {
		
		this.imageView = imageView;

	}

	/**
	 * Implemented for the OnTouchListener Interface
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) 
	{
		// DOWN applies a grey filter with alpha 155 of 255; UP sets the same grey with alpha 0,
		// which shows no tint. Other actions, such as moves, leave the filter as it is.
		if( motionEvent.getAction() == MotionEvent.ACTION_DOWN )
			imageView.setColorFilter(Color.argb(155, 85, 85, 85));
		else if( motionEvent.getAction() == MotionEvent.ACTION_UP )
			imageView.setColorFilter(Color.argb(0, 85, 85, 85));
		
		// Returning false leaves the event unconsumed, so the view's normal click handling still
		// runs and the OnClickListener set in setViews fires.
		return false;
	}
}	
	
	private void setViews() {
		
		
		hideHelpButton();
		
		
		ivContactManagerContacts.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(ActivityContactManager.this, ActivityContacts.class);
				startActivity(intent);
			}
		});
		
		ivContactManagerDripCampaign.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityContactManager.this, ActivityDripCampaigns.class);
				// The id is passed as the String "-1", so the receiving screen must read it as a
				// string extra and not as an int.
				intent.putExtra("localContactID", "-1");
				startActivity(intent);
			}
		});
		
		ivContactManagerSimpleHistory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityContactManager.this, ActivityHistory.class);
				startActivity(intent);
			}
		});
		// These touch listeners are added alongside the click listeners and do not replace them.
		ivContactManagerContacts.setOnTouchListener( new ButtonHighlighterOnTouchListener( ivContactManagerContacts ) );
		ivContactManagerDripCampaign.setOnTouchListener( new ButtonHighlighterOnTouchListener( ivContactManagerDripCampaign ) );
		ivContactManagerSimpleHistory.setOnTouchListener( new ButtonHighlighterOnTouchListener( ivContactManagerSimpleHistory ) );
	}


}
