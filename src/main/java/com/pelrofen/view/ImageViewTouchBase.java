/*
 * Keeps two matrices and rebuilds the view's image matrix from them after each change. The base
 * matrix is recomputed whenever a bitmap is set or the view is laid out, while zoom, pan and
 * center only change the supplementary one. A bitmap set before layout is parked as a runnable
 * that onLayout replays once the view has a size.
 */
package com.pelrofen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows a bitmap through a matrix: a base matrix that fits the bitmap into the
 * view (scale 1), followed by a supplementary matrix that holds the user's zoom and pan.
 * getScale() is the scale of the supplementary matrix, so 1 means "fitted".
 */
public class ImageViewTouchBase extends ImageView {

	// Fits the bitmap into the view, at most 3 times enlarged.
	protected Matrix mBaseMatrix = new Matrix();
	// Zoom and pan on top of the base matrix.
	protected Matrix mSuppMatrix = new Matrix();
	// mBaseMatrix followed by mSuppMatrix, rebuilt by getImageViewMatrix.
	private final Matrix mDisplayMatrix = new Matrix();
	/**
	 * A scratch buffer reused by getValue, so each read overwrites the last one.
	 */
	private final float[] mMatrixValues = new float[9];

	// The bitmap being shown.
	protected final RotateBitmap mBitmapDisplayed = new RotateBitmap(null);

	/**
	 * These stay -1 until the first onLayout; maxZoom divides the bitmap size by them.
	 */
	int mThisWidth = -1;
	int mThisHeight = -1;

	// The largest scale that zoomTo and zoomIn allow, set when a bitmap is shown.
	public float mMaxZoom;

	// Zoom step of zoomIn and zoomOut.
	private static final float SCALE_RATE = 1.25F;

	// A bitmap set before the view has its size waits here for onLayout.
	private Runnable mOnLayoutRunnable = null;

