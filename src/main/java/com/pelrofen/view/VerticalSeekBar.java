/*
 * Lays out, measures and draws a stock SeekBar as if it were lying down, turns it upright, and
 * takes touches itself to map height to progress. Touch tracking sets a flag around setProgress so
 * that the platform's progress callback, wrapped in init, reports the change as from the user;
 * start and stop of tracking go straight from onTouchEvent to the listener.
 */
package com.pelrofen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: the minimum is at the bottom and the maximum at the top. Changes
 * are reported to its own OnSeekBarChangeListener, which receives this class.
 */
public class VerticalSeekBar extends SeekBar {

	public interface OnSeekBarChangeListener {
		/** The progress changed; fromUser is true when it came from a touch. */
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		/** A touch on the bar began. */
		void onStartTrackingTouch(VerticalSeekBar seekBar);

		/** The touch on the bar ended. */
		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	/**
	 * Held apart from the platform listener, which init always occupies; while it is null, changes
	 * are dropped.
	 */
	private OnSeekBarChangeListener mOnSeekBarChangeListener;
	// True while a touch sets the progress, so the change is reported as from the user.
	private boolean mFromTouch = false;

	public VerticalSeekBar(Context context) {
		super(context);
		init();
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The platform listener only hands progress changes on; touches are tracked here.
		super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Cleared first, so a progress that the listener sets in turn is not the user's.
				boolean fromTouch = mFromTouch;
				mFromTouch = false;
				if (mOnSeekBarChangeListener != null) {
					mOnSeekBarChangeListener.onProgressChanged(VerticalSeekBar.this, progress,
							fromUser || fromTouch);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mOnSeekBarChangeListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The bar is laid out lying down and drawn turned, so width and height swap.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measured with the specs swapped, then the result swapped back: a bar that measures 300
		// by 40 lying down reports 40 wide and 300 tall.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		c.rotate(-90);
		// After turning by -90 degrees and shifting by the view height H, a point at distance x
		// along the lying bar lands at height H minus x, so the start of the bar is at the bottom
		// edge.
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Places the thumb again in the turned coordinates.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar returns false, leaving the touch to its parent.
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (mOnSeekBarChangeListener != null) {
				mOnSeekBarChangeListener.onStartTrackingTouch(this);
			}
			trackTouchEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouchEvent(event);
			break;
		case MotionEvent.ACTION_UP:
			trackTouchEvent(event);
			setPressed(false);
			if (mOnSeekBarChangeListener != null) {
				mOnSeekBarChangeListener.onStopTrackingTouch(this);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			if (mOnSeekBarChangeListener != null) {
				mOnSeekBarChangeListener.onStopTrackingTouch(this);
			}
			break;
		}
		return true;
	}

	// Sets the progress from the touch height: the bottom edge is 0, the top edge is the maximum.
	private void trackTouchEvent(MotionEvent event) {
		final int available = getHeight() - getPaddingTop() - getPaddingBottom();
		float y = event.getY() - getPaddingTop();
		float scale;
		// Example: height 200 and paddings of 10 leave 180 available; a touch at y 55 is 45 below
		// the top padding, giving (180-45)/180 = 0.75 and progress 75 of 100. Touches below the
		// bottom padding give 0, touches above the top padding give the maximum.
		if (available <= 0 || y >= available) {
			scale = 0.0f;
		} else if (y <= 0) {
			scale = 1.0f;
		} else {
			scale = (available - y) / (float) available;
		}
		mFromTouch = true;
		setProgress((int) (scale * getMax()));
		// Cleared again because setProgress with an unchanged value may raise no callback, which
		// would leave the flag set for the next change that is not a touch.
		mFromTouch = false;
	}
}
