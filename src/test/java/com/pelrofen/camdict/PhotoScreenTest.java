/*
 * Exercises TranslateActivity, the photo screen, from start to end. photo() draws two lines of
 * black text on a white bitmap and writes it as a JPEG on external storage, and open() starts the
 * activity with an intent for that file and waits for the picture. tap, drag and recognize
 * dispatch touches mapped through the image matrix and then wait on the popup panel. One
 * StandInServer over stubs/server/files runs for the whole class. setUp mounts storage, stores an
 * English-to-Spanish choice and removes the dictionary folder before each test, so no earlier
 * download or clip carries over. Most checks poll with waitFor, because recognition and
 * translation finish off the main thread.
 */
package com.pelrofen.camdict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrofen.localTranslate.DictUtil;
import com.pelrofen.view.LoadingProgressView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** J12: the photo screen reads words and lines of a JPEG and translates them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoScreenTest {
	/**
	 * Shared by every test of the class: started once in startServer and stopped in stopServer.
	 */
	private static StandInServer server;
	private CamDictApplication app;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start(new File("stubs/server/files"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		// photo() writes under getExternalStorageDirectory, which needs storage reported as
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = (CamDictApplication) RuntimeEnvironment.getApplication();
		// a user who chose English to Spanish (LanguageSetting keeps the choice and saves it)
		String freqs = "";
		// USER_CUSTOMED holds one entry per languageID, in array order, each followed by a comma:
		// 1 for en and es, 0 for any other. With ids en, fr, es, for example, it becomes "1,0,1,".
		for (String id : app.getResources().getStringArray(R.array.languageID))
			freqs += (id.equals("en") || id.equals("es") ? 1 : 0) + ",";
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("FROM", "en").putString("TO", "es")
				.putString("USER_CUSTOMED", freqs).commit();
		// mToLang is static, so it is also set here to match the stored TO.
		LanguageSetting.mToLang = "es";
		// Removing the whole dictionary folder means no installed dictionary or kept audio clip
		// from an earlier test is found; the "more" step of the first test relies on this to get
		// the store dialog.
		DictUtil.deleteFile(new File(DictUtil.DIR_DICT));
	}

	/** A photo of two printed lines of English, "good morning" over "happy cat", in 800x480. */
	static File photo(String name) throws Exception {
		return photo(name, false);
	}

	/** The same, or taken sideways: 480x800, turning it right sets it upright. */
	static File photo(String name, boolean sideways) throws Exception {
		Bitmap bmp = sideways ? Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
				: Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.WHITE);
		// The canvas is moved down 800 and turned -90 degrees, so a point drawn at (x, y) lands at
		// (y, 800 - x). "good morning" at (40, 160) starts at (160, 760) and reads upward, and
		// turning the 480x800 picture right brings that point back to (40, 160).
		if (sideways) {
			canvas.translate(0, 800);
			canvas.rotate(-90);
		}
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(96);
		canvas.drawText("good morning", 40, 160, paint);
		canvas.drawText("happy cat", 40, 330, paint);
		File f = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(f);
		bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return f;
	}

	static boolean waitFor(Callable<Boolean> c) throws Exception {
		// Polls up to 300 times, sleeping 50 ms and running 50 ms of main-looper tasks each round,
		// so about 15 s at most. The final call gives the result, so a condition that turns true
		// on the last round still passes.
		for (int i = 0; i < 300 && !c.call(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		return c.call();
	}

	/** Opens the photo screen by this intent and waits until its picture shows. */
	static TranslateActivity open(Intent intent) throws Exception {
		// setup() runs create, start and resume, and the picture loads after that; the wait also
		// ends if the activity finishes, as it does for a file it refuses.
		TranslateActivity a = Robolectric.buildActivity(TranslateActivity.class, intent).setup().get();
		ImageViewTouch image = (ImageViewTouch) a.findViewById(R.id.image);
		assertTrue(waitFor(() -> image.getDrawable() != null || a.isFinishing()));
		return a;
	}

	private static PopupWindow popup() {
		// The latest popup of the whole application, which is whichever button or panel the photo
		// screen showed last.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The screen point of a point of the photo. */
	private static float[] onScreen(TranslateActivity a, float x, float y) {
		float[] p = {x, y};
		((ImageViewTouch) a.findViewById(R.id.image)).getImageViewMatrix().mapPoints(p);
		return p;
	}

	private static void touch(View v, long down, int action, float[] p) {
		// All events of one gesture share the down time, and 20 ms of looper idling after each
		// event lets the view's handlers run.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p[0], p[1], 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
	}

	/** Taps the photo at (x, y) and waits for the recognize button. */
	private static void tap(TranslateActivity a, float x, float y) throws Exception {
		View image = a.findViewById(R.id.image);
		long down = SystemClock.uptimeMillis();
		touch(image, down, MotionEvent.ACTION_DOWN, onScreen(a, x, y));
		touch(image, down, MotionEvent.ACTION_UP, onScreen(a, x, y));
		// The extra 400 ms lets delayed main-thread work from the tap run before the popup with
		// button1 is looked for.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertTrue(waitFor(() -> popup() != null && popup().isShowing()
				&& popup().getContentView().findViewById(R.id.button1) != null));
	}

	/** Presses the recognize button and waits for the panel's translation. */
	private static void recognize() throws Exception {
		popup().getContentView().findViewById(R.id.button1).performClick();
		// Finished only when the panel shows non-empty text that is not the translating
		// placeholder, so a half-done translation is never read.
		assertTrue(waitFor(() -> popup().getContentView().findViewById(R.id.textView_to) != null
				&& popup().isShowing() && !panelText(R.id.textView_to).isEmpty()
				&& !panelText(R.id.textView_to).equals(RuntimeEnvironment.getApplication().getString(R.string.translating))));
	}

	private static String panelText(int id) {
		return ((TextView) popup().getContentView().findViewById(id)).getText().toString();
	}

	/** A file: intent as the camera's snap or the main screen's pick sends it. */
	static Intent photoIntent(File jpg) {
		return new Intent(RuntimeEnvironment.getApplication(), TranslateActivity.class).setData(Uri.fromFile(jpg));
	}

	private static void click(int id) {
		popup().getContentView().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pickedPhotoTapWordRecognizeTranslateAndPanelActions() throws Exception {
		File jpg = photo("photo.jpg");
		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		// Clicking the help layout and then the menu button opens the popup menu; item 2 is the
		// one that starts a gallery pick, as the next assertion checks.
		main.findViewById(R.id.help_linearLayout).performClick();
		main.findViewById(R.id.btn_menu).performClick();
		ListView list = (ListView) popup().getContentView().findViewById(com.pelrofen.menu.R.id.popup_menu_listview);
		list.performItemClick(null, 2, list.getAdapter().getItemId(2));
		Intent gallery = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// Handing the gallery result back makes the main screen start the photo screen with that
		// file.
		shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(TranslateActivity.class.getName(), opened.getComponent().getClassName());

		TranslateActivity a = open(opened);
		// (130, 130) in photo coordinates lies inside "good", drawn from x 40 on baseline 160 in
		// 96 px text.
		tap(a, 130, 130); // on "good"
		recognize();
		assertEquals("good", panelText(R.id.textView_from).trim());
		// The panel shows "[Trial]" ahead of the translation, while the word-list row below stores
		// it without that prefix.
		assertEquals("[Trial]Bueno", panelText(R.id.textView_to));

		// add: one word-list row, a second add adds none
		click(R.id.add);
		// The second add finds the word already listed, so it adds no row and toasts add_fail.
		click(R.id.add);
		Cursor c = a.getContentResolver().query(TranslateActivity.CONTENT_URI, null, "word=?", new String[] {"good"}, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Bueno", c.getString(c.getColumnIndex("translate")));
		c.close();
		assertEquals(a.getString(R.string.add_fail), ShadowToast.getTextOfLatestToast());

		click(R.id.share);
		// Share goes through a chooser; the send intent is its EXTRA_INTENT, with word and
		// translation joined by a colon.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("good:[Trial]Bueno", share.getStringExtra(Intent.EXTRA_TEXT));

		click(R.id.new_words);
		Intent words = shadowOf(a).getNextStartedActivity();
		assertEquals(HistroyActivity.class.getName(), words.getComponent().getClassName());
		// The new_words button sets the is_shengci_shown extra to true.
		assertTrue(words.getBooleanExtra("is_shengci_shown", false));

		// more: with no en-es dictionary the dialog offers the store, with one the detail opens
		click(R.id.more);
		// Accepting the dialog opens DictListActivity with the target language es.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(DictListActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("es", store.getStringExtra("to"));
		// Unzipping the en-es dictionary into DIR_DICT installs it, so the same button now opens
		// DictViewActivity on the word.
		unzip("com.pelrofen.camdict.en.es.pelrofen.en.es");
		click(R.id.more);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(DictViewActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("good", detail.getStringExtra("word"));
	}

	@Test
	public void panelSpeaksTheRecognizedWord() throws Exception {
		TranslateActivity a = open(photoIntent(photo("photo.jpg")));
		tap(a, 130, 130);
		recognize();
		// the clip is fetched from Speak and kept under CamDict/audio
		assertTrue(popup().getContentView().findViewById(R.id.speech).isEnabled());
		click(R.id.speech);
		// The clip name joins the language and the word with no separator: en and good give
		// engood.
		File clip = new File(DictUtil.DIR_DICT + "audio/engood");
		assertTrue(waitFor(() -> clip.length() > 0));
	}

	/** Installs a free dictionary from the store's files, as DownLoadService unzips it. */
	static void unzip(String productId) throws Exception {
		// Reads the zip from the server's files on disk, not over the network, and keeps each
		// entry's path relative to DIR_DICT.
		ZipFile zip = new ZipFile("stubs/server/files/resource.downloads.example/appdata/CamDictionary/Andr/v2/data/" + productId + ".zip");
		for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
			ZipEntry entry = e.nextElement();
			File out = new File(DictUtil.DIR_DICT + entry.getName());
			// Directory entries are skipped, and mkdirs on each file's parent creates the folders
			// as needed.
			if (entry.isDirectory())
				continue;
			out.getParentFile().mkdirs();
			// REPLACE_EXISTING lets the same dictionary be installed twice without failing.
			Files.copy(zip.getInputStream(entry), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		zip.close();
	}

	/** Drags from one photo point to another, as a finger on the screen. */
	private static void drag(TranslateActivity a, float[] from, float[] to) {
		View image = a.findViewById(R.id.image);
		long down = SystemClock.uptimeMillis();
		touch(image, down, MotionEvent.ACTION_DOWN, from);
		// Five equal MOVE steps, the i-th at i/5 of the way: from (100, 200) to (200, 300) they
		// land at (120, 220), (140, 240) and so on up to (200, 300).
		for (int i = 1; i <= 5; i++)
			touch(image, down, MotionEvent.ACTION_MOVE, new float[] {from[0] + (to[0] - from[0]) * i / 5, from[1] + (to[1] - from[1]) * i / 5});
		touch(image, down, MotionEvent.ACTION_UP, to);
	}

	@Test
	public void blankSpotIsRefusedAndDragOverBothLinesRecognizesBoth() throws Exception {
		TranslateActivity a = open(photoIntent(photo("photo.jpg")));
		View image0 = a.findViewById(R.id.image);
		long down = SystemClock.uptimeMillis();
		// (700, 420) in the photo is to the right of and below both lines of text, so there is
		// nothing to read and the unreg_msg toast appears instead of the button.
		touch(image0, down, MotionEvent.ACTION_DOWN, onScreen(a, 700, 420));
		touch(image0, down, MotionEvent.ACTION_UP, onScreen(a, 700, 420));
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertTrue(waitFor(() -> a.getString(R.string.unreg_msg).equals(ShadowToast.getTextOfLatestToast())));

		tap(a, 130, 130);
		ImageViewTouch image = (ImageViewTouch) a.findViewById(R.id.image);
		// the screen draws a frame: the box and its handles are placed
		image.draw(new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888)));
		// the right handle hangs under the marked word; drag it to the end of the second line
		float[] handle = {image.mRectRight.centerX(), image.mRectRight.centerY()};
		// (470, 335) is just past the end of "happy cat", drawn from x 40 on baseline 330, so the
		// selection spans both lines and mTextBox holds two boxes.
		drag(a, handle, onScreen(a, 470, 335));
		assertEquals(2, image.mTextBox.length);
		assertTrue(waitFor(() -> popup().isShowing() && popup().getContentView().findViewById(R.id.button1) != null));
		recognize();
		assertEquals("good morning\nhappy cat", panelText(R.id.textView_from).trim());
	}

	/** A line update that brings no lines keeps the marked box, also before there is one. */
	@Test
	public void updateWithNoLinesKeepsTheBox() throws Exception {
		TranslateActivity a = open(photoIntent(photo("photo.jpg")));
		ImageViewTouch image = (ImageViewTouch) a.findViewById(R.id.image);
		image.update(null);
		tap(a, 130, 130);
		// An empty array after the tap leaves the one marked box in place.
		image.update(new Rect[0]);
		// Drawing fills mTextBoxScreen from the boxes, so the count is read only after it.
		image.draw(new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals(1, image.mTextBoxScreen.length);
	}

	/** The progress ring, also one made in code, shows its number in its centre wherever it sits. */
	@Test
	public void progressRingShowsItsNumber() {
		LoadingProgressView ring = new LoadingProgressView(app);
		// Laid out at 40,40, but View.draw paints from the view's own origin into the 100x100
		// bitmap, so its centre is near (50, 50) and the scan over 35..64 on both axes looks
		// there.
		ring.layout(40, 40, 140, 140);
		ring.setNum(7);
		Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		ring.draw(new Canvas(bmp));
		int white = 0;
		for (int x = 35; x < 65; x++)
			for (int y = 35; y < 65; y++)
				if (Color.alpha(bmp.getPixel(x, y)) > 200 && Color.blue(bmp.getPixel(x, y)) > 200)
					white++;
		assertTrue(white > 0);
	}

	@Test
	public void zoomAndRotatePrepareTheLinesAgain() throws Exception {
		// The sideways photo starts at 480x800 and scale 1, where zoom out is disabled.
		TranslateActivity a = open(photoIntent(photo("sideways.jpg", true)));
		ImageViewTouch image = (ImageViewTouch) a.findViewById(R.id.image);
		View zoomOut = a.findViewById(R.id.zoomout);
		assertFalse(zoomOut.isEnabled());
		// One zoom-in step multiplies the scale by 1.25 and enables zoom out; one zoom-out step
		// brings it back to 1 and disables it again.
		a.findViewById(R.id.zoomin).performClick();
		assertEquals(1.25f, image.getScale(), 0.01f);
		assertTrue(zoomOut.isEnabled());
		zoomOut.performClick();
		assertEquals(1f, image.getScale(), 0.01f);
		assertFalse(zoomOut.isEnabled());

		// turned right, the sideways photo is upright and its words are read there
		a.findViewById(R.id.turnright).performClick();
		ShadowLooper.idleMainLooper();
		// After turning right the drawable is 800 wide; turning left later restores the width of
		// 480.
		assertEquals(800, image.getDrawable().getIntrinsicWidth());
		// (130, 300) in the upright picture lies on "happy", whose baseline is at 330.
		tap(a, 130, 300);
		recognize();
		assertEquals("happy", panelText(R.id.textView_from).trim());
		popup().dismiss();
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.turnleft).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(480, image.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void editedTextIsTranslatedAgain() throws Exception {
		TranslateActivity a = open(photoIntent(photo("photo.jpg")));
		tap(a, 130, 130);
		recognize();
		click(R.id.btn_edit);
		Intent edit = shadowOf(a).getNextStartedActivity();
		// The edit button starts ConfirmRecogResultActivity with the recognized text. The test
		// builds that activity from the same intent and hands its result back through
		// receiveResult, which makes the photo screen translate the corrected text.
		ConfirmRecogResultActivity confirm = Robolectric.buildActivity(ConfirmRecogResultActivity.class, edit).setup().get();
		EditText text = (EditText) confirm.findViewById(R.id.editText1);
		assertEquals("good", text.getText().toString().trim());
		text.setText("happy");
		confirm.findViewById(R.id.btn_confirm).performClick();
		assertTrue(confirm.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
		shadowOf(a).receiveResult(edit, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
		// The new translation arrives asynchronously, so it is awaited rather than read at once.
		assertTrue(waitFor(() -> panelText(R.id.textView_to).equals("[Trial]Feliz")));
		assertEquals("happy", panelText(R.id.textView_from));
	}

	/** Back on a photo the camera took: deleted unless the save-image setting is on. */
	@Test
	public void capturedPhotoIsDeletedOnBackUnlessSaved() throws Exception {
		// Runs the same steps with the setting off and then on, writing a fresh capture.jpg each
		// round because the first round deletes it.
		for (boolean save : new boolean[] {false, true}) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_save_image), save).commit();
			File jpg = photo("capture.jpg");
			// The capture extra marks the photo as one the camera took, which is what lets back
			// delete it.
			TranslateActivity a = open(photoIntent(jpg).putExtra("capture", true));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertTrue(a.isFinishing());
			assertEquals(save, jpg.exists());
		}
	}

	/** The share-an-image entry opens a shared JPEG; anything but a JPEG closes the screen. */
	@Test
	public void sharedImageOpensAndOtherFilesAreRefused() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo("shared.jpg")));
		// Resolving the ACTION_SEND intent shows TranslateActivity is the activity registered for
		// image/jpeg.
		ResolveInfo r = app.getPackageManager().resolveActivity(send, 0);
		assertEquals(TranslateActivity.class.getName(), r.activityInfo.name);
		TranslateActivity a = open(send.setClassName(app, r.activityInfo.name));
		assertFalse(a.isFinishing());
		assertNotNull(((ImageViewTouch) a.findViewById(R.id.image)).getDrawable());

		File png = new File(Environment.getExternalStorageDirectory(), "note.png");
		// An empty file named .png; open() ends its wait because the activity finishes instead of
		// showing a picture.
		png.createNewFile();
		TranslateActivity b = open(photoIntent(png));
		assertTrue(b.isFinishing());
		assertEquals(b.getString(R.string.a_pickphoto_msg_image_not_found), ShadowToast.getTextOfLatestToast());
	}
}
