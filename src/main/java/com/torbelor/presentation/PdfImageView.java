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

// Image view showing a thumbnail inside a box, with a title and a description below it
public class PdfImageView extends ImageView {

	// Rectangle to hold the scaled thumbnail
	private Rect dst;

	private Bitmap box;
	public Bitmap thumbBitmap = null; // Thumbnail bitmap from internal storage
	private Paint paint, textpaint;
	private Context context;

	private final float density; // display's density

	public String url, thumb; // URL and thumbnail
	public String title, desc; // Title and description

	public PdfImageView(Context mContext, AttributeSet attrs) {
		super(mContext, attrs);
		this.context = mContext;
		
		// TypedArray for storing attributes in xml file
		TypedArray attributes = mContext.obtainStyledAttributes(attrs,
			R.styleable.PdfImageView, 0, 0);

		// The finally block recycles the TypedArray even if reading an attribute throws.
		try {
			title = attributes.getString(R.styleable.PdfImageView_title);
			desc = attributes.getString(R.styleable.PdfImageView_desc);
			thumb = attributes.getString(R.styleable.PdfImageView_thumb);
		} finally {
			attributes.recycle();
		}

		// Set Title and Desc to default values
		if (title == null)
			title = "This is a Test";
		if (desc == null)
			desc = "This is a test, test, test, test";
		
		paint = new Paint();
		textpaint = new Paint();
		paint.setFilterBitmap(true);
		textpaint.setColor(Color.rgb(90, 90, 90));
		textpaint.setTextAlign(Paint.Align.CENTER);
		// Text sizes on this paint are raw pixels and are not scaled by density.
		textpaint.setTextSize(18); // Initial text size
		box = BitmapFactory.decodeResource(getResources(),
				R.drawable.training_pdf_box_big);

		density = getResources().getDisplayMetrics().density; // get display density
		dst = new Rect(); // scaled thumbnail rect
	}

	// Set and load the thumbnail image bitmap from internal storage
	public boolean loadThumbnail(int thumbnailId) {
		// Returns true only when a bitmap was decoded. A missing or unreadable file keeps the
		// previous thumbnail, e.g. id 7 reads "thumbnail7" from the app's private files.
		boolean thumbLoaded = false;

		String filename = "thumbnail" + thumbnailId;
		File file = context.getFileStreamPath(filename);
		if (file.exists()) {

			Bitmap bitmapA = null;
			FileInputStream fis;
			try {
				fis = context.openFileInput(filename);
				bitmapA = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bitmapA == null) {
				Log.e("PdfImageView", "thumbnail bitmap is null. which = "
						+ thumbnailId);
			} else {
				this.thumbBitmap = bitmapA;
				invalidate(); // Re-draw Image
				thumbLoaded = true;
			}
		}

		return thumbLoaded;
	}

	private void clipText(Canvas canvas, String text, int x, int y, float maxwidth) {
        // Split limit 128: past 127 words, the last piece keeps the rest of the text, spaces
        // included.
        String lines[] = text.split(" ", 128);
        float textwidth;
        String currline = "";
        // textpaint is shared with wrapText, which sets 14, so the size has to be set again before
        // measuring.
        textpaint.setTextSize(18); // Limit clipped title
        for (int i = 0; i < lines.length; i++)
        {
            // Words are joined with a trailing space. The first word that reaches maxwidth is
            // dropped and "..." is appended after that space.
            String testing = currline + lines[i] + ' ';
            textwidth = textpaint.measureText(testing);
            if (textwidth < maxwidth)
                currline = testing;
            else
            {
                currline += "...";
                canvas.drawText(currline, x, y, textpaint);
                return;
            }
        }
        // The whole text fits on one line
        canvas.drawText(currline, x, y, textpaint);
	}
	
	private void wrapText(Canvas canvas, String text, int x, int y, float maxwidth)
	{
	        String lines[] = text.split(" ", 128);
	        float textwidth;
	        String currline = "";
	        textpaint.setTextSize(14);
	        // Line height used to move down to the next line when wrapping
	        Paint.FontMetricsInt p = new Paint.FontMetricsInt();
	        // The returned value is the recommended line spacing in pixels, used as the step
	        // between wrapped lines. There is no line limit, so long text can run below the box.
	        int guide = textpaint.getFontMetricsInt(p);
	        for (int i = 0; i < lines.length; i++)
	        {
	            String testing = currline + lines[i] + ' ';
	            textwidth = textpaint.measureText(testing);
	            //Wrap if the width is greater than max width
	            if (textwidth > maxwidth)
	            {
	                canvas.drawText(currline, x, y, textpaint);
	                // A single word wider than maxwidth still gets its own line and is not
	                // clipped.
	                currline = lines[i] + ' ';
	                y += guide;
	            }
	            else
	                currline = testing;
	        }
	        // Draw the remaining line
	        canvas.drawText(currline, x, y, textpaint);
	        return;
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getMeasuredWidth(); // Drawing Area
		int height = getMeasuredHeight();
		int bxwidth = box.getWidth(); // Box Area
		int bxheight = box.getHeight();

		// For proper centering. These positions are the starting points
		int bxpos = (width - bxwidth) / 2;
		int bypos = (height - bxheight) / 2;
		canvas.drawBitmap(box, bxpos, bypos, paint);

		int centerX = width / 2; // center of drawing area
		// Until loadThumbnail succeeds, only the box and the text are drawn.
		if (this.thumbBitmap != null) {
			float bmwidth = thumbBitmap.getWidth();
			float bmheight = thumbBitmap.getHeight();
			float ratio = bmheight / bmwidth; // Keep ratio for scaling

			// 135dp converted to pixels and rounded, e.g. density 2.0 gives 270. The height keeps
			// the aspect ratio, so a 200x300 bitmap becomes 270x405.
			int dstWidth = (int) (135 * density + 0.5f);
			int dstHeight = (int) (dstWidth * ratio); // scale on width

			int xpos = (width - dstWidth) / 2;
			// 20dp top margin, then centered in a 180dp slot. At density 2.0 and dstHeight 300: 40
			// + (360 - 300) / 2 = 70. Bitmaps taller than 180dp start above the margin.
			int ypos = (int) (20 * density + 0.5f) + ((int) (180 * density) - dstHeight) / 2;
			dst.set(xpos, ypos, xpos + dstWidth, ypos + dstHeight);
			canvas.drawBitmap(thumbBitmap, null, dst, paint);
		}
		
		textpaint.setTextSize(18);
		int textX = centerX;
		// The title baseline is 207dp below the top of the box, and the description starts 24dp
		// lower. Both are limited to the box width minus 5 pixels.
		int textY = bypos + (int)(207 * density + 0.5f);
		this.clipText(canvas, this.title, textX, textY, bxwidth-5); // Set Title
	    
		textY += (int)(24 * density + 0.5f);
		this.wrapText(canvas, desc, textX, textY, bxwidth-5); // Set Desc
	}

	public void setText(String text) {
		this.title = text;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	
}
