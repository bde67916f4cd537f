package com.torbelor.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

// Thumbnail ImageView of a training grid cell
public class GridImageView extends ImageView {

	public GridImageView(Context context) {
		super(context);
	}

	public GridImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
