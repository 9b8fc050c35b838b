/*
 * A worker thread that runs Util.doQueryAndCheckLicense for PreVerifyActivity and reports through
 * the activity's handler.
 */
package com.pelrofen.payment;

/**
 * PreVerifyActivity's query: is this device already licensed? Reports start, success or
 * failure to the activity's handler.
 */
class QueryLicenseThread extends Thread {
	private final PreVerifyActivity activity;

	QueryLicenseThread(PreVerifyActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.handler.sendEmptyMessage(PreVerifyHandler.QUERY_START);
		// The query blocks on this thread. The views change only in the handler, which receives
		// start and then exactly one of success or failure.
		if (Util.doQueryAndCheckLicense(activity)) {
			activity.handler.sendEmptyMessage(PreVerifyHandler.QUERY_SUCCESS);
		} else {
			activity.handler.sendEmptyMessage(PreVerifyHandler.QUERY_FAILURE);
		}
	}
}
