/*
 * Activity that decodes the help picture in onCreate and frees it again in onDestroy, so the
 * bitmap lives only as long as the screen.
 */
package com.pelrofen.camdict;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.pelrofen.util.AppUtil;

/**
 * The help screen opened from the main menu: the guide picture of the main screen in a scroll
 * view under the help title.
 */
public class HelpActivity extends Activity {
	private static final String TAG = "HelpActivity";
	private Bitmap mHelpBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		// As on the splash screen, running out of memory only leaves the picture empty.
		try {
			// RGB_565 uses two bytes per pixel instead of the four of ARGB_8888, halving the
			// memory of a large picture.
			mHelpBitmap = AppUtil.readBitmapByDecodeStream(getResources(), R.drawable.help_main, Bitmap.Config.RGB_565);
			ImageView help = (ImageView) findViewById(R.id.imageView2);
			help.setImageBitmap(mHelpBitmap);
		} catch (OutOfMemoryError e) {
			AppUtil.LOGE(TAG, e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImageView help = (ImageView) findViewById(R.id.imageView2);
		// The view lets go of the bitmap before it is recycled, so it can never draw a recycled
		// bitmap.
		help.setImageBitmap(null);
		AppUtil.recycleBitmap(mHelpBitmap);
		mHelpBitmap = null;
	}
}
