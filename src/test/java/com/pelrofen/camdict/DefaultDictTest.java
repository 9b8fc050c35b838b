package com.pelrofen.camdict;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrofen.localTranslate.DictUtil;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** J17: the default dictionary of a pair, chosen in SetDefaultLocalDicActivity, is kept and used. */
@RunWith(RobolectricTestRunner.class)
public class DefaultDictTest {
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		// Removes installed dictionaries and the cached store list, so each test starts with
		// nothing installed.
		DictUtil.deleteFile(new File(DictUtil.DIR_DICT));
		DictListActivity.mInfoList = null;
		server = StandInServer.start(new File("stubs/server/files"));
		DictDownloadTest.bindDownloadService();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Opens the screen and returns the spinner of its first pair, once shown. */
	private static Spinner firstPairSpinner() throws Exception {
		SetDefaultLocalDicActivity a = Robolectric.buildActivity(SetDefaultLocalDicActivity.class).setup().get();
		ListView pairs = (ListView) a.findViewById(R.id.listView_set_default);
		// Rows fill later, so they are waited for; exactly one pair row is expected, since both
		// tests install English-Spanish only.
		assertTrue(DictStoreTest.waitFor(() -> pairs.getChildCount() > 0));
		assertEquals(1, pairs.getAdapter().getCount());
		// Each pair row holds the label at child 0 and the spinner at child 1.
		return (Spinner) ((ViewGroup) pairs.getChildAt(0)).getChildAt(1);
	}

	private static String item(Spinner s, int i) {
		return (String) s.getAdapter().getItem(i);
	}

	@Test
	public void chosenDefaultIsKeptAndUsed() throws Exception {
		DictDownloadTest.download(DictDownloadTest.openProduct("Basic English-Spanish Dictionary"));
		DictDownloadTest.download(DictDownloadTest.openProduct("Travel English-Spanish Phrasebook"));
		// the newest install is the default at first
		Spinner spin = firstPairSpinner();
		assertEquals("English-Spanish travel", item(spin, 0));
		assertEquals("English-Spanish", item(spin, 1));
		assertEquals("v. reservar (una habitación, un billete)", DictDownloadTest.translateOnMainScreen("en", "es", "book"));

		spin.setSelection(1);
		// Running posted main-thread work lets the selection listener store the choice before the
		// screen is opened again.
		ShadowLooper.idleMainLooper();
		// opened again, the chosen one leads, and translation takes it
		assertEquals("English-Spanish", item(firstPairSpinner(), 0));
		assertEquals("n. libro", DictDownloadTest.translateOnMainScreen("en", "es", "book"));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void pairLabelKeepsItsTextSizeOnADenseScreen() throws Exception {
		DictDownloadTest.download(DictDownloadTest.openProduct("Basic English-Spanish Dictionary"));
		Spinner spin = firstPairSpinner();
		TextView label = (TextView) ((ViewGroup) spin.getParent()).getChildAt(0);
		// Under hdpi the label's text size in pixels must still equal the dimension resource, to
		// within 0.01.
		assertEquals(spin.getResources().getDimension(R.dimen.set_default_dict_item_text_size), label.getTextSize(), 0.01f);
	}

	@Test
	public void noInstalledDictionaryClosesTheScreen() throws Exception {
		SetDefaultLocalDicActivity a = Robolectric.buildActivity(SetDefaultLocalDicActivity.class).setup().get();
		// With nothing installed the screen finishes itself within the wait of about five seconds
		// and shows a toast.
		assertTrue(DictStoreTest.waitFor(() -> a.isFinishing()));
		assertEquals(a.getString(R.string.no_local_available), ShadowToast.getTextOfLatestToast());
	}
}
