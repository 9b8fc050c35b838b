/*
 * An image view fixed to the help_capture drawable and drawn rotated by 90 degrees. initView sets
 * the drawable, then decodes a separate copy only to read its size. It sets the minimum size from
 * that copy and recycles it straight away.
 */
package com.pelrofen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelrofen.camdict.R;

public class RotateImageView extends ImageView{

    private Bitmap _buffer;

    private RectF mRectF;

    public RotateImageView(Context context) {
        super(context);
        initView();
    }

    public RotateImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initView();
    }


    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView(){
        setImageResource(R.drawable.help_capture);

        _buffer   = BitmapFactory.decodeResource(getResources(), R.drawable.help_capture);
        // width and height are swapped because the image is drawn rotated by 90 degrees
        setMinimumHeight(_buffer.getWidth());
        setMinimumWidth(_buffer.getHeight());
        // Only the copy's dimensions were needed. The view shows the drawable set above, so
        // recycling the copy frees its memory without affecting the display.
        if(!_buffer.isRecycled())
        {
            _buffer.recycle();
        }
    }
    protected void onDraw(Canvas canvas){
        // Both pivot coordinates use the width. For example, a 300 px wide view rotates about
        // (150, 150), which is its centre only when the view is square.
        canvas.rotate(90, getWidth() / 2.0f, getWidth() / 2.0f);
        super.onDraw(canvas);
    }
}
