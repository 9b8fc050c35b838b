/*
 * Runs checkout inside a WebView. onCreateView builds an order-confirmation URL from the product
 * id, the device id, a language tag derived from the locale and the vendor id. It then shows a
 * loading dialog and loads the page with custom web and chrome clients plus a JavaScript bridge.
 * onKeyDown checks currentUrl against the result-page prefixes to decide whether to swallow a back
 * press. showDialog gives MyDialogFragment its dialog id through its arguments and sets this
 * fragment as its target.
 */
package com.pelrofen.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelrofen.tianshu.purchase.TianshuPurchaseApi;
import com.pelrofen.util.AppUtil;

import java.util.Locale;

public class PayOnMobileFragment extends Fragment {
	String pendingUrl = null;
	Handler handler;
	private WebView webView;
	private View rootView;
	ProgressDialog progressDialog;
	/**
	 * Static, so every instance shares the vendor id last read by any onCreateView.
	 */
	private static String vendorId;
	static String deviceId;
	private String language;
	String logTag = "PayOnMobileFragment";
	private final int keyBackCode = KeyEvent.KEYCODE_BACK;
	/**
	 * Starts empty rather than null; onKeyDown matches it against successUrls by prefix.
	 */
	String currentUrl = "";
	Activity activity;
	MyDialogFragment dialogFragment;
	private String startUrl;
	private final String[] successUrls = {
			"http://api.payment.example/payment_mobile/checkout_success.php",
			"http://api.payment.example/payment_mobile/callback/gen_activation_code.php" };
	/**
	 * Cleared on the first back press that is consumed and never set again here, so each fragment
	 * instance swallows at most one back press.
	 */
	private boolean canHandleBack = true;

	public PayOnMobileFragment() {
		handler = new PayOnMobileHandler(this);
	}

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}

	// Consumes the first back press while a payment result page is shown.
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == keyBackCode) {
			if (currentUrl != null) {
				AppUtil.LOGD("onKeyDown", "url:" + currentUrl);
				for (int i = 0; i < successUrls.length; i++) {
					// This is a prefix match, so a result URL with a query string, such as
					// .../checkout_success.php?order=1, still counts.
					if (currentUrl.startsWith(successUrls[i])) {
						if (canHandleBack) {
							canHandleBack = false;
							AppUtil.LOGD("onKeyDown", "compare string success");
							return true;
						}
					}
				}
			}
			AppUtil.LOGD("onKeyDown", "compare string failure");
		}
		// Returns false for any other key, for a page that is not a result page, and for a second
		// back press on a result page, which leaves the caller to handle it.
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_payment, null);
		deviceId = Util.getDeviceID();

		Locale locale = getResources().getConfiguration().locale;
		String lang = locale.getLanguage().toLowerCase();
		String country = locale.getCountry().toLowerCase();
		// Maps the locale to the langid tag. zh with country cn gives zh-cn, and any other Chinese
		// locale, such as zh_TW or zh_HK, gives zh-tw. Five other languages get fixed tags, and
		// anything else, such as es, falls back to en-us.
		if ("zh".equals(lang)) {
			if ("cn".equals(country)) {
				language = "zh-cn";
			} else
				language = "zh-tw";
		} else if ("de".equals(lang))
			language = "de-de";
		else if ("fr".equals(lang))
			language = "fr-fr";
		else if ("ja".equals(lang))
			language = "ja-jp";
		else if ("ko".equals(lang))
			language = "ko-kr";
		else if ("ru".equals(lang))
			language = "ru-ru";
		else
			language = "en-us";

		// _cn is the vendor id
		String cn = Util.getVendorID();
		vendorId = cn;
		// For a German locale this gives
		// <shop>/order/confirm?pid=<product>&uid=<device>&langid=de-de&_cn=<vendor>.
		startUrl = TianshuPurchaseApi.getShopUrl() + "/order/confirm?pid="
				+ Util.mProductId + "&uid=" + deviceId + "&langid=" + language + "&_cn="
				+ cn;
		AppUtil.LOGD(logTag, "mLanguage = " + language);
		AppUtil.LOGD(logTag, "startUrl = " + startUrl);
		AppUtil.LOGD(logTag, "mDeviceId " + deviceId);
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getString(R.string.a_global_msg_loading));
		progressDialog.show();

		webView = (WebView) rootView.findViewById(R.id.web);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setWebViewClient(new MobileWebViewClient(this));
		webView.setWebChromeClient(new MobileWebChromeClient(this));
		// Page scripts can reach the bridge object under the name payment.
		webView.addJavascriptInterface(new MobilePaymentJsInterface(this),
				"payment");
		webView.loadUrl(startUrl);
		return rootView;
	}

	void showDialog(int dialogId) {
		try {
			dialogFragment = MyDialogFragment.newInstance(dialogId);
			dialogFragment.setTargetFragment(this, 0);
			// The target fragment lets the dialog reach this fragment even after re-creation. If
			// show throws, for example once state has been saved, the error is printed and no
			// dialog appears.
			dialogFragment.show(getFragmentManager(), logTag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static class MyDialogFragment extends DialogFragment {
		public static MyDialogFragment newInstance(int dialogId) {
			MyDialogFragment frag;
			frag = new MyDialogFragment();
			Bundle args = new Bundle();
			// The id is kept in the arguments bundle so it survives the dialog fragment being
			// re-created.
			args.putInt("DIALOG_ID", dialogId);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int dialogId = this.getArguments().getInt("DIALOG_ID");
			Dialog dialog = null;
			switch(dialogId) {
			// 100 is the success dialog and 101 the failure dialog with retry and contact buttons;
			// any other id gets DialogFragment's default dialog.
			case 100:
				dialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.verify_success)
					.setMessage(R.string.verify_success_msg)
					.setPositiveButton(R.string.ok, new MobileSuccessClickListener(this))
					.create();
				break;
			case 101:
				dialog = new AlertDialog.Builder(this.getActivity())
					.setTitle(R.string.verify_failure)
					.setMessage(R.string.verify_failure_message)
					.setPositiveButton(R.string.try_later, new MobileRetryClickListener(this))
					.setNegativeButton(R.string.contact_with_server, new MobileContactClickListener(this))
					.create();
				break;
			default:
				dialog = super.onCreateDialog(savedInstanceState);
				break;
			}
			return dialog;
		}
	}

}
