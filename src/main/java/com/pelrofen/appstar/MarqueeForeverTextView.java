/*
 * A single-line TextView whose marquee keeps scrolling without ever being focused, because
 * isFocused always answers true.
 */
package com.pelrofen.appstar;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/****************************************
 * 一直滚动的单行文字（评论），不需要获得焦点
 ****************************************/
public class MarqueeForeverTextView extends TextView {

	public MarqueeForeverTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// A repeat limit of -1 lets the marquee repeat without end.
		setMarqueeRepeatLimit(-1);
	}

	/**
	 * 跑马灯只在有焦点时滚动，这里总是当作有焦点
	 */
	@Override
	public boolean isFocused() {
		return true;
	}
}
