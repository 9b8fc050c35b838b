/*
 * Hosts the payment-method list and sends each choice to a market link, a purchase screen, Alipay
 * or activation. PayMethodFragment fills the left pane and reports taps here, because this
 * activity is its item click listener. In the single-pane layout each choice starts its own
 * activity with a request code, and onActivityResult acts on the result. In the two-pane layout
 * the right pane is swapped between fragments, and currentFragment tracks what it holds. Dialogs
 * are the activity's managed dialogs, keyed by numeric id, and an invalid device id blocks the
 * mobile, PC and Alipay paths.
 */
package com.pelrofen.payment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.pelrofen.alipay.AliPay;
import com.pelrofen.util.AppUtil;

public class PayMainActivity extends FragmentActivity implements AdapterView.OnItemClickListener {

	public static final int TIME_OUT = 10; 
	public static final int NO_NET = 11; 
	public static final int OTHER = 12; 
	public static final int DO_NOTHING = 13; 

	static String TAG = "PayMainActivity";
	String orderId;
	String language;

	/**
	 * Replaced in onCreate; the default holds only until then.
	 */
	private boolean marketAvailable = true;

	private FragmentManager fragmentManager;
	/**
	 * In the single-pane layout only payMethodFragment is created, so the others stay null; the
	 * code reads them only on the two-pane branches.
	 */
	private PayMethodFragment payMethodFragment = null;
	private ActivateFragment activateFragment = null;
	private PayOnMobileFragment payOnMobileFragment = null;
	private PayOnPCWebFragment payOnPCWebFragment = null;

	private BlankFragment blankFragment = null;

	private AlipayPadFragment alipayFragment;

	/**
	 * The fragment now in rightLayout on two-pane screens; each swap removes it and adds the new
	 * one, and it stays null on phones.
	 */
	private Fragment currentFragment;

	private boolean isPhone = true;

	/**
	 * Static and read by the device-id checks in onItemClick.
	 */
	static String deviceId;

	/**
	 * Field initializers run in textual order, so the callback exists before AliPay is built with
	 * it.
	 */
	public AlipayCallback mAlipayCallback = new AlipayCallback(this);

	public AliPay mAlipay = new AliPay(mAlipayCallback);

	Handler handler = new PayMainHandler(this);

