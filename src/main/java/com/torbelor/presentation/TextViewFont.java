package com.torbelor.presentation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewFont extends TextView {

    private String	font	= null;

    public TextViewFont(Context context) {
        super(context);

        if (!isInEditMode()) {
            init();
        }
    }

    public TextViewFont(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray tya = context.obtainStyledAttributes(attrs, R.styleable.TextViewFontWidget);
        for (int i = 0; i < tya.getIndexCount(); i++) {
            int attr = tya.getIndex(i);
            if (attr == R.styleable.TextViewFontWidget_font) {
                font = tya.getString(attr);
            }
        }
        tya.recycle();

        if (!isInEditMode()) {
            init();
        }
    }

    public TextViewFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray tya = context.obtainStyledAttributes(attrs, R.styleable.TextViewFontWidget, defStyle, 0);
        for (int i = 0; i < tya.getIndexCount(); i++) {
            int attr = tya.getIndex(i);
            if (attr == R.styleable.TextViewFontWidget_font) {
                font = tya.getString(attr);
            }
        }
        tya.recycle();

        if (!isInEditMode()) {
            init();
        }
    }

    private void init() {
        Typeface tf = null;

        if (font != null) {
            tf = Typeface.createFromAsset(getContext().getAssets(), font);
        }
        else {
            tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        }

        setTypeface(tf);
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

}
