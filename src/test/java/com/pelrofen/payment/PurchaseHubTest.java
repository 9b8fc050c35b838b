/*
 * Tests the purchase hub screens, each built from its own intent, with no payment completed and
 * every licence check refused. Before each test, Util.ChooseMarket is run from a plain activity,
 * as the unlock paths do, and the activity it starts is thrown away. methods finds the list of
 * payment methods in a pane, and pick clicks the row whose item id equals a drawable id and
 * returns whatever activity that starts. On phone layouts the choice starts a new screen; on large
 * layouts it replaces the right pane and pick returns null. awaitDialog polls the looper for the
 * next result dialog, because payment and activation answer from background work.
 */
package com.pelrofen.payment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrofen.camdict.CamDictApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J21: the purchase hub, each screen started by its intent; unpaid and refused. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHubTest {

	@Before
	public void chooseProduct() {
		// what the app's unlock paths do before the hub's screens
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// Passes the app key, the product name, the target URL and the application's mVerify.
		Util.ChooseMarket(caller, caller.getString(com.pelrofen.camdict.R.string.key_app_id), "CamDictionary", CamDictApplication.targetUrl,
				((CamDictApplication) RuntimeEnvironment.getApplication()).mVerify);
		// Clears the intent ChooseMarket started, so it cannot be mistaken for one started by the
		// hub.
		shadowOf(caller).getNextStartedActivity();
	}

	private static ListView methods(PayMainActivity m, int pane) {
		return (ListView) m.getSupportFragmentManager().findFragmentById(pane).getView()
				.findViewById(android.R.id.list);
	}

	private static Intent pick(PayMainActivity m, ListView list, int icon) {
		for (int i = 0; i < list.getCount(); i++) {
			// The adapter uses each method's icon drawable id as the item id, so a row is found by
			// its icon.
			if (list.getItemIdAtPosition(i) == icon) {
				// A null view is allowed; only the position and id are passed on.
				list.performItemClick(null, i, icon);
				ShadowLooper.idleMainLooper();
				return shadowOf(m).getNextStartedActivity();
			}
		}
		// fail throws, so the return below is never reached.
		fail("no method " + icon);
		return null;
	}

	private static String pageUrl(FragmentActivity a, int pane) {
		View v = a.getSupportFragmentManager().findFragmentById(pane).getView();
		// Follows the first child at each level; a non-group view met before a WebView would throw
		// ClassCastException.
		while (!(v instanceof WebView)) {
			v = ((ViewGroup) v).getChildAt(0);
		}
		return shadowOf((WebView) v).getLastLoadedUrl();
	}

	private static AlertDialog awaitDialog(AlertDialog previous) throws InterruptedException {
		// Up to 200 rounds of 50 ms, about ten seconds, idling before each check so posted dialogs
		// can be shown.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Needs a showing dialog other than the one passed in, and skips progress dialogs, so
			// the loop waits past any busy indicator for the answer.
			if (d != null && d != previous && d.isShowing() && !(d instanceof android.app.ProgressDialog)) {
				return d;
			}
			Thread.sleep(50);
		}
		fail("no dialog");
		return null;
	}

	private static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void phoneListsMethodsAndEachOpensItsScreen() {
		PayMainActivity m = Robolectric.buildActivity(PayMainActivity.class, new Intent()).setup().get();
		// The left pane shows this id through the payment_device_id format string.
		String id = Util.getDeviceID();
		TextView device = (TextView) m.getSupportFragmentManager().findFragmentById(R.id.leftLayout)
				.getView().findViewById(R.id.device);
		assertEquals(m.getString(R.string.payment_device_id, id), device.getText().toString());
		// no Play store and not Chinese: mobile, PC, activation
		ListView list = methods(m, R.id.leftLayout);
		// In the default locale, with no store app, there are three methods; activation is last at
		// position 2.
		assertEquals(3, list.getCount());
		assertEquals(R.drawable.payment_activation, list.getItemIdAtPosition(2));

		Intent mobile = pick(m, list, R.drawable.mobile_device);
		assertEquals(PayOnMobileActivity.class.getName(), mobile.getComponent().getClassName());
		PayOnMobileActivity pm = Robolectric.buildActivity(PayOnMobileActivity.class, mobile).setup().get();
		// The mobile page carries the product name, the device id, the en-us language and the
		// vendor id.
		assertEquals("https://shop.vendor.example/order/confirm?pid=CamDictionary&uid=" + id
				+ "&langid=en-us&_cn=" + Util.getVendorID(), pageUrl(pm, android.R.id.content));

		Intent pc = pick(m, list, R.drawable.pc);
		assertEquals(PayOnPCActivity.class.getName(), pc.getComponent().getClassName());
		PayOnPCActivity pp = Robolectric.buildActivity(PayOnPCActivity.class, pc).setup().get();
		assertEquals("http://store.payment.example/mobile/guide?type=cd&did=" + id,
				pageUrl(pp, android.R.id.content));

		assertEquals(ActivateActivity.class.getName(),
				pick(m, list, R.drawable.payment_activation).getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void alipayOnlyInChineseAnswersUnpaid() throws Exception {
		PayMainActivity m = Robolectric.buildActivity(PayMainActivity.class, new Intent()).setup().get();
		ListView list = methods(m, R.id.leftLayout);
		assertEquals(4, list.getCount());
		// The Chinese locale adds a fourth method; choosing it starts no screen, and it ends in
		// the failure dialog.
		assertNull(pick(m, list, R.drawable.alipay_logo));
		AlertDialog failed = awaitDialog(null);
		assertEquals(m.getString(R.string.msg_alipay_fail), message(failed));
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The failure dialog's positive button starts a SENDTO intent.
		assertEquals(Intent.ACTION_SENDTO, shadowOf(m).getNextStartedActivity().getAction());
		assertFalse(CamDictApplication.isFullVersion());
	}

	@Test
	@Config(qualifiers = "zh-rCN-large")
	public void padPanesAlipayUnpaidActivateRefused() throws Exception {
		PayMainActivity m = Robolectric.buildActivity(PayMainActivity.class, new Intent()).setup().get();
		// Lets the right pane's first page load before its URL is read.
		ShadowLooper.idleMainLooper();
		// no Play store: the mobile purchase is shown first, beside the list
		assertTrue(pageUrl(m, R.id.rightLayout).contains("langid=zh-cn"));
		ListView list = methods(m, R.id.leftLayout);

		// On the large layout each choice replaces the right pane, so no activity starts and pick
		// returns null.
		assertNull(pick(m, list, R.drawable.pc));
		assertTrue(pageUrl(m, R.id.rightLayout).endsWith("type=cd&did=" + Util.getDeviceID()));

		assertNull(pick(m, list, R.drawable.alipay_logo));
		Fragment alipay = m.getSupportFragmentManager().findFragmentById(R.id.rightLayout);
		assertTrue(alipay instanceof AlipayPadFragment);
		alipay.getView().findViewById(R.id.alipay_buy).performClick();
		AlertDialog unpaid = awaitDialog(null);
		assertEquals(m.getString(R.string.msg_alipay_fail), message(unpaid));
		unpaid.dismiss();

		assertNull(pick(m, list, R.drawable.payment_activation));
		Fragment activate = m.getSupportFragmentManager().findFragmentById(R.id.rightLayout);
		assertTrue(activate instanceof ActivateFragment);
		activate.getView().findViewById(R.id.btn_manual).performClick();
		// Passing the closed unpaid dialog makes the loop wait for the new code-input dialog.
		AlertDialog input = awaitDialog(unpaid);
		((EditText) input.findViewById(R.id.ac_input)).setText("ABCDE-12345-FGHIJ");
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The typed code is refused with error_ac_code in a further dialog.
		AlertDialog refused = awaitDialog(input);
		assertEquals(m.getString(R.string.error_ac_code), message(refused));
		refused.dismiss();

		// online: the licence server refuses
		activate.getView().findViewById(R.id.btn_onlin).performClick();
		// Online activation gives the same refusal and leaves the hub open.
		assertEquals(m.getString(R.string.error_ac_code), message(awaitDialog(refused)));
		assertFalse(m.isFinishing());
		assertFalse(CamDictApplication.isFullVersion());
	}

	@Test
	public void preVerifyRefusedLeadsToTheHub() throws Exception {
		PreVerifyActivity p = Robolectric.buildActivity(PreVerifyActivity.class, new Intent()).setup().get();
		// The check runs in background threads; once refused, PreVerifyActivity starts the hub and
		// finishes itself.
		Intent next = UnlockAppTest.awaitStarted(p);
		assertEquals(PayMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(p.isFinishing());
	}

	@Test
	public void invalidDeviceIdBlocksPurchases() {
		// With the verify value cleared, the device id counts as invalid: picking a method starts
		// nothing and shows msg_deviceid_invalid.
		Util.setVerify(null);
		PayMainActivity m = Robolectric.buildActivity(PayMainActivity.class, new Intent()).setup().get();
		assertNull(pick(m, methods(m, R.id.leftLayout), R.drawable.mobile_device));
		assertEquals(m.getString(R.string.msg_deviceid_invalid), message(ShadowAlertDialog.getLatestAlertDialog()));
	}
}
