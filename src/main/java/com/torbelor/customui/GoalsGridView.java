package com.torbelor.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.torbelor.utils.CommonAPI;

public class GoalsGridView extends View {
	/**
	 * Default 1 keeps the first draw from dividing by zero before setTotal is called.
	 */
	private int total = 1;
	private int count = 0;	
	/**
	 * Empty default gives onDraw a title to draw before setTitle is called.
	 */
	private String title = "";
	
	public GoalsGridView(Context context) {
		super(context);
	}
	
	public GoalsGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GoalsGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTotal(int total)
	{
		this.total = total;
		
		invalidate();
	}
	
	public void setCount(int count)
	{
		this.count = count;
		
		invalidate();
	}
	
	public void setTitle(String title)
	{
		this.title = title;
		
		invalidate();	// Trigger the onDraw call to actually redraw the UI
	}	

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	// Draw the circle graphic inside the view
	@Override
	public void onDraw(Canvas canvas) {
		// Some colour definitions
		int colBack        = Color.rgb(229, 234, 245) ;  // backcolour is very light blue
		int colCircGreen   = Color.rgb(78,  193, 20) ;
		int colCircOrange  = Color.rgb(240, 137, 0) ;
		int colCircRed     = Color.rgb(229, 63,  60) ;
		int colCircGrey    = Color.rgb(153, 153, 153);
		int colDropShad    = Color.rgb(210, 215, 225) ;  // drop shadow shade
		int colBlueText    = Color.rgb(73,  116, 255) ;  // Title text baby blue
		int colGreyText    = Color.rgb(169, 171, 174) ;  // grey out text
		int colBlackText   = Color.rgb(49,  61,  81) ;
		
		// Calculate some scaling values
		float viewScale = canvas.getWidth()  / 400.0f;
		float shiftSmall = 0;		// Move small contents up
		float ovalShrink = 1.0f;    // Smaller circle if small (lower number makes it smaller)
		float ovalStroke = 12;		// Stroke width of the dial ring
		// On phones, text scales by a further 1.5, shiftSmall becomes 4, and the ring shrinks to
		// 0.8. The stroke becomes 12 * 1.33 = 15.96 before viewScale is applied.
		if(!CommonAPI.isTablet(getContext()))
		{
			viewScale = viewScale * 1.5f;
			shiftSmall = 4f;
			ovalShrink = 0.8f;
			ovalStroke *= 1.33f;
		}		
		
		// Decide how much the dial is filled in
		float percentFill = (float)count / (float)total; 
		
		// This is basically fixed
		float titleHeight = 30 * viewScale; 
		float lowerHeight = canvas.getHeight() - titleHeight;
		
		// This is the actual dial position details
		float dialCentreX = canvas.getWidth() / 2.0f;
		float dialCentreY = lowerHeight / 2 + titleHeight;
		float dialThick   = ovalStroke * viewScale ;
		float dialWidth   = lowerHeight * 0.8f;
		// The ring sits right of centre by its own scaled width. Its square bounds have side
		// dialWidth * ovalShrink around (dialCentX2, dialCentY).
		float dialCentX2  = dialCentreX + (dialWidth * ovalShrink) ;	// Shift to right by dial width
		// Raised by half the stroke thickness. The percent, count and total text below are all
		// placed relative to this y.
		float dialCentY   = dialCentreY - dialThick / 2f;
		// Scale it by the size of the oval to get the actual positions of the underlying box
		float boxScale    = (dialWidth / 2f) * ovalShrink;	
		float dialLeft    = dialCentX2 - (boxScale) ;
		float dialTop     = dialCentY  - (boxScale) ;
		float dialRight   = dialCentX2 + (boxScale) ;
		float dialBottom  = dialCentY  + (boxScale) ;
		
		// Sort out some dimensions of text to draw
		int perc       = (int)((0.5f / 100.0f + percentFill) * 100);		// Add a bit of a half percentage as a round-up
		String txPerc   = String.valueOf(perc);
		txPerc             += "%";
		String txCount  = "" + count;
		String txTotal  = "OUT OF " + total;
		
		// These are all the text size
		float txTitle   = 20 * viewScale;
		float txPercent = 24 * viewScale;
		float txCountSize = 70 * viewScale;
		float txTotalSize = 18 * viewScale;	
		
		// Draw drop shadow for text box
		Paint dropShadow = new Paint();
		dropShadow.setColor(colDropShad);
		dropShadow.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), 20, 20, dropShadow);
		
		// Draw box for text (offset by 4 pixels to allow drop shadow)
		Paint textBox = new Paint();
		textBox.setColor(colBack);
		textBox.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(new RectF(0, 4, canvas.getWidth(), canvas.getHeight()), 20, 20, textBox);
		
		// Draw in title of goal
		Paint txTitlePaint = new Paint();
		txTitlePaint.setTextSize(txTitle);
		txTitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
		txTitlePaint.setColor(colBlueText);
		txTitlePaint.setStyle(Paint.Style.FILL);
		txTitlePaint.setTextAlign(Paint.Align.CENTER);
		int txTitleWidth  = canvas.getWidth()/2;									
		
		// Vertically centre the title text within the title area
		titleHeight = (int) (titleHeight /2 + shiftSmall - ((txTitlePaint.descent() + txTitlePaint.ascent()) / 2));
		
		 		 canvas.drawText(title, txTitleWidth, titleHeight, txTitlePaint);

		// Draw in a grey oval
		Paint greyGrey = new Paint();			
		greyGrey.setColor(colCircGrey);
		greyGrey.setStyle(Paint.Style.STROKE);
		greyGrey.setStrokeWidth((float)dialThick);
		
		// Large grey background circle
		RectF bigGrey = new RectF(dialLeft,dialTop,dialRight,dialBottom);
		// The grey full ring is drawn first so the coloured arc paints over it. 90 degrees is the
		// bottom of the circle, because Android angles run clockwise from 3 o'clock.
		canvas.drawArc(bigGrey, 90, 360, false, greyGrey);
		
		// Go green, orange or red depending on how much is complete
		Paint mainCircle = new Paint();			
		// Under 50% is red, 50% up to under 75% is orange, and 75% and over is green.
		if(percentFill < 0.5f)
		{
			mainCircle.setColor(colCircRed);			
		}
		else if(percentFill < 0.75f)
		{
			mainCircle.setColor(colCircOrange);
		}
		else
		{
			mainCircle.setColor(colCircGreen);
		}
		mainCircle.setStyle(Paint.Style.STROKE);	
		mainCircle.setStrokeWidth((float)dialThick);
		
		// Large circle part-filled colored foreground circle
		RectF bgCircle = new RectF(dialLeft,dialTop,dialRight,dialBottom);
		// Sweeps clockwise by 3.6 degrees per percent. A fill of 1 or more draws the whole ring.
		canvas.drawArc(bgCircle, 90, 360 * percentFill, false, mainCircle);
		
		// This draws the percentage completed goal
		txTitlePaint = new Paint();
		txTitlePaint.setTextSize(txPercent);
		txTitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
		txTitlePaint.setColor(colBlackText);
		txTitlePaint.setStyle(Paint.Style.FILL);
		txTitlePaint.setTextAlign(Paint.Align.CENTER);
		txTitleWidth  = (int)dialCentX2;
		float txTitleHeight  = dialCentY - ((txTitlePaint.descent() + txTitlePaint.ascent()) / 2);
		canvas.drawText(txPerc, (int)txTitleWidth, (int)txTitleHeight, txTitlePaint);
		
		// This draws the number of completed goals
		txTitlePaint = new Paint();
		txTitlePaint.setTextSize(txCountSize);
		txTitlePaint.setTypeface(Typeface.DEFAULT);
		txTitlePaint.setColor(colBlackText);
		txTitlePaint.setStyle(Paint.Style.FILL);
		txTitlePaint.setTextAlign(Paint.Align.CENTER);
		// Count and total are centred at (width - dialWidth) / 2, left of the ring. For example,
		// width 400 and dialWidth 160 give x = 120.
		txTitleWidth  = (int)(canvas.getWidth() - dialWidth) / 2;
		txTitleHeight  = dialCentY - shiftSmall - ((txTitlePaint.descent() + txTitlePaint.ascent()) / 2);
		canvas.drawText(txCount, (int)txTitleWidth, (int)txTitleHeight, txTitlePaint);
		
		// Needed the bounds for calculations
		Rect countRect = new Rect();
		// Measured with the count paint, so this must stay before txTitlePaint is replaced.
		txTitlePaint.getTextBounds(txCount, 0, txCount.length(), countRect);		
         
		// This draws the target count for the level
		txTitlePaint = new Paint();
		txTitlePaint.setTextSize(txTotalSize);
		txTitlePaint.setTypeface(Typeface.DEFAULT);
		txTitlePaint.setColor(colGreyText);
		txTitlePaint.setStyle(Paint.Style.FILL);
		txTitlePaint.setTextAlign(Paint.Align.CENTER);
		Rect txtHeight = new Rect();
		txTitlePaint.getTextBounds(txTotal, 0, txTotal.length(), txtHeight);
		txTitleWidth  = (int)(canvas.getWidth() - dialWidth) / 2;
		// The total text sits below the dial line by half the two text heights. For example,
		// heights of 50 and 14 px move it 32 px down.
		int moveUp = (countRect.height() + txtHeight.height()) / 2;
		txTitleHeight  = dialCentY + moveUp - ((txTitlePaint.descent() + txTitlePaint.ascent()) / 2);
		canvas.drawText(txTotal, (int)txTitleWidth, (int)txTitleHeight, txTitlePaint);
	}
	
	/**
	 * Animates the count from startCount to endCount. Constructing it also sets the view's total
	 * to betMax.
	 */
	public static class GoalAnimation extends Animation
	{
		private GoalsGridView goal;
		private float startCount;
		private float endCount;
		private float maxDuration = 2000;		// the longest total duration we ever want. Scaled down from here so that smaller values animate faster
		
		public GoalAnimation(GoalsGridView goal, float startCount, float endCount, float betMax)
		{
			this.goal = goal;
			this.startCount = startCount;
			this.endCount = endCount;
			this.goal.setTotal((int)betMax);
			
			// Duration scales with endCount / betMax. For 30 of 60 it is 1000 ms, and reaching
			// betMax takes the full 2000 ms.
			long duration = (long)(maxDuration * (endCount / betMax));
			setDuration(duration);
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);			
			float thisCount = startCount + (endCount - startCount) * interpolatedTime;
			// Truncated, so intermediate counts are whole numbers and a whole endCount appears
			// only on the final frame.
			goal.setCount((int)thisCount);
		}		
	}
}
