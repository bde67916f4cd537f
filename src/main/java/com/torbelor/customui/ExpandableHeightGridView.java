package com.torbelor.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

// GridView that, when expanded, measures the height of all its rows (for use inside a ScrollView)
public class ExpandableHeightGridView extends GridView {

	private boolean expanded = false;

	public ExpandableHeightGridView(Context context) {
		super(context);
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Expanded: Integer.MAX_VALUE >> 2 (0x1FFFFFFF) is used as the size because it fits the 30
		// size bits of a MeasureSpec, whose top two bits hold the mode. Not expanded: plain
		// GridView measuring with the parent's spec.
		if (isExpanded()) {
			// Largest AT_MOST height, so the grid reports the full height of its content
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);

			// Pins the layout height to the full content height so the parent lays the grid out at
			// that size. Skipped while the view has no layout params yet.
			ViewGroup.LayoutParams params = getLayoutParams();
			if (params != null)
				params.height = getMeasuredHeight();
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
