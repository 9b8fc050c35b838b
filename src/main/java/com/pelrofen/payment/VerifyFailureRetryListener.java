/*
 * Closes dialog 3 on the activity. PayMainActivity stays open with its payment method choices,
 * ready for another attempt.
 */
package com.pelrofen.payment;

import android.content.DialogInterface;

/**
 * PayMainActivity's failure dialog (3), try later: back to the list of payment methods.
 */
class VerifyFailureRetryListener implements DialogInterface.OnClickListener {
	private final PayMainActivity activity;

	VerifyFailureRetryListener(PayMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.dismissDialog(3);
	}
}
