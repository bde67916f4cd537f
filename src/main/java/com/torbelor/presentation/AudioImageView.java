/*
 * Draws a bitmap box centred in the view, with a title and a description centred over it. The
 * constructor reads both strings from XML attributes and falls back to defaults when they are
 * absent. It also loads the bitmap and records the screen density. onDraw places the box, draws
 * the title clipped to one line and word-wraps the description below it. setText and setDesc
 * replace a string and call invalidate, so the next draw shows the new text.
 */
package com.torbelor.presentation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AudioImageView extends ImageView {
	
	// Parameters initialized from XML
	
	public String title;
	public String desc;
	public String url;
	
	private Paint paint;
	private Paint textpaint;
	private Bitmap box;
	
	final float density;
	
	/**
	 * Builds one line word by word at 16 times density. Once adding a word reaches the width,
	 * "..." is appended to what already fit and the rest is dropped. Example: width 100 and three
	 * words measuring 40 px each with their trailing space: 40 and 80 fit, 120 >= 100, so "w1 w2
	 * ..." is drawn.
	 */
	private void clipText(Canvas canvas, String text, int x, int y, float width) {
	
		String tempString = "";
		// The limit 128 caps the split at 128 parts; the last part keeps any remaining text
		// unsplit.
		String[] str = text.split(" ", 128);
	
		// Text size for computations
		textpaint.setTextSize(16 * density);
		
		// String too long to fit into width so use "..."
		for (int idx = 0; idx < str.length; idx++) {
			
			String testString = tempString + str[idx] + ' ';
			float textWidth = textpaint.measureText(testString);
			
			if (textWidth >= width) {
				tempString += "...";
				break;
			}
			tempString = testString;
		}
	
		// Draw remaining
		canvas.drawText(tempString, x, y, textpaint);
		
	}
	
	/**
	 * Draws the text over as many lines as it needs, each no wider than width. Each line break
	 * moves y down by one font line height.
	 */
	private void wrapText(Canvas canvas, String text, int x, int y, float width) {
		
	    String tempString = "";
	    String[] str = text.split(" ", 128);
		
		// Text size for computations
		textpaint.setTextSize(12 * density);
		
		// Multi-line
		int fmheight = textpaint.getFontMetricsInt(new Paint.FontMetricsInt());
		
		for (int idx = 0; idx < str.length; idx++) {
			
			// If next word makes width too long, print
			String testString = tempString + str[idx] + ' ';
			float textWidth = textpaint.measureText(testString);
			
			// A line is flushed only when the next word would overflow, and that word starts the
			// new line. So a single word wider than width still gets a line of its own.
			if (textWidth > width) {
				canvas.drawText(tempString, x, y, textpaint);
				tempString = str[idx] + ' ';
				y += fmheight;
			} else {
				tempString = testString;
			}
		}
		
		// Draw remaining
		canvas.drawText(tempString, x, y, textpaint);
		
	}
	
	public AudioImageView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		// Load XML parameters
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AudioImageView, 0, 0);

		try {
			title = a.getString(R.styleable.AudioImageView_atitle);
			desc = a.getString(R.styleable.AudioImageView_adesc);
		} finally {
			// recycle runs in finally, so the pooled TypedArray is returned even if reading an
			// attribute throws.
			a.recycle();
		}
		
		
		// Attributes missing from the XML come back as null, so the defaults apply.
		if (title == null) {
			title = "Audio File";
		}
		
		if (desc == null) {
			desc = "Description";
		}
		
		// Build paint
		
		paint = new Paint();
		textpaint = new Paint();
		textpaint.setColor(Color.rgb(90, 90, 90));
		textpaint.setTextAlign(Paint.Align.CENTER);
		// Both text methods overwrite this size before measuring.
		textpaint.setTextSize(18);
		
		box = BitmapFactory.decodeResource(getResources(), R.drawable.audio_training_box);
		
		// Converts dp to pixels, e.g. 65 * 2.0 gives 130 px on a screen with density 2.0.
		density = getResources().getDisplayMetrics().density;
		
	}
	
	@Override protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		// Get surface, bitmap, and text dimensions
		int ww = this.getMeasuredWidth();
		int wh = this.getMeasuredHeight();
		
		int bw = box.getWidth();
		int bh = box.getHeight();
		
		// If the view is smaller than the bitmap, these offsets are negative and the box is
		// cropped equally on both sides.
		int bxpos = (ww - bw) / 2;
		int bypos = (wh - bh) / 2;
		
		// Get midpoint of image for centering text
		
		int mid = ww / 2;
		int ypos = 0;
		
		canvas.drawBitmap(box, bxpos, bypos, paint);
		
		// Add parameterized text
		
		int offset;
		
		textpaint.setTextSize(16 * density);
		// Adding 0.5 before the cast rounds to the nearest pixel; the title baseline sits 65dp
		// below the top of the box.
		offset = (int) (65*density + 0.5f);
		ypos = bypos + offset;
		// The text is centred on mid because textpaint uses CENTER alignment; the smaller width
		// keeps a small margin inside the box.
		clipText(canvas, title, mid, ypos, bw - 5);
		
		offset = (int) (12*density + 0.5f);
		ypos += offset;
		wrapText(canvas, desc, mid, ypos, bw - 4);
		
	}
	
	public void setText(String text) {
		title = text;
		invalidate();
	}
	
	public void setDesc(String text) {
		desc = text;
		invalidate();
	}
	
}
