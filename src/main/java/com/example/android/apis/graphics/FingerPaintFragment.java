package com.example.android.apis.graphics;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torbelor.presentation.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FingerPaintFragment extends Fragment implements ColorPickerDialog.OnColorChangedListener {
	
	private static final int DRAW_STROKE_WIDTH = 6;
	private static final int ERASE_STROKE_WIDTH = 30;
	private Paint mPaint;
	private int translateX, translateY;
	public static final String KEY_PRESENTATION_ID = "KEY_PRESENTATION_ID";
	public static final String KEY_CURRENT_PAGE = "KEY_CURRENT_PAGE";
	/**
	 * Same value as the KEY_CURRENT_PAGE default, so a missing page argument selects the
	 * whiteboard file.
	 */
	public static final int KEY_IS_WHITEBOARD = -1;
	public static final String KEY_PAGE_HEIGHT = "KEY_PAGE_HEIGHT";
	public static final String KEY_PAGE_WIDTH = "KEY_PAGE_WIDTH";
	public MyView mCanvasView;
	private int mPresentationId;
	private int mCurrentPage;
	private int pageWidth;
	private int pageHeight;
	
	Menu mymenu=null;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		mPresentationId = bundle.getInt(KEY_PRESENTATION_ID, -1);
		mCurrentPage = bundle.getInt(KEY_CURRENT_PAGE, -1);
		pageHeight = bundle.getInt(KEY_PAGE_HEIGHT, 0);
		pageWidth = bundle.getInt(KEY_PAGE_WIDTH, 0);
		setHasOptionsMenu(true);
		
		Rect rect = convertAspectRatio(container.getWidth(), container.getHeight());
		// Margins are applied inside the container's padding, while the centering offset was
		// measured over its full width and height.
		translateX -= container.getPaddingLeft();
		translateY -= container.getPaddingTop();
		mCanvasView = new MyView(getActivity());
		// Posted because layout params exist only once the view is attached to its parent. The
		// instanceof test also skips null and parents other than RelativeLayout.
		mCanvasView.post(new Runnable() {
			@Override
			public void run() {
				if (mCanvasView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCanvasView.getLayoutParams();
					layoutParams.setMargins(translateX, translateY, 0, 0);
					mCanvasView.setLayoutParams(layoutParams);
					mCanvasView.requestLayout();
				}
			}
		});
		mCanvasView.setHeight(rect.bottom);
		mCanvasView.setWidth(rect.right);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(0xFFFF0000);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(DRAW_STROKE_WIDTH);
		
		return mCanvasView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Hidden first, because saveToFile() recycles and nulls mBitmap and onDraw dereferences
		// it.
		mCanvasView.setVisibility(View.INVISIBLE);
		mCanvasView.saveToFile();
		if (mCanvasView.mBitmap != null) {
			mCanvasView.mBitmap.recycle();
		}
	}
	
	public void colorChanged(int color) {
		mPaint.setColor(color);
	}
	
	/**
	 * Saves before switching, since getFilename() builds its name from mCurrentPage. mBitmap is
	 * null afterwards until a createCanvas call reloads it.
	 */
	public void setMCurrentPage(int currentPage){
		//save the current drawing to file
		mCanvasView.saveToFile();
		
		mCurrentPage = currentPage;
	}
	
	public void setMCurrentPageWithoutSaving(int currentPage){
		mCurrentPage = currentPage;
	}
	
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		if (hidden) {
			//save the bitmap
			Log.i("sketchpad", "save the bitmap");
			// Keeps the bitmap in memory. Showing the fragment again replaces it with the copy
			// read back from disk.
			mCanvasView.saveToFile(false);
		} else {
			//load the bitmap
			Log.i("sketchpad", "load the bitmap");
			mCanvasView.loadBitmap();
		}
	}
	
	private Rect convertAspectRatio (int width, int height) {
		Rect pdfRectangle = new Rect();
		int newWidth = width, newHeight = height;
		// Ratios are height over width for the page and for the container. Example: a 1000x500
		// container (0.5) and a 600x800 page (1.333) gives newWidth 1000*(0.5/1.333) = 375 and
		// translateX (1000-375)/2 = 312, so 375x500 keeps the page shape. With both page sizes 0
		// the ratio is NaN, both tests are false and the full container is returned.
		double canvasRatio = (double) pageHeight / (double) pageWidth;
		double pdfRatio = (double) height / (double) width;
		
		// Only the branch taken writes its offset. The other field keeps whatever value it already
		// held.
		if (canvasRatio > pdfRatio) {
			//pillarbox
			newWidth = (int)(width * (pdfRatio / canvasRatio));
			translateX = (width - newWidth) / 2;
		} else if (canvasRatio < pdfRatio) {
			//letterbox
			newHeight = (int)(height * (canvasRatio / pdfRatio));
			translateY = (height - newHeight) / 2;
		}
		pdfRectangle.set(0, 0, newWidth, newHeight);
		return pdfRectangle;
	}
	
	public class MyView extends View {
		public Bitmap mBitmap; //TODO: change back to private
		private Canvas mCanvas;
		private Path mPath;
		private Paint mBitmapPaint;
		/**
		 * These shadow the fragment's fields of the same names. Here they hold the fitted
		 * rectangle set in onCreateView.
		 */
		private int pageWidth;
		private int pageHeight;
		private float mX, mY;
		private int translateX = 0;
		private int translateY = 0;
		private Bitmap bitMap;
		
		public MyView(Context c) {
			super(c);
			mPath = new Path();
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		}
		
		public void setHeight(int height) {
			pageHeight = height;
		}
		
		public void setWidth(int width) {
			pageWidth = width;
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			createCanvas(w, h);		
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
			canvas.drawPath(mPath, mPaint);
		}
		
		private void touch_start(float x, float y) {
		  mPath.reset();
		  mPath.moveTo(x, y);
		   mX = x;
		   mY = y;
		}
		
		private void touch_move(float x, float y) {
			// Curves to the midpoint of the last two samples, with the previous sample as control
			// point, to smooth the stroke.
			mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
		    mX = x;
		    mY = y;
		}
		
		/**
		 * Ends the path at the last sample and commits it to the backing bitmap. Until then onDraw
		 * draws it live over the bitmap.
		 */
		private void touch_up() {
		    mPath.lineTo(mX, mY);
		    mCanvas.drawPath(mPath, mPaint);
		    mPath.reset();
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			
			//TODO: check if the user has a pencil device available (i.e. stylus). if it is absent, then keep the following logic. if it is available, then only allow input from the stylus if available (every other event can be passed on to lower views)
			
			
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touch_start(x, y);
					invalidate();
					break;
				case MotionEvent.ACTION_MOVE:
					touch_move(x, y);
					invalidate();
					break;
				case MotionEvent.ACTION_UP:
					touch_up();
					invalidate();
					break;
			}
			
			// Returning true keeps MOVE and UP events coming to this view. Other actions such as
			// CANCEL leave the path until the next DOWN resets it.
			return true;
		}
		
		public void clearCanvas() {
			mBitmap = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			invalidate();
		}
		
		public void loadBitmap() {
			createCanvas(getWidth(), getHeight());
		}
		
		private void createCanvas(int width, int height) {
				mBitmap = BitmapFactory.decodeFile(getFilename());
				if (mBitmap == null) {
					Log.i("sketchpad", "the bitmap was null");
					// A missing or undecodable file gives null. The blank bitmap then uses the
					// fitted size from setWidth/setHeight, not the w/h passed in.
					mBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
				} else {
					// A decoded bitmap can't back a Canvas unless it is mutable, so it is copied
					// to a mutable ARGB_8888 bitmap.
					mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
				}
				mCanvas = new Canvas(mBitmap);	
		}

		/**
		 * Load the bitmap from disk or create a blank one
		 */
		public void createCanvas(int page) {
			mBitmap = BitmapFactory.decodeFile(getFilename(page));
			if (mBitmap == null) {
				mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			} else {
				mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
			}
			mCanvas = new Canvas(mBitmap);	
		}

		/**
		 * Create and save a blank bitmap to disk
		 */
		public void saveBlankBitmapToFile(int page) {
			try {
				// Sized from the view, so the view must already have a non-zero width and height.
				bitMap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				bitMap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(getFilename(page))));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				bitMap.recycle();
				bitMap = null;
			}
		}

		/**
		 * Take an image from one page number and move it to another
		 */
		public void saveDrawingToNewLocation(int fromPage, int toPage) {
			try {
				bitMap = BitmapFactory.decodeFile(getFilename(fromPage));
				bitMap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(getFilename(toPage))));
			} catch (Exception e) {
				Log.e("FingerPaintFragment","saveDrawingToNewLocation: "+e.toString());
			}  finally {
				if (bitMap != null) {
					bitMap.recycle();
					bitMap = null;
				}
			}
		}

		/**
		 * Load an existing Bitmap from disk
		 */
		public Bitmap retreiveDrawing(int page) {
			Bitmap bitmapToRetrieve = BitmapFactory.decodeFile(getFilename(page));
			return bitmapToRetrieve;
		}

		/**
		 * Save the bitmap currently in mBitmap to disk using the current filename and recycle it
		 */
		public void saveToFile() {
			try {
				mBitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(getFilename())));
			} catch (Exception e) {
				Log.e("FingerPaintFragment","saveToFile: "+e.toString());
			}  finally {
				if (mBitmap != null) {
					mBitmap.recycle();
					mBitmap = null;
				}
			}
		}

		/**
		 * Save a bitmap to disk and recycle it
		 */
		public void saveToFile(Bitmap bitmapToSave, int page) {
			try {
				bitmapToSave.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(getFilename(page))));
			} catch (Exception e) {
				Log.e("FingerPaintFragment","saveToFilee(Bitmap bm, int location): "+e.toString());
			}  finally {
				if (bitmapToSave != null) {
					bitmapToSave.recycle();
				}
			}
		}

		/**
		 * Save the bitmap currently in mBitmap to disk using the current filename and optionally recycle it
		 * @param recycleAfterSave recycle after saving if true
         */
		public void saveToFile(boolean recycleAfterSave) {
			try {
				mBitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(getFilename())));
			} catch (Exception e) {
				Log.e("FingerPaintFragment","saveToFile(boolean recycleAfterSave): "+e.toString());
			}  finally {
				if (recycleAfterSave) {
					if (mBitmap != null) {
						mBitmap.recycle();
						mBitmap = null;
					}
				}
			}
		}	
	}
	
	//toggle the state of the menu items correctly
	   @Override
	   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	      super.onCreateOptionsMenu(menu, inflater);
	      // Kept so each tool case can switch the icons of both id sets. It must be set before any
	      // item is handled.
	      mymenu=menu;
	   }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_red:
			// Each tool has two menu ids, and both sets of icons are updated together.
			case R.id.menu_red2:
				mPaint.setColor(Color.RED);
				mPaint.setStrokeWidth(DRAW_STROKE_WIDTH);
				mPaint.setXfermode(null);
				item.setIcon(R.drawable.ic_menu_red_on);
				mymenu.findItem(R.id.menu_blue2).setIcon(R.drawable.ic_menu_blue_off);
				mymenu.findItem(R.id.menu_green2).setIcon(R.drawable.ic_menu_green_off);
				mymenu.findItem(R.id.menu_erase2).setIcon(R.drawable.ic_menu_erase_off);
				mymenu.findItem(R.id.menu_blue).setIcon(R.drawable.ic_menu_blue_off);
				mymenu.findItem(R.id.menu_green).setIcon(R.drawable.ic_menu_green_off);
				mymenu.findItem(R.id.menu_erase).setIcon(R.drawable.ic_menu_erase_off);
				break;
			case R.id.menu_green:
			case R.id.menu_green2:
				mPaint.setColor(Color.GREEN);
				mPaint.setStrokeWidth(DRAW_STROKE_WIDTH);
				mPaint.setXfermode(null);
				item.setIcon(R.drawable.ic_menu_green_on);
				mymenu.findItem(R.id.menu_red2).setIcon(R.drawable.ic_menu_red_off);
				mymenu.findItem(R.id.menu_blue2).setIcon(R.drawable.ic_menu_blue_off);
				mymenu.findItem(R.id.menu_erase2).setIcon(R.drawable.ic_menu_erase_off);
				mymenu.findItem(R.id.menu_red).setIcon(R.drawable.ic_menu_red_off);
				mymenu.findItem(R.id.menu_blue).setIcon(R.drawable.ic_menu_blue_off);
				mymenu.findItem(R.id.menu_erase).setIcon(R.drawable.ic_menu_erase_off);
				break;
			case R.id.menu_blue:
			case R.id.menu_blue2:
				mPaint.setColor(Color.BLUE);
				mPaint.setStrokeWidth(DRAW_STROKE_WIDTH);
				mPaint.setXfermode(null);
				item.setIcon(R.drawable.ic_menu_blue_on);
				mymenu.findItem(R.id.menu_red2).setIcon(R.drawable.ic_menu_red_off);
				mymenu.findItem(R.id.menu_green2).setIcon(R.drawable.ic_menu_green_off);
				mymenu.findItem(R.id.menu_erase2).setIcon(R.drawable.ic_menu_erase_off);
				mymenu.findItem(R.id.menu_red).setIcon(R.drawable.ic_menu_red_off);
				mymenu.findItem(R.id.menu_green).setIcon(R.drawable.ic_menu_green_off);
				mymenu.findItem(R.id.menu_erase).setIcon(R.drawable.ic_menu_erase_off);
				break;
			case R.id.menu_erase:
			case R.id.menu_erase2:
				mPaint.setStrokeWidth(ERASE_STROKE_WIDTH);
				// CLEAR makes the stroked pixels transparent. Each colour case sets the xfermode
				// back to null, but colorChanged does not.
				mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				item.setIcon(R.drawable.ic_menu_erase_on);
				mymenu.findItem(R.id.menu_red2).setIcon(R.drawable.ic_menu_red_off);
				mymenu.findItem(R.id.menu_green2).setIcon(R.drawable.ic_menu_green_off);
				mymenu.findItem(R.id.menu_blue2).setIcon(R.drawable.ic_menu_blue_off);
				mymenu.findItem(R.id.menu_red).setIcon(R.drawable.ic_menu_red_off);
				mymenu.findItem(R.id.menu_green).setIcon(R.drawable.ic_menu_green_off);
				mymenu.findItem(R.id.menu_blue).setIcon(R.drawable.ic_menu_blue_off);
				break;
			case R.id.menu_clear:
			case R.id.menu_clear2:
				mCanvasView.clearCanvas();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public String getFilename() {
		String filename;
		// The whiteboard file has no presentation id, so it is shared. Pages map to
		// "<id>_o<page>.png", e.g. id 7, page 3 gives 7_o3.png.
		if (mCurrentPage == KEY_IS_WHITEBOARD) {
			filename = getActivity().getFilesDir().getPath() + "/" + "whiteboard" + ".png";
			Log.i("sketchpad", "filename: "+filename);
		} else {
			filename = getActivity().getFilesDir().getPath() + "/" + mPresentationId + "_o" + mCurrentPage + ".png";
		}
		return filename;
	}

	public String getFilename(int page) {
		String filename;
		if (page == KEY_IS_WHITEBOARD) {
			filename = getActivity().getFilesDir().getPath() + "/" + "whiteboard" + ".png";
			Log.i("sketchpad", "filename: "+filename);
		} else {
			filename = getActivity().getFilesDir().getPath() + "/" + mPresentationId + "_o" + page + ".png";
		}
		return filename;
	}
}
