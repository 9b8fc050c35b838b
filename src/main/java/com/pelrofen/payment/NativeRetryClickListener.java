/*
 * Dismisses only the failure dialog, which leaves the fragment's purchase steps and activate
 * button in place for another try.
 */
package com.pelrofen.payment;

import android.content.DialogInterface;

/**
 * Failure dialog (3) of a purchase on a computer, try later: back to the steps.
 */
class NativeRetryClickListener implements DialogInterface.OnClickListener {
	private final PayOnPCNativeFragment.MyDialogFragment dialogFragment;

	NativeRetryClickListener(PayOnPCNativeFragment.MyDialogFragment dialogFragment) {
		this.dialogFragment = dialogFragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialogFragment.dismiss();
	}
}
