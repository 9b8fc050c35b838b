/*
 * When the pad's buy button is tapped, pays the order that AlipayOrderTask stored in the fragment,
 * through the activity's shared AliPay instance.
 */
package com.pelrofen.payment;

import android.view.View;

/**
 * The pad's Alipay buy button: pays the order that AlipayOrderTask got.
 */
class AlipayButtonClickListener implements View.OnClickListener {
	private final AlipayPadFragment fragment;

	AlipayButtonClickListener(AlipayPadFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		PayMainActivity activity = fragment.payActivity;
		activity.mAlipay.pay(activity, fragment.orderInfo);
	}
}
