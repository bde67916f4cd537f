/*
 * Shows the training items of one category in a grid, built from the locally stored CDTraining
 * records, and lets the user stream, download, delete or share each item. onCreate reads the
 * category id and title from the launching intent, finds the views, then builds TrainingItem
 * objects into tdList, which backs a TrainingDetailArrayAdapter. Each cell's ViewHolder wires its
 * own click handlers. Those handlers call back into the activity's download, delete, share and
 * stream helpers, all of which use the one lazily obtained DatabaseHelper. A separate download-all
 * flow queues uncached file paths for a DownloadHelper and reports progress in the rlDownloadAll
 * panel. The refresh button starts UpdateCheckService, and a broadcast receiver registered in
 * onResume rebuilds the grid when the refresh completes.
 */
package com.torbelor.presentation;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.customui.GridImageView;
import com.torbelor.model.CDTraining;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.User;
import com.torbelor.utils.CommonAPI;
import com.torbelor.webservice.DownloadHelper;
import com.torbelor.webservice.DownloadImageTask;
import com.torbelor.webservice.MyDownloadManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TrainingDetailActivityTwo extends BaseActivity implements OnClickListener {

	/**
	 * Picks the branch taken in aRowWasClicked: the PDF and AUDIO branches need a non-empty URL,
	 * while VIDEO may open a YouTube link instead of downloading.
	 */
	public enum DownloadStatus {
		PDF, VIDEO, AUDIO
	}

	private final String LOG_TAG = getClass().getSimpleName();
	private GridView gvTrainingItems;

	/**
	 * Static and written in onCreate, then read by every TrainingItem constructor to build
	 * thumbnail URLs, so it must be set before any item is built.
	 */
	public static String mBaseURL = "";	

	private List<CDTraining> mTrainingList;

	private int mCategoryId;

	/**
	 * Rebuilt from the database on each load and used directly as the adapter's backing list; its
	 * order is newest stored record first, because the query result is reversed.
	 */
	ArrayList<TrainingItem> tdList;

	private ArrayAdapter<TrainingItem> tdAdapter;	


	private String title;


	// Download All UI Items
	private RelativeLayout rlDownloadAll;
	private ImageButton ibCancelDownload, downloadAllButton;
	private TextView tvProgressIndicatorFile, tvProgressIndicatorFileSize;
	private ImageView trainingtwo_header_image;

	/**
	 * Decoded file paths still missing from the device, handed to DownloadHelper and cleared on
	 * the UI thread when the helper finishes.
	 */
	private ArrayList<String> mTrainingListToDownload;
	/**
	 * Stays null until the first download-all run; downloadAllCancelAction checks it and its
	 * mIsRunning flag before touching it.
	 */
	private DownloadHelper mDownloadHelper;

	/**
	 * Obtained on first use through getHelper and released once in onDestroy; null means no helper
	 * is currently held.
	 */
	private DatabaseHelper dbHelper; // db	


	/**
	 * Non-null only while the refresh icon is spinning; toggleRefresh uses it to know whether an
	 * animation must be stopped first.
	 */
	private Animation rotateAnim;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_training_details_two);

		// Initialize mBaseURL
		mBaseURL = getResources().getString( R.string.base_url );

		// Must run before the grid is built: cells bound in category 3 write to
		// trainingtwo_header_image, which is looked up here.
		findViews(); 

		// Get category ID and title from parent view
		Intent myLocalIntent = getIntent();
		Bundle myBundle = myLocalIntent.getExtras();
		// The activity must be started with extras; getInt yields 0 when "id" is absent, and that
		// id matches no category in the download-all filter, which requires ids above 0.
		mCategoryId = myBundle.getInt("id");
		title = myBundle.getString("title");

		// Set header
		TextView tv = (TextView) findViewById(R.id.training_detail_title);
		tv.setText(title);

		// Also creates and attaches the adapter, so the grid is usable as soon as onCreate
		// returns.
		splitLibraryItemsIntoCategoriesAndAddToUI(); // load up the Grid


		hideHelpButton();						//  no help in the training items


		// Set up refresh button
		ImageButton refreshButton = (ImageButton) findViewById(R.id.ibRefresh);
		refreshButton.setVisibility(View.VISIBLE);
		refreshButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				refreshAction(); // handle the click
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Make sure to get the response when the full library has been refreshed
		IntentFilter f = new IntentFilter("com.torbelor.presentation.action.FULL_LIBRARY_REFRESH_COMPLETE");
		// Both the full-library action and the per-category action reach the same receiver and are
		// handled identically.
		f.addAction(UpdateCheckService.ACTION_LIBRARY_CATEGORY_REFRESH_COMPLETE);
		registerReceiver(mLibraryCategoryRefreshCompleteBroadcastReceiver, f);

		// Keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Resume the refresh animation if training is still being refreshed
		BaseApplication base = BaseApplication.getBaseApplication();
		// The refresh state lives in the application object rather than here, so a recreated or
		// resumed activity spins the icon again while the service is still working.
		if(base.isRefreshingTraining()) {
			toggleRefresh(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume; a completion broadcast sent while paused is
		// missed, and onResume does not reload the grid.
		unregisterReceiver(mLibraryCategoryRefreshCompleteBroadcastReceiver);

		// Remove Keep Screen On flag
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases only when a helper was actually acquired, keeping one release per getHelper
		// acquisition.
		if(dbHelper != null) {
			OpenHelperManager.releaseHelper();
			dbHelper = null;
		}
	}

	/**
	 * Called when the Hardware Back button has been pressed.
	 * Override to cancel any Download All process still in progress.
	 */
	@Override
	public void onBackPressed() {
		// Runs before the activity finishes, so a partly written file from a running download-all
		// is deleted rather than left behind.
		downloadAllCancelAction();
		super.onBackPressed();
	}

	private void findViews()
	{
		tvProgressIndicatorFile = (TextView) findViewById(R.id.tvProgressIndicatorFile);
		if (tvProgressIndicatorFile != null)
		{
			tvProgressIndicatorFile.setText("");
		}

		tvProgressIndicatorFileSize = (TextView) findViewById(R.id.tvProgressIndicatorFileSize);
		if (tvProgressIndicatorFileSize != null)
		{
			tvProgressIndicatorFileSize.setText("");
		}

		ibCancelDownload = (ImageButton) findViewById(R.id.ibCancelDownload);
		trainingtwo_header_image = (ImageView) findViewById(R.id.trainingtwo_header_image);
		rlDownloadAll = (RelativeLayout) findViewById(R.id.rlDownloadAll);

		// Remove the Download All button from its layout
		downloadAllButton = (ImageButton) findViewById(R.id.ibDownloadAll);    
		// Detaches the Download All button from its parent layout so it is no longer shown in this
		// screen.
		if(downloadAllButton != null) {
			final ViewGroup layout = (ViewGroup)downloadAllButton.getParent();
			if(null!=layout) // for safety only  as you do normally not get a null here 
				layout.removeView(downloadAllButton);
		}

		downloadAllButton = (ImageButton) findViewById(R.id.ibDownloadAll);  
		if(downloadAllButton != null) {
			downloadAllButton.setOnClickListener(this);
		}

		// Both buttons route to this activity's onClick, which tells them apart by view identity.
		if(ibCancelDownload != null) {
			ibCancelDownload.setOnClickListener(this);
		}
	}




	/**
	 * Reads every CDTraining row and keeps those whose category matches mCategoryId, so filtering
	 * happens in memory, not in the query. An exception while converting one row is printed and
	 * only that row is skipped. The list is then reversed, so the record stored last appears first
	 * in the grid. A fresh adapter is created on each call.
	 */
	private void splitLibraryItemsIntoCategoriesAndAddToUI()
	{

		tdList = new ArrayList<TrainingItem>();

		// get saved CDTraining data
		final RuntimeExceptionDao<CDTraining, Integer> CDtrainingDao = getHelper().getCDTrainingDao();
		List<CDTraining> trainingList = CDtrainingDao.queryForAll();
		for (CDTraining cdt : trainingList)
		{
			try
			{

				int category_id = cdt.getCategoryId();

					if( category_id == mCategoryId ) {
						Log.i("trainingdebug","Title: " + cdt.getTitle() );
						Log.i("trainingdebug","file: " + cdt.getFile() );
						// The stored file value is passed twice, once as the item's url and once
						// as its file, so getUrl and getFile start out equal.
						TrainingItem item = new TrainingItem(cdt.getTitle(), cdt.getDescription(), cdt.getUniqueId(), cdt.getFile(), cdt.getThumbnail(), cdt.getType(), cdt.getYouTube(),cdt.getCreated(), cdt.getFile(), cdt.hasBeenSeen());
						// An item is marked new exactly when the record says it has not been seen.
						item.doMarkAsNew = !cdt.hasBeenSeen();
						item.canShare = cdt.canShare();
						item.setType(cdt.getType());
						tdList.add(item);
					}

			} catch(Exception e) {
				e.printStackTrace();
			}

		}

		//treat is as a stack
		Collections.reverse(tdList);

		// Set up grid
		gvTrainingItems = (GridView) findViewById(R.id.gvTrainingItems);

		// Add all to screen
		tdAdapter = new TrainingDetailArrayAdapter(this, tdList);	

		gvTrainingItems.setAdapter(tdAdapter);

	}


	private BroadcastReceiver mLibraryCategoryRefreshCompleteBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			toggleRefresh(false);
			splitLibraryItemsIntoCategoriesAndAddToUI();

			// Reset adapter
			tdAdapter = new TrainingDetailArrayAdapter(TrainingDetailActivityTwo.this, tdList);
			gvTrainingItems.setAdapter(tdAdapter);
		}
	};

	/**
	 * Determine what to do with a row (PDF, VIDEO, AUDIO)
	 * @param downloadStatus
	 * @param item
	 */
	private long aRowWasClicked(DownloadStatus downloadStatus, TrainingItem item) {

		// Stays 0 when no download is started: empty URL (toast shown) or a video opened through
		// its YouTube link; otherwise holds the id returned by MyDownloadManager.processFile.
		long download_id=0;

		// Get db reference
		final RuntimeExceptionDao<CDTraining, Integer> CDtrainingDao =  getHelper().getCDTrainingDao();
		switch (downloadStatus) {
		case PDF:
			if(item.getUrl().isEmpty()) {
				Toast.makeText(getBaseContext(), getResources().getString(R.string.training_detail_error_no_pdf_file), Toast.LENGTH_LONG).show();
			}else{ // if there is a file
				// Looks the record up again by id, so the seen flag is written to the stored
				// record and not to the display item.
				CDTraining training = CDtrainingDao.queryForId(item.getId());
				CommonAPI.updateTrainingItemHasBeenSeen(CDtrainingDao, training, true);
				MyDownloadManager m = new MyDownloadManager(this,training);
				download_id  = m.processFile();                               
			}
			break;

		case VIDEO:{
			CDTraining training = CDtrainingDao.queryForId(item.getId());
			CommonAPI.updateTrainingItemHasBeenSeen(CDtrainingDao, training, true);
			String string_url = training.getYouTube();
			// A non-empty YouTube link takes priority over any stored file, and the video is then
			// opened in a web view instead of being downloaded.
			if( !string_url.isEmpty() ){
				CommonAPI.startWebViewIntent( this, string_url);				
			}else {			   
				MyDownloadManager m = new MyDownloadManager(this,training);
				download_id  = m.processFile();                             
			} 
		}break;

		case AUDIO:
			if( item.getUrl().isEmpty()) {
				Toast.makeText(getBaseContext(), getResources().getString(R.string.training_detail_error_no_sound_file), Toast.LENGTH_LONG).show();
			}else{ // data checks out
				CDTraining training = CDtrainingDao.queryForId(item.getId());
				CommonAPI.updateTrainingItemHasBeenSeen(CDtrainingDao, training, true);
				MyDownloadManager m = new MyDownloadManager(this,training);
				download_id  = m.processFile();                             
			}
			break;

		// Every current constant has a case, so this only fires if a constant is added without a
		// branch.
		default:
			throw new IllegalArgumentException("Can't yet handle " + downloadStatus);
		}

		return download_id;

	}

	/**
	 * Listen for button click 
	 */
	public void onClick(View v) {

		// Check for Cancel Download button click
		if(v == findViewById(R.id.ibCancelDownload))
		{
			// Compares view identity with the result of findViewById, so this only matches while
			// the view is still attached to the activity's layout.
			downloadAllCancelAction();
		}

		// Download All
		else if(v == findViewById(R.id.ibDownloadAll)){
			downloadAllPrompt(null);
		}

	}

	/**
	 * Decodes the item's URL in place, so the item itself is changed; for example "a%20b.pdf"
	 * becomes "a b.pdf". If the decoded URL is empty and the type is "video", the YouTube link is
	 * used instead. The result is one HTML line of the form "- <a href=\"u\">title</a> (u)<br>".
	 */
	private String emailGetTrainingDetailLink(TrainingItem training)
	{
		try {
			training.setUrl( URLDecoder.decode(training.getUrl(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String emailurl = training.getUrl();
		if(emailurl.length()==0 && training.getType().equals("video") )
		{
			emailurl = training.getYouTube();
		}

		return "- <a href=\"" + emailurl + "\">" + training.getTitle() + "</a> (" + emailurl + ")<br>";
	}

	/**
	 * Open email client for email selected functionality
	 */
	private void emailSelectedAction()
	{
		// Keep track of PDFS, Videos, and audios
		String emailPdfs = "";
		// Builds three HTML sections for PDFs, videos and audios. Each section's heading is added
		// only when its first item appears, so empty sections leave no trace. The body always
		// orders the sections PDF, video, audio, whatever the map's order. With no selection the
		// body is just the introduction string.
		String emailVideos = "";
		String emailAudios = "";

		// Separate PDFs from videos and audios and build email message
		if(CommonAPI.mTrainingItemsSelectedToEmail != null && CommonAPI.mTrainingItemsSelectedToEmail.size() > 0)
		{
			// The selection map is static state in CommonAPI, filled outside this activity; only
			// its values are used.
			Iterator it = CommonAPI.mTrainingItemsSelectedToEmail.entrySet().iterator();
			while (it.hasNext()) {
				@SuppressWarnings("rawtypes")
				Map.Entry pair = (Map.Entry)it.next();
				TrainingItem training = (TrainingItem) pair.getValue();

				// Handle PDFs
				if(training.getType().equals("pdf"))
				{
					if(emailPdfs.length() == 0)
					{
						emailPdfs += "<br><br>" + getResources().getString(R.string.training_detail_email_pdf_category) + "<br><br>";
					}
					// Each link already ends in <br>, so another is appended; two PDFs give one
					// heading followed by two links, each with a blank line after it.
					emailPdfs += emailGetTrainingDetailLink(training) + "<br>";
				}

				// Handle audios
				if(training.getType().equals("audio"))
				{
					if(emailAudios.length() == 0)
					{
						emailAudios += "<br><br>" + getResources().getString(R.string.training_detail_email_audio_category) + "<br><br>";
					}
					emailAudios += emailGetTrainingDetailLink(training) + "<br>";
				}

				// Handle videos
				if(training.getType().equals("video"))
				{
					if(emailVideos.length() == 0)
					{
						emailVideos += "<br><br>" + getResources().getString(R.string.training_detail_email_video_category) + "<br><br>";
					}
					emailVideos += emailGetTrainingDetailLink(training) + "<br>";
				}
			}
		}

		// Create share intent
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.training_detail_email_subject));
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(getResources().getString(R.string.training_detail_email_introduction) + emailPdfs + emailVideos + emailAudios));
		shareIntent.setType("text/html");
		startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.training_detail_email_client_select)));
	}


	/**
	 * On page load, check to see if files have already been downloaded
	 * @param trainingItem
	 * @return item has already been downloaded
	 */
	private boolean checkIfTrainingItemHasBeenDownloaded(TrainingItem trainingItem)
	{


		// Called on every cell bind, so each bind costs a database lookup plus a file check.
		RuntimeExceptionDao<CDTraining, Integer> CDtrainingDao = getHelper().getCDTrainingDao();

		 CDTraining training = CDtrainingDao.queryForId(trainingItem.getId());
		 
		 	
				try {
					 // Decodes the path on the freshly loaded object only; nothing is written
					 // back, so the stored value keeps its encoding.
					 training.setFile( URLDecoder.decode(training.getFile(), "UTF-8") );
				 } catch (UnsupportedEncodingException e) {
					 e.printStackTrace();
				 }

					MyDownloadManager mMyDownloadManager = new MyDownloadManager(this,training);
					
					if( mMyDownloadManager.doesCachedFileExist() ){
						return true;
					}

		return false;
	}


	/**
	 * Cancel the downloadAll process
	 */
	private void downloadAllCancelAction()
	{

		// Does anything only while a download-all run is active, so back presses and cancel taps
		// with no run in progress are no-ops.
		if(mDownloadHelper != null && mDownloadHelper.mIsRunning)
		{			
			// Stop download in process
			mDownloadHelper.cancel(true);

			// Remove current file that was in progress
			String fileName = mDownloadHelper.mCurrentFile;
			// The partial file is removed from the app's external Downloads directory, where
			// CommonAPI.deleteTrainingFile also removes single files.
			File directory = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);	
			CommonAPI.deleteTrainingFile(directory,fileName);

			// Reset running flag
			mDownloadHelper.mIsRunning = false;

			// Minimize UI
			rlDownloadAll.setVisibility(View.GONE);
		}
	}

	/**
	 * Prompt the user to enter 'yes' or 'no' into the modal dialog to proceed with
	 * downloading all of the media in this section of training after the message
	 */
	public void downloadAllPrompt(View v)
	{		

		// Asks for confirmation first; only the positive button starts downloadAllAction, and the
		// negative one just closes the dialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title and description
		alertDialogBuilder
		.setTitle(R.string.training_download_warning_title)
		.setMessage(R.string.training_download_warning_description)
		.setPositiveButton(R.string.training_download_warning_okay,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				downloadAllAction(); // download all
			}
		})
		.setNegativeButton(R.string.training_download_warning_no_more,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel(); // if this button is clicked, just close
			}
		});


		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Download all of the media in this training category
	 */
	private void downloadAllAction()
	{
		// Get db reference
		RuntimeExceptionDao<CDTraining, Integer> CDtrainingDao = getHelper().getCDTrainingDao();

		// Get most up-to-date list of training items
		mTrainingList = CDtrainingDao.queryForAll();

		MyDownloadManager mMyDownloadManager = new MyDownloadManager(this, null);


		// Rebuilt on each run from the freshest query, so files downloaded since the last run are
		// not queued again.
		mTrainingListToDownload = new ArrayList<String>();
		for (CDTraining attachment : mTrainingList)
		{

			// Make sure this item belongs to this category
			int category_id = attachment.getCategoryId();
			
			// Requires a positive category id, so with mCategoryId 0 nothing is ever queued.
			if( category_id > 0){
				if( category_id == mCategoryId) {

					// Every item in the category is marked seen as soon as download-all starts,
					// including items already cached.
					CommonAPI.updateTrainingItemHasBeenSeen(CDtrainingDao, attachment, true);

					String urlToDownload = attachment.getFile();

					// The name and type changes below are made on the loaded object after the seen
					// update, and nothing in this method saves them afterwards.
					if(attachment.getType().equals("video"))
					{
						attachment.setName(getResources().getString(R.string.training_detail_email_video_attachment));
						attachment.setType("mp4");

						// Youtube video, don't download it
						if(urlToDownload.length() == 0)
						{
							if(attachment.getType().equals("video") ){
							}
						}
					}
					else if(attachment.getType().equals("audio"))
					{
						attachment.setName(getResources().getString(R.string.training_detail_email_audio_attachment));
						attachment.setType("mp3");
					}
					else if(attachment.getType().equals("pdf"))
					{
						attachment.setName(getResources().getString(R.string.training_detail_email_pdf_attachment));
						attachment.setType("pdf");
					}

					// Add to download list
					if(urlToDownload.length() > 1)
					{					
						// Make sure file isn't already on device
						attachment.setFile( urlToDownload );
						
						try {
							// The decoded path is both the value checked against the cache and the
							// value queued, so the cache check and the download use the same path.
							attachment.setFile( URLDecoder.decode(urlToDownload, "UTF-8") );
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						MyDownloadManager mManny = new MyDownloadManager(this,attachment);
						if( !mManny.doesCachedFileExist() )
						{
							mTrainingListToDownload.add(attachment.getFile());
						}
					}


				}
			}
		}





		// The list was just created above, so only the empty case matters here; it shows a toast
		// instead of the progress panel.
		if( mTrainingListToDownload != null && mTrainingListToDownload.size() <= 0)
		{
			Toast.makeText(getBaseContext(), getResources().getString(R.string.training_download_thats_all_folks), Toast.LENGTH_LONG).show();
		}
		else
		{			
			// Show progress and proceed with download
			downloadAllProgress();			
		}
	}







	/**
	 * Show download progress for all files queued up for download from this category
	 */
	private void downloadAllProgress()
	{
		// The panel is shown before the network check, so it is already visible when the offline
		// toast appears.
		rlDownloadAll.setVisibility(View.VISIBLE);

		// Make sure the network is connected when the user tries to download the files
		if(CommonAPI.isNetworkConnected(getApplicationContext()))
		{
			// Start download
			// Create download helper to start downloading files in background
			mDownloadHelper = new DownloadHelper(new DownloadHelper.OnFinishedNotifier() {
				@Override
				public void onFinish(Boolean success) {

					Log.d(LOG_TAG, "onFinish(" + success + ")");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// Remove the files that were downloaded
							mTrainingListToDownload.clear();
							mDownloadHelper.mIsRunning = false;
							rlDownloadAll.setVisibility(View.GONE);
						}
					});
				}

				@Override
				public void update(final Integer file_progress) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The guard stops updates once the count reaches zero. Each report at
							// 100% or more counts as one finished file: with 3 queued, the first
							// file reaching 100 shows "2" files left.
							if(mDownloadHelper.mNumLeftToDownload > 0)
							{

								if(file_progress >= 100)
								{
									// Decrement the number of files left to download
									mDownloadHelper.mNumLeftToDownload--;
								}

								// Set download progress
								tvProgressIndicatorFile.setText(mDownloadHelper.mNumLeftToDownload + " " + getResources().getString(R.string.training_download_files_left));
								tvProgressIndicatorFileSize.setText(getResources().getString(R.string.training_download_current_file) + " " + file_progress + "%\n\n" + mDownloadHelper.mCurrentFile);
							}
						}
					});
				}
			}, mTrainingListToDownload, getApplicationContext());
			// Receives the application context rather than the activity, and works through
			// mTrainingListToDownload, which onFinish later clears.
			mDownloadHelper.execute();
		}
		else
		{
			Toast.makeText(getBaseContext(), getResources().getString(R.string.network_down_try_again), Toast.LENGTH_LONG).show();
		}
	}




	/**
	 * Delete a training file (if one already exists)
	 */
	public void sendToDeleteTrainingFileCommonAPImethod(View v) {

		// Get parent of button
		   RelativeLayout vRL = (RelativeLayout) v.getParent();
		   // The clicked view's tag is the CDTraining set in setViews; its parent must be the
		   // RelativeLayout that holds both the clear_x and download icons, or the cast fails.
		   CDTraining cdt = (CDTraining) v.getTag();		
		   try {
				cdt.setFile( URLDecoder.decode(cdt.getFile(), "UTF-8") );
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}		   
		   // The file name is derived from the decoded path, matching how the cache check in
		   // checkIfTrainingItemHasBeenDownloaded decodes it.
		   String fileName = CommonAPI.getFileName(cdt);
		   File directory = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);	   
		// The icons swap back to the not-downloaded state only when the delete reports success; a
		// failed delete only logs.
		if( CommonAPI.deleteTrainingFile(directory,fileName ) ){
			ImageView clear_x = (ImageView) vRL.findViewById(R.id.clear_x);
			ImageView download = (ImageView) vRL.findViewById(R.id.download);

			clear_x.setVisibility(View.INVISIBLE);
			download.setVisibility(View.VISIBLE);
		}else{
			Log.e("trainingdebug","Deleting The File Did Not Work");
		}

	}

	/**
	 * Get the database helper, creating it if necessary
	 */
	private DatabaseHelper getHelper() {
		// Creates the helper on first call and reuses it afterwards, so this activity holds at
		// most one helper at a time.
		if (dbHelper == null) {
			dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return dbHelper;
	}

	private void toggleRefresh(boolean refresh) {
		// Get refresh button
		ImageButton refreshButton = (ImageButton) findViewById(R.id.ibRefresh);
		// The button cannot be tapped while a refresh is shown, so a tap cannot start a second
		// service request.
		refreshButton.setClickable(!refresh);

		// Remove animation if necessary
		if(rotateAnim != null) {
			refreshButton.clearAnimation();
			rotateAnim.cancel();
			rotateAnim.reset();
			rotateAnim = null;
		}

		// Add animation if refreshing
		if(refresh) {
			rotateAnim = AnimationUtils.loadAnimation(this, R.animator.rotate);
			refreshButton.startAnimation(rotateAnim);
		}
	}

	/**
	 * Refresh data on tap of refresh button
	 */
	private void refreshAction() {
		toggleRefresh(true);

		// Send off service to refresh library
		Intent intent = new Intent(this, UpdateCheckService.class);
		// The category id limits the service to this category; its completion arrives through the
		// receiver registered in onResume.
		intent.putExtra(UpdateCheckService.PARAM_INT_LIBRARY_CATEGORY_ID_TO_REFRESH, mCategoryId); // specify to update the library only and the id of the category for updating.
		startService(intent);
	}




	/**
	 * Display model for one grid cell, copied from a CDTraining record; the seen and share flags
	 * are public and set directly after construction.
	 */
	public static class TrainingItem  {


		private String type = "";
		private String title = "";
		private String desc = "";
		private String url = "";
		private String youtube = "";
		private String thumbnail = "";
		private String created = "";
		private String file = "";
		public boolean doMarkAsNew = false;
		public boolean canShare = true;
		public boolean hasBeenSeen;
		private int id;



		public TrainingItem(String title, String desc, int id, String url, String thumbnail, String type, String youtube, String created, String file, boolean hasBeenSeen) {
			this.title = title;
			this.desc = desc;
			this.id = id;


			// A non-empty thumbnail is turned into a full URL: with mBaseURL equal to B and
			// thumbnail "a.png" the result is B + "/uploads/training/a.png"; null or empty gives
			// "".
			if( thumbnail != null && !thumbnail.isEmpty() ){
				thumbnail = mBaseURL + "/uploads/training/" + thumbnail;
				this.thumbnail = thumbnail;
			}else{
				this.thumbnail = "";
			}

			this.url = url;
			this.type = type;
			this.youtube = youtube;
			this.created = created;
			this.hasBeenSeen = hasBeenSeen;
			this.file = file;
		}


		public String getFile() {
			return file;
		}


		public String getCreated() {
			return created;
		}

		public String getTitle() {
			return title;
		}

		public String getDesc() {
			return desc;
		}

		public int getId() {
			return id;
		}


		public String getThumbnail() {
			return thumbnail;
		}

		public String getUrl() {
			return url;
		}


		public String getType() {
			return type;
		}


		public void setFile(String file) {
			this.file = file;
		}


		public void setType(String type) {
			this.type = type;
		}


		public void setUrl(String url) {
			this.url = url;
		}


		public void setCreated(String created) {
			this.created = created;
		}


		public void setYouTube(String youtube) {
			this.youtube = youtube;
		}

		public String getYouTube() {
			return youtube;
		}


		/**
		 * Title and description are joined with no separator; ArrayAdapter's default text binding
		 * would use this, but getView here replaces that binding.
		 */
		public String toString() {
			return title + desc;
		}

	}




	/**
	 * Creating this adapter calls getHelper through the field initializer below, so constructing
	 * it acquires the database helper if none is held.
	 */
	private class TrainingDetailArrayAdapter extends ArrayAdapter<TrainingItem> {	

		final RuntimeExceptionDao<CDTraining, Integer> CDtrainingDao = getHelper().getCDTrainingDao();
		private LayoutInflater inflater;
		private Context context;

		public TrainingDetailArrayAdapter(Context context, List<TrainingItem> theList) {
			// The row layout passed to super is not what appears on screen, because getView
			// inflates its own cell layout.
			super(context, R.layout.training_detail_item_row, R.id.rowTextView, theList);
			// Inflater to layout the items
			inflater = LayoutInflater.from(context);
			this.context = context;			
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {			

			// Cell views are recycled: a holder is made once per new view, and later binds only
			// point it at the new position and rebind it.
			if (convertView == null) {			
				// Inflate the layout
				convertView = inflater.inflate(R.layout.gridview_cell_trainingitem, null);
				ViewHolder holder = new ViewHolder(position, convertView);

				// Attach to View
				convertView.setTag(holder);
			}else{
				// fill in any details dynamically here
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.refreshHolder( position, convertView);
			}

			return convertView;
		}

		/**
		 * Caches a cell's subviews and the position it currently shows; every handler set in
		 * setViews reads the item for that position.
		 */
		class ViewHolder{

			private ImageView ivTrainingShare;
			private ImageView ivTrainingViewedIndicator;
			private GridImageView ivTrainingThumbnail; 
			private ImageView ivTrainingThumbnailOverlay;
			private TextView tvTrainingDate;
			private TextView tvTrainingTitle;
			private TextView tvTrainingInformation;

			private ImageView download;
			private ImageView clear_x;

			int position;
			View root;


			public ViewHolder(int position, View root) {
				this.position = position;
				this.root = root;

				clear_x = (ImageView) root.findViewById(R.id.clear_x);
				download = (ImageView) root.findViewById(R.id.download);

				download = (ImageView) root.findViewById(R.id.download);
				ivTrainingShare = (ImageView) root.findViewById( R.id.ivTrainingShare );
				ivTrainingViewedIndicator = (ImageView) root.findViewById( R.id.ivTrainingViewedIndicator );
				ivTrainingThumbnail = (GridImageView) root.findViewById( R.id.ivTrainingThumbnail );
				ivTrainingThumbnailOverlay = (ImageView) root.findViewById( R.id.ivTrainingThumbnailOverlay );
				tvTrainingDate = (TextView) root.findViewById( R.id.tvTrainingDate );
				tvTrainingTitle = (TextView) root.findViewById( R.id.tvTrainingTitle );
				tvTrainingInformation = (TextView) root.findViewById( R.id.tvTrainingInformation );

				setViews();
			}

			public void refreshHolder( int position, View root){

				this.position = position;
				this.root = root;

				setViews();

			}

			/**
			 * Runs on each bind. It starts an asynchronous thumbnail load, replaces all click
			 * listeners so they refer to the current item, fills the texts, and sets the download
			 * and delete icons from whether the file is cached.
			 */
			private void setViews() { 
				
				final TrainingItem item = getItem(position);
	

				try {
					new DownloadImageTask(TrainingDetailArrayAdapter.this.context,this.ivTrainingThumbnail)
					.execute(item.getThumbnail(), "TrainingDetailActivityTwo");
				}catch(Exception e){
					ivTrainingThumbnail.setVisibility(View.INVISIBLE);
				}

				/**
				 * Share this item
				 */
				ivTrainingShare.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						/**
						 *  For this app build, be sure to add the user's code in the email
						 */

						if(getString(R.string.app_name).equalsIgnoreCase("strongbrook")) {
							int userId = PreferenceManager.getDefaultSharedPreferences(TrainingDetailActivityTwo.this).getInt("USER_ID", -1);							
							RuntimeExceptionDao<User, Integer> mUserDao = OpenHelperManager.getHelper(TrainingDetailActivityTwo.this, DatabaseHelper.class).getUserDao();
							User mUser = mUserDao.queryForId(userId);
							String USER_ID = "";

							if(mUser != null) {
								USER_ID = mUser.getForeignKey();
							}

							String emailMessage = getString(R.string.training_detail_email_introduction);
							emailMessage = emailMessage.replace("[content link]", emailGetTrainingDetailLink(item));
							emailMessage = emailMessage.replace("[code]", USER_ID); // Put User's client code in email
							CommonAPI.share(TrainingDetailActivityTwo.this, emailMessage, getString(R.string.training_detail_email_subject));
						} else {
							CommonAPI.share(TrainingDetailActivityTwo.this, getString(R.string.training_detail_email_introduction) + "<br><br>" + emailGetTrainingDetailLink(item) + "<br>", getString(R.string.training_detail_email_subject));
						}
					}
				});

				clear_x.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						sendToDeleteTrainingFileCommonAPImethod( v );

					}
				});                 


				if(item.hasBeenSeen) { // Change overlay to show user that item has been viewed
					ivTrainingViewedIndicator.setImageResource(R.drawable.viewed_icon);
				}

				// Category 3 gets the audio overlay on every cell and also changes the activity's
				// header image, so that image changes as soon as any cell binds.
				if( mCategoryId == 3){
					ivTrainingThumbnailOverlay.setImageResource(R.drawable.audio_overlay);
					trainingtwo_header_image.setImageResource(R.drawable.training_header_radio);
					
				}                               

				download.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {                           
						downloadTrainingItem();
					}
				});


				ivTrainingThumbnailOverlay.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						// Mark as clicked 
						RuntimeExceptionDao<CDTraining, Integer> CDtrainingDao =  getHelper().getCDTrainingDao();
						CDTraining training_item = CDtrainingDao.queryForId(item.getId());
						training_item.setHasBeenSeen(true);
						CDtrainingDao.update(training_item);
						ivTrainingViewedIndicator.setImageResource(R.drawable.viewed_icon);
						streamTrainingItem( item.getFile());                                           
					}
				});

				ivTrainingThumbnail.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {                 
						streamTrainingItem( item.getFile());  
					}
				});

				tvTrainingDate.setText(item.getCreated());
				tvTrainingTitle.setText(item.getTitle());
				tvTrainingInformation.setText(item.getDesc());

				// The tag set here is what sendToDeleteTrainingFileCommonAPImethod reads; when the
				// record is missing no tag is set.
				CDTraining training = CDtrainingDao.queryForId(item.getId());

				if( training != null ){
					clear_x.setTag(training);
				}



				if( item != null ){

					// When mIsPhone is set, both icons are first reset to the not-downloaded
					// state, so a recycled cell does not keep the previous item's state; the cache
					// check then flips them if the file exists.
					if (mIsPhone) {
						clear_x.setVisibility(View.INVISIBLE);
						download.setVisibility(View.VISIBLE);						
					}

					Boolean trainingItemExists = checkIfTrainingItemHasBeenDownloaded(item);
					if(trainingItemExists) {
						clear_x.setVisibility(View.VISIBLE);
						download.setVisibility(View.INVISIBLE);
					}
				}
			}



			private void streamTrainingItem(final String trainingFile){
				Log.i("trainingdebug", "trainingFile: " + trainingFile );
				
				 CommonAPI.startWebViewIntent(TrainingDetailActivityTwo.this, trainingFile);  
			}

			private void downloadTrainingItem() {

				// Reads the item through the current tdAdapter at the position bound last, then
				// decodes its url in place.
				TrainingItem item = tdAdapter.getItem(position);
				try {        			    	  
					item.url=URLDecoder.decode(item.url, "UTF-8");            			    
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}    			  

				CDTraining training = CDtrainingDao.queryForId(item.getId());                				
				String string_url = training.getYouTube();

				// A YouTube link wins over any file; if there is none, an empty url shows a toast
				// and stops; otherwise the decoded file is downloaded.
				if( !string_url.isEmpty() ){
					CommonAPI.startWebViewIntent( TrainingDetailActivityTwo.this, string_url);				
				}else if( item.getUrl().isEmpty()) {
					Toast.makeText(getBaseContext(), getResources().getString(R.string.training_detail_error_no_file), Toast.LENGTH_LONG).show();
					return;
				}else{
					// Begin download

					try {
						training.setFile( URLDecoder.decode(training.getFile(), "UTF-8") );
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					MyDownloadManager m = new MyDownloadManager(TrainingDetailActivityTwo.this,training);
					// A non-zero id means a download was started: the delete icon replaces the
					// download icon and the cell is shown as viewed.
					if( m.processFile() != 0){
						if (clear_x.getVisibility() == View.INVISIBLE) {
							clear_x.setVisibility(View.VISIBLE);
							download.setVisibility(View.INVISIBLE);
							//set them to viewed too
							if(ivTrainingViewedIndicator != null) {
								ivTrainingViewedIndicator.setImageResource(R.drawable.viewed_icon);
							}
						}
					}
				}
			}
		}	

	}

}
