/*
 * Mails the developer with activity.orderId, which AlipayCallback sets only when a payment
 * succeeds.
 */
package com.pelrofen.payment;

import android.content.DialogInterface;

/**
 * Alipay failure dialog (8): mail to the developer.
 */
class AlipayFailContactListener implements DialogInterface.OnClickListener {
	private final PayMainActivity activity;

	AlipayFailContactListener(PayMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Util.sendEmail(activity.orderId, activity);
	}
}
