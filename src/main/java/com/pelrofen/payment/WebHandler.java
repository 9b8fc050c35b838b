/*
 * Turns WebVerifyTask's messages into PayOnPCWebFragment dialogs and toasts on the handler's
 * thread. Message 5 opens the activating dialog, and each later message of that query closes it
 * first.
 */
package com.pelrofen.payment;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Results of WebVerifyTask on the UI thread: the activating dialog (5), then the success dialog
 * (1) or a message why the licence was not found.
 */
class WebHandler extends Handler {
	private final PayOnPCWebFragment fragment;

	WebHandler(PayOnPCWebFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 5) {
			fragment.showDialog(5);
			return;
		}
		// Messages from one handler are handled in the order they were sent, so 5 is always
		// handled before the result that closes it.
		fragment.dismissDialog(5);
		switch (msg.what) {
		case 1:
			fragment.showDialog(1);
			break;
		// 3 means the reply did not verify; here it is only a toast, and the user stays on the
		// guide page.
		case 3:
			Toast.makeText(fragment.activity, R.string.error_ac_code, Toast.LENGTH_LONG).show();
			break;
		case PayMainActivity.TIME_OUT:
			Toast.makeText(fragment.activity, R.string.time_out, Toast.LENGTH_LONG).show();
			break;
		case PayMainActivity.NO_NET:
			Toast.makeText(fragment.activity, R.string.no_net, Toast.LENGTH_LONG).show();
			break;
		// The switch compiles only if MSG_OTHER, TIME_OUT and NO_NET are constants distinct from
		// 1, 3 and each other.
		case PayOnPCWebFragment.MSG_OTHER:
			Toast.makeText(fragment.activity, R.string.verify_failure_message, Toast.LENGTH_LONG).show();
			break;
		}
	}
}
