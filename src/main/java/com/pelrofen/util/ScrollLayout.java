/*
 * A ViewGroup that lays its children out as equal pages in a horizontal row. onMeasure makes every
 * child exactly the size this layout was given, and onLayout places the visible children left to
 * right from x = 0. Only the first page lies inside the layout's own bounds; the others come into
 * view only when the layout's content is scrolled.
 */
package com.pelrofen.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages side by side: every child is measured to the size of this layout and placed one page
 * width to the right of the one before it.
 */
public class ScrollLayout extends ViewGroup {

	public ScrollLayout(Context context) {
		super(context);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The default measure decides this layout's own size from the parent's specs; the children
		// are then forced to that size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The l, t, r, b arguments are not used, because children are placed in this layout's own
		// coordinates starting at 0, 0.
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// A GONE child takes no page. With three visible 480-pixel pages the lefts are 0, 480
			// and 960, and a GONE middle child moves the third page to 480.
			if (child.getVisibility() != View.GONE) {
				int width = child.getMeasuredWidth();
				child.layout(left, 0, left + width, child.getMeasuredHeight());
				left += width;
			}
		}
	}
}
