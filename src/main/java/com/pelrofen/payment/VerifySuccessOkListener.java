/*
 * A button of PayMainActivity's success dialog that simply calls finish on the activity it was
 * built with.
 */
package com.pelrofen.payment;

import android.content.DialogInterface;

/**
 * PayMainActivity's success dialog (1): closing it closes the purchase screen.
 */
class VerifySuccessOkListener implements DialogInterface.OnClickListener {
	private final PayMainActivity activity;

	VerifySuccessOkListener(PayMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
