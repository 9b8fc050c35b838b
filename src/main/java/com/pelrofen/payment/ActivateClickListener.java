/*
 * Handles the confirm button of the manual activation dialog: it reads the typed code, verifies it
 * for this device and product, and opens the matching result dialog.
 */
package com.pelrofen.payment;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * The manual activation dialog (1): the code typed is verified for this device; the success (2)
 * or failure (6) dialog follows. The code is kept for the mail to the developer.
 */
class ActivateClickListener implements DialogInterface.OnClickListener {
	private final ActivateFragment.MyDialogFragment dialogFragment;
	private final EditText acCode;
	private final ActivateFragment fragment;

	ActivateClickListener(ActivateFragment.MyDialogFragment dialogFragment, EditText acCode,
			ActivateFragment fragment) {
		this.dialogFragment = dialogFragment;
		this.acCode = acCode;
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String license = acCode.getText().toString();
		// Stored before verifying so that, if dialog 6 follows, ContactServerClickListener can
		// mail this exact code.
		fragment.activationCode = license;
		// Runs on the UI thread, inside the click.
		boolean isOk = Util.verifySN(ActivateFragment.deviceId, Util.mProductId, license,
				dialogFragment.getActivity());
		fragment.showDialog(isOk ? 2 : 6);
	}
}
