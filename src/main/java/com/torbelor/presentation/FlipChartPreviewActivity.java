/*
 * Shows a preview thumbnail for one flip chart presentation and drives its download through
 * UpdateCheckService. The presentation is picked by the category and presentation IDs in the
 * starting intent. The preview button and the download-all dialog each build a one-item queue in
 * prepDownloadAll. That queue is fed through downloadNextPresentationZipFile, which on its first
 * run also queues missing slide videos and PDFs. Completion arrives as broadcasts that are
 * registered in onResume and unregistered in onPause: a finished zip advances the queue or opens
 * MainActivity, and a finished refresh reloads the categories and redraws the preview. Two Boolean
 * flags let setContentViewOnce restart the activity after a presentation has been shown.
 */
package com.torbelor.presentation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.torbelor.model.CDTraining;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.FCCategory;
import com.torbelor.model.FCPresentation;
import com.torbelor.model.Slide;
import com.torbelor.webservice.DownloadImageTask;
import com.torbelor.webservice.MyDownloadManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

// notes
// When the preview button is tapped, the flipchart preview is removed first (with its download button) and the loading screen displayed.
// The desired presentation is then handed to UpdateCheckService for download.
//
// onResume() sets up the receiver for both the flipchart download (triggered after the preview button is tapped) and for the
// refresh flip chart action. After the download the presentation activity is started; after a refresh the preview pane is updated.

public class FlipChartPreviewActivity extends BaseActivity {

    private final String LOG_TAG = "FlipChartPreviewActivity";
    private DatabaseHelper mDbHelper = null;
    /**
     * Holds every category from the database, loaded in onCreate and reloaded after a refresh;
     * getSelectedFlipChart searches it.
     */
    private List<FCCategory> mCategories;
    private ImageView mThumbnailImageView;
    /**
     * IDs of the selected category and presentation, read from the starting intent and passed on
     * to the service and to MainActivity.
     */
    private Integer myCategoryID = null;
    private Integer myPresentationID = null;
    private ImageButton mViewPresentationButton;
    /**
     * Set once MainActivity has been launched; together with mPresentationPreviewSet it picks the
     * branch taken in setContentViewOnce.
     */
    private Boolean mPresentationLoadedOnce = false;
    /**
     * True while the preview layout is on screen; cleared when the preview button swaps in the
     * loading layout.
     */
    private Boolean mPresentationPreviewSet = false;
    /**
     * Last presentation found by getSelectedFlipChart; it is kept between calls and is the item
     * queued for download.
     */
    private FCPresentation mPresentation = null;
    /**
     * Kept so setContentViewOnce can relaunch this activity with the same extras.
     */
    private Intent mStarterIntent;
    /**
     * Download queue built by prepDownloadAll; it is set to null when a download-all run finishes,
     * and the zip receiver then launches the presentation on the next broadcast.
     */
    private ArrayList<FCPresentation> mPresentationsToDownload;
    /**
     * Position in the queue; downloadNextPresentationZipFile reads it and then increments it on
     * every call, so a value at or past the queue size means the queue is done.
     */
    private Integer mDownloadIndex;
    private ProgressDialog mDownloadProgressDialog;
    /**
     * Download mode: the preview button uses this default value, which ends by launching the
     * presentation; the dialog sets one of two other values, which end with the progress dialog
     * hidden.
     */
    private String mDownloadAllOption = "flipcharts_and_media_default";
    /**
     * Set by the first call to downloadNextPresentationZipFile and never cleared in this class, so
     * slide media is queued at most once per activity instance.
     */
    private Boolean mDownloadAllCompleted = false;
    private List<Slide> mSlidesInDeck;
    private RuntimeExceptionDao<Slide, Integer> mSlideDao;

