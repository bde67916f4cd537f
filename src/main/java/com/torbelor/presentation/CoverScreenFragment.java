/*
 * Collects the user's contact details and a photo in a form, restores them when the view is
 * created, and renders them into a fixed 1024x768 cover slide saved as a PNG when the view is
 * destroyed. onCreateView reads a user id from default shared preferences, loads that User through
 * an ORMLite DAO, and reloads the last photo from photo.jpg in the cache directory. A chooser
 * offers camera capture or a gallery pick, and onActivityResult handles the result; cloud gallery
 * images are downloaded on a worker thread and applied back on the UI thread. onDestroyView draws
 * the slide through MyView, recycles bitmaps, writes the form back to the database and releases
 * the helper.
 */
package com.torbelor.presentation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/*
 * this class displays the first slide and collects from the user all the 
 * information that will be shown in the first slide of the slideshow,
 * it is also responsible to save and load those user files
 */
public class CoverScreenFragment extends Fragment {

	// declaring object to be able to interact with database
	private DatabaseHelper databaseHelper = null;

	// delcaring the DAO that interacts with database
	private RuntimeExceptionDao<User, Integer> mUserDao = null;
	// delcaring the user object that interacts with DB
	private User mUser = null;

	/**
	 * Built from the runtime class, so a subclass logs under its own simple name.
	 */
	private final String LOG_TAG = getClass().getSimpleName();

	/**
	 * Draws the background and the photo in saveToFile; onCreateView turns on anti-aliasing and
	 * dithering.
	 */
	private Paint mPaint;

	/**
	 * saveToFile changes its colour and size several times while drawing, so the red and size 30
	 * set in onCreateView never reach the slide.
	 */
	private Paint textpaint;
	private Paint linepaint;

	/**
	 * Decoded in onCreateView; saveToFile draws background and reads the bars' heights, so
	 * onCreateView must run before any render.
	 */
	private Bitmap background;
	private Bitmap topbar;
	private Bitmap bottombar;

	/**
	 * Used as an off-screen renderer: onCreateView gives it a 1024x768 bitmap and canvas, and
	 * onDestroyView calls its saveToFile.
	 */
	public MyView mCanvasView;
	private View mCanvasViewInflated;
	private Bundle mSavedInstanceState;

	// elements from the user interface
	EditText name;
	EditText email;
	EditText phone;
	EditText webUrl;
	EditText notes;
	ImageView mPhotoIV;

	// code to identify select a photo intent
	final int REQ_CODE_CHOOSE_PHOTO = 1;
	Uri mCapturedImageURI;
	/**
	 * Cache file name of the current photo; getBitmap also uses it with contact_id appended as the
	 * download file name.
	 */
	private final String PHOTO_FILE = "photo.jpg";
	int contact_id = 0;

	/**
	 * Shared by the form and the slide renderer; set by the cache load, the camera, a gallery
	 * decode or the background download, and recycled and nulled in onDestroyView.
	 */
	private Bitmap mPhotoBitmap = null;

