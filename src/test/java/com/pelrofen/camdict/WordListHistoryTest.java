/*
 * Drives HistroyActivity under Robolectric against rows put in through the content resolver before
 * every test: three in the word-list provider and two in the query-history provider. open builds
 * the activity on the query-history tab, or on the word list when it carries the is_shengci_shown
 * extra. shown idles the main looper first and then reads the word of each attached row, so
 * assertions see the list only after the adapter has drawn it. The tests check newest-first order,
 * the tab switch, the extras that a tapped or long-pressed row hands to the next screen, deleting
 * through confirmation dialogs, delete mode with its checkboxes and Back handling, and a list left
 * without a cursor.
 */
package com.pelrofen.camdict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J13: HistroyActivity's two tabs, a row opened, the long-press menu and delete mode. */
@RunWith(RobolectricTestRunner.class)
public class WordListHistoryTest {

	/** Three words added (Add) and two queries translated (TranslateTask), a minute apart. */
	@Before
	public void addWordsAndQueries() {
		// Each pair is word then translation.
		String[][] words = { { "apple", "n. 苹果" }, { "big", "adj. 大的" }, { "book", "n. 书" } };
		// The loop index becomes the last minute digit of the timestamp: apple gets minute 0 and
		// book minute 2, so book is newest and comes first in the list.
		for (int i = 0; i < words.length; i++)
			add(DcitHistroyProvider.CONTENT_URI, words[i], "2026/12/15  10:0" + i + ":00");
		// Both queries are later than every word, and cat is a minute after bag, so the history
		// tab shows cat above bag.
		add(DictQueryHistoryProvider.CONTENT_URI, new String[] { "bag", "n. 包" }, "2026/12/15  11:00:00");
		add(DictQueryHistoryProvider.CONTENT_URI, new String[] { "cat", "n. 猫" }, "2026/12/15  11:01:00");
	}

	/**
	 * Builds one row with the same five columns for either provider and inserts it through the
	 * application's ContentResolver, which reaches whichever provider owns the URI.
	 */
	private static void add(Uri uri, String[] word, String date) {
		ContentValues v = new ContentValues();
		v.put("word", word[0]);
		v.put("translate", word[1]);
		v.put("date_added", date);
		v.put("translate_from", "en");
		v.put("translate_to", "zh-CN");
		RuntimeEnvironment.getApplication().getContentResolver().insert(uri, v);
	}

