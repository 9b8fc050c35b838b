/*
 * Shows a splash screen with two bitmaps, while a background thread waits about a second and then
 * opens MainMenuActivity. The back key sets the volatile isback flag, which the wait loop checks
 * every 100 ms; when the flag is set, the thread kills the whole process instead of opening the
 * menu. Both bitmaps are recycled in onDestroy.
 */
package com.pelrofen.camdict;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.pelrofen.util.AppUtil;

public class SplashActivity extends Activity {
    Bitmap mTitle;
    Bitmap mContent;
    /**
     * Volatile so that the write made on the UI thread in onBackPressed is seen by the splash
     * thread.
     */
    public volatile boolean isback = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slash);

        try {
            // Bitmaps are decoded as RGB_565; an OutOfMemoryError is caught and logged, so the
            // splash goes on with whatever images were loaded.
            mTitle = AppUtil.readBitmapByDecodeStream(getResources(), R.drawable.default_title, Bitmap.Config.RGB_565);
            ImageView title = (ImageView) findViewById(R.id.imageView2);
            title.setImageBitmap(mTitle);

            mContent = AppUtil.readBitmapByDecodeStream(getResources(), R.drawable.default_dict, Bitmap.Config.RGB_565);
            ImageView content = (ImageView) findViewById(R.id.imageView1);
            content.setImageBitmap(mContent);

        } catch (OutOfMemoryError e) {
            AppUtil.LOGE("SplashActivity", e);
        }

        Thread splashTread = new Thread() {
            @Override
            public void run() {
                try {
                    int waited = 0;
                    int splashTime = 1000;
                    // Wait for the splash time unless back was pressed
                    while (!isback && (waited < splashTime)) {
                        sleep(100);
                        waited += 100;
                    }
                } catch (Exception e) {

                } finally {
                    // The finally block also runs after an interrupted sleep, so the thread still
                    // either opens the menu or kills the process.
                    if (isback) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } else {
                        Intent i = new Intent(SplashActivity.this, MainMenuActivity.class);
                        startActivity(i);
                        // Finishing removes the splash from the back stack; the fade transition is
                        // set just after it.
                        finish();
                        overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
                    }
                }
            }
        };
        splashTread.start();
    }

    @Override
    public void onBackPressed() {
        // Super is not called, so the activity stays open and the splash thread decides how to
        // exit.
        isback = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtil.recycleBitmap(mTitle);
        AppUtil.recycleBitmap(mContent);
    }
}
