/*
 * Keeps shop navigation inside the fragment's WebView and records each finished page in the
 * fragment's shared currentUrl field.
 */
package com.pelrofen.payment;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the shop's pages in the fragment's WebView and remembers the last page loaded, which
 * PayOnMobileFragment.onKeyDown compares with the payment result pages.
 */
class MobileWebViewClient extends WebViewClient {
	private final PayOnMobileFragment fragment;

	MobileWebViewClient(PayOnMobileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// This callback runs on the UI thread after a page completes, so currentUrl holds the last
		// fully loaded page and never one still loading.
		fragment.currentUrl = url;
	}
}
