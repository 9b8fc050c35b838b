package com.pelrofen.camdict;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.pelrofen.util.AppUtil;
import com.pelrofen.view.ImageViewTouchBase;

class ImageViewTouch extends ImageViewTouchBase
{
	Rect[] mRectArray;
	private int mColor = 0x4c236ee8;
	Paint mPaint;
	Paint mPaintDoor;
	int StrokeWidth = 5;

	// turns true while the box is being updated
	boolean isupdate = false;
	// turns true while box is being showed
	boolean mShowBox = false;
	RectF mTextBox[]; // box in image coordinates
	private final int MARGIN = 10; // sensitive margin

	public RectF mTextBoxScreen[]; // box in screen coordinates

	// Holds the door of the box
	Bitmap mLeftDoor;
	Bitmap mRightDoor;

	RectF mRectLeft = new RectF(); // doors rect for dragging
	RectF mRectRight = new RectF();

	int mScale = 1; // divisor applied to the rects passed to update
	String mPath; // image file path
	private final String TAG = "ImageViewTouch";
	public ImageViewTouch(Context context)
	{
		super(context);
		mPaint = new Paint(); // Use to draw the box
		AppUtil.LOGE("", "ImageViewTouch: createbitmap");
		mPaint.setColor(mColor);
		mPaintDoor = new Paint(); // Use to draw the doors
		mLeftDoor = BitmapFactory.decodeResource(getResources(), R.drawable.text_select_left);
		mRightDoor = BitmapFactory.decodeResource(getResources(), R.drawable.text_select_right);
	}
	
	public ImageViewTouch(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mPaint = new Paint(); // Use to draw the box
		mPaint.setColor(mColor);
		AppUtil.LOGE("", "ImageViewTouch: createbitmap");
		mPaintDoor = new Paint(); // Use to draw the doors
		mLeftDoor = BitmapFactory.decodeResource(getResources(), R.drawable.text_select_left);
		mRightDoor = BitmapFactory.decodeResource(getResources(), R.drawable.text_select_right);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		AppUtil.LOGE("", "onDetachedFromWindow");
		if(null != mLeftDoor) {
			AppUtil.LOGE("", "onDetachedFromWindow1");
			if(!mLeftDoor.isRecycled()) {
				AppUtil.LOGE("", "onDetachedFromWindow2");
				mLeftDoor.recycle();
			}
	    }
		if (null != mRightDoor) {
			if (!mRightDoor.isRecycled()) {
				mRightDoor.recycle();
			}
		}
		mPaint = null;
		// After detach, the door rects are null, so the drag tests must not be called again.
		mRectLeft = null;
		mRectRight = null;
	}

	// update box after draging
	public void update(Rect[] lines)
	{
		// Marks the box as replaced, so the next onDraw rebuilds mTextBoxScreen at the new line
		// count. mShowBox is not set here, so the box only appears if drawBox ran earlier and
		// dismissBox has not run since. A null or empty array keeps the lines there are.
		isupdate = true;
		if(lines != null && lines.length > 0)
		{
			mTextBox = new RectF[lines.length];
			AppUtil.LOGE("update", "Size of seleted lines is " + mTextBox.length);
			for (int i = 0; i < lines.length; i++) {
				mTextBox[i] = new RectF();
				// Rects arrive scaled by mScale and are divided back to image coordinates. For
				// example, with scale 2, a left edge of 300 becomes 150.
				mTextBox[i].left = (float) lines[i].left / mScale;
				mTextBox[i].right = (float) lines[i].right / mScale;
				mTextBox[i].top = (float) lines[i].top / mScale;
				mTextBox[i].bottom = (float) lines[i].bottom / mScale;
			}
		}
		if(mTextBox != null)
			AppUtil.LOGE("ImageViewTouch After", "left " + mTextBox[0].left + " top " + mTextBox[0].top);
		invalidate(); //To go to Draw

	}
	
