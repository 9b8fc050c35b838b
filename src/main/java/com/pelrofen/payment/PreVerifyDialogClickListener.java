/*
 * A button of PreVerifyActivity's success dialog that ends the activity. The licence was already
 * confirmed by QueryLicenseThread, so nothing more is needed.
 */
package com.pelrofen.payment;

import android.content.DialogInterface;

/**
 * PreVerifyActivity's success dialog (1): closes the screen.
 */
class PreVerifyDialogClickListener implements DialogInterface.OnClickListener {
	private final PreVerifyActivity activity;

	PreVerifyDialogClickListener(PreVerifyActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
