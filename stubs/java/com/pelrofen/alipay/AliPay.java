/*
 * Stand-in for com.pelrofen.alipay.AliPay, the vendor's Alipay module, which this source does
 * not hold: the order for the product and the payment through Alipay's secure-payment plug-in.
 *
 * There is no Alipay service here, so this stand-in answers UNPAID: no order server answers
 * (getOrderInfo gives null) and every payment is reported to the callback as not paid.
 * detectMobile_sp answers that the plug-in is installed, so the app goes on to pay.
 */
package com.pelrofen.alipay;

import android.app.Activity;

import com.pelrofen.payment.AlipayCallback;

public class AliPay {

	public static class OrderInfo {
		public String orderId;
		public String name;
		public float price;
	}

	private final AlipayCallback mCallback;

	public AliPay(AlipayCallback callback) {
		mCallback = callback;
	}

	public boolean detectMobile_sp(Activity activity) {
		return true;
	}

	public OrderInfo getOrderInfo(String productId, String deviceId, String language) {
		return null;
	}

	public void pay(Activity activity, OrderInfo order) {
		mCallback.onPayResult(false, order == null ? null : order.orderId);
	}
}
