/*
 * Tests the main screen's speak buttons through TextToSpeechInterface's static MediaPlayer. setUp
 * borrows TranslateTypedTextTest's setUp, the steps use its choose, start, translate and click
 * helpers, and playerPlays tells the shadow MediaPlayer which file it can open. A clip is fetched
 * into DIR_DICT/audio, kept and played, and a later press plays the kept file with no server
 * running. Stopping during a fetch keeps nothing, and with no StandInServer running the speech
 * error toast shows and no file is left.
 */
package com.pelrofen.camdict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;

import com.pelrofen.localTranslate.DictUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/** J5: the speak buttons of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SpeakTest {

	@Before
	public void setUp() {
		// A TranslateTypedTextTest is made only to run its setUp for the shared preferences and
		// state.
		new TranslateTypedTextTest().setUp();
	}

	/** The device's player plays the file given to it; a file it cannot open fails. */
	private static void playerPlays(File clip) {
		// A 1000 ms MediaInfo is given only for this clip's path and only once the file has
		// content; any other source, or an empty file, gets null, so the player fails on it as it
		// would on a file it cannot read.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(DataSource.toDataSource(clip.getPath())) && clip.length() > 0
				? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
	}

	private static boolean playing(File clip) {
		// True only while the static player exists, has started and has this clip's path as its
		// data source.
		return TextToSpeechInterface.mMediaPlayer != null
				&& shadowOf(TextToSpeechInterface.mMediaPlayer).getState() == ShadowMediaPlayer.State.STARTED
				&& shadowOf(TextToSpeechInterface.mMediaPlayer).getDataSource().equals(DataSource.toDataSource(clip.getPath()));
	}

	@Test
	public void speakFetchesTheClipOnceKeepsItAndPlaysIt() throws Exception {
		StandInServer server = StandInServer.start(new File("stubs/server/files"));
		TranslateTypedTextTest.choose("en", "es", "online");
		// the English voice chosen in the settings
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("speak_key_En", "en-gb").commit();
		MainMenuActivity main = TranslateTypedTextTest.start();
		// The clip name joins the chosen voice en-gb and the text hello with nothing between them.
		File clip = new File(DictUtil.DIR_DICT + "audio/en-gbhello");
		playerPlays(clip);
		try {
			assertEquals("hola", TranslateTypedTextTest.translate(main, "hello"));
			TranslateTypedTextTest.click(main, R.id.speech);
			assertTrue(DictStoreTest.waitFor(() -> playing(clip)));
			// The stored file begins with RIFF, so the fetched audio was written to it.
			assertEquals("RIFF", new String(Files.readAllBytes(clip.toPath()), 0, 4, "ASCII"));
		} finally {
			server.stop();
		}
		// once played, the buttons are back
		ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
		TranslateTypedTextTest.assertShownWhole(main, main.findViewById(R.id.speech));
		TranslateTypedTextTest.assertShownWhole(main, main.findViewById(R.id.speechto));
		assertTrue(main.findViewById(R.id.speechto).isEnabled());

		// again, with the translator gone: the kept clip plays
		long length = clip.length();
		// The first player is kept to check that a new press releases it, leaving it in END,
		// before the kept clip plays again.
		MediaPlayer first = TextToSpeechInterface.mMediaPlayer;
		TranslateTypedTextTest.click(main, R.id.speech);
		assertTrue(playing(clip));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		// Same length and one file in the folder: nothing was fetched or stored again.
		assertEquals(length, clip.length());
		assertEquals(1, clip.getParentFile().list().length);
	}

	@Test
	public void speechStoppedWhileFetchedIsNotKeptAndTheNextTextPlays() throws Exception {
		StandInServer server = StandInServer.start(new File("stubs/server/files"));
		TranslateTypedTextTest.choose("en", "es", "online");
		MainMenuActivity main = TranslateTypedTextTest.start();
		// With no voice set, names start with en: enhello and engoodbye.
		File hello = new File(DictUtil.DIR_DICT + "audio/enhello");
		File bye = new File(DictUtil.DIR_DICT + "audio/engoodbye");
		playerPlays(bye);
		try {
			((android.widget.EditText) main.findViewById(R.id.tansText)).setText("hello");
			TranslateTypedTextTest.click(main, R.id.speech);
			TextToSpeechInterface.stop(); // as the screens do when they close or change
			((android.widget.EditText) main.findViewById(R.id.tansText)).setText("goodbye");
			TranslateTypedTextTest.click(main, R.id.speech);
			assertTrue(DictStoreTest.waitFor(() -> playing(bye)));
			// The one-second sleep and idle give a late fetch of hello time to finish, so the
			// check that it was not kept does not come too early.
			Thread.sleep(1000);
			ShadowLooper.idleMainLooper();
		} finally {
			server.stop();
		}
		assertTrue(playing(bye));
		assertFalse(hello.exists());
	}

	@Test
	public void languageWithoutSpeechHasItsButtonDisabled() {
		// Japanese has no speech, so only the source-language button is enabled.
		TranslateTypedTextTest.choose("en", "ja", "online");
		MainMenuActivity main = TranslateTypedTextTest.start();
		assertTrue(main.findViewById(R.id.speech).isEnabled());
		assertFalse(main.findViewById(R.id.speechto).isEnabled());
	}

	@Test
	public void speakWithTheTranslatorDownShowsTheError() throws Exception {
		// No StandInServer is started in this test, so the fetch fails.
		TranslateTypedTextTest.choose("en", "es", "online");
		MainMenuActivity main = TranslateTypedTextTest.start();
		File clip = new File(DictUtil.DIR_DICT + "audio/enhello");
		playerPlays(clip);
		((android.widget.EditText) main.findViewById(R.id.tansText)).setText("hello");
		TranslateTypedTextTest.click(main, R.id.speech);
		String error = main.getString(R.string.a_main_speech_err_msg);
		assertTrue(DictStoreTest.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast())));
		ShadowLooper.idleMainLooper();
		// The failed fetch leaves no file, and the button is visible again.
		assertFalse(clip.exists());
		assertEquals(View.VISIBLE, main.findViewById(R.id.speech).getVisibility());
		assertTrue(main.findViewById(R.id.speechto).isEnabled());
	}
}
