package com.pelrofen.payment_dict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.pelrofen.camdict.CamDictApplication;
import com.pelrofen.camdict.DictInfoActivity;
import com.pelrofen.camdict.DictListActivity;
import com.pelrofen.localTranslate.DictUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import com.pelrofen.payment.UnlockAppTest;
import org.robolectric.shadows.ShadowToast;

/** J20: buying a dictionary; the licence server refuses and the billing stand-in answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BuyDictionaryTest {
	private static final String PAID = "com.pelrofen.camdict.en.zhCN.linguapress.en.zhCN";

	private static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	@After
	public void noMarket() {
		BillingService.setTestOwnedItem(null);
	}

	@Test
	public void buyIsRefusedAndNothingDownloads() throws Exception {
		// the store's list as DictListActivity saved it
		File list = new File(DictListActivity.INFO_PATH);
		list.getParentFile().mkdirs();
		Files.copy(new File("stubs/server/files/resource.example/appdata/CamDictionary/Andr/v2/config/IS_Andr_DictList.json").toPath(),
				list.toPath(), StandardCopyOption.REPLACE_EXISTING);
		DictListActivity.mInfoList = null;
		Intent info = new Intent(RuntimeEnvironment.getApplication(), DictInfoActivity.class)
				.putExtra(DictInfoActivity.FROM_WHERE, 1).putExtra(DictInfoActivity.ID, PAID);
		DictInfoActivity d = start(DictInfoActivity.class, info);
		Button buy = (Button) d.findViewById(com.pelrofen.camdict.R.id.btn_dictinfo_buy);
		buy.performClick();
		ShadowActivity.IntentForResult query = shadowOf(d).getNextStartedActivityForResult();
		shadowOf(d).getNextStartedActivity(); // the same start, in the list of all starts
		assertEquals(QueryLicenseActivity.class.getName(), query.intent.getComponent().getClassName());

		// refused: the unlock screen, and DictInfoActivity gets a cancelled answer
		QueryLicenseActivity q = start(QueryLicenseActivity.class, query.intent);
		Intent unlock = UnlockAppTest.awaitStarted(q);
		assertEquals(UnlockAppActivity.class.getName(), unlock.getComponent().getClassName());
		assertTrue(q.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(q).getResultCode());
		shadowOf(d).receiveResult(query.intent, shadowOf(q).getResultCode(), null);

		// the unlock screen: no billing here, so no market route; "paid" is refused and leads to activation
		UnlockAppActivity u = start(UnlockAppActivity.class, unlock);
		assertEquals(View.GONE, u.findViewById(R.id.buy_dictionary_market_btn).getVisibility());
		u.findViewById(R.id.button_paied).performClick();
		Intent act = UnlockAppTest.awaitStarted(u);
		assertEquals(ActivateActivity.class.getName(), act.getComponent().getClassName());
		ActivateActivity a = start(ActivateActivity.class, act);
		a.findViewById(R.id.btn_onlin).performClick();
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(a.getString(R.string.error_ac_code), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.findViewById(R.id.btn_repoter_developer).performClick();
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals("mailto", mail.getData().getScheme());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(Util.getDeviceID()));

		// not bought, nothing downloading, DictInfoActivity still offers buy
		assertFalse(CamDictApplication.mBuyDicts.contains(PAID));
		String downloading = PreferenceManager.getDefaultSharedPreferences(d).getString(DictUtil.DOWNLOADING_DICTS, "");
		assertFalse(downloading.contains(PAID));
		assertEquals(View.VISIBLE, buy.getVisibility());
		assertEquals(d.getString(com.pelrofen.camdict.R.string.a_dictinfo_btn_buy), buy.getText().toString());
	}

	@Test
	public void marketPurchaseAnswersUnpaidAndPhonePageCancels() throws Exception {
		// a market that knows this user only for another item
		BillingService.setTestOwnedItem("com.pelrofen.camdict.other");
		Util.ChooseMarket(Robolectric.buildActivity(Activity.class).setup().get(), PAID,
				CamDictApplication.targetUrl, ((CamDictApplication) RuntimeEnvironment.getApplication()).mVerifyDict);
		UnlockAppActivity u = start(UnlockAppActivity.class, new Intent());
		ShadowLooper.idleMainLooper();
		View market = u.findViewById(R.id.buy_dictionary_market_btn);
		assertEquals(View.VISIBLE, market.getVisibility());
		market.performClick();
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(CamDictApplication.mBuyDicts.contains(PAID));

		// the phone route's page left with Back: cancelled, nothing shown
		u.findViewById(R.id.buy_dictionary_phone_btn).performClick();
		Intent pay = shadowOf(u).getNextStartedActivity();
		assertTrue(pay.getStringExtra(UnlockAppActivity.EXTRA_URL).contains("product_id=" + PAID));
		PaymentActivity p = start(PaymentActivity.class, pay);
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		shadowOf(u).receiveResult(pay, shadowOf(p).getResultCode(), null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(CamDictApplication.mBuyDicts.contains(PAID));
	}
}
