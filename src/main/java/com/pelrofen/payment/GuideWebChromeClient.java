/*
 * Mirrors the guide page's load progress into the fragment's progress dialog, from the first
 * progress report until the page has loaded.
 */
package com.pelrofen.payment;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the guide page's loading progress in the fragment's progress dialog, closed when loaded.
 */
class GuideWebChromeClient extends WebChromeClient {
	private final PayOnPCWebFragment fragment;

	GuideWebChromeClient(PayOnPCWebFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
		fragment.progressDialog.setProgress(progress);
		// Progress runs from 0 to 100, and 100 means the page has loaded, so the dialog closes;
		// later loads only update the dismissed dialog and do not show it again.
		if (progress >= 100) {
			fragment.progressDialog.dismiss();
		}
		super.onProgressChanged(view, progress);
	}
}
