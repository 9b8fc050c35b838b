/*
 * After a successful payment, returning to the app runs the licence query on a new thread and
 * posts its outcome to the activity's handler.
 */
package com.pelrofen.payment;

import android.content.DialogInterface;

/**
 * Alipay success dialog (9), back to the app: the licence of the paid product is queried and
 * verified on a worker thread, which reports to PayMainActivity's handler.
 */
class AlipaySuccessReturnListener implements DialogInterface.OnClickListener {
	private final PayMainActivity activity;

	AlipaySuccessReturnListener(PayMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A new thread, because the query blocks; results reach the UI only through the handler.
		new Thread() {
			public void run() {
				// Sent before the query starts; after it comes exactly one of 1, 3, TIME_OUT or
				// NO_NET.
				activity.handler.sendEmptyMessage(7);
				String license = Util.QueryProperty(PayMainActivity.deviceId, Util.mProductId, 10000, 5000);
				// The sentinel strings are checked first, so they are never passed to verifySN.
				if (Util.EXCEPTION_TIMEOUT.equals(license)) {
					activity.handler.sendEmptyMessage(PayMainActivity.TIME_OUT);
				} else if (Util.EXCEPTION_NONET.equals(license)) {
					activity.handler.sendEmptyMessage(PayMainActivity.NO_NET);
				} else if (Util.verifySN(PayMainActivity.deviceId, Util.mProductId, license, activity)) {
					activity.handler.sendEmptyMessage(1);
				} else {
					activity.handler.sendEmptyMessage(3);
				}
			}
		}.start();
	}
}
