/*
 * Dismisses only the failure dialog. The activity and its WebView stay as they were, so the user
 * is back on the shop page and may try the purchase again.
 */
package com.pelrofen.payment;

import android.content.DialogInterface;

/**
 * Mobile purchase failure dialog (101), try later: back to the shop page.
 */
class MobileRetryClickListener implements DialogInterface.OnClickListener {
	private final PayOnMobileFragment.MyDialogFragment dialogFragment;

	MobileRetryClickListener(PayOnMobileFragment.MyDialogFragment dialogFragment) {
		this.dialogFragment = dialogFragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialogFragment.dismiss();
	}
}
