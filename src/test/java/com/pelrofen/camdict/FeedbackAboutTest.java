/*
 * Checks the settings screen's feedback and about dialogs. sendFeedback opens SettingActivity,
 * taps the feedback preference, sets the dialog's log checkbox and confirms. It then polls until a
 * chooser has started, because the chooser does not start at once. The tests inspect the mail the
 * chooser wraps: a zip of the log as an attachment, a mailto with the log left out, and the about
 * dialog's address link.
 */
package com.pelrofen.camdict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelrofen.util.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** J18's feedback (log zip, mail chooser) and about dialogs. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAboutTest {

	/**
	 * A depth-first search that returns the first view of type c in pre-order, the root included,
	 * or null when there is none.
	 */
	private static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v))
			return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Sends the feedback dialog, the log box as given, and returns the mail in the chooser. */
	private static Intent sendFeedback(boolean withLog) throws Exception {
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		SettingsTest.tap(a, "KEY_FEEDBACK");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's first CheckBox is the log box, and it starts checked. A single click is
		// enough to turn it off.
		CheckBox box = find(d.getWindow().getDecorView(), CheckBox.class);
		assertTrue(box.isChecked());
		if (!withLog)
			box.performClick();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent chooser = null;
		// Up to 50 tries 100 ms apart, about five seconds, idling the main looper each time. If
		// nothing starts, chooser stays null and the next line fails.
		for (int i = 0; i < 50 && chooser == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			chooser = shadowOf(a).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The real mail intent is the one the chooser wraps as its EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void feedbackWithLogAttachesZip() throws Exception {
		AppUtil.LOGI("FeedbackAboutTest", "a line to report");
		Intent mail = sendFeedback(true);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"report_error@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("(free version)"));
		// The attachment's Uri path. The zip must sit directly in LOG_PATH.
		File zip = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(AppUtil.LOG_PATH).getCanonicalPath(), zip.getParentFile().getCanonicalPath());
		ZipFile zf = new ZipFile(zip);
		// Only the first entry is read. Its name starts with "CS_", and it holds the logged line
		// and the version line.
		ZipEntry e = zf.entries().nextElement();
		assertTrue(e.getName().startsWith("CS_"));
		InputStream in = zf.getInputStream(e);
		String log = new String(in.readAllBytes(), "UTF-8");
		zf.close();
		assertTrue(log.contains("a line to report"));
		assertTrue(log.contains("Version name is 2.0"));

		// the log goes on after the zip was made, and a new zip replaces the old one
		AppUtil.LOGI("FeedbackAboutTest", "after the zip");
		assertTrue(new String(java.nio.file.Files.readAllBytes(new File(com.pelrofen.log4a.Log4A.getLogFile()).toPath()), "UTF-8")
				.contains("after the zip"));
		Thread.sleep(5);
		// A second send with the log makes a new zip, and the first one is gone afterwards.
		sendFeedback(true);
		assertFalse(zip.exists());
	}

	@Test
	public void feedbackWithoutLogHasNoAttachment() throws Exception {
		Intent mail = sendFeedback(false);
		// Without the log the mail is a SENDTO to a mailto address with no stream. The version
		// line goes into the body text instead.
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:report_error@vendor.example", mail.getDataString());
		assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Version name is 2.0"));
	}

	@Test
	public void aboutShowsVersionAndMail() {
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		SettingsTest.tap(a, "KEY_ABOUT");
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// The about message names version 2.0.
		assertTrue(((TextView) d.findViewById(R.id.message)).getText().toString().contains("version 2.0"));
		TextView mail = (TextView) d.findViewById(R.id.supportemail);
		// A click on the shown address starts the chooser at once, so no polling is needed here.
		mail.performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent send = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, send.getAction());
		// the address shown is the one mailed
		assertEquals("mailto:" + mail.getText(), send.getDataString());
	}
}
