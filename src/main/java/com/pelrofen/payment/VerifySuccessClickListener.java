/*
 * A button of ActivateFragment's success dialog that ends the hosting activity and reports the
 * purchase to whoever started it.
 */
package com.pelrofen.payment;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Activation success dialog (2): the purchase screen ends with RESULT_OK.
 */
class VerifySuccessClickListener implements DialogInterface.OnClickListener {
	private final ActivateFragment.MyDialogFragment dialogFragment;

	VerifySuccessClickListener(ActivateFragment.MyDialogFragment dialogFragment) {
		this.dialogFragment = dialogFragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Activity activity = dialogFragment.getActivity();
		// The result is set before finish, because finish hands the current result to the caller
		// and a later setResult would not reach it.
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
