/*
 * Lists the presentation titles of one category, whose id arrives in the intent, reading
 * categories through an ORMLite helper; tapping a row opens FlipChartPreviewActivity for that
 * presentation. Refresh asks UpdateCheckService to update the flip charts, and a completion
 * broadcast reloads the categories and rebuilds the list. Download All asks whether to include
 * media, can fetch each slide's video and PDF through MyDownloadManager, and then downloads
 * presentations one at a time. Each request goes to UpdateCheckService, and the next one is sent
 * only when a download-complete broadcast arrives, while a progress dialog counts them.
 */
package com.torbelor.presentation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.torbelor.model.CDTraining;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.FCCategory;
import com.torbelor.model.FCPresentation;
import com.torbelor.model.Slide;
import com.torbelor.webservice.MyDownloadManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FlipChartPresentationsActivity extends BaseActivity  {
	
	
    private final String LOG_TAG = FlipChartPresentationsActivity.class.getSimpleName();
	
	private DatabaseHelper mDbHelper = null;
	private ArrayAdapter<String> mPresentationAdapter;
	
	//list of all categories
	private List<FCCategory> mCategories;
	
	//list of the selected category presentations
	private List<FCPresentation> mPresentations;
	
	//listView holding the presentation titles
	private ListView mPresentationsListView;
	
	private Integer myCategoryID = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_flip_chart_presentations);

		// load all categories from the db
		Intent myLocalIntent = getIntent(); 
		// getInt returns 0 when the key is absent, and autoboxing means myCategoryID is never null
		// after this line.
		myCategoryID = myLocalIntent.getExtras().getInt("current_category");
		this.mCategories = this.getHelper().getCategoryDao().queryForAll();	
		
		/*
		 * Displays the presentations of the category passed in the intent.
		 * Clicking a presentation opens FlipChartPreviewActivity for it.
		 */
		//retrieve the UI instance of the presentations listview
		mPresentationsListView = (ListView) findViewById(R.id.presentationsLV);
		
		if (mPresentationsListView != null && myCategoryID != null) {
			mPresentationAdapter = new ArrayAdapter<String>(this,
					    android.R.layout.simple_list_item_1, 
					    getFlipChartArray()) {
					        @Override
					        	public View getView(int position, View convertView, ViewGroup parent) {
					        		// style each row
					            	TextView textView = (TextView) super.getView(position, convertView, parent);
									textView.setTextColor(getResources().getColor(R.color.flipchart_list_view_text_presentations_phn));
									textView.setBackgroundResource(R.drawable.flipchart_cat_list_purple);
									textView.setTypeface(null, Typeface.BOLD);
									
									return textView;
									
					        }
					};
					        	
			mPresentationsListView.setAdapter(mPresentationAdapter);
	
			mPresentationsListView.setOnItemClickListener(
			    	new AdapterView.OnItemClickListener() {
					    // Both mPresentations and the displayed titles are sorted by title, so a
					    // row position picks the presentation at the same index.
					    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					    	
					    	Intent myintent = new Intent(view.getContext(), FlipChartPreviewActivity.class);
					    	Bundle  myData= new Bundle();
					    	
					    	myData.putInt("current_category", myCategoryID);
					    	myData.putInt("current_presentation", mPresentations.get(position).getPresentationID());
					    	
					    	myintent.putExtras(myData);						    	

					    	startActivity(myintent); 
						}
			});
		}
		this.hideHelpButton();
		
		// set up Refresh button click
		ImageButton refreshButton = (ImageButton) findViewById(R.id.ibRefresh);
		refreshButton.setVisibility(View.VISIBLE);
		refreshButton.setOnClickListener(
			new Button.OnClickListener() {
				public void onClick(View v) {
					FlipChartPresentationsActivity.this.refreshAction();
				}
			}
		);
		
		// set up Download All button click
		ImageButton downloadAllButton = (ImageButton) findViewById(R.id.ibDownloadAll);
		downloadAllButton.setVisibility(View.VISIBLE);
		downloadAllButton.setOnClickListener(
			new Button.OnClickListener() {
				public void onClick(View v) {
					FlipChartPresentationsActivity.this.downloadAllAction();
					
				}
			}
		);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// register this activity to listen in on download messages
		IntentFilter zipDownloadFilter = new IntentFilter("com.torbelor.presentation.action.FLIP_CHARTZIP_DOWNLOAD_COMPLETE");
		// Both receivers are registered here and removed in onPause, so they only fire while the
		// activity is in the foreground.
		registerReceiver(mFlipChartZipDownloadCompleteBroadcastReceiver, zipDownloadFilter);

		// register this activity to listen in on refresh messages
		IntentFilter refreshFilter = new IntentFilter("com.torbelor.presentation.action.FLIP_CHART_REFRESH_COMPLETE");
		registerReceiver(mFlipChartRefreshCompleteBroadcastReceiver, refreshFilter);

		// set screen to stay on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// unregister this activity to listen in on download messages
		unregisterReceiver(mFlipChartZipDownloadCompleteBroadcastReceiver);		

		// unregister this activity to listen in on refresh messages
		unregisterReceiver(mFlipChartRefreshCompleteBroadcastReceiver);

		// set screen to turn off when idle
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPause();		
	}
		

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the helper only if getHelper actually obtained one, keeping ORMLite's
		// get/release calls paired.
		if (mDbHelper != null) {
			OpenHelperManager.releaseHelper();
			mDbHelper = null;
		}
	}
	    
	private DatabaseHelper getHelper() {
		// The helper is fetched lazily on first use and cached, so the whole activity shares one
		// reference that onDestroy releases.
		if (mDbHelper == null) {
			mDbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return mDbHelper;
	} 
		
	/**
	 * Refills mPresentations with the non-null presentations of the category matching
	 * myCategoryID, sorted by title, and returns their titles sorted the same way. With no
	 * categories loaded it returns an empty list and leaves mPresentations untouched. Callers that
	 * need only the refreshed mPresentations can ignore the returned list.
	 */
	private List<String> getFlipChartArray() {
	    List<String> presentationsList = new ArrayList<String>();
	    
	    if (mCategories == null || mCategories.size() == 0)
	    	return presentationsList;
	    
	    // category starts as a fresh FCCategory and is replaced by the matching category in the
	    // loop; the titles are read from whichever instance it ends up holding.
	    FCCategory category = new FCCategory();
	    
	    ForeignCollection<FCPresentation> categoryPresentations = category.getPresentations();
	    
		if (mPresentations == null) {
			mPresentations = new ArrayList<FCPresentation>();
		}
	    
	    // Clearing first keeps repeated calls from refresh and prepDownloadAll from piling up
	    // duplicate entries.
	    if (mPresentations.size() > 0) {
	    	mPresentations.clear();
	    }

	    for (FCCategory tcategory: mCategories) {
	    	// equals compares the id values, so a category matches by number even if the Integer
	    	// objects differ.
	    	if (tcategory.getCategoryID().equals(myCategoryID)) {
	    		categoryPresentations =  tcategory.getPresentations();		    		
	    		
	    		if (categoryPresentations != null && categoryPresentations.size() > 0) {
			    	for (FCPresentation tpresentation: categoryPresentations) {
			    		if (tpresentation != null)
							mPresentations.add(tpresentation);
			    	}
		    	}		    			    	
	    		
    			category = tcategory;
	    	}
	    }
	    
	    // Sort the list of presentations by title:
	    Collections.sort(mPresentations, new Comparator<FCPresentation>() {
	    	@Override
	        public int compare(FCPresentation s1, FCPresentation s2) {
	            return s1.getTitle().compareTo(s2.getTitle());
	        }});
	    
	    for (FCPresentation tpresentation: category.getPresentations()) {
	    	presentationsList.add(tpresentation.getTitle());
		}

		// Sort the alphabetical list of presentations
		Collections.sort(presentationsList, new Comparator<String>() {
			@Override
	        public int compare(String s1, String s2) {
	            return s1.compareTo(s2);
	        }});
	    
	    return presentationsList;
	}
	
	private void updateFlipChartsForSelectedCategory() {		
		// Rebuilds the adapter from a fresh getFlipChartArray call, which also refills
		// mPresentations, so click positions stay in step with the new rows.
		mPresentationAdapter.clear();

		for (String title : getFlipChartArray()) {
			mPresentationAdapter.add(title);
		}
		
		mPresentationAdapter.notifyDataSetChanged();
	}
	
	// check for network connection
	private boolean isNetworkAvailable() {
									    
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // Returns true only when an active network exists and reports itself connected.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Set on the first beginDownloadAll whatever option was chosen, so the media pass runs at most
	 * once per activity instance.
	 */
	private Boolean mDownloadAllCompleted = false;

	// ask UpdateCheckService to refresh the flip charts
	private void refreshAction() {
		Intent intent = new Intent(this, UpdateCheckService.class);
		// Asks the service to update flip charts only; the FLIP_CHART_REFRESH_COMPLETE receiver
		// below reloads the list.
		intent.putExtra("PARAM_BOOL_UPDATE_FLIP_CHART_ONLY", true);
		
		// Pass along the current category
		Bundle  myData= new Bundle();

	    myData.putInt("current_category", myCategoryID);
	    intent.putExtras(myData);
		
		startService(intent);		
	}
		
	private ProgressDialog mDownloadProgressDialog;
	private Integer mDownloadIndex;
	
	private void downloadAllAction(){
		// The negative button selects flip charts only and the positive button selects flip charts
		// and media; both store the choice and then call beginDownloadAll.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		 
		// set title
		alertDialogBuilder.setTitle(R.string.flipchart_download_all_option_title);
		
		// set dialog message
		alertDialogBuilder
			.setMessage(R.string.flipchart_download_all_option_description)
			.setNegativeButton(R.string.flipchart_download_all_option_flip_charts_only,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					mDownloadAllOption = "flipcharts_only";
					beginDownloadAll();
				}
			  })
			.setPositiveButton(R.string.flipchart_download_all_option_all,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					mDownloadAllOption = "flipcharts_and_media";
					beginDownloadAll();
				}
			  });

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
 
		// show it
		alertDialog.show();	
	}
	
	private RuntimeExceptionDao<Slide, Integer> mSlideDao;	
	private List<Slide> mSlidesInDeck;
	private ArrayList<Integer> mPresentationIdsToDowload;
	/**
	 * Only ever assigned string literals, which Java interns, so the == test in beginDownloadAll
	 * matches when the literal "flipcharts_and_media" was stored.
	 */
	private String mDownloadAllOption = "flipcharts_only";
	
	private void prepDownloadAll() {
		mPresentationIdsToDowload = new ArrayList<Integer>();
		
		// Called only for its side effect of refreshing mPresentations; the queue below is built
		// in the same title order.
		getFlipChartArray();
		
	    for (FCPresentation presentation : mPresentations) {
			mPresentationIdsToDowload.add(presentation.getPresentationID());
	    }
	}
		
	private void beginDownloadAll(){
		prepDownloadAll();
		
		mDownloadProgressDialog = new ProgressDialog(this,AlertDialog.THEME_TRADITIONAL);
		mDownloadProgressDialog.setTitle(getResources().getString(R.string.presentation_download_in_progress));
		// The maximum is the presentation count, which equals the queue length built by
		// prepDownloadAll, so progress moves from 0 to the maximum as downloadNextFile advances.
		mDownloadProgressDialog.setMax(mPresentations.size());
		mDownloadProgressDialog.setProgressStyle(mDownloadProgressDialog.STYLE_HORIZONTAL);
		mDownloadProgressDialog.show();
		
		// Once only...
		if (!mDownloadAllCompleted) {
			mDownloadAllCompleted = true;
			
			// Now assemble list of videos and pdfs to download:
			if (mDownloadAllOption == "flipcharts_and_media") {
				// For each presentation.... get its slides.  For each slide,
				// get the video and pdf files associated with it.
				for (FCPresentation mPresentation : mPresentations) {
				
					//retrieve the list of all slides in the presentation
					mSlideDao = this.getHelper().getSlideDao();
					// Queries the slides whose presentation_id column equals this presentation's
					// id.
					QueryBuilder<Slide, Integer> queryBuilder = mSlideDao.queryBuilder();
					
					try {
						queryBuilder.where().eq("presentation_id", mPresentation.getPresentationID());
						this.mSlidesInDeck = queryBuilder.query();
					} 
					catch (SQLException e1) {
						e1.printStackTrace();
					}
					
					if (this.mSlidesInDeck.size() > 0) {

						for (Slide slide : this.mSlidesInDeck) {
							
							String tVideoFilename = slide.getVideoFilename();
							String tPdfFilename = slide.getPdfFilename();
							
							// One attachment object is reused for the video and then for the PDF,
							// and each MyDownloadManager below is constructed after its fields are
							// set.
							CDTraining attachment = new CDTraining();
							new MyDownloadManager(this, attachment);
							
							// Download video attachment
							if (tVideoFilename != null && tVideoFilename.length() > 8) {
								attachment.setName(getResources().getString(R.string.presentation_video_attachment));
								attachment.setType("mp4");
								attachment.setFile(getResources().getString(R.string.base_url) + "uploads/videoFiles/" + tVideoFilename);
								
								try {
									// The assembled path is URL-decoded so that percent escapes in
									// the stored filename become plain characters before
									// MyDownloadManager receives it.
									attachment.setFile(java.net.URLDecoder.decode(attachment.getFile(), "UTF-8"));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								
								MyDownloadManager mManny = new MyDownloadManager(this, attachment);
								
								// Files that MyDownloadManager reports as already cached are
								// skipped.
								if (!mManny.doesCachedFileExist()) {
									mManny.processFileQuietly();
								}
							}
							
							// Download user guide pdf attachment
							if (tPdfFilename != null && tPdfFilename.length() > 8) {
								attachment.setName(getResources().getString(R.string.presentation_pdf_attachment));
								attachment.setType("pdf");
								attachment.setFile(getResources().getString(R.string.base_url) + "/uploads/pdfFiles/" + tPdfFilename);
								
								try {
									attachment.setFile(java.net.URLDecoder.decode(attachment.getFile(), "UTF-8"));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								
								MyDownloadManager mManny = new MyDownloadManager(this, attachment);
								
								if (!mManny.doesCachedFileExist()) {
									mManny.processFileQuietly();
								}
							}
						}
					}
				}				
			}
		}
		
		// Initiate download process
		mDownloadIndex = 0;
		downloadNextFile();
	}
	
	/**
	 * Either sends the queued id at mDownloadIndex to the service or finishes the run, then
	 * increments the index in both cases. With 3 ids: index 0 sends ids[0] titled 1 of 3, each
	 * broadcast sends ids[1] and then ids[2], and the broadcast after that finds index 3 >= 3 and
	 * closes the dialog.
	 */
	private void downloadNextFile() {
		Integer numberDownloaded;
		
		if (mDownloadIndex >= mPresentationIdsToDowload.size()) {
			// Download process completed:
			mDownloadProgressDialog.setProgress(mDownloadProgressDialog.getMax());
			mDownloadProgressDialog.hide();	
			mPresentationIdsToDowload.clear();
			// Nulling the queue makes the download-complete receiver ignore any later broadcasts
			// until another Download All starts.
			mPresentationIdsToDowload = null;
		}
		else {
			// Download next presentation:
			mDownloadProgressDialog.setProgress(mDownloadIndex);
			numberDownloaded = mDownloadIndex + 1;
			
			mDownloadProgressDialog.setTitle(
				getResources().getString(R.string.presentation_downloading_flipcharts) + 
				" " + numberDownloaded + " " +
				getResources().getString(R.string.presentation_downloading_flipcharts_of) + 
				" " + mPresentationIdsToDowload.size() + 
				" " + getResources().getString(R.string.presentation_downloading_flipcharts_flip_charts) + ".");
			
			// Ask the service to download the next presentation
			Intent msgIntent = new Intent(this, UpdateCheckService.class);
			
			msgIntent.putExtra("PARAM_INT_PRESENTATION_ID_TO_DOWNLOAD", mPresentationIdsToDowload.get(mDownloadIndex));
	    	
			Bundle  myData= new Bundle();

	    	myData.putInt("current_category", myCategoryID);
	    	msgIntent.putExtras(myData);
	    	
			startService(msgIntent);
		}
		
		// The index is incremented after its id is sent, so it always points at the next id
		// waiting to be sent.
		mDownloadIndex = mDownloadIndex + 1;
	}
    
	// Handle 'presentation download completed' message received broadcast
	private BroadcastReceiver mFlipChartZipDownloadCompleteBroadcastReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
			// Now download next presentation
	    	if (mPresentationIdsToDowload != null && mPresentationIdsToDowload.size() > 0)
	    		downloadNextFile();
	    }
	};
		
	// Handle 'flip chart file list refresh completed' message received broadcast
	private BroadcastReceiver mFlipChartRefreshCompleteBroadcastReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
			// Re-reads every category from the database so that
			// updateFlipChartsForSelectedCategory sees what the refresh stored.
			mCategories = FlipChartPresentationsActivity.this.getHelper().getCategoryDao().queryForAll();
			updateFlipChartsForSelectedCategory();
	    }
	};	
}