	/**
	 * Wires up the form, fills it from the database and the photo cache, prepares the slide canvas
	 * and paints, and hooks the two photo buttons.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mSavedInstanceState = savedInstanceState;

		mCanvasViewInflated = inflater.inflate(R.layout.activity_cover_screen,
				container, false);

		// Keeps the soft keyboard hidden when the form first appears.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mCanvasView = new MyView(mCanvasViewInflated.getContext());

		// getting the GUI elements
		mPhotoIV = (ImageView) mCanvasViewInflated
				.findViewById(R.id.photoIV);
		name = (EditText) mCanvasViewInflated.findViewById(R.id.nameET);
		phone = (EditText) mCanvasViewInflated.findViewById(R.id.phoneET);
		email = (EditText) mCanvasViewInflated.findViewById(R.id.emailET);
		webUrl = (EditText) mCanvasViewInflated.findViewById(R.id.webET);
		notes = (EditText) mCanvasViewInflated.findViewById(R.id.notesET);

		// get user information
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity()
						.getApplicationContext());
		// A value of 0 means no saved user, so mUser stays null and saveMyAccount later creates a
		// new User.
		Integer userID = prefs.getInt("USER_ID", 0);
		if (userID != 0) {
			// loading the user from the db
			mUserDao = getHelper().getUserDao();
			mUser = mUserDao.queryForId(userID);
			// populating GUI
			name.setText(mUser.getFirstName() + " " + mUser.getLastName());
			phone.setText(mUser.getPhone());
			email.setText(mUser.getEmail());
			webUrl.setText(mUser.getPersonalURL());
			notes.setText(mUser.getComments());
		}

		// Catching Error also covers an OutOfMemoryError from decoding a large cached photo, so
		// the view still comes up with no photo.
		try {
			// loading the previously saved photo from the cache
			mPhotoBitmap = loadBitmapFromFile();
			if (mPhotoBitmap != null) {
				// populating the image view with the saved bitmap
				mPhotoIV.setImageBitmap(mPhotoBitmap);
				adjustPhotoBorders();
			}
		} catch (Exception ex) {
			Log.i(LOG_TAG, "Exception in bitmap loading: " + ex.getMessage());
		} catch (Error er) {
			Log.i(LOG_TAG, "Error in bitmap loading: " + er.getMessage());
		}

		// The size matches the 1024x768 destination rectangle used by saveToFile.
		mCanvasView.mBitmap = Bitmap.createBitmap(1024, 768,
				Config.ARGB_8888);
		mCanvasView.mCanvas = new Canvas(mCanvasView.mBitmap);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(0xFFFF0000);

		textpaint = new Paint();
		textpaint.setColor(0xFFFF0000);
		textpaint.setTextSize(30);

		linepaint = new Paint();
		linepaint.setColor(Color.DKGRAY);
		linepaint.setStrokeWidth(0);

		background = BitmapFactory.decodeResource(getResources(),
				R.drawable.v2_bizapp_background_red);
		topbar = BitmapFactory.decodeResource(getResources(),
				R.drawable.bizapp_header);
		// Same drawable as topbar; only its height is read.
		bottombar = BitmapFactory.decodeResource(getResources(),
				R.drawable.bizapp_header);


		// *****************************************
		// ** Handler for the Add Picture Button
		// *****************************************

		ImageButton addPictureImageButton = (ImageButton) mCanvasViewInflated
				.findViewById(R.id.choose_photo_image_button);
		// Both buttons just delegate to the fragment's action methods.
		addPictureImageButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CoverScreenFragment.this.choosePhotoAction(v);
			}
		});

		// *****************************************
		// ** Handler for the Clear Pictures Button
		// *****************************************
		ImageButton clearPicture = (ImageButton) mCanvasViewInflated
				.findViewById(R.id.clear_photo_image_button);
		clearPicture.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CoverScreenFragment.this.clearPhotoAction(v);
			}
		});

		return mCanvasViewInflated;

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// saveToFile reads mPhotoBitmap and the text fields, so it must run before the photo is
		// recycled below; it also recycles the canvas bitmap after writing the PNG.
		mCanvasViewInflated.invalidate();
		mCanvasView.invalidate();
		mCanvasView.saveToFile();

		if (mPhotoBitmap != null) {
			mPhotoBitmap.recycle();
			mPhotoBitmap = null;
		}

		if (mCanvasView.mBitmap != null) {
			mCanvasView.mBitmap.recycle();
		}
		mCanvasView.setVisibility(View.INVISIBLE);

		mCanvasViewInflated.setVisibility(View.INVISIBLE);

		// Reads the text fields, so it runs while the views still exist.
		saveMyAccount();

		// close the connection to the db
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	/**
	 * Returns the database helper instance.
	 * 
	 * @return Helper instance.
	 */
	private DatabaseHelper getHelper() {
		// checking to see if the db is already initialized
		if (databaseHelper == null) {
			// Acquired lazily on first use and kept until onDestroyView releases it.
			databaseHelper = OpenHelperManager.getHelper(getActivity(),
					DatabaseHelper.class);
		}

		return databaseHelper;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	// *****************************************************************
	// ** CoverScreenFragment the photo imageiew will be resized according
	// ** to the destiantion rectangle we are using, in order to
	// ** show the image with propper ratio
	// *******************************************************************
	private void adjustPhotoBorders() {
		// Keeps the layout width and sets the height to preserve the photo's aspect ratio.
		// Example: width 300 and an 800x600 photo give ratio 0.375 and height 225. Relies on
		// mPhotoBitmap being non-null and lp.width being a fixed pixel width.
		ViewGroup.LayoutParams lp = mPhotoIV.getLayoutParams();

		float destwidth = lp.width;
		float width = mPhotoBitmap.getWidth();
		float height = mPhotoBitmap.getHeight();
		float ratio = 0;
		ratio = destwidth / width;
		lp.height = (int) (height * ratio);

		mPhotoIV.setLayoutParams(lp);
	}

	// ******************************************************
	// ** CoverScreenFragment Request the user to select a photo
	// *****************************************************
	public void choosePhotoAction(View v) {

		// Camera capture is the chooser's main target, and the gallery pick is added through
		// EXTRA_INITIAL_INTENTS, so both show in one list; the result comes back to
		// onActivityResult under REQ_CODE_CHOOSE_PHOTO.
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		Intent chooser = Intent.createChooser(
				cameraIntent,
				getResources().getString(
						R.string.account_select_or_take_photo));
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				new Intent[] { photoPickerIntent });
		startActivityForResult(chooser, REQ_CODE_CHOOSE_PHOTO);
	}

