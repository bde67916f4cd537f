package com.example.android.apis.graphics;

import android.app.Dialog;
import android.content.Context;

public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private OnColorChangedListener mListener;

	public ColorPickerDialog(Context context, OnColorChangedListener listener) {
		super(context);
		mListener = listener;
	}
}
