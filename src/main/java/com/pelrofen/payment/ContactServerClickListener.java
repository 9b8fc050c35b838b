/*
 * Opens a mail to the developer carrying fragment.activationCode, the code last typed in dialog 1
 * and stored there by ActivateClickListener, with the dialog's activity as the context.
 */
package com.pelrofen.payment;

import android.content.DialogInterface;

/**
 * Activation failure dialog (6): mail to the developer about the code that failed.
 */
class ContactServerClickListener implements DialogInterface.OnClickListener {
	private final ActivateFragment.MyDialogFragment dialogFragment;
	private final ActivateFragment fragment;

	ContactServerClickListener(ActivateFragment.MyDialogFragment dialogFragment,
			ActivateFragment fragment) {
		this.dialogFragment = dialogFragment;
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Util.sendEmail(fragment.activationCode, dialogFragment.getActivity());
	}
}
