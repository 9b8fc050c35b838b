/*
 * Exercises the main screen's translation paths with real dictionary packages and, where needed,
 * the StandInServer. setUp wipes DictUtil.DIR_DICT and drops LanguageSetting's cached pair, so
 * each test begins without dictionaries and with the pair read from the preferences. Each test
 * then calls choose to write the pair, the USER_CUSTOMED list and the online or local choice, and
 * start builds a fresh MainMenuActivity. translate types the text, presses the button and waits
 * until mTranslateTask stops. The tests then check the result view, the history provider, started
 * intents, toasts and the pinyin WebView's HTML.
 */
package com.pelrofen.camdict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrofen.localTranslate.DictUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** J2 (translate typed text), J3 (language pair), J4 (pinyin) and J6 (add, share, more) on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TranslateTypedTextTest {
	/**
	 * Dictionary package names passed to PhotoScreenTest.unzip: the tests use EN_ZH for English to
	 * Chinese Simplified and ZH_EN for the reverse.
	 */
	static final String EN_ZH = "com.pelrofen.camdict.en.zhCN.pelrofen.en.zhCN";
	static final String ZH_EN = "com.pelrofen.camdict.en.zhCN.pelrofen.zhCN.en";

	@Before
	public void setUp() {
		// Removing the whole dictionary directory means only the packages a test unzips itself are
		// installed.
		DictUtil.deleteFile(new File(DictUtil.DIR_DICT));
		// a new process: the pair is read again from the preferences
		LanguageSetting.mLanguages = null;
		// Marking the help as already shown keeps the first-run overlay hidden on every screen
		// these tests build.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("isMainHelpShown", true).commit();
	}

	/** The pair chosen before (LanguageSetting.saveState) and the online/local choice of the settings. */
	static void choose(String from, String to, String dictFrom) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("FROM", from)
				.putString("TO", to).putString("USER_CUSTOMED", "2,1,1,0,1,0,0,0,0,0,0,0,").putString("dictFrom", dictFrom).commit();
		CamDictApplication.updateNetState(RuntimeEnvironment.getApplication());
	}

	static MainMenuActivity start() {
		return Robolectric.buildActivity(MainMenuActivity.class).setup().get();
	}

	/** Types the text, presses translate and returns what the result shows. */
	static String translate(MainMenuActivity main, String text) throws Exception {
		((EditText) main.findViewById(R.id.tansText)).setText(text);
		// The click starts mTranslateTask; the result view is looked up before the wait so the
		// text can be read once the task stops.
		main.findViewById(R.id.translate).performClick();
		TextView out = (TextView) main.findViewById(R.id.resultText);
		// waitFor polls until the task is no longer running; if it never stops, the assertion
		// fails instead of reading a stale result.
		assertTrue(DictStoreTest.waitFor(() -> !main.mTranslateTask.isRunning()));
		return out.getText().toString();
	}

	static int rows(android.net.Uri uri) {
		// Queries every row of the given provider with no selection, then closes the cursor after
		// taking the count.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void localDictionaryTranslatesTypedWords() throws Exception {
		PhotoScreenTest.unzip(EN_ZH);
		choose("en", "zh-CN", "local");
		MainMenuActivity main = start();
		assertEquals("n. 苹果", translate(main, "apple"));
		// The capitalised word with a trailing space still finds the bag entry, and history keeps
		// the text exactly as typed.
		assertEquals("n. 包；袋子", translate(main, "Bag "));
		// A word missing from the package shows the no-translation hint, and Add stays disabled
		// because there is nothing to store.
		assertEquals(main.getString(R.string.a_global_hint_no_translation), translate(main, "zebra"));
		assertFalse(main.findViewById(R.id.add).isEnabled());
		// each query with a result is in History's second tab
		Cursor c = main.getContentResolver().query(DictQueryHistoryProvider.CONTENT_URI, null, null, null, "_id");
		// Three queries give two rows: zebra, which had no result, was not recorded. Sorting by
		// _id makes the last row the newest.
		assertEquals(2, c.getCount());
		c.moveToLast();
		assertEquals("Bag ", c.getString(c.getColumnIndex("word")));
		assertEquals("n. 包；袋子", c.getString(c.getColumnIndex("translate")));
		assertEquals("en", c.getString(c.getColumnIndex("translate_from")));
		assertEquals("zh-CN", c.getString(c.getColumnIndex("translate_to")));
		c.close();
		// an empty box has no translate button and translates nothing
		((EditText) main.findViewById(R.id.tansText)).setText("");
		// An empty box hides the translate button; the click below is made directly on the hidden
		// view and must still start no task and add no history row.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.translate).getVisibility());
		main.findViewById(R.id.translate).performClick();
		assertFalse(main.mTranslateTask.isRunning());
		assertEquals(2, rows(DictQueryHistoryProvider.CONTENT_URI));
	}

	@Test
	public void onlineTranslatesSentenceWithTheTranslator() throws Exception {
		StandInServer server = StandInServer.start(new File("stubs/server/files"));
		try {
			// Spanish is only reached online here, so the sentence is translated by the server.
			choose("en", "es", "online");
			assertEquals("Tengo un coche grande", translate(start(), "I have a big car"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void onlineFailingFallsBackToLocal() throws Exception {
		// online chosen, the translator not reachable
		PhotoScreenTest.unzip(EN_ZH);
		// Online is chosen but this test starts no server, so the online request fails and the
		// unzipped local package answers.
		choose("en", "zh-CN", "online");
		assertEquals("adj. 大的", translate(start(), "big"));
	}

	@Test
	public void pairChosenInPopupRetranslatesAndIsKeptAfterRestart() throws Exception {
		PhotoScreenTest.unzip(ZH_EN);
		choose("en", "zh-CN", "local");
		ActivityController<MainMenuActivity> c = Robolectric.buildActivity(MainMenuActivity.class).setup();
		MainMenuActivity main = c.get();
		// With English to Chinese Simplified as the pair, the Chinese character has no entry, so
		// the no-translation hint shows first.
		assertEquals(main.getString(R.string.a_global_hint_no_translation), translate(main, "大"));

		main.findViewById(R.id.chooseFromLang).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		pick((ListView) popup.findViewById(R.id.list1), "Chinese Simplified");
		pick((ListView) popup.findViewById(R.id.list2), "English");
		// Done applies the new pair, updates the source label and translates the box's text again;
		// the wait lets that second task finish.
		popup.findViewById(R.id.btn_done).performClick();
		assertEquals("Chinese Simplified", ((TextView) main.findViewById(R.id.chooseFromLang)).getText().toString());
		assertTrue(DictStoreTest.waitFor(() -> !main.mTranslateTask.isRunning()));
		assertEquals("big; large", ((TextView) main.findViewById(R.id.resultText)).getText().toString());

		// A full teardown plus a cleared cache makes the next screen read the pair from the
		// preferences, as a new process would; both labels show the pair was saved.
		c.pause().stop().destroy();
		LanguageSetting.mLanguages = null;
		MainMenuActivity again = start();
		assertEquals("Chinese Simplified", ((TextView) again.findViewById(R.id.chooseFromLang)).getText().toString());
		assertEquals("English", ((TextView) again.findViewById(R.id.chooseToLang)).getText().toString());
	}

	private static void pick(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().equals(label)) {
				// The position and the id are both i; if no row's label matches, the test fails
				// with the missing label.
				list.performItemClick(null, i, i);
				return;
			}
		fail(label + " not in the list");
	}

	@Test
	public void detectedChineseSourceShowsPinyin() throws Exception {
		// no source chosen: the dictionary that has the word tells it
		PhotoScreenTest.unzip(ZH_EN);
		// An empty FROM means no source language was chosen, so getRealFrom reports the language
		// of the package that had the word, here zh-CN, and transType shows its label.
		choose("", "en", "local");
		MainMenuActivity main = start();
		assertEquals("computer", translate(main, "电脑"));
		assertEquals("zh-CN", main.mTranslateTask.getRealFrom());
		assertEquals("Chinese Simplified", ((TextView) main.findViewById(R.id.transType)).getText().toString());
		View toggle = main.findViewById(R.id.pinyin_ups);
		assertEquals(View.VISIBLE, toggle.getVisibility());
		toggle.performClick();
		// The toggle hides the text field and shows the pinyin table, whose WebView is the last
		// child of LinearLayout_ups.
		assertEquals(View.GONE, main.findViewById(R.id.LinearLayout_edit).getVisibility());
		ViewGroup ups = (ViewGroup) main.findViewById(R.id.LinearLayout_ups);
		WebView web = (WebView) ups.getChildAt(ups.getChildCount() - 1);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// (?s) lets each .* cross line breaks; the pattern requires both syllables, each in its
		// own element, followed by the two characters in order.
		assertTrue(html, html.matches("(?s).*>diàn<.*>n.o<.*>电<.*>脑<.*"));
		// only the text field gives way to the pinyin table (Robolectric's WebView is measured but gets no frame)
		for (View v : new View[] { toggle, main.findViewById(R.id.speech), main.findViewById(R.id.translate) })
			assertShownWhole(main, v);
		// The WebView is checked only for being shown with a measured size, because under
		// Robolectric it gets no position to test.
		assertTrue(web.isShown() && web.getMeasuredWidth() > 0 && web.getMeasuredHeight() > 0);
		toggle.performClick();
		// A second click restores the text field, which must again fit whole on the 480x800
		// screen.
		assertShownWhole(main, main.findViewById(R.id.tansText));
		// each character keeps its pinyin, also when it is the one that fills a row
		for (String text = "大"; text.length() <= 12; text += "大") {
			((EditText) main.findViewById(R.id.tansText)).setText(text);
			toggle.performClick();
			html = shadowOf(web).getLastLoadDataWithBaseURL().data;
			// split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
			// counts the matches of >大<; for example, 大大大 gives 4 pieces and a count of 3. The
			// text is the failure message.
			assertEquals(text, text.length(), html.split(">大<", -1).length - 1);
			toggle.performClick();
		}
	}

	@Test
	public void languagesOfEqualFrequencyKeepTheirOrderAndNewOnesAreListed() {
		// saved before two languages more were offered: the others have no frequency yet
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("FROM", "en")
				.putString("TO", "es").putString("USER_CUSTOMED", "5,0,0,0,0,0,0,0,0,0,").commit();
		MainMenuActivity main = start();
		main.findViewById(R.id.chooseFromLang).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		String[] labels = main.getResources().getStringArray(R.array.languageLabels);
		ListView from = (ListView) popup.findViewById(R.id.list1);
		ListView to = (ListView) popup.findViewById(R.id.list2);
		// The from list must keep languageLabels order exactly. The to list lacks the first label,
		// so its item i-1 must equal labels[i].
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], from.getAdapter().getItem(i).toString());
			if (i > 0)
				assertEquals(labels[i], to.getAdapter().getItem(i - 1).toString());
		}
	}

	@Test
	public void addShareAndMore() throws Exception {
		PhotoScreenTest.unzip(EN_ZH);
		choose("en", "zh-CN", "local");
		MainMenuActivity main = start();
		translate(main, "apple");
		click(main, R.id.add);
		// A second Add of the same word is refused: one row stays in the provider and the add_fail
		// toast shows.
		click(main, R.id.add);
		assertEquals(1, rows(MainMenuActivity.CONTENT_URI));
		assertEquals(main.getString(R.string.add_fail), ShadowToast.getTextOfLatestToast());

		click(main, R.id.share);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Share opens a chooser that wraps the real intent; its text is the word, a colon and the
		// translation.
		assertEquals("apple: n. 苹果", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		click(main, R.id.more);
		Intent more = shadowOf(main).getNextStartedActivity();
		assertEquals(DictViewActivity.class.getName(), more.getComponent().getClassName());
		// More opens DictViewActivity with the word and both languages of the pair as extras.
		assertEquals("apple", more.getStringExtra("word"));
		assertEquals("en", more.getStringExtra("translate_from"));
		assertEquals("zh-CN", more.getStringExtra("translate_to"));
	}

	@Test
	public void noDictionaryInstalledGoesOnlineAndMoreOffersTheStore() throws Exception {
		StandInServer server = StandInServer.start(new File("stubs/server/files"));
		try {
			// Local is chosen, but setUp removed every package, so the translation comes from the
			// server.
			choose("en", "es", "local");
			MainMenuActivity main = start();
			assertEquals("Libro", translate(main, "book"));
			click(main, R.id.more);
			// Without an installed package, More shows a dialog; its positive button leads to the
			// dictionary store.
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The looper is idled so work the button posted runs before the started activity is
			// read.
			ShadowLooper.idleMainLooper();
			Intent store = shadowOf(main).getNextStartedActivity();
			assertEquals(DictListActivity.class.getName(), store.getComponent().getClassName());
			// The store is opened for the current pair, passed as from and to.
			assertEquals("en", store.getStringExtra("from"));
			assertEquals("es", store.getStringExtra("to"));
		} finally {
			server.stop();
		}
	}

	/** Lays the screen out at 480x800, as the start shows it, and checks that the view shows whole on it. */
	static void assertShownWhole(Activity a, View v) {
		// The screen is laid out first, so the location and size read below come from a real
		// 480x800 layout.
		View root = StartApp.layOut(a);
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// The view must be shown, non-empty and lie wholly inside the root; the message gives its
		// position and size when it does not.
		assertTrue(v + " at " + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight(), v.isShown() && v.getWidth() > 0
				&& v.getHeight() > 0 && at[0] >= 0 && at[1] >= 0 && at[0] + v.getWidth() <= root.getWidth()
				&& at[1] + v.getHeight() <= root.getHeight());
	}

	/** A press on a button, which a user can make only while it is enabled. */
	static void click(MainMenuActivity main, int id) {
		View v = main.findViewById(id);
		// Asserting enabled first keeps the tests from pressing a button a user could not press.
		assertTrue(v.isEnabled());
		v.performClick();
	}
}
