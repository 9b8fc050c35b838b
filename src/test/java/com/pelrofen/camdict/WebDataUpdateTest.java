/*
 * Checks the web data update that starting MainMenuActivity runs against the StandInServer. Each
 * test lays out CamDict/public under DictUtil.DIR_DICT beforehand, then polls the resulting files
 * and the dict_web_data_version preference. freshStorage wipes DIR_DICT before every test, so only
 * what a test writes itself is present; the server is started once for the class.
 */
package com.pelrofen.camdict;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import com.pelrofen.localTranslate.DictUtil;

import java.io.File;
import java.io.FileWriter;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/** J8: the main screen's start updates the dict.html bundle under CamDict/public/. */
@RunWith(RobolectricTestRunner.class)
public class WebDataUpdateTest {
	private static StandInServer server;
	/**
	 * data and config are the bundle's two folders under the dictionary directory's public folder.
	 */
	private final File data = new File(DictUtil.DIR_DICT + "public/data/");
	private final File config = new File(DictUtil.DIR_DICT + "public/config/");

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start(new File("stubs/server/files"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void freshStorage() {
		DictUtil.deleteFile(new File(DictUtil.DIR_DICT));
	}

	private static boolean waitFor(java.util.concurrent.Callable<Boolean> c) throws Exception {
		// Up to 100 rounds of 50 ms with the looper idled, about 5 s; the condition is called once
		// more at the end, so a result reached in the last round still counts.
		for (int i = 0; i < 100 && !c.call(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return c.call();
	}

	@Test
	public void newerBundleReplacesTheOldOne() throws Exception {
		// an older bundle is installed
		assertTrue(data.mkdirs() && config.mkdirs());
		File old = new File(data, "old.html");
		assertTrue(old.createNewFile());
		FileWriter w = new FileWriter(new File(config, "IS_Andr_WebData_Version.xml"));
		// The local version file says version 0, and old.html marks the files of that old bundle.
		w.write("<IS_WebData_Version ver=\"0\">old</IS_WebData_Version>");
		w.close();

		Robolectric.buildActivity(MainMenuActivity.class).setup();
		File html = new File(data, "dict.html");
		// The update must both write a non-empty dict.html and remove old.html, so the bundle is
		// replaced rather than merged.
		assertTrue(waitFor(() -> html.length() > 0 && !old.exists()));
		assertTrue(new File(data, "images/dict_title_bar_linguapress.png").isFile());
		// After the update, the installed version is saved as 1 in the preferences.
		assertTrue(waitFor(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getInt("dict_web_data_version", -1) == 1));
	}

	@Test
	public void sameVersionIsNotFetchedAgain() throws Exception {
		assertTrue(config.mkdirs());
		FileWriter w = new FileWriter(new File(config, "IS_Andr_WebData_Version.xml"));
		// The local version equals the version the start then records, 1, so no download should
		// happen.
		w.write("<IS_WebData_Version ver=\"1\">url</IS_WebData_Version>");
		w.close();
		Robolectric.buildActivity(MainMenuActivity.class).setup();
		// the start has read the online version and compared it with the local one
		assertTrue(waitFor(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getInt("dict_web_data_version", -1) == 1));
		// Waiting 300 ms more after the version was read shows that no data folder appears,
		// meaning no bundle was fetched.
		Thread.sleep(300);
		assertFalse(data.exists());
	}
}
