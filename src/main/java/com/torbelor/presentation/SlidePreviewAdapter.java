/*
 * Lists slide thumbnails. ArrayAdapter builds each row from the list of file names, and getView
 * fills the row's thumbnail ImageView by decoding the named file from the app cache directory.
 */
package com.torbelor.presentation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * An array adapter to store and load an array view of slides from an
 * ArrayList<String>
 * 
 */
public class SlidePreviewAdapter extends ArrayAdapter<String> {
	private Context mContext;
	/**
	 * The same list handed to the superclass, so positions in getView line up with the adapter's
	 * items.
	 */
	private ArrayList<String> mSlidePreviews; // Thumbnail file names
	private int height,width;

	public SlidePreviewAdapter(Context ctx, int resourceId,
			int textViewResourceId, ArrayList<String> text) {
		super(ctx, resourceId, textViewResourceId, text);
		mContext = ctx;
		mSlidePreviews = text;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass inflates or reuses the row and sets its text view from the item; only the
		// image is filled here.
		final View row = super.getView(position, convertView, parent);
		ImageView iv = (ImageView) row.findViewById(R.id.thumbnail);
		File cacheDir = mContext.getApplicationContext().getCacheDir();
		String filename = mSlidePreviews.get(position);
		File f = new File(cacheDir, filename);
		// Decoded on every call; a null result from a missing or unreadable file clears the image
		// instead of leaving a recycled row's old thumbnail.
		Drawable d = Drawable.createFromPath(f.getAbsolutePath());
		iv.setImageDrawable(d);
		return row;
	}
	
	public int [] getImageDimensions(){
		// The array holds height first, then width.
		int [] image = {height, width};
		return image;
	}
	
	public int getHeight(){
		return height;
	}
	
	public int getWidth(){
		return width;
	}

}
