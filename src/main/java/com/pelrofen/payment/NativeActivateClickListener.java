/*
 * The activate button's click handler, which hands control to PayOnPCNativeFragment.startVerify to
 * look up the licence bought on a computer.
 */
package com.pelrofen.payment;

import android.view.View;

/**
 * The activate button under the steps of a purchase on a computer: starts the licence query.
 */
class NativeActivateClickListener implements View.OnClickListener {
	private final PayOnPCNativeFragment fragment;

	NativeActivateClickListener(PayOnPCNativeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.startVerify();
	}
}
