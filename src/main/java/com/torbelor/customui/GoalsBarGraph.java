package com.torbelor.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.torbelor.utils.CommonAPI;

public class GoalsBarGraph extends View {
	/**
	 * Defaults to 1 so drawing before setTotal does not divide by zero. setTotal(0) gives an
	 * infinite or NaN fill rather than an exception.
	 */
	private int total = 1;
	private int count = 0;	
	
	public GoalsBarGraph(Context context) {
		super(context);
	}
	
	public GoalsBarGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GoalsBarGraph(Context context, AttributeSet attrs, int defStyle) {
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

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	// Draw the bar graphic inside the view
	@Override
	public void onDraw(Canvas canvas) {
		// Some colour definitions 
		int colBack        = Color.rgb(229, 234, 245) ;  // backcolour is very light blue
		int colDropShad    = Color.rgb(210, 215, 225) ;  // drop shadow shade
		int colRedText     = Color.rgb(191, 75,  0) ;
		int colGreyText    = Color.rgb(169, 171, 174) ;
		int colGold        = Color.rgb(241, 203, 0) ;
		
		// Calculate some scaling values
		float viewScale = canvas.getWidth()  / 400.0f;
		// A width of 400 gives scale 1.0. Phones get 1.5 times that, so a 400-wide phone view uses
		// text sizes 27 and 37.5.
		if(!CommonAPI.isTablet(getContext()))
		{
			viewScale *= 1.5;
		}		
		
		// Decide how much the bar is filled in
		float percentFill   = (float)count / (float)total;
		// Adds 0.005 and then truncates. For 2 of 3, 0.6667 + 0.005 = 0.6717, which shows as 67%.
		int percentInt     = (int)((0.5f / 100.0f + percentFill) * 100); // Add a bit of a half percentage as a round-up
		
		// These are all the text size
		float txTitle   = 18 * viewScale;
		float txCount   = 25 * viewScale;
		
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
		
		// Draw the filled in part
		Paint filledIn = new Paint();
		filledIn.setColor(colGold);
		filledIn.setStyle(Paint.Style.FILL);
		// Fill width follows the raw ratio, so a count above total reaches past the view's width.
		canvas.drawRoundRect(new RectF(0, 4, canvas.getWidth() * percentFill, canvas.getHeight()), 20, 20, filledIn);
		
		// Set up the text positions
		float xCount = canvas.getWidth()/2;
		float xPerc  = canvas.getWidth()/2;
		
		float xMarg = 34 ;	// Count starts 34 pixels from left
		float yMarg = 9 ;
		
		// Draw in the main text
		Paint txCountPaint = new Paint();
		txCountPaint.setTextSize(txCount);
		txCountPaint.setColor(colRedText);
		txCountPaint.setStyle(Paint.Style.FILL);
		// ascent is negative, so subtracting half of descent + ascent lowers the baseline until
		// the text is vertically centred.
		int textY = (int) (canvas.getHeight() / 2 - (txCountPaint.descent() + txCountPaint.ascent()) / 2);
		RectF bound = new RectF(xMarg,0,xCount,canvas.getHeight());

		canvas.drawText("" + count, bound.left, textY, txCountPaint);

		// Draw in the percentage text
		Paint txTitlePaint = new Paint();
		txTitlePaint.setTextSize(txTitle);
		txTitlePaint.setColor(colGreyText);
		txTitlePaint.setStyle(Paint.Style.FILL);
		txTitlePaint.setTextAlign(Paint.Align.RIGHT);
		int textY2 = (int) (canvas.getHeight() / 2 - (txTitlePaint.descent() + txTitlePaint.ascent()) / 2);
		RectF bound2 = new RectF(xPerc,0,canvas.getWidth() - yMarg,canvas.getHeight());
		// The paint is right-aligned, so the percent text ends yMarg pixels in from the right
		// edge.
		canvas.drawText("" + percentInt +  "%", bound2.right, textY2, txTitlePaint);
	}
	
	/**
	 * Animates the bar's count from startCount to endCount. Constructing it also sets the bar's
	 * total to betMax.
	 */
	public static class BarAnimation extends Animation
	{
		private GoalsBarGraph goals;
		private float startCount;
		private float endCount;
		private float maxDuration = 2000;		// the longest total duration we ever want. Scaled down from here so that smaller values animate faster
		
		public BarAnimation(GoalsBarGraph goals, float startCount, float endCount, float betMax)
		{
			this.goals = goals;
			this.startCount = startCount;
			this.endCount = endCount;
			goals.setTotal((int)betMax);
			
			// Duration scales with the end fraction. For 25 of 100, 2000 * 0.25 = 500 ms.
			long duration = (long)(maxDuration * (endCount / betMax));			
			setDuration(duration);
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);			
			float thisCount = startCount + (endCount - startCount) * interpolatedTime;
			// Truncated to int, so the shown count only steps up once a whole value is passed.
			goals.setCount((int)thisCount);
		}		
	}
}
