/*
 * Plays the watch's side of a photo transfer against FTProviderService. setUp prepares the
 * service's surroundings, and offer then draws a picture into the watch directory, starts the
 * service with an incomingFT intent and polls for the messages.txt reply. For that, setUp mounts
 * external storage, clears the service's static mFTService and registers FTSampleProviderImpl's
 * binder as the result of binding to that component. It also starts the BCR engine and saves
 * English to Spanish as the pair. The StandInServer runs once for the whole class and supplies the
 * translation, hola for hello.
 */
package com.pelrofen.camdict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.pelrofen.util.FTSampleProviderImpl;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** J25: the watch offers a photo through its link; the service reads the centre word and replies. */
@RunWith(RobolectricTestRunner.class)
public class WatchCompanionTest {
	/**
	 * Static, so one server serves every test; it is started in startServer and stopped in
	 * stopServer.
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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Cleared before each test so a service reference kept by an earlier test is not reused.
		FTProviderService.mFTService = null;
		app = (CamDictApplication) RuntimeEnvironment.getApplication();
		// The system's part: binding reaches the link's service.
		FTSampleProviderImpl link = Robolectric.setupService(FTSampleProviderImpl.class);
		// From now on, Robolectric answers bindService for FTSampleProviderImpl's component with
		// this binder, so the service reaches the link without a real system.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, FTSampleProviderImpl.class), link.onBind(null));
		// The engine is started before any offer, so recognition can run when the service receives
		// the photo.
		app.initBCREngine(); // as the main screen does when it opens
		// the pair chosen on the main screen (LanguageSetting)
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("FROM", "en").putString("TO", "es").commit();
	}

	/** The watch offers pic.jpg (word drawn at its centre, or none) as fileName; returns the reply it gets. */
	private String offer(String word, String fileName, int waitSeconds) throws Exception {
		File watch = FTSampleProviderImpl.getWatchDir();
		watch.mkdirs();
		// A 640x360 white picture with black 64-point text; the x position is the image centre,
		// 320, minus half the text width. For example, text 200 pixels wide starts at 220. A
		// baseline of 200 puts the glyphs around the vertical centre, 180.
		BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 640, 360);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 64));
		if (word != null)
			g.drawString(word, 320 - g.getFontMetrics().stringWidth(word) / 2, 200);
		// The picture is always saved as pic.jpg, so when fileName names another file, such as
		// missing.jpg, nothing is there to receive.
		ImageIO.write(img, "jpg", new File(watch, "pic.jpg"));

		Intent intent = new Intent(app, FTProviderService.class).setAction("incomingFT")
				.putExtra("tx", 7).putExtra("fileName", fileName);
		// create then startCommand delivers the intent as a started service would receive it, with
		// flags 0 and start id 1.
		Robolectric.buildService(FTProviderService.class, intent).create().startCommand(0, 1);
		File reply = new File(watch, "messages.txt");
		// Each round idles the looper for 100 ms and also sleeps 100 ms, so waitSeconds 30 allows
		// up to 300 rounds.
		for (int i = 0; i < waitSeconds * 10 && !reply.exists(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		// The reply is read as UTF-8 and trimmed; null means no reply was written within the wait.
		return reply.exists() ? new String(Files.readAllBytes(reply.toPath()), StandardCharsets.UTF_8).trim() : null;
	}

	@Test
	public void centreWordIsReadTranslatedAndSentBack() throws Exception {
		String reply = offer("hello", "/watch/photos/pic.jpg", 30);
		// The reply carries the recognised word and its translation, each in its own tag.
		assertEquals("<recognize_result>hello</recognize_result><translate_result>hola</translate_result>", reply);
		// The received photo is kept under CamDict_Gear_Image on external storage, and its path is
		// saved under IMAGE_PATH_KEY.
		File stored = new File(Environment.getExternalStorageDirectory(), "CamDict_Gear_Image/pic.jpg");
		assertTrue(stored.isFile());
		assertEquals(stored.getPath(), PreferenceManager.getDefaultSharedPreferences(app)
				.getString(FTProviderService.IMAGE_PATH_KEY, null));
	}

	@Test
	public void nothingAtCentreSendsEmptyResult() throws Exception {
		// A blank picture has no word at its centre, so both tags hold the literal text null.
		assertEquals("<recognize_result>null</recognize_result><translate_result>null</translate_result>",
				offer(null, "/watch/photos/pic.jpg", 30));
	}

	@Test
	public void failedTransferIsReported() throws Exception {
		// The offered file does not exist, so no reply comes within 2 s and the service shows a
		// Transfer cancelled toast.
		assertNull(offer("hello", "/watch/photos/missing.jpg", 2));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Transfer cancelled"));
		// no storage to receive into: the transfer fails the same way
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Resetting the toasts makes the second check see only the toast from this second
		// transfer.
		ShadowToast.reset();
		assertNull(offer("hello", "/watch/photos/pic.jpg", 2));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Transfer cancelled"));
	}

	@Test
	public void bareFileNameIsReceived() throws Exception {
		// A name without a directory part is received the same way as a full watch path.
		assertEquals("<recognize_result>hello</recognize_result><translate_result>hola</translate_result>",
				offer("hello", "pic.jpg", 30));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does: no bitmap from a file that is no image
	public void fileThatIsNoImageGetsEmptyResult() throws Exception {
		File watch = FTSampleProviderImpl.getWatchDir();
		watch.mkdirs();
		// note.jpg holds plain text; offer still writes a blank pic.jpg, but the service is asked
		// for note.jpg.
		Files.write(new File(watch, "note.jpg").toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
		assertEquals("<recognize_result>null</recognize_result><translate_result>null</translate_result>",
				offer(null, "/watch/photos/note.jpg", 30));
	}
}