	/**
	 * setup() runs create, start and resume, so the views and list exist when this returns.
	 */
	static HistroyActivity open(boolean wordList) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), HistroyActivity.class);
		if (wordList)
			i.putExtra("is_shengci_shown", true); // the new-words buttons of the photo and camera screens
		return Robolectric.buildActivity(HistroyActivity.class, i).setup().get();
	}

	/** The words the list shows, top to bottom. */
	static List<String> shown(HistroyActivity a) {
		// Without idling, the posted layout of the ListView may not have run yet, and it would
		// have no children to read.
		ShadowLooper.idleMainLooper();
		ListView list = a.getListView();
		List<String> out = new ArrayList<String>();
		// Only attached children are read, which covers all five rows these tests insert.
		for (int i = 0; i < list.getChildCount(); i++)
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.word)).getText().toString());
		return out;
	}

	private static String title(HistroyActivity a) {
		return ((TextView) a.findViewById(R.id.textView_title)).getText().toString();
	}

	@Test
	public void tabsListQueriesAndWordsAndOpenARow() {
		// History from the main screen's menu: the query history
		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		// Opens the main screen's popup menu, which the application shadow then hands back as the
		// latest popup window.
		main.findViewById(R.id.btn_menu).performClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(com.pelrofen.menu.R.id.popup_menu_listview);
		// Position 1 of the menu is the entry that starts HistroyActivity; its intent is captured
		// and built into a second activity.
		menu.performItemClick(null, 1, menu.getAdapter().getItemId(1));
		HistroyActivity a = Robolectric.buildActivity(HistroyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("History", title(a));
		assertEquals(List.of("cat", "bag"), shown(a));
		// Tapping this layout switches from the query tab to the word-list tab in the same
		// activity.
		a.findViewById(R.id.linearLayoutLeft).performClick();
		assertEquals("Word list", title(a));
		assertEquals(List.of("book", "big", "apple"), shown(a));

		HistroyActivity words = open(true);
		assertEquals(List.of("book", "big", "apple"), shown(words));
		ListView list = words.getListView();
		// Row 1 is big, the middle of book, big and apple.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Intent view = shadowOf(words).getNextStartedActivity();
		assertEquals(DictViewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals("big", view.getStringExtra("word"));
		assertEquals("adj. 大的", view.getStringExtra("translate"));
		assertEquals("en", view.getStringExtra("translate_from"));
		assertEquals("zh-CN", view.getStringExtra("translate_to"));
		// A default of -1 makes the check fail if the extra is missing; VALUE_FROM_VOCA marks a
		// row opened from the word list.
		assertEquals(HistroyActivity.VALUE_FROM_VOCA, view.getIntExtra(HistroyActivity.KEY_IS_FROM_HISTORY, -1));
	}

	/** Long-presses the row and picks the menu entry. */
	private static void longPress(HistroyActivity a, int row, String entry) {
		// performLongClick returns true only when a listener handled the press, which here opens
		// the entry menu.
		assertTrue(a.getListView().getChildAt(row).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(entry)) {
				// Idling after the click lets the chosen action run before the caller reads the
				// started intent or the list.
				shadowOf(menu).clickOnItem(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		// Reached only when no entry's text matches.
		fail(entry + " not in the menu");
	}

	@Test
	public void longPressSharesViewsAndDeletesThatRow() {
		// On the query tab row 0 is cat and row 1 is bag.
		HistroyActivity a = open(false);
		longPress(a, 1, "Share");
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the word and its translation joined by a colon.
		assertEquals("bag:n. 包", share.getStringExtra(Intent.EXTRA_TEXT));

		longPress(a, 1, "View");
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals("bag", view.getStringExtra("word"));
		// The same screen opened from the query tab marks the view with VALUE_FROM_HISTORY
		// instead.
		assertEquals(HistroyActivity.VALUE_FROM_HISTORY, view.getIntExtra(HistroyActivity.KEY_IS_FROM_HISTORY, -1));

		// Deleting row 0 (cat) asks for confirmation; after the positive button only bag remains.
		longPress(a, 0, "Delete");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(List.of("bag"), shown(a));
	}

	/**
	 * In delete mode a tap toggles the row's checkbox instead of opening the word.
	 */
	private static void tapRow(HistroyActivity a, int row) {
		ListView list = a.getListView();
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
	}

	private static void confirmDelete(HistroyActivity a) {
		View delete = a.findViewById(R.id.btn_delete);
		// The delete button is enabled only while at least one row is selected.
		assertTrue(delete.isEnabled());
		delete.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void deleteModeDeletesSelectedThenAllAndBackLeavesIt() {
		HistroyActivity a = open(true);
		View bar = a.findViewById(R.id.bottom_action_bar);
		// Entering delete mode shows the bottom action bar at once; the rows need an idle pass to
		// redraw with their checkboxes.
		a.findViewById(R.id.btn_deleteMode).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, a.getListView().getChildAt(0).findViewById(R.id.checkbox).getVisibility());
		assertFalse(a.findViewById(R.id.btn_delete).isEnabled());

		// Selects book and apple, rows 0 and 2, so big is the one left after deleting.
		tapRow(a, 0);
		tapRow(a, 2);
		assertTrue(((CheckBox) a.getListView().getChildAt(2).findViewById(R.id.checkbox)).isChecked());
		confirmDelete(a);
		assertEquals(List.of("big"), shown(a));
		// Deleting only some rows keeps the screen in delete mode.
		assertEquals(View.VISIBLE, bar.getVisibility());

		// Select all then delete empties the list; with no rows, both the action bar and the
		// delete-mode button are hidden.
		a.findViewById(R.id.btn_select_all).performClick();
		confirmDelete(a);
		assertEquals(List.of(), shown(a));
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btn_deleteMode).getVisibility());

		// Back in delete mode leaves the mode and keeps the screen
		HistroyActivity h = open(false);
		// The first Back only leaves delete mode; the second finishes the activity.
		h.findViewById(R.id.btn_deleteMode).performClick();
		back(h);
		assertEquals(View.GONE, h.findViewById(R.id.bottom_action_bar).getVisibility());
		assertFalse(h.isFinishing());
		back(h);
		assertTrue(h.isFinishing());
	}

	@Test
	public void listLetGoOfItsCursorShowsNoRows() {
		HistroyActivity a = open(true);
		// The adapter is read directly; a null cursor must leave zero rows rather than throw.
		a.adapter.changeCursor(null);
		assertEquals(List.of(), shown(a));
	}

	private static void back(HistroyActivity a) {
		// Both the down and the up event are sent, so Back is seen whichever one the activity
		// handles.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
