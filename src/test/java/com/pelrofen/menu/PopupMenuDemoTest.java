/*
 * Tests the popup menu demo activity. Each of the four corner buttons opens a popup window whose
 * list has 13 entries. Clicking an entry closes the popup and toasts which menu it came from
 * together with a 1-based position. The menu key opens the primary menu and closes it on the next
 * press. latest reads the newest popup window from the application shadow, so each check looks at
 * the window the last action opened.
 */
package com.pelrofen.menu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J24: the popup menu demo, menu.MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PopupMenuDemoTest {

	private static PopupWindow latest() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void eachButtonOpensTheMenu() {
		Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each popup is dismissed before the next button, so latest() always returns the one just
		// opened.
		for (int id : new int[] { R.id.left_top, R.id.right_top, R.id.right_bottom, R.id.left_bottom }) {
			a.findViewById(id).performClick();
			PopupWindow p = latest();
			assertTrue(p.isShowing());
			assertEquals(13, ((ListView) p.getContentView().findViewById(R.id.popup_menu_listview)).getCount());
			p.dismiss();
		}
	}

	@Test
	public void itemClickNamesItsMenuAndMenuKeyToggles() {
		Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.findViewById(R.id.right_top).performClick();
		ListView list = (ListView) latest().getContentView().findViewById(R.id.popup_menu_listview);
		// Position 2 is the third entry, so the toast names entry 3 of the secondary menu; the
		// click also closes the popup.
		list.performItemClick(null, 2, list.getItemIdAtPosition(2));
		assertFalse(latest().isShowing());
		assertEquals("次要菜单: 3", ShadowToast.getTextOfLatestToast());

		a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		PopupWindow primary = latest();
		assertTrue(primary.isShowing());
		// A second menu key press closes the same window rather than opening a new one.
		a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertFalse(primary.isShowing());
	}
}
