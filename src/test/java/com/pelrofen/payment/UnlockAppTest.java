/*
 * Follows the unlock flow from the main screen through licence query, unlock choices, purchase
 * pages and activation, where every check is refused and the app stays in its trial. awaitStarted
 * and awaitToast sleep and idle the main looper, because queries and activations answer from
 * background threads that post back to it. Each screen is built from the intent the screen before
 * it started, in the order the flow uses them. Results of the purchase page are fed back through
 * receiveResult, and the test checks what UnlockAppActivity shows for each.
 */
package com.pelrofen.payment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrofen.camdict.CamDictApplication;
import com.pelrofen.camdict.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J19: unlocking the full app; the licence server refuses and BCREngine.verifySN refuses. */
@RunWith(RobolectricTestRunner.class)
public class UnlockAppTest {

	/** Runs the main looper until the activity has started another one (the query threads). */
	public static Intent awaitStarted(Activity a) throws InterruptedException {
		// Up to 200 rounds of 50 ms, about ten seconds; idling first delivers posted results
		// before the check.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(a).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		fail("nothing started by " + a);
		return null;
	}

	static void awaitToast() throws InterruptedException {
		// Ends quietly after about ten seconds; the caller's assertion on the toast text then
		// fails instead.
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	private static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	@Test
	public void unlockIsRefusedAndTheTrialStays() throws Exception {
		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		// In the trial, the setting button starts the licence query.
		main.findViewById(com.pelrofen.camdict.R.id.setting).performClick();
		Intent query = shadowOf(main).getNextStartedActivity();
		assertEquals(QueryLicenseActivity.class.getName(), query.getComponent().getClassName());

		// the licence query is refused: on to the unlock screen
		QueryLicenseActivity q = start(QueryLicenseActivity.class, query);
		// A refused query starts the unlock screen, and the query screen finishes.
		Intent unlock = awaitStarted(q);
		assertEquals(UnlockAppActivity.class.getName(), unlock.getComponent().getClassName());
		assertTrue(q.isFinishing());

		// no Play store here: the market route is hidden; "paid" queries, is refused, and leads to ActivateActivity
		UnlockAppActivity u = start(UnlockAppActivity.class, unlock);
		// With no store app, the market purchase button is hidden.
		assertEquals(View.GONE, u.findViewById(R.id.buy_license_market_btn).getVisibility());
		u.findViewById(R.id.button_paied).performClick();
		Intent act = awaitStarted(u);
		assertEquals(ActivateActivity.class.getName(), act.getComponent().getClassName());

		// a typed code is refused with the code's failure dialog; its report button mails the device id
		ActivateActivity a = start(ActivateActivity.class, act);
		a.findViewById(R.id.btn_manual).performClick();
		// The manual button opens a dialog for typing the code.
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) input.findViewById(R.id.ac_input)).setText("ABCDE-12345-FGHIJ");
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		// Proves a new dialog replaced the input dialog rather than the same one still showing.
		assertNotSame(input, failed);
		assertEquals(a.getString(R.string.error_ac_code),
				((TextView) failed.findViewById(android.R.id.message)).getText().toString());
		assertFalse(a.isFinishing());
		// The failure dialog's negative button reports by mail, with the device id in the text.
		failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(Util.getDeviceID()));

		// still the trial: unlock button and ads on the main screen
		assertFalse(CamDictApplication.isFullVersion());
		MainMenuActivity again = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(com.pelrofen.camdict.R.id.setting).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(com.pelrofen.camdict.R.id.adGoogleView).getVisibility());
	}

	@Test
	public void pcRouteActivateAndOnlineRefused() throws Exception {
		Activity chooser = Robolectric.buildActivity(Activity.class).setup().get();
		Util.ChooseMarket(chooser, chooser.getString(com.pelrofen.camdict.R.string.key_app_id), "CamDictionary", CamDictApplication.targetUrl,
				((CamDictApplication) org.robolectric.RuntimeEnvironment.getApplication()).mVerify);
		// ChooseMarket ends up starting the licence query, as in the main-screen path.
		assertEquals(QueryLicenseActivity.class.getName(), awaitStarted(chooser).getComponent().getClassName());
		UnlockAppActivity u = start(UnlockAppActivity.class, new Intent());
		// The PC route shows the steps panel and hides the paid button; step 3 shows the device id
		// in the form Util.format gives it.
		u.findViewById(R.id.buy_license_pc_btn).performClick();
		assertEquals(View.VISIBLE, u.findViewById(R.id.LinearLayout02).getVisibility());
		assertEquals(View.GONE, u.findViewById(R.id.button_paied).getVisibility());
		assertTrue(((TextView) u.findViewById(R.id.step3)).getText().toString()
				.contains(Util.format(Util.getDeviceID())));
		u.findViewById(R.id.activate_btn).performClick();
		Intent act = awaitStarted(u);
		assertEquals(ActivateActivity.class.getName(), act.getComponent().getClassName());

		// online activation: the licence server refuses, the screen stays with the code's error
		ActivateActivity a = start(ActivateActivity.class, act);
		a.findViewById(R.id.btn_onlin).performClick();
		// Online activation reports its refusal as a toast, not a dialog.
		awaitToast();
		assertEquals(a.getString(R.string.error_ac_code), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// A refused code never sets RESULT_OK, so the caller is not told of success.
		assertNotEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		// Back leaves the steps for the buttons again
		u.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, u.findViewById(R.id.LinearLayout02).getVisibility());
		assertEquals(View.VISIBLE, u.findViewById(R.id.button_paied).getVisibility());
	}

	@Test
	public void phoneRouteCancelledOrUnpaid() throws Exception {
		Activity chooser = Robolectric.buildActivity(Activity.class).setup().get();
		Util.ChooseMarket(chooser, chooser.getString(com.pelrofen.camdict.R.string.key_app_id), "CamDictionary", CamDictApplication.targetUrl,
				((CamDictApplication) org.robolectric.RuntimeEnvironment.getApplication()).mVerify);
		assertEquals(QueryLicenseActivity.class.getName(), awaitStarted(chooser).getComponent().getClassName());
		UnlockAppActivity u = start(UnlockAppActivity.class, new Intent());
		// The phone route starts PaymentActivity with a URL that names the product and the device
		// id as user id.
		u.findViewById(R.id.buy_license_phone_btn).performClick();
		Intent pay = shadowOf(u).getNextStartedActivity();
		assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
		assertTrue(pay.getStringExtra(UnlockAppActivity.EXTRA_URL)
				.contains("product_id=CamDictionary&user_id=" + Util.getDeviceID()));

		// Back on the purchase page before it ends: cancelled, the unlock screen shows nothing
		PaymentActivity p = start(PaymentActivity.class, pay);
		// Back before the page ends finishes with result code 0, which UnlockAppActivity treats as
		// a cancel and answers with no dialog.
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(p.isFinishing());
		assertEquals(0, shadowOf(p).getResultCode());
		shadowOf(u).receiveResult(pay, shadowOf(p).getResultCode(), null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// the page handed back a code that does not verify: the failure dialog
		shadowOf(u).receiveResult(pay, UnlockAppActivity.TRAN_END, null);
		ShadowLooper.idleMainLooper();
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(u.getString(R.string.verify_failure_message),
				((TextView) failed.findViewById(android.R.id.message)).getText().toString());
		assertFalse(CamDictApplication.isFullVersion());
	}
}
