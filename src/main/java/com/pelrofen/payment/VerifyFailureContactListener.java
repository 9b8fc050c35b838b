/*
 * A button of PayMainActivity's failure dialog that passes the activity to Util.sendEmail, so the
 * user can write to the developer after a failed check.
 */
package com.pelrofen.payment;

import android.content.DialogInterface;

/**
 * PayMainActivity's failure dialog (3): mail to the developer.
 */
class VerifyFailureContactListener implements DialogInterface.OnClickListener {
	private final PayMainActivity activity;

	VerifyFailureContactListener(PayMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Util.sendEmail("", activity);
	}
}
