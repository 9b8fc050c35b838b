/*
 * A circular progress indicator: a ring with a wedge filled in proportion to mSweep / mMax, and
 * the integer mNumInside drawn in its centre. setMax, setProgress and setNum each store a value
 * and invalidate. onDraw rebuilds the ring's clip path every frame from radius, not from the
 * measured size. When progress passes the maximum, onDraw resets both progress and the number to
 * zero.
 */
package com.pelrofen.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.pelrofen.camdict.R;

public class LoadingProgressView extends View {

    public int    textColor;

    public float  textSize;

    private RectF mOval;

    private RectF mOvalInside;

    /**
     * Progress in mMax's units. For example, 25 out of 100 fills a quarter of the ring.
     */
    public Float  mSweep = (float) 0;

    public Float  mMax   = (float) 100;

    public int    mNumInside = 0;

    private int   CIRCLE_WIDTH = 230;

    private int   CIRCLE_HEIGHT = 230;

    private int   CIRCLE_LEFT = 0;

    private int   CIRCLE_TOP = 0;


    /**
     * Outer radius in pixels. All drawing is sized from it, so the ring is 100 px across at this
     * value, whatever size measurement gives.
     */
    private int   radius = 50;

    private Path  cirPath;

    private Paint paint;

    public Canvas canvas;

    private Bitmap mBitmap;

    private ImageView imageView;


    public LoadingProgressView(Context context) {
        this(context, null);
    }

    public LoadingProgressView(Context context, AttributeSet attr) {
        super(context, attr);
        TypedArray ta = context.obtainStyledAttributes(attr, R.styleable.LoadingProgressView);
        this.textColor = Color.WHITE;
        // Uses 30 when the attribute is absent from the layout.
        this.textSize = ta.getDimension(R.styleable.LoadingProgressView_textSize, 30);
        cirPath = new Path();
        paint = new Paint();
        paint.setAntiAlias(true);
        ta.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {


        int w = radius;
        int h = radius;
        super.onDraw(canvas);
        float x = radius * 2;
        float y = radius * 2;

        canvas.drawColor(Color.TRANSPARENT);



        // Progress equal to mMax still draws a full ring; only exceeding it wraps progress and the
        // centre number back to zero.
        if (mSweep > mMax) {
            mSweep = (float) 0;
            mNumInside = 0;
        }


        canvas.save();
        canvas.clipPath(cirPath);

        // The outer circle runs counter-clockwise and the inner one clockwise. Under the path's
        // default winding fill they cancel inside the inner circle, leaving a ring of width radius
        // / 2 (25 px at radius 50).
        cirPath.addCircle(w, h, w, Path.Direction.CCW);
        cirPath.addCircle(w, h, w / 2, Path.Direction.CW);
        // REPLACE discards the earlier clip, so only the ring stays drawable.
        canvas.clipPath(cirPath, Region.Op.REPLACE);

        canvas.drawColor(0xff484848);

        paint.setColor(0xffef6907);

        // The arc starts at 270 degrees (the top) and sweeps clockwise by 360 * mSweep / mMax; for
        // example, 40 of 100 gives 144 degrees. useCenter makes it a pie slice, which the clip
        // trims to the ring.
        canvas.drawArc(new RectF(0, 0, 2 * radius, 2 * radius), 270,
                360 * (mSweep / mMax), true, paint);

        paint.setColor(0x00000000);
        // The path is cleared so the next frame's addCircle calls start empty instead of adding
        // more circles.
        cirPath.reset();
        // The ring's clip ends here, so the number shows in the centre.
        canvas.restore();
        canvas.save();
        canvas.restore();
        canvas.drawCircle(w, h, radius / 2, paint);

        paint.setColor(textColor);
        // The text size is half the radius, which is 25 px at radius 50.
        paint.setTextSize(radius / 2);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Text is centred horizontally at x / 2 = radius. Because ascent is negative, the baseline
        // (y - ascent) / 2 lies below the centre. For example, radius 50 and ascent -23 give 61.5,
        // which roughly centres the digits vertically.
        canvas.drawText(Integer.toString(mNumInside),
                x / 2,
                (y - fontMetrics.ascent) / 2, paint);
        cirPath.reset();
        canvas.save();
        canvas.restore();
    }

    public void setMax(float max) {
        this.mMax = max;
        invalidate();
    }

    /**
     * The view redraws with the new value; a value above mMax wraps to zero on the next draw.
     */
    public void setProgress(float progress) {
        this.mSweep = progress;
        invalidate();
    }

    public void setNum(int num) {
        this.mNumInside = num;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int myWidth = measureWidth(widthMeasureSpec);
        int myHeight = measureHeight(heightMeasureSpec);

        setMeasuredDimension(myWidth, myHeight);

    }

    /**
     * Uses a preferred size of 100 px. EXACTLY takes the given size, AT_MOST takes the smaller of
     * 100 and the limit (a limit of 80 gives 80), and UNSPECIFIED gives 100.
     */
    private int measureWidth(int measureSpec) {
        int preferred = 100;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int result = 0;

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(preferred, specSize);
        } else {
            result = preferred;
        }
        return result;
    }

    /**
     * Applies the same rule as measureWidth, but to the height.
     */
    private int measureHeight(int measureSpecHeight) {
        int preferred = 100;
        int specMode = MeasureSpec.getMode(measureSpecHeight);
        int specSize = MeasureSpec.getSize(measureSpecHeight);

        int result = 0;

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {

            result = Math.min(preferred, specSize);
        } else {
            result = preferred;
        }
        return result;
    }
}
