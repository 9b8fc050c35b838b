/*
 * Exposed to the shop's JavaScript under the name "payment", it is the bridge by which a finished
 * purchase hands its code back to the app.
 */
package com.pelrofen.payment;

import android.webkit.JavascriptInterface;

/**
 * "payment" in the shop's pages: returnToApp(code) hands the activation code of a finished
 * purchase to the fragment's handler (it is called on the WebView's own thread).
 */
class MobilePaymentJsInterface {
	private final PayOnMobileFragment fragment;

	MobilePaymentJsInterface(PayOnMobileFragment fragment) {
		this.fragment = fragment;
	}

	@JavascriptInterface
	public void returnToApp(String code) {
		// obtainMessage puts the code in msg.obj, and sendToTarget queues it, so
		// PayOnMobileHandler verifies it on the handler's thread rather than the JavaScript
		// thread.
		fragment.handler.obtainMessage(PayOnMobileHandler.RETURN_TO_APP, code).sendToTarget();
	}
}
