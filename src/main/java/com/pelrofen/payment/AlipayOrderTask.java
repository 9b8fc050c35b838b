/*
 * Fetches the Alipay order on a background thread and then, back on the UI thread, stores the
 * order in the pad fragment and shows its name and price.
 */
package com.pelrofen.payment;

import android.os.AsyncTask;

import com.pelrofen.alipay.AliPay;

/**
 * Asks for the Alipay order in the language given, off the UI thread, and shows its product name
 * and price on the pad's Alipay pane.
 */
class AlipayOrderTask extends AsyncTask<String, Void, AliPay.OrderInfo> {
	private final AlipayPadFragment fragment;
	private final AliPay alipay;

	AlipayOrderTask(AlipayPadFragment fragment) {
		this.fragment = fragment;
		this.alipay = fragment.payActivity.mAlipay;
	}

	@Override
	protected AliPay.OrderInfo doInBackground(String... language) {
		// execute must be given at least one string, the language.
		return alipay.getOrderInfo(Util.mProductId, PayMainActivity.deviceId, language[0]);
	}

	@Override
	protected void onPostExecute(AliPay.OrderInfo order) {
		fragment.orderInfo = order;
		if (order != null) {
			fragment.orderId = order.orderId;
			fragment.price = order.price;
			fragment.nameView.setText(order.name);
			fragment.priceView.setText(String.valueOf(order.price));
		}
	}
}
