/*
 * Applies QueryLicenseThread's three messages to PreVerifyActivity's views on the handler's
 * thread. One start is followed by either success or failure, and failure hands the user over to
 * PayMainActivity.
 */
package com.pelrofen.payment;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * PreVerifyActivity's query on the UI thread: the progress while it runs; a licensed device gets
 * the success text, button and dialog; any other goes on to the purchase screen.
 */
class PreVerifyHandler extends Handler {
	static final int QUERY_START = 0;
	static final int QUERY_SUCCESS = 1;
	static final int QUERY_FAILURE = 2;

	private final PreVerifyActivity activity;

	PreVerifyHandler(PreVerifyActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case QUERY_START:
			// The progress bar shows and the success button hides, so a query always starts from
			// the same state whatever a previous one left behind.
			activity.progressBar.setVisibility(View.VISIBLE);
			activity.successButton.setVisibility(View.GONE);
			activity.queryText.setText(R.string.check_license);
			break;
		case QUERY_SUCCESS:
			activity.progressBar.setVisibility(View.GONE);
			activity.queryText.setText(R.string.verify_success_msg);
			activity.successButton.setVisibility(View.VISIBLE);
			activity.showDialog(1);
			break;
		case QUERY_FAILURE:
			// The purchase screen starts and this activity finishes, so pressing back from the
			// purchase screen does not return to this check.
			activity.startActivity(new Intent(activity, PayMainActivity.class));
			activity.finish();
			break;
		}
	}
}
