/*
 * Mirrors the shop page's load progress into the fragment's progress dialog, from the first
 * progress report until the page has loaded.
 */
package com.pelrofen.payment;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the shop page's loading progress in the fragment's progress dialog, closed when loaded.
 */
class MobileWebChromeClient extends WebChromeClient {
	private final PayOnMobileFragment fragment;

	MobileWebChromeClient(PayOnMobileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
		fragment.progressDialog.setProgress(progress);
		// Progress runs from 0 to 100, and 100 means the page has loaded, so the dialog closes;
		// later loads only update the dismissed dialog.
		if (progress >= 100) {
			fragment.progressDialog.dismiss();
		}
		super.onProgressChanged(view, progress);
	}
}
