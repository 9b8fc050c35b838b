/*
 * A magnifying lens drawn over a bitmap. setImage supplies the bitmap and reads the lens sizes
 * from resources. update stores the touch point as the lens centre, invalidates and shows the
 * view. onDraw draws the bitmap scaled by mFactor about that point inside a circular clip, then
 * draws a frame bitmap over it. When the lens would cross the top edge, the clip, image and frame
 * offsets switch to a second set. dismiss resets the centre and hides the view.
 */
package com.pelrofen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import com.pelrofen.camdict.R;
import com.pelrofen.util.AppUtil;

public class MagnifierView extends View {
	private static String Tag = "MagnifierView" ;
    /**
     * These sizes are static but are overwritten in setImage, so every instance shares the last
     * values loaded.
     */
    private static float RADIUS = 60;
    private static float FINGURE_WIDTH = 60;
    private static float BOTTOM_HEIGHT = 90;

    /**
     * Lens centre in view pixels. It is set by update and reset to -1 by dismiss.
     */
    float cx = -1;
    float cy = -1;
    int mRotate = 0;

    private Matrix mMatrix = new Matrix();
    private Path mPath = null;
    private float mFactor=1.5f;
    private float mOffset=10f;
    private float mGap=0.0f;
    private float mTopOffset = 0.0f;

    float imgWidth, imgHeight;
    float mPointX, mPointY;

    Bitmap mImage;
    Bitmap mBg;
    public MagnifierView(Context context) {
        super(context);
        setLayer();
    }

    public MagnifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayer();
    }

    public MagnifierView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayer();
    }

    private void setLayer(){
    	
    	  if (AppUtil.isAndroid30()) {
              setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
          }
    }
    
    public void setImage(Bitmap image, RectF imgBound){
        mImage = image;
        imgWidth = imgBound.right;
        imgHeight = imgBound.bottom;
        // The frame bitmap is decoded once and reused by later calls.
        if (mBg == null) {
            mBg = BitmapFactory.decodeResource(getResources(),
                    R.drawable.magnifier);
        }
        RADIUS = getResources().getDimension(R.dimen.magnifier_radius);
        // The lens is lifted above the touch point by a tenth of the radius, for example 6 px at a
        // 60 px radius.
        mOffset = RADIUS/10;
        BOTTOM_HEIGHT = getResources().getDimension(R.dimen.dock_bar_height);
        FINGURE_WIDTH = RADIUS;
    }

    public void setFactor(float factor) {
        mFactor=factor;
    }
    public void setGap(float gap){
        mGap=gap;
    }

    public void SetTopOffset(float topOffset)
    {
    	mTopOffset = topOffset;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mImage != null && !mImage.isRecycled()) {
            Matrix m = new Matrix();
            m.postScale(mFactor, mFactor);

            // Scaling by f and then shifting by -(f-1)*cx keeps the touched point fixed, since
            // f*cx - (f-1)*cx = cx; for example, f = 1.5 and cx = 200 give 300 - 100 = 200. The
            // extra -mOffset - mTopOffset raises the image to match the raised lens.
            m.postTranslate(-(mFactor-1)*cx, -(mFactor-1)*cy-mOffset-mTopOffset);

            Path p = new Path();
            // Near the top edge (cy - RADIUS - mOffset - mGap < 0), the image is shifted down by
            // 3*mGap + RADIUS. The clip circle is then centred at cy - mOffset + 3*mGap instead of
            // cy - mOffset - mGap.
            if((cy-RADIUS-mOffset-mGap)<0){
                m.postTranslate(0,mGap*3+RADIUS);
                p.addCircle(cx, cy-mOffset+mGap*3, RADIUS-3,
                        Path.Direction.CW);
            }else{
                p.addCircle(cx, cy-mOffset-mGap, RADIUS-3,
                        Path.Direction.CW);
            }

            canvas.save();
                canvas.clipPath(p, Region.Op.INTERSECT);
            // The lens is filled with opaque black first, so any part not covered by the bitmap
            // shows black.
            canvas.drawColor(0xFF000000);

            canvas.drawBitmap(mImage, m, null);

            AppUtil.LOGE(Tag, "width "+mImage.getWidth()+ "height "+mImage.getHeight() );
            AppUtil.LOGD(Tag, "cx = " + cx + " cy = " + cy+ " factor "+ mFactor );
            canvas.restore();

            // The frame uses the same top-edge test as the clip so the two stay aligned. Its
            // top-left corner sits RADIUS left of and above the lens centre.
            if((cy-RADIUS-mOffset-mGap)<0){
            	canvas.drawBitmap(mBg, cx - RADIUS, cy - RADIUS - mOffset+mGap * 3, null);
            }else{
            	canvas.drawBitmap(mBg, cx - RADIUS, cy - RADIUS - mOffset - mGap, null);
            }
        }
    }

    public void update(float x, float y, int rotate, Matrix m) {

        figureCenter(x, y);

        mPointX = x;
        mPointY = y;
        mRotate = rotate;
        // The matrix is copied, so later changes the caller makes to m do not reach this view.
        mMatrix = new Matrix(m);

        invalidate();
        if (this.getVisibility() != View.VISIBLE)
            this.setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        cx = -1;
        cy = -1;
        invalidate();
        this.setVisibility(View.GONE);
    }

    private void figureCenter(float x, float y) {

        cx = x;
        cy = y;
    }

}
