/*
 * Turns the messages from ActivateThread into dialogs and toasts on the thread the handler was
 * created on.
 */
package com.pelrofen.payment;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Online activation on the UI thread: the progress dialog (0) while the query runs, then the
 * success (2) or failure (6) dialog, or a message for a query that timed out or found no network.
 */
class ActivateHandler extends Handler {
	/**
	 * These are message codes, not dialog ids: VERIFY_FAILURE leads to dialog 6, and NO_NET leads
	 * to a toast.
	 */
	static final int VERIFY_START = 5;
	static final int VERIFY_SUCCESS = 2;
	static final int VERIFY_FAILURE = 3;
	static final int NO_NET = 6;

	private final ActivateFragment fragment;

	ActivateHandler(ActivateFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == VERIFY_START) {
			fragment.showDialog(0);
			return;
		}
		// Every message except VERIFY_START ends the query, so the progress dialog is dismissed
		// first; a message with an unknown code does only that.
		fragment.dismissDialog(0);
		switch (msg.what) {
		case VERIFY_SUCCESS:
			fragment.showDialog(2);
			break;
		case VERIFY_FAILURE:
			fragment.showDialog(6);
			break;
		case ActivateFragment.TIME_OUT:
			Toast.makeText(fragment.activity, R.string.time_out, Toast.LENGTH_LONG).show();
			break;
		case NO_NET:
			Toast.makeText(fragment.activity, R.string.no_net, Toast.LENGTH_LONG).show();
			break;
		}
	}
}
