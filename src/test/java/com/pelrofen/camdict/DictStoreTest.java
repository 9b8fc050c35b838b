package com.pelrofen.camdict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrofen.localTranslate.DictUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** J15: the dictionary store lists the products from the store's list, grouped by supplier, with status. */
@RunWith(RobolectricTestRunner.class)
public class DictStoreTest {
	private StandInServer server;

	@Before
	public void fresh() throws Exception {
		// Removes installed dictionaries and the cached list, so every product starts as not
		// installed and the list is loaded again.
		DictUtil.deleteFile(new File(DictUtil.DIR_DICT));
		DictListActivity.mInfoList = null;
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	static boolean waitFor(Callable<Boolean> c) throws Exception {
		// Polls up to 100 times, 50 ms apart, running main-thread work between checks; the last
		// check is returned for the caller to assert.
		for (int i = 0; i < 100 && !c.call(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return c.call();
	}

	/** Opens the store (with the given extras) and waits until it shows its list or gives up. */
	static DictListActivity openStore(Intent intent) throws Exception {
		DictListActivity a = Robolectric.buildActivity(DictListActivity.class, intent).setup().get();
		LinearLayout groups = (LinearLayout) a.findViewById(R.id.dictListLayout);
		// Either the groups appear or the screen finishes itself, as it does when no list or no
		// fitting product exists.
		assertTrue(waitFor(() -> groups.getChildCount() > 0 || a.isFinishing()));
		return a;
	}

	/** The store as shown: "supplier" then "name [status icon]" for each of its rows. */
	static List<String> shown(DictListActivity a) {
		List<String> out = new ArrayList<String>();
		LinearLayout groups = (LinearLayout) a.findViewById(R.id.dictListLayout);
		for (int i = 0; i < groups.getChildCount(); i++) {
			if (groups.getChildAt(i) instanceof TextView) {
				out.add(((TextView) groups.getChildAt(i)).getText().toString());
				continue;
			}
			ListView list = (ListView) groups.getChildAt(i);
			for (int j = 0; j < list.getAdapter().getCount(); j++) {
				ViewGroup row = (ViewGroup) list.getAdapter().getView(j, null, list);
				// The icon is named by the resource it was created from, such as dic_buy_new_icon.
				int icon = shadowOf(((ImageView) row.getChildAt(0)).getDrawable()).getCreatedFromResId();
				out.add(((TextView) row.getChildAt(1)).getText() + " ["
						+ RuntimeEnvironment.getApplication().getResources().getResourceEntryName(icon) + "]");
			}
		}
		return out;
	}

	@Test
	public void listsProductsGroupedBySupplier() throws Exception {
		server = StandInServer.start(new File("stubs/server/files"));
		DictListActivity a = openStore(new Intent());
		assertEquals(List.of("Free dictionaries",
				"Basic English-Chinese Dictionary [dic_buy_new_icon]",
				"Basic Chinese-English Dictionary [dic_buy_dic_icon]",
				"Basic English-Spanish Dictionary [dic_buy_new_icon]",
				"Travel English-Spanish Phrasebook [dic_buy_dic_icon]",
				"Lingua Press",
				"Lingua Press English-Chinese Dictionary [dic_buy_sale_icon]"), shown(a));
		// every row of every group shows whole
		LinearLayout groups = (LinearLayout) a.findViewById(R.id.dictListLayout);
		TranslateTypedTextTest.assertShownWhole(a, groups);
		for (int i = 0; i < groups.getChildCount(); i++)
			if (groups.getChildAt(i) instanceof ListView) {
				ListView list = (ListView) groups.getChildAt(i);
				// Every row has a child view and the last one ends within the list's height, so no
				// row is cut off or scrolled away.
				assertTrue(list.getChildCount() == list.getCount()
						&& list.getChildAt(list.getCount() - 1).getBottom() <= list.getHeight());
			}
		// the list is kept in CamDict/public/config: the store opened again with no newer list shows it
		a.onBackPressed();
		assertTrue(new File(DictListActivity.INFO_PATH).isFile());
		// Reopened after the back press, the store shows the same seven entries from the kept
		// list.
		assertEquals(7, shown(openStore(new Intent())).size());
	}

	@Test
	public void aPairListsThatPairOnly() throws Exception {
		server = StandInServer.start(new File("stubs/server/files"));
		DictListActivity a = openStore(new Intent().putExtra("from", "en").putExtra("to", "zh-CN"));
		assertEquals(List.of("Free dictionaries", "Basic English-Chinese Dictionary [dic_buy_new_icon]",
				"Lingua Press", "Lingua Press English-Chinese Dictionary [dic_buy_sale_icon]"), shown(a));
		// no source language: every product into the target
		a = openStore(new Intent().putExtra("to", "en"));
		assertEquals(List.of("Free dictionaries", "Basic Chinese-English Dictionary [dic_buy_dic_icon]"), shown(a));
		// a pair nobody sells
		a = openStore(new Intent().putExtra("from", "fr").putExtra("to", "de"));
		// openStore returns early for a finishing screen, which shows the toast for no fitting
		// dictionary.
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.a_global_hint_no_dict_fits), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noListWhenTheServerIsDown() throws Exception {
		// No server was started in this test, so the list cannot be fetched and the screen closes
		// with a toast.
		DictListActivity a = openStore(new Intent());
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.a_dictlist_msg_no_available_list), ShadowToast.getTextOfLatestToast());
	}
}
