/*
 * Shows a payment guide page for the current product, addressed by a product type code and the
 * device id. The page loads in a WebView created in code rather than inflated. A loading dialog is
 * shown before the load, custom clients and a JavaScript bridge named payment are attached, and
 * onDestroyView stops and destroys the view. startVerify runs verification on a background thread,
 * with dialogs shown and dismissed through showDialog and dismissDialog.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class PayOnPCWebFragment extends Fragment {
	private WebView webView;
	private final String guideBaseUrl = "http://store.payment.example/mobile/guide?";
	private String guideUrl;
	ProgressDialog progressDialog;
	static String deviceId;
	Handler handler = new WebHandler(this);
	Runnable verifyTask = new WebVerifyTask(this);
	public static final int MSG_OTHER = 12;
	MyDialogFragment dialogFragment;
	Activity activity;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		deviceId = Util.getDeviceID();
		
		// The product id is matched by substring, in this order: an id containing CamCard gives
		// type=cc, CamScanner gives type=cs and CamDict gives type=cd. The device id follows as
		// did.
		if(Util.mProductId.contains("CamCard")){
			guideUrl =  guideBaseUrl + "type=cc" + "&did=" + deviceId;
		}else if(Util.mProductId.contains("CamScanner")){
			guideUrl = guideBaseUrl + "type=cs" + "&did=" + deviceId;
		}else if(Util.mProductId.contains("CamDict")){
			guideUrl = guideBaseUrl + "type=cd" + "&did=" + deviceId;
		}
		
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getString(R.string.a_global_msg_loading));
		progressDialog.show();
		
		webView = new WebView(activity);
		// The WebView is itself the fragment's view, so it is sized to fill whatever container it
		// is added to.
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new GuidePaymentJsInterface(this), "payment");
		webView.setWebViewClient(new GuideWebViewClient(this));
		webView.setWebChromeClient(new GuideWebChromeClient(this));
		webView.loadUrl(guideUrl);
		
		return webView;
	}
	
	@Override
	public void onDestroyView() {
        // Loading is stopped and the WebView destroyed before super, since every onCreateView
        // makes a new WebView.
        webView.stopLoading();
        webView.destroy();
        super.onDestroyView();
    }
	
		
	@Override
	public void onDetach() {
		super.onDetach();
	}

	void showDialog(int dialogId) {
		try {
			dialogFragment = MyDialogFragment.newInstance(dialogId);
			dialogFragment.setTargetFragment(this, 0);
			// Each call replaces dialogFragment, and dismissDialog ignores its id and dismisses
			// that latest dialog. Errors in either method are printed, not thrown.
			dialogFragment.show(getFragmentManager(), "OnlinePCFragment");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void dismissDialog(int dialogId) {
		try {
			dialogFragment.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void startVerify() {
		// Starts a new thread on every call, and all of them share verifyTask.
		new Thread(verifyTask, "Payment Vertify").start();
	}

	public static class MyDialogFragment extends DialogFragment {
		
		public static MyDialogFragment newInstance(int dialogId) {
			MyDialogFragment frag;
			frag = new MyDialogFragment();
			Bundle args = new Bundle();
			args.putInt("DIALOG_ID", dialogId);
			frag.setArguments(args);
			return frag;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int dialogId = this.getArguments().getInt("DIALOG_ID");
			Dialog dialog = null;
			
			switch(dialogId) {
			
			// 1 is a success alert that cannot be cancelled and 5 an activating spinner that
			// cannot be cancelled; other ids get the default dialog.
			case 1:
				dialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.verify_success)
					.setMessage(R.string.verify_success_msg)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new WebSuccessClickListener(this))
					.create();
				break;
				
			case 5:
				ProgressDialog progressDialog = new ProgressDialog(this.getActivity());
				progressDialog.setMessage(getString(R.string.activating));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
				dialog = progressDialog;
				break;	
			
			default:
				dialog = super.onCreateDialog(savedInstanceState);
				break;
			}
			
			return dialog;
		}
		
	}

}
