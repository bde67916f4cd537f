/*
 * Runs a scrolling text ticker in a TextView from Banner rows read through an ORMLite DAO.
 * applyBannerAnimation acts only on its first call: it loads every banner, picks a slide animation
 * by screen size, fills the text and starts the animation. Each repeat of the set's first child
 * calls setBannerData(false) to move to the next banner. setBannerData leaves out deleted or
 * expired banners and sets a browser-opening click listener for linked ones. It joins link-less
 * banners into one line with "  |  " while the text stays under 130 characters.
 * mCurrentBannerPosition is the cursor these calls share, and it wraps to zero past the end.
 */
package com.torbelor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.Banner;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.presentation.BaseApplication;
import com.torbelor.presentation.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@Deprecated
public class BannerManager {

    /**
     * Filled by applyBannerAnimation. setBannerData reads it without a null check, so it runs only
     * after that load.
     */
    private List<Banner> mBannerList;
    private static AnimationSet animationSlide;
    /**
     * Index of the next banner to use. Every call that shows or appends a banner moves it forward.
     */
    private Integer mCurrentBannerPosition = 0;
    private Boolean mBannerStarted = false;
    /**
     * Character limit for the joined ticker text; appending stops once adding the next banner
     * would reach it.
     */
    private Integer mBannerMaxLength = 130;
    /**
     * -1 means none pending. It is set to a linked banner's index just before the recursive
     * non-append call that restores it as the cursor and shows that banner alone.
     */
    private Integer mBannerNeedViewed = -1;
    private TextView tvBanner;
    private DatabaseHelper databaseHelper;
    private Activity mActivity;

