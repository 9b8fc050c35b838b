/*
 * A button of PayOnMobileFragment's failure dialog that hands the activity holding the dialog
 * fragment to Util.sendEmail, so the user can write to the developer after a failed purchase.
 */
package com.pelrofen.payment;

import android.content.DialogInterface;

/**
 * Mobile purchase failure dialog (101): mail to the developer.
 */
class MobileContactClickListener implements DialogInterface.OnClickListener {
	private final PayOnMobileFragment.MyDialogFragment dialogFragment;

	MobileContactClickListener(PayOnMobileFragment.MyDialogFragment dialogFragment) {
		this.dialogFragment = dialogFragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Util.sendEmail("", dialogFragment.getActivity());
	}
}