	public void clearPhotoAction(View v) {
		// Also empties photo.jpg, so loadBitmapFromFile finds no photo on the next onCreateView.
		mPhotoIV.setImageBitmap(null);
		saveBitmapToFile(null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled chooser returns null data and nothing changes.
		switch (requestCode) {
		case REQ_CODE_CHOOSE_PHOTO:
			if (data != null) {
				Bundle extras = data.getExtras();

				// A camera capture without EXTRA_OUTPUT returns no URI, only a small thumbnail in
				// the "data" extra.
				if (data.getData() == null) {
					// ** the image was taken with the camera
					if (extras == null)
						break;
					mPhotoBitmap = (Bitmap) extras.get("data");
					mPhotoIV.setImageBitmap(mPhotoBitmap);
					adjustPhotoBorders();
					saveBitmapToFile(mPhotoBitmap);
					break;
				}

				// If we got here, the image was selected from gallery
				Uri selectedImage = data.getData();
				// Asks for the local file path and the display name of the picked image.
				String[] filePathColumn = { MediaStore.Images.Media.DATA,
						"_display_name" };
				Cursor cursor = getActivity().getContentResolver().query(
						(Uri) selectedImage, filePathColumn, null, null, null);

				// Rewrites the old gallery authority to the newer one so the check below sends
				// both to the download path; the cursor was already queried with the unchanged
				// URI.
				if (selectedImage.toString().startsWith(
						"content://com.android.gallery3d.provider")) {
					selectedImage = Uri
							.parse(selectedImage
									.toString()
									.replace(
											"com.android.gallery3d",
											"com.google.android.gallery3d"));

				}

				if (cursor != null) {
					cursor.moveToFirst();
					// Now retrieve it from the cursor
					int columnIndex = cursor
							.getColumnIndex(MediaStore.Images.Media.DATA);

					// Cloud images have no local path, so getBitmap copies them through the
					// content resolver on a new thread; this path runs only when the DISPLAY_NAME
					// column exists.
					if (selectedImage.toString().startsWith(
							"content://com.google.android.gallery3d")) {
						// the picture is located on the cloud, it does not
						// exists locally, so it is fetched on a background thread

						// read the file name field to form a filename for the
						// download
						columnIndex = cursor
								.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);

						if (columnIndex != -1) {
							
							// Captured as finals for the runnables; the activity is taken now
							// because getActivity can return null once the fragment is detached.
							final Uri uriurl = selectedImage;
							final Activity activity = getActivity();
							
							new Thread(new Runnable() {
								public void run() {
		
								final Bitmap bm = getBitmap(
										PHOTO_FILE + contact_id, uriurl);
		
								activity.runOnUiThread(new Runnable() {
										public void run() {
											// Skips the update when the download failed or the
											// fragment's view was destroyed meanwhile.
											if (bm == null || getView() == null)
												return;
											mPhotoBitmap = bm;
											mPhotoIV.setImageBitmap(mPhotoBitmap);
											adjustPhotoBorders();
											saveBitmapToFile(mPhotoBitmap);
									}
									});
		
								}
							}).start();
						}
						break;
					}

					// carregant image
					String filePath = cursor.getString(columnIndex);
					cursor.close();

					mPhotoBitmap = BitmapFactory.decodeFile(filePath);
					mPhotoIV.setImageBitmap(mPhotoBitmap);

					// saveBitmapToFile still runs on a failed decode and then leaves an empty
					// cache file.
					if (mPhotoBitmap != null)
						adjustPhotoBorders();

					saveBitmapToFile(mPhotoBitmap);
				}
				break;

			}
		}
	}

