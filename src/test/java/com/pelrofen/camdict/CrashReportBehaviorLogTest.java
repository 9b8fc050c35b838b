/*
 * Robolectric tests of the crash handler the main screen installs and of the event log the
 * application starts. One test throws on a plain thread and checks the mail intent the handler
 * starts; the other opens the main screen, taps it, then reads the event records back out of the
 * gzip export, once right after start and once after a later event.
 */
package com.pelrofen.camdict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelrofen.log.CustomExceptionHandler;
import com.pelrofen.log.UserBehaviorLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** J27: crash report mail and the behaviour log. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportBehaviorLogTest {

	@Test
	public void crashOnMainScreenOpensMail() throws Exception {
		// The activity replaces the process-wide handler, so the old one is put back in finally to
		// keep later tests unaffected.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		try {
			MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
			assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler);
			Thread t = new Thread(new Runnable() {
				public void run() {
					throw new IllegalStateException("boom on the main screen");
				}
			});
			t.start();
			// join waits until the handler has run on that thread, so the started mail intent can
			// be read at once.
			t.join();
			Intent mail = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_SENDTO, mail.getAction());
			assertEquals("mailto:report_error@vendor.example", mail.getDataString());
			assertEquals("AD CamDictionary 2.0 error Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
			String text = mail.getStringExtra(Intent.EXTRA_TEXT);
			assertTrue(text.contains("version name is 2.0"));
			assertTrue(text.contains("java.lang.IllegalStateException: boom on the main screen"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	/** The gzip export: status block, then the 8-byte event records (id, seconds), little-endian. */
	private static List<Integer> exportedEvents(byte[] status) throws Exception {
		String path = UserBehaviorLogger.exportZip(RuntimeEnvironment.getApplication(), status);
		GZIPInputStream in = new GZIPInputStream(new FileInputStream(path));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		in.close();
		byte[] all = out.toByteArray();
		String head = "StatusBin,Length=" + status.length + "\r\n";
		assertEquals(head, new String(all, 0, head.length(), "ISO-8859-1"));
		// ISO-8859-1 maps each byte to one char, so indexes found in the text are byte offsets
		// into all.
		String text = new String(all, "ISO-8859-1");
		int start = text.indexOf("\r\n", text.indexOf("EventBin,Length=")) + 2;
		// 16 is the length of the text EventBin,Length=, so the digits run from there to the line
		// break; a length of 16, for example, means two records.
		int len = Integer.parseInt(text.substring(text.indexOf("EventBin,Length=") + 16, start - 2));
		assertTrue(text.endsWith("\r\nEventBinEnd\r\n"));
		assertEquals(0, len % 8);
		ByteBuffer b = ByteBuffer.wrap(all, start, len).order(ByteOrder.LITTLE_ENDIAN);
		List<Integer> ids = new ArrayList<Integer>();
		long now = System.currentTimeMillis() / 1000;
		while (b.remaining() > 0) {
			ids.add(b.getInt());
			// The second int of each record is a time in seconds, required to lie within ten
			// minutes of now.
			assertTrue(Math.abs(now - b.getInt()) < 600);
		}
		return ids;
	}

	@Test
	public void behaviorLogHoldsSessionAndExports() throws Exception {
		// a fresh process: the Application starts the log
		UserBehaviorLogger.cloose();
		((CamDictApplication) RuntimeEnvironment.getApplication()).onCreate();
		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		main.findViewById(R.id.dictionary).performClick();
		List<Integer> ids = exportedEvents(new byte[] {1, 2, 3});
		assertEquals(Integer.valueOf(1001), ids.get(0));
		assertTrue(ids.contains(1103));

		// events after an export go to a new file: the next export holds only them
		UserBehaviorLogger.print(UserBehaviorLogger.EVENT_HISTORY_TAB_HISTORY);
		assertEquals(List.of(5002), exportedEvents(new byte[0]));
	}
}
