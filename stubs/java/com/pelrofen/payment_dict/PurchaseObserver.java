/*
 * Stand-in for the PurchaseObserver class of Google's in-app billing (v2) sample.
 * The activity extends it and registers it with ResponseHandler; ResponseHandler
 * hands the stand-in BillingService's answers to it.
 */
package com.pelrofen.payment_dict;

import android.app.Activity;
import android.os.Handler;

import com.pelrofen.payment_dict.BillingService.RequestPurchase;
import com.pelrofen.payment_dict.BillingService.RestoreTransactions;
import com.pelrofen.payment_dict.Consts.PurchaseState;
import com.pelrofen.payment_dict.Consts.ResponseCode;

public abstract class PurchaseObserver {

	private final Handler mHandler;

	// The activity would start the market's buy page; the stand-in has no buy page.
	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	// A purchase state change is run on the handler's thread (the activity's UI thread)
	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId, final int quantity,
			final long purchaseTime, final String developerPayload) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}
}
