/*
 * Fetches the Alipay order on a background thread, with dialog 7 shown from onPreExecute until
 * onPostExecute, and then starts the payment with it; the result arrives later through
 * AlipayCallback.
 */
package com.pelrofen.payment;

import android.os.AsyncTask;

import com.pelrofen.alipay.AliPay;

/**
 * Phone Alipay purchase: asks for the order off the UI thread (dialog 7 meanwhile), then pays it
 * through Alipay. Without an order the payment has failed.
 */
class AlipayPayTask extends AsyncTask<Void, Void, AliPay.OrderInfo> {
	private final PayMainActivity activity;
	private final AliPay alipay;
	private final AlipayCallback callback;

	AlipayPayTask(PayMainActivity activity, AliPay alipay, AlipayCallback callback) {
		this.activity = activity;
		this.alipay = alipay;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		activity.showDialog(7);
	}

	@Override
	protected AliPay.OrderInfo doInBackground(Void... params) {
		return alipay.getOrderInfo(Util.mProductId, PayMainActivity.deviceId, activity.language);
	}

	@Override
	protected void onPostExecute(AliPay.OrderInfo order) {
		// Dismissed before either outcome, so the next dialog does not open on top of it.
		activity.dismissDialog(7);
		// Having no order is reported through the same callback as a failed payment, which opens
		// dialog 8.
		if (order == null) {
			callback.onPayResult(false, null);
		} else {
			alipay.pay(activity, order);
		}
	}
}
