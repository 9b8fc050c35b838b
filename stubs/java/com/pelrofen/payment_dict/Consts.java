/*
 * Stand-in for the Consts class of Google's in-app billing (v2) sample, which the app
 * ships beside UnlockAppActivity. Only the values that the app and the stand-in
 * BillingService use.
 */
package com.pelrofen.payment_dict;

public class Consts {

	// The state of an item in the market's records
	public enum PurchaseState {
		PURCHASED
	}

	// The market's answer to a billing request
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE
	}
}