	private Runnable finishRunnable = new FinishRunnable(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setOrientation(this);
		// The theme is set before setContentView so that it applies to the inflated layout.
		setTheme(R.style.PaymentStyleNoTitle);
		setContentView(R.layout.buy_main);
		fragmentManager = getSupportFragmentManager();

		marketAvailable = Util.isAndroidMarketAvailable(getApplicationContext());

		// The absence of rightLayout in the inflated layout marks the single-pane case.
		if (findViewById(R.id.rightLayout) == null) {
			isPhone = true;
			FragmentTransaction trsansaction = fragmentManager.beginTransaction();
			payMethodFragment = new PayMethodFragment();
			trsansaction.add(R.id.leftLayout, payMethodFragment);
			trsansaction.commit();
		} else {
			isPhone = false;
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			payMethodFragment = new PayMethodFragment();
			payOnMobileFragment = new PayOnMobileFragment();
			blankFragment = new BlankFragment();
			transaction.add(R.id.leftLayout, payMethodFragment);
			// With a market row, the right pane starts blank. Without one, it starts on the phone
			// purchase fragment, which matches PayMethodFragment checking row 0, the mobile row in
			// that case.
			if (marketAvailable) {
				transaction.add(R.id.rightLayout, blankFragment);
				currentFragment = blankFragment;
			} else {
				transaction.add(R.id.rightLayout, payOnMobileFragment);
				currentFragment = payOnMobileFragment;
			}

			transaction.commit();
		}
		deviceId = Util.getDeviceID();

		language = UnlockAppActivity.getLanguage(this);

		AppUtil.LOGD(TAG, "device is" + (isPhone ? "phone" : "pad") + "," + "   "
				+ "deviceId:" + deviceId + "," + "   " + "language:" + language
				+ ",      " + "market enable:" + marketAvailable);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Ids are the icon drawable ids from PayMethodFragment.MyAdapter.getItemId, so choices are
		// matched by id, not position. For example, without a market row and with a non-Chinese
		// language, the rows are mobile, pc and activation at positions 0 to 2.
		if (id == R.drawable.android_market_logo) {
			AppUtil.LOGD(TAG, "go2GooglePlay()");
			// On two-pane screens the right pane is reset to the blank fragment before the market
			// opens.
			if (!isPhone) {
				if (!(currentFragment instanceof BlankFragment)) {
					fragmentManager.beginTransaction()
							.remove(currentFragment)
							.add(R.id.rightLayout, blankFragment).commit();
					currentFragment = blankFragment;
				}
			}

			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(Util.mTargetUrl));
			// Limits the intent to the Play Store app; if it is missing, startActivity throws and
			// the exception is only printed.
			intent.setPackage("com.android.vending");
			try {
				startActivity(intent);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (id == R.drawable.mobile_device) {
			AppUtil.LOGD(TAG, "go2PurchaseByPhone()");
				// An invalid device id shows warning dialog 6 and stops this choice there.
				if (!Util.isDeviceIdValid(deviceId)) {
					showDialog(6);
				} else {
					if (isPhone) {
						Intent intent = new Intent(this, PayOnMobileActivity.class);
						try {
							// Request code 1000; its result is handled in onActivityResult.
							startActivityForResult(intent, 1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// Reuses the payOnMobileFragment created in onCreate for the two-pane
						// layout.
						if (!(currentFragment instanceof PayOnMobileFragment)) {
							fragmentManager
									.beginTransaction()
									.remove(currentFragment)
									.add(R.id.rightLayout, payOnMobileFragment)
									.commit();
							currentFragment = payOnMobileFragment;
						}

					}
				}

		} else if (id == R.drawable.pc) {
			AppUtil.LOGD(TAG, "go2PurchaseByPc()");
			if (!Util.isDeviceIdValid(deviceId)) {
				showDialog(6);
			} else {
				if (isPhone) {
					Intent intent = new Intent(this, PayOnPCActivity.class);
					try {
						startActivityForResult(intent, 1001);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					if (!(currentFragment instanceof PayOnPCWebFragment)) {
						// Created on first use and reused afterwards; the Alipay and activation
						// panes work the same way.
						if (payOnPCWebFragment == null) {
							payOnPCWebFragment = new PayOnPCWebFragment();
						}
						fragmentManager.beginTransaction()
								.remove(currentFragment)
								.add(R.id.rightLayout, payOnPCWebFragment)
								.commit();
						currentFragment = payOnPCWebFragment;
					}

				}
			}

		} else if (id == R.drawable.alipay_logo) {
			AppUtil.LOGD(TAG, "go2PurchaseByAlipay()");
			if (!Util.isDeviceIdValid(deviceId)) {
				showDialog(6);
				return;
			}
			// Called on both layouts, but its result is used only on phones.
			boolean detected = mAlipay.detectMobile_sp(this);
			if (!isPhone) {
				if (!(currentFragment instanceof AlipayPadFragment)) {
					if (alipayFragment == null) {
						alipayFragment = new AlipayPadFragment();
					}
					fragmentManager.beginTransaction()
							.remove(currentFragment)
							.add(R.id.rightLayout, alipayFragment).commit();
					currentFragment = alipayFragment;
				}

			} else {
				// On phones the pay task starts only when detection succeeded; otherwise the tap
				// has no further effect.
				if (detected) {
					AlipayPayTask payTask = new AlipayPayTask(this, mAlipay,
							mAlipayCallback);
					payTask.execute();
				}
			}
		} else if (id == R.drawable.payment_activation) {
			goToActivate();

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog pDialog;
		// 1 verify success, 3 verify failure, 5 activating spinner, 6 invalid device id, 7 query
		// spinner, 8 Alipay failure, 9 Alipay success.
		switch (id) {
		case 1:
			dialog = new AlertDialog.Builder(PayMainActivity.this)
					.setTitle(R.string.verify_success)
					.setMessage(R.string.verify_success_msg)
					.setPositiveButton(R.string.ok,
							new VerifySuccessOkListener(this)).create();
			return dialog;
		case 3:
			dialog = new AlertDialog.Builder(PayMainActivity.this)
					.setTitle(R.string.verify_failure)
					.setMessage(R.string.verify_failure_message)
					.setPositiveButton(R.string.try_later,
							new VerifyFailureRetryListener(this))
					.setNegativeButton(R.string.contact_with_server,
							new VerifyFailureContactListener(this)).create();
			return dialog;
		case 5:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.activating));
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setCancelable(false);
			return pDialog;

		case 6:
			dialog = new AlertDialog.Builder(PayMainActivity.this)
					.setTitle(R.string.title_warning)
					.setMessage(getString(R.string.msg_deviceid_invalid))
					.setNegativeButton(R.string.ok, null).create();
			return dialog;

		case 7:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.label_query_proce));
			pDialog.setCancelable(false);
			return pDialog;

		case 8:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.title_alipay_fail)
					.setMessage(getString(R.string.msg_alipay_fail))
					.setPositiveButton(R.string.contact_with_server,
							new AlipayFailContactListener(this))
					.setNegativeButton(R.string.cancel, null).create();
			return dialog;

		case 9:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.title_alipay_success)
					.setMessage(getString(R.string.msg_alipay_success, orderId))
					.setPositiveButton(R.string.btn_return_app,
							new AlipaySuccessReturnListener(this))
					.setNegativeButton(R.string.btn_save_code,
							new AlipaySuccessSaveListener(this))
					.setCancelable(false).create();
			return dialog;
		}

