/*
 * Calls finish on the PayMainActivity it was built with, so the purchase screen can be closed from
 * a posted task.
 */
package com.pelrofen.payment;

/**
 * Closes PayMainActivity once the purchase screen has ended it.
 */
class FinishRunnable implements Runnable {
	private final PayMainActivity activity;

	FinishRunnable(PayMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.finish();
	}
}