	public void dismissBox()
	{
		mShowBox = false;
		isupdate = false;
		invalidate(); //To go to Draw
	}
	// judge whether holding the left door
	public boolean isInLeftDrag(float x, float y)
	{
		boolean ret = false;
		
		// MARGIN widens the hit area by 10 px on every side, with strict bounds. A door spanning x
		// 80..120 accepts x in (70,130).
		if (mRectLeft.top - MARGIN < y && mRectLeft.bottom + MARGIN > y && mRectLeft.left - MARGIN < x && mRectLeft.right + MARGIN
		> x) {
			ret = true;
			AppUtil.LOGE("ImageViewTouch", "isInLeftDrag");
		}
		return ret;
	}
	// judge whether holding one line in the box
	public boolean isInside(float x, float y)
	{
		boolean ret = false;
		if (mTextBoxScreen != null)
		{
			// Stops at the first line hit. A null mTextBoxScreen gives false.
			for (int i = 0; i < mTextBoxScreen.length; i++) {
				if (mTextBoxScreen[i].top - MARGIN < y && mTextBoxScreen[i].bottom + MARGIN > y && mTextBoxScreen[i].left - MARGIN < x && mTextBoxScreen[i].right
				+ MARGIN > x)
				{
					AppUtil.LOGE("ImageViewTouch", "isInside");
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	// judge whether holding the right door
	public boolean isInRightDrag(float x, float y)
	{
		boolean ret = false;
		if ((mRectRight.top - MARGIN) < y && (mRectRight.bottom + MARGIN) > y && (mRectRight.left - MARGIN) < x && (mRectRight.right + MARGIN)
		> x) {
			AppUtil.LOGE("ImageViewTouch", "isInRightDrag");
			ret = true;
		}
		return ret;
	}
	
	public void drawBox(RectF box)
	{
		isupdate = false;// box is new
		mShowBox = false;
		invalidate();
		AppUtil.LOGE("ImageViewTouch", "drawBox " + box);
		mTextBox = new RectF[1]; //there is only one box
		mTextBoxScreen = new RectF[1];
		// Both arrays hold copies, so later changes to the caller's RectF do not move the box.
		mTextBox[0] = new RectF(box);
		mTextBoxScreen[0] = new RectF(box);
		AppUtil.LOGE("mTextBoxScreen", "left" + mTextBoxScreen[0].left + "right" + mTextBoxScreen[0].right + "top" + mTextBoxScreen[0].top + "bottom" + mTextBoxScreen[0].bottom);
		mShowBox = true;// we can show the box after initializing
		invalidate(); //To go to Draw
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (mShowBox)
		{
			// Screen boxes are re-mapped from image boxes on every draw, so they follow any zoom
			// or pan of the image matrix.
			Matrix m = getImageMatrix();
			if (!isupdate)
			{
				// Reuses the screen rects from drawBox, which requires both arrays to have the
				// same length.
				for (int i = 0; i < mTextBoxScreen.length; i++) {
					m.mapRect(mTextBoxScreen[i], mTextBox[i]);
				}
			}
			else
			{
				mTextBoxScreen = new RectF[mTextBox.length];
				for (int i = 0; i < mTextBoxScreen.length; i++)
				{
					mTextBoxScreen[i] = new RectF();
					m.mapRect(mTextBoxScreen[i], mTextBox[i]);
				}
			}
			float doorHeight = mLeftDoor.getHeight();
			// Both doors use half the right door's width. For example, a 40-wide door gives 20, so
			// with a box left of 100 and top of 200, the left door spans (80,140)-(120,200).
			float halfDoorWidth = mRightDoor.getWidth() / 2;
			mRectLeft.set(mTextBoxScreen[0].left - halfDoorWidth, mTextBoxScreen[0].top - doorHeight, mTextBoxScreen[0].left + halfDoorWidth, mTextBoxScreen[0].top);
			// The right door hangs below the bottom-right corner of the last line, and the left
			// door sits above the top-left corner of the first line.
			mRectRight.set(mTextBoxScreen[mTextBoxScreen.length - 1].right - halfDoorWidth, mTextBoxScreen[mTextBoxScreen.length - 1].bottom,
			mTextBoxScreen[mTextBoxScreen.length - 1].right + halfDoorWidth, mTextBoxScreen[mTextBoxScreen.length - 1].bottom + doorHeight);
			canvas.drawBitmap(mLeftDoor, null, mRectLeft, mPaintDoor);
			canvas.drawBitmap(mRightDoor, null, mRectRight, mPaintDoor);
			for (int i = 0; i < mTextBoxScreen.length; i++) {
				canvas.drawRect(mTextBoxScreen[i], mPaint);
			}
		}
	}
	// store the array of lines' rects
	public void SetRectArray(Rect rectArray[])
	{
		mRectArray = rectArray;
	}
	// set scale
	public void SetImageScale(int scale)
	{
		mScale = scale;
	}

	public void SetImagePath(String path)
	{
		mPath = path;
	}

	protected void postTranslateCenter(float dx, float dy)
	{
		super.postTranslate(dx, dy);
		center(true, true);
	}
	
	public Rect getDisplayedBitmapRect()
	{
		Rect rect = null;
		if (mBitmapDisplayed != null)
		{
			if (mBitmapDisplayed.getBitmap() != null)
			{
				RectF imgRect = new RectF();
				imgRect.set(0, 0, mBitmapDisplayed.getBitmap().getWidth(), mBitmapDisplayed.getBitmap().getHeight());
				Matrix m = getImageViewMatrix();
				m.mapRect(imgRect);
				// Casts truncate toward zero. Returns null while no bitmap is displayed.
				rect = new Rect((int) imgRect.left, (int) imgRect.top, (int) imgRect.right, (int) imgRect.bottom);
			}
		}
		return rect;
	}
	
	public Matrix getDisplayedBitmapMatrix()
	{
		return super.getImageViewMatrix();
	}
}