		// Unknown ids go to the base implementation.
		return super.onCreateDialog(id);
	}

	/**
	 * On phones it starts ActivateActivity with request 1002. On two-pane screens it swaps the
	 * activation fragment into the right pane, creating it on first use.
	 */
	final void goToActivate() {
		AppUtil.LOGD(TAG, "go2Activate()");
		if (isPhone) {
			Intent intent = new Intent(PayMainActivity.this,
					ActivateActivity.class);
			try {
				startActivityForResult(intent, 1002);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (!(currentFragment instanceof ActivateFragment)) {
				if (activateFragment == null) {
					activateFragment = new ActivateFragment();
				}
				fragmentManager.beginTransaction().remove(currentFragment)
						.add(R.id.rightLayout, activateFragment).commit();
				currentFragment = activateFragment;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppUtil.LOGD(TAG, "press the back key");
			// Back is offered to the phone purchase pane first. If that pane handles it,
			// finishRunnable runs on a new thread and the key is consumed; otherwise the default
			// handling applies.
			if (currentFragment instanceof PayOnMobileFragment) {
				res = payOnMobileFragment.onKeyDown(keyCode, event);

				if (res) {
					new Thread(finishRunnable).start();
					return res;
				}
			}
		}
		res = super.onKeyDown(keyCode, event);
		return res;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		AppUtil.LOGD(TAG, "onActivityResult result code = " + resultCode + " request code = " + requestCode);
		
		// request codes: 1000 phone purchase, 1001 PC purchase, 1002 activation
		if (requestCode == 1002 && resultCode == RESULT_OK) {
			finish();
		} else if (requestCode == 1001
				&& resultCode == RESULT_OK) {
			finish();
		}else if(requestCode == 1000) {
			if(resultCode == RESULT_OK) {
				showDialog(1);
			}else if(resultCode == 3) {
				showDialog(3);
			}else if(resultCode == 4) {
				new Thread(finishRunnable).start();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

}
