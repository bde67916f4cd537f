/*
 * Shows the training overview screen: a name-sorted list of training categories for one library,
 * read from the local database through DataManager, and on tablets a panel of featured items with
 * one document slot, two video slots and three audio slots. Tapping a category opens
 * TrainingDetailActivity with the category and library ids. Tapping a featured tile opens or
 * downloads its file through MyDownloadManager, logs a usage stat and marks the item seen. A
 * refresh starts UpdateCheckService and spins the refresh button until a broadcast, received only
 * between onResume and onPause, rebuilds the list. A download-all flow queues uncached files into
 * a DownloadHelper with a progress panel, and share actions build HTML email bodies from
 * TrainingItem links.
 */
package com.torbelor.presentation;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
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
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.torbelor.model.Libraries;
import com.torbelor.model.Training;
import com.torbelor.model.User;
import com.torbelor.utils.CommonAPI;
import com.torbelor.webservice.DownloadHelper;
import com.torbelor.webservice.DownloadImageTask;
import com.torbelor.webservice.MyDownloadManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TrainingMainActivity extends BaseActivity {

    /**
     * Built from the runtime class, so a subclass would log under its own simple name.
     */
    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Counters of featured tiles already filled for each kind. They pick the next free slot and
     * cap the count at one document or image, two videos and three audio items. They return to
     * zero only in the refresh receiver, just before the panel is filled again.
     */
    private int numPdf = 0;
    private int numVid = 0;
    private int numAud = 0;

    private ListView listView;
    /**
     * Wraps categoryList by reference. It is replaced with a new adapter, not notified, whenever
     * getCategoriesAndFeaturedItems assigns a fresh list object.
     */
    private ArrayAdapter<Category> listAdapter;

    /**
     * Rebuilt from scratch by each getCategoriesAndFeaturedItems call and sorted by name. The item
     * click handler indexes it with the tapped row position, so it must match the adapter's
     * contents.
     */
    ArrayList<Category> categoryList;

    /**
     * Holds whichever dialog was shown last, either the offline reminder or the download-all
     * warning, so onPause can dismiss it.
     */
    AlertDialog alertDialog;

    /**
     * Static so the static nested adapter classes can read it without an activity reference. Null
     * means no row is highlighted. Its value outlives this activity instance and applies to the
     * next one created.
     */
    static Integer selected_position = null;

    boolean testme;

    private TextView tvProgressIndicatorFile;
    private TextView tvProgressIndicatorFileSize;
    private ImageButton ibCancelDownload;

    private RelativeLayout rlDownloadAll;

    /**
     * Every CDTraining row loaded by downloadAllAction, across all libraries.
     */
    private List<CDTraining> mTrainingList;
    /**
     * Decoded file paths with no cached copy yet, handed to DownloadHelper as its work queue and
     * cleared when the helper finishes.
     */
    private ArrayList<String> mTrainingListToDownload;
    /**
     * The download-all task. This activity reads and writes its mIsRunning, mCurrentFile and
     * mNumLeftToDownload fields directly to cancel the task and to show progress.
     */
    private DownloadHelper mDownloadHelper;

    /**
     * Null until getHelper first acquires it, and set back to null when onDestroy releases it.
     */
    private DatabaseHelper dbHelper;

    /**
     * Non-null exactly while the refresh button is spinning. toggleRefresh uses it to stop the
     * previous spin before starting or ending one.
     */
    private Animation rotateAnim;

    /**
     * Library whose categories and featured items are shown. It stays 0 when the intent carries no
     * libraryID; in that case the title is left unchanged and DataManager is queried with 0.
     */
    private Integer libraryID = 0;

    /**
     * Set by the share listener when history sharing is on. onBackPressed closes it in steps
     * before the activity itself goes back.
     */
    public FragmentShareToContact fragmentShareToContact;

    /**
     * Releases the ORMLite helper only if getHelper acquired it, so each acquire is matched by
     * exactly one release. Clearing the field lets a later getHelper acquire again instead of
     * using a released helper.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dbHelper != null) {
            OpenHelperManager.releaseHelper();
            dbHelper = null;
        }
    }

    /**
     * Acquires the helper from OpenHelperManager on first use and returns the cached one on later
     * calls. Each acquire here is balanced by releaseHelper in onDestroy.
     */
    private DatabaseHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return dbHelper;
    }

    /**
     * Registers the refresh-complete receiver each time the screen becomes visible, paired with
     * the unregister call in onPause. It also keeps the screen on and logs a page view. If
     * BaseApplication reports that a training refresh is still running, for example one started by
     * an earlier instance of this screen, the spinner is restarted. The button then stays disabled
     * until the completion broadcast arrives.
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter f = new IntentFilter("com.torbelor.presentation.action.FULL_LIBRARY_REFRESH_COMPLETE");
        registerReceiver(mLibraryRefreshCompleteBroadcastReceiver, f);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The stats manager is used statically, so its context is set before every log call.
        CCUsageStatsManager.setContext(getBaseContext());
        CCUsageStatsManager.logUsagePageView(CCUsageStatsManager.UsageStatPageKey.US_TrainingOverviewPage);

        BaseApplication base = BaseApplication.getBaseApplication();
        if(base.isRefreshingTraining()) {
            this.toggleRefresh(true);
        }
    }

    /**
     * Dismissing the dialog here stops its window from outliving the paused activity. The
     * unregister call must pair with the registration in onResume, because Android throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        unregisterReceiver(mLibraryRefreshCompleteBroadcastReceiver);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

	/**
	 * Runs when the full library refresh completes. It stops the spinner, resets the tile counters
	 * so featured tiles are filled again from the first slot, and reloads categories and featured
	 * items. A new adapter of the phone or tablet type is then built, because categoryList is now
	 * a different list object from the one the old adapter wraps.
	 */
	private BroadcastReceiver mLibraryRefreshCompleteBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent i) {
        	TrainingMainActivity.this.toggleRefresh(false);
            // Without this reset the counters would still sit at their caps from the previous fill
            // (for example numPdf at 1), and no featured tile would be updated.
            numPdf = numVid = numAud = 0;
            getCategoriesAndFeaturedItems();
			if (mIsPhone) {
				 Log.i("morgan", "phone so set it that way");
				 listAdapter = new CategoryPhoneArrayAdapter(TrainingMainActivity.this, categoryList);
			} else {
				 Log.i("morgan", "tablet so set it that way");
				 listAdapter = new CategoryArrayAdapter(TrainingMainActivity.this, categoryList);
			}
		    listView.setAdapter(listAdapter);
		}
	};

	/**
	 * The order of steps matters. The layout is set before findViews and every view lookup. Intent
	 * extras are read before categories load, so libraryID selects the right library. The adapter
	 * is built only after categoryList exists. Dialogs and button wiring come last.
	 */
	@Override
    public void onCreate(Bundle inState) {

        super.onCreate(inState);

        // For one build, matched case-insensitively by its app_name string, UpdateActivity is
        // launched once the stored timestamp is older than seven days. AlarmManager.INTERVAL_DAY *
        // 7 is 604,800,000 ms. A missing timestamp is read as 0.
        if (getString(R.string.app_name).equalsIgnoreCase("WealthGenerators")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            Calendar calendar = Calendar.getInstance();
            long currentTime = calendar.getTimeInMillis();
            boolean timeToUpdate = CommonAPI.isPastDue(prefs.getLong("com.torbelor.app.datetime.TRAINING_UPDATE", 0), currentTime, AlarmManager.INTERVAL_DAY * 7);
            if(timeToUpdate) {
                Intent myintent = new Intent(this, UpdateActivity.class);
                myintent.putExtra("activityToGoTo", "training");
                // FLAG_ACTIVITY_NO_HISTORY keeps UpdateActivity off the back stack once it has
                // moved on.
                myintent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(myintent);
                // The timestamp is stored right after the launch, so the next seven-day window
                // starts now whatever happens in UpdateActivity. apply() writes it asynchronously.
                prefs.edit().putLong("com.torbelor.app.datetime.TRAINING_UPDATE", currentTime).apply();
            }
        }

        this.setContentView(R.layout.activity_training);

        findViews();

        // libraryID arrives as a string extra. A blank or absent value keeps 0, and non-numeric
        // text makes parseInt throw NumberFormatException.
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null) {
            String libraryIDString = bundle.getString("libraryID");
            if(libraryIDString != null && libraryIDString.length() > 0) {
                libraryID = Integer.parseInt(libraryIDString);
            }
            // A true "refresh" extra starts a library refresh at once, before the list is built.
            if(bundle.getBoolean("refresh")) {
                refreshAction();
            }
        } else {
            Log.d(LOG_TAG, "inState was null");
        }

        ImageButton btnback = (ImageButton) this.findViewById(R.id.BackButton);
        if (btnback != null) {
            btnback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent myintent;
                    // When the use_custom_home resource is "true", the back button starts
                    // CustomHomeActivity, otherwise HomeActivity. It starts a new activity rather
                    // than finishing this one.
                    if(getString(R.string.use_custom_home).equalsIgnoreCase("true")) {
                        myintent = new Intent(view.getContext(), CustomHomeActivity.class);
                    } else {
                        myintent = new Intent(view.getContext(), HomeActivity.class);
                    }
                    startActivity(myintent);
                }
            });
        }


        ImageButton btnhelp = (ImageButton) this.findViewById(R.id.HelpButton);
        if (btnhelp != null) {
            btnhelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the web_link_help address in whatever app handles ACTION_VIEW for it.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.web_link_help)));
                    startActivity(browserIntent);

                }
            });
        }

        ImageButton btnemailSelected = (ImageButton) this.findViewById(R.id.emailAllSelectedButton);
        if (btnemailSelected != null) {
            btnemailSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emailAllSelectedAction();
                }
            });
        }

        // Categories and any tablet featured tiles must be loaded first, because the adapter is
        // given the categoryList reference at construction.
        getCategoriesAndFeaturedItems();
        if (mIsPhone) {
            listAdapter = new CategoryPhoneArrayAdapter(this, categoryList);
        } else {
            listAdapter = new CategoryArrayAdapter(this, categoryList);
        }

        listView = (ListView) findViewById(R.id.training_list_view);
        listView.setAdapter(listAdapter);

        // Stores the tapped position in the static selected_position and notifies the adapter, so
        // that row repaints with the selected colours. It then opens TrainingDetailActivity with
        // the category id, libraryID and category name. Any exception on this path is shown to the
        // user as its message in a long toast.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                selected_position = position;
                listView.invalidate();
                listAdapter.notifyDataSetChanged();

                try {
                    Intent intent = new Intent(view.getContext(), TrainingDetailActivity.class);

                    Bundle myData = new Bundle();
                    myData.putInt("id", categoryList.get(position).getId());
                    myData.putInt("libraryID", libraryID);
                    myData.putString("title", categoryList.get(position).getName());

                    intent.putExtras(myData);

                    startActivity(intent);

                } catch (Exception e) {
                    Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        });

        // The offline reminder appears on every creation until the user taps the "no more"
        // positive button, which stores false under SHOW_OFFLINE_REMINDER_FOR_TRAINING. The
        // negative button only dismisses. The default of true means the reminder shows on first
        // use.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (preferences.getBoolean("SHOW_OFFLINE_REMINDER_FOR_TRAINING", true)) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder
                    .setTitle(R.string.flipchart_reminder_title)
                    .setMessage(R.string.flipchart_reminder_description)
                    .setNegativeButton(R.string.flipchart_reminder_okay,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.flipchart_reminder_no_more,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("SHOW_OFFLINE_REMINDER_FOR_TRAINING", false);
                            // commit() writes synchronously and returns once the preference is
                            // saved, unlike the apply() used for the update timestamp.
                            editor.commit();
                        }
                    });

            alertDialog = alertDialogBuilder.create();

            alertDialog.show();

        }

        // The refresh button is made visible and, when its layout params support margins, given a
        // right margin of 80. setMargins takes pixels, not dp. requestLayout makes the new margin
        // take effect.
        ImageButton refreshButton = (ImageButton) findViewById(R.id.ibRefresh);
        refreshButton.setVisibility(View.VISIBLE);

        if (refreshButton != null) {
            if(refreshButton.getLayoutParams() instanceof  ViewGroup.MarginLayoutParams)
            {
                ViewGroup.MarginLayoutParams p  = (ViewGroup.MarginLayoutParams) refreshButton.getLayoutParams();

                p.setMargins(0, 0, 80, 0);
                refreshButton.requestLayout();
            }
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshAction();
                }
            });
        }

        // One builder is shared by every click on the download-all button. Each click sets the
        // title, message and both buttons again, then creates and shows a fresh dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        ImageButton downloadAllButton = (ImageButton) findViewById(R.id.ibDownloadAll);

		if (downloadAllButton != null) {

			// Takes the download-all button out of its parent view group, so it is no longer part
			// of the layout.
			ViewGroup layout1 = (ViewGroup) downloadAllButton.getParent();
			if (layout1 != null) {
				layout1.removeView(downloadAllButton);
			}
		}

        // The listener is attached only if the button can still be found. It asks for confirmation
        // first: the positive button runs downloadAllAction, the negative button cancels the
        // dialog.
        downloadAllButton = (ImageButton) findViewById(R.id.ibDownloadAll);
        if (downloadAllButton != null) {
            downloadAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    alertDialogBuilder.setTitle(R.string.training_download_warning_title)
                            .setMessage(R.string.training_download_warning_description)
                            .setPositiveButton(R.string.training_download_warning_okay, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    downloadAllAction();
                                }
                            })
                            .setNegativeButton(R.string.training_download_warning_no_more,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    alertDialog = alertDialogBuilder.create();

                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Builds a new categoryList from the library's Training rows (category id and name) and sorts
     * it, then stops on phones. On tablets it walks the library's items and fills featured tiles
     * for items with featured equal to 1 and a positive category id. Each filled tile gets its
     * title, description, thumbnail, share-button state, cached-file icons and a click handler. An
     * exception from one item is logged and the loop moves on to the next.
     */
    private void getCategoriesAndFeaturedItems() {

        categoryList = new ArrayList<Category>();

        DataManager dataManager = new DataManager(this);

        if(libraryID > 0) {
            // The screen title becomes the library name only when a positive libraryID was given,
            // the title view exists and the name is not empty.
            TextViewFont textView = (TextViewFont)this.getWindow().getDecorView().findViewById(R.id.training_title);
            Libraries library = dataManager.library(libraryID);
            if(textView != null && library != null && library.getName().length() > 0) {
                textView.setText(library.getName());
            }
        }

        List<Training> trainingList = dataManager.getLibraryCategories(libraryID);

        Iterator<Training> iterator = trainingList.iterator();
        while (iterator.hasNext()) {
            Training existingTraining = iterator.next();
            Category mCategoryToAdd = new Category(existingTraining.getCatId(), existingTraining.getName());
            categoryList.add(mCategoryToAdd);
        }

        // Sorting uses Category.compareTo, which is case-insensitive ascending, so "apple" comes
        // before "Banana".
        Collections.sort(categoryList);

        // Phone layouts have no featured panel, so the item query and tile filling are skipped.
        if (mIsPhone) {
            return;
        }

        List<CDTraining> cdTrainingList = dataManager.getLibraryItems(libraryID);

        View theView = null;

        Log.i("riley", "break 1. trainingList.size() = " + cdTrainingList.size());

        for(CDTraining cdt : cdTrainingList) {
            // Reset for each item, so a skipped item never reuses the previous item's tile for
            // share wiring.
            theView = null;
            try {
                int category_id = cdt.getCategoryId();
                // The null check must come first, because comparing a null Integer with 1 would
                // unbox it and throw NullPointerException.
                if ((cdt.getFeatured() != null) && (cdt.getFeatured() == 1) && (category_id > 0)) {

                    // Documents and images share the single document tile. Only the first featured
                    // one fills it: numPdf becomes 1, and later ones leave theView null and are
                    // skipped.
                    if (cdt.getType().equals("pdf") || cdt.getType().equals("image")) {

                        if (numPdf == 0) {
                            numPdf++;
                            View pdfView = findViewById(R.id.iPDF);
                            theView = pdfView;
                            TextView titleTV = (TextView) pdfView.findViewById(R.id.tvTitle);
                            TextView descriptionTV = (TextView) pdfView.findViewById(R.id.tvDescription);
                            ImageView imageIV = (ImageView) pdfView.findViewById(R.id.ivImage);
                            ImageButton shareButton = (ImageButton) pdfView.findViewById(R.id.emailButton);

                            // Share button visibility follows the item's canShare flag whenever
                            // the tile has a share button.
                            if(shareButton != null && !cdt.canShare()) {
                                shareButton.setVisibility(View.INVISIBLE);
                            } else if(shareButton != null && cdt.canShare()) {
                                shareButton.setVisibility(View.VISIBLE);
                            }

                            // For two builds, matched by app_name, an account whose primary group
                            // id is 3 gets the share button hidden, overriding canShare.
                            if (getString(R.string.app_name).equalsIgnoreCase("bsg")
                                    | getString(R.string.app_name).equalsIgnoreCase("1vizn")) {
                                User account = dataManager.userAccount();
                                if(account.getPrimaryGroupID().intValue() == 3) {
                                    shareButton.setVisibility(View.INVISIBLE);
                                }
                            }


                            titleTV.setText(cdt.getTitle());
                            descriptionTV.setText(cdt.getDescription());

                            // Thumbnail address is base_url + "/uploads/training/" + thumbnail
                            // name. For example, thumbnail "a.png" gives
                            // "<base_url>/uploads/training/a.png". DownloadImageTask loads it into
                            // the tile's image asynchronously.
                            String thumbnailUrl = getResources().getString(R.string.base_url) + "/uploads/training/" + cdt.getThumbnail();

                            new DownloadImageTask(this, imageIV).execute(thumbnailUrl);
                            pdfView.setVisibility(View.VISIBLE);

                            // If a cached copy of the file already exists, the clear_x icon is
                            // shown and the download icon is hidden, marking the tile as
                            // downloaded.
                            MyDownloadManager mManny = new MyDownloadManager(TrainingMainActivity.this, cdt);
                            if (mManny.doesCachedFileExist()) {
                                ImageView clear_x = (ImageView) pdfView.findViewById(R.id.clear_x);
                                ImageView download = (ImageView) pdfView.findViewById(R.id.download);
                                clear_x.setVisibility(View.VISIBLE);
                                download.setVisibility(View.INVISIBLE);
                            }

                            final String pdfUrl = getResources().getString(R.string.base_url) + "/uploads/training/" + cdt.getFile();

                            // A final copy is needed so the anonymous click listener can capture
                            // the current item.
                            final CDTraining training = cdt;

                            // The CDTraining is kept as the image's tag so
                            // sendToDeleteTrainingFileCommonAPImethod can get the item back from
                            // the tile's view tree.
                            imageIV.setTag(training);

                            pdfView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    if (pdfUrl.isEmpty()) {
                                        Toast.makeText(getBaseContext(), getResources().getString(R.string.training_detail_error_no_pdf_file), Toast.LENGTH_LONG).show();
                                    } else {
                                        MyDownloadManager mManny = new MyDownloadManager(TrainingMainActivity.this, training);
                                        // processFile returns a long, and any non-zero value is
                                        // handled as success. On success the view is logged in
                                        // usage stats, the icons switch to the cached state and
                                        // the item is marked seen through the database helper.
                                        long retValue = mManny.processFile();

                                        if (retValue != 0) {
                                            CCUsageStatsManager.setContext(getBaseContext());
                                            CCUsageStatsManager.logUsageActionForItem(CCUsageStatsManager.UsageStatAction.US_ViewTrainingItemAction, training.getUniqueId());

                                            ImageView clear_x = (ImageView) view.findViewById(R.id.clear_x);
                                            // The icons are flipped only when the tile does not
                                            // already show the cached state.
                                            if (clear_x.getVisibility() == View.INVISIBLE) {
                                                ImageView download = (ImageView) view.findViewById(R.id.download);
                                                clear_x.setVisibility(View.VISIBLE);
                                                download.setVisibility(View.INVISIBLE);
                                            }
                                            RuntimeExceptionDao<CDTraining, Integer> CDtrainingDao = getHelper().getCDTrainingDao();
                                            CommonAPI.updateTrainingItemHasBeenSeen(CDtrainingDao, training, true);
                                        }
                                    }
                                }
                            });
                        }
                    } else if (cdt.getType().equals("video")) {

                        // Video slots are chosen from the counter: 0 gives iVideo1 and 1 gives
                        // iVideo2. From 2 on, videoView stays null and the item gets no tile.
                        // numVid advances only when a slot view was found.
                        View videoView = null;

                        if (numVid == 0) {
                            videoView = findViewById(R.id.iVideo1);
                        } else if (numVid == 1) {
                            videoView = findViewById(R.id.iVideo2);
                        }
                        if (videoView != null) {
                            numVid++;
                            TextView titleTV = (TextView) videoView.findViewById(R.id.tvTitle);
                            TextView descriptionTV = (TextView) videoView.findViewById(R.id.tvDescription);
                            ImageView imageIV = (ImageView) videoView.findViewById(R.id.ivImage);
                            ImageButton shareButton = (ImageButton) videoView.findViewById(R.id.emailButton);

                            if(shareButton != null && !cdt.canShare()) {
                                shareButton.setVisibility(View.INVISIBLE);
                            } else if(shareButton != null && cdt.canShare()) {
                                shareButton.setVisibility(View.VISIBLE);
                            }

                            if (getString(R.string.app_name).equalsIgnoreCase("bsg")
                                    | getString(R.string.app_name).equalsIgnoreCase("1vizn")) {

                                User account = dataManager.userAccount();
                                if(account.getPrimaryGroupID().intValue() == 3) {
                                    shareButton.setVisibility(View.INVISIBLE);
                                }
                            }

                            titleTV.setText(cdt.getTitle());
                            descriptionTV.setText(cdt.getDescription());

                            String thumbnailUrl = getResources().getString(R.string.base_url) + "/uploads/training/" + cdt.getThumbnail();

                            new DownloadImageTask(this, imageIV).execute(thumbnailUrl);
                            videoView.setVisibility(View.VISIBLE);

                            MyDownloadManager mManny = new MyDownloadManager(TrainingMainActivity.this, cdt);
                            if (mManny.doesCachedFileExist()) {
                                ImageView clear_x = (ImageView) videoView.findViewById(R.id.clear_x);
                                ImageView download = (ImageView) videoView.findViewById(R.id.download);
                                clear_x.setVisibility(View.VISIBLE);
                                download.setVisibility(View.INVISIBLE);
                            }

                            String videoUrl;

                            if (cdt.getYouTube().isEmpty()) {
                                videoUrl = cdt.getFile();
                                if (!videoUrl.contains("http")) {
                                    videoUrl = getResources().getString(R.string.base_url) + "/uploads/training/" + videoUrl;
                                }
                            } else {
                                videoUrl = cdt.getYouTube();
                            }

                            final String videoUrl_ = videoUrl;
                            final CDTraining training = cdt;

                            imageIV.setTag(training);

                            videoView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // Items with a getYouTube link open it through ACTION_VIEW.
                                    // That path skips the download, the usage stat and the seen
                                    // flag, which only the file branch below applies.
                                    if (!training.getYouTube().isEmpty()) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(training.getYouTube()));
                                        startActivity(browserIntent);
                                    } else {
                                        if (videoUrl_.isEmpty()) {
                                            Toast.makeText(getBaseContext(), getResources().getString(R.string.training_detail_error_no_video_file), Toast.LENGTH_LONG).show();
                                        } else {

                                            MyDownloadManager mManny = new MyDownloadManager(TrainingMainActivity.this, training);
                                            long retValue = mManny.processFile();

                                            if (retValue != 0) {
                                                CCUsageStatsManager.setContext(getBaseContext());
                                                CCUsageStatsManager.logUsageActionForItem(CCUsageStatsManager.UsageStatAction.US_ViewTrainingItemAction, training.getUniqueId());

                                                ImageView clear_x = (ImageView) view.findViewById(R.id.clear_x);
                                                if (clear_x.getVisibility() == View.INVISIBLE) {
                                                    ImageView download = (ImageView) view.findViewById(R.id.download);
                                                    clear_x.setVisibility(View.VISIBLE);
                                                    download.setVisibility(View.INVISIBLE);
                                                }
                                                RuntimeExceptionDao<CDTraining, Integer> CDtrainingDao = getHelper().getCDTrainingDao();
                                                CommonAPI.updateTrainingItemHasBeenSeen(CDtrainingDao, training, true);
                                            }
                                        }
                                    }
                                }
                            });
                        }

                        theView = videoView;
                    } else if (cdt.getType().equals("audio")) {

                        // Audio has three slots, chosen by numAud values 0, 1 and 2. Further
                        // featured audio items get no tile.
                        View audioView = null;
                        if (numAud == 0) {
                            audioView = findViewById(R.id.iAudio1);
                        } else if (numAud == 1) {
                            audioView = findViewById(R.id.iAudio2);
                        } else if (numAud == 2) {
                            audioView = findViewById(R.id.iAudio3);
                        }
                        if (audioView != null) {
                            numAud++;
                            TextView titleTV = (TextView) audioView.findViewById(R.id.tvTitle);
                            TextView descriptionTV = (TextView) audioView.findViewById(R.id.tvDescription);
                            ImageView imageIV = (ImageView) audioView.findViewById(R.id.ivImage);
                            ImageButton shareButton = (ImageButton) audioView.findViewById(R.id.emailButton);

                            if(shareButton != null && !cdt.canShare()) {
                                shareButton.setVisibility(View.INVISIBLE);
                            } else if(shareButton != null && cdt.canShare()) {
                                shareButton.setVisibility(View.VISIBLE);
                            }

                            if (getString(R.string.app_name).equalsIgnoreCase("bsg")
                                    | getString(R.string.app_name).equalsIgnoreCase("1vizn")) {

                                User account = dataManager.userAccount();
                                if(account.getPrimaryGroupID().intValue() == 3) {
                                    shareButton.setVisibility(View.INVISIBLE);
                                }
                            }

                            titleTV.setText(cdt.getTitle());
                            descriptionTV.setText(cdt.getDescription());

                            String thumbnailUrl = getResources().getString(R.string.base_url) + "/uploads/training/" + cdt.getThumbnail();

                            audioView.setVisibility(View.VISIBLE);

                            // Same cached-file check as the other tiles: an existing local copy
                            // shows clear_x and hides the download icon.
                            MyDownloadManager mManny = new MyDownloadManager(TrainingMainActivity.this, cdt);
                            if (mManny.doesCachedFileExist()) {
                                ImageView clear_x = (ImageView) audioView.findViewById(R.id.clear_x);
                                ImageView download = (ImageView) audioView.findViewById(R.id.download);
                                clear_x.setVisibility(View.VISIBLE);
                                download.setVisibility(View.INVISIBLE);
                            }

                            final String url = getResources().getString(R.string.base_url) + "/uploads/training/" + cdt.getFile();

                            final CDTraining training = cdt;

                            imageIV.setTag(training);

                            // Same flow as the document tile: empty address gives a toast,
                            // otherwise processFile runs, and a non-zero result logs the view,
                            // flips the icons and marks the item seen.
                            audioView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    if (url.isEmpty()) {
                                        Toast.makeText(getBaseContext(), getResources().getString(R.string.training_detail_error_no_file), Toast.LENGTH_LONG).show();
                                    } else {
                                        MyDownloadManager mManny = new MyDownloadManager(TrainingMainActivity.this, training);
                                        long retValue = mManny.processFile();

                                        if (retValue != 0) {
                                            CCUsageStatsManager.setContext(getBaseContext());
                                            CCUsageStatsManager.logUsageActionForItem(CCUsageStatsManager.UsageStatAction.US_ViewTrainingItemAction, training.getUniqueId());

                                            ImageView clear_x = (ImageView) view.findViewById(R.id.clear_x);
                                            if (clear_x.getVisibility() == View.INVISIBLE) {
                                                ImageView download = (ImageView) view.findViewById(R.id.download);
                                                clear_x.setVisibility(View.VISIBLE);
                                                download.setVisibility(View.INVISIBLE);
                                            }
                                            RuntimeExceptionDao<CDTraining, Integer> CDtrainingDao = getHelper().getCDTrainingDao();
                                            CommonAPI.updateTrainingItemHasBeenSeen(CDtrainingDao, training, true);
                                        }
                                    }
                                }
                            });
                        }

                        // theView is null here when every audio slot is already filled, which
                        // skips the share wiring below.
                        theView = audioView;
                    } else {
                        // Items of any other type are only logged. theView stays null, so they get
                        // no tile and no share listener.
                        Log.d(LOG_TAG, "type doesn't equal anything?" + cdt.getType());
                    }

                    if (theView != null) {
                        // TrainingItem holds the fields the share paths need. Its id is the item's
                        // unique id, which the share stat and the history share both use.
                        final TrainingDetailActivity.TrainingItem item = new TrainingDetailActivity.TrainingItem(cdt.getTitle(), cdt.getDescription(), cdt.getUniqueId(), cdt.getFile(), cdt.getThumbnail(), cdt.getType(), cdt.getYouTube());
                        ImageButton emailSelectedButton = (ImageButton) theView.findViewById(R.id.emailCheckBoxButtonSelected);
                        ImageButton emailUnSelectedButton = (ImageButton) theView.findViewById(R.id.emailButton);
                        if (emailSelectedButton != null) {
                            // Logs a share stat, then picks one of three share paths. One build,
                            // matched by app_name, fills the "[content link]" and "[code]"
                            // placeholders of the intro text with the item link and the user's
                            // foreign key. When use_history is "true", a share fragment is opened
                            // with a "[share_url]" placeholder. Otherwise a plain share is sent
                            // with the intro text followed by the HTML link.
                            View.OnClickListener mOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {

                                    CCUsageStatsManager.setContext(getBaseContext());
                                    CCUsageStatsManager.logUsageActionForItem(CCUsageStatsManager.UsageStatAction.US_ShareTrainingItemAction, item.getId());

                                    if(getString(R.string.app_name).equalsIgnoreCase("strongbrook")) {
                                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TrainingMainActivity.this);
                                        // USER_ID defaults to -1 when absent. queryForId then
                                        // finds no user, and "[code]" is replaced with an empty
                                        // string.
                                        int userId = preferences.getInt("USER_ID", -1);
                                        RuntimeExceptionDao<User, Integer> mUserDao = OpenHelperManager.getHelper(TrainingMainActivity.this, DatabaseHelper.class).getUserDao();
                                        User mUser = mUserDao.queryForId(userId);

                                        String USER_ID = "";

                                        if(mUser != null) {
                                            USER_ID = mUser.getForeignKey();
                                        }

                                        String emailMessage = getString(R.string.training_detail_email_introduction);

                                        // For example, an intro "See [content link] code [code]"
                                        // gets the HTML line from emailGetTrainingDetailLink and
                                        // the user's foreign key put in place of the two
                                        // placeholders.
                                        emailMessage = emailMessage.replace("[content link]", emailGetTrainingDetailLink(item)).replace("[code]", USER_ID);

                                        CommonAPI.share(TrainingMainActivity.this, emailMessage, getString(R.string.training_detail_email_subject));

                                    } else if (getString(R.string.use_history).equalsIgnoreCase("true")) {
                                        fragmentShareToContact = new FragmentShareToContact();
                                        CommonAPI.shareWithOptions(TrainingMainActivity.this, fragmentShareToContact, getString(R.string.training_detail_email_introduction) + "  [share_url]", getString(R.string.training_detail_email_subject), "", String.valueOf(item.getId()), "media", "", 0, "", 0, 0);
                                    } else {
                                        CommonAPI.share(TrainingMainActivity.this, getString(R.string.training_detail_email_introduction) + "<br><br>" + emailGetTrainingDetailLink(item) + "<br>", getString(R.string.training_detail_email_subject));
                                    }
                                }
                            };
                            // The listener goes on the tile's emailButton. It is attached only
                            // when the tile also contains an emailCheckBoxButtonSelected view.
                            emailUnSelectedButton.setOnClickListener(mOnClickListener);
                        }
                    }
                }
            } catch (Exception e) {
                // A failure for one item is logged with all its fields, and the loop continues. A
                // counter already incremented for that item keeps its slot used.
                Log.d("riley","Had an error 1");
                if(cdt != null) {
                    Log.d("riley", "cdt1 = " + cdt.getUniqueId());
                    Log.d("riley", "cdt2 = " + cdt.getTitle());
                    Log.d("riley", "cdt3 = " + cdt.getDescription());
                    Log.d("riley", "cdt4 = " + cdt.getUniqueId());
                    Log.d("riley", "cdt5 = " + cdt.getFile());
                    Log.d("riley", "cdt6 = " + cdt.getThumbnail());
                    Log.d("riley", "cdt7 = " + cdt.getType());
                    Log.d("riley", "cdt8 = " + cdt.getYouTube());
                    Log.d("riley", "cdt9 = " + cdt.getYouTube());
                    Log.d("riley", "cdt10 = " + cdt.hasBeenSeen());
                    Log.d("riley", "cdt11 = " + cdt.canShare());
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Its public signature taking one View is the form Android uses for a layout android:onClick
     * handler. The clicked view's parent must be a RelativeLayout holding ivImage, whose tag is
     * the CDTraining stored while the tiles were filled. The file is deleted from the app's
     * external Downloads directory. On success the icons return to the not-downloaded state; on
     * failure only an error is logged.
     */
    public void sendToDeleteTrainingFileCommonAPImethod(View v) {

        RelativeLayout vRL = (RelativeLayout)v.getParent();
        ImageView imageIV = (ImageView) vRL.findViewById(R.id.ivImage);

        CDTraining cdt = (CDTraining) imageIV.getTag();

        String fileName = CommonAPI.getFileName(cdt);
        // getExternalFilesDir gives app-specific external storage, which the download code also
        // uses, and it can return null when that storage is unavailable.
        File directory = this.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        boolean wasDeleted = CommonAPI.deleteTrainingFile(directory, fileName);

        if (wasDeleted) {
            ImageView clear_x = (ImageView) vRL.findViewById(R.id.clear_x);
            ImageView download = (ImageView) vRL.findViewById(R.id.download);
            clear_x.setVisibility(View.INVISIBLE);
            download.setVisibility(View.VISIBLE);
        } else {
            Log.e("morgan", "Deleting The File Did Not Work");
        }
    }

    /**
     * Makes the refresh button unclickable while a refresh runs. Any running spin is always
     * stopped first, so repeated true calls restart the animation instead of stacking one on
     * another. Passing true then starts the rotate animation loaded from R.animator.rotate.
     */
    private void toggleRefresh(boolean refresh) {
	    ImageButton refreshButton = (ImageButton) findViewById(R.id.ibRefresh);
	    refreshButton.setClickable(!refresh);

		if (rotateAnim != null) {
			refreshButton.clearAnimation();
			rotateAnim.cancel();
			rotateAnim.reset();
			rotateAnim = null;
		}

		if(refresh) {
			rotateAnim = AnimationUtils.loadAnimation(this, R.animator.rotate);
			refreshButton.startAnimation(rotateAnim);

		}
    }

    /**
     * Starts the spinner, then asks UpdateCheckService for a library-only update. Completion
     * arrives as the FULL_LIBRARY_REFRESH_COMPLETE broadcast that stops the spinner. If that
     * broadcast is sent while the activity is paused, the receiver is not registered and misses
     * it. In that case onResume only restarts the spinner when BaseApplication still reports a
     * refresh in progress.
     */
    private void refreshAction() {

        this.toggleRefresh(true);

        boolean refreshLibraryOnly = true;

        Intent intent = new Intent(this, UpdateCheckService.class);
        intent.putExtra("PARAM_BOOL_UPDATE_LIBRARY_ONLY", refreshLibraryOnly);
        startService(intent);
    }

    /**
     * Back works in stages while a share fragment is open. The first press hides its
     * rlShareEmailOrText panel if that panel is visible. The next press removes the fragment and
     * clears the field. Only with no share fragment does back cancel any download-all and leave
     * the screen.
     */
    @Override
    public void onBackPressed() {

        if (fragmentShareToContact != null) {
            if (fragmentShareToContact.rlShareEmailOrText != null && fragmentShareToContact.rlShareEmailOrText.getVisibility() == View.VISIBLE) {
                fragmentShareToContact.rlShareEmailOrText.setVisibility(View.GONE);
            } else {
                FragmentManager fmanager = this.getFragmentManager();
                FragmentTransaction transaction = fmanager.beginTransaction();
                transaction.remove(fragmentShareToContact);
                transaction.commit();
                fragmentShareToContact = null;
            }
        } else {
            this.downloadAllCancelAction();
            super.onBackPressed();

        }
    }

    /* Private Methods */
    private void downloadAllCancelAction() {
        // Acts only on a download-all task that exists and is running. It cancels with
        // interruption, deletes the partial file named by mCurrentFile from the Downloads
        // directory, clears the running flag and hides the progress panel.
        if (mDownloadHelper != null) {
            if (mDownloadHelper.mIsRunning) {
                mDownloadHelper.cancel(true);

                String fileName = mDownloadHelper.mCurrentFile;

                File directory = this.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                CommonAPI.deleteTrainingFile(directory, fileName);

                mDownloadHelper.mIsRunning = false;

                rlDownloadAll.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads every CDTraining row, not only those of libraryID. For each row with a positive
     * category id, the in-memory copy is renamed and retyped (video to mp4, audio to mp3, pdf
     * stays pdf), its file path is URL-decoded, and the path is queued when no cached copy exists.
     * Every row, whatever its category, is marked seen. An empty queue shows a toast; otherwise
     * the download starts.
     */
    private void downloadAllAction() {

        RuntimeExceptionDao<CDTraining, Integer> CDtrainingDao = getHelper().getCDTrainingDao();

        mTrainingList = CDtrainingDao.queryForAll();

        new MyDownloadManager(TrainingMainActivity.this, null);

        mTrainingListToDownload = new ArrayList<String>();

        for(CDTraining attachment : mTrainingList) {
            int category_id = attachment.getCategoryId();
            if(category_id > 0) {
                String urlToDownload = attachment.getFile();

                if (attachment.getType().equals("video")) {
                    attachment.setName(getResources().getString(R.string.training_detail_email_video_attachment));
                    attachment.setType("mp4");
                    if (urlToDownload.length() == 0) {
                        attachment.getType().equals("video");
                    }
                } else if (attachment.getType().equals("audio")) {
                    attachment.setName(getResources().getString(R.string.training_detail_email_audio_attachment));
                    attachment.setType("mp3");
                } else if (attachment.getType().equals("pdf")) {
                    attachment.setName(getResources().getString(R.string.training_detail_email_pdf_attachment));
                    attachment.setType("pdf");
                }

                // Paths of one character or fewer are not queued. Decoding turns "my%20file.pdf"
                // into "my file.pdf", and URLDecoder also turns '+' into a space. If decoding
                // throws, the undecoded path set just before stays in place.
                if (urlToDownload.length() > 1) {
                    attachment.setFile(urlToDownload);
                    try {
                        String decodedURL = URLDecoder.decode(urlToDownload, "UTF-8");
                        attachment.setFile(decodedURL);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    MyDownloadManager mManny = new MyDownloadManager(TrainingMainActivity.this, attachment);
                    if (!mManny.doesCachedFileExist()) {
                        mTrainingListToDownload.add(attachment.getFile());
                    }
                }
            }

            CommonAPI.updateTrainingItemHasBeenSeen(CDtrainingDao, attachment, true);
        }

        // An empty queue, which includes the case where every file is already cached, only shows a
        // toast and never starts a DownloadHelper.
        if(mTrainingListToDownload != null && mTrainingListToDownload.size() <= 0) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.training_download_thats_all_folks), Toast.LENGTH_LONG).show();
        } else {
            downloadAllProgress();
        }
    }

    /**
     * Shows the progress panel, then starts a DownloadHelper over the queue, but only when the
     * network is connected; otherwise a toast asks the user to retry. Both callbacks post their UI
     * work through runOnUiThread, so they can be invoked from the download's worker thread. Each
     * progress report of 100 or more takes one off mNumLeftToDownload while it is above zero. For
     * example, with 3 left, update(100) shows "2" followed by the files-left text.
     */
    private void downloadAllProgress() {

        rlDownloadAll.setVisibility(View.VISIBLE);

        if (CommonAPI.isNetworkConnected(this.getApplicationContext()))  {
            mDownloadHelper = new DownloadHelper(new DownloadHelper.OnFinishedNotifier() {
                @Override
                public void onFinish(Boolean success) {
                    Log.d(LOG_TAG, "onFinish(" + success + ")");

                    TrainingMainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on finish whether or not the download succeeded: the queue is
                            // emptied, the running flag is cleared and the panel is hidden.
                            mTrainingListToDownload.clear();
                            mDownloadHelper.mIsRunning = false;
                            rlDownloadAll.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void update(final Integer file_progress) {
                    TrainingMainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mDownloadHelper.mNumLeftToDownload > 0) {
                                if(file_progress >= 100) {
                                    mDownloadHelper.mNumLeftToDownload--;
                                }
                                // Once mNumLeftToDownload reaches 0 the labels stop updating, even
                                // if further progress reports arrive.
                                tvProgressIndicatorFile.setText(mDownloadHelper.mNumLeftToDownload + " " + getResources().getString(R.string.training_download_files_left));

                                // The second label shows the current-file text, the percentage, a
                                // blank line and then mCurrentFile, for example "<current file
                                // text> 40%" followed by the file path.
                                String information = getResources().getString(R.string.training_download_current_file) + " " + file_progress + "%\n\n" + mDownloadHelper.mCurrentFile;
                                tvProgressIndicatorFileSize.setText(information);
                            }
                        }
                    });
                }
            }, mTrainingListToDownload, this.getApplicationContext());
            mDownloadHelper.execute();
        } else {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.network_down_try_again), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Must run after setContentView. It blanks both progress labels, keeps the cancel button and
     * download panel in fields, and wires the cancel button to downloadAllCancelAction.
     */
    private void findViews() {

        tvProgressIndicatorFile = (TextView) this.findViewById(R.id.tvProgressIndicatorFile);
        if (tvProgressIndicatorFile != null) {
            tvProgressIndicatorFile.setText("");
        }
        tvProgressIndicatorFileSize = (TextView) this.findViewById(R.id.tvProgressIndicatorFileSize);
        if (tvProgressIndicatorFileSize != null) {
            tvProgressIndicatorFileSize.setText("");
        }
        ibCancelDownload = (ImageButton) this.findViewById(R.id.ibCancelDownload);
        rlDownloadAll = (RelativeLayout) this.findViewById(R.id.rlDownloadAll);

        if (ibCancelDownload != null) {
            ibCancelDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    downloadAllCancelAction();
                }
            });
        }

    }

    /**
     * URL-decodes the item's url and writes it back into the item, so the argument is changed.
     * Calling it twice decodes twice, for example "%2520" first becomes "%20" and then " ". A
     * video with an empty url falls back to its getYouTube link. For url "a.pdf" and title "Intro"
     * it returns - <a href="a.pdf">Intro</a> (a.pdf)<br>.
     */
    private String emailGetTrainingDetailLink(TrainingDetailActivity.TrainingItem training) {
        try {
            String decodedUrl = URLDecoder.decode(training.getUrl(), "UTF-8");
            training.setUrl(decodedUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String emailurl = training.getUrl();

        if ((emailurl.length() == 0) && training.getType().equals("video")) {
            emailurl = training.getYouTube();
        }

        String retVal = "- " + "<a href=\"" + emailurl + "\">" + training.getTitle() + "</a> (" + emailurl + ")<br>";
        return retVal;
    }

    /**
     * Reads the static CommonAPI.mTrainingItemsSelectedToEmail map, whose values must be
     * TrainingItem objects. It groups pdf, audio and video links, giving each group a heading
     * once, and ignores any other type. The body is always intro, then documents, videos and
     * audio, whatever the map's order. An empty or null map sends only the intro text.
     */
    private void emailAllSelectedAction() {


        String emailPdfs = "";
        String emailVideos = "";
        String emailAudios = "";

        if (CommonAPI.mTrainingItemsSelectedToEmail != null && CommonAPI.mTrainingItemsSelectedToEmail.size() > 0) {
            Iterator<Map.Entry<Integer, Object>> itr = CommonAPI.mTrainingItemsSelectedToEmail.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<Integer, Object> pair = itr.next();

                TrainingDetailActivity.TrainingItem training = (TrainingDetailActivity.TrainingItem) pair.getValue();

                if (training.getType().equals("pdf")) {
                    if (emailPdfs.length() == 0) {
                        emailPdfs += "<br><br>" + getResources().getString(R.string.training_detail_email_pdf_category) + "<br><br>";
                    }
                    emailPdfs += emailGetTrainingDetailLink(training) + "<br>";
                }

                if (training.getType().equals("audio")) {
                    if (emailAudios.length() == 0) {
                        emailAudios += "<br><br>" + getResources().getString(R.string.training_detail_email_audio_category) + "<br><br>";
                    }
                    emailAudios += emailGetTrainingDetailLink(training) + "<br>";
                }

                if (training.getType().equals("video")) {
                    if (emailVideos.length() == 0) {
                        emailVideos += "<br><br>" + getResources().getString(R.string.training_detail_email_video_category) + "<br><br>";
                    }
                    emailVideos += emailGetTrainingDetailLink(training) + "<br>";
                }
            }
        }

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.training_detail_email_subject));
        // Html.fromHtml turns the markup into styled text, and concatenating it with "" turns that
        // into a plain String to match the text/plain type set below.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "" + Html.fromHtml(getResources().getString(R.string.training_detail_email_introduction) + emailPdfs + emailVideos + emailAudios));
        emailIntent.setType("text/plain");

        // createChooser makes the user pick a sending app each time, with the title from
        // training_detail_email_client_select.
        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.training_detail_email_client_select)));
    }

    /* Nested Classes */
    private static class CategoryViewHolder {
        /**
         * Kept in the row view's tag so a recycled row can get its TextView without calling
         * findViewById again.
         */
        private TextView textView;

        public CategoryViewHolder(TextView textView) {
            this.textView = textView;
        }

        public TextView getTextView() {
            return textView;
        }
    }

    /**
     * Tablet list rows use the simplerow2 layout. getView reuses convertView when given one, sets
     * the category's id and name on the row's TextView, and colours the row by whether its
     * position equals the static selected_position.
     */
    private static class CategoryArrayAdapter extends ArrayAdapter<Category> {
        private LayoutInflater inflater;

        public CategoryArrayAdapter(Context context, List<Category> theList) {
            super(context, R.layout.simplerow2, R.id.rowTextView, theList);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Category category = this.getItem(position);
            CategoryViewHolder viewHolder;
            final TextView textView;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.simplerow2, null);
                TextView inListView = (TextView) convertView.findViewById(R.id.rowTextView);
                textView = inListView;
                viewHolder = new CategoryViewHolder(inListView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CategoryViewHolder) convertView.getTag();
                textView = viewHolder.getTextView();
            }
            // The category id becomes the TextView's view id, and it is set on every bind because
            // recycled rows carry the id of the category they showed before.
            textView.setId(category.getId());
            textView.setText(category.getName());

            // Both branches set colours explicitly, because a recycled row keeps the colours of
            // whatever row it showed before. The null check comes before the comparison, since
            // comparing the Integer with an int unboxes it.
            if (selected_position != null && selected_position == position) {
                textView.setTextColor(BaseApplication.getAppContext().getResources().getColor(R.color.training_list_view_text_selected));
                convertView.setBackgroundResource(R.color.training_list_view_bg_selected);
            } else {
                textView.setTextColor(BaseApplication.getAppContext().getResources().getColor(R.color.training_list_view_text));
                convertView.setBackgroundResource(R.color.training_list_view_bg);
            }
            return convertView;
        }
    }

    /**
     * Phone variant of the category adapter. It differs only in using the
     * item_training_category_view row layout and the phone colour resources.
     */
    private static class CategoryPhoneArrayAdapter extends ArrayAdapter<Category> {
        private LayoutInflater inflater;

        public CategoryPhoneArrayAdapter(Context context, List<Category> theList) {
            super(context, R.layout.item_training_category_view, R.id.rowTextView, theList);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Category category = this.getItem(position);
            CategoryViewHolder viewHolder;
            final TextView textView;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.item_training_category_view, null);
                TextView inListView = (TextView) convertView.findViewById(R.id.rowTextView);
                textView = inListView;
                viewHolder = new CategoryViewHolder(inListView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CategoryViewHolder) convertView.getTag();
                textView = viewHolder.getTextView();
            }
            textView.setId(category.getId());
            textView.setText(category.getName());

            // Same highlight rule as the tablet adapter, using the phone selected and unselected
            // colours.
            if (selected_position != null && selected_position == position) {
                textView.setTextColor(BaseApplication.getAppContext().getResources().getColor(R.color.training_list_view_text_phn_selected));
                convertView.setBackgroundResource(R.color.training_list_view_bg_phn_selected);
            } else {
                textView.setTextColor(BaseApplication.getAppContext().getResources().getColor(R.color.training_list_view_text_phn));
                convertView.setBackgroundResource(R.color.training_list_view_bg_phn);
            }
            return convertView;
        }
    }

    /**
     * One row of the category list: a category id and its display name. toString returns the name,
     * and the ordering follows the name.
     */
    private static class Category implements Comparable<Category> {
        private String name = "";
        private int id;

        public Category(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        public int getId() {
            return this.id;
        }

        @Override
        public String toString() {
            return this.name;
        }

        /**
         * The comparison ignores case, so "b" and "B" compare as equal. Collections.sort is
         * stable, so categories with such names keep the order the database query returned.
         */
        @Override
        public int compareTo(Category compareName) {

            String compareTheName = compareName.getName();
            //ascending order
            return this.name.compareToIgnoreCase(compareTheName);
        }

    }
}
