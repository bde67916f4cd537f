package com.torbelor.presentation;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.CDTraining;
import com.torbelor.model.DataManager;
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
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TrainingDetailActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Chooses the branch of aRowWasClicked that handles a tapped list-mode row. PDF and AUDIO
	 * share one branch, while VIDEO first checks for a YouTube link.
	 */
	public static enum DownloadStatus {
		PDF, VIDEO, AUDIO
	}

	/**
	 * Must run after setContentView, because each lookup searches the inflated activity layout.
	 * Several views are null-checked before use because the layout may not contain them.
	 */
	private void findViews() {
		listButton = (ImageButton) this.findViewById(R.id.list_button);
		listButtonText = (TextView) this.findViewById(R.id.list_button_text);
		listButtonSelectedText = (TextViewFont) this
				.findViewById(R.id.list_button_selected_text);
		previewButton = (ImageButton) this.findViewById(R.id.preview_button);
		previewButtonText = (TextView) this
				.findViewById(R.id.preview_button_text);
		emailAllSelectedButton = (ImageButton) this
				.findViewById(R.id.emailAllSelectedButton);
		
		previewButtonSelected = (ImageButton) this
				.findViewById(R.id.preview_button_selected);
		previewButtonSelectedText = (TextView) this
				.findViewById(R.id.preview_button_selected_text);
		listPreviewRelativeLayout = (RelativeLayout) this
				.findViewById(R.id.listPreviewRelativeLayout);
		columnsLinearLayout = (LinearLayout) this.findViewById(R.id.columnsLinearLayout);

		listButton.setOnClickListener(this);
		previewButton.setOnClickListener(this);

		if (emailAllSelectedButton != null)
			emailAllSelectedButton.setOnClickListener(this);

		// The download-all progress labels start out empty, so an old value never shows before the
		// first progress report.
		tvProgressIndicatorFile = (TextView) this
				.findViewById(R.id.tvProgressIndicatorFile);// download all UI
															// progress
		if (tvProgressIndicatorFile != null)
			tvProgressIndicatorFile.setText("");

		tvProgressIndicatorFileSize = (TextView) this
				.findViewById(R.id.tvProgressIndicatorFileSize);// download all
																// UI progress
		if (tvProgressIndicatorFileSize != null)
			tvProgressIndicatorFileSize.setText("");

		ibCancelDownload = (ImageButton) this
				.findViewById(R.id.ibCancelDownload);
		rlDownloadAll = (RelativeLayout) this.findViewById(R.id.rlDownloadAll);
		
		
		// If the download-all button is present, it is detached from its parent view.
		downloadAllButton = (ImageButton) this.findViewById(R.id.ibDownloadAll);
		if (downloadAllButton != null) {
			ViewGroup p = (ViewGroup)downloadAllButton.getParent();
			if (p != null)
				p.removeView(downloadAllButton);
		}
		// Looked up again after the detach; a click listener is attached only if this lookup still
		// finds a button.
		downloadAllButton = (ImageButton) this.findViewById(R.id.ibDownloadAll);
		if (downloadAllButton != null)
			downloadAllButton.setOnClickListener(this);
		if (ibCancelDownload != null)
			ibCancelDownload.setOnClickListener(this);

	}
		
	/**
	 * Caches the ORMLite helper so that the activity acquires it once. The single releaseHelper
	 * call in onDestroy balances that one acquisition, and the adapters' DAO fields also reach the
	 * database through this method.
	 */
	private DatabaseHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return dbHelper;
	}

	
	/**
	 * Handles both refresh-complete actions registered in onResume. Rebuilding the lists creates
	 * new ArrayList objects, and adapters created earlier still hold the old ones, so any adapter
	 * in use is recreated over the new lists.
	 */
	private BroadcastReceiver mLibraryCategoryRefreshCompleteBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stops the spinning refresh icon and makes the button clickable again.
			toggleRefresh(false);
			
			Log.i("Quillon", "set the adapter");
			splitLibraryItemsIntoCategoriesAndAddToUI();
			
			// listViewPopup is found only after list mode has been inflated; only then do its
			// three list views exist and need new adapters.
			if (findViewById(R.id.listViewPopup) != null) { //list
				activityListAdapterPDF = new ActivityListAdapter(
					TrainingDetailActivity.this,
					R.layout.activity_training_details_listview, pdfList);
				listViewPDF.setAdapter(activityListAdapterPDF);
	
				activityListAdapterVIDEO = new ActivityListAdapter(
					TrainingDetailActivity.this,
					R.layout.activity_training_details_listview, vidList);
				listViewTwoVideo.setAdapter(activityListAdapterVIDEO);
	
				activityListAdapterAUDIO = new ActivityListAdapter(
					TrainingDetailActivity.this,
					R.layout.activity_training_details_listview, audList);
				listViewAudio.setAdapter(activityListAdapterAUDIO);
			}else{ //preview 
				if (mIsPhone){
					tdAdapter = new TrainingDetailArrayAdapter(
							TrainingDetailActivity.this, tdList); 
					lvTrainingDetail.setAdapter(tdAdapter); 
				}
			}
		}
	};
 

	@Override
	public void onResume() {
		super.onResume();

		// The filter covers the full-library refresh action and the per-category action of
		// UpdateCheckService. Either one triggers the same rebuild.
		IntentFilter filter = new IntentFilter(
				"com.torbelor.presentation.action.FULL_LIBRARY_REFRESH_COMPLETE");
		filter.addAction(UpdateCheckService.ACTION_LIBRARY_CATEGORY_REFRESH_COMPLETE);
		this.registerReceiver(mLibraryCategoryRefreshCompleteBroadcastReceiver,
				filter);
		
		// The screen stays on only while the activity is in the foreground; onPause clears the
		// flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		BaseApplication base = (BaseApplication) BaseApplication
				.getBaseApplication();
		// If a refresh started elsewhere is still running, the spinner is restored, so the user
		// can't start a second refresh from here.
		if (base.isRefreshingTraining())
		{
			toggleRefresh(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so the receiver never rebuilds views while the
		// activity is paused.
		this.unregisterReceiver(mLibraryCategoryRefreshCompleteBroadcastReceiver);

		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Stays 0 until onCreate reads the libraryID extra. splitLibraryItemsIntoCategoriesAndAddToUI
	 * queries items with this value.
	 */
	private Integer libraryID = 0; 
	private ListView listViewPDF, listViewTwoVideo, listViewAudio;
	private View inflatedView;
	private ImageButton listButton, previewButton, emailAllSelectedButton, previewButtonSelected,ibCancelDownload, downloadAllButton;
	private TextView listButtonText, previewButtonText, previewButtonSelectedText, listButtonSelectedText;
	private RelativeLayout listPreviewRelativeLayout, rlDownloadAll;
	private TextView tvProgressIndicatorFile, tvProgressIndicatorFileSize;
	private LinearLayout columnsLinearLayout; 
	
	/**
	 * Every CDTraining row from the last download-all query, before the filter by category.
	 */
	private List<CDTraining> mTrainingList;
	/**
	 * Decoded file paths of the category's items that are not yet cached. Handed to DownloadHelper
	 * and cleared in its onFinish callback.
	 */
	private ArrayList<String> mTrainingListToDownload;
	private ArrayAdapter<TrainingItem> pdfAdapter, vidAdapter, audAdapter, tdAdapter;  
	private ActivityListAdapter activityListAdapterPDF,	activityListAdapterVIDEO, activityListAdapterAUDIO;
	GridView gvPDF, gvAudio;
	private ListView lvVideos,lvTrainingDetail;
	private Animation rotateAnim;
	private final String LOG_TAG = this.getClass().getSimpleName();
	/**
	 * The category shown here, read from the id extra. Items are kept only when their category id
	 * equals it, and refreshAction sends it to UpdateCheckService.
	 */
	private int mCategoryId;
	/**
	 * Non-null once a download-all has started. Its mIsRunning flag decides whether cancelling has
	 * anything to do.
	 */
	private DownloadHelper mDownloadHelper;
	/**
	 * These four lists are rebuilt on every split. pdfList also holds image items, and only tdList
	 * is filled when mIsPhone is set.
	 */
	ArrayList<TrainingItem> pdfList;
	ArrayList<TrainingItem> vidList;
	ArrayList<TrainingItem> audList;
	ArrayList<TrainingItem> tdList;
	private DatabaseHelper dbHelper;
	private String title;
	/**
	 * Static because the static TrainingItem class reads it to build thumbnail URLs. It must
	 * therefore be set before any TrainingItem is created.
	 */
	public static String mBaseURL = "";
	/**
	 * Set by a share click that opens the contact-sharing fragment. onBackPressed uses it to close
	 * that flow before leaving the screen.
	 */
	public FragmentShareToContact fragmentShareToContact;
	@Override
	public void onBackPressed() {
		// Each back press first closes one layer of the share flow. If the email-or-text panel is
		// visible it is hidden; if not, the fragment is removed. Only with no fragment open does
		// back cancel a running download and leave.
		if (fragmentShareToContact != null) {
			if(fragmentShareToContact.rlShareEmailOrText.getVisibility() == View.VISIBLE)
			{
				fragmentShareToContact.rlShareEmailOrText.setVisibility(View.GONE);
				return;
			}
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			 ft.remove(fragmentShareToContact);
			 ft.commit();
			 fragmentShareToContact = null;
			 return;
		}
		
		
		// Cancels a running download-all before the activity finishes, so the half-written file is
		// deleted rather than left behind.
		this.downloadAllCancelAction();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the helper only if getHelper acquired one, and clears the field so a later call
		// would acquire it again.
		if (dbHelper != null) {
			OpenHelperManager.releaseHelper();
			dbHelper = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_training_details);
		// Set before splitLibraryItemsIntoCategoriesAndAddToUI runs, because the TrainingItem
		// constructor prefixes thumbnails with this base URL.
		this.mBaseURL = this.getResources().getString(R.string.base_url);
		findViews();
		/* read the category details from the intent */
		Intent i = getIntent();
		Bundle bundle = i.getExtras();
		// The caller must supply these extras. getExtras returns null when the intent has none,
		// and then this line throws.
		mCategoryId = bundle.getInt("id");
		libraryID = bundle.getInt("libraryID");
		this.title = bundle.getString("title");
		
		TextView tv = (TextView) findViewById(R.id.training_detail_title);
		tv.setText(this.title);
		
		// Builds the lists and binds the views now; the refresh receiver repeats this step after
		// each refresh.
		splitLibraryItemsIntoCategoriesAndAddToUI();

		hideHelpButton();
		
		ImageButton refreshButton = (ImageButton)this.findViewById(R.id.ibRefresh);
		refreshButton.setVisibility(View.VISIBLE);
		refreshButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				refreshAction();
			}
		});
	}

	/**
	 * Divides up the library items into buckets specific to this activity, then
	 * loads them to the UI.
	 */
	private void splitLibraryItemsIntoCategoriesAndAddToUI() {
		/*
		 * get all library items of this category and sort them into the
		 * lists shown by the different views
		 */
		 pdfList = new ArrayList<TrainingItem>();
		 // Fresh lists are made on every call, so items from an earlier load never stay behind.
		 vidList = new ArrayList<TrainingItem>();
		 audList = new ArrayList<TrainingItem>();
		 tdList = new ArrayList<TrainingItem>();
		
		// Loads every item of the library, then keeps only those whose category id equals
		// mCategoryId. When mIsPhone is set, items keep their load order in tdList. Otherwise they
		// are split by type, and any type other than pdf, image, video or audio is logged and
		// dropped.
		DataManager dataManager = new DataManager(TrainingDetailActivity.this);
		List<CDTraining> trainingList = dataManager.getLibraryItems(libraryID);

		for (CDTraining cdt : trainingList) {
			if (cdt != null) {
				// The try is per item: a row that throws is logged field by field and skipped, and
				// the rest of the list still loads.
				try{
					int category_id= cdt.getCategoryId();
	
					if (category_id == mCategoryId) {
						Log.d("Marlow", "added = " + cdt.getTitle()+ '(' + category_id +','+mCategoryId+')');
						
						TrainingItem item = new TrainingItem(cdt.getTitle(),cdt.getDescription(),cdt.getUniqueId(),cdt.getFile(), cdt.getThumbnail(), cdt.getType(), cdt.getYouTube());
						// Rows not yet seen get the "new" badge in the grid and list adapters.
						item.doMarkAsNew = !cdt.hasBeenSeen();
						item.canShare = cdt.canShare();
						if(mIsPhone)
						{
							item.setType(cdt.getType());
							tdList.add(item);
							continue;
						}
						// Image items go into the pdf grid, so the pdf and image types share one
						// column.
						if (cdt.getType().equals("pdf") || cdt.getType().equals("image")) {
							pdfList.add(item);
						} else if (cdt.getType().equals("video")) {
							item.setType(cdt.getType());
							item.setYouTube(cdt.getYouTube());
							vidList.add(item);
						} else if (cdt.getType().equals("audio")) {
							audList.add(item);
						} else {
							Log.d(this.LOG_TAG, "type doesn't equal anything?" + cdt.getType());
						}
					}
				}catch(Exception e){
					// Dumps each field of the failing row to the log to help find which value
					// caused the exception.
					Log.d("Marlow", "Had an error");

					if (cdt != null){
						Log.d("Marlow", "cdt1 = " + cdt.getUniqueId()   );
						Log.d("Marlow", "cdt2 = " + cdt.getTitle()      );
						Log.d("Marlow", "cdt3 = " + cdt.getDescription());
						Log.d("Marlow", "cdt4 = " + cdt.getUniqueId()   );
						Log.d("Marlow", "cdt5 = " + cdt.getFile()       );
						Log.d("Marlow", "cdt6 = " + cdt.getThumbnail()  );
						Log.d("Marlow", "cdt7 = " + cdt.getType()       );
						Log.d("Marlow", "cdt8 = " + cdt.getYouTube()    );
						Log.d("Marlow", "cdt9 = " + cdt.getYouTube()    );
						Log.d("Marlow", "cdt10 = " + cdt.hasBeenSeen()  );
						Log.d("Marlow", "cdt11 = " + cdt.canShare()     );
					}
					e.printStackTrace();
				}
			}
		}
		
		// Phone mode uses a single list view. Its click handler covers all types, trying the
		// YouTube link before the file.
		if (mIsPhone)
		{
			lvTrainingDetail = (ListView) this
					.findViewById(R.id.list_view2);
					
			lvTrainingDetail
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
				TrainingItem item = tdAdapter.getItem(position);

				try {
					// The item's URL is UTF-8 URL-decoded in place before the emptiness check.
					item.url = URLDecoder.decode(item.url, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				// The row is re-read by id, so the click acts on the stored CDTraining values and
				// not on the display copy.
				CDTraining training = dataManager.libraryItem(item.getId());
				if (!training.getYouTube().isEmpty()) {
					CommonAPI.startWebViewIntent(
							TrainingDetailActivity.this,
							training.getYouTube());
				} else {
					if(item.getUrl().isEmpty())
					{
						Toast.makeText(
								getBaseContext(),
								getResources().
								getString(R.string.training_detail_error_no_file),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						try {
							// The file path is decoded before MyDownloadManager gets the row, so
							// its cached-file lookup uses the plain file name.
							training.setFile(URLDecoder.decode(training.getFile(), "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						
						MyDownloadManager mManny = new MyDownloadManager(TrainingDetailActivity.this, training);
						// A nonzero result from processFile counts as success: the view is logged
						// as a usage stat and the row flips to its downloaded look.
						if (mManny.processFile() != 0)
						{
							CCUsageStatsManager.setContext(getBaseContext());
							CCUsageStatsManager.logUsageActionForItem(CCUsageStatsManager.UsageStatAction.US_ViewTrainingItemAction, training.getUniqueId());								
							
							ImageView clear_x = (ImageView)view.findViewById(R.id.clear_x);
							// Flips the icons only while clear_x is hidden, so a second tap on an
							// already-downloaded row changes nothing.
							if (clear_x.getVisibility() == View.INVISIBLE)
							{
								ImageView download = (ImageView)view.findViewById(R.id.download);
								clear_x.setVisibility(View.VISIBLE);
								download.setVisibility(View.INVISIBLE);
							}
						}
					}
				}

			}
		});

				// The adapter is created after the lists are filled. Rebuilding through the
				// receiver therefore binds the new tdList.
				tdAdapter = new TrainingDetailArrayAdapter(TrainingDetailActivity.this, tdList);
				
				lvTrainingDetail.setAdapter(tdAdapter);
				
			}else{
				// In tablet mode, pdf and image items use grid_view1, video uses list_view2 (the
				// id the phone list also uses) and audio uses grid_view3.
				gvPDF = (GridView) TrainingDetailActivity.this
						.findViewById(R.id.grid_view1);
	
				gvPDF
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
	
								TrainingItem item = pdfAdapter.getItem(position);
	
								// Pdf items with no file only get a toast. Unlike videos, they
								// have no YouTube fallback.
								if (item.getUrl().isEmpty()) {
									Toast.makeText(
											getBaseContext(),
											getResources().getString(
													R.string.training_detail_error_no_pdf_file),
											Toast.LENGTH_LONG).show();
								} else {
									// download or open the file
									CDTraining training = dataManager.libraryItem(item.getId());
									MyDownloadManager mManny = new MyDownloadManager(TrainingDetailActivity.this, training);
									if (mManny.processFile() != 0)
									{
										CCUsageStatsManager.setContext(getBaseContext());
										CCUsageStatsManager.logUsageActionForItem(CCUsageStatsManager.UsageStatAction.US_ViewTrainingItemAction,training.getUniqueId());
	
										ImageView clear_x = (ImageView)view.findViewById(R.id.clear_x);
										if (clear_x.getVisibility() == View.INVISIBLE)
										{
											ImageView download = (ImageView)view.findViewById(R.id.download);
											clear_x.setVisibility(View.VISIBLE);
											download.setVisibility(View.INVISIBLE);
										}
									}
								}
							}
						});
	
				// pass information to our custom array adapter
				Collections.sort(pdfList, new Comparator<TrainingItem>() {
					@Override
					public int compare(TrainingItem lhs, TrainingItem rhs) {
						// String.compareTo compares UTF-16 code units, so the sort is
						// case-sensitive. Uppercase letters come before lowercase, so "Zebra"
						// sorts ahead of "apple".
						return lhs.title.compareTo(rhs.title);
					}
				});
	
				// The adapter is made after the sort, so the grid shows pdfList in title order.
				pdfAdapter = new PdfArrayAdapter(TrainingDetailActivity.this, pdfList);
				gvPDF.setAdapter(pdfAdapter);
	
				lvVideos = (ListView) TrainingDetailActivity.this
						.findViewById(R.id.list_view2);
	
				lvVideos
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								// Video taps have no empty-URL toast: a YouTube link opens in a
								// web view, and otherwise the file goes straight to processFile.
								TrainingItem item = vidAdapter.getItem(position);
								// download or play the file
								CDTraining training = dataManager.libraryItem(item.getId());
	
								if (!training.getYouTube().isEmpty()) {
									CommonAPI.startWebViewIntent(TrainingDetailActivity.this,training.getYouTube());
								} else {
									MyDownloadManager mManny = new MyDownloadManager(TrainingDetailActivity.this, training);
									if (mManny.processFile() != 0)
									{
										CCUsageStatsManager.setContext(getBaseContext());
										CCUsageStatsManager.logUsageActionForItem(CCUsageStatsManager.UsageStatAction.US_ViewTrainingItemAction,training.getUniqueId());
	
										ImageView clear_x = (ImageView)view.findViewById(R.id.clear_x);
										if (clear_x.getVisibility() == View.INVISIBLE)
										{
											ImageView download = (ImageView)view.findViewById(R.id.download);
											clear_x.setVisibility(View.VISIBLE);
											download.setVisibility(View.INVISIBLE);
										}
									}
								}
	
							}
						});
	
				// pass information to our custom array adapter
				Collections.sort(vidList, new Comparator<TrainingItem>() {
					@Override
					public int compare(TrainingItem lhs, TrainingItem rhs) {
						return lhs.title.compareTo(rhs.title);
					}
				});
	
				vidAdapter = new VideoArrayAdapter(TrainingDetailActivity.this, vidList);
				lvVideos.setAdapter(vidAdapter);
	
				gvAudio = (GridView) TrainingDetailActivity.this
						.findViewById(R.id.grid_view3);
	
				gvAudio
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
	
								TrainingItem item = audAdapter.getItem(position);
	
								// Same flow as the pdf grid, with the message for a missing sound
								// file.
								if (item.getUrl().isEmpty()) {
									Toast.makeText(
											getBaseContext(),
											getResources()
													.getString(
															R.string.training_detail_error_no_sound_file),
											Toast.LENGTH_LONG).show();
								} else {
									// download or play the file
	
									CDTraining training = dataManager.libraryItem(item.getId());
	
									MyDownloadManager mManny = new MyDownloadManager(TrainingDetailActivity.this, training);
									if (mManny.processFile() != 0)
									{
										CCUsageStatsManager.setContext(getBaseContext());
										CCUsageStatsManager.logUsageActionForItem(CCUsageStatsManager.UsageStatAction.US_ViewTrainingItemAction,training.getUniqueId());
	
										ImageView clear_x = (ImageView)view.findViewById(R.id.clear_x);
										if (clear_x.getVisibility() == View.INVISIBLE)
										{
											ImageView download = (ImageView)view.findViewById(R.id.download);
											clear_x.setVisibility(View.VISIBLE);
											download.setVisibility(View.INVISIBLE);
										}
									}
								}
	
							}
						});
	
				// pass information to our custom array adapter
				Collections.sort(audList, new Comparator<TrainingItem>() {
	
					@Override
					public int compare(TrainingItem lhs, TrainingItem rhs) {
						return lhs.title.compareTo(rhs.title);
					}
				});
	
				// Bound after the sort, like the other two columns.
				audAdapter = new AudioArrayAdapter(TrainingDetailActivity.this, audList);
				gvAudio.setAdapter(audAdapter);
			}
	}

	@Override
	public void onClick(View v) {
		// Switches to list mode. The button pairs swap visibility so that only the "selected"
		// label of the active mode shows. The list layout is inflated on the first switch and only
		// shown again afterwards.
		if (v == TrainingDetailActivity.this.findViewById(R.id.list_button)) {
			listButton.setVisibility(View.INVISIBLE);
			listButtonText.setVisibility(View.INVISIBLE);
			listButtonSelectedText.setVisibility(View.VISIBLE);
			previewButtonSelected.setVisibility(View.INVISIBLE);
			previewButtonSelectedText.setVisibility(View.INVISIBLE);
			previewButtonText.setVisibility(View.VISIBLE);

			if (TrainingDetailActivity.this
					.findViewById(R.id.listViewPopup) == null) {
				inflateAndShowListViewsOfEachColumn();
			} else {
				inflatedView.setVisibility(View.VISIBLE);
			}

			// INVISIBLE, not GONE, so the column layout keeps its space while the list overlay
			// covers it.
			columnsLinearLayout.setVisibility(View.INVISIBLE);
			

		} else if (v == TrainingDetailActivity.this
				.findViewById(R.id.preview_button)) {
			// Switches back to preview mode. inflatedView is null if list mode was never opened,
			// hence the check.
			listButton.setVisibility(View.VISIBLE);
			listButtonText.setVisibility(View.VISIBLE);
			listButtonSelectedText.setVisibility(View.INVISIBLE);

			previewButtonSelected.setVisibility(View.VISIBLE);
			previewButtonSelectedText.setVisibility(View.VISIBLE);
			previewButtonText.setVisibility(View.INVISIBLE);

			if (inflatedView != null)
				inflatedView.setVisibility(View.INVISIBLE);
			columnsLinearLayout.setVisibility(View.VISIBLE);

		} else if (v == TrainingDetailActivity.this
				.findViewById(R.id.emailAllSelectedButton)) {
			this.emailAllSelectedAction();
		} else if (v == TrainingDetailActivity.this
				.findViewById(R.id.ibCancelDownload)) {
			this.downloadAllCancelAction();
		} else if (v == TrainingDetailActivity.this
				.findViewById(R.id.ibDownloadAll)) {
			// Passes null because downloadAllPrompt does not use its View argument in this path.
			this.downloadAllPrompt(null);
		}
	}
	
	/**
	 * Builds list mode: three ListViews over the same pdf, video and audio lists as the preview
	 * columns. Each tap goes through aRowWasClicked, which also marks the item as seen. The
	 * inflated view is added to listPreviewRelativeLayout only once; the listViewPopup check in
	 * onClick keeps this method from running twice.
	 */
	private void inflateAndShowListViewsOfEachColumn() {
		LayoutInflater li = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflatedView = li.inflate(R.layout.activity_training_details_listview,
				null);

		listViewPDF = (ListView) inflatedView.findViewById(R.id.list_view_one);

		listViewPDF
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						TrainingItem item = activityListAdapterPDF
								.getItem(position);

						// A nonzero return means processFile ran and reported success. 0 comes
						// back for an empty URL or a YouTube link, and then the icons stay as they
						// are.
						long lastInsertedId = TrainingDetailActivity.this.aRowWasClicked(
								DownloadStatus.PDF, 
								item
						);
						if (lastInsertedId != 0)
						{
							ImageView clear_x = (ImageView)view.findViewById(R.id.clear_x);
							if (clear_x.getVisibility() == View.INVISIBLE)
							{
								ImageView download = (ImageView)view.findViewById(R.id.download);
								clear_x.setVisibility(View.VISIBLE);
								download.setVisibility(View.INVISIBLE);
							}							
						}
					}
				});

		// The adapters pass the listview layout as their resource id, but getView inflates the row
		// layout itself.
		activityListAdapterPDF = new ActivityListAdapter(this,
				R.layout.activity_training_details_listview, pdfList);
		listViewPDF.setAdapter(activityListAdapterPDF);

		listViewTwoVideo = (ListView) inflatedView
				.findViewById(R.id.list_view_two);

		listViewTwoVideo
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						TrainingItem item = activityListAdapterVIDEO
								.getItem(position);

						long lastInsertedId = TrainingDetailActivity.this.aRowWasClicked(
							DownloadStatus.VIDEO, 
							item
						);
						if (lastInsertedId != 0)
						{
							ImageView clear_x = (ImageView)view.findViewById(R.id.clear_x);
							if (clear_x.getVisibility() == View.INVISIBLE)
							{
								ImageView download = (ImageView)view.findViewById(R.id.download);
								clear_x.setVisibility(View.VISIBLE);
								download.setVisibility(View.INVISIBLE);
							}							
						}
					}
				});

		activityListAdapterVIDEO = new ActivityListAdapter(this,
				R.layout.activity_training_details_listview, vidList);
		listViewTwoVideo.setAdapter(activityListAdapterVIDEO);

		listViewAudio = (ListView) inflatedView
				.findViewById(R.id.list_view_three);
		listViewAudio
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						TrainingItem item = activityListAdapterAUDIO
								.getItem(position);

						long lastInsertedId = TrainingDetailActivity.this.aRowWasClicked(
								DownloadStatus.AUDIO, 
								item
						);
						if (lastInsertedId != 0)
						{
							ImageView clear_x = (ImageView)view.findViewById(R.id.clear_x);
							if (clear_x.getVisibility() == View.INVISIBLE)
							{
								ImageView download = (ImageView)view.findViewById(R.id.download);
								clear_x.setVisibility(View.VISIBLE);
								download.setVisibility(View.INVISIBLE);
							}							
						}
					}
				});

		activityListAdapterAUDIO = new ActivityListAdapter(this,
				R.layout.activity_training_details_listview, audList);
		listViewAudio.setAdapter(activityListAdapterAUDIO);

		// we need this to get the popup on top of the other views
		listPreviewRelativeLayout.addView(inflatedView, 0, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		inflatedView.bringToFront();
	}
	
	/**
	 * 
	 * This is a merged common method to handle the downloading of the possible
	 * file items in training details.
	 * 
	 */
	private long aRowWasClicked( DownloadStatus downloadStatus, TrainingItem item) {
		// 0 means nothing was processed. The callers flip a row's icons only when this is nonzero.
		long result = 0;
		
		// Rows are read through the DAO by id here, not through DataManager as in the preview
		// grids.
		RuntimeExceptionDao<CDTraining, Integer> CDtrainingDao = getHelper()
				.getCDTrainingDao();
		CDTraining training;
		
		
		switch (downloadStatus) {
		case PDF:
		case AUDIO:
			// Pdf and audio share this branch; the toast text for an empty URL depends on which
			// one was tapped.
			if (item.getUrl().isEmpty()) {
				Toast.makeText(
						getBaseContext(),
						downloadStatus == DownloadStatus.PDF ? 
							getResources().getString(R.string.training_detail_error_no_pdf_file)
							:getResources().getString(R.string.training_detail_error_no_sound_file),
						Toast.LENGTH_LONG).show();			
			} else {
				// download or play the file

				training = CDtrainingDao.queryForId(item.getId());
				// The usage stat is logged and the row marked as seen before the file is
				// processed, so both happen even if processFile returns 0.
				CCUsageStatsManager.setContext(getBaseContext());
				CCUsageStatsManager.logUsageActionForItem(CCUsageStatsManager.UsageStatAction.US_ViewTrainingItemAction,training.getUniqueId());
				CommonAPI.updateTrainingItemHasBeenSeen(CDtrainingDao,
						training, true);

				MyDownloadManager mManny = new MyDownloadManager(this,training);

				result = mManny.processFile(); 		    
			}
			break;
		case VIDEO:
			// Videos skip the empty-URL check. A YouTube link is opened in a web view and leaves
			// result at 0; otherwise the file is processed.
			training = CDtrainingDao.queryForId(item.getId());
			CCUsageStatsManager.setContext(getBaseContext());
			CCUsageStatsManager.logUsageActionForItem(CCUsageStatsManager.UsageStatAction.US_ViewTrainingItemAction,training.getUniqueId());
			
			CommonAPI.updateTrainingItemHasBeenSeen(CDtrainingDao, training, true);

			if (!training.getYouTube().isEmpty())
				CommonAPI.startWebViewIntent(this, training.getYouTube());
			else 
				result = new MyDownloadManager(this,training).processFile();

			break;
		// Not reached with the three current enum values. A value added later fails loudly here
		// instead of being ignored.
		default:
			throw new IllegalArgumentException("Can't yet handle "
					+ downloadStatus);
		}
	    return result;
	}
	
	/**
	 * Returns false for a null item or for an id with no row. Otherwise the stored file path is
	 * decoded on the fetched object and MyDownloadManager checks for a cached copy. Each adapter
	 * calls this for every row it binds, so each bind costs one extra query.
	 */
	private boolean checkIfTrainingItemHasBeenDownloaded(TrainingItem trainingItem) {
		boolean result = false;
		if (trainingItem != null) {
			final RuntimeExceptionDao<CDTraining, Integer> CDtrainingDao = this
					.getHelper().getCDTrainingDao();
			CDTraining cdTraining = CDtrainingDao.queryForId(trainingItem.getId());
			if (cdTraining != null) {
				try {
					cdTraining.setFile(URLDecoder.decode(cdTraining.getFile(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				MyDownloadManager dfm = new MyDownloadManager(this, cdTraining);
				result = dfm.doesCachedFileExist();
			}
		}
		return result;
	}
	
	/**
	 * Public and takes the tapped view. That view's parent must be the RelativeLayout holding
	 * clear_x and download, and its tag must be the CDTraining the adapters set on clear_x. The
	 * file is deleted from the app's external Downloads directory, and on success the row goes
	 * back to its not-downloaded look.
	 */
	public void sendToDeleteTrainingFileCommonAPImethod(View v) {
		RelativeLayout vRL = (RelativeLayout) v.getParent();
		CDTraining tag = (CDTraining)v.getTag();
		try {
			tag.setFile(URLDecoder.decode(tag.getFile(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The decoded path goes into CommonAPI.getFileName, so the name matches the one the cached
		// file was saved under.
		String fileName = CommonAPI.getFileName(tag);
		File filePath = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (CommonAPI.deleteTrainingFile( filePath, fileName) == true)
		{
			ImageView clear_x = (ImageView) vRL.findViewById(R.id.clear_x);
			ImageView download = (ImageView) vRL.findViewById(R.id.download);
			clear_x.setVisibility(View.INVISIBLE);
			download.setVisibility(View.VISIBLE);
		}else{
			Log.e("Quillon", "Deleting The File Did Not Work");
		}
	}

	/**
	 * Any running animation is cleared first, so calling this twice with true never stacks spins.
	 * The button can't be clicked while the refresh runs.
	 */
	private void toggleRefresh(boolean refresh) {
		ImageButton ib = (ImageButton) this.findViewById(R.id.ibRefresh);
		ib.setClickable(!refresh);
		
		if (rotateAnim != null) {
			ib.clearAnimation();
			rotateAnim.cancel();
			rotateAnim.reset();
			rotateAnim = null;
		}
		
		if (refresh) {
			rotateAnim = AnimationUtils.loadAnimation(this,
					R.animator.rotate);
		
			ib.startAnimation(rotateAnim);
		}		
	}

	/**
	 * Starts the spinner and asks UpdateCheckService to refresh this category. The spinner stops
	 * when the completion broadcast reaches the receiver.
	 */
	private void refreshAction(){
		toggleRefresh(true);
			// Start the UpdateCheckService for this category
			Intent intent = new Intent(this,UpdateCheckService.class);
			intent.putExtra(UpdateCheckService.PARAM_INT_LIBRARY_CATEGORY_ID_TO_REFRESH, mCategoryId);
			startService(intent);
	}
	
	/**
	 * Builds one HTML bullet line for a shared item. It decodes the item's URL in place, so the
	 * item keeps the decoded value. A video with no file falls back to its YouTube link. For
	 * example, title "Intro" with URL "a%20b.pdf" gives: - <a href="a b.pdf">Intro</a> (a
	 * b.pdf)<br>.
	 */
	private String emailGetTrainingDetailLink(TrainingItem training)
	{
		try {
			training.setUrl(URLDecoder.decode(training.getUrl(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String urlEntryString = "";
		String emailurl = training.getUrl();
		if (emailurl.length() == 0 && training.getType().equals("video"))
			emailurl = training.getYouTube();
		urlEntryString = "- <a href=\"" + emailurl + "\">" + training.getTitle() + "</a>" + " (" + emailurl + ")" + "<br>";
		return urlEntryString;
	}
	
	/**
	 * Reads the selection map shared through CommonAPI and groups the entries into pdf, video and
	 * audio sections, in that order whatever the map's order. Each section's heading is added
	 * before its first entry only. Types other than these three are left out. The chooser opens
	 * even when nothing is selected, and then the body holds only the introduction.
	 */
	private void emailAllSelectedAction() {
		Iterator<Map.Entry<Integer, Object>> it;
		Map.Entry<Integer, Object> pair;
		String emailPdfs = "";
		String emailVideos = "";
		String emailAudios = "";
		
		if (CommonAPI.mTrainingItemsSelectedToEmail != null)
		{
			if (CommonAPI.mTrainingItemsSelectedToEmail.size() > 0)
			{
				it = CommonAPI.mTrainingItemsSelectedToEmail.entrySet()
						.iterator();
				while (it.hasNext()) {
					// Each value in the shared map is assumed to be a TrainingItem; any other
					// value would fail this cast.
					pair = (Map.Entry<Integer, Object>) it.next();
					TrainingItem training = (TrainingItem) pair.getValue();
					if (training.getType().equals("pdf"))
					{
						if (emailPdfs.length() == 0)
							emailPdfs += "<br><br>" + getResources().getString(R.string.training_detail_email_pdf_category) + "<br><br>";
						emailPdfs += emailGetTrainingDetailLink(training) + "<br>";
					}
					if (training.getType().equals("audio"))
					{
						if (emailAudios.length() == 0)
							emailAudios += "<br><br>" + getResources().getString(R.string.training_detail_email_audio_category) + "<br><br>"; //legend 
						emailAudios += emailGetTrainingDetailLink(training) + "<br>";
					}
					if (training.getType().equals("video"))
					{
						if (emailVideos.length() == 0)
							emailVideos += "<br><br>" + getResources().getString(R.string.training_detail_email_video_category) + "<br><br>";//legend 
						emailVideos += emailGetTrainingDetailLink(training) + "<br>";
					}
				}
			}
		}
		
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.training_detail_email_subject));
        // The joined HTML string is turned into styled text by Html.fromHtml before it is sent as
        // the body.
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getResources().getString(R.string.training_detail_email_introduction) + emailPdfs + emailVideos + emailAudios));
		i.setType("text/html");        
		startActivity(Intent.createChooser(i, getResources().getString(R.string.training_detail_email_client_select)));
	}

	/**
	 * Acts only while a download-all is running. It cancels the task, deletes the file being
	 * downloaded at that moment from the app's external Downloads directory, clears the running
	 * flag and hides the progress popup.
	 */
	private void downloadAllCancelAction() {
		//first cancel the asynctask
		if (mDownloadHelper != null && mDownloadHelper.mIsRunning){
			mDownloadHelper.cancel(true);
			//then we go delete the file currently being downloaded
			String fileName = mDownloadHelper.mCurrentFile;
			File filePath = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

			CommonAPI.deleteTrainingFile(filePath, fileName);
			mDownloadHelper.mIsRunning = false;
			rlDownloadAll.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Asks the user to confirm first. Only the positive button starts downloadAllAction; the
	 * negative one just dismisses the dialog.
	 */
	public void downloadAllPrompt(View v){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TrainingDetailActivity.this);
 
        // set title
        alertDialogBuilder.setTitle(R.string.training_download_warning_title)
        		.setMessage(R.string.training_download_warning_description)
		        .setPositiveButton(R.string.training_download_warning_okay,new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog,int id) {
		        		downloadAllAction();
		            }
		          })
		       .setNegativeButton(R.string.training_download_warning_no_more,new DialogInterface.OnClickListener() {
		    	   public void onClick(DialogInterface dialog,int id) {
		                   dialog.cancel();
		              }
		           });
 
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
 
        // show it
        alertDialog.show();

	}
	
	/**
	 * Queries every row and keeps those whose category id is positive and equals mCategoryId. Each
	 * kept row is marked as seen, and its name and type are reset in memory: video becomes mp4,
	 * audio mp3, and pdf stays pdf. Each file it has not yet cached is queued by its decoded path.
	 */
	private void downloadAllAction() {

	    final RuntimeExceptionDao<CDTraining, Integer> CDtrainingDao = this
				.getHelper().getCDTrainingDao();
		mTrainingList = CDtrainingDao.queryForAll();
		
		new MyDownloadManager(this, null);
		String urlToDownload;

		mTrainingListToDownload = new ArrayList<String>();

		for ( CDTraining training : mTrainingList) {
			
			int category_id= training.getCategoryId();
			// A category id of 0 or below never matches, so unassigned rows are skipped even if
			// mCategoryId were 0.
			if (category_id > 0){
				if (category_id == mCategoryId){
					
					urlToDownload = training.getFile();
					CommonAPI.updateTrainingItemHasBeenSeen(CDtrainingDao, training, true);

				if (training.getType().equals("video")) {
					training.setName(getResources().getString(
							R.string.training_detail_email_video_attachment));
					training.setType("mp4");
				} else if (training.getType().equals("audio")) {
					training.setName(getResources().getString(
							R.string.training_detail_email_audio_attachment));
					training.setType("mp3");
				} else if (training.getType().equals("pdf")) {
					training.setName(getResources().getString(
							R.string.training_detail_email_pdf_attachment));
					training.setType("pdf");
				}
				
				// Skips rows whose file value is empty or a single character, so those rows are
				// never queued.
				if (urlToDownload.length() > 1)
				{
					training.setFile(urlToDownload);
					try {
						training.setFile(URLDecoder.decode(urlToDownload, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					MyDownloadManager mManny = new MyDownloadManager(this, training);
					// Only files with no cached copy are queued, so running download-all again
					// fetches just what is still missing.
					if (!mManny.doesCachedFileExist()) //if the file doesn't exist add it to the list to download
						mTrainingListToDownload.add(training.getFile());
				}
				}
			}
		}
		// The list was created just above, so it is never null here. An empty list means
		// everything is already cached, and a toast says so instead of opening the popup.
		if ((mTrainingListToDownload != null) && (mTrainingListToDownload.size() <= 0)){
			Toast.makeText(getBaseContext(),getResources().getString(R.string.training_download_thats_all_folks),Toast.LENGTH_LONG).show();
		}else{
			downloadAllProgress();
		}
	}

	/**
	 * Shows the progress popup at once and hides it again if there is no network. Otherwise it
	 * creates and starts a DownloadHelper over mTrainingListToDownload.
	 */
	private void downloadAllProgress() {
		//download all progress popup
		rlDownloadAll.setVisibility(View.VISIBLE);

		if (CommonAPI.isNetworkConnected(getApplicationContext()) == false)
		{
			Toast.makeText(
					getBaseContext(),
					getResources().getString(R.string.network_down_try_again),
					Toast.LENGTH_LONG).show();
			rlDownloadAll.setVisibility(View.GONE);

		} else {
			mDownloadHelper = new DownloadHelper(new DownloadHelper.OnFinishedNotifier() {
				
				@Override
				public void update(final Integer file_progress) {
					// DownloadHelper's callbacks may not arrive on the main thread, so every view
					// change is posted with runOnUiThread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
							// Counts files down as their progress reaches 100. With 3 left, a
							// report of 100 makes it 2 before the labels are written. Once the
							// count hits 0, later reports no longer change the labels.
							if (mDownloadHelper.mNumLeftToDownload > 0) {
									if (file_progress >= 100 )
										mDownloadHelper.mNumLeftToDownload--;
                                tvProgressIndicatorFile.setText(mDownloadHelper.mNumLeftToDownload + " " + getResources().getString(R.string.training_download_files_left));
								tvProgressIndicatorFileSize.setText(getResources().getString(R.string.training_download_current_file) + " " + file_progress +"%\n\n" +mDownloadHelper.mCurrentFile);
							}
						
						}
					});
				}
				
				@Override
				public void onFinish(Boolean success) {
					Log.d(LOG_TAG,"onFinish("+success+")");
					
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Runs on finish, whether or not the downloads succeeded. It clears
							// the queue and the running flag, so a later cancel does nothing, and
							// then hides the popup.
							mTrainingListToDownload.clear();
							mDownloadHelper.mIsRunning = false;
							rlDownloadAll.setVisibility(View.GONE);
						}
					});
				}
			},
			mTrainingListToDownload,
			this.getApplicationContext());

			// Execution runs asynchronously. The cancel(true) call in downloadAllCancelAction
			// stops this task.
			mDownloadHelper.execute();
		}
		
	}

	/**
	 * Display copy of a CDTraining row used by every adapter here. All strings start as "", the id
	 * is the row's database key for re-queries, doMarkAsNew drives the "new" badge, and canShare
	 * decides whether the share button shows.
	 */
	public static class TrainingItem {
		
		private String type = "";
		private String title = "";
		private String desc = "";
		private String url = "";
		private String youtube = "";
		private String thumbnail = "";
		private int id;
		public boolean doMarkAsNew = false;
		public boolean canShare = true;

		public TrainingItem(String title, String desc,int id , String url, String thumbnail, String type, String youtube) {
			this.title = title;
			this.desc = desc;
			this.id = id;
			// A non-empty thumbnail name becomes an absolute URL under the static base URL. For
			// example, base B and "t.png" give B/uploads/training/t.png. Null or empty gives "",
			// so no base path is built for it.
			if (thumbnail != null && !thumbnail.isEmpty()) {
				  this.thumbnail = new StringBuilder(String.valueOf(mBaseURL))
				  .append("/uploads/training/")
				  .append(thumbnail)
				  .toString();

			} else {
				this.thumbnail = "";
			}
			this.url = url;
			this.type = type;
			this.youtube = youtube;
		}

		public String getTitle() {
			return title;
		}
		public String getDesc() {
			return desc;
		}
		public int getId() {
			return this.id;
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
		public void setType(String type) {
			this.type = type;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public void setYouTube(String youtube) {
			this.youtube = youtube;
		}
		public String getYouTube() {
			return this.youtube;
		}
		@Override
		public String toString() {
			// Title and description are joined with no separator, so "Intro" and "Basics" give
			// "IntroBasics". A null title is written as "null".
			return new StringBuilder(String.valueOf(title)).append(desc).toString();
		}
	}

	/**
	 * Binds pdf-grid cells. Each getView inflates item_pdf_view if needed, sets the "new" badge,
	 * title and description, starts an async thumbnail load, and tags clear_x with the stored row
	 * for deletion. It also sets up the share button and shows the downloaded look when a cached
	 * file exists.
	 */
	private class PdfArrayAdapter extends ArrayAdapter<TrainingItem> {
		private LayoutInflater inflater;
		private Context context;
		/**
		 * Initialised when the adapter is built, so the activity's database helper is acquired
		 * before the first bind.
		 */
		final RuntimeExceptionDao<CDTraining, Integer> CDtrainingDao = TrainingDetailActivity.this.getHelper().getCDTrainingDao();

		public PdfArrayAdapter(Context context, List<TrainingItem> theList) {

			super(context, R.layout.pdf_item_small_row, R.id.rowTextView,
					theList);
			this.inflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final TrainingItem item = (TrainingItem) this.getItem(position);
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_pdf_view, null);
			}

			ImageView ivNewItem = (ImageView) convertView.findViewById(R.id.ivNewItem);
			if (ivNewItem != null)
			{
				if (item.doMarkAsNew)
					ivNewItem.setVisibility(View.VISIBLE);
				else
					ivNewItem.setVisibility(View.GONE);
			}
			
			TextView tvTitle = (TextView) convertView
					.findViewById(R.id.tvTitle);
			TextView tvDescription = (TextView) convertView
					.findViewById(R.id.tvDescription);
			
			ImageView ivImage= (ImageView) convertView.findViewById(R.id.ivImage);
			

			tvTitle.setText(item.getTitle());
			tvDescription.setText(item.getDesc());
			try {
				// A fresh task loads the thumbnail for each bind. If starting the task throws, the
				// image is hidden instead.
				DownloadImageTask m = new DownloadImageTask(
					this.context, ivImage);
				m.execute(item.getThumbnail());
				
			}catch (Exception e) {
				ivImage.setVisibility(View.INVISIBLE);
			}
			
			
			ImageView clear_x = (ImageView) convertView.findViewById(R.id.clear_x);
			
			CDTraining training = this.CDtrainingDao.queryForId(item.getId());
			// sendToDeleteTrainingFileCommonAPImethod reads this tag to know which file to delete.
			clear_x.setTag(training);
			
			ImageButton button = (ImageButton) convertView.findViewById(R.id.emailCheckBoxButtonSelected);
			ImageButton emailUnSelectedButton = (ImageButton) convertView.findViewById(R.id.emailButton);
			if(emailUnSelectedButton != null)
			{
				
				// The share button follows the item's canShare flag.
				if (emailUnSelectedButton != null && !item.canShare) {
					emailUnSelectedButton.setVisibility(View.INVISIBLE);
				}
				else if(emailUnSelectedButton != null && item.canShare)
				{
					emailUnSelectedButton.setVisibility(View.VISIBLE);
				}
				
				// For two specific app names, a user whose primary group ID is 3 gets no share
				// button, even when canShare is true. The non-short-circuit | evaluates both name
				// checks.
				if ((TrainingDetailActivity.this.getString(R.string.app_name).equalsIgnoreCase("northwind") )|(TrainingDetailActivity.this.getString(R.string.app_name).equalsIgnoreCase("bluepeak") )){
					DataManager dataManager = new DataManager(context);
					User user =dataManager.userAccount();
					if (user.getPrimaryGroupID() == 3 ){
						emailUnSelectedButton.setVisibility(View.INVISIBLE);
					}
				}
				
				
				// A focusable child inside an AdapterView row takes the row's item clicks, so the
				// button is made non-focusable.
				emailUnSelectedButton.setFocusable(false);
				View.OnClickListener mOnClickListener;
				mOnClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Logs the share, then picks one of three paths by configuration. For one
						// app name, the intro template has [content link] and [code] replaced with
						// the link line and the user's foreign key. If use_history is "true", the
						// contact-sharing fragment opens with a [share_url] placeholder. Otherwise
						// a plain HTML intro with the link line is shared.
						CCUsageStatsManager.setContext(getBaseContext());
						CCUsageStatsManager.logUsageActionForItem(CCUsageStatsManager.UsageStatAction.US_ShareTrainingItemAction, item.getId());
						if (TrainingDetailActivity.this.getString(R.string.app_name).equalsIgnoreCase("greenfield")){
							String emailMessage ="";
							// With no stored USER_ID the id is -1. If no user is found, [code] is
							// replaced with an empty string.
							int USER_ID= PreferenceManager.getDefaultSharedPreferences(TrainingDetailActivity.this).getInt("USER_ID",-1);
							RuntimeExceptionDao<User, Integer> mUserDao= OpenHelperManager.getHelper(TrainingDetailActivity.this,DatabaseHelper.class).getUserDao();
							User mUser = mUserDao.queryForId(USER_ID);
							String USER_CODE = "";
							if (mUser != null) {
								USER_CODE = mUser.getForeignKey();
							}

							emailMessage = getString(R.string.training_detail_email_introduction);
							emailMessage = emailMessage.replace("[content link]", emailGetTrainingDetailLink(item)).replace("[code]", USER_CODE);
							CommonAPI.share(TrainingDetailActivity.this,emailMessage, getString(R.string.training_detail_email_subject));
						}
						else if(getString(R.string.use_history).equalsIgnoreCase("true")){

							fragmentShareToContact = new FragmentShareToContact();
							CommonAPI.shareWithOptions(TrainingDetailActivity.this,fragmentShareToContact, 
									getString(R.string.training_detail_email_introduction)+"  [share_url]"
									, 
									getString(R.string.training_detail_email_subject)
									, 
									"",
									String.valueOf( item.getId())
									, 
									"media",
									String.valueOf( item.getUrl())
									, 
									0 
									, 
									""
									, 
									0
									,
									0 );

						} 
						else{
						CommonAPI.share(
								TrainingDetailActivity.this,
								getString(R.string.training_detail_email_introduction) + "<br><br>" + emailGetTrainingDetailLink(item) + "<br>",
								getString(R.string.training_detail_email_subject));
						}

					}
				};
				emailUnSelectedButton.setOnClickListener(mOnClickListener);
			}
			
			
			// Only switches a cell to the downloaded look; the delete handler switches it back.
			boolean trainingItemExists = TrainingDetailActivity.this
					.checkIfTrainingItemHasBeenDownloaded(item);
			if (trainingItemExists) {
				ImageView download = (ImageView) convertView.findViewById(R.id.download);
				clear_x.setVisibility(View.VISIBLE);
				download.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}

	
	/**
	 * Binds rows of the combined phone list. The status icon is picked by type: video green, audio
	 * blue, pdf and any other type red. When mIsPhone is set, the icons are reset to
	 * not-downloaded before the cache check, so a recycled row doesn't keep its previous item's
	 * state.
	 */
	private class TrainingDetailArrayAdapter extends ArrayAdapter<TrainingItem> {
		private LayoutInflater inflater;
		private Context context;
		final RuntimeExceptionDao<CDTraining, Integer> CDtrainingDao = TrainingDetailActivity.this
				.getHelper().getCDTrainingDao();
		
		 public TrainingDetailArrayAdapter(Context context,
		 List<TrainingItem> theList) {
		 super(context, R.layout.training_detail_item_row, R.id.rowTextView,
				 theList);
		 this.inflater = LayoutInflater.from(context);
		 this.context = context;
		 }
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final TrainingItem item = this.getItem(position);
			
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_training_detail_view, null);
			}
			
			ImageView download = (ImageView) convertView
					.findViewById(R.id.download);
			
			ImageView tdStatus = (ImageView) convertView
					.findViewById(R.id.tdStatus);
			
			TextView tdTitle = (TextView) convertView
					.findViewById(R.id.tdTitle);
			tdTitle.setText(item.getTitle());
			if (mIsPhone){
				
				tdTitle.setTextColor(BaseApplication.getAppContext().getResources().getColor(R.color.list_view_text_phn));
				if(item.type.equals("pdf")){ 
					tdStatus.setImageDrawable(getResources().getDrawable(R.drawable.library_red));
				}else if(item.type.equals("video")){ 
					tdStatus.setImageDrawable(getResources().getDrawable(R.drawable.library_green));
				}else if(item.type.equals("audio")){ 
					tdStatus.setImageDrawable(getResources().getDrawable(R.drawable.library_blue));
				}else{ 
					tdStatus.setImageDrawable(getResources().getDrawable(R.drawable.library_red));
				}
			}
			
			ImageView clear_x = (ImageView) convertView.findViewById(R.id.clear_x);
			try {
				// Decodes the item's URL in place on every bind, before sharing can read it.
				item.url = URLDecoder.decode(item.url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			CDTraining training = this.CDtrainingDao.queryForId(item.getId());
			// The row may be missing. Then clear_x keeps whatever tag it had from an earlier bind.
			if (training != null) {
				clear_x.setTag(training);
			}
			
			ImageButton button = (ImageButton) convertView.findViewById(R.id.emailCheckBoxButtonSelected);
			ImageButton emailUnSelectedButton = (ImageButton) convertView.findViewById(R.id.emailButton);			
			if (emailUnSelectedButton != null && !item.canShare) {
				emailUnSelectedButton.setVisibility(View.INVISIBLE);
			}
			else if(emailUnSelectedButton != null && item.canShare)
			{
				emailUnSelectedButton.setVisibility(View.VISIBLE);
			}
			
			// Same rule as in PdfArrayAdapter, applied to the combined list's share button.
			if ((TrainingDetailActivity.this.getString(R.string.app_name).equalsIgnoreCase("northwind") )|(TrainingDetailActivity.this.getString(R.string.app_name).equalsIgnoreCase("bluepeak") )){
				DataManager dataManager = new DataManager(context);
				User user =dataManager.userAccount();
				if (user.getPrimaryGroupID() == 3 ){
					emailUnSelectedButton.setVisibility(View.INVISIBLE);
				}
			}
			
			if (emailUnSelectedButton != null) {
				emailUnSelectedButton.setFocusable(false);
				View.OnClickListener mOnClickListener;
				mOnClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CCUsageStatsManager.setContext(getBaseContext());
						CCUsageStatsManager.logUsageActionForItem(CCUsageStatsManager.UsageStatAction.US_ShareTrainingItemAction, item.getId());
						if (TrainingDetailActivity.this.getString(R.string.app_name).equalsIgnoreCase("greenfield")){
							String emailMessage ="";
							int USER_ID= PreferenceManager.getDefaultSharedPreferences(TrainingDetailActivity.this).getInt("USER_ID",-1);
							RuntimeExceptionDao<User, Integer> mUserDao= OpenHelperManager.getHelper(TrainingDetailActivity.this,DatabaseHelper.class).getUserDao();
							User mUser = mUserDao.queryForId(USER_ID);
							String USER_CODE = "";
							if (mUser != null) {
								USER_CODE = mUser.getForeignKey();
							}

							emailMessage = getString(R.string.training_detail_email_introduction);
							emailMessage = emailMessage.replace("[content link]", emailGetTrainingDetailLink(item)).replace("[code]", USER_CODE);
							CommonAPI.share(TrainingDetailActivity.this, emailMessage, getString(R.string.training_detail_email_subject));
						}
						else if(getString(R.string.use_history).equalsIgnoreCase("true")){


							fragmentShareToContact = new FragmentShareToContact();
							// Unlike the grid adapters, this passes the item's real type and URL
							// to the share fragment.
							CommonAPI.shareWithOptions(TrainingDetailActivity.this, fragmentShareToContact,
									getString(R.string.training_detail_email_introduction) + "  [share_url]"
									,
									getString(R.string.training_detail_email_subject)
									,
									"",
									String.valueOf(item.getId())
									,
									item.getType()
									,
									item.getUrl()
									,
									0
									,
									""
									,
									0
									,
									0 );

						}
						else{
						CommonAPI.share(
								TrainingDetailActivity.this,
								
								getString(R.string.training_detail_email_introduction) + "<br><br>" + emailGetTrainingDetailLink(item) + "<br>",
								getString(R.string.training_detail_email_subject));
						}

					}
				};
				emailUnSelectedButton.setOnClickListener(mOnClickListener);
			}
			
			
			
			// The icons are reset first and then set from the cache check, so each bind shows the
			// current file state.
			if(item != null){
				if (mIsPhone){
					clear_x.setVisibility(View.INVISIBLE);
					download.setVisibility(View.VISIBLE);
				}
				boolean trainingItemExists;
				trainingItemExists = TrainingDetailActivity.this
						.checkIfTrainingItemHasBeenDownloaded(item);
				if (trainingItemExists) {
					clear_x.setVisibility(View.VISIBLE);
					download.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;

		}
	
	
	}
	
	
	/**
	 * Binds audio-grid cells. It follows PdfArrayAdapter but loads no thumbnail, and its share
	 * fragment gets the "media" type with an empty URL.
	 */
	private class AudioArrayAdapter extends ArrayAdapter<TrainingItem> {
		private LayoutInflater inflater;
		private Context context;

		final RuntimeExceptionDao<CDTraining, Integer> CDtrainingDao = TrainingDetailActivity.this
				.getHelper().getCDTrainingDao();

		public AudioArrayAdapter(Context context, List<TrainingItem> theList) {
			super(context, R.layout.audio_item_row, R.id.rowTextView,
					theList);
			this.inflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final TrainingItem item = this.getItem(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_audio_view, null);
			}

			ImageView ivNewItem = (ImageView) convertView.findViewById(R.id.ivNewItem);
			if (ivNewItem != null)
			{
				if (item.doMarkAsNew)
					ivNewItem.setVisibility(View.VISIBLE);
				else
					ivNewItem.setVisibility(View.GONE);
			}
			
			TextView tvTitle = (TextView) convertView
					.findViewById(R.id.tvTitle);
			TextView tvDescription = (TextView) convertView
					.findViewById(R.id.tvDescription);
		
			ImageView view = (ImageView) convertView
					.findViewById(R.id.ivImage);
			

			tvTitle.setText(item.getTitle());
			tvDescription.setText(item.getDesc());

			ImageView clear_x = (ImageView) convertView
					.findViewById(R.id.clear_x);
			
			
			// The stored row is tagged on clear_x so the delete handler can find the file.
			CDTraining training = this.CDtrainingDao.queryForId(item.getId());
			
			clear_x.setTag(training);
			
			ImageButton button = (ImageButton) convertView.findViewById(R.id.emailCheckBoxButtonSelected);
			ImageButton emailUnSelectedButton = (ImageButton) convertView.findViewById(R.id.emailButton);
			if (emailUnSelectedButton != null && !item.canShare) {
				emailUnSelectedButton.setVisibility(View.INVISIBLE);
			}
			else if(emailUnSelectedButton != null && item.canShare)
			{
				emailUnSelectedButton.setVisibility(View.VISIBLE);
			}
			
			if ((TrainingDetailActivity.this.getString(R.string.app_name).equalsIgnoreCase("northwind") )|(TrainingDetailActivity.this.getString(R.string.app_name).equalsIgnoreCase("bluepeak") )){
				DataManager dataManager = new DataManager(context);
				User user =dataManager.userAccount();
				if (user.getPrimaryGroupID() == 3 ){
					emailUnSelectedButton.setVisibility(View.INVISIBLE);
				}
			}
			
			
			if(emailUnSelectedButton != null)
			{
				emailUnSelectedButton.setFocusable(false);
				View.OnClickListener mOnClickListener;
				mOnClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CCUsageStatsManager.setContext(getBaseContext());
						CCUsageStatsManager.logUsageActionForItem(CCUsageStatsManager.UsageStatAction.US_ShareTrainingItemAction, item.getId());
						if (TrainingDetailActivity.this.getString(R.string.app_name).equalsIgnoreCase("greenfield")){
							String emailMessage ="";
							int USER_ID= PreferenceManager.getDefaultSharedPreferences(TrainingDetailActivity.this).getInt("USER_ID",-1);
							RuntimeExceptionDao<User, Integer> mUserDao= OpenHelperManager.getHelper(TrainingDetailActivity.this,DatabaseHelper.class).getUserDao();
							User mUser = mUserDao.queryForId(USER_ID);
							String USER_CODE = "";
							if (mUser != null) {
								USER_CODE = mUser.getForeignKey();
							}

							emailMessage = getString(R.string.training_detail_email_introduction);
							emailMessage = emailMessage.replace("[content link]", emailGetTrainingDetailLink(item)).replace("[code]", USER_CODE);
							CommonAPI.share(TrainingDetailActivity.this, emailMessage, getString(R.string.training_detail_email_subject));
						}
						else if(getString(R.string.use_history).equalsIgnoreCase("true")){


							fragmentShareToContact = new FragmentShareToContact();
							CommonAPI.shareWithOptions(TrainingDetailActivity.this, fragmentShareToContact,
									getString(R.string.training_detail_email_introduction) + "  [share_url]"
									,
									getString(R.string.training_detail_email_subject)
									,
									"",
									String.valueOf(item.getId())
									,
									"media"
									,
									""
									,
									0
									,
									""
									,
									0
									,
									0 );

						}
						else{
							CommonAPI.share(
								TrainingDetailActivity.this,
								getString(R.string.training_detail_email_introduction) + "<br><br>" + emailGetTrainingDetailLink(item) + "<br>",
								getString(R.string.training_detail_email_subject));
						}

					}
				};
				emailUnSelectedButton.setOnClickListener(mOnClickListener);
			}

			boolean trainingItemExists = TrainingDetailActivity.this
					.checkIfTrainingItemHasBeenDownloaded(item);

			if (trainingItemExists) {
				ImageView download = (ImageView) convertView.findViewById(R.id.download);
				clear_x.setVisibility(View.VISIBLE);
				download.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}

	/**
	 * Binds rows of the video list with the same steps as PdfArrayAdapter, including the async
	 * thumbnail load.
	 */
	private class VideoArrayAdapter extends ArrayAdapter<TrainingItem> {

		private LayoutInflater inflater;
		private Context context;
		final RuntimeExceptionDao<CDTraining, Integer> CDtrainingDao = TrainingDetailActivity.this
				.getHelper().getCDTrainingDao();

		public VideoArrayAdapter(Context context, List<TrainingItem> theList) {
			super(context, R.layout.video_item_row, R.id.rowTextView, theList);
			this.inflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final TrainingItem item = (TrainingItem) this.getItem(position);
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_video_view, null);
			}

			ImageView ivNewItem = (ImageView) convertView.findViewById(R.id.ivNewItem);
			if (ivNewItem != null)
			{
				if (item.doMarkAsNew)
					ivNewItem.setVisibility(View.VISIBLE);
				else
					ivNewItem.setVisibility(View.GONE);
			}
			
			TextView tvTitle = (TextView) convertView
					.findViewById(R.id.tvTitle);
			TextView tvDescription = (TextView) convertView
					.findViewById(R.id.tvDescription);
			

			ImageView ivImage = (ImageView) convertView
					.findViewById(R.id.ivImage);
			tvTitle.setText(item.getTitle());
			tvDescription.setText(item.getDesc());
			try {
				DownloadImageTask m = new DownloadImageTask(
					this.context, ivImage);
				m.execute(item.getThumbnail());
				
			}catch (Exception e) {
				ivImage.setVisibility(View.INVISIBLE);
			}
			
			
			ImageView clear_x = (ImageView) convertView
					.findViewById(R.id.clear_x);
			
			// The tag gives the delete handler this row's stored file.
			CDTraining training = this.CDtrainingDao.queryForId(item.getId());
			clear_x.setTag(training);			
			
			ImageButton button = (ImageButton) convertView.findViewById(R.id.emailCheckBoxButtonSelected);
			ImageButton emailUnSelectedButton = (ImageButton) convertView.findViewById(R.id.emailButton);
			if (emailUnSelectedButton != null && !item.canShare) {
				emailUnSelectedButton.setVisibility(View.INVISIBLE);
			}
			else if(emailUnSelectedButton != null && item.canShare)
			{
				emailUnSelectedButton.setVisibility(View.VISIBLE);
			}
			
			if ((TrainingDetailActivity.this.getString(R.string.app_name).equalsIgnoreCase("northwind") )|(TrainingDetailActivity.this.getString(R.string.app_name).equalsIgnoreCase("bluepeak") )){
				DataManager dataManager = new DataManager(context);
				User user =dataManager.userAccount();
				if (user.getPrimaryGroupID() == 3 ){
					emailUnSelectedButton.setVisibility(View.INVISIBLE);
				}
			}
			
			if(emailUnSelectedButton != null)
			{
				emailUnSelectedButton.setFocusable(false);
				View.OnClickListener mOnClickListener;
				mOnClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CCUsageStatsManager.setContext(getBaseContext());
						CCUsageStatsManager.logUsageActionForItem(CCUsageStatsManager.UsageStatAction.US_ShareTrainingItemAction, item.getId());
						if (TrainingDetailActivity.this.getString(R.string.app_name).equalsIgnoreCase("greenfield")){
							String emailMessage ="";
							int USER_ID= PreferenceManager.getDefaultSharedPreferences(TrainingDetailActivity.this).getInt("USER_ID",-1);
							RuntimeExceptionDao<User, Integer> mUserDao= OpenHelperManager.getHelper(TrainingDetailActivity.this,DatabaseHelper.class).getUserDao();
							User mUser = mUserDao.queryForId(USER_ID);
							String USER_CODE = "";
							if (mUser != null) {
								USER_CODE = mUser.getForeignKey();
							}

							emailMessage = getString(R.string.training_detail_email_introduction);
							emailMessage = emailMessage.replace("[content link]", emailGetTrainingDetailLink(item)).replace("[code]", USER_CODE);
							CommonAPI.share(TrainingDetailActivity.this, emailMessage, getString(R.string.training_detail_email_subject));
						}
						else if(getString(R.string.use_history).equalsIgnoreCase("true")){


							fragmentShareToContact = new FragmentShareToContact();
							CommonAPI.shareWithOptions(TrainingDetailActivity.this, fragmentShareToContact,
									getString(R.string.training_detail_email_introduction) + "  [share_url]"
									,
									getString(R.string.training_detail_email_subject)
									,
									"",
									String.valueOf(item.getId())
									,
									"media"
									,
									""
									,
									0
									,
									""
									,
									0
									,
									0 );

						}
						else{
						CommonAPI.share(
								TrainingDetailActivity.this,
								getString(R.string.training_detail_email_introduction) + "<br><br>" + emailGetTrainingDetailLink(item) + "<br>",
								getString(R.string.training_detail_email_subject));
						}

					}
				};
				emailUnSelectedButton.setOnClickListener(mOnClickListener);
			}
			
			
			if(item != null){
				boolean trainingItemExists;
				trainingItemExists = TrainingDetailActivity.this
						.checkIfTrainingItemHasBeenDownloaded(item);
				if (trainingItemExists) {
					ImageView download = (ImageView) convertView
							.findViewById(R.id.download);
					clear_x.setVisibility(View.VISIBLE);
					download.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}
	}

	/**
	 * Binds rows of the three list-mode ListViews using a ViewHolder. Lookups and the share
	 * listener are set up once per inflated row. The listener reads its item from the button's
	 * tag, which every bind updates, so a recycled row always shares the item it now shows.
	 */
	public class ActivityListAdapter extends ArrayAdapter<TrainingItem> {
		Context context;

		public ActivityListAdapter(Context context, int resourceId,
				List<TrainingItem> items) {
			super(context, resourceId, items);
			this.context = context;
		}

		/* private view holder class */
		private class ViewHolder {
			ImageView downloadImage;
			TextView rowItemTV;
			RelativeLayout listRow;
			ImageButton emailSelectedButton;
			ImageButton emailUnSelectedButton;
			ImageView clear_x;
		}
		final RuntimeExceptionDao<CDTraining, Integer> CDtrainingDao = TrainingDetailActivity.this
				.getHelper().getCDTrainingDao();

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			
			TrainingItem trainingItem = getItem(position);

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.activity_training_details_listview_row, null);

				holder = new ViewHolder();

				holder.rowItemTV = (TextView) convertView
						.findViewById(R.id.rowItemTV);
				holder.downloadImage = (ImageView) convertView
						.findViewById(R.id.download);
				holder.clear_x = (ImageView) convertView.findViewById(R.id.clear_x);
				holder.listRow = (RelativeLayout) convertView
						.findViewById(R.id.listRow);
				holder.emailSelectedButton = (ImageButton) convertView.findViewById(R.id.emailCheckBoxButtonSelected);
				holder.emailUnSelectedButton = (ImageButton) convertView.findViewById(R.id.emailButton);
				
				// The share button's visibility is decided only when a row is first inflated; a
				// recycled row keeps the value set then.
				if (holder.emailUnSelectedButton != null && !trainingItem.canShare) {
					holder.emailUnSelectedButton.setVisibility(View.INVISIBLE);
				}
				else if(holder.emailUnSelectedButton != null && trainingItem.canShare)
				{
					holder.emailUnSelectedButton.setVisibility(View.VISIBLE);
				}
				
				if ((TrainingDetailActivity.this.getString(R.string.app_name).equalsIgnoreCase("northwind") )|(TrainingDetailActivity.this.getString(R.string.app_name).equalsIgnoreCase("bluepeak") )){
					DataManager dataManager = new DataManager(context);
					User user =dataManager.userAccount();
					if (user.getPrimaryGroupID() == 3 ){
						holder.emailUnSelectedButton.setVisibility(View.INVISIBLE);
					}
				}
				
				
				if(holder.emailSelectedButton != null)
				{
					View.OnClickListener mOnClickListener = new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
						CCUsageStatsManager.setContext(getBaseContext());
						// The item is read from the tag and not from the enclosing bind, because
						// this listener outlives the item it was created with.
						TrainingItem trainingItem = (TrainingItem) v.getTag();
						CCUsageStatsManager.logUsageActionForItem(CCUsageStatsManager.UsageStatAction.US_ShareTrainingItemAction, trainingItem.getId());
							if (TrainingDetailActivity.this.getString(R.string.app_name).equalsIgnoreCase("greenfield")){
								String emailMessage ="";
								int USER_ID= PreferenceManager.getDefaultSharedPreferences(TrainingDetailActivity.this).getInt("USER_ID",-1);
								RuntimeExceptionDao<User, Integer> mUserDao= OpenHelperManager.getHelper(TrainingDetailActivity.this,DatabaseHelper.class).getUserDao();
								User mUser = mUserDao.queryForId(USER_ID);
								String USER_CODE = "";
								if (mUser != null) {
									USER_CODE = mUser.getForeignKey();
								}

								emailMessage = getString(R.string.training_detail_email_introduction);
								emailMessage = emailMessage.replace("[content link]", emailGetTrainingDetailLink(trainingItem)).replace("[code]", USER_CODE);
								CommonAPI.share(TrainingDetailActivity.this, emailMessage, getString(R.string.training_detail_email_subject));
							}
							else if(getString(R.string.use_history).equalsIgnoreCase("true")){


								// Passes the tagged item's type and URL to the share fragment,
								// like the combined phone list.
								fragmentShareToContact = new FragmentShareToContact();
								CommonAPI.shareWithOptions(TrainingDetailActivity.this, fragmentShareToContact,
										getString(R.string.training_detail_email_introduction) + "  [share_url]"
										,
										getString(R.string.training_detail_email_subject)
										,
										"",
										String.valueOf(trainingItem.getId())
										,
										trainingItem.getType()
										,
										trainingItem.getUrl()
										,
										0
										,
										""
										,
										0
										,
										0 );

							}
							else{
							CommonAPI.share(
									TrainingDetailActivity.this,
									getString(R.string.training_detail_email_introduction) + "<br><br>" + emailGetTrainingDetailLink(trainingItem) + "<br>",
									getString(R.string.training_detail_email_subject));
							}
							
						}
					};
					
					holder.emailUnSelectedButton.setOnClickListener(mOnClickListener);

				}//if
				
				// Storing the holder on the row lets the else branch reuse it when the view is
				// recycled.
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.rowItemTV.setText(trainingItem.title);
			// Retagged on every bind so the shared listener always acts on this position's item.
			if (holder.emailUnSelectedButton != null)
				holder.emailUnSelectedButton.setTag(trainingItem);
			
			/*
			 * The download button for each list item shows different images
			 * depending if the file exists or not
			 */
			
			CDTraining training = CDtrainingDao.queryForId(trainingItem.getId());
			try {
				// The stored file path is decoded on the fetched object before that object is
				// tagged on clear_x for deletion.
				training.setFile(URLDecoder.decode(training.getFile(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			holder.clear_x.setTag(training);

			// Like the other adapters, this only switches to the downloaded look; it never resets
			// a recycled row here.
			boolean trainingItemExists = TrainingDetailActivity.this.checkIfTrainingItemHasBeenDownloaded(trainingItem);
			if (trainingItemExists) {
				holder.downloadImage.setVisibility(View.INVISIBLE);
				holder.clear_x.setVisibility(View.VISIBLE);
			}

			return convertView;
		}
	}
	
}
