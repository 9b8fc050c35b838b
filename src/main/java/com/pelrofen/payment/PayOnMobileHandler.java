/*
 * Receives the code that MobilePaymentJsInterface posts and decides which dialog the fragment
 * shows.
 */
package com.pelrofen.payment;

import android.os.Handler;
import android.os.Message;

/**
 * Brings the shop page's return to the app onto the UI thread: the activation code it carries is
 * verified, then the success (100) or failure (101) dialog is shown.
 */
class PayOnMobileHandler extends Handler {
	static final int RETURN_TO_APP = 1;

	private final PayOnMobileFragment fragment;

	PayOnMobileHandler(PayOnMobileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == RETURN_TO_APP) {
			// msg.obj is the String passed to returnToApp. verifySN runs here on the handler's
			// thread, using the static PayOnMobileFragment.deviceId.
			boolean isOk = Util.verifySN(PayOnMobileFragment.deviceId, Util.mProductId,
					(String) msg.obj, fragment.activity);
			fragment.showDialog(isOk ? 100 : 101);
		}
	}
}
