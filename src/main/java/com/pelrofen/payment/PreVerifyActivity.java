/*
 * Shows a license-query screen with a progress bar, status text and a success button, and starts a
 * QueryLicenseThread bound to this activity on creation. The success dialog is built through the
 * managed-dialog callback, and handler holds a reference back to this activity.
 */
package com.pelrofen.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PreVerifyActivity extends Activity {
	ProgressBar progressBar;
	TextView queryText;
	Button successButton;
	private final int dialogSuccessId = 1;
	Handler handler = new PreVerifyHandler(this);
	private final int statusIdle = 0;
	private final int statusQuerying = 1;
	private final int statusFailed = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, and the left icon drawable can
		// only be set after it.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		Util.setOrientation(this);
		setContentView(R.layout.query_license);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		queryText = (TextView) findViewById(R.id.query_text);
		successButton = (Button) findViewById(R.id.btn_success);
		successButton.setOnClickListener(new PreVerifySuccessClickListener(this));
		QueryLicenseThread queryTask = new QueryLicenseThread(PreVerifyActivity.this);
		// Started on every onCreate, so a re-created activity starts another query.
		queryTask.start();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		// Only id 1, the success alert, builds a dialog here; other ids get Activity's default,
		// which is null.
		case dialogSuccessId:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.verify_success)
				.setMessage(R.string.verify_success_msg)
				.setPositiveButton(R.string.ok, new PreVerifyDialogClickListener(this))
				.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
}
