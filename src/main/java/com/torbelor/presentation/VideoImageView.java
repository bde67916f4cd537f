/*
 * Draws a video card: a thumbnail, or a grey placeholder rectangle when none is loaded, then a
 * frame bitmap centred over it, and below them a one-line title clipped with "..." and a
 * description wrapped to at most two lines. Title, description and thumbnail name come from XML
 * attributes at construction, with fixed fallback texts for the first two. setText and setDesc
 * replace the texts without asking for a redraw. loadThumbnail decodes a bitmap from app-private
 * storage into thumbBitmap and invalidates the view, so onDraw switches from the placeholder to
 * the scaled thumbnail on the next pass.
 */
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

public class VideoImageView extends ImageView
{
	//============================================================================
    // Debug Global
    //============================================================================
	private final String LOG_TAG = getClass().getSimpleName();
    
	public String url;
	public String title;
	public String thumb;
	public String desc;
	/**
	 * Null means no thumbnail yet; onDraw then draws the placeholder rectangle instead of scaling
	 * this bitmap.
	 */
	public Bitmap thumbBitmap = null;
	
	private Paint paint;
	private Paint textpaint;
	private Bitmap box;
	private Context context;
	/**
	 * Display density scale, read once, that turns the dp offsets and sizes in onDraw into pixels.
	 */
	private final float density;
	/**
	 * Reused destination rectangle, so onDraw does not allocate one on each pass.
	 */
	private Rect dst;
	
	public VideoImageView( Context context, AttributeSet ats )
	{
		super( context, ats );
		
		this.context = context;
		
		// The TypedArray must be recycled once read, hence the finally block below.
		TypedArray a = context.obtainStyledAttributes( ats, R.styleable.VideoImageView, 0, 0 );
	
		try
		{
			title = a.getString( R.styleable.VideoImageView_vtitle );
			desc  = a.getString( R.styleable.VideoImageView_vdesc );
			thumb = a.getString( R.styleable.VideoImageView_vthumb );
		}
		finally
		{
			a.recycle();
		}
		
		// Attributes left out of the layout come back null; these fallbacks keep clipText and
		// wrapText from splitting a null string.
		if( title == null )
			title = "This is a Test";
		if( desc == null )
			desc = "This is a test, test, test, test";
		
		paint     = new Paint();
		textpaint = new Paint();
		
		// Filtering smooths the thumbnail when drawBitmap scales it into dst.
		paint.setFilterBitmap( true );
		
		textpaint.setColor( Color.rgb( 90, 90, 90 ) );
		textpaint.setTextAlign( Paint.Align.LEFT );
		// clipText and wrapText set their own sizes before drawing. The placeholder rectangle is
		// also filled with this paint, so it takes the same grey.
		textpaint.setTextSize( 18.0f );
		
		// The frame bitmap is decoded once here and drawn centred on every pass.
		box  = BitmapFactory.decodeResource( this.getResources(), R.drawable.video_training_box );
        density = this.getResources().getDisplayMetrics().density;
        
        dst = new Rect();
	}
	
