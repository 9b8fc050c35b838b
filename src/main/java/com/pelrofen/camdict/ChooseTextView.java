/*
 * Draws a translucent selection rectangle with two handle bitmaps over an image view, for choosing
 * a region of text. init must run before most other methods, since it loads the handle bitmaps and
 * allocates the rectangles and paints they use. update(RectF) sets the rectangle and records its
 * size and center, which zoom later scales from. postTranslate moves the rectangle by a delta, and
 * drawBox maps a box through the image matrix. onDraw clamps the rectangle horizontally, places
 * the handles and paints everything, while the isIn methods hit-test touch points with a MARGIN
 * tolerance.
 */
package com.pelrofen.camdict;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.pelrofen.util.AppUtil;
import com.pelrofen.view.ImageViewTouchBase;

public class ChooseTextView extends ImageViewTouchBase{
    private static final int defaultWidth = 50;
    private static final int defaultHeight = 30;
    public static final int MAX_HANDLE_HEIGHT = 100;
    public RectF mRect = null;
    private RectF mRectLeft, mRectRight, mRectWhole, mTextBox;
    private Bitmap mLeftDoor, mRightDoor;
    private Paint mPaint, mPaintDoor;
    private int StrokeWidth;
    private final int MARGIN = 5;
    private boolean mShowBox = false;

    public ChooseTextView(Context context) {
        super(context);
    }

    public ChooseTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * These fields are written only by update(RectF) and form the fixed base that zoom scales
     * from.
     */
    private float left = 0, right = 0, top = 0, bottom = 0, width = 0, height = 0, centerX = 0, centerY = 0;

    protected void postTranslateCenter(float deltaX, float deltaY) {
        super.postTranslate(deltaX, deltaY);
        center(true, true);
    }

    @Override
    public void postTranslate(float deltaX, float deltaY) {
        // Rebuilds the rectangle around its shifted center while keeping its size. For example,
        // (10,10,30,20) moved by (5,0) has center (25,15), width 20 and height 10, which gives
        // (15,10,35,20).
        mRect.set(mRect.centerX() + deltaX - mRect.width() / 2, mRect.centerY() + deltaY - mRect.height() / 2,
                mRect.centerX() + deltaX + mRect.width() / 2, mRect.centerY() + deltaY + mRect.height() / 2);
        setVisibility(VISIBLE);
        // Redraws only the area around the rectangle, padded by 200 px to the left and right and
        // by MARGIN px above and below.
        invalidate((int) mRect.left - 200, (int) mRect.top - MARGIN, (int) mRect.right + 200,
                (int) mRect.bottom + MARGIN);
    }

    /**
     * Scales the rectangle recorded by the last update(RectF) about the pivot, not the current
     * mRect, so deltaScale acts as the total scale against that base. The parameters shadow the
     * fields, so this.centerX is the saved center. For example, center (100,100), size 40x20,
     * scale 2 and pivot (0,0) give (160,180,240,220).
     */
    public void zoom(float deltaScale, float centerX, float centerY) {
        float newX = this.centerX * deltaScale + centerX - deltaScale * centerX;
        float newY = this.centerY * deltaScale + centerY - deltaScale * centerY;
        mRect.set(newX - width * deltaScale / 2, newY - height * deltaScale / 2, width * deltaScale / 2 + newX, height * deltaScale / 2 + newY);
        setVisibility(VISIBLE);
        invalidate((int) mRect.left - 200, (int) mRect.top - 100, (int) mRect.right + 200,
                (int) mRect.bottom + 100);
    }

    /**
     * Returns 0 before init has loaded the bitmap.
     */
    public int getBitmapHeight() {
        return mLeftDoor != null ? mLeftDoor.getHeight() : 0;
    }

    /**
     * The strict comparisons widen the handle's hit area by MARGIN px on every side.
     */
    public boolean isInLeftDrag(float x, float y) {
        return (mRectLeft.top - MARGIN < y && mRectLeft.bottom + MARGIN > y)
                && (mRectLeft.left - MARGIN < x && mRectLeft.right + MARGIN > x);
    }

    public boolean isInside(float x, float y) {
        return (mRect.top - MARGIN < y && mRect.bottom + MARGIN > y)
                && (mRect.left - MARGIN < x && mRect.right + MARGIN > x);
    }

    public boolean isInRightDrag(float x, float y) {
        return (mRectRight.top - MARGIN < y && mRectRight.bottom + MARGIN > y)
                && (mRectRight.left - MARGIN < x && mRectRight.right + MARGIN > x);
    }

