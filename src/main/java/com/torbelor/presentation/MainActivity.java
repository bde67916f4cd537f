/*
 * Shows one presentation's slides in a swipeable pager, with drag-sort thumbnail lists for editing
 * the deck, drawing and whiteboard overlays, per-slide media actions and a share flow. onCreate
 * loads the slides through an ORMLite DAO into mSlidesInDeck, and that list feeds the pager and
 * the thumbnail adapters. Page changes copy the current slide's media names into fields, which the
 * menu icons and option handlers then read. Sharing saves any drawings into the app's files
 * directory, zips them, uploads the zip on a worker thread and builds the share or email text. The
 * static fragment references decide which overlay counts as open, and through that which menu
 * group is shown and what the back key does.
 */
package com.torbelor.presentation;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.apis.graphics.FingerPaintFragment;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.CDTraining;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.FCPresentation;
import com.torbelor.model.Notification;
import com.torbelor.model.Slide;
import com.torbelor.model.TeamAsyncTask;
import com.torbelor.utils.CommonAPI;
import com.torbelor.webservice.MyDownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.Header;

/**
 * Expects the presentation id as an int extra under PARAM_IN_PRESENTATION_ID_TO_DOWNLOAD; all
 * slide queries, drawing file names and share fields are keyed on it.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * Read in onCreate with a default of -1, so without this extra the slide queries look for
	 * presentation_id -1.
	 */
	public static final String PARAM_IN_PRESENTATION_ID_TO_DOWNLOAD = "PRESENTATION_ID_TO_DOWNLOAD";

	private String LOG_TAG = getClass().getSimpleName();

	private ViewPager mPager;

	/**
	 * Index into mSlidesInDeck of the page the pager shows; onCreateOptionsMenu resets it to 0
	 * when it sets the icons from the first slide.
	 */
	public int mCurrentPage = 0;
	/**
	 * Set on every page selection but never reset, so onOptionMenuDraw relies on it rather than
	 * mCurrentPage to pick the slide a drawing belongs to.
	 */
	public int mDrawCurrentPage = 0;

	/**
	 * Ordered by slidePosition as loaded from the database; entry i is meant to line up with pager
	 * page i and row i of the in-deck thumbnail list.
	 */
	private List<Slide> mSlidesInDeck;
	/**
	 * Slides offered for adding back; removeAllAction fills it with every slide of the
	 * presentation and addAllAction empties it again.
	 */
	private List<Slide> mSlidesNotInDeck;

	private DragSortListView mSlidesInDeckListView;
	private SlidePreviewAdapter mSlidesInDeckAdapter;
	private DragSortListView mSlidesNotInDeckListView;
	private ArrayAdapter<String> mSlidesNotInDeckAdapter;

	private SlidePagerAdapter mPagerAdapter;

	/**
	 * Static, so these references outlive a single activity instance; isCoverScreenVisible,
	 * isWhiteboardVisible and isDrawboardVisible judge the overlays from these fields alone.
	 */
	private static CoverScreenFragment mCoverScreenFragment;
	private static FingerPaintFragment mWhiteBoardFragment;
	private static FingerPaintFragment mDrawFragment;

	private View mCoverScreenView;
	/**
	 * Stays null until onCreateOptionsMenu runs, and the page listener skips icon updates while it
	 * is null.
	 */
	private Menu mMenu = null;
	/**
	 * Media names of the current slide, refreshed on page selection and in onCreateOptionsMenu;
	 * the menu handlers treat a value of 8 characters or fewer as no media attached.
	 */
	private String pdffilename = null;
	private String weburl = null;
	private String audiofilename = null;
	private String videofilename = null;
	int serverResponseCode = 0;
	/**
	 * mIsPhone picks the phone menu resource and turns on back stack clearing; mIsFree hides the
	 * make-PDF menu item.
	 */
	public  Boolean mIsPhone = false;
	public  Boolean mIsFree = false;

	private Bundle mSavedInstanceState;
	/**
	 * Created lazily by getHelper and released in onDestroy, so each OpenHelperManager.getHelper
	 * call here is paired with one releaseHelper.
	 */
	private DatabaseHelper dbHelper;

	private RuntimeExceptionDao<Slide, Integer> mSlideDao;

	private Integer mPresentationId;
	/**
	 * One player reused for every audio toggle: reset before each new source and released only in
	 * onDestroy.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();

	/**
	 * File names relative to getFilesDir(); onOptionMakePDF fills it, and zipIt writes those files
	 * into the archive and then clears the list.
	 */
	List<String> zipfileList = new ArrayList<String>();
	private String zipfname;
	private String zipfullpath;
	/**
	 * deviceToken and slideOrder are the form fields sent by uploadFile; slideOrder is rebuilt on
	 * each share.
	 */
	private String deviceToken;
	private String slideOrder;
	private String pdffname;

	/**
	 * Records that the draw board was on while the whiteboard hides it, so closing the whiteboard
	 * can show the drawing again.
	 */
	private boolean drawingBoardIsOn = false;


	/**
	 * getFileStreamPath resolves the name inside the same private directory that getFilesDir()
	 * returns, so a file written at getFilesDir().getPath() + "/" + name can be tested here by its
	 * bare name.
	 */
	public boolean fileExistance(String fname){
		File file = getBaseContext().getFileStreamPath(fname);
		return file.exists();
	}

	/**
	 * True only when an active network exists and reports itself connected; false when there is no
	 * active network at all.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

    /**
     * 40 seconds, in milliseconds, used as the upload timeout.
     */
    final int DEFAULT_TIMEOUT = 40 * 1000;
	/**
	 * Posts a multipart form to base_url + "/upload.php" carrying the device token, the slide
	 * order, the presentation id and the zip file at sourceFileUri. The device token and slide
	 * order come from the activity's fields, set in onCreate and onOptionMakePDF, so those must be
	 * filled before the call.
	 */
	public int uploadFile(String sourceFileUri, String fname, String token) {

		try {
			RequestParams params = new RequestParams();
			params.put("deviceToken", deviceToken);
			params.put("slideOrder", slideOrder);
			params.put("presentationID", mPresentationId + "");

			File myFile = new File(sourceFileUri);

			params.put("pdfZipFile", myFile);

			// SyncHttpClient runs the request on the calling thread and blocks until it completes,
			// so this method must not run on the main thread; onOptionMakePDF starts it on its own
			// thread.
			AsyncHttpClient client = new SyncHttpClient();
            client.setTimeout(DEFAULT_TIMEOUT);
            String URL = getResources().getString(R.string.base_url) + "/upload.php";
            client.post(URL, params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                }

                // Only failures do anything here: the error and its stack trace go to the log, and
                // the caller is not told.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                    Log.i("dana", "Print Trace--------------");
                    error.printStackTrace();
                    Log.i("dana", "-------------------------");
                    Log.i("dana", " ");
                    Log.i("dana", "error: " + error.toString());
                    Log.i("dana", " ");
                }

                @Override
                public void onRetry(int retryNo) {
                }

                @Override
                public void onProgress(int progress, int totalsize) {
                }

                @Override
                public void onFinish() {
                }

            });

		} catch (FileNotFoundException e) {
			// Thrown by params.put when the zip at sourceFileUri cannot be opened; no request is
			// sent in that case.
			Log.i("dana", "Dana error: " + e);
			e.printStackTrace();
		}

		// Returns the serverResponseCode field as it stands; none of the handler callbacks above
		// assign it.
		return serverResponseCode;
	}

	/**
	 * Created anew for each share when the use_history setting is "true" and handed to
	 * CommonAPI.shareWithOptionsNoPrompt.
	 */
	public FragmentShareToContact fragmentShareToContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSavedInstanceState = savedInstanceState;

		// Window features have to be requested before setContentView further down, which is why
		// this comes first.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		// get information from download activity
		mPresentationId = getIntent().getIntExtra(PARAM_IN_PRESENTATION_ID_TO_DOWNLOAD, -1);
		CommonAPI.loadLocale(MainActivity.this);

		// Application context kept for later use by the notification registration dialog, whose
		// handlers run after this method returns.
		ctx = getApplicationContext();
		if ( ! CommonAPI.isTablet(ctx) )
			mIsPhone = true;

		if ( CommonAPI.isAppFree(ctx) )
			mIsFree = true;

		ActionBar bar = getActionBar();
        bar.setTitle("");

        // The DAO has to exist before updateSlidesInDeck queries through it, and the slides have
        // to be loaded before the pager and list adapters below read mSlidesInDeck.
        mSlideDao = getHelper().getSlideDao();

        // onOptionMakePDF adds whiteboard.jpg and finalCoverSlide.jpg whenever their png exists,
        // so removing these at start keeps images from an earlier session out of the next share.
        clearOverlayFiles();

		updateSlidesInDeck();
		
		setContentView(R.layout.activity_main);

        // Appends a fixed suffix and keeps characters 3 to 8: a serial "ABCDEFGH" becomes
        // "ABCDEFGH123456", whose substring(3,9) is "DEFGH1".
        String serial = Build.SERIAL;
        if (serial == null)
            serial = "123456";
        else
            serial = serial + "123456";
        deviceToken = serial.substring(3,9);

		Log.d(LOG_TAG, "deviceToken: " + deviceToken);

		// Hold onto the cover screen view (container for cover screen fragment)
		mCoverScreenView = findViewById(R.id.coverscreen);

		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (ViewPager) findViewById(R.id.pager);

		mPagerAdapter = new SlidePagerAdapter(getSupportFragmentManager(), mSlidesInDeck);
		mPager.setAdapter(mPagerAdapter);

        // Keeps the current page and the media fields in step with the pager and switches each
        // media icon between its on and off drawable.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {
                mCurrentPage = page;
                mDrawCurrentPage = page;
                if (mMenu == null) {
                } else {
                    // The slide's getters must return non-null strings here, since length() is
                    // called on them directly; a URL of length 3 gives the off icon, one of length
                    // 20 the on icon.
                    weburl = mSlidesInDeck.get(mCurrentPage).getWebURL();
                    if (weburl.length() > 8) {
                        mMenu.findItem(R.id.menu_web).setIcon(R.drawable.ic_menu_web_on);
                    } else {
                        mMenu.findItem(R.id.menu_web).setIcon(R.drawable.ic_menu_web_off);
                    }
                    audiofilename = mSlidesInDeck.get(mCurrentPage).getAudioFilename();
                    if (audiofilename.length() > 8) {
                        mMenu.findItem(R.id.menu_audio).setIcon(R.drawable.ic_menu_audio_on);
                    } else {
                        mMenu.findItem(R.id.menu_audio).setIcon(R.drawable.ic_menu_audio_off);
                    }
                    pdffilename = mSlidesInDeck.get(mCurrentPage).getPdfFilename();
                    if (pdffilename.length() > 8) {
                        mMenu.findItem(R.id.menu_pdf).setIcon(R.drawable.ic_menu_pdf_on);
                    } else {
                        mMenu.findItem(R.id.menu_pdf).setIcon(R.drawable.ic_menu_pdf_off);
                    }
                    videofilename = mSlidesInDeck.get(mCurrentPage).getVideoFilename();
                    if (videofilename.length() > 8) {
                        mMenu.findItem(R.id.menu_video).setIcon(R.drawable.ic_menu_video_on);
                    } else {
                        mMenu.findItem(R.id.menu_video).setIcon(R.drawable.ic_menu_video_off);
                    }
                    String youtubeid = mSlidesInDeck.get(mCurrentPage).getYouTubeVideoID();
                    youtubeid.length();
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });

		// Set up the left panel's in deck list view
		mSlidesInDeckListView = (DragSortListView) findViewById(R.id.slides_in_deck_list);
		
		// Thumbnail file names in deck order; row i of this adapter must stay matched with pager
		// page i, which onDrop and onRemove maintain by changing both together.
		ArrayList<String> list = new ArrayList<String>();
		for (Slide s : mSlidesInDeck) {
			list.add(s.getSlideThumbnailFilename());
		}
		mSlidesInDeckAdapter = new SlidePreviewAdapter(this,
				R.layout.list_item_slide_preview, R.id.text, list);
		mSlidesInDeckListView.setAdapter(mSlidesInDeckAdapter);
		
		// Set up controller from underlying library
		DragSortController controller = new DragSortController(mSlidesInDeckListView);
		controller.setDragInitMode(2);
		controller.setRemoveEnabled(true);
		controller.setRemoveMode(1);

		// Set up listeners
		mSlidesInDeckListView.setOnItemClickListener(onClick);
		mSlidesInDeckListView.setDropListener(onDrop);
		mSlidesInDeckListView.setRemoveListener(onRemove);
		mSlidesInDeckListView.setFloatViewManager(controller);
		mSlidesInDeckListView.setOnTouchListener(controller);

		// Set up left panel list of slides
		mSlidesNotInDeckListView = (DragSortListView) findViewById(R.id.slides_to_add_list);
		
		// Same setup for the not-in-deck panel; after updateSlidesInDeck it starts empty.
		list = new ArrayList<String>();
		for (Slide s : mSlidesNotInDeck) {
			list.add(s.getSlideThumbnailFilename());
		}
		mSlidesNotInDeckAdapter = new SlidePreviewAdapter(this,
				R.layout.list_item_slide_preview, R.id.text, list);
		mSlidesNotInDeckListView.setAdapter(mSlidesNotInDeckAdapter);

		// Together these leave the cover screen closed and its view hidden: if no cover fragment
		// exists, the first call adds one and the second removes it; if a static one remains from
		// an earlier instance, the first call removes it and the second does nothing.
		onOptionContatInfo();
		removeContactFragment();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Check having Internet connection etc...
		boolean serviceStarted = isNetworkAvailable();

		boolean pdfFilesDownloaded = checkForFiles();
		Context context = getApplicationContext();
		if (serviceStarted == false && pdfFilesDownloaded == false && isNetworkAvailable() == false && CommonAPI.initialHit){
			Toast.makeText(context, getResources().getString(R.string.presentation_downloading_flipcharts_no_internet), Toast.LENGTH_LONG).show();
		}

		// prevent the device from dimming or sleep
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The stats manager takes a context before each log call, here and again in
		// onOptionMakePDF.
		CCUsageStatsManager.setContext(this.getBaseContext());
		CCUsageStatsManager.logUsagePageView(CCUsageStatsManager.UsageStatPageKey.US_PresentationPage);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes the keep-screen-on flag that onResume adds, so the screen may sleep once the
		// activity leaves the foreground.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * False both when the slide query never produced a list and when it returned no slides.
	 */
	private boolean checkForFiles() {
		if (mSlidesInDeck == null ) return false;
		if (mSlidesInDeck.size() > 0) return true;
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// release the helper when done
		if (dbHelper != null) {
			// Balances the getHelper call; clearing the field lets getHelper fetch a fresh helper
			// if it is used again.
			OpenHelperManager.releaseHelper();
			dbHelper = null;
		}
		if (mDrawFragment != null) mDrawFragment = null;
		// After release the player cannot be reused, which is acceptable only because the activity
		// is being destroyed.
		mMediaPlayer.release();
		// reset these files so they are not showing up in the overlay when not expected
		clearOverlayFiles();
		// Deletes the per-slide drawing files by slide id, the same names onOptionMakePDF reads,
		// so drawings do not carry over to the next opening.
		clearDrawingsOnPDF();
	}

	/**
	 * Returns the cached helper, fetching it from OpenHelperManager only on first use.
	 */
	private DatabaseHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return dbHelper;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu1) {
		mMenu = menu1;

		// The phone and tablet menu resources are inflated into the same Menu object that mMenu
		// keeps for later icon changes.
		if ( mIsPhone )
			getMenuInflater().inflate(R.menu.main_phone, menu1);
		else
			getMenuInflater().inflate(R.menu.main, menu1);

		if ( mIsFree ){
			menu1.findItem(R.id.menu_make_pdf).setVisible(false);
		}

		// Change the whiteboard icon based on whether the whiteboard fragment is visible
		MenuItem whiteboardIconMenuItem = mMenu.findItem(R.id.menu_white_board);
		Drawable whiteboardIcon = this.getResources().getDrawable(R.drawable.ic_menu_white_board_off);

		// At most one group is shown, with this precedence: an existing whiteboard shows the
		// whiteboard group, otherwise a visible draw board shows the draw group, otherwise the
		// links group appears.
		if ( isWhiteboardVisible() ) {
			menu1.setGroupVisible(R.id.group_links, false);
			menu1.setGroupVisible(R.id.group_drawboard, false);
			menu1.setGroupVisible(R.id.group_whiteboard, true);
			whiteboardIcon = this.getResources().getDrawable(R.drawable.ic_menu_white_board_on);
		}
		else {
			if (isDrawboardVisible()) {
				menu1.setGroupVisible(R.id.group_links, false);
				menu1.setGroupVisible(R.id.group_whiteboard, false);
				menu1.setGroupVisible(R.id.group_drawboard, true);
			}
			else {
				menu1.setGroupVisible(R.id.group_whiteboard, false);
				menu1.setGroupVisible(R.id.group_drawboard, false);
				menu1.setGroupVisible(R.id.group_links, true);
			}
		}

		whiteboardIconMenuItem.setIcon(whiteboardIcon);

		// setting icons modes on or off
		if(mSlidesInDeck == null)
			return true;

		// Icons start from the first slide; this method only switches icons on, so any other item
		// keeps the icon the menu resource gives it until a page change sets it.
		mCurrentPage = 0;
		if(mSlidesInDeck.size() > 0) {
			weburl = mSlidesInDeck.get(mCurrentPage).getWebURL();
			audiofilename = mSlidesInDeck.get(mCurrentPage).getAudioFilename();
			pdffilename = mSlidesInDeck.get(mCurrentPage).getPdfFilename();
			videofilename = mSlidesInDeck.get(mCurrentPage).getVideoFilename();

			int len = weburl.length();
			if (len > 8)
				mMenu.findItem(R.id.menu_web).setIcon(R.drawable.ic_menu_web_on);
			len = audiofilename.length();
			if (len > 8)
				mMenu.findItem(R.id.menu_audio).setIcon(R.drawable.ic_menu_audio_on);
			len = pdffilename.length();
			if (len > 8)
				mMenu.findItem(R.id.menu_pdf).setIcon(R.drawable.ic_menu_pdf_on);
			len = videofilename.length();
			if (len > 8)
				mMenu.findItem(R.id.menu_video).setIcon(R.drawable.ic_menu_video_on);
		}
		return true;
	}

	// changing the font size
	private void adjustMenuFont() {
		// Lets a custom LayoutInflater.Factory be installed after one is already set, and uses it
		// to shrink action bar menu item text.
		LayoutInflater infl = this.getLayoutInflater();
		Field field = null;
		try {
			// LayoutInflater refuses a second setFactory call, so its private flag is cleared by
			// reflection first; if the field does not exist, field stays null and setAccessible
			// throws.
			field = LayoutInflater.class.getDeclaredField("mFactorySet");
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		field.setAccessible(true);
		try {
			field.setBoolean(infl, false);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		// Only the platform's action menu item view is built here; returning null for any other
		// tag lets the inflater create the view the usual way.
		infl.setFactory( new LayoutInflater.Factory() {

			@Override
			public View onCreateView(String name, final Context context, AttributeSet attrs) {
				View v = null;
				if(name.equalsIgnoreCase("com.android.internal.view.menu.ActionMenuItemView")) {

					@SuppressWarnings("rawtypes")
					Class IconMenuItemView_class = null;
					@SuppressWarnings("rawtypes")
					Constructor IconMenuItemView_constructor = null;
					@SuppressWarnings("rawtypes")
					Class[] standard_inflater_constructor_signature = {Context.class, AttributeSet.class};

					try {
						// The view class is loaded by name and built through its (Context,
						// AttributeSet) constructor, so no compile-time dependency on the internal
						// class is needed.
						IconMenuItemView_class = getClassLoader().loadClass(name);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}

					try {
						IconMenuItemView_constructor = IconMenuItemView_class.getConstructor(standard_inflater_constructor_signature);
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					}

					Object[] args = new Object[]{context, attrs}; //Pass the value of "context" and "attrs" to the constructor
					// The destination view of LayoutInflater.Factory is defined as "generic View", so we do not have to create a "IconMenuItemView" class from source!

					try {
						v = (View) IconMenuItemView_constructor.newInstance(args);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}

					final View v2 = v;

					// Posting defers the change until after the inflater has applied the view's
					// own attributes, which would otherwise overwrite the 6sp size.
					final Handler handler = new Handler();
					handler.post(new Runnable() {
						public void run() {
							try {
							TextView tv2 = (TextView) v2;

							tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 6);

							tv2.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

							} catch (ClassCastException acast) {
								// do nothing
							}
						}
					});
				}
				return v;
			}
		});
	}

	/**
	 * Writes every name in zipfileList, read from the files directory, into zipFile with the bare
	 * name as the entry name, copying through a 1 KB buffer.
	 */
	public void zipIt(String zipFile){
		String SOURCE_FOLDER = getFilesDir().getPath();

		byte[] buffer = new byte[1024];
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(zipFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// If the output file cannot be opened, nothing is written and zipfileList keeps its
		// contents.
		if (fos != null) {
			ZipOutputStream zos = new ZipOutputStream(fos);

			try {
				for(String file : this.zipfileList){

					ZipEntry ze = new ZipEntry(file);
					// putNextEntry closes any entry still open, so one closeEntry after the loop
					// is enough to finish the last one.
					zos.putNextEntry(ze);

					FileInputStream in =
							new FileInputStream(SOURCE_FOLDER + File.separator + file);

					int len;
					while ((len = in.read(buffer)) > 0) {
						zos.write(buffer, 0, len);
					}

					in.close();
				}

				zos.closeEntry();

			} catch (IOException ex) {
				Log.e(LOG_TAG, "zipIt Error");
				ex.printStackTrace();
			}
			finally {
				if (zos != null) {
					try {
						zos.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					} finally {
						// Runs even when close fails, so the list is always consumed once a zip
						// was started and the next share begins with an empty list.
						zipfileList.clear();
					}
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Make PDF, contact info and slide PDF first toggle a visible draw board off, which hides
		// the drawing fragment before the other view takes over; the returned flag is not used.
		if (item.getItemId() == R.id.menu_make_pdf) {
			if (isDrawboardVisible()){
				boolean markedAtPosition = onOptionMenuDraw();
			}
			// The result of onOptionMakePDF is returned directly, so super is not called for this
			// item.
			return onOptionMakePDF();
		}
		if (item.getItemId() == R.id.menu_homemenu) {
			onOptionHomeMenu();
		}
		else if (item.getItemId() == R.id.menu_register_for_notifications) {
			onOptionRegisterForNotifications();
		}
		else if (item.getItemId() == R.id.menu_notifications) {
			onOptionMenuNotifications();
		}
		else if (item.getItemId() == R.id.menu_contact_info) {
			if (isDrawboardVisible()){
				boolean markedAtPosition = onOptionMenuDraw();
			}
			return onOptionContatInfo();
		}
		else if (item.getItemId() == R.id.menu_white_board) {
			// Whiteboard, draw and contact info report the item handled by returning true
			// themselves.
			return onOptionWhiteBoard();
		}
		else if (item.getItemId() == R.id.menu_draw) {
			return onOptionMenuDraw();
		}
		else if (item.getItemId() == R.id.menu_draw2) {
			return onOptionMenuDraw();
		}
		else {
			if (item.getItemId() == R.id.menu_pdf) {
				if (isDrawboardVisible()) {
					boolean markedAtPosition = onOptionMenuDraw();
				}
				onOptionMenuPDF();
			}
			else if (item.getItemId() == R.id.menu_web) {
				onOptionMenuWeb();
			}
			else if (item.getItemId() == R.id.menu_audio) {
				onOptionMenuAudio();
			}
			else if (item.getItemId() == R.id.menu_video) {
				onOptionMenuVideo();
			}
			else if (item.getItemId() == R.id.menu_flipcharts) {
				onOptionReturnToFlipCharts();
			}
			// The remaining items run their action and then still pass the item on to the
			// superclass.
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the current slide's video by handing base_url + "/uploads/videoFiles/" + name to
	 * MyDownloadManager as an mp4 attachment; otherwise a dialog says no video is attached.
	 */
	private void onOptionMenuVideo() {
		// videofilename is the value last set from the current page; 8 characters or fewer counts
		// as no video.
		if (videofilename != null && videofilename.length() > 8){
			String full_url = getResources().getString(R.string.base_url) + "/uploads/videoFiles/" + videofilename;
			CDTraining attachment = new CDTraining();
			attachment.setName(getResources().getString(R.string.presentation_video_attachment));
			attachment.setType("mp4");
			attachment.setFile(full_url);
			new MyDownloadManager(MainActivity.this, attachment).processFile();
		}
		else {
			// no video is associated with this slide
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

			alertDialogBuilder.setTitle(R.string.presentation_no_video_title);

			alertDialogBuilder
				.setMessage(R.string.presentation_no_video_description)
				.setNegativeButton(R.string.presentation_no_video_okay,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});

			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();
		}
	}

	/**
	 * Toggles streaming playback of the current slide's audio from base_url +
	 * "/uploads/audioFiles/".
	 */
	private void onOptionMenuAudio() {
		if (audiofilename != null && audiofilename.length() > 8){
			String full_url = getResources().getString(R.string.base_url) + "/uploads/audioFiles/" + audiofilename;

			// A second tap while playing stops the player and returns it to the idle state instead
			// of restarting the track.
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				mMediaPlayer.reset();
				return;
			}
			// reset is needed before setDataSource, because the player may still hold a finished
			// or failed earlier source.
			mMediaPlayer.reset();
			try {
				mMediaPlayer.setDataSource(full_url);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				// prepare is synchronous and, for a network URL, returns only after enough data is
				// buffered, so the UI thread waits here.
				mMediaPlayer.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mMediaPlayer.start();
		}
		else {
			// no audio is associated with this slide
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

			alertDialogBuilder.setTitle(R.string.presentation_no_images_title);

			alertDialogBuilder
				.setMessage(R.string.presentation_no_images_description)
				.setNegativeButton(R.string.presentation_no_images_okay,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});

			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();
		}
	}

	/**
	 * Opens the current slide's web link in WebActivity, passing the address under the "url"
	 * extra; a link of 8 characters or fewer is ignored without any dialog.
	 */
	private void onOptionMenuWeb() {
		if(weburl != null) {
			int len = weburl.length();
			if (len > 8){
				String full_url;
				Intent intent;
				intent = new Intent(MainActivity.this, WebActivity.class);
				weburl = weburl.replace(" ", "");
				if (!weburl.startsWith("http")){
					full_url = "http://"+weburl;
				} else {
					full_url = weburl;
				}
				Bundle myData = new Bundle();
				myData.putString("url", full_url);
				intent.putExtras(myData);
				startActivity(intent);
			}
		}
	}

	/**
	 * Same flow as the video option with the pdfFiles folder and a pdf-typed attachment.
	 */
	private void onOptionMenuPDF() {
		if (pdffilename != null && pdffilename.length() > 8){
			String full_url = this.getResources().getString(R.string.base_url) + "/uploads/pdfFiles/" + this.pdffilename;
			CDTraining attachment = new CDTraining();
			attachment.setName(this.getResources().getString(R.string.presentation_pdf_attachment));
			attachment.setType("pdf");
			attachment.setFile(full_url);
			new MyDownloadManager(this, attachment).processFile();
		} else {
			// no pdf is associated with this slide
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setTitle(R.string.presentation_no_pdf_title);

			alertDialogBuilder
				.setMessage(R.string.presentation_no_pdf_description)
				.setNegativeButton(R.string.presentation_no_pdf_okay,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();
		}
	}

	/**
	 * Replaces the drawing fragment reference with a new one that has no arguments and is not yet
	 * added to any container.
	 */
	private void getMDrawFragmentForMailingPDF() {
		mDrawFragment = new FingerPaintFragment();
	}

	/**
	 * Toggles the drawing overlay for the current slide; returns true in both directions.
	 */
	private boolean onOptionMenuDraw() {

		// clear contents of pager view to only show FingerPaintFragment
		findViewById(R.id.pager).setBackgroundColor(Color.TRANSPARENT);

		// Turning off only hides the fragment, so the next toggle reuses it through the show
		// branch below.
		if (isDrawboardVisible()) { // draw board was on, now is off
			drawingBoardIsOn = false;
			hideDrawFragment(); // hides the existing drawing fragment
		}
		else { // draw board is off and should be turned on

			// A new fragment gets the slide id, presentation id and pager size as arguments;
			// replace removes every fragment currently in the rel_layout container before adding
			// it.
			if ( mDrawFragment == null ) {
				Bundle bundle = new Bundle();
				bundle.putInt("KEY_CURRENT_PAGE", mSlidesInDeck.get(mDrawCurrentPage).getSlideId());
				bundle.putInt("KEY_PRESENTATION_ID", mPresentationId);
				bundle.putInt("KEY_PAGE_HEIGHT", mPagerAdapter.getHeight());
				bundle.putInt("KEY_PAGE_WIDTH", mPagerAdapter.getWidth());

				mDrawFragment = new FingerPaintFragment();
				mDrawFragment.setArguments(bundle);
				getFragmentManager().beginTransaction().replace(R.id.rel_layout, mDrawFragment).addToBackStack(null).commit();

			}
			else {
				// When reused, the fragment is pointed at the slide now in view before being
				// shown, so the same instance can draw on different slides.
				mDrawFragment.setMCurrentPage(mSlidesInDeck.get(mDrawCurrentPage).getSlideId());
				getFragmentManager().beginTransaction().show(mDrawFragment).commit();
			}
			drawingBoardIsOn = true;
		}
		return true;
	}

	/**
	 * Keeps the instance so it can be shown again; does nothing if the draw board is already
	 * hidden or absent.
	 */
	public void hideDrawFragment() {
		if (isDrawboardVisible())
			getFragmentManager().beginTransaction().hide(mDrawFragment).commit();
	}

	/**
	 * Drops the instance so the next draw request builds a new fragment with fresh arguments.
	 */
	public void removeDrawFragment() {
		if (isDrawboardVisible()){
			getFragmentManager().beginTransaction().remove(mDrawFragment).commit();
			mDrawFragment = null;
		}
	}

	/**
	 * Toggles the whiteboard. Example: with the draw board on, opening the whiteboard hides the
	 * drawing; closing it calls onOptionMenuDraw, which finds the drawing hidden and shows it
	 * again.
	 */
	private boolean onOptionWhiteBoard() {

		if ( !isWhiteboardVisible() ) {
			if (drawingBoardIsOn){
				hideDrawFragment();
			}
			findViewById(R.id.whiteboard).setVisibility(View.VISIBLE);
			// KEY_CURRENT_PAGE -1 marks a drawing that belongs to no slide; add, unlike replace,
			// stacks it over whatever is already in rel_layout.
			mWhiteBoardFragment = new FingerPaintFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("KEY_CURRENT_PAGE", -1);
			mWhiteBoardFragment.setArguments(bundle);
			getFragmentManager().beginTransaction().add(R.id.rel_layout, mWhiteBoardFragment).addToBackStack(null).commit();
		}
		else {
			removeWhiteBoardFragment();
			if (drawingBoardIsOn){
				onOptionMenuDraw();
			}
		}
		return true;
	}

	/**
	 * Hides the whiteboard container view and removes the fragment; the null check makes a second
	 * call harmless.
	 */
	public void removeWhiteBoardFragment() {
		if (mWhiteBoardFragment != null){
			findViewById(R.id.whiteboard).setVisibility(View.INVISIBLE);
			getFragmentManager().beginTransaction().remove(mWhiteBoardFragment).commit();
			mWhiteBoardFragment = null;
		}
	}

	@SuppressWarnings("unused")
	private void onOptionHelp() {

		// Opens the help page from the web_link_help resource in CommonAPI's popup web view.
		Log.i("HelpIcon", "Help Clicked");
		String helpUrl = getResources().getString(R.string.web_link_help);
		CommonAPI.showUrlInPopupWebView(MainActivity.this, helpUrl);
	}

	/**
	 * Toggles the cover screen fragment and its container view together; always returns true.
	 */
	private boolean onOptionContatInfo() {

		if ( !isCoverScreenVisible() ){

			mCoverScreenView.setVisibility(View.VISIBLE);

			mCoverScreenFragment = new CoverScreenFragment();

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.add(R.id.rel_layout,mCoverScreenFragment);
			transaction.addToBackStack(null);
			transaction.commit();

		}
		else{
			// Remove the cover screen and covered clicking when we click on contact info
			removeContactFragment();
		}

		return true;
	}

	/**
	 * Clearing the static reference is what makes isCoverScreenVisible report false afterwards.
	 */
	public void removeContactFragment() {
		if (isCoverScreenVisible()){
			mCoverScreenView.setVisibility(View.INVISIBLE);
			getFragmentManager().beginTransaction().remove(mCoverScreenFragment).commit();
			mCoverScreenFragment = null;
		}
	}

	/**
	 * Lists all stored notifications in a modal popup under the home icon; tapping one shows its
	 * title and message in a dialog.
	 */
	private void onOptionMenuNotifications() {
		RuntimeExceptionDao<Notification, Integer> notificationDao = getHelper().getNotificationDao();
		List<Notification> notifications = notificationDao.queryForAll();
		final NotificationAdapter notificationsAdapter = new NotificationAdapter(this, R.layout.notifications_list_view, notifications);
		ListPopupWindow mListPopupWindow = new ListPopupWindow(this);
		mListPopupWindow.setAnchorView(findViewById(android.R.id.home));
		mListPopupWindow.setAdapter(notificationsAdapter);
		mListPopupWindow.setModal(true);
		// ListPopupWindow takes this width in pixels, so the popup is 400 px wide whatever the
		// screen density.
		mListPopupWindow.setContentWidth(400);
		mListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Notification notification = (Notification) notificationsAdapter.getItem(position);
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(notification.getMessage())
							.setTitle(notification.getTitle())
							.setPositiveButton("OK",null);

					AlertDialog dialog = builder.create();
					dialog.show();
			}
		});

		mListPopupWindow.show();
	}

	/**
	 * Pops every back stack entry on phones only; on tablets the stack is left as it is.
	 */
	public void clearBackStack() {
		if (mIsPhone) {
			// remove all fragments on the back stack on phones
			FragmentManager fm = this.getFragmentManager();
			if (fm.getBackStackEntryCount() > 0) {
		        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		    }
		}
	}

	@Override
	public void onBackPressed() {

		// Each back press closes one overlay in this order: cover screen, whiteboard, draw board;
		// only when none is open does the activity handle back itself.
		if (isCoverScreenVisible()) {
			removeContactFragment();
			clearBackStack();
		}
		else if ( mWhiteBoardFragment != null ){
			removeWhiteBoardFragment();
			clearBackStack();
		}
		else if (isDrawboardVisible()) {
			removeDrawFragment();
			clearBackStack();
		}
		else 
			super.onBackPressed();
	}

	/**
	 * Asks whether to subscribe to push notifications, but only once a user id is known.
	 */
	private void onOptionRegisterForNotifications() {

		GCMIntentService.mIsPhone = mIsPhone;
		// -1 means unknown; the id cached in GCMIntentService is filled from the USER_ID
		// preference, and if that is also missing no dialog is shown.
		if ( GCMIntentService.UserID == -1 ){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			int userid = prefs.getInt("USER_ID", -1);
			GCMIntentService.UserID = userid;
		}
		if ( GCMIntentService.UserID != -1 ){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder
				.setTitle("Push Notifications Subscription")
				.setMessage("Do you want to register for Push Notifications?")
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					// Both answers pass team -1 to GCMIntentService, one to remove the
					// registration and one to add it.
					public void onClick(DialogInterface dialog,int id) {
						// remove registration for push notifications from the push server
						GCMIntentService.removePushForTeam(-1,ctx);
					}
				})
				.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						// add registration for push notifications from the push server
						GCMIntentService.registerPushForTeam(-1,ctx);
					}
				});

			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();
		}
	}

	private void onOptionHomeMenu() {
		Intent myintent;
        // The use_custom_home string resource, compared case-insensitively with "true", picks
        // which home activity opens.
        if ( getString(R.string.use_custom_home).equalsIgnoreCase("true") ){
            myintent = new Intent(MainActivity.this, CustomHomeActivity.class);
        }
        else {
            myintent = new Intent(MainActivity.this, HomeActivity.class);
        }
		startActivity(myintent);
	}

	private void onOptionReturnToFlipCharts() {
		Intent intent;
		intent = new Intent(MainActivity.this, FlipChartActivity.class);
		startActivity(intent);
	}

	/**
	 * Builds the share package: saves drawings, collects images into a zip, uploads it in the
	 * background, then shares a PDF link with a per-slide list of media links. Returns true early
	 * only if the zip was not created.
	 */
	private boolean onOptionMakePDF() {
		
		Date cDate = new Date();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(cDate);

		// the generated names end up in the shared pdf url, so they must not be guessable
		Random rnd = new SecureRandom();
		// nextInt(Integer.MAX_VALUE) gives 0 to MAX_VALUE - 1, so each number lies in 1 to
		// MAX_VALUE; the two are joined as text, so 42 and 7 give "427".
		int num1 = rnd.nextInt(Integer.MAX_VALUE) + 1;
		int num2 = rnd.nextInt(Integer.MAX_VALUE) + 1;

		// The zip and the pdf share one stem, date plus the random digits, differing only in
		// suffix.
		zipfname = today+"-"+num1+num2+"-PDF.zip";
		pdffname = today+"-"+num1+num2+".pdf";
		slideOrder = "";

		String path = getFilesDir().getPath() + "/";

		Log.i("dana", "mDrawFragment visiblity: " + isDrawboardVisible());
		// The open drawing is written to disk first, so the file check below sees the latest
		// strokes.
		if ((isDrawboardVisible()) && (!mDrawFragment.isHidden())) {
			if (mDrawFragment.mCanvasView != null) {
				if (mDrawFragment.mCanvasView.mBitmap != null) {
					Log.i("dana", "mDrawFragment.mCanvasView.mBitmap is good to go");
					mDrawFragment.mCanvasView.saveToFile(false);
				}
			}
		}

		Slide s;
		int num_slides = mSlidesInDeck.size();

		for (int i=0; i < num_slides; i++) {
			s = mSlidesInDeck.get(i);

			// Drawings are stored by slide id but packaged by slide position; for presentation 5,
			// slide id 12 at position 2 is copied from "5_o12.png" to "5_o2.png.tmp".
			String oldFileName = mPresentationId + "_o" + s.getSlideId() + ".png";
			String oldFilePath = path + oldFileName;
			File oldFile = new File(oldFilePath);

			if (fileExistance(oldFileName)) {
				Log.i("dana", "this slide has drawings: " + oldFileName);

				String newFileName = mPresentationId + "_o" + s.getSlidePosition() + ".png";
				String newFilePath = path + newFileName;
				// Copying to a .tmp name first keeps sources intact: if slide id 2 sits at
				// position 1 and slide id 1 at position 2, writing "5_o1.png" directly would
				// overwrite slide 1's own drawing before it is read.
				File newFile = new File(newFilePath + ".tmp");

				InputStream in = null;
				OutputStream out = null;

				try {
					in = new FileInputStream(oldFile);
					out = new FileOutputStream(newFile);

					byte[] buffer = new byte[1024];
					int read;
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					try {
						in.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					try {
						out.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}

				// add each slide image to zip file list
				this.zipfileList.add(newFileName);

			}


			// append the slide position followed by a "~"
			this.slideOrder += s.getSlidePosition() + "~";

		}

		// Only after every copy has finished are the .tmp files renamed to the names already
		// queued in zipfileList.
		for (String file : this.zipfileList) {
			new File(path + file + ".tmp").renameTo(new File(path + file));
		}

		// now we can log all zip file member names
		int i = 0;
		// A logging pass that tries to decode each queued image and reports whether it could; it
		// changes no state.
		Log.i("dana", " ");
		for(String file : this.zipfileList) {
			Log.i("dana", " ----- ");
			Log.i("dana", "slide: " + file);

			if (i == 0) {
				Bitmap test1 = BitmapFactory.decodeFile(path + file);
				if (test1 == null) {
					Log.i("dana", "bitmap for " + file + " was empty.");
					Log.i("dana", " ----- ");
				}
				else {
					Log.i("dana", "bitmap: " + test1);
					Log.i("dana", " ----- ");
				}
			}
			else {
				Bitmap test2 = BitmapFactory.decodeFile(file);
				if (test2 == null) {
					Log.i("dana", "bitmap for " + file + " was empty.");
					Log.i("dana", " ----- ");
				}
				else {
					Log.i("dana", "bitmap: " + test2);
					Log.i("dana", " ----- ");
				}
			}

			i++;
		}


		// now chop off the last tilde
		if (this.slideOrder.length() > 0)
			this.slideOrder = this.slideOrder.substring(0,this.slideOrder.length()-1);

		Log.d(LOG_TAG, "slideOrder: " + slideOrder);

		// The whiteboard is saved before its png is checked, so the current strokes are included.
		if ((mWhiteBoardFragment != null) && (mWhiteBoardFragment.mCanvasView != null)) {
			mWhiteBoardFragment.mCanvasView.saveToFile(false);
		}

		if (fileExistance("whiteboard.png")) {
			try {

				Bitmap bmp = BitmapFactory.decodeFile(path + "whiteboard.png");

				Bitmap newBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
						bmp.getConfig());
				Canvas canvas = new Canvas(newBitmap);

				// JPEG stores no alpha, so the drawing is first laid over white; otherwise its
				// transparent areas would not come out white.
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(bmp, 0f, 0f, null);
				FileOutputStream out;
				out = new FileOutputStream(path + "whiteboard.jpg");

				newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				this.zipfileList.add("whiteboard.jpg");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The cover screen saves its drawing and its account details before the png check below.
		if ((mCoverScreenFragment != null) && (mCoverScreenFragment.mCanvasView != null)) {
			mCoverScreenFragment.mCanvasView.saveToFile(false);
			mCoverScreenFragment.saveMyAccount();
		}

		if (fileExistance("finalCoverSlide.png")) {
			try {

				Bitmap bmp = BitmapFactory.decodeFile(path + "finalCoverSlide.png");
				Bitmap newBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
						bmp.getConfig());
				Canvas canvas = new Canvas(newBitmap);

				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(bmp, 0f, 0f, null);
				FileOutputStream out;
				out = new FileOutputStream(path + "finalCoverSlide.jpg");

				newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				this.zipfileList.add("finalCoverSlide.jpg");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Built from the same directory fileExistance checks, so the later lookup by zipfname
		// finds this file.
		zipfullpath = getFilesDir().getPath() + "/" + zipfname;

		Log.d(LOG_TAG, "zipfname: " + zipfname);
		Log.d(LOG_TAG, "zipfullpath: " + zipfullpath);
		for (i=0; i < this.zipfileList.size(); i++)
			Log.d(LOG_TAG, " :> " + this.zipfileList.get(i));


		// zipIt consumes and clears zipfileList.
		zipIt(zipfullpath);


		if (fileExistance(zipfname)){
			Log.d(LOG_TAG, "zip file found: "+ zipfname);
		} else {
			Log.e(LOG_TAG, "zip file not found: "+ zipfname);
			// Without the zip there is nothing to upload, so sharing stops here.
			return true;
		}

		// uploadFile blocks until the server answers, so it runs on its own thread; sharing
		// continues at once without waiting for the upload to finish.
		new Thread(new Runnable() {
			@Override
			public void run() {
				uploadFile(zipfullpath, zipfname, deviceToken);
			}
		}).start();

		// Looks up the title of this presentation for the email; it stays empty if the query fails
		// or no row matches.
		List<FCPresentation> presentationsList = null;
		QueryBuilder<FCPresentation, Integer> queryBuilder = getHelper().getPresentationDao().queryBuilder();
		try {
			presentationsList = queryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		String emailPresentationTitle = "";
		if (presentationsList != null) {
			for(FCPresentation pres: presentationsList) {
				if (pres != null) {
					// equals compares Integer values here, so matching does not depend on the
					// boxed objects being identical.
					if (pres.getPresentationID().equals(mPresentationId)) {
						emailPresentationTitle = pres.getTitle();
						break;
					}
				}
			}
		}

		// The whiteboard is closed and its container hidden once its image has been packaged.
		if (isWhiteboardVisible()) {
			removeWhiteBoardFragment();
		}

		// hide the white board
		findViewById(R.id.whiteboard).setVisibility(View.INVISIBLE);

		CCUsageStatsManager.setContext(this.getBaseContext());
		CCUsageStatsManager.logUsageActionForItem(CCUsageStatsManager.UsageStatAction.US_SharePresentationAction, mPresentationId);

		String emailSlidesLinks = "";
		String emailurl;
		String link = "";
        Integer slide_position = 1;

        String emailLinks;
        Boolean display_this_slide = false;
        // Builds an HTML block for each slide that has any media; unlike the menu icons, any
        // non-empty name counts here.
        for(Slide slide: mSlidesInDeck){
            emailLinks = "";
            link = "";
            display_this_slide = false;
            // Links are added in the order video, audio, pdf, web, and link keeps the last one
            // set: a slide with audio and a pdf lists both, then shows the pdf address in
            // parentheses.
            if (slide.getVideoFilename().length() > 0){
                link = getResources().getString(R.string.base_url) + "/uploads/videoFiles/" + slide.getVideoFilename();
                emailLinks += "- " + getResources().getString(R.string.presentation_email_video) + ": <a href='" + link + "'>"
                        + getResources().getString(R.string.presentation_email_click_to_view_link) + "</a>" + "<br>";
                display_this_slide = true;
            }
            if (slide.getAudioFilename().length() > 0){
                link = getResources().getString(R.string.base_url) + "/uploads/audioFiles/" + slide.getAudioFilename();
                emailLinks += "- " + getResources().getString(R.string.presentation_email_audio) + ": <a href='" + link + "'>"
                        + getResources().getString(R.string.presentation_email_click_to_view_link) + "</a>"+ "<br>";
                display_this_slide = true;
            }
            if (slide.getPdfFilename().length() > 0){
                link = getResources().getString(R.string.base_url) + "/uploads/pdfFiles/" + slide.getPdfFilename();
                emailLinks += "- " + getResources().getString(R.string.presentation_email_pdf) + ": <a href='" + link + "'>"
                        + getResources().getString(R.string.presentation_email_click_to_view_link) + "</a>"+ "<br>";
                display_this_slide = true;
            }
            if (slide.getWebURL().length() > 0){
                link = slide.getWebURL();
                emailLinks += "- " + getResources().getString(R.string.presentation_email_link)+ ": <a href='" + link + "'>" + slide.getWebURL() + "</a>"+ "<br>";
                display_this_slide = true;
            }
            if (display_this_slide) {
                emailLinks += " ("+link+")<br />";

                String emailSlides;

                // A named slide uses its name as the heading, and any other slide uses its stored
                // position number.
                if (slide.getSlideName() != null && slide.getSlideName().length() > 0){
                    // this slide is a custom one and has a name to use in the display
                    emailSlides = "<br><b>" + slide.getSlideName() + "</b><br>";
                }
                else {
                    // this slide will be displayed by number
                    // <br><b>Slide #3</b><br>
                    emailSlides = "<br><b>"  + getResources().getString(R.string.presentation_email_slide) + " #" + slide.getSlidePosition() + "</b><br>";
                }
                emailSlidesLinks += emailSlides + emailLinks;
            }
            slide_position++;
		}

		// Address of the finished PDF on the server, built from pdffname, which shares its stem
		// with the uploaded zip.
		emailurl = getResources().getString(R.string.base_url) + "/uploads/finalPDFs/" + pdffname;
		
		// The use_history string resource picks between the app's share fragment and a plain email
		// chooser.
		if ( getString(R.string.use_history).equalsIgnoreCase("true") ){

			fragmentShareToContact = new FragmentShareToContact();

			Log.i("dana", "about to share 4");

			// The " [share_url] " marker stands in the text where the link belongs; toString on
			// the Spanned keeps only plain text, with the HTML tags removed.
			Spanned shareText = Html.fromHtml(
					getResources().getString(R.string.presentation_email_introduction) + "<br><br>" +
					getResources().getString(R.string.presentation_email_pdf_link) + ": <br>"+
					" [share_url] " +
					"<br><br>" +
					"-------------------------------------<br>" +
					getResources().getString(R.string.presentation_email_slide_media_list) + " \"" + emailPresentationTitle + "\"" + "<br>" +
					emailSlidesLinks);

			CommonAPI.shareWithOptionsNoPrompt(this, fragmentShareToContact, shareText.toString(),
					getResources().getString(R.string.presentation_email_subject), "",
					"" + mPresentationId, "Presentation", pdffname, 0, "", 0, 0);

			// Raised so the share fragment's container is drawn above the pager and the overlays.
			findViewById(R.id.flFragmentContainer).bringToFront();

		}
		else {
			// The email path passes the Spanned body and declares it as HTML, so mail apps that
			// accept styled text keep the links clickable.
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.presentation_email_subject));

			Spanned emailBody = Html.fromHtml(
					getResources().getString(R.string.presentation_email_introduction) + "<br><br>" +

					"<a href=\"" + emailurl + "\">" + getResources().getString(R.string.presentation_email_pdf_link) + "</a>" +
					"(url: " + emailurl +")" +
					"<br><br>" +
					"-------------------------------------<br>" +
					getResources().getString(R.string.presentation_email_slide_media_list) + " \"" + emailPresentationTitle + "\"" + "<br>" +
					emailSlidesLinks);

			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
			emailIntent.setType("text/html");

			startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.presentation_email_client_select)));
		}

		return false;
	}


	private boolean isWhiteboardVisible() {
		return mWhiteBoardFragment != null;
	}

	/**
	 * True only when the fragment exists and is currently visible, meaning added, not hidden and
	 * attached; a hidden draw fragment counts as off.
	 */
	private boolean isDrawboardVisible() {
		return (mDrawFragment == null)? false : mDrawFragment.isVisible();
	}

	private boolean isCoverScreenVisible() {
		return mCoverScreenFragment != null;
	}

	/**
	 * Moves a thumbnail from one row to another and makes the same move in the pager, keeping row
	 * i and page i on the same slide; a drop in place changes nothing.
	 */
	private DragSortListView.DropListener onDrop =
			new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				String item = mSlidesInDeckAdapter.getItem(from);
				mSlidesInDeckAdapter.remove(item);
				mSlidesInDeckAdapter.insert(item, to);
				
				mPagerAdapter.move(from, to);
			}
		}
	};

	/**
	 * Takes the swiped slide out of both the deck list and the pager, and adds its thumbnail to
	 * the not-in-deck list.
	 */
	private DragSortListView.RemoveListener onRemove = 
			new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			String item = mSlidesInDeckAdapter.getItem(which);
			mSlidesInDeckAdapter.remove(item);
			mSlidesNotInDeckAdapter.add(item);
			
			mPagerAdapter.remove(which);
		}
	};
	
	private AdapterView.OnItemClickListener onClick = 
			new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// View content page of clicked preview icon
			mPager.setCurrentItem(arg2);
		}
	};

	/**
	 * Takes a View so it can serve as a click handler; hides both side panels and shows the plus
	 * button that reopens them.
	 */
	public void hideSidePanelsAction(View v) {
		// Has to be a better way than using a hard-coded id value to find our view?
		RelativeLayout panel = (RelativeLayout)this.findViewById(R.id.slides_panel);
		panel.setVisibility(View.GONE);

		// Has to be a better way than using a hard-coded id value to find our view?
		RelativeLayout panel1 = (RelativeLayout)this.findViewById(R.id.slides_to_add_panel);
		panel1.setVisibility(View.GONE);
		
		// Has to be a better way than using a hard-coded id value to find our view?
		ImageButton btn = (ImageButton)this.findViewById(R.id.plusBtn);
		btn.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides only the add panel and shows the plus button again.
	 */
	public void hideSlidesToAddPanelsAction(View v) {
		
		// Has to be a better way than using a hard-coded id value to find our view?
		RelativeLayout panel1 = (RelativeLayout)this.findViewById(R.id.slides_to_add_panel);
		panel1.setVisibility(View.GONE);
		
		// Has to be a better way than using a hard-coded id value to find our view?
		ImageButton btn = (ImageButton)this.findViewById(R.id.plusBtn);
		btn.setVisibility(View.VISIBLE);
	}

	/**
	 * First press shows the slide panel; pressing again while it is showing opens the add panel
	 * and hides the plus button.
	 */
	public void expandLeftPanelsAction(View v) {
		// Has to be a better way than using a hard-coded id value to find our view?
		Log.d("Robin", "expandLeftPanelsAction");
		RelativeLayout panel = (RelativeLayout)this.findViewById(R.id.slides_panel);
		Boolean isSlidePanelVisible = panel.getVisibility() == View.VISIBLE;
		if(!isSlidePanelVisible){
			
		    panel.setVisibility(View.VISIBLE);
		}else{
			RelativeLayout panel1 = (RelativeLayout)this.findViewById(R.id.slides_to_add_panel);
		    panel1.setVisibility(View.VISIBLE);
			
			// Has to be a better way than using a hard-coded id value to find our view?
			ImageButton btn = (ImageButton)this.findViewById(R.id.plusBtn);
			btn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Divides by the display density: at density 2.0, 100 px is 50 dp.
	 */
	public static float dpFromPx(final Context context, final float px) {
	    return px / context.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Multiplies by the display density: at density 2.0, 50 dp is 100 px.
	 */
	public static float pxFromDp(final Context context, final float dp) {
	    return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Set in onCreate to the application context and used where a context is needed outside the
	 * activity's own calls, such as the preference lookup and push registration.
	 */
	public Context ctx;
	
	/**
	 * Loads the presentation's slides in ascending slidePosition order into mSlidesInDeck; on
	 * SQLException the field keeps its earlier value.
	 */
	private void updateSlidesInDeck() {
		Log.d(LOG_TAG, "updateSlidesInDeck()");
		QueryBuilder<Slide,Integer> queryBuilder = mSlideDao.queryBuilder();
		try {
			queryBuilder.where().eq("presentation_id", mPresentationId);
			queryBuilder.orderBy("slidePosition",true);
			mSlidesInDeck = queryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// The not-in-deck list starts empty whatever value mIsFree has.
		if ( !mIsFree )
			mSlidesNotInDeck = new ArrayList<Slide>();
		else
			mSlidesNotInDeck = new ArrayList<Slide>();
		
		Log.d(LOG_TAG, "Slides in db: " + mSlidesInDeck.size());
	}

	/**
	 * Starts TeamAsyncTask with a single empty-string parameter to download team information.
	 */
	void updateTeams() {
		// Download team info
		TeamAsyncTask teamAsyncTask = new TeamAsyncTask(this);
		String[] params = new String[] { "" };
		teamAsyncTask.execute(params);
	}
	
	/**
	 * Empties the deck: the in-deck list and the pager get fresh empty adapters, and every slide
	 * of the presentation is reloaded into the not-in-deck list.
	 */
	public void removeAllAction(View v) {
		mSlidesInDeck = new ArrayList<Slide>();
		ArrayList<String> list = new ArrayList<String>();
		mSlidesInDeckAdapter = new SlidePreviewAdapter(this,
				R.layout.list_item_slide_preview, R.id.text, list);
		mSlidesInDeckListView.setAdapter(mSlidesInDeckAdapter);
		
		QueryBuilder<Slide,Integer> queryBuilder = mSlideDao.queryBuilder();
		try {
			queryBuilder.where().eq("presentation_id", mPresentationId);
			queryBuilder.orderBy("slidePosition",true);
			mSlidesNotInDeck = queryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		list = new ArrayList<String>();
		for (Slide s : mSlidesNotInDeck) {
			list.add(s.getSlideThumbnailFilename());
		}
		mSlidesNotInDeckAdapter = new SlidePreviewAdapter(this,
				R.layout.list_item_slide_preview, R.id.text, list);
		mSlidesNotInDeckListView.setAdapter(mSlidesNotInDeckAdapter);
		
		// A new pager adapter is needed because the old one still holds the previous list.
		mPagerAdapter = new SlidePagerAdapter(getSupportFragmentManager(), mSlidesInDeck);
		mPager.setAdapter(mPagerAdapter);
	}

	/**
	 * The reverse of removeAllAction: every slide is reloaded into the deck in position order and
	 * the not-in-deck list is emptied.
	 */
	public void addAllAction(View v) {
		QueryBuilder<Slide,Integer> queryBuilder = mSlideDao.queryBuilder();
		try {
			queryBuilder.where().eq("presentation_id", mPresentationId);
			queryBuilder.orderBy("slidePosition",true);
			mSlidesInDeck = queryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		ArrayList<String> list = new ArrayList<String>();
		for (Slide s : mSlidesInDeck) {
			list.add(s.getSlideThumbnailFilename());
		}
		mSlidesInDeckAdapter = new SlidePreviewAdapter(this,
				R.layout.list_item_slide_preview, R.id.text, list);
		mSlidesInDeckListView.setAdapter(mSlidesInDeckAdapter);
		
		mSlidesNotInDeck = new ArrayList<Slide>();
		ArrayList<String> list1 = new ArrayList<String>();
		mSlidesNotInDeckAdapter = new SlidePreviewAdapter(this,
				R.layout.list_item_slide_preview, R.id.text, list1);
		mSlidesNotInDeckListView.setAdapter(mSlidesNotInDeckAdapter);
		
		mPagerAdapter = new SlidePagerAdapter(getSupportFragmentManager(), mSlidesInDeck);
		mPager.setAdapter(mPagerAdapter);
	}

	/**
	 * Deletes a file from the private files directory if it exists; a missing file is not an
	 * error.
	 */
	private void eraseFile(String fileName) {
		File file = getBaseContext().getFileStreamPath(fileName);
		if (file.exists()) file.delete();
	}

	/**
	 * Removes both the png each overlay saves and the jpg made from it for sharing.
	 */
	private void clearOverlayFiles() {
		eraseFile("whiteboard.png");
		eraseFile("whiteboard.jpg");
		eraseFile("finalCoverSlide.png");
		eraseFile("finalCoverSlide.jpg");
	}

	/**
	 * Uses the slide-id naming from onOptionMakePDF, so it removes the drawings themselves but not
	 * the position-named copies made for the zip.
	 */
	private void clearDrawingsOnPDF() {
		for (int i = 0; i < mSlidesInDeck.size(); i++){
			eraseFile(mPresentationId + "_o" + mSlidesInDeck.get(i).getSlideId() + ".png");
		}
	}
}
