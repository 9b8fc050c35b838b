/*
 * Copies the paid order's number, stored by AlipayCallback, to the clipboard when the success
 * dialog's save button is tapped.
 */
package com.pelrofen.payment;

import android.content.DialogInterface;

/**
 * Alipay success dialog (9): keeps the order number on the clipboard.
 */
class AlipaySuccessSaveListener implements DialogInterface.OnClickListener {
	private final PayMainActivity activity;

	AlipaySuccessSaveListener(PayMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Fully qualified because this package has a Util class of its own.
		com.pelrofen.camdict.Util.copyToClipboard(activity, activity.orderId);
	}
}