    public void init() {
        mLeftDoor = BitmapFactory.decodeResource(getResources(), R.drawable.text_select_left);
        mRightDoor = BitmapFactory.decodeResource(getResources(), R.drawable.text_select_right);

        mRect = new RectF();
        mRectLeft = new RectF();
        mRectRight = new RectF();
        mRectWhole = new RectF();
        mTextBox = new RectF();
        mPaint = new Paint();
        mPaintDoor = new Paint();
        mPaint.setColor(0x99eebf00);
        StrokeWidth = 10;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        AppUtil.LOGD("View", "ondraw!");
        if (mRect != null) {
            // While mShowBox is set, mRect is recomputed from mTextBox through the current image
            // matrix, so the box follows pans and zooms of the image.
            if (mShowBox == true) {
                Matrix m = getImageMatrix();
                m.mapRect(mRect, mTextBox);
            }
            float handleHeight = mLeftDoor.getHeight();
            float handleWidth = mRightDoor.getWidth() / 2;
            int screenwidth = getResources().getDisplayMetrics().widthPixels;
            float density = getResources().getDisplayMetrics().density;
            // Keeps the right edge at least 73 dp plus half a handle from the screen's right side,
            // and the left edge 63 dp plus half a handle from the left side. With density 2, a
            // width of 1080 and handleWidth 20, right is capped at 914 and left is raised to at
            // least 146.
            if (mRect.right > screenwidth - 73 * density - handleWidth) {//if out of the TextView
                mRect.right = (int) (screenwidth - 73 * density) - handleWidth;
            }
            if (mRect.left < 63 * density + handleWidth) {
                mRect.left = 63 * density + handleWidth;
            }
            // The left handle sits above the top-left corner and the right handle below the
            // bottom-right corner. Each is twice handleWidth wide and as tall as the left bitmap.
            mRectLeft.set(mRect.left - handleWidth, mRect.top - handleHeight,
                    mRect.left + handleWidth, mRect.top);
            mRectRight.set(mRect.right - handleWidth, mRect.bottom,
                    mRect.right + handleWidth, mRect.bottom + handleHeight);
            AppUtil.LOGD("View", "ondraw:" + mRect.toString());
            canvas.drawRect(mRect, mPaint);
            canvas.drawBitmap(mLeftDoor, null, mRectLeft, mPaintDoor);
            canvas.drawBitmap(mRightDoor, null, mRectRight, mPaintDoor);
        }
    }

    /**
     * Invalidates the old area, then sets mTextBox in image coordinates, padded by 1 px on the
     * left, 2 on top, 2 on the right and 4 at the bottom. mapRect then writes its screen position
     * into mRect, and the new area is invalidated. Setting mShowBox to true last lets onDraw keep
     * re-mapping the box.
     */
    public void drawBox(float left, float top, float width, float height) {
        mShowBox = false;
        invalidate((int) mRect.left - (int) mRectLeft.width() - 100,
                (int) mRect.top - (int) mRectLeft.height(), (int) mRect.right + (int) mRectRight.width() + 100,
                (int) mRect.bottom + (int) mRectRight.height());
        Matrix m = getImageMatrix();
        if (m == null) AppUtil.LOGE("Matrix", "null");
        else AppUtil.LOGE("Matrix", "notNull");
        mTextBox.set(left - 1, top - 2, left + width + 2, top + height + 4);
        mRect.set(left - 1, top - 2, left + width + 2, top + height + 4);
        m.mapRect(mRect, mTextBox);
        mShowBox = true;
        invalidate((int) mRect.left - (int) mRectLeft.width() - 100,
                (int) mRect.top - (int) mRectLeft.height(), (int) mRect.right + (int) mRectRight.width() + 100,
                (int) mRect.bottom + (int) mRectRight.height());
        setVisibility(VISIBLE);
    }

    /**
     * RectF.set copies the values of r. Clearing mShowBox makes onDraw use this rectangle as
     * given, instead of re-mapping mTextBox.
     */
    public void update(RectF r) {
        mShowBox = false;
        mRect.set(r);
        left = r.left;
        right = r.right;
        top = r.top;
        bottom = r.bottom;
        width = right - left;
        height = bottom - top;
        centerX = r.centerX();
        centerY = r.centerY();
        setVisibility(VISIBLE);
        AppUtil.LOGD("View", "mRect:" + mRect.toString());
        invalidate((int) mRect.left - 200, (int) mRect.top - 100, (int) mRect.right + 200,
                (int) mRect.bottom + 100);
    }

    /**
     * Zero sizes fall back to 50 and 30, and the new rectangle spans twice each size centered on
     * (x,y). For example, (100,100,0,0) gives (50,70,150,130). A point already inside mRect leaves
     * everything unchanged and triggers no redraw.
     */
    public void update(int x, int y, int width, int height) {
        width = (width == 0 ? defaultWidth : width);
        height = (height == 0 ? defaultHeight : height);
        if (!mRect.contains(x, y)) {
            mRect = new RectF(x - width, y - height, x + width, y + height);
        }
        else {
            return;
        }
        setVisibility(VISIBLE);
        invalidate();
    }

}
