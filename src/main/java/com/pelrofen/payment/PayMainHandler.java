/*
 * Turns the UI-thread messages of PayMainActivity's post-payment query into activity dialogs and
 * toasts. Each query sends 7 first, then one result that closes 7.
 */
package com.pelrofen.payment;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * PayMainActivity's licence query after an Alipay payment: the what values are its dialog ids
 * (7 querying, 1 success, 3 failure) or its TIME_OUT and NO_NET codes.
 */
class PayMainHandler extends Handler {
	private final PayMainActivity activity;

	PayMainHandler(PayMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 7:
			activity.showDialog(7);
			break;
		case 1:
		case 3:
			// Activity.dismissDialog throws if the dialog was never shown, so 7 must be sent
			// before any result. The result dialog opens only after 7 has closed.
			activity.dismissDialog(7);
			activity.showDialog(msg.what);
			break;
		case PayMainActivity.TIME_OUT:
			activity.dismissDialog(7);
			Toast.makeText(activity, R.string.time_out, Toast.LENGTH_LONG).show();
			break;
		case PayMainActivity.NO_NET:
			activity.dismissDialog(7);
			Toast.makeText(activity, R.string.no_net, Toast.LENGTH_LONG).show();
			break;
		}
	}
}
