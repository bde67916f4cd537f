package com.torbelor.presentation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Draws a centered box bitmap, an optional thumbnail, a one-line title and up to three lines of
 * description.
 */
public class PdfImageSmallView extends ImageView {
	private final String LOG_TAG = getClass().getSimpleName();
	public String title;
	public String desc;
	public String thumb;
	public String url;
	public Bitmap thumbBitmap = null;
	private Rect dst;
	private Bitmap box;
	private Paint paint;
	private Paint textpaint;
	private Context context;
	private final float density;
	
	public PdfImageSmallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PdfImageView, 0, 0);
		try {
			title = a.getString(R.styleable.PdfImageView_title);
			desc = a.getString(R.styleable.PdfImageView_desc);
			thumb = a.getString(R.styleable.PdfImageView_thumb);
		} finally {
			a.recycle();
		}
		
		// Placeholder text applies when the layout leaves the attribute unset.
		if (title == null) 
			title = "This is a Test";
		if (desc == null)
			desc = "This is a test, test, test, test";
		
		paint = new Paint();
		textpaint = new Paint();
		paint.setFilterBitmap(true);
		textpaint.setColor(Color.rgb(90,90,90));
		textpaint.setTextAlign(Paint.Align.CENTER);
		textpaint.setTextSize(18);
		box = BitmapFactory.decodeResource(getResources(), R.drawable.training_pdf_box);
		this.density = getResources().getDisplayMetrics().density;
		dst = new Rect();
	}

	/**
	 * Reads the private app file "thumbnail" plus which, so 3 gives "thumbnail3". Returns false if
	 * the file is missing or will not decode.
	 */
	public boolean loadThumbnail(int which) {
		
		String fname = "thumbnail" + which;
		File file = context.getFileStreamPath(fname);
		if (!file.exists())
			return false;
		
		Bitmap bitmap = null;
		try {
			FileInputStream fis = context.openFileInput(fname);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (bitmap == null) {
			Log.e(LOG_TAG, "thumbnail bitmap is null. which = " + which);
			return false;
		}
		
		thumbBitmap = bitmap;
		invalidate();
		return true;
		

	}
	
	private void clipText(Canvas canvas, String text, int x, int y, float width) {
		// Split yields at most 128 pieces, and the last one keeps the rest of the text.
		String[] words = text.split(" ", 128);
		String line = "";
		textpaint.setTextSize(16);
		for (int n=0; n<words.length; n++) {
			String testLine = line + words[n] + ' ';
			float textWidth = textpaint.measureText(testLine);
			// When the next word would reach the width, the words fitted so far are drawn with
			// "..." added.
			if (textWidth >= width) {
				line += "...";
				canvas.drawText(line, x, y, textpaint);
				return;
			}
			line = testLine;
		}
		canvas.drawText(line, x, y, textpaint);
	}
	
	private void wrapText(Canvas canvas, String text, int x, int y, float width) {
		String[] words = text.split(" ", 128);
		String line = "";
		int numlines = 1;
		textpaint.setTextSize(14);
		Paint.FontMetricsInt metrics = new Paint.FontMetricsInt();
		// The return value is the font's recommended line spacing, used as the step between lines.
		int lineHeight = textpaint.getFontMetricsInt(metrics);
		for (int n=0; n<words.length; n++) {
			String testLine = line + words[n] + ' ';
			float textWidth = textpaint.measureText(testLine);
			if (textWidth > width) {
				canvas.drawText(line, x, y, textpaint);
				line = words[n] + ' ';
				y += lineHeight;
				numlines += 1;
				// Once a fourth line would start, the rest of the text is dropped, so at most
				// three lines are drawn.
				if (numlines > 3)
					return;
			} else
				line = testLine;
		}
		canvas.drawText(line, x, y, textpaint);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		int viewWidth = getMeasuredWidth();
		int viewHeight = getMeasuredHeight();
		
		int boxWidth = box.getWidth();
		int boxHeight = box.getHeight();
		// The offsets go negative when the box is larger than the view.
		int bxpos = (viewWidth - boxWidth)/2;
		int bypos = (viewHeight - boxHeight)/2;
		canvas.drawBitmap(box, bxpos, bypos, paint);
		
		int xpos;
		int ypos;
		
		xpos = viewWidth/2;

		if (thumbBitmap != null) {
			float bmWidth = thumbBitmap.getWidth();
			float bmHeight = thumbBitmap.getHeight();
			float ratio = bmHeight / bmWidth;
	    	// The thumbnail is 101dp wide and keeps its aspect ratio. It is centered in a 135dp
	    	// band starting 20dp down from the view top. At density 2, a 100x150 bitmap gives dw
	    	// 202, dh 303 and dy (270-303)/2+40 = 24.
	    	int dw = (int)(101 * density + 0.5f);
	    	int dh = (int)(dw * ratio);
	    	int dx = (viewWidth - dw)/2;
	    	int dbax = (int)(135 * density);
	    	int dy = (dbax - dh)/2 + (int)(20 * density + 0.5f);
	    	dst.set(dx, dy, dx+dw, dy+dh);
	    	canvas.drawBitmap(thumbBitmap, null, dst, paint);
		} 
		
		textpaint.setTextSize(16);
		// The title baseline sits 155dp below the box top, and the description starts 18dp lower.
		ypos = bypos + (int)(155 * density + 0.5f);
		clipText(canvas, title, xpos, ypos, boxWidth-5);
		
		ypos = ypos + (int)(18 * density + 0.5f);
		wrapText(canvas, desc, xpos, ypos, boxWidth-5);

	}
	
	/**
	 * The new text shows only on the next redraw, since this does not call invalidate.
	 */
	public void setText(String title) {
		this.title = title;
	}
	
	public void setDesc(String text) {
		this.desc = text;
	}
	
}
