/*
 * Receives NativeVerifyTask's messages on the handler's thread and turns them into dialogs or
 * toasts on PayOnPCNativeFragment. Message 5 opens the activating dialog, and every later message
 * of the same query closes it before its own result is shown.
 */
package com.pelrofen.payment;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Results of NativeVerifyTask on the UI thread: the activating dialog (5), then the success (1)
 * or failure (3) dialog, or a message for a query that timed out or found no network.
 */
class NativeHandler extends Handler {
	private final PayOnPCNativeFragment fragment;

	NativeHandler(PayOnPCNativeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 5) {
			fragment.showDialog(5);
			return;
		}
		// Messages from one handler are handled in the order they were sent, so 5 is handled
		// before its result, and every other message closes dialog 5 first.
		fragment.dismissDialog(5);
		switch (msg.what) {
		case 1:
		case 3:
			fragment.showDialog(msg.what);
			break;
		// The switch compiles only if MSG_OTHER, TIME_OUT and NO_NET are constants distinct from
		// 1, 3 and each other. An unknown query error gets the same failure dialog as a code that
		// fails to verify.
		case PayOnPCNativeFragment.MSG_OTHER:
			fragment.showDialog(3);
			break;
		case PayMainActivity.TIME_OUT:
			Toast.makeText(fragment.activity, R.string.time_out, Toast.LENGTH_LONG).show();
			break;
		case PayMainActivity.NO_NET:
			Toast.makeText(fragment.activity, R.string.no_net, Toast.LENGTH_LONG).show();
			break;
		}
	}
}
