package com.pelrofen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * Image view that draws translucent rectangles, given in image coordinates, over the image.
 */
public class ImageViewTouchConfirm extends ImageViewTouchBase {

	private Paint mPaint;
	private RectF[] mTextBox;

	private void init() {
		mPaint = new Paint();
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
		// setRectArray must be called before the first draw, because mTextBox is read without a
		// null check. Boxes are mapped through the current image matrix on every frame, so they
		// follow zoom and pan.
		RectF[] mTextBoxScreen = new RectF[mTextBox.length];
		for (int i=0; i<mTextBox.length;++i) {
			mTextBoxScreen[i] = new RectF();
			getImageMatrix().mapRect(mTextBoxScreen[i], mTextBox[i]);
		}
		if (mTextBoxScreen != null) {
			for (int i=0; i<mTextBoxScreen.length;++i) {
				canvas.drawRect(mTextBoxScreen[i], mPaint);
			}
		}
	}
	public void setRectArray(RectF[] temp) {
		mTextBox = temp;
	}

	public void postTranslateCenter(float dx, float dy) {
		super.postTranslate(dx, dy);
		center(true, true);
	}
}