    public BannerManager(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * With append false, the banner at the cursor (or a pending one) replaces the text and may
     * start a chain of appends. With append true, the cursor's banner is added to the current
     * text. Recursion ends on an empty list, on a joined text that would reach the limit, or on a
     * hidden banner in append mode.
     */
    public void setBannerData(Boolean append) {

        if (mBannerList.size() > 0) {
            // A cursor past the end, or below zero, goes back to the first banner, so the ticker
            // cycles through the list.
            if (mCurrentBannerPosition >= mBannerList.size() || mCurrentBannerPosition < 0) {
                mCurrentBannerPosition = 0;
            }

            if (!append) {
                if (mBannerNeedViewed > -1) {
                    mCurrentBannerPosition = mBannerNeedViewed;
                    mBannerNeedViewed = -1;
                }
            }

            Banner mBanner = mBannerList.get(mCurrentBannerPosition);

            Boolean showBanner = true;
            // A deleted date other than the zero date marks the banner removed; it stays in the
            // list but is not shown.
            if (!mBanner.getDeletedDate().equalsIgnoreCase("0000-00-00")) {
                showBanner = false;
            }
            String strDateOfExpiration = mBanner.getExpirationDate();
            // The parsed expiry is midnight in the device time zone. A banner stops showing as
            // soon as its expiry day begins, because new Date() is already after that midnight.
            // Unparseable dates are logged and the banner stays visible.
            if (strDateOfExpiration != null && strDateOfExpiration.isEmpty() == false) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date strDate = null;
                try {
                    strDate = sdf.parse(strDateOfExpiration);

                    if (!strDateOfExpiration.equalsIgnoreCase("0000-00-00")) {
                        if ((new Date()).after(strDate))
                            showBanner = false;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }


            if (append) {
                // Example: a 100-character text plus the 5-character separator and a 30-character
                // banner gives 135, which is not under 130, so nothing is added and the chain
                // stops.
                String tempText = tvBanner.getText() + "  |  " + mBanner.getBannerText();
                if (tempText.length() < mBannerMaxLength)
                {
                    if (showBanner) {
                        if (mBanner.getUrl().isEmpty()) {
                            tvBanner.setText(tvBanner.getText() + "  |  " + mBanner.getBannerText());
                            mCurrentBannerPosition++;
                            setBannerData(true);
                        } else {
                            mBannerNeedViewed = mCurrentBannerPosition;
                            mCurrentBannerPosition++;
                            setBannerData(false);
                        }
                    }
                }
            } else {
                if (showBanner) {
                    tvBanner.setText(mBanner.getBannerText());
                }

                // A short link-less banner starts a chain of appended banners after it.
                if (tvBanner.getText().length() < mBannerMaxLength && mBanner.getUrl().isEmpty()) {
                    mCurrentBannerPosition++;
                    setBannerData(true);
                }
                // Only a shown banner with a link gets a new listener. A link-less banner clears
                // the listener, and a hidden linked banner leaves the earlier one in place.
                if (mBanner.getUrl() != null && !mBanner.getUrl().isEmpty()) {
                    if (showBanner) {
                        tvBanner.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String url = mBanner.getUrl();
                                // A URL with no "http" in it gets the scheme prefixed, so the VIEW
                                // intent receives a web address.
                                if (!url.contains("http")) {
                                    url = "http://" + url;
                                }

                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                mActivity.startActivity(browserIntent);
                        }
                    });
                    }
                } else {
                    tvBanner.setOnClickListener(null);
                }
                mCurrentBannerPosition++;
            }
        }
    }

    /**
     * The started flag makes every later call return at once, so the list is queried and the
     * listener attached a single time.
     */
    public void applyBannerAnimation() { // should only call this method once
        if (!mBannerStarted) {
            mBannerStarted = true;
        }
        else
            return;
        RuntimeExceptionDao<Banner, Integer> bannerDao = getHelper().getBannerDao();
        mBannerList = bannerDao.queryForAll();
        if (tvBanner != null && mBannerList != null && mBannerList.size() >= 1) {
            // Phones and tablets use different slide resources. Either resource must load as an
            // AnimationSet for the cast to hold.
            if(!CommonAPI.isTablet(BaseApplication.getAppContext()))
                animationSlide = (AnimationSet) AnimationUtils.loadAnimation(BaseApplication.getAppContext(), R.animator.anim_banner_slide_short_screen);
            else
                animationSlide = (AnimationSet) AnimationUtils.loadAnimation(BaseApplication.getAppContext(), R.animator.anim_banner_slide_long_screen);
            animationSlide.setInterpolator(new LinearInterpolator());
            ((Animation)animationSlide.getAnimations().get(0)).setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Runs on each repeat of the first child animation, swapping in the next
                    // banner text.
                    setBannerData(false); // true to show all banners in one animation; false to show one bannertext at a time
                }
            });
            // Fills the text before the first pass starts.
            setBannerData(false);
            tvBanner.startAnimation(animationSlide);
        }
    }

    /**
     * Builds an endless right-to-left slide: the view starts one display width to the right and
     * moves until its right edge clears the left side. Example: on a 1080 px display, a 600 px
     * text moves from 1080 to -1080. A 1500 px text gets a moveDis of 420 and ends at -1500.
     */
    public Animation createAnimation(final TextView banner) {
        Context context = banner.getContext();
        float textLength = (float) banner.getMeasuredWidth();
        float displayWidth = (float) (((Activity) context).getWindowManager().getDefaultDisplay().getWidth());
        float moveDis = textLength - (displayWidth - 0.0f);
        if (moveDis < 0.0f)
            moveDis = 0.0f - displayWidth;
        else
            moveDis = 0.0f - displayWidth - moveDis;

        TranslateAnimation mAnimation = new TranslateAnimation(displayWidth, moveDis, 0.0f, 0.0f);
        // Each pass takes 50 seconds. A repeat count of -1 is Animation.INFINITE, and RESTART
        // jumps back to the start position each time.
        mAnimation.setDuration(50000);
        mAnimation.setRepeatMode(Animation.RESTART);
        mAnimation.setRepeatCount(-1);
        return mAnimation;
    }

    /**
     * Fetches the ORMLite helper on first use and caches it for this instance.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(BaseApplication.getAppContext(), DatabaseHelper.class);
        }
        return databaseHelper;
    }
}
