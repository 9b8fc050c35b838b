/*
 * Checks the recognition engine as the screens reach it through the application's RecognizeThread,
 * and the pinyin conversion. setUp mounts storage, starts the engine through the application and
 * keeps its thread. ask sends each request with a main-looper handler's message, requires the
 * request call to accept it, and waits until the handler has recorded the answer's obj. The tests
 * read words from a photo and from frames, get line boxes, read a saved burst and compare
 * sharpness. They also check refusals and pinyin.
 */
package com.pelrofen.camdict;

import static org.junit.Assert.*;

import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.bcr.BCREngine;
import com.android.bcr.OCRDICT_RECOG_INFO;
import com.android.bcr.pinyinInterface;

import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** J26: the recognition engine as the screens reach it through RecognizeThread, and pinyin. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrEngineTest {
	/**
	 * The same frame size LiveCameraTest draws its frames at.
	 */
	private static final int W = LiveCameraTest.W, H = LiveCameraTest.H;
	private CamDictApplication app;
	private RecognizeThread reg;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		app = (CamDictApplication) RuntimeEnvironment.getApplication();
		app.initBCREngine(); // as the main screen does when it opens
		reg = app.getRegThread();
	}

	/** Sends a request as the screens do (a message of their handler) and gives the answer's obj. */
	private Object ask(Predicate<Message> send) throws Exception {
		// The answer starts as this, a value no answer can have, so even a null obj ends the wait.
		Object[] answer = { this };
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answer[0] = msg.obj;
			}
		};
		// The request methods return false when they refuse a request; this assert makes a refusal
		// fail at once.
		assertTrue(send.test(h.obtainMessage(1)));
		assertTrue(LiveCameraTest.waitFor(() -> answer[0] != this));
		return answer[0];
	}

	private static Rect box(OCRDICT_RECOG_INFO i) {
		// The info holds left, top, width and height, while Rect wants right and bottom. For
		// example, left 90 and width 60 give right 150.
		return new Rect(i.left, i.top, i.left + i.width, i.top + i.height);
	}

	@Test
	public void readsWordsOfPhotoAndFrame() throws Exception {
		// the photo screen: a tap on "good"
		String path = PhotoScreenTest.photo("p.jpg").getPath();
		OCRDICT_RECOG_INFO word = (OCRDICT_RECOG_INFO) ask(m -> reg.recognize(path, 100, 130, 0, m));
		assertEquals("good", word.text);
		assertTrue(box(word).contains(100, 130));
		// its selection handles from "good" to "cat": one box per line, top line first
		BCREngine bcr = BCREngine.getInstance();
		// Called on the same path before the line boxes are asked for, as the selection handles
		// do.
		bcr.prepareLinePos(path, 0, new int[8]);
		// The selection runs from start point (100,130) to end point (400,300), one rectangle per
		// text line.
		Rect[] lines = bcr.getTextLineRecsFromPrepare(path, 0, false, 100, 130, 400, 300);
		assertEquals(2, lines.length);
		assertTrue(lines[0].contains(100, 130) && lines[1].contains(400, 300));
		// then the text of the lines between the first box's top left and the last one's bottom right
		assertEquals("good morning\nhappy cat", ask(m -> reg.recognize(path, false, lines[0].left, lines[0].top,
				lines[1].right, lines[1].bottom, 0, m)));

		// the camera: a tap on "good", a box over "morning", whole-frame centre word
		byte[] frame = LiveCameraTest.frame("good morning", false);
		assertEquals("good", ((OCRDICT_RECOG_INFO) ask(m -> reg.recognize(frame, W, H, 200, 225, m))).text);
		// The box (340,200)-(520,250) covers "morning" in the centred text, and the returned box
		// covers both points on its line.
		OCRDICT_RECOG_INFO box = (OCRDICT_RECOG_INFO) ask(m -> reg.recognize(frame, W, H, 340, 200, 520, 250, m));
		assertEquals("morning", box.text);
		assertTrue(box(box).contains(340, 225) && box(box).contains(500, 225));
		byte[] cat = LiveCameraTest.frame("cat", false);
		// With no point or box, the word at the frame's centre is read, and the answer is a plain
		// String.
		assertEquals("cat", ask(m -> reg.recognize(cat, W, H, m)));
		// the focus burst: three saved frames, then the word at their centre
		for (int i = 0; i < 3; i++)
			assertEquals(BCREngine.OCR_RESULT_OK, bcr.saveFrame(cat, W, H));
		assertEquals("cat", ask(m -> reg.recognize(m)));
		// while focusing the sharper frame is kept (2: the second one is clearer)
		byte[] blurred = LiveCameraTest.frame("cat", true);
		// The result names the sharper argument: 2 when the second is sharper, 1 when the first
		// is.
		assertEquals(2, bcr.compareImageClear(blurred, cat, W, H));
		assertEquals(1, bcr.compareImageClear(cat, blurred, W, H));
	}

	@Test
	public void blankPaperNoEngineAndCodesAreRefused() throws Exception {
		// a tap on blank paper: no text, as CaptureActivity's RECOG_S_FINISH checks
		OCRDICT_RECOG_INFO none = (OCRDICT_RECOG_INFO) ask(
				m -> reg.recognize(LiveCameraTest.frame("good", false), W, H, 320, 60, m));
		assertNull(none.text);
		assertEquals(BCREngine.OCR_ERR_NOT_RECOGNIZABLE, none.retVal);
		// no engine: the thread has the application start it and that request gets no answer
		BCREngine.freeInstance();
		// Records the whole message, so any answer at all, even one with a null obj, would show.
		Object[] answer = { null };
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answer[0] = msg;
			}
		};
		assertTrue(reg.recognize(h.obtainMessage(1)));
		assertTrue(LiveCameraTest.waitFor(() -> BCREngine.getInstance() != null && !reg.mOldRun.running));
		assertNull(answer[0]);
		// the licence check stays in force
		assertFalse(BCREngine.verifySN("358240051111110", app.getString(R.string.key_app_id), "0123-4567-89AB", 0));
	}

	@Test
	public void pinyinOfChinese() throws Exception {
		// as MainMenuActivity.getPinYin calls it, with the raw data's descriptors
		AssetFileDescriptor py = app.getResources().openRawResourceFd(R.raw.classifier_chspinyin);
		AssetFileDescriptor seg = app.getResources().openRawResourceFd(R.raw.wordsegdict_chn);
		String[] out = new String[2];
		pinyinInterface.getPinYin("中文", 2, 10, out, py.getFileDescriptor(), py.getStartOffset(), py.getLength(),
				seg.getFileDescriptor(), seg.getStartOffset(), seg.getLength());
		// One tone-marked syllable per character, written into the given array.
		assertArrayEquals(new String[] { "zhōng", "wén" }, out);
	}
}
