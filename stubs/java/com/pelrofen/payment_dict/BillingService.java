/*
 * Stand-in for the BillingService class of Google's in-app billing (v2) sample.
 *
 * There is no market billing service to talk to, so this stand-in answers UNPAID:
 * checkBillingSupported() answers "not supported", and a purchase or restore request is
 * answered RESULT_BILLING_UNAVAILABLE; no purchase is ever reported.
 *
 * For tests only: setTestOwnedItem(itemId) makes the stand-in act as a market in which
 * this user already owns that item (billing supported; a restore, or a purchase request of
 * that item, reports it PURCHASED). Nothing in the app calls it; the default is null.
 */
package com.pelrofen.payment_dict;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.pelrofen.payment_dict.Consts.PurchaseState;
import com.pelrofen.payment_dict.Consts.ResponseCode;

public class BillingService extends Service {

	private static final String TAG = "BillingService";

	private static String sTestOwnedItem = null;

	// answers arrive later on the main thread, as the market's would
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/** For tests only: the item the stand-in market reports as owned (null: no billing). */
	public static void setTestOwnedItem(String itemId) {
		sTestOwnedItem = itemId;
	}

	public class RequestPurchase {
		private final String mProductId;
		private final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		boolean run() {
			final String owned = sTestOwnedItem;
			return mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (owned == null) {
						ResponseHandler.responseCodeReceived(RequestPurchase.this, ResponseCode.RESULT_BILLING_UNAVAILABLE);
					} else if (owned.equalsIgnoreCase(mProductId)) {
						ResponseHandler.responseCodeReceived(RequestPurchase.this, ResponseCode.RESULT_OK);
						ResponseHandler.purchaseResponse(PurchaseState.PURCHASED, owned, System.currentTimeMillis(), mDeveloperPayload);
					} else {
						ResponseHandler.responseCodeReceived(RequestPurchase.this, ResponseCode.RESULT_ITEM_UNAVAILABLE);
					}
				}
			});
		}
	}

	public class RestoreTransactions {
		boolean run() {
			final String owned = sTestOwnedItem;
			return mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (owned == null) {
						ResponseHandler.responseCodeReceived(RestoreTransactions.this, ResponseCode.RESULT_BILLING_UNAVAILABLE);
					} else {
						ResponseHandler.purchaseResponse(PurchaseState.PURCHASED, owned, System.currentTimeMillis(), null);
						ResponseHandler.responseCodeReceived(RestoreTransactions.this, ResponseCode.RESULT_OK);
					}
				}
			});
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void setContext(Context context) {
		attachBaseContext(context);
	}

	public boolean checkBillingSupported() {
		final boolean supported = sTestOwnedItem != null;
		Log.d(TAG, "checkBillingSupported: " + supported);
		return mHandler.post(new Runnable() {
			@Override
			public void run() {
				ResponseHandler.checkBillingSupportedResponse(supported);
			}
		});
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).run();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().run();
	}

	// Answers not yet delivered are dropped
	public void unbind() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
