/*
 * The click handler of PreVerifyActivity's success button, which simply ends the activity.
 */
package com.pelrofen.payment;

import android.view.View;

/**
 * PreVerifyActivity's button, shown once the licence is found: closes the screen.
 */
class PreVerifySuccessClickListener implements View.OnClickListener {
	private final PreVerifyActivity activity;

	PreVerifySuccessClickListener(PreVerifyActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