	/**
	 * Looks for a file named "thumbnail" plus the frame number in the app's private files
	 * directory; for example, frame 7 gives "thumbnail7". Returns true only when the file exists
	 * and decodes to a bitmap. On any failure thumbBitmap keeps its earlier value and no redraw is
	 * requested.
	 */
	public boolean loadThumbnail( int video_frame_number )
	{
		Bitmap bitmap = null;
		boolean loaded = true;
		
		String filename = "thumbnail" + video_frame_number;
		
		File file = context.getFileStreamPath( filename );
		
		if( file.exists() )
		{
			try
			{
				FileInputStream fis = context.openFileInput(filename );
				// decodeStream returns null for data it cannot decode rather than throwing; the
				// null check below handles that case.
				bitmap = BitmapFactory.decodeStream(fis);
				
				fis.close();		
			}
			catch( FileNotFoundException e )
			{
				e.printStackTrace();
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		
			if( bitmap == null )
			{
				loaded = false;
				Log.e( LOG_TAG, "thumbnail bitmap is null. which = " + video_frame_number );
			}
			else
				thumbBitmap = bitmap;
		}
		else
			loaded = false;
		
		if( loaded )
			invalidate();
		
		return( loaded );
	}
	
	/**
	 * Draws text on a single line at 16 px, adding whole words while they fit. The first word that
	 * would reach maxWidth ends the line, with "..." appended instead. Example: if "Intro to "
	 * fits but "Intro to pricing " measures maxWidth or more, the drawn text is "Intro to ...". A
	 * split limit of 128 keeps at most 128 pieces, the last one holding the rest of the text.
	 */
	private void clipText( Canvas canvas, String text, int x, int y, float maxWidth )
    {
        String[] paras = text.split( " ", 128 );
        String line = "";
        
        textpaint.setTextSize( 16.0f );
        
        for( int n = 0; n < paras.length; n++ )
        {
        	// Each word carries a trailing space, so the measurement includes the gap before the
        	// next word.
        	String testLine = line + paras[ n ] + ' ';
        	
        	float   width  = textpaint.measureText( testLine );
        	
        	if( width >= maxWidth )
        	{
        		line += "...";
        		canvas.drawText( line, x, y, textpaint );
        		return;
        	}
        	else
        		line = testLine;
        }
        
        canvas.drawText( line, x, y, textpaint );
    }
	
	/**
	 * Draws text at 13 px, breaking before any word that would push the line past maxWidth. It
	 * stops after two drawn lines, and words beyond the second line are dropped without an
	 * ellipsis.
	 */
	private void wrapText( Canvas canvas, String text, int x, int y, float maxWidth )
    {
        String[] paras = text.split( " ", 128 );
        String line = "";
        int numlines = 1;
        
        textpaint.setTextSize( 13.0f );
        
        Paint.FontMetricsInt metrics  = new Paint.FontMetricsInt();
        // The returned value is the font's recommended line spacing, used as the baseline step
        // between lines.
        int lineheight = textpaint.getFontMetricsInt( metrics );
        
        for( int n = 0; n < paras.length; n++ )
        {
        	String testLine = line + paras[ n ] + ' ';
        	
        	float   width  = textpaint.measureText( testLine );
        	
        	if( width > maxWidth  )
        	{
        		canvas.drawText( line, x, y, textpaint );
        		
        		line = paras[ n ] + ' ';
        		
        		y += lineheight;
        		
        		// numlines counts the line just started. Reaching three means two lines are
        		// already on the canvas.
        		if( ++numlines > 2 )
        			return;
        	}
        	else
        		line = testLine;
        }
        
        canvas.drawText( line, x, y, textpaint );
    }
    
    @Override
    protected void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );
        
        // The measured size centres the frame and the thumbnail horizontally; the frame is also
        // centred vertically.
        int vwidth = this.getMeasuredWidth();
        int vheight  = this.getMeasuredHeight();
        
        int bwidth  = box.getWidth();
		int bheight = box.getHeight();
		
		int bxpos = (vwidth - bwidth ) / 2;
		int bypos = (vheight - bheight) / 2;
		
		int xpos;
		int ypos;
		
		if( thumbBitmap == null )
		{
			// The placeholder is 176 by 104 dp, rounded to pixels by adding 0.5 before truncation.
			// At density 2.0 that is 352 by 208 px, placed 12 dp below the top.
			int dwidth  = (int)( 176 * density + 0.5f );
			int dheight = (int)( 104 * density + 0.5f );
			xpos        = (vwidth - dwidth) / 2;
			
			ypos   = (int)(12 * density );
			dst.set( xpos, ypos, xpos + dwidth, ypos + dheight );
			
			canvas.drawRect( dst, textpaint );
			
			canvas.drawBitmap( box, bxpos, bypos, paint );
		}
		else
		{
			float bmwidth  = (float)thumbBitmap.getWidth();
			float bmheight = (float)thumbBitmap.getHeight();
			
			// Height follows the thumbnail's aspect ratio at the fixed 176 dp width. Example: a
			// 320 by 180 bitmap at density 2.0 becomes 352 by 198 px.
			float ratio = bmheight / bmwidth;
			
			int dwidth  = (int)( 176 * density + 0.5f );
			int dheight = (int)( dwidth * ratio );
			int xxpos   = (vwidth  - dwidth ) / 2;
			int yypos   = (int)(14 * density );
			dst.set( xxpos, yypos, xxpos + dwidth, yypos + dheight );
			// A null source rect scales the whole bitmap into dst. It is drawn before the frame,
			// so the frame sits on top.
			canvas.drawBitmap( thumbBitmap, null, dst, paint );
			
			canvas.drawBitmap( box, bxpos, bypos, paint );
		}
		
		// Text starts 12 dp in from the frame's left edge with its baseline 128 dp below the
		// frame's top. The description begins a further 12 dp lower.
		xpos  = bxpos + (int)(12 * density + 0.5f);
		ypos  = bypos + (int)(128 * density + 0.5f);
		
		// Both width limits are raw pixels taken off the frame width, not dp: 70 for the title and
		// 20 for the description.
		clipText( canvas, title, xpos, ypos, bwidth - 70 );
		
		ypos += (int)(12 * density + 0.5f);
		wrapText( canvas, desc, xpos, ypos, bwidth - 20 );
    }
    
    /**
     * Only the field changes; the new title shows on the next onDraw.
     */
    public void setText( String text )
    {
    	title = text;
    }
    
    public void setDesc( String text )
    {
    	desc = text;
    }
}
