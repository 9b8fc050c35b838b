/*
 * Pairs a bitmap with a display rotation and derives from them the shown size and the matrix that
 * draws the bitmap turned; getRotateMatrix reads getWidth and getHeight, so the rotation must be
 * set before the matrix is taken.
 */
package com.pelrofen.view;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Holds a bitmap together with the rotation (in degrees, a multiple of 90) at which it is shown.
 * Width and height are those of the bitmap as shown, so they swap at 90 and 270.
 */
public class RotateBitmap {

	private Bitmap mBitmap;
	private int mRotation;

	public RotateBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		mRotation = 0;
	}

	public void setRotation(int rotation) {
		mRotation = rotation;
	}

	public int getRotation() {
		return mRotation;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	/**
	 * The matrix that turns the bitmap by its rotation about its centre and moves the result back
	 * to the origin. Identity when the rotation is 0.
	 */
	public Matrix getRotateMatrix() {
		Matrix matrix = new Matrix();
		if (mRotation != 0) {
			int cx = mBitmap.getWidth() / 2;
			int cy = mBitmap.getHeight() / 2;
			matrix.preTranslate(-cx, -cy);
			matrix.postRotate(mRotation);
			// Example: a 400x300 bitmap at 90 degrees is moved so its centre (200,150) is at the
			// origin, turned, then moved by half the shown size (150,200), so its top-left corner
			// lands at (300,0) and it fills 300x400 from the origin.
			matrix.postTranslate(getWidth() / 2, getHeight() / 2);
		}
		return matrix;
	}

	private boolean isOrientationChanged() {
		// 270/90 is 3, which is odd, so the sides swap; 180 gives 2 and keeps them.
		return (mRotation / 90) % 2 != 0;
	}

	public int getHeight() {
		if (isOrientationChanged()) {
			return mBitmap.getWidth();
		} else {
			return mBitmap.getHeight();
		}
	}

	public int getWidth() {
		if (isOrientationChanged()) {
			return mBitmap.getHeight();
		} else {
			return mBitmap.getWidth();
		}
	}

	public void recycle() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
}