	public ImageViewTouchBase(Context context) {
		super(context);
		init();
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Layout records the new size, runs any pending setImageRotateBitmapResetBase call, and
		// then refits the base matrix to the new size while keeping the user's zoom and pan.
		super.onLayout(changed, left, top, right, bottom);
		mThisWidth = right - left;
		mThisHeight = bottom - top;
		Runnable r = mOnLayoutRunnable;
		if (r != null) {
			// The field is cleared before the runnable runs, so if the runnable parks a new call,
			// that new call survives.
			mOnLayoutRunnable = null;
			r.run();
		}
		if (mBitmapDisplayed.getBitmap() != null) {
			getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix);
			setImageMatrix(getImageViewMatrix());
		}
	}

	/**
	 * This overload also records the bitmap and its rotation in mBitmapDisplayed, which center,
	 * maxZoom and onLayout read later.
	 */
	private void setImageBitmap(Bitmap bitmap, int rotation) {
		super.setImageBitmap(bitmap);
		Drawable d = getDrawable();
		if (d != null) {
			// Dithering is switched on for the new drawable, which smooths colour banding when the
			// bitmap is drawn.
			d.setDither(true);
		}
		mBitmapDisplayed.setBitmap(bitmap);
		mBitmapDisplayed.setRotation(rotation);
	}

	/**
	 * Shows the bitmap fitted into the view. With resetSupp the zoom and pan go back to scale 1;
	 * without, they are kept. Before the view is laid out, the call waits for onLayout.
	 */
	public void setImageRotateBitmapResetBase(final RotateBitmap bitmap, final boolean resetSupp) {
		// A width of 0 means the view has not been laid out, so the base matrix could not be
		// fitted yet.
		final int viewWidth = getWidth();

		if (viewWidth <= 0) {
			// Only the latest call before layout is kept, because each call replaces the previous
			// runnable.
			mOnLayoutRunnable = new Runnable() {
				public void run() {
					setImageRotateBitmapResetBase(bitmap, resetSupp);
				}
			};
			return;
		}

		if (bitmap.getBitmap() != null) {
			// The base matrix is built before the bitmap is installed, so the first frame already
			// uses the fitted matrix.
			getProperBaseMatrix(bitmap, mBaseMatrix);
			setImageBitmap(bitmap.getBitmap(), bitmap.getRotation());
		} else {
			// With no bitmap, the base becomes identity and the drawable is cleared.
			mBaseMatrix.reset();
			setImageBitmap(null, 0);
		}

		if (resetSupp) {
			mSuppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
		// mMaxZoom is recomputed here, after mBitmapDisplayed holds the new bitmap, because
		// maxZoom reads its size.
		mMaxZoom = maxZoom();
	}

	/**
	 * Moves the image so that, along each axis asked for, it is centred when smaller than the view
	 * and leaves no gap at the edges when larger.
	 */
	protected void center(boolean horizontal, boolean vertical) {
		if (mBitmapDisplayed.getBitmap() == null) {
			return;
		}

		// The bitmap's bounds are mapped through base and supplementary matrices together, to get
		// where the image lies in view pixels now.
		Matrix m = getImageViewMatrix();

		RectF rect = new RectF(0, 0, mBitmapDisplayed.getBitmap().getWidth(),
				mBitmapDisplayed.getBitmap().getHeight());

		m.mapRect(rect);

		float height = rect.height();
		float width = rect.width();

		float deltaX = 0, deltaY = 0;

		if (vertical) {
			int viewHeight = getHeight();
			if (height < viewHeight) {
				// A smaller image is centred. For example, a 400-pixel-high image at top 100 in an
				// 800-pixel view gives deltaY = 200 - 100 = 100.
				deltaY = (viewHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				// A taller image with a gap at the top moves up; a gap at the bottom instead moves
				// it down until its bottom edge meets the view's edge.
				deltaY = -rect.top;
			} else if (rect.bottom < viewHeight) {
				deltaY = getHeight() - rect.bottom;
			}
		}

		if (horizontal) {
			int viewWidth = getWidth();
			if (width < viewWidth) {
				deltaX = (viewWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < viewWidth) {
				deltaX = viewWidth - rect.right;
			}
		}

		// The correction goes into the supplementary matrix, so it behaves like a user pan and
		// survives a refit of the base matrix in onLayout.
		mSuppMatrix.postTranslate(deltaX, deltaY);
		setImageMatrix(getImageViewMatrix());
	}

	protected float getValue(Matrix matrix, int whichValue) {
		matrix.getValues(mMatrixValues);
		return mMatrixValues[whichValue];
	}

	// The scale of a matrix, assuming it only scales and translates (rotation is in the base).
	protected float getScale(Matrix matrix) {
		// This reads MSCALE_X, which is the scale only when the matrix holds no rotation. A
		// rotated matrix would mix in the cosine.
		return getValue(matrix, Matrix.MSCALE_X);
	}

	/** The zoom on top of the fitted image: 1 is fitted. */
	public float getScale() {
		return getScale(mSuppMatrix);
	}

	// Fits the bitmap, turned by its rotation, into the view and centres it.
	private void getProperBaseMatrix(RotateBitmap bitmap, Matrix matrix) {
		// For example, a 1200x900 bitmap in a 480x800 view gets widthScale 0.4 and heightScale
		// 0.889. The smaller value, 0.4, gives a 480x360 image that is moved down (800 - 360) / 2
		// = 220.
		float viewWidth = getWidth();
		float viewHeight = getHeight();

		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		matrix.reset();

		// A small image is enlarged at most 3 times, a large one is shrunk to fit.
		float widthScale = Math.min(viewWidth / w, 3.0f);
		float heightScale = Math.min(viewHeight / h, 3.0f);
		float scale = Math.min(widthScale, heightScale);

		// The rotation is applied first, then the scale, then the translation, so scaling and
		// centring act on the turned bitmap.
		matrix.postConcat(bitmap.getRotateMatrix());
		matrix.postScale(scale, scale);

		matrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);
	}

	/** The matrix from bitmap pixels to view pixels: base then zoom/pan. */
	public Matrix getImageViewMatrix() {
		// The same Matrix object is returned each time, and the next call overwrites it. Callers
		// that keep it see the later values.
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	// The largest zoom: four times the scale at which one bitmap pixel is one view pixel, and no
	// less than 1.
	private float maxZoom() {
		if (mBitmapDisplayed.getBitmap() == null) {
			return 1F;
		}

		// For example, a 2000x1500 bitmap in a 480x800 view gives fw 4.17 and fh 1.875, so the
		// maximum zoom is 16.7.
		float fw = (float) mBitmapDisplayed.getWidth() / (float) mThisWidth;
		float fh = (float) mBitmapDisplayed.getHeight() / (float) mThisHeight;
		float max = Math.max(fw, fh) * 4;
		return Math.max(max, 1F);
	}

	// Zooms to the scale, clamped to mMaxZoom, about the view point (centerX, centerY).
	private void zoomTo(float scale, float centerX, float centerY) {
		// Only the upper limit is applied here. A scale below 1 is not raised, although center
		// then repositions the smaller image.
		if (scale > mMaxZoom) {
			scale = mMaxZoom;
		}

		float oldScale = getScale();
		// The supplementary matrix is multiplied by the ratio of new to old scale. Going from 1.5
		// to 3 posts a factor of 2 about the pivot.
		float deltaScale = scale / oldScale;

		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		// After zooming, center pulls the image back so it has no gaps at the edges or is centred
		// when smaller than the view.
		center(true, true);
	}

	/** Zooms to the scale about the centre of the view. */
	public void zoomTo(float scale) {
		float cx = getWidth() / 2F;
		float cy = getHeight() / 2F;

		zoomTo(scale, cx, cy);
	}

	/** Brings the view point (pointX, pointY) to the centre of the view and zooms there. */
	public void zoomToPoint(float scale, float pointX, float pointY) {
		float cx = getWidth() / 2F;
		float cy = getHeight() / 2F;

		// The point is first panned to the view's centre and the zoom is then made about that
		// centre, so the chosen point ends up in the middle of the view.
		panBy(cx - pointX, cy - pointY);
		zoomTo(scale, cx, cy);
	}

	/** One step (1.25 times) larger about the centre, unless already at mMaxZoom. */
	public void zoomIn() {
		// The limit is checked before the step is taken, so a scale just below mMaxZoom can end up
		// to 1.25 times above it.
		if (getScale() >= mMaxZoom) {
			return; // Don't let the user zoom into the molecular level.
		}
		if (mBitmapDisplayed.getBitmap() == null) {
			return;
		}

		float cx = getWidth() / 2F;
		float cy = getHeight() / 2F;

		// No center call follows the zoom, since zooming in about the view's centre cannot open
		// new gaps at the edges of an image that already fills the view.
		mSuppMatrix.postScale(SCALE_RATE, SCALE_RATE, cx, cy);
		setImageMatrix(getImageViewMatrix());
	}

	/** One step (1.25 times) smaller about the centre, never below scale 1. */
	public void zoomOut() {
		if (mBitmapDisplayed.getBitmap() == null) {
			return;
		}

		float cx = getWidth() / 2F;
		float cy = getHeight() / 2F;

		// Zoom out to at most 1x.
		Matrix tmp = new Matrix(mSuppMatrix);
		tmp.postScale(1F / SCALE_RATE, 1F / SCALE_RATE, cx, cy);

		if (getScale(tmp) < 1F) {
			// setScale(1, 1, cx, cy) resets the matrix to identity, discarding the pan. For
			// example, at scale 1.1 a step would give 0.88, so the image returns to the plain
			// fitted view.
			mSuppMatrix.setScale(1F, 1F, cx, cy);
		} else {
			mSuppMatrix.postScale(1F / SCALE_RATE, 1F / SCALE_RATE, cx, cy);
		}
		setImageMatrix(getImageViewMatrix());
		center(true, true);
	}

	/** Adds a pan to the zoom/pan matrix; the view shows it at the next setImageMatrix. */
	public void postTranslate(float dx, float dy) {
		// Unlike panBy, this neither shows the change nor calls center. The caller must call
		// setImageMatrix later.
		mSuppMatrix.postTranslate(dx, dy);
	}

	private void panBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}
}
