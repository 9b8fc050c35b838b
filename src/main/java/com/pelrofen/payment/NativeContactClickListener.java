/*
 * A button of PayOnPCNativeFragment's failure dialog that hands the activity holding the dialog
 * fragment to Util.sendEmail, so the user can write to the developer.
 */
package com.pelrofen.payment;

import android.content.DialogInterface;

/**
 * Failure dialog (3) of a purchase on a computer: mail to the developer.
 */
class NativeContactClickListener implements DialogInterface.OnClickListener {
	private final PayOnPCNativeFragment.MyDialogFragment dialogFragment;

	NativeContactClickListener(PayOnPCNativeFragment.MyDialogFragment dialogFragment) {
		this.dialogFragment = dialogFragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Util.sendEmail("", dialogFragment.getActivity());
	}
}
