/*
 * Drives the camera screen's pause view. paused() starts CaptureActivity in auto mode through
 * LiveCameraTest's helpers, gives it a frame showing "good morning" and pauses it. Touches are
 * then dispatched on the AnimationView that holds the frozen frame: a tap selects a word whose
 * recognized text and translation appear in two bars, dragging the ChooseTextView handle widens
 * the selection, and back returns to the live preview. The LiveCameraTest instance is only used to
 * run its setUp before each test.
 */
package com.pelrofen.camdict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelrofen.view.AnimationView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/** J11: in auto mode, pause freezes the frame; a tap or the handles pick words to translate. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h480dp-land")
public class PauseViewTest {
	private final LiveCameraTest camera = new LiveCameraTest();

	@Before
	public void setUp() throws Exception {
		camera.setUp();
	}

	/** Auto mode over a page of "good morning", paused. */
	private static CaptureActivity paused() throws Exception {
		CaptureActivity a = LiveCameraTest.start();
		// Auto mode is switched on and a first word is read before the frame to freeze is given.
		LiveCameraTest.slide(a, false);
		LiveCameraTest.read(a, "house");
		LiveCameraTest.give(a, LiveCameraTest.frame("good morning", false));
		a.findViewById(R.id.pause_resume).performClick();
		// a reading still under way on the frames before takes no new request
		assertTrue(LiveCameraTest.waitFor(() -> !a.mRegThread.mOldRun.running));
		return a;
	}

	private static void touch(View v, long down, int action, float x, float y) {
		// Every event of one gesture shares the down time, so the view sees DOWN, MOVE and UP as
		// one stroke, and the 20 ms of main-looper idling lets posted handlers run before the next
		// event.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
	}

	private static String bar(AnimationView v, boolean translation) {
		// translation picks translationBar; otherwise identificationBar, which holds the
		// recognized word.
		return (translation ? v.translationBar : v.identificationBar).getText().toString();
	}

	private static ChooseTextView handles(AnimationView v) {
		// Searches only the AnimationView's direct children and returns null when no handles have
		// been added yet.
		for (int i = 0; i < v.getChildCount(); i++)
			if (v.getChildAt(i) instanceof ChooseTextView)
				return (ChooseTextView) v.getChildAt(i);
		return null;
	}

	@Test
	public void pausedFrameTapAWordThenDragTheHandlesOverTwo() throws Exception {
		// The server runs only around this test because the phrase has no local entry and needs
		// the online translator; stopping it in finally frees it even when an assertion fails.
		StandInServer server = StandInServer.start(new File("stubs/server/files"));
		try {
			pausedFrameTapAndDrag();
		} finally {
			server.stop();
		}
	}

	private void pausedFrameTapAndDrag() throws Exception {
		CaptureActivity a = paused();
		AnimationView v = (AnimationView) a.findViewById(R.id.Ani_area);
		assertEquals(View.VISIBLE, v.getVisibility());
		// Pausing stops the camera preview.
		assertFalse(shadowOf(a.mCameraDevice).isPreviewing());
		// the frozen frame is what the camera showed
		assertNotNull(((ImageView) v.getChildAt(0)).getDrawable());

		// tap "good" (the line spans about x 124..516, y 214..275)
		long down = SystemClock.uptimeMillis();
		// (200, 230) lies at the left of the line, inside "good".
		touch(v, down, MotionEvent.ACTION_DOWN, 200, 230);
		touch(v, down, MotionEvent.ACTION_UP, 200, 230);
		// The wait ends once the translation bar starts with the part of speech, that is, once the
		// lookup has answered.
		assertTrue(LiveCameraTest.waitFor(() -> bar(v, true).startsWith("adj.")));
		assertEquals("good", bar(v, false));
		assertEquals("adj. bueno", bar(v, true));
		assertEquals(View.VISIBLE, v.identificationBar.getVisibility());
		assertEquals(View.VISIBLE, handles(v).getVisibility());
		// the word is in the notes bar too
		assertEquals("good", LiveCameraTest.text(a, R.id.note_from1));

		// drag the right handle past "morning": both words are read. (Robolectric's window draws
		// nothing; the handles are placed where the screen draws them.)
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		// Copied, so that later changes to the handles' mRect do not move the start point.
		RectF r = new RectF(handles(v).mRect);
		down = SystemClock.uptimeMillis();
		// The drag starts 24 px below the box, at its right edge, where the right handle is
		// grabbed.
		float y = r.bottom + 24;
		touch(v, down, MotionEvent.ACTION_DOWN, r.right, y);
		// Steps of 40 px from the box's right edge up to x 520, just past the line's end at about
		// 516, so the selection grows across "morning".
		for (int x = (int) r.right; x <= 520; x += 40)
			touch(v, down, MotionEvent.ACTION_MOVE, x, y);
		touch(v, down, MotionEvent.ACTION_UP, 520, y);
		// Waiting for the translate task to stop as well keeps the translation bar from being read
		// in the middle of an update.
		assertTrue(LiveCameraTest.waitFor(() -> "good morning".equals(bar(v, false)) && !a.mAniTranslateTask.isRunning()));
		// 500 is close to the line's right end of about 516, so the box now covers both words.
		assertTrue(handles(v).mRect.right >= 500);
		// no local entry for the phrase: the translator's answer
		assertTrue(bar(v, true), bar(v, true).equalsIgnoreCase("buenos días"));
	}

	@Test
	public void tapOnNothingSaysSoAndResumeOrBackGoesLiveAgain() throws Exception {
		CaptureActivity a = paused();
		AnimationView v = (AnimationView) a.findViewById(R.id.Ani_area);
		long down = SystemClock.uptimeMillis();
		// (320, 420) is well below the text line, where no word is found.
		touch(v, down, MotionEvent.ACTION_DOWN, 320, 420);
		touch(v, down, MotionEvent.ACTION_UP, 320, 420);
		assertTrue(LiveCameraTest.waitFor(() -> bar(v, false).length() > 0));
		assertEquals("Can not recognize.", bar(v, false));
		// When nothing is recognized, the translation bar stays empty.
		assertEquals("", bar(v, true));
		// back leaves the pause, not the screen
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(a.isFinishing());
		// The pause view hides and the static mInAniview flag clears, so the screen is live again.
		assertEquals(View.INVISIBLE, v.getVisibility());
		assertFalse(CaptureActivity.mInAniview);
		assertTrue(shadowOf(a.mCameraDevice).isPreviewing());
		// and reading goes on
		LiveCameraTest.read(a, "book");
	}
}
