/*
 * TextView whose typeface comes from a font asset path given in its layout attributes, with
 * sans-serif as the fallback.
 */
package com.torbelor.presentation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

// ButtonFont's font attribute over a TextView
public class TextViewFont extends TextView {

    /**
     * This is the only constructor, so the view can be created only from XML or with an
     * AttributeSet.
     */
    public TextViewFont(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray tya = context.obtainStyledAttributes(attrs, R.styleable.TextViewFontWidget);
        String font = tya.getString(R.styleable.TextViewFontWidget_font);
        // The TypedArray is recycled as soon as the single value has been read.
        tya.recycle();

        // Skipped in the layout preview, where the app's assets are not loaded.
        if (!isInEditMode()) {
            setTypeface(font != null ? Typeface.createFromAsset(getContext().getAssets(), font)
                    : Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        }
    }
}
