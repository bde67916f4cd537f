/*
 * Shows one slide image on a pager page. The fragment gets only the slide's database id, looks up
 * the Slide row through an ORMLite helper when its view is built, and decodes the image file that
 * the row names from the app cache directory. It keeps the decoded image's intrinsic size so the
 * pager adapter can report the size of the current slide.
 */
package com.torbelor.presentation;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.Slide;

import java.io.File;

/**
 * Fragment responsible for displaying an editor slide
 *
 */
public class SlideFragment extends Fragment {

    /**
     * Argument key that holds the slide's database id, not its position in the pager.
     */
    private static final String KEY_SLIDE_ID = "slideID";

    private ImageView mSlideIV;
    private DatabaseHelper mDbHelper = null;
    /**
     * Intrinsic size of the last decoded slide image; both stay 0 until a drawable is decoded.
     */
    private int imageHeight = 0, imageWidth = 0;

    /**
     * Only the id goes into the arguments bundle, so a fragment the framework recreates can reload
     * its slide itself.
     */
    static SlideFragment newInstance(Slide slide) {
        SlideFragment f = new SlideFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_SLIDE_ID, slide.getSlideId());
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.slide, container, false);
        mSlideIV = (ImageView) result.findViewById(R.id.editor);
        // Despite its name this holds the slide id stored by newInstance, or -1 when the key is
        // absent.
        int position = getArguments().getInt(KEY_SLIDE_ID, -1);
        final RuntimeExceptionDao<Slide, Integer> slideDao = getHelper().getSlideDao();
        final Slide slide = slideDao.queryForId(position);
        File cacheDir = getActivity().getApplicationContext().getCacheDir();
        File f = new File(cacheDir, slide.getSlideFilename());
        // createFromPath returns null when the file is missing or can't be decoded; the view then
        // stays empty and the size fields keep their earlier values.
        Drawable d = Drawable.createFromPath(f.getAbsolutePath());
        if (d != null) {
            this.imageHeight = d.getIntrinsicHeight();
            this.imageWidth = d.getIntrinsicWidth();
            mSlideIV.setImageDrawable(d);
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the drawable and the view reference so the decoded image isn't held once the view
        // is gone.
        mSlideIV.setImageDrawable(null);
        mSlideIV = null;
    }

    /**
     * Fetches the ORMLite helper on first use and reuses it for later queries.
     */
    private DatabaseHelper getHelper() {
        if (mDbHelper == null) {
            mDbHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        }
        return mDbHelper;
    }

	public int getWidth() {
		return imageWidth;
	}

	public int getHeight() {
		return imageHeight;
	}
}
