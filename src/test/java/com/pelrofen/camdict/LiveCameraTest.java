/*
 * Checks that CaptureActivity reads words from camera frames in its hand, auto and snap modes.
 * setUp mounts storage with free space and saves English-to-Spanish preferences. It also resets
 * static fields left by earlier tests and installs the English-Spanish dictionary. frame draws
 * words into an NV21 buffer, and start gives the activity a usable surface and a blank first
 * frame. give and giveUntil push frames through the camera's preview callback and idle the main
 * looper, while shownWord and text read what the screen shows. The tests cover tap reading, auto
 * reading with focus, the shutter, a full card, the torch, speech and a change of target language.
 */
package com.pelrofen.camdict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.bcr.BCREngine;
import com.pelrofen.localTranslate.DictUtil;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import standin.StandInServer;

/** J10: the live camera reads the words of the frames that its camera hands it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h480dp-land")
public class LiveCameraTest {
	/**
	 * Package id of the English-Spanish dictionary that setUp unpacks.
	 */
	static final String EN_ES = "com.pelrofen.camdict.en.es.pelrofen.en.es";
	/**
	 * Frame size in pixels, also used by OcrEngineTest.
	 */
	static final int W = 640, H = 480;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 100000 blocks in total, free and available, so snap mode has room.
		// snapModeWithAFullCardTakesNoPicture lowers this.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// English to Spanish chosen before, the local dictionary installed, help seen
		String freqs = "";
		for (String id : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.languageID))
			freqs += (id.equals("en") || id.equals("es") ? 1 : 0) + ",";
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("FROM", "en")
				.putString("TO", "es").putString("USER_CUSTOMED", freqs).putString("dictFrom", "local")
				.putBoolean("isCaptureHelpShown", true).commit();
		CamDictApplication.updateNetState(RuntimeEnvironment.getApplication());
		// a new process: no language lists read yet, no paused view, no frames kept by the engine
		LanguageSetting.mToLang = null;
		LanguageSetting.mLanguages = null;
		CaptureActivity.mInAniview = false;
		// There may be no engine yet, so resetStates runs only on an existing instance.
		if (BCREngine.getInstance() != null)
			BCREngine.getInstance().resetStates();
		DictUtil.deleteFile(new File(DictUtil.DIR_DICT));
		PhotoScreenTest.unzip(EN_ES);
	}

	/** A W x H NV21 frame (Y plane, neutral chroma) of white paper with the words printed at its centre. */
	static byte[] frame(String centre, boolean blurred) {
		Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(64);
		if (centre != null)
			canvas.drawText(centre, (W - paint.measureText(centre)) / 2, H / 2 + 22, paint);
		int[] rgb = new int[W * H];
		bmp.getPixels(rgb, 0, W, 0, 0, W, H);
		// NV21 holds W*H luma bytes followed by W*H/2 interleaved chroma bytes, 640*480*3/2 =
		// 460800 in all.
		byte[] nv21 = new byte[W * H * 3 / 2];
		for (int i = 0; i < W * H; i++) {
			int c = rgb[i];
			// Integer luma with weights 299, 587 and 114 per thousand. White gives 255 and black
			// gives 0.
			nv21[i] = (byte) ((299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000);
		}
		if (blurred) {
			// The mean is read from an unchanged copy, so blurred pixels never feed their
			// neighbours. A 3-pixel border keeps its sharp values.
			byte[] y = nv21.clone();
			for (int r = 3; r < H - 3; r++)
				for (int x = 3; x < W - 3; x++) {
					int s = 0;
					for (int dy = -3; dy <= 3; dy++)
						for (int dx = -3; dx <= 3; dx++)
							s += y[(r + dy) * W + x + dx] & 0xff;
					nv21[r * W + x] = (byte) (s / 49);
				}
		}
		// Chroma of 128 carries no colour, so the frame is grey.
		java.util.Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
		return nv21;
	}

	/**
	 * Up to 300 checks 30 ms apart, about nine seconds, advancing the main looper's clock each
	 * time. It returns the last result and does not fail by itself, so callers assert on it.
	 */
	static boolean waitFor(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 300 && !c.call(); i++) {
			Thread.sleep(30);
			ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
		}
		return c.call();
	}

	/** Opens the camera screen; the system brings up its preview surface, the camera its first frame. */
	static CaptureActivity start() {
		CaptureActivity a = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		// Robolectric's surface holder has no surface: this one has, as the device's
		SurfaceView view = (SurfaceView) a.findViewById(R.id.surfaceview);
		ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			// A real Surface and isCreating true make the activity treat the holder as a live
			// preview surface.
			final Surface surface = new Surface();

			@Override
			public Surface getSurface() {
				return surface;
			}

			@Override
			public boolean isCreating() {
				return true;
			}
		};
		// Called directly, with the view's own size, in place of the system's callback.
		a.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
		ShadowLooper.idleMainLooper();
		// A blank first frame; the first test shows that the first frame brings up the controls.
		give(a, frame(null, false));
		return a;
	}

	/** The camera hands the preview callback one frame. */
	static void give(CaptureActivity a, byte[] frame) {
		// Needs the activity's camera to be open, which surfaceChanged above brings about.
		shadowOf(a.mCameraDevice).invokePreviewCallback(frame);
		ShadowLooper.idleMainLooper();
	}

	/** Hands the same frame, as a camera held still, until done. */
	static void giveUntil(CaptureActivity a, byte[] frame, Callable<Boolean> done) throws Exception {
		// Up to 60 frames 100 ms apart, about six seconds. It returns quietly on timeout, so
		// callers check afterwards.
		for (int i = 0; i < 60 && !done.call(); i++) {
			give(a, frame);
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	static void tap(View v, float x, float y) {
		// Down and up at the same point with the same down time make a single tap.
		long down = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		ShadowLooper.idleMainLooper();
	}

	/** The word the result popup by the crossbar shows, or null. */
	static String shownWord(CaptureActivity a) {
		PopupWindow p = a.mPopResultWindow;
		if (p == null || !p.isShowing())
			return null;
		// Layout-bound: the fourth child of the popup content's first group is the word's
		// TextView.
		return ((TextView) ((ViewGroup) ((ViewGroup) p.getContentView()).getChildAt(0)).getChildAt(3)).getText().toString();
	}

	static String text(CaptureActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Reads the frame until the word shows and its translation is in the notes bar. */
	static void read(CaptureActivity a, String word) throws Exception {
		// The popup and the first notes row update separately, so the wait lasts until both show
		// the word.
		giveUntil(a, frame(word, false), () -> word.equals(shownWord(a)) && word.equals(text(a, R.id.note_from1)));
		assertEquals(word, shownWord(a));
		assertEquals(word, text(a, R.id.note_from1));
	}

	/** Slides the mode switch to its top (snap) or bottom (auto) end. */
	static void slide(CaptureActivity a, boolean top) {
		View bar = a.findViewById(R.id.switchSeekBar);
		// Taps the bar's horizontal middle at its top edge, y = 0, or its bottom edge, y = height.
		tap(bar, bar.getWidth() / 2, top ? 0 : bar.getHeight());
	}

	@Test
	public void handModeTapReadsTheWordUnderTheCrossbarAndItsResultActs() throws Exception {
		// Clears the recorded tones, so the count below covers only this test.
		ShadowToneGenerator.reset();
		CaptureActivity a = start();
		// the first frame brings the controls
		assertEquals(View.VISIBLE, a.findViewById(R.id.language_bar).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.switchBar).getVisibility());
		assertEquals(CaptureActivity.HAND_RECOG, CaptureActivity.mAutoRecog);
		// A tap at the middle of the window, where the crossbar sits.
		tap(a.getWindow().getDecorView(), W / 2, H / 2);
		read(a, "house");
		assertEquals("n. casa", text(a, R.id.note_to1));
		assertEquals(View.VISIBLE, a.findViewById(R.id.capture_transbox).getVisibility());
		// One tone for the read, since the silence setting is off.
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

		// add: one word-list row; a second add adds none
		a.findViewById(R.id.capture_add).performClick();
		// The second add is refused with add_fail, and the query shows a single row holding the
		// word's translation and target language.
		a.findViewById(R.id.capture_add).performClick();
		assertEquals(a.getString(R.string.add_fail), ShadowToast.getTextOfLatestToast());
		Cursor c = a.getContentResolver().query(CaptureActivity.CONTENT_URI, null, "word=?", new String[] {"house"}, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("n. casa", c.getString(c.getColumnIndex("translate")));
		assertEquals("es", c.getString(c.getColumnIndex("translate_to")));
		c.close();
		// share, more, history, and the note of the notes bar
		a.findViewById(R.id.capture_share).performClick();
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// The shared text is word and translation joined by a colon.
		assertEquals("house:n. casa", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		a.findViewById(R.id.capture_more).performClick();
		Intent more = shadowOf(a).getNextStartedActivity();
		assertEquals(DictViewActivity.class.getName(), more.getComponent().getClassName());
		assertEquals("house", more.getStringExtra("word"));
		assertEquals("en", more.getStringExtra("translate_from"));
		a.findViewById(R.id.capture_history).performClick();
		Intent history = shadowOf(a).getNextStartedActivity();
		assertEquals(HistroyActivity.class.getName(), history.getComponent().getClassName());
		assertTrue(history.getBooleanExtra("is_shengci_shown", false));
		a.findViewById(R.id.note_total_1).performClick();
		Intent note = shadowOf(a).getNextStartedActivity();
		assertEquals(DictViewActivity.class.getName(), note.getComponent().getClassName());
		assertEquals("n. casa", note.getStringExtra("translate"));
		assertEquals("es", note.getStringExtra("translate_to"));
		// an empty note row opens nothing
		a.findViewById(R.id.note_total_2).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(a.getString(R.string.noword), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void handModeReadsOnlyAfterATapAndIsSilentWhenSet() throws Exception {
		ShadowToneGenerator.reset();
		// Setting the silence key should keep the tone count at zero.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.key_silence), true).commit();
		CaptureActivity a = start();
		byte[] house = frame("house", false);
		// In hand mode, five frames of a readable word with no tap show nothing.
		for (int i = 0; i < 5; i++)
			give(a, house);
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertNull(shownWord(a));
		tap(a.getWindow().getDecorView(), W / 2, H / 2);
		read(a, "house");
		assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
		// the same word again needs a new tap, and then shows again
		a.dismissPopResult();
		for (int i = 0; i < 5; i++)
			give(a, house);
		assertNull(shownWord(a));
		tap(a.getWindow().getDecorView(), W / 2, H / 2);
		giveUntil(a, house, () -> "house".equals(shownWord(a)));
		assertEquals("house", shownWord(a));
	}

	@Test
	public void autoModeReadsFrameAfterFrameAndTheSharperOfTwo() throws Exception {
		CaptureActivity a = start();
		slide(a, false);
		assertEquals(CaptureActivity.AUTO_RECOG, CaptureActivity.mAutoRecog);
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause_resume).getVisibility());
		// no taps: each word held before the camera is read in turn; the notes bar keeps the last three
		read(a, "house");
		read(a, "book");
		read(a, "apple");
		assertEquals("book", text(a, R.id.note_from2));
		assertEquals("house", text(a, R.id.note_from3));
		assertEquals("n. libro", text(a, R.id.note_to2));
		// nothing readable twice: the lens focuses, and the sharpest frame seen while it moves is read
		giveUntil(a, frame(null, false), () -> a.mState == CaptureActivity.State.FOCUSING);
		assertTrue(shadowOf(a.mCameraDevice).hasRequestedAutoFocus());
		// During the focus: blurred dog, sharp cat, blurred dog. After the focus ends, only the
		// sharp cat is shown.
		give(a, frame("dog", true));
		give(a, frame("cat", false));
		give(a, frame("dog", true));
		// A successful focus callback ends the focus, and the kept frame is read on the next
		// frames.
		shadowOf(a.mCameraDevice).invokeAutoFocusCallback(true, a.mCameraDevice);
		giveUntil(a, frame(null, false), () -> "cat".equals(shownWord(a)));
		assertEquals("cat", shownWord(a));
	}

	@Test
	public void snapModeShutterStoresThePhotoAndOpensIt() throws Exception {
		CaptureActivity a = start();
		slide(a, true);
		assertEquals(CaptureActivity.SNAP_RECOG, CaptureActivity.mAutoRecog);
		assertEquals(View.VISIBLE, a.findViewById(R.id.shutter_layout).getVisibility());
		press(a);
		// the lens ends its focus: the picture is taken
		shadowOf(a.mCameraDevice).invokeAutoFocusCallback(true, a.mCameraDevice);
		ShadowLooper.idleMainLooper();
		Intent photo = shadowOf(a).getNextStartedActivity();
		assertEquals(TranslateActivity.class.getName(), photo.getComponent().getClassName());
		assertTrue(photo.getBooleanExtra("capture", false));
		File jpg = new File(photo.getData().getPath());
		assertTrue(jpg.exists());
		// DIR_DICT_IMG ends with "/", which getParent leaves off, so one is added before
		// comparing.
		assertEquals(Util.DIR_DICT_IMG, jpg.getParent() + "/");
	}

	@Test
	public void snapModeWithAFullCardTakesNoPicture() throws Exception {
		// 1000 blocks in total but only 100 free, too little for a photo. The press shows a toast,
		// asks for no focus and opens nothing.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 100, 100);
		CaptureActivity a = start();
		slide(a, true);
		press(a);
		assertEquals(a.getString(R.string.not_enough_space), ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(a.mCameraDevice).hasRequestedAutoFocus());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** A press of the shutter: down, click, up. */
	static void press(CaptureActivity a) {
		View shutter = a.findViewById(R.id.shutter_button);
		// Pressed state around the click, as a finger on the button would set it.
		shutter.setPressed(true);
		shutter.performClick();
		shutter.setPressed(false);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void torchLanguageBarAndSpeech() throws Exception {
		// Serves stubs/server/files for the speech clip and the retranslation. It is stopped in
		// finally even when an assertion fails.
		StandInServer server = StandInServer.start(new File("stubs/server/files"));
		try {
			// English-Chinese is installed as well, for the switch to Chinese Simplified below.
			PhotoScreenTest.unzip(TranslateTypedTextTest.EN_ZH);
			CaptureActivity a = start();
			// a camera with a torch: the torch button shows once the preview starts again
			Camera.Parameters p = a.mCameraDevice.getParameters();
			// The hand-mode click below restarts the preview, and only then does the torch button
			// show for these flash modes.
			shadowOf(p).setSupportedFlashModes("auto", "on", "off", "torch");
			a.findViewById(R.id.ImageHandMode).performClick();
			View torch = a.findViewById(R.id.btn_torch);
			assertEquals(View.VISIBLE, torch.getVisibility());
			torch.performClick();
			assertEquals(Camera.Parameters.FLASH_MODE_TORCH, a.mCameraDevice.getParameters().getFlashMode());
			torch.performClick();
			assertEquals(Camera.Parameters.FLASH_MODE_OFF, a.mCameraDevice.getParameters().getFlashMode());

			tap(a.getWindow().getDecorView(), W / 2, H / 2);
			read(a, "house");
			// the result's speech: the clip is fetched from Speak and kept under CamDict/audio
			ViewGroup content = (ViewGroup) a.mPopResultWindow.getContentView();
			// The first child of the popup content's third group is the speech button for the
			// translation.
			View speakTo = ((ViewGroup) content.getChildAt(2)).getChildAt(0);
			assertTrue(speakTo.isEnabled());
			speakTo.performClick();
			// The clip is saved under the target language code followed by the translated text. It
			// arrives asynchronously, hence the wait for a non-empty file.
			File clip = new File(DictUtil.DIR_DICT + "audio/esn. casa");
			assertTrue(waitFor(() -> clip.length() > 0));

			// the language bar: another target language, and the word is translated again
			a.findViewById(R.id.capture_btn_toLang).performClick();
			assertTrue(LanguageSettingCapture.isShowing());
			View list = LanguageSettingCapture.mWindowCap.getContentView();
			ListView targets = (ListView) list.findViewById(R.id.list2);
			// Checks the row whose label is Chinese Simplified in the target list, then confirms
			// with done.
			for (int i = 0; i < targets.getCount(); i++)
				if (targets.getItemAtPosition(i).toString().equals("Chinese Simplified"))
					targets.setItemChecked(i, true);
			list.findViewById(R.id.btn_done).performClick();
			ShadowLooper.idleMainLooper();
			assertFalse(LanguageSettingCapture.isShowing());
			assertEquals("Chinese Simplified", text(a, R.id.capture_btn_toLang));
			// The first notes row is translated again into Chinese. The second language is now
			// zh-CN, and the preview is still running.
			assertTrue(waitFor(() -> "n. 房子；住宅".equals(text(a, R.id.note_to1))));
			assertEquals("zh-CN", LanguageSettingCapture.getSecond());
			assertTrue(shadowOf(a.mCameraDevice).isPreviewing());
		} finally {
			server.stop();
		}
	}
}
