/*
 * Draws non-expired banners from the database as a horizontally scrolling ticker, with
 * TickerUpdateThread driving the frames. On surfaceCreated it rebuilds the item list and starts or
 * resumes the thread. surfaceChanged sizes the text and speed to the surface and prepares the
 * first item. Each frame, update moves the active items and starts the next one once the current
 * item is fully in view, wrapping to the first after the last; onDraw then paints the active
 * items. The item list and paint are used both by the update thread and by touch handling on the
 * UI thread.
 */
package com.torbelor.utils.tickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.Banner;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.presentation.BaseApplication;

import java.util.ArrayList;
import java.util.List;

public class TickerSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

  private static final String TAG = TickerSurfaceView.class.getSimpleName();

  /**
   * Defaults only; surfaceChanged replaces the text size with a value derived from the surface
   * height.
   */
  private       int                mTextColor       = 0xFFFFFFFF,
      mBackgroundColor = 0xFF888888,
      mTextSize = 22;
  /**
   * Pixels per second, read by each TickerObject when it is constructed and when it is prepared.
   */
  public int mScrollSpeed = 100;

  public boolean created = false;
  /**
   * Null until surfaceCreated, so update, onDraw and onTouchEvent depend on the surface having
   * been created.
   */
  private List<TickerObject> mTickerObjects; //List of all ticker-objects currently in the queue.

  private Paint            mPaint;  //The drawing-paint.
  private TickerUpdateThread mUpdateThread;
  private DatabaseHelper mDatabaseHelper;

  public TickerSurfaceView(Context context) {
    super(context);
    sharedConstructor();
  }


  public TickerSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
    sharedConstructor();
  }


  public TickerSurfaceView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    sharedConstructor();
  }


  private void sharedConstructor() {
    setUpPaint();
    getHolder().addCallback(this);  //Let this class be our callback
    // The thread is only created here; surfaceCreated starts it.
    mUpdateThread = new TickerUpdateThread(getHolder(), this);
    setFocusable(true);
  }


  /**
   * Load banner from Db.
   */
  private void loadBanners() {
    RuntimeExceptionDao<Banner, Integer> bannerDao = getHelper().getBannerDao();
    List<Banner> bannerList = bannerDao.queryForAll();

    if (bannerList == null || bannerList.size() <= 0) {
      return;
    }

    int position = 0;

    // Repeats the whole active banner list until there are at least 20 items, so a short list
    // still fills the loop. For example, 3 active banners take 7 passes and give 21 items with
    // positions 0 to 20.
    while (mTickerObjects.size() < 20) {
      int sizeBefore = mTickerObjects.size();

      for (Banner banner : bannerList) {
        if (!banner.isExpiredOrDeleted()) {
          TickerObject tickerObject = new TickerObject(banner, this, position);
          mTickerObjects.add(tickerObject);
          position++;
        }
      }

      // Stop when every banner is expired or deleted
      if (mTickerObjects.size() == sizeBefore) {
        break;
      }
    }
  }


  private DatabaseHelper getHelper() {
    // Obtained lazily on first use and then reused.
    if (mDatabaseHelper == null) {
      mDatabaseHelper = OpenHelperManager.getHelper(BaseApplication.getAppContext(), DatabaseHelper.class);
    }
    return mDatabaseHelper;
  }


  public void surfaceCreated(SurfaceHolder holder) {

    created = true;
    // A new list on each creation means restart reloads banners from the database.
    mTickerObjects = new ArrayList<>();

    loadBanners();

    // surfaceDestroyed sets the thread to null after joining it, and a finished Thread cannot be
    // started again, so a new one is made.
    if (mUpdateThread == null) {
      mUpdateThread = new TickerUpdateThread(getHolder(), this);
    }

    mUpdateThread.setIsRunning(true);

    // Starts the thread only if it has never been started.
    if (mUpdateThread.getState() == Thread.State.NEW) {
      mUpdateThread.start();
    }
  }


  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // For example, height 60 gives text size 30, and width 800 gives speed 100 px/s, so text
    // crosses the view in 8 seconds at any width.
    this.mTextSize = (int) (height * 0.5);
    this.mScrollSpeed = width / 8;
    this.mPaint.setTextSize(mTextSize);
    // Places item 0 at the right edge; does nothing while the list is empty.
    startNextTicker(0);
  }


  public void surfaceDestroyed(SurfaceHolder holder) {
    mUpdateThread.setIsRunning(false);
    boolean retry = true;
    // Keeps joining until it succeeds, so the thread has ended before the surface goes away; an
    // interrupt is only logged.
    while (retry) {
      try {
        mUpdateThread.join();
        mUpdateThread = null;
        retry = false;
      } catch (InterruptedException e) {
        Log.e(TAG, e.getMessage(), e);
      }
    }
  }


  /**
   * Stops and joins the thread, then reloads the items and starts a new thread.
   */
  public void restart() {
    surfaceDestroyed(getHolder());
    surfaceCreated(getHolder());
  }


  /**
   * Update instances of all TickerObjects.
   *
   * @param time Time in seconds since last update.
   */
  public void update(float time) {
    for (TickerObject tickerObject : mTickerObjects) {
      if (tickerObject.isActive) {
        tickerObject.update(time);
        Rect bounds = new Rect();
        // The width of "---" serves as the gap kept between one item's end and the next item's
        // start.
        mPaint.getTextBounds("---", 0, 3, bounds);

        // The next item starts once this item's right edge is more than the gap inside the right
        // border; the flag keeps this to one trigger per pass.
        if ((tickerObject.rect.right < getWidth() - bounds.width()) && !tickerObject.hasBecomeFullyVisible) {
          tickerObject.hasBecomeFullyVisible = true;
          startNextTicker(tickerObject.position + 1);
        }
      }
    }
  }


  /**
   * Starts the next element in the line of Ticker-objects (indicated by nextPosition)
   *
   * @param nextPosition Position-ID of the next element to start be prepared
   */
  private void startNextTicker(int nextPosition) {
    int start = nextPosition;

    if (mTickerObjects == null || mTickerObjects.size() == 0) {
      return;
    } else if (nextPosition >= mTickerObjects.size() || nextPosition < 0) {
      start = 0;
    }

    mTickerObjects.get(start).prepare(mPaint, getWidth(), getHeight());
  }


  protected void onDraw(Canvas canvas) {
    canvas.drawColor(mBackgroundColor);

    if (!isInEditMode()) {
      for (TickerObject tickerObject : mTickerObjects) {
        if (tickerObject.isActive) {
          // The rectangle's bottom is passed as the text baseline y.
          canvas.drawText(tickerObject.text, tickerObject.rect.left, tickerObject.rect.bottom, mPaint);
        }
      }
    }
  }


  private void setUpPaint() {
    this.mPaint = new Paint();
    this.mPaint.setColor(this.mTextColor);
    this.mPaint.setTextSize(this.mTextSize);
    this.mPaint.setAntiAlias(true);
    this.mPaint.setTextAlign(Paint.Align.LEFT);
    this.mPaint.setLinearText(true);
  }


  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getAction();
    float newX = event.getX();
    float newY = event.getY();

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        break;
      case MotionEvent.ACTION_MOVE:
        break;
      case MotionEvent.ACTION_UP:
        // Only a finger lift opens links; returning true for every event, DOWN included, is what
        // lets the view receive the later UP.
        for (TickerObject tickerObject : mTickerObjects) {
          if (tickerObject.isActive && tickerObject.rect.contains(newX, newY)) {
            tickerObject.onClick(getContext());
          }
        }
        break;
    }
    return true;
  }


  @SuppressWarnings("unused")
  @Override
  public void setBackgroundColor(int backgroundColor) {
    // In the layout editor preview, the setters change nothing.
    if (!isInEditMode()) {
      this.mBackgroundColor = backgroundColor;
    }
  }


  @SuppressWarnings("unused")
  public void setTextColor(int textColor) {
    if (!isInEditMode()) {
      this.mTextColor = textColor;
      this.mPaint.setColor(this.mTextColor);
    }
  }


  @SuppressWarnings("unused")
  public void setTextSize(int textSize) {
    if (!isInEditMode()) {
      this.mTextSize = textSize;
      this.mPaint.setTextSize(this.mTextSize);
    }
  }


  /**
   * Sets the scroll-speed.
   *
   * @param scrollSpeed Speed in pixels per second. (Default value = 100)
   */
  @SuppressWarnings("unused")
  public void setScrollSpeed(int scrollSpeed) {
    if (!isInEditMode()) {
      this.mScrollSpeed = scrollSpeed;
    }
  }


  /**
   * Removes all items, so update and onDraw have nothing to move or draw until the next
   * surfaceCreated.
   */
  public void clearItems() {
    if (mTickerObjects != null) {
      mTickerObjects.clear();
    }
  }

  public boolean hasItems() {
    return mTickerObjects != null && mTickerObjects.size() > 0;
  }
}
