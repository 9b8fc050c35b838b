/*
 * Exercises DcitHistroyProvider through the ContentResolver. insert returns a URI for the single
 * row, which query and delete then address, and a query on the table URI counts what remains. The
 * provider fills date_added itself, because the values here never set it. A path the provider does
 * not match makes query throw IllegalArgumentException.
 */
package com.pelrofen.camdict;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The word list provider as the Add buttons and HistroyActivity use it. */
@RunWith(RobolectricTestRunner.class)
public class WordListProviderTest {

	/**
	 * Leaves out the date column on purpose, so that the provider's own timestamp is what gets
	 * checked.
	 */
	private static ContentValues word(String w, String t) {
		ContentValues v = new ContentValues();
		v.put(DcitHistroyProvider.KEY_WORD, w);
		v.put(DcitHistroyProvider.KEY_TRANSLATE, t);
		v.put(DcitHistroyProvider.KEY_TRANSLATEFROM, "en");
		v.put(DcitHistroyProvider.KEY_TRANSLATETO, "zh-CN");
		return v;
	}

	@Test
	public void insertQueryDelete() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Uri apple = cr.insert(DcitHistroyProvider.CONTENT_URI, word("apple", "苹果"));
		cr.insert(DcitHistroyProvider.CONTENT_URI, word("book", "书"));
		Cursor c = cr.query(apple, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("苹果", c.getString(c.getColumnIndex(DcitHistroyProvider.KEY_TRANSLATE)));
		// Four-digit year, slashes, two-digit month and day, then two spaces before the time.
		assertTrue(c.getString(c.getColumnIndex(DcitHistroyProvider.KEY_DATEADDED)).matches("\\d{4}/\\d\\d/\\d\\d  .*"));
		c.close();
		// Deleting by row URI removes exactly that row, so the table afterwards holds only book.
		assertEquals(1, cr.delete(apple, null, null));
		c = cr.query(DcitHistroyProvider.CONTENT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownUriIsRefused() {
		RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.parse("content://com.pelrofen.camdict.DcitHistroyProvider/other"), null, null, null, null);
	}
}