	// **************************************************************
	// ** CoverScreenFragment saveBitmapToFile
	// **************************************************************
	private void saveBitmapToFile(Bitmap bitmap) {
		// Overwrites photo.jpg in the cache directory with a JPEG at quality 85; a null bitmap
		// leaves the file empty. Failures are logged, not thrown.
		File f;
		try {
			f = new File(getActivity().getApplicationContext().getCacheDir(),
					PHOTO_FILE);
			FileOutputStream fOut = new FileOutputStream(f);

			if (bitmap != null)
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
			fOut.flush();
			fOut.close();
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "Exception: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Exception: " + e.getMessage());
			e.printStackTrace();
		}

	}
	

	// **************************************************************
	// ** CoverScreenFragment loadBitmapFromFile
	// **************************************************************
	private Bitmap loadBitmapFromFile() {
		File cacheDir = getActivity().getApplicationContext().getCacheDir();
		File f = new File(cacheDir, PHOTO_FILE);
		// decodeFile returns null when the file is missing or empty, which onCreateView treats as
		// no photo.
		Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
		return bm;
	}
	
	// **************************************************************
	// ** CoverScreenFragment getBitmap, it ge the bitmap given an url
	// **************************************************************
	private Bitmap getBitmap(String tag, Uri url) {
		// Copies the image to a cache file named tag, decodes it, and scales it down to 1024 wide
		// when it is too large; any exception yields null, which the caller ignores.
		File f;
		// Identify the appropriate storage cache directory
		File cacheDir;

		// Uses a fixed subdirectory on external storage when it is mounted, else the app's
		// internal cache directory.
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			cacheDir = new File(android.os.Environment
					.getExternalStorageDirectory(), ".OCFL311");
		else
			cacheDir = getActivity().getCacheDir();

		if (!cacheDir.exists()) {
			boolean result = cacheDir.mkdirs();

		}

		f = new File(cacheDir, tag);

		try {
			Bitmap bitmap = null;
			InputStream is = null;

			// Gallery content URIs are read through the content resolver; anything else is opened
			// as a java.net.URL.
			if (url.toString().startsWith(
					"content://com.google.android.gallery3d")) {
				is = getActivity().getContentResolver().openInputStream(url);
			} else {
				URL imageUrl = new URL(url.toString());
				is = imageUrl.openStream();
			}
			OutputStream os = new FileOutputStream(f);

			byte[] buffer = new byte[1024];
			int len;
			// Copies in 1 KB chunks until read returns -1 at end of stream.
			while ((len = is.read(buffer)) != -1)
				os.write(buffer, 0, len);

			os.close();

			bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
			// Example: a 2048x1536 image gives nh = 1536 * (1024 / 2048) = 768 and is scaled to
			// 1024x768.
			if (bitmap.getHeight() > 1024 || bitmap.getWidth() > 1024) {
				// resizing the image to fit the canvas
				int nh = (int) (bitmap.getHeight() * (1024.0 / bitmap
						.getWidth()));
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 1024, nh,
						true);
				return scaled;
			}
			return bitmap;
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Exception: " + ex.getMessage());
			ex.printStackTrace();
			return null;
		}
	}
	/**
	 * Path of the rendered slide in internal storage; onSizeChanged reads it and saveToFile writes
	 * it.
	 */
	private String getFilename() {
	    String filename = getActivity().getFilesDir().getPath()  + "/" + "finalCoverSlide.png";
	    return filename;

	}

	/**
	 * Everything before the last space-separated word becomes the first name and the last word the
	 * last name. Example: "a b c" gives first "a b" and last "c"; a single word "x" gives first ""
	 * and last "x"; empty text splits to one empty string, so both are empty. createOrUpdate
	 * inserts or updates the row by its id.
	 */
	protected void saveMyAccount() {
		if (mUser == null) {
			mUser = new User();
		}

		String[] names = name.getText().toString().split(" ");
		String firstName = "", lastname = "";

		if (names.length > 0) {
			for (int i = 0; i < names.length - 1; i++)
				firstName += names[i] + " ";
			firstName = firstName.trim();
			lastname = names[names.length - 1];
		}
		mUser.setFirstName(firstName);
		mUser.setLastName(lastname);
		mUser.setEmail(email.getText().toString());
		mUser.setPhone(phone.getText().toString());
		mUser.setComments(notes.getText().toString());
		mUser.setPersonalURL(webUrl.getText().toString());

		if (mUserDao == null) {
			mUserDao = getHelper().getUserDao();
		}
		mUserDao.createOrUpdate(mUser);
	}

	// *****************************************************************
	// it takes some text given by the user and converts is to a
	// bitmap, later the bitmap will be used in the slideshow
	// information is saved in the file finalCoverSlide.png
	// *****************************************************************
	public class MyView extends View {

		/**
		 * Replaced by onSizeChanged and clearCanvas, and recycled by saveToFile after it is
		 * written.
		 */
		private Bitmap mBitmap;
		private Canvas mCanvas;
		private Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		public MyView(Context c) {
			super(c);

			invalidate();
		};

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			// Starts from the last saved slide when it exists; copy makes it mutable, which a
			// Canvas needs, since decoded bitmaps are immutable.
			mBitmap = BitmapFactory.decodeFile(getFilename());

			if (mBitmap == null) {
				mBitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
			} else {
				mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
			}
			if (mBitmap == null) {
				Log.e(LOG_TAG, "oSC: mBitmap = null");
			}

			mCanvas = new Canvas(mBitmap);
		}

		/**
		 * Each of down, up and move only asks for a redraw; returning true consumes the whole
		 * gesture.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				invalidate();
				break;
			}
			return true;
		}

		// ****************************************
		// ** CoverScreenFragment clearCanvas
		// ****************************************
		protected void clearCanvas() {
			// Swaps in a blank transparent bitmap of the same size and a new canvas drawing into
			// it.
			mBitmap = Bitmap.createBitmap(mBitmap.getWidth(),
					mBitmap.getHeight(), Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			invalidate();
		}

		/**
		 * Draws nothing on screen; all rendering goes into mCanvas.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
		}

		// renders the slide, saves it and always recycles the bitmap
		protected void saveToFile() {
			// The background is stretched over 1024x768, and the photo is fitted into a 200 px box
			// with its top-left at (106, 226). Example: 800x600 gives width 200, ratio 0.75 and
			// height 150, so the photo fills (106,226)-(306,376); a 600x800 photo gets height 200
			// and width 150.
			Rect dst = new Rect();
			dst.set(0, 0, 1024, 768);

			mCanvas.drawBitmap(background, null, dst, mPaint);

			// not recalculating the size of the topbar
			int h = topbar.getHeight() * 2;
			dst.set(0, 0, 1024, h);

			// again, no need to recalculate the bottombar
			int hbb = bottombar.getHeight();

			if (mPhotoBitmap != null) {

				float ratio = 0;
				float width = mPhotoBitmap.getWidth();
				float height = mPhotoBitmap.getHeight();
				int destwidth = 0;
				int destheight = 0;
				if (width >= height) {
					destwidth = 200;
					ratio = height / width;
					destheight = (int) (destwidth * ratio);
				} else {
					destheight = 200;
					ratio = width / height;
					destwidth = (int) (destheight * ratio);
				}

				Rect src = new Rect(90, 210, 290, destheight + 242);

				dst.set(106, 226, destwidth + 106, destheight + 226);

				mCanvas.drawBitmap(mPhotoBitmap, null, dst, mPaint);

			} else {
				Rect src = new Rect(90, 210, 290, 480);
			}

			// Divider lines at y 320 to 470, 50 px apart, each between two of the five text rows
			// at y 300 to 500.
			mCanvas.drawLine(340, 320, 950, 320, linepaint);
			mCanvas.drawLine(340, 370, 950, 370, linepaint);
			mCanvas.drawLine(340, 420, 950, 420, linepaint);
			mCanvas.drawLine(340, 470, 950, 470, linepaint);

			// ************************************************************
			// ***** drawing some labels for the business information
			// ************************************************************
			textpaint.setColor(Color.DKGRAY);
			textpaint.setTextSize(36);
			mCanvas.drawText(getResources().getString(
					R.string.cover_screen_title), 360, 50, textpaint);

			textpaint.setTextSize(28);
			textpaint.setColor(Color.DKGRAY);
			mCanvas.drawText(getResources().getString(
					R.string.cover_screen_subtitle), 340, 230, textpaint);

			mCanvas.drawText(getResources().getString(R.string.name), 340, 300,
					textpaint);
			mCanvas.drawText(getResources().getString(
					R.string.cover_screen_contact_information_email), 340, 350,
					textpaint);
			mCanvas.drawText(
					getResources().getString(
							R.string.cover_screen_contact_information_phone),
					340, 400, textpaint);
			mCanvas.drawText(getResources().getString(R.string.web_url), 340,
					450, textpaint);
			mCanvas.drawText(getResources().getString(R.string.comments), 340,
					500, textpaint);

			// writing the information on the text boxes
			textpaint.setColor(Color.BLACK);
			mCanvas.drawText(name.getText().toString(), 580, 300, textpaint);
			mCanvas.drawText(email.getText().toString(), 580, 350, textpaint);
			mCanvas.drawText(phone.getText().toString(), 580, 400, textpaint);
			mCanvas.drawText(webUrl.getText().toString(), 580, 450, textpaint);
			mCanvas.drawText(notes.getText().toString(), 580, 500, textpaint);

			if (mBitmap == null) {
				Log.e(LOG_TAG, "mBitmap = null");
			} else {
				try {
					// PNG is lossless, so the quality 100 is ignored; the bitmap is recycled right
					// after writing, so this canvas can't be drawn on again.
					mBitmap.compress(CompressFormat.PNG, 100,
							new FileOutputStream(new File(getFilename())));
					mBitmap.recycle();
				} catch (Exception e) {
					Log.e(LOG_TAG, e.toString());
				}
			}
		
		}

		/**
		 * Same layout as saveToFile(), but the photo is sized differently and freeBitmap decides
		 * whether the bitmap is recycled, so passing false keeps the canvas usable.
		 */
		protected void saveToFile(boolean freeBitmap) {
			Rect dst = new Rect();
			dst.set(0, 0, 1024, 768);

			mCanvas.drawBitmap(background, null, dst, mPaint);

			// not recalculating the size of the topbar
			int h = topbar.getHeight() * 2;
			dst.set(0, 0, 1024, h);

			// again, no need to recalculate the bottombar
			int hbb = bottombar.getHeight();

			if (mPhotoBitmap != null) {

				float ratio = 0;
				float width = mPhotoBitmap.getWidth();
				float height = mPhotoBitmap.getHeight();
				int destwidth = 0;
				int destheight = 0;
				// Portrait or square photos get width 168 and a height scaled by height/width;
				// landscape photos get height 150. Example: 600x800 gives ratio 1.333 and 168x224;
				// 800x600 gives ratio 1.333 and 200x150.
				if (width <= height) {
					ratio = height / width;
					destwidth = 168;
					destheight = (int) (destwidth * ratio);
				} else {
					ratio = width / height;
					destheight = 150;
					destwidth = (int) (destheight * ratio);
				}

				Rect src = new Rect(90, 210, 290, destheight + 242);

				dst.set(106, 226, destwidth + 106, destheight + 226);

				mCanvas.drawBitmap(mPhotoBitmap, null, dst, mPaint);

			} else {
				Rect src = new Rect(90, 210, 290, 480);
			}

			mCanvas.drawLine(340, 320, 950, 320, linepaint);
			mCanvas.drawLine(340, 370, 950, 370, linepaint);
			mCanvas.drawLine(340, 420, 950, 420, linepaint);
			mCanvas.drawLine(340, 470, 950, 470, linepaint);

			// ************************************************************
			// ***** drawing some labels for the business information
			// ************************************************************
			textpaint.setColor(Color.DKGRAY);
			textpaint.setTextSize(36);
			mCanvas.drawText(getResources().getString(
					R.string.cover_screen_title), 360, 50, textpaint);

			textpaint.setTextSize(28);
			textpaint.setColor(Color.DKGRAY);
			mCanvas.drawText(getResources().getString(
					R.string.cover_screen_subtitle), 340, 230, textpaint);

			mCanvas.drawText(getResources().getString(R.string.name), 340, 300,
					textpaint);
			mCanvas.drawText(getResources().getString(
					R.string.cover_screen_contact_information_email), 340, 350,
					textpaint);
			mCanvas.drawText(
					getResources().getString(
							R.string.cover_screen_contact_information_phone),
					340, 400, textpaint);
			mCanvas.drawText(getResources().getString(R.string.web_url), 340,
					450, textpaint);
			mCanvas.drawText(getResources().getString(R.string.comments), 340,
					500, textpaint);

			// writing the information on the text boxes
			textpaint.setColor(Color.BLACK);
			mCanvas.drawText(name.getText().toString(), 580, 300, textpaint);
			mCanvas.drawText(email.getText().toString(), 580, 350, textpaint);
			mCanvas.drawText(phone.getText().toString(), 580, 400, textpaint);
			mCanvas.drawText(webUrl.getText().toString(), 580, 450, textpaint);
			mCanvas.drawText(notes.getText().toString(), 580, 500, textpaint);

			if (mBitmap == null) {
				Log.e(LOG_TAG, "mBitmap = null");
			} else {
				try {
					mBitmap.compress(CompressFormat.PNG, 100,
							new FileOutputStream(new File(getFilename())));
					if (freeBitmap) mBitmap.recycle();
				} catch (Exception e) {
					Log.e(LOG_TAG, e.toString());
				}
			}
		
		}
	}

}
