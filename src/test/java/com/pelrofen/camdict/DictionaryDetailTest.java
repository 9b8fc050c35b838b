/*
 * Checks that DictViewActivity loads the dictionary page and hands it the translations through the
 * page's JavaScript bridges. Before each test, setUp rebuilds the dictionary folder from the same
 * saved store list and unpacked web data. open starts the activity from an intent and waits until
 * either a page has loaded or an alert has appeared. page and bridge then reach the WebView and
 * call a bridge method by reflection, in the order dict.html calls them. The cases are installed
 * plus store dictionaries, a history row with no store list, and a word with no translation.
 */
package com.pelrofen.camdict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.pelrofen.localTranslate.DictUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * J14: DictViewActivity hands the detailed translations to its page through the page's bridges;
 * the test calls them as dict.html does.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryDetailTest {
	static final String DATA = "stubs/server/files/resource.vendor.example/appdata/CamDictionary/Andr/v2/data/IS_Andr_WebData.zip";
	static final String LIST = "stubs/server/files/resource.example/appdata/CamDictionary/Andr/v2/config/IS_Andr_DictList.json";
	static final String PAID = "com.pelrofen.camdict.en.zhCN.linguapress.en.zhCN";

	/** The store's list as the store saved it, and the page as the web-data update unpacks it. */
	@Before
	public void setUp() throws Exception {
		// Wiping the whole dictionary folder drops dictionaries installed by earlier tests.
		// Nulling the static list makes the activity reread the copied file instead of a list kept
		// in memory.
		DictUtil.deleteFile(new File(DictUtil.DIR_DICT));
		DictListActivity.mInfoList = null;
		// Files.copy does not create missing folders, so the parent must exist before the copy.
		new File(DictListActivity.INFO_PATH).getParentFile().mkdirs();
		Files.copy(new File(LIST).toPath(), new File(DictListActivity.INFO_PATH).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The web data goes under the "public" folder, whose data/dict.html the first test expects
		// to be the loaded URL.
		DictUtil.unzip(new java.io.FileInputStream(DATA), DictUtil.DIR_DICT + "public");
	}

	/** "more" of a result bar, or a row of HistroyActivity when history is given. */
	static DictViewActivity open(String word, String translate, String from, String to, int history) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DictViewActivity.class);
		i.putExtra("word", word);
		i.putExtra("translate", translate);
		i.putExtra("translate_from", from);
		i.putExtra("translate_to", to);
		// A negative history value leaves the extra out, so the activity sees a plain "more"
		// request and not a history row.
		if (history >= 0)
			i.putExtra(HistroyActivity.KEY_IS_FROM_HISTORY, history);
		DictViewActivity a = Robolectric.buildActivity(DictViewActivity.class, i).setup().get();
		// Either outcome ends the wait: a loaded page when there is something to show, an alert
		// when there is not. wordNothingHoldsShowsNoTranslation relies on the second case.
		assertTrue(DictStoreTest.waitFor(() -> page(a) != null || ShadowAlertDialog.getLatestAlertDialog() != null));
		return a;
	}

	static WebView page(DictViewActivity a) {
		WebView w = (WebView) a.findViewById(R.id.webView1);
		// Returns null until the WebView has loaded some URL, which is how callers tell the page
		// case from the dialog case.
		return shadowOf(w).getLastLoadedUrl() == null ? null : w;
	}

	/** Calls a bridge's method as the page's script does. */
	static Object bridge(DictViewActivity a, String name, String method, Object... args) throws Exception {
		// The object registered on the WebView under this bridge name.
		Object o = shadowOf(page(a)).getJavascriptInterface(name);
		// The first public method with a matching name is invoked, so overloads are not told
		// apart. If no method matches, NoSuchMethodException is thrown.
		for (Method m : o.getClass().getMethods())
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		throw new NoSuchMethodException(method);
	}

	@Test
	public void installedAndOnlineDictionariesGoToThePage() throws Exception {
		// Installs the English-Chinese dictionary, so one installed entry sits beside the store's
		// uninstalled one.
		PhotoScreenTest.unzip(TranslateTypedTextTest.EN_ZH);
		DictViewActivity a = open("apple ", "n. 苹果", "en", "zh-CN", -1);
		// (each test has its own storage; the classes keep the one they were loaded with)
		assertTrue(shadowOf(page(a)).getLastLoadedUrl().matches("file:///.*/CamDict/public/data/dict.html"));

		// The calls follow the page's own order: include the files, load the XML, log, then
		// initialise.
		bridge(a, "Includer", "includeDictFiles");
		String xml = (String) bridge(a, "XML_Loader", "loadxml");
		// The installed dictionary's entry is the translate extra, with flag install. The store's
		// dictionary gets the no-translation message, a logo and flag uninstall. Both ids are the
		// package ids with dots turned into underscores.
		assertEquals("<PelroFenDict>"
				+ "<Dictionary id=\"com_pelrofen_camdict_en_zhCN_pelrofen_en_zhCN\" localizedName=\"Basic English-Chinese Dictionary\"  flag=\"install\">"
				+ "<PELROFEN_ENTRY>n. 苹果</PELROFEN_ENTRY></Dictionary>"
				+ "<Dictionary id=\"com_pelrofen_camdict_en_zhCN_linguapress_en_zhCN\" localizedName=\"Lingua Press English-Chinese Dictionary\"  logo=\"images/dict_title_bar_linguapress.png\"  flag=\"uninstall\">"
				+ "<PELROFEN_ENTRY>" + a.getString(R.string.a_dictdetail_msg_no_translation) + "</PELROFEN_ENTRY></Dictionary>"
				+ "</PelroFenDict>", xml);
		bridge(a, "Debugger", "print", "dict.html: 2 dictionaries shown");
		bridge(a, "Initializer", "initDict");
		// initDict posts its work to the main looper, so the looper must be idled before the
		// loaded URL ends with the "pelrofen();" script call.
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(page(a)).getLastLoadedUrl().endsWith("pelrofen();"));

		// the page's Download link of the store's dictionary
		bridge(a, "Downloader", "downloadDict", "com_pelrofen_camdict_en_zhCN_linguapress_en_zhCN");
		// The underscore id passed to downloadDict comes back as the dotted package id PAID in
		// DictInfoActivity's "id" extra.
		Intent info = shadowOf(a).getNextStartedActivity();
		assertEquals(DictInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(PAID, info.getStringExtra("id"));
	}

	@Test
	public void historyRowBeforeTheStoreWasOpened() throws Exception {
		// a query translated online: no dictionary installed, no store list saved
		new File(DictListActivity.INFO_PATH).delete();
		DictViewActivity a = open("big", "grande", "en", "es", HistroyActivity.VALUE_FROM_HISTORY);
		// With no store list, the only Dictionary element is "History": the word in a coloured
		// paragraph, two breaks, then the stored translation.
		assertEquals("<PelroFenDict><Dictionary id=\"History\" localizedName=\"History\"  flag=\"install\"><PELROFEN_ENTRY>"
				+ "<p style=\"color:#B96526;font-size:18px;\">big</p><br /><br />grande</PELROFEN_ENTRY></Dictionary></PelroFenDict>",
				bridge(a, "XML_Loader", "loadxml"));
	}

	@Test
	public void wordNothingHoldsShowsNoTranslation() throws Exception {
		PhotoScreenTest.unzip(TranslateTypedTextTest.ZH_EN);
		// An empty translation and a word the installed Chinese-English dictionary does not hold.
		DictViewActivity a = open("斑马", "", "zh-CN", "en", -1);
		// No URL is loaded in this case; the alert takes the page's place.
		assertNull(page(a));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.no_trans_title), shadowOf(d).getTitle().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The finish runs from the button's handler, so the looper is idled before checking
		// isFinishing.
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}
}
