/*
 * A Runnable run off the UI thread that performs the blocking licence lookup for
 * PayOnPCNativeFragment and posts exactly one result after the start message. It uses the
 * fragment's deviceId field.
 */
package com.pelrofen.payment;

import android.os.Handler;

/**
 * Queries the licence of this device after a purchase on a computer and verifies it, reporting
 * to the fragment's handler: 5 started, 1 verified, 3 not verified, or the query's error.
 */
class NativeVerifyTask implements Runnable {
	private final PayOnPCNativeFragment fragment;

	NativeVerifyTask(PayOnPCNativeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		Handler handler = fragment.handler;
		// 5 goes out before the query blocks, so the activating dialog is up while the lookup
		// waits.
		handler.sendEmptyMessage(5);
		String license = Util.QueryProperty(fragment.deviceId, Util.mProductId, 10000, 5000);
		// The three error markers are compared before verifySN, so a marker string is never
		// treated as a licence; only a real reply reaches verification.
		if (Util.EXCEPTION_TIMEOUT.equals(license)) {
			handler.sendEmptyMessage(PayMainActivity.TIME_OUT);
		} else if (Util.EXCEPTION_NONET.equals(license)) {
			handler.sendEmptyMessage(PayMainActivity.NO_NET);
		} else if (Util.EXCEPTION_OTHER.equals(license)) {
			handler.sendEmptyMessage(PayOnPCNativeFragment.MSG_OTHER);
		} else if (Util.verifySN(fragment.deviceId, Util.mProductId, license, fragment.activity)) {
			handler.sendEmptyMessage(1);
		} else {
			handler.sendEmptyMessage(3);
		}
	}
}
