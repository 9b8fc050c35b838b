/*
 * The retry button of ActivateFragment's failure dialog, which sends the user back to the dialog
 * for entering the code by hand.
 */
package com.pelrofen.payment;

import android.content.DialogInterface;

/**
 * Activation failure dialog (6), try again: the manual code dialog (1) opens again.
 */
class RetryClickListener implements DialogInterface.OnClickListener {
	private final ActivateFragment.MyDialogFragment dialogFragment;
	private final ActivateFragment fragment;

	RetryClickListener(ActivateFragment.MyDialogFragment dialogFragment, ActivateFragment fragment) {
		this.dialogFragment = dialogFragment;
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The failure dialog closes before dialog 1 opens, so the two are never shown at the same
		// time.
		dialogFragment.dismiss();
		fragment.showDialog(1);
	}
}
