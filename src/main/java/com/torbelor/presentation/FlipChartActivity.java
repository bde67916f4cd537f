/*
 * Lists flip-chart categories and their presentations from the local ORMLite database, shows a
 * title and thumbnail preview, and drives downloads of presentation zips, thumbnails and slide
 * media. onCreate builds the category list and, where the layout has them, the presentation list,
 * preview pane and buttons. On phones a category tap opens a separate presentations screen
 * instead. Downloads run as a chain: downloadNextPresentationZipFile asks UpdateCheckService for
 * one zip, and each zip-complete broadcast received while resumed calls it again until the queue
 * index passes the queue size. Selection is held as indices into name- and title-sorted lists, so
 * the adapters and getSelectedFlipChart must sort the same way.
 */
package com.torbelor.presentation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.CDTraining;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.FCCategory;
import com.torbelor.model.FCPresentation;
import com.torbelor.model.Slide;
import com.torbelor.utils.CommonAPI;
import com.torbelor.webservice.DownloadImageTask;
import com.torbelor.webservice.MyDownloadManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FlipChartActivity extends BaseActivity {

	private final String LOG_TAG = "FlipChartActivity";

	private DatabaseHelper mDbHelper = null;
	
	private ListView mCategoriesListView;
	private ListView mPresentationsListView;
	private TextView mTitleTextView;
	private ImageView mThumbnailImageView;
	private Button mViewPresentationButton;

	private ArrayAdapter<String> mCategoryAdapter;
	private ArrayAdapter<String> mPresentationAdapter;

	/**
	 * Category index points into mCategories, which is sorted by name; presentation index points
	 * into that category's presentations sorted by title.
	 */
	private int mSelectedCategoryIndex;
	private int mSelectedPresentationIndex;

	private List<FCCategory> mCategories;
	
	private Intent mStarterIntent;
	/**
	 * Both flags feed setContentViewOnce; the first is set when MainActivity is launched, the
	 * second when the list layout is inflated.
	 */
	private Boolean mPresentationLoadedOnce = false;
	private Boolean mPresentationPreviewSet = false;
	
    /**
     * The default value marks a single download started from the view button; the two download-all
     * values are set by the choice dialog. Download-all with "flipcharts_only" skips slide media.
     */
    private String mDownloadAllOption = "flipcharts_and_media_default"; //flipcharts_only, flipcharts_and_media

    private RuntimeExceptionDao<Slide, Integer> mSlideDao;
	/**
	 * Queue of presentations whose zips are requested in order; it is set to null once a
	 * download-all finishes.
	 */
	private ArrayList<FCPresentation> mPresentationsToDownload;

	/**
	 * Position of the next zip to request. It starts at 0 for download-all and at 1 for a single
	 * download, because the view button has already requested item 0 itself.
	 */
	private Integer mDownloadIndex;
	/**
	 * Makes the slide media pass run only on the first downloadNextPresentationZipFile call of
	 * each run, not once per zip.
	 */
	private Boolean mDownloadAllCompleted = false;
	private ProgressDialog mDownloadProgressDialog;
	private List<Slide> mSlidesInDeck;

	/**
	 * Both dialogs are kept so onPause can cancel them.
	 */
	private AlertDialog alertDialog = null;
	private AlertDialog alertDialogDownload = null;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // For one specific app name, the user is sent to UpdateActivity when CommonAPI.isPastDue
        // reports the stored update time as due. The check uses a 12-hour window, 12 × 60 × 60 ×
        // 1000 = 43,200,000 ms, and reads 0 when no time has been stored.
        if(getString(R.string.app_name).equalsIgnoreCase("WealthGenerators")) {
            //force an update every 12 hours
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            long currentTime = Calendar.getInstance().getTimeInMillis();
            boolean timeToUpdate = CommonAPI.isPastDue(
                    prefs.getLong("com.torbelor.app.datetime.PRESENTATION_UPDATE",
                                  0),
                    currentTime,
                    43200000L
            );
            if (timeToUpdate){
                Intent myintent = new Intent(this, UpdateActivity.class);
                myintent.putExtra("activityToGoTo", "presentation");
                startActivity(myintent);
                // finish() does not return, so the rest of onCreate still runs. The new timestamp
                // is stored only when the redirect happens.
                finish(); //prevent user from going back this way with the back key

                prefs.edit().putLong("com.torbelor.app.datetime.PRESENTATION_UPDATE", currentTime).apply();
            }
        }

        mStarterIntent = getIntent();

        // On tablets setContentViewOnce decides whether to inflate the list layout or restart the
        // activity; phones always inflate it.
        if(!mIsPhone){
            setContentViewOnce();
        } else {
            setContentView(R.layout.activity_flip_chart);
        }
        
        mTitleTextView = (TextView)findViewById(R.id.titleTextView);
        mCategoriesListView = (ListView)findViewById(R.id.categoriesLV);
    	mPresentationsListView = (ListView)findViewById(R.id.presentationsLV);
    	mViewPresentationButton = (Button)findViewById(R.id.viewPresentationBtn);
    	mThumbnailImageView = (ImageView)findViewById(R.id.thumbnailImageView);

    	// Must run before the presentation adapter is built, because getFlipChartArray reads the
    	// mCategories loaded here.
    	updateCategories();
    		
    	if (mPresentationsListView != null) {
	    	// The adapter starts with the titles of category 0, the field's default index.
	    	mPresentationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getFlipChartArray()) {
	    		public View getView(int position, View convertView, ViewGroup parent) {
	    			TextView textView = (TextView)super.getView(position, convertView, parent);
	    			if(mIsPhone){
	    				textView.setTextColor(getContext().getResources().getColor(R.color.flipchart_list_view_text_presentations_phn));
	    			}   			
	    			else{
		    			textView.setTextColor(getContext().getResources().getColor(R.color.flipchart_list_view_text_presentations));
	    			}
	    			return textView;
	    		}
	    	};
	
	    	mPresentationsListView.setAdapter(mPresentationAdapter);
	    	
	    	mPresentationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	    // Only the index is stored; getSelectedFlipChart re-sorts by title, so the
	            	    // position maps to the same presentation the adapter shows.
	            	    mSelectedPresentationIndex = position;
                    	updatePreviewPaneForSelectedFlipChart();
	                }
		    	});
    	}
    	
    	ImageButton btnback = (ImageButton)findViewById(R.id.BackButton);
    	if(btnback != null) {
	    	btnback.setOnClickListener(new View.OnClickListener()
	    	{
	            @Override
				public void onClick(View v) {
	
	            	Intent myintent = null;
	            	// The use_custom_home string resource chooses which home screen the back
	            	// button opens.
	            	if(getString(R.string.use_custom_home).equalsIgnoreCase("true")){
	            		myintent = new Intent(v.getContext(), CustomHomeActivity.class);
	            	}
	            	else {
	            		myintent = new Intent(v.getContext(), HomeActivity.class);
	            	}
	        		startActivity(myintent);
	
	            }
	
	        });
    	}
    	
    	if (mViewPresentationButton != null) {
	    	mViewPresentationButton.setOnClickListener(new View.OnClickListener()
	    	{
	            @Override
				public void onClick(View v) {
	            	// download the selected flipchart together with its media
	            	mDownloadAllOption = "flipcharts_and_media_default";
		            prepDownloadAll();
		            
		            if(mPresentationsToDownload != null && mPresentationsToDownload.size() > 0){
		            	mPresentationsToDownload.clear();
		            }

		            mPresentationsToDownload = new ArrayList<FCPresentation>();
		            
		            // Trace for one presentation: the queue is [p] and index is 1. When the zip
		            // broadcast arrives, downloadNextPresentationZipFile fetches p's slide media,
		            // sees 1 >= 1, and launches MainActivity.
		            mDownloadIndex = 1;
		            mDownloadAllCompleted = false;

		            FCPresentation mPresentation = getSelectedFlipChart();
		            if (mPresentation == null) {
		            	return;
		            }
	            	mPresentationsToDownload.add(mPresentation);
	            	Intent msgIntent = new Intent(FlipChartActivity.this, UpdateCheckService.class);
		        	msgIntent.putExtra("PARAM_INT_PRESENTATION_ID_TO_DOWNLOAD", mPresentation.getPresentationID());
		        	startService(msgIntent);
	            
		            // The loading layout replaces the list. Clearing the preview flag makes a
		            // tablet's next onResume, after MainActivity has been launched, restart this
		            // activity from its starting intent.
		            setContentView(R.layout.activity_flip_chart_loading);
		            mPresentationPreviewSet = false;


	            }

	        });
    	}
    	
    	// Tablets show the preview of the first presentation of the first category on start.
    	if(!mIsPhone){
	    	// Needed to set the default preview
	    	updatePreviewPaneForSelectedFlipChart();
    	}
    	
    	contentOfflineNotice(); 	
    	hideHelpButton();
    	
    	// Button to refresh presentations
    	ImageButton refreshButton = (ImageButton)findViewById(R.id.ibRefresh);
    	refreshButton.setVisibility(View.VISIBLE);
    	refreshButton.setOnClickListener(new View.OnClickListener()
	    	{
	            @Override
				public void onClick(View v) {
	            	// Asks the service to update flip charts only; the list is reloaded when the
	            	// refresh-complete broadcast arrives.
	            	refreshAction();
	            }

	        });

    	// Button to download all flipcharts
    	ImageButton downloadAllButton = (ImageButton)findViewById(R.id.ibDownloadAll);
    	downloadAllButton.setVisibility(View.VISIBLE);
    	downloadAllButton.setOnClickListener(new View.OnClickListener()
	    	{
	            @Override
				public void onClick(View v) {
	            	// pop up option to download all flipcharts and media or just all flipcharts
	            	downloadAllAction();
	            }

	        });

    }

    /**
     * The reminder appears on each creation until the user picks the "no more" button, which
     * stores false. A missing preference counts as true.
     */
    public void contentOfflineNotice(){
    	final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	if(preferences.getBoolean("SHOW_OFFLINE_REMINDER_FOR_FLIP_CHART", true)){
	    	
	    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	    	alertDialogBuilder.setTitle(R.string.flipchart_reminder_title)
				.setMessage(R.string.flipchart_reminder_description)
				.setNegativeButton(R.string.flipchart_reminder_okay,new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,int id){
						dialog.cancel();
						}
					})
				.setPositiveButton(R.string.flipchart_reminder_no_more,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("SHOW_OFFLINE_REMINDER_FOR_FLIP_CHART", false);
						editor.commit();
					}
				});
	
			alertDialog = alertDialogBuilder.create();
	    	alertDialog.show();
    	}
    }
    
    
	/**
	 * Trace: first creation has both flags false, so the layout is inflated and previewSet becomes
	 * true. The onResume that follows matches no branch. After the view button and MainActivity,
	 * loaded is true and previewSet is false, so the activity restarts to get a fresh list.
	 */
	public void setContentViewOnce(){
    	if (mPresentationLoadedOnce && mPresentationPreviewSet) {
    		//nothing to do..multiple calls from tablet mode
    	} else if (mPresentationLoadedOnce && !mPresentationPreviewSet) {
    		startActivity(mStarterIntent);
    		finish();
    		
    	} else if (!mPresentationPreviewSet) {
    		mPresentationPreviewSet = true;
    		mPresentationLoadedOnce = false;
    		setContentView(R.layout.activity_flip_chart);
    	}
    }
	/**
	 * When a queue is pending, the next zip is requested. With no queue, the selected presentation
	 * is opened.
	 */
	private BroadcastReceiver mFlipChartZipDownloadCompleteBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(mPresentationsToDownload != null && mPresentationsToDownload.size() > 0){
            	downloadNextPresentationZipFile();
            } else {
            	launchPresentationActivity();
            }
		}
	};
	
	/**
	 * Reloads categories after a refresh. Tablets also reset to the first category and first
	 * presentation so the indices stay inside the new lists.
	 */
	private BroadcastReceiver mFlipChartRefreshCompleteBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

            updateCategories();

            // Needed to set the default preview
            if(!mIsPhone) {
                mSelectedCategoryIndex = 0;
                updateFlipChartsForSelectedCategory();

                mSelectedPresentationIndex = 0;
                updatePreviewPaneForSelectedFlipChart();
            }
        }
	};
    
    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first

    	// The receivers are registered here and unregistered in onPause. While the activity is
    	// paused, these broadcasts do not reach it, so a download chain only advances in the
    	// foreground.
    	IntentFilter zipDownload_intentFilter = new IntentFilter("com.torbelor.presentation.action.FLIP_CHARTZIP_DOWNLOAD_COMPLETE");
        this.registerReceiver(mFlipChartZipDownloadCompleteBroadcastReceiver, zipDownload_intentFilter);
        
        IntentFilter refresh_intentFilter = new IntentFilter("com.torbelor.presentation.action.FLIP_CHART_REFRESH_COMPLETE");
        this.registerReceiver(mFlipChartRefreshCompleteBroadcastReceiver, refresh_intentFilter);
        
        if(!mIsPhone){
	        setContentViewOnce();
        }

        // The screen is kept on only between onResume and onPause.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
        CCUsageStatsManager.setContext(this.getBaseContext());
    	CCUsageStatsManager.logUsagePageView(CCUsageStatsManager.UsageStatPageKey.US_PresentationListPage);
    	
    }

    @Override
    public void onPause() {
        super.onPause();  // Always call the superclass method first

        this.unregisterReceiver(mFlipChartZipDownloadCompleteBroadcastReceiver);
        this.unregisterReceiver(mFlipChartRefreshCompleteBroadcastReceiver);
        if(alertDialog!= null)
        {
        	alertDialog.cancel();
        }
        if(alertDialogDownload!= null)
        {
        	alertDialogDownload.cancel();
        }
        
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // The progress dialog is cancelled on stop, not on pause.
        if(mDownloadProgressDialog!= null)
        {
        	mDownloadProgressDialog.cancel();
        }
    }
	/**
	 * Opens the presentation at the current selection indices. Setting the loaded flag makes a
	 * tablet's next onResume restart this activity.
	 */
	private void launchPresentationActivity(){
		mPresentationLoadedOnce = true;
        FCPresentation mPresentation = getSelectedFlipChart();
        Intent intent = new Intent(FlipChartActivity.this, MainActivity.class);
        intent.putExtra("PRESENTATION_ID_TO_DOWNLOAD", mPresentation.getPresentationID());
        startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDbHelper != null) {
			OpenHelperManager.releaseHelper();
			mDbHelper = null;
		}
	}

	/**
	 * The helper is obtained lazily, once per activity, and released in onDestroy only if it was
	 * obtained.
	 */
	private DatabaseHelper getHelper() {
		if (mDbHelper == null) {
			mDbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return mDbHelper;
	}

	/**
	 * Names come out in mCategories order, which updateCategories has already sorted, so each
	 * position matches the category list.
	 */
	private String[] getCategoryArray() {
		String[] categoriesArray = new String[mCategories.size()];
		int index = 0;
		for (FCCategory category : mCategories) {
			categoriesArray[index++] = category.getName();
		}
		
		return categoriesArray;
	}

	/**
	 * Returns an empty list when there are no categories. The titles use String.compareTo, which
	 * is case-sensitive, so "Zeta" sorts before "alpha".
	 */
	private List<String> getFlipChartArray() {
		
		List<String> presentationsList = new ArrayList<String>();
		
		if(mCategories == null || mCategories.size() == 0){
			return presentationsList;
		}
		FCCategory category = mCategories.get(mSelectedCategoryIndex);
		ForeignCollection<FCPresentation> presentations = category.getPresentations();
		
		for (FCPresentation presentation : presentations) {
			presentationsList.add(presentation.getTitle());
		}
		
		Collections.sort(presentationsList, new Comparator<String>()
	    {
	        @Override
			public int compare( String s1, String s2 )
	        {
	            // ascending order
	            return s1.compareTo( s2 );
	        }
	    });

		return presentationsList;
	}

	/**
	 * Rebuilds and sorts the presentation list exactly like getFlipChartArray so a list position
	 * means the same item. Returns null when there are no categories or when the index is past the
	 * end of the list.
	 */
	private FCPresentation getSelectedFlipChart() {
		
		FCPresentation selectedPresentation = null;
		if(mCategories.isEmpty()){
			return selectedPresentation;
		}
		
		FCCategory category = mCategories.get(mSelectedCategoryIndex);
		ForeignCollection<FCPresentation> presentations = category.getPresentations();
		ArrayList<FCPresentation> presentationsList = new ArrayList<FCPresentation>();

		for (FCPresentation presentation : presentations) {
			presentationsList.add(presentation);
		}
		
		Collections.sort(presentationsList, new Comparator<FCPresentation>()
	    {
	        @Override
			public int compare( FCPresentation s1, FCPresentation s2 )
	        {
	            // ascending order
	            return s1.getTitle().compareTo( s2.getTitle() );
	        }
	    });
		
		if (presentationsList.size() > mSelectedPresentationIndex){
			selectedPresentation = presentationsList.get(mSelectedPresentationIndex);
		}
		
		return selectedPresentation;
	}

	/**
	 * Only tablets show presentations in this activity; phones list them in
	 * FlipChartPresentationsActivity.
	 */
	private void updateFlipChartsForSelectedCategory() {
		if(!mIsPhone){
			mPresentationAdapter.clear();
			
			for (String presentation : getFlipChartArray()) {
			    mPresentationAdapter.add(presentation);
			}
			mPresentationAdapter.notifyDataSetChanged();
	    }
	}

	private void updatePreviewPaneForSelectedFlipChart() {
		// update the title and thumbnail
		FCPresentation presentation = getSelectedFlipChart();
		if (presentation != null) {
			mTitleTextView.setText(presentation.getTitle());
			// The spinner remains shown until DownloadImageTask replaces it. When the thumbnail
			// name is empty, the spinner stays.
			mThumbnailImageView.setImageResource(R.drawable.spinner_black);
			
			if(!presentation.getThumbnail().isEmpty()){
		        String thumbnailURLString = getResources().getString(R.string.base_url) + "/uploads/presentation/" + presentation.getThumbnail();
				Log.d("DevLog", "thumbnail url 2 = " + thumbnailURLString);
				new DownloadImageTask(this, mThumbnailImageView).execute(thumbnailURLString);
			}
		}
	}

	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // True only when an active network exists and reports itself connected.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	private void refreshAction(){
		Intent msgIntent = new Intent(FlipChartActivity.this, UpdateCheckService.class);
		msgIntent.putExtra("PARAM_BOOL_UPDATE_FLIP_CHART_ONLY", true);
    	startService(msgIntent);
	}
	
	/**
	 * The negative button downloads zips only. The positive button also fetches every slide's
	 * video and pdf.
	 */
	private void downloadAllAction(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.flipchart_download_all_option_title)
			.setMessage(R.string.flipchart_download_all_option_description)
			.setNegativeButton(R.string.flipchart_download_all_option_flip_charts_only,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int id){
					// set download action as flipcharts_only for all flipcharts
					mDownloadAllOption = "flipcharts_only";
					beginDownloadAll();
				}
			  })
			.setPositiveButton(R.string.flipchart_download_all_option_all,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// set download action as flipcharts_and_media for all flipcharts and corresponding media
					mDownloadAllOption = "flipcharts_and_media";
					beginDownloadAll();
				}
			});

		alertDialogDownload = alertDialogBuilder.create();
		alertDialogDownload.show();
	}
	
	/**
	 * For download-all, every presentation of every category is queued in category order, not
	 * sorted by title.
	 */
	private void prepDownloadAll(){
		if(mDownloadAllOption != "flipcharts_and_media_default") {
			mPresentationsToDownload = new ArrayList<FCPresentation>();
            for (FCCategory category : mCategories) {
                ForeignCollection<FCPresentation> presentations = category.getPresentations();
                for (FCPresentation presentation : presentations) {
                    mPresentationsToDownload.add(presentation);
                }
            }
		}
	}
	
	private void beginDownloadAll(){

		prepDownloadAll();
        // Trace with 5 queued presentations: max is 5, index is 0, and the first call shows item 1
        // of 5 with progress 0.
        mDownloadProgressDialog = new ProgressDialog(this, ProgressDialog.STYLE_HORIZONTAL);
        
        mDownloadProgressDialog.setTitle(getResources().getString(R.string.presentation_download_in_progress));
        
        mDownloadProgressDialog.setMax(mPresentationsToDownload.size());
        mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        mDownloadProgressDialog.show();
        
        mDownloadIndex = 0;
        mDownloadAllCompleted = false;
    	downloadNextPresentationZipFile();
	}
	
	/**
	 * Each call requests at most one zip and always advances the index by one. The next call comes
	 * from the zip-complete broadcast.
	 */
	private void downloadNextPresentationZipFile(){
		
		if (!mDownloadAllCompleted){
			
			// download all media
			mDownloadAllCompleted = true;
			if(mDownloadAllOption == "flipcharts_and_media" || mDownloadAllOption == "flipcharts_and_media_default"){
				
				for (FCPresentation mPresentation : mPresentationsToDownload) {
					// Slides are looked up by the presentation_id column. mSlidesInDeck keeps the
					// result of the last query.
					mSlideDao = getHelper().getSlideDao();
			        QueryBuilder<Slide, Integer> queryBuilder = mSlideDao.queryBuilder();
			        try {
						queryBuilder.where().eq("presentation_id", mPresentation.getPresentationID());
						
						mSlidesInDeck = queryBuilder.query();
						
				    } catch (SQLException e) {
						e.printStackTrace();
				    }
					
					if(mSlidesInDeck.size() > 0){
						for (Slide slide : mSlidesInDeck) {
							
							String tVideoFilename = slide.getVideoFilename();
							String tPdfFilename = slide.getPdfFilename();
	
							// The video and pdf steps share one attachment object, each with a new
							// MyDownloadManager. A file is fetched only when no cached copy
							// exists.
							CDTraining attachment = new CDTraining();
							MyDownloadManager mManny = new MyDownloadManager(this, attachment);
							
							// Download video
			    	        if(tVideoFilename != null && tVideoFilename.length() > 8){
			    	        	attachment.setName(getResources().getString(R.string.presentation_video_attachment));
			        			attachment.setType("mp4");
			        			attachment.setFile(getResources().getString(R.string.base_url) + "/uploads/videoFiles/" + tVideoFilename);
			        			try {
									// The full URL is decoded after it is built, so a stored name
									// with percent escapes such as "%20" becomes a plain space.
									attachment.setFile(URLDecoder.decode(attachment.getFile(), "UTF-8"));
								} catch (UnsupportedEncodingException e1) {
									e1.printStackTrace();
								}
			        			mManny = new MyDownloadManager(this, attachment);
			        			
				  				if(!mManny.doesCachedFileExist()){
				  					mManny.processFileQuietly();
			    				}
					        }
							
			    	        // Download pdf
							if(tPdfFilename != null && tPdfFilename.length() > 8){
			    	        	attachment.setName(getResources().getString(R.string.presentation_pdf_attachment));
			        			attachment.setType("pdf");
			        			attachment.setFile(getResources().getString(R.string.base_url) + "/uploads/pdfFiles/" + tPdfFilename);
			        			try {
									attachment.setFile(URLDecoder.decode(attachment.getFile(), "UTF-8"));
								} catch (UnsupportedEncodingException e1) {
									e1.printStackTrace();
								}
			        			
			        			mManny = new MyDownloadManager(this, attachment);
				  				if(!mManny.doesCachedFileExist()){
				  					mManny.processFileQuietly();
			    				}
					        }
						}
					}
				}
			}
		}
		
		// When the index reaches the queue size, a single download opens the presentation. A
		// download-all hides the progress dialog and drops the queue, so a later zip broadcast
		// would open the selected presentation instead.
		if (mDownloadIndex >= mPresentationsToDownload.size()){
			// if single flipchart download then launch webview
			if(mDownloadAllOption == "flipcharts_and_media_default"){
				launchPresentationActivity();
			} else {
				mDownloadProgressDialog.hide();
				mPresentationsToDownload.clear();
				mPresentationsToDownload = null;
			}
		} else {
			
			// Download flipchart zip file
			FCPresentation presentation = mPresentationsToDownload.get(mDownloadIndex);
			
			// The title counts from 1 while progress counts from 0. For index 2 of 5, the title
			// reads 3 of 5 and the progress is 2.
			int numberDownloaded = mDownloadIndex + 1;
	        
			mDownloadProgressDialog.setTitle(getResources().getString(R.string.presentation_downloading_flipcharts)
            		+ " " + numberDownloaded + " " + getResources().getString(R.string.presentation_downloading_flipcharts_of)
            		+ " " + mPresentationsToDownload.size() +" "
            		+ getResources().getString(R.string.presentation_downloading_flipcharts_flip_charts) + ".");
            
	        mDownloadProgressDialog.setProgress(mDownloadIndex);
	        
	        Intent msgIntent = new Intent(FlipChartActivity.this, UpdateCheckService.class);
        	msgIntent.putExtra("PARAM_INT_PRESENTATION_ID_TO_DOWNLOAD", presentation.getPresentationID());
        	startService(msgIntent);
        	
        	
        	//Download flipchart thumbnail
 	        if(!presentation.getThumbnail().isEmpty()){
		        String thumbnailURLString = getResources().getString(R.string.base_url) + "/uploads/presentation/" + presentation.getThumbnail();
				// Passing no ImageView means the thumbnail is only fetched, not shown.
				new DownloadImageTask(this, null).execute(thumbnailURLString);
			}
	        
		}
		mDownloadIndex++;
	}
	
	private void updateCategories() {
		// All categories are reloaded. A new adapter and click listener replace the old ones on
		// each call.
		mCategories = getHelper().getCategoryDao().queryForAll();
		
		Collections.sort(mCategories, new Comparator<FCCategory>()
	    {
	        @Override
			public int compare( FCCategory s1, FCCategory s2 )
	        {
	            // ascending order
	            return s1.getName().compareTo( s2.getName() );
	        }
	    });
		
		mCategoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getCategoryArray()) {
    		public View getView(int position, View convertView, ViewGroup parent) {
    			TextView textView = (TextView)super.getView(position, convertView, parent);
    			if(mIsPhone){
    				textView.setTextColor(getResources().getColor(R.color.flipchart_list_view_text_categories_phn));
                    textView.setBackgroundResource(R.drawable.flipchart_cat_list_white);
                    textView.setTypeface(null, Typeface.BOLD);
    			}
    			else{
	    			textView.setTextColor(getResources().getColor(R.color.flipchart_list_view_text_categories));
    			}
    			return textView;
    		}
    	};

		mCategoriesListView.setAdapter(mCategoryAdapter);
		
    	mCategoriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	    	// Tablets update the presentation list and preview in place and reset the
    	    	// presentation index to the first title. Phones pass the category ID under
    	    	// "current_category" to FlipChartPresentationsActivity.
    	    	if(!mIsPhone){
		                mSelectedCategoryIndex = position;
		                updateFlipChartsForSelectedCategory();
		                mSelectedPresentationIndex = 0;
		                updatePreviewPaneForSelectedFlipChart();
	    	    }
	    	    else {
	    	    	Intent myintent = new Intent(view.getContext(), FlipChartPresentationsActivity.class);
	    	    	Bundle myData = new Bundle();
	    	    	myData.putInt("current_category", mCategories.get(position).getCategoryID());
	    	    	myintent.putExtras(myData);
	    	        startActivity(myintent);
	    	    }
            }
    	});
	}

}
