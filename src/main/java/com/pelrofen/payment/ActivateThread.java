/*
 * Runs the blocking licence query off the UI thread and, after the start message, posts exactly
 * one result to the fragment's handler.
 */
package com.pelrofen.payment;

/**
 * Online activation: queries the licence of this device and verifies it, reporting to the
 * fragment's handler.
 */
class ActivateThread extends Thread {
	private final ActivateFragment fragment;

	ActivateThread(ActivateFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.handler.sendEmptyMessage(ActivateHandler.VERIFY_START);
		// A timeout or a missing network comes back as one of the sentinel strings checked below,
		// so those are tested before any verification.
		String license = Util.QueryProperty(ActivateFragment.deviceId, Util.mProductId, 10000, 5000);
		if (Util.EXCEPTION_TIMEOUT.equals(license)) {
			fragment.handler.sendEmptyMessage(ActivateFragment.TIME_OUT);
		} else if (Util.EXCEPTION_NONET.equals(license)) {
			fragment.handler.sendEmptyMessage(ActivateHandler.NO_NET);
		} else if (Util.verifySN(ActivateFragment.deviceId, Util.mProductId, license, fragment.activity)) {
			fragment.handler.sendEmptyMessage(ActivateHandler.VERIFY_SUCCESS);
		} else {
			fragment.handler.sendEmptyMessage(ActivateHandler.VERIFY_FAILURE);
		}
	}
}
