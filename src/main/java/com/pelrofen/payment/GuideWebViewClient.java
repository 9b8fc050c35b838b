/*
 * Makes every link in the purchase guide open in the fragment's own WebView.
 */
package com.pelrofen.payment;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the purchase guide's pages in the fragment's WebView.
 */
class GuideWebViewClient extends WebViewClient {
	private final PayOnPCWebFragment fragment;

	GuideWebViewClient(PayOnPCWebFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Loading the link into the same view and returning true keeps navigation inside this
		// WebView instead of handing the link to another app.
		view.loadUrl(url);
		return true;
	}
}
