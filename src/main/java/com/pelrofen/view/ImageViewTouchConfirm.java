/*
 * A touch-zoomable image view that paints translucent boxes over regions of its image.
 * setRectArray supplies the boxes in image coordinates. Each onDraw maps them through the current
 * image matrix into screen space, so the boxes follow zoom and pan. setRectArray must be called
 * before the first draw, because onDraw reads the array's length.
 */
package com.pelrofen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class ImageViewTouchConfirm extends ImageViewTouchBase {

	private Paint mPaint;
	private RectF[] mTextBox;

	private void init() {
		mPaint = new Paint();
		// ARGB colour whose alpha of 0x99 leaves the image visible under the boxes.
		mPaint.setColor(0x99eebf00);
	}
	public ImageViewTouchConfirm(Context context) {
		super(context);
		init();
	}

	public ImageViewTouchConfirm(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageViewTouchConfirm(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF[] screenBoxes = new RectF[mTextBox.length];
		for (int i=0; i<mTextBox.length;++i) {
			screenBoxes[i] = new RectF();
			// mapRect writes the transformed bounds into the new RectF and leaves the stored
			// image-space box untouched.
			getImageMatrix().mapRect(screenBoxes[i], mTextBox[i]);
		}
		if (screenBoxes != null) {
			for (int i=0; i<screenBoxes.length;++i) {
				canvas.drawRect(screenBoxes[i], mPaint);
			}
		}
	}
	public void setRectArray(RectF[] boxes) {
		mTextBox = boxes;
	}

	public void postTranslateCenter(float dx, float dy) {
		super.postTranslate(dx, dy);
		center(true, true);
	}
}
