/*
 * Holds one scrolling ticker item: its text, optional link, on-screen rectangle and scroll speed.
 * The owning TickerSurfaceView calls prepare to place the item just past the right edge and mark
 * it active. It then calls update every frame to shift it left, and onClick when a tap lands
 * inside its rectangle. Speed is copied from the view's mScrollSpeed at construction and again in
 * prepare, so a speed change reaches an item on its next prepare.
 */
package com.torbelor.utils.tickerview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import com.torbelor.model.Banner;

import java.util.Locale;

public class TickerObject {

  public static final String TAG = TickerObject.class.getSimpleName();


  /**
   * Set by the view once the item has scrolled far enough in to start the next one; prepare clears
   * it so that happens once per pass.
   */
  public boolean hasBecomeFullyVisible;
  public String  text;
  public String  link;

  public boolean  isActive; //This value is true, when object is physically on the screen
  /**
   * Index of this item in the view's list; the view starts position + 1 when this item becomes
   * fully visible.
   */
  public int      position;
  public int      speed;
  /**
   * Stays null until prepare runs, so update and hit-testing depend on prepare having been called
   * first.
   */
  public RectF    rect;
  private Banner banner;
  private TickerSurfaceView tickerSurfaceView;


  public TickerObject(Banner banner, TickerSurfaceView tickerSurfaceView, int position) {
    this.isActive = false;
    this.hasBecomeFullyVisible = false;

    this.position = position;
    this.tickerSurfaceView = tickerSurfaceView;
    this.speed = tickerSurfaceView.mScrollSpeed;
    // The trailing bar separates this banner from the one that follows it on screen.
    this.text = banner.getBannerText() + "  |";
    this.link = banner.getUrl();
    this.banner = banner;
  }


  /**
   * @param text the actual text showed in the ticker-text.
   * @param link WebLink or other string-link associated with the text.
   */
  public TickerObject(String text, String link, TickerSurfaceView tickerSurfaceView, int position) {
    Log.d(TAG, "TickerObject() - " + position);

    this.isActive = false;
    this.hasBecomeFullyVisible = false;

    this.text = text;
    this.link = link;
    this.position = position;
    this.tickerSurfaceView = tickerSurfaceView;
    this.speed = tickerSurfaceView.mScrollSpeed;
  }


  /**
   * Prepare object to be shown on the TickerViewObject.
   *
   * @param mPaint the Paint Object used by the TickerViewObject
   */
  public void prepare(Paint mPaint, int width, int height) {
    this.speed = tickerSurfaceView.mScrollSpeed;

    this.rect = new RectF(0, 0, 0, 0);
    Rect bounds = new Rect();
    mPaint.getTextBounds(this.text, 0, this.text.length(), bounds);

    final String str = "width = %d, height = %d, left = %d, right = %d, top = %d, bottom = %d";
    String.format(Locale.US, str, bounds.width(), bounds.height(),
        bounds.left, bounds.right,
        bounds.top, bounds.bottom);

    this.rect.set(bounds);
    // Keeps the measured text size but moves the box to the right border, centred vertically; e.g.
    // width 800, height 60, text height 30 gives left 800 and top 15.
    this.rect.offsetTo(width, (height - this.rect.height()) / 2);

    final String rectInfo = "width = %f, height = %f, left = %f, right = %f, top = %f, bottom = %f";
    String.format(Locale.US, rectInfo, rect.width(), rect.height(), rect.left, rect.right,
        rect.top, rect.bottom);

    hasBecomeFullyVisible = false;
    isActive = true;
  }


  public void update(float time) {
    // Moves left by speed times elapsed seconds; e.g. speed 100 and time 0.016 gives a shift of
    // 1.6 px.
    this.rect.offset(speed * time * -1, 0);

    // left <= -width means right <= 0, so the item is inactive only once it has left the screen
    // entirely.
    if (this.rect.left <= this.rect.width() * -1) {
      this.isActive = false;
    } else {
      this.isActive = true;
    }
  }


  public void onClick(Context context) {
    // Only links that parse as a valid URL open a browser; a null or other link makes the tap do
    // nothing.
    if (link != null && URLUtil.isValidUrl(link)) {
      Intent browserIntent = new Intent(Intent.ACTION_VIEW);
      browserIntent.setData(Uri.parse(link));

      context.startActivity(browserIntent);
    }
  }
}
