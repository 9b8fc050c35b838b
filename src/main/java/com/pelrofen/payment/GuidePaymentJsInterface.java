/*
 * Forwards the guide page's JavaScript call straight to the fragment's startVerify. The call
 * arrives on the WebView's JavaScript thread, not through a handler, so startVerify runs on that
 * thread.
 */
package com.pelrofen.payment;

import android.webkit.JavascriptInterface;

/**
 * "payment" in the purchase guide's pages: activate(), once paid on the computer, starts the
 * licence query.
 */
class GuidePaymentJsInterface {
	private final PayOnPCWebFragment fragment;

	GuidePaymentJsInterface(PayOnPCWebFragment fragment) {
		this.fragment = fragment;
	}

	@JavascriptInterface
	public void activate() {
		fragment.startVerify();
	}
}