    // Listen for this to occur after the download option is selected when trying to see a preview.
    // Downloads the next pending presentation, or launches the presentation when none are left.
    private BroadcastReceiver mFlipChartZipDownloadCompleteBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent i) {
            // A non-empty queue means a run is in progress, so the queue decides the next step;
            // otherwise the presentation is opened directly.
            if(mPresentationsToDownload != null && mPresentationsToDownload.size() > 0)
            {
                downloadNextPresentationZipFile();
            }
            else
            {
                launchPresentationActivity();
            }
        }
    };


    private BroadcastReceiver mFlipChartRefreshCompleteBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent i) {

            // Categories are re-read from the database before redrawing, so the preview shows
            // whatever the refresh stored.
            mCategories = getHelper().getCategoryDao().queryForAll();
            updatePreviewPaneForSelectedFlipChart();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls below, because the first pass through
        // setContentViewOnce (both flags false) is what inflates the preview layout.
        setContentViewOnce();

        mStarterIntent = getIntent();
        Bundle myBundle = mStarterIntent.getExtras();
        // Bundle.getInt returns 0 for a missing key, so both IDs are 0 when the intent lacks these
        // extras.
        myCategoryID = myBundle.getInt("current_category");
        myPresentationID = myBundle.getInt("current_presentation");

        mCategories = getHelper().getCategoryDao().queryForAll();
        mViewPresentationButton = (ImageButton) findViewById(R.id.viewPresentationBtn);
        mThumbnailImageView = (ImageView) findViewById(R.id.thumbnailImageView);


        if (mViewPresentationButton != null) {
            mViewPresentationButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The default mode makes the download flow open MainActivity when it finishes,
                    // with no progress dialog.
                    mDownloadAllOption = "flipcharts_and_media_default";
                    prepDownloadAll();
                    // Presetting the index to the queue size (1) marks the queue as handled. When
                    // the zip-complete broadcast arrives, downloadNextPresentationZipFile goes
                    // straight to launching, because the service is started directly below.
                    mDownloadIndex = mPresentationsToDownload.size();

                    Intent msgIntent = new Intent(FlipChartPreviewActivity.this, UpdateCheckService.class);
                    msgIntent.putExtra("PARAM_INT_PRESENTATION_ID_TO_DOWNLOAD", myPresentationID);
                    msgIntent.putExtra("current_category", myCategoryID);
                    msgIntent.putExtra("current_presentation", myPresentationID);
                    startService(msgIntent);

                    // The loading layout replaces the preview; clearing the flag lets
                    // setContentViewOnce bring the preview back if a phone resumes this activity
                    // before the launch.
                    setContentView(R.layout.activity_flip_chart_loading);
                    mPresentationPreviewSet = false;
                }
            });
        }

        updatePreviewPaneForSelectedFlipChart();
        hideHelpButton();

		ImageButton refreshButton = (ImageButton) findViewById(R.id.ibRefresh);
		refreshButton.setVisibility(View.VISIBLE);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshAction();	
			}
		});
        ImageButton downloadAllButton = (ImageButton) findViewById(R.id.ibDownloadAll);
        downloadAllButton.setVisibility(View.VISIBLE);
        downloadAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                downloadAllAction();
            }
        });

    }

    /**
     * Picks the layout from the two flags. If the preview is shown and nothing has been launched,
     * the screen is left alone. If a presentation was launched and no preview is shown, the
     * activity restarts from the original intent and this instance finishes. Any other
     * combination, including the start state where both flags are false, inflates the preview
     * layout and resets the flags.
     */
    public void setContentViewOnce()
    {
        if(mPresentationLoadedOnce == false && mPresentationPreviewSet == true)
        {
            // preview is already shown
        }
        else if(mPresentationLoadedOnce == true && mPresentationPreviewSet == false)
        {
            // The fresh instance starts with both flags at their initial values, so its onCreate
            // shows the preview again.
            startActivity(mStarterIntent);
            finish();
        }
        else
        {
            mPresentationPreviewSet = true;
            mPresentationLoadedOnce = false;
            setContentView(R.layout.activity_flip_chart_preview);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Receivers live only between onResume and onPause, so broadcasts sent while the activity
        // is paused are not received here.
        IntentFilter f = new IntentFilter("com.torbelor.presentation.action.FLIP_CHARTZIP_DOWNLOAD_COMPLETE");
        registerReceiver(mFlipChartZipDownloadCompleteBroadcastReceiver, f);

        IntentFilter f1 = new IntentFilter("com.torbelor.presentation.action.FLIP_CHART_REFRESH_COMPLETE");
        registerReceiver(mFlipChartRefreshCompleteBroadcastReceiver, f1);

        // The layout is re-checked on resume only when mIsPhone is true, which is what restarts
        // the activity after returning from MainActivity.
        if(mIsPhone)
        {
            setContentViewOnce();
        }

        // Keep the screen on
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mFlipChartZipDownloadCompleteBroadcastReceiver);
        unregisterReceiver(mFlipChartRefreshCompleteBroadcastReceiver);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onPause();
    }

    /**
     * Marks the presentation as loaded before starting MainActivity with the same IDs, so the next
     * resume on a phone rebuilds this activity.
     */
    private void launchPresentationActivity()
    {
        mPresentationLoadedOnce = true;
        Intent intent = new Intent(FlipChartPreviewActivity.this, MainActivity.class);
        intent.putExtra("PRESENTATION_ID_TO_DOWNLOAD", myPresentationID);
        intent.putExtra("current_category", myCategoryID);
        intent.putExtra("current_presentation", myPresentationID);

        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is released only if getHelper obtained it, keeping OpenHelperManager's get
        // and release calls paired.
        if (mDbHelper != null) {
            OpenHelperManager.releaseHelper();
            mDbHelper = null;
        }
    }

    /**
     * Obtains the ORMLite helper lazily on first use; onDestroy releases it.
     */
    private DatabaseHelper getHelper() {
        if (mDbHelper == null) {
            mDbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return mDbHelper;

    }

    /**
     * Scans mCategories for the category whose ID equals myCategoryID, then scans its
     * presentations for myPresentationID, stopping at the first match of each; a match is stored
     * in mPresentation.
     */
    private FCPresentation getSelectedFlipChart()
    {
        FCCategory category = new FCCategory();
        category.getPresentations();

        for (FCCategory tcategory : mCategories) {
            if(tcategory.getCategoryID().intValue() == myCategoryID.intValue())
            {
                ForeignCollection<FCPresentation> presentations = tcategory.getPresentations();

                for (FCPresentation tpresentation : presentations) {
                    if(tpresentation.getPresentationID().intValue() == myPresentationID.intValue())
                    {
                        mPresentation = tpresentation;
                        break;
                    }
                }
                // Ends the category scan after the first category with the wanted ID, whether or
                // not the presentation was found in it.
                break;
            }
        }

        // Because mPresentation can still hold an earlier match, its ID is checked again, and a
        // stored entry for another presentation yields null.
        return (mPresentation.getPresentationID().intValue() == myPresentationID.intValue() ? mPresentation: null);
    }

    private void updatePreviewPaneForSelectedFlipChart()
    {
        FCPresentation presentation = getSelectedFlipChart();

        // A spinner shows as a placeholder until DownloadImageTask replaces it with the fetched
        // thumbnail.
        mThumbnailImageView.setImageResource(R.drawable.spinner_black);

        if(presentation.getThumbnail().isEmpty() == false)
        {
            // The URL joins the base_url string, the uploads path and the stored name, e.g.
            // base_url + "/uploads/presentation/" + "chart.png".
            String thumbnailUrl = getResources().getString(R.string.base_url) + "/uploads/presentation/" + presentation.getThumbnail();
            Log.i("Rowan", "presentation thumbnail 24: " + thumbnailUrl);
            new DownloadImageTask(FlipChartPreviewActivity.this, mThumbnailImageView).execute(thumbnailUrl);
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
	
	/**
	 * Asks the service to update this flip chart only; the refresh receiver redraws the preview
	 * when FLIP_CHART_REFRESH_COMPLETE arrives.
	 */
	private void refreshAction()
	{
        Intent intent = new Intent(FlipChartPreviewActivity.this, UpdateCheckService.class);
        intent.putExtra("PARAM_BOOL_UPDATE_FLIP_CHART_ONLY", true);
        intent.putExtra("current_category", myCategoryID);
        intent.putExtra("current_presentation", myPresentationID);
        startService(intent);
    }
	
	/**
	 * Lets the user choose between flip charts only and flip charts with slide media; either
	 * choice sets mDownloadAllOption and calls beginDownloadAll.
	 */
	private void downloadAllAction()
	{
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.flipchart_download_all_option_title)
                .setMessage(R.string.flipchart_download_all_option_description)
                .setNegativeButton(R.string.flipchart_download_all_option_flip_charts_only,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                mDownloadAllOption = "flipcharts_only";
                                beginDownloadAll();
                            }
                        }
                ).setPositiveButton(R.string.flipchart_download_all_option_all,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mDownloadAllOption = "flipcharts_and_media";
                        beginDownloadAll();
                    }
                }
        );

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}

    /**
     * Builds a one-item queue holding the current presentation, looking it up first if
     * mPresentation is still null.
     */
    private void prepDownloadAll()
    {
        mPresentationsToDownload = new ArrayList<FCPresentation>();
        if(mPresentation == null) {
            getSelectedFlipChart();
        }

        mPresentationsToDownload.add(mPresentation);
    }

    /**
     * Starts a run tracked by a dialog. The progress maximum is the queue size (1) and the index
     * starts at 0. The first call starts the first download, and later steps follow each
     * zip-complete broadcast.
     */
    private void beginDownloadAll()
    {
        prepDownloadAll();

        mDownloadProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);

        mDownloadProgressDialog.setTitle(this.getResources().getString(R.string.presentation_download_in_progress));
        mDownloadProgressDialog.setMax(mPresentationsToDownload.size());
        mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDownloadProgressDialog.show();
        mDownloadIndex = 0;
        downloadNextPresentationZipFile();
    }

    /**
     * Each call is one step. On the very first call it queues missing slide media if the mode
     * includes media. It then either finishes the run, when the index has passed the queue, or
     * starts the zip download for the item at the index. Example for download all: index 0 starts
     * the zip and the index becomes 1, so the next broadcast reaches the finishing branch.
     */
    private void downloadNextPresentationZipFile()
    {
        if(mDownloadAllCompleted == false)
        {
            mDownloadAllCompleted = true;

            if(mDownloadAllOption == "flipcharts_and_media" || mDownloadAllOption == "flipcharts_and_media_default"  )
            {
                mSlideDao = getHelper().getSlideDao();
                QueryBuilder<Slide, Integer> queryBuilder = mSlideDao.queryBuilder();
                try {
                    // Fetches only the slides whose presentation_id column equals the current
                    // presentation's ID.
                    queryBuilder.where().eq("presentation_id", mPresentation.getPresentationID());
                    mSlidesInDeck = queryBuilder.query();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if(mSlidesInDeck.size() > 0)
                {
                    for (Slide slide : mSlidesInDeck) {

                        String tVideoFilename = slide.getVideoFilename();
                        String tPdfFilename = slide.getPdfFilename();

                        CDTraining attachment = new CDTraining();
                        MyDownloadManager mManny = new MyDownloadManager(FlipChartPreviewActivity.this, attachment);

                        // A file name is used only when it is longer than 8 characters, so a name
                        // such as "clip.mp4" (8 characters) is skipped.
                        if (tVideoFilename != null && tVideoFilename.length() > 8) {

                            // One CDTraining object is refilled for the video and then for the
                            // PDF, and a new MyDownloadManager is created from it after each
                            // refill.
                            attachment.setName(this.getResources().getString(R.string.presentation_video_attachment));
                            attachment.setType("mp4");
                            attachment.setFile(this.getResources().getString(R.string.base_url) + "/uploads/videoFiles/" + tVideoFilename);

                            try {
                                // URLDecoder turns escapes in the full URL back into characters,
                                // e.g. %20 and + both become a space.
                                attachment.setFile(URLDecoder.decode(attachment.getFile(), "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            mManny = new MyDownloadManager(FlipChartPreviewActivity.this, attachment);

                            // The file is fetched only when no cached copy exists, so repeated
                            // runs do not download it again.
                            if (mManny.doesCachedFileExist() == false)
                                mManny.processFileQuietly();

                        }

                        if (tPdfFilename != null && tPdfFilename.length() > 8) {

                            attachment.setName(this.getResources().getString(R.string.presentation_pdf_attachment));
                            attachment.setType("pdf");
                            attachment.setFile(this.getResources().getString(R.string.base_url) + "/uploads/pdfFiles/" + tPdfFilename);

                            try {
                                attachment.setFile(URLDecoder.decode(attachment.getFile(), "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            mManny = new MyDownloadManager(FlipChartPreviewActivity.this, attachment);

                            if (mManny.doesCachedFileExist() == false)
                                mManny.processFileQuietly();

                        }
                    }
                }

            }
        }

        // In the default mode this branch is reached on the broadcast that follows the preview
        // button, because the index was preset to the queue size.
        if(mDownloadIndex >= mPresentationsToDownload.size() )
        {
            if(mDownloadAllOption == "flipcharts_and_media_default")
            {
                launchPresentationActivity();
            }
            else
            {
                // A download-all run ends by hiding the progress dialog and dropping the queue;
                // with the queue null, the next zip-complete broadcast goes to
                // launchPresentationActivity.
                mDownloadProgressDialog.hide();
                mPresentationsToDownload.clear();
                mPresentationsToDownload = null;
            }
        }
        else
        {
            FCPresentation presentation = mPresentationsToDownload.get(mDownloadIndex);
            // Progress counts items already handled, so the first item reports 0 out of 1.
            mDownloadProgressDialog.setProgress(mDownloadIndex);

            Intent msgIntent = new Intent(this, UpdateCheckService.class);
            msgIntent.putExtra("PARAM_INT_PRESENTATION_ID_TO_DOWNLOAD", presentation.getPresentationID());
            startService(msgIntent);

            if(presentation.getThumbnail().isEmpty() == false)
            {
                String thumbnailUrl = getResources().getString(R.string.base_url) + "/uploads/presentation/" + presentation.getThumbnail();
                // The thumbnail is fetched with a null image view, so nothing on screen is updated
                // with it.
                new DownloadImageTask(FlipChartPreviewActivity.this, null).execute(thumbnailUrl);
            }
        }

        // Runs on every call, including the finishing one, so the index can move past the queue
        // size.
        mDownloadIndex ++;
    }
}
