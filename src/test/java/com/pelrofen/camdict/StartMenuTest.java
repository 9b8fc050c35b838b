/*
 * Checks the start and the main screen's menus under Robolectric. The splash test polls the looper
 * until SplashActivity records a started activity, then builds the main screen from that intent.
 * The menu test drives one MainMenuActivity through three things: the help overlay, the menu
 * button and the hardware menu key. shownMenu is the step both menu paths share: it takes the list
 * from the latest popup the application showed, and each item click is then checked through the
 * next started activity.
 */
package com.pelrofen.camdict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** J1 (start: splash, then the main screen) and J7 (popup menu, help overlay). */
@RunWith(RobolectricTestRunner.class)
public class StartMenuTest {

	@Test
	public void splashLeadsToMainScreen() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		Intent next = null;
		// Up to 40 rounds of 100 ms, about 4 s; next stays null if the splash has started nothing
		// by then.
		for (int i = 0; i < 40 && next == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
		Activity main = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.tansText).getVisibility());
		String to = ((TextView) main.findViewById(R.id.chooseToLang)).getText().toString();
		// The target-language label must be one of the entries of languageLabels, whichever one
		// the screen picked.
		assertTrue(java.util.Arrays.asList(main.getResources().getStringArray(R.array.languageLabels)).contains(to));
	}

	private static ListView shownMenu() {
		// Looks at the latest popup window of the whole application and requires it to be showing,
		// so a popup dismissed earlier cannot pass.
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(w != null && w.isShowing());
		// The list id comes from the com.pelrofen.menu package's R, not the app's.
		return (ListView) w.getContentView().findViewById(com.pelrofen.menu.R.id.popup_menu_listview);
	}

	@Test
	public void menuListsItsScreensAndHelpOpens() {
		ActivityController<MainMenuActivity> c = Robolectric.buildActivity(MainMenuActivity.class).setup();
		MainMenuActivity main = c.get();
		// first run: the help overlay shows; a tap dismisses it for good
		View help = main.findViewById(R.id.help_linearLayout);
		assertEquals(View.VISIBLE, help.getVisibility());
		help.performClick();
		assertEquals(View.GONE, help.getVisibility());
		// A pause and resume must not bring the overlay back; this shows the dismissal is kept
		// beyond the click.
		c.pause().resume();
		assertEquals(View.GONE, help.getVisibility());

		main.findViewById(R.id.btn_menu).performClick();
		ListView list = shownMenu();
		String[] titles = new String[list.getAdapter().getCount()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
		assertArrayEquals(new String[] {"Dictionary", "History", "Pick photo", "Settings", "Help"}, titles);
		// Position 4 is Help in the order asserted above; the id is taken from the adapter so the
		// click carries a real item id.
		list.performItemClick(null, 4, list.getAdapter().getItemId(4));
		assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The hardware menu key opens the same popup; position 3 is Settings.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		list = shownMenu();
		list.performItemClick(null, 3, list.getAdapter().getItemId(3));
		assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
