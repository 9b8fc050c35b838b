/*
 * Receives the payment outcome from the Alipay module and opens the matching dialog on the
 * activity.
 */
package com.pelrofen.payment;

import com.pelrofen.util.AppUtil;

/**
 * The Alipay module's answer about a payment: PayMainActivity shows its success dialog (9) with
 * the order number, or its failure dialog (8).
 */
public class AlipayCallback {
	private final PayMainActivity activity;

	public AlipayCallback(PayMainActivity activity) {
		this.activity = activity;
	}

	public void onPayResult(boolean paid, String orderId) {
		AppUtil.LOGD(PayMainActivity.TAG, "alipay paid:" + paid + " order:" + orderId);
		if (paid) {
			// Stored before dialog 9 opens, because its buttons read it; a failure leaves it
			// unchanged.
			activity.orderId = orderId;
			activity.showDialog(9);
		} else {
			activity.showDialog(8);
		}
	}
}
